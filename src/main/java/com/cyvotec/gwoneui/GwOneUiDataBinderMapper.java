/*
 * Data binding mapper for a module that registers no binding layouts of its own. Both
 * getDataBinder overloads return null for every layout, and getLayoutId returns 0 for every tag
 * because its map is empty. collectDependencies hands back the base-adapters mapper and the
 * library's mapper. Binding variable ids are turned back into names through a three-entry table.
 */
package com.cyvotec.gwoneui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.DataBinderMapperImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GwOneUiDataBinderMapper extends DataBinderMapper {
  /**
   * Empty, so get returns its default 0 for any layout id and the tag checks below never throw.
   */
  private static final SparseIntArray viewTagRequired = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return BrIdNameMap.brIdNames.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    if (viewTagRequired.get(layoutId) > 0 && view.getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    final Integer tmpVal = LayoutIdMap.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array yields null before views[0] is read.
    if(views == null || views.length == 0) {
        return null;
    }
    if (viewTagRequired.get(layoutId) > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  private static class BrIdNameMap {
    static final SparseArray<String> brIdNames = new SparseArray<String>(3);

    static {
      // Ids 0 to 2 map to names; any other id gets null from get.
      brIdNames.put(0, "_all");
      brIdNames.put(1, "fragment");
      brIdNames.put(2, "viewmodel");
    }
  }
  private static class LayoutIdMap {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
  }
}

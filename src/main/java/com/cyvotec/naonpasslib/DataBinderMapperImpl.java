/*
 * Picks the binding class for each layout in this library and converts between layout ids, view
 * tags and variable names. INTERNAL_LAYOUT_ID_LOOKUP turns an R.layout id into a local case number
 * from 1 to 12. getDataBinder switches on that number and then checks the root view's tag string
 * to choose which binding to construct. Two layouts have a second, resource-qualified variant with
 * its own binding class. getLayoutId goes the other way, from tag to R.layout id, through
 * InnerLayoutIdLookup. convertBrIdToString names variable ids through InnerBrLookup.
 */
package com.cyvotec.naonpasslib;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import com.cyvotec.naonpasslib.databinding.ActivityApppassBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthFpBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthPatternBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthPinBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentCompleteBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentDeleteBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentLoadingBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegFpBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegPatternBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegPinBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegPinBindingLandImpl;
import com.cyvotec.naonpasslib.databinding.ContentSelectBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentSelectBindingLargeHdpiImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1, not 0, because SparseIntArray.get returns 0 for a missing key. The
   * getDataBinder methods read any value greater than 0 as a layout known here.
   */
  private static final int LAYOUT_ACTIVITYAPPPASS = 1;

  private static final int LAYOUT_CONTENTAUTH = 2;

  private static final int LAYOUT_CONTENTAUTHFP = 3;

  private static final int LAYOUT_CONTENTAUTHPATTERN = 4;

  private static final int LAYOUT_CONTENTAUTHPIN = 5;

  private static final int LAYOUT_CONTENTCOMPLETE = 6;

  private static final int LAYOUT_CONTENTDELETE = 7;

  private static final int LAYOUT_CONTENTLOADING = 8;

  private static final int LAYOUT_CONTENTREGFP = 9;

  private static final int LAYOUT_CONTENTREGPATTERN = 10;

  private static final int LAYOUT_CONTENTREGPIN = 11;

  private static final int LAYOUT_CONTENTSELECT = 12;

  /**
   * Holds one entry per layout, twelve in all. The two qualified variants share their base
   * layout's id, so they add no entries here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_apppass, LAYOUT_ACTIVITYAPPPASS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth, LAYOUT_CONTENTAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth_fp, LAYOUT_CONTENTAUTHFP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth_pattern, LAYOUT_CONTENTAUTHPATTERN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth_pin, LAYOUT_CONTENTAUTHPIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_complete, LAYOUT_CONTENTCOMPLETE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_delete, LAYOUT_CONTENTDELETE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_loading, LAYOUT_CONTENTLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_reg_fp, LAYOUT_CONTENTREGFP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_reg_pattern, LAYOUT_CONTENTREGPATTERN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_reg_pin, LAYOUT_CONTENTREGPIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_select, LAYOUT_CONTENTSELECT);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 fits the single dependency added next, the mapper for the base adapters library.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // An R.layout id not in the table yields 0. The method then skips the switch and returns null
    // at the end, leaving other mappers to handle that layout.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag fails at once with a RuntimeException instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only its exact tag strings and throws IllegalArgumentException naming
      // the received tag otherwise. A tag from the right layout family can therefore still fail if
      // its qualifier folder is not listed.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAPPPASS: {
          if ("layout/activity_apppass_0".equals(tag)) {
            return new ActivityApppassBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_apppass is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTH: {
          if ("layout/content_auth_0".equals(tag)) {
            return new ContentAuthBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_auth is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTHFP: {
          if ("layout/content_auth_fp_0".equals(tag)) {
            return new ContentAuthFpBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_auth_fp is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTHPATTERN: {
          if ("layout/content_auth_pattern_0".equals(tag)) {
            return new ContentAuthPatternBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_auth_pattern is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTHPIN: {
          if ("layout/content_auth_pin_0".equals(tag)) {
            return new ContentAuthPinBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_auth_pin is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTCOMPLETE: {
          if ("layout/content_complete_0".equals(tag)) {
            return new ContentCompleteBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_complete is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTDELETE: {
          if ("layout/content_delete_0".equals(tag)) {
            return new ContentDeleteBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_delete is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTLOADING: {
          if ("layout/content_loading_0".equals(tag)) {
            return new ContentLoadingBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_loading is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTREGFP: {
          if ("layout/content_reg_fp_0".equals(tag)) {
            return new ContentRegFpBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_reg_fp is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTREGPATTERN: {
          if ("layout/content_reg_pattern_0".equals(tag)) {
            return new ContentRegPatternBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_reg_pattern is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTREGPIN: {
          // content_reg_pin has two tags. "layout/content_reg_pin_0" gives the default binding and
          // "layout-land/content_reg_pin_0" gives the landscape binding, although both arrive with
          // the same layoutId.
          if ("layout/content_reg_pin_0".equals(tag)) {
            return new ContentRegPinBindingImpl(bindingComponent, view);
          }
          if ("layout-land/content_reg_pin_0".equals(tag)) {
            return new ContentRegPinBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_reg_pin is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTSELECT: {
          // content_select likewise splits on its tag, between the default folder and the
          // "layout-large-hdpi" folder, each with its own binding class.
          if ("layout/content_select_0".equals(tag)) {
            return new ContentSelectBindingImpl(bindingComponent, view);
          }
          if ("layout-large-hdpi/content_select_0".equals(tag)) {
            return new ContentSelectBindingLargeHdpiImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_select is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Both a null tag and an unknown tag give 0. For example, "layout-land/content_reg_pin_0"
    // returns R.layout.content_reg_pin, the same id as "layout/content_reg_pin_0".
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is always present.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. No case here constructs a binding, so once the tag
      // check passes the result is null for every layout id.
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry. For example, 3 gives null, while 2
    // gives "viewmodel".
    return InnerBrLookup.sKeys.get(localId);
  }

  private static class InnerBrLookup {
    /**
     * Holds ids 0 to 2, where 0 maps to "_all".
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "fragment");
      sKeys.put(2, "viewmodel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Holds 14 tags, one per layout plus the landscape and large-hdpi variants. Each tag maps back
     * to its base R.layout id.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(14);

    static {
      sKeys.put("layout/activity_apppass_0", R.layout.activity_apppass);
      sKeys.put("layout/content_auth_0", R.layout.content_auth);
      sKeys.put("layout/content_auth_fp_0", R.layout.content_auth_fp);
      sKeys.put("layout/content_auth_pattern_0", R.layout.content_auth_pattern);
      sKeys.put("layout/content_auth_pin_0", R.layout.content_auth_pin);
      sKeys.put("layout/content_complete_0", R.layout.content_complete);
      sKeys.put("layout/content_delete_0", R.layout.content_delete);
      sKeys.put("layout/content_loading_0", R.layout.content_loading);
      sKeys.put("layout/content_reg_fp_0", R.layout.content_reg_fp);
      sKeys.put("layout/content_reg_pattern_0", R.layout.content_reg_pattern);
      sKeys.put("layout/content_reg_pin_0", R.layout.content_reg_pin);
      sKeys.put("layout-land/content_reg_pin_0", R.layout.content_reg_pin);
      sKeys.put("layout/content_select_0", R.layout.content_select);
      sKeys.put("layout-large-hdpi/content_select_0", R.layout.content_select);
    }
  }
}

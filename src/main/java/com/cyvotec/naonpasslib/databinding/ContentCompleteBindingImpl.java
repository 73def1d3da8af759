/*
 * Concrete binding for content_complete that locates its three views, stores the fragment and view
 * model handed to it, and tracks pending work in a dirty-flag word. Views are found once in the
 * constructor. Variables arrive through setVariable or the typed setters, which only store them.
 * executeBindings only clears the flags, because no view values are written from the variables.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.CompleteFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentCompleteBindingImpl extends ContentCompleteBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Maps each view id to its slot in the bindings array. Slot 0 is taken by the root, so
    // complete_top_title goes to 1 and complete_image to 2.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.complete_top_title, 1);
    sViewsWithIds.put(R.id.complete_image, 2);
  }
  @NonNull
  private final RelativeLayout rootLayout;

  public ContentCompleteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // An array size of 3 covers the root plus the two views that have ids.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private ContentCompleteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are passed by position and type: bindings[2], the complete_image view, becomes
    // completeImage, and bindings[1] becomes completeTopTitle. If the layout's view types differ
    // from these casts, a ClassCastException is thrown.
    super(bindingComponent, root, 0
      , (ImageView) bindings[2]
      , (TextView) bindings[1]
      );
    this.rootLayout = (RelativeLayout) bindings[0];
    // Removes the tag that mapBindings relied on, then setRootTag records this binding on the root
    // view.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only bit 0x4 is set. setFragment and setViewmodel set no bits, so storing a variable by
        // itself neither marks the binding pending nor requests a rebind.
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Dispatches on the BR id. The cast throws ClassCastException for an object of another type,
    // while null passes through. Unknown ids return false.
    if (BR.fragment == variableId) {
      setFragment((CompleteFragment) variable);
    }
    else if (BR.viewmodel == variableId) {
      setViewmodel((PagerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setFragment(@Nullable CompleteFragment Fragment) {
    this.mFragment = Fragment;
  }
  public void setViewmodel(@Nullable PagerViewModel Viewmodel) {
    this.mViewmodel = Viewmodel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  /**
   * All bits stay set until the constructor's invalidateAll replaces them with 0x4.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

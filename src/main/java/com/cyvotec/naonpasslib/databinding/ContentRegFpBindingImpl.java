/*
 * Concrete binding for content_reg_fp that maps its RelativeLayout root and four views with ids,
 * stores a fragment and a view model, and keeps a dirty-flag word. The constructor locates the
 * views once, tags the root and marks the binding dirty. Variables arrive through setVariable or
 * the setters, which only store them. executeBindings only resets the flags, so no view is updated
 * from the variables.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.FingerprintFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentRegFpBindingImpl extends ContentRegFpBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot 0 is the root, so the four ids take slots 1 to 4 in this order.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.reg_fp_background, 1);
    sViewsWithIds.put(R.id.reg_fp_background_image, 2);
    sViewsWithIds.put(R.id.reg_fp_background_title, 3);
    sViewsWithIds.put(R.id.fp_progress, 4);
  }
  @NonNull
  private final RelativeLayout rootLayout;

  public ContentRegFpBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // An array size of 5 covers the root plus the four views with ids.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private ContentRegFpBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are reordered to match the superclass parameters. bindings[4], fp_progress, becomes
    // fpProgress, while slots 1, 2 and 3 become the background, its image and its title. A view
    // whose type differs from its cast throws ClassCastException.
    super(bindingComponent, root, 0
      , (ProgressBar) bindings[4]
      , (LinearLayout) bindings[1]
      , (ImageView) bindings[2]
      , (TextView) bindings[3]
      );
    this.rootLayout = (RelativeLayout) bindings[0];
    // Clears the tag that mapBindings used, then setRootTag records this binding on root.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only bit 0x4 is set. Neither setter sets a bit, so storing a variable alone leaves
        // hasPendingBindings unchanged and requests no rebind.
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
    // Dispatches on the BR id. A mismatched type throws ClassCastException, null is stored as
    // given, and unknown ids return false.
    if (BR.fragment == variableId) {
      setFragment((FingerprintFragment) variable);
    }
    else if (BR.viewmodel == variableId) {
      setViewmodel((PagerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setFragment(@Nullable FingerprintFragment Fragment) {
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
   * All bits stay set until the constructor's invalidateAll lowers the value to 0x4.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

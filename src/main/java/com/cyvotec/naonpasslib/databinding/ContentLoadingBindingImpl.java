/*
 * Concrete binding for content_loading that maps its LinearLayout root and loading image, stores a
 * fragment and a view model, and keeps a dirty-flag word. The constructor locates the views once,
 * tags the root and marks everything dirty. Variables arrive through setVariable or the typed
 * setters, which only store them. executeBindings only clears the flags, so the variables never
 * change any view.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.LoadingFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentLoadingBindingImpl extends ContentLoadingBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Maps loading_image to slot 1 of the bindings array, because slot 0 holds the root.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.loading_image, 1);
  }
  @NonNull
  private final LinearLayout rootLayout;

  public ContentLoadingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // An array size of 2 covers the root plus the one view with an id.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private ContentLoadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // bindings[1], the loading_image view, becomes loadingImage. If that view is not an ImageView,
    // the cast throws ClassCastException.
    super(bindingComponent, root, 0
      , (ImageView) bindings[1]
      );
    this.rootLayout = (LinearLayout) bindings[0];
    // Clears the tag that mapBindings used, then setRootTag records this binding on the root view.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only bit 0x4 is set. The setters set no bits, so storing a fragment or view model by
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
    // Dispatches on the BR id, casting to the matching type. A wrong type throws
    // ClassCastException, null is stored as is, and unknown ids return false.
    if (BR.fragment == variableId) {
      setFragment((LoadingFragment) variable);
    }
    else if (BR.viewmodel == variableId) {
      setViewmodel((PagerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setFragment(@Nullable LoadingFragment Fragment) {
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

/*
 * Concrete binding for content_delete that maps only its LinearLayout root and stores a
 * PagerViewModel. The constructor maps the root, tags it and marks the binding dirty. setVariable
 * routes the viewmodel id to the setter. executeBindings only clears the dirty flags, because the
 * stored view model is not applied to any view.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentDeleteBindingImpl extends ContentDeleteBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = null;
  @NonNull
  private final LinearLayout rootLayout;

  public ContentDeleteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // A one-slot array is enough. With no includes and no id map, only the LinearLayout root is
    // mapped, into slot 0.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }
  private ContentDeleteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      );
    this.rootLayout = (LinearLayout) bindings[0];
    // Clears the tag that mapBindings used, then setRootTag stores this binding on root so it can
    // be found from the view.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the only bit set. setViewmodel sets none, so storing a view model neither marks a
        // pending binding nor schedules a rebind.
        mDirtyFlags = 0x2L;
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
    // Only the viewmodel id is accepted. Any other id returns false and leaves mViewmodel
    // unchanged, and an object of the wrong type throws ClassCastException.
    if (BR.viewmodel == variableId) {
      setViewmodel((PagerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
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
      // Resets the flags without touching any view, so hasPendingBindings turns false.
      mDirtyFlags = 0;
    }
  }
  /**
   * All bits stay set until the constructor's invalidateAll lowers the value to 0x2.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

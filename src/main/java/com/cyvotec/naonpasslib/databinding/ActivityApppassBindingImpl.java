/*
 * Concrete binding for activity_apppass. It maps the layout's views into an array once, in its
 * constructor. It keeps a single dirty flag that invalidateAll raises and executeBindings clears.
 * With no variables or observed fields, a rebind only resets that flag.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.cyvotec.naonpasslib.R;

public class ActivityApppassBindingImpl extends ActivityApppassBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // Puts the progress bar in slot 1 of the bindings array. Slot 0 is the root FrameLayout, so
    // mapBindings below is sized 2.
    sViewsWithIds.put(R.id.main_progressBar, 1);
  }

  /**
   * Starts with every bit set so that the object reads as dirty even before invalidateAll sets it
   * to 1.
   */
  private long mDirtyFlags = -1L;

  private final FrameLayout mboundView0;

  public ActivityApppassBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private ActivityApppassBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ProgressBar) bindings[1]
        );
    this.mboundView0 = (FrameLayout) bindings[0];
    // Removes the layout tag that the mapper matched, and setRootTag then records this binding on
    // the root.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Marks the binding dirty and requests a rebind, so hasPendingBindings returns true until
    // executeBindings runs.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 1;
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
  public boolean setVariable(int variableId, Object variable) {
    // Reports true for any variableId without storing anything, since this layout declares no
    // variables.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Nothing is observed, since the local field count passed to super is 0, so field changes
    // never trigger a rebind.
    return false;
  }
}

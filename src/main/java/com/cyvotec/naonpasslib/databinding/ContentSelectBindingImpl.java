/*
 * Concrete binding for the default content_select layout. The constructor maps the layout into a
 * five-slot array (slot 0 the root, 1 to 4 the ids in sViewsWithIds), keeps the four buttons as
 * click targets and marks everything dirty. setFragment sets dirty bit 0x1 and requests a rebind.
 * executeBindings then reacts to bit 0x1 or the full-invalidate bit 0x4. It points the three
 * authenticator buttons at the fragment's onSelectAuthenticator and the cancel button at onCancel,
 * or removes the listeners when the fragment is null. The view model is stored but drives no
 * binding.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.SelectFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding of layout/content_select_0. The fragment's click handlers are its only expressions.
 */
public class ContentSelectBindingImpl extends ContentSelectBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Each value is the view's slot in the mapBindings array; slot 0 is left for the root.
    sViewsWithIds.put(R.id.fido_select_auth0, 1);
    sViewsWithIds.put(R.id.fido_select_auth1, 2);
    sViewsWithIds.put(R.id.fido_select_auth2, 3);
    sViewsWithIds.put(R.id.select_cancel, 4);
  }
  private final View[] mClickViews;

  public ContentSelectBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 5 is the array size: the root plus the four ids mapped above.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private ContentSelectBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (Button) bindings[1]
      , (Button) bindings[2]
      , (Button) bindings[3]
      , (ConstraintLayout) bindings[0]
      , (Button) bindings[4]
      );
    this.selectAuthenticatorRoot.setTag(null);
    // executeBindings addresses these by index, so slots 0 to 2 must stay the authenticator
    // buttons and slot 3 the cancel button.
    mClickViews = new View[] {
      (View) bindings[1],
      (View) bindings[2],
      (View) bindings[3],
      (View) bindings[4]
    };
    setRootTag(root);
    // Schedules the first executeBindings, so the listeners get set even when no fragment is ever
    // given; they are set to null then.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x4 passes the 0x5 mask in executeBindings, so a full invalidate always redoes the
        // listeners.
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
    if (BR.fragment == variableId) {
      setFragment((SelectFragment) variable);
    }
    else if (BR.viewmodel == variableId) {
      setViewmodel((PagerViewModel) variable);
    }
    else {
      // A false return tells the caller this layout has no variable with that id.
      variableSet = false;
    }
    return variableSet;
  }

  public void setFragment(@Nullable SelectFragment Fragment) {
    this.mFragment = Fragment;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.fragment);
    // requestRebind schedules executeBindings rather than running it here.
    super.requestRebind();
  }
  public void setViewmodel(@Nullable PagerViewModel Viewmodel) {
    // No dirty bit and no rebind, because no expression in this layout reads the view model.
    this.mViewmodel = Viewmodel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Reading and clearing under the lock means a setter that runs during binding marks a new
      // rebind instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    SelectFragment fragment = mFragment;
    // 0x5 is the fragment bit 0x1 plus the full-invalidate bit 0x4. For example, after setFragment
    // dirtyFlags is 0x1, and 0x1 & 0x5 is non-zero, so all four listeners are replaced.
    if ((dirtyFlags & 0x5L) != 0) {
      // The lambdas capture the fragment read above, so a different fragment only takes effect
      // after the rebind that setFragment requests.
      mClickViews[0].setOnClickListener(fragment == null ? null : v -> fragment.onSelectAuthenticator(v));
      mClickViews[1].setOnClickListener(fragment == null ? null : v -> fragment.onSelectAuthenticator(v));
      mClickViews[2].setOnClickListener(fragment == null ? null : v -> fragment.onSelectAuthenticator(v));
      mClickViews[3].setOnClickListener(fragment == null ? null : v -> fragment.onCancel(v));
    }
  }
  /**
   * All bits are set here, then the constructor's invalidateAll narrows the flags to 0x4.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

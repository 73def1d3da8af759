/*
 * Concrete binding for the pattern layout. It maps seven view ids to slots of a bindings array,
 * passes those views to the base class, and attaches the close button's click to the fragment. A
 * dirty-flag word records what changed: invalidateAll and setFragment set bits and request a
 * rebind. executeBindings later clears the word and, when a fragment change or a full invalidation
 * is pending, sets or clears the close listener. The view model is stored but bound to nothing.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.PatternFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding of layout/content_reg_pattern_0. The fragment's click handlers are its only expressions.
 */
public class ContentRegPatternBindingImpl extends ContentRegPatternBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot numbers start at 1 because mapBindings puts the root view in slot 0. The array size of
    // 8 passed below is one root plus these seven views.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.patter_lock_view, 1);
    sViewsWithIds.put(R.id.pattern_message, 2);
    sViewsWithIds.put(R.id.pattern_progress, 3);
    sViewsWithIds.put(R.id.pattern_title, 4);
    sViewsWithIds.put(R.id.pattern_top_close, 5);
    sViewsWithIds.put(R.id.reg_pattern_background_title, 6);
    sViewsWithIds.put(R.id.reg_pattern_foreground, 7);
  }
  @NonNull
  private final RelativeLayout rootLayout;
  private final View[] mClickViews;

  public ContentRegPatternBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private ContentRegPatternBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (PatternLockView) bindings[1]
      , (TextView) bindings[2]
      , (ProgressBar) bindings[3]
      , (TextView) bindings[4]
      , (ImageView) bindings[5]
      , (TextView) bindings[6]
      , (LinearLayout) bindings[7]
      );
    this.rootLayout = (RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Only the close icon (slot 5, patternTopClose) gets a click binding.
    mClickViews = new View[] {
      (View) bindings[5]
    };
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x4 is the full-invalidation bit, and it replaces any earlier flags. Together with the
        // fragment bit 0x1 it forms the 0x5 mask that executeBindings tests.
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
      setFragment((PatternFragment) variable);
    }
    else if (BR.viewmodel == variableId) {
      setViewmodel((PagerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Sets bit 0x1 so the next executeBindings re-creates or clears the close listener for the new
   * fragment.
   */
  public void setFragment(@Nullable PatternFragment Fragment) {
    this.mFragment = Fragment;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.fragment);
    super.requestRebind();
  }
  /**
   * Only stores the reference: no dirty bit is set and no rebind follows.
   */
  public void setViewmodel(@Nullable PagerViewModel Viewmodel) {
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
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    PatternFragment fragment = mFragment;
    // A null fragment removes the listener, so tapping close then does nothing. Otherwise the
    // lambda captures the fragment read above, not any later one.
    if ((dirtyFlags & 0x5L) != 0) {
      mClickViews[0].setOnClickListener(fragment == null ? null : v -> fragment.onCancel(v));
    }
  }
  /**
   * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x4 at once.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

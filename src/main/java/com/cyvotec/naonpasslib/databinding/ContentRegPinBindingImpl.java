/*
 * Concrete binding for the PIN layout. It maps eighteen view ids into a 19-slot bindings array,
 * passes six of those views to the base class, and keeps thirteen as click targets. Twelve number
 * views send taps to the fragment's onClick, and the close icon sends them to onCancel.
 * invalidateAll and setFragment set dirty bits and request a rebind. executeBindings takes and
 * clears the bits, then re-wires all thirteen listeners when the fragment bit or the
 * full-invalidation bit is set.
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.PinFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding of layout/content_reg_pin_0. The fragment's click handlers are its only expressions.
 */
public class ContentRegPinBindingImpl extends ContentRegPinBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slots 1 to 6 hold the views exposed by the base class and slots 7 to 18 the twelve number
    // views. Slot 0 is the root, so mapBindings needs 19 slots.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.lockscreen_message, 1);
    sViewsWithIds.put(R.id.lockscreen_title, 2);
    sViewsWithIds.put(R.id.pin_progress, 3);
    sViewsWithIds.put(R.id.pin_top_close, 4);
    sViewsWithIds.put(R.id.reg_pin_background_title, 5);
    sViewsWithIds.put(R.id.reg_pin_foreground, 6);
    sViewsWithIds.put(R.id.lockscreen_num01, 7);
    sViewsWithIds.put(R.id.lockscreen_num02, 8);
    sViewsWithIds.put(R.id.lockscreen_num03, 9);
    sViewsWithIds.put(R.id.lockscreen_num04, 10);
    sViewsWithIds.put(R.id.lockscreen_num05, 11);
    sViewsWithIds.put(R.id.lockscreen_num06, 12);
    sViewsWithIds.put(R.id.lockscreen_num07, 13);
    sViewsWithIds.put(R.id.lockscreen_num08, 14);
    sViewsWithIds.put(R.id.lockscreen_num09, 15);
    sViewsWithIds.put(R.id.lockscreen_num10, 16);
    sViewsWithIds.put(R.id.lockscreen_num11, 17);
    sViewsWithIds.put(R.id.lockscreen_num12, 18);
  }
  @NonNull
  private final RelativeLayout rootLayout;
  private final View[] mClickViews;

  public ContentRegPinBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
  }
  private ContentRegPinBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (TextView) bindings[1]
      , (TextView) bindings[2]
      , (ProgressBar) bindings[3]
      , (ImageView) bindings[4]
      , (TextView) bindings[5]
      , (LinearLayout) bindings[6]
      );
    this.rootLayout = (RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Order matters: indices 0 to 11 are the number views from slots 7 to 18, and index 12 is the
    // close icon from slot 4. executeBindings gives index 12 onCancel instead of onClick, so
    // reordering this array would turn a number tap into a cancel.
    mClickViews = new View[] {
      (View) bindings[7],
      (View) bindings[8],
      (View) bindings[9],
      (View) bindings[10],
      (View) bindings[11],
      (View) bindings[12],
      (View) bindings[13],
      (View) bindings[14],
      (View) bindings[15],
      (View) bindings[16],
      (View) bindings[17],
      (View) bindings[18],
      (View) bindings[4]
    };
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Overwrites any pending bits with 0x4 so the next executeBindings re-wires every
        // listener.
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
      setFragment((PinFragment) variable);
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
   * Sets bit 0x1 and asks for a rebind, so the listeners point at the new fragment, or are cleared
   * if it is null.
   */
  public void setFragment(@Nullable PinFragment Fragment) {
    this.mFragment = Fragment;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.fragment);
    super.requestRebind();
  }
  /**
   * Stores the reference only; no dirty bit is set and nothing is rebound.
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
    // The flags are read and cleared under the lock. A change made during this pass sets fresh
    // bits and requests another rebind instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    PinFragment fragment = mFragment;
    if ((dirtyFlags & 0x5L) != 0) {
      // All twelve number listeners call the same fragment.onClick, which tells them apart only by
      // the View it receives. A null fragment removes them.
      mClickViews[0].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[1].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[2].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[3].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[4].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[5].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[6].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[7].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[8].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[9].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[10].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      mClickViews[11].setOnClickListener(fragment == null ? null : v -> fragment.onClick(v));
      // The close icon cancels through onCancel, as on the pattern screen.
      mClickViews[12].setOnClickListener(fragment == null ? null : v -> fragment.onCancel(v));
    }
  }
  /**
   * Every bit is set until the constructor's invalidateAll narrows it to 0x4.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

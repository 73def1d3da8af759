/*
 * Abstract binding for the activity_apppass layout, exposing its progress bar as mainProgressBar.
 * Every static factory ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.activity_apppass. The overloads without a component supply
 * DataBindingUtil.getDefaultComponent().
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;

public abstract class ActivityApppassBinding extends ViewDataBinding {
  /**
   * Assigned once by the constructor from the view that the concrete binding mapped.
   */
  public final ProgressBar mainProgressBar;

  protected ActivityApppassBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar mainProgressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainProgressBar = mainProgressBar;
  }

  public static ActivityApppassBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // The overloads without a component pass DataBindingUtil.getDefaultComponent() to the deprecated forms, which do the
    // inflating.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityApppassBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return ViewDataBinding.<ActivityApppassBinding>inflateInternal(inflater, R.layout.activity_apppass, root, attachToRoot, bindingComponent);
  }

  /**
   * Inflates with no parent and without attaching. The caller must add the returned root view
   * itself.
   */
  public static ActivityApppassBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityApppassBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return ViewDataBinding.<ActivityApppassBinding>inflateInternal(inflater, R.layout.activity_apppass, null, false, bindingComponent);
  }

  public static ActivityApppassBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityApppassBinding bind(View view, Object bindingComponent) {
    // The cast relies on the mapper returning ActivityApppassBindingImpl for this layout id. That
    // happens only when the view's tag is "layout/activity_apppass_0"; any other non-null tag
    // throws IllegalArgumentException.
    return (ActivityApppassBinding)bind(bindingComponent, view, R.layout.activity_apppass);
  }
}

/*
 * Typed binding for the content_delete layout, which carries one variable, a PagerViewModel, and
 * exposes no views as fields. Overloads without a component use DataBindingUtil's default and
 * forward to the deprecated ones, which call ViewDataBinding directly. The view model setter is
 * left to the subclass, which writes mViewmodel for getViewmodel to read.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentDeleteBinding extends ViewDataBinding {
  /**
   * When root is given it supplies layout parameters, and attachToRoot decides whether the
   * inflated tree is added to it.
   */
  @NonNull
  public static ContentDeleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentDeleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentDeleteBinding>inflateInternal(inflater, R.layout.content_delete, root, attachToRoot, component);
  }

  @NonNull
  public static ContentDeleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and without attaching, so the caller must place the returned root
   * view.
   */
  @NonNull
  @Deprecated
  public static ContentDeleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentDeleteBinding>inflateInternal(inflater, R.layout.content_delete, null, false, component);
  }

  public static ContentDeleteBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Narrows the ViewDataBinding returned for an existing content_delete view to this type.
   */
  @Deprecated
  public static ContentDeleteBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentDeleteBinding)bind(component, view, R.layout.content_delete);
  }

  /**
   * Only the observable-field count reaches the superclass, because this class keeps no view
   * fields.
   */
  protected ContentDeleteBinding(Object _bindingComponent, View _root, int _localFieldCount
      ) {
    super(_bindingComponent, _root, _localFieldCount);}

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

    /**
     * Returns the value last stored in mViewmodel, or null if none was stored.
     */
    @Nullable
    public PagerViewModel getViewmodel() {
      return mViewmodel;
    }

  protected PagerViewModel mViewmodel;
}

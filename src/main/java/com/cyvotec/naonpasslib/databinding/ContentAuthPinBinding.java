/*
 * Provides typed entry points for the content_auth_pin layout. The inflate overloads build the
 * view tree from that layout and return its binding, and the bind overloads wrap a view that
 * already holds it. Each overload without a component argument fetches DataBindingUtil's default
 * component and forwards to the deprecated overload that takes one. Every path therefore ends in a
 * single ViewDataBinding call.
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

public abstract class ContentAuthPinBinding extends ViewDataBinding {
  /**
   * When root is given it supplies layout parameters for the inflated view, and attachToRoot
   * decides whether the tree is also added to it.
   */
  @NonNull
  public static ContentAuthPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentAuthPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentAuthPinBinding>inflateInternal(inflater, R.layout.content_auth_pin, root, attachToRoot, component);
  }

  @NonNull
  public static ContentAuthPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and attachToRoot false, so the caller must add the returned root view
   * to a hierarchy.
   */
  @NonNull
  @Deprecated
  public static ContentAuthPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentAuthPinBinding>inflateInternal(inflater, R.layout.content_auth_pin, null, false, component);
  }

  public static ContentAuthPinBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * ViewDataBinding returns a generic binding for the content_auth_pin layout id, which is cast to
   * this type here.
   */
  @Deprecated
  public static ContentAuthPinBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentAuthPinBinding)bind(component, view, R.layout.content_auth_pin);
  }

  /**
   * The count goes to ViewDataBinding as the number of observable fields this binding tracks.
   */
  protected ContentAuthPinBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}

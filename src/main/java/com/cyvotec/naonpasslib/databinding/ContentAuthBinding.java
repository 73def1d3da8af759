/*
 * Abstract binding for the content_auth layout, which exposes no views as fields. Each static
 * inflate or bind overload ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.content_auth. DataBindingUtil.getDefaultComponent() fills in the component where none
 * is given.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthBinding extends ViewDataBinding {

  protected ContentAuthBinding(Object _bindingComponent, View _root, int _localFieldCount
      ) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public static ContentAuthBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Passes DataBindingUtil.getDefaultComponent() as the component. The deprecated overloads do the actual inflating.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return ViewDataBinding.<ContentAuthBinding>inflateInternal(inflater, R.layout.content_auth, root, attachToRoot, bindingComponent);
  }

  public static ContentAuthBinding inflate(LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToRoot false, so the caller
    // attaches the root view itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return ViewDataBinding.<ContentAuthBinding>inflateInternal(inflater, R.layout.content_auth, null, false, bindingComponent);
  }

  public static ContentAuthBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthBinding bind(View view, Object bindingComponent) {
    // The mapper returns ContentAuthBindingImpl only for the tag "layout/content_auth_0", which
    // makes this cast hold. Any other non-null tag throws before the cast.
    return (ContentAuthBinding)bind(bindingComponent, view, R.layout.content_auth);
  }
}

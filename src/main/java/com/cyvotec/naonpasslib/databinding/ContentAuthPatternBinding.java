/*
 * Abstract binding for the content_auth_pattern layout. It has no view fields, and its static
 * factories differ only in parent, attachment and component. Overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). All paths end in ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind for R.layout.content_auth_pattern.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthPatternBinding extends ViewDataBinding {

  protected ContentAuthPatternBinding(Object _bindingComponent, View _root, int _localFieldCount
      ) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public static ContentAuthPatternBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Supplies DataBindingUtil.getDefaultComponent() as the component. The deprecated overloads perform the inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthPatternBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return ViewDataBinding.<ContentAuthPatternBinding>inflateInternal(inflater, R.layout.content_auth_pattern, root, attachToRoot, bindingComponent);
  }

  public static ContentAuthPatternBinding inflate(LayoutInflater inflater) {
    // Inflates unattached with no parent, like passing null and false to the three-argument
    // overload.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthPatternBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return ViewDataBinding.<ContentAuthPatternBinding>inflateInternal(inflater, R.layout.content_auth_pattern, null, false, bindingComponent);
  }

  public static ContentAuthPatternBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthPatternBinding bind(View view, Object bindingComponent) {
    // Safe to cast only because the mapper returns ContentAuthPatternBindingImpl for the tag
    // "layout/content_auth_pattern_0". A null tag gives a RuntimeException, and any other tag
    // gives IllegalArgumentException.
    return (ContentAuthPatternBinding)bind(bindingComponent, view, R.layout.content_auth_pattern);
  }
}

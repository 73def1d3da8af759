/*
 * Abstract binding for the content_auth_fp layout, with no view fields. The public inflate and
 * bind overloads add DataBindingUtil.getDefaultComponent() and delegate to the deprecated forms.
 * Those forms call ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.content_auth_fp.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthFpBinding extends ViewDataBinding {

  protected ContentAuthFpBinding(Object _bindingComponent, View _root, int _localFieldCount
      ) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public static ContentAuthFpBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Uses DataBindingUtil.getDefaultComponent() as the component and leaves the inflating to the deprecated overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthFpBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return ViewDataBinding.<ContentAuthFpBinding>inflateInternal(inflater, R.layout.content_auth_fp, root, attachToRoot, bindingComponent);
  }

  public static ContentAuthFpBinding inflate(LayoutInflater inflater) {
    // Same as the inflate overload taking a parent, with the parent null and attachToRoot false.
    // The returned root view has no parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthFpBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return ViewDataBinding.<ContentAuthFpBinding>inflateInternal(inflater, R.layout.content_auth_fp, null, false, bindingComponent);
  }

  public static ContentAuthFpBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAuthFpBinding bind(View view, Object bindingComponent) {
    // The cast holds because the mapper builds ContentAuthFpBindingImpl for this layout id only
    // when the tag is "layout/content_auth_fp_0". A tag that does not match throws
    // IllegalArgumentException instead.
    return (ContentAuthFpBinding)bind(bindingComponent, view, R.layout.content_auth_fp);
  }
}

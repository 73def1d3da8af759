/*
 * Abstract data-binding base for the authenticator-choice layout. Each static inflate and bind
 * overload ends in ViewDataBinding's inflateInternal or bind with R.layout.content_select, and the
 * binding library builds the concrete subclass for the layout variant that was inflated. That
 * subclass passes the already-found views into the constructor, where they become the public final
 * fields. It also implements the two setters. The getters only read the protected fields those
 * setters fill, so both return null until a setter has run. Setting the fragment is what gives the
 * buttons their click handlers.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.SelectFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding base for R.layout.content_select: the authenticator buttons and cancel, with a SelectFragment and a PagerViewModel.
 */
public abstract class ContentSelectBinding extends ViewDataBinding {
  @NonNull
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The overloads without a component pass DataBindingUtil's default component, so both inflate
    // paths end in the deprecated overloads below.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root. inflateInternal then returns the
    // binding that belongs to whichever layout variant the resource resolved to.
    return ViewDataBinding.<ContentSelectBinding>inflateInternal(inflater, R.layout.content_select, root, attachToRoot, component);
  }

  @NonNull
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and attachToRoot false give a detached view that the caller must add to a
    // hierarchy itself.
    return ViewDataBinding.<ContentSelectBinding>inflateInternal(inflater, R.layout.content_select, null, false, component);
  }

  public static ContentSelectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentSelectBinding bind(@NonNull View view, @Nullable Object component) {
    // For a view that was already inflated from content_select; the layout id tells the binding
    // library which binding class to build.
    return (ContentSelectBinding)bind(component, view, R.layout.content_select);
  }

  protected ContentSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button fidoSelectAuth0,
      Button fidoSelectAuth1,
      Button fidoSelectAuth2,
      ConstraintLayout selectAuthenticatorRoot,
      Button selectCancel) {
    // _localFieldCount is the number of observable fields the subclass tracks; the default
    // implementation passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.fidoSelectAuth0 = fidoSelectAuth0;
    this.fidoSelectAuth1 = fidoSelectAuth1;
    this.fidoSelectAuth2 = fidoSelectAuth2;
    this.selectAuthenticatorRoot = selectAuthenticatorRoot;
    this.selectCancel = selectCancel;
  }

  public abstract void setFragment(@Nullable SelectFragment fragment);

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

  @Nullable
  public SelectFragment getFragment() {
    return mFragment;
  }

  @Nullable
  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Filled by the subclass setters and read back by the getters above.
   */
  protected SelectFragment mFragment;
  protected PagerViewModel mViewmodel;
  @NonNull
  public final Button fidoSelectAuth0;
  @NonNull
  public final Button fidoSelectAuth1;
  @NonNull
  public final Button fidoSelectAuth2;
  @NonNull
  public final ConstraintLayout selectAuthenticatorRoot;
  @NonNull
  public final Button selectCancel;
}

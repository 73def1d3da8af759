/*
 * Abstract data-binding class for the PIN registration layout, built the same way as the pattern
 * one. It holds six final view references and the fragment and view-model variables, which the
 * subclass stores. All its inflate and bind overloads reach R.layout.content_reg_pin. The
 * overloads without a component argument pass DataBindingUtil's default component, and the others
 * are deprecated. The twelve number views are not exposed here; the subclass keeps them only to
 * wire their clicks.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.PinFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding base for R.layout.content_reg_pin: the PIN pad screen, with a PinFragment and a PagerViewModel.
 */
public abstract class ContentRegPinBinding extends ViewDataBinding {
  @NonNull
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component. root only supplies layout params unless attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentRegPinBinding>inflateInternal(inflater, R.layout.content_reg_pin, root, attachToRoot, component);
  }

  @NonNull
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and not attached: the caller adds the returned root view to a container.
    return ViewDataBinding.<ContentRegPinBinding>inflateInternal(inflater, R.layout.content_reg_pin, null, false, component);
  }

  public static ContentRegPinBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentRegPinBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from content_reg_pin and casts the result to this type.
    return (ContentRegPinBinding)bind(component, view, R.layout.content_reg_pin);
  }

  protected ContentRegPinBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView lockscreenMessage,
      TextView lockscreenTitle,
      ProgressBar pinProgress,
      ImageView pinTopClose,
      TextView regPinBackgroundTitle,
      LinearLayout regPinForeground) {
    // The Impl passes 0 observable local fields, and its onFieldChange never reacts to a change.
    super(_bindingComponent, _root, _localFieldCount);
    this.lockscreenMessage = lockscreenMessage;
    this.lockscreenTitle = lockscreenTitle;
    this.pinProgress = pinProgress;
    this.pinTopClose = pinTopClose;
    this.regPinBackgroundTitle = regPinBackgroundTitle;
    this.regPinForeground = regPinForeground;
  }

  public abstract void setFragment(@Nullable PinFragment fragment);

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

  @Nullable
  public PinFragment getFragment() {
    return mFragment;
  }

  @Nullable
  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Written only by the subclass setters. mFragment is what the number and close clicks call into.
   */
  protected PinFragment mFragment;
  protected PagerViewModel mViewmodel;
  /**
   * Views taken from the bindings array by the Impl constructor; they stay fixed for the binding's
   * lifetime.
   */
  @NonNull
  public final TextView lockscreenMessage;
  @NonNull
  public final TextView lockscreenTitle;
  @NonNull
  public final ProgressBar pinProgress;
  @NonNull
  public final ImageView pinTopClose;
  @NonNull
  public final TextView regPinBackgroundTitle;
  @NonNull
  public final LinearLayout regPinForeground;
}

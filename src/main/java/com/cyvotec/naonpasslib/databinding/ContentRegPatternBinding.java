/*
 * Abstract data-binding class for the pattern registration layout. It holds final references to
 * the seven views with ids, plus the fragment and view-model variables, while the concrete
 * subclass stores those variables and wires the clicks. Each inflate and bind overload ends in
 * ViewDataBinding's inflateInternal or bind with R.layout.content_reg_pattern. The overloads with
 * no component argument pass DataBindingUtil's default component. The subclass constructor hands
 * the views in once, so they stay fixed for the life of a binding.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.PatternFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding base for R.layout.content_reg_pattern: the pattern screen, with a PatternFragment and a PagerViewModel.
 */
public abstract class ContentRegPatternBinding extends ViewDataBinding {
  @NonNull
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component. root only supplies layout params unless attachToRoot is
    // true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentRegPatternBinding>inflateInternal(inflater, R.layout.content_reg_pattern, root, attachToRoot, component);
  }

  @NonNull
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a container itself.
    return ViewDataBinding.<ContentRegPatternBinding>inflateInternal(inflater, R.layout.content_reg_pattern, null, false, component);
  }

  public static ContentRegPatternBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentRegPatternBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from content_reg_pattern and casts the result to this type.
    return (ContentRegPatternBinding)bind(component, view, R.layout.content_reg_pattern);
  }

  protected ContentRegPatternBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PatternLockView patterLockView,
      TextView patternMessage,
      ProgressBar patternProgress,
      TextView patternTitle,
      ImageView patternTopClose,
      TextView regPatternBackgroundTitle,
      LinearLayout regPatternForeground) {
    // _localFieldCount is the number of observable fields the subclass tracks; the Impl passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.patterLockView = patterLockView;
    this.patternMessage = patternMessage;
    this.patternProgress = patternProgress;
    this.patternTitle = patternTitle;
    this.patternTopClose = patternTopClose;
    this.regPatternBackgroundTitle = regPatternBackgroundTitle;
    this.regPatternForeground = regPatternForeground;
  }

  public abstract void setFragment(@Nullable PatternFragment fragment);

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

  @Nullable
  public PatternFragment getFragment() {
    return mFragment;
  }

  @Nullable
  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Set only through the subclass's setters. The getters above read them back, and the
   * close-button click binding reads mFragment.
   */
  protected PatternFragment mFragment;
  protected PagerViewModel mViewmodel;
  /**
   * Non-null views found by id in the layout. The Impl fills them from fixed slots of its bindings
   * array.
   */
  @NonNull
  public final PatternLockView patterLockView;
  @NonNull
  public final TextView patternMessage;
  @NonNull
  public final ProgressBar patternProgress;
  @NonNull
  public final TextView patternTitle;
  @NonNull
  public final ImageView patternTopClose;
  @NonNull
  public final TextView regPatternBackgroundTitle;
  @NonNull
  public final LinearLayout regPatternForeground;
}

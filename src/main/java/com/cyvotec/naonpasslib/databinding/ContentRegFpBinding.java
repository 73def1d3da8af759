/*
 * Typed binding for the content_reg_fp layout. It exposes four views as final fields: a progress
 * bar, a background LinearLayout, and that background's image and title. It carries a
 * FingerprintFragment and a PagerViewModel. The inflate and bind overloads fill in
 * DataBindingUtil's default component when none is given and pass the layout id to
 * ViewDataBinding. ContentRegFpBindingImpl supplies the four views to the protected constructor
 * and implements both setters, whose stored values the getters return.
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
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.FingerprintFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentRegFpBinding extends ViewDataBinding {
  /**
   * When root is given it supplies layout parameters, and attachToRoot decides whether the
   * inflated tree is also added to it.
   */
  @NonNull
  public static ContentRegFpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRegFpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentRegFpBinding>inflateInternal(inflater, R.layout.content_reg_fp, root, attachToRoot, component);
  }

  @NonNull
  public static ContentRegFpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates without a parent and without attaching, so the caller must place the returned root
   * view.
   */
  @NonNull
  @Deprecated
  public static ContentRegFpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentRegFpBinding>inflateInternal(inflater, R.layout.content_reg_fp, null, false, component);
  }

  public static ContentRegFpBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Narrows the ViewDataBinding found for an existing content_reg_fp view to this type.
   */
  @Deprecated
  public static ContentRegFpBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentRegFpBinding)bind(component, view, R.layout.content_reg_fp);
  }

  /**
   * The four views are stored unchanged in parameter order. The subclass picks each one from its
   * own slot in the mapped bindings array, so this order does not follow the slot numbers.
   */
  protected ContentRegFpBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar fpProgress, LinearLayout regFpBackground, ImageView regFpBackgroundImage,
      TextView regFpBackgroundTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fpProgress = fpProgress;
    this.regFpBackground = regFpBackground;
    this.regFpBackgroundImage = regFpBackgroundImage;
    this.regFpBackgroundTitle = regFpBackgroundTitle;
  }

  public abstract void setFragment(@Nullable FingerprintFragment fragment);

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

    /**
     * Returns the value last stored in mFragment, or null if nothing was stored.
     */
    @Nullable
    public FingerprintFragment getFragment() {
      return mFragment;
    }

    @Nullable
    public PagerViewModel getViewmodel() {
      return mViewmodel;
    }

  /**
   * The subclass setters write these fields, and the getters above read them.
   */
  protected FingerprintFragment mFragment;
  protected PagerViewModel mViewmodel;
  @NonNull
  public final ProgressBar fpProgress;
  @NonNull
  public final LinearLayout regFpBackground;
  @NonNull
  public final ImageView regFpBackgroundImage;
  @NonNull
  public final TextView regFpBackgroundTitle;}

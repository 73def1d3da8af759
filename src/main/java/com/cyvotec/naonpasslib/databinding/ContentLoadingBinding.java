/*
 * Typed binding for the content_loading layout that exposes its loading image as a final field and
 * carries a LoadingFragment and a PagerViewModel. The inflate and bind overloads fill in
 * DataBindingUtil's default component when none is passed and hand the layout id to
 * ViewDataBinding. ContentLoadingBindingImpl supplies the located image to the protected
 * constructor and implements the two setters. The getters return whatever those setters stored in
 * the protected fields.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.LoadingFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentLoadingBinding extends ViewDataBinding {
  /**
   * When root is given it supplies layout parameters, and with attachToRoot true the inflated tree
   * is also added to it.
   */
  @NonNull
  public static ContentLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentLoadingBinding>inflateInternal(inflater, R.layout.content_loading, root, attachToRoot, component);
  }

  @NonNull
  public static ContentLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and no attachment, so the caller must add the returned root view to a
   * hierarchy.
   */
  @NonNull
  @Deprecated
  public static ContentLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentLoadingBinding>inflateInternal(inflater, R.layout.content_loading, null, false, component);
  }

  public static ContentLoadingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Narrows the ViewDataBinding that ViewDataBinding returns for a view of content_loading to this
   * type.
   */
  @Deprecated
  public static ContentLoadingBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentLoadingBinding)bind(component, view, R.layout.content_loading);
  }

  /**
   * Stores the image view that the subclass pulled out of the mapped bindings array.
   */
  protected ContentLoadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView loadingImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingImage = loadingImage;
  }

  public abstract void setFragment(@Nullable LoadingFragment fragment);

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

    /**
     * Returns the value last stored in mFragment, or null if nothing was stored.
     */
    @Nullable
    public LoadingFragment getFragment() {
      return mFragment;
    }

    @Nullable
    public PagerViewModel getViewmodel() {
      return mViewmodel;
    }

  /**
   * The subclass setters write these fields, and the getters above read them.
   */
  protected LoadingFragment mFragment;
  protected PagerViewModel mViewmodel;
  @NonNull
  public final ImageView loadingImage;}

/*
 * Typed binding for the content_complete layout that exposes the layout's image and top-title
 * views as final fields and carries a CompleteFragment and a PagerViewModel. The inflate and bind
 * overloads resolve the default component when none is given and funnel into ViewDataBinding.
 * ContentCompleteBindingImpl passes the located views to the protected constructor and implements
 * both setters. The getters here read back the protected fields those setters write.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.CompleteFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentCompleteBinding extends ViewDataBinding {
  /**
   * When root is given it supplies layout parameters, and with attachToRoot true the inflated tree
   * is also added to it.
   */
  @NonNull
  public static ContentCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentCompleteBinding>inflateInternal(inflater, R.layout.content_complete, root, attachToRoot, component);
  }

  @NonNull
  public static ContentCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates without a parent, so the caller must place the returned root view.
   */
  @NonNull
  @Deprecated
  public static ContentCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentCompleteBinding>inflateInternal(inflater, R.layout.content_complete, null, false, component);
  }

  public static ContentCompleteBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Looks up the binding for an existing content_complete view through ViewDataBinding and narrows
   * it to this type.
   */
  @Deprecated
  public static ContentCompleteBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentCompleteBinding)bind(component, view, R.layout.content_complete);
  }

  /**
   * The view arguments are stored unchanged, image first, then title. The subclass supplies them
   * from the array that mapBindings fills.
   */
  protected ContentCompleteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView completeImage, TextView completeTopTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.completeImage = completeImage;
    this.completeTopTitle = completeTopTitle;
  }

  public abstract void setFragment(@Nullable CompleteFragment fragment);

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

    /**
     * Returns the value last stored in mFragment, or null if nothing was stored.
     */
    @Nullable
    public CompleteFragment getFragment() {
      return mFragment;
    }

    @Nullable
    public PagerViewModel getViewmodel() {
      return mViewmodel;
    }

  /**
   * The subclass setters write these fields, and the getters above read them.
   */
  protected CompleteFragment mFragment;
  protected PagerViewModel mViewmodel;
  @NonNull
  public final ImageView completeImage;
  @NonNull
  public final TextView completeTopTitle;}

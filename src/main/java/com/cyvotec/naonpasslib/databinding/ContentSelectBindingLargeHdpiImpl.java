package com.cyvotec.naonpasslib.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-large-hdpi/content_select_0, which has the same views and handlers as the
 * default layout.
 */
public class ContentSelectBindingLargeHdpiImpl extends ContentSelectBindingImpl {

  public ContentSelectBindingLargeHdpiImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}

package com.cyvotec.naonpasslib.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-land/content_reg_pin_0, which has the same views and handlers as the portrait
 * layout.
 */
public class ContentRegPinBindingLandImpl extends ContentRegPinBindingImpl {

  public ContentRegPinBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}

/*
 * Data binding class for the item_app layout, exposing its two image views, its label and a
 * FrameLayout as final, non-null fields. inflate builds the layout through
 * ViewDataBinding.inflateInternal, and bind wraps a view that is already inflated. The overloads
 * without a component pass DataBindingUtil.getDefaultComponent() to the deprecated ones that take
 * it.
 */
package com.netease.mumu.cloner.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.mumu.cloner.HighContrastTextView;
import com.netease.mumu.cloner.R;

public abstract class ItemAppBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView iconClone;

  @NonNull
  public final HighContrastTextView label;

  /**
   * This field is a view inside the layout. It is not the _root view passed to ViewDataBinding,
   * nor the root parent argument of inflate.
   */
  @NonNull
  public final FrameLayout root;

  /**
   * The first three arguments go unchanged to ViewDataBinding; each view field is set once here.
   */
  protected ItemAppBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon, ImageView iconClone, HighContrastTextView label, FrameLayout root) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.iconClone = iconClone;
    this.label = label;
    this.root = root;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemAppBinding>inflateInternal(inflater, R.layout.item_app, root, attachToRoot, component);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and not attached, so the caller adds the returned root view, for example as a list
    // item.
    return ViewDataBinding.<ItemAppBinding>inflateInternal(inflater, R.layout.item_app, null, false, component);
  }

  public static ItemAppBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemAppBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of ViewDataBinding.bind for the item_app layout id without any further
    // check.
    return (ItemAppBinding)bind(component, view, R.layout.item_app);
  }
}

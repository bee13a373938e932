/*
 * Data binding class for the item_app_family layout, whose only exposed view is a RecyclerView
 * named apps. inflate builds the layout through ViewDataBinding.inflateInternal, and bind wraps a
 * view that is already inflated. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to the deprecated ones that take it.
 */
package com.netease.mumu.cloner.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mumu.cloner.R;

public abstract class ItemAppFamilyBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView apps;

  /**
   * The first three arguments go unchanged to ViewDataBinding; apps is set once and never changes.
   */
  protected ItemAppFamilyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView apps) {
    super(_bindingComponent, _root, _localFieldCount);
    this.apps = apps;
  }

  @NonNull
  public static ItemAppFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemAppFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemAppFamilyBinding>inflateInternal(inflater, R.layout.item_app_family, root, attachToRoot, component);
  }

  @NonNull
  public static ItemAppFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemAppFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the caller places the returned root view
    // itself.
    return ViewDataBinding.<ItemAppFamilyBinding>inflateInternal(inflater, R.layout.item_app_family, null, false, component);
  }

  public static ItemAppFamilyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemAppFamilyBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of ViewDataBinding.bind for the item_app_family layout id without any
    // further check.
    return (ItemAppFamilyBinding)bind(component, view, R.layout.item_app_family);
  }
}

/*
 * Data binding class for the activity_cloner layout: it exposes the layout's views as final,
 * non-null fields. The inflate methods build the layout through ViewDataBinding.inflateInternal,
 * and bind wraps a view that is already inflated. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to the deprecated ones that take it. The class is
 * abstract, so callers get a concrete subclass instance.
 */
package com.netease.mumu.cloner.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mumu.cloner.HighContrastTextView;
import com.netease.mumu.cloner.R;

public abstract class ActivityClonerBinding extends ViewDataBinding {
  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final HighContrastTextView title;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Each view field is set once from the views the subclass passes in; the first three arguments
   * go unchanged to ViewDataBinding.
   */
  protected ActivityClonerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView empty, RecyclerView list, HighContrastTextView title, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.empty = empty;
    this.list = list;
    this.title = title;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityClonerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityClonerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityClonerBinding>inflateInternal(inflater, R.layout.activity_cloner, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityClonerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityClonerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the caller must add the returned root view to a
    // hierarchy itself.
    return ViewDataBinding.<ActivityClonerBinding>inflateInternal(inflater, R.layout.activity_cloner, null, false, component);
  }

  public static ActivityClonerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityClonerBinding bind(@NonNull View view, @Nullable Object component) {
    // Nothing is checked here; the result of ViewDataBinding.bind for the activity_cloner layout
    // id is simply cast.
    return (ActivityClonerBinding)bind(component, view, R.layout.activity_cloner);
  }
}

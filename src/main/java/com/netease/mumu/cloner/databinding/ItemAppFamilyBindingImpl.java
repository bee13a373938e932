/*
 * Binds one list row by handing its inner RecyclerView of app cells to the ItemAppFamilyBinding
 * constructor.
 */
package com.netease.mumu.cloner.databinding;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.netease.mumu.cloner.R;

public class ItemAppFamilyBindingImpl extends ItemAppFamilyBinding {
  public ItemAppFamilyBindingImpl(Object bindingComponent, View root) {
    super(bindingComponent, root, 0, (RecyclerView) root.findViewById(R.id.apps));
  }
}

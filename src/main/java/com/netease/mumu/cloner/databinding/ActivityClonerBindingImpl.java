/*
 * Binds the cloner screen's layout by looking up the empty-state text, the app list, the title and
 * the toolbar under the root by id, then passing them, each cast to its view type, to the
 * ActivityClonerBinding constructor.
 */
package com.netease.mumu.cloner.databinding;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.netease.mumu.cloner.HighContrastTextView;
import com.netease.mumu.cloner.R;

public class ActivityClonerBindingImpl extends ActivityClonerBinding {
  public ActivityClonerBindingImpl(Object bindingComponent, View root) {
    super(bindingComponent, root, 0,
        (TextView) root.findViewById(R.id.empty),
        (RecyclerView) root.findViewById(R.id.list),
        (HighContrastTextView) root.findViewById(R.id.title),
        (Toolbar) root.findViewById(R.id.toolbar));
  }
}

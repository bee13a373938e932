/*
 * Binds one app cell by finding the app icon, the clone-button icon, the label and the FrameLayout
 * with id root, then passing them, cast, to the ItemAppBinding constructor.
 */
package com.netease.mumu.cloner.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.mumu.cloner.HighContrastTextView;
import com.netease.mumu.cloner.R;

public class ItemAppBindingImpl extends ItemAppBinding {
  public ItemAppBindingImpl(Object bindingComponent, View root) {
    super(bindingComponent, root, 0,
        (ImageView) root.findViewById(R.id.icon),
        (ImageView) root.findViewById(R.id.icon_clone),
        (HighContrastTextView) root.findViewById(R.id.label),
        (FrameLayout) root.findViewById(R.id.root));
  }
}

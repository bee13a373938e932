package com.netease.mumu.cloner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text colour is chosen to read best on the background colour it is given.
 */
public class HighContrastTextView extends TextView {
    public HighContrastTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dark text on a light background, light text on a dark one, judged by the background's luma.
     */
    public void setBgColor(int bgColor) {
        int luma = (299 * Color.red(bgColor) + 587 * Color.green(bgColor) + 114 * Color.blue(bgColor)) / 1000;
        setTextColor(luma >= 128 ? Color.BLACK : Color.WHITE);
    }
}

package com.netease.mumu.cloner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: ClonerActivity as Robolectric launches it on the device stand-in, with the apps
 * installed there. It prints the title and the rows, and saves the screen to target/cloner.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClonerStart {
    @Test
    public void start() throws Exception {
        ClonerActivity activity = Robolectric.buildActivity(ClonerActivity.class).setup().get();
        System.out.println(((TextView) activity.findViewById(R.id.title)).getText());
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            View child = list.getChildAt(i);
            if (child instanceof TextView) {
                row.append(((TextView) child).getText());
            } else {
                RecyclerView apps = (RecyclerView) child;
                for (int j = 0; j < apps.getChildCount(); j++) {
                    row.append('[').append(((TextView) apps.getChildAt(j).findViewById(R.id.label)).getText()).append(']');
                }
            }
            System.out.println(row);
        }
        if (list.getChildCount() == 0) {
            System.out.println(((TextView) activity.findViewById(R.id.empty)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/cloner.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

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
import java.util.List;

/**
 * Starts the app: ClonerActivity as Robolectric launches it on the device stand-in, with the apps
 * installed there. It prints the title and the rows (as ClonerActivityTest.rows describes them), and
 * saves the screen to target/cloner.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClonerStart {
    @Test
    public void start() throws Exception {
        ClonerActivity activity = Robolectric.buildActivity(ClonerActivity.class).setup().get();
        System.out.println(((TextView) activity.findViewById(R.id.title)).getText());
        List<String> rows = ClonerActivityTest.rows((RecyclerView) activity.findViewById(R.id.list));
        for (String row : rows) {
            System.out.println(row);
        }
        if (rows.isEmpty()) {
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

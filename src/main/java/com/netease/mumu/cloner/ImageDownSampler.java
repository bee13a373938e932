/*
 * Shrinks bitmaps to a square target side, using several smaller scale steps for large reductions
 * instead of one big jump.
 */
package com.netease.mumu.cloner;

import android.graphics.Bitmap;

final class ImageDownSampler {

    private static final float OPTIMAL_SCALE = 3.4f;
    private static final float ITERATIVE_SCALE = 2.5f;//一次最多允许缩放的倍数
    private static final float FINAL_SCALE = 1.7f;//最后一次保留的倍数
    private static final float SCALE_THRESHOLD = 2f;//低于此倍数时直接一次缩放

    static float getSuggestedOriginalScale(){ return OPTIMAL_SCALE;
    }

    /**
     * Returns the bitmap as is if it already fits, and scales it directly when the width is at
     * most twice the target. Otherwise it divides in equal steps of at most 2.5x until about 1.7x
     * the target remains, then scales to the exact square. Example: width 1000 to 100 takes 2
     * steps of about 2.43 (1000 to 412 to 169) and then goes to 100.
     */
    static Bitmap downscaleImageToFit(Bitmap bitmap, int targetSidePx) {
        if (bitmap.getWidth() <= targetSidePx && bitmap.getHeight() <= targetSidePx) {
            return bitmap;
        } else if(targetSidePx*SCALE_THRESHOLD>=bitmap.getWidth()) {
            return Bitmap.createScaledBitmap(bitmap, targetSidePx, targetSidePx, true);
        } else {
            float scale =(float) bitmap.getWidth() / targetSidePx;
            int count = (int) Math.ceil((Math.log(scale / FINAL_SCALE) / Math.log(ITERATIVE_SCALE)));
            float iterativeScale = (float)Math.pow(scale / FINAL_SCALE, 1.0f / count);
            Bitmap result = bitmap;
            for (int i = 0; i < count; i++) {
                result = Bitmap.createScaledBitmap(result,
                        (int) (result.getWidth() / iterativeScale), (int) (result.getHeight() / iterativeScale), true);
            }
            result=Bitmap.createScaledBitmap(result,targetSidePx,targetSidePx,true);
            return result;
        }
    }
}

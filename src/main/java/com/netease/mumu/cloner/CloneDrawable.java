/*
 * Draws a clone button: a translucent rounded background, a dashed rounded frame, a plus-shaped
 * cross, and a centred caption with a shadow. All geometry (frame rectangle, cross endpoints, text
 * origin) is cached in fields and computed only once bounds exist, so every calculate method
 * returns early until the first setBounds. The order matters: the frame stroke width feeds the
 * cross size, and the cross bottom feeds the caption's vertical position. The static factory
 * overrides the defaults with colours and sizes from the app's resources.
 */
package com.netease.mumu.cloner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class CloneDrawable extends Drawable {
    private static final int DEFAULT_TEXT_SIZE = 12;
    private static final int DEFAULT_FRAME_CORNER_RADIUS = 3;
    private static final int DEFAULT_FRAME_STROKE_WIDTH = 2;
    private static final int DEFAULT_CROSS_STROKE_WIDTH = 3;
    private static final int DEFAULT_COLOR = 0x8000A0D2;

    private int left;
    private int top;
    private int right;
    private int bottom;
    private boolean hasBounds = false;

    @NonNull private RectF backgroundRect = new RectF();
    @NonNull private RectF frameStrokeRect = new RectF();
    @NonNull private float[] crossLines = new float[8];
    @NonNull private Paint backgroundPaint;
    @NonNull private Paint framePaint;
    @NonNull private Paint crossPaint;
    @NonNull private Paint textPaint;

    private int frameStrokeWidth;
    private int frameStrokeCornerRadius;
    private int crossStrokeHorizontalLeft;
    private int crossStrokeHorizontalRight;
    private int crossStrokeVerticalTop;
    private int crossStrokeVerticalBottom;
    private int crossStrokeVerticalX;
    private int crossStrokeHorizontalY;
    private int crossStrokeWidth;
    private int textOffsetLeft;
    private int textOffsetTop;
    private String text;

    /**
     * The setters called here run before any bounds exist, so their geometry steps return at once
     * and only the widths, radius and text size are stored. The text is loaded before setTextSize,
     * so it is non-null whenever calculateTextPosition later measures it.
     */
    private CloneDrawable(Context context) {
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x80000000);

        framePaint = new Paint();
        framePaint.setColor(DEFAULT_COLOR);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        setFrameStrokeWidth(DEFAULT_FRAME_STROKE_WIDTH);
        setFrameCornerRadius(DEFAULT_FRAME_CORNER_RADIUS);

        crossPaint = new Paint();
        crossPaint.setColor(DEFAULT_COLOR);
        setCrossStrokeWidth(DEFAULT_CROSS_STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(DEFAULT_COLOR);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        text = context.getString(R.string.click_to_clone);
        setTextSize(DEFAULT_TEXT_SIZE);
    }

    /**
     * Builds a drawable from resource colours and dimensions. The stroke resource colour goes to
     * the frame, the cross and the text together through setPaintColor.
     */
    static CloneDrawable getForNemu(Context context) {
        Resources resources = context.getResources();
        CloneDrawable cloneDrawable = new CloneDrawable(context);
        cloneDrawable.setBackgroundColor(ContextCompat.getColor(context, R.color.app_clone_button_mask));
        int frameColor = ContextCompat.getColor(context,R.color.app_clone_button_strokes);
        cloneDrawable.setPaintColor(frameColor);
        cloneDrawable.setTextSize(resources.getDimensionPixelSize(R.dimen.app_clone_button_text_size));
        // setFrameStrokeWidth rounds down to an even number, so a floor of 2 keeps the frame
        // visible: a resource of 1 becomes 2, 3 becomes 2, and 5 becomes 4.
        cloneDrawable.setFrameStrokeWidth(Math.max(2,resources.getDimensionPixelSize(R.dimen.app_clone_button_frame_stroke)));
        cloneDrawable.setFrameCornerRadius(resources.getDimensionPixelSize(R.dimen.app_clone_button_frame_corner_radius));
        cloneDrawable.setCrossStrokeWidth(resources.getDimensionPixelOffset(R.dimen.app_clone_button_cross_stroke));
        return cloneDrawable;
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    public void setTextSize(float textSize) {
        // Returning early for an unchanged size skips a new measurement and a needless redraw.
        if (textSize == textPaint.getTextSize()) return;

        textPaint.setTextSize(textSize);
        calculateTextPosition();
        invalidateSelf();
    }

    /**
     * Centres the caption's ink box horizontally and places its top about 5/24 of the way down the
     * gap between the cross bottom and the frame's inner edge, rounded by +12 before /24.
     * getTextBounds reports the box relative to the drawing origin, so subtracting textRect.left
     * and textRect.top turns it into a drawText origin. Example: bounds 0..100, ink left 2 and
     * right 42 gives (100-42+2)/2-2 = 28. With bottom 200, frame 2, cross bottom 100, ink height
     * 14 and top -12, the gap is 84, (84*5+12)/24 = 18, and the baseline is 100+18+12 = 130.
     */
    private void calculateTextPosition() {
        if (!hasBounds) return;

        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        textOffsetLeft = left + (right - left - textRect.right + textRect.left) / 2 - textRect.left;
        int textHeight = textRect.bottom - textRect.top;
        textOffsetTop = crossStrokeVerticalBottom + ((bottom - frameStrokeWidth - crossStrokeVerticalBottom - textHeight) * 5 + 12) / 24 - textRect.top;
    }

    /**
     * The comparison uses only the frame paint, because all three stroke paints always receive the
     * same colour here. The background paint is left unchanged.
     */
    public void setPaintColor(int color) {
        if (color == framePaint.getColor()) return;

        framePaint.setColor(color);
        crossPaint.setColor(color);
        textPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * Alpha is applied to the frame, cross and text paints, not to the background paint.
     */
    @Override
    public void setAlpha(int alpha) {
        framePaint.setAlpha(alpha);
        crossPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        framePaint.setColorFilter(colorFilter);
        crossPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    /**
     * Nothing is drawn until bounds are set.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        if (!hasBounds) return;

        // The background radius adds half the stroke width because the frame path is inset by half
        // a stroke, so the frame's outer corner meets the background corner.
        canvas.drawRoundRect(backgroundRect, frameStrokeCornerRadius + frameStrokeWidth / 2, frameStrokeCornerRadius + frameStrokeWidth / 2, backgroundPaint);
        // Each dash is four stroke widths long with a gap of two, so the pattern scales with the
        // frame: a 2 px stroke gives 8 px dashes and 4 px gaps.
        framePaint.setPathEffect(new DashPathEffect(new float[]{4 * frameStrokeWidth, 2 * frameStrokeWidth}, 0));
        canvas.drawRoundRect(frameStrokeRect, frameStrokeCornerRadius, frameStrokeCornerRadius, framePaint);
        canvas.drawLines(crossLines, crossPaint);

        // The caption is drawn twice, first with a 2 px black glow and then again without it, so
        // the glyphs sit sharp on top of their shadow. Clearing the layer also keeps the glow out
        // of later text draws.
        textPaint.setShadowLayer(2, 0, 0, Color.BLACK);
        canvas.drawText(text, textOffsetLeft, textOffsetTop, textPaint);
        textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
        canvas.drawText(text, textOffsetLeft, textOffsetTop, textPaint);
    }

    /**
     * Translucent because the background and paint colours can carry alpha.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Rounding down to an even width (5 becomes 4) makes half the stroke a whole number of pixels,
     * so the inset frame's outer edge lands exactly on the bounds. The three recalculations run in
     * dependency order.
     */
    public void setFrameStrokeWidth(int strokeWidth) {
        if (frameStrokeWidth == strokeWidth) return;

        frameStrokeWidth = strokeWidth / 2 * 2;
        framePaint.setStrokeWidth(frameStrokeWidth);
        calculateFrameStrokeRect();
        calculateCrossStroke();
        calculateTextPosition();
        invalidateSelf();
    }

    /**
     * The edges and the hasBounds flag are stored before recalculating, because each calculate
     * method reads them. The cross must be computed before the text, and super is called last so
     * getBounds reports the new rectangle.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        hasBounds = true;

        backgroundRect.set(left, top, right, bottom);
        calculateFrameStrokeRect();
        calculateCrossStroke();
        calculateTextPosition();
        super.setBounds(left, top, right, bottom);
    }

    /**
     * Routes through the int overload so the cached geometry is rebuilt.
     */
    @Override
    public void setBounds(@NonNull Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * The radius is read only at draw time, so storing it and redrawing is enough.
     */
    public void setFrameCornerRadius(int cornerRadius) {
        frameStrokeCornerRadius = cornerRadius;
        invalidateSelf();
    }

    private void calculateFrameStrokeRect() {
        if (!hasBounds) return;

        // A stroke is centred on its path, so insetting by half the width keeps the whole frame
        // inside the bounds.
        float inset = (frameStrokeWidth + 1) / 2;
        frameStrokeRect.set(left + inset, top + inset, right - inset, bottom - inset);
    }

    /**
     * The width is also kept in a field because calculateCrossStroke uses it to round the cross
     * length.
     */
    public void setCrossStrokeWidth(int strokeWidth) {
        crossStrokeWidth = strokeWidth;
        crossPaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    /**
     * The cross arm is 17/76 of the shorter side minus two frame strokes. It is adjusted so that
     * length minus stroke width is even, centred horizontally, and set at 23/59 of the free height
     * to leave room for the caption below. Example: 200x200 bounds, frame 2, cross 3: 196*17/76 =
     * 43, (43-3)/2*2+3 = 43, left 78, right 121, top 2+153*23/59 = 61, bottom 104, centre (99,
     * 82). crossLines holds two segments as x0,y0,x1,y1 for drawLines.
     */
    private void calculateCrossStroke() {
        if (!hasBounds) return;

        int buttonWidth = Math.min(bottom - top, right - left);
        int crossLength = (buttonWidth - frameStrokeWidth * 2) * 17 / 76;
        crossLength = (crossLength - crossStrokeWidth) / 2 *2 + crossStrokeWidth;

        crossStrokeHorizontalLeft = left + (right - left - crossLength) / 2;
        crossStrokeHorizontalRight = crossStrokeHorizontalLeft + crossLength;

        crossStrokeVerticalTop = top + frameStrokeWidth + (bottom - top - crossLength - frameStrokeWidth * 2) * 23 / 59;
        crossStrokeVerticalBottom = crossStrokeVerticalTop + crossLength;

        crossStrokeVerticalX = crossStrokeHorizontalLeft + crossLength / 2;
        crossStrokeHorizontalY = crossStrokeVerticalTop + crossLength / 2;

        crossLines[0] = crossStrokeHorizontalLeft;
        crossLines[1] = crossStrokeHorizontalY;
        crossLines[2] = crossStrokeHorizontalRight;
        crossLines[3] = crossStrokeHorizontalY;
        crossLines[4] = crossStrokeVerticalX;
        crossLines[5] = crossStrokeVerticalTop;
        crossLines[6] = crossStrokeVerticalX;
        crossLines[7] = crossStrokeVerticalBottom;
    }
}

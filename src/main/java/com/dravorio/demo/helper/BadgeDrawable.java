/*
 * Paints a count badge inside whatever bounds its layer is given, using one fill paint for the
 * circle and one text paint for the digits. setCount stores the number and requests a redraw. draw
 * recomputes the circle from the current bounds on every call, so the badge follows the icon's
 * size. Alpha and colour filter are applied to both paints.
 */
package com.dravorio.demo.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * The cart icon's badge: the count as white text in a red circle in the top-right corner of its
 * bounds. Draws nothing when the count is 0.
 */
public class BadgeDrawable extends Drawable {

    private final Paint badgePaint;
    private final Paint textPaint;
    private final Rect textRect = new Rect();

    private int count = 0;

    public BadgeDrawable(Context context) {
        // Converts 10sp to pixels using the device metrics, so the count follows the user's font
        // size; for example, at density 2 and font scale 1 this gives 20px.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());

        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
        badgePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        // Centre alignment makes drawText treat its x coordinate as the middle of the text, so
        // passing centerX below centres the number horizontally in the circle.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        // With nothing drawn, the cart icon's other layers show through unchanged.
        if (count == 0) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();

        // A circle a quarter of the icon across, touching its top-right corner.
        float radius = Math.max(width, height) / 4;
        // Example: for 48x48 bounds at the origin, the radius is 12 and the centre is (36, 12).
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        String text = String.valueOf(count);
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        // Text bounds are measured from the baseline, so the baseline is moved down by half the
        // glyph height to centre the digits vertically; for 14px-tall digits at centerY 12, the
        // baseline is at 19.
        float textY = centerY + (textRect.bottom - textRect.top) / 2f;
        canvas.drawText(text, centerX, textY, textPaint);
    }

    public void setCount(int count) {
        this.count = count;
        // invalidateSelf asks the drawable's callback to redraw it, so the new count appears
        // without any other call.
        invalidateSelf();
    }

    public int getCount() {
        return count;
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the circle is painted and the rest of the bounds
        // stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}

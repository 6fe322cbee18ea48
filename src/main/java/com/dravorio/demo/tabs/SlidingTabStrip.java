package com.dravorio.demo.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside a SlidingTabLayout. It draws the selection indicator under the selected
 * tab, moved part of the way towards the next tab while the pager is being scrolled.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = Color.BLACK;

    private final int indicatorThickness;
    private final Paint indicatorPaint;

    private int[] indicatorColors = {DEFAULT_INDICATOR_COLOR};

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;
        indicatorThickness = Math.max(1, (int) (INDICATOR_THICKNESS_DIPS * density));
        indicatorPaint = new Paint();
    }

    void setSelectedIndicatorColors(int... colors) {
        if (colors == null || colors.length == 0) {
            indicatorColors = new int[]{DEFAULT_INDICATOR_COLOR};
        } else {
            indicatorColors = colors;
        }
        invalidate();
    }

    /**
     * Called while the pager scrolls: position is the page on the left, offset how far (0..1)
     * the next page has come in.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    private int getIndicatorColor(int position) {
        return indicatorColors[position % indicatorColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int childCount = getChildCount();
        if (childCount == 0 || selectedPosition < 0 || selectedPosition >= childCount) {
            return;
        }

        View selectedTab = getChildAt(selectedPosition);
        int left = selectedTab.getLeft();
        int right = selectedTab.getRight();
        int color = getIndicatorColor(selectedPosition);

        if (selectionOffset > 0f && selectedPosition < childCount - 1) {
            View nextTab = getChildAt(selectedPosition + 1);
            left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
            right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
        }

        indicatorPaint.setColor(color);
        int height = getHeight();
        canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
    }
}

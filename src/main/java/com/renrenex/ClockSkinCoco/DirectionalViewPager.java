package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that pages horizontally (orientation 0) or vertically (orientation 1). Vertical
 * paging keeps the ViewPager's horizontal logic: touch events reach it with x and y swapped, and
 * a page transformer draws each page shifted down by the share it would have slid sideways.
 */
public class DirectionalViewPager extends ViewPager {
    private boolean vertical;
    private final Matrix swap = new Matrix();

    public DirectionalViewPager(Context context) {
        this(context, null);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 0 pages horizontally, 1 vertically. */
    public void setOrientation(int orientation) {
        vertical = orientation == 1;
        setOverScrollMode(vertical ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
        setPageTransformer(false, vertical ? new VerticalTransformer() : null);
        if (!vertical) {
            // The transformer no longer runs, so put the pages back where the layout has them.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(0);
                getChildAt(i).setTranslationY(0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!vertical) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean intercept = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev); // the children get the event as it was
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!vertical) {
            return super.onTouchEvent(ev);
        }
        boolean handled = super.onTouchEvent(swapXY(ev));
        swapXY(ev); // a declined event goes on to the parents as it was
        return handled;
    }

    // A vertical pager does not scroll sideways, and one with no pages scrolls nowhere
    @Override
    public boolean canScrollHorizontally(int direction) {
        return !vertical && hasPages() && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return vertical ? hasPages() && super.canScrollHorizontally(direction) : super.canScrollVertically(direction);
    }

    private boolean hasPages() {
        return getAdapter() != null && getAdapter().getCount() > 0;
    }

    // Vertically, a drag is left to a child under the finger that scrolls up or down
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (!vertical) {
            return super.canScroll(v, checkV, dx, x, y);
        }
        float w = getWidth(), h = getHeight();
        return childScrollsVertically(v, checkV, (int) (dx * h / w), (int) (y * w / h), (int) (x * h / w));
    }

    private static boolean childScrollsVertically(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int sx = x + v.getScrollX(), sy = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (sx >= child.getLeft() && sx < child.getRight() && sy >= child.getTop() && sy < child.getBottom()
                        && childScrollsVertically(child, true, dy, sx - child.getLeft(), sy - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }

    /** Swaps x and y, scaled to the view size; applying it twice restores the event. */
    private MotionEvent swapXY(MotionEvent ev) {
        float w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            swap.setValues(new float[] {0, w / h, 0, h / w, 0, 0, 0, 0, 1});
            ev.transform(swap);
        }
        return ev;
    }

    private class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Undo the sideways slide exactly and slide the same share of the page height instead.
            float dx = page.getLeft() - getScrollX() - getPaddingLeft();
            page.setTranslationX(-dx);
            page.setTranslationY(page.getWidth() == 0 ? 0 : dx * page.getHeight() / page.getWidth());
        }
    }
}

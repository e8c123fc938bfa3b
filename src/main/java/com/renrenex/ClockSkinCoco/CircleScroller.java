package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scroll indicator for a round screen: the visible share of a list drawn as an arc along the
 * screen's edge. The full circle is the whole list, starting at 12 o'clock and running clockwise,
 * so the arc starts at first/total of 360 degrees and sweeps visible/total of it.
 */
public class CircleScroller extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle;
    private float sweepAngle;

    public CircleScroller(Context context) {
        this(context, null);
    }

    public CircleScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /** The arc runs just inside a circle of this size, from the view's top left corner. */
    public void setScreenSize(int width, int height) {
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, width - inset, height - inset);
        invalidate();
    }

    /** Arguments as AbsListView.OnScrollListener.onScroll gives them; total 0 draws nothing. */
    public void updateScroll(int first, int visible, int total) {
        if (total <= 0) {
            sweepAngle = 0;
        } else {
            startAngle = -90 + 360f * first / total;
            sweepAngle = 360f * Math.min(visible, total) / total;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sweepAngle > 0 && !bounds.isEmpty()) {
            canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
        }
    }
}

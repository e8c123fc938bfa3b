/*
 * Clips every draw of the image to a circle centred in the view whose diameter is the shorter
 * side, and rebuilds the one reused Path on each onDraw so size changes are followed.
 */
package com.renrenex.ClockSkinCoco.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn clipped to the largest circle centred in the view. */
public class RoundImageView extends ImageView {
    private final Path circle = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        circle.reset();
        // A 200×120 view gives centre (100, 60) and radius 60.
        circle.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        // Restoring to the saved count keeps the clip from applying to anything drawn on the
        // canvas afterwards.
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}

/*
 * STAND-IN for android.support.wearable.view.CurvedChildLayoutManager of Google's wearable
 * support library, which is not served here. A vertical LinearLayoutManager that, after each
 * layout and scroll, moves every child right by how far a circle inscribed in the RecyclerView
 * curves in at the height of the child's vertical centre: rows at the middle stay at the left
 * edge, rows towards the top and bottom follow the round screen's arc inwards.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CurvedChildLayoutManager extends LinearLayoutManager {
    public CurvedChildLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        curveChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        curveChildren();
        return scrolled;
    }

    /** Horizontal inset of the inscribed circle's edge at height y, 0 at the centre line. */
    static int arcOffset(int width, int height, int y) {
        float radius = Math.min(width, height) / 2f;
        float fromCentre = Math.min(Math.abs(y - height / 2f), radius);
        return Math.round(radius - (float) Math.sqrt(radius * radius - fromCentre * fromCentre));
    }

    private void curveChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int centreY = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
            int leftMargin = ((RecyclerView.LayoutParams) child.getLayoutParams()).leftMargin;
            int targetLeft = getPaddingLeft() + leftMargin + getLeftDecorationWidth(child)
                    + arcOffset(getWidth(), getHeight(), centreY);
            child.offsetLeftAndRight(targetLeft - child.getLeft());
        }
    }
}

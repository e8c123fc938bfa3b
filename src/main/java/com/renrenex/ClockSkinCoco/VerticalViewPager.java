/*
 * Both constructors call setOrientation(1) straight after the superclass constructor, so a pager
 * built in code and one inflated from XML start with the same orientation.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.util.AttributeSet;

/** DirectionalViewPager that pages vertically from the start. */
public class VerticalViewPager extends DirectionalViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        setOrientation(1);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(1);
    }
}

/*
 * A DirectionalViewPager whose constructors leave vertical false, so until setOrientation(1) is
 * called it pages sideways like a plain ViewPager.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.util.AttributeSet;

/** DirectionalViewPager left at its default, horizontal paging. */
public class HorizontalViewPager extends DirectionalViewPager {

    public HorizontalViewPager(Context context) {
        super(context);
    }

    public HorizontalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

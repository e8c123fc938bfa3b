/*
 * Declares an activity with no behavior beyond the platform default.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;

public class EmptyActivity extends Activity {

}

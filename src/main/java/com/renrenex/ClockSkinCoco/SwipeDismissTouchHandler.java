/*
 * Turns touch gestures into swipes along one axis, horizontal or vertical according to
 * orientation, then animates the swiped view off-screen or back into place while fading it.
 * onInterceptTouch tracks the gesture from ACTION_DOWN and reports a swipe once movement passes
 * the touch slop. onTouch then moves the parent view given by the callback and, on release,
 * chooses dismiss or return from the fling velocity. State set on ACTION_DOWN (targetView,
 * swipeView, downX, dismissable) is shared by both touch methods, so onInterceptTouch must see the
 * down event before onTouch can act. SwipeCallback decides which view is hit, which view moves and
 * whether it may be dismissed, and receives start, cancel and settled notices.
 */
package com.renrenex.ClockSkinCoco;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import java.util.Objects;

class SwipeDismissTouchHandler {
    private static final LinearInterpolator interpolator = new LinearInterpolator();
    /**
     * Lower bound for the alpha computed while swiping; views are allowed to fade out fully.
     */
    private final float minAlpha = 0f;
    private final VelocityTracker velocityTracker;
    private final int orientation;
    private final SwipeCallback callback;
    private final Handler handler;
    private boolean ignoreTouches;
    private Runnable pendingRunnable;
    /**
     * Position along the swipe axis, not only X. Once a swipe starts it is rebased so that
     * position minus downX equals the absolute translation.
     */
    private float downX;
    /**
     * targetView is the touched view; swipeView is its parent from findParent, and it is the view
     * that is actually translated.
     */
    private View targetView, swipeView;
    private boolean swiping;
    private boolean dismissable;
    /**
     * Multiplies the fling thresholds, so the velocity limits scale with screen density.
     */
    private float density;
    private float touchSlop;

    SwipeDismissTouchHandler(
            int orientation, SwipeCallback callback, float density, float touchSlop) {
        this.callback = callback;
        handler = new Handler();
        this.orientation = orientation;
        velocityTracker = VelocityTracker.obtain();
        this.density = density;
        this.touchSlop = touchSlop;
    }

    void setDensity(float density) {
        this.density = density;
    }

    void setTouchSlop(float touchSlop) {
        this.touchSlop = touchSlop;
    }

    private float getPosition(MotionEvent motionEvent) {
        return orientation == LinearLayout.HORIZONTAL ? motionEvent.getX() : motionEvent.getY();
    }

    private float getTranslation(View view) {
        return orientation == LinearLayout.HORIZONTAL
                ? view.getTranslationX()
                : view.getTranslationY();
    }

    private float getVelocity(VelocityTracker velocityTracker) {
        return orientation == LinearLayout.HORIZONTAL
                ? velocityTracker.getXVelocity()
                : velocityTracker.getYVelocity();
    }

    private ObjectAnimator createTranslateAnimator(View view, float target) {
        return ObjectAnimator.ofFloat(
                view,
                orientation == LinearLayout.HORIZONTAL ? "translationX" : "translationY",
                target);
    }

    private float getCrossVelocity(VelocityTracker velocityTracker) {
        return orientation == LinearLayout.HORIZONTAL
                ? velocityTracker.getYVelocity()
                : velocityTracker.getXVelocity();
    }

    private void setTranslation(View view, float translate) {
        if (orientation == LinearLayout.HORIZONTAL) {
            view.setTranslationX(translate);
        } else {
            view.setTranslationY(translate);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private float getSize(View view) {
        return orientation == LinearLayout.HORIZONTAL
                ? view.getMeasuredWidth()
                : view.getMeasuredHeight();
    }

    /**
     * Fades linearly to zero over half the view's size in either direction. For example, with size
     * 200 and translation 50, alpha is 1 - 50/100 = 0.5; at translation -150 it is 1 - 150/100 =
     * -0.5, clamped to 0.
     */
    private float computeAlpha(View view) {
        float size = getSize(view);
        float halfSize = 0.5f * size;
        float distanceMoved = getTranslation(view);
        float alpha;
        if (distanceMoved >= 0.0f * size) {
            alpha = 1f - (distanceMoved - 0.0f * size) / halfSize;
        } else if (distanceMoved < 1.0f * size) {
            alpha = 1f + (distanceMoved + 0.0f * size) / halfSize;
        } else {
            return 1.0f;
        }
        return Math.max(minAlpha, alpha);
    }

    private void updateAlpha(View view, boolean swiping) {
        if (swiping) {
            float currentAlpha = computeAlpha(view);
            // A hardware layer is used only while alpha is partly transparent; fully opaque or
            // fully clear views draw without one.
            if (0.0f == currentAlpha || 1.0f == currentAlpha) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            } else {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            view.setAlpha(computeAlpha(view));
        }
        // Runs even when not fading, so the ancestors redraw the area the moved view covers.
        invalidateParents(view);
    }

    private static void invalidateParents(View swiping) {
        invalidateParentRect(
                swiping,
                new RectF(swiping.getLeft(), swiping.getTop(), swiping.getRight(), swiping.getBottom()));
    }

    /**
     * Maps the rect through each ancestor's matrix in turn and invalidates it there, stopping when
     * the parent is not a View, such as the view root.
     */
    private static void invalidateParentRect(View swiping, RectF invalidateRect) {
        View child = swiping;
        while (child.getParent() != null && child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            parent.getMatrix().mapRect(invalidateRect);
            parent.invalidate(
                    (int) Math.floor(invalidateRect.left),
                    (int) Math.floor(invalidateRect.top),
                    (int) Math.ceil(invalidateRect.right),
                    (int) Math.ceil(invalidateRect.bottom));
            child = parent;
        }
    }

    private void cancelPendingCallback() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Returns true once a swipe has started, so the container takes over the rest of the gesture
     * from its child.
     */
    boolean onInterceptTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                ignoreTouches = false;
                targetView = callback.findTouchedView(motionEvent);
                // Cleared on every down so the velocity reflects only this gesture.
                velocityTracker.clear();
                if (targetView != null) {
                    swipeView = callback.findParent(targetView);
                    dismissable = callback.canDismiss(targetView);
                    velocityTracker.addMovement(motionEvent);
                    downX = getPosition(motionEvent);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                swiping = false;
                targetView = null;
                swipeView = null;
                ignoreTouches = false;
                cancelPendingCallback();
                break;
            case MotionEvent.ACTION_MOVE:
                if (targetView != null && !ignoreTouches) {
                    velocityTracker.addMovement(motionEvent);
                    // For example, with touchSlop 8 and downX 100, a move to 109 gives 9 > 8 and
                    // starts the swipe.
                    if (Math.abs(getPosition(motionEvent) - downX) > touchSlop) {
                        callback.onSwipeStart(targetView);
                        swiping = true;
                        // Rebasing by the current translation means the first onTouch delta
                        // continues from where the view already is, instead of jumping by the slop
                        // distance.
                        downX = getPosition(motionEvent) - getTranslation(swipeView);
                        cancelPendingCallback();
                    }
                }
                break;
        }
        return swiping;
    }

    /**
     * Sends the parent one full size off-screen in the fling direction. At zero velocity it
     * follows the current offset, and a vertical view resting at 0 goes up. Duration example:
     * target 300, translation 100, velocity 1000 px/s gives 1000 * 200 / 1000 = 200 ms, capped at
     * 400; zero velocity uses 200.
     */
    void animateDismiss(View viewToDismiss, float velocity) {
        View parent = callback.findParent(viewToDismiss);
        boolean isDismissable = callback.canDismiss(viewToDismiss);
        float target;
        if (velocity < 0 || (velocity == 0 && getTranslation(parent) < 0)
                || (velocity == 0 && getTranslation(parent) == 0 && orientation == LinearLayout.VERTICAL)) {
            target = -getSize(parent);
        } else {
            target = getSize(parent);
        }
        int duration = 200;
        if (velocity != 0) {
            duration = (int) (1000 * Math.abs(target - getTranslation(parent)) / Math.abs(velocity));
            duration = Math.min(duration, 400);
        }

        // The hardware layer lasts for the animation; LayerResetListener removes it at the end and
        // reports onViewSettled.
        parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = createTranslateAnimator(parent, target);
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        animator.addListener(new LayerResetListener(viewToDismiss, parent));
        animator.addUpdateListener(new ProgressUpdateListener(parent, isDismissable));
        animator.start();
    }

    /**
     * Slides the parent back to 0 over 150 ms with the animator's default interpolator, updating
     * alpha on every frame and once more at the end.
     */
    private void animateReturn(View viewToReturn) {
        View parent = callback.findParent(viewToReturn);
        boolean isDismissable = callback.canDismiss(viewToReturn);
        ObjectAnimator animator = createTranslateAnimator(parent, 0);
        animator.setDuration(150);
        animator.addUpdateListener(new LayerUpdateListener(parent, isDismissable));
        animator.addListener(new AnimationEndListener(parent, isDismissable));
        animator.start();
    }

    boolean onTouch(MotionEvent motionEvent) {
        if (ignoreTouches) {
            return true;
        }
        // Without an active swipe the event is left unhandled, so other touch handling can use it.
        if (!swiping) {
            cancelPendingCallback();
            return false;
        }
        velocityTracker.addMovement(motionEvent);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (targetView != null) {
                    // Velocities are in pixels per second, capped at 2000 * density.
                    velocityTracker.computeCurrentVelocity(1000, 2000 * density);
                    float minimumFlingVelocity = 100 * density;
                    float velocity = getVelocity(velocityTracker);
                    float crossVelocity = getCrossVelocity(velocityTracker);
                    // A dismiss needs speed above 100 * density, more speed along the axis than
                    // across it, and the same sign as the current offset. For example, a view
                    // dragged right but flung left snaps back.
                    if ((Math.abs(velocity) > minimumFlingVelocity)
                            && (Math.abs(velocity) > Math.abs(crossVelocity))
                            && Objects.equals((velocity > 0), (getTranslation(swipeView) > 0))) {
                        if (callback.canDismiss(targetView)) {
                            animateDismiss(targetView, velocity);
                        } else {
                            callback.onSwipeCancelled(targetView);
                            animateReturn(targetView);
                        }
                    } else {
                        callback.onSwipeCancelled(targetView);
                        animateReturn(targetView);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                if (targetView != null) {
                    float deltaX = getPosition(motionEvent) - downX;
                    if (!callback.canDismiss(targetView)) {
                        // Non-dismissable views only follow the finger with a damped, capped offset
                        float swipeViewSize = getSize(swipeView);
                        float requestedTranslation = deltaX;
                        deltaX = 0.15f * swipeViewSize;
                        if (Math.abs(requestedTranslation) >= swipeViewSize) {
                            deltaX = requestedTranslation > 0 ? deltaX : -deltaX;
                        } else {
                            deltaX *= ((float) Math.sin((requestedTranslation / swipeViewSize) * (Math.PI / 2)));
                        }
                    }
                    setTranslation(swipeView, deltaX);
                    // Alpha changes only when the view was dismissable at ACTION_DOWN; otherwise
                    // only the ancestors are invalidated.
                    updateAlpha(swipeView, dismissable);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Supplied by the owner. findParent maps a touched view to the view that is translated, and
     * onViewSettled is called when a dismiss animation ends.
     */
    interface SwipeCallback {

        View findTouchedView(MotionEvent motionEvent);

        boolean canDismiss(View view);

        void onViewSettled(View viewDismissed);

        void onSwipeStart(View view);

        void onSwipeCancelled(View view);

        View findParent(View realTargetView);
    }

    /**
     * Reports the dismissed child as settled and removes the parent's hardware layer once the
     * dismiss animation ends.
     */
    private class LayerResetListener extends AnimatorListenerAdapter {
        final View childView;
        final View parentView;

        LayerResetListener(View childView, View parentView) {
            this.childView = childView;
            this.parentView = parentView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            SwipeDismissTouchHandler.this.callback.onViewSettled(childView);
            parentView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Refreshes the fade on every frame of the dismiss animation, using the dismissable flag
     * captured when the animation started.
     */
    private class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final View view;
        final boolean dismissable;

        ProgressUpdateListener(View view, boolean dismissable) {
            this.view = view;
            this.dismissable = dismissable;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            SwipeDismissTouchHandler.this.updateAlpha(view, dismissable);
        }
    }

    /**
     * Refreshes the fade on every frame of the return animation.
     */
    private class LayerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final View view;
        final boolean dismissable;

        LayerUpdateListener(View view, boolean dismissable) {
            this.view = view;
            this.dismissable = dismissable;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            SwipeDismissTouchHandler.this.updateAlpha(view, dismissable);
        }
    }

    /**
     * Applies the final alpha once the return animation has brought the view back to 0.
     */
    private class AnimationEndListener extends AnimatorListenerAdapter {
        final View view;
        final boolean dismissable;

        AnimationEndListener(View view, boolean dismissable) {
            this.view = view;
            this.dismissable = dismissable;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            SwipeDismissTouchHandler.this.updateAlpha(view, dismissable);
        }
    }
}

package com.welnenia.freerdpcore.presentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that scrolls its single child in both directions when the child is bigger than the frame;
 * a one-finger drag scrolls it while scrolling is enabled.
 */
public class ScrollView2D extends FrameLayout {

    public interface ScrollViewListener {
        void onScrollChanged(ScrollView2D scrollView, int x, int y, int oldX, int oldY);
    }

    private ScrollViewListener scrollViewListener = null;
    private boolean scrollEnabled = true;
    private final int touchSlop;
    private float lastX;
    private float lastY;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled to the screen density, so the drag distance needed is the same physical length on
        // every device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    // the child takes the size it wants in both directions, whatever the frame's size
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Padding and margins are not subtracted here. maxScroll adds them to the scroll range
        // instead.
        child.measure(unspecified, unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // keeps a position set before the child's size changed within the new range
        scrollTo(Math.min(getScrollX(), maxScroll(true)), Math.min(getScrollY(), maxScroll(false)));
    }

    /**
     * Worked example: a 1600-wide child with no padding or margins in a 1080-wide frame gives 520.
     * A child that fits gives 0.
     */
    private int maxScroll(boolean horizontal) {
        if (getChildCount() == 0)
            return 0;
        View child = getChildAt(0);
        // The cast holds for children added through FrameLayout, whose layout params are margin
        // params.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int extent = horizontal
                ? getPaddingLeft() + lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin + getPaddingRight() - getWidth()
                : getPaddingTop() + lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin + getPaddingBottom() - getHeight();
        return Math.max(0, extent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Two-finger drags, and drags while the child fits, are never intercepted and stay with
        // the child.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            // A down is only recorded. The child still gets it, so taps reach the session view.
            return false;
        }
        // takes the gesture from the child once one finger has dragged past the touch slop
        return scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && (maxScroll(true) > 0 || maxScroll(false) > 0)
                && Math.hypot(event.getX() - lastX, event.getY() - lastY) > touchSlop;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // lastX/lastY were set by the ACTION_DOWN that onInterceptTouchEvent saw; whole pixels only
        int dx = (int) (lastX - event.getX());
        int dy = (int) (lastY - event.getY());
        if (scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE)
            scrollTo(Math.max(0, Math.min(maxScroll(true), getScrollX() + dx)),
                    Math.max(0, Math.min(maxScroll(false), getScrollY() + dy)));
        // The anchor moves by the whole pixels used and keeps the fraction, so sub-pixel moves add
        // up. For example, 100.0 to 97.4 scrolls 2, and the anchor becomes 98.0.
        lastX -= dx;
        lastY -= dy;
        // Always true, so the rest of the gesture stays with this view.
        return true;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Also called for scrolls from the onLayout clamp and from the pinch listener's scrollBy.
        if (scrollViewListener != null)
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
    }
}

/*
 * Draws the remote desktop frame bitmap, scaled by a zoom factor, and turns touch gestures into
 * remote pointer events. attachInput builds the gesture, pinch and title-bar swipe detectors, and
 * onTouchEvent feeds every event to each of them. The gesture callbacks map view coordinates back
 * to unscaled frame coordinates through inverseMatrix, then report presses, moves and releases to
 * a RemoteInputListener. setZoomRange rebuilds both matrices and asks for a new layout, so
 * onMeasure sizes the view to the scaled bitmap and onDraw paints it through zoomMatrix.
 */
package com.welnenia.freerdpcore.presentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.symbol.remotedesktop.GlobalApp;

import app.profiles.GestureHelper;
import app.profiles.KeyboardSwipeListener;
import app.profiles.PinchGestureHelper;
import profiles.PinchZoomListener;
import profiles.SessionGestureDetector;
import app.rdp.RdpConnection;

public class SessionView extends View
{
    /**
     * Coordinates passed to these callbacks are in unscaled frame pixels, because the handler maps
     * them through inverseMatrix first.
     */
    public interface RemoteInputListener
    {
        void onSecondaryPointer(int x, int y, boolean down);
        void onPointerMove(int x, int y);
        void disableScrolling();
        void onPrimaryPointer(int x, int y, boolean down);
        void updateScrollEnabled();
    }

    private Context context;

    private SessionGestureDetector gestureDetector;
    private PinchGestureHelper scaleDetector;
    private KeyboardSwipeListener titleBarSwipeListener;
    private GestureHelper titleBarSwipeDetector;

    /**
     * zoomMatrix scales drawing and inverseMatrix undoes it for touches; setZoomRange rebuilds
     * both, so they stay in step with zoomFactor.
     */
    private float zoomFactor;
    private float minZoom;
    private float maxZoom;
    private Matrix zoomMatrix;
    private Matrix inverseMatrix;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * True from the first scroll callback of a drag until its release, while the pointer button is
     * held down on the remote side.
     */
    private boolean scrolling = false;
    /**
     * Mapped copy of the last down event; a drag presses the button at this point, not where
     * scrolling was first noticed.
     */
    private MotionEvent downEvent;

    private BitmapDrawable bitmapDrawable;
    private RemoteInputListener inputListener = null;


    public SessionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        this.context = context;
        gestureDetector = null;
        scaleDetector = null;
        titleBarSwipeListener = null;
        titleBarSwipeDetector = null;
        // Starts unzoomed, with a range of 0.5 to 3.0 until setZoomRange changes it.
        zoomFactor = 1.0f;
        minZoom = 0.5f;
        maxZoom = 3.0f;
        zoomMatrix = new Matrix();
        inverseMatrix = new Matrix();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // forward the back key to the session activity before the IME consumes it
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            ((SessionActivity) getContext()).onBackPressed();
        }
        // The event still goes on to normal dispatch after the activity has been told.
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Until this is called every detector is null, so onTouchEvent returns false and no input
     * reaches the remote side.
     */
    public void attachInput(RemoteInputListener inputListener, ScrollView2D scrollView, View titleBar)
    {
        gestureDetector = new SessionGestureDetector(context, new GestureHandler(), null, true);
        scaleDetector = new PinchGestureHelper(context, new ScaleGestureDetector(context, new PinchZoomListener(this, scrollView)));
        titleBarSwipeListener = new KeyboardSwipeListener(context, titleBar);
        titleBarSwipeDetector = new GestureHelper(context, titleBarSwipeListener);
        this.inputListener = inputListener;
    }

    public void refreshView()
    {
        invalidate();
    }

    /**
     * The drawable's bounds are set to the unscaled bitmap size; zoom comes only from the canvas
     * matrix in onDraw. The layout request lets onMeasure pick up the new size.
     */
    public void setSurface(RdpConnection connection)
    {
        bitmapDrawable = connection.getFrameDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
        setMinimumWidth(bitmapWidth);
        setMinimumHeight(bitmapHeight);
        GlobalApp.getLogger().log("SessionActivity", "onSurfaceChange - width,height = " + bitmapWidth + ", " + bitmapHeight);
        requestLayout();
    }

    public void setLongPressTimeout(int ms)
    {
        if (gestureDetector != null)
            gestureDetector.setLongPressTimeout(ms);
    }

    /**
     * Cancels running title-bar animations only when asked to hide the title bar and input has
     * been attached.
     */
    public void setScrollerActive(boolean hideTitleBar)
    {
        if (titleBarSwipeListener != null && hideTitleBar)
            titleBarSwipeListener.cancelAnimations();
    }

    public float getMinZoom()
    {
        return minZoom;
    }

    public float getMaxZoom()
    {
        return maxZoom;
    }

    public float getZoomFactor()
    {
        return zoomFactor;
    }

    public boolean isMinZoom()
    {
        // The 0.0001 margin absorbs float error from repeated steps, so a factor of 0.50000006
        // still counts as the minimum.
        return getZoomFactor() < (getMinZoom() + 0.0001f);
    }

    public boolean isMaxZoom()
    {
        return getZoomFactor() > (getMaxZoom() - 0.0001f);
    }

    /**
     * zoom must not be zero, because the inverse scale divides by it. Both matrices are plain
     * scales, so no translation is kept.
     */
    public void setZoomRange(float zoom, float min, float max)
    {
        zoomFactor = zoom;
        minZoom = min;
        maxZoom = max;
        zoomMatrix.setScale(getZoomFactor(), getZoomFactor());
        inverseMatrix.setScale(1.0f / getZoomFactor(), 1.0f / getZoomFactor());
        requestLayout();
    }

    /**
     * At or past the limit the factor is clamped to it and false is returned.
     */
    public boolean zoomIn(float step)
    {
        // With factor 2.8, max 3.0 and step 0.5, the sum 3.3 is past 2.9999, so the factor is
        // clamped to 3.0 and false is returned. Reaching exactly 3.0 also returns false.
        zoomFactor += step;
        if (isMaxZoom())
        {
            setZoomRange(getMaxZoom(), getMinZoom(), getMaxZoom());
            return false;
        }

        setZoomRange(getZoomFactor(), getMinZoom(), getMaxZoom());
        return true;
    }

    public boolean zoomOut(float step)
    {
        // With factor 0.7, min 0.5 and step 0.3, the result 0.4 is below 0.5001, so it is clamped
        // to 0.5 and false is returned.
        zoomFactor -= step;
        if (isMinZoom())
        {
            setZoomRange(getMinZoom(), getMinZoom(), getMaxZoom());
            return false;
        }

        setZoomRange(getZoomFactor(), getMinZoom(), getMaxZoom());
        return true;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Nothing is painted until setSurface has supplied a drawable.
        if (bitmapDrawable != null)
        {
            canvas.save();
            canvas.concat(zoomMatrix);
            bitmapDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, so the view is always the scaled bitmap size, truncated,
        // e.g. 1024x768 at 1.5 gives 1536x1152. Before setSurface the size is 0x0.
        setMeasuredDimension((int) (bitmapWidth * getZoomFactor()), (int) (bitmapHeight * getZoomFactor()));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every detector sees every event and results are ORed, so one consuming an event never
        // stops the others. The title-bar swipe detector runs only while header bars are hidden.
        boolean result = false;
        if (titleBarSwipeDetector != null && GlobalApp.getSettings().getHideHeaderBars())
            result = titleBarSwipeDetector.onTouchEvent(event);
        if (gestureDetector != null)
            result |= gestureDetector.onTouchEvent(event);
        if (scaleDetector != null)
            result |= scaleDetector.onTouch(event);
        return result;
    }

    /**
     * Turns gesture callbacks into remote button presses and moves. ignoreEvents is set by a long
     * press and cleared by its release, so onUp leaves the secondary button release to
     * onLongPressUp.
     */
    private class GestureHandler extends SessionGestureDetector.GestureListener
    {
        private boolean ignoreEvents = false;

        // maps view coordinates back to unscaled surface coordinates
        private MotionEvent mapEvent(MotionEvent event)
        {
            // A copy is changed so the caller's event keeps its view coordinates, e.g. with zoom
            // 1.5 the view point (300,150) becomes (200,100).
            MotionEvent evt = MotionEvent.obtain(event);
            float[] pts = {evt.getX(), evt.getY()};
            inverseMatrix.mapPoints(pts);
            evt.setLocation(pts[0], pts[1]);
            return evt;
        }

        private void dispatchButton(int buttonState, MotionEvent event, boolean down)
        {
            // Any state other than BUTTON_SECONDARY, including 0 for a plain finger touch, is sent
            // as the primary button.
            switch (buttonState)
            {
                case MotionEvent.BUTTON_SECONDARY:
                    inputListener.onSecondaryPointer((int) event.getX(), (int) event.getY(), down);
                    break;
                case MotionEvent.BUTTON_PRIMARY:
                default:
                    inputListener.onPrimaryPointer((int) event.getX(), (int) event.getY(), down);
                    break;
            }
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            downEvent = mapEvent(event);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent event, float dX, float dY)
        {
            // On the first move of a drag, scrolling is turned off and the button is pressed at
            // the down position; later moves only send the pointer position.
            if (!scrolling)
            {
                scrolling = true;
                inputListener.disableScrolling();
                dispatchButton(start.getButtonState(), downEvent, true);
            }
            event = mapEvent(event);
            inputListener.onPointerMove((int) event.getX(), (int) event.getY());
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            event = mapEvent(event);
            // A tap that ends a drag only releases the button. A plain tap sends a full press and
            // release, and then scrolling is enabled again.
            if (scrolling)
            {
                scrolling = false;
                dispatchButton(event.getButtonState(), event, false);
            }
            else
            {
                inputListener.disableScrolling();
                dispatchButton(event.getButtonState(), event, true);
                dispatchButton(event.getButtonState(), event, false);
                inputListener.updateScrollEnabled();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            // The first tap's lift already sent one click; a second press and release makes the
            // remote side see a double click.
            event = mapEvent(event);
            dispatchButton(event.getButtonState(), event, true);
            dispatchButton(event.getButtonState(), event, false);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            // A long press holds the secondary button down and blocks onUp until onLongPressUp
            // releases it.
            event = mapEvent(event);
            inputListener.disableScrolling();
            dispatchButton(MotionEvent.BUTTON_SECONDARY, event, true);
            ignoreEvents = true;
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            // Returns false without mapping while a long press is held, so that release is not
            // sent twice.
            if (ignoreEvents)
                return false;
            event = mapEvent(event);
            // released with the button the drag pressed; the up event reports none pressed
            if (scrolling)
                dispatchButton(downEvent.getButtonState(), event, false);
            inputListener.updateScrollEnabled();
            scrolling = false;
            return true;
        }

        @Override
        public void onLongPressUp(MotionEvent event)
        {
            event = mapEvent(event);
            dispatchButton(MotionEvent.BUTTON_SECONDARY, event, false);
            ignoreEvents = false;
            inputListener.updateScrollEnabled();
        }
    }
}

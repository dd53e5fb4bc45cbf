package profiles;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The platform GestureDetector with a settable long-press timeout, plus onUp at the end of every
 * touch and onLongPressUp at the end of a long press. After a long press, or once a second finger
 * comes down when multitouch is ignored, the rest of the touch gives no tap, scroll or fling.
 */
public class SessionGestureDetector {
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onUp(MotionEvent e) {
            return false;
        }

        public void onLongPressUp(MotionEvent e) {
        }
    }

    private final GestureDetector detector;
    private final GestureListener listener;
    private final Handler handler;
    private final boolean ignoreMultitouch;
    private final int touchSlopSquare;
    /**
     * The platform default until setLongPressTimeout changes it.
     */
    private int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private MotionEvent downEvent;
    private boolean inLongPress;
    private boolean ignoring;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // The flag and the cancel come before onLongPress, so the listener is called with the
            // platform detector already quiet for this touch.
            inLongPress = true;
            cancelDetector(downEvent);
            listener.onLongPress(downEvent);
        }
    };

    public SessionGestureDetector(Context context, GestureListener listener, Handler handler, boolean ignoreMultitouch) {
        this.listener = listener;
        // new Handler() binds to the calling thread's looper, so a thread without a looper must
        // pass its own handler.
        this.handler = handler != null ? handler : new Handler();
        this.ignoreMultitouch = ignoreMultitouch;
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;
        detector = new GestureDetector(context, listener, this.handler);
        // The platform long press is off, so only this class's timer reports one.
        detector.setIsLongpressEnabled(false);
    }

    /**
     * Time in ms a press must be held past the tap timeout to become a long press.
     */
    public void setLongPressTimeout(int timeout) {
        longPressTimeout = timeout;
    }

    // ends the platform detector's gesture, so it reports nothing more until the next down
    private void cancelDetector(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        detector.onTouchEvent(cancel);
        cancel.recycle();
        ignoring = true;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downEvent is this class's own copy and is recycled when the next touch starts.
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(ev);
                inLongPress = false;
                ignoring = false;
                handler.removeCallbacks(longPress);
                // Same uptime base as getDownTime. For example, a down at 1000 with a tap timeout
                // of 100 and a timeout of 500 runs at 1600.
                handler.postAtTime(longPress, ev.getDownTime() + ViewConfiguration.getTapTimeout() + longPressTimeout);
                break;

            case MotionEvent.ACTION_MOVE:
                // Compared squared to avoid a square root. Leaving the slop circle cancels the
                // long press, while returning into it does not restore it.
                float dx = ev.getX() - downEvent.getX();
                float dy = ev.getY() - downEvent.getY();
                if (dx * dx + dy * dy > touchSlopSquare) {
                    handler.removeCallbacks(longPress);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Any second finger cancels the long press, whether or not multitouch is ignored.
                handler.removeCallbacks(longPress);
                // Skips a second cancel when the gesture is already cut off.
                if (ignoreMultitouch && !ignoring) {
                    cancelDetector(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                break;
        }
        // While ignoring, events skip the platform detector altogether. A down clears ignoring
        // above, so it always gets through.
        boolean handled = !ignoring && detector.onTouchEvent(ev);
        // Runs even while ignoring: onLongPressUp first, then onUp. A cancel calls neither.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (inLongPress) {
                inLongPress = false;
                listener.onLongPressUp(ev);
            }
            handled |= listener.onUp(ev);
        }
        return handled;
    }
}

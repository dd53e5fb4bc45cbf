/*
 * Gates a ScaleGestureDetector so it sees only a two-finger pinch that starts promptly. The second
 * finger must land within 500 ms of the first, and no more than two pointers may be down. The down
 * and pointer-down events are stored, and on the first two-pointer move they are replayed into the
 * detector before live moves are forwarded. reset abandons the gesture on cancel, on a third
 * finger, on a late second finger, or when the final up comes more than 500 ms after the last
 * pointer up.
 */
package app.profiles;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class PinchGestureHelper {
    private ScaleGestureDetector scaleDetector;

    /**
     * Uses Handler's default handleMessage, so message 1 acts only as a timer whose pending state
     * can be queried or removed.
     */
    private class TimeoutHandler extends Handler {
    };

    private TimeoutHandler timeoutHandler;
    private MotionEvent downEvent;
    private MotionEvent pointerDownEvent;
    private MotionEvent lastUpEvent;
    private MotionEvent lastPointerUpEvent;
    /**
     * Stays 0 until the stored down events have been replayed into the detector, then becomes
     * GESTURE_ACTIVE.
     */
    private int gestureState;
    /**
     * True after reset until the next ACTION_DOWN; while it is true, moves and ups are not
     * forwarded.
     */
    private boolean gestureEnded;
    /**
     * Set once an accepted second finger comes down; moves reach the detector only while it is
     * set.
     */
    private boolean pinchPending;
    private final static int GESTURE_ACTIVE = 1;

    public PinchGestureHelper(Context context, ScaleGestureDetector scaleDetector) {
        this.scaleDetector = scaleDetector;
        this.timeoutHandler = new TimeoutHandler();
    }

    /**
     * Clears the pending timer and marks the gesture ended, so the detector gets nothing until the
     * next ACTION_DOWN.
     */
    private void reset() {
        this.timeoutHandler.removeMessages(1);
        gestureState = 0;
        gestureEnded = true;
        pinchPending = false;
    }

    public boolean onTouch(MotionEvent ev) {
        int action=ev.getAction();
        boolean ret=false;

        switch(action&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (downEvent!=null) {
                    downEvent.recycle();
                }
                gestureState = 0;
                downEvent=MotionEvent.obtain(ev);
                gestureEnded = false;
                pinchPending = false;
                ret = true;
                break;

            case MotionEvent.ACTION_UP:
                if (lastPointerUpEvent!=null) {
                    // Example: a pointer up at 1000 ms and a final up at 1600 ms differ by 600,
                    // which exceeds 500, so the gesture is reset without passing the up to the
                    // detector.
                    if (ev.getEventTime() - lastPointerUpEvent.getEventTime() > 500) {
                        lastPointerUpEvent.recycle();
                        lastPointerUpEvent=null;
                        reset();
                        break;
                    }
                }
                if (!gestureEnded) {
                    if (pinchPending) {
                        if (!this.timeoutHandler.hasMessages(1)) {

                        }
                        MotionEvent curEvent=MotionEvent.obtain(ev);
                        // The up reaches the detector only if the replay has already happened.
                        if (gestureState==GESTURE_ACTIVE) {
                            ret = this.scaleDetector.onTouchEvent(ev);
                        }
                        if (lastUpEvent!=null) {
                            lastUpEvent.recycle();
                        }
                        // lastUpEvent owns a copy; the previous copy is recycled first.
                        lastUpEvent=curEvent;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!gestureEnded) {
                    if (pinchPending) {
                        // Moves with one pointer, or with three or more, are not forwarded.
                        if (ev.getPointerCount()==2) {
                            switch (gestureState) {
                                case 0:
                                    // replay the stored down events so the detector sees the whole pinch
                                    ret = false;
                                    // Replays the stored first-finger down, then a copy of the
                                    // current move relabelled with the stored pointer-down action,
                                    // so the detector starts its span from the current two-finger
                                    // positions.
                                    ret = ret | this.scaleDetector.onTouchEvent(this.downEvent);
                                    MotionEvent tempPinchDown = MotionEvent.obtain(ev);
                                    tempPinchDown.setAction(this.pointerDownEvent.getAction());
                                    ret = ret | this.scaleDetector.onTouchEvent(tempPinchDown);
                                    // The copy is recycled right after use; the live move itself
                                    // is not passed to the detector on this pass.
                                    tempPinchDown.recycle();
                                    gestureState = GESTURE_ACTIVE;
                                    break;
                                case GESTURE_ACTIVE:
                                    if (this.scaleDetector != null) {
                                        ret = this.scaleDetector.onTouchEvent(ev);
                                    }
                                    break;
                                default:
                                    ret = true;
                                    break;
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                reset();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger abandons the pinch.
                if (ev.getPointerCount()>2) {
                    reset();
                    break;
                }

                // If down time of first finger is greater than 500ms then
                // do not do pinch to zoom
                if (ev.getEventTime()-downEvent.getEventTime()>500) {
                    reset();
                    break;
                }

                // Only while the current gesture is still being tracked
                if (!gestureEnded) {
                    this.pinchPending = true;
                    if (this.pointerDownEvent!=null) {
                        this.pointerDownEvent.recycle();
                    }
                    gestureState=0;
                    // Message 1 is queued one second ahead as a timer; reset removes it.
                    this.pointerDownEvent=MotionEvent.obtain(ev);
                    this.timeoutHandler.sendEmptyMessageDelayed(1, 1000);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // save the last pointer up
                if (lastPointerUpEvent!=null) {
                    lastPointerUpEvent.recycle();
                }
                // Kept so the following ACTION_UP can tell how long the last finger stayed down
                // alone.
                lastPointerUpEvent=MotionEvent.obtain(ev);
                break;
        }
        if (action==MotionEvent.ACTION_MOVE) {
            if (ret==true) {
                ret=true;
            }
        }
        return ret;
    }
}

/*
 * Wraps touch gesture recognition behind one onTouchEvent entry point and picks an implementation
 * once, at construction, by platform level. On API 17 and above it forwards to the platform
 * GestureDetector. Below that, a hand-written recognizer turns raw MotionEvents into the same
 * OnGestureListener and OnDoubleTapListener callbacks. That recognizer keeps state across calls
 * (copies of the down and up events, tap-region flags, a velocity tracker) and uses a Handler to
 * fire delayed show-press, long-press and confirmed-tap callbacks. Every event of a gesture must
 * be fed in order, from ACTION_DOWN through ACTION_UP or ACTION_CANCEL, for the timers and flags
 * to stay consistent.
 */
package app.profiles;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class GestureHelper {
    /**
     * Common contract of both recognizers: returns whether any listener callback consumed the
     * event.
     */
    interface GestureImpl {
        public boolean onTouchEvent(MotionEvent ev);
    }

    /**
     * Chosen once in the constructor and never replaced, so every event over the helper's lifetime
     * goes to the same recognizer.
     */
    private final GestureImpl impl;

    public GestureHelper(Context context, GestureDetector.OnGestureListener listener) {
        // A null handler is passed on to the chosen recognizer; the legacy one then binds its
        // GestureHandler through Handler's no-argument constructor.
        this(context, listener, null);
    }

    public GestureHelper(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
        // JELLY_BEAN_MR1 is API 17; devices at or above it get the platform detector, older ones
        // the local reimplementation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            impl = new ModernGestureImpl(context, listener, handler);
        }
        else {
            impl = new LegacyGestureImpl(context, listener, handler);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return impl.onTouchEvent(ev);
    }

    /**
     * Thin adapter: all gesture state and timing live inside the platform GestureDetector.
     */
    static class ModernGestureImpl implements GestureImpl {
        private final GestureDetector detector;

        public ModernGestureImpl(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
            detector = new GestureDetector(context, listener, handler);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return detector.onTouchEvent(ev);
        }
    }

    /**
     * Recognizes single tap, double tap, long press, scroll and fling. Timed events are queued on
     * handler as what codes and handled in GestureHandler, while flags record whether the focus
     * has stayed within touch slop since the last down.
     */
    static class LegacyGestureImpl implements GestureImpl {
        // Handler message codes
        private static final int LONG_PRESS = 2;
        private static final int TAP = 3;
        private static final int SHOW_PRESS = 1;

        private final GestureHandler handler;
        private final GestureDetector.OnGestureListener listener;

        /**
         * Stays null unless the listener also implements OnDoubleTapListener or
         * setOnDoubleTapListener is called. While it is null, no TAP messages are queued and no
         * double-tap check runs.
         */
        private GestureDetector.OnDoubleTapListener doubleTapListener;

        /**
         * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the delayed TAP message reads
         * it, so a single tap is confirmed only after the finger has lifted.
         */
        private boolean stillDown;
        /**
         * Set when the LONG_PRESS message fires; while it is set, moves are ignored and the up
         * produces neither a tap nor a fling.
         */
        private boolean inLongPress;
        /**
         * Set on the second down of a double tap, so the following moves and the up are routed to
         * onDoubleTapEvent.
         */
        private boolean inDoubleTapMode;
        /**
         * Stays true only while the focus has not moved farther than touch slop from the down
         * focus; once it is cleared, moves are reported as scrolls.
         */
        private boolean alwaysInTapRegion;
        /**
         * Cleared on the same move that leaves touch slop. isDoubleTap reads it at the next down,
         * before ACTION_DOWN sets it true again, so it describes the previous gesture.
         */
        private boolean alwaysInBiggerTapRegion;
        /**
         * Set true in init and not changed anywhere else, so LONG_PRESS is scheduled on every
         * down.
         */
        private boolean longpressEnabled;

        /**
         * Squared limits are compared with squared deltas, so no square root is needed. For
         * example, a slop of 8 px gives 64, and a move of (5, 6) gives 61, still inside.
         */
        private int touchSlopSquare;
        private int doubleTapSlopSquare;
        /**
         * Fling thresholds in pixels per second, the unit produced by computeCurrentVelocity(1000,
         * ...).
         */
        private int minFlingVelocity;
        private int maxFlingVelocity;

        /**
         * Focus point (mean of the active pointers) at the last reported scroll; its difference
         * from the new focus is the distance passed to onScroll.
         */
        private float lastFocusX;
        private float lastFocusY;
        /**
         * Focus point at the last down or pointer change; the tap-region check measures distance
         * from here.
         */
        private float downFocusX;
        private float downFocusY;

        /**
         * Owned copies made with MotionEvent.obtain and recycled before being replaced, so they
         * stay valid after the caller's events are reused.
         */
        private MotionEvent currentDownEvent;
        private MotionEvent previousUpEvent;
        /**
         * Obtained lazily on the first event of a gesture, then recycled and nulled on ACTION_UP
         * and ACTION_CANCEL.
         */
        private VelocityTracker velocityTracker;

        /**
         * Read once, when the class initializes, from the static ViewConfiguration getters rather
         * than from a Context.
         */
        private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
        private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

        /**
         * Inner, non-static handler that reads the recognizer's fields directly. Its messages run
         * on the Looper of the given handler, or on the constructing thread's Looper when none is
         * given.
         */
        private class GestureHandler extends Handler {
            GestureHandler() {
                super();
            }

            GestureHandler(Handler handler) {
                super(handler.getLooper());
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_PRESS:
                        // SHOW_PRESS fires TAP_TIMEOUT after the down unless the focus left slop,
                        // the finger lifted or a second pointer came down first.
                        listener.onShowPress(currentDownEvent);
                        break;

                    case LONG_PRESS:
                        dispatchLongPress();
                        break;

                    case TAP:
                        // If the user's finger is still down, do not count it as a tap
                        if (doubleTapListener != null) {
                            if (!stillDown) {
                                doubleTapListener.onSingleTapConfirmed(currentDownEvent);
                            }
                        }
                        break;

                    default:
                        // Only the three codes declared above are ever sent to this handler.
                        throw new RuntimeException("Unknown message " + msg);
                }
            }
        }

        /**
         * Called last from the constructor, after listener has been assigned, so the null check
         * sees the constructor argument.
         */
        private void init(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnGestureListener must not be null");
            }
            longpressEnabled = true;
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            final int touchSlop = configuration.getScaledTouchSlop();
            final int doubleTapSlop = configuration.getScaledDoubleTapSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
            // Slops are stored squared for the distance comparisons in ACTION_MOVE and
            // isDoubleTap.
            touchSlopSquare = touchSlop * touchSlop;
            doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
        }

        public LegacyGestureImpl(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
            if (handler != null) {
                this.handler = new GestureHandler(handler);
            } else {
                this.handler = new GestureHandler();
            }
            this.listener = listener;
            // A listener that also implements OnDoubleTapListener receives double-tap callbacks
            // without a separate registration.
            if (listener instanceof GestureDetector.OnDoubleTapListener) {
                setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) listener);
            }
            init(context);
        }

        /**
         * Runs when a second pointer comes down. It drops pending timed callbacks and tap state
         * but keeps stillDown and the velocity tracker, because the gesture continues.
         */
        private void cancelTapTracking() {
            handler.removeMessages(TAP);
            handler.removeMessages(SHOW_PRESS);
            handler.removeMessages(LONG_PRESS);
            inDoubleTapMode = false;
            alwaysInTapRegion = false;
            alwaysInBiggerTapRegion = false;
            if (inLongPress) {
                inLongPress = false;
            }
        }

        /**
         * ACTION_CANCEL path. Like cancelTapTracking, but it also releases the velocity tracker
         * and clears stillDown, so the next event starts a fresh gesture.
         */
        private void resetTracking() {
            handler.removeMessages(TAP);
            handler.removeMessages(SHOW_PRESS);
            handler.removeMessages(LONG_PRESS);
            velocityTracker.recycle();
            velocityTracker = null;
            inDoubleTapMode = false;
            stillDown = false;
            alwaysInTapRegion = false;
            alwaysInBiggerTapRegion = false;
            if (inLongPress) {
                inLongPress = false;
            }
        }

        /**
         * Removes the pending TAP first, so a long press never also reports a confirmed single
         * tap.
         */
        private void dispatchLongPress() {
            handler.removeMessages(TAP);
            inLongPress = true;
            listener.onLongPress(currentDownEvent);
        }

        public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
            doubleTapListener = onDoubleTapListener;
        }

        /**
         * A second down counts only if the first gesture never left touch slop, no more than
         * DOUBLE_TAP_TIMEOUT passed between the first up and the second down, and the two downs
         * lie within double-tap slop. Example with a 100 px slop: downs at (10, 10) and (60, 70)
         * give 2500 + 3600 = 6100, which is below 10000.
         */
        private boolean isDoubleTap(MotionEvent firstEvent, MotionEvent firstUpEvent, MotionEvent secondDownEvent) {
            boolean isDoubleTap = false;
            if (alwaysInBiggerTapRegion) {
                if (secondDownEvent.getEventTime() - firstUpEvent.getEventTime() > DOUBLE_TAP_TIMEOUT) {
                    return false;
                }
                // Coordinates are truncated to int before subtracting, so sub-pixel differences
                // are dropped.
                int deltaX = (int) firstEvent.getX() - (int) secondDownEvent.getX();
                int deltaY = (int) firstEvent.getY() - (int) secondDownEvent.getY();
                isDoubleTap = (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
            }
            return isDoubleTap;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            int action = ev.getAction();
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            // Every event, the down included, is added before the switch, so velocities read on up
            // cover the whole gesture.
            velocityTracker.addMovement(ev);
            final boolean pointerUp =
                    (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            // On ACTION_POINTER_UP the lifting pointer is still reported. Its index is skipped so
            // the focus reflects only the fingers that remain.
            final int skipIndex = pointerUp ? ev.getActionIndex() : -1;
            // Determine focal point
            float sumX = 0, sumY = 0;
            final int count = ev.getPointerCount();
            for (int i = 0; i < count; i++) {
                if (skipIndex == i) continue;
                sumX += ev.getX(i);
                sumY += ev.getY(i);
            }
            // Example: three pointers at x = 0, 30 and 60, with the one at 60 lifting, give sumX =
            // 30, div = 2 and focusX = 15.
            final int div = pointerUp ? count - 1 : count;
            final float focusX = sumX / div;
            final float focusY = sumY / div;
            boolean handled = false;
            switch (action & MotionEvent.ACTION_MASK) {
                // Resetting both the last and the down focus keeps the mean's shift from an added
                // finger out of the next scroll distance.
                case MotionEvent.ACTION_POINTER_DOWN:
                    lastFocusX = focusX;
                    downFocusX = focusX;
                    lastFocusY = focusY;
                    downFocusY = focusY;
                    // Cancel long press and taps
                    cancelTapTracking();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    lastFocusX = focusX;
                    downFocusX = focusX;
                    lastFocusY = focusY;
                    downFocusY = focusY;
                    // Velocities in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000,
                            maxFlingVelocity);
                    final int upIndex = ev.getActionIndex();
                    final int upId = ev.getPointerId(upIndex);
                    final float upVelocityX = velocityTracker.getXVelocity(upId);
                    final float upVelocityY = velocityTracker.getYVelocity(upId);
                    // If any remaining pointer moves against the lifting one (negative dot product
                    // of the velocity vectors), the tracker is cleared. Example: (500, 0) against
                    // (-300, 10) gives -150000. Velocities read on the final up then start from
                    // later events only.
                    for (int i = 0; i < count; i++) {
                        if (i == upIndex) continue;
                        final int otherId = ev.getPointerId(i);
                        final float dotX = upVelocityX * velocityTracker.getXVelocity(otherId);
                        final float dotY = upVelocityY * velocityTracker.getYVelocity(otherId);
                        final float dot = dotX + dotY;
                        if (dot < 0) {
                            velocityTracker.clear();
                            break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    if (doubleTapListener != null) {
                        // A pending TAP means the previous up came less than DOUBLE_TAP_TIMEOUT
                        // ago and is not yet confirmed. It is removed in both branches, so the
                        // first tap is never confirmed once a second down arrives.
                        boolean hadTapMessage = handler.hasMessages(TAP);
                        if (hadTapMessage) handler.removeMessages(TAP);
                        // currentDownEvent and previousUpEvent still hold the previous gesture
                        // here, because currentDownEvent is replaced only further down.
                        if ((currentDownEvent != null) && (previousUpEvent != null) && hadTapMessage && isDoubleTap(currentDownEvent, previousUpEvent, ev)) {
                            // This is a second tap
                            inDoubleTapMode = true;
                            // Give a callback with the first tap of the double-tap
                            handled |= doubleTapListener.onDoubleTap(currentDownEvent);
                            // Give a callback with down event of the double-tap
                            handled |= doubleTapListener.onDoubleTapEvent(ev);
                        } else {
                            // This is a first tap
                            handler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                        }
                    }
                    lastFocusX = focusX;
                    downFocusX = focusX;
                    lastFocusY = focusY;
                    downFocusY = focusY;
                    if (currentDownEvent != null) {
                        currentDownEvent.recycle();
                    }
                    // Kept for the later callbacks (onShowPress, onLongPress, onScroll, onFling)
                    // that report the gesture's starting event.
                    currentDownEvent = MotionEvent.obtain(ev);
                    alwaysInTapRegion = true;
                    alwaysInBiggerTapRegion = true;
                    stillDown = true;
                    inLongPress = false;
                    if (longpressEnabled) {
                        handler.removeMessages(LONG_PRESS);
                        // Both times are absolute, counted from the down time. For example, with a
                        // 100 ms tap timeout and a 500 ms long-press timeout, SHOW_PRESS fires 100
                        // ms and LONG_PRESS 600 ms after the down.
                        handler.sendEmptyMessageAtTime(LONG_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);
                    }
                    handler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT);
                    handled |= listener.onDown(ev);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // After a long press fires, moves are swallowed until the finger lifts.
                    if (inLongPress) {
                        break;
                    }
                    // Old minus new focus, so the value is positive when the focus moved left or
                    // up.
                    final float scrollX = lastFocusX - focusX;
                    final float scrollY = lastFocusY - focusY;
                    if (inDoubleTapMode) {
                        // Give the move events of the double-tap
                        handled |= doubleTapListener.onDoubleTapEvent(ev);
                    } else if (alwaysInTapRegion) {
                        // Measured from the down focus rather than the last focus, so slow drift
                        // accumulates until it exceeds slop.
                        final int deltaX = (int) (focusX - downFocusX);
                        final int deltaY = (int) (focusY - downFocusY);
                        int distance = (deltaX * deltaX) + (deltaY * deltaY);
                        if (distance > touchSlopSquare) {
                            // lastFocus still equals the down focus here, so the first scroll
                            // covers the whole distance travelled. Crossing slop also cancels the
                            // pending tap, show-press and long-press callbacks.
                            handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                            lastFocusX = focusX;
                            lastFocusY = focusY;
                            alwaysInTapRegion = false;
                            handler.removeMessages(TAP);
                            handler.removeMessages(SHOW_PRESS);
                            handler.removeMessages(LONG_PRESS);
                        }
                        if (distance > touchSlopSquare) {
                            alwaysInBiggerTapRegion = false;
                        }
                    } else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {
                        handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                        lastFocusX = focusX;
                        lastFocusY = focusY;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    stillDown = false;
                    // This copy becomes previousUpEvent, which the next ACTION_DOWN passes to
                    // isDoubleTap.
                    MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                    if (inDoubleTapMode) {
                        // Finally, give the up event of the double-tap
                        handled |= doubleTapListener.onDoubleTapEvent(ev);
                    } else if (inLongPress) {
                        // Removes any TAP queued at this gesture's down, so a long press is not
                        // also confirmed as a single tap.
                        handler.removeMessages(TAP);
                        inLongPress = false;
                    } else if (alwaysInTapRegion) {
                        // onSingleTapUp fires at once; onSingleTapConfirmed comes later from the
                        // TAP message, and only if no second down removes it first.
                        handled = listener.onSingleTapUp(ev);
                    } else {
                        // A fling must travel the minimum tap distance
                        final int pointerId = ev.getPointerId(0);
                        // Uses the first pointer's velocity only; a fling needs either axis to
                        // exceed minFlingVelocity strictly.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        final float velocityY = velocityTracker.getYVelocity(pointerId);
                        final float velocityX = velocityTracker.getXVelocity(pointerId);
                        if ((Math.abs(velocityY) > minFlingVelocity) || (Math.abs(velocityX) > minFlingVelocity)) {
                            handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
                        }
                    }
                    if (previousUpEvent != null) {
                        previousUpEvent.recycle();
                    }
                    // Hold the event we obtained above - listeners may have changed the original.
                    previousUpEvent = currentUpEvent;
                    velocityTracker.recycle();
                    velocityTracker = null;
                    // TAP is not removed here, so a single tap can still be confirmed after the
                    // lift. SHOW_PRESS and LONG_PRESS are removed because they apply only while
                    // the finger is down.
                    inDoubleTapMode = false;
                    handler.removeMessages(SHOW_PRESS);
                    handler.removeMessages(LONG_PRESS);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    resetTracking();
                    break;
            }
            // True only if a listener callback returned true; ACTION_POINTER_DOWN,
            // ACTION_POINTER_UP and ACTION_CANCEL always return false.
            return handled;
        }
    }
}

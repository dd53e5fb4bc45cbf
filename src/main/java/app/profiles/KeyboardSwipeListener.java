/*
 * When the settings ask for hidden header bars, reveals a hidden title bar on a fast downward
 * swipe. onFling accepts only a mostly vertical downward fling. showTitleBar then slides the bar
 * in and, once that animation ends, schedules a slide-out after the configured delay that hides
 * the bar again. cancelAnimations stops both animations and hides the bar; its flag keeps a
 * slide-out that ends afterwards from changing visibility.
 */
package app.profiles;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

public class KeyboardSwipeListener extends GestureDetector.SimpleOnGestureListener {
    private final View titleBar;
    private final Animation showAnimation;
    private final Animation hideAnimation;
    /**
     * Set by cancelAnimations and cleared at the start of each showTitleBar; checked when the
     * slide-out ends.
     */
    private boolean cancelled = false;

    public KeyboardSwipeListener(Context context, View titleBar) {
        this.titleBar = titleBar;
        this.showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down_top);
        this.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up_top);
    }

    private void showTitleBar() {
        // A bar that is already visible or invisible is left alone, so repeated swipes do not
        // restart the animation.
        cancelled = false;
        //  only animate in when the title bar is hidden
        if(titleBar.getVisibility() == View.GONE) {
            //  slide down animation to show the title bar
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The bar is marked visible only after the slide-in has finished.
                    titleBar.setVisibility(View.VISIBLE);
                    titleBar.setClickable(true);
                    titleBar.bringToFront();
                    GlobalApp.getLogger().log("SessionActivity", "onFling - onAnimationEnd called to show keyboard");
                    //  slide up animation to hide the title bar again
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            GlobalApp.getLogger().log("SessionActivity", "onFling - onAnimationEnd called to hide keyboard");
                            if(!cancelled) {
                                titleBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    long delay = GlobalApp.getSettings().getHeaderBarDuration();  //  in milliseconds
                    // A duration of zero leaves the bar shown with no slide-out scheduled.
                    if(delay != 0) {
                        // The start offset delays the slide-out by the configured number of
                        // milliseconds.
                        hideAnimation.setStartOffset(delay);
                        titleBar.startAnimation(hideAnimation);
                    }
                }
            });
            titleBar.startAnimation(showAnimation);
        }
    }

    public void cancelAnimations() {
        cancelled = true;
        hideAnimation.cancel();
        showAnimation.cancel();
        titleBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
        // When header bars are not set to hide, the fling is left unconsumed.
        if(!GlobalApp.getSettings().getHideHeaderBars()) {
            return false;
        }
        boolean result = false;
        float diffY = secondEvent.getY() - firstEvent.getY();
        float diffX = secondEvent.getX() - firstEvent.getX();
        float diffAbsX = Math.abs(diffX);
        float diffAbsY = Math.abs(diffY);
        GlobalApp.getLogger().log("SessionActivity", "onFling - diffXAbs = " + Math.abs(diffX) + " diffYAbs = " + Math.abs(diffY) + " velocityX = " + velocityX + " velocityY = " + Math.abs(velocityY));
        // Only vertical-dominant flings count, and ties count as vertical. Example: diffX 40,
        // diffY 150 and velocityY 800 show the bar; diffY -150 (upward) or diffY 90 do not.
        if(diffAbsX <= diffAbsY) {
            if (diffY > 0 && diffAbsY >= 100 && Math.abs(velocityY) > 100) {
                GlobalApp.getLogger().log("SessionActivity", "onFling - swipe down detected");
                showTitleBar();
                result = true;
            }
        }
        return result;
    }
}

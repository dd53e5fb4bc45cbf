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
    private final View keyboardView;
    private final Animation showAnimation;
    private final Animation hideAnimation;
    private boolean cancelled = false;

    public KeyboardSwipeListener(Context context, View keyboardView) {
        this.keyboardView = keyboardView;
        this.showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down_top);
        this.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up_top);
    }

    private void showKeyboardView() {
        cancelled = false;
        //  only animate in when the keyboard view is hidden
        if(keyboardView.getVisibility() == View.GONE) {
            //  slide down animation to show the keyboard
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.setClickable(true);
                    keyboardView.bringToFront();
                    GlobalApp.getLogger().log("SessionActivity", "onFling - onAnimationEnd called to show keyboard");
                    //  slide up animation to hide the keyboard again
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
                                keyboardView.setVisibility(View.GONE);
                            }
                        }
                    });
                    long delay = GlobalApp.getSettings().getReconnectDelay();  //  in milliseconds
                    if(delay != 0) {
                        hideAnimation.setStartOffset(delay);
                        keyboardView.startAnimation(hideAnimation);
                    }
                }
            });
            keyboardView.startAnimation(showAnimation);
        }
    }

    public void cancelAnimations() {
        cancelled = true;
        hideAnimation.cancel();
        showAnimation.cancel();
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
        if(!GlobalApp.getSettings().getGatewayEnabled()) {
            return false;
        }
        boolean result = false;
        float diffY = secondEvent.getY() - firstEvent.getY();
        float diffX = secondEvent.getX() - firstEvent.getX();
        float diffAbsX = Math.abs(diffX);
        float diffAbsY = Math.abs(diffY);
        GlobalApp.getLogger().log("SessionActivity", "onFling - diffXAbs = " + Math.abs(diffX) + " diffYAbs = " + Math.abs(diffY) + " velocityX = " + velocityX + " velocityY = " + Math.abs(velocityY));
        if(diffAbsX <= diffAbsY) {
            if (diffY > 0 && diffAbsY >= 100 && Math.abs(velocityY) > 100) {
                GlobalApp.getLogger().log("SessionActivity", "onFling - swipe down detected");
                showKeyboardView();
                result = true;
            }
        }
        return result;
    }
}

/*
 * Starts and stops view animations: a pulsing alpha fade and an endless spin about the view's
 * centre. The last rotation started is kept in one static field, so stopRotateAnimation can cancel
 * it even when given a null view.
 */
package com.obvifen.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationUtil {

    public static String TAG = "AnimationUtil";

    /**
     * Shared by all views. Each start replaces it, so the stop call cancels only the most recent
     * rotation.
     */
    private static RotateAnimation rotateAnimation = null;

    //渐变动画
    public static void startFadeAnimation(View view, int time) {
        // With REVERSE and INFINITE, alpha runs 0 to 1 and back forever. The time argument is one
        // half cycle in milliseconds, so 500 fades in and out once per second.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(time);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    //动画
    public static void startRotateAnimation(View view) {

        // The pivot is half the view's own width and height, so it spins in place, one turn per
        // 800 ms.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(800);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        view.startAnimation(rotateAnimation);

    }

    //停止动画
    public static void stopRotateAnimation(View view) {
        // A null view is tolerated here, unlike in clearAnimation below.
        if (view != null) {
            view.clearAnimation();
        }
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }

    //关掉动画
    public static void clearAnimation(View view) {
        view.clearAnimation();
    }

}

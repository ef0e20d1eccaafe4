/*
 * Builds four page-turn animation sets and publishes them through static fields, along with a
 * static mIsFling flag. Constructing an instance replaces all four sets, so code holding older
 * references keeps the previous ones. Outgoing-up zooms 1x to 4x while fading to 0.1, incoming-up
 * fades back in, outgoing-down only fades, and incoming-down shrinks from 4x to 1x while fading
 * in; every part runs 1000 ms.
 */
package com.lanrilix.comicdrawing.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ComicViewFlipperAnimation {
	public static boolean mIsFling = false;
	public static AnimationSet flipPageUpOut, flipPageUpIn, flipPageDownOut, flipPageDownIn;
	private Animation[] _animation = new Animation[6];
	
	public ComicViewFlipperAnimation() {
		flipPageUpOut = new AnimationSet(false);
		// The pivot is a fixed pixel offset, (240, 400), from the view's left and top edges, not a
		// fraction of its size.
		_animation[0] = new ScaleAnimation(1.0f, 4.0f, 1.0f, 4.0f, 240.0f, 400.0f);
		_animation[0].setDuration(1000);
		flipPageUpOut.addAnimation(_animation[0]);
		_animation[1] = new AlphaAnimation(1.0f, 0.1f);
		_animation[1].setDuration(1000);
		flipPageUpOut.addAnimation(_animation[1]);
		
		flipPageUpIn = new AnimationSet(false);
        _animation[2] = new AlphaAnimation(0.1f, 1.0f);
        _animation[2].setDuration(1000);
        flipPageUpIn.addAnimation(_animation[2]);
        
        // Only the incoming sets carry the listener, so mIsFling clears when the new page
        // finishes, not the old one.
        flipPageUpIn.setAnimationListener(animationListener());
        
        flipPageDownOut = new AnimationSet(false);
        _animation[3] = new AlphaAnimation(1.0f, 0.1f);
        _animation[3].setDuration(1000);
        flipPageDownOut.addAnimation(_animation[3]);
        
        flipPageDownIn = new AnimationSet(false);
        _animation[4] = new ScaleAnimation(4.0f, 1.0f, 4.0f, 1.0f, 240.0f, 400.0f);
        _animation[4].setDuration(1000);
        flipPageDownIn.addAnimation(_animation[4]);
        _animation[5] = new AlphaAnimation(0.1f, 1.0f);
        _animation[5].setDuration(1000);
        flipPageDownIn.addAnimation(_animation[5]);
        
        flipPageDownIn.setAnimationListener(animationListener());
	}
	
	private Animation.AnimationListener animationListener() {
		return new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            	
            }

            public void onAnimationEnd(Animation animation) {
            	mIsFling = false;
            }
        };
	}
}

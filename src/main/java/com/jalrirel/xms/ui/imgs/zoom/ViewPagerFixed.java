/*
 * Lets a ViewPager survive multi-touch zoom gestures: an IllegalArgumentException from either
 * touch method is caught, logged, and answered with false, so that event is neither consumed nor
 * intercepted.
 */
package com.jalrirel.xms.ui.imgs.zoom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 缩放中的多指手势会让 ViewPager 抛出 IllegalArgumentException (pointerIndex out of range)，这里吞掉它
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}

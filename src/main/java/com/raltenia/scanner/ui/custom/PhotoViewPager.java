/*
 * Wraps ViewPager's touch handling so that an IllegalArgumentException from either the intercept
 * path or the touch path is printed and swallowed rather than propagated.
 */
package com.raltenia.scanner.ui.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *
 * Custom view pager that ignores IllegalArgumentException thrown while handling touch events
 *
 */

public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If the superclass throws, false is returned, so the pager does not intercept this event.
        boolean intercepted = false;
        try {
            intercepted = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // After a swallowed exception the event is reported as not handled.
        boolean handled = false;
        try {
            handled = super.onTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return handled;
    }
}

package com.github.galsalio.leavebustracker.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that ignores swipes; pages change only through setCurrentItem.
 */
class NoSwipeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    /**
     * Never intercepting leaves touches to the page contents; returning false below also stops the
     * pager's own dragging.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean = false

    override fun onTouchEvent(event: MotionEvent?): Boolean = false
}

/*
 * Adds a switch to ViewPager that, when off, stops the pager from intercepting or handling
 * touches, so it neither swipes nor takes gestures from its children. On every finger-down it also
 * asks ProtectEyeModuleUtils to re-apply the stored eye-protection state to the window and
 * overlay.
 */
package com.solvevex.huiben.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvevex.huiben.utils.ProtectEyeModuleUtils;

/**
 * ViewPager whose swiping can be switched off; a touch on it re-applies the eye-protection overlay.
 */
public class AutoViewPager extends ViewPager {

    private boolean mCanMove = true;
    private View mViewBg;

    public AutoViewPager(Context context) {
        super(context);
    }

    public AutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanMove(boolean canMove) {
        mCanMove = canMove;
    }

    /** The eye-protection overlay of the page. */
    public void setViewBg(View viewBg) {
        mViewBg = viewBg;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This runs only on ACTION_DOWN, once per gesture, and only when the context is the
        // Activity itself. The event continues to the pager either way.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getContext() instanceof Activity) {
            ProtectEyeModuleUtils.getInstance().touchWindow((Activity) getContext(), mViewBg);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves every touch to the child views.
        return mCanMove && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanMove && super.onTouchEvent(ev);
    }
}

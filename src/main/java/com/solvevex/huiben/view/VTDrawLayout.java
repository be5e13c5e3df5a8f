package com.solvevex.huiben.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.solvevex.huiben.utils.ScreenUtil;

/**
 * Drawer layout with a main pane and a left pane (the settings drawer), each holding one fragment.
 * The left pane is locked closed until openLeft or setDrawerLockMode changes that; the listener
 * hears it open and close with viewId LEFT_PAGE.
 */
public class VTDrawLayout extends DrawerLayout {

    public interface OnPageChangeListener {
        void onPageOpened(int viewId);

        void onPageClosed(int viewId);
    }

    /** viewId the listener gets for the left pane. */
    public static final int LEFT_PAGE = View.NO_ID;
    /**
     * Fixed pane ids below the resource id range, so fragments restored after the activity is
     * recreated find their pane again.
     */
    private static final int MAIN_PANE_ID = 0x00FF0001;
    private static final int LEFT_PANE_ID = 0x00FF0002;

    private final FrameLayout mLeftPane;
    private OnPageChangeListener mListener;

    public VTDrawLayout(Context context) {
        this(context, null);
    }

    public VTDrawLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout mainPane = new FrameLayout(context);
        mainPane.setId(MAIN_PANE_ID);
        addView(mainPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLeftPane = new FrameLayout(context);
        mLeftPane.setId(LEFT_PANE_ID);
        // Touches on the open pane stay there instead of reaching the page below.
        mLeftPane.setClickable(true);
        addView(mLeftPane, new LayoutParams(ScreenUtil.dip2px(context, 320), LayoutParams.MATCH_PARENT,
                GravityCompat.START));
        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (mListener != null) {
                    mListener.onPageOpened(LEFT_PAGE);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mListener != null) {
                    mListener.onPageClosed(LEFT_PAGE);
                }
            }
        });
    }

    public void addMainFragment(FragmentManager fm, Fragment fragment, String tag) {
        fm.beginTransaction().replace(MAIN_PANE_ID, fragment, tag).commit();
    }

    public void addLeftFragment(FragmentManager fm, Fragment fragment, String tag) {
        fm.beginTransaction().replace(LEFT_PANE_ID, fragment, tag).commit();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Opens the left pane at once, without the slide (whose frames only a drawn window runs). */
    public void openLeft() {
        openDrawer(mLeftPane, false);
    }
}

/*
 * Holds one advert dialog per activity, decides whether it may be shown, and stores the show time
 * in shared preferences each time it is displayed; listeners are forwarded to that dialog.
 */
package com.solvevex.huiben.feature;

import android.app.Activity;

import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.fragment.dialog.AdvertDialogFragment;
import com.solvevex.huiben.listener.IDialogListener;
import com.solvevex.huiben.utils.SharedPrefsUtil;

/**
 * Des:对话框弹出管理容器
 */
public class SquirrelBox {
    private static final String TAG = SquirrelBox.class.getSimpleName();
    private Activity mActivity;
    private AdvertDialogFragment mAdvertDialog;

    public SquirrelBox(Activity activity) {
        this.mActivity = activity;
        mAdvertDialog = new AdvertDialogFragment();
    }

    /**
     * Whole days between two millisecond timestamps, truncated toward zero: a time of 172,800,000
     * minus 0 gives 2, and the 86,400,000 divisor fits in an int.
     */
    private static int diffDaysByMs(long time, long millisecond) {
        return (int) ((time - millisecond) / (1000 * 60 * 60 * 24));
    }

    /**
     * 是否可以弹出广告弹框（当前始终不弹出）
     */
    public boolean canShowAdvertDialog() {
        // The stored show time is read but not used, so the result is false whatever the
        // preference holds.
        SharedPrefsUtil.getAdvertShowTick(mActivity);
        return false;
    }

    public void showAdvertDialog() {
        LogUtil.d(TAG, "");
        // The show time is saved before the dialog is shown with the activity's platform fragment
        // manager, tagged with the dialog class's simple name.
        SharedPrefsUtil.setAdvertShowTick(mActivity, System.currentTimeMillis());
        mAdvertDialog.show(mActivity.getFragmentManager(), AdvertDialogFragment.class.getSimpleName());
    }

    public void setDialogListener(IDialogListener listener) {
        mAdvertDialog.setDialogListener(listener);
    }
}

package com.solvevex.huiben.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Eye-protection mode: a warm translucent layer (the page's overlay view) over the screen and a
 * dimmed window. The mode is kept in the settings.
 */
public class ProtectEyeModuleUtils {
    private static final int OVERLAY_COLOR = 0x40FFA726;
    private static final float DIMMED_BRIGHTNESS = 0.4f;
    private static final ProtectEyeModuleUtils INSTANCE = new ProtectEyeModuleUtils();

    public static ProtectEyeModuleUtils getInstance() {
        return INSTANCE;
    }

    /** Turns the mode on or off on this window and overlay and keeps it. */
    public void openWindowLight(Activity activity, View overlay, boolean open) {
        if (activity != null) {
            SharedPrefsUtil.setOpenEyeMode(activity, open);
            apply(activity, overlay, open);
        }
    }

    /** On a touch (a button, the pager): brings window and overlay in line with the kept mode. */
    public void touchWindow(Activity activity, View overlay) {
        if (activity != null) {
            apply(activity, overlay, SharedPrefsUtil.getOpenEyeMode(activity));
        }
    }

    private void apply(Activity activity, View overlay, boolean open) {
        if (overlay != null) {
            overlay.setBackgroundColor(OVERLAY_COLOR);
            overlay.setVisibility(open ? View.VISIBLE : View.GONE);
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = open ? DIMMED_BRIGHTNESS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(params);
    }
}

package com.solvevex.huiben.audiotips;

import android.view.View;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.constant.SysAudioConstant;

/**
 * Click listener that plays the button click effect, then runs click(v).
 */
public abstract class ClickAudioListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        try {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
        } catch (RuntimeException e) {
            // The audio engine exists only once a reading screen has started it; until then the
            // click stays silent.
            LogUtil.w("ClickAudioListener", "click effect: " + e);
        }
        click(v);
    }

    public abstract void click(View v);
}

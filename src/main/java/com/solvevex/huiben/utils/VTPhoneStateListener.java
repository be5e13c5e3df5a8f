/*
 * Adapts PhoneStateListener to a one-method callback that receives only the state code and drops
 * the phone number.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;

/**
 * Passes the phone's call state (TelephonyManager.CALL_STATE_*) on; the caller registers it with
 * TelephonyManager.listen.
 */
public class VTPhoneStateListener extends PhoneStateListener {

    public interface IPhoneStatsChangeListener {
        void onCallStateChanged(int state);
    }

    private final IPhoneStatsChangeListener mListener;

    public VTPhoneStateListener(Context context, IPhoneStatsChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        // With a null listener, states reach only the superclass.
        if (mListener != null) {
            mListener.onCallStateChanged(state);
        }
    }
}

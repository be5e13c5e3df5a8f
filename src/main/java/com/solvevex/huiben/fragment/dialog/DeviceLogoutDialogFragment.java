/*
 * Each of the two buttons plays the click sound, closes the dialog and then calls its own method
 * on the optional ILogoutDialogListener. Because setCancelable(false) is set in onCreate, the back
 * key and outside touches do nothing, so those buttons are the only way out.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cp.huiben.R;
import com.solvevex.huiben.audiotips.ClickAudioListener;

/**
 * Shown when the device's authorisation is gone: read on (authorise again) or leave the app. Only
 * its two buttons close it.
 */
public class DeviceLogoutDialogFragment extends DialogFragment {

    /**
     * The two outcomes match the two buttons one-to-one; nothing else in the dialog calls them.
     */
    public interface ILogoutDialogListener {
        void onContinueRead();

        void onExitApp();
    }

    private ILogoutDialogListener mListener;

    public void setDialogListener(ILogoutDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_device_logout, container, false);
        view.findViewById(R.id.tv_continue_read).setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Closes the dialog first, then reports; with no listener set, the click only
                // closes the dialog.
                dismiss();
                if (mListener != null) {
                    mListener.onContinueRead();
                }
            }
        });
        view.findViewById(R.id.tv_exit_app).setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Same order as the continue button: close the dialog, then hand off to onExitApp.
                dismiss();
                if (mListener != null) {
                    mListener.onExitApp();
                }
            }
        });
        return view;
    }
}

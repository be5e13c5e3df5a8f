/*
 * The framework calls onCreate, onCreateDialog, onCreateView and onDismiss in that order. The
 * first removes the title, the second hooks the show event on the Dialog, the third fills the
 * layout from SharedPrefsUtil and wires the close button, and the last passes on the end.
 * mListener is read at each event, so it may be set at any time before the dialog shows.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cp.huiben.R;
import com.squareup.picasso.Picasso;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.listener.IDialogListener;
import com.solvevex.huiben.utils.SharedPrefsUtil;

/**
 * Shows the kept advert image (the downloaded copy, else its address) until closed; the listener
 * hears when it shows and when it goes.
 */
public class AdvertDialogFragment extends DialogFragment {

    private IDialogListener mListener;

    public void setDialogListener(IDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This fires once the dialog's window is actually on screen, which is later than
        // onCreateView.
        dialog.setOnShowListener(d -> {
            if (mListener != null) {
                mListener.onShow();
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the default window background so that only the layout's own shapes form the
        // visible dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_advert, container, false);
        String local = SharedPrefsUtil.getOpenImagelocal(getActivity());
        String url = local != null ? "file:///" + local : SharedPrefsUtil.getOpenImage(getActivity());
        // When neither is stored, no load starts and the image view stays empty.
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).into((ImageView) view.findViewById(R.id.iv_advert));
        }
        view.findViewById(R.id.tv_advert_close).setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }
}

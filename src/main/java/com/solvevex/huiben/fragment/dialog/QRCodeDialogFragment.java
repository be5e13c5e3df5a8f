/*
 * Shows one of two dialogs chosen by the tag given to show: a book-search layout at 60% of the
 * shorter screen side, or a read-record layout with a close button and a QR code of a given string
 * at 80%. show sets the mode before the dialog is built because onCreateDialog reads it to pick
 * layout and scale, and once set to book search it stays so for that instance. An isShowed flag,
 * set when the dialog is built and cleared in onPause, blocks repeat shows and lets dismiss act
 * only while showing; the QR bitmap is cached with its string.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cp.huiben.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.utils.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class QRCodeDialogFragment extends DialogFragment {
    private static final String TAG = QRCodeDialogFragment.class.getSimpleName();
    private static final int MODE_READ_RECORD = 0;
    private static final int MODE_BOOK_SEARCH = 1;
    private static final double DEFAULT_SCALE = 0.8D;

    private ImageView ivQrCode;
    private Bitmap mReadRecordQRCodeBitmap;
    private String mContent;
    private boolean isShowed;
    private ImageView ivDialogBg;
    private String content;
    private int mode = MODE_READ_RECORD;
    private double scale = DEFAULT_SCALE;

    /**
     * content is stored after show() returns and is still read by onCreateDialog, since show()
     * only commits a fragment transaction that runs later.
     */
    public void show(FragmentManager manager, String tag, String content) {
        show(manager, tag);
        this.content = content;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        LogUtil.d(TAG, "tag=" + tag);
        // tag must not be null here, because equals is called on it.
        if (tag.equals("BookSearchDialogFragment")) {
            mode = MODE_BOOK_SEARCH;
        }
        if (isShowed) {
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        if (isShowed) {
            super.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "");

        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtil.d(TAG, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view;
        if (mode == MODE_BOOK_SEARCH) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_book_search, null);
            // The book-search layout gets no QR code and no close handler, only the smaller width.
            scale = 0.6;
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_read_record, null);
            // ivQrCode is found before the QR is built but is not measured yet, so its 0 width
            // makes generateBitmap use a 400 dp square.
            initChildView(view);
            initReadRecordQRCode(content);
            ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);

            ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(new ClickAudioListener() {
                @Override
                public void click(View v) {
                    dismiss();
                }
            });
        }

        // 给 Alert Dialog 设置自定义布局
        builder.setView(view);
        isShowed = true;

        return builder.create();
    }

    private void initChildView(View view) {
        ivQrCode = (ImageView) view.findViewById(R.id.iv_readRecord_qrCode);
    }

    @Override
    public void onStart() {
        LogUtil.d(TAG, "");
        super.onStart();

        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // scale of the shorter screen side: 80%, or 60% for book search; for example,
            // 720x1280 gives 576 px at 80%.
            int width = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (width * scale);
            params.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(params);
        }

    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "");
        super.onPause();
        // dismiss runs while isShowed is still true, so it takes effect; clearing the flag
        // afterwards lets a later show() work again.
        dismiss();
        isShowed = false;
    }

    private void initReadRecordQRCode(String content) {
        if (content == null) {
            // A null content becomes the text "invalid url", so read-record mode still encodes a
            // placeholder instead of showing nothing.
            content = "invalid url";
        }
        // On the first call mContent takes the new string, so equals is true, but the null bitmap
        // still forces a build; after that the bitmap is rebuilt only when the string differs from
        // the cached one.
        if (mContent == null) {
            mContent = content;
        }
        LogUtil.i(TAG, "mContent = " + mContent);
        if (mReadRecordQRCodeBitmap != null && mContent.equals(content)) {

        } else {
            if (ivQrCode == null) {
                mReadRecordQRCodeBitmap = generateBitmap(content, ScreenUtil.dip2px(getActivity(), 400), ScreenUtil.dip2px(getActivity(), 400));
            } else {
                mReadRecordQRCodeBitmap = generateBitmap(content, ivQrCode.getWidth(), ivQrCode.getHeight());
            }
        }
        mContent = content;
    }

    private Bitmap generateBitmap(String content, int width, int height) {

        // A size of 0, as from an unmeasured view, becomes 400 dp, and a height of 0 copies the
        // width to keep the image square.
        if (width == 0) {
            width = ScreenUtil.dip2px(getActivity(), 400);
        }

        if (height == 0) {
            height = width;
        }

        Log.e(TAG, "generateBitmap: " + width + "\t" + height);

        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        try {
            // Encoding once without a size gives the modules per side, for example 25 for QR
            // version 2; with QRCodeWriter's default 4-module margin on each side, blockNumber is
            // pixels per module, so 1000 px gives 1000 / 33 = 30.
            QRCode qrCode = Encoder.encode(content, ErrorCorrectionLevel.L, hints);
            int qrCodeSize = qrCode.getMatrix().getWidth();
            int quietZone = 4;

            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] rec = matrix.getEnclosingRectangle();
            int resWidth = width;
            int resHeight = height;

            int blockNumber = resWidth / (qrCodeSize + quietZone * 2);

            int[] pixels = new int[resWidth * resHeight];

            // The left edge of the dark area serves as the margin on every side, which matches a
            // square matrix with the code centred.
            int offsetLeft = rec[0];

            // 左上、右上定位点着红色，左下定位点着蓝色
            for (int y = 0; y < resHeight; y++) {
                for (int x = 0; x < resWidth; x++) {
                    if (matrix.get(x, y)) {
                        // Each finder pattern is 7 modules wide with its 3x3 centre starting 2
                        // modules in, so 2 to 5 modules past the margin selects the top-left and
                        // top-right centres; the else-if finds the bottom-left one measured up
                        // from the bottom with resWidth, assuming a square bitmap.
                        if ((x >= offsetLeft + blockNumber * 2
                                && x <= offsetLeft + blockNumber * (2 + 3)
                                && y >= offsetLeft + blockNumber * 2
                                && y <= offsetLeft + blockNumber * (2 + 3))
                                || (x >= resWidth - offsetLeft - blockNumber * (2 + 3)
                                && x <= resWidth - offsetLeft - blockNumber * 2
                                && y >= offsetLeft + blockNumber * 2
                                && y <= offsetLeft + blockNumber * (2 + 3))) {
                            pixels[y * resWidth + x] = 0xffff0000;
                        } else if (x >= offsetLeft + blockNumber * 2
                                && x <= offsetLeft + blockNumber * (2 + 3)
                                && y >= resWidth - offsetLeft - blockNumber * (2 + 3)
                                && y <= resWidth - offsetLeft - blockNumber * 2) {
                            pixels[y * resWidth + x] = 0xff0084e8;
                        } else {
                            pixels[y * resWidth + x] = 0xff000000;
                        }
                    } else {
                        // These pixels have zero alpha, but RGB_565 keeps no alpha channel, so
                        // they appear white.
                        pixels[y * resWidth + x] = 0x00ffffff;
                    }
                }
            }

            return Bitmap.createBitmap(pixels, 0, resWidth, resWidth, resHeight, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // A WriterException yields null, which leaves the QR image view empty when it is set.
        return null;
    }
}

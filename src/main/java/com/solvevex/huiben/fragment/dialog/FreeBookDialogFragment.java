/*
 * Shows a dialog with a title, a bottom caption, a close button and a QR code drawn from a string,
 * with its finder-pattern centres coloured. The isShowed flag is set when the dialog is built and
 * cleared in onPause; it turns repeat show calls into no-ops and lets dismiss act only while the
 * dialog is up, and pausing the host always dismisses it. The QR bitmap is cached together with
 * the string it encodes and is rebuilt only when that string changes; the setters work only after
 * the dialog has found its views.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * 领取书籍获取代码二维码提示；
 */
public class FreeBookDialogFragment extends DialogFragment {
    private static final String TAG = FreeBookDialogFragment.class.getSimpleName();

    private ImageView ivQrCode;
    private TextView tvFreebookTitle;
    private TextView tvFreebookBottom;
    /**
     * mReadRecordQRCodeBitmap and mContent act as a cache: the last bitmap and the string it was
     * encoded from.
     */
    private Bitmap mReadRecordQRCodeBitmap;
    private String mContent;
    private boolean isShowed;
    private String content;

    /**
     * content is stored after show() returns; onCreateDialog still reads it because show() only
     * commits a fragment transaction that runs later. A null or empty content opens the dialog
     * with no QR image until setIvQrCode is called.
     */
    public void show(FragmentManager manager, String tag, String content) {
        show(manager, tag);
        this.content = content;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        LogUtil.d(TAG, "tag=" + tag);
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

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_free_book, null);
        // Views are found before the QR is built, so ivQrCode is non-null but not yet measured;
        // its width of 0 makes generateBitmap fall back to a 400 dp square.
        initChildView(view);
        if (!TextUtils.isEmpty(content)) {
            initReadRecordQRCode(content);
        }
        ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);

        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                dismiss();
            }
        });

        // 给 Alert Dialog 设置自定义布局
        builder.setView(view);
        isShowed = true;

        return builder.create();
    }

    private void initChildView(View view) {
        ivQrCode = (ImageView) view.findViewById(R.id.iv_readRecord_qrCode);
        tvFreebookBottom = (TextView) view.findViewById(R.id.tv_free_book_bottom);
        tvFreebookTitle = (TextView) view.findViewById(R.id.tv_free_book_title);
    }

    /**
     * Both text setters do nothing before onCreateDialog has found the views, and an empty text
     * keeps the current one.
     */
    public void setTvFreebookTitle(String text) {
        if (tvFreebookTitle != null) {
            if (!TextUtils.isEmpty(text)) {
                tvFreebookTitle.setText(text);
            }
        }
    }

    public void setTvFreebookBottom(String text) {
        if (tvFreebookBottom != null) {
            if (!TextUtils.isEmpty(text)) {
                tvFreebookBottom.setText(text);
            }
        }
    }

    public void setIvQrCode(String url) {
        if (ivQrCode != null) {
            if (!TextUtils.isEmpty(url)) {
                // After layout the image view has a real size, so the QR is drawn at that size; a
                // new URL replaces the cached bitmap.
                initReadRecordQRCode(url);
                ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
            }
        }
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

            // Width is 80% of the shorter screen side, so it fits either orientation; for example
            // 1080x1920 gives 864 px.
            int width = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (width * 0.8f);
            params.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(params);
        }

    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "");
        super.onPause();
        // dismiss runs while isShowed is still true, so it takes effect; clearing the flag
        // afterwards lets a later show() open the dialog again.
        dismiss();
        isShowed = false;
    }

    private void initReadRecordQRCode(String content) {
        if (content == null) {
            return;
        }
        LogUtil.i(TAG, "mContent = " + mContent);
        // On the first call mContent is null, but so is the bitmap, so the short-circuit skips
        // equals; the empty branch keeps the cached bitmap when the string is unchanged.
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
        // width, giving a square.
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
            // Encoding once without a size yields the modules per side, 21 for the smallest QR
            // version; with the 4-module margin QRCodeWriter adds by default on each side,
            // blockNumber is pixels per module, so 1200 px gives 1200 / 29 = 41.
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
                        // A finder pattern is 7 modules wide with its 3x3 centre starting 2
                        // modules in, so 2 to 5 modules past the margin selects that centre at
                        // top-left and top-right; the else-if finds the bottom-left one measured
                        // up from the bottom using resWidth, so a square bitmap is assumed.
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
                        // These light pixels carry zero alpha, but RGB_565 stores no alpha, so
                        // they come out white.
                        pixels[y * resWidth + x] = 0x00ffffff;
                    }
                }
            }

            return Bitmap.createBitmap(pixels, 0, resWidth, resWidth, resHeight, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // On a WriterException the result is null, and setImageBitmap(null) then leaves the image
        // empty.
        return null;
    }
}

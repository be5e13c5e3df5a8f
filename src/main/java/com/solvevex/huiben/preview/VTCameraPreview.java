/*
 * A SurfaceView that registers itself as its holder's callback and passes the surface's creation,
 * resize and destruction on to one optional SurfaceStateCallback. Only creation passes the holder
 * along; the other two carry no data.
 */
package com.solvevex.huiben.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The reading screen's camera preview surface; it reports the surface's life to its callback.
 */
public class VTCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceStateCallback {
        void onSurfaceCreated(SurfaceHolder holder);

        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }

    /**
     * Null until set; surface events that arrive before then are dropped, so set it before the
     * view is attached.
     */
    private SurfaceStateCallback mCallback;

    public VTCameraPreview(Context context) {
        this(context, null);
    }

    public VTCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSurfaceStateCallback(SurfaceStateCallback callback) {
        mCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCallback != null) {
            mCallback.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Format and size are dropped; the callback is only told that a change happened.
        if (mCallback != null) {
            mCallback.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCallback != null) {
            mCallback.onSurfaceDestroyed();
        }
    }
}

/*
 * Wraps a native image state detector. The constructor configures it once for a frame size, pixel
 * format and rotation, and then detect scores one frame while getImage asks the native side for an
 * image built from a frame. The static result fields are shared by every instance, and this class
 * never assigns them.
 */
package com.dravaren.basesdk.recognize.alg;

public class VTStateDetector {
    private final static String TAG = "VTStateDetector";
    public static int retHeight;
    public static int retVal;
    public static int retWidth;

    public VTStateDetector(int width, int height, int format, int rotation) {
        // Only the size, format and rotation come from the caller. The other arguments are fixed
        // settings given in the order nStateDetectorInit declares its parameters, so any change to
        // that signature must be matched here.
        nStateDetectorInit(width, height, format, rotation, 2, 4, 0, 2, 3, 480, 720, -1, -1, -1, -1, 0x00, 80, 0x00);
    }

    public int detect(byte[] imgData, int width, int height) {
        // The trailing argument is the native outputTrigger, which this method always sets to 1.
        return nStateDetect(imgData, width, height, 1);
    }

    public byte[] getImage(byte[] imgData, int width, int height) {
        return nStateDetectGetImage(imgData, width, height);
    }

    public static int getRetWidth() {
        return retWidth;
    }

    public static int getRetHeight() {
        return retHeight;
    }

    private native void nStateDetectorInit(int iImgWidth, int iImgHeight, int iChannelNum, int iImgRotateDegree, int iDetectMode, int iLevel, int iRatio, int iStepX, int iStepY, int iRetSizeW, int iRetSizeH,
                                           int iShrinkLeft, int iShrinkTop, int iShrinkRight, int iShrinkBottom, int iOperator, int iBGThreshold,
                                           int iReserve);
    private native int nStateDetect(byte[] imgBuffer, int imgWidth, int imgHeight, int outputTrigger);
    private native byte[] nStateDetectGetImage(byte[] imgBuffer, int imgWidth, int imgHeight);
}

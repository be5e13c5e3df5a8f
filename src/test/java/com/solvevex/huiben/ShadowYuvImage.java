/*
 * Handles NV21 only; any other format, or a failed write, answers false. The ImageIO writer is
 * disposed on every path, including the failure paths.
 */
package com.solvevex.huiben;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for the device's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
 * lacks (its compress answers false with no bytes): NV21 -> RGB (BT.601) -> JPEG through ImageIO.
 * Registered for all tests in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is read from plane 0, starting at offsets[0], one row of strides[0] bytes
                // per y.
                int lum = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                // Chroma is interleaved V then U, one pair per 2x2 block. For example, pixel (5,3)
                // reads the pair at offsets[1] + 1*strides[1] + 4.
                int vu = offsets[1] + (y / 2) * strides[1] + (x & ~1);
                // Masking makes the byte unsigned; subtracting 128 centres the chroma at zero.
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                // Packs the channels as 0xRRGGBB, each one clamped first so it cannot spill into
                // its neighbour's bits.
                img.setRGB(x, y, clamp(lum + 1.402 * v) << 16 | clamp(lum - 0.344 * u - 0.714 * v) << 8
                        | clamp(lum + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Maps the 0–100 quality to ImageIO's 0–1 scale, e.g. 80 becomes 0.8.
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double c) {
        // Rounds, then limits to 0..255. For example, 255 + 1.402*127 ≈ 433 becomes 255.
        return Math.max(0, Math.min(255, (int) Math.round(c)));
    }
}

/*
 * Renders text as a QR code bitmap by encoding it with ZXing into a cell matrix and copying each
 * cell into one pixel.
 */
package com.obvifen.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR code images.
 */
public class QrCodeUtils {

    /** A width x height black-on-white QR code of the text. */
    public static Bitmap createQrCode(String text, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // The pixel array is row-major: cell (x, y) goes to index y * width + x, so with width 200
        // the cell (3, 2) lands at 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

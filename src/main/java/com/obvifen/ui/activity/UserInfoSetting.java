package com.obvifen.ui.activity;

import android.graphics.Bitmap;

import com.obvifen.utils.ImageUtils;

/**
 * Profile helper of UserMessageActivity; turning the new head image into upload bytes is
 * ImageUtils' job.
 */
class UserInfoSetting {
    /**
     * The new head image as upload bytes, produced by ImageUtils with the flag false.
     */
    byte[] bitmapToBytes(Bitmap bitmap) {
        return ImageUtils.bitmapToBytes(bitmap, false);
    }
}

/*
 * Keeps a built-in close-button image as base64 PNG text and turns text of that kind into a
 * Bitmap.
 */
package com.jalbedor.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ResUtils {

    // 关闭按钮图片(PNG, base64)：占位图，红色方块上的白色 "X"
    public static final String popADCloseString = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAIAAABvFaqvAAAAV0lEQVR42mO4rK9PFcQwahDJBv0HA/x6sKrBbhAes3ApYCBeKX4pBuKtxe9YBiK9QNDLDAQDFRmQH/1EmkIvg6jjNeoENnWinzoJkmpZhGqZdrSEpKFBAHv3Nv4PCgHyAAAAAElFTkSuQmCC";

    public static Bitmap stringtoBitmap(String string) {
        // With Base64.DEFAULT, malformed input throws IllegalArgumentException.
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}

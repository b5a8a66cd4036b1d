/*
 * Shows Android toasts, either directly or through one shared, reused Toast that drops repeats of
 * the same text within a 3000 ms window. The throttling state lives in static fields shared by
 * every caller.
 */
package com.obvifen.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static Toast toast;
    private static String lastMessage;
    private Context context;
    private String message;

    private static long firstShowTime;
    private static long lastShowTime;//上一次调用时间

    public ToastHelper(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }


    /**
     * 对短时间内，连续调用显示Toast做优化处理
     * @param context
     * @param message
     */
    public static void showThrottledToast(Context context, String message) {
        if(toast == null) {
            lastMessage = message;
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();

            firstShowTime = System.currentTimeMillis();
            lastShowTime = System.currentTimeMillis();
        }else{
            lastShowTime = System.currentTimeMillis();

            // The same text is shown again only once more than 3000 ms have passed since
            // firstShowTime. Example: "A" at 0 shows, at 2000 is dropped, and at 3500 shows and
            // restarts the window.
            if (message.equals(lastMessage)) {//传入Toast和上一次Toast内容相同
                if (lastShowTime - firstShowTime > 3000) {
                    toast.show();
                    firstShowTime = lastShowTime;
                }
            }else {
                lastMessage = message;
                // New text reuses the existing Toast by replacing its text, then shows it at once.
                toast.setText(message);
                toast.show();

                firstShowTime = System.currentTimeMillis();
                lastShowTime = System.currentTimeMillis();
            }
        }
    }
}

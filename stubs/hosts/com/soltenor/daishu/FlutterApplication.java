package com.soltenor.daishu;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Flutter app's application class (the host app that embeds the SDK, not in this
 * repository), which the SDK reaches by reflection to hand a finished flow back: lienCallBackToDaishu
 * passes the SDK's "type:id" to the app's BlePlugin, which sends it to Dart as ON_LIEN_CALLBACK.
 */
public class FlutterApplication extends Application {

    public static void lienCallBackToDaishu(Context context, String callback) {
        BlePlugin.getInstance(context).lienCallbackFlutter(callback);
    }
}

// Stand-in for Flutter's embedding (io.flutter:flutter_embedding, not on Maven Central): FlutterActivity,
// the screen that shows the Flutter UI. No engine is run, so it shows nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FlutterActivity extends Activity {

    /** An intent that opens the Flutter screen with its default route. */
    public static Intent createDefaultIntent(Context launchContext) {
        return new Intent(launchContext, FlutterActivity.class);
    }
}

// Stand-in for Flutter's embedding (io.flutter:flutter_embedding, not on Maven Central): FlutterEngine.
// No engine is run; it holds the DartExecutor that plugins talk through.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

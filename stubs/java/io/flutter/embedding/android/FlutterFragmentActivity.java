package io.flutter.embedding.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter host activity (the Flutter embedding is not served here). On create it
 * makes the engine that links this activity to the Dart side and lets the subclass configure it.
 * The Dart side itself is played through the engine's BinaryMessenger.
 */
public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // Unlike Flutter's activity, this one runs no Dart entrypoint.
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

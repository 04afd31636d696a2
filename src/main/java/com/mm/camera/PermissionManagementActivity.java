/*
 * Shows a full-screen black page, built in code, that asks for the camera permission: a title, a
 * message, and Allow and Cancel buttons whose clicks go to PermissionClickListener with codes 0
 * and 1. requestPermission turns a kind number into a runtime permission request and reuses that
 * number as the request code. onRequestPermissionsResult reads the code back: a granted camera
 * request finishes with RESULT_OK, and any denial keeps the page open with the denied text.
 */
package com.mm.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.LocalizedActivity;
import app.camera.PermissionClickListener;

/**
 * Asks for the camera permission. Started as the startup gate (extra PERMISSION_LAUNCH_GATE) it
 * finishes with RESULT_OK once the camera is allowed; from the settings it just asks. Allow asks
 * (or returns at once when already granted), Cancel returns RESULT_CANCELED.
 */
public final class PermissionManagementActivity extends LocalizedActivity {
    public static int defaultState;

    /**
     * Kept as a field so onRequestPermissionsResult can replace the explanation with the denied
     * text.
     */
    public TextView messageView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        // Converts 24 dp to pixels for the current screen; at density 2.0 this gives 48 px on
        // every side.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.camera_permission_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        layout.addView(title);
        messageView = new TextView(this);
        messageView.setText(R.string.camera_permission_message);
        messageView.setTextColor(Color.LTGRAY);
        layout.addView(messageView);
        Button allow = new Button(this);
        allow.setText(R.string.permission_allow);
        allow.setTag("permission.allow");
        allow.setOnClickListener(new PermissionClickListener(this, 0));
        layout.addView(allow);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setTag("permission.cancel");
        cancel.setOnClickListener(new PermissionClickListener(this, 1));
        layout.addView(cancel);
        setContentView(layout);
    }

    /** Asks for one permission: 1 the camera, 2 the microphone, 3 the location. */
    public final void requestPermission(int kind) {
        // Any kind other than 2 or 3 asks for the camera, so 1 and also a value such as 0 map to
        // CAMERA. The kind is then reused as the request code.
        String permission = kind == 2 ? Manifest.permission.RECORD_AUDIO
                : kind == 3 ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.CAMERA;
        requestPermissions(new String[]{permission}, kind);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as a denial. Only the first entry is read because
        // requestPermission asks for a single permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only request code 1 ends the activity, and only when it is granted. A granted microphone
        // (2) or location (3) request leaves the page unchanged.
        if (requestCode == 1 && granted) {
            setResult(RESULT_OK);
            finish();
        } else if (!granted) {
            // A denial for any request code keeps the page open with both buttons still shown;
            // only the message text changes.
            messageView.setText(R.string.camera_permission_denied);
        }
    }
}

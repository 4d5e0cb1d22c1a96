/*
 * Stand-in for the navigation app's audio SDK (com.waze.sdk), which is not served: a partner SDK that
 * talks to the navigation app over IPC. Only the members the app calls; with no navigation app to
 * talk to it reports "not installed" and "not connected" (README: stand-ins).
 */
package com.waze.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The navigation bar: one line with the next instruction, its distance and the street; a tap starts the SDK. */
public class WazeNavigationBar extends TextView {
    private WazeNavigationBarListener listener;
    private String instruction = "";
    private String distance = "";
    private String street = "";

    public WazeNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (listener != null) listener.onStartSdk();
        });
        setOnLongClickListener(v -> listener != null && listener.onCloseNavigationBar());
    }

    public void setListener(WazeNavigationBarListener listener) {
        this.listener = listener;
    }

    public void onConnected() {
        show();
    }

    public void onInstructionUpdated(WazeSdkConstants.WazeInstructions newInstruction) {
        instruction = newInstruction.name().replace('_', ' ').toLowerCase();
        show();
    }

    public void onInstructionDistanceUpdated(String label, int meters) {
        distance = label;
        show();
    }

    public void onStreetNameChanged(String name) {
        street = name;
        show();
    }

    public void onNavigationStatusChanged(boolean active) {
        if (!active) instruction = distance = street = "";
        show();
    }

    public void onRoundaboutExitUpdated(int exitAngleDegrees) {
        instruction = "roundabout " + exitAngleDegrees + "°";
        show();
    }

    public void onTrafficSideUpdated(boolean rightSide) {
    }

    private void show() {
        setText((instruction + " " + distance + " " + street).trim());
    }

    public interface WazeNavigationBarListener {
        boolean onCloseNavigationBar();

        void onStartSdk();
    }
}

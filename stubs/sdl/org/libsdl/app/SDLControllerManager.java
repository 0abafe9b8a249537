/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app): hands joystick motion to the joystick
 * handler; its natives live in the game library libmain.
 */
package org.libsdl.app;

import android.view.MotionEvent;

public class SDLControllerManager {
    // Set once, by whoever comes first, and never replaced.
    static SDLJoystickHandler mJoystickHandler;

    static native void onNativeJoy(int device, int axis, float value);

    static native void onNativeHat(int device, int hat, int x, int y);

    static boolean handleJoystickMotionEvent(MotionEvent event) {
        if (mJoystickHandler == null) mJoystickHandler = new SDLJoystickHandler();
        return mJoystickHandler.handleMotionEvent(event);
    }
}

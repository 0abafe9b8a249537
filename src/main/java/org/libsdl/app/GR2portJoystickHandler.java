package org.libsdl.app;

import android.view.MotionEvent;

// Joystick handler that reports the axes and hats of a move, read at the
// event's action index, to SDL.
public class GR2portJoystickHandler extends SDLJoystickHandler {
    public static void install() {
        if (!(SDLControllerManager.mJoystickHandler
            instanceof GR2portJoystickHandler)) {
            SDLControllerManager.mJoystickHandler = new GR2portJoystickHandler();
        }
    }

    private synchronized SDLJoystick lookUp(int id) {
        return getJoystick(id);
    }

    @Override
    boolean handleMotionEvent(MotionEvent event) {
        int pointer = event.getActionIndex();
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return true;
        SDLJoystick joystick = lookUp(event.getDeviceId());
        if (joystick == null) return true;

        // Axes are scaled from their range to -1..1.
        for (int index = 0; index < joystick.axes.size(); index++) {
            var range = joystick.axes.get(index);
            float value = (event.getAxisValue(range.getAxis(), pointer)
                - range.getMin()) / range.getRange() * 2.0f - 1.0f;
            SDLControllerManager.onNativeJoy(joystick.device_id, index, value);
        }
        // Hats come as pairs of x and y axes.
        for (int hat = 0; hat < joystick.hats.size() / 2; hat++) {
            int x = Math.round(event.getAxisValue(
                joystick.hats.get(2 * hat).getAxis(), pointer));
            int y = Math.round(event.getAxisValue(
                joystick.hats.get(2 * hat + 1).getAxis(), pointer));
            SDLControllerManager.onNativeHat(joystick.device_id, hat, x, y);
        }
        return true;
    }
}

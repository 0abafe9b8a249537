/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app): the joysticks connected, each with its
 * axes and hats, for the handler of their motion.
 */
package org.libsdl.app;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SDLJoystickHandler {
    static class SDLJoystick {
        int device_id;
        final ArrayList<InputDevice.MotionRange> axes = new ArrayList<>();
        // HAT_X and HAT_Y ranges, in pairs.
        final ArrayList<InputDevice.MotionRange> hats = new ArrayList<>();
    }

    private final ArrayList<SDLJoystick> mJoysticks = new ArrayList<>();

    // Reports nothing; a handler that does overrides it.
    boolean handleMotionEvent(MotionEvent event) {
        return false;
    }

    // Makes a joystick for each connected device with a joystick source.
    void pollInputDevices() {
        mJoysticks.clear();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || (device.getSources() & InputDevice.SOURCE_JOYSTICK)
                    != InputDevice.SOURCE_JOYSTICK) continue;
            SDLJoystick joystick = new SDLJoystick();
            joystick.device_id = id;
            List<InputDevice.MotionRange> ranges = new ArrayList<>(device.getMotionRanges());
            ranges.sort(Comparator.comparingInt(InputDevice.MotionRange::getAxis));
            for (InputDevice.MotionRange range : ranges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) continue;
                if (range.getAxis() == MotionEvent.AXIS_HAT_X || range.getAxis() == MotionEvent.AXIS_HAT_Y) {
                    joystick.hats.add(range);
                } else {
                    joystick.axes.add(range);
                }
            }
            mJoysticks.add(joystick);
        }
    }

    SDLJoystick getJoystick(int device_id) {
        if (held(device_id) == null) pollInputDevices();
        return held(device_id);
    }

    private SDLJoystick held(int device_id) {
        for (SDLJoystick joystick : mJoysticks) {
            if (joystick.device_id == device_id) return joystick;
        }
        return null;
    }
}

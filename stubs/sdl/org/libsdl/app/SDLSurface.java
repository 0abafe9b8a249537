/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app): the game's surface, which hands touches
 * to SDL and joystick motion to SDLControllerManager.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements View.OnTouchListener {
    public SDLSurface(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnTouchListener(this);
    }

    // A move reports every pointer, any other action the pointer it is about; x and y run from 0
    // to 1 over the surface.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
        int last = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() - 1 : first;
        for (int i = first; i <= last; i++) {
            SDLActivity.onNativeTouch(event.getDeviceId(), event.getPointerId(i), action,
                    Math.min(1, event.getX(i) / getWidth()), Math.min(1, event.getY(i) / getHeight()),
                    Math.min(1, event.getPressure(i)));
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            return SDLControllerManager.handleJoystickMotionEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }
}

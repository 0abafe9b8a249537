/*
 * Tests PadCapture, which turns a stored control binding into display text and captures new
 * bindings from a gamepad in a dialog. The static text method reads a JSON object with a layout
 * profile, an optional together flag and a list of inputs, and names each input the way that
 * profile's controllers do. For an auto layout, the test registers shadow input devices, and the
 * names follow the connected controller. The capture dialog gets key and joystick events and
 * passes each finished binding to a callback as a comma-separated list of input names.
 */
package io.github.ixnerio.gr2port;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PadCaptureTest {
    private static String text(String json) throws Exception {
        // Parses the JSON leniently, so the unquoted keys and single-quoted strings below are
        // accepted.
        return PadCapture.text(new JSONObject(json));
    }

    private static InputDevice gamepad(int id, String name, int vendor, int product) {
        // Only the gamepad source is set, so the device counts as a gamepad and not a keyboard.
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setVendorId(vendor)
            .setProductId(product).setSources(InputDevice.SOURCE_GAMEPAD).build();
        // Registering the device with the shadow InputManager is what lets an auto layout find it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()
            .getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    @Test
    public void inputsShowInTheProfilesNames() throws Exception {
        // With together set, the names are joined by " + ", and r1 and r2 read as RB and RT on an
        // Xbox pad.
        assertEquals("RB + RT", text("{layout:'xbox',together:true,inputs:['r1','r2']}"));
        // Without together, the names are joined by ", ", and the Switch profile names back with a
        // minus sign.
        assertEquals("B, \u2212", text("{layout:'switch',inputs:['cross','back']}"));
        // An input name with no known label is shown as it is.
        assertEquals("Cross, D-pad left, odd",
            text("{layout:'playstation',inputs:['cross','pad_left','odd']}"));
        // An unknown profile, and auto with no gamepad, name them as PlayStation does.
        assertEquals("Square", text("{layout:'unknown',inputs:['square']}"));
        assertEquals("R Fn", text("{layout:'auto',inputs:['rpaddle_low']}"));
        // An empty or missing input list shows an em dash.
        assertEquals("\u2014", text("{layout:'xbox',inputs:[]}"));
        assertEquals("\u2014", text("{layout:'xbox'}"));

        // Once an Xbox gamepad is connected, auto names cross as A.
        gamepad(5, "Xbox Wireless Controller", 0x045e, 0x0b13);
        assertEquals("A", text("{layout:'auto',inputs:['cross']}"));
    }

    @Test
    public void aNintendoPadsButtonsAreNamedByWhereTheySit() throws Exception {
        // A Pro Controller under auto names cross as B.
        InputDevice pad = gamepad(6, "Pro Controller", 0x2022, 0x3001);
        assertEquals("B", text("{layout:'auto',inputs:['cross']}"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        // The arguments are the host activity, the control's label, whether inputs are held
        // together, and the callback that receives each binding.
        PadCapture capture = new PadCapture(activity, "Jump", false, got::add);
        capture.show();
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // Robolectric gives a key event's device only as it is told.
        shadowOf(a).setDevice(pad);
        capture.dispatchKeyEvent(a);
        // A is the east button on this pad, so it is stored as circle, the input at that position.
        assertEquals(List.of("circle"), got);

        // A D-pad key from a keyboard is no control; from a gamepad, and a pulled trigger, are.
        PadCapture together = new PadCapture(activity, "Turn", true, got::add);
        // In this dialog, all inputs held at once make a single binding.
        together.show();
        // This key event has no gamepad source, so it is ignored.
        together.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Device 6 is the Pro Controller registered above, and the source is gamepad, so this
        // D-pad press counts.
        together.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP,
            0, 0, 6, 0, 0, InputDevice.SOURCE_GAMEPAD));
        MotionEvent.PointerCoords pulled = new MotionEvent.PointerCoords();
        pulled.setAxisValue(MotionEvent.AXIS_RTRIGGER, 1);
        // Host.joystick builds a motion event for device 6 with the right trigger fully pulled.
        together.dispatchGenericMotionEvent(Host.joystick(6, pulled));
        together.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP,
            0, 0, 6, 0, 0, InputDevice.SOURCE_GAMEPAD));
        // All-zero axes release the trigger, so nothing is held any more.
        together.dispatchGenericMotionEvent(Host.joystick(6, new MotionEvent.PointerCoords()));
        // The together dialog added one entry, naming the D-pad input first and then the trigger.
        assertEquals(List.of("circle", "pad_up,r2"), got);
    }
}

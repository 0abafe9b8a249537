/*
 * Shows a modal dialog that records one controller press, or two controls held together, as a
 * comma-joined list of control names. Key events and joystick motion are both turned into
 * edge-triggered `press` and `release` calls, using `held` for the controls currently down and
 * `pressed` for the pair being collected. A handler-driven countdown starts when the dialog is
 * shown and cancels it once time runs out; Clear finishes with an empty string. The static `text`
 * method turns a stored input object back into display labels for a chosen or detected controller
 * style.
 */
package io.github.ixnerio.gr2port;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Waits for one controller action, or two together, and finishes
/// with the control names, such as "r1,r2", or an empty string to clear.
final class PadCapture extends Dialog {
    interface Done { void onDone(String input); }

    /**
     * Axis level that counts as pressed, compared against trigger values and against the absolute
     * value of the hat axes.
     */
    private static final float PRESSED = 0.5f;
    private static final int SECONDS = 5;
    /**
     * Canonical control names. Index i of this array matches column i + 1 of each `LAYOUTS` row,
     * because column 0 of a row holds the profile key.
     */
    private static final String[] ORDER = {
            "cross", "circle", "square", "triangle", "l1", "r1", "l2", "r2",
            "l3", "r3", "options", "back", "lpaddle_high", "rpaddle_high",
            "lpaddle_low", "rpaddle_low"
    };
    /**
     * Each row is a profile key followed by one display label for each entry in `ORDER`; the last
     * row is also the fallback for unknown profiles.
     */
    private static final String[][] LAYOUTS = {
            { "xbox", "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "LS", "RS", "Menu", "View", "P3", "P1", "P4", "P2" },
            { "switch", "B", "A", "Y", "X", "L", "R", "ZL", "ZR", "LS", "RS", "+", "\u2212", "GL", "GR", "SR", "SL" },
            { "steamdeck", "A", "B", "X", "Y", "L1", "R1", "L2", "R2", "L3", "R3", "Menu", "View", "L4", "R4", "L5", "R5" },
            { "steamcontroller", "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "Stick", "Right Pad", "Start", "Back", "L4", "R4", "L5", "R5" },
            { "playstation", "Cross", "Circle", "Square", "Triangle", "L1", "R1", "L2", "R2", "L3", "R3", "OPTIONS", "SHARE", "LB", "RB", "L Fn", "R Fn" }
    };

    private final boolean together;
    private final Done done;
    private final TextView countdown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * `held` tracks controls that are physically down right now, and `pressed` collects up to two
     * distinct controls since the last time every control was released.
     */
    private final ArrayList<String> held = new ArrayList<>();
    private final ArrayList<String> pressed = new ArrayList<>();
    private int seconds = SECONDS;
    /**
     * The countdown runs on the main looper, because it updates a view and cancels the dialog.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Decrements before checking. Starting from 5, the ticks show 4, 3, 2 and 1, and the
            // fifth tick reaches 0 and cancels, about five seconds after the dialog starts. The
            // cancel path calls `cancel()` rather than `finish`, so `done` is not called with a
            // value.
            if (--seconds <= 0) {
                cancel();
                return;
            }
            showCountdown();
            handler.postDelayed(this, 1000);
        }
    };

    PadCapture(Context context, String title, boolean together, Done done) {
        super(context);
        this.together = together;
        this.done = done;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(OnScreenEditor.rounded(
                OnScreenEditor.CARD, OnScreenEditor.LINE, OnScreenEditor.dp(context, 1), 0f));
        panel.setPadding(OnScreenEditor.dp(context, 20),
                OnScreenEditor.dp(context, 16),
                OnScreenEditor.dp(context, 20),
                OnScreenEditor.dp(context, 16));
        TextView heading = OnScreenEditor.label(context, title, 18, OnScreenEditor.TEXT);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        panel.addView(heading);
        TextView action = OnScreenEditor.label(context,
                together ? "Hold two buttons on the controller together." : "Press a button on the controller.",
                14, OnScreenEditor.TEXT_DIM);
        action.setPadding(0, OnScreenEditor.dp(context, 8), 0, 0);
        panel.addView(action);
        countdown = OnScreenEditor.label(context, "", 14, OnScreenEditor.TEXT_DIM);
        countdown.setPadding(0, OnScreenEditor.dp(context, 4), 0, OnScreenEditor.dp(context, 14));
        panel.addView(countdown);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button clear = OnScreenEditor.button(context, "Clear");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish("");
            }
        });
        buttons.addView(clear, new LinearLayout.LayoutParams(OnScreenEditor.dp(context, 120),
                OnScreenEditor.dp(context, 40)));
        Button cancel = OnScreenEditor.button(context, "Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                OnScreenEditor.dp(context, 120), OnScreenEditor.dp(context, 40));
        params.leftMargin = OnScreenEditor.dp(context, 8);
        buttons.addView(cancel, params);
        panel.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(panel, new ViewGroup.LayoutParams(OnScreenEditor.dp(context, 440),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        showCountdown();
        // The first tick is posted one second out, after the starting count has already been
        // shown.
        handler.postDelayed(tick, 1000);
    }

    @Override
    protected void onStop() {
        // Removing the pending tick stops the countdown from cancelling the dialog after it has
        // left the screen.
        handler.removeCallbacks(tick);
        super.onStop();
    }

    private void showCountdown() {
        countdown.setText("Nothing changes in " + seconds + " s.");
    }

    private void finish(String input) {
        // The dialog is dismissed before the callback runs, so `isShowing` is already false for
        // any events that arrive during or after `done`.
        dismiss();
        done.onDone(input);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String control = name(event);
        // Keys that map to no control, such as back or volume, go to normal dialog handling.
        if (control == null) return super.dispatchKeyEvent(event);
        // Any other action on a mapped key is consumed without changing state.
        if (event.getAction() == KeyEvent.ACTION_DOWN) press(control);
        else if (event.getAction() == KeyEvent.ACTION_UP) release(control);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are read here; all other motion goes to default handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) !=
                InputDevice.SOURCE_JOYSTICK || event.getAction() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(event);
        // Some controllers report triggers on the brake and gas axes, so the larger of each pair
        // is used.
        axis("l2", Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)) > PRESSED);
        axis("r2", Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)) > PRESSED);
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        axis("pad_left", x < -PRESSED);
        axis("pad_right", x > PRESSED);
        axis("pad_up", y < -PRESSED);
        axis("pad_down", y > PRESSED);
        return true;
    }

    private void axis(String control, boolean now) {
        // A press from motion is taken only while the dialog is showing, so joystick events that
        // arrive after `finish` cannot finish a second time.
        if (now && !held.contains(control) && isShowing()) press(control);
        else if (!now && held.contains(control)) release(control);
    }

    private void press(String control) {
        // Ignores repeated down events for a control that is already held, such as key
        // auto-repeat.
        if (held.contains(control)) return;
        held.add(control);
        // In single mode, the first new press finishes the dialog at once. In together mode, only
        // the first two distinct controls are recorded.
        if (!together) finish(control);
        else if (pressed.size() < 2 && !pressed.contains(control)) pressed.add(control);
    }

    private void release(String control) {
        // Nothing happens until the last held control is released in together mode while the
        // dialog is showing.
        if (!held.remove(control) || !held.isEmpty() || !together || !isShowing()) return;
        // A pair is accepted only once everything is let go. For example, holding l1, pressing r1,
        // then releasing both gives "l1,r1" in press order. A single press and release has only
        // one entry, so the list is cleared and collection starts over.
        if (pressed.size() == 2) finish(pressed.get(0) + "," + pressed.get(1));
        else pressed.clear();
    }

    private static boolean sendsNintendoPrints(InputDevice device) {
        // True only for a device with exactly this vendor and product id; a null device never
        // matches.
        return device != null && device.getVendorId() == 0x2022 &&
                device.getProductId() == 0x3001;
    }

    private static String name(KeyEvent event) {
        // For a matching device, A and B are swapped, and X and Y are swapped, before the names
        // are given.
        boolean swapDiamond = sendsNintendoPrints(event.getDevice());
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return swapDiamond ? "circle" : "cross";
            case KeyEvent.KEYCODE_BUTTON_B:
                return swapDiamond ? "cross" : "circle";
            case KeyEvent.KEYCODE_BUTTON_X:
                return swapDiamond ? "triangle" : "square";
            case KeyEvent.KEYCODE_BUTTON_Y:
                return swapDiamond ? "square" : "triangle";
            case KeyEvent.KEYCODE_BUTTON_L1: return "l1";
            case KeyEvent.KEYCODE_BUTTON_R1: return "r1";
            case KeyEvent.KEYCODE_BUTTON_L2: return "l2";
            case KeyEvent.KEYCODE_BUTTON_R2: return "r2";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "l3";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "r3";
            case KeyEvent.KEYCODE_BUTTON_START: return "options";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "back";
        }
        // Face and shoulder buttons are named for any source, but D-pad keys count only when they
        // come from a gamepad. Arrow keys from other sources fall through to normal handling.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)
            return null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return "pad_left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "pad_right";
            case KeyEvent.KEYCODE_DPAD_UP: return "pad_up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "pad_down";
        }
        return null;
    }

    /**
     * Reads the `inputs` array, the `layout` profile and the `together` flag. For example, inputs
     * ["l1","r1"] with layout "xbox" and together set gives "LB + RB".
     */
    static String text(JSONObject input) {
        JSONArray names = input.optJSONArray("inputs");
        // A missing or empty input list is shown as a single dash.
        if (names == null || names.length() == 0) return "\u2014";
        String[] layout = names(input.optString("layout"));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.length(); i++) {
            if (i > 0) text.append(input.optBoolean("together") ? " + " : ", ");
            text.append(text(layout, names.optString(i)));
        }
        return text.toString();
    }

    private static String text(String[] layout, String input) {
        // A name found in `ORDER` gets the profile's label. D-pad names get fixed text, and any
        // other name is shown as it is.
        for (int i = 0; i < ORDER.length; i++)
            if (ORDER[i].equals(input)) return layout[i + 1];
        switch (input) {
            case "pad_left": return "D-pad left";
            case "pad_right": return "D-pad right";
            case "pad_up": return "D-pad up";
            case "pad_down": return "D-pad down";
        }
        return input;
    }

    private static String[] names(String profile) {
        // The "auto" profile is resolved from the first non-virtual gamepad device in the device
        // list. It is "switch" for the matching id, "xbox" if the device name contains "Xbox", and
        // otherwise, or when no such device is found, "playstation".
        if ("auto".equals(profile)) {
            profile = "playstation";
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                if (device != null && !device.isVirtual() && (device.getSources() &
                        InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                    if (sendsNintendoPrints(device)) profile = "switch";
                    else if (device.getName().contains("Xbox")) profile = "xbox";
                    break;
                }
            }
        }
        for (String[] row : LAYOUTS)
            if (row[0].equals(profile)) return row;
        // Unknown profiles fall back to the last row.
        return LAYOUTS[LAYOUTS.length - 1];
    }
}

/*
 * Robolectric tests that start GR2portActivity in an 800 by 450 landscape configuration and read
 * GameLibrary's fields to see what reached the game. They cover pad buttons and stick bytes from
 * on-screen fingers, touches elsewhere, joystick axes and hats, the sprite sheet and its fade, and
 * the settings written by the controls' panel and layout editor. They also cover the generator
 * unpack and the recompile overlay. Each test begins from host(), and start() replaces any running
 * activity and idles the main looper so that posted work is done before the checks. Timed
 * behaviour is checked by moving only the main looper's clock.
 */
package io.github.ixnerio.gr2port;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class GR2portActivityTest {
    /**
     * Kept so that the next start can pause, stop and destroy the activity it drives.
     */
    private ActivityController<GR2portActivity> controller;
    private GR2portActivity game;

    /**
     * Host.storage resets GameLibrary and gives a fresh primary volume. storage/user is then
     * registered through UserFolder.moved with MOVED before any test starts the game.
     */
    @Before
    public void host() throws Exception {
        File storage = Host.storage();
        new File(storage, "user").mkdirs();
        UserFolder.moved(RuntimeEnvironment.getApplication(), new File(storage, "user"),
            UserFolder.Moved.MOVED);
    }

    /** Starts the game as Play does, after the one before has ended. */
    private void start() {
        // Destroying the previous activity first means only one game activity runs at a time.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GR2portActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), GR2portActivity.class)).setup();
        game = controller.get();
        // Idling runs what the activity posted while starting, so sprites and controls exist
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity's root layout is the first child of the content view; it holds the surface, the
     * controls and the recompile overlay.
     */
    private ViewGroup layout() {
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only direct children of the root layout are searched. The result is null when none is of
     * that kind, which the tests use to show that a view was not added.
     */
    private <T extends View> T child(Class<T> kind) {
        for (int i = 0; i < layout().getChildCount(); i++) {
            if (kind.isInstance(layout().getChildAt(i))) return kind.cast(layout().getChildAt(i));
        }
        return null;
    }

    /**
     * Builds a one-pointer event that carries a tool type, so finger and stylus can be told apart.
     * Pressure 1 and the touchscreen source make it read as a screen touch.
     */
    private static MotionEvent touch(int action, float x, float y, int tool) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = tool;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        long now = android.os.SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { properties },
            new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 3, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void finger(int action, float x, float y) {
        // Fingers go to the controls view, which passes on what it does not use.
        child(OnScreenControls.class).dispatchTouchEvent(touch(action, x, y, MotionEvent.TOOL_TYPE_FINGER));
    }

    @Test
    public void theGameStartsWithItsFoldersGeneratorJoystickHandlerAndControls() throws Exception {
        start();
        // Os.setenv does nothing here: what shows is that nothing failed on the way.
        assertTrue(ShadowLog.getLogsForTag("GR2port").isEmpty());
        assertNotNull(child(SDLSurface.class));
        assertNotNull(child(OnScreenControls.class));
        // A started game has built its sprite sheet.
        assertNotNull(GameLibrary.sheet);

        // With on set to 0, a restart adds no controls view.
        GameLibrary.settings.put("on", "0");
        start();
        assertNull(child(OnScreenControls.class));
        GameLibrary.settings.put("on", "1");
        // Settings marked damaged also leave the controls out, and the first GR2port log line says
        // why.
        GameLibrary.damaged = true;
        start();
        assertNull(child(OnScreenControls.class));
        assertEquals("Unreadable on screen controls' settings",
            ShadowLog.getLogsForTag("GR2port").get(0).msg);
    }

    @Test
    public void fingersOnControlsReachTheGameAsButtonsAndSticksAndElsewhereAsTouches() {
        start();
        // The D-pad's up arm, let go at once: still held for 40 ms.
        finger(MotionEvent.ACTION_DOWN, 100, 239);
        // The up arm sets bit 0x10 as soon as it is pressed.
        assertEquals(0x10, GameLibrary.padButtons);
        finger(MotionEvent.ACTION_UP, 100, 239);
        // Lifting does not clear the bit; it goes only once 40 ms of main-looper time has passed.
        assertEquals(0x10, GameLibrary.padButtons);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(0, GameLibrary.padButtons);
        // Up and right between two arms.
        finger(MotionEvent.ACTION_DOWN, 129, 251);
        // 0x30 is the up bit 0x10 together with 0x20, so a point between two arms presses both.
        assertEquals(0x30, GameLibrary.padButtons);
        finger(MotionEvent.ACTION_UP, 129, 251);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));

        // The left stick pushed far right stops at its travel.
        finger(MotionEvent.ACTION_DOWN, 240, 364);
        finger(MotionEvent.ACTION_MOVE, 440, 364);
        // Each of the four bytes rests at 0x80. The 200-pixel push moves only the low byte, and
        // that byte is clamped at 0xFF.
        assertEquals(0x808080FF, GameLibrary.padSticks);
        finger(MotionEvent.ACTION_UP, 440, 364);
        // Lifting the finger recentres every byte.
        assertEquals(0x80808080, GameLibrary.padSticks);

        // A point away from every control is passed on as a touch. Index 2 holds the action, and 3
        // and 4 hold the position divided by one less than the width and height: 400/799 and
        // 225/449, both about 0.5.
        finger(MotionEvent.ACTION_DOWN, 400, 225);
        float[] free = GameLibrary.touches.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, (int) free[2]);
        assertEquals(400f / 799, free[3], 1e-4);
        assertEquals(225f / 449, free[4], 1e-4);
        finger(MotionEvent.ACTION_UP, 400, 225);

        // A stylus goes to the game's surface.
        GameLibrary.touches.clear();
        // The stylus touches the same spot as the up arm but skips the pad. The surface records a
        // touch scaled by its own width, and no button is set.
        child(OnScreenControls.class).dispatchTouchEvent(
            touch(MotionEvent.ACTION_DOWN, 100, 239, MotionEvent.TOOL_TYPE_STYLUS));
        SDLSurface surface = child(SDLSurface.class);
        assertEquals(100f / surface.getWidth(), GameLibrary.touches.get(0)[3], 1e-4);
        assertEquals(0, GameLibrary.padButtons);
    }

    @Test
    public void theSpritesGoOverInOneSheetAndFadeAfterHideAfter() {
        start();
        int[] shown = GameLibrary.shown;
        // Twenty-one pad sprites and the closed handle, each six numbers.
        assertEquals(22 * 6, shown.length);
        // A fade of 1 means the sprites are fully shown right after start.
        assertEquals(1f, GameLibrary.fade, 0);
        // Each sprite's first four numbers are its x, y, width and height in the sheet. Every
        // rectangle must fit inside the sheet and be apart from each earlier one along at least
        // one axis.
        for (int i = 0; i < shown.length; i += 6) {
            assertTrue(shown[i] + shown[i + 2] <= GameLibrary.sheetWidth);
            assertTrue(shown[i + 1] + shown[i + 3] <= GameLibrary.sheetHeight);
            for (int j = 0; j < i; j += 6) {
                assertTrue("sprites overlap in the sheet", shown[i] >= shown[j] + shown[j + 2]
                    || shown[j] >= shown[i] + shown[i + 2] || shown[i + 1] >= shown[j + 1] + shown[j + 3]
                    || shown[j + 1] >= shown[i + 1] + shown[i + 3]);
            }
        }
        // A width with a single set bit is a power of two.
        assertEquals(0, Integer.bitCount(GameLibrary.sheetWidth) - 1);
        // The sheet holds one element per pixel.
        assertEquals(GameLibrary.sheetWidth * GameLibrary.sheetHeight, GameLibrary.sheet.length);

        // With the default settings the sprites have fully faded by 10.4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_400));
        assertEquals(0f, GameLibrary.fade, 0);
        // A touch brings them back, and they stay while a finger is down.
        finger(MotionEvent.ACTION_DOWN, 400, 225);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1f, GameLibrary.fade, 0);
        finger(MotionEvent.ACTION_UP, 400, 225);
        // Lifting the finger starts the countdown again, so 9 s later the sprites are still fully
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_000));
        assertEquals(1f, GameLibrary.fade, 0);

        // Hide After 0 never hides them.
        GameLibrary.settings.put("hide_after", "0");
        // The changed setting takes effect through a fresh start.
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1f, GameLibrary.fade, 0);
    }

    /** Opens the panel through the handle and the drawer. */
    private void panel() {
        // The drawer is found by its label. The handle sits beside it as the second child of their
        // parent, and clicking the handle makes the drawer visible.
        View drawer = Host.find(child(OnScreenControls.class), "On Screen Controls");
        ViewGroup top = (ViewGroup) drawer.getParent();
        top.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // The drawer itself opens the settings panel; idling runs what the click posted.
        drawer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SeekBar slider(View panel, int index) {
        // The sliders are children of the column that holds the Button Size row. index counts only
        // SeekBars, in child order.
        ViewGroup main = (ViewGroup) Host.find(panel, "Button Size").getParent().getParent();
        int found = 0;
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof SeekBar bar && found++ == index) return bar;
        }
        return null;
    }

    private static void step(SeekBar bar) {
        // One DPAD_RIGHT press moves the SeekBar up by its key increment, with no touch
        // coordinates involved.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void thePanelSavesItsSettingsAndTurnsTheControlsOff() {
        // A stored layout lets Reset Layout show later that it empties the setting.
        GameLibrary.settings.put("layout", "l1:500,9000,150");
        start();
        panel();
        OnScreenControls controls = child(OnScreenControls.class);
        // Sliders 0, 1 and 2 are size, opacity and hide-after, as the checks after Done show; Done
        // writes all three.
        step(slider(controls, 0));
        step(slider(controls, 1));
        step(slider(controls, 2));
        Host.click(controls, "Done");
        assertTrue(Integer.parseInt(GameLibrary.settings.get("size")) > 100);
        assertTrue(Integer.parseInt(GameLibrary.settings.get("opacity")) > 50);
        assertTrue(Integer.parseInt(GameLibrary.settings.get("hide_after")) > 10);

        panel();
        Host.click(controls, "Reset Layout");
        ViewGroup main = (ViewGroup) Host.find(controls, "Button Size").getParent().getParent();
        // The second child of the panel's main column is the on/off control. Turning it off and
        // pressing Done removes the controls, their sheet and the shown sprites.
        main.getChildAt(1).performClick();
        Host.click(controls, "Done");
        assertEquals("0", GameLibrary.settings.get("on"));
        assertEquals("", GameLibrary.settings.get("layout"));
        assertNull(child(OnScreenControls.class));
        assertNull(GameLibrary.sheet);
        assertNull(GameLibrary.shown);
        assertEquals("On Screen Controls are off. The launcher's settings turn them on again.",
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLayoutEditorSelectsDragsResizesAndSavesOnDone() {
        start();
        panel();
        OnScreenControls controls = child(OnScreenControls.class);
        Host.click(controls, "Edit Layout");
        // The editor is the last child added to the controls.
        View editor = controls.getChildAt(controls.getChildCount() - 1);
        // A drag that starts at the D-pad's place selects it and moves it, and the D-pad's name
        // then shows in the editor.
        Host.drag(editor, 100, 280, 200, 250);
        assertNotNull(Host.find(editor, "D-pad"));
        SeekBar size = null;
        // Climbs from the Size label until some ancestor's parent holds a SeekBar among its
        // children.
        for (View view = Host.find(editor, "Size"); size == null; view = (View) view.getParent()) {
            for (int i = 0; view.getParent() instanceof ViewGroup group && i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof SeekBar bar) size = bar;
            }
        }
        step(size);
        // The size label reads progress plus 50, followed by a percent sign.
        assertNotNull(Host.find(editor, size.getProgress() + 50 + "%"));
        // Cancel leaves the stored layout empty.
        Host.click(editor, "Cancel");
        assertEquals("", GameLibrary.settings.get("layout"));

        panel();
        Host.click(controls, "Edit Layout");
        editor = controls.getChildAt(controls.getChildCount() - 1);
        Host.drag(editor, 100, 280, 200, 250);
        Host.click(editor, "Reset");
        // Reset clears the pad's layout string inside the editor before anything is saved.
        assertEquals("", ((OnScreenPad) ((ViewGroup) editor).getChildAt(0)).getLayout());
        Host.drag(editor, 100, 280, 200, 250);
        Host.click(editor, "Done");
        // The D-pad was dropped at 200,250 on the 800 by 450 screen. Its entry reads 2500 and
        // 5556, that point in ten-thousandths of each side, and size 100.
        assertTrue(GameLibrary.settings.get("layout").startsWith("dpad:2500,5556,100;"));
        // Done also takes the editor out of the window.
        assertFalse(editor.isAttachedToWindow());
    }

    @Test
    public void theGeneratorUnpacksOncePerDigest() throws Exception {
        start();
        File home = new File(game.getFilesDir(), "recompiler");
        // The first call unpacks into the recompiler folder and writes digest.txt as a copy of the
        // recompiler.txt asset.
        assertTrue(game.unpackGenerator());
        assertTrue(new File(home, "README.txt").isFile());
        assertTrue(new File(home, "toolchain/bin").isDirectory());
        byte[] digest;
        try (var in = game.getAssets().open("recompiler.txt")) {
            digest = in.readAllBytes();
        }
        assertArrayEquals(digest, Files.readAllBytes(new File(home, "digest.txt").toPath()));

        // A stray file survives a second call while digest.txt matches the asset, which shows that
        // nothing was unpacked again.
        File stale = new File(home, "stale.txt");
        stale.createNewFile();
        assertTrue(game.unpackGenerator());
        assertTrue(stale.exists());
        // A changed digest makes the next call clear the folder and unpack afresh, so the stray
        // file goes and the digest is rewritten.
        Files.write(new File(home, "digest.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        assertTrue(game.unpackGenerator());
        assertFalse(stale.exists());
        assertArrayEquals(digest, Files.readAllBytes(new File(home, "digest.txt").toPath()));
    }

    @Test
    public void theRecompilationOverlayShowsUpdatesCancelsAndHides() {
        start();
        // An update sent before show is dropped, so its text never appears.
        game.recompileUpdate("early".getBytes(StandardCharsets.UTF_8), 10);
        game.recompileShow("Recompiling".getBytes(StandardCharsets.UTF_8));
        Recompile overlay = child(Recompile.class);
        assertNotNull(Host.find(overlay, "Recompiling"));
        assertNull(Host.find(overlay, "early"));
        // Progress 250 makes the bar determinate; the bar is the third child beside the status
        // text.
        game.recompileUpdate("Scanning".getBytes(StandardCharsets.UTF_8), 250);
        ProgressBar bar = (ProgressBar) ((ViewGroup) Host.find(overlay, "Scanning").getParent())
            .getChildAt(2);
        assertFalse(bar.isIndeterminate());
        assertEquals(250, bar.getProgress());
        // A negative progress switches the bar to indeterminate.
        game.recompileUpdate("Linking".getBytes(StandardCharsets.UTF_8), -1);
        assertTrue(bar.isIndeterminate());
        assertNotNull(Host.find(overlay, "Linking"));

        // The overlay's Cancel sets the flag, and hide clears it again.
        assertFalse(game.recompileCancelled());
        Host.click(overlay, "Cancel");
        assertTrue(game.recompileCancelled());
        game.recompileHide();
        assertNull(child(Recompile.class));
        assertFalse(game.recompileCancelled());
        // Once the overlay is hidden, an update does not bring it back.
        game.recompileUpdate("late".getBytes(StandardCharsets.UTF_8), 20);
        assertNull(child(Recompile.class));
    }

    @Test
    public void aJoysticksMoveReachesTheGameAsAxesAndHats() throws Exception {
        // Device 7 is both joystick and gamepad, and it is registered with the input manager
        // before the game starts.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad")
            .setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD).build();
        // addMotionRange is not public, so reflection gives the device the four axis ranges the
        // game reads.
        Method range = InputDevice.class.getDeclaredMethod("addMotionRange", int.class, int.class,
            float.class, float.class, float.class, float.class, float.class);
        range.setAccessible(true);
        range.invoke(pad, MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        range.invoke(pad, MotionEvent.AXIS_GAS, InputDevice.SOURCE_JOYSTICK, 0f, 255f, 0f, 0f, 0f);
        range.invoke(pad, MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        range.invoke(pad, MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(
            android.hardware.input.InputManager.class)).addInputDevice(pad);
        start();

        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_GAS, 255f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
        game.dispatchGenericMotionEvent(Host.joystick(7, coords));
        // Each axis entry holds the device, the axis index and the value. X at 0.5 stays 0.5, and
        // gas at 255 of its 0 to 255 range arrives as 1. The hat entry holds the device, hat index
        // 0, and x and y as -1 and 1.
        assertArrayEquals(new float[] { 7, 0, 0.5f }, GameLibrary.axes.get(0), 1e-6f);
        assertArrayEquals(new float[] { 7, 1, 1f }, GameLibrary.axes.get(1), 1e-6f);
        assertArrayEquals(new float[] { 7, 0, -1, 1 }, GameLibrary.hats.get(0), 0);
    }
}

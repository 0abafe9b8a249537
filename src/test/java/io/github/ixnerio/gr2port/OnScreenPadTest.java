/*
 * Tests the on-screen gamepad view at an 800 by 450 pixel size, driving it with synthetic
 * single-finger touches and recording what its listener reports. The listener copies the
 * held-button mask and the packed stick value into fields, and appends each touch that hits no
 * control as phase, x, y and force. The tests cover how the layout string is parsed, clamped and
 * read back, the button masks the d-pad, face buttons and other controls produce, and how far a
 * stick is grabbed and deflected.
 */
package io.github.ixnerio.gr2port;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnScreenPadTest {
    /**
     * Rebuilt before each test, so no layout or listener carries over between tests.
     */
    private OnScreenPad pad;
    /**
     * The latest values passed to onPad: a bitmask of held buttons, and the stick value with one
     * byte per axis.
     */
    private int buttons, sticks;
    /**
     * One entry per free touch event, in arrival order; the phase is stored as a float next to the
     * coordinates.
     */
    private final List<float[]> free = new ArrayList<>();

    @Before
    public void pad() {
        pad = new OnScreenPad(RuntimeEnvironment.getApplication());
        // Gives the view its size, so controls placed in layout units land on pixel positions.
        pad.layout(0, 0, 800, 450);
        pad.setListener(new OnScreenPad.Listener() {
            @Override public void onPad(int held, int at) { buttons = held; sticks = at; }
            @Override public void onFree(int id, int finger, int phase, float x, float y, float force) {
                free.add(new float[] { phase, x, y, force });
            }
            @Override public void onSelect(int slot) { }
        });
    }

    private void touch(int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Each event is a single pointer; the last argument is the meta state, set to none.
        pad.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The buttons that a finger put down at a place presses. */
    private int tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Read while the finger is still down, because lifting it reports the buttons again.
        int pressed = buttons;
        touch(MotionEvent.ACTION_UP, x, y);
        return pressed;
    }

    @Test
    public void theLayoutStringPlacesClampsSkipsAndReadsBack() {
        // A new pad starts with no custom layout and reads back as the empty string.
        assertEquals("", pad.getLayout());
        // This mixes good and bad entries: an unknown name, an entry with two numbers, a
        // non-numeric x and an entry with no values, to check that bad entries are skipped while
        // good ones still apply.
        pad.setLayout("l1:500,9000,150;nothing:1,2,3;r1:1,2;face:x,5000,100;dpad:2500,5000,999;l2");
        assertEquals(150, pad.getScale(OnScreenPad.L1));
        // The d-pad asked for 999 and is held to 200.
        assertEquals(200, pad.getScale(OnScreenPad.DPAD));
        // R1's entry had only two numbers, and the scale reads 100.
        assertEquals(100, pad.getScale(OnScreenPad.R1));
        String layout = pad.getLayout();
        // The d-pad entry comes first in what is read back, whatever order it was given in.
        assertTrue(layout, layout.startsWith("dpad:2500,5000,200;"));
        assertTrue(layout, layout.contains(";l1:500,9000,150;"));
        // Both coordinates and the scale are below or above their allowed range here.
        pad.setLayout("l1:-500,20000,10");
        assertEquals(50, pad.getScale(OnScreenPad.L1));
        // Coordinates clamp to 0 through 10000, so -500 becomes 0 and 20000 becomes 10000; a scale
        // of 10 rises to the minimum of 50.
        assertTrue(pad.getLayout().contains(";l1:0,10000,50;"));

        OnScreenPad again = new OnScreenPad(RuntimeEnvironment.getApplication());
        again.layout(0, 0, 800, 450);
        // Feeding one pad's layout to another and reading it back must give the same text.
        again.setLayout(pad.getLayout());
        assertEquals(pad.getLayout(), again.getLayout());
        // An empty string clears the custom layout again.
        pad.setLayout("");
        assertEquals("", pad.getLayout());
    }

    /**
     * Each arm is one bit: 0x10 up, 0x20 right, 0x40 down, 0x80 left; a diagonal ORs two of them,
     * so up-right is 0x10 | 0x20 = 0x30.
     */
    @Test
    public void theDPadPressesItsArmsAndTwoOnADiagonal() {
        // Its centre is at 100, 280; the arms are up, right, down and left.
        assertEquals(0x10, tap(100, 239));
        assertEquals(0x20, tap(141, 280));
        assertEquals(0x40, tap(100, 321));
        assertEquals(0x80, tap(59, 280));
        // These points are 29 pixels off the centre on both axes, about 41 pixels away, the same
        // distance as the single-arm taps.
        assertEquals(0x30, tap(129, 251));
        assertEquals(0x90, tap(71, 251));
        assertEquals(0xC0, tap(71, 309));
        // The dead centre presses nothing and is no free touch; past the reach is free.
        assertEquals(0, tap(100, 282));
        // A touch 2 pixels from the centre is taken by the d-pad, so nothing reaches onFree.
        assertTrue(free.isEmpty());
        // This touch is 85 pixels above the centre, outside the d-pad, so its down and up both
        // arrive as free touches.
        assertEquals(0, tap(100, 195));
        assertEquals(2, free.size());
    }

    @Test
    public void theFaceButtonsAndShoulders() {
        // The face buttons sit around 700, 280.
        assertEquals(0x1000, tap(700, 234));
        assertEquals(0x2000, tap(746, 280));
        assertEquals(0x4000, tap(700, 326));
        assertEquals(0x8000, tap(654, 280));
        // These taps near the top edge each land on another control whose mask is a single bit.
        assertEquals(0x0400, tap(60, 78));
        assertEquals(0x0100, tap(60, 30));
        assertEquals(0x0100_0000, tap(300, 34));
        assertEquals(0x0010_0000, tap(400, 48));
    }

    @Test
    public void aStickIsGrabbedNearItsRingAndCappedAtItsTravel() {
        // The left stick sits at 240, 364, with a ring of 58 grabbed up to 69.6 away.
        touch(MotionEvent.ACTION_DOWN, 240 - 69, 364);
        // Each byte rests at 0x80. The left stick's x is the low byte: a touch 69 pixels left,
        // beyond the ring, caps at full left, 0x01.
        assertEquals(0x80808001, sticks);
        // After a move the deflection is measured from the stick's centre, not from where the
        // finger went down, so x returns to 0x80 here.
        touch(MotionEvent.ACTION_MOVE, 240, 364 + 20);
        // The second byte is the left stick's y; 20 pixels down reads 0xC0, which is 0x80 plus
        // 0x40.
        assertEquals(0x8080C080, sticks);
        touch(MotionEvent.ACTION_MOVE, 240, 364 - 400);
        // 400 pixels up is far past the travel, so y caps at 0x01.
        assertEquals(0x80800180, sticks);
        touch(MotionEvent.ACTION_UP, 240, 0);
        // Lifting the finger returns every axis to rest.
        assertEquals(OnScreenPad.REST, sticks);

        free.clear();
        // 75 pixels is beyond the 69.6 pixel reach, so the stick is not grabbed and the touch is
        // free.
        touch(MotionEvent.ACTION_DOWN, 240 - 75, 364);
        touch(MotionEvent.ACTION_UP, 240 - 75, 364);
        assertEquals(OnScreenPad.REST, sticks);
        assertEquals(2, free.size());
        // Free x is normalised by the width minus one: 165 / 799 is about 0.2065.
        assertEquals(165f / 799, free.get(0)[1], 1e-4);
        assertEquals(MotionEvent.ACTION_UP, (int) free.get(1)[0]);
    }
}

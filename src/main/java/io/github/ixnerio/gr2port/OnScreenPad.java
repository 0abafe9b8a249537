/*
 * Turns multi-touch input into a packed gamepad state, button bits plus four stick bytes, and
 * paints the controls that produce it. onTouchEvent gives each pointer id a role as it lands
 * through roleAt and stores its position. After every event it calls update, which rebuilds the
 * button mask and stick tilts from all live fingers and calls Listener.onPad only when they
 * differ; fingers on no control go to Listener.onFree instead. Control places are kept as view
 * fractions and scales, and place turns them into the pixel centres and per-control units that hit
 * testing, drawing and sprite boxes all read, so place must run after any change to layout, size
 * or scale. In edit mode touches drag controls, and with a Painter set the view draws nothing
 * itself and hands out sprite ids and boxes through showing, spriteBox and drawSprite.
 */
package io.github.ixnerio.gr2port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.Arrays;

/**
 * The touch controls as one surface: D-pad, the four face buttons, the two sticks,
 * the shoulder and system buttons and the touchpad click.
 *
 * Each finger gets a role when it goes down and keeps it until it lifts. A finger that
 * lands on no control is a free touch and is reported with coordinates relative to
 * this view. The controls are painted by the view itself, or as sprites through a
 * {@link Painter} when one is set.
 */
final class OnScreenPad extends View {
    /**
     * Receives the pad as button bits and four packed stick bytes, free touches as MotionEvent
     * actions with coordinates of about 0 to 1 across the view and pressure capped at 1, and, in
     * edit mode, the slot of the control picked up.
     */
    interface Listener {
        void onPad(int buttons, int sticks);
        void onFree(int device, int finger, int action, float x, float y, float pressure);
        void onSelect(int slot);
    }

    /**
     * Slot indices; every per-control array below is indexed in this order, so a new control needs
     * an entry at the same position in each of them and a higher COUNT.
     */
    static final int DPAD = 0;
    static final int FACE = 1;
    static final int LEFT_STICK = 2;
    static final int RIGHT_STICK = 3;
    static final int L1 = 4;
    static final int L2 = 5;
    static final int R1 = 6;
    static final int R2 = 7;
    static final int L3 = 8;
    static final int R3 = 9;
    static final int SHARE = 10;
    static final int OPTIONS = 11;
    static final int TOUCHPAD = 12;
    static final int COUNT = 13;
    static final String[] NAMES = {
            "D-pad", "Face Buttons", "Left Stick", "Right Stick",
            "L1", "L2", "R1", "R2", "L3", "R3", "SHARE", "OPTIONS", "Touchpad Button"
    };
    /**
     * Bounds in percent for a control's scale read from a saved layout; a parsed 30 becomes 50 and
     * a parsed 500 becomes 200.
     */
    static final int SCALE_LOW = 50;
    static final int SCALE_HIGH = 200;

    /**
     * Role of a finger that landed on no control; it shares the roles table with NONE, BUTTON and
     * STICK below.
     */
    private static final int FREE = 1;

    // Sprite ids for the overlay. Each part has a released sprite and, one id higher,
    // a pressed one; the stick rings have only one each.
    static final int SPRITES = 40;
    /**
     * Sprite id bases: ids 0 to 7 are the four D-pad arms, 8 to 15 the face buttons, 16 and 17 the
     * two rings, 18 to 21 the nubs, and 22 to 39 the nine buttons from L1 to TOUCHPAD, so the last
     * id is SPRITES minus one.
     */
    private static final int SPRITE_FACE = 8;
    private static final int SPRITE_RING = 16;
    private static final int SPRITE_NUB = 18;
    private static final int SPRITE_BUTTON = 22;

    // Every stick axis at its centre, 128.
    static final int REST = 0x80808080;

    // Keys of the saved layout string.
    private static final String[] KEYS = {
            "dpad", "face", "left_stick", "right_stick", "l1", "l2", "r1", "r2",
            "l3", "r3", "share", "options", "touchpad"
    };
    private static final String[] LABELS = {
            null, null, null, null, "L1", "L2", "R1", "R2", "L3", "R3", "SHARE", "OPTIONS", null
    };
    // Half sizes in dp at scale 100.
    private static final float[] HALF_WIDTH = {
            62, 72, 58, 58, 38, 38, 38, 38, 20, 20, 31, 35, 50
    };
    /**
     * With HALF_WIDTH this gives the box in dp used when a finger lands, when edit mode picks a
     * control and when a rectangular button is drawn; the D-pad's 62 reaches the outer edge of its
     * arms, 41 plus 20.
     */
    private static final float[] HALF_HEIGHT = {
            62, 72, 58, 58, 20, 20, 20, 20, 20, 20, 13, 13, 22
    };
    // Corner radius; the face buttons are circles and use the half size.
    private static final float[] CORNER = {0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 13, 13, 10};
    /**
     * Label text size in dp, scaled with the control; zero where LABELS has no text.
     */
    private static final float[] TEXT = {0, 0, 0, 0, 16, 16, 16, 16, 13, 13, 10, 10, 0};

    /**
     * Distance in dp from the D-pad centre to each arm's centre, along AROUND_X and AROUND_Y.
     */
    private static final float DPAD_OFFSET = 41f;
    /**
     * Full stick deflection in dp: a finger this far from the ring centre gives a tilt of 1, and
     * the nub is drawn shifted by tilt times this distance.
     */
    private static final float STICK_TRAVEL = 40f;
    /**
     * A free stick is grabbed within 58 × 1.2 = 69.6 dp of its centre, before any button is
     * tested.
     */
    private static final float STICK_GRAB = 1.2f;   // times its drawn radius, comfort margin
    // Extra reach around the rectangular buttons.
    private static final float BUTTON_SLOP = 6f;
    /**
     * A face button is hit within 26 × 1.3 = 33.8 dp of its circle centre, which sits 46 dp from
     * the cluster centre.
     */
    private static final float FACE_RADIUS = 26f;
    private static final float FACE_OFFSET = 46f;
    private static final float FACE_SLOP = 1.3f;
    // The D-pad is pressed only between these two radii.
    private static final float DPAD_REST = 9f;
    /**
     * DPAD_REST leaves a dead centre of 9 dp, while DPAD_REACH lets a touch up to 76 dp out press
     * an arm, past the 62 dp box that is drawn.
     */
    private static final float DPAD_REACH = 76f;
    /**
     * Half size in dp of each drawn square arm.
     */
    private static final float DPAD_ARM = 20f;
    /**
     * Outline stroke width in dp before scaling; spriteBox pads each box by half of it.
     */
    private static final float LINE = 2.2f;
    private static final float STICK_RADIUS = 58f;
    private static final float STICK_NUB = 27f;

    /**
     * Direction per index in screen coordinates, y growing downward: 0 up, 1 right, 2 down, 3
     * left; D-pad arms, face buttons and their bits all follow this order.
     */
    private static final float[] AROUND_X = {0f, 1f, 0f, -1f};
    private static final float[] AROUND_Y = {-1f, 0f, 1f, 0f};

    /**
     * A stick role is STICK plus 0 for left or 1 for right, so any role of STICK or more means a
     * stick.
     */
    private static final int NONE = 0;
    private static final int BUTTON = 2;
    private static final int STICK = 3;  // plus the stick's side

    /**
     * Bits by direction index: D-pad up, right, down, left, and face buttons top, right, bottom,
     * left.
     */
    private static final int DPAD_BITS[] = {0x0010, 0x0020, 0x0040, 0x0080};
    private static final int FACE_BITS[] = {0x1000, 0x2000, 0x4000, 0x8000};
    private static final int BIT_L1 = 0x0400, BIT_R1 = 0x0800;
    private static final int BIT_L2 = 0x0100, BIT_R2 = 0x0200;
    private static final int BIT_L3 = 0x0002, BIT_R3 = 0x0004;
    private static final int BIT_SHARE = 0x0100_0000, BIT_OPTIONS = 0x0008, BIT_TOUCHPAD = 0x0010_0000;
    /**
     * Names for the FACE_BITS values in direction order, matching the symbols drawn at top, right,
     * bottom and left.
     */
    private static final int BIT_TRIANGLE = 0x1000, BIT_CIRCLE = 0x2000;
    private static final int BIT_CROSS = 0x4000, BIT_SQUARE = 0x8000;
    /**
     * Bit per slot for the rectangular buttons; zero for the D-pad, face buttons and sticks, whose
     * bits come from buttonsAt instead.
     */
    private static final int[] BITS = {
            0, 0, 0, 0, BIT_L1, BIT_L2, BIT_R1, BIT_R2, BIT_L3, BIT_R3,
            BIT_SHARE, BIT_OPTIONS, BIT_TOUCHPAD
    };

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Pixels per dp of the display, read once when the view is built.
     */
    private final float density;

    /**
     * Told of changes once it takes over drawing: onLook after places, sizes or opacity change,
     * onShown when only pressed buttons or stick tilts change.
     */
    interface Painter {
        void onShown();
        void onLook();
    }

    private Listener listener;
    private Painter painter;
    /**
     * Which slots have a saved place in partX and partY; an unplaced slot takes its default spot
     * from place, which follows the safe area and the shared size.
     */
    private final boolean[] placed = new boolean[COUNT];
    private final float[] partX = new float[COUNT];      // place, as a fraction of the view
    private final float[] partY = new float[COUNT];
    private final int[] scale = new int[COUNT];          // percent of the default size
    private final float[] centreX = new float[COUNT];    // at the current place, in pixels
    private final float[] centreY = new float[COUNT];
    /**
     * Example: density 3, size 100 and scale 150 make a unit of 4.5 pixels per dp.
     */
    private final float[] unit = new float[COUNT];       // size times that control's scale
    private int size = 100;                              // percent, shared, for every scale
    /**
     * Alpha multiplier for play; edit mode draws at full opacity.
     */
    private float opacity = 0.5f;
    private boolean editing;
    // Scratch box filled by spriteBox() for show().
    private final int[] spriteAt = new int[4];

    /**
     * Per pointer id from 0 to 31: the finger's role, its device and last position; ids outside
     * that range are ignored by every touch path.
     */
    private final int[] roles = new int[32];
    private final int[] devices = new int[32];
    private final float[] touchX = new float[32];
    private final float[] touchY = new float[32];
    /**
     * Last reported button mask and packed sticks, which update compares against before calling
     * onPad.
     */
    private int buttons;
    private int sticks = REST;
    /**
     * Last stick tilts, each component in -1..1 and each vector at most length 1; newX and newY
     * are scratch arrays that update fills before comparing.
     */
    private final float[] tiltX = new float[2];
    private final float[] tiltY = new float[2];
    private final float[] newX = new float[2];
    private final float[] newY = new float[2];

    /**
     * -1 means no control; dragX and dragY keep the offset from finger to control centre so a
     * dragged control does not jump under the finger.
     */
    private int selected = -1;
    private int dragged = -1;
    private float dragX;
    private float dragY;

    OnScreenPad(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        fill.setStyle(Paint.Style.FILL);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Every scale starting at 100 keeps the layout default until setLayout or setScale changes
        // it.
        for (int i = 0; i < COUNT; i++) scale[i] = 100;
        setFocusable(false);
    }

    void setListener(Listener value) {
        listener = value;
    }

    void setPainter(Painter value) {
        painter = value;
        // Marking the view as not drawing while a painter is set lets the framework skip onDraw;
        // clearing the painter brings self drawing back.
        setWillNotDraw(painter != null);
    }

    // Without a painter the view redraws itself; with one, the painter is told whether
    // the look changed or only the state that is shown.
    private void changed(boolean look) {
        if (painter == null) invalidate();
        else if (look) painter.onLook();
        else painter.onShown();
    }

    /**
     * Reads semicolon-separated entries key:x,y,scale with x and y in ten-thousandths of the view;
     * l1:5000,2500,150 puts L1 mid-width, a quarter down, at scale 150. Every slot is reset first,
     * so missing keys fall back to defaults, an empty string gives the default layout, and a later
     * entry for a key overrides an earlier one. value must not be null.
     */
    void setLayout(String value) {
        for (int i = 0; i < COUNT; i++) {
            placed[i] = false;
            scale[i] = 100;
        }
        for (String part : value.split(";")) {
            int colon = part.indexOf(':');
            String[] field = colon < 0 ? new String[0] : part.substring(colon + 1).split(",");
            int slot = colon < 0 ? -1 : Arrays.asList(KEYS).indexOf(part.substring(0, colon));
            // An entry without a colon, with an unknown key or without exactly three fields is
            // skipped.
            if (slot < 0 || field.length != 3) continue;
            // A field that fails to parse leaves the slot unplaced, so its default spot is used
            // even if partX was already written.
            try {
                partX[slot] = Integer.parseInt(field[0]) / 10000f;
                partY[slot] = Integer.parseInt(field[1]) / 10000f;
                scale[slot] = Math.max(
                        SCALE_LOW, Math.min(SCALE_HIGH, Integer.parseInt(field[2])));
                placed[slot] = true;
            } catch (NumberFormatException ignored) {
            }
        }
        place();
    }

    // Empty while the layout is the default or the view has no size yet.
    String getLayout() {
        // Every slot is written from its current pixel centre, placed or not, so reading the
        // string back turns default spots into placed ones; rounding costs at most half a
        // ten-thousandth of the view per axis.
        if (isDefaultLayout() || getWidth() == 0 || getHeight() == 0) return "";
        StringBuilder layout = new StringBuilder();
        for (int slot = 0; slot < COUNT; slot++) {
            if (slot > 0) layout.append(';');
            layout.append(KEYS[slot]).append(':');
            layout.append(Math.round(centreX[slot] / getWidth() * 10000f)).append(',');
            layout.append(Math.round(centreY[slot] / getHeight() * 10000f)).append(',');
            layout.append(scale[slot]);
        }
        return layout.toString();
    }

    /**
     * The shared size is not part of the layout, so only placement and per-control scale count.
     */
    private boolean isDefaultLayout() {
        for (int slot = 0; slot < COUNT; slot++) {
            if (placed[slot] || scale[slot] != 100) return false;
        }
        return true;
    }

    // Percent applied to every control on top of its own scale.
    void setSize(int value) {
        // A new size rescales every control and moves default spots; placed controls keep their
        // fractions of the view.
        size = value;
        place();
    }

    void setOpacity(float value) {
        opacity = value;
        changed(true);
    }

    void setEditing(boolean value) {
        // Releasing first makes fingers held across the switch report an empty pad, and free
        // touches get a cancel.
        release();
        editing = value;
        selected = -1;
        dragged = -1;
        invalidate();
    }

    int getScale(int slot) {
        return scale[slot];
    }

    void setScale(int slot, int value) {
        scale[slot] = value;
        place();
    }

    /**
     * Default spots are measured in dp from the edges of the cutout's safe area and scaled by
     * size; placed controls use their fraction of the whole view, and both are clamped into it.
     * Example: density 3, size 100, a 2400 px wide view with no cutout: the D-pad centre is 100 ×
     * 3 = 300 px from the left, the right stick at 2400 − 720 = 1680.
     */
    private void place() {
        float width = getWidth();
        float height = getHeight();
        // Before the view is attached this is null, and the whole view counts as safe.
        WindowInsets insets = getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;
        if (cutout != null) {
            left += cutout.getSafeInsetLeft();
            top += cutout.getSafeInsetTop();
            right -= cutout.getSafeInsetRight();
            bottom -= cutout.getSafeInsetBottom();
        }
        // Pixels per dp at the shared size; each control's unit multiplies in its own scale on
        // top.
        float perDp = density * size / 100f;
        float mid = (left + right) / 2;
        float[] defaultX = {
                left + 100 * perDp, right - 100 * perDp,
                left + 240 * perDp, right - 240 * perDp,
                left + 60 * perDp, left + 60 * perDp, right - 60 * perDp, right - 60 * perDp,
                mid - 36 * perDp, mid + 36 * perDp, mid - 100 * perDp, mid + 104 * perDp, mid
        };
        float[] defaultY = {
                bottom - 170 * perDp, bottom - 170 * perDp, bottom - 86 * perDp, bottom - 86 * perDp,
                top + 78 * perDp, top + 30 * perDp, top + 78 * perDp, top + 30 * perDp,
                bottom - 32 * perDp, bottom - 32 * perDp, top + 34 * perDp, top + 34 * perDp,
                top + 48 * perDp
        };
        for (int i = 0; i < COUNT; i++) {
            unit[i] = perDp * scale[i] / 100;
            // Clamping keeps each centre inside the view after it shrinks, though a centre on the
            // edge leaves half the control outside.
            centreX[i] = Math.max(0, Math.min(width,
                    placed[i] ? partX[i] * width : defaultX[i]));
            centreY[i] = Math.max(0, Math.min(height,
                    placed[i] ? partY[i] * height : defaultY[i]));
        }
        // Places and sizes changed, so a painter gets onLook.
        changed(true);
    }

    /**
     * Freezes every control at its current pixel spot as a view fraction, so once one control is
     * dragged the others stop following default spots, and a later setSize changes their sizes but
     * not their places. Before the view has a size nothing is done, which avoids dividing by zero.
     */
    private void keepPlaces() {
        if (getWidth() == 0 || getHeight() == 0) return;
        for (int i = 0; i < COUNT; i++) {
            placed[i] = true;
            partX[i] = centreX[i] / getWidth();
            partY[i] = centreY[i] / getHeight();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new view size moves default spots and maps placed fractions to new pixels.
        place();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window insets, and with them the cutout, are only known once attached.
        place();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode touches only move controls and never reach the pad state or onFree.
        if (editing) { edit(event); return true; }

        int action = event.getActionMasked();
        int which = event.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The role is fixed here by where the finger lands and kept until it lifts, so a
                // finger sliding from free space onto a button stays free.
                int id = event.getPointerId(which);
                if (id >= 0 && id < roles.length) {
                    touchX[id] = event.getX(which);
                    touchY[id] = event.getY(which);
                    devices[id] = event.getDeviceId();
                    roles[id] = roleAt(touchX[id], touchY[id]);
                    // hand reports the down only when the role just chosen is FREE.
                    hand(event, which, MotionEvent.ACTION_DOWN);
                }
                break;
            } case MotionEvent.ACTION_MOVE: {
                // Only pointers with a role are refreshed; update reads the new positions of
                // button and stick fingers.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    if (id < 0 || id >= roles.length || roles[id] == NONE) continue;
                    touchX[id] = event.getX(i);
                    touchY[id] = event.getY(i);
                    hand(event, i, MotionEvent.ACTION_MOVE);
                }
                break;
            } case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(which);
                if (id >= 0 && id < roles.length) {
                    // The up is reported before the role is cleared, because hand only reports
                    // fingers whose role is FREE.
                    hand(event, which, MotionEvent.ACTION_UP);
                    roles[id] = NONE;
                }
                break;
            } default:
                if (action == MotionEvent.ACTION_CANCEL) {
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        hand(event, i, MotionEvent.ACTION_CANCEL);
                    }
                    Arrays.fill(roles, NONE);
                }
                break;
        }
        // Each event ends with one recompute of buttons and sticks over all fingers.
        update();
        // Returning true on a down keeps the rest of the gesture, later pointers included, coming
        // to this view.
        return true;
    }

    /**
     * x and y are divided by the size minus one, so pixel column 0 maps to 0 and the last column
     * to 1; a view 0 or 1 pixel wide reports 0.5. Pressure above 1 is capped.
     */
    private void hand(MotionEvent event, int which, int action) {
        int id = event.getPointerId(which);
        if (id < 0 || id >= roles.length || roles[id] != FREE || listener == null) return;
        float x = getWidth() > 1 ? event.getX(which) / (getWidth() - 1) : 0.5f;
        float y = getHeight() > 1 ? event.getY(which) / (getHeight() - 1) : 0.5f;
        listener.onFree(event.getDeviceId(), id, action, x, y,
                Math.min(event.getPressure(which), 1));
    }

    /**
     * Order of priority: a stick no other finger holds, then any spot that presses a button, then
     * anywhere inside the D-pad or face boxes, else FREE. A second finger on a stick that is
     * already held falls through to buttons or a free touch.
     */
    private int roleAt(float x, float y) {
        for (int side = 0; side < 2; side++) {
            int slot = LEFT_STICK + side;
            boolean taken = false;
            for (int role : roles) taken |= role == STICK + side;
            if (!taken && Math.hypot(x - centreX[slot], y - centreY[slot])
                    <= STICK_RADIUS * STICK_GRAB * unit[slot]) {
                return STICK + side;
            }
        }
        if (buttonsAt(x, y) != 0) return BUTTON;
        // A finger landing in the D-pad dead centre or between face circles presses nothing yet
        // takes the BUTTON role, so it can slide onto a button and is never reported as a free
        // touch.
        for (int slot = 0; slot <= FACE; slot++) {
            if (Math.abs(x - centreX[slot]) <= HALF_WIDTH[slot] * unit[slot]
                    && Math.abs(y - centreY[slot]) <= HALF_HEIGHT[slot] * unit[slot]) {
                return BUTTON;
            }
        }
        return FREE;
    }

    /**
     * Returns every bit the point presses; one point can press several, as on a D-pad diagonal or
     * where moved controls overlap.
     */
    private int buttonsAt(float x, float y) {
        int held = 0;

        // Angular sectors between the rest and reach radii; a diagonal presses two arms.
        double distance = Math.hypot(x - centreX[DPAD], y - centreY[DPAD]);
        if (distance >= DPAD_REST * unit[DPAD] && distance <= DPAD_REACH * unit[DPAD]) {
            // atan2 of (dx, −dy) gives degrees clockwise from straight up; dividing by 45 and
            // rounding picks one of eight sectors with 0 centred on up, and & 7 turns the −1 of
            // up-left into 7. A touch at 40° gives floor(0.89 + 0.5) = 1, pressing right through
            // (1 + 1) / 2 = 1 and, sector 1 being odd, up through 1 / 2 = 0.
            int sector = (int) Math.floor(Math.toDegrees(
                    Math.atan2(x - centreX[DPAD], centreY[DPAD] - y)) / 45 + 0.5) & 7;
            held |= DPAD_BITS[((sector + 1) / 2) & 3];  // up, right, down, left from 0 to 3
            if ((sector & 1) != 0) held |= DPAD_BITS[sector / 2];
        }

        // Each face circle is FACE_OFFSET units from the cluster centre in direction i and is hit
        // within the widened radius.
        float face = FACE_RADIUS * FACE_SLOP * unit[FACE];
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - (centreX[FACE] + AROUND_X[i] * FACE_OFFSET * unit[FACE]),
                    y - (centreY[FACE] + AROUND_Y[i] * FACE_OFFSET * unit[FACE])) <= face) {
                held |= FACE_BITS[i];
            }
        }

        // L1 through TOUCHPAD are hit within their box grown by BUTTON_SLOP units on every side.
        for (int slot = L1; slot <= TOUCHPAD; slot++) {
            float slop = BUTTON_SLOP * unit[slot];
            if (Math.abs(x - centreX[slot]) <= HALF_WIDTH[slot] * unit[slot] + slop
                    && Math.abs(y - centreY[slot]) <= HALF_HEIGHT[slot] * unit[slot] + slop) {
                held |= BITS[slot];
            }
        }
        return held;
    }

    /**
     * Each BUTTON finger adds what lies under it now, so sliding changes what is pressed, and each
     * stick finger sets the tilt of its side. Tilt is the offset over STICK_TRAVEL, shrunk to
     * length 1 when longer: with unit 3 the reach is 120 px, and a finger 240 px right of centre
     * gives dx 2, push 2, tilt 1 and an axis byte of 255.
     */
    private void update() {
        float[] x = newX;
        float[] y = newY;
        // A stick without a finger keeps 0, its centre.
        y[1] = 0;
        y[0] = 0;
        x[1] = 0;
        x[0] = 0;
        int buttons = 0;
        for (int id = 0; id < roles.length; id++) {
            if (roles[id] == BUTTON) {
                buttons |= buttonsAt(touchX[id], touchY[id]);
            } else if (roles[id] >= STICK) {
                int side = roles[id] - STICK;
                float reach = STICK_TRAVEL * unit[LEFT_STICK + side];
                float dx = (touchX[id] - centreX[LEFT_STICK + side]) / reach;
                float dy = (touchY[id] - centreY[LEFT_STICK + side]) / reach;
                float push = Math.max(1f, (float) Math.hypot(dx, dy));
                x[side] = dx / push;
                y[side] = dy / push;
            }
        }
        // Left x goes in bits 0–7, left y in 8–15, right x in 16–23 and right y in 24–31; with
        // both sticks idle this equals REST.
        int sticks = 0;
        for (int side = 0; side < 2; side++) {
            sticks |= (axis(x[side]) << (16 * side)) | (axis(y[side]) << (16 * side + 8));
        }
        // onPad depends on the packed bytes, but a repaint follows any change in the float tilt,
        // so a move smaller than one byte step still moves the nub.
        boolean padChanged =
                buttons != this.buttons || sticks != this.sticks;
        boolean spriteChanged = buttons != this.buttons
                || x[0] != tiltX[0] || y[0] != tiltY[0]
                || x[1] != tiltX[1] || y[1] != tiltY[1];
        this.buttons = buttons;
        this.sticks = sticks;
        System.arraycopy(x, 0, tiltX, 0, 2);
        System.arraycopy(y, 0, tiltY, 0, 2);
        if (padChanged && listener != null) listener.onPad(this.buttons, this.sticks);
        if (spriteChanged) changed(false);
    }

    /**
     * −1 maps to 1, 0 to 128 and 1 to 255; the clamp limits anything outside −1..1.
     */
    private static int axis(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 127) + 128));
    }

    /**
     * Free fingers get a cancel at the view centre with pressure 0 and their recorded device; then
     * update reports an empty pad if it was not empty already.
     */
    void release() {
        for (int id = 0; id < roles.length; id++) {
            if (roles[id] == FREE && listener != null) {
                listener.onFree(devices[id], id, MotionEvent.ACTION_CANCEL, 0.5f, 0.5f, 0);
            }
            roles[id] = NONE;
        }
        update();
    }

    /**
     * Only the first pointer is followed. A down picks, among controls whose padded box contains
     * it, the one with the nearest centre, selects it and calls onSelect; a down on empty space
     * keeps the old selection and drags nothing.
     */
    private void edit(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                dragged = -1;
                double nearest = Double.MAX_VALUE;
                for (int slot = 0; slot < COUNT; slot++) {
                    float slop = BUTTON_SLOP * unit[slot];
                    double distance = Math.hypot(x - centreX[slot], y - centreY[slot]);
                    if (Math.abs(x - centreX[slot]) <= HALF_WIDTH[slot] * unit[slot] + slop
                            && Math.abs(y - centreY[slot]) <= HALF_HEIGHT[slot] * unit[slot] + slop
                            && distance < nearest) {
                        nearest = distance;
                        dragged = slot;
                    }
                }
                if (dragged >= 0) {
                    selected = dragged;
                    dragX = centreX[dragged] - x;
                    dragY = centreY[dragged] - y;
                    if (listener != null) listener.onSelect(selected);
                    invalidate();
                }
                break;
            } case MotionEvent.ACTION_MOVE:
                if (dragged >= 0 && getWidth() > 0 && getHeight() > 0) {
                    // Because every slot becomes placed here, getLayout stops returning an empty
                    // string after the first drag.
                    keepPlaces();  // movement only, never size
                    // The finger plus the grab offset gives the new centre, stored as a fraction
                    // clamped to the view.
                    partX[dragged] = Math.max(0, Math.min(1, (x + dragX) / getWidth()));
                    partY[dragged] = Math.max(0, Math.min(1, (y + dragY) / getHeight()));
                    place();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting ends the drag but keeps the selection and its frame.
                dragged = -1;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a painter set nothing is drawn here; the painter paints the sprites.
        if (painter != null) return;
        float alpha = editing ? 1 : opacity;

        // Later parts are drawn over earlier ones: arms, face buttons, each ring with its nub
        // above it, then the rectangular buttons; showing lists sprites in the same order.
        for (int i = 0; i < 4; i++) {
            arm(canvas, i, (buttons & DPAD_BITS[i]) != 0, alpha);
        }
        for (int i = 0; i < 4; i++) {
            face(canvas, i, (buttons & FACE_BITS[i]) != 0, alpha);
        }
        for (int side = 0; side < 2; side++) {
            ring(canvas, side, alpha);
            nub(canvas, side, tiltX[side], tiltY[side], held(side), alpha);
        }
        for (int slot = L1; slot < COUNT; slot++) {
            button(canvas, slot, (buttons & BITS[slot]) != 0, alpha);
        }

        // The selection frame is the control's half-size box grown by 8 dp on each side, drawn
        // with the outline paint.
        if (editing && selected >= 0) {
            float pad = 8 * density;
            line.setColor(Color.WHITE);
            line.setStrokeWidth(1.5f * density);
            float drawn = unit[selected];
            canvas.drawRect(centreX[selected] - HALF_WIDTH[selected] * drawn - pad,
                    centreY[selected] - HALF_HEIGHT[selected] * drawn - pad,
                    centreX[selected] + HALF_WIDTH[selected] * drawn + pad,
                    centreY[selected] + HALF_HEIGHT[selected] * drawn + pad, line);
        }
    }

    /**
     * True while any finger holds that side's stick role, tilted or not.
     */
    private boolean held(int side) {
        boolean held = false;
        for (int role : roles) held |= role == STICK + side;
        return held;
    }

    /**
     * Draws arm i as a square DPAD_OFFSET units out and an arrow pointing outward: its tip 9 units
     * along the direction, its base 4.5 units back and 9 units to either side. For the up arm the
     * tip is at (cx, cy − 9) and the base runs from (cx − 9, cy + 4.5) to (cx + 9, cy + 4.5), in
     * units.
     */
    private void arm(Canvas canvas, int i, boolean pressed, float alpha) {
        float scaleFactor = unit[DPAD];
        float centerX = centreX[DPAD] + AROUND_X[i] * DPAD_OFFSET * scaleFactor;
        float centerY = centreY[DPAD] + AROUND_Y[i] * DPAD_OFFSET * scaleFactor;
        float half = DPAD_ARM * scaleFactor;
        box(canvas, centerX, centerY, half, half, 0, pressed, alpha, scaleFactor);

        float along = 9 * scaleFactor;
        path.rewind();
        path.moveTo(centerX + AROUND_X[i] * along, centerY + AROUND_Y[i] * along);
        path.lineTo(centerX - AROUND_X[i] * along * 0.5f + AROUND_Y[i] * along,
                centerY - AROUND_Y[i] * along * 0.5f + AROUND_X[i] * along);
        path.lineTo(centerX - AROUND_X[i] * along * 0.5f - AROUND_Y[i] * along,
                centerY - AROUND_Y[i] * along * 0.5f - AROUND_X[i] * along);
        path.close();
        fill.setColor(white(alpha));
        canvas.drawPath(path, fill);
    }

    /**
     * A round rect whose corner radius equals its half size is a circle, with the symbol drawn
     * inside it.
     */
    private void face(Canvas canvas, int i, boolean pressed, float alpha) {
        float scaleFactor = unit[FACE];
        float centerX = centreX[FACE] + AROUND_X[i] * FACE_OFFSET * scaleFactor;
        float centerY = centreY[FACE] + AROUND_Y[i] * FACE_OFFSET * scaleFactor;
        float radius = FACE_RADIUS * scaleFactor;
        box(canvas, centerX, centerY, radius, radius, radius, pressed, alpha, scaleFactor);
        symbol(canvas, i, centerX, centerY, radius, alpha, scaleFactor);
    }

    /**
     * The ring is never drawn pressed; a held stick shows through its nub instead.
     */
    private void ring(Canvas canvas, int side, float alpha) {
        int slot = LEFT_STICK + side;
        float scaleFactor = unit[slot];
        float radius = STICK_RADIUS * scaleFactor;
        box(canvas, centreX[slot], centreY[slot], radius, radius, radius, false, alpha, scaleFactor);
    }

    /**
     * x and y are tilts in −1..1, so the nub moves up to STICK_TRAVEL units from the ring centre;
     * a held nub is drawn brighter.
     */
    private void nub(Canvas canvas, int side, float x, float y, boolean held, float alpha) {
        int slot = LEFT_STICK + side;
        float scaleFactor = unit[slot];
        fill.setColor(white(alpha * (held ? 0.75f : 0.45f)));
        canvas.drawCircle(centreX[slot] + x * STICK_TRAVEL * scaleFactor,
                centreY[slot] + y * STICK_TRAVEL * scaleFactor,
                STICK_NUB * scaleFactor, fill);
    }

    private void button(Canvas canvas, int slot, boolean pressed, float alpha) {
        float scaleFactor = unit[slot];
        box(canvas, centreX[slot], centreY[slot],
                HALF_WIDTH[slot] * scaleFactor, HALF_HEIGHT[slot] * scaleFactor,
                CORNER[slot] * scaleFactor, pressed, alpha, scaleFactor);

        if (LABELS[slot] != null) {
            text.setColor(white(alpha));
            text.setTextSize(TEXT[slot] * scaleFactor);
            // Ascent is negative, so shifting the baseline by half of ascent plus descent centres
            // the glyphs vertically on the control.
            canvas.drawText(LABELS[slot], centreX[slot],
                    centreY[slot] - (text.ascent() + text.descent()) / 2, text);
        }

        if (slot == TOUCHPAD) {
            line.setColor(white(alpha * 0.6f));
            line.setStrokeWidth(1.54f * scaleFactor);
            canvas.drawLine(centreX[slot] - 30 * scaleFactor, centreY[slot] - 12 * scaleFactor,
                    centreX[slot] + 30 * scaleFactor, centreY[slot] - 12 * scaleFactor, line);
        }
    }

    /** The view-local box of one sprite, padded past its painted edge by half a stroke
     *  and two pixels so that what is drawn and what is clipped to does not diverge. */
    void spriteBox(int id, int[] into) {
        // Writes left, top, width and height into into[0..3]. The pressed and released ids of a
        // part share one box, and a nub's box sits at its rest centre. Example: unit 3, L1 at
        // (180, 234) with half sizes 114 and 60: padding is 2.2 × 3 / 2 + 2 = 5.3, left
        // floor(60.7) = 60, top floor(168.7) = 168, width 300 − 60 = 240, height 300 − 168 = 132.
        int slot;
        float radius;
        float cutX;
        float cutY;
        float halfWidth;
        float halfHeight;
        if (id < SPRITE_FACE) {
            slot = DPAD;
            int i = (id / 2) & 3;
            float reach = DPAD_OFFSET * unit[slot];
            cutX = centreX[slot] + AROUND_X[i] * reach;
            cutY = centreY[slot] + AROUND_Y[i] * reach;
            halfWidth = DPAD_ARM * unit[slot];
            halfHeight = halfWidth;
        } else if (id < SPRITE_RING) {
            slot = FACE;
            int i = (id - SPRITE_FACE) / 2;
            float reach = FACE_OFFSET * unit[slot];
            cutX = centreX[slot] + AROUND_X[i] * reach;
            cutY = centreY[slot] + AROUND_Y[i] * reach;
            radius = FACE_RADIUS * unit[slot];
            halfWidth = radius;
            halfHeight = radius;
        } else if (id < SPRITE_NUB) {
            slot = LEFT_STICK + (id - SPRITE_RING);
            cutX = centreX[slot];
            cutY = centreY[slot];
            radius = STICK_RADIUS * unit[slot];
            halfWidth = radius;
            halfHeight = radius;
        } else if (id < SPRITE_BUTTON) {
            slot = LEFT_STICK + (id - SPRITE_NUB) / 2;
            cutX = centreX[slot];
            cutY = centreY[slot];
            radius = STICK_NUB * unit[slot];
            halfWidth = radius;
            halfHeight = radius;
        } else {
            slot = L1 + (id - SPRITE_BUTTON) / 2;
            cutX = centreX[slot];
            cutY = centreY[slot];
            halfWidth = HALF_WIDTH[slot] * unit[slot];
            halfHeight = HALF_HEIGHT[slot] * unit[slot];
        }
        // A stroke is centred on its path, so half of its width lies outside the box edge.
        float padding = LINE * unit[slot] / 2 + 2;
        // Flooring the low edges and ceiling the high ones keeps fractional edges inside the
        // whole-pixel box.
        into[0] = (int) Math.floor(cutX - halfWidth - padding);
        into[1] = (int) Math.floor(cutY - halfHeight - padding);
        into[2] = (int) Math.ceil(cutX + halfWidth + padding) - into[0];
        into[3] = (int) Math.ceil(cutY + halfHeight + padding) - into[1];
    }

    /**
     * Paints one sprite in view coordinates at the control's current place, where spriteBox
     * measures it, using the play opacity; the low id bit selects pressed, and a nub is drawn
     * untilted, its tilt being carried by the offset from showing.
     */
    void drawSprite(Canvas canvas, int id) {
        boolean pressed = (id & 1) != 0;
        if (id < SPRITE_FACE) arm(canvas, id / 2, pressed, opacity);
        else if (id < SPRITE_RING) face(canvas, (id - SPRITE_FACE) / 2, pressed, opacity);
        else if (id < SPRITE_NUB) ring(canvas, id - SPRITE_RING, opacity);
        else if (id < SPRITE_BUTTON) nub(canvas, (id - SPRITE_NUB) / 2, 0, 0, pressed, opacity);
        else button(canvas, L1 + (id - SPRITE_BUTTON) / 2, pressed, opacity);
    }

    /** Fills triples of sprite id, x and y for every sprite to paint and returns their
     *  count. A nub's sprite is drawn centred and shifted here by its tilt. */
    int showing(int[] into) {
        // into needs three ints per sprite: 4 arms, 4 face buttons, 2 rings, 2 nubs and 9 buttons
        // make 21 sprites, or 63 ints. Each part contributes its pressed or released id according
        // to the current state.
        int count = 0;
        for (int i = 0; i < 4; i++) {
            count = show(into, count, i * 2 + ((buttons & DPAD_BITS[i]) != 0 ? 1 : 0), 0, 0);
        }
        for (int i = 0; i < 4; i++) {
            count = show(into, count, SPRITE_FACE + i * 2
                    + ((buttons & FACE_BITS[i]) != 0 ? 1 : 0), 0, 0);
        }
        for (int side = 0; side < 2; side++) {
            // Tilt times reach in pixels, rounded in show, shifts the nub sprite from its rest
            // box.
            float reach = STICK_TRAVEL * unit[LEFT_STICK + side];
            count = show(into, count, SPRITE_RING + side, 0, 0);
            count = show(into, count,
                    SPRITE_NUB + side * 2 + (held(side) ? 1 : 0),
                    tiltX[side] * reach, tiltY[side] * reach);
        }
        for (int slot = L1; slot < COUNT; slot++) {
            count = show(into, count, SPRITE_BUTTON + (slot - L1) * 2
                    + ((buttons & BITS[slot]) != 0 ? 1 : 0), 0, 0);
        }
        return count;
    }

    /**
     * Appends the id and the top-left of its box plus the offset, and returns the new count; width
     * and height come from spriteBox.
     */
    private int show(int[] into, int count, int id, float dx, float dy) {
        spriteBox(id, spriteAt);
        into[count * 3] = id;
        into[count * 3 + 1] = spriteAt[0] + Math.round(dx);
        into[count * 3 + 2] = spriteAt[1] + Math.round(dy);
        return count + 1;
    }

    private static int white(float alpha) {
        // Alpha is clamped to 0..1 before scaling to 0..255, so 0.5 gives 128.
        return Color.argb(Math.round(Math.max(0, Math.min(1, alpha)) * 255), 255, 255, 255);
    }

    private void box(Canvas canvas, float cx, float cy, float hx, float hy, float radius,
                     boolean pressed, float alpha, float scaleFactor) {
        // Fills white at 0.6 alpha when pressed or black at 0.3 when not, then strokes a white
        // outline at 0.9 alpha, LINE units wide.
        fill.setColor(pressed
                ? white(alpha * 0.6f) : Color.argb(Math.round(alpha * 0.3f * 255), 0, 0, 0));
        canvas.drawRoundRect(cx - hx, cy - hy, cx + hx, cy + hy, radius, radius, fill);
        line.setColor(white(alpha * 0.9f));
        line.setStrokeWidth(LINE * scaleFactor);
        canvas.drawRoundRect(cx - hx, cy - hy, cx + hx, cy + hy, radius, radius, line);
    }

    private void symbol(Canvas canvas, int i, float cx, float cy, float size,
                        float alpha, float scaleFactor) {
        // Direction index selects the stroked symbol: 0 the top triangle, 1 the right circle, 2
        // the bottom cross, anything else the left square. The triangle is equilateral with its
        // corners 0.52 of the radius from centre; the cross arms and square reach 0.42 of it.
        line.setColor(white(alpha));
        line.setStrokeWidth(scaleFactor * 2.64f);
        float r = size * 0.42f;
        switch (i) {
            case 0: {  // triangle: up
                float tip = size * 0.52f;
                path.rewind();
                path.moveTo(cx, cy - tip);
                path.lineTo(cx + tip * 0.866f, cy + tip * 0.5f);
                path.lineTo(cx - tip * 0.866f, cy + tip * 0.5f);
                path.close();
                canvas.drawPath(path, line);
                break;
            }
            case 1:  // circle
                canvas.drawCircle(cx, cy, size * 0.45f, line);
                break;
            case 2:  // cross
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, line);
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, line);
                break;
            default:
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, line);
                break;
        }
    }
}

/*
 * Puts a touch pad over the game's surface, sends the pressed buttons and the stick word to the
 * game through nativePad, and lets a top handle open a settings panel and a layout editor. The
 * views draw almost nothing themselves. sheet() paints every sprite into one bitmap that goes over
 * through nativeSheet, and show() sends the sprites to draw, where to draw them and the current
 * fade through nativeShow. attach reads the settings as JSON from nativeSettings, and save writes
 * them back through nativeChange. A Handler on the main looper runs the delayed hide, the end of
 * short presses and the sheet rebuild. show sends nothing until a sheet has been made, and nothing
 * while a rebuild is pending.
 */
package io.github.ixnerio.gr2port;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

// On screen pad laid over the game's surface. Pressed buttons and stick positions go to the game through
// native calls, the sprites are drawn once into a sheet the game renders itself, and the controls fade out
// after a while without touches.
final class OnScreenControls extends FrameLayout implements OnScreenPad.Painter, OnScreenPad.Listener {
    /**
     * Indices 0 to 39 come from pad.spriteBox and pad.drawSprite, and SPRITES - 1 is the closed
     * handle. The arrays below are sized from it: padShows holds three ints per pad sprite, and
     * shows holds six per sprite.
     */
    private static final int SPRITES = 41;       // the forty pad sprites, then the handle

    private static final String TAG = "GR2port";

    // Limits of the settings' sliders.
    private static final int SIZE_LOW = 50, SIZE_HIGH = 200, OPACITY_LOW = 10, HIDE_HIGH = 60;

    // Size of the handle, in dp.
    private static final int HANDLE_WIDTH = 76, HANDLE_HEIGHT = 32;

    // Shortest time, in milliseconds, a press is reported as held, even if the finger leaves sooner.
    private static final long SHORTEST_PRESS = 40;

    private final OnScreenPad pad;
    /**
     * top stacks the drawer button above the handle at the top centre, so setting it GONE hides
     * both.
     */
    private final LinearLayout top;
    private final Button drawer;
    private final Handle handle;

    // The settings, read from the native side and written back there by save().
    private boolean on = true;
    /**
     * size and opacity are percentages and hideAfter is in seconds, where 0 turns hiding off;
     * layout is passed on without being read.
     */
    private int size, opacity, hideAfter;
    private String layout;

    /**
     * Every delayed runnable posts to the main looper, the same thread that delivers touches, so
     * these fields are only ever touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fading to 0 also closes the drawer, in fadeTo.
     */
    private final Runnable hide = new Runnable() { @Override public void run() { fadeTo(0); } };

    private View panel;         // the settings panel while it is open
    /**
     * The layout editor while it is open. While it is non-null, show sends only an empty list and
     * schedule does not start a hide.
     */
    private View editor;
    private ValueAnimator fading;
    /**
     * fade is the value now sent to nativeShow, and fadeEnd is where the running animation ends. A
     * fadeEnd of 0 means the controls are hidden or going away.
     */
    private float fade = 1, fadeEnd = 1;

    // When each button was last pressed, so a short tap can still be held for SHORTEST_PRESS.
    private final long[] pressedAt = new long[32];
    /**
     * touching is the mask from the last onPad, and held is the mask last sent to nativePad, which
     * can still include buttons released less than SHORTEST_PRESS ago.
     */
    private int touching, held;
    /**
     * heldSticks starts equal to sticks, so a first send with no buttons and unchanged sticks
     * makes no native call.
     */
    private int sticks = OnScreenPad.REST, heldSticks = sticks;
    /**
     * Runs send again once the earliest short press has been held long enough, so that press is
     * dropped from the mask.
     */
    private final Runnable release = new Runnable() { @Override public void run() { send(); } };

    private OnScreenControls(Context context, JSONObject settings, View surface,
            View.OnTouchListener surfaceTouch) {
        // If a key is absent, optInt falls back to the given default and optString to an empty
        // layout.
        super(context);
        size = settings.optInt("size", 100);
        opacity = settings.optInt("opacity", 50);
        hideAfter = settings.optInt("hide_after", 10);
        layout = settings.optString("layout");
        setFocusable(false);

        pad = new OnScreenPad(context);
        pad.setPainter(this);
        pad.setSize(size);
        pad.setOpacity(opacity / 100f);
        pad.setLayout(layout);
        pad.setListener(this);
        // Touches from tools other than a finger or an unknown one are passed on to the game's surface.
        pad.setOnTouchListener((v, event) -> {
            int tool = event.getToolType(0);
            return tool != MotionEvent.TOOL_TYPE_FINGER && tool != MotionEvent.TOOL_TYPE_UNKNOWN
                    && surfaceTouch.onTouch(surface, event);
        });
        addView(pad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        // The drawer starts GONE. The handle shows it, and clicking it opens the settings panel.
        drawer = OnScreenEditor.button(context, "On Screen Controls");
        drawer.setVisibility(GONE);
        drawer.setOnClickListener(v -> openPanel());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, OnScreenEditor.dp(context, 44));
        params.topMargin = OnScreenEditor.dp(context, 10);
        top.addView(drawer, params);
        handle = new Handle(context);
        handle.setOpacity(opacity / 100f);
        // A touch that only woke the faded controls does not toggle the drawer.
        handle.setOnClickListener(v -> {
            // woke is set in dispatchTouchEvent before this click arrives, because dispatch runs
            // first for the same gesture.
            if (!woke) setDrawer(drawer.getVisibility() != VISIBLE);
        });
        top.addView(handle, new LinearLayout.LayoutParams(
                OnScreenEditor.dp(context, HANDLE_WIDTH), OnScreenEditor.dp(context, HANDLE_HEIGHT)));
        addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        show();
        schedule();
    }

    /**
     * Nothing is added when the settings are null, cannot be parsed, or have "on" false or
     * missing, since optBoolean defaults to false.
     */
    static void attach(Activity activity, ViewGroup group, View surface, View.OnTouchListener surfaceTouch) {
        JSONObject settings = null;
        try {
            byte[] bytes = nativeSettings();
            if (bytes != null) settings = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable on screen controls' settings", e);
        }
        if (settings != null && settings.optBoolean("on")) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            group.addView(new OnScreenControls(activity, settings, surface, surfaceTouch),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Stamps only the buttons that are newly down. fresh &= fresh - 1 clears the lowest set bit on
     * each pass. With touching 0b0010 and held 0b0110, fresh is 0b0100, so only pressedAt[2] gets
     * the current time, and a button that was already down keeps its first stamp.
     */
    @Override public void onPad(int buttons, int sticks) {
        long now = SystemClock.uptimeMillis();
        for (int fresh = buttons & ~touching; fresh != 0; fresh &= fresh - 1)
            pressedAt[Integer.numberOfTrailingZeros(fresh)] = now;
        touching = buttons;
        this.sticks = sticks;
        send();
    }

    /**
     * Suppose bit 3 was pressed at 1000 ms and released at 1010. left is 1000 + 40 - 1010 = 30, so
     * bit 3 stays in show and release runs 30 ms later. At 1040, left is 0, the bit is dropped and
     * nativePad gets the mask without it. Only bits that were already sent in held can be kept
     * this way.
     */
    private void send() {
        // Keep reporting a press that ended before it was SHORTEST_PRESS old, and come back when the
        // earliest of them has been held long enough.
        long now = SystemClock.uptimeMillis();
        int show = touching, soon = held & ~touching;
        long wait = Long.MAX_VALUE;
        for (; soon != 0; soon &= soon - 1) {
            int bit = Integer.numberOfTrailingZeros(soon);
            long left = pressedAt[bit] + SHORTEST_PRESS - now;
            if (left > 0) {
                show |= 1 << bit;
                wait = Math.min(wait, left);
            }
        }
        // Removing the callback before posting leaves one pending release, timed to the nearest
        // deadline, or none.
        handler.removeCallbacks(release);
        if (wait != Long.MAX_VALUE) handler.postDelayed(release, wait);

        // Moves that change neither the mask nor the sticks cause no native call.
        if (show == held && sticks == heldSticks) return;
        held = show;
        heldSticks = sticks;
        nativePad(show, sticks);
    }

    /**
     * Touches that no control takes go to SDL as touches, with their values unchanged.
     */
    @Override public void onFree(int device, int finger, int action, float x, float y, float pressure) {
        SDLActivity.onNativeTouch(device, finger, action, x, y, pressure);
    }

    // Any touch brings the controls back; lifting the last finger starts the countdown to hiding them.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                // Read before fadeTo(1) changes fadeEnd, so it records whether this touch found
                // the controls faded or fading out.
                woke = fadeEnd == 0;
                handler.removeCallbacks(hide);
                fadeTo(1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                schedule();
                break;
        }
        // The event still reaches the children, so a touch that wakes the controls also works the
        // pad.
        return super.dispatchTouchEvent(event);
    }

    /**
     * touched is true from the first finger down until the last finger is lifted or the gesture is
     * cancelled.
     */
    private boolean touched, woke;

    // Hides the controls after hideAfter seconds, unless that is off, a finger is down or the panel or
    // the editor is open.
    private void schedule() {
        handler.removeCallbacks(hide);
        if (hideAfter <= 0 || touched || panel != null || editor != null) return;
        // Multiplying by 1000L keeps the product a long. For example, the default 10 becomes 10000
        // ms.
        handler.postDelayed(hide, hideAfter * 1000L);
    }

    private void fadeTo(float goal) {
        // Calling again with the same goal leaves the running animation alone.
        if (goal == fadeEnd) return;
        fadeEnd = goal;
        if (goal == 0) setDrawer(false);
        if (fading != null) fading.cancel();
        // Starts from the value shown now, so a fade turned around midway does not jump.
        fading = ValueAnimator.ofFloat(fade, goal);
        // Fading out takes 300 ms and fading back in takes 120 ms. Each frame only sends the new
        // fade through show, and the sheet is not redrawn.
        fading.setDuration(goal == 0 ? 300 : 120);
        fading.addUpdateListener(a -> { fade = (float) a.getAnimatedValue(); show(); });
        fading.start();
    }

    private void setDrawer(boolean drawerShown) {
        drawer.setVisibility(drawerShown ? VISIBLE : GONE);
        handle.setOpen(drawerShown);
        // The closed handle sprite is sent only while the drawer is hidden, so show must follow
        // every change.
        show();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(hide);
        // Clearing sheetMade keeps show silent until a new sheet exists. The null calls tell the
        // game to drop its sheet and its list of sprites to draw.
        handler.removeCallbacks(makeSheet);
        sheetDue = false;
        sheetMade = false;
        nativeSheet(null, 0, 0);
        nativeShow(null, 0, 0, 0, 0);
    }

    /**
     * Nothing needs to happen here.
     */
    @Override public void onSelect(int slot) {}

    // Where each sprite sits in the sheet, and the places the game is told to draw them at.
    private final int[] sheetX = new int[SPRITES], sheetY = new int[SPRITES],
                        sheetWidth = new int[SPRITES], sheetHeight = new int[SPRITES],
                        padShows = new int[(SPRITES - 1) * 3], shows = new int[SPRITES * 6], box = new int[4];

    /**
     * Called when the pad's look changes. sheetDue merges calls made before the posted rebuild
     * runs into one, and it stops show from sending anything until that rebuild is done.
     */
    @Override public void onLook() {
        if (sheetDue) return;
        sheetDue = true;
        handler.post(makeSheet);
    }

    /**
     * Only positions or visibility changed, so the current sheet is reused.
     */
    @Override public void onShown() {
        show();
    }

    private final Runnable makeSheet = new Runnable() { @Override public void run() { sheet(); } };

    private boolean sheetDue, sheetMade;

    // Draws every sprite into one bitmap and hands its pixels to the game.
    private void sheet() {
        // sheetDue is cleared even when nothing is built, so a later onLook can post another
        // rebuild.
        sheetDue = false;
        if (getWidth() == 0 || getHeight() == 0 || !isAttachedToWindow()) return;

        int[] originalX = new int[SPRITES], originalY = new int[SPRITES];
        long area = 0;
        int widest = 0;
        for (int sprite = 0; sprite < SPRITES; sprite++) {
            // box holds x, y, width and height. The handle gets only its size, and its originalX
            // and originalY are never read.
            if (sprite < SPRITES - 1) pad.spriteBox(sprite, box); else {
                box[2] = dp(HANDLE_WIDTH);
                box[3] = dp(HANDLE_HEIGHT);
            }
            originalX[sprite] = box[0];
            originalY[sprite] = box[1];
            sheetWidth[sprite] = box[2];
            sheetHeight[sprite] = box[3];
            // The total area is summed as a long so a large sum of sprite areas cannot overflow an
            // int.
            area += (long) box[2] * box[3];
            widest = Math.max(widest, box[2]);
        }

        // The sheet's width is a power of two, at least as wide as the widest sprite and at least as
        // large, squared, as all sprites together.
        int width = 256;
        while (width < widest || (long) width * width < area) width *= 2;

        // Sprites are placed in rows, left to right.
        int originX = 0, originY = 0, below = 0;
        for (int sprite = 0; sprite < SPRITES; sprite++) {
            // A sprite that would cross the right edge starts a new row under the tallest sprite
            // of the row before. Because width is at least the widest sprite, every sprite fits in
            // a row, and height is not rounded to a power of two.
            if (originX + sheetWidth[sprite] > width) {
                originX = 0;
                originY += below;
                below = 0;
            }
            sheetX[sprite] = originX;
            sheetY[sprite] = originY;
            originX += sheetWidth[sprite];
            below = Math.max(below, sheetHeight[sprite]);
        }
        int height = originY + below;

        Bitmap sheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        for (int sprite = 0; sprite < SPRITES; sprite++) {
            canvas.save();
            canvas.clipRect(sheetX[sprite], sheetY[sprite],
                    sheetX[sprite] + sheetWidth[sprite], sheetY[sprite] + sheetHeight[sprite]);
            if (sprite < SPRITES - 1) {
                // The translation moves the sprite's on-screen box into its slot in the sheet, and
                // the clip keeps its neighbours out of that slot.
                canvas.translate(sheetX[sprite] - originalX[sprite], sheetY[sprite] - originalY[sprite]);
                pad.drawSprite(canvas, sprite);
            } else {
                canvas.translate(sheetX[sprite], sheetY[sprite]);
                // Drawn with up false, this is the closed handle's downward triangle, at the
                // current handle opacity.
                handle.paint(canvas, sheetWidth[sprite], false);
            }
            canvas.restore();
        }

        int[] pixels = new int[width * height];
        sheet.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels have been copied out as packed ARGB ints, so the bitmap can be recycled
        // before the native call.
        sheet.recycle();
        nativeSheet(pixels, width, height);
        sheetMade = true;
        show();
    }

    // Tells the game which parts of the sheet to draw where, and at what fade, in a single call.
    private void show() {
        if (sheetDue || !sheetMade) return;

        int sprites = 0;
        if (editor == null) {
            // padShows holds triples of sprite index, x and y, and showing returns how many there
            // are.
            int shown = pad.showing(padShows);
            for (int i = 0; i < shown; i++)
                sprites = put(sprites, padShows[i * 3], padShows[i * 3 + 1], padShows[i * 3 + 2]);
        }
        // The closed handle is centred horizontally at the top. While the drawer is open, the
        // Handle view draws itself instead.
        if (editor == null && top.getVisibility() == VISIBLE && drawer.getVisibility() != VISIBLE)
            sprites = put(sprites, SPRITES - 1, (getWidth() - dp(HANDLE_WIDTH)) / 2, 0);
        // Only the first sprites entries of shows are current. Each entry holds the sheet x, y,
        // width and height, then the screen x and y.
        nativeShow(shows, sprites, fade, getWidth(), getHeight());
    }

    /**
     * Fills the next six-int entry and returns the new count.
     */
    private int put(int sprites, int sprite, int x, int y) {
        int i = sprites * 6;
        shows[i] = sheetX[sprite];
        shows[i + 1] = sheetY[sprite];
        shows[i + 2] = sheetWidth[sprite];
        shows[i + 3] = sheetHeight[sprite];
        shows[i + 4] = x;
        shows[i + 5] = y;
        return sprites + 1;
    }

    // The launcher's theme, for the panel and the editor.
    private Context themed() {
        Context context = getContext();
        // The theme is looked up by name at run time, in the package's own resources.
        return new ContextThemeWrapper(context,
                context.getResources().getIdentifier("Launcher", "style", context.getPackageName()));
    }

    private void openPanel() {
        Context themed = themed();
        // The drawer and handle are hidden and show runs, so the game stops drawing the handle
        // while the panel covers the screen.
        setDrawer(false);
        top.setVisibility(GONE);
        show();
        pad.release();

        // Full screen layer that takes the touches while the panel is open.
        FrameLayout scrim = new FrameLayout(themed);
        // Being clickable, the scrim takes the touches that would otherwise reach the pad beneath
        // it.
        scrim.setClickable(true);

        LinearLayout main = new LinearLayout(themed);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackground(OnScreenEditor.rounded(OnScreenEditor.CARD, OnScreenEditor.LINE, dp(1), 0));
        main.setPadding(dp(20), dp(14), dp(20), dp(16));

        LinearLayout heading = row(themed);
        TextView title = OnScreenEditor.label(themed, "On Screen Controls", 18, OnScreenEditor.TEXT);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button done = OnScreenEditor.button(themed, "Done");
        // closePanel saves first, including a switch turned off, and then resume acts on that
        // value.
        done.setOnClickListener(v -> { closePanel(); resume(); });
        heading.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        main.addView(heading);

        // The whole line toggles the switch.
        LinearLayout line = row(themed);
        line.setMinimumHeight(dp(48));
        line.addView(OnScreenEditor.label(themed, "On Screen Controls", 16, OnScreenEditor.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(themed);
        toggle.setChecked(on);
        toggle.setThumbTintList(checked(0xFFFFFFFF, 0xFF8C8C8C));
        toggle.setTrackTintList(checked(0x99FFFFFF, 0x40FFFFFF));
        toggle.setFocusable(false);
        // The switch cannot take clicks itself, so the line's listener is the only thing that
        // flips on, and only in memory until the panel closes.
        toggle.setClickable(false);
        line.addView(toggle);
        line.setOnClickListener(v -> { on = !on; toggle.setChecked(on); });
        main.addView(line);

        // The sliders act at once; they are saved only by closePanel.
        addSlider(main, "Button Size", SIZE_LOW, SIZE_HIGH, size, "%", null, value -> {
            size = value;
            pad.setSize(value);
        });
        addSlider(main, "Opacity", OPACITY_LOW, 100, opacity, "%", null, value -> {
            opacity = value;
            handle.setOpacity(value / 100f);
            pad.setOpacity(value / 100f);
        });
        addSlider(main, "Hide After", 0, HIDE_HIGH, hideAfter, " s", "Never", value -> hideAfter = value);

        // Each button gets an equal share of the row.
        LinearLayout controls = row(themed);
        controls.setPadding(0, dp(10), 0, 0);
        Button[] buttons = { OnScreenEditor.button(themed, "Edit Layout"),
                OnScreenEditor.button(themed, "Reset Layout") };
        buttons[0].setOnClickListener(v -> { closePanel(); openEditor(); });
        // Reset takes effect at once but is saved only when the panel closes.
        buttons[1].setOnClickListener(v -> {
            layout = "";
            pad.setLayout(layout);
        });
        for (Button button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(40), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            controls.addView(button, params);
        }
        main.addView(controls);

        // The panel scrolls on screens too short for it.
        ScrollView scroll = new ScrollView(themed);
        scroll.addView(main);
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
                dp(400), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        place.setMargins(0, dp(8), 0, dp(8));
        scrim.addView(scroll, place);

        addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel = scrim;

        // schedule also refuses to start while panel is non-null, so the panel stays up until
        // closed.
        handler.removeCallbacks(hide);
    }

    /**
     * Every close saves all the settings, changed or not.
     */
    private void closePanel() {
        removeView(panel);
        panel = null;
        save();
    }

    private void openEditor() {
        pad.setVisibility(INVISIBLE);
        // The one-slot array lets the callback remove the editor it is passed to while that editor
        // is still being built.
        final OnScreenEditor[] dialog = new OnScreenEditor[1];
        // A null layout means the editor was left without keeping its changes.
        dialog[0] = new OnScreenEditor(themed(), 0x99000000, layout, size, laid -> {
            removeView(dialog[0]);
            editor = null;
            if (laid != null) {
                layout = laid;
                pad.setLayout(layout);
                save();
            }
            pad.setVisibility(VISIBLE);
            // resume shows top again, which has been GONE since openPanel.
            resume();
        });
        addView(editor = dialog[0], new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show();
    }

    /**
     * When the switch is off, the overlay removes itself from its parent, and onDetachedFromWindow
     * then clears the game's sheet and list of sprites.
     */
    private void resume() {
        if (on) {
            top.setVisibility(VISIBLE);
            show();
            schedule();
            return;
        }

        pad.release();
        handler.removeCallbacks(hide);
        ((ViewGroup) getParent()).removeView(this);
        Toast.makeText(getContext(),
                "On Screen Controls are off. The launcher's settings turn them on again.",
                Toast.LENGTH_LONG).show();
    }

    private void save() {
        // If nativeChange reports failure, a toast appears and the values in memory stay as they
        // are.
        if (!nativeChange(on, size, opacity, hideAfter, layout.getBytes(StandardCharsets.UTF_8))) {
            Toast.makeText(getContext(), "The settings could not be saved.", Toast.LENGTH_LONG).show();
        }
    }

    private int dp(float dp) { return OnScreenEditor.dp(getContext(), dp); }

    private static LinearLayout row(Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        return line;
    }

    private static ColorStateList checked(int on, int off) {
        // The first matching state set wins, so the empty set gives the colour for unchecked.
        return new ColorStateList(new int[][] { { android.R.attr.state_checked }, { } }, new int[] { on, off });
    }

    private interface Setter { void set(int value); }

    // A labelled slider from low to high, with its value shown beside the label; zero, if given, is
    // shown instead of a value of 0.
    private void addSlider(final LinearLayout main, String label, final int low, final int high, int value,
            final String unit, final String zero, final Setter set) {
        Context context = main.getContext();
        LinearLayout line = row(context);
        line.setPadding(0, dp(8), 0, 0);
        line.addView(OnScreenEditor.label(context, label, 16, OnScreenEditor.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView readout = OnScreenEditor.label(context, "", 16, OnScreenEditor.TEXT_DIM);
        line.addView(readout);
        main.addView(line);

        final SeekBar bar = OnScreenEditor.slider(context, high - low);
        bar.setProgress(value - low);
        final Runnable shown = () -> {
            int amount = bar.getProgress() + low;
            // Only Hide After passes a zero text, so a 0 there reads "Never".
            readout.setText(amount == 0 && zero != null ? zero : amount + unit);
        };
        shown.run();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int to, boolean byUser) {
                shown.run();
                if (byUser) set.set(to + low);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        main.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null result leaves the controls off, as handled in attach.
     */
    private static native byte[] nativeSettings();
    private static native boolean nativeChange(boolean on, int size, int opacity, int hide, byte[] layout);
    private static native void nativeShow(int[] clips, int count, float fade, int width, int height);
    private static native void nativeSheet(int[] pixels, int width, int height);
    private static native void nativePad(int held, int sticks);

    // The handle that opens the drawer: a triangle pointing down when closed and up when open.
    private static final class Handle extends View {
        private boolean open;
        private float opacity = 1;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path triangle = new Path();

        Handle(Context context) {
            super(context);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeJoin(Paint.Join.ROUND);
            edge.setStrokeWidth(OnScreenEditor.dp(context, 1.5f));
            setFocusable(false);
        }

        void setOpen(boolean open) {
            if (this.open == open) return;
            this.open = open;
            invalidate();
        }

        /**
         * The closed handle's look is baked into the sheet, so only the open one repaints here.
         */
        void setOpacity(float opacity) {
            this.opacity = opacity;
            if (open) invalidate();
        }

        // Only the open handle is drawn by the view; the closed one is a sprite in the sheet.
        @Override protected void onDraw(Canvas canvas) { if (open) paint(canvas, getWidth(), true); }

        /**
         * The fill alpha is opacity * 255 and the edge alpha half that, so at 0.5 they are 128 and
         * 64. The triangle is 30 dp wide. With up true, its base lies at 18 dp and its tip at 4
         * dp, and with up false the two are swapped.
         */
        void paint(Canvas canvas, float width, boolean up) {
            fill.setColor(Color.argb(Math.round(opacity * 255), 255, 255, 255));
            edge.setColor(Color.argb(Math.round(opacity * 128), 0, 0, 0));

            float x = width / 2;
            float half = OnScreenEditor.dp(getContext(), 15), top = OnScreenEditor.dp(getContext(), 4),
                    bottom = OnScreenEditor.dp(getContext(), 18);
            // Rewinding reuses the same Path for every paint instead of allocating a new one.
            triangle.rewind();
            triangle.moveTo(x - half, up ? bottom : top);
            triangle.lineTo(x + half, up ? bottom : top);
            triangle.lineTo(x, up ? top : bottom);
            triangle.close();
            canvas.drawPath(triangle, fill);
            canvas.drawPath(triangle, edge);
        }
    }
}

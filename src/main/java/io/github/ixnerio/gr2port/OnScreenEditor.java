/*
 * Builds the layout editor for the on-screen pad, a full-size `OnScreenPad` in editing mode with a
 * floating card on top. The pad reports the selected control through `onSelect`, and `show` then
 * refreshes the card's title, slider and percentage from that selection. The slider writes scale
 * changes back to the pad. Reset clears the pad's layout, and Done or Cancel hands the pad's
 * layout, or null, to the `Done` callback. The static helpers `dp`, `rounded`, `label`, `button`
 * and `slider` are also used by the capture dialog and the progress page to build their own views.
 */
package io.github.ixnerio.gr2port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/// The on-screen pad laid out over a backdrop, with a card to select,
/// resize, or reset its controls.
final class OnScreenEditor extends FrameLayout implements OnScreenPad.Listener {

    /// Called when editing ends, with the finished layout, or null to
    /// discard the changes.
    interface Done { void onDone(String layout); }

    /**
     * These colors are public to the package so that `PadCapture` and `Recompile` draw their
     * cards, outlines and text with the same values.
     */
    static final int CARD = 0xFF101010;
    static final int LINE = 0x40FFFFFF;
    static final int TEXT = 0xFFFFFFFF;
    static final int TEXT_DIM = 0xB3FFFFFF;
    private static final int RIPPLE = 0x33FFFFFF;

    private final OnScreenPad pad;
    private final TextView title;
    private final TextView value;
    private final SeekBar bar;
    /**
     * Index the pad last reported through `onSelect`, or -1 when nothing is selected; -1 makes
     * `show` disable the slider and restore the default title.
     */
    private int selected = -1;

    OnScreenEditor(Context context, int backdrop, String layout, int size, Done done) {
        super(context);
        setBackgroundColor(backdrop);
        // A clickable frame consumes any touch its children leave unhandled, so those touches
        // never reach views behind the editor.
        setClickable(true);

        pad = new OnScreenPad(context);
        pad.setSize(size);
        pad.setLayout(layout);
        // Editing mode must be on before the listener is set, so that touches move and select
        // controls and `onSelect` is called instead of pad input.
        pad.setEditing(true);
        pad.setListener(this);
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(CARD, LINE, dp(context, 1), 0f));
        card.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 12));
        // Clickable, so a touch on the card's empty areas stops there and does not select or drag
        // a control on the pad underneath.
        card.setClickable(true);

        title = label(context, "Edit Layout", 16, TEXT);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(0, dp(context, 4), 0, dp(context, 2));
        // Dragging the title moves the card.
        title.setOnTouchListener(new OnTouchListener() {
            private float fromX, fromY;
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // On press, the card's translation minus the finger's raw screen position is
                // stored. On each move, adding the new raw position back gives a card that follows
                // the finger without jumping. For example, translation 40 and raw x 300 store
                // -260, and a later raw x of 350 puts the card at 90.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    fromX = card.getTranslationX() - event.getRawX();
                    fromY = card.getTranslationY() - event.getRawY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    card.setTranslationX(fromX + event.getRawX());
                    card.setTranslationY(fromY + event.getRawY());
                }
                // The title has to consume ACTION_DOWN, otherwise it would receive no ACTION_MOVE
                // events for the drag.
                return true;
            }
        });
        card.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        card.addView(label(context, "Drag a control to move it.", 13, TEXT_DIM));

        LinearLayout sizeRow = new LinearLayout(context);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        sizeRow.setPadding(0, dp(context, 10), 0, 0);
        sizeRow.addView(label(context, "Size", 15, TEXT),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        value = label(context, "", 15, TEXT_DIM);
        sizeRow.addView(value);
        card.addView(sizeRow);

        // Progress 0 to max stands for scales SCALE_LOW to SCALE_HIGH, so scale is always
        // SCALE_LOW plus progress. The slider starts disabled because nothing is selected yet.
        bar = slider(context, OnScreenPad.SCALE_HIGH - OnScreenPad.SCALE_LOW);
        bar.setEnabled(false);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean user) {
                // Only changes made by the user are applied. `show` calls `setProgress` itself
                // with `user` false, which keeps the refresh from writing the scale back and
                // looping.
                if (user && selected >= 0) {
                    pad.setScale(selected, OnScreenPad.SCALE_LOW + p);
                    show();
                }
            }
            public void onStartTrackingTouch(SeekBar b) { }
            public void onStopTrackingTouch(SeekBar b) { }
        });
        card.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(context, 10), 0, 0);
        Button reset = button(context, "Reset");
        reset.setOnClickListener(new OnClickListener() {
            // An empty string resets the pad's layout. `show` then re-reads the selected control's
            // scale from the pad, so the slider reflects the reset values.
            @Override public void onClick(View v) { pad.setLayout(""); show(); }
        });
        Button cancel = button(context, "Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { done.onDone(null); }
        });
        Button ok = button(context, "Done");
        ok.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { done.onDone(pad.getLayout()); }
        });
        // Zero width with weight 1 gives the three buttons equal shares of the row, separated by 3
        // dp margins on each side.
        for (Button b : new Button[] { reset, cancel, ok }) {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, dp(context, 40), 1f);
            lp.setMargins(dp(context, 3), 0, dp(context, 3), 0);
            actions.addView(b, lp);
        }
        card.addView(actions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(card, new LayoutParams(dp(context, 300), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The first call sets up the card for the no-selection state before anything is selected.
        show();
    }

    private void show() {
        title.setText(selected < 0 ? "Edit Layout" : OnScreenPad.NAMES[selected]);
        bar.setEnabled(selected >= 0);
        // With nothing selected, the slider is placed at the 100 position, although it is disabled
        // and no percentage is shown.
        int scale = selected < 0 ? 100 : pad.getScale(selected);
        bar.setProgress(scale - OnScreenPad.SCALE_LOW);
        value.setText(selected < 0 ? "" : scale + "%");
    }

    /**
     * Pad input and free touches are ignored while editing; the editor reacts only to selection.
     */
    @Override public void onPad(int buttons, int sticks) { }
    @Override public void onFree(int device, int finger, int action, float x, float y, float pressure) { }
    @Override public void onSelect(int index) {
        selected = index;
        show();
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display, rounding to the
     * nearest integer.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    static GradientDrawable rounded(int fill, int stroke, int width, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radius);
        // A stroke color of 0 means no outline, and in that case `width` is ignored.
        if (stroke != 0) shape.setStroke(width, stroke);
        return shape;
    }

    static TextView label(Context context, String text, int size, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        return view;
    }

    /// A black button with a white outline.
    static Button button(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(TEXT);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The outlined shape is the button's content, and the second shape is the ripple mask,
        // which limits the press ripple to the button's bounds.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE),
                rounded(0xFF000000, TEXT, dp(context, 2), 0),
                rounded(0xFFFFFFFF, 0, 0, 0)));
        // Clearing the state list animator removes the platform's default press elevation
        // animation from the button.
        button.setStateListAnimator(null);
        button.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        // Both minimums are set to zero so that the layout weights and padding alone decide the
        // button's width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setFocusable(false);
        return button;
    }

    static SeekBar slider(Context context, int extent) {
        SeekBar bar = new SeekBar(context);
        // The range runs from 0 to `extent`, so callers pass the width of the span they want to
        // map onto it.
        bar.setMax(extent);
        bar.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 6));
        bar.setProgressTintList(ColorStateList.valueOf(TEXT));
        bar.setThumbTintList(ColorStateList.valueOf(TEXT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x4DFFFFFF));
        bar.setFocusable(false);
        return bar;
    }
}

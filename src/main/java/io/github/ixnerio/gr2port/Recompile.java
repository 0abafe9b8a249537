/*
 * Shows an opaque, full-screen progress page with a heading, a step line, a horizontal progress
 * bar and a Cancel button. Work code reports progress through `update` and checks `cancelled()` to
 * decide when to stop. The page never stops the work itself; Cancel only raises the flag.
 */
package io.github.ixnerio.gr2port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/// A full-screen, opaque page with the status line and progress above a
/// Cancel button; it takes all touches so nothing behind it can be used.
final class Recompile extends FrameLayout {
    /**
     * Full scale of the progress bar, so progress values passed to `update` run from 0 to 1000.
     */
    private static final int STEPS = 1000;

    private final TextView step;
    private final ProgressBar bar;
    /**
     * Volatile, because Cancel sets the flag on the UI thread while the work may poll it from
     * another thread.
     */
    private volatile boolean cancelled;

    Recompile(Context context, String label) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Clickable, so the page consumes touches that would otherwise reach the views behind it.
        // Keep-screen-on holds the display awake while the page is attached.
        setClickable(true);
        setKeepScreenOn(true);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(OnScreenEditor.rounded(OnScreenEditor.CARD, OnScreenEditor.LINE,
                OnScreenEditor.dp(context, 1), OnScreenEditor.dp(context, 16)));
        panel.setPadding(OnScreenEditor.dp(context, 20), OnScreenEditor.dp(context, 16),
                OnScreenEditor.dp(context, 20), OnScreenEditor.dp(context, 16));

        TextView heading = OnScreenEditor.label(context, label, 18, OnScreenEditor.TEXT);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        panel.addView(heading);

        step = OnScreenEditor.label(context, "", 14, OnScreenEditor.TEXT_DIM);
        step.setPadding(0, OnScreenEditor.dp(context, 8), 0, OnScreenEditor.dp(context, 12));
        panel.addView(step);

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(STEPS);
        // The bar starts indeterminate until the first `update` with a non-negative progress
        // value.
        bar.setIndeterminate(true);
        bar.setProgressTintList(ColorStateList.valueOf(OnScreenEditor.TEXT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x4DFFFFFF));
        bar.setIndeterminateTintList(ColorStateList.valueOf(OnScreenEditor.TEXT));
        panel.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button cancel = OnScreenEditor.button(context, "Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only records the request; stopping is left to whatever polls `cancelled()`.
                cancelled = true;
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                OnScreenEditor.dp(context, 120), OnScreenEditor.dp(context, 40));
        buttonParams.gravity = Gravity.END;
        buttonParams.topMargin = OnScreenEditor.dp(context, 14);
        panel.addView(cancel, buttonParams);

        addView(panel, new LayoutParams(OnScreenEditor.dp(context, 440), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /// Shows the step text and the progress out of STEPS, or a negative
    /// value when the step has no measurable progress.
    void update(String message, int progress) {
        // This changes views, so it must be called on the UI thread, unlike `cancelled()`.
        step.setText(message);
        bar.setIndeterminate(progress < 0);
        // Negative progress leaves the last determinate value in place but hides it behind the
        // indeterminate animation.
        if (progress >= 0) bar.setProgress(progress);
    }

    /// Whether Cancel has been pressed.
    boolean cancelled() {
        return cancelled;
    }
}

/*
 * Holds the app's colour palette and small factories that build styled views in code. button
 * combines dp and background for its look, and vertical gives containers the BG fill and padding.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Helpers mínimos de UI. */
public final class Ui {
    public static final int BG = Color.rgb(7, 16, 30);
    public static final int PANEL = Color.rgb(17, 35, 54);
    public static final int PANEL_ALT = Color.rgb(24, 47, 70);
    public static final int TEXT = Color.rgb(243, 247, 250);
    public static final int MUTED = Color.rgb(176, 198, 214);
    public static final int ACCENT = Color.rgb(252, 162, 69);

    private Ui() {}

    /**
     * Rounds density times dp to whole pixels. For example, 45dp at density 1.5 is 67.5, which
     * rounds to 68.
     */
    public static int dp(Activity a, float value) {
        return Math.round(a.getResources().getDisplayMetrics().density * value);
    }

    /**
     * radius is in pixels, and stroke is a colour, not a width. The border is always 1px wide, and
     * a value of 0 means no border.
     */
    public static GradientDrawable background(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (stroke != 0) d.setStroke(1, stroke);
        return d;
    }

    /**
     * The size is set in scaled pixels, so it follows the user's font scale.
     */
    public static TextView text(Activity a, String value, float sp, boolean bold) {
        TextView v = new TextView(a);
        v.setText(value); v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); v.setTextColor(TEXT);
        v.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    public static Button button(Activity a, String value) {
        Button b = new Button(a);
        b.setText(value); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(TEXT);
        b.setBackground(background(PANEL_ALT, dp(a, 8), Color.rgb(45, 75, 94)));
        // The button can hold focus for key navigation but cannot take focus in touch mode.
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        // Altura mínima y relleno fijos para todos los botones.
        b.setMinHeight(dp(a, 45)); b.setPadding(dp(a, 12), dp(a, 5), dp(a, 12), dp(a, 5));
        RttvFocusRing.apply(b);
        return b;
    }

    public static LinearLayout vertical(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(BG);
        // Adds 12dp of padding on every side inside the BG fill.
        l.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 12));
        return l;
    }

    public static LinearLayout horizontal(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically, and the layout gets no background of its own.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }
}

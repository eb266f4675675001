/*
 * Builds Android drawables for a two-state toggle: a pill-shaped track and a round thumb. Each is
 * a StateListDrawable that picks its checked look on state_checked and its unchecked look in every
 * other state. Colors come from hex strings given without the "#"; a string that does not parse
 * falls back to a resource color. Both create methods read resources and display density through
 * the stored context, so they need a non-null context.
 */
package nl.melsano.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.ColorUtils;

import nl.melsano.PrinceApplication;
import nl.melsano.princetime.R;

public final class ToggleColors {

    public int checkedColor;
    public int uncheckedColor;
    public boolean enabled;

    private Context context;

    public ToggleColors(Context context, boolean enabled, String colorChecked, String colorUnchecked) {
        this.context = context;
        this.enabled = enabled;
        // With a null context, the colors stay 0 (fully transparent) and only enabled is kept.
        if (this.context == null) return;

        try {
            // parseColor accepts RRGGBB or AARRGGBB after the "#". Any other input, including a
            // null string that becomes "#null", throws IllegalArgumentException and falls through
            // to the fallback.
            this.checkedColor = Color.parseColor("#"+colorChecked);
        }
        catch (IllegalArgumentException exception) {
            this.checkedColor = this.context.getResources().getColor(R.color.colorPrimary);
        }
        try {
            this.uncheckedColor = Color.parseColor("#"+colorUnchecked);
        }
        catch (IllegalArgumentException exception) {
            this.uncheckedColor = this.context.getResources().getColor(R.color.white);
        }
    }

    /**
     * The thumb is white in both states, and only its stroke color changes. A 26dp square with a
     * 13dp corner radius renders as a circle. The 2dp inset on every side makes the layer 30dp
     * tall, which is the pill's height.
     */
    public final Drawable createCircleDrawable() {

        GradientDrawable circleOff = new GradientDrawable();
        circleOff.setShape(GradientDrawable.RECTANGLE);
        circleOff.setColor(context.getResources().getColor(R.color.white));
        circleOff.setSize(dpToPx(26), dpToPx(26));
        circleOff.setCornerRadius(dpToPx(13));
        circleOff.setStroke(dpToPx(1), scaleColor(uncheckedColor, 0.5f));
        LayerDrawable circleOffGlow = new LayerDrawable(new Drawable[] { circleOff });
        circleOffGlow.setLayerInset(0, dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        GradientDrawable circleOn = new GradientDrawable();
        circleOn.setShape(GradientDrawable.RECTANGLE);
        circleOn.setColor(context.getResources().getColor(R.color.white));
        circleOn.setSize(dpToPx(26), dpToPx(26));
        circleOn.setCornerRadius(dpToPx(13));
        circleOn.setStroke(dpToPx(1), scaleColor(checkedColor, 0.5f));
        LayerDrawable circleOnGlow = new LayerDrawable(new Drawable[] { circleOn });
        circleOnGlow.setLayerInset(0, dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches
        // everything, so the checked entry has to be added first.
        states.addState(new int[] {android.R.attr.state_checked}, circleOnGlow);
        states.addState(new int[] {}, circleOffGlow);
        return states;
    }

    /**
     * A 60 by 30dp rectangle with a 15dp radius has fully rounded ends. It is filled with the
     * state color, and its stroke is that color at half brightness.
     */
    public final Drawable createPillDrawable() {
        GradientDrawable pillOff = new GradientDrawable();
        pillOff.setShape(GradientDrawable.RECTANGLE);
        pillOff.setColor(uncheckedColor);
        pillOff.setSize(dpToPx(60), dpToPx(30));
        pillOff.setCornerRadius(dpToPx(15));
        pillOff.setStroke(dpToPx(1), scaleColor(uncheckedColor, 0.5f));

        GradientDrawable pillOn = new GradientDrawable();
        pillOn.setShape(GradientDrawable.RECTANGLE);
        pillOn.setColor(checkedColor);
        pillOn.setSize(dpToPx(60), dpToPx(30));
        pillOn.setCornerRadius(dpToPx(15));
        pillOn.setStroke(dpToPx(1), scaleColor(checkedColor, 0.5f));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_checked}, pillOn);
        states.addState(new int[] {}, pillOff);
        return states;
    }

    /**
     * The conversion truncates rather than rounds: at density 2.75, 13dp becomes 35.75 and so
     * 35px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Scales each of the RGB components of a color by a given proportion.
     * @param color ARGB color to scale.
     * @param by Factor applied to each RGB component.
     * @return Scaled color.
     */
    private static int scaleColor(int color, float by) {
        // Halving white would produce gray, so white gets the application's dark primary color
        // instead. It is fetched through the application instance because this static method has
        // no context.
        if (color == Color.WHITE)
            return PrinceApplication.getInstance().getResources().getColor(R.color.colorPrimaryDark);

        // Shifts bind tighter than the mask, so each line reads (color >> n) & 0xff. Alpha is
        // passed through unscaled.
        int a = 0xff & color >> 24;
        int r = 0xff & color >> 16;
        int g = 0xff & color >> 8;
        int b = 0xff & color >> 0;

        // Example with by 0.5: 0xFF336699 gives red 51 to 26, green 102 to 51 and blue 153 to 77.
        // The cap at 255 only matters for factors above 1.
        return Color.argb(a,
                Math.min(Math.round(r * by), 255),
                Math.min(Math.round(g * by), 255),
                Math.min(Math.round(b * by), 255));
    }

    /**
     * White maps to the dark primary color, and colors with luminance below 0.5 map to white.
     * Lighter colors are scaled by 1.5 and capped: 0xFFC0C0C0, with a luminance of about 0.53, has
     * each channel go from 192 to 288, capped at 255, so the result is white.
     */
    public static int contrastingColor(int color) {
        if (color == Color.WHITE)
            return PrinceApplication.getInstance().getResources().getColor(R.color.colorPrimaryDark);

        if (ColorUtils.calculateLuminance(color) < 0.5)
            return Color.WHITE;

        return scaleColor(color, 1.5f);
    }
}

/*
 * Styles a button background as a vertical gradient from a lightened to a darkened base colour,
 * with an optional thin border. It adds a ripple tinted toward the stroke colour and an elevation
 * that scales with depth. The constants are depth levels for different kinds of button.
 */
package hu.landalio.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

final class ButtonEffects {
    static final float MAIN = .20f, MENU = .30f,
            SUBMENU = .10f, FUNCTION = .05f;

    /**
     * Blends each channel linearly and drops alpha. An amount of 0 keeps color, and 0.25 moves red
     * 100 toward 200 to get 125.
     */
    static int mix(int color, int target, float amount) {
        return Color.rgb(
                Math.round(Color.red(color) * (1 - amount)
                        + Color.red(target) * amount),
                Math.round(Color.green(color) * (1 - amount)
                        + Color.green(target) * amount),
                Math.round(Color.blue(color) * (1 - amount)
                        + Color.blue(target) * amount));
    }

    static void apply(View view, int color, int stroke,
            float depth, int radius, boolean bordered) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable base = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { mix(color, Color.WHITE, depth), color,
                        mix(color, Color.BLACK, .55f * depth) });
        base.setCornerRadius(radius * density);
        if (bordered) {
            // The border is about one density unit wide, never under 1 pixel.
            base.setStroke(Math.max(1, Math.round(density)), stroke);
        }
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(mix(color, stroke, .28f)),
                base, null));
        // For example, depth .30 at density 2 gives 4.8 pixels of elevation.
        view.setElevation(depth * 8f * density);
        view.setTranslationZ(0);
    }
}

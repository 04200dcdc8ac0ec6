/*
 * Small string utilities: null-or-empty and email checks, a colour opacity rewrite, and resource
 * string lookup through the application context.
 */
package se.norsazo.duo.helpers;

import android.util.Patterns;

import java.util.Locale;

import se.norsazo.duo.DuoApp;

public final class StringHelper {
    private StringHelper() {
    }

    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isValidEmail(CharSequence value) {
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * "#RRGGBB" (or "#AARRGGBB", whose alpha is replaced) with the given opacity, 0..1, as "#AARRGGBB".
     */
    public static String padColorStringWithAplha(String color, double alpha) {
        // Only the last six characters are kept, so the input needs at least six; "#FF8800" keeps
        // "FF8800".
        String rgb = color.substring(color.length() - 6);
        // Alpha is clamped to 0..1 and then scaled, so 0.5 gives round(127.5) = 128, hex 80, and
        // the result "#80FF8800".
        int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return String.format(Locale.ROOT, "#%02X%s", a, rgb);
    }

    public static String getString(int resId, Object... formatArgs) {
        return DuoApp.getContext().getString(resId, formatArgs);
    }
}

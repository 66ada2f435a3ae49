/*
 * Holds one shared InputFilter that leaves all input unchanged; the field stays null until
 * initAcceptAllFilter is called.
 */
package net.pelvania.hackers.util.filters;

import android.text.InputFilter;
import android.text.Spanned;

public class FilterHolder {
    public static InputFilter acceptAllFilter;

    public static void initAcceptAllFilter() {
        acceptAllFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null tells the platform to keep the source text exactly as entered.
                return null;
            }
        };
    }
}

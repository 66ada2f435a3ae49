package net.pelvania.hackers.util.filters;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting number is outside min..max. An empty field, and a prefix that
 * more digits can still bring into the range (e.g. "1" for 16..25), are allowed.
 */
public class RangeInputFilter implements InputFilter {
    private int min;
    private int max;

    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.equals("")) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            for (long scale = 1; value * scale <= max; scale *= 10) {
                if (value * scale + scale - 1 >= min) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return dest.subSequence(dstart, dend);
    }
}

package net.pelvania.hackers.Modules.PelvaniaOverrides;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that tells whether it is scrolled to the bottom: autoScroll is false while the reader
 * has scrolled up.
 */
public class PelvaniaTextView extends TextView {
    public boolean autoScroll = true;

    public PelvaniaTextView(Context context) {
        super(context);
    }

    public PelvaniaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PelvaniaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        Layout layout = getLayout();
        autoScroll = layout == null || t >= layout.getLineTop(getLineCount()) - getHeight();
    }
}

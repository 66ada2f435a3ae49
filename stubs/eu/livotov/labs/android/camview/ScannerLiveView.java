// Stand-in for the CamView QR scanner view. No camera is rebuilt: a plain view that starts and
// stops, telling its listener so, and hands the listener a code only when the host delivers one
// (deliverCode) while it is started.
package eu.livotov.labs.android.camview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import eu.livotov.labs.android.camview.a.a.a.b;

public class ScannerLiveView extends FrameLayout {

    public interface a {
        void a(ScannerLiveView view);

        void b(ScannerLiveView view);

        void a(String code);

        void a(Throwable error);
    }

    private a listener;
    private b decoder;
    private boolean started;

    public ScannerLiveView(Context context) {
        super(context);
    }

    public ScannerLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerViewEventListener(a listener) {
        this.listener = listener;
    }

    public void setDecoder(b decoder) {
        this.decoder = decoder;
    }

    public long getDecodeThrottleMillis() {
        return 300;
    }

    public void b() {
        started = true;
        if (listener != null) {
            listener.a(this);
        }
    }

    public void c() {
        if (started) {
            started = false;
            if (listener != null) {
                listener.b(this);
            }
        }
    }

    public void deliverCode(String code) {
        if (started && listener != null) {
            listener.a(code);
        }
    }
}

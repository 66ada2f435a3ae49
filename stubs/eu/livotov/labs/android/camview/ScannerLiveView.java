// Stand-in for the CamView QR scanner view. No camera is rebuilt: a plain view that starts and
// stops, telling its listener so, and hands the listener a code only when the host delivers one
// (deliverCode) while it is started.
package eu.livotov.labs.android.camview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import eu.livotov.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

public class ScannerLiveView extends FrameLayout {

    public interface ScannerViewEventListener {
        void onScannerStarted(ScannerLiveView view);

        void onScannerStopped(ScannerLiveView view);

        void onCodeScanned(String code);

        void onScannerError(Throwable error);
    }

    private ScannerViewEventListener listener;
    private ZXDecoder decoder;
    private boolean started;

    public ScannerLiveView(Context context) {
        super(context);
    }

    public ScannerLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerViewEventListener(ScannerViewEventListener listener) {
        this.listener = listener;
    }

    public void setDecoder(ZXDecoder decoder) {
        this.decoder = decoder;
    }

    public long getDecodeThrottleMillis() {
        return 300;
    }

    public void startScanner() {
        started = true;
        if (listener != null) {
            listener.onScannerStarted(this);
        }
    }

    public void stopScanner() {
        if (started) {
            started = false;
            if (listener != null) {
                listener.onScannerStopped(this);
            }
        }
    }

    public void deliverCode(String code) {
        if (started && listener != null) {
            listener.onCodeScanned(code);
        }
    }
}

// Stand-in for the CamView QR code decoder. No camera or image is decoded here; it only keeps the
// scan area it is given.
package eu.livotov.labs.android.camview.scanner.decoder.zxing;

public class ZXDecoder {
    private double scanAreaPercent;

    public void setScanAreaPercent(double scanAreaPercent) {
        this.scanAreaPercent = scanAreaPercent;
    }
}

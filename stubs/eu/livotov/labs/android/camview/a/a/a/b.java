// Stand-in for the CamView QR code decoder. No camera or image is decoded here; it only keeps the
// scan area it is given.
package eu.livotov.labs.android.camview.a.a.a;

public class b {
    private double scanAreaPercent;

    public void a(double scanAreaPercent) {
        this.scanAreaPercent = scanAreaPercent;
    }
}

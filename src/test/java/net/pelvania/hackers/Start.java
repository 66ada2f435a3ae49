package net.pelvania.hackers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (not one of the tests): opens commandCenter against the stand-in game server
 * that tools/start.sh runs on this machine, and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Harness h = new Harness(null);
        h.ready();
        System.out.println("---- screen ----");
        System.out.print(h.screen());
        h.close();
    }
}

package net.pelvania.hackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.pelvania.hackers.ui.ConnectionPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void commandCenterOpensWithItsLayoutAndEveryScreenModule() throws Exception {
        commandCenter activity = h.open();
        assertTrue(h.shown(R.id.main_not_logged_in));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectingLayout).getVisibility());
        assertNotNull(commandCenter.softwareModule);
        assertNotNull(commandCenter.guildModule);
        assertNotNull(commandCenter.emailModule);
        assertNotNull(commandCenter.settingsModule);
        assertNotNull(commandCenter.filesModule);
        assertNotNull(commandCenter.shopModule);
        assertNotNull(ConnectionPanel.instance);
        assertNotNull(activity.chatPanel);
        assertNotNull(activity.lowReputationView);
    }
}

package net.pelvania.hackers;

import static net.pelvania.hackers.Harness.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Callable;

import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.SoundPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ranks, the settings screen and where each setting takes effect, the help screen and the links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Harness h;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
        Locale.setDefault(locale);
    }

    private void openSettings(String... prefs) throws Exception {
        h.server.on("user/showMyFiles", packet("user", "showMyFiles", new JSONObject().put("files", new JSONObject())));
        h.loggedIn(new JSONObject().put("hardware", new JSONObject()), prefs);
        openSettingsApp();
    }

    private void openSettingsApp() throws Exception {
        h.click(R.id.img_desktop);
        h.row(h.activity.findViewById(R.id.grid_files), "settings.app").performClick();
        h.idle();
        assertTrue(h.shown(R.id.frame_settings));
    }

    private boolean checked(int id) {
        return ((CheckBox) h.activity.findViewById(id)).isChecked();
    }

    private Spinner servers() {
        return (Spinner) h.activity.findViewById(R.id.set_server);
    }

    private String opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void ranksFromTheExtraMenuListTheServerRanking() throws Exception {
        h.server.on("user/ranks", packet("user", "ranks", new JSONObject().put("ranks", new JSONArray()
                .put(new JSONObject().put("user", "trinity").put("rep", 9000))
                .put(new JSONObject().put("user", "neo").put("rep", 500)))));
        h.loggedIn();
        h.click(R.id.btn_extra_menu);
        h.click(R.id.tmenu_ranks);
        assertFalse(h.shown(R.id.extra_menu));
        assertTrue(h.shown(R.id.frame_ranks));
        h.request("user/ranks", 1);
        h.row(h.activity.findViewById(R.id.lv_ranks), "1. trinity (9000 Rep)");
        h.row(h.activity.findViewById(R.id.lv_ranks), "2. neo (500 Rep)");
        assertFalse(h.shown(R.id.ranks_loading));
    }

    @Test
    public void settingsAppShowsTheSavedChoicesAndSavesNewOnes() throws Exception {
        openSettings("hide_b_chat", "1", "chat_lines", "20", "locale", "en");
        assertFalse(h.shown(R.id.chat_b));
        assertTrue(checked(R.id.set_sound));
        assertTrue(checked(R.id.set_hide_chat));
        assertEquals("20", h.text(R.id.set_chat_lines));
        assertTrue(checked(R.id.set_locale_en));
        assertEquals("local", servers().getSelectedItem().toString());

        h.click(R.id.set_sound);
        h.click(R.id.set_hide_chat);
        h.type(R.id.set_chat_lines, "15");
        h.click(R.id.set_locale_en);
        servers().setSelection(1);
        h.click(R.id.set_save);
        assertEquals("0", AppUtils.getStringPref("sound", h.activity));
        assertEquals("0", AppUtils.getStringPref("hide_b_chat", h.activity));
        assertEquals("15", AppUtils.getStringPref("chat_lines", h.activity));
        assertEquals("default", AppUtils.getStringPref("locale", h.activity));
        assertEquals("beta", AppUtils.getStringPref("server", h.activity));
        assertTrue(h.shown(R.id.chat_b));

        h.click(R.id.set_gplus_link);
        assertEquals(9002, shadowOf(h.activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void soundFollowsTheSavedSettingOnEveryPlay() throws Exception {
        // a new process: no sounds loaded yet (the player keeps them in static fields)
        Field loaded = SoundPlayer.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        pool.set(null, null);
        openSettings("sound", "0");
        assertFalse(checked(R.id.set_sound));
        assertNull(pool.get(null));
        h.click(R.id.set_sound);
        h.click(R.id.set_save);
        h.click(R.id.img_help);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.swipe2));

        openSettingsApp();
        h.click(R.id.set_sound);
        h.click(R.id.set_save);
        shadowOf((SoundPool) pool.get(null)).clearPlayed();
        h.click(R.id.img_help);
        assertFalse(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.swipe2));
    }

    @Test
    public void chatLinesLanguageAndServerTakeEffectWhereTheyAreRead() throws Exception {
        openSettings();
        h.type(R.id.set_chat_lines, "10");
        h.click(R.id.set_locale_en);
        servers().setSelection(1);
        h.click(R.id.set_save);

        JSONArray history = new JSONArray();
        for (int i = 0; i < 12; i++) {
            history.put(new JSONObject().put("typ", 1).put("f", "neo: ").put("msg", "m" + i));
        }
        h.server.push(packet("message", "chat", new JSONObject().put("typ", 4).put("dat", new JSONObject().put("cid", "c1").put("name", "Global").put("icon", "country"))));
        h.server.push(packet("message", "chat", new JSONObject().put("typ", 32).put("dat", new JSONObject().put("cid", "c1").put("msgs", history))));
        h.until("the chat history", new Callable<Boolean>() {
            public Boolean call() {
                return h.activity.chatPanel.rooms.containsKey("c1")
                        && h.activity.chatPanel.rooms.get("c1").views.chatView.getText().toString().contains("m11");
            }
        });
        assertTrue(h.activity.chatPanel.rooms.get("c1").views.chatView.getText().toString().startsWith("neo: m2\n"));

        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("en", Locale.getDefault().toString());

        h.server.dropClients();
        h.until("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return h.shown(R.id.tos);
            }
        });
        h.advance(5000);
        Thread.sleep(300);
        assertTrue(h.shown(R.id.not_connecting));
        assertEquals(1, h.server.joins());
        h.click(R.id.not_connecting);
        assertEquals("https://forum.gamehub.example/viewforum.php?f=3", opened());
        h.click(R.id.tos);
        assertEquals("http://test.studio.example/tos/", opened());
    }

    @Test
    public void helpScreenAndItsLinksOpenTheirPages() throws Exception {
        h.loggedIn();
        h.click(R.id.btn_extra_menu);
        assertTrue(h.shown(R.id.extra_menu));
        h.click(R.id.btn_extra_menu);
        assertFalse(h.shown(R.id.extra_menu));
        h.click(R.id.img_help);
        assertTrue(h.shown(R.id.frame_help));
        h.click(R.id.tut_1);
        assertEquals("https://forum.gamehub.example/viewtopic.php?f=24&t=473", opened());
        h.click(R.id.tut_6);
        assertEquals("https://www.youtube.com/watch?v=sMNpLxXoMs4", opened());
    }

    @Test
    public void loginScreenLinksOpenTheForumAndTheTerms() throws Exception {
        h.ready();
        h.click(R.id.tos);
        assertEquals("http://localhost:7338/tos/", opened());
        h.click(R.id.btn_register_go);
        h.click(R.id.forum_help_register);
        assertEquals("http://forum.gamehub.example/viewtopic.php?f=4&t=279", opened());
    }
}

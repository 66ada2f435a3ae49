/*
 * Plays short sound resources through one shared SoundPool, which is built and filled on the first
 * play that the audio setting does not skip. play and playAtVolume both pass through playWithLoop,
 * filling in default volume and loop values. playWithLoop returns the stream id from SoundPool, or
 * 0 when skipped, and stop takes that stream id. soundIds maps each resource id to the sample id
 * the pool returned, so only resources registered in loadSounds can be played.
 */
package net.pelvania.hackers.util;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;

public class SoundPlayer {

    private static SoundPool soundPool;
    /**
     * Becomes true at the end of loadSounds and is never reset, so the pool is built once.
     */
    private static boolean loaded = false;
    private static Map<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

    /**
     * Full volume, played once.
     */
    public static int play(int id) {
        return playAtVolume(id, 1f);
    }

    public static int playAtVolume(int id, float volume) {
        return playWithLoop(id, volume, 0);
    }

    /**
     * Audio setting "0" skips playback; the setting is read on every play, and the sounds are
     * loaded once, on the first play that is not skipped.
     */
    public static int playWithLoop(int id, float volume, int loop) {
        if( AppUtils.getAudioSetting().equals("0") ){
            return 0;
        }
        if (!loaded) {
            loadSounds();
        }
        // The same volume goes to the left and right channels, at priority 1 and normal rate; loop
        // 0 plays once. id must be one registered in loadSounds, since the map lookup is unboxed
        // to int.
        return soundPool.play(soundIds.get(id), volume, volume, 1, loop, 1f);
    }

    /**
     * Builds the pool with at most five simultaneous streams, then loads every sound and records
     * its sample id. SoundPool loads in the background, so the very first play may find its sample
     * not ready yet.
     */
    private static void loadSounds() {

        // API 21 and later use the builder with game usage and sonification content type; older
        // versions use the legacy constructor on the music stream.
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setUsage(AudioAttributes.USAGE_GAME);
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            //noinspection deprecation
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }

        // The last argument is the load priority: 1 for the boot sounds and the click, 3 for the
        // rest.
        soundIds.put(R.raw.boot, soundPool.load(App.getInstance().getAppContext(), R.raw.boot, 1));
        soundIds.put(R.raw.boot_2, soundPool.load(App.getInstance().getAppContext(), R.raw.boot_2, 1));

        soundIds.put(R.raw.connection_main_connected, soundPool.load(App.getInstance().getAppContext(), R.raw.connection_main_connected, 3));
        soundIds.put(R.raw.click_on, soundPool.load(App.getInstance().getAppContext(), R.raw.click_on, 1));
        soundIds.put(R.raw.computer_error, soundPool.load(App.getInstance().getAppContext(), R.raw.computer_error, 3));
        soundIds.put(R.raw.notification, soundPool.load(App.getInstance().getAppContext(), R.raw.notification, 3));
        soundIds.put(R.raw.hard_drive_working, soundPool.load(App.getInstance().getAppContext(), R.raw.hard_drive_working, 3));
        soundIds.put(R.raw.misc_silent_mic, soundPool.load(App.getInstance().getAppContext(), R.raw.misc_silent_mic, 3));
        soundIds.put(R.raw.misc_modem, soundPool.load(App.getInstance().getAppContext(), R.raw.misc_modem, 3));
        soundIds.put(R.raw.misc_time_travel, soundPool.load(App.getInstance().getAppContext(), R.raw.misc_time_travel, 3));
        soundIds.put(R.raw.connect_1, soundPool.load(App.getInstance().getAppContext(), R.raw.connect_1, 3));
        soundIds.put(R.raw.connect_2, soundPool.load(App.getInstance().getAppContext(), R.raw.connect_2, 3));
        soundIds.put(R.raw.connect_3, soundPool.load(App.getInstance().getAppContext(), R.raw.connect_3, 3));
        soundIds.put(R.raw.connect_4, soundPool.load(App.getInstance().getAppContext(), R.raw.connect_4, 3));
        soundIds.put(R.raw.connect_5, soundPool.load(App.getInstance().getAppContext(), R.raw.connect_5, 3));
        soundIds.put(R.raw.danger3, soundPool.load(App.getInstance().getAppContext(), R.raw.danger3, 3));
        soundIds.put(R.raw.switcher, soundPool.load(App.getInstance().getAppContext(), R.raw.switcher, 3));
        soundIds.put(R.raw.chat_1, soundPool.load(App.getInstance().getAppContext(), R.raw.chat_1, 3));
        soundIds.put(R.raw.chat_2, soundPool.load(App.getInstance().getAppContext(), R.raw.chat_2, 3));
        soundIds.put(R.raw.coinflic, soundPool.load(App.getInstance().getAppContext(), R.raw.coinflic, 3));
        soundIds.put(R.raw.coin_clatter, soundPool.load(App.getInstance().getAppContext(), R.raw.coin_clatter, 3));
        soundIds.put(R.raw.coin_fall, soundPool.load(App.getInstance().getAppContext(), R.raw.coin_fall, 3));
        soundIds.put(R.raw.coins, soundPool.load(App.getInstance().getAppContext(), R.raw.coins, 3));
        soundIds.put(R.raw.beep, soundPool.load(App.getInstance().getAppContext(), R.raw.beep, 3));
        soundIds.put(R.raw.swipe2, soundPool.load(App.getInstance().getAppContext(), R.raw.swipe2, 3));
        soundIds.put(R.raw.swipe, soundPool.load(App.getInstance().getAppContext(), R.raw.swipe, 3));
        soundIds.put(R.raw.woof, soundPool.load(App.getInstance().getAppContext(), R.raw.woof, 3));

        loaded = true;
    }

    /**
     * Takes a stream id returned by play, not a resource id. Any exception is swallowed, including
     * the one raised while the pool is still null before the first play.
     */
    public static void stop(int id) {
        try {
            soundPool.stop(id);
        } catch (Exception e) {
        }
    }
}

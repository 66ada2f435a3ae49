/*
 * Binds the controls of the settings frame to string preferences. The constructor looks up the
 * views and wires Save to save and the link button to commandCenter.startGplusLink. refresh shows
 * the frame and loads each control from the stored values. save writes every control back as a
 * string and applies the bottom chat bar's visibility at once. Flags are stored as "1" or "0", and
 * the locale as "en" or "default".
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppUtils;

/**
 * Settings screen: the preferences the rest of the app reads (sound, bottom chat bar, chat lines,
 * English override, server) and the Google account link.
 */
public class SettingsScreen {

    private Activity activity;
    private View settingsFrame;
    private CheckBox soundBox;
    private CheckBox hideChatBox;
    private EditText chatLinesField;
    private CheckBox localeBox;
    private Spinner serverSpinner;
    private Button saveButton;
    private Button gplusLinkButton;

    public SettingsScreen(Activity activity) {
        this.activity = activity;
        settingsFrame = activity.findViewById(R.id.frame_settings);
        soundBox = (CheckBox) activity.findViewById(R.id.set_sound);
        hideChatBox = (CheckBox) activity.findViewById(R.id.set_hide_chat);
        chatLinesField = (EditText) activity.findViewById(R.id.set_chat_lines);
        localeBox = (CheckBox) activity.findViewById(R.id.set_locale_en);
        serverSpinner = (Spinner) activity.findViewById(R.id.set_server);
        saveButton = (Button) activity.findViewById(R.id.set_save);
        gplusLinkButton = (Button) activity.findViewById(R.id.set_gplus_link);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        gplusLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandCenter.getInstance().startGplusLink();
            }
        });
    }

    public void refresh() {
        settingsFrame.setVisibility(View.VISIBLE);
        // Any value other than "0" counts as on, so a preference that was never set ("") shows
        // sound as enabled.
        soundBox.setChecked(!AppUtils.getAudioSetting().equals("0"));
        hideChatBox.setChecked(AppUtils.getStringPref("hide_b_chat", activity).equals("1"));
        // A missing or non-numeric value is shown as 0.
        chatLinesField.setText(String.valueOf(AppUtils.getIntPrefOrZero("chat_lines", activity)));
        String locale = AppUtils.getStringPref("locale", activity);
        // Both "default" and an unset "" mean no override; any other stored value ticks the box.
        localeBox.setChecked(!locale.equals("default") && !locale.equals(""));
        String server = AppUtils.getServer();
        // The loop does not break, so if several items match, the last one wins; if none match,
        // the spinner keeps its current selection. getServer reports "live" when nothing is
        // stored.
        for (int i = 0; i < serverSpinner.getCount(); i++) {
            if (serverSpinner.getItemAtPosition(i).toString().equals(server)) {
                serverSpinner.setSelection(i);
            }
        }
    }

    private void save() {
        AppUtils.setStringPref("sound", soundBox.isChecked() ? "1" : "0", activity);
        AppUtils.setStringPref("hide_b_chat", hideChatBox.isChecked() ? "1" : "0", activity);
        // The text is stored as typed, without checks; getIntPrefOrZero turns anything non-numeric
        // back into 0 when it is read.
        AppUtils.setStringPref("chat_lines", chatLinesField.getText().toString(), activity);
        AppUtils.setStringPref("locale", localeBox.isChecked() ? "en" : "default", activity);
        // getSelectedItem must not return null here, so the spinner needs at least one item.
        AppUtils.setStringPref("server", serverSpinner.getSelectedItem().toString(), activity);
        // The server and language take effect on the next start; the chat bar at once.
        commandCenter.getInstance().chatBar.setVisibility(hideChatBox.isChecked() ? View.GONE : View.VISIBLE);
    }
}

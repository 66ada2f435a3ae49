/*
 * Shows the mail inbox. The constructor finds its views inside the email frame, attaches one
 * EmailInboxAdapter and makes the compose button open EmailDialog. show starts loadInbox, makes
 * the frame visible and sets commandCenter.currentScreen. loadInbox swaps to the loading panel,
 * sends the "mail"/"inbox" request and passes the reply's "mail" array to the adapter only when
 * the reply's action is "data".
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.adapters.EmailInboxAdapter;
import net.pelvania.hackers.dialogs.EmailDialog;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailView {

	private static Activity activity;
	private final LinearLayout emailFrame;
	private final LinearLayout mainFrame;
	private final LinearLayout loadingFrame;
	private EmailInboxAdapter mailAdapter;
	public ListView inboxList;
	private FloatingActionButton composeButton;

	/**
	 * Holds the most recently constructed view; getInstance returns null until one is built.
	 */
	public static MailView instance;

	public MailView(Activity activity) {
		instance = this;
		mailAdapter = new EmailInboxAdapter();
		MailView.activity = activity;
		emailFrame = (LinearLayout) activity.findViewById(R.id.frame_email);
		// These lookups are made inside emailFrame, so the ids only need to be unique within it.
		mainFrame = (LinearLayout) emailFrame.findViewById(R.id.frame_main);
		loadingFrame = (LinearLayout) emailFrame.findViewById(R.id.frame_email_loading);
		inboxList = (ListView) emailFrame.findViewById(R.id.inbox_list);
		inboxList.setAdapter(mailAdapter);

		composeButton = (FloatingActionButton) emailFrame
				.findViewById(R.id.compose_new_email);
		composeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmailDialog.getInstance().show();
			}
		});
	}

	public static MailView getInstance() {
		return instance;
	}

	private void setLoading(boolean loading) {
		if (loading) {
			mainFrame.setVisibility(View.GONE);
			loadingFrame.setVisibility(View.VISIBLE);
		} else {
			mainFrame.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.GONE);
		}
	}

	public void show() {
		loadInbox();
		emailFrame.setVisibility(View.VISIBLE);
		commandCenter.currentScreen = commandCenter.screenShop;
	}

	public void loadInbox() {
		setLoading(true);
		TcpClient.gameClient.request("mail",
				"inbox", null, new JsonValidator() {
			@Override
			public boolean validate(JSONObject result) {
				String action = result.optString("action");
				boolean retval = false;
				// The spinner is cleared for every reply, including ones not handled below.
				setLoading(false);
				if (action.equals("data")) {

					try {
						JSONObject payload = new JSONObject(result.optString("data"));
						// optJSONArray gives null when "mail" is missing or is not an array, and
						// that null is passed to setItems.
						JSONArray mails = payload.optJSONArray("mail");
						mailAdapter.setItems(mails);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					retval = true;
				}
				// Returns true only for "data" replies, even if their payload failed to parse.
				return retval;
			}
		});
	}
}

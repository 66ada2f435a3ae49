/*
 * Shows the player's own file listing. The constructor caches the views into static fields and
 * attaches one FileListAdapter, so it must run before either loader. Both loadFiles and
 * refreshFiles show the files frame, switch to the loading panel and send the "user"/"showMyFiles"
 * request. Their callback parses the reply, stores the reported IP in UpdateManager.ownIp and
 * hands the "files" object to the adapter. refreshFiles runs only while the frame is visible, and
 * it reopens the folder that was open before the reload.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.pelvania.hackers.R;
import net.pelvania.hackers.adapters.FileListAdapter;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesView {

	private static Activity activity;
	public static ListView filesList;
	private static LinearLayout filesFrame;
	private static LinearLayout listFrame;
	private static LinearLayout loadingFrame;
	public static FileListAdapter filesAdapter;
	private static LinearLayout filesFrameRef;

	public static FilesView instance;

	/**
	 * Every field is static, so constructing a second FilesView swaps the views and adapter that
	 * all later calls use.
	 */
	public FilesView(Activity activity) {
		instance = this;
		FilesView.activity = activity;
		filesList = (ListView) activity.findViewById(R.id.lv_files);
		filesFrame = (LinearLayout) activity.findViewById(R.id.frame_files);
		listFrame = (LinearLayout) activity.findViewById(R.id.frame_files_list);
		loadingFrame = (LinearLayout) activity.findViewById(R.id.frame_files_loading);
		
		filesAdapter = new FileListAdapter(true);
		filesList.setAdapter(filesAdapter);
	}

	/**
	 * Exactly one of the list panel and the loading panel is visible after each call.
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			listFrame.setVisibility(View.GONE);
			loadingFrame.setVisibility(View.VISIBLE);
		} else {
			listFrame.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.GONE);
		}
	}

	public void loadFiles() {
		filesFrame.setVisibility(View.VISIBLE);
		setLoading(true);
		loadingFrame.setVisibility(View.VISIBLE);
		TcpClient.gameClient.request("user",
				"showMyFiles", null, new JsonValidator() {
			@Override
			public boolean validate(JSONObject result) {
				setLoading(false);
				try {
					// The payload comes as a JSON string under "data"; if it is missing, optString
					// yields "" and parsing throws. The adapter is then left unchanged, but the
					// spinner is already hidden.
					JSONObject data = new JSONObject(result.optString("data"));
					JSONObject listing = data.getJSONObject("files");

					// A reply without "ip" stores an empty string.
					UpdateManager.ownIp=data.optString("ip", "");

					filesAdapter.loadListing(listing);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The callback reports success even when parsing failed.
				return true;
			}
		});
	}

	public void refreshFiles() {

		// The frame is looked up again on each call; nothing is requested while it is hidden.
		filesFrameRef = (LinearLayout) activity.findViewById(R.id.frame_files);
		if (	filesFrameRef.getVisibility() == View.VISIBLE) {
			// Remember the current folder so it can be reopened after reloading
			final String path= filesAdapter.getCurrentPath();
			filesFrame.setVisibility(View.VISIBLE);
			setLoading(true);
			TcpClient.gameClient.request("user",
					"showMyFiles", null, new JsonValidator() {
						@Override
						public boolean validate(JSONObject result) {
							setLoading(false);
							try {
								JSONObject data = new JSONObject(result.optString("data"));
								JSONObject listing = data.getJSONObject("files");

								UpdateManager.ownIp=data.optString("ip", "");

								filesAdapter.loadListing(listing);
								// This runs after loadListing so that the path is resolved in the
								// new listing.
								filesAdapter.navigate(path);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return true;
						}
					});
		}
	}
}

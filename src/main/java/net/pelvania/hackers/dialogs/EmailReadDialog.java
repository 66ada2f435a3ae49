/*
 * Shows one received mail in a dialog tied to the activity that was current when the dialog was
 * built. getInstance rebuilds the dialog whenever the cached one belongs to another activity. The
 * constructor also overwrites the cached instance and the static view fields, so only the newest
 * dialog's views get filled. showEmail shows the dialog, copies the mail's JSON fields into the
 * views and rebinds both buttons to that mail.
 */
package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailReadDialog {
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	public static TextView fromView;
	public static TextView dateView;
	public static TextView subjectView;
	public static TextView messageView;
	public static TextView attachmentView;
	public static ImageView downloadView;
	public static ImageView replyView;
	public static LinearLayout attachmentArea;
	
	private static EmailReadDialog instance;
	public static EmailReadDialog getInstance(){
		// A new dialog is built when none exists or when the cached one's owner is no longer the
		// current activity; otherwise the same dialog and views are reused.
		if(instance == null || instance.dialog.getOwnerActivity() != App.getInstance().getCurrentActivity()){
			instance = new EmailReadDialog();
		}
		return instance;
	}
	
	public EmailReadDialog(){
		// The constructor registers itself as the cached instance even when it is called directly
		// rather than through getInstance.
		instance = this;
		builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
		View dialogView = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.dialog_email_read, null);
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.setOwnerActivity(App.getInstance().getCurrentActivity());
        
        fromView = (TextView)dialogView.findViewById(R.id.msg_from);
        dateView = (TextView)dialogView.findViewById(R.id.msg_date);
        subjectView = (TextView)dialogView.findViewById(R.id.msg_subject);
        messageView = (TextView)dialogView.findViewById(R.id.msg_msg);
        attachmentView = (TextView)dialogView.findViewById(R.id.msg_attachment);
        downloadView = (ImageView)dialogView.findViewById(R.id.img_download);
        replyView = (ImageView)dialogView.findViewById(R.id.img_reply);
        attachmentArea = (LinearLayout)dialogView.findViewById(R.id.attachment_area);
	}
	
	public void showEmail(final JSONObject email){
		UpdateManager.showDialog(dialog);
		DialogUtils.resizeDialog(dialog, true);
    	// The long literal widens the product before multiplying, so second counts above about 2.1
    	// million do not overflow int. A missing ts gives 0, which is the epoch.
    	Date date = new Date(email.optInt("ts")*1000L); // *1000 is to convert seconds to milliseconds
		// Shows day/month and 12-hour time with an AM/PM marker but no year. In an English locale,
		// 5 March 14:07 shows as 05/03 02:07 PM.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM hh:mm a");
		String formattedDate = sdf.format(date);
		
		fromView.setText(email.optString("fr"));
		dateView.setText(formattedDate);
		subjectView.setText(email.optString("s"));
		messageView.setText(email.optString("m"));
		attachmentView.setText(email.optString("a"));
		
		// optString gives an empty string for a missing key, so mails without an attachment name
		// hide the whole attachment area.
		if(email.optString("a").equals("")){
			attachmentArea.setVisibility(View.GONE);
		}
		else{
			attachmentArea.setVisibility(View.VISIBLE);
		}
		// Both listeners are set again on every call so that they capture the mail now shown.
		downloadView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject msgObj = new JSONObject();
				try {
					msgObj.put("id", email.optInt("id"));
					TcpClient.ApiClient.send("mail", "attachment", msgObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}			
		});
		replyView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The reply goes to the fr field, and Re: is added with no space, so subject Hi
				// becomes Re:Hi.
				EmailDialog.getInstance().showPrefilled(email.optString("fr"),"Re:"+ email.optString("s"));
			}			
		});
	}

}

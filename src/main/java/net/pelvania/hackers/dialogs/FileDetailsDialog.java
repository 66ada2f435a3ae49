/*
 * Shows details for one file, local or remote, and runs most actions on it by sending requests
 * through TcpClient.ApiClient and reacting in JsonValidator callbacks. The constructor builds the
 * dialog once and wires the listeners that do not depend on a file, including a QR scanner that
 * fills the decryption key. showFile resets the views, rebinds every file-specific button to the
 * given file's data, and decides which controls are visible. Opening a remote file, deleting and
 * saving share one pattern: a Handler advances a progress display by 100 units every 100 ms up to
 * a server-given or computed length, then sends the follow-up request. The fields content,
 * scanning and keepSaving carry state between these callbacks.
 */
package net.pelvania.hackers.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.livotov.labs.android.camview.ScannerLiveView;
import eu.livotov.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.R;
import net.pelvania.hackers.adapters.FileListAdapter;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.connection.ConnectionPanel;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.util.callbacks.JsonValidator;
import net.pelvania.hackers.util.callbacks.OnCompleteCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDetailsDialog {
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private TextView fileNameView;
	private TextView fileSizeView;
	private TextView originView;
	private TextView progressTextView;
	private TextView contentView;
	private ImageView iconView;
	private ImageView closeButton;
	private ImageView copyTargetButton;
	private ImageView copyFileButton;
	private ImageView decodeButton;
	private ImageView copyButton;
	private ImageView editButton;
	private ImageView deleteButton;
	private ImageView saveButton;
	private ImageView decodeQrButton;
	private ImageView pasteButton;
	private LinearLayout localOriginLayout;
	private LinearLayout decryptFrame;
	private EditText contentEdit;
	private EditText decryptionKeyEdit;
	private ProgressBar progressBar;
	private Button openButton;
	private Button executeButton;
	private Button decryptButton;
	/**
	 * The save progress window's cancel listener clears this flag so the save runnable stops
	 * rescheduling; each save click sets it back to true.
	 */
	private boolean keepSaving = true;
	/**
	 * Stays null when the constructor gets null, and the delete flow then skips reloading the
	 * listing.
	 */
	private FileListAdapter fileList;
	/**
	 * Tracks whether the QR scanner is running. It is set by the scanner's start/stop events and
	 * by startScanner/stopScanner, and startScanner reads it to act as a toggle.
	 */
	private boolean scanning = false;
	private ScannerLiveView scannerView;
	/**
	 * Holds the text the edit button loads into the editor: the local file's content, or the value
	 * fetched for a remote file. showFile empties it.
	 */
	private String content;
	
	public FileDetailsDialog(FileListAdapter fList){
		if(fList != null){
			fileList = fList;
		}
		// Views and file-independent listeners are bound once here, while showFile binds the
		// file-specific ones on each call.
		builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
		View dialogView = App.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.file_details, null);
		builder.setView(dialogView);
		dialog = builder.create();
        
        fileNameView = (TextView)dialogView.findViewById(R.id.fi_file_name);
        fileSizeView = (TextView)dialogView.findViewById(R.id.fi_file_size);
        originView = (TextView)dialogView.findViewById(R.id.fi_file_origin);
        progressTextView = (TextView)dialogView.findViewById(R.id.fi_progress_text);
        contentView = (TextView)dialogView.findViewById(R.id.fi_content);
        iconView = (ImageView)dialogView.findViewById(R.id.fi_icon);
        closeButton = (ImageView)dialogView.findViewById(R.id.fi_close);
        copyTargetButton = (ImageView)dialogView.findViewById(R.id.fi_copy_target);
        copyFileButton = (ImageView)dialogView.findViewById(R.id.fi_copy_file);
        decodeButton = (ImageView)dialogView.findViewById(R.id.fi_decode);
        copyButton = (ImageView)dialogView.findViewById(R.id.fi_copy);
        editButton = (ImageView)dialogView.findViewById(R.id.fi_rename);
        deleteButton = (ImageView)dialogView.findViewById(R.id.fi_delete);
        saveButton = (ImageView)dialogView.findViewById(R.id.fe_save);
        scannerView = (ScannerLiveView)dialogView.findViewById(R.id.fi_qr_preview);
        decodeQrButton = (ImageView)dialogView.findViewById(R.id.fi_dec_qr);
        pasteButton = (ImageView)dialogView.findViewById(R.id.fi_dec_paste);
        localOriginLayout = (LinearLayout)dialogView.findViewById(R.id.fi_local_origin);
        decryptFrame = (LinearLayout)dialogView.findViewById(R.id.frame_decrypt);
        // The decryption controls start hidden and appear only through the decode button.
        decryptFrame.setVisibility(View.GONE);
        
        contentEdit = (EditText)dialogView.findViewById(R.id.fi_content_edit);
        decryptionKeyEdit =(EditText)dialogView.findViewById(R.id.txt_decryption);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.file_progress);
        openButton = (Button)dialogView.findViewById(R.id.fi_btn_open);
        executeButton = (Button)dialogView.findViewById(R.id.fi_execute);
        decryptButton = (Button)dialogView.findViewById(R.id.fi_btn_decrypt);
        
        closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
        	
        });
        decodeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				decryptFrame.setVisibility(View.VISIBLE);
			}
        	
        });
        pasteButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				decryptionKeyEdit.setText(AppUtils.getClipboardText());
			}
        	
        });
        
        decodeQrButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startScanner();
			}
        	
        });
        scannerView.setScannerViewEventListener(new ScannerLiveView.ScannerViewEventListener() {
 			@Override
 			public void onScannerStarted(ScannerLiveView viewer) {
 				scanning = true;
 			}

 			@Override
 			public void onScannerStopped(ScannerLiveView master) {
 				scanning = false;
 			}

 			@Override
 			public void onCodeScanned(String result) {
 				// A scanned code becomes the key, the scanner stops, and decrypt runs at once
 				// through the listener that showFile last bound to the current file.
 				decryptionKeyEdit.setText(result);
 				stopScanner();
 				decryptButton.callOnClick();
 			}

 			@Override
 			public void onScannerError(final Throwable t) {
 				Toast.makeText(App.getInstance().getCurrentActivity(), "Scanner Error. Cant scan QR Code", Toast.LENGTH_SHORT).show();
 				
 			}
 		});
	}
	
	/**
	 * Types html, or any type starting with encrypted, are parsed as HTML with LinkMovementMethod
	 * so links in the text respond to taps. Every other type is shown as plain text.
	 */
	private void renderContent(String content, String type){
		if(type.equals("html") || type.startsWith("encrypted")){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        contentView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)); // for 24 api and more
		    } else {
		    	contentView.setText(Html.fromHtml(content));// or for older api
		    }
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else{
			contentView.setText(content);
		}
		
	}
	/**
	 * Acts as a toggle: a tap while scanning stops the scanner. Otherwise the start routine runs
	 * at once when camera permission is already granted. If it is not granted, the routine is
	 * handed to the activity and permission is requested with code 501, after a rationale dialog
	 * when Android says one should be shown.
	 */
	private void startScanner() {
		if(scanning){
			stopScanner();
		}
		else{
			Runnable onPermissionSuccess = new Runnable() {
 			    @Override 
 			    public void run() {
 			    	ZXDecoder decoder =  new ZXDecoder();
 			    	// Only the central half of the preview is decoded.
 			    	decoder.setScanAreaPercent(0.5);
 			    	// Any scanner already running is stopped first, and errors from that are
 			    	// ignored.
 			    	try{
 			    		scannerView.stopScanner();
 			    	}
 			    	catch(Exception e){
 			    		//disregard
 			    	}
 			    	scannerView.setVisibility(View.VISIBLE);
 			    	scannerView.setDecoder(decoder);
 			    	scannerView.getDecodeThrottleMillis();
 			    	scannerView.startScanner();
 			    	scanning = true;
 			    }
 			};
 			// Any exception thrown in this block, including one from the cast to commandCenter,
 			// ends in the No Camera found toast below.
 			try{
 				int hasCameraPermission = ContextCompat.checkSelfPermission(App.getInstance().getCurrentActivity(), Manifest.permission.CAMERA);
				if(hasCameraPermission != PackageManager.PERMISSION_GRANTED){
	 				((commandCenter)App.getInstance().getCurrentActivity()).setPermissionAction(onPermissionSuccess);
	 				hasCameraPermission = ContextCompat.checkSelfPermission(App.getInstance().getCurrentActivity(), Manifest.permission.CAMERA);
	 				if(hasCameraPermission != PackageManager.PERMISSION_GRANTED){
	 					if (ActivityCompat.shouldShowRequestPermissionRationale(App.getInstance().getCurrentActivity(),
	 							Manifest.permission.CAMERA)){
	 						DialogUtils.showConfirmDialogWithCancel("Permissions Required", "Camera is required to read QR codes, Would you like to grant the permission now?", new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            switch (which){
						            // Only the positive button requests the permission; other
						            // buttons do nothing in this handler.
						            case DialogInterface.BUTTON_POSITIVE:
						            	ActivityCompat.requestPermissions(App.getInstance().getCurrentActivity(),
												new String[]{Manifest.permission.CAMERA},
												501);
						                break;
						            }
						        }
						    }, new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	dialog.dismiss();
						        }
						    });	
	 					}
	 					else{
		 					ActivityCompat.requestPermissions(App.getInstance().getCurrentActivity(),
									new String[]{Manifest.permission.CAMERA},
									501);
		 		        }
	 				}
	 			}
				else{
					onPermissionSuccess.run();
				}
 			}catch(Exception e){
 				Toast.makeText(App.getInstance().getCurrentActivity(), "No Camera found!", Toast.LENGTH_SHORT).show();
 			}
		}
	}
	/**
	 * Stops the preview while ignoring any error, hides it and clears scanning, so the next
	 * startScanner call starts the scanner again instead of stopping it.
	 */
	private void stopScanner() {
		try{
			scannerView.stopScanner();
	    }
	    catch(Exception e){
	    	//disregard
	    }
		scannerView.setVisibility(View.GONE);
		scanning = false;
	}
	
	public void close(){
		dialog.dismiss();
	}
	
	public void showFile(final JSONObject data, boolean isLocal){
		// Resets state left by an earlier file: content is cleared, and the editor, save and
		// decrypt controls are hidden.
		contentView.setText("");
		contentView.setVisibility(View.VISIBLE);
		contentEdit.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		decryptFrame.setVisibility(View.GONE);
		content = "";
		final boolean local = isLocal;
		final String filePath = data.optString("p");
		final Integer fileSize = data.optInt("s",0);
		final String fileOrigin = data.optString("I","");
		final String fileName = FileListAdapter.baseName(filePath);
		final String fileContent = data.optString("c","");
		final String fileType = data.optString("y","txt");
		final int fileProtected = data.optInt("c",0);
		final int fileMode = data.optInt("n",0);
		
		// A value of 1 hides the delete button; any other value shows it.
		if(fileProtected == 1){
			deleteButton.setVisibility(View.GONE);
		}else{
			deleteButton.setVisibility(View.VISIBLE);
		}
		fileNameView.setText(fileName);
		// The size is shown as given with a KB suffix, so 12 becomes 12KB and a missing size shows
		// 0KB.
		fileSizeView.setText(fileSize+"KB");
		localOriginLayout.setVisibility(View.VISIBLE);
		originView.setText(fileOrigin);
		// Any exception from the lookup by type falls back to the unknown-file icon.
		try{
			iconView.setImageResource(FileListAdapter.iconByType.get(fileType));
		}catch(Exception e){
			iconView.setImageResource(R.mipmap.fileicon_unknown);
		}
		// Every listener below is rebound on each showFile call and captures this file's final
		// locals, replacing the listeners of the file shown before.
		copyTargetButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AppUtils.copyToClipboard(fileOrigin, "Source IP");
				Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_copied_to_clip, new Object[0]), Toast.LENGTH_SHORT).show();
			}        	
        });
		copyFileButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AppUtils.copyToClipboard(filePath, "File Path");
				Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils.getResourceString(R.string.txt_file_copied_to_clip, new Object[0]), Toast.LENGTH_SHORT).show();
			}        	
        });
		decryptButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject msgObj = new JSONObject();
				try {
					msgObj.put("file", filePath);
					msgObj.put("key", decryptionKeyEdit.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sends the path and the typed key. The reply handler closes the dialog for any
				// reply it is given and returns false.
				TcpClient.ApiClient.send("fileman", "decrypt", msgObj,
						new JsonValidator(){
					@Override
					public boolean validate(JSONObject dataPacket) {
						close();
						return false;
					}				
				});				
			}        	
        });
		deleteButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject msgObj = new JSONObject();
				try {
					msgObj.put("file", filePath);
					if(local){
						msgObj.put("source", "self");
					}
					else{
						msgObj.put("source", "remote");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply whose controller is file carries ttd. ttd drives a progress window, and
				// when the window fills the file listing is requested again.
				TcpClient.ApiClient.send("fileman", "delete", msgObj,
						new JsonValidator(){
					@Override
					public boolean validate(JSONObject dataPacket) {
						if(dataPacket.optString("controller").equals("file")){
							try {
								final JSONObject objData = new JSONObject(dataPacket.getString("data"));
								// A missing ttd gives 0, so the runnable's first run goes straight
								// to the listing request.
								final int duration = objData.optInt("ttd");
								final ProgressWindow progressWindow = new ProgressWindow();
								progressWindow.setMax(duration);
								progressWindow.show("Deleting: ");
								final Handler handler = new Handler();
								handler.post(new Runnable() {
								  @Override
								  public void run() {
									  // Starting from 0 with ttd 250, progress is set to 100 and
									  // then 200. On the third run, 200 + 100 passes 250, so
									  // curProgress is clamped to 250, is no longer below
									  // duration, and the listing request is sent.
									  int curProgress = progressWindow.getProgress();
									  if(curProgress + 100 > duration){
										  curProgress = duration;
									  }
									  if(curProgress < duration){
										  curProgress = curProgress + 100;
										  progressWindow.setProgress(curProgress);
										  handler.postDelayed(this, 100);
									  }
									  else{
										  // Requests the listing for wherever the file was:
										  // showMyFiles for a local file, showRemoteFiles
										  // otherwise.
										  String action = "showRemoteFiles";
										  if(local){
											  action = "showMyFiles";
										  }
										  TcpClient.ApiClient.send("user", action, null,
												  new JsonValidator(){
											  @Override
											  public boolean validate(JSONObject pPacket) {
												  JSONObject filesData;
												try {
													JSONObject packetData = new JSONObject(pPacket.optString("data"));													
													filesData = packetData.getJSONObject("files");
													// The listing reply also carries "ip", kept in
													// UpdateManager.ownIp.
													UpdateManager.ownIp = packetData.optString("ip","");
													if (fileList != null) {
														fileList.loadListing(filesData);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												// The progress window and the dialog close and the
												// toast shows even when parsing the listing fails.
												progressWindow.dismiss();
												close();
												Toast.makeText(App.getInstance().getAppContext(), "File deleted!", Toast.LENGTH_SHORT).show();
											    return true;
											}											  
										  });
									  }
								  }
								});
								
							} catch (JSONException e) {
								Toast.makeText(App.getInstance().getAppContext(), "Failed to delete file. tell the developer error code FILE_D_1 !", Toast.LENGTH_SHORT).show();
							}
							return true;
						}
						else{
							// Replies from any other controller return false without any action
							// here.
							return false;
						}
					}
				});
			}        	
        });
		openButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(local){
					// A local file's content is already in the data, so it renders without a
					// request.
					renderContent(fileContent, fileType);
				}
				else{
					JSONObject msgObj = new JSONObject();
					try {
						msgObj.put("file", filePath);
						msgObj.put("source", "remote");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Remote opening takes two steps. This reply gives ttd and a oneTimeKey, and
					// after the progress bar fills, getcontents with that key returns the text.
					TcpClient.ApiClient.send("fileman", "open", msgObj,
							new JsonValidator(){
						@Override
						public boolean validate(JSONObject dataPacket) {
							if(dataPacket.optString("controller").equals("file")){
								try {
									final JSONObject objData = new JSONObject(dataPacket.getString("data"));
									final int duration = objData.optInt("ttd");
									final String oneTimeKey = objData.optString("oneTimeKey");
									progressBar.setVisibility(View.VISIBLE);
									progressBar.setProgress(0);
									progressTextView.setText("Opening File");
									progressBar.setMax(duration);
									final Handler handler = new Handler();
									handler.post(new Runnable() {
									  @Override
									  public void run() {
										  // Unlike the delete loop, the step is added before
										  // clamping. With ttd 250 the bar shows 100 and then 200,
										  // and the third run computes 300, clamps it to 250 and
										  // sends getcontents. A ttd of 0 sends it on the first
										  // run.
										  int curProgress = progressBar.getProgress() + 100;
										  if(curProgress > duration){
											  curProgress = duration;
										  }
										  if(curProgress < duration){
											  progressBar.setProgress(curProgress);
											  handler.postDelayed(this, 100);
										  }
										  else{
											  JSONObject msgObj = new JSONObject();
											  try {
												  msgObj.put("key", oneTimeKey);
											  } catch (JSONException e) {
												  e.printStackTrace();
											  }
											  TcpClient.ApiClient.send("fileman", "getcontents", msgObj,
													  new JsonValidator(){
												  @Override
												  public boolean validate(JSONObject pPacket) {
													  progressBar.setVisibility(View.GONE);
													  progressTextView.setText("");
													  try {
														  JSONObject contentData = new JSONObject(pPacket.optString("data"));
														  String value = contentData.getString("value");
														  renderContent(value, fileType);
														  // The text is kept so the edit button can load it,
														  // and editing is offered only for mode 0.
														  content = value;
														  if(fileMode == 0){
															  editButton.setVisibility(View.VISIBLE);
														  }
														  return true;
													  }
													  catch (JSONException e) {
														  // A reply whose data lacks value returns false after
														  // the progress bar is hidden, leaving nothing
														  // rendered.
														  return false;
														  
													  }
												  }
												  
											  });
										  }
									  }
									});
								
								} catch (JSONException e) {
									Toast.makeText(App.getInstance().getAppContext(), "Failed to transfer file. tell the developer error code FILE_T_1 !", Toast.LENGTH_SHORT).show();
								}
								return true;
							}
							else{
								return false;
							}
						}
					});
				}
			}        	
        });
		copyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject msgObj = new JSONObject();
				try {
					msgObj.put("file", filePath);
					if(local){
						msgObj.put("source", "self");
					}
					else{
						msgObj.put("source", "remote");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent without a reply handler, so nothing in the dialog changes afterwards.
				TcpClient.ApiClient.send("fileman", "setCopy", msgObj);
			}        	
        });
		editButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Swaps the read-only view for the editor prefilled with content. For a remote
				// file, content stays empty until the file has been fetched.
				contentView.setVisibility(View.GONE);
				contentEdit.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.VISIBLE);
				contentEdit.setText(content);
			}        	
        });
		saveButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Set again on each click so that a save after an earlier cancel can run.
				keepSaving = true;
				final JSONObject msgObj = new JSONObject();
				int maxProgress = 0;
				try {
					msgObj.put("file", filePath);
					msgObj.put("content", contentEdit.getText().toString());
					if(local){
						msgObj.put("source", "self");
						// Local saves always run 1000 units, which is ten ticks of 100 ms.
						maxProgress = 1000;
					}
					else{
						msgObj.put("source", "remote");
						// The length grows with the text and shrinks with App.netLevel, using
						// integer division. For example, 30 characters at netLevel 10 give
						// 30*333/10 = 999; progress reaches 900, then clamps to 999 and sends
						// setContents.
						maxProgress = (contentEdit.getText().toString().length()*333)/App.netLevel;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final ProgressWindow progressWindow = new ProgressWindow();
				progressWindow.setMax(maxProgress);
				progressWindow.show("Saving: ");
				final Handler handler = new Handler();
				final int totalValue = maxProgress;
				final Runnable runnable = new Runnable() {
				  @Override
				  public void run() {
					  int curProgress = progressWindow.getProgress();
					  if(curProgress + 100 > totalValue){
						  curProgress = totalValue;
					  }
					  if(curProgress < totalValue){
						  curProgress = curProgress + 100;
						  progressWindow.setProgress(curProgress);
						  // Once the window is canceled, keepSaving is false and no further tick
						  // is posted.
						  if(keepSaving){
							  handler.postDelayed(this, 100);
						  }
					  }
					  else{
						  TcpClient.ApiClient.send("fileman", "setContents", msgObj,
								  new JsonValidator(){
							  @Override
							  public boolean validate(JSONObject pPacket) {
								  // Hides the inline progress bar, shows the edited text in read
								  // mode and closes the window, returning false whatever the reply
								  // holds.
								  progressBar.setVisibility(View.GONE);
								  renderContent(contentEdit.getText().toString(), fileType);
								  contentEdit.setVisibility(View.GONE);
								  saveButton.setVisibility(View.GONE);
								  contentView.setVisibility(View.VISIBLE);
								  progressWindow.dismiss();
								  return false;
							  }
							  
						  });
					  }
					  
				  }
				  
				};
				handler.post(runnable);
				// Canceling the window removes the pending tick as well as blocking rescheduling,
				// so setContents is not sent if it has not been sent yet.
				progressWindow.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							keepSaving = false;
							handler.removeCallbacks(runnable);
						}
					 }
				);
			}        	
        });
		executeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject msgObj = new JSONObject();
				try {
					msgObj.put("file", filePath);
					if(local){
						msgObj.put("source", "self");
						// The first local execute stores 1 under tutorial_daily_package and calls
						// prepareScreen. Later runs find the value set and skip this.
						if(AppUtils.getStringPref("tutorial_daily_package", commandCenter.getInstance()).equals("")){
							AppUtils.setStringPref("tutorial_daily_package", "1", commandCenter.getInstance());
							commandCenter.getInstance().prepareScreen();
						}
					}
					else{
						msgObj.put("source", "remote");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Clears the terminal and echoes a shell-style command line before sending
				// executeApp, then closes the dialog.
				UserController.ClearTerminal();
				JSONObject typeMsgObj = new JSONObject();
				try {
					// Drops the last fileName.length() characters of the path. For path /bin/tool
					// and name tool the line reads root@localhost:/bin/$ ./tool.
					typeMsgObj.put("txt", "root@localhost:"+filePath.substring(0, filePath.length() - fileName.length())+"$ ./"+fileName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UserController.getInstance().terminalAction(typeMsgObj);
				TcpClient.ApiClient.send("fileman", "executeApp", msgObj);
				close();
			}        	
        });
		if(local){
			editButton.setVisibility(View.VISIBLE);
			// Mode 1 hides editing for local files; any other mode shows it.
			if(fileMode == 1){
				editButton.setVisibility(View.GONE);
			}
			else{
				editButton.setVisibility(View.VISIBLE);
			}
			openButton.setVisibility(View.GONE);
			// Clicking the hidden open button for a local file also calls renderContent with the
			// same content.
			openButton.callOnClick();
			content = fileContent;
			renderContent(fileContent, fileType);
		}
		else{
			// For remote files, this dialog closes when the connection panel runs its completion
			// callbacks, and content waits for the open button.
			ConnectionPanel.instance.addCallback(new OnCompleteCallback(){
				@Override
				public void onComplete() {
					close();
				}
			});
			openButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
		}
		
		// These are defaults; the checks below override them in order.
		decodeButton.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.VISIBLE);	
		executeButton.setVisibility(View.VISIBLE);	
		
		// Decrypt is offered only for local files whose type starts with encrypted.
		if(fileType.startsWith("encrypted") && local){
			decodeButton.setVisibility(View.VISIBLE);	
		}else{
			decodeButton.setVisibility(View.GONE);	
		}
		
		
		// These runnable types hide every reading and editing control and keep execute; every
		// other type hides execute.
		if(fileType.equals("app") || fileType.equals("pkg") || fileType.equals("gateway") || fileType.equals("hardware") || fileType.equals("battery")){
			decodeButton.setVisibility(View.GONE);
    		editButton.setVisibility(View.GONE);
    		openButton.setVisibility(View.GONE);
    		saveButton.setVisibility(View.GONE);
    		contentView.setVisibility(View.GONE);
    		contentEdit.setVisibility(View.GONE);
		}else{
			executeButton.setVisibility(View.GONE);
		}
		
		
		// The dialog is shown and resized only after every view has been set up.
		UpdateManager.showDialog(dialog);
		DialogUtils.resizeDialog(dialog, true);
	}

}

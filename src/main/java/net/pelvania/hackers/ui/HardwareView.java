/*
 * Shows the gateway's hardware slots with their levels, upgrade prices and running upgrade
 * countdowns. loadHardware, the upgrade button and uninstall confirmation send requests whose
 * replies go to applyHardware. applyHardware pads the hardware object with EMPTY placeholders up
 * to the slot count, feeds it to HardwareAdapter and fills the name, slots and IP labels. The
 * adapter flattens the object into rows of two kinds: installed items with upgrade and action
 * buttons, and free slots that open the shop. A row's countdown ticks on the shared static handler
 * and calls loadHardware when it reaches zero, so each finished upgrade redraws the whole list.
 */
package net.pelvania.hackers.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppUtils;
import net.pelvania.hackers.util.DialogUtils;
import net.pelvania.hackers.util.SoundPlayer;
import net.pelvania.hackers.util.UpdateManager;
import net.pelvania.hackers.Modules.services.TcpClient;
import net.pelvania.hackers.util.callbacks.JsonValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareView {

	/**
	 * Maps the hardware type "t" to an icon resource. A type missing here falls back to the CPU
	 * icon in getView.
	 */
	private static Map<String, Integer> iconResIds = new HashMap<String, Integer>();
	/**
	 * For each type, maps a level to its label. The keys are strings because getView looks them up
	 * with optString("l").
	 */
	private static Map<String, Map<String, String>> levelLabels = new HashMap<String, Map<String, String>>();

	public static View hardwareFrame;
	public static TextView gatewayName;
	public static TextView gatewaySlots;
	public static TextView ipAddress;
	public static ListView hardwareList;

	private static Activity activity;
	private int slotCount = 0;
	/**
	 * Created with no Looper argument, so it posts to the thread that ran the constructor. Every
	 * row's countdown shares it.
	 */
	private static Handler handler;

	public static HardwareAdapter hardwareAdapter;

	public HardwareView(Activity activity) {
		HardwareView.activity = activity;

		hardwareFrame = (LinearLayout) activity
				.findViewById(R.id.frame_hardware);
		gatewayName = (TextView) activity.findViewById(R.id.txt_gatewayname);
		gatewaySlots = (TextView) activity.findViewById(R.id.txt_gatewayslots);
		ipAddress = (TextView) activity.findViewById(R.id.txt_ip);
		hardwareList = (ListView) activity.findViewById(R.id.lv_hardware);

		// The static maps are filled here, so a second construction only overwrites the same keys.
		handler = new Handler();
		iconResIds.put("CPU", R.mipmap.hardware_cpu);
		iconResIds.put("RAM", R.mipmap.hardware_ram);
		iconResIds.put("NET", R.mipmap.hardware_network);
		iconResIds.put("MINER", R.mipmap.miner);
		iconResIds.put("DISRUPTOR", R.mipmap.hardware_disruptor);

		Map<String, String> labelMap = new HashMap<String,String>();

		labelMap.put("1", "60 MHz");
		labelMap.put("2", "120 MHz");
		labelMap.put("3", "188 MHz");
		labelMap.put("4", "230 MHz");
		labelMap.put("5", "271 MHz");
		labelMap.put("6", "312 MHz");
		labelMap.put("7", "473 MHz");
		labelMap.put("8", "554 MHz");
		labelMap.put("9", "595 MHz");
		labelMap.put("10", "691 MHz");
		labelMap.put("11", "801 MHz");
		labelMap.put("12", "918 MHz");
		labelMap.put("13", "1.01 GHz");
		labelMap.put("14", "1.12 GHz");
		labelMap.put("15", "1.31 GHz");
		labelMap.put("16", "1.31 GHz");
		labelMap.put("17", "1.42 GHz");
		labelMap.put("18", "1.57 GHz");
		labelMap.put("19", "1.71 GHz");
		labelMap.put("20", "1.94 GHz");
		labelMap.put("21", "2.12 GHz");
		labelMap.put("22", "2.37 GHz");
		labelMap.put("23", "2.56 GHz");
		labelMap.put("24", "Hyper 2.71 GHz");
		labelMap.put("25", "2 X 2.97 GHz");
		labelMap.put("26", "4 X 2.27 GHz");
		labelMap.put("27", "4 X 2.27 GHz");
		labelMap.put("28", "8 X 2.27 GHz");
		labelMap.put("29", "8 X 3.27 GHz");
		labelMap.put("30", "16 X 3.27 GHz");
		labelMap.put("31", "32 X 3.27 GHz");
		labelMap.put("32", "64 X 3.27 GHz");
		levelLabels.put("CPU", labelMap);

		labelMap = new HashMap<String,String>();

		labelMap.put("1", "16 kbps");
		labelMap.put("2", "32 kbps");
		labelMap.put("3", "64 kbps");
		labelMap.put("4", "128 kbps");
		labelMap.put("5", "256 kbps");
		labelMap.put("6", "512 kbps");
		labelMap.put("7", "1 mbps");
		labelMap.put("8", "2 mbps");
		labelMap.put("9", "4 mbps");
		labelMap.put("10", "8 mbps");
		labelMap.put("11", "16 mbps");
		labelMap.put("12", "32 mbps");
		labelMap.put("13", "64 mbps");
		labelMap.put("14", "128 mbps");
		labelMap.put("15", "265 mbps");
		labelMap.put("16", "512 mbps");

		levelLabels.put("NET", labelMap);

		labelMap = new HashMap<String,String>();

		labelMap.put("1", "4 MB");
		labelMap.put("2", "8 MB");
		labelMap.put("3", "16 MB");
		labelMap.put("4", "32 MB");
		labelMap.put("5", "64 MB");
		labelMap.put("6", "128 MB");
		labelMap.put("7", "256 MB");
		labelMap.put("8", "512 MB");
		labelMap.put("9", "1 GB");
		labelMap.put("10", "2 GB");
		labelMap.put("11", "2 GB");
		labelMap.put("12", "4 GB");
		labelMap.put("13", "8 GB");
		labelMap.put("14", "16 GB");
		labelMap.put("15", "32 GB");
		labelMap.put("16", "64 GB");
		labelMap.put("17", "128 GB");
		labelMap.put("18", "256 GB");
		levelLabels.put("RAM", labelMap);

		labelMap = new HashMap<String,String>();

		labelMap.put("1", "4 MHz");
		labelMap.put("2", "8 MHz");
		labelMap.put("3", "16 MHz");
		labelMap.put("4", "32 MHz");
		labelMap.put("5", "64 MHz");
		labelMap.put("6", "128 MHz");
		labelMap.put("7", "256 MHz");
		labelMap.put("8", "512 MHz");
		labelMap.put("9", "1 GHz");
		labelMap.put("10", "2 GHz");
		labelMap.put("11", "4 GHz");
		labelMap.put("12", "6 GHz");
		labelMap.put("13", "8 GHz");
		labelMap.put("14", "10 GHz");
		labelMap.put("15", "12 GHz");
		labelMap.put("16", "16 GHz");

		levelLabels.put("MINER", labelMap);

		labelMap = new HashMap<String,String>();

		labelMap.put("1", "-90 dBm");
		labelMap.put("2", "-89 dBm");
		labelMap.put("3", "-88 dBm");
		labelMap.put("4", "-87 dBm");
		labelMap.put("5", "-86 dBm");
		labelMap.put("6", "-85 dBm");
		labelMap.put("7", "-83 dBm");
		labelMap.put("8", "-82 dBm");
		labelMap.put("9", "-81 dBm");
		labelMap.put("10", "-79 dBm");
		labelMap.put("11", "-78 dBm");
		labelMap.put("12", "-77 dBm");
		labelMap.put("13", "-75 dBm");
		labelMap.put("14", "-74 dBm");
		labelMap.put("15", "-73 dBm");
		labelMap.put("16", "-71 dBm");
		labelMap.put("17", "-70 dBm");
		labelMap.put("18", "-69 dBm");
		labelMap.put("19", "-68 dBm");
		labelMap.put("20", "-66 dBm");
		labelMap.put("21", "-65 dBm");
		labelMap.put("22", "-64 dBm");
		labelMap.put("23", "-62 dBm");
		labelMap.put("24", "-60 dBm");
		labelMap.put("25", "-58 dBm");
		labelMap.put("26", "-56 dBm");
		labelMap.put("27", "-54 dBm");
		labelMap.put("28", "-52 dBm");
		labelMap.put("29", "-51 dBm");
		labelMap.put("30", "-50 dBm");
		labelMap.put("31", "-48 dBm");
		labelMap.put("32", "-46 dBm");
		labelMap.put("33", "-44 dBm");
		labelMap.put("34", "-42 dBm");
		labelMap.put("35", "-40 dBm");
		labelMap.put("36", "-38 dBm");
		labelMap.put("37", "-36 dBm");
		labelMap.put("38", "-34 dBm");
		labelMap.put("39", "-32 dBm");
		labelMap.put("40", "-30 dBm");

		levelLabels.put("DISRUPTOR", labelMap);


		ipAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the displayed address text, not a fresh value from the server.
				AppUtils.copyToClipboard(ipAddress.getText().toString(), "My Address");
				Toast.makeText(App.getInstance().getCurrentActivity(), AppUtils
						.getResourceString(R.string.txt_copied_to_clip),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void loadHardware() {
		TcpClient.gameClient.request("user",
				"showHardware", null, new JsonValidator() {
					@Override
					public boolean validate(JSONObject result) {
						return applyHardware(result);
					}
				});
	}

	/**
	 * Returns true only when the whole reply parsed. On a JSONException the remaining steps are
	 * skipped and the labels keep their old text. For example, 4 slots with 2 items adds EMPTY_0
	 * and EMPTY_1; if items already fill or exceed the slots, nothing is added.
	 */
	public boolean applyHardware(JSONObject result) {

		boolean retval = false;
		try {
			// Both "data" and the "hardware" inside it arrive as JSON strings, so each is parsed
			// again.
			JSONObject jsonData = new JSONObject(result.optString("data"));
			JSONObject hw = new JSONObject(jsonData.optString("hardware"));
			slotCount = jsonData.optInt("slots");
			// Fill the remaining free slots with placeholder entries
			int emptySlots = slotCount - hw.length();
			for (int i = 0; i < emptySlots; i ++) {
				hw.put("EMPTY_"+String.valueOf(i), new JSONObject().put("n", "EMPTY"));
			}
			// The adapter is reused only while the list still holds one; otherwise a new one is
			// created and attached.
			if ( hardwareAdapter != null && hardwareList.getAdapter() != null) {
				hardwareAdapter.update(hw);
			} else {
				hardwareAdapter = new HardwareAdapter(hw);
				hardwareList.setAdapter(hardwareAdapter);
			}

			String ip = jsonData.optString("ip");

			gatewaySlots.setText(jsonData.optString("slots"));
			gatewayName.setText(jsonData.optString("name"));
			ipAddress.setText(jsonData.optString("ip"));
			UpdateManager.ownIp=ip;
			retval = true;
		} catch (JSONException e) {
		}
		return retval;

	}

	public class HardwareAdapter extends BaseAdapter {

		private JSONArray items;
		private LayoutInflater inflater;

		public HardwareAdapter(JSONObject data) {
			inflater = ((LayoutInflater) App.getInstance().getAppContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			fillItems(data);
		}

		/**
		 * Rebuilds the row array from scratch on each call. Each entry gets its key written into
		 * it as "ID", so key "CPU" gives ID "CPU" and placeholders get "EMPTY_0" and so on. A
		 * value that is not an object is skipped.
		 */
		private void fillItems(JSONObject data) {
			items = new JSONArray();
			Iterator<String> i = data.keys();
			while(i.hasNext()) {
				String key = i.next();
				try {
					JSONObject item = data.getJSONObject(key);
					item.put("ID", key);
					items.put(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * An out-of-range index returns an empty object, so the opt reads on it yield 0 or ""
		 * instead of throwing.
		 */
		public JSONObject getItemAt(int i) {
			JSONObject item=null;
			try {
				item = items.getJSONObject(i);
			} catch (JSONException e) {
				item = new JSONObject();
			}
			return item;
		}

		public void update(JSONObject data) {
			fillItems(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int i) {
			return getItemAt(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Must match getItemViewType's range of 0 and 1, so the list recycles slot rows and item
		 * rows separately.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			int viewType = 0;

			try {
				// Placeholder rows are recognised only by the name "n" being exactly "EMPTY".
				if (items.getJSONObject(position).optString("n").equals("EMPTY")) {
					viewType = 1;
				}
			} catch (JSONException e) {
			}

			return viewType;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Child views are found and listeners built only when a view is inflated; recycled
			// views bring their holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				// This final copy lets the listeners and the runnable read the holder's current
				// position instead of a fixed one.
				final ViewHolder rowHolder=holder;
				switch (getItemViewType(position)) {
					case 0:
						convertView = inflater.inflate(R.layout.gateway_hardware_item, null);
						holder.iconView = (ImageView) convertView.findViewById(R.id.hardware_icon);
						holder.descriptionView = (ImageView) convertView.findViewById(R.id.description);
						holder.nameView = (TextView) convertView.findViewById(R.id.hardware_name);
						holder.levelView = (TextView) convertView.findViewById(R.id.hardware_level);
						holder.levelNameView = (TextView) convertView.findViewById(R.id.hardware_lvlname);
						holder.upgradeButton = (Button) convertView.findViewById(R.id.btn_upgrade);
						holder.funcButton = (Button) convertView.findViewById(R.id.btn_func);
						holder.finishInView = (TextView) convertView.findViewById(R.id.hardware_finishin);
						holder.progressBar = (ProgressBar) convertView.findViewById(R.id.hardware_finishbar);
						holder.descriptionView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								AppUtils.showHelp(getItemAt(rowHolder.position).optString("d"));
							}
						});
						// Counts the running upgrade down once per second and reloads when it is done
						holder.progressUpdater = new Runnable() {

							@Override
							public void run() {
								// Each tick reads the row's stored values. For example, upleft 30
								// and uptotal 120 give (90 * 100) / 120 = 75 percent. The runnable
								// posts itself again every 1000 ms while time remains, and at zero
								// reloads everything from the server.
								int up_left = getItemAt(rowHolder.position).optInt("upleft");
								int up_total = getItemAt(rowHolder.position).optInt("uptotal");
								int percentage = 0;
								// A missing or zero total would divide by zero, so the bar stays
								// at 0.
								if (up_total > 0) {
									percentage = ((up_total-up_left) * 100) / up_total;
								}
								Long finishIn = (long) up_left;
								rowHolder.finishInView.setText(AppUtils.formatDuration(finishIn));
								rowHolder.progressBar.setProgress(percentage);
								if (finishIn > 0) {
									handler.postDelayed(rowHolder.progressUpdater, 1000);
								} else {
									loadHardware();
								}
								try {
									// Writes the decremented time back into the row, so the next
									// tick and any rebinding show one second less.
									getItemAt(rowHolder.position).put("upleft",finishIn-1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};

						break;
					case 1:
						convertView = inflater.inflate(R.layout.gateway_hardware_slot, null);
						holder.upgradeButton = (Button) convertView.findViewById(R.id.btn_add_hardware);
						holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the shop at its hardware category (3) from a free slot.
								commandCenter.shopModule.loadShopTab(3);
							}
						});
						break;
				}

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The row's listeners and countdown read the position it shows now, not the one it
			// was inflated for.
			holder.position = position;

			// Free-slot rows have no fields to bind. Item-row listeners are recreated on every
			// bind, and they capture this call's position parameter.
			if (getItemViewType(position) == 0) {

				holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The button is hidden at once, before any reply, so a second tap cannot
						// send a second request.
						view.setVisibility(View.GONE);
						SoundPlayer.playAtVolume(R.raw.notification, 0.2f);

						JSONObject data = new JSONObject();
						try {
							data.put("type", "hardware");
							data.put("id", getItemAt(position).optString("ID"));

						TcpClient.gameClient.request("user", "upgrade", data,
								new JsonValidator() {
									@Override
									public boolean validate(JSONObject result) {
										if (getItemAt(position).optString("ID").equals("CPU")) {
											// An empty preference means the first CPU upgrade has
											// not been seen yet. It is set to "1" first so that
											// prepareScreen runs only once.
											if(AppUtils.getStringPref("tutorial_upgrade_cpu", commandCenter.getInstance()).equals("")) {
												AppUtils.setStringPref("tutorial_upgrade_cpu", "1", commandCenter.getInstance());
												commandCenter.getInstance().prepareScreen();
											}
										}
										return applyHardware(result);
									}
								});
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

				holder.funcButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						SoundPlayer.playAtVolume(R.raw.swipe2, 0.2f);

						JSONObject data=new JSONObject();
						try {
							// The "funcn" value is sent as the id and the row's ID as the type. No
							// reply callback is given.
							data.put("id", getItemAt(position).optString("funcn"));
							data.put("type", getItemAt(position).optString("ID"));
							TcpClient.gameClient.request("user","hardwareaction",data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				holder.progressBar.setMax(100);

				int up_left = getItemAt(position).optInt("upleft");
				try {
					// The old countdown is cancelled before a new one may start, so a recycled row
					// never runs two countdowns.
					handler.removeCallbacks(holder.progressUpdater);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (up_left > 0) {
					holder.upgradeButton.setVisibility(View.GONE);
					holder.finishInView.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					handler.post(holder.progressUpdater);
				} else {
					holder.upgradeButton.setVisibility(View.VISIBLE);
					holder.upgradeButton.setText("Upgrade HC " + getItemAt(position).optString("price"));
					holder.finishInView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
				}

				// Checked after the branch above, so a row at max level hides its upgrade controls
				// even mid-countdown. The same happens when "l" and "ml" are both absent, since
				// both read as 0.
				if (getItemAt(position).optInt("ml") == getItemAt(position).optInt("l")) {
					holder.upgradeButton.setVisibility(View.GONE);
					holder.finishInView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
				}

				holder.nameView.setText(getItemAt(position).optString("n"));
				holder.levelView.setText(getItemAt(position).optString("l") + "/" + getItemAt(position).optString("ml"));
				holder.finishInView.setTag(up_left);

				if (getItemAt(position).optString("n").equals("NET")) {
					// Only a row named "NET" updates the global level, and a missing level counts
					// as 1.
					App.netLevel = getItemAt(position).optInt("l", 1);
				}
				try {
					// For an unknown type, get returns null; unboxing it for setImageResource
					// throws, and the catch shows the CPU icon.
					holder.iconView.setImageResource(iconResIds.get(getItemAt(position).optString(
							"t")));
				}catch(Exception e) {
					holder.iconView.setImageResource(R.mipmap.hardware_cpu);
				}
				try {
					// A type with no label map throws on the outer lookup and shows "Level N"
					// instead.
					holder.levelNameView.setText(levelLabels.get(getItemAt(position).optString("t")).get(getItemAt(position).optString("l")));
				} catch(Exception e) {
					holder.levelNameView.setText("Level " + getItemAt(position).optString("l"));
				}

				// Rows with no "funcn" value hide the action button.
				if(getItemAt(position).optString("funcn").equals("")) {
					holder.funcButton.setVisibility(View.GONE);
				} else {
					holder.funcButton.setVisibility(View.VISIBLE);
					holder.funcButton.setText(getItemAt(position).optString("funcn"));
				}
			}

			// This is set on both row kinds, so long-pressing a free slot also offers an uninstall
			// using its placeholder ID. Returning false leaves the event unconsumed.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					DialogUtils.showConfirmDialogWithCancel(AppUtils.getResourceString(
							R.string.q_delete_hardware), AppUtils.getResourceString(R.string.aus_delete_hardware),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									JSONObject data = new JSONObject();
									try {
										data.put("type", "hardware");
										data.put("id", getItemAt(position).optString("ID"));

										TcpClient.gameClient.request("user", "uninstall", data,
												new JsonValidator() {
													@Override
													public boolean validate(JSONObject result) {
														return applyHardware(result);
													}
												});
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									//do nothing!
								}
							});
					return false;
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds one row's views, its countdown and the position it was last bound to. Slot rows fill
	 * only upgradeButton.
	 */
	static class ViewHolder {
		Button upgradeButton;
		Button funcButton;
		TextView finishInView;
		Runnable progressUpdater;
		ProgressBar progressBar;
		TextView levelView;
		TextView levelNameView;
		TextView nameView;
		ImageView descriptionView;
		ImageView iconView;
		int position;

	}
}

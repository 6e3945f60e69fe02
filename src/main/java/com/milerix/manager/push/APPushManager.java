/*
 * Receives push intents, reports push events to the stat endpoint, turns each push into a system
 * notification, and shows an in-app dialog when a notification is tapped. processPush filters on
 * the sender, lets the application or the SDK listener take over, tracks the push, then sends it
 * to showPushV4 or showPushV3; both build an APPushBean for showPush. showPush serialises that
 * bean to JSON and puts it as EXTRA_PUSH_PAYLOAD in the tap and delete PendingIntents.
 * processPushActions reads such intents: it removes a badge on delete, shows the dialog through
 * prepareAndShowDialog when an activity is present, or otherwise launches the main activity with
 * the payload, which showDialogOnStart reads later. The preference keys appush_typeNotif and
 * appush_sonNotif, written by changeNotificationOption, decide sound and vibration each time a
 * notification is shown.
 */
package com.milerix.manager.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.milerix.MileRixManager;
import com.milerix.MileRixApplication;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.MileRixSDK;
import com.milerix.R;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.device.APDeviceManager;
import com.milerix.manager.device.bean.APDevice;
import com.milerix.manager.log.APLog;
import com.milerix.manager.push.bean.APPushApsBean;
import com.milerix.manager.push.bean.APPushBean;
import com.milerix.manager.push.services.APPushActionsService;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.APWSManager.HttpMethod;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APBadgeUtils;
import com.milerix.util.APLangUtils;
import com.milerix.util.APNotificationsUtils;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class APPushManager extends MileRixModuleManagerBase {

	private static final String AP_PUSH_CLICKED = "AP_PUSH_CLICKED";
	private static final String AP_PUSH_RECEIVED = "AP_PUSH_RECEIVED";

	private static final String TAG = "APPushManager.class";

	/**
	 * Returns an empty string rather than null when no local configuration is available.
	 */
	public static String getGoogleProjectID() {
		APLocalConfiguration localConfiguration = null;
		localConfiguration = MileRixModuleManagerBase.getLocalConfiguration();
		if (localConfiguration == null) {
			return "";
		}
		return localConfiguration.getGoogleProjectID();
	}

	/**
	 * A non-empty token is stored on the device's push data. A null or empty token, or system
	 * notifications being off, disables push and sets the display level to 0. If JSON
	 * serialisation fails, postParams stays empty and the PATCH is still sent.
	 */
	public static void sendRegistrationToServer(String token) {
		LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
		APDevice device = APDevice.getCurrent(getContext());
		final ObjectMapper mapper = new ObjectMapper();

		String json = null;
		try {
			//update push
			if (token != null && token.length() > 0) {
				device.getPush().setToken(token);
			} else {
				device.getPush().setEnabled(false);
				device.getPush().setDisplayLevel(0);
			}
			if (!APNotificationsUtils.isNotificationEnabled(getContext())) {
				device.getPush().setEnabled(false);
				device.getPush().setDisplayLevel(0);
			}
			json = mapper.writeValueAsString(device.getPush());
			postParams.put("push", json);
		} catch (JsonProcessingException e) {
			APLog.printError(TAG, e);
		}

		APDeviceManager.sendDeviceInformations(HttpMethod.PATCH, postParams);
	}

	/**
	 * Stores the enum name and a raw-resource sound name. showPush reads the type when building
	 * the channel, and setNotificationOptions reads both for each notification.
	 */
	public static void changeNotificationOption(Context context, APNotificationType typeNotif, String nameSoundNotif) {
		APPrefUtils.writeString("appush_typeNotif", typeNotif.name());
		APPrefUtils.writeString("appush_sonNotif", nameSoundNotif);
	}

	/**
	 * Posts the push id and action to /v4/sdk/stat/?type=push. The actions used in this class are
	 * "open", "openappopen", "urload", "appclosed", "appopen" and the AP_PUSH_RECEIVED constant.
	 */
	public static void sendTrackPush(Context context, String action, int idPush) {
		APWSStringRequest request = new APWSStringRequest(HttpMethod.POST, "/v4/sdk/stat/");
		request.addGetParam("type", "push");
		request.addPostParam("id", String.valueOf(idPush));
		request.addPostParam("action", action);
		request.setIsSdkRequest(true);
		request.setUseLocalOnError(false);
		request.setUseLocalIfNoChange(false);
		request.setUseLocalCache(false);
		APWSManager.doRequest(request);
	}

	private static void prepareAndShowDialog(final String payload) {
		// Handler() with no Looper argument binds to the calling thread's looper, so callers must
		// be on a looper thread (processPushActions calls this inside runOnUiThread). The 1000 ms
		// delay comes before parsing and showing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ObjectMapper mapper = new ObjectMapper();
				APPushBean push = null;
				try {
					push = mapper.readValue(payload, APPushBean.class);
				} catch (IOException e) {
					APLog.printError(TAG, e);
					return;
				}
				// A preference flag per idPush limits the dialog to one per push. V3 pushes all
				// use id -1, so they have no flag of their own and are not held back by it.
				boolean alreadyOpened = push.getIdPush() != -1 && APPrefUtils.readBoolean("PREFS_PUSH_OPENED_" + push.getIdPush(), false);
				if (alreadyOpened) {
					APLog.printAPLog(TAG, "Push already opened no dialog");
					return;
				}
				final String url = push.getUrl();
				String message = push.getAps().getAlert();
				// "open" is sent whenever the already-opened check passes, even when no activity
				// is in front. The opened flag is only written once a dialog is shown, so a push
				// tapped with no activity can still show its dialog later.
				sendTrackPush(getContext(), "open", push.getIdPush());
				APLog.printAPLog(APLog.Level.DEBUG, TAG, "PUSH CLICK");
				if (getActivity() != null) {
					//IF AN ACTIVITY IS IN FRONT SHOW POPUP
					sendTrackPush(getContext(), "openappopen", push.getIdPush());
					APLog.printAPLog(APLog.Level.DEBUG, TAG, "PUSH CLICK OPENAPPOPEN");
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(message);
					alert.setNegativeButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.CLOSE),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
					final int idPush = push.getIdPush();
					// The "open link" button is added only for a non-empty url, which it opens
					// with ACTION_VIEW after tracking "urload".
					if (url != null && url.length() > 0) {
						final Uri uri = Uri.parse(url);
						if (uri != null) {
							alert.setNeutralButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.OPEN_LINK),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											sendTrackPush(getContext(), "urload", idPush);
											Intent intent = new Intent(Intent.ACTION_VIEW,
													uri);
											getActivity().startActivity(intent);
										}
									}
							);
						}
					}
					Dialog dialog = alert.create();
					dialog.show();
					APPrefUtils.writeBoolean("PREFS_PUSH_OPENED_" + push.getIdPush(), true);
				}
			}
		}, 1000);
	}


	/**
	 * getLaunchIntentForPackage returns null when the package has no launcher activity.
	 */
	public static Intent getMainActivityIntent() {
		String pkgName = getContext().getPackageName();
		return getContext().getPackageManager().getLaunchIntentForPackage(pkgName);
	}

	/**
	 * Whether an activity is currently set decides between the "appclosed" and "appopen" tracking
	 * actions.
	 */
	public static void checkAppOpen(int idPush) {
		if (getActivity() == null) {
			APLog.printAPLog(TAG, "receive push app not open or in the foreground");
			sendTrackPush(getContext(), "appclosed", idPush);
		} else {
			APLog.printAPLog(TAG, "receive push app open");
			sendTrackPush(getContext(), "appopen", idPush);
		}
	}

	public static void processPush(final Context context, final Intent intent) {
		// Only intents whose "sender" extra is "apnl" are handled. An MileRixApplication takes
		// precedence over the SDK listener, and a true return from either suppresses the default
		// notification. Tracking still happens either way.
		if (intent.hasExtra("sender") && intent.getStringExtra("sender").equals("apnl")) {
			MileRixManager.getInstance().reinitIfNeeded((Application) context.getApplicationContext());
			boolean overrideDefaultPush = false;

			if (context != null) {
				// The application or the SDK listener may handle the push itself
				if (context instanceof MileRixApplication) {
					MileRixApplication app = (MileRixApplication) context;
					overrideDefaultPush = app.onPushReceived(context, intent);
				} else if (MileRixSDK.getListener() != null) {
					overrideDefaultPush = MileRixSDK.getListener().onPushReceived(context, intent);
				}
			}

			if (intent.hasExtra("idPush")) {
				checkAppOpen(Integer.valueOf(intent.getStringExtra("idPush")));
			}

			// idPush arrives as a string extra. For a V3 push it is absent, so
			// Integer.valueOf(null) throws NumberFormatException; the exception is caught here and
			// no "received" event is sent.
			try {
				sendTrackPush(context, AP_PUSH_RECEIVED, Integer.valueOf(intent.getStringExtra("idPush")));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The presence of the idPush extra chooses the format: V4 pushes carry it, V3 pushes
			// do not.
			if (!overrideDefaultPush) {
				if (intent.hasExtra("idPush")) {
					showPushV4(context, intent);
				} else {
					showPushV3(context, intent);
				}
			}

		}
	}

	/**
	 * Any IOException while parsing the aps or datas JSON drops the push, so no notification is
	 * shown. A datas value of "[]" (an empty JSON array) is treated as no data instead of being
	 * parsed into the map.
	 */
	private static void showPushV4(Context context, Intent intent) {
		APPushBean push = null;
		APLog.printAPLog(TAG, "Push has been received !");
		APLog.printAPLog(TAG, " message = " + intent.getStringExtra("message"));
		try {
			push = new APPushBean();
			push.setMessage(intent.getStringExtra("message"));
			push.setUrl(intent.getStringExtra("url"));
			push.setIdPush(Integer.valueOf(intent.getStringExtra("idPush")));
			ObjectMapper mapper = new ObjectMapper();
			push.setAps(mapper.readValue(intent.getStringExtra("aps"), APPushApsBean.class));
			final String datas = intent.getStringExtra("datas");
			if (datas != null && datas.equals("[]") == false) {
				push.setDatas(mapper.readValue(intent.getStringExtra("datas"), new TypeReference<HashMap<String, String>>() {
				}));
			}
		} catch (IOException e) {
			return;
		}
		showPush(context, push);
	}

	// APPANEL V3
	private static void showPushV3(final Context context, Intent intent) {
		// Message format: message##url##params
		String messages = intent.getStringExtra("message");
		// For example, "Hi##u##p" gives ["Hi","u","p"], while "Hi####" or "Hi" gives just ["Hi"]
		// because split drops trailing empty strings: a missing url or params part is then null.
		final String[] messagesTab = messages.split("##");
		final String message = messagesTab[0];
		final String url = messagesTab.length > 1 ? messagesTab[1] : null;
		final String params = messagesTab.length > 2 ? messagesTab[2] : null;

		APPushBean push = null;
		push = new APPushBean();
		push.setMessage(message);
		push.setUrl(url);
		// Every V3 push shares id -1. That id is used as the notification id and the PendingIntent
		// request code, so each V3 notification replaces the previous one.
		push.setIdPush(-1);
		APPushApsBean apsBean = new APPushApsBean();
		apsBean.setAlert(message);
		push.setAps(apsBean);

		showPush(context, push);
	}

	private static void showPush(Context context, APPushBean push) {
		// If serialisation fails, jsonInString stays null and the EXTRA_PUSH_PAYLOAD extras below
		// carry null.
		final ObjectMapper mapper = new ObjectMapper();
		String jsonInString = null;
		try {
			jsonInString = mapper.writeValueAsString(push);
		} catch (Exception e) {

		}
		//NOTIFICATION
		if (push.getAps().getAlert() != null && !push.getAps().getAlert().equals("")) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder;
			//CHANNEL FOR ANDROID O AND +
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_HIGH;
				// Creating a channel with an existing id does not change the importance or
				// vibration settings it already has.
				// The channel, not the builder, decides sound and vibration here: one channel per
				// notification type chosen with changeNotificationOption.
				String notifOption = APPrefUtils.readString("appush_typeNotif", APNotificationType.SOUNDVIBRATE.name());
				boolean soundVibrate = notifOption.equals(APNotificationType.SOUNDVIBRATE.name());
				// For example, SOUNDVIBRATE gives id "NotificationChannel.DEFAULT_CHANNEL_ID" and
				// VIBRATE gives "NotificationChannel.DEFAULT_CHANNEL_ID.VIBRATE".
				NotificationChannel androidChannel = new NotificationChannel("NotificationChannel.DEFAULT_CHANNEL_ID" + (soundVibrate ? "" : "." + notifOption), "Notifications", importance);
				androidChannel.setDescription("Autoriser les notifications");
				androidChannel.enableLights(true);
				androidChannel.setLightColor(Color.RED);
				androidChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
				// Vibration is on for SOUNDVIBRATE and VIBRATE. Sound is removed for VIBRATE,
				// SILENCE and any other stored value.
				androidChannel.enableVibration(soundVibrate || notifOption.equals(APNotificationType.VIBRATE.name()));
				if (!soundVibrate && !notifOption.equals(APNotificationType.SOUND.name())) {
					androidChannel.setSound(null, null);
				}
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(androidChannel);
				}

				builder = new NotificationCompat.Builder(getContext(), androidChannel.getId());
			} else {
				builder = new NotificationCompat.Builder(getContext());
			}
			builder.setSmallIcon(getLocalConfiguration().getPushIcon())
					.setColor(ContextCompat.getColor(context, R.color.colorAccent))
					.setContentText(push.getAps().getAlert())
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(push.getAps().getAlert()));

			// A stored background colour of 0 counts as unset, so the accent colour set above
			// stays.
			if (getLocalConfiguration().isDisplayPushBackgroundColor() && getLocalConfiguration().getPushBackgroundColor() != 0) {
				builder.setColor(getLocalConfiguration().getPushBackgroundColor());
			}

			//WHEN CLICK ON NOTIF
			Intent launchIntent = getMainActivityIntent();
			launchIntent.putExtra("EXTRA_PUSH_PAYLOAD", jsonInString);

			Intent showDialogIntent = new Intent(getContext(), APPushActionsService.class);
			showDialogIntent.putExtra("EXTRA_PUSH_PAYLOAD", jsonInString);

			PendingIntent pendingIntent;
			// The request code is the push id. With FLAG_UPDATE_CURRENT, a later push with the
			// same id replaces the extras of the existing PendingIntent.
			pendingIntent = PendingIntent.getService(context, push.getIdPush(), showDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);

			// ACTION WHEN CANCEL NOTIF
			Intent cancelIntent = new Intent(getContext(), APPushActionsService.class);
			cancelIntent.putExtra("EXTRA_PUSH_PAYLOAD", jsonInString);
			cancelIntent.putExtra("EXTRA_PUSH_CANCELED", true);

			// The delete intent targets the same service as the tap intent, so it needs a
			// different request code to be a separate PendingIntent. For example, id 42 gives
			// "42cancel".hashCode().
			int reqCode = (push.getIdPush() + "cancel").hashCode();
			PendingIntent cancelPendingIntent = PendingIntent.getService(context, reqCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setDeleteIntent(cancelPendingIntent);

			// Also sets auto-cancel, so tapping removes the notification.
			setNotificationOptions(context, builder);

			// to show notification
			notificationManager.notify(push.getIdPush(), builder.build());
		}

		if (getLocalConfiguration().isBadgeShowed()) {
			// badges
			APBadgeUtils.addOneBadge(context.getApplicationContext());
		}

	}

	/**
	 * Applies the stored type to the builder. A custom sound is used only when a sound name is
	 * stored; otherwise the default sound is used. SILENCE, or any value not matched, adds no
	 * sound or vibration.
	 */
	private static void setNotificationOptions(Context context, NotificationCompat.Builder builder) {
		// NOTIFICATIONS OPTIONS TO USE SOUND VIBRATE OR BOTH
		String notifOption = APPrefUtils.readString("appush_typeNotif", APNotificationType.SOUNDVIBRATE.name());
		String nameNotifSound = APPrefUtils.readString("appush_sonNotif", null);
		builder.setAutoCancel(true);
		builder.setLights(Color.GREEN, 300, 1000);
		if (notifOption.equals(APNotificationType.SOUNDVIBRATE.name())) {
			builder.setVibrate(new long[]{200, 300, 400, 500});
			if (nameNotifSound != null) {
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + nameNotifSound));
			} else {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			APLog.printAPLog(TAG, "NOTIF TYPE = Sound + vibrator");
		} else if (notifOption.equals(APNotificationType.VIBRATE.name())) {
			builder.setVibrate(new long[]{200, 300, 400, 500});
			APLog.printAPLog(TAG, "NOTIF TYPE = vibrator");
		} else if (notifOption.equals(APNotificationType.SOUND.name())) {
			if (nameNotifSound != null) {
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + nameNotifSound));
			} else {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			APLog.printAPLog(TAG, "NOTIF TYPE = Sound");
		} else if (notifOption.equals(APNotificationType.SILENCE.name())) {
			APLog.printAPLog(TAG, "NOTIF TYPE = Silent");
		}
	}

	/**
	 * Returns true when the intent was handled and false when it has no push extras. The delete
	 * intent also carries the payload, so the cancel check has to come first or a swiped-away
	 * notification would open the dialog.
	 */
	public static boolean processPushActions(Intent intent) {
		if (intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_PUSH_CANCELED") && intent.getExtras().getBoolean("EXTRA_PUSH_CANCELED")) {
			if (getLocalConfiguration().isBadgeShowed()) {
				APBadgeUtils.removeOneBadge(getContext());
			}
			Log.d("PUSH", "cancel");
			return true;
		} else if (intent.getExtras() != null && intent.getExtras().containsKey("EXTRA_PUSH_PAYLOAD")) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						APPushManager.prepareAndShowDialog(intent.getExtras().getString("EXTRA_PUSH_PAYLOAD"));
					}
				});
				Log.d("PUSH", "prepareandshow");
			} else {
				Log.d("PUSH", "activity");
				Intent launchIntent = APPushManager.getMainActivityIntent();
				if (launchIntent != null) {
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// Copying the extras puts EXTRA_PUSH_PAYLOAD on the main activity's intent,
					// where showDialogOnStart finds it.
					launchIntent.putExtras(intent.getExtras());
					getContext().startActivity(launchIntent);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the badge when badges are configured, then on the UI thread shows the dialog for any
	 * payload in the current activity's launch intent. Exceptions on either thread are logged and
	 * not rethrown.
	 */
	public static void showDialogOnStart() {
		try {
			if (getLocalConfiguration().isBadgeShowed()) {
				APBadgeUtils.clearBadge(getContext());
			}
			MileRixModuleManagerBase.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Activity activity = MileRixModuleManagerBase.getActivity();
						if (activity != null && activity.getIntent().getExtras() != null && activity.getIntent().getExtras().containsKey("EXTRA_PUSH_PAYLOAD")) {
							// Repeat calls for the same push are stopped by the removal below and, for
							// a push with an id, by the PREFS_PUSH_OPENED_ flag in prepareAndShowDialog.
							APPushManager.prepareAndShowDialog(activity.getIntent().getExtras().getString("EXTRA_PUSH_PAYLOAD"));
							activity.getIntent().removeExtra("EXTRA_PUSH_PAYLOAD");
						}
					} catch (Exception e1) {
						APLog.printError(APPushManager.class, e1);
					}
				}
			});
		} catch (Exception e) {
			APLog.printError(APPushManager.class, e);
		}
	}
}

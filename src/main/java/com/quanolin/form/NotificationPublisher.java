/*
 * Broadcast receiver that posts the Notification carried in the intent under its id, then plays a
 * sound. With no "soundfile" extra, it plays the default notification ringtone; otherwise it plays
 * the named raw resource through a MediaPlayer.
 */
package com.quanolin.form;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class NotificationPublisher extends BroadcastReceiver {

	public static String notificationIdExtra = "notification-id";
	public static String notificationExtra = "notification";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppUtils.log(3, "STARTING: NotificationPublisher.onReceive", context);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(notificationExtra);
		// A missing id extra defaults to 0.
		int id = intent.getIntExtra(notificationIdExtra, 0);
		String soundFile = intent.getStringExtra("soundfile");
		// A missing extra is treated as empty, which selects the default ringtone.
		if (soundFile == null) {
			soundFile = "";
		}
		AppUtils.log(3, "soundfile: " + soundFile, context);
		notificationManager.notify(id, notification);
		MediaPlayer player = null;
		try {
			if (soundFile.length() == 0) {
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
				ringtone.play();
			} else {
				player = new MediaPlayer();
				player.setVolume(1.0f, 1.0f);

				// The raw resource is looked up by name with getIdentifier, and its numeric id
				// forms the resource URI.
				player.setDataSource(context, Uri.parse("android.resource://com.quanolin.ne4mgp/"
						+ context.getResources().getIdentifier("com.quanolin.ne4mgp:raw/" + soundFile, null, null)));
				// Without an error listener, a playback error also ends here.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.prepare();
				player.start();
			}
		} catch (Exception ex) {
			// If setup or start fails, the player is released here so it is not left holding
			// resources.
			if (player != null) {
				player.release();
			}
			AppUtils.log(3, "EXCEPTION.nopub.onreceive: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

}

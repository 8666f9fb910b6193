/*
 * Sets the activity's progress text to the audio-processing message, posts updateUiTask so the UI
 * shows it, then runs bgInputDelayThenRedraw on this background thread.
 */
package com.quanolin.form;

class AudioProcessThread extends Thread {
	final Default activity;
	AudioProcessThread(Default mainActivity) {
		activity = mainActivity;
	}
	public void run() {
		activity.progressMessage = "Processing audio recording";
		activity.runOnUiThread(activity.updateUiTask);
		activity.bgInputDelayThenRedraw();
	}
}

package com.quanolin.form;

import android.content.Context;

/**
 * What the sync dialog shows for each step, and the work after the sync's folders are cleared.
 */
public class SyncPhases {
	private static final String[] LABELS = { "Registering", "Preparing data", "Writing data", "Packing data",
			"Sending data", "Waiting for the server", "Receiving data", "Unpacking data", "Restoring files",
			"Loading the database", "Cleaning up", "Closing", "Sync complete" };

	/** The label of step 101 to 113. */
	public static String getPhaseLabel(int stepIndex) {
		int i = stepIndex - 101;
		return i >= 0 && i < LABELS.length ? LABELS[i] : "";
	}

	/** Recreates the event log's folder, emptied with the other sync folders. */
	public static void afterFolderCleanup(Context context) {
		AppUtils.makeDirs(context, AppUtils.getAppPath(context) + "/events");
	}
}

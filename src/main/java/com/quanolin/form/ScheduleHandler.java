/*
 * Handler that applies the schedule fragment's prepared results to the activity's views and then
 * records the load. When the host's dashCount is 0 and cellHtml is not empty, it sets each cell's
 * translated HTML text, then row background colours, then hides rows, then recolours the text of
 * disabled rows, all keyed by Integer ids from the fragment's maps. It then logs event 1055, calls
 * returnFromRight with "wschedule" and, if a sync is pending, clears the flag and simulates a sync
 * button push.
 */
package com.quanolin.form;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

class ScheduleHandler extends Handler {
    final VisitScheduleFragment scheduleFragment;

    ScheduleHandler(VisitScheduleFragment fragment) {
        scheduleFragment = fragment;
    }

    public void handleMessage(Message msg) {
        AppUtils.log(3, "STARTING: wschedule.handler", scheduleFragment.context);
        try {
            if (((Default) scheduleFragment.getActivity()).appState.dashCount == 0) {
                //handle the cell content
                try {
                    // Only a non-empty cellHtml map lets any of the four maps be applied; an empty
                    // one also skips row colours, hiding and disabling.
                    if (scheduleFragment.cellHtml.size() > 0) {
                        Iterator itr = scheduleFragment.cellHtml.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry) itr.next();
                            // A key with no matching view in the activity gives null, and the
                            // setText below then throws into the inner catch.
                            TextView cellView = scheduleFragment.getActivity().findViewById((Integer) entry.getKey());
                            String cellHtml = ((String) entry.getValue()).trim();
                            // Each value is trimmed before translation, so leading or trailing
                            // whitespace never reaches Html.fromHtml.
                            cellHtml = AppUtils.translate(scheduleFragment.context, cellHtml);
                            cellView.setText(Html.fromHtml(cellHtml));
                        }
                        //handle the row status messages
                        itr = scheduleFragment.rowStatusMessages.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry) itr.next();
                            // Color.parseColor throws on a string it cannot parse, e.g. "#12". The
                            // inner catch then skips every remaining entry and the hide and
                            // disable steps, but the event log below still runs.
                            scheduleFragment.setRowBackgroundColor((Integer) entry.getKey(), Color.parseColor((String) entry.getValue()));
                        }
                        //hide rows
                        itr = scheduleFragment.rowsToHide.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry) itr.next();
                            scheduleFragment.hideRow((Integer) entry.getKey());
                        }

                        //disabled rows
                        itr = scheduleFragment.rowsDisabled.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry) itr.next();
                            scheduleFragment.setRowTextColor((Integer) entry.getKey(), (Integer) entry.getValue());
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.log(3, "EXCEPTION.handler.itr.hash_tvtextupdated: " + ex.toString(), scheduleFragment.context);
                    ex.printStackTrace();
                }
            }
            // Runs whatever dashCount is, and also when the cell block failed, because the inner
            // catch keeps that exception local.
            EventLogger.logEvent(scheduleFragment.context, 1055, ((Default) scheduleFragment.getActivity()).appState, "", "Visit list (dash: " + ((Default) scheduleFragment.getActivity()).appState.dashCount + ") loaded for subject " + ((Default) scheduleFragment.getActivity()).appState.subjectId, "", "", "WSchedule.onActivityCreated");
            ((Default) scheduleFragment.getActivity()).returnFromRight("wschedule");
            AppUtils.log(3, "SYNC HOOK: " + String.valueOf(((Default) scheduleFragment.getActivity()).appState.syncPending), scheduleFragment.context);
            // The flag is cleared before the push, so one pending sync triggers one simulated push
            // even if this handler runs again.
            if (((Default) scheduleFragment.getActivity()).appState.syncPending) {
                ((Default) scheduleFragment.getActivity()).appState.syncPending = false;
                //simulate the sync button push
                ((Default) scheduleFragment.getActivity()).simulateSyncButtonPush("wschedule.onactivitycreated");
            }
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.wschedule.handler: " + ex.toString(), scheduleFragment.context);
            ex.printStackTrace();
        }
    }
}

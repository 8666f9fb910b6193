/*
 * Builds a visit schedule for the current subject as a grid of Android views, then fills the
 * grid's content on a worker thread. onCreateView reads the study display settings and creates
 * visitCount rows, giving each row, cell border and cell text a numeric view ID in the 1000, 2000
 * and 3000 ranges. onActivityCreated then starts run, which calls refreshSchedule to compute HTML
 * cell text, status colors, lock markers and hidden or disabled rows into shared maps keyed by
 * those same IDs, and then sends message 0 to uiHandler. setRowTextColor, hideRow and
 * setRowBackgroundColor take IDs from those ranges. The other methods open the selected row's
 * visit through a chain of kiosk-mode, PIN, out-of-window and visit-group dialogs whose listeners
 * receive this fragment.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements Runnable so the fragment itself is the body of the worker thread started in
 * onActivityCreated. run does the schedule computation off the main thread and hands over to
 * uiHandler when done.
 */
public class VisitScheduleFragment extends Fragment implements Runnable {
    /**
     * Application context, set at the start of onCreateView. Every method that logs or calls
     * AppUtils uses it, so it must be set before refreshSchedule runs.
     */
    Context context;
    /**
     * Default display width and height, read in onCreateView. They size every dialog this fragment
     * opens and the spacers in the visit-group bar.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Used as a key into rowSubjectVisitIds, so it must hold a 1000-range row ID, not a zero-based
     * list index. loadSelectedVisit and loadVisitInBackground both read it.
     */
    int selectedPosition;
    /**
     * Count of rows whose subject visit ID has no "lock" suffix, not counting the first row in map
     * order. It is recomputed only on the final pass and only in single-column mode.
     */
    private int openVisitCount;
    /**
     * "1" selects the single-column list layout, and any other value gives four columns.
     * onCreateView, refreshSchedule and setRowBackgroundColor each derive the column count from it
     * the same way, so the grid that was built and the keys that are filled stay in step.
     */
    private String visitDisplayStyle = "";
    /**
     * Filled from the visitlabelmask study setting in onCreateView. refreshSchedule reads that
     * setting again itself when it builds the single-column title.
     */
    private String visitLabelMask = "";
    private String visitRounding = "";
    /**
     * "1" hides completed visits, and in single-column mode it also hides rows whose window check
     * result is not 0. onCreateView defaults it to "0" when the study setting is absent.
     */
    private String onlyShowAvailableVisits = "";
    /**
     * Chooses between the two texts of the clinician PIN prompt, and whether that prompt can be
     * cancelled. onPatientModeConfirmed sets it to true before it shows the prompt.
     */
    boolean clinicianAuthPending = true;
    /**
     * Maps a 1000-range row ID to its subject visit ID. A row that must not be opened normally has
     * "lock" appended. Readers strip that suffix with replace before they use the ID. Keys are
     * inserted in display-pass order, so in reverse sort they go in descending order.
     */
    LinkedHashMap<Integer, String> rowSubjectVisitIds = new LinkedHashMap<Integer, String>();
    /**
     * Row ID to the plain alias text of the visit, without the HTML that goes into the label cell.
     */
    LinkedHashMap<Integer, String> rowLabels = new LinkedHashMap<Integer, String>();
    /**
     * Row ID to an HTML note about a locked row's window, either "Window start/Window end" dates
     * or an "Opens N days from" text.
     */
    LinkedHashMap<Integer, String> rowWindowMessages = new LinkedHashMap<Integer, String>();
    /**
     * When set, the next openVisitInForeground runs the long-press override instead of opening the
     * visit, and clears this flag.
     */
    boolean longPressPending = false;
    /**
     * Filled in onCreateView. More than one entry shows the visit-group bar, and the values become
     * the choices in showVisitGroupSelect.
     */
    private LinkedHashMap visitGroups = new LinkedHashMap();
    /**
     * Number of rows built in onCreateView, capped at 250. Reverse sort uses it to place the first
     * visit on the last row, and filterRowsByVisitGroup uses it to walk the row IDs.
     */
    private int visitCount = 0;
    /**
     * Cell text view ID (cellRow * 10 + column) to the HTML for that cell. refreshSchedule also
     * stores the single-column title here under the fixed key 300021.
     */
    LinkedHashMap cellHtml = new LinkedHashMap();
    /**
     * 2000-range status slot to the color code that AppUtils.getStatusColorCode returns for the
     * visit's state.
     */
    LinkedHashMap rowStatusMessages = new LinkedHashMap();
    /**
     * Row IDs (1000 range) to hide, stored as both key and value. refreshSchedule and
     * filterRowsByVisitGroup both add to it within one pass.
     */
    LinkedHashMap rowsToHide = new LinkedHashMap();
    /**
     * Keyed by the 3000-range cellRow, not by the row ID, with -1 as the value. It is filled only
     * in four-column mode.
     */
    LinkedHashMap rowsDisabled = new LinkedHashMap();
    /**
     * Receives message 0 from run after each computation pass, including a pass that failed inside
     * refreshSchedule.
     */
    private Handler uiHandler = new ScheduleHandler(this);

    /**
     * Plain factory that takes no arguments. All setup happens later, in onCreateView and
     * onActivityCreated.
     */
    static VisitScheduleFragment newInstance() {
        return new VisitScheduleFragment();
    }

    /**
     * Recomputes every per-row map from appState.subject.visits in one pass. If any child visit
     * gets scheduled from its parent, the pass calls itself again with recursionDepth + 1, and
     * only the pass that schedules nothing sets the title and applies the group filter. Any
     * exception is logged and swallowed, which leaves the maps as far as they were filled.
     */
    private void refreshSchedule(int recursionDepth) {
        AppUtils.log(3, "STARTING UpdateScheduleUI.recursioncount: " + recursionDepth, context);
        try {
            long startTime = SystemClock.uptimeMillis();
            // The maps are cleared at the start of every pass, including recursive ones, so a
            // rerun replaces the earlier pass's results instead of adding to them.
            cellHtml.clear();
            rowStatusMessages.clear();
            rowsToHide.clear();
            rowsDisabled.clear();
            int needsRerun = 0;
            int columns = 0;
            // Must match the column count used in onCreateView. Otherwise keys would be written
            // for text views that were never created.
            if (visitDisplayStyle.equals("1")) {
                columns = 1;
            } else {
                columns = 4;
            }
            rowSubjectVisitIds.clear();
            rowLabels.clear();
            rowWindowMessages.clear();
            // The three counters key three parallel ID ranges that must match the views built in
            // onCreateView. Rows start at 1000, status/border slots at 2000 and cell slots at
            // 3000. A cell key is cellRow * 10 + column, so row 0, column 2 is 30002.
            int rowId = 1000;

            int statusSlot = 2000;
            int cellRow = 3000;

            String visitSortStyle = "";
            // The "visitsortstyle" study setting. Only "1" changes the order, and a missing value
            // is treated as "".
            visitSortStyle = (String) ((Default) getActivity()).appState.study.settings.get("visitsortstyle");
            if (visitSortStyle == null) {
                visitSortStyle = "";
            }
            boolean reverseOrder = false;
            if (visitSortStyle.equals("1")) {
                // Reverse sort starts each counter at its last slot and walks it down, so the
                // first visit iterated lands on the bottom row. With visitCount 5, rowId runs 1004,
                // 1003, 1002 and so on, and statusSlot and cellRow follow the same pattern.
                rowId = rowId + (visitCount - 1);
                statusSlot = statusSlot + (visitCount - 1);

                cellRow = cellRow + (visitCount - 1);

                reverseOrder = true;
            }


            int rowCount = 0;
            // Study visit ID to the status, alias and actual dates of every visit seen so far in
            // this pass. A child visit reads its parent's entry here.
            LinkedHashMap visitDetails = new LinkedHashMap();


            Iterator visitIterator = ((Default) getActivity()).appState.subject.visits.entrySet().iterator();

            // At most 250 displayed rows per pass, the same cap onCreateView puts on visitCount.
            // Skipped base and status "7" visits do not count toward it.
            while ((visitIterator.hasNext()) && (rowCount < 250)) {
                Map.Entry entry = (Map.Entry) visitIterator.next();


                SurveyVisit visit = (SurveyVisit) entry.getValue();

                // Null or empty status becomes "0" here only for the status "7" test. The later
                // branches read the raw status field again.
                String statusOrZero = (String) visit.fields.get("status");
                if (statusOrZero == null) {
                    statusOrZero = "0";

                } else if (statusOrZero.length() == 0) {
                    statusOrZero = "0";
                }

                String studyVisitId = (String) visit.fields.get("studyvisitid");

                // The base visit and any visit with status "7" get no row. They fall to the else
                // branch, which only records them in visitDetails.
                if ((!studyVisitId.equals(((Default) getActivity()).appState.study.baseVisitId)) && (!statusOrZero.equals("7"))) {

                    String subjectVisitId = (String) visit.fields.get("subjectvisitid");

                    String aliasName = (String) visit.fields.get("aliasname");
                    if (aliasName == null) {
                        aliasName = "";
                    }

                    // Alias lookup order: the visit's own aliasname field, then the study's alias
                    // for its study visit ID, then translation when the text holds the "-|-"
                    // marker, and finally "n/a" when it is still empty.
                    if (aliasName.length() == 0) {
                        aliasName = AppUtils.getVisitAliasName(this.context, ((Default) getActivity()).appState, studyVisitId);
                    }
                    if (aliasName.contains("-|-")) {
                        if (aliasName.contains("-|-")) {
                            aliasName = AppUtils.translateText(this.context, aliasName, ((Default) getActivity()).appState, false, null, null);
                        }
                    }
                    if (aliasName.length() == 0) {
                        aliasName = "n/a";
                    }

                    String status = (String) visit.fields.get("status");

                    String startDate = (String) visit.fields.get("actualstartdate");
                    if (startDate == null) {
                        startDate = "";
                    }

                    String endDate = (String) visit.fields.get("actualenddate");
                    if (endDate == null) {
                        endDate = "";
                    }
                    // Keyed by study visit ID, so a later visit with the same study visit ID
                    // replaces the earlier entry for the parent lookups that follow.
                    final ValueMap details = new ValueMap();
                    details.entries.put("status", status);
                    details.entries.put("aliasname", aliasName);
                    details.entries.put("actualstartdate", startDate);
                    details.entries.put("actualenddate", endDate);
                    visitDetails.put(studyVisitId, details);

                    rowCount++;
                    // Each shown row first gets its unlocked subject visit ID. Later branches
                    // overwrite it with the "lock" form when needed.
                    rowSubjectVisitIds.put(rowId, subjectVisitId);
                    int column = 0;
                    int labelKey = 0;
                    // Capture column 0's key now, while cellRow still points at this row. It is used
                    // at the end of the pass, after cellRow has already moved.
                    labelKey = cellRow * 10 + column;
                    String labelHtml = "";
                    if (columns >= 1) {
                        if (aliasName == null) {
                            AppUtils.log(3, "aliasname is null", this.context);
                        }
                        // On a tablet, an alias with exactly one space is split over two lines
                        // without <big>. For example "Week 4" becomes "<b>Week<br>4</b>", while
                        // "Week 4 Day 2" keeps the big single-line form.
                        String bigLabel = "<b><big>" + aliasName + "</big></b>";
                        String splitLabel = "<b>" + aliasName.replace(" ", "<br>") + "</b>";
                        if ((((Default) getActivity()).appState.tabletMode) && (aliasName.contains(" ")) && (aliasName.indexOf(" ") == aliasName.lastIndexOf(" "))) {
                            bigLabel = splitLabel;
                        }
                        labelHtml = bigLabel;
                        rowLabels.put(rowId, aliasName);
                    }
                    column = column + 1;
                    // Status "2" always shows New, and "1" shows Completed. Any other status shows
                    // Pending once an actual start date exists, and New otherwise. For example,
                    // status "0" with an actual start gives Pending.
                    String statusText = "New";
                    if (!status.equals("2")) {
                        if (status.equals("1")) {
                            statusText = "Completed";
                        } else if (startDate.length() > 0) {
                            statusText = "Pending";
                        }
                    }
                    boolean scheduledDates = false;
                    String scheduledStart = (String) visit.fields.get("scheduledstartdate");
                    String scheduledEnd = (String) visit.fields.get("scheduledenddate");

                    // With no actual start but a scheduled start, the scheduled dates replace the
                    // actual ones for display and for the window checks. scheduledDates records
                    // that swap.
                    if ((startDate.length() == 0) && (scheduledStart.length() > 0)) {
                        scheduledDates = true;
                        startDate = scheduledStart;
                        endDate = scheduledEnd;
                    }

                    boolean tabletMode = false;
                    if (((Default) getActivity()).appState.tabletMode) {
                        tabletMode = true;
                    }

                    if (columns >= 2) {
                        String startText = "";
                        // Scheduled dates are formatted with both flags false. Actual dates pass
                        // true and the tablet flag.
                        if (scheduledDates) {
                            startText = AppUtils.formatDate(this.context, startDate, false, false);
                        } else {
                            startText = AppUtils.formatDate(this.context, startDate, true, tabletMode);
                        }

                        // Tablets get plain italics, and phones add <big>. The same rule is used
                        // for the end date and status cells.
                        if (((Default) getActivity()).appState.tabletMode) {
                            cellHtml.put(cellRow * 10 + column, "<i>" + startText + "&nbsp;</i>");
                        } else {
                            cellHtml.put(cellRow * 10 + column, "<i><big>" + startText + "</big>&nbsp;</i>");
                        }
                        column = column + 1;
                    }
                    if (columns >= 3) {
                        String endText = "";
                        if (scheduledDates) {
                            endText = AppUtils.formatDate(this.context, endDate, false, false);
                        } else {
                            endText = AppUtils.formatDate(this.context, endDate, true, tabletMode);
                        }
                        if (((Default) getActivity()).appState.tabletMode) {
                            cellHtml.put(cellRow * 10 + column, "<i>" + endText + "&nbsp;</i>");
                        } else {
                            cellHtml.put(cellRow * 10 + column, "<i><big>" + endText + "</big>&nbsp;</i>");
                        }
                        column = column + 1;
                    }
                    // Stays 0 unless a window check runs. Later rules treat 0 as in window, so an
                    // unchecked row counts as available.
                    int windowResult = 0;
                    if (scheduledDates) {
                        windowResult = AppUtils.checkWindow(((Default) getActivity()).appState, this.context, startDate, endDate);
                        AppUtils.log(3, "a.isinwindow: " + windowResult, this.context);
                        // Only a New visit shown on scheduled dates is window-checked here. 0 gets
                        // the NEW color. Results -1 and 1 lock the row and record its window
                        // dates, and any other result only locks the row.
                        if (statusText.equals("New")) {
                            AppUtils.log(3, "need to decide, astartdate: " + startDate + ", aenddate: " + endDate, this.context);

                            if (windowResult == 0) {
                                rowStatusMessages.put(statusSlot, AppUtils.getStatusColorCode(this.context, "NEW"));
                            } else if (windowResult == -1) {
                                String windowStart = AppUtils.formatWindowDate(this.context, startDate);
                                String windowEnd = AppUtils.formatWindowDate(this.context, endDate);
                                rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                rowWindowMessages.put(rowId, "Window start: " + windowStart + "<br>Window end: " + windowEnd);
                            } else if (windowResult == 1) {
                                String windowStart = AppUtils.formatWindowDate(this.context, startDate);
                                String windowEnd = AppUtils.formatWindowDate(this.context, endDate);
                                rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                rowWindowMessages.put(rowId, "Window start: " + windowStart + "<br>Window end: " + windowEnd);
                            } else {
                                AppUtils.log(3, "EXCEPTION: unhandled branch in scheduling", this.context);
                                rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                            }
                        }
                    }
                    // A started, unfinished visit is checked against its scheduled window, not
                    // against the actual dates it displays. 0 is colored INPROGRESS. -1 locks the
                    // row as EARLY and 1 locks it as LATE.
                    if (statusText.equals("Pending") && !scheduledDates) {
                        AppUtils.log(3, "new branch for pending windowed locker", this.context);
                        AppUtils.log(3, "schedstart: " + scheduledStart + ", schedend: " + scheduledEnd, this.context);
                        windowResult = AppUtils.checkWindow(((Default) getActivity()).appState, this.context, scheduledStart, scheduledEnd);
                        AppUtils.log(3, "b.isinwindow: " + windowResult, this.context);
                        if (windowResult == 0) {
                            AppUtils.log(3, "pending.ok", this.context);

                            rowStatusMessages.put(statusSlot, AppUtils.getStatusColorCode(this.context, "INPROGRESS"));
                        } else if (windowResult == -1) {
                            AppUtils.log(3, "pending.too early", this.context);

                            rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");

                            rowStatusMessages.put(statusSlot, AppUtils.getStatusColorCode(this.context, "EARLY"));
                        } else if (windowResult == 1) {
                            AppUtils.log(3, "pending.late", this.context);

                            rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");

                            rowStatusMessages.put(statusSlot, AppUtils.getStatusColorCode(this.context, "LATE"));
                        } else {
                            AppUtils.log(3, "EXCEPTION: unhandled branch in scheduling", this.context);
                            rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                        }
                    }

                    // rowsDisabled is keyed by cellRow, not rowId. Completed visits and late visits
                    // (window result 1) are disabled.
                    if (columns >= 4) {
                        if (status.equals("1")) {
                            rowsDisabled.put(cellRow, -1);
                        } else {
                            if (windowResult == 1) {
                                rowsDisabled.put(cellRow, -1);
                            }

                        }
                    } else if (columns == 1) {
                        // Single-column mode with onlyshowavailablevisits "1" hides every row
                        // whose window result is not 0. That includes rows never window-checked
                        // that are not completed, because windowResult starts at 0.
                        if ((this.onlyShowAvailableVisits.equals("1")) && (windowResult != 0)) {
                            rowsToHide.put(rowId, rowId);
                        }
                    }
                    // Only Completed needs work here. Pending rows already got their color from
                    // the window check above.
                    if (!statusText.equals("New")) {
                        if (statusText.equals("Completed")) {
                            rowStatusMessages.put(statusSlot, AppUtils.getStatusColorCode(this.context, "COMPLETE"));
                            if (visitDisplayStyle.equals("1")) {
                                // With onlyshowavailablevisits "1", a completed visit is locked
                                // and hidden in both display styles.
                                if (onlyShowAvailableVisits.equals("1")) {
                                    rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                    rowsToHide.put(rowId, rowId);
                                }
                            } else {
                                if (onlyShowAvailableVisits.equals("1")) {
                                    rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                    rowsToHide.put(rowId, rowId);
                                } else if ((((Default) getActivity()).appState.hideOldCompletedVisits.equals("1")) && (!((Default) getActivity()).appState.tabletMode)) {
                                    if ((startDate.length() > 0) && (endDate.length() > 0)) {
                                        String today = AppUtils.getDateString(((Default) getActivity()).appState, 0, false, false);
                                        AppUtils.log(3, "zzz.actualstart: " + startDate + ", actualend: " + endDate + ", today: " + today, this.context);
                                        if ((today.length() > 0) && (!startDate.startsWith(today)) && (!endDate.startsWith(today))) {
                                            rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                            rowsToHide.put(rowId, rowId);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A New visit without an actual or a scheduled start is unscheduled. Its
                        // text and schedule come from its parent visit.
                        if (startDate.length() == 0) {
                            String childStudyVisitId = (String) visit.fields.get("studyvisitid");
                            String parentStudyVisitId = AppUtils.getParentStudyVisitId(this.context, ((Default) getActivity()).appState, childStudyVisitId);

                            // An empty parent ID falls back to the study's base visit, so
                            // top-level visits are placed relative to the base visit.
                            if (parentStudyVisitId.length() == 0) {
                                parentStudyVisitId = ((Default) getActivity()).appState.study.baseVisitId;
                            }
                            // Lookup by parent only works if the parent visit came earlier in
                            // subject.visits. Both branches record every visit in visitDetails,
                            // including the base visit and status "7" visits, so children of those
                            // can still find them.
                            if (visitDetails.containsKey(parentStudyVisitId)) {
                                ValueMap parent = (ValueMap) visitDetails.get(parentStudyVisitId);

                                String parentStatus = (String) parent.entries.get("status");
                                String parentAlias = (String) parent.entries.get("aliasname");
                                String parentStart = (String) parent.entries.get("actualstartdate");

                                String opensPrefix = "Opens ";
                                // The child can be scheduled when the parent is completed, or when
                                // it has status "7" and an actual start. Otherwise the row only
                                // shows how far after the parent it opens.
                                if ((parentStatus.equals("1")) || ((parentStatus.equals("7")) && (parentStart.length() > 0))) {
                                    // An invalid parent start date, or reaching 250 recursive
                                    // passes, leads to the schedule.b branch, which locks the row
                                    // instead of scheduling it.
                                    if (AppUtils.isValidDate(parentStart) && (recursionDepth < 250)) {
                                        String offset = AppUtils.getVisitOffset(this.context, ((Default) getActivity()).appState, childStudyVisitId);
                                        String visitTime = AppUtils.getVisitTime(this.context, ((Default) getActivity()).appState, childStudyVisitId);
                                        if (AppUtils.isNumeric(offset)) {
                                            // Scheduling changes the stored dates, so the whole
                                            // pass is run again to display them. The 250 limit on
                                            // recursionDepth stops the passes. Once it is reached,
                                            // an unscheduled child takes the schedule.b branch and
                                            // is locked instead.
                                            AppUtils.scheduleVisit(((Default) getActivity()).appState, this.context, subjectVisitId, parentStart, offset, visitTime);
                                            needsRerun = 1;
                                        } else {
                                            AppUtils.log(3, "EXCEPTION schedule.a.unhandled branch: " + labelHtml, this.context);
                                            rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                            statusText = "Unhandled branch";
                                        }

                                    } else {
                                        AppUtils.log(3, "EXCEPTION schedule.b.unhandled branch", this.context);
                                        rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                        statusText = "Unhandled branch";
                                    }

                                } else {

                                    // The offset is treated as seconds and turned into whole days
                                    // for display.
                                    String offset = AppUtils.getVisitOffset(this.context, ((Default) getActivity()).appState, childStudyVisitId);
                                    if (AppUtils.isNumeric(offset)) {
                                        // Worked example: "604800" becomes 7.0, then the string
                                        // "7.0", which is cut at the dot to "7", giving "7 days
                                        // from<br>" plus the parent alias. An offset of 0 gives
                                        // "0", and -86400 gives "-1". Both are under 1, so they
                                        // show "After<br>" plus the parent alias.
                                        offset = String.valueOf(Double.parseDouble(offset) / 86400.0D);
                                        // Double.toString switches to E notation below 0.001 or
                                        // from 10^7 upward. For example 60 seconds gives about
                                        // 6.9E-4 days, which cannot be cut safely, so a fixed
                                        // label is used.
                                        if (offset.contains("E")) {
                                            statusText = "<small>0.000E days from<br>" + parentAlias + "</small>";
                                        } else {
                                            // The string is first cut to at most five characters
                                            // and then at the dot. Values of five or more whole
                                            // digits keep only their first five digits.
                                            if (offset.length() > 5) {
                                                offset = offset.substring(0, 5);
                                            }
                                            if (offset.contains(".")) {
                                                offset = offset.substring(0, offset.indexOf("."));
                                            }
                                            statusText = "<small>" + offset + " days from<br>" + parentAlias + "</small>";
                                            try {
                                                int offsetDays = Integer.parseInt(offset);
                                                // A parse failure leaves the "days from" text in
                                                // place, because the catch is empty.
                                                if (offsetDays < 1) {
                                                    statusText = "<small>After<br>" + parentAlias + "</small>";
                                                }
                                            } catch (Exception e) {
                                            }
                                        }

                                        // The window message is the same text on one line with an
                                        // "Opens" prefix, for example "<small>Opens
                                        // </small><small>7 days from Week 1</small>". The row is
                                        // locked because it cannot start before its parent.
                                        String windowMessage = statusText.replace("<br>", " ");

                                        windowMessage = "<small>" + opensPrefix + "</small>" + windowMessage;
                                        rowWindowMessages.put(rowId, windowMessage);
                                        rowSubjectVisitIds.put(rowId, subjectVisitId + "lock");
                                    }
                                }

                            }

                        }
                    }
                    // A New row that failed its window check shows an empty status cell.
                    // Parent-relative rows keep windowResult 0, so their "days from" text shows
                    // here.
                    if (columns >= 4) {
                        if ((windowResult != 0) && (statusText.equals("New"))) {
                            cellHtml.put(cellRow * 10 + column, "");
                        } else {
                            if (((Default) getActivity()).appState.tabletMode) {
                                cellHtml.put(cellRow * 10 + column, "<i>" + statusText + "&nbsp;</i>");
                            } else {
                                cellHtml.put(cellRow * 10 + column, "<i><big>" + statusText + "</big>&nbsp;</i>");
                            }
                        }
                        column = column + 1;
                    }

                    rowId = rowId + 1;
                    statusSlot = statusSlot + 1;
                    // Both orders first add 1. Reverse order then takes away 2, a net step of -1
                    // per shown row. Normal order keeps the +1 and also moves cellRow up by one.
                    if (reverseOrder) {
                        rowId = rowId - 2;
                        statusSlot = statusSlot - 2;
                        cellRow = cellRow - 1;
                    } else {
                        cellRow = cellRow + 1;
                    }

                    // The label cell is stored last, under the key captured before cellRow moved.
                    cellHtml.put(labelKey, labelHtml);

                } else {
                    String subjectVisitId = (String) visit.fields.get("subjectvisitid");

                    String aliasName = (String) visit.fields.get("aliasname");
                    if (aliasName == null) {
                        aliasName = "";
                    }
                    if (aliasName.length() == 0) {
                        aliasName = AppUtils.getVisitAliasName(this.context, ((Default) getActivity()).appState, studyVisitId);
                    }
                    if (aliasName.contains("-|-")) {
                        if (aliasName.contains("-|-")) {
                            aliasName = AppUtils.translateText(this.context, aliasName, ((Default) getActivity()).appState, false, null, null);
                        }
                    }
                    if (aliasName.length() == 0) {
                        aliasName = "n/a";
                    }

                    String status = (String) visit.fields.get("status");

                    String startDate = (String) visit.fields.get("actualstartdate");
                    if (startDate == null) {
                        startDate = "";
                    }

                    String endDate = (String) visit.fields.get("actualenddate");
                    if (endDate == null) {
                        endDate = "";
                    }

                    ValueMap details = new ValueMap();
                    details.entries.put("status", status);
                    details.entries.put("aliasname", aliasName);
                    details.entries.put("actualstartdate", startDate);
                    details.entries.put("actualenddate", endDate);
                    visitDetails.put(studyVisitId, details);
                }

            }

            // A scheduling pass discards its own results by rerunning. The title and the group
            // filter below run only on the last pass, after the dates are stored.
            if (needsRerun != 0) {
                if (needsRerun != 0) {
                    refreshSchedule(recursionDepth + 1);
                }
            } else {
                // Single-column title: the visitlabelmask study setting with tokens replaced, and
                // any literal backslash-n turned into <br>. [OPENVISITCOUNT] is then replaced by
                // the count of open rows.
                if (visitDisplayStyle.equals("1")) {
                    String title = "";
                    String schedtitle2 = "";
                    int titleKey = 0;

                    title = AppUtils.getStudySetting(this.context, ((Default) getActivity()).appState, "visitlabelmask", "WSchedule.UpdateScheduleUI", false);
                    title = AppUtils.replaceLabelTokens(this.context, title, ((Default) getActivity()).appState, false);
                    title = "<big><i>&nbsp;&nbsp;" + title.replace("\\n", "<br>") + "&nbsp;</i></big>";

                    openVisitCount = 0;

                    Iterator rowIds = rowSubjectVisitIds.entrySet().iterator();

                    // count the unlocked visits, skipping the first row
                    int rowIndex = 0;
                    // Iterates in insertion order, so the skipped first entry is the first
                    // displayed visit, which is the highest row ID in reverse sort. Example: rows
                    // 1000 open, 1001 locked, 1002 open gives openVisitCount 1.
                    while (rowIds.hasNext()) {
                        Map.Entry row = (Map.Entry) rowIds.next();
                        if ((row.getValue().toString().endsWith("lock") == false) && rowIndex != 0) {
                            openVisitCount++;
                        }
                        rowIndex++;
                    }
                    if (openVisitCount == 0) {
                        // 300021 is outside every row cell key, since row cells run from 30000 to
                        // 32493. The title therefore never overwrites a row's cell.
                        titleKey = 300021;
                        cellHtml.put(titleKey, title.replace("[OPENVISITCOUNT]", "<font color=#006400><b>0</b></font>"));
                    } else if (openVisitCount == 1) {
                        titleKey = 300021;
                        // With exactly one open visit the title is made singular by replacing
                        // "visits" with "visit" and "entries" with "entry" before the count goes
                        // in.
                        cellHtml.put(titleKey, title.replace("visits", "visit").replace("entries", "entry").replace("[OPENVISITCOUNT]", "<font color=red><b>" + openVisitCount + "</b></font>"));
                    } else {
                        titleKey = 300021;
                        cellHtml.put(titleKey, title.replace("[OPENVISITCOUNT]", "<font color=red><b>" + openVisitCount + "</b></font>"));
                    }
                }

                // Runs after the title is set and only on the final pass, so rows hidden by group
                // are added to the same rowsToHide map.
                filterRowsByVisitGroup();
                AppUtils.log(3, "updatescheduleui time: " + String.valueOf(SystemClock.uptimeMillis() - startTime), this.context);
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.UpdateScheduleUI: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    /**
     * cellRow is a cell-range row number (3000 + index). The four text views are cellRow*10 through cellRow*10+3. In
     * single-column mode only cellRow*10 exists, so the lookup for the second view fails and the catch
     * below logs it.
     */
    final void setRowTextColor(int cellRow, int color) {

        try {
            // findViewById returns null for an ID that does not exist, so a missing view only
            // fails when it is used below.
            TextView labelText = (TextView) getActivity().findViewById(cellRow * 10);
            TextView startText = (TextView) getActivity().findViewById(cellRow * 10 + 1);
            TextView endText = (TextView) getActivity().findViewById(cellRow * 10 + 2);
            TextView statusText = (TextView) getActivity().findViewById(cellRow * 10 + 3);

            // The label color is applied before any other view is used. In single-column mode the
            // label therefore still changes color before the null second view throws.
            labelText.setTextColor(color);
            startText.setTextColor(color);
            endText.setTextColor(color);
            statusText.setTextColor(color);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    /**
     * rowId is a row layout ID in the 1000 range.
     */
    final void hideRow(int rowId) {
        try {
            // A missing row ID yields null and the exception is logged. GONE also removes the
            // row's space from the layout.
            LinearLayout row = (LinearLayout) getActivity().findViewById(rowId);
            row.setVisibility(View.GONE);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.SubUpdateScheduleMakeInvisible: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    /**
     * borderRow is a 2000-range row number. The border layouts sit at borderRow*10 + column.
     */
    final void setRowBackgroundColor(int borderRow, int color) {
        try {
            int columns = 0;
            if (visitDisplayStyle.equals("1")) {
                columns = 1;
            } else {
                columns = 4;
            }

            // The label border (column 0) exists in both layouts. The other three borders are
            // looked up only in four-column mode, where onCreateView created them.
            LinearLayout labelBorder = (LinearLayout) getActivity().findViewById((borderRow * 10) + 0);
            if (columns == 1) {
                labelBorder.setBackgroundColor(color);
            } else {
                labelBorder.setBackgroundColor(color);
            }
            if (columns == 4) {
                LinearLayout startBorder = (LinearLayout) getActivity().findViewById((borderRow * 10) + 1);
                startBorder.setBackgroundColor(color);
                LinearLayout endBorder = (LinearLayout) getActivity().findViewById((borderRow * 10) + 2);
                endBorder.setBackgroundColor(color);
                LinearLayout statusBorder = (LinearLayout) getActivity().findViewById((borderRow * 10) + 3);
                statusBorder.setBackgroundColor(color);

            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.UpdateScheduleRowBGColor: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    final void loadSelectedVisit() {
        AppUtils.log(3, "STARTING: ContinueLoadingVisitViaSubjectVisitID", this.context);
        try {
            // selectedPosition is auto-boxed to the row ID key. The stored value may carry the
            // "lock" suffix.
            String subjectVisitId = rowSubjectVisitIds.get(Integer.valueOf(selectedPosition));
            // strip the lock marker
            subjectVisitId = subjectVisitId.replace("lock", "");
            String studyVisitId = AppUtils.getSubjectVisitField(this.context, ((Default) getActivity()).appState, subjectVisitId, "studyvisitid");
            // Null study visit ID or status means the subject visit no longer matches the study
            // configuration. The user sees a toast and nothing is loaded.
            if (studyVisitId == null) {
                Toast.makeText(this.context, "A.Study configuration changes prevent loading this visit", Toast.LENGTH_LONG).show();
                AppUtils.log(3, "EXCEPTION.A.Study_Config_Changes: " + subjectVisitId, this.context);
                return;
            }
            String status = AppUtils.getSubjectVisitField(this.context, ((Default) getActivity()).appState, subjectVisitId, "status");
            if (status == null) {
                Toast.makeText(this.context, "B.Study configuration changes prevent loading this visit", Toast.LENGTH_LONG).show();
                AppUtils.log(3, "EXCEPTION.B.Study_Config_Changes: " + status, this.context);
                return;
            }

            String passwordProtected = AppUtils.getStudyVisitField(this.context, ((Default) getActivity()).appState, studyVisitId, "passwordprotected");

            // Kiosk mode applies only to a password-protected visit that is not completed, and
            // only when appState.skipKioskMode is off. Otherwise loading starts at once.
            if ((passwordProtected.equals("1")) && (!status.equals("1")) && (!((Default) getActivity()).appState.skipKioskMode)) {
                showPatientModePrompt();
            } else {
                startVisitLoad();
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    void showPatientModePrompt() {
        AppUtils.log(3, "STARTING: StartDialogPromptForPatientMode", this.context);
        try {
            // A single choice under key 1. The dialog's closeable flag is set below, and
            // KioskModeListener receives the result.
            LinkedHashMap choices = new LinkedHashMap();
            choices.put(1, "OK, enter kiosk mode");

            ChoiceDialog prompt = new ChoiceDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new KioskModeListener(this),
                    choices, false);
            prompt.width = screenWidth;
            prompt.height = screenHeight;
            prompt.title = "This visit runs in kiosk mode - " + ((Default) getActivity()).appState.subjectLabel;
            prompt.description = "<big>A password will be required to exit the visit</big>";

            // The dialog uses appState as its theme, as showVisitGroupSelect also does.
            prompt.theme = ((Default) getActivity()).appState;
            prompt.closeable = true;
            prompt.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    final void startVisitLoad() {
        AppUtils.log(3, "STARTING: EndOfPatientModeIntercept", this.context);

        try {

            ((Default) getActivity()).appState.nextStep = "LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE";
            ((Default) getActivity()).showProgressWithThread(false);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    final void onPatientModeConfirmed() {
        AppUtils.log(3, "STARTING: PromptPatientModeOK", this.context);
        try {
            // Sets the acknowledgment mode of the PIN prompt before showing it, and sets the
            // activity's exitStage to 3.
            this.clinicianAuthPending = true;
            ((Default) getActivity()).exitStage = 3;

            showUserPinPrompt();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    final void showUserPinPrompt() {
        AppUtils.log(3, "STARTING: StartDialogPromptForUserPin", this.context);
        try {

            NoteEditDialog pinPrompt = new NoteEditDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new UserPinListener(this),
                    ((Default) getActivity()).appState,
                    "0", "", "", AppUtils.getTextSizeFor(this.context, ((Default) getActivity()).appState, "2big"), "StartDialogPromptForUserPin");

            pinPrompt.width = screenWidth;
            pinPrompt.height = screenHeight;
            pinPrompt.title = "Required Authentication Event";
            // When clinicianAuthPending is false the text says the subject cancelled, and the
            // prompt cannot be cancelled. When it is true the text asks to hand over to the
            // subject, and the prompt can be cancelled.
            if (!clinicianAuthPending) {
                pinPrompt.description = "<font color=red><big><b>To the Clinician:</b><br><br>The subject has cancelled their login, enter the clinician password to return to the visit schedule:</big></font>";
            } else {
                pinPrompt.description = "<font color=red><big><b>To the Clinician:</b><br><br>Enter your user password to acknowledge the correct subject is taking control of the tablet in kiosk mode:</big></font>";
            }
            pinPrompt.text = "";
            // Masked entry starting from empty text. The clearable flag is off, and
            // UserPinListener handles what is entered.
            pinPrompt.passwordMode = true;
            pinPrompt.clearable = false;
            if (clinicianAuthPending) {
                pinPrompt.cancelable = true;
            } else {
                pinPrompt.cancelable = false;
            }
            pinPrompt.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    private void executeLongPressOverride() {
        AppUtils.log(3, "STARTING: LongPressOverrideExecutive", this.context);
        try {
            // Builds the note from the override summary with the subject label as its title.
            // returnFromRight is called with a tag before the note is shown.
            String summary = AppUtils.getOverrideSummary(this.context, ((Default) getActivity()).appState);
            String title = ((Default) getActivity()).appState.subjectLabel;
            ((Default) getActivity()).returnFromRight("wschedule.longpress");
            ((Default) getActivity()).showGeneralNote(title, summary);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.LongPressOverrideExecutive: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    private void filterRowsByVisitGroup() {
        AppUtils.log(3, "STARTING: VisitGroupFilterUI", this.context);
        try {

            // "All Groups" turns the filter off. Any other value hides every row whose study visit
            // group differs from it.
            if (!((Default) getActivity()).appState.visitGroupFilter.equals("All Groups")) {

                // Walks row IDs 1000 to 1000 + visitCount - 1. Both sort orders use that same
                // range, so every built row is checked once.
                for (int n = 0; n < visitCount; n++) {
                    int rowId = n + 1000;
                    String subjectVisitId = this.rowSubjectVisitIds.get(rowId);
                    subjectVisitId = subjectVisitId.replace("lock", "");
                    String studyVisitId = AppUtils.getSubjectVisitField(this.context, ((Default) getActivity()).appState, subjectVisitId, "studyvisitid");

                    String visitGroup = AppUtils.getStudyVisitField(this.context, ((Default) getActivity()).appState, studyVisitId, "visitgroup");
                    // A visit with no group, null or empty, counts as "Default", so a "Default"
                    // filter keeps it.
                    if (visitGroup == null) {
                        visitGroup = "Default";
                    } else if (visitGroup.length() == 0) {
                        visitGroup = "Default";
                    }

                    if (!visitGroup.equals(((Default) getActivity()).appState.visitGroupFilter)) {
                        rowsToHide.put(rowId, rowId);
                    }

                }

            }

        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.VisitGroupFilterUI: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void loadVisitInBackground() {
        AppUtils.log(3, "STARTING: ContinueLoadingOfStudyVisitBG", this.context);
        try {
            // Uses the same row lookup and lock stripping as loadSelectedVisit. Then appState is
            // synced after the visit has been loaded.
            String subjectVisitId = rowSubjectVisitIds.get(selectedPosition);
            subjectVisitId = subjectVisitId.replace("lock", "");
            AppUtils.loadVisit(this.context, ((Default) getActivity()).appState, "ContinueLoadingOfStudyVisit", subjectVisitId, false, "");
            AppUtils.syncState(this.context, ((Default) getActivity()).appState);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.ContinueLoadingOfStudyVisitBG: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void openVisitInForeground() {
        AppUtils.log(3, "STARTING: ContinueLoadingOfStudyVisitFG", this.context);
        try {
            // The flag is cleared before the override runs, so the next call opens a visit
            // normally.
            if (longPressPending) {
                longPressPending = false;
                executeLongPressOverride();
            } else {
                ((Default) getActivity()).appState.visitModified = false;
                AppUtils.setVisitOpenTime(this.context, ((Default) getActivity()).appState, AppUtils.getCurrentTime(this.context, ((Default) getActivity()).appState));
                EventLogger.logEvent(this.context, 1085, ((Default) getActivity()).appState, "", "Opening visit " + AppUtils.getVisitName(this.context, ((Default) getActivity()).appState, ((Default) getActivity()).appState.subjectVisitId), "", "", "WSchedule.ContinueLoadingOfStudyVisit");
                ((Default) getActivity()).stage = 1;
                ((Default) getActivity()).reloadRightFragment();
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.ContinueLoadingOfStudyVisitFG: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void showSoftWindowCheck() {
        AppUtils.log(3, "STARTING: StartDialogWindowSoftCheck", this.context);
        try {
            // "onlyloggedinuser" is passed to the reason dialog. SoftCheckListener receives its
            // result, and a no-op listener handles cancel.
            ReasonDialog reasonDialog = new ReasonDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new SoftCheckListener(this),
                    ((Default) getActivity()).appState, "onlyloggedinuser", false);

            reasonDialog.width = screenWidth;
            reasonDialog.height = screenHeight;
            reasonDialog.title = "Visit is Out of Window - " + ((Default) getActivity()).appState.subjectLabel;
            reasonDialog.description = "<big>Open the visit out of window?<br>Please fill out the form to proceed:</big>";
            reasonDialog.setOnCancelListener(new NoOpCancelListener6(this));
            reasonDialog.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void showSubjectPinPrompt() {
        AppUtils.log(3, "STARTING: StartDialogPromptForSubjectPin", this.context);
        try {
            boolean formatIsShort = false;
            // The short-format hint is shown when the subject ID has no space, contains a dash,
            // and the part after the first dash is numeric. "ABC-001" qualifies, while "A-B-1"
            // does not, because its second part is "B".
            if ((!((Default) getActivity()).appState.subjectId.contains(" ")) && (((Default) getActivity()).appState.subjectId.contains("-")) && (AppUtils.isNumeric(((Default) getActivity()).appState.subjectId.split("-")[1]))) {
                formatIsShort = true;
            }
            NoteEditDialog pinPrompt = new NoteEditDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new SubjectPinListener(this),
                    ((Default) getActivity()).appState,
                    "0", "", "", AppUtils.getTextSizeFor(this.context, ((Default) getActivity()).appState, "2big"), "StartDialogPromptForSubjectPin");

            pinPrompt.width = screenWidth;
            pinPrompt.height = screenHeight;
            pinPrompt.title = "Required Authentication Event";
            pinPrompt.description = "<font color=blue><big><b>To the Subject:</b><br><br>Please enter your subject ID to help us verify you have been handed the tablet:</big></font>";

            if (formatIsShort) {
                pinPrompt.description = "<font color=blue><big><b>To the Subject:</b><br><br>Please enter your subject ID to help us verify you have been handed the tablet:<br>You may enter just the numbers after the dash (e.g. 001), or the whole ID.</big></font>";
            }

            pinPrompt.text = "";
            // Masked entry like the clinician prompt, but no cancelable value is set here, and
            // SubjectPinListener handles the result.
            pinPrompt.passwordMode = true;
            pinPrompt.clearable = false;
            pinPrompt.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void showVisitGroupSelect() {
        AppUtils.log(3, "STARTING: StartDialogVisitGroupSelect", this.context);
        try {
            LinkedHashMap choices = new LinkedHashMap();
            // Key 0 is the full-schedule entry. containsValue also compares group names against
            // this text.
            choices.put(0, "Show complete schedule (All visits)");

            Iterator groups = this.visitGroups.entrySet().iterator();
            int groupIndex = 1;
            while (groups.hasNext()) {
                Map.Entry group = (Map.Entry) groups.next();
                // Duplicate group names are skipped, but groupIndex still advances. Each choice
                // key therefore stays equal to the group's position in visitGroups plus one. Key 0
                // is reserved for the full schedule.
                if (!choices.containsValue((String) group.getValue())) {
                    choices.put(groupIndex, (String) group.getValue());
                }
                groupIndex++;
            }

            ChoiceDialog dialog = new ChoiceDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new VisitGroupListener(this),
                    choices, false);
            dialog.theme = ((Default) getActivity()).appState;
            dialog.width = screenWidth;
            dialog.height = screenHeight;
            dialog.title = "Select Visit Group";
            dialog.description = "<br>Use this to filter the schedule to a shorter list:<br><br>";

            dialog.closeable = true;
            // ResetOnCancelListener handles a cancel, for example a back press.
            dialog.setOnCancelListener(new ResetOnCancelListener(this));
            dialog.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.StartDialogVisitGroupSelect: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each call starts a new thread running run. By this point onCreateView has set the fields
        // that refreshSchedule reads.
        new Thread(this).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept, not the activity, and it is used for every view created
        // below.
        this.context = getActivity().getApplicationContext();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();

        View fragmentView = null;
        try {
            LinearLayout parentArea = new LinearLayout(context);
            parentArea.setOrientation(LinearLayout.VERTICAL);
            parentArea.setGravity(Gravity.TOP | Gravity.LEFT);
            parentArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Settings, the group bar and the table exist only in view mode 0. Other modes get
            // just the shadowed body with an empty content area.
            if (((Default) getActivity()).appState.viewMode == 0) {
                this.visitLabelMask = AppUtils.getStudySetting(context, ((Default) getActivity()).appState, "visitlabelmask", "WSchedule.onCreateView", false);

                // Missing settings default to display style "0" (four columns), rounding "3" and
                // onlyshowavailablevisits "0".
                String displayStyle = (String) ((Default) getActivity()).appState.study.settings.get("visitdisplaystyle");
                if (displayStyle == null) {
                    displayStyle = "0";
                }

                this.visitDisplayStyle = displayStyle;

                String rounding = (String) ((Default) getActivity()).appState.study.settings.get("visitrounding");
                if (rounding == null) {
                    rounding = "3";
                }

                this.visitRounding = rounding;

                this.onlyShowAvailableVisits = (String) ((Default) getActivity()).appState.study.settings.get("onlyshowavailablevisits");
                if (this.onlyShowAvailableVisits == null) {
                    this.onlyShowAvailableVisits = "0";
                }

                int columns = 0;
                if (visitDisplayStyle.equals("1")) {
                    columns = 1;
                } else {
                    columns = 4;
                }

                // Phones lose 20 from the navigation width. Tablets use it in full.
                int tableWidth = ((Default) getActivity()).getNavigationWidth();
                if (((Default) getActivity()).appState.tabletMode == false) {
                    tableWidth = tableWidth - 20;
                }
                int availableWidth = tableWidth;
                int labelWidth = availableWidth / columns;
                int narrowWidth = availableWidth / columns;

                // Four columns split the width 40/20/20/20. For example 1000 gives a 400 label and
                // three 200 cells, 1000 in total. A single column takes a percentage of the whole
                // width for its one cell.
                if (columns == 4) {
                    labelWidth = availableWidth * 4 / 10;
                    narrowWidth = availableWidth * 2 / 10;
                } else if (columns == 1) {
                    labelWidth = AppUtils.percentOf(labelWidth, 90);
                }

                this.visitCount = AppUtils.getVisitCount(this.context, ((Default) getActivity()).appState);
                // 250 rows at most, matching the row cap in refreshSchedule, so the computed keys
                // never point past the built rows.
                if (this.visitCount > 250) {
                    this.visitCount = 250;
                }
                this.visitGroups = AppUtils.getVisitGroups(this.context, ((Default) getActivity()).appState);

                //build the button to change visit group, shouldn't be shown if only 1 group
                if (this.visitGroups.size() > 1) {

                    //outer
                    LinearLayout groupBox = AppUtils.createLayout(this.context, "vert", tableWidth, 0, Gravity.CENTER, Color.WHITE, 0);
                    groupBox.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));

                    LinearLayout groupBar = AppUtils.createLayout(this.context, "hor", 0, 0, Gravity.CENTER, Color.rgb(0, 127, 0), 0);
                    groupBar.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));

                    LinearLayout groupText = AppUtils.createLayout(this.context, "vert", 0, 0, Gravity.CENTER, 0, 0);
                    TextView groupCaption = new TextView(this.context);
                    groupCaption.setTextColor(Color.WHITE);
                    String content = "<b>Currently Showing Visit Group:</b>";
                    groupCaption.setText(Html.fromHtml(content));
                    groupText.addView(groupCaption);
                    TextView groupName = new TextView(this.context);
                    groupName.setTextColor(Color.WHITE);
                    content = "<big><b>" + ((Default) getActivity()).appState.visitGroupFilter + "</b></big>";
                    groupName.setText(Html.fromHtml(content));
                    groupText.addView(groupName);

                    groupBar.addView(groupText);
                    groupBar.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 3), AppUtils.percentOf(screenWidth, 3)));


                    LinearLayout groupButtonBox = AppUtils.createLayout(this.context, "vert", 0, 0, Gravity.CENTER, 0, 0);
                    groupButtonBox.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    Button changeGroup = AppUtils.createButton(this.context, 0, 0, 0, "Change group", false, false, true);
                    changeGroup.setOnClickListener(new ChangeGroupClickListener(this));
                    groupButtonBox.addView(changeGroup);
                    groupButtonBox.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    groupBar.addView(groupButtonBox);

                    groupBar.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    groupBox.addView(groupBar);
                    groupBox.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    parentArea.addView(groupBox);

                }

                LinearLayout table = AppUtils.createLayout(this.context, "vert", tableWidth, 0, Gravity.CENTER, 0, 0);

                // Single-column mode gets a list header between spacers. Four-column mode gets a
                // table header sized to the label and narrow widths.
                if (visitDisplayStyle.equals("1")) {

                    table.addView(AppUtils.createSpacer(this.context, 15, 15));

                    table.addView(AppUtils.makeListHeader(this.context, tableWidth, labelWidth, ((Default) getActivity()).appState));
                    table.addView(AppUtils.createSpacer(this.context, 5, 5));

                } else {
                    table.addView(AppUtils.makeTableHeader(this.context, tableWidth, labelWidth, narrowWidth));
                }

                int rowId = 1000;

                // A throwaway four-line text view is measured with unspecified size. Its height
                // becomes the minimum height of every cell border, so rows keep an even height.
                TextView sample = new TextView(this.context);
                sample.setText(Html.fromHtml("ABC<br>ABC<br>ABC<br>ABC"));
                sample.measure(0, 0);
                int minHeight = sample.getMeasuredHeight();

                int cellRow = 3000;
                int borderRow = 2000;
                // Four placeholder labels, one per column, indexed by column, which never exceeds
                // 3.
                String[] placeholders = ".|.|.|.".split("\\|");

                for (int n = 0; n < visitCount; n++) {

                    // The last argument to createLayout carries the ID that hideRow finds later.
                    // Row n gets 1000 + n.
                    LinearLayout row = AppUtils.createLayout(this.context, "hor", tableWidth, 0, Gravity.CENTER, 0, rowId);

                    // Every row gets the same click and long-click listeners. They receive this
                    // fragment and work on its state.
                    row.setOnClickListener(new RowClickListener(this));

                    row.setOnLongClickListener(new RowLongClickListener(this));

                    LinearLayout cell = null;
                    for (int column = 0; column < columns; column++) {
                        //row of cells set vertical
                        if (columns == 4) {
                            if (column == 0) {
                                cell = AppUtils.createLayout(this.context, "vert", labelWidth, 0, Gravity.CENTER, 0, 0);
                            } else {
                                cell = AppUtils.createLayout(this.context, "vert", narrowWidth, 0, Gravity.CENTER, 0, 0);
                            }
                        } else {
                            cell = AppUtils.createLayout(this.context, "vert", labelWidth, 0, Gravity.CENTER, 0, 0);
                        }

                        cell.addView(AppUtils.createSpacer(this.context, 5, 5));


                        //cell border set vertical
                        LinearLayout border = AppUtils.createLayout(this.context, "vert", (columns == 4 && column > 0) ? narrowWidth : labelWidth, minHeight, Gravity.CENTER, Color.rgb(204, 204, 204), borderRow * 10 + column);
                        //add text
                        TextView cellText = new TextView(this.context);
                        cellText.setId(cellRow * 10 + column);
                        cellText.setTextColor(Color.BLACK);
                        // A "." placeholder shows until the computed HTML replaces it.
                        cellText.setText(Html.fromHtml(placeholders[column]));
                        cellText.setGravity(Gravity.CENTER);
                        border.addView(cellText);

                        cell.addView(border);
                        //add cell border to row
                        row.addView(cell);
                    }//end for x<columns

                    // The three counters move together, keeping row n at 1000 + n, 2000 + n and
                    // 3000 + n.
                    rowId = rowId + 1;
                    table.addView(row);
                    cellRow = cellRow + 1;
                    borderRow = borderRow + 1;
                }//end for n<visitCount

                parentArea.addView(table);
                parentArea.addView(AppUtils.createSpacer(this.context, 5, 5));
            }

            LinearLayout body = AppUtils.createLayout(this.context, "hor", LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, 0, 0);

            // The body is at least one screen tall. A 1-pixel shadow strip is placed to the left
            // of the content.
            body.setMinimumHeight(this.screenHeight);
            LinearLayout shadowLayout = AppUtils.createLayout(this.context, "vert", 1, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT, 0, 0);

            shadowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shadow));

            body.addView(shadowLayout);
            body.addView(parentArea);

            //now add a scrollview to the overall vertical linear layout
            if (((Default) getActivity()).appState.viewMode == 0) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                scrollView.addView(body);
                fragmentView = scrollView;
            } else {
                fragmentView = body;
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.onCreateView: " + e.toString(), this.context);
            e.printStackTrace();
            // If the build fails, an empty layout is returned instead of null, so the fragment
            // still has a view.
            fragmentView = new LinearLayout(this.context);
        }

        return fragmentView;
    }


    @Override
    public void run() {
        try {
            // The schedule is computed only in view mode 0, the only mode with rows to fill.
            if (((Default) getActivity()).appState.viewMode == 0) {
                refreshSchedule(0);
            }

            // refreshSchedule catches its own exceptions, so message 0 is still sent after a
            // failed pass. It is skipped only if the view mode check itself throws.
            uiHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.wschedule.run: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }
}

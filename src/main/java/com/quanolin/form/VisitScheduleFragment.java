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

public class VisitScheduleFragment extends Fragment implements Runnable {
    Context context;
    private int screenWidth;
    private int screenHeight;
    int selectedPosition;
    private int openVisitCount;
    private String visitDisplayStyle = "";
    private String visitLabelMask = "";
    private String visitRounding = "";
    private String onlyShowAvailableVisits = "";
    boolean clinicianAuthPending = true;
    LinkedHashMap<Integer, String> rowSubjectVisitIds = new LinkedHashMap<Integer, String>();
    LinkedHashMap<Integer, String> rowLabels = new LinkedHashMap<Integer, String>();
    LinkedHashMap<Integer, String> rowWindowMessages = new LinkedHashMap<Integer, String>();
    boolean longPressPending = false;
    private LinkedHashMap visitGroups = new LinkedHashMap();
    private int visitCount = 0;
    LinkedHashMap cellHtml = new LinkedHashMap();
    LinkedHashMap rowStatusMessages = new LinkedHashMap();
    LinkedHashMap rowsToHide = new LinkedHashMap();
    LinkedHashMap rowsDisabled = new LinkedHashMap();
    private Handler uiHandler = new ScheduleHandler(this);

    static VisitScheduleFragment newInstance() {
        return new VisitScheduleFragment();
    }

    private void refreshSchedule(int recursioncount) {
        AppUtils.log(3, "STARTING UpdateScheduleUI.recursioncount: " + recursioncount, context);
        try {
            long startTime = SystemClock.uptimeMillis();
            // All output maps are cleared at the start of every pass, including recursive ones, so
            // only the final pass's rows remain.
            cellHtml.clear();
            rowStatusMessages.clear();
            rowsToHide.clear();
            rowsDisabled.clear();
            int nextrecursion = 0;
            int columns = 0;
            // visitdisplaystyle "1" gives a one-column list. Every other value gives the
            // four-column table, and the column tests below key off this count.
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
            // 3000. A cell key is cellc * 10 + column, so row 0, column 2 is 30002.
            int rowc = 1000;

            int rowna = 2000;
            int cellc = 3000;

            String visitsortstyle = "";
            visitsortstyle = (String) ((Default) getActivity()).appState.study.settings.get("visitsortstyle");
            if (visitsortstyle == null) {
                visitsortstyle = "";
            }
            boolean igoreversedstyle = false;
            if (visitsortstyle.equals("1")) {
                // Reverse sort starts each counter at its last slot and walks it down, so the
                // first visit iterated lands on the bottom row. With visitCount 5, rowc runs 1004,
                // 1003, 1002 and so on, and rowna and cellc follow the same pattern.
                rowc = rowc + (visitCount - 1);
                rowna = rowna + (visitCount - 1);

                cellc = cellc + (visitCount - 1);

                igoreversedstyle = true;
            }


            int cnt = 0;
            LinkedHashMap visitmap = new LinkedHashMap();


            Iterator it3 = ((Default) getActivity()).appState.subject.visits.entrySet().iterator();

            // At most 250 rows are filled, matching the visitCount cap in onCreateView.
            while ((it3.hasNext()) && (cnt < 250)) {
                Map.Entry pair3 = (Map.Entry) it3.next();


                SurveyVisit thisStudyVisit = (SurveyVisit) pair3.getValue();

                // A missing or empty status is treated as "0" for the exclusion test only. The
                // later status reads use the raw field.
                String status_string = (String) thisStudyVisit.fields.get("status");
                if (status_string == null) {
                    status_string = "0";

                } else if (status_string.length() == 0) {
                    status_string = "0";
                }

                String thissvid = (String) thisStudyVisit.fields.get("studyvisitid");

                // The base visit and status "7" visits get no row but are still recorded for
                // parent lookups in the else branch.
                if ((!thissvid.equals(((Default) getActivity()).appState.study.baseVisitId)) && (!status_string.equals("7"))) {

                    String thisvisitid = (String) thisStudyVisit.fields.get("subjectvisitid");

                    String aliasname = (String) thisStudyVisit.fields.get("aliasname");
                    if (aliasname == null) {
                        aliasname = "";
                    }

                    if (aliasname.length() == 0) {
                        aliasname = AppUtils.getVisitAliasName(this.context, ((Default) getActivity()).appState, thissvid);
                    }
                    // Aliases holding the "-|-" marker are passed through translateText. An alias
                    // that is empty after lookup and translation shows as "n/a".
                    if (aliasname.contains("-|-")) {
                        if (aliasname.contains("-|-")) {
                            aliasname = AppUtils.translateText(this.context, aliasname, ((Default) getActivity()).appState, false, null, null);
                        }
                    }
                    if (aliasname.length() == 0) {
                        aliasname = "n/a";
                    }

                    String status = (String) thisStudyVisit.fields.get("status");

                    String astartdate = (String) thisStudyVisit.fields.get("actualstartdate");
                    if (astartdate == null) {
                        astartdate = "";
                    }

                    String aenddate = (String) thisStudyVisit.fields.get("actualenddate");
                    if (aenddate == null) {
                        aenddate = "";
                    }
                    final ValueMap details = new ValueMap();
                    details.entries.put("status", status);
                    details.entries.put("aliasname", aliasname);
                    details.entries.put("actualstartdate", astartdate);
                    details.entries.put("actualenddate", aenddate);
                    visitmap.put(thissvid, details);

                    cnt++;
                    rowSubjectVisitIds.put(rowc, thisvisitid);
                    int cellnumber = 0;
                    int cellindex = 0;
                    // Capture column 0's key now, while cellc still points at this row. It is used
                    // at the end of the pass, after cellc has already moved.
                    cellindex = cellc * 10 + cellnumber;
                    String newcellhtml = "";
                    if (columns >= 1) {
                        if (aliasname == null) {
                            AppUtils.log(3, "aliasname is null", this.context);
                        }
                        String tempbig = "<b><big>" + aliasname + "</big></b>";
                        String tempsplits = "<b>" + aliasname.replace(" ", "<br>") + "</b>";
                        // In tablet mode an alias with exactly one space is broken onto two lines.
                        // Aliases with no space or several spaces stay on one line.
                        if ((((Default) getActivity()).appState.tabletMode) && (aliasname.contains(" ")) && (aliasname.indexOf(" ") == aliasname.lastIndexOf(" "))) {
                            tempbig = tempsplits;
                        }
                        newcellhtml = tempbig;
                        rowLabels.put(rowc, aliasname);
                    }
                    cellnumber = cellnumber + 1;
                    String scheduletime = "New";
                    // Status "2" stays "New". Status "1" reads "Completed". Any other status reads
                    // "Pending" once an actual start date exists, otherwise "New".
                    if (!status.equals("2")) {
                        if (status.equals("1")) {
                            scheduletime = "Completed";
                        } else if (astartdate.length() > 0) {
                            scheduletime = "Pending";
                        }
                    }
                    boolean morethanthirtydays = false;
                    String sstartdate = (String) thisStudyVisit.fields.get("scheduledstartdate");
                    String senddate = (String) thisStudyVisit.fields.get("scheduledenddate");

                    // With no actual start but a scheduled start, the scheduled dates stand in for
                    // the actual ones from here on. The flag then switches date formatting and
                    // window checking to the scheduled path.
                    if ((astartdate.length() == 0) && (sstartdate.length() > 0)) {
                        morethanthirtydays = true;
                        astartdate = sstartdate;
                        aenddate = senddate;
                    }

                    boolean tabletmode = false;
                    if (((Default) getActivity()).appState.tabletMode) {
                        tabletmode = true;
                    }

                    if (columns >= 2) {
                        String showme = "";
                        if (morethanthirtydays) {
                            showme = AppUtils.formatDate(this.context, astartdate, false, false);
                        } else {
                            showme = AppUtils.formatDate(this.context, astartdate, true, tabletmode);
                        }

                        if (((Default) getActivity()).appState.tabletMode) {
                            cellHtml.put(cellc * 10 + cellnumber, "<i>" + showme + "&nbsp;</i>");
                        } else {
                            cellHtml.put(cellc * 10 + cellnumber, "<i><big>" + showme + "</big>&nbsp;</i>");
                        }
                        cellnumber = cellnumber + 1;
                    }
                    if (columns >= 3) {
                        String showme2 = "";
                        if (morethanthirtydays) {
                            showme2 = AppUtils.formatDate(this.context, aenddate, false, false);
                        } else {
                            showme2 = AppUtils.formatDate(this.context, aenddate, true, tabletmode);
                        }
                        if (((Default) getActivity()).appState.tabletMode) {
                            cellHtml.put(cellc * 10 + cellnumber, "<i>" + showme2 + "&nbsp;</i>");
                        } else {
                            cellHtml.put(cellc * 10 + cellnumber, "<i><big>" + showme2 + "</big>&nbsp;</i>");
                        }
                        cellnumber = cellnumber + 1;
                    }
                    int isinwindow = 0;
                    if (morethanthirtydays) {
                        isinwindow = AppUtils.checkWindow(((Default) getActivity()).appState, this.context, astartdate, aenddate);
                        AppUtils.log(3, "a.isinwindow: " + isinwindow, this.context);
                        if (scheduletime.equals("New")) {
                            AppUtils.log(3, "need to decide, astartdate: " + astartdate + ", aenddate: " + aenddate, this.context);

                            // checkWindow gives 0 inside the window, -1 before it and 1 after it,
                            // as the EARLY and LATE labels below show. Any other value also locks
                            // the row.
                            if (isinwindow == 0) {
                                String instruction = AppUtils.getStatusLabel(this.context, "NEW");
                                rowStatusMessages.put(rowna, instruction);
                            } else if (isinwindow == -1) {
                                String instruction = AppUtils.formatWindowDate(this.context, astartdate);
                                String instruction1 = AppUtils.formatWindowDate(this.context, aenddate);
                                // The "lock" suffix on a stored ID marks a row that cannot be
                                // opened normally. The open count skips such rows, and every
                                // reader strips the suffix before using the ID.
                                rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                rowWindowMessages.put(rowc, "Window start: " + instruction + "<br>Window end: " + instruction1);
                            } else if (isinwindow == 1) {
                                String instruction = AppUtils.formatWindowDate(this.context, astartdate);
                                String instruction1 = AppUtils.formatWindowDate(this.context, aenddate);
                                rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                rowWindowMessages.put(rowc, "Window start: " + instruction + "<br>Window end: " + instruction1);
                            } else {
                                AppUtils.log(3, "EXCEPTION: unhandled branch in scheduling", this.context);
                                rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                            }
                        }
                    }
                    // Only pending visits that used their actual dates reach this check, and they
                    // are checked against the scheduled window instead.
                    if (scheduletime.equals("Pending") && !morethanthirtydays) {
                        AppUtils.log(3, "new branch for pending windowed locker", this.context);
                        AppUtils.log(3, "schedstart: " + sstartdate + ", schedend: " + senddate, this.context);
                        isinwindow = AppUtils.checkWindow(((Default) getActivity()).appState, this.context, sstartdate, senddate);
                        AppUtils.log(3, "b.isinwindow: " + isinwindow, this.context);
                        if (isinwindow == 0) {
                            AppUtils.log(3, "pending.ok", this.context);

                            String pendingmaybeok = AppUtils.getStatusLabel(this.context, "INPROGRESS");
                            rowStatusMessages.put(rowna, pendingmaybeok);
                        } else if (isinwindow == -1) {
                            AppUtils.log(3, "pending.too early", this.context);

                            rowSubjectVisitIds.put(rowc, thisvisitid + "lock");

                            String pendingmaybeok = AppUtils.getStatusLabel(this.context, "EARLY");
                            rowStatusMessages.put(rowna, pendingmaybeok);
                        } else if (isinwindow == 1) {
                            AppUtils.log(3, "pending.late", this.context);

                            rowSubjectVisitIds.put(rowc, thisvisitid + "lock");

                            String pendingmaybetoolate = AppUtils.getStatusLabel(this.context, "LATE");
                            rowStatusMessages.put(rowna, pendingmaybetoolate);
                        } else {
                            AppUtils.log(3, "EXCEPTION: unhandled branch in scheduling", this.context);
                            rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                        }
                    }

                    // rowsDisabled is keyed by cellc, not rowc. Completed visits and late visits
                    // (window result 1) are disabled.
                    if (columns >= 4) {
                        if (status.equals("1")) {
                            rowsDisabled.put(cellc, -1);
                        } else {
                            if (isinwindow == 1) {
                                rowsDisabled.put(cellc, -1);
                            }

                        }
                    } else if (columns == 1) {
                        // Single-column mode with onlyshowavailablevisits "1" hides every row
                        // whose window result is not 0. That includes rows never window-checked
                        // that are not completed, because isinwindow starts at 0.
                        if ((this.onlyShowAvailableVisits.equals("1")) && (isinwindow != 0)) {
                            rowsToHide.put(rowc, rowc);
                        }
                    }
                    if (!scheduletime.equals("New")) {
                        if (scheduletime.equals("Completed")) {
                            String instruction = AppUtils.getStatusLabel(this.context, "COMPLETE");
                            rowStatusMessages.put(rowna, instruction);
                            if (visitDisplayStyle.equals("1")) {
                                if (onlyShowAvailableVisits.equals("1")) {
                                    rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                    rowsToHide.put(rowc, rowc);
                                }
                            } else {
                                if (onlyShowAvailableVisits.equals("1")) {
                                    rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                    rowsToHide.put(rowc, rowc);
                                } else if ((((Default) getActivity()).appState.hideOldCompletedVisits.equals("1")) && (!((Default) getActivity()).appState.tabletMode)) {
                                    if ((astartdate.length() > 0) && (aenddate.length() > 0)) {
                                        String today = AppUtils.getDateString(((Default) getActivity()).appState, 0, false, false);
                                        AppUtils.log(3, "zzz.actualstart: " + astartdate + ", actualend: " + aenddate + ", today: " + today, this.context);
                                        // Dates are compared to today by prefix, so a completed
                                        // visit stays visible if it started or ended today. An
                                        // empty today string hides nothing.
                                        if ((today.length() > 0) && (!astartdate.startsWith(today)) && (!aenddate.startsWith(today))) {
                                            rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                            rowsToHide.put(rowc, rowc);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (astartdate.length() == 0) {
                            String svisitid = (String) thisStudyVisit.fields.get("studyvisitid");
                            String parentstudyvisitid = AppUtils.getParentStudyVisitId(this.context, ((Default) getActivity()).appState, svisitid);

                            if (parentstudyvisitid.length() == 0) {
                                parentstudyvisitid = ((Default) getActivity()).appState.study.baseVisitId;
                            }
                            // Lookup by parent only works if the parent visit came earlier in
                            // subject.visits. Both branches record every visit in visitmap,
                            // including the base visit and status "7" visits, so children of those
                            // can still find them.
                            if (visitmap.containsKey(parentstudyvisitid)) {
                                ValueMap ph = (ValueMap) visitmap.get(parentstudyvisitid);

                                String pstatus = (String) ph.entries.get("status");
                                String paliasname = (String) ph.entries.get("aliasname");
                                String pastartdate = (String) ph.entries.get("actualstartdate");

                                String appadverb = "Opens ";
                                if ((pstatus.equals("1")) || ((pstatus.equals("7")) && (pastartdate.length() > 0))) {
                                    if (AppUtils.isValidDate(pastartdate) && (recursioncount < 250)) {
                                        String offset = AppUtils.getVisitOffset(this.context, ((Default) getActivity()).appState, svisitid);
                                        String time1 = AppUtils.getVisitTime(this.context, ((Default) getActivity()).appState, svisitid);
                                        if (AppUtils.isNumeric(offset)) {
                                            // Scheduling changes the stored dates, so the whole
                                            // pass is run again to display them. The 250 limit on
                                            // recursioncount stops the passes. Once it is reached,
                                            // an unscheduled child takes the schedule.b branch and
                                            // is locked instead.
                                            AppUtils.scheduleVisit(((Default) getActivity()).appState, this.context, thisvisitid, pastartdate, offset, time1);
                                            nextrecursion = 1;
                                        } else {
                                            AppUtils.log(3, "EXCEPTION schedule.a.unhandled branch: " + newcellhtml, this.context);
                                            rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                            scheduletime = "Unhandled branch";
                                        }

                                    } else {
                                        AppUtils.log(3, "EXCEPTION schedule.b.unhandled branch", this.context);
                                        rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                        scheduletime = "Unhandled branch";
                                    }

                                } else {

                                    String offset = AppUtils.getVisitOffset(this.context, ((Default) getActivity()).appState, svisitid);
                                    if (AppUtils.isNumeric(offset)) {
                                        // The offset is in seconds and becomes days here. For
                                        // example, 1209600 gives 14.0, which is cut at the dot to
                                        // "14", shown as "14 days from" the parent.
                                        offset = String.valueOf(Double.parseDouble(offset) / 86400.0D);
                                        // Double.toString uses exponent form for values under
                                        // 0.001. A 60-second offset gives about 6.944E-4 days and
                                        // lands here.
                                        if (offset.contains("E")) {
                                            scheduletime = "<small>0.000E days from<br>" + paliasname + "</small>";
                                        } else {
                                            // At most five characters are kept before cutting at
                                            // the dot. "12345.5" becomes "12345". "-1.5" becomes
                                            // "-1", which the check below turns into "After".
                                            if (offset.length() > 5) {
                                                offset = offset.substring(0, 5);
                                            }
                                            if (offset.contains(".")) {
                                                offset = offset.substring(0, offset.indexOf("."));
                                            }
                                            scheduletime = "<small>" + offset + " days from<br>" + paliasname + "</small>";
                                            // If the text cannot be parsed, the "days from"
                                            // wording is kept.
                                            try {
                                                int offsetint = Integer.parseInt(offset);
                                                // Offsets under one whole day, including zero and
                                                // negatives, read as "After" the parent instead of a
                                                // day count.
                                                if (offsetint < 1) {
                                                    scheduletime = "<small>After<br>" + paliasname + "</small>";
                                                }
                                            } catch (Exception e) {
                                            }
                                        }

                                        String instruction1 = scheduletime.replace("<br>", " ");

                                        instruction1 = "<small>" + appadverb + "</small>" + instruction1;
                                        rowWindowMessages.put(rowc, instruction1);
                                        rowSubjectVisitIds.put(rowc, thisvisitid + "lock");
                                    }
                                }

                            }

                        }
                    }
                    if (columns >= 4) {
                        // Out-of-window new visits get a blank status cell. Their window text goes
                        // through rowWindowMessages instead.
                        if ((isinwindow != 0) && (scheduletime.equals("New"))) {
                            cellHtml.put(cellc * 10 + cellnumber, "");
                        } else {
                            if (((Default) getActivity()).appState.tabletMode) {
                                cellHtml.put(cellc * 10 + cellnumber, "<i>" + scheduletime + "&nbsp;</i>");
                            } else {
                                cellHtml.put(cellc * 10 + cellnumber, "<i><big>" + scheduletime + "</big>&nbsp;</i>");
                            }
                        }
                        cellnumber = cellnumber + 1;
                    }

                    rowc = rowc + 1;
                    rowna = rowna + 1;
                    // Both orders first add 1. Reverse order then takes away 2, a net step of -1
                    // per shown row. Normal order keeps the +1 and also moves cellc up by one.
                    if (igoreversedstyle) {
                        rowc = rowc - 2;
                        rowna = rowna - 2;
                        cellc = cellc - 1;
                    } else {
                        cellc = cellc + 1;
                    }

                    // The label cell is stored last, under the key captured before cellc moved.
                    cellHtml.put(cellindex, newcellhtml);

                } else {
                    String thisvisitid = (String) thisStudyVisit.fields.get("subjectvisitid");

                    String aliasname = (String) thisStudyVisit.fields.get("aliasname");
                    if (aliasname == null) {
                        aliasname = "";
                    }
                    if (aliasname.length() == 0) {
                        aliasname = AppUtils.getVisitAliasName(this.context, ((Default) getActivity()).appState, thissvid);
                    }
                    if (aliasname.contains("-|-")) {
                        if (aliasname.contains("-|-")) {
                            aliasname = AppUtils.translateText(this.context, aliasname, ((Default) getActivity()).appState, false, null, null);
                        }
                    }
                    if (aliasname.length() == 0) {
                        aliasname = "n/a";
                    }

                    String status = (String) thisStudyVisit.fields.get("status");

                    String astartdate = (String) thisStudyVisit.fields.get("actualstartdate");
                    if (astartdate == null) {
                        astartdate = "";
                    }

                    String aenddate = (String) thisStudyVisit.fields.get("actualenddate");
                    if (aenddate == null) {
                        aenddate = "";
                    }

                    ValueMap details = new ValueMap();
                    details.entries.put("status", status);
                    details.entries.put("aliasname", aliasname);
                    details.entries.put("actualstartdate", astartdate);
                    details.entries.put("actualenddate", aenddate);
                    visitmap.put(thissvid, details);
                }

            }

            // A pass that scheduled anything skips the title and group filter, because the
            // recursive pass rebuilds all maps and does that work itself.
            if (nextrecursion != 0) {
                if (nextrecursion != 0) {
                    refreshSchedule(recursioncount + 1);
                }
            } else {
                if (visitDisplayStyle.equals("1")) {
                    String schedtitle = "";
                    String schedtitle2 = "";
                    int cellindex = 0;

                    // A literal backslash-n in the mask becomes a line break. The [OPENVISITCOUNT]
                    // token is replaced below.
                    schedtitle = AppUtils.getStudySetting(this.context, ((Default) getActivity()).appState, "visitlabelmask", "WSchedule.UpdateScheduleUI", false);
                    schedtitle = AppUtils.replaceLabelTokens(this.context, schedtitle, ((Default) getActivity()).appState, false);
                    schedtitle = "<big><i>&nbsp;&nbsp;" + schedtitle.replace("\\n", "<br>") + "&nbsp;</i></big>";

                    openVisitCount = 0;

                    Iterator q = rowSubjectVisitIds.entrySet().iterator();

                    // count the unlocked visits, skipping the first row
                    int cellnumber = 0;
                    while (q.hasNext()) {
                        Map.Entry pair2 = (Map.Entry) q.next();
                        if ((pair2.getValue().toString().endsWith("lock") == false) && cellnumber != 0) {
                            openVisitCount++;
                        }
                        cellnumber++;
                    }
                    // Zero shows in green, any other count in red. With exactly one, "visits" and
                    // "entries" in the mask become singular.
                    if (openVisitCount == 0) {
                        cellindex = 300021;
                        cellHtml.put(cellindex, schedtitle.replace("[OPENVISITCOUNT]", "<font color=#006400><b>0</b></font>"));
                    } else if (openVisitCount == 1) {
                        cellindex = 300021;
                        cellHtml.put(cellindex, schedtitle.replace("visits", "visit").replace("entries", "entry").replace("[OPENVISITCOUNT]", "<font color=red><b>" + openVisitCount + "</b></font>"));
                    } else {
                        cellindex = 300021;
                        cellHtml.put(cellindex, schedtitle.replace("[OPENVISITCOUNT]", "<font color=red><b>" + openVisitCount + "</b></font>"));
                    }
                }

                filterRowsByVisitGroup();
                AppUtils.log(3, "updatescheduleui time: " + String.valueOf(SystemClock.uptimeMillis() - startTime), this.context);
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.UpdateScheduleUI: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    /**
     * n is a cell-range row number (3000 + index). The four text views are n*10 through n*10+3. In
     * single-column mode only n*10 exists, so the lookup for the second view fails and the catch
     * below logs it.
     */
    final void setRowTextColor(int n, int colorchoice) {

        try {
            TextView t1 = (TextView) getActivity().findViewById(n * 10);
            TextView t2 = (TextView) getActivity().findViewById(n * 10 + 1);
            TextView t3 = (TextView) getActivity().findViewById(n * 10 + 2);
            TextView t4 = (TextView) getActivity().findViewById(n * 10 + 3);

            t1.setTextColor(colorchoice);
            t2.setTextColor(colorchoice);
            t3.setTextColor(colorchoice);
            t4.setTextColor(colorchoice);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    /**
     * n is a row layout ID in the 1000 range.
     */
    final void hideRow(int n) {
        try {
            LinearLayout tempRow = (LinearLayout) getActivity().findViewById(n);
            tempRow.setVisibility(View.GONE);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.SubUpdateScheduleMakeInvisible: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    /**
     * n is a 2000-range row number. The border layouts sit at n*10 + column.
     */
    final void setRowBackgroundColor(int n, int colorchoice) {
        try {
            int columns = 0;
            if (visitDisplayStyle.equals("1")) {
                columns = 1;
            } else {
                columns = 4;
            }

            LinearLayout linear1_parent_this = (LinearLayout) getActivity().findViewById((n * 10) + 0);
            if (columns == 1) {
                linear1_parent_this.setBackgroundColor(colorchoice);
            } else {
                linear1_parent_this.setBackgroundColor(colorchoice);
            }
            if (columns == 4) {
                LinearLayout linear2_parent_in = (LinearLayout) getActivity().findViewById((n * 10) + 1);
                linear2_parent_in.setBackgroundColor(colorchoice);
                LinearLayout linear3_parent_in = (LinearLayout) getActivity().findViewById((n * 10) + 2);
                linear3_parent_in.setBackgroundColor(colorchoice);
                LinearLayout linear4_parent_in = (LinearLayout) getActivity().findViewById((n * 10) + 3);
                linear4_parent_in.setBackgroundColor(colorchoice);

            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.UpdateScheduleRowBGColor: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    final void loadSelectedVisit() {
        AppUtils.log(3, "STARTING: ContinueLoadingVisitViaSubjectVisitID", this.context);
        try {
            // The selected row number is a 1000-range key into rowSubjectVisitIds.
            String selectedVisitID = (String) ((String) rowSubjectVisitIds.get(Integer.valueOf(selectedPosition)));
            // strip the lock marker
            selectedVisitID = selectedVisitID.replace("lock", "");
            String visitid = AppUtils.getSubjectVisitField(this.context, ((Default) getActivity()).appState, selectedVisitID, "studyvisitid");
            // A missing visit or status field stops the load with a toast instead of opening a
            // visit with partial data.
            if (visitid == null) {
                Toast.makeText(this.context, "A.Study configuration changes prevent loading this visit", Toast.LENGTH_LONG).show();
                AppUtils.log(3, "EXCEPTION.A.Study_Config_Changes: " + selectedVisitID, this.context);
                return;
            }
            String status = AppUtils.getSubjectVisitField(this.context, ((Default) getActivity()).appState, selectedVisitID, "status");
            if (status == null) {
                Toast.makeText(this.context, "B.Study configuration changes prevent loading this visit", Toast.LENGTH_LONG).show();
                AppUtils.log(3, "EXCEPTION.B.Study_Config_Changes: " + status, this.context);
                return;
            }

            String patientMode = AppUtils.getStudyVisitField(this.context, ((Default) getActivity()).appState, visitid, "passwordprotected");

            // The kiosk prompt is shown only for password-protected visits that are not status
            // "1", and only when skipKioskMode is off. Every other case loads directly.
            if ((patientMode.equals("1")) && (!status.equals("1")) && (!((Default) getActivity()).appState.skipKioskMode)) {
                showPatientModePrompt();
            } else {
                leavePatientMode();
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    void showPatientModePrompt() {
        AppUtils.log(3, "STARTING: StartDialogPromptForPatientMode", this.context);
        try {
            LinkedHashMap choices = new LinkedHashMap();
            choices.put(1, "OK, enter kiosk mode");

            ChoiceDialog choicepopup = new ChoiceDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new KioskModeListener(this),
                    choices, false);
            choicepopup.width = screenWidth;
            choicepopup.height = screenHeight;
            choicepopup.title = "This visit runs in kiosk mode - " + ((Default) getActivity()).appState.subjectLabel;
            choicepopup.description = "<big>A password will be required to exit the visit</big>";

            choicepopup.theme = ((Default) getActivity()).appState;
            choicepopup.closeable = true;
            choicepopup.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    final void leavePatientMode() {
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
            // Set before the prompt so it uses the clinician wording and can be cancelled.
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

            NoteEditDialog reasonABox = new NoteEditDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new UserPinListener(this),
                    ((Default) getActivity()).appState,
                    "0", "", "", AppUtils.getTextStyle(this.context, ((Default) getActivity()).appState, "2big"), "StartDialogPromptForUserPin");

            reasonABox.width = screenWidth;
            reasonABox.height = screenHeight;
            reasonABox.title = "Required Authentication Event";
            // When no clinician auth is pending, the subject has backed out. The dialog is then
            // not cancelable, so only the clinician password leads back to the schedule.
            if (!clinicianAuthPending) {
                reasonABox.description = "<font color=red><big><b>To the Clinician:</b><br><br>The subject has cancelled their login, enter the clinician password to return to the visit schedule:</big></font>";
            } else {
                reasonABox.description = "<font color=red><big><b>To the Clinician:</b><br><br>Enter your user password to acknowledge the correct subject is taking control of the tablet in kiosk mode:</big></font>";
            }
            reasonABox.text = "";
            reasonABox.passwordMode = true;
            reasonABox.clearable = false;
            if (clinicianAuthPending) {
                reasonABox.cancelable = true;
            } else {
                reasonABox.cancelable = false;
            }
            reasonABox.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    private void executeLongPressOverride() {
        AppUtils.log(3, "STARTING: LongPressOverrideExecutive", this.context);
        try {
            String result = AppUtils.getOverrideSummary(this.context, ((Default) getActivity()).appState);
            String title = ((Default) getActivity()).appState.subjectLabel;
            ((Default) getActivity()).returnFromRight("wschedule.longpress");
            ((Default) getActivity()).showGeneralNote(title, result);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.LongPressOverrideExecutive: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    private void filterRowsByVisitGroup() {
        AppUtils.log(3, "STARTING: VisitGroupFilterUI", this.context);
        try {

            // "All Groups" leaves every row visible.
            if (!((Default) getActivity()).appState.visitGroupFilter.equals("All Groups")) {

                // Only rows 1000 to 1000 + visitCount - 1 are checked. Rows whose group differs
                // from the filter are added to rowsToHide, and a missing or empty group counts as
                // "Default".
                for (int n = 0; n < visitCount; n++) {
                    int rowid_cursor = n + 1000;
                    String selectedvisitid = (String) this.rowSubjectVisitIds.get(rowid_cursor);
                    selectedvisitid = selectedvisitid.replace("lock", "");
                    String studyvisitid_cursor = AppUtils.getSubjectVisitField(this.context, ((Default) getActivity()).appState, selectedvisitid, "studyvisitid");

                    String visitgroup = AppUtils.getStudyVisitField(this.context, ((Default) getActivity()).appState, studyvisitid_cursor, "visitgroup");
                    if (visitgroup == null) {
                        visitgroup = "Default";
                    } else if (visitgroup.length() == 0) {
                        visitgroup = "Default";
                    }

                    boolean differentvisitgroup = !visitgroup.equals(((Default) getActivity()).appState.visitGroupFilter);

                    if (differentvisitgroup) {
                        rowsToHide.put(rowid_cursor, rowid_cursor);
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
            String selectedVisitID = (String) ((String) rowSubjectVisitIds.get(selectedPosition));
            selectedVisitID = selectedVisitID.replace("lock", "");
            AppUtils.loadVisit(this.context, ((Default) getActivity()).appState, "ContinueLoadingOfStudyVisit", selectedVisitID, false, "");
            AppUtils.syncState(this.context, ((Default) getActivity()).appState);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.ContinueLoadingOfStudyVisitBG: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void openVisitInForeground() {
        AppUtils.log(3, "STARTING: ContinueLoadingOfStudyVisitFG", this.context);
        try {
            // A pending long press shows the override summary instead of opening the visit, and
            // clears the flag so the next open proceeds normally.
            if (longPressPending) {
                longPressPending = false;
                executeLongPressOverride();
            } else {
                ((Default) getActivity()).appState.visitModified = false;
                String openvisittime = AppUtils.getCurrentTime(this.context, ((Default) getActivity()).appState);
                AppUtils.setVisitOpenTime(this.context, ((Default) getActivity()).appState, openvisittime);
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
            ReasonDialog reasonABox = new ReasonDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new SoftCheckListener(this),
                    ((Default) getActivity()).appState, "onlyloggedinuser", false);

            reasonABox.width = screenWidth;
            reasonABox.height = screenHeight;
            reasonABox.title = "Visit is Out of Window - " + ((Default) getActivity()).appState.subjectLabel;
            reasonABox.description = "<big>Open the visit out of window?<br>Please fill out the form to proceed:</big>";
            reasonABox.setOnCancelListener(new NoOpCancelListener6(this));
            reasonABox.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void showSubjectPinPrompt() {
        AppUtils.log(3, "STARTING: StartDialogPromptForSubjectPin", this.context);
        try {
            boolean formatIsShort = false;
            // Short form means no spaces, at least one dash and a numeric part after the first
            // dash. For example, "AB-001" lets the subject type just "001".
            if ((!((Default) getActivity()).appState.subjectId.contains(" ")) && (((Default) getActivity()).appState.subjectId.contains("-")) && (AppUtils.isNumeric(((Default) getActivity()).appState.subjectId.split("-")[1]))) {
                formatIsShort = true;
            }
            NoteEditDialog reasonABox = new NoteEditDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new SubjectPinListener(this),
                    ((Default) getActivity()).appState,
                    "0", "", "", AppUtils.getTextStyle(this.context, ((Default) getActivity()).appState, "2big"), "StartDialogPromptForSubjectPin");

            reasonABox.width = screenWidth;
            reasonABox.height = screenHeight;
            reasonABox.title = "Required Authentication Event";
            reasonABox.description = "<font color=blue><big><b>To the Subject:</b><br><br>Please enter your subject ID to help us verify you have been handed the tablet:</big></font>";

            if (formatIsShort) {
                reasonABox.description = "<font color=blue><big><b>To the Subject:</b><br><br>Please enter your subject ID to help us verify you have been handed the tablet:<br>You may enter just the numbers after the dash (e.g. 001), or the whole ID.</big></font>";
            }

            reasonABox.text = "";
            reasonABox.passwordMode = true;
            reasonABox.clearable = false;
            reasonABox.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    public void showVisitGroupSelect() {
        AppUtils.log(3, "STARTING: StartDialogVisitGroupSelect", this.context);
        try {
            LinkedHashMap choices = new LinkedHashMap();
            choices.put(0, "Show complete schedule (All visits)");

            Iterator it3 = this.visitGroups.entrySet().iterator();
            int groupindex = 1;
            while (it3.hasNext()) {
                Map.Entry pair3 = (Map.Entry) it3.next();
                // Duplicate group names are skipped, but groupindex still advances. Each choice
                // key therefore stays equal to the group's position in visitGroups plus one. Key 0
                // is reserved for the full schedule.
                if (!choices.containsValue((String) pair3.getValue())) {
                    choices.put(groupindex, (String) pair3.getValue());
                }
                groupindex++;
            }

            ChoiceDialog diag = new ChoiceDialog(getActivity(),
                    AppUtils.getDateString(((Default) getActivity()).appState, 0, true, false),
                    new VisitGroupListener(this),
                    choices, false);
            diag.theme = ((Default) getActivity()).appState;
            diag.width = screenWidth;
            diag.height = screenHeight;
            diag.title = "Select Visit Group";
            diag.description = "<br>Use this to filter the schedule to a shorter list:<br><br>";

            diag.closeable = true;
            diag.setOnCancelListener(new ResetOnCancelListener(this));
            diag.show();
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.StartDialogVisitGroupSelect: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // refreshSchedule runs on a worker thread, not the UI thread.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        this.context = context;
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();

        View myFragmentView = null;
        try {
            LinearLayout parentArea = new LinearLayout(context);
            parentArea.setOrientation(LinearLayout.VERTICAL);
            parentArea.setGravity(Gravity.TOP | Gravity.LEFT);
            parentArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            if (((Default) getActivity()).appState.viewMode == 0) {
                this.visitLabelMask = AppUtils.getStudySetting(context, ((Default) getActivity()).appState, "visitlabelmask", "WSchedule.onCreateView", false);

                String cur_visitdisplaystyle = (String) ((Default) getActivity()).appState.study.settings.get("visitdisplaystyle");
                if (cur_visitdisplaystyle == null) {
                    cur_visitdisplaystyle = "0";
                }

                this.visitDisplayStyle = cur_visitdisplaystyle;

                String cur_visitrounding = (String) ((Default) getActivity()).appState.study.settings.get("visitrounding");
                if (cur_visitrounding == null) {
                    cur_visitrounding = "3";
                }

                this.visitRounding = cur_visitrounding;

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

                int topwidth = ((Default) getActivity()).getNavigationWidth();
                // Outside tablet mode 20 is taken off the navigation width before the column
                // split.
                if (((Default) getActivity()).appState.tabletMode == false) {
                    topwidth = topwidth - 20;
                }
                int availablewidth = topwidth;
                // Four columns split the width 40/20/20/20. A width of 1000 gives 400 for the
                // label column and 200 for each narrow one. One column uses 90%.
                int colw = availablewidth / columns;
                int colw_narrow = availablewidth / columns;

                if (columns == 4) {
                    colw = availablewidth * 4 / 10;
                    colw_narrow = availablewidth * 2 / 10;
                } else if (columns == 1) {
                    colw = AppUtils.percentOf(colw, 90);
                }

                this.visitCount = AppUtils.getVisitCount(this.context, ((Default) getActivity()).appState);
                // Capped at 250 rows, matching the row limit in refreshSchedule.
                if (this.visitCount > 250) {
                    this.visitCount = 250;
                }
                this.visitGroups = AppUtils.getVisitGroups(this.context, ((Default) getActivity()).appState);

                //build the button to change visit group, shouldn't be shown if only 1 group
                if (this.visitGroups.size() > 1) {

                    //outer
                    LinearLayout lruglyout = AppUtils.createLayout(this.context, "vert", topwidth, 0, Gravity.CENTER, Color.WHITE, 0);
                    lruglyout.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));

                    LinearLayout lruglyout4 = AppUtils.createLayout(this.context, "hor", 0, 0, Gravity.CENTER, Color.rgb(0, 127, 0), 0);
                    lruglyout4.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));

                    LinearLayout lruglyout2 = AppUtils.createLayout(this.context, "vert", 0, 0, Gravity.CENTER, 0, 0);
                    TextView t_sum = new TextView(this.context);
                    t_sum.setTextColor(Color.WHITE);
                    String content = "<b>Currently Showing Visit Group:</b>";
                    t_sum.setText(Html.fromHtml(content));
                    lruglyout2.addView(t_sum);
                    TextView t_body = new TextView(this.context);
                    t_body.setTextColor(Color.WHITE);
                    content = "<big><b>" + ((Default) getActivity()).appState.visitGroupFilter + "</b></big>";
                    t_body.setText(Html.fromHtml(content));
                    lruglyout2.addView(t_body);

                    lruglyout4.addView(lruglyout2);
                    lruglyout4.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 3), AppUtils.percentOf(screenWidth, 3)));


                    LinearLayout lruglyout3 = AppUtils.createLayout(this.context, "vert", 0, 0, Gravity.CENTER, 0, 0);
                    lruglyout3.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    Button lrbut2 = AppUtils.createButton(this.context, 0, 0, 0, "Change group", false, false, true);
                    lrbut2.setOnClickListener(new ChangeGroupClickListener(this));
                    lruglyout3.addView(lrbut2);
                    lruglyout3.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    lruglyout4.addView(lruglyout3);

                    lruglyout4.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    lruglyout.addView(lruglyout4);
                    lruglyout.addView(AppUtils.createSpacer(this.context, AppUtils.percentOf(screenWidth, 1), AppUtils.percentOf(screenWidth, 1)));
                    parentArea.addView(lruglyout);

                }

                LinearLayout linearLayout4 = AppUtils.createLayout(this.context, "vert", topwidth, 0, Gravity.CENTER, 0, 0);

                if (visitDisplayStyle.equals("1")) {

                    linearLayout4.addView(AppUtils.createSpacer(this.context, 15, 15));

                    LinearLayout lr = AppUtils.makeListHeader(this.context, topwidth, colw, ((Default) getActivity()).appState);

                    linearLayout4.addView(lr);
                    linearLayout4.addView(AppUtils.createSpacer(this.context, 5, 5));

                } else {
                    linearLayout4.addView(AppUtils.makeTableHeader(this.context, topwidth, colw, colw_narrow));
                }

                int rowId = 1000;

                // Measured from four lines of text, so every cell is tall enough to hold four
                // lines.
                TextView t_temp = new TextView(this.context);
                t_temp.setText(Html.fromHtml("ABC<br>ABC<br>ABC<br>ABC"));
                t_temp.measure(0, 0);
                int minheight = t_temp.getMeasuredHeight();

                int cellid_base = 3000;
                int temp_rowNumber2 = 2000;
                // Four placeholder labels, one per column, indexed by idbase, which never exceeds
                // 3.
                String[] visitHeader = ".|.|.|.".split("\\|");

                for (int n = 0; n < visitCount; n++) {

                    // Row layout IDs run 1000 + n. hideRow and filterRowsByVisitGroup address rows
                    // by these values.
                    LinearLayout linear1 = AppUtils.createLayout(this.context, "hor", topwidth, 0, Gravity.CENTER, 0, rowId);

                    linear1.setOnClickListener(new RowClickListener(this));

                    linear1.setOnLongClickListener(new RowLongClickListener(this));

                    LinearLayout linear2 = null;
                    for (int idbase = 0; idbase < columns; idbase++) {
                        //row of cells set vertical
                        if (columns == 4) {
                            if (idbase == 0) {
                                linear2 = AppUtils.createLayout(this.context, "vert", colw, 0, Gravity.CENTER, 0, 0);
                            } else {
                                linear2 = AppUtils.createLayout(this.context, "vert", colw_narrow, 0, Gravity.CENTER, 0, 0);
                            }
                        } else {
                            linear2 = AppUtils.createLayout(this.context, "vert", colw, 0, Gravity.CENTER, 0, 0);
                        }

                        linear2.addView(AppUtils.createSpacer(this.context, 5, 5));


                        //cell border set vertical
                        LinearLayout linear2a = AppUtils.createLayout(this.context, "vert", (columns == 4 && idbase > 0) ? colw_narrow : colw, minheight, Gravity.CENTER, Color.rgb(204, 204, 204), temp_rowNumber2 * 10 + idbase);
                        //add text
                        TextView t37 = new TextView(this.context);
                        // Text IDs are (3000 + n) * 10 + column, the same keys refreshSchedule
                        // writes into cellHtml. Row 0, column 3 is 30003.
                        t37.setId(cellid_base * 10 + idbase);
                        t37.setTextColor(Color.BLACK);
                        t37.setText(Html.fromHtml(visitHeader[idbase]));
                        t37.setGravity(Gravity.CENTER);
                        linear2a.addView(t37);

                        linear2.addView(linear2a);
                        //add cell border to row
                        linear1.addView(linear2);
                    }//end for x<columns

                    rowId = rowId + 1;
                    linearLayout4.addView(linear1);
                    cellid_base = cellid_base + 1;
                    temp_rowNumber2 = temp_rowNumber2 + 1;
                }//end for n<visitCount

                parentArea.addView(linearLayout4);
                parentArea.addView(AppUtils.createSpacer(this.context, 5, 5));
            }

            LinearLayout horlinear = AppUtils.createLayout(this.context, "hor", LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, 0, 0);

            horlinear.setMinimumHeight(this.screenHeight);
            LinearLayout shadowLayout = AppUtils.createLayout(this.context, "vert", 1, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT, 0, 0);

            shadowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shadow));

            horlinear.addView(shadowLayout);
            horlinear.addView(parentArea);

            //now add a scrollview to the overall vertical linear layout
            if (((Default) getActivity()).appState.viewMode == 0) {
                ScrollView thisScrollView = new ScrollView(context);
                thisScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                thisScrollView.addView(horlinear);
                myFragmentView = thisScrollView;
            } else {
                myFragmentView = horlinear;
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.onCreateView: " + e.toString(), this.context);
            e.printStackTrace();
            // On any failure an empty layout is returned, so the fragment always has a view.
            myFragmentView = new LinearLayout(this.context);
        }

        return myFragmentView;
    }


    @Override
    public void run() {
        try {
            if (((Default) getActivity()).appState.viewMode == 0) {
                refreshSchedule(0);
            }

            // The message is sent only after refreshSchedule returns, so its receiver sees the
            // maps fully built. An exception thrown here skips the message.
            uiHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION.wschedule.run: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }
}

package com.quanolin.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A view that runs itself on a new thread after selectField applies an answer.
 */
public class FormView extends View implements Runnable {

    public int index = 0;
    private ValueMaps currentPage = null;
    private String currentPageId;

    SurveyLoader form = null;


    LinkedHashMap dirtyFields = new LinkedHashMap();

    private float anchorX, anchorY;

    public Vector activeControls;

    private String lastTouchId;


    boolean dirty = false;


    static Context context;

    private Resources resources;


    private int displayMode = 2;

    FormState state;

    // alias lookup state
    private int maxKey;
    private int currentKey;
    private String demoField;
    private String demoSubjectVisitId;
    private String subjectVisitId;
    private int aliasKey;
    private boolean aliasFound;

    private int pageHeight;

    /////////////////////////////////////////////////////////////////////

    private void selectField(String label, int flag_double_selected) {
        try {
            // An element missing from the current page is looked up across the whole form. If it
            // is not found there either, the dereference below throws and the exception is logged.
            FormElement thisAC = (FormElement) currentPage.entriesB.get(label);
            if (thisAC == null) {
                thisAC = AppUtils.findElement(context, form, label);
            }

            // Mode 101 hands the tap to the radio handler and skips all lock and query checks.
            if (state.editMode == 101) {
                handleRadioSelect(thisAC);
            }
            else {
                boolean uneditable = false;

                String uneditString = (String) thisAC.attributes.get("uneditable");
                if (uneditString == null) { uneditString = "0"; }

                // Lock codes: "0" locks once eventStatus is "1", "1" always locks, "2" never
                // locks, and "3" locks unless eventStatus is "1". Any other value leaves the field
                // editable.
                if (uneditString.equals("0") == true)
                    uneditable = (state.eventStatus.equals("1"));
                else if (uneditString.equals("1") == true)
                    uneditable = true;
                else if (uneditString.equals("2") == true)
                    uneditable = false;
                else if (uneditString.equals("3") == true)
                    uneditable = (state.eventStatus.equals("1") == false);

                // Query mode (103) ignores the lock. The queryFields check further down limits
                // what it can change instead.
                if ((uneditable == true) && (state.editMode != 103)) {
                    advanceNavigation("[CANCEL]");
                }
                else {
                    // fieldname in b is the desired label
                    String fieldname = "";
                    String oldans = "";
                    String id = (String) thisAC.attributes.get("ownerid");
                    if (id == null) { id = ""; }
                    String TYPE = (String) thisAC.attributes.get("ownertype");
                    if (TYPE == null) { TYPE = ""; }

                    // Owner type "6" leaves fieldname empty. Outside query mode, changeAnswer then
                    // receives "" and logs it.
                    if (TYPE.equals("6")) {
                        fieldname = "";
                    }
                    else {
                        // look for the parent element whose radiolistid matches the owner id
                        FormElement b2 = null;
                        // The parent is sought first on the current page and only then across the
                        // whole form.
                        Iterator iter = currentPage.entriesB.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry pairs = (Map.Entry)iter.next();
                            b2 = (FormElement) pairs.getValue();

                            String radiolistid = (String) b2.attributes.get("radiolistid");
                            if (radiolistid == null) { radiolistid = ""; }

                            if (radiolistid.equals(id)) { break; }
                            b2 = null;
                        }
                        if (b2 == null) {
                            b2 = AppUtils.findElementByRadioListId(context, form, id);
                            AppUtils.log(3, "parent sought on 2nd pass", context);
                        }

                        if (b2 != null) {
                            fieldname = (String) b2.attributes.get("fieldname");
                            oldans = AppUtils.getAnswer(context, state, fieldname, false);

                            // Unlike the element itself, a parent with no "uneditable" attribute
                            // defaults to "". That matches no code, so the parent stays editable.
                            String uneditString_b = (String) b2.attributes.get("uneditable");
                            if (uneditString_b == null) { uneditString_b = ""; }

                            boolean uneditable_b = false;
                            if (uneditString_b.equals("0") == true)
                                uneditable_b = (state.eventStatus.equals("1"));
                            else if (uneditString_b.equals("1") == true)
                                uneditable_b = true;
                            else if (uneditString_b.equals("2") == true)
                                uneditable_b = false;
                            else if (uneditString_b.equals("3") == true)
                                uneditable_b = (state.eventStatus.equals("1") == false);

                            if ((uneditable_b == true) && (state.editMode != 103)) {
                                advanceNavigation("[CANCEL]");
                                return;
                            }
                        }
                        else {
                            // The parent was not found on this page or form-wide, so the element's
                            // own label is used as both the field name and the source of the old
                            // answer.
                            AppUtils.log(3, "planned exception b.parent not found. 844bcd", context);
                            oldans = AppUtils.getAnswer(context, state, label, false);
                            fieldname = label;
                        }
                    }

                    // in query mode only the queried fields can be changed
                    if ((state.editMode == 103) && (state.queryFields.contains(fieldname) == false)) {
                        // Outside the query fields, the tap is cancelled after the hint is shown.
                        Toast.makeText(context, "Query fields are highlighted in green", Toast.LENGTH_SHORT).show();
                        advanceNavigation("[CANCEL]");
                    }
                    else {
                        String newans = (String) thisAC.attributes.get("value");
                        if (newans == null) { newans = ""; }

                        // Selecting the answer that is already stored sends an empty answer, which
                        // clears the field. Answers that differ only in "&" or "[amp]" count as
                        // the same. For example, old "A&B" and new "A[amp]B" both reduce to "AB",
                        // so the answer is cleared.
                        if (!oldans.equals(newans)) {
                            // answers differing only in ampersand encoding count as unchanged
                            String strRawCONTAIN_1 = oldans.replace("&", "").replace("[amp]", "");
                            String strRawCONTAIN_2 = newans.replace("&", "").replace("[amp]", "");
                            if (strRawCONTAIN_1.equals(strRawCONTAIN_2)) {
                                newans="";
                            }
                        }
                        else {
                            newans = "";
                        }

                        // In query mode no answer is written here. currentPageId and lastTouchId
                        // carry the field name and the new answer into startQueryAnswerChange.
                        if (state.editMode == 103) {
                            currentPageId = fieldname;
                            lastTouchId = newans;
                            startQueryAnswerChange();
                        }
                        else {
                            // apply the answer, then process the results in the background
                            changeAnswer(fieldname, newans, true, true);
                            // The answer is saved before the background thread starts.
                            index += 1;
                            new Thread(this).start();
                        }

                        return;
                    }
                }
            }
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    /**
     * Writes or amends an alias entry keyed by integer. An existing entry with the same demo field
     * and visit id is overwritten under its own key. Otherwise a new key of the largest key plus
     * one is used. For example, keys 1, 4 and 2 give 5.
     */
    private void setAliasField(String demofield, String localalias, String demovalue) {
        try {
            subjectVisitId = "";
            // A local alias is tied to the current visit. Otherwise the visit id is "" and the
            // alias is shared across visits.
            if (localalias.equals("1") == true) { subjectVisitId = state.visitId; }
            aliasKey = -1;
            pageHeight = 0;
            aliasFound = false;
            Iterator iter = state.aliasStore.aliases.entrySet().iterator();
            maxKey = 0;
            // The scan stops at the first match. maxKey is only needed when there is no match, and
            // in that case every key has been seen.
            while (iter.hasNext() && !aliasFound) {
                Map.Entry pairs = (Map.Entry) iter.next();
                ValueMap thisMap = (ValueMap) pairs.getValue();
                // An entry without "demofield" or "subjectvisitid" throws here, and the exception
                // is caught below, so no alias is written.
                demoField = (String) thisMap.entries.get("demofield");
                demoSubjectVisitId = (String) thisMap.entries.get("subjectvisitid");
                currentKey = (Integer) pairs.getKey();

                if (currentKey > maxKey) { maxKey = currentKey; }

                if ((demoField.equals(demofield)) && (demoSubjectVisitId.equals(subjectVisitId))) {
                    // alias already set - we are in amend mode
                    aliasFound = true;
                    aliasKey = currentKey;
                }
            }
            if (aliasKey == -1) {
                aliasKey = maxKey + 1;
            }
            ValueMap thisMap = new ValueMap();
            thisMap.entries.put("demofield", demofield);
            thisMap.entries.put("demovalue", demovalue);
            thisMap.entries.put("localonly", "");
            thisMap.entries.put("subjectvisitid", subjectVisitId);
            thisMap.entries.put("lastupdate", AppUtils.formatTimestamp(state, 0, true, true));
            state.aliasStore.aliases.put(aliasKey, thisMap);

            state.lastAliasField = demofield;
            state.lastAliasValue = demovalue;

            EventLogger.logEvent(context, 1100, state,
                    "", "Alias field, " + demofield + ", set to value: [" + demovalue + "]", "auto.alias." + demofield, demovalue, "FullyEncapsulatedResolveAliasMagic");
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    private void startBasicPicker(String fieldName, String title, String hierarchy, String choiceString) {
        AppUtils.log(3, "STARTING: StartDialogBasicPicker, field: " + fieldName + ", pick: " + hierarchy + ", custom: " + choiceString, context);
        try {
            LinkedHashMap choices = new LinkedHashMap();
            // A hierarchy takes priority over custom choices. "|" is used as the separator
            // whenever present, so "a|b,c" gives "a" and "b,c".
            if (hierarchy.length() > 0) {
                AppUtils.loadHierarchyChoices(context, choices, hierarchy, state, 0);
            }
            else if (choiceString.contains("|") == true)
                AppUtils.addChoices(context, choices, choiceString.split("\\|"), false);
            else
                AppUtils.addChoices(context, choices, choiceString.split(","), false);

            // With no choices the picker falls back to a free-text note editor preloaded with the
            // current answer.
            if (choices.size() == 0) {
                startNoteEditor(fieldName, title,
                        AppUtils.getAnswer(context, state, fieldName, false),
                        "", "", "",
                        "c");
            }
            else {
                PickerListener pickerlistener = new PickerListener(this);
                ChoiceDialog cdd = new ChoiceDialog(context, AppUtils.formatTimestamp(state, 0, true, false), pickerlistener, choices, false);
                cdd.width = Math.round(anchorX);
                cdd.height = Math.round(anchorY);
                // The title is never left empty. A blank title is shown as a non-breaking space.
                cdd.title = "&nbsp;"; // Invisible non-breaking space needed for blanking
                if (title.length() > 0) { cdd.title = title; }
                cdd.description = "";
                cdd.theme = state;
                cdd.clearable = true;
                cdd.show();
            }
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    private void startNoteEditor(String title, String titleOveride, String initialChoice, String stripMarkup, String lengthbc, String choiceString, String selection) {
        try {
            String description = "";
            if (lengthbc.length() > 0) { description = "Maximum length: " + lengthbc; }

            NoteListener ddsl = new NoteListener(this);
            NoteEditDialog nedd = new NoteEditDialog(context, AppUtils.formatTimestamp(state, 0, true, false), ddsl,
                    state, stripMarkup, lengthbc, choiceString, AppUtils.getOption(context, state, "2big"),
                    "ViewFormNew.StartDialogBasicNoteEdit");
            nedd.width = Math.round(anchorX);
            nedd.height = Math.round(anchorY);
            nedd.title = title;
            if (titleOveride.length() > 0) { nedd.title = titleOveride; }
            nedd.description = description;
            nedd.text = initialChoice;
            // The first parameter is used both as the default title and as the source field name.
            // titleOveride only changes the title.
            nedd.sourceFieldName = title;
            nedd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    private void startRangeDialog(String title, String desc, String lolim, String hilim, String phase, String initvalue,
                                  String lengthbc, boolean allowDecimals) {
        try {
            String description = "";
            if (hilim.length() > 0) { description = "Minimum value: " + hilim; }
            if (phase.length() > 0) {
                // The description lines are joined with "<br>", so an absent limit adds no blank
                // line.
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum value: " + phase;
            }
            if (lengthbc.length() > 0) {
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum length: " + lengthbc;
            }

            // Only the anchor width sets the keypad size.
            int requestedSize = Math.round(anchorX);

            RangeListener ddsl = new RangeListener(this);
            KeypadDialog kand = new KeypadDialog(context, lolim, ddsl,
                    state, hilim, phase, initvalue, lengthbc, allowDecimals);
            kand.size = requestedSize;
            kand.title = title;
            if (desc.length() > 0) { kand.title = desc; }
            kand.description = description;
            kand.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }


    private void changeAnswer(String extrctFieldname, String answndrev, boolean fromUser, boolean saveToAlias) {
        try {
            if (extrctFieldname.length() == 0) {
                AppUtils.log(3, "fieldname zero hit", context);
            }


            String answer = answndrev;
            // guard against oversized answers
            if (answndrev.length() > 5000000) { // semi-arbitrary figure
                AppUtils.log(3, "EXCEPTION.FullyEncapsulatedAnswerChange.toobiganswerfor: " + extrctFieldname + ", clearing newans", context);
                answer = "";
            }


            if (fromUser == true) {
                state.userEdited = "Yes";

                // States 110 and 105 are kept as they are. Any other state becomes 105 on a user
                // edit.
                if ((state.dataState != 110) && (state.dataState != 105))  {
                    AppUtils.log(3, "flag set to dirty", context);
                    state.dataState = 105;
                }

                // mark the subject as started and record the start date
                if ((state.eventStatus.equals("2")) || (state.eventStatus.equals("0")) ||
                        (state.eventStatus.equals("")) ) {
                    AppUtils.setSubjectStatus(context, state, "5", state.subjectId, "c");
                    AppUtils.setSubjectField(context, state, "startdate", AppUtils.formatTimestamp(state, 0, true, false), "");
                    state.dataState = 105;
                }

                AppUtils.markFormChanged(context, state, "FullyEncapsulatedAnswerChange");
            }
            else
                state.userEdited = "No";

            // The script is evaluated before references are resolved, so "-|-" references produced
            // by the script are resolved too.
            if (answer.startsWith("JS#") == true) {
                answer = evalJavascript(answer, false, "FullyEncapsulatedAnswerChange");
            }

            if (answer.contains("-|-")) {
                answer = AppUtils.resolveReferences(context, answer, state, false, form, currentPage);
            }


            // The answer is encoded and decoded again, so lastAnswer and the saved value hold the
            // round-tripped form.
            String coded_answer = AppUtils.encodeAnswer(context, answer, "FullyEncapsulatedAnswerChange");
            answer = AppUtils.decodeAnswer(context, coded_answer);

            state.lastAnswer = answer;

            // A field leaves dirtyFields only when it gets a non-empty answer. Clearing an answer
            // leaves the entry in place.
            if ((answer.length() > 0) && (dirtyFields.containsKey(extrctFieldname) == true))
                dirtyFields.remove(extrctFieldname);

            String detailalias = "";
            // write the alias, if the field has one
            boolean foundp = false;
            Iterator iter = form.pages.entrySet().iterator();
            // Only the first page holding the field is used. Its element's render cache is dropped
            // and its alias settings are read.
            while (iter.hasNext() && foundp == false) {
                Map.Entry pairs = (Map.Entry)iter.next();
                if (foundp == false) {
                    ValueMaps vm = (ValueMaps)pairs.getValue();
                    if (vm.entriesB.containsKey(extrctFieldname) == true) {
                        FormElement thisAC = (FormElement) vm.entriesB.get(extrctFieldname);
                        thisAC.renderCache = null;

                        detailalias = (String) thisAC.attributes.get("detailalias");
                        if (detailalias == null) { detailalias = ""; }

                        String localAlias = (String) thisAC.attributes.get("localalias");
                        if (localAlias == null) { localAlias = ""; }

                        // The alias store is updated whenever the field has a detail alias.
                        // saveToAlias only chooses which save call follows.
                        if (detailalias.length() > 0) {
                            setAliasField(detailalias, localAlias, answer);
                        }

                        foundp = true;
                    }
                }
            }

            if (foundp == true) {
                if ((detailalias.length() > 0) && (saveToAlias == true))  {
                    AppUtils.saveAliasAnswer(detailalias, answer, state, context);
                }
                else {
                    AppUtils.saveAnswer(extrctFieldname, answer, state, context, fromUser, "FEAC.a");
                }
            }
            else {
                AppUtils.saveAnswer(extrctFieldname, answer, state, context, fromUser, "FEAC.b");
            }
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    private void startKeyboardTimeDialog (String title, String desc, String lolim, String hilim, String phase, boolean allowfuture) {
        try {
            String description = "";
            // Both limits are evaluated as script ("JS#") and then reference-resolved before being
            // shown and passed to the dialog.
            if (lolim.length() > 0) {
                if (lolim.startsWith("JS#") == true) {
                    lolim = evalJavascript(lolim, false, "StartDialogKeyboardTime");
                }
                if (lolim.contains("-|-")) {
                     lolim = AppUtils.resolveReferences(context, lolim, state, false, form, currentPage);
                }
                description = "Minimum value: " + lolim;
            }

            if (hilim.length() > 0) {
                if (hilim.startsWith("JS#") == true) {
                    hilim = evalJavascript(hilim, false, "StartDialogKeyboardTime");
                }
                if (hilim.contains("-|-")) {
                     hilim = AppUtils.resolveReferences(context, hilim, state, false, form, currentPage);
                }
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum value: " + hilim;
            }

            KeyboardListener ddsl = new KeyboardListener(this);
            KeyboardDialog kttd = new KeyboardDialog(context, AppUtils.currentTimestamp(), ddsl,
                    state, lolim, hilim, title, allowfuture, phase);
            kttd.width = Math.round(anchorX);
            kttd.height = Math.round(anchorY);
            kttd.title = title;
            if (desc.length() > 0) { kttd.title = desc; }
            kttd.description = description;
            kttd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    private void startKeyboardDateDialog(String desc, String title, String lolim, String hilim, String phase,
                                         boolean stopfuture, boolean ajusty, boolean allowblank) {
        AppUtils.log(3, "STARTING: StartDialogKeyboardDatePicker.maxval: " + hilim, context);
        try {
            String description = "";
            if (lolim.length() > 0) {
                // The date limits resolve "-|-" references but are not evaluated as script.
                if (lolim.contains("-|-")) {
                     lolim = AppUtils.resolveReferences(context, lolim, state, false, form, currentPage);
                }
                description = "Minimum value: " + lolim;
            }
            if (hilim.length() > 0) {
                if (hilim.contains("-|-")) {
                     hilim = AppUtils.resolveReferences(context, hilim, state, false, form, currentPage);
                }
                if (description.length() > 0) { description += "<br>"; }
                description += "Maximum value: " + hilim;
            }

            DatePickerListener ddsl = new DatePickerListener(this);
            KeyboardDatePickerDialog kdd = new KeyboardDatePickerDialog(context, AppUtils.formatTimestamp(state, 0, true, false), ddsl,
                    true, state, lolim, hilim, desc, stopfuture, ajusty, allowblank);
            // phase is the date the picker starts on.
            kdd.initialValue = phase; // initial date
            kdd.dialogWidth = Math.round(anchorX);
            kdd.dialogHeight = Math.round(anchorY);
            kdd.title = desc;
            if (title.length() > 0) { kdd.title = title; }
            kdd.description = description;
            kdd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    private void startDrawZone(String label, String strSize, String strZoneType, String initFilepath, boolean readOnly, Bitmap initialBitmap) {
        AppUtils.log(3, "STARTING: StartDrawZone, w,h: " + strSize + ", " + strZoneType, context);
        try {
            // aspect ratio
            float canvaswidth = Float.parseFloat(strSize);
            float canvasheight = Float.parseFloat(strZoneType);
            float appectRatio = canvaswidth / canvasheight;
            float checkWidth = 0.9f * anchorX;
            float checkHeight = 0.8f * anchorY;
            float checkAppectRatio = checkWidth / checkHeight;

            boolean wider = (appectRatio >= checkAppectRatio ? true: false);

            float viewHeight = 0.0f;
            float viewWidth = 0.0f;
            if (wider == true) {
                // width is the limiting side
                viewWidth = checkWidth;
                viewHeight = viewWidth / appectRatio;
            }
            else {
                viewHeight = checkHeight;
                viewWidth = viewHeight * appectRatio;
            }

            // The casts truncate toward zero, so 450.9 becomes 450.
            int newW = (int) viewWidth;
            int newH = (int) viewHeight;

            DrawZoneListener ddsl = new DrawZoneListener(this);
            KeyboardDrawDialog kdd = new KeyboardDrawDialog(context, initFilepath, ddsl,
                    state, state.drawSettings, newW, newH, initialBitmap, readOnly, true);

            kdd.displayWidth = anchorX; // pass in the view width
            kdd.label = label;
            kdd.caption = "";
            kdd.show();
        }
        catch(Exception e) {
            AppUtils.log(3, "EXCEPTION.StartDrawZone: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////
}

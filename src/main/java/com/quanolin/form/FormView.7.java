package com.quanolin.form;

import android.content.Context;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class FormView extends View implements Runnable {
	static Context context;
	private float scrollOffset = 0;
	
	/**
	 * Besides zones, trigger actions queue bracketed marker keys here with numeric codes; a later
	 * put with the same key replaces the code.
	 */
	LinkedHashMap drawnZones = new LinkedHashMap();
	
	// hash of touched fields, key is field name
	LinkedHashMap dirtyFields = new LinkedHashMap();

	public int index = 0; 
	private Screen currentPage = null;
	
	SurveyLoader form = null;
	
	private HitZone activeRegion = null;
	
	/**
	 * These four are overwritten by every condition and keep the last condition's values after the
	 * trigger returns.
	 */
	private String value = null;
	private String behavior = null;
	private String name = null;
	private String type = null;
	private String defaultZoom = "0";
	boolean drawingEnabled = false;
	boolean dirty = false;
	
	private String barcodeKey = "";
	
	public boolean busy = false;
	
	public Vector allControls;
	public Vector activeControls;
	
    FormState state;
	
	/**
	 * Runs the actions of every condition of a trigger.
	 * @param trigger trigger whose conditions are run
	 * @param triggerId id used in log messages
	 * @param verbose log each step
	 * @param canRunWebcallImmediately whether a webcall action may start now
	 * @return false when a matched navigation, a started webcall or an error ends the trigger
	 */
	private boolean executeTrigger(Trigger trigger, String triggerId, boolean verbose, boolean canRunWebcallImmediately) {
		if (verbose) AppUtils.log(3, "STARTING: ProcessTriggerExecute, for TRIGGERID: " + triggerId, context);
		
		boolean failTrigger = false;
		try {
			for (Map.Entry<String, ValueMap> vme : (Iterable<Map.Entry<String, ValueMap>>) trigger.conditions.entrySet()) {
				// Conditions run in the map's entry order. A condition that sets failTrigger still
				// finishes its own actions.
				if (failTrigger) break;
				ValueMap cg = vme.getValue();
				if (verbose) AppUtils.log(3, "cg: " + AppUtils.describe(cg), context);
				value = (String) cg.entries.get("objectvalue");
				behavior = (String) cg.entries.get("objectbehavior");
				name = (String) cg.entries.get("objectname");
				type = (String) cg.entries.get("objecttype");
				
				// Only one step applies: a JS# value is evaluated but its result is not searched
				// for placeholders here. Placeholders are resolved only when "-|-" is at the start
				// or end.
				if (value == null) {
					value = "";
				} else if (value.startsWith("JS#")) {
					value = evalJavascript(value, verbose, triggerId);
				} else if (value.startsWith("-|-") || value.endsWith("-|-")) {
					value = AppUtils.resolvePlaceholders(context, value, state, verbose, form, this.currentPage);
				}
				if (verbose) AppUtils.log(3, "after trigexec_objectvalue: " + value, context);
				if (behavior == null)  behavior = "";
				if (name == null) {
					name = "";
				} else if (name.startsWith("JS#")) {
					name = evalJavascript(name, verbose, triggerId);
				} else if (name.startsWith("-|-") || name.endsWith("-|-")) {
					name = AppUtils.resolvePlaceholders(context, name, state, verbose, form, this.currentPage);
				}
				if (type == null) type = "";
				
				// Conditions with two or fewer entries run no action at all.
				if (cg.entries.size() > 2) {
					// Behavior "20" is handled the same for every object type, so it must stay
					// ahead of the type checks.
					if (behavior.equals("20")) {
						AppUtils.applyObjectValue(context, state, name, value);
						continue;
					} else if (type.equals("3")) {
						if (behavior.equals("5")) {
							startAlert(name, value);
								} else {
									AppUtils.log(3, ".exception.a.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
								}
					} else if (type.equals("1")) { // TYPE: Field Control
						if (behavior.equals("2")) { // change the answer
							
							if (AppUtils.hasFormElement(context, form, currentPage, name)) {
								FormElement element = AppUtils.findFormElement(context, form, currentPage, name);
								if (element != null) {
									// The value was already processed above. A result that again
									// starts with JS# is evaluated again, and here "-|-" anywhere
									// in the text is resolved, not only at the ends.
									String contentDate = value;
									if (contentDate.startsWith("JS#")) {
										contentDate = evalJavascript(contentDate, false, "FullyEncapsulatedAnswerChange");
									}
									if (contentDate.contains("-|-")) {
										contentDate = AppUtils.resolvePlaceholders(context, contentDate, state, false, form, this.currentPage);
									}
									
									String finalTextValue = AppUtils.prepareText(context, contentDate, "FullyEncapsulatedAnswerChange");
									element.attributes.put("text", finalTextValue);
									
									// Drops the cached bitmap so the new text is not drawn from
									// the old image.
									element.cachedBitmap = null;
								}
							} else {
								changeAnswer(name, value, false, true);
							}
							
							
						} else if (behavior.equals("6")) { // toggle field visibility
							String theVisibility = null;
							// Any value other than "1", including an empty one, becomes "0".
							if (value.equals("1")) {
								theVisibility = "1";
							} else {
								theVisibility = "0";
							}
							
							
							boolean done = false;
							
								for (Map.Entry<String, Screen> vme2 : (Iterable<Map.Entry<String, Screen>>) form.pages.entrySet()) {
									if (done) break;
									Screen vms = vme2.getValue();
									if (vms.elements.containsKey(name)) {
										int targetFound = -1;
										int nextAdditional = -2;
										// hide or show the target and the fields that follow it
										for (Map.Entry<String, FormElement> mesub : (Iterable<Map.Entry<String, FormElement>>) vms.elements.entrySet()) {
											if (done) break;
											if (targetFound == -1) {
												if (mesub.getKey().toString().equals(name)) {
													FormElement feSub = mesub.getValue();
													targetFound = feSub.position;
													feSub.attributes.put("hidden", theVisibility);
												}
											} else {
												FormElement feSub = mesub.getValue();
												if (feSub.position > targetFound) {
													if (nextAdditional != -2 && feSub.position == nextAdditional) {
														nextAdditional = -2;
													}
													if (nextAdditional == -2) {
														if (feSub.fieldFlag.equals("1")) {
															nextAdditional = feSub.position;
														} else {
															feSub.attributes.put("hidden", theVisibility);
														}
													}
												} else {
													// An element at or before the target's position ends
													// the walk on every page. If the page just runs out
													// of elements, later pages that also hold the name
													// are processed too.
													done = true;
												}
											}
										}
									}
								}
						} else if (behavior.equals("12")) {
							if (value.length() == 0) {
								value = "0";
							}
							
							if (value.equals("1")) {
									AppUtils.setFieldEditState(context, state, name, 702);
							} else if (value.equals("0")) {
									AppUtils.setFieldEditState(context, state, name, 703);
									// Edit state 703 also drops the field from the pending-edit
									// set, which lifts the forward-navigation block below for that
									// field.
									if (dirtyFields.containsKey(name)) {
										dirtyFields.remove(name);
									}
							} else {
								AppUtils.log(3, "c.what", context);
							}
						} else if (behavior.equals("17")) {
							// The alias is set before the lookup, and both calls use the trimmed
							// name.
							AppUtils.setFieldAlias(context, state, name.trim(), value);
							changeAnswer(name.trim(), AppUtils.lookupValue(context, state, value, true), false, true);
						} else if (behavior.equals("14")) {
							if (value.length() == 0) {
								value = "0";
							}
							
							if (value.equals("1")) {
								AppUtils.setFieldLockState(context, state, name, 704);
							} else if (value.equals("0")) {
								AppUtils.setFieldLockState(context, state, name, 705);
								
							} else {
								AppUtils.log(3, "d.what", context);
							}
						} else if (behavior.equals("18")) {
								AppUtils.setFieldCoordinate(context, state, name, value, "x");
							} else if (behavior.equals("19")) {
								AppUtils.setFieldCoordinate(context, state, name, value, "y");
							} else if (behavior.equals("21")) { // set field border color
								// The current page is searched first, then every page in order,
								// and the first page holding the name wins. If none holds it,
								// element stays null and the catch below ends the trigger with
								// false.
								FormElement element = (FormElement) this.currentPage.elements.get(name);
								if (element == null) {
									boolean loop = true;
									for (Map.Entry<String, Screen> vme2 : (Iterable<Map.Entry<String, Screen>>) form.pages.entrySet()) {
										if (!loop) break;
										Screen vms = vme2.getValue();
										
										if (vms.elements.containsKey(name)) {
											element = (FormElement) vms.elements.get(name);
											loop = false;
										}
									}
								}
								element.attributes.put("bordercolor", value);
								element.borderColorIndex = -1;
							} else if (behavior.equals("23")) { // conditionally set field border color
								FormElement element = (FormElement) this.currentPage.elements.get(name);
								if (element == null) {
									boolean loop = true;
									for (Map.Entry<String, Screen> vme2 : (Iterable<Map.Entry<String, Screen>>) form.pages.entrySet()) {
										if (!loop) break;
										Screen vms = vme2.getValue();
										
										if (vms.elements.containsKey(name)) {
											element = (FormElement) vms.elements.get(name);
											loop = false;
										}
									}
								}
								
								// The border takes the forecolor only when the element's "value"
								// attribute equals the field's current looked-up answer.
								if (((String)element.attributes.get("value")).equals(AppUtils.lookupValue(context, state, name, true))) {
									element.attributes.put("bordercolor", (String) element.attributes.get("forecolor"));
									element.borderColorIndex = -1;
								}
							} else if (behavior.equals("22")) {
								AppUtils.applyFieldStyle(state, name, value, context);
							} else if (behavior.equals("24")) { // set field background color
								FormElement element = (FormElement) this.currentPage.elements.get(name);
								if (element == null) {
									boolean loop = true;
									for (Map.Entry<String, Screen> vme2 : (Iterable<Map.Entry<String, Screen>>) form.pages.entrySet()) {
										if (!loop) break;
										Screen vms = vme2.getValue();
										
										if (vms.elements.containsKey(name)) {
											element = (FormElement) vms.elements.get(name);
											loop = false;
										}
									}
								}
								element.attributes.put("backcolor", value);
								element.backColorIndex = -1;
								
							} else if (behavior.equals("25")) { // web call
								if (canRunWebcallImmediately) {
									// A non-empty webcallCount means a call already ran in this
									// event, so a second one is skipped. When
									// canRunWebcallImmediately is false the action does nothing.
									if (state.webcallCount.length() > 0) {
										AppUtils.log(3, "EXCEPTION.webcall error, two calls in same event, not running 2nd call", context);
										continue;
									} else {
										startWebcall(name, value);
										// Stops the remaining conditions once the call has
										// started; the loop checks failTrigger only at the top of
										// the next pass.
										failTrigger = true;
									}
								}
							} else if (behavior.equals("26")) {
								barcodeKey = name;
								drawnZones.put("[OBJTYPE_1_BEHAVE_26]", 807);
								
								
							} else {
								AppUtils.log(3, ".exception.b.new objectbehavior: " + behavior + ", conditionid: " + (String) cg.entries.get("triggerconditionid") + ", surveyid: " + state.surveyId, context);
							}
					} else if (type.equals("7")) { // TYPE: Navigate Command
						if (behavior.equals("2") || behavior.equals("1") || behavior.equals("0")) {
							
							// pending edits block a jump to a later page
							if (dirtyFields.size() > 0 && Integer.parseInt(value.replace(" ", ""))  > Integer.parseInt(state.navIndex)) {
								// Resets navIndex only when defaultZoom holds a number; otherwise
								// navIndex is left as it was.
								if (AppUtils.isNumeric(defaultZoom)) {
									state.navIndex = defaultZoom;
								}
								
								AppUtils.log(3, "navcommand.h", context);
								AppUtils.log(3, "REDSQUARES.B", context);
								drawnZones.put("[NAVCOMMAND]", 805);
							} else {
								// Parsing and re-stringifying normalises the index, e.g. " 05"
								// becomes "5".
								String currentNavIndexStringedForActiveField = String.valueOf(Integer.parseInt(value.replace(" ", "")));
								
								state.navIndex = currentNavIndexStringedForActiveField;
								state.navigating = true;
								// Clearing drops every marker queued so far in this map, including
								// ones set by earlier conditions of this trigger.
								this.drawnZones.clear();
								AppUtils.log(3, "navcommand.g", context);
								drawnZones.put("[NAVCOMMAND]", 800);
								
								state.navPending = false;
								drawingEnabled = true;
							}
						} else {
							AppUtils.log(3, ".exception.a1.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
						}
					} else if (type.equals("5")) {
						if (behavior.equals("17")) {
							AppUtils.log(3, "what is objectname: " + name, context);
							// A numeric name is an index and is replaced by the visit id found at
							// that index.
							if (AppUtils.isNumeric(name)) {
								AppUtils.log(3, "targeted visit aliasname update at index: " + name, context);
								name = AppUtils.getVisitIdAtIndex(context, state, Integer.parseInt(name));
							}
							if (name.length() == 0 || name.equals(state.currentFormName)) {
								AppUtils.setCurrentVisitAlias(context, state, value);
							} else {
								if (name.length() > 0) {
									AppUtils.setVisitAlias(context, state, value, name);
								}
							}
						} else if (behavior.equals("11")) {
							// Change Completed Status
							boolean needToUpdateScreen = false;
							// An empty name targets addNewForm, and the screen marker is queued
							// only when the target is addNewForm.
							if (name.length() == 0) {
								name = state.addNewForm;
							}
							if (name.equals(state.addNewForm)) {
								needToUpdateScreen = true;
							}
							// "1" stamps the completion time; any other value clears the status
							// with an empty timestamp.
							if (value.equals("1"))  {
								AppUtils.setCompletedStatus(context, state, name, value, AppUtils.formatTimestamp(state, 0, true, false));
								if (name.equals(state.addNewForm)) {
									// The sync setting is read for currentFormName, not for the
									// form whose status changed.
									String syncSetting = AppUtils.getFormSetting(context, state, state.currentFormName, "synconcompletion");
									if (syncSetting.equals("1")) {
										AppUtils.log(3, "Setting AN_AUTO_SYNC_IS_REQUESTED.C", context); 
										state.autoSyncRequested = true;
									}
								}
							} else {
								AppUtils.setCompletedStatus(context, state, name, value, "");
							}
							if (needToUpdateScreen) {
								drawnZones.put("[OBJTYPE_5_BEHAVE_11]", 825);
								
							}
						} else {
							AppUtils.log(3, ".exception.azzoo.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
						}
					} else if (type.equals("9") || (type.equals("2") && behavior.equals("11")) || (type.equals("2") && behavior.equals("2"))) { // TYPE: Visit Status Change
						if (behavior.equals("2")) { // jump to, immediately (go-to)
							String theName = value;
							// An empty value falls back to the name. Numeric index lookup applies
							// only to type 2.
							if (value.length() == 0) {
								theName = name;
							}
						    if (type.equals("2") && behavior.equals("2") && AppUtils.isNumeric(theName)) {
								theName = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(theName));
						    }
							if (theName.equals(state.currentVsid)) {
								AppUtils.log(3, "already at vs", context);
							} else {
								if (AppUtils.navigateToVisit(state, theName, "", context, "ProcessTriggerExecute.9.2")) {
									state.messages.add("<font color=green>Match found, further triggers will be skipped</font>");
									// A successful jump ends the trigger, so later conditions are
									// skipped.
									failTrigger = true;
									AppUtils.getNavigationFlag(context, state).equals("1");

									state.forceNav = true;
									state.navLocked = false;
									state.navigating = true;
									
									state.navPending = false;
									String zoneName = "[NAVCOMMAND]";
									if (this.activeRegion != null) zoneName = this.activeRegion.key;
									
									// navIndex is reset to the stored page index of activeVsid, or
									// "0" when none is stored.
									String revert = AppUtils.getPageIndex(context, state, state.activeVsid, false, "ProcessTriggerExecute");
									if (revert.length() == 0) {
										AppUtils.log(2, "setting revert to 0 (pageindex)", context);
										revert = "0";
									}
									AppUtils.log(2, "revert is: " + revert, context);
									state.navIndex = revert;
									this.drawnZones.put(zoneName, 830);
								} else {
									state.messages.add("<font color=red>no match found</font>");
								}
							}
						} else if (behavior.equals("11")) { // change vsid status
							String theName = name;
							if (name.length() == 0) {
								theName = state.activeVsid;
								
								AppUtils.log(3, "no vsid specified in trigger, defaulting to active vsid", context);
							} else if (AppUtils.isNumeric(name)) {
								theName = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(name));
								AppUtils.log(3, "TriggerExecuting: index routed to " + theName, context);
							}
							String theValue = value;
							AppUtils.log(2, "visitsurveyorformidtochangestatus: " + theName + ", newstatus: " + theValue, context);
							if (AppUtils.changeVisitStatus(context, state, theValue, theName, "vs status change by trigger")) {
								state.messages.add("<font color=#660000>TriggerExecuting: result: ok, status changed</font>");
								AppUtils.log(3, "TriggerExecuting result: ok, status changed", context);
							} else {
								state.messages.add("<font color=#660000>TriggerExecuting: result: unable to chg status</font>");
								AppUtils.log(3, "TriggerExecuting result: unable to chg status", context);
							}
							// Screen and end-date effects follow only when the target is the
							// current, survey or active visit.
							if (theName.equals(state.currentVsid) || theName.equals(state.surveyId) || theName.equals(state.activeVsid)) {
							  state.statusCode = 105;
							  if (theValue.equals("1")) {
							    state.navPending = true;
							   	AppUtils.setVisitDetail(context, state, "enddate", AppUtils.formatTimestamp(state, 0, true, false), "");
							      if (state.addNewForm.equals(AppUtils.getAddNewFormId(context, state))) {
							      	AppUtils.log(3, "Caught addnew form getting completed", context);
							      	drawnZones.put("[CAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]", 825);
							      } else {
							      	AppUtils.log(3, "This is not addnew form getting completed", context);
							      	String nextforTilFormTolocalId = AppUtils.getNextIncompleteForm(context, state);
							      	AppUtils.log(3, "nextincompleteformtodo: " + nextforTilFormTolocalId, context);
							      	if (nextforTilFormTolocalId.length() == 0) {
							      		drawnZones.put("[notCAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]", 825);
							      	} else {
							      		drawnZones.put("[notCAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]", 899);
							      	}
							      }
							  }
							}
						} else if (behavior.equals("12")) { // change required flag
							String theName = name;
							if (name.length() == 0) {
								// An empty name defaults to currentVsid here, while the status
								// change above defaults to activeVsid.
								theName = state.currentVsid;
								AppUtils.log(3, "no vsid specified in trigger, defaulting to active vsid", context);
							} else if (AppUtils.isNumeric(name)) {
								theName = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(name));
								AppUtils.log(3, "TriggerExecuting: index routed to " + theName, context);
							}
						    String theValue = value;
								// Any value other than "1" is stored as "0".
								if (!theValue.equals("1")) {
									theValue = "0";
								}
								AppUtils.log(2, "visitsurveyorformidtochangestatus: " + theName + ", new [required]: " + theValue, context);
								AppUtils.setVisitDetail(context, state, "required", theValue, theName);
								
							} else {
							  AppUtils.log(3, ".exception.azzooBB.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
						  }
						} else if (type.equals("12")) {
							AppUtils.runFormObject(context, form, name, value);
						} else if (type.equals("10")) {
							// Behavior 7 passes an empty second argument; behaviors 2 and 8 pass
							// "1".
							if (behavior.equals("7")) {
								setAliasField(name, "", value);
								
							} else if (behavior.equals("2") || behavior.equals("8")) { 
								setAliasField(name, "1", value);
								
							} else {
								AppUtils.log(3, ".exception.20141016a.new objectbehavior: " + behavior + ", triggerid: " + triggerId, context);
							}
						} else if (type.equals("14")) { // Open Navigator
							AppUtils.log(3, "TRIG_EXEC_OBJECTTYPE 14 - Request Navigator Adding to Hash", context);
							drawnZones.put("[REQUESTOPENFORMNAVIGATOR]", 795);
						} else if (type.equals("15")) { // notification alert, value is "id|text"
							
							if (behavior.equals("0") || behavior.length() == 0) {
								String notifComm = value;
								boolean isV1 = false;
								if (notifComm.contains("|")) {
									// "42|Check in" schedules id 42 with text "Check in". Anything
									// after a second "|" is dropped. "42|" splits into one part,
									// so reading the text throws and the trigger returns false.
									String mid = notifComm.split("\\|")[0];
									String txt = notifComm.split("\\|")[1];
									if (AppUtils.isNumeric(mid)) {
										AppUtils.scheduleNotification(context, state, Long.parseLong(mid), context.getString(R.string.app_name) + " Alert", txt);
										isV1 = true;
									}
								}
								if (!isV1) {
									AppUtils.log(3, "EXCEPTION.trigexec.15.0: could not parse notif alert request, comm: " + notifComm, context);
								}
							} else {
								AppUtils.log(3, ".exception.20150603a.new objectbehavior: " + behavior + ", triggerid: " + triggerId + ", cond: " + (String) cg.entries.get("triggerconditionid"), context);
							}
							
							
						} else if (type.equals("2")) { // TYPE: Vsid Control
							if (behavior.equals("4")) {
								if (name.length() == 0) {
									name = state.surveyId;
								}
								String formSortValues = "";
								// form sort value, single digit only
								if (AppUtils.isNumeric(value)) {
									if (value.length() == 1) {
										formSortValues = value;
									}
								}
								
								boolean success = AppUtils.setFormSortValue(context, state, name, formSortValues);
								if (!success) {
									AppUtils.log(3, "EXCEPTION.TRIGEXEC.triggerid: " + triggerId + ", cond: " + (String) cg.entries.get("triggerconditionid"), context);
								} 
							} else if (behavior.equals("17")) { // set vsid alias name
								
								String theVsid = name;
								if (theVsid.length() == 0) {
									theVsid = state.activeVsid;
									AppUtils.log(3, "no vsid specified in trigger, defaulting to active svsid", context);
								} else if (AppUtils.isNumeric(theVsid)) {
									theVsid = AppUtils.getVsidAtIndex(context, state, Integer.parseInt(theVsid));
									AppUtils.log(3, "TriggerExecuting: index routed to " + theVsid, context);
								}
								String contentDate = value;
								if (contentDate.startsWith("JS#")) {
									contentDate = evalJavascript(contentDate, false, "FullyEncapsulatedAnswerChange");
								}
								if (contentDate.contains("-|-")) {
									contentDate = AppUtils.resolvePlaceholders(context, contentDate, state, false, form, this.currentPage);
								}
								
								String finalTextValue = AppUtils.prepareText(context, contentDate, "ProcessTriggerExecute");
								
								AppUtils.setVisitDetail(context, state, "aliasname", finalTextValue, theVsid);
							} else {
								AppUtils.log(3, ".exception.20151111.new objectbehavior: " + behavior + ", triggerid: " + triggerId + ", cond: " + (String) cg.entries.get("triggerconditionid"), context);
							}
						} else if (type.equals("6")) {
							if (behavior.equals("15")) {
        						AppUtils.refreshForms(context, state);
							} else {
								AppUtils.log(3, ".exception.20151229.new objectbehavior: " + behavior + ", triggerid: " + triggerId + ", cond: " + (String) cg.entries.get("triggerconditionid"), context);
							}
						} else if (type.equals("13")) {
							drawnZones.put("[OBJTYPE_13]", 925);
							
						} else if (!type.equals("-1")) {
							AppUtils.log(3, ".exception.a.new objecttype: " + type + ", conditionid: " + (String) cg.entries.get("triggerconditionid") + ", prop count: " + cg.entries.size() + "(triggerid: " + triggerId + ")", context);
						}
							}
			}
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return false;
		}
		
		// True only when no condition ended the trigger early.
		return !failTrigger;
	}

}

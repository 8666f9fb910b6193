package com.quanolin.form;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class FormView extends View implements Runnable {
	static Context context;
	private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	private float scrollOffset = 0;
	private int displayMode = 2;
	
	LinkedHashMap drawnZones = new LinkedHashMap();

	LinkedHashMap dirtyFields = new LinkedHashMap();

	public int index = 0;
	private ValueMaps currentPage = null;

	SurveyLoader form = null;

	private HitZone activeRegion = null;
	
	public Vector allControls;
	public Vector activeControls;
	
	private String groupId = null;
	private String triggerName = null;
	private String triggerConditionId = null;

	private String objectValue = null;
	private String objectBehavior = null;
	private String objectName = null;
	private String objectType = null;

	private LinkedHashMap groupResults = new LinkedHashMap();

	FormState formState;

	private String radioButton2 = null;
	private String ownerId3 = null;
	private String ownerType2 = null;
	private String radioListId = null;
	private String fieldName3 = null;

	private String resolvedValue = null;

	private int targetSubjectId = 0;
	
	/**
	 * Evaluates one trigger condition, choosing first by objecttype and then by objectbehavior.
	 * Results are kept in the object* and resolvedValue fields as a side effect. Any type/behavior
	 * pair not listed here is logged and yields false, and any exception also yields false.
	 */
	private boolean evaluateCondition(final Trigger triggerVM, final ValueMap conditionVM, final boolean verbose) {

		try {
			
			if (verbose) AppUtils.log(3, "STARTING: ProcessTriggerPreReqsOneShot", context);
			boolean testResult = false;
			
			String confirmTriggerId = (String) conditionVM.entries.get("triggerid");
			if (confirmTriggerId == null)
				confirmTriggerId = "";

			objectValue = (String) conditionVM.entries.get("objectvalue");
			if (objectValue == null) {
				objectValue = "";
			}
			else {
			
				// A value starting with "JS#" is evaluated as script. Otherwise only values
				// containing "-|-" go through variable replacement, and others are used as
				// written.
				boolean jsEvalMode = (objectValue.startsWith("JS#"));
				if (jsEvalMode) {
					objectValue = evalJavascript(objectValue, verbose, confirmTriggerId);
				} else {

					// do replaceables on objectvalue
					if (objectValue.contains("-|-"))
						objectValue = AppUtils.replaceVariables(context, objectValue, formState, verbose, form, this.currentPage);
				}
				
			}
			
			objectBehavior = (String) conditionVM.entries.get("objectbehavior");

			objectName = (String) conditionVM.entries.get("objectname");
			if (objectName == null) {
				objectName = "";
			}
			else {
				// handle javascript
				boolean jsEvalMode = (objectName.startsWith("JS#"));
				if (jsEvalMode) {
					objectName = evalJavascript(objectName, verbose, confirmTriggerId);
				} else {

					// do replaceables on objectname
					if (objectName.contains("-|-"))
						objectName = AppUtils.replaceVariables(context, objectName, formState, verbose, form, this.currentPage);

				}
				
			}

			objectType = (String) conditionVM.entries.get("objecttype");

			if (verbose) {
				AppUtils.log(3, "objectvalue: " + objectValue, context);
				AppUtils.log(3, "objectbehavior: " + objectBehavior, context);
				AppUtils.log(3, "objectname: " + objectName, context);
				AppUtils.log(3, "objecttype: " + objectType, context);
			}

			// Nulls are replaced only after the verbose log, so the log still shows null for
			// missing keys.
			if (objectBehavior == null)
				objectBehavior = "";
			if (objectName == null)
				objectName = "";
			if (objectType == null)
				objectType = "";

			// navigation (type 9)
			if (objectType.equals("9")) { //

				if (objectBehavior.equals("2")) { // IS
					// an empty objectname takes over the objectvalue
					if (objectName.length() == 0) {
						if (objectValue.length() > 0) {
							objectName = objectValue;
						}
					}
					
					// legacy mode
					if (AppUtils.isInteger(objectName)) {
						testResult = objectName.equals(String.valueOf(targetSubjectId));

					} else {
						// new mode
						testResult = objectName.equals(formState.visitSurveyId);

					}
					
					
				} else if (objectBehavior.equals("11")) {
					// objectName, if populated, names the visit survey whose page
					// is compared; otherwise the current one is used

					String compareVisitSurveyId = formState.targetVisitSurveyId;
					// A blank objectname keeps targetVisitSurveyId. A non-blank one is trimmed and
					// looked up as a visit survey.
					if (objectName != null && objectName.trim().length() != 0) {
						
						compareVisitSurveyId = AppUtils.findVisitSurveyId(context, formState, objectName.trim());
					}

					AppUtils.log(3, "debug.targetsubjectvisitsurveyid: " + compareVisitSurveyId, context);

					String pageOfChoiceStr = AppUtils.getVisitSurveyPage(context, formState, compareVisitSurveyId);
					String pageToTestStr = objectValue.trim();

					// Page "2" and an empty page are treated as equal in either direction. A page
					// of choice of "2" against an empty value matches, and an empty page of choice
					// against "2" matches. Any other pair must be equal as strings.
					if (pageOfChoiceStr.equals("2") && pageToTestStr.equals("")) {
						pageToTestStr = "2"; // an empty page to test counts as page 2
					}

					if (pageOfChoiceStr.equals("") && pageToTestStr.equals("2")) {
						pageOfChoiceStr = "2"; // an empty page of choice counts as page 2
					}

					testResult = pageOfChoiceStr.equals(pageToTestStr);

					// test passes if page for visitsurveyid X equals pageToTest

				} else {

					AppUtils.log(3, ".exception.c.new objectbehavior: " + objectBehavior
							+ ", triggerid: " + confirmTriggerId, context);

				}
				
			} else if (objectType.equals("5")) {
				// form

				if (objectBehavior.equals("11")) {

					// pageToTest for dynamically determined form page

					String ptNameRef = objectName;
					// An empty objectname falls back to the studyVisitId as the value reference.
					if (ptNameRef.length() == 0)
						ptNameRef = formState.studyVisitId;

					String firstOperand = getFormValue(ptNameRef);
					String secondOperand = objectValue;
					testResult = (firstOperand.equals(secondOperand));

				} else if (objectBehavior.equals("2")) { // ==

					// isInteger guards the parseInt, so a digit-only name is matched against the
					// study visit number, not the id.
					if (AppUtils.isInteger(objectName)) {
						// legacy mode
						testResult = (AppUtils.getStudyVisitNumber(context, formState, formState.studyVisitId) == Integer
								.parseInt(objectName));
					} else {
						// new mode
						if (
							 (formState.visitSurveyId.equals(objectName))
							 || 
							 (formState.visitSurveyId.equals(objectValue))
	  					   )
	  					{
							testResult = true;
							formState.debugMessages.add("<font color=#336600>TrigConditionTest: match made on visitsurveyid</font>");
	  					}
						if (
							 (formState.studyVisitId.equals(objectName))
							 || 
							 (formState.studyVisitId.equals(objectValue))
  						   )
  						{
							testResult = true;
							formState.debugMessages.add("<font color=#336600>TrigConditionTest: match made on studyvisitid</font>");
  						}
						// auto pass zero length name or value
						if (
								(objectName.length() == 0)
									|| 
								  (objectValue.length() == 0)
							   )
							{
								testResult = true;
								formState.debugMessages.add("<font color=#336600>TrigConditionTest: match made on zero length name or value (auto-pass)</font>");
							}
					}

				} else {
					AppUtils.log(3, ".exception.d.new objectbehavior: "
							+ objectBehavior + ", triggerid: " + confirmTriggerId, context);
				}

			}

			else if (objectType.equals("1")) { // form object

				if (objectBehavior.equals("2")) { // '=='

					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);

					if (verbose) {
						AppUtils.log(3, "comparing '" + resolvedValue + "' to '"
								+ objectValue + "', triggerid: " + confirmTriggerId, context);

					}

					// Both sides numeric compares as floats, so "1.0" equals "1". Otherwise the
					// strings must match exactly.
					if (AppUtils.isNumeric(resolvedValue)
							&& AppUtils.isNumeric(objectValue)) {
						testResult = (Float.parseFloat(resolvedValue) == Float
								.parseFloat(objectValue));
					} else {
						testResult = resolvedValue.equals(objectValue);
					}

				} else if (objectBehavior.equals("3")) { // '!='

					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);

					if (AppUtils.isNumeric(resolvedValue)
							&& AppUtils.isNumeric(objectValue)) {
						testResult = (Float.parseFloat(resolvedValue) != Float
								.parseFloat(objectValue));
					} else {
						testResult = !(resolvedValue.equals(objectValue));
					}

				} else if (objectBehavior.equals("7")) { // >
					// ***************
					// test passes if behaviour is >
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, ">", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("8")) { // <
					// ***************
					// test passes if behaviour is < 
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, "<", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("9")) { // >=
					// ***************
					// test passes if behaviour is >=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, ">=", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("10")) { // <=
					// ***************
					// test passes if behaviour is <=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, "<=", resolvedValue, objectValue);
					// **************************

				} else if (objectBehavior.equals("15")) { // not empty or zero length
					// ***************
					// test passes if the value is not empty
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					// Only a zero-length value counts as empty, so a value of spaces passes.
					testResult = ((resolvedValue.length() != 0) ? true : false);
					// **************************

				} else if (objectBehavior.equals("0")) { // always pass this condition
					testResult = true;

				} else {
					AppUtils.log(3, ".exception.e.new objectbehavior: " + objectBehavior
							+ ", triggerid: " + confirmTriggerId, context);
				}
			}

			else if (objectType.equals("4")) { // radiogroup radiobutton equals X

				String radioListTriggerMode = (String) triggerVM.properties.get("triggertype");
				// A START trigger never passes a radio condition.
				if (radioListTriggerMode.equals("START")) {
					testResult = false;
				} else {

					radioButton2 = "";
					fieldName3 = "";

					// get contextual radio button from activeregion
					FormElement c2 = (FormElement) currentPage.entriesB
							.get(activeRegion.elementId);

					if (c2.attributes.containsKey("radiobutton"))
						radioButton2 = (String) c2.attributes.get("radiobutton");

					ownerId3 = (String) c2.attributes.get("ownerid");
					if (ownerId3 == null)
						ownerId3 = "";
					ownerType2 = (String) c2.attributes.get("ownertype");
					if (ownerType2 == null)
						ownerType2 = "";

					// Owner type "6" skips the owning-list search, so fieldName3 stays "" and
					// cannot match a non-empty objectname.
					if (!(ownerType2.equals("6"))) {
												
						// seek the radio list that owns the active radio button
						FormElement ownerList = null;
						Iterator iterator = currentPage.entriesB.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry pairs = (Map.Entry) iterator.next();
							FormElement c = (FormElement) pairs.getValue();

							radioListId = (String) c.attributes.get("radiolistid");
							if (radioListId == null)
								radioListId = "";

							if (radioListId.equals(ownerId3)) {
								ownerList = c;
								break;
							}

						}

						if (ownerList != null) {
							fieldName3 = (String) ownerList.attributes.get("fieldname");
						} else {
							// When no owning list is found, this placeholder keeps the fieldname
							// from matching any ordinary objectname.
							fieldName3 = "[null]lalala";
						}
					}

					if (radioButton2 == null)
						radioButton2 = "";
					if (fieldName3 == null)
						fieldName3 = "";

					// the objectname may refer to the active region, the radio button
					// or the fieldname of the owning radio list
					if ((activeRegion.elementId.equals(objectName))
							|| (radioButton2.equals(objectName))
							|| (fieldName3.equals(objectName))) {
						// objectbehavior was defaulted to "" above, so a missing behavior lands
						// here and passes.
						if (objectBehavior.equals("")) {
							// pass test condition for Radiolist items
							testResult = true;
						} else if (objectBehavior.equals("2")) {

							resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
							if (AppUtils.isNumeric(resolvedValue)
									&& AppUtils.isNumeric(objectValue)) {
								testResult = (Float.parseFloat(resolvedValue) == Float
										.parseFloat(objectValue));
							} else {
								testResult = resolvedValue.equals(objectValue);
							}
						}

						else if (objectBehavior.equals("3")) {

							resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
							if (AppUtils.isNumeric(resolvedValue)
									&& AppUtils.isNumeric(objectValue)) {
								testResult = (Float.parseFloat(resolvedValue) != Float
										.parseFloat(objectValue));
							} else {
								testResult = !(resolvedValue.equals(objectValue));
							}

						} else if (objectBehavior.equals("0")) {
							// always pass this condition
							testResult = true;

						}

						else if (objectBehavior.equals("7")) { // >

							// ***************
							// test passes if behaviour is >
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
							testResult = AppUtils.compareValues(context, ">", resolvedValue, objectValue);
							// **************************

						} else if (objectBehavior.equals("8")) { // <
							// ***************
							// test passes if behaviour is < (anything less than test_value)
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
							testResult = AppUtils.compareValues(context, "<", resolvedValue, objectValue);
							// **************************

						} else if (objectBehavior.equals("9")) { // >=
							// ***************
							// test passes if behaviour is >=
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
							testResult = AppUtils.compareValues(context, ">=", resolvedValue, objectValue);
							// **************************

						} else if (objectBehavior.equals("10")) { // <=
							// ***************
							// test passes if behaviour is <=
							// ***************
							resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
							testResult = AppUtils.compareValues(context, "<=", resolvedValue, objectValue);
							// **************************

						} else {
							AppUtils.log(3, ".exception.f.new objectbehavior: "
									+ objectBehavior + ", triggerid: " + confirmTriggerId, context);
						}

					} else {
						testResult = false;
					}
				} // end if not start mode

			} // end if object is a radiolist

			else if (objectType.equals("-1"))
			{
				// logic trigger
				testResult = true;
			}
			
			else if (objectType.equals("7")) {

				if (objectBehavior.equals("2") || objectBehavior.equals("0")
						|| objectBehavior.equals("")) {

					// Integer.parseInt normalizes the current page, so "03" becomes "3", but
					// objectValue is compared as written and "03" there never matches. A
					// non-numeric page number throws, and the catch turns that into false.
					String currentPage = String.valueOf(Integer.parseInt(formState.currentPageNumber));
					String pageToTest = objectValue;

					AppUtils.log(3, "comparing currentpage: " + currentPage
							+ " to pagetotest: " + pageToTest + ", trigid: " + confirmTriggerId,
							context);
					testResult = currentPage.equals(pageToTest);
				} else if (objectBehavior.equals("16")) {
				// Validation code "1" passes at once. Otherwise the condition fails only while
				// dirtyFields holds entries, and then it also records "[NAVCOMMAND]" with 805 in
				// drawnZones. All three branches return directly and skip the shared testResult.
				String TEMPFIXfinalresult = AppUtils.getValidationCode(context, formState);

				if (TEMPFIXfinalresult.equals("1")) {
					AppUtils.log(3, "trigoneshot, validation (16), branch 1 true", context);
					return true;
				} else {
					if (dirtyFields.size() > 0) {
						AppUtils.log(3, "navcommand.h", context);
						AppUtils.log(3, "REDSQUARES.C", context);
						drawnZones.put("[NAVCOMMAND]", 805);
						AppUtils.log(3, "trigoneshot, validation (16), branch 2 false",
								context);
						return false;
					} else {
						AppUtils.log(3, "trigoneshot, validation (16), branch 3 true",
								context);
						return true;
					}
				}
			}

				else {
					AppUtils.log(3, "exception.psssl.new objectbehavior: "
							+ objectBehavior + ", triggerid: " + confirmTriggerId, context);
				}

			}
			
			else if (objectType.equals("10")) {
				
				if (objectBehavior.equals("2")) { // ==
					
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					
					// Unlike type "1", "==" and "!=" here compare strings only, so "1.0" does not
					// equal "1".
					testResult = resolvedValue.equals(objectValue);
					
				} else if (objectBehavior.equals("3")) { // !=
					
					
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					
					testResult = !resolvedValue.equals(objectValue);
					
				} else if (objectBehavior.equals("7")) { // >
					
					// ***************
					// test passes if behaviour is >
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, ">", resolvedValue, objectValue);
					// **************************
					
				} else if (objectBehavior.equals("8")) { // <
					
					// ***************
					// test passes if behaviour is < 
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, "<", resolvedValue, objectValue);
					// **************************
					
				} else if (objectBehavior.equals("9")) { // >=
					
					// ***************
					// test passes if behaviour is >=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, ">=", resolvedValue, objectValue);
					// **************************
					
				} else if (objectBehavior.equals("10")) { // <=
					
					// ***************
					// test passes if behaviour is <=
					// ***************
					resolvedValue = AppUtils.resolveFieldValue(context, formState, objectName, true);
					testResult = AppUtils.compareValues(context, "<=", resolvedValue, objectValue);
					// **************************
					
				} 
				else {
					AppUtils.log(3, ".exception.x10.new objectbehavior: " + objectBehavior
							+ ", triggerid: " + confirmTriggerId
							, context);
				}
				
			}
			
			else if (objectType.equals("11")) {
				
				if (objectBehavior.equals("2")) { // ==
					
					String visitCode = String.valueOf(formState.visitCode);
 					testResult =
 						objectValue.equals(visitCode);
					
				} else
				{
					
					
					AppUtils.log(3, "exception.x11.new objectbehavior: " + objectBehavior
  							+ ", triggerid: " + confirmTriggerId
  							, context);
					
				}
			}
			
			
			else if (objectType.equals("2")) {
				
				// fetch an auto generated coding string
				
				if (objectBehavior.equals("11")) { // == - against auto-generated
					
					String pageNumCode = AppUtils.getValidationCode(context, formState);
  					testResult =
  						objectValue.trim().equals(pageNumCode);
					
				} else
				{
					
					
					AppUtils.log(3, "exception.x2.new objectbehavior: " + objectBehavior
  							+ ", triggerid: " + confirmTriggerId
  							, context);

				}
			}
			

			else if (objectType.equals("17")) {

				if (objectBehavior.equals("15")) {

					String surveyname = objectName; 
					if (surveyname == null) surveyname = "";
					
					if (surveyname.length() == 0)
						surveyname = AppUtils.getCurrentSurveyName(context, formState);
					
					testResult = AppUtils.checkSurveyState(context, formState, surveyname, formState.formInstanceId);
				
					
					// objectvalue "0" inverts the result, "1" keeps it, anything else fails
					
					if (objectValue == null) objectValue = "0";
					
					// An empty objectvalue is neither "0" nor "1" and fails the condition.
					if (objectValue.equals("0"))
						testResult = !testResult;
					else
					{
						if (!objectValue.equals("1"))
							testResult = false;
					}
					
				} else
				{
					
					AppUtils.log(3, "exception.x17.new objectbehavior: " + objectBehavior
  							+ ", triggerid: " + confirmTriggerId
  							, context);
					
				}
			}
					
			
			else {
					AppUtils.log(3, "exception.b.new objecttype: " + objectType
							+ ", triggerid: " + confirmTriggerId, context);
				}

			return testResult;

		} catch (Exception aa) {
			// Any runtime error in a condition, such as a null attribute or a bad number, is
			// logged with the trigger and form and counts as a failed condition.
			AppUtils.log(3, "EXCEPTION (triggerid: "   + (String) conditionVM.entries.get("triggerid") 
					+ ", form: "
					+ formState.formName
					+ "): " + aa.toString(), context);
			aa.printStackTrace();
			return false;

		}
	}

	/**
	 * Evaluates the trigger's condition groups firstGroup..lastGroup inclusive. A group passes
	 * when any of its conditions passes, and every group that has conditions must pass. A group
	 * number with no conditions is skipped, not failed, and an empty range returns true. Each
	 * group rescans all conditions, and an exception returns false.
	 */
	private boolean evaluatePreReqs(final Trigger v, final String oneShotTriggerId, final boolean verbose) {
				
		if (verbose) AppUtils.log(3, "STARTING: ProcessTriggerPreReqs, triggerid: " + oneShotTriggerId
										+ ", " + v.firstGroup + ", " + v.lastGroup, context);

		try {

			groupResults.clear();
			// conditions within a group are OR'd, groups are AND'd
			
			for (int i = v.firstGroup; i <= v.lastGroup; i++) {
				
				Iterator it = v.conditions.entrySet().iterator();
				boolean groupSummary = false;
				boolean anyGroupProcessed = false;
				
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					ValueMap triggerConditionValue = (ValueMap) pairs.getValue();

					groupId = (String) triggerConditionValue.entries.get("groupid");
					// A condition without a groupid belongs to group "0".
					if (groupId == null) groupId = "0";
					if (String.valueOf(i).equals(groupId)) {
						
						anyGroupProcessed = true;

						triggerName = (String) v.properties.get("triggername");
						triggerConditionId = (String) triggerConditionValue.entries.get("triggerconditionid");

						boolean groupResult = evaluateCondition(v, triggerConditionValue, verbose);
						if (verbose) AppUtils.log(3, "Oneshot triggerid: " + oneShotTriggerId
								+ ", conditionid: " + triggerConditionId + ", res: "
								+ String.valueOf(groupResult), context);

						// The first passing condition ends the group, so later conditions in that
						// group are not evaluated and their side effects on the object fields do
						// not happen.
						if (groupResult) {
							groupSummary = true;
							break;
						}

					} // end if this condition is in the right group
				} // end while
				
				if (anyGroupProcessed) {
					if (verbose) AppUtils.log(3, "triggerid: " + oneShotTriggerId
							+ ", groupresultsummary is: " + String.valueOf(groupSummary), context);
					// imply false as groups are AND'd
					if (!groupSummary){
						return false;
						
					}
				}
				
				
			} // end for
			
			return true;
			
		} catch (Exception aa) {
			
			AppUtils.log(3, "EXCEPTION: " + aa.toString(), context);
			aa.printStackTrace();
			return false;

		}
	}

	/**
	 * Runs the trigger's actions only when its conditions pass. The result starts true, so a
	 * trigger whose conditions fail still returns true. False comes only from executeTrigger or
	 * from an exception.
	 */
	private boolean processTrigger(
			final Trigger obj,
			final String triggerId, 
			final boolean diagOneShotTrigger,
			final boolean testingMode
			) 
	{
		
		if (diagOneShotTrigger)
			AppUtils.log(3, "STARTING: ProcessTrigger, triggerid: " + triggerId, context);

		boolean result = true;
		
		try {
			
		long nt1 = SystemClock.uptimeMillis();

		boolean conditionResult = evaluatePreReqs(obj,
				triggerId,
				diagOneShotTrigger
				);
		
		if (diagOneShotTrigger)
			AppUtils.log(3, "comprehensive trigger result for: " + triggerId + " is " + String.valueOf(conditionResult), context);

		long nt2 = SystemClock.uptimeMillis();
		// Condition evaluation over 100 ms is logged as slow.
		if ((nt2 - nt1) > 100) {
			AppUtils.log(3, "Trigger " + triggerId + " condition time: " + String.valueOf(nt2 - nt1), context);

		}
		
		// if the conditions passed, run the trigger's actions
		
		if (conditionResult) {
			
			boolean isFine;
			nt1 = SystemClock.uptimeMillis();
			// lastTriggerId is set before the event is logged and the actions run, so
			// executeTrigger already sees this trigger as the last one.
			formState.lastTriggerId = triggerId;

			// log a trigger execution
			EventLogger.logEvent(context, 1106, formState,
					"Running trigger results [" + triggerId + "]",
					"Running trigger results [" + triggerId + "]",
					"", "", "VFW.ProcessTrigger");

			boolean diagSetActions = diagOneShotTrigger;

			isFine = executeTrigger(
					obj,
					triggerId,
					diagSetActions,
					testingMode
					);

			nt2 = SystemClock.uptimeMillis();
			
			result = isFine;

		}

		if ((nt2 - nt1) > 50) {
			AppUtils.log(3, "Trigger " + triggerId + " exec time: "
					+ String.valueOf(nt2 - nt1), context);
		}

		} catch (Exception aa) {
			AppUtils.log(3, "EXCEPTION: " + aa.toString(), context);
			aa.printStackTrace();
			result = false;

		}
		
		return result;
		
	}

	/**
	 * Builds a text listing of a radio list's choices. Values come from type 904 elements whose
	 * ownerid equals the list's radiolistid. Labels come from type 902 elements whose radiobutton
	 * equals the list's fieldname and whose value matches. Returns null on any exception.
	 */
	private String dumpRadiolistDetails(
			final FormElement listControl) {
		
		AppUtils.log(3, "STARTING: DebugAnnotate_SeekRadiolistDetailStringDump", context);

		try {

			String res = "";
			
			String radioListId = (String) listControl.attributes
					.get("radiolistid");
			String fieldName = (String) listControl.attributes.get("fieldname");
			
			LinkedHashMap fieldsListByButtonValue = new LinkedHashMap();

			FormElement toCheck = null;
			Iterator e = currentPage.entriesB.entrySet().iterator();
			Map.Entry t;

			AppUtils.log(3, "auto.filling code list", context);

			// collect the values of the list's radio buttons
			while (e.hasNext()) {
				t = (Map.Entry) e.next();
				toCheck = (FormElement) t
						.getValue();

				// only look at type 904 elements
				int pageControlType = Integer
						.parseInt((String) toCheck.attributes
								.get("type"));
				// An element with no type attribute makes parseInt throw, so the whole dump
				// returns null.
				if (!(pageControlType == 904))
					continue;

				String ownerId = (String) toCheck.attributes
						.get("ownerid");
				if (ownerId.equals(radioListId)) {
					String radioButtonValue = (String) toCheck.attributes.get("value");
					AppUtils.log(3, "auto.adding code: " + radioButtonValue,
							context);
					// Keys in a LinkedHashMap keep first-seen order, and a repeated value is
					// listed once.
					fieldsListByButtonValue.put(radioButtonValue, "");
				}
				
			}

			// for each value, seek the label of the matching radio button
			AppUtils.log(3, "auto.seeking values", context);

			e = fieldsListByButtonValue.entrySet().iterator();

			while (e.hasNext()) {
				t = (Map.Entry) e.next();
				String listControlChosenValue = (String) t
						.getKey();

				// default naming to ""
				String chosenBtnResolvedName = "";

				Iterator childIt = currentPage.entriesB.entrySet()
						.iterator();
				while (childIt.hasNext()) {
					Map.Entry otherPair = (Map.Entry) childIt.next();
					FormElement childElem = (FormElement) otherPair
							.getValue();
					int typeValCurr = Integer.parseInt((String) childElem.attributes.get("type"));

					if (typeValCurr == 902) {

						// get fieldname of child button
						String chdFn = (String) childElem.attributes.get("radiobutton");
						if (chdFn == null)
							chdFn = "";

						// query field
						if (chdFn.equals(fieldName)) {
							String curChdVal = (String) childElem.attributes.get("value");
							// If several buttons match, the last one found supplies the label.
							if (curChdVal.equals(listControlChosenValue)) {
								// query the text
								String chdTxt = (String) childElem.attributes.get("text");
								// Only these exact lowercase tags are removed, so other markup
								// stays in the label, and newlines become spaces.
								chdTxt = chdTxt.replace("<br>", "");
								chdTxt = chdTxt.replace("<b>", "");
								chdTxt = chdTxt.replace("</b>", "");
								chdTxt = chdTxt.replace("<u>", "");
								chdTxt = chdTxt.replace("</u>", "");
								chdTxt = chdTxt.replace("<i>", "");
								chdTxt = chdTxt.replace("</i>", "");
								chdTxt = chdTxt.replace("\n", " ");
								chosenBtnResolvedName = chdTxt;
							}
						}

					}

				}

				// A value with no label is listed alone. Otherwise it is listed as code = label;
				// for value "1" and text "<b>Yes</b>" the line is two spaces, formatCode("1"), " =
				// Yes" and a newline.
				if (chosenBtnResolvedName.length() == 0) {

					res = res + "  " + listControlChosenValue + "\n";
				} else

				{

					res = res
							+ "  "
							+ AppUtils.formatCode(listControlChosenValue) + " = "
							+ chosenBtnResolvedName + "\n";
				}
			}
			return res;

		} catch (Exception z) {
			AppUtils.log(3, "EXCEPTION.DebugAnnotate_SeekRadiolistDetailStringDump: "
					+ z.toString(), context);
			z.printStackTrace();
			return null;

		}
	}
	
}

package com.quanolin.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SurveyLoader {

	//survey details
	public LinkedHashMap surveyAttributes = new LinkedHashMap();

	//store the pages
	public LinkedHashMap pages = new LinkedHashMap();
	//the chooser boxes
	public LinkedHashMap pickers = new LinkedHashMap();
	//triggers
	public LinkedHashMap triggers = new LinkedHashMap();
	//images keyed by file name
	public LinkedHashMap images = new LinkedHashMap();
	//anything else extra
	public LinkedHashMap extras = new LinkedHashMap();
	//radio button defaults
	public LinkedHashMap radioDisplays = new LinkedHashMap();

	public Context context;
	private String surveyDir;
	public String surveyId;
	private String studyId;

	private int objectCount = 0; //used to give each object a unique index
	private boolean loaded = false;

	public int relevantTriggerCount = 0; //number of field triggers that apply to all controls of a type
	private boolean relevantCalculated = false;

	//the navigation buttons, decoded from their drawables on first use
	public Bitmap prevButtonBitmap = null;
	public Bitmap nextButtonBitmap = null;
	public Bitmap submitButtonBitmap = null;

	public Bitmap iconBitmap = null;

	private int duplicateWarningsLeft = 3;

	//public constructor
	public SurveyLoader(Context context, String surveyId, String studyDir, String studyId) {
		try {
			this.context = context;
			this.surveyId = surveyId;
			this.surveyDir = studyDir + "/main";
			this.studyId = studyId;
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.3: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	private String parseXml(String xml, String requestId, Context context, boolean getFormNameOnly) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document doc = parser.parse(new InputSource(stream));
			NodeList surveyList = doc.getElementsByTagName(AppUtils.xmlName("survey", 1));
			Node node;
			NamedNodeMap attributes;
			NodeList sectionList;
			Element surveyElement; //used to hold the element so node list can get all things within
			Bitmap bitmap = null;
			int i = 0;

			//define the bitmap loading option
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = AppUtils.bitmapConfig;
			options.inDither = true;
			options.inScaled = false;

			String key;
			String value;
			//read node for survey attributes
			for (i = 0; i < surveyList.getLength(); i++) {
				//get shared attributes
				node = surveyList.item(i);
				attributes = node.getAttributes();
				//loop through and set attributes
				for (int a = 0; a < attributes.getLength(); a++) {
					key = attributes.item(a).getNodeName().toLowerCase();
					value = attributes.item(a).getNodeValue();
					key = AppUtils.normalizeName(key, 2);
					if (key.toLowerCase().equals("id")) key = "surveyid";
					else if ((getFormNameOnly) && (key.toLowerCase().equals("surveyname"))) return value;
					if (key.equals("pagewidth") || key.equals("pageheight")) { }
					else if(key.equals("surveytype")) { }
					surveyAttributes.put(key, value);
				}
				//if all we want is the name, after loading those attributes, bail
				if (getFormNameOnly) return "FORM_NAME_NOT_FOUND";

				surveyElement = (Element)node;
				//get radio groups in, they need loading before anything else
				sectionList = surveyElement.getElementsByTagName(AppUtils.xmlName("radiodisplays", 1));
				for (int x = 0; x < sectionList.getLength(); x++) {
					Element sectionElement = (Element)sectionList.item(x);
					//cycle through each and populate
					NodeList displayList = sectionElement.getElementsByTagName(AppUtils.xmlName("radiodisplay", 1));
					for (int y = 0; y < displayList.getLength(); y++) {
						//retrieve all attributes
						NamedNodeMap displayAttributes = displayList.item(y).getAttributes();

						//cycle through and store all values in a linkedhashmap
						ValueMap row = new ValueMap();
						String groupId = "null";
						for (int m = 0; m < displayAttributes.getLength(); m++) {
							key = displayAttributes.item(m).getNodeName().toLowerCase();
							value = displayAttributes.item(m).getNodeValue();
							//rename the key name where needed
							key = AppUtils.normalizeName(key, 2);
							if (key.toLowerCase().equals("id")) AppUtils.log(3, "b.unspecific 'id' tag hit", context);

							if (key.equals("displayid")) groupId = value;
							row.entries.put(key, value);
						}
						radioDisplays.put(groupId, row);
					}
				}

				//get the controls
				sectionList = surveyElement.getElementsByTagName(AppUtils.xmlName("controls", 1));
				for (int x = 0; x < sectionList.getLength(); x++) {
					Element sectionElement = (Element)sectionList.item(x);
					NodeList pageList = sectionElement.getElementsByTagName(AppUtils.xmlName("page", 1));
					for (int y = 0; y < pageList.getLength(); y++) {
						Node pageNode = pageList.item(y);
						attributes = pageNode.getAttributes();
						//get the index of the page and store for use below
						//the position is used if the pageindex is missing
						String pageIndex = String.valueOf(y);
						if (attributes.getNamedItem(AppUtils.xmlName("pageindex", 2)) != null) pageIndex = attributes.getNamedItem(AppUtils.xmlName("pageindex", 2)).getNodeValue();

						ValueMaps page = new ValueMaps();
						page.attributes.put("pageindex", pageIndex);
						loadControls(page, pageNode, 0, 0, "", 1, "", 1, 1, context);
						pages.put(pageIndex, page);
					}
				}

				//load pickers
				String pickersTag = AppUtils.xmlName("pickers", 1);
				surveyElement = (Element)node;
				sectionList = surveyElement.getElementsByTagName(pickersTag);
				for (int s = 0; s < sectionList.getLength(); s++) {
					Element sectionElement = (Element)sectionList.item(s);
					//cycle through each and populate
					NodeList pickerList = sectionElement.getElementsByTagName(AppUtils.xmlName("picker", 1));
					for (int y = 0; y < pickerList.getLength(); y++) {
						Node pickerNode = pickerList.item(y);
						attributes = pickerNode.getAttributes();
						String pickerName;
						try {
							pickerName = attributes.getNamedItem(AppUtils.xmlName("pickername", 2)).getNodeValue();
						}
						catch (Exception e) { AppUtils.log(1, "skipping picker of no name", context); pickerName = "[NULL]"; }

						if (!pickerName.equals("[NULL]")) {
							FormData picker = new FormData();
							picker.values.put("pickername", pickerName);
							//cycle through the columns and get the entries within each

							Node columnCount = attributes.getNamedItem(AppUtils.xmlName("columncount", 2));
							if (columnCount != null && AppUtils.hasValue(columnCount.getNodeValue())) {
								Element pickerElement = (Element)pickerNode;
								NodeList columnList = pickerElement.getElementsByTagName(AppUtils.xmlName("pickercolumn", 1));
								for (int x = 0; x < columnList.getLength(); x++) {
									OptionSet column = new OptionSet();
									Element columnElement = (Element)columnList.item(x);
									NodeList optionList = columnElement.getElementsByTagName(AppUtils.xmlName("pickeroption", 1));
									for (int t = 0; t < optionList.getLength(); t++) {
										NamedNodeMap optionAttributes = optionList.item(t).getAttributes();
										String optionValue = "";
										try {
											optionValue = optionAttributes.getNamedItem(AppUtils.xmlName("optionvalue", 2)).getNodeValue();
										}
										catch (Exception e) { }
										ValueMap option = new ValueMap();
										option.entries.put("optionvalue", optionValue);
										column.options.put(t, option);
									}
									picker.columns.put(x, column);
								}
							}
							if (!pickers.containsKey(pickerName)) pickers.put(pickerName, picker);
						}
					}
				}

				//triggers
				sectionList = surveyElement.getElementsByTagName(AppUtils.xmlName("triggers", 1));
				for (int x = 0; x < sectionList.getLength(); x++) {
					Element triggersElement = (Element)sectionList.item(x);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("starttriggers", 1)), "START", context, requestId);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("fieldtriggers", 1)), "FIELD", context, requestId);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("pagetriggers", 1)), "PAGE", context, requestId);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("completetriggers", 1)), "COMPLETE", context, requestId);
				}

				//load images
				sectionList = surveyElement.getElementsByTagName(AppUtils.xmlName("imagefiles", 1));
				for (int x = 0; x < sectionList.getLength(); x++) {
					Element sectionElement = (Element)sectionList.item(x);
					//cycle through each and populate
					NodeList imageList = sectionElement.getElementsByTagName(AppUtils.xmlName("imagefile", 1));
					for (int y = 0; y < imageList.getLength(); y++) {
						node = imageList.item(y);
						attributes = node.getAttributes();
						key = attributes.getNamedItem(AppUtils.xmlName("imagefilename", 2)).getNodeValue();
						value = attributes.getNamedItem(AppUtils.xmlName("imageblob", 2)).getNodeValue();
						bitmap = BitmapFactory.decodeByteArray(Base64.decode(value, Base64.DEFAULT), 0, Base64.decode(value, Base64.DEFAULT).length, options);
						images.put(key, bitmap);
					}
				}
			} //end nodelist
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.4: " + e.toString(), context);
			e.printStackTrace();
			return e.toString();
		}
		return "OK";
	}

	//loading controls is recursive, because a 'radiolist' is the parent of its child radio buttons
	//we check for child nodes and decide what to do from there

	//control types
	//OBJECT NUMBER ALLOCATION:
	//TEXTBOX - 901
	//LABEL - 902
	//RADIOBUTTON - 904
	//RADIOLIST - 905
	//GRAPHIC - 906
	//IMAGE - 907
	//DRAWZONE - 908
	//PICTUREZONE - 909

	private void loadControls(ValueMaps page, Node parentNode, int parentOffsetX, int parentOffsetY, String parentHidden, int objectLevel, String radioListParent, int scaleX, int scaleY, Context context) {
		try {
			//parentNode is always a stepping node (not a child node) so needs to initially load all children
			NodeList children = parentNode.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node controlNode = children.item(i);
				//only elements are controls; the text between their tags is skipped
				if (controlNode.getNodeType() != Node.ELEMENT_NODE) continue;
				//cycle through node and set values
				String controlType = controlNode.getNodeName().toLowerCase();
				//normalise the node name
				controlType = AppUtils.normalizeName(controlType, 1);
				FormElement element = new FormElement(context); //each new object needs to be initialised fresh

				//give every object a unique index
				element.attributes.put("objectindex", String.valueOf(objectCount));
				objectCount++;

				element.attributes.put("parentx", String.valueOf(parentOffsetX));
				element.attributes.put("parenty", String.valueOf(parentOffsetY));

				//now we have the node name, lets do something with it
				if (controlType.equals("label")) element.attributes.put("type", String.valueOf(902));
				else if (controlType.equals("drawzone")) element.attributes.put("type", String.valueOf(908));
				else if (controlType.equals("graphic")) element.attributes.put("type", String.valueOf(906));
				else if (controlType.equals("image")) element.attributes.put("type", String.valueOf(907));
				else if (controlType.equals("radio")) {
					element.attributes.put("type", String.valueOf(904));
					if (radioListParent.length() > 0) element.attributes.put("radiobutton", radioListParent);
				}
				else if (controlType.equals("radiolist")) element.attributes.put("type", String.valueOf(905));
				else if (controlType.equals("textbox") || (controlType.equals("textview")))  element.attributes.put("type", String.valueOf(901));
				else if (controlType.equals("picturezone")) element.attributes.put("type", String.valueOf(909));
				else AppUtils.log(3, "NEW XML NODE TYPE: " + controlType, context);

				//get all values from attributes
				String fillColor = "";
				String foreColor = "";
				String backColor = "";
				String borderColor = "";
				String fieldname = "null";
				String xPos = "null";
				String yPos = "null";
				String key;
				String value;
				String fieldHidden = ""; //set this here because it is referenced on a childs set
				String detailAlias = "";
				String uneditable = "";
				String radioListId = "";
				String radioDisplayGroupName = ""; //none unless the control names a displayid
				String text = "";

				NamedNodeMap attributes = controlNode.getAttributes();
				for (int x = 0; x < attributes.getLength(); x++) {
					key = attributes.item(x).getNodeName().toLowerCase();
					value = attributes.item(x).getNodeValue();
					//rename the key name where needed
					key = AppUtils.normalizeName(key, 2);
					if (key.toLowerCase().equals("id")) AppUtils.log(3, "f.unspecific 'id' tag hit", context);
					if (key.equals("fieldname")) fieldname = value;
					else if (key.equals("x")) {
						xPos = String.valueOf((Integer.parseInt(value) * scaleX) + parentOffsetX);
						element.xPos = xPos;
						value = xPos;
					}
					else if (key.equals("y")) {
						yPos = String.valueOf((Integer.parseInt(value) * scaleY) + parentOffsetY);
						element.yPos = yPos;
						value = yPos;
					}
					else if (key.equals("width")) {
						value = String.valueOf(Integer.parseInt(value) * scaleX);
					}
					else if (key.equals("height")) {
						value = String.valueOf(Integer.parseInt(value) * scaleY);
					}
					else if (key.equals("displayid")) radioDisplayGroupName = value;
					else if (key.equals("radiolistid") ) radioListId = value;
					else if (key.equals("fontsize")) {  }
					else if (key.equals("hidden")) fieldHidden = value;
					else if (key.equals("fillcolor")) fillColor = value;
					else if (key.equals("forecolor")) foreColor = value;
					else if (key.equals("backcolor")) backColor = value;
					else if (key.equals("bordercolor")) borderColor = value;
					else if (key.equals("uneditable")) uneditable = value;
					else if (key.equals("detailalias")) detailAlias = value;
					else if (key.equals("text")) text = value;
					element.attributes.put(key, value);
				}
				//always set hidden
				String childHidden;
				if (fieldHidden.equals("1")) {
					//inherit child hidden always
					element.attributes.put("hidden", "1");
					childHidden = "1";
				}
				else {
					element.attributes.put("hidden", parentHidden);
					childHidden = parentHidden;
				}
				element.inheritedHidden = parentHidden;
				element.ownHidden = fieldHidden;
				element.fillColor = fillColor;
				element.foreColor = foreColor;
				element.backColor = backColor;
				element.borderColor = borderColor;
				element.uneditable = uneditable;
				element.detailAlias = detailAlias;
				element.text = text;

				if (detailAlias.length() > 0) page.aliasFields.put(detailAlias, fieldname);
				if (radioListId.length() > 0) page.radioLists.put(radioListId, fieldname);

				//apply display values via radio display group, if applicable
				if (AppUtils.hasValue(radioDisplayGroupName) && radioDisplays.containsKey(radioDisplayGroupName)) {
					ValueMap row = (ValueMap)radioDisplays.get(radioDisplayGroupName);
					for (Object item : row.entries.entrySet()) {
						key = ((Map.Entry)item).getKey().toString();
						value = ((Map.Entry)item).getValue().toString();
						//if the key is not present, then apply
						if (!element.attributes.containsKey(key)) {
							element.attributes.put(key, value);

							//special handling
							if (key.equals("forecolor")) element.foreColor = value;
							else if (key.equals("fillcolor")) element.fillColor = value;
							else if (key.equals("backcolor")) element.backColor = value;
							else if (key.equals("bordercolor")) element.borderColor = value;
						}
					}
				}

				if (controlNode.hasChildNodes()) { //this needs to step into
					//store in node array first
					element.depth = objectLevel;
					page.elements.put(fieldname, element);
					//put in specific depth it was found at
					page.drawOrder.put(fieldname, objectLevel);
					if (controlType.equals("radiolist")) loadControls(page, controlNode, Integer.parseInt(xPos), Integer.parseInt(yPos), childHidden, objectLevel + 1, fieldname, scaleX, scaleY, context);//call back with 1 more than the last depth, passing the parent through
					else loadControls(page, controlNode, Integer.parseInt(xPos), Integer.parseInt(yPos), childHidden, objectLevel + 1, "", scaleX, scaleY, context);//call back with 1 more than the last depth
				}
				else {//this is the bottom of the tree, it is lowest depth
					//object is not parent, so does not need to push down objectLevel, just needs to pass the object into the array and break out to its parent
					element.depth = objectLevel;
					//add the complete basic node object into the element array
					page.elements.put(fieldname, element);
					//put in specific depth it was found at
					page.drawOrder.put(fieldname, objectLevel);
				}
			}
		}

		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.6: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	private void markTriggerTargets(String triggerId, boolean applyToAllOfType, Vector targetNames){
		try {
			String pageIndex;
			String elementName;
			FormElement element;
			String controlType;
			for (Object pageEntry : pages.entrySet()) {
				pageIndex = ((Map.Entry)pageEntry).getKey().toString();
				ValueMaps page = (ValueMaps)((Map.Entry)pageEntry).getValue();
				for (Object elementEntry : page.elements.entrySet()) {
					elementName = ((Map.Entry)elementEntry).getKey().toString();
					element = (FormElement)((Map.Entry)elementEntry).getValue();
					controlType = (String)element.attributes.get("type");
					//now the test
					//check if this is a photo, and set to only target matchdesignators if it is
					if ((applyToAllOfType) && (!controlType.equals(String.valueOf(907)))) {
						element.triggerIds.add(triggerId);
					}
					else {
						//check to see if it is in the match list, and if so, set it as needing to respond to the trigger
						if (targetNames.contains(elementName)) {
							element.triggerIds.add(triggerId);
						}

					}
				}
			}
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.8: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	private void loadTriggers(NodeList triggerLists, String triggerType, Context context, String requestId) {
		try {
			Element element;
			NodeList triggerList;
			NodeList sectionList;
			NamedNodeMap attributes;
			Node triggerNode;
			String key;
			String value;

			element = (Element)triggerLists.item(0);
			triggerList = element.getElementsByTagName(AppUtils.xmlName("trigger", 1));
			for (int x = 0; x < triggerList.getLength(); x++) {
				//retrieve each trigger and process it
				triggerNode = triggerList.item(x);
				attributes = triggerNode.getAttributes();
				String triggerId = attributes.getNamedItem(AppUtils.xmlName("triggerid", 2)).getNodeValue();
				String triggerName = "[unnamed (" + triggerId + ")]";
				if (attributes.getNamedItem(AppUtils.xmlName("triggername", 2)) != null) triggerName = attributes.getNamedItem(AppUtils.xmlName("triggername", 2)).getNodeValue();

				Trigger trigger = new Trigger();
				trigger.attributes.put("triggerid", triggerId);
				trigger.attributes.put("triggername", triggerName);
				trigger.attributes.put("triggertype", triggerType);

				element = (Element)triggerNode;
				sectionList = element.getElementsByTagName(AppUtils.xmlName("prereqs", 1));
				for (int y = 0; y < sectionList.getLength(); y++) {
					Element prereqsElement;
					prereqsElement = (Element)sectionList.item(y);
					NodeList prereqList = prereqsElement.getElementsByTagName(AppUtils.xmlName("triggercondition", 1));
					for (int z = 0; z < prereqList.getLength(); z++) {
						NamedNodeMap prereqAttributes = prereqList.item(z).getAttributes();
						//cycle through and store all values in a linkedhashmap
						ValueMap prereq = new ValueMap();
						for (int t = 0; t < prereqAttributes.getLength(); t++) {
							key = prereqAttributes.item(t).getNodeName().toLowerCase();
							value = prereqAttributes.item(t).getNodeValue();
							//rename the key name where needed
							key = AppUtils.normalizeName(key, 2);
							if (key.toLowerCase().equals("id")) AppUtils.log(3, "d.unspecific 'id' tag hit", context);
							prereq.entries.put(key, value);
						}
						prereq.entries.put("triggerid", triggerId);
						trigger.prereqs.put(z, prereq); //to ensure order is maintained, it is keyed with the order it comes out
						//the condition groups run from the lowest groupid to the highest; a missing groupid is group 0
						int group = 0;
						if (AppUtils.isInteger(prereq.entries.get("groupid"))) group = Integer.parseInt(prereq.entries.get("groupid"));
						if (trigger.prereqs.size() == 1 || group < trigger.firstGroup) trigger.firstGroup = group;
						if (trigger.prereqs.size() == 1 || group > trigger.lastGroup) trigger.lastGroup = group;
					}
				}
				//write the prereq summary to the trigger
				trigger.prereqSummary = AppUtils.summarizeConditions(context, trigger.prereqs);
				trigger.prereqDetail = AppUtils.describeConditions(context, trigger.prereqs);

				element = (Element)triggerNode;
				sectionList = element.getElementsByTagName(AppUtils.xmlName("results", 1));
				for (int y = 0; y < sectionList.getLength(); y++) {
					Element resultsElement;
					resultsElement = (Element)sectionList.item(y);
					NodeList resultList = resultsElement.getElementsByTagName(AppUtils.xmlName("triggercondition", 1));
					for (int z = 0; z < resultList.getLength(); z++) {
						NamedNodeMap resultAttributes = resultList.item(z).getAttributes();
						//cycle through and store all values in a linkedhashmap
						ValueMap result = new ValueMap();
						for (int t = 0; t < resultAttributes.getLength(); t++) {
							key = resultAttributes.item(t).getNodeName().toLowerCase();
							value = resultAttributes.item(t).getNodeValue();
							//rename the key name where needed
							key = AppUtils.normalizeName(key, 2);
							if (key.toLowerCase().equals("id")) AppUtils.log(3, "e.unspecific 'id' tag hit", context);
							result.entries.put(key, value);
						}
						result.entries.put("triggerid", triggerId);
						trigger.results.put(z, result); //to ensure order is maintained, it is keyed with the order it comes out
					}
				}

				//store the trigger only if it has something defined
				if (trigger.results.size() > 0) {
					//check dupe
					if (triggers.containsKey(triggerId)) {
						if (duplicateWarningsLeft > 0) {
							AppUtils.log(3, "EXCEPTION.classsurvey.loadtriggers.duplicate triggerid: " + triggerId + " (" + requestId + ")", context);
							duplicateWarningsLeft--;
						}
					}
					else triggers.put(triggerId, trigger);
				}
			}
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.5: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	public void calculateRelevantTriggers() {
		AppUtils.log(3, "STARTING: CalculateRelevantTriggers", context);
		try {
			if (relevantCalculated == false) {
				String triggerId;
				boolean appliesToAll;
				String key;
				Trigger trigger;
				for (Object triggerEntry : triggers.entrySet()) {
					key = ((Map.Entry)triggerEntry).getKey().toString();
					trigger = (Trigger)((Map.Entry)triggerEntry).getValue();
					//make sure the trigger is in fact a field trigger, and not something else
					if (((String)trigger.attributes.get("triggertype")).equals("FIELD")) {
						triggerId = (String)trigger.attributes.get("triggerid");
						Vector targetNames = new Vector();
						appliesToAll = false;
						//retrieve the prereqs group and cycle through (IF / ELSE IF)
						if (trigger.prereqs.size() == 0) appliesToAll = true; //if there are no prerequisites for a trigger, then apply to all
						else {
							String groupId;
							String firstGroupId = null; //set to basic for testing
							boolean firstGroupDone = false;
							boolean targetsControlType = false;
							for (Object prereqEntry : trigger.prereqs.entrySet()) {
								if (!firstGroupDone) {
									ValueMap prereq = (ValueMap)((Map.Entry)prereqEntry).getValue();
									groupId = prereq.entries.get("groupid");
									//reset back to 0 if null
									if (groupId == null) groupId = "0";
									if (firstGroupId == null) firstGroupId = groupId; //store the first group id as benchmark for the ones to follow
									//if this prereq is in the same group as the one before, then test it
									if (groupId.equals(firstGroupId)) {
										String objectType = prereq.entries.get("objecttype");
										if (objectType == null) objectType = "";
										if (objectType.equals("4")) { //4: matched by object name
											targetNames.add(prereq.entries.get("objectname")); //add this to the list, and re-loop
										}
										else {
											//set as messing with a control type, so apply to all objects of type regardless of name
											targetsControlType = true;
											firstGroupDone = true;
										}
									}
									else {
										firstGroupDone = true; //break the loop if the groups are not matching
									}
								}
							}
							//apply to all objects only if a control type is being manipulated
							if (targetsControlType) appliesToAll = true;
							else appliesToAll = false;
						}
						//now count it, if it needs to be applied
						if (appliesToAll) relevantTriggerCount++;

						//mark the controls that respond to this trigger
						markTriggerTargets(key, appliesToAll, targetNames);
					}
				}
				relevantCalculated = true;
			}
			else AppUtils.log(3, "CalculateRelevantTriggers.already done", context);
		}
		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.7: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	public void loadIfNeeded(String requestId) {
		String studyPath = "";
		try {
			if (loaded == false) {
				//test if directory exists, and create if not
				AppUtils.makeDirs(context, surveyDir);
				//keep going, dir structure created
				studyPath = surveyDir + "/STUDY_" + studyId;
				String surveyPath = studyPath + "/" + surveyId + ".xab";
				File file = new File(surveyPath);
				if (file.exists()) {
					String xmlData = AppUtils.readTextFile(context, surveyPath, true);
					//load the survey, and flag as loaded only when it parsed without error
					if (parseXml(xmlData, surveyId, context, false).equals("OK")) loaded = true;
				}
				else {
					AppUtils.log(3, "EXCEPTION TO LOAD SURVEY XML, XML NOT FOUND: " + surveyPath, context);
				}
			}
		}
		catch (Exception e){
			AppUtils.log(3, "EXCEPTION.readxmlifneeded: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	public int clear() {
		int cleared = 0;
		try {
			//return if needs to be cleared
			if (loaded == true) {
				//flush data to free memory
				AppUtils.log(3, "clearing surveyid " + surveyId, context);
				surveyAttributes.clear();
				pages.clear();
				pickers.clear();
				triggers.clear();
				images.clear();
				extras.clear();
				radioDisplays.clear();
				objectCount = 0;
				loaded = false;
				relevantTriggerCount = 0;
				relevantCalculated = false;

				if (prevButtonBitmap != null) {
					prevButtonBitmap = null;  //will require a reload
				}
				if (nextButtonBitmap != null) {
					nextButtonBitmap = null;  //will require a reload
				}
				if (submitButtonBitmap != null) {
					submitButtonBitmap = null;  //will require a reload
				}

				if (iconBitmap != null) {
					iconBitmap = null;  //will require a reload
				}
				cleared = 1;
			}
		}
		catch (Exception e) { AppUtils.log(3, "EXCEPTION.9: " + e.toString(), context); e.printStackTrace(); }
		return cleared;
	}

}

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
			NodeList list = doc.getElementsByTagName(AppUtils.xmlName("survey", 1));
			Node node;
			NamedNodeMap attributes;
			NodeList childList;
			Element eElement; //used to hold the element so node list can get all things within
			Bitmap bm = null;
			int i = 0;

			//define the bitmap loading option
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = AppUtils.bitmapConfig;
			options.inDither = true;
			options.inScaled = false;

			String key;
			String value;
			//read node for survey attributes
			for (i = 0; i < list.getLength(); i++) {
				//get shared attributes
				node = list.item(i);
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

				eElement = (Element)node;
				//get radio groups in, they need loading before anything else
				childList = eElement.getElementsByTagName(AppUtils.xmlName("radiodisplays", 1));
				for (int x = 0; x < childList.getLength(); x++) {
					Element eElementA = (Element)childList.item(x);
					//cycle through each and populate
					NodeList childListA = eElementA.getElementsByTagName(AppUtils.xmlName("radiodisplay", 1));
					for (int y = 0; y < childListA.getLength(); y++) {
						//retrieve all attributes
						NamedNodeMap attribs = childListA.item(y).getAttributes();

						//cycle through and store all values in a linkedhashmap
						ValueMap row = new ValueMap();
						String groupId = "null";
						for (int m = 0; m < attribs.getLength(); m++) {
							key = attribs.item(m).getNodeName().toLowerCase();
							value = attribs.item(m).getNodeValue();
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
				childList = eElement.getElementsByTagName(AppUtils.xmlName("controls", 1));
				for (int x = 0; x < childList.getLength(); x++) {
					Element eElementA = (Element)childList.item(x);
					NodeList childListA = eElementA.getElementsByTagName(AppUtils.xmlName("page", 1));
					for (int y = 0; y < childListA.getLength(); y++) {
						Node pageNode = childListA.item(y);
						attributes = pageNode.getAttributes();
						//get the index of the page and store for use below
						//the position is used if the pageindex is missing
						String pageIndex = String.valueOf(y);
						if (attributes.getNamedItem(AppUtils.xmlName("pageindex", 2)) != null) pageIndex = attributes.getNamedItem(AppUtils.xmlName("pageindex", 2)).getNodeValue();

						ValueMaps eList = new ValueMaps();
						eList.attributes.put("pageindex", pageIndex);
						loadControls(eList, pageNode, 0, 0, "", 1, "", 1, 1, context);
						pages.put(pageIndex, eList);
					}
				}

				//load pickers
				String eTag = AppUtils.xmlName("pickers", 1);
				eElement = (Element)node;
				childList = eElement.getElementsByTagName(eTag);
				for (int s = 0; s < childList.getLength(); s++) {
					Element eElementA = (Element)childList.item(s);
					//cycle through each and populate
					NodeList childListA = eElementA.getElementsByTagName(AppUtils.xmlName("picker", 1));
					for (int y = 0; y < childListA.getLength(); y++) {
						Node pickerNode = childListA.item(y);
						attributes = pickerNode.getAttributes();
						String pickerName;
						try {
							pickerName = attributes.getNamedItem(AppUtils.xmlName("pickername", 2)).getNodeValue();
						}
						catch (Exception e) { AppUtils.log(1, "skipping picker of no name", context); pickerName = "[NULL]"; }

						if (!pickerName.equals("[NULL]")) {
							FormData mObjData = new FormData();
							mObjData.values.put("pickername", pickerName);
							//cycle through the columns and get the entries within each

							Node columnCount = attributes.getNamedItem(AppUtils.xmlName("columncount", 2));
							if (columnCount != null && AppUtils.hasValue(columnCount.getNodeValue())) {
								Element pickerElement = (Element)pickerNode;
								NodeList childListB = pickerElement.getElementsByTagName(AppUtils.xmlName("pickercolumn", 1));
								for (int x = 0; x < childListB.getLength(); x++) {
									OptionSet oSet = new OptionSet();
									Element eElementB = (Element)childListB.item(x);
									NodeList childListC = eElementB.getElementsByTagName(AppUtils.xmlName("pickeroption", 1));
									for (int t = 0; t < childListC.getLength(); t++) {
										NamedNodeMap attribsA = childListC.item(t).getAttributes();
										String optionValue = "";
										try {
											optionValue = attribsA.getNamedItem(AppUtils.xmlName("optionvalue", 2)).getNodeValue();
										}
										catch (Exception e) { }
										ValueMap option = new ValueMap();
										option.entries.put("optionvalue", optionValue);
										oSet.options.put(t, option);
									}
									mObjData.labels.put(x, oSet);
								}
							}
							if (!pickers.containsKey(pickerName)) pickers.put(pickerName, mObjData);
						}
					}
				}

				//triggers
				childList = eElement.getElementsByTagName(AppUtils.xmlName("triggers", 1));
				for (int x = 0; x < childList.getLength(); x++) {
					Element triggersElement = (Element)childList.item(x);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("starttriggers", 1)), "START", context, requestId);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("fieldtriggers", 1)), "FIELD", context, requestId);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("pagetriggers", 1)), "PAGE", context, requestId);
					loadTriggers(triggersElement.getElementsByTagName(AppUtils.xmlName("completetriggers", 1)), "COMPLETE", context, requestId);
				}

				//load images
				childList = eElement.getElementsByTagName(AppUtils.xmlName("imagefiles", 1));
				for (int x = 0; x < childList.getLength(); x++) {
					Element eElementA = (Element)childList.item(x);
					//cycle through each and populate
					NodeList childListA = eElementA.getElementsByTagName(AppUtils.xmlName("imagefile", 1));
					for (int y = 0; y < childListA.getLength(); y++) {
						node = childListA.item(y);
						attributes = node.getAttributes();
						key = attributes.getNamedItem(AppUtils.xmlName("imagefilename", 2)).getNodeValue();
						value = attributes.getNamedItem(AppUtils.xmlName("imageblob", 2)).getNodeValue();
						bm = BitmapFactory.decodeByteArray(Base64.decode(value, Base64.DEFAULT), 0, Base64.decode(value, Base64.DEFAULT).length, options);
						images.put(key, bm);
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

	//eTypes
	//OBJECT NUMBER ALLOCATION:
	//TEXTBOX - 901
	//LABEL - 902
	//RADIOBUTTON - 904
	//RADIOLIST - 905
	//GRAPHIC - 906
	//IMAGE - 907
	//DRAWZONE - 908
	//PICTUREZONE - 909

	private void loadControls(ValueMaps mObjDataA, Node eNode, int parentOffsetX, int parentOffsetY, String visibleToTest, int objectLevel, String radioListParent, int shrinkWidth, int shrinkHeight, Context context) {
		try {
			//eNode is always a stepping node (not a child node) so needs to initially load all children
			NodeList nList = eNode.getChildNodes();

			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				//only elements are controls; the text between their tags is skipped
				if (nNode.getNodeType() != Node.ELEMENT_NODE) continue;
				//cycle through node and set values
				String eType = nNode.getNodeName().toLowerCase();
				//normalise the node name
				eType = AppUtils.normalizeName(eType, 1);
				FormElement mObjData = new FormElement(context); //each new object needs to be initialised fresh

				//give every object a unique index
				String mObjectIndex = String.valueOf(objectCount);
				mObjData.attributes.put("objectindex", mObjectIndex);
				objectCount++;

				mObjData.attributes.put("parentx", String.valueOf(parentOffsetX));
				mObjData.attributes.put("parenty", String.valueOf(parentOffsetY));

				//now we have the node name, lets do something with it
				if (eType.equals("label")) mObjData.attributes.put("type", String.valueOf(902));
				else if (eType.equals("drawzone")) mObjData.attributes.put("type", String.valueOf(908));
				else if (eType.equals("graphic")) mObjData.attributes.put("type", String.valueOf(906));
				else if (eType.equals("image")) mObjData.attributes.put("type", String.valueOf(907));
				else if (eType.equals("radio")) {
					mObjData.attributes.put("type", String.valueOf(904));
					if (radioListParent.length() > 0) mObjData.attributes.put("radiobutton", radioListParent);
				}
				else if (eType.equals("radiolist")) mObjData.attributes.put("type", String.valueOf(905));
				else if (eType.equals("textbox") || (eType.equals("textview")))  mObjData.attributes.put("type", String.valueOf(901));
				else if (eType.equals("picturezone")) mObjData.attributes.put("type", String.valueOf(909));
				else AppUtils.log(3, "NEW XML NODE TYPE: " + eType, context);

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
				String buttonName = "";
				String radioDisplayGroupName = ""; //none unless the control names a displayid
				String text = "";

				NamedNodeMap attributes = nNode.getAttributes();
				for (int x = 0; x < attributes.getLength(); x++) {
					key = attributes.item(x).getNodeName().toLowerCase();
					value = attributes.item(x).getNodeValue();
					//rename the key name where needed
					key = AppUtils.normalizeName(key, 2);
					if (key.toLowerCase().equals("id")) AppUtils.log(3, "f.unspecific 'id' tag hit", context);
					if (key.equals("fieldname")) fieldname = value;
					else if (key.equals("x")) {
						xPos = String.valueOf((Integer.parseInt(value) * shrinkWidth) + parentOffsetX);
						mObjData.xPos = xPos;
						value = xPos;
					}
					else if (key.equals("y")) {
						yPos = String.valueOf((Integer.parseInt(value) * shrinkHeight) + parentOffsetY);
						mObjData.yPos = yPos;
						value = yPos;
					}
					else if (key.equals("width")) {
						value = String.valueOf(Integer.parseInt(value) * shrinkWidth);
					}
					else if (key.equals("height")) {
						value = String.valueOf(Integer.parseInt(value) * shrinkHeight);
					}
					else if (key.equals("displayid")) radioDisplayGroupName = value;
					else if (key.equals("radiolistid") ) buttonName = value;
					else if (key.equals("fontsize")) {  }
					else if (key.equals("hidden")) fieldHidden = value;
					else if (key.equals("fillcolor")) fillColor = value;
					else if (key.equals("forecolor")) foreColor = value;
					else if (key.equals("backcolor")) backColor = value;
					else if (key.equals("bordercolor")) borderColor = value;
					else if (key.equals("uneditable")) uneditable = value;
					else if (key.equals("detailalias")) detailAlias = value;
					else if (key.equals("text")) text = value;
					mObjData.attributes.put(key, value);
				}
				//always set hidden
				String childHidden;
				if (fieldHidden.equals("1")) {
					//inherit child hidden always
					mObjData.attributes.put("hidden", "1");
					childHidden = "1";
				}
				else {
					mObjData.attributes.put("hidden", visibleToTest);
					childHidden = visibleToTest;
				}
				mObjData.inheritedHidden = visibleToTest;
				mObjData.ownHidden = fieldHidden;
				mObjData.fillColor = fillColor;
				mObjData.foreColor = foreColor;
				mObjData.backColor = backColor;
				mObjData.borderColor = borderColor;
				mObjData.uneditable = uneditable;
				mObjData.detailAlias = detailAlias;
				mObjData.text = text;

				if (detailAlias.length() > 0) mObjDataA.aliasFields.put(detailAlias, fieldname);
				if (buttonName.length() > 0) mObjDataA.radioLists.put(buttonName, fieldname);

				//apply display values via radio display group, if applicable
				if (AppUtils.hasValue(radioDisplayGroupName) && radioDisplays.containsKey(radioDisplayGroupName)) {
					ValueMap row = (ValueMap)radioDisplays.get(radioDisplayGroupName);
					for (Object item : row.entries.entrySet()) {
						key = ((Map.Entry)item).getKey().toString();
						value = ((Map.Entry)item).getValue().toString();
						//if the key is not present, then apply
						if (!mObjData.attributes.containsKey(key)) {
							mObjData.attributes.put(key, value);

							//special handling
							if (key.equals("forecolor")) mObjData.foreColor = value;
							else if (key.equals("fillcolor")) mObjData.fillColor = value;
							else if (key.equals("backcolor")) mObjData.backColor = value;
							else if (key.equals("bordercolor")) mObjData.borderColor = value;
						}
					}
				}

				if (nNode.hasChildNodes()) { //this needs to step into
					//store in node array first
					mObjData.depth = objectLevel;
					mObjDataA.elements.put(fieldname, mObjData);
					//put in specific depth it was found at
					mObjDataA.drawOrder.put(fieldname, objectLevel);
					if (eType.equals("radiolist")) loadControls(mObjDataA, nNode, Integer.parseInt(xPos), Integer.parseInt(yPos), childHidden, objectLevel + 1, fieldname, shrinkWidth, shrinkHeight, context);//call back with 1 more than the last depth, passing the parent through
					else loadControls(mObjDataA, nNode, Integer.parseInt(xPos), Integer.parseInt(yPos), childHidden, objectLevel + 1, "", shrinkWidth, shrinkHeight, context);//call back with 1 more than the last depth
				}
				else {//this is the bottom of the tree, it is lowest depth
					//object is not parent, so does not need to push down objectLevel, just needs to pass the object into the array and break out to its parent
					mObjData.depth = objectLevel;
					//add the complete basic node object into the element array
					mObjDataA.elements.put(fieldname, mObjData);
					//put in specific depth it was found at
					mObjDataA.drawOrder.put(fieldname, objectLevel);
				}
			}
		}

		catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.6: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	private void markTriggerTargets(String triggerId, boolean applyToAllOFType, Vector targetDesignators){
		try {
			String pageIndex;
			String listElementName;
			FormElement eElement;
			String controlType;
			for (Object itemB : pages.entrySet()) {
				pageIndex = ((Map.Entry)itemB).getKey().toString();
				ValueMaps eList = (ValueMaps)((Map.Entry)itemB).getValue();
				for (Object item : eList.elements.entrySet()) {
					listElementName = ((Map.Entry)item).getKey().toString();
					eElement = (FormElement)((Map.Entry)item).getValue();
					controlType = (String)eElement.attributes.get("type");
					//now the test
					//check if this is a photo, and set to only target matchdesignators if it is
					if ((applyToAllOFType) && (!controlType.equals(String.valueOf(907)))) {
						eElement.triggerIds.add(triggerId);
					}
					else {
						//check to see if it is in the match list, and if so, set it as needing to respond to the trigger
						if (targetDesignators.contains(listElementName)) {
							eElement.triggerIds.add(triggerId);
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

	private void loadTriggers(NodeList eTriggerList, String eType, Context context, String requestId) {
		try {
			Element eElement;
			NodeList childList;
			NodeList childListA;
			NamedNodeMap attributes;
			Node nNode;
			String key;
			String value;

			eElement = (Element)eTriggerList.item(0);
			childList = eElement.getElementsByTagName(AppUtils.xmlName("trigger", 1));
			for (int x = 0; x < childList.getLength(); x++) {
				//retrieve each trigger and process it
				nNode = childList.item(x);
				attributes = nNode.getAttributes();
				String triggerId = attributes.getNamedItem(AppUtils.xmlName("triggerid", 2)).getNodeValue();
				String triggerName = "[unnamed (" + triggerId + ")]";
				if (attributes.getNamedItem(AppUtils.xmlName("triggername", 2)) != null) triggerName = attributes.getNamedItem(AppUtils.xmlName("triggername", 2)).getNodeValue();

				Trigger mTrigger = new Trigger();
				mTrigger.attributes.put("triggerid", triggerId);
				mTrigger.attributes.put("triggername", triggerName);
				mTrigger.attributes.put("triggertype", eType);

				eElement = (Element)nNode;
				childListA = eElement.getElementsByTagName(AppUtils.xmlName("prereqs", 1));
				for (int y = 0; y < childListA.getLength(); y++) {
					Element eElementA;
					eElementA = (Element)childListA.item(y);
					NodeList prereqList = eElementA.getElementsByTagName(AppUtils.xmlName("triggercondition", 1));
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
						mTrigger.prereqs.put(z, prereq); //to ensure order is maintained, it is keyed with the order it comes out
						//the condition groups run from the lowest groupid to the highest; a missing groupid is group 0
						int group = 0;
						if (AppUtils.isInteger(prereq.entries.get("groupid"))) group = Integer.parseInt(prereq.entries.get("groupid"));
						if (mTrigger.prereqs.size() == 1 || group < mTrigger.firstGroup) mTrigger.firstGroup = group;
						if (mTrigger.prereqs.size() == 1 || group > mTrigger.lastGroup) mTrigger.lastGroup = group;
					}
				}
				//write the prereq summary to the trigger
				mTrigger.prereqSummary = AppUtils.summarizeConditions(context, mTrigger.prereqs);
				mTrigger.prereqDetail = AppUtils.describeConditions(context, mTrigger.prereqs);

				eElement = (Element)nNode;
				childListA = eElement.getElementsByTagName(AppUtils.xmlName("results", 1));
				for (int y = 0; y < childListA.getLength(); y++) {
					Element eElementB;
					eElementB = (Element)childListA.item(y);
					NodeList prereqList = eElementB.getElementsByTagName(AppUtils.xmlName("triggercondition", 1));
					for (int z = 0; z < prereqList.getLength(); z++) {
						NamedNodeMap prereqAttributes = prereqList.item(z).getAttributes();
						//cycle through and store all values in a linkedhashmap
						ValueMap prereq = new ValueMap();
						for (int t = 0; t < prereqAttributes.getLength(); t++) {
							key = prereqAttributes.item(t).getNodeName().toLowerCase();
							value = prereqAttributes.item(t).getNodeValue();
							//rename the key name where needed
							key = AppUtils.normalizeName(key, 2);
							if (key.toLowerCase().equals("id")) AppUtils.log(3, "e.unspecific 'id' tag hit", context);
							prereq.entries.put(key, value);
						}
						prereq.entries.put("triggerid", triggerId);
						mTrigger.results.put(z, prereq); //to ensure order is maintained, it is keyed with the order it comes out
					}
				}

				//store the trigger only if it has something defined
				if (mTrigger.results.size() > 0) {
					//check dupe
					if (triggers.containsKey(triggerId)) {
						if (duplicateWarningsLeft > 0) {
							AppUtils.log(3, "EXCEPTION.classsurvey.loadtriggers.duplicate triggerid: " + triggerId + " (" + requestId + ")", context);
							duplicateWarningsLeft--;
						}
					}
					else triggers.put(triggerId, mTrigger);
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
				boolean applyAtPageLoad;
				String key;
				Trigger mTrigger;
				for (Object itemA : triggers.entrySet()) {
					key = ((Map.Entry)itemA).getKey().toString();
					mTrigger = (Trigger)((Map.Entry)itemA).getValue();
					//make sure the trigger is in fact a field trigger, and not something else
					if (((String)mTrigger.attributes.get("triggertype")).equals("FIELD")) {
						triggerId = (String)mTrigger.attributes.get("triggerid");
						Vector matchDesignators = new Vector();
						applyAtPageLoad = false;
						//retrieve the prereqs group and cycle through (IF / ELSE IF)
						if (mTrigger.prereqs.size() == 0) applyAtPageLoad = true; //if there are no prerequisites for a trigger, then apply to all
						else {
							String retrievedGroupId;
							String testGroupId = null; //set to basic for testing
							boolean brokePrereqGroupsLoop = false;
							boolean designatedControlTypeTrigger = false;
							for (Object itemB : mTrigger.prereqs.entrySet()) {
								if (!brokePrereqGroupsLoop) {
									ValueMap values = (ValueMap)((Map.Entry)itemB).getValue();
									retrievedGroupId = (String)values.entries.get("groupid");
									//reset back to 0 if null
									if (retrievedGroupId == null) retrievedGroupId = "0";
									if (testGroupId == null) testGroupId = retrievedGroupId; //store the first group id as benchmark for the ones to follow
									//if this prereq is in the same group as the one before, then test it
									if (retrievedGroupId.equals(testGroupId)) {
										String t_objectType = (String)values.entries.get("objecttype");
										if (t_objectType == null) t_objectType = "";
										if (t_objectType.equals("4")) { //4: matched by object name
											String t_elementName = (String)values.entries.get("objectname");
											matchDesignators.add(t_elementName); //add this to the list, and re-loop
										}
										else {
											//set as messing with a control type, so apply to all objects of type regardless of name
											designatedControlTypeTrigger = true;
											brokePrereqGroupsLoop = true;
										}
									}
									else {
										brokePrereqGroupsLoop = true; //break the loop if the groups are not matching
									}
								}
							}
							//apply to all objects only if a control type is being manipulated
							if (designatedControlTypeTrigger) applyAtPageLoad = true;
							else applyAtPageLoad = false;
						}
						//now count it, if it needs to be applied
						if (applyAtPageLoad) relevantTriggerCount++;

						//mark the controls that respond to this trigger
						markTriggerTargets(key, applyAtPageLoad, matchDesignators);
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
		String fullPath = "";
		try {
			if (loaded == false) {
				//test if directory exists, and create if not
				AppUtils.makeDirs(context, surveyDir);
				//keep going, dir structure created
				fullPath = surveyDir + "/STUDY_" + studyId;
				String checkFile = fullPath + "/" + surveyId + ".xab";
				File file = new File(checkFile);
				if (file.exists()) {
					String xmlData = AppUtils.readTextFile(context, checkFile, true);
					//load the survey, and flag as loaded only when it parsed without error
					if (parseXml(xmlData, surveyId, context, false).equals("OK")) loaded = true;
				}
				else {
					AppUtils.log(3, "EXCEPTION TO LOAD SURVEY XML, XML NOT FOUND: " + checkFile, context);
				}
			}
		}
		catch (Exception e){
			AppUtils.log(3, "EXCEPTION.readxmlifneeded: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	public int clear() {
		int mLoaded = 0;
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
				mLoaded = 1;
			}
		}
		catch (Exception e) { AppUtils.log(3, "EXCEPTION.9: " + e.toString(), context); e.printStackTrace(); }
		return mLoaded;
	}

}

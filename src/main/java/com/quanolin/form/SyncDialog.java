/*
 * Registers a device or syncs its data with a server by running numbered steps on a background
 * thread, while the UI thread redraws the dialog from a set of show flags. run() dispatches on
 * stepIndex from 101 to 112 and calls itself again after each OK. Registration starts at 101, a
 * plain sync at 102, and a failure leaves stepIndex on the failed step. Outbound data is written
 * as XML, zipped, split and posted; the server's reply is polled for, downloaded, joined,
 * unzipped, copied into the main folder and loaded into the database. Steps report progress
 * through setStatus, which uses the volatile busy flag to wait for each redraw.
 */
package com.quanolin.form;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import java.nio.file.Files;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The dialog is also its own Runnable: startBackgroundTask hands this object to a new Thread, so
 * run() and every step method it calls execute off the UI thread, while buildLayout runs through
 * the handler.
 */
public class SyncDialog extends Dialog implements Runnable {
	/**
	 * Set when the status reply starts with OKSD|. It makes pollServerStatus jump ahead to the
	 * folder cleanup, and closeSync passes it to AppUtils.finishSync.
	 */
	boolean selfDestructSelected = false;
	/**
	 * buildLayout scales its widths from dialogWidth, and each child dialog opened from here
	 * copies both size values.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;
	public String dialogTitle = "dialog title";
	public String dialogDesc = "dialog desc";
	/**
	 * Holds the latest failure text. Helpers that return boolean put their message here, and run()
	 * overwrites it with each step's result, so after a run it reads OK or holds the text that
	 * showOutcome shows.
	 */
	public String lastError = "";
	/**
	 * These show flags pick which parts buildLayout draws; clearFlags sets all of them back to
	 * false before a new state is raised.
	 */
	public boolean showDoneButton = true;
	public boolean showExitButton = false;
	public boolean showCloseButton = false;
	public boolean showRetryButton = false;
	public boolean showSyncButton = false;
	public boolean showProgressBar = false;
	public boolean showRegisterForm = false;
	public boolean showProgressText = false;
	public boolean syncInProgress = false;
	public boolean showReformatButton = false;
	public boolean showPercentBar = false;
	/**
	 * When true, onRegisterClicked shows a toast, reports [QUIT] and dismisses the dialog instead
	 * of registering.
	 */
	boolean rootDetected = false;
	/**
	 * Text for the message line. buildLayout shows it only when it contains error or success, in
	 * any case; otherwise it draws animated dots.
	 */
	public String progressMessage = "";
	public volatile boolean busy = false; // set while a status update waits for the handler to redraw the dialog
	public int stepIndex = 101; //101:register, 102:prepare export, 103:write auth files, 104:zip folder, 105:send parts, 106:poll server status, 107:download parts, 108:reassemble zip, 109:restore files, 110:load database, 111:clear folders, 112:close sync
	/**
	 * Empty for a plain sync. onRegisterClicked stores the typed code, and registerDevice rewrites
	 * it into two lines with the device id. Its length then decides, in sendAuthFiles, closeSync
	 * and showOutcome, whether this run is a registration.
	 */
	public String registrationCode = "";
	/**
	 * sendAuthFiles sets both paths to the ini files inside the current export folder.
	 */
	public String registerIniPath = "";
	public String authIniPath = "";
	/**
	 * Set to the app path plus /exp by registerDevice and prepareExport; the export folder, the
	 * zip and its parts all live under it.
	 */
	public String exportDir = "";
	/**
	 * Name of this run's export folder, built by prepareExport from the device label, _exp_ and
	 * the date string, with spaces, colons and dots turned into dashes.
	 */
	public String exportName = "";
	/**
	 * exportName plus .zip. fetchPartAtIndex derives baseName from it, so the download names
	 * follow the upload names.
	 */
	public String zipName = "";
	public String zipPath = "";
	/**
	 * Number of pieces the zip was split into, as returned by AppUtils.splitFile in
	 * zipExportFolder.
	 */
	public int partCount = 0;
	/**
	 * Count of parts already posted. sendParts starts from here, so a retry resumes after the last
	 * part that went through.
	 */
	public int partsSent = 0;
	public LinkedHashMap partMap = new LinkedHashMap(); // part index to part file name
	/**
	 * Part count announced by the server in its OK|n reply; downloadParts and reassembleZip loop
	 * up to it.
	 */
	public int totalParts = 0;
	/**
	 * The app path plus /imp. Downloaded parts land here, and the joined zip is unpacked here.
	 */
	public String importDir = "";
	/**
	 * Count of parts already fetched. downloadParts resumes from here and clears the import folder
	 * only while this is zero.
	 */
	public int partsDownloaded = 0;
	/**
	 * s_ plus zipName without .zip. It names the downloaded parts, the joined .zab file and the
	 * folder the zip is unpacked into.
	 */
	public String baseName = "";
	/**
	 * When true, onAttachedToWindow skips the autosync check and acts only on a prefilled
	 * registration code.
	 */
	private boolean autoStart = false;
	private boolean autoSyncEnabled = false; // if true, and autoStart is false, check the autosync setting
	private boolean autoSyncOverride = false; // if true, start syncing without checking the autosync setting
	private String regCodePrefill = ""; //initial value of the registration code field
	boolean serverUpdated = false; // set when closing the sync reports "UP"
	private boolean readOnly = false;
	public int animationTick = 0; // advances the progress bar and the waiting dots
	/**
	 * Gradient for the filled part of the percent bar. The same drawable is reused by every
	 * redraw.
	 */
	GradientDrawable progressGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF00BFBF,0xFF0000FF});
	
	
	Context context;
	SyncResultCallback resultCallback;
	private String dialogTag;
	/**
	 * Supplies colours, the button background, test mode, the device name and the stored
	 * registration code. buildLayout and most steps read it directly, so it has to be set before
	 * the dialog is shown.
	 */
	public FormState config = null;
	
	/**
	 * Only stores its arguments. The layout is built in onCreate, and any automatic start happens
	 * in onAttachedToWindow.
	 */
	public SyncDialog(Context context, String dialogtag, SyncResultCallback resultCallback, FormState config, boolean autostart, boolean autosync, String regcodeprefill, boolean autosyncoverride, boolean readonly){
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.dialogTag = dialogtag;
		this.resultCallback = resultCallback;
		this.autoStart = autostart;
		this.autoSyncEnabled = autosync;
		this.regCodePrefill = regcodeprefill;
		this.config = config;
		this.autoSyncOverride = autosyncoverride;
		this.readOnly = readonly;
	}

	
	/**
	 * Resolves both paths with getCanonicalPath, which collapses .. segments, then accepts the
	 * base itself or anything under the base plus a separator. The separator keeps a sibling such
	 * as main2 from passing as inside main. Example: base /x/main and path /x/main/STUDY_/../../y
	 * resolve to /x/main and /x/y, so the result is false, while /x/main/STUDY_7/SITE_2 gives
	 * true. Ids read from server files are checked this way before they become folder names.
	 */
	private static boolean isWithin(String basePath, String path) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The separator is added only when it is missing, so a base that already ends in one is
		// not doubled.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private boolean restoreSubjectFiles(){ //copies each imported subjectinfo.xab into its master site folder
		boolean result = true;
		try{
			// Walks the studies and sites listed in the main folder's studyinfo.xab and
			// siteinfo.xab, which copyStudyInfo and copyStudyDetails placed there earlier in
			// restoreFromServer.
			String appPath = AppUtils.getAppPath(context);
			String mainPath = appPath + "/main";
			AppUtils.makeDirs(context, mainPath);
			
			String studyInfoPath = mainPath + "/studyinfo.xab";
			LinkedHashMap studyMap = AppUtils.loadStudyInfo(context, studyInfoPath);
			Iterator<Map.Entry<String, PairOfMaps>> studyIterator = studyMap.entrySet().iterator();
			while(studyIterator.hasNext()){
				Map.Entry<String, PairOfMaps> studyEntry = studyIterator.next();
				String studyID = studyEntry.getKey().toString();
				String masterStudyPath = mainPath + "/STUDY_" + studyID;
				String siteInfoPath = masterStudyPath + "/siteinfo.xab";
				LinkedHashMap siteMap = AppUtils.loadSiteInfo(context, siteInfoPath, config, true);
				Iterator<Map.Entry<String, ValueMap>> siteIterator = siteMap.entrySet().iterator();
				while(siteIterator.hasNext()){
					Map.Entry<String, ValueMap> siteEntry = siteIterator.next();
					String siteID = siteEntry.getKey().toString();
					String masterSitePath = masterStudyPath + "/SITE_" + siteID;
					// The master path and the import path are both built from ids read from server
					// files, so each is checked to stay inside its own root before anything is
					// created or copied.
					if(!isWithin(mainPath, masterSitePath)){
						lastError = "Error exception: invalid study or site id";
						return false;
					}
					AppUtils.makeDirs(context, masterSitePath);
					
					String importSubjectInfoPath = importDir + "/" + baseName + "/STUDY_" + studyID + "/SITE_" + siteID + "/subjectinfo.xab";
					if(!isWithin(importDir + "/" + baseName, importSubjectInfoPath)){
						lastError = "Error exception: invalid study or site id";
						return false;
					}
					
					// A listed site with no subjectinfo.xab in the import keeps its current master
					// file.
					if(AppUtils.pathExists(importSubjectInfoPath)){
						String masterSubjectInfoPath = masterSitePath + "/subjectinfo.xab";
						File masterSubjectInfoFile = new File(masterSubjectInfoPath);
						// The old master file is removed first, so the copy writes to a path with
						// no file in it.
						if(masterSubjectInfoFile.exists()){masterSubjectInfoFile.delete();}
						AppUtils.copyFile(new File(importSubjectInfoPath), new File(masterSubjectInfoPath));
					}
				}
			}
			
		}catch(Exception ex){
			result = false;
			lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return result;
	}
	
	private boolean copySiteDirectories(){//copies every imported folder of each study and site into the master site folder
		boolean result = true;
		try{
			String appPath = AppUtils.getAppPath(context);
			String mainPath = appPath + "/main";
			AppUtils.makeDirs(context, mainPath);
			
			String studyInfoPath = mainPath + "/studyinfo.xab";
			LinkedHashMap studyMap = AppUtils.loadStudyInfo(context, studyInfoPath);
			Iterator<Map.Entry<String, PairOfMaps>> studyIterator = studyMap.entrySet().iterator();
			while(studyIterator.hasNext()){
				Map.Entry<String, PairOfMaps> studyEntry = studyIterator.next();
				String studyID = studyEntry.getKey().toString();
				String masterStudyPath = mainPath + "/STUDY_" + studyID;
				String siteInfoPath = masterStudyPath + "/siteinfo.xab";
				LinkedHashMap siteMap = AppUtils.loadSiteInfo(context, siteInfoPath, config, true);
				Iterator<Map.Entry<String, ValueMap>> siteIterator = siteMap.entrySet().iterator();
				while(siteIterator.hasNext()){
					Map.Entry<String, ValueMap> siteEntry = siteIterator.next();
					String siteID = siteEntry.getKey().toString();
					String masterSitePath = masterStudyPath + "/SITE_" + siteID;
					
					String importSitePath = importDir + "/" + baseName + "/STUDY_" + studyID + "/SITE_" + siteID;
					// Both roots are checked in one test; a single bad id fails the whole copy.
					if(!isWithin(mainPath, masterSitePath) || !isWithin(importDir + "/" + baseName, importSitePath)){
						lastError = "Error exception: invalid study or site id";
						return false;
					}
					
					File srcSiteDir = new File(importSitePath);
					// listFiles gives null when the import has no folder for this site, which
					// skips the site.
					File[] siteFiles = srcSiteDir.listFiles();
					int directoryCountTotal = 0;
					int directoryCountCurrent = 0;
					if(siteFiles != null) {
						for(File f : siteFiles){
							if(f.isDirectory()){directoryCountTotal++;}
						}
						for(File f : siteFiles){
							if(f.isDirectory()){
								String directoryName = f.getName();
								String importDirectory = importSitePath + "/" + directoryName;
								String masterDirectory = masterSitePath + "/" + directoryName;
								// Each master subfolder whose name also appears in the import is
								// deleted before the copy, so it ends up matching the import
								// instead of merging with old content. Folders that exist only in
								// the master stay.
								if(AppUtils.pathExists(masterDirectory)){
									AppUtils.deleteRecursive(context, new File(masterDirectory));
								}
								directoryCountCurrent++;
								// A false from copyDirectory stops the whole restore with a
								// file-system message in lastError.
								if(!AppUtils.copyDirectory(context, importDirectory, masterDirectory, true, false)){
									AppUtils.log(3, "issue in ability to navigate file system", context);
									lastError = "issue in ability to navigate file system";
									return false;
								}
							}
						}					
					}
				}
			}
			
		}catch(Exception ex){
			result = false;
			lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return result;
	}
			
	/**
	 * Step 110. Rebuilds the user, access, subject, detail and visit tables from the .xab files
	 * now in the main folder, and merges query rows into place. It returns OK or the first error
	 * text, and it runs after restoreFromServer has copied those files.
	 */
	private String loadIntoDatabase(){
		String result = "OK";
		try{
			String appPath = AppUtils.getAppPath(context);
			String mainPath = appPath + "/main";
			AppUtils.makeDirs(context, mainPath);
			String sql = "";
			
			setStatus("Processing 1/2");
			waitForStatusUpdate();
			
			// Users and their access rows are replaced wholesale: both tables are emptied before
			// the insert loop, so a user missing from userinfo.xab is gone after the sync.
			AppUtils.execSql(context, "delete from tbluser;");
			AppUtils.execSql(context, "delete from tbluseraccess;");
			String userInfoPath = mainPath + "/userinfo.xab";
			LinkedHashMap userMap = AppUtils.loadUserInfo(context, userInfoPath);
			// A null user map skips the inserts, but the two tables stay emptied.
			if(userMap != null){
				Iterator<Map.Entry<String, PairOfMaps>> userIterator = userMap.entrySet().iterator();
				while(userIterator.hasNext()){
					Map.Entry<String, PairOfMaps> userEntry = userIterator.next();
					String userKey = userEntry.getKey().toString();
					PairOfMaps user = userEntry.getValue();
					String userId = (String) user.attributes.get("userid");
					String userName = (String) user.attributes.get("username");
					String password = (String) user.attributes.get("password");
					
					String fullName = "";
					// Whatever the containsKey test finds, fullname and initials end up as the
					// stored value, or as an empty string when absent.
					if(user.attributes.containsKey("fullname")){fullName = "";}
					fullName = (String) user.attributes.get("fullname");
					if(fullName == null){fullName = "";}
					
					String initials = "";
					if(user.attributes.containsKey("initials")){initials = "";}
					initials = (String) user.attributes.get("initials");
					if(initials == null){initials = "";}
					
					if(password == null){password = "";}
					// Each value is wrapped in single quotes with embedded quotes doubled, the SQL
					// escape for a string literal: O'Neil becomes 'O''Neil'. userid and username
					// get no empty default, so a missing one throws and the load ends with the
					// exception text.
					sql = "insert into tbluser (userid,username,password,fullname,initials,active) values ('" + userId.replace("'", "''") + "', '" + userName.replace("'", "''") + "', '" + password.replace("'", "''") + "','" + fullName.replace("'","''") + "','" + initials.replace("'","''") + "','1');";
					AppUtils.execSql(context, sql);
					
					// Each child of a user node becomes one tbluseraccess row. Every T in its date
					// fields turns into a space, which changes an ISO-style timestamp's date-time
					// separator into the space form.
					Map accessRows = user.children;
					Iterator accessIterator = accessRows.entrySet().iterator();
					while(accessIterator.hasNext()){
						Map.Entry accessEntry = (Map.Entry) accessIterator.next();
						ValueMap access = (ValueMap)accessEntry.getValue();
						String userAccessId = access.entries.get("useraccessid");
						String siteId = access.entries.get("siteid");
						String allowCreateQuery = access.entries.get("allowcreatequery");
						String allowReceiveQuery = access.entries.get("allowreceivequery");
						String role = access.entries.get("role");
						String expirationDate = access.entries.get("expirationdate");
						String finalExpirationDate = access.entries.get("finalexpirationdate");
						if(siteId == null){siteId = "";}
						if(allowCreateQuery == null){allowCreateQuery = "";}
						if(allowReceiveQuery == null){allowReceiveQuery = "";}
						if(role == null){role = "";}
						if(expirationDate == null){expirationDate = "";}
						if(finalExpirationDate == null){finalExpirationDate = "";}
						
						sql = "insert into tbluseraccess (id, userid, siteid, allowcreatequery,allowreceivequery,role, expirationdate, finalexpirationdate,active) values ('" + userAccessId.replace("'","''") + "', " + "'" + userId.replace("'","''") + "', " + "'" + siteId.replace("'","''") + "', " + "'" + allowCreateQuery.replace("'","''") + "', " + "'" + allowReceiveQuery.replace("'","''") + "', " + "'" + role.replace("'","''") + "', " + "'" + expirationDate.replace("'","''").replace("T", " ") + "', " + "'" + finalExpirationDate.replace("'","''").replace("T", " ") + "'" + ",'" + "1" + "');";
						AppUtils.execSql(context, sql);
					}	
				}
			}
						
			
			// userinfo.xab is deleted from the main folder once its users are loaded.
			File userInfoFile = new File(userInfoPath);
			if(userInfoFile.exists()){userInfoFile.delete();}

			setStatus("Processing 2/2");
			waitForStatusUpdate();
			// Part two empties tblandroid3 and the three subject tables, then reloads them site by
			// site. tblquery and tblqueryfield are not emptied; their rows are replaced one id at
			// a time below.
			AppUtils.execSql(context, "delete from tblandroid3;");
			
			
			AppUtils.execSql(context, "delete from tblsubject;");
			AppUtils.execSql(context, "delete from tblsubjectdetail;");
			AppUtils.execSql(context, "delete from tblsubjectvisit;");
			
			
			
			String studyInfoPath = mainPath + "/studyinfo.xab";
			LinkedHashMap studyMap = AppUtils.loadStudyInfo(context, studyInfoPath);
			Iterator<Map.Entry<String, PairOfMaps>> studyIterator = studyMap.entrySet().iterator();
			while(studyIterator.hasNext()){
				Map.Entry<String, PairOfMaps> studyEntry = studyIterator.next();
				String studyID = studyEntry.getKey().toString();
				String masterStudyPath = mainPath + "/STUDY_" + studyID;
				String siteInfoPath = masterStudyPath + "/siteinfo.xab";
				LinkedHashMap siteMap = AppUtils.loadSiteInfo(context, siteInfoPath, config, true);
				Iterator<Map.Entry<String, ValueMap>> siteIterator = siteMap.entrySet().iterator();
				while(siteIterator.hasNext()){
					Map.Entry<String, ValueMap> siteEntry = siteIterator.next();
					String siteID = siteEntry.getKey().toString();
					String masterSitePath = masterStudyPath + "/SITE_" + siteID;
					
					String masterSubjectInfoPath = masterSitePath + "/subjectinfo.xab";
					
					// A site path that leaves the main folder ends the load with an error; a site
					// without subjectinfo.xab is skipped.
					if(!isWithin(mainPath, masterSitePath)){
						return "Error exception: invalid study or site id";
					}
					if(!AppUtils.pathExists(masterSubjectInfoPath)){
						continue;
					}
					
					
						
					LinkedHashMap subjectMap = AppUtils.loadSubjectInfo(context, masterSubjectInfoPath);
					
					if(subjectMap != null){
						int subjectCount = 0;
						int subjectCountTotal = subjectMap.size();
						
						Iterator<Map.Entry<String, ValueMap>> subjectIterator = subjectMap.entrySet().iterator();
						while(subjectIterator.hasNext()){
							subjectCount++;
							Map.Entry<String, ValueMap> subjectEntry = subjectIterator.next();
							String subjectKey = subjectEntry.getKey().toString();
							ValueMap subject = subjectEntry.getValue();
							String subjectId = subject.entries.get("subjectid");
							String subjectLastUpdate = subject.entries.get("lastupdate");
							if(subjectLastUpdate == null){subjectLastUpdate = "";}
							// A subject with no id, or one whose SUBJECT_ folder would fall
							// outside the site folder, stops the load before its row is inserted.
							if(subjectId == null || !isWithin(masterSitePath, masterSitePath + "/SUBJECT_" + subjectId)){
								return "Error exception: invalid subject id";
							}
							// Each subject row is inserted on its own. That subject's detail,
							// visit and query rows are then collected and run as one batch per
							// file.
							sql = "insert into tblsubject (subjectid,siteid,active,lastupdate) values ('" + subjectId.replace("'", "''") + "', '" + siteID.replace("'", "''") +  "', '" + "1" + "', '" + subjectLastUpdate.replace("'", "''").replace("T", " ") + "' );";
							AppUtils.execSql(context, sql);
							
							String masterSubjectPath = masterSitePath + "/SUBJECT_" + subjectId;
							String masterSubjectDetailInfoPath = masterSubjectPath + "/subjectdetailinfo.xab";
							String masterSubjectVisitInfoPath = masterSubjectPath + "/subjectvisitinfo.xab";
							String masterSubjectQueryInfoPath = masterSubjectPath + "/subjectqueryinfo.xab";
							
							if(AppUtils.pathExists(masterSubjectDetailInfoPath)){
								
								LinkedHashMap detailMap = AppUtils.loadSubjectDetailInfo(context, masterSubjectDetailInfoPath);
									
								Vector detailSql = new Vector();
								Iterator<Map.Entry<String, ValueMap>> detailIterator = detailMap.entrySet().iterator();
								while(detailIterator.hasNext()){
									Map.Entry<String, ValueMap> detailEntry = detailIterator.next();
									String detailId = detailEntry.getKey().toString();
									ValueMap detail = detailEntry.getValue();
									String demoField = detail.entries.get("demofield");
									String demoValue = detail.entries.get("demovalue");
									String localOnly = detail.entries.get("localonly");
									String subjectVisitId = detail.entries.get("subjectvisitid");
									String detailLastUpdate = detail.entries.get("lastupdate");
									if(demoField == null){demoField = "";}
									if(demoValue == null){demoValue = "";}
									if(localOnly == null){localOnly = "";}
									if(subjectVisitId == null){subjectVisitId = "";}
									if(detailLastUpdate == null){detailLastUpdate = "";}
									
									sql = "insert into tblsubjectdetail (subjectdetailid,subjectid,demofield,demovalue,localonly,subjectvisitid,lastupdate) values ('" + detailId.replace("'", "''") + "', '" + subjectId.replace("'", "''") +  "', '" + demoField.replace("'", "''") + "', '" + demoValue.replace("'", "''") +  "', '" + localOnly.replace("'", "''") + "', '" + subjectVisitId.replace("'", "''") + "', '" + detailLastUpdate.replace("'", "''").replace("T", " ") + "');";
									detailSql.add(sql);
								}
								// Each batch opens its own writable DbHelper and closes it on both
								// outcomes. A result other than OK returns an error whose suffix,
								// a, b1 or b2, tells which batch failed.
								DbHelper batchDb = new DbHelper(context);
								batchDb.openWritable(context);
								if(!batchDb.executeBatch(detailSql).equals("OK")){
									AppUtils.log(3, "safebatchexec error EXCEPTION", context);
									batchDb.close();
									return "Error exception in safebatchexec.a";
								}else{
									batchDb.close();
								}
							}
							
							// Visit rows turn T into a space in all six date columns.
							if(AppUtils.pathExists(masterSubjectVisitInfoPath)){
								
								LinkedHashMap visitMap = AppUtils.loadSubjectVisitInfo(context, masterSubjectVisitInfoPath);
									
								Vector visitSql = new Vector();
								Iterator<Map.Entry<String, ValueMap>> visitIterator = visitMap.entrySet().iterator();
								while(visitIterator.hasNext()){
									Map.Entry<String, ValueMap> visitEntry = visitIterator.next();
									String visitId = visitEntry.getKey().toString();
									ValueMap visit = visitEntry.getValue();
									String studyVisitId = visit.entries.get("studyvisitid");
									String aliasName = visit.entries.get("aliasname");
									String itr = visit.entries.get("itr");
									String scheduledStart = visit.entries.get("scheduledstartdate");
									String scheduledEnd = visit.entries.get("scheduledenddate");
									String userScheduleDate = visit.entries.get("userscheduledate");
									String actualStart = visit.entries.get("actualstartdate");
									String actualEnd = visit.entries.get("actualenddate");
									String status = visit.entries.get("status");
									String visitLastUpdate = visit.entries.get("lastupdate");
									if(studyVisitId == null){studyVisitId = "";}
									if(aliasName == null){aliasName = "";}
									if(itr == null){itr = "";}
									if(scheduledStart == null){scheduledStart = "";}
									if(scheduledEnd == null){scheduledEnd = "";}
									if(userScheduleDate == null){userScheduleDate = "";}
									if(actualStart == null){actualStart = "";}
									if(actualEnd == null){actualEnd = "";}
									if(status == null){status = "";}
									if(visitLastUpdate == null){visitLastUpdate = "";}
									
									sql = "insert into tblsubjectvisit (subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,lastupdate) values ('" + visitId.replace("'", "''") + "', '" + subjectId.replace("'", "''") +  "', '" + studyVisitId.replace("'", "''") + "', '" + aliasName.replace("'", "''") + "', '" + itr.replace("'", "''") + "', '" + scheduledStart.replace("'", "''").replace("T", " ") + "', '" + scheduledEnd.replace("'", "''").replace("T", " ") + "', '" + userScheduleDate.replace("'", "''").replace("T", " ") + "', '" + actualStart.replace("'", "''").replace("T", " ") + "', '" + actualEnd.replace("'", "''").replace("T", " ") + "', '" + status.replace("'", "''") + "', '" + visitLastUpdate.replace("'", "''").replace("T", " ") + "'" + ");";
									visitSql.add(sql);
								}
								DbHelper batchDb = new DbHelper(context);
								batchDb.openWritable(context);
								if(!batchDb.executeBatch(visitSql).equals("OK")){
									AppUtils.log(3, "safebatchexec error EXCEPTION", context);
									batchDb.close();
									return "Error exception in safebatchexec.b1";
								}else{
									batchDb.close();
								}
							}
							
							// Each node in a query file is one query, and its field rows are its
							// children.
							if(AppUtils.pathExists(masterSubjectQueryInfoPath)){
								
								LinkedHashMap queryMap = AppUtils.loadSubjectQueryInfo(context, masterSubjectQueryInfoPath);
									
								Vector querySql = new Vector();
								Iterator<Map.Entry<String, PairOfMaps>> queryIterator = queryMap.entrySet().iterator();
								while(queryIterator.hasNext()){
									Map.Entry<String, PairOfMaps> queryEntry = queryIterator.next();
									String queryKey = queryEntry.getKey().toString();
									PairOfMaps query = queryEntry.getValue();
									
									String sqQueryId = (String) query.attributes.get("queryid");
									String sqQueryTitle = (String) query.attributes.get("querytitle");
									String sqQueryDesc = (String) query.attributes.get("querydesc");
									String sqFromUserId = (String) query.attributes.get("fromuserid");
									String sqToUserId = (String) query.attributes.get("touserid");
									String sqSiteId = (String) query.attributes.get("siteid");
									String sqSubjectId = (String) query.attributes.get("subjectid");
									String sqStudyVisitId = (String) query.attributes.get("studyvisitid");
									String sqSurveyId = (String) query.attributes.get("surveyid");
									String sqSubjectVisitSurveyId = (String) query.attributes.get("subjectvisitsurveyid");
									String sqComment = (String) query.attributes.get("comment");
									String sqSignature = (String) query.attributes.get("signature");
									String sqResolveStatus = (String) query.attributes.get("resolvestatus");
									String sqQueryCreateDate = (String) query.attributes.get("querycreatedate");
									String sqQueryResolveDate = (String) query.attributes.get("queryresolvedate");
									String sqLastDevice = (String) query.attributes.get("lastdevice");
									String sqActive = (String) query.attributes.get("active");
									String sqLastUpdate = (String) query.attributes.get("lastupdate");
									
									if(sqQueryId == null){sqQueryId = "";}
									if(sqQueryTitle == null){sqQueryTitle = "";}
									if(sqQueryDesc == null){sqQueryDesc = "";}
									if(sqFromUserId == null){sqFromUserId = "";}
									if(sqToUserId == null){sqToUserId = "";}
									if(sqSiteId == null){sqSiteId = "";}
									if(sqSubjectId == null){sqSubjectId = "";}
									if(sqStudyVisitId == null){sqStudyVisitId = "";}
									if(sqSurveyId == null){sqSurveyId = "";}
									if(sqSubjectVisitSurveyId == null){sqSubjectVisitSurveyId = "";}
									if(sqComment == null){sqComment = "";}
									if(sqSignature == null){sqSignature = "";}
									if(sqResolveStatus == null){sqResolveStatus = "";}
									if(sqQueryCreateDate == null){sqQueryCreateDate = "";}
									if(sqQueryResolveDate == null){sqQueryResolveDate = "";}
									if(sqLastDevice == null){sqLastDevice = "";}
									if(sqActive == null){sqActive = "";}
									if(sqLastUpdate == null){sqLastUpdate = "";}
									
									sql = "insert into tblquery (queryId,queryTitle,queryDesc,fromUserId,toUserId,siteId,subjectId,studyVisitId,surveyId,subjectVisitSurveyId,comment,signature,resolveStatus,queryCreateDate,queryResolveDate,lastDevice,active,lastUpdate) values ('" + sqQueryId.replace("'", "''") + "', '" + sqQueryTitle.replace("'", "''") +  "', '" + sqQueryDesc.replace("'", "''") + "', '" + sqFromUserId.replace("'", "''") + "', '" + sqToUserId.replace("'", "''") + "', '" + sqSiteId.replace("'", "''") + "', '" + sqSubjectId.replace("'", "''") + "', '" + sqStudyVisitId.replace("'", "''") + "', '" + sqSurveyId.replace("'", "''") + "', '" + sqSubjectVisitSurveyId.replace("'", "''") + "', '" + sqComment.replace("'", "''") + "', '" + sqSignature.replace("'", "''") + "', '" + sqResolveStatus.replace("'", "''") + "', '" + sqQueryCreateDate.replace("'", "''") + "', '" + sqQueryResolveDate.replace("'", "''") + "', '" + sqLastDevice.replace("'", "''") + "', '" + sqActive.replace("'", "''") + "', '" + sqLastUpdate.replace("'", "''").replace("T", " ") + "');";
									
									// Each query is queued as a delete by queryid followed by the
									// insert, so reloading an id already in tblquery replaces the
									// row instead of adding a second one. Field rows follow the
									// same pattern by queryfieldid.
									String deleteSql = "delete from tblquery where queryid='" + sqQueryId.replace("'", "''") + "';";
									querySql.add(deleteSql);
									querySql.add(sql);
									
									Map fieldRows = query.children;
									Iterator fieldIterator = fieldRows.entrySet().iterator();
									while(fieldIterator.hasNext()){
										Map.Entry fieldEntry = (Map.Entry) fieldIterator.next();
										String fieldKey = fieldEntry.getKey().toString();
										ValueMap queryField = (ValueMap)fieldEntry.getValue();
										
										String sqfQueryFieldId = queryField.entries.get("queryfieldid");
										String sqfFieldName = queryField.entries.get("fieldname");
										String sqfOldAnswer = queryField.entries.get("oldanswer");
										String sqfNewAnswer = queryField.entries.get("newanswer");
										String sqfComment = queryField.entries.get("comment");
										String sqfSignature = queryField.entries.get("signature");
										String sqfLastDevice = queryField.entries.get("lastdevice");
										String sqfActive = queryField.entries.get("active");
										String sqfLastUpdate = queryField.entries.get("lastupdate");
										
										if(sqfQueryFieldId == null){sqfQueryFieldId = "";}
										if(sqfFieldName == null){sqfFieldName = "";}
										if(sqfOldAnswer == null){sqfOldAnswer = "";}
										if(sqfNewAnswer == null){sqfNewAnswer = "";}
										if(sqfComment == null){sqfComment = "";}
										if(sqfSignature == null){sqfSignature = "";}
										if(sqfLastDevice == null){sqfLastDevice = "";}
										if(sqfActive == null){sqfActive = "";}
										
										// the field rows take the last update of their query
										sql = "insert into tblqueryfield (queryfieldid,queryid,fieldname,oldanswer,newanswer,comment,signature,lastDevice,active,lastUpdate) values ('" + sqfQueryFieldId.replace("'", "''") + "', '" + sqQueryId.replace("'", "''") +  "', '" + sqfFieldName.replace("'", "''") + "', '" + sqfOldAnswer.replace("'", "''") + "', '" + sqfNewAnswer.replace("'", "''") + "', '" + sqfComment.replace("'", "''") + "', '" + sqfSignature.replace("'", "''") + "', '" + sqfLastDevice.replace("'", "''") + "', '" + sqfActive.replace("'", "''") + "', '" + sqLastUpdate.replace("'", "''").replace("T", " ") + "');";
										
										deleteSql = "delete from tblqueryfield where queryfieldid='" + sqfQueryFieldId.replace("'", "''") + "';";
										querySql.add(deleteSql);
										querySql.add(sql);
									}
								}
								DbHelper batchDb = new DbHelper(context);
								batchDb.openWritable(context);
								if(!batchDb.executeBatch(querySql).equals("OK")){
									AppUtils.log(3, "safebatchexec error EXCEPTION", context);
									batchDb.close();
									return "Error exception in safebatchexec.b2";
								}else{
									batchDb.close();
								}
							}
						}
					}
					
				}
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
			return ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 111. Deletes the export folder, the import folder and the events folder, updating the
	 * status before each delete, then calls SyncPhases.afterFolderCleanup. The short sleeps and
	 * waits give each status redraw time to show before the next delete.
	 */
	private String clearSyncFolders(){
		String result = "OK";
		try{
			Thread.sleep(100);
			setStatus("Processing (1/4)");
			waitForStatusUpdate();
			Thread.sleep(100);
			AppUtils.deleteRecursive(context, new File(exportDir));
			Thread.sleep(100);

			// Outside test mode the label adds a note that the delete can take a while.
			if(config.testMode){setStatus("Processing (2/4)");}
			else{setStatus("Processing (2/4.. may take a moment)");}
			waitForStatusUpdate();
			Thread.sleep(100);
			AppUtils.deleteRecursive(context, new File(importDir));
			Thread.sleep(100);
			
			if(config.testMode){setStatus("Processing (3/4)");}
			else{setStatus("Processing (3/4.. may take a moment)");}
			waitForStatusUpdate();
			Thread.sleep(100);
			// For an importDir of the app path plus /imp, replacing imp with events gives the app
			// path plus /events, the folder that sendAuthFiles copied into the export.
			AppUtils.deleteRecursive(context, new File(importDir.replace("imp","events")));
			
			if(config.testMode){setStatus("Processing (4/4)");}
			else{setStatus("Processing (4/4.. may take a moment)");}
			waitForStatusUpdate();
			SyncPhases.afterFolderCleanup(context);
			Thread.sleep(100);
			
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
			return ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 112. Records the sync time, logs a completion event and calls AppUtils.finishSync. A
	 * finish reply of UP sets serverUpdated, which makes showOutcome offer the app update.
	 */
	private String closeSync(){
		String result = "OK";
		try{
			setStatus("Closing");
			waitForStatusUpdate();
			
			// The lastsynctime setting gets the current date string from the same helper used for
			// the export name.
			AppUtils.saveSetting(context, "lastsynctime", AppUtils.getDateString(config, 0, true, false));
			
			String finishResult;
			// A non-empty registrationCode marks a registration and passes true to finishSync,
			// while a plain sync passes false. The self-destruct flag is passed in both cases and,
			// for a sync, also picks the logged text.
			if(this.registrationCode.length() > 0){
				EventLogger.logEvent(context, 1015, this.config, "", "Device registration/reformat completed", "", "", "A.bgGo_Sync_CloseSync");
				finishResult = AppUtils.finishSync(context, true, selfDestructSelected); 
			}else{
				if(selfDestructSelected){
					EventLogger.logEvent(context, 1025, this.config, "", "Device sync completed (SD VARIANT)", "", "", "B.bgGo_Sync_CloseSync.SDVARIANT");
					finishResult = AppUtils.finishSync(context, false, selfDestructSelected);
				}else{
					EventLogger.logEvent(context, 1025, this.config, "", "Device sync completed", "", "", "B.bgGo_Sync_CloseSync");
					finishResult = AppUtils.finishSync(context, false, selfDestructSelected);
				}
			}
			if(finishResult.equals("UP")){
				serverUpdated = true;
			}
			
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION.bgGo_Sync_CloseSync: " + ex.toString(), context);
			ex.printStackTrace();
			return ex.toString();
		}
		return result;
	}
	
	/**
	 * Called from sendAuthFiles on a plain sync. Under exportDir/exportName it writes a
	 * subjectinfo.xml per site for every subject, detail and visit XML plus visit folders for
	 * subjects flagged localnew 1, and top-level XML for new survey media, queries and query
	 * fields. It then clears localnew on queries and fields, and returns OK or the first error
	 * text.
	 */
	private String exportXmlFiles(){
		String result = "OK";
		try{
			String appPath = AppUtils.getAppPath(context);
			String exportNamePath = exportDir + "/" + exportName;
			String mainPath = appPath + "/main";
			String studyInfoPath = mainPath + "/studyinfo.xab";
			LinkedHashMap studyMap = null;
			// If loading studyinfo.xab from the app path throws, the load is tried once more from
			// a fixed folder under the app's internal files directory, and mainPath switches to
			// that folder for the rest of the export. A second failure falls through to the outer
			// catch.
			try{
				studyMap = AppUtils.loadStudyInfo(context, studyInfoPath);
			}catch(Exception ex){
				AppUtils.log(3, "EXCEPTION.SYNC_FILLER_RECOVERY_PATH_ENGAGED", context);
				appPath = context.getApplicationContext().getFilesDir().getPath();
				mainPath = appPath + "/NE4MAXS/main";
				studyInfoPath = mainPath + "/studyinfo.xab";
				studyMap = AppUtils.loadStudyInfo(context, studyInfoPath);
				AppUtils.log(3, "EXCEPTION.SYNC_FILLER_CONT_MAYBE_OK", context);
			}

			Iterator<Map.Entry<String, PairOfMaps>> studyIterator = studyMap.entrySet().iterator();
			while(studyIterator.hasNext()){
				Map.Entry<String, PairOfMaps> studyEntry = studyIterator.next();
				String studyID = studyEntry.getKey().toString();
				String masterStudyPath = mainPath + "/STUDY_" + studyID;
				// A study or site listed in the info files but missing on disk stops the export
				// with an error instead of sending a partial set.
				if(!AppUtils.pathExists(masterStudyPath)){
					return "Error exception accessing masterstudypath";
				}
				String siteInfoPath = masterStudyPath + "/siteinfo.xab";
				LinkedHashMap siteMap = AppUtils.loadSiteInfo(context, siteInfoPath, config, true);
				Iterator<Map.Entry<String, ValueMap>> siteIterator = siteMap.entrySet().iterator();
				while(siteIterator.hasNext()){
					Map.Entry<String, ValueMap> siteEntry = siteIterator.next();
					String siteID = siteEntry.getKey().toString();
					String masterSitePath = masterStudyPath + "/SITE_" + siteID;
					if(!isWithin(mainPath, masterSitePath)){
						return "Error exception: invalid study or site id";
					}
					if(!AppUtils.pathExists(masterSitePath)){
						return "Error exception accessing mastersitepath";
					}else{
						AppUtils.log(3, "Examining sitepath: " + masterSitePath, context);
					}
					Vector changedSubjects = new Vector();
					Vector allSubjects = new Vector();
					DbHelper db = new DbHelper(context);
					db.openReadable(context);
					// Every subject of the site goes into subjectinfo.xml; only those with
					// localnew 1 get the detail and visit exports below.
					Cursor cursor = db.query("SELECT subjectid,localnew from tblsubject where siteid='" + siteID.replace("'", "''") + "'");
					if(cursor.moveToFirst()){
						do{
							String subjectId = cursor.getString(0);
							String localNew = cursor.getString(1);
							allSubjects.add(subjectId);
							if(localNew.equals("1")){
								changedSubjects.add(subjectId);
							}
						}while(cursor.moveToNext());
					}
					cursor.close();
					db.close();

					String exportSiteXmlPath = exportNamePath + "/STUDY_" + studyID + "/SITE_" + siteID;
					AppUtils.makeDirs(context, exportSiteXmlPath);
					
					String subjectXml = "";
					String subjectXmlPath = exportSiteXmlPath + "/subjectinfo.xml";
					StringBuilder subjectXmlBuilder = new StringBuilder();
					subjectXmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					subjectXmlBuilder.append("<subjectinfo>");
					Iterator<String> allSubjectsIterator = allSubjects.iterator();
					while(allSubjectsIterator.hasNext()){
						String subjectID = allSubjectsIterator.next();
						subjectXml = AppUtils.buildSubjectXml(context, subjectID);
						
						
						// buildSubjectXml signals failure through its text. A result starting with
						// error or exception, in any case, aborts the export and is returned as
						// the step's error.
						if(subjectXml.toLowerCase().startsWith("error") || subjectXml.toLowerCase().startsWith("exception")){
							return subjectXml;
						}
						subjectXmlBuilder.append(subjectXml);
					}
					subjectXmlBuilder.append("</subjectinfo>");
					// A false from writeTextFile maps to a lettered file-system error (D here, E
					// to H below), so the message shows which file failed.
					if(!AppUtils.writeTextFile(context, subjectXmlBuilder.toString(), subjectXmlPath, true, false)){
						return "ERR: D.FileSystem Unavailable";
					}else{
						AppUtils.log(3, "is subjectinfo.xml ok?", context);
					}


					// For each changed subject, XabConverter turns subjectdetailinfo.xab into XML.
					// A subject without that file is skipped.
					Iterator<String> changedIterator = changedSubjects.iterator();
					while(changedIterator.hasNext()){
						String subjectID = changedIterator.next();
						String exportSubjectXmlPath = exportNamePath + "/STUDY_" + studyID + "/SITE_" + siteID + "/SUBJECT_" + subjectID;
						AppUtils.makeDirs(context, exportSubjectXmlPath);
						subjectXmlPath = exportSubjectXmlPath + "/subjectdetailinfo.xml";
						String subjectXabPath = mainPath + "/STUDY_" + studyID + "/SITE_" + siteID + "/SUBJECT_" + subjectID + "/subjectdetailinfo.xab";
						File subjectXabFile = new File(subjectXabPath);
						if(subjectXabFile.exists()){
							if(!XabConverter.toXmlFile(context, subjectXabPath, subjectXmlPath)){
								return "-1.xab2xml.hellooo";
							}
						}
					}
					AppUtils.log(3, "is subjectdetailinfo.xml ok?", context);
					
					changedIterator = changedSubjects.iterator();
					while(changedIterator.hasNext()){
						String subjectID = changedIterator.next();
						String exportSubjectXmlPath = exportNamePath + "/STUDY_" + studyID + "/SITE_" + siteID + "/SUBJECT_" + subjectID;
						AppUtils.makeDirs(context, exportSubjectXmlPath);
						subjectXmlPath = exportSubjectXmlPath + "/subjectvisitinfo.xml";
						String subjectVisitTxt = "";
						subjectVisitTxt += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
						subjectVisitTxt += "<subjectvisitinfo>";
						db = new DbHelper(context);
						db.openReadable(context);
						// Only visits with localnew 1 go into subjectvisitinfo.xml, each as one
						// self-closing element with its columns as attributes.
						cursor = db.query("SELECT subjectvisitid, studyvisitid, aliasname, itr, scheduledstartdate, scheduledenddate, userscheduledate,actualstartdate,actualenddate,status,active,lastupdate from tblSubjectVisit where subjectid='" + subjectID.replace("'", "''") + "' and localnew='1'");
						if(cursor.moveToFirst()){
							do{
								String subjectVisitId = cursor.getString(0);
								String studyVisitId = cursor.getString(1);
								String aliasName = cursor.getString(2);
								String itr = cursor.getString(3);
								String scheduledStart = cursor.getString(4);
								String scheduledEnd = cursor.getString(5);
								String userScheduleDate = cursor.getString(6);
								String actualStart = cursor.getString(7);
								String actualEnd = cursor.getString(8);
								String status = cursor.getString(9);
								String active = cursor.getString(10);
								String lastUpdate = cursor.getString(11);
								subjectVisitTxt += "<tblsubjectvisit subjectvisitid=\"" + subjectVisitId + "\" ";
								subjectVisitTxt += "subjectid=\"" + subjectID + "\" ";
								subjectVisitTxt += "studyvisitid=\"" + studyVisitId + "\" ";
								subjectVisitTxt += "aliasname=\"" + aliasName + "\" ";
								subjectVisitTxt += "itr=\"" + itr + "\" ";
								subjectVisitTxt += "scheduledstartdate=\"" + scheduledStart + "\" ";
								subjectVisitTxt += "scheduledenddate=\"" + scheduledEnd + "\" ";
								subjectVisitTxt += "userscheduledate=\"" + userScheduleDate + "\" ";
								subjectVisitTxt += "actualstartdate=\"" + actualStart + "\" ";
								subjectVisitTxt += "actualenddate=\"" + actualEnd + "\" ";
								subjectVisitTxt += "status=\"" + status + "\" ";
								subjectVisitTxt += "active=\"" + active + "\" ";
								subjectVisitTxt += "lastupdate=\"" + lastUpdate + "\"/>";
								//Check for SV folder in main and copy if it's found
								String exportVisitPath = exportNamePath + "/STUDY_" + studyID + "/SITE_" + siteID + "/SUBJECT_" + subjectID + "/SV_" + subjectVisitId;
								String masterVisitPath = mainPath + "/STUDY_" + studyID + "/SITE_" + siteID + "/SUBJECT_" + subjectID + "/SV_" + subjectVisitId;
								if(AppUtils.pathExists(masterVisitPath)){
									AppUtils.copyDirectory(context, masterVisitPath, exportVisitPath, false, true);
								}else{
									AppUtils.log(3, "planned EXCEPTION.sv_copy_directory_start: missing " + masterVisitPath, context);	
								}
								
								
							}while(cursor.moveToNext());
						}
						cursor.close();
						db.close();
						subjectVisitTxt += "</subjectvisitinfo>";
						if(!AppUtils.writeTextFile(context, subjectVisitTxt, subjectXmlPath, true, false)){
							return "ERR: E.FileSystem Unavailable";
						}
					}
					AppUtils.log(3, "did SV folders copy ok?", context);
				}
			}
			// Survey media, queries and query fields are read from the whole database, not per
			// site, keeping only rows with localnew 1, each ordered by its id.
			String surveyMediaXmlPath = exportNamePath + "/surveymediainfo.xml";
			String surveyMediaTxt = "";
			surveyMediaTxt += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			surveyMediaTxt += "<surveymediainfo>";
			DbHelper db = new DbHelper(context);
			db.openReadable(context);
			Cursor cursor = db.query("SELECT mediaid, subjectvisitsurveyid, pageindex, filename, datatype, length, starttime, endtime, deviceid,userid,active, lastupdate from tblSurveyMedia where localnew='1' order by mediaid");
			if(cursor.moveToFirst()){
				do{
					String mediaId = cursor.getString(0);
					String subjectVisitSurveyId = cursor.getString(1);
					String pageIndex = cursor.getString(2);
					String fileName = cursor.getString(3);
					String dataType = cursor.getString(4);
					String length = cursor.getString(5);
					String startTime = cursor.getString(6);
					String endTime = cursor.getString(7);
					String deviceId = cursor.getString(8);
					String userId = cursor.getString(9);
					String active = cursor.getString(10);
					String lastUpdate = cursor.getString(11);
					surveyMediaTxt += "<tblsurveymedia mediaid=\"" + mediaId + "\" ";
					surveyMediaTxt += "subjectvisitsurveyid=\"" + subjectVisitSurveyId + "\" ";
					surveyMediaTxt += "pageindex=\"" + pageIndex + "\" ";
					surveyMediaTxt += "filename=\"" + fileName + "\" ";
					surveyMediaTxt += "datatype=\"" + dataType + "\" ";
					surveyMediaTxt += "length=\"" + length + "\" ";
					surveyMediaTxt += "starttime=\"" + startTime + "\" ";
					surveyMediaTxt += "endtime=\"" + endTime + "\" ";
					surveyMediaTxt += "deviceid=\"" + deviceId + "\" ";				
					surveyMediaTxt += "userid=\"" + userId + "\" ";		
					surveyMediaTxt += "active=\"" + active + "\" ";				
					surveyMediaTxt += "lastupdate=\"" + lastUpdate + "\"/>";
				}while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			surveyMediaTxt += "</surveymediainfo>";
			if(!AppUtils.writeTextFile(context, surveyMediaTxt, surveyMediaXmlPath, true, false)){
				return "ERR: F.FileSystem Unavailable";
			}
			
			String queryXmlPath = exportNamePath + "/queryinfo.xml";
			String queryTxt = "";
			queryTxt += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			queryTxt += "<queryinfo>";
			db = new DbHelper(context);
			db.openReadable(context);
			cursor = db.query("SELECT queryid, querytitle, querydesc, fromuserid, touserid, siteid, subjectid, studyvisitid, surveyid, subjectvisitsurveyid, comment, signature, resolvestatus, querycreatedate, queryresolvedate, lastdevice,active, lastupdate from tblQuery where localnew='1' order by queryid");
			if(cursor.moveToFirst()){
				do{
					String queryId = cursor.getString(0);
					String queryTitle = cursor.getString(1);
					String queryDesc = cursor.getString(2);
					String fromUserId = cursor.getString(3);
					String toUserId = cursor.getString(4);
					String siteId = cursor.getString(5);
					String subjectId = cursor.getString(6);
					String studyVisitId = cursor.getString(7);
					String surveyId = cursor.getString(8);
					String subjectVisitSurveyId = cursor.getString(9);
					String comment = cursor.getString(10);
					String signature = cursor.getString(11);
					String resolveStatus = cursor.getString(12);
					String queryCreateDate = cursor.getString(13);
					String queryResolveDate = cursor.getString(14);
					String lastDevice = cursor.getString(15);
					String active = cursor.getString(16);
					String lastUpdate = cursor.getString(17);
					queryTxt += "<tblquery queryid=\"" + queryId + "\" ";
					// Free-text columns go through AppUtils.escapeXml. String.valueOf first turns
					// a null column into the text null.
					queryTxt += "querytitle=\"" + AppUtils.escapeXml(String.valueOf(queryTitle)) + "\" ";
					queryTxt += "querydesc=\"" + AppUtils.escapeXml(String.valueOf(queryDesc)) + "\" ";
					queryTxt += "fromuserid=\"" + fromUserId + "\" ";
					queryTxt += "touserid=\"" + toUserId + "\" ";
					queryTxt += "siteid=\"" + siteId + "\" ";
					queryTxt += "subjectid=\"" + subjectId + "\" ";
					queryTxt += "studyvisitid=\"" + studyVisitId + "\" ";
					queryTxt += "surveyid=\"" + surveyId + "\" ";
					queryTxt += "subjectvisitsurveyid=\"" + subjectVisitSurveyId + "\" ";
					queryTxt += "comment=\"" + AppUtils.escapeXml(String.valueOf(comment)) + "\" ";	
					queryTxt += "signature=\"" + AppUtils.escapeXml(String.valueOf(signature)) + "\" ";	
					queryTxt += "resolvestatus=\"" + resolveStatus + "\" ";	
					queryTxt += "querycreatedate=\"" + queryCreateDate + "\" ";	
					queryTxt += "queryresolvedate=\"" + queryResolveDate + "\" ";	
					queryTxt += "lastdevice=\"" + lastDevice + "\" ";	
					queryTxt += "active=\"" + active + "\" ";	
					queryTxt += "lastupdate=\"" + lastUpdate + "\"/>";
				}while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			queryTxt += "</queryinfo>";
			if(!AppUtils.writeTextFile(context, queryTxt, queryXmlPath, true, false)){
				return "ERR: G.FileSystem Unavailable";
			}
			
			String queryFieldXmlPath = exportNamePath + "/queryfieldinfo.xml";
			String queryFieldTxt = "";
			queryFieldTxt += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			queryFieldTxt += "<queryfieldinfo>";
			db = new DbHelper(context);
			db.openReadable(context);
			cursor = db.query("SELECT queryfieldid, queryid, fieldname, oldanswer, newanswer, comment, signature, lastdevice, active, lastupdate from tblQueryField where localnew='1' order by queryfieldid");
			if(cursor.moveToFirst()){
				do{
					String queryFieldId = cursor.getString(0);
					String queryId = cursor.getString(1);
					String fieldName = cursor.getString(2);
					String oldAnswer = cursor.getString(3);
					String newAnswer = cursor.getString(4);
					String comment = cursor.getString(5);
					String signature = cursor.getString(6);
					String lastDevice = cursor.getString(7);
					String active = cursor.getString(8);
					String lastUpdate = cursor.getString(9);
					queryFieldTxt += "<tblqueryfield queryfieldid=\"" + queryFieldId + "\" ";
					queryFieldTxt += "queryid=\"" + queryId + "\" ";
					queryFieldTxt += "fieldname=\"" + fieldName + "\" ";
					queryFieldTxt += "oldanswer=\"" + AppUtils.escapeXml(String.valueOf(oldAnswer)) + "\" ";
					queryFieldTxt += "newanswer=\"" + AppUtils.escapeXml(String.valueOf(newAnswer)) + "\" ";
					queryFieldTxt += "comment=\"" + AppUtils.escapeXml(String.valueOf(comment)) + "\" ";
					queryFieldTxt += "signature=\"" + AppUtils.escapeXml(String.valueOf(signature)) + "\" ";
					queryFieldTxt += "lastdevice=\"" + lastDevice + "\" ";	
					queryFieldTxt += "active=\"" + active + "\" ";	
					queryFieldTxt += "lastupdate=\"" + lastUpdate + "\"/>";
				}while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			queryFieldTxt += "</queryfieldinfo>";
			if(!AppUtils.writeTextFile(context, queryFieldTxt, queryFieldXmlPath, true, false)){
				return "ERR: H.FileSystem Unavailable";
			}
			
			// Only tblquery and tblqueryfield have their localnew flags cleared here, before the
			// upload; subject, visit and media rows keep theirs.
			String updateSql = "update tblquery set localnew='0' where localnew='1';";
			AppUtils.runSql(updateSql, context, false);
			updateSql = "update tblqueryfield set localnew='0' where localnew='1';";
			AppUtils.runSql(updateSql, context, false);
			
			result = "OK";
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
			result = "Error exception: " + ex.toString();
		}
		return result;
	}
	

	
	/**
	 * Opens the SMS utility dialog at this dialog's size, with an EmptyCallback built around this
	 * dialog.
	 */
	private void showSmsUtilDialog(){
		SmsSenderDialog smsDialog = new SmsSenderDialog(context, AppUtils.getDateString(config, 0, true, false), 
			new EmptyCallback(this), config);
		smsDialog.width = this.dialogWidth;
		smsDialog.height = this.dialogHeight;
		smsDialog.title = "NESS SMS UTIL";
		smsDialog.description = "NESS SMS UTIL";
		smsDialog.show();
	}
	
	/**
	 * Opens a NoteEditDialog prefilled with the current server key, with the text visible and the
	 * dialog not cancelable. KeyChangeCallback is built around this dialog.
	 */
	final void showKeyChangerDialog(){
		AppUtils.log(3, "STARTING: StartDialogKeyChanger", context);
		try{
			NoteEditDialog keyDialog = new NoteEditDialog(context, AppUtils.getDateString(config, 0, true, false), 
					new KeyChangeCallback(this), config, "0", "", "", -1.0F, "DialogSync.StartDialogKeyChanger");
			keyDialog.width = dialogWidth;
			keyDialog.height = dialogHeight;
			keyDialog.title = "Server Key";
			keyDialog.description = "Debug option: you can change the server key (or leave the same):";
			keyDialog.text = AppUtils.getServerKey(context);
			keyDialog.passwordMode = false;
			keyDialog.clearable = false;
			keyDialog.cancelable = false;
			keyDialog.show();
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION.StartDialogKeyChanger: " + ex.toString(), context);
			ex.printStackTrace();				
		}
		
	}
		
	/**
	 * Rebuilds the whole dialog from the show flags and the current step. The bar's filled width
	 * is the step's share of the bar plus animationTick, and it is never wider than the bar. For
	 * example, with barWidth 276 at step 105 (50), the fill is 138 + animationTick. Steps
	 * outside 101 to 113 leave the bar empty.
	 */
	private void buildLayout(int percent, int averageprogress){
		// stepPercent gives each step its share of the bar: 101 is 10, each later step adds 10 up
		// to 108 at 80, then 109 to 111 give 85, 90 and 95, and 112 and 113 give 100.
		try{
			int stepPercent = 0;
			if(stepIndex == 101){stepPercent = 10;}
			else if(stepIndex == 102){stepPercent = 20;}
			else if(stepIndex == 103){stepPercent = 30;}
			else if(stepIndex == 104){stepPercent = 40;}
			else if(stepIndex == 105){stepPercent = 50;}
			else if(stepIndex == 106){stepPercent = 60;}
			else if(stepIndex == 107){stepPercent = 70;}
			else if(stepIndex == 108){stepPercent = 80;}
			else if(stepIndex == 109){stepPercent = 85;}
			else if(stepIndex == 110){stepPercent = 90;}
			else if(stepIndex == 111){stepPercent = 95;}
			else if(stepIndex == 112){stepPercent = 100;}
			else if(stepIndex == 113){stepPercent = 100;}
			
			
			// A fresh view tree is built on every call and set as the content view at the end, so
			// each redraw reflects the current flags, stepIndex and animationTick.
			LinearLayout rootLayout = new LinearLayout(context);
			rootLayout.setGravity(Gravity.CENTER);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			int widthPercent = 90;
			// The root takes 90 percent of dialogWidth, which is 360 for the default 400.
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(this.dialogWidth * widthPercent / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
			rootLayout.setBackgroundColor(config.backgroundColor);
			
			// With the register form shown, the title is replaced by a fixed register title that
			// includes the server key in upper case.
			if(showRegisterForm) {dialogTitle = "NE4MGP <small>(v 2.122)</small>: Register <small>(" + AppUtils.getServerKey(context).toUpperCase() + ".c)</small>";}
			rootLayout.addView(AppUtils.createTitleBar(context, config, dialogTitle, dialogWidth, widthPercent, false, false));
			
			rootLayout.addView(AppUtils.createSpacer(context, 5, 5));
			rootLayout.addView(AppUtils.createSpacer(context, 10, 10));
			
			if(showRegisterForm){ //enter the registration code and tap 'Register' to start registering
					LinearLayout registerForm = AppUtils.createLayout(context, "vert", dialogWidth * 66 / 100, 0, Gravity.CENTER, 0, 0);
						TextView codeLabel = new TextView(context);
						codeLabel.setTextColor(config.labelColor);
						codeLabel.setText(Html.fromHtml("<big>" + "Registration code:" + "</big>"));
						registerForm.addView(codeLabel);
						
						EditText codeInput = new EditText(context);
						
						codeInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						codeInput.setBackgroundColor(AppUtils.inputBackgroundColor);
						codeInput.setTextColor(Color.BLUE);
						// Id 100 lets onRegisterClicked find this field. Each rebuild makes a new
						// field, so it only ever starts with regCodePrefill or empty.
						codeInput.setId(100);
						codeInput.setTextSize(26.0F);
						

						if(regCodePrefill.length() > 0){
							codeInput.setText(regCodePrefill);
						}
						registerForm.addView(codeInput);
					registerForm.addView(AppUtils.createSpacer(context, 20, 20));
						LinearLayout buttonContainer = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
							Button registerButton = new Button(context);
							registerButton.setGravity(Gravity.CENTER);
							registerButton.setText(AppUtils.formatButtonText("Register", true, true, true));
							// A button background is applied only when config.buttonBackground is
							// a positive resource id; otherwise the default button look stays.
							// Every button below follows the same rule.
							if(config.buttonBackground > 0){
								registerButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
							}
							registerButton.setTextColor(config.buttonTextColor);
							registerButton.setId(997);
							// The Register button is wired to a RetryListener built around this
							// dialog.
							registerButton.setOnClickListener(new RetryListener(this));
							buttonContainer.addView(registerButton);
						registerForm.addView(buttonContainer);

					rootLayout.addView(registerForm);
					rootLayout.addView(AppUtils.createSpacer(context, 25, 25));
			}

			
			
			if(showPercentBar){
				LinearLayout barFrame = AppUtils.createLayout(context, "vert", 0, 0, Gravity.LEFT, 0, 0);
				LinearLayout topBorder = AppUtils.createLayout(context, "vert", AppUtils.percentOf(dialogWidth, 70), 2, Gravity.CENTER, Color.BLACK, 0);
				barFrame.addView(topBorder);
					LinearLayout barRow = AppUtils.createLayout(context, "hor", 0, 60, Gravity.LEFT, 0, 0);
					LinearLayout leftBorder = AppUtils.createLayout(context, "hor", 2, 60, Gravity.LEFT, Color.BLACK, 0);
					barRow.addView(leftBorder);
					// Inner bar width is AppUtils.percentOf(dialogWidth, 70) less 4, which leaves
					// room for the two side borders, each 2 wide.
					int barWidth = AppUtils.percentOf(dialogWidth, 70) - 4;
					// animationTick grows by 2 on each redraw, so the fill creeps forward while a
					// step runs. run() resets it to 0 when a step finishes, and the fill then
					// restarts from the new step's share.
					int filledWidth = (int)(barWidth * stepPercent / 100.0F) + animationTick;
					if(filledWidth > barWidth){filledWidth = barWidth;}
					animationTick = animationTick + 2;
					
					LinearLayout filledBar = AppUtils.createLayout(context, "vert", filledWidth, 60, Gravity.LEFT, Color.BLUE, 0);
					filledBar.setBackground(progressGradient);
					
					barRow.addView(filledBar);
					// The white remainder is barWidth minus the fill, so fill and remainder always
					// add up to barWidth.
					LinearLayout emptyBar = AppUtils.createLayout(context, "vert", barWidth - filledWidth, 60, Gravity.LEFT, Color.WHITE, 0);
					barRow.addView(emptyBar);
					LinearLayout rightBorder = AppUtils.createLayout(context, "hor", 2, 60, Gravity.LEFT, Color.BLACK, 0);
					barRow.addView(rightBorder);
				barFrame.addView(barRow);
				LinearLayout bottomBorder = AppUtils.createLayout(context, "vert", AppUtils.percentOf(dialogWidth, 70), 2, Gravity.CENTER, Color.BLACK, 0);
				barFrame.addView(bottomBorder);
				rootLayout.addView(barFrame);
				rootLayout.addView(AppUtils.createSpacer(context, 5, 5));
				
			}
			
			if(showSyncButton) {
				LinearLayout syncContainer = AppUtils.createLayout(context, "vert", dialogWidth * 66 / 100, 0, Gravity.CENTER, 0, 0);
				LinearLayout buttonContainer = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
				Button syncButton = new Button(context);
				syncButton.setGravity(Gravity.CENTER);
				syncButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Sync"), true, true, true));
				if(config.buttonBackground > 0){
					syncButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
				}
				syncButton.setTextColor(config.buttonTextColor);
				syncButton.setId(0);
				// The Sync button is wired to a SyncListener built around this dialog.
				syncButton.setOnClickListener(new SyncListener(this));
				buttonContainer.addView(syncButton);
				syncContainer.addView(buttonContainer);
				rootLayout.addView(syncContainer);
				rootLayout.addView(AppUtils.createSpacer(context, 25, 25));
			}

			
			if(showProgressText){
				LinearLayout progressContainer = AppUtils.createLayout(context, "vert", dialogWidth * 75 / 100, 0, Gravity.CENTER, 0, 0);
					TextView stepLabel = new TextView(context);
					stepLabel.setTextColor(config.labelColor);
					// The step label comes from SyncPhases.getPhaseLabel for the current
					// stepIndex.
					stepLabel.setText(Html.fromHtml("<big>" + SyncPhases.getPhaseLabel(stepIndex) + "</big>"));
					progressContainer.addView(stepLabel);
				progressContainer.addView(AppUtils.createSpacer(context, 5, 5));
					LinearLayout messageRow = AppUtils.createLayout(context, "hor", 0, 0, Gravity.LEFT, 0, 0);
					TextView messageText = new TextView(context);
					messageText.setPadding(15, 15, 15, 15);
					messageText.setTextColor(config.messageColor);
					// Status texts that contain neither error nor success are replaced by dots.
					// animationTick changes only inside the percent-bar block above, by 2 per
					// redraw, so with the bar shown it is even here and the dots alternate: a tick
					// of 2 gives three dots, and 4 gives one.
					if(!progressMessage.toLowerCase().contains("error") && !progressMessage.toLowerCase().contains("success")){			
						if(animationTick % 4 == 0){
							messageText.setText(Html.fromHtml("."));
						}else if(animationTick % 4 == 1){
							messageText.setText(Html.fromHtml(".."));
						}else if(animationTick % 4 == 2){
							messageText.setText(Html.fromHtml("..."));
						}else{
							messageText.setText(Html.fromHtml(""));
						}
					}else{
						// Error and success texts are shown in large type through Html.fromHtml,
						// so br tags in the send and download errors become line breaks.
						messageText.setText(Html.fromHtml("<big>" + progressMessage + "</big>"));
					}
					messageRow.addView(messageText);
					progressContainer.addView(messageRow);
				progressContainer.addView(AppUtils.createSpacer(context, 5, 5));
				rootLayout.addView(progressContainer);
			rootLayout.addView(AppUtils.createSpacer(context, 5, 5));
			}
			
			if(showCloseButton){
				LinearLayout closeContainer = AppUtils.createLayout(context, "vert", dialogWidth * 66 / 100, 0, Gravity.CENTER, 0, 0);
					LinearLayout buttonContainer = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
						Button closeButton = new Button(context);
						closeButton.setGravity(Gravity.CENTER);
						// The Close, Exit and Done buttons all read Close. They differ only in
						// their listeners: CancelListener2, QuitListener and CloseButtonListener.
						closeButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Close"), AppUtils.syncCloseLarge, AppUtils.syncCloseBold, true));
						closeButton.setId(0);
						if(config.buttonBackground > 0){
							closeButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
						}
						closeButton.setTextColor(config.buttonTextColor);
						closeButton.setOnClickListener(new CancelListener2(this));
						buttonContainer.addView(closeButton);
					closeContainer.addView(buttonContainer);
					rootLayout.addView(closeContainer);
					rootLayout.addView(AppUtils.createSpacer(context, 25, 25));
			}
			
			if(showExitButton){
				LinearLayout exitContainer = AppUtils.createLayout(context, "vert", dialogWidth * 66 / 100, 0, Gravity.CENTER, 0, 0);
					LinearLayout buttonContainer = AppUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
						Button exitButton = new Button(context);
						exitButton.setGravity(Gravity.CENTER);
						exitButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Close"), AppUtils.syncCloseLarge, AppUtils.syncCloseBold, true));
						exitButton.setId(0);
						if(config.buttonBackground > 0){
							exitButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
						}
						exitButton.setTextColor(config.buttonTextColor);
						exitButton.setOnClickListener(new QuitListener(this));
						buttonContainer.addView(exitButton);
					exitContainer.addView(buttonContainer);
					rootLayout.addView(exitContainer);
					rootLayout.addView(AppUtils.createSpacer(context, 25, 25));
			}
			
			// Retry, Done, Test Internet and Reformat share this one centred horizontal row.
			LinearLayout buttonRow = new LinearLayout(context);
			buttonRow.setPadding(5, 5, 5, 5);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setGravity(Gravity.CENTER);
			buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			if(showRetryButton){
				Button retryButton = new Button(context);
				retryButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Retry"), true, true, true));
				retryButton.setGravity(Gravity.CENTER);
				retryButton.setOnClickListener(new ResetListener(this));
				if(config.buttonBackground > 0){
					retryButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
				}
				retryButton.setTextColor(config.buttonTextColor);
				buttonRow.addView(retryButton);
				buttonRow.addView(AppUtils.createSpacer(context, 15, 15));
			}
			
			if(showDoneButton){
				Button doneButton = new Button(context);
				doneButton.setGravity(Gravity.CENTER);
				doneButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Close"), true, true, true));
				if(showRegisterForm){doneButton.setText(AppUtils.formatButtonText(AppUtils.translate(context, "Close"), true, true, true));}
				doneButton.setId(998);
				doneButton.setOnClickListener(new CloseButtonListener(this));
				if(config.buttonBackground > 0){
					doneButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
				}
				doneButton.setTextColor(config.buttonTextColor);
				buttonRow.addView(doneButton);
			}
			
			// Test Internet appears next to Retry, and only outside test mode.
			if(this.showRetryButton && !config.testMode){
				buttonRow.addView(AppUtils.createSpacer(context, 15, 15));
				Button testButton = new Button(context);
				testButton.setText(AppUtils.formatButtonText("Test Internet", true, true, true));
				testButton.setGravity(Gravity.CENTER);
				testButton.setOnClickListener(new InternetTestListener(this));
				if(config.buttonBackground > 0){
					testButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
				}
				testButton.setTextColor(config.buttonTextColor);
				buttonRow.addView(testButton);
				buttonRow.addView(AppUtils.createSpacer(context, 15, 15));
			}
			
			
			// Shown after Back is pressed at step 101 or 102, as set in onKeyDown, and wired to
			// ContinueListener.
			if(this.showReformatButton){
				buttonRow.addView(AppUtils.createSpacer(context, 15, 15));
				Button reformatButton = new Button(context);
				reformatButton.setGravity(Gravity.CENTER);
				reformatButton.setText(AppUtils.formatButtonText("Reformat", true, true, true));
				reformatButton.setId(1);
				reformatButton.setOnClickListener(new ContinueListener(this));
				if(config.buttonBackground > 0){
					reformatButton.setBackground(context.getResources().getDrawable(config.buttonBackground));
				}
				reformatButton.setTextColor(config.buttonTextColor);
				buttonRow.addView(reformatButton);
				buttonRow.addView(AppUtils.createSpacer(context, 15, 15));
			}
			
			rootLayout.addView(buttonRow);
			// The ScrollView lets a layout taller than the dialog be scrolled.
			ScrollView scrollView = new ScrollView(context);
			
			scrollView.addView(rootLayout);
			this.setContentView(scrollView);
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
		}
	}//---------buildLayout
	
	/**
	 * Publishes a status from the background thread. It first waits for any pending redraw, then
	 * sets the message, raises busy and asks the handler to rebuild; the handler clears busy after
	 * buildLayout. Callers usually call waitForStatusUpdate right after, so the step goes on only
	 * once the new text is drawn.
	 */
	final void setStatus(String message) {
		try{
			AppUtils.log(3, "statstr: " + message, context);
			// Waiting here keeps a new message from replacing progressMessage while the previous
			// redraw is still pending.
			waitForStatusUpdate();
			progressMessage = message;
			// busy is raised before the message is sent, so a waiter never sees false between the
			// send and the redraw.
			busy = true;
			handler.sendEmptyMessage(0);
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	} //---------setStatus
	
	/**
	 * Posts one zip part. It reads the file from exportDir by its partMap name, Base64-encodes it,
	 * and sends filename, lastfile and the data as key and str entries through
	 * AppUtils.sendToServer. Only a reply of exactly OK counts as success; any other reply goes to
	 * lastError and the method returns false.
	 */
	private boolean sendPartAtIndex(int index, boolean isLast){
		boolean result = true;
		try{
			// partMap is keyed by Integer index, and index autoboxes to match the keys that
			// zipExportFolder put in.
			String partname = (String) this.partMap.get(index);
			String partpath = this.exportDir + "/" + partname;
			File partfile = new File(partpath);
			byte[] partbytes =  Files.readAllBytes(partfile.toPath());
			// Base64.DEFAULT inserts line breaks into the encoded text.
			String partBase64 = Base64.encodeToString(partbytes, Base64.DEFAULT);
			String lastFileFlag = "0";
			// lastfile is 1 only for the final part, for example index 2 when partCount is 3.
			if(isLast){lastFileFlag = "1";}
			String nameField = "    <str>" + partname + "</str>\n";
			String lastFileField = "    <str>" + lastFileFlag + "</str>\n";
			String dataField = "    <str>" + partBase64 + "</str>\n";
			
			String request = "";
			request += "    <key>filename</key>\n";
			request += nameField;
			request += "    <key>lastfile</key>\n";
			request += lastFileField;
			request += "    <key>comparam</key><array>\n";
			request += dataField;
			String feedback = AppUtils.sendToServer(request, context, "bgSendSyncPartAtIndex");
			if(!feedback.equals("OK")){
				this.lastError = feedback;
				return false;
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = false;
		}
		return result;
	}
	
	/**
	 * Hides every element buildLayout can show and clears syncInProgress. Callers then raise the
	 * flags for the next state and redraw.
	 */
	final void clearFlags(){
		showDoneButton = false;
		showExitButton = false;
		showCloseButton = false;
		showRetryButton = false;
		showSyncButton = false;
		showProgressBar = false;
		showRegisterForm = false;
		showProgressText = false;
		syncInProgress = false;
		showReformatButton = false;
		showPercentBar = false;
	}
	
	/**
	 * Downloads part index + 1 of the server's reply into importDir. The name is baseName, _sub,
	 * the padded one-based number and .part: zipName dev_exp_A.zip gives baseName s_dev_exp_A, and
	 * index 0 asks for s_dev_exp_A_sub plus padNumber("1") plus .part. saveServerFile writes the
	 * requestFromServer reply, and its false return marks the part as failed.
	 */
	private boolean fetchPartAtIndex(int index, boolean isLast){
		AppUtils.log(3, "STARTING: bgFetchSyncPartAtIndex: " + index, context);
		boolean result = true;
		try{
			// baseName is recomputed from zipName on every call, and the later steps use it to
			// find the downloaded files.
			baseName = "s_" + zipName.replace(".zip","");
			String partname = baseName + "_sub" + AppUtils.padNumber(String.valueOf(index + 1)) + ".part";
			String request = "";
			String nameField = "    <str>" + partname + "</str>\n";
			request += "    <key>fileget</key>\n";
			request += nameField;
			
			if(!AppUtils.saveServerFile(context, AppUtils.requestFromServer(request, context), importDir + "/" + partname)){
				result = false;
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = false;
		}
		return result;
	}
	
	/**
	 * Asks in a ChoiceDialog, with closeable false, whether to erase the database and reset.
	 * Options 1 and 2 are keyed by Integer, and WipeConfirmCallback is built around this dialog.
	 */
	final void showWipeConfirmDialog(){
		LinkedHashMap options = new LinkedHashMap();
		options.put(1, "Yes, Erase Tablet Database and Reset App");
		options.put(2, "No");
		ChoiceDialog confirmDialog = new ChoiceDialog(context, AppUtils.getDateString(config, 0, true, false), 
				new WipeConfirmCallback(this), options, false);
		confirmDialog.width = this.dialogWidth;
		confirmDialog.height = this.dialogHeight;
		confirmDialog.title = "Confirm";
		confirmDialog.description = "Caution: this is to be used to resolve problems or upgrade the tablet.<br>Data collected on this tablet that has not been sent to the server could be lost here.";
		confirmDialog.theme = config;
		confirmDialog.closeable = false;
		confirmDialog.show();
	}
	
	/**
	 * Asks for the reformat pin in password mode. The dialog can be cancelled, and
	 * ReformatPinCallback is built around this dialog.
	 */
	final void showReformatPinDialog(){
		AppUtils.log(3, "STARTING: StartDialogGetReformatPin", context);
		try{
			NoteEditDialog pinDialog = new NoteEditDialog(context, AppUtils.getDateString(config, 0, true, false), 
					new ReformatPinCallback(this), config, "0", "", "", -1.0F, "DialogSync.StartDialogGetReformatPin");
			pinDialog.width = dialogWidth;
			pinDialog.height = dialogHeight;
			pinDialog.title = "Reformat pin:";
			pinDialog.description = "Please enter reformat pin or tap 'Cancel':";
			pinDialog.text = "";
			pinDialog.passwordMode = true;
			pinDialog.clearable = false;
			pinDialog.cancelable = true;
			pinDialog.show();
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs the reset event with a null config, wipes app data through AppUtils.wipeData, shows a
	 * toast, reports [QUIT] to the caller's callback and closes this dialog.
	 */
	final void wipeDevice(){
		AppUtils.log(3, "STARTING: GoWipeDevice", context);
		try{
			EventLogger.logEvent(context, 1010, null, "", "App reset/format command received", "", "", "DialogSync.OnReadyListenerForDialogAdminConfirm");
			AppUtils.wipeData(context, true, true);
			Toast.makeText(context, "Complete", Toast.LENGTH_SHORT).show();
			resultCallback.onResult("[QUIT]");
			this.dismiss();
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Created when the dialog is constructed, so the no-argument Handler uses that thread's
	 * Looper. Every message, whatever its what value, rebuilds the layout and then clears busy,
	 * which releases any thread waiting in waitForStatusUpdate.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				buildLayout(0, 0);
				// buildLayout catches its own exceptions, so this line is reached after every
				// rebuild and busy never stays raised.
				busy = false;
			}catch(Exception ex){
				AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
				ex.printStackTrace();				
			}
		}
	};
	
	
	
	
	/**
	 * Blocks the calling thread in 25 ms sleeps until busy is false. The first sleep always
	 * happens, so each call takes at least 25 ms. It has to run on a thread other than the
	 * handler's, because the handler's thread is the one that clears busy.
	 */
	private void waitForStatusUpdate(){
		try{
			Thread.sleep(25);
			while(busy){
				Thread.sleep(25);
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
		}
	} //---------waitForStatusUpdate

	/**
	 * Step 101. Sets the export and import paths, deletes the main, export and import folders, and
	 * turns registrationCode into two lines, ANDROIDID= with the device id and REGCODE= with the
	 * typed code, which sendAuthFiles writes out.
	 */
	private String registerDevice(){
		String result = "OK";
		try{
			setStatus("Registration");
			waitForStatusUpdate();
			String appPath = AppUtils.getAppPath(context);
			this.exportDir = appPath + "/exp";
			// The folders are created and then deleted here; the later steps create them again as
			// they need them.
			AppUtils.makeDirs(context, exportDir);
			this.importDir = appPath + "/imp";
			AppUtils.makeDirs(context, importDir);
			AppUtils.deleteRecursive(context, new File(appPath + "/main"));
			AppUtils.deleteRecursive(context, new File(this.exportDir));
			AppUtils.deleteRecursive(context, new File(this.importDir));	
			this.registrationCode = "ANDROIDID=" + AppUtils.getDeviceId(context) + "\n" + "REGCODE=" + this.registrationCode;
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 102, the first step of a plain sync. Empties the export folder and creates a new one
	 * named from the device label and the current date string. The label is config.deviceName when
	 * it is set and non-empty, otherwise the device id.
	 */
	private String prepareExport(){
		String result = "OK";
		try{
			setStatus("Preparing");
			waitForStatusUpdate();
			String appPath = AppUtils.getAppPath(context);
			this.exportDir = appPath + "/exp";
			AppUtils.makeDirs(context, exportDir);
			AppUtils.deleteRecursive(context, new File(exportDir));
			String deviceLabel = AppUtils.getDeviceId(context);
			if(this.config != null && this.config.deviceName != null && this.config.deviceName.length() > 0){deviceLabel = this.config.deviceName;}
			this.exportName = deviceLabel + "_exp_" + AppUtils.getDateString(config, 0, true, false).replace(" ", "-").replace(":","-").replace(".","-");
			String saveXmlPath = this.exportDir + "/" + this.exportName;
			// A false from makeDirs is turned into an exception, so the catch reports it as the
			// step's error.
			if(!AppUtils.makeDirs(context, saveXmlPath)){throw new ConfigException("dir io error");}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 103. For a registration it writes the two-line registrationCode into both register.ini
	 * and auth.ini. For a sync it writes auth.ini with the device id, the stored registration code
	 * and a fixed SID line, then exports the data XML. In both cases the events folder, when
	 * present, is copied into the export.
	 */
	private String sendAuthFiles(){
		String result = "OK";
		try{
			setStatus("Processing");
			waitForStatusUpdate();
			
			if(this.registrationCode.length() > 0){
				this.registerIniPath = this.exportDir + "/" + this.exportName + "/register.ini";
				this.authIniPath = this.exportDir + "/" + this.exportName + "/auth.ini";
				String registerIniSavePath = this.exportDir + "/" + this.exportName + "/register.ini";
				String authIniSavePath = this.exportDir + "/" + this.exportName + "/auth.ini";
				if(!AppUtils.writeTextFile(context, this.registrationCode, registerIniSavePath, false, false)){
					return "ERR: A.FileSystem Unavailable";
				}
				if(!AppUtils.writeTextFile(context, this.registrationCode, authIniSavePath, false, false)){
					return "ERR: B.FileSystem Unavailable";
				}
			}else{
				this.authIniPath = this.exportDir + "/" + this.exportName + "/auth.ini";
				String authText = "ANDROIDID=" + AppUtils.getDeviceId(context) + "\n" + "REGCODE=" + config.registrationCode + "\n" + "SID=2.122";
				String authIniSavePath = this.exportDir + "/" + this.exportName + "/auth.ini";
				if(!AppUtils.writeTextFile(context, authText, authIniSavePath, false, false)){
					return "ERR: C.FileSystem Unavailable";
				}
				result = exportXmlFiles();
				// An export error ends the step before the events are copied.
				if(!result.equals("OK")){return result;}
			}
			String appPath = AppUtils.getAppPath(context);
			String eventsDir = appPath + "/events";
			File eventsFolder = new File(eventsDir);
			if(eventsFolder.exists()){
				if(eventsFolder.isDirectory()){
					String eventsDirExport = this.exportDir + "/" + this.exportName + "/events";
					AppUtils.makeDirs(context, eventsDirExport);
					AppUtils.copyDirectory(context, eventsDir, eventsDirExport, false, true);
				}else{
					AppUtils.log(3, "no events to send up", context);
				}
			}else{
				AppUtils.log(3, "no events to send up", context);
			}
			
			result = "OK";
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 104. Zips the export folder into exportDir/<exportName>.zip under a root entry name,
	 * splits the zip into parts next to it, and records their names in partMap by zero-based
	 * index. The names are built from the same prefix passed to splitFile: partCount 3 gives keys
	 * 0 to 2 with numbers 1 to 3.
	 */
	private String zipExportFolder(){
		String result = "OK";
		try{
			setStatus("Processing");
			waitForStatusUpdate();
			this.zipName = this.exportName + ".zip";
			this.zipPath = this.exportDir + "/" + this.zipName;
			FileOutputStream zipOut = new FileOutputStream(this.zipPath);
			ZipUtil.zipDirectory(new File(this.exportDir + "/" + this.exportName), "root", zipOut);
			String partPrefix = this.exportDir + "/" + this.exportName + "_sub";
			this.partCount = AppUtils.splitFile(new File(this.zipPath), partPrefix);
			// partMap is cleared so a repeated zip step keeps no names from an earlier split.
			this.partMap.clear();
			for(int i = 0; i < this.partCount; i++){
				String partname = this.exportName + "_sub" + AppUtils.padNumber(String.valueOf(i + 1)) + ".part";
				this.partMap.put(i, partname);
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 105. Sends parts from partsSent up to partCount, updating the status before and after
	 * each one. A failure returns an HTML error with the one-based part number and lastError.
	 * Example: with 3 parts and part 2 failing, partsSent stays at 1, so a new run of this step
	 * sends parts 2 and 3.
	 */
	private String sendParts(){
		String result = "OK";
		try{
			setStatus("Sending");
			waitForStatusUpdate();
			for(int i = this.partsSent; i < this.partCount; i++){
				setStatus("Sending (" + String.valueOf(i + 1) + "/" + this.partCount + ")");
				waitForStatusUpdate();
				boolean isLastPart = false;
				if(i == this.partCount - 1){isLastPart = true;}
				if(!sendPartAtIndex(i, isLastPart)){
					return "error sending part " + String.valueOf(i + 1) + ",<br>check internet and tap 'retry'<br>debug: " + lastError;
				}else{
					setStatus("Sending (" + String.valueOf(i + 1) + "/" + this.partCount + ")<br>OK");
					waitForStatusUpdate();
					this.partsSent++;
				}
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 106. Every 3 seconds asks for the status of the upload, named by its last part. OK|n
	 * stores n in totalParts and succeeds; OKSD|n does the same and also sets
	 * selfDestructSelected. A reply containing error, in any case, fails the step; any other reply
	 * is shown as a numbered standby message and polling goes on.
	 */
	private String pollServerStatus(){
		String result = "OK";
		try{
			setStatus("Standby");
			waitForStatusUpdate();
			String feedback = "";
			boolean done = false;
			int rounds = 0;
			int waitCount = 0;
			while(!done){
				// The loop ends only on an OK or error reply. From the 50th round on, each round
				// also writes a log line at level 2.
				if(rounds >= 50){
					AppUtils.log(2, "while.c", context);
				}
				rounds++;
				Thread.sleep(3000);
				feedback = fetchServerStatus();
				if(feedback == null){
					// A null reply means the status request threw. Two more attempts are made, one
					// second apart, before the reply is used; a third null ends polling as an error.
					Thread.sleep(1000); //get 2 more retries in
					feedback = fetchServerStatus();
					if(feedback == null){
						Thread.sleep(1000);
						feedback = fetchServerStatus();
					}
					if(feedback == null){feedback = "error: no answer to the status request";}
				}
				// OKSD sets stepIndex to 110, so after run() adds one the next step is 111.
				// Download, reassembly, restore and database load are skipped, and the sync goes
				// straight to folder cleanup and closing.
				if(feedback.startsWith("OKSD|")){
					AppUtils.log(3, "selfdestruct engaged", context);
					selfDestructSelected = true;
					feedback = feedback.replace("OKSD|", "OK|");
					stepIndex = 110;
				}
				if(feedback.startsWith("OK|")){ //format is OK|n where n is the total part count
					String[] replyParts = feedback.split("\\|");
					String partCountText = replyParts[1];
					// A non-numeric count ends polling with an error. A reply of just OK| splits
					// into one piece, and the resulting exception ends the step with its text.
					if(AppUtils.isNumeric(partCountText)){
						this.totalParts = Integer.parseInt(partCountText);
						done = true;
					}else{
						done = true;
						result = "unexpected feedback from server: " + feedback;
					}
				}else if(feedback.toLowerCase().contains("error")){
					done = true;
					result = feedback;
				}else{
					waitCount++;
					// The standby text puts the server's reply on a new, indented line under the
					// count, for example Standby (3): followed by the reply.
					setStatus("Standby (" + waitCount + "):<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + feedback);
					waitForStatusUpdate();
				}
				feedback = "";
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Sends a filestatus request naming the last uploaded part, taken from partMap at partCount -
	 * 1, and returns the reply. Null means the request threw, and pollServerStatus retries on
	 * null.
	 */
	private String fetchServerStatus(){
		String result = null;
		try{
			String partname = (String) this.partMap.get(partCount - 1);
			String request = "";
			String nameField = "    <str>" + partname + "</str>\n";
			request += "    <key>filestatus</key>\n";
			request += nameField;
			result = AppUtils.sendToServer(request, context, "bgGetLatestServerStatus");
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = null;
		}
		return result;
	}
	
	/**
	 * Step 107. Fetches parts from partsDownloaded up to totalParts - 1 into importDir, counting
	 * each success, so a retry resumes at the failed part. From the third part on, the status also
	 * shows how many parts are done: i = 2 of 5 reads Downloading (3/5)... 2 OK.
	 */
	private String downloadParts(){
		String result = "OK";
		try{
			setStatus("Downloading");
			waitForStatusUpdate();
			this.importDir = AppUtils.getAppPath(context) + "/imp";
			AppUtils.makeDirs(context, importDir);
			File importDirFile = new File(importDir);
			// The import folder is emptied before the first part, so it only ever holds parts fetched
			// in this sync; a retry keeps the parts already fetched and goes on from the next one.
			if(this.partsDownloaded == 0){
				AppUtils.deleteRecursive(context, importDirFile);
			}
			AppUtils.makeDirs(context, importDir);
			for(int i = this.partsDownloaded; i < this.totalParts; i++){
				String status = "Downloading (" + String.valueOf(i + 1) + "/" + this.totalParts + ")";
				if(i > 1){
					status = status + "... " + String.valueOf(i) + " OK";					
				}
				setStatus(status);
				waitForStatusUpdate();
				boolean isLastPart = false;
				if(i == this.partCount - 1){isLastPart = true;}
				if(!fetchPartAtIndex(i, isLastPart)){
					return "error exception retrieving part " + String.valueOf(i + 1) + ",<br>check internet and tap 'retry'<br>debug: " + lastError;
				}else{
					this.partsDownloaded++;
				}
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 108. Concatenates parts 1 to totalParts, in that order, into <baseName>.zab in
	 * importDir, then unzips it into the baseName folder, where the restore steps read it. An
	 * existing .zab is deleted first, so a retry starts a fresh file.
	 */
	private String reassembleZip(){
		String result = "OK";
		try{
		setStatus("Processing (1/2)");
		waitForStatusUpdate();
		String zabPath = this.importDir + "/" + this.baseName + ".zab";
		File zabFile = new File(zabPath);
		if(zabFile.exists()){zabFile.delete();}
		FileOutputStream zabOut = new FileOutputStream(zabFile);
		try{
		// Parts are numbered from 1 here, matching the index + 1 used when they were fetched.
		for(int i = 1; i <= this.totalParts; i++){
			
			String partPath = this.importDir + "/" + this.baseName + "_sub" + AppUtils.padNumber(String.valueOf(i)) + ".part";
			File partFile = new File(partPath);
			if(partFile.exists()){
				try(FileInputStream partIn = new FileInputStream(partFile)){
					int count = 0;
					byte[] buffer = new byte[8000];
					// read returns -1 at the end of the file; each count read is written straight
					// through from the 8000-byte buffer.
					while((count = partIn.read(buffer)) > 0) {
					zabOut.write(buffer, 0, count);
					}
				}
			}else{
				// A missing part stops the loop and sets the error. The unzip below still runs,
				// and this error stays the result unless the unzip also fails.
				result = "103) Internal error exception regarding file system";
				AppUtils.log(3, "EXCEPTION: " + result, context);
				break;
			}
		}
		}finally{
		// The finally closes the output even if a copy throws, so the .zab is closed before the
		// unzip reads it.
		zabOut.close();
		}
		setStatus("Processing 2/2");
		waitForStatusUpdate();
		File joinedFile = new File(zabPath);
		String unzipPath = this.importDir + "/" + this.baseName;
		File unzipDir = new File(unzipPath);
		if(!ZipUtil.unzip(context, joinedFile, unzipDir, unzipPath)){
			result = "Err, exception unz";
		}
		} catch(Exception ex) {
		AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
		ex.printStackTrace();
		result = ex.toString();
		}
		return result;
	}
	
	/**
	 * Step 109. Runs the restore helpers in a fixed order: register.ini, error.ini, device info,
	 * user info, study info, per-study files, a check that always passes, subject files, then site
	 * folders. Study info has to be copied before the later helpers, which read studyinfo.xab and
	 * siteinfo.xab from the main folder. The first failure's lastError becomes the step's result.
	 */
	private String restoreFromServer(){
		String result = "OK";
		try{
			Thread.sleep(100);
			setStatus("Processing 1/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			// A registration wipe ordered by the reply happens inside handleRegisterIni, before
			// any file is copied into the main folder.
			if(!handleRegisterIni()){
				result =  this.lastError;
				return result;
			}
			setStatus("Processing 2/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!handleErrorIni()){
				result =  this.lastError;
				return result;
			}
			setStatus("Processing 3/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!copyDeviceInfo()){
				result =  this.lastError;
				return result;
			}
			
			setStatus("Processing 4/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!copyUserInfo()){
				result =  this.lastError;
				return result;
			}
			
			setStatus("Processing 5/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!copyStudyInfo()){
				result =  this.lastError;
				return result;
			}
			
			setStatus("Processing 6/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!copyStudyDetails()){
				result =  this.lastError;
				return result;
			}
			
			setStatus("Processing 7/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!alwaysSucceed()){
				result =  this.lastError;
				return result;
			}
			
			setStatus("Processing 8/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!restoreSubjectFiles()){
				result =  this.lastError;
				return result;
			}
			
			setStatus("Processing 9/10");
			Thread.sleep(100);
			waitForStatusUpdate();
			Thread.sleep(100);
			if(!copySiteDirectories()){
				result =  this.lastError;
				return result;
			}
			
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
			result = ex.toString();
		}
		return result;
	}
	
		
	/**
	 * Handles the server's registration reply. Without register.ini the reply is a plain sync and
	 * the check passes. An empty file, or one containing error or exception, fails with that text.
	 * Otherwise app data is wiped and androiddb.xab, when present, is loaded as the database; only
	 * a load that returns false fails after the wipe.
	 */
	private boolean handleRegisterIni(){
		boolean result = false;
		try{
			String regFilePath = this.importDir + "/" + baseName + "/" + "register.ini";
			File regFile = new File(regFilePath);
			if(regFile.exists()){
				String registerMessage = AppUtils.readTextFile(context, regFilePath, true);
				if(registerMessage.length() == 0){
					this.lastError = "Error201 exception: unexpected server r.e.g. response";
				}else if(registerMessage.toLowerCase().contains("error") || registerMessage.toLowerCase().contains("exception")){
					this.lastError = registerMessage;
				}else{
					if(!AppUtils.wipeData(context, true, false)){
						this.lastError = "Error301 exception: commandwipe failed";
					}else{
						String androidDbPath = this.importDir + "/" + baseName + "/" + "androiddb.xab";
						File androidDbFile = new File(androidDbPath);
						if(androidDbFile.exists() && !AppUtils.loadDatabaseFile(context, androidDbPath)){
							this.lastError = "Error303 exception: internal database setup problem encountered";
						}else{
							result = true;
						}
					}
				}
			}else{
				result = true;
			}
		}catch(Exception ex){
			this.lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();			
		}
		return result;
	}
	
	/**
	 * An error.ini in the reply fails the restore with the file's text as lastError; without it
	 * the check passes.
	 */
	private boolean handleErrorIni(){
		boolean result = false;
		try{
			String errorFilePath = this.importDir + "/" + baseName + "/" + "error.ini";
			File errorFile = new File(errorFilePath);
			if(errorFile.exists()){
				this.lastError = AppUtils.readTextFile(context, errorFilePath, true);
			}else{
				result = true;
			}
		}catch(Exception ex){
			this.lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();			
		}
		return result;
	}
	
	/**
	 * Replaces main/deviceinfo.xab with the copy from the reply. The old file is removed first,
	 * and an exception from the copy fails the step.
	 */
	private boolean copyDeviceInfo(){
		boolean result = true;
		try{
			String mainPath = AppUtils.getAppPath(context) + "/" + "main";
			AppUtils.makeDirs(context, mainPath);
			String deviceInfoSavePath = mainPath + "/" + "deviceinfo.xab";
			File deviceInfoSaveFile = new File(deviceInfoSavePath);
			if(deviceInfoSaveFile.exists()){deviceInfoSaveFile.delete();}
			File deviceInfoImportFile = new File(this.importDir + "/" + baseName + "/" + "deviceinfo.xab");
			AppUtils.copyFile(deviceInfoImportFile, deviceInfoSaveFile);
		}catch(Exception ex){
			result = false;
			this.lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();			
		}
		return result;
	}
	
	/**
	 * Same pattern for userinfo.xab, which loadIntoDatabase later reads and then deletes.
	 */
	private boolean copyUserInfo(){
		boolean result = true;
		try{
			String mainPath = AppUtils.getAppPath(context) + "/" + "main";
			AppUtils.makeDirs(context, mainPath);
			String userInfoSavePath = mainPath + "/" + "userinfo.xab";
			File userInfoSaveFile = new File(userInfoSavePath);
			if(userInfoSaveFile.exists()){userInfoSaveFile.delete();}
			File userInfoImportFile = new File(this.importDir + "/" + baseName + "/" + "userinfo.xab");
			AppUtils.copyFile(userInfoImportFile, userInfoSaveFile);
		}catch(Exception ex){
			result = false;
			this.lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();			
		}
		return result;
	}
	
	/**
	 * Same pattern for studyinfo.xab; the helpers after this one read the study list from the copy
	 * made here.
	 */
	private boolean copyStudyInfo(){
		boolean result = true;
		try{
			String mainPath = AppUtils.getAppPath(context) + "/" + "main";
			AppUtils.makeDirs(context, mainPath);
			String studyInfoSavePath = mainPath + "/" + "studyinfo.xab";
			File studyInfoSaveFile = new File(studyInfoSavePath);
			if(studyInfoSaveFile.exists()){studyInfoSaveFile.delete();}
			File studyInfoImportFile = new File(this.importDir + "/" + baseName + "/" + "studyinfo.xab");
			AppUtils.copyFile(studyInfoImportFile, studyInfoSaveFile);
		}catch(Exception ex){
			result = false;
			this.lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();			
		}
		return result;
	}
	
	private boolean copyStudyDetails(){ //copies each study's files and site info from the import into the master study folder
		boolean result = true;
		AppUtils.log(3, "STARTING: bgStudyDetailCheck", context);
		try{
			String mainPath = AppUtils.getAppPath(context) + "/" + "main";
			AppUtils.makeDirs(context, mainPath);
			String studyInfoSaveFilePath = mainPath + "/" + "studyinfo.xab";
			// studyinfo.xab is read back from the main folder, where copyStudyInfo just put it,
			// and parsed as XML with entity references left unexpanded.
			String studyInfoXml = AppUtils.readTextFile(context, studyInfoSaveFilePath, true);
			AppUtils.log(3, "studyinfo xmlfetch ran, size: " + studyInfoXml.length(), context);
            ByteArrayInputStream input =  new ByteArrayInputStream(studyInfoXml.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(input));
            // Each tblstudy element under studyinfo names a study through its studyid attribute,
            // whose name is matched in any case. A missing or empty id fails the step.
            NodeList rootList = doc.getElementsByTagName("studyinfo");
            for(int i = 0; i < rootList.getLength(); i++){
            	Node rootNode = rootList.item(i);
            	Element rootElement = (Element) rootNode;
            	NodeList studyList = rootElement.getElementsByTagName("tblstudy");

            	for(int j = 0; j < studyList.getLength(); j++){
            		Node studyNode = studyList.item(j);
            		NamedNodeMap attributes = studyNode.getAttributes();
            		String studyid = "";
            		for(int k = 0; k < attributes.getLength(); k++) {
            			String attributeName = attributes.item(k).getNodeName().toLowerCase();
            			String attributeValue = attributes.item(k).getNodeValue();
            			if(attributeName.equals("studyid")) {studyid = attributeValue;}
            		}
            		if(studyid.length() == 0) {
            			this.lastError = "Error901a exception: issue with [studyinfo] object";
            			return false;
            		}else {
            			String masterStudyPath = mainPath + "/STUDY_" + studyid;
            			// The id becomes a folder name in both the main tree and the import tree,
            			// so both paths are checked to stay inside their roots.
            			if(!isWithin(mainPath, masterStudyPath) || !isWithin(this.importDir + "/" + baseName, this.importDir + "/" + baseName + "/STUDY_" + studyid)) {
            				this.lastError = "Error901a exception: issue with [studyinfo] object";
            				return false;
            			}
            			AppUtils.makeDirs(context, masterStudyPath);
            			// study<id>.xab and siteinfo.xab must both be in the import; if either is
            			// missing the step fails.
            			String studyFilePath = this.importDir + "/" + baseName + "/STUDY_" + studyid + "/" + "study" + studyid + ".xab";
            			if(!AppUtils.pathExists(studyFilePath)) {
            				this.lastError = "InternalError901b exception: issue with [studypoundsrc] object";
            				return false;
            			}else {
            				AppUtils.copyFile(new File(studyFilePath), new File(masterStudyPath + "/" + "study" + studyid + ".xab"));
            			}
            			String siteInfoSrc = this.importDir + "/" + baseName + "/STUDY_" + studyid + "/" + "siteinfo.xab";
            			if(!AppUtils.pathExists(siteInfoSrc)) {
            				this.lastError = "InternalError901b exception: issue with [siteinfosrc] object";
            				return false;
            			}else {
            				AppUtils.copyFile(new File(siteInfoSrc), new File(masterStudyPath + "/" + "siteinfo.xab"));
            			}
            			
            			
            			//copy the other top level study files to the master study folder
            			String importStudyPath = this.importDir + "/" + this.baseName + "/STUDY_" + studyid;
            			// The study folder's other plain files are copied too, except names
            			// starting with study or site in any case. Subfolders are not copied here.
            			File[] files = new File(importStudyPath).listFiles();
            			for(File f : files) {
            				if(!f.isDirectory()) {
            					String fileName = f.getName();
            					if(!(fileName.toLowerCase().startsWith("study") || fileName.toLowerCase().startsWith("site"))) {
                					String fromPath = importStudyPath + "/" + fileName;
                					String toPath = masterStudyPath + "/" + fileName;
                					AppUtils.copyFile(new File(fromPath), new File(toPath));
            					}
            				}
            			}
            			
            		}
            	}
            }
		}catch(Exception ex){
			result = false;
			this.lastError = ex.toString();
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();	
		}
		return result;
	}
	
	/**
	 * Step 7 of the restore, which always passes.
	 */
	private boolean alwaysSucceed(){
		return true;
	}
	
	/**
	 * Shown after a successful run when closeSync got UP. It offers a single Update App option in
	 * a ChoiceDialog with closeable false, and StoreLinkCallback is built around this dialog.
	 */
	protected void showAppUpdatePrompt(){
		AppUtils.log(3, "STARTING: StartDialogPromptAppUpdate", context);
		try{
			LinkedHashMap options = new LinkedHashMap();
			String message = "An app update is available in the Google Play Store, please update.";
			options.put(1, "Update App");
			ChoiceDialog updateDialog = new ChoiceDialog(context, AppUtils.getDateString(config, 0, true, false), 
					new StoreLinkCallback(this), options, false);
			updateDialog.width = this.dialogWidth;
			updateDialog.height = this.dialogHeight;
			updateDialog.title = "Note";
			updateDialog.description = message;
			updateDialog.theme = config;
			updateDialog.closeable = false;
			updateDialog.show();
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION.StartDialogPromptAppUpdate: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts work once the window is attached. With autoStart false and autoSyncEnabled true, a
	 * sync starts when autoSyncOverride is set, when the autosync setting reads 1, or in test
	 * mode. When autoStart is true or autoSyncEnabled is false, a prefilled registration code is
	 * submitted at once through onRegisterClicked.
	 */
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		try{
			if(!autoStart && autoSyncEnabled){
				boolean shouldSync = false;
				if(this.autoSyncOverride){
					shouldSync = true;
				}else{
					String autoSyncSetting = "";
					try{
						autoSyncSetting = AppUtils.getSetting(context, config, "autosync", "Dialogsync.onAttachedToWindow", true);
					}catch(Exception ex){autoSyncSetting = "1";}
					if(autoSyncSetting.equals("1")){
						shouldSync = true;
					}
				}
				if(shouldSync || this.config.testMode){
					startSync();
				}
			}else{
				if(this.regCodePrefill.length() > 0){
					onRegisterClicked();
				}
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION.dsync.onAttachedToWindow: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Chooses the first screen. An unregistered device gets the register form at step 101, a
	 * registered one the Sync button at step 102, and the layout is built once. The window is
	 * flagged to keep the screen on.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			
			//show the sync form if the device is registered, the registration form otherwise
			if(!AppUtils.isRegistered(context)){
				stepIndex = 101;
				showRegisterForm = true;
			}else{
				stepIndex = 102;
				showSyncButton = true;
			}
	    	
	    	buildLayout(0, 0);
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
		}
    }
		
	
	/**
	 * Back, Home and Call return false and all other keys return true, none of them calling super.
	 * Back during step 101 or 102 also reveals the Reformat button.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL){
        	if(keyCode == KeyEvent.KEYCODE_BACK && (stepIndex == 101 || stepIndex == 102)){ //back shows the reformat button
        		this.showReformatButton = true;
        		buildLayout(0, 0);
            }
        	result = false;
        }
        return result;
    }
	
	/**
	 * Runs one step on the background thread and chains to the next. Internet access is checked
	 * before every step; if it is missing, the step fails with a message. On OK, stepIndex
	 * advances, animationTick resets, and run() calls itself until stepIndex passes 112. On a
	 * failure, or after the last step, showOutcome shows the result.
	 */
	@Override
	public void run(){
		try{
			boolean canRun = true;
			// The step's result, copied to the lastError field once the step has finished.
			String stepResult = "OK";
			if(canRun){
				if(!AppUtils.hasInternet(context)){canRun = false; stepResult = "no internet";}
			}
			// Server reachability is tested only for the two entry steps, 101 for registration and
			// 102 for sync.
			if(canRun && (stepIndex == 101 || stepIndex == 102)){
				if(!AppUtils.isServerReachable(context)){stepResult = "Err: Internet unavailable or server offline"; canRun = false;}
			}
			if(canRun){
				if(stepIndex == 101){stepResult = registerDevice();}
				else if(stepIndex == 102){stepResult = prepareExport();}
				else if(stepIndex == 103){stepResult = sendAuthFiles();}
				else if(stepIndex == 104){stepResult = zipExportFolder();}
				else if(stepIndex == 105){stepResult = sendParts();}
				else if(stepIndex == 106){stepResult = pollServerStatus();}
				else if(stepIndex == 107){stepResult = downloadParts();}
				else if(stepIndex == 108){stepResult = reassembleZip();}
				else if(stepIndex == 109){stepResult = restoreFromServer();}
				else if(stepIndex == 110){stepResult = loadIntoDatabase();}
				else if(stepIndex == 111){stepResult = clearSyncFolders();}
				else if(stepIndex == 112){stepResult = closeSync();}
			}
			
			// lastError is overwritten even on success, so after a full run it reads OK.
			this.lastError = stepResult;
			if(stepResult.equals("OK")){
				stepIndex++;
				this.animationTick = 0;
			}
			// A redraw is requested after each step, so the bar moves to the new step's share.
			handler.sendEmptyMessage(0);
			if(stepResult.equals("OK") && stepIndex <= 112){
				// Each step adds one call frame, and with twelve steps from 101 to 112 the depth
				// stays small.
				run();
			}else{
				showOutcome();
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
		}
	}
	
	
	
	/**
	 * After the last step, or a step that failed: shows the outcome with the buttons that go on
	 * from it, Close after success, Retry and Close after a failure. A server that names a newer
	 * app version gets the update prompt.
	 */
	private void showOutcome(){
		// All show flags are cleared first, so only the outcome's message and buttons are drawn.
		clearFlags();
		showProgressText = true;
		// stepIndex above 112 means closeSync succeeded; a failed step leaves stepIndex on that
		// step.
		if(stepIndex > 112){
			// The text contains success, so buildLayout shows it instead of dots; the error text
			// below contains Error for the same reason.
			progressMessage = (registrationCode.length() > 0 ? "Registration" : "Sync") + " success";
			showCloseButton = true;
			if(serverUpdated){
				// The update prompt is posted to the handler, so it is created on the handler's
				// thread and not on the background thread running this method.
				handler.post(new Runnable(){ public void run(){ showAppUpdatePrompt(); } });
			}
		}else{
			progressMessage = "Error: " + lastError;
			showRetryButton = true;
			showDoneButton = true;
		}
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Switches the dialog to the progress view and starts the background run at the current
	 * stepIndex, which onCreate sets to 102 for a registered device. registrationCode is left as
	 * it is.
	 */
	final void startSync(){
		AppUtils.log(3, "STARTING: SyncStart", context);
		try{
			dialogTitle = AppUtils.translate(context, "Please wait until complete");
			clearFlags();
			showProgressText = true;
			syncInProgress = true;
			showPercentBar = true;
			animationTick = 0;
			startBackgroundTask();
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION.SyncStart: " + ex.toString(), context);
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Reads the code field with id 100. The word serial fills the field with the device id, one
	 * fixed code opens the SMS utility, and an empty field gives a toast. Any other text becomes
	 * registrationCode and starts the run at the current stepIndex, which onCreate set to 101 for
	 * an unregistered device.
	 */
	final void onRegisterClicked(){
		try{
			if(rootDetected){
				Toast.makeText(context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
				resultCallback.onResult("[QUIT]");
				this.dismiss();
			}else{
				EditText codeInput = (EditText) findViewById(100);
				String code = codeInput.getText().toString();
				if(code.equals("serial")){
					codeInput.setText(AppUtils.getDeviceId(context));
				}else if(code.equals("nesssms123")){
					showSmsUtilDialog();
				}else if(code.length() == 0){
					Toast.makeText(context, "Reg code can't be blank", Toast.LENGTH_SHORT).show();
				}else{
					// The soft keyboard is hidden before the form is replaced by the progress
					// view.
					InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
					this.registrationCode = code;
					clearFlags();
					showProgressText = true;
					syncInProgress = true;
					showPercentBar = true;
					startBackgroundTask();
				}
			}
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION.reggo: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws the new state on the calling thread, which has to be the UI thread for the view calls,
	 * then starts a new thread running run().
	 */
	final void startBackgroundTask() {
		try{
			buildLayout(0,0);
			new Thread(this).start();
		}catch(Exception ex){
			AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
			ex.printStackTrace();				
		}
	}
}

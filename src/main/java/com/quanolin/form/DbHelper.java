/*
 * Creates and opens the app's SQLite database: onCreate runs the SCHEMA statements once, when the
 * database file is first made, and the open methods store the connection in the shared database
 * field. query, runQuery and executeBatch all use that field, so one of the open methods must run
 * before them. onUpgrade does nothing, so version 1 stays the only schema.
 */
package com.quanolin.form;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The app's SQLite database. It creates its own schema: every value is stored as text.
 */
public class DbHelper extends SQLiteOpenHelper {
	static final String NAME = "quanolinform.db";
	/**
	 * The same ten table names that SCHEMA creates, in the same order.
	 */
	static final String[] TABLES = { "tbluser", "tbluseraccess", "tblsubject", "tblsubjectdetail", "tblsubjectvisit",
			"tblsurveymedia", "tblquery", "tblqueryfield", "tblandroid3", "tblandroid6" };
	/**
	 * Columns with defaults (active '1', localnew '0') get them when an insert leaves them out.
	 */
	private static final String[] SCHEMA = {
			"create table tbluser (userid text, username text, password text, fullname text, initials text, active text)",
			"create table tbluseraccess (id text, userid text, siteid text, allowcreatequery text, allowreceivequery text, role text, expirationdate text, finalexpirationdate text, active text)",
			"create table tblsubject (subjectid text, siteid text, active text default '1', lastupdate text, localnew text default '0')",
			"create table tblsubjectdetail (subjectdetailid text, subjectid text, demofield text, demovalue text, localonly text, subjectvisitid text, lastupdate text)",
			"create table tblsubjectvisit (subjectvisitid text, subjectid text, studyvisitid text, aliasname text, itr text, scheduledstartdate text, scheduledenddate text, userscheduledate text, actualstartdate text, actualenddate text, status text, active text default '1', lastupdate text, localnew text default '0')",
			"create table tblsurveymedia (mediaid text, subjectvisitsurveyid text, pageindex text, filename text, datatype text, length text, starttime text, endtime text, deviceid text, userid text, active text default '1', lastupdate text, localnew text default '0')",
			"create table tblquery (queryid text, querytitle text, querydesc text, fromuserid text, touserid text, siteid text, subjectid text, studyvisitid text, surveyid text, subjectvisitsurveyid text, comment text, signature text, resolvestatus text, querycreatedate text, queryresolvedate text, lastdevice text, active text default '1', lastupdate text, localnew text default '0')",
			"create table tblqueryfield (queryfieldid text, queryid text, fieldname text, oldanswer text, newanswer text, comment text, signature text, lastdevice text, active text default '1', lastupdate text, localnew text default '0')",
			"create table tblandroid3 (field1 text, siteid text)",
			"create table tblandroid6 (fieldstr text, valstr text)" };

	/**
	 * Null until openReadable, openWritable, open or openDataBase has run.
	 */
	SQLiteDatabase database;

	public DbHelper(Context context) {
		// Version 1 with a null factory, which gives the default cursors.
		super(context, NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements run inside the transaction that SQLiteOpenHelper opens for onCreate.
		for (String sql : SCHEMA)
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openReadable(Context context) {
		database = getReadableDatabase();
	}

	public void openWritable(Context context) {
		database = getWritableDatabase();
	}

	public void open(Context context) {
		openWritable(context);
	}

	public void openDataBase(Context context) {
		openWritable(context);
	}

	/**
	 * Runs raw SQL with no bound arguments; the caller closes the cursor.
	 */
	public Cursor query(String sql) {
		return database.rawQuery(sql, null);
	}

	public Cursor runQuery(String sql) {
		return query(sql);
	}

	/** Runs the statements in order, in one transaction; "OK" or the error's text. */
	public String executeBatch(Vector<String> sql) {
		// All or nothing: with three statements where the second throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back the first.
		database.beginTransaction();
		try {
			for (String statement : sql)
				database.execSQL(statement);
			database.setTransactionSuccessful();
			// The commit happens in the finally block, after this return value is computed.
			return "OK";
		} catch (Exception e) {
			return "error: " + e;
		} finally {
			database.endTransaction();
		}
	}

	public void closeDataBase() {
		// Closes the open connection; the database field still holds it afterwards.
		close();
	}
}

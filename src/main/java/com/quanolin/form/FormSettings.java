package com.quanolin.form;

import android.graphics.Color;

/**
 * Colours and layout choices that the dialogs read. FormState extends it, so the session state can be
 * handed to any dialog as its theme.
 */
public class FormSettings {
	public int backgroundColor = Color.WHITE;
	public int textColor = Color.BLACK;
	public int buttonTextColor = Color.BLACK;
	public int labelColor = Color.BLACK;
	public int messageColor = Color.rgb(0, 0, 160);
	/** A drawable id; 0 keeps the platform's button. */
	public int buttonBackground = 0;
	public boolean wideLayout = false;
	/** Compact dialogs use wider labels. */
	public boolean compact = false;
	/** The site the user works in. */
	public String siteId = "";
	/** Added to the system time wherever the app reads "now" (mock time). */
	public int timeOffsetMinutes = 0;
	/** What a form is opened for: 100 data entry, 101 choosing the fields of a query, 103 answering a query. */
	public int questionType = 100;
	/** Large dialogs: the keypad takes most of the width. */
	public boolean largeLayout = false;
}

/*
 * Static wrappers around XabCodec's XAB and XML conversions that catch any exception, log it and
 * return a fallback instead: "-1" for the string forms and false for the file forms. convertToXab
 * derives the output path from the input path.
 */
package com.quanolin.form;

import android.content.Context;

public class XabConverter {
   
	public XabConverter() {
		super();
	}
	
	public static String toXmlString(Context context, String srcPath) {
		String xml = "-1";
		try {
			xml = XabCodec.xabToXmlString(context, srcPath);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.Xab2XmlAsString: " + e.toString(), context);
			e.printStackTrace();
		}
		return xml; 
	}
	
	public static boolean toXmlFile(Context context, String srcPath, String destPath) {
		boolean ok = false;
		try {	
			ok = XabCodec.xabToXmlFile(context, srcPath, destPath);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return ok;
	}
	
	public static String toXabString(Context context, String srcPath) {
		String xml = "-1";
		try {
			xml = XabCodec.xmlToXabString(context, srcPath);
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return xml;
	}

	public static boolean toXabFile(Context context, String srcPath, String destPath) {
		boolean ok = false;
		try {
			if (XabCodec.xmlToXabFile(context, srcPath, destPath)) {
				ok = true;
			}
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return ok;
	}
	
	public static boolean convertToXab(Context context, String xmlfile) {
		boolean ok = false;
		try {
			// String.replace changes every ".xml", so "a.xml.xml" becomes "a.xab.xab"; a path
			// without ".xml" is passed unchanged as both source and destination.
			ok = toXabFile(context, xmlfile, xmlfile.replace(".xml", ".xab"));
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return ok;
	}
}

/*
 * Stores the Default activity given at construction and adds no behaviour of its own.
 */
package com.quanolin.form;

class DefaultBaseTask extends com.a.a.c.a {
	final Default activity;
	DefaultBaseTask(Default mainActivity) {
		activity = mainActivity;
	}
}

/*
 * Checked exception that carries only a message and adds no behavior.
 */
package com.quanolin.form;

@SuppressWarnings("serial")
public class ConfigException extends Exception {
	public ConfigException(String message) {
		super(message);
	}
}

package com.quanolin.form;

/**
 * The whole session state of the running app: who is logged in, which study, site, subject, visit and
 * form are open, and which screen comes next.
 */
public class FormState extends FormSettings {
}

package com.quanolin.form;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Runs the JavaScript of form triggers ("JS#..." values) with Mozilla Rhino, in interpreted mode,
 * since Android can't load the classes Rhino would otherwise generate.
 */
public class JsEvaluator {
	/** Runs the script in a fresh scope; its last value as text ("undefined" when it has none). */
	public static String evaluate(String js) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			Object result = cx.evaluateString(scope, js, "trigger", 1, null);
			return Context.toString(result);
		} finally {
			Context.exit();
		}
	}
}

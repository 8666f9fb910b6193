package com.quanolin.form;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Does FormView's work on the UI thread. FormView.run posts message 0 after each step of handling a
 * touch, and the view's touchStage tells how far the handling has got: 1 once hitCheck has taken the
 * touch, 2 once an answer has been stored, 3 or more once the triggers have run. A cancelled editor
 * adds 2 and so skips the triggers. A "[NAVCOMMAND]" queued in queuedActions ends the handling at once.
 */
class UiHandler extends Handler {
	final FormView view;

	UiHandler(FormView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 0) {
			AppUtils.log(3, "UiHandler: unknown message " + msg.what, FormView.context);
			return;
		}
		try {
			boolean navigation = view.queuedActions.containsKey("[NAVCOMMAND]");
			if (view.touchStage == 1 && !navigation) {
				// the tapped fields: an editor opens, or the touchStage moves on
				view.handleHitFields("UiHandler");
			} else if (view.touchStage == 2 && !navigation) {
				// an answer changed: run the triggers, which move the touchStage on; a web call's
				// answer runs them as the multi-answer web call does, starting no web call
				view.processTriggers(!view.webCallAnswer);
			} else {
				finish();
			}
		} catch (Exception e) {
			AppUtils.log(3, "EXCEPTION.UiHandler: " + e.toString(), FormView.context);
			e.printStackTrace();
		}
	}

	/**
	 * Acts on the markers the touch queued in queuedActions, then redraws the page (which sets touchStage
	 * back to 0). Codes: [NAVCOMMAND] 800 go to state.pageIndex, 810 next page, 815 previous page,
	 * 805 required fields missing, 825 form complete, 899 complete and go on to the next form; 830
	 * another visit form was opened; [REQUESTOPENFORMNAVIGATOR] and [OBJTYPE_1_BEHAVE_26] ask for
	 * the form navigator and the barcode scanner.
	 */
	private void finish() {
		Integer navCommand = (Integer) view.queuedActions.get("[NAVCOMMAND]");
		boolean complete = (navCommand != null && (navCommand == 825 || navCommand == 899))
				|| view.queuedActions.containsKey("[CAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]")
				|| view.queuedActions.containsKey("[notCAUGHTADDNEWGETTINGCOMPLETEDNEEDTOAUTOCLOSE]");
		boolean reload = view.queuedActions.containsValue(830) || view.queuedActions.containsKey("[OBJTYPE_5_BEHAVE_11]");
		boolean navigator = view.queuedActions.containsKey("[REQUESTOPENFORMNAVIGATOR]");
		boolean barcode = view.queuedActions.containsKey("[OBJTYPE_1_BEHAVE_26]");
		view.queuedActions.clear();
		view.webCallAnswer = false;

		if (complete) {
			// 100: the next incomplete form is open; 101, 102 and 103 close the visit
			int result = view.submitForm();
			if (result == 100) {
				view.touchStage = 0;
				view.sendFragmentAction();
			} else if (result > 100) {
				view.sendSaveCloseSignal(result);
			} else {
				view.onNavigationRedraw();
			}
			return;
		}
		if (reload) {
			view.touchStage = 0;
			view.sendFragmentAction();
			return;
		}
		if (navCommand != null && navCommand == 805) {
			// stay on the page and outline the required fields that are still empty
			view.drawBasicForm(FormView.context, "", "UiHandler.validation", true, false, false, true);
			view.touchStage = 0;
			view.sendUndim();
		} else {
			view.onNavigationRedraw();
		}
		if (navigator) {
			view.requestNavigator();
		}
		if (barcode) {
			view.startBarcodeScanner();
		}
	}
}

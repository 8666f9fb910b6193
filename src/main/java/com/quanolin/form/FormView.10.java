package com.quanolin.form;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * View that draws the form, routes touches to freehand drawing or hit checks, and passes actions
 * to the FormHooks listener as bracketed strings.
 */
public class FormView extends View implements Runnable
{
    private Canvas canvas;
    private Handler uiHandler = new UiHandler(this);
    FormState state;
    private Paint defaultPaint;
    private Path clipPath = new Path();
    private String lastTouchId;
    private float anchorX;
    private float touchX;
    private float touchY;
    private float scrollOffset = 0;
    static Context context;
    private LinkedHashMap hitZones = new LinkedHashMap();
    LinkedHashMap drawnZones = new LinkedHashMap();
    public Vector allControls;
    public Vector activeControls;
    private float startX = 0;
    private String debugText;
    public int index = 0;
    private int displayMode = 2;
    private FreehandDrawing drawing;
    private Bitmap bitmap = null;
    private ValueMaps currentPage = null;
    private FormHooks hooks;
    SurveyLoader form = null;
    int hookResult = 100;
    private boolean instructionsEnabled = false;
    private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    private String fastMode = "";
    boolean dirty = false;
    private int touchThrottle = 0;
    private String barcodeKey = "";
    private String barcodeValue = "";
    public boolean busy = false;
    private Resources resources;
    public void startAlert(String title, String msg)
    {
        AppUtils.log(3, "STARTING: StartAlert, alertmsg: " + msg, context);
        // Script evaluation comes before token expansion, so tokens returned by the script are
        // expanded too.
        if(title.startsWith("JS#"))
            title = evalJavascript(title, false, "StartAlert");
        if(title.contains("-|-"))
        {
            title = AppUtils.expandTokens(context, title, state, false, form, currentPage);
        }
        if(msg.startsWith("JS#"))
            msg = evalJavascript(msg, false, "StartAlert");
        if(msg.contains("-|-"))
        {
            msg = AppUtils.expandTokens(context, msg, state, false, form, currentPage);
        }
        int theme = AppUtils.dialogTheme(state, 0, true, false);
        final MessageDialog dialog = new MessageDialog(context, theme, new DialogListener(this), state);
        dialog.widthPx = Math.round(anchorX);
        dialog.title = title;
        dialog.message = msg;
        dialog.setOnCancelListener(new CancelListener3(this));
        dialog.show();
    }
    protected void sendUndim()
    {
        try
        {
            // Until a listener is set, hooks is null, so dispatch throws and the exception is only
            // logged.
            hooks.dispatch(this, "[UNDIM]");
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void stopAudio()
    {
        try
        {
            hooks.dispatch(this, "[STOPAUDIO]");
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    public void switchFromFormMenu(String formId, String menuItem)
    {
        AppUtils.log(1, "STARTING: XSVSSwitchFromFormMenu", context);
        try
        {
            if(AppUtils.switchForm(state, "", formId, context, "XSVSSwitchFromFormMenu"))
            {
                AppUtils.log(3, "SWITCH GOOD!", context);
                AppUtils.readModeFlag(context, state).equals("1");
                // After a successful switch a redraw is requested and saveNeeded cleared before
                // the fragment action is sent; a failed switch changes no state.
                state.menuSwitchDone = true;
                state.menuSwitchFailed = false;
                state.redrawNeeded = true;
                state.saveNeeded = false;
                sendFragmentAction();
            }
            else
            {
                AppUtils.log(3, "SWITCH BAD", context);
            }
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void startBarcodeScanner()
    {
        try
        {
            hooks.dispatch(this, "[BARCODESCANNER]");
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION.180102: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

  public void startInitialSetup(Context context)
  {
    AppUtils.log(3, "STARTING: InitialStartup", context);
    try
    {
        drawBasicForm(context, "", "InitialStartup", true, false, false, false);
        if(fastMode.equals("1"))
        {}
        else
        {
            if(instructionsEnabled)
            {
                if(state.pageIndex.equals("0"))
                {
                    // The drawable-pages instructions are dispatched once per state, and only on
                    // page "0".
                    if(state.builtinPagesShown == false)
                    {
                        state.builtinPagesShown = true;
                        hooks.dispatch(this, "[BUILTIN_INSTRUCT_DRAWABLEPAGES]");
                    }
                }
            }
            if(AppUtils.isAudioPromptNeeded(context, state))
            {
                if(state.pageIndex.equals("0"))
                    hooks.dispatch(this, "[BUILTIN_INSTRUCT_AUDIORECORD]");
            }
        }
        // index is set to 1 before the thread posts message 0.
        index = 1;
        new Thread(this).start();
    }
    catch(Exception ex)
    {
      AppUtils.log(3, "EXCEPTION.InitialStartup: " + ex.toString(), context);
      ex.printStackTrace();
    }
  }
  public void autoDocument(Activity a)
  {
      AppUtils.log(3, "STARTING: AutoDocumentator", context);
      try
      {
       int totalPages = state.pageCount;
       String stem = AppUtils.buildFileStem(context, state, state.formName, "");
       // Slashes are removed so stem stays a single file name inside cm.
       stem = stem.replace("/","");
       // pageIndex must be numeric here; otherwise parseInt throws and nothing is written.
       int pg = Integer.parseInt(state.pageIndex);
           AppUtils.log(3, "auto.now loading page: " + pg, context);
           Thread.sleep(250);
           String cm = AppUtils.storageDir(context, false);
           cm +=  "/" + state.folderName;
           AppUtils.makeDirs(context, cm);
           String unan = cm + "/" + stem + "_unannotated_pg" + AppUtils.padNumber(String.valueOf((pg+1))) + ".png";
           String ann = cm + "/" + stem + "_annotated_pg" + AppUtils.padNumber(String.valueOf((pg+1))) + ".png";
           String dmp =  cm + "/" + stem + "_strings_pg" + AppUtils.padNumber(String.valueOf((pg+1))) + ".txt";
           // File numbers are 1-based, so page pg is written as pg + 1, and the page counts as
           // done when the annotated image for pg + 2 exists. With pg 2 the files use number 3 and
           // the check looks for 4.
           String exists = cm + "/" + stem + "_annotated_pg" + AppUtils.padNumber(String.valueOf((pg+2))) + ".png";
           if(AppUtils.fileExists(exists))
           {
              AppUtils.log(3, "this page is already done and okay, so skip it", context);
           }
           else
           {
               // Any earlier output for this page is removed before it is generated again.
               if(AppUtils.fileExists(unan))
                   (new File(unan)).delete();
               if(AppUtils.fileExists(ann))
                   (new File(ann)).delete();
               if(AppUtils.fileExists(dmp))
                   (new File(dmp)).delete();
               state.pageIndex = String.valueOf(pg);
               // The page is drawn unannotated, then annotated, and each is captured from the
               // window's root view after a pause following the redraw.
               state.annotated = false;
               AppUtils.log(3, "auto.bmp1 generating", context);
               drawBasicForm(context, "", "AutoDocumentator.pg" + String.valueOf(pg), true, true, false, false);
               Thread.sleep(750);
               Bitmap unannotated = captureView(a.getWindow().getDecorView().getRootView());
               Thread.sleep(250);
               state.annotated = true;
               AppUtils.log(3, "auto.bmp2 generating", context);
               drawBasicForm(context, "", "AutoDocumentator.pg" + String.valueOf(pg), true, false, false, false);
               Thread.sleep(750);
               Bitmap annotated = captureView(a.getWindow().getDecorView().getRootView());
               Thread.sleep(250);
               File f_unan;
               File f_ann;
               f_unan = new File(unan);
               f_ann = new File(ann);
               f_unan.createNewFile();
               f_ann.createNewFile();
               ByteArrayOutputStream blob_unan = new ByteArrayOutputStream();
               ByteArrayOutputStream blob_ann = new ByteArrayOutputStream();
               AppUtils.log(3, "auto.bmp1 compressing", context);
               // PNG is lossless, so the quality argument 0 has no effect on the output.
               unannotated.compress(Bitmap.CompressFormat.PNG, 0, blob_unan);
               Thread.sleep(750);
               AppUtils.log(3, "auto.bmp2 generating", context);
               annotated.compress(Bitmap.CompressFormat.PNG, 0, blob_ann);
               Thread.sleep(750);
               byte[] bitmapdata;
               byte[] bytearray;
               bitmapdata = blob_unan.toByteArray();
               bytearray = blob_ann.toByteArray();
               FileOutputStream fos_unan;
               FileOutputStream fos_ann;
               fos_unan = new FileOutputStream(f_unan);
               fos_ann = new FileOutputStream(f_ann);
               AppUtils.log(3, "auto.bmp1 writing", context);
               fos_unan.write(bitmapdata);
               Thread.sleep(500);
               fos_unan.flush();
               fos_unan.close();
               Thread.sleep(500);
               AppUtils.log(3, "auto.bmp2 writing", context);
               fos_ann.write(bytearray);
               Thread.sleep(500);
               fos_ann.flush();
               fos_ann.close();
               AppUtils.log(3, "auto.writing string dump", context);
               AppUtils.writeDump(context, debugText, dmp, false, false);
               AppUtils.log(3, "vfn.auto.all done", context);
               // pendingSave is cleared only after both images and the dump are written.
               state.pendingSave = null;
           }
      }
      catch(Exception ex)
      {
        AppUtils.log(3, "EXCEPTION.AutoDocumentator: " + ex.toString(), context);
        ex.printStackTrace();
      }
  }
    public Bitmap getbitmap()
    {
         return bitmap;
    }
    //count the number of freehand strokes in the current drawing
    public int getStrokeCount()
    {
        try
        {
            // No drawing counts as zero strokes.
            if(drawing != null)
                return drawing.strokes.size();
            else
                return 0;
            }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
            return 0;
        }
    }
    public void undoLastStroke()
    {
       try
       {
          // The drawing is deactivated before its draw string is sent and the form redrawn; a null
          // drawing ends in the catch.
          drawing.setActive(false);
          AppUtils.sendDrawSignal("[DRAW" + state.pageIndex + "]", drawing.toDrawString(), state, context, true, "UndoLastSignatureFreehandStroke");
          drawBasicForm(context, "", "UndoLastSignatureFreehandStroke", true, false, false, false);
        }
        catch(Exception ex)
        {
           AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
           ex.printStackTrace();
        }
    }
    protected void onNavigationRedraw()
    {
        AppUtils.log(3, "STARTING: Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
        try
        {
            // Fast mode, or no audio prompt, goes straight to the finisher; otherwise only the
            // hook is dispatched.
            if(fastMode.equals("1"))
            {
                finishNavigationRedraw();
            }
            else if(AppUtils.isAudioPromptNeeded(context, state))
                hooks.dispatch(this, "[FORM_ACTION_BASIC_NAVIGATION_HOOK_BEFORE_SCREEN_REDRAW]");
            else
                finishNavigationRedraw();
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void finishNavigationRedraw()
    {
        AppUtils.log(3, "STARTING: Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher", context);
        try
        {
            // The quick save runs only when saveState is 105. Check, verify and commit run in
            // order, each only if the previous one returned true, so check stays false from the
            // first failure.
            if(state.saveState == 105)
            {
                long now = SystemClock.uptimeMillis();
                boolean check = false;
                check = AppUtils.quickSaveCheck(context, state);
                if(check)
                {
                      check = AppUtils.quickSaveVerify(context, state);
                      if(check)
                      {
                            check = AppUtils.quickSaveCommit(context, state);
                            if(!check)
                            {
                                AppUtils.log(3, "EXCEPTION at c.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
                            }
                      }
                      else
                      {
                          AppUtils.log(3, "EXCEPTION at b3.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
                      }
                }
                else
                {
                    AppUtils.log(3, "EXCEPTION at a.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", context);
                }
                // The elapsed time is logged whether or not the save passed.
                long diff = SystemClock.uptimeMillis() - now;
                AppUtils.log(3, "QuickSave took: " + String.valueOf(diff), context);
                if(!check)
                    AppUtils.log(3, "EXCEPTION.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher.savepassed=false", context);
            }
            // The form is redrawn and undimmed whether or not the save succeeded.
            drawBasicForm(context, "", "TOUCH_PROCESS_MODE==3 . form action resolve rec prev page", true, false, true, false);
            index = 0;
            sendUndim();
        }
        catch(Exception ex)
        {
           AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
           ex.printStackTrace();
        }
    }
    protected void sendSaveCloseSignal(int whatToDo)
    {
        AppUtils.log(3, "STARTING: SendSignalForSaveClose, whattodo: " + whatToDo, context);
        try
        {
            // For example, whatToDo 2 sends "[SAVECLOSE]|2".
            hooks.dispatch(this, "[SAVECLOSE]|" + whatToDo);
        }
        catch(Exception ex)
        {
          AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
          ex.printStackTrace();
        }
    }
    public void refreshView(boolean data)
    {
        try
        {
            completeBasicResolution(data);
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    public void sendBarcodeResult(String data)
    {
        AppUtils.log(3, "STARTING: SendBarcodeResultToVFN", context);
        try
        {
            // "[CANCEL]" clears the pending pair and redraws without a hit check.
            if(data.equals("[CANCEL]"))
            {
                barcodeKey = "";
                barcodeValue = "";

                drawBasicForm(context, "", "SendBarcodeResultToVFN.Canceled", true, false, false, false);
                index = 0;
            }
            else
            {
                // An empty key defaults to "ness_barcode", the key isBarcodeCaptured looks for on
                // the current page.
                if(barcodeKey.length() == 0)
                    barcodeKey = "ness_barcode";
                barcodeValue = data;
                // The fixed point (100, 100) is used instead of a touch position; the pair is
                // stored before the call.
                hitCheck(canvas, 100, 100);
            }
        }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.SendBarcodeResultToVFN: " + ex.toString(), context);
           ex.printStackTrace();
         }
    }
    public void webCallFinalResult(String key, String value, boolean online)
    {
        AppUtils.log(3, "STARTING: WebCallFinalResult, " + key + ", " + value, context);
        try
        {
            // A failure to record the trace entry is ignored so it cannot stop the result from
            // being applied.
            state.traceLog.add("<font color=#660000>TriggerExecuting: WebCallFinalResult: " + key + ", " + value);
        }
        catch(Exception ex)
        {
        }
        try
        {
            state.webCallKey = "";
            state.webCallData = "";
            state.webCallValue = "";
            // Offline, the alert is shown, index advances and the thread posts message 0 to
            // uiHandler.
            if(!online)
            {
                startAlert("Internet required", "This button needs to make a request to the server, please connect to the internet and try again.");
                index++;
                new Thread(this).start();
            }
            else if(key.contains(",") && !key.endsWith(","))
            {
                // -- two web calls answered at once, apply each pair
                if(value.contains(",") && !value.endsWith(","))
                {
                    // Only the first two parts of key and value are used, matched by position: key
                    // "a,b" with value "1,2" applies a=1 and b=2.
                    applyWebCallResult(key.split(",")[0], value.split(",")[0], false, true);
                    applyWebCallResult(key.split(",")[1], value.split(",")[1], false, true);
                }
                else if(value.length() == 0)
                {
                    // An empty value gives both keys an empty result.
                    applyWebCallResult(key.split(",")[0], "", false, true);
                    applyWebCallResult(key.split(",")[1], "", false, true);
                }
                else
                {
                    AppUtils.log(3, "EXCEPTION.WebCallFinalResult.unexpected multi webcall return: " + value, context);
                }
                processTriggers(false);
            }
            else
            {
                // A single result reuses the barcode fields: index and drawnZones are reset and
                // the pair is stored before hitCheck runs at the fixed point (100, 100).
                index = 0;
                drawnZones.clear();
                barcodeKey = key;
                barcodeValue = value;
                hitCheck(canvas, 100, 100);
            }
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION.WebCallFinalResult: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    protected void sendFragmentAction()
    {
        AppUtils.log(3, "STARTING: SendSignalForFragAction", context);
        try
        {
            hooks.dispatch(this, "[FRAGACTION]");
        }
        catch(Exception ex)
        {
          AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
          ex.printStackTrace();
        }
    }

    public boolean isBarcodeCaptured()
    {
         AppUtils.log(3, "STARTING: StartDialogCamera", context);
         try
         {
             // Finding ness_barcode on the current page clears barcodeKey; a null currentPage ends
             // in the catch and returns false.
             if(currentPage.entriesB.containsKey("ness_barcode"))
             {
                barcodeKey = "";
                return true;
             }
             else
                return false;
         }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.StartDialogCamera: " + ex.toString(), context);
           ex.printStackTrace();
           return false;
         }
    }
    
 @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            // The canvas passed in is not used; forceDraw does the drawing.
            forceDraw();
        }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.onDraw: " + ex.toString(), context);
           ex.printStackTrace();
         }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
        // A hookResult of 0 ignores every touch while still reporting it as consumed.
        if(hookResult == 0)
        {
        }
        else
        {
            boolean gestureState = false;
            // Freehand input needs navMode 100, instructions enabled, an unblocked drawing and
            // fast mode off. drawing must be non-null whenever navMode is 100 and instructions are
            // enabled, or the touch ends in the catch below.
            if(state.navMode == 100 && instructionsEnabled == true)
            {
                if(drawing.blocked)
                    gestureState = false;
                else
                    gestureState = true;
                if(fastMode.equals("1"))
                    gestureState = false;
            }
            float val_x, val_y;
            // When dirty is set the touch is turned into form space: x is heightPx minus the
            // scaled screen Y, and y is the scaled screen X. With heightPx 1000, scale 2 and a
            // touch at (100, 50), val_x is 1000 - 100 = 900 and val_y is 200.
            if(dirty)
            {
                 val_x = state.heightPx - event.getY() * state.scale;
                 val_y = event.getX() * state.scale;
            }
            else
            {
                val_x = event.getX() * state.scale;
                val_y = event.getY() * state.scale;
            }
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchX = val_x;
                    touchY = val_y;
                    startX = val_x;
                    scrollOffset = val_y;
                    if(gestureState)
                    {
                        drawing.begin(val_x, val_y);
                        // Extending by one pixel right after begin means a stroke started by a
                        // plain tap never holds just one point.
                        drawing.extendStroke(val_x + 1, val_y + 1, true);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(gestureState)
                    {
                        drawing.extendStroke(val_x, val_y, false);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    //throttle to prevent duplicate events from being processed
                    if(touchThrottle > 0)
                    {
                       AppUtils.log(3, "MOTION_TOUCH_THROTTLER decrementing: " + touchThrottle, context);
                       touchThrottle--;
                       // A throttled release still reaches the touchX/touchY update after the
                       // switch.
                       break;
                    }
                    if(!fastMode.equals("1") && instructionsEnabled == true && AppUtils.isAudioPromptNeeded(context, state))
                    {
                        // No recording prompt on page "0" or on the last numeric page: with
                        // pageCount 5, page "4" gives 4 + 1 >= 5.
                        boolean nonLast = true;
                        if(state.pageIndex.equals("0"))
                            nonLast = false;
                        else if(AppUtils.isNumericPage(state.pageIndex))
                        {
                            if(Integer.parseInt(state.pageIndex)+1 >= state.pageCount)
                                nonLast = false;
                        }
                        if(nonLast == true)
                            promptRecordingToast();
                    }
                    boolean hitControl = false;
                    // hitControl ends up true only when a stroke was committed outside every
                    // active control; that case is handled as drawing, and every other release
                    // goes to hitCheck.
                    if(gestureState)
                    {
                        drawing.commitStroke();
                        if(!isStrokeInActiveControl())
                            hitControl = true;
                    }
                    //check for touch interaction
                    if(hitControl == false)
                    {
                        AppUtils.log(3, "HITCHECK MARKER, MOTION_TOUCH_THROTTLER=3", context);
                        // The next three ACTION_UP events are swallowed by the throttle at the top
                        // of this case; ACTION_DOWN and ACTION_MOVE are never throttled.
                        touchThrottle = 3;
                        hitCheck(canvas, val_x, val_y);
                        if(gestureState)
                            drawing.setActive(false);
                        else
                            invalidate();
                    }
                    else   // -- freehand stroke drawn on the form
                    {
                        if(gestureState)
                        {
                            // Erase mode lasts for one stroke: after the stroke is removed the
                            // drawing is re-sent and the mode switched back off.
                            if(state.eraseMode)
                            {
                                drawing.undoStroke(state, hitZones, true, "a.VFN.onTouchEvent");  //remove last stroke
                                drawing.setActive(true);
                                state.eraseMode = false;
                                AppUtils.sendDrawSignal("[DRAW" + state.pageIndex + "]", drawing.toDrawString(), state, context, true, "Erase Freehand Stroke"); //re-save
                                drawBasicForm(context, "", "Erase Freehand Stroke", true, false, false, false);
                                Toast.makeText(context, "(back to regular drawing mode)", Toast.LENGTH_SHORT).show();
                                updateEraserIcon();
                            }
                            else
                            {
                                // When undoStroke returns true only a redraw follows; otherwise
                                // the stroke stays, the drawing is re-sent and saveState moves to
                                // 105 unless it is already 105 or 110.
                                if(drawing.undoStroke(state, hitZones, true, "b.VFN.onTouchEvent"))  //remove last stroke
                                  drawBasicForm(context, "", "ontouchevent to undo last invalid free flow stroke on form", true, false, false, false);
                                  else
                                {
                                    AppUtils.sendDrawSignal("[DRAW" + state.pageIndex + "]", drawing.toDrawString(), state, context, true, "onTouchEvent"); //re-save
                                    //--quick save
                                    if(state.saveState == 110 || state.saveState == 105)
                                    {
                                        //do nothing    --only need to mark dirty
                                    }
                                    else
                                    {
                                        AppUtils.log(3, "onTouchEvent.flag set to dirty", context);
                                        // 105 is the value finishNavigationRedraw checks before it
                                        // runs the quick save.
                                        state.saveState = 105;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Other actions return before touchX and touchY are updated.
                default:
                    AppUtils.log(1, "action_default", context);
                    return true;
            }
            touchX = val_x;
            touchY = val_y;
        }
        }
         catch(Exception ex)
         {
           AppUtils.log(3, "EXCEPTION.onTouchEvent: " + ex.toString(), context);
           ex.printStackTrace();
         }
        return true;
    }
    @Override
    public void run() {
        try
        {
            // This thread only posts message 0; the work is done by UiHandler.
            uiHandler.sendEmptyMessage(0);
        }
        catch(Exception ex)
        {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }
    /**
     * Every dispatch in this class goes to this listener.
     */
    public void setOnUserActionListener(FormHooks l)
    {
        hooks = l;
    }
}

package com.quanolin.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Vector;

// FormView: the view that draws the form and handles its touch navigation.

public class FormView extends View implements Runnable {

    private void sliderEngage(String value, Element controlview) {

        boolean orientation = true;

        AppUtils.log(3, "STARTING: TextBox_Mode_Slider1_Engage", context);

        try {

            String controlX = (String) controlview.attributes.get("x");
            String controlY = (String) controlview.attributes.get("y");
            String controlWidth = (String) controlview.attributes.get("width");
            String controlHeight = (String) controlview.attributes.get("height");
            String minval = (String) controlview.attributes.get("minval");
            String maxval = (String) controlview.attributes.get("maxval");
            // The step size comes from the "maxlen" attribute.
            String granularity = (String) controlview.attributes.get("maxlen");

            // If any slider attribute is missing, the touch becomes a cancel rather than a value.
            if (!(AppUtils.isSet(controlX) && AppUtils.isSet(controlY) && AppUtils.isSet(controlWidth) && AppUtils.isSet(controlHeight) && AppUtils.isSet(minval) && AppUtils.isSet(maxval) && AppUtils.isSet(granularity))) {

                AppUtils.log(3, "EXCEPTION: slider not defined as expected", context);

                navigationEngage("[CANCEL]");

            } else {

                int totalrange = 0;

                // A taller-than-wide control is vertical; a square one counts as horizontal.
                if (Integer.parseInt(controlHeight) > Integer.parseInt(controlWidth)) {
                    totalrange = Integer.parseInt(controlHeight);
                    orientation = false;
                } else {
                    totalrange = Integer.parseInt(controlWidth);
                    orientation = true;
                }

                float touchconstant = 0f;

                if (orientation) {
                    touchconstant = Math.round(touchX) - Integer.parseInt(controlX);
                } else {
                    touchconstant = Math.round(touchY) - Integer.parseInt(controlY);
                }

                float touchoffset = touchconstant / ((float) totalrange);

                float range = 0f;

                String floatval = "";

                // Starting at 1.0 means only a step within 1.0 of the touch offset is chosen; if
                // none is, floatval stays "" and navigationEngage receives an empty string.
                float lastval = 1.0f;
                float diff = 0f;

                float minvalfloat = Float.parseFloat(minval);
                float maxvalfloat = Float.parseFloat(maxval);
                int granularint = Integer.parseInt(granularity);
                LinkedHashMap variables = new LinkedHashMap<String, String>();

                // pick the step value closest to the touch position; vertical sliders run from max at the top
                int ninja = (int) minvalfloat;
                // Each step is scaled against maxval alone, and the closest one wins. Example:
                // x=100, width=200, touch at 150 gives offset 0.25; with min 0, max 10, step 2 the
                // fractions are 0, 0.2, 0.4…, so "2" is chosen. On a tie the strict > keeps the
                // lower step.
                while (ninja <= (int) maxvalfloat) {

                    if (orientation) {
                        range = (float) ninja / (float) maxvalfloat;
                    } else {
                        range = (float) (maxvalfloat - ninja) / (float) maxvalfloat;
                    }
                    diff = Math.abs(range - touchoffset);

                    if (lastval > diff) {
                        floatval = String.valueOf(ninja);
                        lastval = diff;
                    }
                    ninja += granularint;
                }
                navigationEngage(floatval);
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }

    }

    private void completeBasicResolution(boolean skipDoAfterOnTouch) {
        AppUtils.log(3, "STARTING: DialogFormCompleteBasicResolution", context);

        try {
            // xpageindex is kept as a string; a non-numeric value throws and is only logged.
            state.xpageindex = String.valueOf(Integer.parseInt(state.xpageindex) + 1);

            state.pendingSave = false;
            state.navBlocked = false;
            if (skipDoAfterOnTouch) {
                state.navRequired = false;
                state.redrawNeeded = false;
            } else {
                state.navRequired = true;
                state.redrawNeeded = true;
            }

            AppUtils.log(3, "navcommand.f170816", context);

            // Same completion code 825 as the last-page path in handleNavTap, recorded before
            // continueNavigation is called.
            drawnZones.put("[NAVCOMMAND]", 825);

            continueNavigation();

        } catch (Exception ee) {
            AppUtils.log(3, "EXCEPTION170816ccc: " + ee.toString(), context);
            ee.printStackTrace();
        }
    }

    private boolean handleNavTap(Canvas xcanvas, float xpointx, float xpointy) {
        boolean headlessRun = true;

        try {
            String configrYN = (String) form.surveyAttributes.get("excludenextlast");
            if (configrYN == null) {
                configrYN = "0";
            }

            // The tap must fall in the left or right strip, between navZoneY-navZoneHeight and
            // navZoneY; excludenextlast "1" turns both strips off, and a missing value is treated
            // as "0".
            boolean centralViewTap = !configrYN.equals("1") && (xpointx >= 0 && xpointx <= state.navZoneWidth || xpointx >= (state.viewWidth - state.navZoneWidth) && xpointx <= state.viewWidth)
                    && xpointy >=
                    ((state.navZoneY) - (state.navZoneHeight)) && xpointy <= (state.navZoneY);

            // On page "0" a tap in the left strip is ignored, so there is no step back from the
            // first page.
            if (centralViewTap && (!state.xpageindex.equals("0") || !(xpointx <= state.navZoneWidth))) {

                AppUtils.log(3, "nav hit, current pageindex is " + state.xpageindex, context);

                // The left half of the view means previous page and the right half means next
                // page.
                if (xpointx < state.viewWidth / 2) {

                    AppUtils.log(3, "Nav.Branch.1", context);

                    state.pendingSave = false;
                    state.navBlocked = false;
                    state.navRequired = true;
                    state.redrawNeeded = false;

                    AppUtils.log(3, "navcommand.a", context);

                    drawnZones.put("[NAVCOMMAND]", 815);

                    AppUtils.log(3, "PREV PAGE", context);

                    int offset = -1;
                    int buffer = 0;

                    // step back over missing pages, but not before the first page
                    while (AppUtils.pageExists(context, state, Integer.parseInt(state.xpageindex) + offset) == 0
                            && Integer.parseInt(state.xpageindex) + offset >= 1) {

                        // The counter only logs once it reaches 50; it never ends the loop.
                        if (buffer >= 50) {
                            AppUtils.log(2, "while.j", context);
                        }

                        buffer++;
                        offset--;
                    }

                    state.xpageindex = String.valueOf(Integer.parseInt(state.xpageindex) + offset);
                    continueNavigation();


                } else {

                    if (!(Integer.parseInt(state.xpageindex) == (state.pageCount - 1))) {

                        AppUtils.log(3, "NEXT PAGE", context);

                        state.pendingSave = false;
                        state.navBlocked = false;
                        state.navRequired = true;
                        state.redrawNeeded = false;

                        AppUtils.log(3, "navcommand.d", context);

                        drawnZones.put("[NAVCOMMAND]", 810);

                        int offset = 1;
                        int buffer = 0;

                        // step forward over missing pages
                        while (AppUtils.pageExists(context, state, Integer.parseInt(state.xpageindex) + offset) == 0) {

                            if (buffer >= 50) {
                                AppUtils.log(2, "while.k", context);
                            }

                            buffer++;
                            offset++;
                        }

                        if (Integer.parseInt(state.xpageindex) + offset >= state.pageCount) {

                            AppUtils.log(3, "INTERCEPT PAGE LIMIT EXCEEDED", context);

                            // With dirty fields and no skip flag, the index moves to the
                            // out-of-range index; otherwise it moves only one step and completion
                            // code 825 is recorded.
                            if (dirtyFields.size() > 0 && !AppUtils.getSkipFlag(context, state).equals("1")) {

                                AppUtils.log(3, "orig xpageindex: " + state.xpageindex, context);
                                state.xpageindex = String.valueOf(Integer.parseInt(state.xpageindex) + offset);
                                AppUtils.log(3, "new xpageindex: " + state.xpageindex, context);

                            } else {

                                AppUtils.log(3, "orig xpageindex: " + state.xpageindex, context);
                                state.xpageindex = String.valueOf(Integer.parseInt(state.xpageindex) + 1);
                                AppUtils.log(3, "new xpageindex: " + state.xpageindex, context);

                                // 105 is set only when the flag is not already 110 or 105, so an
                                // existing 110 is kept.
                                if (state.eventFlag != 110 && state.eventFlag != 105) {
                                    AppUtils.log(3, "onTouchEvent.flag set to dirty", context);
                                    state.eventFlag = 105;
                                }

                                state.navRequired = true;
                                state.redrawNeeded = true;

                                AppUtils.log(3, "navcommand.e", context);

                                drawnZones.put("[NAVCOMMAND]", 825);
                            }

                        } else {

                            // not crossing the last page, so advance to the next existing page.

                            AppUtils.log(3, "orig xpageindex: " + state.xpageindex, context);
                            state.xpageindex = String.valueOf(Integer.parseInt(state.xpageindex) + offset);
                            AppUtils.log(3, "new xpageindex: " + state.xpageindex, context);

                        }

                        continueNavigation();


                    } else {

                        if (AppUtils.getFinalFlag(context, state).equals("1")) {

                            // With status 103 or 101 no new command is recorded, but navigation
                            // still continues.
                            if (state.formStatus != 103 && state.formStatus != 101) {

                                AppUtils.log(3, "NEXT FORM", context);

                                state.pendingSave = false;
                                state.navBlocked = false;
                                state.navRequired = false;
                                state.redrawNeeded = false;

                                AppUtils.log(3, "navcommand.b", context);

                                drawnZones.put("[NAVCOMMAND]", 899);

                                continueNavigation();
                                return false;
                            } else {

                                continueNavigation();
                                return false;
                            }

                        } else {
                            // we are at the LAST page

                            if (fastMode.equals("1") || fastMode.equals("3")) {

                                AppUtils.log(3, "SKIP NAV", context);
                                return true;
                            }

                            // Dirty fields block completion; 805 is recorded and the tap is
                            // reported as unhandled.
                            if (dirtyFields.size() > 0) {

                                AppUtils.log(3, "VALIDATION FAILED", context);

                                AppUtils.log(3, "navcommand.c", context);
                                AppUtils.log(3, "REDSQUARES.A", context);

                                drawnZones.put("[NAVCOMMAND]", 805);
                                return true;

                            } else {

                                AppUtils.log(3, "DIALOG FORM BASIC COMPLETE", context);

                                completeDialogForm(false);
                            }
                        }
                    }
                }

                // Reached only after a previous, next or complete action, so the caller sees the
                // tap as handled.
                headlessRun = false;
            }

            return headlessRun;
        } catch (Exception f) {
            AppUtils.log(3, "EXCEPTION: " + f.toString(), context);
            f.printStackTrace();
        }

        // Any parse or state failure is reported as an unhandled tap.
        return true;

    }

    static Context context;

    private int displayMode = 2;
    LinkedHashMap drawnZones = new LinkedHashMap();
    LinkedHashMap dirtyFields = new LinkedHashMap();

    private FormHooks hooks;
    private Resources resources;
    public int index = 0;
    public Vector allControls;

    SurveyLoader form = null;

    FormState state;

    private String fastMode = "";

    /**
     * Last touch position, in the same coordinates as the control x and y attributes read in
     * sliderEngage.
     */
    private float touchX = 0f;
    private float touchY = 0f;

}

/*
 * Fragment that hosts a FormView page and routes its actions to the Default activity. newInstance
 * stores page and view sizes in static fields. onCreateView reads them to build either one page
 * between two white margins or a fixed-size view, and wraps the result in a scroll layout chosen
 * from app state. It also gives the FormView id 1000 and an action listener. Action strings from
 * that listener reach handleUserAction, which turns each one into an activity call, an audio
 * toggle or a paper colour change. The other public methods find the FormView by id 1000 and
 * forward to it, logging any exception instead of throwing.
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public class SvsFragment extends Fragment {
    private Context context;
    /**
     * These are static, so every instance shares the sizes last passed to newInstance; until the
     * first newInstance call all four are 0.
     */
    private static float pageWidth = 0;
    private static float pageHeight = 0;
    private static float viewWidth = 0;
    private static float viewHeight = 0;
    /**
     * Display size read in onCreateView; the single-page branch derives the form width from
     * displayWidth.
     */
    private float displayWidth;
    private float displayHeight;
    private int index = 0;
    public String label = "";
    private String name = "";

    /**
     * Writes the sizes into the shared static fields rather than into fragment arguments, so
     * creating a second instance changes the sizes the first one would use in a later
     * onCreateView.
     */
    static SvsFragment newInstance(float newPageWidth, float newPageHeight, float newViewWidth, float newViewHeight) {
        pageWidth = newPageWidth;
        pageHeight = newPageHeight;
        viewWidth = newViewWidth;
        viewHeight = newViewHeight;
        return new SvsFragment();
    }

    /**
     * Dispatches one action string. Each known token must match exactly, except "[SAVECLOSE]",
     * which is matched as a prefix. A null action throws inside the try and is logged, as is any
     * failure of the activity calls; unknown strings are only logged.
     */
    void handleUserAction(String action) {
        try {
            if (action.equals("[FORM_ACTION_BASIC_NAVIGATION_HOOK_BEFORE_SCREEN_REDRAW]")) {
                ((Default) getActivity()).startAudioProcessing();
            } else if (action.equals("[BITFLIPWHITE]")) {
                // The tokens map to codes 0, 1 and 2, which updatePaperColor turns into white,
                // black and green.
                updatePaperColor(0);
            } else if (action.equals("[BITFLIPBLACK]")) {
                updatePaperColor(1);
            } else if (action.equals("[BITFLIPGREEN]")) {
                updatePaperColor(2);
            } else if (action.equals("[SIMULATESYNCBUTTON]")) {
                ((Default) getActivity()).simulateSyncButtonPush("vfnlistenergo.[simulatesyncbutton]");
            } else if (action.equals("[StartPromptToChangeNAFormToNew]")) {
                ((Default) getActivity()).showNotApplicableChangePrompt();
            } else if (action.equals("[SHOULDBERECORDINGTOAST]")) {
                // Only a reminder: the toast shows when recording is off, and the recording state
                // is not changed.
                if (!((Default) getActivity()).recording) {
                    Toast.makeText(context, "Should audio recording be on?", Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals("[PAUSEAUDIO]")) {
                // Pausing does nothing when not recording; if recordAction(false) returns false,
                // the failure toast is added.
                if (((Default) getActivity()).recording) {
                    if (!((Default) getActivity()).recordAction(false)) {
                        Toast.makeText(context, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(context, "Audio recording halted", Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals("[STARTAUDIO]")) {
                // Start and stop check the recording flag first, so a repeated token is ignored,
                // and they refresh the form status only when they acted.
                if (!((Default) getActivity()).recording) {
                    if (!((Default) getActivity()).recordAction(true)) {
                        Toast.makeText(context, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    }
                    ((Default) getActivity()).refreshFormStatus();
                }
            } else if (action.equals("[STOPAUDIO]")) {
                if (((Default) getActivity()).recording) {
                    if (!((Default) getActivity()).recordAction(false)) {
                        Toast.makeText(context, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    }
                    ((Default) getActivity()).refreshFormStatus();
                }
            } else if (action.equals("[UPDATEERASERICON]")) {
                ((Default) getActivity()).refreshFormNavigation();
            } else if (action.equals("[FRAGACTION]")) {
                ((Default) getActivity()).stage = 1;
                ((Default) getActivity()).startFragmentAction("vfnlistenergo.fragaction");
            } else if (action.equals("[REQUESTFORMNAVIGATOR]")) {
                ((Default) getActivity()).appState.nextStep = "SVS_MENU_SHOW_FORM_NAVIGATOR";
                ((Default) getActivity()).showProgressWithThread(true);
            } else if (action.equals("[UNDIM]")) {
                ((Default) getActivity()).undimScreen("wsvsnew.vfnlistenergo.undim");
            } else if (action.equals("[TAKENEWPICTURE]")) {
                // no action for this value
            } else if (action.startsWith("[SAVECLOSE]")) {
                AppUtils.log(3, "WSVSNEW SAVECLOSE BRANCH", context);
                // "[SAVECLOSE]|x" gives the save action "x", and text after a second '|' is dropped. A
                // value without '|' throws into the catch below.
                String[] parts = action.split("\\|");
                ((Default) getActivity()).sendSignalForSaveClose(parts[1], "VFNListenerGo.WSVSNEW SAVECLOSE BRANCH");
            } else if (action.equals("[BUILTIN_INSTRUCT_DRAWABLEPAGES]")) {
                AppUtils.log(3, "[BUILTIN_INSTRUCT_DRAWABLEPAGES]", context);
                ((Default) getActivity()).showDrawablePagesInfo();
            } else if (action.equals("[BARCODESCANNER]")) {
                AppUtils.log(3, "[BARCODESCANNER]", context);
                ((Default) getActivity()).scanWithCamera();
            } else if (action.equals("[BUILTIN_INSTRUCT_AUDIORECORD]")) {
                AppUtils.log(3, "[BUILTIN_INSTRUCT_AUDIORECORD]", context);
                ((Default) getActivity()).showAudioRecordInfo();
            } else if (action.equals("[WEBCALL]")) {
                ((Default) getActivity()).appState.nextStep = "SVS_WEBCALL";
                ((Default) getActivity()).showProgressWithThread(true);
            } else {
                AppUtils.log(3, "unrecognized value for progress: " + action, context);
            }
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as the "[PAUSEAUDIO]" branch, callable directly without an action string.
     */
    public void pauseAudioManually() {
        AppUtils.log(3, "STARTING: ManualPauseAudio", context);
        try {
            if (((Default) getActivity()).recording) {
                if (!((Default) getActivity()).recordAction(false)) {
                    Toast.makeText(context, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                }
                Toast.makeText(context, "Audio recording halted", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    /**
     * Colours the layout with id 300005, the value onCreateView passes to createLayout for
     * contentLayout. Codes: 0 white, 1 black, 2 green, and any other value yellow, so 5 gives
     * yellow.
     */
    public void updatePaperColor(int paperColor) {
        AppUtils.log(3, "STARTING: UpdatePaperColor", context);
        try {
            // If no such view exists yet, the lookup gives null and setBackgroundColor throws a
            // NullPointerException, which is caught and logged.
            LinearLayout paper = (LinearLayout)getActivity().findViewById(300005);
            if (paperColor == 0) {
                paper.setBackgroundColor(Color.WHITE);
            } else if (paperColor == 1) {
                paper.setBackgroundColor(Color.BLACK);
            } else if (paperColor == 2) {
                paper.setBackgroundColor(Color.GREEN);
            } else {
                paper.setBackgroundColor(Color.YELLOW);
            }
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.UpdatePaperColor: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    /**
     * Forwards to the FormView given id 1000 in onCreateView; if that view is not among the
     * activity's views, the failing call is caught and logged.
     */
    public void switchForm(String formId, String menuItem) {
        try {
            ((FormView)getActivity().findViewById(1000)).switchFromFormMenu(formId, menuItem);
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.SVSSwitchFromFormMenu: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 both when there are no strokes and when the FormView cannot be reached, so callers
     * cannot tell those cases apart.
     */
    public int getStrokeCount() {
        int strokeCount = 0;
        try {
            strokeCount = ((FormView)getActivity().findViewById(1000)).getStrokeCount();
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
        return strokeCount;
    }

    /**
     * Undoes the last stroke on the FormView.
     */
    public void undoLastStroke() {
        try {
            ((FormView)getActivity().findViewById(1000)).undoLastStroke();
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    /**
     * Asks the FormView found by id 1000 to finish its navigation redraw; any failure, including a
     * missing view, is only logged.
     */
    public void finishBeforeRedraw() {
        AppUtils.log(3, "STARTING: WSVS_Default_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher", context);
        try {
            ((FormView)getActivity().findViewById(1000)).finishNavigationRedraw();
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run in the fragment lifecycle, so context is set. The host is
        // notified first, then the FormView is set up. If onCreateView fell back to an empty
        // layout, the id 1000 lookup finds nothing and the setup call's exception is logged.
        try {
            ((Default) getActivity()).returnFromRight("[WSVSNEW_RETURN_FROM_RIGHT]");
            ((FormView) getActivity().findViewById(1000)).startInitialSetup(context);
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.wsvsnew.onactivitycreated: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the try so that the fallback view in the catch has a context.
        context = getActivity().getApplicationContext();
        View fragmentView = null;
        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
            // The outer layout takes the static page size; contentLayout gets the id argument
            // 300005, which is the view updatePaperColor looks up.
            LinearLayout mainLayout = AppUtils.createLayout(context, "vert", Math.round(pageWidth), Math.round(pageHeight), Gravity.CENTER, Color.WHITE, 0);
            LinearLayout contentLayout = AppUtils.createLayout(context, "hor", Math.round(pageWidth), Math.round(pageHeight), Gravity.TOP | Gravity.CENTER_HORIZONTAL, Color.WHITE, 300005);
            int page = 0;
            // A pageIndex rejected by isNumeric is logged at level 2 and reset to "0" in app
            // state, so parseInt below then parses "0".
            if (!AppUtils.isNumeric(((Default) getActivity()).appState.pageIndex)) {
                AppUtils.log(2, "planned exception expected number: xpageindex: " + ((Default) getActivity()).appState.pageIndex, context);
                ((Default) getActivity()).appState.pageIndex = "0";
            }
            page = Integer.parseInt(((Default) getActivity()).appState.pageIndex);
            ((Default) getActivity()).appState.layoutHeight = viewHeight;
            float margin = AppUtils.computeMargin(context, ((Default) getActivity()).appState, displayWidth, viewHeight);
            // A 1 by 1 layout draws one page centred between two margins; any other grid uses the
            // fixed view size from newInstance.
            if (((Default) getActivity()).appState.layoutCols == 1 && ((Default) getActivity()).appState.layoutRows == 1) {
                AppUtils.log(3, "wsvs.regular, margin: " + margin, context);
                //left region
                contentLayout.addView(AppUtils.createLayout(context, "vert", (int)margin, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, Color.WHITE, 0));
                //middle region
                LinearLayout formLayout = AppUtils.createLayout(context, "vert", Math.round(displayWidth - 2 * margin), Math.round(((Default) getActivity()).appState.layoutHeight), Gravity.CENTER, Color.WHITE, 0);
                FormView formView = new FormView(getActivity(), ((Default) getActivity()).palette, ((Default) getActivity()).appState, displayWidth, displayHeight, displayWidth - 2 * margin);
                // Taps are mapped from the view's pixels to the page's.
                ((Default) getActivity()).appState.scale = ((Default) getActivity()).appState.pageWidth / (displayWidth - 2 * margin);
                // For the scale above, appState.pageWidth 2000 over a width of 1000 gives 2.0. Id
                // 1000 is how the other methods find this view.
                formView.setId(1000);
                // Every action string from the FormView passes through this listener to
                // handleUserAction.
                formView.setOnUserActionListener(new SvsUserActionListener(this));
                formLayout.addView(formView);
                contentLayout.addView(formLayout);
                //right region
                contentLayout.addView(AppUtils.createLayout(context, "vert", (int)margin, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, Color.WHITE, 0));
            } else {
                // Grid layouts have no margins: the form area takes viewWidth by viewHeight, and
                // the FormView gets the static pageWidth as its width argument.
                LinearLayout formLayout = AppUtils.createLayout(context, "vert", Math.round(viewWidth), Math.round(viewHeight), Gravity.CENTER, 0, 0);
                FormView formView = new FormView(getActivity(), ((Default) getActivity()).palette, ((Default) getActivity()).appState, viewWidth, viewHeight, pageWidth);
                formView.setId(1000);
                formView.setOnUserActionListener(new SvsUserActionListener(this));
                formLayout.addView(formView);
                contentLayout.addView(formLayout);
            }
            mainLayout.addView(contentLayout);
            // With several columns, a HorizontalScrollView is nested in a vertical ScrollView so
            // the content scrolls both ways. With noScroll, the content sits in a plain
            // LinearLayout.
            boolean noScroll = AppUtils.isNoScroll(context, ((Default) getActivity()).appState);
            // Typed as ViewGroup so it can hold either a ScrollView or, with noScroll, a plain
            // LinearLayout.
            ViewGroup scrollView = null;
            if (!noScroll) {
                if (((Default) getActivity()).appState.layoutCols > 1) {
                    HorizontalScrollView horizontalScroll = new HorizontalScrollView(context);
                    LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    horizontalScroll.setLayoutParams(fillParams);
                    horizontalScroll.addView(mainLayout);
                    scrollView = new ScrollView(context);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    scrollView.addView(horizontalScroll);
                } else {
                    scrollView = new ScrollView(context);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    scrollView.addView(mainLayout);
                }
            } else {
                scrollView = new LinearLayout(context);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
                scrollView.addView(mainLayout);
            }
            fragmentView = scrollView;
        } catch (Exception ex) {
            AppUtils.log(3, "EXCEPTION.wsvsnew.oncreateview: " + ex.toString(), context);
            ex.printStackTrace();
            // On any failure an empty LinearLayout is returned, so the fragment still gets a view,
            // but without a FormView the id 1000 lookups elsewhere find nothing.
            fragmentView = new LinearLayout(context);
        }
        return fragmentView;
    }
}

package com.quanolin.form;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class FormView extends View implements Runnable
{
    static Context context;
    private String fieldValue;
    private Canvas canvas;
    private final RectF bounds = new RectF();
    private int displayMode = 2;
    private LinkedHashMap hitRegions = new LinkedHashMap<>();
    private LinkedHashMap hitMatches = new LinkedHashMap<>();
    LinkedHashMap drawnFlag = new LinkedHashMap<>();
    private LinkedHashMap hiddenFields = new LinkedHashMap<>();
    public int threadCounter = 0;
    private ValueMaps currentPage = null;
    private String fastMode = "";
    boolean refreshPending = false;
    public boolean busy = false;
    public Vector allControls;
    public Vector activeControls;
    private Palette palette;
    private float scaleFactor;
    private Paint defaultPaint;

    /**
     * Draws a picture field: a background rect, then either a prompt text or the stored Base64
     * image stretched into the field. Registers its hit zone under whoami with type 909.
     */
    private void drawImageField(FormElement drawimage, String whoami)
    {
        try {
            xAttr = (String) drawimage.attributes.get("x");
            if (xAttr == null) {
                xAttr = "0";
            }
            yAttr = (String) drawimage.attributes.get("y");
            if (yAttr == null) {
                yAttr = "0";
            }
            // Width and height have no default. Without an override, a missing attribute makes
            // parseInt throw, and the catch skips the rest of the field, including its hit zone.
            widthAttr = (String) drawimage.attributes.get("width");
            heightAttr = (String) drawimage.attributes.get("height");
            radioButton = (String) drawimage.attributes.get("radiobutton");
            if (radioButton == null) {
                radioButton = "";
            }
            entryRequired = (String) drawimage.attributes.get("entryrequired");
            if (entryRequired == null) {
                entryRequired = "0";
            }
            uneditable = (String) drawimage.attributes.get("uneditable");
            if (uneditable == null) {
                uneditable = "0";
            }
            AppUtils.log(3, "drawimage.field " + whoami + ", radiobutton=" + radioButton, FormView.context);
            hiddenAttr = (String) drawimage.attributes.get("hidden");
            if (hiddenAttr == null) {
                hiddenAttr = "0";
            }
            // In reveal mode every field shows except those whose name starts with "ness_" in any
            // case; those keep their hidden attribute.
            if (form.revealHidden && !whoami.toLowerCase().startsWith("ness_")) {
                hiddenAttr = "0";
            }
            if (hiddenAttr.equals("1")) {
                AppUtils.log(3, "minidrawimage.skipping " + whoami, FormView.context);
                // Hidden fields are only recorded by name, with no drawing and no hit zone.
                hiddenFields.put(whoami, null);
            } else {
                // -1 means no override, so the attribute is used.
                if (drawimage.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = drawimage.overrideX;
                }
                if (drawimage.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = drawimage.overrideY;
                }

                if (drawimage.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = drawimage.overrideWidth;
                }
                if (drawimage.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = drawimage.overrideHeight;
                }
                fieldValue = AppUtils.getFieldValue(FormView.context, form, whoami, false);
                missingRequired = false;
                // Only "1" makes the field required. Any other value, or none, counts as optional.
                if (entryRequired.equals("1")) {
                    if (fieldValue.length() == 0) {
                        missingRequired = true;
                    }
                }
                // highlight the field if it is required and missing
                if (missingRequired) {
                    // Fills the whole field, so the image or prompt drawn next sits on top of this
                    // colour.
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.missingPaint);
                } else {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.normalPaint);
                }
                HitZone hitZone = new HitZone(whoami, left, top, left + fieldWidth, top + fieldHeight, 909);
                // Replaces any earlier zone of the same name. The zone is registered before the
                // content is drawn, so it survives an error while decoding.
                hitRegions.put(whoami, hitZone);

                // without image data, draw a placeholder text instead of the image
                if (fieldValue.length() == 0) {
                    fieldValue = "<i>Tap to take Selfie</i>";
                    drawimage.textPaint.setColor(Color.rgb(128, 128, 128));
                    drawimage.textPaint.setTextSize(Float.parseFloat(AppUtils.fitTextSize(String.valueOf(AppUtils.resolveFontSize(FormView.context, form, "2big")), fieldValue, fieldWidth, fieldHeight, FormView.context, true)));
                    drawimage.textLayout = new StaticLayout(Html.fromHtml(fieldValue), drawimage.textPaint, fieldWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
                            0.0f, false);
                    // displayMode doubles as a horizontal inset, 2 px by default. Translating back
                    // afterwards keeps later draws in page coordinates.
                    int textX = this.left + displayMode;
                    int textY = this.top;
                    canvas.translate(textX, textY);
                    drawimage.textLayout.draw(canvas);
                    canvas.translate(-textX, -textY);
                } else {
                    // the value holds the Base64 encoded image, scaled into the field bounds
                    Rect bounds = new Rect(left, top, left + fieldWidth, top + fieldHeight);
                    // Flag 0 is Base64.DEFAULT.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(Base64.decode(fieldValue, 0), 0, Base64.decode(fieldValue, 0).length);
                    // A null source rect draws the whole bitmap scaled to the field bounds,
                    // without keeping its aspect ratio. This local Rect shadows the bounds field.
                    canvas.drawBitmap(bitmap, null, bounds, defaultPaint);
                }
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), FormView.context);
            e.printStackTrace();
        }
    }

    /**
     * Draws one shape field: optional background and border, a foreground overlay when selected,
     * then the missing highlight. Registers a 904 hit zone under the fieldname attribute.
     * skipoverlays suppresses the overlay; checkmissing enables the highlight.
     */
    private void drawFormField(FormElement formelement, String whoami, boolean skipoverlays, boolean checkmissing) {
        try {
            fieldName2 = (String) formelement.attributes.get("fieldname");
            groupName = (String) formelement.attributes.get("groupname");

            xAttr = (String) formelement.attributes.get("x");
            yAttr = (String) formelement.attributes.get("y");
            widthAttr = (String) formelement.attributes.get("width");
            heightAttr = (String) formelement.attributes.get("height");
            valueAttr = (String) formelement.attributes.get("value");
            queryResult = (String) formelement.attributes.get("radiotype");
            displayId = (String) formelement.attributes.get("displayid");
            if (displayId == null) {
                displayId = "";
            }


            // Reset before the owner-type branch, because owner type "6" skips the lookup and
            // would otherwise inherit the previous field's value and required flag from these
            // shared fields.
            radioFieldName = "";
            currentValue = "";
            radioEntryRequired = "";

            hiddenAttr = (String) formelement.attributes.get("hidden");
            if (hiddenAttr == null) {
                hiddenAttr = "0";
            }
            if (form.revealHidden && !whoami.toLowerCase().startsWith("ness_")) {
                hiddenAttr = "0";
            }


            if (hiddenAttr.equals("1")) {
                hiddenFields.put(whoami, null);
            } else {
                // Every visible draw appends to both lists. Nothing here removes or de-duplicates
                // entries.
                allControls.add(formelement);
                activeControls.add(formelement);

                ownerId2 = (String) formelement.attributes.get("ownerid");
                if (ownerId2 == null) {
                    ownerId2 = "";
                }
                ownerType = (String) formelement.attributes.get("ownertype");
                if (ownerType == null) {
                    ownerType = "";
                }
                // Owner type "6" skips the value lookup. Such a field is never flagged missing and
                // is selected only when its value attribute is empty once "&" and "[amp]" are
                // removed.
                if (!ownerType.equals("6")) {
                    // Value and required flag come from the owning radio button on the current
                    // page, found by this element's radiobutton attribute.
                    FormElement searchedRadio = (FormElement) this.currentPage.entriesB.get(formelement.attributes.get("radiobutton"));
                    if (searchedRadio != null) {
                        // take the value from the owning radio button
                        radioFieldName = (String) searchedRadio.attributes.get("fieldname");
                        currentValue = AppUtils.getFieldValue(FormView.context, form, radioFieldName, false);
                        if (currentValue == null) {
                            currentValue = "";
                        }
                        radioEntryRequired = (String) searchedRadio.attributes.get("entryrequired");
                        if (radioEntryRequired == null) {
                            radioEntryRequired = "";
                        }
                    } else {
                        radioFieldName = fieldName2;
                        currentValue = AppUtils.getFieldValue(FormView.context, form, radioFieldName, false);
                        if (currentValue == null) {
                            currentValue = "";
                        }
                        // Without an owner on this page, the field reads its own value and is
                        // never flagged as required.
                        radioEntryRequired = "";
                    }
                }

                if (formelement.overrideX == -1) {
                    left = Integer.parseInt(xAttr);
                } else {
                    left = formelement.overrideX;
                }
                if (formelement.overrideY == -1) {
                    top = Integer.parseInt(yAttr);
                } else {
                    top = formelement.overrideY;
                }
                if (formelement.overrideWidth == -1) {
                    fieldWidth = Integer.parseInt(widthAttr);
                } else {
                    fieldWidth = formelement.overrideWidth;
                }
                if (formelement.overrideHeight == -1) {
                    fieldHeight = Integer.parseInt(heightAttr);
                } else {
                    fieldHeight = formelement.overrideHeight;
                }
                overlayVisible = false;
                missingRequired = false;
                if (radioEntryRequired.equals("1")) {
                    if (currentValue.length() == 0) {
                        missingRequired = true;
                    }
                }
                // A match selects the element. Besides an exact match, both sides are compared
                // with "&" and then "[amp]" removed, so a stored "R&D" selects a value of
                // "R[amp]D" (both become "RD").
                if (currentValue.equals(valueAttr) || currentValue.replace("&", "").replace("[amp]", "").equals(valueAttr.replace("&", "").replace("[amp]", ""))) {
                    overlayVisible = true;
                    formelement.selectedState = "1";
                } else {
                    formelement.selectedState = "0";
                }

                pointMap = (String) formelement.attributes.get("pointmap");
                borderWidth = (String) formelement.attributes.get("borderwidth");
                borderColor = (String) formelement.attributes.get("bordercolor");
                backColor = (String) formelement.attributes.get("backcolor");
                backImageId = (String) formelement.attributes.get("backimageid");
                foreColor = (String) formelement.attributes.get("forecolor");
                forePointMap = (String) formelement.attributes.get("forepointmap");
                foreImageId = (String) formelement.attributes.get("foreimageid");

                if (pointMap == null) {
                    pointMap = "";
                }
                if (borderWidth == null) {
                    borderWidth = "";
                }
                if (borderColor == null) {
                    borderColor = "";
                }
                if (backColor == null) {
                    backColor = "";
                }
                if (backImageId == null) {
                    backImageId = "";
                }
                if (foreColor == null) {
                    foreColor = "";
                }
                if (forePointMap == null) {
                    forePointMap = "";
                }
                if (foreImageId == null) {
                    foreImageId = "";
                }
                Matrix scalematrix = null;
                // Selected elements skip the background, so the overlay stands alone.
                if (backColor.length() > 0 && !overlayVisible) {
                    formelement.shapePaint.setStyle(Paint.Style.FILL);
                    // -1 marks a colour not yet parsed. Opaque white is also -1 as an Android
                    // colour int, so a white background is parsed again on every draw.
                    if (formelement.backColorValue == -1) {
                        formelement.backColorValue = AppUtils.parseColor(FormView.context, backColor, 0);
                    }
                    formelement.shapePaint.setStrokeWidth(0);
                    formelement.shapePaint.setColor(formelement.backColorValue);
                    // The path is built once and cached on the element at the size of the first
                    // draw, so a later change of width or height does not rescale it. Point map
                    // coordinates are fractions of the field: in a 120 x 40 field, (0.5, 0.5)
                    // lands at (60, 20).
                    if (formelement.backPath == null) {
                        Path svg_path = AppUtils.parsePath(FormView.context, pointMap, false, false);
                        scalematrix = new Matrix();
                        scalematrix.postScale(fieldWidth, fieldHeight);
                        svg_path.transform(scalematrix);
                        formelement.backPath = svg_path;
                    }
                    canvas.translate(left, top);
                    canvas.drawPath((formelement.backPath), formelement.shapePaint);
                    canvas.translate(-left, -top);
                }
                // border
                if (borderColor.length() > 0) {
                    // Parsed once. An empty width caches 0, which disables the border from then
                    // on.
                    if (formelement.borderWidthValue == -1) {
                        formelement.borderWidthValue = 0;
                        if (borderWidth.length() > 0) {
                            formelement.borderWidthValue = Float.parseFloat(borderWidth);
                        }
                    }
                    if (formelement.borderWidthValue > 0) {
                        formelement.shapePaint.setStyle(Paint.Style.STROKE);
                        if (formelement.borderColorValue == -1) {
                            formelement.borderColorValue = AppUtils.parseColor(FormView.context, borderColor, 0);
                        }
                        formelement.shapePaint.setColor(formelement.borderColorValue);
                        // border width is relative to the field width
                        if (formelement.borderStrokeWidth == -1) {
                            // Width is a fraction of the field width, e.g. 0.02 in a 150 px field
                            // gives a 3 px stroke.
                            formelement.borderStrokeWidth = (Float.parseFloat(borderWidth) * fieldWidth);
                        }
                        formelement.shapePaint.setStrokeWidth(formelement.borderStrokeWidth);

                        if (formelement.borderPath == null) {
                            Path svg_blup2 = AppUtils.parsePath(FormView.context, pointMap, false, false);
                            // The matrix is non-null here only when the background path was built
                            // earlier in this same call. The border then reuses that full-size
                            // scale and gets no half-stroke inset. Otherwise it is inset, e.g.
                            // width 150 with a 3 px stroke scales to 148.5.
                            if (scalematrix == null) {
                                scalematrix = new Matrix();
                                scalematrix.postScale(fieldWidth - (formelement.borderStrokeWidth / 2), fieldHeight - (formelement.borderStrokeWidth / 2));
                            }
                            svg_blup2.transform(scalematrix);
                            formelement.borderPath = svg_blup2;
                        }
                        canvas.translate(left, top);
                        canvas.drawPath(formelement.borderPath, formelement.shapePaint);
                        canvas.translate(-left, -top);
                    }
                }
                // Show-values mode draws the value attribute in bold blue, centred, a quarter of
                // the height down, instead of the overlay. It also suppresses the missing
                // highlight.
                if (form.showFieldValues)
                {
                    TextPaint localpaint2 = new TextPaint();
                    localpaint2.setColor(Color.BLUE);
                    localpaint2.setAntiAlias(true);
                    localpaint2.setTextSize(Float.parseFloat(AppUtils.fitTextSize(String.valueOf(AppUtils.resolveFontSize(FormView.context, form, AppUtils.getDefaultSizeKey(FormView.context, form))), valueAttr, fieldWidth, fieldHeight, FormView.context, false)));
                    formelement.textLayout = new StaticLayout(Html.fromHtml("<b>" + valueAttr + "</b>"), localpaint2, fieldWidth,
                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                    int textX = left + displayMode;
                    int textY = top + fieldHeight / 4;
                    canvas.translate(textX, textY);
                    formelement.textLayout.draw(canvas);
                    canvas.translate(-textX, -textY);
                } else
                {
                    if (overlayVisible && !skipoverlays) {
                        if (forePointMap.length() > 0) {
                            if (foreColor.length() > 0) {
                                formelement.shapePaint.setStyle(Paint.Style.FILL);
                                formelement.shapePaint.setStrokeWidth(0);
                                if (formelement.foreColorValue == -1) {
                                    formelement.foreColorValue = AppUtils.parseColor(FormView.context, foreColor, 0);
                                }
                                formelement.shapePaint.setColor(formelement.foreColorValue);
                                if (formelement.forePath == null) {
                                    Path svg_overlay = AppUtils.parsePath(FormView.context, forePointMap, false, false);
                                    // Reuses whichever matrix this call already built, which may
                                    // be the border's inset one. A fresh matrix is full size.
                                    if (scalematrix == null) {
                                        scalematrix = new Matrix();
                                        scalematrix.postScale(fieldWidth, fieldHeight);
                                    }
                                    svg_overlay.transform(scalematrix);
                                    formelement.forePath = svg_overlay;
                                }
                                canvas.translate(left, top);
                                canvas.drawPath(formelement.forePath, formelement.shapePaint);
                                canvas.translate(-left, -top);
                            } else {
                                AppUtils.log(3, "EXCEPTION forecolor", FormView.context);
                            }
                        } else {
                            AppUtils.log(3, "EXCEPTION forepointmap", FormView.context);
                        }
                    }
                }
                // Drawn last so the highlight covers background, border and overlay.
                if (missingRequired && !form.showFieldValues && checkmissing) {
                    canvas.drawRect(left, top, left + fieldWidth, top + fieldHeight, palette.missingPaint);
                }
                HitZone hitZone = new HitZone(fieldName2, left, top, left + fieldWidth, top + fieldHeight, 904);
                // Keyed by fieldname, not whoami, so a later field with the same name replaces
                // this zone.
                hitRegions.put(fieldName2, hitZone);
            }
        } catch (Exception e) {
            AppUtils.log(3, "EXCEPTION: " + e.toString(), FormView.context);
            e.printStackTrace();
        }
    }

    SurveyLoader survey = null;
    FormSession form;
    private HitZone activeRegion = null;
    /**
     * Scratch state for one field at a time. Both draw methods overwrite these on every call, so a
     * value here only means something between the steps of the call that set it, and interleaving
     * two draws would mix fields.
     */
    private String xAttr = null;
    private String yAttr = null;
    private String widthAttr = null;
    private String heightAttr = null;
    private String radioButton = null;
    private String valueAttr = null;
    private String hiddenAttr = null;
    private String entryRequired = null;
    private String uneditable = null;
    private String fieldName2 = null;
    private String groupName = null;
    private String queryResult = null;
    private String displayId = null;
    private String ownerId2 = null;
    private String ownerType = null;
    private String pointMap = null;
    private String borderWidth = null;
    private String borderColor = null;
    private String backColor = null;
    private String backImageId = null;
    private String foreColor = null;
    private String forePointMap = null;
    private String foreImageId = null;
    private boolean missingRequired = false;
    private boolean overlayVisible = false;
    private String radioFieldName = null;
    private String currentValue = null;
    private String radioEntryRequired = null;
    private int left = -1;
    private int top = -1;
    private int fieldWidth = -1;
    private int fieldHeight = -1;

    /**
     * Handles a tap once hitMatches is filled. It picks the first taken hit, checks edit rights,
     * and hands it to the matching handler; otherwise it starts the worker thread.
     */
    private void handleHitFields(String whoami) {
        // Check what got hit
        AppUtils.log(3, "STARTING: FullyEncapsulatedFormElementsHandler, whoami: " + whoami, FormView.context);
        FormElement formelement;
        FormElement parent;
        try {
            // Edit mode is read again on every tap and stored on the form, so the checks below see
            // the current mode.
            fastMode = AppUtils.getEditMode(FormView.context, form);
            form.editMode = fastMode;

            boolean takeit;
            String ownerfield;
            String ownerid;
            String hitzonefield;

            TreeMap<String, Object> sortedlist = new TreeMap<>();
            StringBuilder hits = new StringBuilder();
            if (currentPage != null) {
                // Keeps entriesC order and keeps only names that also have an entry in hitMatches,
                // joined as "name|".
                for (Object o : this.currentPage.entriesC.entrySet()) {
                    Map.Entry mapEntry = (Map.Entry) o;
                    hitzonefield = mapEntry.getKey().toString();
                    if (this.hitMatches.containsKey(hitzonefield)) {
                        hits.append(hitzonefield).append("|");
                    }
                }
                AppUtils.log(3, "hitfields: " + hits.toString(), FormView.context);
            }

            if (hits.length() > 0) // only if fields have been touched
            {
                // split drops trailing empties, so "a|b|" gives two names. Names are tried from
                // last to first, so the hit latest in entriesC order is handled first. Field names
                // must not contain "|".
                int x = hits.toString().split("\\|").length;
                for (int i = x - 1; i >= 0; i--) {
                    String myfield = hits.toString().split("\\|")[i];
                    HitZone focushz = (HitZone) this.hitMatches.get(myfield);
                    formelement = (FormElement) this.currentPage.entriesB.get(myfield);

                    String myfieldtype = (String) formelement.attributes.get("type");
                    String focusradiobutton = "";
                    if (formelement.attributes.containsKey("radiobutton")) {
                        focusradiobutton = (String) formelement.attributes.get("radiobutton");
                    }
                    if (focusradiobutton == null) {
                        focusradiobutton = "";
                    }
                    takeit = false;

                    // Query modes 101 and 103 take textboxes, 904 fields and radio members, and
                    // take 908 zones only when isDrawZoneHit confirms the point.
                    if (form.queryMode == 101 || form.queryMode == 103) {
                        AppUtils.log(3, "ENTERING QUERY_CONSTANTS_SVS_FIELD_SELECT or EXEC, field: " + myfield, FormView.context);
                        if (myfieldtype.equals(String.valueOf(901))) {
                            AppUtils.log(3, "a.takethisone true", FormView.context);
                            takeit = true;
                        } else if (myfieldtype.equals(String.valueOf(904))) {
                            AppUtils.log(3, "b.takethisone true", FormView.context);
                            takeit = true;
                        } else if (focusradiobutton.length() > 0) // part of a radiobutton?
                        {
                            AppUtils.log(3, "c.takethisone true", FormView.context);
                            takeit = true;
                        } else if (myfieldtype.equals(String.valueOf(908))) {
                            AppUtils.log(3, "d.pre.takethisone true", FormView.context);
                            if (AppUtils.isDrawZoneHit(FormView.context, myfield, focushz, this.hitMatches)) {
                                AppUtils.log(3, "d.auth.takethisone true", FormView.context);
                                takeit = true;
                            }
                        }
                    } else
                    {
                        // Edit mode "1" takes only 904 fields and radio members. Mode "3" takes
                        // nothing and, for record status "", "0", "2" or "5", shows the read-only
                        // notice. Other modes take the wider set below.
                        if (form.editMode.equals("1"))
                        {
                            if (myfieldtype.equals(String.valueOf(904))) {
                                takeit = true;
                            } else if (focusradiobutton.length() > 0) {
                                takeit = true;
                            }
                        } else if (form.editMode.equals("3")) {
                            String ans = AppUtils.getRecordStatus(FormView.context, form);

                            if (ans.equals("") || ans.equals("0") || ans.equals("2") || ans.equals("5")) {
                                showReadOnlyNotice();
                            }
                        } else {
                            takeit = false;
                            if (myfieldtype.equals(String.valueOf(901))) { // textboxes
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(904))) {
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(907))) {
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(908))) {
                                if (AppUtils.isDrawZoneHit(FormView.context, myfield, focushz, this.hitMatches)) {
                                    takeit = true;
                                }
                            } else if (myfieldtype.equals(String.valueOf(909))) {
                                takeit = true;
                            } else if (focusradiobutton.length() > 0) { // part of a radiobutton?
                                takeit = true;
                            } else if (myfieldtype.equals(String.valueOf(906))) {
                                takeit = true;
                            }
                            AppUtils.log(3, "examining: " + myfield + ", takethisone: " + String.valueOf(takeit), FormView.context);

                        }
                    }
                    if (takeit) {
                        AppUtils.log(3, "takethisone true for field: " + myfield, FormView.context);
                        form.lastHitField = myfield;
                        // If the event cannot be written, the tap is dropped: no handler runs and
                        // no thread is started.
                        if (!EventLogger.logEvent(FormView.context, 1095, form, "", "Field hit by user " + form.userName + ": " + myfield, "user.form." + myfield,
                                "", "FullyEncapsulatedFormElementsHandler")) {
                            AppUtils.log(3, "EXCEPTION170616: FileSystem Unavailable", FormView.context);
                            return;
                        }
                        if (myfieldtype.equals(String.valueOf(904)))
                        {
                            int allowpass = 1;
                            ownerfield = (String) formelement.attributes.get("uneditable");
                            if (ownerfield == null)
                                ownerfield = "";
                            if (form.queryMode == 101 || form.queryMode == 103) {
                                // no editing restrictions for select or exec queries
                                allowpass = 1;
                            } else {
                                AppUtils.log(3, "LASTMINUTE UNEDITABLE.C: " + ownerfield, FormView.context);
                                // In edit mode "1" only uneditable "2" or "3" passes. In modes "",
                                // "0", "2" and "5" everything passes except uneditable "3". Any
                                // other mode passes only "2". The same rule is repeated for radio
                                // members and radio list entries below and must stay in step.
                                if (ownerfield.equals("3") == true) {
                                    if (form.editMode.equals("1") == false) {
                                        allowpass = 0;
                                        AppUtils.log(3, "a.allowpass=false", FormView.context);
                                    }
                                } else if (ownerfield.equals("2") == true || form.editMode.equals("") == true
                                        || form.editMode.equals("0") == true || form.editMode.equals("2") == true
                                        || form.editMode.equals("5") == true)
                                    allowpass = 1;
                                else {
                                    allowpass = 0;
                                    AppUtils.log(3, "b.allowpass=false", FormView.context);
                                }
                            }

                            if (allowpass == 1)
                            {
                                activeRegion = focushz;
                                drawnFlag.put(activeRegion.name, 800);
                                AppUtils.log(3, "radio hit: " + myfield, FormView.context);
                                this.selectField(myfield, Integer.parseInt(myfieldtype));
                                return;
                            }
                            // Blocked: leaving the loop skips the remaining hits and falls through
                            // to starting the worker thread.
                            break;
                        } else if (myfieldtype.equals(String.valueOf(901))) // textbox click?
                        {
                            activeRegion = focushz;
                            drawnFlag.put(activeRegion.name, 800);
                            AppUtils.log(3, "textbox hit: " + myfield, FormView.context);
                            this.handleTap(myfield);
                            return;

                        } else if (myfieldtype.equals(String.valueOf(908))) {
                            activeRegion = focushz;
                            AppUtils.log(3, "drawzone hit: " + myfield, FormView.context);
                            drawnFlag.put(activeRegion.name, 800);

                            this.onDrawZoneTapped(myfield);

                            return;
                        } else if (myfieldtype.equals(String.valueOf(909))) {

                            activeRegion = focushz;
                            AppUtils.log(3, "picturezone hit: " + myfield, FormView.context);
                            drawnFlag.put(activeRegion.name, 800);
                            this.onFieldTapped(myfield);
                            return;
                        } else if (focusradiobutton.length() > 0) // part of a radiobutton?
                        {
                            // Looks on the current page first, then across the whole survey.
                            parent = (FormElement) this.currentPage.entriesB.get(focusradiobutton);
                            if (parent == null) {
                                // fall back to a lookup across the whole survey
                                parent = AppUtils.findElement(FormView.context, this.survey, focusradiobutton);
                            }
                            // No parent anywhere: the loop ends and the worker thread starts.
                            if (parent == null) {
                                AppUtils.log(3, "do nothing ok?", FormView.context);
                                break;
                            }

                            // Without a radio list id the parent itself is the radio field. Its
                            // uneditable attribute, not the member's, decides, and the parent is
                            // selected as type 904.
                            if (!parent.attributes.containsKey("radiolistid")) {

                                int allowpass = 1;
                                ownerfield = (String) parent.attributes.get("uneditable");
                                if (ownerfield == null)
                                    ownerfield = "";
                                if (form.queryMode == 101
                                        || form.queryMode == 103) {
                                    // no editing restrictions for select or exec queries
                                    allowpass = 1;
                                } else {
                                    AppUtils.log(3, "LASTMINUTE UNEDITABLE.B: " + ownerfield, FormView.context);
                                    if (ownerfield.equals("3") == true) {
                                        if (form.editMode.equals("1") == false) {
                                            allowpass = 0;
                                        }
                                    } else if (ownerfield.equals("2") == true || form.editMode.equals("") == true
                                            || form.editMode.equals("0") == true || form.editMode.equals("2") == true
                                            || form.editMode.equals("5") == true)
                                        allowpass = 1;
                                    else {
                                        allowpass = 0;
                                    }
                                }
                                if (allowpass == 1) {
                                    activeRegion = focushz;
                                    drawnFlag.put(focusradiobutton, 800);
                                    selectField(focusradiobutton, 904);
                                    return;
                                }
                                break;
                            } else {
                                // the radio list is matched by owner id and value across all pages
                                AppUtils.log(3, "BRANCH FOR RADIOLISTID", FormView.context);

                                ownerid = (String) parent.attributes.get("radiolistid");

                                // A member with no value attribute is matched as "0".
                                String ans = (String) formelement.attributes.get("value");
                                if (ans == null)
                                    ans = "0";

                                boolean found = false;
                                for (Object o : survey.pages.entrySet()) {
                                    Map.Entry thispage = (Map.Entry) o;
                                    ValueMaps currentClass = (ValueMaps) thispage.getValue();
                                    for (Object object : currentClass.entriesB.entrySet()) {
                                        Map.Entry radiobutton = (Map.Entry) object;
                                        FormElement radiobe = (FormElement) radiobutton.getValue();
                                        myfieldtype = (String) radiobe.attributes.get("type");
                                        // Every entry on every page is parsed here, so a missing
                                        // or non-numeric type aborts the whole tap in the catch
                                        // below, with no thread started.
                                        int radiotype = Integer.parseInt(myfieldtype);
                                        if (radiotype == 904) {
                                            String radiobeid = (String) radiobe.attributes.get("ownerid");
                                            if (radiobeid == null)
                                                radiobeid = "";
                                            String radiobevalue = (String) radiobe.attributes.get("value");
                                            if (radiobevalue == null)
                                                radiobevalue = "";
                                            // Matches on owner id plus value. Values are also
                                            // compared with "@" and "[amp]" removed. The first
                                            // match decides, even when it is blocked.
                                            if (radiobeid.equals(ownerid)
                                                    && (radiobevalue.equals(ans)
                                                    || radiobevalue.replace("@", "").replace("[amp]", "")
                                                    .equals(ans.replace("@", "").replace("[amp]", "")))) {
                                                found = true;
                                                int allowpass = 1;
                                                ownerfield = (String) radiobe.attributes.get("uneditable");
                                                if (ownerfield == null)
                                                    ownerfield = "";
                                                if (form.queryMode == 101
                                                        || form.queryMode == 103) {
                                                    // no editing restrictions for select or exec queries
                                                    allowpass = 1;
                                                } else {
                                                    AppUtils.log(3, "LASTMINUTE UNEDITABLE.A: " + ownerfield,
                                                            FormView.context);
                                                    if (ownerfield.equals("3") == true) {
                                                        if (form.editMode.equals("1") == false)
                                                            allowpass = 0;
                                                    } else if (ownerfield.equals("2") == true || form.editMode.equals("") == true
                                                            || form.editMode.equals("0") == true
                                                            || form.editMode.equals("2") == true
                                                            || form.editMode.equals("5") == true)
                                                        allowpass = 1;
                                                    else
                                                        allowpass = 0;
                                                }
                                                if (allowpass == 1) {
                                                    AppUtils.log(3, "allowpass is allowing further action",
                                                            FormView.context);
                                                    activeRegion = focushz;
                                                    drawnFlag.put(
                                                            (String) radiobe.attributes.get("fieldname"),
                                                            800);
                                                    selectField((String) radiobe.attributes.get("fieldname"),
                                                            904);
                                                    return;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    if (found == true)
                                        break;

                                }
                                // Whether or not a list entry matched, the hit loop ends here.
                                break;
                            }
                        } else {
                            // Taken types without a handler of their own, such as 906 and 907,
                            // start the worker thread.
                            activeRegion = focushz;
                            drawnFlag.put(focusradiobutton, 800);
                            threadCounter++;
                            new Thread(this).start();
                            return;

                        }
                    }
                }
            }
            // Reached when nothing was hit, nothing was taken, or a handler broke out of the loop.
            // Every such tap starts a new worker thread.
            threadCounter++;
            new Thread(this).start();
            return;
        }
        catch (Exception e) {
            // Any failure ends the tap after logging, and no thread is started.
            AppUtils.log(3, "EXCEPTION: " + e.toString(), FormView.context);
            e.printStackTrace();
        }
    }

}

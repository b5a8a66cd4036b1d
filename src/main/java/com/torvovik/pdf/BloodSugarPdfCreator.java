/*
 * Renders a blood test report into a multi-page PDF with Android's PdfDocument and writes it to a
 * file path. Callers set the current reading, the history list and the patient details through
 * chained setters, then call createPdf. createPdf builds a new document and calls draw, which
 * opens the first page. draw stacks the title, the patient box, the result box and the history
 * table, passing each section's bottom edge to the next as its top. History rows that do not fit
 * go onto extra pages, one per recursive call to drawHistoryExtra.
 */
package com.torvovik.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvovik.blecore.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Lint is silenced for the whole class because PdfDocument needs KitKat; createPdf checks the SDK
 * level at runtime before touching it.
 */
@SuppressLint("NewApi")
public class BloodSugarPdfCreator {

    /**
     * Used for every localized label, format string and the fallback Toast.
     */
    private Context mContext;
    /**
     * Set once in the constructor: 1 and 3 choose the mmol unit, 2 the ummol unit. It also picks
     * among three report titles, with unknown values falling back to the glucose title.
     */
    private int mBloodSugarType;

    /**
     * Every layout distance is written as a multiple of this factor, so "10 * mm" is about 28.3
     * canvas units.
     */
    private final float mm = 2.8333333f;
    /**
     * Left and top page margin, also used as the bottom margin of the history boxes; the right
     * margin is written out as 10 * mm.
     */
    private final float padding = 10 * mm;

    /**
     * The single reading shown in the result box, copied from the object given to setCurrentData.
     */
    private float mVaule;
    private String mDescription;
    private float mReferenceMin;
    private float mReferenceMax;

    /**
     * Patient fields for the info box. setPatientInfo turns a null optional string into "" before
     * storing it.
     */
    private String name;
    private int age;
    private String sex;
    private String idcard;
    private String address;
    private String phone;
    private String deviceName;
    private String medication;
    private long checkTime;

    /**
     * Starts empty and is filled in by draw from mBloodSugarType. A type other than 1, 2 or 3
     * leaves the previous value, so the unit column prints blank.
     */
    private String mUnit = "";

    /**
     * History rows, drawn in list order with no sorting. The setter stores this list itself, so
     * changes made to it before createPdf appear in the output.
     */
    private List<BloodSugarPdfData> data;

    private String path;
    /**
     * Replaced with a new instance on each createPdf call and shared by all draw methods for
     * starting and finishing pages.
     */
    private PdfDocument document;

    /**
     * TextUtils.isEmpty is true for both null and "", so either path is rejected here rather than
     * failing later when the file is opened.
     */
    public BloodSugarPdfCreator(Context context, String path, int type) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("pdfPath should be not null");
        }
        this.mContext = context;
        this.path = path;
        this.mBloodSugarType = type;
    }

    /**
     * Starts the first page but never finishes it; drawHistoryData always calls finishPage on it,
     * on both its early-return and its normal path. The order matters because PdfDocument allows
     * only one open page at a time, so no further page may start until then.
     */
    private void draw() {
        PdfDocument.PageInfo pageInfo = PageSize.A4();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        switch (mBloodSugarType){
            case 1:
                mUnit = mContext.getString(R.string.pdf_unit_mmol);
                break;
            case 2:
                mUnit =  mContext.getString(R.string.pdf_unit_ummol);
                break;
            case 3:
                mUnit = mContext.getString(R.string.pdf_unit_mmol);
                break;
        }
        float y = drawTitle(canvas);
        y = drawPatientInfo(canvas, y);
        y = drawCheckResult(canvas, y);
        drawHistoryData(canvas, page, y);
    }

    /**
     * Draws a boxed two-row table with four equal columns: type, result, reference and unit. Its
     * height is three text lines plus 19 mm, and it returns that box's bottom edge. setCurrentData
     * must have been called first so that mDescription holds text to draw.
     */
    private float drawCheckResult(Canvas canvas, float top) {

        // A 4 mm gap separates this box from the patient box above.
        top += 4 * mm;

        String title = mContext.getString(R.string.pdf_check_result);
        String typeTitle = mContext.getString(R.string.pdf_blood_sugar_type);
        String resultTitle = mContext.getString(R.string.pdf_blood_sugar_result);
        String referenceTitle = mContext.getString(R.string.pdf_blood_sugar_reference);
        String uintTitle = mContext.getString(R.string.pdf_blood_oxygen_unit);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14);
        float textHeight = getTextHeight(paint);

        // The dark bar on the left spans the full box height: three 14-size lines plus three 5 mm
        // gaps plus 4 mm.
        RectF leftRect = new RectF(10 * mm, top, 10 * mm + 4 * mm, top + textHeight * 3 + 5 * 3 * mm + 4 * mm);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(leftRect, paint);

        // The grey header band holds only the section title, so it is one line plus 4 mm tall.
        RectF border1 = new RectF(leftRect.right, top, canvas.getWidth() - 10 * mm, top + textHeight + 4 * mm);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(border1, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);

        // Each border line is shifted inward by 0.25 mm, half the 0.5 mm stroke, so the whole
        // stroke lies inside the box edge.
        canvas.drawLine(leftRect.right, top + 0.25f * mm, canvas.getWidth() - 10 * mm, top + 0.25f * mm, paint);

        canvas.drawLine(leftRect.right, top + textHeight * 3 + 5 * 3 * mm + 4 * mm - 0.25f * mm, canvas.getWidth() - 10 * mm, top + textHeight * 3 + 5 * 3 * mm + 4 * mm - 0.25f * mm, paint);

        canvas.drawLine(canvas.getWidth() - 10 * mm - 0.25f * mm, top, canvas.getWidth() - 10 * mm - 0.25f * mm, top + textHeight * 3 + 5 * 3 * mm + 4 * mm, paint);

        paint.setColor(Color.BLACK);
        // Subtracting ascent, which is negative, moves the baseline down so that the top of the
        // glyphs sits 2 mm below the box top.
        canvas.drawText(title, leftRect.right + 3 * mm, top + 2 * mm - paint.ascent(), paint);

        // Each column is a quarter of the header width, so centres at 0.5, 1.5, 2.5 and 3.5 items
        // place every label in the middle of its column under CENTER alignment.
        float item = border1.width() / 4;

        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(typeTitle, leftRect.right + item / 2, border1.bottom + 5 * mm - paint.ascent(), paint);
        canvas.drawText(resultTitle, leftRect.right + 1.5f * item, border1.bottom + 5 * mm - paint.ascent(), paint);
        canvas.drawText(referenceTitle, leftRect.right + 2.5f * item, border1.bottom + 5 * mm - paint.ascent(), paint);
        canvas.drawText(uintTitle, leftRect.right + 3.5f * item, border1.bottom + 5 * mm - paint.ascent(), paint);

        canvas.drawText(mDescription, leftRect.right + item / 2, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);

        // The float is printed as Java formats it, so 5.6f appears as "5.6" and 6f as "6.0".
        canvas.drawText(String.valueOf(mVaule), leftRect.right + 1.5f * item, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);

        canvas.drawText(mContext.getString(R.string.pdf_reference_format, mReferenceMin, mReferenceMax), leftRect.right + 2.5f * item, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);

        canvas.drawText(mUnit, leftRect.right + 3.5f * item, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);
        return top + textHeight * 3 + 5 * 3 * mm + 4 * mm;
    }

    /**
     * Draws the history table on the rest of the first page, finishes that page, and hands any
     * rows that did not fit to drawHistoryExtra. The table's box always reaches down to the bottom
     * margin.
     */
    private void drawHistoryData(Canvas canvas, PdfDocument.Page page, float top) {
        top += 4 * mm;
        String title = mContext.getString(R.string.pdf_blood_sugar_history);
        String time = mContext.getString(R.string.pdf_blood_sugar_time);
        String type = mContext.getString(R.string.pdf_blood_sugar_type);
        String result = mContext.getString(R.string.pdf_blood_oxygen_result);
        String reference = mContext.getString(R.string.pdf_blood_oxygen_reference);
        String unit = mContext.getString(R.string.pdf_blood_sugar_unit);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14);
        float listTitleHeight = getTextHeight(paint);

        paint.setTextSize(12);
        float contentHeight = getTextHeight(paint);

        // The box runs from the given top down to the page height minus the margin, so the first
        // page has less room for rows than later pages.
        RectF leftRect = new RectF(padding, top, padding + mm * 4, canvas.getHeight() - padding);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(leftRect, paint);

        RectF border1 = new RectF(leftRect.right, top, canvas.getWidth() - 10 * mm, top + 4 * mm + listTitleHeight);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(border1, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);
        canvas.drawLine(leftRect.right, top + 0.25f * mm, canvas.getWidth() - 10 * mm, top + 0.25f * mm, paint);
        canvas.drawLine(leftRect.right, canvas.getHeight() - 10 * mm - 0.25f * mm, canvas.getWidth() - 10 * mm, canvas.getHeight() - 10 * mm - 0.25f * mm, paint);
        canvas.drawLine(canvas.getWidth() - 10 * mm - 0.25f * mm, top, canvas.getWidth() - 10 * mm - 0.25f * mm, canvas.getHeight() - 10 * mm, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(14);
        canvas.drawText(title, leftRect.right + 3 * mm, top + 2 * mm - paint.ascent(), paint);

        String timeFormat = mContext.getString(R.string.pdf_time_format);
        // The time column width comes from measuring the format pattern itself at size 14, plus 3
        // mm on each side. The other four columns share what remains equally.
        float timeWidth = paint.measureText(timeFormat) + 6 * mm;

        float item = (border1.width() - timeWidth) / 4;

        paint.setTextSize(12);
        // Column labels and rows are drawn at size 12, while the section title above uses size 14.
        float drawHeight = border1.bottom + 5 * mm - paint.ascent();

        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(time, leftRect.right + timeWidth / 2, drawHeight, paint);
        canvas.drawText(type, leftRect.right + timeWidth + item / 2, drawHeight, paint);
        canvas.drawText(result, leftRect.right + timeWidth + 1.5f * item, drawHeight, paint);
        canvas.drawText(reference, leftRect.right + timeWidth + 2.5f * item, drawHeight, paint);
        canvas.drawText(unit, leftRect.right + timeWidth + 3.5f * item, drawHeight, paint);

        // With no history, the header and empty box are still drawn and the page is finished, so
        // the report always has a history section.
        if (data == null || data.isEmpty()) {
            document.finishPage(page);
            return;
        }

        // Room for rows below the header, after a 10 mm gap and one row height are kept back.
        float space = leftRect.height() - border1.height() - 10 * mm - contentHeight;
        // Row capacity is the whole number of rows of height contentHeight plus a 5 mm minimum gap
        // that fit. For example, with space 600 and contentHeight 14, it is (int)(600 / 28.17) =
        // 21.
        int itemCount = (int) (space / (5 * mm + contentHeight));
        // The leftover height is spread evenly between rows, so each gap is at least 5 mm. In the
        // example, (600 - 21 * 14) / 21 ≈ 14.6 per gap.
        float itemSpace = (space - itemCount * contentHeight) / itemCount;
        for (int i = 0; i < itemCount; i++) {
            if (i >= data.size()) {
                break;
            }
            // Row i sits i * (gap + row height) below the first row's baseline.
            float drawY =  border1.bottom + 10 * mm + contentHeight - paint.ascent() + i * itemSpace + i * contentHeight;
            BloodSugarPdfData bloodSugar = data.get(i);
            canvas.drawText(DateFormat.format(timeFormat, bloodSugar.getTimeInMillis()).toString(), leftRect.right + timeWidth / 2, drawY, paint);
            canvas.drawText(String.valueOf(bloodSugar.getDescription()), leftRect.right + timeWidth + item / 2, drawY, paint);
            canvas.drawText(String.valueOf(bloodSugar.getValue()), leftRect.right + timeWidth + 1.5f * item, drawY, paint);
            canvas.drawText(mContext.getString(R.string.pdf_reference_format, bloodSugar.getReferenceMin(), bloodSugar.getReferenceMax()), leftRect.right + timeWidth + 2.5f * item, drawY, paint);
            canvas.drawText(mUnit, leftRect.right + timeWidth + 3.5f * item, drawY, paint);
        }

        // The page must be finished before the overflow call starts a new one.
        document.finishPage(page);

        // itemCount is the index of the first row not drawn, so it becomes the start index for the
        // next page.
        if (itemCount < data.size()) {
            drawHistoryExtra(itemCount);
        }

    }

    // Draws the history entries starting at index count on a new page
    private void drawHistoryExtra(int count) {
        // Each call opens one page, draws the history header again, and fills rows from index
        // count onward. It then finishes that page and calls itself with the next unused index
        // until every row is placed.
        PdfDocument.PageInfo pageInfo = PageSize.A4();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        String title = mContext.getString(R.string.pdf_blood_sugar_history);
        String time = mContext.getString(R.string.pdf_blood_sugar_time);
        String type = mContext.getString(R.string.pdf_blood_sugar_type);
        String result = mContext.getString(R.string.pdf_blood_oxygen_result);
        String reference = mContext.getString(R.string.pdf_blood_oxygen_reference);
        String unit = mContext.getString(R.string.pdf_blood_sugar_unit);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14);
        float listTitleHeight = getTextHeight(paint);

        paint.setTextSize(12);
        float contentHeight = getTextHeight(paint);

        // Unlike the first page, the box starts at the top margin, so each later page holds more
        // rows.
        RectF leftRect = new RectF(padding, padding, padding + mm * 4, canvas.getHeight() - padding);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(leftRect, paint);

        RectF border1 = new RectF(leftRect.right, padding, canvas.getWidth() - 10 * mm, padding + 4 * mm + listTitleHeight);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(border1, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);
        canvas.drawLine(leftRect.right, padding + 0.25f * mm, canvas.getWidth() - 10 * mm, padding + 0.25f * mm, paint);
        canvas.drawLine(leftRect.right, canvas.getHeight() - 10 * mm - 0.25f * mm, canvas.getWidth() - 10 * mm, canvas.getHeight() - 10 * mm - 0.25f * mm, paint);
        canvas.drawLine(canvas.getWidth() - 10 * mm - 0.25f * mm, padding, canvas.getWidth() - 10 * mm - 0.25f * mm, canvas.getHeight() - 10 * mm, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(14);
        canvas.drawText(title, leftRect.right + 3 * mm, padding + 2 * mm - paint.ascent(), paint);

        String timeFormat = mContext.getString(R.string.pdf_time_format);
        float timeWidth = paint.measureText(timeFormat) + 6 * mm;

        float item = (border1.width() - timeWidth) / 4;

        paint.setTextSize(12);
        float drawHeight = border1.bottom + 5 * mm - paint.ascent();

        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(time, leftRect.right + timeWidth / 2, drawHeight, paint);
        canvas.drawText(type, leftRect.right + timeWidth + item / 2, drawHeight, paint);
        canvas.drawText(result, leftRect.right + timeWidth + 1.5f * item, drawHeight, paint);
        canvas.drawText(reference, leftRect.right + timeWidth + 2.5f * item, drawHeight, paint);
        canvas.drawText(unit, leftRect.right + timeWidth + 3.5f * item, drawHeight, paint);

        if (data == null || data.isEmpty()) {
            document.finishPage(page);
            return;
        }

        float space = leftRect.height() - border1.height() - 10 * mm - contentHeight;
        int itemCount = (int) (space / (5 * mm + contentHeight));
        float itemSpace = (space - itemCount * contentHeight) / itemCount;
        for (int i = 0; i < itemCount; i++) {
            // Indices are offset by count. This stops at the end of the list when the last page is
            // only partly filled.
            if (count + i >= data.size()) {
                break;
            }
            float drawY = border1.bottom + 10 * mm + contentHeight - paint.ascent() + i * itemSpace + i * contentHeight;
            BloodSugarPdfData bloodSugar = data.get(count + i);
            canvas.drawText(DateFormat.format(timeFormat, bloodSugar.getTimeInMillis()).toString(), leftRect.right + timeWidth / 2, drawY, paint);
            canvas.drawText(String.valueOf(bloodSugar.getDescription()), leftRect.right + timeWidth + item / 2, drawY, paint);
            canvas.drawText(String.valueOf(bloodSugar.getValue()), leftRect.right + timeWidth + 1.5f * item, drawY, paint);
            canvas.drawText(mContext.getString(R.string.pdf_reference_format, bloodSugar.getReferenceMin(), bloodSugar.getReferenceMax()), leftRect.right + timeWidth + 2.5f * item, drawY, paint);
            canvas.drawText(mUnit, leftRect.right + timeWidth + 3.5f * item, drawY, paint);
        }

        document.finishPage(page);

        // The next start index is this page's capacity plus the start. For example, with 50 rows,
        // 20 on the first page and room for 35 here, drawHistoryExtra(20) draws indices 20 to 49
        // and 55 is not below 50, so it stops.
        itemCount += count;
        if (itemCount < data.size()) {
            drawHistoryExtra(itemCount);
        }
    }

    /**
     * Draws the patient details as three rows of labelled values at fixed x offsets: 3, 53, 83 and
     * 123 mm from the bar. It returns the box's bottom edge, which is the title line plus three
     * text lines plus 22 mm.
     */
    private float drawPatientInfo(Canvas canvas, float top) {
        top += 4 * mm;
        String titleInfo = mContext.getString(R.string.pdf_patient_info);
        // Each value fills a format resource. The "" stored by setPatientInfo for a missing
        // optional field keeps the label and leaves its value blank.
        String nameInfo = mContext.getString(R.string.pdf_patient_name, name);
        String ageInfo = mContext.getString(R.string.pdf_patient_age, age);
        String sexInfo = mContext.getString(R.string.pdf_patient_sex, sex);
        String idInfo = mContext.getString(R.string.pdf_patient_idcard, idcard);
        String addressInfo = mContext.getString(R.string.pdf_patient_address, address);
        String phoneInfo = mContext.getString(R.string.pdf_patient_phone, phone);
        String deviceInfo = mContext.getString(R.string.pdf_patient_device, deviceName);
        String medicationInfo = mContext.getString(R.string.pdf_patient_medication, medication);
        // The check time uses the same pattern resource as the history rows, so both show times in
        // one format.
        String checkTimeInfo = mContext.getString(R.string.pdf_test_time, DateFormat.format(mContext.getString(R.string.pdf_time_format), checkTime));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12);
        float textHeight = getTextHeight(paint);

        paint.setTextSize(14);
        float titleHeight = getTextHeight(paint);

        // The bar's height is one 14-size title line, three 12-size lines, three 5 mm row gaps and
        // 7 mm more.
        RectF leftRect = new RectF(padding, top, padding + 4 * mm, top + titleHeight + textHeight * 3 + 5 * 3 * mm + 7 * mm);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(leftRect, paint);

        // The header band is sized from the 12-size text height, even though the title in it is
        // drawn at size 14.
        RectF border1 = new RectF(leftRect.right, top, canvas.getWidth() - 10 * mm, top + textHeight + 4 * mm);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(border1, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);

        canvas.drawLine(leftRect.right, top + 0.25f * mm, canvas.getWidth() - 10 * mm, top + 0.25f * mm, paint);

        canvas.drawLine(leftRect.right, top + titleHeight + textHeight * 3 + 5 * 3 * mm + 7 * mm - 0.25f * mm, canvas.getWidth() - 10 * mm, top + titleHeight + textHeight * 3 + 5 * 3 * mm + 7 * mm - 0.25f * mm, paint);

        canvas.drawLine(canvas.getWidth() - 10 * mm - 0.25f * mm, top, canvas.getWidth() - 10 * mm - 0.25f * mm, top + titleHeight + textHeight * 3 + 5 * 3 * mm + 7 * mm, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14);
        paint.setColor(Color.BLACK);
        canvas.drawText(titleInfo, leftRect.right + 3 * mm, top + 2 * mm - paint.ascent(), paint);

        paint.setTextSize(12);
        // The rows' baselines sit at 5 mm, 10 mm plus one line, and 15 mm plus two lines below the
        // header, so each row is separated by a 5 mm gap.
        canvas.drawText(nameInfo, leftRect.right + 3 * mm, border1.bottom + 5 * mm - paint.ascent(), paint);
        canvas.drawText(ageInfo, leftRect.right + 53 * mm, border1.bottom + 5 * mm - paint.ascent(), paint);
        canvas.drawText(sexInfo, leftRect.right + 83 * mm, border1.bottom + 5 * mm - paint.ascent(), paint);
        canvas.drawText(idInfo, leftRect.right + 123 * mm, border1.bottom + 5 * mm - paint.ascent(), paint);

        canvas.drawText(addressInfo, leftRect.right + 3 * mm, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);
        canvas.drawText(phoneInfo, leftRect.right + 65 * mm, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);
        canvas.drawText(deviceInfo, leftRect.right + 123 * mm, border1.bottom + 10 * mm + textHeight - paint.ascent(), paint);

        canvas.drawText(medicationInfo, leftRect.right + 3 * mm, border1.bottom + 15 * mm + textHeight * 2 - paint.ascent(), paint);
        canvas.drawText(checkTimeInfo, leftRect.right + 123 * mm, border1.bottom + 15 * mm + textHeight * 2 - paint.ascent(), paint);
        return top + textHeight * 3 + 5 * 3 * mm + 7 * mm + titleHeight;
    }

    /**
     * Centres the report title across the page with its top at the margin. It returns the title's
     * bottom edge, which becomes the top for the patient box.
     */
    private float drawTitle(Canvas canvas) {
        String mTitle ;
        switch (mBloodSugarType){
            case 1:
                mTitle = mContext.getString(R.string.pdf_blood_sugar_glu_report);
                break;
            case 2:
                mTitle = mContext.getString(R.string.pdf_blood_sugar_ua_report);
                break;
            case 3:
                mTitle = mContext.getString(R.string.pdf_blood_sugar_chol_report);
                break;
            default:
                mTitle = mContext.getString(R.string.pdf_blood_sugar_glu_report);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mTitle, canvas.getWidth() / 2f, padding - paint.ascent(), paint);
        // This is the title line height plus the top margin, measured at size 16.
        return getTextHeight(paint) + padding;
    }

    /**
     * Full line height without leading: descent minus the negative ascent. An ascent of -13 and a
     * descent of 3.5 give 16.5.
     */
    private float getTextHeight(@NonNull Paint paint) {
        return paint.getFontMetrics().descent - paint.ascent();
    }

    /**
     * Returns false only when drawing or writing threw. Below KitKat it shows an error Toast and
     * returns true without writing a file.
     */
    public boolean createPdf() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(mContext, R.string.pdf_generate_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        FileOutputStream fos = null;
        try {
            document = new PdfDocument();
            draw();
            // The stream is opened only after drawing succeeds, so a failure while drawing never
            // creates or truncates the target file.
            fos = new FileOutputStream(path);
            document.writeTo(fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (document != null) {
                    document.close();
                }
            } catch (IOException  e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Copies the four fields out of data, which must be non-null, and returns this so calls can be
     * chained.
     */
    public BloodSugarPdfCreator setCurrentData(BloodSugarPdfData data) {
        this.mVaule = data.getValue();
        this.mDescription = data.getDescription();
        this.mReferenceMin = data.getReferenceMin();
        this.mReferenceMax = data.getReferenceMax();
        return this;
    }

    public BloodSugarPdfCreator setHistoryData(List<BloodSugarPdfData> data) {
        this.data = data;
        return this;
    }

    /**
     * name, sex and deviceName are stored as given. The four optional strings are replaced by ""
     * when null, so the formatted labels show an empty value.
     */
    public BloodSugarPdfCreator setPatientInfo(
            @NonNull String name,
            int age,
            @NonNull String sex,
            @Nullable String idcard,
            @Nullable String address,
            @Nullable String phone,
            @NonNull String deviceName,
            @Nullable String medication,
            long checkTime) {
        this.name = name;
        this.age = age;
        this.sex = sex;
        this.idcard = idcard == null ? "" : idcard;
        this.address = address == null ? "" : address;
        this.phone = phone == null ? "" : phone;
        this.deviceName = deviceName;
        this.medication = medication == null ? "" : medication;
        this.checkTime = checkTime;
        return this;
    }
}

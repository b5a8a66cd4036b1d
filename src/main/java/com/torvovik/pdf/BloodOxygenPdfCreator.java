/*
 * Renders a blood-oxygen report into an Android PdfDocument and writes it to the file path given
 * at construction. Callers set the patient details, the current pulse and oxygen reading, and an
 * optional history list through the chaining setters, then call createPdf, which builds a fresh
 * document and runs draw. draw stacks a centred title, a patient box and a result box on the first
 * page, each step returning its bottom edge as the next step's starting y. The history table fills
 * the rest of that page, and when rows remain drawHistoryExtra adds further pages recursively,
 * advancing an offset into the list.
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

@SuppressLint("NewApi")
public class BloodOxygenPdfCreator {

    /**
     * Layout unit named mm; every offset, gap, stroke and size below is written as a multiple of
     * it, in the page's canvas units.
     */
    private final float mm = 2.8333333F;
    /**
     * Page margin on every side, equal to ten mm units (10 × 2.8333333 ≈ 28.33); it also serves as
     * the vertical gap between table rows.
     */
    private final float padding = 28.333332F;

    private Context mContext;

    /**
     * History rows, drawn in list order; null or empty means only the table header is drawn. The
     * list reference itself is held, so changes to it before createPdf show up in the output.
     */
    private List<BloodOxygenPdfData> data;

    private String name;
    private int age;
    private String sex;
    private String idcard;//可能为空
    private String address;//可能为空
    private String phone;//可能为空
    private String deviceName;
    private String medication;//可能为空
    private long checkTime;

    /**
     * Current reading from setCurrentData; both stay 0 if that setter is never called.
     */
    private int mPulse;
    private int mBloodOxygen;

    /**
     * Created anew by each createPdf call and closed at its end; the drawing methods start and
     * finish pages on it, so they only work while createPdf is running.
     */
    private PdfDocument document;

    private String path;

    /**
     * Rejects a null or empty path at once so createPdf always has a target; the context is kept
     * for string resources and the toast.
     */
    public BloodOxygenPdfCreator(Context context, String pdfPath) {
        if (TextUtils.isEmpty(pdfPath))
            throw new IllegalArgumentException("pdfPath should be not null");

        mContext = context;
        path = pdfPath;
    }

    /**
     * Only the first page is started here; drawHistoryData finishes it on every path, and any
     * extra pages are started and finished by drawHistoryExtra.
     */
    private void draw() {
        PdfDocument.PageInfo info = PageSize.A4();
        PdfDocument.Page page = document.startPage(info);
        Canvas canvas = page.getCanvas();

        float y = drawTitle(canvas);
        y = drawPatientInfo(canvas, y);
        y = drawCheckResult(canvas, y);
        drawHistoryData(canvas, page, y);
    }

    private float drawCheckResult(Canvas canvas, float y) {
        // Leaves a 4 mm gap below the previous section's bottom edge.
        float paddingTopY = y + mm * 4;

        String checkResult = mContext.getString(R.string.pdf_check_result);
        String project = mContext.getString(R.string.pdf_blood_oxygen_project);
        String result = mContext.getString(R.string.pdf_blood_oxygen_result);
        String reference = mContext.getString(R.string.pdf_blood_oxygen_reference);
        String unit = mContext.getString(R.string.pdf_blood_oxygen_unit);
        String pulse = mContext.getString(R.string.pdf_blood_oxygen_pulse);
        String bloodOxygen = mContext.getString(R.string.pdf_blood_oxygen);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14f);
        float textH = getTextHeight(paint);

        // Four text heights plus 22 mm: room for the grey header band and the column-heading,
        // pulse and oxygen rows with their padding gaps.
        float outLayoutHeight = textH * 4 + mm * 22;
        // This rectangle is only the 4 mm coloured strip at the left; its right edge is where the
        // grey band and the table columns begin.
        RectF outer = new RectF(padding, paddingTopY,
                padding + 4 * mm, paddingTopY + outLayoutHeight);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(outer, paint);

        float checkTitleHeight = textH + mm * 4;
        RectF checkTitle = new RectF(padding + 4 * mm, paddingTopY,
                canvas.getWidth() - padding, paddingTopY + checkTitleHeight);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(checkTitle, paint);

        // Four equal columns across the band's width; each text below is centred at 0.5, 1.5, 2.5
        // or 3.5 column widths from the strip.
        float titleCellWidth = checkTitle.width() / 4;

        paint.setColor(Color.rgb(64, 127, 174));
        // Lines are 0.5 mm thick and each is placed 0.25 mm (half the stroke) inside the box edge,
        // so the whole stroke stays within the box.
        paint.setStrokeWidth(0.5f * mm);
        canvas.drawLine(padding + 4 * mm, paddingTopY + 0.25f * mm,
                canvas.getWidth() - padding, paddingTopY + 0.25f * mm, paint);
        canvas.drawLine(padding + 4 * mm, paddingTopY + outLayoutHeight - 0.25f * mm,
                canvas.getWidth() - padding, paddingTopY + outLayoutHeight - 0.25f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - 0.25f * mm, paddingTopY,
                canvas.getWidth() - padding - 0.25f * mm, paddingTopY + outLayoutHeight, paint);

        paint.setColor(Color.BLACK);
        // Drawn while alignment is still the default LEFT, before setTextAlign(CENTER) below;
        // subtracting the negative ascent puts the text's top, not its baseline, at the given y.
        canvas.drawText(checkResult, outer.right + mm * 3, paddingTopY + mm * 2 - paint.ascent(), paint);
        paint.setTextAlign(Paint.Align.CENTER);
        // Rows step down by padding / 2 + textH: headings at band bottom + padding / 2, pulse at +
        // padding + textH, oxygen at + 1.5 × padding + 2 × textH.
        canvas.drawText(project, outer.right + titleCellWidth / 2,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(result, outer.right + titleCellWidth * 1.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(reference, outer.right + titleCellWidth * 2.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(unit, outer.right + titleCellWidth * 3.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);

        canvas.drawText(pulse, outer.right + titleCellWidth / 2,
                checkTitle.bottom + padding + textH - paint.ascent(), paint);
        canvas.drawText(String.valueOf(mPulse), outer.right + titleCellWidth * 1.5f,
                checkTitle.bottom + padding + textH - paint.ascent(), paint);
        // Reference ranges are fixed strings, not derived from the readings.
        canvas.drawText("60-100", outer.right + titleCellWidth * 2.5f,
                checkTitle.bottom + padding + textH - paint.ascent(), paint);
        canvas.drawText(mContext.getString(R.string.pdf_unit_bpm), outer.right + titleCellWidth * 3.5f,
                checkTitle.bottom + padding + textH - paint.ascent(), paint);

        canvas.drawText(bloodOxygen, outer.right + titleCellWidth / 2,
                checkTitle.bottom + padding * 1.5f + textH * 2 - paint.ascent(), paint);
        canvas.drawText(String.valueOf(mBloodOxygen), outer.right + titleCellWidth * 1.5f,
                checkTitle.bottom + padding * 1.5f + textH * 2 - paint.ascent(), paint);
        canvas.drawText(">94", outer.right + titleCellWidth * 2.5f,
                checkTitle.bottom + padding * 1.5f + textH * 2 - paint.ascent(), paint);
        canvas.drawText(mContext.getString(R.string.pdf_unit_percent), outer.right + titleCellWidth * 3.5f,
                checkTitle.bottom + padding * 1.5f + textH * 2 - paint.ascent(), paint);

        // The next section starts from this bottom edge.
        return outer.bottom;
    }

    private void drawHistoryData(Canvas canvas, PdfDocument.Page page, float y) {
        float paddingTopY = y + mm * 4;

        String title = mContext.getString(R.string.pdf_blood_oxygen_history);
        String time = mContext.getString(R.string.pdf_blood_oxygen_time);
        String bloodOxygen = mContext.getString(R.string.pdf_blood_oxygen);
        String reference = mContext.getString(R.string.pdf_blood_oxygen_reference);
        String pulse = mContext.getString(R.string.pdf_blood_oxygen_pulse);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14f);
        float textH = getTextHeight(paint);
        paint.setTextSize(12f);
        float textH12 = getTextHeight(paint);

        // The strip and the right and bottom borders run to the bottom margin, so the history
        // table takes all remaining page height.
        RectF outer = new RectF(padding, paddingTopY,
                padding + 4 * mm, canvas.getHeight() - padding);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(outer, paint);

        float checkTitleHeight = textH + mm * 4;
        RectF checkTitle = new RectF(padding + 4 * mm, paddingTopY,
                canvas.getWidth() - padding, paddingTopY + checkTitleHeight);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(checkTitle, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);
        canvas.drawLine(padding + 4 * mm, paddingTopY + 0.25f * mm,
                canvas.getWidth() - padding, paddingTopY + 0.25f * mm, paint);
        canvas.drawLine(padding + 4 * mm, canvas.getHeight() - padding - 0.25f * mm,
                canvas.getWidth() - padding, canvas.getHeight() - padding - 0.25f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - 0.25f * mm, paddingTopY,
                canvas.getWidth() - padding - 0.25f * mm, canvas.getHeight() - padding, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(14f);
        canvas.drawText(title, outer.right + mm * 3, paddingTopY + mm * 2 - paint.ascent(), paint);

        String timeFormat = mContext.getString(R.string.pdf_time_format);
        // Time column width comes from measuring the format pattern text at 14 pt plus 6 mm, not a
        // formatted date; the rest of the band is split into four equal columns.
        float timeWidth = timeWidth(paint, timeFormat);
        float othersWidth = checkTitle.width() - timeWidth;
        float otherCellWidth = othersWidth / 4;

        paint.setTextSize(12f);
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(time, outer.right + timeWidth / 2,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(bloodOxygen, outer.right + timeWidth + otherCellWidth * 0.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(reference, outer.right + timeWidth + otherCellWidth * 1.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(pulse, outer.right + timeWidth + otherCellWidth * 2.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(reference, outer.right + timeWidth + otherCellWidth * 3.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);

        // With no history the page is closed here so the document is left with no open page.
        if (data == null || data.isEmpty()) {
            document.finishPage(page);
            return;
        }

        // Height left for data rows: the box minus the grey band, one 12 pt line for column
        // headings and one padding gap.
        float surplusHeight = outer.height() - checkTitle.height() - textH12 - padding;
        // Each row needs at least its text height plus half a padding, and the count is truncated.
        // Example: surplusHeight 600 and textH12 14 give 600 / 28.17 ≈ 21.3, so 21 rows.
        int fullCanShowLines = (int) (surplusHeight / (textH12 + padding / 2));
        // Leftover height is shared out as equal gaps so rows spread down to the box bottom: (600
        // − 21 × 14) / 21 ≈ 14.57 per row in the example above.
        float dividerHeight = (surplusHeight - fullCanShowLines * textH12) / fullCanShowLines;

        // First data row sits one heading line and one padding below the grey band.
        float targetY = checkTitle.bottom + textH12 + padding;
        for (int i = 0; i < fullCanShowLines && i < data.size(); i++) {
            // Row i is offset by i gaps plus i text heights; subtracting the ascent again turns
            // the top edge into a baseline.
            float drawY = targetY + dividerHeight * i + textH12 * i - paint.ascent();
            BloodOxygenPdfData d = data.get(i);
            canvas.drawText(DateFormat.format(timeFormat, d.getTimeInMillis()).toString(),
                    outer.right + timeWidth / 2, drawY, paint);
            canvas.drawText(String.valueOf(d.getBloodOxygen()),
                    outer.right + timeWidth + otherCellWidth * 0.5f, drawY, paint);
            canvas.drawText(">94",
                    outer.right + timeWidth + otherCellWidth * 1.5f, drawY, paint);
            canvas.drawText(String.valueOf(d.getPulse()),
                    outer.right + timeWidth + otherCellWidth * 2.5f, drawY, paint);
            canvas.drawText("60-100",
                    outer.right + timeWidth + otherCellWidth * 3.5f, drawY, paint);
        }

        // The page must be finished before drawHistoryExtra starts another, since PdfDocument
        // allows only one open page at a time.
        document.finishPage(page);

        // Rows past this page's capacity continue on new pages, starting at list index
        // fullCanShowLines.
        if (fullCanShowLines < data.size()) {
            drawHistoryExtra(fullCanShowLines);
        }
    }

    /**
     * Draws one continuation page holding rows from offset onward, then calls itself with the
     * offset moved past this page's rows until the list is used up; each extra page adds one level
     * of recursion.
     */
    private void drawHistoryExtra(final int offset) {
        PdfDocument.PageInfo info = PageSize.A4();
        PdfDocument.Page page = document.startPage(info);
        Canvas canvas = page.getCanvas();

        String title = mContext.getString(R.string.pdf_blood_oxygen_history);
        String time = mContext.getString(R.string.pdf_blood_oxygen_time);
        String bloodOxygen = mContext.getString(R.string.pdf_blood_oxygen);
        String reference = mContext.getString(R.string.pdf_blood_oxygen_reference);
        String pulse = mContext.getString(R.string.pdf_blood_oxygen_pulse);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14f);
        float textH = getTextHeight(paint);
        paint.setTextSize(12f);
        float textH12 = getTextHeight(paint);

        // Unlike the first page, the box starts at the top margin, so a continuation page has more
        // height and usually holds more rows.
        RectF outer = new RectF(padding, padding,
                padding + 4 * mm, canvas.getHeight() - padding);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(outer, paint);

        float checkTitleHeight = textH + mm * 4;
        RectF checkTitle = new RectF(padding + 4 * mm, padding,
                canvas.getWidth() - padding, padding + checkTitleHeight);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(checkTitle, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);
        canvas.drawLine(padding + 4 * mm, padding + 0.25f * mm,
                canvas.getWidth() - padding, padding + 0.25f * mm, paint);
        canvas.drawLine(padding + 4 * mm, canvas.getHeight() - padding - 0.25f * mm,
                canvas.getWidth() - padding, canvas.getHeight() - padding - 0.25f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - 0.25f * mm, padding,
                canvas.getWidth() - padding - 0.25f * mm, canvas.getHeight() - padding, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(14f);
        canvas.drawText(title, outer.right + mm * 3, padding + mm * 2 - paint.ascent(), paint);

        String timeFormat = mContext.getString(R.string.pdf_time_format);
        float timeWidth = timeWidth(paint, timeFormat);
        float othersWidth = checkTitle.width() - timeWidth;
        float otherCellWidth = othersWidth / 4;

        paint.setTextSize(12f);
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(time, outer.right + timeWidth / 2,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(bloodOxygen, outer.right + timeWidth + otherCellWidth * 0.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(reference, outer.right + timeWidth + otherCellWidth * 1.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(pulse, outer.right + timeWidth + otherCellWidth * 2.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(reference, outer.right + timeWidth + otherCellWidth * 3.5f,
                checkTitle.bottom + padding / 2 - paint.ascent(), paint);

        // Finishes the page with headings only when no rows are left at this offset.
        if (offset >= data.size()) {
            document.finishPage(page);
            return;
        }

        float surplusHeight = outer.height() - checkTitle.height() - textH12 - padding;
        int fullCanShowLines = (int) (surplusHeight / (textH12 + padding / 2));
        float dividerHeight = (surplusHeight - fullCanShowLines * textH12) / fullCanShowLines;

        float targetY = checkTitle.bottom + textH12 + padding;
        // Stops at this page's capacity or at the list end, whichever comes first.
        for (int i = 0; i < fullCanShowLines && offset + i < data.size(); i++) {
            float drawY = targetY + dividerHeight * i + textH12 * i - paint.ascent();
            BloodOxygenPdfData d = data.get(offset + i);
            canvas.drawText(DateFormat.format(timeFormat, d.getTimeInMillis()).toString(),
                    outer.right + timeWidth / 2, drawY, paint);
            canvas.drawText(String.valueOf(d.getBloodOxygen()),
                    outer.right + timeWidth + otherCellWidth * 0.5f, drawY, paint);
            canvas.drawText(">94",
                    outer.right + timeWidth + otherCellWidth * 1.5f, drawY, paint);
            canvas.drawText(String.valueOf(d.getPulse()),
                    outer.right + timeWidth + otherCellWidth * 2.5f, drawY, paint);
            canvas.drawText("60-100",
                    outer.right + timeWidth + otherCellWidth * 3.5f, drawY, paint);
        }

        document.finishPage(page);

        // Next page starts after the rows this page could hold; when that reaches the list size
        // the recursion ends.
        int newOffset = offset + fullCanShowLines;

        if (newOffset < data.size()) {
            drawHistoryExtra(newOffset);
        }
    }

    /**
     * Draws the patient box from y + 4 mm and returns its bottom. Each label comes from a format
     * string resource filled with the stored field, so setPatientInfo must have run first.
     */
    private float drawPatientInfo(Canvas canvas, final float y) {
        float paddingTopY = y + mm * 4;

        String title = mContext.getString(R.string.pdf_patient_info);
        String patientName = mContext.getString(R.string.pdf_patient_name, name);
        String patientAge = mContext.getString(R.string.pdf_patient_age, age);
        String patientSex = mContext.getString(R.string.pdf_patient_sex, sex);
        String patientIdcard = mContext.getString(R.string.pdf_patient_idcard, idcard);
        String patientAddress = mContext.getString(R.string.pdf_patient_address, address);
        String patientPhone = mContext.getString(R.string.pdf_patient_phone, phone);
        String deviceName = mContext.getString(R.string.pdf_patient_device, this.deviceName);
        String patientMedication = mContext.getString(R.string.pdf_patient_medication, medication);
        String patientCheckTime = mContext.getString(R.string.pdf_test_time,
                DateFormat.format(mContext.getString(R.string.pdf_time_format), checkTime));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12f);
        float textH = getTextHeight(paint);
        paint.setTextSize(14f);
        float titleH = getTextHeight(paint);

        // Three 12 pt lines, one 14 pt title and 22 mm of gaps.
        float outLayoutHeight = (textH * 3) + mm * 22 + titleH;
        RectF outer = new RectF(padding, paddingTopY,
                padding + 4 * mm, paddingTopY + outLayoutHeight);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(outer, paint);

        // Band height uses textH, measured at 12 pt, while the title inside it is drawn at 14 pt.
        float patientTitleHeight = textH + mm * 4;
        RectF patientTitle = new RectF(padding + 4 * mm, paddingTopY,
                canvas.getWidth() - padding, paddingTopY + patientTitleHeight);
        paint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(patientTitle, paint);

        paint.setColor(Color.rgb(64, 127, 174));
        paint.setStrokeWidth(0.5f * mm);
        canvas.drawLine(padding + 4 * mm, paddingTopY + 0.25f * mm,
                canvas.getWidth() - padding, paddingTopY + 0.25f * mm, paint);
        canvas.drawLine(padding + 4 * mm, paddingTopY + outLayoutHeight - 0.25f * mm,
                canvas.getWidth() - padding, paddingTopY + outLayoutHeight - 0.25f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - 0.25f * mm, paddingTopY,
                canvas.getWidth() - padding - 0.25f * mm, paddingTopY + outLayoutHeight, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14f);
        paint.setColor(Color.BLACK);

        canvas.drawText(title, outer.right + mm * 3, paddingTopY + mm * 2 - paint.ascent(), paint);
        paint.setTextSize(12f);
        // Fields sit on three rows at fixed x offsets, in mm units from the strip (3, 53, 83 and
        // 123 on this row); drawText does not wrap, so each value stays on one line.
        canvas.drawText(patientName, outer.right + mm * 3, patientTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(patientAge, outer.right + mm * 53, patientTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(patientSex, outer.right + mm * 83, patientTitle.bottom + padding / 2 - paint.ascent(), paint);
        canvas.drawText(patientIdcard, outer.right + mm * 123, patientTitle.bottom + padding / 2 - paint.ascent(), paint);

        canvas.drawText(patientAddress, outer.right + mm * 3, patientTitle.bottom + padding + textH - paint.ascent(), paint);
        canvas.drawText(patientPhone, outer.right + mm * 65, patientTitle.bottom + padding + textH - paint.ascent(), paint);
        canvas.drawText(deviceName, outer.right + mm * 123, patientTitle.bottom + padding + textH - paint.ascent(), paint);

        canvas.drawText(patientMedication, outer.right + mm * 3, patientTitle.bottom + padding * 1.5f + textH * 2 - paint.ascent(), paint);
        canvas.drawText(patientCheckTime, outer.right + mm * 123, patientTitle.bottom + padding * 1.5f + textH * 2 - paint.ascent(), paint);

        return outer.bottom;
    }

    /**
     * Centres the report title across the page width with its top at the margin, and returns the y
     * just below it.
     */
    private float drawTitle(Canvas canvas) {
        String title = mContext.getString(R.string.pdf_blood_oxygen_report);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, canvas.getWidth() / 2f, padding - paint.ascent(), paint);
        return padding + getTextHeight(paint);
    }

    /**
     * Full line height, descent minus the negative ascent, for the paint's current text size, so
     * callers set the size before calling.
     */
    private float getTextHeight(@NonNull Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - paint.ascent();
    }

    /**
     * Adds 6 mm so the centred time text has 3 mm clearance on each side of the measured width.
     */
    private float timeWidth(@NonNull Paint paint, String timeFormat) {
        return paint.measureText(timeFormat) + mm * 6;
    }

    /**
     * Builds the whole document and writes it to path; returns false, after printing the stack
     * trace, if drawing or writing throws.
     */
    public boolean createPdf() {
        // PdfDocument exists only from API 19 (KitKat); on older versions a toast is shown and no
        // file is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(mContext, R.string.pdf_generate_error, Toast.LENGTH_SHORT).show();
            return true;
        }

        FileOutputStream out = null;
        try {
            // A new document per call, so createPdf can be run again after the setters change.
            document = new PdfDocument();
            draw();
            out = new FileOutputStream(path);
            document.writeTo(out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
                if (document != null) document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Copies only pulse and oxygen; the reading's time is not used by the result box.
     */
    public BloodOxygenPdfCreator setCurrentData(@NonNull BloodOxygenPdfData data) {
        mPulse = data.getPulse();
        mBloodOxygen = data.getBloodOxygen();
        return this;
    }

    public BloodOxygenPdfCreator setHistoryData(List<BloodOxygenPdfData> data) {
        this.data = data;
        return this;
    }

    /**
     * Stores the details drawPatientInfo prints. Null optional strings become empty, so their
     * labels show nothing rather than the text null that Java formatting prints for a null
     * argument.
     */
    public BloodOxygenPdfCreator setPatientInfo(@NonNull String name,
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

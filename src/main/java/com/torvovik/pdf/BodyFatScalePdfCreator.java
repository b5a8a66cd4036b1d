/*
 * Renders a body-fat-scale report into a PDF file on A4 pages and writes it to the path given to
 * the constructor. The caller sets the patient fields, the current height and weight, and the
 * history list through the chained setters, then calls createPdf. createPdf creates the
 * PdfDocument and calls draw. draw stacks the title, patient box, result box and history box on
 * the first page, each section returning its bottom y for the next. History rows that do not fit
 * go onto further pages through drawHistoryExtra, which calls itself until the list is exhausted.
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
import java.text.DecimalFormat;
import java.util.List;

/**
 * Setter-fed state is read only when createPdf runs, so setters must be called first. The lint
 * suppression covers the PdfDocument calls, and createPdf checks the SDK level at runtime.
 */
@SuppressLint("NewApi")
public class BodyFatScalePdfCreator {
    private String path;
    private PdfDocument document;
    private Context mContext;
    private float mWeight;
    private float mHeight;
    /**
     * Unit multiplier for every length on the page; sizes are written as counts of it.
     */
    private final float mm = 2.8333333f;
    /**
     * Ten units of mm; only drawTitle reads this field, because the other draw methods declare a
     * local padding equal to one mm that shadows it.
     */
    private final float padding = 10 * mm;
    /**
     * Keeps at most two decimals and drops trailing zeros, so 22.4913 prints as "22.49" and 22.5
     * as "22.5".
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("0.##");

    /***** patient data *****/
    private String name, sex, idcard, address, phone, deviceName, medication;
    private int age;
    private long checkTime;
    /***** patient data *****/

    private List<BodyFatScalePdfData> data;

    /**
     * The path is required because createPdf opens it directly; the context supplies every string
     * resource and the toast.
     */
    public BodyFatScalePdfCreator(Context context, String pdfPath) {
        if (TextUtils.isEmpty(pdfPath)) {
            throw new IllegalArgumentException("pdfPath should be not null");
        }
        mContext = context;
        this.path = pdfPath;
    }

    /**
     * Page finishing is left to drawHistoryData, because it may need to close this page and open
     * more.
     */
    private void draw() {
        PdfDocument.PageInfo pageInfo = PageSize.A4();
        PdfDocument.Page page1 = document.startPage(pageInfo);
        Canvas canvas = page1.getCanvas();
        float y = drawTitle(canvas);
        y = drawPatientInfo(canvas, y);
        y = drawCheckResult(canvas, y);
        drawHistoryData(canvas, page1, y);
    }

    private float drawCheckResult(Canvas canvas, float y) {
        // One mm here, shadowing the ten-mm field.
        float padding = mm;
        y += 4 * padding;
        String titleResult = mContext.getString(R.string.pdf_check_result);
        String titleProject = mContext.getString(R.string.pdf_bfs_project);
        String titleResultData = mContext.getString(R.string.pdf_bfs_result);
        String titleRef = mContext.getString(R.string.pdf_bfs_reference);
        String titleUnit = mContext.getString(R.string.pdf_bfs_unit);
        String rowHeight = mContext.getString(R.string.pdf_bfs_height);
        String rowWeight = mContext.getString(R.string.pdf_bfs_weight);
        String rowBmi = mContext.getString(R.string.pdf_bfs_bmi);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(14);
        float textHeight = getTextHeight(mPaint);
        // Left colour strip whose height fits the header band plus three data rows: five text
        // heights and 27 mm of gaps.
        RectF rect1 = new RectF(padding * 10, y, padding * 14, y + 5 * textHeight + 27 * mm);
        mPaint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(rect1, mPaint);
        // Grey header band from the strip to 10 mm inside the right page edge.
        RectF rect2 = new RectF(rect1.right, y, canvas.getWidth() - padding * 10, y + textHeight + 4 * padding);
        mPaint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(rect2, mPaint);
        mPaint.setColor(Color.rgb(64, 127, 174));
        mPaint.setStrokeWidth(0.5f * mm);
        // Top, bottom and right border lines; each is offset by 0.25 mm, half the 0.5 mm stroke,
        // so the stroke stays inside the box edge.
        canvas.drawLine(rect1.right, y + 0.25f * mm, canvas.getWidth() - padding * 10, y + 0.25f * mm, mPaint);
        canvas.drawLine(rect1.right, y + rect1.height() - 0.25f * mm, canvas.getWidth() - padding * 10, y + rect1.height() - 0.25f * mm, mPaint);
        canvas.drawLine(canvas.getWidth() - padding * 10 - 0.25f * mm, y, canvas.getWidth() - padding * 10 - 0.25f * mm, y + rect1.height(), mPaint);
        mPaint.setColor(Color.BLACK);
        // Subtracting ascent, which is negative, puts the baseline so the text top sits 2 mm below
        // the box top.
        canvas.drawText(titleResult, rect1.right + 3 * mm, y + 2 * padding - mPaint.ascent(), mPaint);
        // Four equal columns; centred text at 0.5, 1.5, 2.5 and 3.5 column widths lands in each
        // column's middle.
        float colWidth = rect2.width() / 4;
        float y1 = rect2.bottom + 5 * padding - mPaint.ascent();
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(titleProject, rect1.right + colWidth / 2, y1, mPaint);
        canvas.drawText(titleResultData, rect1.right + colWidth * 1.5f, y1, mPaint);
        canvas.drawText(titleRef, rect1.right + colWidth * 2.5f, y1, mPaint);
        canvas.drawText(titleUnit, rect1.right + colWidth * 3.5f, y1, mPaint);

        // Each following row moves down 5 mm plus one text height from the row above.
        y1 = rect2.bottom + 10 * padding + textHeight - mPaint.ascent();
        canvas.drawText(rowHeight, rect1.right + colWidth / 2, y1, mPaint);
        canvas.drawText(String.valueOf(mHeight), rect1.right + colWidth * 1.5f, y1, mPaint);
        canvas.drawText("--", rect1.right + colWidth * 2.5f, y1, mPaint);
        canvas.drawText(mContext.getString(R.string.pdf_unit_cm), rect1.right + colWidth * 3.5f, y1, mPaint);

        y1 = rect2.bottom + 15 * padding + 2 * textHeight - mPaint.ascent();
        canvas.drawText(rowWeight, rect1.right + colWidth / 2, y1, mPaint);
        canvas.drawText(String.valueOf(mWeight), rect1.right + colWidth * 1.5f, y1, mPaint);
        canvas.drawText("--", rect1.right + colWidth * 2.5f, y1, mPaint);
        canvas.drawText(mContext.getString(R.string.pdf_unit_kg), rect1.right + colWidth * 3.5f, y1, mPaint);

        y1 = rect2.bottom + 20 * padding + 3 * textHeight - mPaint.ascent();
        canvas.drawText(rowBmi, rect1.right + colWidth / 2, y1, mPaint);
        // Weight over height in metres squared: 65 kg at 170 cm gives 65 / (1.7 * 1.7) = 65 / 2.89
        // ≈ 22.49.
        canvas.drawText(mDecimalFormat.format(mWeight / (mHeight / 100 * (mHeight / 100))), rect1.right + colWidth * 1.5f, y1, mPaint);
        canvas.drawText("18.5~24.9", rect1.right + colWidth * 2.5f, y1, mPaint);
        canvas.drawText("--", rect1.right + colWidth * 3.5f, y1, mPaint);
        // The strip bottom is the section bottom, so the next section starts 4 mm below it.
        return rect1.bottom;
    }

    private void drawHistoryData(Canvas canvas, PdfDocument.Page page, float y) {
        float padding = mm;
        y += padding * 4;
        String titleHistory = mContext.getString(R.string.pdf_bfs_history);
        String titleTime = mContext.getString(R.string.pdf_bfs_time);
        String titleHeight = mContext.getString(R.string.pdf_bfs_height);
        String titleRef = mContext.getString(R.string.pdf_bfs_reference);
        String titleWeight = mContext.getString(R.string.pdf_bfs_weight);
        String titleBmi = mContext.getString(R.string.pdf_bfs_bmi);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(14);
        float h = getTextHeight(mPaint);
        mPaint.setTextSize(12);
        float h1 = getTextHeight(mPaint);

        // This strip runs down to 10 mm above the page bottom, so the history box fills the rest
        // of the page.
        RectF rect1 = new RectF(padding * 10, y, padding * 14, canvas.getHeight() - padding * 10);
        mPaint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(rect1, mPaint);
        RectF rect2 = new RectF(rect1.right, y, canvas.getWidth() - padding * 10, y + padding * 4 + h);
        mPaint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(rect2, mPaint);
        mPaint.setColor(Color.rgb(64, 127, 174));
        mPaint.setStrokeWidth(0.5f * padding);
        canvas.drawLine(rect1.right, y + 0.25f * padding, canvas.getWidth() - padding * 10, y + 0.25f * padding, mPaint);
        canvas.drawLine(rect1.right, canvas.getHeight() - padding * 10 - 0.25f * padding, canvas.getWidth() - padding * 10, canvas.getHeight() - padding * 10 - 0.25f * padding, mPaint);
        canvas.drawLine(canvas.getWidth() - padding * 10 - 0.25f * padding, y, canvas.getWidth() - padding * 10 - 0.25f * padding, canvas.getHeight() - padding * 10, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(14);
        canvas.drawText(titleHistory, rect1.right + 3 * padding, y + 2 * padding - mPaint.ascent(), mPaint);

        String format = mContext.getString(R.string.pdf_time_format);
        // The time column is as wide as the measured time pattern string plus 6 mm; the rest of
        // the band is split into four equal columns.
        float col = mPaint.measureText(format) + 6 * padding;
        float cWidth = (rect2.width() - col) / 4;
        mPaint.setTextSize(12);
        float y1 = rect2.bottom + 5 * padding - mPaint.ascent();
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(titleTime, rect1.right + col / 2, y1, mPaint);
        canvas.drawText(titleHeight, rect1.right + col + cWidth * 0.5f, y1, mPaint);
        canvas.drawText(titleWeight, rect1.right + col + cWidth * 1.5f, y1, mPaint);
        canvas.drawText(titleBmi, rect1.right + col + cWidth * 2.5f, y1, mPaint);
        canvas.drawText(titleRef, rect1.right + col + cWidth * 3.5f, y1, mPaint);
        // With no rows, the page still has to be finished before createPdf writes the document.
        if (data == null || data.isEmpty()) {
            document.finishPage(page);
            return;
        }

        // Height left for rows below the header band, the column header line and 10 mm of gaps.
        float rectHeight = rect1.height() - rect2.height() - h1 - 10 * padding;
        // Rows that fit at a minimum pitch of one text height plus 5 mm. For example, 300 of space
        // with h1 14 and pitch about 28.2 gives 10 rows.
        int drawCount = (int) (rectHeight / (h1 + 5 * padding));
        // Gap spread evenly so rows fill the space: (300 - 10 * 14) / 10 = 16, so each row starts
        // 30 below the previous one.
        float margin = (rectHeight - drawCount * h1) / drawCount;
        float startY = rect2.bottom + h1 + 10 * padding;
        // Stops at the page capacity or the list end, whichever comes first.
        for (int i = 0; i < drawCount && i < data.size(); i++) {
            float tempY = startY + i * margin + i * h1 - mPaint.ascent();
            BodyFatScalePdfData pdfData = data.get(i);
            canvas.drawText(DateFormat.format(format, pdfData.getTimeInMillis()).toString(), rect1.right + col / 2, tempY, mPaint);
            canvas.drawText(String.valueOf(pdfData.getHeight()), rect1.right + col + cWidth * 0.5f, tempY, mPaint);
            canvas.drawText(String.valueOf(pdfData.getWeight()), rect1.right + col + cWidth * 1.5f, tempY, mPaint);
            canvas.drawText(mDecimalFormat.format(pdfData.getWeight() / (pdfData.getHeight() / 100 * (pdfData.getHeight() / 100))), rect1.right + col + cWidth * 2.5f, tempY, mPaint);
            canvas.drawText("18.5~24.9", rect1.right + col + cWidth * 3.5f, tempY, mPaint);
        }

        // The page is finished before any overflow, since PdfDocument allows only one started page
        // at a time.
        document.finishPage(page);
        if (drawCount < data.size()) {
            // Rows from index drawCount onward continue on new pages.
            drawHistoryExtra(drawCount);
        }
    }

    /**
     * Draws one continuation page with the same boxed history layout, placed 10 mm from the page
     * top and listing rows from index start. It finishes its page before calling itself for the
     * next chunk, so pages are added in row order until every row is drawn.
     */
    private void drawHistoryExtra(int start) {
        PdfDocument.PageInfo pageInfo = PageSize.A4();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        float padding = mm;
        // No title or other sections on continuation pages, so the box starts at the top margin.
        float y = 10 * padding;
        String titleHistory = mContext.getString(R.string.pdf_bfs_history);
        String titleTime = mContext.getString(R.string.pdf_bfs_time);
        String titleHeight = mContext.getString(R.string.pdf_bfs_height);
        String titleRef = mContext.getString(R.string.pdf_bfs_reference);
        String titleWeight = mContext.getString(R.string.pdf_bfs_weight);
        String titleBmi = mContext.getString(R.string.pdf_bfs_bmi);

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(14);
        float h = getTextHeight(mPaint);
        mPaint.setTextSize(12);
        float h1 = getTextHeight(mPaint);

        RectF rect1 = new RectF(padding * 10, y, padding * 14, canvas.getHeight() - padding * 10);
        mPaint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(rect1, mPaint);
        RectF rect2 = new RectF(rect1.right, y, canvas.getWidth() - padding * 10, y + padding * 4 + h);
        mPaint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(rect2, mPaint);
        mPaint.setColor(Color.rgb(64, 127, 174));
        mPaint.setStrokeWidth(0.5f * padding);
        canvas.drawLine(rect1.right, y + 0.25f * padding, canvas.getWidth() - padding * 10, y + 0.25f * padding, mPaint);
        canvas.drawLine(rect1.right, canvas.getHeight() - padding * 10 - 0.25f * padding, canvas.getWidth() - padding * 10, canvas.getHeight() - padding * 10 - 0.25f * padding, mPaint);
        canvas.drawLine(canvas.getWidth() - padding * 10 - 0.25f * padding, y, canvas.getWidth() - padding * 10 - 0.25f * padding, canvas.getHeight() - padding * 10, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(14);
        canvas.drawText(titleHistory, rect1.right + 3 * padding, y + 2 * padding - mPaint.ascent(), mPaint);

        String format = mContext.getString(R.string.pdf_time_format);
        float col = mPaint.measureText(format) + 6 * padding;
        float cWidth = (rect2.width() - col) / 4;
        mPaint.setTextSize(12);
        float y1 = rect2.bottom + 5 * padding - mPaint.ascent();
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(titleTime, rect1.right + col / 2, y1, mPaint);
        canvas.drawText(titleHeight, rect1.right + col + cWidth * 0.5f, y1, mPaint);
        canvas.drawText(titleWeight, rect1.right + col + cWidth * 1.5f, y1, mPaint);
        canvas.drawText(titleBmi, rect1.right + col + cWidth * 2.5f, y1, mPaint);
        canvas.drawText(titleRef, rect1.right + col + cWidth * 3.5f, y1, mPaint);

        // Returns early when start is already past the list end.
        if (start >= data.size()) {
            document.finishPage(page);
            return;
        }

        float rectHeight = rect1.height() - rect2.height() - h1 - 10 * padding;
        int drawCount = (int) (rectHeight / (h1 + 5 * padding));
        float margin = (rectHeight - drawCount * h1) / drawCount;
        float startY = rect2.bottom + h1 + 10 * padding;
        // Row index is offset by start, and both the page capacity and the list end bound it.
        for (int i = 0; i < drawCount && start + i < data.size(); i++) {
            float tempY = startY + i * margin + i * h1 - mPaint.ascent();
            BodyFatScalePdfData pdfData = data.get(start + i);
            canvas.drawText(DateFormat.format(format, pdfData.getTimeInMillis()).toString(), rect1.right + col / 2, tempY, mPaint);
            canvas.drawText(String.valueOf(pdfData.getHeight()), rect1.right + col + cWidth * 0.5f, tempY, mPaint);
            canvas.drawText(String.valueOf(pdfData.getWeight()), rect1.right + col + cWidth * 1.5f, tempY, mPaint);
            canvas.drawText(mDecimalFormat.format(pdfData.getWeight() / (pdfData.getHeight() / 100 * (pdfData.getHeight() / 100))), rect1.right + col + cWidth * 2.5f, tempY, mPaint);
            canvas.drawText("18.5~24.9", rect1.right + col + cWidth * 3.5f, tempY, mPaint);
        }

        document.finishPage(page);
        // Recursion ends once start plus the rows drawn reaches the list size.
        if (start + drawCount < data.size()) {
            drawHistoryExtra(start + drawCount);
        }
    }

    /**
     * Fills a boxed block with three rows of patient fields at fixed horizontal offsets and
     * returns the box bottom.
     */
    private float drawPatientInfo(Canvas canvas, float y) {
        float padding = mm;
        y += 4 * padding;
        String title = mContext.getString(R.string.pdf_patient_info);
        // Each row is a string resource formatted with its field; setPatientInfo turns the
        // nullable fields into empty strings.
        String rowName = mContext.getString(R.string.pdf_patient_name, name);
        String rowAge = mContext.getString(R.string.pdf_patient_age, age);
        String rowSex = mContext.getString(R.string.pdf_patient_sex, sex);
        String rowId = mContext.getString(R.string.pdf_patient_idcard, idcard);
        String rowAddress = mContext.getString(R.string.pdf_patient_address, address);
        String rowPhone = mContext.getString(R.string.pdf_patient_phone, phone);
        String rowDevice = mContext.getString(R.string.pdf_patient_device, deviceName);
        String rowMedication = mContext.getString(R.string.pdf_patient_medication, medication);
        // The check time uses the same time pattern resource as the history rows.
        String rowTime = mContext.getString(R.string.pdf_test_time, DateFormat.format(mContext.getString(R.string.pdf_time_format), checkTime));

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(12f);
        // Height of one 12-size line, used for the header band and the row spacing.
        float h1 = getTextHeight(mPaint);// 12
        mPaint.setTextSize(14);
        // Box content height: three 12-size rows plus the 14-size title line.
        float h = 3 * h1 + getTextHeight(mPaint);
        RectF rect1 = new RectF(padding * 10, y, padding * 14, y + h + 22 * padding);
        mPaint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(rect1, mPaint);
        RectF rect2 = new RectF(rect1.right, y, canvas.getWidth() - padding * 10, y + h1 + 4 * padding);
        mPaint.setColor(Color.rgb(214, 213, 213));
        canvas.drawRect(rect2, mPaint);
        mPaint.setColor(Color.rgb(64, 127, 174));
        mPaint.setStrokeWidth(0.5f * padding);
        canvas.drawLine(rect1.right, y + 0.25f * padding, canvas.getWidth() - padding * 10, y + 0.25f * padding, mPaint);
        canvas.drawLine(rect1.right, y + rect1.height() - 0.25f * padding, canvas.getWidth() - padding * 10, y + rect1.height() - 0.25f * padding, mPaint);
        canvas.drawLine(canvas.getWidth() - padding * 10 - 0.25f * padding, y, canvas.getWidth() - padding * 10 - 0.25f * padding, y + rect1.height(), mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(14);
        mPaint.setColor(Color.BLACK);
        canvas.drawText(title, rect1.right + 3 * padding, y + 2 * padding - mPaint.ascent(), mPaint);

        mPaint.setTextSize(12);
        float posY = rect2.bottom + 5 * padding - mPaint.ascent();
        canvas.drawText(rowName, rect1.right + 3 * padding, posY, mPaint);
        // Columns start at fixed mm offsets from the strip, shared across rows at 3, 53, 65, 83
        // and 123 mm.
        canvas.drawText(rowAge, rect1.right + 53 * padding, posY, mPaint);
        canvas.drawText(rowSex, rect1.right + 83 * padding, posY, mPaint);
        canvas.drawText(rowId, rect1.right + 123 * padding, posY, mPaint);

        posY = rect2.bottom + 10 * padding + h1 - mPaint.ascent();
        canvas.drawText(rowAddress, rect1.right + 3 * padding, posY, mPaint);
        canvas.drawText(rowPhone, rect1.right + 65 * padding, posY, mPaint);
        canvas.drawText(rowDevice, rect1.right + 123 * padding, posY, mPaint);

        posY = rect2.bottom + 15 * padding + 2 * h1 - mPaint.ascent();
        canvas.drawText(rowMedication, rect1.right + 3 * padding, posY, mPaint);
        canvas.drawText(rowTime, rect1.right + 123 * padding, posY, mPaint);

        return rect1.bottom;
    }

    /**
     * Centres the report title horizontally, with its top at the ten-mm padding, and returns the y
     * just below it.
     */
    private float drawTitle(Canvas canvas) {
        String title = mContext.getString(R.string.pdf_bfs_report);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(16);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, canvas.getWidth() / 2f, padding - mPaint.ascent(), mPaint);
        return padding + getTextHeight(mPaint);
    }

    /**
     * ascent is negative, so descent minus ascent gives the full line height.
     */
    private float getTextHeight(@NonNull Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return (fontMetrics.descent - paint.ascent());
    }

    /**
     * Returns false if drawing or writing throws; otherwise returns true. Below KitKat it shows a
     * toast and returns before creating any document.
     */
    public boolean createPdf() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(mContext, R.string.pdf_generate_error, Toast.LENGTH_SHORT).show();
            return true;
        }

        FileOutputStream fos = null;
        try {
            // Created before draw, because every draw method reads the document field.
            document = new PdfDocument();
            draw();
            fos = new FileOutputStream(path);
            document.writeTo(fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure, closing the stream and then the document.
            try {
                if (fos != null) fos.close();
                if (document != null) document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Copies only height and weight into the current-result box; the timestamp is not used here,
     * and the check time comes from setPatientInfo.
     */
    public BodyFatScalePdfCreator setCurrentData(@NonNull BodyFatScalePdfData data) {
        mWeight = data.getWeight();
        mHeight = data.getHeight();
        return this;
    }

    /**
     * Stores the list reference as given; it is read only when createPdf draws.
     */
    public BodyFatScalePdfCreator setHistoryData(List<BodyFatScalePdfData> data) {
        this.data = data;
        return this;
    }

    /**
     * Nullable text fields become empty strings, so the rows formatted from them get an empty
     * value.
     */
    public BodyFatScalePdfCreator setPatientInfo(@NonNull String name, int age, @NonNull String sex,
                                                 @Nullable String idcard, @Nullable String address, @Nullable String phone, @NonNull String deviceName,
                                                 @Nullable String medicationHistory, long testTime) {

        this.name = name;
        this.age = age;
        this.sex = sex;
        this.idcard = idcard == null ? "" : idcard;
        this.address = address == null ? "" : address;
        this.phone = phone == null ? "" : phone;
        this.deviceName = deviceName;
        this.medication = medicationHistory == null ? "" : medicationHistory;
        this.checkTime = testTime;
        return this;
    }
}

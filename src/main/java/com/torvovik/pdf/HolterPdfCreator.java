/*
 * Builds a multi-page A4 ECG report as a PDF and writes it to the path given to the constructor.
 * Callers chain the setters for the title, the ECG samples and the patient details, then call
 * createPdf. createPdf decodes the bytes into one or three channel point lists and draws the first
 * page: the title, the patient box, then a strip section of 7-second grid rows. The fields
 * startIndex and pdfDataTime are shared by every row and advance as each row is drawn. drawStrips
 * finishes each page and, while points remain, starts another page and calls itself. Only passage
 * numbers 1 and 3 decode points; any other value gives a single page with an empty strip frame.
 */
package com.torvovik.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.torvovik.blecore.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * holter pdf generate for android sdk 19 & up.
 */
@SuppressLint("NewApi")
public class HolterPdfCreator {

    /**
     * sampling frequency.
     */
    private float sampling;

    /**
     * the min unit.
     */
    private float adUnit;

    /**
     * patient info.
     */
    private String name;

    /**
     * patient info.
     */
    private int age;

    /**
     * patient info.
     */
    private String sex;

    /**
     * patient info.
     */
    private String idcard;

    /**
     * patient info.
     */
    private String address;

    /**
     * patient info.
     */
    private String phone;

    /**
     * device name.
     */
    private String deviceName;

    /**
     * medication info.
     */
    private String medication;

    /**
     * start check time, ms timestamp.
     */
    private long checkTime;

    /**
     * time of the strip being drawn, advanced for every drawn strip.
     */
    private long pdfDataTime;

    /**
     * end check time, ms timestamp.
     */
    private long endTime;

    /**
     * ECG(ECG is Electro-cardio Diagram, ecg type with bytes data) data.
     */
    private byte[] data;

    /**
     * PdfDocument for page content.
     */
    private PdfDocument document;

    /**
     * first channel ecg points decoded from the bytes.
     */
    private final ArrayList<Integer> pointArrayList = new ArrayList<>();

    /**
     * save the second ecg data in three channel mode.
     */
    private final ArrayList<Integer> pointSecondArrayList = new ArrayList<>();

    /**
     * save the third ecg data in three channel mode.
     */
    private final ArrayList<Integer> pointThirdArrayList = new ArrayList<>();

    /**
     * index of the next point to draw; new pages are added while points remain.
     */
    private int startIndex;

    /**
     * ecg passage number.
     */
    private int passageNumber;

    /**
     * holter pdf title.
     */
    private String mTitle;

    /**
     * report chart speed.
     */
    private int chartSpeed = 25;

    /**
     * report chart gain.
     */
    private int gain = 10;

    /**
     * pdf draw data, the coordinate y is reverse up ecg.
     */
    private boolean reverse;

    /**
     * target file path to save pdf.
     */
    private String path;

    /**
     * pdf points per millimetre.
     */
    private final float mm = 2.8333333f;

    /**
     * page margin, 10 mm.
     */
    private final float padding = 10 * mm;

    /**
     * context for string resource.
     */
    private Context mContext;

    /**
     * An empty or null path is rejected at once with IllegalArgumentException. The context is kept
     * for string resources and for the toast shown on old SDKs.
     */
    public HolterPdfCreator(Context context, String pdfPath) {
        if (TextUtils.isEmpty(pdfPath)) {
            throw new IllegalArgumentException("pdfPath should be not null");
        }
        path = pdfPath;
        mContext = context;
    }

    /**
     * set title for pdf report.
     *
     * @param title title string.
     * @return creator.
     */
    public HolterPdfCreator setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * set title for pdf report.
     *
     * @param resId title string resource id.
     * @see HolterPdfCreator#setTitle(String)
     */
    public HolterPdfCreator setTitle(@StringRes int resId) {
        // Resolves the resource text through the stored context, then sets it as the title.
        return setTitle(mContext.getString(resId));
    }

    /**
     * set ecg data.
     *
     * @param adu  ecg adu unit.
     * @param sf   ecg sampling frequency for draw chart.
     * @param data ecg data.
     * @param gain the ecg gain.
     * @param rev  is ecg data need reverse.
     * @return creator.
     */
    public HolterPdfCreator setData(byte[] data, float sf, float adu, int passageNumber, int chartSpeed, int gain, boolean rev) {
        // Nothing is validated here. sampling is a divisor in every x position and sets how many
        // points one 7-second row takes. adUnit is the divisor in getY.
        this.sampling = sf;
        this.adUnit = adu;
        this.passageNumber = passageNumber;
        this.chartSpeed = chartSpeed;
        this.gain = gain;
        this.data = data;
        reverse = rev;
        return this;
    }

    /**
     * set ecg data with default chartSpeed and gain.
     */
    public HolterPdfCreator setData(byte[] data, float sf, float adu, int passageNumber, boolean rev) {
        // Fills in 25 mm/sec and 10 mm/mv, the same values the chartSpeed and gain fields start
        // with.
        setData(data, sf, adu, passageNumber, 25, 10, rev);
        return this;
    }

    /**
     * set ecg data with default chartSpeed and gain, the ecg data is not reversed.
     */
    public HolterPdfCreator setData(byte[] data, float sf, float adu, int passageNumber) {
        setData(data, sf, adu, passageNumber, 25, 10, false);
        return this;
    }

    /**
     * set patient info for pdf report.
     *
     * @param name      the patient name.
     * @param age       user age.
     * @param sex       user sex.
     * @param idcard    user id number.
     * @param address   user home address
     * @param phone     user phone number.
     * @param device    device name.
     * @param medication the patient med info.
     * @param checkTime the test start data time.
     * @param endTime   the test end data time.
     * @return creator.
     */
    public HolterPdfCreator setPatientInfo(@NonNull String name, int age, @NonNull String sex
            , @Nullable String idcard, @Nullable String address, @Nullable String phone, @NonNull String device
            , @Nullable String medication, long checkTime, long endTime) {
        // Nullable fields are stored as empty strings, so the report shows a blank after the label
        // rather than the text "null".
        this.name = name;
        this.age = age;
        this.sex = sex;
        this.idcard = idcard != null ? idcard : "";
        this.address = address != null ? address : "";
        this.phone = phone != null ? phone : "";
        deviceName = device;
        this.medication = medication != null ? medication : "";
        this.checkTime = checkTime;
        // Strip timestamps count from checkTime. Each drawn row adds 7000 ms before printing its
        // label, so the first row reads checkTime plus 7 s.
        this.pdfDataTime = checkTime;
        this.endTime = endTime;
        return this;
    }

    /**
     * create holter pdf file in target path, call set data method at first.
     *
     * @return true if success or below sdk 19 (after showing a toast). false if fail.
     * @see HolterPdfCreator#setData
     */
    public boolean createPdf() {
        // PdfDocument needs API 19. Below that, the method shows a toast and still returns true
        // without writing a file.
        if (Build.VERSION.SDK_INT < 19) {
            Toast.makeText(mContext, R.string.pdf_generate_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        FileOutputStream out = null;
        boolean done;
        try {
            document = new PdfDocument();
            // Points must be decoded before drawing, because the row ranges and the decision to
            // add pages both read the list sizes.
            addPoint();
            draw();
            out = new FileOutputStream(path);
            document.writeTo(out);
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
            done = false;
        } finally {
            // The stream is closed before the document. An IOException from either close is only
            // logged and does not change the returned value.
            try {
                if (out != null) {
                    out.close();
                }
                if (document != null) {
                    document.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return done;
    }

    /**
     * read points list from params {@link HolterPdfCreator#data}.
     */
    private void addPoint() {
        // One channel: two bytes per sample, low byte first. For example, bytes 0x34 then 0x12
        // give 0x1234 = 4660. Three channels: 9-byte frames, 3 bytes per channel with the first
        // byte most significant. For example, 0x01 0x02 0x03 gives 66051. Decoded values are never
        // negative. The three lists are filled together, so they always have the same size.
        if (passageNumber == 1) {
            for (int i = 0; i < data.length; i += 2) {
                int e = byteToint(data[i], data[i + 1]);
                pointArrayList.add(e);
            }
        } else if (passageNumber == 3) {
            for (int i = 0; i < data.length; i += 9) {
                int a = byteToint(data[i], data[i + 1], data[i + 2]);
                pointArrayList.add(a);

                int b = byteToint(data[i + 3], data[i + 4], data[i + 5]);
                pointSecondArrayList.add(b);

                int c = byteToint(data[i + 6], data[i + 7], data[i + 8]);
                pointThirdArrayList.add(c);
            }
        }
    }

    /**
     * draw pdf title, returns its bottom.
     */
    private float drawTitle(Canvas canvas) {
        // The title is inserted into a resource format string. Placing the baseline at padding
        // minus ascent puts the top of the text on the 10 mm margin. The returned value is the Y
        // where the next block starts.
        String title = mContext.getString(R.string.pdf_title, mTitle);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(16);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, canvas.getWidth() / 2f, padding - mPaint.ascent(), mPaint);
        return padding + getTextHeight(mPaint);
    }

    /**
     * get paint text height.
     */
    private float getTextHeight(@NonNull Paint paint) {
        // ascent is negative, so descent minus ascent gives the full line height at the paint's
        // current text size.
        float fontMetrics = paint.getFontMetrics().descent - paint.ascent();
        return fontMetrics;
    }

    /**
     * draw patient info.
     *
     * @param canvas out size in which to draw.
     * @param top    the into line for draw info.
     * @return the content end pos for draw other info.
     */
    private float drawPatientInfo(Canvas canvas, float top) {
        // The box height is the heading height, plus three body line heights, plus 22 mm of fixed
        // spacing. Both heights are measured before anything is drawn.
        top += 4 * mm;
        String info = mContext.getString(R.string.pdf_patient_info);
        String name = mContext.getString(R.string.pdf_patient_name, this.name);
        String age = mContext.getString(R.string.pdf_patient_age, this.age);
        String sex = mContext.getString(R.string.pdf_patient_sex, this.sex);
        String idcard = mContext.getString(R.string.pdf_patient_idcard, this.idcard);
        String address = mContext.getString(R.string.pdf_patient_address, this.address);
        String phone = mContext.getString(R.string.pdf_patient_phone, this.phone);
        String device = mContext.getString(R.string.pdf_patient_device, deviceName);
        String medication = mContext.getString(R.string.pdf_patient_medication, this.medication);
        // Both times are formatted with the same resource pattern. They are joined with "-" after
        // the start time has been put into the test-time string.
        String time = mContext.getString(R.string.pdf_test_time, DateFormat.format(mContext.getString(R.string.pdf_time_format)
                , checkTime)) + "-" + DateFormat.format(mContext.getString(R.string.pdf_time_format), endTime);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12);
        float textHeight = getTextHeight(paint);
        paint.setTextSize(14);
        float titleHeight = getTextHeight(paint);
        float bottom = top + titleHeight + 3 * textHeight + 22 * mm;

        // A 4 mm colored bar fills the left edge of the box from top to bottom. The other three
        // sides are drawn as lines.
        RectF greenRect = new RectF(padding, top, padding + 4 * mm, bottom);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(greenRect, paint);

        // The heading band is one body line height (measured at size 12) plus 4 mm tall, although
        // the heading text is drawn at size 14.
        RectF grayRect = new RectF(greenRect.right, top, canvas.getWidth() - padding
                , top + textHeight + 4 * mm);
        paint.setColor(Color.rgb(240, 240, 240));
        canvas.drawRect(grayRect, paint);

        paint.setColor(Color.rgb(1, 25, 147));
        // The 0.2 mm strokes are offset 0.1 mm inward so each line sits fully inside the box edge.
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawLine(greenRect.right, top + .1f * mm, canvas.getWidth() - padding
                , top + .1f * mm, paint);
        canvas.drawLine(greenRect.right, bottom - .1f * mm, canvas.getWidth() - padding
                , bottom - .1f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - .1f * mm, top, canvas.getWidth() - padding - .1f * mm
                , bottom, paint);
        canvas.drawLine(greenRect.right, top + grayRect.height() + .1f * mm, canvas.getWidth() - padding
                , top + grayRect.height() + .1f * mm, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14);
        paint.setColor(Color.BLACK);
        canvas.drawText(info, greenRect.right + 3 * mm, top + 2 * mm - paint.ascent(), paint);

        paint.setTextSize(12);
        // Three rows of details go below the heading band, 5 mm apart, each later row also
        // dropping by one line height. Columns are fixed mm offsets from the bar, so long values
        // can run into the next column.
        float sl = grayRect.bottom + 5 * mm - paint.ascent();
        canvas.drawText(name, greenRect.right + 3 * mm, sl, paint);
        canvas.drawText(age, greenRect.right + 53 * mm, sl, paint);
        canvas.drawText(sex, greenRect.right + 83 * mm, sl, paint);
        canvas.drawText(idcard, greenRect.right + 123 * mm, sl, paint);
        float nl = grayRect.bottom + 10 * mm + textHeight - paint.ascent();
        float al = grayRect.bottom + 15 * mm + textHeight * 2 - paint.ascent();

        canvas.drawText(address, greenRect.right + 3 * mm, nl, paint);
        canvas.drawText(phone, greenRect.right + 65 * mm, nl, paint);
        canvas.drawText(device, greenRect.right + 123 * mm, nl, paint);
        canvas.drawText(medication, greenRect.right + 3 * mm, al, paint);
        canvas.drawText(time, greenRect.right + 85 * mm, al, paint);

        return bottom;
    }

    /**
     * draw page.
     */
    private void draw() {
        // The first page alone carries the title and the patient box. A 4 mm gap separates the box
        // from the strip section, and drawStrips finishes this page and adds any further pages.
        PdfDocument.PageInfo pageInfo = PageSize.A4();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        float contentTop = drawTitle(canvas);
        contentTop = drawPatientInfo(canvas, contentTop);
        contentTop += 4 * mm;
        drawStrips(canvas, page, contentTop);
    }

    /**
     * draw ecg data.
     *
     * @param canvas   canvas in which to draw PDF page.
     * @param paint    paint for canvas draw.
     * @param top      grid content draw start on Y.
     */
    private void drawData(Canvas canvas, Paint paint, float top) {
        // rows is the number of 40 mm slots that fit above the bottom margin. Each single grid is
        // 7 bands of 5 mm (35 mm), and the leftover height is split evenly into rows + 1 gaps. For
        // example, with top = 200 pt: 613.67 / 113.33 gives 5 rows; 5 × 35 mm = 495.83 pt; the
        // surplus of 117.83 pt gives gaps of 19.64 pt. startIndex is read at each call, after the
        // previous row has advanced it.
        if (passageNumber == 1) {
            float rowHeight = 40f;

            int row = (int) ((canvas.getHeight() - padding - top) / (rowHeight * mm));
            float surplus = canvas.getHeight() - padding - top - (row * 5) * 7 * mm;
            float rowPadding = surplus / (row + 1);

            for (int i = 0; i < row; i++) {
                drawSingleGrid(canvas, paint, top + rowPadding + i * (rowPadding + 7 * 5 * mm)
                        , startIndex, (int) (startIndex + sampling * 7));
            }
        } else if (passageNumber == 3) {
            // Three-channel rows use 70 mm slots and 13 bands of 5 mm (65 mm) per grid. Rows past
            // the end of the data return at once and leave empty space.
            float rowHeight = 70f;

            int row = (int) ((canvas.getHeight() - padding - top) / (rowHeight * mm));
            float surplus = canvas.getHeight() - padding - top - (row * 5) * 13 * mm;
            float rowPadding = surplus / (row + 1);

            for (int i = 0; i < row; i++) {
                drawThreeGrid(canvas, paint, top + rowPadding + i * (rowPadding + 13 * 5 * mm)
                        , startIndex, (int) (startIndex + sampling * 7));
            }
        }
    }

    /**
     * draw one ecg grid in list
     * with top left start point.
     */
    private void drawSingleGrid(Canvas canvas, Paint paint, float top, int start, int end) {
        // Once the points are used up, the row is skipped entirely, grid included. end is clamped
        // to the list size, so the last drawn row may be shorter than 7 s.
        if (start >= pointArrayList.size()) {
            return;
        }
        if (end > pointArrayList.size()) {
            end = pointArrayList.size();
        }

        // 175 mm is 35 large squares. At 25 mm/sec, 7 seconds span exactly 175 mm.
        float gridWidth = 175 * mm;
        float textHeight = 35 * mm;
        float total = gridWidth + 4 * mm;
        // The grid plus 4 mm is centered between the margins, then shifted right by 14 mm. On A4
        // this gives (595 − 56.67 − 507.17) / 2 + 39.67 ≈ 55.25 pt.
        float left = (canvas.getWidth() - 2 * padding - total) / 2 + 14 * mm;

        Path path = new Path();
        // Eight horizontal lines bound 7 bands. The inner vertical lines start at top + 5 mm, so
        // the top band stays open for the time and scale labels.
        for (int i = 0; i < 8; i++) {
            float y = i * 5 * mm + top;
            path.moveTo(left, y);
            path.lineTo(left + gridWidth, y);
        }

        path.moveTo(left, top);
        path.lineTo(left, top + textHeight);
        path.moveTo(left + gridWidth, top);
        path.lineTo(left + gridWidth, top + textHeight);

        // 35 − 1 = 34 inner vertical lines, one every 5 mm. The two outer edges are drawn just
        // above.
        for (int i = 0; i < 175 / 5 - 1; i++) {
            float x = left + (i + 1) * 5 * mm;
            path.moveTo(x, top + 5 * mm);
            path.lineTo(x, top + textHeight);
        }

        paint.setColor(Color.rgb(240, 143, 143));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawPath(path, paint);

        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        RectF rectF = new RectF();

        // A 0.4 mm square dot goes at every 1 mm point in the 30 mm below the label band, except
        // on 5 mm lines (i or j divisible by 5).
        for (int i = 0; i < 175; i++) {
            for (int j = 0; j < 5 * 6; j++) {
                if (i % 5 != 0 && j % 5 != 0) {
                    float cx = left + i * 1 * mm;
                    float cy = top + 5 * mm + j * 1 * mm;
                    rectF.set(cx - 0.2f * mm, cy - 0.2f * mm, cx + 0.2f * mm, cy + 0.2f * mm);
                    canvas.drawRect(rectF, paint);
                }
            }
        }

        int start_point = 0;
        int scale_point = 0;

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0.2f * mm);
        path.reset();

        // The first sample anchors the trace at top + 20 mm, and every later sample is plotted
        // relative to that first value. x is the sample offset divided by sampling (seconds),
        // times chartSpeed mm. For example, at 250 Hz and 25 mm/sec, offset 250 is 1 s, which is
        // 25 mm.
        for (int i = start; i < end; i++, scale_point++) {
            if (i == start) {
                start_point = pointArrayList.get(i);
                path.moveTo(left, top + 20 * mm);
            } else {
                float y = getY(pointArrayList.get(i), start_point);
                float x = (scale_point / sampling) * chartSpeed * 1 * mm + left;
                path.lineTo(x, top + 20 * mm + y);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        // Moves the shared cursor forward, so the next row or page continues where this one
        // stopped.
        startIndex = end;

        paint.setTextSize(12);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        // The label time advances 7 s per drawn row, even when the row is partial.
        pdfDataTime += 7 * 1000;
        String time = getTime("MM-dd HH:mm:ss", pdfDataTime);

        // These label offsets, and the fixed x of 400, are raw points, not mm.
        canvas.drawText(time, left + 20, top + 12, paint);
        canvas.drawText("Continue-", left + 150, top + 12, paint);
        canvas.drawText(gain + " mm/mv,  " + chartSpeed + " mm/sec", 400, top + 12, paint);
    }

    /**
     * draw one ecg grid with three channel in list
     * with top left start point.
     */
    private void drawThreeGrid(Canvas canvas, Paint paint, float top, int start, int end) {
        // Only the first channel's size limits the range. That is enough because addPoint keeps
        // the three lists the same length.
        if (start >= pointArrayList.size()) {
            return;
        }
        if (end > pointArrayList.size()) {
            end = pointArrayList.size();
        }

        float gridWidth = 175 * mm;
        float textHeight = 65 * mm;
        float total = gridWidth + 4 * mm;
        float left = (canvas.getWidth() - 2 * padding - total) / 2 + 14 * mm;

        Path path = new Path();

        paint.setColor(Color.rgb(240, 143, 143));
        // Fourteen horizontal lines bound 13 bands: one label band plus 60 mm shared by the three
        // traces.
        for (int i = 0; i < 14; i++) {
            float y = i * 5 * mm + top;
            path.moveTo(left, y);
            path.lineTo(left + gridWidth, y);
        }

        path.moveTo(left, top);
        path.lineTo(left, top + textHeight);
        path.moveTo(left + gridWidth, top);
        path.lineTo(left + gridWidth, top + textHeight);

        for (int i = 0; i < 175 / 5 - 1; i++) {
            float x = left + (i + 1) * 5 * mm;
            path.moveTo(x, top + 5 * mm);
            path.lineTo(x, top + textHeight);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        RectF rectF = new RectF();

        for (int i = 0; i < 175; i++) {
            for (int j = 0; j < 5 * 12; j++) {
                if (i % 5 != 0 && j % 5 != 0) {
                    float cx = left + i * 1 * mm;
                    float cy = top + 5 * mm + j * 1 * mm;
                    rectF.set(cx - 0.2f * mm, cy - 0.2f * mm, cx + 0.2f * mm, cy + 0.2f * mm);
                    canvas.drawRect(rectF, paint);
                }
            }
        }

        int start_point = 0;
        int i, j;
        float y, x;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.2f * mm);
        path.reset();

        // Channel baselines sit at 15, 35 and 55 mm below the grid top, 20 mm apart. Each channel
        // is anchored to its own first sample in this row.
        for (i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                start_point = pointArrayList.get(i);
                path.moveTo(left, top + 15 * mm);
            } else {
                y = getY(pointArrayList.get(i), start_point);
                x = (j / sampling) * chartSpeed * 1 * mm + left;
                path.lineTo(x, top + 15 * mm + y);
            }
        }
        canvas.drawPath(path, paint);

        path.reset();
        for (i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                start_point = pointSecondArrayList.get(i);
                path.moveTo(left, top + 35 * mm);
            } else {
                y = getY(pointSecondArrayList.get(i), start_point);
                x = (j / sampling) * chartSpeed * 1 * mm + left;
                path.lineTo(x, top + 35 * mm + y);
            }
        }
        canvas.drawPath(path, paint);

        path.reset();
        for (i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                start_point = pointThirdArrayList.get(i);
                path.moveTo(left, top + 55 * mm);
            } else {
                y = getY(pointThirdArrayList.get(i), start_point);
                x = (j / sampling) * chartSpeed * 1 * mm + left;
                path.lineTo(x, top + 55 * mm + y);
            }
        }
        canvas.drawPath(path, paint);

        startIndex = end;

        paint.setTextSize(12);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        pdfDataTime += 7 * 1000;
        String time = getTime("MM-dd HH:mm:ss", pdfDataTime);

        canvas.drawText(time, left + 20, top + 12, paint);
        canvas.drawText("Continue-", left + 150, top + 12, paint);
        canvas.drawText(gain + " mm/mv,  " + chartSpeed + " mm/sec", 400, top + 12, paint);
        // Each channel name is placed 10 pt right of the grid edge and 5 mm above its trace
        // baseline.
        left += 10;
        canvas.drawText("CH 1", left, top + 10 * mm, paint);
        canvas.drawText("CH 2", left, top + 30 * mm, paint);
        canvas.drawText("CH 3", left, top + 50 * mm, paint);
    }

    /**
     * draw strips mode if use strips.
     *
     * @param canvas      canvas in which to draw PDF page.
     * @param page        content of one PDF page.
     * @param startY      pdf draw start in Y coordinate.
     */
    private void drawStrips(Canvas canvas, PdfDocument.Page page, float startY) {
        // Draws the same framed style as the patient box, but stretched down to the bottom margin.
        // Its heading band is sized from a 14-point line.
        String content = mContext.getString(R.string.pdf_ecg_fragment_map);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14);
        float stripHeight = getTextHeight(paint);

        RectF greenRect = new RectF(padding, startY, padding + 4 * mm, canvas.getHeight() - padding);
        paint.setColor(Color.rgb(1, 25, 147));
        canvas.drawRect(greenRect, paint);

        RectF grayRect = new RectF(greenRect.right, startY, canvas.getWidth() - padding
                , startY + stripHeight + 4 * mm);
        paint.setColor(Color.rgb(240, 240, 240));
        canvas.drawRect(grayRect, paint);

        paint.setColor(Color.rgb(1, 25, 147));
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawLine(greenRect.right, startY + .1f * mm, canvas.getWidth() - padding
                , startY + .1f * mm, paint);
        canvas.drawLine(greenRect.right, canvas.getHeight() - padding - 0.1f * mm
                , canvas.getWidth() - padding, canvas.getHeight() - padding - 0.1f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - .1f * mm, startY
                , canvas.getWidth() - padding - .1f * mm, canvas.getHeight() - padding, paint);
        canvas.drawLine(greenRect.right, startY + grayRect.height() + .1f * mm, canvas.getWidth() - padding
                , startY + grayRect.height() + .1f * mm, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        canvas.drawText(content, canvas.getWidth() / 2f, startY + 2 * mm - paint.ascent(), paint);

        // The rows start just below the heading band.
        startY += 4 * mm + stripHeight;
        drawData(canvas, paint, startY);

        // The page must be finished here, before the next startPage, because PdfDocument allows
        // only one open page at a time.
        document.finishPage(page);

        // Continuation pages start their frame at the top margin, with no title or patient box.
        // Each call draws one page, so the recursion depth grows with the number of pages.
        if (startIndex < pointArrayList.size()) {
            PdfDocument.PageInfo pageInfo = PageSize.A4();
            PdfDocument.Page page1 = document.startPage(pageInfo);
            Canvas canvas1 = page1.getCanvas();
            drawStrips(canvas1, page1, padding);
        }
    }

    private float getY(int a, float origin_point) {
        // The difference in raw units is divided by adUnit and scaled by gain mm per unit. For
        // example, a difference of 200 with adUnit 200 and gain 10 gives 10 mm (28.33 pt). The
        // result is negated because canvas Y grows downward, so larger values plot higher; reverse
        // flips this.
        float y_point = (a - origin_point) / adUnit * gain * mm * (reverse ? -1 : 1);
        return -y_point;
    }

    private String getTime(String formatTime, long timeStamp) {
        // A new formatter is made on each call, using the device's default locale and time zone.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat(formatTime);
        return formatter.format(timeStamp);
    }

    private int byteToint(byte b, byte a) {
        // Masking with 0xFF stops sign extension, so byte −1 counts as 255. The second parameter
        // is the high byte.
        return ((a & 0xFF) << 8)
                + (b & 0xFF);
    }

    private int byteToint(byte c, byte b, byte a) {
        // The first parameter is the most significant byte, so the result always lies between 0
        // and 16777215.
        return ((c & 0xFF) << 16)
                + ((b & 0xFF) << 8)
                + (a & 0xFF);
    }
}

/*
 * Renders ECG samples and optional patient details into a PDF written to a file path. Callers
 * configure the creator through chained setters (setData, setPatientInfo, setTitle, setConfig) and
 * then call createPdf. createPdf decodes the raw bytes into one or three sample lists, draws a
 * title and an info box on the first A4 page, and fills that page and as many more as needed with
 * 175 mm wide grid strips. The field startIndex is the shared cursor: each strip draw advances it,
 * and drawStrips keeps starting pages until it passes the end of the first sample list. All
 * lengths are written as multiples of mm so the layout reads in millimetres.
 */
package com.torvovik.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.torvovik.blecore.R;
import com.torvovik.util.ByteUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ECGPdfCreator {
    /**
     * Page units per millimetre, close to 72/25.4 for PDF points; every length below is written as
     * N * mm so it reads as N millimetres, e.g. padding is 10 * mm, about 28.3 units.
     */
    private static final float mm = 2.8333333f;
    /**
     * Raw sample bytes from setData; addPoint decodes them according to passageNumber.
     */
    private byte[] data;
    /**
     * Samples per second; one strip spans sampling * 7 samples, and sample j is placed j /
     * sampling seconds along the time axis.
     */
    private float sampling;
    private String path;
    private String mTitle;
    /**
     * 10 mm margin around the page content, also the top of every follow-on page.
     */
    private final float padding = 10 * mm;
    /**
     * Raw value difference that getY scales by gain, so a change of one adUnit moves the trace
     * gain millimetres.
     */
    private float adUnit;
    /**
     * Created fresh in each createPdf call; draw and drawStrips start and finish its pages.
     */
    private PdfDocument document;
    /**
     * Channel layout: 1 means two bytes per sample, 3 means nine bytes per frame split into three
     * channels; with any other value nothing is decoded and no trace is drawn.
     */
    private int passageNumber;
    /**
     * chartSpeed is in mm per second of trace and gain in mm per adUnit; these defaults are the
     * same values the shorter setData overloads pass.
     */
    private int chartSpeed = 25, gain = 10;//mm/sec
    /**
     * Index of the next sample to draw, shared by every strip on every page; each grid draw sets
     * it to the end of the range it drew.
     */
    private int startIndex;

    /**
     * Decoded samples of the first channel; its size decides how many strips and pages are drawn.
     * The second and third lists are filled only in three-channel mode and then have the same
     * length as this one.
     */
    private final ArrayList<Integer> pointArrayList = new ArrayList<>();
    private final ArrayList<Integer> pointSecondArrayList = new ArrayList<>();
    private final ArrayList<Integer> pointThirdArrayList = new ArrayList<>();
    private String name;
    private int age;
    private String sex;
    private String idcard;
    private String address;
    private String phone;
    private String deviceName;
    private String medication;
    private long checkTime;
    private Config mConfig;
    private Context mContext;
    /**
     * Flips the sign in getY so the trace is drawn upside down.
     */
    private boolean reverse;


    /**
     * Throws IllegalArgumentException for a null or empty path; starts with a default Config,
     * which setConfig may replace.
     */
    public ECGPdfCreator(Context context, String pdfPath) {
        if (TextUtils.isEmpty(pdfPath)) {
            throw new IllegalArgumentException("pdfPath should be not null");
        }
        mConfig = new Config();
        this.path = pdfPath;
        mContext = context;
    }

    /**
     * Appends decoded samples to the lists: one value per 2-byte pair in mode 1, and in mode 3
     * three 3-byte values per 9-byte frame, one per channel. The data length must be a multiple of
     * 2 or 9; a trailing partial group reads past the array, and that exception makes createPdf
     * return false. Null data throws the same way in these two modes.
     */
    private void addPoint() {
        if (passageNumber == 1) {
            for (int i = 0; i < data.length; i += 2) {
                int v = ByteUtil.getPointForLE(data[i], data[i + 1]);
                pointArrayList.add(v);
            }
        } else if (passageNumber == 3) {
            for (int i = 0; i < data.length; i += 9) {
                int v = ByteUtil.getPointForBE(data[i], data[i + 1], data[i + 2]);
                pointArrayList.add(v);
                v = ByteUtil.getPointForBE(data[i + 3], data[i + 4], data[i + 5]);
                pointSecondArrayList.add(v);
                v = ByteUtil.getPointForBE(data[i + 6], data[i + 7], data[i + 8]);
                pointThirdArrayList.add(v);
            }
        }
    }

    /**
     * Returns {minRow, maxRow}. minRow starts at 0 and is clamped back to 0, so the first entry is
     * always 0; rows 0, 2, 1 give {0, 2}, and an empty list gives {0, 0}.
     */
    private int[] calcRow(List<PdfParamBean> itemBeans) {
        int maxRow = 0, minRow = 0;
        for (PdfParamBean bean : itemBeans) {
            int row = bean.getRow();
            maxRow = Math.max(row, maxRow);
            minRow = Math.min(row, minRow);
        }
        if (minRow < 0) {
            minRow = 0;
        }
        int[] rows = new int[2];
        rows[0] = minRow;
        rows[1] = maxRow;
        return rows;
    }

    /**
     * Inflates the layout into a new LinearLayout, which inflate returns because a root is passed.
     * It then measures it with no size limit, lays it out at its measured size and returns its
     * drawing cache bitmap.
     */
    private Bitmap createBitmapFromLayout(int layoutResId) {
        LinearLayout viewGroup = new LinearLayout(mContext);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewGroup.setLayoutParams(params);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View box_screen_view = inflater.inflate(layoutResId, viewGroup);
        box_screen_view.setDrawingCacheEnabled(true);
        box_screen_view.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        box_screen_view.layout(0, 0, box_screen_view.getMeasuredWidth(),
                box_screen_view.getMeasuredHeight());
        box_screen_view.buildDrawingCache();
        return box_screen_view.getDrawingCache();
    }

    /**
     * Keys 0 to 8 index the formatted patient lines; getItemBeans looks up Config.maps keys here,
     * so a key without an entry yields a null text.
     */
    private Map<Integer, String> createTextMaps(@NonNull String name, String sex, @NonNull String age, @Nullable String idCard, @Nullable String address
            , @Nullable String phone, @NonNull String deviceName, @Nullable String medication, String checkTime) {
        Map<Integer, String> maps = new HashMap<>();
        maps.put(0, name);
        maps.put(1, sex);
        maps.put(2, age);
        maps.put(3, idCard);
        maps.put(4, address);
        maps.put(5, phone);
        maps.put(6, deviceName);
        maps.put(7, medication);
        maps.put(8, checkTime);
        return maps;
    }

    /**
     * First page: title, then the patient box unless hideAll, then a 4 mm gap and the strips.
     * drawStrips finishes this page and every follow-on page, so no page is finished here.
     */
    private void draw() {
        PdfDocument.PageInfo pageInfo = PageSize.A4();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        float startY = drawTitle(canvas);
        if (!mConfig.hideAll) {
            startY = drawPatientInfo(canvas, startY);
        }
        startY += 4 * mm;
        drawStrips(canvas, page, startY);
    }

    /**
     * Fits as many strips as the remaining height allows. A single-channel strip is 35 mm tall and
     * needs at least 5 mm of gap, hence the 40 mm divisor; the leftover height is spread evenly
     * over pageCount + 1 gaps. For 200 mm of room: 5 strips, 175 mm drawn, 25 mm left, gaps of
     * about 4.2 mm. Three-channel blocks use 65 mm plus 5 mm the same way.
     */
    private void drawData(Canvas canvas, Paint paint, float startY) {
        if (passageNumber == 1) {
            int pageCount = (int) ((canvas.getHeight() - padding - startY) / (40 * mm));
            float splitSpace = (canvas.getHeight() - padding - startY - pageCount * 35 * mm) / (pageCount + 1);
            for (int i = 0; i < pageCount; i++) {
                // Each call reads startIndex as advanced by the previous call, so strips run on in
                // time; sampling * 7 samples is seven seconds, e.g. 1750 samples at 250 per
                // second.
                drawSingleGrid(canvas, paint, i * (35 * mm + splitSpace) + startY + splitSpace, startIndex, (int) (startIndex + sampling * 7));
            }
        } else if (passageNumber == 3) {
            int pageCount = (int) ((canvas.getHeight() - padding - startY) / (70 * mm));
            float splitSpace = (canvas.getHeight() - padding - startY - pageCount * 65 * mm) / (pageCount + 1);
            for (int i = 0; i < pageCount; i++) {
                drawThreeGrid(canvas, paint, i * (65 * mm + splitSpace) + startY + splitSpace, startIndex, (int) (startIndex + sampling * 7));
            }
        }
    }

    /**
     * Lays items out in a grid under the subtitle band. Row r puts its glyph tops (5r + 5) mm plus
     * r text heights below the band, and subtracting the ascent turns that offset into a baseline.
     * Column c starts c / maxColumn of the band width to the right, 8.5 units past the left bar.
     */
    private void drawParamsSingle(List<PdfParamBean> items, Canvas canvas, Paint paint, float textHeight, RectF subtitleRect, RectF rect, int maxColumn) {
        for (int i = 0; i < items.size(); i++) {
            PdfParamBean bean = items.get(i);
            float y = subtitleRect.bottom + (bean.getRow() * 5 + 5) * mm - paint.ascent() + bean.getRow() * textHeight;
            float cutWidth = subtitleRect.width() / maxColumn;
            float x = bean.getColumn() * cutWidth;
            canvas.drawText(bean.getText(), rect.right + 8.5f + x, y, paint);
        }
    }

    /**
     * Two-line variant: each item draws its label in textColor and its second text one text height
     * plus 1 mm lower in textSecondColor. Each row advances by two text heights plus 5 mm, and the
     * paint is left in textSecondColor afterwards.
     */
    private void drawParamsSubtitle(List<PdfParamBean> items, Canvas canvas, Paint paint, float textHeight, RectF subtitleRect, RectF rect, int maxColumn) {
        for (int i = 0; i < items.size(); i++) {
            PdfParamBean bean = items.get(i);
            float y = subtitleRect.bottom + (bean.getRow() * 5 + 5) * mm - paint.ascent() + bean.getRow() * textHeight + bean.getRow() * textHeight;
            float cutWidth = subtitleRect.width() / maxColumn;
            float x = bean.getColumn() * cutWidth;
            paint.setColor(mConfig.textColor);
            canvas.drawText(bean.getText(), rect.right + 8.5f + x, y, paint);
            paint.setColor(mConfig.textSecondColor);
            canvas.drawText(bean.getSecondText(), rect.right + 8.5f + x, y + textHeight + mm, paint);
        }
    }

    /**
     * Formats millis with the given pattern in the default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private String getTime(String format, long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(millis);
    }

    /**
     * Draws the patient info box starting 4 mm below startY and returns its bottom edge, where the
     * strip section begins.
     */
    private float drawPatientInfo(Canvas canvas, float startY) {
        startY += 4 * mm;
        String nameText = mContext.getString(R.string.pdf_patient_info);
        if (!TextUtils.isEmpty(mConfig.paramsSubtitle)) {
            nameText = mConfig.paramsSubtitle;
        }
        String nameP = mContext.getString(R.string.pdf_patient_name, name);
        String ageP = mContext.getString(R.string.pdf_patient_age, age);
        String sexP = mContext.getString(R.string.pdf_patient_sex, sex);
        String idcardP = mContext.getString(R.string.pdf_patient_idcard, idcard);
        String addressP = mContext.getString(R.string.pdf_patient_address, address);
        String phoneP = mContext.getString(R.string.pdf_patient_phone, phone);
        String deviceP = mContext.getString(R.string.pdf_patient_device, deviceName);
        String statusP = mContext.getString(R.string.pdf_patient_medication, medication);
        // checkTime is formatted with a pattern from resources before it is inserted into the
        // test-time line.
        String dateP = mContext.getString(R.string.pdf_test_time, DateFormat.format(mContext.getString(R.string.pdf_time_format), checkTime));
        Map<Integer, String> sources = createTextMaps(
                nameP, sexP, ageP, idcardP, addressP, phoneP, deviceP, statusP, dateP);

        List<PdfParamBean> items;
        // Default mode builds items from the enabled keys and assigns rows and columns with sort.
        // Custom mode draws Config.items with their own rows, columns and labels, none of which
        // comes from the patient fields.
        if (!mConfig.customItem) {
            items = getItemBeans(mConfig.maps, sources);
            sort(items);
        } else {
            items = mConfig.items;
        }

        int row = getRow(items);

        int maxColumn = getMaxColumn(items);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mConfig.textSize);
        // Item line height is measured at textSize before the paint switches to subtitleSize.
        float textHeight = getTextHeight(paint);

        paint.setTextSize(mConfig.subtitleSize);
        float subTitleHeight = 0;

        if (!mConfig.subtitleHide) {
            subTitleHeight = getTextHeight(paint);
        }

        float contentHeight;
        // Style 1 stacks two lines plus 1 mm per row; any other style uses one line per row.
        if (mConfig.itemStyle == 1) {
            contentHeight = (2 * textHeight + mm) * row;
        } else {
            contentHeight = row * textHeight;
        }

        // Box height: item text, subtitle text, plus 6 mm per row and 4 mm more. The subtitle band
        // takes subTitleHeight + 4 mm of it, leaving 6 mm per row around the items. E.g. 3 rows of
        // 14-unit text with no subtitle: 42 units plus 22 mm.
        float bottom = startY + (contentHeight + subTitleHeight + (row * 6 + 4) * mm);

        // Solid 4 mm bar along the left edge of the box, in rectColor.
        RectF rect = new RectF(padding, startY, padding + (4 * mm), bottom);
        paint.setColor(mConfig.rectColor);

        canvas.drawRect(rect, paint);

        // With the subtitle hidden this band has zero height at startY, so items are placed
        // relative to the box top.
        RectF subtitleRect = new RectF(padding + 4 * mm, startY, canvas.getWidth() - padding, startY);
        if (!mConfig.subtitleHide) {
            subtitleRect = new RectF(padding + 4 * mm, startY, canvas.getWidth() - padding, subTitleHeight + startY + 4 * mm);
            paint.setColor(mConfig.subtitleBackgroundColor);
            canvas.drawRect(subtitleRect, paint);
        }

        paint.setColor(mConfig.borderColor);
        paint.setStrokeWidth(0.2f * mm);
        // Top, bottom, right and under-subtitle lines are drawn 0.1 mm inside their edge so the
        // 0.2 mm stroke stays within the box; the left side is covered by the bar.
        canvas.drawLine(padding + 4 * mm, startY + 0.1f * mm, canvas.getWidth() - padding, startY + 0.1f * mm, paint);
        canvas.drawLine(padding + 4 * mm, bottom - 0.1f * mm, canvas.getWidth() - padding, bottom - 0.1f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - 0.1f * mm, startY, canvas.getWidth() - padding - 0.1f * mm, bottom, paint);
        canvas.drawLine(padding + 4 * mm, subtitleRect.height() + startY + 0.1f * mm, canvas.getWidth() - padding, subtitleRect.height() + startY + 0.1f * mm, paint);

        paint.setStyle(Paint.Style.FILL);
        if (!mConfig.subtitleHide) {
            paint.setTextSize(mConfig.subtitleSize);
            paint.setColor(mConfig.subtitleColor);

            // Baseline at 2 mm plus the ascent below the top puts the subtitle text 2 mm inside
            // its band.
            canvas.drawText(nameText, rect.right + 8.5f, 2 * mm + startY - paint.ascent(), paint);
        }
        paint.setTextSize(mConfig.textSize);
        paint.setColor(mConfig.textColor);

        if (mConfig.itemStyle == 1) {
            drawParamsSubtitle(items, canvas, paint, textHeight, subtitleRect, rect, maxColumn);
        } else {
            drawParamsSingle(items, canvas, paint, textHeight, subtitleRect, rect, maxColumn);
        }


        return bottom;
    }

    /**
     * Draws one single-channel strip for samples [start, end) at startY and advances startIndex to
     * end. When start is past the data nothing is drawn and startIndex stays, so later strips on
     * the page stay blank. end is clamped to the list size, so the last strip may be shorter.
     */
    private void drawSingleGrid(Canvas canvas, Paint paint, float startY, int start, int end) {
        if (start >= pointArrayList.size()) {
            return;
        }
        if (end > pointArrayList.size()) {
            end = pointArrayList.size();
        }

        // Centres the 175 mm grid in the width between the left bar and the right margin.
        float left = (canvas.getWidth() - 2 * padding - 4 * mm - 175 * mm) / 2f + padding + 4 * mm;
        Path p2 = new Path();
        // Optional 5 mm header band above the grid: a top line and two side ticks, with its text
        // filled in at the end.
        if (!mConfig.ecgItemHide) {
            float right = left + 175 * mm;
            p2.moveTo(left, startY);
            p2.lineTo(right, startY);
            p2.moveTo(left, startY);
            p2.lineTo(left, startY + 5 * mm);
            p2.moveTo(right, startY);
            p2.lineTo(right, startY + 5 * mm);
        }
        // Horizontal lines every 5 mm from 5 to 35 mm below startY give six 5 mm rows, a 30 mm
        // grid.
        for (int i = 1; i <= 7; i++) {
            float startYPor = i * (5 * mm) + startY;
            p2.moveTo(left, startYPor);
            p2.lineTo(left + 175 * mm, startYPor);
        }

        // 36 vertical lines, every 5 mm from 0 to 175 mm.
        for (int i = 0; i < 7 * 5 + 1; i++) {
            p2.moveTo(left + i * (5 * mm), startY + 5 * mm);
            p2.lineTo(left + i * (5 * mm), startY + 35 * mm);
        }
        paint.setColor(mConfig.gridColor);//每个格子红色线条颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawPath(p2, paint);

        paint.setColor(mConfig.gridPointColor);//格子中点的颜色
        paint.setStyle(Paint.Style.FILL);
        RectF rectF = new RectF();
        int xCount = 175;
        int yCount = 30;
        // 1 mm dot lattice inside each 5 mm cell. Positions on a 5 mm line are skipped, leaving
        // 140 × 24 = 3360 dots, each 0.4 mm square.
        for (int i = 0; i < xCount; i++) {
            for (int j = 0; j < yCount; j++) {
                if (i % 5 == 0 || j % 5 == 0) {
                    continue;
                }
                float x = left + i * mm;
                float y = startY + 5 * mm + j * mm;
                rectF.set(x - 0.2f * mm, y - 0.2f * mm, x + 0.2f * mm, y + 0.2f * mm);
                canvas.drawRect(rectF, paint);
            }
        }
        paint.setColor(mConfig.lineColor);//曲线颜色
        paint.setStrokeWidth(mConfig.lineWidth);//画笔大小
        p2.reset();
        float height = 0;
        float y = 0;
        // The first sample sets the reference value and starts the path at the grid's vertical
        // middle, 20 mm below startY; every later sample is drawn relative to that reference. x
        // advances j / sampling seconds times chartSpeed mm, e.g. j = 250 at 250 samples per
        // second and 25 mm/s lands 25 mm to the right.
        for (int i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                y = pointArrayList.get(i);
                p2.moveTo(left, startY + 20 * mm);
            } else {
                height = getY(pointArrayList.get(i), y);
                p2.lineTo(left + j / sampling * chartSpeed * mm, startY + 20 * mm + height);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(p2, paint);
        // Advances the shared cursor so the next strip continues from here.
        this.startIndex = end;

        // The shared paint arrives centre-aligned from drawStrips, so alignment and style are
        // reset before the header text. Offsets are in raw units, and the speed and gain label
        // sits at absolute x = 400.
        paint.setTextSize(12);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        if (!mConfig.ecgItemHide) {
            canvas.drawText(getTime("MM-dd", checkTime), left + 20, startY + 12, paint);
            canvas.drawText("Continue-", left + 100, startY + 12, paint);
            canvas.drawText(gain + " mm/mv,  " + chartSpeed + " mm/sec", 400, startY + 12, paint);
        }


    }

    /**
     * Draws the strip section from startY to the bottom margin, fills it with strips and finishes
     * the page. While samples remain past startIndex, it starts another A4 page and calls itself
     * with the top margin as startY. Follow-on pages therefore carry only this section, with no
     * title or patient box.
     */
    private void drawStrips(Canvas canvas, PdfDocument.Page page, float startY) {
        String subtitle = mContext.getString(R.string.pdf_ecg_fragment_map);
        if (!TextUtils.isEmpty(mConfig.ecgSubtitle)) {
            subtitle = mConfig.ecgSubtitle;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mConfig.subtitleSize);
        float textHeight = getTextHeight(paint);
        float bottom = canvas.getHeight() - padding;
        float top = startY;

        RectF rect = new RectF(padding, top, padding + (4 * mm), bottom);
        paint.setColor(mConfig.rectColor);
        canvas.drawRect(rect, paint);

        RectF subtitleRect = new RectF(padding + 4 * mm, top, canvas.getWidth() - padding, top);
        // When hidden, the band keeps zero height at top, so the under-subtitle line coincides
        // with the top line.
        if (!mConfig.subtitleHide){
            subtitleRect = new RectF(padding + 4 * mm, top, canvas.getWidth() - padding, top + 4 * mm + textHeight);
            paint.setColor(mConfig.subtitleBackgroundColor);
            canvas.drawRect(subtitleRect, paint);
        }

        paint.setColor(mConfig.borderColor);
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawLine(padding + 4 * mm, top + 0.1f * mm, canvas.getWidth() - padding, top + 0.1f * mm, paint);
        canvas.drawLine(padding + 4 * mm, bottom - 0.1f * mm, canvas.getWidth() - padding, bottom - 0.1f * mm, paint);
        canvas.drawLine(canvas.getWidth() - padding - 0.1f * mm, top, canvas.getWidth() - padding - 0.1f * mm, bottom, paint);
        canvas.drawLine(padding + 4 * mm, subtitleRect.height() + top + 0.1f * mm, canvas.getWidth() - padding, subtitleRect.height() + top + 0.1f * mm, paint);
        if (!mConfig.subtitleHide) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(mConfig.subtitleColor);
            // top moves below the subtitle band so strips start under it; the text itself is
            // placed from the unchanged startY.
            top += 4 * mm + textHeight;

            canvas.drawText(subtitle, (float) canvas.getWidth() / 2, 2 * mm + startY - paint.ascent(), paint);
        }
        drawData(canvas, paint, top);
        document.finishPage(page);
        // Each extra page adds one level of recursion.
        if (startIndex < pointArrayList.size()) {
            page = document.startPage(PageSize.A4());
            canvas = page.getCanvas();
            drawStrips(canvas, page, padding);
        }
    }


    /**
     * Three-channel counterpart of drawSingleGrid: a 60 mm grid below the 5 mm header, with the
     * channels centred at 15, 35 and 55 mm below startY, each in its own 20 mm band. The three
     * lists have equal length, so bounds checked against the first hold for all.
     */
    private void drawThreeGrid(Canvas canvas, Paint paint, float startY, int start, int end) {

        if (start >= pointArrayList.size()) {
            return;
        }
        if (end > pointArrayList.size()) {
            end = pointArrayList.size();
        }

        float left = (canvas.getWidth() - 2 * padding - 4 * mm - 175 * mm) / 2f + padding + 4 * mm;
        Path p2 = new Path();
        if (!mConfig.ecgItemHide) {
            float right = left + 175 * mm;
            p2.moveTo(left, startY);
            p2.lineTo(right, startY);
            p2.moveTo(left, startY);
            p2.lineTo(left, startY + 5 * mm);
            p2.moveTo(right, startY);
            p2.lineTo(right, startY + 5 * mm);
        }
        // Lines every 5 mm from 5 to 65 mm give twelve 5 mm rows.
        for (int i = 1; i <= 13; i++) {
            float startYPor = i * (5 * mm) + startY;
            p2.moveTo(left, startYPor);
            p2.lineTo(left + 175 * mm, startYPor);
        }

        for (int i = 0; i < 7 * 5 + 1; i++) {
            p2.moveTo(left + i * (5 * mm), startY + 5 * mm);
            p2.lineTo(left + i * (5 * mm), startY + 65 * mm);
        }
        paint.setColor(mConfig.gridColor);//每个格子红色线条颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.2f * mm);
        canvas.drawPath(p2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mConfig.gridPointColor);//格子中点的颜色
        RectF rectF = new RectF();
        int xCount = 175;
        // 60 rows of 1 mm; keeping only positions off the 5 mm lines leaves 140 × 48 = 6720 dots.
        int yCount = 60;
        for (int i = 0; i < xCount; i++) {
            for (int j = 0; j < yCount; j++) {
                if (i % 5 == 0 || j % 5 == 0) {
                    continue;
                }
                float x = left + i * mm;
                float y = startY + 5 * mm + j * mm;
                rectF.set(x - 0.2f * mm, y - 0.2f * mm, x + 0.2f * mm, y + 0.2f * mm);
                canvas.drawRect(rectF, paint);
            }
        }


        paint.setColor(mConfig.lineColor);//曲线颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mConfig.lineWidth);//画笔大小

        p2.reset();
        float height = 0;
        float y = 0;
        // Each channel takes its own first sample as reference, because y is reassigned at i ==
        // start in each loop.
        for (int i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                y = pointArrayList.get(i);
                p2.moveTo(left, startY + 15 * mm);
            } else {
                height = getY(pointArrayList.get(i), y);
                p2.lineTo(left + j / sampling * chartSpeed * mm, startY + 15 * mm + height);
            }
        }
        canvas.drawPath(p2, paint);
        p2.reset();
        for (int i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                y = pointSecondArrayList.get(i);
                p2.moveTo(left, startY + 35 * mm);
            } else {
                height = getY(pointSecondArrayList.get(i), y);
                p2.lineTo(left + j / sampling * chartSpeed * mm, startY + 35 * mm + height);
            }
        }
        canvas.drawPath(p2, paint);
        p2.reset();
        for (int i = start, j = 0; i < end; i++, j++) {
            if (i == start) {
                y = pointThirdArrayList.get(i);
                p2.moveTo(left, startY + 55 * mm);
            } else {
                height = getY(pointThirdArrayList.get(i), y);
                p2.lineTo(left + j / sampling * chartSpeed * mm, startY + 55 * mm + height);
            }
        }
        canvas.drawPath(p2, paint);
        this.startIndex = end;

        paint.setColor(Color.BLACK);
        paint.setTextSize(12);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        // Channel labels sit 5 mm above each baseline.
        canvas.drawText("CH 1", left + 10, startY + 10 * mm, paint);
        canvas.drawText("CH 2", left + 10, startY + 30 * mm, paint);
        canvas.drawText("CH 3", left + 10, startY + 50 * mm, paint);
        if (!mConfig.ecgItemHide) {
            canvas.drawText(getTime("MM-dd", checkTime), left + 20, startY + 12, paint);
            canvas.drawText(gain + " mm/mv,  " + chartSpeed + " mm/sec", 400, startY + 12, paint);
            canvas.drawText("Continue-", left + 100, startY + 12, paint);
        }
    }

    /**
     * Draws the centred title with its glyph tops at the top margin and returns the y just below
     * it. Config.pdfTitle, when non-empty, replaces the resource string formatted with mTitle.
     */
    private float drawTitle(Canvas canvas) {
        String title = mContext.getString(R.string.pdf_title, mTitle);
        if (!TextUtils.isEmpty(mConfig.pdfTitle)) {
            title = mConfig.pdfTitle;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mConfig.titleColor);
        paint.setTextSize(mConfig.titleSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, (float) canvas.getWidth() / 2, padding - paint.ascent(), paint);
        return padding + getTextHeight(paint);
    }

    /**
     * Turns each enabled key into a bean from PdfParamUtils, with its text taken from sources.
     * Keys switched off or without a bean are skipped. The order follows the map, but sort
     * reorders the items afterwards.
     */
    private List<PdfParamBean> getItemBeans(Map<Integer, Boolean> maps, Map<Integer, String> sources) {
        List<PdfParamBean> items = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> item : maps.entrySet()) {
            if (item.getValue()) {
                PdfParamBean bean = PdfParamUtils.getPdfParamBean(item.getKey());
                if (bean != null) {
                    bean.setText(sources.get(item.getKey()));
                    items.add(bean);
                }
            }
        }
        return items;
    }

    /**
     * Number of rows the box must hold. hideAll gives 0. Custom items give the highest row plus
     * one, or 0 when there are none. Default items give maxRow - minRow + 1, which is maxRow + 1
     * since calcRow's minimum is 0, so an empty list still gives 1.
     */
    private int getRow(List<PdfParamBean> items) {
        if (mConfig.hideAll) {
            return 0;
        }
        int row;
        if (mConfig.customItem) {
            if (items == null || items.isEmpty()) {
                return 0;
            }
            row = calcRow(items)[1] + 1;
        } else {
            int[] rows = calcRow(items);
            int minRow = rows[0];
            int maxRow = rows[1];
            row = maxRow - minRow + 1;
        }
        return row;
    }

    /**
     * Vertical offset of a sample from the reference y: the difference divided by adUnit, times
     * gain mm. It is negated because canvas y grows downward, so larger values rise, and reverse
     * flips it. With adUnit 100 and gain 10, a sample 100 above the reference returns -10 mm,
     * placing it 10 mm above the baseline.
     */
    private float getY(int point, float y) {
        float height = -((point - y) / adUnit * gain * mm * (reverse ? -1 : 1));
        return height;
    }

    /**
     * ascent is negative, so this adds the height above the baseline to descent; ascent -11 and
     * descent 3 give 14.
     */
    private float getTextHeight(@NonNull Paint paint) {
        return paint.getFontMetrics().descent - paint.ascent();
    }

    /**
     * Orders items by PdfParamBean's natural ordering, then places them two per row. Type 4 items
     * take a row alone and first close any half-filled row. For types 1, 1, 1, 4, 1 the cells are
     * (0,0), (0,1), (1,0), then the type 4 moves to row 2 at (2,0), and the last item lands at
     * (3,0).
     */
    private void sort(List<PdfParamBean> items) {
        Collections.sort(items);
        int row = 0, column = 0;
        for (int i = 0; i < items.size(); i++) {
            PdfParamBean bean = items.get(i);
            // type 4 items take a whole row of their own
            if (bean.getType() == 4) {
                if (column != 0) {
                    row++;
                    column = 0;
                }
                bean.setRowColumn(row, column);
                row++;
            } else {
                bean.setRowColumn(row, column);
                column++;
            }
            // Filling the second column wraps to the next row.
            if (column > 1) {
                row++;
                column = 0;
            }
        }
    }

    /**
     * 生成PDF
     *
     * @return 生成结果
     */
    public boolean createPdf() {
        // Before KitKat no PDF is built; a toast reports the error and the method returns without
        // creating the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(mContext, R.string.pdf_generate_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Any exception from decoding, drawing, opening or writing sets the result to false. The
        // file is opened only after all pages are drawn, so a drawing failure never opens the
        // path.
        boolean success = true;
        FileOutputStream fos = null;

        try {
            document = new PdfDocument();
            // Samples must be decoded before draw, which paginates by them; setData must have been
            // called for modes 1 and 3.
            addPoint();
            draw();
            fos = new FileOutputStream(path);

            document.writeTo(fos);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            // Close failures are only logged and do not change the returned result.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (document != null) {
                    document.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Highest column index plus one; an empty list gives 1, so each column then spans the full
     * band width.
     */
    public int getMaxColumn(List<PdfParamBean> items) {
        int maxColumn = 0;
        for (int i = 0; i < items.size(); i++) {
            PdfParamBean bean = items.get(i);
            maxColumn = Math.max(bean.getColumn(), maxColumn);
        }
        return maxColumn + 1;
    }

    /**
     * Replaces the whole config, including its default set of enabled keys; the config is read
     * when createPdf draws.
     */
    public void setConfig(Config config) {
        this.mConfig = config;
    }

    /**
     * Uses 25 mm/s and a gain of 10 per adUnit.
     */
    public ECGPdfCreator setData(byte[] data, float sampling, float adUnit, int passageNumber
            , boolean reverse) {
        return setData(data, sampling, adUnit, passageNumber, 25, 10, reverse);
    }

    /**
     * Null optional fields become empty strings so their formatted lines show no value. The values
     * are read by drawPatientInfo, and checkTime also by the strip headers.
     */
    public ECGPdfCreator setPatientInfo(@NonNull String name, int age, @NonNull String sex
            , @Nullable String idcard, @Nullable String address, @Nullable String phone
            , @NonNull String deviceName, @Nullable String status, long checkTime) {
        this.name = name;
        this.age = age;
        this.sex = sex;
        this.idcard = idcard == null ? "" : idcard;
        this.address = address == null ? "" : address;
        this.phone = phone == null ? "" : phone;
        this.deviceName = deviceName;
        this.medication = status == null ? "" : status;
        this.checkTime = checkTime;
        return this;
    }

    /**
     * Resolves the resource with the context and stores it as mTitle.
     */
    public ECGPdfCreator setTitle(@StringRes int titleRes) {
        setTitle(mContext.getString(titleRes));
        return this;
    }

    /**
     * @param data         心电衣数据
     * @param sampling     采样率
     * @param adUnit       一个单位电压
     * @param chartSpeed   走纸速度25mm/sec
     * @param gain         增益5mm/mv 10mm/mv
     */
    public ECGPdfCreator setData(byte[] data, float sampling, float adUnit
            , int passageNumber, int chartSpeed, int gain, boolean reverse) {
        // Values are only stored here; decoding and drawing happen in createPdf.
        this.sampling = sampling;
        this.adUnit = adUnit;
        this.passageNumber = passageNumber;
        this.chartSpeed = chartSpeed;
        this.gain = gain;
        this.data = data;
        this.reverse = reverse;
        return this;
    }

    /**
     * mTitle is inserted into the pdf_title resource string unless the Config's own title is set.
     */
    public ECGPdfCreator setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    /**
     * Four-argument form: default speed and gain, not reversed.
     */
    public ECGPdfCreator setData(byte[] data, float sampling, float adUnit, int passageNumber) {
        return setData(data, sampling, adUnit, passageNumber, 25, 10, false);
    }

    /**
     * Drawing options read by the creator's draw methods. Every setter returns this so calls can
     * be chained before passing the config to setConfig.
     */
    public static class Config {
        /**
         * customItem selects Config.items over the map-driven items.
         */
        private boolean customItem = false;
        private boolean hideAll = false;
        private boolean subtitleHide = false;

        private int lineColor = Color.BLACK;
        private float lineWidth = 0.2f * mm;
        private int itemStyle = 0;
        private float textSize = 12;
        private float subtitleSize = 14;
        private float titleSize = 16;
        private int titleColor = Color.BLACK;
        private int subtitleColor = Color.BLACK;
        private int textColor = Color.BLACK;
        private int textSecondColor = Color.BLACK;
        private int gridColor = Color.rgb(240, 143, 143);
        private int gridPointColor = Color.GRAY;
        private int borderColor = Color.rgb(1, 25, 147);
        private int rectColor = Color.rgb(1, 25, 147);
        private int subtitleBackgroundColor = Color.rgb(240, 240, 240);

        private String ecgSubtitle = null;
        private String paramsSubtitle = null;
        private String pdfTitle = null;
        private boolean ecgItemHide = false;

        private List<PdfParamBean> items = new ArrayList<>();
        /**
         * Patient-line keys with an enabled flag; only true values produce items.
         */
        private Map<Integer, Boolean> maps = new LinkedHashMap<>();

        {
            // Each new Config starts with every PdfParamsType.SUMMARY key enabled, in that order.
            for (int key : PdfParamsType.SUMMARY) {
                maps.put(key, true);
            }
        }

        /**
         * Custom items are drawn only after setCustomItem(true).
         */
        public Config addItem(String label, int type, @IntRange(from = 0, to = 2) int dataType) {
            items.add(new PdfParamBean(label, type, dataType));
            return this;
        }

        /**
         * Also hides both subtitle bands; draw then skips the patient box entirely.
         */
        public Config hideAll() {
            hideAll = true;
            subtitleHide = true;
            return this;
        }

        /**
         * Removed keys never reach getItemBeans; showParams re-adds them at the end of the map
         * order.
         */
        public Config hideParams(int... labels) {
            for (int labelId : labels) {
                maps.remove(labelId);
            }
            return this;
        }

        public Config setBorderColor(int borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public Config setCustomItem(boolean customItem) {
            this.customItem = customItem;
            return this;
        }

        public Config setEcgItemHide(boolean ecgItemHide) {
            this.ecgItemHide = ecgItemHide;
            return this;
        }

        public Config setEcgSubtitle(String ecgSubtitle) {
            this.ecgSubtitle = ecgSubtitle;
            return this;
        }

        public Config setGridColor(int gridColor) {
            this.gridColor = gridColor;
            return this;
        }

        public Config setGridPointColor(int gridPointColor) {
            this.gridPointColor = gridPointColor;
            return this;
        }

        public Config setLineColor(@ColorInt int lineColor) {
            this.lineColor = lineColor;
            return this;
        }

        public Config setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        /**
         * 1 selects the two-line item layout; any other value draws one line per item.
         */
        public Config setParamsStyle(int paramsStyle) {
            this.itemStyle = paramsStyle;
            return this;
        }

        public Config setParamsSubtitle(String paramsSubtitle) {
            this.paramsSubtitle = paramsSubtitle;
            return this;
        }

        public Config setRectColor(int rectColor) {
            this.rectColor = rectColor;
            return this;
        }

        public Config setSubtitleBackgroundColor(int subtitleBackgroundColor) {
            this.subtitleBackgroundColor = subtitleBackgroundColor;
            return this;
        }

        /**
         * Applies to both the patient-box subtitle and the strip-section subtitle.
         */
        public Config setSubtitleHide(boolean subtitleHide) {
            this.subtitleHide = subtitleHide;
            return this;
        }

        public Config setSubtitleSize(float subtitleSize) {
            this.subtitleSize = subtitleSize;
            return this;
        }

        public Config setTextColor(@ColorInt int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Config setTextSecondColor(@ColorInt int textSecondColor) {
            this.textSecondColor = textSecondColor;
            return this;
        }

        public Config setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * Replaces the entire page title, so the creator's mTitle is not shown.
         */
        public Config setTitle(String title) {
            this.pdfTitle = title;
            return this;
        }

        public Config setTitleSize(float titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        /**
         * Enables keys: an existing key keeps its position and a new one is appended. Keys without
         * a matching bean are skipped later.
         */
        public Config showParams(int... labels) {
            for (int labelId : labels) {
                maps.put(labelId, true);
            }
            return this;
        }

        /**
         * Two-line item; its second label is drawn only when the params style is 1.
         */
        public Config addItem(String label, String secondLabel, int type, @IntRange(from = 0, to = 2) int dataType) {
            items.add(new PdfParamBean(label, secondLabel, type, dataType));
            return this;
        }
    }
}

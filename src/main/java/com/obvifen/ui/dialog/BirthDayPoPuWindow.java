/*
 * Shows a popup of three number wheels (year, month, day) for picking a birthday and keeps the
 * public field date1 in step with them. The constructor parses the starting date, sets each
 * wheel's range and value, and attaches one shared change listener. When the year or month
 * changes, the listener first refits the day wheel's range with updateDays and then rebuilds date1
 * with updateDate. Both buttons only call the caller's listener, which reads date1.
 */
package com.obvifen.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.obvifen.R;
import com.obvifen.utils.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Popup with year, month and day wheels for a birthday. date1 always holds the chosen date as
 * "yyyy-MM-dd"; both buttons (tv_done_birth, tv_cancel_birth) go to the caller's listener.
 */
public class BirthDayPoPuWindow extends PopupWindow {
    static final String FORMAT = "yyyy-MM-dd";
    static final int FIRST_YEAR = 1900;
    static final String DEFAULT_DATE = "1980-01-01";

    /**
     * Formatted "yyyy-MM-dd" from the three wheels; set at the end of the constructor and after
     * every wheel change, so the caller can read it at any time.
     */
    public String date1;

    private final DatePicker yearPicker;
    private final DatePicker monthPicker;
    private final DatePicker dayPicker;

    public BirthDayPoPuWindow(Activity context, View.OnClickListener itemsOnClick, String date) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.pop_birthday, null);
        yearPicker = view.findViewById(R.id.np_birth_year);
        monthPicker = view.findViewById(R.id.np_birth_month);
        dayPicker = view.findViewById(R.id.np_birth_day);
        view.findViewById(R.id.tv_done_birth).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.tv_cancel_birth).setOnClickListener(itemsOnClick);

        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // Non-lenient parsing rejects impossible dates such as "2001-02-30" instead of rolling
        // them into March, and those fall back to DEFAULT_DATE.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setLenient(false);
        try {
            // A null date takes DEFAULT_DATE directly, and a malformed one goes through the catch
            // to the same default.
            start.setTime(format.parse(date != null ? date : DEFAULT_DATE));
        } catch (ParseException e) {
            try {
                start.setTime(format.parse(DEFAULT_DATE));
            } catch (ParseException ignored) {
            }
        }
        // A future date is pulled back to today so the year stays within the year wheel, whose
        // maximum is the current year.
        if (start.after(today)) {
            start = today;
        }

        yearPicker.setMinValue(FIRST_YEAR);
        yearPicker.setMaxValue(today.get(Calendar.YEAR));
        yearPicker.setValue(start.get(Calendar.YEAR));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar counts months from 0, while the wheel shows 1 to 12, so Calendar.MONTH 0
        // becomes 1 here.
        monthPicker.setValue(start.get(Calendar.MONTH) + 1);
        dayPicker.setMinValue(1);
        // Runs after the year and month are set, because it reads them, and before the day is set,
        // so the day is placed within that month's length.
        updateDays();
        dayPicker.setValue(start.get(Calendar.DAY_OF_MONTH));
        for (DatePicker picker : new DatePicker[]{yearPicker, monthPicker, dayPicker}) {
            // Blocks focus from reaching the wheels' inner views, so values change only by
            // scrolling the wheels.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setNumberPickerDividerColor(picker);
        }
        NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A day change cannot change the month's length, so only year or month changes
                // recompute the day range, and they do it before updateDate reads the day.
                if (picker != dayPicker) {
                    updateDays();
                }
                updateDate();
            }
        };
        yearPicker.setOnValueChangedListener(changed);
        monthPicker.setOnValueChangedListener(changed);
        dayPicker.setOnValueChangedListener(changed);
        // Fills date1 once before any user input, so it holds the starting date even if no wheel
        // is moved.
        updateDate();

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the popup take focus, so it gets key events such as back.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** Keeps the day wheel within the chosen month's length. */
    final void updateDays() {
        // clear() drops the current time fields, and setting day 1 keeps set() from rolling into
        // the next month. For example, February 2024 gives 29 and February 2023 gives 28.
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    final void updateDate() {
        // Pads to the parse format, so year 1980, month 1 and day 5 give "1980-01-05".
        date1 = String.format(Locale.US, "%04d-%02d-%02d",
                yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
    }
}

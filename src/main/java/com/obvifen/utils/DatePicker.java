/*
 * NumberPicker subclass that sets the text size of its EditText children to 15 as they are added,
 * and can change a NumberPicker's selection divider height through reflection.
 */
package com.obvifen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class DatePicker extends NumberPicker {
    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * setTextSize with a float uses scaled pixels, so this is 15sp; other child views are left
     * alone.
     */
    public void setEditTextSize(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(15);
        }
    }

    @Override
    public void addView(View child) {
        // Each addView form applies the size after the parent attaches the child, which also
        // covers the input field NumberPicker adds while being constructed.
        super.addView(child);
        setEditTextSize(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setEditTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setEditTextSize(child);
    }


    @SuppressWarnings("rawtypes")
    public void setNumberPickerDividerColor(NumberPicker datePicker) {
        // Looks up the private field mSelectionDividerHeight on NumberPicker and sets it to 5 on
        // the given picker, which need not be this one; if no field has that name nothing changes,
        // and a failed set is only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDividerHeight")) {
                pf.setAccessible(true);

                try {
                    pf.set(datePicker, 5);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                break;
            }
        }
    }


}

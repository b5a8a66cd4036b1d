/*
 * Restyles an EditText's existing hint with a given color and a size span across the whole hint
 * text. Only the three-argument constructor supplies the field, color and size that applyHintStyle
 * needs.
 */
package com.obvifen.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

public class HintTextStyler {
    private EditText editText;
    private int hintColor;
    private int hintSize;

    public HintTextStyler() {
    }

    public HintTextStyler(EditText editText, int hintColor, int hintSize) {
        this.editText = editText;
        this.hintColor = hintColor;
        this.hintSize = hintSize;
    }

    public void applyHintStyle() {
        // 你想要的字符提示
        CharSequence s = editText.getHint();
        // 新建一个可以添加属性的文本对象
        SpannableString ss = new SpannableString(s);

        // 新建一个属性对象
        // 设置字体大小（true表示单位是sp）
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(hintSize, true);
        editText.setHintTextColor(hintColor);
        // 附加属性到文本
        ss.setSpan(absoluteSizeSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(ss);
    }
}

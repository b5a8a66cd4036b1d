package com.torvovik.pdf;

import androidx.annotation.NonNull;

/**
 * One parameter of the patient block: its text (and second line in the two-line style), its
 * parameter type, and the row and column it is laid out at. Beans sort by type.
 */
public class PdfParamBean implements Comparable<PdfParamBean> {

    private String text;
    private final String secondText;
    private final int type;
    /** 0 text, 1 number, 2 time. */
    private final int dataType;
    /**
     * 0 until setRowColumn is called.
     */
    private int row;
    private int column;

    public PdfParamBean(String label, int type, int dataType) {
        // The second text is "", not null.
        this(label, "", type, dataType);
    }

    public PdfParamBean(String label, String secondLabel, int type, int dataType) {
        this.text = label;
        this.secondText = secondLabel;
        this.type = type;
        this.dataType = dataType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSecondText() {
        return secondText;
    }

    public int getType() {
        return type;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public void setRowColumn(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public int compareTo(@NonNull PdfParamBean o) {
        // Only type is compared: equal types compare 0, so a stable sort such as List.sort keeps
        // their order, and a sorted set keeps one bean per type. Integer.compare cannot overflow
        // as subtraction could.
        return Integer.compare(type, o.type);
    }
}

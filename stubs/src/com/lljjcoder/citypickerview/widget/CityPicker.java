// Stand-in for CityPickerView 1.x (crazyandcoder/liji, com.lljjcoder.citypickerview.widget.CityPicker;
// not served): a bottom dialog with three wheels (province, city, district) over a small built-in
// list. Confirm reports province, city, district and the district's postcode to the listener.
package com.lljjcoder.citypickerview.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class CityPicker {

    public interface OnCityItemClickListener {
        void onSelected(String... citySelected);
    }

    /**
     * One row per province: {{{province}}, city, city...}; each city is {{city}, district...} and
     * each district is {name, postcode}.
     */
    static final String[][][][] AREAS = {
            {{{"北京市"}}, {{"北京市"}, {"东城区", "100010"}, {"西城区", "100032"}, {"朝阳区", "100020"}, {"海淀区", "100080"}}},
            {{{"上海市"}}, {{"上海市"}, {"黄浦区", "200001"}, {"徐汇区", "200030"}, {"浦东新区", "200120"}}},
            {{{"天津市"}}, {{"天津市"}, {"和平区", "300041"}, {"南开区", "300100"}}},
            {{{"广东省"}}, {{"广州市"}, {"越秀区", "510030"}, {"天河区", "510630"}},
                    {{"深圳市"}, {"福田区", "518048"}, {"南山区", "518051"}}},
            {{{"浙江省"}}, {{"杭州市"}, {"上城区", "310002"}, {"西湖区", "310013"}},
                    {{"宁波市"}, {"海曙区", "315000"}, {"鄞州区", "315100"}}},
            {{{"四川省"}}, {{"成都市"}, {"锦江区", "610021"}, {"武侯区", "610041"}}},
    };

    private final Builder builder;
    private Dialog dialog;
    private NumberPicker provincePicker, cityPicker, districtPicker;
    private OnCityItemClickListener listener;

    private CityPicker(Builder builder) {
        this.builder = builder;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        dialog.show();
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private Dialog createDialog() {
        Context context = builder.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        TextView cancel = barText(context, "取消", builder.cancelTextColor);
        TextView title = barText(context, "选择地区", builder.titleTextColor);
        TextView confirm = barText(context, "确定", builder.confirmTextColor);
        title.setGravity(Gravity.CENTER);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm);
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(context);
        provincePicker = wheel(context, wheels);
        cityPicker = wheel(context, wheels);
        districtPicker = wheel(context, wheels);
        root.addView(wheels);

        String[] provinces = new String[AREAS.length];
        int province = 0;
        for (int i = 0; i < AREAS.length; i++) {
            provinces[i] = AREAS[i][0][0][0];
            if (provinces[i].equals(builder.province)) {
                province = i;
            }
        }
        setValues(provincePicker, provinces, province);
        provincePicker.setWrapSelectorWheel(builder.provinceCyclic);
        cityPicker.setWrapSelectorWheel(builder.cityCyclic);
        districtPicker.setWrapSelectorWheel(builder.districtCyclic);
        fillCities(builder.city, builder.district);

        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillCities(null, null);
            }
        });
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillDistricts(null);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[][][] area = AREAS[provincePicker.getValue()];
                String[][] city = area[cityPicker.getValue() + 1];
                String[] district = city[districtPicker.getValue() + 1];
                hide();
                if (listener != null) {
                    listener.onSelected(area[0][0][0], city[0][0], district[0], district[1]);
                }
            }
        });

        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(root);
        Window window = d.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(Color.alpha(builder.backgroundPop) / 255f);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        return d;
    }

    private void fillCities(String name, String district) {
        String[][][] area = AREAS[provincePicker.getValue()];
        String[] cities = new String[area.length - 1];
        int selected = 0;
        for (int i = 1; i < area.length; i++) {
            cities[i - 1] = area[i][0][0];
            if (cities[i - 1].equals(name)) {
                selected = i - 1;
            }
        }
        setValues(cityPicker, cities, selected);
        fillDistricts(district);
    }

    private void fillDistricts(String name) {
        String[][] city = AREAS[provincePicker.getValue()][cityPicker.getValue() + 1];
        String[] districts = new String[city.length - 1];
        int selected = 0;
        for (int i = 1; i < city.length; i++) {
            districts[i - 1] = city[i][0];
            if (districts[i - 1].equals(name)) {
                selected = i - 1;
            }
        }
        setValues(districtPicker, districts, selected);
    }

    private static void setValues(NumberPicker picker, String[] values, int selected) {
        // The displayed values must never be shorter than the range while it changes.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(selected);
    }

    private NumberPicker wheel(Context context, LinearLayout parent) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setPadding(0, builder.itemPadding, 0, builder.itemPadding);
        picker.setTextColor(builder.textColor);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private TextView barText(Context context, String text, String color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(builder.textSize);
        view.setPadding(30, 24, 30, 24);
        if (color != null) {
            view.setTextColor(Color.parseColor(color));
        }
        return view;
    }

    public static class Builder {
        final Context context;
        int textSize = 18;
        String titleTextColor;
        int backgroundPop = 0xa0000000;
        String province;
        String city;
        String district;
        int textColor = Color.BLACK;
        boolean provinceCyclic = true;
        boolean cityCyclic = true;
        boolean districtCyclic = true;
        int itemPadding = 5;
        String confirmTextColor;
        String cancelTextColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder titleTextColor(String color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder backgroundPop(int color) {
            this.backgroundPop = color;
            return this;
        }

        public Builder province(String province) {
            this.province = province;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder district(String district) {
            this.district = district;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder provinceCyclic(boolean cyclic) {
            this.provinceCyclic = cyclic;
            return this;
        }

        public Builder cityCyclic(boolean cyclic) {
            this.cityCyclic = cyclic;
            return this;
        }

        public Builder districtCyclic(boolean cyclic) {
            this.districtCyclic = cyclic;
            return this;
        }

        /** The platform wheel always shows three rows. */
        public Builder visibleItemsCount(int count) {
            // The count is ignored here, while the library's builder sets how many rows each wheel
            // shows; this wheel's row count never changes.
            return this;
        }

        public Builder itemPadding(int padding) {
            this.itemPadding = padding;
            return this;
        }

        public Builder confirTextColor(String color) {
            this.confirmTextColor = color;
            return this;
        }

        public Builder cancelTextColor(String color) {
            this.cancelTextColor = color;
            return this;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }
}

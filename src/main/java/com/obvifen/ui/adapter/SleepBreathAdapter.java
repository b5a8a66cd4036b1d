/*
 * Shows sleep breathing episodes as rows of begin time, end time and duration, under a header row.
 * setList rebuilds the adapter's own list, placing a header built from string resources ahead of
 * the caller's items. The header therefore sits at position 0, and data item i appears at position
 * i + 1. Binding draws position 0 in 14sp text and every other row in 13sp.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.model.SleepBreath;

import java.util.ArrayList;
import java.util.List;

public class SleepBreathAdapter extends RecyclerView.Adapter<SleepBreathAdapter.ViewHolder> {


    /**
     * Owned by the adapter; setList clears and refills it and never keeps the caller's list.
     */
    private List<SleepBreath> list = new ArrayList<>();
    /**
     * Used only to read the three header strings in setList.
     */
    Context ctx;

    public SleepBreathAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sleep_breath_item , parent , false);
        return new ViewHolder(view , viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder , final int position) {
        SleepBreath item = list.get(position);
        holder.tv_begin_time.setText(item.beginTime);
        holder.tv_end_time.setText(item.endTime);
        holder.tv_duration.setText(item.duration);

        // Both branches set all three sizes because holders are recycled; otherwise a holder that
        // last showed the header would keep 14sp text on a data row.
        if (position == 0) {
            holder.tv_begin_time.setTextSize(TypedValue.COMPLEX_UNIT_SP , 14);
            holder.tv_end_time.setTextSize(TypedValue.COMPLEX_UNIT_SP , 14);
            holder.tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP , 14);
        } else {
            holder.tv_begin_time.setTextSize(TypedValue.COMPLEX_UNIT_SP ,13);
            holder.tv_end_time.setTextSize(TypedValue.COMPLEX_UNIT_SP ,13);
            holder.tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP ,13);
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public void setList(List<SleepBreath> sleepBreathList) {
        list.clear();
        // The header is added only when there is data, so an empty or null input gives no rows at
        // all; either way the list is told to refresh.
        if (sleepBreathList != null && sleepBreathList.size() > 0) {
            // For example, three input items give four rows: the header followed by the three
            // items.
            list.add(new SleepBreath(ctx.getResources().getString(R.string.start_time)
                    , ctx.getResources().getString(R.string.end_time)
                    , ctx.getResources().getString(R.string.duration)));
            list.addAll(sleepBreathList);
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_begin_time;
        public TextView tv_end_time;
        public TextView tv_duration;

        public ViewHolder(View view , int viewType) {
            super(view);
            tv_begin_time = view.findViewById(R.id.tv_begin_time);
            tv_end_time = view.findViewById(R.id.tv_end_time);
            tv_duration = view.findViewById(R.id.tv_duration);
        }
    }
}

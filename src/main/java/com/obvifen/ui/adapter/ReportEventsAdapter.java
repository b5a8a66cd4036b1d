/*
 * Lists ECG events as rows, each with an abnormality name and a clock time, and highlights the row
 * the user last tapped. setAbnormalList copies the events into the adapter's own list, and
 * setEcgBeginTime supplies the base time. Each row's time is that base plus the event's
 * initoffset, so the base should be set before the rows bind. A tap marks the row as selected,
 * reports its EcgEvent to the listener if one is set, and redraws all rows so only that row keeps
 * the selected background.
 */
package com.obvifen.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportEventsAdapter extends RecyclerView.Adapter<ReportEventsAdapter.ViewHolder> {

    List<EcgEvent> events = new ArrayList<>();
    /**
     * Index of the highlighted row; -1 means no row is selected.
     */
    int selectPos = -1;
    private long ecgBeginTime;//ecg开始时间
    OnItemClickListener itemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_event_item , parent , false);
        return new ViewHolder(view , viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder , final int position) {

        // EcgTextUtils turns the event type code into display text, using the application context
        // rather than a view context.
        String name = EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(),events.get(position).getEventtype().shortValue());
        // For example, with ecgBeginTime 1000 and initoffset 250, TimeUtils.formatTime receives
        // 1250.
        String time = getEventTime(events.get(position).getInitoffset().intValue());

        holder.tv_event_name.setText(name);
        holder.tv_time.setText(time);

        if (position == selectPos) {
            holder.itemView.setBackgroundResource(R.drawable.report_event_item_select_bg);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.report_event_item_bg);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the position captured when the row was bound, and notifyDataSetChanged
                // below redraws every row so the old highlight is cleared.
                selectPos = position;

                if (itemClickListener != null) {
                    itemClickListener.onClick(events.get(position));
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    public void setAbnormalList(List<EcgEvent> list) {
        // Copies into the adapter's own list, so later changes to the caller's list do not reach
        // the rows.
        events.clear();
        // A null list leaves no rows; either way the list is told to refresh.
        if (list != null) {
            events.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * This is the base that every event offset is added to. It does not redraw anything, so rows
     * already on screen keep their old times until the next bind.
     */
    public void setEcgBeginTime(long firstEcgTime) {
        this.ecgBeginTime = firstEcgTime;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_event_name;
        public TextView tv_time;


        public ViewHolder(View view , int viewType) {
            super(view);
            tv_event_name=view.findViewById(R.id.tv_event_name);
            tv_time=view.findViewById(R.id.tv_time);
        }
    }


    private String getEventTime(long offset) {
        return TimeUtils.formatTime(ecgBeginTime + offset);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(EcgEvent ecgEvent);
    }

}

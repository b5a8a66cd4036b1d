/*
 * Lists ECG events by the text EcgTextUtils gives for each event type, and lets the user select
 * one event type at a time. The selection is held as an event type, not a row, so every row whose
 * event has that type shows the check mark. A row tap reports the event, and whether it is now
 * selected, to the OnItemClickListener, then redraws all rows.
 */
package com.obvifen.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgTextUtils;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder>{


    List<EcgEvent> events ;
    public interface OnItemClickListener{
        void onClick(EcgEvent event,boolean isSelect);
    }
    /**
     * -1 means nothing is selected; otherwise this holds the selected event type, a short widened
     * to int.
     */
    int selectedEventType = -1;
    OnItemClickListener itemClickListener;
    public EventsAdapter(){
        this.events = new ArrayList<>();
    }
    @Override
    public int getItemCount() {
        return events == null ? 0: events.size();
    }


    /**
     * Appends to the existing list rather than replacing it; a null list is ignored and leaves the
     * rows as they are.
     */
    public void setAbnormalList(List<EcgEvent> list){
        if(list != null){
            this.events.addAll(list);
            notifyDataSetChanged();
        }

    }
    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Set up the text view
        String text = EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(),events.get(position).getEventtype().shortValue());
        holder.tv.setText(text);
        // Compares types, so with selectedEventType 5 every row of type 5 shows the check and all
        // other rows hide it.
        if(selectedEventType == events.get(position).getEventtype().shortValue()){
            holder.iv_select.setVisibility(View.VISIBLE);
            holder.iv_select.setImageResource(R.mipmap.check);
        }else{
            holder.iv_select.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the iteration where i equals the tapped position acts. A tap on the already
                // selected type reports false and resets to -1; any other tap reports true and
                // selects its type. For example, starting at -1, a tap on type 5 gives (event,
                // true) and 5, and a second tap gives (event, false) and -1.
                for(int i = 0;i< events.size();i++){
                    if(i == position){
                        if(selectedEventType == events.get(position).getEventtype().shortValue()){
                            // Called with no null check, so setOnItemClickListener must be called
                            // before any row can be tapped.
                            itemClickListener.onClick(events.get(position),false);
                            selectedEventType = -1;
                        }else{
                            itemClickListener.onClick(events.get(position),true);
                            selectedEventType = events.get(position).getEventtype().shortValue();
                        }

                }}

                notifyDataSetChanged();
            }
        });
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
        return new ViewHolder(itemView,viewType);
    }



    public class ViewHolder extends RecyclerView.ViewHolder {

       public TextView tv;
        public ImageView iv_select;
        public ViewHolder(View view, int viewType) {
            super(view);
            tv = view.findViewById(R.id.tv_event);
            this.iv_select = view.findViewById(R.id.iv_select);
        }
    }


}

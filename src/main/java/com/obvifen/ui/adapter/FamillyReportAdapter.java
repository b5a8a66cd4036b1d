/*
 * Displays report items with date, fraction and suggestion text, and hands a tapped item to the
 * DetailReportListener. The list given to the constructor is the backing list: its size is the row
 * count, and setFamillyItemList appends into it.
 */
package com.obvifen.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.model.FamillyItem;

import java.util.List;

public class FamillyReportAdapter extends RecyclerView.Adapter<FamillyReportAdapter.FamillyReportHolder>{

    /**
     * Must be non-null, since getItemCount reads its size with no check.
     */
    private List<FamillyItem> famillyItemList;
    public interface DetailReportListener{
        void onClick(FamillyItem item);
    }
    DetailReportListener mlistener;
    public FamillyReportAdapter(List<FamillyItem> famillyItems,DetailReportListener detailReportListener){
        super();
        this.famillyItemList = famillyItems;
        this.mlistener = detailReportListener;
    }
    @Override
    public int getItemCount() {
        return famillyItemList.size();
    }
    public void setFamillyItemList(List<FamillyItem> report){
        // Appends without notifying the view, so the caller has to call a notify method before the
        // new rows appear.
        famillyItemList.addAll(report);
    }
    @Override
    public void onBindViewHolder(final FamillyReportHolder holder, int position) {
        // Captured as final so the click listener below reports the item bound at this moment; a
        // later rebind replaces the listener.
        final FamillyItem item = famillyItemList.get(position);
        holder.famillyItem = item;
        holder.tv_fraction.setText(item.fraction);
        holder.tv_suggestion.setText(item.suggestion);
        holder.tv_date.setText(item.date);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if(null != mlistener ){
                    mlistener.onClick(item);
                }
            }
        });
    }

    @Override
    public FamillyReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_item, parent, false);

        return new FamillyReportHolder(view);
    }

    public class FamillyReportHolder extends RecyclerView.ViewHolder{

        public View mView;
        public TextView tv_date,tv_fraction,tv_suggestion,tv_detail;
        public FamillyItem famillyItem;
        public FamillyReportHolder(View view) {
            super(view);
            mView = view;
            tv_date = mView.findViewById(R.id.tv_date);
            tv_suggestion = mView.findViewById(R.id.tv_suggestion);
            tv_fraction = mView.findViewById(R.id.tv_fraction);
        }
    }

}

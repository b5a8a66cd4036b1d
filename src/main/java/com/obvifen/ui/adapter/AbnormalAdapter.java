/*
 * Shows a list of abnormality names as underlined rows and, when a row is tapped, looks up a
 * matching help link. onCreateViewHolder loads two string arrays from resources, the names and
 * their links. The click handler treats them as parallel: the index where the tapped text matches
 * a name selects the link at the same index. The name and link then go to the AbnormalJumpOnClick
 * callback if one is set, or else open AbnormalActivity directly. setAbnormalList must supply the
 * data before rows can be bound.
 */
package com.obvifen.ui.adapter;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.ui.activity.AbnormalActivity;
import com.obvifen.ui.component.LienBaseApplication;

import java.util.List;

public class AbnormalAdapter extends RecyclerView.Adapter<AbnormalAdapter.ViewHolder>{


    public final static String TAG = "AbnormalAdapter";
    /**
     * Row texts, held by reference from setAbnormalList and null until then; getItemCount reports
     * a null list as zero rows.
     */
    private List<String> abnormals;

    private final int TYPE_EMPTY = 0;
    private final int TYPE_NORMAL = 1;
    /**
     * Names loaded in onCreateViewHolder. A name's index picks the entry at the same index in url,
     * so both arrays must share one order and url must be at least as long.
     */
    String[] abnormalArr ;
    String[] url;
    /**
     * Optional tap handler; when it is null a tap starts AbnormalActivity itself.
     */
    public AbnormalJumpOnClick onClick = null;
    public static interface AbnormalJumpOnClick{
       public void onClick(String title,String url);
    }

    @Override
    public int getItemCount() {
        return abnormals == null ? 0:abnormals.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (abnormals.size() == 0) {
            return TYPE_EMPTY;
        }
        return TYPE_NORMAL;
    }
    public void setAbnormalJumpOnClick(AbnormalJumpOnClick click){
        this.onClick = click;
    }

    public void setAbnormalList(List<String> list){
        this.abnormals = list;
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Set up the text view
        final String content = abnormals.get(position);
        SpannableString content2 = new SpannableString(content);
        // The span runs from 0 to the full length, so the whole text is underlined.
        content2.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.tv.setText(content2);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                // Linear search for the tapped text. If it equals abnormalArr[3], the loop breaks
                // with i = 3; with no match it ends with i equal to the array length, which the
                // next check turns into -1, and only the error is logged.
                for ( i = 0;i < abnormalArr.length;i++){
                    if(abnormalArr[i].equals(content)){
                        Log.i(TAG,"异常：" + content + "," + abnormalArr[i]+",index="+i+",i="+i);
                        break;
                    }
                }
                // not found in the glossary
                if(i >= abnormalArr.length){
                    i = -1;
                }
                if(i!= -1 ){
                    String name = content;
                    String url1 = url[i];
                    Log.i(TAG,"Click url:" + url1 + " name : " + name);
                    if(onClick != null){
                        onClick.onClick(name,url1);
                    }else{
                        Intent intent = new Intent(LienBaseApplication.getApplicationContext(), AbnormalActivity.class);
                        // Needed because the activity is started from the application context
                        // rather than from an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("name", name);
                        intent.putExtra("URL", url1);
                        LienBaseApplication.getApplicationContext().startActivity(intent);
                    }

                }else{
                    Log.e(TAG,"index is invalided "+i);
                }

            }
        });
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.abnormal_item, parent, false);
        // Loaded here, for each created holder, so both arrays exist before any row can be bound
        // and tapped.
        abnormalArr = LienBaseApplication.getApplicationContext().getResources().getStringArray(R.array.heart_abnormal);
        url = LienBaseApplication.getApplicationContext().getResources().getStringArray(R.array.abnormal_glossary_url);
        return new AbnormalAdapter.ViewHolder(itemView,viewType);
    }



    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv;

        public ViewHolder(View view, int viewType) {
            super(view);
            tv = view.findViewById(R.id.tv_abnormal);
        }
    }


}

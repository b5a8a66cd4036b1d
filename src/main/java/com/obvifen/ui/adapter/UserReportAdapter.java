/*
 * Shows a user's ECG reports. When no list has been supplied it shows a single row asking to
 * refresh, and when the list is empty it shows a single empty-state row. getItemCount decides
 * which case applies and stores it in VIEW_TYPE, which getItemViewType then reads, so the count
 * has to be computed before view types are requested, as RecyclerView does. Report rows show a
 * level, a colour taken from the score, a type label, a date and a suggestion, and later checks
 * override earlier text for offline and unscored reports. Taps go out through
 * DetailReportListener, RefreshListener, or an EventBus MeasureEvent posted from the empty row.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.event.MeasureEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.utils.TitleBarUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "UserReportAdapter";
    private Context mContext;
    private List<EcgDataModel> reportModels;

    /**
     * Set through setOnRefreshListener; while it is null, the refresh button does nothing.
     */
    RefreshListener refreshListener;

    /**
     * Receives taps on report rows; if it is null, those taps do nothing.
     */
    DetailReportListener mlistener;


    public UserReportAdapter(Context context, DetailReportListener listener) {
        this.mContext = context;
        this.mlistener = listener;
    }


    @Override
    public int getItemViewType(int position) {
        //-1 刷新页面
        //0 空页面
        //大于0正常页面

        if (VIEW_TYPE == 1) {
            // With data, positions map to types in blocks of four: positions 0 to 3 give 1,
            // positions 4 to 7 give 2, and position 9 gives 3. Every type of 1 or more inflates
            // the same report layout.
            return (position / 4) + 1;
        }
        return VIEW_TYPE;


    }

    /**
     * Written only by getItemCount and read by getItemViewType; it is 1 whenever report rows are
     * shown.
     */
    public int VIEW_TYPE;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        // Any positive type, however large, inflates report_item. -1 gives the refresh row, and
        // every other value, including 0, gives the empty row.
        if (viewType >= 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_item , parent , false);
            return new UserReportHolder(view);
        } else if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reflesh , parent , false);
            return new RefreshHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_empty_item , parent , false);
            return new EmptyHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {
        if (holder instanceof UserReportHolder) {

            UserReportHolder userReportHolder = (UserReportHolder) holder;
            // Indexing reportModels here relies on report holders being created only for positive
            // types, and getItemCount yields those only when the list has items.
            final EcgDataModel model = reportModels.get(position);

            Log.e("oooooooo", "json = " + model.toString());


            userReportHolder.model = model;

            //健康指数
            userReportHolder.tv_fraction.setText(String.valueOf(model.level));
            // The text shows level, but the colour follows score: above 85 is blue, above 70 up to
            // 85 is green, and anything else, including a null score, is red. For example, a score
            // of 80 is green.
            if (model.score != null && model.score > 85) {   // 大于85分
                userReportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_blue));
            } else if (model.score != null && model.score > 70) {
                userReportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_green));
            } else {
                userReportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_red));
            }


            // An empty or null scoreDesc shows the analysing text instead.
            if (TextUtils.isEmpty(model.scoreDesc))
                userReportHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));
            else
                userReportHolder.tv_suggestion.setText(model.scoreDesc);


            userReportHolder.tv_date.setText(model.timebegin);

            //1 实时监测，2 快速测量，3 离线测量
            if (model.type == 1) {
                userReportHolder.type_msg.setText(mContext.getString(R.string.realtime_measurement_title));
            } else if (model.type == 2) {
                userReportHolder.type_msg.setText(mContext.getString(R.string.fast_measurement));
            } else if (model.type == 3) {
                userReportHolder.type_msg.setText(R.string.offline_measuremwnt);
            }


            // For offline reports, status 1, 2 or 11 replaces the level with "--" and shows the
            // uploading text, while status 13 shows the analysing text. Other statuses keep what
            // was set above.
            if (model.type == 3) {
                if (model.status == 1 || model.status == 2 || model.status == 11) {
                    userReportHolder.tv_fraction.setText("--");
                    userReportHolder.tv_suggestion.setText(R.string.data_uploading);
                }
                if (model.status == 13) {
                    userReportHolder.tv_fraction.setText("--");
                    userReportHolder.tv_suggestion.setText(R.string.data_analysing);
                }

            }

            // This check runs last, so a null or zero score always shows "--" in place of the
            // level. The suggestion switches to analysing only when id is at least 100000 and the
            // report is not offline; otherwise the earlier suggestion stays.
            if (model.score == null || model.score.intValue() == 0) {
                userReportHolder.tv_fraction.setText("--");
                if (model.id >= 100000 && model.type != 3)
                    userReportHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));

            }

            userReportHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mlistener != null) {
                        // 离线测量尚无评分时不可查看
                        if (model.type == 3 && (model.score == null || model.score.intValue() == 0)) {
                            return;
                        }
                        mlistener.onClick(model);
                    }
                }
            });

        } else if (holder instanceof EmptyHolder) {

            EmptyHolder h = (EmptyHolder) holder;
            h.bt_measure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posts a MeasureEvent built with 0 on the default EventBus, for whatever
                    // subscribes to it.
                    EventBus.getDefault().post(new MeasureEvent(0));
                }
            });
            TitleBarUtils.styleButton(h.bt_measure);


        } else if (holder instanceof RefreshHolder) {

            RefreshHolder h = (RefreshHolder) holder;
            h.bt_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
            });
            TitleBarUtils.styleButton(h.bt_refresh);

        }
    }

    @Override
    public int getItemCount() {
        // Besides counting, this sets VIEW_TYPE. A null list gives one refresh row, an empty list
        // gives one empty row, and a non-empty list gives one row per report.
        if (reportModels == null) {
            VIEW_TYPE = -1;
            return 1;
        } else if (reportModels.size() > 0) {
            VIEW_TYPE = 1;
            return reportModels.size();
        } else {
            VIEW_TYPE = 0;
            return 1;
        }
    }

    public class UserReportHolder extends RecyclerView.ViewHolder {
        public TextView tv_fraction;
        public TextView tv_date;
        public TextView tv_suggestion;
        public TextView type_msg;
        public View mView;
        public EcgDataModel model;
        public TextView tv_append;

        public UserReportHolder(View view) {
            super(view);
            mView = view;
            tv_date = this.mView.findViewById(R.id.tv_date);
            tv_suggestion = this.mView.findViewById(R.id.tv_suggestion);
            tv_fraction = this.mView.findViewById(R.id.tv_fraction);
            type_msg = this.mView.findViewById(R.id.type_msg);
            tv_append = this.mView.findViewById(R.id.tv_append);
        }
    }

    public class EmptyHolder extends RecyclerView.ViewHolder {
        public Button bt_measure;

        public EmptyHolder(View view) {
            super(view);
            bt_measure = view.findViewById(R.id.bt_measure);
        }
    }

    public class RefreshHolder extends RecyclerView.ViewHolder {

        public TextView tv_refresh;
        public Button bt_refresh;

        public RefreshHolder(View view) {
            super(view);

            tv_refresh = view.findViewById(R.id.tv_request_again);
            bt_refresh = view.findViewById(R.id.bt_refresh);

        }
    }

    /**
     * Copies the given list into a new ArrayList so later changes to the caller's list do not
     * alter the rows. null switches the adapter to the single refresh row.
     */
    public void setReportList(List<EcgDataModel> list) {
        if (list != null) {
            reportModels = new ArrayList<>();
            reportModels.addAll(list);
        } else {
            reportModels = null;
        }
        Log.i(TAG , "reportModels " + reportModels);
        notifyDataSetChanged();
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Called when the refresh row's button is tapped.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Called with the tapped report's model, except for offline reports that have a null or zero
     * score.
     */
    public interface DetailReportListener {
        void onClick(EcgDataModel reportModel);
    }
}

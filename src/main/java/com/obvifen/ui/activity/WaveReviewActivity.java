/*
 * Shows a landscape, full-screen replay of one ECG record whose id comes from the "EcgId" extra.
 * The record is fetched through EcgDataService and passed to ReviewWaveView. The physiological
 * events stored locally for the same id fill a popup list anchored under the event label. Picking
 * an event in that list filters the view to its type and relabels the previous/next buttons from
 * page stepping to event stepping; deselecting resets both. The play, pause and replay handlers
 * each leave just one of the three buttons visible, and when playback finishes the replay button
 * shows.
 */
package com.obvifen.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.adapter.EventsAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.ReviewWaveView;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WaveReviewActivity extends BaseActivity implements View.OnClickListener {

    String TAG = "WaveReviewActivity";

    ReviewWaveView reviewWaveView;
    ImageView iv_play, iv_pause,iv_replay;
    TextView tv_pre, tv_next, tv_event;
    private ImageView iv_back;
    private RelativeLayout rl_tool;
    private LinearLayout ll_ecg;
    private RecyclerView rv_events;
    private LinearLayoutManager linearLayoutManager;
    private EventsAdapter eventsAdapter;
    private PopupWindow pw;
    private final boolean[] isfinished = {false};
    private int min_num = 0;
    private UserModel userModel;
    private long ecgId;
    EcgDataModel ecgDataModel;
    /**
     * Events shown in the popup, at most one per distinct abnormal label. queryEvents fills this
     * list before initPoP hands it to the adapter.
     */
    private List<EcgEvent> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds content. Together
        // with the fullscreen flag, it removes both the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_review);
        //隐藏标题，全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //方向


        reviewWaveView = findViewById(R.id.waveView);
        iv_play = findViewById(R.id.iv_play);
        iv_pause = findViewById(R.id.iv_pause);
        iv_back = findViewById(R.id.iv_back);
        rv_events = findViewById(R.id.rv_events);
        rl_tool = findViewById(R.id.rl_tool);
        tv_event = findViewById(R.id.tv_event);
        tv_pre = findViewById(R.id.tv_pre);
        tv_next = findViewById(R.id.tv_next);
        iv_replay = findViewById(R.id.iv_replay);

        linearLayoutManager = new LinearLayoutManager(this);

        userModel = LienBaseApplication.getInstance().getUserModel();
        // The id is -1 when the extra is missing, and only a positive id triggers the network
        // fetch.
        ecgId = getIntent().getLongExtra("EcgId", -1);
        Log.d(TAG, "onCreate ecgId=" + ecgId);

        if (ecgId > 0) {
            getEcgData();
        }

        iv_back.setOnClickListener(this);
        tv_pre.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        iv_pause.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        tv_event.setOnClickListener(this);
        iv_replay.setOnClickListener(this);


        // The local event query runs for any id, including -1. It runs before initPoP, which
        // passes the filled list to the adapter.
        queryEvents(ecgId);

        // A long press shows or hides this activity's rv_events view. The popup's list is a
        // separate RecyclerView inflated in initPoP.
        reviewWaveView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (rv_events.getVisibility() == View.VISIBLE) {
                    rv_events.setVisibility(View.GONE);
                } else {
                    rv_events.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });


        // Reaching either end of the data shows the same throttled "no more" toast, and so does
        // each event change below.
        reviewWaveView.setLimitListener(new ReviewWaveView.OnLimitListener() {
            @Override
            public void onEndLimit() {
                ToastHelper.showThrottledToast(WaveReviewActivity.this, getString(R.string.no_more));
            }

            @Override
            public void onStartLimit() {
                ToastHelper.showThrottledToast(WaveReviewActivity.this, getString(R.string.no_more));

            }
        });

        reviewWaveView.setOnPlayListener(new ReviewWaveView.OnPlayListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onPlayFinish() {
                // Posted to the UI thread so that the view updates happen there whichever thread
                // delivers the callback. The buttons switch to replay and the view is paused.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ToastHelper.showThrottledToast(WaveReviewActivity.this, getString(R.string.no_more));
                        // The following code will be executed in the UI thread.

                        iv_play.setVisibility(View.GONE);
                        iv_pause.setVisibility(View.GONE);
                        iv_replay.setVisibility(View.VISIBLE);
                        reviewWaveView.pause();

                    }
                });

            }
        });

        reviewWaveView.setOnEventChangeListener(new ReviewWaveView.OnEventChangeListener() {
            @Override
            public void onEventChangeBegin() {
                ToastHelper.showThrottledToast(WaveReviewActivity.this, getString(R.string.no_more));
            }

            @Override
            public void onEventChangeEnd() {
                ToastHelper.showThrottledToast(WaveReviewActivity.this, getString(R.string.no_more));
            }
        });

        initPoP();

    }

    /**
     * Loads the stored physiological events for the record and keeps the first event for each
     * distinct abnormal label. For example, events whose labels read A, A, B give two entries: the
     * first A and the B. Duplicates are judged by label text, so two types that map to the same
     * text count as one. If no events remain, the event label is hidden, and it is the only
     * control that opens the popup.
     */
    private void queryEvents(long ecgId) {
        events.clear();
        List<EcgEvent> phyList = EcgEventOpe.queryPhysiologicalEvents(ecgId);
        HashSet<String> hashSet = new HashSet<>();
        for (EcgEvent physiologicalEvent : phyList) {
            //如果返回 true，就说明不包含，添加，否则不添加
            String abnormalText = EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(),
                    physiologicalEvent.getEventtype().shortValue());
            if (hashSet.add(abnormalText)) {
                events.add(physiologicalEvent);
            }
        }
        if (events.size() == 0) {
            tv_event.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the event popup once. Its own RecyclerView gets the activity's layout manager, a
     * divider and an adapter over events. Outside touches do not dismiss it, so tapping tv_event
     * again is what closes it.
     */
    private void initPoP() {


        View custemView = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        RecyclerView recyclerView = custemView.findViewById(R.id.rv_events);
        //设置 RecyclerView 管理器
        recyclerView.setLayoutManager(linearLayoutManager);

        /**
         * 设置分割线
         */
        int dimension = getResources().getColor(R.color.result_view);
        LinearDividerDecoration linearDividerDecoration =
                new LinearDividerDecoration(this, 0, 1, dimension);
        recyclerView.addItemDecoration(linearDividerDecoration);

        eventsAdapter = new EventsAdapter();
        recyclerView.setAdapter(eventsAdapter);
        eventsAdapter.setAbnormalList(events);
        pw = new PopupWindow(custemView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setTouchable(true);
        pw.setOutsideTouchable(false);
        pw.setAnimationStyle(R.style.pop_animation);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        //根据查询到的事件选择来显示
        eventsAdapter.setOnItemClickListener(new EventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent ecgEvent, boolean isSelect) {
                if (isSelect) {
                    reviewWaveView.selectEvents(ecgEvent.getEventtype());
                    tv_event.setText(EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(),
                            ecgEvent.getEventtype().shortValue()));
                    tv_pre.setText(R.string.pre_event);
                    tv_next.setText(R.string.next_event);
                } else {
                    reviewWaveView.selectEvents((short) -1);
                    tv_event.setText(R.string.review_event);
                    tv_pre.setText(R.string.pre_page);
                    tv_next.setText(R.string.next_page);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // tv_pre and tv_next always call the event seek methods; only their labels change with the
        // selection.
        switch (v.getId()) {
            case R.id.tv_pre:
                reviewWaveView.seekToPreEvent();
                break;
            case R.id.tv_next:
                reviewWaveView.seekToNextEvent();
                break;
            case R.id.iv_play:
                reviewWaveView.play();
                iv_play.setVisibility(View.GONE);
                iv_pause.setVisibility(View.VISIBLE);
                iv_replay.setVisibility(View.GONE);
                break;
            case R.id.iv_pause:
                reviewWaveView.pause();
                iv_play.setVisibility(View.VISIBLE);
                iv_pause.setVisibility(View.GONE);
                iv_replay.setVisibility(View.GONE);
                break;
            case R.id.iv_replay:
                reviewWaveView.replay();
                iv_play.setVisibility(View.GONE);
                iv_pause.setVisibility(View.VISIBLE);
                iv_replay.setVisibility(View.GONE);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_event:
                // Toggles the popup, swapping the arrow drawable on the label before showing or
                // dismissing it.
                if (pw.isShowing()) {
                    hidEventList();
                } else {
                    showEventList();
                }
                break;
        }

    }

    /**
     * 显示PopupWindow
     */
    private void showPopupWindow() {

        // The dimension is read in pixels and truncated to int. The popup drops below the label by
        // that offset with no horizontal shift.
        int marginTop = (int) getResources().getDimension(R.dimen.event_list_marginTop);
        pw.showAsDropDown(tv_event, 0, marginTop);
    }

    private void showEventList() {
        Drawable nav_up = getResources().getDrawable(R.mipmap.wave_pull_dow);
        tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, nav_up, null);
        showPopupWindow();
    }

    private void hidEventList() {
        Drawable nav_up = getResources().getDrawable(R.mipmap.wave_pull_up);
        tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, nav_up, null);
        pw.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the field lets a getAuditState callback that arrives late see that the screen
        // is gone.
        if (reviewWaveView != null) {
            reviewWaveView = null;
        }
        Log.i(TAG, "onDestroy");
    }


    /**
     * Fetches the record by ecgId. On failure it shows a toast and closes the screen. On success
     * it parses the body with Gson into EcgDataModel and hands it to the wave view. An empty body
     * is only logged and leaves the view without data.
     */
    private void getEcgData() {
        new EcgDataService(this).getAuditState(ecgId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(ReportDetailActivity.class, null,
                        "getAuditState", "fail");
                ToastHelper.showToast(WaveReviewActivity.this, getString(R.string.request_report_detail_fail));
                finish();
                Log.e(TAG, "获取报告列表失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if (!TextUtils.isEmpty(response.body.toString())) {
                    String json = response.body.toString();
                    Gson gson = new Gson();
                    ecgDataModel = gson.fromJson(json, EcgDataModel.class);
                    // The callback can run after onDestroy has cleared reviewWaveView, so the data
                    // is only set while the view is still held.
                    if (reviewWaveView != null) {
                        reviewWaveView.setData(ecgDataModel);
                    }

                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
            }
        });
    }

}

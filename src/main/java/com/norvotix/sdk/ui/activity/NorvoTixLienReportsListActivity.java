/*
 * Shows the stored account's ECG reports as a paged list, fetched `limit` at a time from
 * UserService and merged into reportModels, with reportSet used to spot reports already held. Each
 * resume and each pull-to-refresh requests offset 0 again. Load-more requests from startOffset,
 * which moves forward only when a page returns items. The flag passed to getReport tells the async
 * callback which refresh-layout indicator to close. Reports deleted elsewhere arrive as
 * DelReportEvent and are removed from both collections. Tapping a row opens the detail screen with
 * the report id.
 */
package com.norvotix.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.event.DelReportEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.BaseActivity;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NorvoTixLienReportsListActivity extends BaseActivity implements UserReportAdapter.DetailReportListener {

    public static final String TAG = "ReportListActivity";
    private RecyclerView rv_report;
    UserReportAdapter adapter ;

    List<EcgDataModel> reportModels = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    RefreshLayout refreshLayout;
    /**
     * Mirrors reportModels for duplicate checks: add returns false when an equal model, by
     * EcgDataModel's equals and hashCode, is already held.
     */
    HashSet<EcgDataModel> reportSet = new HashSet<>();
    /**
     * Offset of the next load-more request. initData and pull-to-refresh reset it to 0, and a
     * successful non-empty page moves it to offset + limit.
     */
    int startOffset = 0;
    int limit = 10 ;
    /**
     * getReport compares its flag with the literals 1 and 2, which match FLAG_LOADMORE and
     * FLAG_REFLESH. FLAG_NONE, used for the load on resume, closes no indicator.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_LOADMORE = 1;
    public static final int FLAG_REFLESH = 2;
    /**
     * Requests one page and merges it into the list on callback. A refresh does not clear
     * reportModels: reports sent again replace their equal entry in place, and entries the server
     * no longer returns stay in the list.
     */
    final void getReport(int offset , int limit, int flag) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this,getString(R.string.neterror_check_appversion_fail),Toast.LENGTH_SHORT).show();
            // When offline, the open indicator is closed after a 2000 ms delay and marked
            // unsuccessful. With FLAG_NONE only the toast is shown.
            if (flag == 1 ) {
                refreshLayout.finishLoadMore(2000,false,false);
            } else if (flag ==2) {
                refreshLayout.finishRefresh(2000,false,false);
            }
            return ;
        }
        Log.i(TAG, "Begin Request offset="+offset+",limit="+limit);
        String accountId = PrefsHelper.getAccountId(LienBaseApplication.getApplicationContext());
        new UserService(LienBaseApplication.getApplicationContext())
            .getReportList(accountId,"",offset,limit, new ResponseCallback<AsynClient.HttpResponse>() {
                @Override
                public void onFailure(String message, Throwable throwable) {
                    Log.e(TAG,"获取报告列表失败");
                    throwable.printStackTrace();
                    // On failure the adapter is given null, while reportModels and reportSet keep
                    // their entries, so the next successful load shows them again.
                    adapter.setReportList(null);
                    if (flag == 1 ) {
                        refreshLayout.finishLoadMore(false);
                    } else if (flag ==2) {
                        refreshLayout.finishRefresh(false);
                    }
                }
                @Override
                public void onSuccess(AsynClient.HttpResponse response) {
                    if (!TextUtils.isEmpty(response.data.toString())) {
                        Log.i(TAG, " Request offset="+offset+",limit="+limit + " success");
                        String json = response.data.toString();
                        Log.e(TAG,"json : " + json);

                        JsonParser jsonParser = new JsonParser() ;
                        JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
                        if (jsonArray != null && jsonArray.size() >0) {

                            // The offset moves only when items arrive. For example, offset 10 with
                            // limit 10 gives 20. An empty page leaves startOffset unchanged, so
                            // the next load-more asks for the same offset.
                            startOffset = offset+limit ;
                            Log.i(TAG, "after Request startOffset="+startOffset );
                            Gson gson = new Gson();
                            for(JsonElement element : jsonArray) {
                                EcgDataModel reportModel = (EcgDataModel) gson.fromJson(element, EcgDataModel.class);
                                if (reportModel != null  ) {
                                    // Reports without a timeend value are dropped and never enter
                                    // either collection.
                                    if (!TextUtils.isEmpty(reportModel.timeend)) {
                                        boolean isNew = reportSet.add(reportModel) ;
                                        if (isNew ) {
                                            reportModels.add(reportModel) ;
                                        } else {
                                            // The earlier copy is replaced at the position indexOf
                                            // finds for it, which relies on the same equals used
                                            // by reportSet.
                                            int index = reportModels.indexOf(reportModel);
                                            reportModels.set(index, reportModel);
                                        }
                                    }
                                }
                            }
                        }
                        // 排序
                        Collections.sort(reportModels);
                        // The adapter is given the sorted reportModels list itself, so later
                        // changes to reportModels also change the list the adapter was handed.
                        adapter.setReportList(reportModels);
                        if (flag == 1 ) {
                            refreshLayout.finishLoadMore(true);
                        } else if (flag ==2) {
                            refreshLayout.finishRefresh(true);
                        }
                    } else {
                        Log.e(TAG,"获取报告列表为空");
                    }
                }
            });
    }

    /**
     * Restarts paging at offset 0. Called from onResume, so every return to the screen fetches the
     * first page again.
     */
    private void initData() {
        startOffset = 0 ;
        getReport(startOffset,limit, FLAG_NONE);
    }

    private TextView tv_title_name;
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;

    /**
     * The back icon closes this activity, and the right-hand icon is hidden.
     */
    private void initTitleBar() {
        iv_left = (ImageView)findViewById(R.id.iv_left);
        tv_title_name = (TextView)findViewById(R.id.tv_title_name);
        iv_right = (ImageView)findViewById(R.id.iv_right);
        tv_right = (TextView)findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.norvotix_report_list_title);

        iv_left.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                NorvoTixLienReportsListActivity.this.finish();
            }
        });
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout),iv_left,tv_title_name);
    }

    /**
     * Wires both refresh gestures to getReport. The adapter's RefreshListener is given a listener
     * whose methods do nothing.
     */
    public void initEvent() {
        adapter.setOnRefreshListener(new UserReportAdapter.RefreshListener() {
            @Override
            public void onRefresh()
            {
            }

            public void loadComplete() {

            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh starts again from the first page.
                startOffset=0 ;
                Log.i(TAG, "OnRefresh startOffset="+startOffset);
                getReport(startOffset,limit, FLAG_REFLESH);
            }
        });


        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                Log.i(TAG, "OnLoadMore startOffset="+startOffset);
                getReport(startOffset,limit, FLAG_LOADMORE);

            }
        });

    }

    @Override
    public void onClick(EcgDataModel reportModel) {
        // 获取报告详情
        Intent intent = new Intent(this, NorvoTixLienReportDetailActivity.class) ;
        intent.putExtra("ecgId", reportModel.id);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kangaroo_health_lien_reports_list);

        rv_report = findViewById(R.id.rv_report);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_report.setLayoutManager(linearLayoutManager);
        rv_report.addItemDecoration(new LinearDividerDecoration(this, 0,
                (int) this.getResources().getDimension(R.dimen.report_list_item_mt), this.getResources().getColor(R.color.common_bg_color)));
        adapter = new UserReportAdapter(this,this);
        rv_report.setAdapter(adapter);
        refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);

        initTitleBar();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if registered, matching the guarded registration in onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to this screen, so the check keeps EventBus from
        // registering this activity a second time.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DelReportEvent event) {
        Log.i(TAG, "DelReportEvent "+ event.getReportId());
        // Removes the first report whose id matches, then breaks at once, because removing during
        // for-each iteration and continuing would throw ConcurrentModificationException. The entry
        // is also removed from reportSet.
        for (EcgDataModel report : reportModels) {
            // The id is unboxed with intValue for comparison. If no report matches, the list is
            // unchanged but is still passed to the adapter again.
            if (report.id.intValue() == event.getReportId()) {
                reportModels.remove(report) ;
                reportSet.remove(report) ;
                break;
            }
        }
        adapter.setReportList(reportModels);
    }

}

/*
 * Shows the signed-in account's report list in a RecyclerView inside a pull-to-refresh layout,
 * fetched page by page from UserService. getReport is the single entry for every load: the first
 * page on each resume, pull-to-refresh, load-more and the adapter's retry, told apart by a flag
 * that picks which refresh animation to close. Results are merged into reportModels, with
 * reportSet keeping duplicates out, then sorted and handed to the adapter. startOffset is shared
 * state, reset to zero for the first page and moved ahead only by a non-empty page. Delete events
 * from EventBus remove a report locally.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.text.TextUtils;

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
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;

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

/**
 * 首页 报告列表
 */
public class ReportFragment extends BaseFragment implements UserReportAdapter.DetailReportListener {
    private View mView;
    private RecyclerView rv_report;
    List<EcgDataModel> reportModels = new ArrayList<>();
    /**
     * reportModels is the ordered list the adapter shows; reportSet holds the same reports so that
     * a report already loaded is found by EcgDataModel's equality and replaced in place rather
     * than added twice.
     */
    HashSet<EcgDataModel> reportSet = new HashSet<>();
    UserReportAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    RefreshLayout refreshLayout;

    /**
     * Offset of the next page to request; set to 0 by the first load and by pull-to-refresh, and
     * raised by limit after each non-empty page.
     */
    int startOffset = 0;
    int limit = 10;
    private MainActivity activity;
    public static final String TAG = "ReportFragment";
    /**
     * Flags tell getReport which animation to close: none for the first load and retry, the
     * load-more footer, or the refresh header.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_LOADMORE = 1;
    public static final int FLAG_REFLESH = 2;

    @Override
    public void onLazyLoad() {

    }

    /**
     * Uses adapter and refreshLayout, so initView must already have set them.
     */
    @Override
    public void initEvent() {
        adapter.setOnRefreshListener(new UserReportAdapter.RefreshListener() {

            @Override
            public void onRefresh() {
                // The failure row's retry asks again for the page that failed; startOffset moves
                // forward only on success.
                getReport(startOffset, limit, FLAG_NONE);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-to-refresh starts again from the first page, but the list is not cleared,
                // so fetched reports merge with those already shown.
                startOffset = 0;
                Log.i(TAG, "OnRefresh startOffset=" + startOffset);
                getReport(startOffset, limit, FLAG_REFLESH);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                Log.i(TAG, "OnLoadMore startOffset=" + startOffset);
                // After an empty page the offset did not move, so load-more asks for the same
                // offset again.
                getReport(startOffset, limit, FLAG_LOADMORE);
            }
        });
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_report, container, false);
        rv_report = mView.findViewById(R.id.rv_report);
        linearLayoutManager = new LinearLayoutManager(getContext());
        rv_report.setLayoutManager(linearLayoutManager);
        rv_report.addItemDecoration(new LinearDividerDecoration(getActivity(), 0, (int) getResources().getDimension(R.dimen.report_list_item_mt), getResources().getColor(R.color.common_bg_color)));
        // The fragment is the adapter's DetailReportListener, so a tap on a row reaches onClick.
        adapter = new UserReportAdapter(getActivity(), this);
        rv_report.setAdapter(adapter);
        refreshLayout = (RefreshLayout) mView.findViewById(R.id.refreshLayout);
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onClick(EcgDataModel ecg) {
        Intent intent = new Intent(getActivity(), ReportDetailActivity.class);
        // The detail screen gets only the report id, under the extra key ecgId.
        intent.putExtra("ecgId", ecg.id);
        startActivity(intent);
    }

    /**
     * Called on every resume: resets the offset and loads the first page without touching either
     * refresh animation.
     */
    private void initData() {
        startOffset = 0;
        getReport(startOffset, limit, FLAG_NONE);
    }

    /**
     * The startOffset and limit parameters hide the fields of the same names; the field is written
     * through ReportFragment.this in the success path.
     */
    final void getReport(int startOffset, int limit, int flag) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            if (flag == FLAG_LOADMORE) {
                // Without network no request is sent; the footer or header closes after 2000 ms
                // marked as failed, and the last false leaves no-more-data off.
                refreshLayout.finishLoadMore(2000, false, false);//传入false表示失败
            } else if (flag == FLAG_REFLESH) {
                refreshLayout.finishRefresh(2000, false, Boolean.valueOf(false));//传入false表示失败
            }
            return;
        }
        Log.i(TAG, "Begin Request offset=" + startOffset + ",limit=" + limit);
        String phoneNo = PrefsHelper.getAccountId(LienBaseApplication.getApplicationContext());
        UserService service = new UserService(LienBaseApplication.getApplicationContext());
        service.getReportList(phoneNo, "", startOffset, limit, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                Log.e(TAG, "获取报告列表失败");
                e.printStackTrace();
                // On failure the adapter is given null rather than the current list, the matching
                // animation closes as failed, and startOffset stays put.
                adapter.setReportList(null);
                if (flag == FLAG_LOADMORE) {
                    refreshLayout.finishLoadMore(false);//传入false表示加载失败
                }else if (flag == FLAG_REFLESH) {
                    refreshLayout.finishRefresh(false);//传入false表示刷新失败
                }
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {


                // An empty body is only logged: neither the list nor the animations change in this
                // branch.
                if (TextUtils.isEmpty(response.result.toString())) {
                    Log.e(TAG, "获取报告列表为空");
                } else {

                    Log.i(TAG, " Request offset=" + startOffset + ",limit=" + limit + " success");
                    String jsonStr = response.result.toString();
                    Log.e(TAG, "json : " + jsonStr);
                    //使用Gson将字符串转成数组
                    JsonParser parser = new JsonParser(); //创建JSON解析器
                    // The body must be a JSON array; parse throws on malformed text and
                    // getAsJsonArray on any other JSON type, and neither exception is caught here.
                    JsonArray jsonReports = parser.parse(jsonStr).getAsJsonArray();
                    if (jsonReports != null && jsonReports.size() > 0) {
                        // The offset advances from the requested offset: a request at 10 with
                        // limit 10 sets the field to 20, even when fewer than 10 reports came
                        // back.
                        ReportFragment.this.startOffset = startOffset + limit;
                        Log.i(TAG, "after Request startOffset=" + ReportFragment.this.startOffset);
                        Gson gson = new Gson();

                        for (JsonElement reportJson : jsonReports) {
                            EcgDataModel report = gson.fromJson(reportJson, EcgDataModel.class);
                            // Reports without a timeend are dropped. reportSet.add returns false
                            // when an equal report is already loaded, and then the newer copy
                            // replaces the old one at the same position.
                            if (report != null && !TextUtils.isEmpty(report.timeend)) {
                                boolean toAdd = reportSet.add(report);
                                if (toAdd) {
                                    reportModels.add(report);
                                }else{
                                    //如果相同则更换
                                    int index = reportModels.indexOf(report);
                                    reportModels.set(index, report);
                                }

                            }
                        }
                    }
                    // Sorting by EcgDataModel's natural order after every non-empty body keeps the
                    // order independent of which page arrived first.
                    Collections.sort(reportModels);
                    adapter.setReportList(reportModels);
                    if (flag == FLAG_LOADMORE) {
                        // A successful response closes the matching animation as succeeded, even
                        // when the page held no reports.
                        refreshLayout.finishLoadMore(true);//传入false表示加载失败
                    }else if (flag == FLAG_REFLESH) {
                        refreshLayout.finishRefresh(true);//传入false表示刷新失败
                    }
                }
            }
        });

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registration happens in onResume, so events still arrive between onPause and here; the
        // isRegistered check skips unregistering when registration never happened.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the fragment, and EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        activity = (MainActivity) getActivity();
        initData();
    }

    /**
     * Delivered on the main thread, where the adapter can be updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DelReportEvent delReportEvent) {
        Log.i(TAG, "DelReportEvent " + delReportEvent.getId());
        // Only the first report with a matching id is removed. The loop breaks right after the
        // remove, which avoids a ConcurrentModificationException. It leaves reportSet too, so a
        // later load that returns it adds it again.
        for (EcgDataModel ecg : reportModels) {
            if (ecg.id.intValue() == delReportEvent.getId()) {
                reportModels.remove(ecg);
                reportSet.remove(ecg);
                break;
            }
        }
        adapter.setReportList(reportModels);
    }
}

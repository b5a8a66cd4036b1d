/*
 * Shows one ECG report, identified by the int extra "ecgId", by merging values saved on the device
 * with values fetched from the server. onCreate loads the stored statistics, conclusion and
 * abnormality labels first, then requests the report. The report callback fills in the score and
 * times, starts the waveform load and fetches heart rates and events; for VIP records of type 1 or
 * 3 it also downloads sleep-apnea and HRV results. A status of 3 or 4 makes server data win; any
 * other status prefers local data. Each optional section comes from a ViewStub inflated once, and
 * the title bar's right icon shares the report as a mini program through the WeChat SDK.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EcgParameters;
import com.mivatia.ecg.StatisticElement;
import com.obvifen.R;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.AppInfoModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.EcgRecordEvent;
import com.obvifen.model.HRVModel;
import com.obvifen.model.OSAModel;
import com.obvifen.model.SleepBreath;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.AbnormalAdapter;
import com.obvifen.ui.adapter.ReportEventsAdapter;
import com.obvifen.ui.adapter.SleepBreathAdapter;
import com.obvifen.ui.component.FractionCircleView;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.LimitRecyclerView;
import com.obvifen.ui.component.ReportWaveView;
import com.obvifen.ui.dialog.BottomListDialog;
import com.obvifen.utils.ApkUtils;
import com.obvifen.utils.EcgFileParser;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.ImageUtils;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The activity is its own click listener; onClick dispatches by view id for the back icon, the
 * share icon, the expand toggle, the score prompt and the full-screen wave button.
 */
public class ReportDetailActivity extends BaseActivity implements View.OnClickListener{

    public static final String TAG = "ReportDetailActivity";
    /**
     * Set to null in onDestroy; filterEcgData checks for that before handing the view its data, so
     * a late filter run does not touch a destroyed screen.
     */
    ReportWaveView review_wave;
    /**
     * Each stub field stays null until its section is inflated, and the inflate methods return
     * early once it is set, so every section is built at most once per activity instance.
     */
    ViewStub vs_hrv, vs_abnormal, vs_conclusion,vs_osa,vs_event_list;
    private ImageView iv_left,iv_right, iv_full;
    private TextView tv_title_name, tv_right, tv_conclusion, tv_extend, tv_total_time, tv_record_id, tv_period,
            tv_av_heart_rate, tv_max_heart_rate, tv_min_heart_rate, tv_score, refresh_hint_msg;
    private LinearLayout ll_detail;
    Ecg ecg;
    EcgDataModel ecgDataModel;
    AbnormalAdapter adapter;
    private SleepBreathAdapter sleepBreathAdapter;
    private RecyclerView rv_abnormal, rv_osa;
    private LimitRecyclerView rv_event;
    private ReportEventsAdapter eventsAdapter;
    private FractionCircleView cv;
    private UserModel userModel;
    /**
     * Created by showWave through showLoadingDialog and dismissed by whichever waveform path
     * finishes first; dismissLoadingDialog clears it so a second dismissal does nothing.
     */
    private QMUITipDialog loadingDialog;
    /**
     * Written on a worker thread in getEvent from the local database, then read on the UI thread
     * by inflateEventListView through a posted runnable.
     */
    List<EcgEvent> ecgEventList;
    /**
     * Background reader for a cached waveform file, created per load and cancelled in onDestroy.
     */
    WaveAsyncTask asyncTask;
    private TextView tv_doctor, tv_doctor_conclusion, tv_ssd_index, tv_ulf_pwr, tv_sdann, tv_tot_pwr, tv_lf, tv_lf_hf,
        tv_vlf, tv_hf, tv_sdnn,tv_nn_rr,tv_pnn20,tv_avnn,tv_rmssd,tv_pnn50;
    /**
     * Read with getIntExtra, so it is 0 when the extra is missing; it is kept as a long for the
     * service, database and download calls.
     */
    long ecgId;
    private HashSet<String> abnormalSet;
    EcgDataService ecgDataService;
    /**
     * Labels built from server event types; as a HashSet it keeps one label however many events
     * share a type.
     */
    HashSet<String> serverAbnormalList = new HashSet<>();
    /**
     * List copy of the server labels, handed to the abnormal adapter; parseOSA may append the
     * apnea label to this list only, not to the set.
     */
    ArrayList<String> serverAbnormals = new ArrayList<>();
    /**
     * Labels split from the locally saved report, plus the apnea label when OSA results arrive.
     */
    ArrayList<String> localAbnormalList = new ArrayList<>();
    private StatisticElement strEvent = null; //本地计算的事件数据
    StatisticElement serverEvent = null; //服务器计算的事件数据
    /**
     * Stays empty when no local report exists, which makes showConclusion fall back to the server
     * text for unreviewed reports.
     */
    private String local_conclusion="";
    String abnormalText = "";
    private String[] localAbnormalsArray;
    String shareCode; //分享码
    /**
     * Holds the concatenated indexes of the personal fields chosen in showShareDialog, sent as the
     * reveal parameter of the mini-program path.
     */
    String reveal; //分享数据
    /**
     * Filled by getShareInfo from the app info share array, with a fixed title.
     */
    String share_icon,share_title,share_content,share_url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        Intent intent = getIntent();
        userModel = LienBaseApplication.getInstance().getUserModel();
        ecgId = intent.getIntExtra("ecgId", 0);
        Log.d(TAG, "Report EcgId "+ecgId);
        initView();
        // The local report is read synchronously before any request, so the local conclusion,
        // labels and heart-rate statistics are in place when the server callbacks choose between
        // local and server data.
        getLocalReport(ecgId);
        // The service must exist before requestData and getShareCode, both of which use it.
        ecgDataService = new EcgDataService(this);
        requestData();
        getShareCode();
    }

    /**
     * 请求并解析报告数据
     */
    private void requestData() {
        // Everything else on the screen reads ecgDataModel, so the dependent calls start only in
        // this callback after the model is parsed. onClick calls this method again when the score
        // prompt is tapped.
        ecgDataService.getAuditState(ecgId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if (!TextUtils.isEmpty(response.data.toString())) {
                    String json = response.data.toString();
                    Gson gson = new Gson();
                    ecgDataModel = gson.fromJson(json, EcgDataModel.class);
                    // updateView, showWave and getHearRate all read the freshly parsed model, so
                    // they must follow the Gson call.
                    updateView();
                    showWave();
                    getHearRate();

                    // Cleared before getEvent refills them, so a repeated request does not keep
                    // labels from an earlier response.
                    serverAbnormalList.clear();
                    serverAbnormals.clear();
                    getEvent();
                    // Only VIP records of type 1 or 3 fetch sleep-apnea and HRV results; other
                    // records never show those sections.
                    if (ecgDataModel!= null && ecgDataModel.vip && (ecgDataModel.type.shortValue()==1 || ecgDataModel.type.shortValue()==3 )){
                          getOSA();//睡眠呼吸数据
                          getHRVFile();
                    }
                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
            }

            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "getAuditState", "fail");
                ToastHelper.showToast(ReportDetailActivity.this, getString(R.string.request_report_detail_fail));
                // A failed report request closes the screen after the toast, because no section
                // can be built without the model.
                finish();
                Log.e(TAG, "获取报告列表失败");
            }
        });
    }

    private void getShareCode() {
        // The id is narrowed to int for this call. The raw response text becomes the share code,
        // and shareMiniProgram refuses to share while it is empty.
        ecgDataService.getShareCode((int) ecgId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                shareCode = response.data.toString();
                Log.d(TAG, "获取的激活码" + shareCode);
            }

            @Override
            public void onFailure(String errorMessage, Throwable e) {
                Log.e(TAG, "获取激活码失败" + errorMessage);
            }
        });
    }

    private void getShareInfo() {
        new UserService(this).getAPPInfo(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The share array must hold at least three entries, read as content, url and icon
                // in that order.
                String[] share = ((AppInfoModel) response.parseData(AppInfoModel.class)).share;
                share_content = share[0];
                share_url = share[1];
                share_icon = share[2];
                share_title = "你的心脏真的健康吗？";
            }

            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "getShareInfo", "fail");
                Log.e(TAG, "获取分享地址失败 " + errorMessage);
                e.printStackTrace();
            }
        });
    }

    final void getHearRate() {
        // A doctor result, when present, supplies the heart rates. A body of exactly "[]" means
        // there is no doctor result, so the total statistic is requested instead. Either path
        // parses the first array element into serverEvent and ends in showHeartRate, which chooses
        // between server, record and local values.
        ecgDataService.getDoctorResult(ecgId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.e(TAG, "getDoctorResult success var1======" + response.data.toString());
                if (response.data.toString().equals("[]")) {
                    ecgDataService.getTotalStatistic(ecgId, new ResponseCallback<AsynClient.HttpResponse>() {
                        @Override
                        public void onSuccess(AsynClient.HttpResponse totalResponse) {
                            try {
                                // Bodies shorter than 10 characters are treated as carrying no
                                // statistic. serverEvent stays as it was, so the rates fall back to
                                // the record's own values unless local data applies.
                                if (totalResponse.data.toString().length() >= 10){
                                    // Only the first element is used; an empty array makes
                                    // getJSONObject throw a JSONException, which is caught below.
                                    JSONArray jsonArray = new JSONArray(totalResponse.data.toString());
                                    String json = jsonArray.getJSONObject(0).toString();
                                    Gson gson = new Gson();
                                    serverEvent = gson.fromJson(json, StatisticElement.class);
                                    Log.e(TAG, "serverEvent json " + json);
                                    Log.e(TAG, "getTotalStatistic nMeanHR=" + serverEvent.ListHR.nMeanHR +
                                            ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                                }else {
                                    showHeartRate();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block redraws the rates after a successful parse and
                                // also after a JSONException, so the fields are still filled when
                                // the body is malformed.
                                showHeartRate();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage, Throwable e) {
                            Log.e(TAG, "getTotalStatistic fail "+errorMessage);
                            // A failed statistic request still shows rates, taken from the record
                            // model or from local data.
                            showHeartRate();
                        }
                    });

                } else {
                    try {
                        // A JSONException here leaves serverEvent unchanged and skips
                        // showHeartRate, so the rate views keep whatever text they had.
                        JSONArray jsonArray = new JSONArray(response.data.toString());
                        String json = jsonArray.getJSONObject(0).toString();
                        Gson gson = new Gson();
                        serverEvent = gson.fromJson(json, StatisticElement.class);
                        Log.e(TAG, "医生审核修改过的心率 nMeanHR=" + serverEvent.ListHR.nMeanHR +
                            ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                        showHeartRate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override public void onFailure(String errorMessage, Throwable e) {
                // When the doctor-result request fails, this path does not call showHeartRate.
                Log.e(TAG, "getDoctorResult fail"+errorMessage);
            }
        });
    }

    /** 更新界面 */
    final void updateView() {
        String timebegin = ecgDataModel.timebegin;
        String timeend = ecgDataModel.timeend;
        String monitordoctorid = String.valueOf(ecgDataModel.monitordoctorid);
        String conclusiony = ecgDataModel.conclusiony;
        // The score is shown before the dates are parsed, so it appears even when the times are
        // malformed.
        and_score();
        // Dates use the pattern yyyy-MM-dd HH:mm:ss; a ParseException skips every text set below,
        // including the conclusion.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date beginDate;
        Date endDate = null;
        String total_time;
        try {
            beginDate = sf.parse(timebegin);
            if (timeend != null) {
                endDate = sf.parse(timeend);
            }
            long beginTime = beginDate.getTime();
            // Type 2 records, and records without an end time, are treated as 30-second
            // measurements: the base time is the start plus 30000 ms and the duration reads as 30
            // seconds.
            if (ecgDataModel.type.shortValue() == 2) {
                beginTime += 30000;
                TimeUtils.setBaseTime(beginTime);
                total_time = TimeUtils.formatDuration(30);
            } else {
                if (endDate != null) {
                    TimeUtils.setBaseTime(endDate.getTime());
                    // For other records the base time is the end, and the duration is the
                    // whole-second difference; for example, 10:00:00 to 10:05:30 gives 330.
                    long center = (endDate.getTime() - beginDate.getTime()) / 1000;
                    total_time = TimeUtils.formatDuration(center);
                } else {
                    beginTime += 30000;
                    TimeUtils.setBaseTime(beginTime);
                    total_time = TimeUtils.formatDuration(30);
                }
            }
            tv_total_time.setText(getString(R.string.measure_total_time) + total_time);
            tv_period.setText(timebegin + getString(R.string.measure_period) + timeend);
            // The report id shown is the server model's id, not the intent extra.
            tv_record_id.setText(getString(R.string.report_id, String.valueOf(ecgDataModel.id)));

            showConclusion();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示审核版的结论
     */
    private void showConclusion() {
        String conclusiony = ecgDataModel.conclusiony;//医生审核歌结论
        // Status 3 or 4 counts as reviewed, and only the server conclusion is shown, or nothing if
        // it is empty. Unreviewed reports prefer the local text and fall back to the server text.
        // Because the stub is inflated once, the first text shown stays for the life of the
        // activity.
        if (ecgDataModel.status.shortValue() == 3 || ecgDataModel.status.shortValue() == 4) {//已审核
            if (!TextUtils.isEmpty(conclusiony)){
            inflateConclusionView(conclusiony);
            Log.i(TAG, "医生已审核，取服务器结论");
        }
        } else {//未审核，使用本地结论
            if (!TextUtils.isEmpty(local_conclusion)) {
                inflateConclusionView(local_conclusion);
                Log.i(TAG, "医生未审核，取本地结论");
            } else if (!TextUtils.isEmpty(conclusiony)) {
                inflateConclusionView(conclusiony);
                Log.i(TAG, "医生未审核，本地结论为空，取服务器结论");
            }
        }
    }

    private void and_score(){
        // Dividing by 1f compares the score as a float. A zero score or an empty description shows
        // the refresh prompt instead of a score.
        if (ecgDataModel.score / 1f == 0 || TextUtils.isEmpty(ecgDataModel.scoreDesc)){
            // 没有评分时提示点击刷新
            String str = getString(R.string.score_des);
            SpannableStringBuilder style=new SpannableStringBuilder(str);
            // Colours characters 13 and 14 of score_des, so that string must be at least 15
            // characters long or setSpan throws.
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.score_blue)),13,15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_conclusion.setText(style);
            // Tapping the conclusion reruns requestData only while the prompt shows; the scored
            // branch removes the listener again.
            tv_conclusion.setOnClickListener(this);
            refresh_hint_msg.setVisibility(View.VISIBLE);
        }else {
            cv.setText(ecgDataModel.score);
            // The colour bands are exclusive: 86 is blue, 85 down to 71 is green, and 70 or below
            // is red.
            if (ecgDataModel.score > 85f){
                tv_score.setTextColor(getResources().getColor(R.color.score_blue));
            }else if (ecgDataModel.score > 70f){
                tv_score.setTextColor(getResources().getColor(R.color.score_green));
            }else {
                tv_score.setTextColor(getResources().getColor(R.color.score_red));
            }
            // The level text is set only for positive scores, so a negative score turns red
            // without a level.
            if (ecgDataModel.score > 0){
                tv_score.setText(String.valueOf(ecgDataModel.level));
            }
            tv_conclusion.setText(ecgDataModel.scoreDesc);
            tv_conclusion.setOnClickListener(null);
            refresh_hint_msg.setVisibility(View.GONE);
        }
    }

    private String buildTransaction(final String type) {
        // Tags each request with the type followed by the current epoch milliseconds, such as
        // "miniProgram" plus the time; a null type gives just the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        initTitleBar();
        cv = findViewById(R.id.cv);
        ll_detail = findViewById(R.id.ll_detail);
        review_wave = findViewById(R.id.review_wave);
        tv_conclusion = findViewById(R.id.tv_conclusion);
        tv_extend = findViewById(R.id.tv_extend);
        tv_total_time = findViewById(R.id.tv_total_time);
        tv_period = findViewById(R.id.tv_period);
        tv_av_heart_rate = findViewById(R.id.tv_av_heart_rate);
        tv_max_heart_rate = findViewById(R.id.tv_max_heart_rate);
        tv_min_heart_rate = findViewById(R.id.tv_min_heart_rate);
        tv_score = findViewById(R.id.tv_score);
        refresh_hint_msg = findViewById(R.id.refresh_hint_msg);//提示点击转圈圈文字
        iv_full = findViewById(R.id.iv_full);
        tv_record_id = findViewById(R.id.tv_record_id);
        // Taps on the detail toggle and the full-screen icon both go through onClick.
        tv_extend.setOnClickListener(this);
        iv_full.setOnClickListener(this);
        review_wave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.report_detail_title);
        iv_left.setOnClickListener(this);
        // The right icon opens the share sheet, and the left one closes the screen.
        iv_right.setOnClickListener(this);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_extend:
                // isShown is also false when an ancestor is hidden; in that case this branch
                // expands the panel.
                if (ll_detail.isShown()) {
                    ll_detail.setVisibility(View.GONE);
                    tv_extend.setText(R.string.expand_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.arrow_down), null);
                } else {
                    ll_detail.setVisibility(View.VISIBLE);
                    tv_extend.setText(R.string.close_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.arrow_up), null);
                }
                break;
            case R.id.iv_right:
                showBottomSheet();
                break;
            case R.id.tv_conclusion:
                // Reloads the whole report. This listener is only attached while the score is
                // missing.
                requestData();
                break;
            case R.id.iv_full:
                Intent intent = new Intent(this,WaveReviewActivity.class);
                // The id is passed as a long under the key "EcgId", unlike the int "ecgId" extra
                // this screen reads.
                intent.putExtra("EcgId",ecgId);
                startActivity(intent);
                break;
        }
    }

    final void showWave() {
        // The dialog opened here is closed by WaveAsyncTask's finally block or by the download
        // callbacks, whether they succeed or fail.
        showLoadingDialog();
        // A cached raw file under external storage ObviFen/test/ecgData_<id> skips the download.
        // showServerWave saves downloads through EcgFileUtils.saveEcgData.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
                "ObviFen" + File.separator + "test" + File.separator + "ecgData_" + ecgId);
        // An existing file is used as it is, whatever its size.
        if (file.exists()) {
            Log.d(TAG, "本地心率数据文件大小=" + file.length());
            showLocalWave(file);
        } else {
            Log.e(TAG, "ecgData_" + ecgId + "文件不存在,去服务器获取");
            showServerWave();
        }
    }

    private void showLocalWave(File file) {
        // A new task is created on each call because an AsyncTask instance can execute only once.
        asyncTask = new WaveAsyncTask();
        asyncTask.execute(file);
    }

    private void showServerWave() {
        EcgDataUploader uploader = new EcgDataUploader(this);
        // The success callback reads the whole object into memory in 10240-byte chunks and caches
        // it, so the next visit takes the local path. It then filters the data on the callback's
        // own thread.
        uploader.downloadData(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.e(TAG, "成功下载的原始数据");
                InputStream inputStream;
                BufferedInputStream bis;
                try {
                    inputStream = result.getObjectContent();
                    bis = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    byte[] buf = new byte[10240];
                    while ((len = bis.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    inputStream.close();
                    bis.close();
                    byte[] ecgData = baos.toByteArray();
                    Log.e(TAG, "读取原始数据"+ecgData.length);
                    // The data is saved before it is filtered, so the cache is written even if
                    // filtering throws.
                    EcgFileUtils.saveEcgData(ecgId, ecgData);
                    LogUtil.saveLog(ReportDetailActivity.class, null, "showEcgData getData", "success and show wave");
                    Log.e(TAG, "开始算法过滤");
                    filterEcgData(ecgData);
                    baos.close();
                } catch (OutOfMemoryError e) {
                    Runtime.getRuntime().freeMemory();
                    e.printStackTrace();
                    Log.e(TAG, "心电数据下载失败，无法显示波形回顾");
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } finally {
                    // The dialog is dismissed on every outcome of a completed download, including
                    // exceptions.
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException error, ServiceException exception) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "showEcgData getData", "fail");
                dismissLoadingDialog();
                Log.e(TAG, "心电数据下载失败，无法显示波形回顾 ");
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
            }
        });
    }

    final void filterEcgData(byte[] ecgData) {
        // paceMaker is 1 only when the user model exists and its flag is true; a null user or a
        // null flag gives 0.
        int paceMaker = 0;
        if (userModel != null && userModel.isPaceMaker != null) {
            paceMaker = userModel.isPaceMaker ? 1 : 0;
        }
        short max_heartRate = (short) LienBaseApplication.getInstance().getHeartRateMax();
        short min_heartRate = (short) LienBaseApplication.getInstance().getHeartRateMin();
        // Non-positive app settings fall back to 110 for the upper rate and 60 for the lower rate;
        // for example, a stored maximum of 0 becomes 110.
        if (max_heartRate <= 0) {
            max_heartRate = 110;
        }
        if (min_heartRate <= 0) {
            min_heartRate = 60;
        }
        // A new analyser is built on every call and kept in the ecg field, and the sinus-event
        // thresholds set below are applied to it.
        ecg = new Ecg((short) 125, 4.8828f, (short) 1, paceMaker != 0, (short) 50, 0.5f, (byte) 0,
                new java.util.Date().getTime(), false, null);
        EcgParameters.StrSinusEventSetting strSinusEventSetting =
                new EcgParameters.StrSinusEventSetting();
        strSinusEventSetting.TH_TAC = new EcgParameters.StrTH_TAC();
        // 心率高于上限判为心动过速，低于下限判为心动过缓
        strSinusEventSetting.TH_TAC.nMinHR = max_heartRate;
        Log.d(TAG, "tac.nMinHR=" + strSinusEventSetting.TH_TAC.nMinHR);
        strSinusEventSetting.TH_TAC.nMinNum = 5;
        strSinusEventSetting.TH_BRD = new EcgParameters.StrTH_BRD();
        strSinusEventSetting.TH_BRD.nMaxHR = min_heartRate;
        Log.d(TAG, "brd.nMaxHR=" + strSinusEventSetting.TH_BRD.nMaxHR);
        strSinusEventSetting.TH_BRD.nMinNum = 5;
        strSinusEventSetting.TH_IREG = new EcgParameters.StrTH_IREG();
        strSinusEventSetting.TH_IREG.nMinDRR = 100;
        strSinusEventSetting.TH_IREG.nMinNum = 6;
        strSinusEventSetting.nFs = 125;
        ecg.setSinusEventPara(strSinusEventSetting);
        ecg.setACF0((short) 50);
        // The filtered bytes are stored application-wide before the wave view receives the record;
        // onDestroy clears them again.
        byte[] recordData = Ecg.filter(ecgData, (short) 125, (short) 50, (byte) paceMaker);
        Log.i(TAG, "算法过滤结束" +recordData.length);
        LienBaseApplication.getInstance().setEcgSources(recordData);
        // The view is updated on the UI thread, since callers include the AsyncTask background
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update once onDestroy has cleared the view.
                if (review_wave != null) {
                    review_wave.setData(ecgDataModel);
                }
            }
        });
    }



    /**
     * 获取事件信息
     */
    final void getEvent() {
        // Each array element becomes an EcgRecordEvent. Event types 1 through 34 map to entry type
        // minus one of heart_abnormal, so type 5 reads index 4, and a type n needs at least n
        // entries in the array. Other types are kept as events but add no label.
        ecgDataService.getEvent(ecgId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                String json = response.data.toString();
                JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
                Gson gson = new Gson();
                String[] stringArray = getResources().getStringArray(R.array.heart_abnormal);
                final List<EcgRecordEvent> ecgRecordEvents = new ArrayList<>();
                for (JsonElement event : jsonArray) {
                    EcgRecordEvent ecgRecordEvent = gson.fromJson(event, EcgRecordEvent.class);
                    ecgRecordEvents.add(ecgRecordEvent);
                    if (ecgRecordEvent.getEventtype().shortValue() == 1) {
                        serverAbnormalList.add(stringArray[0]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 2) {
                        serverAbnormalList.add(stringArray[1]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 3) {
                        serverAbnormalList.add(stringArray[2]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 4) {
                        serverAbnormalList.add(stringArray[3]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 5) {
                        serverAbnormalList.add(stringArray[4]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 6) {
                        serverAbnormalList.add(stringArray[5]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 7) {
                        serverAbnormalList.add(stringArray[6]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 8) {
                        serverAbnormalList.add(stringArray[7]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 9) {
                        serverAbnormalList.add(stringArray[8]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 10) {
                        serverAbnormalList.add(stringArray[9]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 11) {
                        serverAbnormalList.add(stringArray[10]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 12) {
                        serverAbnormalList.add(stringArray[11]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 13) {
                        serverAbnormalList.add(stringArray[12]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 14) {
                        serverAbnormalList.add(stringArray[13]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 15) {
                        serverAbnormalList.add(stringArray[14]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 16) {
                        serverAbnormalList.add(stringArray[15]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 17) {
                        serverAbnormalList.add(stringArray[16]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 18) {
                        serverAbnormalList.add(stringArray[17]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 19) {
                        serverAbnormalList.add(stringArray[18]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 20) {
                        serverAbnormalList.add(stringArray[19]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 21) {
                        serverAbnormalList.add(stringArray[20]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 22) {
                        serverAbnormalList.add(stringArray[21]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 23) {
                        serverAbnormalList.add(stringArray[22]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 24) {
                        serverAbnormalList.add(stringArray[23]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 25) {
                        serverAbnormalList.add(stringArray[24]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 26) {
                        serverAbnormalList.add(stringArray[25]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 27) {
                        serverAbnormalList.add(stringArray[26]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 28) {
                        serverAbnormalList.add(stringArray[27]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 29) {
                        serverAbnormalList.add(stringArray[28]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 30) {
                        serverAbnormalList.add(stringArray[29]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 31) {
                        serverAbnormalList.add(stringArray[30]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 32) {
                        serverAbnormalList.add(stringArray[31]);
                    } else if (ecgRecordEvent.getEventtype().shortValue() == 33) {
                        serverAbnormalList.add(stringArray[32]);
                    }else if (ecgRecordEvent.getEventtype().shortValue() == 34) {
                        serverAbnormalList.add(stringArray[33]);
                    }
                }
                // The database work runs on a plain thread. The events are inserted, the
                // physiological events are read back, and the list section is built on the UI
                // thread only when at least one exists.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Log.i(TAG, "保存事件到数据库" +ecgRecordEvents.size());
                        EcgEventOpe.insertEventList(ecgRecordEvents,ecgId);
                        Log.i(TAG, "保存事件结束");
                        ecgEventList = EcgEventOpe.queryPhysiologicalEvents(ecgId);
                        Log.i(TAG, "读取事件 "+ecgEventList.size());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ecgEventList!=null && ecgEventList.size()>0){
                                    inflateEventListView();
                                }
                            }
                        });
                    }
                }.start();
                // This runs without waiting for the thread above, so the labels appear
                // independently of the database save.
                ArrayList<String> tempKeys = new ArrayList<>(serverAbnormalList);
                serverAbnormals.addAll(tempKeys);
                Log.i(TAG, "获取服务器异常成功 "+serverAbnormals);
                showAbnormal();
            }

            @Override public void onFailure(String errorMessage, Throwable e) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "getAuditState getEvent", "fail");
                Log.e(TAG, "获取服务器事件失败");
                // Even when the request fails, the labels section is attempted, so local labels
                // can still appear.
                showAbnormal();
                e.printStackTrace();
            }
        });
    }

    /** 读取本地保存的统计结果、结论和异常事件 */
    private void getLocalReport(long ecgId) {
        // Only the first stored row for the record is used. With no rows, every local field keeps
        // its default and the server values decide.
        List<DBStatisticTotal> statisticTotals = StatisticTotalOpe.queryForRecordId(ecgId);
        if(statisticTotals.size()>0){
            DBStatisticTotal statisticTotal = statisticTotals.get(0);
            Gson gson = new Gson();
            strEvent = gson.fromJson(statisticTotal.getTotalStatistic(),StatisticElement.class);
            local_conclusion = statisticTotal.getReportContent();
            if (statisticTotal != null) {
                Log.d(TAG, "本地报告数据"+statisticTotal.toString());
            }
            abnormalText = statisticTotal.getAbnormal();
            // The abnormal column holds a bracketed list separated by comma and space. "[A, B]"
            // loses its first and last characters and splits into A and B, while text of two
            // characters or fewer, such as "[]", adds nothing.
            if (!TextUtils.isEmpty(abnormalText) && abnormalText.length() > 2) {
                localAbnormalsArray = abnormalText.substring(1, abnormalText.length() - 1).split(", ");
                ArrayList<String> key = new ArrayList<>(Arrays.asList(localAbnormalsArray));
                localAbnormalList.addAll(key);
            }
        }
    }



    final void getHRVFile() {
        EcgDataUploader uploader = new EcgDataUploader(this);
        // Reads the HRV result as text and hands it to parseHRV. Failures are only logged, so the
        // HRV section simply never appears.
        uploader.downloadHrvResult(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onFailure(GetObjectRequest request, ClientException error, ServiceException e) {
                // The service exception's message is preferred; otherwise the client exception is
                // printed as text.
                String message = e != null ? e.getMessage() : String.valueOf(error);
                Log.e(TAG, "request OSA error " + message);
                String ecgidString = String.valueOf(ecgId);
                String expression = "Request HRV error " + message;
                LogUtil.saveLog(ReportDetailActivity.class, ecgidString, "", expression);
            }

            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    InputStream is = result.getObjectContent();
                    byte[] buffer = new byte[2048];
                    int len;
                    StringBuilder sb = new StringBuilder();
                    // Chunks of up to 2048 bytes are decoded one at a time with the platform
                    // charset and joined; the loop stops when read returns 0 or -1.
                    while ((len = is.read(buffer)) > 0) {
                        String line = new String(buffer, 0, len);
                        sb.append(line);
                    }
                    String hrv = sb.toString();
                    Log.i(TAG, "HRV:" + hrv);
                    // An empty body is skipped, leaving the section uninflated.
                    if (!TextUtils.isEmpty(hrv)) {
                        parseHRV(hrv);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Read result error " + e.getMessage());
                    String ecgidString = String.valueOf(ecgId);
                    String expression = "Read HRV error " + e.getMessage();
                    LogUtil.saveLog(ReportDetailActivity.class, ecgidString, "", expression);
                }
            }
        });
    }

    /**
     * 获取睡眠呼吸暂停数据
     */
    final void getOSA() {
        EcgDataUploader uploader = new EcgDataUploader(this);
        // Uses the same reading pattern as getHRVFile and feeds parseOSA; failures are only
        // logged.
        uploader.downloadOsaResult(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    InputStream is = result.getObjectContent();
                    byte[] buffer = new byte[2048];
                    int len;
                    StringBuilder sb = new StringBuilder();
                    while ((len = is.read(buffer)) > 0) {
                        String line = new String(buffer, 0, len);
                        sb.append(line);
                    }
                    String osa = sb.toString();
                    Log.i(TAG, "OSA:" + osa);
                    if (!TextUtils.isEmpty(osa)) {
                        parseOSA(osa);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Read result error " + e.getMessage());
                    String ecgidString = String.valueOf(ecgId);
                    String expression = "Read OSA error " + e.getMessage();
                    LogUtil.saveLog(ReportDetailActivity.class, ecgidString, "", expression);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException error, ServiceException e) {
                String message = e != null ? e.getMessage() : String.valueOf(error);
                Log.e(TAG, "request OSA error " + message);
                String ecgidString = String.valueOf(ecgId);
                String expression = "Request OSA error " + message;
                LogUtil.saveLog(ReportDetailActivity.class, ecgidString, "", expression);
            }
        });
    }

    /**
     * Parsing runs on the download callback's thread, and only the inflation is posted to the UI
     * thread; a null model leaves the section hidden.
     */
    final void parseHRV(String json) {
        final HRVModel hrvModel = EcgFileParser.parseHrv(json);
        if (hrvModel == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inflateHRVView(hrvModel);
            }
        });

    }

    final void parseOSA(String string) {
        // A null model means no apnea data: neither the section nor the apnea label is added.
        final OSAModel osaModel = EcgFileParser.parseOsa(string);
        if (osaModel == null) {
            return;
        }
        // The begin and end lists are read in parallel by index, so the end list must be at least
        // as long as the begin list.
        final List<Integer> beginList = osaModel.getBeginPos();
        final List<Integer> endList = osaModel.getEndPos();
        final List<SleepBreath> breathList = new ArrayList<>();
        long beginTime;
        long endTime;
        String duration,beginTimeStr,endTimeStr;
        if (beginList!=null && beginList.size()>0){
            for (int i=0; i< beginList.size(); i++){
                SleepBreath sleepBreath = new SleepBreath();
                // Positions are second offsets from the record start, so begin 120 and end 150
                // give a 30000 ms interval. The offset is multiplied as an int, so it must stay
                // below 2147483 seconds to avoid overflow.
                beginTime = TimeUtils.parseTime(ecgDataModel.timebegin) + beginList.get(i) * 1000;
                endTime = TimeUtils.parseTime(ecgDataModel.timebegin) + endList.get(i) * 1000;
                long interval = endTime - beginTime;
                Log.i(TAG, "duration "+interval);
                duration = TimeUtils.formatDurationMillis(interval);
                beginTimeStr =  TimeUtils.formatTime(beginTime)  ;
                endTimeStr = TimeUtils.formatTime(endTime);
                sleepBreath.setEcgId((int)ecgId);
                sleepBreath.setBeginTime(beginTimeStr);
                sleepBreath.setEndTime(endTimeStr);
                sleepBreath.setDuration(duration);
                breathList.add(sleepBreath);
                Log.i(TAG, "Breath "+sleepBreath.toString());
            }
            // An empty begin list posts nothing, so no OSA section or apnea label appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (breathList.size()>0){
                        inflateOSAView(breathList);
                        String apnea = getResources().getString(R.string.obstructive_sleep_apnea);
                        // The apnea label goes into both the local and the server list, so it is
                        // present whichever list showAbnormal used. The contains checks prevent a
                        // duplicate when results arrive again.
                        if (!localAbnormalList.contains(apnea)){
                            localAbnormalList.add(apnea);
                        }
                        if (!serverAbnormals.contains(apnea)){
                            serverAbnormals.add(apnea);
                        }
                        // The adapter exists only once the abnormal section is inflated; otherwise
                        // a later showAbnormal call picks the label up from the lists.
                        if (adapter!=null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * 展示心律失常列表
     */
    final void showAbnormal(){
        // Reviewed reports (status 3 or 4) show only server labels. Unreviewed reports show local
        // labels when any exist, else server labels; with neither, nothing is inflated.
        if (ecgDataModel.status.shortValue() == 3 || ecgDataModel.status.shortValue() == 4) {//已审核
            if (serverAbnormals!=null && serverAbnormals.size()>0){
                Log.i(TAG, "医生已审核，使用服务器异常事件 size="+serverAbnormalList.size());
                inflateAbnormalView(serverAbnormals);
            }
        } else {//未审核，优先使用本地异常事件
            if (localAbnormalList!=null && localAbnormalList.size()>0){
                Log.i(TAG, "医生未审核，使用本地异常事件 size="+localAbnormalList.size());
                inflateAbnormalView(localAbnormalList);
            }else {
                if (serverAbnormalList!=null && serverAbnormalList.size()>0){
                    Log.i(TAG, "医生未审核，且本地没有数据,取服务器异常事件 size="+serverAbnormalList.size());
                    inflateAbnormalView(serverAbnormals);
                }
            }
        }
    }

    private void showLoadingDialog() {
        // A new dialog is built on each call and replaces the reference, so the field always
        // points to the latest dialog.
        loadingDialog = new QMUITipDialog.Builder(this).setIconType(1).setTipWord(getString(R.string.data_logining)).create();
        loadingDialog.show();
    }

    final void dismissLoadingDialog() {
        // Clearing the field makes repeated calls from the different waveform paths harmless.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * 异常事件标签
     */
    private void inflateAbnormalView(List<String> displayList) {
        // ViewStub.inflate removes the stub from its parent, so a second call would fail. The
        // non-null field marks the section as built and keeps the list it was first given.
        if (vs_abnormal != null) {
            return;
        }
        vs_abnormal = findViewById(R.id.vs_abnormal);
        vs_abnormal.inflate();
        rv_abnormal = findViewById(R.id.rv_abnormal);
        // Labels are laid out in two columns.
        rv_abnormal.setLayoutManager(new GridLayoutManager(this,2));
        rv_abnormal.addItemDecoration(new LinearDividerDecoration(this, 0,(int)getResources().getDimension(R.dimen.abnormal_item_diver),Color.WHITE));
        adapter = new AbnormalAdapter();
        rv_abnormal.setAdapter(adapter);
        adapter.setAbnormalList(displayList);
    }

    /**
     * 事件标签
     */
    final void inflateEventListView() {
        if (vs_event_list != null) {
            return;
        }
        vs_event_list = findViewById(R.id.vs_event_list);
        // Making a ViewStub visible inflates it, which takes the place of calling inflate here.
        vs_event_list.setVisibility(View.VISIBLE);
        rv_event = findViewById(R.id.rv_event);
        rv_event.setLayoutManager(new LinearLayoutManager(this));
        rv_event.addItemDecoration(new LinearDividerDecoration(this, 0,(int)getResources().getDimension(R.dimen.event_list_divider_height),getResources().getColor(R.color.colorwhite)));
        eventsAdapter = new ReportEventsAdapter();
        rv_event.setAdapter(eventsAdapter);
        // A list of more than three events is capped at event_list_height, so it scrolls within
        // the page.
        if(ecgEventList.size()>3){
            rv_event.setMaxHeight((int) getResources().getDimension(R.dimen.event_list_height));
        }
        eventsAdapter.setOnItemClickListener(new ReportEventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent event) {
                // Tapping an event selects it on the waveform view.
                review_wave.selectEvents(event);
            }

        });
        long beginTime = TimeUtils.parseTime(ecgDataModel.timebegin);
        eventsAdapter.setEcgBeginTime(beginTime);
        eventsAdapter.setAbnormalList(ecgEventList);
    }

    /**
     * 医生结论
     */
    private void inflateConclusionView(String content) {
        if (vs_conclusion != null) {
            return;
        }
        vs_conclusion = findViewById(R.id.vs_conclusion);
        vs_conclusion.inflate();
        tv_doctor = findViewById(R.id.tv_doctor);
        tv_doctor_conclusion = findViewById(R.id.tv_doctor_conclusion);
        tv_doctor_conclusion.setText(content);
        // The doctor label appears only for VIP records with status 4; status 3 shows the text
        // without it.
        if (ecgDataModel.vip && ecgDataModel.status.shortValue() == 4) {
            tv_doctor.setVisibility(View.VISIBLE);
            tv_doctor.setText(getString(R.string.doctor_review));
        }

    }

    /** 睡眠呼吸暂停列表 */
    final void inflateOSAView(List<SleepBreath> sleepBreathsList) {
        if (vs_osa != null) {
            return;
        }
        vs_osa = findViewById(R.id.vs_osa);
        vs_osa.inflate();
        rv_osa = findViewById(R.id.rv_osa);
        rv_osa.setLayoutManager(new LinearLayoutManager(this));
        int interval_height = (int) (getResources().getDimension(R.dimen.sleep_breath_grid_height));
        rv_osa.addItemDecoration(new LinearDividerDecoration(this, 0,interval_height,getResources().getColor(R.color.grid_color1)));
        sleepBreathAdapter = new SleepBreathAdapter(this);
        rv_osa.setAdapter(sleepBreathAdapter);
        sleepBreathAdapter.setList(sleepBreathsList);
    }

    final void inflateHRVView(HRVModel model) {
        if (vs_hrv != null) {
            return;
        }
        vs_hrv = findViewById(R.id.vs_hrv);
        vs_hrv.inflate();
        tv_nn_rr = findViewById(R.id.tv_nn_rr);
        tv_sdnn = findViewById(R.id.tv_sdnn);
        tv_pnn20 = findViewById(R.id.tv_pnn20);
        tv_avnn = findViewById(R.id.tv_avnn);
        tv_rmssd = findViewById(R.id.tv_rmssd);
        tv_pnn50 = findViewById(R.id.tv_pnn50);
        tv_tot_pwr = findViewById(R.id.tv_tot_pwr);
        tv_lf = findViewById(R.id.tv_lf);
        tv_lf_hf = findViewById(R.id.tv_lf_hf);
        tv_vlf = findViewById(R.id.tv_vlf);
        tv_hf = findViewById(R.id.tv_hf);
        tv_ssd_index = findViewById(R.id.tv_ssd_index);
        tv_ulf_pwr = findViewById(R.id.tv_ulf_pwr);
        tv_sdann = findViewById(R.id.tv_sdann);
        // Builds the unit once: the "2" at index 2 is raised and shown at half size. This text is
        // appended after each power value (total, LF, VLF, HF and ULF), while the counts, ratios
        // and percentages get no unit.
        SpannableString fieldAndUnit = new SpannableString("ms2");
        fieldAndUnit.setSpan(new SuperscriptSpan(), 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        fieldAndUnit.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_nn_rr.setText(getString(R.string.nn_rr, model.getNN_RR()));
        tv_sdnn.setText(getString(R.string.sdnn, model.getSDNN()));
        tv_pnn20.setText(getString(R.string.pnn20, model.getpNN20()));
        tv_avnn.setText(getString(R.string.avnn, model.getAVNN()));
        tv_rmssd.setText(getString(R.string.rmssd, model.getrMSSD()));
        tv_pnn50.setText(getString(R.string.pnn50, model.getpNN50()));
        tv_tot_pwr.setText(new SpannableStringBuilder(getString(R.string.tot_pwr, model.getTOT_PWR()))
                .append(fieldAndUnit));
        tv_lf.setText(new SpannableStringBuilder(getString(R.string.lf, model.getLF_PWR()))
                .append(fieldAndUnit));
        tv_lf_hf.setText(getString(R.string.lf_hf, model.getLF_HF()));
        tv_vlf.setText(new SpannableStringBuilder(getString(R.string.vlf, model.getVLF_PWR()))
                .append(fieldAndUnit));
        tv_hf.setText(new SpannableStringBuilder(getString(R.string.hf, model.getHF_PWR()))
                .append(fieldAndUnit));
        tv_ssd_index.setText(getString(R.string.ssd_index, model.getSDNNIDX()));
        tv_ulf_pwr.setText(new SpannableStringBuilder(getString(R.string.ulf_pwr, model.getULF_PWR()))
                .append(fieldAndUnit));
        tv_sdann.setText(getString(R.string.sdann, model.getSDANN()));
    }

    /** 更新平均、最大、最小心率等数据 */
    final void showHeartRate() {
        // Each rate starts as "--". With server data, serverEvent's value is used when positive,
        // else the record model's positive value. ListHR is read without a null check, so a parsed
        // serverEvent must carry it.
        String avgheartrate = "--";
        if (serverEvent != null) {
            // The record model's values are used when serverEvent is missing or its value is
            // non-positive.
            if (serverEvent.ListHR.nMeanHR > 0) {
                avgheartrate = String.valueOf(serverEvent.ListHR.nMeanHR);
            } else if (ecgDataModel.avgheartrate != null && ecgDataModel.avgheartrate > 0) {
                avgheartrate = String.valueOf(ecgDataModel.avgheartrate);
            }
        } else if (ecgDataModel.avgheartrate != null && ecgDataModel.avgheartrate > 0) {
            avgheartrate = String.valueOf(ecgDataModel.avgheartrate);
        }
        String max_heartRate = "--";
        if (serverEvent != null) {
            if (serverEvent.ListHR.nMaxHR > 0) {
                max_heartRate = String.valueOf(serverEvent.ListHR.nMaxHR);
            } else if (ecgDataModel.maxheartrate != null && ecgDataModel.maxheartrate > 0) {
                max_heartRate = String.valueOf(ecgDataModel.maxheartrate);
            }
        } else if (ecgDataModel.maxheartrate != null && ecgDataModel.maxheartrate > 0) {
            max_heartRate = String.valueOf(ecgDataModel.maxheartrate);
        }
        String min_heartRate = "--";
        if (serverEvent != null) {
            if (serverEvent.ListHR.nMinHR > 0) {
                min_heartRate = String.valueOf(serverEvent.ListHR.nMinHR);
            } else if (ecgDataModel.minheartrate != null && ecgDataModel.minheartrate > 0) {
                min_heartRate = String.valueOf(ecgDataModel.minheartrate);
            }
        } else if (ecgDataModel.minheartrate != null && ecgDataModel.minheartrate > 0) {
            min_heartRate = String.valueOf(ecgDataModel.minheartrate);
        }

        // Reviewed reports keep these server-derived values. Unreviewed reports with a local
        // ListHR replace all three, writing "--" for any non-positive local value even when the
        // server had one; for example, a local nMeanHR of 0 with a server value of 72 shows "--".
        if (ecgDataModel.status.shortValue() == 3 || ecgDataModel.status.shortValue() == 4) {
            Log.i(TAG, "医生已审核，取服务器心率avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate +
                    ",min_heartRate=" + min_heartRate);
        } else {
            if (strEvent != null && strEvent.ListHR != null) {
                if (strEvent.ListHR.nMeanHR > 0) {
                    avgheartrate = String.valueOf(strEvent.ListHR.nMeanHR);
                } else {
                    avgheartrate = "--";
                }
                if (strEvent.ListHR.nMaxHR > 0) {
                    max_heartRate = String.valueOf(strEvent.ListHR.nMaxHR);
                } else {
                    max_heartRate = "--";
                }
                if (strEvent.ListHR.nMinHR > 0) {
                    min_heartRate = String.valueOf(strEvent.ListHR.nMinHR);
                } else {
                    min_heartRate = "--";
                }
                Log.i(TAG, "医生未审核，取本地心率avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate +
                        ",min_heartRate=" + min_heartRate);
            } else {
                Log.i(TAG, "医生未审核，取服务器心率avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate +
                        ",min_heartRate=" + min_heartRate);
            }
        }
        Log.i(TAG, "avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
        tv_av_heart_rate.setText(avgheartrate);
        tv_max_heart_rate.setText(max_heartRate);
        tv_min_heart_rate.setText(min_heartRate);
    }

    final void showToast(final String text) {
        // Posting to the UI thread lets background paths such as WaveAsyncTask and the download
        // callbacks show toasts.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(ReportDetailActivity.this, text, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void showBottomSheet() {
        // The sheet has a single item, added with tag 0; the tag read back on click selects the
        // share action.
        QMUIBottomSheet sheet = new QMUIBottomSheet.BottomGridSheetBuilder(this).addItem(R.drawable.umeng_socialize_wechat,
                getString(R.string.share_report_wx), 0, 0)
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomGridSheetBuilder.OnSheetItemClickListener() {
                    @Override public void onClick(QMUIBottomSheet dialog, View itemView) {
                        dialog.dismiss();
                        int tag = (int) itemView.getTag();
                        if (tag==0){
                            // Sharing stops with a toast when the com.tencent.mm package is not
                            // installed.
                            if (!ApkUtils.isPackageInstalled(getApplicationContext(), "com.tencent.mm")) {
                                Toast.makeText(ReportDetailActivity.this,R.string.wechat_not_install,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            showShareDialog();
                        }
                    }
                })
                .setCancelText(getString(R.string.cancel)).build();
        sheet.setTitle("分享报告");
        sheet.show();
    }

    final void shareMiniProgram(){
        // Without a share code from getShareCode, the share is refused.
        if (TextUtils.isEmpty(shareCode)){
            Toast.makeText(this, "无效分享码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path carries the share code and the reveal digits; for example, selecting fields 0,
        // 2 and 4 gives reveal=024.
        String path = "pages/detail/detail?source=appShare&shareCode="+shareCode+"&reveal="+reveal;
        Log.i(TAG, "分享路径：" +path);
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        miniProgramObject.webpageUrl = "http://www.qq.com";
        miniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE ;// 正式版:0，测试版:1，体验版:2
        miniProgramObject.userName = "YOUR_MINI_PROGRAM_ID";
        miniProgramObject.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniProgramObject);
        msg.title = getString(R.string.share_report_description);
        msg.description = getString(R.string.share_report_description);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_mini_program);
        // The thumbnail is the bundled drawable converted to bytes for the message.
        byte[] thumbData = ImageUtils.bitmapToBytes(bmp, true);
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        // The session scene sends the message to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneSession; //分享给聊天好友
        // The request goes through the API object held by the application instance.
        LienBaseApplication.getInstance().api.sendReq(req);
    }


    /**
     * 选择分享哪些个人信息
     */
    final void showShareDialog() {
        List<String> shareList = new ArrayList<>();
        // The fields are listed in a fixed order, and their positions are the digits written into
        // reveal.
        shareList.add(getString(R.string.name));
        shareList.add(getString(R.string.sex));
        shareList.add(getString(R.string.age));
        shareList.add(getString(R.string.pace_state));
        shareList.add(getString(R.string.past_medical_history));

        BottomListDialog.Builder builder = new BottomListDialog.Builder(this);
        builder.setTitle(R.string.share_title)
            .addItemList(shareList)
            .setCancelClickListener(R.string.cancel, new BottomListDialog.OnCancelClickListener() {
                @Override
                public void onClick(BottomListDialog listDialog) {
                    listDialog.dismiss();
                }
            })
            .setConfirmClickListener(R.string.confirm, new BottomListDialog.OnConfirmClickListener() {
                @Override
                public void onClick(BottomListDialog listDialog) {
                    StringBuilder sb = new StringBuilder();
                    // Confirm rebuilds reveal from the final selection before sharing, so the path
                    // reflects what is checked at that moment.
                    for (Integer key : listDialog.getSelectResult()) {
                        sb.append(key);
                    }
                    reveal = sb.toString();
                    Log.i(TAG, "分享：" +reveal);
                    shareMiniProgram();
                    listDialog.dismiss();
                }
            }).setOnCheckChangeListener(new BottomListDialog.OnCheckChangeListener() {
                @Override
                public void onCheck(List<Integer> list) {
                    // Every change in selection also rebuilds reveal, so it tracks the current
                    // choice even before confirm.
                    StringBuilder sb = new StringBuilder();
                    for (Integer key : list) {
                        sb.append(key);
                    }
                    reveal = sb.toString();
                    Log.i(TAG, "选择分享：" +reveal);
                }
            }).checkAll(true);
        builder.create().show();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the filtered waveform held application-wide.
        LienBaseApplication.getInstance().setEcgSources(null);
        if (review_wave != null) {
            review_wave = null;
        }
        if (asyncTask != null) {
            // Cancelling with interrupt does not stop a filter call already running. That call may
            // still finish after review_wave has been set to null.
            asyncTask.cancel(true);
            asyncTask = null;
        }
        Log.i(TAG, "onDestroy");
    }

    /**
     * Reads the cached file and filters it off the UI thread. It returns no result and has no
     * post-execute step, because filterEcgData and showToast post their own UI work.
     */
    class WaveAsyncTask extends AsyncTask<File, Integer, Integer> {

        @Override protected Integer doInBackground(File... file) {
            byte[] bytes;
            try {
                File ecgData = file[0];
                Log.d(TAG, "开始读取本地数据" + ecgData.getAbsolutePath());
                FileInputStream fileInputStream = new FileInputStream(ecgData);
                // The buffer is sized from available(), which for a file stream reports the bytes
                // left to read, and is filled with a single read.
                bytes = new byte[fileInputStream.available()];
                fileInputStream.read(bytes);
                Log.i(TAG, "读取本地波形数据大小="+bytes.length);
                fileInputStream.close();
                Log.d(TAG, "成功读取本地数据,开始算法过滤");
                filterEcgData(bytes);
            } catch (Exception e) {
                // Any read or filter error shows a toast, and the finally block dismisses the
                // loading dialog either way.
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
                Log.e(TAG, "读取本地原始数据异常" + e.getMessage());
            } finally {
                dismissLoadingDialog();
            }
            return null;
        }
    }
}

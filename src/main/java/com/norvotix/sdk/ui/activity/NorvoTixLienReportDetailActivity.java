/*
 * Shows one ECG report. It first loads the locally stored statistics, conclusion and abnormality
 * text for the record id passed in the intent. It then requests the report from the server and
 * fills in the score, times, conclusion, heart rates, abnormal events, event list and waveform,
 * plus OSA and HRV sections for vip records of type 1 or 3. When the server status is 3 or 4,
 * server data wins; otherwise local data is preferred and server values are the fallback. Waveform
 * bytes come from a cached file or a download and pass through Ecg.filter. Each optional section
 * is a ViewStub that its inflate method inflates at most once.
 */
package com.norvotix.sdk.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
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

import com.fingerth.supdialogutils.b;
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
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AbnormalActivity;
import com.obvifen.ui.activity.BaseActivity;
import com.obvifen.ui.activity.WaveReviewActivity;
import com.obvifen.ui.adapter.AbnormalAdapter;
import com.obvifen.ui.adapter.ReportEventsAdapter;
import com.obvifen.ui.adapter.SleepBreathAdapter;
import com.obvifen.ui.component.FractionCircleView;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.LimitRecyclerView;
import com.obvifen.ui.component.ReportWaveView;
import com.obvifen.utils.EcgFileParser;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.ImageUtils;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;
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
import org.json.JSONObject;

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
 * One onClick handles the title bar, the expand toggle, the conclusion-retry text and the
 * full-screen wave button. Many fields are filled by asynchronous callbacks, so most display
 * methods assume ecgDataModel was already set by requestData.
 */
public class NorvoTixLienReportDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Taken from the application instance in onCreate. filterEcgData reads only its isPaceMaker
     * flag, and a null model or null flag means no pacemaker.
     */
    private UserModel userModel;
    EcgDataService ecgDataService;
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_title_name;
    private TextView tv_right;
    private TextView tv_doctor;
    private TextView tv_conclusion;
    private TextView tv_extend;
    private TextView tv_score_tx;
    private TextView tv_total_time;
    private TextView tv_period;
    private TextView tv_av_heart_rate;
    private TextView tv_max_heart_rate;
    private TextView tv_min_heart_rate;
    /**
     * Conclusion text stored locally for this record. It stays empty when the database has no row,
     * and showConclusion prefers it over the server text for unreviewed reports.
     */
    private String local_conclusion = "";
    /**
     * Raw abnormality text from the local row, in bracketed comma-space form. getLocalReport
     * splits it into localAbnormalList.
     */
    String abnormalText = "";
    private LinearLayout ll_detail;
    ReportWaveView review_wave;
    private TextView tv_score;
    private FractionCircleView cv;
    private ImageView iv_full;
    private TextView tv_record_id;
    private LimitRecyclerView rv_event;
    private ReportEventsAdapter eventsAdapter;
    private TextView tv_doctor_conclusion;
    private TextView refresh_hint_msg;
    private RecyclerView rv_osa;
    private SleepBreathAdapter sleepBreathAdapter;
    /**
     * Intermediate result of splitting abnormalText. Only localAbnormalList is read after
     * getLocalReport returns.
     */
    private String[] localAbnormalsArray;
    private HashSet<String> abnormalSet;
    /**
     * Deduplicated labels built by getEvent from server event types. Several events of the same
     * type collapse into one label here.
     */
    HashSet<String> serverAbnormalList = new HashSet<>();
    long ecgId;
    /**
     * Parsed server report. It is null until requestData succeeds, and updateView, showConclusion,
     * showHeartRate, showAbnormal and parseOSA all dereference it.
     */
    EcgDataModel ecgDataModel;
    /**
     * Set only when the waveform comes from a cached file. onDestroy cancels it.
     */
    WaveAsyncTask asyncTask;
    /**
     * List copy of serverAbnormalList that is handed to the abnormal grid. Its order follows
     * HashSet iteration, not event order. parseOSA may also append the sleep apnea label to it.
     */
    ArrayList<String> serverAbnormals = new ArrayList<>();
    /**
     * Labels parsed from the local abnormality text, plus the sleep apnea label that parseOSA may
     * add. showAbnormal uses it for unreviewed reports.
     */
    ArrayList<String> localAbnormalList=new ArrayList<>();
    AbnormalAdapter adapter;
    List<EcgEvent> ecgEventList;
    /**
     * These stubs double as "already inflated" flags. Each inflate method returns at once if its
     * field is non-null, so a repeated requestData never inflates a section twice.
     */
    ViewStub vs_event_list;
    ViewStub vs_abnormal;
    ViewStub vs_conclusion;
    ViewStub vs_osa;
    ViewStub vs_hrv;
    private RecyclerView rv_abnormal;

    private TextView tv_nn_rr;
    private TextView tv_sdnn;
    private TextView tv_pnn20;
    private TextView tv_avnn;
    private TextView tv_rmssd;
    private TextView tv_pnn50;
    private TextView tv_tot_pwr;
    private TextView tv_lf;
    private TextView tv_lf_hf;
    private TextView tv_vlf;
    private TextView tv_hf;
    private TextView tv_ssd_index;
    private TextView tv_ulf_pwr;
    private TextView tv_sdann;

    //事件分析
    private StatisticElement strEvent = null;

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "ReportDetailActivity";
    private String reveal;
    /**
     * Assigned in each filterEcgData call and configured with the sinus event thresholds. The
     * filtering itself goes through the static Ecg.filter.
     */
    Ecg ecg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent stores the record id as an int extra, which is widened into the long field. A
        // missing extra gives id 0.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kangaroo_health_lien_report_detail);
        //这里是跳转过来的EcgId
        Intent intent = getIntent();
        userModel = LienBaseApplication.getInstance().getUserModel();
        ecgId = intent.getIntExtra("ecgId",0);
        Log.d(TAG, "Report EcgId " + ecgId);
        // Order matters here. Views must exist before any callback fills them, and the local
        // report is read synchronously first, so local_conclusion, strEvent and localAbnormalList
        // are ready when the server callbacks compare local and server data.
        initView();
        getLocalReport(ecgId);
        // The service must be created before requestData and getShareCode, which both call it.
        ecgDataService = new EcgDataService(this);
        requestData();
        getShareCode();
    }

    /**
     * Reads the first locally stored statistic row for the record, if one exists. It fills
     * strEvent from its JSON, local_conclusion from its report content, and localAbnormalList from
     * its abnormality text. With no row, all three keep their defaults.
     */
    private void getLocalReport(long ecgId) {
        List<DBStatisticTotal> list = StatisticTotalOpe.queryForRecordId(ecgId);
        if (list.size()>0) {
            DBStatisticTotal dbStatisticTotal = list.get(0);
            String totalStatistic = dbStatisticTotal.getTotalStatistic();
            Gson gson = new Gson();
            // Gson turns the stored statistics JSON into a StatisticElement. showHeartRate later
            // reads its ListHR values for unreviewed reports.
            strEvent = gson.fromJson(totalStatistic,StatisticElement.class);
            local_conclusion = dbStatisticTotal.getReportContent();
            if (dbStatisticTotal!=null) {
                Log.d(TAG, "本地报告数据" + dbStatisticTotal.toString());
            }
            abnormalText = dbStatisticTotal.getAbnormal();
            //有本地异常
            if (!TextUtils.isEmpty(abnormalText)&&abnormalText.length()>2) {
                // The length check above skips "[]" and shorter text. Removing the first and last
                // characters strips the brackets. For example "[A, B]" becomes "A, B", which the
                // split on comma-space turns into A and B.
                String substring = abnormalText.substring(1,abnormalText.length()-1);
                localAbnormalsArray = substring.split(", ");
                ArrayList<String> finals = new ArrayList<>(Arrays.asList(localAbnormalsArray));
                localAbnormalList.addAll(finals);
            }
        }
    }

    /**
     * Loads the report state from the server and drives every other section. It runs from onCreate
     * and again each time the conclusion retry text is tapped, so every step it triggers must
     * tolerate being repeated.
     */
    private void requestData() {
        ecgDataService.getAuditState(ecgId, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, null, "getAuditState", "fail");
                ToastHelper.showToast(NorvoTixLienReportDetailActivity.this,getString(R.string.request_report_detail_fail));
                // Failing to load the report closes the screen after a toast. No other section is
                // attempted.
                finish();
                Log.e(TAG, "获取报告列表失败");
            }

            @Override
            public void onSuccess(HttpResponse response) {
                // An empty body only logs, so ecgDataModel keeps its previous value and no view is
                // updated.
                if (!TextUtils.isEmpty(response.body.toString())) {
                    //这里把json转为实体类对象
                    String result = response.body.toString();
                    Gson gson = new Gson();
                    // Everything below reads this model, so it must be assigned before updateView,
                    // showWave, getHearRate and getEvent run.
                    ecgDataModel = gson.fromJson(result, EcgDataModel.class);
                    //报告信息
                    updateView();
                    //心电波形
                    showWave();
                    //心率
                    getHearRate();
                    //清空之前的异常事件列表
                    serverAbnormalList.clear();
                    serverAbnormals.clear();
                    // Both abnormal collections are cleared just before getEvent refills them.
                    // Without the clear, a retry through the conclusion text would append
                    // duplicates to the serverAbnormals list.
                    getEvent();
                    // OSA and HRV results are downloaded only for vip records of type 1 or 3.
                    // Other types and non-vip records never get those sections.
                    if (ecgDataModel != null && ecgDataModel.vip) {
                        //会员才显示OSA
                        if (ecgDataModel.type == 1 || ecgDataModel.type == 3) {
                            getOSA();
                            //下载HRV文件
                            getHRVFile();
                        }
                    }
                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
            }
        });
    }

    /**
     * Shows the loading dialog, then takes the waveform from the cached file when it exists and
     * downloads it otherwise. Every path below dismisses the dialog when it finishes or fails.
     */
    final void showWave() {
        showLoadingDialog();
        // The cache path is built from external storage plus fixed folders and "ecgData_" followed
        // by the record id, so each record has its own file.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test" + File.separator + "ecgData_" + ecgId);
        //判断本地文件是否已存在
        if (file.exists()) {
            //存在直接开启线程读取
            Log.d(TAG, "本地心率数据文件大小=" + file.length());
            // Reading and filtering a local file runs on WaveAsyncTask's background thread.
            showLocalWave(file);
        } else {
            Log.e(TAG, "ecgData_" + ecgId + "文件不存在,去服务器获取");
            // The download path filters inside the download callback instead of using the async
            // task.
            showServerWave();
        }
    }

    /**
     * Downloads the raw ECG object for this record. It buffers the whole object in memory, saves
     * it with EcgFileUtils, then filters and displays it. Any failure shows the same "cannot show
     * wave" toast.
     */
    private void showServerWave() {
        new EcgDataUploader(this).downloadData(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                //下载原始文件
                Log.e(TAG, "成功下载的原始数据");
                try {
                    InputStream inputStream = result.getObjectContent();
                    BufferedInputStream stream = new BufferedInputStream(inputStream);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    int bytesRead;
                    // The stream is drained in 10 KB chunks into a growing byte array, because the
                    // object size is not read up front.
                    byte[] bytes = new byte[1024 * 10];
                    //缓冲区读取，一次10k
                    while ((bytesRead = stream.read(bytes)) != -1) {
                        byteArrayOutputStream.write(bytes, 0, bytesRead);
                    }
                    inputStream.close();
                    stream.close();
                    byte[] data = byteArrayOutputStream.toByteArray();
                    Log.e(TAG, "读取原始数据" + data.length);
                    //保存下这个文件
                    EcgFileUtils.saveEcgData(ecgId,data);
                    LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, null, "showEcgData getData", "success and show wave");
                    Log.e(TAG, "开始算法过滤");
                    filterEcgData(data);
                    byteArrayOutputStream.close();
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. A
                    // very large recording can exhaust memory while the byte array grows.
                    Runtime.getRuntime().freeMemory();
                    e.printStackTrace();
                    Log.e(TAG, "心电数据下载失败，无法显示波形回顾");
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } finally {
                    // The finally block closes the loading dialog on every outcome of the success
                    // callback, including exceptions thrown by filterEcgData.
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, null, "showEcgData getData", "fail");
                // A failed download also ends the loading state, so the dialog never stays open.
                dismissLoadingDialog();
                Log.e(TAG, "心电数据下载失败，无法显示波形回顾 ");
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
            }
        });
    }

    /**
     * Starts a new WaveAsyncTask for the cached file and keeps it in asyncTask so onDestroy can
     * cancel it.
     */
    private void showLocalWave(File file) {
        asyncTask = new WaveAsyncTask();
        asyncTask.execute(file);
    }

    /**
     * Posts the toast to the UI thread, so it can be called from WaveAsyncTask.doInBackground and
     * from download callbacks.
     */
    final void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NorvoTixLienReportDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes the loading dialog opened by showLoadingDialog by delegating to endLoad.
     */
    final void dismissLoadingDialog() {
        endLoad();

    }

    /**
     * Opens the loading dialog through startLoading. Every showWave path calls
     * dismissLoadingDialog afterwards.
     */
    private void showLoadingDialog() {
        startLoading();
    }

    /**
     * Reads the cached waveform file and filters it off the UI thread. It has no onPostExecute, so
     * results leave it only through filterEcgData's side effects and showToast.
     */
    class WaveAsyncTask extends AsyncTask<File, Integer, Integer> {

        @Override
        protected Integer doInBackground(File... files) {
            try {
                File file = files[0];
                Log.d(TAG, "开始读取本地数据" + file.getAbsolutePath());
                FileInputStream bais = new FileInputStream(file);
                // The buffer is sized by available() and filled by one read call, which reads the
                // whole file into memory at once.
                byte[] bytes = new byte[bais.available()];
                bais.read(bytes);
                Log.i(TAG, "读取本地波形数据大小=" + bytes.length);
                bais.close();
                Log.d(TAG, "成功读取本地数据,开始算法过滤");
                // Filtering runs on this background thread. Any exception, including one thrown
                // while filtering, is reported with the same toast as a read failure.
                filterEcgData(bytes);
            } catch (Exception e) {
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
                Log.e(TAG, "读取本地原始数据异常" + e.getMessage());
            } finally {
                //关闭进度条
                dismissLoadingDialog();
            }
            // The task's result is not used, so null is always returned.
            return null;
        }

    }

    /**
     * Configures an Ecg instance with fixed acquisition parameters and heart-rate alarm
     * thresholds, then filters the raw bytes with Ecg.filter. The filtered bytes are stored on the
     * application instance and the model is passed to the wave view. This can run on a background
     * thread or inside a download callback.
     */
    final void filterEcgData(byte[] ecgData) {
        // 1 when the user model marks a pacemaker, otherwise 0. The same value is passed as
        // WaveType and as the bypass byte to Ecg.filter.
        int bypassTemp = 0;//起搏器标识位
        if (userModel != null) {
            if (userModel.isPaceMaker != null) {
                bypassTemp = userModel.isPaceMaker ? 1 : 0;
            }
        }
        //算法参数
        short Freq = (short) 125;
        // Besides the 125 sampling rate declared above, these are fixed algorithm inputs. MeasTime
        // is the current time, not the recording time.
        float AB = 4.8828F;
        short Chnum = (short) 1;
        short WaveType = (short) bypassTemp;
        short ACF0 = 50;
        float ASD = 0.5F;
        byte ECG_TYPE = 0;
        long MeasTime = (new Date()).getTime();
        boolean OverSamp = false;

        //实时事件分析门槛参数
        short nTH_nMaxHR = 110;
        short nTH_nMinHR = 60;

        // App-level heart-rate limits replace the defaults of 110 and 60 only when positive. For
        // example a stored max of 0 keeps 110, while a max of 120 makes the threshold 120.
        short max = (short) LienBaseApplication.getInstance().getHeartRateMax();
        short min = (short) LienBaseApplication.getInstance().getHeartRateMin();
        if (max > 0) {
            nTH_nMaxHR = max;
        }
        if (min > 0) {
            nTH_nMinHR = min;
        }

        // The boolean argument is true only for a pacemaker. The last argument is passed as null.
        ecg = new Ecg(Freq, AB, Chnum, WaveType != 0, ACF0, ASD, ECG_TYPE, MeasTime, OverSamp, null);
        //窦性心律事件分析参数初始化
        EcgParameters.StrSinusEventSetting eventSetting = new EcgParameters.StrSinusEventSetting();
        //报警门槛
        EcgParameters.StrTH_TAC tac = new EcgParameters.StrTH_TAC();
        // The tachycardia setting's nMinHR takes the upper heart-rate limit, by default 110.
        tac.nMinHR = nTH_nMaxHR;
        Log.d(TAG, "tac.nMinHR=" + tac.nMinHR);
        // Five beats are the minimum count for both the tachycardia and the bradycardia setting.
        tac.nMinNum = 5;
        EcgParameters.StrTH_BRD brd = new EcgParameters.StrTH_BRD();
        // The bradycardia setting's nMaxHR takes the lower heart-rate limit, by default 60.
        brd.nMaxHR = nTH_nMinHR;
        Log.d(TAG, "brd.nMaxHR=" + brd.nMaxHR);
        brd.nMinNum = 5;
        EcgParameters.StrTH_IREG ireg = new EcgParameters.StrTH_IREG();
        // The irregular-rhythm setting uses an RR difference of 100 with a minimum of 6 beats.
        ireg.nMinDRR = 100;
        ireg.nMinNum = 6;
        eventSetting.TH_TAC = tac;
        eventSetting.TH_BRD = brd;
        eventSetting.TH_IREG = ireg;
        // This must match the 125 sampling rate given to Ecg and Ecg.filter.
        eventSetting.nFs = 125;//采样率传入
        ecg.setSinusEventPara(eventSetting);
        ecg.setACF0(ACF0);
        // The filter uses the same frequency, the ACF0 of 50 and the pacemaker flag as the Ecg
        // setup above. The returned array is what gets stored globally.
        byte[] bytes = Ecg.filter(ecgData, Freq, ACF0, (byte) bypassTemp);
        Log.i(TAG, "算法过滤结束" + bytes.length);
        //设置给全局变量
        LienBaseApplication.getInstance().setEcgSources(bytes);
        //滤波结束，显示所有数据
        review_wave.setData(ecgDataModel);
    }

    private void endLoad() {
        b.c();
    }

    private void startLoading() {
        // The cancel listener only shows a short toast. It does not stop the download or the async
        // task.
        b.a(this, b.g_2.IosType, "加载中...", false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(NorvoTixLienReportDetailActivity.this, "点击消失", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示页面数据
     */
    final void updateView() {
        // Fills the score block, measurement times, duration and record id from ecgDataModel, then
        // shows the conclusion. It must run after requestData has parsed the model.
        String startTime = ecgDataModel.timebegin;//测量开始时间
        String endTime = ecgDataModel.timeend;//测量结束时间
        String monitordoctorid = String.valueOf(ecgDataModel.monitordoctorid);
        String conclusiony = ecgDataModel.conclusiony;
        Date endDateTime=null;
        // Dividing by 1.0f only promotes the score to float, so this tests for a non-zero score
        // with a non-empty description. Otherwise the default hint is shown and tapping it retries
        // requestData.
        if (ecgDataModel.score / 1.0f != 0f && !TextUtils.isEmpty(ecgDataModel.scoreDesc)) {
            //显示分数
            cv.setText(ecgDataModel.score);
            // Score colours: above 85 is blue, 71 to 85 is green, and 70 or less is red. For
            // example 90 is blue, 80 is green and 70 is red.
            if (ecgDataModel.score > 85) {
                tv_score.setTextColor(getResources().getColor(R.color.score_blue));
            }else if (ecgDataModel.score > 70) {
                tv_score.setTextColor(getResources().getColor(R.color.score_green));
            }else {
                tv_score.setTextColor(getResources().getColor(R.color.score_red));
            }
            // The score view shows the level field rather than the numeric score, and only for a
            // positive score.
            if (ecgDataModel.score>0) {
                tv_score.setText(String.valueOf(ecgDataModel.level));
            }
            tv_conclusion.setText(ecgDataModel.scoreDesc);
            // Once a real score is shown, the conclusion text stops acting as a retry button.
            tv_conclusion.setOnClickListener(null);
            refresh_hint_msg.setVisibility(View.GONE);
        } else {
            //默认显示
            String score_des = getString(R.string.score_des);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(score_des);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.score_blue));
            // Colours characters 13 and 14 of the score_des string. That resource must be at least
            // 15 characters long, or setSpan throws.
            spannableStringBuilder.setSpan(foregroundColorSpan, 13, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_conclusion.setText(spannableStringBuilder);
            // Without a score, tapping the conclusion text calls requestData again through
            // onClick.
            tv_conclusion.setOnClickListener(this);
            refresh_hint_msg.setVisibility(View.VISIBLE);
        }
        // Both times must match this pattern. A ParseException skips everything after it,
        // including showConclusion.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date startDateTime = simpleDateFormat.parse(startTime);
            if (endTime != null) {
                endDateTime = simpleDateFormat.parse(endTime);
            }
            long startTimeMillis = startDateTime.getTime();
            String mDuration = "";
            // Type 2 records always show a 30-second duration, whatever their end time.
            if (ecgDataModel.type == (short) 2) {
                TimeUtils.formatTime(startDateTime.getTime() + (60 * 500L));
                mDuration = TimeUtils.formatDuration(30);
            } else {
                if (endDateTime != null) {
                    TimeUtils.formatTime(endDateTime.getTime());
                    // The duration is in whole seconds. For example, a start of 10:00:00 and an
                    // end of 10:30:00 give 1,800,000 ms divided by 1000, which is 1800.
                    mDuration = TimeUtils.formatDuration((endDateTime.getTime() - startDateTime.getTime()) / 1000);
                } else {
                    TimeUtils.formatTime(startDateTime.getTime() + (30 * 1000L));
                    mDuration = TimeUtils.formatDuration(30);
                }
            }
            //测量时长
            tv_total_time.setText(getString(R.string.measure_total_time) + mDuration);
            // The period label joins the raw start and end strings, so a null end time appears as
            // "null" here.
            tv_period.setText(startTime + getString(R.string.measure_period) + endTime);
            tv_record_id.setText(getString(R.string.report_id, String.valueOf(ecgDataModel.id)));
            //显示报告结论
            showConclusion();

        } catch (ParseException e) {
            // On a parse error the total time, period, record id and conclusion stay unset.
            e.printStackTrace();
        }
    }

    /**
     * 显示报告结论
     */
    private void showConclusion() {
        // The server status decides the source. 3 or 4 uses only the server conclusion; any other
        // status prefers the local conclusion and falls back to the server text. With neither
        // present, no conclusion view is inflated.
        String serverConclusion = ecgDataModel.conclusiony;//服务器结论
        if (ecgDataModel.status==3 || ecgDataModel.status==4) {
            //1.医生审核
            if (!TextUtils.isEmpty(serverConclusion)) {
                inflateConclusionView(serverConclusion);
                Log.i(TAG, "医生已审核，取服务器结论");
            }
        } else {
            // A non-empty local conclusion wins for unreviewed reports, even when the server also
            // has text.
            if (!TextUtils.isEmpty(local_conclusion)) {
                inflateConclusionView(local_conclusion);
                Log.i(TAG, "医生未审核，取本地结论");
            } else if (!TextUtils.isEmpty(serverConclusion)){
                inflateConclusionView(serverConclusion);
                Log.i(TAG,"医生未审核，本地结论为空，取服务器结论");
            }
        }
    }

    /**
     * Inflates the conclusion stub and sets its text only on the first call. Later calls, such as
     * those from a requestData retry, return at once and leave the earlier text in place.
     */
    private void inflateConclusionView(String serverConclusion) {
        if (vs_conclusion!=null) {
            return;
        }
        vs_conclusion = findViewById(R.id.vs_conclusion);
        vs_conclusion.inflate();//需要调用才加载
        tv_doctor = (TextView) findViewById(R.id.tv_doctor);
        tv_doctor_conclusion = (TextView) findViewById(R.id.tv_doctor_conclusion);
        tv_doctor_conclusion.setText(serverConclusion);
        // The doctor-review label shows only for vip records with status 4. Status 3 shows the
        // conclusion without it.
        if (ecgDataModel.vip && ecgDataModel.status ==4) {
            tv_doctor.setVisibility(View.VISIBLE);
            tv_doctor.setText(getString(R.string.doctor_review));
        }
    }

    /**
     * 显示心率
     */
    final void showHeartRate() {
        //心率信息
        String average_pulse="--";
        // Each value starts as "--" and stays so unless a positive value is found. Zero and null
        // both count as missing.
        String max_heartRate="--";
        String min_heartRate="--";
        //上位计算的心率
        if (serverEvent!=null) {
            //服务器有心率计算结果
            int avgHR = serverEvent.ListHR.nMeanHR;
            // With server statistics, each value is chosen on its own: the statistic if positive,
            // else the report model's field if positive. For example an nMeanHR of 0 with
            // avgheartrate 72 shows 72.
            if (avgHR>0) {
                //心跳
                average_pulse = String.valueOf(avgHR);
            } else {
                Short avgheartrate = ecgDataModel.avgheartrate;
                if (avgheartrate!=null&&avgheartrate>0) {
                    average_pulse = String.valueOf(ecgDataModel.avgheartrate);
                }

            }
            int maxHR = serverEvent.ListHR.nMaxHR;
            if (maxHR>0) {
                max_heartRate = String.valueOf(maxHR);
            } else {
                Integer serverMaxHR = ecgDataModel.maxheartrate;
                if (serverMaxHR!=null&&serverMaxHR>0) {
                    max_heartRate = String.valueOf(ecgDataModel.maxheartrate);
                }
            }
            int minHR = serverEvent.ListHR.nMinHR;
            if (minHR>0) {
                min_heartRate =String.valueOf(minHR);
            } else {
                Integer serverMinHR = ecgDataModel.minheartrate;
                if (serverMinHR!=null&&serverMinHR>0) {
                    min_heartRate = String.valueOf(ecgDataModel.minheartrate);
                }
            }
        } else {
            // Without server statistics, only the report model's heart-rate fields are used.
            if (ecgDataModel.avgheartrate!=null&&ecgDataModel.avgheartrate>0) {
                average_pulse = String.valueOf(ecgDataModel.avgheartrate);
            }
            if (ecgDataModel.maxheartrate!=null&&ecgDataModel.maxheartrate>0) {
                max_heartRate = String.valueOf(ecgDataModel.maxheartrate);
            }
            if (ecgDataModel.minheartrate!=null&&ecgDataModel.minheartrate>0) {
                min_heartRate = String.valueOf(ecgDataModel.minheartrate);
            }
        }
        // Reviewed reports keep the server-derived values. This branch only logs.
        if (ecgDataModel.status==3||ecgDataModel.status==4) {
            Log.i(TAG, "医生已审核，取服务器心率" + "avgheartrate=" + average_pulse + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
        } else {
            // For unreviewed reports, a local statistic with ListHR replaces all three values,
            // with "--" for any non-positive one. For example a local nMeanHR of 0 shows "--" even
            // if the server gave 72.
            if (strEvent != null && strEvent.ListHR!=null){
                int avgHR = strEvent.ListHR.nMeanHR;
                if (avgHR>0) {
                    //本地有心率结果，直接取本地心率
                    average_pulse = String.valueOf(avgHR);
                } else {
                    average_pulse = "--";
                }
                int maxHR = strEvent.ListHR.nMaxHR;
                if (maxHR>0) {
                    //本地有心率结果，直接取本地心率
                    max_heartRate = String.valueOf(maxHR);
                } else {
                    max_heartRate = "--";
                }
                int minHR = strEvent.ListHR.nMinHR;
                if (minHR>0) {
                    //本地有心率结果，直接取本地心率
                    min_heartRate = String.valueOf(minHR);
                } else {
                    min_heartRate = "--";
                }
                Log.i(TAG, "医生未审核，取本地心率" + "avgheartrate=" + average_pulse + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
            } else {
                Log.i(TAG, "医生未审核，取服务器心率" + "avgheartrate=" + average_pulse + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
            }
        }
        Log.i(TAG, "avgheartrate=" + average_pulse + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
        // Runs after getHearRate's callbacks have set or left serverEvent. It is the only place
        // the three heart-rate views are filled.
        tv_av_heart_rate.setText(average_pulse);
        tv_max_heart_rate.setText(max_heartRate);
        tv_min_heart_rate.setText(min_heartRate);
    }


    @Override
    public void onClick(View v) {
        // Unlisted view ids do nothing. The expand case toggles ll_detail and swaps the label and
        // arrow to match.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:
                break;
            case R.id.tv_extend:
                // isShown is also false when a parent is hidden. In that case the first tap makes
                // the panel visible.
                if (ll_detail.isShown()) {
                    ll_detail.setVisibility(View.GONE);
                    tv_extend.setText(R.string.expand_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_down), null);
                } else {
                    ll_detail.setVisibility(View.VISIBLE);
                    tv_extend.setText(R.string.close_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_up), null);
                }
                break;
            case R.id.tv_conclusion:
                // Reloads the whole report. It is reachable only while updateView has set this
                // listener, which means no score was available.
                requestData();
                break;
            case R.id.iv_full:
                // Passes the record id as a long extra named "EcgId", a different key and type
                // from the int "ecgId" this activity reads.
                Intent intent = new Intent(this, WaveReviewActivity.class);
                intent.putExtra("EcgId",ecgId);
                startActivity(intent);
                break;
        }
    }


    /**
     * Binds the title bar, sets the title, hides the right icon and lets TitleBarUtils lay out the
     * bar.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.norvotix_report_detail_title);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * Binds the always-present views. Optional sections are bound later inside their stub inflate
     * methods, so their fields stay null until then.
     */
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
        refresh_hint_msg = findViewById(R.id.refresh_hint_msg);
        iv_full = findViewById(R.id.iv_full);
        tv_record_id = findViewById(R.id.tv_record_id);

        tv_extend.setOnClickListener(this);
        iv_full.setOnClickListener(this);
        review_wave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Fetches server events, maps their types to abnormality labels, shows the abnormal grid, and
     * stores the events locally on a worker thread before showing the event list. On failure it
     * still calls showAbnormal, so local abnormalities can appear.
     */
    final void getEvent() {
        ecgDataService.getEvent(ecgId, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, null, "getAuditState getEvent", "fail");
                Log.e(TAG, "获取服务器事件失败");
                showAbnormal();
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(HttpResponse response) {
                String eventStr = response.body.toString();
                JsonParser jsonParser = new JsonParser();
                // The body is expected to be a JSON array of events. Each element becomes one
                // EcgRecordEvent.
                JsonArray jsonArray = jsonParser.parse(eventStr).getAsJsonArray();
                Gson gson = new Gson();
                // Label lookup uses this resource array, with event type n taking entry n - 1. The
                // array must hold at least as many entries as the highest type received, up to 34.
                String[] abnormals = getResources().getStringArray(R.array.heart_abnormal);
                final List<EcgRecordEvent> ecgRecordEventList = new ArrayList<>();
                for (JsonElement bean : jsonArray) {
                    EcgRecordEvent ecgRecordEvent = gson.fromJson(bean, EcgRecordEvent.class);
                    ecgRecordEventList.add(ecgRecordEvent);
                    // Types 1 to 34 map to abnormals[0] to abnormals[33]. For example type 3 adds
                    // abnormals[2]. Any other type is still stored but adds no label.
                    if (ecgRecordEvent.getEventtype() == 1) {
                        serverAbnormalList.add(abnormals[0]);
                    } else if (ecgRecordEvent.getEventtype() == 2) {
                        serverAbnormalList.add(abnormals[1]);
                    } else if (ecgRecordEvent.getEventtype() == 3) {
                        serverAbnormalList.add(abnormals[2]);
                    } else if (ecgRecordEvent.getEventtype() == 4) {
                        serverAbnormalList.add(abnormals[3]);
                    } else if (ecgRecordEvent.getEventtype() == 5) {
                        serverAbnormalList.add(abnormals[4]);
                    } else if (ecgRecordEvent.getEventtype() == 6) {
                        serverAbnormalList.add(abnormals[5]);
                    } else if (ecgRecordEvent.getEventtype() == 7) {
                        serverAbnormalList.add(abnormals[6]);
                    } else if (ecgRecordEvent.getEventtype() == 8) {
                        serverAbnormalList.add(abnormals[7]);
                    } else if (ecgRecordEvent.getEventtype() == 9) {
                        serverAbnormalList.add(abnormals[8]);
                    } else if (ecgRecordEvent.getEventtype() == 10) {
                        serverAbnormalList.add(abnormals[9]);
                    } else if (ecgRecordEvent.getEventtype() == 11) {
                        serverAbnormalList.add(abnormals[10]);
                    } else if (ecgRecordEvent.getEventtype() == 12) {
                        serverAbnormalList.add(abnormals[11]);
                    } else if (ecgRecordEvent.getEventtype() == 13) {
                        serverAbnormalList.add(abnormals[12]);
                    } else if (ecgRecordEvent.getEventtype() == 14) {
                        serverAbnormalList.add(abnormals[13]);
                    } else if (ecgRecordEvent.getEventtype() == 15) {
                        serverAbnormalList.add(abnormals[14]);
                    } else if (ecgRecordEvent.getEventtype() == 16) {
                        serverAbnormalList.add(abnormals[15]);
                    } else if (ecgRecordEvent.getEventtype() == 17) {
                        serverAbnormalList.add(abnormals[16]);
                    } else if (ecgRecordEvent.getEventtype() == 18) {
                        serverAbnormalList.add(abnormals[17]);
                    } else if (ecgRecordEvent.getEventtype() == 19) {
                        serverAbnormalList.add(abnormals[18]);
                    } else if (ecgRecordEvent.getEventtype() == 20) {
                        serverAbnormalList.add(abnormals[19]);
                    } else if (ecgRecordEvent.getEventtype() == 21) {
                        serverAbnormalList.add(abnormals[20]);
                    } else if (ecgRecordEvent.getEventtype() == 22) {
                        serverAbnormalList.add(abnormals[21]);
                    } else if (ecgRecordEvent.getEventtype() == 23) {
                        serverAbnormalList.add(abnormals[22]);
                    } else if (ecgRecordEvent.getEventtype() == 24) {
                        serverAbnormalList.add(abnormals[23]);
                    } else if (ecgRecordEvent.getEventtype() == 25) {
                        serverAbnormalList.add(abnormals[24]);
                    } else if (ecgRecordEvent.getEventtype() == 26) {
                        serverAbnormalList.add(abnormals[25]);
                    } else if (ecgRecordEvent.getEventtype() == 27) {
                        serverAbnormalList.add(abnormals[26]);
                    } else if (ecgRecordEvent.getEventtype() == 28) {
                        serverAbnormalList.add(abnormals[27]);
                    } else if (ecgRecordEvent.getEventtype() == 29) {
                        serverAbnormalList.add(abnormals[28]);
                    } else if (ecgRecordEvent.getEventtype() == 30) {
                        serverAbnormalList.add(abnormals[29]);
                    } else if (ecgRecordEvent.getEventtype() == 31) {
                        serverAbnormalList.add(abnormals[30]);
                    } else if (ecgRecordEvent.getEventtype() == 32) {
                        serverAbnormalList.add(abnormals[31]);
                    } else if (ecgRecordEvent.getEventtype() == 33) {
                        serverAbnormalList.add(abnormals[32]);
                    } else if (ecgRecordEvent.getEventtype() == 34) {
                        serverAbnormalList.add(abnormals[33]);
                    }
                }
                //保存到数据库
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Log.i(TAG, "保存事件到数据库" + ecgRecordEventList.size());
                        // Database work runs off the calling thread. The events are inserted first
                        // and then read back, so ecgEventList reflects what the database holds.
                        EcgEventOpe.insertEventList(ecgRecordEventList, ecgId);
                        Log.i(TAG, "保存事件结束");
                        // Only physiological events are read back, so the event list can be
                        // shorter than the number of events received.
                        ecgEventList = EcgEventOpe.queryPhysiologicalEvents(ecgId);
                        Log.i(TAG, "读取事件 " + ecgEventList.size());
                        //更改UI
                        NorvoTixLienReportDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // View work returns to the UI thread, and the list section appears
                                // only when at least one event was read back.
                                if (ecgEventList != null && ecgEventList.size() > 0) {
                                    inflateEventListView();
                                }
                            }
                        });
                    }
                }.start();
                // The set is copied into the list that the grid receives. This runs before the
                // worker thread finishes, so showAbnormal does not wait for the database.
                ArrayList<String> strings = new ArrayList<>(serverAbnormalList);
                serverAbnormals.addAll(strings);
                Log.i(TAG, "获取服务器异常成功 " + serverAbnormals);
                //显示异常事件
                showAbnormal();
            }
        });
    }

    /**
     * 显示异常事件
     */
    final void showAbnormal() {
        // Picks which abnormality labels feed the grid. Reviewed reports, status 3 or 4, use only
        // server labels. Others use local labels first and server labels when none exist locally.
        // With nothing to show, the grid stays uninflated.
        if (ecgDataModel.status==3||ecgDataModel.status==4) {
            //1.医生审核
            if (serverAbnormals != null && serverAbnormals.size() > 0) {
                Log.i(TAG, "医生已审核，使用服务器异常事件 size=" + serverAbnormalList.size());
                inflateAbnormalView(serverAbnormals);
            }
        } else {
            // Local labels come from getLocalReport, or from parseOSA if it ran earlier.
            if (localAbnormalList != null && localAbnormalList.size() > 0) {
                Log.i(TAG, "医生未审核，使用本地异常事件 size=" + localAbnormalList.size());
                inflateAbnormalView(localAbnormalList);
            } else if (serverAbnormalList != null && serverAbnormalList.size() > 0) {
                Log.i(TAG, "医生未审核，且本地没有数据,取服务器异常事件 size=" + serverAbnormalList.size());
                inflateAbnormalView(serverAbnormals);
            }
        }

    }

    /**
     * 加载异常事件的布局
     */
    private void inflateAbnormalView(List<String> abnormalList) {
        // Inflates the abnormal grid once and gives it the chosen list. Later calls return without
        // replacing the adapter's list.
        if (vs_abnormal!=null) {
            return;
        }
        vs_abnormal = findViewById(R.id.vs_abnormal);
        vs_abnormal.inflate();
        rv_abnormal = findViewById(R.id.rv_abnormal);
        // Two columns, with dimension-based spacing and -1 passed as the divider colour argument.
        rv_abnormal.setLayoutManager(new GridLayoutManager(this, 2));
        rv_abnormal.addItemDecoration(new LinearDividerDecoration(this,
                0,(int) getResources().getDimension(R.dimen.abnormal_item_diver),
                -1));
        adapter = new AbnormalAdapter();
        // Tapping a label opens AbnormalActivity with the label's name and URL as extras.
        adapter.setAbnormalJumpOnClick(new AbnormalAdapter.AbnormalJumpOnClick() {
            @Override
            public void onClick(String name, String url) {
                Intent intent = new Intent(NorvoTixLienReportDetailActivity.this, AbnormalActivity.class);
                // The activity is started with FLAG_ACTIVITY_NEW_TASK added.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", name);
                intent.putExtra("URL", url);
                startActivity(intent);
            }
        });
        rv_abnormal.setAdapter(adapter);
        adapter.setAbnormalList(abnormalList);
    }

    /**
     * Shows the event list section once, using ecgEventList read back from the database. It must
     * run on the UI thread and after ecgEventList is set, as getEvent arranges.
     */
    final void inflateEventListView() {
        if (vs_event_list!=null) {
            return;
        }
        vs_event_list = findViewById(R.id.vs_event_list);
        // Making the stub visible inflates its layout, so rv_event can be found only after this
        // line.
        vs_event_list.setVisibility(View.VISIBLE);
        rv_event = findViewById(R.id.rv_event);
        rv_event.setLayoutManager(new LinearLayoutManager(this));
        rv_event.addItemDecoration(new LinearDividerDecoration(this,
                0,(int) getResources().getDimension(R.dimen.event_list_divider_height),
                getResources().getColor(R.color.colorwhite)));
        eventsAdapter = new ReportEventsAdapter();
        rv_event.setAdapter(eventsAdapter);
        // More than three events caps the list height, so the list scrolls inside the page.
        if (ecgEventList.size()>3) {
            //设置限制高度
            rv_event.setMaxHeight((int) getResources().getDimension(R.dimen.event_list_height));
        }
        // Selecting an event asks the wave view to highlight it.
        eventsAdapter.setOnItemClickListener(new ReportEventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent event) {
                //波形回顾选中对应事件
                review_wave.selectEvents(event);
            }
        });
        // The adapter receives the measurement start time parsed from the report along with the
        // events.
        eventsAdapter.setEcgBeginTime(TimeUtils.parseTime(ecgDataModel.timebegin));
        eventsAdapter.setAbnormalList(ecgEventList);
    }

    /**
     * Requests a share code for the record and stores the response body in shareCode. A failure
     * only logs, so shareCode stays null.
     */
    private void getShareCode() {
        ecgDataService.getShareCode((int) ecgId, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.e(TAG, "获取激活码失败" + message);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                shareCode = response.body.toString();
                Log.d(TAG, "获取的激活码" + shareCode);
            }
        });
    }
    String shareCode;

    /**
     * @param tag 事务标识前缀
     * @return 带时间戳的事务标识
     */
    private String buildTransaction(String tag) {
        return tag == null ? String.valueOf(System.currentTimeMillis()) : tag + System.currentTimeMillis();
    }

    private void shareMiniProgram() {
        //无效分享码
        if (TextUtils.isEmpty(shareCode)) {
            Toast.makeText(this, "无效分享码", Toast.LENGTH_SHORT).show();
            return;
        }
        String path = "pages/detail/detail?source=appShare&shareCode=" + shareCode + "&reveal=" + reveal;
        Log.i(TAG, "分享路径：" + path);
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "http://www.qq.com";
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// Release version
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";     // Small program original id.
        miniProgramObj.path = path;            //Small program path

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = getString(R.string.share_report_description);                    // Small program title
        msg.description = getString(R.string.share_report_description);               // Small program description
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_mini_program); // Default picture of small program

        msg.thumbData = ImageUtils.bitmapToBytes(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene=SendMessageToWX.Req.WXSceneSession;
        LienBaseApplication.getInstance().api.sendReq(req);
    }
    private void getShareInfo() {
        new UserService(this).getAPPInfo(new ResponseCallback<HttpResponse>() {

            @Override
            public void onFailure(String s, Throwable throwable) {
                LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, null, "getShareInfo", "fail");
                Log.e(TAG, "获取分享地址失败 " + s);
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(HttpResponse httpResponse) {
                AppInfoModel appInfoModel = (AppInfoModel) httpResponse.toModel(AppInfoModel.class);
                String[] share = appInfoModel.share;
                share_content = share[0];
                share_url = share[1];
                share_icon = share[2];
                share_title = "你的心脏真的健康吗？";
            }
        });
    }
    String share_content;
    String share_title;
    String share_icon;
    String share_url;


    /**
     * Downloads the OSA result text for the record and passes any non-empty text to parseOSA. Read
     * and request errors are logged and saved through LogUtil, and the OSA section stays hidden.
     */
    final void getOSA() {
        EcgDataUploader ecgDataUploader = new EcgDataUploader(this);
        ecgDataUploader.downloadOsaResult(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult response) {
                try {
                    InputStream inputStream = response.getObjectContent();
                    int bytesRead;
                    byte[] bytes = new byte[2048];
                    StringBuilder stringBuilder = new StringBuilder();
                    // Reads in 2 KB chunks, decoding each chunk separately, until read returns 0
                    // or -1.
                    while (((bytesRead = inputStream.read(bytes)) > 0)) {
                        stringBuilder.append(new String(bytes, 0, bytesRead));
                    }
                    String result = stringBuilder.toString();
                    Log.i(TAG, "OSA:" + result);
                    // Empty text is skipped, so parseOSA never sees an empty string.
                    if (!TextUtils.isEmpty(result)) {
                        //解析
                        parseOSA(result);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Read result error " + e.getMessage());
                    LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, String.valueOf(ecgId), "", "Read OSA error " + e.getMessage());
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // A client-side failure has a null service exception; the client exception is
                // logged then.
                String osaError = serviceException != null ? serviceException.getMessage() : String.valueOf(clientException);
                Log.e(TAG, "request OSA error " + osaError);
                LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, String.valueOf(ecgId), "", "Request OSA error " + osaError);
            }
        });
    }

    /**
     * Turns the parsed OSA begin and end offsets into SleepBreath rows with absolute times and
     * durations. It then shows them and adds the sleep apnea label to both abnormal lists on the
     * UI thread.
     */
    final void parseOSA(String source) {
        OSAModel osaModel = EcgFileParser.parseOsa(source);
        // A null result from the parser means nothing is shown and no label is added.
        if (osaModel==null) {
            return;
        }
        List<Integer> beginPos = osaModel.getBeginPos();
        List<Integer> endPos = osaModel.getEndPos();
       final List<SleepBreath> sleepBreathList = new ArrayList<>();
        // endPos is read with the same index as beginPos, so it must have at least as many
        // entries.
        if (beginPos!=null&&beginPos.size()>0) {
            for (int i = 0; i < beginPos.size(); i++) {
                SleepBreath sleepBreath = new SleepBreath();
                // Offsets are multiplied by 1000 and added to the report start time. For example,
                // offsets 120 and 150 on a start time T give T + 120000 and T + 150000, which is a
                // duration of 30000.
                long begin = beginPos.get(i) * 1000 + TimeUtils.parseTime(ecgDataModel.timebegin);
                long end = endPos.get(i) * 1000 + TimeUtils.parseTime(ecgDataModel.timebegin);
                long duration = end - begin;
                Log.i(TAG,"duration " +duration);
                String timeDuration = TimeUtils.formatDurationMillis(duration);
                String beginTime = TimeUtils.formatTime(begin);
                String endTime = TimeUtils.formatTime(end);
                sleepBreath.setEcgId((int) ecgId);
                sleepBreath.setBeginTime(beginTime);
                sleepBreath.setEndTime(endTime);
                sleepBreath.setDuration(timeDuration);
                sleepBreathList.add(sleepBreath);
                Log.i(TAG,"Breath "+sleepBreath.toString());
            }
            // The rows are built on the caller's thread, but all view and list changes are posted
            // to the UI thread.
            NorvoTixLienReportDetailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sleepBreathList.size()>0) {
                        inflateOSAView(sleepBreathList);
                        //同时添加异常列表-阻塞性睡眠呼吸
                        String sleepApnea = getResources().getString(R.string.obstructive_sleep_apnea);
                        //避免重复添加
                        if (!localAbnormalList.contains(sleepApnea)) {
                             // The contains checks stop a repeated OSA result from adding the
                             // label twice to either list.
                             localAbnormalList.add(sleepApnea);
                        }
                        if (!serverAbnormals.contains(sleepApnea)) {
                            serverAbnormals.add(sleepApnea);
                        }
                        // Refreshes the abnormal grid only if it already exists. If it is inflated
                        // later, it picks up whichever list showAbnormal chooses then.
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * 加载睡眠呼吸的布局
     */
    final void inflateOSAView(List<SleepBreath> sleepBreathList) {
        // Inflates the OSA list once, with height-based dividers, and gives the adapter the rows.
        // Later calls are ignored.
        if (vs_osa!=null) {
            return;
        }
        vs_osa = findViewById(R.id.vs_osa);
        vs_osa.inflate();
        rv_osa = findViewById(R.id.rv_osa);
        rv_osa.setLayoutManager(new LinearLayoutManager(this));
        rv_osa.addItemDecoration(new LinearDividerDecoration(this,
                0,(int) getResources().getDimension(R.dimen.sleep_breath_grid_height),
                getResources().getColor(R.color.grid_color1)));
        sleepBreathAdapter = new SleepBreathAdapter(this);
        rv_osa.setAdapter(sleepBreathAdapter);
        sleepBreathAdapter.setList(sleepBreathList);
    }

    /**
     * Downloads the HRV result text the same way getOSA does and passes any non-empty text to
     * parseHRV. Read and request errors are logged and saved, and no HRV section is shown.
     */
    final void getHRVFile() {
        EcgDataUploader ecgDataUploader = new EcgDataUploader(this);
        ecgDataUploader.downloadHrvResult(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult response) {
                try {
                    InputStream inputStream = response.getObjectContent();
                    int bytesRead;
                    byte[] bytes = new byte[2048];
                    StringBuilder stringBuilder = new StringBuilder();
                    while (((bytesRead = inputStream.read(bytes)) > 0)) {
                        stringBuilder.append(new String(bytes, 0, bytesRead));
                    }
                    String result = stringBuilder.toString();
                    Log.i(TAG, "HRV:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        //解析
                        parseHRV(result);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Read result error " + e.getMessage());
                    LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, String.valueOf(ecgId), "", "Read HRV error " + e.getMessage());
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The service exception message is used when present, otherwise the client
                // exception's string form.
                String hrvError = serviceException != null ? serviceException.getMessage() : String.valueOf(clientException);
                Log.e(TAG, "request OSA error " + hrvError);
                LogUtil.saveLog(NorvoTixLienReportDetailActivity.class, String.valueOf(ecgId), "", "Request HRV error " + hrvError);
            }
        });

    }

    /**
     * 解析返回的json
     */
    final void parseHRV(String source) {
        // A null result from parseHrv leaves the HRV section hidden. Otherwise the view is built
        // on the UI thread.
        final HRVModel hrvModel = EcgFileParser.parseHrv(source);
        if (hrvModel==null) {
            return;
        }
        NorvoTixLienReportDetailActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inflateHRVView(hrvModel);
            }
        });
    }

    /**
     * Inflates the HRV stub once, binds its text views and formats each metric with its string
     * resource. The power metrics get an "ms2" suffix whose 2 is rendered as a superscript.
     */
    final void inflateHRVView(HRVModel hrvModel) {
        if (vs_hrv!=null) {
            return;
        }
        vs_hrv = findViewById(R.id.vs_hrv);
        vs_hrv.inflate();
        tv_nn_rr = (TextView) findViewById(R.id.tv_nn_rr);
        tv_sdnn = (TextView) findViewById(R.id.tv_sdnn);
        tv_pnn20 = (TextView) findViewById(R.id.tv_pnn20);
        tv_avnn = (TextView) findViewById(R.id.tv_avnn);
        tv_rmssd = (TextView) findViewById(R.id.tv_rmssd);
        tv_pnn50 = (TextView) findViewById(R.id.tv_pnn50);
        tv_tot_pwr = (TextView) findViewById(R.id.tv_tot_pwr);
        tv_lf = (TextView) findViewById(R.id.tv_lf);
        tv_lf_hf = (TextView) findViewById(R.id.tv_lf_hf);
        tv_vlf = (TextView) findViewById(R.id.tv_vlf);
        tv_hf = (TextView) findViewById(R.id.tv_hf);
        tv_ssd_index = (TextView) findViewById(R.id.tv_ssd_index);
        tv_ulf_pwr = (TextView) findViewById(R.id.tv_ulf_pwr);
        tv_sdann = (TextView) findViewById(R.id.tv_sdann);

        String ms2 = "ms2";
        SpannableString spannableString = new SpannableString(ms2);
        int mSup = 2;
        // The spans cover only the character at index 2, the "2", making it a superscript at half
        // size, so the suffix reads as ms squared.
        spannableString.setSpan(new SuperscriptSpan(), mSup, ms2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.5f), mSup, ms2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);



        tv_nn_rr.setText(getString(R.string.nn_rr, hrvModel.getNN_RR()));
        tv_sdnn.setText(getString(R.string.sdnn, hrvModel.getSDNN()));
        tv_pnn20.setText(getString(R.string.pnn20, hrvModel.getpNN20()));
        tv_avnn.setText(getString(R.string.avnn, hrvModel.getAVNN()));
        tv_rmssd.setText(getString(R.string.rmssd, hrvModel.getrMSSD()));
        tv_pnn50.setText(getString(R.string.pnn50, hrvModel.getpNN50()));
        // Total, LF, VLF, HF and ULF power get the superscript suffix appended after the formatted
        // value. The other metrics are plain formatted strings.
        tv_tot_pwr.setText(new SpannableStringBuilder(getString(R.string.tot_pwr, hrvModel.getTOT_PWR())).append(spannableString));
        tv_lf.setText(new SpannableStringBuilder(getString(R.string.lf, hrvModel.getLF_PWR())).append(spannableString));
        tv_lf_hf.setText(getString(R.string.lf_hf, hrvModel.getLF_HF()));
        tv_vlf.setText(new SpannableStringBuilder(getString(R.string.vlf, hrvModel.getVLF_PWR())).append(spannableString));
        tv_hf.setText(new SpannableStringBuilder(getString(R.string.hf, hrvModel.getHF_PWR())).append(spannableString));
        tv_ssd_index.setText(getString(R.string.ssd_index, hrvModel.getSDNNIDX()));
        tv_ulf_pwr.setText(new SpannableStringBuilder(getString(R.string.ulf_pwr, hrvModel.getULF_PWR())).append(spannableString));
        tv_sdann.setText(getString(R.string.sdann, hrvModel.getSDANN()));
    }

    //服务器心率
    StatisticElement serverEvent = null;


    /**
     * Clears the filtered ECG bytes from the application instance, drops the wave view reference
     * and cancels any cached-file task with interruption.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filtered bytes were stored on the application instance by filterEcgData, so they
        // would stay there after this screen closed without this reset.
        LienBaseApplication.getInstance().setEcgSources(null);
        if (review_wave != null) {
            review_wave = null;
        }
        if (asyncTask!=null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        Log.i(TAG,"onDestroy");
    }

    /**
     * 显示心率
     */
    final void getHearRate() {
        // Loads the heart-rate statistics that showHeartRate prefers, then calls it. A
        // doctor-edited result is used when present; an empty "[]" result falls back to the total
        // statistic.
        ecgDataService.getDoctorResult(ecgId, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.e(TAG, "getDoctorResult fail" + message);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                Log.e(TAG, "getDoctorResult success var1======" + response.body.toString());
                // An exact "[]" body means no doctor result. Any other body is parsed as a JSON
                // array below.
                if (response.body.toString().equals("[]")) {
                    //只显示上位的统计结果
                    ecgDataService.getTotalStatistic(ecgId, new ResponseCallback<HttpResponse>() {
                        @Override
                        public void onFailure(String message, Throwable throwable) {
                            Log.e(TAG, "getTotalStatistic fail " + message);
                            showHeartRate();
                        }

                        @Override
                        public void onSuccess(HttpResponse statisticResponse) {
                            try {
                                // Bodies shorter than 10 characters are treated as no statistic,
                                // so serverEvent stays null and the report model's values are
                                // used.
                                if (statisticResponse.body.toString().length() >= 10) {
                                    JSONArray jsonArray = new JSONArray(statisticResponse.body.toString());
                                    // Only the first array element is used, parsed by Gson into
                                    // serverEvent.
                                    JSONObject obj = jsonArray.getJSONObject(0);
                                    String result = obj.toString();
                                    Gson gson = new Gson();
                                    serverEvent = gson.fromJson(result, StatisticElement.class);
                                    Log.e(TAG, "serverEvent json " + result);
                                    Log.e(TAG, "getTotalStatistic nMeanHR=" + serverEvent.ListHR.nMeanHR + ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                                }else {
                                    showHeartRate();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block calls showHeartRate after both a successful
                                // parse and a JSONException, so the views are always filled.
                                showHeartRate();
                            }
                        }
                    });
                } else {
                    try {
                        // A doctor result replaces serverEvent with its first element, and
                        // showHeartRate then runs with it.
                        JSONArray jsonArray = new JSONArray(response.body.toString());
                        JSONObject obj = jsonArray.getJSONObject(0);
                        String result = obj.toString();
                        Gson gson = new Gson();
                        serverEvent = gson.fromJson(result, StatisticElement.class);
                        Log.e(TAG, "医生审核修改过的心率 nMeanHR=" + serverEvent.ListHR.nMeanHR + ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                        showHeartRate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}

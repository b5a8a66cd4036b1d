/*
 * Uploads ECG data two ways. Live data goes through packBatcher in 250-byte packs, which
 * PackSendListener saves locally and sends over the static MQ client. ResumeUploadTask, once
 * started, appends each local record's unsent bytes to OSS at its stored position. A closed record
 * with nothing left goes to checkAuditState, whose reply sets the end time and deletes the record.
 */
package com.obvifen.ecg.mq;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.NetworkUtils;
import com.stream.EcgMessageClient;
import com.stream.MessageClient;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MqService {
    private final String logTag = "MqService";
    /**
     * One hour in milliseconds, passed as the second argument to readUploadData.
     */
    public static final long HOUR_MILLIS = 60 * 60 * 1000l;
    Context context;
    /**
     * Static client, shared by every MqService; connect() creates it again when the
     * credentials change.
     */
    public static EcgMessageClient messageClient;
    public DataPackBatch packBatcher;
    private String serverUrl;
    private static String username;
    private static String password;
    private EcgDataService ecgDataService;
    public int sentCount = 0;
    /**
     * Passed to readUploadData. startResumeTimer sets it to true, and it is cleared after the
     * first run that finds records.
     */
    boolean isFirstStart = true;
    public EcgDataUploader ossUploader;
    private MessageClient.MessageCallback messageCallback = new MqMessageCallback(this);
    PackListener packListener = new PackSendListener(this);

    public boolean isMqConnected() {
        return (messageClient != null && messageClient.isConnected);
    }

    public void flushBatch(){
        packBatcher.flush(context);
    }

    public MqService(Context context){
        this.context = context;
        packBatcher = new DataPackBatch(getPackSize(), packListener);

        // OSS存储服务
        ossUploader = new EcgDataUploader(context);
    }

    public void connect(String serverUrl, String username, String password)
    {
        // A new client is made only when none exists or the credentials differ from the last
        // connect. Otherwise the existing client connects again with the new URL.
        if(messageClient == null || !TextUtils.equals(username, MqService.username)
                || !TextUtils.equals(password, MqService.password)) {
            if (messageClient != null)
                messageClient.close();
            messageClient = new EcgMessageClient(username, password);
        }
        this.serverUrl = serverUrl;
        MqService.username = username;
        MqService.password = password;
        messageClient.connect ( serverUrl, messageCallback);
    }

    public void startResumeTimer(){
        isFirstStart = true;
        // Each call starts another Timer thread with its own task, first run after 1 s and then
        // every 10 s.
        Timer timer = new Timer();
        TimerTask task = new ResumeUploadTask();
        timer.schedule(task, 1 * 1000, 10 * 1000);
    }

    public void startBatch(String ecgId, Long uid, Long recordId){
        packBatcher.start(ecgId, uid, recordId);
    }

    class ResumeUploadTask extends TimerTask {
        MqService getService() {
            return MqService.this;
        }

        public void run() {

            if (!NetworkUtils.isNetworkAvailable()) {
                return;
            }
            List<EcgRecord> reocrds = EcgRecordOp.queryAll();

            if (reocrds.size() > 0) {
                for (EcgRecord record : reocrds) {
                    String ecgId = record.getEcgId();
                    long position = record.getPosition();

                    Log.i(logTag, "isFirstStart=" + isFirstStart + ",补传" + record.toString());

                    // A null read skips the record for this run only; it is retried 10 s later.
                    byte[] data = EcgFileUtils.readUploadData(record, HOUR_MILLIS, isFirstStart);
                    if (data == null) {
                        continue;
                    }

                    // Empty data on a closed record means nothing is left to append, so the server
                    // is asked whether the record has ended.
                    if (data.length <= 0 && true == record.isClose) {
                        Log.d(logTag, record.ecgId + " 无数据上传，说明已经传完整个文件，删除本地记录");
                        checkAuditState(Long.valueOf(record.ecgId));
                        continue;
                    }
                    Log.d(logTag, "oss EcgId " + ecgId + " position " + position + " 上传--" + data.length);

                    // The append is asynchronous and the loop doesn't wait; OssAppendCallback
                    // updates the position later.
                    ossUploader.appendData(ecgId, data, position, new OssAppendCallback(this, record));
                }
                isFirstStart = false;
            }
        }
    }
    /**
     * Recovers after a failed append: OssDownloadCallback measures the OSS object and stores its
     * size as the record's position.
     */
    void resumeUpload(EcgRecord record){ossUploader.downloadData(Long.valueOf(record.getEcgId()), new OssDownloadCallback(this, record));}

    /**
     * 查询测量是否结束：返回的 timeend 不为空表示测量已经结束
     */
    public void checkAuditState(long recordId){
        // updateUploadTime uses this field, so it works only after checkAuditState has run.
        ecgDataService = new EcgDataService(context);
        ecgDataService.getAuditState(recordId, new AuditStateCallback(this, recordId));
    }

    public void updateUploadTime(int ecgId, int status, String time){
        ecgDataService.updateUploadTime(ecgId, status, time, new UploadTimeCallback(this, ecgId, time, status));
    }

    protected int getPackSize(){
        return 250;
    }
}

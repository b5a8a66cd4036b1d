package com.obvifen.ui.component;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvifen.BuildConfig;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.UserModel;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide state: the logged-in user, the measurement lock, the patch's battery, the alarm
 * settings and heart-rate limits, the ECG bytes a report shows, the firmware-update flag and the
 * bound FitPatchService.
 *
 * The code reads the application context through the static getApplicationContext(), which a
 * subclass of Application cannot declare, so this is a plain holder: the program's start gives it
 * the application context with init(Context) before anything else uses it. init also sets up what
 * the code uses without setting up: Universal Image Loader, the local database (DbManager) and the
 * WeChat API object, and it keeps the list of live activities that finish(Class) closes.
 */
public class LienBaseApplication {
    /** Authority of the app's FileProvider (camera output, APK install). */
    public static final String FILE_PROVIDER = BuildConfig.APPLICATION_ID + ".fileprovider";
    /** WeChat open-platform app id; placeholder like the code's other service keys. */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Set only by init. Until then getApplicationContext() returns null.
     */
    private static Context context;
    private static LienBaseApplication instance;

    public UserModel mUserModel;
    public IWXAPI api;

    private final List<Activity> activities = new ArrayList<>();
    private boolean lock;
    private int battery;
    private boolean needUpdateFirmWave;
    /**
     * The heart-rate limits are 60 to 100 until set.
     */
    private int heartRateMax = 100;
    private int heartRateMin = 60;
    private AlarmSettingModel alarmSettingModel;
    private boolean[] alarmState;
    private byte[] ecgSources;
    private Service fitPatchService;

    private LienBaseApplication() {
    }

    /**
     * Gives the holder the application context; the program's start calls it before first use.
     * A later call with the same application changes nothing; a new application (a new process)
     * starts from fresh state.
     */
    public static synchronized void init(Context ctx) {
        // The application context is kept rather than the given one, so the holder does not hold
        // on to an activity. The given context is used if it has no application context.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Repeated calls with the same application return here, so the tracker is not registered
        // twice and the state is kept.
        if (app == context) {
            return;
        }
        context = app;
        // A new holder replaces any earlier one. The user, the lock, the battery level and the
        // other state start again from their defaults.
        LienBaseApplication holder = new LienBaseApplication();
        instance = holder;
        // Only an Application can register lifecycle callbacks. Otherwise the activity list stays
        // empty, and finish(Class) closes nothing.
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(holder.new ActivityTracker());
        }
        // The loader is set up once per process, so a later init leaves its configuration alone.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        // Called here so the local database is set up at start, before screens use it.
        DbManager.getDaoSession();
        // Registered once per holder. Holders created by getInstance before init get no api.
        holder.api = WXAPIFactory.createWXAPI(app, WX_APP_ID, true);
        holder.api.registerApp(WX_APP_ID);
    }

    public static Context getApplicationContext() {
        return context;
    }

    /**
     * Called before init, this creates a holder with no tracker and no api, which init then
     * replaces.
     */
    public static synchronized LienBaseApplication getInstance() {
        if (instance == null) {
            instance = new LienBaseApplication();
        }
        return instance;
    }

    /** Finishes every live activity of the given class. */
    public void finish(Class<?> cls) {
        // Walks a copy, so the list may change while activities are finished. The class must match
        // exactly; subclasses are not closed.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public UserModel getUserModel() {
        return mUserModel;
    }

    public void setUserModel(UserModel userModel) {
        this.mUserModel = userModel;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isNeedUpdateFirmWave() {
        return needUpdateFirmWave;
    }

    public void setNeedUpdateFirmWave(boolean needUpdateFirmWave) {
        this.needUpdateFirmWave = needUpdateFirmWave;
    }

    public int getHeartRateMax() {
        return heartRateMax;
    }

    public void setHeartRateMax(int heartRateMax) {
        this.heartRateMax = heartRateMax;
    }

    public int getHeartRateMin() {
        return heartRateMin;
    }

    public void setHeartRateMin(int heartRateMin) {
        this.heartRateMin = heartRateMin;
    }

    public AlarmSettingModel getAlarmSettingModel() {
        return alarmSettingModel;
    }

    public void setAlarmSettingModel(AlarmSettingModel alarmSettingModel) {
        this.alarmSettingModel = alarmSettingModel;
    }

    /** One flag per alarm row: 23 for VIP users, 7 otherwise. */
    public boolean[] getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(boolean[] alarmState) {
        this.alarmState = alarmState;
    }

    /** ECG bytes of the report being shown, read by ReportWaveView and ReviewWaveView. */
    public byte[] getEcgSources() {
        return ecgSources;
    }

    public void setEcgSources(byte[] ecgSources) {
        this.ecgSources = ecgSources;
    }

    /** The bound FitPatchService (typed as a Service so that this holder needs no screen class). */
    public void setFitPatchService(Service fitPatchService) {
        this.fitPatchService = fitPatchService;
    }

    /**
     * Tracks each activity from its creation to its destruction, in creation order.
     */
    class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}

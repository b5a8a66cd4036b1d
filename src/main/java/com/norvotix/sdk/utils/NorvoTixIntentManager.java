/*
 * Singleton that builds intents for the SDK's pages and starts them from whatever context the
 * caller holds. Each page method attaches its extra and passes the intent to one private
 * startActivity. That method skips a null context and adds the new-task flag for contexts that are
 * not activities.
 */
package com.norvotix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvotix.sdk.ui.activity.NorvoTixLienBindBleDeviceActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienReportDetailActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienReportsListActivity;

public class NorvoTixIntentManager {

    private NorvoTixIntentManager() {
    }


    private final String TAG = NorvoTixIntentManager.class.getSimpleName();

    /**
     * The holder class is loaded on the first getInstance call, and class initialization creates
     * the single instance exactly once at that point.
     */
    public static final NorvoTixIntentManager getInstance() {
        return IntentManagerHolder.instance;
    }

    private static class IntentManagerHolder {
        private static final NorvoTixIntentManager instance = new NorvoTixIntentManager();
    }

    public void startActivity(Context context, Class clz) {
        Intent intent = new Intent(context, clz);
        startActivity(context, intent);
    }

    private void startAcitivityForResult(Activity activity, Intent intent, int requestCode) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A null context is silently skipped. A non-activity context (the host's application context)
     * starts the page in a new task.
     */
    private void startActivity(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

    }

    /**
     * Public route into the same null check and new-task handling, for intents that callers build
     * themselves.
     */
    public void goActivity(Context context, Intent intent) {
        startActivity(context, intent);
    }


    public void goNorvoTixLienBindBleDeviceActivity(Context context, String cls) {
        Intent intent = new Intent(context, NorvoTixLienBindBleDeviceActivity.class);
        // Stored under the extra key "activity", which the receiving page must read under that
        // same name.
        intent.putExtra("activity", cls);
        startActivity(context, intent);
    }


    public void goNorvoTixLienMainActivity(Context context, String cls) {
        Intent intent = new Intent(context, NorvoTixLienMainActivity.class);
        // The class name is sent under the key "code", not "activity" as for the bind page.
        intent.putExtra("code", cls);
        startActivity(context, intent);
    }

    public void goNorvoTixLienReportDetailActivity(Context context, int id) {
        Intent intent = new Intent(context, NorvoTixLienReportDetailActivity.class);
        // Sent as an int extra under "ecgId"; 0 is what LienUserInformationUtils passes when it
        // has no report id.
        intent.putExtra("ecgId", id);
        startActivity(context, intent);
    }

    public void goNorvoTixLienReportsListActivity(Context context) {
        // No extras. This goes through the Class overload, which builds the intent and then
        // applies the same context rules.
        startActivity(context, NorvoTixLienReportsListActivity.class);
    }
}

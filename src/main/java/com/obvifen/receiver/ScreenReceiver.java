/*
 * Records screen on, screen off and user unlock broadcasts in the persisted log under the
 * "ScreenLock" tag, one entry per broadcast; any other action is ignored.
 */
package com.obvifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvifen.utils.LogUtil;

public class ScreenReceiver extends BroadcastReceiver {

    private String lastAction = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // lastAction is overwritten on every broadcast and is only read within this same call.
        lastAction = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(lastAction)){
            LogUtil.saveLog(ScreenReceiver.class, null, "ScreenLock", "Screen on");
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)){
            LogUtil.saveLog(ScreenReceiver.class, null, "ScreenLock", "Screen off");
        }
        else if (Intent.ACTION_USER_PRESENT.equals(lastAction)){
            LogUtil.saveLog(ScreenReceiver.class, null, "ScreenLock", "Screen present");
        }
    }
}

/*
 * Runs a repeating timer. Each message with what 1 posts the owner's task, if one is set, to the
 * owner's handler. While the owner stays active, it sends message 1 again after the owner's
 * interval, so each tick reads the current interval anew.
 */
package com.obvifen.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class DynamicTimerHandler extends Handler {
    final DelayedRunner owner;

    DynamicTimerHandler(DelayedRunner owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1:
                if (owner.task != null) {
                    Log.i("DynamicTimer", "runnable");
                    owner.handler.post(owner.task);
                }

                // Clearing active stops the chain, because no further message is queued after the
                // current tick.
                if (owner.active) {
                    Log.i("DynamicTimer", "send msg");
                    // 按当前间隔再次发送消息
                    owner.handler.sendEmptyMessageDelayed(1, owner.interval);
                }

        }

    }
}

/*
 * Refreshes the screen held by the callback: writes the list size into the count label and has the
 * adapter redraw all rows; it touches views, so it must run on the main thread.
 */
package com.obvifen.ui.activity;

import android.widget.TextView;

import com.obvifen.R;

class AuthListRefreshTask implements  Runnable{
    final AuthListCallback callback;

    AuthListRefreshTask(AuthListCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
    	TextView countView = callback.activity.tv_count;
    	countView.setText(callback.activity.getString(R.string.activate_count, callback.activity.list.size()));
    	callback.activity.adapter.notifyDataSetChanged();
    }
}

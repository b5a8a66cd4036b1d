package com.obvifen.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with a back arrow and a list of one-line texts that the server's JSON array fills;
 * a tap on a row opens what the row stands for.
 */
public abstract class ServerListActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name;

    /**
     * This is the adapter's backing list. Change it in place, never replace it, or the adapter
     * keeps showing the old list.
     */
    List<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    /** Lays out the screen, its title bar and its list. */
    final void initList(int layoutId, int titleId, int listId) {
        // Must run before the findViewById calls below. Subclasses call it from onCreate.
        setContentView(layoutId);
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_title_name.setText(titleId);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
        ListView list = findViewById(listId);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes rows. Subclasses keep their own data in the same order, so
                // it picks the matching item.
                open(position);
            }
        });
    }

    /** Opens the row's screen. */
    abstract void open(int position);

    /** Adds the rows (and what they stand for) of the server's array, after the old ones are cleared. */
    abstract void addRows(JsonArray array);

    /** Shows the loading dialog and answers the list call named method. */
    final ResponseCallback<AsynClient.HttpResponse> loadRows(final String method) {
        // The dialog appears as soon as the callback is built, which is when the request is made.
        // Both answers hide it.
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
        return new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LoadingDialog.hideLoadingDialog();
                LogUtil.saveLog(ServerListActivity.this.getClass(), null, method, "fail because of:" + msg);
                ToastHelper.showToast(ServerListActivity.this, msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                // An empty body leaves the old rows on screen.
                if (TextUtils.isEmpty(response.body)) {
                    return;
                }
                // A body that is not a JSON array makes getAsJsonArray throw
                // IllegalStateException.
                JsonArray array = new JsonParser().parse(response.body).getAsJsonArray();
                // rows is cleared here so addRows only appends. Subclasses clear their own
                // parallel lists.
                rows.clear();
                addRows(array);
                // The redraw comes after both lists are rebuilt, so every row position maps to the
                // right item.
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_left) {
            finish();
        }
    }
}

/*
 * Shows incoming requests to be added as family and reloads them from the user service each time
 * the screen resumes. The JSON array in the response body is parsed with Gson into AddUserModel
 * objects, and entries with status "4" are left out. The list shared with the adapter is refilled
 * in place, then the adapter is notified. Tapping a row opens AgreeActivity with that request.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.NewFamillyAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class NewFamilyActivity extends BaseActivity implements NewFamillyAdapter.OnListItemListener {

    public static final String TAG = "NewFamilyActivity";
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    RecyclerView recyclerView;
    TextView tv_empty;
    /**
     * Built over addUserModelList itself, so refilling that list and calling notifyDataSetChanged
     * is how new data reaches the screen.
     */
    NewFamillyAdapter adapter;

    /**
     * Cleared and refilled on each successful fetch rather than replaced, because the adapter
     * holds this same instance.
     */
    List<AddUserModel> addUserModelList = new ArrayList<>();


    private void getAddUserRequest() {
        new UserService(this).getAddRequestList(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errMsg, Throwable e) {
                LogUtil.saveLog(NewFamilyActivity.class,null,"getAddRequestList","fail because of:"+errMsg);
                // On failure the previous list stays on screen and the server's message is shown.
                ToastHelper.showToast(NewFamilyActivity.this, errMsg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The body's string form must be a JSON array; getAsJsonArray throws for an object
                // or a primitive.
                String code = response.body.toString();

                JsonParser parser = new JsonParser();
                JsonArray jsonElements = parser.parse(code).getAsJsonArray();

                Gson gson = new Gson();
                Log.i(TAG, "上次请求列表：" + addUserModelList.size() + ",获取新的" + code);

                // Clearing happens after parsing, so an exception from the parser leaves the old
                // entries in place.
                addUserModelList.clear();

                for (JsonElement element : jsonElements) {
                    AddUserModel addUserModel = gson.fromJson(element, AddUserModel.class);
                    // Requests with status "4" are dropped; comparing from the literal keeps an
                    // entry with a null status instead of throwing.
                    if (!"4".equals(addUserModel.status)) {
                        addUserModelList.add(addUserModel);
                    }
                }

                Log.i(TAG, "获取添加家人请求列表：" + addUserModelList.size());
                // The notification is posted to the UI thread, and the UPDATE_LIST message below
                // triggers a second one through the handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                handler.sendEmptyMessage(UPDATE_LIST);
            }
        });
    }

    /**
     * Message code that makes handler refresh the list.
     */
    public static final int UPDATE_LIST = 1;

    /**
     * Created during activity construction on the main thread, so it uses the main looper;
     * onDestroy drops its pending messages.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case UPDATE_LIST: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }
                default: {

                    break;
                }
            }
        }
    };

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.new_familly);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes this activity through the application instance instead of
                // calling finish().
                LienBaseApplication.getInstance().finish(NewFamilyActivity.class);
            }
        });
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_familly);
        initTitleBar();

        recyclerView = (RecyclerView) findViewById(R.id.rv_familly_list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        adapter = new NewFamillyAdapter(addUserModelList, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new LinearDividerDecoration(this, 0));
        recyclerView.setAdapter(adapter);


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "=====onResume=====");
        // Fetching in onResume rather than onCreate reloads the list when the user returns from
        // AgreeActivity.
        getAddUserRequest();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes any queued UPDATE_LIST so no refresh runs after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onItemClick(AddUserModel addUserModel) {
        // Passes the tapped request under the key "AddUserModel"; putExtra accepts it only as a
        // Serializable or Parcelable object.
        Intent intent = new Intent(NewFamilyActivity.this, AgreeActivity.class);
        intent.putExtra("AddUserModel", addUserModel);
        startActivity(intent);
    }
}

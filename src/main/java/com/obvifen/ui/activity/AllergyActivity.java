/*
 * Lets the user pick allergy entries from a list loaded from the server, and either uploads the
 * picks or hands them back to the caller. onCreate reads the "allergy" and "userFlag" extras,
 * wires the list and calls getAllergyList. Its success callback fills medicalHistories and
 * pre-checks names found in the intent. Row taps toggle isSelect, and appendResult then rebuilds
 * two comma-joined strings, one of names and one of keys, held in the resultBuilder fields. Save
 * requires a non-empty name string. With userFlag "1" it uploads the keys through updateAccount
 * and returns only on success; otherwise it returns both strings at once as "result" and
 * "result_key".
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.MedicalHistory;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AllergyActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_left, iv_right;
    private TextView tv_right, tv_title_name;
    ListView allergyListview;
    AllergyAdapter allergyAdapter;
    /**
     * Shared by the adapter, the row-click handler and appendResult, so list positions equal
     * indexes here; filled only by the getAllergyList success callback.
     */
    List<MedicalHistory> medicalHistories = new ArrayList<MedicalHistory>();
    private String allergy;
    private String userFlag;
    /**
     * Names from the "allergy" extra split on ","; stays null when the extra is absent. Matching
     * against server names is exact, so "a, b" yields " b", which matches no entry named "b".
     */
    String[] userAllergy;
    /**
     * Both builders hold the output of the latest appendResult call and are read later by onClick
     * and updateAccount, so they must be rebuilt after every selection change.
     */
    StringBuilder resultBuilder = new StringBuilder();
    StringBuilder resultKeyBuilder = new StringBuilder();

    public final static String TAG = "AllergyActivity";

    public class AllergyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return medicalHistories.size();
        }

        @Override
        public MedicalHistory getItem(int position) {
            return medicalHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard row recycling: a fresh row is inflated and its views cached in a ViewHolder
            // tag; a recycled row reuses the tagged holder.
            ViewHolder holder = null;
            View item = convertView;
            if (null == item) {
                holder = new ViewHolder();

                item = LayoutInflater.from(AllergyActivity.this)
                        .inflate(R.layout.allergy_item_layout, null);
                holder.allergyName = (TextView) item.findViewById(R.id.allergy_name);
                holder.selectIcon = (ImageView) item.findViewById(R.id.select_icon);

                item.setTag(holder);
            } else {
                holder = (ViewHolder) item.getTag();
            }

            MedicalHistory pastHistory = medicalHistories.get(position);
            holder.allergyName.setText(pastHistory.name);
            // Both branches set the icon, because a recycled row still shows the previous item's
            // checkmark state.
            if (pastHistory.isSelect == true) {
                holder.selectIcon.setBackgroundResource(R.mipmap.checked_true_img);
            } else {
                holder.selectIcon.setBackgroundResource(R.mipmap.checked_false_img);
            }

            return item;
        }

        class ViewHolder {
            TextView allergyName;
            ImageView selectIcon;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.allergy_layout);

        allergy = getIntent().getStringExtra("allergy");
        userFlag = getIntent().getStringExtra("userFlag");

        // When the extra is missing, userAllergy stays null, and the parse loop guards against
        // that, so nothing is pre-checked.
        if(allergy != null){
            userAllergy = allergy.split(",");
        }
        initTitleBar();
        allergyListview = (ListView) findViewById(R.id.allergy_list);
        allergyAdapter = new AllergyAdapter();
        allergyListview.setAdapter(allergyAdapter);
        getAllergyList();

        allergyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MedicalHistory pastHistory = medicalHistories.get(position);
                // Toggles the tapped entry. The redraw and the result rebuild must both follow;
                // otherwise Save would see stale strings.
                if(pastHistory.isSelect == false){
                    pastHistory.isSelect = true;
                }else{
                    pastHistory.isSelect = false;
                }
                allergyAdapter.notifyDataSetChanged();
                appendResult();
            }
        });
    }

    /**
     * Rebuilds both strings from scratch: it empties them, appends each selected entry plus a
     * comma in list order, then drops the final comma. Example: A (key 1) and C (key 3) selected
     * gives "A,C," then "A,C", and "1,3," then "1,3". With nothing selected, no comma is found and
     * both strings stay empty, which onClick treats as no choice.
     */
    final void appendResult() {
        resultBuilder.delete(0, resultBuilder.length());
        resultKeyBuilder.delete(0, resultKeyBuilder.length());
        for (MedicalHistory pastMedicalHistory : medicalHistories) {
            if (pastMedicalHistory.isSelect == true) {
                resultBuilder.append(pastMedicalHistory.name);
                resultBuilder.append(",");
                resultKeyBuilder.append(pastMedicalHistory.key);
                resultKeyBuilder.append(",");
            }
        }
        // When anything was appended, the last comma is always the trailing one added in the loop,
        // even if a name itself contains commas, so only that separator is removed.
        int oriLen = resultBuilder.lastIndexOf(",");
        int oriKeyLen = resultKeyBuilder.lastIndexOf(",");
        if (oriLen != -1) {
            if (resultBuilder.length() > oriLen)
                resultBuilder.deleteCharAt(oriLen);
        }
        if(oriKeyLen != -1){
            if(resultKeyBuilder.length() > oriKeyLen)
                resultKeyBuilder.deleteCharAt(oriKeyLen);
        }
        Log.d(TAG, "用户选择病史：" + resultBuilder.toString());
        Log.d(TAG, "用户选择病史key：" + resultKeyBuilder.toString());
    }

    private void getAllergyList() {
        // Without a network, only a toast is shown: the list stays empty and Save will refuse,
        // since nothing can be selected.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        Context mContext;
        mContext = this;
        LoadingDialog.createLoadingDialog(mContext, getString(R.string.data_logining), 0);
        UserService userService = new UserService(this);
        userService.getAllergyList(new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String strMsg, Throwable error) {
                LogUtil.saveLog(AllergyActivity.class, null, "getAllergyList", "fail because of:" + strMsg);
                // The loading dialog is hidden on both failure and success, so it never stays up
                // after the request ends.
                LoadingDialog.hideLoadingDialog();
            }

            @Override
            public void onSuccess(HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                JSONArray jsonArray = null;
                try {
                    // Expects a JSON array of objects with "value" (the display name) and "key". A
                    // missing field throws and ends the loop, keeping the entries already added
                    // and skipping the result rebuild.
                    jsonArray = new JSONArray(response.data.toString());

                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("value");
                        String key = jsonObject.getString("key");
                        MedicalHistory history = new MedicalHistory();
                        history.name = name;
                        history.key = key;
                        // The selection comes only from the intent.
                        for(int j = 0; userAllergy != null && j < userAllergy.length; j++){
                            if(userAllergy[j].equals(name)){
                                history.isSelect = true;
                                Log.d(TAG, history.name + "--" + history.isSelect);
                            }
                        }
                        // Entries are only appended, never cleared. This works because the method
                        // runs once, from onCreate.
                        medicalHistories.add(history);
                    }

                    // preselected items count for save as tapped ones do
                    appendResult();
                    if(allergyAdapter != null){
                        allergyAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Sets up a back icon and a text Save button; both go to onClick, which tells them apart by
     * view id.
     */
    private void initTitleBar() {

        iv_left = (ImageView) this.findViewById(R.id.iv_left);
        tv_title_name = (TextView) this.findViewById(R.id.tv_title_name);
        iv_right = (ImageView) this.findViewById(R.id.iv_right);
        tv_right = (TextView) this.findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.past_medical_history);
        iv_left.setOnClickListener(this);

        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * Uploads only the key string. On success it returns both strings and finishes; on failure it
     * shows the server message and stays open, so the user can retry Save.
     */
    private void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateAllergy(resultKeyBuilder.toString(), new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String strMsg, Throwable error) {
                LogUtil.saveLog(AllergyActivity.class, null, "updateAllergy", "fail because of:" + strMsg);
                Log.d(TAG, "更新既往病史失败");
                ToastHelper.showToast(AllergyActivity.this, strMsg + ",修改失败");
            }

            @Override
            public void onSuccess(HttpResponse response) {
                Log.d(TAG, "更新既往病史成功");
                Toast.makeText(AllergyActivity.this, R.string.allergy_update_ok, Toast.LENGTH_SHORT).show();
                Intent mIntent = new Intent();
                mIntent.putExtra("result", resultBuilder.toString());
                mIntent.putExtra("result_key", resultKeyBuilder.toString());
                AllergyActivity.this.setResult(RESULT_OK, mIntent);
                finish();
            }
        });
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_left) {
            finish();
        } else if (id == R.id.tv_right) {
            // An empty name string means nothing is selected, or the list never loaded.
            if (TextUtils.isEmpty(resultBuilder.toString())) {
                Toast.makeText(this, R.string.enter_past_medical_history, Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the exact value "1" uploads. Any other value, including a missing extra,
            // returns the selection to the caller without a server call.
            if("1".equals(userFlag)){
                updateAccount();
            }else{
                Intent mIntent = new Intent();
                mIntent.putExtra("result", resultBuilder.toString());
                mIntent.putExtra("result_key", resultKeyBuilder.toString());
                setResult(RESULT_OK, mIntent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

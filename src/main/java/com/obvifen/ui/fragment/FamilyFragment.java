/*
 * Shows the current account's family members in a list and a badge counting their pending add
 * requests. Each onResume fetches the user and also requests the add-request list. When the user
 * fetch succeeds it triggers the family-list fetch and stores the VIP flag and member limit in
 * preferences. Network callbacks refill familyItemList and post UPDATE_LIST to the handler, which
 * switches between the list and the empty view and shows the add controls only when the stored
 * limit is above zero. Deleting a member goes through a confirm dialog, removes the row through
 * the adapter, then posts UPDATE_LIST again.
 */
package com.obvifen.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AddFamilyActivity;
import com.obvifen.ui.activity.FamilyReportTabActivity;
import com.obvifen.ui.activity.NewFamilyActivity;
import com.obvifen.ui.adapter.MyFamillyRecyclerViewAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class FamilyFragment extends BaseFragment implements MyFamillyRecyclerViewAdapter.OnFamillyDetailListener,MyFamillyRecyclerViewAdapter.OnListFragmentInteractionListener{

    public static final String TAG = "FamilyFragment";
    /**
     * Only message code the handler reacts to. It is sent after a family-list fetch succeeds or
     * fails, and after a successful delete.
     */
    public static final int UPDATE_LIST = 1;
    ImageView iv_add_family;
    private RelativeLayout rl_new_family;
    RecyclerView recyclerView;
    /**
     * The same list instance is given to the adapter in onCreateView, and getFamilyList clears and
     * refills it in place, so both work on one object.
     */
    List<UserModel> familyItemList = new ArrayList<>();
    MyFamillyRecyclerViewAdapter adapter;
    LinearLayout ll_empty;
    Button bt_add;
    TextView tv_add_tip;
    TextView personCountMsg;
    /**
     * Stays null until getUser succeeds and the response parses, so the handler checks it before
     * using limitUserNum.
     */
    UserModel mUserModel;
    /**
     * Set true only when expirationTime parses and lies after the device clock. A parse error
     * leaves the previous value in place.
     */
    boolean isVIP = false;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case UPDATE_LIST:
                    // A failed fetch does not clear the list, so whatever entries were loaded
                    // before are shown again; a list that was never filled shows the empty view.
                    if (familyItemList != null && familyItemList.size() > 0){
                        recyclerView.setVisibility(View.VISIBLE);
                        ll_empty.setVisibility(View.GONE);
                        adapter.setFamillyList(familyItemList);
                        if (isAdded() && mUserModel != null){
                            // getString needs an attached context, hence isAdded(). The text is
                            // formatted with the user's limitUserNum.
                            String text = getString(R.string.already_add,mUserModel.limitUserNum);
                            tv_add_tip.setText(text);
                        }
                    }else{
                        recyclerView.setVisibility(View.GONE);
                        ll_empty.setVisibility(View.VISIBLE);
                        tv_add_tip.setVisibility(View.GONE);
                    }
                    break;
            }
            // Reads the limit last saved by getUser, so the add icon and button follow the stored
            // value even when this message came from a delete or a failed fetch.
            if (PrefsHelper.getLimitUserNum(LienBaseApplication.getApplicationContext()) > 0){
                iv_add_family.setVisibility(View.VISIBLE);
                bt_add.setVisibility(View.VISIBLE);
            }else{
                iv_add_family.setVisibility(View.INVISIBLE);
                bt_add.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Holds only the unread, status 1 requests from the latest successful fetch; it is cleared
     * before each refill.
     */
    List<AddUserModel> addUserModelList = new ArrayList<>();


    /**
     * Fetches add requests and shows their count in personCountMsg. The badge stays hidden when
     * the request fails or nothing qualifies.
     */
    private void getAddUserRequest() {
        UserService us = new UserService(getContext());
        us.getAddRequestList(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String err, Throwable ex) {
                personCountMsg.setVisibility(View.GONE);
                LogUtil.saveLog(NewFamilyActivity.class, null, "getAddRequestList", "fail because of:" + err);

            }

            @Override
            public void onSuccess(AsynClient.HttpResponse result) {

                String s=result.data.toString();

                // Expects data to be a JSON array; Gson's getAsJsonArray throws on any other JSON
                // type.
                JsonArray array=new JsonParser().parse(s).getAsJsonArray();
                Gson gson=new Gson();
                Log.i(TAG,"上次请求列表："+addUserModelList.size()+",获取新的"+s);
                addUserModelList.clear();
                for(JsonElement jsonElement : array)
                {
                    AddUserModel model=gson.fromJson(jsonElement,AddUserModel.class);
                    //只提示状态为1且未读的请求
                    if(Integer.valueOf(model.status)==1&&!model.isRead){
                        addUserModelList.add(model);
                    }
                }
                if(addUserModelList.size()>0){
                    personCountMsg.setVisibility(View.VISIBLE);
                }else {
                    personCountMsg.setVisibility(View.GONE);
                }
                // The text is always set, even when the badge is hidden; for example, three
                // qualifying requests give "3".
                personCountMsg.setText(String.valueOf(addUserModelList.size()));

            }
        });
    }

    /**
     * 获取家人列表
     */
    final void getFamilyList() {
        // Runs only from getUser's success callback, so the family list is refreshed only after
        // the user fetch succeeds.
        UserService userService = new UserService(getActivity());
        userService.getFamillyList(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String err, Throwable ex) {
            LogUtil.saveLog(FamilyFragment.class,null,"getFamilyList","fail ");
                Log.d(TAG,"获取家人列表失败:");
                // Posting on failure still lets the handler set the list, empty view and add
                // controls from the current data.
                handler.sendEmptyMessage(UPDATE_LIST);
                ex.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse result) {
                String s = result.data.toString();
                JsonArray array = new JsonParser().parse(s).getAsJsonArray();
                Gson gson = new Gson();
                Log.d(TAG,"成功获取家人列表" + array.size());
                // Clearing first keeps repeated resumes from appending duplicate members.
                familyItemList.clear();
                for (JsonElement jsonElement : array) {
                    UserModel model = gson.fromJson(jsonElement, UserModel.class);
                    familyItemList.add(model);
                }
                handler.sendEmptyMessage(UPDATE_LIST);
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void getUser(){
        //get curr user's info
        UserService us = new UserService(getContext());
        // On success this stores the user, starts the family-list fetch and derives the VIP flag
        // and member limit, which the add controls read back from preferences.
        us.getUserByAccountId(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String err, Throwable ex) {
                LogUtil.saveLog(FamilyFragment.class, null, "getUserByAccountId", "fail ");
                Log.d(TAG, "get user失败");
                // A toast appears only when the error text contains "Network" and the fragment is
                // still attached; other failures are only logged.
                if (err.contains("Network") && isAdded()) {
                    ToastHelper.showToast(getActivity(), getString(R.string.net_error));
                }
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                mUserModel = (UserModel) response.parseObject(UserModel.class);
                // Called before the null check, so the family list refreshes even when the user
                // object fails to parse.
                getFamilyList();
                if (mUserModel != null) {
                    if (!TextUtils.isEmpty(mUserModel.expirationTime)) {
                        try {
                            // expirationTime must match yyyy-MM-dd HH:mm:ss. Both times become
                            // epoch milliseconds; if the expiry value is greater than the current
                            // value the user is VIP, and an expiry equal to or before now is not.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date currentTime = new Date(System.currentTimeMillis());
                            Date expiredDate = sdf.parse(mUserModel.expirationTime);
                            long expiredTime = expiredDate.getTime();
                            long currentTimeTime = currentTime.getTime();
                            if (expiredTime > currentTimeTime) {
                                isVIP = true;
                                Log.d(TAG,"该用户为VIP，到期日为" + mUserModel.expirationTime);
                            } else {
                                isVIP = false;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        isVIP = false;
                    }
                    // Saved in preferences so the handler and onCreateView can read the VIP flag
                    // and limit without holding mUserModel.
                    PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), isVIP);
                    PrefsHelper.setLimitUserNum(LienBaseApplication.getApplicationContext(), mUserModel.limitUserNum);
                }
            }
        });
    }

    /**
     * 跳转添加家人页面
     */
    final void turn2AddFamilyActivity() {
        // Shared target of the add icon and the add button.
        Intent intent = new Intent(getActivity(), AddFamilyActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(UserModel model) {
        // Called when a member row's detail is chosen; opens the report tabs with the model under
        // the key FamilyItem.
        Intent intent = new Intent(getActivity(), FamilyReportTabActivity.class);
        intent.putExtra("FamilyItem", model);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLazyLoad() {
    }

    @Override
    public void initEvent() {

    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Returns null; this fragment inflates its layout in its own onCreateView override.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views and builds the adapter over familyItemList, passing this fragment as
        // both the detail and the interaction listener.
        View view = inflater.inflate(R.layout.fragment_familly_list, container, false);
        iv_add_family = view.findViewById(R.id.iv_add_familly);
        rl_new_family = view.findViewById(R.id.rl_new_familly);
        recyclerView = view.findViewById(R.id.list);
        ll_empty = view.findViewById(R.id.ll_empty);
        bt_add = view.findViewById(R.id.bt_add);
        tv_add_tip = view.findViewById(R.id.tv_add_tip);
        personCountMsg = view.findViewById(R.id.tv_count);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Adds a divider between rows drawn in the gray_line2 color.
        recyclerView.addItemDecoration(new LinearDividerDecoration(getActivity(),
                0, 1, getResources().getColor(R.color.gray_line2)));
        adapter = new MyFamillyRecyclerViewAdapter(familyItemList, this, this);
        recyclerView.setAdapter(adapter);
        iv_add_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 跳转添加家人页面
                 */
                turn2AddFamilyActivity();
            }
        });
        rl_new_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewFamilyActivity.class);
                startActivity(intent);
            }

        });
        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn2AddFamilyActivity();
            }
        });
        // Same visibility rule as the handler, applied at creation from the stored limit before
        // any fetch returns.
        if (PrefsHelper.getLimitUserNum(LienBaseApplication.getApplicationContext()) > 0) {
            iv_add_family.setVisibility(View.VISIBLE);
            bt_add.setVisibility(View.VISIBLE);
        } else {
            iv_add_family.setVisibility(View.INVISIBLE);
            bt_add.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops queued UPDATE_LIST messages so none are handled after the fragment is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onListFragmentInteraction(UserModel item, int pos) {
        // Final copies are captured by the dialog and network callbacks below.
        final UserModel model = item;
        final int position = pos;
        final CommonDialog dialog = new CommonDialog(getActivity(),
                getString(R.string.remind),
                getString(R.string.dialog_delete_family_content, item.fullName),
                getString(R.string.delete), getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                UserService us = new UserService(getActivity());
                // The member id is sent to the service as a string.
                us.deleFamilly(String.valueOf(model.id), new ResponseCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onFailure(String err, Throwable ex) {
                        LogUtil.saveLog(FamilyFragment.class, null, "del Family", "fail ");
                        Toast.makeText(getActivity(), R.string.delete_family_fail,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse result) {
                        Toast.makeText(getActivity(), R.string.delete_family_success, Toast.LENGTH_SHORT).show();
                        // Removes the row at the position captured when the dialog opened.
                        // UPDATE_LIST then recomputes the list and empty-view state from
                        // familyItemList.
                        adapter.removeByPosition(position);
                        handler.sendEmptyMessage(UPDATE_LIST);
                    }
                });
                // Dismissed as soon as the request is sent, without waiting for its result.
                dialog.dismiss();
            }
        });


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so members added in AddFamilyActivity or NewFamilyActivity
        // appear on return.
        getUser();
        getAddUserRequest();
    }
}

/*
 * Shows one family member, passed as a serialized UserModel in the "FamilyItem" extra, on two
 * tabs: a list of ECG reports and the member's location on a Baidu map. onCreate wires the views
 * and then starts two independent requests. Each reply stores its data in a field (reportModels or
 * model) and calls changeTab(currentTab), so the visible tab reflects whatever data has arrived. A
 * location reply also draws a marker and circle and asks for a street address, which fills the
 * address banner. Tapping a report opens ReportDetailActivity with that report's id.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.DetailLocationModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FamilyLoactionModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class FamilyReportTabActivity extends BaseActivity implements UserReportAdapter.DetailReportListener {
    public static final String TAG = "FamilyReportTabActivity";
    private ImageView iv_back;
    private ImageView iv_close;
    private ImageView iv_head;
    private TextView tv_name;
    private LinearLayout ll_report;
    private LinearLayout ll_location;
    private View v_tab1;
    private View v_tab2;
    private TextView tv_tab1;
    private TextView tv_tab2;
    //RecyclerView
    private RecyclerView rv_report;
    /**
     * The same list instance is handed to the adapter in initReportView and refilled in place by
     * getReport, so the adapter and changeTab see one shared list.
     */
    List<EcgDataModel> reportModels = new ArrayList<>();
    UserReportAdapter adapter;

    LinearLayout ll_empty;
    private MapView mv;
    private LinearLayout ll_location_empty;
    private BaiduMap mBaiduMap;
    TextView tv_address;
    RelativeLayout rl_location;
    private String accountId;
    public UserModel userModel;
    /**
     * 0 is the report tab and 1 the location tab; it is kept so that reply callbacks reapply
     * whichever tab the user is on.
     */
    int currentTab = 0;
    /**
     * Stays null until the address lookup succeeds; changeTab shows the address banner only once
     * this is non-empty.
     */
    String address=null;
    /**
     * Stays null until the location reply is parsed; changeTab uses null to show the empty view
     * instead of the map.
     */
    FamilyLoactionModel model;

    /**
     * Sets the tab colors and decides which views show for the tab. Indexes other than 0 and 1
     * change nothing. Tab 0 hides every location view, including the address banner. Tab 1 shows
     * the banner when an address is known.
     */
    final void changeTab(int tabIndex) {
        if (tabIndex == 0) {
            tv_tab1.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_select));
            tv_tab2.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_normal));
            v_tab1.setBackgroundColor(getResources().getColor(R.color.familly_report_tab_select));
            // Color 0 is fully transparent, so the underline of the unselected tab disappears.
            v_tab2.setBackgroundColor(0);
            // With an empty list (for example before the reply arrives, or after an empty reply)
            // the empty view shows instead of the RecyclerView.
            if ((reportModels != null) && (reportModels.size() > 0)) {
                ll_empty.setVisibility(View.GONE);
                rv_report.setVisibility(View.VISIBLE);
            } else {
                ll_empty.setVisibility(View.VISIBLE);
                rv_report.setVisibility(View.GONE);
            }
            // mv is set to null in onDestroy, so the map's visibility is touched only while it
            // still exists.
            if (mv != null)
                mv.setVisibility(View.GONE);
            ll_location_empty.setVisibility(View.GONE);
            rl_location.setVisibility(View.GONE);
        } else if (tabIndex == 1) {
            tv_tab1.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_normal));
            tv_tab2.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_select));
            v_tab1.setBackgroundColor(0);
            v_tab2.setBackgroundColor(getResources().getColor(R.color.familly_report_tab_select));
            if (model != null) {
                if (mv != null)
                    mv.setVisibility(View.VISIBLE);
                ll_location_empty.setVisibility(View.GONE);
            } else {
                if (mv != null)
                    mv.setVisibility(View.GONE);
                ll_location_empty.setVisibility(View.VISIBLE);
            }
            rv_report.setVisibility(View.GONE);
            ll_empty.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(address)) {
                rl_location.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 获取家人的当前位置
     */
    private void getFamillyLocation() {
        // Asks for the member's current location by account id. On success it parses a
        // FamilyLoactionModel, draws it on the map and reapplies the current tab; failures are
        // only logged.
        UserService userService = new UserService(this);
        userService.getUserLocation(accountId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable t) {
                LogUtil.saveLog(FamilyReportTabActivity.class, null,
                        "getUserLocation", "fail because of:" + message);
                t.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // Only a reply whose data string is non-empty is parsed; otherwise model stays
                // null and the location tab keeps showing its empty view.
                if (response != null && !TextUtils.isEmpty(response.data.toString())) {
                    model = response.parseAs(FamilyLoactionModel.class);
                    Log.i(TAG, "FamilyLoactionModel:" + model.toString());
                    // The map is drawn from the reply callback, which AsynHttpClient delivers on
                    // the main thread; the tab is reapplied so an open location tab shows the map.
                    LocateUser(model.latitude, model.longitude);
                    changeTab(currentTab);
                } else {
                    Log.e(TAG, "家人定位获取为空");
                }
            }
        });
    }

    /**
     * Fetches the member's report list by account id and refills reportModels from the reply's
     * JSON array. Failures are only logged and leave the list as it was.
     */
    private void getReport() {
        UserService userService = new UserService(this);
        userService.getFamillyReportList(accountId, new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String message, Throwable t) {
                LogUtil.saveLog(FamilyReportTabActivity.class, null,
                        "getFamillyReportList", "fail because of:" + message);
                Log.e(TAG, "获取报告列表失败");
                t.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if (!TextUtils.isEmpty(response.data.toString())) {
                    String reports = response.data.toString();
                    // The data string is parsed as a JSON array, and Gson maps each element to an
                    // EcgDataModel.
                    JsonArray array = new JsonParser().parse(reports).getAsJsonArray();
                    Gson gson = new Gson();
                    // Clearing first means a repeated reply replaces the list rather than
                    // appending duplicates.
                    reportModels.clear();
                    for (JsonElement element : array) {
                        EcgDataModel temp = gson.fromJson(element, EcgDataModel.class);
                        reportModels.add(temp);
                    }

                } else {
                    // The callback runs on the main thread. The runOnUiThread block below then
                    // sets the final state through changeTab.
                    ll_empty.setVisibility(View.VISIBLE);
                    Log.e(TAG, "获取报告列表为空");
                }
                // This runs for both empty and non-empty replies. It pushes the list to the
                // adapter and reapplies the current tab, which settles the empty view against the
                // list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setReportList(reportModels);
                        changeTab(currentTab);
                    }
                });

            }
        });
    }

    /**
     * Sets mBaiduMap, which LocateUser draws on, so it has to run before the location request is
     * started.
     */
    private void initBaiDuMap() {
        mv = findViewById(R.id.mv);
        ll_location_empty = findViewById(R.id.ll_location_empty);
        mBaiduMap = mv.getMap();
        mBaiduMap.setMyLocationEnabled(true);
    }

    /**
     * Builds the report list: a vertical layout, a divider whose height comes from a dimension
     * resource, and an adapter that reports taps back to this activity through onClick.
     */
    private void initReportView() {
        ll_empty = findViewById(R.id.ll_empty);
        rv_report = findViewById(R.id.rv_report);
        rv_report.setLayoutManager(new LinearLayoutManager(this));
        rv_report.addItemDecoration(new LinearDividerDecoration(this,
                0,
                (int) getResources().getDimension(R.dimen.report_list_item_mt),
                getResources().getColor(R.color.common_bg_color)));
        adapter = new UserReportAdapter(this, this);
        adapter.setReportList(reportModels);
        rv_report.setAdapter(adapter);
    }

    /**
     * 根据经纬度请求详细地址
     */
    private void requestDetailLocation(double latitude, double longitude) {
        // Turns the coordinates into a street address through UserService. On success it stores
        // the address and puts it into tv_address, while the banner's visibility is left to
        // changeTab and the close button; failures are only logged.
        UserService userService = new UserService(this);
        userService.getLocationDetail(latitude, longitude, new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String message, Throwable t) {
                Log.e(TAG, "根据经纬度获取详细地址失败 " + message);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                String object = response.data.toString();
                Gson gson = new Gson();
                DetailLocationModel detailLocationModel = gson.fromJson(object, DetailLocationModel.class);
                // A fixed suffix is appended, so once parsing succeeds the address is never empty
                // and the check below always passes.
                address = detailLocationModel.getResult().getFormatted_address() + "号";
                Log.i(TAG, "地址：" + address);
                if(!TextUtils.isEmpty(address)) {
                    tv_address.setText(address);
                }
            }
        });
    }

    /**
     * 经纬度解析成地址
     */
    public void LocateUser(double latitude, double longitude) {
        // 地图初始化
        LatLng latLng = new LatLng(latitude, longitude);
        // Places a marker at the point and jumps the map there. It then animates to zoom 18, adds
        // a circle around the point and finally asks for the street address. Each call adds new
        // overlays without removing earlier ones.
        LatLng mPoint = new LatLng(latitude, longitude);
        BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
        MarkerOptions markerOptions = new MarkerOptions().position(mPoint).icon(mCurrentMarker);
        mBaiduMap.addOverlay(markerOptions);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(mPoint));
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(latLng).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        //设置圆的填充颜色
        circleOptions.fillColor(0x1109C7F7);
        //设置圆半径
        circleOptions.radius(180);
        //设置边框宽
        circleOptions.stroke(new Stroke(2, 0x660064BE));
        mBaiduMap.addOverlay(circleOptions);
        //根据经纬度获取详细地址
        requestDetailLocation(latitude, longitude);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_report_tab);
        requestLocationPermission();
        // The extra is required: its id becomes the accountId that both requests use, and its
        // fullName and imagepath fill the header.
        userModel = (UserModel) getIntent().getSerializableExtra("FamilyItem");
        accountId = String.valueOf(userModel.id);

        rl_location = findViewById(R.id.rl_location);
        iv_close = findViewById(R.id.iv_close);
        iv_back = findViewById(R.id.iv_back);
        iv_head = findViewById(R.id.iv_head);
        tv_name = findViewById(R.id.tv_name);
        ll_report = findViewById(R.id.ll_report);
        ll_location = findViewById(R.id.ll_location);
        v_tab1 = findViewById(R.id.v_tab1);
        v_tab2 = findViewById(R.id.v_tab2);
        tv_tab1 = findViewById(R.id.tv_tab1);
        tv_tab2 = findViewById(R.id.tv_tab2);
        tv_address = findViewById(R.id.tv_address);

        tv_name.setText(userModel.fullName);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 0;
                changeTab(currentTab);
            }
        });
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                changeTab(currentTab);
            }
        });

        // Hides only the address banner; switching to the location tab again shows it once an
        // address is known.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_location.setVisibility(View.GONE);
            }
        });
        // The avatar is loaded only when imagepath is non-empty. The path is appended to
        // BasicService.URL and shown with rounded corners, cached in memory and on disk.
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(120)).build();
            String imageUrl = userModel.imagepath;
            Log.e("imageUrl====", imageUrl);
            ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, iv_head, options);
        }
        // The adapter and map must exist before the requests start, because their callbacks use
        // the adapter and mBaiduMap.
        initReportView();
        initBaiDuMap();
        getReport();
        getFamillyLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases the MapView and clears the field, which is why changeTab checks mv for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mv.onDestroy();
        mv = null;
    }

    /**
     * Called by UserReportAdapter when a report is tapped; it opens the detail screen with that
     * report's id in the "ecgId" extra.
     */
    @Override
    public void onClick(EcgDataModel model) {
        Intent intent = new Intent(this, ReportDetailActivity.class);
        intent.putExtra("ecgId", model.id);
        startActivity(intent);
    }
}

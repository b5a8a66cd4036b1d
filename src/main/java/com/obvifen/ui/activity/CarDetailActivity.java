/*
 * Shows one service card passed in the launch intent: its code, a type label, activation and
 * expiry times, and a QR image of the code, then asks UserService for the users activated with
 * that code. The reply comes back through AuthListCallback, which is given this activity.
 * AuthListRefreshTask reads the package-visible fields list, adapter and tv_count to show the
 * result. The adapter reads rows straight from list, so the view is given its adapter before the
 * request is made.
 */
package com.obvifen.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.WriterException;
import com.obvifen.R;
import com.obvifen.model.ActivateUserModel;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LinearDividerDecoration;
import com.obvifen.utils.QrCodeUtils;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.TitleBarUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class CarDetailActivity extends BaseActivity{
	private ImageView iv_left;
	private TextView tv_title_name;
	private ImageView iv_right;
	private TextView tv_right;
	
	private TextView tv_code;
	private TextView tv_type;
	private TextView tv_activate_time;
	private TextView tv_expire_time;
	private ImageView iv_qrcode;
	/**
	 * Package-visible so AuthListRefreshTask can write the activated-user count here.
	 */
	TextView tv_count;
	private RecyclerView rv_list;
	private LinearLayoutManager linearLayoutManager;
	/**
	 * Package-visible; AuthListRefreshTask calls notifyDataSetChanged on it after the list
	 * changes.
	 */
	MyAdapter adapter;
	private String TAG = CarDetailActivity.class.getSimpleName();
	
	/**
	 * Backing data for the adapter, which reads it by position on every bind; after it changes the
	 * adapter must be notified or the rows go stale.
	 */
	List<ActivateUserModel> list = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_detail);
		
		initTitleBar();
		
		tv_code = (TextView)findViewById(R.id.tv_code);
		tv_type = (TextView)findViewById(R.id.tv_type);
		tv_activate_time = (TextView)findViewById(R.id.tv_activate_time);
		tv_expire_time = (TextView)findViewById(R.id.tv_expire_time);
		iv_qrcode = (ImageView)findViewById(R.id.iv_qrcode);
		
		tv_count = (TextView)findViewById(R.id.tv_count);
		rv_list = (RecyclerView)findViewById(R.id.rv_list);
		
		linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		rv_list.setLayoutManager(linearLayoutManager);
		//设置分割线
   		rv_list.addItemDecoration(new LinearDividerDecoration(this, 0, 1, getResources().getColor(R.color.gray_line2)));
   		// Attached before getAuthList runs, so a refresh has an adapter to notify.
   		adapter =new MyAdapter();
   		rv_list.setAdapter(adapter);
   		
   		// The intent must carry a ServiceCardModel under "CardModel"; without it cardModel is null
   		// and the next line throws a NullPointerException.
   		ServiceCardModel cardModel = (ServiceCardModel) getIntent().getSerializableExtra("CardModel");
   		tv_code.setText(cardModel.authCode);
   		tv_activate_time.setText(getString(R.string.share_activate_time,TimeUtils.formatTime(cardModel.activateTime)));
   		tv_expire_time.setText(getString(R.string.share_expire_time,TimeUtils.formatTime(cardModel.expireTime)));
   		// The type string is parsed as an integer, and a non-numeric value throws
   		// NumberFormatException. It is then mapped to a label: for example "3" gives the traffic
   		// card text, and any code outside 1 to 5 keeps "NAN".
   		int j=Integer.valueOf(cardModel.type);
		String type="NAN";
		if(j==1){
			type=getString(R.string.type_time_limit);
		}else if(j==2){
			type=getString(R.string.type_time_card);
		}else if(j==3){
			type=getString(R.string.type_traffic_card);
		}else if(j==4){
			type=getString(R.string.type_real);
		}else if(j==5){
			type=getString(R.string.type_day_card);
		}

		// The chosen label is then placed into the share_type format string.
		type = getString(R.string.share_type, type);
		tv_type.setText(type);

		try {
			// The height reads the same width dimension, so the QR bitmap is square; getDimension
			// returns pixels as a float and the cast drops the fraction.
			int w=(int)getResources().getDimension(R.dimen.qrcode_detail_width);
			int h=(int)getResources().getDimension(R.dimen.qrcode_detail_width);
			Log.i(TAG, "Qrcode w="+w+",h="+h);
   			Bitmap bitmap = QrCodeUtils.createQrCode(cardModel.authCode, w, h);
   			Log.i(TAG, "Bitmap width="+bitmap.getWidth()+",height="+bitmap.getHeight());
   			iv_qrcode.setImageBitmap(bitmap);
   		} catch (WriterException e) {
   			e.printStackTrace();
   		}
		
		//列表获取
		getAuthList(cardModel.authCode);

	}
	
	private void getAuthList(String authCode) {
		UserService service = new UserService(LienBaseApplication.getApplicationContext());
		// The callback is given this activity, which is how the result reaches list and the views
		// here.
		service.getAuthList(authCode, new AuthListCallback(this));
	}

	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		tv_title_name.setText(R.string.card_detail);

		iv_left.setOnClickListener(new CarDetailBackListener(this));
		iv_right.setVisibility(View.GONE);
		
		TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
	}
	
	/**
	 * Adapter with a single row type; each row shows one ActivateUserModel taken from list.
	 */
	class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		@Override
		public int getItemCount() {
			return list.size();
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if(holder instanceof MyHolder){
				MyHolder viewHolder = (MyHolder) holder;
				
				ActivateUserModel model = list.get(position);
				viewHolder.tv_name.setText(model.fullName);
				viewHolder.tv_number.setText(model.phone);
				viewHolder.tv_activate_time.setText(model.activeTime);
				viewHolder.tv_state.setText(model.remark);
				// A row with an image path loads BasicService.URL plus that path, e.g. path
				// "x.png" becomes URL + "x.png". The picture is shown rounded and cached in memory
				// and on disk, with the default head shown while loading or on failure.
				if(!TextUtils.isEmpty(model.imagepath)){
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.mipmap.default_head_img)
							.showImageForEmptyUri(R.mipmap.default_head_img)
					   		.showImageOnFail(R.mipmap.default_head_img)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.displayer(new RoundedBitmapDisplayer(120))
							.build();
					String imageUrl = model.imagepath;
					Log.e("imageUrl====", imageUrl);
					ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, viewHolder.iv_head, options);
				}else{
					// Set explicitly because a recycled holder may still show the previous row's
					// picture.
					viewHolder.iv_head.setImageResource(R.mipmap.default_head_img);
				}

			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup arg0, int arg1) {
			// Inflated against the parent for its layout params but not attached; RecyclerView
			// adds the view itself.
			View view=LayoutInflater.from(arg0.getContext()).inflate(R.layout.item_activate_user, arg0, false);
	        MyHolder holder=new MyHolder(view);
	        return holder;
		}
		
		/**
		 * Looks up the row's views once so binding does not search the view tree each time.
		 */
		class MyHolder extends RecyclerView.ViewHolder{
	    	
			View view;
			ImageView iv_head;
			TextView tv_name;
			TextView tv_number;
			TextView tv_activate_time;
			TextView tv_state;
			
			
	        public MyHolder(@NonNull View itemView) {
	            super(itemView);
	            view = itemView;
	            
	            iv_head = itemView.findViewById(R.id.iv_head);
	            tv_name = itemView.findViewById(R.id.tv_name);
	            tv_number = itemView.findViewById(R.id.tv_number);
	            tv_activate_time = itemView.findViewById(R.id.tv_activate_time);
	            tv_state = itemView.findViewById(R.id.tv_state);
	            
	        }
		}
	}
}

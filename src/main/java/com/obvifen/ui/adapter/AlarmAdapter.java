/*
 * Backs a list of alarm settings, each row showing an alarm name, an on/off switch, a sound icon
 * and, for two rows, a heart-rate limit. The constructor picks one of two name lists depending on
 * PrefsHelper.isVip. A row's position is also the index into the caller's isOff array and into the
 * sound flags AlarmUtils reads from the shared AlarmSettingModel. Tapping the switch flips the
 * isOff entry in place; tapping the sound icon toggles that alarm's voice flag and stores the
 * model back on the application. Both taps end in notifyDataSetChanged, so every row is redrawn
 * from the new state.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.AlarmUtils;
import com.obvifen.utils.PrefsHelper;

public class AlarmAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Held by reference, so switch taps write into the caller's array. It needs at least as many
	 * entries as alarmNames, since getView reads isOff[position] for every row.
	 */
	private boolean[] isOff;
	String[] alarmNames;
	private int currentPosition=0;
	AlarmSettingModel alarmSettingModel;
	public AlarmAdapter(Context mContext,boolean[] isOff){
		this.isOff=isOff;
		this.mContext=mContext;
		// Builds 23 names when isVip is true and 7 otherwise. The same position therefore means a
		// different alarm in the two modes, and getView's per-position rules follow that split.
		if(PrefsHelper.isVip(mContext)){
			alarmNames = new String[]{
					this.mContext.getResources().getString(R.string.tingbo),
					this.mContext.getResources().getString(R.string.shichan_shisu),
					this.mContext.getResources().getString(R.string.xindongguosu),
					this.mContext.getResources().getString(R.string.xindongguohuan),
					this.mContext.getResources().getString(R.string.shixingguosu),
					this.mContext.getResources().getString(R.string.shixingguohuan),
					this.mContext.getResources().getString(R.string.feichixuxingshisu),
					this.mContext.getResources().getString(R.string.shixingjielv),
					this.mContext.getResources().getString(R.string.duolianfashizao),
					this.mContext.getResources().getString(R.string.shixingchengdui),
					this.mContext.getResources().getString(R.string.duixingpvcs),
					this.mContext.getResources().getString(R.string.shixingerlianlv),
					this.mContext.getResources().getString(R.string.shixingsanlianlv),
					this.mContext.getResources().getString(R.string.shixingdanfa),
					this.mContext.getResources().getString(R.string.xinlvbuqi),
					this.mContext.getResources().getString(R.string.fangchan),
					this.mContext.getResources().getString(R.string.zanting),
					this.mContext.getResources().getString(R.string.loubo),
					this.mContext.getResources().getString(R.string.ganzhishibai),
					this.mContext.getResources().getString(R.string.shuchushibai),
					this.mContext.getResources().getString(R.string.duohuoshibai),
					this.mContext.getResources().getString(R.string.sttaigao),
					this.mContext.getResources().getString(R.string.styadi)

			};
		}else {
			alarmNames = new String[]{
					this.mContext.getResources().getString(R.string.xindongguosu),
					this.mContext.getResources().getString(R.string.xindongguohuan),
					this.mContext.getResources().getString(R.string.xinlvbuqi),
					this.mContext.getResources().getString(R.string.fangchan),
					this.mContext.getResources().getString(R.string.shixingdanfa),
					this.mContext.getResources().getString(R.string.zanting),
					this.mContext.getResources().getString(R.string.loubo),

			};
		}
		// Fetched once here, changed in place by the sound toggle, and written back to the
		// application after each toggle.
		alarmSettingModel = LienBaseApplication.getInstance().getAlarmSettingModel();
	}

	public static String TAG = "AlarmAdapter";


	@Override
	public int getCount() {
		return alarmNames.length;
	}

	@Override
	public Object getItem(int position) {
		return alarmNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView == null)
		{
			// Inflated without a parent, so the layout root's own layout_ attributes are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_setting_item_layout, null);
			holder = new ViewHolder();
			holder.alarmSwitchBtn = (ImageView)convertView.findViewById(R.id.alarm_switch_btn);
			holder.alarmName = (TextView)convertView.findViewById(R.id.alarm_name);
			holder.iv_sound_state = (ImageView)convertView.findViewById(R.id.iv_sound_state);
			holder.tv_heart_rate = (TextView)convertView.findViewById(R.id.tv_heart_rate);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Reset on every bind because a recycled row keeps the visibility and alpha set for its
		// previous position; the branches below turn them back on only for specific rows.
		holder.tv_heart_rate.setVisibility(View.GONE);
		holder.alarmSwitchBtn.setImageAlpha(255);
		holder.alarmName.setText(alarmNames[position]);
		// A true entry shows the btn_h_open image and the sound icon. A false entry shows
		// btn_close and hides the sound icon while keeping its space.
		if(isOff[position])
		{
			holder.alarmSwitchBtn.setImageResource(R.drawable.btn_h_open);
			holder.iv_sound_state.setVisibility(View.VISIBLE);

		}else
		{
			holder.alarmSwitchBtn.setImageResource(R.drawable.btn_close);
			holder.iv_sound_state.setVisibility(View.INVISIBLE);
		}
		// Set before the mode checks so the check below can clear it again for rows that must not
		// change.
		holder.alarmSwitchBtn.setOnClickListener(new SwitchListener(position,holder.alarmSwitchBtn));
		if(PrefsHelper.isVip(mContext)){
			// In this mode rows 0 and 1 are drawn at alpha 90 and lose their click listener, so
			// their switch cannot be toggled.
			if(position == 0 ||position == 1 ){
				//停搏，室速不让用户编辑
				holder.alarmSwitchBtn.setImageAlpha(90);
				holder.alarmSwitchBtn.setOnClickListener(null);
			}
			
			// The first of the two heart-rate rows shows getHeartRateMax and the second shows
			// getHeartRateMin. In this mode they are rows 2 and 3; in the other mode they are rows
			// 0 and 1.
			if(position == 2 || position == 3){
				holder.tv_heart_rate.setVisibility(View.VISIBLE);
				if(position == 2){
					holder.tv_heart_rate.setText(String.valueOf(LienBaseApplication.getInstance().getHeartRateMax()));
				}else if(position == 3){
					holder.tv_heart_rate.setText(String.valueOf(LienBaseApplication.getInstance().getHeartRateMin()));
				}
			}
		}else{
			if(position == 0 ||position == 1 ){
				holder.tv_heart_rate.setVisibility(View.VISIBLE);
				if(position == 0 ){
					holder.tv_heart_rate.setText(String.valueOf(LienBaseApplication.getInstance().getHeartRateMax()));
				}else if(position == 1){
					holder.tv_heart_rate.setText(String.valueOf(LienBaseApplication.getInstance().getHeartRateMin()));
				}
			}
		}
		// The sound image mirrors the voice flag stored for this position in alarmSettingModel.
		if( AlarmUtils.isVoiceEnabled(alarmSettingModel,position)){
			holder.iv_sound_state.setImageResource(R.drawable.ic_sound_open);
		}else{
			holder.iv_sound_state.setImageResource(R.drawable.ic_sound_close);
		}
		holder.iv_sound_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean soundOpen = AlarmUtils.isVoiceEnabled(alarmSettingModel, position);
				Log.i(TAG,"current alarm:"+position+",isSoundOpen:"+soundOpen);
				if(soundOpen){
					//关掉
					AlarmUtils.toggleVoice(alarmSettingModel,position);
				}else{
					//打开
					AlarmUtils.toggleVoice(alarmSettingModel,position);
				}
				// Stores the changed model back on the application, then redraws so the icon image
				// follows the new flag.
				LienBaseApplication.getInstance().setAlarmSettingModel(alarmSettingModel);
				notifyDataSetChanged();

			}
		});
		return convertView;
	}

	class ViewHolder{
		ImageView alarmSwitchBtn;
		ImageView iv_sound_state;
		ImageView iv_edit;
		TextView alarmName;
		TextView tv_heart_rate;
	}  

	/**
	 * Binds one row's position and switch image; getView creates a fresh listener on every call.
	 */
	class SwitchListener implements View.OnClickListener{

		private ImageView isSwitchBtn;

		private int position;

		public SwitchListener(int position,ImageView isSwitchBtn){
			this.position = position;
			this.isSwitchBtn = isSwitchBtn;
		}

		@Override
		public void onClick(View v) {
			// Records the last row whose switch was tapped.
			currentPosition=position;
			if(v.getId()== R.id.alarm_switch_btn)
			{
				// Flips the row's state. For example, a true entry becomes false and shows
				// btn_close; the later notifyDataSetChanged rebinds all rows from isOff.
				if(isOff[currentPosition])
				{
					isSwitchBtn.setImageResource(R.drawable.btn_close);
					isOff[currentPosition]=false;
				}else
				{
					isSwitchBtn.setImageResource(R.drawable.btn_h_open);
					isOff[currentPosition]=true;
				}
				notifyDataSetChanged();
			}

		}

	}

}

/*
 * Shows a list of family requests, one row per AddUserModel, with a name, a verification text, a
 * round avatar and a status label on the button. Rows come from the list passed to the constructor
 * or to setUsers, and the adapter keeps that same list object as its backing data.
 * onCreateViewHolder stores the parent's Context in mContext, and onBindViewHolder then uses it
 * for the status colours, so binding relies on a holder having been created first, which is the
 * order RecyclerView uses. Tapping a row hands its AddUserModel to the OnListItemListener, but
 * only while that request is in status 1.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.service.ws.BasicService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/***
 *
 * 家人权限
 *
 */

public class NewFamillyAdapter extends RecyclerView.Adapter<NewFamillyAdapter.ViewHolder> {
    /**
     * The same list object the caller passed in, not a copy, so getItemCount always reads its
     * current size.
     */
    private List<AddUserModel> mValues;
    /**
     * Set from the parent in onCreateViewHolder and used only to resolve the button colours while
     * binding.
     */
    private Context mContext;
    OnListItemListener mListener;

    public NewFamillyAdapter(List<AddUserModel> items, OnListItemListener mListener) {
        this.mValues = items;
        this.mListener = mListener;
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Replaces the list reference and redraws every row; like the constructor's list it must not
     * be null, because getItemCount calls size on it.
     */
    public void setUsers(List<AddUserModel> mValues){
        this.mValues=mValues;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder , int position) {

        // Stored on the holder so the click listener passes on the model this row currently shows.
        holder.mItem = mValues.get(position);

        holder.familly_user_name.setText(mValues.get(position).fullName);

        String number = mValues.get(position).verificationInfo;

        // An empty or null verificationInfo is replaced by text saying the person asks to add the
        // user as family.
        if (TextUtils.isEmpty(number))
            number = "请求添加您为家人";

        holder.familly_user_number.setText(number);

        // With an image path, the avatar loads from BasicService.URL followed by the path, so a
        // path "a.png" requests URL + "a.png", cached in memory and on disk; the default head
        // image is shown while loading, on failure, and when there is no path.
        if (!TextUtils.isEmpty(mValues.get(position).imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_head_img)//设置从网络下载时显示的图片
                    .showImageForEmptyUri(R.mipmap.default_head_img)//未指定url为空时显示的图片
                    .showImageOnFail(R.mipmap.default_head_img)//载入失败时显示的图片
                    .cacheInMemory(true)//是否缓存到内存
                    .cacheOnDisk(true)//是否缓存到硬盘
                    .displayer(new RoundedBitmapDisplayer(120))  //设置圆角时用，从网络加载的图片也可以设置圆角
                    .build();
            String imageUrl = mValues.get(position).imagepath;
            Log.e("imageUrl====", imageUrl);
            ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, holder.iv_head, options);
        } else {
            holder.iv_head.setImageResource(R.mipmap.default_head_img);
        }

        // status is a String parsed to an int. Status 1 shows "view" in the unauthorized colour,
        // and 2, 3 and 4 show added, rejected and cancelled in the authorized colour. Any other
        // value leaves the button text and colour as a recycled holder last drew them.
        final int status = Integer.valueOf(mValues.get(position).status);
        if (status == 1) { // 未授权
            holder.add_familly_btn.setText("查看");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_unauthorized));
        }else if (status == 2) {   // 已授权
            holder.add_familly_btn.setText("已添加");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        }else if (status == 3) {   // 已拒绝
            holder.add_familly_btn.setText("已拒绝");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        }else if (status == 4) {   // 已取消
            holder.add_familly_btn.setText("已取消");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        }


        // 跳转到家人信息
        holder.rl_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // status is captured per bind, so only requests still waiting ("查看") open the
                // agree screen.
                if (status == 1) {
                    mListener.onItemClick(holder.mItem);
                }
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item , parent , false);
        return new ViewHolder(view);
    }

    /**
     * Receives the model of a tapped row whose status was 1 when it was bound.
     */
    public interface OnListItemListener{
        void onItemClick(AddUserModel user);
    }


    /**
     * Holds the row's views, looked up once from user_item, plus mItem, the model currently bound
     * to the row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iv_head;
        public final TextView familly_user_name;
        public final TextView familly_user_number;
        public final TextView add_familly_btn;
        public final View mView;
        public final RelativeLayout rl_info;
        public AddUserModel mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            iv_head = view.findViewById(R.id.iv_head);
            familly_user_name = view.findViewById(R.id.familly_user_name);
            familly_user_number = view.findViewById(R.id.familly_user_number);
            add_familly_btn = view.findViewById(R.id.add_familly_btn);
            rl_info = view.findViewById(R.id.rl_info);
        }

        @Override
        public String toString() {
            // Appends the displayed name in quotes to the default holder description.
            return super.toString() + " '" + familly_user_name.getText() + "'";
        }
    }
}

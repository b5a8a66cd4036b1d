/*
 * Shows family members from a list of UserModel. Each row has a name, an avatar loaded from a
 * server path or a default image, and a delete icon. The list passed to the constructor is the
 * backing list: removeByPosition edits it, and setFamillyList only triggers a redraw of it. Taps
 * on the row body go to OnFamillyDetailListener with the bound item. Taps on the delete icon go to
 * OnListFragmentInteractionListener with the item and its position at bind time.
 */
package com.obvifen.ui.adapter;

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
import com.obvifen.model.UserModel;
import com.obvifen.service.ws.BasicService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link UserModel}.
 */
public class MyFamillyRecyclerViewAdapter extends RecyclerView.Adapter<MyFamillyRecyclerViewAdapter.ViewHolder>
    {
    public static final String TAG = "FamilyAdapter";
    private List<UserModel> mValues;
    /**
     * Delete-icon callback; when it is null, delete taps do nothing, and the same holds for
     * mDetailListener on row taps.
     */
    final OnListFragmentInteractionListener mListener;
     OnFamillyDetailListener mDetailListener;
    public MyFamillyRecyclerViewAdapter(List<UserModel> items
            , OnListFragmentInteractionListener listener
            , OnFamillyDetailListener detailListener) {
        mValues = items;
        mListener = listener;
        mDetailListener = detailListener;
    }

    @Override
    public int getItemCount() {
        Log.i(TAG,"item count ="+mValues.size());
        return mValues.size();
    }

    public void removeByPosition(int position){
        Log.i(TAG,position+"removeByPosition before "+mValues.size());
        // Removes by index, so position must be in range. The full refresh then rebinds every row,
        // which also renews the positions captured by the delete listeners.
        mValues.remove(position);
        Log.i(TAG,position+"removeByPosition after "+mValues.size());
        notifyDataSetChanged();
    }
    public void setFamillyList(List<UserModel> userModels){
        // The argument is used only for its size in the log. Rows are redrawn from the list given
        // to the constructor, so the caller must have changed that list itself.
        Log.i(TAG,"数据改变，刷新适配器"+userModels.size());
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder,position="+position+","+mValues.get(position).fullName);

        holder.mItem = mValues.get(position);
        holder.tv_name.setText(mValues.get(position).fullName);
        // A non-empty imagepath is appended to BasicService.URL to form the image address. An
        // empty or null path sets the default head image directly, which also replaces any avatar
        // left over in a recycled holder.
        if(!TextUtils.isEmpty(mValues.get(position).imagepath)){
            DisplayImageOptions options;
            // The default head image is shown while loading, for an empty URI and on failure.
            // Images are cached in memory and on disk, and RoundedBitmapDisplayer rounds the
            // corners with a radius of 120 pixels.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img).cacheInMemory(true)
                    .cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(120))//设置为圆形
                    .build();
            String imagepath = mValues.get(position).imagepath;
            Log.e("imageUrl====",imagepath);
            ImageLoader.getInstance().displayImage(BasicService.URL + imagepath,holder.iv_head,options);
        }else{
            holder.iv_head.setImageResource(R.mipmap.default_head_img);
        }


        holder.rl_familly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mDetailListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mDetailListener.onClick(holder.mItem);
                }
            }
        });
        // The position passed on is the one captured when the row was bound, not one read again at
        // tap time.
        holder.iv_delet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem,position);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_familly, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holds the row's views and, in mItem, the model bound last; the detail listener reads mItem
     * at tap time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tv_name;
        public UserModel mItem;
        public final ImageView iv_head;
        public RelativeLayout rl_familly;

        public final ImageView iv_delet;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            iv_head =  view.findViewById(R.id.iv_user_head);
            iv_delet = view.findViewById(R.id.iv_delet);

            tv_name = view.findViewById(R.id.tv_name);
            rl_familly = view.findViewById(R.id.rl_familly);
        }

        @Override
        public String toString() {
            // Appends the name currently shown, in quotes, to the base description.
            return super.toString() + " '" + tv_name.getText() + "'";
        }
    }
     public interface OnFamillyDetailListener {
        void onClick(UserModel item);
    }
     public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(UserModel item, int position);
    }
}

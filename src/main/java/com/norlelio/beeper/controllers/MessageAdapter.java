/*
 * Adapts a list of Message objects to a RecyclerView, each row showing its title and formatted
 * update date. The owner pushes data through updateList, which copies it into the adapter's own
 * list and redraws all rows. Each ViewHolder sends the adapter position of a clicked row to the
 * AdapterCallBack given to the constructor. The no-argument constructor leaves the item layout at
 * 0 and the callback null.
 */
package com.norlelio.beeper.controllers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelio.beeper.R;
import com.norlelio.beeper.models.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder>{

    private static final String TAG = MessageAdapter.class.getSimpleName();

    /**
     * The adapter's own list; updateList clears and refills it, so the caller's list object is
     * never stored here.
     */
    private List<Message> mMessageList = new ArrayList<>();
    private Context mContext;
    private int mItemLayout;
    private AdapterCallBack mAdapterCallBack;

    public MessageAdapter() {}

    public MessageAdapter(Context context, int itemResourceId, AdapterCallBack adapterCallBack) {
        mContext = context;
        mItemLayout = itemResourceId;
        mAdapterCallBack = adapterCallBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(mItemLayout, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only rows after the first show the divider.
        holder.vDivider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.tvTitle.setText(mMessageList.get(position).getTitle());
        // Locale.ENGLISH fixes English month names and the AM/PM marker; the pattern gives
        // abbreviated month, unpadded day and 12-hour time without year or seconds.
        holder.tvUpdateDate.setText(new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(mMessageList.get(position).getUpdatedDate()));
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * Updates message list with new list
     */
    public void updateList(List<Message> messageList) {
        // messageList must not be null; the list is cleared first, so a null would leave it empty
        // before addAll throws.
        mMessageList.clear();
        mMessageList.addAll(messageList);
        // Redraws every row, with no per-item change animations.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView tvTitle;
        private TextView tvUpdateDate;
        private View vDivider;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
            tvUpdateDate = itemView.findViewById(R.id.update_date);
            vDivider = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects the latest data in the adapter.
            mAdapterCallBack.adapterOnClick(getAdapterPosition());
        }
    }

    /**
     * Callback to pass the clicked position from this adapter to its owner
     */
    public interface AdapterCallBack {
        void adapterOnClick(int adapterPosition);
    }
}

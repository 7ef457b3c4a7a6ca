/*
 * Feeds a message list to a ListView: the count and the items come straight from the list passed
 * in, and each row shows one RogMessage's direction and text. The list is held by reference, so
 * the owner adds to it and calls notifyDataSetChanged to refresh the rows.
 */
package com.ralsatra.btsppserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RogMessageAdapter extends BaseAdapter {
    Context mContext = null;
    LayoutInflater mLayoutInflater = null;
    ArrayList<RogMessage> mMessages;

    public RogMessageAdapter(Context context, ArrayList<RogMessage> messages) {
        mContext = context;
        mMessages = messages;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever a new message is inserted at index
        // 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not used.
        View view =  mLayoutInflater.inflate(R.layout.message_list, null);

        TextView tvDirection = view.findViewById(R.id.tv_message_direction);
        TextView tvMessage = view.findViewById(R.id.tv_message);

        tvDirection.setText(mMessages.get(position).getDirection());
        tvMessage.setText(mMessages.get(position).getMessage());

        return view;
    }

}

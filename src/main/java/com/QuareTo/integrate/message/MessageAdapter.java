/*
 * Backs the message ListView straight from the caller's list, which it keeps rather than copies,
 * so changes to that list show once the adapter is notified. Each row is a single TextView.
 */
package com.QuareTo.integrate.message;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the room's messages a row each: the sender's name and the content, or the content alone
 * when the name is empty.
 */
public class MessageAdapter extends BaseAdapter {
    private Context context;
    private List<Message> messageList;

    public MessageAdapter(Context context, List<Message> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only a new one gets the white text and the padding.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(8, 4, 8, 4);
        }
        Message message = messageList.get(position);
        // A null content prints "null", and a user or a list prints its toString.
        String content = String.valueOf(message.getContent());
        // Name and content are joined by a full-width colon, e.g. name "v1" and content "hi" show
        // "v1：hi".
        textView.setText(TextUtils.isEmpty(message.getName()) ? content : message.getName() + "：" + content);
        return textView;
    }
}

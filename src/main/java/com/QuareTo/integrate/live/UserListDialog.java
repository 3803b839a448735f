/*
 * Shows a centered, cancelable popup listing live-stream users, each row with an avatar image and
 * a name. The constructor inflates the layout, wires the ListView to an inner adapter and sizes
 * the window from the screen's pixel metrics. Callers then pass data through setLiveUserList,
 * which refills the list the adapter reads and refreshes the rows.
 */
package com.QuareTo.integrate.live;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PanGuDangJian.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class UserListDialog extends Dialog {


    private View rootView;

    protected ListView listView;

    private ListAdapter adapter;

    private List<LiveUser> liveUserList;


    public UserListDialog(@NonNull Context context) {
        super(context, R.style.LoadingStyle);
        init();
    }

    private void init() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list, null);
        initView(rootView);
        setContentView(rootView);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Width is three quarters of the screen width, with the division done first: for a
        // 1080-pixel-wide screen, 1080/4 = 270, and 270*3 = 810.
        attributes.width = getWidth(getContext())/4*3;
        // Height is half the screen height, so a 1920-pixel-high screen gives 960.
        attributes.height = getHeight(getContext())/2;
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void initView(View rootView) {
        listView = rootView.findViewById(R.id.list_view);
        // The list is created before the adapter is attached, because getCount reads its size as
        // soon as the ListView queries the adapter.
        liveUserList = new ArrayList<>();
        adapter = new ListAdapter();
        listView.setAdapter(adapter);

    }

    public int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public void setLiveUserList(List<LiveUser> userBeans) {
        if (liveUserList == null) {
            liveUserList = new ArrayList<>();
        }
        // The same list instance the adapter reads is cleared and refilled, so earlier users are
        // replaced rather than appended to. The notify call then makes the ListView redraw its
        // rows.
        liveUserList.clear();
        liveUserList.addAll(userBeans);
        adapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return liveUserList.size();
        }

        @Override
        public Object getItem(int position) {
            return liveUserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A row is inflated only when none is passed in, and its holder is
            // stored as the tag so a reused row skips the view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (!TextUtils.isEmpty(liveUserList.get(position).getIcon())) {
                holder.imageHead.setImageURI(liveUserList.get(position).getIcon());
            } else {
                // A null URI clears any avatar left from the user this recycled row showed before.
                holder.imageHead.setImageURI((String) null);
            }
            holder.textName.setText(liveUserList.get(position).getName());
            return convertView;
        }


        class ViewHolder {
            protected SimpleDraweeView imageHead;

            protected TextView textName;


            ViewHolder(View convertView) {
                initView(convertView);
            }

            private void initView(View convertView) {
                imageHead = convertView.findViewById(R.id.image_head);
                textName = convertView.findViewById(R.id.text_name);

            }

        }
    }
}

/*
 * Shows the list of boxes and marks as selected the one whose edgeNo equals the app-wide
 * App.selectBoxDeviceNo. Tapping the image of an unselected box makes it the selection: MQTT
 * topics are unsubscribed, the global value is changed and saved under "select_box", every row is
 * redrawn, and a local CHANGE_BOX_ACTION broadcast carries the new box's status. The list
 * reference set through setList is the one that binding and the item count read.
 */
package com.app.ral.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;

import java.util.List;

public class MoreBoxAdapter extends BaseViewAdapter {
    /**
     * Null until setList is called; getItemCount reports 0 in that case, so onBindViewHolder is
     * never asked to read a null list.
     */
    private List<BoxBean> list;

    public MoreBoxAdapter(@NonNull Context context) {
        super(context);
    }


    /**
     * Stores the caller's list reference and redraws every row, so later changes to that list show
     * on the next redraw.
     */
    public void setList(List<BoxBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MoreBoxViewHolder(context, this,
                View.inflate(context, R.layout.more_box_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class MoreBoxViewHolder extends BaseViewHolder {

        private ImageView changebox_img;
        private TextView box_title_tv;
        private TextView box_connect_tv;
        private ImageView box_connect_img;

        public MoreBoxViewHolder(Context context, BaseViewAdapter adapter, View view) {
            super(context, adapter, view);
            changebox_img = getView(view, R.id.changebox_img);
            box_title_tv = getView(view, R.id.box_title_tv);
            box_connect_tv = getView(view, R.id.box_connect_tv);
            box_connect_img = getView(view, R.id.box_connect_img);
        }

        @Override
        public void refreshUi(int position, BaseBean viewBean) {
            super.refreshUi(position, viewBean);
            BoxBean itemBean = (BoxBean) viewBean;
            // Compared from the bean's side, so a null App.selectBoxDeviceNo leaves every row
            // unselected.
            boolean selected = itemBean.edgeNo.equals(App.selectBoxDeviceNo);
            changebox_img.setBackgroundResource(selected ? R.mipmap.icon_box_sel : R.mipmap.icon_box_unsel);
            box_title_tv.setText(itemBean.name);
            box_connect_tv.setText(selected ? R.string.box_connect_status_on : R.string.box_connect_status_off);
            box_connect_img.setBackgroundResource(selected ? R.drawable.mode_on : R.drawable.mode_off);

            // The listener is set again on each bind, so the itemBean it captures always belongs
            // to the row's current position.
            changebox_img.setOnClickListener(view -> {
                // Checked again at click time because the selection may have changed since this
                // row was bound; tapping the box that is already selected does nothing.
                if (!itemBean.edgeNo.equals(App.selectBoxDeviceNo)) {
                    // Runs while App.selectBoxDeviceNo still holds the previous box.
                    MqttBiz.getInstance().unSubscribeTopics();
                    App.selectBoxDeviceNo = itemBean.edgeNo;
                    // Same "select_box" key that SettingActivity clears on logout.
                    SharedPrefUtils.saveData(MoreBoxAdapter.this.context, "select_box", App.selectBoxDeviceNo);
                    // Redraws all rows so the previously selected row loses its highlight.
                    notifyDataSetChanged();
                    // Sent through LocalBroadcastManager, so only receivers in this app process
                    // get it.
                    LocalBroadcastManager.getInstance(MoreBoxAdapter.this.context).sendBroadcast(new Intent("com.app.ral.CHANGE_BOX_ACTION").putExtra("status",itemBean.status));
                }
            });
        }
    }
}

/*
 * Shows one device's properties as a list and keeps their values current. initViews reads the
 * device number; initListeners fetches the property definitions, sets the title, then fetches the
 * current status, whose values are merged into those properties before a SmartHomeAdapter is
 * installed. MQTT replies and reports for this device update matching property values and redraw
 * only the affected visible row, and a reconnect event fetches the status again.
 */
package com.app.ral.room;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeAdapter;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartHomeDetailActivity extends CBaseActivity {
    private DeviceBean deviceBean;
    private String deviceNo;
    private ListView listView;

    @Override
    public int getContentView() {
        return R.layout.smarthome_detail_layout;
    }

    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        listView = findViewById(R.id.listView);
        View view = View.inflate(this, R.layout.listview_footer, null);
        listView.addFooterView(view);
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initListeners() {
        // Status is fetched only after the definitions arrive with code 0, because asyncInitView
        // needs deviceBean and returns without it.
        SmartHomeBiz.getDeviceProperties(this, deviceNo, (code, msg, datas) -> {
            if (code == 0){
                deviceBean = datas;
                ((TextView) findViewById(R.id.title_tv)).setText(deviceBean.name);
                getDeviceStatus();
            }else
                Log.e("property", "get device->" + deviceNo + " properties failured");
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * After a reconnect the full status is fetched again, so values missed while disconnected are
     * restored; any failure is only logged.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent event) {
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                getDeviceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            Object object = event.getData();
            if (object != null) {
                MQTTMsgBean data = (MQTTMsgBean) object;
                // Only property replies and reports for this activity's device, with a properties
                // map, get through; all other messages are ignored.
                if (!data.topic.endsWith("/properties/write/reply") && !data.topic.endsWith("/properties/report")) {
                    return;
                }
                if (!deviceNo.equals(data.deviceId)) {
                    return;
                }
                if (data.properties == null) {
                    return;
                }
                // Each reported key is matched against the property ids by linear search, and only
                // the first match is updated; keys with no matching property are ignored.
                for (Map.Entry<String, Object> entry : data.properties.entrySet()) {
                    for (int i = 0; i < deviceBean.properties.size(); i++) {
                        final PropertyBean property = deviceBean.properties.get(i);
                        if (entry.getKey().equals(property.id)) {
                            property.value = entry.getValue();
                            System.out.println("sh onMessageEvent");
                            int finalI = i;
                            // This handler runs on a background thread, so the row redraw is
                            // posted to the UI thread.
                            runOnUiThread(() -> {
                                    notifyDataSetChanged(listView, finalI + 1);
                                }
                            );
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDeviceStatus() {
        new Thread(() -> {
            SmartHomeBiz.getDeviceStatus(this, deviceNo, (code, msg, data) -> {
                if (code == 0){
                    asyncInitView(data);
                }else
                    Log.e("status", "get device->" + deviceNo + " status failured");
            });
        }).start();
    }

    /**
     * Reported values overwrite the property values, a missing or null value keeps the old one,
     * and a new adapter is then installed and the list resized.
     */
    private void asyncInitView(final StatusBean data) {
        if (deviceBean == null) {
            return;
        }
        for (PropertyBean property : deviceBean.properties) {
            Object value = data.properties.get(property.id);
            if (value != null) {
                property.value = value;
            }
        }

        SmartHomeAdapter adapter = new SmartHomeAdapter(SmartHomeDetailActivity.this, R.id.text, deviceBean.properties);
        adapter.setImageUrl(deviceBean.icon);
        adapter.setDeviceNo(deviceNo);
        listView.setAdapter(adapter);
        fixListViewHeight(listView);
    }

    /**
     * Rows outside the visible range need no work, since getView binds the updated value when they
     * scroll in. A visible row is rebound into its existing child view, whose index counts from
     * the first visible row: with first visible 2 and itemPos 4, child 2 is reused.
     */
    public void notifyDataSetChanged(ListView listView, int itemPos) {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        if (itemPos < firstVisiblePos || itemPos > lastVisiblePos) {
            // 不可见范围内的直接更新数据
            return;
        } else {
            // 可见的需要重置更新
            View view = listView.getChildAt(itemPos - firstVisiblePos);
            listView.getAdapter().getView(itemPos, view, listView);
        }
    }

    /**
     * Passing 0 to measure means an UNSPECIFIED spec for both sides, so each row reports its
     * natural height. After addFooterView, getAdapter returns the wrapping adapter, so the footer
     * row is counted too. Example: three rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304
     * px.
     */
    private void fixListViewHeight(ListView listView) {

        // 如果没有设置数据适配器，则ListView没有子项，返回
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            // listAdapter.getCount()返回数据项的数目
            View listViewItem = listAdapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listViewItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}

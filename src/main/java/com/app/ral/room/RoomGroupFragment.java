/*
 * Page of devices grouped by area. The owner sets areaMap, and refreshList rebuilds the whole list
 * from it, sorted by area name, with one header for each area and one row for each device. Two
 * things trigger a rebuild: the refresh listener set on each item and the local update_areagroup
 * broadcast. Tapping a row opens the room or smart home detail screen. onDestroyView unregisters
 * the receiver and clears the listeners.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One page of RoomFragment: the group's devices under their area names.
 */
public class RoomGroupFragment extends BaseFragment {
    /**
     * Set by the owner; null leaves the page empty. The beans are shared with the owner, so both
     * sides see their fields and listeners.
     */
    public Map<String, List<AreaGroupBean>> areaMap;
    private LinearLayout group_list;

    @Override
    public int getContentView() {
        return R.layout.room_group_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        group_list = getView(R.id.group_list);
        refreshList();
        // Registered after the first refreshList, so the page is drawn once even if no broadcast
        // comes; onDestroyView removes it again.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter(requireActivity().getPackageName() + ".update_areagroup"));
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    private void refreshList() {
        group_list.removeAllViews();
        if (areaMap == null) {
            return;
        }
        int padding = Utils.dip2px(requireActivity(), 10);
        // A TreeMap copy orders the areas by key, e.g. areas B, A, C show as A, B, C whatever the
        // order of areaMap.
        for (Map.Entry<String, List<AreaGroupBean>> entry : new TreeMap<>(areaMap).entrySet()) {
            TextView area_tv = new TextView(getActivity());
            area_tv.setText(entry.getKey());
            area_tv.setPadding(padding, padding, padding, 0);
            group_list.addView(area_tv);
            for (AreaGroupBean item : entry.getValue()) {
                View row = View.inflate(getActivity(), R.layout.room_item, null);
                refreshItem(row, item);
                // RoomFragment's MQTT updates redraw the page through this listener (a room can have two rows).
                item.itemRefreshListener = bean -> refreshList();
                row.setOnClickListener(v -> {
                    // Only the type "room" opens RoomDetailActivity with deviceId; any other type,
                    // null included, opens SmartHomeDetailActivity with deviceNo.
                    if ("room".equals(item.type)) {
                        startActivity(new Intent(getActivity(), RoomDetailActivity.class).putExtra("deviceId", item.deviceId));
                    } else {
                        startActivity(new Intent(getActivity(), SmartHomeDetailActivity.class).putExtra("deviceNo", item.deviceNo));
                    }
                });
                group_list.addView(row);
            }
        }
    }

    private void refreshItem(View row, AreaGroupBean item) {
        ((TextView) row.findViewById(R.id.room_name_tv)).setText(item.name);
        ((TextView) row.findViewById(R.id.room_power_tv)).setText(Boolean.TRUE.equals(item.power) ? "开启" : "关闭");
        ((TextView) row.findViewById(R.id.room_temp_tv)).setText(item.temperature == null ? "" : item.temperature + "℃");
        ((TextView) row.findViewById(R.id.room_humidity_tv)).setText(item.humidity == null ? "" : item.humidity + "%");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
        // Without a listener RoomFragment falls back to the update_areagroup broadcast.
        if (areaMap != null) {
            for (List<AreaGroupBean> items : areaMap.values()) {
                for (AreaGroupBean item : items) {
                    item.itemRefreshListener = null;
                }
            }
        }
    }
}

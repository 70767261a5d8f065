/*
 * Shows the area groups of the selected box as tabs over a pager, with one RoomGroupFragment page
 * per group, and keeps each area's live state in step with MQTT messages. onViewCreated registers
 * with EventBus, loads the groups, and listens for a local box-change broadcast that reloads them.
 * refreshData fetches on a background thread and rebuilds the adapter and tabs on the UI thread.
 * Message handlers look up the AreaGroupBean in BoxBiz.allAreaMap by device id, update it, and
 * then either call its refresh listener or send an update broadcast. onDestroy undoes both
 * registrations.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.MoreRoomPop;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomFragment extends BaseFragment {
    private XTabLayout tabs;
    private ViewPager viewpager;
    private FragmentAdapter fragmentAdapter;
    /**
     * Null until the first load delivers data; it supplies the adapter's count, titles and pages
     * and the popup's items, and each load replaces it on the UI thread.
     */
    private List<AreaGroupBean> mlist;
    private MoreRoomPop moreRoomPop;
    /**
     * Lets only one load run at a time: false while a request is pending, and set back to true
     * only inside the request's callback.
     */
    private boolean isComplate = true;

    @Override
    public int getContentView() {
        return R.layout.room_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = getView(R.id.tabs);
        View morerom_btn = getView(R.id.morerom_btn);
        viewpager = getView(R.id.viewpager);
        EventBus.getDefault().register(this);
        // The popup is rebuilt on each click from the current list, so its item positions match
        // the tab positions, and a choice scrolls the pager to that same index.
        morerom_btn.setOnClickListener(v -> {
            if (mlist == null || mlist.isEmpty())
                return;

            moreRoomPop = new MoreRoomPop(getActivity(), mlist).setItemSelectListener(position -> viewpager.setCurrentItem(position, true));
            moreRoomPop.showAsDropDown(v, Utils.dip2px(requireActivity(), 120), Utils.dip2px(requireActivity(), 7));
        });

        // The load starts before the box-change receiver is registered, so a broadcast sent before
        // registration does not reach this fragment.
        refreshData();
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(changeBoxReceiver, new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    /**
     * Reads App.selectBoxDeviceNo when the request is made, so after a box change the reload
     * fetches groups for the new box. Calls made while a load is pending are dropped, not queued.
     */
    public void refreshData() {
        if (!isComplate)
            return;

        isComplate = false;
        new Thread(() -> {
            // The callback's code is not checked; whatever data arrives becomes mlist, and null
            // data gives a count of zero and an empty pager.
            BoxBiz.getAreaGroupList(getActivity(), App.selectBoxDeviceNo, (code, msg, data) -> {
                System.out.println("roomFragment refreshData");
                isComplate = true;
                // The callback's thread is not assumed to be the UI thread, so mlist and the
                // adapter swap are posted together. The flag is already true by then, so another
                // load may start before this rebuild runs. A fragment left meanwhile skips both.
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> {
                    mlist = data;
                    // A fresh adapter on the child fragment manager drops pages that were built
                    // from the old list.
                    fragmentAdapter = new FragmentAdapter(getChildFragmentManager());
                    viewpager.setAdapter(fragmentAdapter);
                    // The tabs are rebuilt from getPageTitle, so their order follows mlist.
                    tabs.setupWithViewPager(viewpager);
                });
            });
        }).start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // viewpager刷新
        if (!hidden && (mlist == null || mlist.isEmpty())) {
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // requireActivity throws when the fragment is no longer attached, so both unregistrations
        // sit inside the catch, and any failure is only logged.
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(changeBoxReceiver);
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for the local box-change action registered in onViewCreated and reloads the groups;
     * the guard in refreshData drops it if a load is already pending.
     */
    BroadcastReceiver changeBoxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    /**
     * Reads an MQTTMsgBean from the "data" extra and applies it to the matching area, including
     * online/offline state, which onMessageEvent does not handle.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            Serializable serializableExtra = intent.getSerializableExtra("data");
            if (serializableExtra == null) {
                return;
            }

            MQTTMsgBean data = (MQTTMsgBean) serializableExtra;
            // Only topics that contain the selected box's number are applied here, and the area
            // must already exist in allAreaMap under the message's device id.
            if (!TextUtils.isEmpty(data.topic) && data.topic.contains(App.selectBoxDeviceNo)) {
                AreaGroupBean area = BoxBiz.allAreaMap.get(data.deviceId);
                if (area != null) {
                    try {
                        // The topic suffix picks the update: online and offline set power
                        // outright, a write reply sets power only when switch is present, and a
                        // report updates each of switch, temperature and humidity that it carries.
                        if (data.topic.endsWith("/online")) {
                            area.power = true;
                        } else if (data.topic.endsWith("/offline")) {
                            area.power = false;
                        } else if (data.topic.endsWith("/properties/write/reply")) {
                            if (data.properties.get("switch") != null) {
                                area.power = (Boolean) data.properties.get("switch");
                            }
                        } else if (data.topic.endsWith("/properties/report")) {
                            // The ternary maps a missing key to "" so isEmpty skips it; for
                            // example {"temperature": 23.5} stores "23.5" while power and humidity
                            // stay unchanged.
                            if (!TextUtils.isEmpty(String.valueOf(data.properties.get("switch") == null ? "" : data.properties.get("switch")))) {
                                area.power = (Boolean) data.properties.get("switch");
                            }
                            if (!TextUtils.isEmpty(String.valueOf(data.properties.get("temperature") == null ? "" : data.properties.get("temperature")))) {
                                area.temperature = String.valueOf(data.properties.get("temperature"));
                            }
                            if (!TextUtils.isEmpty(String.valueOf(data.properties.get("humidity") == null ? "" : data.properties.get("humidity")))) {
                                area.humidity = String.valueOf(data.properties.get("humidity"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An area bound to a row refreshes that row directly; otherwise a
                    // package-prefixed update_areagroup broadcast goes out for other listeners.
                    if (area.itemRefreshListener != null) {
                        area.itemRefreshListener.onItemRefresh(area);
                    } else {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(getActivity().getPackageName() + ".update_areagroup"));
                    }
                }
            }
        }
    };

    /**
     * ASYNC delivery runs on an EventBus background thread, so the row listener is posted to the
     * UI thread. Unlike receiver, there is no box-number filter and no online/offline case.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(MqttMsgEvent event) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Object object = event.getData();
        if (object != null) {
            MQTTMsgBean data = (MQTTMsgBean) object;
            if (!TextUtils.isEmpty(data.topic)) {
                AreaGroupBean area = BoxBiz.allAreaMap.get(data.deviceId);
                if (area != null) {
                    try {
                        if (data.topic.endsWith("/properties/write/reply")) {
                            if (data.properties.get("switch") != null) {
                                area.power = (Boolean) data.properties.get("switch");
                            }
                        } else if (data.topic.endsWith("/properties/report")) {
                            if (!TextUtils.isEmpty(String.valueOf(data.properties.get("switch") == null ? "" : data.properties.get("switch")))) {
                                area.power = (Boolean) data.properties.get("switch");
                            }
                            if (!TextUtils.isEmpty(String.valueOf(data.properties.get("temperature") == null ? "" : data.properties.get("temperature")))) {
                                area.temperature = String.valueOf(data.properties.get("temperature"));
                            }
                            if (!TextUtils.isEmpty(String.valueOf(data.properties.get("humidity") == null ? "" : data.properties.get("humidity")))) {
                                area.humidity = String.valueOf(data.properties.get("humidity"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    if (area.itemRefreshListener != null) {
                        activity.runOnUiThread(() -> area.itemRefreshListener.onItemRefresh(area));
                    } else {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(activity.getPackageName() + ".update_areagroup"));
                    }
                    System.out.println("roomfragment onMessageEvent");
                }
            }
        }
    }

    /**
     * Reads mlist live rather than holding a copy; getCount guards against null, while getItem and
     * getPageTitle rely on the pager asking only for indexes below that count.
     */
    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            RoomGroupFragment fragment = new RoomGroupFragment();
            // The page gets the group's areaMap reference from the bean, not a copy.
            fragment.areaMap = mlist.get(i).areaMap;
            return fragment;
        }

        @Override
        public int getCount() {
            return mlist == null ? 0 : mlist.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mlist.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            //防止重新加载的Item存在，而没重新加载数据
            return POSITION_NONE;
        }
    }
}

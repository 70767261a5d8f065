/*
 * Drives the home screen for the selected box device: weather, a notice, an air-quality grid, a
 * mode strip, a wind-speed control with a spinning fan icon, scene and runtime switches, and a bar
 * chart of power use. The views are bound once in onViewCreated. refreshData then loads a
 * SystemStateBean, keeps it in systemState and draws every section from it. User actions send
 * commands through BoxBiz and change systemState only on a zero result code, or redraw from the
 * stored state on failure. MQTT events from EventBus keep systemState and the views current
 * afterwards, and the click and event handlers do nothing until a state has loaded.
 */
package com.app.ral.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ShapeTextview;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.home.adapter.AirQualityAdapter;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.notice.NoticeActivity;
import com.app.ral.room.XYMarkerViewEnerge;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreBoxDialog;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers with EventBus when its view is created and unregisters in onDestroy, so events can
 * arrive at any point between those two calls.
 */
public class HomeFragment extends BaseFragment {
    private TextView weather_tv;
    private ImageView temp_img;
    private TextView weather_desc_tv;
    private TextView local_tv;
    private TextView humidity_tv;
    private TextView pm_tv;
    private TextView air_tv;
    private ImageView runtime_switch_tv;
    private BarChart chart;
    private LinearLayout leftDegress_line;
    private TextView notice_tv;
    private RecyclerView mode_listview;
    private ModeAdapter modeAdapter;
    private TextView windspeed_tv;
    private ImageView windspeed_img;
    private SeekBar windspeed_seekbar;
    private AirQualityAdapter qualityAdapter;
    private TextView intelligent_mode_tv;
    private TextView leave_home_mode_tv;
    /**
     * Only one box dialog is kept at a time; a tap on the more-box icon dismisses any earlier one
     * before a new one is shown.
     */
    private MoreBoxDialog boxDialog;
    /**
     * Holds the open runtime dialog so runtime replies in onMessageEvent can update it; the
     * dismiss listener sets it back to null.
     */
    private RuntimeDialog runtimeDialog;
    private TextView runtime_tv;
    private TextView air_empty;
    private View energy_monitor_layout;
    private TextView todayenerggy_tv;
    private TextView more_energy;
    private ShapeTextview tv_day, tv_month, tv_year;
    /**
     * Gray marks the unselected year, month and day tabs, and dateSelColor below marks the
     * selected one.
     */
    private final int dateDefColor = Color.parseColor("#949494");
    private final int dateSelColor = Color.parseColor("#007AFF");

    /**
     * Last state given to refreshData, changed in place by successful commands and by MQTT events;
     * it stays null until the first load succeeds, and the handlers that read it check for that
     * first.
     */
    private SystemStateBean systemState;

    @Override
    public int getContentView() {
        return R.layout.home_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onMessageEvent can run from here on, but it returns early while systemState is still
        // null.
        EventBus.getDefault().register(this);
        ImageView logo_img = getView(R.id.logo_img);
        // With no saved logo, or an empty one, the bundled icon is shown; otherwise the saved
        // value is loaded, falling back to the same icon on error and sized to 236 by 78 dp.
        String appLogo = SharedPrefUtils.obtainData(getActivity(), "appLogo", null);
        if (TextUtils.isEmpty(appLogo)) {
            Glide.with(getActivity()).load(R.mipmap.icon_logo).into(logo_img);
        } else {
            Glide.with(getActivity()).load(appLogo)
                    .error(R.mipmap.icon_logo)
                    .override(Utils.dip2px(getActivity(), 236f), Utils.dip2px(getActivity(), 78f)).into(logo_img);
        }
        weather_tv = getView(R.id.weather_tv);
        weather_desc_tv = getView(R.id.weather_desc_tv);
        temp_img = getView(R.id.temp_img);
        local_tv = getView(R.id.local_tv);
        humidity_tv = getView(R.id.humidity_tv);
        pm_tv = getView(R.id.pm_tv);
        air_tv = getView(R.id.air_tv);
        runtime_switch_tv = getView(R.id.runtime_switch_tv);
        chart = getView(R.id.chart);
        // The chart gets a fixed 300 by 600 dp size here; setLeftDegressLine at the end of this
        // method spaces the scale labels from the chart's size.
        chart.getLayoutParams().height = Utils.dip2px(getActivity(), 300f);
        chart.getLayoutParams().width = Utils.dip2px(getActivity(), 600f);
        notice_tv = getView(R.id.notice_tv);
        mode_listview = getView(R.id.mode_listview);
        RecyclerView airinfo_listview = getView(R.id.airinfo_listview);
        View airinfo_layout = getView(R.id.airinfo_layout);
        airinfo_layout.getLayoutParams().height = Utils.dip2px(getActivity(), 155f);
        air_empty = getView(R.id.air_empty);

        mode_listview.getLayoutParams().height = Utils.dip2px(getActivity(), 90f);
        RecyclerViewLayout.setRecyclerViewHorizontal(getActivity(), mode_listview);
        modeAdapter = new ModeAdapter(getActivity());
        mode_listview.setAdapter(modeAdapter);
        mode_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                // Every mode item gets 15 dp of space on its right except the one at the last
                // index of MODE_TITLES, so the strip ends flush; with five titles, positions 0 to
                // 3 get the gap and position 4 gets none.
                outRect.right = position == RalConstData.MODE_TITLES.size() - 1 ? 0 : Utils.dip2px(requireActivity(), 15f);
            }
        });

        windspeed_tv = getView(R.id.windspeed_tv);
        windspeed_img = getView(R.id.windspeed_img);
        // Starts on the first wind-speed label with the fan spinning; resetWindSpeed later moves
        // both to the loaded fanSpeed.
        windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(0));
        windspeed_img.startAnimation(initAnim());
        windspeed_seekbar = getView(R.id.windspeed_seekbar);
        windspeed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a command; setProgress calls from resetWindSpeed also reach
                // this listener, but with fromUser false, so they are not sent back to the device.
                if (fromUser) {
                    // progress is used directly as an index into WIND_SPEED_VALUE here and
                    // WIND_SPEED_TEXT below, so both lists need an entry for every seekbar
                    // position.
                    BoxBiz.changeWindSpeed(getActivity(), App.selectBoxDeviceNo, RalConstData.WIND_SPEED_VALUE.get(progress), (code, msg, data) -> {
                        if (code == 0) {
                            windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(progress));
                            if (windspeed_img.getAnimation() != null) {
                                // A higher speed turns the fan faster: progress 0 gives 3000 ms a
                                // turn, 1 gives 2000 ms and 2 gives 1000 ms.
                                windspeed_img.getAnimation().setDuration((3 - progress) * 1000L);
                            }
                        } else {
                            // If the device rejects the change, the seekbar, label and spin rate
                            // go back to the last confirmed fanSpeed, if a state has loaded.
                            resetWindSpeed(systemState == null ? null : systemState.fanSpeed);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        airinfo_listview.setNestedScrollingEnabled(false);
        // The air-quality list is laid out as a grid of three columns, and nested scrolling is off
        // so it moves with the page.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), airinfo_listview, 3);//空气质量
        airinfo_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                int itemCount = parent.getAdapter().getItemCount();
                // The last two items get no top or bottom space and all others get 5 dp above and
                // 20 dp below; with six items, positions 0 to 3 are padded and 4 and 5 are not.
                outRect.top = position < itemCount - 2 ? Utils.dip2px(requireActivity(), 5f) : 0;
                outRect.bottom = position < itemCount - 2 ? Utils.dip2px(requireActivity(), 20f) : 0;
            }
        });
        qualityAdapter = new AirQualityAdapter(getActivity());
        airinfo_listview.setAdapter(qualityAdapter);

        intelligent_mode_tv = getView(R.id.intelligent_mode_tv);
        leave_home_mode_tv = getView(R.id.leave_home_mode_tv);
        runtime_tv = getView(R.id.runtime_tv);
        // Clicks on these views, and on the runtime switch and date tabs below, go to onClick,
        // which picks the action by view id.
        intelligent_mode_tv.setOnClickListener(this);
        leave_home_mode_tv.setOnClickListener(this);
        runtime_tv.setOnClickListener(this);
        getView(R.id.runtime_switch_layout).setOnClickListener(this);

        //功率监测
        energy_monitor_layout = getView(R.id.energy_monitor_layout);
        more_energy = getView(R.id.more_energy);
        todayenerggy_tv = getView(R.id.todayenerggy_tv);
        tv_year = getView(R.id.tv_year);
        tv_month = getView(R.id.tv_month);
        tv_day = getView(R.id.tv_day);
        tv_year.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_day.setOnClickListener(this);

        getView(R.id.msg_img).setOnClickListener((v) -> getActivity().startActivity(new Intent(getActivity(), NoticeActivity.class)));
        // Any dialog still open from an earlier tap is dismissed first, so only one is shown.
        getView(R.id.morebox_img).setOnClickListener((v) -> {
            if (boxDialog != null) {
                boxDialog.dismiss();
                boxDialog = null;
            }
            boxDialog = new MoreBoxDialog(getActivity());
            boxDialog.show();
        });

        // Runs after the chart was sized above, since the label spacing is taken from the chart.
        setLeftDegressLine();
    }

    /**
     * Builds a fresh endless, linear full turn of the fan icon about its centre, one turn every
     * 3000 ms after a 10 ms start delay; wind-speed changes later shorten the duration of
     * whichever animation is attached.
     */
    private RotateAnimation initAnim() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setStartOffset(10);
        return rotateAnimation;
    }

    /**
     * Every scale label after the first gets a top margin of one fifth of the value Utils.getSize
     * returns for the chart, so the labels spread down beside the bars; the first child keeps its
     * layout margin.
     */
    private void setLeftDegressLine() {
        leftDegress_line = getView(R.id.leftDegress_line);
        int topMargin = Utils.getSize(chart, 1) / 5;
        for (int i = 1; i < leftDegress_line.getChildCount(); i++) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftDegress_line.getChildAt(i).getLayoutParams();
            layoutParams.topMargin = topMargin;
        }
    }

    //天气
    public void refreshWeather() {
        // Fields are written only when data arrives, so on a null result the previous weather
        // stays on screen.
        BoxBiz.getWeather(getActivity(), (code, msg, data) -> {
            if (data != null) {
                weather_tv.setText(data.temp + "\u00b0");
                weather_desc_tv.setText(data.condition);
                Glide.with(requireActivity()).load(data.icon).into(temp_img);
                local_tv.setText(data.province + "\u00b7" + data.city);
                humidity_tv.setText(data.humidity + "%");
                pm_tv.setText(data.pm25 + "\u03bcg/m\u00b3");
                air_tv.setText(data.aqiLevel);
            }
        });
    }

    //用电量柱状图
    public void refreshElecLogs(int type) {//0：年    1：月    2：日
        // The tab flag is reversed for the request: year 0 is sent as 2, month 1 as 1 and day 2 as
        // 0.
        BoxBiz.getTodayElecLogs(getActivity(), App.selectBoxDeviceNo, 2 - type, (code, msg, data) -> {
            // A null or empty result hides the whole energy section instead of drawing an empty
            // chart.
            if (data != null && !data.isEmpty()) {
                energy_monitor_layout.setVisibility(View.VISIBLE);
                // The largest reading, starting from 0, becomes the top of the left axis and of
                // the scale labels beside the chart.
                float max = 0;
                for (TempTendBean t : data) {
                    if (t.value > max) {
                        max = t.value;
                    }
                }
                chart.setNoDataText("暂无数据");
                chart.setExtraOffsets(0, 0, 0, 0);
                chart.setDrawGridBackground(false);//设置背景
                chart.setScaleEnabled(false);
                chart.getAxisRight().setEnabled(false); // 不显示右边
                chart.setGridBackgroundColor(Color.TRANSPARENT);
                chart.setBackgroundColor(Color.TRANSPARENT);

                XAxis xAxis = chart.getXAxis();
                YAxis yAxisLeft = chart.getAxisLeft();
                yAxisLeft.setAxisMinimum(0f);
                yAxisLeft.setAxisMaximum(max);
                // The scale labels take the maximum in hundredths, so a maximum of 3.7 is passed
                // as 370.
                setDegressLineData(Math.round(max * 100));
                YAxis yAxisRight = chart.getAxisRight();
                xAxis.setEnabled(true);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawAxisLine(true);
                xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
                xAxis.setAxisLineWidth(1);//ℹ️设置x轴线宽

                // One x label per point, taken from each point's time in order, so label i sits
                // under bar i.
                String[] text = new String[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    text[i] = data.get(i).time;
                }
                xAxis.setValueFormatter(new IndexAxisValueFormatter(text));
                yAxisLeft.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // Axis labels are rounded to three decimals: 1.23456 becomes 1235
                        // thousandths and is shown as 1.235.
                        return (Math.round(value * 1000) / 1000f) + "";
                    }
                });

                xAxis.setDrawLabels(true);
                xAxis.setTextColor(Color.parseColor("#ff3c99ff"));
                xAxis.setAvoidFirstLastClipping(true);//图表将避免第一个和最后一个标签条目被减掉在图表或屏幕的边缘
                xAxis.setGranularityEnabled(true);
                xAxis.setGranularity(0.5f);
                xAxis.setLabelCount(data.size(), false);
                // The x range runs from just under -0.5 to size - 0.5, so each bar, centred on its
                // integer index, has about half a unit on each side; with four points the range is
                // -0.48 to 3.5.
                xAxis.setAxisMinimum(-0.48f);
                xAxis.setAxisMaximum(data.size() - 0.5f);
                xAxis.setDrawGridLines(false); // X坐标轴垂直网格
                yAxisRight.setDrawGridLines(false);
                yAxisLeft.setDrawGridLines(true);
                yAxisLeft.enableGridDashedLine(10f, 10f, 0f);
                yAxisRight.setEnabled(false);

                ArrayList<BarEntry> entries = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    // Bar heights are rounded to three decimals the same way as the axis labels.
                    entries.add(new BarEntry(i, Math.round(data.get(i).value * 1000) / 1000f));
                }

                setData(entries, data);
            } else {
                energy_monitor_layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wraps the entries in one unlabelled blue data set, applies touch, zoom, marker and bar-width
     * settings, then hands the data to the chart and redraws it.
     */
    public void setData(ArrayList<BarEntry> entries, List<TempTendBean> times) {
        BarDataSet set = new BarDataSet(entries, "");
        set.setDrawValues(false);
        set.setValueTextSize(10f);
        set.setColor(Color.parseColor("#ff3c99ff"));
        set.setHighlightEnabled(true);
        set.setHighLightColor(Color.parseColor("#ff3c99ff"));

        chart.getLegend().setEnabled(false);   // Hide the legend

        chart.setAutoScaleMinMaxEnabled(true);
        // 是否可以触摸
        chart.setTouchEnabled(true);
        // 是否可以拖拽
        chart.setDragEnabled(true);
        // 是否可以缩放
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);

        // 背景颜色
        chart.setBackgroundColor(Color.TRANSPARENT);
        // 不显示右边
        chart.getAxisRight().setEnabled(false);
        // 不显示描述文本
        chart.getDescription().setEnabled(false);
        // At most three x units are visible at once, so longer series scroll sideways.
        chart.setVisibleXRange(0f, 3f);//设置x轴显示的最大值

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        // The marker receives the same point list the bars were built from.
        XYMarkerViewEnerge mv = new XYMarkerViewEnerge(getActivity(), chart.getDefaultValueFormatter(), times);
        mv.setChartView(chart); // For bounds control    标记显示在图表上
        chart.setMarker(mv); // Set the marker to the chart

        BarData data = new BarData(dataSets);
        // Each bar takes 0.3 of its x unit, leaving space between neighbours.
        data.setBarWidth(0.3f);
        chart.moveViewToX(data.getEntryCount());
        chart.setData(data);
        chart.invalidate();
    }

    //更新 左侧 刻度线数据
    private void setDegressLineData(int max) {
        // Integer division splits the maximum into five steps, and child i shows (5 - i) steps
        // converted back from hundredths; with 370 the step is 74, so child 0 shows 3.7, child 1
        // shows 2.96 and child 5, if present, shows 0.0. The remainder is dropped, so 372 gives
        // the same labels.
        int interval = max / 5;
        for (int i = 0; i < leftDegress_line.getChildCount(); i++) {
            ((TextView) leftDegress_line.getChildAt(i)).setText(String.valueOf(((5 - i) * interval) / 100f));
        }
    }

    //公告
    private void refreshNotice() {
        BoxBiz.getNoticeList(getActivity(), 1, (code, msg, data) -> {
            // Only the first returned notice is shown; setSelected(true) is what starts marquee
            // scrolling on a TextView set to marquee.
            if (data != null && !data.isEmpty()) {
                notice_tv.setText(data.get(0).content);
                notice_tv.setSelected(true);
            }
        });
    }

    public void refreshData() {
        // The request runs on a new thread and the result is posted back with runOnUiThread,
        // because refreshData(SystemStateBean) touches views; a null result changes nothing.
        new Thread(() -> {

            BoxBiz.getSystemState(getActivity(), App.selectBoxDeviceNo, (code, msg, data) -> {
                if (data != null) {
                    requireActivity().runOnUiThread(() -> {
                        refreshData(data);
                    });

                }
            });
        }).start();
    }

    /**
     * Redraws every section from one loaded state: first side requests for theme, weather, notice
     * and the day energy chart, then the air grid, mode strip, fan, scene, wind speed and runtime
     * switch.
     */
    public void refreshData(SystemStateBean data) {
        System.out.println("homeFragment refreshData");
        SystemBiz.getAppTheme(getActivity(), App.selectBoxDeviceNo);
        refreshWeather();
        refreshNotice();
        changeEnergyMonitorDate(2);
        // systemState has to be set before resetRuntime below, which reads runtime from it rather
        // than from data.
        systemState = data;
        qualityAdapter.setList(data.airQualitys);
        air_empty.setVisibility(data.airQualitys == null || data.airQualitys.size() == 0 ? View.VISIBLE : View.GONE);
        // When the system is off no mode is selected and the fan stops after its current turn,
        // since a repeat count of zero lets the running cycle finish and end.
        if (data.systemSwitch) {
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(data.mode));
            scrollModeListview();
            windspeed_img.startAnimation(initAnim());
        } else {
            modeAdapter.setSelectModeIndex(-1);
            if (windspeed_img.getAnimation() != null) {
                windspeed_img.getAnimation().setRepeatCount(0);
            }
        }

        resetSence(data.scene);
        resetWindSpeed(data.fanSpeed);
        resetRuntime(systemState.runtime.enable);
    }

    private void scrollModeListview() {
        // Posted to the list's queue so the scroll runs after the new selection has been handled,
        // moving to the adapter's selected index.
        mode_listview.post(() -> {
            RecyclerView.LayoutManager layoutManager = mode_listview.getLayoutManager();
            Objects.requireNonNull(layoutManager).scrollToPosition(modeAdapter.getSelectModeIndex());
        });
    }

    /**
     * The intelligent switch is on only for "default" and the leave-home switch only for
     * "leaveHome"; any other value, null included, turns both off.
     */
    private void resetSence(String scene) {
        Utils.setDrawable(requireActivity(), 2, intelligent_mode_tv, "default".equals(scene) ?
                R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        Utils.setDrawable(requireActivity(), 2, leave_home_mode_tv, !"leaveHome".equals(scene) ?
                R.mipmap.icon_mode_switch_off : R.mipmap.icon_mode_switch_on);
    }

    private void resetRuntime(Boolean enable) {
        runtime_switch_tv.setBackgroundResource(enable ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
    }

    /**
     * Maps sLowWind and sHighWind to lowWind and highWind, then moves the seekbar, label and fan
     * speed to the matching index; a value not found at index 0 to 2 leaves all three unchanged.
     * Example: "sHighWind" becomes "highWind", and at index i the fan gets (3 - i) × 1000 ms a
     * turn.
     */
    private void resetWindSpeed(String value) {
        if ("sLowWind".equals(value)) {
            value = "lowWind";
        }
        if ("sHighWind".equals(value)) {
            value = "highWind";
        }
        int index = RalConstData.WIND_SPEED_VALUE.indexOf(value);
        if (index >= 0 && index < 3) {
            // This setProgress reaches the seekbar listener with fromUser false, so no command
            // goes out.
            windspeed_seekbar.setProgress(index);
            windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(index));
            if (windspeed_img.getAnimation() != null) {
                windspeed_img.getAnimation().setDuration((3 - index) * 1000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.intelligent_mode_tv:
                changeScene("default");
                break;
            case R.id.leave_home_mode_tv:
                changeScene("leaveHome");
                break;
            case R.id.runtime_tv:
                // Nothing opens before a state has loaded. With no saved period, the dialog opens
                // on the whole day.
                if (systemState == null) {
                    break;
                }
                String sTime = "00:00";
                String eTime = "23:59";
                if (!systemState.runtime.list.isEmpty()) {
                    // Only the first saved period is edited; any further entries are left alone.
                    Map<String, String> map = systemState.runtime.list.get(0);
                    sTime = map.get("startTime");
                    eTime = map.get("endTime");
                }
                runtimeDialog = new RuntimeDialog(requireActivity()).setStime(sTime).setEtime(eTime).setClickListener(new RuntimeDialog.OnClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick(String startTime, String endTime) {
                        // The dialog sends the current enable flag with the new times; on success
                        // the first period is overwritten in place, or added when none exists, so
                        // the next opening starts from it.
                        BoxBiz.setRuntime(getActivity(), App.selectBoxDeviceNo, systemState.runtime.enable, startTime, endTime, (code, msg, data) -> {
                            if (code == 0) {
                                if (systemState.runtime.list.isEmpty()) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("startTime", startTime);
                                    map.put("endTime", endTime);
                                    systemState.runtime.list.add(map);
                                } else {
                                    Map<String, String> map = systemState.runtime.list.get(0);
                                    map.put("startTime", startTime);
                                    map.put("endTime", endTime);
                                }
                            }
                        });
                    }
                });
                runtimeDialog.show();
                // Clearing the field on dismiss keeps runtime replies in onMessageEvent from
                // updating a closed dialog.
                runtimeDialog.setOnDismissListener(dialog -> runtimeDialog = null);
                break;
            case R.id.runtime_switch_layout:
                if (systemState == null) {
                    break;
                }
                // The toggle sends the opposite of the stored flag with the first saved period, or
                // with a whole-day period when none exists.
                Map<String, String> map = new HashMap<>();
                if (!systemState.runtime.list.isEmpty()) {
                    map = systemState.runtime.list.get(0);
                } else {
                    map.put("startTime", "00:00");
                    map.put("endTime", "23:59");
                }
                BoxBiz.setRuntime(getActivity(), App.selectBoxDeviceNo, !systemState.runtime.enable, map.get("startTime"), map.get("endTime"), (code, msg, data) -> {
                    if (code == 0) {
                        // The stored flag flips only on success; both branches redraw the switch
                        // from it, so a failed toggle shows the old state again.
                        systemState.runtime.enable = !systemState.runtime.enable;
                        resetRuntime(systemState.runtime.enable);
                    } else {
                        resetRuntime(systemState.runtime.enable);
                    }
                });
                break;
            case R.id.tv_year:
                changeEnergyMonitorDate(0);
                break;
            case R.id.tv_month:
                changeEnergyMonitorDate(1);
                break;
            case R.id.tv_day:
                changeEnergyMonitorDate(2);
                break;

        }

    }

    /**
     * flag 0 is year, 1 month and 2 day; the chosen tab gets a blue 1 dp border and blue text, the
     * others gray, and then the chart reloads for that flag.
     */
    private void changeEnergyMonitorDate(int flag) {
        tv_year.setBgStyle(0, 0, Utils.dip2px(requireActivity(), 1), flag == 0 ? dateSelColor : dateDefColor);
        tv_year.setTextColor(flag == 0 ? dateSelColor : dateDefColor);
        tv_month.setBgStyle(0, 0, Utils.dip2px(requireActivity(), 1), 1 == flag ? dateSelColor : dateDefColor);
        tv_month.setTextColor(1 == flag ? dateSelColor : dateDefColor);
        tv_day.setBgStyle(0, 0, Utils.dip2px(requireActivity(), 1), 2 == flag ? dateSelColor : dateDefColor);
        tv_day.setTextColor(2 == flag ? dateSelColor : dateDefColor);
        refreshElecLogs(flag);
    }

    private void changeScene(String scene) {
        // The scene is stored only after the device accepts it. On failure both switches are
        // redrawn from the previous scene. Nothing is sent before a state has loaded.
        if (systemState == null) {
            return;
        }
        BoxBiz.changeScene(getActivity(), App.selectBoxDeviceNo, scene, (code, msg, data) -> {
            if (code == 0) {
                systemState.scene = scene;
                resetSence(systemState.scene);
            } else {
                resetSence(systemState.scene);
            }
        });
    }

    /**
     * Writes the value into the matching bean of BoxBiz.airQualityMap; empty values and keys with
     * no bean are skipped.
     */
    private void updateAirQuality(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            AirQualityBean bean = BoxBiz.airQualityMap.get(key);
            if (bean != null) {
                bean.value = value;
            }
        }
    }

    /**
     * ASYNC delivery runs this off the UI thread. Every view change below is wrapped in
     * runOnUiThread, and so are the systemState writes of the sync and runtime reply branches.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(MqttMsgEvent event) {
        // Any exception, such as requireActivity throwing while the fragment is detached, is
        // printed and dropped so event delivery carries on.
        try {
            if (systemState == null) {
                return;
            }
            if (event.getData() != null) {
                MQTTMsgBean bean = (MQTTMsgBean) event.getData();
                System.out.println("--------------" + bean.topic);
                if (bean.topic.endsWith("/systemstate/sync")) {
                    requireActivity().runOnUiThread(() -> {
                        System.out.println("homeFragment onMessageEvent");
                        if (bean.content != null) {
                            // All four fields are copied even when empty or null, but the fan
                            // speed and scene are redrawn below only for non-empty values, and a
                            // mode is selected only when it is non-empty and the system is on.
                            systemState.systemSwitch = bean.content.systemSwitch;
                            systemState.mode = bean.content.mode;
                            systemState.scene = bean.content.scene;
                            systemState.fanSpeed = bean.content.fanSpeed;
                            if (!TextUtils.isEmpty(bean.content.mode) && bean.content.systemSwitch) {
                                modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(bean.content.mode));
                                scrollModeListview();
                                windspeed_img.startAnimation(initAnim());
                            } else {
                                modeAdapter.setSelectModeIndex(-1);
                                if (windspeed_img.getAnimation() != null) {
                                    windspeed_img.getAnimation().setRepeatCount(0);
                                }
                            }
                            if (!TextUtils.isEmpty(bean.content.fanSpeed)) {
                                resetWindSpeed(bean.content.fanSpeed);
                            }
                            if (!TextUtils.isEmpty(bean.content.scene)) {
                                resetSence(bean.content.scene);
                            }
                        }
                    });

                } else if (bean.topic.endsWith("/disconnected")) {
                    requireActivity().runOnUiThread(() -> {
                        ((MainActivity) requireActivity()).checkBoxStatus(2);
                    });
                } else if (bean.topic.endsWith("/properties/report")) {
                    // Reports for any device other than the loaded one are ignored.
                    if (systemState.deviceNo.equals(bean.deviceId) && bean.properties != null) {
                        // A missing property becomes "" and is skipped by updateAirQuality; a
                        // present value is stored as its string, so a number 23.5 becomes "23.5".
                        // These bean writes happen on the event thread, and only the list refresh
                        // is posted to the UI thread.
                        updateAirQuality("temperature", String.valueOf(bean.properties.get("temperature") == null ? "" : bean.properties.get("temperature")));
                        updateAirQuality("humidity", String.valueOf(bean.properties.get("humidity") == null ? "" : bean.properties.get("humidity")));
                        updateAirQuality("PM25", String.valueOf(bean.properties.get("PM25") == null ? "" : bean.properties.get("PM25")));
                        updateAirQuality("co2", String.valueOf(bean.properties.get("co2") == null ? "" : bean.properties.get("co2")));
                        updateAirQuality("vocLevel", String.valueOf(bean.properties.get("vocLevel") == null ? "" : bean.properties.get("vocLevel")));
                        updateAirQuality("tvocLevel", String.valueOf(bean.properties.get("tvocLevel") == null ? "" : bean.properties.get("tvocLevel")));
                        requireActivity().runOnUiThread(() -> {
                            qualityAdapter.notifyDataSetChanged();
                        });
                    }
                } else if (bean.topic.endsWith("/others/reply")) {
                    if (bean.type.equals("sysRuntimeSet")) {
                        requireActivity().runOnUiThread(() -> {
                            systemState.runtime.enable = bean.content.enable;
                            // The list is cleared first, so a reply replaces the saved periods
                            // instead of adding to them.
                            systemState.runtime.list.clear();
                            // Each reply item is converted from start and end keys to the
                            // startTime and endTime keys used elsewhere; other keys are ignored.
                            for (LinkedTreeMap<String, Object> item : bean.content.list) {
                                Map<String, String> map = new HashMap<>();
                                for (String key : item.keySet()) {
                                    if (key.equals("start")) {
                                        map.put("startTime", (String) item.get(key));
                                    }
                                    if (key.equals("end")) {
                                        map.put("endTime", (String) item.get(key));
                                    }
                                }
                                systemState.runtime.list.add(map);
                            }
                            resetRuntime(systemState.runtime.enable);
                            // An open runtime dialog is moved to the first period from the reply.
                            if (runtimeDialog != null && !systemState.runtime.list.isEmpty()) {
                                Map<String, String> map = systemState.runtime.list.get(0);
                                runtimeDialog.updateContent(map.get("startTime"), map.get("endTime"));
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so an error there does not break onDestroy.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

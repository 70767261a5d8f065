/*
 * Shows and controls one room unit, chosen by the "deviceId" intent extra. refreshData loads an
 * AreaDetailBean through BoxBiz on a worker thread, then fills the title, power and run-time
 * switches, mode, target-temperature seek bar, wind-speed bar and indoor readings on the UI
 * thread. User gestures send commands through BoxBiz and patch areaDetail or the views from the
 * callbacks. EventBus MQTT messages arrive on a background thread, copy reported properties into
 * areaDetail and redraw on the UI thread, and a reconnect event reloads the detail. The
 * day/month/year tabs reload a MPAndroidChart line chart of the temperature trend.
 */
package com.app.ral.room;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreModePop;
import com.app.ral.views.ProgressViewNew;
import com.app.ral.views.charts.tempchart.PolylineView;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * areaDetail is the single model every handler reads and writes; views are redrawn from it by
 * resetRuntime, resetRoomStatus, resetRoomMode and setAreaInfo rather than kept as separate state.
 */
public class RoomDetailActivity extends CBaseActivity {

    /**
     * Defaults to 0 when the extra is absent; used for the detail and trend requests and saved as
     * "last_device" once a detail loads.
     */
    private int deviceId;
    private TextView runtime_tv;
    private TextView title_tv;
    private ImageView runtime_switch_tv;
    private ImageView room_status_btn;
    private SeekBar degree_seekbar;
    private TextView degree_text;
    private ImageView roommode_img;
    private TextView roomode_tv;
    private TextView degress_tv;
    private View windspeed_progress;
    private TextView windspeed_progress_tv;
    private ProgressViewNew degreeProgress_view;
    private TextView indoor_temp_tv;
    private TextView indoor_humidity_tv;
    private View cover_view;
    private TextView temp_year;
    private TextView temp_month;
    private TextView temp_day;
    private PolylineView temp_chart;

    /**
     * maxWidth is the full width of the wind bar and unitWidth one of its three steps; e.g.
     * App.width 1080 px and 25dp = 75 px give maxWidth 1005 and unitWidth 335.
     */
    private int maxWidth;
    private int unitWidth;

    private View temp_chart_scrollview;
    private LineChart chart;
    /**
     * Stays null until the first getAreaDetail callback, so the click handlers test it before use;
     * it is replaced wholesale on every reload, including a reconnect.
     */
    private AreaDetailBean areaDetail;
    /**
     * Non-null only while the run-time dialog is open; the MQTT run-time handler uses this to
     * decide whether to push new times into it.
     */
    private RuntimeDialog runtimeDialog;

    /**
     * 最小温度
     */
    private int minTemp = 16;
    /**
     * 最大温度
     */
    private int maxTemp = 40;
    /**
     * 温度步进单位
     */
    private float tempStep = 1;

    /**
     * Last confirmed target temperature: set to minTemp when limits arrive, then to tempSet.value,
     * and by setTemp only on a success reply; the +/- buttons step from it.
     */
    private float currentTemp;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, so setAreaInfo leaves the bar alone
     * while a finger is on it.
     */
    private boolean onTouchDegressSeekBar;
    /**
     * True from sending setTemp until its callback, so a report arriving meanwhile does not move
     * the bar back to the old value.
     */
    private boolean isWaitDegressChange;

    /**
     * Trend period passed to getTempTrend: 0 day, 1 month, 2 year, matching the tab mapping in
     * changeDateText.
     */
    private int type = 2;

    @Override
    public int getContentView() {
        return R.layout.room_detail_layout;
    }

    @Override
    public void initViews() {
        // A missing extra yields 0, which is still sent to getAreaDetail.
        deviceId = getIntent().getIntExtra("deviceId", 0);

        title_tv = getView(R.id.title_tv);
        room_status_btn = getView(R.id.room_status_btn);
        degree_seekbar = getView(R.id.degree_seekbar);
        degree_text = getView(R.id.degree_text);
        roommode_img = getView(R.id.roommode_img);
        roomode_tv = getView(R.id.roomode_tv);
        runtime_switch_tv = getView(R.id.runtime_switch_tv);
        runtime_tv = getView(R.id.runtime_tv);
        // The activity itself is the click listener; onClick dispatches on the view id.
        getView(R.id.runtime_switch_layout).setOnClickListener(this);
        runtime_tv.setOnClickListener(this);
        getView(R.id.roommode_layout).setOnClickListener(this);
        chart = getView(R.id.chart);

        degress_tv = getView(R.id.degress_tv);
        // currentTemp is still 0 here, so String.valueOf gives "0.0" and getDegressValue shows "0"
        // until data arrives.
        degress_tv.setText(getDegressValue(String.valueOf(currentTemp)));

        windspeed_progress = getView(R.id.windspeed_progress);

        temp_chart_scrollview = getView(R.id.temp_chart_scrollview);

        View left_view = getView(R.id.temp_trend_left_view);
        ViewGroup.LayoutParams chartLayoutParams = chart.getLayoutParams();
        ViewGroup.LayoutParams leftLayoutParams = left_view.getLayoutParams();
        // The left axis column and the chart get the same 300dp height.
        leftLayoutParams.height = Utils.dip2px(this, 300);
        chartLayoutParams.height = Utils.dip2px(this, 300);
        maxWidth = App.width - Utils.dip2px(this, 25);

        windspeed_progress_tv = getView(R.id.windspeed_progress_tv);

        // 风速进度条分为三档，每档宽度相同
        ViewGroup.LayoutParams progressLayoutParams = windspeed_progress.getLayoutParams();
        ViewGroup.LayoutParams progressTvLayoutParams = windspeed_progress_tv.getLayoutParams();
        // Integer division drops the remainder, so 3 * unitWidth can be up to 2 px short of
        // maxWidth; 1005 / 3 = 335 exactly, 1006 / 3 leaves 1 px.
        unitWidth = maxWidth / 3;
        progressTvLayoutParams.width = unitWidth;
        progressLayoutParams.width = unitWidth;

        degreeProgress_view = getView(R.id.degreeProgress_view);
        indoor_temp_tv = getView(R.id.indoor_temp_tv);
        indoor_humidity_tv = getView(R.id.indoor_humidity_tv);

        cover_view = getView(R.id.cover_view);

        temp_year = getView(R.id.temp_year);
        temp_month = getView(R.id.temp_month);
        temp_day = getView(R.id.temp_day);
    }

    @Override
    public void initListeners() {
        temp_year.setOnClickListener(this);
        temp_month.setOnClickListener(this);
        temp_day.setOnClickListener(this);

        // The seek bar range is 0..maxTemp-minTemp, so progress is an offset from minTemp; a
        // command is sent only on release, not on every change.
        degree_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers the fromUser flag of the latest progress change, so a release after a
            // programmatic setProgress sends nothing.
            boolean fromUser;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = false;
                // e.g. minTemp 16 and progress 10 send 26; true tells refreshDegressProgress not
                // to rewrite the bar under the finger.
                if (fromUser) {
                    int progress = seekBar.getProgress();
                    progress += minTemp;
                    setTemp(progress, true);
                    refreshDegressProgress(progress, true);
                }
            }
        });
        // Snaps the bar to the step nearest the finger's release point and sends the matching wind
        // speed; returning true consumes DOWN so the UP event is delivered.
        windspeed_progress.setOnTouchListener(new View.OnTouchListener() {

            float startX;
            float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // getRawX is a screen coordinate, so the bar is assumed to start near the
                        // screen's left edge.
                        float endX = event.getRawX();
                        ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
                        int width;
                        if ((int) endX < unitWidth) {
                            width = unitWidth;
                        } else if((int) endX > maxWidth) {
                            width = maxWidth;
                        } else {
                            // Rounds to the nearest step: with unitWidth 335, x 500 leaves 165
                            // (not over 167) so width 335; x 510 leaves 175 so width 670.
                            int count = (int) endX / unitWidth;
                            int last = (int) endX % unitWidth;
                            width = count * unitWidth;
                            if(last > unitWidth / 2) {
                                width += unitWidth;
                            }
                        }
                        layoutParams.width = width;
                        windspeed_progress.setLayoutParams(layoutParams);
                        String key;
                        // One step is lowWind, three or more (including maxWidth) highWind,
                        // anything between mediWind.
                        if(width <= unitWidth){
                            key = "lowWind";
                        } else if(width >= unitWidth * 3){
                            key = "highWind";
                        } else {
                            key = "mediWind";
                        }
                        // 设备支持的风速列表
                        for( WindSpeedSetBean.Datatype.Element element:areaDetail.windSpeedSet.dataType.elements){
                            if(element.key.equals(key)){
                                windspeed_progress_tv.setText(element.text);
                                setWindSpeed(element.value);
                                return true;
                            }
                        }

                        Toast.makeText(RoomDetailActivity.this, "设备不支持该风速设置", Toast.LENGTH_LONG).show();
                        break;
                }
                return true;
            }
        });

        // Taps on the surrounding layout use fixed zones instead of rounding: below one step low,
        // up to two steps medium, beyond that the full width and high; with unitWidth 335, x 600
        // gives width 670.
        findViewById(R.id.windspeed_progress_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    float endX = event.getRawX();
                    ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
                    int width;
                    if ((int) endX < unitWidth) {
                        width = unitWidth;
                    } else if((int) endX <= unitWidth * 2 && (int) endX <= maxWidth) {
                        width = unitWidth * 2;
                    }else {
                        width = maxWidth;
                    }
                    layoutParams.width = width;
                    windspeed_progress.setLayoutParams(layoutParams);
                    String key;
                    if(width <= unitWidth){
                        key = "lowWind";
                    } else if(width >= unitWidth * 3){
                        key = "highWind";
                    }else {
                        key = "mediWind";
                    }
                    for( WindSpeedSetBean.Datatype.Element element:areaDetail.windSpeedSet.dataType.elements){
                        if(element.key.equals(key)){
                            windspeed_progress_tv.setText(element.text);
                            setWindSpeed(element.value);
                            return true;
                        }
                    }

                    Toast.makeText(RoomDetailActivity.this, "设备不支持该风速设置", Toast.LENGTH_LONG).show();
                }
                return true;

            }
        });

    }

    @Override
    public void initDatas() {
        // Only the detail load and the trend load start here; later state comes from MQTT events
        // and command callbacks.
        refreshData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void refreshData() {
        // The network call runs off the UI thread; every view change goes through runOnUiThread.
        new Thread(() -> {
            BoxBiz.getAreaDetail(this, deviceId, (code, msg, data) -> {
                // Assigned even when data is null, which makes the null checks in the handlers
                // block further commands.
                areaDetail = data;
                if (data != null) {
                    SharedPrefUtils.saveIntData(getApplicationContext(), "last_device", deviceId);
                    runOnUiThread(() -> {
                        title_tv.setText(data.name);

                        if (data.tempSet != null) {
                            // Integer.parseInt throws on a non-integer limit; e.g. min "16" and
                            // max "30" give a bar of 14 steps where progress 0 means 16.
                            minTemp = Integer.parseInt(data.tempSet.min);
                            maxTemp = Integer.parseInt(data.tempSet.max);
                            degreeProgress_view.setMaxCount(maxTemp - minTemp);
                            // Placeholder until setAreaInfo below reads tempSet.value.
                            currentTemp = minTemp;
                            degree_seekbar.setMax(maxTemp - minTemp);
                        }

                        //供冷状态
                        if (data.mode.key.contains("refrigeration")) {
                            if(Objects.equals(data.coEquipType, "fanCoil")){
                                findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                            }
                        }
                        //供热状态
                        else if (data.mode.key.contains("heating")) {
                            if(Objects.equals(data.heEquipType, "fanCoil")){
                                findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                            }
                        }
                        //自动状态
                        else {
                            if(Objects.equals(data.coEquipType, "fanCoil") || Objects.equals(data.heEquipType, "fanCoil")){
                                findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                            }
                        }

                        resetRuntime();
                        setAreaInfo();

                        indoor_temp_tv.setText(data.temperature+"℃");
                        // A null humidity shows just "%".
                        String humidityStr = (data.humidity == null ? "" : data.humidity) + "%";
                        indoor_humidity_tv.setText(humidityStr);
                    });
                }
            });

            // Selects the day tab and loads the trend whether or not the detail load succeeded.
            runOnUiThread(() -> changeDateText(0));
        }).start();
    }

    private void resetRuntime() {
        // Reads areaDetail.runtime, so call it only after a detail has loaded.
        runtime_switch_tv.setBackgroundResource(areaDetail.runtime.enable ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
    }

    /**
     * Redraws from areaDetail after a load and after each MQTT property report. currentTemp always
     * follows tempSet.value, but the bar, the text and tempStep change only when no drag or
     * temperature command is in progress.
     */
    private void setAreaInfo() {
        if (areaDetail != null) {
            if (areaDetail.tempSet != null) {
                currentTemp = Float.parseFloat(areaDetail.tempSet.value);
                if (!onTouchDegressSeekBar && !isWaitDegressChange) {
                    refreshDegressProgress(currentTemp, false);
                    degress_tv.setText(getDegressValue(areaDetail.tempSet.value));
                    // A non-numeric step makes parseFloat throw; from the MQTT path that lands in
                    // the caller's catch.
                    tempStep = Float.parseFloat(areaDetail.tempSet.step);
                }
            }
            resetRoomMode();
            resetRoomStatus();

            indoor_temp_tv.setText(areaDetail.temperature+"℃");
            String humidityStr = (areaDetail.humidity == null ? "" : areaDetail.humidity) + "%";
            indoor_humidity_tv.setText(humidityStr);
            // One pass finds the label of the "lowWind" element (default kept if none) and the
            // element whose value equals the current speed; a later duplicate value overrides an
            // earlier one.
            if (areaDetail.windSpeedSet != null) {
                List<WindSpeedSetBean.Datatype.Element> elements = areaDetail.windSpeedSet.dataType.elements;
                WindSpeedSetBean.Datatype.Element curr = null;
                String lowWind = "低速风";
                for (WindSpeedSetBean.Datatype.Element element : elements) {
                    if (element.key.equals("lowWind")) {
                        lowWind = element.text;
                    }
                    if (element.value.equals(areaDetail.windSpeedSet.value)) {
                        curr = element;
                    }
                }
                if (curr != null) {
                    // "autoWind" is drawn as one step with the low label; mediWind is two steps,
                    // highWind three, any other key one. With no matching element the bar is left
                    // as it was.
                    int width = unitWidth;
                    if("autoWind".equals(curr.key)) {
                        windspeed_progress_tv.setText(lowWind);
                    } else {
                        if(curr.key.equals("mediWind")) {
                            width = unitWidth * 2;
                        } else if(curr.key.equals("highWind")) {
                            width = unitWidth * 3;
                        }
                        windspeed_progress_tv.setText(curr.text);
                    }
                    ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
                    layoutParams.width = width;
                    windspeed_progress.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void resetRoomStatus() {
        // On when switchValue equals switchTrueValue or the literal "true"; anything else shows
        // off.
        room_status_btn.setBackgroundResource(areaDetail.switchValue.equals(areaDetail.switchTrueValue) || areaDetail.switchValue.equals("true") ? R.mipmap.btn_room_on : R.mipmap.btn_room_off);
    }

    private void resetRoomMode() {
        if (areaDetail.mode != null) {
            roomode_tv.setText(areaDetail.mode.text);
            // Substring tests in this order, so a key containing "heating" wins over "dehumidity"
            // or "ventilate"; unmatched keys use icon 0.
            if (areaDetail.mode.key.contains("heating")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[1]);
            }else if(areaDetail.mode.key.contains("dehumidity")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[2]);
            }else if(areaDetail.mode.key.contains("ventilate")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[3]);
            }else {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[0]);
            }
        }
    }

    private void refreshTempTrend() {
        // Loads the trend for the selected period and rebuilds the chart; a null or empty result
        // returns early and leaves the previous chart unchanged.
        BoxBiz.getTempTrend(RoomDetailActivity.this, deviceId, type, (code, msg, data) -> {
            if(data == null || data.isEmpty()){
                return;
            }
            // max starts at 0, so the y axis spans 0 to the largest value; if every value is 0 or
            // below, the axis max is 0.
            float max = 0;
            for (TempTendBean bean : data){
                if(bean.value > max){
                    max = bean.value;
                }
            }
            chart.setNoDataText("暂无数据");
            chart.setExtraOffsets(0, 0, 0, 0);
            chart.setDrawGridBackground(false);
            chart.setScaleEnabled(false);

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setEnabled(false);

            chart.setGridBackgroundColor(Color.TRANSPARENT);
            chart.setBackgroundColor(Color.TRANSPARENT);

            XAxis xAxis = chart.getXAxis();
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setAxisMinimum(0);
            leftAxis.setAxisMaximum(max);

            xAxis.setEnabled(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(true);
            xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));          // x轴的颜色
            xAxis.setAxisLineWidth(1);

            // Each point's x is its list index, and IndexAxisValueFormatter shows the matching
            // time string as its label.
            String[] values = new String[data.size()];
            for(int i=0;i<data.size();i++){
                values[i] = data.get(i).time;
            }

            xAxis.setValueFormatter(new IndexAxisValueFormatter(values));
            leftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Rounds to one decimal: 23.46 becomes 234.6, rounds to 235, then 23.5℃.
                    return Math.round(value * 10f) / 10f + "℃";
                }
            });

            // 设置x轴的标签颜色
            xAxis.setDrawLabels(true);
            xAxis.setTextColor(Color.parseColor("#ff3c99ff"));

            // The x axis runs from the first index 0 to the last index n-1.
            xAxis.setAxisMinimum(0);
            xAxis.setAxisMaximum(data.size() -1);

            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setLabelCount(data.size(), false);

            // 隐藏gird
            xAxis.setDrawGridLines(false);
            rightAxis.setDrawGridLines(false);
            leftAxis.setDrawGridLines(true);
            leftAxis.enableGridDashedLine(10f, 10f, 0f);

            rightAxis.setEnabled(false);

            // 设置x轴的粒度
            xAxis.setGranularityEnabled(true);
            // A granularity of 0.5 allows ticks between two points.
            xAxis.setGranularity(1f / 2f);

            ArrayList<Entry> chartValues = new ArrayList<>();
            for(int i=0;i<data.size();i++){
                chartValues.add(new Entry(i, data.get(i).value));
            }
            // Chart styling ends here; setData adds the line, the marker and the interaction
            // settings.
            setData(chartValues, data);
        });
    }

    /**
     * Builds one filled Bezier line from the entries, disables legend and description, attaches a
     * marker that receives the raw beans, and installs the data.
     */
    public void setData(ArrayList<Entry> values, List<TempTendBean> datas) {
        // 创建一个LineDataSet对象，用于设置线的样式和折现数据点
        LineDataSet set = new LineDataSet(values, "");
        set.setDrawValues(false);
        set.setLineWidth(1.5f);
        set.setValueTextSize(10f);
        set.setColor(Color.parseColor("#ff3c99ff"));
        set.setCircleColor(Color.parseColor("#ff3c99ff"));
        set.setCircleRadius(3f);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        set.setHighlightEnabled(true);
        set.setHighLightColor(Color.parseColor("#ff3c99ff"));
        // 设置高亮显示的线型和宽度  
        set.enableDashedHighlightLine(10f, 5f, 0f);
        set.setHighlightLineWidth(1);
        set.setDrawFilled(true);  // 开启填充区域功能
        // 设置填充区域的颜色
        set.setFillColor(Color.parseColor("#ff3c99ff"));

        //不展示图例
        Legend legend = chart.getLegend();
        legend.setEnabled(false); // 禁用图例

        // 设置是否自动计算y轴的最小值和最大值
        chart.setAutoScaleMinMaxEnabled(true);
        // 设置是否启用了触摸交互
        chart.setTouchEnabled(true);
        // 设置是否启用了拖动交互
        chart.setDragEnabled(true);
        // 设置是否启用了伸缩交互
        chart.setScaleEnabled(true);
        // 设置次要的伸缩交互
        chart.setPinchZoom(true);
        // 设置是否启用了双击放大功能
        chart.setDoubleTapToZoomEnabled(false);

        //设置透明背景
        chart.setBackgroundColor(Color.TRANSPARENT);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Description description = chart.getDescription();
        description.setEnabled(false);

        // At most 2 x units are visible at once, so about three points show and the rest is
        // reached by dragging.
        chart.setVisibleXRange(0, 2);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        // The marker gets the bean list, not just the entries, along with the chart's default
        // formatter.
        XYMarkerView mv = new XYMarkerView(this, chart.getDefaultValueFormatter(), datas);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
        LineData data = new LineData(dataSets);

        // 移动图表到指定的索引位置
        chart.moveViewToX(data.getEntryCount());
        chart.setData(data);
        chart.invalidate();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; the switch below only adds this screen's ids.
        super.onClick(v);
        switch (v.getId()){
            case R.id.roommode_layout:
                // The mode popup opens only once the detail is loaded, when the current mode key
                // contains "heating" and a mode list exists. The cover view stays visible until the
                // popup is dismissed.
                if (areaDetail == null || !areaDetail.mode.key.contains("heating")) {
                    break;
                }
                if (areaDetail.modeEleList == null || areaDetail.modeEleList.isEmpty()) {
                    break;
                }
                // The cover view dims the screen while the popup is open; the dismiss listener
                // hides it again.
                cover_view.setVisibility(View.VISIBLE);
                MoreModePop moreModePop = new MoreModePop(RoomDetailActivity.this, areaDetail.modeEleList, areaDetail.mode);
                // The chosen mode is stored in areaDetail and sent; icon and text are redrawn
                // without waiting for the reply.
                moreModePop.setModeSelectListener(modeEleBean -> {
                    areaDetail.mode = modeEleBean;
                    setMode();
                    resetRoomMode();
                });
                moreModePop.showAsDropDown(v, Utils.dip2px(this, 60), 0);
                moreModePop.setOnDismissListener(() -> cover_view.setVisibility(View.GONE));
                break;
            case R.id.btn_reduce:
                // Steps down from the last confirmed temperature and clamps at minTemp: 16.5 with
                // step 1 and min 16 gives 15.5, then 16.
                if(areaDetail != null){
                    float targetTemp = currentTemp - tempStep;
                    targetTemp = targetTemp < minTemp ? minTemp : targetTemp;
                    setTemp(targetTemp, false);
                    refreshDegressProgress(targetTemp, false);
                }
                break;
            case R.id.btn_add:
                // Steps up from the last confirmed temperature and clamps at maxTemp: 29.5 with
                // step 1 and max 30 gives 30.
                if(areaDetail != null){
                    float targetTemp = currentTemp + tempStep;
                    targetTemp = targetTemp > maxTemp ? maxTemp : targetTemp;
                    setTemp(targetTemp, false);
                    refreshDegressProgress(targetTemp, false);
                }
                break;
            // Toggles the run-time switch, sending the first stored schedule or a full day from
            // 00:00 to 23:59 when none is stored.
            case R.id.runtime_switch_layout:
                if (areaDetail == null) {
                    break;
                }
                String startTime = "00:00";
                String endTime = "23:59";
                Map<String, String> timeMap = new HashMap<>();
                if (!areaDetail.runtime.list.isEmpty()) {
                    // Uses the stored map itself, so its startTime and endTime keys are what gets
                    // sent.
                    timeMap = areaDetail.runtime.list.get(0);
                }else {
                    timeMap.put("startTime", startTime);
                    timeMap.put("endTime", endTime);
                }
                BoxBiz.setRuntime(this, areaDetail.deviceNo, !areaDetail.runtime.enable, timeMap.get("startTime"), timeMap.get("endTime"), (code, msg, data) -> {
                    // The local flag flips only on code 0; the icon is redrawn either way.
                    if (code == 0) {
                        areaDetail.runtime.enable = !areaDetail.runtime.enable;
                        resetRuntime();
                    }else {
                        resetRuntime();
                    }
                });
                break;
            case R.id.room_status_btn:
                if(areaDetail != null) {
                    // Sends the opposite of the current state; on code 0 the boolean reply decides
                    // the new value, and the button is redrawn either way.
                    BoxBiz.setPower(this, areaDetail.deviceNo, App.selectBoxDeviceNo,areaDetail.switchValue.equals(areaDetail.switchTrueValue) ?
                            areaDetail.switchFalseValue : areaDetail.switchTrueValue, (code, msg, data) -> {
                        if (code == 0) {
                            areaDetail.switchValue = data ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                        }
                        resetRoomStatus();
                    });
                }
                break;
            // Opens the schedule dialog filled with the first stored schedule or the full-day
            // default; confirming sends the new times and keeps the current enable flag.
            case R.id.runtime_tv:
                if (areaDetail == null) {
                    break;
                }
                startTime = "00:00";
                endTime = "23:59";
                if (!areaDetail.runtime.list.isEmpty()) {
                    Map<String, String> map = areaDetail.runtime.list.get(0);
                    startTime = map.get("startTime");
                    endTime = map.get("endTime");
                }
                runtimeDialog = new RuntimeDialog(this);
                runtimeDialog.setStime(startTime).setEtime(endTime).setClickListener(new RuntimeDialog.OnClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick(String startTime, String endTime) {
                        BoxBiz.setRuntime(RoomDetailActivity.this, areaDetail.deviceNo, areaDetail.runtime.enable, startTime, endTime, (code, msg, data) -> {
                            if (code == 0) {
                                // On success the first schedule is updated in place, or created
                                // when none exists, so later toggles send these times.
                                if (areaDetail.runtime.list.isEmpty()) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("startTime", startTime);
                                    map.put("endTime", endTime);
                                    areaDetail.runtime.list.add(map);
                                }else {
                                    Map<String, String> map = areaDetail.runtime.list.get(0);
                                    map.put("startTime", startTime);
                                    map.put("endTime", endTime);
                                }
                            }
                        });
                    }
                }).show();
                // Clearing the field on dismiss stops MQTT run-time replies from updating a closed
                // dialog.
                runtimeDialog.setOnDismissListener(dialog -> runtimeDialog = null);
                break;
            // The tabs map to trend types: year 2, month 1, day 0.
            case R.id.temp_year:
                changeDateText(2);
                break;
            case R.id.temp_month:
                changeDateText(1);
                break;
            case R.id.temp_day:
                changeDateText(0);
                break;
        }
    }

    private void changeDateText(int index) {
        // Must be set before refreshTempTrend, which reads type; the chosen tab is then coloured
        // blue and the others dark.
        type = index;
        refreshTempTrend();
        temp_year.setTextColor(Color.parseColor(2 == index ? "#0079FF" : "#242C38"));
        temp_month.setTextColor(Color.parseColor(1 == index ? "#0079FF" : "#242C38"));
        temp_day.setTextColor(Color.parseColor(0 == index ? "#0079FF" : "#242C38"));
    }

    /**
     * 刷新温度进度条
     */
    private void refreshDegressProgress(float temp, boolean isTouchSeekBar){
        // From a drag the bar already sits under the finger; otherwise it is moved. The int cast
        // comes before the subtraction: 22.5 with min 16 gives 22 - 16 = 6.
        if(!isTouchSeekBar){
            degree_seekbar.setProgress((int) temp - minTemp);
        }
        // The label shows the value after areaDetail.getTempByUnit, so this needs a loaded
        // areaDetail; the progress view copies the bar's step count.
        degress_tv.setText(getDegressValue(areaDetail.getTempByUnit(temp)));
        degreeProgress_view.setCurrentCount(degree_seekbar.getProgress());

        refreshDegreeTextPosition();
    }

    private void refreshDegreeTextPosition() {
        degree_text.setText(degress_tv.getText() + "℃");
        // Posted so the seek bar and label have measured widths. The label is centred over the
        // thumb: left 40, right 640, max 24 give 25 px per step, so progress 6 with a 60 px label
        // gives x = 40 + 150 - 30 = 160.
        degree_text.post(() -> {
            float scale = (float)(degree_seekbar.getRight() - degree_seekbar.getLeft()) / degree_seekbar.getMax();
            int width = degree_text.getRight()- degree_text.getLeft();
            this.degree_text.setX(degree_seekbar.getLeft() + scale * degree_seekbar.getProgress() - width / 2f);
        });
    }

    private String getDegressValue(String temp){
        // Drops a trailing ".0" so whole degrees show without decimals: "26.0" becomes "26",
        // "26.5" is unchanged.
        return temp.endsWith(".0") ? temp.replace(".0", "") : temp;
    }

    private void setTemp(float temp, boolean isTouchSeekBar) {
        // Raises the wait flag, then sends the converted temperature; the callback lowers it. On
        // code 0 the value becomes currentTemp, otherwise the bar and text return to the previous
        // currentTemp.
        isWaitDegressChange = true;
        BoxBiz.setTemp(RoomDetailActivity.this, areaDetail.deviceNo, App.selectBoxDeviceNo, areaDetail.getTempByUnit(temp), (code, msg, data) -> {
            isWaitDegressChange = false;
            if (code == 0) {
                currentTemp = temp;
            }else {
                refreshDegressProgress(currentTemp, false);
            }
        });
    }

    private void setMode() {
        // The reply is ignored, so a failed mode change stays in areaDetail until a later report
        // overwrites it.
        BoxBiz.setMode(this, areaDetail.deviceNo, App.selectBoxDeviceNo, areaDetail.mode.value, (code, msg, data) -> {
        });
    }

    private void setWindSpeed(String value) {
        // In this class windSpeedSet.value changes only in the MQTT handler, so the check compares
        // against the last reported speed and skips resending it.
        if(areaDetail.windSpeedSet.value.equals(value)){
            return;
        }
        BoxBiz.setWindSpeed(RoomDetailActivity.this, areaDetail.deviceNo, App.selectBoxDeviceNo, value, (code, msg, data) -> {

        });
    }

    /**
     * Runs on an EventBus background thread. Property replies and reports for this device are
     * copied into areaDetail; run-time replies replace the schedule list. View updates go through
     * runOnUiThread, and any exception, including a bad cast or a null areaDetail, is caught and
     * printed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            Object data = event.getData();
            if (data != null) {
                MQTTMsgBean msgBean = (MQTTMsgBean) data;
                if (msgBean.topic.endsWith("/properties/write/reply") || msgBean.topic.endsWith("/properties/report")) {
                    if (!msgBean.deviceId.equals(areaDetail.deviceNo)) {
                        return;
                    }
                    if (msgBean.properties == null) {
                        return;
                    }
                    System.out.println("roomDetailActivity onMessageEvent");
                    // An absent key becomes "" and is skipped; a present key is applied even when
                    // its value is false or 0, since only the string form is tested.
                    if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("switch") == null ? "" : msgBean.properties.get("switch")))) {
                        areaDetail.switchValue = (Boolean) msgBean.properties.get("switch") ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                        runOnUiThread(this::resetRoomStatus);
                    }
                    if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("mode") == null ? "" : msgBean.properties.get("mode")))) {
                        // The reported mode is looked up in modeEleMap by its string form, so the
                        // result depends on that map's keys.
                        areaDetail.mode = areaDetail.modeEleMap.get(String.valueOf(msgBean.properties.get("mode")));
                    }
                    if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("temperature") == null ? "" : msgBean.properties.get("temperature")))) {
                        areaDetail.temperature = String.valueOf(msgBean.properties.get("temperature"));
                    }
                    if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("humidity") == null ? "" : msgBean.properties.get("humidity")))) {
                        areaDetail.humidity = String.valueOf(msgBean.properties.get("humidity"));
                    }
                    // Later keys win: tempSet, then coTempSet in a cooling mode, then heTempSet in
                    // a heating mode; the mode test uses any mode already updated from this same
                    // message.
                    if(!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("tempSet") == null ? "" : msgBean.properties.get("tempSet")))){
                        areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("tempSet"));
                    }
                    if(!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("coTempSet") == null ? "" : msgBean.properties.get("coTempSet"))) && areaDetail.mode.key.contains("refrigeration")){
                        areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("coTempSet"));
                    }
                    if(!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("heTempSet") == null ? "" : msgBean.properties.get("heTempSet"))) && areaDetail.mode.key.contains("heating")){
                        areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("heTempSet"));
                    }
                    // tempConOffset is a number (Gson reads JSON numbers as Double); only positive
                    // values replace the step, and a non-numeric value throws into the catch below.
                    if(Double.parseDouble(String.valueOf(msgBean.properties.get("tempConOffset") == null ? "0" : msgBean.properties.get("tempConOffset"))) > 0){
                        areaDetail.tempSet.step = String.valueOf(msgBean.properties.get("tempConOffset"));
                    }
                    if(!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("windSpeedSet") == null ? "" : msgBean.properties.get("windSpeedSet")))){
                        areaDetail.windSpeedSet.value = String.valueOf(msgBean.properties.get("windSpeedSet"));
                    }
                    // A single redraw covers every field applied above; the switch state was
                    // redrawn separately.
                    runOnUiThread(this::setAreaInfo);
                } else if (msgBean.topic.endsWith("/others/reply")) {
                    // Other reply types on this topic are ignored.
                    if (msgBean.type.equals("deviceRuntimeSet")) {
                        if (!msgBean.content.deviceId.equals(areaDetail.deviceNo)) {
                            return;
                        }
                        // Applied on the UI thread, where the runtime controls read the list.
                        runOnUiThread(() -> {
                            areaDetail.runtime.enable = msgBean.content.enable;
                            areaDetail.runtime.list.clear();
                            // Each incoming entry's "start" and "end" are renamed to the
                            // "startTime" and "endTime" keys the click handlers read; other keys
                            // are dropped.
                            for (LinkedTreeMap<String, Object> map : msgBean.content.list) {
                                Map<String, String> timeMap = new HashMap<>();
                                for (String key : map.keySet()) {

                                    if (key.equals("start")) {
                                        timeMap.put("startTime", (String) map.get(key));
                                    }
                                    if (key.equals("end")) {
                                        timeMap.put("endTime", (String) map.get(key));
                                    }
                                }
                                areaDetail.runtime.list.add(timeMap);
                            }
                            resetRuntime();
                            // An open dialog is updated with the first schedule; a closed one
                            // needs nothing more.
                            if (runtimeDialog == null) {
                                return;
                            }
                            if (!areaDetail.runtime.list.isEmpty()) {
                                Map<String, String> map = areaDetail.runtime.list.get(0);
                                runtimeDialog.updateContent(map.get("startTime"), map.get("endTime"));
                            }

                        });
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent event) {
        // Only the reconnect title reloads; refreshData starts its own thread, so this handler
        // returns at once.
        if(event.getTitle().equals(StringEvent.RECONNECT)){
            try {
                refreshData();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}

/*
 * Dialog for picking a start and end time of day, switching one layout between a summary pane
 * showing both times and a picker pane with hour and minute wheels. Values given to the chained
 * setters before showing are applied in onCreate, which also binds the views and fills the wheels.
 * isSelectStart records which time the picker pane is editing. The right button either confirms
 * both times to the listener or, from the picker pane, writes the wheel selection back and returns
 * to the summary.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.forward.androids.views.StringScrollPicker;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.ArrayList;

public class RuntimeDialog extends Dialog {
    private OnClickListener clickListener;
    private TextView start, end;
    private View runtime_detail, runtime_time, title;
    private TextView title_tv;
    private StringScrollPicker hourPic, minPic;
    /**
     * True while the picker edits the start time, false for the end time; set by the start and end
     * handlers, read by the right button.
     */
    private boolean isSelectStart;
    private String left, right;
    /**
     * Pending HH:mm texts copied into start and end during onCreate; null keeps the layout's own
     * text.
     */
    private String stime, etime;

    public RuntimeDialog setStime(String stime) {
        this.stime = stime;
        return this;
    }

    public RuntimeDialog setEtime(String etime) {
        this.etime = etime;
        return this;
    }

    /**
     * Works only after onCreate has bound start and end; a null argument keeps that side
     * unchanged.
     */
    public void updateContent(String stime, String etime) {
        if (stime != null) {
            this.stime = stime;
            start.setText(stime);
        }
        if (etime != null) {
            this.etime = etime;
            end.setText(etime);
        }
    }

    public RuntimeDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public RuntimeDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public RuntimeDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public RuntimeDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runtime_dialog);
        // Dialog body width is App.width less a 65dp margin converted to pixels.
        findViewById(R.id.dialog_main).getLayoutParams().width = App.width - Utils.dip2px(getContext(), 65.0F);
        final TextView leftTv = findViewById(R.id.left_tv);
        final TextView rightTv = findViewById(R.id.right_tv);
        View lineV = findViewById(R.id.btn_line);

        start = findViewById(R.id.start_tv);
        end = findViewById(R.id.end_tv);
        runtime_detail = findViewById(R.id.runtime_detail_layout);
        runtime_time = findViewById(R.id.runtime_time_layout);
        title = findViewById(R.id.title_layout);
        title_tv = findViewById(R.id.se_title);

        hourPic = findViewById(R.id.view_hour);
        minPic = findViewById(R.id.view_min);

        leftTv.setVisibility(View.VISIBLE);
        rightTv.setVisibility(View.VISIBLE);
        lineV.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(left)) {
            leftTv.setText(left);
        }
        if (!TextUtils.isEmpty(right)) {
            rightTv.setText(right);
        }
        // Left acts as cancel in either pane, and the dialog is dismissed before the listener is
        // told.
        leftTv.setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onLeftClick();
            }
        });
        rightTv.setOnClickListener(v -> {
            // A visible summary pane means the user is confirming; otherwise this press accepts
            // the wheels, e.g. hour "09" and minute "30" put "09:30" into start when isSelectStart
            // is true.
            if (runtime_detail.getVisibility() == View.VISIBLE) {
                dismiss();
                if (clickListener != null) {
                    clickListener.onRightClick(start.getText().toString(), end.getText().toString());
                }
            } else {
                runtime_detail.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                runtime_time.setVisibility(View.GONE);

                String time = hourPic.getSelectedItem() + ":" + minPic.getSelectedItem();
                if (isSelectStart) {
                    start.setText(time);
                } else {
                    end.setText(time);
                }
            }
        });
        start.setOnClickListener(v -> {
            // Expects HH:mm text whose parts match the zero-padded wheel entries; indexOf gives -1
            // for "9" instead of "09", and text without a colon has no second element.
            String[] timeArr = start.getText().toString().split(":");
            hourPic.setSelectedPosition(hourPic.getData().indexOf(timeArr[0]));
            minPic.setSelectedPosition(minPic.getData().indexOf(timeArr[1]));

            isSelectStart = true;
            title_tv.setText("开始时间");
            runtime_detail.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            runtime_time.setVisibility(View.VISIBLE);
        });
        end.setOnClickListener(v -> {
            String[] timeArr = end.getText().toString().split(":");
            hourPic.setSelectedPosition(hourPic.getData().indexOf(timeArr[0]));
            minPic.setSelectedPosition(minPic.getData().indexOf(timeArr[1]));
            isSelectStart = false;
            title_tv.setText("结束时间");
            runtime_detail.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            runtime_time.setVisibility(View.VISIBLE);
        });

        // Zero-padded, e.g. 7 becomes "07", so entries match the split time texts and the string
        // the right button builds.
        ArrayList<CharSequence> hours = new ArrayList<>();
        ArrayList<CharSequence> minutes = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hours.add("0" + i);
            } else {
                hours.add(String.valueOf(i));
            }
        }
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minutes.add("0" + i);
            } else {
                minutes.add(String.valueOf(i));
            }
        }
        hourPic.setData(hours);
        minPic.setData(minutes);
        if (stime != null) {
            start.setText(stime);
        }
        if (etime != null) {
            end.setText(etime);
        }
        // These only log; the chosen values are read from the wheels when the right button is
        // pressed.
        hourPic.setOnSelectedListener((view, position) -> {
            Log.i("select hour->", "" + view.getSelectedItem());
        });
        minPic.setOnSelectedListener((view, position) -> {
            Log.i("select min->", "" + view.getSelectedItem());
        });
    }

    /**
     * Called after dismissal; onRightClick receives the current start and end texts.
     */
    public interface OnClickListener {
        void onLeftClick();

        void onRightClick(String stime, String etime);
    }
}

/*
 * Shows a fixed set of modes taken by index from RalConstData (titles, icons and keys) and
 * highlights at most one, the selected index. When no mode is on, a tap sends the change at once.
 * When a mode is on, any tap first asks for confirmation. changeSwitch asks BoxBiz.changeMode to
 * turn the tapped mode on, or off if it is the active one. On code 0 it toggles the local
 * selection, and it always redraws the rows. setSelectModeIndex lets outside code set the
 * highlighted mode from known state.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ColorFilterImageView;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

public class ModeAdapter extends BaseViewAdapter {


    /**
     * -1 means no mode is on; any other value is a position into MODE_TITLES, MODE_ICONS and
     * MODE_KEYS.
     */
    private int selectModeIndex = -1;

    public ModeAdapter(@NonNull Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ModeViewHolder(context, this, View.inflate(context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed; each row builds its content from its position alone.
        holder.refreshUi(position, null);
    }

    public void setSelectModeIndex(int selectModeIndex) {
        this.selectModeIndex = selectModeIndex;
        notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return this.selectModeIndex;
    }

    @Override
    public int getItemCount() {
        // The count comes from MODE_TITLES, and MODE_ICONS and MODE_KEYS are read at the same
        // positions, so they need at least as many entries.
        return RalConstData.MODE_TITLES.size();
    }

    class ModeViewHolder extends BaseViewHolder {

        TextView modetitle_tv;
        ColorFilterImageView modeimg;
        ImageView modeswitch_img;
        View list_item;

        public ModeViewHolder(Context context, BaseViewAdapter adapter, View view) {
            super(context, adapter, view);
            list_item = getView(view, R.id.list_item);
            modetitle_tv = getView(view, R.id.modetitle_tv);
            modeimg = getView(view, R.id.modeimg);
            modeswitch_img = getView(view, R.id.modeswitch_img);

            // Each row gets a fixed width of 120dp, converted to pixels for this device.
            list_item.getLayoutParams().width = Utils.dip2px(context, 120);
        }

        @Override
        public void refreshUi(int position, BaseBean viewBean) {
            super.refreshUi(position, viewBean);
            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modeimg.setBackgroundResource(RalConstData.MODE_ICONS[position]);
            // With selectModeIndex 2, row 2 gets white text on the blue gradient and every other
            // row gets dark text on white.
            modetitle_tv.setTextColor(selectModeIndex == position ? Color.WHITE : Color.parseColor("#242C38"));
            Utils.setDrawable(ModeAdapter.this.context, 2, modetitle_tv, selectModeIndex == position ? R.drawable.mode_on : R.drawable.mode_off);
            list_item.setBackgroundResource(selectModeIndex == position ? R.drawable.bg_rect_bluegradient_10 : R.drawable.bg_rect_white_10);
            modeswitch_img.setBackgroundResource(selectModeIndex == position ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);

            list_item.setOnClickListener(view -> {
                // Only the first activation, made when nothing is on, skips the confirmation;
                // turning off the active mode or switching to another one always asks first.
                if (selectModeIndex == -1) {
                    changeSwitch(position);
                } else {
                    changeSwitchConfirm(position);
                }
            });
        }

        private void changeSwitchConfirm(int position) {
            // The prompt asks whether to shut the system down when the tapped mode is the active
            // one, and otherwise whether to switch to the named mode.
            new ConfirmDialog(ModeAdapter.this.context).setContent(selectModeIndex == position ? "确认关闭系统吗？" :
                    ("是否切换到" + RalConstData.MODE_TITLES.get(position) + "模式")
            ).setClickListener(new ConfirmDialog.OnClickListener() {
                // Cancelling leaves the mode and the highlight unchanged.
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    changeSwitch(position);
                }
            }).show();
        }

        private void changeSwitch(int position) {
            // The flag is true when turning the tapped mode on. For example, with mode 1 active,
            // tapping 3 sends true and success sets the index to 3; tapping 3 again sends false
            // and success resets it to -1.
            BoxBiz.changeMode(ModeAdapter.this.context, App.selectBoxDeviceNo, RalConstData.MODE_KEYS.get(position), selectModeIndex != position, (code, msg, bean) -> {
                if (code == 0) {
                    if (selectModeIndex == position) {
                        selectModeIndex = -1;
                    } else {
                        selectModeIndex = position;
                    }
                }
                // Redraws even when code is non-zero, so a failed request leaves the old highlight
                // in place.
                notifyDataSetChanged();
            });
        }
    }
}

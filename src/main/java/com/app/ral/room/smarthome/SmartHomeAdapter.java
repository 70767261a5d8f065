/*
 * List adapter for a smart home device: a header row with the device picture, then one row per
 * property. The property list belongs to the caller, and imageUrl and deviceNo are set through
 * setters. Toggling a switch sends a command and redraws the list whether or not the command
 * succeeded.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.models.PropertyBean;
import com.app.ral.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Row 0 is the device picture, row i property i - 1. A Boolean property gets a switch that sends
 * the new value to the device.
 */
public class SmartHomeAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference; a successful command updates a property's value in it in place.
     */
    private final List<PropertyBean> list;
    private String imageUrl;
    private String deviceNo;

    public SmartHomeAdapter(Context context, int textViewResourceId, List<PropertyBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so an empty list still shows the picture.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? imageUrl : list.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView hand a recycled header only to the header and a recycled
        // property row only to property rows, which the convertView reuse below depends on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            View view = convertView != null ? convertView : View.inflate(context, R.layout.smarthome_header, null);
            Glide.with(context).load(imageUrl).into((ImageView) view.findViewById(R.id.device_img));
            return view;
        }
        View view = convertView != null ? convertView : View.inflate(context, R.layout.smarthome_item, null);
        PropertyBean property = list.get(position - 1);
        ((TextView) view.findViewById(R.id.text)).setText(property.name);
        TextView value_tv = view.findViewById(R.id.property_value_tv);
        Switch property_switch = view.findViewById(R.id.property_switch);
        // Only a Boolean value gets a switch; numbers, strings and null are shown as text.
        boolean isSwitch = property.value instanceof Boolean;
        value_tv.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        property_switch.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        if (isSwitch) {
            // The old listener is removed before setChecked, so setting the state of a recycled
            // switch sends no command.
            property_switch.setOnCheckedChangeListener(null);
            property_switch.setChecked((Boolean) property.value);
            property_switch.setOnCheckedChangeListener((button, checked) ->
                    SmartHomeBiz.sendCommand(context, deviceNo, property.id, checked, (code, msg, data) -> {
                        if (code == 0) {
                            property.value = checked;
                        }
                        // A refused command redraws the switch from the kept value.
                        notifyDataSetChanged();
                    }));
        } else {
            // Gson reads JSON numbers as Double: 25.0 shows as 25.
            String value = property.value == null ? "--" : String.valueOf(property.value);
            // E.g. 25.0 with unit W shows 25W, 25.5 stays 25.5W, and a null value shows two dashes
            // followed by the unit.
            value_tv.setText((value.endsWith(".0") ? value.substring(0, value.length() - 2) : value) + (property.unit == null ? "" : property.unit));
        }
        return view;
    }
}

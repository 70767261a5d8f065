/*
 * Recycler adapter that lists air quality readings as rows of name and value. setList swaps the
 * list and refreshes the view, and the row count follows the list's size. Each holder reads its
 * row straight from the adapter's list by position, so no bean is passed to refreshUi.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.ral.R;

import java.util.List;

public class AirQualityAdapter extends BaseViewAdapter {
    /**
     * Null until setList is called, and then the adapter shows zero rows.
     */
    private List<AirQualityBean> list;

    public AirQualityAdapter(@NonNull Context context) {
        super(context);
    }

    public void setList(List<AirQualityBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(context, this, View.inflate(context, R.layout.air_quality_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setList is called.
        return list == null ? 0 : list.size();
    }

    class AirQualityViewHolder extends BaseViewHolder {
        TextView air_name_tv, air_value_tv;

        public AirQualityViewHolder(Context context, BaseViewAdapter adapter, View view) {
            super(context, adapter, view);
            air_name_tv = getView(view, R.id.air_name_tv);
            air_value_tv = getView(view, R.id.air_value_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean viewBean) {
            super.refreshUi(position, viewBean);
            AirQualityBean bean = list.get(position);
            air_name_tv.setText(bean.name);
            // Value and unit are joined with no space; a missing value shows as two dashes and a
            // missing unit as nothing, e.g. value 35 with unit mg shows 35mg.
            air_value_tv.setText((bean.value == null ? "--" : bean.value) + (bean.unit == null ? "" : bean.unit));
        }
    }
}

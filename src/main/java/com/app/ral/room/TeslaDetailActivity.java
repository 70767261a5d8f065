/*
 * Car detail screen. initDatas builds the car's URL from the carId extra and fetches it with the
 * token extra on a new thread. On success the car type is mapped to a model name, and model and
 * VIN are posted to the views on the UI thread; on failure a toast is shown.
 */
package com.app.ral.room;

import android.widget.TextView;

import com.app.devlib.biz.CarBiz;
import com.app.devlib.util.ToastUtils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.CarDataDetailsBean;
import com.app.ral.room.tesla.OkHttpUtils;

/**
 * The bound car's model and VIN, fetched from the Tesla account service with the car's token.
 */
public class TeslaDetailActivity extends CBaseActivity {
    private TextView model_tv, vin_tv;

    @Override
    public int getContentView() {
        return R.layout.tesla_detail_layout;
    }

    @Override
    public void initViews() {
        model_tv = getView(R.id.model_tv);
        vin_tv = getView(R.id.vin_tv);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initDatas() {
        String url = "https://api.app.example/api/tapi_car/" + getIntent().getStringExtra("carId") + "/";
        String token = getIntent().getStringExtra("token");
        // The OkHttpUtils call blocks until the reply comes, so it needs this background thread,
        // and the callbacks run on it as well.
        new Thread(() -> OkHttpUtils.getInstace().get(url, null, token, new AbstractNetWorkCallback<CarDataDetailsBean>() {
            @Override
            public void onSuccess(CarDataDetailsBean bean) {
                CarDataDetailsBean.ResponseBean response = bean.getResponse();
                if (response == null) {
                    // A reply without a response object takes the error path, so the user sees the
                    // failure toast.
                    onError("无车辆信息");
                    return;
                }
                String carType = response.vehicle_config == null ? null : response.vehicle_config.car_type;
                String model = CarBiz.teslaModelMap.get(carType);
                runOnUiThread(() -> {
                    // An unknown car type shows the raw type string; a missing vehicle_config
                    // shows nothing, since both values are null.
                    model_tv.setText(model == null ? carType : model);
                    vin_tv.setText(response.vin);
                });
            }

            @Override
            public void onError(String msg) {
                runOnUiThread(() -> ToastUtils.showShort(TeslaDetailActivity.this, "获取车辆信息失败：" + msg));
            }
        })).start();
    }
}

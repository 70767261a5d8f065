/*
 * Hosts a three-tab screen (home, room, me) whose tab views swap fragments and recolor the tab
 * labels and icons. On start it shows the home fragment, asks the server for the latest app
 * version, and loads the user's boxes. The first box's status drives an offline warning, and the
 * box list feeds the MQTT connection and the home fragment's system state. A local box-change
 * broadcast resubscribes MQTT topics and posts a RECONNECT event, which onMessageEvent handles off
 * the main thread by refreshing the fragments. Activity results either log the user out or run a
 * background authorisation that binds a car to the selected box and reports the outcome after a
 * ten-second delay.
 */
package com.app.ral;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.CarBean;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.login.LoginActivity;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.CarDataBean;
import com.app.ral.room.tesla.CarDataDetailsBean;
import com.app.ral.room.tesla.OkHttpUtils;
import com.app.ral.room.tesla.UserBean;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends CBaseActivity {
    private TextView home_tv,room_tv,me_tv;
    /**
     * Each fragment is built once with the activity and reused, so tab switches and the refresh
     * calls below always reach the same instances.
     */
    private final HomeFragment homeFragment = new HomeFragment();
    private final RoomFragment roomFragment = new RoomFragment();
    final MeFragment meFragment = new MeFragment();
    /**
     * Kept so that a storage-permission grant in onRequestPermissionsResult can start the download
     * on the dialog already shown; it stays null when no newer version was reported.
     */
    private VersionUpGradeDialog upGradeDialog;

    /**
     * Holds the latest offline warning so that the next offline status can pass it to closeDialog
     * before a new one is made.
     */
    ConfirmDialog boxOfflineDialog;


    @Override
    public void initViews() {
        home_tv = getView(R.id.home_tv);
        room_tv = getView(R.id.room_tv);
        me_tv = getView(R.id.me_tv);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which is not the offline value 2, so no warning appears;
            // topics are still resubscribed and the event is still posted.
            int status = intent.getIntExtra("status", 0);
            checkBoxStatus(status);
            MqttBiz.getInstance().subscribeTopics();
            //post reconnect Event to fragment
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
    };

    @Override
    public void initListeners() {
        //接收切换设备的广播
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));

        // Each tab passes its index, 0 to 2, to changeMenu; the receiver registered above is
        // removed again in onDestroy.
        home_tv.setOnClickListener(view -> changeMenu(0));
        room_tv.setOnClickListener(view -> changeMenu(1));
        me_tv.setOnClickListener(view -> changeMenu(2));
    }

    @Override
    public void initDatas() {
        changeContent(homeFragment, R.id.content);
        checkAppUpdate();
        refreshBoxs();
    }

    private void checkAppUpdate() {
        SystemBiz.appVersion(MainActivity.this, (code, msg, bean) -> {
            if(bean != null){
                // Only a strictly higher server number opens the dialog: server 12 over installed
                // 11 does, 11 over 11 does not, and a null bean is ignored.
                if(bean.number > Utils.obtainVersionCode(getApplicationContext())){
                    appUpdate(bean);
                }
            }
        });
    }

    private void appUpdate(AppVersionBean versionBean) {
        upGradeDialog = new VersionUpGradeDialog(this)
                .setUpgradeText(versionBean.msg)
                .setUpgradeUrl(versionBean.downloadUrl);
        // Neither back nor an outside touch dismisses the dialog, so the prompt stays until the
        // user acts on it.
        upGradeDialog.setCancelable(false);
        upGradeDialog.setCanceledOnTouchOutside(false);
        upGradeDialog.show();
    }

    private void refreshBoxs(){
        BoxBiz.getBoxs(this, (code, msg, boxs) -> {
            // A null or empty list changes nothing: no status check, no MQTT connection and no
            // system-state refresh.
            if(boxs != null && !boxs.isEmpty()){
                //check the status of the first box
                checkBoxStatus(boxs.get(0).status);
                // The box list is handed to MqttBiz before open is called, in one chained call.
                MqttBiz.getInstance().setBoxs(boxs).open(this);
                //refresh box system info here
                refreshSystemState(false);
            }
        });
    }

    public void checkBoxStatus(int status){
        // Only status 2 counts as offline; any other value leaves an existing warning as it is.
        if(2 == status){
            // On the first offline report the field is still null when it is passed to
            // closeDialog.
            closeDialog(boxOfflineDialog);
            boxOfflineDialog = new ConfirmDialog(this);
            boxOfflineDialog.setShowBtnNo(2)
                    .setTitle(getString(R.string.device_offline_title))
                    .setContent(getString(R.string.device_offline_text))
                    .setGravity(Gravity.CENTER)
                    .setRight(getString(R.string.i_know)).show();
        }
    }

    private void refreshSystemState(boolean delete){
        // Asks for the state of App.selectBoxDeviceNo, the selected box; the logout result in
        // onActivityResult clears it to null.
        BoxBiz.getSystemState(this, App.selectBoxDeviceNo,((code, msg, systemStateBean) -> {
            if(systemStateBean != null){
                homeFragment.refreshData(systemStateBean);
            }else{
                // With delete true, a missing state clears the saved select_box choice and reloads
                // the box list, which asks again with delete false, so this retry runs at most
                // once per call.
                if(delete)
                {
                    SharedPrefUtils.saveData(getApplicationContext(),"select_box",null);
                    refreshBoxs();
                }
            }
        }));
    }

    private void changeMenu(int i){
        switch (i){
            case 0:
                // switchContent receives the fragment now shown and the target; an index outside 0
                // to 2 switches nothing.
                switchContent(fragment,homeFragment);
                break;
            case 1:
                switchContent(fragment,roomFragment);
                break;
            case 2:
                switchContent(fragment,meFragment);
                break;
        }
        // Colors and icons follow the index: for i = 1 the room tab gets the on color and icon
        // while home and me get the off ones; an index outside 0 to 2 turns all three off.
        home_tv.setTextColor(0 == i?RalConstData.MENU_ON_COLOR: RalConstData.MENU_OFF_COLOR);
        room_tv.setTextColor(1 == i?RalConstData.MENU_ON_COLOR: RalConstData.MENU_OFF_COLOR);
        me_tv.setTextColor(2 == i?RalConstData.MENU_ON_COLOR: RalConstData.MENU_OFF_COLOR);
        Utils.setDrawable(this,1,home_tv, 0 == i ? RalConstData.MENU_ON_ICONS[0] : RalConstData.MENU_OFF_ICONS[0]);
        Utils.setDrawable(this,1,room_tv, 1 == i ? RalConstData.MENU_ON_ICONS[1] : RalConstData.MENU_OFF_ICONS[1]);
        Utils.setDrawable(this,1,me_tv, 2 == i ? RalConstData.MENU_ON_ICONS[2] : RalConstData.MENU_OFF_ICONS[2]);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled screen, is ignored for both request
        // codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2003: {
                // The selected box is cleared before the login screen opens and this activity
                // finishes, so a later session starts without it.
                App.selectBoxDeviceNo = null;
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            }

            case 10011:{
                // Only code must be non-empty; code_verifier and email are copied as given and may
                // be null.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("code"))) {
                    Map<String, String> map = new HashMap<>();
                    map.put("code", data.getStringExtra("code"));
                    map.put("code_verifier", data.getStringExtra("code_verifier"));
                    map.put("email", data.getStringExtra("email"));
                    // Created and shown on the UI thread before the worker starts; it is closed
                    // inside the delayed timer task, or when the authorisation fails.
                    LoadingDialog loadingDialog = new LoadingDialog(this);
                    loadingDialog.setLoadingText("授权绑定设备中")
                            .show();
                    // The network calls run on a new thread, so every touch of the dialog or a
                    // Toast from here goes through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OkHttpUtils.getInstace().post("https://api.service.example/api/tapi_auth/via_tesla_fleet/", map, null, new AbstractNetWorkCallback<UserBean>() {
                                @Override
                                public void onSuccess(UserBean userBean) {
                                    // The token is kept in the static CarBiz.bindToken, which the
                                    // car requests send and the final report includes.
                                    CarBiz.bindToken = userBean.auth_token.key;
                                }

                                @Override
                                public void onError(String msg) {
                                    // No token: the bind stops here and the user is told.
                                    CarBiz.bindToken = null;
                                    runOnUiThread(() -> {
                                        loadingDialog.close();
                                        Toast.makeText(MainActivity.this, "授权并绑定设备失败，请重试", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            });
                            // A null token ends the worker here, so no car is looked up and
                            // nothing is reported.
                            if (CarBiz.bindToken == null) {
                                return;
                            }

                            // The car list request sends the token; its first entry supplies
                            // bindCarId and vin for the detail request and the report.
                            OkHttpUtils.getInstace().get("https://api.service.example/api/tapi_car/", null, CarBiz.bindToken, new AbstractNetWorkCallback<CarDataBean>() {
                                @Override
                                public void onSuccess(CarDataBean carDataBean) {
                                    // An empty list leaves bindCarId and vin at their earlier
                                    // values.
                                    if (carDataBean.getResponse().size() > 0) {
                                        CarBiz.bindCarId = carDataBean.getResponse().get(0).getId() + "";
                                        CarBiz.vin = carDataBean.getResponse().get(0).getVin();
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                }
                            });

                            // The car id goes into the path of the detail request, so it uses
                            // whatever bindCarId holds when this line runs.
                            OkHttpUtils.getInstace().get("https://api.service.example/api/tapi_car/" + CarBiz.bindCarId + "/", null, CarBiz.bindToken, new AbstractNetWorkCallback<CarDataDetailsBean>() {
                                @Override
                                public void onSuccess(CarDataDetailsBean carDataDetailsBean) {
                                    CarDataDetailsBean.ResponseBean responseBean = carDataDetailsBean.getResponse();
                                    // The mapped name is stored even when it is null, and it is
                                    // sent in the report below as the model name.
                                    CarBiz.bindModelName = CarBiz.teslaModelMap.get(responseBean.vehicle_config.car_type);

                                    // The first car whose modelName contains the bound model name
                                    // wins; later matches are ignored. A car type missing from
                                    // the map matches no car.
                                    for(CarBean carBean:CarBiz.cars){
                                        if(CarBiz.bindModelName != null && carBean.modelName.contains(CarBiz.bindModelName)) {
                                            CarBiz.bindDeviceNo = carBean.deviceNo;
                                            break;
                                        }
                                    }

                                }

                                @Override
                                public void onCarSuccessString(String s) {
                                    super.onCarSuccessString(s);
                                }

                                @Override
                                public void onError(String msg) {
                                }
                            });

                            // The report sends the selected box, the matched device number, the
                            // model name, the vin and the token as they stand in CarBiz after the
                            // three requests above.
                            CarBiz.postTeslaInfo(MainActivity.this, App.selectBoxDeviceNo,CarBiz.bindDeviceNo,CarBiz.bindModelName,CarBiz.vin, CarBiz.bindToken, (status, text, result) -> {
                                //wait 10 seconds before reporting the bind result
                                Timer oTimer = new Timer();
                                TimerTask oTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Its only task: the Timer's thread ends after it.
                                        oTimer.cancel();
                                        runOnUiThread(()->{
                                            loadingDialog.close();
                                            // With status 0, a body whose code is not 0 shows the
                                            // failure message with msg appended and returns before
                                            // the success message and the MeFragment call.
                                            if (status == 0) {
                                                try{
                                                    JSONObject jsonObject = new JSONObject(text);

                                                    int code = jsonObject.getInt("code");
                                                    String msg = jsonObject.getString("msg");
                                                    if(code != 0){
                                                        Toast.makeText(MainActivity.this, "授权并绑定设备失败，请重试->" + msg, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                                Toast.makeText(MainActivity.this, "授权并绑定设备成功", Toast.LENGTH_SHORT).show();
                                                // On success the me fragment is asked to run its
                                                // task with false.
                                                meFragment.runTeslaTask(false);

                                            } else {
                                                Toast.makeText(MainActivity.this, "授权并绑定设备失败，请重试", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                };
                                // The 10000 ms delay is the wait announced above; the loading
                                // dialog stays open until the task runs.
                                oTimer.schedule(oTimerTask,10000);
                            });
                        }
                    }).start();


                }


            break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 87001 is handled here; any other code, or an empty grantResults array,
        // goes to super.
        if (requestCode == 87001) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // A grant with no upgrade dialog on record does nothing more.
                if(upGradeDialog != null){
                    upGradeDialog.startVersionUpGrade();
                }
                return;
            }else if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)){
                // A denial shows a long centered message and returns without calling super.
                ToastUtils.showLong(this,"\u9700\u8981\u524d\u5f80\u624b\u673a\u8bbe\u7f6e \u6388\u6743App\u5b58\u50a8\u76f8\u5173\u6743\u9650\u624d\u80fd\u6b63\u5e38\u4e0b\u8f7d\u66f4\u65b0\u7248\u672c\uff08\u5982\u76f8\u518c\uff09",Gravity.CENTER);
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    long exitTime = 0;
    @Override
    public void onBackPressed() {//连续点击退出
        // Two presses within 2000 ms exit: a press at 5000 ms (exitTime 0) shows the hint and
        // stores 5000; a press at 6500 ms finds 1500, finishes and ends the process with
        // System.exit(0); at 7600 ms it would find 2600 and show the hint again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showShort(getApplicationContext(),getString(R.string.double_click_exit));
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.main_layout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in initListeners, stops the upgrade service and closes
        // the MQTT connection opened in refreshBoxs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopService(new Intent(this, VersionUpgradeService.class));
        MqttBiz.getInstance().close();
    }

    /**
     * ASYNC delivers on an EventBus background thread rather than the main thread; an exception
     * from either refresh is caught and printed, so it stays inside this method.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent event) {
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try{
                System.out.println("mainActivity refreshData");
                homeFragment.refreshData();
                // The room fragment is refreshed only when its isInit flag is true.
                if(roomFragment.isInit)
                    roomFragment.refreshData();
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }
}

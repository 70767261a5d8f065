/*
 * Profile tab that loads the user's info on a background thread and fills a blurred avatar
 * background, a round avatar, the nickname and the user name. It loads again whenever the local
 * "<package>.update_userinfo" broadcast arrives. The receiver is registered in onViewCreated and
 * unregistered in onDestroyView. Menu taps open editing, feedback (once the account is loaded),
 * the about page and settings, or run the car task. That task checks that the selected box is
 * online and fetches its car devices. It opens the detail screen for the first online car, using
 * the carId and token from its protocol JSON. If no car is online, it fetches an authorization URL
 * and opens the authorization screen.
 */
package com.app.ral.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.CarBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.MsgBean;
import com.app.ral.room.tesla.OkHttpUtils;
import com.app.ral.room.tesla.TeslaAuthActivity;
import com.app.ral.utils.AppData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import org.json.JSONObject;

public class MeFragment extends BaseFragment {
    /**
     * Prefix for the authorization-URL request in startTeslaAuth.
     */
    private final String BASE_URL = "https://api.app.example";
    private ImageView bg_avatar_imgview, avatar_imgview;

    private TextView username_tv, phone_tv;
    /**
     * Last account returned by getUserInfo; stays null until the first reply, and the feedback
     * entry waits on it.
     */
    private AccountBean accountBean;

    @Override
    public int getContentView() {
        return R.layout.me_layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action is built from the package name, so only broadcasts that use the same string
        // trigger a reload.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter(requireActivity().getPackageName() + ".update_userinfo"));
        bg_avatar_imgview = getView(R.id.bg_avatar_imgview);
        avatar_imgview = getView(R.id.avatar_imgview);
        View editInfoBtn = getView(R.id.editinfo_btn);
        username_tv = getView(R.id.username_tv);
        phone_tv = getView(R.id.phone_tv);

        editInfoBtn.setOnClickListener(this);
        getView(R.id.feedback_tv).setOnClickListener(this);
        getView(R.id.aboutus_tv).setOnClickListener(this);
        getView(R.id.setting_tv).setOnClickListener(this);
        getView(R.id.tesla_tv).setOnClickListener(this);

        // First load; later reloads come only from the receiver.
        refreshData();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
    }

    private void refreshData() {
        // The request is started on a new thread, and all view changes are posted to the main
        // thread through runOnUiThread.
        new Thread(() -> AccountBiz.getUserInfo(getActivity(), (code, msg, accountBean) -> {
            this.accountBean = accountBean;
            requireActivity().runOnUiThread(() -> {
                if (accountBean != null) {
                    Glide.with(requireActivity()).asBitmap().load(TextUtils.isEmpty(accountBean.avatar) || !(accountBean.avatar.startsWith("http://") ||
                            accountBean.avatar.startsWith("https://")) ? R.mipmap.img_default_avatar : accountBean.avatar).into(new ImageViewTarget<Bitmap>(avatar_imgview) {

                        @Override
                        protected void setResource(@Nullable Bitmap resource) {
                            // One loaded bitmap feeds both views: a square crop is blurred into
                            // the background, and a circular version goes into the avatar.
                            Utils.blur(getContext(), bg_avatar_imgview, getSquareCropBitmap(resource));
                            avatar_imgview.setImageBitmap(getCircleBitmap(resource, 1, Color.WHITE));
                        }
                    });
                    username_tv.setText(accountBean.userNickname);
                    phone_tv.setText(accountBean.userName);
                }
            });
        })).start();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.editinfo_btn:
                requireActivity().startActivity(new Intent(getActivity(), EditInfoActivity.class));
                break;
            case R.id.feedback_tv:
                // Feedback needs the account uuid, so the tap is ignored until user info has
                // loaded.
                if (accountBean != null) {
                    requireActivity().startActivity(new Intent(getActivity(), FeedBackActivity.class).putExtra("uuid", accountBean.uuid));
                }
                break;
            case R.id.aboutus_tv:
                requireActivity().startActivity(new Intent(getActivity(), WebContentActivity.class).putExtra("url", AppData.appConf.aboutUsUrl));
                break;
            case R.id.setting_tv:
                // Started from the activity, so the 2003 result goes to the activity's
                // onActivityResult; SettingActivity returns RESULT_OK after logout or a password
                // change.
                requireActivity().startActivityForResult(new Intent(getActivity(), SettingActivity.class), 2003);
                break;
            case R.id.tesla_tv:
                runTeslaTask(true);
                break;
        }
    }

    public void runTeslaTask(boolean needLoading) {

        // When needLoading is false, finalLd stays null, and every close is guarded by the same
        // flag.
        LoadingDialog ld = null;
        if (needLoading) {
            ld = new LoadingDialog(getActivity());
            ld.setLoadingText("加载中").show();
        }
        //判断主机是否在线
        LoadingDialog finalLd = ld;
        // Status 1 is treated as online; a null bean or any other status leads to the offline
        // toast.
        BoxBiz.getSystemState(getActivity(), App.selectBoxDeviceNo, (code, msg, bean) -> {
            if(bean != null&& bean.status == 1){
                //主机在线则尝试拿车的list
                CarBiz.getDeviceGroup(getActivity(), App.selectBoxDeviceNo, (code1, msg1, data) -> {
                    if(needLoading){
                        finalLd.close();
                    }
                    // A missing or empty device list goes straight to authorization.
                    if (data == null || data.size() == 0) {
                        //不存在，启动授权
                        startTeslaAuth();
                    } else {
                        //存在，判断在线车
                        for (CarBean car : data) {
                            // The first car with status 1 wins, and the return skips both the rest
                            // of the loop and the authorization call below.
                            if(car.status == 1){
                                //找到在线车
                                try {
                                    // The protocol must be JSON with string fields carId and
                                    // token; if parsing fails, the stack trace is printed and the
                                    // method returns without opening anything.
                                    JSONObject jsonObject = new JSONObject(car.protocol);
                                    String carId = jsonObject.getString("carId");
                                    String token = jsonObject.getString("token");
                                    ((BaseActivity)requireActivity()).openActivity(new Intent(getContext(), TeslaDetailActivity.class).putExtra("deviceNo", car.deviceNo).putExtra("carId", carId).putExtra("token", token));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return;
                            }
                        }
                        // Reached only when no car in the list has status 1.
                        startTeslaAuth();
                    }
                });
            }else {
                if(needLoading) {
                    finalLd.close();
                }
                Toast.makeText(getContext(), "主机未关联或离线，请检查主机以及网络状态", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startTeslaAuth() {
        // Runs on a new thread; on success the returned MsgBean is passed as the serializable
        // extra "info" to the authorization screen, and errors become a toast on the main thread.
        new Thread(() -> OkHttpUtils.getInstace().get(BASE_URL + "/api/tapi_auth/tesla_fleet_oauth_url/", null, null, new AbstractNetWorkCallback<MsgBean>() {
            @Override
            public void onSuccess(MsgBean bean) {
                Intent intent =new Intent(getContext(), TeslaAuthActivity.class);
                Bundle bundle =new Bundle();
                bundle.putSerializable("info", bean);
                intent.putExtras(bundle);
                // Started from the activity with request code 10011, so the result reaches the
                // activity.
                requireActivity().startActivityForResult(intent, 10011);
            }

            @Override
            public void onError(String message) {
                String msg = "获取特斯拉授权url失败，原因是" + message  ;
                requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show());
            }
        })).start();
    }
}

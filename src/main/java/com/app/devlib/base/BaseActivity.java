/*
 * Base activity that registers itself on the default EventBus in onCreate and unregisters in
 * onDestroy, so subclasses get events just by declaring @Subscribe methods. It also supplies an
 * empty click handler and a dialog-closing helper.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      EventBus.getDefault().register(this);
    } catch (EventBusException e) {
      // 没有 @Subscribe 方法的页面不注册
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The isRegistered check covers pages whose registration failed in onCreate, where unregister
    // would otherwise be called on an unknown subscriber.
    if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
  }

  public void openActivity(Intent intent) {
    startActivity(intent);
  }

  /** 布局中 android:onClick="onClick" 的入口 */
  @Override
  public void onClick(View v) {
  }

  public void closeDialog(Dialog dialog) {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
  }
}

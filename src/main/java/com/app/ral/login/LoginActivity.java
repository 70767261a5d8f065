/*
 * Login screen. The button passes the trimmed account and the password to login, which checks that
 * both are filled, disables the button and calls the account service. On success it saves the
 * credentials and turns on auto login, then loads the app config before it opens MainActivity.
 * initDatas refills the saved account and, when auto login is on and both values are saved, fills
 * the password and logs in without a tap.
 */
package com.app.ral.login;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.ral.CBaseActivity;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.utils.AppData;

/**
 * The launcher. With "auto_login" set and saved credentials it logs in by itself.
 */
public class LoginActivity extends CBaseActivity {
    private EditText account_et, password_et;
    private Button login_btn;

    @Override
    public int getContentView() {
        return R.layout.login_layout;
    }

    @Override
    public void initViews() {
        account_et = getView(R.id.account_et);
        password_et = getView(R.id.password_et);
        login_btn = getView(R.id.login_btn);
    }

    @Override
    public void initListeners() {
        // Only the account is trimmed; the password is passed exactly as typed, spaces included.
        login_btn.setOnClickListener(v -> login(account_et.getText().toString().trim(), password_et.getText().toString()));
    }

    @Override
    public void initDatas() {
        String account = SharedPrefUtils.obtainData(this, "account", "");
        String password = SharedPrefUtils.obtainData(this, "password", "");
        account_et.setText(account);
        // The password field stays empty unless the automatic login is about to run.
        if (SharedPrefUtils.obtainBooleanData(this, "auto_login", false) && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            password_et.setText(password);
            login(account, password);
        }
    }

    private void login(String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtils.showShort(this, "请输入账号和密码");
            return;
        }
        // Disabled so a second tap can't start a parallel login; only the failure branch enables
        // it again, since success leaves the screen.
        login_btn.setEnabled(false);
        AccountBiz.login(this, account, password, (code, msg, token) -> {
            if (code != 0) {
                login_btn.setEnabled(true);
                ToastUtils.showShort(this, TextUtils.isEmpty(msg) ? "登录失败" : msg);
                return;
            }
            SharedPrefUtils.saveData(this, "account", account);
            SharedPrefUtils.saveData(this, "password", password);
            SharedPrefUtils.saveBooleanData(this, "auto_login", true);
            // MainActivity opens whether or not the config loads.
            SystemBiz.getAppConfig(this, (code1, msg1, text) -> {
                // A non-zero code or null text leaves the previous AppData.appConf in place.
                AppData.AppConf conf = code1 == 0 && text != null ? SystemBiz.gson.fromJson(text, AppData.AppConf.class) : null;
                if (conf != null) {
                    AppData.appConf = conf;
                }
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
        });
    }
}

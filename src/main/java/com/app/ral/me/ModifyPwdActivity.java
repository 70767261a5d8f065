/*
 * Password change form. Both fields must be filled before the account service is called; on
 * success auto login is turned off, RESULT_OK is set and the screen closes, and on failure the
 * server message or a default text is shown.
 */
package com.app.ral.me;

import android.text.TextUtils;
import android.widget.EditText;

import com.app.devlib.biz.AccountBiz;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;

/**
 * Changes the password; on success returns RESULT_OK, which logs the user out.
 */
public class ModifyPwdActivity extends CBaseActivity {
    private EditText old_pwd_et, new_pwd_et;

    @Override
    public int getContentView() {
        return R.layout.modify_pwd_layout;
    }

    @Override
    public void initViews() {
        old_pwd_et = getView(R.id.old_pwd_et);
        new_pwd_et = getView(R.id.new_pwd_et);
    }

    @Override
    public void initListeners() {
        getView(R.id.commit_btn).setOnClickListener(v -> commit());
    }

    @Override
    public void initDatas() {

    }

    private void commit() {
        // The passwords are not trimmed, so leading or trailing spaces count as part of them.
        String oldPwd = old_pwd_et.getText().toString();
        String newPwd = new_pwd_et.getText().toString();
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            ToastUtils.showShort(this, "请输入原密码和新密码");
            return;
        }
        AccountBiz.updatePassword(this, oldPwd, newPwd, (code, msg, data) -> {
            if (code == 0) {
                ToastUtils.showShort(this, "密码已修改，请重新登录");
                // The saved password is stale now: no automatic login with it.
                SharedPrefUtils.saveBooleanData(this, "auto_login", false);
                // The result is set before finish so that the caller receives RESULT_OK in
                // onActivityResult.
                setResult(RESULT_OK);
                finish();
            } else {
                // A failure leaves auto login and the form as they were, so the user can try
                // again.
                ToastUtils.showShort(this, TextUtils.isEmpty(msg) ? "修改失败" : msg);
            }
        });
    }
}

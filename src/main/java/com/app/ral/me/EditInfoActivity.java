/*
 * Nickname editor. initDatas fills the field from the current user info, and the save button sends
 * the trimmed nickname to the account service. On success it shows a toast, sends a local
 * broadcast and closes; on failure it stays open and shows the server message or a default text.
 */
package com.app.ral.me;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.biz.AccountBiz;
import com.app.devlib.util.ToastUtils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;

/**
 * Edits the nickname; on success broadcasts "<package>.update_userinfo" for MeFragment.
 */
public class EditInfoActivity extends CBaseActivity {
    private EditText nickname_et;

    @Override
    public int getContentView() {
        return R.layout.edit_info_layout;
    }

    @Override
    public void initViews() {
        nickname_et = getView(R.id.nickname_et);
    }

    @Override
    public void initListeners() {
        getView(R.id.save_btn).setOnClickListener(v -> save());
    }

    @Override
    public void initDatas() {
        // A null bean, whatever the code, leaves the field empty for the user to fill.
        AccountBiz.getUserInfo(this, (code, msg, bean) -> {
            if (bean != null) {
                nickname_et.setText(bean.userNickname);
            }
        });
    }

    private void save() {
        String nickname = nickname_et.getText().toString().trim();
        // Input made only of spaces is empty after trim and is rejected before any request.
        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showShort(this, "请输入昵称");
            return;
        }
        AccountBiz.updateUserInfo(this, nickname, (code, msg, data) -> {
            if (code == 0) {
                ToastUtils.showShort(this, "修改成功");
                // A local broadcast reaches only receivers inside this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getPackageName() + ".update_userinfo"));
                finish();
            } else {
                ToastUtils.showShort(this, TextUtils.isEmpty(msg) ? "修改失败" : msg);
            }
        });
    }
}

/*
 * Settings screen that shows and clears the size of the app cache directory, opens password
 * change, help and the feature description, and handles logout after confirmation. Logout clears
 * the selected box in memory and in storage, turns off auto_login, sends the logout request
 * without waiting for its result, and finishes with RESULT_OK. A successful password change also
 * finishes with RESULT_OK, so the screen that opened this one sees both outcomes the same way.
 */
package com.app.ral.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.utils.AppData;
import com.app.ral.views.dialogs.ConfirmDialog;

import java.io.File;

public class SettingActivity extends CBaseActivity {
    private TextView cache_tv;

    @Override
    public int getContentView() {
        return R.layout.setting_layout;
    }

    @Override
    public void initViews() {
        cache_tv = getView(R.id.cache_tv);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initDatas() {
        // The size is measured once at startup and again after each clear.
        refreshCache();
    }

    private void refreshCache() {
        // Total size of the cache directory, formatted for display.
        fileLen = Utils.getFileSizes(getCacheDir());
        cache_tv.setText(Utils.formetFileSize(fileLen));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.modifypwd_tv:
                startActivityForResult(new Intent(this, ModifyPwdActivity.class), 2004);
                break;
            case R.id.clearcache_layout:

                Utils.deleteFolderFile(getCacheDir().getPath(), false);
                // Measured again right after deleting, so the label shows what remains.
                refreshCache();
                break;
            case R.id.help_tv:
                startActivity(new Intent(this, WebContentActivity.class).putExtra("url", AppData.appConf.helpUrl));
                break;
            case R.id.functiondesc_tv:
                startActivity(new Intent(this, WebContentActivity.class).putExtra("url", AppData.appConf.appIntroUrl));
                break;
            case R.id.logout_tv:
                logoutConfirm();
                break;
        }
    }

    /**
     * Last measured cache size; only refreshCache writes it.
     */
    private long fileLen;

    private void logoutConfirm() {
        new ConfirmDialog(this).setTitle(getString(R.string.logout)).setContent(getString(R.string.logout_confirm)).setClickListener(new ConfirmDialog.OnClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                // Clears the same "select_box" value that MoreBoxAdapter writes, both in memory
                // and in storage.
                App.selectBoxDeviceNo =null;
                SharedPrefUtils.saveData(getApplicationContext(), "select_box", null);
                SharedPrefUtils.saveBooleanData(getApplicationContext(), "auto_login", false);
                // The request's result is ignored, and the screen finishes right after sending it.
                logout();
                setResult(RESULT_OK);
                finish();
            }
        }).show();
    }

    private void logout() {
        AccountBiz.logout(this, new OnHttpRequestListener() {
            @Override
            public void onResult(int code, String msg, Object data) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens leave this screen open.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 2004 is the password-change request; its success is passed up as RESULT_OK and this
        // screen closes.
        if (requestCode == 2004) {
            setResult(RESULT_OK);
            finish();
        }
    }
}

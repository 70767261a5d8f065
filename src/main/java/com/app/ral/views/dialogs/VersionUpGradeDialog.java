/*
 * A ConfirmDialog preset as an upgrade offer whose right button checks the storage write
 * permission: if granted it closes and passes upgradeUrl to UpdateVersion, otherwise it requests
 * the permission and stays open.
 */
package com.app.ral.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.ral.R;
import com.app.ral.utils.UpdateVersion;

/**
 * Offers a new version. Without the storage permission the upgrade button asks for it (request
 * 87001, answered by the activity, which then calls startVersionUpGrade).
 */
public class VersionUpGradeDialog extends ConfirmDialog {
    private final Activity activity;
    private String upgradeUrl;

    public VersionUpGradeDialog(Activity activity) {
        // Texts go through the parent's setters, which only store them, so they are in place when
        // onCreate builds the views.
        super(activity);
        this.activity = activity;
        setTitle("发现新版本");
        setLeft("以后再说");
        setRight("立即升级");
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        setContent(upgradeText);
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the listener the parent set on this button, so a ClickListener's onRightClick
        // is never called here; the left button keeps the parent's behaviour.
        findViewById(R.id.right_tv).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 87001);
            } else {
                startVersionUpGrade();
            }
        });
    }

    public void startVersionUpGrade() {
        dismiss();
        UpdateVersion.updateVersion(activity, upgradeUrl);
    }
}

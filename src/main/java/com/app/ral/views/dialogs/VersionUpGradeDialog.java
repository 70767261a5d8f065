package com.app.ral.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.ral.R;
import com.app.ral.utils.UpdateVersion;

/**
 * Offers a new version. Without the storage permission the upgrade button asks for it (request
 * 87001, answered by the activity, which then calls startVersionUpGrade).
 */
public class VersionUpGradeDialog extends Dialog {
    private final Activity activity;
    private String upgradeText, upgradeUrl;

    public VersionUpGradeDialog(Activity activity) {
        super(activity, R.style.DialogStyle);
        this.activity = activity;
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.title_tv)).setText("发现新版本");
        ((TextView) findViewById(R.id.content_tv)).setText(upgradeText);
        TextView left_tv = findViewById(R.id.left_tv);
        TextView right_tv = findViewById(R.id.right_tv);
        left_tv.setText("以后再说");
        right_tv.setText("立即升级");
        left_tv.setOnClickListener(v -> dismiss());
        right_tv.setOnClickListener(v -> {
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

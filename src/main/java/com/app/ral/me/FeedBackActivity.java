/*
 * Feedback form. The commit button trims the text, rejects it when empty, and sends it with the
 * intent's uuid extra to the account service; the screen closes on success and stays open with the
 * error shown on failure.
 */
package com.app.ral.me;

import android.text.TextUtils;
import android.widget.EditText;

import com.app.devlib.biz.AccountBiz;
import com.app.devlib.util.ToastUtils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;

/**
 * Sends a feedback text for the user in the "uuid" extra.
 */
public class FeedBackActivity extends CBaseActivity {
    private EditText content_et;

    @Override
    public int getContentView() {
        return R.layout.feedback_layout;
    }

    @Override
    public void initViews() {
        content_et = getView(R.id.content_et);
    }

    @Override
    public void initListeners() {
        getView(R.id.commit_btn).setOnClickListener(v -> commit());
    }

    /**
     * Nothing to load; the form starts empty.
     */
    @Override
    public void initDatas() {

    }

    private void commit() {
        String content = content_et.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showShort(this, "请输入反馈内容");
            return;
        }
        // The uuid extra is read at send time and passed on as it is, null if the caller set none.
        AccountBiz.commitFeedback(this, getIntent().getStringExtra("uuid"), content, (code, msg, data) -> {
            if (code == 0) {
                ToastUtils.showShort(this, "提交成功，感谢您的反馈");
                finish();
            } else {
                ToastUtils.showShort(this, TextUtils.isEmpty(msg) ? "提交失败" : msg);
            }
        });
    }
}

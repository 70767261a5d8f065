/*
 * A reusable confirm dialog set up through chained setters that only store values; onCreate, run
 * when the dialog is first shown, copies them into the confirm_dialog layout and wires both
 * buttons. Setters called after that first show therefore change nothing on screen.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ral.R;

/**
 * Title, content and a left (cancel) and right (confirm) button; setShowBtnNo(2) leaves the right
 * button alone. Either button dismisses the dialog before calling the listener.
 */
public class ConfirmDialog extends Dialog {
    private OnClickListener clickListener;
    /**
     * Defaults used when no setter is called; content alone starts null, which leaves its text
     * empty.
     */
    private String title = "提示", content, left = "取消", right = "确定";
    private int gravity = Gravity.CENTER;
    /**
     * Only the value 2 changes anything: it hides the left button and the btn_line view.
     */
    private int showBtnNo;

    public ConfirmDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * The content's gravity.
     */
    public ConfirmDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ConfirmDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public ConfirmDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public ConfirmDialog setShowBtnNo(int showBtnNo) {
        this.showBtnNo = showBtnNo;
        return this;
    }

    public ConfirmDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        // Full width; height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.title_tv)).setText(title);
        TextView content_tv = findViewById(R.id.content_tv);
        content_tv.setText(content);
        content_tv.setGravity(gravity);
        TextView left_tv = findViewById(R.id.left_tv);
        TextView right_tv = findViewById(R.id.right_tv);
        left_tv.setText(left);
        right_tv.setText(right);
        if (showBtnNo == 2) {
            left_tv.setVisibility(View.GONE);
            findViewById(R.id.btn_line).setVisibility(View.GONE);
        }
        // Each button dismisses first and then calls the listener, so anything the listener shows
        // comes after this dialog is closed; with no listener a tap only closes it.
        left_tv.setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onLeftClick();
            }
        });
        right_tv.setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onRightClick();
            }
        });
    }

    /**
     * Callbacks for the left and right buttons; both run after dismissal.
     */
    public interface OnClickListener {
        void onLeftClick();

        void onRightClick();
    }
}

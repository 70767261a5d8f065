/*
 * A full-width dialog listing the user's boxes: onCreate sets up a vertical RecyclerView with a
 * MoreBoxAdapter, then asks BoxBiz for the boxes and hands them to the adapter when the answer
 * comes. The close text dismisses it.
 */
package com.app.ral.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.biz.BoxBiz;
import com.app.ral.R;
import com.app.ral.adapter.MoreBoxAdapter;

/**
 * The user's boxes; a tap on one selects it (MoreBoxAdapter).
 */
public class MoreBoxDialog extends Dialog {

    public MoreBoxDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_box_dialog);
        // Spans the screen's width and wraps the list's height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView box_listview = findViewById(R.id.box_listview);
        box_listview.setLayoutManager(new LinearLayoutManager(getContext()));
        MoreBoxAdapter adapter = new MoreBoxAdapter(getContext());
        box_listview.setAdapter(adapter);
        findViewById(R.id.close_tv).setOnClickListener(v -> dismiss());
        // The adapter starts empty and is filled from BoxBiz's callback; code and msg are not
        // looked at here.
        BoxBiz.getBoxs(getContext(), (code, msg, boxs) -> adapter.setList(boxs));
    }
}

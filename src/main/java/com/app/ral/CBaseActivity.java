package com.app.ral;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.app.devlib.base.BaseActivity;

/**
 * Base of the app's screens: sets getContentView() and runs initViews, initListeners and initDatas
 * in that order. A view with id back_tv closes the screen.
 */
public abstract class CBaseActivity extends BaseActivity {
    protected Fragment fragment;

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        View back = findViewById(R.id.back_tv);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
        initViews();
        initListeners();
        initDatas();
    }

    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public void changeContent(Fragment to, int containerId) {
        getSupportFragmentManager().beginTransaction().replace(containerId, to).commit();
        fragment = to;
    }

    /**
     * Hides from and shows to, adding to to R.id.content the first time.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (from == to) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (from != null) {
            transaction.hide(from);
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {
            transaction.add(R.id.content, to);
        }
        transaction.commit();
        fragment = to;
    }
}

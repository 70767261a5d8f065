/*
 * List of notices with two tabs. Each tab calls refreshData with its type, which records the type,
 * recolors the tabs and requests the list from the box service. A reply replaces the shared list
 * only if its type is still the current one, and the adapter then redraws from that list. The
 * notices tab (type 1) loads first.
 */
package com.app.ral.notice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.NoticeBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Notices (type 1) and system information (type 0), one tab each.
 */
public class NoticeActivity extends CBaseActivity {
    private TextView notice_tab, sysinfo_tab;
    private ListView listView;
    /**
     * The adapter reads this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<NoticeBean> list = new ArrayList<>();
    private ArrayAdapter<NoticeBean> adapter;
    /**
     * The last requested tab; each reply's captured type is compared with it.
     */
    private int type = 1;

    @Override
    public int getContentView() {
        return R.layout.notice_layout;
    }

    @Override
    public void initViews() {
        notice_tab = getView(R.id.notice_tab);
        sysinfo_tab = getView(R.id.sysinfo_tab);
        listView = getView(R.id.listView);
        listView.setEmptyView(getView(R.id.empty_tv));
        // Resource id 0 is never inflated, because getView is overridden to inflate notice_item
        // itself.
        adapter = new ArrayAdapter<NoticeBean>(this, 0, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are; all three texts are set again below, so no
                // old values remain.
                View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.notice_item, null);
                NoticeBean bean = getItem(position);
                ((TextView) view.findViewById(R.id.notice_title_tv)).setText(bean.title);
                ((TextView) view.findViewById(R.id.notice_content_tv)).setText(bean.content);
                ((TextView) view.findViewById(R.id.notice_time_tv)).setText(bean.time);
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void initListeners() {
        notice_tab.setOnClickListener(v -> refreshData(1));
        sysinfo_tab.setOnClickListener(v -> refreshData(0));
    }

    @Override
    public void initDatas() {
        refreshData(1);
    }

    private void refreshData(int type) {
        this.type = type;
        notice_tab.setTextColor(type == 1 ? 0xFF007AFF : 0xFF242C38);
        sysinfo_tab.setTextColor(type == 0 ? 0xFF007AFF : 0xFF242C38);
        BoxBiz.getNoticeList(this, type, (code, msg, data) -> {
            // A reply for the other tab, after a quick switch, is dropped.
            if (type != this.type) {
                return;
            }
            list.clear();
            if (data != null) {
                list.addAll(data);
            }
            adapter.notifyDataSetChanged();
        });
    }
}

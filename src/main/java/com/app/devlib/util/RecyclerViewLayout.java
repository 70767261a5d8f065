/*
 * Helpers that set a RecyclerView's layout manager: either a horizontal, non-reversed list or a
 * vertical grid with the given number of columns.
 */
package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewLayout {

  public static void setRecyclerViewHorizontal(Context context, RecyclerView recyclerView) {
    recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
  }

  public static void setRecyclerViewGrid(Context context, RecyclerView recyclerView, int spanCount) {
    // A spanCount below 1 makes GridLayoutManager throw IllegalArgumentException.
    recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
  }
}

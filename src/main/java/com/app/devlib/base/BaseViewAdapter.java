/*
 * RecyclerView adapter base that binds into BaseViewHolder and keeps the Context for subclasses.
 */
package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
  protected Context context;

  public BaseViewAdapter(Context context) {
    this.context = context;
  }
}

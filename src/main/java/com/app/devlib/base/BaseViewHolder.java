package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(Context context, BaseViewAdapter adapter, View view) {
    super(view);
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T getView(View view, int id) {
    return (T) view.findViewById(id);
  }

  public void refreshUi(int position, BaseBean bean) {
  }
}

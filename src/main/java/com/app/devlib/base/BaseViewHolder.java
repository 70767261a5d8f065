/*
 * ViewHolder base whose constructor passes only the view on. refreshUi is an empty hook where
 * subclasses bind a bean.
 */
package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(Context context, BaseViewAdapter adapter, View view) {
    super(view);
  }

  public <T extends View> T getView(View view, int id) {
    return view.findViewById(id);
  }

  public void refreshUi(int position, BaseBean bean) {
  }
}

/*
 * Callback for list replies: the code, the server msg, and the parsed list, which is null on
 * failure.
 */
package com.app.devlib.listeners;

import java.util.List;

public interface OnHttpRequestListListener<T> {
  void onResult(int code, String msg, List<T> data);
}

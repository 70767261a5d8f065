/*
 * Generic result callback. The biz classes pass -1 with null data on transport or parse failure.
 */
package com.app.devlib.listeners;

public interface OnHttpRequestListener<T> {
  void onResult(int code, String msg, T data);
}

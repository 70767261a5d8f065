/*
 * Notice with title, content and time, all held as text.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class NoticeBean extends BaseBean {
  public String title, content, time;
}

/*
 * User profile mapped by Gson in AccountBiz.getUserInfo.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AccountBean extends BaseBean {
  public String avatar, userNickname, userName, uuid;
}

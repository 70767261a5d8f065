/*
 * Service whose onBind returns null, so it cannot be bound.
 */
package com.app.devlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VersionUpgradeService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

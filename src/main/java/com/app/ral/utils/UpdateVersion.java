/*
 * Downloads an update package from a URL into the app's external files directory while showing a
 * progress notification, then hands the finished file to the system installer. updateVersion posts
 * a notification built on a custom RemoteViews layout and starts an asynchronous OkGo POST. Its
 * FileCallback methods share the notification, its views and the ids, all captured as final
 * locals. Progress re-posts under the same id, success cancels it and opens the package, and
 * failure cancels it and posts a separate failure notice.
 */
package com.app.ral.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.app.ral.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateVersion {
    /**
     * Returns right after starting the request; later work runs in the callback methods, so
     * everything they use is captured as final.
     */
    public static void updateVersion(final Activity activity, String versionFileUrl) {
        String apkFilePath = activity.getExternalFilesDir(null).getAbsolutePath();//sd卡绝对路径上存放
        final RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.updateversion);

        // Id of the progress notification; notifying again with it replaces the same entry instead
        // of adding another.
        final int apkid = 4136;
        
        // A separate id, so the failure notice neither overwrites the progress entry nor is
        // removed by cancel(apkid).
        final int apkFailId = 4137;
        final NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);	//获取系统的NotificationManager，通知管理器
        
        String CHANNEL_ONE_ID = "channel_rl_update";
        final Notification notification;
        // From Android O a notification must belong to a channel; creating a channel whose id
        // already exists with the same settings does nothing, so repeating this on each call is
        // harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        	String CHANNEL_ONE_NAME = "示例科技";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(activity)
                    .setChannelId(CHANNEL_ONE_ID)
                    .setContentTitle("正在下载...")
                    .setContentText("0%")
                    .setSmallIcon(R.mipmap.appicon)
                    .build();
        }else{
            notification = new NotificationCompat.Builder(activity)
                    .setContentTitle("正在下载...")
                    .setContentText("0%")
                    .setSmallIcon(R.mipmap.appicon)
                    .setOngoing(true)
                    .build();
        }
        
        // Assigning contentView replaces the builder's standard title and text with the custom
        // layout, so progress shows through progress_tv and progressBar, whose maximum of 100
        // matches the percent values.
        notification.contentView = views;
        notification.contentView.setTextViewText(R.id.apkname, activity.getString(R.string.app_name));
        notification.contentView.setTextViewText(R.id.progress_tv, "0%");
        notification.contentView.setProgressBar(R.id.progressBar, 100, 0, false);
        // The intent names no component or action, so the notification has no screen of its own to
        // open.
        notification.contentIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
        mNotificationManager.notify(apkid, notification);

        // This catch only covers errors raised while building or enqueuing the request; download
        // failures arrive in onError.
        try {
            OkGo.post(versionFileUrl)     // 请求方式和请求url
                    .execute(new FileCallback(apkFilePath, null) {
                                @Override
                                public void onSuccess(File file, Call call, Response response) {
                                    try {
                                        // Removes the progress entry before launching the
                                        // installer; an exception while building the URI or
                                        // starting the activity is only printed.
                                        mNotificationManager.cancel(apkid);
                                        Intent it = new Intent(Intent.ACTION_VIEW);
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                        	it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        	Uri contentUri = FileProvider.getUriForFile(activity, "com.app.ral.fileProvider", file);
                                            it.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                            
                                        }else{
                                        	it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }
                                        activity.startActivity(it);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                	// progress is a fraction from 0 to 1 and the cast truncates,
                                	// so 0.456 becomes 45 and 100 appears only at 1.0.
                                	int n=(int) (progress*100);	//转换为百分比
                                    notification.contentView.setTextViewText(R.id.progress_tv, n+"%");	//显示n%
                                    notification.contentView.setProgressBar(R.id.progressBar, 100, n, false);
                                    notification.contentView = views;
                                    // Re-posting under apkid refreshes the existing entry with the
                                    // edited views.
                                    mNotificationManager.notify(apkid, notification);
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {	//下载失败通知
                                   mNotificationManager.cancel(apkid);
                                   Notification failNotification;
                                   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                	    String CHANNEL_ONE_NAME = "示例科技";
                                	    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
                                        mNotificationManager.createNotificationChannel(notificationChannel);
                                        failNotification = new Notification.Builder(activity)
                                                .setChannelId(CHANNEL_ONE_ID)
                                                .setContentTitle("下载失败")
                                                .setContentText("0%")
                                                .setSmallIcon(R.mipmap.appicon)
                                                .build();
                                   }else{
                                	   failNotification = new NotificationCompat.Builder(activity)
                                                .setContentTitle("下载失败")
                                                .setContentText("0%")
                                                .setSmallIcon(R.mipmap.appicon)
                                                .setOngoing(true)
                                                .build();
                                   }
                                   // Plain assignment replaces every flag the builder set,
                                   // including the ongoing flag from the compat branch, so the
                                   // failure notice plays the default sound and clears when
                                   // tapped.
                                   failNotification.defaults = Notification.DEFAULT_SOUND;
                                   failNotification.flags = Notification.FLAG_AUTO_CANCEL;  
                                   mNotificationManager.notify(apkFailId, failNotification);
                                }
                            });
        } catch (Exception e) {
            Log.e("update version failure,", e.getMessage());
        }
    }
}

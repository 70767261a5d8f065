package com.app.ral.utils;

public class AppData {
    /**
     * Filled from the app-config call after login.
     */
    public static AppConf appConf = new AppConf();

    public static class AppConf {
        public String aboutUsUrl, helpUrl, appIntroUrl;
    }
}

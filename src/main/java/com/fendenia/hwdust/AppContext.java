package com.fendenia.hwdust;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the application context and the activities that a device screen chain
 * finishes together.
 */
public class AppContext extends Application {

    public static Context mContext;
    public static List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }
}

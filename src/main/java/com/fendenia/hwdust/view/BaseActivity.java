package com.fendenia.hwdust.view;

import android.support.v4.app.FragmentActivity;

/**
 * Common superclass of the app's screens.
 */
public class BaseActivity extends FragmentActivity {

}

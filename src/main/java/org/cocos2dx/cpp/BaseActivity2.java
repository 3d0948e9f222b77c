/*
 * Registers each created instance of this plain Activity base with MyApplication.setActivity;
 * onDestroy only calls the superclass.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import org.cocos2dx.cpp.activity.MyApplication;

public class BaseActivity2 extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

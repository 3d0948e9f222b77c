/*
 * Registers each created instance with MyApplication.setActivity, so every AppCompatActivity
 * subclass is recorded; onDestroy only calls the superclass.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.cocos2dx.cpp.activity.MyApplication;

public class BaseActivity extends AppCompatActivity {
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

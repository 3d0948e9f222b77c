/*
 * On every broadcast it receives, it asks the AppActivity it was given as context to save its
 * image; a null context or any other kind of context is ignored.
 */
package org.cocos2dx.cpp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;

public class HomeWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context==null){
            return ;
        }
        if(context instanceof AppActivity){
            AppActivity activity = (AppActivity) context;
            activity.saveImage();
        }
    }
}

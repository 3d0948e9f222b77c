/*
 * Lazily creates one shared Handler bound to the main looper, so any thread can post work to the
 * UI thread through getInstance(); creation is synchronized on the class after a null check.
 */
package org.cocos2dx.cpp.utils;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

    private static MainHandler _instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (_instance == null) {
            synchronized (MainHandler.class) {
                if (_instance == null)
                    _instance = new MainHandler();
            }
        }
        return _instance;
    }
}

/*
 * Holds at most one ChooseListener for the whole app so other code can close its dialog.
 * setListener replaces any earlier one, unRegister drops it, and notifyUpdate calls
 * dismissImediately only while one is set.
 */
package org.cocos2dx.cpp.utils;

import org.cocos2dx.cpp.activity.ContinueDialog;

public class FbActivityListner {
    private static FbActivityListner fbActivityListner;
    private ContinueDialog.ChooseListener chooseListener;

    public static FbActivityListner getInstance(){
        if(fbActivityListner  == null){
            synchronized (FbActivityListner.class){
                if(fbActivityListner ==null){
                    fbActivityListner = new FbActivityListner();
                }
            }
        }

        return fbActivityListner;
    }

    private FbActivityListner(){

    }

    public void setListener(ContinueDialog.ChooseListener listener){
        this.chooseListener = listener;
    }

    public void unRegister(){
        chooseListener = null;
    }

    /**
     * Does nothing when no listener is set or after unRegister.
     */
    public void notifyUpdate(){
        if(chooseListener !=null) {
            chooseListener.dismissImediately();
        }
    }
}

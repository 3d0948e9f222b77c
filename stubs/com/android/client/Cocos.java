// Stand-in for the maker's SDK (com.android.client.Cocos): the game-engine bridge. There is no
// engine here, so it does nothing.
package com.android.client;

import android.app.Activity;

public class Cocos {
    public static void onResume(Activity activity) {
    }
}

/*
 * Holds a private, process-wide static map from string keys to saved banner entities.
 */
package org.cocos2dx.cpp.activity;

import java.util.HashMap;

public class LocalDataManager {
    private static HashMap<String,Banner.Entity.SavedEntity> localEntityHashMap=new HashMap<>();

}

package org.cocos2dx.cpp.activity;

import com.android.client.AndroidSdk;

import java.lang.reflect.Field;
import java.util.Properties;

/** Test helper: one key of the SDK stand-in's remote config set for the length of a block. */
public final class RemoteConfig {
    public interface Block {
        void run() throws Exception;
    }

    public static void with(String key, String value, Block block) throws Exception {
        AndroidSdk.getRemoteConfigInt(key); // loads the stand-in's file
        Field field = AndroidSdk.class.getDeclaredField("remoteConfig");
        field.setAccessible(true);
        Properties config = (Properties) field.get(null);
        String old = config.getProperty(key);
        config.setProperty(key, value);
        try {
            block.run();
        } finally {
            if (old == null) {
                config.remove(key);
            } else {
                config.setProperty(key, old);
            }
        }
    }
}

/*
 * Keeps files on the device under names made from the MD5 hex of a key or URL, in an internal root
 * and an external root that can be the same folder. Downloads run on one executor shared by all
 * instances; inQueueMap marks URLs waiting to start and loadingMap holds their start time in
 * seconds, which isLoading reads. Downloads are written to a ".td" file and renamed when done, so
 * a file under its final name is always complete. Small values are stored as text files on
 * internal storage through saveObject and the typed get methods.
 */
package org.cocos2dx.cpp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.android.async.AsyncExecutor;
import com.android.network.Request;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.cpp.activity.MyApplication;

public class Cache {
    private final String tag;
    private final String root;
    /**
     * Used by openAsset to reach the app's assets; set by makeValid.
     */
    private Context context;

    private String externalRoot;
    private String internalRoot;
    /**
     * Sub-folder under both storage roots that holds every cache.
     */
    private String CACHE_DIR;

    /**
     * Default cache with an empty tag; it is built when the class loads, so
     * MyApplication._instance must be set before Cache is first used.
     */
    private static final Cache cache = new Cache("");
    /**
     * Tagged caches by tag; the default instance is not in this map.
     */
    private static final HashMap<String,Cache> MAP = new HashMap();
    private static final AsyncExecutor executor = new AsyncExecutor(5);

    private ConcurrentHashMap<String,Boolean> inQueueMap = new ConcurrentHashMap();
    /**
     * URL to download start time in epoch seconds, set in onStart and removed when the request
     * ends.
     */
    private ConcurrentHashMap<String,Integer> loadingMap = new ConcurrentHashMap();

    private Cache(String tag){
        this.tag = tag;
        CACHE_DIR = "/appCacheFiles/";

        // A tag gives the cache its own sub-folder, e.g. tag "img" puts files under
        // ".../appCacheFiles/img/".
        if(tag.length()>0)
            root=tag+"/";
        else
            root="";

        makeValid(MyApplication._instance);
    }

    public static Cache cache(){
        return cache;
    }

    /**
     * Synchronized so two threads asking for the same new tag share one instance.
     */
    public synchronized static Cache makeCache(String tag) {
        if(MAP.containsKey(tag)){
            return MAP.get(tag);
        }

        Cache cache = new Cache(tag);
        cache.makeValid(MyApplication._instance);
        MAP.put(tag, cache);
        return cache;
    }

    public void makeValid(Context context) {
        this.context = context;
        internalRoot = context.getFilesDir()+CACHE_DIR+root;
        makeValid(internalRoot);
        // Without mounted external storage, externalRoot falls back to internalRoot, so
        // extern=true still works but writes to internal storage with the two-letter sub-folder
        // layout.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalRoot = Environment.getExternalStorageDirectory()+CACHE_DIR+root;
            makeValid(externalRoot);
        } else {
            externalRoot = internalRoot;
        }
    }

    /**
     * A plain file standing where the folder should be is deleted and replaced by a folder.
     */
    private void makeValid(String path) {
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }

        if(!file.isDirectory()){
            file.delete();
            file.mkdirs();
        }
    }

    /**
     * Removes both roots from disk and forgets the tag, so a later makeCache with the same tag
     * builds a new instance.
     */
    public void destroy() {
        deleteFiles(internalRoot);
        deleteFiles(externalRoot);
        MAP.remove(tag);
    }

    public String internalRoot() {
        return internalRoot;
    }

    public String externalRoot() {
        return externalRoot;
    }

    /**
     * Runs "rm -r" in a shell and waits for it to finish; errors are only printed.
     */
    public static void deleteFiles(String path) {
        File file = new File(path);
        if (file.exists()) {
            String deleteCmd = "rm -r " + path;
            Runtime runtime = Runtime.getRuntime();
            try {
                Process process = runtime.exec(deleteCmd);
                process.waitFor();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String makeUri(String fileName, boolean extern) {
        return "file://"+makeName(fileName, extern);
    }

    /**
     * The same key always maps to the same path, e.g. internal gives internalRoot plus 32 hex
     * digits, external gives externalRoot plus "ab/" plus the other 30 digits.
     */
    public String makeName(String fileName, boolean extern) {
        String md5Name = md5(fileName);
        String name;
        if (extern) {
            // external files are grouped into subdirectories by the first two hash characters
            name = externalRoot+md5Name.substring(0, 2)+"/"+md5Name.substring(2);
        } else {
            name = internalRoot+md5Name;
        }
        return name;
    }

    /**
     * Gives lowercase hex, two digits per byte; if the digest cannot be made, the input is
     * returned unchanged and used as the file name.
     */
    public String md5(String url) {
        try{
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            byte[] by = messageDigest.digest(url.getBytes());
            StringBuilder nsb = new StringBuilder(by.length << 1);
            for(int i=0,j=by.length;i<j;i++){
                // The mask undoes sign extension: byte 0xF0 is -16, >>4 gives -1, &0xf gives 15,
                // written as 'f'.
                nsb.append(Character.forDigit(by[i]>>4 & 0xf, 16));
                nsb.append(Character.forDigit(by[i] & 0xf, 16));
            }
            return nsb.toString();
        }catch (Exception e){
        }

        return url;
    }

    public void asyncTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * Copies an asset into the cache; the size comes from available(), and if one read returns
     * fewer bytes, nothing is written and false is returned.
     */
    public boolean cacheAsset(Context context, String assetName, boolean extern){
        try(InputStream inputStream = openAsset(context, assetName)){
            byte[] buff = new byte[inputStream.available()];
            int count = inputStream.read(buff);

            if(count==buff.length){
                String name = makeName(assetName, extern);
                try (FileOutputStream fileOutputStream = output(name)) {
                    fileOutputStream.write(buff);
                    fileOutputStream.getFD().sync();
                }
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as above but uses the stored context to open the asset.
     */
    public boolean cacheAsset(String assetName, boolean extern){
        try(InputStream inputStream = openAsset(assetName)){
            byte[] buff = new byte[inputStream.available()];
            int count = inputStream.read(buff);

            if(count==buff.length){
                String name = makeName(assetName, extern);
                try (FileOutputStream fileOutputStream = output(name)) {
                    fileOutputStream.write(buff);
                    fileOutputStream.getFD().sync();
                }
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True while a URL waits on the executor or started less than 180 seconds ago, e.g. started at
     * 1000 s, now 1170 s gives true and 1180 s gives false.
     */
    public boolean isLoading(final String url) {
        if (url == null)
            return false;

        // Read once: a download may finish and remove the URL meanwhile.
        Integer started = loadingMap.get(url);
        return inQueueMap.containsKey(url) || (started != null && (System.currentTimeMillis() / 1000 - started) < 180);
    }

    /**
     * Always downloads, even if the file exists, and overwrites it; the callback gets the final
     * path computed up front.
     */
    public void requestUrl(final int tag, final String url, HashMap<String, String> params, final boolean extern, final CacheCallback callback) {
        final String name = makeName(url, extern);
        // Marked before the request is queued so isLoading is true during the wait.
        inQueueMap.put(url, true);

        Request request = new Request(url, params){
            @Override
            public void onStart() {
                // Queue mark moves to a timed loading mark once the request starts.
                inQueueMap.remove(url);
                loadingMap.put(url, (int) (System.currentTimeMillis()/1000));
            }

            @Override
            public void onSuccess(HttpURLConnection httpURLConnection) throws Exception {
                // Callback runs before the loading mark is removed, so isLoading can still be true
                // inside it.
                if(Cache.this.cacheInputStream(url, httpURLConnection.getInputStream(), extern)){
                    callback.onSuccess(tag, name);
                }else {
                    callback.onFailure(tag);
                }

                loadingMap.remove(url);
            }

            @Override
            public void onFailure(int code, String msg) {
                loadingMap.remove(url);

                super.onFailure(code, msg);
                callback.onFailure(tag);
            }
        };
        executor.execute(request);
    }

    public void requestUrl(final int tag, final String url, final boolean extern, final CacheCallback callback) {
        final String name = makeName(url, extern);
        inQueueMap.put(url, true);

        Request request = new Request(url){
            @Override
            public void onStart() {
                inQueueMap.remove(url);
                loadingMap.put(url, (int) (System.currentTimeMillis()/1000));
            }

            @Override
            public void onSuccess(HttpURLConnection httpURLConnection) throws Exception {
                if(Cache.this.cacheInputStream(url, httpURLConnection.getInputStream(), extern)){
                    callback.onSuccess(tag, name);
                }else {
                    callback.onFailure(tag);
                }

                loadingMap.remove(url);
            }

            @Override
            public void onFailure(int code, String msg) {
                loadingMap.remove(url);

                super.onFailure(code, msg);
                callback.onFailure(tag);
            }
        };
        executor.execute(request);
    }

    /**
     * Reuses an existing file; the success callback then still runs on the executor, so callers
     * always get it asynchronously.
     */
    public void cacheUrl(final int tag, final String url, final boolean extern, final CacheCallback callback) {
        final String name = makeName(url, extern);
        inQueueMap.put(url, true);

        if(has(name)){
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    inQueueMap.remove(url);
                    callback.onSuccess(tag, name);
                }
            });
        }else {
            Request request = new Request(url){
                @Override
                public void onStart() {
                    inQueueMap.remove(url);
                    loadingMap.put(url, (int) (System.currentTimeMillis()/1000));
                }

                @Override
                public void onSuccess(HttpURLConnection httpURLConnection) throws Exception {
                    if(Cache.this.cacheInputStream(url, httpURLConnection.getInputStream(), extern)){
                        callback.onSuccess(tag, name);
                    }else {
                        callback.onFailure(tag);
                    }

                    loadingMap.remove(url);
                }

                @Override
                public void onFailure(int code, String msg) {
                    loadingMap.remove(url);

                    super.onFailure(code, msg);
                    callback.onFailure(tag);
                }
            };
            executor.execute(request);
        }
    }

    /**
     * Returns the target path at once; the file appears there only after the background download
     * finishes, and no one is told about success or failure.
     */
    public String cacheUrl(final String url, final boolean extern) {
        String name = makeName(url, extern);

        if(!has(name)){
            inQueueMap.put(url, true);

            Request request = new Request(url){
                @Override
                public void onStart() {
                    inQueueMap.remove(url);
                    loadingMap.put(url, (int) (System.currentTimeMillis()/1000));
                }

                @Override
                public void onSuccess(HttpURLConnection httpURLConnection) throws Exception {
                    Cache.this.cacheInputStream(url, httpURLConnection.getInputStream(), extern);
                    loadingMap.remove(url);
                }

                @Override
                public void onFailure(int code, String msg) {
                    super.onFailure(code, msg);
                    loadingMap.remove(url);
                }
            };
            executor.execute(request);
        }

        return name;
    }

    /**
     * Writes the bytes and syncs them to disk before closing; false on any exception.
     */
    public boolean cache(String fileName, byte[] buff, boolean extern) {
        try {
            String name = makeName(fileName, extern);
            FileOutputStream fileOutputStream = output(name);
            fileOutputStream.write(buff);
            fileOutputStream.getFD().sync();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the bitmap as PNG under the key's hashed name.
     */
    public boolean cacheBitmap(String fileName, Bitmap bitmap, boolean extern) {
        try {
            String name = makeName(fileName, extern);
            FileOutputStream fileOutputStream = output(name);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.getFD().sync();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams in 8 KB chunks to name+".td", syncs, then renames; the result is the rename's
     * outcome, so an old file in the way or a read error gives false.
     */
    public boolean cacheInputStream(String url, InputStream inputStream, boolean extern){
        try{
            String name = makeName(url, extern);
            String tdName = name+".td";
            try (FileOutputStream fileOutputStream = output(tdName)) {
                byte[] buff = new byte[8192];
                int l=-1;
                while ((l=inputStream.read(buff))!=-1){
                    fileOutputStream.write(buff, 0, l);
                }
                fileOutputStream.getFD().sync();
            }

            File tdFile = new File(tdName);
            File file = new File(name);
            return tdFile.renameTo(file);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates missing parent folders, needed for the two-letter sub-folders of external names.
     */
    private FileOutputStream output(String name) throws Exception {
        File file = new File(name);
        File parentFile = file.getParentFile();
        if(!parentFile.exists()){
            parentFile.mkdirs();
        }
        return new FileOutputStream(file);
    }

    private boolean has(String name) {
        return new File(name).exists();
    }

    public boolean has(String url, boolean extern) {
        return new File(makeName(url, extern)).exists();
    }

    /**
     * Object keys always live on internal storage.
     */
    public boolean hasObject(String key) {
        return has(key, false);
    }

    public String readSecureText(String fileName, boolean inAsset, boolean extern) {
        try{
            InputStream inputStream;
            inputStream = inAsset?openAsset(fileName):openCache(fileName, extern);
            String text = decode(inputStream);
            return text;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Layout: one key byte, an int keepCount, an int byte count, then the data; the first
     * keepCount bytes have key subtracted, the rest are kept, and the text is trimmed.
     */
    private static String decode(InputStream inStream) throws Exception{
        DataInputStream dataInputStream = new DataInputStream(inStream);
        byte key = dataInputStream.readByte();
        int keepCount = dataInputStream.readInt();
        int count = dataInputStream.readInt();
        byte[] buff = new byte[count];
        dataInputStream.read(buff);

        for(int i=0,j=buff.length;i<j;i++){
            int b = buff[i];
            if(keepCount-->0) {
                if((b+key)<=255||b<128) {
                    b -= key;
                }
            }
            buff[i] = (byte) b;
        }

        dataInputStream.close();
        String text = new String(buff).trim();
        return text;
    }

    public static String readSecureText(InputStream inputStream) {
        try {
            return decode(inputStream);
        } catch (Error | Exception error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * On Honeycomb and later the given bitmap's memory is offered for reuse; on older systems it
     * is recycled. Any error or Error gives null.
     */
    public Bitmap readBitmap(String fileName, Bitmap inBitmap, boolean extern) {
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                options.inBitmap = inBitmap;
            } else {
                inBitmap.recycle();
            }

            String name = makeName(fileName, extern);
            return BitmapFactory.decodeFile(name, options);
        }catch (Error | Exception error){
        }
        return null;
    }


    /**
     * Returns null if the hashed file cannot be opened.
     */
    public FileInputStream openCache(String name, boolean extern) {
        try{
            FileInputStream inputStream = new FileInputStream(makeName(name, extern));
            return inputStream;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public InputStream openAsset(String name){
        try{
            return context.getAssets().open(name);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static InputStream openAsset(Context context, String name){
        try{
            return context.getAssets().open(name);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads in one call sized by available(); a missing file makes openCache return null and the
     * method return null.
     */
    public String readText(String fileName, boolean inAsset, boolean extern) {
        try{
            InputStream inputStream;
            inputStream = inAsset?openAsset(fileName):openCache(fileName, extern);
            byte[] buff = new byte[inputStream.available()];
            inputStream.read(buff);
            inputStream.close();
            String text = new String(buff);
            return text;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Line breaks are dropped, e.g. "a\nb" becomes "ab".
     */
    public static String readText(InputStream inStream) {
        try{
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = inputReader.readLine())!=null){
                stringBuilder.append(line);
            }
            inputReader.close();
            return stringBuilder.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public boolean delete(String url, boolean extern) {
        File file = new File(makeName(url, extern));
        return file.delete();
    }

    /**
     * Missing key or unparsable text gives def, e.g. after saveObject("lvl", 5) this returns 5,
     * and after saving "x" it returns def.
     */
    public int getInt(String key, int def) {
        try {
            if(has(key, false)) {
                return Integer.parseInt(readText(key, false, false));
            }
        } catch (Exception e) {
        }
        return def;
    }

    public long getLong(String key, long def) {
        try {
            if(has(key, false)) {
                return Long.parseLong(readText(key, false, false));
            }
        } catch (Exception e) {
        }
        return def;
    }

    public float getFloat(String key, float def) {
        try {
            if(has(key, false)) {
                return Float.parseFloat(readText(key, false, false));
            }
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * Any text other than "true" in any case parses to false, not def.
     */
    public boolean getBoolean(String key, boolean def) {
        try {
            if(has(key, false)) {
                return Boolean.parseBoolean(readText(key, false, false));
            }
        } catch (Exception e) {
        }
        return def;
    }

    public String getString(String key, String def) {
        if(has(key, false)) {
            String value = readText(key, false, false);
            return value == null ? def : value;
        }
        return def;
    }

    /**
     * Stores String.valueOf(value); null deletes the key so later get calls return their default.
     */
    public void saveObject(String key, Object value) {
        if (value == null) {
            deleteObject(key);
        } else {
            cache(key, String.valueOf(value).getBytes(), false);
        }
    }

    public void deleteObject(String key) {
        delete(key, false);
    }

    /**
     * fileName is the full local path built by makeName.
     */
    public interface CacheCallback{
        void onSuccess(int tag, String fileName);
        void onFailure(int tag);
    }
}

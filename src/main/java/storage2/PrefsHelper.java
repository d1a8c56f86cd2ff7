/*
 * Wraps the private SharedPreferences file named PREFS_NAME in a lazily created singleton. It
 * offers typed get and put methods, and each write commits synchronously. putObject
 * Java-serializes a value and stores the bytes as a Base64 string; getObject reverses this and
 * returns null on any failure. Change listeners register on the same preferences instance.
 */
package storage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.yr.gamesdk.utils.ContextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PrefsHelper {

	public final static String PREFS_NAME = "YOURUI_GAME";
	/**
	 * volatile, so the double-checked locking in getInstance publishes a fully constructed object.
	 */
	public static volatile PrefsHelper instance;

	private SharedPreferences prefs = null;

    /**
     * Uses the application context from ContextUtil, which must already be available at the first
     * getInstance call.
     */
    private PrefsHelper() {
    	prefs = ContextUtil.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance() {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper();
                }
            }
        }
        return instance;
    }
    
    public void putInt(String key, int value){
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(key, value);
        editor.commit();
    }
    
    public int getInt(String key, int defaultValue){
    	return prefs.getInt(key, defaultValue);
    }

    public void putString(String key, String value){
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key, String defaultValue){
        return prefs.getString(key, defaultValue);
    }

    public void putLong(String key, long value){
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putLong(key, value);
        editor.commit();
    }
    
    public long getLong(String key, long defaultValue){
        return prefs.getLong(key, defaultValue);
    }


    /**
     * 获取保存Object的数据
     *
     * @param key
     * @return
     */
    public Object getObject(String key) {
        Object obj = null;
        try {
            // A missing key gives the default empty string. Any failure while decoding or reading
            // is caught and yields null, so a null result does not tell a missing key from a
            // stored null.
            byte[] bytes = Base64.decode(getInstance().getString(key, ""), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            obj = ois.readObject();
        } catch (Exception e) {
           e.printStackTrace();
        }
        return obj;
    }

    /**
     * 保存Object的数据
     *
     * @param key
     * @param value
     * @return 是否保存成功
     */
    public boolean putObject(String key, Object value) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            // Base64.DEFAULT wraps long output with line breaks; getObject decodes with the same
            // flag, which accepts them.
            String objectStr = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            getInstance().putString(key, objectStr);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

	/**
	 * 注册偏好设置修改监听器
	 *
	 * @param listener
	 *            监听器，可用通过继承PrefsChangeListener做出自定义的实现
	 */
	public void registerListener(PrefsHelper.PrefsChangeListener listener) {
		// SharedPreferences holds listeners weakly, so callers must keep their own reference for
		// callbacks to keep arriving.
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * 取消偏好设置修改监听器
	 *
	 * @param listener
	 *            监听器，可用通过继承PrefsChangeListener做出自定义的实现
	 */
	public void unregisterListener(PrefsHelper.PrefsChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	// 偏好监听器
	public static interface PrefsChangeListener extends SharedPreferences.OnSharedPreferenceChangeListener{
		
	}
}

/*
 * Lazily created singleton around the app's private preferences file, which is named after the
 * package; sign-in details and the last GPS position are read and written through it.
 */
package prototype.blastudio.locationdetector.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
    private static SharedPreference mInstance;
    private SharedPreferences mSharedPreferences;

    public static synchronized SharedPreference getInstance() {
        if (mInstance == null) {
            mInstance = new SharedPreference();
        }
        return mInstance;
    }

    /**
     * Must run before the other methods, which otherwise dereference a null field.
     */
    public void Init(Context context) {
        mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences getmSharedPreferences() {
        return mSharedPreferences;
    }

    public void removePreferences(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }
}

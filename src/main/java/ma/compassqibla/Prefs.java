package ma.compassqibla;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// Ints in the app's default SharedPreferences, under the key that a string resource gives.
public class Prefs {
	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	public static int getPrefIntId(int keyResId) {
		return preferences().getInt(Utils.getString(keyResId), 0);
	}

	public static void setPrefIntId(int keyResId, int value) {
		preferences().edit().putInt(Utils.getString(keyResId), value).apply();
	}
}

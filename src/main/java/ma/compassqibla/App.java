package ma.compassqibla;

import android.app.Application;
import android.content.Context;

// Keeps the application Context for Prefs and Utils, which Compass calls statically.
public class App extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}

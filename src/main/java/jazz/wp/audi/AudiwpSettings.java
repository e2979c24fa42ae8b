package jazz.wp.audi;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen of the wallpaper: stores its choices in the file the engine listens to.
 */
public class AudiwpSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(Audiwp.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}

/*
 * Shows the app's preference screen and keeps this activity's own orientation in step with the
 * screen orientation setting. A change is applied at once through the listener, and onResume
 * applies the stored value again.
 */
package utw.android.midsequer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class MidSequerPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.midsequer_preferences);

        // findPreference gives null when the key is not in midsequer_preferences, so this key
        // string must match the XML.
        Preference screenOrientation = findPreference(getResources().getString(R.string.key_screen_orientation));
        screenOrientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A null value becomes the empty string, which toScreenOrientation maps to
                // portrait.
                int orientation = MidSequerPreferences.toScreenOrientation((newValue != null) ? newValue.toString() : "");
                setRequestedOrientation(orientation);
                // Returning true lets the preference store the new value, so onResume later reads
                // the same setting.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        int cust = MidSequerPreferences.getScreenOrientation(this);
        // The orientation is set only when it differs from the current request.
        if (cust != getRequestedOrientation()) {
            setRequestedOrientation(cust);
        }
    }
}

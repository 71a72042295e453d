/*
 * Builds the wallpaper's settings screen from an XML resource, shows each list setting's chosen
 * entry as its summary, and opens a web page when the info item is tapped. onCreate loads the
 * resource first, then registers this activity as the change listener for three lists and feeds
 * each stored value through onPreferenceChange so summaries and enabled states are correct before
 * any edit.
 */
package jp.solletro.hapymaherfd.wallpaper.stand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class Preference extends PreferenceActivity implements android.preference.Preference.OnPreferenceChangeListener,
        android.preference.Preference.OnPreferenceClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference);

        String[] list_prefs = { "pref_background_color", "pref_global_main_mode", "pref_standing_pattern" };
        for (int i = 0; i < list_prefs.length; i++) {
            ListPreference pref = (ListPreference)findPreference(list_prefs[i]);
            pref.setOnPreferenceChangeListener(this);
            // The listener fires only on later changes, so each stored value is applied by hand
            // once here.
            onPreferenceChange(pref, pref.getValue());
        }

        String[] click_prefs = { "pref_info_text" };
        for (int i = 0; i < click_prefs.length; i++) {
            android.preference.Preference pref = findPreference(click_prefs[i]);
            pref.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
        ListPreference list_preference = (ListPreference)preference;
        int index = list_preference.findIndexOfValue(newValue.toString());
        CharSequence[] entry_list = list_preference.getEntries();
        // A value not among the list's entry values gives index -1; falling back to entry 0 keeps
        // the summary lookup in range.
        if (!(0 <= index && index < entry_list.length)) {
            index = 0;
        }
        list_preference.setSummary(entry_list[index]);

        if (list_preference.getKey().equals("pref_global_main_mode")) {
            // メインモードが 0 の場合のみ 「立ちパターン」 を選択可能にする
            android.preference.Preference pref = findPreference("pref_standing_pattern");
            // Main mode values must parse as integers: "0" enables the standing pattern list, any
            // other number disables it.
            pref.setEnabled(Integer.parseInt(newValue.toString()) == 0 ? true : false);
        }

        // Returning true lets the new value be saved.
        return true;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference) {
        if (preference.getKey().equals("pref_info_text")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/"));
            startActivity(intent);
        }
        return true;
    }
}

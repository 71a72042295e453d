/*
 * Checks the wallpaper's settings screen the way a user reaches and uses it under Robolectric.
 * open() finds the settings activity through the wallpaper service's meta-data, and choose()
 * clicks a list preference and picks a row from the dialog it shows. Most test methods start by
 * storing preferences through WallpaperHost.setPref before open(), so the activity reads them when
 * it is created. Summaries, enabled states, stored values and started intents are then read back
 * from the activity.
 */
package jp.solletro.hapymaherfd.wallpaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
    /** Opens the settings activity that the wallpaper's meta-data names, as the picker's Settings button does. */
    static PreferenceActivity open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Looks up every service that answers the wallpaper intent and takes the first, so the app
        // must declare exactly the one that matters here.
        WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
        // The activity class comes from the wallpaper's settings meta-data, so a wrong class name
        // there fails here rather than in a test assertion.
        Class<? extends Activity> settings = Class.forName(info.getSettingsActivity()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the preference screen is fully built before
        // any lookup.
        return (PreferenceActivity) Robolectric.buildActivity(settings).setup().get();
    }

    /** Picks entry index of the list setting key from its dialog, as a user does. */
    static void choose(PreferenceActivity activity, String key, int index) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        // Idling lets the list dialog actually show, so getLatestDialog returns it and not an
        // earlier dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
        // A second idle lets the click listener run, so the new value is stored and the summary
        // updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dumps the preference tree for reading in the test log, adding two spaces of indent for each
     * nested group.
     */
    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            android.preference.Preference pref = group.getPreference(i);
            System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? ": " + pref.getSummary() : ""));
            if (pref instanceof PreferenceGroup) print((PreferenceGroup) pref, indent + "  ");
        }
    }

    static CharSequence summary(PreferenceActivity activity, String key) {
        return activity.findPreference(key).getSummary();
    }

    @Test
    public void listsShowStoredEntryAndStoreTheChosenOne() throws Exception {
        WallpaperHost.setPref("pref_background_color", "Purple");
        WallpaperHost.setPref("pref_standing_pattern", "Z");
        PreferenceActivity activity = open();
        print(activity.getPreferenceScreen(), "");
        // Each key must exist in the inflated screen, whatever its current value.
        for (String key : new String[] { "pref_global_main_mode", "pref_screen_default_page_count",
                "pref_clock_enable", "pref_clock_lock_screen_enable", "pref_info_text" }) {
            assertTrue(key, activity.findPreference(key) != null);
        }
        assertEquals("Standing character", summary(activity, "pref_global_main_mode"));
        assertEquals("Purple", summary(activity, "pref_background_color"));
        // The stored value Z matches no entry, and the test expects the summary to fall back to
        // Pattern A.
        assertEquals("Pattern A", summary(activity, "pref_standing_pattern"));

        // Row 2 is the third entry, so both the summary and the stored value must switch to C.
        choose(activity, "pref_standing_pattern", 2);
        assertEquals("Pattern C", summary(activity, "pref_standing_pattern"));
        assertEquals("C", ((ListPreference) activity.findPreference("pref_standing_pattern")).getValue());
        assertEquals("C", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_standing_pattern", null));
    }

    @Test
    public void standingPatternOnlyInMainModeZero() throws Exception {
        WallpaperHost.setPref("pref_global_main_mode", "1");
        PreferenceActivity activity = open();
        // Main mode 1 was stored before the activity opened, so the pattern list starts disabled.
        assertFalse(activity.findPreference("pref_standing_pattern").isEnabled());
        // Row 0 of the main mode list enables the pattern list at once, without reopening the
        // activity.
        choose(activity, "pref_global_main_mode", 0);
        assertTrue(activity.findPreference("pref_standing_pattern").isEnabled());
        choose(activity, "pref_global_main_mode", 1);
        assertFalse(activity.findPreference("pref_standing_pattern").isEnabled());
        assertEquals("Walking character", summary(activity, "pref_global_main_mode"));
    }

    @Test
    public void infoItemOpensPublisherPage() throws Exception {
        PreferenceActivity activity = open();
        // Tapping the info item must start a view intent, read from the shadow's queue of started
        // activities.
        activity.findPreference("pref_info_text").performClick(activity.getPreferenceScreen());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.publisher.example/", started.getDataString());
    }
}

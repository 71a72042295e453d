/*
 * Drives the live wallpaper through WallpaperHost and checks what each frame draws and how engine
 * fields respond. start() binds and shows the engine, setPref writes shared preferences that the
 * engine picks up, and frame() or drawn() read back the drawable names drawn. Scrolls, taps and
 * ticks move the engine through its states. Most assertions rely on the order the host reports:
 * three background tiles, then the character at index 3, then overlays.
 */
package jp.solletro.hapymaherfd.wallpaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 360x640 dp at xxhdpi (3x) gives 1080x1920 px, the size start() attaches, and the empty shadow
 * replaces Robolectric's WallpaperManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = WallpaperHost.EmptyWallpaperManagerShadow.class)
public class WallpaperTest {
    /**
     * Poses the walking character may show before it is touched; the starting pose is not fixed,
     * so the test accepts any of them.
     */
    static final List<String> SEATED_OR_AWAY = Arrays.asList(
            "chair_4", "chair_2", "chair_1_a", "back_a", "fly_a");

    /**
     * Keeps drawing order, so callers can count repeats such as tiles.
     */
    static List<String> names(String prefix, List<String> frame) {
        List<String> found = new ArrayList<>();
        for (String name : frame) if (name.startsWith(prefix)) found.add(name);
        return found;
    }

    @Test
    public void scene() throws Exception {
        WallpaperHost host = new WallpaperHost().start();
        List<String> frame = host.frame();
        System.out.println("Wallpaper drew: " + frame);
        // Red: bg_2 tiled three times with mirror flips, the character, then the edge overlays.
        assertEquals(Arrays.asList("bg_2", "bg_2", "bg_2"), frame.subList(0, 3));
        assertTrue(frame.get(3).startsWith("chr_a_"));
        assertEquals(Arrays.asList("bg_0_l", "bg_0_r"), frame.subList(4, 6));
        // Every tick draws something while visible, not only the first frame.
        assertFalse(host.frame().isEmpty());

        WallpaperHost.setPref("pref_background_color", "Purple");
        // The colour change shows in the very next frame, with Purple giving bg_1 and Blue giving
        // bg_3 against Red's bg_2.
        assertEquals("bg_1", host.frame().get(0));
        WallpaperHost.setPref("pref_background_color", "Blue");
        assertEquals("bg_3", host.frame().get(0));

        host.show(false);
        host.drawn();
        host.tick(10);
        // Once hidden, ten ticks must draw nothing.
        assertEquals(Collections.emptyList(), host.drawn());
        // Hiding must also empty every slot of the bitmap cache.
        for (Object entry : host.engine.bitmap_with_id_list) assertNull(entry);
    }

    @Test
    public void pageScrollMovesBackgroundAndWalkingCharacter() throws Exception {
        WallpaperHost.setPref("pref_global_main_mode", "1");
        WallpaperHost host = new WallpaperHost().start();
        // Scrolling to offset 0 first puts the character's page on screen before the tap.
        host.scroll(0.0f, 0.0f, 0.0f);
        host.tap();
        host.tick(120);
        assertEquals(MainState1.STAND, host.engine.main_state_1);
        assertEquals(3, names("bg_2", host.frame()).size());

        host.scroll(0.75f, 0.0f, 0.0f);
        // The test expects offset 0.75 with a launcher step of 0 to land 3.0 pages in.
        assertEquals(3.0f, host.engine.screen_offset_x, 0.0f);
        // The background strip now stands at -0.75 and +0.25 of the screen: drawn twice.
        assertEquals(6, names("bg_2", host.drawn()).size());
        host.tick(60);
        assertTrue(names("walk_", host.drawn()).size() > 0);
        // After 300 more ticks the walker must have stopped at the scrolled page, chr_x equal to
        // screen_offset_x.
        host.tick(300);
        assertEquals(3.0f, host.engine.chr_x, 0.0f);
    }

    @Test
    public void standingCharacterShowsChosenPatternAndTouchedFrame() throws Exception {
        WallpaperHost host = new WallpaperHost().start();
        for (String pattern : new String[] { "A", "B", "C" }) {
            WallpaperHost.setPref("pref_standing_pattern", pattern);
            // Each letter draws exactly one chr_<letter>_ frame, so no pattern overlaps another.
            assertEquals(1, names("chr_" + pattern.toLowerCase() + "_", host.frame()).size());
        }
        // Only a down event is sent, so the touch stays held for all 25 frames below.
        host.touch(MotionEvent.ACTION_DOWN, 540, 1000);
        List<String> held = new ArrayList<>();
        for (int i = 0; i < 25; i++) held.addAll(names("chr_", host.frame()));
        // Frame +1 of each pose is the touched one; the plain frame never shows while held.
        assertFalse(Collections.disjoint(held, Arrays.asList("chr_c_03", "chr_c_13", "chr_c_26")));
        assertTrue(Collections.disjoint(held, Arrays.asList("chr_c_01", "chr_c_12", "chr_c_25")));
        assertTrue(host.engine.head_coord > 0.0f);
    }

    @Test
    public void walkingCharacterStandsUpOnTouchAndPosesOnTap() throws Exception {
        WallpaperHost.setPref("pref_global_main_mode", "1");
        WallpaperHost host = new WallpaperHost().start();
        // Index 3 is the character slot after the three background tiles.
        assertTrue(SEATED_OR_AWAY.contains(host.frame().get(3)));
        host.tap();
        host.tick(120);
        assertTrue(host.frame().get(3).startsWith("stand_1_"));
        host.tap();
        host.tick(1);
        // A second tap on a standing character switches at once to the single stand_2 pose.
        assertEquals("stand_2", host.frame().get(3));

        // Seated asleep on the character's own page: two 20-tick poses, then it stands side-on.
        host.engine.change_main_state(MainState1.SHIT1_SLEEP);
        // 39 ticks is one short of the 40 that the two poses take, so the state has not changed
        // yet.
        host.tick(39);
        assertEquals(MainState1.SHIT1_SLEEP, host.engine.main_state_1);
        host.tick(1);
        assertEquals(MainState1.STAND_SIDE, host.engine.main_state_1);
    }

    @Test
    public void clockFollowsItsSettingsAndTheKeyguard() throws Exception {
        WallpaperHost host = new WallpaperHost().start();
        assertTrue(names("clock_nums", host.frame()).size() >= 13);
        WallpaperHost.setPref("pref_clock_enable", false);
        assertEquals(0, names("clock_nums", host.frame()).size());
        WallpaperHost.setPref("pref_clock_enable", true);
        WallpaperHost.setPref("pref_clock_lock_screen_enable", false);
        // Restricted input mode stands for the lock screen; with the lock screen clock off, no
        // digits draw.
        shadowOf(host.engine.keyguard_manager).setinRestrictedInputMode(true);
        assertEquals(0, names("clock_nums", host.frame()).size());
        shadowOf(host.engine.keyguard_manager).setinRestrictedInputMode(false);
        assertTrue(names("clock_nums", host.frame()).size() >= 13);
    }

    @Test
    public void settingsChangeRedrawsAndRepairsStoredNumbers() throws Exception {
        WallpaperHost host = new WallpaperHost().start();
        host.drawn();
        WallpaperHost.setPref("pref_background_color", "Purple");
        // drawn() is read without a tick, so the preference change itself triggers a redraw.
        assertEquals("bg_1", host.drawn().get(0));

        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A padded number is trimmed, written back as 7 and used by the engine.
        WallpaperHost.setPref("pref_screen_default_page_count", " 7 ");
        assertEquals("7", prefs.getString("pref_screen_default_page_count", null));
        assertEquals(7, host.engine.pref_screen_default_page_count);
        // Text that is not a number is replaced by 5 both in storage and in the engine.
        WallpaperHost.setPref("pref_screen_default_page_count", "x");
        assertEquals("5", prefs.getString("pref_screen_default_page_count", null));
        assertEquals(5, host.engine.pref_screen_default_page_count);
    }

    @Test
    public void bitmapCacheKeepsEightMostRecentFirst() throws Throwable {
        WallpaperHost host = new WallpaperHost().start();
        // Hiding empties the cache first, as the scene test shows, so the slots below start empty.
        host.show(false);
        int[] ids = { R.drawable.walk_a, R.drawable.walk_b, R.drawable.turn, R.drawable.side_a,
                R.drawable.side_b, R.drawable.fly_a, R.drawable.fly_b, R.drawable.back_a, R.drawable.back_b };
        Bitmap[] bitmaps = new Bitmap[ids.length];
        // Nine loads into eight slots: the newest sits at slot 0, walk_a falls off the end and is
        // recycled, and walk_b ends at slot 7.
        for (int i = 0; i < ids.length; i++) bitmaps[i] = host.engine.get_bitmap(ids[i]);
        assertEquals(R.drawable.back_b, host.engine.bitmap_with_id_list[0].id);
        assertEquals(R.drawable.walk_b, host.engine.bitmap_with_id_list[7].id);
        assertTrue(bitmaps[0].isRecycled());

        // A cache hit returns the same bitmap and moves side_a from slot 5 to 0, and the entries
        // before it shift back by one while turn and walk_b keep their slots.
        assertSame(bitmaps[3], host.engine.get_bitmap(R.drawable.side_a));
        assertEquals(R.drawable.side_a, host.engine.bitmap_with_id_list[0].id);
        assertEquals(R.drawable.back_b, host.engine.bitmap_with_id_list[1].id);
        assertEquals(R.drawable.side_b, host.engine.bitmap_with_id_list[5].id);
        assertEquals(R.drawable.turn, host.engine.bitmap_with_id_list[6].id);
        assertEquals(R.drawable.walk_b, host.engine.bitmap_with_id_list[7].id);
    }

    @Test
    public void pageStepComesFromLauncherOrPageCount() throws Exception {
        WallpaperHost host = new WallpaperHost().start();
        host.drawn();
        host.scroll(0.5f, 0.5f, 0.5f);
        assertEquals(1.0f, host.engine.screen_offset_x, 0.0f);
        assertEquals(6, names("bg_2", host.drawn()).size());
        host.scroll(0.5f, 1.0f, 1.0f);
        assertEquals(2.0f, host.engine.screen_offset_x, 0.0f);
        host.scroll(0.5f, -1.0f, -1.0f);
        assertEquals(2.0f, host.engine.screen_offset_x, 0.0f);
        WallpaperHost.setPref("pref_screen_default_page_count", "3");
        host.scroll(0.5f, 0.0f, 0.0f);
        assertEquals(1.0f, host.engine.screen_offset_x, 0.0f);
        WallpaperHost.setPref("pref_screen_default_page_count", "2");
        host.scroll(0.5f, 0.0f, 0.0f);
        assertEquals(0.0f, host.engine.screen_offset_x, 0.0f);
    }

    @Test
    public void standingPatternLetterPicksPatternOrRandom() throws Exception {
        WallpaperHost host = new WallpaperHost().start();
        WallpaperHost.setPref("pref_standing_pattern", "C");
        // A is 0, B is 1 and C is 2.
        assertEquals(2, host.engine.standing_pattern_id);
        for (String other : new String[] { "D", "Random" }) {
            WallpaperHost.setPref("pref_standing_pattern", other);
            // D and Random both set the preference id to 0 while still drawing exactly one
            // character frame.
            assertEquals(0, host.engine.pref_standing_pattern_id);
            assertEquals(1, names("chr_", host.frame()).size());
        }
    }
}

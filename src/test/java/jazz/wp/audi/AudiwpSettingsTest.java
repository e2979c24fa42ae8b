/*
 * Checks that the settings activity named in the wallpaper metadata resolves, is exported and
 * opens. It also checks that its two list preferences carry the packaged entry and value arrays,
 * and that values set on the screen change what an engine already running draws. It reuses the
 * resolver from AudiwpStartTest and the engine helpers from CubeEngineTest.
 */
package jazz.wp.audi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen named in the wallpaper metadata, and its reach into a running engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudiwpSettingsTest {

    @Test
    public void screenOpensFromMetadataAndItsChoicesReachTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        WallpaperInfo info = new WallpaperInfo(context, AudiwpStartTest.resolveWallpaper(context));
        // The intent is built from the package and activity name the metadata gives, not from a
        // class literal, so the test follows whatever screen the metadata points at.
        Intent intent = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
        ActivityInfo found = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(found.exported);
        // The activity class is loaded by its resolved name and set up through its lifecycle, so
        // the preference list is inflated before the lookups below.
        PreferenceActivity screen = (PreferenceActivity) Robolectric
                .buildActivity(Class.forName(found.name).asSubclass(Activity.class), intent).setup().get();

        ListPreference rotate = (ListPreference) screen.findPreference("auto_rotate");
        assertArrayEquals(res.getTextArray(R.array.auto_setting), rotate.getEntries());
        assertArrayEquals(res.getTextArray(R.array.setting_pref), rotate.getEntryValues());
        ListPreference background = (ListPreference) screen.findPreference("background");
        assertArrayEquals(res.getTextArray(R.array.background_setting), background.getEntries());
        assertArrayEquals(res.getTextArray(R.array.background_pref), background.getEntryValues());

        // The engine is started before the values are set, so swipe mode and the second background
        // have to reach it while it runs, not only at startup.
        Audiwp.CubeEngine engine = CubeEngineTest.start(100, 200);
        rotate.setValue("swipe");
        background.setValue("background2");
        // In swipe mode this one move takes the car from frame 0 to frame 1. The second identical
        // draw shows it stays there, so automatic stepping has stopped.
        engine.onTouchEvent(CubeEngineTest.move(10));
        CubeEngineTest.assertDrawn(engine, CubeEngineTest.frame(1), CubeEngineTest.colour(R.drawable.bg2));
        CubeEngineTest.assertDrawn(engine, CubeEngineTest.frame(1), CubeEngineTest.colour(R.drawable.bg2));
    }
}

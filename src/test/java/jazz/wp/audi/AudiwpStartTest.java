/*
 * Checks the wallpaper from the picker's side. A WallpaperService intent limited to this package
 * must resolve to exactly one service that is declared with the bind permission, is exported, and
 * points its metadata at the wallpaper XML whose description and thumbnail load. The first test
 * then starts an engine at phone size and checks the first frame and its scheduled redraw. A
 * second test walks the nested classes of R and checks that each field's id maps back to a
 * resource of the same type and name.
 */
package jazz.wp.audi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The wallpaper picker finds the service in the manifest and starts its engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudiwpStartTest {

    /** The service as the wallpaper picker resolves it. */
    static ResolveInfo resolveWallpaper(Context context) {
        // GET_META_DATA makes the returned serviceInfo carry its metaData bundle, which the start
        // test reads for the wallpaper XML id.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage("jazz.wp.audi"),
                PackageManager.GET_META_DATA);
        // Exactly one match is required, so a second wallpaper service in the package would fail
        // every caller.
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void pickerResolvesServiceAndEngineStartsWithPackagedArt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = resolveWallpaper(context);
        ServiceInfo service = resolved.serviceInfo;
        assertEquals(Audiwp.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
        assertTrue(service.exported);
        assertEquals(R.xml.audi, service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        WallpaperInfo info = new WallpaperInfo(context, resolved);
        assertEquals(context.getString(R.string.description),
                info.loadDescription(context.getPackageManager()).toString());
        assertNotNull(info.loadThumbnail(context.getPackageManager()));

        Audiwp.CubeEngine engine = CubeEngineTest.start(1080, 1920);
        // With no speed preference stored, the next redraw is posted 40 ms ahead.
        assertEquals(40, CubeEngineTest.nextRedraw());
        Bitmap drawn = CubeEngineTest.draw(engine, 1080, 1920);
        // At 1080 x 1920 the car band covers rows 1107 to 1451 across the full width. Point (10,
        // 10) therefore falls on the background, and (540, 1280) falls inside the band and shows
        // the first car frame, audi1.
        assertEquals(CubeEngineTest.colour(R.drawable.bg1), drawn.getPixel(10, 10));
        assertEquals(CubeEngineTest.colour(R.drawable.audi1), drawn.getPixel(540, 1280));
    }

    @Test
    public void everyIdInRNamesItsOwnResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // getInt(null) reads each field as a static value without needing an instance.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            }
        }
    }
}

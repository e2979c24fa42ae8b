/*
 * Drives the engine through the same callbacks a wallpaper host uses and checks its output by
 * sampling pixel colours. Each packaged drawable is reduced to the colour of its top-left pixel,
 * and pixels read from a drawn frame are compared against those colours. Preferences are written
 * straight into the shared file, both before start and while the engine runs. The tests cover
 * layout in both orientations, automatic and swipe rotation, a fixed frame, background choice and
 * redraw timing read from the main looper's next scheduled task.
 */
package jazz.wp.audi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The engine driven as the wallpaper host drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CubeEngineTest {
    /**
     * assertDrawn always draws at W x H, so an engine checked with it must be started at the same
     * size for the car and background samples to land where expected.
     */
    private static final int W = 100, H = 200;
    /** Car centre and a background pixel on a W x H surface. */
    private static final int CAR_X = 50, CAR_Y = 133, BG_X = 50, BG_Y = 10;

    /** Binds the service and brings an engine up the way the host does. */
    static Audiwp.CubeEngine start(int width, int height) {
        Audiwp service = Robolectric.setupService(Audiwp.class);
        Audiwp.CubeEngine engine = (Audiwp.CubeEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Callbacks follow the host's order: create, surface created, surface changed with the
        // size, then visible. The tests expect a redraw to be pending once the engine is visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static Bitmap draw(Audiwp.CubeEngine engine, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // drawCube is called directly on a software bitmap canvas, so the frame can be read back
        // pixel by pixel instead of through the surface.
        engine.drawCube(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour of a packaged drawable. */
    static int colour(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
                .getPixel(0, 0);
    }

    /** The colour of car frame n, which is audi(n + 1). */
    static int frame(int n) {
        Context context = RuntimeEnvironment.getApplication();
        // The frame is looked up by name, so frame(34) is drawable audi35 and frame(0) is audi1.
        return colour(context.getResources().getIdentifier("audi" + (n + 1), "drawable",
                context.getPackageName()));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Audiwp.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    static MotionEvent move(float x) {
        // Only x varies between calls; y stays 10, and the swipe tests step frames by changes in
        // x.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0);
    }

    /** Milliseconds until the posted redraw, or -1 when none is posted. */
    static long nextRedraw() {
        // The shadow looper reports the uptime of its next task, or zero when nothing is queued,
        // which is mapped to -1.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    /** Draws one frame and checks the car and background colours on a W x H surface. */
    static void assertDrawn(Audiwp.CubeEngine engine, int car, int background) {
        Bitmap bitmap = draw(engine, W, H);
        assertEquals("car", car, bitmap.getPixel(CAR_X, CAR_Y));
        assertEquals("background", background, bitmap.getPixel(BG_X, BG_Y));
    }

    @Test
    public void drawLaysOutCarAndBackgroundForEachOrientation() {
        // The background is stored before start, so the first portrait frame already uses bg2.
        prefs().edit().putString("background", "background2").commit();
        Audiwp.CubeEngine engine = start(1080, 1920);
        Bitmap portrait = draw(engine, 1080, 1920);
        int bg2 = colour(R.drawable.bg2);
        assertEquals(bg2, portrait.getPixel(0, 0));
        assertEquals(bg2, portrait.getPixel(1079, 1919));
        // Rows 1106 and 1452 still show bg2, while rows 1107 and 1451 at both edges show frame 0,
        // bounding the car band.
        assertEquals(bg2, portrait.getPixel(540, 1106));
        assertEquals(frame(0), portrait.getPixel(0, 1107));
        assertEquals(frame(0), portrait.getPixel(1079, 1451));
        assertEquals(bg2, portrait.getPixel(540, 1452));

        // In landscape the settings background1 to background3 select bg4 to bg6 instead of bg1 to
        // bg3.
        int[] landscapeBackgrounds = { R.drawable.bg4, R.drawable.bg5, R.drawable.bg6 };
        for (int i = 0; i < 3; i++) {
            prefs().edit().putString("background", "background" + (i + 1)).commit();
            // Each resize is followed by one draw and frame i + 1 is expected, so auto rotation
            // keeps stepping once per draw across size changes.
            engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1920, 1080);
            Bitmap landscape = draw(engine, 1920, 1080);
            int bg = colour(landscapeBackgrounds[i]), car = frame(i + 1);
            // In landscape the car covers x 960 to 1919 and y 50 to 356. Samples at x 959, y 49
            // and y 357 land on the background.
            assertEquals(bg, landscape.getPixel(959, 100));
            assertEquals(bg, landscape.getPixel(1000, 49));
            assertEquals(bg, landscape.getPixel(1000, 357));
            assertEquals(car, landscape.getPixel(960, 50));
            assertEquals(car, landscape.getPixel(1919, 356));
        }
    }

    @Test
    public void autoRotationStepsEachDrawAndRedrawsWhileVisible() {
        Audiwp.CubeEngine engine = start(W, H);
        // There are 35 frames, 0 to 34, so the 36th draw (n = 35) wraps back to frame 0.
        for (int n = 0; n <= 35; n++) {
            assertDrawn(engine, frame(n % 35), colour(R.drawable.bg1));
        }

        assertEquals(40, nextRedraw());
        // Running the pending redraw after 40 ms posts the next one another 40 ms ahead while the
        // engine is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(40, nextRedraw());
        engine.onVisibilityChanged(false);
        assertEquals(-1, nextRedraw());

        engine.onVisibilityChanged(true);
        // Destroying the surface, and separately destroying the engine, each leave no redraw
        // pending even right after the engine was made visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(-1, nextRedraw());
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertEquals(-1, nextRedraw());
    }

    @Test
    public void swipeStepsOneFrameEachWayAndWraps() throws Exception {
        prefs().edit().putString("auto_rotate", "swipe").commit();
        Audiwp.CubeEngine engine = start(W, H);
        // mWindowFlags is a private field of the framework Engine, read by reflection to confirm
        // the window was not left untouchable.
        Field flags = android.service.wallpaper.WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
        flags.setAccessible(true);
        assertEquals(0, flags.getInt(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        int bg1 = colour(R.drawable.bg1);
        // One frame per move, in the direction x changed. The move to 10 gives frame 1. The moves
        // to 5 and then 4 go back 1 to 0 to 34. The move to 20 goes forward from 34 and wraps to
        // 0.
        engine.onTouchEvent(move(10));
        assertDrawn(engine, frame(1), bg1);
        // Drawing again without a touch keeps frame 1, so swipe mode does not step on its own.
        assertDrawn(engine, frame(1), bg1);
        engine.onTouchEvent(move(5));
        engine.onTouchEvent(move(4));
        assertDrawn(engine, frame(34), bg1);
        engine.onTouchEvent(move(20));
        assertDrawn(engine, frame(0), bg1);

        // Back in auto mode while running, the move to 30 no longer changes the frame, and each
        // draw steps again, from 0 to 1.
        prefs().edit().putString("auto_rotate", "auto").commit();
        engine.onTouchEvent(move(30));
        assertDrawn(engine, frame(0), bg1);
        assertDrawn(engine, frame(1), bg1);
    }

    @Test
    public void staticFrameStopsRotationAndFallsBackToFrameZero() {
        // position 5 is the frame shown while is_static is true, held across draws.
        prefs().edit().putBoolean("is_static", true).putInt("position", 5).commit();
        Audiwp.CubeEngine engine = start(W, H);
        int bg1 = colour(R.drawable.bg1);
        assertDrawn(engine, frame(5), bg1);
        assertDrawn(engine, frame(5), bg1);

        prefs().edit().putBoolean("is_static", false).commit();
        // Clearing is_static resumes stepping from the stored position, showing 5 and then 6.
        assertDrawn(engine, frame(5), bg1);
        assertDrawn(engine, frame(6), bg1);
        // Position 35 lies past the last frame, 34. Both following draws show frame 0 instead of
        // stepping.
        prefs().edit().putInt("position", 35).commit();
        assertDrawn(engine, frame(0), bg1);
        assertDrawn(engine, frame(0), bg1);
    }

    @Test
    public void backgroundChosenWhileRunningIsPaintedAndUnknownKeepsIt() {
        prefs().edit().putBoolean("is_static", true).commit();
        Audiwp.CubeEngine engine = start(W, H);
        assertDrawn(engine, frame(0), colour(R.drawable.bg1));
        // A background chosen while running is painted on the very next draw.
        prefs().edit().putString("background", "background3").commit();
        assertDrawn(engine, frame(0), colour(R.drawable.bg3));
        // The unknown value background9 leaves bg3 in place rather than resetting to bg1.
        prefs().edit().putString("background", "background9").commit();
        assertDrawn(engine, frame(0), colour(R.drawable.bg3));
    }

    @Test
    public void speedSettingSetsRedrawDelay() {
        Audiwp.CubeEngine engine = start(W, H);
        // After speed 20 is stored and visibility is reported again, the reposted redraw is 60 ms
        // ahead instead of the default 40.
        prefs().edit().putInt("speed", 20).commit();
        engine.onVisibilityChanged(true);
        assertEquals(60, nextRedraw());
    }
}

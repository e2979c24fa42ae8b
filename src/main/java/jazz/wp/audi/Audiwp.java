/*
 * Runs a wallpaper engine that paints a background bitmap stretched over the whole surface and one
 * of 35 car frame bitmaps into a placement rectangle, then reposts itself through a Handler every
 * `speed` milliseconds while visible. Shared preferences choose the background, the rotation mode
 * and a fixed frame; the constructor reads them once and the change listener updates the same
 * fields later. onSurfaceChanged sets carRect and bgDest, which drawCube needs, and picks portrait
 * or landscape backgrounds. In auto mode each draw advances the frame, in swipe mode finger
 * movement steps it, and in stop mode it stays at the stored position.
 */
package jazz.wp.audi;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Live wallpaper that animates a rotating car over a selectable background.
 */
public class Audiwp extends WallpaperService {
    /** Define name of shared preferences file on phone */
    public static final String SHARED_PREFS_NAME = "settings";

    /** Interval to redraw image of car */
    private int speed = 40;
    private static final String TAG = "CubeWallpaper";

    /** For rotation modes supported */
	public enum rMode{ auto, swipe, stop };

    /** Initially set rotation mode to auto */
	private rMode mode = rMode.auto;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new CubeEngine();
	}

	/**
	 * Each engine keeps its own frame, bitmaps and rectangles, but mode and speed are fields of
	 * the enclosing service, so every engine returned by onCreateEngine reads and writes the same
	 * two values. The engine is its own preference listener, registered in the constructor and
	 * unregistered in onDestroy.
	 */
	class CubeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Handler mHandler = new Handler();
		/**
		 * Frames in rotation order at indices 0 to 34; the range checks and wraparounds below
		 * hardcode 34 as the last index, so changing the array length means changing them as well.
		 */
		private int[] imgID = { R.drawable.audi1, R.drawable.audi2,
				R.drawable.audi3, R.drawable.audi4, R.drawable.audi5,
				R.drawable.audi6, R.drawable.audi7, R.drawable.audi8,
				R.drawable.audi9, R.drawable.audi10, R.drawable.audi11,
				R.drawable.audi12, R.drawable.audi13, R.drawable.audi14,
				R.drawable.audi15, R.drawable.audi16, R.drawable.audi17,
				R.drawable.audi18, R.drawable.audi19, R.drawable.audi20,
				R.drawable.audi21, R.drawable.audi22, R.drawable.audi23,
				R.drawable.audi24, R.drawable.audi25, R.drawable.audi26,
				R.drawable.audi27, R.drawable.audi28, R.drawable.audi29,
				R.drawable.audi30, R.drawable.audi31, R.drawable.audi32,
				R.drawable.audi33, R.drawable.audi34, R.drawable.audi35 };

		private float mOffset;
		private float mTouchX = -1;
		/**
		 * Starting at -1 means the first move event with any x of 0 or more counts as rightward
		 * and steps forward.
		 */
		private float mLastTouchX = -1;
		private float mTouchY = -1;
		private float mCenterX;
		private float mCenterY;
		private long mStartTime;
		private boolean mVisible;

		/**
		 * Index into imgID of the frame drawn next; wrapping in auto and swipe modes and the range
		 * checks on the stored position keep it within 0 to 34.
		 */
		private int currentframe = 0;

		private float iHeight, iWidth;

		private SharedPreferences mPrefs;

		/**
		 * Field initializers run before the constructor body, so f_height and f_width below read
		 * this frame 0 bitmap, and carSrc built from them is reused as the source rectangle for
		 * every later frame.
		 */
		private Bitmap img = BitmapFactory.decodeResource(
				Audiwp.this.getResources(), imgID[currentframe]);

		private Bitmap bgimg = BitmapFactory.decodeResource(
				Audiwp.this.getResources(), R.drawable.bg3);
		int f_height = img.getHeight();
		int f_width = img.getWidth();
		private Rect bgSrc, carSrc;
		private Rect bgDest, carRect;
		private Paint mPaint;

		/**
		 * drawFrame posts this Runnable again after each draw, which makes it the redraw loop.
		 */
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		CubeEngine() {
			Log.e(TAG, "frame height : " + f_height);
			Log.e(TAG, "frame width : " + f_width);
			carSrc = new Rect(0, 0, f_width, f_height);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mPaint.setDither(true);

			mStartTime = SystemClock.elapsedRealtime();
			mPrefs = Audiwp.this.getSharedPreferences(SHARED_PREFS_NAME,
					MODE_PRIVATE);

			// get rotation setting
			if (mPrefs.getString("auto_rotate", "auto").equalsIgnoreCase(
					"auto")) {
				// Any stored value other than auto, including an unknown one, gives swipe here.
				mode = rMode.auto;
				Log.e(TAG, "set to auto");
			} else {
				mode = rMode.swipe;
				Log.e(TAG, "set to swipe");
			}

			// Checked after the rotation setting so that a static wallpaper overrides auto or
			// swipe.
			if (mPrefs.getBoolean("is_static", false)) {
				mode = rMode.stop;
				int p = mPrefs.getInt("position", 0);
				Log.i(TAG, "position : " + p);
				// Positions outside 0 to 34 fall back to frame 0; a stored 40 shows frame 0.
				if (p >= 0 && p <= 34) {
					currentframe = p;
				} else {
					currentframe = 0;
				}
				img = BitmapFactory.decodeResource(Audiwp.this.getResources(),
						imgID[currentframe]);
			}
			// get back ground setting
			if (mPrefs.getString("background", "background1")
					.equalsIgnoreCase("background1")) {
				// A missing key reads as background1 and gives bg1; a stored value matching none
				// of the three keeps the bg3 decoded in the field initializer.
				bgimg = BitmapFactory.decodeResource(
						Audiwp.this.getResources(), R.drawable.bg1);
				Log.e(TAG, "set to back1");
			} else if (mPrefs.getString("background", "").equalsIgnoreCase(
					"background2")) {
				bgimg = BitmapFactory.decodeResource(
						Audiwp.this.getResources(), R.drawable.bg2);
				Log.e(TAG, "set to back2");
			} else if (mPrefs.getString("background", "").equalsIgnoreCase(
					"background3")) {
				bgimg = BitmapFactory.decodeResource(
						Audiwp.this.getResources(), R.drawable.bg3);
				Log.e(TAG, "set to back3");
			}

			// The source covers the whole bitmap, so the background is scaled to whatever bgDest
			// is.
			bgSrc = new Rect(0, 0, bgimg.getWidth(), bgimg.getHeight());

			// register when shared preferences changed
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			if (mPrefs.contains("speed"))
				onSharedPreferenceChanged(mPrefs, "speed");
		}

		/**
		 * A null key is ignored; each other key updates only the fields it controls, and the next
		 * drawFrame picks up the change.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (null == key)
				return;
			if (key.equalsIgnoreCase("auto_rotate")) {
				if (prefs.getString(key, "auto").equalsIgnoreCase("auto")) {
					mode = rMode.auto;
					Log.e(TAG, "set to auto");
				} else if (prefs.getString(key, "auto").equalsIgnoreCase(
						"swipe")) {
					mode = rMode.swipe;
					Log.e(TAG, "set to swipe");
				} else {
					// Values other than auto or swipe fall back to auto.
					mode = rMode.auto;
					Log.e(TAG, "set to swipe");
				}
			} else if (key.equalsIgnoreCase("background")) {
				// As in onSurfaceChanged, landscape uses bg4 to bg6.
				boolean landscape = bgDest != null && bgDest.width() > bgDest.height();
				if (mPrefs.getString("background", "background1")
						.equalsIgnoreCase("background1")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), landscape ? R.drawable.bg4 : R.drawable.bg1); // set
																			// background
					Log.e(TAG, "set to back1");
				} else if (mPrefs.getString("background", "").equalsIgnoreCase(
						"background2")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), landscape ? R.drawable.bg5 : R.drawable.bg2);
					Log.e(TAG, "set to back2");
				} else if (mPrefs.getString("background", "").equalsIgnoreCase(
						"background3")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), landscape ? R.drawable.bg6 : R.drawable.bg3);
					Log.e(TAG, "set to back3");
				}
				bgSrc = new Rect(0, 0, bgimg.getWidth(), bgimg.getHeight());

			} else if (key.equalsIgnoreCase("speed")) {
				// The delay is the stored value plus 40 ms, so a stored 20 gives 60 ms per frame;
				// larger values rotate more slowly. The constructor applies a stored value; without
				// one, speed stays at 40.
				speed = mPrefs.getInt("speed", 40) + 40;
				Log.e(TAG, "Speed : " + speed);
			} else if (key.equalsIgnoreCase("is_static")) {
				Log.i(TAG,
						"is static : " + mPrefs.getBoolean("is_static", false));
				// Turning static on freezes on the stored position; turning it off restores mode
				// from auto_rotate with the constructor's rule, where anything but auto means
				// swipe.
				if (mPrefs.getBoolean("is_static", false)) {
					mode = rMode.stop;
					int p = mPrefs.getInt("position", 0);
					if (p >= 0 && p <= 34) {
						currentframe = p;
					} else {
						currentframe = 0;
					}
					img = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), imgID[currentframe]);
				} else {
					if (prefs.getString("auto_rotate", "auto")
							.equalsIgnoreCase("auto")) {
						mode = rMode.auto;
						Log.e(TAG, "set to auto");
					} else {
						mode = rMode.swipe;
						Log.e(TAG, "set to swipe");
					}
				}
			} else if (key.equalsIgnoreCase("position")) {
				// Any change to position forces stop mode, even when is_static is false.
				mode = rMode.stop;
				int p = mPrefs.getInt("position", 0);
				Log.i(TAG, "position : " + p);
				if (p >= 0 && p <= 34) {
					currentframe = p;
				} else {
					currentframe = 0;
				}
				img = BitmapFactory.decodeResource(Audiwp.this.getResources(),
						imgID[currentframe]);
			}

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Touch delivery is needed for swipe mode in onTouchEvent.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Dropping the listener and the pending redraw keeps neither preferences nor the
			// Handler calling into a destroyed engine.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			mHandler.removeCallbacks(mDrawCube);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// mVisible is set before drawFrame so that drawFrame schedules the following frame and
			// the loop restarts.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				// With mVisible false, drawFrame will not repost either, so the loop stops here.
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// For a 1080 by 1920 surface the center is at 540, 1280, two thirds of the way down.
			mCenterX = width / 2.0f;
			mCenterY = height / 1.5f;
			if (width > height) {
				// Landscape puts the car, half the width wide at a 3.125 width-to-height ratio, in
				// the right half 50 px from the top; a width of 1920 gives iWidth 960, iHeight
				// 307.2 and carRect 960, 50, 1920, 357. Integer division drops the half pixel of
				// odd widths.
				iWidth = width / 2;
				iHeight = iWidth / (5 / 1.6f);

				bgimg = BitmapFactory.decodeResource(
						Audiwp.this.getResources(), R.drawable.bg4);
				bgSrc = new Rect(0, 0, bgimg.getWidth(), bgimg.getHeight());
				carRect = new Rect((int) (mCenterX), 50,
						(int) (mCenterX + iWidth), (int) (iHeight + 50f));
				// Landscape uses bg4 to bg6; an unknown stored value keeps the bg4 decoded just
				// above.
				if (mPrefs.getString("background", "background1")
						.equalsIgnoreCase("background1")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), R.drawable.bg4);
					Log.e(TAG, "set to back1");
				} else if (mPrefs.getString("background", "").equalsIgnoreCase(
						"background2")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), R.drawable.bg5);
					Log.e(TAG, "set to back2");
				} else if (mPrefs.getString("background", "").equalsIgnoreCase(
						"background3")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), R.drawable.bg6);
					Log.e(TAG, "set to back3");
				}
				bgSrc = new Rect(0, 0, bgimg.getWidth(), bgimg.getHeight());
			} else {
				// Portrait spans the full width and centers the car vertically on mCenterY; 1080
				// by 1920 gives iHeight 345.6 and carRect 0, 1107, 1080, 1452.
				iWidth = width;
				iHeight = iWidth / (5 / 1.6f);

				bgimg = BitmapFactory.decodeResource(
						Audiwp.this.getResources(), R.drawable.bg1);
				bgSrc = new Rect(0, 0, bgimg.getWidth(), bgimg.getHeight());
				carRect = new Rect(0, (int) (mCenterY - iHeight / 2), (int) iWidth,
						(int) (mCenterY + iHeight / 2));
				// Portrait uses bg1 to bg3; an unknown stored value keeps the bg1 decoded just
				// above.
				if (mPrefs.getString("background", "background1")
						.equalsIgnoreCase("background1")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), R.drawable.bg1);
					Log.e(TAG, "set to back1");
				} else if (mPrefs.getString("background", "").equalsIgnoreCase(
						"background2")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), R.drawable.bg2);
					Log.e(TAG, "set to back2");
				} else if (mPrefs.getString("background", "").equalsIgnoreCase(
						"background3")) {
					bgimg = BitmapFactory.decodeResource(
							Audiwp.this.getResources(), R.drawable.bg3);
					Log.e(TAG, "set to back3");
				}
				bgSrc = new Rect(0, 0, bgimg.getWidth(), bgimg.getHeight());
			}
			Log.e(TAG, "image height : " + iHeight);
			Log.e(TAG, "image width : " + iWidth);
			Log.e(TAG, "Left : " + carRect.left + " Top : " + carRect.top
					+ " Right : " + carRect.right + " Bottom : "
					+ carRect.bottom);
			// Covers the whole surface; the background listener also compares its width and height
			// to detect landscape.
			bgDest = new Rect(0, 0, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops any drawFrame already running from posting another frame.
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {

			mOffset = xOffset;
			// In auto mode the redraw loop already draws, and each draw advances the frame.
			if (mode != rMode.auto)
				drawFrame();
		}

		/*
		 * In swipe mode, step the car frame forward or backward depending on
		 * the direction of the finger movement
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {

			// Only swipe mode reacts; each move event steps exactly one frame whatever the
			// distance, and equal x counts as backward because the comparison is strict.
			if (mode == rMode.swipe) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					mTouchX = event.getX();
					mTouchY = event.getY();
					if (mLastTouchX < mTouchX) {
						currentframe++;
						// Wraps forward from 34 to 0; the backward branch wraps from 0 to 34.
						if (currentframe > 34)
							currentframe = 0;
						img = BitmapFactory
								.decodeResource(Audiwp.this.getResources(),
										imgID[currentframe]);
					} else {
						currentframe--;
						if (currentframe < 0)
							currentframe = 34;
						img = BitmapFactory
								.decodeResource(Audiwp.this.getResources(),
										imgID[currentframe]);
					}
					mLastTouchX = mTouchX;

				} else {
					// mLastTouchX is not reset, so the next gesture compares its first move with
					// where the previous one ended.
					mTouchX = -1;
					mTouchY = -1;
				}
			}
			super.onTouchEvent(event);
		}

		/*
		 * Draw one frame of the animation. This method gets called repeatedly by
		 * posting a delayed Runnable.
		 */
		void drawFrame() {

			// lockCanvas returns null when the surface cannot be drawn; then nothing is painted
			// but the loop is still rescheduled below.
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();

				if (c != null) {
					drawCube(c);
				}
			} finally {
				// Do this in a finally so that if an exception is thrown during
				// the above, we don't leave the Surface in an inconsistent
				// state
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawCube);
			// Removing the pending callback just before this keeps at most one redraw queued even
			// when drawFrame also runs from offset, surface or visibility callbacks; speed is read
			// on each post, so a new speed applies from the next frame.
			if (mVisible) {
				mHandler.postDelayed(mDrawCube, speed);
			}
		}

		/*
		 * Draw the background and the current car frame, advancing the frame
		 * in auto mode
		 */
		void drawCube(Canvas c) {

			c.save();
			c.drawBitmap(bgimg, bgSrc, bgDest, mPaint);
			// Drawn after the background so the car sits on top, with carSrc scaled into carRect.
			c.drawBitmap(img, carSrc, carRect, mPaint);

			// The next frame is decoded after drawing, so it appears on the following call; each
			// advance decodes a fresh bitmap from resources.
			if (mode == rMode.auto) {
				currentframe++;
				if (currentframe > 34)
					currentframe = 0;
				img = BitmapFactory.decodeResource(Audiwp.this.getResources(),
						imgID[currentframe]);
			}
			c.restore();

		}

	}
}

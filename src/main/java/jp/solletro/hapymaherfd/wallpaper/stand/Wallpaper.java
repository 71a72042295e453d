/*
 * Runs an animated live wallpaper: each engine draws a scrolling background, one of two character
 * modes, edge overlays and an optional bitmap clock onto the wallpaper surface about 30 times a
 * second. A Handler re-posts the engine's run() every 33 ms while visible, and run, touch, scroll
 * and surface-change callbacks all lock the engine before changing shared fields; every frame goes
 * through draw_main. Touch callbacks only set flags and distances that the next frame consumes and
 * clears, while scroll offsets become a page position the character walks toward. Preferences are
 * read on create and on every change, which also re-randomizes the character state. Bitmaps come
 * through a small most-recently-used cache sized by screen area and freed when the engine hides or
 * the surface changes.
 */
package jp.solletro.hapymaherfd.wallpaper.stand;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Random;

public class Wallpaper extends WallpaperService {
	
	// Engine の生成
	@Override
	public Engine onCreateEngine() {
		Log.setDebugale(this);
		// Each call yields its own MyEngine, so every wallpaper instance keeps separate state,
		// timer callbacks and bitmap cache.
		return new MyEngine();
	}
	
	// Engine 本体
	class MyEngine extends Engine
		implements
			Runnable,
			SharedPreferences.OnSharedPreferenceChangeListener
	{
		// Engine 変数
		KeyguardManager keyguard_manager = (KeyguardManager)getSystemService( KEYGUARD_SERVICE );  // キーガード
		/**
		 * Holds the last visibility the engine accepted; onVisibilityChanged compares against it
		 * so drawing and callback changes happen only on real transitions, and reset_callback
		 * reschedules only while it is true.
		 */
		boolean visible;              // 表示状態
		Random random = new Random(); // 乱数
		/**
		 * A Handler built with no looper argument binds to the looper of the thread constructing
		 * the engine; run() is posted to it repeatedly to drive the animation.
		 */
		Handler handler = new Handler(); // 一定周期実行
		
		// タッチ情報
		boolean touch_flag;
		/**
		 * touch_flag and touch_down_flag are set on ACTION_DOWN and touch_up_flag on ACTION_UP;
		 * all three are one-frame pulses cleared by reset_touch_flag after each draw, while
		 * touch_state stays true for the whole press.
		 */
		boolean touch_down_flag;
		float touch_pre_x;
		float touch_pre_y;
		float touch_x;
		float touch_y;
		/**
		 * Path length of the current drag in screen-normalized units, summed over MOVE events and
		 * reset on DOWN; a drag across the full width adds about 1.0, and the character logic
		 * compares it to 0.5, 1.0 and 2.0.
		 */
		float touch_move_distance;
		boolean touch_up_flag;
		boolean touch_state;

		// スクリーン情報
		float screen_width;
		float screen_height;
		/**
		 * Square root of width times height, so scaling follows screen area rather than one
		 * dimension.
		 */
		float screen_area_sqrt;
		/**
		 * Reference size of 960; screen_scale and the bitmap decode density are both ratios
		 * against it.
		 */
		float screen_area_sqrt_base = (float)Math.sqrt(960.0 * 960.0);
		/**
		 * Page step seen by the previous onOffsetsChanged call; a different step means the page
		 * count changed and the character must be re-placed.
		 */
		float screen_pre_step;
		float screen_scale;
		/**
		 * False until check_chr_xy_set_flag snaps the character onto the current page; cleared by
		 * surface changes, page-step changes and state resets.
		 */
		boolean chr_xy_set_flag;

		// 背景用変数
		float bg_coord;
		
		// メイン状態、内部状態
		MainState0 main_state_0 = MainState0.IDLE;
		MainState1 main_state_1 = MainState1.BACK;
		/**
		 * sub_state, sub_counter and eff_counter are per-state animation counters; every
		 * change_main_state call zeroes them through init_sub_state, so each state starts its
		 * animation from its first frame.
		 */
		int sub_state;
		int sub_counter;
		int eff_counter;
		boolean exit_flag; // 汎用フラグ
		int click_count;   // クリックした回数
		
		// キャラクタ 変数
		float head_coord;
		/**
		 * Position in page units, the same units as screen_offset_x: a difference of 1.0 is drawn
		 * as one screen width, and the walk logic moves chr_x toward screen_offset_x.
		 */
		float chr_x;      // キャラクタの座標
		float chr_y;
		/**
		 * Grows by 0.005 per walk step up to 0.05 pages; WALK_WAIT resets it to zero before each
		 * walk.
		 */
		float walk_speed; // 歩く速度
		int walk_dir;     // 0: 左向き、1: 右向き
		
		// 立ちキャラクタ情報
		int pref_standing_pattern_id; // 保存された指定立ちキャラ種別
		/**
		 * Row of chr_pattern_table in use, kept within 0 to 2 by set_standing_pattern_id.
		 */
		int standing_pattern_id;      // 立ちキャラ種別
		int standing_pose_id;         // 立ちポーズ
		
		// 状態保存
		int pref_global_main_mode = 0; // キャラクタ設定
		
		// 画面情報保存
		int pref_screen_default_page_count = 5;
		
		// 時計情報保存
		boolean pref_clock_enable = true;
		boolean pref_clock_lock_screen_enable = true;
		
		// 背景用保存変数
		String pref_background_color = "Red";
		
		// クロック用変数
		final int [][] clock_nums_large_src = {
			{  0, 0, 52, 128 }, // 0
			{ 52, 0, 52, 128 }, // 1
			{104, 0, 52, 128 }, // 2
			{156, 0, 52, 128 }, // 3
			{208, 0, 52, 128 }, // 4
			{260, 0, 52, 128 }, // 5
			{312, 0, 52, 128 }, // 6
			{364, 0, 52, 128 }, // 7
			{416, 0, 52, 128 }, // 8
			{468, 0, 52, 128 }, // 9
		};
		/**
		 * Rows are { x, y, width, height } rectangles inside the clock sprite sheet, which
		 * build_drawables cuts into separate drawables.
		 */
		final int [][] clock_colon_src = {
			{520, 0, 26, 128 }, // :
		};
		/**
		 * A fifth column, when present, is the horizontal advance draw_num uses instead of the
		 * width, so small digits 16 wide step by 13 and slightly overlap.
		 */
		final int [][] clock_nums_small_src = {
			{  0, 128, 16, 32, 13 }, // 0
			{ 16, 128, 16, 32, 13 }, // 1
			{ 32, 128, 16, 32, 13 }, // 2
			{ 48, 128, 16, 32, 13 }, // 3
			{ 64, 128, 16, 32, 13 }, // 4
			{ 80, 128, 16, 32, 13 }, // 5
			{ 96, 128, 16, 32, 13 }, // 6
			{112, 128, 16, 32, 13 }, // 7
			{128, 128, 16, 32, 13 }, // 8
			{144, 128, 16, 32, 13 }, // 9
		};
		final int [][] clock_comma_src = {
			{160, 128, 16, 32, 13 }, // ,
		};
		/**
		 * Indexed directly by Calendar.MONTH, which counts January as 0.
		 */
		final int [][] clock_month_src = {
			{0,  160, 48, 32 }, // 1
			{0,  192, 48, 32 }, // 2
			{0,  224, 48, 32 }, // 3
			{0,  256, 48, 32 }, // 4
			{0,  288, 48, 32 }, // 5
			{0,  320, 48, 32 }, // 6
			{0,  352, 48, 32 }, // 7
			{0,  384, 48, 32 }, // 8
			{0,  416, 48, 32 }, // 9
			{0,  448, 48, 32 }, // 10
			{0,  480, 48, 32 }, // 11
			{0,  512, 48, 32 }, // 12
		};
		/**
		 * Widths differ per day; draw_clock reads column 2 to place the comma right after the
		 * name.
		 */
		final int [][] clock_day_of_week_src = {
			{0,  544, 52, 32 }, // SUN
			{0,  576, 56, 32 }, // MON
			{0,  608, 50, 32 }, // TUE
			{0,  640, 60, 32 }, // WED
			{0,  672, 52, 32 }, // THU
			{0,  704, 46, 32 }, // FRI
			{0,  736, 52, 32 }, // SAT
		};
		
		BitmapDrawable [] clock_nums_large;
		BitmapDrawable [] clock_colon;
		BitmapDrawable [] clock_nums_small;
		BitmapDrawable [] clock_comma;
		BitmapDrawable [] clock_month;
		BitmapDrawable [] clock_day_of_week;
		/**
		 * Set once the clock drawables are built; they are never rebuilt, and because
		 * build_drawables draws them into bitmaps it creates itself, they stay usable after
		 * dispose_bitmap_cache.
		 */
		boolean num_drawable_list_build = false;
		
		// 立ちキャラクター用変数
		final static int checker_rows = 5;
		final static int checker_width = 24;
		final static int checker_height = 24;
		/**
		 * Indexed [pattern][pose][frame]; draw_stand_chr computes a frame from 0 to 7 and maps it
		 * through this table to a drawable id, and poses 1 and 2 repeat one image in frames 4 to
		 * 7.
		 */
		final int [][][] chr_pattern_table =
		{
			{ // A
				{
					R.drawable.chr_a_01, R.drawable.chr_a_03,
					R.drawable.chr_a_02, R.drawable.chr_a_04,
					R.drawable.chr_a_06, R.drawable.chr_a_07,
					R.drawable.chr_a_08, R.drawable.chr_a_09
				},
				{
					R.drawable.chr_a_12, R.drawable.chr_a_13,
					R.drawable.chr_a_14, R.drawable.chr_a_15,
					R.drawable.chr_a_19, R.drawable.chr_a_19,
					R.drawable.chr_a_19, R.drawable.chr_a_19
				},
				{
					R.drawable.chr_a_25, R.drawable.chr_a_26,
					R.drawable.chr_a_27, R.drawable.chr_a_28,
					R.drawable.chr_a_31, R.drawable.chr_a_31,
					R.drawable.chr_a_31, R.drawable.chr_a_31
				}
			},
			{ // B
				{
					R.drawable.chr_b_01, R.drawable.chr_b_03,
					R.drawable.chr_b_02, R.drawable.chr_b_04,
					R.drawable.chr_b_06, R.drawable.chr_b_07,
					R.drawable.chr_b_08, R.drawable.chr_b_09
				},
				{
					R.drawable.chr_b_12, R.drawable.chr_b_13,
					R.drawable.chr_b_14, R.drawable.chr_b_15,
					R.drawable.chr_b_19, R.drawable.chr_b_19,
					R.drawable.chr_b_19, R.drawable.chr_b_19
				},
				{
					R.drawable.chr_b_25, R.drawable.chr_b_26,
					R.drawable.chr_b_27, R.drawable.chr_b_28,
					R.drawable.chr_b_31, R.drawable.chr_b_31,
					R.drawable.chr_b_31, R.drawable.chr_b_31
				}
			},
			{ // C
				{
					R.drawable.chr_c_01, R.drawable.chr_c_03,
					R.drawable.chr_c_02, R.drawable.chr_c_04,
					R.drawable.chr_c_06, R.drawable.chr_c_07,
					R.drawable.chr_c_08, R.drawable.chr_c_09
				},
				{
					R.drawable.chr_c_12, R.drawable.chr_c_13,
					R.drawable.chr_c_14, R.drawable.chr_c_15,
					R.drawable.chr_c_19, R.drawable.chr_c_19,
					R.drawable.chr_c_19, R.drawable.chr_c_19
				},
				{
					R.drawable.chr_c_25, R.drawable.chr_c_26,
					R.drawable.chr_c_27, R.drawable.chr_c_28,
					R.drawable.chr_c_31, R.drawable.chr_c_31,
					R.drawable.chr_c_31, R.drawable.chr_c_31
				}
			}
		};
		
		// 画像キャッシュ
		BitmapWithId [] bitmap_with_id_list = new BitmapWithId[4 * 2];
		/**
		 * Row 0 holds full-size images, row 1 half-size ones; within a row, indices 0 and 1 are
		 * the left and right edge overlays and 2 to 4 the backgrounds chosen by color.
		 */
		final int [][] bg_data_table = {
			{ // High
				R.drawable.bg_0_l,
				R.drawable.bg_0_r,
				R.drawable.bg_1,
				R.drawable.bg_2,
				R.drawable.bg_3,
			},
			{ // Low
				R.drawable.bg_0_l_half,
				R.drawable.bg_0_r_half,
				R.drawable.bg_1_half,
				R.drawable.bg_2_half,
				R.drawable.bg_3_half,
			}
		};
		/**
		 * Chosen once when the engine is built: devices at ICE_CREAM_SANDWICH or later get row 0,
		 * older ones the half-size row.
		 */
		final int [] bg_data = bg_data_table[is_upper_ics() ? 0 : 1];
		
		// リソースID付き画像
		class BitmapWithId
		{
			public int id;
			public Bitmap bitmap;
			
			// 構築
			BitmapWithId(int id, Bitmap bitmap)
			{
				this.id = id;
				this.bitmap = bitmap;
			}
			
			@Override protected void finalize()
			{
				dispose();
			}
			/**
			 * Recycles the bitmap and nulls it, so repeated calls from eviction, cache clearing
			 * and finalize do nothing after the first.
			 */
			public void dispose()
			{
				if (bitmap != null)
				{
					bitmap.recycle();
					bitmap = null;
				}
			}
		};
		
		// 生成
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			// Preferences are read here, so settings and an initial character state exist before
			// surface callbacks start drawing.
			super.onCreate(surfaceHolder);
			
			// タッチ検出有効化
			setTouchEventsEnabled(true);
			
			// 設定変更チェック
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Wallpaper.this.getApplicationContext());
			pref.registerOnSharedPreferenceChangeListener(this);
			
			// 設定読み込み
			get_preferences(pref);
		}
		
		// 破棄
		@Override
		public void onDestroy()
		{
			// Stops the frame loop before freeing bitmaps so no queued run() draws into an emptied
			// cache, then stops listening for preference changes.
			super.onDestroy();
					
			// コールバック無効化
			remove_callback();
			
			// 画像キャッシュ解放
			dispose_bitmap_cache();
			
			// 設定変更チェック解除
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Wallpaper.this.getApplicationContext());
			pref.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		// 可視状態設定
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			
			// Takes the engine's monitor, the same one run, onTouchEvent, onOffsetsChanged,
			// onSurfaceChanged and onSurfaceDestroyed hold, so these state changes never
			// interleave with a frame.
			synchronized (this)
			{
				if (visible)
				{
					// Becoming visible draws at once and starts the 33 ms loop; repeated visible
					// calls are ignored, so the loop is never scheduled twice.
					if (!this.visible)
					{
						this.visible = true;

						// 描画
						draw_main();
						
						// コールバック再登録
						reset_callback();
					}
				}
				else
				{
					// On hide the loop stops, the character state is re-randomized and one frame
					// is drawn, so the next show starts from a new pose; the cache is freed on
					// every hidden call, even a repeated one.
					if (this.visible)
					{
						this.visible = false;
						
						// コールバック無効化
						remove_callback();
						
						// 判断情報初期化
						set_initial_state();
						
						// 描画
						draw_main();
					}
					
					// 画像キャッシュ解放
					dispose_bitmap_cache();
				}
			}
		}
		
		// 作成
		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
		}
		
		// サイズ変更
		@SuppressWarnings("deprecation") 
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			
			synchronized (this)
			{
				// 位置初期化
				head_coord = 0.0f;
				
				// 画面サイズ保存
				screen_width = width;
				screen_height = height;
				screen_area_sqrt = (float)Math.sqrt(screen_width * screen_height);
				// Example: 1080 by 1920 gives screen_area_sqrt 1440 and screen_scale 1440 / 960 =
				// 1.5, used by the clock and by bitmap decoding.
				screen_scale = screen_area_sqrt / screen_area_sqrt_base;

				// Offsets return to page 0 until the next onOffsetsChanged and the character is
				// re-snapped; cached bitmaps are dropped because they were decoded for the old
				// screen area.
				screen_offset_x = 0.0f;
				screen_offset_y = 0.0f;

				chr_xy_set_flag = false;
								
				// 画像キャッシュ解放
				dispose_bitmap_cache();
				
				// 描画
				if (visible)
					draw_main();
			}
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Marking the engine invisible stops reset_callback from rescheduling, and the loop
			// ends before the surface goes away.
			synchronized (this)
			{
				this.visible = false;
				
				// コールバック無効化
				remove_callback();
				
				// 画像キャッシュ解放
				dispose_bitmap_cache();
			}
		}
		
		// スクロール
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
		{
			synchronized (this)
			{
				// When xStep is 0 or ±1 with yStep equal to it, no usable page spacing is
				// reported, so the step is derived from the configured page count instead.
				float step = Math.abs(xStep);
				if ((step == 1.0f || step == 0.0f) &&
				    (xStep == -1.0f && yStep == -1.0f ||
					 xStep == 1.0f && yStep == 1.0f ||
					 xStep == 0.0f && yStep == 0.0f))
				{
					// Example: 5 pages give a step of 1 / 4 = 0.25; 2 or fewer pages give 0, which
					// pins the offset to page 0.
					if (pref_screen_default_page_count > 2) step = 1.0f / (pref_screen_default_page_count - 1);
					else step = 0.0f;
				}
				// Turns the 0-to-1 scroll offset into a page index: with step 0.25, xOffset 0.5
				// gives 2.0, the middle of five pages.
				screen_offset_x = step != 0 ? +Math.abs(xOffset) / step : 0.0f;
				
				if (step != screen_pre_step)
				{
					// ページ間隔が変わったらキャラ座標を再設定
					chr_xy_set_flag = false;
				}
				check_chr_xy_set_flag();
				
				screen_pre_step = step;
				
				// Raw 0-to-1 offset that draw_background1 uses to slide or wrap the background.
				bg_coord = xOffset;
				
				// 描画
				if (visible)
					draw_main();
			}
		}
		/**
		 * Current page position set by onOffsetsChanged; screen_offset_y is only ever reset to 0.
		 */
		float screen_offset_x;
		float screen_offset_y;

		/**
		 * Re-rolls everything random about the scene: standing pattern, pose, a 1 in 4 chance of
		 * ZITOME for the standing mode, and one of five small-character states with equal odds;
		 * the character is re-snapped on the next frame.
		 */
		private void set_initial_state()
		{
			// 立ちキャラ種別設定
			set_standing_pattern_id();

			// 立ち絵のポーズ設定
			standing_pose_id = rand(3);
						
			// 初期状態設定
			change_main_state(rand(4) == 0 ? MainState0.ZITOME : MainState0.IDLE);
			
			// ポーズの種類を設定
			switch (rand(5))
			{
			case 0: change_main_state(MainState1.CHAIR_CAKE); break;
			case 1: change_main_state(MainState1.CHAIR_CUP); break;
			case 2: change_main_state(MainState1.CHAIR_NORMAL); break;
			case 3: change_main_state(MainState1.BACK); break;
			case 4: change_main_state(MainState1.FLY); break;
			}
			
			// 座標再設定イベント
			chr_xy_set_flag = false;
		}
		
		/**
		 * Places the character exactly on the current page once after each reset, so a reset never
		 * makes it walk in from an old page.
		 */
		private void check_chr_xy_set_flag()
		{
			if (!chr_xy_set_flag)
			{
				// 座標再設定
				chr_xy_set_flag = true;
				
				chr_x = screen_offset_x;
				chr_y = screen_offset_y;
			}
		}
		
		// タッチイベント
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			synchronized (this)
			{
				// Coordinates become fractions of the screen measured from its centre, about -0.5
				// to +0.5, so thresholds do not depend on resolution; the centre of a 1080-wide
				// screen maps to 0.
				touch_x = (event.getX() - screen_width / 2.0f) / screen_width;
				touch_y = (event.getY() - screen_height / 2.0f) / screen_height;
				
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					{
						touch_flag = true;
						touch_down_flag = true;
						touch_move_distance = 0.0f;
						touch_state = true;
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					{
						// Adds the straight-line step since the previous event; the previous point
						// is saved after every event, including the DOWN that starts the drag.
						touch_move_distance += Math.sqrt((touch_x - touch_pre_x) * (touch_x - touch_pre_x) + (touch_y - touch_pre_y) * (touch_y - touch_pre_y));
					}
					break;
					
				case MotionEvent.ACTION_CANCEL:
					{
						touch_state = false;
					}
					break;
					
				case MotionEvent.ACTION_UP:
					{
						touch_up_flag = true;
						touch_state = false;
					}
					break;
				}
				
				// 前座標保存
				touch_pre_x = touch_x;
				touch_pre_y = touch_y;
			}
		}
		
		// 事前設定変更イベント
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// 設定変更
			get_preferences(sharedPreferences);
			
			// Re-reading preferences also resets the character state, so any preference change
			// restarts the animation; the redraw runs under the engine lock like other callbacks.
			synchronized (this)
			{
				// 描画
				draw_main();
			}
		}
		
		/**
		 * Reads an integer stored as a string, trims and parses it; on parse failure it returns
		 * def and stores def, and if trimming changed the text it stores the trimmed text.
		 * Examples: " 7 " returns 7 and is rewritten as "7"; "abc" returns def.
		 */
		private int get_pref_int(SharedPreferences pref, String key, int def)
		{
			// 保存値を読み出し
			String org = pref.getString(key, ""+def);
			String val = org != null ? org.trim() : ""+def;
			
			// 数値に変換
			int r = def;
			try
			{
				r = Integer.parseInt(val);
			}
			catch (Exception e)
			{
				val = ""+def;
			}
			
			// 不正な設定が保存されていたのを是正
			if (org == null || !org.equals(val))
			{
				// The write can notify onSharedPreferenceChanged, which calls get_preferences
				// again; the stored value is now clean, so that nested read does not write a
				// second time.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, val);
				editor.commit();
			}
			
			return r;
		}
		
		private void get_preferences(SharedPreferences pref)
		{
			// キャラクタ
			pref_global_main_mode = get_pref_int(pref, "pref_global_main_mode", 0);
			
			// ページ数
			pref_screen_default_page_count = get_pref_int(pref, "pref_screen_default_page_count", 5);
			
			// 時計有効化
			pref_clock_enable = pref.getBoolean("pref_clock_enable", true);
			pref_clock_lock_screen_enable = pref.getBoolean("pref_clock_lock_screen_enable", true);
			
			// 背景色
			pref_background_color = pref.getString("pref_background_color", "Red");
			
			// 立ち絵設定
			pref_standing_pattern_id = pref.getString("pref_standing_pattern", "A").charAt(0) - 0x40;
			// Subtracting 0x40 maps 'A' to 1, 'B' to 2 and 'C' to 3; codes past 'C' become 0, and
			// set_standing_pattern_id treats 0 or below as a random pick.
			if (pref_standing_pattern_id > 3) pref_standing_pattern_id = 0;
			set_standing_pattern_id();
			
			// 判断情報初期化
			set_initial_state();
		}
		
		void remove_callback()
		{
			handler.removeCallbacks(this);
		}
		
		/**
		 * Removing first keeps at most one run() queued; 1000 / 30 is 33 ms in integer math, about
		 * 30 frames a second.
		 */
		void reset_callback()
		{
			remove_callback();
			if (visible)
				handler.postDelayed(this, 1000 / 30);
		}
		
		Bitmap get_bitmap(int resource_id) throws Throwable
		{
			return get_bitmap(resource_id, true);
		}
		
		/**
		 * Keeps up to eight decoded bitmaps, most recent first. A hit moves the entry to slot 0; a
		 * miss evicts the last slot, shifts the rest down and decodes into slot 0. If every decode
		 * attempt fails it throws, which draw_main swallows, so that frame is skipped.
		 */
		Bitmap get_bitmap(int resource_id, boolean scale) throws Throwable
		{
			BitmapWithId cached = null;
			for (int i = 0; i < bitmap_with_id_list.length; ++i)
			{
				if (bitmap_with_id_list[i] != null && bitmap_with_id_list[i].id == resource_id)
				{
					cached = bitmap_with_id_list[i];
					// Shifting slots 0 to i-1 up by one overwrites slot i, the hit itself, which
					// is then written back at slot 0.
					if (i > 0)
						System.arraycopy(bitmap_with_id_list, 0, bitmap_with_id_list, 1, i);
					break;
				}
			}
			
			if (cached == null)
			{
				// The last slot's bitmap is recycled before it falls off the end, so eviction
				// frees its memory at once.
				if (bitmap_with_id_list[bitmap_with_id_list.length - 1] != null)
					bitmap_with_id_list[bitmap_with_id_list.length - 1].dispose();
				System.arraycopy(bitmap_with_id_list, 0, bitmap_with_id_list, 1, bitmap_with_id_list.length - 1);
				
				// ロードリトライ
				int retry_count = 0;
				// Up to four attempts, each preceded by a garbage collection; a failure also
				// empties the whole cache to make room for the next attempt.
				while (retry_count++ < 4)
				{
					// GC
					System.gc();
					
					// 画像を読み込んでみる
					try
					{
						BitmapFactory.Options opt = new BitmapFactory.Options();
						if (scale)
						{
							// Decodes at density 960 targeting screen_area_sqrt, so images scale
							// with screen area: on a 1440 screen a 100-pixel image comes out 150
							// pixels.
							opt.inDensity = (int)screen_area_sqrt_base;
							opt.inTargetDensity = (int)screen_area_sqrt;
							opt.inScaled = true;
						}
						cached = new BitmapWithId(resource_id, BitmapFactory.decodeResource(getResources(), resource_id, opt));
						break;
					}
					catch (Throwable e)
					{
						// キャッシュ無効化
						Log.e(this.getClass().toString(), e.toString());
						dispose_bitmap_cache();
					}
				}
			}
			
			// After a failed attempt the array is fresh, so slot 0 is simply overwritten; null
			// here means all attempts failed.
			bitmap_with_id_list[0] = cached;
			if (cached == null)
			{
				throw new Throwable();
			}
			
			return bitmap_with_id_list[0].bitmap;
		}
		
		/**
		 * Recycles every cached bitmap and replaces the array, so a Bitmap returned by get_bitmap
		 * must not be kept across this call.
		 */
		private void dispose_bitmap_cache()
		{
			for (int i = 0; i < bitmap_with_id_list.length; ++i)
				if (bitmap_with_id_list[i] != null)
					bitmap_with_id_list[i].dispose();
			bitmap_with_id_list = new BitmapWithId[bitmap_with_id_list.length];
		}
		
		// 一定周期処理
		float checker_shift;
		/**
		 * One animation tick: draw, re-post itself for the next frame, advance checker_shift by
		 * 0.02 wrapping at 1.0 (a 50-frame cycle), and advance the random sequence by one value.
		 */
		@Override
		public void run()
		{
			synchronized (this)
			{
				// 描画
				draw_main();
				
				// コールバック再登録
				reset_callback();
				
				// チェッカー用
				checker_shift = (checker_shift + 0.02f) % 1.0f;
				
				// 乱数種を作り変える
				random.nextInt();
			}
		}
		
		// 乱数取得
		public int rand(int num)
		{
			// Returns 0 to num - 1; num must be positive.
			return random.nextInt(num);
		}
		
		// 状態遷移
		void change_main_state(MainState0 state)
		{
			// Every state change goes through init_sub_state, which also clears pending touch
			// pulses, so the touch that caused this change cannot also trigger the next one.
			main_state_0 = state;
			init_sub_state();
		}
		
		// 立ちキャラ種別指定
		void set_standing_pattern_id()
		{
			// 設定に応じた立ち絵を選ぶ
			standing_pattern_id = pref_standing_pattern_id > 0 ? pref_standing_pattern_id - 1 : rand(3);
			// Keeps the index within 0 to 2 so chr_pattern_table is never overrun: preference 1 to
			// 3 gives 0 to 2, and 0 or less picks a random row.
			if (standing_pattern_id < 0) standing_pattern_id = 0;
			else if (standing_pattern_id > 2) standing_pattern_id = 2;
		}
		
		// 状態遷移
		void change_main_state(MainState1 state)
		{
			main_state_1 = state;
			
			init_sub_state();
		}
		
		// 次ステート
		void init_sub_state()
		{
			// 初期化
			sub_state = 0;
			// Resets all per-state counters and flags; exit_flag and click_count start cleared for
			// each new state.
			sub_counter = 0;
			eff_counter = 0;
			exit_flag = false;
			
			// クリック回数
			click_count = 0;
			
			// タッチフラグリセット
			reset_touch_flag();
		}
		
		// タッチフラグリセット
		void reset_touch_flag()
		{
			touch_flag = false;
			touch_down_flag = false;
			touch_up_flag = false;
		}
		
		// ステップ
		boolean step_sub_counter(int next_time)
		{
			// Returns true on every next_time-th call and restarts the count: with 20, calls 1 to
			// 19 return false and call 20 returns true, about two thirds of a second at 30 frames
			// a second.
			sub_counter++;
			if (sub_counter >= next_time)
			{
				sub_counter = 0;
				return true;
			}
			return false;
		}
		
		// ICS 以降判別
		boolean is_upper_ics()
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		}
		
		// 描画
		void draw_main()
		{
			// Draws one frame in fixed order: background, character, edge overlays over the
			// character, then the clock, shown only when enabled and either allowed on the lock
			// screen or the keyguard is not restricting input. Any throwable, including
			// get_bitmap's, abandons the rest of the frame; the finally block posts what was drawn
			// and clears touch pulses, so each touch is seen by one frame.
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try
			{
				canvas = holder.lockCanvas();
				if (canvas != null)
				{
					// 前背景
					canvas.save();
					draw_background1(canvas, holder.getSurfaceFrame());
					
					// キャラ描画
					switch (pref_global_main_mode)
					{
					// Mode 0 draws the large standing character, mode 1 the small walking one; any
					// other value draws no character.
					case 0: draw_stand_chr(canvas); break;
					case 1: draw_chibi_chr(canvas); break;
					}
					
					// 後背景
					draw_background2(canvas, holder.getSurfaceFrame());
					
					// 時計
					if (pref_clock_enable && (pref_clock_lock_screen_enable || !keyguard_manager.inKeyguardRestrictedInputMode()))
						draw_clock(canvas);
					
					// レイヤリング表示座標補正
					canvas.restore();
				}
			}
			catch (Throwable e) { }
			finally
			{
				// ロックと退避
				if (canvas != null)
				{
					try { holder.unlockCanvasAndPost(canvas); } catch (Exception ee) { }
				}
				
				// タッチ無効化
				reset_touch_flag();
			}
		}
		
		// 背景描画
		private void draw_background1(Canvas canvas, Rect screen_rect) throws Throwable
		{
			// Vars
			Rect bitmap_src_rect = new Rect();
			Rect bitmap_dst_rect = new Rect();
			// Uses the surface frame size, and these locals hide the screen_width and
			// screen_height fields inside this method.
			int screen_width = screen_rect.right - screen_rect.left;
			int screen_height = screen_rect.bottom - screen_rect.top;
			final Paint paint_context = new Paint();

			// 画像リソース受け取り
			int bg_pat = bg_data[4];
			// Any color other than Purple or Red, including an unknown value, falls back to
			// bg_data[4].
			if (pref_background_color.equals("Purple")) bg_pat = bg_data[2];
			else if (pref_background_color.equals("Red")) bg_pat = bg_data[3];
			Bitmap bg_bitmap = get_bitmap(bg_pat);
			
			// 描画サイズを決定
			int bitmap_dst_width = bg_bitmap.getWidth() * screen_height / bg_bitmap.getHeight();
			// After scaling to full height, the image width picks the mode: narrower than the
			// screen means tiling, wider means cropping a window.
			if (bitmap_dst_width < screen_width)
			{
				// 左右反転しながら横に並べて描画
				float bitmap_dst_zoom_ratio = (float)screen_height / bg_bitmap.getHeight();
				Matrix bitmap_dst_rect_matrix = new Matrix();
				// Always an odd count with spare tiles on both sides: 1080 wide with 400-wide
				// tiles gives ((2 + 2) & ~1) + 1 = 5.
				int w_fill_count = ((screen_width / bitmap_dst_width + 2) & ~1) + 1;
				
				bitmap_src_rect.set(0, 0, bg_bitmap.getWidth(), bg_bitmap.getHeight());
				// rx starts at minus the fractional scroll and steps by 1, so bg_coord 0.3 draws
				// two strips offset by -0.3 and 0.7 screen widths, while 0 draws one.
				for (float rx = -(bg_coord % 1.0f); rx < 1.0f; rx += 1.0f)
				{
					// Centres the strip of tiles on the screen, then shifts it by rx screen
					// widths.
					int dest_x = (int)(screen_width * rx) + screen_width / 2 - w_fill_count * bitmap_dst_width / 2;
					for (int x = 0; x < w_fill_count; ++x)
					{
						// フリップ
						if ((x & 1) == 0) { bitmap_dst_rect_matrix.setScale(-bitmap_dst_zoom_ratio, bitmap_dst_zoom_ratio); bitmap_dst_rect_matrix.postTranslate(dest_x + bitmap_dst_width, 0); }
						else              { bitmap_dst_rect_matrix.setScale(+bitmap_dst_zoom_ratio, bitmap_dst_zoom_ratio); bitmap_dst_rect_matrix.postTranslate(dest_x, 0); }
						// Even tiles are mirrored: the negative x scale draws the image leftward
						// from the origin, so the translation adds one tile width to land it in
						// its slot, and neighbouring tiles meet at matching edges.
						canvas.drawBitmap(bg_bitmap, bitmap_dst_rect_matrix, paint_context);
						dest_x += bitmap_dst_width;
					}
				}
			}
			else
			{
				// 縮小して描画
				bitmap_dst_width = bg_bitmap.getHeight() * screen_width / screen_height;
				// Crops a screen-shaped window and slides it across the spare width by bg_coord: a
				// 2000 by 1000 image on 1080 by 1920 uses a 562-wide window starting at (2000 -
				// 562) * 0.5 = 719 when bg_coord is 0.5.
				int dest_x = (int)((bg_bitmap.getWidth() - bitmap_dst_width) * bg_coord);
				bitmap_src_rect.set(dest_x, 0, dest_x + bitmap_dst_width, bg_bitmap.getHeight());
				canvas.drawBitmap(bg_bitmap, bitmap_src_rect, screen_rect, paint_context);
			}
		}
		
		private void draw_background2(Canvas canvas, Rect screen_rect) throws Throwable
		{
			// Vars
			Rect bitmap_src_rect = new Rect();
			Rect bitmap_dst_rect = new Rect();
			int screen_width = screen_rect.right - screen_rect.left;
			int screen_height = screen_rect.bottom - screen_rect.top;
			final Paint paint_context = new Paint();
			
			// 両端
			Bitmap l_bitmap = get_bitmap(bg_data[0]);
			bitmap_src_rect.set(0, 0, l_bitmap.getWidth(), l_bitmap.getHeight());
			// Left overlay keeps its aspect ratio at full screen height and is pinned to the left
			// edge.
			bitmap_dst_rect.set(screen_rect.left, screen_rect.top, screen_rect.left + l_bitmap.getWidth() * screen_height / l_bitmap.getHeight(), screen_rect.bottom);
			canvas.drawBitmap(l_bitmap, bitmap_src_rect, bitmap_dst_rect, paint_context);
			Bitmap r_bitmap = get_bitmap(bg_data[1]);
			bitmap_src_rect.set(0, 0, r_bitmap.getWidth(), r_bitmap.getHeight());
			// Right overlay is sized the same way and pinned to the right edge.
			bitmap_dst_rect.set(screen_rect.right - r_bitmap.getWidth() * screen_height / r_bitmap.getHeight(), screen_rect.top, screen_rect.right, screen_rect.bottom);
			canvas.drawBitmap(r_bitmap, bitmap_src_rect, bitmap_dst_rect, paint_context);
		}
		
		/**
		 * Advances the standing character's expression state one frame and draws it centred; the
		 * frame is 0 released or 1 pressed, plus an offset per state, except KONWAKU and ZITOME
		 * which force 6 and 7.
		 */
		private void draw_stand_chr(Canvas canvas) throws Throwable
		{
			// 移動制御
			if (touch_state)
			{
				// While pressed the head offset climbs 0.1 per frame, reaching 1.0 after 10
				// frames.
				head_coord += 0.1f;
				if (head_coord > +1.0f) head_coord = +1.0f;
			}
			else
			{
				// After release it decays by 0.8 per frame: 1.0 becomes 0.8, then 0.64, toward 0.
				head_coord = head_coord * 0.8f;
			}
			
			// タッチ中なら別フレーム
			int frame = touch_state ? 1 : 0;
			
			// 状態別処理
			switch (main_state_0)
			{
			case IDLE:
				// A 1 in 80 chance per frame starts a blink, about once every 2.7 seconds at 30
				// frames a second; a blink roll takes priority over a drag reaction.
				if (rand(80) == 0)
				{
					// 目パチ
					switch (rand(4))
					{
					// Short blinks get half the odds, double and long blinks a quarter each.
					case 0: case 1: change_main_state(MainState0.MEPACHI_SHORT); break;
					case 2: change_main_state(MainState0.MEPACHI_DOUBLE); break;
					case 3: change_main_state(MainState0.MEPACHI_LONG); break;
					}
				}
				else if (touch_move_distance > 1.0f)
				{
					// The drag distance is consumed here, so one long drag triggers one reaction.
					touch_move_distance = 0.0f;
					change_main_state(rand(3) == 0 ? MainState0.KONWAKU : MainState0.WAO);
				}
				break;
				
			case MEPACHI_SHORT:
				// 短い目パチ
				frame += 2;
				if (step_sub_counter(5)) change_main_state(MainState0.MEPACHI_FINISH);
				break;
				
			case MEPACHI_DOUBLE:
				// 二回目パチ
				switch (sub_counter)
				{
				// Eyes stay closed for all 10 frames except counts 4 and 5, which splits the
				// closure into two blinks.
				case 4: break;
				case 5: break;
				default: frame += 2; break;
				}
				if (step_sub_counter(10)) change_main_state(MainState0.MEPACHI_FINISH);
				break;
				
			case MEPACHI_LONG:
				// 長い目パチ
				frame += 2;
				if (step_sub_counter(20)) change_main_state(MainState0.MEPACHI_FINISH);
				break;
				
			case MEPACHI_FINISH:
				if (step_sub_counter(15)) change_main_state(MainState0.IDLE);
				break;
				
			case WAO:
				frame += 4;
				// The surprised frame holds while pressed, then WAO_FINISH keeps it 45 more
				// frames.
				if (!touch_state) change_main_state(MainState0.WAO_FINISH);
				break;
				
			case WAO_FINISH:
				frame += 4;
				if (step_sub_counter(45)) change_main_state(MainState0.IDLE);
				break;
				
			case KONWAKU:
				// 困惑モード
				frame = 6;
				if (step_sub_counter(60)) change_main_state(MainState0.IDLE);
				break;
				
			case ZITOME:
				// じと目モード
				frame = 7;
				// Only a fresh press ends this state; holding or dragging alone does not.
				if (touch_down_flag) change_main_state(MainState0.IDLE);
				break;
			}
			
			// フレーム位置補正
			frame = chr_pattern_table[standing_pattern_id][standing_pose_id][frame];
			
			// 画像リソース受け取り
			Bitmap chr = get_bitmap(frame);
			
			// 描画
			float x = (screen_width - chr.getWidth()) / 2;
			// Vertical placement is 20% of the height with the clock or 10% without, plus up to 3%
			// as the head offset rises along a quarter sine.
			float y = screen_height * (/* static左上位置 */(pref_clock_enable ? 0.2f : 0.1f) + (float)Math.sin(head_coord * Math.PI * 0.5) * 0.03f);
			canvas.drawBitmap(chr, x, y, null);
			
			// タッチ無効化
			reset_touch_flag();
		}
		
		/**
		 * Advances the small character's state machine one frame, choosing a main sprite and
		 * optional effect sprite with offsets and alpha, then draws them at its page-relative
		 * position. Transitions come from step_sub_counter timings, touch pulses and the distance
		 * between chr_x and the current page.
		 */
		private void draw_chibi_chr(Canvas canvas) throws Throwable
		{
			// 設定
			int pat = -1;
			int eff_pat = -1;
			int eff2_pat = -1;
			int ofs_x = 0;
			int ofs_y = 0;
			int eff_ofs_x = 0;
			int eff_ofs_y = 0;
			int alpha = 255;
			int eff_alpha = 255;
			int eff2_alpha = 255;
			boolean pat_flip_x = false;
			
			// 表示座標補正
			check_chr_xy_set_flag();
			
			// アニメーション設定
			switch (main_state_1)
			{
			case BACK:
				switch (sub_state)
				{
				case 0:
					pat = R.drawable.back_a;
					break;
					
				case 1:
					pat = R.drawable.back_b;
					break;
				}
				
				// Alternates two images every 20 frames; any touch makes the character face left
				// and turn.
				if (step_sub_counter(20)) sub_state ^= 1;
				if (touch_flag)
				{
					walk_dir = 0;
					change_main_state(MainState1.TURN_TO_STAND);
				}
				break;
				
			case SIDE_TO_STAND:
				if (sub_state == 0) pat = R.drawable.side_b;
				else                pat = R.drawable.side_a;
				// walk_dir 0, which WALK sets when moving left, draws unflipped; 1 mirrors the
				// sprite.
				pat_flip_x = walk_dir != 0 ? true : false;

				switch (sub_state)
				{
				case 0:
					if (step_sub_counter(4)) sub_state++;
					break;
					
				case 1:
					if (step_sub_counter(4)) change_main_state(MainState1.TURN_TO_STAND);
					break;
				}
				break;
				
			case TURN_TO_STAND:
				pat = R.drawable.turn;
				pat_flip_x = walk_dir != 0 ? true : false;

				// Eight frames of turning, then the standing loop.
				if (step_sub_counter(8)) change_main_state(MainState1.STAND);
				break;

			case WAKEUP_TO_STAND:
				pat_flip_x = walk_dir != 0 ? true : false;
				
				switch (sub_state)
				{
				case 0:
					// Five timed phases of 8, 8, 8, 4 and 12 frames lead to SIDE_TO_STAND.
					pat = R.drawable.shit1_2_b;

					if (step_sub_counter(8)) sub_state++;
					break;
					
				case 1:
					pat = R.drawable.shit1_2_a;
					
					if (step_sub_counter(8)) sub_state++;
					break;
					
				case 2:
					pat = R.drawable.shit1_1_a;

					if (step_sub_counter(8)) sub_state++;
					break;
					
				case 3:
					pat = R.drawable.shit1_2_a;
					
					if (step_sub_counter(4)) sub_state++;
					break;
					
				case 4:
					pat = R.drawable.shit1_1_a;

					if (step_sub_counter(12)) change_main_state(MainState1.SIDE_TO_STAND);
					break;
				}
				break;
				
			case STAND:
				// 立ち絵
				if (sub_state == 0) pat = R.drawable.stand_1_a;
				else                pat = R.drawable.stand_1_b;
				
				// Alternates two images every 15 frames.
				if (step_sub_counter(15)) sub_state ^= 1;
				
				// 歩き出し
				if (Math.abs(chr_x - screen_offset_x) > 0.05)
				{
					// Being more than 0.05 pages from the current page starts a walk; this is
					// checked before touches, so a scroll wins over a release in the same frame.
					change_main_state(MainState1.WALK_WAIT);
					break;
				}
				
				// On release the drag length picks the reaction: under 0.5 one pose, under 2.0 one
				// of two poses, otherwise one of two others.
				if (touch_up_flag)
				{
					// タッチ処理
					if (touch_move_distance < 0.5)
					{
						change_main_state(MainState1.STAND_2);
					}
					else if (touch_move_distance < 2.0f)
					{
						change_main_state(rand(2) == 0 ?
								MainState1.STAND_3 :
								MainState1.STAND_5);
					}
					else
					{
						change_main_state(rand(2) == 0 ?
								MainState1.STAND_4 :
								MainState1.STAND_6);
					}
				}
				break;
				
			case STAND_2:
				// 立ち絵
				pat = R.drawable.stand_2;

				if (step_sub_counter(30)) change_main_state(MainState1.STAND);
				break;
				
			case STAND_3:
				// 立ち絵
				pat = R.drawable.stand_3;

				if (step_sub_counter(30)) change_main_state(MainState1.STAND);
				break;
				
			case STAND_4:
				// 立ち絵
				pat = R.drawable.stand_4;

				if (step_sub_counter(30)) change_main_state(MainState1.STAND);
				break;
				
			case STAND_5:
				pat = R.drawable.stand_5;

				// アニメ
				switch (sub_state)
				{
				case 0: eff_pat = R.drawable.stand_5_eff; if (step_sub_counter(5)) sub_state++; break;
				case 1:                                   if (step_sub_counter(5)) sub_state++; break;
				case 2: eff_pat = R.drawable.stand_5_eff; if (step_sub_counter(15)) sub_state++; break;
				case 3:                                   if (step_sub_counter(15)) change_main_state(MainState1.STAND); break;
				}
				break;
				
			case STAND_6:
				pat = R.drawable.stand_6;
				eff_pat = R.drawable.stand_6_eff;
				// The effect fades and rises over 45 frames: at count 15 alpha is 255 - 85 = 170
				// and it sits 45 pixels higher.
				eff_alpha = 255 - (255 * sub_counter / 45);
				eff_ofs_y = 0 - sub_counter * 3;
				
				if (step_sub_counter(45)) change_main_state(MainState1.STAND);
				break;
				
			case STAND_SIDE:
				// sub_state only toggles between 0 and 1 here, so it always fits this two-element
				// array.
				pat = new int[] { R.drawable.side_a, R.drawable.side_b }[sub_state];
				pat_flip_x = walk_dir != 0 ? true : false;
				
				if (step_sub_counter(15)) sub_state ^= 1;
				
				// 歩き出し
				if (Math.abs(chr_x - screen_offset_x) > 0.05)
				{
					change_main_state(MainState1.WALK_WAIT);
					break;
				}
				
				if (touch_flag)
				{
					change_main_state(MainState1.STAND);
				}
				break;
				
			case WALK_WAIT:
				// 座標補正
				pat = R.drawable.stand_1_a;

				// Already close enough: snap exactly onto the page and stand, skipping the walk.
				if (Math.abs(chr_x - screen_offset_x) < 0.05)
				{
					chr_x = screen_offset_x;
					change_main_state(MainState1.STAND);
					break;
				}
				// Otherwise pause 10 frames, then walk starting from zero speed.
				if (step_sub_counter(10))
				{
					walk_speed = 0.0f;
					change_main_state(MainState1.WALK);
				}
				break;
				
			case WALK:
				// Images alternate every 3 frames; position only moves on the first frame of each
				// 3, when sub_counter is 0.
				pat = new int[] { R.drawable.walk_a, R.drawable.walk_b }[sub_state];
				
				// 歩き
				if (sub_counter == 0)
				{
					// 加速
					if ((walk_speed += 0.005f) > 0.05f) walk_speed = 0.05f;

					// Each move is clamped to the target so chr_x lands exactly on
					// screen_offset_x, which the equality check below relies on. A one-page walk
					// accelerates over 10 steps covering 0.275, then needs 15 more at 0.05: 25
					// steps, about 75 frames.
					if (screen_offset_x < chr_x)
					{
						walk_dir = 0;
						
						// <--
						chr_x -= walk_speed;
						if (chr_x < screen_offset_x)
							chr_x = screen_offset_x;
					}
					else if (chr_x < screen_offset_x)
					{
						walk_dir = 1;
						
						// -->
						chr_x += walk_speed;
						if (chr_x > screen_offset_x)
							chr_x = screen_offset_x;
					}
				}
				
				if (step_sub_counter(3)) sub_state ^= 1;
				pat_flip_x = walk_dir != 0 ? true : false;
				
				// 終了確認
				if (chr_x == screen_offset_x)
				{
					// On arrival a quarter of walks end seated: SHIT1 and SHIT2_1 each 1 in 16
					// overall, SHIT2_2 1 in 8; the rest end in STAND_SIDE for a quarter of them or
					// STOP for three quarters.
					switch (rand(4))
					{
					case 0:
						switch (rand(4))
						{
						case 0: change_main_state(MainState1.SHIT1); break;
						case 1: change_main_state(MainState1.SHIT2_1); break;
						case 2: default: change_main_state(MainState1.SHIT2_2); break;
						}
						break;
						
					default:
						switch (rand(4))
						{
						case 0: change_main_state(MainState1.STAND_SIDE); break;
						case 1: case 2: case 3: default: change_main_state(MainState1.STOP); break;
						}
						break;
					}
				}
				break;
				
			case STOP:
				{
					// Shows side_a, side_b and turn for 2 frames each, then stands.
					int[] stop_pattern_list = { R.drawable.side_a, R.drawable.side_b, R.drawable.turn };
					pat = stop_pattern_list[sub_state];
					
					// ステップ
					if (step_sub_counter(2))
					{
						if (++sub_state >= stop_pattern_list.length)
							change_main_state(MainState1.STAND);
					}
					
					pat_flip_x = walk_dir != 0 ? true : false;
				}
				break;
				
			case SLEEP_START:
				if ((sub_state & 1) == 0) pat = R.drawable.sleep_1_a;
				else                      pat = R.drawable.sleep_1_b;
				
				// ステップ
				if (step_sub_counter(20)) sub_state ^= 1;
				
				// 効果
				if (((eff_counter / 15) & 1) == 0) eff_pat = R.drawable.sleep_eff_a;
				else                               eff_pat = R.drawable.sleep_eff_b;
				// Each 32-frame effect cycle fades by 8 and rises 3 pixels per frame, so at count
				// 31 alpha is 7 and the offset -93; the effect image switches every 15 frames.
				eff_alpha = 255 - eff_counter * 8;
				eff_ofs_y = 0 - eff_counter * 3;
				
				if (++eff_counter >= 32) eff_counter = 0;
				
				// タッチ処理
				if (Math.abs(chr_x - screen_offset_x) < 0.05f && touch_flag)
					change_main_state(MainState1.SLEEP_WAKEUP);
				break;
				
			case SLEEP_WAKEUP:
				if ((sub_state & 1) == 0) pat = R.drawable.sleep_1_a;
				else                      pat = R.drawable.sleep_2;
				
				// ステップ
				if (step_sub_counter(10))
				{
					// Six 10-frame phases alternate the two images, 60 frames in all, before
					// SLEEP_WAKEUP2.
					if (++sub_state >= 6)
						change_main_state(MainState1.SLEEP_WAKEUP2);
				}
				
				// 効果
				eff_pat = R.drawable.sleep_eff_c;
				eff_alpha = 255 - eff_counter * 8;
				eff_ofs_y = 0 - eff_counter * 3;
				
				if (++eff_counter >= 32) eff_counter = 0;
				break;
				
			case SLEEP_WAKEUP2:
				pat = R.drawable.sleep_3;
				
				if (step_sub_counter(60)) change_main_state(MainState1.STAND);
				break;
				
			case SHIT1:
				if ((sub_state & 1) == 0) pat = R.drawable.shit1_1_a;
				else                      pat = R.drawable.shit1_1_b;
				
				if (walk_dir != 0) { }
				
				// ステップ
				if (step_sub_counter(20))
				{
					// 次へ
					if (++sub_state >= 8)
					{
						// 終了
						switch (rand(4))
						{
						// After 8 phases of 20 frames, 160 in all, it goes to SHIT1_SLEEP half the
						// time, otherwise to SHIT2_1 or SHIT2_2.
						case 0: case 1: change_main_state(MainState1.SHIT1_SLEEP); break;
						case 2: change_main_state(MainState1.SHIT2_1); break;
						case 3: change_main_state(MainState1.SHIT2_2); break;
						}
					}
				}
				else if (touch_flag)
				{
					// A touch is only checked on frames where the phase step did not fire, so the
					// two never compete.
					change_main_state(MainState1.WAKEUP_TO_STAND);
				}
				
				pat_flip_x = walk_dir != 0 ? true : false;
				break;
				
			case SHIT1_SLEEP:
				if ((sub_state & 1) == 0) pat = R.drawable.shit1_2_a;
				else                      pat = R.drawable.shit1_2_b;
				
				if (walk_dir != 0) { }
				
				// ステップ
				if (step_sub_counter(20)) sub_state++;
				
				pat_flip_x = walk_dir != 0 ? true : false;
				
				// Near the current page it returns to side standing after two phases; 0.9 or more
				// pages away it switches to SLEEP_START at once.
				if (Math.abs(chr_x - screen_offset_x) < 0.9)
				{
					// 横向き立ちに戻る: two 20-tick phases, 40 ticks
					if (sub_state >= 2)
						change_main_state(MainState1.STAND_SIDE);
				}
				else
				{
					// 寝る
					change_main_state(MainState1.SLEEP_START);
				}
				break;
				
			case SHIT2_1:
				if (sub_state == 0) pat = R.drawable.shit2_1_a;
				else                pat = R.drawable.shit2_1_b;
				
				// ステップ
				if (step_sub_counter(20)) sub_state ^= 1;
				
				// A touch within 0.1 pages moves to SHIT2_2; farther away the character gets up
				// facing left.
				if (touch_flag)
				{
					// タッチ処理
					if (Math.abs(chr_x - screen_offset_x) < 0.1)
					{
						change_main_state(MainState1.SHIT2_2);
					}
					else
					{
						walk_dir = 0;
						change_main_state(MainState1.WAKEUP_TO_STAND);
					}
				}
				break;
				
			case SHIT2_2:
				if ((sub_state & 1) == 0) pat = R.drawable.shit2_2_a;
				else                      pat = R.drawable.shit2_2_b;
				
				// ステップ
				if (step_sub_counter(20))
				{
					// Ten 20-frame phases, 200 frames, then SHIT2_6.
					if (++sub_state >= 10)
					{
						// 移行
						change_main_state(MainState1.SHIT2_6);
					}
				}
				
				// A touch near the page picks one of three poses or getting up, each 1 in 4; the
				// poses return here after 20 frames.
				if (touch_flag)
				{
					// タッチ処理
					if (Math.abs(chr_x - screen_offset_x) < 0.1)
					{
						// タッチ処理
						switch (rand(4))
						{
						case 0: change_main_state(MainState1.SHIT2_3); break;
						case 1: change_main_state(MainState1.SHIT2_4); break;
						case 2: change_main_state(MainState1.SHIT2_5); break;
						case 3:
							walk_dir = 0;
							change_main_state(MainState1.WAKEUP_TO_STAND);
							break;
						}
					}
					else
					{
						change_main_state(MainState1.WAKEUP_TO_STAND);
					}
				}
				break;
				
			case SHIT2_3:
				pat = R.drawable.shit2_3;
				
				// ステップ
				if (step_sub_counter(20))
				{
					change_main_state(MainState1.SHIT2_2);
				}
				break;
				
			case SHIT2_4:
				pat = R.drawable.shit2_4;
				
				// ステップ
				if (step_sub_counter(20))
				{
					change_main_state(MainState1.SHIT2_2);
				}
				break;
				
			case SHIT2_5:
				pat = R.drawable.shit2_5;
				
				// ステップ
				if (step_sub_counter(20))
				{
					change_main_state(MainState1.SHIT2_2);
				}
				break;
				
			case SHIT2_6:
				pat = R.drawable.shit2_6;
				
				// ステップ
				if (step_sub_counter(96))
				{
					// SHIT2_6 lasts 96 frames, then SHIT2_7 repeats until touched; both share this
					// effect and go to SHIT2_8 on touch.
					change_main_state(MainState1.SHIT2_7);
				}
				
				// おんぷ
				eff_pat = R.drawable.shit2_6_eff;
				// The effect drifts 1 pixel left and 2 up per frame, fading by 8 per frame over a
				// 32-frame cycle.
				eff_alpha = 255 - eff_counter * 8;
				eff_ofs_x = 0 - eff_counter;
				eff_ofs_y = 0 - eff_counter * 2;
				
				if (++eff_counter >= 32) eff_counter = 0;
				
				// タッチ処理
				if (touch_flag) change_main_state(MainState1.SHIT2_8);
				break;
				
			case SHIT2_7:
				if (sub_state == 0) pat = R.drawable.shit2_7_a;
				else                pat = R.drawable.shit2_7_b;
				
				// ステップ
				if (step_sub_counter(20)) sub_state ^= 1;
				
				// おんぷ
				eff_pat = R.drawable.shit2_6_eff;
				eff_alpha = 255 - eff_counter * 8;
				eff_ofs_x = 0 - eff_counter;
				eff_ofs_y = 0 - eff_counter * 2;
				
				if (++eff_counter >= 32) eff_counter = 0;
				
				// タッチ処理
				if (touch_flag) change_main_state(MainState1.SHIT2_8);
				break;
				
			case SHIT2_8:
				pat = R.drawable.shit2_8;

				switch (sub_state)
				{
				case 0:
					eff_pat = R.drawable.shit2_8_eff1;
					// Fades the first effect in over 8 frames (alpha 0 to 224), holds it 2 frames,
					// then fades the second out by 16 per frame for 16 frames before getting up
					// facing left.
					eff_alpha = sub_counter * 32;
					if (step_sub_counter(8)) sub_state++;
					break;
					
				case 1:
					eff_pat = R.drawable.shit2_8_eff1;
					if (step_sub_counter(2)) sub_state++;
					break;
					
				case 2:
					eff_pat = R.drawable.shit2_8_eff2;
					eff_alpha = 255 - sub_counter * 16;
					if (step_sub_counter(16))
					{
						walk_dir = 0;
						change_main_state(MainState1.WAKEUP_TO_STAND);
					}
					break;
				}
				break;
				
			// A touch only sets exit_flag; it is honoured at the end of the current 70-frame loop,
			// so the loop always finishes.
			case CHAIR_CAKE:
				// タッチ処理
				if (touch_flag) exit_flag = true;
				
				// 繰り返し
				switch (sub_state)
				{
				case 0:
					pat = R.drawable.chair_4;
					if (step_sub_counter(10)) sub_state = 1;
					break;
					
				case 1:
					pat = R.drawable.chair_5;
					if (step_sub_counter(20)) sub_state = 2;
					break;
					
				case 2:
					pat = R.drawable.chair_6;
					if (step_sub_counter(10)) sub_state = 3;
					break;
					
				case 3:
					pat = R.drawable.chair_6;
					// The effect image swaps every 6 frames while sinking one pixel and fading by
					// 8 per frame.
					int v = (sub_counter / 6 & 1);
					eff_pat = new int[] { R.drawable.chair_6_eff1, R.drawable.chair_6_eff2 }[v];
					eff_ofs_y = sub_counter;
					eff_alpha = 255 - 8 * sub_counter;
					
					if (step_sub_counter(30))
					{
						if (exit_flag)
						{
							walk_dir = rand(2);
							change_main_state(MainState1.SIDE_TO_STAND);
						}
						else
						{
							sub_state = 0;
						}
					}
					break;
				}
				break;
				
			// Loops three 15-frame phases; any touch makes the character get up facing a random
			// direction.
			case CHAIR_CUP:
				// 繰り返し
				switch (sub_state)
				{
				case 0:
					pat = R.drawable.chair_2;
					if (step_sub_counter(15)) sub_state = 1;
					break;
					
				case 1:
					pat = R.drawable.chair_3;
					if (step_sub_counter(15)) sub_state = 2;
					break;
					
				case 2:
					pat = R.drawable.chair_2;
					if (step_sub_counter(15)) sub_state = 0;
					break;
				}
				
				// タッチ処理
				if (touch_flag)
				{
					walk_dir = rand(2);
					change_main_state(MainState1.SIDE_TO_STAND);
				}
				break;
				
			case CHAIR_NORMAL:
				// 繰り返し
				switch ((sub_counter / 20) & 1)
				{
				case 0:
					pat = R.drawable.chair_1_a;
					break;
					
				case 1:
					pat = R.drawable.chair_1_b;
					break;
				}
				
				// The counter wraps every 80 frames, switching images every 20.
				step_sub_counter(80);
				
				// タッチ処理
				if (touch_flag) exit_flag = true;
				// Exit is honoured only when the wrapped counter is 0 or 40, so a touch can wait
				// up to 40 frames.
				if (sub_counter % 40 == 0 && exit_flag)
				{
					walk_dir = rand(2);
					change_main_state(MainState1.SIDE_TO_STAND);
				}
				break;
				
			case FLY:
				// 繰り返し
				if ((sub_state & 1) == 0) pat = R.drawable.fly_a;
				else                      pat = R.drawable.fly_b;
				
				// ステップ
				if (step_sub_counter(10)) sub_state ^= 1;
				
				// 効果
				eff_pat = R.drawable.fly_eff;
				// The effect moves 2 right and 3 down per frame and fades by 20 per frame,
				// reaching 75 at count 9 before the 10-frame phase restarts.
				eff_alpha = 255 - sub_counter * 20;
				eff_ofs_x = sub_counter * 2;
				eff_ofs_y = sub_counter * 3;
				
				// タッチ処理
				if (touch_flag) change_main_state(MainState1.SIDE_TO_STAND);
				break;
			}
			
			// 座標補正
			Matrix matrix = new Matrix();
			if (pat_flip_x) ofs_x = 0 - ofs_x;
			// Three layers are drawn in order: the main sprite, an effect placed relative to it,
			// and a second effect; -1 in column 0 skips a layer.
			int pats[][] = {
				{ pat, ofs_x, ofs_y, alpha },
				{ eff_pat, eff_ofs_x + 0, ofs_y + eff_ofs_y, eff_alpha },
				{ eff2_pat, 0, 0, eff2_alpha },
			};
			
			// スケーリング
			float scaling_y = 0.0f;
			
			// 表示
			for (int i = 0; i < pats.length; ++i)
			{
				if (pats[i][0] != -1)
				{
					final Paint paint_context = new Paint();
					// Alpha is clamped into the 0 to 255 range Paint accepts.
					int alpha_value = pats[i][3] < 0 ? 0 : pats[i][3] > 255 ? 255 : pats[i][3];
					paint_context.setAlpha(alpha_value);
					
					Bitmap bitmap = get_bitmap(pats[i][0]);
					
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					
					// A main sprite taller than the screen is lifted by the excess, and the lift
					// carries over to the effect layers drawn after it.
					if (i == 0 && screen_height < height)
					{
						scaling_y = screen_height - height;
					}
					// 座標 0 == 中心, -1 == 左上, +1 == 右下
					matrix.setScale(pat_flip_x ? -1 : +1, 1, width / 2, height / 2);
					// Flips about the bitmap centre, then puts that centre (chr_x -
					// screen_offset_x) screen widths from the horizontal middle and at 3/5 of the
					// height, so one page of distance is a full screen away.
					matrix.postTranslate((chr_x - screen_offset_x) * screen_width + screen_width / 2 - width / 2 + pats[i][1], (chr_y - screen_offset_y) * screen_height + screen_height * 3 / 5 - height / 2 + pats[i][2] + scaling_y);
					canvas.drawBitmap(bitmap, matrix, paint_context);
				}
			}
		}
		
		// クロック描画
		float draw_pat(Canvas canvas, float x, float y, BitmapDrawable pat, boolean right_align)
		{
			// Scales around the screen's horizontal centre and from the top, mapping 960-based
			// reference coordinates onto any screen: with scale 1.5 on a 1080-wide screen, x = 423
			// becomes 364.5.
			float rate = screen_scale;
			
			// 画面中央を基準に拡大縮小
			x = (x - screen_width / 2) * rate + screen_width / 2;
			
			int width = pat.getBitmap().getWidth();
			
			if (right_align) x -= width * rate;
			
			canvas.save();
			
			Matrix matrix = new Matrix();
			
			matrix.setScale(rate, rate);
			matrix.postTranslate(x, y * rate);
			
			canvas.setMatrix(matrix);
			pat.draw(canvas);
			
			canvas.restore();
			
			// Returns the unscaled width, matching the reference units callers advance in.
			return width;
		}
		
		/**
		 * Draws a zero-padded number glyph by glyph; left-aligned numbers start at x and move
		 * right, right-aligned ones start from the last digit, each glyph ending at x, and move
		 * left. Returns the sum of unscaled glyph widths.
		 */
		float draw_num(Canvas canvas, float x, float y, BitmapDrawable [] pat_list, int [][] pat_size, int num, int len, boolean right_align)
		{
			float total_width = 0;
			
			// 桁合わせ
			if (num > 999999999) num = 999999999;
			// Capping at 999999999 keeps the text to at most 9 digits; padding adds leading zeros
			// up to len, so 7 with len 2 becomes 07.
			String num_str = "" + num;
			while (num_str.length() < len) num_str = "0" + num_str;
			
			for (int i = 0; i < num_str.length(); ++i)
			{
				// Subtracting 0x30 turns a digit character into its table index 0 to 9.
				int num_char_code = num_str.charAt(right_align ? num_str.length() - 1 - i : i) - 0x30;
				int shift = right_align ? -1 : + 1;
				int width = pat_size[num_char_code][2];
				
				// 座標送り
				if (pat_size[num_char_code].length >= 5) width = pat_size[num_char_code][4];
				
				// 表示
				total_width += draw_pat(canvas, x, y, pat_list[num_char_code], right_align);
				x += shift * width;
			}
			
			return total_width;
		}
		
		/**
		 * Copies each { x, y, width, height } rectangle of the sheet into its own ARGB bitmap
		 * wrapped in a drawable with matching bounds; any fifth column is ignored here.
		 */
		BitmapDrawable [] build_drawables(Bitmap bmp, int [][] src)
		{
			// 画像ソース調整(1)
			BitmapDrawable [] pat_list = new BitmapDrawable[src.length];
			for (int i = 0; i < src.length; ++i)
			{
				int x = src[i][0];
				int y = src[i][1];
				int width = src[i][2];
				int height = src[i][3];
				
				Bitmap dest_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas dest_canvas = new Canvas(dest_bmp);
				// The new bitmap is cleared to transparent, so only the copied glyph shows.
				dest_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				Rect src_rect = new Rect(x, y, x + width, y + height);
				Rect dest_rect = new Rect(0, 0, width, height);
				dest_canvas.drawBitmap(bmp, src_rect, dest_rect, null);
				
				BitmapDrawable bitmap_drawable = new BitmapDrawable(dest_bmp);
				bitmap_drawable.setAntiAlias(true);
				bitmap_drawable.setBounds(0, 0, width, height);
				pat_list[i] = bitmap_drawable;
			}
			
			return pat_list;
		}
		
		/**
		 * Draws the time in large glyphs and a date line in small ones, using 960-based reference
		 * coordinates that draw_pat scales; the glyph drawables are cut once, on the first call.
		 */
		void draw_clock(Canvas canvas) throws Throwable
		{
			// リソース予約
			if (!num_drawable_list_build)
			{
				// Loaded unscaled because draw_pat applies screen_scale at draw time.
				Bitmap bmp = get_bitmap(R.drawable.clock_nums, false);
				
				// 画像ソース調整(1)
				clock_nums_large = build_drawables(bmp, clock_nums_large_src);
				clock_colon = build_drawables(bmp, clock_colon_src);
				clock_nums_small = build_drawables(bmp, clock_nums_small_src);
				clock_comma = build_drawables(bmp, clock_comma_src);
				clock_month = build_drawables(bmp, clock_month_src);
				clock_day_of_week = build_drawables(bmp, clock_day_of_week_src);

				num_drawable_list_build = true;
			}
			
			// 時計構成
			Calendar cal = Calendar.getInstance();
			float x;
			int y = 120;
			
			// 時
			x = screen_width / 2 - /* : */ 13 - 104;
			// Hours start 117 units left of centre, half the 26-wide colon plus two 52-wide
			// digits, so they end at the colon; minutes mirror this on the right.
			draw_num(canvas, x, y, clock_nums_large, clock_nums_large_src, cal.get(Calendar.HOUR_OF_DAY), 2, false);
			// コロン
			draw_pat(canvas, screen_width / 2 - /* : */ 13, y, clock_colon[0], false);
			// 分
			float right_x = screen_width / 2 + /* : */ 13 + 104;
			draw_num(canvas, right_x, y, clock_nums_large, clock_nums_large_src, cal.get(Calendar.MINUTE), 2, true);
			
			// 日付
			x += 10;
			right_x -= 10;
			// The date line sits 120 units lower and 10 units inside the time's outer edges.
			y += 120;
			// 月
			draw_pat(canvas, x, y, clock_month[0 + cal.get(Calendar.MONTH)], false);
			// 日
			x += 48 + 26;
			// The day number is right-aligned to end 74 units after the month start: the 48-wide
			// month plus room for two 13-unit digits.
			draw_num(canvas, x, y, clock_nums_small, clock_nums_small_src, cal.get(Calendar.DAY_OF_MONTH), 1, true);
			// 曜日
			x += 13;
			// DAY_OF_WEEK counts Sunday as 1, so subtracting 1 indexes the table from Sunday.
			int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
			draw_pat(canvas, x, y, clock_day_of_week[dow], false);
			// Advances by that day's name width so the comma follows it directly; the year is then
			// right-aligned to the date line's right edge.
			x += clock_day_of_week_src[dow][2];
			draw_pat(canvas, x, y, clock_comma[0], false);
			// 年
			draw_num(canvas, right_x, y, clock_nums_small, clock_nums_small_src, cal.get(Calendar.YEAR), 1, true);
		}
	}
}

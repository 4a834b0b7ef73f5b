/*
 * Lets the user fill six fixed slots with apps by dragging icons between the slots and a grid of
 * the remaining apps. onCreate loads every app and the saved choices, puts each chosen app in the
 * slot at its own index, and later fills the grid with the apps that are not chosen. One touch
 * listener per slot or tile, all sharing the activity's gesture fields, tells taps from long
 * presses, moves a floating drag view under the finger, and on release either drops the app into
 * an empty hovered slot or animates it back. Leaving saves the per-slot array and signals through
 * the result code whether to run the test or whether the chosen set changed. A guide character can
 * show a one-time hint dialog.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animation.CircleAnimator;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomScrollView;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.listeners.AnimationEndListener;
import meteor.test.and.grade.internet.connection.speed.listeners.DialogActionListener;
import meteor.test.and.grade.internet.connection.speed.listeners.OnReadyListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;

public class AppChooserActivity extends AppCompatActivity implements DialogActionListener {

	/**
	 * Time threshold in milliseconds: a release sooner than this can count as a tap, a move later
	 * than this starts a drag; exactly 250 is neither.
	 */
	private static final int MIN_TAP_DURATION_MS = 250;
	/**
	 * Largest movement in raw screen pixels on either axis that still counts as a tap.
	 */
	private static final int MAX_TAP_DISTANCE_PX = 100;
	private CustomScrollView scrollView;
	private GridLayout appGrid;
	private List<AppRanking> allApps;
	private List<AppRanking> chosenApps;
	private Set<AppRanking> selectedApps;
	private Toolbar toolbar;
	private MonsterManager monsterManager;
	private MonsterDialog monsterDialog;
	private ViewGroup rootView;
	private Handler handler;
	/**
	 * Layout ids of the six slot views, indexed like slots and assignedApps.
	 */
	private int[] emptySlotIds = {R.id.appEmpty1, R.id.appEmpty2,
			R.id.appEmpty3, R.id.appEmpty4, R.id.appEmpty5, R.id.appEmpty6,};
	/**
	 * The six target slots; slot i shows assignedApps[i], and after initSlots no entry is null.
	 */
	private AppSlot[] slots;
	/**
	 * Floating view that follows the finger during a drag; its app field carries the app being
	 * moved until it is dropped or returned.
	 */
	private AppSlot dragSlot;
	private AppSlot animationSlot;
	private float touchX;
	private float touchY;
	/**
	 * Milliseconds since ACTION_DOWN, recomputed on every move and release.
	 */
	private long touchDuration;
	private float downX;
	private float downY;
	private long downTime;
	/**
	 * Index of the slot under the finger while dragging, or -1; set on move, read and reset on
	 * release.
	 */
	private int hoverIndex;
	/**
	 * Index of the slot a chosen app was lifted out of when its drag started, or -1.
	 */
	public int dropIndex;
	private int selectedIndex;
	/**
	 * True from the long press that starts a drag until the finger is released.
	 */
	private boolean dragging;
	private boolean slotLocked;
	/**
	 * App per slot index, null for an empty slot; this array is what finishWithResult saves.
	 */
	private AppRanking[] assignedApps;
	private int[] slotLocation;
	/**
	 * Posted with a delay from onCreate and removed in onStop, so the guide cannot appear after
	 * the screen has stopped.
	 */
	private Runnable showHintRunnable = new Runnable() {
		@Override
		public void run() {
            MonsterManager.getInstance().showMonster();
		}
	};

	public AppChooserActivity() {
		allApps = null;
		chosenApps = new ArrayList<AppRanking>();
		selectedApps = new HashSet<>();
		toolbar = null;
		monsterManager = null;
		monsterDialog = null;
		rootView = null;
		// The Handler binds to the looper of the thread constructing the activity;
		// showHintRunnable is posted to it.
		handler = new Handler();
		slots = new AppSlot[6];
		hoverIndex = -1;
		dropIndex = -1;
		assignedApps = new AppRanking[6];
		selectedIndex = -1;
		slotLocked = false;
		dragging = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_chooser);
		// initSlots reads the saved choices and setupGrid reads the full list, so both lists must
		// be loaded first.
		allApps = AppConfigLoader.buildResults(this);
		chosenApps = AppConfigLoader.getResults(this);
		setupToolbar();
		initSlots();
		setupGrid();
		initAnimation();
		initRequestButton();
		initTestButton();
		rootView = (ViewGroup) findViewById(R.id.activity_app_chooser);
		attachMonster(); // before the ready listener, which a later attach would drop
		MonsterManager.getInstance().setOnReadyListener(new OnReadyListener() {
			@Override
			public void onReady() {
				// The hint is scheduled only until the user confirms the dialog once, which marks
				// this key as shown.
				if (!Preferences.getInstance().hasShown(
						"pref_monster_dialog_app_chooser")) {
					handler.postDelayed(showHintRunnable, 2000L);
				}
			}
		});
	}

	private void initAnimation() {
		animationSlot = new AppSlot(R.id.tempViewAnimation);
		animationSlot.getView().setVisibility(View.GONE);
		// The drag view stays hidden until a long press starts a drag.
		dragSlot = new AppSlot(R.id.tempView);
		dragSlot.getView().setVisibility(View.GONE);
		// Places the drag view's top-left corner at the event's raw screen coordinates; slot
		// listeners drive it by dispatching synthetic ACTION_DOWN events, and it returns true to
		// consume them.
		dragSlot.getView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN : {
						view.setX(event.getRawX());
						view.setY(event.getRawY());
						break;
					}
					case MotionEvent.ACTION_MOVE : {
						view.setX(event.getRawX());
						view.setY(event.getRawY());
						break;
					}
				}

				return true;
			}
		});
		hoverIndex = -1;
	}

	private void initRequestButton() {
		Button btRequestMoreApps = (Button) findViewById(R.id.btRequestMoreApps);
		btRequestMoreApps.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity",
						"Request more apps", "", -1L);
				Intent intent = new Intent(AppChooserActivity.this,
						MessageMonsterActivity.class);
				intent.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
				startActivity(intent);
			}
		});
	}

	private void initSlots() {
		int count = 0;

		// Each chosen app goes into the slot at its own index, so indices must lie in 0..5; two
		// apps with the same index leave only the later one.
		for (AppRanking app : chosenApps) {
			assignedApps[app.getIndex()] = app;
			this.slots[app.getIndex()] = new AppSlot(app, emptySlotIds[app.getIndex()]);
			count++;
		}

		// Every index no chosen app claimed gets an empty slot.
		count = 0;
		while (count < 6) {
			if (this.slots[count] == null) {
				this.slots[count] = new AppSlot(emptySlotIds[count]);
			}
			count++;
		}
	}

	private void initTestButton() {
		Button testPerformance = (Button) findViewById(R.id.testPerformance);
		testPerformance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity",
						"Test app performance", "", -1L);
				finishWithResult(true);
			}
		});
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.app_chooser_title);
	}

	private void setupGrid() {
		scrollView = (CustomScrollView) findViewById(R.id.app_chooser_scrollview);
		appGrid = (GridLayout) findViewById(R.id.glApp_chooser);
		appGrid.setColumnCount(4);
		// Integer division: seven apps give (7 + 1) / 4 = 2 rows.
		int rows = (allApps.size() + 1) / 4;
		appGrid.setRowCount(rows);
		// Posted so tiles are added after the grid has been laid out, because addAppToGrid sizes
		// each tile from the grid's width.
		appGrid.post(new Runnable() {

			@Override
			public void run() {
				List<AppRanking> allAppsCopy = new ArrayList<AppRanking>(
						allApps);

				for (AppRanking app : allAppsCopy) {
					// Only apps not already in a slot are offered in the grid.
					if (!chosenApps.contains(app)) {
						addAppToGrid(app);
					}
				}
			}
		});
	}

	private void addAppToGrid(AppRanking app) {
		AppSlot slot = new AppSlot(app);
		appGrid.addView(slot.getView());
		// The tile was inflated without a parent, so addView gave it the grid's default layout
		// params, which are then adjusted.
		GridLayout.LayoutParams lp = (GridLayout.LayoutParams) slot
				.getView().getLayoutParams();
		// Four equal columns: a 1080 px wide grid gives 270 px tiles, each 15 dp taller than wide.
		lp.width = appGrid.getWidth() / 4;
		lp.height = lp.width + AppUtils.dipToPixels(this, 15);
		lp.topMargin = AppUtils.dipToPixels(this, 15);
		slot.getView().setLayoutParams(lp);
		slot.getView().invalidate();
	}

	// a plain tap on a slot does nothing
	private void onSlotTap() {
	}

	/**
	 * A tap means the release lies inside the view, moved under 100 px on each axis from the down
	 * point, and came within 250 ms.
	 */
	private boolean isTapInside(View view, float touchX, float touchY) {
		return isPointInside(view, touchX, touchY)
				&& Math.abs(touchX - downX) < MAX_TAP_DISTANCE_PX
				&& Math.abs(touchY - downY) < MAX_TAP_DISTANCE_PX
				&& touchDuration < MIN_TAP_DURATION_MS;
	}

	/**
	 * Uses screen coordinates so it matches raw event positions; points on the edges count as
	 * inside.
	 */
	private boolean isPointInside(View view, float x, float y) {
		int[] loc = AppUtils.getLocationOnScreen(view);
		return x >= loc[0] && x <= loc[0] + view.getWidth() && y >= loc[1]
				&& y <= loc[1] + view.getHeight();
	}

	/**
	 * Only time and position are checked, so a finger that has moved but is still on the view
	 * starts a drag.
	 */
	private boolean isLongPress(View view, float touchX, float touchY) {
		return isPointInside(view, touchX, touchY)
				&& touchDuration > MIN_TAP_DURATION_MS;
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up and back both leave without a test request; the result code then only tells whether
		// the chosen set changed.
		finishWithResult(false);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void finishWithResult(boolean result) {
       Intent intent = new Intent();

       // Rebuilds the set of apps shown in slots; an app still being dragged is in no slot.
       selectedApps.clear();
       for (int i=0;i<slots.length;i++){
          if (slots[i] != null && slots[i].app !=null){
             selectedApps.add(slots[i].app);
          }
       }
       // The per-slot array is saved whichever way the screen is left.
       AppChoiceCache.save(assignedApps);
       // Result codes: 2 after the test button, 0 when the slotted apps equal those loaded at
       // start, 1 otherwise. The comparison is by set, so moving an app from slot 0 to slot 3
       // still gives 0.
       if (result) {
          setResult(2, intent);
       } else if (selectedApps.equals(new HashSet<>(chosenApps))) {
          setResult(0, intent);
       } else {
          setResult(1, intent);
       }
       finish();
   }

	@Override
	public void onResume() {
		super.onResume();

		// rootView is assigned in onCreate; each resume reattaches the shared manager to this
		// screen's root and makes this activity its action listener again.
		if (rootView != null) {
			attachMonster();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (handler != null) {
			handler.removeCallbacks(showHintRunnable);
		}

		// Resets the shared manager only while it is attached to a view, after the pending hint
		// has been cancelled.
		if (monsterManager != null && monsterManager.getParentView() != null) {
			monsterManager.reset();
		}
	}

	public void attachMonster() {
		monsterManager = MonsterManager.getInstance();
		monsterManager.attach(rootView);
		monsterManager.setActionListener(this);
	}

	@Override
	public void onMonsterClick() {
		showAppChooserMonster();
	}

	private void showAppChooserMonster() {
		// Replaces the manager's ready listener; the dialog is built and shown when the manager
		// reports ready. Its button records the hint as shown, so onCreate stops scheduling it.
		MonsterManager.getInstance().setOnReadyListener(new OnReadyListener() {
			@Override
			public void onReady() {
				monsterDialog = MonsterDialog.getInstance();
				monsterDialog.setPrimaryButton(getString(R.string.got_it),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								Preferences
										.getInstance()
										.markShown(
												"pref_monster_dialog_app_chooser");
								monsterDialog.dismiss();
							}
						});
				monsterDialog.showMessage(
						getString(R.string.monster_dialog_appchooser_title),
						getString(R.string.monster_dialog_appchooser_message));
			}
		});
	}

	/**
	 * EMPTY views ignore touches; CHOOSEABLE marks a grid tile; CHOSEN marks a slot holding an app
	 * or still releasing one.
	 */
	enum SlotState {
		CHOOSEABLE, CHOSEN, EMPTY
	}

	/**
	 * Wraps one app view, either a slot taken from the activity layout or a grid tile inflated on
	 * demand, with the app it shows and a listener that handles tap, drag and drop.
	 */
	private class AppSlot {
		private LinearLayout container;
		private LayoutInflater inflater;
		private TextView nameView;
		private ImageView logoView;
		private ImageView logoBackground;
		private int padding;
		private AppRanking app;
		private SlotState state;


		/**
		 * app is still null here, so bindApp draws the blank circle.
		 */
		public AppSlot(int viewId) {
			padding = 0;
			state = SlotState.EMPTY;
			findView(viewId);
			bindApp(app);
			setupTouch();
		}

		public AppSlot(AppRanking app, int slotId) {
			state = SlotState.CHOSEN;
			this.app = app;
			findView(slotId);
			bindApp(app);
			setupTouch();
		}

		/**
		 * The inflated tile has no parent; the caller must add it to the grid.
		 */
		public AppSlot(AppRanking app) {
			padding = 0;
			state = SlotState.CHOOSEABLE;
			this.app = app;
			inflateView();
			bindApp(app);
			setupTouch();
		}

		private void inflateView() {
			inflater = LayoutInflater.from(AppChooserActivity.this);
			container = (LinearLayout) inflater.inflate(
					R.layout.activity_app_chooser_single_app, null);
		}

		private void findView(int viewId) {
			container = (LinearLayout) findViewById(viewId);
		}

		private void hide() {
			container.setVisibility(View.INVISIBLE);
		}

		/**
		 * bindApp(null) sets EMPTY, which is overwritten with CHOSEN so the listener keeps
		 * consuming the gesture that lifted the app; the release then turns it EMPTY because app
		 * is null.
		 */
		private void releaseSlot() {
			bindApp(null);
			state = SlotState.CHOSEN;
		}

		private void show() {
			container.setVisibility(View.VISIBLE);
		}

		/**
		 * Changes only the model; callers pair it with bindApp to update the view.
		 */
		private void assign(AppRanking newApp) {
			state = SlotState.CHOSEN;
			app = newApp;
		}

		/**
		 * Child views are looked up on every call. A null app blanks the view, sets EMPTY and pads
		 * the border circle by 5 dp; any other app shows its name and icon and leaves the state
		 * unchanged.
		 */
		private void bindApp(AppRanking shownApp) {
			nameView = (TextView) container.findViewById(R.id.tvName);
			logoView = (ImageView) container.findViewById(R.id.ivAppLogo);
			logoBackground = (ImageView) container
					.findViewById(R.id.ivAppLogoBackground);
			if (shownApp == null) {
				state = SlotState.EMPTY;
				nameView.setText("");
				logoView.setImageResource(0);
				logoBackground
						.setImageResource(R.drawable.circle_transparent_white_border);
				padding = AppUtils.dipToPixels(AppChooserActivity.this, 5);
			} else {
				nameView.setText(shownApp.getName());
				logoView.setImageResource(shownApp
						.getIconResId(AppChooserActivity.this));
				logoBackground
						.setImageResource(R.drawable.button_app_not_chosen);
				padding = 0;
			}
			logoBackground.setPadding(padding, padding, padding, padding);
		}

		public View getView() {
			return container;
		}

		/**
		 * Touches on EMPTY views are not consumed, so an empty slot can only receive an app by
		 * being hovered during another view's drag.
		 */
		private void setupTouch() {
			container.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent e) {
					boolean consumed = false;

					if (state != SlotState.EMPTY) {
						consumed = true;

						switch (e.getAction()) {
							case MotionEvent.ACTION_DOWN : {
								dragging = false;
								// Records time and raw position for the tap and long-press tests,
								// and the view's screen position as the return target for a grid
								// tile.
								downTime = System.currentTimeMillis();
								touchDuration = 0L;
								downX = e.getRawX();
								downY = e.getRawY();
								slotLocation = AppUtils
										.getLocationOnScreen(v);
								break;
							}
							case MotionEvent.ACTION_UP : {
								touchX = e.getRawX();
								touchY = e.getRawY();
								touchDuration = System.currentTimeMillis()
										- downTime;
								// A short, local release is a tap and changes nothing; otherwise a
								// release acts only if a drag was started.
								if (isTapInside(v, touchX, touchY)) {
									onSlotTap();
								} else if (dragging) {
									// Drops only onto a hovered slot that holds no app.
									if (hoverIndex != -1
											&& assignedApps[hoverIndex] == null
											&& !slotLocked) {
										// The target slot now shows and owns the app, and the drag
										// view is hidden and emptied.
										assignedApps[hoverIndex] = dragSlot.app;
										slots[hoverIndex]
												.bindApp(dragSlot.app);
										slots[hoverIndex]
												.assign(dragSlot.app);
										dragSlot.getView().setVisibility(
												View.GONE);
										dragSlot.bindApp(null);
										// A grid tile that was dropped leaves the grid for good.
										if (state == SlotState.CHOOSEABLE) {
											appGrid.removeView(container);
											state = SlotState.CHOSEN;
										} else if (state == SlotState.CHOSEN) {
											if (assignedApps[hoverIndex] != app
													&& assignedApps[hoverIndex] == null) {
												app = null;
											}
										}
										dragSlot.assign(null);
									} else {
										// Otherwise the app goes back: a grid tile flies to where
										// it was picked up, and an app lifted from a slot flies to
										// the next free grid cell and is re-added there.
										CircleAnimator animator = new CircleAnimator(
												AppChooserActivity.this);
										if (state == SlotState.CHOOSEABLE) {
											animator.animate(
													dragSlot.getView(),
													slotLocation[0],
													slotLocation[1],
													0,
													100,
													new AnimationEndListener() {

														@Override
														public void onAnimationEnd() {
															show();
															dragSlot.getView()
																	.setVisibility(
																			View.GONE);
														}
													},
													new AccelerateInterpolator());
										} else if (state == SlotState.CHOSEN) {
											int childCount = appGrid
													.getChildCount();
											View lastChild = appGrid
													.getChildAt(childCount - 1);
											int[] loc = AppUtils
													.getLocationOnScreen(lastChild);
											dragSlot.getView()
													.getLayoutParams().width = lastChild
													.getLayoutParams().width;
											dragSlot.getView()
													.getLayoutParams().height = lastChild
													.getLayoutParams().height;
											int xOffset;
											int yOffset;
											// Next cell after the last child: if that child ends a
											// row (count divisible by 4) the next cell starts the
											// row below, three widths left and one height down,
											// else one width right. With 8 tiles of 270 px,
											// xOffset is -810.
											if (childCount % 4 == 0) {
												xOffset = -(lastChild
														.getLayoutParams().width * 3);
												yOffset = lastChild
														.getLayoutParams().height;
											} else {
												xOffset = lastChild
														.getLayoutParams().width;
												yOffset = 0;
											}
											// The target point is raised by 20 dp before
											// animating.
											yOffset -= AppUtils
													.dipToPixels(
															AppChooserActivity.this,
															20);
											animator.animate(
													dragSlot.getView(),
													xOffset + loc[0], yOffset
															+ loc[1], 0, 100,
													new AnimationEndListener() {

														@Override
														public void onAnimationEnd() {
															addAppToGrid(dragSlot.app);
															dragSlot.getView()
																	.setVisibility(
																			View.GONE);
															dragSlot.bindApp(null);
															dragSlot.assign(null);
															app = null;
														}
													},
													new AccelerateInterpolator());
										}
									}
								}
								// A slot whose app was lifted and not put back becomes EMPTY and
								// stops taking touches.
								if (app == null) {
									state = SlotState.EMPTY;
								}
								// Clears the drag highlight and turns scrolling back on, which the
								// drag had turned off.
								dragSlot.getNameView().setBackgroundResource(0);
								scrollView.setEnableScrolling(true);
								dragging = false;
								hoverIndex = -1;
								dropIndex = -1;
								break;
							}
							case MotionEvent.ACTION_MOVE : {
								touchX = e.getRawX();
								touchY = e.getRawY();
								touchDuration = System.currentTimeMillis()
										- downTime;
								// The drag starts once, on the first move after the long-press
								// threshold.
								if (!dragging
										&& isLongPress(v, touchX, touchY)) {
									hoverIndex = -1;
									scrollView.setEnableScrolling(false);
									dragging = true;
									dragSlot.getView().setVisibility(
											View.VISIBLE);
									// The drag view takes this view's app and size.
									dragSlot.bindApp(app);
									dragSlot.assign(app);
									dragSlot.getView().getLayoutParams().width = container
											.getWidth();
									dragSlot.getView().getLayoutParams().height = container
											.getHeight();
									// A synthetic down event centres the drag view under the
									// finger through the drag view's own listener; an obtained
									// event reports the given coordinates as its raw ones.
									MotionEvent dragEvent = MotionEvent.obtain(0L,
											0L, MotionEvent.ACTION_DOWN, touchX
													- container.getWidth() / 2,
											touchY - container.getHeight() / 2,
											0);
									dragSlot.getView().dispatchTouchEvent(dragEvent);
									// A grid tile is only made invisible, keeping its cell, so it
									// can reappear if the drop fails. An app in a slot is removed
									// at once from the slot under the finger.
									if (state == SlotState.CHOOSEABLE) {
										hide();
									} else if (state == SlotState.CHOSEN) {
										for (int i = 0; i < slots.length; i++) {
											if (isPointInside(
													slots[i].getView(),
													touchX, touchY)) {
												dropIndex = i;
												break;
											}
										}
										app = null;
										releaseSlot();
										assignedApps[dropIndex] = null;
									}
								} else if (dragging) {
									dragSlot.getNameView()
											.setBackgroundResource(
													R.drawable.background_color_blue_border_transparent_with_shadow);
									MotionEvent dragEvent = MotionEvent.obtain(0L,
											0L, MotionEvent.ACTION_DOWN, touchX
													- container.getWidth() / 2,
											touchY - container.getHeight() / 2,
											0);
									dragSlot.getView().dispatchTouchEvent(dragEvent);
									// hoverIndex becomes the last slot under the finger, and is
									// cleared when the finger leaves the slot it named.
									for (int i = 0; i < slots.length; i++) {
										if (slots[i] != null
												&& isPointInside(
														slots[i].getView(),
														touchX, touchY)) {
											hoverIndex = i;
										} else if (hoverIndex == i) {
											hoverIndex = -1;
										}
									}
								}
								break;
							}
						}
					}

					return consumed;
				}
			});
		}

		public View getNameView() {
			return nameView;
		}
	}

}

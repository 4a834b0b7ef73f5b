/*
 * Shows how the latest stored speed result rates against each app's thresholds, one app per page
 * of a swipeable card carousel, and drives the on-screen monster helper. onCreate loads the app
 * list from AppConfigLoader and feeds it to the inner FragmentStatePagerAdapter. It opens the page
 * named in the launching intent and fills the download, upload and ping circles through
 * updatePerformance, which runs again on every page change. The monster is attached to the root
 * view, then a ready listener uses stored preferences and the result count to decide whether to
 * bounce it and which dialog a click opens. Fragments report through onFragmentAttached so the
 * dialogs can reload the first performance fragment.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.model.performance.ThresholdSet;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.fragments.AppPerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.listeners.FragmentAttachListener;
import meteor.test.and.grade.internet.connection.speed.listeners.DialogActionListener;
import meteor.test.and.grade.internet.connection.speed.listeners.OnReadyListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.monster.DialogContent;
import meteor.test.and.grade.internet.connection.speed.monster.DialogView;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

public class AppPerformanceActivity extends AppCompatActivity
		implements FragmentAttachListener, DialogActionListener
{
  private static final String TAG = AppPerformanceActivity.class.getSimpleName();
  /**
   * App entries from AppConfigLoader. Null until onCreate loads them, so until then the adapter
   * reports zero pages and the page listener does nothing.
   */
  private List<AppRanking> performances = null;
  /**
   * Every page's circles and ratings are measured against this one result; updatePerformance and
   * each fragment read it without a null check.
   */
  private SpeedResult latestResult = null;
  private ViewPager viewPager = null;
  private PagerAdapter pagerAdapter = null;
  private Toolbar toolbar = null;
  
  private MonsterManager monsterManager = null;
  private MonsterDialog generalDialog = null;
  private MonsterDialog gradeDialog = null;
  private ViewGroup rootView = null;
  /**
   * Chooses what a monster click opens: true for the grade experience invitation, false for the
   * general info dialog. The ready listener sets it; joining, or opting out with the checkbox
   * ticked, clears it.
   */
  private boolean showingGradeDialog = false;
  /**
   * Only the first AppPerformanceFragment reported through onFragmentAttached is kept here; the
   * dialogs reload it and read its grade button.
   */
  private AppPerformanceFragment performanceFragment;
  /**
   * Created with the activity, so its delayed posts run on the thread that built the activity;
   * onStop removes the pending bounce.
   */
  private Handler handler = new Handler();
  
  private CircularTextView downloadValueView = null;
  private CircularTextView uploadValueView = null;
  private CircularTextView pingValueView = null;
  private Circle downloadCircle = null;
  private Circle uploadCircle = null;
  private Circle pingCircle = null;
  /**
   * -1 means the circle has no color yet, so the first updatePerformance sets the color at once
   * and later ones animate toward the new target. Only that first color is stored here.
   */
  private int downloadColor = -1;
  private int uploadColor = -1;
  private int pingColor = -1;
  
  /**
   * Posted with a 2000 ms delay to draw attention to the monster.
   */
  private Runnable bounceMonsterRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      MonsterManager.getInstance().bounce();
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Runs before super.onCreate and setContentView, the point by which a theme has to be in place
    // for the inflated layout.
    AppUtils.applyTheme(this);
    super.onCreate(savedInstanceState);
    
    // enable content transitions and postpone the enter transition for lollipop and higher
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      Window window = getWindow();
      // requestFeature has to come before setContentView, which throws otherwise. The postponed
      // enter transition is started again in the global layout listener below.
      window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
      supportPostponeEnterTransition();
    }
    setContentView(R.layout.activity_app_performance);
    setupToolbar();
    
    downloadValueView = (CircularTextView) findViewById(R.id.ctvDownload);
    downloadCircle = (Circle) findViewById(R.id.cDownload);
    uploadValueView = (CircularTextView) findViewById(R.id.ctvUpload);
    uploadCircle = (Circle) findViewById(R.id.cUpload);
    pingValueView = (CircularTextView) findViewById(R.id.ctvPing);
    pingCircle = (Circle) findViewById(R.id.cPing);
    
    downloadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.download));
    uploadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
    pingCircle.setLabel(Application.getAppContext().getResources().getString(R.string.ping));
    
    // Loaded before the adapter exists, because getItem hands this result to every fragment it
    // creates.
    latestResult = SpeedDatabase.getInstance().getLatest();
    viewPager = (ViewPager) findViewById(R.id.pager);
    pagerAdapter = new PerformancePagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }
      
      @Override
      public void onPageSelected(int position)
      {
        try
        {
          // The list can be empty or not yet loaded. An out-of-range position is logged instead of
          // crashing the activity.
          if (performances != null && !performances.isEmpty())
          {
            Logger.debug(TAG,
                "onPageSelected() called with: " + "position = [" + position + "]" +
                    performances.get(position).getName());
            AnalyticsTracker.INSTANCE
                .sendEvent("AppPerformanceActivity", "Scrolled to view performance",
                    performances.get(position).getName(), position);
            // Redraws the three circles for the newly selected app's thresholds.
            updatePerformance(position);
          }
        }
        catch (IndexOutOfBoundsException e)
        {
          Logger.logException(e);
        }
      }
      
      @Override
      public void onPageScrollStateChanged(int state) {}
    });
    
    setupPager();
    
    // load performances
    performances = AppConfigLoader.getResults(AppPerformanceActivity.this);
    // An offscreen limit equal to the page count keeps every page's fragment alive while swiping.
    // notifyDataSetChanged is needed because the adapter was attached while the list was still
    // null and reported zero pages.
    viewPager.setOffscreenPageLimit(performances.size());
    pagerAdapter.notifyDataSetChanged();
    
    // The explicit updatePerformance call covers the case where setCurrentItem reports no page
    // change, such as page 0 on a fresh pager.
    int initialPage = getInitialPage();
    viewPager.setCurrentItem(initialPage);
    updatePerformance(initialPage);
    
    rootView = (ViewGroup) findViewById(R.id.activity_app_performance);
    attachMonster(); // before the ready listener, which a later attach would drop
    
    // If the info dialog was never confirmed, the monster bounces after 2 s. Otherwise, unless the
    // info dialog is open, the grade invitation becomes the click target when it hasn't been
    // marked shown and at least two results exist.
    MonsterManager.getInstance().setOnReadyListener(new OnReadyListener()
    {
      @Override
      public void onReady()
      {
        
        if (!Preferences.getInstance().hasShown("pref_monster_dialog_app_performance"))
        {
          handler.postDelayed(bounceMonsterRunnable, 2000);
        }
        else
        {
          // see if the missed grade experience dialog needs to be shown,
          // but not while an info dialog is showing
          if (generalDialog != null && generalDialog.isShowing())
          {
            showingGradeDialog = false;
            return;
          }
          if (!Preferences.getInstance().hasShown("pref_monster_dialog_grade_experience") &&
              shouldShowGradeDialog())
          {
            showingGradeDialog = true;
            handler.postDelayed(bounceMonsterRunnable, 2000);
          }
          else
          {
            showingGradeDialog = false;
          }
        }
      }
    });
    
    // Starting the postponed transition only after the pager's first layout pass ensures the
    // shared element exists and is measured.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // delay shared element transition until the layout is drawn
      viewPager.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
          {
            @Override
            public void onGlobalLayout()
            {
              // Removed first because global layout fires on every layout pass, and the transition
              // must start only once.
              viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              {
                startPostponedEnterTransition();
              }
            }
          });
    }
  }
  
  /**
   * Counts stored results. A count of 1 gives false; a count of 2 or more gives true.
   */
  private boolean shouldShowGradeDialog()
  {
    return SpeedDatabase.getInstance().getCount() >= 2L;
  }
  
  /**
   * Rescales the three circles to the app at this position, resets their values and animates them
   * to the latest result. Each circle's color and rating text come from that app's rating of the
   * result. It needs performances loaded and latestResult non-null.
   */
  private void updatePerformance(int position)
  {
    
    AppConfig config = performances.get(position).getConfig();
    
    ThresholdSet thresholds = config.getThresholdSet();
    // Full scale is the AWESOME minimum divided by 1000. For example, a minimum download of 25000
    // gives a full-scale value of 25.
    float maxDownload = thresholds.getThreshold(Rating.AWESOME).getMinDownload() / 1000f;
    float maxUpload = thresholds.getThreshold(Rating.AWESOME).getMinUpload() / 1000f;
    // Ping is inverted, so lower is better. Its scale spans the POOR latency limit down to the
    // AWESOME one: POOR 500 and AWESOME 50 give a range of 450, with 50 marked as the awesome
    // edge.
    float minPing = thresholds.getThreshold(Rating.POOR).getMaxLatency();
    float maxPing = thresholds.getThreshold(Rating.AWESOME).getMaxLatency();
    pingCircle.setMaxValue(minPing - maxPing);
    pingCircle.setMaxAwesomePingValue(maxPing);
    
    // Resetting to empty makes each redraw animate from the low end instead of from the previous
    // app's value.
    downloadCircle.setValue(0);
    uploadCircle.setValue(0);
    // slowest value for the ping bar
    pingCircle.setValue(10000);
    
    // Each rating picks the circle's color from SpeedColors and also labels the matching value
    // view.
    Rating downloadRating = config.getDownloadRating(latestResult);
    int downloadTargetColor = SpeedColors.INSTANCE.getColor(downloadRating);
    Rating uploadRating = config.getUploadRating(latestResult);
    int uploadTargetColor = SpeedColors.INSTANCE.getColor(uploadRating);
    Rating pingRating = config.getLatencyRating(latestResult);
    int pingTargetColor = SpeedColors.INSTANCE.getColor(pingRating);
    
    // Places the download speed on the 0 to maxDownload scale computed above.
    AppUtils.setCircleValue(Application.getAppContext(), downloadCircle, maxDownload,
        latestResult.getDownloadSpeed(), true);
    // On the first call the color is set directly. Afterwards it fades to the new color over 300
    // ms. The same pattern repeats for upload and ping.
    if (downloadColor == -1)
    {
      downloadColor = downloadTargetColor;
      downloadCircle.setColor(downloadTargetColor);
    }
    else
    {
      downloadCircle.setColorChangeAnimationTime(300);
      downloadCircle.animateColor(downloadTargetColor);
    }
    downloadValueView.setPerformance(downloadRating);
    
    AppUtils.setCircleValue(Application.getAppContext(), uploadCircle, maxUpload,
        latestResult.getUploadSpeed(), true);
    if (uploadColor == -1)
    {
      uploadColor = uploadTargetColor;
      uploadCircle.setColor(uploadTargetColor);
    }
    else
    {
      uploadCircle.setColorChangeAnimationTime(300);
      uploadCircle.animateColor(uploadTargetColor);
    }
    uploadValueView.setPerformance(uploadRating);
    
    // Ping goes through animateValue on the latency scale set earlier, not through setCircleValue
    // like the speed circles.
    pingCircle.animateValue(latestResult.getLatency());
    if (pingColor == -1)
    {
      pingColor = pingTargetColor;
      pingCircle.setColor(pingTargetColor);
    }
    else
    {
      pingCircle.setColorChangeAnimationTime(300);
      pingCircle.animateColor(pingTargetColor);
    }
    pingValueView.setPerformance(pingRating);
  }
  
  /**
   * Cancels a pending bounce so it cannot fire after the activity is hidden. The monster is reset
   * only while it is attached to a parent view; onResume attaches it again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (handler != null)
    {
      handler.removeCallbacks(bounceMonsterRunnable);
    }
    if (monsterManager != null && monsterManager.getParentView() != null)
    {
      monsterManager.reset();
    }
  }
  
  /**
   * After the default back handling, the shared element return transition is requested only when
   * the pager still shows the page the activity opened on. From any other page only the default
   * handling runs.
   */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    int initialPage = getInitialPage();
    if (initialPage == viewPager.getCurrentItem())
    {
      supportFinishAfterTransition();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        // The toolbar's up arrow takes the same path as the back key.
        onBackPressed();
        return true;
        
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * With a preview width of 40 px, the pager gets 40 px of padding on each side and a page margin
   * of -80 px. Because padding is not clipped, neighbouring cards draw into the padded edges.
   */
  private void setupPager()
  {
    // the padding is the width of a card preview
    viewPager.setClipToPadding(false);
    int sidePadding = (int) getResources().getDimension(R.dimen.app_performance_card_preview_width);
    viewPager.setPadding(sidePadding, 0, sidePadding, 0);
    viewPager.setPageMargin(sidePadding * -2);
  }
  
  /**
   * Page index passed in the launching intent as "extra_item_nr", or 0 when absent. onBackPressed
   * compares against it too.
   */
  private int getInitialPage()
  {
    Intent intent = getIntent();
    return intent != null ? intent.getIntExtra("extra_item_nr", 0) : 0;
  }
  
  /**
   * Installs the toolbar as the action bar with an up arrow and a title. The arrow's home item is
   * handled in onOptionsItemSelected.
   */
  private void setupToolbar()
  {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setTitle(R.string.app_performance_title);
  }
  
  /**
   * Called by the monster manager once attachMonster has registered this activity as its action
   * listener.
   */
  @Override
  public void onMonsterClick()
  {
    if (showingGradeDialog)
    {
      showGradeExperienceDialog();
    }
    else
    {
      showGeneralInfoDialog();
    }
  }
  
  /**
   * Replaces the monster's ready listener, so the dialog is built when the monster is ready.
   * Pressing "Got it" marks the info dialog as shown, so later visits skip the bounce and may
   * offer the grade invitation instead.
   */
  private void showGeneralInfoDialog()
  {
    AnalyticsTracker.INSTANCE
        .sendEvent("AppPerformanceActivity", "Clicked monster", "show general info dialog", -1);
    MonsterManager.getInstance().setOnReadyListener(new OnReadyListener()
    {
      @Override
      public void onReady()
      {
        // Kept in a field so the ready listener in onCreate can check whether this dialog is open.
        generalDialog = MonsterDialog.getInstance();
        generalDialog
            .setPrimaryButton(getString(R.string.got_it), new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                Preferences.getInstance().markShown("pref_monster_dialog_app_performance");
                generalDialog.dismiss();
              }
            });
        generalDialog.showMessage(getString(R.string.monster_dialog_appperformance_title),
            getString(R.string.monster_dialog_appperformance_message));
      }
    });
  }
  
  /**
   * Offers the grade experience through the monster. Join enables it, stops the invitation,
   * reloads the kept fragment and then points the user at the grade button. Not interested always
   * disables it. Only with the checkbox ticked is the invitation marked shown and cleared;
   * otherwise the fragment is reloaded and the invitation stays.
   */
  private void showGradeExperienceDialog()
  {
    AnalyticsTracker.INSTANCE
        .sendEvent("AppPerformanceActivity", "Clicked monster", "show grade experience dialog", -1);
    MonsterManager.getInstance().setOnReadyListener(new OnReadyListener()
    {
      @Override
      public void onReady()
      {
        
        gradeDialog = MonsterDialog.getInstance();
        
        // The checkbox lives in this separately built view and is captured by the secondary
        // button's handler.
        View dialogView = new DialogView().getView();
        
        final CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.cbDontShowAgain);
        
        gradeDialog.setPrimaryButton(getString(R.string.meteor_grading_programme_dialog_join),
            new View.OnClickListener()
            {
              
              @Override
              public void onClick(View view)
              {
                Preferences.getInstance().setMeteoricExperienceEnabled(true);
                gradeDialog.dismiss();
                showingGradeDialog = false;
                if (performanceFragment != null)
                {
                  performanceFragment.reload();
                  // The adapter is notified after the fragment reloads so the pager redraws its
                  // pages.
                  viewPager.getAdapter().notifyDataSetChanged();
                  viewPager.destroyDrawingCache();
                }
                showGradeExperienceButton();
              }
            });
        gradeDialog.setSecondaryButton(
            getString(R.string.meteor_grading_programme_dialog_not_interested),
            new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                if (dontShowAgain.isChecked())
                {
                  Preferences.getInstance().markShown("pref_monster_dialog_grade_experience");
                  showingGradeDialog = false;
                }
                else if (performanceFragment != null)
                {
                  performanceFragment.reload();
                  viewPager.getAdapter().notifyDataSetChanged();
                  viewPager.destroyDrawingCache();
                }
                // Disables the experience whether or not the checkbox was ticked.
                Preferences.getInstance().setMeteoricExperienceEnabled(false);
                gradeDialog.dismiss();
              }
            });
        gradeDialog.showMessageWithView(getString(R.string.grade_experience_dialog_title),
            getString(R.string.meteor_grading_programme_dialog_explanation), dialogView);
      }
    });
  }
  
  /**
   * Follows a Join by pointing the monster's dialog at the current fragment's grade button. It
   * falls back to a plain message when the fragment has no button, and shows nothing when no
   * fragment was kept. Pressing "Got it" marks the grade invitation as shown.
   */
  private void showGradeExperienceButton()
  {
    AnalyticsTracker.INSTANCE
        .sendEvent("AppPerformanceActivity", "Clicked monster", "show grade experience dialog", -1);
    MonsterManager.getInstance().setOnReadyListener(new OnReadyListener()
    {
      @Override
      public void onReady()
      {
        gradeDialog = MonsterDialog.getInstance();
        gradeDialog
            .setPrimaryButton(getString(R.string.got_it), new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                Preferences.getInstance().markShown("pref_monster_dialog_grade_experience");
                gradeDialog.dismiss();
              }
            });
        if (performanceFragment != null)
        {
          Button button = performanceFragment.getGradeButton();
          if (button != null)
          {
            // The title and explanation are set as the button's tag before the button is passed to
            // showForAnchor.
            button.setTag(new DialogContent(getString(R.string.grade_experience_grade_this_app),
                getString(R.string.grade_experience_dialog_explanation)));
            gradeDialog.showForAnchor(button);
          }
          else
          {
            gradeDialog.showMessage(getString(R.string.grade_experience_grade_this_app),
                getString(R.string.grade_experience_dialog_explanation));
          }
        }
      }
    });
  }
  
  @Override
  public boolean onSupportNavigateUp()
  {
    // Up navigation finishes directly, without the shared element return transition that
    // onBackPressed may request.
    finish();
    return true;
  }
  
  /**
   * rootView is set in onCreate, so the monster is attached again on every resume, including the
   * first. This restores it after onStop's reset. The kept fragment is reloaded when preferences
   * ask for it.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    if (rootView != null)
    {
      attachMonster();
    }
    
    if (Preferences.getInstance().shouldReload())
    {
      if (performanceFragment != null)
      {
        performanceFragment.reload();
      }
    }
  }
  
  // keeps the first performance fragment that reports itself
  @Override
  public void onFragmentAttached(Fragment fragment)
  {
    // Null arguments and other fragment types are ignored.
    if (fragment != null)
    {
      if (fragment instanceof AppPerformanceFragment)
      {
        if (performanceFragment == null)
        {
          performanceFragment = (AppPerformanceFragment) fragment;
        }
      }
    }
  }
  
  /**
   * Builds a new AppPerformanceFragment for each page from the shared latest result, that app's
   * config and the page position. The count stays 0 while the list is null.
   */
  private class PerformancePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
  {
    public PerformancePagerAdapter(FragmentManager fm)
    {
      super(fm);
    }
    
    @Override
    public Fragment getItem(int position)
    {
      return AppPerformanceFragment
          .newInstance(latestResult, performances.get(position).getConfig(), position);
    }
    
    @Override
    public int getCount()
    {
      return performances == null ? 0 : performances.size();
    }
  }
  
  /**
   * Hooks the shared monster to this activity's root view and routes its clicks to onMonsterClick.
   * It needs rootView to be set.
   */
  public void attachMonster()
  {
    monsterManager = MonsterManager.getInstance();
    monsterManager.attach(rootView);
    monsterManager.setActionListener(this);
  }
}

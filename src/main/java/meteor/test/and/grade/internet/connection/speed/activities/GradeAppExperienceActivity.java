/*
 * Shows the app entries as a swipeable card carousel, one ExperienceFragment per app
 * configuration, opening at the page named in the launching intent. onCreate sets up the toolbar,
 * pager and adapter, then loads the list from AppConfigLoader and refreshes the adapter. Page
 * changes are only logged and sent to analytics. On resume, the toolbar height is measured once on
 * the first layout pass into a static field shared by every instance, and then onLayoutReady is
 * called.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.fragments.ExperienceFragment;
import meteor.test.and.grade.internet.connection.speed.listeners.DialogActionListener;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class GradeAppExperienceActivity extends AppCompatActivity implements DialogActionListener
{
  private static final String TAG = GradeAppExperienceActivity.class.getSimpleName();
  /**
   * Static, with -1 meaning not yet measured. Once set, later instances skip the layout listener
   * and call onLayoutReady straight away.
   */
  private static float toolbarHeight = -1;
  
  /**
   * Null until onCreate loads it, so the adapter reports zero pages before that.
   */
  private List<AppRanking> performances = null;
  private ViewPager viewPager = null;
  private PagerAdapter pagerAdapter = null;
  private Toolbar toolbar = null;
  
  private MonsterManager monsterManager = null;
  private MonsterDialog monsterDialog = null;
  private ViewGroup rootView = null;
  
  private Handler handler = new Handler();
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
    super.onCreate(savedInstanceState);
    
    // enable content transitions and postpone the enter transition for lollipop and higher
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      Window window = getWindow();
      // Must come before setContentView, which throws otherwise.
      window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
      supportPostponeEnterTransition();
    }
    setContentView(R.layout.activity_grade_app_experience);
    setupToolbar();
    
    viewPager = (ViewPager) findViewById(R.id.pager);
    pagerAdapter = new ExperiencePagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
      
      @Override
      public void onPageSelected(int position)
      {
        try
        {
          // Guards against a list that is empty or not yet loaded. Out-of-range positions are
          // logged instead of crashing.
          if (performances != null && !performances.isEmpty())
          {
            Logger.debug(TAG,
                "onPageSelected() called with: " + "position = [" + position + "]" +
                    performances.get(position).getName());
            AnalyticsTracker.INSTANCE
                .sendEvent("GradeAppExperienceActivity", "Scrolled to view performance",
                    performances.get(position).getName(), position);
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
    performances = AppConfigLoader.getResults(GradeAppExperienceActivity.this);
    // Keeps every page's fragment alive. The adapter is notified because it was attached while the
    // list was null and reported zero pages.
    viewPager.setOffscreenPageLimit(performances.size());
    pagerAdapter.notifyDataSetChanged();
    
    // Page index from the "extra_item_nr" intent extra, defaulting to 0.
    int initialPage = getInitialPage();
    viewPager.setCurrentItem(initialPage);
    
    // Set last in onCreate; onResume skips its work while this is null.
    rootView = (ViewGroup) findViewById(R.id.activity_app_experience);
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        return true;
        
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  private void setupPager()
  {
    // the padding is the width of a card preview
    viewPager.setClipToPadding(false);
    // A preview width of 40 px gives 40 px of side padding and a -80 px page margin, so
    // neighbouring cards draw into the unclipped padding.
    int sidePadding = (int) getResources().getDimension(R.dimen.app_performance_card_preview_width);
    viewPager.setPadding(sidePadding, 0, sidePadding, 0);
    viewPager.setPageMargin(sidePadding * -2);
  }
  
  private int getInitialPage()
  {
    Intent intent = getIntent();
    return intent != null ? intent.getIntExtra("extra_item_nr", 0) : 0;
  }
  
  private void setupToolbar()
  {
    // This layout uses its own toolbar id and a title specific to grading.
    toolbar = (Toolbar) findViewById(R.id.toolbarGradeExperience);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setTitle(R.string.toolbar_grade_app_experience);
  }
  
  @Override
  public void onMonsterClick()
  {
    hideMonsterDialog();
  }
  
  private void hideMonsterDialog()
  {
  }
  
  @Override
  public boolean onSupportNavigateUp()
  {
    finish();
    return true;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    if (rootView != null)
    {
      // The height is only known after layout, because getHeight returns 0 before the first layout
      // pass.
      if (toolbarHeight == -1)
      {
        rootView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
              @Override
              public void onGlobalLayout()
              {
                // Removed first so the measurement and the onLayoutReady call happen once, not on
                // every later layout pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                toolbarHeight = toolbar.getHeight();
                onLayoutReady();
              }
            });
      }
      else
      {
        onLayoutReady();
      }
    }
  }
  
  public void onLayoutReady()
  {
  }
  
  private class ExperiencePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
  {
    public ExperiencePagerAdapter(FragmentManager fm)
    {
      super(fm);
    }
    
    @Override
    public Fragment getItem(int position)
    {
      // Each page gets a new ExperienceFragment built from that app's config and the page
      // position.
      return ExperienceFragment.newInstance(performances.get(position).getConfig(), position);
    }
    
    @Override
    public int getCount()
    {
      // Zero pages until the list is loaded.
      return performances == null ? 0 : performances.size();
    }
  }
}

/*
 * Provides the shared setup of the app's screens. onCreate calls the subclass's setContentView
 * first, so the layout holding R.id.toolbar exists before the toolbar is looked up and made the
 * action bar. The up arrow is shown, and handled in onOptionsItemSelected, only while
 * isParentReachable is true. The parent is the first name in getParentClassNamesArray, resolved
 * against the package name. The base class reports no parent and an empty array, so a subclass
 * overrides both for up navigation to work.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view, makes the toolbar the action
 * bar with its title, and navigates up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen has a parent to navigate up to.
   */
  public static class ActivityHelper {

    /**
     * The parent is the first of the app's screens; that screen itself has none.
     */
    boolean isParentReachable(AndromoActivity activity, String themeName) {
      String[] classNames = activity.getParentClassNamesArray();
      if (classNames == null || classNames.length == 0) {
        return false;
      }
      // For example, package p with a first entry Main gives p.Main, and a screen whose class is
      // p.Main gets false.
      String parentName = activity.getPackageName() + "." + classNames[0];
      return !parentName.equals(activity.getClass().getName());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      // A layout without a toolbar view gives null, and the action bar steps are skipped.
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
      }
    }
  }

  /**
   * Sets the screen's layout.
   */
  protected abstract void setContentView();

  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    }
    else {
      setTitle(titleResId);
    }
  }

  /**
   * Ends the screen's own onCreateOptionsMenu once it has inflated its menu into the inflater's
   * menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Index 0 of the array is read only after isParentReachable is true, so an override must keep
    // that true only when the array has a first entry. CLEAR_TOP brings back an existing parent
    // instead of stacking a new one, and finish closes this screen.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      Intent parentIntent = new Intent();
      parentIntent.setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
      parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(parentIntent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called when an ad is to be loaded after the screen has started.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Called with the colours picked for the toolbar, -1 for none.
   */
  protected void onToolbarSwatchReady(int color, int alternateColor) {
  }

  protected boolean getHandleCustomWindowColor() {
    return true;
  }

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected boolean isParentReachable() {
    return false;
  }

  /**
   * The class names of the app's screens, relative to the package; the first is the parent.
   */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }
}

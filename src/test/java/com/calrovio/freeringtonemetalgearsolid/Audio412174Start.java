/*
 * Launches the screen through its full lifecycle and lets the services settle. It then prints the
 * action bar title and the title of each row to standard output.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and prints what its screen shows. Run by the README's start
 * command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio412174Start {

  @Test
  public void start() {
    Host host = new Host();
    Audio412174 screen = Robolectric.buildActivity(Audio412174.class).setup().get();
    // The list fills only after the services have run, so settle must come before the rows are
    // read.
    host.settle();
    System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
    for (String title : Host.rowTitles((RecyclerView)screen.findViewById(R.id.recycler))) {
      System.out.println("  " + title);
    }
  }
}

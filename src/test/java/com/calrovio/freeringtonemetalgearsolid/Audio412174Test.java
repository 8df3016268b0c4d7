/*
 * Checks that the screen opens with its title and that its list shows one row per entry of the
 * track titles array, in order.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio412174Test {

  @Test
  public void screenOpensWithItsTitleAndTheTracksOfTheArrays() {
    Host host = new Host();
    Audio412174 screen = Robolectric.buildActivity(Audio412174.class).setup().get();
    host.settle();

    // The title is compared as a string because the action bar returns a CharSequence.
    assertEquals("Ringtones", screen.getSupportActionBar().getTitle().toString());
    assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio412174_track_titles)),
     Host.rowTitles((RecyclerView)screen.findViewById(R.id.recycler)));
  }
}

/*
 * Prints the Audio246236 screen as seen through ScreenHost, once after opening and once after
 * tapping the first row. It prints the action bar title, each laid-out row's title and state, and
 * which of play and pause is shown. It also prints the title line, both time fields and the
 * service's playback state.
 */
package com.sylarel.schoolsounds;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app on the Robolectric host, prints the screen, taps the first row and prints it
 * again. Run with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StartApp {

    @Test
    public void start() {
        ScreenHost host = new ScreenHost();
        Audio246236 screen = host.open();
        print(host, screen);
        System.out.println("-- tap the first row --");
        // tapRow runs everything the tap started, so the second print shows the state the tap led
        // to.
        host.tapRow(0);
        print(host, screen);
    }

    private static void print(final ScreenHost host, final Audio246236 screen) {
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView rows = screen.playlistView;
        // getChildCount counts only rows the RecyclerView has laid out, so the h800dp qualifier on
        // the class lets more of the list be printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.item_title);
            TextView state = (TextView) rows.getChildAt(i).findViewById(R.id.item_state);
            System.out.println("  row " + i + ": " + title.getText() + " " + state.getText());
        }
        System.out.println("Play " + (host.shown(R.id.play) ? "shown" : "hidden")
                               + ", pause " + (host.shown(R.id.pause) ? "shown" : "hidden"));
        System.out.println("Title line: " + host.text(R.id.track_title));
        // The playback state is read from ScreenHost's AudioService, the instance the screen is
        // bound to.
        System.out.println("Time: " + host.text(R.id.time_current) + " / " + host.text(R.id.time_total)
                               + ", service " + host.audioService.getPlaybackState());
    }
}

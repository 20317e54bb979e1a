/*
 * Shows a list of the app's screens. onCreate turns each title resource into a string for a plain
 * ArrayAdapter, and a tap starts the screen at the same position. SCREENS and TITLES are parallel
 * arrays, so an entry added to one needs its partner at the same index in the other.
 */
package com.mivorio.dev455392.app946063;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the app's screens by title and opens the one tapped. */
public class Launcher extends ListActivity {
    static final Class<?>[] SCREENS = {
            Audio505245.class,
            Audio505253.class,
            Audio505255.class,
            Audio505264.class,
            Audio505270.class,
            Custompage839775.class,
    };
    static final int[] TITLES = {
            R.string.Audio505245_activity_title,
            R.string.Audio505253_activity_title,
            R.string.Audio505255_activity_title,
            R.string.Audio505264_activity_title,
            R.string.Audio505270_activity_title,
            R.string.Custompage839775_activity_title,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows come from TITLES, so every row position must also be a valid index into
        // SCREENS.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The list position indexes SCREENS directly: the sixth row (position 5) opens
        // Custompage839775.
        startActivity(new Intent(this, SCREENS[position]));
    }
}

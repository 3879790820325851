/*
 * Shows the titles of the three player screens in a list and starts the activity of whichever row
 * is tapped. SCREENS and the titles array are parallel: the list position picks both the title
 * shown and the class opened.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the three player screens by their titles and opens the one chosen.
 */
public class MainActivity extends ListActivity {

    /**
     * The order here must match the order of the titles in onCreate, because a row's position is
     * used directly as the index into this array.
     */
    static final Class<?>[] SCREENS = { Audio286060.class, Audio286066.class, Audio286067.class };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = {
                getString(R.string.Audio286060_activity_title),
                getString(R.string.Audio286066_activity_title),
                getString(R.string.Audio286067_activity_title)
        };
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position is the row tapped in the adapter built from the three titles, so it is always
        // 0, 1 or 2.
        startActivity(new Intent(this, SCREENS[position]));
    }
}

/*
 * Launches the app's launcher activity under Robolectric, then taps each item of its list in two
 * passes. Each tap opens the activity the tap started and lets the started services run. It then
 * prints that screen's title, its playlist rows and the playlist-manager broadcasts heard while it
 * opened. The launcher is found from the package's launch intent, not by name, and it must be a
 * ListActivity. Each screen is paused, stopped and destroyed, and the services started on the way
 * down are run, before the next item is tapped, so the second pass sees what the first left
 * behind.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command of the README, not a test: starts the app in Robolectric as a user would and
 * prints what each screen shows, on a first start and on a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The package manager resolves this package's launch intent, and its component gives the
        // launcher class, which is loaded by name.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its list adapter is
        // filled before it is read; the cast throws ClassCastException if the launcher is not a
        // ListActivity.
        ListActivity launcher = (ListActivity) Robolectric.buildActivity(launcherClass, launch).setup().get();
        ListView list = launcher.getListView();
        // Called once, before either pass.
        AppDriver.bindServices();
        for (int start = 1; start <= 2; start++) {
            System.out.println("== Start " + start + ": " + launcher.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("- " + list.getAdapter().getItem(i));
                // The shadow records the activity the click starts instead of launching it, and
                // getNextStartedActivity takes that intent off the queue.
                shadowOf(list).performItemClick(i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                Class<? extends Activity> screenClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                final StringBuilder broadcasts = new StringBuilder();
                // Keeps only the last dot-separated part of each action, so a.b.PLAYLIST_LOADED is
                // logged as " PLAYLIST_LOADED".
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        String action = broadcast.getAction();
                        broadcasts.append(' ').append(action.substring(action.lastIndexOf('.') + 1));
                    }
                };
                IntentFilter filter = new IntentFilter();
                // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
                // category too.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // The actions are prefixed with the screen's full class name, so only this
                // screen's playlist manager is heard.
                String prefix = screenClass.getName() + ".PlaylistManager.broadcast.";
                for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                    filter.addAction(prefix + action);
                }
                // Registered before the screen is built, because its playlist may load during
                // setup() or during the services run just after.
                LocalBroadcastManager.getInstance(launcher).registerReceiver(receiver, filter);
                ActivityController<? extends Activity> screen =
                        Robolectric.buildActivity(screenClass, intent).setup();
                AppDriver.runStartedServices();
                // Unregistered here, so broadcasts from the teardown below are not counted.
                LocalBroadcastManager.getInstance(launcher).unregisterReceiver(receiver);
                print(screen.get());
                System.out.println("    (playlist manager:" + broadcasts + ")");
                // The services started while the screen goes down run before the next row is
                // tapped.
                screen.pause().stop().destroy();
                AppDriver.runStartedServices();
            }
        }
    }

    /**
     * Prints the title, then one numbered line per row if the recycler has an adapter; a null
     * adapter prints the title only.
     */
    private static void print(Activity screen) {
        System.out.println("  " + screen.getTitle());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        for (int row = 0; adapter != null && row < adapter.getItemCount(); row++) {
            AudioItem item = (AudioItem) adapter.getItem(row);
            System.out.println("    " + (row + 1) + ". " + item.title + " - " + item.description);
        }
    }
}

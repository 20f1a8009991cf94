package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does: the launcher activity of the app's manifest, taken
 * through its lifecycle to resumed, then prints what the screen shows. Not part of the test suite;
 * run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // Bound before the activity is built, so its bindService calls get the services.
        AppHost host = new AppHost().bindScreen();
        Application app = host.app;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The playlist comes from the playlist manager's service
        host.runUntil(() -> list.getChildCount() > 0);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + launcher.getSimpleName() + ", title \"" + toolbar.getTitle() + "\"");
        System.out.println("Tracks:");
        // Reads the adapter's playlist directly rather than the rows drawn on screen.
        Playlist playlist = ((AudioItemListAdapter)list.getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++)
            System.out.println("  " + playlist.getItem(i).title + " - " + playlist.getItem(i).description);
        System.out.println("Now playing: \"" + ((TextView)activity.findViewById(R.id.track_title)).getText() + "\" "
            + ((TextView)activity.findViewById(R.id.time_current)).getText() + " / "
            + ((TextView)activity.findViewById(R.id.time_total)).getText());
        StringBuilder controls = new StringBuilder("Controls shown:");
        String[] names = {"play", "pause", "stop", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"};
        for (String name : names)
        {
            // An unknown name gives id 0, findViewById then returns null, and the control is not
            // listed.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", app.getPackageName()));
            if (view != null && view.getVisibility() == View.VISIBLE)
                controls.append(' ').append(name);
        }
        System.out.println(controls);
    }
}

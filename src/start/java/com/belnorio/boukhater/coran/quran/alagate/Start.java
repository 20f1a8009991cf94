package com.belnorio.boukhater.coran.quran.alagate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println("Tracks:");
        for (int i = 0; i < list.getChildCount(); i++)
        {
            ViewGroup row = (ViewGroup)list.getChildAt(i);
            System.out.println("  " + ((TextView)row.getChildAt(0)).getText() + " - " + ((TextView)row.getChildAt(1)).getText());
        }
        System.out.println("Now playing: \"" + ((TextView)activity.findViewById(R.id.track_title)).getText() + "\" "
            + ((TextView)activity.findViewById(R.id.time_current)).getText() + " / "
            + ((TextView)activity.findViewById(R.id.time_total)).getText());
        StringBuilder controls = new StringBuilder("Controls shown:");
        String[] names = {"play", "pause", "stop", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"};
        for (String name : names)
        {
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", app.getPackageName()));
            if (view != null && view.getVisibility() == View.VISIBLE)
                controls.append(' ').append(name);
        }
        System.out.println(controls);
    }
}

package com.belnorio.boukhater.coran.quran.alagate;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the content view, the layout's Toolbar as the action bar with an up
 * button when a parent screen is reachable, and the toolbar's colours handed to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Decides whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker
    {
        /**
         * A detail screen always has its list to go up to; another screen only when the parent
         * classes name a screen other than itself.
         */
        public boolean isReachable(final AndromoActivity activity, final String style)
        {
            // A detail screen is reachable without looking at the parent classes.
            if( activity.isDetailActivity() )
                return true;
            final String ownClassName = activity.getClass().getName();
            // An empty array, which is the default, gives false; only an entry naming a class
            // other than this screen's own makes a parent reachable.
            for( final String className : activity.getParentClassNamesArray() )
                if( !ownClassName.equals(activity.getPackageName() + "." + className) )
                    return true;
            return false;
        }
    }

    private Toolbar toolbar;

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before findViewById, so the layout's toolbar already exists when it is looked up.
        setContentView();
        // setStatusBarColor exists only from Lollipop (API 21); older devices keep the theme's
        // status bar.
        if( getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        // The toolbar is off by default, and then it stays null, so onPostCreate hands no colours
        // to the screen.
        if( isToolbarEnabled() )
        {
            toolbar = findViewById(R.id.toolbar);
            if( toolbar != null )
            {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if( actionBar != null )
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Once the screen's views are all there, hands it the toolbar's colour (-1 when it has no
     * plain colour) and -1 for the colour drawn on it, which the screen takes from its theme.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if( toolbar != null )
        {
            final Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
        }
        // Runs on every onPostCreate, with or without a toolbar, after the swatch is handed over.
        onDelayedAdLoad();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up acts as Back: it returns to the previous screen on the back stack and starts no
        // parent screen.
        onBackPressed();
        return true;
    }

    protected void setToolbarTitle(final int titleResId)
    {
        // Without a support action bar, the title goes to the window instead.
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    protected void onToolbarSwatchReady(final int toolbarPrimary, final int toolbarSecondary)
    {
    }

    /**
     * Called once the screen is set up, for the ad it shows.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The options menu of a screen that inflated its own items.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean inflated)
    {
        // True when either the superclass shows a menu or the caller inflated items of its own.
        return super.onCreateOptionsMenu(menu) || inflated;
    }

    /**
     * Whether the base colours the status bar from the theme.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return true;
    }

    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Class names (without the package) of the screens this one may go up to.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }
}

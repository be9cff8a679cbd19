/*
 * Base activity for the app's screens. onCreate has the subclass set its layout, then hides or
 * shows the action bar and its Up arrow from overridable hooks, and posts onDelayedAdLoad to run
 * after the whole onCreate chain. onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady and can also paint the window with it. Up either finishes a detail screen
 * or reopens the first parent class name with CLEAR_TOP. ParentChecker answers the same Up
 * question from outside, for a given navigation style.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through {@link #setContentView()} and
 * sets up the action bar from the screen's hooks; the other hooks are called once the screen is
 * built.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate of a subclass, so a subclass such as Audio144718 can look up
        // its views right after calling super.onCreate.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Hidden or not, the Up setting below is still applied to the bar.
            if (!isToolbarEnabled())
                actionBar.hide();
            // The hook is read once here; a value that changes later does not update the arrow.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // The screen's onCreate has finished by the time this runs.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Passes the toolbar's colour to the screen once its views exist. -1 as the swatch colour
     * means none was picked, so the screen takes the toolbar theme's text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Reads the colorPrimary attribute of the current theme through ThemeUtils.
        int primaryColor = ThemeUtils.colorAttr(this, R.attr.colorPrimary);
        onToolbarSwatchReady(primaryColor, -1);
        // Off by default; a subclass returning true also gets the primary colour as the window
        // background.
        if (getHandleCustomWindowColor())
            getWindow().getDecorView().setBackgroundColor(primaryColor);
    }

    /** Up goes back to a detail screen's list, or else to the first parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item but Home, or Home while Up is off, goes to the default handling.
        if (item.getItemId() != android.R.id.home || !isParentReachable())
            return super.onOptionsItemSelected(item);
        if (!isDetailActivity())
        {
            // Needs at least one parent class name: with the default empty array, index 0 throws
            // ArrayIndexOutOfBoundsException.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP closes the screens above an existing copy of the parent in the task
            // instead of stacking a second copy.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Both branches close this screen; a detail screen simply returns to whatever is beneath
        // it.
        finish();
        return true;
    }

    /** Ends the screens' menu set-up; hideMenu keeps the menu from showing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu)
    {
        // With hideMenu false, the result is whatever AppCompatActivity's onCreateOptionsMenu
        // returns.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called once the content is set and the screen's onCreate has finished. */
    public void onDelayedAdLoad()
    {
    }

    /** primaryColor is the toolbar's background, swatchColor the colour for text on it (-1: none). */
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor)
    {
    }

    /** Class names of the screens Up leads to, first one first. */
    public String[] getParentClassNamesArray()
    {
        // Empty by default, meaning no parent screen; Up then only works for a detail screen.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics()
    {
        // The simple class name, e.g. "Audio144718" for that screen.
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics()
    {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /** True when the window takes the toolbar colour as its background. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** True for a screen opened from a list, which Up simply closes. */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /** True when the action bar shows Up. */
    protected boolean isParentReachable()
    {
        return false;
    }

    /** False hides the action bar. */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Tells whether a screen has a screen to go up to. */
    public static class ParentChecker
    {
        /**
         * True when the activity is one of the app's screens and, in the "material" navigation
         * style (the one with an Up arrow), is a detail screen or names a parent screen.
         */
        public static boolean isParentReachable(Activity activity, String style)
        {
            // The style is checked first, and activities of any other type always answer false.
            // Unlike the instance hook, this derives reachability from the detail flag and the
            // parent names: with style "material", a screen with one parent name answers true even
            // when its own isParentReachable returns false.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity))
                return false;
            AndromoActivity screen = (AndromoActivity) activity;
            return screen.isDetailActivity() || screen.getParentClassNamesArray().length > 0;
        }
    }
}

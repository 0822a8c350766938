/*
 * Base activity for the app's screens. onCreate first calls the subclass's setContentView hook. If
 * isToolbarEnabled allows it and the layout has R.id.toolbar, it installs that toolbar as the
 * action bar, and shows the Up arrow only when isParentReachable agrees. An Up press finds the
 * parent by trying each name from getParentClassNamesArray with Class.forName, then relaunches
 * that activity and finishes this one. After creation, a runnable posted to the decor view calls
 * onDelayedAdLoad. The other methods are overridable hooks with neutral defaults.
 */
package com.ixlevan.usakentucky;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the layout through the {@link #setContentView()} hook, makes
 * the layout's toolbar the action bar and leads up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Checks whether the parent activity is reachable. */
    public static class ParentReachability {

        /** @return True if a class that the activity names as its parent exists. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.findParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook has to run before findViewById, because without a layout the toolbar lookup
        // finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // isParentReachable returns false here, so a subclass must override it to get an
                // Up arrow; onOptionsItemSelected checks the same method before handling Up.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posting defers the ad hook to a later turn of the main thread's message queue instead of
        // running it inside creation; the isFinishing check skips it when the activity was
        // finished in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the layout of the screen. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        // Both the action bar title and the activity title are set, so
        // getActivityTitleForAnalytics, which reads getTitle, sees the same text.
        setTitle(resId);
    }

    /** Finishes a subclass's menu: the menu shows when this returns true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, findParentClass());
            // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the back stack and
            // drops the screens above it, instead of stacking a new copy; finish then removes this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of all the parent activities. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    public void onDelayedAdLoad() {
    }

    /** Called with a colour for the toolbar and one for its text; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    private Class<?> findParentClass() {
        // Names are tried in order and the first class that loads wins; with the default empty
        // array the loop never runs and the result is null.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}

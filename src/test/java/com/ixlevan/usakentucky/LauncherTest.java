/*
 * Checks that the manifest has exactly one launcher activity, then builds that activity and checks
 * its title and station list. For each station class named in launcher_station_classes, the list
 * shows a title looked up by that class's simple name with "_activity_title" appended, in the same
 * order as the array.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startsThroughTheLauncherEntryAndListsTheStations() throws Exception {
        // Limited to this package so only the app's own launcher entry is found.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        // The class is found through the manifest rather than named, so the test follows whichever
        // activity is the launcher.
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup takes the activity through create, start and resume, so the action bar and list
        // are in place.
        AppCompatActivity activity = (AppCompatActivity) Robolectric
                .buildActivity(launcher, main.setClassName(RuntimeEnvironment.getApplication(),
                        launcher.getName())).setup().get();

        assertEquals(activity.getString(R.string.app_name),
                activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.station_list);
        String[] stations = activity.getResources().getStringArray(R.array.launcher_station_classes);
        assertEquals(stations.length, list.getAdapter().getCount());
        for (int i = 0; i < stations.length; i++) {
            Class<?> station = Class.forName(stations[i]);
            // The title resource name comes from the class's simple name, so every listed station
            // class needs a matching string resource.
            int title = activity.getResources().getIdentifier(
                    station.getSimpleName() + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), list.getAdapter().getItem(i));
        }
        assertNotNull(list);
    }
}

/*
 * Builds the station list from one string array of activity class names, shows each through a
 * title resource found by naming convention, and starts the tapped class by name.
 */
package com.ixlevan.usakentucky;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The parent of every station: lists the stations by their titles and opens the one tapped.
 */
public class LauncherActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] stationClasses;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_launcher);
        stationClasses = getResources().getStringArray(R.array.launcher_station_classes);
        String[] titles = new String[stationClasses.length];
        for (int i = 0; i < stationClasses.length; i++) {
            // Keeps the text after the last dot, so "a.b.RockActivity" gives "RockActivity"; a
            // name with no dot stays whole.
            String simpleName = stationClasses[i].substring(stationClasses[i].lastIndexOf('.') + 1);
            // Each class needs a string named <simple name>_activity_title; getIdentifier returns
            // 0 when there is none, and getString then throws.
            titles[i] = getString(getResources().getIdentifier(
                    simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows keep the array's order, so position indexes stationClasses directly.
        startActivity(new Intent().setClassName(this, stationClasses[position]));
    }
}

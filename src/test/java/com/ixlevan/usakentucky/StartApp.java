/*
 * Finds the launcher the way the system does, by resolving the package's MAIN/LAUNCHER intent,
 * then prints the station list and saves a screenshot. It then clicks the first station and builds
 * the activity that click asked for. Once that activity's playlist has rows, it prints them and
 * captures that screen too. The radio server is started and the station's streams registered
 * before the station screen is built, since that screen plays and lists the server's streams.
 */
package com.ixlevan.usakentucky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): starts the local radio server and runs the launcher under
 * Robolectric as the host would, prints what it lists, opens the first station and prints its
 * playlist, and writes screenshots of both screens to target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RadioTestSupport.startRadioServer();
        Application app = RuntimeEnvironment.getApplication();
        AppServices services = new AppServices(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher class is read from the package manager rather than named here, so the
        // command follows whichever activity the manifest marks as launcher.
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class),
                main.setClassName(app, launcher)).setup().get();

        System.out.println(activity.getTitle());
        ListView list = activity.findViewById(R.id.station_list);
        ListAdapter stations = list.getAdapter();
        for (int i = 0; i < stations.getCount(); i++) {
            System.out.println("  " + stations.getItem(i));
        }
        screenshot(activity, "launcher.png");
        // An empty list leaves no station to open; the launcher screenshot has already been
        // written.
        if (stations.getCount() == 0) {
            return;
        }

        shadowOf(list).performItemClick(0);
        // The click only records the intent it started; the station activity still has to be built
        // from that intent here.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> first =
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        // The station number is the class's simple name after its first five characters, e.g.
        // Radio100130 gives 100130; a class named any other way makes parseInt throw.
        RadioTestSupport.registerStreams(Integer.parseInt(first.getSimpleName().substring(5)));
        Activity station = Robolectric.buildActivity(first, opened).setup().get();
        RecyclerView playlist = station.findViewById(R.id.recycler);
        // The adapter may be set or filled after setup returns, so this waits for at least one row
        // before reading titles.
        services.waitUntil(() -> playlist.getAdapter() != null
                && playlist.getAdapter().getItemCount() > 0);
        // Runs whatever the main looper still has queued before the screen is printed and drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println(station.getTitle());
        PlaylistAdapter rows = (PlaylistAdapter) playlist.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            System.out.println("  " + rows.getItem(i).title + " - " + rows.getItem(i).uri);
        }
        screenshot(station, "station.png");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, so the window must already be laid out; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The folder comes from the screenshots system property and defaults to target, relative
        // to the working directory. It is not created here, so a missing folder makes
        // FileOutputStream fail.
        File file = new File(System.getProperty("screenshots", "target"), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}

/*
 * The start command (see README): does the host's part and no more. It starts the server
 * stand-in on 127.0.0.1, points the app at it, gives the host's GPS a fix, launches the manifest's
 * launcher activity in Robolectric, prints what the home screen shows and writes
 * target/home-screen.png. Run with: mvn -B test -Dtest=AppStarter
 */
package com.jaldetec.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStarter {

    @Test
    public void start() throws Exception {
        BackendStub backend = new BackendStub();
        backend.pointApp();
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2000);
        fix.setLongitude(106.8166);
        // Stamped with the current time so that it reads as a fresh fix to any code that checks a
        // fix's age.
        fix.setTime(System.currentTimeMillis());
        // Robolectric's location manager reports no fix until the provider is enabled and given a
        // last known location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The launcher comes from the manifest's launch intent, not a fixed class; with no
        // launcher activity this intent is null and the run fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Drives the activity through create, start and resume and attaches it to a window so that
        // its views get laid out.
        Activity home = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Robolectric's main looper is paused, so this advances its clock by six seconds and runs
        // tasks posted with delays up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        StringBuilder drivers = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10000; drivers.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Null entries and fragments without a view are skipped; the map is looked up by
            // resource id in each remaining fragment's child fragment manager.
            for (Fragment f : ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().getFragments()) {
                Fragment map = f == null || f.getView() == null ? null : f.getChildFragmentManager().findFragmentById(
                        app.getResources().getIdentifier("order_map_fragment", "id", app.getPackageName()));
                if (map instanceof SupportMapFragment) {
                    for (Marker marker : ((SupportMapFragment) map).getMap().getMarkers()) {
                        // Each marker adds a line such as "driver: <title> at -6.2, 106.8166".
                        drivers.append("\n  driver: ").append(marker.getTitle()).append(" at ")
                                .append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude);
                    }
                }
            }
        }

        View root = home.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) root.findViewById(app.getResources().getIdentifier("tool_bar", "id", app.getPackageName()));
        // Treats the first child of home_tabs as the row of tabs and each of its children as a
        // TextView; a child of any other type throws ClassCastException.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) root.findViewById(app.getResources().getIdentifier("home_tabs", "id", app.getPackageName()))).getChildAt(0);
        System.out.println("Home screen: " + toolbar.getTitle());
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("  tab: " + ((TextView) tabs.getChildAt(i)).getText());
        }
        System.out.println("  map markers:" + drivers);

        // Sized from the laid-out decor view: 360×640 dp at xhdpi's density of 2 gives 720×1280
        // pixels when the window fills the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
        // Stops the server at once, without waiting for exchanges still in progress.
        backend.stop();
    }
}

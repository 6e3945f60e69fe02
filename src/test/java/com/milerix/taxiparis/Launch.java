/*
 * Drives the app from its launcher activity the way a device would, against the backend
 * replacement, and dumps what ends up on screen. start() keeps its own list of live activities,
 * bottom to top. Each round idles the main looper, gives MainActivity a location when it is on
 * top, builds every activity the app asked to start and drops the finishing ones. After the
 * rounds, an optional push broadcast is sent, then print() writes out the top activity's view tree
 * and that tree is drawn into a PNG. idle() advances the simulated clock between these steps.
 */
package com.milerix.taxiparis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.MileRixManager;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.push.services.APPushReceiver;
import com.milerix.taxiparis.activities.MainActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The start command (mvn -Plaunch test): starts the backend replacement, points the app's local
 * configuration at it, starts the launcher activity and follows the activities it starts, as the
 * system would, gives the main screen a location fix as Play services would (-Dlat, -Dlng; a Paris
 * point by default), delivers a push with -Dpush=<text> as the push service would, then prints the
 * visible screen and saves it as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend().start();
        APLocalConfiguration configuration = MileRixManager.getInstance().getLocalConfiguration();
        // Both the app's host and the SDK's host are pointed at the backend replacement before any
        // activity exists, so the very first requests already go there.
        configuration.setSpecificHostForRequests(backend.url());
        configuration.setSpecificHostForSDKRequests(backend.url());
        Application application = RuntimeEnvironment.getApplication();

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        List<Activity> stack = new ArrayList<>();
        // The launcher is found from the package's launch intent rather than a fixed class. It is
        // then created, started, resumed and made visible, with that intent as its own.
        stack.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().visible().get());
        // 200 rounds of 100 ms of looper time give about 20 simulated seconds for screens to load
        // and hand over, plus roughly 2 real seconds from the sleeps.
        for (int round = 0; round < 200; round++) {
            idle();
            Activity top = stack.get(stack.size() - 1);
            // A fix is sent on every 20th round, so about every 2 simulated seconds, and only
            // while MainActivity is last in the list: rounds 0, 20, ..., 180 each send one if it
            // is on top.
            if (top instanceof MainActivity && round % 20 == 0) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                // -Dlat and -Dlng override the default point; a value that isn't a number makes
                // parseDouble throw and ends the run.
                fix.setLatitude(Double.parseDouble(System.getProperty("lat", "48.8566")));
                fix.setLongitude(Double.parseDouble(System.getProperty("lng", "2.3522")));
                ((MainActivity) top).onLocationChanged(fix);
            }
            // Each started intent that names a component becomes the new top activity; intents
            // with no component are skipped.
            for (Intent next : AppTestSupport.startedIntents()) {
                if (next.getComponent() != null) {
                    stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().visible().get());
                }
            }
            // Finishing activities leave the list, so its last entry stays the one that would be
            // visible.
            stack.removeIf(Activity::isFinishing);
        }
        String push = System.getProperty("push");
        if (push != null) {
            // As the push service would deliver a push (-Dpush=<text>, -Dpush.url=<link>).
            application.sendBroadcast(new Intent(APPushReceiver.ACTION_PUSH).setPackage(application.getPackageName())
                    .putExtra("sender", "apnl").putExtra("idPush", "1").putExtra("message", push)
                    .putExtra("url", System.getProperty("push.url", ""))
                    .putExtra("aps", new JSONObject().put("alert", push).toString()).putExtra("datas", "[]"));
            // Lets the receiver handle the broadcast before the notification manager is read.
            idle();
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("=== Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Activity visible = stack.get(stack.size() - 1);
        System.out.println("\n=== Activities (bottom to top): " + names(stack));
        System.out.println("=== Visible screen: " + visible.getClass().getName());
        print(visible.getWindow().getDecorView(), "");
        // A showing dialog sits over the screen, so its view tree is printed too; it is not drawn
        // into the PNG.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("=== Dialog on top:");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        }
        View root = visible.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved " + png.getAbsolutePath());
        // The backend is stopped only when every step above succeeded; an exception skips this
        // line.
        backend.stop();
    }

    private static void idle() throws InterruptedException {
        // Runs main-thread work due within the next 100 ms of simulated time; the short real sleep
        // leaves other threads, such as the backend's, time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(10);
    }

    private static String names(List<Activity> stack) {
        StringBuilder names = new StringBuilder();
        for (Activity activity : stack) {
            names.append(activity.getClass().getSimpleName()).append(' ');
        }
        return names.toString();
    }

    private static void print(View view, String indent) {
        // A view that isn't visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up; a view with no id has -1.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            // An id with no resource entry, such as one made at run time, throws here and prints
            // with no name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}

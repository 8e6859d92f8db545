/*
 * The host owns one controller per service class and records the last start id per class, plus a
 * start counter shared by all services. The constructor clears static singletons. launch then
 * creates bindable services and registers their binders before the activity starts. settle drains
 * the main looper, queued startService intents and IntentService loopers, and destroys services
 * that stopped themselves. It repeats until several rounds in a row find nothing to do. act and
 * show drive and print the screen between settles.
 */
package com.daldanor.hm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host: Robolectric plays Android. Run it by name, with the stub server of stubs/media
 * running: mvn -B test -Dtest=AppHost [-Dhost.activity=Audioplayer_1585926497_b67af570c7]
 * [-Dhost.actions="tap 0,hold 0"]. It launches the activity, runs the services that the app starts
 * or binds, takes the user's actions (tap N: click tile N; hold N: long-click it) and prints what
 * the screen shows after each step. The tests use its service part too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map keeps insertion order, so settle visits services in the order they were created.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Ids are unique across all classes and begin at 1.
     */
    private int startId;

    /**
     * A new process for each host: Robolectric keeps the app's classes, and so their static state,
     * from one test to the next.
     */
    public AppHost() {
        // Once mInstance is cleared, the next getInstance builds a fresh LocalBroadcastManager
        // with no receivers left over from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    @Test
    public void run() throws Exception {
        // Without host.activity, AudioplayerActivity is launched.
        String name = System.getProperty("host.activity", "AudioplayerActivity");
        Activity activity = launch(Class.forName("com.daldanor.hm." + name).asSubclass(Activity.class));
        show("start " + name, activity);
        // An empty host.actions yields one empty entry, which the length check skips. Any first
        // word other than "tap" means hold, so "press 2" long-clicks tile 2. Integer.parseInt
        // throws on a tile that isn't a number.
        for (String action : System.getProperty("host.actions", "").split(",")) {
            String[] words = action.trim().split(" ");
            if (words.length != 2) continue;
            act(activity, Integer.parseInt(words[1]), !words[0].equals("tap"));
            show(action.trim(), activity);
        }
    }

    /**
     * Launches the activity once MediaPlayer can prepare any file (the stand-in for the device)
     * and the app's bindable services are there: Robolectric hands a connection the binder that
     * was set before the bind.
     */
    Activity launch(Class<? extends Activity> activityClass) throws Exception {
        // Every data source reports a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<?> serviceClass = Class.forName(info.name);
            // A service whose onBind is inherited from an android. class is skipped before it is
            // created. FileDownloader, which extends IntentService without overriding onBind,
            // resolves to IntentService.onBind and is skipped.
            if (serviceClass.getMethod("onBind", Intent.class).getDeclaringClass().getName().startsWith("android.")) {
                continue;
            }
            Intent intent = new Intent(app, serviceClass);
            IBinder binder = service(serviceClass.asSubclass(Service.class)).onBind(intent);
            if (binder != null) {
                // Any later bindService for this component receives this binder.
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            } else {
                // A null binder means the service isn't bindable, so the instance is destroyed and
                // dropped. service() will build a fresh one if it is started later.
                services.remove(serviceClass).destroy();
            }
        }
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        // Settling here lets work started during the activity's creation finish before the first
        // show.
        settle();
        return activity;
    }

    /** The running instance of a service, created as Android creates it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate, so the service is ready before onBind or onStartCommand is
            // called.
            controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Hands a started service its intent, as startService does. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit, because its component's class name picks the service.
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(serviceClass);
        // The id is recorded before onStartCommand runs, so settle can tell whether a stopSelf id
        // refers to the latest start.
        lastStartIds.put(serviceClass, ++startId);
        // For an IntentService this only queues work on the service's own looper, which settle
        // idles later.
        services.get(serviceClass).withIntent(intent).startCommand(0, startId);
    }

    /**
     * Runs what the app set going until nothing is left: started services, IntentService work on
     * its own thread, the main looper, and other threads that post back to it.
     */
    void settle() throws Exception {
        // settle returns only after 8 quiet rounds in a row, each followed by a 40 ms sleep. That
        // gives at least 320 ms for other threads to post back.
        int quietRounds = 0;
        while (quietRounds < 8) {
            // busy is read before idle(), because idle() empties the queue.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // The loop works on a copy because it removes entries from the map.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    // Idling the IntentService's own looper runs the onHandleIntent calls queued
                    // there.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                int stopId = shadowOf(service).getStopSelfId();
                // A service is destroyed only if it stopped itself with id -1 or with the last id
                // it was started with. With starts 3 and 4 delivered, a stop id of 3 keeps it
                // alive, while 4 destroys it.
                if (shadowOf(service).isStoppedBySelf() && (stopId == -1 || stopId == lastStartIds.getOrDefault(entry.getKey(), -1))) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    busy = true;
                }
            }
            // Any activity in a round resets the count of quiet rounds.
            quietRounds = busy ? 0 : quietRounds + 1;
            Thread.sleep(busy ? 0 : 40);
        }
    }

    /** Clicks the grid's tile, or long-clicks it with hold, and runs what that sets going. */
    void act(Activity activity, int tile, boolean hold) throws Exception {
        // The click runs its listeners synchronously, and settle then finishes whatever they
        // started.
        if (hold) tiles(activity).get(tile).performLongClick(); else tiles(activity).get(tile).performClick();
        settle();
    }

    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        // Each tile must be a TextView.
        for (View tile : tiles(activity)) titles.add(((TextView) tile).getText().toString());
        return titles;
    }

    static List<View> tiles(Activity activity) {
        // This assumes the content's first child holds the status TextView at index 0 and the grid
        // at index 1. Only attached children are collected, so tile N is the Nth view on screen,
        // not adapter position N.
        RecyclerView grid = (RecyclerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) tiles.add(grid.getChildAt(i));
        return tiles;
    }

    static String statusLine(Activity activity) {
        return ((TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private void show(String step, Activity activity) {
        // The output starts like "== tap 0", then "status: …", then "tiles: [A] [B]".
        StringBuilder out = new StringBuilder("== " + step + "\nstatus: " + statusLine(activity) + "\ntiles:");
        for (String title : titles(activity)) out.append(" [").append(title).append(']');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // An AlertDialog prints its title, and any other dialog prints "progress".
            out.append("\ndialog: ").append(dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : "progress");
            if (dialog instanceof AlertDialog) {
                // The alert's view must be a TextView, and its extra lines are indented by two
                // spaces.
                out.append("\n  ").append(String.valueOf(((TextView) shadowOf((AlertDialog) dialog).getView()).getText()).replace("\n", "\n  "));
            }
        }
        // The latest toast is printed again in later steps until a newer one replaces it.
        if (ShadowToast.getTextOfLatestToast() != null) out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        Notification download = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        if (download != null) {
            // The download line prints title, text and progress over maximum, such as "512/1024".
            out.append("\ndownload notification: ").append(download.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ')
                    .append(download.extras.getCharSequence(Notification.EXTRA_TEXT)).append(' ')
                    .append(download.extras.getInt(Notification.EXTRA_PROGRESS)).append('/')
                    .append(download.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        ServiceController<? extends Service> player = services.get(AudioService.class);
        if (player != null && shadowOf(player.get()).getLastForegroundNotification() != null) {
            Notification playing = shadowOf(player.get()).getLastForegroundNotification();
            // MediaPlayer is read reflectively from the "player" field, and its data source and
            // shadow state are printed only when it exists.
            Object mediaPlayer = ReflectionHelpers.getField(player.get(), "player");
            out.append("\nAudioService plays: ").append(playing.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" (")
                    .append(playing.extras.getCharSequence(Notification.EXTRA_TEXT)).append(")");
            if (mediaPlayer != null) {
                out.append(' ').append((String) ReflectionHelpers.getField(shadowOf((android.media.MediaPlayer) mediaPlayer).getDataSource(), "dataSource"))
                        .append(' ').append(shadowOf((android.media.MediaPlayer) mediaPlayer).getState());
            }
        }
        System.out.println(out);
    }
}

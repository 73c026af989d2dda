/*
 * Drives the app under Robolectric the way a device would. The constructor registers a binder for
 * each service action the app binds to and gives every media source a fixed duration. launch then
 * starts the activity that the launcher intent names, and tapRow and click fire a view. Each of
 * these ends with settle, the shared pump. settle hands every queued startService intent to the
 * instance cached in services, idles background loopers, waits for the serial AsyncTask queue and
 * idles the main looper. It repeats while any of these found work.
 */
package com.drarevan.myapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

// The host's part under Robolectric: plays Android's service manager for the app's services and
// tells ShadowMediaPlayer what each track holds (every source: 5 s, bundled or served on 127.0.0.1).
class ServiceHost {
    final Application app;
    /**
     * Holds one instance per service class name, created on first use. Both the binder and every
     * onStartCommand come from that one object, so a service keeps its state across binds and
     * starts.
     */
    final Map<String, Service> services = new HashMap<>();

    ServiceHost(Application app) {
        this.app = app;
        // The second MediaInfo argument, 0, is the preparation delay, so a prepared player reports
        // ready without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both audio actions map to AudioService, so both binds reach the same AudioService
        // instance. These calls create the services before any activity starts.
        bindable("com.drarevan.myapp.audio.action.START", AudioService.class);
        bindable("com.drarevan.myapp.audio.action.PLAY", AudioService.class);
        bindable("com.drarevan.myapp.AudioCache.action.START", AudioCacheService.class);
    }

    // Starts the activity that the launcher intent names, as Android does, and lets its services run.
    ActivityController<? extends Audio538447> launch() {
        // Reads the launcher activity from the manifest. If that class does not extend
        // Audio538447, asSubclass throws ClassCastException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Audio538447> controller;
        try {
            // setup takes the activity through create, start, resume and visible. Services it
            // starts only run in the settle call that follows.
            controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Audio538447.class), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return controller;
    }

    // The user taps the list's row i, or a view of the screen
    void tapRow(Activity activity, int i) {
        row(activity, i).performClick();
        settle();
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static View row(Activity activity, int i) {
        // Returns child i of the recycler view's first child. getChildAt gives null when i is out
        // of range, and tapRow then throws NullPointerException.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    private void bindable(String action, Class<? extends Service> cls) {
        Intent intent = new Intent(action, null, app, cls);
        // onBind runs once, here, and its binder is what every later bindService for this intent
        // receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls.getName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate only; onStartCommand is called later by settle for each
                // started intent.
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, service);
        }
        // The cast is unchecked, so asking for the wrong service type throws ClassCastException in
        // the caller.
        return (T) service;
    }

    // Runs every started service, worker thread and main-looper task until nothing is left to do.
    void settle() {
        // Gives up after 20 seconds of wall time even if work remains, so a service that keeps
        // restarting itself cannot hang the test.
        long end = System.currentTimeMillis() + 20000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                // Every start is delivered with flags 0 and startId 1, whatever number of starts
                // came before.
                service(component.getClassName()).onStartCommand(intent, 0, 1);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only background loopers are idled here. The main looper is left for the end of
                // the pass so that results from this pass reach it.
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // wait for the AsyncTasks started so far: the serial queue passes each before this one
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            try {
                // If the queue is still busy after 20 s, await simply returns and the outer loop
                // tries again.
                drained.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Runs main-thread work such as AsyncTask results and posted broadcasts. Anything they
            // start marks the pass busy and forces another pass.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }
}

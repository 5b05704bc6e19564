package com.renvovik.jassbajwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Test host: plays the part of Android for the app under Robolectric. It starts a screen from its
 * launcher entry in the manifest, creates the services that the app binds, and runs every service
 * that the app starts, so that the app's own components work together as on a device.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
    private int startId;

    /** Makes a bind intent of this form reach a real instance of the service class. */
    AppHost bindable(Class<? extends Service> cls, Intent bindIntent) {
        // One instance per class, reused, so bindings and started intents for a class all reach
        // the same service.
        Service service = service(cls);
        // onBind runs once, here. The shadow then hands this binder to every bindService with a
        // matching intent.
        IBinder binder = service.onBind(bindIntent);
        // FilterComparison compares action, data, type, component and categories but not extras. A
        // start intent that differs only in extras is therefore taken for the bind.
        bindIntents.add(new Intent.FilterComparison(bindIntent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, cls), binder);
        return this;
    }

    /** Sets up the bindings that the screens and the playback service use. */
    AppHost withServices() {
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // The playback service is bound with this action, so the registered intent must carry it
        // to match.
        Intent start = new Intent("com.renvovik.jassbajwa.audio.action.START", null, app, AudioService.class);
        return bindable(AudioService.class, start);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /** Starts the launcher entry whose activity class has this simple name, as the home screen does. */
    ActivityController<Activity> launch(String simpleName) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            // Matching on the dot keeps a class whose name only ends in the same letters from
            // being taken.
            if (entry.activityInfo.name.endsWith("." + simpleName)) {
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<Activity> cls = (Class<Activity>) Class.forName(entry.activityInfo.name);
                // setup() takes the activity through create, start, resume and visible; settle
                // then lets the app run for 300 ms.
                ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError("no launcher entry for " + simpleName);
    }

    /** Starts the screen from its launcher entry and waits until its list shows its rows. */
    Activity open(String simpleName) throws Exception {
        return listed(launch(simpleName).get());
    }

    /** Waits until the screen's list shows its rows. */
    Activity listed(Activity screen) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        return screen;
    }

    /** Delivers every service start the app has asked for to its service, once each. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a bind with BIND_AUTO_CREATE as a start too: a bind is not a start.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId counts across all services, from 1.
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs started services, background work and the main looper until the condition holds (10 s at most). */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a pass that succeeds on the last
            // try still returns.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** Lets the app run for a short while, as a user waits. */
    void settle() throws Exception {
        // await always makes at least one pass, so settle runs started services and the main
        // looper at least once.
        final long until = System.currentTimeMillis() + 300;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }
}

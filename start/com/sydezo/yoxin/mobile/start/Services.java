package com.sydezo.yoxin.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the system's part for the app's services, which Robolectric records but does not run: each
 * started service is created once and handed every start intent, a stopped one is destroyed, and the
 * running ones are listed (with their manifest process) in ActivityManager.getRunningServices.
 * Robolectric also records each bindService intent as a started one: an intent without an action to a
 * service already running is taken for such a bind and not delivered again.
 * Broadcasts the services send reach their receivers through the main looper, as any other.
 */
public class Services {
  private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
  private int startId = 0;

  public Services() {
    // As on a device: unbindService does not call the connection's onServiceDisconnected.
    shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
  }

  /** Runs (on the main thread) every service start and stop the app asked for since the last call. */
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    boolean changed = false;
    for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
      if (controller != null) {
        controller.destroy();
        changed = true;
      }
    }
    for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
      ServiceController<? extends Service> controller = it.next();
      if (shadowOf(controller.get()).isStoppedBySelf()) {
        System.out.println("service stopped: " + controller.get().getClass().getSimpleName());
        controller.destroy();
        it.remove();
        changed = true;
      }
    }
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      ComponentName component = intent.getComponent();
      if (component == null || !component.getPackageName().equals(app.getPackageName())) continue;
      ServiceController<? extends Service> controller = running.get(component.getClassName());
      if (controller != null && intent.getAction() == null && !component.getClassName().equals(binding)) continue; // a bind (see above)
      binding = null;
      if (controller == null) {
        controller = Robolectric.buildService(serviceClass(component.getClassName()), intent).create();
        running.put(component.getClassName(), controller);
        changed = true;
      }
      controller.withIntent(intent).startCommand(0, ++startId);
    }
    if (changed) listRunning(app);
  }

  /** The service bound last: its next intent is the activity's start (or, without one, its bind, started harmlessly). */
  private String binding;

  /** Plays the system for an activity about to bind the service: runs it (if not running) and gives its binder to the binding. */
  public void bind(Class<? extends Service> serviceClass) {
    run();
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<? extends Service> controller = running.get(serviceClass.getName());
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass).create();
      running.put(serviceClass.getName(), controller);
      listRunning(app);
    }
    // each service's binder goes to the binds of its own intent
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
        new ComponentName(app, serviceClass), controller.get().onBind(new Intent(app, serviceClass)));
    binding = serviceClass.getName();
  }

  /** Destroys every running service (as the system does when the app ends). */
  public void stopAll() {
    for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) controller.destroy();
    running.clear();
    listRunning(RuntimeEnvironment.getApplication());
  }

  /** Lets the app run for about ms milliseconds: main looper and services. */
  public void pump(WebLayer web, long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      run();
      web.pump(5);
    } while (System.currentTimeMillis() < end);
    run();
  }

  /** As WebLayer.await, running the services meanwhile. */
  public JSONObject await(WebLayer web, String callbackId, long timeoutMs) throws JSONException {
    long end = System.currentTimeMillis() + timeoutMs;
    do {
      run();
      JSONObject answer = web.await(callbackId, 10);
      if (answer != null) return answer;
    } while (System.currentTimeMillis() < end);
    return null;
  }

  private void listRunning(Application app) {
    List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
    for (String name : running.keySet()) {
      ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
      info.service = new ComponentName(app, name);
      info.started = true;
      try {
        info.process = app.getPackageManager().getServiceInfo(info.service, 0).processName;
      } catch (PackageManager.NameNotFoundException e) {
        info.process = app.getPackageName();
      }
      list.add(info);
    }
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(String name) {
    try {
      return (Class<? extends Service>) Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}

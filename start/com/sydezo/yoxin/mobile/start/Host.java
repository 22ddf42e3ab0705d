package com.sydezo.yoxin.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydezo.uprtc.android.sdk.UAudioConstraints;
import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uprtc.android.sdk.service.UShareScreenService;
import app.call2.CameraSelector2;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;
import com.sydezo.yoxin.mobile.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.call.CallServer;
import stubs.providers.ContactsStandIn;
import stubs.push.PushPhone;
import stubs.push.PushServer;
import stubs.providers.DocumentsStandIn;
import stubs.providers.MediaStoreStandIn;

/**
 * The host's part, run by Start inside Robolectric: starts the app, posts each input line to the bridge,
 * prints each response and event, and opens the screens the app starts (texts printed, PNG saved).
 * A line is {"pluginId","methodName","options"}; {"wait":ms} lets the app run for a while. The phone's and
 * the user's part: {"answer":{"resultCode":-1,"data":"uri","uris":[uri..],"extras":{..}}} answers the newest
 * intent sent to another app for a result ("uris": several picks, as a ClipData); {"permissions":"allow"|"deny"}
 * the newest permission dialog; {"click":"view id name"} taps a view on the top screen, or in a float window;
 * {"back":true} presses Back; {"background":true} / {"foreground":true} leave the app (Home) and return to it;
 * {"notification":ID|"newest"} taps a notification (each one the app posts is printed, as is each float window);
 * {"intent":{"action","type","data","component","extras":{..},"streams":[uri..]}} is an intent another app sends
 * (resolved to this app's activity, or to "component" by name);
 * {"store":{key:value}} stores what the web layer stores (SharedPreferences "CapacitorStorage");
 * {"http":{"method","url","headers","body"}} is a request of the other side (another phone, a server's admin).
 * {"phone":"bob"} / {"peer":"bob"} is another member's phone (see Peer). {"picture":"name"} saves a picture of the
 * top screen with the float windows over it. ${pushPort}, ${pushAdmin}, ${callServer} in a line stand
 * for the stand-in servers' addresses, ${callId} for the call on screen.
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen (Robolectric's default is 320x470).
@Config(qualifiers = "w393dp-h851dp-xhdpi", shadows = {RecordingWebView.class, Device.PlatformGetBitmap.class, Device.RecordingMediaRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
  @Test
  public void run() throws Exception {
    String input = System.getProperty("start.input");
    phone();
    PushServer pushServer = new PushServer("YOUR_UPUSH_APP_ID", "YOUR_UPUSH_APP_SECRET");
    int[] push = pushServer.start();
    System.out.println("push server: address 127.0.0.1 port " + push[0] + " (gate and connector); admin API http://127.0.0.1:"
        + push[1] + " (POST /push, POST /revoke, GET /devices)");
    vars.put("${pushPort}", String.valueOf(push[0]));
    vars.put("${pushAdmin}", "http://127.0.0.1:" + push[1]);
    CallServer callServer = new CallServer("http://127.0.0.1:" + push[1]);
    callServer.addUser("alice", "Alice", "alice.png", "alice-token", "alice-refresh");
    callServer.addUser("bob", "Bob", "bob.png", "bob-token", "bob-refresh");
    callServer.addUser("carol", "Carol", "carol.png", "carol-token", "carol-refresh");
    callServer.addUser("dave", "Dave", "dave.png", "dave-token", "dave-refresh");
    vars.put("${callServer}", "http://127.0.0.1:" + callServer.start(0));
    System.out.println("call server: " + vars.get("${callServer}") + " (users alice, bob, carol, dave; access tokens alice-token, bob-token, ...)");
    main = WebLayer.startApp();
    WebLayer web = new WebLayer(main.get());
    System.out.println("app started: " + web.activity.getClass().getName());
    screens.add(web.activity);
    services.pump(web, 200);
    try (BufferedReader in = new BufferedReader(input == null
        ? new InputStreamReader(System.in) : new FileReader(input))) {
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        CallService.CallBinder callService = screens.get(screens.size() - 1) instanceof RTCMainActivity
            ? ((RTCMainActivity) screens.get(screens.size() - 1)).getCallService() : null;
        String callId = callService == null ? null : callService.getCallContext() != null
            ? callService.getCallContext().getCallId() : callService.getConvoContext().getCallId();
        if (callId != null) vars.put("${callId}", callId); // a failed call has none
        boolean videoCall = callService != null && callService.getCallContext() != null
            && Integer.valueOf(2).equals(callService.getCallContext().getCallKind());
        for (Map.Entry<String, String> v : vars.entrySet()) line = line.replace(v.getKey(), v.getValue());
        JSONObject call = new JSONObject(line);
        if (call.has("http")) {
          System.out.println("http " + http(call.getJSONObject("http")));
        } else if (call.has("phone") || call.has("peer")) {
          String userId = call.optString("phone", call.optString("peer"));
          Peer peer = peers.get(userId);
          if (peer == null) peers.put(userId, peer = new Peer(userId, push[0]));
          if (call.has("peer")) peer.join(vars.get("${callServer}"), vars.get("${callId}"), videoCall);
        } else if (call.has("picture")) {
          System.out.println("picture: " + savePicture(screens.get(screens.size() - 1), call.getString("picture")));
        } else if (call.has("wait")) {
          // in steps, so that screens the app closes meanwhile close then, as on the phone
          for (long left = call.getLong("wait"), step; left > 0; left -= step) {
            step = Math.min(left, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            services.pump(web, step);
            followScreens(web);
          }
        } else if (call.has("answer")) {
          answer(call.getJSONObject("answer"));
        } else if (call.has("click")) {
          Activity top = screens.get(screens.size() - 1);
          int id = top.getResources().getIdentifier(call.getString("click"), "id", top.getPackageName());
          View target = top.findViewById(id);
          // not on the screen: a float window's view; the tap lands on the window, whose touch listener takes the whole gesture
          if (target == null || !target.isShown()) for (View window : windows()) if (window.findViewById(id) != null) target = window;
          // a view without a click listener is tapped: the touch reaches what lies under it (a video's surface)
          if (target.hasOnClickListeners()) target.performClick();
          else tap(target);
        } else if (call.has("back")) {
          screens.get(screens.size() - 1).onBackPressed();
        } else if (call.has("background")) {
          // Home: the top screen and MainActivity are paused and stopped
          for (Activity screen : new Activity[] {screens.get(screens.size() - 1), main.get()}) {
            if (stopped.contains(screen)) continue;
            (screen == main.get() ? main : controllers.get(screen)).pause().stop();
            stopped.add(0, screen);
          }
          importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        } else if (call.has("foreground")) {
          // the user returns: MainActivity (below) and the top screen restart
          for (Activity screen : stopped) (screen == main.get() ? main : controllers.get(screen)).restart().start().resume();
          stopped.clear();
          importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        } else if (call.has("notification")) {
          tapNotification(call.get("notification"));
        } else if (call.has("intent")) {
          Intent intent = intent(call.getJSONObject("intent"));
          intent.setComponent(new ComponentName(web.activity, call.getJSONObject("intent").has("component")
              ? call.getJSONObject("intent").getString("component")
              : web.activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
          open(intent, null);
        } else if (call.has("permissions")) {
          // the user answers the newest permission dialog: "allow" or "deny"
          Intent dialog = out(true);
          String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
          int[] results = new int[names.length];
          boolean allow = "allow".equals(call.getString("permissions"));
          Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
          if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
          shadowOf(starters.remove(dialog)).receiveResult(dialog, Activity.RESULT_OK, new Intent()
              .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
              .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (call.has("proximity")) {
          // the proximity sensor reads this distance in cm (0 = something at the ear)
          SensorManager sensors = web.activity.getSystemService(SensorManager.class);
          shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
              sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[] {(float) call.getDouble("proximity")}).build());
        } else if (call.has("store")) {
          SharedPreferences.Editor editor = web.activity.getSharedPreferences("CapacitorStorage", 0).edit();
          for (Iterator<String> keys = call.getJSONObject("store").keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, call.getJSONObject("store").getString(key));
          }
          editor.commit();
        } else {
          String id = web.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
          if (call.getString("methodName").equals("addListener")) events.put(id, call.getJSONObject("options").getString("eventName"));
          System.out.println("-> " + id + " " + call.getString("pluginId") + "." + call.getString("methodName"));
          // An addListener call stays open (its answers are the events); a call that opened a screen
          // or another app is answered later.
          Application app = RuntimeEnvironment.getApplication();
          long end = System.currentTimeMillis() + (call.getString("methodName").equals("addListener") ? 200 : 10000);
          while (services.await(web, id, 20) == null && shadowOf(app).peekNextStartedActivity() == null
              && System.currentTimeMillis() < end) { }
        }
        services.pump(web, 100);
        print(web.received());
        followScreens(web);
      }
    }
  }

  /**
   * The phone before the app starts: stand-in providers (contacts, media store, documents), the external storage at
   * target/start/storage with Download/note.txt, a camera photo DCIM/Camera/photo.jpg in the media store, the contact
   * Li Lei (content://com.android.contacts/data/phones/1), a GPS fix, a proximity sensor, the SIM's number and a
   * playable notification sound.
   */
  private static void phone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
    File storage = new File("target/start/storage").getAbsoluteFile();
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    File note = new File(storage, "Download/note.txt");
    note.getParentFile().mkdirs();
    Files.writeString(note.toPath(), "hello");
    // The web layer keeps the signed-in user's (alice's) avatar files in files/alice/avatar.
    new File(app.getFilesDir(), "alice/avatar").mkdirs();
    ContentValues photo = new ContentValues();
    photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg");
    photo.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
    try (OutputStream out = app.getContentResolver().openOutputStream(
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo))) {
      Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.BLUE);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ContentValues contact = new ContentValues();
    contact.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Li Lei");
    contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "138 0013 8000");
    app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contact);
    LocationManager locations = app.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.25);
    fix.setLongitude(121.5);
    shadowOf(locations).simulateLocation(fix);
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+8613800138000");
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    // The phone plays any sound (a looping sound without media info stalls the looper for seconds).
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
        new ShadowMediaPlayer.MediaInfo(400, 0));
  }

  private final Services services = new Services();
  private final Map<String, String> events = new HashMap<>();
  private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
  private final Map<String, String> vars = new HashMap<>();
  private final List<Activity> stopped = new ArrayList<>();
  private final Set<String> shownNotifications = new HashSet<>();
  private final Set<View> shownWindows = new HashSet<>();

  /** A request the other side (another phone, a server's admin) sends: {"method","url","headers":{..},"body":{..}}. */
  private static String http(JSONObject request) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(request.getString("url")).openConnection();
    connection.setRequestMethod(request.optString("method", "GET"));
    JSONObject headers = request.optJSONObject("headers");
    for (Iterator<String> keys = headers == null ? null : headers.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      connection.setRequestProperty(key, headers.getString(key));
    }
    if (request.has("body")) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.get("body").toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    return connection.getResponseCode() + " " + (body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8));
  }

  /** Prints what the page receives: an answer, or an event under the name the page listens for. */
  private void print(List<JSONObject> messages) {
    for (JSONObject message : messages) {
      String event = events.get(message.optString("callbackId"));
      System.out.println(event == null ? "<- " + message : "<- event " + event + " " + message.opt("data"));
    }
  }
  private ActivityController<MainActivity> main;
  private final List<Activity> screens = new ArrayList<>();
  private final Map<Intent, Activity> starters = new HashMap<>();
  /** The intents sent to other apps and not answered yet, oldest first. */
  private final List<Intent> outs = new ArrayList<>();

  /** Takes the newest unanswered permission dialog, or else the newest other intent to another app. */
  private Intent out(boolean permissionDialog) {
    for (int i = outs.size() - 1; i >= 0; i--) {
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(outs.get(i).getAction()) == permissionDialog) return outs.remove(i);
    }
    throw new IllegalStateException("no intent to answer");
  }

  /** Opens each activity the app started, prints an intent to another app, returns the results of closed screens. */
  private void followScreens(WebLayer web) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    for (int changed = 1; changed > 0; ) {
      changed = 0;
      for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed++) {
        Activity starter = screens.get(screens.size() - 1);
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
          System.out.println("intent out: " + intent.toUri(0));
          starters.put(intent, starter);
          outs.add(intent);
        } else if (component.getClassName().equals(web.activity.getClass().getName())) {
          Intent delivered = new Intent(intent);
          // MainActivity is singleTask: the screens above it are cleared (finished and destroyed).
          while (screens.size() > 1) {
            Activity cleared = screens.remove(screens.size() - 1);
            cleared.finish();
            controllers.remove(cleared).pause().stop().destroy();
          }
          main.newIntent(delivered);
          System.out.println("screen: back to " + web.activity.getClass().getSimpleName());
        } else if (starter.getClass().getName().equals(component.getClassName())
            && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
          // single top: the screen on top gets the intent (a screen moved to the back comes to the front)
          controllers.get(starter).newIntent(intent);
          System.out.println("screen: back to " + starter.getClass().getSimpleName());
        } else {
          open(new Intent(intent).setComponent(component), starter);
          starters.put(intent, starter);
        }
      }
      for (int i = screens.size() - 1; i > 0; i--) {
        Activity screen = screens.get(i);
        if (!screen.isFinishing()) continue;
        screens.remove(i);
        // A finished screen is destroyed, as the system does (else a service it binds never stops).
        controllers.remove(screen).pause().stop().destroy();
        changed++;
        System.out.println("screen closed: " + screen.getClass().getSimpleName() + " result " + shadowOf(screen).getResultCode()
            + (shadowOf(screen).getResultIntent() == null ? "" : " " + shadowOf(screen).getResultIntent().toUri(0)));
        for (Map.Entry<Intent, Activity> e : starters.entrySet()) {
          if (e.getKey().getComponent() != null && e.getKey().getComponent().getClassName().equals(screen.getClass().getName())
              && screens.contains(e.getValue())) {
            shadowOf(e.getValue()).receiveResult(e.getKey(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            starters.remove(e.getKey());
            break;
          }
        }
      }
      services.pump(web, 100);
      print(web.received());
      showNew();
    }
  }

  /** Prints each notification and float window the app posted since the last call. */
  private void showNew() {
    Set<String> active = new HashSet<>();
    for (StatusBarNotification n : notifications()) {
      String text = "notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
      active.add(text);
      if (shownNotifications.add(text)) System.out.println(text);
    }
    for (Iterator<String> it = shownNotifications.iterator(); it.hasNext(); ) {
      String seen = it.next();
      if (!active.contains(seen)) {
        System.out.println(seen + " (cleared)");
        it.remove();
      }
    }
    for (View window : windows()) {
      if (!shownWindows.add(window)) continue;
      Object widget = shadowOf(window).getOnTouchListener();
      System.out.println("window: " + (widget == null ? window : widget).getClass().getSimpleName());
      printTexts(window);
    }
  }

  /** The app's process as the activity manager lists it: in the foreground, or cached once the user left. */
  private static void importance(int importance) {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
    process.importance = importance;
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
  }

  private static StatusBarNotification[] notifications() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
  }

  /** The windows the app added over other apps (the float windows), oldest first. */
  private static List<View> windows() {
    List<View> windows = new ArrayList<>();
    WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      if (view.getLayoutParams() instanceof WindowManager.LayoutParams
          && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        windows.add(view);
      }
    }
    return windows;
  }

  /** The user taps a view: a touch down and up at its centre. */
  private static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
  }

  /** The user taps a notification (its id, or "newest"): the system sends its content intent and, if so flagged, cancels it. */
  private static void tapNotification(Object notification) throws Exception {
    StatusBarNotification tapped = null;
    for (StatusBarNotification n : notifications()) {
      if ("newest".equals(notification) ? tapped == null || n.getPostTime() >= tapped.getPostTime()
          : String.valueOf(n.getId()).equals(String.valueOf(notification))) tapped = n;
    }
    tapped.getNotification().contentIntent.send();
    if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
      RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(tapped.getTag(), tapped.getId());
    }
  }

  private void open(Intent intent, Activity starter) throws Exception {
    Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    if (screen == RTCMainActivity.class) services.bind(CallService.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
    services.run();
    Activity activity = controller.start().postCreate(null).resume().visible().get();
    controllers.put(activity, controller);
    // The window manager shows the new window to the app (Robolectric leaves it hidden).
    activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    screens.add(activity);
    System.out.println("screen: " + screen.getSimpleName());
    printTexts(activity.getWindow().getDecorView());
    System.out.println("picture: " + savePicture(activity, screen.getSimpleName()));
  }

  /** Answers the newest intent sent to another app, as that app (a picker, a settings screen) would. */
  private void answer(JSONObject answer) throws Exception {
    // Settings' "display over other apps": an OK answer means the user switched it on.
    Intent lastOut = out(false);
    int resultCode = answer.optInt("resultCode", Activity.RESULT_OK);
    boolean ok = resultCode == Activity.RESULT_OK;
    if ("android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(lastOut.getAction()) && ok) ShadowSettings.setCanDrawOverlays(true);
    // The user allows the screen capture: the system runs the SDK's share service, which the app binds and starts.
    if (lastOut.filterEquals(RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager.class)
        .createScreenCaptureIntent()) && ok) {
      services.bind(UShareScreenService.class);
    }
    Intent data = answer.has("data") || answer.has("extras") || answer.has("uris") ? intent(answer) : null;
    JSONArray uris = answer.optJSONArray("uris");
    // several picks come as a ClipData, as a multi-select picker sends them
    for (int i = 0; uris != null && i < uris.length(); i++) {
      ClipData.Item item = new ClipData.Item(Uri.parse(uris.getString(i)));
      if (i == 0) data.setClipData(new ClipData(null, new String[0], item));
      else data.getClipData().addItem(item);
    }
    shadowOf(starters.remove(lastOut)).receiveResult(lastOut, resultCode, data);
  }

  private final Map<String, Peer> peers = new HashMap<>();

  /**
   * Another member's phone. {"phone":"bob"} logs it in to the push server (so the call server reaches it; it
   * prints the call signals it gets). {"peer":"bob"} answers the call on screen (${callId}) with bob's token and
   * joins the room it gets through the RTC engine stand-in, with the microphone (and the camera in a video call), as
   * bob's call service does.
   */
  private static final class Peer implements UPRTCClientHandler {
    final String userId;
    final Socket socket;
    UPRTCClient rtc;

    Peer(String userId, int pushPort) throws Exception {
      this.userId = userId;
      socket = PushPhone.login(pushPort, userId, m -> {
        if (m.has("message")) log("<- " + new JSONObject(m.getString("message")).optString("extra"));
      });
    }

    boolean video;

    void join(String callServer, String callId, boolean video) throws Exception {
      this.video = video;
      String answered = http(new JSONObject().put("method", "POST").put("url", callServer + "/call/" + callId + "/answer")
          .put("headers", new JSONObject().put("access-token", userId + "-token")));
      JSONObject reply = new JSONObject(answered.substring(answered.indexOf(' ') + 1)); // after the status code
      log("answer " + reply);
      if (reply.optJSONObject("data") == null) return;
      rtc = new UPRTCClient(RuntimeEnvironment.getApplication());
      rtc.setHandler(this);
      rtc.joinRoom(reply.getJSONObject("data").getString("serverUrl"), reply.getJSONObject("data").getString("roomId"), userId);
    }

    private void log(String what) {
      System.out.println("phone " + userId + " " + what);
    }

    public void onRoomJoined(int code) {
      log("joined the room: " + code);
      if (code == 0) rtc.openMic(new UAudioConstraints());
      // in a video call his phone opens the front camera too
      if (code == 0 && video) log("opens his camera: " + rtc.openCamera(RuntimeEnvironment.getApplication(),
          CameraSelector2.selectCamera(RuntimeEnvironment.getApplication(), true, 640, 360)).getDeviceType());
    }

    public void onRoomExited() {
      log("left the room");
    }

    public void onPeerJoined(String peerId) {
      log("sees " + peerId);
    }

    public void onPeerExited(String peerId) {
      log("sees " + peerId + " leave");
    }

    public void onPeerMediaJoined(UPRTCPeerTrack track) {
      log("gets " + track.getPeerId() + "'s " + track.getDeviceType());
    }

    public void onPeerMediaExited(UPRTCPeerTrack track) {
      log("loses " + track.getPeerId() + "'s " + track.getDeviceType());
    }

    public void onMessage(String message) {
      log("message " + message);
    }

    public void onMediaEnable(String mediaId) {
    }

    public void onMediaDisable() {
    }

    public void onPeerTotalNum(int total) {
    }

    public void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score) {
    }
  }

  private static Intent intent(JSONObject o) throws Exception {
    Intent intent = new Intent(o.optString("action", null));
    if (o.has("data") && o.has("type")) intent.setDataAndType(Uri.parse(o.getString("data")), o.getString("type"));
    else if (o.has("data")) intent.setData(Uri.parse(o.getString("data")));
    else if (o.has("type")) intent.setType(o.getString("type"));
    JSONObject extras = o.optJSONObject("extras");
    for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      intent.putExtra(key, extras.getString(key));
    }
    JSONArray streams = o.optJSONArray("streams");
    if (streams != null && streams.length() == 1 && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(streams.getString(0)));
    } else if (streams != null) {
      ArrayList<Uri> uris = new ArrayList<>();
      for (int i = 0; i < streams.length(); i++) uris.add(Uri.parse(streams.getString(i)));
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    return intent;
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }

  /** Draws the screen as the device shows it and saves it as target/screens/NAME.png. */
  public static File savePicture(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    // the float windows over it, at their place (gravity top and end)
    for (View window : windows()) {
      if (window.getVisibility() != View.VISIBLE) continue;
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
      canvas.save();
      canvas.translate(root.getWidth() - params.x - window.getWidth(), params.y);
      window.draw(canvas);
      canvas.restore();
    }
    File file = new File("target/screens/" + name + ".png");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}

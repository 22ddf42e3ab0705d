/*
 * Tests that content shared from another app reaches the page. share() resolves a send intent
 * through the package manager, checks that it lands on SysShareToSendMsgActivity, runs that
 * activity, and captures the intent it starts for MainActivity. That intent goes either to a
 * running MainActivity via newIntent or into building a fresh one. The page registers a
 * sysShareToSendMsg listener through the web layer, and events() collects the data of each message
 * carrying that listener's id. Gallery plays the sharing app, serving the files written in setup,
 * and assertCopies checks that they were copied into the external cache.
 */
package com.sydezo.uya.capacitor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.sydezo.yoxin.mobile.MainActivity;
import com.sydezo.yoxin.mobile.start.RecordingWebView;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.providers.StandInProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SysShareToSendMsgScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void galleryApp() throws Exception {
    // Setup writes a 3-byte PNG and a 5-byte text file, and registers Gallery under the authority
    // that uri() builds content URIs for.
    File dir = new File(app.getFilesDir(), "gallery");
    dir.mkdirs();
    Files.write(new File(dir, "photo.png").toPath(), new byte[] {1, 2, 3});
    Files.write(new File(dir, "notes.txt").toPath(), "notes".getBytes());
    Robolectric.buildContentProvider(Gallery.class).create("com.example.gallery");
  }

  @Test
  public void sharedTextAndFilesReachTheRunningPage() throws Exception {
    ActivityController<MainActivity> main = WebLayer.startApp();
    WebLayer web = new WebLayer(main.get());
    // The returned id is the callbackId that share events carry.
    String listener = web.post("UyaCommon", "addListener", new JSONObject().put("eventName", "sysShareToSendMsg"));

    main.newIntent(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")));
    // Plain text arrives as messageType 1 with the text itself and no files.
    assertEquals("[{\"messageType\":1,\"text\":\"hello\"}]", events(web, listener).toString());

    // A single image in EXTRA_STREAM arrives as messageType 2.
    main.newIntent(share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri("photo.png"))));
    List<JSONObject> events = events(web, listener);
    assertEquals(2, events.get(0).getInt("messageType"));
    assertCopies(events.get(0), "photo.png");

    // Several streams of mixed type arrive as messageType 5, with the files in the order shared.
    main.newIntent(share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uri("photo.png"), uri("notes.txt"))))));
    events = events(web, listener);
    assertEquals(5, events.get(0).getInt("messageType"));
    assertCopies(events.get(0), "photo.png", "notes.txt");
  }

  @Test
  public void shareIntoTheClosedAppReachesThePageWhenItListens() throws Exception {
    Intent toMain = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri("photo.png")));
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // MainActivity is created straight from the share intent, before any page listener exists.
    WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class, toMain).setup().get());
    String listener = web.post("UyaCommon", "addListener", new JSONObject().put("eventName", "sysShareToSendMsg"));
    List<JSONObject> events = events(web, listener);
    // The share made before the listener existed arrives exactly once, after the listener is
    // added.
    assertEquals(1, events.size());
    assertCopies(events.get(0), "photo.png");
  }

  /** Another app shares through the system: the intent goes to the activity the manifest offers for it. */
  private Intent share(Intent send) {
    // With flags 0, resolution goes through the manifest's intent filters, so this checks that the
    // filter matches the action and type.
    String target = app.getPackageManager().resolveActivity(send, 0).activityInfo.name;
    assertEquals(SysShareToSendMsgActivity.class.getName(), target);
    // The resolved class is set explicitly so Robolectric builds that activity; setup runs it
    // through resume, where it starts MainActivity.
    Robolectric.buildActivity(SysShareToSendMsgActivity.class, send.setClassName(app, target)).setup();
    Intent toMain = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    return toMain;
  }

  /** Each file arrives as a copy in the external cache, with its name and size. */
  private void assertCopies(JSONObject event, String... names) throws Exception {
    // The files field is a JSON string rather than an array, so it is parsed a second time.
    JSONArray files = new JSONArray(event.getString("files"));
    assertEquals(names.length, files.length());
    for (int i = 0; i < names.length; i++) {
      JSONObject file = files.getJSONObject(i);
      File original = new File(app.getFilesDir(), "gallery/" + names[i]);
      assertEquals(names[i], file.getString("fileName"));
      assertEquals(original.length(), file.getLong("fileSize"));
      // The copy's path is the external cache dir plus the display name, e.g. photo.png becomes
      // <external cache>/photo.png.
      assertEquals(new File(app.getExternalCacheDir(), names[i]).getPath(), file.getString("path"));
      assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(file.getString("path")).toPath()));
    }
  }

  private static List<JSONObject> events(WebLayer web, String listener) throws Exception {
    // Pumps 300 ms so delivery of the share finishes before the received messages are read.
    web.pump(300);
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject m : web.received()) {
      // Messages for other callbacks are skipped; only the event payload under data is kept.
      if (listener.equals(m.optString("callbackId"))) events.add(m.getJSONObject("data"));
    }
    return events;
  }

  private static Uri uri(String name) {
    return Uri.parse("content://com.example.gallery/" + name);
  }

  /** The sharing app's files under content:// URIs, with their display names and sizes. */
  public static class Gallery extends StandInProvider {
    private File file(Uri uri) {
      return new File(getContext().getFilesDir(), "gallery/" + uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      // One row holding the display name and byte length, which the app reports as fileName and
      // fileSize.
      cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The requested mode is ignored; files are always opened read-only.
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }
}

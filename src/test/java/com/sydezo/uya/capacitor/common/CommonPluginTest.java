/*
 * Calls UyaCommon plugin methods as the page would. A WebLayer posts JSON requests and waits for
 * answers matched by id, while Robolectric shadows and the content providers registered in setUp
 * act as the phone. post builds options from name/value pairs; result waits for the answer; call
 * combines the two; data asserts success and returns the data object; error asserts failure and
 * returns the message. When a method opens another screen, sent() picks up the started intent and
 * the test answers through receiveResult on the activity. The posted call resolves only after that
 * answer arrives.
 */
package com.sydezo.uya.capacitor.common;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.providers.ContactsStandIn;
import stubs.providers.DocumentsStandIn;
import stubs.providers.MediaStoreStandIn;

/** UyaCommon called through the bridge as the page calls it; Robolectric's shadows and stand-in providers play the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CommonPluginTest {
  /**
   * Kept so deviceStates can push a configuration change into the running activity.
   */
  private ActivityController<MainActivity> main;
  private WebLayer web;
  private Application app;
  /**
   * Every file a test writes lives under this root, and expected paths are built from it.
   */
  private File storage;

  @Before
  public void setUp() {
    // Providers are registered before the app starts, so its queries reach them.
    Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
    main = WebLayer.startApp();
    web = new WebLayer(main.get());
    app = RuntimeEnvironment.getApplication();
    storage = Environment.getExternalStorageDirectory();
  }

  @Test
  public void permissionsAreReadAndAsked() throws Exception {
    // With no permission granted yet, the state reads "prompt".
    assertEquals("prompt", data("checkLocationPermissions").getString("state"));
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    assertEquals("granted", data("checkLocationPermissions").getString("state"));

    String mic = post("requestAudioRecordPermission");
    answerPermissions(true);
    // request true marks that a dialog was actually shown.
    assertEquals("{\"state\":\"granted\",\"request\":true}", result(mic).getJSONObject("data").toString());
    assertEquals("granted", data("checkMicPermissions").getString("state"));

    String phone = post("requestReadPhoneNumbersPermission");
    answerPermissions(false);
    // A denial carries no request field.
    assertEquals("{\"state\":\"denied\"}", result(phone).getJSONObject("data").toString());

    String overlay = post("requestFloatWinPermission");
    Intent settings = sent();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    // The overlay call stays open while the settings screen is showing.
    assertNull("resolves only when the user comes back", web.await(overlay, 300));
    ShadowSettings.setCanDrawOverlays(true);
    // The result code is CANCELED, yet the state reads granted. The answer therefore comes from
    // canDrawOverlays, not from the result code.
    shadowOf(web.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertEquals("{\"state\":\"granted\",\"request\":true}", result(overlay).getJSONObject("data").toString());
    // Asked again with the permission already held, it answers at once with request false.
    assertEquals("{\"state\":\"granted\",\"request\":false}", data("requestFloatWinPermission").toString());
  }

  @Test
  public void currentPositionComesFromTheLocationManager() throws Exception {
    String asked = post("getCurrentPosition");
    answerPermissions(false);
    assertEquals("Location permission was denied", result(asked).getJSONObject("error").getString("message"));

    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    LocationManager locations = app.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // With both GPS and network providers disabled, the call fails with this message.
    assertEquals("No location provider is enabled", error("getCurrentPosition"));

    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    String id = post("getCurrentPosition");
    // Pumps for up to 5 s until a GPS listener exists, so the simulated fix is not sent before
    // anyone listens.
    for (long end = System.currentTimeMillis() + 5000; shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
        && System.currentTimeMillis() < end; ) web.pump(10);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.25);
    fix.setLongitude(121.5);
    shadowOf(locations).simulateLocation(fix);
    // The answer puts longitude first: 121.5 and 31.25 give "121.5,31.25".
    assertEquals("121.5,31.25", result(id).getJSONObject("data").getString("lngLatComma"));
  }

  @Test
  public void qrCodeImageDecodesBackToItsData() throws Exception {
    File logo = new File(storage, "logo.png");
    // A plain 20x20 image is used as the logo drawn into the code.
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", logo);
    File dest = new File(storage, "qr.png");
    data("createQrCode", "data", "uya:你好", "destPath", dest.getPath(), "height", 300, "imagePath", logo.getPath());
    BufferedImage image = ImageIO.read(dest);
    // A height of 300 also gives a width of 300, so the whole square is read back.
    assertEquals(300, image.getWidth());
    int[] pixels = image.getRGB(0, 0, 300, 300, null, 0, 300);
    // The utf-8 hint lets the non-ASCII part of the data decode back unchanged.
    assertEquals("uya:你好", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(300, 300, pixels))), Map.of(DecodeHintType.CHARACTER_SET, "utf-8")).getText());

    // Empty data produces no image and fails with a "No bitmap" message.
    assertTrue(error("createQrCode", "data", "", "destPath", dest.getPath()).startsWith("No bitmap"));
  }

  @Test
  public void dnsResolvesLocalhost() throws Exception {
    assertEquals("127.0.0.1", data("dnsResolve", "domain", "localhost").getString("ip"));
    assertEquals("127.0.0.1", data("localDnsResolve", "domain", "localhost").getString("ip"));
  }

  @Test
  public void imageInfoAndLatestPhoto() throws Exception {
    File jpg = new File(storage, "photo.jpg");
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
    ExifInterface exif = new ExifInterface(jpg.getPath());
    // Tags the 40x30 JPEG as rotated 90 degrees.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    JSONObject info = data("getImageInfo", "path", "file://" + jpg.getPath());
    // Width and height are reported as stored (40 and 30, not swapped), and the orientation is
    // reported in degrees.
    assertEquals(40, info.getInt("width"));
    assertEquals(30, info.getInt("height"));
    assertEquals(90, info.getInt("orientation"));
    assertEquals(jpg.length(), info.getLong("fileSize"));

    // With the media provider empty, the answer is an empty object.
    assertEquals("{}", data("getLatestPhoto").toString());
    ContentValues old = new ContentValues();
    old.put(MediaStore.MediaColumns.DISPLAY_NAME, "old.jpg");
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, old);
    // Moves the clock one hour, so the second insert is the newer one.
    ShadowSystemClock.advanceBy(1, TimeUnit.HOURS);
    ContentValues shot = new ContentValues();
    shot.put(MediaStore.MediaColumns.DISPLAY_NAME, "shot.jpg");
    shot.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
    // The path is storage plus the relative path plus the display name.
    assertEquals(new File(storage, "DCIM/Camera/shot.jpg").getPath(), data("getLatestPhoto").getString("filePath"));
    // An interval of 0 yields no photo.
    assertEquals("{}", data("getLatestPhoto", "interval", 0).toString());
  }

  @Test
  public void deviceStates() throws Exception {
    // Notifications are enabled by default in the shadow.
    assertTrue(data("hasSysNotificationPermission").getBoolean("enable"));
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertFalse(data("hasSysNotificationPermission").getBoolean("enable"));

    assertFalse(data("isIgnoringBatteryOptimizations").getBoolean("ignore"));
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertTrue(data("isIgnoringBatteryOptimizations").getBoolean("ignore"));

    assertFalse(data("isTablet").getBoolean("tablet"));
    RuntimeEnvironment.setQualifiers("+xlarge");
    // Adding the xlarge qualifier and applying the configuration change makes isTablet true.
    main.configurationChange(app.getResources().getConfiguration());
    assertTrue(data("isTablet").getBoolean("tablet"));
  }

  @Test
  public void md5OfTextAndFile() throws Exception {
    File file = write("Download/abc.txt", "abc");
    assertEquals("900150983cd24fb0d6963f7d28e17f72", data("md5sum", "value", "abc").getString("value"));
    // Hashing the text and hashing a file holding the same three bytes give the same digest.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", data("md5sum", "value", file.getPath(), "type", "file").getString("value"));
    // The error for a missing file names that file.
    assertTrue(error("md5sum", "value", file.getPath() + ".gone", "type", "file").contains("abc.txt.gone"));
  }

  @Test
  public void copiesFromPathAndFromContentUri() throws Exception {
    File src = write("Download/note.txt", "note");
    File dest = new File(storage, "copies/a/note.txt");
    // The destination's missing parent folders are created.
    data("nativeCopyFile", "srcPath", src.getPath(), "destPath", dest.getPath());
    assertEquals("note", Files.readString(dest.toPath()));
    File dest2 = new File(storage, "copies/b/note.txt");
    // A content URI source is read through the documents provider.
    data("nativeCopyFile", "srcPath", DocumentsStandIn.uriOf("Download/note.txt").toString(), "destPath", dest2.getPath());
    assertEquals("note", Files.readString(dest2.toPath()));

    assertTrue(error("nativeCopyFile", "srcPath", src.getPath() + ".gone", "destPath", dest.getPath()).contains("note.txt.gone"));
  }

  @Test
  public void systemScreensAreOpened() throws Exception {
    String pkg = "package:" + app.getPackageName();
    call("openAppSetting");
    assertIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg, sent());
    call("openBatteryManager");
    assertIntent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg, sent());
    call("openSysNotificationSetting");
    Intent channel = sent();
    // The channel settings screen carries no data, only the channel id extra.
    assertIntent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, null, channel);
    assertEquals("upush_high_channel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    call("openUrl", "url", "https://example.com/a");
    assertIntent(Intent.ACTION_VIEW, "https://example.com/a", sent());
    call("openGeo", "latitude", 31.25, "longitude", 121.5, "name", "Home");
    // Latitude 31.25, longitude 121.5 and name Home give q=31.25,121.5(Home) with zoom 16.
    assertIntent(Intent.ACTION_VIEW, "geo:0,0?q=31.25,121.5(Home)&z=16", sent());

    File note = write("Download/note.txt", "note");
    call("openFile", "filePath", note.getPath(), "mimeType", "");
    Intent view = sent();
    assertIntent(Intent.ACTION_VIEW, Uri.fromFile(note).toString(), view);
    // An empty mimeType is inferred from the .txt extension.
    assertEquals("text/plain", view.getType());
    call("openFile", "filePath", "Download", "mimeType", "resource/folder");
    // The folder mimeType opens a content picker instead of a viewer.
    assertIntent(Intent.ACTION_GET_CONTENT, null, sent());

    // Because package installs are not allowed, the APK first opens the unknown-sources settings.
    // After the return, the call succeeds and the install view goes out.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    String apk = post("openFile", "filePath", new File(storage, "app.apk").getPath(), "mimeType", "application/vnd.android.package-archive");
    Intent unknownSources = sent();
    assertIntent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg, unknownSources);
    shadowOf(web.activity).receiveResult(unknownSources, Activity.RESULT_OK, null);
    assertTrue(result(apk).getBoolean("success"));
    assertEquals("application/vnd.android.package-archive", sent().getType());
  }

  @Test
  public void pickedContactAndOwnNumber() throws Exception {
    ContentValues row = new ContentValues();
    row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
    row.put(Phone.DISPLAY_NAME, "Li Lei");
    row.put(Phone.NUMBER, "138 0013 8000");
    long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row));
    String pick = post("pickPhoneContact");
    Intent picker = sent();
    assertEquals(Intent.ACTION_PICK, picker.getAction());
    assertEquals(Phone.CONTENT_TYPE, picker.getType());
    // Answers the picker with the phone URI of the inserted row.
    shadowOf(web.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, id)));
    // The number is returned as stored, spaces included.
    assertEquals("138 0013 8000", result(pick).getJSONObject("data").getString("phone"));

    shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+8613800138000");
    // Without the permission, only the permission state is reported.
    assertEquals("{\"permission\":\"none\"}", data("readPhoneNum").toString());
    shadowOf(app).grantPermissions(READ_PHONE_NUMBERS);
    JSONObject own = data("readPhoneNum");
    // +8613800138000 is split into the country code +86 and the remaining digits.
    assertEquals("13800138000", own.getString("phoneNum"));
    assertEquals("+86", own.getString("countryCode"));
  }

  @Test
  public void soundSpeakerAndProximity() throws Exception {
    // Gives the default notification sound a 400 ms duration so the shadow player can play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(400, 0));
    data("playNotificationSound");
    // The vibrator runs for 300 ms.
    assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

    AudioManager audio = app.getSystemService(AudioManager.class);
    call("switchSpeaker", "loudspeaker", true);
    assertTrue(audio.isSpeakerphoneOn());
    // Turning the speaker on also switches the mode to in-communication.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    call("switchSpeaker", "loudspeaker", false);
    assertFalse(audio.isSpeakerphoneOn());

    SensorManager sensors = app.getSystemService(SensorManager.class);
    Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    shadowOf(sensors).addSensor(proximity);
    // The listener's call id is what event() matches incoming messages against.
    String listener = post("addListener", "eventName", "loudspeakerStatusChanged");
    call("startAudioPlayProximitySensor", "msgId", "m1");
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
    // A reading of 0 reports loudspeaker false along with the msgId passed at start.
    assertEquals("{\"loudspeaker\":false,\"msgId\":\"m1\"}", event(listener).toString());
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
    assertEquals("{\"loudspeaker\":true,\"msgId\":\"m1\"}", event(listener).toString());
    // A reading of 5 reports loudspeaker true and switches the speakerphone back on.
    assertTrue(audio.isSpeakerphoneOn());
    call("stopAudioPlayProximitySensor");
    // stop unregisters the sensor listener.
    assertTrue(shadowOf(sensors).getListeners().isEmpty());

    // A call's sensor is started again after a stop.
    AudioPlayProximitySensor again = new AudioPlayProximitySensor();
    again.start(app, true);
    again.stop();
    again.start(app, true);
    assertFalse(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void savesImagesToMediaStoreAndOtherFilesWhereTheUserPicks() throws Exception {
    File png = new File(storage, "Download/pic.png");
    png.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
    JSONObject media = data("saveToMediaStore", "filePath", png.getPath(), "fileName", "pic.png");
    assertEquals("image/png", media.getString("mimeType"));
    assertEquals("media", media.getString("location"));
    // The copy in the media store has the same bytes as the source.
    assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(media.getString("destPath")).toPath()));

    File pdf = write("Download/report.pdf", "%PDF-1.4");
    String save = post("saveToMediaStore", "filePath", pdf.getPath(), "fileName", "report.pdf");
    Intent create = sent();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("application/pdf", create.getType());
    assertEquals("report.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
    // The save answers only after the file has been written to the URI the user picked.
    assertNull("answers once the file is written", web.await(save, 300));
    shadowOf(web.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uriOf("Documents/report.pdf")));
    JSONObject document = result(save).getJSONObject("data");
    assertEquals("application/pdf", document.getString("mimeType"));
    assertEquals("file", document.getString("location"));
    // The bytes end up at the picked document's file under storage.
    assertEquals("%PDF-1.4", Files.readString(new File(storage, "Documents/report.pdf").toPath()));
    String cancelled = post("saveToMediaStore", "filePath", pdf.getPath(), "fileName", "report.pdf");
    shadowOf(web.activity).receiveResult(sent(), Activity.RESULT_CANCELED, null);
    // Cancelling the document picker fails with "user cancel".
    assertEquals("user cancel", result(cancelled).getJSONObject("error").getString("message"));

    // Advances the clock so that any entry the failed save added would count as newest. The check
    // below would then catch it.
    ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
    assertTrue(error("saveToMediaStore", "filePath", storage + "/Download/gone.png", "fileName", "gone.png").contains("gone.png"));
    // The latest photo is still the PNG saved earlier.
    assertEquals(media.getString("destPath"), data("getLatestPhoto").getString("filePath"));
  }

  @Test
  public void filePickerGivesNameAndSizeOfEachPick() throws Exception {
    write("Download/a.txt", "abc");
    write("Download/b.bin", "12345");
    String pick = post("startFilePicker");
    Intent picker = sent();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // The picker allows choosing more than one file.
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData picked = ClipData.newRawUri(null, DocumentsStandIn.uriOf("Download/a.txt"));
    picked.addItem(new ClipData.Item(DocumentsStandIn.uriOf("Download/b.bin")));
    Intent answer = new Intent();
    answer.setClipData(picked);
    shadowOf(web.activity).receiveResult(picker, Activity.RESULT_OK, answer);
    // results comes back as a JSON string inside data, so it is parsed a second time.
    JSONArray results = new JSONArray(result(pick).getJSONObject("data").getString("results"));
    assertEquals(2, results.length());
    assertEquals(DocumentsStandIn.uriOf("Download/a.txt").toString(), results.getJSONObject(0).getString("path"));
    assertEquals("a.txt", results.getJSONObject(0).getString("fileName"));
    // The sizes are the byte counts of the contents written: 3 and 5.
    assertEquals(3, results.getJSONObject(0).getLong("fileSize"));
    assertEquals("b.bin", results.getJSONObject(1).getString("fileName"));
    assertEquals(5, results.getJSONObject(1).getLong("fileSize"));
  }

  @Test
  public void navigationBarColourAndHiding() throws Exception {
    call("setBottomBarColor", "color", "#112233", "darkButtons", true);
    assertEquals(Color.parseColor("#112233"), web.activity.getWindow().getNavigationBarColor());
    call("setBarHide", "hide", true);
    // Hiding the bar makes it transparent, and showing it again restores the colour set before.
    assertEquals(Color.TRANSPARENT, web.activity.getWindow().getNavigationBarColor());
    call("setBarHide", "hide", false);
    assertEquals(Color.parseColor("#112233"), web.activity.getWindow().getNavigationBarColor());
    // A value that is not hex fails with this message.
    assertEquals("Invalid Hexadecimal color", error("setBottomBarColor", "color", "blue"));
  }

  // --- the web page's part

  private String post(String method, Object... options) throws Exception {
    JSONObject o = new JSONObject();
    // Options are name/value pairs: even indexes are keys and odd ones are values. An odd count
    // throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
    return web.post("UyaCommon", method, o);
  }

  private JSONObject result(String id) throws Exception {
    // Waits up to 10 s; no answer fails with the call's id.
    JSONObject answer = web.await(id, 10000);
    assertNotNull("no answer to " + id, answer);
    return answer;
  }

  private JSONObject call(String method, Object... options) throws Exception {
    return result(post(method, options));
  }

  private JSONObject data(String method, Object... options) throws Exception {
    JSONObject answer = call(method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // A missing data field becomes an empty object, which is why some tests compare with "{}".
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  private String error(String method, Object... options) throws Exception {
    JSONObject answer = call(method, options);
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private JSONObject event(String listenerId) throws Exception {
    // Pumps the page 10 ms between scans for up to 5 s, matching messages on callbackId.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; web.pump(10)) {
      for (JSONObject m : web.received()) if (listenerId.equals(m.optString("callbackId"))) return m.getJSONObject("data");
    }
    throw new AssertionError("no event for " + listenerId);
  }

  // --- the phone's part

  /** The next intent the app sent to another app. */
  private Intent sent() {
    // Polls the activities the app started, pumping between polls, for up to 5 s.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; web.pump(10)) {
      Intent intent = shadowOf(app).getNextStartedActivity();
      if (intent != null) {
        web.pump(50); // the app's thread finishes recording a start for a result
        return intent;
      }
    }
    throw new AssertionError("no intent went out");
  }

  /** The user answers the system's permission dialog, which the app opened for a result. */
  private void answerPermissions(boolean allow) {
    // The permission request arrives as a started intent like any other screen.
    Intent dialog = sent();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
    String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Grants in the shadow before the result is delivered, so the app's later checks read granted.
    if (allow) shadowOf(app).grantPermissions(names);
    shadowOf(web.activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  private File write(String path, String text) throws Exception {
    File file = new File(storage, path);
    // Creates parent folders and writes the text as UTF-8.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    return file;
  }

  private static void assertIntent(String action, String data, Intent intent) {
    assertEquals(action, intent.getAction());
    // Passing null expects an intent with no data.
    assertEquals(data, intent.getDataString());
  }
}

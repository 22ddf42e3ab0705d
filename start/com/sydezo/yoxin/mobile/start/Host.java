package com.sydezo.yoxin.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The host's part, run by Start inside Robolectric: starts the app, posts each input line to the bridge,
 * prints each response and event, and opens the screens the app starts (texts printed, PNG saved).
 * A line is {"pluginId","methodName","options"}; {"wait":ms} lets the app run for a while.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
  @Test
  public void run() throws Exception {
    String input = System.getProperty("start.input");
    WebLayer web = new WebLayer(WebLayer.startApp().get());
    System.out.println("app started: " + web.activity.getClass().getName());
    web.pump(200);
    try (BufferedReader in = new BufferedReader(input == null
        ? new InputStreamReader(System.in) : new FileReader(input))) {
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        JSONObject call = new JSONObject(line);
        if (call.has("wait")) {
          web.pump(call.getLong("wait"));
        } else {
          String id = web.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
          System.out.println("-> " + id + " " + call.getString("pluginId") + "." + call.getString("methodName"));
          web.await(id, 10000);
        }
        for (JSONObject message : web.received()) System.out.println("<- " + message);
        openStartedScreens();
      }
    }
  }

  /** Opens each activity the app started; prints an intent that goes to another app. */
  private static void openStartedScreens() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
        System.out.println("intent out: " + intent.toUri(0));
        continue;
      }
      Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
      System.out.println("screen: " + screen.getSimpleName());
      printTexts(activity.getWindow().getDecorView());
      System.out.println("picture: " + savePicture(activity, screen.getSimpleName()));
    }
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
    root.draw(new Canvas(bitmap));
    File file = new File("target/screens/" + name + ".png");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}

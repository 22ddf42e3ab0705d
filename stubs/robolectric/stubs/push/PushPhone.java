// Another user's phone on the push server stand-in (not a stand-in itself): the other side in the start and the tests.
package stubs.push;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class PushPhone {
  private PushPhone() {
  }

  /** What the phone does with each line the server sends it (on the phone's reader thread). */
  public interface Listener {
    void onLine(JSONObject line) throws Exception;
  }

  /** Logs the device "<userId>-phone" in on the server's port, binds userId, and hands on each line it receives. */
  public static Socket login(int port, String userId, Listener listener) throws IOException {
    Socket socket = new Socket("127.0.0.1", port);
    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    out.write(("{'cmd':'login','did':'" + userId + "-phone','pkg':'phone','appId':'YOUR_UPUSH_APP_ID','appKey':'YOUR_UPUSH_APP_SECRET',"
        + "'platform':'phone','locale':'en_US','pushToken':''}\n{'cmd':'bindUser','userId':'" + userId + "'}\n").replace('\'', '"'));
    out.flush();
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = in.readLine()) != null; ) listener.onLine(new JSONObject(line));
      } catch (Exception closed) {
      }
    });
    reader.setDaemon(true);
    reader.start();
    return socket;
  }
}

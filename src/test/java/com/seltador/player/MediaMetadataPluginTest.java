/*
 * Drives the MediaMetadata plugin end to end under Robolectric by posting JSON messages into the
 * Capacitor bridge and reading the replies the bridge sends back as evaluated JavaScript. A
 * loopback HTTP server thread answers with an audio stream carrying ICY metadata blocks, or a 404
 * for paths containing /missing. Each call uses a fresh callback id, and await polls the recorded
 * scripts for a reply with that id while idling the main looper so service and player callbacks
 * run. start maps bind requests to the real PlaybackService before the activity is set up.
 */
package com.seltador.player;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
  MediaMetadataPluginTest.ShadowServiceWorkerController.class,
  MediaMetadataPluginTest.RecordingWebView.class
})
public class MediaMetadataPluginTest {
  // Exact ICY text written into every metadata block; it is 62 bytes long, which fits the 80 bytes
  // one block holds.
  private static final String ICY_BLOCK = "StreamTitle='Artist - Song';StreamUrl='http://127.0.0.1/song';";
  private ServerSocket server;
  private ServiceController<PlaybackService> service;
  private ActivityController<MainActivity> activity;
  private MessageHandler bridge;
  // Each post takes the next value as its callback id so replies can be told apart.
  private int callbacks;

  @Before
  public void start() throws Exception {
    // Port 0 picks any free port and binding to loopback lets url() use 127.0.0.1.
    server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    // Daemon, so the serving thread cannot keep the test JVM alive.
    Thread stream = new Thread(this::serve);
    stream.setDaemon(true);
    stream.start();
    // scripts is static, so replies left over from an earlier test are dropped.
    RecordingWebView.scripts.clear();
    // Sets the WebView package that ShadowWebView reports while the bridge builds its WebView.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);

    Application app = RuntimeEnvironment.getApplication();
    // The MediaSessionService action makes onBind return the session binder that a controller
    // expects.
    Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService.class);
    service = Robolectric.buildService(PlaybackService.class, intent).create();
    // Robolectric does not bind services by itself; this answers a bind with this intent using the
    // created service's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      intent, new ComponentName(app, PlaybackService.class), service.get().onBind(intent));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    WebView webView = activity.get().getBridge().getWebView();
    // The bridge exposes its message handler to JavaScript as androidBridge, and the tests post to
    // it as the web page would.
    bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  @After
  public void stop() throws Exception {
    // Closing the server last makes accept fail and ends the serve loop.
    activity.destroy();
    service.destroy();
    server.close();
  }

  @Test
  public void startConnectsThePluginToThePlaybackService() throws Exception {
    JSONObject state = call("getState", "{}");
    assertEquals("idle", state.getString("playbackStateName"));
    assertFalse(state.has("url"));
  }

  @Test
  public void playStartsAStreamAndReplacesTheMetadataOfTheSameUrl() throws Exception {
    String events = listen("playbackStateChanged");
    JSONObject state = call("play", "{url:'" + url("stream") + "',station:'Radio',title:'Song',artist:'Band'}");
    assertEquals("Song", state.getString("title"));
    assertEquals("Band", state.getString("artist"));
    await(events, "\"playbackStateName\":\"ready\"");
    state = call("getState", "{}");
    assertTrue(state.getBoolean("playing"));
    assertEquals(url("stream"), state.getString("url"));

    // Spaces around the same URL are trimmed, so the item keeps its ready state, and an omitted
    // artist falls back to "Sample Station Player".
    state = call("play", "{url:' " + url("stream") + " ',title:'Next'}");
    assertEquals("ready", state.getString("playbackStateName"));
    assertEquals("Next", state.getString("title"));
    assertEquals("Sample Station Player", state.getString("artist"));
    // A blank url yields an error reply, and await returns that error object.
    assertEquals("Missing url", call("play", "{url:' '}").getString("message"));
  }

  @Test
  public void pauseStopsPlayback() throws Exception {
    playStream();
    assertFalse(call("pause", "{}").getBoolean("playing"));
  }

  @Test
  public void setVolumeClampsAndMutes() throws Exception {
    assertEquals(0.3, call("setVolume", "{volume:0.3}").getDouble("volume"), 1e-6);
    // 4 is clamped to 1, a missing volume gives 0.85, and muted reports 0 whatever volume is
    // passed.
    assertEquals(1, call("setVolume", "{volume:4}").getDouble("volume"), 1e-6);
    assertEquals(0.85, call("setVolume", "{}").getDouble("volume"), 1e-6);
    assertEquals(0, call("setVolume", "{volume:0.5,muted:true}").getDouble("volume"), 1e-6);
  }

  @Test
  public void updateReplacesTheMetadataOfTheLoadedItemOnly() throws Exception {
    // With nothing loaded, update returns state without a title.
    assertFalse(call("update", "{title:'None'}").has("title"));
    call("play", "{url:'" + url("stream") + "'}");
    JSONObject state = call("update", "{title:'Other',artist:'Singer'}");
    assertEquals("Other", state.getString("title"));
    assertEquals("Singer", state.getString("artist"));
  }

  @Test
  public void clearStopsAndEmptiesThePlayer() throws Exception {
    playStream();
    JSONObject state = call("clear", "{}");
    assertEquals("idle", state.getString("playbackStateName"));
    assertFalse(state.has("url"));
  }

  @Test
  public void aFailingStreamSendsPlaybackError() throws Exception {
    String errors = listen("playbackError");
    call("play", "{url:'" + url("missing") + "'}");
    // An empty match text accepts the first reply with this listener's id.
    JSONObject error = await(errors, "");
    // The 404 from the server is reported as a bad HTTP status.
    assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("errorCodeName"));
    assertTrue(call("getState", "{}").getBoolean("hasError"));
  }

  @Test
  public void icyMetadataOfTheStreamSendsStreamMetadataChanged() throws Exception {
    String events = listen("streamMetadataChanged");
    call("play", "{url:'" + url("stream") + "'}");
    JSONObject metadata = await(events, "");
    assertEquals("Artist - Song", metadata.getString("title"));
    assertEquals("http://127.0.0.1/song", metadata.getString("metadataUrl"));
    assertEquals(ICY_BLOCK, metadata.getString("raw"));
    assertEquals(url("stream"), metadata.getString("url"));
  }

  @Test
  public void theServiceShowsItsNotificationWithTheAppIcon() throws Exception {
    playStream();
    // The notification exists only once playback has made the service foreground, which is why
    // playStream waits for isPlaying.
    int icon = shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId();
    assertEquals(R.drawable.ic_stat_radio, icon);
  }

  private void playStream() throws Exception {
    String events = listen("playbackStateChanged");
    call("play", "{url:'" + url("stream") + "'}");
    // Returns only after a state event reports isPlaying true, not just the reply to play.
    await(events, "\"isPlaying\":true");
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getLocalPort() + "/" + path;
  }

  private String listen(String eventName) {
    return post("addListener", "{eventName:'" + eventName + "'}");
  }

  private JSONObject call(String method, String options) throws Exception {
    return await(post(method, options), "");
  }

  private String post(String method, String options) {
    String id = String.valueOf(++callbacks);
    // Single quotes are turned into double quotes to form JSON, so option values must not contain
    // single quotes.
    bridge.postMessage(("{callbackId:'" + id + "',pluginId:'MediaMetadata',methodName:'" + method
      + "',options:" + options + "}").replace('\'', '"'));
    return id;
  }

  private JSONObject await(String callbackId, String text) throws Exception {
    // Each round advances the main looper 20 ms and sleeps 2 ms so the server and player threads
    // progress; 500 rounds allow 10 s of looper time.
    for (int step = 0; step < 500; step++) {
      for (String script : RecordingWebView.scripts) {
        if (!script.contains("\"callbackId\":\"" + callbackId + "\"") || !script.contains(text)) continue;
        // Removing the matched script keeps a later await with the same id from taking it again;
        // CopyOnWriteArrayList allows removal while iterating.
        RecordingWebView.scripts.remove(script);
        // The reply is a JavaScript call whose argument, between the first ( and the last ), is
        // the JSON result.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        return answer.getJSONObject(answer.getBoolean("success") ? "data" : "error");
      }
      ShadowLooper.idleMainLooper(20, MILLISECONDS);
      Thread.sleep(2);
    }
    throw new AssertionError("No answer to " + callbackId + " with " + text);
  }

  private void serve() {
    // Ten 417-byte frames, each starting with the same 4-byte header and otherwise zero; 10 × 417
    // = 4170 matches icy-metaint.
    byte[] audio = new byte[4170];
    for (int frame = 0; frame < audio.length; frame += 417) {
      System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 0, audio, frame, 4);
    }
    byte[] metadata = new byte[81];
    // Length byte 5 announces 5 × 16 = 80 metadata bytes, filling the 81-byte array; the 62 bytes
    // of ICY_BLOCK are followed by zero padding.
    metadata[0] = 5;
    System.arraycopy(ICY_BLOCK.getBytes(ISO_8859_1), 0, metadata, 1, ICY_BLOCK.length());
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
        boolean missing = request.readLine().contains("/missing");
        // Only the request line decides the reply; headers are read up to the blank line and
        // ignored.
        while (!request.readLine().isEmpty()) {}
        OutputStream response = socket.getOutputStream();
        if (missing) {
          response.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(ISO_8859_1));
          // continue still closes the socket through try-with-resources.
          continue;
        }
        // icy-metaint tells the client a metadata block follows every 4170 audio bytes.
        response.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 4170\r\n\r\n".getBytes(ISO_8859_1));
        // 400 × (4170 + 81) = 1,700,400 bytes in all, after which the connection closes.
        for (int block = 0; block < 400; block++) {
          response.write(audio);
          response.write(metadata);
        }
      } catch (Exception closed) {
      }
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static and thread-safe, because the main looper adds scripts while the test thread reads and
     * removes them.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}

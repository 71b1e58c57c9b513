package com.seltador.player;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

@CapacitorPlugin(name = "MediaMetadata")
public class MediaMetadataPlugin extends Plugin {
  private ListenableFuture<MediaController> controllerFuture;

  @Override
  public void load() {
    SessionToken sessionToken = new SessionToken(
      getContext(),
      new ComponentName(getContext(), PlaybackService.class)
    );

    controllerFuture = new MediaController.Builder(getContext(), sessionToken)
      .setListener(new MediaController.Listener() {
        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
          MediaController controller,
          SessionCommand command,
          Bundle args
        ) {
          IcyInfo icyInfo = new IcyInfo(args.getByteArray("raw"), args.getString("title"), args.getString("url"));
          notifyStreamMetadata(controller, new Metadata(icyInfo));
          return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }
      })
      .buildAsync();
    controllerFuture.addListener(
      () -> {
        try {
          MediaController controller = controllerFuture.get();
          controller.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
              notifyListeners("playbackStateChanged", stateFor(player));
            }

            @Override
            public void onPlayerError(PlaybackException error) {
              notifyPlaybackError(error);
            }

            @Override
            public void onMetadata(Metadata metadata) {
              notifyStreamMetadata(controller, metadata);
            }
          });
          notifyListeners("playbackStateChanged", stateFor(controller));
        } catch (ExecutionException error) {
          notifyConnectionError(error.getCause());
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
          notifyConnectionError(error);
        }
      },
      ContextCompat.getMainExecutor(getContext())
    );
  }

  @PluginMethod
  public void play(PluginCall call) {
    withController(call, controller -> {
      String url = required(call, "url");
      if (url == null) return null;

      MediaItem item = buildItem(
        url,
        clean(call.getString("station"), "Sample Station Player"),
        clean(call.getString("title"), "Live stream"),
        clean(call.getString("artist"), ""),
        clean(call.getString("artwork"), "")
      );

      MediaItem current = controller.getCurrentMediaItem();
      Uri currentUri = current == null || current.localConfiguration == null
        ? null
        : current.localConfiguration.uri;
      if (currentUri != null && url.equals(currentUri.toString())) {
        controller.replaceMediaItem(controller.getCurrentMediaItemIndex(), item);
      } else {
        controller.setMediaItem(item);
        controller.prepare();
      }
      applyVolume(controller, call);
      controller.play();
      return stateFor(controller);
    });
  }

  @PluginMethod
  public void pause(PluginCall call) {
    withController(call, controller -> {
      controller.pause();
      return stateFor(controller);
    });
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    withController(call, controller -> {
      applyVolume(controller, call);
      return stateFor(controller);
    });
  }

  @PluginMethod
  public void update(PluginCall call) {
    withController(call, controller -> {
      MediaItem current = controller.getCurrentMediaItem();
      if (current == null || current.localConfiguration == null) {
        return stateFor(controller);
      }

      MediaItem updated = buildItem(
        current.localConfiguration.uri.toString(),
        clean(call.getString("station"), "Sample Station Player"),
        clean(call.getString("title"), "Live stream"),
        clean(call.getString("artist"), ""),
        clean(call.getString("artwork"), "")
      );
      controller.replaceMediaItem(controller.getCurrentMediaItemIndex(), updated);
      return stateFor(controller);
    });
  }

  @PluginMethod
  public void getState(PluginCall call) {
    withController(call, this::stateFor);
  }

  @PluginMethod
  public void clear(PluginCall call) {
    withController(call, controller -> {
      controller.stop();
      controller.clearMediaItems();
      return stateFor(controller);
    });
  }

  private MediaItem buildItem(
    String url,
    String station,
    String title,
    String artist,
    String artwork
  ) {
    MediaMetadata.Builder metadata = new MediaMetadata.Builder()
      .setTitle(title)
      .setArtist(artist.isEmpty() ? station : artist)
      .setAlbumTitle(station)
      .setIsPlayable(true);

    if (!artwork.isEmpty()) metadata.setArtworkUri(Uri.parse(artwork));

    MediaItem.Builder item = new MediaItem.Builder()
      .setMediaId(url)
      .setUri(url)
      .setMediaMetadata(metadata.build());
    if (isLive365AacStream(url)) item.setMimeType(MimeTypes.AUDIO_AAC);
    return item.build();
  }

  private boolean isLive365AacStream(String url) {
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    String path = uri.getPath();
    return host != null
      && path != null
      && (host.equalsIgnoreCase("www.radio-station.example") || host.endsWith(".live365.com"))
      && path.toLowerCase(Locale.ROOT).contains("live365");
  }

  private void applyVolume(MediaController controller, PluginCall call) {
    double requested = call.getDouble("volume", 0.85);
    float requestedVolume = (float) Math.max(0, Math.min(1, requested));
    boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
    controller.setVolume(muted ? 0 : requestedVolume);
  }

  private JSObject stateFor(Player player) {
    JSObject state = new JSObject();
    int playbackState = player.getPlaybackState();
    PlaybackException error = player.getPlayerError();
    state.put("playing", player.isPlaying());
    state.put("isPlaying", player.isPlaying());
    state.put(
      "buffering",
      player.getPlayWhenReady() && playbackState == Player.STATE_BUFFERING
    );
    state.put("playWhenReady", player.getPlayWhenReady());
    state.put("playbackState", playbackState);
    state.put("playbackStateName", playbackStateName(playbackState));
    state.put("hasError", error != null);
    state.put("volume", player.getVolume());
    if (error != null) {
      state.put("errorCode", error.errorCode);
      state.put("errorCodeName", error.getErrorCodeName());
    }

    MediaItem item = player.getCurrentMediaItem();
    if (item != null) {
      state.put("url", item.mediaId);
      CharSequence title = item.mediaMetadata.title;
      CharSequence artist = item.mediaMetadata.artist;
      if (title != null) state.put("title", title.toString());
      if (artist != null) state.put("artist", artist.toString());
    }

    return state;
  }

  private String playbackStateName(int playbackState) {
    if (playbackState == Player.STATE_BUFFERING) return "buffering";
    if (playbackState == Player.STATE_READY) return "ready";
    if (playbackState == Player.STATE_ENDED) return "ended";
    return "idle";
  }

  private String required(PluginCall call, String key) {
    String value = call.getString(key);
    if (value == null || value.trim().isEmpty()) {
      call.reject("Missing " + key);
      return null;
    }
    return value.trim();
  }

  private String clean(String value, String fallback) {
    if (value == null) return fallback;
    String trimmed = value.trim();
    return trimmed.isEmpty() ? fallback : trimmed;
  }

  private void withController(PluginCall call, ControllerAction action) {
    if (controllerFuture == null) {
      call.reject("Native playback controller is unavailable");
      return;
    }

    controllerFuture.addListener(
      () -> {
        try {
          MediaController controller = controllerFuture.get();
          JSObject result = action.run(controller);
          if (!call.isReleased() && result != null) call.resolve(result);
        } catch (ExecutionException error) {
          if (!call.isReleased()) {
            call.reject("Unable to connect to native playback", error);
          }
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
          if (!call.isReleased()) {
            call.reject("Native playback connection interrupted", error);
          }
        } catch (RuntimeException error) {
          if (!call.isReleased()) {
            call.reject("Native playback command failed", error);
          }
        }
      },
      ContextCompat.getMainExecutor(getContext())
    );
  }

  private void notifyConnectionError(Throwable error) {
    JSObject result = new JSObject();
    result.put(
      "message",
      error == null ? "Unable to connect to native playback" : error.getMessage()
    );
    notifyListeners("playbackError", result);
  }

  private void notifyPlaybackError(PlaybackException error) {
    JSObject result = new JSObject();
    result.put("message", error.getMessage());
    result.put("errorCode", error.errorCode);
    result.put("errorCodeName", error.getErrorCodeName());
    notifyListeners("playbackError", result);
  }

  private void notifyStreamMetadata(MediaController controller, Metadata metadata) {
    for (int index = 0; index < metadata.length(); index++) {
      Metadata.Entry entry = metadata.get(index);
      if (!(entry instanceof IcyInfo)) continue;

      IcyInfo icyInfo = (IcyInfo) entry;
      String raw = new String(icyInfo.rawMetadata, StandardCharsets.UTF_8)
        .replace("\u0000", "")
        .trim();
      JSObject result = new JSObject();
      result.put("raw", raw);
      if (icyInfo.title != null) result.put("title", icyInfo.title);
      if (icyInfo.url != null) result.put("metadataUrl", icyInfo.url);
      MediaItem item = controller.getCurrentMediaItem();
      if (item != null) result.put("url", item.mediaId);
      notifyListeners("streamMetadataChanged", result);
    }
  }

  @Override
  protected void handleOnDestroy() {
    if (controllerFuture != null) {
      MediaController.releaseFuture(controllerFuture);
      controllerFuture = null;
    }
    super.handleOnDestroy();
  }

  private interface ControllerAction {
    JSObject run(MediaController controller);
  }
}

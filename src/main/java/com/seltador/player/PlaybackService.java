/*
 * Runs an ExoPlayer inside a Media3 session service so playback has a session and a media
 * notification, and forwards ICY stream metadata to connected controllers. onCreate builds the
 * player, attaches a listener that broadcasts each IcyInfo entry as a custom session command, then
 * wraps the player in the one session that every controller receives. onDestroy releases the
 * player before the session.
 */
package com.seltador.player;

import android.os.Bundle;

import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;

public class PlaybackService extends MediaSessionService {
  /**
   * Action name of the custom session command that carries ICY metadata; package-private so other
   * classes here can match it.
   */
  static final String STREAM_METADATA = "streamMetadata";
  private MediaSession session;

  @Override
  public void onCreate() {
    super.onCreate();
    ExoPlayer player = new ExoPlayer.Builder(this).build();
    player.addListener(new Player.Listener() {
      @Override
      public void onMetadata(Metadata metadata) {
        for (int index = 0; index < metadata.length(); index++) {
          // A metadata batch can hold other entry types; only ICY entries are forwarded, one
          // broadcast per entry.
          if (!(metadata.get(index) instanceof IcyInfo)) continue;
          IcyInfo icyInfo = (IcyInfo) metadata.get(index);
          Bundle args = new Bundle();
          args.putByteArray("raw", icyInfo.rawMetadata);
          args.putString("title", icyInfo.title);
          args.putString("url", icyInfo.url);
          session.broadcastCustomCommand(new SessionCommand(STREAM_METADATA, Bundle.EMPTY), args);
        }
      }
    });
    session = new MediaSession.Builder(this, player).build();
    DefaultMediaNotificationProvider notificationProvider = new DefaultMediaNotificationProvider(this);
    notificationProvider.setSmallIcon(R.drawable.ic_stat_radio);
    setMediaNotificationProvider(notificationProvider);
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
    return session;
  }

  @Override
  public void onDestroy() {
    // Releasing the session does not release its player, so the player is released explicitly
    // first.
    session.getPlayer().release();
    session.release();
    super.onDestroy();
  }
}

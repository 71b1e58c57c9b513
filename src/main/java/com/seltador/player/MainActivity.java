/*
 * Starts the Capacitor bridge activity with the media metadata plugin registered first, since
 * super.onCreate builds the bridge.
 */
package com.seltador.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MediaMetadataPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

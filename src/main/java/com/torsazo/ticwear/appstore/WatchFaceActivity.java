/*
 * Forwards every launch to MainActivity with intent_type set to intent_type_watch_face_area and
 * then closes itself, serving only as an entry point into the watch-face area.
 */
package com.torsazo.ticwear.appstore;

import android.content.Intent;
import android.os.Bundle;

import com.torsazo.ticwear.appstore.fragment.BaseActivity;

public class WatchFaceActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, MainActivity.class);
    Intent data = getIntent();
    // Only the OPEN_WATCHFACE_MARKET action with extras has all of its extras carried over, with
    // intent_type added or replaced. getExtras returns a copy, so the incoming intent is left
    // unchanged.
    if (data != null && data.getExtras() != null
        && "com.torsazo.ticwear.watchface.market.action.OPEN_WATCHFACE_MARKET".equals(
        data.getAction())) {
      Bundle bundle = data.getExtras();
      bundle.putString("intent_type", "intent_type_watch_face_area");
      intent.putExtras(bundle);
    } else {
      intent.putExtra("intent_type", "intent_type_watch_face_area");
    }

    startActivity(intent);
    finish();
  }

  @Override public String getPageName() {
    return "watch_face_main";
  }

  @Override public String getPageType() {
    return "other";
  }
}

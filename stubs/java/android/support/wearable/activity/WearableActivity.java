// Stand-in for the Wear support library's WearableActivity (no ambient mode is used, so a plain Activity).
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}

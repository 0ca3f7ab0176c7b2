// Stand-in for the Wear support library's ConfirmationOverlay: shows its message for about its duration (as a toast).
package android.support.wearable.view;

import android.app.Activity;
import android.widget.Toast;

public class ConfirmationOverlay {
    private int durationMillis = 1000;
    private String message;

    /** 0 success, 1 failure, 2 opened on the phone: the toast shows only the message. */
    public ConfirmationOverlay setType(int type) {
        return this;
    }

    public ConfirmationOverlay setDuration(int millis) {
        durationMillis = millis;
        return this;
    }

    public ConfirmationOverlay setMessage(String message) {
        this.message = message;
        return this;
    }

    public void showOn(Activity activity) {
        // Up to 2000 ms gives a short toast and more gives a long one, not the exact duration.
        Toast.makeText(activity, message,
                durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}

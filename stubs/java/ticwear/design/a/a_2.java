// Stand-in for the maker design library's alert dialog (obfuscated a_2) and its builder a_3: custom title, content view, icon-only positive and negative buttons.
package ticwear.design.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class a_2 {
    public static class a_3 {
        private final Context context;
        private final AlertDialog.Builder builder;
        private View content;
        private int positiveIcon;
        private int negativeIcon;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public a_3(Context context) {
            this.context = context;
            builder = new AlertDialog.Builder(context);
        }

        public a_3 a(View title) {
            builder.setCustomTitle(title);
            return this;
        }

        public a_3 b(View content) {
            this.content = content;
            return this;
        }

        public a_3 a(int iconRes, DialogInterface.OnClickListener listener) {
            positiveIcon = iconRes;
            positiveListener = listener;
            return this;
        }

        public a_3 b(int iconRes, DialogInterface.OnClickListener listener) {
            negativeIcon = iconRes;
            negativeListener = listener;
            return this;
        }

        public AlertDialog a() {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(content);
            LinearLayout buttons = new LinearLayout(context);
            layout.addView(buttons);
            AlertDialog dialog = builder.setView(layout).create();
            addButton(buttons, dialog, positiveIcon, positiveListener, DialogInterface.BUTTON_POSITIVE);
            addButton(buttons, dialog, negativeIcon, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void addButton(LinearLayout row, final AlertDialog dialog, int iconRes,
                               final DialogInterface.OnClickListener listener, final int which) {
            if (listener == null) {
                return;
            }
            ImageButton button = new ImageButton(context);
            button.setImageResource(iconRes);
            button.setOnClickListener(v -> listener.onClick(dialog, which));
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}

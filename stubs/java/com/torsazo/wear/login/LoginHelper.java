// Stand-in for the maker's login launcher (two LoginHelpers in the code): starts the sign-in screen when the device has one.
package com.torsazo.wear.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LoginHelper {
    public static final String ACTION_LOGIN = "com.torsazo.wear.login.action.LOGIN";

    public static boolean canStartLogin(Context context) {
        return new Intent(ACTION_LOGIN).resolveActivity(context.getPackageManager()) != null;
    }

    public static void startLogin(Context context, boolean fromSetup) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

// Stand-in for the maker's shared SignatureHelper: a package's signing certificates as SHA-1 hex strings.
package shared.wear.common.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHelper {
    private final Context context;

    private SignatureHelper(Context context) {
        this.context = context;
    }

    public static SignatureHelper getInstance(Context context) {
        return new SignatureHelper(context.getApplicationContext());
    }

    public String[] getSignatures(String packageName) throws PackageManager.NameNotFoundException {
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null) {
            return new String[0];
        }
        String[] result = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            result[i] = sha1(signatures[i].toByteArray());
        }
        return result;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the GCM client library (gcm.jar, served by no registry) and for the push service
 * behind it. Registering hands out a registration id and answers with the REGISTRATION intent the
 * push service would send; the app's GCMBroadcastReceiver and GCMIntentService take it from there.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS = "gcm";
    static final String KEY_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Every device of this stand-in can take push messages. */
    public static void checkDevice(Context context) {
    }

    /** The app must declare its C2D_MESSAGE permission, as the push service delivers only under it. */
    public static void checkManifest(Context context) {
        // Only the permission is checked here, while the library also checks the manifest's
        // receivers for its registration and message intents.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        // An empty sender list gets an INVALID_SENDER error broadcast here, where the GCM library
        // throws IllegalArgumentException.
        if (senderIds.length == 0) {
            reply(context, "error", "INVALID_SENDER");
            return;
        }
        reply(context, "registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
    }

    public static void unregister(Context context) {
        reply(context, "unregistered", context.getPackageName());
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void reply(Context context, String key, String value) {
        Intent intent = new Intent(GCMBroadcastReceiver.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}

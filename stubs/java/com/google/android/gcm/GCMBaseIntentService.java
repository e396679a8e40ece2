/*
 * Stand-in for the GCM client library's GCMBaseIntentService: keeps the registration id the push
 * service gave and calls the app's callbacks for registrations, errors and messages.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        // The sender ids are dropped here, while the library's service keeps them.
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMBroadcastReceiver.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.prefs(context).edit().putString(GCMRegistrar.KEY_REGISTRATION_ID, registrationId).commit();
                onRegistered(context, registrationId);
            } else if (intent.hasExtra("unregistered")) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.KEY_REGISTRATION_ID).commit();
                onUnregistered(context, old);
            } else if (error != null) {
                // Every error goes straight to onError. onRecoverableError is never asked and no
                // retry is scheduled, unlike the library, which retries SERVICE_NOT_AVAILABLE with
                // backoff.
                onError(context, error);
            }
        } else if (GCMBroadcastReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }
}

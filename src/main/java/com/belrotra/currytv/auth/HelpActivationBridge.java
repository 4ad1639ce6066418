/*
 * Talks to the Help app's activation content provider through an unstable client that is closed
 * after each use. read fetches the current activation, or null when the provider is absent. redeem
 * validates the code locally, checks the provider's capabilities, then asks it to redeem; local
 * failures come back as Bundles with ok false plus reason and error.
 */
package com.belrotra.currytv.auth;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

public final class HelpActivationBridge {
    private static final Uri AUTHORITY = Uri.parse("content://app.device.help.curry.activation");

    private HelpActivationBridge() {
    }

    public static Bundle read(Context context) throws RemoteException {
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(AUTHORITY);
        if (client == null) {
            return null;
        }
        try {
            return client.call("getActivation", null, null);
        } finally {
            client.close();
        }
    }

    public static Bundle redeem(Context context, String code) throws RemoteException {
        // Exactly six digits are required; anything else is rejected without contacting the
        // provider.
        if (code == null || !code.matches("[0-9]{6}")) {
            return failure("INVALID_CODE", "Enter a six-digit Help activation code.");
        }
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(AUTHORITY);
        if (client == null) {
            return updateRequired();
        }
        try {
            Bundle capabilities;
            try {
                capabilities = client.call("getCapabilities", null, null);
            } catch (UnsupportedOperationException ignored) {
                return updateRequired();
            }
            // Redeeming needs protocol 2 or higher and the redeem_activation flag; a null Bundle
            // fails both checks.
            if (capabilities == null || capabilities.getInt("protocol", 0) < 2 || !capabilities.getBoolean("redeem_activation", false)) {
                return updateRequired();
            }
            Bundle extras = new Bundle();
            extras.putString("code", code);
            return client.call("redeemActivation", null, extras);
        } finally {
            client.close();
        }
    }

    private static Bundle updateRequired() {
        return failure("HELP_UPDATE_REQUIRED", "Update Help to 7.83 or newer to activate both apps with a new code.");
    }

    private static Bundle failure(String reason, String error) {
        Bundle result = new Bundle();
        result.putBoolean("ok", false);
        result.putString("reason", reason);
        result.putString("error", error);
        return result;
    }
}

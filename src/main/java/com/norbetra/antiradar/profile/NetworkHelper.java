/*
 * Turns an AuthService error code into a long toast with a localized message, folding related
 * codes into one text.
 */
package com.norbetra.antiradar.profile;

import android.content.Context;
import android.widget.Toast;

import com.norbetra.antiradar.R;

/**
 * Tells the user why a profile request failed.
 */
public class NetworkHelper {

    public static void showAuthError(Context context, AuthService.AuthErrorCode errorCode) {
        // Without a context no toast can be made, so the error is dropped silently.
        if (context == null) {
            return;
        }
        int message;
        // errorCode must not be null, since a switch on a null enum throws NullPointerException.
        switch (errorCode) {
            case WRONG_CREDENTIALS:
            case UNAUTHORIZED:
                message = R.string.auth_error_credentials;
                break;
            case NETWORK_ERROR:
            case NETWORK_TIMEOUT:
                message = R.string.auth_error_network;
                break;
            case OBJECT_ALREADY_EXISTS:
                message = R.string.auth_error_exists;
                break;
            case TOO_MANY_REQUESTS:
                message = R.string.auth_error_too_many;
                break;
            // Any other code, UNSUPPORTED_OPERATION included, gets the generic unknown-error text.
            default:
                message = R.string.auth_error_unknown;
                break;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}

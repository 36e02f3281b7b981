package com.norbetra.antiradar.profile;

import org.json.JSONObject;

/**
 * Singleton for backend requests. AuthProfile reads getLastResponse() after load callbacks.
 */
public enum FirebaseInstance
{

    INSTANCE;

    private String userToken = "";
    /**
     * Null until a response is stored. AuthProfile treats null as nothing to apply.
     */
    private JSONObject lastResponse;

    public JSONObject getLastResponse()
    {
        return lastResponse;
    }

    public interface OnUploadListener
    {
        void onUploadSuccess();
        void onUploadFails();
    }

    public interface OnLoadListener
    {
        void onLoadSuccess();
        void onLoadFails();
    }

    public interface OnSignListener
    {
        void onSignSuccess();
        void onSignCredentialsFails();
        void onSignFails();
    }

    private void requestLoad(String request, String urlAddition, String entity, OnLoadListener listener)
    {
    }

    private void requestUpload(String request, final String id, final String status, final OnUploadListener listener)
    {
    }

    /**
     * The route id and status are sent as decimal strings. The listener must be non-null because
     * both outcomes are passed straight to it.
     */
    public void updateStatus(final int routeId, final int status, final OnUploadListener listener)
    {
        OnUploadListener updateListener = new OnUploadListener() {
            public void onUploadSuccess() {
                listener.onUploadSuccess();
            }

            public void onUploadFails() {
                listener.onUploadFails();
            }
        };

        requestUpload( "delivery-assignment/updateStatus",
                String.valueOf(routeId),
                String.valueOf(status),
                updateListener);
    }

    public void loadAssignment(final int routeId, final OnLoadListener listener)
    {
        OnLoadListener loadListener = new OnLoadListener() {
            public void onLoadSuccess() {
                listener.onLoadSuccess();
            }

            public void onLoadFails() {
                listener.onLoadFails();
            }
        };

        requestLoad( "delivery-assignment/", "",
                String.valueOf(routeId),
                loadListener);
    }

    public void loadMobileAssignment(String username, final OnLoadListener listener)
    {
        OnLoadListener loadListener = new OnLoadListener()
        {
            public void onLoadSuccess()
            {
                listener.onLoadSuccess();
            }

            public void onLoadFails()
            {
                listener.onLoadFails();
            }
        };

        // Requests page 0, size 1, sorted by id descending, which is the newest assignment.
        // fetchLatestRoute() reads it from "content".
        requestLoad("delivery-assignment/mobile/",
                "?page=0&size=1&sort=id,desc",
                username, loadListener);
    }

    /**
     * A null or empty email or password fails at once through onSignFails(), not
     * onSignCredentialsFails().
     */
    public void signIn(String email, String pass, OnSignListener listener)
    {
        if( email == null || pass == null || email.length() == 0 || pass.length() == 0 )
        {
            listener.onSignFails();
            return;
        }
    }

    /**
     * Signed in exactly when the token is non-empty.
     */
    public boolean isSignedIn()
    {
        return !userToken.equals("");
    }
}

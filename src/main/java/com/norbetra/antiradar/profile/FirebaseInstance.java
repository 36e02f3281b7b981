/*
 * Talks to the assignment server over OkHttp. signIn stores a token that every later request sends
 * as its Authorization header, and isSignedIn only checks that the token is non-empty. Loads and
 * status uploads go through send, which parses a successful reply into lastResponse before calling
 * the listener, so callers read the data through getLastResponse inside their success callback.
 * Only one reply is kept, so each request overwrites what the one before it stored.
 */
package com.norbetra.antiradar.profile;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public enum FirebaseInstance
{

    INSTANCE;

    /**
     * Empty until signIn succeeds; send puts it verbatim in the Authorization header.
     */
    private String userToken = "";
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Volatile so that readers on other threads see the latest reply; writes happen only under
     * responseLock in send.
     */
    private volatile JSONObject lastResponse;
    /**
     * Holds store-then-notify together, so a second reply cannot replace lastResponse until the
     * first listener's onLoadSuccess has returned.
     */
    private final Object responseLock = new Object();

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

    /**
     * GET base + request + entity + urlAddition. A JSON object reply is stored for getLastResponse(); any other
     * reply stores null. Listeners are called on OkHttp's thread.
     */
    private void requestLoad(String request, String urlAddition, String entity, OnLoadListener listener)
    {
        send(new Request.Builder().url(AppProfile.getUrl() + request + entity + urlAddition).get(), listener);
    }

    private void requestUpload(String request, final String id, final String status, final OnUploadListener listener)
    {
        // id and status are sent as JSON strings escaped by JSONObject.quote, so id 42 and status
        // 2 give {"id":"42","status":"2"}.
        String body = "{\"id\":" + JSONObject.quote(id) + ",\"status\":" + JSONObject.quote(status) + "}";
        // Goes through send, so an upload's reply also replaces lastResponse; the load callbacks
        // are mapped one-to-one onto the upload callbacks.
        send(new Request.Builder().url(AppProfile.getUrl() + request)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)), new OnLoadListener() {
            public void onLoadSuccess() {
                listener.onUploadSuccess();
            }

            public void onLoadFails() {
                listener.onUploadFails();
            }
        });
    }

    /**
     * Transport errors and non-2xx codes both go to onLoadFails. The body is read before the
     * status check, so it is consumed either way. A 2xx body that is not a JSON object still
     * counts as success but leaves lastResponse null, which callers treat as no data.
     */
    private void send(Request.Builder request, final OnLoadListener listener)
    {
        client.newCall(request.addHeader("Authorization", userToken).build()).enqueue(new Callback() {
            public void onFailure(Request request, IOException e) {
                listener.onLoadFails();
            }

            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    listener.onLoadFails();
                    return;
                }
                synchronized (responseLock) {
                    try {
                        lastResponse = new JSONObject(body);
                    } catch (JSONException e) {
                        lastResponse = null;
                    }
                    listener.onLoadSuccess();
                }
            }
        });
    }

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

    /**
     * Id 42 requests delivery-assignment/42 with no query string.
     */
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

    /**
     * Requests delivery-assignment/mobile/<username>?page=0&size=1&sort=id,desc, i.e. the
     * highest-id assignment only.
     */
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

        requestLoad("delivery-assignment/mobile/",
                "?page=0&size=1&sort=id,desc",
                username, loadListener);
    }

    /**
     * A 2xx reply must hold "token", or the JSONException path reports onSignFails. Only 401 maps
     * to onSignCredentialsFails, and any other code maps to onSignFails. The token changes only on
     * success, so a failed sign-in keeps any earlier token.
     */
    public void signIn(String email, String pass, OnSignListener listener)
    {
        if( email == null || pass == null || email.length() == 0 || pass.length() == 0 )
        {
            listener.onSignFails();
            return;
        }
        final OnSignListener signListener = listener;
        String body = "{\"email\":" + JSONObject.quote(email) + ",\"password\":" + JSONObject.quote(pass) + "}";
        client.newCall(new Request.Builder().url(AppProfile.getUrl() + "auth/signin")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build())
                .enqueue(new Callback() {
            public void onFailure(Request request, IOException e) {
                signListener.onSignFails();
            }

            public void onResponse(Response response) throws IOException {
                String reply = response.body().string();
                try {
                    if (response.isSuccessful()) {
                        userToken = new JSONObject(reply).getString("token");
                        signListener.onSignSuccess();
                    } else if (response.code() == 401) {
                        signListener.onSignCredentialsFails();
                    } else {
                        signListener.onSignFails();
                    }
                } catch (JSONException e) {
                    signListener.onSignFails();
                }
            }
        });
    }

    public boolean isSignedIn()
    {
        return !userToken.equals("");
    }
}

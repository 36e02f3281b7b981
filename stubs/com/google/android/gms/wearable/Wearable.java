package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for play-services-wearable's Wearable (17.1.0), which needs Play services and a paired watch:
 * without them every call of the served clients fails ("Wearable.API is not available on this device").
 * It gives the two clients the app uses, the message and the capability client; the rest of the served
 * library is used as it is. No watch is connected until connectWatch; sendMessage records "node path" in
 * SENT and the bytes in SENT_DATA; deliver hands a message from the watch to the registered listeners.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Wearable {

    /** What the served clients' constructors read; the connection it builds answers false, 0 or null and is never used. */
    public static final Api API = new Api("Wearable.API", new Api.AbstractClientBuilder() {
        @Override
        public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
            return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class[] {Api.Client.class},
                    (client, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        }
    }, new Api.ClientKey());

    public static final List<String> SENT = new ArrayList<>();
    public static final List<byte[]> SENT_DATA = new ArrayList<>();

    private static final List<MessageClient.OnMessageReceivedListener> messageListeners = new ArrayList<>();
    private static final List<CapabilityClient.OnCapabilityChangedListener> capabilityListeners = new ArrayList<>();
    private static Node watch;
    private static String watchCapability;

    /** A nearby watch with this id that advertises the capability; capability listeners are told. */
    public static void connectWatch(String id, String capability) {
        watch = new Node() {
            public String getId() { return id; }
            public String getDisplayName() { return id; }
            public boolean isNearby() { return true; }
        };
        watchCapability = capability;
        for (CapabilityClient.OnCapabilityChangedListener listener : new ArrayList<>(capabilityListeners)) {
            listener.onCapabilityChanged(capabilityInfo(capability));
        }
    }

    /** A message from the watch to every registered message listener. */
    public static void deliver(String path, byte[] data) {
        MessageEvent event = new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return watch == null ? null : watch.getId(); }
        };
        for (MessageClient.OnMessageReceivedListener listener : new ArrayList<>(messageListeners)) {
            listener.onMessageReceived(event);
        }
    }

    /** No watch, no listeners, nothing sent. */
    public static void reset() {
        watch = null;
        watchCapability = null;
        messageListeners.clear();
        capabilityListeners.clear();
        SENT.clear();
        SENT_DATA.clear();
    }

    private static CapabilityInfo capabilityInfo(String name) {
        Set<Node> nodes = new HashSet<>();
        if (watch != null && name.equals(watchCapability)) {
            nodes.add(watch);
        }
        return new CapabilityInfo() {
            public String getName() { return name; }
            public Set<Node> getNodes() { return nodes; }
        };
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<Integer> sendMessage(String node, String path, byte[] data) {
                SENT.add(node + " " + path);
                SENT_DATA.add(data);
                return Tasks.forResult(SENT.size());
            }

            public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) {
                return sendMessage(node, path, data);
            }

            public Task<Void> addListener(OnMessageReceivedListener listener) {
                messageListeners.add(listener);
                return Tasks.forResult(null);
            }

            public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
                return addListener(listener);
            }

            public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                return Tasks.forResult(messageListeners.remove(listener));
            }
        };
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<CapabilityInfo> getCapability(String name, int filter) {
                return Tasks.forResult(capabilityInfo(name));
            }

            public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) {
                return Tasks.forResult(watchCapability == null ? Collections.emptyMap()
                        : Collections.singletonMap(watchCapability, capabilityInfo(watchCapability)));
            }

            public Task<Void> addLocalCapability(String name) {
                return Tasks.forResult(null);
            }

            public Task<Void> removeLocalCapability(String name) {
                return Tasks.forResult(null);
            }

            public Task<Void> addListener(OnCapabilityChangedListener listener, String name) {
                capabilityListeners.add(listener);
                return Tasks.forResult(null);
            }

            public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String name) {
                return removeListener(listener);
            }

            public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filter) {
                capabilityListeners.add(listener);
                return Tasks.forResult(null);
            }

            public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
                return Tasks.forResult(capabilityListeners.remove(listener));
            }
        };
    }
}

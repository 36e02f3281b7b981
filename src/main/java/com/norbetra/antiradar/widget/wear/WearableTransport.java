/*
 * Keeps a link from the phone to one wearable node and pushes drive state to it as Wearable
 * messages. The constructor asks the capability client for nodes with "capability_radar", and the
 * chosen node id gates every send. Nothing goes out until that lookup, or a later capability
 * change, sets the id. register adds this object as capability and message listener, and
 * unregister removes both. sendState chooses between full state updates, time-only updates and
 * background notifications. The choice depends on visibility, the ambient state the watch reports,
 * the navigation mode and the wear notification setting.
 */
package com.norbetra.antiradar.widget.wear;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.core.RecordTypeHelper;
import com.norbetra.antiradar.util.Setting;

import java.util.Set;

import unnamed.AmbientState;
import unnamed.VisibilityState;

public class WearableTransport implements MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {

    private final Context context;

    private String nodeId = null;
    private String nodeName;

    private VisibilityState visibility;
    private AmbientState ambientState;
    /**
     * The last state sent while the watch was in foreground; it is resent when the watch leaves
     * ambient mode.
     */
    private DriveInfo lastState;
    private int navigationMode;

    public WearableTransport(Context context) {
        this.context = context;
        visibility = VisibilityState.VISIBILITY_UNKNOWN;
        ambientState = AmbientState.AMBIENT_OFF;
        queryCapability();
        navigationMode = Setting.getNavigationMode();
    }

    private void queryCapability() {
        Wearable.getCapabilityClient(context)
                .getCapability("capability_radar", 1)
                .addOnCompleteListener((task) -> onCapabilityResult(task));
    }

    /**
     * On a failed lookup the node id is left as it was and no ready message goes out;
     * onCapabilityChanged can still set it later.
     */
    private void onCapabilityResult(Task<CapabilityInfo> info) {
        if (info.isSuccessful()) {
            updateNode(info.getResult());
            // The watch learns the phone is ready once its node is known; before that nothing can be sent.
            notifyReady();
        }
    }

    /**
     * Returns the first nearby node's id, or the last node iterated if none is nearby, or null for
     * an empty set. nodeName is overwritten on each step, so it ends as the returned node's name.
     * Example: nodes A (not nearby), B (nearby), C returns B, and nodeName is B's name.
     */
    private String pickNearbyNode(Set<Node> nodes) {
        String nodeId = null;
        for (Node node : nodes) {
            this.nodeName = node.getDisplayName();
            nodeId = node.getId();
            if (node.isNearby()) {
                return nodeId;
            }
        }
        return nodeId;
    }

    /**
     * Notifies only when a record's current state equals its trigger state.
     */
    private void notifyIfBoundary(DriveInfo state, CameraRecord record) {
        if (record != null && record.getState() == record.getTriggerState()) {
            sendMessage2(context, "/background_notification", state.toMessage().toString().getBytes());
        }
    }

    /**
     * Example: limit 60, tolerance 10 sends at speed 71 but not at 70. A limit of 0 never
     * notifies.
     */
    private void notifyIfSpeeding(DriveInfo state, CameraRecord record) {
        if (record != null &&
                RecordTypeHelper.isObjectControlSpeed(record.getType(), record.getSubType(), record.getSpeedLimit())
                && record.getSpeedLimit() != 0
                && state.getSpeed() > state.getSpeedTolerance() + record.getSpeedLimit()) {
            sendMessage2(context, "/background_notification", state.toMessage().toString().getBytes());
        }
    }

    /**
     * With no known node the message is dropped. The success and failure listeners are empty, so
     * the outcome is not acted on.
     */
    private void sendMessage2(Context context, String path, byte[] array) {
        if (this.nodeId != null) {
            Task<Integer> messageResult = Wearable.getMessageClient(context).sendMessage(this.nodeId, path, array);
            messageResult.addOnSuccessListener(
                    new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                        }
                    });
            messageResult.addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
        }
    }

    private void sendStateMessage(DriveInfo state, String path) {
        if (nodeId == null) {
            return;
        }
        // A null state sends a message with no payload, as stopWearable does.
        byte[] data = state == null ? null : state.toMessage().toString().getBytes();
        sendMessage2(context, path, data);
    }

    private void updateNode(CapabilityInfo info) {
        this.nodeId = pickNearbyNode(info.getNodes());
    }

    public void register() {
        // Capability changes after construction keep nodeId current through onCapabilityChanged.
        Wearable.getCapabilityClient(this.context).addListener(this, Uri.parse("wear://"), 1);
        Wearable.getMessageClient(this.context).addListener(this);
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public void notifyReady() {
        sendMessage2(this.context, "/notify_is_ready", null);
    }

    public void unregister() {
        Wearable.getCapabilityClient(this.context).removeListener(this);
        Wearable.getMessageClient(this.context).removeListener(this);
    }

    public void setVisibility(VisibilityState visibility) {
        this.visibility = visibility;
    }

    public void stopWearable() {
        if (nodeId == null) {
            return;
        }
        sendStateMessage(null, "/stop_wearable");
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo info) {
        updateNode(info);
    }

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        // Entering ambient only sets the flag; sendState then sends time-only updates unless a
        // state is important.
        if (messageEvent.getPath().equals("/wearable_enter_ambient")) {
            ambientState = AmbientState.AMBIENT_ON;
        }
        if (messageEvent.getPath().equals("/wearable_exit_ambient")) {
            ambientState = AmbientState.AMBIENT_OFF;
            if (lastState != null) {
                sendStateMessage(lastState, "/update_wearable_state");
            }
        }
    }

    public void sendState(DriveInfo state) {
        if (nodeId == null) {
            return;
        }

        // A state is skipped only when all three hold: the watch is not in foreground, navigation
        // mode is 1, and the tracker reports the app in background.
        if (visibility == VisibilityState.VISIBILITY_FOREGROUND || navigationMode != 1 ||
                !NavApplication.backgroundTracker().isInBackground()) {
            if (visibility == VisibilityState.VISIBILITY_FOREGROUND) {
                // Even in ambient mode, an important state is sent in full, and so is the state
                // right after one. Otherwise ambient mode gets only /update_wearable_time.
                boolean ignore = lastState != null && lastState.isImportant();
                if (ignore || ambientState == AmbientState.AMBIENT_OFF || state.isImportant()) {
                    sendStateMessage(state, "/update_wearable_state");
                } else if (ambientState == AmbientState.AMBIENT_ON) {
                    sendStateMessage(null, "/update_wearable_time");
                }
                lastState = state;
            } else if (Setting.getWearNotificationMode() == 1) {
                notifyIfSpeeding(state, state.getFirstRecord());
                notifyIfSpeeding(state, state.getSecondRecord());
            } else {
                notifyIfBoundary(state, state.getFirstRecord());
                notifyIfBoundary(state, state.getSecondRecord());
            }
        }
    }
}

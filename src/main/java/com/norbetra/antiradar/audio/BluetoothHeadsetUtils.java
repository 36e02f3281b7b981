/*
 * Turns Bluetooth headset and A2DP connections, and SCO audio state, into callbacks a subclass
 * implements, but only between start and stop. start registers a broadcast receiver for state
 * changes and asks the adapter for headset and A2DP profile proxies. When a proxy arrives, a
 * device that is already connected fires the connected callback at once. The proxies are then kept
 * for device-name lookups and closed by stop. The started flag, shared by both listeners, decides
 * whether a late proxy is kept or closed. A SecurityException from the platform becomes an empty
 * list or a null name.
 */
package com.norbetra.antiradar.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows Bluetooth headsets and A2DP devices between start and stop, and tells the subclass when
 * one connects or disconnects and when SCO audio comes up or goes down.
 */
public abstract class BluetoothHeadsetUtils {

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Null until the adapter hands over the proxy, and null again after stop or a service
     * disconnect; a null proxy counts as no connected devices.
     */
    private BluetoothProfile headsetProxy;
    private BluetoothProfile a2dpProxy;
    /**
     * Set by start and cleared by stop; both the proxy listener and the receiver registration
     * depend on it.
     */
    private boolean started;

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy request is asynchronous, so it can answer after stop; such a proxy is
            // closed at once and not kept.
            if (!started) {
                adapter.closeProfileProxy(profile, proxy);
                return;
            }
            if (profile == BluetoothProfile.HEADSET) {
                headsetProxy = proxy;
                // A device that was connected before start sends no state-change broadcast
                // afterwards, so this check is what reports it.
                if (!connectedDevices(proxy).isEmpty()) {
                    onHeadsetConnected();
                }
            } else if (profile == BluetoothProfile.A2DP) {
                a2dpProxy = proxy;
                if (!connectedDevices(proxy).isEmpty()) {
                    onA2DPConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headsetProxy = null;
            } else if (profile == BluetoothProfile.A2DP) {
                a2dpProxy = null;
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as disconnected and fires onHeadsetDisconnected; other
                // states, such as connecting, fire nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Only A2DP connects are reported; an A2DP disconnect fires no callback.
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED) {
                    onA2DPConnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing extra reads as the error state, which matches neither branch and is
                // ignored.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothHeadsetUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts listening. Returns false on a device without Bluetooth.
     */
    public boolean start() {
        if (adapter == null) {
            return false;
        }
        // A second start returns true and does nothing more, so the receiver is never registered
        // twice.
        if (started) {
            return true;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        // Set before the proxies are requested, so the listener keeps them instead of closing
        // them.
        started = true;
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        return true;
    }

    public void stop() {
        if (!started) {
            return;
        }
        // Reached only after a matching start, because the started check above returns first
        // otherwise.
        context.unregisterReceiver(receiver);
        if (headsetProxy != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
            headsetProxy = null;
        }
        if (a2dpProxy != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
            a2dpProxy = null;
        }
        started = false;
    }

    /**
     * The name of the connected headset, else of the connected A2DP device, else null.
     */
    public String getBluetoothDeviceName() {
        // Headset devices come first, then A2DP devices; a device whose name cannot be read is
        // skipped. For example, a headset with an unreadable name and an A2DP device named Car
        // returns Car.
        for (BluetoothProfile proxy : new BluetoothProfile[]{headsetProxy, a2dpProxy}) {
            for (BluetoothDevice device : connectedDevices(proxy)) {
                String name = deviceName(device);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Names of the paired devices; empty without Bluetooth or its permission.
     */
    public List<String> getBondedDevices() {
        List<String> names = new ArrayList<>();
        if (adapter == null) {
            return names;
        }
        try {
            // Without the Bluetooth permission this call throws, and the catch below returns the
            // empty list.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = deviceName(device);
                if (name != null) {
                    names.add(name);
                }
            }
        } catch (SecurityException ignored) {
        }
        return names;
    }

    private static List<BluetoothDevice> connectedDevices(BluetoothProfile proxy) {
        if (proxy == null) {
            return new ArrayList<>();
        }
        try {
            // The platform call can throw without the Bluetooth permission; that case is treated
            // as no connected devices.
            return proxy.getConnectedDevices();
        } catch (SecurityException e) {
            return new ArrayList<>();
        }
    }

    private static String deviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            // A null name makes both callers skip the device.
            return null;
        }
    }

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onA2DPConnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();
}

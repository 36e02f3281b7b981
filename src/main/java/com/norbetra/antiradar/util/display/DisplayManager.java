/*
 * Keeps at most one listener for the device display and one for the car display, plus the current
 * display type, and notifies the listeners when the type switches. A switch flags both holders and
 * builds up to two tasks. The listener of the side being left runs first and the side being
 * entered second, or the single flagged listener runs alone. Both tasks run on the main looper,
 * and the second is posted only once the first invokes the callback it was handed, so listeners
 * set the timing of the hand-over. Unregistering one side switches to the other side if that side
 * is registered.
 */
package com.norbetra.antiradar.util.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.norbetra.antiradar.NavApplication;

import java.util.Objects;

import unnamed.DisplayType;
import unnamed.DisplayChangeListener;

public class DisplayManager
{
    private static class DisplayHolder
    {
        /**
         * Set while the listener is owed a notification for the current switch; dispatch clears it
         * when it builds the task.
         */
        boolean notify = false;
        DisplayChangeListener listener;

        public void destroy()
        {
            this.notify = false;
            this.listener = null;
        }
    }

    /**
     * A step that is handed a callback to invoke once it has finished.
     */
    private interface TaskWithCallback
    {
        void start(@NonNull Runnable callback);
    }

    /**
     * All dispatch is queued on the main thread's looper, so listeners run on the UI thread even
     * when the switch is requested from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DisplayHolder deviceHolder;
    private DisplayHolder carHolder;

    private DisplayType currentType = DisplayType.Device;


    public static DisplayManager get(Context context)
    {
        return ((NavApplication) context.getApplicationContext()).getDisplayManager();
    }

    private void runCallback(TaskWithCallback task)
    {
        // A null task means there is no second listener, so nothing is posted. The second task
        // gets an empty callback, which ends the chain.
        if (task != null) {
            handler.post(() -> task.start(() -> {
            }));
        }
    }

    private void chainTasks(TaskWithCallback main, TaskWithCallback other)
    {
        // other is posted only when main invokes its callback; if main never calls back, other
        // never runs.
        main.start(() -> DisplayManager.this.runCallback(other));
    }

    private void dispatchToCar()
    {
        TaskWithCallback preTask = null;
        TaskWithCallback postTask = null;

        // Switching to car: the device listener, being left, goes first; the car listener goes
        // second, or first if no device listener is flagged.
        if (this.deviceHolder != null && this.deviceHolder.notify) {
            preTask = this.deviceHolder.listener::onDisplayChangedToCar;
            this.deviceHolder.notify = false;
        }

        if (this.carHolder != null && this.carHolder.notify) {
            if (preTask == null) {
                preTask = this.carHolder.listener::onDisplayChangedToCar;
            } else {
                postTask = this.carHolder.listener::onDisplayChangedToCar;
            }

            this.carHolder.notify = false;
        }

        // Throws NullPointerException when neither holder exists. That happens only if
        // setDisplayType switches with no listener registered, since a switch flags every holder
        // that exists.
        Objects.requireNonNull(preTask);
        postDispatch(preTask, postTask);
    }

    private void dispatchToDevice()
    {
        TaskWithCallback preTask = null;
        TaskWithCallback postTask = null;

        // Mirror of dispatchToCar: the car listener, being left, goes first.
        if (this.carHolder != null && this.carHolder.notify) {
            preTask = this.carHolder.listener::onDisplayChangedToDevice;
            this.carHolder.notify = false;
        }

        if (this.deviceHolder != null && this.deviceHolder.notify) {
            if (preTask == null) {
                preTask = this.deviceHolder.listener::onDisplayChangedToDevice;
            } else {
                postTask = this.deviceHolder.listener::onDisplayChangedToDevice;
            }
            this.deviceHolder.notify = false;
        }

        Objects.requireNonNull(preTask);
        postDispatch(preTask, postTask);
    }


    private void postDispatch(TaskWithCallback preTask, TaskWithCallback postTask)
    {
        handler.post(() -> DisplayManager.this.chainTasks(preTask, postTask));
    }

    /**
     * A device registration always replaces the previous holder. A car registration is ignored
     * while a car holder exists. Nothing is dispatched here.
     */
    public void registerListener(@NonNull DisplayType type, DisplayChangeListener listener)
    {
        if (type == DisplayType.Device) {
            this.deviceHolder = new DisplayHolder();
            this.deviceHolder.notify = true;
            this.deviceHolder.listener = listener;
        } else if (type == DisplayType.Car) {
            if (this.carHolder == null) {
                this.carHolder = new DisplayHolder();
                this.carHolder.notify = true;
                this.carHolder.listener = listener;
            }
        }

        // While only a car listener is registered, the current type follows this call, so
        // registering Car first makes car mode current.
        if (hasCarDisplay() && !hasDeviceDisplay()) {
            currentType = type;
        }
    }

    public void setDisplayType(@NonNull DisplayType type)
    {
        // Asking for the current type is a no-op, so repeated calls do not notify again.
        if (currentType != type) {
            if (this.carHolder != null) {
                this.carHolder.notify = true;
            }

            if (this.deviceHolder != null) {
                this.deviceHolder.notify = true;
            }

            this.currentType = type;

            if (type == DisplayType.Device) {
                dispatchToDevice();
            } else if (type == DisplayType.Car) {
                dispatchToCar();
            }
        }
    }

    public boolean hasCarDisplay()
    {
        return this.carHolder != null;
    }

    public boolean isCarMode()
    {
        return currentType == DisplayType.Car;
    }

    public boolean hasDeviceDisplay()
    {
        return this.deviceHolder != null;
    }

    public boolean isDeviceMode()
    {
        return currentType == DisplayType.Device;
    }

    public void unregister(@NonNull DisplayType notifyEventType)
    {
        if (notifyEventType == DisplayType.Device) {
            if (this.deviceHolder != null) {
                this.deviceHolder.destroy();
                this.deviceHolder = null;

                // The device holder is already gone, so the switch notifies only the car listener.
                if (hasCarDisplay() && !isCarMode()) {
                    setDisplayType(DisplayType.Car);
                }
            }
        }

        if (notifyEventType == DisplayType.Car) {
            if (this.carHolder != null) {
                this.carHolder.destroy();
                this.carHolder = null;

                // Likewise, only the device listener hears about this switch.
                if (hasDeviceDisplay() && !isDeviceMode()) {
                    setDisplayType(DisplayType.Device);
                }
            }
        }
    }
}

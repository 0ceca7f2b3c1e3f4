/*
 * Drives one Bluetooth RFCOMM link through a status machine held in mStatus. Public calls check
 * the current status, start the work and announce each step through setStatus as a property-change
 * event. Scanning runs the adapter's discovery and restarts it after each round, and the broadcast
 * receiver adds each new accepted device to mDevices and tells the discovery listeners. Connecting
 * runs on a worker thread that tries the devices in turn and posts its result to the main thread,
 * where the result is applied only if that thread still owns mConnectThread. A successful link is
 * saved to shared preferences, which reconnect reads later, and a dropped link starts retrying
 * that device.
 */
package com.velnelin.carelib.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnelin.carelib.communication.events.DeviceFoundEvent;
import com.velnelin.carelib.core.CareLibException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth link to one device over RFCOMM (Serial Port Profile): scans for the devices that
 * the filter accepts, connects, keeps the devices it has connected to as known devices, reconnects
 * when the link is lost, and hands the connected socket on as {@link #getRemote()}.
 * <p>
 * Status changes are fired as PROPERTY_STATUS property-change events, on the thread of the call
 * that causes them, or on the main thread for what happens in the background (connecting,
 * Bluetooth going off, the link going down).
 */
public class Communication {

    /**
     * Events under this name carry the old and new CommunicationStatus. PropertyChangeSupport
     * fires nothing when the two are equal, so setting the same status twice gives no event.
     */
    public static final String PROPERTY_STATUS = "com.velnelin.carelib.communication.Communication#PROPERTY_STATUS";

    /** The Serial Port Profile service that the instrument offers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String TAG = "Communication";
    /**
     * Name of the preferences file of known devices: each key is a device address and each value
     * its name, stored as "" when the device reports none.
     */
    private static final String KNOWN_DEVICES = "com.velnelin.carelib.communication.KnownDevices";
    /**
     * Pause after each full pass over the device list, and only when retrying.
     */
    private static final long RECONNECT_DELAY_MS = 2000;

    /**
     * Null when the device has no Bluetooth. The status is then NOT_SUPPORTED, no status check in
     * the public methods lets them through, and the receiver is never registered.
     */
    private final BluetoothAdapter mAdapter;
    /**
     * May be null, and then every device found is accepted.
     */
    private final DeviceFilter mDeviceFilter;
    private final SharedPreferences mKnownDevices;
    /**
     * Carries connection outcomes from the worker thread back to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered to
     * them.
     */
    private final List<DeviceDiscoveryListener> mDiscoveryListeners = new CopyOnWriteArrayList<>();
    /**
     * Filled on the main thread by the receiver and copied out by getDevices from any thread.
     */
    private final List<DeviceInfo> mDevices = new CopyOnWriteArrayList<>();

    private volatile CommunicationStatus mStatus;
    private volatile DeviceInfo mCurrentDevice;
    /**
     * Set only by onConnected; cleared by disconnect, a lost link or Bluetooth going off.
     */
    private volatile BluetoothSocket mSocket;
    /** The thread of the running connection attempts; null when none runs or they were stopped. */
    private volatile Thread mConnectThread;
    /**
     * The socket whose blocking connect() is running, kept so that stopConnecting can close it and
     * make connect() fail at once.
     */
    private volatile BluetoothSocket mAttemptSocket;

    public Communication(CommunicationDelegate delegate, DeviceFilter deviceFilter) {
        // The application context keeps the receiver and the preferences independent of whichever
        // component the delegate returns.
        Context context = delegate.getContext().getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        mDeviceFilter = deviceFilter;
        mKnownDevices = context.getSharedPreferences(KNOWN_DEVICES, Context.MODE_PRIVATE);
        if (mAdapter == null) {
            mStatus = CommunicationStatus.NOT_SUPPORTED;
            return;
        }
        // With Bluetooth off the status starts as NO_MEDIUM_ACTIVE, and the STATE_ON broadcast
        // later moves it to IDLE.
        mStatus = mAdapter.isEnabled() ? CommunicationStatus.IDLE : CommunicationStatus.NO_MEDIUM_ACTIVE;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The receiver is registered without a handler, so every broadcast is handled on the main
        // thread.
        context.registerReceiver(mReceiver, filter);
    }

    public CommunicationStatus getStatus() {
        return mStatus;
    }

    public boolean isConnected() {
        return mStatus == CommunicationStatus.CONNECTED;
    }

    /** The device connected, being connected to, or whose link failed or was lost; else null. */
    public DeviceInfo getCurrentDevice() {
        return mCurrentDevice;
    }

    /** The connected BluetoothSocket, or null. */
    public Object getRemote() {
        return mSocket;
    }

    /** The devices found by the current or last scan. */
    public List<DeviceInfo> getDevices() {
        return new ArrayList<>(mDevices);
    }

    /** The devices connected to before, remembered across runs. */
    public List<DeviceInfo> getKnownDevices() {
        // Builds a new list on each call, in the order the preferences map gives; reconnect tries
        // the devices in that order.
        List<DeviceInfo> devices = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mKnownDevices.getAll().entrySet()) {
            // The cast holds because onConnected writes only strings to this file, with "" for a
            // device that has no name.
            devices.add(new DeviceInfo((String) entry.getValue(), entry.getKey()));
        }
        return devices;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void addDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        mDiscoveryListeners.add(listener);
    }

    public void removeDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        mDiscoveryListeners.remove(listener);
    }

    /** Scans until stopScan; each device that the filter accepts is reported once. */
    public void startScan() throws CareLibException {
        // Only IDLE allows a scan, so NOT_SUPPORTED, NO_MEDIUM_ACTIVE and any connection in
        // progress throw.
        if (mStatus != CommunicationStatus.IDLE) {
            throw new CareLibException("Cannot scan while " + mStatus);
        }
        // The list is cleared even when discovery then fails to start, so getDevices is empty
        // after that exception.
        mDevices.clear();
        // If discovery does not start, the status stays IDLE and no event is fired.
        if (!mAdapter.startDiscovery()) {
            throw new CareLibException("Bluetooth discovery did not start");
        }
        setStatus(CommunicationStatus.SCANNING);
    }

    public void stopScan() {
        if (mStatus != CommunicationStatus.SCANNING) {
            return;
        }
        mAdapter.cancelDiscovery();
        // Two events in a row; listeners see SCANNING_FINISHED before the status settles at IDLE.
        setStatus(CommunicationStatus.SCANNING_FINISHED);
        setStatus(CommunicationStatus.IDLE);
    }

    /**
     * Connects to the device once: CONNECTING, then CONNECTED or CONNECTION_FAILED and IDLE. A scan
     * that still runs is cancelled and goes on to CONNECTING with no IDLE between.
     */
    public void connect(DeviceInfo device) throws CareLibException {
        // The discovery is cancelled here because onDeviceFound ignores results outside SCANNING.
        if (mStatus == CommunicationStatus.SCANNING) {
            mAdapter.cancelDiscovery();
            setStatus(CommunicationStatus.SCANNING_FINISHED);
        } else if (mStatus != CommunicationStatus.IDLE) {
            throw new CareLibException("Cannot connect while " + mStatus);
        }
        // A single device with no retry: one attempt, then CONNECTED or CONNECTION_FAILED.
        startConnecting(Collections.singletonList(device), false);
    }

    /** Reconnects to the known devices. */
    public void reconnect() throws CareLibException {
        // Throws when no device was ever connected, because the list is then empty.
        reconnectToDevices(getKnownDevices());
    }

    /** Tries the devices in turn, again and again, until one connects or stopReconnect. */
    public void reconnectToDevices(List<DeviceInfo> devices) throws CareLibException {
        if (mStatus != CommunicationStatus.IDLE) {
            throw new CareLibException("Cannot reconnect while " + mStatus);
        }
        // Checked here because startConnecting takes devices.get(0) as the current device.
        if (devices.isEmpty()) {
            throw new CareLibException("No device to reconnect to");
        }
        startConnecting(devices, true);
    }

    /** Stops connecting or reconnecting: IDLE. */
    public void stopReconnect() throws CareLibException {
        // CONNECTING is accepted as well, so a single connect can be cancelled too.
        if (mStatus != CommunicationStatus.CONNECTING && mStatus != CommunicationStatus.RECONNECTING) {
            throw new CareLibException("Not reconnecting but " + mStatus);
        }
        // Clearing the thread first makes any result the worker has already posted be ignored.
        stopConnecting();
        mCurrentDevice = null;
        setStatus(CommunicationStatus.IDLE);
    }

    /** Closes the link: DISCONNECTING, DISCONNECTED, then IDLE. */
    public void disconnect() {
        if (mStatus != CommunicationStatus.CONNECTED) {
            return;
        }
        // DISCONNECTING is fired while mSocket still holds the open socket.
        setStatus(CommunicationStatus.DISCONNECTING);
        closeQuietly(mSocket);
        mSocket = null;
        setStatus(CommunicationStatus.DISCONNECTED);
        // The device is cleared only after DISCONNECTED, so listeners of that event can still read
        // it.
        mCurrentDevice = null;
        setStatus(CommunicationStatus.IDLE);
    }

    /**
     * Listeners run on the caller's thread, synchronously, before this method returns.
     */
    private void setStatus(CommunicationStatus status) {
        CommunicationStatus old = mStatus;
        mStatus = status;
        Log.d(TAG, "Status " + old + " -> " + status);
        mPropertyChangeSupport.firePropertyChange(PROPERTY_STATUS, old, status);
    }

    /**
     * The attempts run on their own thread, which is set before the status event so that a
     * listener may stop them at once.
     */
    private void startConnecting(List<DeviceInfo> devices, boolean retry) {
        // The lambda copies the list, so later changes by the caller don't change the attempts.
        Thread thread = new Thread(() -> runConnection(new ArrayList<>(devices), retry), "carelib-connect");
        mConnectThread = thread;
        // In a retry run this stays the first device while the others are tried.
        mCurrentDevice = devices.get(0);
        setStatus(retry ? CommunicationStatus.RECONNECTING : CommunicationStatus.CONNECTING);
        // A listener of the status event may have called stopReconnect, which clears
        // mConnectThread. The thread is then never started.
        if (mConnectThread == thread) {
            thread.start();
        }
    }

    private void runConnection(List<DeviceInfo> devices, boolean retry) {
        // The thread itself serves as the ownership token: a run ends as soon as mConnectThread no
        // longer points to it.
        Thread self = Thread.currentThread();
        do {
            for (DeviceInfo device : devices) {
                // Checked before every attempt, so a stopped run makes no further attempts.
                if (mConnectThread != self) {
                    return;
                }
                BluetoothSocket attempt = null;
                try {
                    // An invalid address makes getRemoteDevice throw IllegalArgumentException,
                    // which the RuntimeException branch catches and treats as a failed attempt.
                    BluetoothSocket socket = mAdapter.getRemoteDevice(device.getAddress()).createRfcommSocketToServiceRecord(SPP_UUID);
                    attempt = socket;
                    mAttemptSocket = socket;
                    socket.connect();
                    // The result goes to the main thread, and onConnected checks ownership again
                    // there.
                    mMainHandler.post(() -> onConnected(self, device, socket));
                    return;
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Could not connect to " + device + ": " + e.getMessage());
                    // The attempt is still null if creating the socket threw, and closeQuietly
                    // ignores null.
                    closeQuietly(attempt);
                }
            }
            if (retry) {
                try {
                    // stopConnecting interrupts this sleep, and the run then ends without posting
                    // a failure.
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (retry);
        // Reached only without retry, after one pass. For example, connect to a single device that
        // fails once leads straight to CONNECTION_FAILED and then IDLE.
        mMainHandler.post(() -> onConnectionFailed(self));
    }

    private void onConnected(Thread thread, DeviceInfo device, BluetoothSocket socket) {
        // If the run was stopped while connect() was completing, the fresh socket is closed rather
        // than left open.
        if (mConnectThread != thread) {
            closeQuietly(socket);
            return;
        }
        mConnectThread = null;
        mAttemptSocket = null;
        mSocket = socket;
        mCurrentDevice = device;
        // Keyed by address, so connecting to the same device again only updates its name.
        mKnownDevices.edit().putString(device.getAddress(), device.getName() == null ? "" : device.getName()).apply();
        setStatus(CommunicationStatus.CONNECTED);
    }

    private void onConnectionFailed(Thread thread) {
        // After a stop, stopReconnect has already set IDLE, so a late failure must not fire any
        // event.
        if (mConnectThread != thread) {
            return;
        }
        mConnectThread = null;
        mAttemptSocket = null;
        setStatus(CommunicationStatus.CONNECTION_FAILED);
        // Cleared between the two events, so CONNECTION_FAILED listeners can still read the
        // device.
        mCurrentDevice = null;
        setStatus(CommunicationStatus.IDLE);
    }

    private void stopConnecting() {
        Thread thread = mConnectThread;
        // Read and cleared before interrupting, so the worker's next ownership check fails even
        // when the interrupt lands outside sleep.
        mConnectThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        // Closing the socket aborts a blocking connect(), which an interrupt alone does not.
        closeQuietly(mAttemptSocket);
        mAttemptSocket = null;
    }

    private void onDeviceFound(BluetoothDevice device) {
        // Results that arrive after stopScan, or after connect cancelled the scan, are dropped.
        if (mStatus != CommunicationStatus.SCANNING || device == null) {
            return;
        }
        DeviceInfo info = new DeviceInfo(device.getName(), device.getAddress());
        // Equality is by address, so a device seen again under another name is reported once. A
        // rejected device is not stored, so the filter is asked again each time that device is
        // seen.
        if (mDevices.contains(info) || (mDeviceFilter != null && !mDeviceFilter.isValidDevice(info))) {
            return;
        }
        mDevices.add(info);
        DeviceFoundEvent event = new DeviceFoundEvent(this, info);
        for (DeviceDiscoveryListener listener : mDiscoveryListeners) {
            // Listeners are called on the main thread, from the receiver.
            listener.onDeviceFound(event);
        }
    }

    /** The connected device went away: CONNECTION_LOST, then RECONNECTING to it. */
    private void onLinkDown(BluetoothDevice device) {
        DeviceInfo current = mCurrentDevice;
        // A disconnection of any other device, or while not CONNECTED, is ignored.
        if (mStatus != CommunicationStatus.CONNECTED || device == null || current == null
                || !current.getAddress().equals(device.getAddress())) {
            return;
        }
        closeQuietly(mSocket);
        mSocket = null;
        setStatus(CommunicationStatus.CONNECTION_LOST);
        // Reconnecting starts only if no listener of CONNECTION_LOST moved the status on.
        if (mStatus == CommunicationStatus.CONNECTION_LOST) {
            // Retries only the lost device, one attempt every RECONNECT_DELAY_MS, until it
            // connects or stopReconnect is called.
            startConnecting(Collections.singletonList(current), true);
        }
    }

    private void onBluetoothOff() {
        // Turning off sends both TURNING_OFF and OFF, and this check handles only the first of
        // them.
        if (mStatus == CommunicationStatus.NO_MEDIUM_ACTIVE) {
            return;
        }
        // Stopping first means that a connection the worker is still posting gets closed in
        // onConnected.
        stopConnecting();
        closeQuietly(mSocket);
        mSocket = null;
        mCurrentDevice = null;
        // Reached from any status, including SCANNING and CONNECTED, with no intermediate events.
        setStatus(CommunicationStatus.NO_MEDIUM_ACTIVE);
    }

    /**
     * Accepts null; a failure to close is logged and not thrown, so cleanup paths always go on.
     */
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "Could not close the socket: " + e.getMessage());
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for broadcasts that carry no device, such as state changes and the end of a
            // discovery round.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state gives ERROR, which matches neither branch below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    onBluetoothOff();
                } else if (state == BluetoothAdapter.STATE_ON && mStatus == CommunicationStatus.NO_MEDIUM_ACTIVE) {
                    setStatus(CommunicationStatus.IDLE);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onDeviceFound(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A discovery round lasts about 12 s; the scan goes on until stopScan.
                if (mStatus == CommunicationStatus.SCANNING) {
                    mAdapter.startDiscovery();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Any device's ACL disconnection arrives here, and onLinkDown keeps only the one
                // currently connected.
                onLinkDown(device);
            }
        }
    };
}

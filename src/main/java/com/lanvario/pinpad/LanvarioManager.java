package com.lanvario.pinpad;

import android.content.Context;
import android.hardware.IBluepadService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.io.IOException;

/**
 * Thin wrapper over the "lanvario" system service. Instances come only from create().
 */
public class LanvarioManager {
    private final Context context;
    private final IBluepadService service;

    private LanvarioManager(Context context, IBluepadService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Returns null when no "lanvario" service is registered, so callers must check the result
     * before use.
     */
    public static LanvarioManager create(Context context) {
        IBinder binder = ServiceManager.getService("lanvario");
        if (binder == null)
            return null;
        IBluepadService service = IBluepadService.Stub.asInterface(binder);
        return new LanvarioManager(context, service);
    }

    /* Tells the service that the pinpad is ready */
    public void setReady() {
        try {
            service.setPinpadReady();
        } catch (RemoteException e) {
            Log.e("LanvarioManager", "Failed to invoke 'setPinpadReady' method", e);
        }
    }

    /* Gets the status of the pinpad, or -1 if the call fails */
    public int getStatus() {
        try {
            return service.getPinpadStatus();
        } catch (RemoteException e) {
            Log.e("LanvarioManager", "Failed to invoke 'getPinpadStatus' method", e);
        }
        return -1;
    }

    /**
     * The service gets the pipe's write end and we keep the read end; the descriptor it returns is
     * where we write. Any failure yields null.
     */
    private PinpadStreams openPort(int baudRate) {
        ParcelFileDescriptor[] pipes;
        try {
            pipes = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            Log.e("LanvarioManager", "Failed to create pipe", e);
            return null;
        }
        ParcelFileDescriptor fd;
        try {
            fd = service.openPinpad(pipes[1], baudRate);
        } catch (RemoteException e) {
            Log.e("LanvarioManager", "Failed to invoke 'openPinpad' method", e);
            // Neither pipe end is handed to a stream on this path, so both are closed here.
            try {
                pipes[0].close();
            } catch (IOException ignored) {
            }
            try {
                pipes[1].close();
            } catch (IOException ignored) {
            }
            return null;
        }
        // The service holds its own copy of the write end, so ours is closed, and so is the read
        // end when no descriptor came back.
        try {
            pipes[1].close();
        } catch (IOException ignored) {
        }
        if (fd == null) {
            try {
                pipes[0].close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return new PinpadStreams(pipes[0], fd);
    }

    public PinpadStreams open() {
        // Always opens at 115200 baud.
        return openPort(115200);
    }
}

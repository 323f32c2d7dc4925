/*
 * Stand-in for the vendor's "lanvario" pinpad service, which this machine does not have: a ready
 * flag for the status, and a pinpad that echoes what is written to it, on a thread of its own.
 */
package com.lanvario.pinpad;

import android.hardware.IBluepadService;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PinpadServiceStub extends IBluepadService.Stub {
    public static final int STATUS_NOT_READY = 0;
    public static final int STATUS_READY = 1;

    private volatile boolean ready;

    @Override
    public void setPinpadReady() {
        ready = true;
    }

    @Override
    public int getPinpadStatus() {
        return ready ? STATUS_READY : STATUS_NOT_READY;
    }

    /**
     * Echoes into the given write end for ten seconds; the returned end is where the caller writes.
     * A read here does not wait for data, so the echo polls.
     */
    @Override
    public ParcelFileDescriptor openPinpad(ParcelFileDescriptor fd, int baudRate) throws RemoteException {
        ParcelFileDescriptor[] pipe;
        ParcelFileDescriptor reply;
        try {
            pipe = ParcelFileDescriptor.createPipe();
            // A binder call from another process hands the service its own copy of the descriptor.
            reply = fd.dup();
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
        Thread echo = new Thread(() -> {
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
                 OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(reply)) {
                byte[] buffer = new byte[256];
                long end = System.currentTimeMillis() + 10_000;
                while (System.currentTimeMillis() < end) {
                    int count = in.read(buffer);
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        out.flush();
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "pinpad-echo");
        echo.setDaemon(true);
        echo.start();
        return pipe[1];
    }
}

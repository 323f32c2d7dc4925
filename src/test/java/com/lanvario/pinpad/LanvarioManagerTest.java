/*
 * Tests the pinpad manager against binder services registered with Robolectric's ServiceManager
 * shadow under the pinpad service name. One test runs a working service through status, setReady
 * and an echo over the streams that open returns. Another hides the service and expects create to
 * give null. The third has every call throw RemoteException and expects setReady to pass quietly,
 * getStatus to give -1 and open to give null.
 */
package com.lanvario.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.IBluepadService;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.renmefen.ordermanager.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LanvarioManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void echoesThroughTheService() throws Exception {
        // A one-slot array lets the anonymous service below hand back the descriptor it was given.
        ParcelFileDescriptor[] handed = new ParcelFileDescriptor[1];
        // Subclassing the service class keeps its behaviour and only records the descriptor passed
        // to openPinpad.
        ShadowServiceManager.addBinderService("lanvario", IBluepadService.class, new PinpadServiceStub() {
            @Override
            public ParcelFileDescriptor openPinpad(ParcelFileDescriptor fd, int baudRate) throws RemoteException {
                handed[0] = fd;
                return super.openPinpad(fd, baudRate);
            }
        });
        LanvarioManager pinpad = LanvarioManager.create(context);
        // The status moves from not ready to ready only through setReady.
        assertEquals(PinpadServiceStub.STATUS_NOT_READY, pinpad.getStatus());
        pinpad.setReady();
        assertEquals(PinpadServiceStub.STATUS_READY, pinpad.getStatus());

        PinpadStreams streams = pinpad.open();
        OutputStream output = streams.getOutputStream();
        output.write("hello".getBytes(StandardCharsets.UTF_8));
        output.flush();
        // Launch.read polls, for up to five seconds, for the five bytes the service echoes back.
        assertEquals("hello", Launch.read(streams.getInputStream(), 5));
        // The service writes to its own copy of the write end; this side's copy is closed.
        assertFalse(handed[0].getFileDescriptor().valid());
    }

    @Test
    public void noServiceGivesNoManager() {
        // Robolectric keeps a service added by an earlier test; this hides it for this test.
        ShadowServiceManager.setServiceAvailability("lanvario", false);
        // With the service unavailable, create returns null instead of a manager.
        assertNull(LanvarioManager.create(context));
    }

    @Test
    public void failingServiceGivesNoStatusAndNoStreams() {
        // Every call the manager makes throws, so all three failure paths are covered.
        ShadowServiceManager.addBinderService("lanvario", IBluepadService.class, new IBluepadService.Stub() {
            @Override
            public void setPinpadReady() throws RemoteException {
                throw new RemoteException("down");
            }

            @Override
            public int getPinpadStatus() throws RemoteException {
                throw new RemoteException("down");
            }

            @Override
            public ParcelFileDescriptor openPinpad(ParcelFileDescriptor fd, int baudRate) throws RemoteException {
                throw new RemoteException("down");
            }
        });
        LanvarioManager pinpad = LanvarioManager.create(context);
        // setReady must not throw even though the service does.
        pinpad.setReady();
        assertEquals(-1, pinpad.getStatus());
        assertNull(pinpad.open());
    }
}

/*
 * Wraps the read end of a pipe and a second descriptor in auto-closing streams, so closing a
 * stream also closes its descriptor; the getters hand back the same two stream objects every time.
 */
package com.lanvario.pinpad;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PinpadStreams {
    private InputStream input;
    private OutputStream output;

    PinpadStreams(ParcelFileDescriptor in, ParcelFileDescriptor out) {
        input = new ParcelFileDescriptor.AutoCloseInputStream(in);
        output = new ParcelFileDescriptor.AutoCloseOutputStream(out);
    }

    public InputStream getInputStream() throws IOException {
        return input;
    }

    public OutputStream getOutputStream() throws IOException {
        return output;
    }
}

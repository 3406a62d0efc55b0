package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Part of the USB dongle stand-in (see DongleDevice): a Robolectric shadow of UsbRequest. Queued
 * on an OUT endpoint it sends the buffer's bytes to the device; queued on an IN endpoint it waits
 * for the device's next answer, which lands at the start of the buffer's array.
 */
@Implements(UsbRequest.class)
public class ShadowDongleRequest {

    @RealObject
    UsbRequest real;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    /**
     * For IN, length is ignored here; Android limits the transfer to it.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (connection == null) {
            return false;
        }
        ShadowDongleConnection shadow = Shadow.extract(connection);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            this.buffer = buffer;
            shadow.queueIn(this);
        } else {
            shadow.send(Arrays.copyOf(buffer.array(), length));
        }
        return true;
    }

    @Implementation
    protected void close() {
        connection = null;
    }

    void fill(byte[] data) {
        System.arraycopy(data, 0, buffer.array(), 0, Math.min(data.length, buffer.capacity()));
    }
}

/*
 * Sends a connection's control transfers and queued requests to the matching DongleDevice.
 */
package stubs.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Part of the USB dongle stand-in (see DongleDevice): a Robolectric shadow of UsbDeviceConnection
 * that carries a connection's traffic to its DongleDevice. Control transfers read its
 * descriptors; a command queued on the OUT endpoint is answered, a moment later, into the next
 * request queued on the IN endpoint, which requestWait then returns.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowDongleConnection {

    @RealObject
    private UsbDeviceConnection real;
    private final Deque<ShadowDongleRequest> waitingIn = new ArrayDeque<>();
    private final Deque<byte[]> unread = new ArrayDeque<>();
    private final BlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();

    private DongleDevice device() {
        return DongleDevice.find((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Ignores intf and force, unlike Android, which claims the given interface.
        return device() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        // Always true here, whereas Android returns false when releasing fails.
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        DongleDevice device = device();
        // Ignores index and timeout, unlike Android, which gives up after timeout milliseconds.
        return device == null ? -1 : device.descriptor(requestType, request, value, buffer, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return completed.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    synchronized void queueIn(ShadowDongleRequest request) {
        waitingIn.add(request);
        deliver();
    }

    void send(byte[] command) {
        DongleDevice device = device();
        final byte[] answer = device == null ? null : device.answer(command);
        if (answer != null) {
            Thread reply = new Thread(() -> {
                try {
                    Thread.sleep(5); // the device's latency
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    unread.add(answer);
                    deliver();
                }
            });
            reply.setDaemon(true);
            reply.start();
        }
    }

    private void deliver() {
        while (!unread.isEmpty() && !waitingIn.isEmpty()) {
            ShadowDongleRequest request = waitingIn.poll();
            request.fill(unread.poll());
            completed.add(request.real);
        }
    }
}

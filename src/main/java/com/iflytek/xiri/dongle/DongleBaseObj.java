/*
 * Opens a USB dongle through Android's USB host API, claims one interface, and runs a background
 * receive thread and a repeating heartbeat timer on top of the connection. Subclasses supply the
 * validity check, the interface index, the heartbeat body and the data callback. openDongle must
 * succeed before the send and read helpers can work, because they return false or null while the
 * connection field is null. closeDevice cancels the timer, then releases the interface and closes
 * the connection.
 */
package com.iflytek.xiri.dongle;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dongle device object
 */
public abstract class DongleBaseObj extends DeviceBase {

    private static final String TAG = "DongleBaseObj";

    /**
     * Timeout in milliseconds for the bulk write in sendPacketToDongle_Impl.
     */
    private static final int DEFAULT_TIMEOUT_WRITE = 1000;
    /**
     * Timeout in milliseconds for the single bulk read in readPacketFromDongle_Impl.
     */
    private static final int DEFAULT_ACK_TIMEOUT = 500; // 500ms


    /**
     * Passed to heartBeat and multiplied by 1000 for the timer period, so 5 gives one heartbeat
     * every 5000 ms.
     */
    private static final int HEART_BEAT_INTERVAL = 5; // 5s



    private UsbDeviceConnection mDongleConnection = null;
    private UsbInterface mInterfaceIsp = null;
    private UsbEndpoint mInEndpoint = null;
    private UsbEndpoint mOutEndpoint = null;

    private Timer mHeartBeatTimer = null;
    private DongleRecvThread mRecvThread = null;

    /**
     * must override by sub class
     *
     * @param heartbeatInterval heart beat interval in seconds
     * @return false to stop the heart beat
     */
    protected abstract boolean heartBeat(int heartbeatInterval);

    public DongleBaseObj() {
        super();
    }

    /**
     * open dongle device
     *
     * @param id         passed on to openDevice
     * @param usbManager
     * @param device     usb device
     * @param listener
     * @return true or false
     */
    public final boolean openDongle(int id, UsbManager usbManager, UsbDevice device, DeviceIspEvent listener) {
        if (usbManager == null || device == null) {
            return false;
        }

        //check dongle
        if (!isDongleValid(device)) {
            return false;
        }

        MyLog.say_d(TAG, "openDevice");

        //open usb device
        mDongleConnection = usbManager.openDevice(device);
        if (mDongleConnection == null) {
            MyLog.say_e(TAG, "open usb device error!");
            return false;
        }
        MyLog.say_d(TAG, "open usb device ok");

        mInterfaceIsp = device.getInterface(getIspInterfaceIndex());

        // Passing true forces the claim away from any kernel driver. On failure the connection is
        // closed and the fields are cleared, so no half-open state remains.
        if (mInterfaceIsp == null || !mDongleConnection.claimInterface(mInterfaceIsp, true)) {
            MyLog.say_e(TAG, "claim isp interface error!");
            mDongleConnection.close();
            mDongleConnection = null;
            mInterfaceIsp = null;
            return false;
        }

        // The code does not check endpoint directions, so the interface must list its input
        // endpoint first and its output endpoint second.
        mInEndpoint = mInterfaceIsp.getEndpoint(0); //first endpoint is input
        mOutEndpoint = mInterfaceIsp.getEndpoint(1); //second is output

        //start thread for monitor received data
        mRecvThread = new DongleRecvThread(this, mDongleConnection, mInEndpoint);
        mRecvThread.start();

        // Cancelling any earlier timer keeps a second openDongle call from leaving two heartbeats
        // running.
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }

        //start heart beat
        mHeartBeatTimer = new Timer();
        // The first heartbeat runs at once, then every 5000 ms on the timer's own thread.
        mHeartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!heartBeat(HEART_BEAT_INTERVAL)) {
                    //invalid connection, close heart beat notify
                    synchronized (DongleBaseObj.this) {
                        if (mHeartBeatTimer != null) {
                            mHeartBeatTimer.cancel();
                            mHeartBeatTimer = null;
                        }
                    }
                }
            }
        }, 0, HEART_BEAT_INTERVAL * 1000);

        // The result comes from the base openDevice alone, and the connection, thread and timer
        // stay running even when it returns false.
        return super.openDevice(id, device.getVendorId(), device.getProductId(), device.getDeviceName(), listener);
    }

    @Override
    public void closeDevice() {
        // The base close runs first, and if the dongle was never opened the method stops after
        // that.
        super.closeDevice();

        if (mDongleConnection == null) {
            return;
        }

        synchronized (this) {
            if (mHeartBeatTimer != null) {
                mHeartBeatTimer.cancel();
                mHeartBeatTimer = null;
            }
        }

        mDongleConnection.releaseInterface(mInterfaceIsp);
        mDongleConnection.close();

        mDongleConnection = null;
        mInterfaceIsp = null;
        mInEndpoint = null;
        mOutEndpoint = null;
        mRecvThread = null;
    }

    private class DongleRecvThread extends Thread {
        private DongleBaseObj mDongleObj = null;
        private UsbDeviceConnection mConn = null;
        private UsbEndpoint mIn = null;

        public DongleRecvThread(DongleBaseObj _dongle, UsbDeviceConnection _conn, UsbEndpoint _in) {
            mDongleObj = _dongle;
            mConn = _conn;
            mIn = _in;
        }

        private void recvMonitor() {
            // Each request buffer holds exactly one max-size packet.
            int recvBufferLen = mIn.getMaxPacketSize();

            final int RECV_REQ_COUNT = 10;
            final ByteBuffer[] recvBuffers = new ByteBuffer[RECV_REQ_COUNT];
            final UsbRequest[] usbRequests = new UsbRequest[RECV_REQ_COUNT];

            //init usb request
            for (int i = 0; i < RECV_REQ_COUNT; i++) {
                recvBuffers[i] = ByteBuffer.allocate(recvBufferLen);
                usbRequests[i] = new UsbRequest();
                if (!usbRequests[i].initialize(mConn, mIn)) {
                    MyLog.say_e(TAG, "usb request init error!");
                }
            }

            MyLog.say_d(TAG, "waiting for data from dongle...");

            //queue usb request
            for (int i = 0; i < RECV_REQ_COUNT; i++) {
                // Ten requests stay queued at once, so packets can still land while a completed
                // one is being handled.
                usbRequests[i].queue(recvBuffers[i], recvBufferLen);
            }

            for (; ; ) {
                // Blocks until any request queued on this connection completes. A null result ends
                // the loop and closes all ten requests.
                UsbRequest usbReq = mConn.requestWait();
                if (usbReq == null) {
                    MyLog.say_e(TAG, "recv error!");
                    break;
                }

                for (int i = 0; i < RECV_REQ_COUNT; i++) {
                    if (usbReq == usbRequests[i]) {
                        MyLog.say_d(TAG, "usbRequest[" + i + "] returned!");
                        // The whole backing array is passed, with its full length, whatever number
                        // of bytes arrived, so a 64-byte endpoint always yields len 64.
                        byte[] buf = recvBuffers[i].array();
                        mDongleObj.onRecvDongleData(buf, buf.length);
                        ((Buffer) recvBuffers[i]).clear();
                        usbRequests[i].queue(recvBuffers[i], recvBufferLen);
                    }
                }
            }

            //release resources
            for (int i = 0; i < RECV_REQ_COUNT; i++) {
                usbRequests[i].close();
            }
        }

        @Override
        public void run() {
            MyLog.say_d(TAG, "start monitor dongle isp input ...");
            recvMonitor();
            MyLog.say_d(TAG, "dongle recv thread finish");

            // References are dropped once the loop has ended.
            mDongleObj = null;
            mConn = null;
            mIn = null;
        }
    }

    /**
     * should get isp interface number
     *
     * @return index of the isp interface
     */
    protected abstract int getIspInterfaceIndex();


    protected abstract void onRecvDongleData(byte[] data, int len);


    /**
     * check valid dongle
     *
     * @param device
     * @return true or false
     */
    protected abstract boolean isDongleValid(UsbDevice device);

    /**
     * send bytes to dongle
     *
     * @param buffer
     * @param size
     * @return true if all bytes were written
     */
    protected final boolean sendPacketToDongle_Impl(byte[] buffer, int size) {
        if (mDongleConnection == null) {
            MyLog.say_e(TAG, "send pack error, usb connection is not valid!");
            return false;
        }

        MyLog.say_d(TAG, "send to dongle: ");
        MyLog.hex_dump(TAG, buffer);
        int len = mDongleConnection.bulkTransfer(mOutEndpoint, buffer, size, DEFAULT_TIMEOUT_WRITE);
        MyLog.say_d(TAG, "write ret = " + len);
        // Success only when exactly size bytes were written; a negative error result or a short
        // write gives false.
        return len == size;
    }


    /**
     * read bytes from dongle
     *
     * @return data or null
     */
    protected final byte[] readPacketFromDongle_Impl() {
        if (mDongleConnection == null) {
            MyLog.say_e(TAG, "read pack error, usb connection is not valid!");
            return null;
        }

        // Only a full packet counts; for example, 10 bytes read from a 64-byte endpoint, or a
        // timeout, returns null.
        int recvBufferLen = mInEndpoint.getMaxPacketSize();
        byte[] recvBuffers = new byte[recvBufferLen];

        int len = mDongleConnection.bulkTransfer(mInEndpoint, recvBuffers, recvBuffers.length, DEFAULT_ACK_TIMEOUT);
        if (len != recvBufferLen)
            return null;
        MyLog.say_d(TAG, "read from dongle: ");
        MyLog.hex_dump(TAG, recvBuffers);
        return recvBuffers;
    }
}

/*
 * Tests DongleTransfer and UUIDAssist. DongleTransfer runs against stubs.usb.DongleDevice
 * instances that are registered with Robolectric's UsbManager shadow. The tests certify dongles,
 * read their descriptor strings, write a UUID and read it back, and check UUIDAssist's conversion
 * rules. Every device gets a fresh path from a counter, so no two registered devices share one.
 */
package com.iflytek.xiri.dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.usb.DongleDevice;

@RunWith(RobolectricTestRunner.class)
public class DongleTransferTest {

    /**
     * Static, so it keeps counting across tests and every device path in the run is unique.
     */
    private static int devices;
    private final UsbManager usbManager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    @Before
    public void newProcess() throws Exception {
        // DongleTransfer keeps its read state in a static: each test starts as a fresh process would
        Field reading = DongleTransfer.class.getDeclaredField("reading");
        reading.setAccessible(true);
        reading.set(null, false);
    }

    /**
     * The tests plug 6 interfaces for a dongle that certify accepts, and 2 for another device that
     * certify refuses.
     */
    private DongleDevice plug(int interfaces) {
        DongleDevice dongle = new DongleDevice("/dev/bus/usb/001/" + (++devices), interfaces,
                "Dongle", "Voice Remote Dongle", "SN0042");
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle.usbDevice, true);
        return dongle;
    }

    private UsbDeviceConnection open(DongleDevice dongle) {
        return usbManager.openDevice(dongle.usbDevice);
    }

    @Test
    public void certifiesADongleAndReadsItsStrings() {
        DongleDevice dongle = plug(6);
        assertTrue(DongleTransfer.certify(open(dongle), dongle.usbDevice));
        UsbDeviceConnection connection = open(dongle);
        assertEquals("Dongle", DongleTransfer.getManufacturer(connection));
        assertEquals("Voice Remote Dongle", DongleTransfer.getProduct(connection));
        assertEquals("SN0042", DongleTransfer.getSerialNumber(connection));
        // Nothing is asserted here: the call only has to return without throwing.
        DongleTransfer.getDeviceIndex(connection);
    }

    @Test
    public void stringsLongerThanTheirBuffersOrMissingAreCut() {
        DongleDevice dongle = new DongleDevice("/dev/bus/usb/001/" + (++devices), 6,
                "Dongle Maker Co", "Voice Remote Dongle for Smart TVs", "SN0042");
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle.usbDevice, true);
        assertTrue(DongleTransfer.certify(open(dongle), dongle.usbDevice));
        // Strings are cut to the lengths expected here, 6 characters for the manufacturer and 19
        // for the product.
        assertEquals("Dongle", DongleTransfer.getManufacturer(open(dongle)));
        assertEquals("Voice Remote Dongle", DongleTransfer.getProduct(open(dongle)));

        DongleDevice unnamed = new DongleDevice("/dev/bus/usb/001/" + (++devices), 6, null, null, "SN0043");
        shadowOf(usbManager).addOrUpdateUsbDevice(unnamed.usbDevice, true);
        // A missing string reads as empty, not null.
        assertEquals("", DongleTransfer.getManufacturer(open(unnamed)));
        assertEquals("", DongleTransfer.getProduct(open(unnamed)));
    }

    @Test
    public void refusesOtherDevicesAndSilentDongles() {
        DongleDevice other = plug(2);
        assertFalse(DongleTransfer.certify(open(other), other.usbDevice));
        assertNull(DongleTransfer.readUUID(open(other), other.usbDevice));
        assertFalse(DongleTransfer.writeUUID(open(other), other.usbDevice, "00112233445566778899aabbccddeeff"));

        DongleDevice silent = plug(6);
        // A dongle that does not answer fails certify, even though it has the accepted interface
        // count.
        silent.answers = false;
        assertFalse(DongleTransfer.certify(open(silent), silent.usbDevice));
    }

    @Test
    public void writtenUuidReadsBack() {
        DongleDevice dongle = plug(6);
        assertTrue(DongleTransfer.writeUUID(open(dongle), dongle.usbDevice, "00112233445566778899aabbccddeeff"));
        // The UUID reads back as upper-case hex, whatever case was written.
        assertEquals("00112233445566778899AABBCCDDEEFF", DongleTransfer.readUUID(open(dongle), dongle.usbDevice));
        // writeUUID refuses a string that is not 32 hex digits long.
        assertFalse(DongleTransfer.writeUUID(open(dongle), dongle.usbDevice, "0011"));
    }

    @Test
    public void uuidAssistRoundTripsAndItsRules() {
        // Mixed-case hex is accepted here, and uuid_to_string writes it back in lower case.
        byte[] uuid = UUIDAssist.string_to_uuid("a5000102030405060708090A0b0C0d0f");
        assertEquals((byte) 0xa5, uuid[0]);
        assertEquals("a5000102030405060708090a0b0c0d0f", UUIDAssist.uuid_to_string(uuid));
        // Characters that are not hex give zero bytes rather than null, while null input or a
        // string of the wrong length gives null.
        assertArrayEquals(new byte[16], UUIDAssist.string_to_uuid("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz"));
        assertNull(UUIDAssist.string_to_uuid(null));
        assertNull(UUIDAssist.string_to_uuid("a5"));
        assertNull(UUIDAssist.uuid_to_string(null));
        assertNull(UUIDAssist.uuid_to_string(new byte[15]));
        // The offset form needs exactly 16 bytes, so a length of 15 gives null. Offset 2 with
        // length 16 reads bytes 2 to 17, sixteen values of 10, which gives "0a" sixteen times.
        assertNull(UUIDAssist.uuid_to_string(new byte[20], 0, 15));
        assertEquals("0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a",
                UUIDAssist.uuid_to_string(new byte[] {0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, 2, 16));
    }
}

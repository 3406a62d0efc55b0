package stubs.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a USB voice remote dongle, the device that DongleTransfer talks to. It is reached
 * through Robolectric's USB shadows: add {@link #usbDevice} to ShadowUsbManager and open it; the
 * connection and request shadows of this package carry the traffic here. It has six interfaces,
 * the first with an interrupt IN (endpoint 0) and OUT (endpoint 1) endpoint; it answers the
 * 64-byte commands write UUID (1), read UUID (2) and certify (3) from what it was sent and what it
 * holds, and the string descriptors for manufacturer, product and serial number.
 */
public class DongleDevice {

    private static final Map<String, DongleDevice> DEVICES = new ConcurrentHashMap<>();

    public final UsbDevice usbDevice;
    /** When false the dongle takes commands and never answers. */
    public volatile boolean answers = true;
    private final String manufacturer;
    private final String product;
    private final String serialNumber;
    private final byte[] uuid = new byte[16];
    private final byte[] keyTable = new byte[256];

    public DongleDevice(String name, int interfaceCount, String manufacturer, String product, String serialNumber) {
        this.manufacturer = manufacturer;
        this.product = product;
        this.serialNumber = serialNumber;
        for (int i = 0; i < keyTable.length; i++) {
            keyTable[i] = (byte) (i * 37 + serialNumber.hashCode());
        }
        UsbInterface[] interfaces = new UsbInterface[interfaceCount];
        for (int i = 0; i < interfaceCount; i++) {
            interfaces[i] = new UsbInterface(i, 0, "interface" + i, UsbConstants.USB_CLASS_HID, 0, 0);
            interfaces[i].setEndpoints(i > 0 ? new UsbEndpoint[0] : new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "dongle", 0x80, 50);
        configuration.setInterfaces(interfaces);
        usbDevice = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        DEVICES.put(name, this);
    }

    static DongleDevice find(UsbDevice device) {
        return DEVICES.get(device.getDeviceName());
    }

    /** The answer to one 64-byte command, or null when there is none. */
    synchronized byte[] answer(byte[] command) {
        if (!answers || command.length < 4) {
            return null;
        }
        byte[] answer = new byte[64];
        System.arraycopy(command, 0, answer, 0, 4);
        answer[0] = (byte) (command[0] + 128);
        int length = command[3];
        switch (command[0]) {
            case 1: // write UUID
                System.arraycopy(command, 4, uuid, 0, 16);
                break;
            case 2: // read UUID
                System.arraycopy(uuid, 0, answer, 4, 16);
                break;
            case 3: // certify: a key for each position asked for
                for (int i = 0; i < length; i++) {
                    int position = command[4 + i] & 0xff;
                    answer[4 + i] = (byte) (keyTable[position] ^ position);
                }
                break;
            default:
                return null;
        }
        return answer;
    }

    /** GET_DESCRIPTOR on the control endpoint: the device descriptor or a string descriptor. */
    int descriptor(int requestType, int request, int value, byte[] buffer, int length) {
        if (requestType != 0x80 || request != 6) {
            return -1;
        }
        byte[] descriptor;
        if (value == 0x100) {
            descriptor = new byte[18];
            descriptor[0] = 18;
            descriptor[1] = 1;
            descriptor[14] = 1; // iManufacturer
            descriptor[15] = 2; // iProduct
            descriptor[16] = 3; // iSerialNumber
        } else {
            String text = value == 0x301 ? manufacturer : value == 0x302 ? product : value == 0x300 ? serialNumber : null;
            if (text == null) {
                return -1;
            }
            byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
            descriptor = new byte[2 + utf16.length];
            descriptor[0] = (byte) descriptor.length;
            descriptor[1] = 3;
            System.arraycopy(utf16, 0, descriptor, 2, utf16.length);
        }
        int count = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, 0, count);
        return count;
    }
}

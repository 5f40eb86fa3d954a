package com.torvalia.eurogogo.queue;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB thermal printer, under Robolectric: the device (vendor 0x0519, product
 * 0x2013, one interface with a bulk OUT endpoint) and, as the shadow of UsbDeviceConnection that
 * robolectric.properties names, the printer's end of the cable, which records what it receives;
 * and, as the UsbManager's shadow, the system's permission dialog, which notes the device asked for.
 */
public class UsbPrinter {
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Attaches the printer to the UsbManager, with or without the app's permission. */
    public static UsbDevice attach(Context context, boolean permission) {
        received.reset();
        Manager.asked = null;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x2013, 0, 0, 0,
                "Printer", "Thermal printer", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Always succeeds, whereas the real claimInterface can return false.
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Records the bytes and returns the full length, never failing or timing out, unlike a
            // real transfer.
            received.write(buffer, 0, length);
            return length;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        public static UsbDevice asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // Only notes the device. Unlike UsbManager, no dialog appears and the PendingIntent is
            // never sent.
            asked = device;
        }
    }
}

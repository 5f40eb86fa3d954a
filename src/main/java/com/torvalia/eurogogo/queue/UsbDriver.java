/*
 * Holds at most one printer connection at a time. usbAttached confirms the device is still listed
 * and permitted, and asks for permission through the stored PendingIntent when it is not.
 * openUsbDevice then claims interface 0 and keeps its bulk OUT endpoint, and write sends bytes
 * through it. Calling write before a successful open throws NullPointerException, because the
 * connection and endpoint stay null until then.
 */
package com.torvalia.eurogogo.queue;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Writes to the USB thermal printer through its bulk OUT endpoint.
 */
public class UsbDriver {
    private static final int TIMEOUT = 3000;
    private final UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbDriver(UsbManager usbManager, Context context) {
        this.usbManager = usbManager;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        this.permissionIntent = permissionIntent;
    }

    /**
     * Whether this driver holds permission for a printer it has opened. A new driver holds none,
     * so Printer scans for the printer again.
     */
    public boolean isUsbPermission() {
        return usbDevice != null && usbManager.hasPermission(usbDevice);
    }

    /**
     * Whether the device is attached and may be opened. Asks for permission when it is missing.
     */
    public boolean usbAttached(UsbDevice device) {
        // The device list is keyed by device name, so a printer that has been unplugged returns
        // false without a permission request.
        if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
            return false;
        }
        if (usbManager.hasPermission(device)) {
            return true;
        }
        // The request is answered later through permissionIntent. The caller must therefore check
        // again afterwards rather than rely on this result.
        usbManager.requestPermission(device, permissionIntent);
        return false;
    }

    public boolean openUsbDevice(UsbDevice device) {
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint candidate = usbInterface.getEndpoint(i);
            // If there are several bulk OUT endpoints, the last one found is kept.
            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                out = candidate;
            }
        }
        UsbDeviceConnection opened = out == null ? null : usbManager.openDevice(device);
        if (opened == null) {
            return false;
        }
        // Passing true lets Android detach a kernel driver that holds the interface.
        if (!opened.claimInterface(usbInterface, true)) {
            // Closing here stops a half-opened connection from leaking.
            opened.close();
            return false;
        }
        // The fields are set only after every step has succeeded, so a failed open leaves
        // isConnected false.
        this.usbDevice = device;
        this.connection = opened;
        this.endpoint = out;
        return true;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** Returns the number of bytes written, or a negative number on failure. */
    public int write(byte[] data) {
        return connection.bulkTransfer(endpoint, data, data.length, TIMEOUT);
    }
}

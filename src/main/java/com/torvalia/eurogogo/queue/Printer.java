/*
 * Turns tagged text from the page into printer commands sent over USB. The constructor runs
 * init(), which builds a UsbDriver in a static field shared by every instance, looks for a
 * matching device and opens it. print() first rewrites newlines into <BR> and rewrites <CB>, <C>,
 * <B> and <QRCODE> pairs into bracket prefixes. If the driver reports a connection, it then splits
 * the text on <BR> and sends style commands and text or a QR code for each line, followed by a
 * paper feed and a cut.
 */
package com.torvalia.eurogogo.queue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {
    private final Context context;
    private static UsbDriver mUsbDriver = null;
    private UsbDevice mUsbDevice = null;
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";

    public Printer(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        mUsbDriver = new UsbDriver((UsbManager) this.context.getSystemService(Context.USB_SERVICE), this.context);
        // This broadcast intent is given to the driver for USB permission requests; FLAG_IMMUTABLE
        // stops the system from changing it.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        mUsbDriver.setPermissionIntent(permissionIntent);
        // The device list is scanned only when the driver reports no permission. Otherwise
        // mUsbDevice keeps its earlier value, which is null on a new instance.
        if (!mUsbDriver.isUsbPermission()) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            mUsbDevice = null;
            for (UsbDevice device : deviceList.values()) {
                // Two product IDs under one vendor ID are accepted. If several devices match, the
                // last one in iteration order wins.
                if ((device.getProductId() == 0x2013 && device.getVendorId() == 0x0519)
                        || (device.getProductId() == 0x2015 && device.getVendorId() == 0x0519)) {
                    mUsbDevice = device;
                }
            }
        }
        // A device must be found and must pass the driver's attach check before it is opened. A
        // toast appears only when opening succeeds; a failure shows nothing.
        if (mUsbDevice != null && mUsbDriver.usbAttached(mUsbDevice)) {
            if (mUsbDriver.openUsbDevice(mUsbDevice)) {
                Toast.makeText(this.context, "打印机打开成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean print(String data) {
        String newdata = data;
        byte[] sendData = null;

        if (data != null && data.length() > 0) {
            // Newlines become <BR> first, so each tag regex works on one line of text: (.+?) does
            // not match a line break. A tag that spans lines is still rewritten whole, but only
            // its first printed line gets the style. Example: "<C>a\nb</C>" becomes "[c]a<BR>b",
            // so only "a" is styled.
            newdata = data.replaceAll("\n", "<BR>");
            Pattern check_cb = Pattern.compile("<CB>(.+?)</CB>");
            Matcher matcher_cb = check_cb.matcher(newdata);
            String oldtext;
            String newtext;
            // String.replace swaps every identical occurrence of the match at once. Example:
            // "<CB>Total</CB>" becomes "[cb]Total".
            while (matcher_cb.find()) {
                oldtext     = matcher_cb.group(0);
                newtext     = "[cb]"+ matcher_cb.group(1);
                newdata  = newdata.replace(oldtext, newtext);
            }

            Pattern check_c = Pattern.compile("<C>(.+?)</C>");
            Matcher matcher_c = check_c.matcher(newdata);
            while (matcher_c.find()) {
                oldtext     = matcher_c.group(0);
                newtext     = "[c]"+ matcher_c.group(1);
                newdata  = newdata.replace(oldtext, newtext);
            }

            Pattern check_b = Pattern.compile("<B>(.+?)</B>");
            Matcher matcher_b = check_b.matcher(newdata);
            while (matcher_b.find()) {
                oldtext     = matcher_b.group(0);
                newtext     = "[b]"+ matcher_b.group(1);
                newdata  = newdata.replace(oldtext, newtext);
            }

            // The opening QRCODE tag may carry attributes. They are dropped, and only the enclosed
            // text is kept after "[qr]".
            Pattern check_qr = Pattern.compile("<QRCODE.*?>(.+?)</QRCODE>");
            Matcher matcher_qr = check_qr.matcher(newdata);
            while (matcher_qr.find()) {
                oldtext     = matcher_qr.group(0);
                newtext     = "[qr]"+ matcher_qr.group(1);
                newdata  = newdata.replace(oldtext, newtext);
            }
        }

        // Reconnects once by rebuilding the driver and scanning again. If that fails, nothing is
        // written and false is returned.
        if (!mUsbDriver.isConnected()) {
            Toast.makeText(this.context, "打印机未打开成功正在重新打开", Toast.LENGTH_SHORT).show();
            init();
        }
        if (mUsbDriver.isConnected()) {
            // Null input leaves newdata null, so a connected printer throws here. An empty string
            // instead prints one empty plain line, then feeds and cuts.
            if (newdata == null) {
                throw new AssertionError();
            }
            String[] data_list = newdata.split("<BR>");
            String type;
            String string_data;
            Pattern check;
            Matcher matcher;
            for (String string : data_list) {
                // The prefix counts only at the start of a line, and only the first prefix is
                // read. replace then removes every copy of that prefix from the line.
                check = Pattern.compile("^(\\[(cb|c|b|qr)\\])");
                matcher = check.matcher(string);
                if (matcher.find()) {
                    type = matcher.group(1);
                    string_data = string.replace(type, "");
                    // Example: "[cb]Total" sends alignment 1, bold 1 and size (1,1), then prints
                    // "Total". "[c]" differs only in size (0,0), and "[b]" only in alignment 0.
                    if (type.equals("[cb]")) {
                        sendData = PrintCmd.SetAlignment(1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetBold(1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetSizetext(1, 1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.PrintString(string_data, 0);
                        mUsbDriver.write(sendData);

                    } else if (type.equals("[c]")) {
                        sendData = PrintCmd.SetAlignment(1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetBold(1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetSizetext(0, 0);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.PrintString(string_data, 0);
                        mUsbDriver.write(sendData);


                    } else if (type.equals("[b]")) {

                        sendData = PrintCmd.SetAlignment(0);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetBold(1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetSizetext(1, 1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.PrintString(string_data, 0);
                        mUsbDriver.write(sendData);


                    } else if (type.equals("[qr]")) {

                        sendData = PrintCmd.SetAlignment(1);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetBold(0);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.SetSizetext(0, 0);
                        mUsbDriver.write(sendData);

                        sendData = PrintCmd.PrintQrCodeT500II(9, string_data);
                        mUsbDriver.write(sendData);
                    }
                } else {
                    // Every branch sets alignment, bold and size before it prints. Untagged lines
                    // send 0, 0 and (0,0), so no line depends on the settings left by the line
                    // before it.
                    sendData = PrintCmd.SetAlignment(0);
                    mUsbDriver.write(sendData);

                    sendData = PrintCmd.SetBold(0);
                    mUsbDriver.write(sendData);

                    sendData = PrintCmd.SetSizetext(0, 0);
                    mUsbDriver.write(sendData);

                    sendData = PrintCmd.PrintString(string, 0);
                    mUsbDriver.write(sendData);
                }
            }

            sendData = PrintCmd.PrintFeedline(5);
            mUsbDriver.write(sendData);

            sendData = PrintCmd.PrintCutpaper(1);
            mUsbDriver.write(sendData);
        }

        // The result is the connection state after sending. It does not report whether each write
        // succeeded, because write results are not checked.
        return mUsbDriver.isConnected();
    }
}

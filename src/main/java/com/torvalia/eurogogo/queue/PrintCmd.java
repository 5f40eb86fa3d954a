/*
 * Each static method returns one ESC/POS command as a new byte array, and callers send the arrays
 * in order. Alignment, bold and size settings stay in effect on the printer until another command
 * changes them.
 */
package com.torvalia.eurogogo.queue;

import java.nio.charset.Charset;

/**
 * ESC/POS commands for the thermal printer. Text is sent in its Chinese code page, GBK.
 */
public class PrintCmd {
    private static final Charset GBK = Charset.forName("GBK");

    /** ESC a n: 0 left, 1 centre. */
    public static byte[] SetAlignment(int n) {
        return new byte[] {0x1B, 'a', (byte) n};
    }

    /** ESC E n: 1 bold, 0 plain. */
    public static byte[] SetBold(int n) {
        return new byte[] {0x1B, 'E', (byte) n};
    }

    /** GS ! n: the width's multiplier in the high nibble, the height's in the low one. */
    public static byte[] SetSizetext(int height, int width) {
        // Each value runs from 0 to 7, meaning one to eight times normal size. For example, height
        // 1 and width 1 give (1 << 4) | 1 = 0x11, which is double in both directions. A value
        // above 15 would spill into the other nibble.
        return new byte[] {0x1D, '!', (byte) ((width << 4) | height)};
    }

    /** The text, then a line feed. */
    public static byte[] PrintString(String text, int n) {
        // Characters that GBK cannot encode are replaced by the charset's replacement byte.
        return (text + "\n").getBytes(GBK);
    }

    /** GS ( k: model 2, module size, error correction M, store the text, print it; then a line feed. */
    public static byte[] PrintQrCodeT500II(int size, String text) {
        byte[] data = text.getBytes(GBK);
        // The two-byte count after 'P' covers its own '1', 'P', '0' as well as the data. For
        // "A012" this is 4 + 3 = 7, sent low byte first.
        int length = data.length + 3;
        byte[] head = {
                0x1D, '(', 'k', 4, 0, '1', 'A', '2', 0,
                0x1D, '(', 'k', 3, 0, '1', 'C', (byte) size,
                0x1D, '(', 'k', 3, 0, '1', 'E', '1',
                0x1D, '(', 'k', (byte) length, (byte) (length >> 8), '1', 'P', '0'};
        // '1' 'Q' '0' prints the symbol that the 'P' command stored. It must come after the data,
        // or nothing is printed.
        byte[] tail = {0x1D, '(', 'k', 3, 0, '1', 'Q', '0', '\n'};
        byte[] command = new byte[head.length + data.length + tail.length];
        System.arraycopy(head, 0, command, 0, head.length);
        System.arraycopy(data, 0, command, head.length, data.length);
        System.arraycopy(tail, 0, command, head.length + data.length, tail.length);
        return command;
    }

    /** ESC d n: feeds n lines. */
    public static byte[] PrintFeedline(int n) {
        return new byte[] {0x1B, 'd', (byte) n};
    }

    /** GS V n: cuts the paper. */
    public static byte[] PrintCutpaper(int n) {
        return new byte[] {0x1D, 'V', (byte) n};
    }
}

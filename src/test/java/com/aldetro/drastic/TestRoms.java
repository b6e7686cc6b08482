/*
 * Builds a .nds image in memory and writes it to the given file, creating its parent folders. The
 * tests use it to give the picker, the icon cache and the game a ROM with a known game code and
 * title.
 */
package com.aldetro.drastic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Writes a small .nds file: a header with its CRC, a banner with a one-colour icon and a title, and a decrypted secure area. */
public final class TestRoms {
    public static File make(File file, String code, String title) throws IOException {
        // 0x4008 bytes: the buffer ends right after the two words written at 0x4000 and 0x4004.
        ByteBuffer b = ByteBuffer.allocate(0x4008).order(ByteOrder.LITTLE_ENDIAN);
        // The header name is the title upper-cased and cut to 12 ASCII bytes; the banner below
        // keeps the full title.
        b.put(0, title.toUpperCase().getBytes(StandardCharsets.US_ASCII), 0, Math.min(12, title.length()));
        b.put(0x0C, code.getBytes(StandardCharsets.US_ASCII));
        // 0x4000 matches the offset where the final two words are written.
        b.putInt(0x20, 0x4000);
        // 0x200 is the base that the banner writes below add their offsets to.
        b.putInt(0x68, 0x200);
        // CRC-16 with reflected polynomial 0xA001 and start value 0xFFFF over the first 0x15E
        // bytes, stored at 0x15E; every header field must be written before this loop, while the
        // banner and the words at 0x4000 lie beyond it.
        int crc = 0xFFFF;
        for (int i = 0; i < 0x15E; i++) {
            crc ^= b.get(i) & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        b.putShort(0x15E, (short) crc);
        // One value repeated over the 512 icon bytes gives every pixel the same colour.
        for (int i = 0; i < 512; i++) b.put(0x220 + i, (byte) 0x11);
        b.putShort(0x200 + 0x222, (short) 0x001F);
        byte[] t = title.getBytes(StandardCharsets.UTF_16LE);
        // The title goes in as UTF-16LE, capped at 256 bytes, i.e. 128 characters.
        b.put(0x200 + 0x340, t, 0, Math.min(t.length, 256));
        b.putInt(0x4000, 0xE7FFDEFF);
        b.putInt(0x4004, 0xE7FFDEFF);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}

/*
 * Decodes GIF bytes held in memory into per-frame ARGB arrays, using a single read cursor that
 * every helper advances. The constructor reads the canvas size and the global colour table,
 * leaving the cursor at the first block. countFrames can then scan ahead and rewind. read walks
 * the same blocks again: it folds each graphic control extension's delay, disposal and transparent
 * index into the next image descriptor. For each image it decodes the LZW indices, undoes
 * interlacing row by row, maps the indices through the local or global table and hands the frame
 * to a FrameSink, which can stop the walk.
 */
package com.torlenor.mod.client.graphics.web;

import java.io.IOException;

/**
 * Minimal GIF decoder producing per-frame ARGB pixels: global/local colour tables, LZW, interlacing,
 * transparency and the disposal method of each frame.
 */
final class GifReader {

    static final int DISPOSE_KEEP = 1;  // layer stays for the next frame
    static final int DISPOSE_BACKGROUND = 2;  // area cleared to transparent
    static final int DISPOSE_PREVIOUS = 3;  // canvas rolled back to what it was before this frame

    private final byte[] data;
    /**
     * Shared read cursor into data: u8, u16, colorTable, skipBlocks and lzw all advance it, so
     * calls must follow the file's block order.
     */
    private int pos;

    final int width;
    final int height;
    /**
     * Null when header flag bit 0x80 is clear; frames then need their own local table or read
     * throws.
     */
    private final int[] globalTable;

    /** Per-frame sink: return false to stop reading early. */
    interface FrameSink {

        boolean frame(Frame f) throws IOException;
    }

    /**
     * Filled by read for one image descriptor: argb is row-major, width*height long, already
     * de-interlaced, and delayCs and disposal come from the extension that preceded this image.
     */
    static final class Frame {

        int x;
        int y;
        int width;
        int height; // position/size on the canvas
        int[] argb;           // 0 = transparent
        int delayCs;         // centiseconds
        int disposal;
    }

    GifReader(byte[] data) throws IOException {
        this.data = data;
        // Only the signature letters are checked; 13 bytes is the 6-byte signature and version
        // plus the 7-byte logical screen descriptor.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
        // Skips the version bytes; width and height follow as little-endian 16-bit values.
        pos = 6;
        width = u16();
        height = u16();
        int packed = u8();
        pos += 2; // background index, aspect byte
        // The low three bits give 2^(n+1) entries: a packed byte ending in 3 gives 2 << 3 = 16
        // colours.
        globalTable = (packed & 0x80) != 0 ? colorTable(2 << (packed & 0x07)) : null;
    }

    /** Counts the image descriptors ahead; the read position is restored before returning. */
    int countFrames() throws IOException {
        // Saving and restoring pos lets countFrames run before read, which then starts from the
        // same first block.
        int start = pos;
        int n = 0;
        try {
            while (pos < data.length) {
                int b = u8();
                if (b == 0x3B) break;
                if (b == 0x21) {
                    // Skips the extension label, then all of its sub-blocks.
                    pos++;
                    skipBlocks();
                } else if (b == 0x2C) {
                    // Jumps over x, y, width and height (four 16-bit values) to the packed byte.
                    pos += 8;
                    int packed = u8();
                    // A local table of 2 << n entries takes three bytes per entry.
                    if ((packed & 0x80) != 0) pos += 3 * (2 << (packed & 0x07));
                    // Skips the LZW minimum code size byte that comes before the data sub-blocks.
                    pos++;
                    skipBlocks();
                    n++;
                } else {
                    // Any other byte ends the count, as read also stops on unknown introducers.
                    break;
                }
            }
        } catch (IOException ok) { /* truncated file: report what we found */ }
        pos = start;
        return n;
    }

    /** Decodes frames until the trailer or until maxFrames frames have been delivered. */
    void read(FrameSink sink, int maxFrames) throws IOException {
        // Extension state applies only to the next image and is reset after it, so an image
        // without an extension gets 10 cs, disposal 0 and no transparency.
        int delayCs = 10, disposal = 0, transparent = -1, frames = 0;
        while (pos < data.length && frames < maxFrames) {
            int b = u8();
            if (b == 0x3B) break; // trailer
            if (b == 0x21) {
                int label = u8();
                if (label == 0xF9) { // graphic control extension
                    int size = u8();
                    // blockEnd lets the cursor jump to the declared block end even when it differs
                    // from the four bytes read here.
                    int blockEnd = pos + size;
                    int packed = u8();
                    delayCs = u16();
                    int ti = u8();
                    pos = blockEnd;
                    skipBlocks();
                    // Bits 2-4 hold the disposal method and bit 0 the transparency flag: packed
                    // 0x09 gives disposal 2 with transparency on.
                    disposal = (packed >> 2) & 0x07;
                    transparent = (packed & 1) != 0 ? ti : -1;
                } else {
                    skipBlocks();
                }
            } else if (b == 0x2C) {
                Frame f = new Frame();
                f.x = u16();
                f.y = u16();
                f.width = u16();
                f.height = u16();
                int packed = u8();
                // A local table overrides the global one for this image only.
                int[] table = (packed & 0x80) != 0 ? colorTable(2 << (packed & 0x07)) : globalTable;
                boolean interlaced = (packed & 0x40) != 0;
                if (table == null) throw new IOException("GIF frame without a colour table");
                // The 64,000,000-pixel cap keeps width*height within int range before the index
                // and ARGB arrays are allocated.
                if (f.width <= 0 || f.height <= 0 || (long) f.width * f.height > 64_000_000L) {
                    throw new IOException("bad GIF frame size");
                }
                // lzw always returns width*height bytes, and any pixels it could not decode keep
                // index 0.
                byte[] indices = lzw(f.width * f.height);
                int[] argb = new int[f.width * f.height];
                for (int row = 0; row < f.height; row++) {
                    // Rows are stored in interlace pass order, so interlacedRow gives the display
                    // row of the n-th stored row; for plain images dst and src are equal.
                    int srcRow = interlaced ? interlacedRow(row, f.height) : row;
                    int dst = srcRow * f.width;
                    int src = row * f.width;
                    for (int x = 0; x < f.width; x++) {
                        int idx = indices[src + x] & 0xFF;
                        // Both the transparent index and indices past the table become 0, which no
                        // table colour can equal.
                        argb[dst + x] = (idx == transparent || idx >= table.length) ? 0 : table[idx];
                    }
                }
                f.argb = argb;
                f.delayCs = delayCs;
                f.disposal = disposal;
                frames++;
                delayCs = 10;
                disposal = 0;
                transparent = -1;
                // The sink sees each frame before the next block is read; returning false stops at
                // once.
                if (!sink.frame(f)) return;
            } else {
                break; // unknown introducer: give up gracefully with what we have
            }
        }
    }

    /**
     * Maps the n-th stored row to its display row across the four passes: every 8th row from 0,
     * every 8th from 4, every 4th from 2, then every 2nd from 1. For h = 10 the passes hold 2, 1,
     * 2 and 5 rows, so n = 3 maps to (3-2-1)*4+2 = 2.
     */
    private static int interlacedRow(int n, int h) {
        int p1 = (h + 7) / 8;
        if (n < p1) return n * 8;
        n -= p1;
        int p2 = (h + 3) / 8;
        if (n < p2) return n * 8 + 4;
        n -= p2;
        int p3 = (h + 1) / 4;
        if (n < p3) return n * 4 + 2;
        n -= p3;
        return n * 2 + 1;
    }

    /** GIF LZW over the sub-blocks at the current position. */
    private byte[] lzw(int pixels) throws IOException {
        int minCode = u8();
        // Rejecting sizes outside 1..11 keeps the first code width, minCode + 1, within the 12-bit
        // table.
        if (minCode < 1 || minCode > 11) throw new IOException("bad GIF LZW code size");
        byte[] out = new byte[pixels];
        // Dictionary of up to 4096 codes, each stored as a prefix code plus its last byte; stack
        // collects a code's bytes in reverse while the prefixes are walked.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        // For minCode 8, clear is 256, eoi is 257 and the first free code is 258.
        int clear = 1 << minCode, eoi = clear + 1;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int codeSize = minCode + 1, next = clear + 2, old = -1, first = 0;
        int written = 0, blockLeft = 0, datum = 0, bits = 0;
        boolean dataEnded = false;
        outer:
        while (written < pixels) {
            // Bits are packed into datum least-significant first, byte by byte across sub-block
            // boundaries; on a zero-length block pos steps back so skipBlocks below consumes the
            // terminator.
            while (bits < codeSize && !dataEnded) {
                if (blockLeft == 0) {
                    if (pos >= data.length) { dataEnded = true; break; }
                    blockLeft = data[pos++] & 0xFF;
                    if (blockLeft == 0) { dataEnded = true; pos--; break; }
                }
                if (pos >= data.length) { dataEnded = true; break; }
                datum |= (data[pos++] & 0xFF) << bits;
                bits += 8;
                blockLeft--;
            }
            // When the data runs out decoding stops, and the unwritten pixels keep index 0.
            if (bits < codeSize) break; // out of data: emit what we have
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCode + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == eoi) break;
            // The first code after a clear is written as a single byte with no new table entry; a
            // non-root code there is read as 0.
            if (old == -1) {
                if (code >= clear) code = 0;
                out[written++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int inCode = code;
            int sp = 0;
            // A code not yet in the table decodes as old's string plus that string's first byte,
            // so first is pushed first and the walk starts from old.
            if (code >= next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            // Pushes suffixes while walking prefixes back to a root code; sp < 4096 keeps the walk
            // inside stack.
            while (code > eoi && sp < 4096) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            if (code >= clear) code = 0;
            first = suffix[code] & 0xFF;
            stack[sp++] = (byte) first;
            // The new entry is old's string plus the current first byte. The width grows when next
            // reaches 2^codeSize, up to 12 bits; at 4096 entries the table stops growing until a
            // clear.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            // old keeps the code as read, not the one rewritten for an unknown code.
            old = inCode;
            // Popping the stack gives bytes in forward order; output stops at the pixel count,
            // even in the middle of a string.
            while (sp > 0 && written < pixels) {
                out[written++] = stack[--sp];
            }
        }
        // Skips the rest of the current sub-block and then the remaining sub-blocks, so pos lands
        // after the image data whether decoding stopped at eoi, at the pixel count or early.
        if (blockLeft > 0) {
            pos = Math.min(data.length, pos + blockLeft);
        }
        skipBlocks();
        return out;
    }

    /**
     * Alpha is forced to 0xFF, so no table colour equals 0, the value used for transparent pixels.
     */
    private int[] colorTable(int entries) throws IOException {
        if (pos + entries * 3 > data.length) throw new IOException("truncated GIF");
        int[] t = new int[entries];
        for (int i = 0; i < entries; i++) {
            int r = data[pos++] & 0xFF, g = data[pos++] & 0xFF, b = data[pos++] & 0xFF;
            t[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return t;
    }

    /** Skips the sub-blocks at the current position up to and including the terminating empty block. */
    private void skipBlocks() throws IOException {
        while (pos < data.length) {
            int n = data[pos++] & 0xFF;
            if (n == 0) return;
            // A length that runs past the end leaves pos beyond data.length, which ends the loop.
            pos += n;
        }
    }

    private int u8() throws IOException {
        if (pos >= data.length) throw new IOException("truncated GIF");
        return data[pos++] & 0xFF;
    }

    /**
     * Little-endian: bytes 0x40 0x01 give 0x0140 = 320.
     */
    private int u16() throws IOException {
        if (pos + 1 >= data.length) throw new IOException("truncated GIF");
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        return v;
    }
}

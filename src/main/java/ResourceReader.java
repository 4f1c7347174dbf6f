// Resource chunk reader. Manages a streaming file handle on the .res chunks
// plus an in-memory copy of the most recently loaded chunk.
public final class ResourceReader implements Constants {

    // Converts a signed byte to its 0..255 unsigned int value.
    public static final int toUnsigned(byte b) {
        return 255 & b;
    }

    /**
     * Splits packed into a resource file number in the low 4 bits and a byte length in the rest,
     * so packed 0x325 opens "/5.res" and reads 0x32 = 50 bytes. The file is reread only when the
     * number changes or bit 0 of force is set. Negative input does nothing, the result is always
     * 0, and read errors are swallowed, which leaves the buffer partly filled.
     */
    public static int loadChunk(int packed, int force) {
        if (packed < 0) {
            return 0;
        }
        int chunkId = packed & 15;
        int chunkLen = packed >> 4;
        String resName = new StringBuffer().append("/").append(chunkId).append(".res").toString();

        try {
            if (midlet.chunkId != chunkId || (force & 1) != 0) {
                // Closes any open stream first so that reloading does not leave a stale handle
                // behind.
                closeChunk();
                midlet.resourceStream = midlet.instance.getClass().getResourceAsStream(resName);
                midlet.chunkId = chunkId;
                midlet.readPos = 0;
                midlet.chunkBuffer = new byte[chunkLen];
                int got = 0;
                // Keeps reading because one read may return fewer bytes than asked; the loop stops
                // once the buffer is full or the stream reports its end.
                for (int read = 0; got != midlet.chunkBuffer.length && read != -1; got += read) {
                    read = midlet.resourceStream.read(midlet.chunkBuffer, got,
                            midlet.chunkBuffer.length - got);
                }
                midlet.resourceStream.close();
                midlet.resourceStream = null;
            }
        } catch (Exception e) {
            // Ignore load errors.
        }
        return 0;
    }

    /**
     * Only closes the stream and rewinds readPos; chunkBuffer is left as it is.
     */
    public static final void closeChunk() {
        try {
            if (midlet.resourceStream != null) {
                midlet.resourceStream.close();
                midlet.resourceStream = null;
            }
        } catch (Exception e) {
            // Ignore close errors.
        }
        midlet.readPos = 0;
    }

    /**
     * The low 16 bits of blockId count 4-byte words, so blockId 5 seeks to byte 20. The high bits
     * are ignored here.
     */
    public static void seekChunk(int blockId) {
        int target = (blockId & 65535) << 2;
        if (midlet.chunkBuffer != null) {
            midlet.readPos = target;
        } else {
            try {
                // A stream cannot move backwards, so a backward seek reopens the chunk and skips
                // the full target from the start. A forward seek skips only the gap past readPos.
                if (target < midlet.readPos) {
                    loadChunk(midlet.chunkId, 1);
                } else {
                    target -= midlet.readPos;
                }
                midlet.resourceStream.skip(target);
                midlet.readPos += target;
            } catch (Exception e) {
            }
        }
    }

    /**
     * The end offset is endId's word offset plus a byte count taken from its high 16 bits. For
     * readBlock(0x00070003), start is 12 and len is 12 + 7 - 12 = 7 bytes.
     */
    public static byte[] readChunkRange(int startId, int endId) {
        int start = (startId & 65535) << 2;
        int len = ((endId & 65535) << 2) + (endId >> 16) - start;
        byte[] data = new byte[len];

        // In memory the copy is direct, and readPos is left just past the range so that sequential
        // reads can continue from there.
        if (midlet.chunkBuffer != null) {
            System.arraycopy(midlet.chunkBuffer, start, data, 0, len);
            midlet.readPos = start + len;
        } else {
            seekChunk(startId);
            int got = 0;
            int read = 0;
            try {
                while (got != data.length && read != -1) {
                    read = midlet.resourceStream.read(data, got, data.length - got);
                    got += read;
                }
                midlet.readPos += len;
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Reads from wherever readPos currently stands, so the caller must seek first.
     */
    public static byte[] readChunkBytes(int length) {
        byte[] data = new byte[length];
        if (midlet.chunkBuffer != null) {
            System.arraycopy(midlet.chunkBuffer, midlet.readPos, data, 0, length);
            midlet.readPos += length;
        } else {
            try {
                int got = 0;
                int read = 0;
                while (got != data.length && read != -1) {
                    read = midlet.resourceStream.read(data, got, data.length - got);
                    got += read;
                }
                midlet.readPos += length;
            } catch (Exception e) {
            }
        }
        return data;
    }

    // Reads a single byte from the current chunk and advances the read pos.
    public static int readUnsignedByte() {
        int value = 0;
        if (midlet.chunkBuffer != null) {
            value = midlet.chunkBuffer[midlet.readPos++];
        } else {
            try {
                // At the end of the stream read() returns -1, which the mask at the return turns
                // into 255.
                value = midlet.resourceStream.read();
                midlet.readPos++;
            } catch (Exception e) {
            }
        }
        return 255 & value;
    }

    public static int readUnsignedShort() {
        // Java evaluates the left operand first, so the first byte read becomes the high byte
        // (big-endian).
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public static byte[] readBlock(int blockId) {
        return readChunkRange(blockId, blockId);
    }

    public static int[] readIntArray(int blockId) {
        return readIntArray(blockId, false);
    }

    // Reads an int-array block. Byte 1 of the block holds the entry width in
    // bits; entries are stored MSB-first (little == false) or LSB-first
    // (little == true).
    public static int[] readIntArray(int blockId, boolean little) {
        byte[] packed = readBlock(blockId);
        // Byte 0 of the block is skipped.
        int idx = 1;
        int width = toUnsigned(packed[idx++]);
        // The entry count is the block length after the two header bytes, shifted by width>>4.
        // Width 16 halves it, width 32 quarters it, and width 8 keeps it.
        int[] out = new int[packed.length - 2 >> (width >> 4)];

        for (int i = 0; i < out.length; i++) {
            if (!little) {
                // For width 16 and bytes 0x01 0x02, the MSB-first order gives 0x0102 = 258 and the
                // LSB-first order gives 0x0201 = 513.
                for (int shift = width - 8; shift >= 0; shift -= 8) {
                    out[i] |= toUnsigned(packed[idx++]) << shift;
                }
            } else {
                for (int shift = 0; shift < width; shift += 8) {
                    out[i] |= toUnsigned(packed[idx++]) << shift;
                }
            }
        }
        return out;
    }

    public static char[] readCharArray(int offset) {
        char[] data = null;
        // The data is a 16-bit count followed by that many big-endian 16-bit chars, read from the
        // given word offset.
        seekChunk(offset);
        data = new char[readUnsignedShort()];

        for (int i = 0; i < data.length; i++) {
            data[i] = (char) readUnsignedShort();
        }
        return data;
    }

    // Writes a uint32 as four big-endian bytes and returns the next offset.
    public static int writeBigEndianInt(byte[] out, int d, int value) {
        // For value 0x01020304 at d = 0 the bytes are 1, 2, 3, 4 and the method returns 4.
        out[d++] = (byte) (value >> 24);
        out[d++] = (byte) (value >> 16);
        out[d++] = (byte) (value >> 8);
        out[d++] = (byte) value;
        return d;
    }
}

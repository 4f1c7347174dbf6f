import javax.microedition.lcdui.Image;

// PNG image synthesis: builds a PNG byte stream from pixel data, a palette
// and an optional transparency chunk, then decodes it via Image.createImage.
public final class PngImage {

    // CRC-32 look-up table (256 entries).
    public static int[] crcTable;

    public static Image createPng(int width, int height, int bitDepth,
                                  byte[] pixels, int dataLength, byte[] palette,
                                  int flags) {
        // Row bytes round up to whole bytes. Width 10 at depth 4 gives (7+40)>>3 = 5.
        int rowBytes = (7 + width * bitDepth) >> 3;
        // When flag bit 0 is set, dataLength is the length of a ready-made IDAT payload. Otherwise
        // the body is one filter byte per row plus the rows.
        int bodyLen = (flags & 0x1) != 0 ? dataLength
                : (rowBytes + 1) * height;
        // 80 bytes cover the fixed chunk headers, CRCs, zlib wrapper and trailer. A tRNS chunk
        // adds 13.
        byte[] png = new byte[80 + bodyLen + palette.length
                + (((flags & 0x4) != 0) ? 13 : 0)];

        // IHDR + header.
        System.arraycopy(midlet.pngHeader, 0, png, 0, 29);
        // Only the low 16 bits of width and height are written. The higher header bytes stay as in
        // the template.
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bitDepth;

        // IHDR CRC.
        int ofs = ResourceReader.writeBigEndianInt(png, 29,
                crc32(png, 29, 17));

        // PLTE chunk.
        ofs = ResourceReader.writeBigEndianInt(png, ofs,
                palette.length);
        // Chunk type tag.
        ofs = ResourceReader.writeBigEndianInt(png, ofs, 1347179589);
        System.arraycopy(palette, 0, png, ofs, palette.length);
        ofs += palette.length;
        // The CRC covers the 4 type bytes plus the palette, ending at ofs.
        ofs = ResourceReader.writeBigEndianInt(png, ofs,
                crc32(png, ofs, 4 + palette.length));

        // Optional tRNS chunk.
        if ((flags & 0x4) != 0) {
            System.arraycopy(midlet.pngTransChunk, 0, png, ofs, 13);
            ofs += 13;
        }

        if ((flags & 0x1) != 0) {
            // Ready-made IDAT payload.
            ofs = ResourceReader.writeBigEndianInt(png, ofs, dataLength);
            ofs = ResourceReader.writeBigEndianInt(png, ofs, 1229209940);
            System.arraycopy(pixels, 0, png, ofs, dataLength);
            ofs += dataLength;
            // The CRC spans the type tag and the bodyLen payload bytes.
            ofs = ResourceReader.writeBigEndianInt(png, ofs,
                    crc32(png, ofs, 4 + bodyLen));
        } else {
            // Wrap raw pixel rows in a stored (uncompressed) deflate stream.
            ofs = ResourceReader.writeBigEndianInt(png, ofs, bodyLen + 11);
            ofs = ResourceReader.writeBigEndianInt(png, ofs, 1229209940);

            png[ofs++] = 120;
            png[ofs++] = -38;
            // A final stored (uncompressed) block.
            png[ofs++] = 1;
            // LEN is little-endian and followed by its one's complement NLEN. The body must
            // therefore fit in 65535 bytes.
            png[ofs++] = (byte) bodyLen;
            png[ofs++] = (byte) (bodyLen >> 8);
            png[ofs++] = (byte) (~bodyLen);
            png[ofs++] = (byte) (~bodyLen >> 8);

            for (int i = 0; i < height; i++) {
                png[ofs++] = 0; // Filter type 0 per row.
                // Source rows are read back to back with no padding between them.
                System.arraycopy(pixels, i * rowBytes, png, ofs, rowBytes);
                ofs += rowBytes;
            }

            ofs = ResourceReader.writeBigEndianInt(png, ofs,
                    adler32(png, ofs, bodyLen));
            // 15 = 4 type bytes + 7 header bytes + 4 Adler bytes, added to the body length.
            ofs = ResourceReader.writeBigEndianInt(png, ofs,
                    crc32(png, ofs, 15 + bodyLen));
        }

        // IEND chunk.
        System.arraycopy(midlet.pngTrailer, 0, png, ofs, 12);

        return Image.createImage(png, 0, png.length);
    }

    public static int adler32(byte[] buffer, int end, int length) {
        int s1 = 1;
        int s2 = 0;
        int start = end - length;
        for (int i = start; i < end; i++) {
            // 65521 is the Adler-32 modulus. Both sums stay below it.
            s1 = (s1 + (buffer[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    // Builds the CRC-32 table (IEEE, reflected polynomial 0xEDB88320).
    public static void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i <= 255; i++) {
            int j = i;
            for (int k = 0; k < 8; k++) {
                if ((j & 1) == 1) {
                    // The reflected polynomial written as a signed int.
                    j = -306674912 ^ (j >>> 1);
                } else {
                    j >>>= 1;
                }
            }
            crcTable[i] = j;
        }
    }

    public static int crc32(byte[] buffer, int end, int length) {
        int crc = -1;
        int start = end - length;
        for (int i = 0; i < length; i++) {
            // The signed byte is masked after the xor, so the index is 0..255.
            crc = crcTable[(crc ^ buffer[i + start]) & 0xff] ^ (crc >>> 8);
        }
        return crc ^ -1; // Equivalent to ~crc.
    }
}

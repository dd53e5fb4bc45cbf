package image.gif;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decodes a GIF file frame by frame onto a width * height canvas. readHeader must run before
 * readNextFrame. After the trailer the file is reopened and replayed until loopCount passes are
 * done.
 */
public class GifDecoder {

    private final File file;

    public GifDecoder(File file) {
        this.file = file;
    }

    /** Data stream. */
    private InputStream input;

    /** Position right after the header and the global color table. */
    private long dataStart;
    /** Full image width. */
    private int width;
    /** Full image height. */
    private int height;
    /** Next frame's left coordinate. */
    private int frameX;
    /** Next frame's top coordinate. */
    private int frameY;
    /** Next frame's width. */
    private int frameWidth;
    /** Next frame's height. */
    private int frameHeight;
    /** Next frame's disposal method. */
    private int disposalMethod;
    /** Next frame's delay in milliseconds. */
    private int frameDelay;

    /** Global color table. */
    private final int[] globalColorTable = new int[256];
    /** Global color table flag. */
    private boolean hasGlobalColorTable;
    /** Local color table. */
    private final int[] localColorTable = new int[256];
    /** Local color table flag. */
    private boolean hasLocalColorTable;
    /** Either the global or a local color table. */
    private int[] activeColorTable;

    /** Next frame's transparency. */
    private boolean hasTransparency;
    /** Next frame's transparency color index. */
    private int transparentIndex;
    /** Next frame's interlace flag. */
    private boolean interlaced;

    /** Amount of loops. */
    private int loopCount;
    /** Parsing in progress flag. */
    private boolean parsing;
    /** Decoded frame count. */
    private int decodedFrames;
    /** Passes through the file completed so far. */
    private int completedLoops;

    /** RGB buffer to convert color tables in one read. */
    private final byte[] rgbBuffer = new byte[3 * 256];
    /** Data block buffer. */
    private final byte[] blockBuffer = new byte[257];

    /** LZW table of start offsets of each code's pixels. */
    private final int[] prefixTable = new int[4096 + 1];
    /** LZW table of pixel counts of each code. */
    private final int[] codeLengths = new int[4096 + 1];
    /** LZW initial code length. */
    private final int[] initialCodeLengths = new int[4096 + 1];

    /**
     * Shared instances thrown again and again; their stack traces show where the decoder was
     * created, not where the error arose.
     */
    private final IOException eofException =
            new IOException("Unexpected end of file");
    private final IOException formatException =
            new IOException("Incorrect file format");

    /** Full pixels buffer. */
    private int[] pixels;
    /** Previous pixels. */
    private int[] previousPixels;
    /** Decoded colors of current frame. */
    private int[] frameColors;

    /**
     * Method: private void decodeImageData().
     *
     * Fills the decoded colors of current frame in {@code frameColors}
     */
    private void decodeImageData() throws IOException {
        // Computed in long so a 65535 x 65535 frame cannot wrap to a small or negative size.
        final long frameArea = (long) frameWidth * frameHeight;
        if (frameArea > Integer.MAX_VALUE) {
            throw formatException;
        }
        final int frameSize = (int) frameArea;

        // Reused across frames and only ever grown, so it may be longer than frameSize.
        if (frameColors == null || frameColors.length < frameSize) {
            frameColors = new int[frameSize];
        }

        final byte[] data = blockBuffer;
        final int[] prefix = prefixTable;
        final int[] lengths = codeLengths;
        // The decoded output doubles as the LZW dictionary: each code above the clear code is an
        // offset and a length into pixels already written for this frame.
        final int[] pixelStack = frameColors;
        final int[] colorTable = activeColorTable;

        final int minCodeSize = readByte();
        // Keeps codes within 12 bits, since the initial size is minCodeSize + 1 and the table
        // holds 4096 entries.
        if (minCodeSize > 11) {
            throw formatException;
        }
        // E.g. minCodeSize 8 gives clear code 256, end code 257, 9-bit codes and mask 511.
        final int clearCode = 1 << minCodeSize;
        final int endOfInformationCode = clearCode + 1;
        final int initialCodeSize = minCodeSize + 1;
        final int initialCodeMask = (1 << initialCodeSize) - 1;

        // Codes below the clear code are single pixels, each of length 1.
        System.arraycopy(initialCodeLengths, 0, lengths, 0, clearCode);

        int currentCodeSize = initialCodeSize;
        int currentCodeMask = initialCodeMask;
        int pixelIndex = 0;
        int bytesRemaining = 0;
        int bufferedBits = 0;
        int bitBuffer = 0;
        int blockOffset = 0;
        int previousCode = 0;
        int previousStart = 0;
        // Starting at the end code makes the entry created after the first code, which has no
        // predecessor, fill that unused slot, so real entries begin at clearCode + 2. The same
        // happens after every clear code.
        int availableCode = endOfInformationCode;

        decode:
        while (pixelIndex < frameSize) {
            // Collect bits until a whole code is available or the data ends
            while (bufferedBits < currentCodeSize) {
                if (bytesRemaining == 0) {
                    // A zero block size reads nothing past the size byte, so a one-byte mark is
                    // enough to step back over it.
                    input.mark(1);
                    bytesRemaining = readBlock();
                    if (bytesRemaining == 0) {
                        // The terminator is left for skipBlocks in readImageFrame
                        input.reset();
                        break decode;
                    }
                    blockOffset = 0;
                }

                // Bits are consumed least significant first, so each new byte goes above the bits
                // already buffered.
                bitBuffer |= (data[blockOffset++] & 0xFF) << bufferedBits;
                bufferedBits += 8;
                bytesRemaining--;
            }

            final int code = bitBuffer & currentCodeMask;
            bitBuffer >>= currentCodeSize;
            bufferedBits -= currentCodeSize;

            // Known covers literals, the clear and end codes and existing table entries.
            final boolean known = code < availableCode;
            int pixelEnd;

            if (!known) {
                // Previous sequence followed by its own first pixel
                int writeIndex;
                // Previous codes above the clear code copy their table entry; lower ones are
                // literals.
                if (previousCode > clearCode) {
                    final int startIndex = prefix[previousCode];
                    final int length = lengths[previousCode];
                    // Uses >= because one more pixel is written after the copied length.
                    if (startIndex < 0 || length < 0
                            || startIndex + length > pixelStack.length
                            || pixelIndex + length >= pixelStack.length) {
                        throw formatException;
                    }
                    writeIndex = pixelIndex;
                    for (int i = 0; i < length; i++) {
                        pixelStack[writeIndex++] = pixelStack[startIndex + i];
                    }
                } else {
                    if (previousCode >= colorTable.length
                            || pixelIndex + 1 >= pixelStack.length) {
                        throw formatException;
                    }
                    writeIndex = pixelIndex + 1;
                    pixelStack[pixelIndex] = colorTable[previousCode];
                }
                // The entry stored below starts at pixelIndex, the copy just written, and also
                // covers the extra pixel.
                pixelEnd = writeIndex + 1;
                pixelStack[writeIndex] = pixelStack[pixelIndex];
            } else {
                pixelEnd = pixelIndex;
                // The new entry starts where the previous code's output began; its extra pixel is
                // the first one this code writes at pixelEnd.
                pixelIndex = previousStart;
            }

            // New entry: the previous sequence plus one pixel
            if (availableCode < 4096) {
                // Once 4096 entries exist the table stops growing until a clear code arrives.
                prefix[availableCode] = pixelIndex;
                lengths[availableCode] = lengths[previousCode] + 1;
            }

            // if available > currentcodemask and available < 4096 then increase both
            if (++availableCode > currentCodeMask && availableCode < (1 << 12)) {
                currentCodeSize++;
                // availableCode is one past the mask, a power of two, so OR-ing doubles the range:
                // mask 511 and code 512 give 1023 and 10-bit codes.
                currentCodeMask |= availableCode;
            }

            if (known) {
                if (code == clearCode) {
                    // pixelIndex already holds previousStart here, so the next code's entry lands
                    // in the end-code slot again.
                    availableCode = endOfInformationCode;
                    previousStart = pixelIndex;
                    currentCodeSize = initialCodeSize;
                    currentCodeMask = initialCodeMask;
                    pixelIndex = pixelEnd;
                } else if (code == endOfInformationCode) {
                    // Pixels after the end code stay unwritten and are zeroed below.
                    pixelIndex = pixelEnd;
                    break;
                } else if (code > clearCode) {
                    final int startIndex = prefix[code];
                    final int numOutputBytes = lengths[code];
                    if (startIndex < 0 || numOutputBytes < 0
                            || startIndex + numOutputBytes > pixelStack.length
                            || pixelEnd + numOutputBytes > pixelStack.length) {
                        throw formatException;
                    }
                    // Copied one element at a time from earlier output in this same array.
                    pixelIndex = pixelEnd;

                    for (int i = 0; i < numOutputBytes; i++) {
                        pixelStack[pixelIndex++] = pixelStack[startIndex + i];
                    }
                    previousStart = pixelEnd;
                } else {
                    if (code >= colorTable.length
                            || pixelEnd >= pixelStack.length) {
                        throw formatException;
                    }
                    pixelStack[pixelEnd] = colorTable[code];
                    pixelIndex = pixelEnd + 1;
                    previousStart = pixelEnd;
                }
            } else {
                previousStart = pixelIndex;
                pixelIndex = pixelEnd;
            }
            previousCode = code;
        }

        // Pixels the data never reached become 0, which composing treats as transparent.
        for (int i = pixelIndex; i < frameSize; i++) {
            pixelStack[i] = 0;
        }
    }

    /**
     * Method: private int[] composeFrame().
     *
     * Handle correct decoded frame
     */
    private int[] composeFrame() {
        // Disposal 0 draws straight onto pixels. Otherwise the frame is drawn on a copy in
        // previousPixels, and pixels keeps the canvas from before this frame for the next one;
        // with disposal 2 the frame's area in pixels is also cleared. The returned array is one of
        // these reused buffers and changes on later calls.
        final int[] color;

        if (disposalMethod == 0) {
            color = pixels;
        } else {
            if (previousPixels == null) {
                previousPixels = new int[width * height];
            }

            final int[] source = pixels;
            System.arraycopy(source, 0, previousPixels, 0, source.length);

            color = previousPixels;
        }

        // The direct copy needs the frame to cover the whole canvas in row order. Disposal 2 takes
        // the partial path, the only one that clears pixels.
        if (!interlaced && disposalMethod != 2 && frameX == 0
                && frameY == 0 && frameWidth == width
                && frameHeight == height) {
            copyFullFrame(color);
        } else {
            copyPartialFrame(color);
        }
        return color;
    }

    /**
     * Method: private void copyFullFrame(int[] color).
     *
     * @param color Target pixels
     */
    private void copyFullFrame(int[] color) {
        final int[] frame = frameColors;

        for (int i = 0; i < color.length; i++) {
            // 0 means transparent, since every table color has alpha 255, so the canvas pixel is
            // kept.
            if (frame[i] != 0) {
                color[i] = frame[i];
            }
        }
    }

    /**
     * Method: private void copyPartialFrame(int[] color).
     *
     * @param color Target pixels
     */
    private void copyPartialFrame(int[] color) {
        final int[] frame = frameColors;
        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. For 16 rows that is 0, 8, 4, 12, 2, 6, 10, 14, 1, 3 and
        // so on.
        int pass = 1;
        int rowSkip = 0;
        int rowStep = 8;

        for (int frameRow = 0; frameRow < frameHeight; frameRow++) {
            int line = frameRow;
            if (interlaced) {
                if (rowSkip >= frameHeight) {
                    switch (++pass) {
                        case 2:
                            rowSkip = 4;
                            break;

                        case 3:
                            rowSkip = 2;
                            rowStep = 4;
                            break;

                        case 4:
                            rowSkip = 1;
                            rowStep = 2;
                            break;
                    }
                }
                line = rowSkip;
                rowSkip += rowStep;
            }
            // frameRow indexes the decoded data; line is the row it lands on within the frame.
            final int frameRowOffset = frameY + line;

            // Rows below the canvas are dropped.
            if (frameRowOffset < height) {
                final int canvasRowOffset = frameRowOffset * width;
                int frameOffsetStart = frameX + canvasRowOffset;
                int frameOffsetEnd = frameWidth + frameOffsetStart;
                // Clipped at the canvas's right edge. frameOffset restarts from frameRow on each
                // row, so clipping does not shift later rows.
                if (canvasRowOffset + width < frameOffsetEnd) {
                    frameOffsetEnd = canvasRowOffset + width;
                }
                int frameOffset = frameWidth * frameRow;

                while (frameOffsetStart < frameOffsetEnd) {
                    final int pixelColor = frame[frameOffset++];
                    if (pixelColor != 0) {
                        color[frameOffsetStart] = pixelColor;
                    }
                    if (disposalMethod == 2) {
                        pixels[frameOffsetStart] = 0;
                    }
                    frameOffsetStart++;
                }
            }
        }
    }

    /**
     * Method: private int readByte().
     *
     * @return Single input stream byte as int
     */
    private int readByte() throws IOException {
        final int b = input.read();
        if (b == -1) {
            throw eofException;
        }
        return b;
    }

    /**
     * Method: private int readBlock().
     *
     * @return Length of the block
     */
    private int readBlock() throws IOException {
        final int blockSize = input.read();
        if (blockSize == -1) {
            throw eofException;
        }
        // A block holds at most 255 bytes; read may return fewer than asked, so it loops until the
        // whole block is in.
        for (int i = 0, n; i < blockSize; i += n) {
            if ((n = input.read(blockBuffer, i, blockSize - i)) == -1) {
                throw eofException;
            }
        }
        return blockSize;
    }

    /**
     * Method: private void readColorTable(int[] colorTable, int entries).
     *
     * Fills color table
     */
    private void readColorTable(final int[] colorTable, final int entries)
            throws IOException {
        // At most 256 entries, which is 768 bytes, the size of rgbBuffer.
        final int colorSize = 3 * entries;
        if (input.read(rgbBuffer, 0, colorSize) < colorSize) {
            throw formatException;
        }

        byte[] rgb = rgbBuffer;

        for (int i = 0, j = 0; i < entries; i++) {
            int r = rgb[j++] & 255;
            int g = rgb[j++] & 255;
            int b = rgb[j++] & 255;
            // Alpha, blue, green, red from the top byte: r 0x12, g 0x34, b 0x56 give 0xFF563412.
            // Alpha 255 keeps every real color nonzero.
            colorTable[i] = 255 << 24 | b << 16 | g << 8 | r;
        }
    }

    /**
     * Method: private void readExtension().
     *
     * Identifies input extension block
     */
    private void readExtension() throws IOException {
        switch (readByte()) {
            case 0x01:        // Plain Text Extension
            case 0xFE:        // Comment Extension
                skipBlocks();
                break;

            case 0xF9:        // Graphic Control Extension
                readGraphicControl();
                break;

            case 0xFF:        // Application Extension
                // The first block carries the 11-byte application identifier.
                readBlock();
                String app = "";
                for (int i = 0; i < 11; i++) {
                    app += (char) blockBuffer[i];
                }
                if (app.equals("NETSCAPE2.0")) {
                    readNetscapeExtension();
                } else {
                    skipBlocks();
                }
                break;

            default:
                skipBlocks();
        }
    }

    /**
     * Method: private void readGraphicControl().
     *
     * Reads used data for the next frame
     */
    private void readGraphicControl() throws IOException {
        // Block size byte, not used.
        readByte();

        // Packed Fields;
        int packed = readByte();
        // Bits 2 to 4. Only 2 and 3 are kept; any other value is treated as 0.
        disposalMethod = (packed & 28) >> 2;
        if (disposalMethod != 2 && disposalMethod != 3) {
            disposalMethod = 0;
        }
        hasTransparency = (packed & 1) != 0;

        // Frame Delay
        frameDelay = readShort() * 10;
        // The delay is read in hundredths of a second. Anything under 20 ms becomes 100 ms, e.g. 5
        // gives 50 ms but 1 gives 100 ms.
        if (frameDelay < 10 * 2) {
            frameDelay = 10 * 10;
        }

        // Transparent Color Index & Block Terminator
        transparentIndex = readByte();
        readByte();
    }

    /**
     * Method: private int[] readImageFrame().
     *
     * @return decoded frame
     */
    private int[] readImageFrame() throws IOException {
        frameX = readShort();
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();

        // Packed Fields
        int packed = readByte();

        hasLocalColorTable = (packed & 128) != 0;
        // A size field n gives 2^(n+1) entries, from 2 to 256; e.g. 7 gives 256.
        int localColorTableSize = 1 << ((packed & 7) + 1);

        interlaced = (packed & 64) != 0;

        // Local color table if flag ist defined
        if (hasLocalColorTable) {
            readColorTable(localColorTable, localColorTableSize);
            activeColorTable = localColorTable;
        } else if (hasGlobalColorTable) {
            activeColorTable = globalColorTable;
        } else {
            throw formatException;
        }

        // The transparent index briefly maps to 0 so its pixels decode as transparent.
        // transparentIndex is one byte, so it always fits the 256-entry table.
        if (hasTransparency) {
            int backup = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
            decodeImageData();
            activeColorTable[transparentIndex] = backup;
        } else {
            decodeImageData();
        }
        // Consumes the rest of the image data, including the terminator left by decodeImageData.
        skipBlocks();

        int[] currentFrame = composeFrame();
        decodedFrames++;
        // A graphic control block applies to one frame only
        hasTransparency = false;
        // frameDelay is not reset and carries over to frames without their own control block.
        disposalMethod = 0;

        return currentFrame;
    }

    /**
     * Method: private void readNetscapeExtension().
     *
     * Reads global loop count from Netscape extension application header
     */
    private void readNetscapeExtension() throws IOException {
        while (readBlock() > 0) {
            // Sub-block 1 holds the loop count as a little-endian 16-bit value; 0 means no limit,
            // see hasNext.
            if (blockBuffer[0] == 1) {
                final int loops = (blockBuffer[2] & 0xFF) << 8
                        | (blockBuffer[1] & 0xFF);
                loopCount = loops;
            }
        }
    }

    /**
     * Method: private int readShort().
     *
     * @return Concatenated bytes as short
     */
    private int readShort() throws IOException {
        int byte1 = input.read();
        if (byte1 == -1) {
            throw eofException;
        }
        int byte2 = input.read();
        if (byte2 == -1) {
            throw eofException;
        }
        // Little-endian: bytes 0x10, 0x02 give 0x0210, which is 528.
        return (byte2 << 8) | (byte1);
    }

    /**
     * Method: private void openStream().
     *
     * Tries to open stream
     */
    private void openStream() throws IOException {
        if (input != null) {
            input.close();
        }

        // The mark and reset in decodeImageData need this buffered stream.
        input = new BufferedInputStream(
                new FileInputStream(file), 32 * 1024);
    }

    /**
     * Method: private void resetFrameState().
     *
     * Resets current state settings
     */
    private void resetFrameState() {
        disposalMethod = 0;
        hasTransparency = false;
        frameDelay = 100;
        transparentIndex = 0;
    }

    /**
     * Method: private void resetDecoder().
     *
     * Resets all settings except for decoded frames
     */
    private void resetDecoder() {
        parsing = true;
        decodedFrames = 0;
        resetFrameState();
        // Each pass starts on a fully transparent canvas. pixels must already exist, which
        // readHeader ensures before calling this.
        Arrays.fill(pixels, 0);
    }

    /**
     * Method: private void skipBlocks().
     *
     * Discards all upcoming data blocks
     */
    private void skipBlocks() throws IOException {
        while (readBlock() > 0) ;
    }

    /**
     * Method: public int getFrameDelay().
     *
     * @return Frame delay of last read frame
     */
    public int getFrameDelay() {
        return frameDelay;
    }

    /**
     * Method: public int getHeight().
     *
     * @return Full image height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Method: public int getWidth().
     *
     * @return Full image width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Method: public boolean hasNext().
     *
     * @return {@code true} if there are next frames to read
     */
    public boolean hasNext() {
        // A loopCount of 0 means loop without limit.
        return parsing && (loopCount == 0 || completedLoops < loopCount);
    }

    /**
     * Method: public int[] readNextFrame().
     *
     * @return next frame pixels, or {@code null} after the last loop
     */
    public int[] readNextFrame() throws IOException {
        while (parsing) {
            switch (readByte()) {
                case 0x2C:        // Image Separator
                    return readImageFrame();

                case 0x21:        // Extension Introducer
                    readExtension();
                    break;

                case 0x3b:        // Trailer
                    parsing = false;
                    break;

                // Stray terminators between blocks are skipped.
                case 0x00:        // Block Terminator (unexpected)
                    break;

                default:
                    throw formatException;
            }
        }

        // Without any frame the replay below would never produce one.
        if (decodedFrames == 0) {
            throw new IOException("No GIF frames in file");
        }

        completedLoops++;

        if (loopCount != 0
                && completedLoops >= loopCount) {
            return null;
        }

        resetDecoder();
        openStream();
        // Skips the header and global color table so the next pass starts at the first block.
        input.skip(dataStart);
        // Recurses at most once per pass, since the file has already yielded a frame.
        return readNextFrame();
    }

    /**
     * Method: public void readHeader().
     *
     * Reads GIF Header information and settings
     */
    public void readHeader() throws IOException {
        openStream();

        // Six bytes of signature and version; only the signature is checked.
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            throw formatException;
        }

        // Logical Screen Descriptor
        width = readShort();
        height = readShort();

        int packed = readByte();
        hasGlobalColorTable = (packed & 128) != 0;

        int globalColorTableSize = 1 << ((packed & 7) + 1);

        // Global Background Colour Index, Pixel Aspect Ratio
        readByte();
        readByte();

        // Start position that may be skipped for multiple repetitions
        // Magic Number: 13 byte
        dataStart = 6 + 7;

        // Global color table
        if (hasGlobalColorTable) {
            readColorTable(globalColorTable, globalColorTableSize);
            // E.g. a 256-entry table puts dataStart at 13 + 768 = 781.
            dataStart += 3 * globalColorTableSize;
        }

        // Checked in long so the canvas size cannot wrap.
        if ((long) width * height > Integer.MAX_VALUE) {
            throw formatException;
        }
        pixels = new int[width * height];

        // Every single-pixel code has length 1; copied into codeLengths for each frame.
        for (int i = 0; i < initialCodeLengths.length; i++) {
            initialCodeLengths[i] = 1;
        }

        // One pass unless an application extension sets a loop count.
        loopCount = 1;
        completedLoops = 0;
        // Must come after pixels is allocated.
        resetDecoder();
    }

    /**
     * Method: public void close().
     *
     * Closes decoder's InputStream
     */
    public void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared so a later openStream does not close it again.
        input = null;
    }
}

/*
 * Loads animation tables from the packed resource /x.dat, then times and draws animations from
 * them. The tables form nested ranges. Each animation id owns sequences from
 * frameFirstSequence[id] up to frameFirstSequence[id+1], and each sequence owns entries from
 * sequenceFirstEntry[s] up to sequenceFirstEntry[s+1]. Each entry places either a whole sprite
 * image or a clipped part. Playback state (current sequence, timer, ended flag) sits in static
 * arrays with one slot per id, shared by every caller, so callers load their own values in through
 * setAnimState or playAnimation. loadData must run before any timing or drawing.
 */
import java.io.DataInputStream;

public final class FrameData {

    public static final short[] spriteWidths = new short[25];
    public static final short[] spriteHeights = new short[25];
    public static final byte[] partImage = new byte[193];
    public static final byte[] partTransform = new byte[193];
    public static final short[] partOffsetX = new short[193];
    public static final short[] partOffsetY = new short[193];
    public static final short[] partWidth = new short[193];
    public static final byte[] partHeight = new byte[193];
    public static final short[] frameBaseX = new short[65];
    public static final short[] frameWidth = new short[65];
    public static final short[] frameHeight = new short[65];
    /**
     * One slot longer than the id count, so index 65 can close the last id's range;
     * sequenceFirstEntry and sequenceFirstPart likewise hold a closing value at 368.
     */
    public static final short[] frameFirstSequence = new short[66];
    public static final short[] sequenceFirstEntry = new short[369];
    public static final short[] sequenceFirstPart = new short[369];
    public static final byte[] sequenceDuration = new byte[368];
    public static final byte[] partAuxA = new byte[0];
    public static final byte[] partAuxB = new byte[0];
    public static final byte[] partAuxC = new byte[0];
    public static final byte[] partAuxD = new byte[0];
    public static final byte[] frameAnchorX = new byte[65];
    public static final byte[] frameAnchorY = new byte[65];
    public static final byte[] entryIsExtended = new byte[703];
    public static final short[] entryPart = new short[703];
    public static final byte[] entryX = new byte[703];
    public static final byte[] entryY = new byte[703];
    public static final byte[] entryFlip = new byte[703];
    /**
     * Per-id playback slots read and written by advanceFrame, with one slot for each id shared by
     * all callers.
     */
    private static byte[] frameTimer = new byte[65];
    private static final byte[] frameIndex = new byte[65];
    private static final boolean[] frameEnded = new boolean[65];
    private static final boolean[] frameLoops = new boolean[65];
    /**
     * Ticks added to a timer on each advanceFrame call.
     */
    private static int tickRate = 1;

    static {
        // Only ids 6 to 11 wrap around; every other id marks itself ended on its last sequence.
        for (int i = 0; i < 65; i++) frameLoops[i] = false;
        frameLoops[6] = true;
        frameLoops[7] = true;
        frameLoops[8] = true;
        frameLoops[9] = true;
        frameLoops[10] = true;
        frameLoops[11] = true;
    }

    public static void loadData() {
        DataInputStream stream = Storage.openStream("/x.dat");
        try {
            int i;
            for (i = 0; i < 193; ++i) {
                partImage[i] = stream.readByte();
                partTransform[i] = stream.readByte();
                partOffsetX[i] = stream.readShort();
                partOffsetY[i] = stream.readShort();
                partWidth[i] = stream.readShort();
                partHeight[i] = stream.readByte();
            }
            // Running totals turn each count read from the file into a start index, so ranges
            // follow read order. The sequence total must reach exactly 368 for the closing value
            // written below to end the last range.
            short sequenceIndex = 0;
            short partIndex = 0;
            short entryIndex = 0;
            for (i = 0; i < 65; ++i) {
                frameBaseX[i] = stream.readShort();
                frameWidth[i] = stream.readShort();
                frameHeight[i] = stream.readShort();
                frameAnchorX[i] = stream.readByte();
                frameAnchorY[i] = stream.readByte();
                short seqCount = stream.readShort();
                frameFirstSequence[i] = sequenceIndex;
                for (int s = 0; s < seqCount; ++s) {
                    sequenceDuration[sequenceIndex + s] = stream.readByte();
                    sequenceFirstPart[sequenceIndex + s] = partIndex;
                    short partCount = stream.readShort();
                    for (int p = 0; p < partCount; ++p) {
                        partAuxA[partIndex + p] = stream.readByte();
                        partAuxB[partIndex + p] = stream.readByte();
                        partAuxC[partIndex + p] = stream.readByte();
                        partAuxD[partIndex + p] = stream.readByte();
                    }
                    partIndex += partCount;
                    short entryCount = stream.readShort();
                    sequenceFirstEntry[sequenceIndex + s] = entryIndex;
                    for (int e = 0; e < entryCount; ++e) {
                        entryIsExtended[entryIndex + e] = stream.readByte();
                        entryPart[entryIndex + e] = stream.readShort();
                        entryX[entryIndex + e] = stream.readByte();
                        entryY[entryIndex + e] = stream.readByte();
                        entryFlip[entryIndex + e] = stream.readByte();
                    }
                    entryIndex += entryCount;
                }
                sequenceIndex += seqCount;
            }
            // These closing values are read as the start of the next range by drawSequence and
            // advanceFrame.
            frameFirstSequence[65] = sequenceIndex;
            sequenceFirstEntry[368] = entryIndex;
            sequenceFirstPart[368] = partIndex;
            for (i = 0; i < 25; ++i) spriteWidths[i] = stream.readShort();
            for (i = 0; i < 25; ++i) spriteHeights[i] = stream.readShort();
            // An exception ends loading silently, and tables not yet reached keep their zero
            // values.
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * The clip is widened first so that a clip left by an earlier clipped draw does not cut this
     * image.
     */
    public static void drawImageAt(SpriteSheet sheet, int imageId, int offsetX, int offsetY) {
        sheet.resetClip();
        sheet.drawImage(imageId, offsetX, offsetY);
    }

    public static void clearEnded(int frameId) {
        frameEnded[frameId] = false;
    }

    private static void setEnded(int frameId) {
        frameEnded[frameId] = true;
    }

    public static boolean isEnded(int frameId) {
        return frameEnded[frameId];
    }

    public static int getFrame(int frameId) {
        return frameIndex[frameId];
    }

    public static void resetFrame(int frameId) {
        frameIndex[frameId] = 0;
    }

    /**
     * Draws the sequence currently stored in this id's slot.
     */
    public static void drawFrame(SpriteSheet sheet, int frameId, int x, int y, int flip) {
        drawSequence(sheet, frameId, frameIndex[frameId], x, y, flip);
    }

    private static void drawSequence(SpriteSheet sheet, int frameId, int seqId, int x, int y, int flip) {
        short frameW = frameWidth[frameId];
        short frameH = frameHeight[frameId];
        int px = 0;
        int py = 0;
        int pivotX = frameAnchorX[frameId];
        int pivotY = frameAnchorY[frameId];

        // The anchor is mirrored along with the frame, so the figure flips in place around its
        // pivot.
        if (flip == 1) pivotX = frameW - pivotX;
        else if (flip == 2) pivotY = frameH - pivotY;

        short frameBase = frameFirstSequence[frameId];
        short entryEnd = sequenceFirstEntry[frameBase + seqId + 1];

        // seqId counts from this id's first sequence; the loop stops at the next sequence's first
        // entry.
        for (int e = sequenceFirstEntry[frameBase + seqId]; e < entryEnd; e++) {
            short partIdx = entryPart[e];
            short pw, ph, ox, oy, img;
            // Entry kind 0 draws a whole sprite whose image id is the part index itself. Any other
            // value takes the image, size and source offset from the part tables.
            if (entryIsExtended[e] == 0) {
                pw = spriteWidths[partIdx];
                ph = spriteHeights[partIdx];
                ox = 0; oy = 0;
                img = partIdx;
            } else {
                img = partImage[partIdx];
                pw = partWidth[partIdx];
                ph = partHeight[partIdx];
                ox = partOffsetX[partIdx];
                oy = partOffsetY[partIdx];
            }

            if (flip == 0) {
                px = entryX[e];
                py = entryY[e];
            } else if (flip == 1) {
                px = frameW - entryX[e] - pw;
                py = entryY[e];
            } else if (flip == 2) {
                px = entryX[e];
                py = frameH - entryY[e] - ph;
            }

            // XOR combines the entry's own flip with the requested one, so a flipped entry drawn
            // with flip 1 comes out unflipped (1 ^ 1 = 0).
            sheet.drawAligned(img, px - pivotX + x, py - pivotY + y, pw, ph, ox, oy, entryFlip[e] ^ flip);
        }
    }

    /**
     * Loads the caller's state into the slot, advances one tick and copies it back out. The third
     * byte is inverted: 0 means ended and 1 means still running.
     */
    public static byte[] setAnimState(int frameId, byte index, byte timer, boolean ended, boolean reverse) {
        frameIndex[frameId] = index;
        frameTimer[frameId] = timer;
        frameEnded[frameId] = ended;
        advanceFrame(frameId, reverse);
        byte[] state = new byte[3];
        state[0] = frameIndex[frameId];
        state[1] = frameTimer[frameId];
        state[2] = frameEnded[frameId] ? (byte) 0 : 1;
        return state;
    }

    /**
     * Only the timer and ended flag are stored in the slot. index goes straight to drawSequence,
     * leaving the stored index as it was.
     */
    public static void playAnimation(SpriteSheet sheet, int frameId, int offsetX, int offsetY, byte index, byte timer, boolean ended, int flip) {
        frameTimer[frameId] = timer;
        frameEnded[frameId] = ended;
        drawSequence(sheet, frameId, index, offsetX, offsetY, flip);
    }

    /**
     * Example: duration 5, timer 4, index 2 of 3 sequences. The new timer 5 reaches the duration
     * and drops to 0. A non-looping id sits at count-1, so it is marked ended with index kept at
     * 2, while a looping id wraps to 0. In reverse, a looping id at 0 goes to (0-1+3)%3 = 2.
     */
    public static void advanceFrame(int frameId, boolean reverse) {
        // An ended id keeps its index and timer untouched.
        if (frameEnded[frameId]) return;
        byte index = frameIndex[frameId];
        byte timer = frameTimer[frameId];
        short frameBase = frameFirstSequence[frameId];
        int count = frameFirstSequence[frameId + 1] - frameBase;
        byte duration = sequenceDuration[frameBase + index];
        // One duration is subtracted per call, so any excess over the duration carries into the
        // next sequence's timer.
        byte newTimer = (byte) (timer + tickRate);
        int newIndex = index;

        if (reverse) {
            if (newTimer >= duration) {
                newTimer -= duration;
                if (frameLoops[frameId]) newIndex = (newIndex - 1 + count) % count;
                else if (newIndex <= 0) setEnded(frameId);
                else newIndex--;
            }
        } else {
            if (newTimer >= duration) {
                newTimer -= duration;
                if (frameLoops[frameId]) newIndex = (newIndex + 1) % count;
                else if (newIndex >= count - 1) setEnded(frameId);
                else newIndex++;
            }
        }
        frameIndex[frameId] = (byte) newIndex;
        frameTimer[frameId] = newTimer;
    }

    /**
     * Transform 0 draws through a plain clipped window; any other value goes through drawAligned,
     * which mirrors only for 1 and 2.
     */
    public static void drawPart(SpriteSheet sheet, int partIdx, int offsetX, int offsetY) {
        if (partTransform[partIdx] == 0) {
            sheet.drawInClip(partImage[partIdx], offsetX, offsetY, partWidth[partIdx], partHeight[partIdx], partOffsetX[partIdx], partOffsetY[partIdx]);
        } else {
            sheet.drawAligned(partImage[partIdx], offsetX, offsetY, partWidth[partIdx], partHeight[partIdx], partOffsetX[partIdx], partOffsetY[partIdx], partTransform[partIdx]);
        }
    }
}

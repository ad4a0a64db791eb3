/*
 * Draws numbered images onto an LCDUI Graphics, loading each one on first use and caching it in
 * images. Image data comes from the packed resource /image.dat, an int table of start offsets
 * followed by the encoded images back to back. When that table gives an image no bytes, it comes
 * instead from a separate PNG resource named by its index. Drawing calls clip to a target
 * rectangle and can mirror through drawRegion or the Nokia DirectGraphics wrapper. setGraphics
 * must be called before any draw method.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    protected Image[] images;
    /**
     * A true entry makes loadImage reload that slot instead of keeping the cached image.
     */
    private boolean[] stale;
    private Graphics graphics;
    private DirectGraphics directGraphics;
    /**
     * Static, so every sheet shares this one stream reference while loading.
     */
    private static DataInputStream dataStream;
    private byte[] pixelData;
    private int[] offsets;

    protected SpriteSheet(short count) {
        images = new Image[count];
        stale = new boolean[count];
        loadIndex();
    }

    // Reads the table of image start offsets from the packed image file.
    private void loadIndex() {
        try {
            dataStream = Storage.openStream("/image.dat");
            if (dataStream != null) {
                // The first int is one less than the number of offsets that follow. Image i spans
                // offsets[i] up to offsets[i+1], so the last offset marks the end of the data.
                int count = dataStream.readInt() + 1;
                offsets = new int[count];
                for (int i = 0; i < count; i++) {
                    offsets[i] = dataStream.readInt();
                }
                dataStream.close();
                return;
            }
        } catch (Exception e) {}
    }

    // Uses the packed image data when it holds the image, otherwise falls back to a separate PNG resource.
    private void loadImage(int index) {
        // Example: with offsets {0, 120, 120}, image 0 takes 120 packed bytes, while image 1 has
        // length 0 and is read from /1.png.
        if (offsets == null || index >= offsets.length - 1 || offsets[index + 1] - offsets[index] <= 0) {
            try {
                if (images[index] == null || stale[index]) {
                    images[index] = Image.createImage(new StringBuffer("/").append(index).append(".png").toString());
                    stale[index] = false;
                }
            } catch (Exception e) {}
        } else {
            // The offsets index into pixelData, so loadPixels has to fill it before createImage
            // reads from it.
            loadPixels();
            if (images[index] == null || stale[index]) {
                images[index] = Image.createImage(pixelData, offsets[index], offsets[index + 1] - offsets[index]);
                stale[index] = false;
            }
        }
    }

    private Image getImage(int index) {
        // loadImage is reached only for an empty slot, so a cached image is returned as is.
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    private int getImageWidth(int index) {
        return getImage(index).getWidth();
    }

    private int getImageHeight(int index) {
        return getImage(index).getHeight();
    }

    protected final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    public final void drawImage(int index, int x, int y) {
        graphics.drawImage(getImage(index), x, y, 0);
    }

    /**
     * The image is drawn whole at x+offsetX and the clip shows only a w by h window of it; an
     * offsetX of -16 exposes image columns from 16 onward.
     */
    public final void drawInClip(int index, int x, int y, int w, int h, int offsetX, int offsetY) {
        setClipRect(x, y, w, h);
        drawImage(index, x + offsetX, y + offsetY);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setClipRect(int x, int y, int w, int h) {
        // clipRect intersects with the clip just set, so the result is exactly this rectangle
        // whatever clip was active before.
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
    }

    public final void resetClip() {
        // 1000 by 1000 from the origin serves as a clip wide enough to cover the drawing area.
        graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setColorRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final void drawAligned(int index, int destX, int destY, int destW, int destH, int srcX, int srcY, int transform) {
        int imgW = getImageWidth(index);
        int imgH = getImageHeight(index);
        int outX = 0;
        int outY = 0;
        // regX and regY take the source start from a negative srcX or srcY. regW and regH are cut
        // back so the region stays inside the image.
        int regX = -srcX < 0 ? 0 : -srcX;
        int regY = -srcY < 0 ? 0 : -srcY;
        int regW = regX + destW > imgW ? imgW - regX : destW;
        int regH = regY + destH > imgH ? imgH - regY : destH;
        switch (transform) {
            case 0:
                outX = destX + srcX;
                outY = destY + srcY;
                break;
            case 1:
                // Far-edge example: imgW 64, destW 16 and srcX -56 give destW - srcX = 72 > 64.
                // regW becomes 64-56 = 8 and outX becomes destX+8, placing the mirrored strip
                // against the right edge of the target.
                if (srcX > 0) {
                    outX = destX - srcX;
                } else if (destW - srcX > imgW) {
                    regW = imgW + srcX;
                    outX = (destX + destW) - regW;
                } else {
                    outX = destX;
                }
                if (srcY > 0) {
                    outY = destY + srcY;
                } else if (destH - srcY > imgH) {
                    regH = imgH + srcY;
                    outY = destY;
                } else {
                    outY = destY;
                }
                break;
            case 2:
                // Transform 2 runs the same logic on the Y axis, matching TRANS_MIRROR_ROT180,
                // which flips the image vertically.
                if (srcY > 0) {
                    outY = destY - srcY;
                } else if (destH - srcY > imgH) {
                    regH = imgH + srcY;
                    outY = (destY + destH) - regH;
                } else {
                    outY = destY;
                }
                if (srcX > 0) {
                    outX = destX + srcX;
                } else if (destW - srcX > imgW) {
                    regW = imgW + srcX;
                    outX = destX;
                } else {
                    outX = destX;
                }
                break;
        }
        // Clipping to the target first keeps the whole-image draw for transform 0 inside the
        // rectangle.
        setClipRect(destX, destY, destW, destH);
        switch (transform) {
            case 0:
                drawImage(index, outX, outY);
                break;
            case 1:
                graphics.drawRegion(getImage(index), regX, regY, regW, regH, Sprite.TRANS_MIRROR, outX, outY, 0);
                break;
            case 2:
                graphics.drawRegion(getImage(index), regX, regY, regW, regH, Sprite.TRANS_MIRROR_ROT180, outX, outY, 0);
                break;
        }
        // Leaves the clip at the target rectangle for the next caller.
        setClipRect(destX, destY, destW, destH);
    }

    public final void drawDirect(int index, int destX, int destY, int transform) {
        // The caller's clip is saved here and restored after the draw, since resetClip replaces
        // it.
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipW = graphics.getClipWidth();
        int savedClipH = graphics.getClipHeight();
        resetClip();
        // 8192 and 16384 are the Nokia horizontal and vertical flip flags
        switch (transform) {
            case 0:
                drawImage(index, destX, destY);
                break;
            case 1:
                directGraphics.drawImage(getImage(index), destX, destY, 0, 8192);
                break;
            case 2:
                directGraphics.drawImage(getImage(index), destX, destY, 0, 16384);
                break;
        }
        setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    private void loadPixels() {
        // The file is read only once; after that, pixelData and offsets stay cached.
        if (pixelData != null) return;
        try {
            dataStream = Storage.openStream("/image.dat");
            int count = dataStream.readInt() + 1;
            offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = dataStream.readInt();
            }
            // The last offset equals the total byte count of the image data, so it sizes the
            // buffer that readFully fills.
            pixelData = new byte[offsets[count - 1]];
            dataStream.readFully(pixelData);
            dataStream.close();
        } catch (Exception e) {}
    }
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * draws an image mirrored (8192 horizontally, 16384 vertically) with MIDP's
 * Graphics.drawRegion and Sprite's mirror transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		// Only these two exact values transform here. The Nokia class also takes rotations and
		// ORed flags, which this stub draws unchanged.
		if (manipulation == 8192) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == 16384) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
			anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}

/*
 * Wraps a MIDP Graphics with Nokia's DirectGraphics, adding a current alpha and a scale in 256ths.
 * attach must bind it to a Graphics before any drawing, and the binding cannot change afterwards.
 * drawImage and drawRegion hand off to the platform when fully opaque and unscaled. Otherwise they
 * resample the source row by row in 13-bit fixed point, trimmed to the clip, and draw each row
 * with drawRGB. blendColors offers per-channel colour interpolation.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class WrappedGraphics {

	private Graphics graphics;
	/**
	 * Each instance keeps the DirectGraphics of the Graphics it was attached to, so fillTriangle
	 * draws into this wrapper's own surface.
	 */
	private DirectGraphics directGraphics = null;
	/**
	 * Once set, attach ignores further calls, so a wrapper stays bound to its first Graphics.
	 */
	public boolean initialized;
	/**
	 * alpha runs 0 to 255. setColor changes it only when a colour's top byte is nonzero. At 0,
	 * drawImage and drawRegion draw nothing.
	 */
	private int alpha;
	private TextFont font = TextFont.getDefault();
	private int[] tempClip;
	private int[] savedClip;
	/**
	 * 256 means unscaled; 128 halves the size.
	 */
	private int scaleX;
	private int scaleY;
	/**
	 * Shared by all instances and loaded once. 0 means not yet loaded, and a failed load stores -1
	 * so no later constructor retries.
	 */
	private static int transparentPixel;
	private static BitmapImage transparentImage;

	public WrappedGraphics(int width, int height) {
		this.alpha = 255;
		this.tempClip = new int[4];
		this.savedClip = new int[4];
		this.scaleX = 256;
		this.scaleY = 256;
		this.tempClip[2] = this.savedClip[2] = width;
		this.tempClip[3] = this.savedClip[3] = height;
		if (transparentPixel == 0) {
			try {
				final int[] transpArray = new int[1];
				transparentImage = BitmapImage.load("/transparent.png");
				transparentImage.getRGB(transpArray, 0, 1, 0, 0, 1, 1);
				transparentPixel = transpArray[0];
				transparentImage = null;
			} catch (final Exception ex) {
				transparentPixel = 0;
				transparentPixel = -1;
			}
		}
	}

	/**
	 * All drawing methods go through the graphics and directGraphics fields set here.
	 */
	public final void attach(final Graphics graphics) {
		if (!this.initialized) {
			this.graphics = graphics;
			directGraphics = DirectUtils.getDirectGraphics(graphics);
			graphics.getClipWidth();
			graphics.getClipHeight();
			this.initialized = true;
		}
	}

	public final void setStrokeStyle(final int style) {
		this.graphics.setStrokeStyle(style);
	}

	public final void setClip(final int x, final int y, final int width, final int height) {
		this.graphics.setClip(x, y, width, height);
	}

	public final void clipRect(final int x, final int y, final int width, final int height) {
		this.graphics.clipRect(x, y, width, height);
	}

	public final void saveClip() {
		this.savedClip[0] = this.graphics.getClipX();
		this.savedClip[1] = this.graphics.getClipY();
		this.savedClip[2] = this.graphics.getClipWidth();
		this.savedClip[3] = this.graphics.getClipHeight();
	}

	public final void restoreClip() {
		this.graphics.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
	}

	public final int getClipTop() {
		return this.graphics.getClipY();
	}

	public final int getClipHeight() {
		return this.graphics.getClipHeight();
	}

	/**
	 * Clamps only values above 255, then pushes alpha with the current RGB into DirectGraphics.
	 */
	public final void setAlpha(final int alpha) {
		this.alpha = Math.min(alpha, 255);
		this.directGraphics.setARGBColor(this.alpha << 24 | this.graphics.getColor());
	}

	public final void setRGB(final int red, final int green, final int blue) {
		this.graphics.setColor(red << 16 | green << 8 | blue);
	}

	/**
	 * Example: 0x80FF0000 sets alpha to 128, while a top byte of 0 keeps the previous alpha. MIDP
	 * setColor itself ignores the high byte.
	 */
	public final void setColor(final int color) {
		final int alpha;
		if ((alpha = color >>> 24) > 0) {
			this.alpha = alpha;
		}
		this.graphics.setColor(color);
	}

	/**
	 * Interpolates each channel as first + (second - first) × factor / 256, so factor 0 gives the
	 * first colour and 256 the second. Example: red 0 to 255 at 128 gives 127. Alpha is blended
	 * only when both inputs have one; otherwise it is 0.
	 */
	public static int blendColors(final int firstColor, final int secondColor, final int blendFactor) {
		int alpha = 0;
		final int firstAlpha = firstColor >>> 24;
		final int secondAlpha = secondColor >>> 24;
		final int firstRed = firstColor >> 16 & 0xFF;
		final int secondRed = secondColor >> 16 & 0xFF;
		final int firstGreen = firstColor >> 8 & 0xFF;
		final int secondGreen = secondColor >> 8 & 0xFF;
		final int firstBlue = firstColor & 0xFF;
		final int secondBlue = secondColor & 0xFF;
		if (firstAlpha > 0 && secondAlpha > 0) {
			// Addition binds tighter than shift, so the whole blended alpha moves into the top
			// byte.
			alpha = (alpha | firstAlpha + ((secondAlpha - firstAlpha) * blendFactor >> 8) << 24);
		}
		int blendedColor = alpha | firstRed + ((secondRed - firstRed) * blendFactor >> 8) << 16;
		blendedColor |= firstGreen + ((secondGreen - firstGreen) * blendFactor >> 8) << 8;
		blendedColor |= firstBlue + ((secondBlue - firstBlue) * blendFactor >> 8);
		return blendedColor;
	}

	public final void setBlendedColor(final int firstColor, final int secondColor, final int blendFactor) {
		this.setColor(blendColors(-7798785, -1, blendFactor));
	}

	/**
	 * Negative scales clamp to 0, and a scale that makes either side round to 0 makes drawImage
	 * and drawRegion return without drawing.
	 */
	public final void setScale(int scaleX, int scaleY) {
		if (scaleX < 0) {
			scaleX = 0;
		}
		if (scaleY < 0) {
			scaleY = 0;
		}
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(final int x, final int y, final int width, final int height) {
		this.graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(final int x, final int y, final int width, final int height) {
		this.graphics.fillRect(x, y, width, height);
	}

	public final void drawRoundRectMarked(final int x, final int y, final int width, final int height) {
		this.graphics.drawRoundRect(x, y, width, height, width, height);
		this.graphics.drawString("x", -30, -30, 0);
	}

	public final void fillRoundRectMarked(final int x, final int y, final int width, final int height) {
		this.graphics.fillRoundRect(x, y, width, height, width, height);
		this.graphics.drawString("x", -50, -50, 0);
	}

	public final void drawRoundRectCaptioned(final int x, final int y, final int width, final int height) {
		this.graphics.drawRoundRect(x, y, width, height, width, height);
		this.graphics.drawString("x", -50, -50, 0);
	}

	public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
		this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		this.graphics.drawString("x", -50, -50, 0);
	}

	public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		// Goes through DirectGraphics with the current alpha in the top byte, so triangles honour
		// alpha while fillRect does not.
		directGraphics.fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, this.alpha << 24 | this.graphics.getColor());
	}

	public final void setFont(final TextFont font) {
		// Keeps the wrapper's font field in step with the native Graphics font.
		this.graphics.setFont((this.font = font).nativeFont);
	}

	public final void drawString(final String str, final int x, final int y, final int anchor) {
		this.graphics.drawString(str, x, y, 0);
	}

	public final void drawImage(final BitmapImage image, int x, int y, final int anchor) {
		if (this.alpha <= 0) {
			return;
		}
		// The anchor bits follow MIDP: 0x20 bottom, 0x8 right, 0x2 vertical centre, 0x1 horizontal
		// centre. They first place the unscaled box at its top-left corner.
		if ((anchor & 0x20) != 0x0) {
			y -= image.getHeight();
		}
		if ((anchor & 0x8) != 0x0) {
			x -= image.getWidth();
		}
		if ((anchor & 0x2) != 0x0) {
			y -= image.getHeight() >> 1;
		}
		if ((anchor & 0x1) != 0x0) {
			x -= image.getWidth() >> 1;
		}
		// The platform draws only when fully opaque and unscaled; every other case falls through
		// to the per-row resampling below.
		if (this.alpha == 255 && this.scaleX == 256 && this.scaleY == 256) {
			this.graphics.drawImage(image.img, x, y, 0);
			return;
		}
		int drawX = x;
		int drawY = y;
		int skipX = 0;
		int skipY = 0;
		final int width = image.getWidth();
		final int height = image.getHeight();
		int scaledWidth = width * this.scaleX >> 8;
		int scaledHeight = height * this.scaleY >> 8;
		if (scaledWidth == 0 || scaledHeight == 0) {
			return;
		}
		// Repositions the scaled image inside the unscaled box by the same anchor. Example: width
		// 40 at scale 128 gives 20, and horizontal centring adds (40 - 20) >> 1 = 10.
		if ((anchor & 0x20) != 0x0) {
			drawY += height - scaledHeight;
		}
		if ((anchor & 0x8) != 0x0) {
			drawX += width - scaledWidth;
		}
		if ((anchor & 0x2) != 0x0) {
			drawY += height - scaledHeight >> 1;
		}
		if ((anchor & 0x1) != 0x0) {
			drawX += width - scaledWidth >> 1;
		}
		try {
			final int[] rowPixels = new int[width];
			final int[] scaledRow = new int[scaledWidth];
			// Steps are source pixels per output pixel with 13 fraction bits. Example: 40 to 20
			// gives 16384, so output column 5 reads source column 10.
			final int stepX = (width << 13) / scaledWidth;
			final int stepY = (height << 13) / scaledHeight;
			// skipX and skipY skip output columns and rows left of or above the clip; the widths
			// shrink so drawing stops at the clip's right and bottom.
			if (drawX < this.graphics.getClipX()) {
				skipX = this.graphics.getClipX() - drawX;
			}
			if (drawX + scaledWidth > this.graphics.getClipX() + this.graphics.getClipWidth()) {
				scaledWidth -= drawX + scaledWidth - (this.graphics.getClipX() + this.graphics.getClipWidth());
			}
			if (drawY < this.graphics.getClipY()) {
				skipY = this.graphics.getClipY() - drawY;
			}
			if (drawY + scaledHeight > this.graphics.getClipY() + this.graphics.getClipHeight()) {
				scaledHeight -= drawY + scaledHeight - (this.graphics.getClipY() + this.graphics.getClipHeight());
			}
			for (int row = skipY; row < scaledHeight; ++row) {
				// Nearest-neighbour scaling: each output row fetches the one source row it maps
				// to, then picks columns by stepX.
				image.getRGB(rowPixels, 0, width, 0, row * stepY >> 13, width, 1);
				for (int col = skipX; col < scaledWidth; ++col) {
					scaledRow[col] = rowPixels[col * stepX >> 13];
				}
				// Passing true makes drawRGB honour each pixel's own alpha.
				this.graphics.drawRGB(scaledRow, 0, scaledWidth, drawX, drawY + row, scaledWidth, 1, true);
			}
		} catch (final Exception ex) {}
	}

	/**
	 * Works like drawImage but samples a srcX, srcY rectangle, and on the fast path forwards the
	 * transform to MIDP drawRegion.
	 */
	public final void drawRegion(final BitmapImage image, final int srcX, final int srcY, final int width, final int height, final int transform, int x, int y, final int anchor) {
		if (this.alpha <= 0) {
			return;
		}
		if (this.alpha == 255 && this.scaleX == 256 && this.scaleY == 256) {
			this.graphics.drawRegion(image.img, srcX, srcY, width, height, transform, x, y, anchor);
			return;
		}
		int skipX = 0;
		int skipY = 0;
		int scaledWidth = width * this.scaleX >> 8;
		int scaledHeight = height * this.scaleY >> 8;
		if (scaledWidth == 0 || scaledHeight == 0) {
			return;
		}
		// Anchors use the scaled size directly; >> 9 halves it. Example: height 40 at scale 256
		// moves y up by 20.
		if ((anchor & 0x20) != 0x0) {
			y -= height * this.scaleY >> 8;
		}
		if ((anchor & 0x8) != 0x0) {
			x -= width * this.scaleX >> 8;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= height * this.scaleY >> 9;
		}
		if ((anchor & 0x1) != 0x0) {
			x -= width * this.scaleX >> 9;
		}
		try {
			final int[] rowPixels = new int[width];
			final int[] scaledRow = new int[scaledWidth];
			final int stepX = (width << 13) / scaledWidth;
			final int stepY = (height << 13) / scaledHeight;
			if (x < this.graphics.getClipX()) {
				skipX = this.graphics.getClipX() - x;
			}
			if (x + scaledWidth > this.graphics.getClipX() + this.graphics.getClipWidth()) {
				scaledWidth -= x + scaledWidth - (this.graphics.getClipX() + this.graphics.getClipWidth());
			}
			if (y < this.graphics.getClipY()) {
				skipY = this.graphics.getClipY() - y;
			}
			if (y + scaledHeight > this.graphics.getClipY() + this.graphics.getClipHeight()) {
				scaledHeight -= y + scaledHeight - (this.graphics.getClipY() + this.graphics.getClipHeight());
			}
			for (int row = skipY; row < scaledHeight; ++row) {
				// The source row is srcY plus the scaled output row mapped back through stepY.
				image.getRGB(rowPixels, 0, width, srcX, (row * stepY >> 13) + srcY, width, 1);
				// Bit 2 of the transform mirrors the row horizontally.
				if ((transform & 0x2) != 0x0) {
					for (int col = skipX; col < scaledWidth; ++col) {
						// Mirrored columns read the source from the end of the unclipped row.
						scaledRow[col] = rowPixels[(scaledRow.length - 1 - col) * stepX >> 13];
					}
				}
				else {
					for (int col = skipX; col < scaledWidth; ++col) {
						scaledRow[col] = rowPixels[col * stepX >> 13];
					}
				}
				this.graphics.drawRGB(scaledRow, 0, scaledWidth, x, y + row, scaledWidth, 1, true);
			}
		} catch (final Exception ex) {}
	}
}

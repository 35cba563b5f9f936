/*
 * Wraps a MIDP Graphics and its Nokia DirectGraphics so callers draw with an extra alpha and a
 * fixed-point scale where 256 means unscaled. attach binds the target once, and the drawing
 * methods then call through graphics or directGraphics, so attach must come before them. setArgb
 * stores alpha for later fills and images. drawImage and drawImageRegion use the native call when
 * alpha is 255 and scale is 256; otherwise they resample each row through getRGB and drawRGB,
 * scaling each pixel's alpha. The constructor also probes how a transparent pixel reads on the
 * device.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class ScreenGraphics
{
	/**
	 * Current alpha, 0 to 255; images are skipped when it is 0 or less.
	 */
	private int alpha;
	/**
	 * 8.8 fixed point: a destination size is source size * scale >> 8.
	 */
	private int scaleX;
	private int scaleY;
	private TextFont font;
	private int[] viewport;
	/**
	 * Clip x, y, width and height kept by saveClip; until then it holds 0, 0 and the constructor's
	 * size.
	 */
	private int[] savedClip;
	/**
	 * Shared by all instances; while it is 0 each new instance repeats the probe, and -1 marks a
	 * probe that threw.
	 */
	private static int transparentPixel;
	private static BitmapImage probeImage;
	private Graphics graphics;
	private DirectGraphics directGraphics;
	public boolean attached;

	public ScreenGraphics(int width, int height)
	{
		this.font = TextFont.getDefault();
		this.viewport = new int[4];
		this.savedClip = new int[4];
		this.alpha = 255;
		this.scaleX = 256;
		this.scaleY = 256;
		this.viewport[2] = this.savedClip[2] = width;
		this.viewport[3] = this.savedClip[3] = height;
		// Reads once how the device stores a fully transparent pixel
		if (transparentPixel == 0)
		{
			try
			{
				final int[] pixel = new int[1];
				(ScreenGraphics.probeImage = BitmapImage.load("/transparent.png")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
				transparentPixel = pixel[0];
				ScreenGraphics.probeImage = null;
			}
			catch (Exception ex)
			{
				ScreenGraphics.transparentPixel = 0;
				transparentPixel = -1;
			}
		}
	}

	/**
	 * Only the first call takes effect. Each instance keeps the directGraphics of its own target.
	 */
	public final void attach(final Graphics target)
	{
		if (this.attached)
		{
			return;
		}
		this.graphics = target;
		// Both handles draw to the same target: fillTriangle and setArgb use directGraphics, the
		// rest use graphics.
		this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
		this.graphics.getClipWidth();
		this.graphics.getClipHeight();
		this.attached = true;
	}

	public final void setStrokeStyle(final int strokeStyle)
	{
		this.graphics.setStrokeStyle(strokeStyle);
	}

	public final void setClipRect(final int x, final int y, final int width, final int height)
	{
		this.graphics.setClip(x, y, width, height);
	}

	public final void intersectClip(final int x, final int y, final int width, final int height)
	{
		// Narrows the current clip to its overlap with this rectangle, where setClipRect replaces
		// it.
		this.graphics.clipRect(x, y, width, height);
	}

	public final void saveClip()
	{
		this.savedClip[0] = this.graphics.getClipX();
		this.savedClip[1] = this.graphics.getClipY();
		this.savedClip[2] = this.graphics.getClipWidth();
		this.savedClip[3] = this.graphics.getClipHeight();
	}

	public final void restoreClip()
	{
		// Restores whatever saveClip last read, or the full constructor size if saveClip was never
		// called.
		this.graphics.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
	}

	public final int getClipY()
	{
		return this.graphics.getClipY();
	}

	public final int getClipHeight()
	{
		return this.graphics.getClipHeight();
	}

	public final void setFullAlpha(final int value)
	{
		this.alpha = 255;
		this.directGraphics.setARGBColor(0xFF000000 | this.graphics.getColor());
	}

	public final void setRedChannel(final int red, final int green, final int blue)
	{
		this.graphics.setColor(red << 16);
	}

	public final void setArgb(final int argb)
	{
		final int newAlpha;
		// An alpha byte of 0 keeps the previous alpha, so after setArgb(0x80FF0000) a plain
		// setArgb(0x00FF00) still draws at alpha 128.
		if ((newAlpha = argb >>> 24) > 0)
		{
			this.alpha = newAlpha;
		}
		this.directGraphics.setARGBColor(this.alpha << 24 | (argb >> 16 & 0xFF) << 16 | (argb >> 8 & 0xFF) << 8 | (argb & 0xFF));
	}

	/**
	 * Interpolates each channel as from + (to - from) * amount / 256, so amount 0 gives from and
	 * 256 gives to; red from 0 to 255 at 128 gives 127. Alpha is only blended when both alphas are
	 * nonzero, otherwise the result has alpha 0.
	 */
	public static int blendArgb(final int from, final int to, final int amount)
	{
		int result = 0;
		final int fromA = from >>> 24;
		final int toA = to >>> 24;
		final int fromR = from >> 16 & 0xFF;
		final int toR = to >> 16 & 0xFF;
		final int fromG = from >> 8 & 0xFF;
		final int toG = to >> 8 & 0xFF;
		final int fromB = from & 0xFF;
		final int toB = to & 0xFF;
		if (fromA > 0 && toA > 0)
		{
			result |= fromA + ((toA - fromA) * amount >> 8) << 24;
		}
		return result | fromR + ((toR - fromR) * amount >> 8) << 16 | fromG + ((toG - fromG) * amount >> 8) << 8 | fromB + ((toB - fromB) * amount >> 8);
	}

	public final void setBlendedColor(final int from, final int to, final int amount)
	{
		this.setArgb(blendArgb(-7798785, -1, amount));
	}

	public final void resetScale(final int scaleX, final int scaleY)
	{
		this.scaleX = 256;
		this.scaleY = 256;
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2)
	{
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(final int x, final int y, final int width, final int height)
	{
		this.graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(final int x, final int y, final int width, final int height)
	{
		this.graphics.fillRect(x, y, width, height);
	}

	public final void drawRoundRectWithMarker(final int x, final int y, final int width, final int height)
	{
		this.graphics.drawRoundRect(x, y, width, height, width, height);
		this.graphics.drawString("x", -30, -30, 0);
	}

	public final void fillRoundRectWithMarker(final int x, final int y, final int width, final int height)
	{
		this.graphics.fillRoundRect(x, y, width, height, width, height);
		this.graphics.drawString("x", -50, -50, 0);
	}

	public final void drawRoundRectMarked(final int x, final int y, final int width, final int height)
	{
		this.graphics.drawRoundRect(x, y, width, height, width, height);
		this.graphics.drawString("x", -50, -50, 0);
	}

	public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight)
	{
		this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		this.graphics.drawString("x", -50, -50, 0);
	}

	public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3)
	{
		// Colors the triangle with the target's current RGB under the stored alpha.
		this.directGraphics.fillPolygon(new int[]
		{
			x1,
			x2,
			x3
		}, 0, new int[]
		{
			y1,
			y2,
			y3
		}, 0, 3, this.alpha << 24 | this.graphics.getColor());
	}

	public final void setFont(final TextFont font)
	{
		this.font = font;
		// font must carry a nativeFont, which becomes the target's font for drawText.
		this.graphics.setFont(this.font.nativeFont);
	}

	public final void drawText(final String text, final int x, final int y, final int anchor)
	{
		this.graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Anchor bits follow MIDP: 0x20 bottom, 0x8 right, 0x2 vertical center and 0x1 horizontal
	 * center; both paths first turn x and y into the top-left corner.
	 */
	public final void drawImage(final BitmapImage picture, int x, int y, final int anchor)
	{
		if (this.alpha <= 0)
		{
			return;
		}
		if ((anchor & 0x20) != 0x0)
		{
			y -= picture.getHeight();
		}
		if ((anchor & 0x8) != 0x0)
		{
			x -= picture.getWidth();
		}
		if ((anchor & 0x2) != 0x0)
		{
			y -= picture.getHeight() >> 1;
		}
		if ((anchor & 0x1) != 0x0)
		{
			x -= picture.getWidth() >> 1;
		}
		if (this.alpha == 255 && this.scaleX == 256 && this.scaleY == 256)
		{
			// Anchor 0 means top-left in MIDP, matching the corner computed above.
			this.graphics.drawImage(picture.img, x, y, 0);
			return;
		}
		// Scaled or translucent images are drawn row by row in software
		int drawX = x;
		int drawY = y;
		int startCol = 0;
		int startRow = 0;
		int srcWidth = picture.getWidth();
		int srcHeight = picture.getHeight();
		int dstWidth = srcWidth * this.scaleX >> 8;
		int dstHeight = srcHeight * this.scaleY >> 8;
		if (dstWidth == 0 || dstHeight == 0)
		{
			return;
		}
		// Moves the scaled image so its anchor edge stays put: bottom-anchored, 40 pixels tall at
		// scale 128 gives 20 rows, and drawY moves down 20.
		if ((anchor & 0x20) != 0x0)
		{
			drawY += srcHeight - dstHeight;
		}
		if ((anchor & 0x8) != 0x0)
		{
			drawX += srcWidth - dstWidth;
		}
		if ((anchor & 0x2) != 0x0)
		{
			drawY += srcHeight - dstHeight >> 1;
		}
		if ((anchor & 0x1) != 0x0)
		{
			drawX += srcWidth - dstWidth >> 1;
		}
		// Any exception in this block ends the draw quietly, keeping rows already drawn.
		try
		{
			final int[] srcRow = new int[srcWidth];
			final int[] dstRow = new int[dstWidth];
			// Source pixels per destination pixel in 13-bit fixed point: 40 source columns drawn
			// into 20 give 16384, so column j reads source column j * 16384 >> 13 = 2j.
			final int stepX = (srcWidth << 13) / dstWidth;
			final int stepY = (srcHeight << 13) / dstHeight;
			// Rows and columns outside the current clip are left out of the loops.
			if (drawX < this.graphics.getClipX())
			{
				startCol = this.graphics.getClipX() - drawX;
			}
			if (drawX + dstWidth > this.graphics.getClipX() + this.graphics.getClipWidth())
			{
				dstWidth -= drawX + dstWidth - (this.graphics.getClipX() + this.graphics.getClipWidth());
			}
			if (drawY < this.graphics.getClipY())
			{
				startRow = this.graphics.getClipY() - drawY;
			}
			if (drawY + dstHeight > this.graphics.getClipY() + this.graphics.getClipHeight())
			{
				dstHeight -= drawY + dstHeight - (this.graphics.getClipY() + this.graphics.getClipHeight());
			}
			// At full alpha only scaling is needed, so pixels are copied as they are.
			if (this.alpha > 254)
			{
				for (int i = startRow; i < dstHeight; ++i)
				{
					picture.getRGB(srcRow, 0, srcWidth, 0, i * stepY >> 13, srcWidth, 1);
					for (int j = startCol; j < dstWidth; ++j)
					{
						dstRow[j] = srcRow[j * stepX >> 13];
					}
					this.graphics.drawRGB(dstRow, 0, dstWidth, drawX, drawY + i, dstWidth, 1, true);
				}
			}
			else
			{
				for (int k = startRow; k < dstHeight; ++k)
				{
					picture.getRGB(srcRow, 0, srcWidth, 0, k * stepY >> 13, srcWidth, 1);
					for (int l = startCol; l < dstWidth; ++l)
					{
						final int srcIndex = l * stepX >> 13;
						// Fully transparent pixels pass through unchanged. All others get their
						// alpha byte scaled by the current alpha.
						if (srcRow[srcIndex] >>> 24 == 0)
						{
							dstRow[l] = srcRow[srcIndex];
						}
						else
						{
							// The pixel's alpha is multiplied by the stored alpha over 256: 255 at
							// alpha 128 becomes 127, color bits unchanged.
							dstRow[l] = ((srcRow[srcIndex] >>> 24) * this.alpha >> 8 << 24 | srcRow[srcIndex] & 0xFFFFFF);
						}
					}
					this.graphics.drawRGB(dstRow, 0, dstWidth, drawX, drawY + k, dstWidth, 1, true);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The native path passes transform and anchor straight to drawRegion. The software path honors
	 * only transform bit 0x2, mirroring each row by reading srcRow from its end.
	 */
	public final void drawImageRegion(final BitmapImage picture, final int srcX, final int srcY, final int width, final int height, final int transform, int x, int y, final int anchor)
	{
		if (this.alpha <= 0)
		{
			return;
		}
		if (this.alpha == 255 && this.scaleX == 256 && this.scaleY == 256)
		{
			// transform and anchor go to drawRegion as given.
			this.graphics.drawRegion(picture.img, srcX, srcY, width, height, transform, x, y, anchor);
			return;
		}
		int dstWidth = width * this.scaleX >> 8;
		int dstHeight = height * this.scaleY >> 8;
		if (dstWidth == 0 || dstHeight == 0)
		{
			return;
		}
		// Here anchoring uses the scaled size directly, with >> 9 halving it: a 40-pixel-wide
		// region at scale 128 centered horizontally moves x left by 40 * 128 >> 9 = 10.
		if ((anchor & 0x20) != 0x0)
		{
			y -= height * this.scaleY >> 8;
		}
		if ((anchor & 0x8) != 0x0)
		{
			x -= width * this.scaleX >> 8;
		}
		if ((anchor & 0x2) != 0x0)
		{
			y -= height * this.scaleY >> 9;
		}
		if ((anchor & 0x1) != 0x0)
		{
			x -= width * this.scaleX >> 9;
		}
		int startCol = 0;
		int startRow = 0;
		try
		{
			final int[] srcRow = new int[width];
			final int[] dstRow = new int[dstWidth];
			final int stepX = (width << 13) / dstWidth;
			final int stepY = (height << 13) / dstHeight;
			if (x < this.graphics.getClipX())
			{
				startCol = this.graphics.getClipX() - x;
			}
			if (x + dstWidth > this.graphics.getClipX() + this.graphics.getClipWidth())
			{
				dstWidth -= x + dstWidth - (this.graphics.getClipX() + this.graphics.getClipWidth());
			}
			if (y < this.graphics.getClipY())
			{
				startRow = this.graphics.getClipY() - y;
			}
			if (y + dstHeight > this.graphics.getClipY() + this.graphics.getClipHeight())
			{
				dstHeight -= y + dstHeight - (this.graphics.getClipY() + this.graphics.getClipHeight());
			}
			if (this.alpha > 254)
			{
				for (int i = startRow; i < dstHeight; ++i)
				{
					// Each destination row reads one source row, srcY plus the scaled row index,
					// starting at column srcX.
					picture.getRGB(srcRow, 0, width, srcX, (i * stepY >> 13) + srcY, width, 1);
					if ((transform & 0x2) != 0x0)
					{
						for (int j = startCol; j < dstWidth; ++j)
						{
							// Mirroring counts columns back from the end of the row, using
							// dstRow.length.
							dstRow[j] = srcRow[(dstRow.length - 1 - j) * stepX >> 13];
						}
					}
					else
					{
						for (int k = startCol; k < dstWidth; ++k)
						{
							dstRow[k] = srcRow[k * stepX >> 13];
						}
					}
					this.graphics.drawRGB(dstRow, 0, dstWidth, x, y + i, dstWidth, 1, true);
				}
			}
			else
			{
				for (int l = startRow; l < dstHeight; ++l)
				{
					picture.getRGB(srcRow, 0, width, srcX, (l * stepY >> 13) + srcY, width, 1);
					if ((transform & 0x2) != 0x0)
					{
						for (int col = startCol; col < dstWidth; ++col)
						{
							final int srcIndex = (dstRow.length - 1 - col) * stepX >> 13;
							if (srcRow[srcIndex] >>> 24 == 0)
							{
								dstRow[col] = srcRow[srcIndex];
							}
							else
							{
								dstRow[col] = ((srcRow[srcIndex] >>> 24) * this.alpha >> 8 << 24 | srcRow[srcIndex] & 0xFFFFFF);
							}
						}
					}
					else
					{
						for (int col = startCol; col < dstWidth; ++col)
						{
							final int srcIndex = col * stepX >> 13;
							if (srcRow[srcIndex] >>> 24 == 0)
							{
								dstRow[col] = srcRow[srcIndex];
							}
							else
							{
								dstRow[col] = ((srcRow[srcIndex] >>> 24) * this.alpha >> 8 << 24 | srcRow[srcIndex] & 0xFFFFFF);
							}
						}
					}
					this.graphics.drawRGB(dstRow, 0, dstWidth, x, y + l, dstWidth, 1, true);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
}

/**
 * Writes one horizontal run of texels into Rasterizer.frameBuffer. MapRenderer picks the kind per
 * tile: TextureSpanDrawer for solid surfaces, MaskedSpanDrawer for tiles with see-through texels,
 * DebugSpanDrawer to show the polygons themselves.
 */
public abstract class SpanDrawer
{
	/**
	 * Draws count pixels from frame-buffer index pos. u and v are texture coordinates with 26
	 * bits per repeat (v growing upward), du and dv their steps per pixel.
	 */
	public abstract void drawSpan(int pos, int count, int u, int du, int v, int dv, int[] palette);

	/**
	 * Reads the current texture (Rasterizer.texels with its shifts and masks) along the span and
	 * writes the palette colours, blended by Rasterizer.shadeMode. Masked spans skip texel 0, the
	 * see-through index.
	 */
	static final void drawTexels(int pos, int count, int u, final int du, int v, final int dv, final int[] palette, final boolean masked)
	{
		// Fields are copied to locals once, so a change to Rasterizer during the span has no
		// effect on it.
		final int[] frame = Rasterizer.frameBuffer;
		final byte[] texels = Rasterizer.texels;
		final int shiftU = Rasterizer.texShiftU;
		final int maskU = Rasterizer.texMaskU;
		final int shiftV = Rasterizer.texShiftV;
		final int maxRow = Rasterizer.texMaxRow;
		final int mode = Rasterizer.shadeMode;
		// Runs exactly count times; a count of zero or less draws nothing.
		while (--count >= 0)
		{
			// Texel rows are stored top-down while v grows upward, so the row bits are flipped.
			final int texel = texels[(v >> shiftV & maxRow ^ maxRow) + (u >> shiftU & maskU)] & 0xFF;
			// Unmasked spans write texel 0 like any other index.
			if (texel != 0 || !masked)
			{
				// Mode 0 writes the palette colour as it is; every other mode mixes it with the
				// pixel already there.
				frame[pos] = mode == 0 ? palette[texel] : blend(palette[texel], frame[pos], mode);
			}
			pos++;
			u += du;
			v += dv;
		}
	}

	/**
	 * Mixes a colour into a pixel as MapRenderer.selectPalette prepared the palette for the shade
	 * mode: 1 adds a quarter-strength colour to three quarters of the pixel, 3 to 6 add the colour
	 * with every channel saturating, and any other mode adds a half-strength colour to half the
	 * pixel.
	 */
	static final int blend(final int color, final int pixel, final int mode)
	{
		switch (mode)
		{
			case 1:
				// The masks drop bits shifted in from the next channel; pixel 0x808080 gives
				// 0x404040 + 0x202020 = 0x606060, three quarters.
				return color + (pixel >> 1 & 0x7F7F7F) + (pixel >> 2 & 0x3F3F3F);
			case 3:
			case 4:
			case 5:
			case 6:
			{
				// The cleared low bit of each channel catches the carry of the channel below; a
				// carry then fills its channel with ones, as in selectPalette.
				final int sum = (pixel & 0xFEFEFE) + (color & 0xFEFEFE);
				final int carry = sum & 0x1010100;
				// Blue 0x80 + 0x80 gives 0x100: the carry bit is cleared and 0x100 - 0x2 sets blue
				// to 0xFE.
				return sum ^ carry | carry - (carry >> 7);
			}
			default:
				// Pixel 0x808080 keeps 0x404040, half of each channel.
				return color + (pixel >> 1 & 0x7F7F7F);
		}
	}
}

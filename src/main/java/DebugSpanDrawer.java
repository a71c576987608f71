/**
 * Fills every span with one flat colour per polygon, a little lighter on every other span, so
 * the polygons and their spans show. MapRenderer selects it with render flag 0x20.
 */
public final class DebugSpanDrawer extends SpanDrawer
{
	/** Spans drawn this frame; restarting the count every frame keeps the pattern still. */
	private static int spans;

	public static final void beginFrame()
	{
		spans = 0;
	}

	public final void drawSpan(int pos, int count, final int u, final int du, final int v, final int dv, final int[] palette)
	{
		final int[] frame = Rasterizer.frameBuffer;
		// The multiplier spreads neighbouring polygon numbers over different colours. The mask
		// clears bit 5 of each channel, so the 0x202020 added on odd spans never carries into the
		// next channel.
		final int color = ((MapRenderer.polygonCounter + MapRenderer.spriteCounter) * 0x3A5F17 & 0xDFDFDF) + ((spans++ & 1) << 5) * 0x10101;
		while (--count >= 0)
		{
			frame[pos++] = color;
		}
	}
}

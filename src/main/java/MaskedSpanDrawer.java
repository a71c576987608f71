/**
 * Draws a span but leaves the pixels under texel 0 alone, so tiles with holes show what is
 * behind them.
 */
public final class MaskedSpanDrawer extends SpanDrawer
{
	public final void drawSpan(final int pos, final int count, final int u, final int du, final int v, final int dv, final int[] palette)
	{
		// The true argument is what makes this drawer masked.
		drawTexels(pos, count, u, du, v, dv, palette, true);
	}
}

/**
 * Draws every texel of a span; used for walls, floors and other solid tiles.
 */
public final class TextureSpanDrawer extends SpanDrawer
{
	public final void drawSpan(final int pos, final int count, final int u, final int du, final int v, final int dv, final int[] palette)
	{
		// masked is false, so texel 0 is drawn as a colour.
		drawTexels(pos, count, u, du, v, dv, palette, false);
	}
}

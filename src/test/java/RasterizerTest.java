import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The 3D drawing path: MapRenderer.render sets the camera and clears the frame, then faces, edges
 * and sprites go through Rasterizer as MapRenderer's drawLeafFaces, markEdges, isBoxOccluded and
 * drawTile send them. The view is 64 by 32 pixels; the camera stands at the origin looking east
 * (x east, y south, z up, view units), so the right of the screen is south.
 */
public class RasterizerTest
{
	static final int W = 64;
	static final int H = 32;
	/** A 4 by 2 texture, top row first; texel 0 is the see-through index. */
	static final byte[] TEXELS = { 1, 2, 0, 4, 5, 6, 7, 8 };
	static int[][] levels;

	@Before
	public void setUp()
	{
		MapRenderer.sineTable = TableData.sineTable();
		assertTrue(Rasterizer.setup(W, H));
		// Every tile number starts at slot 0 and its frames 0-3 are alike: 4 by 2 texels (size
		// nibbles 2 and 1), all of them used.
		MapRenderer.tileIndex = new short[514];
		MapRenderer.tileFlagsA = new short[4];
		MapRenderer.tileFlagsB = new short[4];
		// The high nibble holds log2 of the width and the low nibble log2 of the height: 0x21
		// gives 1 << 2 = 4 by 1 << 1 = 2.
		MapRenderer.tileSizes = new byte[] { 0x21, 0x21, 0x21, 0x21 };
		// For each frame, texels 0 to 4 across and 0 to 2 down are used, which is the whole
		// texture.
		MapRenderer.tileBounds = new byte[] { 0, 4, 0, 2, 0, 4, 0, 2, 0, 4, 0, 2, 0, 4, 0, 2 };
		MapRenderer.tileTexels = new byte[][] { TEXELS };
		// Level 0 holds the colours; the fog levels stay black until applyFogColor fills them.
		levels = new int[16][256];
		for (int i = 0; i < 9; ++i)
		{
			// Index i gets 0x102030 * (i + 1). Index 0 is therefore 0x102030, not black, so an
			// unmasked texel 0 shows; index 8 gets 0x9121B0.
			levels[0][i] = 0x102030 * (i + 1);
		}
		MapRenderer.tilePalettes = new int[][][] { levels };
		MapRenderer.skyPalettes = new int[16][256];
		// No map is loaded, so render walks no BSP tree. It pulls the eye back 144 units, so the
		// eye ends up at the origin, and clears to black.
		MapRenderer.skipTraverse = true;
		// The value 31 leaves bit 0x20 clear. debugDrawerFillsEachSpanFlat sets that bit, and
		// because this runs before each test, the flat drawer never carries over into the others.
		MapRenderer.renderFlags = 31;
		// This is reset here because two tests turn it on.
		Rasterizer.twoSided = false;
		MapRenderer.render(144, 0, 0, 0, 0, 256, 256);
	}

	/** Fills vertexBuffer with a quad, corners given as {x, y, z, u, v}, and draws it. */
	static void drawQuad(final int[][] corners)
	{
		for (int k = 0; k < 4; ++k)
		{
			final Vertex v = Rasterizer.vertexBuffer[k];
			v.x = corners[k][0];
			v.y = corners[k][1];
			v.z = corners[k][2];
			v.u = corners[k][3];
			v.v = corners[k][4];
		}
		Rasterizer.drawPolygon(Rasterizer.vertexBuffer, 4);
	}

	/**
	 * A 2048 by 1024 wall 2048 ahead, seen from its front (corners anticlockwise on the screen):
	 * bottom-left, bottom-right, top-right, top-left, one texture repeat across it.
	 */
	static void drawWall()
	{
		// With a 64-pixel view the focal length is 32 pixels. The half-width 1024 at 2048 ahead
		// gives 32 ± 1024 * 32 / 2048, columns 16-47; the half-height 512 gives 16 ± 8, rows 8-23.
		drawQuad(new int[][] { { 2048, -1024, -512, 0, 0 }, { 2048, 1024, -512, 1024, 0 }, { 2048, 1024, 512, 1024, 1024 }, { 2048, -1024, 512, 0, 1024 } });
	}

	/** What the wall leaves in the frame: columns 16-47, rows 8-23, 8 by 8 pixels a texel. */
	static void assertWall(final int[] palette, final boolean masked, final int background)
	{
		for (int row = 0; row < H; ++row)
		{
			for (int col = 0; col < W; ++col)
			{
				int expected = background;
				if (row >= 8 && row < 24 && col >= 16 && col < 48)
				{
					final int texel = TEXELS[(row - 8) / 8 * 4 + (col - 16) / 8];
					if (texel != 0 || !masked)
					{
						expected = palette[texel];
					}
				}
				assertEquals("pixel " + col + "," + row, expected, Rasterizer.frameBuffer[row * W + col]);
			}
		}
	}

	/** Counts the pixels not black in frame-buffer positions from to to (exclusive). */
	static int pixelsSet(final int from, final int to)
	{
		int set = 0;
		for (int pos = from; pos < to; ++pos)
		{
			set += Rasterizer.frameBuffer[pos] != 0 ? 1 : 0;
		}
		return set;
	}

	/** Projects a floor-level edge and records it, as markEdges does; returns what it returned. */
	static boolean addEdge(final int ax, final int ay, final int bx, final int by)
	{
		final Vertex a = Rasterizer.vertexBuffer[0];
		final Vertex b = Rasterizer.vertexBuffer[1];
		a.x = ax;
		a.y = ay;
		a.z = 0;
		b.x = bx;
		b.y = by;
		b.z = 0;
		final Vertex[] projected = Rasterizer.transform(Rasterizer.vertexBuffer, 2);
		if (!Rasterizer.inFrustum(projected))
		{
			return false;
		}
		Rasterizer.toScreen(projected, 2);
		return Rasterizer.addOccluderEdge(projected[0], projected[1]);
	}

	// The job: the 3D view is drawn.

	@Test
	public void texturedWallAheadLandsOnItsColumnsInTexelColours()
	{
		MapRenderer.setupDrawState(1, 0, 0, 0);
		drawWall();
		assertWall(levels[0], false, 0);
	}

	// Polygons: back faces, near-plane clipping.

	@Test
	public void backFaceIsLeftOutUnlessTwoSided()
	{
		MapRenderer.setupDrawState(1, 0, 0, 0);
		final int[][] reversed = { { 2048, -1024, 512, 0, 1024 }, { 2048, 1024, 512, 1024, 1024 }, { 2048, 1024, -512, 1024, 0 }, { 2048, -1024, -512, 0, 0 } };
		drawQuad(reversed);
		assertEquals(0, pixelsSet(0, W * H));
		Rasterizer.twoSided = true;
		drawQuad(reversed);
		// 32 * 16 is the wall's whole area.
		assertEquals(32 * 16, pixelsSet(0, W * H));
	}

	@Test
	public void polygonCrossingTheNearPlaneDrawsOnlyItsPartAhead()
	{
		MapRenderer.setupDrawState(1, 0, 0, 0);
		Rasterizer.twoSided = true;
		// A floor 64 below the eye, from 1024 behind it to 4096 ahead. Row 23 sees it 273 ahead;
		// rows 24 and below would see it nearer than the near plane (256), so they stay blank.
		drawQuad(new int[][] { { -1024, -4096, -64, 0, 0 }, { 4096, -4096, -64, 1024, 0 }, { 4096, 4096, -64, 1024, 1024 }, { -1024, 4096, -64, 0, 1024 } });
		// Row 16 holds the horizon; above it the floor does not show.
		assertEquals(0, pixelsSet(0, 16 * W));
		// Row 16 is not checked: its centre, half a row below the horizon, sees the floor at 64 *
		// 32 / 0.5 = 4096, exactly the floor's far edge.
		assertEquals(7 * W, pixelsSet(17 * W, 24 * W));
		assertEquals(0, pixelsSet(24 * W, H * W));
		// Wholly behind the eye: nothing.
		Rasterizer.clear(0);
		drawQuad(new int[][] { { -2048, -1024, -512, 0, 0 }, { -2048, 1024, -512, 1024, 0 }, { -2048, 1024, 512, 1024, 1024 }, { -2048, -1024, 512, 0, 1024 } });
		assertEquals(0, pixelsSet(0, W * H));
	}

	// Frustum: boxes and edges outside the view.

	@Test
	public void boxBehindTheCameraIsCulledAndEdgeAcrossTheNearPlaneIsCut()
	{
		assertTrue(MapRenderer.isBoxOccluded(-4000, -200, -3000, 200, true));
		assertFalse(MapRenderer.isBoxOccluded(3000, -200, 4000, 200, true));
		// A floor edge from behind the eye to 4096 ahead, 512 to the right, is cut at the near
		// plane and recorded only where it shows: columns 36 to 63, nearer towards the right.
		assertTrue(addEdge(4096, 512, -1024, 512));
		final int[] occlusion = Rasterizer.occlusionBuffer;
		// Column 35 is left out, because its centre sees the line at 512 * 32 / 3.5, about 4681,
		// past the edge's far end at 4096. Entries nothing was recorded in keep Integer.MAX_VALUE.
		for (int col = 0; col < 35; ++col)
		{
			assertEquals(Integer.MAX_VALUE, occlusion[col]);
		}
		for (final int col : new int[] { 40, 63 })
		{
			// The column centre sees the edge at 512 * 32 / (col + 0.5 - 32) ahead.
			assertEquals(512 * 32 / (col + 0.5 - 32), occlusion[col], 512 * 32 / (col + 0.5 - 32) / 50);
		}
	}

	// Occlusion: walls recorded front to back hide what lies behind them.

	@Test
	public void nearWallHidesFartherBoxesButNotNearerOnes()
	{
		// A wall 1024 ahead across the whole view, its left end first.
		assertFalse("seen from behind", addEdge(1024, 2048, 1024, -2048));
		assertTrue(addEdge(1024, -2048, 1024, 2048));
		// Effects compares 8388607 / z with these entries, so they hold the distance ahead.
		assertEquals(1024, Rasterizer.occlusionBuffer[32], 10);
		// traverseNode skips a leaf whose box isBoxOccluded reports hidden: the farther one.
		assertTrue(MapRenderer.isBoxOccluded(3000, -200, 4000, 200, true));
		assertFalse(MapRenderer.isBoxOccluded(500, -200, 700, 200, true));
	}

	// Span drawers.

	@Test
	public void maskedSpansLeaveTexelZeroSeeThrough()
	{
		Rasterizer.clear(0x0000FF);
		// Tiles from 257 on use the masked drawer.
		MapRenderer.setupDrawState(300, 0, 0, 0);
		drawWall();
		assertWall(levels[0], true, 0x0000FF);
	}

	@Test
	public void blendedSurfacesMixWithWhatIsBehind()
	{
		// Shade 1 (water): a quarter of the colour over three quarters of the pixel.
		Rasterizer.clear(0x808080);
		MapRenderer.setupDrawState(1, 0, 1, 0);
		drawWall();
		final int water = Rasterizer.frameBuffer[12 * W + 20];
		final int c = levels[0][1];
		for (int shift = 0; shift < 24; shift += 8)
		{
			// Texel 1 is 0x204060. A quarter of each channel plus 0x60 gives 0x68, 0x70 and 0x78;
			// the tolerance of 2 allows for rounding.
			assertEquals((c >> shift & 0xFF) / 4 + 0x60, water >> shift & 0xFF, 2);
		}
		// Shade 3 adds each channel on its own, their low bits cleared, and saturates them:
		// 0x9121B0 over 0x808080.
		Rasterizer.clear(0x808080);
		MapRenderer.setupDrawState(1, 0, 3, 0);
		drawWall();
		// Pixel 44,20 is texel 8, 0x9121B0. Both 0x91 + 0x80 and 0xB0 + 0x80 overflow and saturate
		// to 0xFE, while 0x21 + 0x80 = 0xA1 loses its low bit and becomes 0xA0.
		assertEquals(0xFEA0FE, Rasterizer.frameBuffer[20 * W + 44]);
	}

	@Test
	public void debugDrawerFillsEachSpanFlat()
	{
		MapRenderer.renderFlags |= 0x20;
		// Render runs again with the flag set. Its clear leaves 0xFFFF00FF, as row 4 outside the
		// wall shows.
		MapRenderer.render(144, 0, 0, 0, 0, 256, 256);
		MapRenderer.setupDrawState(1, 0, 0, 0);
		drawWall();
		final int[] frame = Rasterizer.frameBuffer;
		assertEquals(0xFFFF00FF, frame[4 * W + 20]);
		for (int row = 8; row < 24; ++row)
		{
			for (int col = 16; col < 48; ++col)
			{
				assertEquals(frame[row * W + 16], frame[row * W + col]);
			}
		}
		assertNotEquals(0xFFFF00FF, frame[8 * W + 16]);
		// Each span is flat, but the face is not one colour: rows 8 and 9 differ.
		assertNotEquals(frame[8 * W + 16], frame[9 * W + 16]);
	}

	// Fog.

	@Test
	public void fogPicksDarkerLevelsWithDistance()
	{
		MapRenderer.applyFogColor(0xFF000000);
		// Fog from 64 to 224 world units: 1024 to 3584 view units.
		MapRenderer.setFog(64, 224, 0);
		MapRenderer.setupDrawState(1, 0, 0, 0);
		// The argument is 8388607 over the distance, shifted left 16. At 2048 ahead, (2048 - 1024)
		// / (3584 - 1024) = 0.4 of the range, and 0.4 * 15 gives level 6; 512 lies before the
		// start and 8192 past the end.
		assertSame(levels[0], Rasterizer.paletteForDepth(8388607 / 512 << 16));
		assertSame(levels[6], Rasterizer.paletteForDepth(8388607 / 2048 << 16));
		assertSame(levels[15], Rasterizer.paletteForDepth(8388607 / 8192 << 16));
		assertTrue((levels[6][8] & 0xFF) < (levels[0][8] & 0xFF));
		// The wall 2048 ahead is drawn in level 6.
		drawWall();
		assertWall(levels[6], false, 0);
		// A negative range fogs the near side instead.
		MapRenderer.setFog(1024, 0, 0);
		// The fog now runs from 1024 * 16 = 16384 down to 0. So 512 ahead is in the deepest fog,
		// and 20000, beyond the start, is clear.
		assertSame(levels[15], Rasterizer.paletteForDepth(8388607 / 512 << 16));
		assertSame(levels[0], Rasterizer.paletteForDepth(8388607 / 20000 << 16));
	}

	// Sprites.

	@Test
	public void spritesAreMirroredAndFlippedByTheirFlags()
	{
		// A 16 pixel sprite at 8, 4: 4 by 8 pixels a texel, texel 0 see-through.
		for (final int flags : new int[] { 0, 0x20000, 0x40000 })
		{
			Rasterizer.clear(0);
			MapRenderer.drawTile(1, 0, 8, 4, flags, 0, 0, 16384);
			for (int row = 0; row < H; ++row)
			{
				for (int col = 0; col < W; ++col)
				{
					int expected = 0;
					if (row >= 4 && row < 20 && col >= 8 && col < 24)
					{
						int tx = (col - 8) / 4;
						int ty = (row - 4) / 8;
						tx = (flags & 0x20000) != 0 ? 3 - tx : tx;
						ty = (flags & 0x40000) != 0 ? 1 - ty : ty;
						expected = TEXELS[ty * 4 + tx] == 0 ? 0 : levels[0][TEXELS[ty * 4 + tx]];
					}
					assertEquals("flags " + flags + " pixel " + col + "," + row, expected, Rasterizer.frameBuffer[row * W + col]);
				}
			}
		}
		// Half off the left edge: the texture is cut, so the view shows its right half.
		Rasterizer.clear(0);
		MapRenderer.drawTile(1, 0, -8, 4, 0, 0, 0, 16384);
		// Drawn at x -8, column c shows texel column (c + 8) / 4. Column 2 is texel 2, index 0, so
		// it is see-through; column 6 is texel 3 (4). On row 16, column 2 is texel 6 (7), and
		// column 8 lies past the sprite's right end at 7.
		assertEquals(0, Rasterizer.frameBuffer[8 * W + 2]);
		assertEquals(levels[0][4], Rasterizer.frameBuffer[8 * W + 6]);
		assertEquals(levels[0][7], Rasterizer.frameBuffer[16 * W + 2]);
		assertEquals(0, Rasterizer.frameBuffer[16 * W + 8]);
	}
}

/**
 * Software rasterizer behind MapRenderer and Effects. It owns the int RGB frame buffer that
 * MapRenderer.blit shows, the camera and the per-column occlusion buffer, and draws textured
 * polygons and screen-aligned sprites with 16 fog levels per palette.
 *
 * Coordinates as the callers use them:
 * - positions come in view units (world units times 16): x east, y south, z up;
 * - viewMatrix is column-major 2.14 fixed point; rows 0, 1 and 2 are the camera's right, up and
 *   forward axes, and elements 12 to 14 hold the translation;
 * - transform gives clip space: x and y scaled so that the sides of the view lie at x = +-w and
 *   y = +-w, w the distance ahead, and z = w - 2 * near, so a point is in front of the near plane
 *   when z + w >= 0;
 * - toScreen gives x and y in 1/8 frame-buffer pixels (y down), z = 8388607 / w, and u and v
 *   multiplied by z, all of them linear across the screen;
 * - texture coordinates are 1024 per repeat, v growing upward. Texel rows are stored top-down,
 *   and texel 0 is see-through for sprites and masked spans.
 */
public final class Rasterizer
{
	public static int[] frameBuffer;
	/** Per frame-buffer column, the distance of the nearest wall edge recorded this frame. */
	public static int[] occlusionBuffer;
	public static int scanline;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int viewWidth;
	public static int viewHeight;
	/** Horizontal limits in 1/8 pixels for callers that clip their sprites themselves. */
	public static int clipMinX;
	public static int clipMaxX;
	public static int[] viewMatrix;
	/** A camera this close to a box (view units) never counts the box as hidden. */
	public static int nearMargin;
	/** View-unit corners that callers fill for transform and drawPolygon. */
	public static Vertex[] vertexBuffer;
	/** Screen-space corners that callers fill for drawTriangle. */
	public static Vertex[] spriteCorners;
	public static SpanDrawer spanDrawer;
	/** While set, drawPolygon draws both sides; callers set it before each draw. */
	public static boolean twoSided;
	public static byte[] texels;
	public static int texWidth;
	public static int texHeight;
	public static int texShiftU;
	public static int texShiftV;
	public static int texMaskU;
	public static int texMaxRow;
	/** Used texel rectangle of the current tile: min x, max x, min y, max y (max exclusive). */
	public static int[] texBounds;
	/** Palette for drawTriangle, as MapRenderer.selectPalette prepared it. */
	public static int[] palette;
	/** The 16 fog levels of the current tile's palette. */
	public static int[][] paletteLevels;
	public static int[][] scratchPalettes;
	/** Blend of the next draws; see SpanDrawer.blend. */
	public static int shadeMode;
	/** 2 for solid surfaces, 0 for water, beams and flat decals. No span drawer needs it. */
	public static int alphaMode;
	/** Colour scale of the next polygons, 256 = unchanged. */
	public static int brightness;
	/** Fog: distances below fogStart use level 0, fogStart + fogRange and beyond level 15. */
	public static int fogStart;
	public static int fogRange;
	public static int fogColor;
	/** Near-plane distance in view units, set by setCamera. */
	private static int near = 256;
	private static int cameraX;
	private static int cameraY;
	private static int cameraZ;
	/** Clip-space scales of x and y, 2.14. */
	private static int scaleX;
	private static int scaleY;
	/** Output of transform and the corner count inFrustum tests. */
	private static Vertex[] projected;
	private static int projectedCount;
	/** Clipping swaps between these two. */
	private static Vertex[] clipA;
	private static Vertex[] clipB;
	private static final Vertex[] quad = new Vertex[4];

	/**
	 * Allocates the frame buffer and the scratch state for a width by height view. The view
	 * rectangle covers the whole buffer.
	 */
	public static final boolean setup(final int width, final int height)
	{
		// Row-major with scanline equal to width.
		frameBuffer = new int[width * height];
		occlusionBuffer = new int[width];
		scanline = width;
		viewLeft = 0;
		viewTop = 0;
		viewRight = width;
		viewBottom = height;
		viewWidth = width;
		viewHeight = height;
		clipMinX = 0;
		// In 1/8 pixels: a width of 240 gives 1920.
		clipMaxX = width << 3;
		viewMatrix = new int[16];
		texBounds = new int[4];
		// Map faces have up to 9 corners; clipping against five planes adds at most one per plane.
		vertexBuffer = newVertices(9);
		spriteCorners = newVertices(3);
		// transform can take at most 9 corners; clipA and clipB hold 9 plus one for each of the
		// five planes.
		projected = newVertices(9);
		clipA = newVertices(16);
		clipB = newVertices(16);
		// selectPalette writes only level 0; the other levels share it so that each is valid.
		scratchPalettes = new int[16][];
		// One array is shared by all 16 levels.
		final int[] scratch = new int[256];
		for (int i = 0; i < 16; ++i)
		{
			scratchPalettes[i] = scratch;
		}
		brightness = 256;
		// Fog starts off, as MapRenderer.applyFogColor turns it off. The range is a divisor.
		fogStart = 32752;
		fogRange = 1;
		return true;
	}

	private static Vertex[] newVertices(final int count)
	{
		final Vertex[] list = new Vertex[count];
		for (int i = 0; i < count; ++i)
		{
			list[i] = new Vertex();
		}
		return list;
	}

	/**
	 * Places the camera at x, y, z (view units), turned by yaw and tilted up by pitch (1024 steps
	 * per turn; yaw 0 looks east, 256 north). nearPlane is the near-plane distance in view units;
	 * at 256 or more the inverse depth z stays below 32768. fovX and fovY are the tangents of half
	 * the horizontal and vertical fields of view in 8.8 fixed point (256 gives 90 degrees).
	 */
	public static final void setCamera(final int x, final int y, final int z, final int yaw, final int pitch, final int nearPlane, final int fovX, final int fovY)
	{
		final int[] sine = MapRenderer.sineTable;
		final int[] m = viewMatrix;
		// The table is 16.16; shifting by 2 gives 2.14.
		final int sinYaw = sine[yaw & 0x3FF] >> 2;
		// A quarter turn (256) later gives the cosine.
		final int cosYaw = sine[yaw + 256 & 0x3FF] >> 2;
		final int sinPitch = sine[pitch & 0x3FF] >> 2;
		final int cosPitch = sine[pitch + 256 & 0x3FF] >> 2;
		// Right is (sin yaw, cos yaw, 0); forward is (cos yaw, -sin yaw, 0) tilted up by the pitch,
		// and up is square to both.
		m[0] = sinYaw;
		m[4] = cosYaw;
		m[8] = 0;
		// The layout is m[row + 4 * column], so m[0], m[4] and m[8] are the right axis.
		m[1] = -(sinPitch * cosYaw >> 14);
		m[5] = sinPitch * sinYaw >> 14;
		m[9] = cosPitch;
		m[2] = cosPitch * cosYaw >> 14;
		m[6] = -(cosPitch * sinYaw >> 14);
		m[10] = sinPitch;
		for (int row = 0; row < 3; ++row)
		{
			// The translation is minus the rotated camera position. It is widened to long because
			// 2.14 times view units can pass an int.
			m[12 + row] = -(int)((long)m[row] * x + (long)m[4 + row] * y + (long)m[8 + row] * z >> 14);
		}
		cameraX = x;
		cameraY = y;
		cameraZ = z;
		near = nearPlane;
		// Twice the near distance, so a box the near plane may cut is always kept.
		nearMargin = nearPlane << 1;
		// 2.14 scale: fovX 256 gives 16384 (1.0), and 128 gives 32768, a narrower, magnified view.
		scaleX = (1 << 22) / fovX;
		scaleY = (1 << 22) / fovY;
	}

	/**
	 * Moves n view-unit corners into clip space. The results go to a separate array, which is
	 * returned, so the input keeps its positions; u and v are copied. inFrustum then tests the
	 * same n corners.
	 */
	public static final Vertex[] transform(final Vertex[] in, final int n)
	{
		final int[] m = viewMatrix;
		for (int i = 0; i < n; ++i)
		{
			final Vertex s = in[i];
			final Vertex d = projected[i];
			// Works relative to the camera so the products stay within an int.
			final int dx = s.x - cameraX;
			final int dy = s.y - cameraY;
			final int dz = s.z - cameraZ;
			// The first shift drops the 2.14 of the rotation, the second that of the scale.
			d.x = (int)((long)(m[0] * dx + m[4] * dy + m[8] * dz >> 14) * scaleX >> 14);
			d.y = (int)((long)(m[1] * dx + m[5] * dy + m[9] * dz >> 14) * scaleY >> 14);
			d.w = m[2] * dx + m[6] * dy + m[10] * dz >> 14;
			// z + w >= 0 exactly when w >= near: with near 256, w = 300 gives z = -212.
			d.z = d.w - (near << 1);
			d.u = s.u;
			d.v = s.v;
		}
		projectedCount = n;
		return projected;
	}

	/**
	 * Tells whether the corners of the last transform may be seen: false when all of them lie
	 * beyond the near, the left or the right plane. Top and bottom are not tested, because edges
	 * at floor height stand for whole walls. A two-corner edge is also cut back to the near plane
	 * in place, so toScreen can follow.
	 */
	public static final boolean inFrustum(final Vertex[] clip)
	{
		final int n = projectedCount;
		int behind = 0;
		int left = 0;
		int right = 0;
		for (int i = 0; i < n; ++i)
		{
			final Vertex p = clip[i];
			if (p.z + p.w < 0)
			{
				behind++;
			}
			if (p.x < -p.w)
			{
				left++;
			}
			if (p.x > p.w)
			{
				right++;
			}
		}
		// Only a plane that all corners lie beyond hides them. Corners outside different planes
		// are kept.
		if (behind == n || left == n || right == n)
		{
			return false;
		}
		// Of a two-corner edge, the corner behind the near plane is moved onto it and the other
		// stays.
		if (n == 2 && behind == 1)
		{
			final Vertex a = clip[0];
			final Vertex b = clip[1];
			if (a.w < near)
			{
				cross(b, a, b.w - near, a.w - near, a);
			}
			else
			{
				cross(a, b, a.w - near, b.w - near, b);
			}
		}
		return true;
	}

	/**
	 * Projects n clip-space corners in place to screen space; they must lie in front of the near
	 * plane.
	 */
	public static final void toScreen(final Vertex[] v, final int n)
	{
		// The centre in 1/8 pixels: a view from 0 to 240 gives 960, pixel 120.
		final int centreX = viewLeft + viewRight << 2;
		final int centreY = viewTop + viewBottom << 2;
		for (int i = 0; i < n; ++i)
		{
			final Vertex p = v[i];
			// x / w lies in -1..1, and viewWidth << 2 is half the width in eighths.
			p.x = centreX + p.x * (viewWidth << 2) / p.w;
			// Clip y points up and screen y points down.
			p.y = centreY - p.y * (viewHeight << 2) / p.w;
			// w is at least near here, so the division is safe; with near 256 or more, z stays at
			// most 32767.
			p.z = 8388607 / p.w;
			// u times z and v times z interpolate linearly; texCoord divides z back out.
			p.u *= p.z;
			p.v *= p.z;
		}
	}

	/**
	 * Moves a view-unit corner along the camera's axes: forward, right (screen x) and up (the top
	 * of the screen), so quads built with it face the camera even when it pitches.
	 */
	public static final void offsetVertex(final Vertex v, final int forward, final int right, final int up)
	{
		final int[] m = viewMatrix;
		// The columns of viewMatrix are the camera's axes in view units.
		v.x += m[2] * forward + m[0] * right + m[1] * up >> 14;
		v.y += m[6] * forward + m[4] * right + m[5] * up >> 14;
		v.z += m[10] * forward + m[8] * right + m[9] * up >> 14;
	}

	/**
	 * Records a wall edge (screen space, a on the left) in occlusionBuffer wherever it is nearer
	 * than what is there, and tells whether any column took it. An edge whose ends run right to
	 * left is seen from behind and left out.
	 */
	public static final boolean addOccluderEdge(final Vertex a, final Vertex b)
	{
		return walkEdge(a, b, 2);
	}

	/**
	 * Tells whether any column of an edge (screen space, a on the left) lies nearer than the walls
	 * recorded so far. When strict, a column at exactly a wall's distance counts as hidden.
	 */
	public static final boolean isEdgeVisible(final Vertex a, final Vertex b, final boolean strict)
	{
		return walkEdge(a, b, strict ? 0 : 1);
	}

	/**
	 * Walks the frame-buffer columns whose centres the edge covers. Modes 0 and 1 test the edge
	 * against occlusionBuffer (nearer, or nearer or equal); mode 2 records it.
	 */
	private static boolean walkEdge(final Vertex a, final Vertex b, final int mode)
	{
		final int span = b.x - a.x;
		// A zero or right-to-left span touches no column.
		if (span <= 0)
		{
			return false;
		}
		final int[] buffer = occlusionBuffer;
		// The first column whose centre column * 8 + 4 is at or after a.x: a.x = 12 gives column
		// 1, and 13 gives 2.
		int column = a.x + 3 >> 3;
		int end = b.x + 3 >> 3;
		if (column < viewLeft)
		{
			column = viewLeft;
		}
		if (end > viewRight)
		{
			end = viewRight;
		}
		boolean taken = false;
		for (; column < end; ++column)
		{
			// z is linear across the screen; 8 more fraction bits keep it smooth. The distance
			// 2^31 / (z << 8) is about 8388607 / z, as Effects computes it.
			final int z = (a.z << 8) + (int)(((long)(b.z - a.z) << 8) * ((column << 3) + 4 - a.x) / span);
			final int distance = Integer.MAX_VALUE / z;
			if (mode == 2)
			{
				// Keeps the nearest distance per column.
				if (distance < buffer[column])
				{
					buffer[column] = distance;
					taken = true;
				}
			}
			else if (distance < buffer[column] || mode == 1 && distance == buffer[column])
			{
				// The tests stop at the first column that shows.
				return true;
			}
		}
		return taken;
	}

	/**
	 * Transforms, clips and fills a convex polygon of n view-unit corners. Unless twoSided is set,
	 * only a polygon whose corners run anticlockwise on the screen is drawn.
	 */
	public static final void drawPolygon(final Vertex[] world, final int n)
	{
		fillPolygon(transform(world, n), n, !twoSided);
	}

	/**
	 * Fills a quad whose corners transform already gave, from either side.
	 */
	public static final void drawQuad(final Vertex c0, final Vertex c1, final Vertex c2, final Vertex c3)
	{
		final Vertex[] corners = quad;
		corners[0] = c0;
		corners[1] = c1;
		corners[2] = c2;
		corners[3] = c3;
		fillPolygon(corners, 4, false);
	}

	/**
	 * Clips a clip-space polygon to the view, projects it and hands its rows to spanDrawer with
	 * perspective-correct texture coordinates. The fog level is chosen per span; a polygon that
	 * needs a shaded or scaled palette gets one palette from its nearest corner.
	 */
	private static void fillPolygon(final Vertex[] in, int n, final boolean cull)
	{
		Vertex[] src = in;
		// Sutherland-Hodgman against the near, left, right, bottom and top planes.
		for (int plane = 0; plane < 5; ++plane)
		{
			// Alternates between clipA and clipB; the first pass reads the caller's array.
			final Vertex[] dst = src == clipA ? clipB : clipA;
			int count = 0;
			// Starts with the closing edge, from the last corner to the first.
			Vertex prev = src[n - 1];
			int prevDistance = clipDistance(prev, plane);
			for (int i = 0; i < n; ++i)
			{
				final Vertex cur = src[i];
				final int distance = clipDistance(cur, plane);
				// A sign change between corners adds the crossing before the inside corner.
				if ((prevDistance >= 0) != (distance >= 0))
				{
					cross(prev, cur, prevDistance, distance, dst[count++]);
				}
				if (distance >= 0)
				{
					// Copied rather than referenced, since dst entries are scratch that the next
					// pass overwrites.
					final Vertex out = dst[count++];
					out.x = cur.x;
					out.y = cur.y;
					out.z = cur.z;
					out.u = cur.u;
					out.v = cur.v;
					out.w = cur.w;
				}
				prev = cur;
				prevDistance = distance;
			}
			// Fewer than 3 corners left means nothing of the polygon is visible.
			if (count < 3)
			{
				return;
			}
			src = dst;
			n = count;
		}
		toScreen(src, n);
		// Twice the signed area; negative means anticlockwise on the screen, the front side.
		int area = 0;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		int nearest = 0;
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			area += src[j].x * src[i].y - src[i].x * src[j].y;
			top = Math.min(top, src[i].y);
			bottom = Math.max(bottom, src[i].y);
			// The largest z is the closest corner, since z = 8388607 / w.
			nearest = Math.max(nearest, src[i].z);
		}
		// A zero area is a degenerate polygon and is never drawn.
		if (area == 0 || cull && area > 0)
		{
			return;
		}
		MapRenderer.polygonCounter++;
		// The inverse depth (with 8 more fraction bits) and u, v times z are planar over the
		// screen. Their per-pixel gradients come from the largest triangle of the fan at corner 0.
		final Vertex p0 = src[0];
		int best = 1;
		int bestArea = 0;
		// The fan triangles add up to the area, which is not zero here, so bestArea ends nonzero
		// and gradient never divides by 0.
		for (int i = 1; i + 1 < n; ++i)
		{
			final int a = (src[i].x - p0.x) * (src[i + 1].y - p0.y) - (src[i + 1].x - p0.x) * (src[i].y - p0.y);
			if (Math.abs(a) > Math.abs(bestArea))
			{
				bestArea = a;
				best = i;
			}
		}
		final Vertex p1 = src[best];
		final Vertex p2 = src[best + 1];
		final int dx1 = p1.x - p0.x;
		final int dy1 = p1.y - p0.y;
		final int dx2 = p2.x - p0.x;
		final int dy2 = p2.y - p0.y;
		// gradient returns a per-pixel step. The >> 3 below brings the 1/8-pixel offsets back to
		// pixels.
		final int zX = gradient(p1.z - p0.z << 8, p2.z - p0.z << 8, dy1, dy2, bestArea);
		// The y gradient swaps roles: it uses -dx where x uses dy.
		final int zY = gradient(p1.z - p0.z << 8, p2.z - p0.z << 8, -dx1, -dx2, bestArea);
		final int uX = gradient(p1.u - p0.u, p2.u - p0.u, dy1, dy2, bestArea);
		final int uY = gradient(p1.u - p0.u, p2.u - p0.u, -dx1, -dx2, bestArea);
		final int vX = gradient(p1.v - p0.v, p2.v - p0.v, dy1, dy2, bestArea);
		final int vY = gradient(p1.v - p0.v, p2.v - p0.v, -dx1, -dx2, bestArea);
		int[] fixed = null;
		final int mode = shadeMode;
		if (mode != 0 || brightness != 256)
		{
			// selectPalette scales the palette for the blend and sets shadeMode to the blend it
			// needs; the tile's own state is put back after the polygon.
			final int[][] levels = paletteLevels;
			// nearest << 16 matches the depth >> 16 of paletteForDepth.
			MapRenderer.selectPalette(paletteForDepth(nearest << 16), mode, 0);
			// selectPalette may overwrite paletteLevels, so the tile's levels are restored.
			paletteLevels = levels;
			fixed = palette;
			if (brightness != 256)
			{
				final int[] scaled = scratchPalettes[0];
				for (int k = 0; k < fixed.length; ++k)
				{
					final int c = fixed[k];
					// Red and blue are scaled in one multiply and green in another; the masks drop
					// the carries. 128 turns 0xFF8040 into 0x7F4020, and up to 256 the product
					// fits in 32 unsigned bits.
					scaled[k] = ((c & 0xFF00FF) * brightness >>> 8 & 0xFF00FF) | ((c & 0xFF00) * brightness >>> 8 & 0xFF00);
				}
				fixed = scaled;
			}
		}
		final SpanDrawer drawer = spanDrawer;
		// Exact coordinates every 16 pixels, straight steps between. The debug drawer shades per
		// span, so it gets each span whole.
		final boolean whole = drawer instanceof DebugSpanDrawer;
		// Rows whose pixel centres lie from top up to, but not including, bottom.
		int row = Math.max(top + 3 >> 3, viewTop);
		final int lastRow = Math.min(bottom + 3 >> 3, viewBottom);
		for (; row < lastRow; ++row)
		{
			// The row's pixel centre; edges are taken from top to bottom, bottom end excluded.
			final int centreY = (row << 3) + 4;
			int left = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				// From the upper corner, so that the faces on both sides of an edge round it alike.
				final Vertex a = src[j].y < src[i].y ? src[j] : src[i];
				final Vertex b = a == src[j] ? src[i] : src[j];
				// A half-open test, so a shared corner is counted once and flat edges never match.
				if (a.y <= centreY && centreY < b.y)
				{
					final int x = a.x + (b.x - a.x) * (centreY - a.y) / (b.y - a.y);
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
			// A row that no edge crosses keeps left at MAX and right at MIN, so count is negative
			// and the row is skipped.
			final int first = Math.max(left + 3 >> 3, viewLeft);
			int count = Math.min(right + 3 >> 3, viewRight) - first;
			if (count <= 0)
			{
				continue;
			}
			MapRenderer.spanCounter++;
			final long ex = (first << 3) + 4 - p0.x;
			final long ey = centreY - p0.y;
			// The value at the first pixel centre of the span.
			int z = (p0.z << 8) + (int)(zX * ex + zY * ey >> 3);
			int uz = p0.u + (int)(uX * ex + uY * ey >> 3);
			int vz = p0.v + (int)(vX * ex + vY * ey >> 3);
			// One fog level per span, from the depth at its middle pixel.
			final int[] colors = fixed != null ? fixed : paletteLevels[fogLevel(Integer.MAX_VALUE / (z + zX * (count >> 1)))];
			int u = texCoord(uz, z);
			int v = texCoord(vz, z);
			int pos = row * scanline + first;
			while (count > 0)
			{
				// Exact at each run's ends and linear inside it, so the perspective error stays
				// within 16 pixels.
				final int run = count < 16 || whole ? count : 16;
				z += zX * run;
				uz += uX * run;
				vz += vX * run;
				final int nextU = texCoord(uz, z);
				final int nextV = texCoord(vz, z);
				// Integer division truncates the steps; u and v then jump to the exact value at
				// the next run.
				drawer.drawSpan(pos, run, u, (nextU - u) / run, v, (nextV - v) / run, colors);
				u = nextU;
				v = nextV;
				pos += run;
				count -= run;
			}
		}
		// selectPalette may have changed shadeMode; the caller's blend is put back.
		shadeMode = mode;
	}

	/** How far a clip-space corner lies inside one of the five view planes. */
	private static int clipDistance(final Vertex v, final int plane)
	{
		switch (plane)
		{
			case 0:
				return v.w - near;
			case 1:
				return v.w + v.x;
			case 2:
				return v.w - v.x;
			case 3:
				return v.w + v.y;
			default:
				return v.w - v.y;
		}
	}

	/**
	 * Writes into out the point where the edge from a to b crosses a plane that a and b lie da and
	 * db inside of. out may be a or b.
	 */
	private static void cross(Vertex a, Vertex b, int da, int db, final Vertex out)
	{
		// From the inside corner, so that the faces on both sides of an edge clip it alike.
		if (da < 0)
		{
			final Vertex v = a;
			a = b;
			b = v;
			final int d = da;
			da = db;
			db = d;
		}
		// da >= 0 > db here, so t, a 16.16 fraction from a, lies in 0..1: da 30 and db -10 give
		// 0.75.
		final long t = ((long)da << 16) / (da - db);
		out.x = a.x + (int)((b.x - a.x) * t >> 16);
		out.y = a.y + (int)((b.y - a.y) * t >> 16);
		out.u = a.u + (int)((b.u - a.u) * t >> 16);
		out.v = a.v + (int)((b.v - a.v) * t >> 16);
		out.w = a.w + (int)((b.w - a.w) * t >> 16);
		// z is recomputed from w, as transform derives it.
		out.z = out.w - (near << 1);
	}

	/** Per-pixel step of a planar value that changes by d1 and d2 towards two corners. */
	private static int gradient(final long d1, final long d2, final int e1, final int e2, final int area)
	{
		return (int)((d1 * e2 - d2 * e1 << 3) / area);
	}

	/** Texture coordinate with 26 bits per repeat from a coordinate times z and z << 8. */
	private static int texCoord(final int scaled, final int z)
	{
		// (u * z << 24) / (z << 8) is u << 16, so 1024 per repeat becomes 2^26.
		return (int)(((long)scaled << 24) / z);
	}

	/**
	 * Draws a screen-aligned sprite: a is its bottom-left corner, b the bottom-right and c the
	 * top-left, in screen space. u runs from a to b; v covers the whole texture from bottom to top,
	 * or, for a world sprite, runs from a to c as the corners give it. Flag 0x20000 mirrors the
	 * sprite and 0x40000 turns it upside down. Texel 0 is see-through; palette and shadeMode are
	 * used as MapRenderer.selectPalette left them.
	 */
	public static final void drawTriangle(final Vertex a, final Vertex b, final Vertex c, final int flags, final boolean world)
	{
		MapRenderer.spriteCounter++;
		final int width = b.x - a.x;
		final int height = a.y - c.y;
		if (width <= 0 || height <= 0)
		{
			return;
		}
		// Dividing by z undoes toScreen; << 16 gives the 26-bit scale.
		final int leftU = a.u / a.z << 16;
		final int bottomV = world ? a.v / a.z << 16 : 0;
		// A screen sprite runs v from 1 << 26, one full repeat, at the top down to 0.
		final int topV = world ? c.v / c.z << 16 : 1 << 26;
		int du = (int)(((long)(b.u / b.z << 16) - leftU << 3) / width);
		int dv = (int)(((long)bottomV - topV << 3) / height);
		final int first = Math.max(a.x + 3 >> 3, viewLeft);
		final int count = Math.min(b.x + 3 >> 3, viewRight) - first;
		int row = Math.max(c.y + 3 >> 3, viewTop);
		final int lastRow = Math.min(a.y + 3 >> 3, viewBottom);
		if (count <= 0)
		{
			return;
		}
		int u = leftU + (int)((long)du * ((first << 3) + 4 - a.x) >> 3);
		int v = topV + (int)((long)dv * ((row << 3) + 4 - c.y) >> 3);
		// Inverting a coordinate mirrors it within its repeat.
		if ((flags & 0x20000) != 0)
		{
			// ~u is -u - 1, which mirrors u within its repeat.
			u = ~u;
			du = -du;
		}
		if ((flags & 0x40000) != 0)
		{
			v = ~v;
			dv = -dv;
		}
		// A debug drawer is kept, so that its shading shows sprites too.
		final SpanDrawer drawer = spanDrawer instanceof DebugSpanDrawer ? spanDrawer : MapRenderer.spriteDrawer;
		for (; row < lastRow; ++row)
		{
			MapRenderer.spanCounter++;
			// Screen-aligned, so v is constant along a row.
			drawer.drawSpan(row * scanline + first, count, u, du, v, 0, palette);
			v += dv;
		}
	}

	/**
	 * Returns the fog level of paletteLevels for a screen-space z shifted left by 16, whose
	 * distance is about 8388607 / z.
	 */
	public static final int[] paletteForDepth(final int depth)
	{
		final int z = depth >> 16;
		// A z of 0 counts as the farthest distance rather than dividing by zero.
		return paletteLevels[fogLevel(z > 0 ? 8388607 / z : 8388607)];
	}

	/**
	 * Places a distance between fogStart (level 0) and fogStart + fogRange (level 15). A negative
	 * range fogs the near side instead.
	 */
	private static int fogLevel(final int distance)
	{
		// fogStart 1000, fogRange 4000 and distance 3000 give (2000 << 4) / 4000 = 8.
		final int level = (distance - fogStart << 4) / fogRange;
		return level < 0 ? 0 : level > 15 ? 15 : level;
	}

	/** Fills the view rectangle of the frame buffer with one colour. */
	public static final void clear(final int rgb)
	{
		final int[] frame = frameBuffer;
		for (int row = viewTop; row < viewBottom; ++row)
		{
			// Only the view rectangle is filled; the rest of the buffer stays.
			int pos = row * scanline + viewLeft;
			for (final int end = pos + viewWidth; pos < end; ++pos)
			{
				frame[pos] = rgb;
			}
		}
	}
}

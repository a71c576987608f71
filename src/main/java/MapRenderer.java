/*
 * Loads a map and its tile graphics into shared static arrays, then draws the map each frame with
 * a software rasterizer and answers collision and visibility queries against the same data.
 * loadMap reads the header and marks the tile frames the map uses with markVisible, then loadTiles
 * loads those frames; it reads the node tree, faces, edges and objects, and ends with
 * prepareObjects, which files each map object into a node bucket. render sets up the camera and
 * clears the view or draws the sky; renderScene then walks the tree front to back with
 * isBoxOccluded and draws the collected leaves back to front, each leaf's faces first and then its
 * depth-sorted objects. Fog, palette tinting and screen fades rewrite palette levels or
 * frame-buffer pixels in place, and clearMapData drops the map arrays again.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MapRenderer
{
	public static int detailLevel = 1;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Start offsets of the per-object blocks inside objectData, all multiples of objectCapacity
	 * set by loadMap; field f of object i lives at objectData[f + i]. The block at objectShade
	 * holds the shade mode passed to the draw calls.
	 */
	public static int objectX;
	public static int objectY;
	public static int objectZ;
	public static int objectShade;
	public static int objectLeaf;
	/**
	 * bucketNext chains the objects filed in one node's nodeObjects list, and sortNext chains the
	 * depth-sorted draw list of the leaf being drawn; both end with -1.
	 */
	public static int bucketNext;
	public static int sortNext;
	/**
	 * Holds an index into GameWorld.entityPool, or -1 for an object with no unit.
	 */
	public static int entityLink;
	/**
	 * Per-object scale in 64ths: 64 is full size, and a left shift by 10 turns it into the
	 * 65536-based scale the draw calls take, so 32 becomes 32768, half size.
	 */
	public static int objectScale;
	/**
	 * An offset into objectFlags, not objectData: the ints from here on hold the view depth that
	 * insertSorted computes for each object.
	 */
	public static int depthOffset;
	public static short[] objectData;
	/**
	 * The first objectCapacity ints are per-object flag words: bits 0-7 hold the tile kind, bits
	 * 8-15 the frame and bits 16-31 the map's flag short. Sort depths follow at depthOffset.
	 */
	public static int[] objectFlags;
	public static int objectCount;
	public static int objectCapacity;
	/**
	 * Map objects come in two runs. The first fixedObjectCount objects keep the default height and
	 * frame 0. The dynamicObjectCount objects after them get a height and a frame byte from the
	 * file, and prepareObjects lowers their height by 32.
	 */
	public static int fixedObjectCount;
	public static int dynamicObjectCount;
	/**
	 * Leaves that passed occlusion, in front-to-back order; traverseNode stops recording after 256
	 * but keeps counting leavesVisited.
	 */
	public static final short[] visibleLeaves = new short[256];
	public static int visibleLeafCount;
	public static int nodeCount;
	/**
	 * Node tree arrays indexed by node number, with node 0 as the root. A nodeDistance of 65535
	 * marks a leaf. For an inner node it is the plane offset, and nodeFront and nodeBack are its
	 * child nodes; for a leaf, nodeFront packs a face range and nodeBack an edge range. nodeBounds
	 * hold a min and a max byte per node, scaled by 128 for rendering and by 8 for collision.
	 */
	public static byte[] nodePlane;
	public static short[] nodeDistance;
	public static short[] nodeFront;
	public static short[] nodeBack;
	public static byte[] nodeBoundsX;
	public static byte[] nodeBoundsY;
	public static short[] nodeObjects;
	public static int polyGroupCount;
	/**
	 * Index of each face group's first face and first vertex; drawLeafFaces consumes vertices in
	 * order from the group start.
	 */
	public static short[] polyGroupVertexStart;
	public static short[] polyGroupFaceStart;
	public static int faceCount;
	public static byte[] polyTexture;
	/**
	 * Per-face bits: the low 3 hold the corner count minus 2; 0x08 and 0x10 pick the fixed axis of
	 * a two-corner rectangle; 0x20 adds 257 to the texture number; 0x40 makes the face two-sided;
	 * 0x80 chooses whether u or v follows the rectangle.
	 */
	public static byte[] polyFlags;
	public static int vertexCount;
	/**
	 * Vertex coordinates are unsigned bytes scaled by 128; texture coordinates are signed bytes
	 * scaled by 64.
	 */
	public static byte[] vertX;
	public static byte[] vertY;
	public static byte[] vertZ;
	public static byte[] texU;
	public static byte[] texV;
	public static int edgeCount;
	/**
	 * Two 4-bit edge entries per byte, with the even edge in the low nibble. The low 3 bits are
	 * the edge type, and bit 3 is set by markEdges once the edge has been seen. edgeX and edgeY
	 * hold the two endpoints of each edge.
	 */
	public static byte[] edgeFlags;
	public static byte[] edgeX;
	public static byte[] edgeY;
	public static int planeCount;
	/**
	 * Three shorts per plane: the normal's x, y and z in fixed point with 14 fraction bits, as
	 * planeDistance reads them.
	 */
	public static short[] planes;
	/**
	 * A 32 by 32 grid of signed ground heights, one cell per 64 units; see heightAt.
	 */
	public static byte[] heightMap;
	/**
	 * Two ints per trigger entry. The low 10 bits of the first int are the entry's key, which
	 * findEntry and nextEntry match and which loadMap uses to set bit 0x40 in tileFlags.
	 */
	public static int[] triggerTable;
	public static int triggerCount;
	/**
	 * Search state for nextEntry: the key in the high 16 bits and the entry index in the low 16,
	 * or -1 when no search is open.
	 */
	public static int triggerCursor;
	public static int[] mapParams = new int[12];
	public static byte[] mapScript;
	public static int mapScriptLength;
	/**
	 * One byte per key 0-1023. The low nibble comes from the packed table at the end of the map
	 * file, and bit 0x40 marks keys that have a trigger entry.
	 */
	public static byte[] tileFlags = new byte[1024];
	public static int mapTileMask;
	private static int currentMap;
	public static int statCount;
	public static int mapTheme;
	public static int mapId;
	public static byte paletteSet;
	/**
	 * Object indices of the 48 effect slots and 16 spare slots that prepareObjects appends after
	 * the map's objects; clearMapData sets them to -1.
	 */
	public static int[] effectObjects = new int[48];
	public static int[] spareUnitObjects = new int[16];
	public static int extraStart;
	public static int spareCounter;
	/**
	 * Bytes allocated for loaded texels and palettes. Together they form cacheUsed, which is set
	 * against cacheSize, the count of every non-alias slot in the tile bank.
	 */
	public static int texelBytes;
	public static int paletteBytes;
	/** Memory figures for the debug screen, in bytes: map arrays, object arrays, and the tile
	 * data loaded for this map against the whole tile bank. */
	public static int mapMemory;
	public static int objectMemory;
	public static int cacheUsed;
	public static int cacheSize;
	/**
	 * Shared sine table with 1024 steps per turn: indices are masked with 0x3FF, and adding 256
	 * turns a sine into a cosine.
	 */
	public static int[] sineTable = null;
	/**
	 * Debug switches. occlusionDisabled makes isBoxOccluded report nothing hidden, skipTraverse
	 * collects no leaves, skipEdgeSetup skips markEdges and skipObjects skips object drawing.
	 * flatCamera stops render from pulling the camera back behind the view point.
	 */
	public static boolean occlusionDisabled;
	public static boolean skipTraverse;
	public static boolean skipEdgeSetup;
	public static boolean spareFlag;
	public static boolean skipObjects;
	public static boolean extraFlag;
	public static boolean auxFlag;
	public static boolean flatCamera;
	/**
	 * When bit 0x10 is clear, setupDrawState forces shade mode 9. Bit 0x20 selects the debug span
	 * drawer and a fixed clear colour in render.
	 */
	public static int renderFlags = 31;
	/**
	 * Counters that renderScene resets each frame; nodesVisited, leavesVisited and objectsVisited
	 * are raised in this class.
	 */
	public static int polygonCounter;
	public static int spanCounter;
	public static int nodesVisited;
	public static int leavesVisited;
	public static int objectsVisited;
	public static int spriteCounter;
	/**
	 * Camera state that render writes each frame, in the units of object coordinates shifted left
	 * by 4; isBoxOccluded, traverseNode and traceCollision read it. sideX and sideY are the
	 * camera's sideways direction, used as n * sideX >> 6 to step n units to the side.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int viewAngle;
	public static int viewSin;
	public static int viewCos;
	public static int sideX;
	public static int sideY;
	/**
	 * Head of the sorted draw list of the leaf being drawn, or -1 when the list is empty;
	 * renderScene resets it for each leaf, so objects are sorted only against others in the same
	 * leaf.
	 */
	private static short sortedHead;
	public static int frameStart;
	public static int frameTime;
	public static int traverseTime;
	public static int clearTime;
	public static int auxValue = 0;
	public static int auxIndex = 0;
	public static int auxMask = 0;
	/**
	 * Fade timing in App.elapsedMillis units; fadeFlags is non-zero while a fade runs.
	 */
	private static int fadeStart;
	private static int fadeDuration;
	private static int fadeFlags;
	/**
	 * Camera glide point, stored shifted left by 4 by startGlide to match camera units; render
	 * blends the camera with it until glideStart + glideDuration.
	 */
	public static int glideStart = 0;
	public static int glideDuration = 0;
	public static int glideX = 0;
	public static int glideY = 0;
	public static int glideZ = 0;
	public static boolean alertsDisabled = false;
	public static boolean possessionView = false;
	public static boolean needsRedraw = false;
	public static TextureSpanDrawer surfaceDrawer = new TextureSpanDrawer();
	public static MaskedSpanDrawer spriteDrawer = new MaskedSpanDrawer();
	public static DebugSpanDrawer debugDrawer = new DebugSpanDrawer();
	/**
	 * Sky texture, 128 by 128 texels as drawSky and setupDrawState index it, with its own 16 fog
	 * levels in skyPalettes.
	 */
	public static byte[] tileShadeMap;
	public static int[][] skyPalettes;
	public static boolean skyActive = false;
	public static int skyOffsetU = 0;
	public static int skyOffsetV = 0;
	/**
	 * tileIndex gives the first frame slot of each tile, so a frame's slot is tileIndex[tile] +
	 * frame. tileFlagsA and tileFlagsB describe the palette and the texels of each slot: bit
	 * 0x8000 marks an alias of another slot and bit 0x4000 a slot in use. Their low 14 bits hold a
	 * size until loadTiles replaces it with an index into tilePalettes or tileTexels. tileSizes
	 * packs log2 width in the high nibble and log2 height in the low one, and tileBounds holds
	 * four bytes per slot.
	 */
	public static short[] tileIndex;
	public static short[] tileFlagsA;
	public static short[] tileFlagsB;
	public static byte[] tileSizes;
	public static byte[] tileBounds;
	public static byte[][] tileTexels;
	/**
	 * 128 palettes with 16 fog levels each. Level 0 is loaded from file; levels 1-15 are allocated
	 * by loadMap and filled by applyFogColor or tintTile.
	 */
	public static int[][][] tilePalettes;
	/**
	 * Parameters for tintPalette, set by its callers before each call.
	 */
	private static int tintAdd;
	private static int tintScale;
	private static int[] tintSource;
	private static int[] tintTarget;
	/**
	 * Objects from inner nodes that wait for a leaf, packed as leaf << 16 | index. There are at
	 * most 8, and an entry that has been drawn is set to -1.
	 */
	public static final int[] pendingObjects = new int[8];
	public static int pendingObjectCount = 0;
	/**
	 * Scratch wall segment that traceCollision reuses, holding x0, y0, x1, y1.
	 */
	public static int[] edgeSegment = new int[4];
	/**
	 * Fog start and range values for a transition, already shifted left by 4; render interpolates
	 * between them while a transition with a non-zero duration runs.
	 */
	private static int fogFromStart = 0;
	private static int fogFromRange = 0;
	private static int fogToStart = 0;
	private static int fogToRange = 0;
	private static int fogTransitionStart = 0;
	private static int fogTransitionDuration = 0;
	/**
	 * Scratch arrays returned by getBounds; each call overwrites the previous result.
	 */
	public static int[] boundsIndices = new int[3];
	public static int[][] boundsResult = new int[3][4];
	/**
	 * Camera wobble levels; a change starts a 2048-unit blend from previousWobble to currentWobble
	 * at wobbleChangeTime.
	 */
	public static int previousWobble = 0;
	public static int currentWobble = 0;
	private static int wobbleChangeTime = 0;
	public static int blitTime;

	public static final boolean resetState()
	{
		// Must run after App.sineData is set, since every angle lookup goes through sineTable. It
		// clears object and trigger state but leaves the map arrays as they are.
		sineTable = App.sineData;
		occlusionDisabled = false;
		skipTraverse = false;
		skipEdgeSetup = false;
		skipObjects = false;
		flatCamera = false;
		objectCount = 0;
		objectData = null;
		objectFlags = null;
		triggerCursor = -1;
		triggerCount = 0;
		triggerTable = null;
		mapScriptLength = 0;
		mapScript = null;
		frameStart = 0;
		// The view size comes from the HUD rectangle, and an odd height is rounded down, so 201
		// becomes 200.
		screenWidth = Game.hudRect[2];
		screenHeight = Game.hudRect[3];
		if ((screenHeight & 1) != 0)
		{
			screenHeight--;
		}

		return true;
	}

	public static final void resetMap()
	{
		clearMapData();
	}

	public static final int nextEntry()
	{
		// Continues a search opened by findEntry. It checks only the entry right after the last
		// match, so entries that share a key must be adjacent in triggerTable; the first mismatch,
		// or the end of the table, closes the search. Example: cursor (5 << 16) | 3 looks at entry
		// 4, and if table[8] & 0x3FF is 5 it stores index 4 and returns 8, the offset of that
		// entry's first int.
		if (triggerCursor == -1)
		{
			return -1;
		}

		final int key = (triggerCursor & 0xFFFF0000) >> 16;
		int i = triggerCursor & 0xFFFF;
		final int[] table = triggerTable;
		if (++i < triggerCount)
		{
			final int pos = i * 2;
			if ((table[pos] & 0x3FF) == key)
			{
				triggerCursor = key << 16 | i;
				return pos;
			}
		}

		triggerCursor = -1;
		return -1;
	}

	public static final int findEntry(final int key)
	{
		// Scans linearly for the first entry whose low 10 bits equal key. It returns that entry's
		// int offset (the index times 2) and opens a search for nextEntry; with no match it
		// returns -1 and closes the search.
		final int[] table = triggerTable;
		for (int i = 0; i < triggerCount; ++i)
		{
			final int pos = i * 2;
			if ((table[pos] & 0x3FF) == key)
			{
				triggerCursor = (key << 16) | i;
				return pos;
			}
		}
		triggerCursor = -1;
		return -1;
	}

	public static final void clearMapData()
	{
		// Equal start and end give a zero range, which setFog turns into 1, and the zero duration
		// applies it at once.
		setFog(32752, 32752, 0);
		tileIndex = null;
		tileSizes = null;
		tileFlagsA = null;
		tileFlagsB = null;
		tileTexels = null;
		tilePalettes = null;
		planes = null;
		nodePlane = null;
		nodeDistance = null;
		nodeFront = null;
		nodeBack = null;
		nodeObjects = null;
		nodeBoundsX = null;
		nodeBoundsY = null;
		polyGroupVertexStart = null;
		polyGroupFaceStart = null;
		polyTexture = null;
		polyFlags = null;
		vertX = null;
		vertY = null;
		vertZ = null;
		texU = null;
		texV = null;
		edgeFlags = null;
		edgeX = null;
		edgeY = null;
		heightMap = null;
		objectCount = 0;
		objectData = null;
		objectFlags = null;
		triggerCount = 0;
		mapScriptLength = 0;
		GameWorld.activeEffects = 0;
		triggerTable = null;
		mapScript = null;
		tileShadeMap = null;
		skyPalettes = null;
		for (int i = 0; i < 12; ++i)
		{
			mapParams[i] = -1;
		}
		// loadMap loaded the map's data bank under Game.mapId; the bank is unloaded only when an
		// id is set, and the id is then cleared.
		if (Game.mapId != -1)
		{
			Packet.unloadBank(Game.mapId);
		}
		Game.mapId = -1;
		for (int i = 0; i < effectObjects.length; ++i)
		{
			effectObjects[i] = -1;
		}
		for (int i = 0; i < spareUnitObjects.length; ++i)
		{
			spareUnitObjects[i] = -1;
		}
		System.gc();
	}

	// Expands a 15-bit RGB value to 24-bit RGB.
	private static final int packColor(final int rgb)
	{
		// Each 5-bit channel is shifted left by 3, so 0x7FFF becomes 0xF8F8F8 and the low three
		// bits of every channel stay zero.
		return (((rgb >> 10 & 0x1F) << 3) << 16) | ((rgb >> 5 & 0x1F) << 3 << 8) | ((rgb >> 0 & 0x1F) << 3);
	}

	public static final void markVisible(final int tile)
	{
		// Sets bit 0x4000 on the palette and texel entries of every frame slot of a tile, from
		// tileIndex[tile] up to tileIndex[tile + 1]. An entry with bit 0x8000 is an alias whose
		// low 10 bits name the slot it shares, and that slot is marked instead, so loadTiles loads
		// shared data once. tile + 1 must lie inside the 512 entries of tileIndex.
		final short[] flagsB = tileFlagsB;
		final short[] flagsA = tileFlagsA;
		final short start = tileIndex[tile];
		final short end = tileIndex[tile + 1];
		for (int i = start; i < end; ++i)
		{
			int a = i;
			if ((flagsA[a] & 0x8000) != 0)
			{
				a = flagsA[a] & 0x3FF;
			}
			flagsA[a] |= 0x4000;
			int b = i;
			if ((flagsB[b] & 0x8000) != 0)
			{
				b = flagsB[b] & 0x3FF;
			}
			flagsB[b] |= 0x4000;
		}
	}

	public static final void loadTiles() throws IOException
	{
		// Must run after markVisible has marked the map's slots. It makes three passes over the
		// 1024 slots: it allocates arrays for every marked entry, reads the marked palettes and
		// then reads the marked texels. Both files hold every non-alias slot in slot order, so
		// unmarked non-alias slots are skipped by their size, and aliases take no space.
		final short[] flagsB = tileFlagsB;
		final short[] flagsA = tileFlagsA;
		final int[][][] palettes = tilePalettes;
		final byte[][] texels = tileTexels;
		Game.pump(false);
		texelBytes = 0;
		paletteBytes = 0;
		cacheSize = 0;
		int paletteIndex = 0;
		int texIndex = 0;
		for (int i = 0; i < 1024; ++i)
		{
			final int hasTexel = (flagsB[i] & 0x4000) != 0 ? 1 : 0;
			final int hasPalette = (flagsA[i] & 0x4000) != 0 ? 1 : 0;
			if (hasTexel != 0)
			{
				// Texel sizes are stored minus one, so a low-14-bit value of 4095 means 4096
				// bytes. Palette sizes count colours that are read as two bytes each but stored as
				// 4-byte ints.
				final int size = (flagsB[i] & 0x3FFF) + 1;
				texelBytes += size;
				texels[texIndex++] = new byte[size];
			}
			if (hasPalette != 0)
			{
				final int size = flagsA[i] & 0x3FFF;
				paletteBytes += 4 * size;
				palettes[paletteIndex][0] = new int[size];
				++paletteIndex;
			}
		}
		Game.pump(false);
		int paletteLoaded = 0;
		InputStream stream = App.openResource("/newPalettes.bin");
		App.trackPeak("Loading Palettes");
		for (int i = 0; i < 1024; ++i)
		{
			final int hasPalette = (flagsA[i] & 0x4000) != 0 ? 1 : 0;
			final int isAlias = (flagsA[i] & 0x8000) != 0 ? 1 : 0;
			final int count = flagsA[i] & 0x3FFF;
			if (isAlias == 0)
			{
				// Every palette gets 16 fog levels of 4-byte colours once loaded.
				cacheSize += 64 * count;
			}
			if (hasPalette != 0 && isAlias == 0)
			{
				DataReader.fill(stream, count * 2);
				for (int j = 0; j < count; ++j)
				{
					// Colours arrive as 15-bit values and packColor widens them into fog level 0
					// of the next free palette.
					palettes[paletteLoaded][0][j] = packColor(DataReader.nextUnsignedShort());
				}
				// Later entries that alias slot i are rewritten to 0xC000 | loaded index, and slot
				// i itself to 0x4000 | loaded index. The rewritten entries carry the tilePalettes
				// index in their low 14 bits, as setupDrawState reads it.
				final short alias = (short)(i | 0x8000);
				for (int j = i + 1; j < 1024; ++j)
				{
					if (flagsA[j] == alias)
					{
						flagsA[j] = (short)(0xC000 | paletteLoaded);
					}
				}
				flagsA[i] = (short)(0x4000 | paletteLoaded);
				++paletteLoaded;
			}
			else if (isAlias == 0)
			{
				DataReader.skipBytes(stream, count * 2, true);
			}
			// Game.pump is called for two of every 32 slots during the palette pass, those where i
			// mod 32 is 30 or 31.
			if ((i & 0x1E) == 0x1E)
			{
				Game.pump(false);
			}
		}
		Game.pump(true);
		stream.close();
		InputStream texStream = null;
		System.gc();
		int texLoaded = 0;
		int curFile = -1;
		int fileOffset = 0;
		int curOffset = 0;
		int fileIndex = 0;
		Game.pump(false);
		App.trackPeak("Loading Texels");
		for (int i = 0; i < 1024; ++i)
		{
			final int hasTexel = (flagsB[i] & 0x4000) != 0 ? 1 : 0;
			final int isAlias = (flagsB[i] & 0x8000) != 0 ? 1 : 0;
			final int size = (flagsB[i] & 0x3FFF) + 1;
			if (isAlias == 0)
			{
				cacheSize += size;
			}
			if (hasTexel != 0 && isAlias == 0)
			{
				// Texels are spread over numbered files, named /tex0N.bin below 10 and /texN.bin
				// from 10 on, so file 3 is /tex03.bin and file 12 is /tex12.bin. A file is opened
				// only when a marked slot falls in it.
				if (fileIndex != curFile)
				{
					if (texStream != null)
					{
						texStream.close();
						System.gc();
					}
					String prefix = "/tex0";
					if (fileIndex >= 10)
					{
						prefix = "/tex";
					}
					texStream = App.openResource(new StringBuffer().append(prefix).append(fileIndex).append(".bin").toString());
					curFile = fileIndex;
					fileOffset = 0;
					Game.pump(false);
				}
				// curOffset is where the slot's data starts in the current file, and fileOffset is
				// how far the open stream has been read; the gap between them belongs to skipped
				// slots. Example: after a 100-byte slot is loaded and another 100-byte slot is
				// skipped, curOffset is 200 and fileOffset 100, so 100 bytes are skipped before
				// the next read.
				if (fileOffset != curOffset)
				{
					DataReader.skipBytes(texStream, curOffset - fileOffset, true);
				}
				DataReader.readBytes(texStream, texels[texLoaded], 0, size);
				final short alias = (short)(i | 0x8000);
				for (int j = i + 1; j < 1024; ++j)
				{
					if (flagsB[j] == alias)
					{
						flagsB[j] = (short)(0xC000 | texLoaded);
					}
				}
				flagsB[i] = (short)(0x4000 | texLoaded);
				++texLoaded;
				fileOffset = (curOffset += size);
			}
			else if (isAlias == 0)
			{
				curOffset += size;
			}
			// Once the running offset passes 32768 after a slot, the next slot is taken from
			// offset 0 of the next file.
			if (curOffset > 32768)
			{
				++fileIndex;
				curOffset = 0;
			}
			if ((i & 0xF) == 0xF)
			{
				Game.pump(false);
			}
		}
		Game.pump(false);
		if (texStream != null)
		{
			texStream.close();
			System.gc();
		}
		Game.pump(false);
	}

	public static final boolean loadMap(final int mapNumber) throws IOException
	{
		// Map numbers start at 1: map 1 uses data bank 6 and reads /map00.bin.
		currentMap = mapNumber;
		Game.mapId = (short)(6 + (currentMap - 1));
		Packet.loadBank(Game.mapId);
		for (int i = 0; i < tileFlags.length; ++i)
		{
			tileFlags[i] = 0;
		}
		mapTileMask = 0x1400 | GameWorld.appTable[currentMap - 1];
		// The tables from /newMappings.bin have fixed sizes and are read in the order they are
		// declared here; markVisible and loadTiles rely on them.
		tileIndex = new short[512];
		tileSizes = new byte[1024];
		tileBounds = new byte[4096];
		tileFlagsA = new short[1024];
		tileFlagsB = new short[1024];
		tileTexels = new byte[448][];
		tilePalettes = new int[128][16][];
		Game.pump(false);
		final InputStream mapping = App.openResource("/newMappings.bin");
		DataReader.readShorts(mapping, tileIndex, 0, 512);
		DataReader.readBytes(mapping, tileSizes, 0, 1024);
		DataReader.readBytes(mapping, tileBounds, 0, 4096);
		DataReader.readShorts(mapping, tileFlagsA, 0, 1024);
		DataReader.readShorts(mapping, tileFlagsB, 0, 1024);
		mapping.close();
		System.gc();
		Game.pump(false);
		final InputStream mapStream = App.openResource(new StringBuffer().append("/map0").append(mapNumber - 1).append(".bin").toString());
		// The header is 46 bytes: a version byte, which must be 3, then an int, a short, four
		// bytes, eight count shorts, two more shorts, a byte, a short and six section sizes.
		DataReader.fill(mapStream, 46);
		if (DataReader.nextUnsignedByte() != 3)
		{
			mapStream.close();
			// A wrong version closes the stream and fails with code 68 before the rest of the map
			// file is read.
			App.failWithCode(68);
			return false;
		}
		mapId = DataReader.nextInt();
		statCount = DataReader.nextUnsignedShort();
		mapTheme = DataReader.nextUnsignedByte();
		paletteSet = DataReader.nextByte();
		GameWorld.saveInterval = DataReader.nextByte();
		GameWorld.scoreTarget = DataReader.nextUnsignedByte();
		nodeCount = DataReader.nextUnsignedShort();
		polyGroupCount = DataReader.nextUnsignedShort();
		edgeCount = DataReader.nextUnsignedShort();
		planeCount = DataReader.nextUnsignedShort();
		faceCount = DataReader.nextUnsignedShort();
		vertexCount = DataReader.nextUnsignedShort();
		fixedObjectCount = DataReader.nextUnsignedShort();
		dynamicObjectCount = DataReader.nextShort();
		objectCount = fixedObjectCount + dynamicObjectCount;
		// Adds 48 + 16 spare slots after the map's objects; prepareObjects fills exactly these and
		// records them in effectObjects and spareUnitObjects.
		objectCapacity = objectCount + 48 + 16;
		triggerCount = DataReader.nextShort();
		mapScriptLength = DataReader.nextShort();
		GameWorld.layerCount = DataReader.nextByte();
		GameWorld.rowStride = DataReader.nextShort();
		Game.pump(false);
		// Turns six section sizes into start offsets. Each scratchShorts entry gets the total
		// reached before its own size is added, and a size of -1 adds nothing. Sizes 10, -1, 5
		// give offsets 0, 10, 10 and a running total of 15 after those three; the final total goes
		// into layerSpare.
		short runTotal = 0;
		for (int i = 0; i < 6; ++i)
		{
			GameWorld.scratchShorts[i] = runTotal;
			final short delta = DataReader.nextShort();
			if (delta != -1)
			{
				runTotal += delta;
			}
		}
		GameWorld.layerSpare = runTotal;
		DataReader.readMarker(mapStream);
		DataReader.fill(mapStream, 2);
		// The list of tiles the map uses; each entry marks all frame slots of one tile for
		// loading.
		final int markCount = DataReader.nextUnsignedShort();
		DataReader.fill(mapStream, markCount * 2);
		for (int i = 0; i < markCount; ++i)
		{
			markVisible(DataReader.nextUnsignedShort());
		}
		DataReader.readMarker(mapStream);
		mapStream.close();
		System.gc();
		loadTiles();
		nodePlane = new byte[nodeCount];
		nodeDistance = new short[nodeCount];
		nodeFront = new short[nodeCount];
		nodeBack = new short[nodeCount];
		nodeObjects = new short[nodeCount];
		nodeBoundsX = new byte[nodeCount * 2];
		nodeBoundsY = new byte[nodeCount * 2];
		polyGroupVertexStart = new short[polyGroupCount];
		polyGroupFaceStart = new short[polyGroupCount];
		polyTexture = new byte[faceCount];
		polyFlags = new byte[faceCount];
		vertX = new byte[vertexCount];
		vertY = new byte[vertexCount];
		vertZ = new byte[vertexCount];
		texU = new byte[vertexCount];
		texV = new byte[vertexCount];
		// Two edge types share a byte, so 5 edges need 3 bytes.
		edgeFlags = new byte[(edgeCount + 1) / 2];
		edgeX = new byte[edgeCount * 2];
		edgeY = new byte[edgeCount * 2];
		planes = new short[planeCount * 3];
		heightMap = new byte[1024];
		// An empty bucket is -1; prepareObjects fills these lists through relinkObject.
		for (int i = 0; i < nodeObjects.length; ++i)
		{
			nodeObjects[i] = -1;
		}
		// Ten blocks of objectCapacity shorts each, addressed through the offsets below: x, y, z,
		// kind, leaf, bucket next, sort next, entity link, sort key and one unused block.
		objectData = new short[objectCapacity * 10];
		objectFlags = new int[objectCapacity * 2];
		objectX = objectCapacity * 0;
		objectY = objectCapacity * 1;
		objectZ = objectCapacity * 2;
		objectShade = objectCapacity * 3;
		objectLeaf = objectCapacity * 4;
		bucketNext = objectCapacity * 5;
		sortNext = objectCapacity * 6;
		entityLink = objectCapacity * 7;
		objectScale = objectCapacity * 8;
		// The block at objectScale holds each object's scale. Sort depths are stored in
		// objectFlags from depthOffset on, right after the objectCapacity flag words.
		depthOffset = objectCapacity;
		triggerTable = new int[triggerCount * 2];
		mapScript = new byte[mapScriptLength];
		GameWorld.layerDefs = new MapSlot[GameWorld.layerCount];
		GameWorld.layerTiles = new short[GameWorld.rowStride * 7];
		GameWorld.layerBytes = new byte[GameWorld.layerSpare];
		GameWorld.layerIndices = new short[GameWorld.rowStride * 6];
		for (int i = 0; i < GameWorld.layerCount; ++i)
		{
			GameWorld.layerDefs[i] = new MapSlot();
		}
		GameWorld.setRowOffsets();
		App.trackPeak("Allocated memory for the map");
		// The file is opened a second time, and the header and tile list are read again only to
		// move past them. The sections that follow must come in exactly this order, each closed by
		// a marker.
		final InputStream dataStream = App.openResource(new StringBuffer().append("/map0").append(mapNumber - 1).append(".bin").toString());
		Game.pump(false);
		App.trackPeak("Reading in final map data");
		DataReader.fill(dataStream, 46);
		DataReader.readMarker(dataStream);
		DataReader.fill(dataStream, markCount * 2 + 2);
		DataReader.readMarker(dataStream);
		DataReader.readShorts(dataStream, planes, 0, planes.length);
		DataReader.readMarker(dataStream);
		DataReader.readShorts(dataStream, nodeDistance, 0, nodeCount);
		DataReader.readMarker(dataStream);
		DataReader.readBytes(dataStream, nodePlane, 0, nodePlane.length);
		DataReader.readMarker(dataStream);
		DataReader.readShorts(dataStream, nodeFront, 0, nodeCount);
		DataReader.readShorts(dataStream, nodeBack, 0, nodeCount);
		DataReader.readMarker(dataStream);
		DataReader.readBytes(dataStream, nodeBoundsX, 0, nodeCount * 2);
		DataReader.readBytes(dataStream, nodeBoundsY, 0, nodeCount * 2);
		DataReader.readMarker(dataStream);
		Game.pump(false);
		DataReader.readShorts(dataStream, polyGroupVertexStart, 0, polyGroupCount);
		DataReader.readShorts(dataStream, polyGroupFaceStart, 0, polyGroupCount);
		DataReader.readMarker(dataStream);
		DataReader.readBytes(dataStream, polyTexture, 0, faceCount);
		DataReader.readBytes(dataStream, polyFlags, 0, faceCount);
		DataReader.readBytes(dataStream, vertX, 0, vertexCount);
		DataReader.readBytes(dataStream, vertY, 0, vertexCount);
		DataReader.readBytes(dataStream, vertZ, 0, vertexCount);
		DataReader.readBytes(dataStream, texU, 0, vertexCount);
		DataReader.readBytes(dataStream, texV, 0, vertexCount);
		DataReader.readMarker(dataStream);
		DataReader.readBytes(dataStream, edgeFlags, 0, edgeFlags.length);
		DataReader.readBytes(dataStream, edgeX, 0, edgeX.length);
		DataReader.readBytes(dataStream, edgeY, 0, edgeY.length);
		DataReader.readMarker(dataStream);
		DataReader.readBytes(dataStream, heightMap, 0, heightMap.length);
		DataReader.readMarker(dataStream);
		Game.pump(false);
		// Only x and y are stored for every object. The defaults below fill the other blocks, and
		// z stays at 32 unless the dynamic-object section overwrites it.
		DataReader.readShorts(dataStream, objectData, objectX, objectCount);
		DataReader.readShorts(dataStream, objectData, objectY, objectCount);
		Game.pump(false);
		for (int i = 0; i < objectCount; ++i)
		{
			objectData[objectLeaf + i] = -1;
			objectData[bucketNext + i] = -1;
			objectData[sortNext + i] = -1;
			objectData[entityLink + i] = -1;
			objectData[objectScale + i] = 64;
			objectData[objectZ + i] = 32;
		}
		int mapIndex = 0;
		int kindsLeft = objectCount;
		final int[] flagWords = objectFlags;
		while (kindsLeft > 0)
		{
			// Kind bytes go into bits 0-7 of each flag word, read at most 10240 bytes per fill;
			// the plain assignment also clears any older value.
			int kindChunk = (10240 > kindsLeft) ? kindsLeft : 10240;
			kindsLeft -= kindChunk;
			DataReader.fill(dataStream, kindChunk);
			while (--kindChunk >= 0)
			{
				flagWords[mapIndex++] = DataReader.nextUnsignedByte();
			}
		}
		DataReader.readMarker(dataStream);
		Game.pump(false);
		int valueIndex = 0;
		int flagsLeft = objectCount;
		while (flagsLeft > 0)
		{
			// The flag shorts land in bits 16-31; 5120 shorts make the same 10240 bytes per fill
			// as above.
			int flagChunk = (5120 > flagsLeft) ? flagsLeft : 5120;
			flagsLeft -= flagChunk;
			DataReader.fill(dataStream, flagChunk * 2);
			while (--flagChunk >= 0)
			{
				flagWords[valueIndex++] |= (DataReader.nextUnsignedShort() & 0xFFFF) << 16;
			}
		}
		DataReader.readMarker(dataStream);
		// Only dynamic objects, from index fixedObjectCount on, get a height and a frame byte in
		// bits 8-15; fixed objects keep height 32 and frame 0.
		DataReader.readShortsFromBytes(dataStream, objectData, objectZ + fixedObjectCount, dynamicObjectCount);
		DataReader.readMarker(dataStream);
		int frameCursor = fixedObjectCount;
		int framesLeft = dynamicObjectCount;
		while (framesLeft > 0)
		{
			int frameChunk = (10240 > framesLeft) ? framesLeft : 10240;
			framesLeft -= frameChunk;
			DataReader.fill(dataStream, frameChunk);
			while (--frameChunk >= 0)
			{
				flagWords[frameCursor++] |= DataReader.nextUnsignedByte() << 8;
			}
		}
		Game.pump(false);
		DataReader.readMarker(dataStream);
		DataReader.readInts(dataStream, mapParams, 0, 12);
		DataReader.readMarker(dataStream);
		DataReader.readInts(dataStream, triggerTable, 0, triggerCount * 2);
		// Sets bit 0x40 of tileFlags for each trigger key; i << 1 is the offset of the entry's
		// first int.
		for (int i = 0; i < triggerCount; ++i)
		{
			tileFlags[triggerTable[i << 1] & 0x3FF] |= 0x40;
		}
		DataReader.readMarker(dataStream);
		DataReader.readBytes(dataStream, mapScript, 0, mapScriptLength);
		DataReader.readMarker(dataStream);
		Game.pump(false);
		GameWorld.loadLayers(dataStream);
		DataReader.readMarker(dataStream);
		// 512 bytes give 1024 four-bit values, the low nibble for the even index and the high
		// nibble for the odd one, ORed into tileFlags next to the trigger bits.
		int tileSlots = 512;
		int flagCursor = 0;
		DataReader.fill(dataStream, 512);
		while (--tileSlots >= 0)
		{
			final short packed = DataReader.nextUnsignedByte();
			tileFlags[flagCursor++] |= packed & 0xF;
			tileFlags[flagCursor++] |= packed >> 4 & 0xF;
		}
		DataReader.readMarker(dataStream);
		dataStream.close();
		System.gc();
		Game.pump(false);
		// prepareObjects needs heightMap and the object arrays read above, and it fills the 64
		// spare slots that objectCapacity reserved.
		prepareObjects();
		Game.pump(false);
		// The sky has 16 palette levels, like the tile palettes. Only level 0 and the texels are
		// filled here, from DataReader entries 15 and 16; applyFogColor fills the other levels.
		skyPalettes = new int[16][DataReader.entryInts(15)];
		tileShadeMap = new byte[DataReader.entryBytes(16)];
		DataReader.beginRead();
		DataReader.fill(skyPalettes[0], 15);
		DataReader.fill(tileShadeMap, 16);
		DataReader.endRead();
		Game.pump(false);
		// Each loaded palette gets fog levels 1-15 with the same length as level 0. They stay
		// zero-filled until applyFogColor or tintTile writes them.
		for (int i = 0; i < tilePalettes.length; ++i)
		{
			if (tilePalettes[i][0] != null)
			{
				final int length = tilePalettes[i][0].length;
				for (int j = 1; j < 16; ++j)
				{
					paletteBytes += 4 * length;
					tilePalettes[i][j] = new int[length];
				}
			}
		}
		// Byte figures for the debug screen. Each node costs 13 bytes: 1 for the plane, 2 each for
		// distance, front, back and objects, and 4 for bounds. Each face group costs 4, each face
		// 2, each vertex 5 and each edge 4 for its endpoints; planes cost 2 per short and triggers
		// 4 per int.
		mapMemory = nodeCount * 13 + polyGroupCount * 4 + faceCount * 2 + vertexCount * 5 + edgeFlags.length + edgeCount * 4 + planes.length * 2 + heightMap.length + triggerTable.length * 4 + mapScriptLength;
		objectMemory = objectData.length * 2 + objectFlags.length * 4;
		cacheUsed = texelBytes + paletteBytes;
		GameWorld.mapLoading = false;
		currentWobble = 0;
		previousWobble = 0;
		return true;
	}

	public static final void drawTile(final int tile, final int frame, final int x, final int y, final int flags, final int shadeMode, final int tint, final int scale)
	{
		// Draws a frame flat on screen with no 3D transform. x and y are pixels, shifted left by 3
		// for the rasterizer, and the sprite is 64 pixels wide at scale 65536 and 32 at scale
		// 32768. The three corners are bottom-left, bottom-right and top-left, all at one fixed
		// depth.
		final Vertex v0 = Rasterizer.spriteCorners[0];
		final Vertex v1 = Rasterizer.spriteCorners[1];
		final Vertex v2 = Rasterizer.spriteCorners[2];
		setupDrawState(tile, frame, shadeMode, tint);
		final int scaled = 64 * scale / 65536;
		v0.x = x << 3;
		v0.y = y + scaled << 3;
		v0.z = 8192;
		v0.u = 0;
		v1.x = x + scaled << 3;
		v1.y = v0.y;
		v1.z = v0.z;
		v1.u = 64 << 17;
		v2.x = x << 3;
		v2.y = y << 3;
		v2.z = v0.z;
		v2.u = 0;
		// Only horizontal clipping happens here. A corner beyond clipMinX or clipMaxX is moved
		// onto that edge, and its u moves by the same distance times the u change per pixel, so
		// the texture stays in place.
		if (v0.x < Rasterizer.clipMinX)
		{
			final int slope = (v1.u - v0.u) / (v1.x - v0.x);
			v0.u += (Rasterizer.clipMinX - v0.x) * slope;
			v0.x = Rasterizer.clipMinX;
		}
		if (v1.x > Rasterizer.clipMaxX)
		{
			final int slope = (v1.u - v0.u) / (v1.x - v0.x);
			v1.u -= (v1.x - Rasterizer.clipMaxX) * slope;
			v1.x = Rasterizer.clipMaxX;
		}
		// Uses the palette level that Rasterizer.paletteForDepth returns for the fixed depth 1 <<
		// 30.
		selectPalette(Rasterizer.paletteForDepth(1073741824), shadeMode, tint);
		Rasterizer.drawTriangle(v0, v1, v2, flags, false);
	}

	public static final void drawTileWithDepth(final int x, final int y, final int z, final int tile, final int frame, final int flags, final int shadeMode, final int scale, final int tint)
	{
		drawObject(x, y, z, tile, frame, flags, shadeMode, scale, tint, -1);
	}

	public static final void drawObject(final int x, final int y, int z, final int tile, final int frame, final int flags, final int shadeMode, int scale, final int tint, final int paletteLevel)
	{
		// Draws one frame of a tile at a map position; x and y are in map units, and z is already
		// shifted left by 4. Bit 31 of flags draws at full scale but keeps the given scale in
		// origScale for the narrowed and hinged cases below. A scale of 0 draws nothing.
		final int origScale = scale;
		if ((flags & 0x80000000) != 0)
		{
			scale = 65536;
		}
		if (scale == 0)
		{
			return;
		}
		final int[] bounds = Rasterizer.texBounds;
		setupDrawState(tile, frame, shadeMode, tint);
		final int spanU = bounds[1] - Rasterizer.texBounds[0];
		final int spanV = bounds[3] - Rasterizer.texBounds[2];
		// Texture coordinates are normalised to 1024 per full texture and taken from the frame's
		// bounds, with v counted from the bottom. Example: a width of 64 with bounds 16 to 48
		// gives u0 = 256 and du = 512.
		int u0 = (bounds[0] << 10) / Rasterizer.texWidth;
		int du = (spanU << 10) / Rasterizer.texWidth;
		int v0 = (Rasterizer.texHeight - bounds[3] << 10) / Rasterizer.texHeight;
		int dv = (spanV << 10) / Rasterizer.texHeight;
		if ((flags & 0x10100000) != 0)
		{
			Rasterizer.alphaMode = 0;
		}
		else
		{
			Rasterizer.alphaMode = 2;
		}
		// With none of the 0x2F000000 bits set, the frame is placed relative to the view: its base
		// is pulled 9 or 11 units along the view direction, and Rasterizer.offsetVertex spreads
		// the corners from there. The other flags lead to world-fixed quads below.
		if ((flags & 0x2F000000) == 0)
		{
			z -= 512;
			if (tile == 170)
			{
				// Three stacked, swaying quads.
				final int spacing = (Rasterizer.texHeight << 4) / 3;
				// cx and cy turn the texture width into a sideways vector from the view angle, so
				// the quads lie across the view. col 0 to 3 give (hx, hy) = (0,1), (0,0), (1,0),
				// (1,1), which walks round the quad: hx picks the upper edge and hy the side.
				final int cx = Rasterizer.texWidth * sineTable[viewAngle & 0x3FF] >> 13;
				final int cy = Rasterizer.texWidth * sineTable[viewAngle + 256 & 0x3FF] >> 13;
				final int phase = App.elapsedTime / 2 + ((x >> 6) + (y >> 6)) * 1337;
				for (int row = 0; row < 3; ++row)
				{
					for (int col = 0; col < 4; ++col)
					{
						final int hx = (col & 0x2) >> 1;
						final int hy = (col & 0x1) ^ hx ^ 1;
						final Vertex vertex = Rasterizer.vertexBuffer[col];
						vertex.x = (x << 4) + cx * (hy * 2 - 1);
						vertex.y = (y << 4) + cy * (hy * 2 - 1);
						vertex.z = spacing * (row + hx) + z;
						vertex.u = hy * 64 << 4;
						vertex.v = spacing * (row + hx);
						// Every corner except the bottom edge of the lowest quad sways. The phase
						// comes from time and position, so the base stays fixed and objects in
						// different 64-unit cells move out of step.
						if ((row | hx) != 0)
						{
							vertex.x += sineTable[phase + vertex.z & 0x3FF] >> 12;
							vertex.y += sineTable[phase + vertex.z + 256 & 0x3FF] >> 12;
							vertex.z += 32 + (2 * sineTable[phase / 2 & 0x3FF] >> 12);
						}
					}
					Rasterizer.twoSided = true;
					Rasterizer.drawPolygon(Rasterizer.vertexBuffer, 4);
				}
				return;
			}
			int zStart = 0;
			int count = 4;
			final int offX;
			final int offY;
			// A frame whose texels do not fill width times height, with flag 0x400000 clear, is
			// drawn as one triangle using the full 0-1024 texture range and fixed offsets of 514
			// and 1026, scaled. Other frames use a quad sized from the frame's bounds.
			if (0 == (flags & 0x400000) && Rasterizer.texels.length != Rasterizer.texWidth * Rasterizer.texHeight)
			{
				offX = 514 * scale / 65536;
				offY = 1026 * scale / 65536;
				v0 = 0;
				u0 = 0;
				dv = 1024;
				du = 1024;
				count = 3;
				zStart = 2;
			}
			else
			{
				offX = ((spanU >> 1 << 4) + 7) * scale / 65536;
				offY = ((spanV << 4) + 7) * scale / 65536;
			}
			zStart += 9;
			final int baseX = x - (zStart * viewCos >> 16);
			final int baseY = y + (zStart * viewSin >> 16);
			// k from 0 to 3 gives (kx, ky) = (0,1), (0,0), (1,0), (1,1): ky chooses the side and
			// kx the top row.
			for (int k = 0; k < count; ++k)
			{
				final int kx = (k & 0x2) >> 1;
				final int ky = (k & 0x1) ^ kx ^ 1;
				final Vertex vertex = Rasterizer.vertexBuffer[k];
				vertex.x = baseX << 4;
				vertex.y = baseY << 4;
				vertex.z = z - 84;
				vertex.u = u0 + ky * du;
				vertex.v = v0 + kx * dv;
				Rasterizer.offsetVertex(vertex, 0, (ky * 2 - 1) * offX, kx * offY);
			}
			final Vertex[] corners = Rasterizer.transform(Rasterizer.vertexBuffer, count);
			if (0 == (flags & 0x400000) && Rasterizer.texels.length != Rasterizer.texWidth * Rasterizer.texHeight)
			{
				final Vertex first = corners[0];
				// The triangle is dropped when the first transformed corner has w + z below zero.
				// Otherwise it is projected, and a non-negative paletteLevel sets the fog level
				// (mod 16) in place of the level taken from depth.
				if (first.w + first.z < 0)
				{
					return;
				}
				if (Rasterizer.inFrustum(corners))
				{
					Rasterizer.toScreen(corners, count);
					if (paletteLevel >= 0)
					{
						Rasterizer.palette = Rasterizer.paletteLevels[paletteLevel % 16];
						selectPalette(Rasterizer.palette, shadeMode, tint);
					}
					else
					{
						selectPalette(Rasterizer.paletteForDepth(corners[0].z << 16), shadeMode, tint);
					}
					Rasterizer.drawTriangle(corners[1], corners[0], corners[2], flags, true);
				}
			}
			else
			{
				Rasterizer.drawQuad(corners[0], corners[1], corners[2], corners[3]);
			}
			return;
		}
		// The direction bits are tested in this order, and the first one set wins: 0x4000000 gives
		// 0, 0x1000000 gives 2, 0x8000000 gives 4 and 0x2000000 gives 6. directionTable holds x, y
		// pairs, and depthDir and sideDir sit four and two of the eight steps round from rot.
		int rot = 0;
		if ((flags & 0x4000000) != 0)
		{
			rot = 0;
		}
		else if ((flags & 0x1000000) != 0)
		{
			rot = 2;
		}
		else if ((flags & 0x8000000) != 0)
		{
			rot = 4;
		}
		else if ((flags & 0x2000000) != 0)
		{
			rot = 6;
		}
		// World-fixed quads are drawn only when the texels fill width times height. A 128 by 128
		// texture uses fixed spans of 64 and 32; other sizes use the bound spans, with half the
		// width because the quad spreads halfW to each side.
		if (Rasterizer.texels.length == Rasterizer.texWidth * Rasterizer.texHeight)
		{
			final int spanA;
			final int spanB;
			if (Rasterizer.texHeight == 128 && Rasterizer.texWidth == 128)
			{
				spanA = 64;
				spanB = 32;
			}
			else
			{
				spanA = spanV;
				spanB = spanU >> 1;
			}
			final int scaledA = spanA * scale / 65536;
			final int scaledB = spanB * scale / 65536;
			// Standing quads move z by the texture rows below the frame's bounds, less 32 scaled
			// units; flat quads sit 512 lower, like the view-placed frames.
			if ((flags & 0x20000000) == 0)
			{
				z = z + (Rasterizer.texHeight - Rasterizer.texBounds[3] << 4) - (32 * scale / 65536 << 4);
			}
			else
			{
				z -= 512;
			}
			final byte[] directions = Game.directionTable;
			final int depthDir = (rot + 4 & 7) << 1;
			int sideDir = (rot + 2 & 7) << 1;
			// u is reversed unless flag 0x20000 is set, and v is reversed when 0x40000 is set;
			// drawMapObject toggles these bits to mirror frames.
			if ((flags & 0x20000) == 0)
			{
				u0 += du;
				du = -du;
			}
			if ((flags & 0x40000) != 0)
			{
				v0 += dv;
				dv = -dv;
			}
			int halfW = scaledB << 4;
			final int fullH = scaledA << 4;
			int px = x << 4;
			int py = y << 4;
			// Bit 31, on any tile but 280, narrows the quad about its centre by origScale / 65536
			// and crops u to match, keeping u0 + oldDu as the far end. At origScale 32768, halfW
			// and du halve and u0 moves on by half the old du.
			if ((flags & 0x80000000) != 0 && tile != 280)
			{
				final int oldDu = du;
				halfW = origScale * halfW / 65536;
				du = origScale * du / 65536;
				u0 += oldDu - du;
			}
			if (tile == 280)
			{
				// Two hinged halves swinging open by the original scale.
				int halfDu = du >> 1;
				for (int part = 0; part < 2; ++part)
				{
					// Each half hangs from a hinge halfW from the centre, on opposite sides. It
					// turns by plus or minus ((65536 - origScale) >> 8) * 7 / 8 steps of the 1024
					// per turn: 0 at full origScale and 224 at origScale 0. u runs from each hinge
					// toward the texture's centre, so the two closed halves meet in the middle.
					final int ang = ((part << 1) - 1) * ((65536 - origScale >> 8) * 7 / 8) + (sideDir << 6) & 0x3FF;
					px += (directions[sideDir] >> 6) * halfW * (part + 1);
					py += (directions[sideDir + 1] >> 6) * halfW * (part + 1);
					sideDir = sideDir + 8 & 0xF;
					for (int k = 0; k < 4; ++k)
					{
						final int ky = (k & 0x2) >> 1;
						final int kx = (k & 0x1) ^ ky ^ 1;
						final Vertex vertex = Rasterizer.vertexBuffer[k];
						vertex.x = px + (-sineTable[ang + 256 & 0x3FF] * kx * halfW >> 16);
						vertex.y = py + (sineTable[ang] * kx * halfW >> 16);
						vertex.z = z + ky * fullH;
						vertex.u = u0 + kx * halfDu;
						vertex.v = v0 + ky * dv;
					}
					u0 += 2 * halfDu;
					halfDu = -halfDu;
					Rasterizer.twoSided = true;
					Rasterizer.drawPolygon(Rasterizer.vertexBuffer, 4);
				}
				return;
			}
			if ((flags & 0x20000000) == 0)
			{
				for (int k = 0; k < 4; ++k)
				{
					final int ky = (k & 0x2) >> 1;
					final int kx = (k & 0x1) ^ ky ^ 1;
					final Vertex vertex = Rasterizer.vertexBuffer[k];
					final int side = (kx * 2 - 1) * halfW;
					vertex.x = px + (directions[sideDir] >> 6) * side;
					vertex.y = py + (directions[sideDir + 1] >> 6) * side;
					vertex.z = z + ky * fullH;
					vertex.u = u0 + kx * du;
					vertex.v = v0 + ky * dv;
				}
				Rasterizer.twoSided = true;
				Rasterizer.drawPolygon(Rasterizer.vertexBuffer, 4);
				return;
			}
			// Flat, floor-aligned quad.
			for (int k = 0; k < 4; ++k)
			{
				final int ky = (k & 0x2) >> 1;
				final int kx = (k & 0x1) ^ ky ^ 1;
				final Vertex vertex = Rasterizer.vertexBuffer[k];
				final int side = (kx * 2 - 1) * halfW;
				final int depthSide = (ky * 2 - 1) * fullH >> 1;
				vertex.x = px + (directions[sideDir] >> 6) * side + (directions[depthDir] >> 6) * depthSide;
				vertex.y = py + (directions[sideDir + 1] >> 6) * side + (directions[depthDir + 1] >> 6) * depthSide;
				vertex.z = z;
				vertex.u = u0 + kx * du;
				vertex.v = v0 + ky * dv;
				if (tile == 479)
				{
					// Tile 479 scrolls its texture with time, u twice as fast as v.
					vertex.u += App.elapsedTime / 8 & 0x3FF;
					vertex.v += App.elapsedTime / 16 & 0x3FF;
				}
			}
			Rasterizer.twoSided = false;
			Rasterizer.drawPolygon(Rasterizer.vertexBuffer, 4);
		}
	}

	private static final void addDoorOccluder(final int index)
	{
		// Adds a ground-level segment through the object's position to the rasterizer's occluders,
		// so the object hides what lies behind it from later occlusion tests. Objects with bit 31
		// set add none. The direction comes from the same flag bits drawObject reads, mapped here
		// to 4 or 6, or to 0 when none is set, and the ends lie half a directionTable step to each
		// side.
		final int flagsValue = objectFlags[index];
		if ((flagsValue & 0x80000000) != 0)
		{
			return;
		}
		final Vertex start = Rasterizer.vertexBuffer[0];
		final Vertex end = Rasterizer.vertexBuffer[1];
		end.x = start.x = objectData[objectX + index] << 4;
		end.y = start.y = objectData[objectY + index] << 4;
		start.z = 0;
		end.z = 0;
		int dir = 0;
		if ((flagsValue & 0x4000000) != 0)
		{
			dir = 4;
		}
		else if ((flagsValue & 0x1000000) != 0)
		{
			dir = 6;
		}
		else if ((flagsValue & 0x8000000) != 0)
		{
			dir = 4;
		}
		else if ((flagsValue & 0x2000000) != 0)
		{
			dir = 6;
		}
		int d = (dir + 2 & 7) << 1;
		start.x += Game.directionTable[d] >> 1 << 4;
		end.x -= Game.directionTable[d] >> 1 << 4;
		d++;
		start.y += Game.directionTable[d] >> 1 << 4;
		end.y -= Game.directionTable[d] >> 1 << 4;
		final Vertex[] projected = Rasterizer.transform(Rasterizer.vertexBuffer, 2);
		if (Rasterizer.inFrustum(projected))
		{
			Rasterizer.toScreen(projected, 2);
			// Edges are added in left-to-right order of screen x.
			if (projected[0].x > projected[1].x)
			{
				Rasterizer.addOccluderEdge(projected[1], projected[0]);
				return;
			}
			Rasterizer.addOccluderEdge(projected[0], projected[1]);
		}
	}

	private static final void markEdges(final short leaf)
	{
		// nodeBack of a leaf packs its edge range, with the start in the low 10 bits and the count
		// in the next 6, so 0x0C05 covers edges 5, 6 and 7. Edges of type 0 or 4 are projected at
		// ground level and added as occluders; bit 3 of their nibble is set when addOccluderEdge
		// returns true and GameWorld.recordVisibility is on. Type 6 edges are marked without
		// occluding, and other types are passed over.
		final short range = nodeBack[leaf];
		final int end = (range & 0x3FF) + (range >> 10 & 0x3F);
		for (int e = range & 0x3FF; e < end; ++e)
		{
			final int edgeType = edgeFlags[e >> 1] >> ((e & 1) << 2) & 0xF;
			if ((edgeType & 7) != 0 && (edgeType & 7) != 4)
			{
				if ((edgeType & 7) == 6)
				{
					edgeFlags[e >> 1] |= 8 << ((e & 1) << 2);
				}
			}
			else
			{
				final Vertex a = Rasterizer.vertexBuffer[0];
				final Vertex b = Rasterizer.vertexBuffer[1];
				// Endpoint bytes are unsigned and scaled by 128, the same units traverseNode uses
				// for node bounds.
				a.x = (edgeX[e << 1] & 0xFF) << 7;
				b.x = (edgeX[(e << 1) + 1] & 0xFF) << 7;
				a.y = (edgeY[e << 1] & 0xFF) << 7;
				b.y = (edgeY[(e << 1) + 1] & 0xFF) << 7;
				a.z = 0;
				b.z = 0;
				final Vertex[] projected = Rasterizer.transform(Rasterizer.vertexBuffer, 2);
				if (Rasterizer.inFrustum(projected))
				{
					Rasterizer.toScreen(projected, 2);
					if (Rasterizer.addOccluderEdge(projected[0], projected[1]) && GameWorld.recordVisibility)
					{
						edgeFlags[e >> 1] |= 8 << ((e & 1) << 2);
					}
				}
			}
		}
	}

	public static final boolean isBlockOccluded(final int x, final int y, final boolean strict)
	{
		// Tests the 64-unit block that contains the point: x = 100 gives 64 to 127, which becomes
		// 1024 to 2032 after the shift to camera units.
		return isBoxOccluded((x & ~0x3F) << 4, (y & ~0x3F) << 4, (x | 0x3F) << 4, (y | 0x3F) << 4, strict);
	}

	// Returns true when the box's silhouette edge is fully hidden behind drawn occluders.
	public static final boolean isBoxOccluded(final int minX, final int minY, final int maxX, final int maxY, final boolean strict)
	{
		if (occlusionDisabled)
		{
			return false;
		}
		// A camera inside the box, widened by nearMargin on each side, counts as not occluded.
		if (cameraX >= minX - Rasterizer.nearMargin && cameraX <= maxX + Rasterizer.nearMargin && cameraY >= minY - Rasterizer.nearMargin && cameraY <= maxY + Rasterizer.nearMargin)
		{
			return false;
		}
		final Vertex a = Rasterizer.vertexBuffer[0];
		final Vertex b = Rasterizer.vertexBuffer[1];
		// The camera's place among the nine regions around the box decides which two corners a and
		// b become. Off a corner, they are the corners that span the box as seen from there;
		// facing a side, they are the ends of that side. Example: a camera left of and below the
		// box gives (maxX, minY) and (minX, maxY).
		if (cameraX < minX)
		{
			if (cameraY < minY)
			{
				a.x = maxX;
				a.y = minY;
				b.x = minX;
				b.y = maxY;
			}
			else if (cameraY < maxY)
			{
				a.x = minX;
				a.y = minY;
				b.x = minX;
				b.y = maxY;
			}
			else
			{
				a.x = minX;
				a.y = minY;
				b.x = maxX;
				b.y = maxY;
			}
		}
		else if (cameraX < maxX)
		{
			if (cameraY < minY)
			{
				a.x = maxX;
				a.y = minY;
				b.x = minX;
				b.y = minY;
			}
			else
			{
				if (cameraY < maxY)
				{
					return false;
				}
				a.x = minX;
				a.y = maxY;
				b.x = maxX;
				b.y = maxY;
			}
		}
		else if (cameraY < minY)
		{
			a.x = maxX;
			a.y = maxY;
			b.x = minX;
			b.y = minY;
		}
		else if (cameraY < maxY)
		{
			a.x = maxX;
			a.y = maxY;
			b.x = maxX;
			b.y = minY;
		}
		else
		{
			a.x = minX;
			a.y = maxY;
			b.x = maxX;
			b.y = minY;
		}
		a.z = 0;
		b.z = 0;
		final Vertex[] projected = Rasterizer.transform(Rasterizer.vertexBuffer, 2);
		// The box counts as hidden when its projected edge is not visible against the occlusion
		// buffer, and also when the edge falls outside the view frustum.
		if (Rasterizer.inFrustum(projected))
		{
			Rasterizer.toScreen(projected, 2);
			if (!Rasterizer.isEdgeVisible(projected[0], projected[1], strict))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	// Inserts an object into the back-to-front sorted draw list.
	private static final void insertSorted(final short index)
	{
		// Hidden objects (flag 0x10000) are left out. Depth is the object's view depth from the
		// view matrix, then nudged by kind and flags so that overlapping sprites draw in a fixed
		// order. Flag 0x10000000 sorts an object first with Integer.MAX_VALUE. Kinds 237, 241, 245
		// and 246 sort last with Integer.MIN_VALUE, unless flag 0x400000 is set, which adds 6
		// instead.
		if ((objectFlags[index] & 0x10000) != 0)
		{
			return;
		}
		final int kind = objectFlags[index] & 0xFF;
		Unit entity = null;
		if (objectData[entityLink + index] != -1)
		{
			entity = GameWorld.entityPool[objectData[entityLink + index]];
		}
		int depth;
		if ((objectFlags[index] & 0x10000000) != 0)
		{
			depth = Integer.MAX_VALUE;
		}
		else
		{
			final short ox = objectData[objectX + index];
			final short oy = objectData[objectY + index];
			final int[] matrix = Rasterizer.viewMatrix;
			depth = (ox * matrix[2] + oy * matrix[6] + objectData[objectZ + index] * matrix[10] >> 14) + matrix[14];
			if ((objectFlags[index] & 0x400000) != 0)
			{
				depth += 6;
			}
			else if (kind != 241 && kind != 237 && kind != 246 && kind != 245)
			{
				if (kind == 141)
				{
					depth -= 16;
				}
				else if (0 != (objectFlags[index] & 0xF000000))
				{
					depth += 5;
				}
				else if (entity != null && (entity.flags & 0x1010000) != 0)
				{
					depth++;
				}
				else if (entity != null && entity.kind.category == 2)
				{
					depth--;
				}
				else if (kind != 247 && kind != 142)
				{
					// Kind 241 cannot reach this test, so the -3 applies to kinds 242, 192, 255
					// and 251.
					if (kind >= 241 && kind <= 242 || kind == 192 || kind == 255 || kind == 251)
					{
						depth -= 3;
					}
					else if (kind == 138)
					{
						depth += 2;
					}
					else if (kind == 146)
					{
						depth += 2;
					}
				}
				else
				{
					depth -= 2;
				}
			}
			else
			{
				depth = Integer.MIN_VALUE;
			}
		}
		objectFlags[depthOffset + index] = depth;
		if (GameWorld.recordVisibility)
		{
			objectFlags[index] |= 0x200000;
		}
		// The list is kept in descending depth and drawn from the head, so larger depths draw
		// first. A new object goes in front of the first entry whose depth is not greater than its
		// own, so among equal depths the newest draws first.
		if (sortedHead == -1)
		{
			objectData[sortNext + index] = -1;
			sortedHead = index;
			return;
		}
		if (depth >= objectFlags[depthOffset + sortedHead])
		{
			objectData[sortNext + index] = sortedHead;
			sortedHead = index;
			return;
		}
		short prev;
		for (prev = sortedHead; objectData[sortNext + prev] != -1 && depth < objectFlags[depthOffset + objectData[sortNext + prev]]; prev = objectData[sortNext + prev])
		{
		}
		objectData[sortNext + index] = objectData[sortNext + prev];
		objectData[sortNext + prev] = index;
	}

	// Remembers an object owned by an inner node so that it is drawn with the first visible leaf it overlaps.
	private static final void queueSpanningObject(final int firstLeaf, final int index)
	{
		// Only leaves collected since firstLeaf are checked, the ones found under the inner node
		// that owns the object, in front-to-back order. The object counts as a 16-unit square
		// around its position, tested against leaf bounds scaled by 8. Once 8 entries are pending,
		// further objects are not queued.
		final int[] pending = pendingObjects;
		for (int k = firstLeaf; k < visibleLeafCount; ++k)
		{
			final short leaf = visibleLeaves[k];
			final int minX = (nodeBoundsX[(leaf << 1) + 0] & 0xFF) << 3;
			final int minY = (nodeBoundsY[(leaf << 1) + 0] & 0xFF) << 3;
			final int maxX = (nodeBoundsX[(leaf << 1) + 1] & 0xFF) << 3;
			final int maxY = (nodeBoundsY[(leaf << 1) + 1] & 0xFF) << 3;
			final short ox = objectData[objectX + index];
			final short oy = objectData[objectY + index];
			if (minX < ox + 8 && maxX > ox - 8 && minY < oy + 8 && maxY > oy - 8 && pendingObjectCount < 8)
			{
				pending[pendingObjectCount++] = leaf << 16 | index;
				return;
			}
		}
	}

	private static final void collectLeafObjects(final short leaf)
	{
		// Runs only for leaves. It fills the sorted list with the leaf's own bucket, then with
		// pending objects queued for this leaf. A used entry becomes -1, whose high half reads -1
		// and matches no leaf.
		final int[] pending = pendingObjects;
		if ((nodeDistance[leaf] & 0xFFFF) == 65535)
		{
			for (short o = nodeObjects[leaf]; o != -1; o = objectData[bucketNext + o])
			{
				insertSorted(o);
			}
			for (int k = 0; k < pendingObjectCount; ++k)
			{
				if ((pending[k] & ~0xFFFF) >> 16 == leaf)
				{
					insertSorted((short)(pending[k] & 0xFFFF));
					pending[k] = -1;
				}
			}
		}
	}

	private static final int planeDistance(final int node, final int px, final int py, final int pz)
	{
		// Signed distance from the node's plane: the dot product with the normal, with 14 fraction
		// bits dropped, plus the node's unsigned offset. Zero or above is the front side. Callers
		// pass points shifted left by 4.
		final short[] planeTable = planes;
		final short[] distances = nodeDistance;
		final int base = (nodePlane[node] & 0xFF) * 3;
		return (px * planeTable[base] + py * planeTable[base + 1] + pz * planeTable[base + 2] >> 14) + (distances[node] & 0xFFFF);
	}

	private static final void drawLeafFaces(final short leaf)
	{
		// nodeFront of a leaf packs its faces, with the group in the low 9 bits and the face count
		// in bits 9-15, so 0x0A03 draws 5 faces of group 3. Vertices are consumed in sequence from
		// the group's start, (bits & 7) + 2 per face, so the face order must match the vertex
		// order in the file.
		if ((nodeDistance[leaf] & 0xFFFF) != 65535)
		{
			return;
		}
		final short range = nodeFront[leaf];
		final int faces = range >> 9 & 0x7F;
		final int group = range & 0x1FF;
		int face = polyGroupFaceStart[group];
		int vertex = polyGroupVertexStart[group];
		final int end = faces + face;
		int lift = 0;
		int scrollU = 0;
		int scrollV = 0;
		for (; face < end; ++face)
		{
			int texture = polyTexture[face] & 0xFF;
			final int faceBits = polyFlags[face] & 0xFF;
			int corners = (faceBits & 7) + 2;
			Rasterizer.twoSided = (faceBits & 0x40) != 0;
			if ((faceBits & 0x20) != 0)
			{
				texture += 257;
			}
			if (texture == 211)
			{
				Rasterizer.brightness = 200;
			}
			else
			{
				Rasterizer.brightness = 256;
			}
			if (-1 != texture)
			{
				// The shade mode depends on the texture: 161 and 210 use 2; 151, 302 and 212 use
				// 7; 479 uses 1 with alpha mode 0. lift and scroll are reset on each face, so only
				// texture 479 moves.
				lift = 0;
				scrollU = 0;
				scrollV = 0;
				int shade = 0;
				Rasterizer.alphaMode = 2;
				if (texture != 161 && texture != 210)
				{
					if (texture != 151 && texture != 302 && texture != 212)
					{
						if (texture == 479)
						{
							shade = 1;
							Rasterizer.alphaMode = 0;
						}
					}
					else
					{
						shade = 7;
					}
				}
				else
				{
					shade = 2;
				}
				setupDrawState(texture, 0, shade, 0);
				if (texture == 479)
				{
					// The lift is the sine of a time angle minus the table's peak at index 256, so
					// it is zero or below and the surface only dips from its rest height.
					lift = 2 * (sineTable[App.elapsedTime / 2 & 0x3FF] - sineTable[256]) >> 12;
					scrollU = App.elapsedTime / 8 & 0x3FF;
					scrollV = App.elapsedTime / 16 & 0x3FF;
				}
			}
			for (int k = 0; k < corners; ++k)
			{
				final Vertex corner = Rasterizer.vertexBuffer[k];
				corner.x = (vertX[vertex] & 0xFF) << 7;
				corner.y = (vertY[vertex] & 0xFF) << 7;
				corner.z = ((vertZ[vertex] & 0xFF) << 7) + lift;
				corner.u = (texU[vertex] << 6) + scrollU;
				corner.v = (texV[vertex] << 6) + scrollV;
				vertex++;
			}
			if (corners == 2)
			{
				// Two stored corners describe an axis-aligned rectangle; build the other two.
				corners = 4;
				// After the swap the buffer holds c0, a copy of c0, c1 and a copy of c1, a loop
				// round the rectangle. If the 0x18 bits equal 8, each copy takes the other
				// corner's y; if they equal 16, its z; otherwise its x. Bit 0x80 chooses whether u
				// or v follows in the same way.
				final Vertex third = Rasterizer.vertexBuffer[2];
				Rasterizer.vertexBuffer[2] = Rasterizer.vertexBuffer[1];
				Rasterizer.vertexBuffer[1] = third;
				final Vertex first = Rasterizer.vertexBuffer[0];
				third.x = first.x;
				third.y = first.y;
				third.z = first.z;
				third.u = first.u;
				third.v = first.v;
				final Vertex fourth = Rasterizer.vertexBuffer[3];
				final Vertex second = Rasterizer.vertexBuffer[2];
				fourth.x = second.x;
				fourth.y = second.y;
				fourth.z = second.z;
				fourth.u = second.u;
				fourth.v = second.v;
				switch (faceBits & 0x18)
				{
					case 8:
						Rasterizer.vertexBuffer[1].y = Rasterizer.vertexBuffer[2].y;
						Rasterizer.vertexBuffer[3].y = Rasterizer.vertexBuffer[0].y;
						break;
					case 16:
						Rasterizer.vertexBuffer[1].z = Rasterizer.vertexBuffer[2].z;
						Rasterizer.vertexBuffer[3].z = Rasterizer.vertexBuffer[0].z;
						break;
					default:
						Rasterizer.vertexBuffer[1].x = Rasterizer.vertexBuffer[2].x;
						Rasterizer.vertexBuffer[3].x = Rasterizer.vertexBuffer[0].x;
						break;
				}
				if ((faceBits & 0x80) != 0)
				{
					Rasterizer.vertexBuffer[1].u = Rasterizer.vertexBuffer[2].u;
					Rasterizer.vertexBuffer[3].u = Rasterizer.vertexBuffer[0].u;
				}
				else
				{
					Rasterizer.vertexBuffer[1].v = Rasterizer.vertexBuffer[2].v;
					Rasterizer.vertexBuffer[3].v = Rasterizer.vertexBuffer[0].v;
				}
			}
			Rasterizer.drawPolygon(Rasterizer.vertexBuffer, corners);
		}
		// The span drawer is cleared after the leaf, so each later draw sets its own through
		// setupDrawState.
		Rasterizer.spanDrawer = null;
	}

	// Front-to-back BSP walk collecting visible leaves.
	private static final void traverseNode(final short node)
	{
		// Node bounds are scaled by 128 to camera units, and a subtree whose box is occluded is
		// skipped whole.
		if (isBoxOccluded((nodeBoundsX[(node << 1) + 0] & 0xFF) << 7, (nodeBoundsY[(node << 1) + 0] & 0xFF) << 7, (nodeBoundsX[(node << 1) + 1] & 0xFF) << 7,
				(nodeBoundsY[(node << 1) + 1] & 0xFF) << 7, true))
		{
			return;
		}
		nodesVisited++;
		// At a leaf: record it, add its walls as occluders, and let entity-linked objects with
		// flag 0x400000, whose kind plus 257 stays below 450, add their own occluders. Children
		// are visited near side first, so the farther nodes tested later meet the occluders added
		// by nearer ones.
		if ((nodeDistance[node] & 0xFFFF) == 65535)
		{
			if (visibleLeafCount < 256)
			{
				visibleLeaves[visibleLeafCount++] = node;
			}
			leavesVisited++;
			if (!skipEdgeSetup)
			{
				markEdges(node);
			}
			for (short o = nodeObjects[node]; o != -1; o = objectData[bucketNext + o])
			{
				final int objFlags = objectFlags[o];
				if ((objFlags & 0x10000) == 0)
				{
					int kind = objectFlags[o] & 0xFF;
					Unit entity = null;
					if (objectData[entityLink + o] != -1)
					{
						entity = GameWorld.entityPool[objectData[entityLink + o]];
					}
					if (entity != null && (objFlags & 0x400000) != 0)
					{
						kind += 257;
						if (kind < 450)
						{
							addDoorOccluder(o);
						}
					}
				}
			}
			return;
		}
		final int firstLeaf = visibleLeafCount;
		// The camera's side of the plane picks which child is visited first.
		if (planeDistance(node, cameraX, cameraY, cameraZ) >= 0)
		{
			traverseNode(nodeFront[node]);
			traverseNode(nodeBack[node]);
		}
		else
		{
			traverseNode(nodeBack[node]);
			traverseNode(nodeFront[node]);
		}
		// Objects filed at this inner node are handed to the first leaf in its subtree that
		// overlaps them; see findLeaf.
		for (short o = nodeObjects[node]; o != -1; o = objectData[bucketNext + o])
		{
			queueSpanningObject(firstLeaf, o);
		}
	}

	private static final int dot(final int ax, final int ay, final int bx, final int by)
	{
		return ax * bx + ay * by;
	}

	public static final int pointSegmentHit(final int[] segment, final int radiusSq, final int px, final int py, final int margin)
	{
		// Projects the point onto the segment, clamps the projection to the ends and tests the
		// squared distance against radiusSq + margin. The result is the fraction along the segment
		// as (t >> 2) - 1, from -1 to 16383; 16384 means no hit, and a zero-length segment returns
		// 0. Example: segment (0,0)-(100,0), point (50,3), radiusSq 16, margin 0: t is 32768, the
		// squared distance 9, and the result 8191.
		final int dx = segment[2] - segment[0];
		final int dy = segment[3] - segment[1];
		final int rx = px - segment[0];
		final int ry = py - segment[1];
		final int lenSq = dx * dx + dy * dy;
		int proj = rx * dx + ry * dy;
		if (lenSq == 0)
		{
			return 0;
		}
		if (proj < 0)
		{
			proj = 0;
		}
		if (proj > lenSq)
		{
			proj = lenSq;
		}
		final int t = (int)(((long)proj << 16) / lenSq);
		final int ex = px - (segment[0] + (dx * t >> 16));
		final int ey = py - (segment[1] + (dy * t >> 16));
		if (ex * ex + ey * ey < radiusSq + margin)
		{
			return (t >> 2) - 1;
		}
		return 16384;
	}

	// Closest approach between two segments; returns the hit fraction along the first, or 16384 for no hit.
	public static final int segmentHit(final int[] move, final int radiusSq, final int[] wall)
	{
		// Finds the parameters s along move and t along wall, each clamped to 0..1 in fixed point
		// with 16 fraction bits, at which the two segments come closest, and tests that gap
		// against radiusSq. Example: move (0,0)-(100,0) against wall (50,-10)-(50,10) gives s = t
		// = 32768 with a gap of 0, so the result is 8191.
		final int dx1 = move[2] - move[0];
		final int dy1 = move[3] - move[1];
		final int dx2 = wall[2] - wall[0];
		final int dy2 = wall[3] - wall[1];
		final int ox = move[0] - wall[0];
		final int oy = move[1] - wall[1];
		final int aa = dot(dx1, dy1, dx1, dy1);
		final int ab = dot(dx1, dy1, dx2, dy2);
		final int bb = dot(dx2, dy2, dx2, dy2);
		final int ad = dot(dx1, dy1, ox, oy);
		final int bd = dot(dx2, dy2, ox, oy);
		final long denom;
		long sDenom = denom = (long)aa * bb - (long)ab * ab;
		long tDenom = denom;
		long sNum;
		long tNum;
		if (denom < 0L)
		{
			sNum = 0L;
			sDenom = 1L;
			tNum = bd;
			tDenom = bb;
		}
		else
		{
			sNum = (long)ab * bd - (long)bb * ad;
			tNum = (long)aa * bd - (long)ab * ad;
			if (sNum < 0L)
			{
				sNum = 0L;
				tNum = bd;
				tDenom = bb;
			}
			else if (sNum > sDenom)
			{
				sNum = sDenom;
				tNum = bd + ab;
				tDenom = bb;
			}
		}
		if (tNum < 0L)
		{
			tNum = 0L;
			if (-ad < 0)
			{
				sNum = 0L;
			}
			else if (-ad > aa)
			{
				sNum = sDenom;
			}
			else
			{
				sNum = -ad;
				sDenom = aa;
			}
		}
		else if (tNum > tDenom)
		{
			tNum = tDenom;
			if (-ad + ab < 0)
			{
				sNum = 0L;
			}
			else if (-ad + ab > aa)
			{
				sNum = sDenom;
			}
			else
			{
				sNum = -ad + ab;
				sDenom = aa;
			}
		}
		final int s;
		// A numerator clamped to zero skips the division. This also covers parallel segments and a
		// zero-length wall, where the denominator is 0 and the numerators end at 0.
		if (sNum == 0L)
		{
			s = 0;
		}
		else
		{
			s = (int)((sNum << 16) / sDenom);
		}
		final int t;
		if (tNum == 0L)
		{
			t = 0;
		}
		else
		{
			t = (int)((tNum << 16) / tDenom);
		}
		final int cx = (ox << 16) + s * dx1 - t * dx2 >> 16;
		final int cy = (oy << 16) + s * dy1 - t * dy2 >> 16;
		if (dot(cx, cy, cx, cy) < radiusSq)
		{
			return (s >> 2) - 1;
		}
		return 16384;
	}

	public static final int traceCollision(final int node, final int[] segment, final int radius, final int[] box, final int moveFlags)
	{
		// Returns the smallest hit fraction under node, or 16384 for none. box holds the move's
		// bounds as minX, minY, maxX, maxY in the units of segment, in which node bounds are
		// scaled by 8, so a node the box misses is rejected at once.
		if (box[0] > (nodeBoundsX[(node << 1) + 1] & 0xFF) << 3)
		{
			return 16384;
		}
		if (box[2] < (nodeBoundsX[(node << 1) + 0] & 0xFF) << 3)
		{
			return 16384;
		}
		if (box[1] > (nodeBoundsY[(node << 1) + 1] & 0xFF) << 3)
		{
			return 16384;
		}
		if (box[3] < (nodeBoundsY[(node << 1) + 0] & 0xFF) << 3)
		{
			return 16384;
		}
		if ((nodeDistance[node] & 0xFFFF) == 65535)
		{
			int best = 16384;
			final short range = nodeBack[node];
			final int end = (range & 0x3FF) + (range >> 10 & 0x3F);
			int e = range & 0x3FF;
			while (e < end)
			{
				final int[] seg = edgeSegment;
				final int type = (edgeFlags[e >> 1] >> ((e & 1) << 2) & 0xF) & 7;
				seg[0] = (edgeX[e << 1] & 0xFF) << 3;
				seg[2] = (edgeX[(e << 1) + 1] & 0xFF) << 3;
				seg[1] = (edgeY[e << 1] & 0xFF) << 3;
				seg[3] = (edgeY[(e << 1) + 1] & 0xFF) << 3;
				e++;
				// Edge types 4 and 6 do not block, type 5 blocks only when moveFlags has 0x10 or
				// 0x800, and every other type blocks. A type 7 edge is skipped when the move
				// starts on or behind its side, which a cross product of the edge direction and
				// the start point decides.
				if (type != 4 && type != 6 && (type != 5 || (moveFlags & 0x10) != 0 || (moveFlags & 0x800) != 0))
				{
					if (type == 7)
					{
						// One-sided edge: ignore it from behind.
						final int ex = seg[0] - segment[0];
						final int ey = seg[1] - segment[1];
						final int sdx = seg[2] - seg[0];
						if (ex * (seg[3] - seg[1]) + ey * -sdx <= 0)
						{
							continue;
						}
					}
					int hit;
					// Edges whose two ends lie beyond the same side of box cannot be reached and
					// are skipped before segmentHit; so is a hit that is not closer than best.
					if (seg[0] > box[2] && seg[2] > box[2] || seg[0] < box[0] && seg[2] < box[0]
							|| seg[1] > box[3] && seg[3] > box[3] || seg[1] < box[1] && seg[3] < box[1]
							|| (hit = segmentHit(segment, radius * radius, seg)) >= best)
					{
						continue;
					}
					best = hit;
				}
			}
			return best;
		}
		// The side of the move's start picks the near child, and the far child is tried only when
		// the near one reports no hit. The plane test takes cameraZ as the height.
		if (planeDistance(node, segment[0] << 4, segment[1] << 4, cameraZ) >= 0)
		{
			final int hit = traceCollision(nodeFront[node], segment, radius, box, moveFlags);
			if (hit == 16384)
			{
				return traceCollision(nodeBack[node], segment, radius, box, moveFlags);
			}
			return hit;
		}
		final int hit = traceCollision(nodeBack[node], segment, radius, box, moveFlags);
		if (hit == 16384)
		{
			return traceCollision(nodeFront[node], segment, radius, box, moveFlags);
		}
		return hit;
	}

	public static final void drawBeam(final int index)
	{
		// Draws a textured strip from a source point to the object. The source is the player when
		// the entity link is 1, and otherwise the object of the linked unit. v scrolls with time
		// and dv is tripled, so the texture repeats three times along the strip.
		final Vertex[] vb = Rasterizer.vertexBuffer;
		final int objFlags = objectFlags[index];
		final short link = objectData[entityLink + index];
		final int kind = objFlags & 0xFF;
		final int frame = (objFlags & 0xFF00) >> 8;
		final short shade = objectData[objectShade + index];
		final int scale = objectData[objectScale + index] << 10;
		final short ox = objectData[objectX + index];
		final short oy = objectData[objectY + index];
		final int oz = objectData[objectZ + index] << 4;
		// Kind 237 also draws tile 236 at its own position, stepping through three frames every
		// 100 time units.
		if (kind == 237)
		{
			drawTileWithDepth(ox, oy, oz, 236, App.elapsedTime / 100 % 3, 0, 0, 65536, 0);
		}
		int startLift = 0;
		int startSide = 0;
		int startDepth = -432;
		int endDepth = -432;
		// From the player, the start corners are offset by 480 and 64 through offsetVertex and the
		// end depth offset is 0. Other sources use start depth 0 and end depth -432.
		if (link == 1)
		{
			if (kind == 241)
			{
				drawTileWithDepth(ox, oy, oz + 256, 234, App.elapsedTime / 100 & 3, 0, 3, 32768, 0);
			}
			endDepth = 0;
			startSide = 480;
			startLift = 64;
			vb[0].x = vb[1].x = Game.playerX << 4;
			vb[0].y = vb[1].y = Game.playerY << 4;
			vb[0].z = vb[1].z = Game.playerZ << 4;
			vb[2].x = vb[3].x = ox << 4;
			vb[2].y = vb[3].y = oy << 4;
			vb[3].z = oz;
			vb[2].z = oz;
		}
		else
		{
			final int source = GameWorld.entityPool[link].getIndex();
			startDepth = 0;
			vb[0].x = vb[1].x = objectData[objectX + source] << 4;
			vb[0].y = vb[1].y = objectData[objectY + source] << 4;
			vb[0].z = vb[1].z = objectData[objectZ + source] << 4;
			vb[2].x = vb[3].x = ox << 4;
			vb[2].y = vb[3].y = oy << 4;
			vb[3].z = oz;
			vb[2].z = oz;
		}
		Rasterizer.alphaMode = 0;
		setupDrawState(kind, frame, shade, 0);
		final int[] bounds = Rasterizer.texBounds;
		final int spanU = bounds[1] - Rasterizer.texBounds[0];
		final int spanV = bounds[3] - Rasterizer.texBounds[2];
		final int u0 = (bounds[0] << 10) / Rasterizer.texWidth;
		final int du = (spanU << 10) / Rasterizer.texWidth;
		final int v0 = (Rasterizer.texHeight - bounds[3] << 10) / Rasterizer.texHeight;
		final int dv = (spanV << 10) / Rasterizer.texHeight * 3;
		int width = (spanU / 2 << 4) * scale / 65536;
		int lift = 0;
		// For kind 237 from a unit, the width moves into the last offsetVertex argument and the
		// sideways spread drops to 0.
		if (kind == 237 && link != 1)
		{
			lift = width;
			width = 0;
		}
		// The start corners spread a quarter of width each way and the end corners twice width, so
		// the strip widens toward the object.
		Rasterizer.offsetVertex(vb[0], startSide, startLift - width / 4, lift / 4 + startDepth);
		Rasterizer.offsetVertex(vb[1], startSide, startLift + width / 4, startDepth);
		Rasterizer.offsetVertex(vb[2], 0, width * 2, lift * 2 + endDepth);
		Rasterizer.offsetVertex(vb[3], 0, -width * 2, endDepth);
		final int scrollV = v0 - (App.elapsedTime * 3 & 0x3FF);
		vb[0].u = u0;
		vb[3].u = u0;
		vb[0].v = scrollV;
		vb[1].v = scrollV;
		vb[2].u = vb[1].u = u0 + du;
		vb[3].v = vb[2].v = scrollV + dv;
		Rasterizer.twoSided = false;
		Rasterizer.drawPolygon(Rasterizer.vertexBuffer, 4);
	}

	public static final void drawMapObject(final int index)
	{
		// Picks how an object is drawn from its kind, frame and linked unit, then calls the draw
		// helpers. Hidden objects (flag 0x10000) draw nothing, and kinds 241 and 237 go to
		// drawBeam. Flag 0x400000 adds 257 to the kind, which selects the tile range drawn as
		// quads in drawObject.
		int objFlags = objectFlags[index];
		if ((objFlags & 0x10000) != 0)
		{
			return;
		}
		int kind = objFlags & 0xFF;
		int ox = objectData[objectX + index];
		int oy = objectData[objectY + index];
		int oz = objectData[objectZ + index] << 4;
		int frame = (objFlags & 0xFF00) >> 8;
		short shade = objectData[objectShade + index];
		int scale = objectData[objectScale + index] << 10;
		int tint = 0;
		if ((objectFlags[index] & 0x400000) != 0)
		{
			kind += 257;
		}
		// With flag 0x80000 the frame byte is a frame count, and the shown frame advances every
		// 100 time units, offset by index: index 3 with 4 frames at time 250 shows frame (3 + 2) %
		// 4 = 1.
		if ((objFlags & 0x80000) != 0)
		{
			frame = (index + App.elapsedTime / 100) % frame;
		}
		if (kind != 241 && kind != 237)
		{
			// Kind 130 at the player's exact position moves 18 units along the facing direction
			// and drops by 512.
			if (kind == 130 && ox == Game.playerX && Game.playerY == oy)
			{
				ox += (Game.facingX >> 6) * 18;
				oy += (Game.facingY >> 6) * 18;
				oz -= 512;
				if (objectData[objectScale + index] != 64)
				{
					scale = 65536;
				}
			}
			Unit entity;
			UnitState brain;
			EntityType type;
			if (objectData[entityLink + index] != -1)
			{
				entity = GameWorld.entityPool[objectData[entityLink + index]];
				brain = entity.state;
				type = entity.kind;
			}
			else
			{
				entity = null;
				brain = null;
				type = null;
			}
			if (entity != null)
			{
				if (brain != null)
				{
					// The unit is queued with GameWorld.queueEntity only when nothing is paused,
					// loading or running scripts, alerts are on, and the unit and state flags
					// allow it.
					if (!alertsDisabled && GameWorld.activeScripts == 0 && GameWorld.paused == 0 && (entity.flags & 0x1050000) == 0 && (brain.flags & 8) == 0
							&& !GameState.paused && !GameWorld.mapLoading)
					{
						GameWorld.queueEntity(entity, true, true, true, false);
					}
					// Status bits set a colour tint, checked in the order 2, 8, 1, and the shade
					// is dropped; in selectPalette, 32 adds blue, 128 red and 64 green.
					final short status = brain.statusFlags;
					final int state = frame & 0xF0;
					if (0 != (status & 2))
					{
						tint = 32;
						shade = 0;
					}
					else if (0 != (status & 8))
					{
						tint = 128;
						shade = 0;
					}
					else if (0 != (status & 1))
					{
						tint = 64;
						shade = 0;
					}
					if ((tint & 4) == 0)
					{
						// States 96 and 144 fall back to frame 0 once nextActionTime has passed,
						// unless state flag 0x1000 is set, and the frame is written back into the
						// flag word.
						if ((brain.flags & 0x1000) == 0 && (state == 96 || state == 144) && App.elapsedTime > brain.nextActionTime)
						{
							brain.nextActionTime = 0;
							frame = 0;
						}
						objectFlags[index] = objFlags & ~0xFF00 | frame << 8;
					}
				}
				// Units of category 10, variant 3 with a timer step one frame every 200 time units
				// up to frame 3, then clear the timer.
				if (entity.kind.category == 10 && entity.kind.variant == 3 && entity.timer != 0)
				{
					if (App.elapsedTime > entity.timer)
					{
						frame++;
						entity.timer = App.elapsedTime + 200;
					}
					if (frame > 3)
					{
						entity.timer = 0;
						frame = 3;
					}
					objectFlags[index] = objFlags & ~0xFF00 | frame << 8;
				}
			}
			if ((objFlags & 0x400000) != 0)
			{
				drawTileWithDepth(ox, oy, oz, kind, frame, objFlags, shade, scale, tint);
				return;
			}
			if (brain != null)
			{
				if (brain != null && (0 != (brain.statusFlags & 8) || kind == 27 || kind == 28))
				{
					// The bubble steps through four frames of tile 234 every 256 time units,
					// offset by index so nearby objects differ; kind 28 uses frames 4-7.
					int bubble = (index * 1337 + App.elapsedTime) / 256 & 3;
					int bubbleScale = scale;
					int bubbleLift = 10;
					if (kind == 28)
					{
						bubble += 4;
					}
					if (entity.kind.category != 9 && (entity.flags & 0x20000) != 0)
					{
						if (entity.kind.variant == 10)
						{
							bubbleScale = 16384;
						}
					}
					else
					{
						bubbleScale = 32768;
						bubbleLift = 0;
					}
					if ((frame & 0xF0) == 128)
					{
						bubbleScale = 32768;
					}
					drawTileWithDepth(ox, oy, oz + (bubbleLift << 4), 234, bubble, 0, 3, bubbleScale, 0);
				}
				if (brain.mode == 4)
				{
					drawTileWithDepth(ox, oy, oz + 160, 255, 0, objFlags & ~0x40000, 0, scale, tint);
				}
				// In possession view the 0x2000 marker is drawn only when a unit is controlled and
				// this object is not that unit; outside that view it is drawn for any flagged
				// unit.
				if (0 != (brain.flags & 0x2000) && (!possessionView || Game.controlled != null && Game.controlled.getIndex() != index))
				{
					drawTileWithDepth(ox, oy, oz + 160, 253, 0, objectFlags[index] & ~0x20000, 0, scale, tint);
				}
				// The high nibble of frame is the animation state and the low nibble a sub-frame;
				// variants 10 and 9 map them to fixed frame numbers, with state 80 reading two
				// frames past state 64.
				if (type.variant == 10)
				{
					final int state = frame & 0xF0;
					final int sub = frame & 0xF;
					int extra = 0;
					switch (state)
					{
						case 0:
						case 16:
						case 32:
						case 48:
							drawTileWithDepth(ox, oy, oz, kind, sub, objFlags, shade, scale, tint);
							break;
						case 80:
							extra = 2;
							// fall through
						case 64:
							if (sub == 0)
							{
								drawTileWithDepth(ox, oy, oz, kind, 8 + extra, objFlags, shade, scale, tint);
							}
							else
							{
								drawTileWithDepth(ox, oy, oz, kind, 9 + extra, objFlags, shade, scale, tint);
							}
							break;
						case 96:
							drawTileWithDepth(ox, oy, oz, kind, 12, objFlags, shade, scale, tint);
							break;
						case 112:
							drawTileWithDepth(ox, oy, oz, kind, 13, objFlags, shade, scale, tint);
							break;
						case 128:
							oz -= 256;
							drawTileWithDepth(ox, oy, oz, kind, 14, objFlags, shade, scale, tint);
							drawTileWithDepth(ox, oy, oz, kind, 15 + sub, objFlags, shade, scale, tint);
							break;
						case 144:
							drawTileWithDepth(ox, oy, oz, kind, 17, objFlags, shade, scale, tint);
							break;
						default:
							break;
					}
					return;
				}
				if (type.variant == 9)
				{
					final int state = frame & 0xF0;
					int sub = frame & 0xF;
					int extra = 0;
					switch (state)
					{
						case 16:
						case 48:
							sub = 4;
							// fall through
						case 0:
						case 32:
							// Idle and walking states bob up 16 every other 1024 time units,
							// offset per object.
							drawTileWithDepth(ox, oy, oz + (((App.elapsedTime + index * 1337) / 1024 & 1) << 4), kind, sub, objFlags, shade, scale, tint);
							break;
						case 80:
							extra = 2;
							// fall through
						case 64:
							if (sub == 0)
							{
								drawTileWithDepth(ox, oy, oz, kind, 8 + extra, objFlags, shade, scale, tint);
								break;
							}
							drawTileWithDepth(ox, oy, oz, kind, 9 + extra, objFlags, shade, scale, tint);
							break;
						case 96:
							drawTileWithDepth(ox, oy, oz, kind, 12, objFlags, shade, scale, tint);
							break;
						case 112:
							drawTileWithDepth(ox, oy, oz, kind, 13, objFlags, shade, scale, tint);
							break;
						case 128:
							drawTileWithDepth(ox, oy, oz, kind, sub, objFlags, shade, scale, tint);
							break;
						case 144:
							drawTileWithDepth(ox, oy, oz, kind, 17, objFlags, shade, scale, tint);
							break;
						default:
							break;
					}
					return;
				}
				if (kind == 58)
				{
					drawSpecialCharacter(index, frame, ox, oy, oz, objFlags, shade, scale, tint);
					return;
				}
				drawCharacter(index, frame, ox, oy, oz, kind, objFlags, shade, scale, tint);
				return;
			}
			// XORing (frame & 1) << 17 toggles bit 0x20000, so drawObject mirrors odd frames.
			if (kind == 150)
			{
				objFlags ^= (frame & 1) << 17;
			}
			else if (kind == 136)
			{
				final int lift = 10 * scale / 65536;
				objFlags ^= (frame & 1) << 17;
				drawTileWithDepth(ox, oy, oz + (lift << 4), 193, 0, objFlags, 5, scale, tint);
			}
			else if (kind == 230)
			{
				drawTileWithDepth(ox, oy, oz + (32 * scale / 65536 << 4), 234, 4 + (App.elapsedTime / 250 & 3), 0, 4, scale * 3 >> 2, tint);
			}
			else
			{
				if ((kind == 127 || kind == 123) && frame == 2)
				{
					// Switches between frames 2 and 3 every 256 time units and flips the mirror
					// bit every 128.
					final int blink = App.elapsedTime / 128 & 3;
					drawTileWithDepth(ox, oy, oz, kind, frame + ((blink & 2) >> 1), objFlags ^ (blink & 1) << 17, shade, scale, tint);
					return;
				}
				if (kind == 209)
				{
					final int tick = App.elapsedTime / 100;
					// Toggles bits 0x20000 and 0x40000 from the time, flipping u and v in turn
					// every 100 time units.
					drawTileWithDepth(ox, oy, oz, kind, frame, objFlags | (tick & 1) << 17 | (tick & 2) << 17, shade, scale, tint);
					return;
				}
				if (kind == 203)
				{
					// Rising particles.
					for (int k = 0; k < 6; ++k)
					{
						// Six particles rise through a 96-step cycle, one step every 8 time units.
						// Each new cycle picks a fresh sideways offset, from -8 to 8 in steps of
						// 4, and a scale of 65536 divided by 3 to 6. The fog level passed as
						// paletteLevel is rise / 96, from 0 to 15, so a particle fades as it
						// rises.
						final int step = (App.elapsedTime + k * 1337) / 8;
						final int seed = step / 96 + k;
						int mix = seed * seed;
						final int dx = -8 + 4 * (mix % 5);
						mix += 3;
						final int dy = -8 + 4 * (mix % 5);
						final int rise = step % 96 << 4;
						final int fade = (step % 96 << 4) / 96;
						drawObject(ox + dx, oy + dy, oz + rise, kind, frame, objFlags, 3, 65536 / (3 + mix % 4), tint, fade);
					}
					return;
				}
				if (kind == 188)
				{
					// Tile 189 is the base, and tile 188 is drawn 36 scaled units above it.
					final int top = 36 * scale / 65536 << 4;
					drawTileWithDepth(ox, oy, oz, 189, frame, objFlags, shade, scale, tint);
					drawTileWithDepth(ox, oy, oz + top, 188, frame, objFlags, shade, scale, tint);
					return;
				}
				if (type != null && type.category == 3)
				{
					drawCharacter(index, frame, ox, oy, oz, kind, objFlags, shade, scale, tint);
					// Outside possession view, units with a timer get icon 254 drawn above them,
					// or 255 when the timer is 2.
					if (entity.timer != 0 && !possessionView)
					{
						int icon = 254;
						if (entity.timer == 2)
						{
							icon = 255;
						}
						drawTileWithDepth(ox, oy, oz + 160, icon, 0, objectFlags[index] & ~0x20000, 0, scale, tint);
					}
					return;
				}
				if (kind == 247)
				{
					// (elapsedTime & 0x100) << 9 equals 0x20000, so the frame flips every 256 time
					// units.
					drawTileWithDepth(ox, oy, oz, kind, frame, objFlags & ~0x20000 | (App.elapsedTime & 0x100) << 9, shade, scale, tint);
					return;
				}
			}
			drawTileWithDepth(ox, oy, oz, kind, frame, objFlags, shade, scale, tint);
			if (kind == 149 && frame == 0)
			{
				// Kind 149 at frame 0 adds frame 2 of itself 24 scaled units higher, with shade 5.
				drawTileWithDepth(ox, oy, oz + (24 * scale / 65536 << 4), 149, 2, objFlags, 5, scale, tint);
				return;
			}
			// Kind 131 with a unit draws up to two small copies of tile 122 at a fifth of full
			// scale (13107 of 65536): one when the timer is above 0 and another when it is above
			// 1. Each is offset along x or y by an amount mixed from index and position.
			if (kind == 131 && entity != null)
			{
				int alongX = 0;
				int alongY = 0;
				if ((objectFlags[index] & 0x3000000) != 0)
				{
					alongX = 1;
				}
				else
				{
					alongY = 1;
				}
				if (entity.timer > 0)
				{
					final int offset = ((byte)((index + 2) * ox + oy)) >> 4;
					drawTileWithDepth(ox + offset * alongX, oy + offset * alongY, oz - 80, 122, 0, objFlags, shade, 13107, tint);
				}
				if (entity.timer > 1)
				{
					final int offset = ((byte)((index + 2) * oy + ox)) >> 4;
					drawTileWithDepth(ox + offset * alongX, oy + offset * alongY, oz + 240, 122, 0, objFlags, shade, 13107, tint);
				}
			}
			return;
		}
		drawBeam(index);
	}

	private static final void renderScene()
	{
		// pendingObjects is emptied before the walk because queueSpanningObject fills it during
		// traversal and collectLeafObjects drains it while leaves are drawn.
		nodesVisited = 0;
		leavesVisited = 0;
		polygonCounter = 0;
		spanCounter = 0;
		objectsVisited = 0;
		spriteCounter = 0;
		traverseTime = App.elapsedMillis();
		visibleLeafCount = 0;
		pendingObjectCount = 0;
		if (!skipTraverse)
		{
			traverseNode((short)0);
		}
		traverseTime = App.elapsedMillis() - traverseTime;
		DebugSpanDrawer.beginFrame();
		// Leaves were collected front to back; draw them back to front.
		for (int k = visibleLeafCount - 1; k >= 0; --k)
		{
			drawLeafFaces(visibleLeaves[k]);
			// The sorted list restarts for each leaf; objects sort only against others in the same
			// leaf, and the leaf order handles the rest.
			sortedHead = -1;
			collectLeafObjects(visibleLeaves[k]);
			if (!skipObjects)
			{
				for (short o = sortedHead; o != -1; o = objectData[sortNext + o])
				{
					objectsVisited++;
					drawMapObject(o);
				}
			}
		}
	}

	public static final void finishFogTransition()
	{
		// Jumps a running fog transition to its end values, and does nothing when no transition
		// runs.
		if (fogTransitionDuration != 0)
		{
			fogTransitionStart = 0;
			fogTransitionDuration = 0;
			Rasterizer.fogStart = fogToStart;
			Rasterizer.fogRange = fogToRange;
		}
	}

	public static final void setFog(final int start, final int end, final int duration)
	{
		// The current rasterizer fog becomes the start of the transition. start and end are
		// shifted left by 4 and the range is end - start, so setFog(100, 300, 0) gives fogStart
		// 1600 and fogRange 3200; an empty range becomes 1. A zero duration applies the values at
		// once; otherwise render interpolates them.
		fogFromStart = Rasterizer.fogStart;
		fogFromRange = Rasterizer.fogRange;
		fogToStart = start << 4;
		fogToRange = end - start << 4;
		if (fogToRange == 0)
		{
			fogToRange = 1;
		}
		if (duration != 0)
		{
			fogTransitionStart = App.elapsedTime;
			fogTransitionDuration = duration;
			return;
		}
		fogTransitionStart = 0;
		fogTransitionDuration = 0;
		Rasterizer.fogStart = fogToStart;
		Rasterizer.fogRange = fogToRange;
	}

	// Blends every colour of tintSource towards tintAdd into tintTarget.
	public static final void tintPalette()
	{
		// Each colour is scaled by tintScale / 256, with red and blue in one multiply and alpha
		// and green in another, then tintAdd is added and the result masked with 0xFEFEFE.
		// Example: 0x808080 with tintScale 128 and tintAdd 0x202020 gives 0x606060. The first loop
		// works four colours at a time from the end of the array, and the second does the
		// remaining zero to three.
		final int add = tintAdd;
		final int mul = tintScale;
		final int[] source = tintSource;
		final int[] target = tintTarget;
		int length = source.length;
		while (length >= 4)
		{
			length--;
			final int c0 = source[length];
			target[length] = ((((c0 & ~0xFF00FF) >> 8) * mul & ~0xFF00FF) | (c0 & 0xFF00FF) * mul >> 8 & 0xFF00FF) + add & 0xFEFEFE;
			length--;
			final int c1 = source[length];
			target[length] = ((((c1 & ~0xFF00FF) >> 8) * mul & ~0xFF00FF) | (c1 & 0xFF00FF) * mul >> 8 & 0xFF00FF) + add & 0xFEFEFE;
			length--;
			final int c2 = source[length];
			target[length] = ((((c2 & ~0xFF00FF) >> 8) * mul & ~0xFF00FF) | (c2 & 0xFF00FF) * mul >> 8 & 0xFF00FF) + add & 0xFEFEFE;
			length--;
			final int c3 = source[length];
			target[length] = ((((c3 & ~0xFF00FF) >> 8) * mul & ~0xFF00FF) | (c3 & 0xFF00FF) * mul >> 8 & 0xFF00FF) + add & 0xFEFEFE;
		}
		while (--length >= 0)
		{
			final int c = source[length];
			target[length] = ((((c & ~0xFF00FF) >> 8) * mul & ~0xFF00FF) | (c & 0xFF00FF) * mul >> 8 & 0xFF00FF) + add & 0xFEFEFE;
		}
	}

	public static final void tintTile(final int tile, final int frame, final int color)
	{
		// Rewrites fog levels 1-15 of one frame's palette from its level 0, blending toward
		// color's RGB. The blend amount grows with the level and scales with color's alpha byte:
		// level 15 at alpha 255 blends 239 of 256. An alpha of 0 copies level 0 into every level
		// with each channel's low bit cleared. A slot whose palette is not loaded is left alone.
		final int alpha = (color & ~0xFFFFFF) >> 24 & 0xFF;
		final int slot = tileIndex[tile] + frame;
		if ((tileFlagsA[slot] & 0x4000) != 0)
		{
			final int[][] levels = tilePalettes[tileFlagsA[slot] & 0x3FFF];
			tintSource = levels[0];
			for (int level = 1; level < 16; ++level)
			{
				final int amount = (level << 8) / 16 * alpha >> 8;
				tintAdd = ((color & ~0xFF00FF) >> 8) * amount & ~0xFF00FF;
				tintAdd |= (color & 0xFF00FF) * amount >> 8 & 0xFF00FF;
				tintScale = 256 - amount;
				tintTarget = levels[level];
				tintPalette();
			}
		}
	}

	public static final void applyFogColor(final int color)
	{
		// An alpha byte of 0 turns fog off, with start 32752 and range 1, and leaves the palettes
		// as they are. Otherwise every loaded tile palette and the sky palette get levels 1-15
		// blended toward the fog colour, as in tintTile.
		Rasterizer.fogColor = color;
		if ((color & ~0xFFFFFF) == 0)
		{
			Rasterizer.fogStart = 32752;
			Rasterizer.fogRange = 1;
			return;
		}
		final int alpha = (color & ~0xFFFFFF) >> 24 & 0xFF;
		final int[][][] palettes = tilePalettes;
		for (int level = 1; level < 16; ++level)
		{
			final int amount = (level << 8) / 16 * alpha >> 8;
			tintAdd = (((Rasterizer.fogColor & ~0xFF00FF) >> 8) * amount & ~0xFF00FF) | (Rasterizer.fogColor & 0xFF00FF) * amount >> 8 & 0xFF00FF;
			tintScale = 256 - amount;
			for (int p = 0; p < palettes.length; ++p)
			{
				if (palettes[p][0] != null)
				{
					tintSource = palettes[p][0];
					tintTarget = palettes[p][level];
					tintPalette();
				}
			}
			tintSource = skyPalettes[0];
			tintTarget = skyPalettes[level];
			tintPalette();
		}
		// Some frames are then rebuilt on their own. Tile 203 blends fully to black, and tile 234
		// blends toward the fog colour at 180/256 of its alpha. The frames given only RGB have
		// alpha 0, so their levels copy level 0 and fog leaves them unchanged.
		tintTile(203, 0, -16777216);
		final int skyAlpha = alpha * 180 >> 8 & 0xFF;
		tintTile(234, 0, skyAlpha << 24 | Rasterizer.fogColor & 0xFFFFFF);
		final int rgb = Rasterizer.fogColor & 0xFFFFFF;
		tintTile(212, 0, rgb);
		tintTile(151, 0, rgb);
		tintTile(15, 3, rgb);
		tintTile(237, 0, rgb);
		tintTile(14, 3, rgb);
		tintTile(5, 3, rgb);
	}

	public static final void selectPalette(final int[] base, int shadeMode, final int tint)
	{
		// Sets the palette the rasterizer uses for the next draw. A tint takes precedence over
		// shading: bit 4 makes the palette grey, the 0x1E8 bits add a colour, and failing both a
		// non-zero shadeMode darkens it. Each of these writes scratchPalettes[0] and points
		// paletteLevels at scratchPalettes; with no tint or shade, base is used as given.
		final int[] scratch = Rasterizer.scratchPalettes[0];
		Rasterizer.palette = base;
		if ((tint & 4) != 0)
		{
			// Greyscale.
			for (int k = 0; k < base.length; ++k)
			{
				final int c = base[k];
				// Grey is the plain average of the three channels, so 0x306090 becomes 0x606060.
				final int grey = ((c & 0xFF) + (c >> 8 & 0xFF) + (c >> 16 & 0xFF)) / 3;
				scratch[k] = grey << 16 | grey << 8 | grey;
			}
			Rasterizer.paletteLevels = Rasterizer.scratchPalettes;
			Rasterizer.palette = scratch;
		}
		else if ((tint & 0x1E8) != 0)
		{
			int add = 0;
			// The switch matches one bit at a time, so a value with several of these bits set
			// still takes this branch but adds nothing.
			switch (tint & 0x1E8)
			{
				case 8:
					add = 4210752;
					break;
				case 32:
					add = 64;
					break;
				case 64:
					add = 16384;
					break;
				case 128:
					add = 4194304;
					break;
				case 256:
					add = 8388608;
					break;
				default:
					break;
			}
			// Saturating add per channel.
			for (int k = 0; k < base.length; ++k)
			{
				// Masking with 0xFEFEFE lets each channel's overflow land in the bit just above
				// it. Those carry bits are removed and turned into 0xFE for their channel.
				// Example: a channel of 0xF0 plus 0x40 gives 0x130, so it saturates at 0xFE.
				final int sum = (base[k] & 0xFEFEFE) + add;
				final int carry = sum & 0x1010100;
				scratch[k] = sum ^ carry | carry - (carry >> 7);
			}
			Rasterizer.paletteLevels = Rasterizer.scratchPalettes;
			Rasterizer.palette = scratch;
		}
		else if (shadeMode != 0)
		{
			Rasterizer.paletteLevels = Rasterizer.scratchPalettes;
			Rasterizer.palette = scratch;
			final int mask;
			final int shift;
			// Shade modes darken by mask and shift: modes 1 and 6 keep a quarter, mode 5 and the
			// default keep half, mode 3 copies with each channel's low bit cleared, and mode 4
			// keeps three quarters. Modes 3 to 6 leave the rasterizer in shade mode 3.
			switch (shadeMode)
			{
				case 1:
					mask = 16579836;
					shift = 2;
					break;
				case 3:
					mask = 16711422;
					shift = 0;
					shadeMode = 3;
					break;
				case 4:
					for (int k = 0; k < base.length; ++k)
					{
						scratch[k] = ((base[k] & 0xFCFCFC) >> 1) + ((base[k] & 0xF8F8F8) >> 2);
					}
					Rasterizer.shadeMode = 3;
					return;
				case 5:
					mask = 16579836;
					shift = 1;
					shadeMode = 3;
					break;
				case 6:
					mask = 16316664;
					shift = 2;
					shadeMode = 3;
					break;
				default:
					mask = 16579836;
					shift = 1;
					break;
			}
			for (int k = 0; k < base.length; ++k)
			{
				scratch[k] = (base[k] & mask) >> shift;
			}
		}
		Rasterizer.shadeMode = shadeMode;
	}

	public static final int[][] getBounds(final int tile, final int frameA, final int frameB, final int frameC)
	{
		// Returns the bounds of three frames of one tile, recentred so that 0 is the middle of a
		// 64-wide frame. Entries 0 and 1 are bounds bytes 0 and 1 minus 32; entries 2 and 3 are
		// bytes 3 and 2 mirrored, as 32 minus the byte. The arrays are shared and overwritten by
		// the next call.
		final short start = tileIndex[tile];
		boundsIndices[0] = frameA + start << 2;
		boundsIndices[1] = frameB + start << 2;
		boundsIndices[2] = frameC + start << 2;
		for (int k = 0; k < 3; ++k)
		{
			boundsResult[k][0] = (tileBounds[boundsIndices[k] + 0] & 0xFF) * 64 / 64 - 32;
			boundsResult[k][1] = (tileBounds[boundsIndices[k] + 1] & 0xFF) * 64 / 64 - 32;
			boundsResult[k][2] = (64 - (tileBounds[boundsIndices[k] + 3] & 0xFF)) * 64 / 64 - 32;
			boundsResult[k][3] = (64 - (tileBounds[boundsIndices[k] + 2] & 0xFF)) * 64 / 64 - 32;
		}
		return boundsResult;
	}

	public static final int[] getPalette(final int tile, final int frame, final int unused)
	{
		// Returns fog level 0 of the frame's palette; the index relies on loadTiles having
		// rewritten the slot's entry.
		final int slot = tileIndex[tile] + frame;
		return tilePalettes[tileFlagsA[slot] & 0x3FFF][0];
	}

	public static final void setupDrawState(final int tile, final int frame, int shadeMode, final int tint)
	{
		// Points the rasterizer at one frame's texels, fog levels, bounds and size before a draw,
		// and picks the span drawer. Tiles below 257 use the plain surface drawer, except 175,
		// 197, 162 and frame 0 of 158; the rest use the masked sprite drawer. Render flag 0x20
		// replaces either one with the debug drawer.
		final short[] index = tileIndex;
		final short[] flagsA = tileFlagsA;
		final short[] flagsB = tileFlagsB;
		final int[][][] palettes = tilePalettes;
		final byte[][] texels = tileTexels;
		final int slot = index[tile] + frame;
		if ((renderFlags & 0x10) == 0)
		{
			shadeMode = 9;
		}
		if (tile < 257 && tile != 175 && tile != 197 && tile != 162 && (tile != 158 || frame != 0))
		{
			Rasterizer.spanDrawer = surfaceDrawer;
		}
		else
		{
			Rasterizer.spanDrawer = spriteDrawer;
		}
		if ((renderFlags & 0x20) != 0)
		{
			Rasterizer.spanDrawer = debugDrawer;
		}
		Rasterizer.shadeMode = shadeMode;
		final int heightBits;
		final int widthBits;
		// Tile 301 is the sky: it takes the sky texels and palettes at 128 by 128 and keeps the
		// texBounds of the previous call.
		if (tile == 301)
		{
			Rasterizer.texels = tileShadeMap;
			Rasterizer.paletteLevels = skyPalettes;
			heightBits = 7;
			widthBits = 7;
			skyActive = true;
		}
		else
		{
			Rasterizer.texels = texels[flagsB[slot] & 0x3FFF];
			Rasterizer.paletteLevels = palettes[flagsA[slot] & 0x3FFF];
			final byte size = tileSizes[slot];
			widthBits = size >> 4 & 0xF;
			heightBits = size & 0xF;
			Rasterizer.texBounds[0] = tileBounds[(slot << 2) + 0] & 0xFF;
			Rasterizer.texBounds[1] = tileBounds[(slot << 2) + 1] & 0xFF;
			Rasterizer.texBounds[2] = tileBounds[(slot << 2) + 2] & 0xFF;
			Rasterizer.texBounds[3] = tileBounds[(slot << 2) + 3] & 0xFF;
			skyActive = false;
		}
		// The texture shifts follow from the size: widthBits 6 and heightBits 5 give texWidth 64,
		// texHeight 32, texShiftU 20, texShiftV 15, texMaskU 63 and texMaxRow 1984.
		Rasterizer.texWidth = 1 << widthBits;
		Rasterizer.texShiftU = 26 - widthBits;
		Rasterizer.texMaskU = Rasterizer.texWidth - 1;
		Rasterizer.texHeight = 1 << heightBits;
		Rasterizer.texShiftV = 26 - (heightBits + widthBits);
		Rasterizer.texMaxRow = (Rasterizer.texHeight - 1) * Rasterizer.texWidth;
	}

	public static final void drawSky(final int offsetU, final int offsetV)
	{
		// Fills the whole view rectangle from the 128 by 128 sky texture, at the fog level for
		// depth 1 << 28, without the 3D transform. u steps by 128 per pixel and is read as tu >>
		// 8, so each texel covers two pixels, wrapping at 128 columns. v steps by 16384 per row,
		// and v >> 8 masked with 0x3F80 moves half a texel row per screen row, wrapping at 128
		// rows. The starting v works out to offsetV + viewTop * 16384, matching the per-row step.
		Rasterizer.paletteLevels = skyPalettes;
		final byte[] texels = tileShadeMap;
		final int[] palette = Rasterizer.paletteForDepth(268435456);
		final int[] frame = Rasterizer.frameBuffer;
		int row = Rasterizer.viewTop;
		int v = offsetV + ((Rasterizer.viewTop << 3) * 128 / 256 * 128 << 5);
		while (row < Rasterizer.viewBottom)
		{
			int count = Rasterizer.viewRight - Rasterizer.viewLeft;
			int pos = row * Rasterizer.scanline + Rasterizer.viewLeft;
			int tu = offsetU;
			final int vRow = v >> 8 & 0x3F80;
			while (--count >= 0)
			{
				frame[pos] = palette[texels[vRow | tu >> 8 & 0x7F] & 0xFF];
				pos++;
				tu += 128;
			}
			row++;
			v += 16384;
		}
	}

	public static final void render(int x, int y, int z, final int yawInput, final int pitchInput, final int projection, int focal)
	{
		// Builds the camera for one frame from a position in camera units and a yaw and pitch of
		// 1024 steps per turn, adds wobble, glide, shake and pull-back, clears the view or draws
		// the sky, then draws the scene. The sky offsets follow yaw and pitch. The vertical one is
		// stretched by 3/2 around skyRange and clamped to 0..skyRange, where skyRange is (256 -
		// screenHeight) * 8, which is 448 for a height of 200.
		int yaw = yawInput & 0x3FF;
		int pitch = pitchInput & 0x3FF;
		final int skyRange = 256 - screenHeight << 3;
		final int skyPitch = 1024 - pitch + 768 & 0x1FF;
		skyOffsetU = (1024 - yaw & 0x3FF) * 256 * 2 / 1024 << 3;
		skyOffsetV = skyPitch * skyRange / 512;
		skyOffsetV = (skyOffsetV - skyRange) * 3 / 2 + skyRange;
		skyOffsetV = Math.min(Math.max(skyOffsetV, 0), skyRange);
		frameStart = App.elapsedMillis();
		// aspect is focal times viewHeight / viewWidth, worked out in fixed point with 14 fraction
		// bits: focal 256 with a 240 by 160 view gives a ratio of 24576 and an aspect of 170.
		int aspect = (focal << 14) / ((Rasterizer.viewWidth << 14) / Rasterizer.viewHeight);
		int sway = 0;
		int wobbleLevel = Math.max(GameState.actionData[33], GameState.actionData[34]);
		// A new wobble level blends in from the old one over 2048 time units, and wobble then maps
		// level 30 to 256. Game state 18 or view mode 1 switch it off.
		if (wobbleLevel != currentWobble)
		{
			previousWobble = currentWobble;
			currentWobble = wobbleLevel;
			wobbleChangeTime = App.elapsedTime;
		}
		if (currentWobble != previousWobble && wobbleChangeTime + 2048 > App.elapsedTime)
		{
			final int t = (App.elapsedTime - wobbleChangeTime << 16) / 2048;
			wobbleLevel = previousWobble + ((currentWobble - previousWobble) * t >> 16);
		}
		int wobble = (wobbleLevel << 8) / 30;
		if (Game.state == 18 || Game.viewMode == 1)
		{
			wobble = 0;
		}
		// A frozen world sways with a fixed strength of 8; otherwise the sway follows wobble. The
		// sway perturbs focal and aspect with sines of the time.
		if (GameWorld.isFrozen())
		{
			sway = 8;
		}
		else if (wobble != 0)
		{
			sway = 8 * wobble >> 8;
		}
		if (sway != 0)
		{
			focal = focal - sway + (sway * sineTable[App.elapsedTime / 2 & 0x3FF] >> 16);
			aspect = aspect - sway + (sway * sineTable[App.elapsedTime / 2 + 256 & 0x3FF] >> 16);
		}
		// The glide weight follows the cosine of a quarter-turn ramp over glideDuration: it is
		// strongest at glideStart and zero at the end, so the camera starts toward the glide point
		// and eases back to the given position.
		if (App.elapsedTime < glideStart + glideDuration)
		{
			final int t = (App.elapsedTime - glideStart << 16) / (glideDuration << 8);
			final int blend = sineTable[t + 256 & 0x3FF] >> 8;
			x += blend * (glideX - x << 8) >> 16;
			y += blend * (glideY - y << 8) >> 16;
			z += blend * (glideZ - z << 8) >> 16;
		}
		// Wobble shakes x, y, z and yaw with four sines at different speeds, each scaled by
		// wobble.
		if (wobble != 0)
		{
			final int time = App.elapsedTime;
			final int sx = (sineTable[time * 5 / 8 & 0x3FF] >> 8) * wobble >> 8;
			final int sy = (sineTable[time * 4 / 8 + 256 & 0x3FF] >> 8) * wobble >> 8;
			final int sz = (sineTable[time * 6 / 8 & 0x3FF] >> 8) * wobble >> 8;
			final int sa = (sineTable[time * 3 / 8 & 0x3FF] >> 8) * wobble >> 8;
			x += sx * 12288 >> 16;
			y += sy * 12288 >> 16;
			z += sz * 8192 >> 16;
			yaw += sa * 2048 >> 16;
		}
		// Until Game.shakeUntil, a shake moves the camera along the yaw direction by shakeStrength
		// and raises it by shakeLift.
		if (App.elapsedTime < Game.shakeUntil)
		{
			final int s = sineTable[yaw + 256 & 0x3FF];
			final int c = sineTable[yaw + 256 + 256 & 0x3FF];
			x += (Game.shakeStrength << 4) * c >> 16;
			y += (Game.shakeStrength << 4) * -s >> 16;
			z += Game.shakeLift << 4;
		}
		viewSin = sineTable[yaw & 0x3FF];
		viewCos = sineTable[yaw + 256 & 0x3FF];
		// side is a quarter turn from yaw. sideX and sideY are its direction shifted down by 10,
		// for the n * sideX >> 6 sideways steps used in the character drawing.
		final int side = yaw - 256 & 0x3FF;
		sideX = sineTable[side + 256 & 0x3FF] >> 10;
		sideY = -sineTable[side & 0x3FF] >> 10;
		// Unless flatCamera is set, the camera pulls back along the view direction by 144 scaled
		// by the view cosine and sine.
		if (!flatCamera)
		{
			x -= 144 * viewCos >> 16;
			y += 144 * viewSin >> 16;
		}
		// In possession view of a unit of category 2 or 3, the camera sits at that unit's object,
		// 4 units above its z and a little back along the view, with pitch 0.
		if (possessionView && Game.controlled != null && (Game.controlled.kind.category == 3 || Game.controlled.kind.category == 2))
		{
			final int source = Game.controlled.getIndex();
			x = (objectData[objectX + source] << 4) + (-viewCos * 32 >> 12);
			y = (objectData[objectY + source] << 4) + (viewSin * 32 >> 12);
			z = objectData[objectZ + source] + 4 << 4;
			pitch = 0;
		}
		cameraX = x;
		cameraY = y;
		cameraZ = z;
		viewAngle = yaw;
		Rasterizer.setCamera(cameraX, cameraY, cameraZ, yaw, pitch, projection, focal, aspect);
		// Fog transitions interpolate linearly with 16 fraction bits and snap to the end values
		// once the duration has passed.
		if (fogTransitionDuration != 0)
		{
			if (App.elapsedTime < fogTransitionStart + fogTransitionDuration)
			{
				final int t = (App.elapsedTime - fogTransitionStart << 16) / fogTransitionDuration;
				Rasterizer.fogStart = fogFromStart + ((fogToStart - fogFromStart) * t >> 16);
				Rasterizer.fogRange = fogFromRange + ((fogToRange - fogFromRange) * t >> 16);
				if (Rasterizer.fogRange == 0)
				{
					Rasterizer.fogRange = 1;
				}
			}
			else
			{
				fogTransitionDuration = 0;
				Rasterizer.fogStart = fogToStart;
				Rasterizer.fogRange = fogToRange;
			}
		}
		final int[] occlusion = Rasterizer.occlusionBuffer;
		// The occlusion buffer is emptied, every entry set to Integer.MAX_VALUE, before the
		// traversal adds occluders.
		for (int k = 0; k < occlusion.length; ++k)
		{
			occlusion[k] = Integer.MAX_VALUE;
		}
		clearTime = App.elapsedMillis();
		// Render flag 0x20 clears the view to a fixed colour. Otherwise the sky is drawn when its
		// texels are loaded and statRecord[5] is non-zero; failing that, the view clears to the
		// fog colour when fog is on (range above 1) and to black when it is off.
		if ((renderFlags & 0x20) != 0)
		{
			Rasterizer.clear(-65281);
		}
		else if (null != tileShadeMap && GameWorld.statRecord[5] != 0 && (renderFlags & 0x20) == 0)
		{
			drawSky(skyOffsetU << 5, skyOffsetV * 128 << 5);
		}
		else
		{
			int color = 0;
			if (Rasterizer.fogRange > 1)
			{
				color = Rasterizer.fogColor;
			}
			Rasterizer.clear(color);
		}
		clearTime = App.elapsedMillis() - clearTime;
		renderScene();
		frameTime = App.elapsedMillis() - frameStart;
		needsRedraw = false;
	}

	public static final void unlinkObject(final int index)
	{
		unlinkObjectAt(index, objectData[objectX + index], objectData[objectY + index]);
	}

	public static final void unlinkObjectAt(final int index, final int x, final int y)
	{
		// Removes the object from its node's bucket list, either as the head or through its
		// predecessor; an object whose objectLeaf is -1 is left as it is.
		if (objectData[objectLeaf + index] != -1)
		{
			final short leaf = objectData[objectLeaf + index];
			if (nodeObjects[leaf] == index)
			{
				nodeObjects[leaf] = objectData[bucketNext + index];
				return;
			}
			short prev;
			for (prev = nodeObjects[leaf]; prev != -1 && objectData[bucketNext + prev] != index; prev = objectData[bucketNext + prev])
			{
			}
			if (prev != -1)
			{
				objectData[bucketNext + prev] = objectData[bucketNext + index];
			}
		}
	}

	public static final void relinkObject(final int index)
	{
		relinkObjectAt(index, objectData[objectX + index] << 4, objectData[objectY + index] << 4, objectData[objectZ + index] << 4);
	}

	public static final void relinkObjectAt(final int index, final int x, final int y, final int z)
	{
		// Takes the object out of its current bucket, as unlinkObjectAt does. It then files the
		// object at the node findLeaf returns for x, y and z in camera units, as the new head of
		// that bucket. When findLeaf returns -1 the object is in no bucket, and renderScene does
		// not reach it.
		if (objectData[objectLeaf + index] != -1)
		{
			final short leaf = objectData[objectLeaf + index];
			if (nodeObjects[leaf] == index)
			{
				nodeObjects[leaf] = objectData[bucketNext + index];
			}
			else
			{
				short prev;
				for (prev = nodeObjects[leaf]; prev != -1 && objectData[bucketNext + prev] != index; prev = objectData[bucketNext + prev])
				{
				}
				if (prev != -1)
				{
					objectData[bucketNext + prev] = objectData[bucketNext + index];
				}
			}
		}
		final short leaf = findLeaf(x, y, z, objectFlags[index]);
		objectData[objectLeaf + index] = leaf;
		if (leaf != -1)
		{
			objectData[bucketNext + index] = nodeObjects[leaf];
			nodeObjects[leaf] = (short)index;
		}
	}

	// Finds the node an object belongs to; objects lying on a splitting plane stay with that node.
	private static final short findLeaf(final int px, final int py, final int pz, final int objFlags)
	{
		// Walks down from the root by the sign of planeDistance. An object with any 0xF000000 bit
		// that lies exactly on a plane goes to the front child when a 0x9000000 bit is set, and to
		// the back child otherwise. Other objects closer than 128 to a plane stay at that inner
		// node, except kinds 170, 241 and 237 (counted after the 257 shift for flag 0x400000),
		// which keep descending. A leaf is returned only when the point lies inside its bounds
		// scaled by 128; otherwise the result is -1.
		short node = 0;
		int distance = nodeDistance[0] & 0xFFFF;
		final int split = (objFlags & 0xF000000) != 0 ? 1 : 0;
		int kind = objFlags & 0xFF;
		if ((objFlags & 0x400000) != 0)
		{
			kind += 257;
		}
		final int large = kind != 170 && kind != 241 && kind != 237 ? 0 : 1;
		for (; distance != 65535; distance = nodeDistance[node] & 0xFFFF)
		{
			final int side = planeDistance(node, px, py, pz);
			if (side == 0 && split != 0)
			{
				if ((objFlags & 0x9000000) != 0)
				{
					node = nodeFront[node];
				}
				else
				{
					node = nodeBack[node];
				}
			}
			else
			{
				if (large == 0 && side > -128 && side < 128)
				{
					return node;
				}
				if (side > 0)
				{
					node = nodeFront[node];
				}
				else
				{
					node = nodeBack[node];
				}
			}
		}
		final int minX = (nodeBoundsX[(node << 1) + 0] & 0xFF) << 7;
		final int minY = (nodeBoundsY[(node << 1) + 0] & 0xFF) << 7;
		final int maxX = (nodeBoundsX[(node << 1) + 1] & 0xFF) << 7;
		final int maxY = (nodeBoundsY[(node << 1) + 1] & 0xFF) << 7;
		if (px >= minX && py >= minY && px <= maxX && py <= maxY)
		{
			return node;
		}
		return -1;
	}

	public static final int heightAt(final int x, final int y)
	{
		// The grid wraps every 2048 units and has 64-unit cells, so x = 130, y = 70 reads entry 1
		// * 32 + 2 = 34; the signed byte is then multiplied by 8. With no map loaded the height is
		// 0.
		if (heightMap == null)
		{
			return 0;
		}
		return heightMap[((y & 0x7FF) >> 6) * 32 + ((x & 0x7FF) >> 6)] << 3;
	}

	public static final boolean isCellVisible(final int cellX, final int cellY)
	{
		// Tests one 64-unit map cell, given in cell coordinates, with the strict occlusion test in
		// camera units.
		final int px = cellX << 6;
		final int py = cellY << 6;
		if (!isBoxOccluded(px << 4, py << 4, px + 64 << 4, py + 64 << 4, true))
		{
			return true;
		}
		return false;
	}

	public static final void prepareObjects()
	{
		// Must run after loadMap has read the objects and heightMap. Sets each map object on the
		// ground, picks its shade from its kind and files it with relinkObject, then initialises
		// the 48 effect slots and 16 spare slots that follow and records their indices.
		final int[] flags = objectFlags;
		final short[] data = objectData;
		int k;
		for (k = 0; k < objectCount; k++)
		{
			// Fixed objects start at height 32, so they end up 32 above the ground; dynamic
			// objects start from the file height and lose 32 here.
			data[objectZ + k] += heightAt(data[objectX + k], data[objectY + k]);
			if (k >= fixedObjectCount)
			{
				data[objectZ + k] -= 32;
			}
			int kind = flags[k] & 0xFF;
			if ((objectFlags[k] & 0x400000) != 0)
			{
				kind += 257;
			}
			// Shade by kind: 479 uses 1; 176, 208, 206, 234, 130 and 242 use 3; 212 uses 7; 161
			// and 210 use 2; 150 keeps its shade but is drawn at half scale and 16 higher; all
			// others use 0, and kind 200 also gets flag 0x40000, which flips its v.
			if (kind == 479)
			{
				data[objectShade + k] = 1;
			}
			else if (kind != 176 && kind != 208 && kind != 206 && kind != 234 && kind != 130 && kind != 242)
			{
				if (kind == 212)
				{
					data[objectShade + k] = 7;
				}
				else if (kind != 161 && kind != 210)
				{
					if (kind == 150)
					{
						data[objectScale + k] = 32;
						data[objectZ + k] += 16;
					}
					else
					{
						data[objectShade + k] = 0;
						if (kind == 200)
						{
							flags[k] |= 0x40000;
						}
					}
				}
				else
				{
					data[objectShade + k] = 2;
				}
			}
			else
			{
				data[objectShade + k] = 3;
			}
			relinkObject(k);
		}
		// The spare slots start in no bucket (leaf -1), with no links, full scale and height 32;
		// extraStart is the first of the 16 spare unit slots.
		for (int slot = 0; slot < 48; slot++)
		{
			effectObjects[slot] = k;
			data[objectLeaf + k] = -1;
			flags[k] = 0;
			data[bucketNext + k] = -1;
			data[sortNext + k] = -1;
			data[entityLink + k] = -1;
			data[objectShade + k] = 0;
			data[objectScale + k] = 64;
			data[objectY + k] = 0;
			data[objectX + k] = 0;
			data[objectZ + k] = 32;
			k++;
		}
		extraStart = k;
		for (int slot = 0; slot < 16; slot++)
		{
			spareUnitObjects[slot] = k;
			data[objectLeaf + k] = -1;
			flags[k] = 0;
			data[bucketNext + k] = -1;
			data[sortNext + k] = -1;
			data[entityLink + k] = -1;
			data[objectShade + k] = 0;
			data[objectScale + k] = 64;
			data[objectY + k] = 0;
			data[objectX + k] = 0;
			data[objectZ + k] = 32;
			k++;
		}
	}

	public static final boolean isFading()
	{
		if (fadeFlags != 0)
		{
			return true;
		}
		return false;
	}

	public static final int getFadeFlags()
	{
		return fadeFlags;
	}

	public static final void startFade(final int duration, final int flags)
	{
		fadeStart = App.elapsedMillis();
		fadeDuration = duration;
		fadeFlags = flags;
	}

	public static final void stopFade()
	{
		fadeFlags = 0;
		fadeStart = -1;
	}

	public static final boolean updateFade()
	{
		// Advances a fade started by startFade and darkens the view to match. From 50 ms before
		// the end the fade counts as finished: flag 4 loads MenuScreen.pendingLevel, 8 shows a
		// confirm screen and 0x20 switches to state 14, each returning false. Flag 2 ends the fade
		// and flag 1 stays fully black, both returning true.
		int elapsed = App.elapsedMillis() - fadeStart;
		if (elapsed >= fadeDuration - 50)
		{
			elapsed = fadeDuration;
			if ((fadeFlags & 4) != 0)
			{
				fadeFlags &= ~0x1C;
				Game.loadLevel(MenuScreen.pendingLevel, false);
				return false;
			}
			if ((fadeFlags & 8) != 0)
			{
				fadeFlags &= ~0x1C;
				Game.showConfirm(51, (short)5, (short)188);
				return false;
			}
			if ((fadeFlags & 0x20) != 0)
			{
				stopFade();
				Game.setState(14);
				return false;
			}
			if ((fadeFlags & 2) != 0)
			{
				stopFade();
				return true;
			}
			if ((fadeFlags & 1) != 0)
			{
				darken(255);
				return true;
			}
		}
		// level is about 255 * elapsed / duration: at 500 of 1000 ms the middle term is 128 and
		// level is 127. Flag 2 runs the fade backwards.
		int level = 65280 * ((elapsed << 16) / (fadeDuration << 8)) >> 16;
		if ((fadeFlags & 2) != 0)
		{
			level = 255 - level;
		}
		darken(level);
		return true;
	}

	public static final void blit(final Canvas surface)
	{
		// Draws a black one-pixel frame around the view, then copies the view rectangle of the
		// frame buffer, with a row stride of screenWidth, to the canvas at the HUD rectangle's
		// offset, and records the time taken in blitTime.
		blitTime = App.elapsedMillis();
		final int left = Rasterizer.viewLeft;
		final int top = Rasterizer.viewTop;
		final int width = Rasterizer.viewWidth;
		final int height = Rasterizer.viewHeight;
		surface.setColor(0);
		surface.drawRect(Game.hudRect[0] + left - 1, Game.hudRect[1] + top - 1, width + 2 - 1, height + 2 - 1);
		surface.drawPixels(Rasterizer.frameBuffer, top * screenWidth + left, screenWidth, Game.hudRect[0] + left, Game.hudRect[1] + top, width, height, false);
		blitTime = App.elapsedMillis() - blitTime;
	}

	// Subtracts the level from every channel of the view, clamping at zero.
	public static final void darken(final int level)
	{
		// Level 255 clears the view to black. Otherwise the level's low bit is dropped and the
		// level is subtracted from all three channels of each view pixel at once.
		if (level == 255)
		{
			Rasterizer.clear(0);
			return;
		}
		final int[] frame = Rasterizer.frameBuffer;
		final int grey = level & 0xFE;
		final int sub = grey | (grey << 16 | grey << 8);
		int row = Rasterizer.viewTop - 1;
		while (true)
		{
			row++;
			if (row >= Rasterizer.viewBottom)
			{
				return;
			}
			int col = Rasterizer.viewLeft;
			int pos = row * screenWidth + col;
			for (; Rasterizer.viewRight - col >= 4; col += 4)
			{
				// ORing 0x1010101 sets the lowest bit of each channel and bit 24. Since sub's
				// channels are even, a channel that goes below zero borrows from the bit just
				// above it. b reads bits 8, 16 and 24: a set bit means the channel below did not
				// borrow, and b - (b >> 7) turns it into a 0xFE mask for that channel, while a
				// cleared bit leaves 0. Example: 0x80 minus 0x40 gives 0x40, while 0x30 minus 0x40
				// gives 0.
				final int d0 = (frame[pos] | 0x1010101) - sub;
				final int b0 = d0 & 0x1010100;
				frame[pos] = (d0 ^ b0) & b0 - (b0 >> 7);
				pos++;
				final int d1 = (frame[pos] | 0x1010101) - sub;
				final int b1 = d1 & 0x1010100;
				frame[pos] = (d1 ^ b1) & b1 - (b1 >> 7);
				pos++;
				final int d2 = (frame[pos] | 0x1010101) - sub;
				final int b2 = d2 & 0x1010100;
				frame[pos] = (d2 ^ b2) & b2 - (b2 >> 7);
				pos++;
				final int d3 = (frame[pos] | 0x1010101) - sub;
				final int b3 = d3 & 0x1010100;
				frame[pos] = (d3 ^ b3) & b3 - (b3 >> 7);
				pos++;
			}
			while (col++ < Rasterizer.viewRight)
			{
				final int d = (frame[pos] | 0x1010101) - sub;
				final int b = d & 0x1010100;
				frame[pos] = (d ^ b) & b - (b >> 7);
				pos++;
			}
		}
	}

	public static final void startGlide(final int duration, final int x, final int y, final int z)
	{
		// Starts a camera glide; the target is given in map units and stored shifted left by 4,
		// and render reads it each frame until the duration has passed.
		glideDuration = duration;
		glideStart = App.elapsedTime;
		glideX = x << 4;
		glideY = y << 4;
		glideZ = z << 4;
	}

	public static final boolean isType38To40(final int kind)
	{
		// These inclusive kind-range checks are used by the character drawing to pick offsets and
		// extra frames.
		if (kind >= 38 && kind <= 40)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType23To25(final int kind)
	{
		if (kind >= 23 && kind <= 25)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType19To22(final int kind)
	{
		if (kind >= 20 && kind <= 22 || kind == 19)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType41To43(final int kind)
	{
		if (kind >= 41 && kind <= 43)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType32To34(final int kind)
	{
		if (kind >= 32 && kind <= 34)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType44To46Or57(final int kind)
	{
		if (kind >= 44 && kind <= 46 || kind == 57)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType47To49(final int kind)
	{
		if (kind >= 47 && kind <= 49)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType26To28(final int kind)
	{
		if (kind >= 26 && kind <= 28)
		{
			return true;
		}
		return false;
	}

	public static final boolean isType66Or69Or71(final int kind)
	{
		if (kind != 71 && kind != 69 && kind != 66)
		{
			return false;
		}
		return true;
	}

	private static final void drawCharacter(final int index, final int frame, final int x, final int y, int z, final int kind, int flags, final int shade, final int scale, final int tint)
	{
		// Draws a unit as layered frames of its kind, shadow first: tile 232 at ground level,
		// shrinking with height above the ground. Body, head and arm frames follow per animation
		// state, taken from the high nibble of frame, with the low nibble as a sub-frame. Arm
		// frames are drawn only when entity.isFree() returns true.
		final int state = frame & 0xF0;
		int pose = 0;
		final int sub = frame & 0xF;
		final Unit entity = GameWorld.entityPool[objectData[entityLink + index]];
		final int ground = heightAt(x, y) + 32 << 4;
		// The shadow scale falls linearly from 65536 at ground level to 0 at 32 shifted units
		// above it, so 16 above gives 32768.
		final int shadowScale = 65536 * Math.min(Math.max(32 - (z - ground), 0), 32) / 32;
		int headLift = 0;
		int armLift = 0;
		int lean = 0;
		final boolean armed = entity.isFree();
		// special marks units of category 2, variant 11 with flag 0x200000; they use arm frame 10
		// or 11 in some states.
		final int special = entity.kind.category == 2 && entity.kind.variant == 11 && (entity.flags & 0x200000) != 0 ? 1 : 0;
		switch (state)
		{
			case 16:
				pose = 4;
				// fall through
			case 0:
			{
				// The idle states raise the head and arm by 26 every other 1024 time units, offset
				// per object.
				final int bobLift = ((App.elapsedTime + index * 1337) / 1024 & 1) * 26;
				drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
				drawTileWithDepth(x, y, z, kind, pose, flags, shade, scale, tint);
				if (isType23To25(kind))
				{
					// Kinds 23 to 25 add frame 17 when the unit has flag 0x40000 and its state
					// lacks flag 0x100; kinds 66, 69 and 71 lower the head and arm instead.
					if ((entity.flags & 0x40000) != 0 && (entity.state.flags & 0x100) == 0)
					{
						drawTileWithDepth(x, y, z + bobLift, kind, 17, flags, shade, scale, tint);
					}
				}
				else if (isType66Or69Or71(kind))
				{
					headLift = -48;
					armLift = -32;
				}
				drawTileWithDepth(x + (0 * sideX >> 6), y + (0 * sideY >> 6), z + bobLift + headLift, kind, pose + 2, flags, shade, scale, tint);
				if (kind == 68)
				{
					// Kind 68 toggles its mirror bit whenever a mix of time and a sine comes out
					// below 127; the shift by 31 turns the sign of value - 127 into that bit.
					flags ^= (((((App.elapsedTime + index * 1337) / 32 & 0xFF) << 16) + 32 * sineTable[App.elapsedTime + index * 1337 & 0x3FF]
							>> 16) - 127 >> 31 & 1) << 17;
				}
				if (armed)
				{
					int armFrame = pose + 3;
					if (special != 0 && state == 0)
					{
						armFrame = 10;
					}
					drawTileWithDepth(x + (0 * sideX >> 6), y + (0 * sideY >> 6), z + bobLift + armLift, kind, armFrame, flags, shade, scale, tint);
					return;
				}
				break;
			}
			case 48:
				pose = 4;
				// fall through
			case 32:
			{
				// Walking: sub bit 0 picks the stride frame and lifts the head and arm by 16, and
				// sub bit 1 mirrors the body and sets the direction of a one-unit sideways step.
				final int mirror = (sub & 2) >> 1 << 17;
				drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
				drawTileWithDepth(x, y, z, kind, pose + (sub & 1), flags ^ mirror, shade, scale, tint);
				int step = sub & 1;
				if ((sub & 2) == 0)
				{
					step = -step;
				}
				final int sx = x + (step * sideX >> 6);
				final int sy = y + (step * sideY >> 6);
				if (state == 32 && isType23To25(kind) && (entity.flags & 0x40000) != 0 && (entity.state.flags & 0x100) == 0)
				{
					drawTileWithDepth(sx, sy, z + ((sub & 1) << 4), kind, 17, flags, shade, scale, tint);
				}
				drawTileWithDepth(sx + (0 * sideX >> 6), sy + (0 * sideY >> 6), z + 0 + ((sub & 1) << 4), kind, pose + 2, flags, shade, scale, tint);
				if (armed)
				{
					int armFrame = pose + 3;
					if (special != 0 && state == 32)
					{
						armFrame = 10;
					}
					drawTileWithDepth(sx + (0 * sideX >> 6), sy + (0 * sideY >> 6), z + 0 + ((sub & 1) << 4), kind, armFrame, flags, shade, scale, tint);
					return;
				}
				break;
			}
			case 80:
				// Kind 56 in state 80 has its own frame sets, one for sub 0 and one for other
				// subs.
				if (kind == 56)
				{
					drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
					if (sub == 0)
					{
						drawTileWithDepth(x, y, z, kind, 0, flags, shade, scale, tint);
						drawTileWithDepth(x, y, z, kind, 10, flags, shade, scale, tint);
						return;
					}
					drawTileWithDepth(x, y, z, kind, 11, flags, shade, scale, tint);
					drawTileWithDepth(x, y, z, kind, 2, flags, shade, scale, tint);
					drawTileWithDepth(x, y, z, kind, 3, flags, shade, scale, tint);
					return;
				}
				// fall through
			case 64:
			{
				// Kinds above 59 draw only the body frame. Others add the mirrored frame 0, the
				// body frame, the arm and extras, with lean and arm lift set by kind and the lean
				// flipped for mirrored units.
				int bodyFrame;
				if (state == 64)
				{
					bodyFrame = 8;
				}
				else
				{
					bodyFrame = 10;
				}
				drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
				if (kind > 59)
				{
					drawTileWithDepth(x, y, z, kind, bodyFrame, flags, shade, scale, tint);
					return;
				}
				if (isType19To22(kind))
				{
					lean = -2;
					armLift = -32;
				}
				else if (isType23To25(kind))
				{
					lean = -1;
					armLift = -32;
				}
				else if (isType32To34(kind) || isType41To43(kind))
				{
					armLift = -32;
				}
				if ((flags & 0x20000) != 0)
				{
					lean = -lean;
				}
				// Kinds that pass isSpecialPoseType use the next body frame on sub 1.
				if (isSpecialPoseType(kind) && sub == 1)
				{
					bodyFrame++;
				}
				drawTileWithDepth(x, y, z, kind, 0, flags ^ 0x20000, shade, scale, tint);
				drawTileWithDepth(x + (0 * sideX >> 6), y + (0 * sideY >> 6), z + 0, kind, bodyFrame, flags, shade, scale, tint);
				if (armed)
				{
					int armFrame = 3;
					if (special != 0 && state == 32)
					{
						armFrame = 10;
					}
					drawTileWithDepth(x + (lean * sideX >> 6), y + (lean * sideY >> 6), z + armLift, kind, armFrame, flags, shade, scale, tint);
				}
				if (isType23To25(kind))
				{
					int offX = -22 * sideX >> 6;
					int offY = -22 * sideY >> 6;
					final int offZ = sub == 1 ? 0 : 128;
					if ((flags & 0x20000) != 0)
					{
						offX = -offX;
						offY = -offY;
					}
					drawTileWithDepth(x + offX, y + offY, z + offZ, kind, 17, flags ^ 0x20000, shade, scale, tint);
				}
				// On sub 1, most kinds also draw frame bodyFrame + 1 at a third of the scale with
				// shade 4, placed by kind and flipped with the mirror bit; its u and v flips cycle
				// with GameState.turnCount + Game.direction.
				if (sub == 1 && kind != 58 && kind != 54 && kind != 55 && kind != 56 && !isType26To28(kind) && !isType47To49(kind) && !isType23To25(kind)
						&& (kind != 22 || state != 80))
				{
					int offX = 0;
					int offY = 0;
					int offZ = 416;
					if (kind == 41)
					{
						offZ = 448;
					}
					else if (isType41To43(kind))
					{
						offX = -10 * sideX >> 6;
						offY = -10 * sideY >> 6;
						offZ = 384;
					}
					else if (isType38To40(kind))
					{
						offX = 24 * sideX >> 6;
						offY = 24 * sideY >> 6;
						offZ = 384;
						if (kind == 40 && state == 80)
						{
							offX = -offX;
							offY = -offY;
						}
					}
					else if (isType32To34(kind))
					{
						offX = -5 * sideX >> 6;
						offY = -5 * sideY >> 6;
						offZ = 384;
					}
					else
					{
						offX = -6 * sideX >> 6;
						offY = -6 * sideY >> 6;
					}
					if ((flags & 0x20000) != 0)
					{
						offX = -offX;
						offY = -offY;
					}
					drawTileWithDepth(x + offX, y + offY, z + offZ, kind, bodyFrame + 1, (GameState.turnCount + Game.direction & 3) << 17, 4, scale / 3, tint);
					return;
				}
				break;
			}
			case 96:
				drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
				drawTileWithDepth(x, y, z + 0, kind, 12, flags, shade, scale, tint);
				// Armed units of kinds 26 to 28 add frame 3, 64 lower.
				if (armed && isType26To28(kind))
				{
					drawTileWithDepth(x, y, z - 64, kind, 3, flags, shade, scale, tint);
					return;
				}
				break;
			case 112:
				drawTileWithDepth(x, y, z, kind, 13, flags, shade, scale, tint);
				return;
			case 128:
			{
				// Raised by 160 and drawn at half scale. While aiming outside game state 8,
				// Game.direction 1 or 2 selects arm frame 16 and turns the mirror bit off or on.
				final int half = 32768;
				z += 160;
				drawTileWithDepth(x, y, z, kind, 14, flags, shade, half, tint);
				int armFrame = 15;
				if (special != 0)
				{
					armFrame = 11;
				}
				if (Game.aiming != 0 && Game.state != 8)
				{
					if (Game.direction == 1)
					{
						armFrame = 16;
						flags &= ~0x20000;
					}
					else if (Game.direction == 2)
					{
						armFrame = 16;
						flags |= 0x20000;
					}
				}
				if (armed)
				{
					drawTileWithDepth(x, y, z, kind, armFrame, flags, shade, half, tint);
					return;
				}
				break;
			}
			case 144:
				// Kinds 44 to 46 and 57 are drawn 20 units to the side, mirrored by Game.facing,
				// with frames 0, 2 and 3.
				if (isType44To46Or57(kind))
				{
					int offX = 20 * sideX >> 6;
					int offY = 20 * sideY >> 6;
					final int mirrored = flags & ~0x20000 | ((Game.facing ^ 1) & 1) << 17;
					if ((mirrored & 0x20000) != 0)
					{
						offX = -offX;
						offY = -offY;
					}
					final int px = x + offX;
					final int py = y + offY;
					drawTileWithDepth(px, py, ground, 232, 0, mirrored, shade, shadowScale, tint);
					drawTileWithDepth(px, py, z, kind, 0, mirrored, shade, scale, tint);
					drawTileWithDepth(px, py, z, kind, 2, mirrored, shade, scale, tint);
					drawTileWithDepth(px, py, z, kind, 3, mirrored, shade, scale, tint);
					return;
				}
				drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
				drawTileWithDepth(x, y, z, kind, 17, flags, shade, scale, tint);
				return;
			case 160:
			{
				final int half = 32768;
				z += 160;
				drawTileWithDepth(x, y, z, kind, 9, flags, shade, half, tint);
				if (kind == 68)
				{
					flags ^= (((((App.elapsedTime + index * 1337) / 32 & 0xFF) << 16) + 32 * sineTable[App.elapsedTime + index * 1337 & 0x3FF]
							>> 16) - 127 >> 31 & 1) << 17;
				}
				if (armed)
				{
					drawTileWithDepth(x, y, z, kind, 10, flags, shade, half, tint);
					return;
				}
				break;
			}
			// State 176 stacks frames 4, 8 + sub and 7; states not listed draw the sub-frame
			// alone.
			case 176:
				drawTileWithDepth(x, y, z, kind, 4, flags, shade, scale, tint);
				drawTileWithDepth(x, y, z, kind, 8 + sub, flags, shade, scale, tint);
				drawTileWithDepth(x, y, z, kind, 7, flags, shade, scale, tint);
				return;
			default:
				drawTileWithDepth(x, y, z, kind, sub, flags, shade, scale, tint);
				break;
		}
	}

	private static final void drawSpecialCharacter(final int index, final int frame, int x, int y, final int z, final int flags, final int shade, final int scale, final int tint)
	{
		// Draws kind 58 as shadow, body, head, arm and top frames, plus a flame from tile 234 at a
		// third of full scale (21845). Each state sets sideways and vertical offsets for the
		// parts, with separate sets for the two facings; the top and flame are drawn only when the
		// mirror bit is clear and headFrame is not 11.
		final int state = frame & 0xF0;
		int pose = 0;
		int mirror = 0;
		int headFrame = 2;
		int armFrame = 3;
		int topFrame = 17;
		int sub = frame & 0xF;
		final int ground = heightAt(x, y) + 32 << 4;
		final int shadowScale = 65536 * Math.min(Math.max(32 - (z - ground), 0), 32) / 32;
		int headLift = 0;
		int armLift = 0;
		int headSide = 0;
		int armSide = 0;
		int topSide = 0;
		int topLift = 0;
		int flameSide = 0;
		int flameLift = 0;
		int armScale = scale;
		final int facing = (flags & 0x20000) == 0 ? 1 : 0;
		int drawArm = 1;
		switch (state)
		{
			case 0:
				if (facing != 0)
				{
					headSide = 1;
					armSide = -4;
					armLift = 256;
					topSide = 0;
					topLift = 0;
					flameSide = 26;
					flameLift = 448;
				}
				else
				{
					headSide = 0;
					armSide = 4;
					armLift = 256;
				}
				headLift = 112 + (((App.elapsedTime + index * 1337) / 1024 & 1) << 4);
				break;
			case 16:
				pose = 4;
				headFrame = 6;
				armFrame = 7;
				topFrame = 18;
				if (facing != 0)
				{
					headSide = 4;
					armSide = 4;
					armLift = 256;
					topSide = 0;
					topLift = 0;
					flameSide = 24;
					flameLift = 448;
				}
				else
				{
					headSide = 0;
					armSide = 0;
					armLift = 256;
				}
				headLift = 112 + (((App.elapsedTime + index * 1337) / 1024 & 1) << 4);
				break;
			case 32:
			{
				if (facing != 0)
				{
					// 7 + (sub & 1) << 4 is (7 + (sub & 1)) * 16 by Java precedence, so the head
					// lifts by 112 or 128.
					headLift = 7 + (sub & 1) << 4;
					headSide = 0;
					armSide = -3;
					armLift = 256;
					flameSide = 24;
					flameLift = 448;
				}
				else
				{
					headSide = 0;
					headLift = 7 + (sub & 1) << 4;
					armSide = 5;
					armLift = 256;
				}
				int step = sub & 1;
				pose = 0 + step;
				if ((sub & 2) == 0)
				{
					step = -step;
					mirror = 131072;
				}
				x += step * sideX >> 6;
				y += step * sideY >> 6;
				break;
			}
			case 48:
			{
				headFrame = 6;
				armFrame = 7;
				topFrame = 18;
				if (facing != 0)
				{
					headLift = 7 + (sub & 1) << 4;
					armSide = 1;
					armLift = 240;
					flameSide = -24;
					flameLift = 448;
				}
				else
				{
					headLift = 7 + (sub & 1) << 4;
					armSide = -1;
					armLift = 240;
				}
				int step = sub & 1;
				pose = 4 + step;
				if ((sub & 2) == 0)
				{
					step = -step;
					mirror = 131072;
				}
				x += step * sideX >> 6;
				y += step * sideY >> 6;
				break;
			}
			case 64:
			case 80:
				if (state == 64)
				{
					headFrame = 8;
				}
				else
				{
					headFrame = 10;
				}
				// State 64 uses head frames 8 and 9 and state 80 frames 10 and 11, the second of
				// each pair on sub 1. Subs above 1 pick pose and mirror from sub - 2, and head
				// frame 11 hides the arm.
				if (sub == 1)
				{
					headFrame++;
				}
				if (facing != 0)
				{
					if (headFrame == 8)
					{
						pose = 1;
						headSide = 12;
						headLift = 256;
						armSide = 7;
						armLift = 128;
						topSide = 6;
						topLift = -160;
						flameSide = 38;
						flameLift = 704;
					}
					else if (headFrame == 9)
					{
						headLift = 96;
						headSide = 0;
						armLift = 64;
						armSide = -4;
						topSide = -2;
						topLift = 32;
						flameSide = -16;
						flameLift = 352;
					}
					else if (headFrame == 10)
					{
						headLift = 96;
						headSide = 2;
						armSide = -3;
						armLift = -160;
						topSide = -2;
						topLift = -128;
						flameSide = 29;
						flameLift = 352;
						armScale = 81920;
					}
				}
				else if (headFrame == 8)
				{
					pose = 1;
					headSide = -12;
					headLift = 256;
					armSide = -7;
					armLift = 128;
				}
				else if (headFrame == 9)
				{
					headLift = 96;
					headSide = 0;
					armLift = 112;
					armSide = 4;
				}
				else if (headFrame == 10)
				{
					headLift = 96;
					headSide = -2;
					armLift = -160;
					armSide = 3;
					armScale = 81920;
				}
				if (sub > 1)
				{
					sub -= 2;
					pose += sub & 1;
					if ((sub & 2) == 0)
					{
						mirror = 131072;
					}
				}
				if (headFrame == 11)
				{
					drawArm = 0;
					headLift = 128;
				}
				break;
			case 96:
				headFrame = 12;
				if (facing != 0)
				{
					topSide = -4;
					topLift = -160;
					flameSide = 24;
					flameLift = 320;
					headLift = 272;
				}
				else
				{
					headLift = 272;
				}
				drawArm = 0;
				break;
			case 112:
				// State 112 and any state not listed draw a single frame and return.
				drawTileWithDepth(x, y, z, 58, 13, flags, shade, scale, tint);
				return;
			default:
				drawTileWithDepth(x, y, z, 58, sub, flags, shade, scale, tint);
				return;
		}
		drawTileWithDepth(x, y, ground, 232, 0, flags, shade, shadowScale, tint);
		drawTileWithDepth(x, y, z, 58, pose, flags ^ mirror, shade, scale, tint);
		drawTileWithDepth(x + (headSide * sideX >> 6), y + (headSide * sideY >> 6), z + headLift, 58, headFrame, flags, shade, scale, tint);
		if (drawArm != 0)
		{
			drawTileWithDepth(x + (armSide * sideX >> 6), y + (armSide * sideY >> 6), z + armLift, 58, armFrame, flags, shade, armScale, tint);
		}
		if (facing != 0 && headFrame != 11)
		{
			drawTileWithDepth(x + (topSide * sideX >> 6), y + (topSide * sideY >> 6), z + topLift + headLift, 58, topFrame, flags, shade, scale, tint);
			drawTileWithDepth(x + (flameSide * sideX >> 6), y + (flameSide * sideY >> 6), z + flameLift + headLift, 234, App.elapsedTime / 100 & 3, 0, 4, 21845, 0);
		}
	}

	private static boolean isSpecialPoseType(final int kind)
	{
		// True for kinds 23 to 28, 47 to 49, 54, 55, 56 and 58.
		if (!isType26To28(kind) && !isType47To49(kind) && kind != 58 && kind != 56 && kind != 54 && kind != 55 && !isType23To25(kind))
		{
			return false;
		}
		return true;
	}
}

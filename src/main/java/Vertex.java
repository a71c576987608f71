/**
 * One polygon corner for the Rasterizer. Before transform it holds a position in view units
 * (world units times 16) and texture coordinates (1024 per repeat, v growing upward). transform
 * turns it into clip space, with w the distance ahead of the camera; toScreen then gives x and y
 * in 1/8 frame-buffer pixels, z as the inverse depth 8388607 / w, and u and v multiplied by z.
 */
public final class Vertex
{
	public int x;
	public int y;
	public int z;
	public int u;
	public int v;
	/**
	 * z = 8388607 / w needs w above zero; w 1024 gives z 8191.
	 */
	public int w;
}

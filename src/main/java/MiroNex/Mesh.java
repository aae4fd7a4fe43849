/*
 * Holds one mesh's raw geometry: vertex positions as short x,y,z triples, texture coordinates as
 * short u,v pairs, vertex indices in threes and three int attributes per triangle. build turns the
 * positions, texture coordinates and indices into an M3G vertex buffer, strip array and appearance
 * for render. computeKeys reads the attributes and vertices to derive path key points. computeKeys
 * and splitTriangles read vertices (and splitTriangles also texCoords), so they must run before
 * build(true), which drops those arrays.
 */
package MiroNex;

import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class
Mesh
{

    private Appearance appearance;
    private TriangleStripArray strips;
    private VertexBuffer vertexBuffer;

    public Mesh()
    {
        transform = new Transform();
    }

    public String name;

    private short[] vertices;

    /**
     * Each accessor pair either allocates an empty array of the given size or stores the caller's
     * array as it is; the set* methods return false instead of writing when the array is missing
     * or the slot is past its end.
     */
    public final void
    allocTexCoords(int size)
    {
        texCoords = new short[size];
    }

    public final short[]
    getTexCoords()
    {
        return texCoords;
    }

    public final boolean
    setTexCoord(int n, short u, short v)
    {
        // Slot n covers entries 2n and 2n+1, so an array of length 8 accepts n from 0 to 3.
        if (texCoords == null || n * 2 + 1 >= texCoords.length) {
            return false;
        }
        texCoords[n * 2] = u;
        texCoords[n * 2 + 1] = v;
        return true;
    }

    private short[] texCoords;

    public final void
    setTexCoords(short[] texCoords1)
    {
        texCoords = texCoords1;
    }
    private int[] attributes;

    public final void
    allocAttributes(int size)
    {
        attributes = new int[size];
    }

    public final int[]
    getAttributes()
    {
        return attributes;
    }

    public final void
    setAttributes(int[] attributes1)
    {
        attributes = attributes1;
    }

    /**
     * Attributes are stored as three ints per triangle n at 3n, 3n+1 and 3n+2; computeKeys reads
     * them per triangle in the same layout.
     */
    public final boolean
    setTriangle(int n, int a, int b, int c)
    {
        if (attributes == null || n * 3 + 2 >= attributes.length) {
            return false;
        }
        int index = n * 3;
        attributes[index] = a;
        attributes[index + 1] = b;
        attributes[index + 2] = c;
        return true;
    }

    public final void
    allocVertices(int size)
    {
        vertices = new short[size];
    }

    public final short[]
    getVertices()
    {
        return vertices;
    }

    public final void
    setVertices(short[] vertices1)
    {
        vertices = vertices1;
    }

    public final boolean
    setVertex(int index, short x, short y, short z)
    {
        if (vertices == null || index * 3 + 2 >= vertices.length) {
            return false;
        }
        vertices[index * 3 + 0] = x;
        vertices[index * 3 + 1] = y;
        vertices[index * 3 + 2] = z;
        return true;
    }
    private int[] triangleIndices;

    public final void
    allocIndices(int size)
    {
        triangleIndices = new int[size];
    }

    public final int[]
    getIndices()
    {
        return triangleIndices;
    }

    public final boolean
    setIndex(int n, int index)
    {
        if (triangleIndices == null || n >= triangleIndices.length) {
            return false;
        }
        triangleIndices[n] = index;
        return true;
    }

    public final void
    setIndices(int[] indices)
    {
        triangleIndices = indices;
    }
    private Transform transform;

    /**
     * Draws with the anchor's transform when one is set, otherwise with the mesh's own Transform,
     * which is never changed after construction; always returns 0.
     */
    public final int
    render(Graphics3D g)
    {
        if (this.anchor == null) {
            g.render(this.vertexBuffer, this.strips, this.appearance, this.transform);
        } else {
            g.render(this.vertexBuffer, this.strips, this.appearance, this.anchor.getTransform());
        }
        return 0;

    }
    /**
     * Selects the appearance in build: 1 adds a default colour, blending and a separate textured
     * copy of the terrain image, 0 adds blending only, and any other value adds neither.
     */
    public byte renderMode = 2;

    /**
     * Needs triangleIndices and vertices. Each triangle becomes its own strip of three indices, so
     * 6 indices give strip lengths {3, 3}.
     */
    public final void
    build(boolean remove)
    {
        this.appearance = new Appearance();
        int[] stripCounts = new int[this.triangleIndices.length / 3];
        for (int i = 0; i < stripCounts.length; i++) {
            stripCounts[i] = 3;
        }
        this.strips = new TriangleStripArray(this.triangleIndices, stripCounts);

        this.vertexBuffer = new VertexBuffer();

        // Positions are 2-byte shorts with three components each, scaled back by 1/fixedPointScale
        // when rendered.
        VertexArray positionArray = new VertexArray(this.vertices.length / 3, 3, 2);
        positionArray.set(0, this.vertices.length / 3, this.vertices);
        this.vertexBuffer.setPositions(positionArray, 1.0F / GameScreen.fixedPointScale, null);

        // The terrain texture is attached only when there are texture coordinates and
        // Terrain.terrainTexture is loaded.
        if ((this.texCoords != null) && (this.texCoords.length > 0) && (Terrain.terrainTexture != null)) {
            VertexArray uvArray = new VertexArray(this.texCoords.length / 2, 2, 2);
            uvArray.set(0, this.texCoords.length / 2, this.texCoords);
            this.vertexBuffer.setTexCoords(0, uvArray, 1.0F / GameScreen.fixedPointScale, null);

            Texture2D texture = Terrain.terrainTexture;
            texture.setWrapping(240, 241);
            this.appearance.setTexture(0, texture);
        }

        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(160);
        this.appearance.setPolygonMode(polygonMode);

        // Mode 1 builds its texture from Terrain.terrainTexture regardless of the check above, so
        // it requires that texture to be loaded.
        if (this.renderMode == 1) {
            this.vertexBuffer.setDefaultColor(-2131038264);
            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(64);
            this.appearance.setCompositingMode(compositingMode);
            Texture2D texture = new Texture2D(Terrain.terrainTexture.getImage());
            texture.setWrapping(240, 241);
            texture.setBlending(225);
            this.appearance.setTexture(0, texture);
        } else if (this.renderMode == 0) {
            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(64);
            this.appearance.setCompositingMode(compositingMode);
        }

        // With remove set, only the position and texture-coordinate arrays are dropped; indices
        // and attributes stay for later use.
        if (remove) {
            this.vertices = null;
            this.texCoords = null;
        }
        System.gc();
    }

    /**
     * Copies the listed triangles into a new mesh with no shared vertices: each corner gets its
     * own vertex and index, so 2 triangles give 6 vertices (18 shorts), 12 texture coordinates and
     * indices 0–5. This mesh's texCoords and vertices must still be present. The result has no
     * attributes, is built with its arrays dropped and goes into newMeshes[0].
     */
    public final void
    splitTriangles(int[] triangleIndices, Mesh[] newMeshes)
    {
        Mesh mesh = new Mesh();
        mesh.allocTexCoords((triangleIndices.length * 2) * 3);
        mesh.allocVertices((triangleIndices.length * 3) * 3);
        mesh.allocIndices(triangleIndices.length * 3);
        mesh.name = this.name;
        int idx = 0;

        for (int i = 0; i < triangleIndices.length; i++) {
            int index = triangleIndices[i];
            for (int j = 0; j < 3; j++) {
                int k = this.triangleIndices[index * 3 + j];
                mesh.setIndex(idx, idx);
                mesh.setTexCoord(idx, this.texCoords[k * 2], this.texCoords[k * 2 + 1]);
                mesh.setVertex(idx, this.vertices[k * 3], this.vertices[k * 3 + 1], this.vertices[k * 3 + 2]);
                idx += 1;
            }
        }
        mesh.renderMode = this.renderMode;
        mesh.build(true);

        newMeshes[0] = mesh;
    }

    /**
     * Names containing "_c" get no keys. Any name containing "en" is treated as an enemy: its
     * downward-facing flat points become altPositions, and copies lifted to the mesh's top height
     * become keyPositions. Other meshes get keyPositions from upward-facing and altPositions from
     * downward-facing triangles. Any exception, such as missing attributes, leaves both fields
     * unchanged.
     */
    public final void
    computeKeys()
    {
        try {
            if (this.name.indexOf("_c") != -1) {
                return;
            } else if (this.name.indexOf("en") != -1) {
                int[][] enemyTris = collectTriangles(this, false, true);
                if (enemyTris == null) {
                    return;
                }
                int height = maxHeight(this);
                int[][] enemyHeights = new int[enemyTris.length][3];
                for (int i = 0; i < enemyTris.length; i++) {
                    enemyHeights[i][0] = enemyTris[i][0];
                    enemyHeights[i][1] = height;
                    enemyHeights[i][2] = enemyTris[i][2];
                }
                this.keyPositions = toFloatKeys(enemyHeights);
                this.altPositions = toFloatKeys(enemyTris);
            } else {
                int[][] above;
                int[][] below;
                // Meshes named with "asc" or "desc" take the triangles whose first or third
                // attribute exceeds 20 in magnitude; other meshes take those with both within 20.
                if ((this.name.indexOf("asc") == -1) && (this.name.indexOf("desc") == -1)) {
                    above = collectTriangles(this, true, true);
                    below = collectTriangles(this, false, true);
                } else {
                    above = collectTriangles(this, true, false);
                    below = collectTriangles(this, false, false);
                }
                // When only one side was found, the other reuses its x and z at the mesh's lowest
                // or highest y, e.g. a top point (4, 9, 7) gets a bottom point (4, min y, 7).
                if ((below == null) && (above != null)) {
                    below = withHeight(above, false);
                } else if ((above == null) && (below != null)) {
                    above = withHeight(below, true);
                }
                this.keyPositions = toFloatKeys(above);
                this.altPositions = toFloatKeys(below);
            }
        } catch (Exception e) {
            return;
        }
    }

    private static float[][]
    toFloatKeys(int[][] src)
    {
        if (src == null) {
            return null;
        }
        float[][] result = new float[src.length][3];
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < 3; j++) {
                // Mesh units are divided by fixedPointScale, the same scale the vertex buffer uses.
                result[i][j] = (float) src[i][j] / GameScreen.fixedPointScale;
            }
        }
        return result;
    }

    private static int
    maxHeight(Mesh mesh)
    {
        short[] vertices = mesh.getVertices();
        // Starts just above Integer.MIN_VALUE; a mesh with no vertices returns that start value,
        // as minHeight returns Integer.MAX_VALUE.
        int max = -2147483647;
        int i = 0;
        while (i < vertices.length / 3) {
            if (vertices[(i * 3 + 1)] > max) {
                max = vertices[(i * 3 + 1)];
            }
            i++;
        }
        return max;
    }

    private static int
    minHeight(Mesh mesh)
    {
        short[] vertices = mesh.getVertices();
        int min = Integer.MAX_VALUE;
        int i = 0;
        while (i < vertices.length / 3) {
            if (vertices[(i * 3 + 1)] < min) {
                min = vertices[(i * 3 + 1)];
            }
            i++;
        }
        return min;
    }

    /**
     * For each triangle whose second attribute exceeds 20 in magnitude with the chosen sign
     * (positive when horizontal is true), it adds the triangle's three corners, read from vertices
     * at 9 shorts per triangle. faceVertical true keeps triangles whose first and third attributes
     * are both within 20; false keeps the others. Returns null when nothing matches.
     */
    private static int[][]
    collectTriangles(Mesh mesh, boolean horizontal, boolean faceVertical)
    {
        int[] attrs = mesh.getAttributes();
        short[] verts = mesh.getVertices();
        Vector out = new Vector();
        int i = 0;
        while (i < attrs.length / 3) {
            if ((attrs[(i * 3 + 1)] != 0) && (Math.abs(attrs[(i * 3 + 1)]) > 20)) {
                if (((horizontal) && (attrs[(i * 3 + 1)] > 0))
                        || ((!horizontal) && (attrs[(i * 3 + 1)] < 0))) {
                    for (int j = 0; j < 3; j++) {
                        if ((faceVertical) && ((Math.abs(attrs[(i * 3 + 0)]) > 20) || (Math.abs(attrs[(i * 3 + 2)]) > 20)));
                        else {
                            if ((!faceVertical)
                                    && (Math.abs(attrs[(i * 3 + 0)]) <= 20)
                                    && (Math.abs(attrs[(i * 3 + 2)]) <= 20));
                            else {
                                int[] v = {
                                    verts[(i * 9 + j * 3)],
                                    verts[(i * 9 + j * 3 + 1)],
                                    verts[(i * 9 + j * 3 + 2)]
                                };
                                // A corner is added only if no identical x,y,z point has been
                                // collected yet, so shared corners appear once; the search is
                                // linear over all collected points.
                                if (out.size() != 0) {
                                    boolean duplicate = true;
                                    for (int k = 0; k < out.size(); k++) {
                                        int[] existing = (int[]) out.elementAt(k);
                                        if ((existing[0] != v[0])
                                                || (existing[1] != v[1])
                                                || (existing[2] != v[2])) {
                                            continue;
                                        }
                                        duplicate = false;
                                        break;
                                    }
                                    if (duplicate) {
                                        out.addElement(v);
                                    }
                                } else {
                                    out.addElement(v);
                                }
                            }
                        }
                    }
                }
            }
            i++;
        }
        if (out.size() > 0) {
            int[][] result = new int[out.size()][3];
            out.copyInto(result);
            return result;
        }
        return null;
    }

    /**
     * Keeps each point's x and z and replaces y with the mesh's highest or lowest vertex y.
     */
    private int[][]
    withHeight(int[][] tris, boolean useMax)
    {
        int[][] out = new int[tris.length][3];
        int height;
        if (useMax) {
            height = maxHeight(this);
        } else {
            height = minHeight(this);
        }

        for (int i = 0; i < tris.length; i++) {
            out[i][0] = tris[i][0];
            out[i][1] = height;
            out[i][2] = tris[i][2];
        }

        return out;
    }
    /**
     * Key points as float x,y,z triples in the same scaled units as the rendered mesh; null until
     * computeKeys finds matching triangles.
     */
    public float[][] keyPositions;
    public float[][] altPositions;
    public TransformAngles anchor;

    /**
     * Deep copy of the first three values of each row, so the caller can change the copy without
     * touching the mesh's keys.
     */
    public static float[][]
    copyKeys(float[][] src)
    {
        float[][] copy = new float[src.length][3];
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < 3; j++) {
                copy[i][j] = src[i][j];
            }
        }
        return copy;
    }
}

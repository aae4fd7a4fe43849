/*
 * Reads two binary resource formats through a DataInputStream. loadScene checks for version 2,
 * skips an int and reads an optional texture name. It then reads named entries: names without "_c"
 * become Mesh objects in outMeshes, while names with "_c" are read as a fixed-point position and
 * quaternion, stored in outObjects and tallied into one of four counters. loadMesh checks for
 * version 1, skips an int and builds TrackPath objects keyed by name. A version mismatch is only
 * logged, and parsing continues.
 */
package MiroNex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class SceneLoader
{
    /**
     * Tallies of "_c" entries by category. Only the constructor resets them, so they accumulate
     * over every loadScene call on one instance.
     */
    public int markerCount;
    public int boxCount;
    public int plainCount;
    public int decorCount;

    public SceneLoader()
    {
        markerCount = 0;
        boxCount = 0;
        plainCount = 0;
        decorCount = 0;
    }

    /**
     * Returns the texture path, or "" when the stored length is not positive. An IOException
     * becomes a plain Exception. Both maps are keyed by name, so a later entry replaces an earlier
     * one with the same name.
     */
    public final String loadScene(String path, Hashtable outMeshes, Hashtable outObjects)
        throws Exception
    {
        String textureName = "";
        try
        {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int version;
            if((version = dis.readInt()) != 2)
            {
                ErrorLog.getInstance().log((new StringBuffer()).append("Incompatible scene version ").append(String.valueOf(version)).append(". Current version ").append(String.valueOf(2)).toString());
            }
            dis.readInt();
            int textureLen;
            // The name is a length-prefixed byte string decoded with the platform default charset
            // and normalised to a rooted .png path. For example, "tex/a" becomes "/tex/a.png".
            if((textureLen = dis.readInt()) > 0)
            {
                byte texNameBytes[] = new byte[textureLen];
                for(int i = 0; i < textureLen; i++)
                {
                    texNameBytes[i] = dis.readByte();
                }

                String texName = new String(texNameBytes);
                if(!texName.startsWith("/"))
                {
                    texName = (new StringBuffer()).append("/").append(texName).toString();
                }
                texName = (new StringBuffer()).append(texName).append(".png").toString();
                textureName = texName;
            }
            int meshCount = dis.readInt();
            for(int i = 0; i < meshCount; i++)
            {
                // A zero-length name stays "", which lacks "_c" and so is read as a mesh.
                String name = "";
                int nameLen;
                if((nameLen = dis.readInt()) > 0)
                {
                    byte nameBytes[] = new byte[nameLen];
                    for(int j = 0; j < nameLen; j++)
                    {
                        nameBytes[j] = dis.readByte();
                    }

                    name = new String(nameBytes);
                }
                if(name.indexOf("_c") == -1)
                {
                    Mesh mesh = new Mesh();
                    mesh.name = name;

                    int vertCount;
                    // Pool of vertCount xyz triples that the face records below index into.
                    short vertices[] = new short[(vertCount = dis.readInt()) * 3];
                    for(int j = 0; j < vertCount; j++)
                    {
                        for(int k = 0; k < 3; k++)
                        {
                            vertices[j * 3 + k] = dis.readShort();
                        }

                    }

                    int texCount;
                    // Pool of texCount (u, v) pairs.
                    short texcoords[] = new short[(texCount = dis.readInt()) * 2];
                    for(int j = 0; j < texcoords.length; j++)
                    {
                        texcoords[j] = dis.readShort();
                    }

                    int triCount;
                    // Pool of triCount index triples that the attribute records select from.
                    short triangleVerts[] = new short[(triCount = dis.readInt()) * 3];
                    for(int j = 0; j < triangleVerts.length; j++)
                    {
                        triangleVerts[j] = dis.readShort();
                    }

                    // Each face record holds two ints: a vertex pool index and a texcoord pool
                    // index. The values are copied out, so the mesh gets one vertex per record
                    // with index j mapped to j. For example, vertex index 5 reads pool shorts 15,
                    // 16 and 17.
                    int faceCount = dis.readInt();
                    mesh.allocIndices(faceCount);
                    mesh.allocTexCoords(faceCount * 2);
                    mesh.allocVertices(faceCount * 3);
                    for(int j = 0; j < faceCount; j++)
                    {
                        mesh.setIndex(j, j);
                        int vertexIndex = dis.readInt();
                        mesh.setVertex(j, vertices[vertexIndex * 3], vertices[vertexIndex * 3 + 1], vertices[vertexIndex * 3 + 2]);
                        vertexIndex = dis.readInt();
                        mesh.setTexCoord(j, texcoords[vertexIndex * 2], texcoords[vertexIndex * 2 + 1]);
                    }

                    int attributeCount;
                    // Each attribute record picks one triple from triangleVerts, so three slots
                    // are allocated per record.
                    mesh.allocAttributes((attributeCount = dis.readInt()) * 3);
                    for(int j = 0; j < attributeCount; j++)
                    {
                        int triIndex = dis.readInt();
                        mesh.setTriangle(j, triangleVerts[triIndex * 3], triangleVerts[triIndex * 3 + 1], triangleVerts[triIndex * 3 + 2]);
                    }

                    outMeshes.put(mesh.name, mesh);
                } else
                {
                    // Fixed-point ints over fixedPointScale; the quaternion uses the same scale.
                    float x = (float)dis.readInt() / GameScreen.fixedPointScale;
                    float y = (float)dis.readInt() / GameScreen.fixedPointScale;
                    float z = (float)dis.readInt() / GameScreen.fixedPointScale;
                    float rx = (float)dis.readInt() / GameScreen.fixedPointScale;
                    float ry = (float)dis.readInt() / GameScreen.fixedPointScale;
                    float rz = (float)dis.readInt() / GameScreen.fixedPointScale;
                    float rw = (float)dis.readInt() / GameScreen.fixedPointScale;
                    // Categories are tested in order. A name containing "en" counts only as a
                    // marker even if it also contains "kd", and names that Terrain.isPlainMesh
                    // accepts go to decorCount rather than plainCount.
                    if(name.indexOf("en") != -1)
                    {
                        markerCount++;
                    } else
                    if(name.indexOf("bo") != -1 || name.indexOf("he") != -1 || name.indexOf("kd") != -1)
                    {
                        boxCount++;
                    } else
                    if(Terrain.isPlainMesh(name))
                    {
                        decorCount++;
                    } else
                    {
                        plainCount++;
                    }
                    // Each object value is float[2][]: [0] is the x, y, z translation and [1] is
                    // the quaternion x, y, z, w.
                    float cell[][] = new float[2][];
                    float translation[] = new float[3];
                    translation[0] = x;
                    translation[1] = y;
                    translation[2] = z;
                    cell[0] = translation;
                    float rotation[] = new float[4];
                    rotation[0] = rx;
                    rotation[1] = ry;
                    rotation[2] = rz;
                    rotation[3] = rw;
                    cell[1] = rotation;
                    outObjects.put(name, cell);
                }
            }

            // Reached only when every read succeeds.
            is.close();
        }
        catch(IOException e)
        {
            throw new Exception("Error parsing binary files");
        }
        return textureName;
    }

    /**
     * Returns null on an IOException. Each TrackPath is built by reading from the same stream in
     * turn, so paths are consumed in file order.
     */
    public final Hashtable loadMesh(String path)
    {
        Hashtable meshes = new Hashtable();
        try
        {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int version;
            if((version = dis.readInt()) != 1)
            {
                ErrorLog.getInstance().log((new StringBuffer()).append("Incompatible mesh version ").append(String.valueOf(version)).append(". Current version ").append(String.valueOf(1)).toString());
            }
            dis.readInt();
            int pathCount = dis.readInt();
            for(int i = 0; i < pathCount; i++)
            {
                TrackPath trackPath = new TrackPath(dis);
                meshes.put(trackPath.name, trackPath);
            }

            is.close();
        }
        catch(IOException e)
        {
            return null;
        }
        return meshes;
    }
}

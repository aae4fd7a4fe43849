/*
 * Makes the level files in src/main/resources: the paths 0.s3p ... 9.s3p ("camera" and "hero")
 * and room.s3p ("camera1", the flight after a level), the scenes 0.s3g ... 9.s3g and room.s3g,
 * and the blank texture level.png that every scene names.
 * Formats (big-endian, as SceneLoader and TrackPath read them):
 *   .s3p  int 1, int 0, int path count; per path: int name length, name bytes, int pose count,
 *         per pose 7 ints x, y, z, qx, qy, qz, qw, each x1000.
 *   .s3g  int 2, int 0, int texture-name length + bytes ("level" loads /level.png), int entry
 *         count; per entry int name length + name bytes, then
 *         - a mesh (name without "_c"): int n + n x 3 shorts positions (x1000), int n + n x 2
 *           shorts uv (x1000), int m + m x 3 shorts face normals (x100), int corners + per corner
 *           int position index and int uv index (three a triangle), int m + one normal index a
 *           triangle;
 *         - a placement ("<mesh>_c<k>"): 7 ints x, y, z, qx, qy, qz, qw, each x1000.
 * Every level runs along +X from x 0 (path distance = x); the camera path runs beside it at
 * z 1.5, looking at the hero (its y is an offset above the hero). The floor starts just under
 * the level's start height (GameScreen.loadLevel), in pieces no longer than 1.5 so that each
 * one meets the chunks of the path it lies on, and each level ends in a cp_exit.
 * Run from the repository root: java tools/LevelGen.java src/main/resources
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class LevelGen
{
    /** Start heights by level, as GameScreen.loadLevel sets them. */
    static final float[] START = {0.01f, 0.01f, -0.01f, -1.65f, -0.117f, -0.24f, 0.01f, 0.01f, 1.9f, 0.01f};
    /** Path lengths by level. */
    static final float[] LENGTH = {10, 8, 9, 7, 8, 9, 9, 10, 7, 11};
    /** Hero faces +X (yaw -90 degrees); the camera looks down -Z, tilted 10 degrees down. */
    static final float[] HERO_Q = {0, -0.70710677f, 0, 0.70710677f};
    static final float[] CAMERA_Q = {-0.08715574f, 0, 0, 0.9961947f};
    static final float[] NO_TURN = {0, 0, 0, 1};
    static final float CAMERA_Z = 1.5f, CAMERA_Y = 0.35f, PIECE = 1.5f;

    static File dir;

    public static void main(String[] args) throws IOException
    {
        dir = new File(args[0]);
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        ImageIO.write(image, "png", new File(dir, "level.png"));
        level0();
        for(int id = 1; id < 10; id++)
        {
            plainLevel(id);
        }
        room();
    }

    /**
     * The first level: one of each object kind, met in this order walking right: bonuses, the
     * key and the door it opens, a ramp up and a drop, a checkpoint, a spring that throws the
     * hero over a pit, a moving platform over a second pit, a walking vampire, a life, the exit.
     */
    static void level0() throws IOException
    {
        float y = START[0] - 0.01f;
        Scene s = new Scene();
        s.floor(-0.5f, 6.4f, y);
        s.floor(6.7f, 7.3f, y);
        s.floor(7.6f, 10.4f, y);
        s.box("bo100_rot50", 0.05f, 0.05f, -0.05f, 0.05f, 0.8f, y + 0.06f);
        s.box("bo300_rot50", 0.05f, 0.05f, -0.05f, 0.05f, 1.2f, y + 0.06f);
        // kd1_k1 sets pickups[1 << 1] to 1, and the door dk1 ... _k1 opens on exactly that.
        s.box("kd1_k1_rot50", 0.05f, 0.05f, -0.05f, 0.05f, 1.8f, y + 0.06f);
        s.box("dk1_vert_r30_s100_k1", 0.075f, 0.4f, -0.02f, 0.5f, 2.6f, y);
        // Rises 0.15 over 0.5: a top flatter than about 0.2 counts as flat (|nx| <= 20,
        // Mesh.collectTriangles) and gives the ramp no keys.
        s.prism("ramp_asc", 0.25f, 0.5f, -0.05f, 0, 0.15f, 3.55f, y);
        s.box("step", 0.5f, 0.5f, -0.1f, 0.15f, 4.3f, y);
        s.box("cp", 0.1f, 0.4f, -0.05f, 0.4f, 5.2f, y);
        // The spring's top is just above the floor, so that the hero stands on it and not on the
        // floor; the pit after it is 0.3 long, its throw (_h50) carries the hero about 0.9.
        s.box("sp_vert_h50", 0.2f, 0.3f, -0.1f, 0, 6.2f, y + 0.005f);
        // 0.8 long, moving 0.2 either way: it always bridges the pit of 0.3 under it.
        s.box("plat_horiz_r20_s50", 0.4f, 0.5f, -0.1f, 0, 7.45f, y);
        s.box("enVamp_horiz_r30_s30", 0.1f, 0.15f, 0, 0.25f, 8.5f, y);
        s.box("he_rot50", 0.05f, 0.05f, -0.05f, 0.05f, 9.2f, y + 0.06f);
        s.box("cp_exit", 0.4f, 0.5f, -0.1f, 0.6f, LENGTH[0], y);
        s.write("0.s3g");
        paths("0.s3p", LENGTH[0]);
    }

    /**
     * Levels 1-9: floors that step down 0.1 twice, then the exit. The cart (2) rides one flat
     * floor, as after a landing it can stay stopped (it has no "stay" animation for updateHero
     * to switch to). The flyer (6) never lands: its floor lies far below all it can sink to in
     * the level, there only so that checkSpikes, which looks for the exit only where some object
     * is, finds one; its exit is tall.
     */
    static void plainLevel(int id) throws IOException
    {
        float length = LENGTH[id], y = START[id] - 0.01f;
        Scene s = new Scene();
        if(id == 6)
        {
            s.floor(-0.5f, length + 0.4f, -8);
            s.box("cp_exit", 0.4f, 0.5f, -7.5f, 9, length, 0);
        }
        else if(id == 2)
        {
            s.floor(-0.5f, length + 0.4f, y);
            s.box("cp_exit", 0.4f, 0.5f, -0.1f, 0.6f, length, y);
        }
        else
        {
            float third = Math.round(length / 3);
            s.floor(-0.5f, third, y);
            s.floor(third, 2 * third, y - 0.1f);
            s.floor(2 * third, length + 0.4f, y - 0.2f);
            s.box("cp_exit", 0.4f, 0.5f, -0.1f, 0.6f, length, y - 0.2f);
        }
        s.write(id + ".s3g");
        paths(id + ".s3p", length);
    }

    /** The room flown through after a level: a floor and a camera that glides down to it. */
    static void room() throws IOException
    {
        Scene s = new Scene();
        s.box("room", 2, 2, -0.2f, 0, 0, 0);
        s.write("room.s3g");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, 1, 1);
        float[] look = {-0.25881904f, 0, 0, 0.9659258f};
        path(out, "camera1", new float[][] {{0, 2, 5}, {0, 1.5f, 3.5f}, {0, 1, 2}}, look);
        save("room.s3p", bytes);
    }

    /** "camera" and "hero", straight along +X, the camera beside the hero at the same distance. */
    static void paths(String file, float length) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, 1, 2);
        path(out, "camera", new float[][] {{0, CAMERA_Y, CAMERA_Z}, {length, CAMERA_Y, CAMERA_Z}}, CAMERA_Q);
        path(out, "hero", new float[][] {{0, 0, 0}, {length, 0, 0}}, HERO_Q);
        save(file, bytes);
    }

    static void path(DataOutputStream out, String name, float[][] points, float[] q) throws IOException
    {
        out.writeInt(name.length());
        out.writeBytes(name);
        out.writeInt(points.length);
        for(float[] p : points)
        {
            fixed(out, p);
            fixed(out, q);
        }
    }

    static DataOutputStream header(ByteArrayOutputStream bytes, int version, int count) throws IOException
    {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeInt(0);
        if(version == 2)
        {
            out.writeInt(5);
            out.writeBytes("level");
        }
        out.writeInt(count);
        return out;
    }

    static void fixed(DataOutputStream out, float[] values) throws IOException
    {
        for(float v : values)
        {
            out.writeInt(Math.round(v * 1000));
        }
    }

    static void save(String file, ByteArrayOutputStream bytes) throws IOException
    {
        try(FileOutputStream out = new FileOutputStream(new File(dir, file)))
        {
            bytes.writeTo(out);
        }
    }

    /** The meshes and placements of one scene, written meshes first. */
    static final class Scene
    {
        final ByteArrayOutputStream meshes = new ByteArrayOutputStream();
        final ByteArrayOutputStream places = new ByteArrayOutputStream();
        final DataOutputStream meshOut = new DataOutputStream(meshes);
        final DataOutputStream placeOut = new DataOutputStream(places);
        final Set<String> made = new HashSet<>();
        int count, placed;

        /**
         * Floor top at y from x0 to x1, cut into equal pieces of at most PIECE that overlap by
         * 0.02, so that no rounding leaves a gap between their ranges.
         */
        void floor(float x0, float x1, float y) throws IOException
        {
            int n = (int)Math.ceil((x1 - x0) / PIECE);
            float half = (x1 - x0) / n / 2;
            for(int i = 0; i < n; i++)
            {
                box("floor" + Math.round(half * 2000 + 20), half + 0.01f, 0.5f, -0.2f, 0, x0 + half * (2 * i + 1), y);
            }
        }

        /** A box hx by hz about its origin, from bottom to top, placed at (x, y, 0). */
        void box(String name, float hx, float hz, float bottom, float top, float x, float y) throws IOException
        {
            prism(name, hx, hz, bottom, top, top, x, y);
        }

        /**
         * A box whose top runs from height top0 at -hx to top1 at +hx (a ramp up along +X when
         * top1 is higher), placed at (x, y, 0).
         */
        void prism(String name, float hx, float hz, float bottom, float top0, float top1, float x, float y)
            throws IOException
        {
            if(made.add(name))
            {
                float[][] v = {
                    {-hx, bottom, -hz}, {hx, bottom, -hz}, {hx, bottom, hz}, {-hx, bottom, hz},
                    {-hx, top0, -hz}, {hx, top1, -hz}, {hx, top1, hz}, {-hx, top0, hz}};
                int[][] t = {
                    {0, 1, 2}, {0, 2, 3}, {4, 7, 6}, {4, 6, 5}, {3, 2, 6}, {3, 6, 7},
                    {0, 4, 5}, {0, 5, 1}, {0, 3, 7}, {0, 7, 4}, {1, 5, 6}, {1, 6, 2}};
                mesh(name, v, t);
            }
            String place = name + "_c" + placed++;
            placeOut.writeInt(place.length());
            placeOut.writeBytes(place);
            fixed(placeOut, new float[] {x, y, 0});
            fixed(placeOut, NO_TURN);
            count++;
        }

        /** Triangles t (counter-clockwise seen from outside) over the points v. */
        void mesh(String name, float[][] v, int[][] t) throws IOException
        {
            meshOut.writeInt(name.length());
            meshOut.writeBytes(name);
            meshOut.writeInt(v.length);
            for(float[] p : v)
            {
                for(float c : p)
                {
                    meshOut.writeShort(Math.round(c * 1000));
                }
            }
            meshOut.writeInt(v.length);
            for(float[] p : v)
            {
                meshOut.writeShort(Math.round(p[0] * 1000));
                meshOut.writeShort(Math.round(p[2] * 1000));
            }
            meshOut.writeInt(t.length);
            for(int[] tri : t)
            {
                float[] a = v[tri[0]], b = v[tri[1]], c = v[tri[2]];
                float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                float wx = c[0] - a[0], wy = c[1] - a[1], wz = c[2] - a[2];
                float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
                float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                meshOut.writeShort(Math.round(nx / length * 100));
                meshOut.writeShort(Math.round(ny / length * 100));
                meshOut.writeShort(Math.round(nz / length * 100));
            }
            meshOut.writeInt(t.length * 3);
            for(int[] tri : t)
            {
                for(int corner : tri)
                {
                    meshOut.writeInt(corner);
                    meshOut.writeInt(corner);
                }
            }
            meshOut.writeInt(t.length);
            for(int i = 0; i < t.length; i++)
            {
                meshOut.writeInt(i);
            }
            count++;
        }

        void write(String file) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = header(bytes, 2, count);
            meshes.writeTo(out);
            places.writeTo(out);
            save(file, bytes);
        }
    }
}

/*
 * Makes the blank M3G models (JSR-184 file format, little-endian) in src/main/resources:
 * hero.m3g, heroDelta.m3g, heroVagon.m3g and enVamp.m3g. Each is the file identifier, a section
 * with the header object (version 1.0, no external references, file size, empty authoring
 * field) and a section with one KeyframeSequence (the userID and duration AnimationPlayer looks
 * up: frame count x 1000 ms, so one frame lasts 1000) and an empty World. Sections are
 * uncompressed, each closed by its Adler32 checksum.
 * Run: java tools/M3gPlaceholders.java src/main/resources
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

public class M3gPlaceholders
{
    static final byte[] IDENTIFIER = {(byte)0xAB, 'J', 'S', 'R', '1', '8', '4', (byte)0xBB, 13, 10, 26, 10};

    /** File name, KeyframeSequence userID, frame count. */
    static final Object[][] MODELS = {
        {"hero", 13, 65},
        {"heroDelta", 14, 78},
        {"heroVagon", 14, 30},
        {"enVamp", 13, 54},
    };

    public static void main(String[] args) throws IOException
    {
        for(Object[] model : MODELS)
        {
            byte[] scene = section(
                record(19, keyframeSequence((Integer)model[1], (Integer)model[2] * 1000)),
                record(22, world()));
            // The header holds the size of the whole file, which its own section is part of.
            int headerSection = section(record(0, header(0))).length;
            int fileSize = IDENTIFIER.length + headerSection + scene.length;
            try(FileOutputStream out = new FileOutputStream(new File(args[0], model[0] + ".m3g")))
            {
                out.write(IDENTIFIER);
                out.write(section(record(0, header(fileSize))));
                out.write(scene);
            }
        }
    }

    /** Version 1.0, no external references, TotalFileSize, ApproximateContentSize, "". */
    static byte[] header(int fileSize)
    {
        Bytes b = new Bytes();
        b.write(1);
        b.write(0);
        b.write(0);
        b.int32(fileSize);
        b.int32(fileSize);
        b.write(0);
        return b.toByteArray();
    }

    /** Object3D: userID, no animation tracks, no user parameters. */
    static void object3D(Bytes b, int userID)
    {
        b.int32(userID);
        b.int32(0);
        b.int32(0);
    }

    /** STEP interpolation, LOOP, encoding 0, duration, valid range 0-0, one component, one keyframe at 0. */
    static byte[] keyframeSequence(int userID, int duration)
    {
        Bytes b = new Bytes();
        object3D(b, userID);
        b.write(180);
        b.write(193);
        b.write(0);
        b.int32(duration);
        b.int32(0);
        b.int32(0);
        b.int32(1);
        b.int32(1);
        b.int32(0);
        b.int32(Float.floatToIntBits(0.0F));
        return b.toByteArray();
    }

    /** Object3D, Transformable (no transforms), Node (rendering and picking on, alpha 255, scope -1, no alignment), Group (no children), World (no camera, no background). */
    static byte[] world()
    {
        Bytes b = new Bytes();
        object3D(b, 0);
        b.write(0);
        b.write(0);
        b.write(1);
        b.write(1);
        b.write(255);
        b.int32(-1);
        b.write(0);
        b.int32(0);
        b.int32(0);
        b.int32(0);
        return b.toByteArray();
    }

    static byte[] record(int type, byte[] data)
    {
        Bytes b = new Bytes();
        b.write(type);
        b.int32(data.length);
        b.write(data, 0, data.length);
        return b.toByteArray();
    }

    /** CompressionScheme 0, TotalSectionLength, UncompressedLength, the objects, Adler32. */
    static byte[] section(byte[]... records)
    {
        Bytes objects = new Bytes();
        for(byte[] r : records)
        {
            objects.write(r, 0, r.length);
        }
        Bytes b = new Bytes();
        b.write(0);
        b.int32(1 + 4 + 4 + objects.size() + 4);
        b.int32(objects.size());
        b.write(objects.toByteArray(), 0, objects.size());
        Adler32 adler = new Adler32();
        adler.update(b.toByteArray());
        b.int32((int)adler.getValue());
        return b.toByteArray();
    }

    static class Bytes extends ByteArrayOutputStream
    {
        void int32(int v)
        {
            write(v);
            write(v >> 8);
            write(v >> 16);
            write(v >> 24);
        }
    }
}

/* Stand-in for the JSR-184 M3G API: it draws no geometry. */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource: a PNG gives one Image2D; an M3G file (JSR-184 file format, uncompressed
 * sections) gives its World and KeyframeSequence objects, the World first. Other object types
 * are skipped.
 */
public class Loader
{
    private static final byte[] PNG = {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final byte[] M3G = {(byte)0xAB, 'J', 'S', 'R', '1', '8', '4', (byte)0xBB, 13, 10, 26, 10};

    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name);
        if(in == null)
        {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for(int n; (n = in.read(buf)) > 0; )
        {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        if(startsWith(data, PNG))
        {
            return new Object3D[] {new Image2D(Image.createImage(new ByteArrayInputStream(data)))};
        }
        if(!startsWith(data, M3G))
        {
            throw new IOException("neither PNG nor M3G: " + name);
        }
        Vector<Object3D> objects = new Vector<Object3D>();
        for(int pos = M3G.length; pos < data.length; )
        {
            int sectionLength = readInt(data, pos + 1);
            int end = pos + sectionLength - 4;
            Adler32 adler = new Adler32();
            adler.update(data, pos, end - pos);
            // A section whose compression byte is not 0 is refused here, whereas M3G loaders also
            // read zlib-compressed sections.
            if(data[pos] != 0 || (int)adler.getValue() != readInt(data, end))
            {
                throw new IOException("compressed or damaged section in " + name);
            }
            for(int p = pos + 9; p < end; p += 5 + readInt(data, p + 1))
            {
                int type = data[p] & 0xFF;
                // Only World (22) and KeyframeSequence (19) objects are built in this stub; M3G
                // builds every object type in the file.
                Object3D object = type == 22 ? new World() : type == 19 ? new KeyframeSequence() : null;
                if(object == null)
                {
                    continue;
                }
                // Object3D part: userID, animation track refs, user parameters (id, length, bytes).
                int q = p + 5;
                object.userID = readInt(data, q);
                q += 8 + 4 * readInt(data, q + 4);
                int params = readInt(data, q);
                q += 4;
                for(int k = 0; k < params; k++)
                {
                    q += 8 + readInt(data, q + 4);
                }
                if(object instanceof World)
                {
                    objects.insertElementAt(object, 0);
                }
                else
                {
                    // After interpolation, repeat mode and encoding bytes.
                    ((KeyframeSequence)object).duration = readInt(data, q + 3);
                    objects.addElement(object);
                }
            }
            pos += sectionLength;
        }
        Object3D[] result = new Object3D[objects.size()];
        objects.copyInto(result);
        for(int i = 0; i < result.length; i++)
        {
            result[i].loadedWith = result;
        }
        return result;
    }

    private static boolean startsWith(byte[] data, byte[] prefix)
    {
        if(data.length < prefix.length)
        {
            return false;
        }
        for(int i = 0; i < prefix.length; i++)
        {
            if(data[i] != prefix[i])
            {
                return false;
            }
        }
        return true;
    }

    /** A little-endian uint32. */
    private static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }
}

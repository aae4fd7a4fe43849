package MiroNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Loads the game's data: the string table, bitmap fonts, image atlases with their frame tables,
 * the sectioned map file and the options record. Text is drawn from the glyph frames of
 * fontAtlas: string 0 lists the characters that have glyphs, and font f holds one frame per
 * character in that order, so the glyph of character c is frame f * n + c's index (n characters).
 */
final class DataLoader
{
    /** Line height of fonts 0 (menu item), 1 (menu neighbours) and 2 (dialogs, banners, HUD). */
    static int[] lineHeights = {12, 8, 10};

    /** Advance of a character without a glyph, such as the space, per font. */
    private static final int[] SPACE_WIDTHS = {5, 3, 3};

    static TextureSet fontAtlas;

    private static String[] strings = new String[0];

    /** Frame tables by archive name, and entry bytes by archive name + "/" + entry name. */
    private static Hashtable archives = new Hashtable();
    private static Hashtable entries = new Hashtable();

    /** Sections of the last opened map file: name to a Hashtable of key to int[]. */
    private static Hashtable sections = new Hashtable();

    /** The rectangle set by beginClip, or null outside beginClip / endClip. */
    private static int[] clip;

    private static RecordStore store;
    private static DataInputStream input;
    private static ByteArrayOutputStream written;
    private static DataOutputStream output;

    private DataLoader()
    {
    }

    static byte[] readResource(String path)
    {
        try
        {
            InputStream in = DataLoader.class.getResourceAsStream(path);
            if(in == null)
            {
                throw new IOException("no resource " + path);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for(int n; (n = in.read(buffer)) > 0;)
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        }
        catch(IOException e)
        {
            ErrorLog.getInstance().log("Error reading " + path + ". " + e.getMessage());
            return null;
        }
    }

    /**
     * Splits a UTF-8 text resource into its lines; a missing resource gives no lines.
     */
    private static String[] readLines(String path)
    {
        byte[] bytes = readResource(path);
        if(bytes != null)
        {
            try
            {
                String[] lines = split(new String(bytes, "UTF-8"), '\n');
                for(int i = 0; i < lines.length; i++)
                {
                    if(lines[i].endsWith("\r"))
                    {
                        lines[i] = lines[i].substring(0, lines[i].length() - 1);
                    }
                }
                return lines;
            }
            catch(IOException e)
            {
                ErrorLog.getInstance().log("Error reading " + path + ". " + e.getMessage());
            }
        }
        return new String[0];
    }

    /** The pieces of s between the separators, empty ones included. */
    private static String[] split(String s, char separator)
    {
        Vector pieces = new Vector();
        int start = 0;
        while(start <= s.length())
        {
            int end = s.indexOf(separator, start);
            if(end == -1)
            {
                end = s.length();
            }
            pieces.addElement(s.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Reads the string table: one string per line, the line number (from 0) being its id.
     */
    static void loadStrings(MIDlet midlet, String path)
    {
        strings = readLines(path);
    }

    static String loadText(int id)
    {
        return id < strings.length ? strings[id] : "";
    }

    static String commandLabel(int command)
    {
        return loadText(command);
    }

    static int charWidth(int font, char c)
    {
        String glyphs = loadText(0);
        int index = glyphs.indexOf(c);
        if(index == -1)
        {
            return SPACE_WIDTHS[font];
        }
        return fontAtlas.parts[font * glyphs.length() + index].width;
    }

    static int stringWidth(String s, int font)
    {
        int width = 0;
        for(int i = 0; i < s.length(); i++)
        {
            width += charWidth(font, s.charAt(i));
        }
        return width;
    }

    static void drawString(Graphics g, int x, int y, String s, int font)
    {
        String glyphs = loadText(0);
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int index = glyphs.indexOf(c);
            if(index != -1)
            {
                drawSprite(g, fontAtlas, font * glyphs.length() + index, x, y);
            }
            x += charWidth(font, c);
        }
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a single word wider than that
     * keeps a line of its own.
     */
    static String[] wrapText(String s, int font, int width)
    {
        Vector lines = new Vector();
        String line = "";
        String[] words = split(s, ' ');
        for(int i = 0; i < words.length; i++)
        {
            String word = words[i];
            if(word.length() == 0)
            {
                continue;
            }
            if(line.length() == 0)
            {
                line = word;
            } else
            if(stringWidth(line + " " + word, font) <= width)
            {
                line = line + " " + word;
            } else
            {
                lines.addElement(line);
                line = word;
            }
        }
        if(line.length() > 0)
        {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static int clamp(int value, int lo, int hi)
    {
        return Math.max(lo, Math.min(hi, value));
    }

    /**
     * Linear from from to to over duration, with elapsed counted in whole steps; not clamped.
     */
    static int interpolate(int from, int to, long duration, long elapsed, long step)
    {
        return from + (int)((to - from) * (elapsed - elapsed % step) / duration);
    }

    static void drawSprite(Graphics g, TextureSet atlas, int i, int x, int y)
    {
        TextureRegion r = atlas.parts[i];
        g.drawRegion(atlas.image, r.x, r.y, r.width, r.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void beginClip(int x, int y, int w, int h)
    {
        clip = new int[] {x, y, w, h};
    }

    static void endClip()
    {
        clip = null;
    }

    /**
     * Draws the part of frame i at x, y that lies inside the given rectangle and inside the one
     * set by beginClip.
     */
    static void drawClippedPart(Graphics g, TextureSet atlas, int i, int x, int y, int clipX, int clipY, int clipW, int clipH)
    {
        TextureRegion r = atlas.parts[i];
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + r.width, clipX + clipW);
        int bottom = Math.min(y + r.height, clipY + clipH);
        if(clip != null)
        {
            left = Math.max(left, clip[0]);
            top = Math.max(top, clip[1]);
            right = Math.min(right, clip[0] + clip[2]);
            bottom = Math.min(bottom, clip[1] + clip[3]);
        }
        if(left < right && top < bottom)
        {
            g.drawRegion(atlas.image, r.x + left - x, r.y + top - y, right - left, bottom - top, 0, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reads the frame table resource "/" + name: one frame a line, "x y width height".
     */
    static void openArchive(String name)
    {
        String[] lines = readLines("/" + name);
        Vector frames = new Vector();
        for(int i = 0; i < lines.length; i++)
        {
            int[] v = parseInts(lines[i], ' ');
            if(v.length == 4)
            {
                frames.addElement(new TextureRegion(v[0], v[1], v[2], v[3]));
            }
        }
        TextureRegion[] table = new TextureRegion[frames.size()];
        frames.copyInto(table);
        archives.put(name, table);
    }

    static void addEntry(String archive, String entry, byte[] bytes)
    {
        entries.put(archive + "/" + entry, bytes);
    }

    static TextureSet loadAtlas(String archive, String entry)
    {
        byte[] bytes = (byte[])entries.get(archive + "/" + entry);
        Image image = Image.createImage(bytes, 0, bytes.length);
        return new TextureSet(image, (TextureRegion[])archives.get(archive));
    }

    static void releaseArchives()
    {
        archives.clear();
        entries.clear();
    }

    /**
     * Reads a sectioned text file: "[name]" starts a section, "key = v1, v2, ..." adds a key to
     * it, and lines starting with '#' are comments.
     */
    static void open(String path)
    {
        String[] lines = readLines(path);
        sections = new Hashtable();
        Hashtable section = null;
        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if(line.startsWith("[") && line.endsWith("]"))
            {
                section = new Hashtable();
                sections.put(line.substring(1, line.length() - 1).trim(), section);
            } else
            if(section != null && eq != -1 && !line.startsWith("#"))
            {
                section.put(line.substring(0, eq).trim(), parseInts(line.substring(eq + 1), ','));
            }
        }
    }

    static Hashtable getSection(String name)
    {
        return (Hashtable)sections.get(name);
    }

    static int[] getValues(String section, String key)
    {
        return (int[])getSection(section).get(key);
    }

    private static int[] parseInts(String s, char separator)
    {
        String[] pieces = split(s, separator);
        Vector values = new Vector();
        for(int i = 0; i < pieces.length; i++)
        {
            if(pieces[i].trim().length() > 0)
            {
                values.addElement(Integer.valueOf(pieces[i].trim()));
            }
        }
        int[] result = new int[values.size()];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer)values.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Opens record id of record store name for reading; false when the store or the record does
     * not exist.
     */
    static boolean openRecordStore(String name, int id)
    {
        try
        {
            store = RecordStore.openRecordStore(name, false);
            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            return true;
        }
        catch(RecordStoreException e)
        {
            closeRecordStore();
            return false;
        }
    }

    static int readInt() throws IOException
    {
        return input.readInt();
    }

    static int[] readIntArray() throws IOException
    {
        int[] values = new int[input.readInt()];
        for(int i = 0; i < values.length; i++)
        {
            values[i] = input.readInt();
        }
        return values;
    }

    static String[] readStringArray() throws IOException
    {
        String[] values = new String[input.readInt()];
        for(int i = 0; i < values.length; i++)
        {
            values[i] = input.readUTF();
        }
        return values;
    }

    static void closeRecordStore()
    {
        input = null;
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreException e)
            {
            }
            store = null;
        }
    }

    static void deleteRecordStore(String name)
    {
        closeRecordStore();
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreException e)
        {
            ErrorLog.getInstance().log("Error deleting " + name + ". " + e.getMessage());
        }
    }

    static void beginWrite()
    {
        written = new ByteArrayOutputStream();
        output = new DataOutputStream(written);
    }

    static void writeInt(int value) throws IOException
    {
        output.writeInt(value);
    }

    static void writeIntArray(int[] values) throws IOException
    {
        output.writeInt(values.length);
        for(int i = 0; i < values.length; i++)
        {
            output.writeInt(values[i]);
        }
    }

    static void writeStringArray(String[] values) throws IOException
    {
        output.writeInt(values.length);
        for(int i = 0; i < values.length; i++)
        {
            output.writeUTF(values[i]);
        }
    }

    /**
     * Stores what was written since beginWrite as record id of record store name, creating both
     * when needed.
     */
    static void saveRecordStore(String name, int id) throws IOException
    {
        byte[] data = written.toByteArray();
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            try
            {
                rs.setRecord(id, data, 0, data.length);
            }
            catch(InvalidRecordIDException e)
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch(RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException e)
                {
                }
            }
        }
    }
}

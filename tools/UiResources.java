/*
 * Makes the interface resources that are placeholders or tables in src/main/resources:
 * the frame tables gfx_interface.obj (frames 0-39) and gfx_shrift.obj (the glyphs of fonts 0-2,
 * one per character of string 0 of ru.str, font after font), the blank (transparent) atlas
 * images interface.png and shrift.png that hold every frame, the blank screen-sized (176x220,
 * plain black) logo_shamrock.png, cover.png, fon.png and map.png, and the silent MIDI files
 * 01.mid ... 11.mid (format 0, one track: a two-second rest and the end of track).
 * Run: java tools/UiResources.java src/main/resources (reads ru.str there first).
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class UiResources
{
    static final int ATLAS_WIDTH = 256;

    /** Width and height of interface frames 0-39, by the roles the game draws them in. */
    static final int[][] INTERFACE = {
        {6, 6}, {6, 6}, {6, 6}, {6, 6},         // 0-3 dialog corners: top-left, top-right, bottom-left, bottom-right
        {16, 6}, {16, 6}, {6, 16}, {6, 16},     // 4-7 dialog edges: top, bottom, left, right
        {12, 16}, {12, 16}, {12, 16}, {12, 16}, // 8-11 menu arrows left, right; pressed left, right
        {120, 72}, {120, 72},                   // 12-13 menu frame, pressed
        {20, 16}, {10, 10}, {16, 16},           // 14-16 HUD: lives panel, life, corner icon
        {1, 1},                                 // 17 unused
        {6, 6}, {6, 6},                         // 18-19 selection marks
        {6, 16}, {6, 16}, {16, 16},             // 20-22 banner caps left, right; banner tile
        {12, 12}, {4, 4}, {16, 16},             // 23-25 map marker, dot, cursor
        {16, 16}, {16, 16},                     // 26-27 item icons
        {12, 12}, {4, 4},                       // 28-29 locked marker, dot
        {4, 10}, {16, 10}, {4, 10}, {4, 6},     // 30-33 loading bar: left cap, segment, right cap, fill
        {1, 1},                                 // 34 unused
        {6, 6}, {6, 6},                         // 35-36 title marks
        {10, 6}, {10, 6},                       // 37-38 scroll arrows up, down
        {16, 16},                               // 39 item icon
    };

    /** Glyph width and height of fonts 0 (menu item), 1 (menu neighbours), 2 (dialogs, HUD). */
    static final int[][] FONTS = {{9, 12}, {6, 8}, {6, 10}};

    public static void main(String[] args) throws IOException
    {
        File dir = new File(args[0]);
        String glyphs = Files.readAllLines(new File(dir, "ru.str").toPath(), StandardCharsets.UTF_8).get(0);
        atlas(dir, "interface", INTERFACE);
        int[][] sizes = new int[FONTS.length * glyphs.length()][];
        for(int i = 0; i < sizes.length; i++)
        {
            sizes[i] = FONTS[i / glyphs.length()];
        }
        atlas(dir, "shrift", sizes);
        String[] screens = {"logo_shamrock", "cover", "fon", "map"};
        for(String name : screens)
        {
            ImageIO.write(new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name + ".png"));
        }
        byte[] midi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte)0x83, 0x00, (byte)0xFF, 0x2F, 0,
        };
        for(int i = 1; i <= 11; i++)
        {
            try(FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.mid", i))))
            {
                out.write(midi);
            }
        }
    }

    /** Lays the frames out in rows, writes their table gfx_NAME.obj and a blank NAME.png. */
    static void atlas(File dir, String name, int[][] sizes) throws IOException
    {
        int x = 0, y = 0, rowHeight = 0;
        try(PrintWriter table = new PrintWriter(new File(dir, "gfx_" + name + ".obj"), "UTF-8"))
        {
            for(int[] size : sizes)
            {
                if(x + size[0] > ATLAS_WIDTH)
                {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                table.print(x + " " + y + " " + size[0] + " " + size[1] + "\n");
                x += size[0];
                rowHeight = Math.max(rowHeight, size[1]);
            }
        }
        ImageIO.write(new BufferedImage(ATLAS_WIDTH, y + rowHeight, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name + ".png"));
    }
}

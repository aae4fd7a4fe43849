/*
 * Drives the name entry dialog (19) directly through DialogScreen.handleKey and reads its private
 * gridChars by reflection. Cursor moves with keys 2, 8, 4 and 6 are checked against positions in
 * the font's character string (string 0). Each typed call first moves, then types with 5. The last
 * part puts in a string that fills whole rows and opens the dialog again.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The cursor of the name entry grid: rows of the font's characters, the last row centred. */
public class NameGridTest
{
    /** Presses the keys, then 5, and gives the character that 5 typed. */
    private static char typed(int... keys)
    {
        for(int key : keys)
        {
            DialogScreen.handleKey(key, -1);
        }
        // Clearing the title makes the typed character its first, whatever was typed before.
        DialogScreen.title = "";
        DialogScreen.handleKey(Canvas.KEY_NUM5, -1);
        return DialogScreen.title.charAt(0);
    }

    private static int[] times(int n, int key)
    {
        int[] keys = new int[n];
        Arrays.fill(keys, key);
        return keys;
    }

    @Test
    public void theCursorWrapsAtRowEndsAndKeepsItsPlaceOverTheCentredLastRow() throws Exception
    {
        DialogScreen.openScreen(Host.start(), 19, null);
        Field field = DialogScreen.class.getDeclaredField("gridChars");
        field.setAccessible(true);
        char[][] grid = (char[][])field.get(null);
        String chars = DataLoader.loadText(0);
        int columns = grid[0].length;
        int last = grid.length - 1;
        // For example, 40 characters in rows of 12 give last 3 and lastRowLength 40 - 36 = 4.
        int lastRowLength = chars.length() - last * columns;
        final int up = Canvas.KEY_NUM2, down = Canvas.KEY_NUM8, left = Canvas.KEY_NUM4, right = Canvas.KEY_NUM6;

        assertEquals(chars.charAt(0), typed());
        assertEquals(chars.charAt(columns - 1), typed(times(columns - 1, right)));
        assertEquals("right at a row end", chars.charAt(columns), typed(right));
        assertEquals("left at a row start", chars.charAt(columns - 1), typed(left));
        // The cursor starts at the end of row 0. columns - 1 lefts reach column 0, and one more
        // wraps to the last character.
        assertEquals("left from the first", chars.charAt(chars.length() - 1), typed(times(columns, left)));
        assertEquals("right from the last", chars.charAt(0), typed(right));

        // Up from chars[0] wraps to the centred last row and lands on that row's first character.
        assertEquals("up from the top row", chars.charAt(last * columns), typed(up));
        // The centred row starts under column (columns - lastRowLength + 1) / 2, for example (12 -
        // 4 + 1) / 2 = 4, and down keeps that column.
        assertEquals("down from the centred row's first", chars.charAt((columns - lastRowLength + 1) / 2), typed(down));
        // These moves return to column 0 and then go down to row last - 1.
        typed(times((columns - lastRowLength + 1) / 2, left));
        typed(times(last - 1, down));
        assertEquals(chars.charAt(last * columns - 1), typed(times(columns - 1, right)));
        // The end of row last - 1 lies past the centred row, so down lands on that row's final
        // character.
        assertEquals("down onto the centred row's end", chars.charAt(chars.length() - 1), typed(down));

        // a character set that fills its last row, the cursor on the first character
        typed(right);
        Field strings = DataLoader.class.getDeclaredField("strings");
        strings.setAccessible(true);
        String full = chars.substring(0, last * columns);
        ((String[])strings.get(null))[0] = full;
        DialogScreen.openScreen(Host.game, 19, null);
        grid = (char[][])field.get(null);
        assertEquals(columns, grid[0].length);
        // full holds exactly last rows of columns characters, so no trailing empty row is built.
        assertEquals("no empty row", last, grid.length);
        assertEquals("left from the first", full.charAt(full.length() - 1), typed(left));
    }
}

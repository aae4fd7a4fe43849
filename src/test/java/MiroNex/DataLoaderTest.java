/*
 * Checks DataLoader's greedy text wrapping on string 53 plus a long word, then the options record
 * round trip through GameScreen's saveOptions and its private loadOptions.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataLoaderTest
{
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Host.start();
    }

    @Test
    public void wrappedLinesAreFilledUpToTheWidthAndKeepEveryWord()
    {
        String text = DataLoader.loadText(53) + " Превысокомногорассмотрительствующий конец";
        int width = 90;
        String[] lines = DataLoader.wrapText(text, 2, width);
        // Joining on single spaces must give the text with runs of spaces collapsed, so no word is
        // lost or split.
        assertEquals(String.join(" ", text.split(" +")), String.join(" ", lines));
        for(int i = 0; i < lines.length; i++)
        {
            // A line may exceed the width only when it is a single word.
            assertTrue(lines[i], DataLoader.stringWidth(lines[i], 2) <= width || lines[i].indexOf(' ') == -1);
            if(i + 1 < lines.length)
            {
                String next = lines[i + 1].split(" ")[0];
                // Greedy filling means the next line's first word would not have fitted on this
                // line.
                assertTrue("room for " + next, DataLoader.stringWidth(lines[i] + " " + next, 2) > width);
            }
        }
    }

    private static boolean loadOptions() throws Exception
    {
        // loadOptions is private, so it is called by reflection, and it reports whether the record
        // was read.
        Method load = GameScreen.class.getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        return (Boolean)load.invoke(game);
    }

    @Test
    public void theOptionsRecordReadsBackWhatWasSavedAndADamagedOneGivesTheDefaults() throws Exception
    {
        game.soundOn = true;
        game.vibraOn = true;
        game.maxLevel = 4;
        game.scores = new int[] {10, 20, 30, 0, 0, 0, 0, 0, 0, 0};
        game.names[1] = "Ёжик";
        game.scoreValues[1] = 300;
        game.saveOptions();
        game.soundOn = game.vibraOn = false;
        game.maxLevel = 0;
        // Clearing the fields makes the assertions below prove the values came from the record.
        game.scores = game.scoreValues = null;
        game.names = null;
        assertTrue(loadOptions());
        assertTrue(game.soundOn && game.vibraOn);
        assertEquals(4, game.maxLevel);
        assertArrayEquals(new int[] {10, 20, 30, 0, 0, 0, 0, 0, 0, 0}, game.scores);
        assertEquals("Ёжик", game.names[1]);
        assertEquals(300, game.scoreValues[1]);

        // A record holding a single int makes loadOptions fail.
        DataLoader.beginWrite();
        DataLoader.writeInt(1);
        DataLoader.saveRecordStore("options", 1);
        assertFalse(loadOptions());
        // The failed load leaves the defaults: level 0, ten name slots and zero scores.
        assertEquals(0, game.maxLevel);
        assertEquals(10, game.names.length);
        assertEquals(0, game.scoreValues[1]);
        // The failed load also deleted the store, so it can no longer be opened.
        assertFalse("deleted", DataLoader.openRecordStore("options", 1));
    }
}

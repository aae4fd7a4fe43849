/*
 * Checks the high-score rules: the scores add up to totalScore, which must beat the tenth table
 * value strictly, and addScore keeps values and names sorted together in descending order.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreTableTest
{
    @Test
    public void aNewRecordBeatsTheLastEntryAndIsInsertedInOrder() throws Exception
    {
        GameScreen game = Host.start();
        game.scores = new int[] {100, 300, 0, 0, 0, 0, 0, 0, 0, 0};
        game.scoreValues = new int[] {500, 400, 300, 200, 100, 90, 80, 70, 60, 399};
        // The scores sum to 100 + 300 = 400, above the tenth value 399.
        assertTrue(game.isNewHighScore());
        assertEquals(400, game.totalScore);
        game.scoreValues[9] = 400;
        assertFalse("a tie is no record", game.isNewHighScore());

        game.scoreValues = new int[] {500, 400, 300, 200, 100, 90, 80, 70, 60, 50};
        game.names = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        // The new 300 goes to index 2, ahead of the 300 already held by "c"; the rest shift down,
        // and "j" with 50 drops out.
        game.addScore("new", 300);
        assertArrayEquals(new int[] {500, 400, 300, 300, 200, 100, 90, 80, 70, 60}, game.scoreValues);
        assertArrayEquals(new String[] {"a", "b", "new", "c", "d", "e", "f", "g", "h", "i"}, game.names);
    }
}

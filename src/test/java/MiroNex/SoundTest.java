/*
 * Checks that soundFx.play is ignored, leaving current at 0, until the sound question in dialog 14
 * is answered 34, and that afterwards each play sets current, also after a stop.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void soundsPlayOnlyOnceTheSoundQuestionIsAnsweredYes() throws Exception
    {
        GameScreen game = Host.start();
        Host.waitFor("the cover", () -> GameScreen.state == 5);
        Host.press(Canvas.KEY_NUM3);
        Host.waitForDialog(14);
        game.soundFx.play(5);
        assertEquals("silent before the answer", 0, game.soundFx.current);
        Host.answer(34);
        Host.waitForMenu();
        game.soundFx.play(5);
        assertEquals(5, game.soundFx.current);
        game.soundFx.stop();
        game.soundFx.play(10);
        assertEquals(10, game.soundFx.current);
    }
}

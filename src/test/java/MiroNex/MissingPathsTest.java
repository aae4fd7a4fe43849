/*
 * Loads test level 10, whose file has no paths. Checks that the game shows its alert for the
 * missing hero path, and that some thread still runs GameScreen.run.
 */
package MiroNex;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MissingPathsTest
{
    @Test
    public void aLevelWithoutPathsShowsTheGamesAlertAndKeepsItsThread() throws Exception
    {
        // src/test/resources/10.s3p holds no paths
        Play.loadTestLevel(10);
        Display display = Display.getDisplay(MiroNex_2.getInstance());
        // the camera path's alert comes first and the hero path's replaces it at once
        Host.waitFor("the hero path alert", () -> display.getCurrent() instanceof Alert
            && ((Alert)display.getCurrent()).getString().equals("hero path is null"));
        // Scans the stack of every live thread for a run frame of GameScreen.
        assertTrue("the game thread is alive", Thread.getAllStackTraces().values().stream()
            .anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("run")
                && frame.getClassName().equals(GameScreen.class.getName()))));
    }
}

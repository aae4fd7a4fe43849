/*
 * Entry point of the application: the constructor stores the single instance, passes itself to
 * unnamed.MidletHolder.setMidlet, and creates and starts the GameScreen before startApp shows it.
 * destroyApp saves the options, requests garbage collection, waits 200 ms and then reports the app
 * destroyed. showAlert shows a six-second alarm and then returns to the game screen.
 */
package MiroNex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MiroNex_2 extends MIDlet {

    private GameScreen game;
    private static MiroNex_2 instance;

    public MiroNex_2() {
        unnamed.MidletHolder.setMidlet(this);

        instance = this;

        game = new GameScreen();
        game.start();
    }

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(game);
    }

    public final void showAlert(String msg) {
       Alert alert = new Alert("Внимание", msg, null, AlertType.ALARM);

       alert.setTimeout(6000);
       Display display = Display.getDisplay(this);
       display.setCurrent(alert ,this.game);
    }
    protected void pauseApp() {
    }

    protected synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        game.saveOptions();
        
        System.gc();
        
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
           ex.printStackTrace();
        }
        notifyDestroyed();
    }

     public static MiroNex_2 getInstance() {
     return instance;
  }
}

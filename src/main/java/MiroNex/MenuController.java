/*
 * Runs a carousel menu from static state shared with one GameScreen. init stores the game, the
 * texture set and the item ids, then selects the entry matching a given id. handleKey moves the
 * selection with wraparound, or, for select and back keys, sets pending and starts a fade. tick
 * waits for the transition to reach 0 before activate dispatches on the back flag or the selected
 * item id. paint shows the current label between its neighbours, or an alternate frame during the
 * 100 ms after a move.
 */
package MiroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuController
{

    static GameScreen game;
    /**
     * Item ids, used both as text ids for the labels and as action ids in activate.
     */
    static int items[];
    static TextureSet menu;
    /**
     * Index into items, kept within 0..items.length-1 by handleKey.
     */
    static byte selected;
    /**
     * True from a select or back key until activate runs after the fade.
     */
    static boolean pending;
    static boolean backPending;
    /**
     * Elapsed ms of the last up or down move; it drives both the 100 ms key lockout and the
     * alternate frame in paint.
     */
    static int lastKeyTime;

    public MenuController()
    {
    }

    /**
     * selectedIndex is matched against item ids, not positions, and falls back to 0 when no id
     * matches. For example, items {2, 3, 7} with selectedIndex 7 gives selected 2.
     */
    public static void init(GameScreen gameInstance, TextureSet menuSet, int menuItems[], byte selectedIndex)
    {
        game = gameInstance;
        items = menuItems;
        menu = menuSet;
        selected = 0;
        for(byte i = 0; i < menuItems.length; i++)
        {
            if(menuItems[i] != selectedIndex)
            {
                continue;
            }
            selected = i;
            break;
        }

    }

    public static void paint(Graphics g)
    {
        // More than 100 ms after the last move, paint draws frame part 12 with arrow parts 8 and 9
        // and three labels. Otherwise it draws parts 13, 10 and 11 without text.
        if(lastKeyTime + 100 < GameScreen.elapsedMs())
        {
            int x = menu.parts[12].width;
            int y = menu.parts[12].height;
            int px = GameScreen.viewCenterX - (x >> 1);
            int py = GameScreen.viewCenterY - (y >> 1);
            DataLoader.drawSprite(g, menu, 12, px, py);
            DataLoader.drawSprite(g, menu, 8, px - menu.parts[8].width, py + (y - menu.parts[8].height >> 1));
            DataLoader.drawSprite(g, menu, 9, px + x, py + (y - menu.parts[8].height >> 1));
            String label = DataLoader.loadText(items[selected]);
            x = DataLoader.stringWidth(label, 0);
            // Subtraction binds tighter than the shift, so this is (screenHeight - lineHeight) /
            // 2. For example, 320 and 20 give 150.
            int textY = GameScreen.screenHeight - DataLoader.lineHeights[0] >> 1;
            px = GameScreen.screenWidth - x >> 1;
            DataLoader.drawString(g, px, textY, label, 0);
            // The label above wraps to the last item when the first one is selected.
            if(selected - 1 < 0)
            {
                label = DataLoader.loadText(items[items.length - 1]);
            } else
            {
                label = DataLoader.loadText(items[selected - 1]);
            }
            x = DataLoader.stringWidth(label, 1);
            px = GameScreen.screenWidth - x >> 1;
            // The label above sits 18 px below the frame top, and the label below sits 18 px above
            // its bottom. Each is centred on its font's line height.
            DataLoader.drawString(g, px, py + 18 - DataLoader.lineHeights[1] / 2, label, 1);
            if(selected + 1 >= items.length)
            {
                label = DataLoader.loadText(items[0]);
            } else
            {
                label = DataLoader.loadText(items[selected + 1]);
            }
            x = DataLoader.stringWidth(label, 1);
            px = GameScreen.screenWidth - x >> 1;
            DataLoader.drawString(g, px, py + y - 18 - DataLoader.lineHeights[1] / 2, label, 1);
        } else
        {
            int x = menu.parts[13].width;
            int y = menu.parts[13].height;
            int px = GameScreen.viewCenterX - (x >> 1);
            int py = GameScreen.viewCenterY - (y >> 1);
            DataLoader.drawSprite(g, menu, 13, px, py);
            DataLoader.drawSprite(g, menu, 10, px - menu.parts[10].width, py + (y - menu.parts[10].height >> 1));
            DataLoader.drawSprite(g, menu, 11, px + x, py + (y - menu.parts[11].height >> 1));
        }
    }

    /**
     * Expected once per frame; a selection only acts after the fade has brought transition back to
     * 0.
     */
    static void tick()
    {
        if(game.transition == 0 && pending)
        {
            activate();
        }
    }

    private static void select()
    {
        pending = true;
        game.startFadeOut();
    }

    private static void activate()
    {
        // A pending back press takes precedence over the selected item.
        if(backPending)
        {
            backPending = false;
            game.pushScreen(2);
        } else
        {
            // Maps item ids to screens. Id 2 goes straight to state 1 when maxLevel is 0 and
            // otherwise opens screen 5. An id without a case does nothing but still clears
            // pending.
            switch(items[selected])
            {
            case 2:
                if(game.maxLevel == 0)
                {
                    game.setState(1);
                } else
                {
                    game.pushScreen(5);
                }
                break;

            case 3:
                game.pushScreen(7);
                break;

            case 6:
                game.pushScreen(8);
                break;

            case 7:
                game.pushScreen(2);
                break;

            case 4:
                game.pushScreen(9);
                break;

            case 5:
                game.pushScreen(10);
                break;
            }
        }
        pending = false;
    }

    private static void back()
    {
        pending = true;
        game.startFadeOut();
        backPending = true;
    }

    public static void handleKey(int key, int gameKey)
    {
        // Every key, select and back included, is ignored for 100 ms after an up or down move;
        // select and back do not themselves update lastKeyTime.
        if(lastKeyTime + 100 > GameScreen.elapsedMs())
        {
            return;
        }
        if(key == -6 || gameKey == Canvas.FIRE)
        {
            select();
        } else
        if(key == -7)
        {
            back();
        } else
        if(key == Canvas.KEY_NUM2 || gameKey == Canvas.UP)
        {
            selected--;
            lastKeyTime = GameScreen.elapsedMs();
        } else
        if(key == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN)
        {
            selected++;
            lastKeyTime = GameScreen.elapsedMs();
        }
        // Wraps the selection; with 3 items, -1 becomes 2 and 3 becomes 0.
        if(selected < 0)
        {
            selected = (byte)(items.length - 1);
        } else
        if(selected > items.length - 1)
        {
            selected = 0;
        }
    }

}

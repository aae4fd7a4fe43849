/*
 * Level-select map: init loads point positions for up to ten levels from section "1" of
 * "/map.geo", render draws the unlocked and locked markers plus a cursor on the current level, and
 * handleKey moves the cursor or queues an action behind a fade-out. update runs the queued action
 * only while game.transition is 0, so a key press takes effect after the fade.
 */
package MiroNex;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class
PathMap
{
    static int[][] positions;
    static GameScreen game;
    static boolean pendingSelect;
    static boolean pendingAction;
    /**
     * Highest selectable level index; levels above it are drawn locked and the cursor cannot reach
     * them.
     */
    public static int maxIndex = 0;

    public static void
    init(GameScreen gameScreen, int maxLevel)
    {
        maxIndex = maxLevel;
        DataLoader.open("/map.geo");
        Hashtable t = DataLoader.getSection("1");
        positions = new int[10][];
        fillPositions(t, positions);
        game = gameScreen;
    }

    /**
     * Keys are "L" for point 0 of level L or "L P" for point P; values 1 and 2 are the point's x
     * and y. For key "3 2" with values {_, 40, 60}, points[3][4] is 40 and points[3][5] is 60.
     * Only the first count×2 entries are copied, so a level's points must be numbered from 0
     * without gaps, and level numbers must be 0–9.
     */
    private static void
    fillPositions(Hashtable section, int[][] table)
    {
        int[][] points = new int[10][section.size() * 2];
        int[] pointCounts = new int[10];

        for (Enumeration keys = section.keys();
                keys.hasMoreElements();) {

            String key = (String)keys.nextElement();
            int[] pos = DataLoader.getValues("1", key);

            if (key.indexOf(" ") == -1) {
                int level = Integer.parseInt(key);

                points[level][0] = pos[1];
                points[level][1] = pos[2];
                ++pointCounts[level];
            } else {
                int spaceIdx = key.indexOf(" ");
                int level = Integer.parseInt(key.substring(0, spaceIdx));
                int point = Integer.parseInt(key.substring(spaceIdx + 1, key.length()));

                points[level][point * 2] = pos[1];
                points[level][point * 2 + 1] = pos[2];
                ++pointCounts[level];
            }
        }

        for (int i = 0; i < points.length; ++i) {
            table[i] = new int[pointCounts[i] * 2];
            System.arraycopy(points[i], 0, table[i], 0, pointCounts[i] * 2);
        }
    }

    static void
    update()
    {
        if (game.transition == 0)
            flushPending();
    }

    static void
    render(Graphics g)
    {
        // Each level's first point uses sprite 23 when unlocked or 28 when locked, and its other
        // points use 24 or 29; every sprite is centred on its point by subtracting half its size.
        for (int i = 0; i < positions.length; ++i) {
            // левел
            for (int j = 0; j < positions[i].length >> 1; ++j) {
                if (j == 0) {
                    if (i <= maxIndex)
                        DataLoader.drawSprite(g, GameScreen.uiAtlas, 23, 0 + positions[i][j * 2] - (GameScreen.uiAtlas.parts[23].width >> 1), 0 + positions[i][j * 2 + 1] - (GameScreen.uiAtlas.parts[23].height >> 1));
                    else if (i > maxIndex)
                        DataLoader.drawSprite(g, GameScreen.uiAtlas, 28, 0 + positions[i][j * 2] - (GameScreen.uiAtlas.parts[28].width >> 1), 0 + positions[i][j * 2 + 1] - (GameScreen.uiAtlas.parts[28].height >> 1));
                } else {
                    if (i <= maxIndex)
                        DataLoader.drawSprite(g, GameScreen.uiAtlas, 24, 0 + positions[i][j * 2] - (GameScreen.uiAtlas.parts[24].width >> 1), 0 + positions[i][j * 2 + 1] - (GameScreen.uiAtlas.parts[24].height >> 1));
                    else
                        DataLoader.drawSprite(g, GameScreen.uiAtlas, 29, 0 + positions[i][j * 2] - (GameScreen.uiAtlas.parts[29].width >> 1), 0 + positions[i][j * 2 + 1] - (GameScreen.uiAtlas.parts[29].height >> 1));
                }
            }
        }
        // The cursor sprite sits on the current level's first point, so that level must have at
        // least one point.
        DataLoader.drawSprite(g, GameScreen.uiAtlas, 25, 0 + positions[GameScreen.currentLevel][0] - (GameScreen.uiAtlas.parts[25].width >> 1), 0 + positions[GameScreen.currentLevel][1] - (GameScreen.uiAtlas.parts[25].height >> 1));
    }

    static void
    handleKey(int code, int action)
    {

        // Up and down move the cursor by one level, clamped to 0 and maxIndex: at maxIndex 4,
        // pressing up on level 4 stays on 4.
        if (code == Canvas.KEY_NUM2 || action == Canvas.UP) {
            if ((GameScreen.currentLevel = GameScreen.currentLevel + 1) > maxIndex) {
                GameScreen.currentLevel = maxIndex;
            }
            return;
        }

        if (code == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            if ((GameScreen.currentLevel = GameScreen.currentLevel - 1) < 0) {
                GameScreen.currentLevel = 0;
            }
            return;
        }

        // левая софт-клавиша
        if (code == -6 || code == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            pendingAction = true;
            game.startFadeOut();
            return;
        }

        // правая софт-клавиша
        if (code == -7) {
            pendingSelect = true;
            game.startFadeOut();
            return;
        }
    }

    /**
     * Each queued action runs once and its flag is cleared; if both were queued before the fade
     * ended, the action screen is pushed first and then state 0 is set.
     */
    private static void
    flushPending()
    {
        if (pendingAction) {
            game.pushScreen(18);
            pendingAction = false;
        }
        if (pendingSelect) {
            game.setState(0);
            pendingSelect = false;
        }
    }
}

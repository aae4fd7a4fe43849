/*
 * Runs one modal dialog at a time from static state: an optional title, a block of wrapped text or
 * list rows, a column of selectable commands, optional scroll arrows and a tiled frame. openScreen
 * picks the text ids, command ids and banners for a screen id, fills the fields through show or
 * showList, starts the open animation and asks the GameScreen to fade in. paint grows or shrinks
 * the dialog over 500 ms through setHeight and layout, then draws each block. handleKey moves the
 * selection, scrolls, or drives the name-entry grid of screen 19, and on confirm or back sets
 * closing or pendingBack and starts a fade-out. update waits for the transition to reach 0 and
 * then calls fireCommand, which either pops the dialog or changes the game state.
 */
package MiroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so each openScreen call overwrites the previous dialog; fields that show
 * and showList do not reset, such as selectedIndex with no matching command or the grid cursor,
 * carry over.
 */
public final class DialogScreen {
    /**
     * Outer width of the frame, 90% of the screen rounded down; a 240-pixel screen gives 216. It
     * is fixed when the class loads.
     */
    static int dialogWidth = (GameScreen.screenWidth * 9) / 10;
    /**
     * Gap in pixels applied above and below each block (title, text, commands, arrows), so each
     * block costs 2 * padding extra height.
     */
    static int padding = 4;
    /**
     * Height of the filled area between the top and bottom frame parts 4 and 5; only setHeight
     * sets it, and layout reads it to size the text list.
     */
    static int contentHeight;
    static int contentWidth;
    /**
     * Left edge of the whole frame, not of the fill: the fill and text start at contentX plus the
     * width of part 6.
     */
    static int contentX;
    /**
     * Top edge of the frame; the fill starts topPadding below it.
     */
    static int contentY;
    static GameScreen canvas;
    /**
     * Drawn centred at the top when non-null; on screen 19 it holds the name being typed, which
     * fireCommand stores with the score.
     */
    static String title;
    /**
     * Rows of the text area: wrapped text from show, or the array passed to showList kept by
     * reference; null entries are skipped when painting.
     */
    static String lines[];
    static int listHeight;
    /**
     * Number of rows that fit when scrollable; paint stops after this many, and the scroll keys
     * clamp firstLine to lines.length - visibleLines.
     */
    static int visibleLines;
    /**
     * Index of the first row drawn; reset to 0 whenever new lines are set.
     */
    static int firstLine;
    /**
     * Command ids shown through DataLoader.commandLabel; fireCommand compares
     * commands[selectedIndex] against fixed ids per screen.
     */
    static byte[] commands;
    static int selectedIndex;
    static boolean centerText;
    /**
     * Height of the top frame part 4, cast to byte; the fill begins this far below contentY.
     */
    static byte topPadding;
    /**
     * Rewritten by every layout call: true only after a relayout that reserved room for the
     * arrows.
     */
    static boolean scrollable;
    /**
     * The id given to openScreen; paint treats 9 and 19 specially, handleKey closes screen 31 on
     * any key, and fireCommand switches on it.
     */
    static int screenId;
    /**
     * Set by a confirm that should run the screen's command; update then calls fireCommand, which
     * clears it.
     */
    static boolean pendingBack;
    /**
     * Set when the dialog should only be popped; fireCommand checks it first and finishAction
     * clears it.
     */
    static boolean closing;
    /**
     * GameScreen.elapsedMs value when the current open or close animation began; both animations
     * last 500 ms.
     */
    private static int animStart;
    private static boolean animIn;
    private static boolean animOut;
    /**
     * Target outer height that the open animation grows to and the close animation shrinks from;
     * computed by layout.
     */
    private static int fullHeight;
    /**
     * Character grid for screen 19, one array per drawn row; unused cells of the last row hold
     * '\0'.
     */
    private static char[][] gridChars;
    /**
     * One empty string per grid row, handed to showList so lines has the right length while
     * drawGridRow does the drawing.
     */
    private static String gridRows[];
    /**
     * Width of every grid cell after buildGrid stretches the cells over the row.
     */
    private static int cellWidth;
    private static int cursorCol;
    private static int cursorRow;
    private static int lastRowCols;

    static
    {
        // Parts 6 and 7 are the left and right side strips drawn by paintFrame. For screen 19,
        // buildGrid reads contentWidth before showList sets it, so the first dialog sees this
        // value.
        contentWidth = dialogWidth - (byte)GameScreen.uiAtlas.parts[6].width - (byte)GameScreen.uiAtlas.parts[7].width;
    }

    /**
     * Opens a text dialog. When commands are given, the cursor starts on the last entry equal to
     * selectedCommand. If no entry matches, selectedIndex keeps its value from the previous
     * dialog.
     */
    private static void show(GameScreen game, int id, String titleText, String text, byte commandIds[], byte selectedCommand, boolean centered)
    {
        canvas = game;
        screenId = id;
        centerText = centered;
        // Centres the frame horizontally: '-' binds tighter than '>>', so this is (viewWidth -
        // dialogWidth) / 2; 240 and 216 give 12.
        contentX = GameScreen.viewWidth - dialogWidth >> 1;
        topPadding = (byte)GameScreen.uiAtlas.parts[4].height;
        contentWidth = dialogWidth - (byte)GameScreen.uiAtlas.parts[6].width - (byte)GameScreen.uiAtlas.parts[7].width;
        // Clears the previous dialog's title and commands so a null argument leaves them out of
        // this one.
        title = null;
        commands = null;
        if(titleText != null)
            title = titleText;
        if(commandIds != null && commandIds.length > 0)
        {
            commands = commandIds;
            for (int j = 0; j < commands.length; j++) {
				if (commands[j] == selectedCommand) {
					selectedIndex = j;
				}
			}
        }
        if(text != null && text.length() > 0)
        {
            // Wraps in font 2, the font every size here is measured in, to the fill width minus
            // padding on both sides.
            lines = DataLoader.wrapText(text, (byte)2, contentWidth - padding * 2);
            firstLine = 0;
        } else
        {
            lines = null;
        }
        // layout uses the contentHeight left by the last setHeight; paint calls setHeight each
        // frame, which reruns layout with the current height.
        layout(false);
    }

    /**
     * Works out fullHeight, the target height of the open dialog, and how many text lines fit.
     * With withArrows true it reserves a row for the scroll arrows.
     */
    private static void layout(boolean withArrows)
    {
        int titleHeight = 0;
        if(title != null)
            titleHeight = 2 * padding + DataLoader.lineHeights[2];
        int commandsHeight = 0;
        if(commands != null)
            commandsHeight = 2 * padding + commands.length * (DataLoader.lineHeights[2] + 2);
        int linesHeight = 0;
        if(lines != null)
            linesHeight = 2 * padding + lines.length * (DataLoader.lineHeights[2] + 2);
        int arrowsHeight = 0;
        scrollable = withArrows;
        if(withArrows)
            arrowsHeight = 2 * padding + GameScreen.uiAtlas.parts[37].height;
        // Parts 4 and 5 are the top and bottom frame strips, so fullHeight is the outer height
        // including the frame.
        fullHeight = arrowsHeight + titleHeight + commandsHeight + linesHeight + GameScreen.uiAtlas.parts[4].height + GameScreen.uiAtlas.parts[5].height;
        // Capped so two part-20 heights of the view stay free; the text list then gets less room
        // and may need to scroll.
        if(fullHeight > GameScreen.viewHeight - GameScreen.uiAtlas.parts[20].height * 2)
            fullHeight = GameScreen.viewHeight - GameScreen.uiAtlas.parts[20].height * 2;
        if(lines != null)
        {
            // Text gets the content height left after the other blocks; contentHeight 150 with a
            // 20-pixel title leaves 130, and (130 - 8) / 14 gives 8 visible lines.
            listHeight = contentHeight - titleHeight - commandsHeight - arrowsHeight;
            if(listHeight < 0)
                listHeight = 0;
            // The relayout below runs at most once per call, since it passes true, and is skipped
            // while animating, so during the open and close animations text is cut off by height
            // instead of scrolled.
            visibleLines = (listHeight - 2 * padding) / (DataLoader.lineHeights[2] + 2);
            // text does not fit: relayout with room for the scroll arrows
            if(!scrollable && !animOut && !animIn && visibleLines < lines.length)
                layout(true);
        }
    }

    /**
     * Like show, but takes ready-made rows without wrapping and always resets selectedIndex to 0;
     * the rows array itself is kept in lines.
     */
    private static void showList(GameScreen game, int id, String titleText, String listLines[], byte commandIds[], boolean centered)
    {
        canvas = game;
        screenId = id;
        centerText = centered;
        contentX = GameScreen.viewWidth - dialogWidth >> 1;
        topPadding = (byte)GameScreen.uiAtlas.parts[4].height;
        contentWidth = dialogWidth - (byte)GameScreen.uiAtlas.parts[6].width - (byte)GameScreen.uiAtlas.parts[7].width;
        title = null;
        commands = null;
        if(titleText != null)
            title = titleText;
        if(commandIds != null && commandIds.length > 0)
        {
            commands = commandIds;
        }
        selectedIndex = 0;
        if(listLines != null && listLines.length > 0)
        {
            lines = listLines;
            firstLine = 0;
        } else
        {
            lines = null;
        }
        layout(false);
    }

    /**
     * Places a dialog of the given total height centred vertically and relays out its contents. A
     * negative height leaves the layout unchanged.
     */
    private static void setHeight(int height)
    {
        if(height < 0)
        {
            return;
        } else
        {
            // Centres vertically with the same precedence as contentX; viewHeight 320 and height
            // 200 give contentY 60.
            contentY = GameScreen.viewHeight - height >> 1;
            contentHeight = height - (byte)GameScreen.uiAtlas.parts[4].height - (byte)GameScreen.uiAtlas.parts[5].height;
            // Rerunning layout here lets visibleLines follow the animated height on each frame.
            layout(false);
            return;
        }
    }

    /**
     * Splits the character set into rows of equal cells to fit width. Cells past the last character
     * keep the char default '\0', and the cursor code relies on that to find where the last row
     * ends.
     */
    private static void buildGrid(int width)
    {
        // Text 0 is the set of characters offered for name entry, in grid order.
        String chars = DataLoader.loadText(0);
        cellWidth = 0;
        // The widest character plus a space in font 2 sets the minimum cell width.
        for(int j = chars.length(); j-- > 0;)
        {
            char c = chars.charAt(j);
            cellWidth = Math.max(DataLoader.stringWidth(c + " ", 2), cellWidth);
        }

        // Stretches the cells to fill the width evenly. Example: width 100 with widest cell 12
        // gives 8 columns, and cellWidth stays 100 / 8 = 12.
        int columns = width / cellWidth;
        cellWidth = width / columns;
        // Row count rounds up: 20 characters in 8 columns give 3 rows.
        gridChars = new char[(chars.length() + columns - 1) / columns][columns];
        gridRows = new String[gridChars.length];
        for(int row = 0; row < gridChars.length; row++)
        {
            gridRows[row] = "";
            for(int col = 0; col < gridChars[0].length; col++)
            {
                // The character is read before the end check, so the final character is stored and
                // the loop stops right after it; later cells of the last row are never written.
                gridChars[row][col] = chars.charAt(row * columns + col);
                if(row * columns + col + 1 >= chars.length())
                {
                    // On the last row this stores columns minus the index of the final character,
                    // e.g. 20 characters with 8 columns ends at index 3 and stores 5. The value is
                    // used as a half-cell centring offset.
                    lastRowCols = columns - col;
                    break;
                }
            }

        }

    }

    /**
     * Draws one row of grid characters, each centred in its cell, and boxes the cursor cell; the
     * caller's colour is restored at the end.
     */
    private static void drawGridRow(Graphics g, int x, int y, int row)
    {
        int c = g.getColor();
        // 255 is pure blue in RGB; the cursor box below is drawn in it.
        g.setColor(255);
        for(int col = 0; col < gridChars[row].length; col++)
        {
            int w = DataLoader.charWidth(2, gridChars[row][col]);
            int ax;
            // the last row is centred
            if(row == gridChars.length - 1)
            {
                // The last row is shifted right by lastRowCols half-cells; cellWidth 12 and
                // lastRowCols 5 shift it by 30 pixels, then a 6-pixel glyph is centred with (12 -
                // 6) / 2 = 3.
                ax = x + (cellWidth * lastRowCols >> 1) + cellWidth * col + (cellWidth - w >> 1);
            } else
            {
                ax = x + cellWidth * col + (cellWidth - w >> 1);
            }
            DataLoader.drawString(g, ax, y, gridChars[row][col] + "", 2);
            if(col == cursorCol && row == cursorRow)
            {
                // The box starts 2 pixels left of the glyph and 1 above it, and is 3 pixels wider
                // than the glyph.
                g.drawRect(ax - 2, y - 1, w + 3, DataLoader.lineHeights[2] + 2);
            }
        }

        g.setColor(c);
    }

    // Maps the cursor column when moving between a full row and the centred last row.
    private static int findColumn(int newRow, int oldRow, int col)
    {
        // The caller must already have set cursorRow to newRow, since gridChars[cursorRow] below
        // is read as the new row.
        int newCol = 0;
        if(newRow == gridChars.length - 1)
        {
            // With cellWidth 12 and lastRowCols 5 the last row starts 30 pixels in: from column 4,
            // x is 48, and column 1 at 42 is within 6 pixels, so it is chosen. Columns 0 to 2 give
            // x of at most 30 and stay at 0.
            int x = cellWidth * col;
            if((cellWidth * lastRowCols >> 1) < x)
            {
                do
                {
                    if(Math.abs(x - ((cellWidth * lastRowCols >> 1) + cellWidth * newCol)) <= cellWidth / 2)
                    {
                        break;
                    }
                    newCol++;
                } while(newCol < gridChars[cursorRow].length - 1);
            }

            // Steps back over empty cells: with 20 characters in 8 columns, column 7 maps to 4,
            // which is empty, and ends on 3.
            for(; gridChars[cursorRow][newCol] == '\0'; newCol--);
        } else
        if(oldRow == gridChars.length - 1)
        {
            // Reverse mapping: from last-row column 1, x is 42, and full-row column 3 at 36 is the
            // first within 6 pixels.
            int x = (cellWidth * lastRowCols >> 1) + cellWidth * col;
            newCol = 0;
            do
            {
                if(Math.abs(x - cellWidth * newCol) <= cellWidth / 2)
                {
                    break;
                }
                newCol++;
            } while(newCol < gridChars[cursorRow].length - 1);
        } else
        {
            // Between two full rows the column is kept.
            newCol = col;
        }
        return newCol;
    }

    static void paint(Graphics g)
    {
        int h = 0;
        // Open and close animations both run for 500 ms from animStart.
        if(GameScreen.elapsedMs() - animStart < 500)
        {
            if(animIn)
            {
                int min = GameScreen.uiAtlas.parts[4].height + GameScreen.uiAtlas.parts[5].height;
                // Height grows linearly from the bare frame (parts 4 and 5) to fullHeight; a
                // minimum of 16 and fullHeight 216 give 116 after 250 ms.
                h = min + ((GameScreen.elapsedMs() - animStart) * (fullHeight - min) / 500);
                setHeight(h);
            } else
            if(animOut)
            {
                h = 0;
                // Shrinks linearly from fullHeight to 0; halfway through, a 216-pixel dialog is
                // 108 tall.
                h = fullHeight - ((GameScreen.elapsedMs() - animStart) * fullHeight / 500);
                setHeight(h);
            }
        } else
        {
            if(animIn)
            {
                // Clearing animIn ends the open animation; animOut stays set after a close, so h
                // stays 0 and nothing is drawn until the next beginOpen.
                animIn = false;
            }
            if(!animIn & !animOut)
            {
                // layout may enlarge fullHeight here to fit the scroll arrows; contentY and
                // contentHeight catch up on the next frame.
                setHeight(fullHeight);
                h = fullHeight;
            }
        }

        // Skips all drawing while the height cannot hold the top and bottom frame parts, which
        // also covers a finished close.
        if(h < GameScreen.uiAtlas.parts[4].height + GameScreen.uiAtlas.parts[5].height)
        {
            return;
        }
        g.setColor(0xeedd6f);
        // The fill spans the inside of the frame: from the right of the left side strip,
        // contentWidth wide and contentHeight tall.
        g.fillRect(contentX + GameScreen.uiAtlas.parts[6].width, contentY + topPadding, contentWidth, contentHeight);
        // ax is the running y position of each block; every block adds padding above and below its
        // rows.
        int ax = contentY + topPadding;
        if(title != null)
        {
            ax += padding;
            // The title is drawn only once the growing dialog has room for it, but its padding is
            // counted either way.
            if(ax + DataLoader.lineHeights[2] <= contentY + topPadding + contentHeight)
            {
                String s = title;
                int sw = DataLoader.stringWidth(s, 2);
                int sx = GameScreen.viewCenterX - (sw >> 1);
                DataLoader.drawString(g, sx, ax, s, 2);
                // Parts 35 and 36 flank the title, one part width away from the text and centred
                // on the line height.
                int iy = DataLoader.lineHeights[2] - GameScreen.uiAtlas.parts[35].height >> 1;
                DataLoader.drawSprite(g, GameScreen.uiAtlas, 35, sx - 2 * GameScreen.uiAtlas.parts[35].width, ax + iy);
                DataLoader.drawSprite(g, GameScreen.uiAtlas, 36, sx + sw + GameScreen.uiAtlas.parts[36].width, ax + iy);
                ax += DataLoader.lineHeights[2];
            }
            ax += padding;
        }
        if(lines != null)
        {
            ax += padding;
            for(int i = firstLine; i < lines.length; i++)
            {
                if(lines[i] == null)
                {
                    continue;
                }
                // Stops when the next row would pass the bottom of the fill, or, when scrollable,
                // after visibleLines rows; a null row is skipped without moving ax.
                if(ax + DataLoader.lineHeights[2] > contentY + topPadding + contentHeight || scrollable && i - firstLine >= visibleLines)
                {
                    break;
                }
                int sw = DataLoader.stringWidth(lines[i], 2);
                // Screens 9 and 19 draw their own rows; other screens either centre each row or
                // split it at its first space.
                if(centerText && screenId != 9 && screenId != 19)
                {
                    DataLoader.drawString(g, GameScreen.viewCenterX - (sw >> 1), ax, lines[i], 2);
                } else
                if(!centerText && screenId != 9 && screenId != 19)
                {
                    // left part before the first space, right-aligned remainder
                    int k = lines[i].indexOf(" ");
                    // A row with no space is not drawn, but ax still advances for it.
                    if(k != -1)
                    {
                        String s2 = lines[i].substring(0, k);
                        String s3 = lines[i].substring(k + 1, lines[i].length());
                        int w3 = DataLoader.stringWidth(s3, 2);
                        DataLoader.drawString(g, (contentX + padding) + (byte)GameScreen.uiAtlas.parts[6].width, ax, s2, 2);
                        // The right part ends padding pixels inside the right side strip; contentX
                        // 12, strip 8, contentWidth 200, padding 4 and a 30-pixel string put it at
                        // x 186.
                        DataLoader.drawString(g, (contentX + (byte)GameScreen.uiAtlas.parts[6].width + contentWidth) - padding - w3, ax, s3, 2);
                    }
                } else
                if(screenId == 9 && screenId != 19)
                {
                    // High-score rows read canvas.names and canvas.scoreValues at the same index
                    // i, numbered from 1; lines is canvas.names here, so a null name skips its
                    // row.
                    String s1 = (i + 1) + ". " + canvas.names[i];
                    DataLoader.drawString(g, (contentX + padding) + (byte)GameScreen.uiAtlas.parts[6].width, ax, s1, 2);
                    String s4 = canvas.scoreValues[i] + "";
                    int w4 = DataLoader.stringWidth(s4, 2);
                    DataLoader.drawString(g, (contentX + (byte)GameScreen.uiAtlas.parts[6].width + contentWidth) - padding - w4, ax, s4, 2);
                } else
                if(screenId == 19)
                {
                    // For the grid the row string is ignored and i is used as the grid row.
                    drawGridRow(g, (contentX + padding) + (byte)GameScreen.uiAtlas.parts[6].width, ax, i);
                }
                ax += DataLoader.lineHeights[2] + 2;
            }

            ax += padding;
        }
        if(commands != null)
        {
            ax += padding;
            // Commands are drawn only while they fit in the current animated height.
            for(int i = 0; i < commands.length && ax + DataLoader.lineHeights[2] <= contentY + topPadding + contentHeight; i++)
            {
                String s = DataLoader.commandLabel(commands[i]);
                int w = DataLoader.stringWidth(s, 2);
                int sx = GameScreen.viewCenterX - (w >> 1);
                DataLoader.drawString(g, sx, ax, s, 2);
                // The selected label is bracketed by parts 18 and 19, centred on the line height
                // like the title sprites.
                if(i == selectedIndex)
                {
                    int iy = DataLoader.lineHeights[2] - GameScreen.uiAtlas.parts[18].height >> 1;
                    DataLoader.drawSprite(g, GameScreen.uiAtlas, 18, sx - 2 * GameScreen.uiAtlas.parts[18].width, ax + iy);
                    DataLoader.drawSprite(g, GameScreen.uiAtlas, 19, sx + w + GameScreen.uiAtlas.parts[18].width, ax + iy);
                }
                ax += DataLoader.lineHeights[2] + 2;
            }

            ax += padding;
        }
        if(scrollable)
        {
            ax += padding;
            // Arrow parts depend on scroll position: 37 alone at the top, 38 alone once the last
            // line is visible, both side by side around the screen centre otherwise.
            if(firstLine == 0)
            {
                DataLoader.drawSprite(g, GameScreen.uiAtlas, 37, (GameScreen.screenWidth - GameScreen.uiAtlas.parts[37].width >> 1), ax);
            } else
            if(firstLine + visibleLines >= lines.length)
            {
                DataLoader.drawSprite(g, GameScreen.uiAtlas, 38, (GameScreen.screenWidth - GameScreen.uiAtlas.parts[38].width >> 1), ax);
            } else
            {
                DataLoader.drawSprite(g, GameScreen.uiAtlas, 38, GameScreen.screenWidth / 2 - GameScreen.uiAtlas.parts[38].width, ax);
                DataLoader.drawSprite(g, GameScreen.uiAtlas, 37, GameScreen.screenWidth / 2, ax);
            }
        }
        // The frame goes on last, over the fill, at the animated height h.
        paintFrame(g, contentX, contentY, dialogWidth, h);
        // paintFrame puts back the clip it found; this then opens the clip to the whole view.
        g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
    }

    /**
     * Commands fire only once the screen transition has finished (transition == 0), so the
     * fade-out completes before the state changes. The game loop may see state 3 before the
     * first dialog has set canvas, on the key event's thread; there is nothing to fire then.
     */
    static void update()
    {
        if(canvas != null && canvas.transition == 0 && (closing || pendingBack))
        {
            fireCommand();
        }
    }

    /**
     * Acts on the keypad digit in keyCode, or on the same action given as the game action key.
     */
    static void handleKey(int keyCode, int key)
    {
        // Screen 31 closes on any key, without the close animation.
        if(screenId == 31)
        {
            closing = true;
            canvas.startFadeOut();
            return;
        }
        if(keyCode == Canvas.KEY_NUM2 || key == Canvas.UP)
        {
            if(screenId == 19)
            {
                int oldRow = cursorRow;
                // Rows wrap: moving up from row 0 goes to the last row.
                cursorRow--;
                if(cursorRow < 0)
                {
                    cursorRow = gridChars.length - 1;
                }
                cursorCol = findColumn(cursorRow, oldRow, cursorCol);
                return;
            }
            // Commands take the key before scrolling; the selection clamps at both ends rather
            // than wrapping.
            if(commands != null && commands.length > 0)
            {
                selectedIndex--;
                selectedIndex = DataLoader.clamp(selectedIndex, 0, commands.length - 1);
            } else
            if(scrollable)
            {
                // Clamped to 0 through lines.length - visibleLines; 20 lines with 8 visible stop
                // at firstLine 12.
                firstLine = DataLoader.clamp(--firstLine, 0, lines.length - visibleLines);
            }
            return;
        }
        if(keyCode == Canvas.KEY_NUM8 || key == Canvas.DOWN)
        {
            if(screenId == 19)
            {
                int oldRow = cursorRow;
                cursorRow++;
                if(cursorRow == gridChars.length)
                {
                    cursorRow = 0;
                }
                cursorCol = findColumn(cursorRow, oldRow, cursorCol);
                return;
            }
            if(commands != null && commands.length > 0)
            {
                selectedIndex++;
                selectedIndex = DataLoader.clamp(selectedIndex, 0, commands.length - 1);
            } else
            if(scrollable)
            {
                firstLine = DataLoader.clamp(++firstLine, 0, lines.length - visibleLines);
            }
            return;
        }
        if(keyCode == Canvas.KEY_NUM6 || key == Canvas.RIGHT)
        {
            if(screenId == 19)
            {
                cursorCol++;
                // Past the end of a row, or onto an empty cell of the last row, the cursor moves
                // to column 0 of the next row, wrapping to row 0.
                if(cursorCol == gridChars[cursorRow].length || gridChars[cursorRow][cursorCol] == '\0')
                {
                    cursorCol = 0;
                    cursorRow++;
                    if(cursorRow == gridChars.length)
                    {
                        cursorRow = 0;
                        return;
                    }
                }
            }
            return;
        }
        if(keyCode == Canvas.KEY_NUM4 || key == Canvas.LEFT)
        {
            if(screenId == 19)
            {
                cursorCol--;
                if(cursorCol < 0)
                {
                    // Before column 0 the cursor moves to the last column of the row above;
                    // wrapping from row 0 into the last row, it steps back over empty cells to the
                    // final character.
                    cursorCol = gridChars[cursorRow].length - 1;
                    cursorRow--;
                    if(cursorRow < 0)
                    {
                        cursorRow = gridChars.length - 1;
                        for(; gridChars[cursorRow][cursorCol] == '\0'; cursorCol--);
                    }
                }
            }
            return;
        }
        // Key -6 confirms but never types on screen 19; there it falls through to the bannerIds
        // checks below.
        if(keyCode == -6 || keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE)
        {
            if(screenId == 19 && (keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE))
            {
                // append the selected character while the name still fits
                if(DataLoader.stringWidth(title + gridChars[cursorRow][cursorCol], 2) < contentWidth - 2 * padding >> 1)
                {
                    title += gridChars[cursorRow][cursorCol];
                }
                return;
            }
            // When bannerIds[0] is 22 and bannerIds[1] is not, confirm only pops the dialog
            // through closing, with no close animation; when both are 22 it does nothing.
            if(canvas.bannerIds[0] == 22 && canvas.bannerIds[1] != 22)
            {
                closing = true;
                canvas.startFadeOut();
                return;
            }
            if(canvas.bannerIds[0] != 22)
            {
                // Otherwise confirm plays the close animation and sets pendingBack, so update runs
                // the screen's command through fireCommand once the fade-out ends.
                beginClose();
                pendingBack = true;
                canvas.startFadeOut();
                return;
            }
            return;
        }
        // Key -7 deletes the last typed character on screen 19; elsewhere, unless bannerIds[1] is
        // 22, it closes with the animation and pops the dialog.
        if(keyCode == -7)
        {
            if(screenId == 19)
            {
                if(title.length() > 0)
                {
                    title = title.substring(0, title.length() - 1);
                }
                return;
            }
            if(canvas.bannerIds[1] == 22)
            {
                return;
            }
            beginClose();
            closing = true;
            canvas.startFadeOut();
        }
    }

    /**
     * Restarts the 500 ms timer for the open animation; paint reads animStart and both flags.
     */
    private static void beginOpen()
    {
        animStart = GameScreen.elapsedMs();
        animOut = false;
        animIn = true;
    }

    /**
     * Restarts the timer for the close animation; animOut stays true afterwards, so paint keeps
     * the dialog hidden.
     */
    private static void beginClose()
    {
        animStart = GameScreen.elapsedMs();
        animOut = true;
        animIn = false;
    }

    /**
     * Pops the dialog's state from the GameScreen and clears closing so update stops firing.
     */
    private static void finishAction()
    {
        canvas.popState();
        closing = false;
    }

    private static void fireCommand()
    {
        // Cleared first so a single fade-out fires the command only once.
        pendingBack = false;
        if(closing)
        {
            // closing takes priority: the dialog is just popped and no command is acted on.
            finishAction();
            return;
        }
        switch(screenId)
        {
        case 1:
            // 34 is the entry openScreen preselects when sound is on, so choosing it enables
            // sound; after the break the dialog is popped.
            canvas.soundOn = commands[selectedIndex] == 34;
            canvas.soundFx.setEnabled(canvas.soundOn);
            break;

        case 2:
            if(commands[selectedIndex] == 9)
            {
                canvas.stop();
                return;
            } else
            {
                finishAction();
                return;
            }

        case 3:
            canvas.vibraOn = commands[selectedIndex] == 34;
            break;

        case 5:
            if(commands[selectedIndex] == 27)
            {
                // Continues from the highest level reached.
                GameScreen.currentLevel = canvas.maxLevel;
                canvas.setState(1);
                return;
            }
            if(commands[selectedIndex] == 28)
            {
                // Opens screen 6, whose confirm resets progress below.
                canvas.pushScreen(6);
                return;
            } else
            {
                return;
            }

        case 6:
            if(commands[selectedIndex] == 9)
            {
                // Resets progress to level 0 and sets firstRun before entering state 1.
                canvas.maxLevel = 0;
                GameScreen.currentLevel = 0;
                canvas.firstRun = true;
                canvas.setState(1);
                return;
            } else
            {
                finishAction();
                return;
            }

        case 10:
            if(commands[selectedIndex] == 31)
            {
                canvas.pushScreen(1);
                return;
            }
            if(commands[selectedIndex] == 33)
            {
                canvas.pushScreen(3);
                return;
            } else
            {
                return;
            }

        case 11:
            // Each of the five command ids openScreen gives screen 11 leads to its own state or
            // screen, returning without finishAction.
            if(commands[selectedIndex] == 27)
            {
                canvas.setState(2);
                return;
            }
            if(commands[selectedIndex] == 28)
            {
                canvas.pushScreen(13);
                return;
            }
            if(commands[selectedIndex] == 31)
            {
                canvas.pushScreen(1);
                return;
            }
            if(commands[selectedIndex] == 30)
            {
                canvas.pushScreen(12);
                return;
            }
            if(commands[selectedIndex] == 7)
            {
                canvas.pushScreen(2);
                return;
            }
            return;

        case 12:
            if(commands[selectedIndex] == 9)
            {
                canvas.setState(0);
                return;
            } else
            {
                finishAction();
                return;
            }

        case 13:
            if(commands[selectedIndex] == 9)
            {
                canvas.setState(7);
                return;
            } else
            {
                finishAction();
                return;
            }

        case 14:
            // The state change runs before the chosen sound setting is stored.
            canvas.setState(0);
            canvas.soundOn = commands[selectedIndex] == 34;
            canvas.soundFx.setEnabled(canvas.soundOn);
            return;

        case 15:
            // Finishing the last level sets both levels back to 9, the last on the map; with a new
            // high score it opens screen 30.
            if(GameScreen.currentLevel == 10)
            {
                GameScreen.currentLevel = 9;
                canvas.maxLevel = 9;
                if(canvas.isNewHighScore())
                {
                    canvas.pushScreen(30);
                    return;
                }
            }
            // Finishing level 10 without a new high score sets level 9 and then enters state 6,
            // since 9 is not 7.
            if(GameScreen.currentLevel == 7)
            {
                canvas.setState(1);
                return;
            } else
            {
                canvas.setState(6);
                return;
            }

        case 16:
            if(commands[selectedIndex] == 9)
            {
                canvas.setState(7);
                return;
            } else
            {
                canvas.setState(0);
                return;
            }

        case 17:
            canvas.pushScreen(15);
            return;

        case 18:
            canvas.setState(4);
            return;

        case 19:
            // Stores the typed name held in title with the current total score, then enters state
            // 1.
            canvas.addScore(title, canvas.totalScore);
            canvas.setState(1);
            return;

        case 30:
            // 9 opens the name-entry grid of screen 19; the other choice goes to state 0.
            if(commands[selectedIndex] == 9)
            {
                canvas.pushScreen(19);
                return;
            } else
            {
                canvas.setState(0);
                return;
            }
        }
        // Reached by cases that break and by any id without a case, such as 7, 8, 9 and 31 to 41,
        // so all of these just pop the dialog.
        finishAction();
    }

    /**
     * Returns false for an id with no case and skips startFadeIn, though the animation timer and
     * the (8, 11) banners have already been set; values supplies the rows of screen 15.
     */
    public static boolean openScreen(GameScreen game, int i, String values[])
    {
        canvas = game;
        beginOpen();
        // Default banners; cases below that call setBanners again replace them.
        canvas.setBanners(8, 11);
        boolean opened = true;
        switch(i)
        {
        case 1:
            // The current sound setting picks which of 34 and 35 starts selected.
            show(canvas, i, DataLoader.loadText(31), DataLoader.loadText(19), new byte[] {
                34, 35
            }, (byte)(canvas.soundOn ? 34 : 35), true);
            break;

        case 2:
            show(canvas, i, DataLoader.loadText(7), DataLoader.loadText(23), new byte[] {
                9, 10
            }, (byte)9, true);
            break;

        case 3:
            show(canvas, i, DataLoader.loadText(33), DataLoader.loadText(20), new byte[] {
                34, 35
            }, (byte)(canvas.vibraOn ? 34 : 35), true);
            break;

        case 5:
            show(canvas, i, DataLoader.loadText(2), null, new byte[] {
                27, 28
            }, (byte)27, true);
            break;

        case 6:
            show(canvas, i, DataLoader.loadText(28), DataLoader.loadText(21), new byte[] {
                9, 10
            }, (byte)9, true);
            break;

        case 7:
            canvas.setBanners(22, 11);
            show(canvas, i, DataLoader.loadText(3), DataLoader.loadText(53), null, (byte)0, true);
            break;

        case 8:
            canvas.setBanners(22, 11);
            show(canvas, i, DataLoader.loadText(6), DataLoader.loadText(66), null, (byte)0, true);
            break;

        case 9:
            canvas.setBanners(22, 11);
            // The rows are canvas.names itself, so paint reads names and scoreValues together for
            // screen 9.
            showList(canvas, i, DataLoader.loadText(4), canvas.names, null, false);
            break;

        case 10:
            show(canvas, i, DataLoader.loadText(5), null, new byte[] {
                31, 33
            }, (byte)31, true);
            break;

        case 11:
            show(canvas, i, null, null, new byte[] {
                27, 28, 31, 30, 7
            }, (byte)27, true);
            break;

        case 12:
            show(canvas, i, null, DataLoader.loadText(24), new byte[] {
                9, 10
            }, (byte)9, true);
            break;

        case 13:
            show(canvas, i, null, DataLoader.loadText(25), new byte[] {
                9, 10
            }, (byte)9, true);
            break;

        case 14:
            show(canvas, i, DataLoader.loadText(31), DataLoader.loadText(19), new byte[] {
                34, 35
            }, (byte)(canvas.soundOn ? 34 : 35), true);
            canvas.setBanners(8, 22);
            break;

        case 15:
            showList(canvas, i, DataLoader.loadText(67), values, null, true);
            canvas.setBanners(12, 22);
            break;

        case 16:
            show(canvas, i, null, DataLoader.loadText(26), new byte[] {
                9, 10
            }, (byte)9, true);
            canvas.setBanners(8, 22);
            break;

        case 17:
            show(canvas, i, null, DataLoader.loadText(55), null, (byte)0, true);
            canvas.setBanners(12, 22);
            break;

        case 18:
            // Text id follows the level: 56 plus currentLevel for levels 0 to 9, so level 3 shows
            // text 59.
            switch(GameScreen.currentLevel)
            {
            case 0:
                show(canvas, i, null, DataLoader.loadText(56), null, (byte)0, true);
                break;

            case 1:
                show(canvas, i, null, DataLoader.loadText(57), null, (byte)0, true);
                break;

            case 2:
                show(canvas, i, null, DataLoader.loadText(58), null, (byte)0, true);
                break;

            case 3:
                show(canvas, i, null, DataLoader.loadText(59), null, (byte)0, true);
                break;

            case 4:
                show(canvas, i, null, DataLoader.loadText(60), null, (byte)0, true);
                break;

            case 5:
                show(canvas, i, null, DataLoader.loadText(61), null, (byte)0, true);
                break;

            case 6:
                show(canvas, i, null, DataLoader.loadText(62), null, (byte)0, true);
                break;

            case 7:
                show(canvas, i, null, DataLoader.loadText(63), null, (byte)0, true);
                break;

            case 8:
                show(canvas, i, null, DataLoader.loadText(64), null, (byte)0, true);
                break;

            case 9:
                show(canvas, i, null, DataLoader.loadText(65), null, (byte)0, true);
                break;
            }
            canvas.setBanners(36, 11);
            break;

        case 19:
            // character grid for name entry; the typed name is kept in title
            buildGrid(contentWidth - 2 * padding);
            // The title starts as an empty string, so the title block is reserved and typing fills
            // it.
            showList(canvas, i, "", gridRows, null, true);
            canvas.setBanners(37, 38);
            break;

        case 30:
            show(canvas, i, null, DataLoader.loadText(52), new byte[] {
                9, 10
            }, (byte)9, true);
            canvas.setBanners(8, 22);
            break;

        case 31:
            // Text 46 for level 2, 45 for level 6, 44 for any other level.
            switch(GameScreen.currentLevel)
            {
            case 2:
                show(canvas, i, null, DataLoader.loadText(46), null, (byte)0, true);
                break;

            case 6:
                show(canvas, i, null, DataLoader.loadText(45), null, (byte)0, true);
                break;

            default:
                show(canvas, i, null, DataLoader.loadText(44), null, (byte)0, true);
                break;
            }
            canvas.setBanners(22, 22);
            break;

        case 32:
            show(canvas, i, null, DataLoader.loadText(49), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 33:
            show(canvas, i, null, DataLoader.loadText(47), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 34:
            show(canvas, i, null, DataLoader.loadText(51), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 35:
            show(canvas, i, null, DataLoader.loadText(50), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 36:
            show(canvas, i, null, DataLoader.loadText(40), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 37:
            show(canvas, i, null, DataLoader.loadText(42), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 38:
            show(canvas, i, null, DataLoader.loadText(43), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 39:
            show(canvas, i, null, DataLoader.loadText(41), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 40:
            show(canvas, i, null, DataLoader.loadText(48), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        case 41:
            show(canvas, i, null, DataLoader.loadText(54), null, (byte)0, true);
            canvas.setBanners(27, 22);
            break;

        default:
            opened = false;
            break;
        }
        if(opened)
        {
            // Fading in starts only for a known screen.
            canvas.startFadeIn();
        }
        return opened;
    }

    /**
     * Draws the frame tiles around a box at x, y of size w by h, clipped to the box and to the
     * vertical extent of the current clip, then restores the caller's clip.
     */
    private static void paintFrame(Graphics g, final int x, final int y, final int w, final int h)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The vertical clip is the overlap of the current clip with y to y + h: clip 0 to 320 with
        // y 60 and h 200 gives 60 and 200. Horizontally it is just x to x + w.
        int nClipY = y < cy ? cy : y;
        int nClipH = cy + ch - nClipY;
        if ((nClipY + nClipH) > (y + h)) {
			nClipH = (y + h) - nClipY;
		}
        g.setClip(x, nClipY, w, nClipH);
        // DataLoader gets the same rectangle, and each drawClippedPart call below receives it too.
        DataLoader.beginClip(x, nClipY, w, nClipH);
        int wl = GameScreen.uiAtlas.parts[0].width;
        int wr = GameScreen.uiAtlas.parts[1].width;
        int k;
        // Top and bottom strips tile between the corners, and the last tile is pulled left to end
        // flush, overlapping the one before; x 12, w 216, corner widths 8 and tile 16 put tiles at
        // 20, 36, up to 196, then 204 instead of 212.
        for(k = x + wl; k < (x + w) - wr; k += GameScreen.uiAtlas.parts[4].width)
        {
            int dk = k;
            if((dk + GameScreen.uiAtlas.parts[4].width) > (x + w) - wr) {
				dk = (-GameScreen.uiAtlas.parts[4].width + x + w) - wr;
			}
            DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 4, dk, y, x, nClipY, w, nClipH);
            DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 5, dk, (y + h) - GameScreen.uiAtlas.parts[5].height, x, nClipY, w, nClipH);
        }

        int hl = GameScreen.uiAtlas.parts[0].height;
        int hr = GameScreen.uiAtlas.parts[2].height;
        // Side strips tile the same way, from below the top-left corner down to above the bottom,
        // using part 2's height for the bottom end.
        for(k = y + hl; k < (y + h) - hr; k += GameScreen.uiAtlas.parts[6].height)
        {
            int dk = k;
            if((dk + GameScreen.uiAtlas.parts[6].height) > (y + h) - hr) {
				dk = (-GameScreen.uiAtlas.parts[6].height + y + h) - hr;
			}
            // Left pieces are drawn only when x is not negative; right pieces only when their left
            // edge lies left of the dialog's right edge.
            if(x >= 0) {
				DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 6, x, dk, x, nClipY, w, nClipH);
			}
            if((x + w) - GameScreen.uiAtlas.parts[7].width < contentX + dialogWidth) {
				DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 7, (x + w) - GameScreen.uiAtlas.parts[7].width, dk, x, nClipY, w, nClipH);
			}
        }

        // Corners go on last, over the strip ends: part 0 top-left, 2 bottom-left, 1 top-right, 3
        // bottom-right.
        if(x >= 0) {
			DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 0, x, y, x, nClipY, w, nClipH);
		}
        if(x >= 0) {
			DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 2, x, (y + h) - GameScreen.uiAtlas.parts[2].height, x, nClipY, w, nClipH);
		}
        if((x + w) - GameScreen.uiAtlas.parts[1].width < contentX + dialogWidth) {
			DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 1, (x + w) - GameScreen.uiAtlas.parts[1].width, y, x, nClipY, w, nClipH);
		}
        if((x + w) - GameScreen.uiAtlas.parts[1].width < contentX + dialogWidth) {
			DataLoader.drawClippedPart(g, GameScreen.uiAtlas, 3, (x + w) - GameScreen.uiAtlas.parts[3].width, (y + h) - GameScreen.uiAtlas.parts[3].height, x, nClipY, w, nClipH);
		}
        // Ends DataLoader's clip and puts back the clip saved on entry, so the caller's later
        // drawing is unaffected.
        DataLoader.endClip();
        g.setClip(cx, cy, cw, ch);
    }

}

package chicken;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The screen manager: the loading screen, the main menu, the high-score table and the controls.
 * Its own thread does the menu's slow work, the wait for the start-up logo and the online share,
 * so that neither runs on the canvas timer.
 */
public class MenuThread extends Thread {
    /**
     * The screens index TITLES, and draw passes 1 to drawWrappedText only for screens at or below
     * SCREEN_MAIN, so LOADING and MAIN must stay the two lowest values.
     */
    public static final int SCREEN_LOADING = 0;
    public static final int SCREEN_MAIN = 1;
    public static final int SCREEN_SCORES = 2;
    public static final int SCREEN_CONTROLS = 3;

    private static final String[] TITLES = { "Loading", "Menu", "High scores", "Controls" };
    private static final String[] ITEMS = { "Play", "High scores", "Controls" };
    // the name the online score server keeps the game's scores under
    private static final String SCORE_ID = "Chicken";

    private Chicken chicken;
    private GameCanvas canvas;
    int screen = SCREEN_LOADING;
    int selected = 0; // highlighted line of the main menu or the controls
    int first = 0; // first line shown of the high-score table
    boolean changing = false; // after Change, the next key pressed becomes the highlighted control
    boolean sharing = false; // a Share waits for the thread
    String shareText = ""; // what the last Share brought back
    String text = ""; // the lines of the screen as last drawn, '|' between them

    public MenuThread(Chicken chicken) {
        this.chicken = chicken;
        canvas = chicken.canvas;
    }

    /*
    Gives the canvas to the menu; with commands set, the main menu's commands go on it.
    */
    public void enterScreen(boolean commands) {
        canvas.screenState = GameCanvas.STATE_MENU;
        if (commands) {
            setCommands(canvas.SELECT_COMMAND, canvas.EXIT_COMMAND);
        }
    }

    /*
    Shows the loading screen and starts the thread, which brings up the main menu once the
    start-up logo has run.
    */
    public void startLoading() {
        screen = SCREEN_LOADING;
        draw();
        start();
    }

    public void showMenu(boolean commands) {
        screen = SCREEN_MAIN;
        selected = 0;
        changing = false;
        enterScreen(commands);
        draw();
    }

    public void run() {
        try {
            // as long as the start-up logo that startApp schedules
            sleep(3250L);
            showMenu(false);
            while (true) {
                // The flag is read in a loop under the lock that commandAction sets it and
                // notifies under, so a wakeup with nothing to send goes back to waiting.
                synchronized (this) {
                    while (!sharing) {
                        wait();
                    }
                }
                // The network call runs outside the lock, so the synchronized draw that ticks and
                // keys call is not held up while it waits for the server.
                share();
            }
        } catch (InterruptedException e) {
            // Exit ends the thread
        }
    }

    /*
    Sends the best entry of the table to the online score server and keeps its answer, the rank
    or the error, for the high-score screen.
    */
    private void share() {
        ScoreClient client = new ScoreClient();
        // Only row 0, the best entry, is sent, with its long score narrowed to int. A result of 0
        // is success; any other value leaves an error message on the client.
        if (client.submitScore(SCORE_ID, (int) chicken.topScores[0], chicken.topLevels[0], Chicken.token, chicken.statusText, chicken.detail, System.getProperty("microedition.platform")) == 0) {
            shareText = new StringBuffer().append("Online rank: ").append(client.getRank()).toString();
        } else {
            shareText = client.getErrorMessage();
        }
        // Cleared only after shareText is set, so once a Share is allowed again the answer is
        // already there for the next tick's redraw.
        sharing = false;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == canvas.EXIT_COMMAND) {
            // The interrupt wakes the thread from its sleep or wait with InterruptedException,
            // which ends run.
            Chicken.quit();
            interrupt();
        } else if (screen != SCREEN_LOADING) {
            if (c == canvas.SELECT_COMMAND) {
                open();
            } else if (c == canvas.BACK_COMMAND) {
                showMenu(true);
            } else if (c == canvas.CHANGE_COMMAND) {
                changing = true;
                draw();
            } else if (c == canvas.SHARE_COMMAND && !sharing) {
                // Set before the thread is woken, so "Sending..." is drawn at once.
                shareText = "Sending...";
                synchronized (this) {
                    sharing = true;
                    notify();
                }
                draw();
            }
        }
    }

    public void keyPressed(int keyCode, int gameAction) {
        if (screen == SCREEN_LOADING) {
            return;
        }
        if (changing) {
            // Stores the raw key code for the highlighted control, 0 for left and 1 for right, and
            // saves it at once.
            chicken.moveKeys[selected] = keyCode;
            chicken.saveGame();
            changing = false;
        } else if (gameAction == Canvas.FIRE && screen == SCREEN_MAIN) {
            open();
            return;
        } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            int step = (gameAction == Canvas.UP ? -1 : 1);
            if (screen == SCREEN_SCORES) {
                // draw keeps the table from scrolling past its end
                first = Math.max(0, first + step);
            } else {
                selected = Math.max(0, Math.min(selected + step, screen == SCREEN_MAIN ? ITEMS.length - 1 : 1));
            }
        }
        draw();
    }

    /*
    Redraws the screen every tick, so that the thread's work shows once it is done.
    */
    public void tick() {
        draw();
    }

    /*
    Opens the highlighted line of the main menu.
    */
    private void open() {
        if (selected == 0) {
            // All menu commands go, so that only the game's own commands show.
            removeCommands();
            chicken.retry();
        } else if (selected == 1) {
            screen = SCREEN_SCORES;
            first = 0;
            // A new visit starts at the top, and the previous answer is cleared.
            shareText = "";
            setCommands(canvas.BACK_COMMAND, canvas.SHARE_COMMAND);
            draw();
        } else {
            screen = SCREEN_CONTROLS;
            selected = 0;
            setCommands(canvas.BACK_COMMAND, canvas.CHANGE_COMMAND);
            draw();
        }
    }

    private void setCommands(Command left, Command right) {
        // All five are removed first, so that exactly the two given are left, whatever screen came
        // before.
        removeCommands();
        canvas.addCommand(left);
        canvas.addCommand(right);
    }

    private void removeCommands() {
        canvas.removeCommand(canvas.SELECT_COMMAND);
        canvas.removeCommand(canvas.EXIT_COMMAND);
        canvas.removeCommand(canvas.BACK_COMMAND);
        canvas.removeCommand(canvas.SHARE_COMMAND);
        canvas.removeCommand(canvas.CHANGE_COMMAND);
    }

    /*
    Draws the title bar and, in a panel below it, the lines of the current screen. The high-score
    table scrolls, with a scroll bar in the panel's column.
    */
    private synchronized void draw() {
        int x = canvas.offsetX;
        // 12 is the title bar's height; the panel takes the rest of the box.
        int y = canvas.offsetY + 12;
        int height = canvas.boxHeight - 12;
        // the text leaves room for the panel's frame and, on the right, its column
        int textWidth = canvas.boxWidth - 13;
        // Characters of font 0 per line, for instance 163 wide with 7-wide characters gives 23.
        int chars = textWidth / canvas.charWidths[0];
        StringBuffer lines = new StringBuffer();
        canvas.drawBorder();
        canvas.drawTitleBar(x, canvas.offsetY, canvas.boxWidth, 12, TITLES[screen]);
        canvas.drawPanel(x, y, canvas.boxWidth, height, screen == SCREEN_SCORES);
        canvas.selectFonts(0, 1);
        canvas.setHighlightColors(0xFFFFFF, 0xFFDC00);
        canvas.lineSpacingExtra = 2;
        String[] items = null;
        if (screen == SCREEN_LOADING) {
            lines.append("Loading...");
        } else if (screen == SCREEN_MAIN) {
            items = ITEMS;
        } else if (screen == SCREEN_SCORES) {
            if (shareText.length() > 0) {
                // The doubled '|' leaves a blank line under the answer.
                lines.append(shareText).append("||");
            }
            // Always RANK_COUNT rows, empty ones included, then a blank line and the totals.
            for (int i = 0; i < Chicken.RANK_COUNT; i++) {
                lines.append(canvas.padText(new StringBuffer().append(i + 1).append(". Level ").append(chicken.topLevels[i]).toString(), String.valueOf(chicken.topScores[i]), chars, '.')).append('|');
            }
            lines.append('|').append(canvas.padText("Games", String.valueOf(chicken.gamesPlayed), chars, '.'));
            lines.append('|').append(canvas.padText("Crossings", String.valueOf(chicken.totalCrosses), chars, '.'));
            lines.append('|').append(canvas.padText("Deaths", String.valueOf(chicken.totalDeaths), chars, '.'));
            lines.append('|').append(canvas.padText("Points", String.valueOf(chicken.totalEarned), chars, '.'));
        } else {
            items = new String[] { canvas.padText("Left", canvas.getKeyName(chicken.moveKeys[0]), chars, '.'), canvas.padText("Right", canvas.getKeyName(chicken.moveKeys[1]), chars, '.') };
        }
        if (items != null) {
            // the highlighted line is drawn in the highlight font and underlined
            for (int i = 0; i < items.length; i++) {
                lines.append(i == selected ? "`" : "").append(items[i]).append('|');
            }
            canvas.setHighlightRange(selected, selected);
        }
        if (changing) {
            lines.append("|Press the new key");
        }
        text = lines.toString();
        // 4 pixels of margin at top and bottom; for instance a height of 100 with 10-high
        // characters and 2 of spacing gives 92 / 12 = 7 lines.
        int visible = (height - 8) / (canvas.charHeights[0] + canvas.lineSpacingExtra);
        int total = canvas.countLines(text, x + 4, y + 4, textWidth, height - 8);
        // Clamps the top so the last page fills the panel; when everything fits, first is 0.
        first = Math.max(0, Math.min(first, total - visible));
        canvas.drawWrappedText(text, x + 4, y + 4, textWidth, height - 8, first, screen <= SCREEN_MAIN ? 1 : 0);
        if (screen == SCREEN_SCORES) {
            canvas.drawScrollBar(total, visible, first, x + 4, y + 4, textWidth, height - 8);
        }
        canvas.repaint();
        // The paint is done before draw returns.
        canvas.serviceRepaints();
    }
}

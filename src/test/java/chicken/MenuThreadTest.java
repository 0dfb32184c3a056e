/*
 * Drives the menu through keys and commands with the timer stopped, checking Play, the high-score
 * screen and how a control key is set.
 */
package chicken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuThreadTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.stopClock();
    }

    @Before
    public void backToTheMenu() {
        // Returns to the main menu with its commands and the first line highlighted, whatever the
        // previous test left behind.
        Phone.menu.showMenu(true);
    }

    @Test
    public void playStartsTheGameAndItsMenuCommandBringsTheMenuBack() throws Exception {
        int games = Phone.chicken.gamesPlayed;
        Phone.play();
        assertEquals(GameCanvas.STATE_GAME, Phone.canvas.screenState);
        assertEquals(games + 1, Phone.chicken.gamesPlayed);
        Phone.command(Phone.canvas.MENU_COMMAND);
        assertEquals(GameCanvas.STATE_MENU, Phone.canvas.screenState);
        assertEquals(MenuThread.SCREEN_MAIN, Phone.menu.screen);
        // The backtick marks the highlighted line, and '|' ends each line.
        assertEquals("`Play|High scores|Controls|", Phone.menu.text);
    }

    @Test
    public void highScoresListTheTableAndTheTotals() {
        assertEquals(1, Phone.chicken.recordScore(1500L, 3, 7, 2));
        Phone.pressAction(Canvas.DOWN);
        Phone.command(Phone.canvas.SELECT_COMMAND);
        String[] lines = Phone.menu.text.split("\\|");
        assertEquals("1. Level 3.........1500", lines[0]);
        // Each line is 23 characters, the padded width, and an empty place shows level 0 and score
        // 0.
        assertEquals("2. Level 0............0", lines[1]);
        // After the ten place lines comes the blank line that draw puts before the totals, so
        // Games sits at index 11.
        assertEquals("", lines[10]);
        assertEquals("Crossings.............7", lines[12]);
        assertEquals("Deaths................2", lines[13]);
        assertEquals("Points.............1500", lines[14]);
        // the table is taller than its panel: DOWN scrolls it, no further than its end
        for (int i = 0; i < 5; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        // Five DOWNs would set first to 5, but draw clamps it to the total less the visible lines,
        // which is 2 here.
        assertEquals(2, Phone.menu.first);
        Phone.command(Phone.canvas.BACK_COMMAND);
        assertEquals(MenuThread.SCREEN_MAIN, Phone.menu.screen);
    }

    @Test
    public void controlsSetAKeyThatIsSavedAndMovesTheChicken() throws Exception {
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        // FIRE on the main menu opens the highlighted Controls line.
        Phone.pressAction(Canvas.FIRE);
        assertEquals(MenuThread.SCREEN_CONTROLS, Phone.menu.screen);
        // DOWN selects Right, the last of the two control lines.
        Phone.pressAction(Canvas.DOWN);
        Phone.command(Phone.canvas.CHANGE_COMMAND);
        Phone.press(Canvas.KEY_NUM9);
        assertEquals("`Right.................9", Phone.menu.text.split("\\|")[1]);
        Phone.chicken.moveKeys[1] = Canvas.KEY_NUM6;
        // Loading over a changed value shows that the new key was saved and not only kept in
        // memory.
        Phone.chicken.loadGame();
        assertEquals(Canvas.KEY_NUM9, Phone.chicken.moveKeys[1]);

        Phone.command(Phone.canvas.BACK_COMMAND);
        Phone.play();
        GameScreen game = Phone.chicken.gameScreen;
        Phone.tick(12);
        int x = Phone.intField(game, "chickenX");
        Phone.press(Canvas.KEY_NUM9);
        Phone.tick(2);
        Phone.release(Canvas.KEY_NUM9);
        // Two ticks held at 3 pixels a tick move the chicken 6.
        assertEquals(x + 6, Phone.intField(game, "chickenX"));
        // Leaves the game, so the next test starts from the menu.
        Phone.command(Phone.canvas.MENU_COMMAND);
    }
}

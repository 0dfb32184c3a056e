/*
 * Tests the game's launch by starting the phone once for all tests and recording the menu screen
 * and text right after the start. One test then checks the built game, its menu state and the
 * saved launch values; the other checks that the loading screen came before the menu.
 */
package chicken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static int firstScreen;
    private static String firstText;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        // Read before any wait, so these fields hold the loading screen the second test expects.
        firstScreen = Phone.menu.screen;
        firstText = Phone.menu.text;
    }

    @Test
    public void startBuildsTheGameAndWritesTheSave() throws Exception {
        Chicken chicken = Phone.chicken;
        Phone.waitForMenu();
        assertNotNull(chicken.gameScreen);
        assertSame(chicken.canvas, chicken.display.getCurrent());
        assertEquals(GameCanvas.STATE_MENU, chicken.canvas.screenState);
        // the launch counters went up from the empty store and were written back
        assertEquals(0, chicken.selectedIndex);
        assertEquals(1, chicken.level);
        // Setting a non-zero value first means the 0 asserted after loadGame must have been read
        // back from the store.
        chicken.selectedIndex = 7;
        assertTrue(chicken.loadGame());
        assertEquals(0, chicken.selectedIndex);
    }

    @Test
    public void startShowsTheLoadingScreenThenTheMenu() throws Exception {
        assertEquals(MenuThread.SCREEN_LOADING, firstScreen);
        assertEquals("Loading...", firstText);
        Phone.waitForMenu();
        assertEquals("`Play|High scores|Controls|", Phone.menu.text);
    }
}

package chicken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game, started by Play on the menu and driven by keys, commands and ticks. The clock is the
 * test's own and Chicken.random is seeded, so each run is the same.
 */
public class GameScreenTest {
    private static GameScreen game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.stopClock();
        game = Phone.chicken.gameScreen;
    }

    @Before
    public void play() throws Exception {
        // Reseeded before each game, so the traffic is the same in every test.
        Chicken.random.setSeed(7L);
        Phone.play();
        waitUntilRunning();
    }

    @After
    public void leave() {
        // After a game over the canvas is already back on the menu, and Menu is not sent.
        if (Phone.canvas.screenState == GameCanvas.STATE_GAME) {
            Phone.command(Phone.canvas.MENU_COMMAND);
        }
    }

    private static int get(String name) throws Exception {
        return Phone.intField(game, name);
    }

    private static boolean is(String name) throws Exception {
        return ((Boolean) Phone.field(game, name)).booleanValue();
    }

    /** Ticks through the level box, until the chicken can move. */
    private static void waitUntilRunning() throws Exception {
        for (int i = 0; i < 20 && !is("running"); i++) {
            Phone.tick(1);
        }
    }

    /**
     * Crosses as a careful player would: holding right, but waiting at the start and on the median
     * until the cars in the lanes ahead are clear of the chicken's row. A hit sends it back.
     */
    private static void cross() throws Exception {
        int left = get("crossesLeft");
        // Bounded at 1000 ticks; it stops once the crossing counts or the game ends.
        for (int i = 0; i < 1000 && get("crossesLeft") == left && !is("gameOver"); i++) {
            int x = get("chickenX");
            boolean go = true;
            // The chicken is 12 wide. Still short of lane 0 means checking lanes 0 and 1; on the
            // 25-wide median it means checking lanes 2 and 3.
            if (x + 12 < get("roadLeft") + 18) {
                go = clear(0, x) && clear(1, x);
            } else if (x >= get("centerX") && x + 12 < get("centerX") + 25) {
                go = clear(2, x) && clear(3, x);
            }
            if (go) {
                Phone.press(Canvas.KEY_NUM6);
            } else {
                Phone.release(Canvas.KEY_NUM6);
            }
            Phone.tick(1);
        }
        Phone.release(Canvas.KEY_NUM6);
    }

    /**
     * No car of the lane meets the chicken's row in the ticks in which the chicken, setting off
     * from x, is in that lane: its body, x+1 to x+11, moves 3 a tick before the cars move, and the
     * widest car, less its edge, covers the lane's middle -4 to +5.
     */
    private static boolean clear(int lane, int x) throws Exception {
        int middle = ((int[]) Phone.field(game, "spawnX"))[lane];
        // The first tick at which x+11 reaches the lane's left edge, middle-4 (+2 rounds up), and
        // the last at which x+1 is still within middle+5. For instance middle 60 and x 30 give
        // ticks 5 to 11.
        int from = (middle - 4 - 11 - x + 2) / 3;
        int to = (middle + 5 - 1 - x) / 3;
        int speed = ((int[]) Phone.field(game, "laneSpeed"))[lane];
        int[] type = (int[]) Phone.field(game, "carType");
        int[] carLane = (int[]) Phone.field(game, "carLane");
        int[] y = (int[]) Phone.field(game, "carY");
        int[] height = (int[]) Phone.field(game, "carTypeHeight");
        int row = get("chickenY");
        // 20 car slots; a type of -1 marks an empty slot.
        for (int i = 0; i < 20; i++) {
            if (type[i] > -1 && carLane[i] == lane) {
                // Cars move evenly, so the positions at the two end ticks bound the whole sweep;
                // the car body, y+1 to y+height-1, is tested against the chicken's rows, row to
                // row+13.
                if (Math.min(y[i] + speed * from, y[i] + speed * to) + 1 <= row + 13 && Math.max(y[i] + speed * from, y[i] + speed * to) + height[type[i]] - 1 >= row) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Steps into the first lane and waits there for a car. */
    private static void standInTraffic() throws Exception {
        int deaths = get("deaths");
        Phone.press(Canvas.KEY_NUM6);
        // Six ticks at 3 a tick carry the chicken 18 into the road.
        Phone.tick(6);
        Phone.release(Canvas.KEY_NUM6);
        for (int i = 0; i < 1000 && get("deaths") == deaths; i++) {
            Phone.tick(1);
        }
    }

    /** Crosses until the level is done, then lets its time drain until what comes next. */
    private static void finishLevel() throws Exception {
        for (int i = 0; i < 20 && get("crossesLeft") > 0; i++) {
            cross();
        }
        int level = get("level");
        // Waits until either the next level begins or an intermission starts.
        for (int i = 0; i < 1000 && get("level") == level && !is("intermission"); i++) {
            Phone.tick(1);
        }
    }

    @Test
    public void crossingScoresAndTheLeftKeyStopsAtTheStart() throws Exception {
        int start = get("chickenX");
        Phone.press(Phone.canvas.getKeyCode(Canvas.LEFT));
        Phone.tick(3);
        Phone.release(Phone.canvas.getKeyCode(Canvas.LEFT));
        assertEquals(start, get("chickenX"));
        cross();
        assertEquals(4, get("crossesLeft"));
        // A crossing is worth 10 and returns the chicken to the start.
        assertEquals(10, get("score"));
        assertEquals(start, get("chickenX"));
    }

    @Test
    public void aHitCosts25PointsButNeverGoesBelowZero() throws Exception {
        int start = get("chickenX");
        standInTraffic();
        assertEquals(1, get("deaths"));
        // 0 - 25 is held at 0.
        assertEquals(0, get("score"));
        assertEquals(start, get("chickenX"));
        cross();
        cross();
        cross();
        long score = get("score");
        standInTraffic();
        // Three crossings give at least 30, so the full 25 comes off.
        assertEquals(score - 25, get("score"));
    }

    @Test
    public void levelCompleteDrainsTheTimeThenTheNextLevelStarts() throws Exception {
        for (int i = 0; i < 4; i++) {
            cross();
        }
        assertEquals(0, get("deaths"));
        cross();
        // the time left after the last crossing is drained at 10 a unit in a level with no death
        assertTrue(is("levelComplete"));
        long score = get("score");
        int time = get("timeLeft");
        for (int i = 0; i < 100 && get("level") == 1; i++) {
            Phone.tick(1);
        }
        assertEquals(score + 10 * time, get("score"));
        assertEquals(2, get("level"));
        assertEquals(5, get("crossesLeft"));
        // Level 2 has five crossings in 90 units, with lanes 0 and 1 running opposite to 2 and 3.
        assertEquals(90, get("timeLeft"));
        int[] speed = (int[]) Phone.field(game, "laneSpeed");
        assertTrue(speed[0] > 0 && speed[1] > 0 && speed[2] < 0 && speed[3] < 0);

        // and at 5 a unit after a death
        waitUntilRunning();
        // One death in this level halves the drain rate.
        standInTraffic();
        for (int i = 0; i < 20 && get("crossesLeft") > 1; i++) {
            cross();
        }
        // The last crossing is made alone so the score and time are read right after it.
        cross();
        score = get("score");
        time = get("timeLeft");
        for (int i = 0; i < 100 && get("level") == 2; i++) {
            Phone.tick(1);
        }
        assertEquals(score + 5 * time, get("score"));
    }

    @Test
    public void timeOutEndsTheGameIntoTheTableAndBackToTheMenu() throws Exception {
        cross();
        for (int i = 0; i < 1000 && !is("gameOver"); i++) {
            Phone.tick(1);
        }
        assertTrue(is("gameOver"));
        // the rank that recordScore gave shows in the game-over box
        assertEquals(10L, Phone.chicken.topScores[get("rank") - 1]);
        // The game-over box goes back to the menu within 30 ticks.
        Phone.tick(30);
        assertEquals(GameCanvas.STATE_MENU, Phone.canvas.screenState);
        assertEquals(MenuThread.SCREEN_MAIN, Phone.menu.screen);
    }

    @Test
    public void pauseStopsTheClockAndTheTrafficAndResumeRestartsThem() throws Exception {
        int[] none = new int[20];
        Arrays.fill(none, -1);
        // Waits for a car, so that frozen positions show something.
        for (int i = 0; i < 1000 && Arrays.equals(none, (int[]) Phone.field(game, "carType")); i++) {
            Phone.tick(1);
        }
        Phone.command(Phone.canvas.PAUSE_COMMAND);
        int time = get("timeLeft");
        int[] carY = (int[]) ((int[]) Phone.field(game, "carY")).clone();
        Phone.tick(20);
        assertEquals(time, get("timeLeft"));
        assertTrue(Arrays.equals(carY, (int[]) Phone.field(game, "carY")));
        Phone.command(Phone.canvas.RESUME_COMMAND);
        Phone.tick(10);
        assertTrue(get("timeLeft") < time);
        assertFalse(Arrays.equals(carY, (int[]) Phone.field(game, "carY")));
    }

    @Test
    public void everyThirdLevelPlaysAnIntermissionThatSkipEnds() throws Exception {
        // Levels 1 to 9 give intermissions after 3, 6 and 9.
        for (int level = 1; level < 10; level++) {
            finishLevel();
            assertEquals(level % 3 == 0, is("intermission"));
            if (level == 3) {
                // the first one plays to its end by itself
                for (int i = 0; i < 1000 && is("intermission"); i++) {
                    Phone.tick(1);
                }
            } else if (is("intermission")) {
                Phone.tick(5);
                Phone.command(Phone.canvas.SKIP_COMMAND);
                Phone.tick(1);
            }
            assertFalse(is("intermission"));
            assertEquals(level + 1, get("level"));
            waitUntilRunning();
        }
        // from level 10 on, ten crossings in 150 units, and the lanes alternate
        assertEquals(10, get("crossesLeft"));
        assertEquals(150, get("timeLeft"));
        int[] speed = (int[]) Phone.field(game, "laneSpeed");
        assertTrue(speed[0] > 0 && speed[1] < 0 && speed[2] > 0 && speed[3] < 0);
    }
}

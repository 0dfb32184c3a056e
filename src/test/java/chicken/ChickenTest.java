/*
 * Checks the score table, the running totals and the saved game of the one MIDlet that Phone
 * starts. Each test empties the table first, so its ranks start from an empty table, while the
 * totals carry over from test to test.
 */
package chicken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChickenTest {
    private static Chicken chicken;

    @BeforeClass
    public static void startPhone() {
        // Phone.start launches the emulator only on its first call, so every test here shares one
        // Chicken.
        Phone.start();
        chicken = Phone.chicken;
    }

    @Before
    public void emptyTable() {
        chicken.resetTopScores();
    }

    @Test
    public void recordScoreRanksHigherScoresThenFewerDeathsFirst() {
        // recordScore takes score, level, crossings and deaths and returns the 1-based rank. 800
        // goes above 500, a 500 with 4 deaths goes below the 500 with 3, and a 500 with 2 deaths
        // goes above it, which leaves 800/1, 500/2, 500/2, 500/3, 500/4.
        assertEquals(1, chicken.recordScore(500L, 2, 5, 3));
        assertEquals(1, chicken.recordScore(800L, 3, 8, 1));
        assertEquals(3, chicken.recordScore(500L, 2, 5, 4));
        assertEquals(2, chicken.recordScore(500L, 2, 5, 2));
        // an equal tie goes below
        assertEquals(3, chicken.recordScore(500L, 2, 5, 2));
        assertEquals(2, chicken.topDeaths[1]);
        assertEquals(2, chicken.topDeaths[2]);
        assertEquals(4, chicken.topDeaths[4]);
    }

    @Test
    public void theTenthEntryDropsOutAndAScoreThatDoesNotPlaceStillCounts() {
        for (int i = 1; i <= Chicken.RANK_COUNT; i++) {
            chicken.recordScore(100L * i, i, i, 0);
        }
        // With 100 to 1000 filling all ten places, 150 takes place 10 and pushes 100 out.
        assertEquals(10, chicken.recordScore(150L, 1, 1, 0));
        assertEquals(150L, chicken.topScores[9]);
        int crossings = chicken.totalCrosses;
        int deaths = chicken.totalDeaths;
        long points = chicken.totalEarned;
        // A rank of 0 means no place: 50 is below every entry, yet the totals still grow by its
        // crossings, deaths and points.
        assertEquals(0, chicken.recordScore(50L, 1, 2, 3));
        assertEquals(150L, chicken.topScores[9]);
        assertEquals(crossings + 2, chicken.totalCrosses);
        assertEquals(deaths + 3, chicken.totalDeaths);
        assertEquals(points + 50L, chicken.totalEarned);
    }

    @Test
    public void saveAndLoadRoundTripAndAnotherVersionIsIgnored() throws Exception {
        chicken.moveKeys[0] = Canvas.KEY_NUM1;
        chicken.statusText = "hen1";
        chicken.topScores[4] = 4242L;
        chicken.totalEarned = 77L;
        chicken.saveGame();
        chicken.moveKeys[0] = 0;
        chicken.statusText = "";
        chicken.topScores[4] = 0L;
        chicken.totalEarned = 0L;
        assertTrue(chicken.loadGame());
        assertEquals(Canvas.KEY_NUM1, chicken.moveKeys[0]);
        assertEquals("hen1", chicken.statusText);
        assertEquals(4242L, chicken.topScores[4]);
        assertEquals(77L, chicken.totalEarned);

        RecordStore.deleteRecordStore("Chicken");
        RecordStore store = RecordStore.openRecordStore("Chicken", true);
        // The first four bytes hold SAVE_VERSION + 1 as a big-endian int, and the constant must
        // fit a byte for this line to compile.
        byte[] other = { 0, 0, 0, Chicken.SAVE_VERSION + 1, 0, 0, 0, 0, 7 };
        store.addRecord(other, 0, other.length);
        store.closeRecordStore();
        assertFalse(chicken.loadGame());
        // The rejected record leaves the key that was loaded before in place.
        assertEquals(Canvas.KEY_NUM1, chicken.moveKeys[0]);
    }
}

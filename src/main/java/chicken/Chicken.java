/*
 * Holds the game's shared state (settings, timing, leaderboard and lifetime counters) and persists
 * all of it as one record in the device record store. startApp builds the canvas, MenuThread and
 * GameScreen once, zeroes the leaderboard, loads saved state over it, bumps two counters, saves,
 * and starts a timed "logo" step before loading begins. A single-slot timer made of timerStart,
 * timerDuration, pendingEvent and pendingIndex is set by scheduleEvent and polled by updateTimer.
 * recordScore inserts into parallel top-10 arrays and saves; saveGame and loadGame must write and
 * read the fields in exactly the same order.
 */
package chicken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Chicken extends MIDlet {

    // ── Build / version identifiers ─────────────────────────────────
    public static final String token = "zV3OdZy7DfwN8gdB";

    public static final int STATE_MENU = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_OVER = 2;

    // Display geometry
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;

    public static final String VERSION = "1.0.0.0";

    // ── Persistence ─────────────────────────────────────────────────
    private static final String RECORD_NAME = "Chicken";
    /**
     * Every saved record begins with this int, and loadGame reads the rest of a record only when
     * it matches, so any change to the field layout in saveGame and loadGame should come with a
     * new value here.
     */
    public static final int SAVE_VERSION = 0x0D; // 13
    public static final int RANK_COUNT = 10;

    // ── Singleton / core objects ────────────────────────────────────
    private static Chicken instance;

    /**
     * Also serves as the started flag: startApp returns at once when this is non-null, so a resume
     * after a pause does not rebuild the screens.
     */
    public GameCanvas canvas = null;
    public MenuThread screenManager;
    public GameScreen gameScreen;
    public static final Random random = new Random();

    /**
     * Gates scheduleEvent and is itself saved and restored, so its value on a later launch comes
     * from the record store.
     */
    public boolean active = true;

    public int state;
    public Display display;
    public String title = "";
    public String scoreText = "-";
    public String timeText = "-";

    // Timing
    public long pausedTime = 0L;
    public long totalTime = 0L;
    public long startTime = System.currentTimeMillis();
    /**
     * Filled with KEY_NUM4 and KEY_NUM6 in startApp, then replaced by saved values when a matching
     * record loads.
     */
    public int[] moveKeys = new int[2];

    public String statusText = "";
    public String detail = "";

    /**
     * Starts at -1, and level starts at 0; startApp increments both after loading and saves, so a
     * first launch stores 0 and 1 and each later launch adds one to the saved values.
     */
    public int selectedIndex = -1;
    public int level = 0;
    public int gamesPlayed = 0;
    public int bonus = 0;
    public int maxLives = 5;
    public int totalCrosses = 0;
    public int totalDeaths = 0;
    public long totalEarned = 0L;

    // Top-10 leaderboard
    public long[] topScores = new long[RANK_COUNT];
    public int[] topLevels = new int[RANK_COUNT];
    public int[] topCrosses = new int[RANK_COUNT];
    public int[] topDeaths = new int[RANK_COUNT];

    /**
     * Zero means no timer is running; a duration of -1 means the timer never expires on its own.
     */
    private long timerStart = 0L;
    private long timerDuration = -1L;
    /**
     * A non-empty value means a request arrived while a timer was running; updateTimer re-issues
     * it once timerStart is back to zero.
     */
    private String pendingEvent = "";
    private int pendingIndex = 0;

    public boolean paused = false;
    public boolean finished = false;
    public boolean debugMode = false;
    public boolean keepImages = false;

    /**
     * Registers the instance that quit uses and seeds the shared Random from wall-clock time.
     */
    public Chicken() {
        instance = this;
        Date now = new Date();
        // Seed PRNG from current time
        random.setSeed(now.getTime());
    }

    // ── MIDlet lifecycle ────────────────────────────────────────────

    protected void startApp() throws MIDletStateChangeException {
        if (canvas != null) {
            return;
        }
        // Outside debug mode, active is cleared before anything is scheduled, so scheduleEvent
        // ignores calls until loadGame restores a saved true.
        if (!debugMode) {
            active = false;
        }
        canvas = new GameCanvas(this);
        screenManager = new MenuThread(this);
        screenManager.enterScreen(true);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        gameScreen = new GameScreen(this);
        statusText = "?";
        detail = "";
        moveKeys[0] = Canvas.KEY_NUM4;
        moveKeys[1] = Canvas.KEY_NUM6;
        // Zeroing comes before loadGame so the table stays empty when no record with a matching
        // version exists.
        resetTopScores();
        loadGame();
        selectedIndex++;
        level++;
        saveGame();
        // When no timer is running, this starts one lasting 3250 ms; when active is false it does
        // nothing.
        scheduleEvent("logo", 0, 3250L);
        screenManager.startLoading();
    }

    public void pauseApp() {
        // no-op
    }

    /**
     * Assumes startApp has already created the canvas and its frameTimer; both are stopped along
     * with the event timer.
     */
    public void destroyApp(boolean forced) {
        cancelTimer();
        canvas.frameTimer.cancel();
        canvas.frameTimer = null;
    }

    /**
     * After this the static instance is null, so a second call would throw a NullPointerException
     * on the first line.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // ── Screen navigation ───────────────────────────────────────────

    public void retry() {
        canvas.screenState = GameCanvas.STATE_IDLE;
        gameScreen.enterGame();
    }

    public void restartGame() {
        canvas.screenState = GameCanvas.STATE_IDLE;
        screenManager.showMenu(true);
    }

    /**
     * Clears the four rank arrays in place; lifetime totals are left untouched.
     */
    public void resetTopScores() {
        for (int i = 0; i < RANK_COUNT; i++) {
            topScores[i] = 0L;
            topLevels[i] = 0;
            topCrosses[i] = 0;
            topDeaths[i] = 0;
        }
    }

    // ── Timed-event system ──────────────────────────────────────────
    
    public void playRandomTraffic() {
        // No traffic event is requested while the game is paused or finished.
        if (paused || finished) {
            return;
        }
        
        // nextInt() % 3 ranges from -2 to 2, and abs folds it to 0..2, so -2 becomes 2 and the
        // three sounds are not equally likely.
        int r = Math.abs(random.nextInt() % 3);
        if (r == 0) {
            scheduleEvent("traffic0", -1, -1L);
        } else if (r == 1) {
            scheduleEvent("traffic1", -1, -1L);
        } else {
            scheduleEvent("traffic2", -1, -1L);
        }
    }

    /**
     * If a timer is running, this cancels it and stores the request as pending; the next
     * updateTimer call then finds timerStart at zero and re-issues it, which starts a fresh timer
     * with the stored duration and clears pendingEvent. For example, with the 3250 ms logo timer
     * running, a "traffic1" request with -1 queues and then starts a timer that never expires.
     */
    public void scheduleEvent(String event, int index, long duration) {
        if (!active) {
            return;
        }
        if (timerStart != 0L) {
            cancelTimer();
            timerDuration = duration;
            pendingIndex = index;
            pendingEvent = event;
        } else {
            timerStart = System.currentTimeMillis();
            timerDuration = duration;
            pendingEvent = "";
        }
    }

    public void cancelTimer() {
        timerStart = 0L;
    }

    /**
     * A timer started at 1000 with 3250 ms duration expires on the first poll after 4250, because
     * the test is strictly greater than; expiry zeroes both timerStart and timerDuration.
     */
    public void updateTimer() {
        if (timerStart > 0L && timerDuration != -1L) {
            if (System.currentTimeMillis() - timerStart > timerDuration) {
                cancelTimer();
                timerDuration = 0L;
            }
        } else if (pendingEvent.length() > 0) {
            scheduleEvent(pendingEvent, pendingIndex, timerDuration);
        }
    }

    // ── String serialisation helpers ────────────────────────────────

    public String readString(DataInputStream dis) {
        String result = "";
        int len = 0;
        try {
            len = dis.readInt();
            for (int i = 0; i < len; i++) {
                char ch = dis.readChar();
                result = new StringBuffer().append(result).append(ch).toString();
            }
        } catch (Exception e) {
        }
        return result;
    }

    // ── Persistence ─────────────────────────────────────────────────

    public boolean loadGame() {
        RecordStore rs = null;
        boolean loaded = false;
        try {
            rs = RecordStore.openRecordStore(RECORD_NAME, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                byte[] data = new byte[rs.getRecordSize(id)];
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                rs.getRecord(id, data, 0);
                // Rewinds the stream to the start of the array, which getRecord has just filled,
                // so the first readInt sees the version.
                dis.reset();
                int ver = dis.readInt();
                // Records written under any other save version are skipped entirely, leaving every
                // field at its current value; loaded stays false unless a matching record is read
                // to its end.
                if (ver == SAVE_VERSION) {
                    active = dis.readBoolean();
                    for (int i = 0; i < 2; i++) {
                        moveKeys[i] = dis.readInt();
                    }
                    statusText = readString(dis);
                    detail = readString(dis);
                    startTime = dis.readLong();
                    pausedTime = dis.readLong();
                    totalTime = dis.readLong();
                    title = readString(dis);
                    scoreText = readString(dis);
                    timeText = readString(dis);
                    for (int i = 0; i < RANK_COUNT; i++) {
                        topScores[i] = dis.readLong();
                        topLevels[i] = dis.readInt();
                        topCrosses[i] = dis.readInt();
                        topDeaths[i] = dis.readInt();
                    }
                    level = dis.readInt();
                    selectedIndex = dis.readInt();
                    bonus = dis.readInt();
                    maxLives = dis.readInt();
                    gamesPlayed = dis.readInt();
                    totalCrosses = dis.readInt();
                    totalDeaths = dis.readInt();
                    totalEarned = dis.readLong();
                    loaded = true;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    /**
     * Inserts the score into the top-10 table and returns its 1-based rank, or 0 if it does not
     * place. A tie on score ranks higher only with fewer deaths.
     */
    public int recordScore(long score, int levelReached, int crosses, int deaths) {
        int rank = 0;
        for (int i = 0; i < RANK_COUNT; i++) {
            if (score > topScores[i] || (score == topScores[i] && deaths < topDeaths[i])) {
                // Shifts lower entries down one slot and drops the tenth. For example, with [500,
                // 300 (2 deaths), ...], a new 300 with 1 death goes in at index 1 and returns rank
                // 2.
                for (int j = RANK_COUNT - 1; j > i; j--) {
                    topScores[j] = topScores[j - 1];
                    topLevels[j] = topLevels[j - 1];
                    topCrosses[j] = topCrosses[j - 1];
                    topDeaths[j] = topDeaths[j - 1];
                }
                rank = i + 1;
                topScores[i] = score;
                topLevels[i] = levelReached;
                topCrosses[i] = crosses;
                topDeaths[i] = deaths;
                // Ends the scan after the first insertion so the score is placed only once.
                i = RANK_COUNT;
            }
        }
        // Lifetime totals grow even when the score does not place.
        totalCrosses += crosses;
        totalDeaths += deaths;
        totalEarned += score;
        saveGame();
        return rank;
    }

    public void saveGame() {
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Deleting the whole store first ensures the record added below is its only record. If
            // a later step throws, the store is left empty or absent and the error is swallowed.
            RecordStore.deleteRecordStore(RECORD_NAME);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(RECORD_NAME, true);
            // The write order here must match loadGame field for field; strings are written as an
            // int length followed by two bytes per char.
            dos.writeInt(SAVE_VERSION);
            dos.writeBoolean(active);
            for (int i = 0; i < 2; i++) {
                dos.writeInt(moveKeys[i]);
            }
            dos.writeInt(statusText.length());
            dos.writeChars(statusText);
            dos.writeInt(detail.length());
            dos.writeChars(detail);
            dos.writeLong(startTime);
            dos.writeLong(pausedTime);
            dos.writeLong(totalTime);
            dos.writeInt(title.length());
            dos.writeChars(title);
            dos.writeInt(scoreText.length());
            dos.writeChars(scoreText);
            dos.writeInt(timeText.length());
            dos.writeChars(timeText);
            for (int i = 0; i < RANK_COUNT; i++) {
                dos.writeLong(topScores[i]);
                dos.writeInt(topLevels[i]);
                dos.writeInt(topCrosses[i]);
                dos.writeInt(topDeaths[i]);
            }
            dos.writeInt(level);
            dos.writeInt(selectedIndex);
            dos.writeInt(bonus);
            dos.writeInt(maxLives);
            dos.writeInt(gamesPlayed);
            dos.writeInt(totalCrosses);
            dos.writeInt(totalDeaths);
            dos.writeLong(totalEarned);
            dos.flush();
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            rs = null;
            dos.close();
            baos.close();
            dos = null;
            baos = null;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}

package chicken;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone as the program itself starts, and drives it
 * as a phone would. Each test class runs in a JVM of its own, so each gets a fresh MIDlet.
 */
class Phone {
    static Chicken chicken;
    static GameCanvas canvas;
    static MenuThread menu;

    static void start() {
        // Starts only once per JVM; later calls reuse the same MIDlet.
        if (chicken == null) {
            // With the system class loader, the MIDlet's classes are the test's own, so the cast
            // to Chicken and the field reads work.
            Headless.main(new String[] { "--usesystemclassloader", "chicken.Chicken" });
            chicken = (Chicken) MIDletBridge.getCurrentMIDlet();
            canvas = chicken.canvas;
            menu = chicken.screenManager;
        }
    }

    /** Waits for the main menu to be drawn, as after the loading screen or a game. */
    static void waitForMenu() throws InterruptedException {
        // Polls for up to ten seconds.
        for (int i = 0; i < 100 && !(canvas.screenState == 1 && menu.text.startsWith("`Play")); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the canvas timer, so that the test gives every tick itself. */
    static void stopClock() throws InterruptedException {
        canvas.frameTimer.cancel();
        // Nulled so that the canvas shows no timer is running.
        canvas.frameTimer = null;
        // lets a tick that was under way finish drawing
        Thread.sleep(300);
    }

    /** Plays from the main menu and waits for the opening shake, after which the game takes input. */
    static void play() throws InterruptedException {
        menu.showMenu(true);
        command(canvas.SELECT_COMMAND);
        // Commands given during the shake would go to a game that does not take input yet.
        while (canvas.shaking) {
            Thread.sleep(20);
        }
        tick(1);
    }

    static void tick(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
        }
    }

    static void command(Command c) {
        // Sent through the canvas as a softkey would send it, so the canvas decides who handles
        // it.
        canvas.commandAction(c, canvas);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /** Presses a key by its game action, UP, DOWN, LEFT, RIGHT or FIRE. */
    static void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
        release(canvas.getKeyCode(gameAction));
    }

    /** Reads a private field of the game where nothing public shows it. */
    static int intField(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the owner's own class are found, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

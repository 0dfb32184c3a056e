/*
 * Runs the play screen of a road-crossing game: the player walks a chicken rightwards across four
 * lanes of cars and a center median with a lawnmower, scoring per crossing and losing when the
 * level clock runs out. enterGame lays out the road from the canvas box, loads images and starts
 * level 1. Each later call to tick reaches updateGame, which moves the chicken, runs the clock and
 * the level-end and game-over logic, then calls render to draw the board and spawn traffic. Cars
 * live in fixed arrays of 20 slots, and collisions are tested as cars and the mower move during
 * drawing. After every third level an intermission animation replaces the board until it ends or
 * Skip is chosen, and stateTimer serves the level-start box, the pause after a level and the
 * game-over exit in turn.
 */
package chicken;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Listens for the canvas soft-key commands. Key presses, key releases and frame ticks come in
 * through the public keyPressed, keyReleased and tick methods, which hold all input and frame
 * handling.
 */
public class GameScreen implements CommandListener {
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_12 = 12;
    private Chicken midlet;
    private GameCanvas canvas;
    private Graphics graphics;
    /**
     * True from the end of enterGame until tick sees the canvas shake finish. While it is set,
     * commands and key presses are ignored and updateGame does not run.
     */
    private boolean starting = false;
    private boolean running; // true once the player can interact with the chicken
    public String message = "";
    public long elapsedTime;
    private int panelX;
    private int panelY;
    private int roadLeft; // X where the road area starts
    private boolean paused;
    private Image mediaLeftImage; // left shoulder/median sprite
    private Image mediaCenterImage; // center median sprite
    private Image mediaRightImage; // right shoulder/median sprite
    private Image centerLineImage; // dashed lane-divider sprite
    private Image digitsImage; // 0-9 digit glyphs
    private Image miscImage; // icon and misc sprites
    private Image carsImage; // traffic car sprite sheet
    private Image chickenImage; // chicken walk frames
    private Image deadImage; // squashed chicken sprite
    private Image mowerImage; // lawnmower hazard sprite
    private Image messagesImage; // status message / label sprites
    private Image stageImage; // intermission backdrop/stage
    private Image intCarsImage; // car sprites used during intermissions
    private Image intSmallChicksImage; // small chicken intermission sprite
    private Image intBigChicksImage; // big chicken intermission sprite
    private Image intStretcherImage; // stretcher sprite
    private Image intDancingChicksImage; // dancing chicks sprite sheet
    private Image intCarDisintegrateImage; // car falling apart sequence
    private Image intPeckingChicksImage; // pecking chicks sprite
    private Image intJumpingChicksImage; // chicks jumping sprite
    private int centerX; // X where the center median begins
    private int roadRight; // X where the right side of the road ends
    private int leftLineX; // X of the left dashed lane divider
    private int rightLineX; // X of the right dashed lane divider
    private int scoreX; // right edge X used to draw the right-aligned score
    private int stepCounter; // frames counted while the chicken can move; drives the level timer
    private int secondsX; // right-aligned X for seconds display
    private int minutesX; // right-aligned X for minutes display
    private int colonX; // X for the blinking time separator colon
    private int crossesLeftX; // right-aligned X for the crosses-left counter
    private int iconX; // X position of the chicken icon beside the counter
    /**
     * Value returned by midlet.recordScore when the game ends. When it is nonzero, the game-over
     * box grows an extra row that prints it.
     */
    private int rank;
    private int chickenX; // horizontal position of the chicken
    private int chickenY; // vertical position shared by the chicken and its splat
    private int chickenStartX; // starting X of the chicken on a fresh crossing
    private int chickenMaxX; // X beyond which the chicken has crossed the road
    private int animFrame; // animation frame index shared by chicken, dancers and falls
    private long score; // player's current overall score
    private int level; // current level number
    private int timeLeft; // time remaining on the level timer
    private int crossCount; // how many times the chicken crossed this run
    private int deaths; // how many times the chicken was run over
    private int crossesLeft; // crossings remaining to clear the level
    private int levelScore; // score earned during the current level
    private int blinkCounter; // counter driving time-low warning blink
    private boolean moveLeft; // true while left input held
    private boolean moveRight; // true while right input held
    private boolean levelDone; // current level is complete
    private boolean gameOver; // time ran out and the game is over
    /**
     * Set together with levelDone when the last crossing of a level is made. It selects the
     * level-complete box in render and keeps drainTime running, and only nextLevel clears it.
     */
    private boolean levelComplete;
    /**
     * Starts true on each level and is cleared by killChicken. While it is true, drainTime pays
     * double and the level-complete box shows an extra blinking row.
     */
    private boolean flawless;
    /**
     * Cycles 0 to 4, once per drawn frame of the level-complete box. The right-hand piece of the
     * flawless row is drawn only at 0 and 1, so it blinks.
     */
    private int flawlessFrame;
    /**
     * Makes drainTime call midlet.cancelTimer only once, on the first frame that finds the clock
     * at zero.
     */
    private boolean timeUp;
    /**
     * Frame countdown with three uses. It holds 12 frames of level box before running starts
     * (counted in render), 15 frames after the time has drained (counted in updateGame), and 30
     * frames for the game-over exit.
     */
    private int stateTimer;
    private int spawnRate; // odds (1 in n per frame) that a lane spawns a car
    private int[] carTypeWidth = new int[5]; // width in pixels of each car variant
    private int[] carTypeHeight = new int[5]; // height in pixels of each car variant
    private int[] carTypeSpriteX = new int[5]; // source X offset of each variant in the cars sprite sheet
    private int[] spawnX = new int[4]; // center X a new car is spawned at, per lane
    private int[] laneSpeedChangeRate = new int[4]; // odds (1 in n per frame) that a lane changes speed
    private int[] laneSpeed = new int[4]; // vertical pixels per frame each lane's cars move (sign = direction)
    private int[] laneCarCount = new int[4]; // how many active cars are in each lane
    private int[] laneCarSlot = new int[4]; // index of the last car slot spawned in each lane
    private int[] laneTravel = new int[4]; // accumulated vertical travel used to gate the next spawn
    private int[] laneSpacing = new int[4]; // travel distance a lane must cover before spawning again
    private int[] carType = new int[20]; // variant of each car slot (-1 = free slot)
    private int[] carLane = new int[20]; // lane index each car slot occupies
    private int[] carX = new int[20]; // X position of each car slot
    private int[] carY = new int[20]; // Y position of each car slot
    private int[] splatX = new int[5]; // X position of recently flattened chickens
    private int[] splatTimer = new int[5]; // animation timer while a splat is shown (-1 = inactive)
    private int splatOffset; // sprite offset used when drawing the current splat frame
    private int mowerSpawnRate; // odds (1 in n per frame) that a lawnmower appears
    private boolean mowerActive; // a lawnmower is currently on screen
    private int mowerX; // X position of the lawnmower
    private int mowerY; // Y position of the lawnmower
    private int mowerDir; // vertical direction the lawnmower moves (+1 down, -1 up)
    private int mowerFrame; // current frame of the lawnmower sprite sequence
    private int lastMowerFrame; // previous lawnmower frame, used to avoid jumps
    private int mowerPhase; // Y source offset into the mower sprite
    private int hitOffsetX; // collision box X offset relative to the mower
    private int altHitOffsetX; // secondary collision box X offset
    private int hitOffsetY; // collision box Y offset relative to the mower
    private int altHitOffsetY; // secondary collision box Y offset
    private int hitWidth; // collision box width
    private int altHitWidth; // secondary collision box width
    private int hitHeight; // collision box height
    private int altHitHeight; // secondary collision box height
    private boolean intermission = false;
    /**
     * Index of the last intermission shown. enterGame sets it to -1 so the first intermission is
     * type 0, and startIntermission advances it cyclically.
     */
    private int intermissionType;
    private int phase; // current phase of the intermission animation sequence
    /**
     * Position of the main animated sprite in an intermission. In the pecking scene animX is
     * measured from panelX instead of being an absolute X.
     */
    private int animX;
    private int animY;
    /**
     * Per-frame X step of the main intermission sprite.
     */
    private int animStep;
    /**
     * Per-frame X step of the second sprite, the car in most scenes. The jumping and big-chick
     * scenes change it partway through to send the car back.
     */
    private int moveSpeed;
    private int spriteColumn; // current column used within the intermission sprite sheet
    /**
     * Position of the second intermission sprite, set for each scene by startIntermission.
     */
    private int partnerX;
    private int partnerY;
    /**
     * Frames left, after a scheduleEvent call, before updateGame calls midlet.playRandomTraffic.
     * Zero means no call is pending.
     */
    private int messageTimer;

    /**
     * Captures the canvas and its bufferGraphics, so every draw call in this class paints that
     * Graphics and the screen changes only on repaint. It then fills the tables for the five car
     * variants. Each variant's sprite holds two columns of its own width side by side, so each
     * offset is the previous offset plus twice the previous width: variant 1 starts at 14 = 2 x 7,
     * and variant 2 at 14 + 2 x 8 = 30.
     */
    public GameScreen(Chicken midlet) {
        this.midlet = midlet;
        canvas = this.midlet.canvas;
        graphics = canvas.bufferGraphics;
        this.carTypeWidth[0] = 7;
        this.carTypeHeight[0] = 14;
        this.carTypeSpriteX[0] = 0;
        this.carTypeWidth[1] = 8;
        this.carTypeHeight[1] = 14;
        this.carTypeSpriteX[1] = 14;
        this.carTypeWidth[2] = 9;
        this.carTypeHeight[2] = 18;
        this.carTypeSpriteX[2] = 30;
        this.carTypeWidth[3] = 8;
        this.carTypeHeight[3] = 17;
        this.carTypeSpriteX[3] = 48;
        this.carTypeWidth[4] = 11;
        this.carTypeHeight[4] = 34;
        this.carTypeSpriteX[4] = 64;
    }

    /*
    Initializes canvas rendering, sets up all game state, loads essential images,
    and draws the initial game frame.
    */
    public void enterGame() {
        // Frees memory before the images below are loaded.
        System.gc();
        this.canvas.setHighlightRange(-1, -1);
        this.canvas.fontIndex = 0;
        this.message = "";
        // The road strip is 131 pixels wide: left median 18, lane pair 35, center median 25, lane
        // pair 35 and right median 18, centered in the box. With boxWidth 176 and offsetX 0 this
        // gives roadLeft 22, centerX 75 and roadRight 135.
        roadLeft = this.canvas.offsetX + (this.canvas.boxWidth - 131) / 2;
        centerX = roadLeft + 18 + 35;
        roadRight = centerX + 25 + 35;
        // Each divider sits midway across its 35-pixel lane pair (35 / 2 = 17), giving 57 and 117
        // in the 176-wide example.
        leftLineX = roadLeft + 18 + 35 / 2;
        rightLineX = centerX + 25 + 35 / 2;
        // Leaves room for five 6-pixel digits starting 3 pixels in, because drawScore grows
        // leftwards from this cell.
        scoreX = this.canvas.offsetX + 3 + 6 * 4; // right edge of score area
        secondsX = this.canvas.offsetX + this.canvas.boxWidth - 3 - 6; // right edge of seconds digit
        // Leaves one 6-pixel tens-of-seconds cell plus a 3-pixel gap for the colon between minutes
        // and seconds. colonX lands inside that gap.
        minutesX = secondsX - 12 - 3; // right edge of minutes (shifted left past seconds)
        colonX = minutesX + 6 + 1;
        crossesLeftX = this.canvas.offsetX + this.canvas.boxWidth / 2 + 6; // crosses-left count (shifted right past icon)
        iconX = this.canvas.offsetX + this.canvas.boxWidth / 2 - 8; // chicken icon X
        // Centers the 16-pixel chicken vertically in the area below the 13-pixel HUD bar.
        chickenY = 13 + this.canvas.offsetY + (this.canvas.boxHeight - 13) / 2 - 8;
        // The chicken starts 3 pixels right of roadLeft, on the left median, and a crossing counts
        // once it passes 3 pixels beyond roadRight. In the 176-wide example that is X 25 to 138,
        // which takes 38 steps of 3 pixels.
        chickenStartX = roadLeft + 18 - 12 - 3;
        chickenMaxX = roadRight + 3;
        // Each lane pair holds two lanes whose centers sit 9 pixels either side of the divider.
        // spawnCar centers new cars on these X values.
        spawnX[0] = leftLineX - 8 - 1;
        spawnX[1] = leftLineX + 8 + 1;
        spawnX[2] = rightLineX - 8 - 1;
        spawnX[3] = rightLineX + 8 + 1;
        // The mower's X never changes after this, so it always runs in the center median.
        this.mowerX = centerX + 5;
        // Top-left corner of the 120 by 96 intermission panel, centered in the box.
        panelX = this.canvas.offsetX + (this.canvas.boxWidth - 120) / 2;
        panelY = this.canvas.offsetY + (this.canvas.boxHeight - 96) / 2;
        paused = false;
        score = 0L;
        level = 0;
        levelDone = false;
        gameOver = false;
        stateTimer = 0;
        running = false;
        crossCount = 0;
        deaths = 0;
        intermissionType = -1;
        // Each game started counts in the midlet's games played.
        midlet.gamesPlayed++;
        // Empties all car slots, splats and the mower before the first level.
        resetLanes();

        // load essential images upfront
        try {
            // Each load is skipped when the image is still held from an earlier game, which
            // happens when unloadImages keeps them. An exception skips every load after the
            // failing one.
            if (this.mediaLeftImage == null) this.mediaLeftImage = Image.createImage("/medianleft.png");
            if (this.mediaCenterImage == null) this.mediaCenterImage = Image.createImage("/mediancenter.png");
            if (this.mediaRightImage == null) this.mediaRightImage = Image.createImage("/medianright.png");
            if (this.centerLineImage == null) this.centerLineImage = Image.createImage("/centerline.png");
            if (this.digitsImage == null) this.digitsImage = Image.createImage("/digits.png");
            if (this.miscImage == null) this.miscImage = Image.createImage("/misc.png");
            if (this.carsImage == null) this.carsImage = Image.createImage("/cars.png");
            if (this.chickenImage == null) this.chickenImage = Image.createImage("/chicken.png");
            if (this.deadImage == null) this.deadImage = Image.createImage("/dead.png");
            if (this.mowerImage == null) this.mowerImage = Image.createImage("/mower.png");
            if (this.messagesImage == null) this.messagesImage = Image.createImage("/messages.png");
        } catch (Exception e) {
            // images that fail to load are left null
        }

        // Setup order: the border is drawn first, then nextLevel sets the level 1 state, then
        // render draws the first frame into the buffer.
        this.canvas.drawBorder();
        this.nextLevel();
        this.render();
        // The game stays starting until the canvas's shake effect ends. tick then adds the menu
        // and pause commands and gameplay begins.
        this.canvas.screenState = GameCanvas.STATE_GAME;
        this.starting = true;
        this.canvas.startShake(-1, 0);
    }

    private void saveGame() {
        this.midlet.saveGame();
    }

    /*
    Removes all in-game softkey commands before returning to or leaving the game screen.
    */
    private void removeGameCommands() {
        // Removing every game command, including ones not shown, leaves the canvas without game
        // commands whatever state the game was in. Under MIDP, removing a command that is not
        // present does nothing.
        this.canvas.removeCommand(this.canvas.MENU_COMMAND);
        this.canvas.removeCommand(this.canvas.PAUSE_COMMAND);
        this.canvas.removeCommand(this.canvas.RESUME_COMMAND);
        this.canvas.removeCommand(this.canvas.SKIP_COMMAND);
    }

    /*
    Exits the game: cancels the timer, removes the game commands, saves, unloads images
    and restarts the midlet flow.
    */
    private void quitToMenu() {
        // The timer is stopped and the commands removed first, then the game is saved, then images
        // are released before midlet.restartGame takes over.
        this.midlet.cancelTimer();
        this.removeGameCommands();
        this.saveGame();
        this.unloadImages();
        this.midlet.restartGame();
    }

    private void pause() {
        // The pause box is drawn into the buffer right away. While paused, render also draws it
        // every frame, and traffic, the mower and the clock stop moving.
        this.paused = true;
        this.canvas.removeCommand(this.canvas.PAUSE_COMMAND);
        this.canvas.addCommand(this.canvas.RESUME_COMMAND);
        this.drawPauseBox();
        this.midlet.cancelTimer();
    }

    private void resume() {
        // Puts the Pause command back in place of Resume and calls midlet.playRandomTraffic, the
        // same call updateGame makes when messageTimer runs out.
        this.paused = false;
        this.canvas.removeCommand(this.canvas.RESUME_COMMAND);
        this.canvas.addCommand(this.canvas.PAUSE_COMMAND);
        this.midlet.playRandomTraffic();
    }

    private void abandonGame() {
        this.message = "";
        this.quitToMenu();
    }

    public void commandAction(Command c, Displayable d) {
        // Commands are ignored until the start shake finishes. Skip only resets phase;
        // updateIntermission sees phase 0 on its next tick and ends the intermission.
        if (!this.starting) {
            if (c == this.canvas.MENU_COMMAND) {
                this.abandonGame();
            } else if (c == this.canvas.SKIP_COMMAND) {
                this.phase = 0;
            } else if (c == this.canvas.PAUSE_COMMAND) {
                this.pause();
            } else if (c == this.canvas.RESUME_COMMAND) {
                this.resume();
            }
        }
    }

    public void keyPressed(int keyCode, int gameAction) {
        // Presses count only while the chicken can move, so keys pressed during the level box, the
        // level end or game over do nothing. The midlet's custom keys (index 1 for right, index 0
        // for left) are checked before the standard game actions.
        if (!this.starting && this.running) {
            int[] keys = this.midlet.moveKeys;
            if (keyCode == keys[1]) {
                this.moveRight = true;
            } else {
                if (keyCode == keys[0]) {
                    this.moveLeft = true;
                } else {
                    switch (gameAction) {
                        case Canvas.LEFT:
                            this.moveLeft = true;
                            break;
                        case Canvas.RIGHT:
                            this.moveRight = true;
                            break;
                    }
                }
            }

        }
    }

    public void keyReleased(int keyCode, int gameAction) {
        // Releases are handled in every state, unlike presses, so a key let go during a pause or
        // the level box still clears its flag.
        int[] keys = this.midlet.moveKeys;
        if (keyCode == keys[1]) {
            this.moveRight = false;
        } else {
            if (keyCode == keys[0]) {
                this.moveLeft = false;
            } else {
                switch (gameAction) {
                    case Canvas.LEFT:
                        this.moveLeft = false;
                        break;
                    case Canvas.RIGHT:
                        this.moveRight = false;
                }

            }
        }
    }

    public void tick() {
        // While starting, each tick only waits for the canvas shake to end, then adds Menu and
        // Pause, and updateGame runs from the next tick on.
        if (this.starting) {
            if (!this.canvas.shaking) {
                this.starting = false;
                this.canvas.addCommand(this.canvas.MENU_COMMAND);
                this.canvas.addCommand(this.canvas.PAUSE_COMMAND);
            }
        } else {
            this.updateGame();
        }
    }

    /*
    Advances game state one frame: handles movement timing, level timer countdown,
    level completion/failure logic, drain-time animation, and triggers rendering.
    */
    private void updateGame() {
        if (this.intermission) {
            this.updateIntermission();
        } else {
            // Set on game-over frames after the first one, so the final board and game-over box
            // stay frozen on screen.
            boolean skipRender = false;
            // Movement runs before the clock and game-over checks. A final crossing made on the
            // frame the time runs out sets levelDone first, so it still counts as completing the
            // level.
            this.handleMove();
            // stepCounter grows only in running, unpaused frames, so one time unit passes per five
            // such frames. Level 1's 90 units last 450 frames.
            if (this.stepCounter > 4) {
                this.timeLeft--;
                this.stepCounter = 0;
            }

            // Time running out before the level is done ends the game. stateTimer 30 covers the
            // exit countdown, and recordScore's return value is shown as the rank in the game-over
            // box.
            if (this.timeLeft <= 0 && !this.levelDone && !this.gameOver) {
                this.gameOver = true;
                this.running = false;
                this.stateTimer = 30;
                this.rank = this.midlet.recordScore(this.score, this.level, this.crossCount, this.deaths);
                this.midlet.scheduleEvent("gameover", 0, 2000L);
                this.messageTimer = 0;
            }
            // Level start sets messageTimer to 20, a crossing sets 6 and a death sets 3. When the
            // count reaches zero outside a pause, the midlet's random traffic call is made.
            if (this.messageTimer > 0) {
                --this.messageTimer;
                if (this.messageTimer == 0 && !this.paused) {
                    this.midlet.playRandomTraffic();
                }
            }

            // After a level ends, drainTime first turns the remaining time into score. Once the
            // clock is empty it sets stateTimer to 15, and when those frames have passed the game
            // moves on.
            if (this.levelDone && !this.paused) {
                if (this.stateTimer > 0) {
                    --this.stateTimer;
                    if (this.stateTimer == 0) {
                        // Levels 3, 6, 9 and so on are followed by an intermission, which calls
                        // nextLevel itself when it finishes.
                        if (this.level % 3 == 0) {
                            this.startIntermission();
                        } else {
                            this.nextLevel();
                        }
                    }
                }

                if (this.levelComplete && !this.paused) {
                    this.drainTime();
                }
            }

            // Trace: the frame that sets gameOver leaves stateTimer at 30, so it still renders and
            // then counts down to 29. The next 29 frames skip rendering, and quitToMenu runs when
            // the count reaches 0.
            if (this.gameOver && !this.paused) {
                if (this.stateTimer < 30) {
                    skipRender = true;
                }

                --this.stateTimer;
                if (this.stateTimer <= 0) {
                    this.quitToMenu();
                }
            }

            // Draws into the buffer, then repaints and services the repaint at once, so this frame
            // is on screen before the next tick.
            if (!skipRender) {
                this.render();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }

        }
    }

    /*
    Advances the intermission screen each frame. Once the animation has finished (phase 0),
    releases the intermission images, restores the pause command and starts the next level;
    otherwise draws the current animation frame.
    */
    private void updateIntermission() {
        // phase 0 means the scene finished or Skip was chosen. Only the intermission images are
        // released here; the board images stay loaded for the next level.
        if (this.phase == 0) {
            this.midlet.cancelTimer();
            this.stageImage = null;
            this.intCarsImage = null;
            this.intSmallChicksImage = null;
            this.intBigChicksImage = null;
            this.intStretcherImage = null;
            this.intDancingChicksImage = null;
            this.intPeckingChicksImage = null;
            this.intCarDisintegrateImage = null;
            this.intJumpingChicksImage = null;
            System.gc();
            this.canvas.removeCommand(this.canvas.SKIP_COMMAND);
            this.canvas.addCommand(this.canvas.PAUSE_COMMAND);
            this.nextLevel();
        } else {
            this.renderIntermission();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }

    }

    private void unloadImages() {
        // With keepImages set, the board images and fonts are kept, so enterGame's null checks
        // skip reloading them in the next game.
        if (!this.midlet.keepImages) {
            this.mediaLeftImage = null;
            this.mediaCenterImage = null;
            this.mediaRightImage = null;
            this.centerLineImage = null;
            this.digitsImage = null;
            this.miscImage = null;
            this.carsImage = null;
            this.chickenImage = null;
            this.deadImage = null;
            this.mowerImage = null;
            this.messagesImage = null;
            this.canvas.releaseFonts();
        }
        System.gc();
    }

    /**
     * Each active splat shows six frames: timer 5 selects the sheet column at 55 pixels, then 44,
     * and so on down to 0 at timer 0, after which the timer becomes -1 and the splat stops. All
     * splats share splatOffset, so they all use the row set by the latest death. Splats are drawn
     * before cars, so traffic covers them.
     */
    private void drawSplats() {
        for(int x = 0; x < 5; ++x) {
            if (this.splatTimer[x] > -1) {
                this.graphics.setClip(this.splatX[x], this.chickenY, 11, 14);
                this.graphics.drawImage(this.deadImage, this.splatX[x] - 11 * this.splatTimer[x], this.chickenY - this.splatOffset, 20);
                --this.splatTimer[x];
            }
        }

    }

    /*
    Draws one sprite frame to the buffer clipped to the visible game region.
     */
    private void drawSprite(int x, int y, int width, int height, Image sprite, int srcX, int srcY) {
        // Shrinks the clip to the part of the sprite inside the box, on one side per axis, then
        // shifts the sheet by the source offset so only the chosen frame shows through the clip.
        // For example, a 14-high sprite at offsetY - 5 gets clipY offsetY and clipHeight 9. Anchor
        // 20 is TOP | LEFT.
        int clipX = x;
        int clipWidth = width;
        int clipY = y;
        int clipHeight = height;
        if (clipX + clipWidth > this.canvas.boxWidth + this.canvas.offsetX) {
            clipWidth = this.canvas.boxWidth + this.canvas.offsetX - clipX;
        } else if (clipX < this.canvas.offsetX) {
            clipWidth = clipX + clipWidth - this.canvas.offsetX;
            clipX = this.canvas.offsetX;
        }

        if (clipY + clipHeight > this.canvas.boxHeight + this.canvas.offsetY) {
            clipHeight = this.canvas.boxHeight + this.canvas.offsetY - clipY;
        } else if (clipY < this.canvas.offsetY) {
            clipHeight = clipY + clipHeight - this.canvas.offsetY;
            clipY = this.canvas.offsetY;
        }

        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.graphics.drawImage(sprite, x - srcX, y - srcY, 20);
    }

    /*
    Moves (unless paused or game over) and draws all active cars, then updates and draws
    the lawnmower. Cars in lanes moving upwards use the next sprite column.
    */
    private void drawCars() {
        // Each of the 20 slots with a non-negative type holds a live car.
        for(int x = 0; x < 20; ++x) {
            int type = this.carType[x];
            if (type > -1) {
                if (!this.paused && !this.gameOver) {
                    this.moveCar(x, type);
                }

                // moveCar may have freed the slot when the car left the screen, so the slot is
                // checked again before drawing.
                if (this.carType[x] > -1) {
                    int frameOffset = 0;
                    // Upward lanes use the variant's second column, one width to the right: for
                    // variant 2 that is X 39 instead of 30.
                    if (this.laneSpeed[this.carLane[x]] < 0) {
                        frameOffset = 1;
                    }

                    this.drawSprite(this.carX[x], this.carY[x], this.carTypeWidth[type], this.carTypeHeight[type], this.carsImage, this.carTypeSpriteX[type] + frameOffset * this.carTypeWidth[type], 0);
                }
            }
        }

        // The mower is moved and tested for a hit before drawing, and is not drawn if that move
        // took it off screen.
        if (this.mowerActive) {
            this.updateMower();
            if (this.mowerActive) {
                this.drawSprite(this.mowerX, this.mowerY, 14, 17, this.mowerImage, this.mowerFrame * 14, this.mowerPhase);
            }
        }

    }

    /*
    Renders a numeric value as digit sprites at a right-aligned position, drawing from least
    significant to most significant digit. A value of zero still draws a single digit.
    */
    private void drawScore(long score, int rightX, int y) {
        // Example: 407 draws 7 at rightX, 0 at rightX - 6 and 4 at rightX - 12. Each glyph is a 6
        // by 6 cell, picked by shifting the sheet left 6 pixels per digit value. The digitCount
        // test makes zero print a single 0.
        int digitCount = 0;
        int digit;
        while (score > 0L || digitCount == 0) {
            digit = (int)(score % 10L);
            score /= 10L;
            this.graphics.setClip(rightX - digitCount * 6, y, 6, 6);
            this.graphics.drawImage(this.digitsImage, rightX - digitCount * 6 - digit * 6, y, 20);
            ++digitCount;
        }

    }

    /*
    Draws the top HUD bar: score, crosses-left counter, chicken icon, and time remaining.
    The time display blinks when low on time.
    */
    private void drawHud() {
        boolean showTime = true;
        // timeLeft is split into minutes and seconds, so 90 gives 1 and 30. The clamps keep the
        // display at 0:00 once the clock passes zero.
        int minutes = this.timeLeft / 60;
        int seconds = this.timeLeft - 60 * minutes;
        if (seconds < 0) {
            seconds = 0;
        }

        if (minutes < 0) {
            minutes = 0;
        }

        // The 13-pixel bar is why spawning, removal and the mower checks treat 13 as the top of
        // the playfield. It is drawn after the cars, so it covers any part of a car above that
        // line.
        this.graphics.setClip(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, 13);
        this.graphics.setColor(0, 96, 0);
        this.graphics.fillRect(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, 13);
        this.graphics.setColor(128, 128, 128);
        this.graphics.drawLine(this.canvas.offsetX, this.canvas.offsetY + 13 - 1, this.canvas.boxWidth, this.canvas.offsetY + 13 - 1);
        this.drawScore(this.score, this.scoreX, this.canvas.offsetY + 3);
        // With fewer than 20 units left and the level not yet complete, the time hides on
        // blinkCounter 0 and 1 of each 5-frame cycle, but never once it reads zero.
        if (this.timeLeft < 20 && !this.levelComplete) {
            this.blinkCounter = (this.blinkCounter + 1) % 5;
            if (this.blinkCounter < 2 && this.timeLeft > 0) {
                showTime = false;
            }
        }

        if (showTime) {
            this.graphics.setClip(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, 13);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawLine(this.colonX, this.canvas.offsetY + 5, this.colonX + 1, this.canvas.offsetY + 5);
            this.graphics.drawLine(this.colonX, this.canvas.offsetY + 8, this.colonX + 1, this.canvas.offsetY + 8);
            this.drawScore(seconds, this.secondsX, this.canvas.offsetY + 3);
            // drawScore prints no leading zero, so the tens-of-seconds 0 is added by hand, giving
            // 1:05 rather than 1:5.
            if (seconds < 10) {
                this.drawScore(0L, this.secondsX - 6, this.canvas.offsetY + 3);
            }

            this.drawScore(minutes, this.minutesX, this.canvas.offsetY + 3);
        }

        this.drawScore(this.crossesLeft, this.crossesLeftX, this.canvas.offsetY + 3);
        // The icon is the leftmost 8 by 10 area of miscImage.
        this.graphics.setClip(this.iconX, this.canvas.offsetY + 1, 8, 10);
        this.graphics.drawImage(this.miscImage, this.iconX, this.canvas.offsetY + 1, 20);
    }

    /**
     * Fills the panel green, outlines it grey, then redraws the top and left edges in white.
     */
    private void drawPanel(int x, int y, int width, int height) {
        this.graphics.setColor(0, 96, 0);
        this.graphics.fillRect(x, y, width, height);
        this.graphics.setColor(128, 128, 128);
        this.graphics.drawRect(x, y, width, height);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawLine(x, y, x + width - 1, y);
        this.graphics.drawLine(x, y, x, y + height);
    }

    private void drawLevelCompleteBox() {
        // The base box is 84 by 17 with one row holding a label and levelScore. A flawless level
        // adds a 9-pixel row above it and moves that first row down to just below the center line.
        int width = 84;
        int height = 17;
        int y = this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 1;
        if (this.flawless) {
            height += 9;
            y = this.canvas.offsetY + this.canvas.boxHeight / 2 + 1;
        }

        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width, height);
        this.drawPanel(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width - 1, height - 1);
        if (this.flawless) {
            this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + 4, this.canvas.offsetY + this.canvas.boxHeight / 2 - 9, 6 * 9 + 2, 9);
            // Every label comes from messagesImage by shifting the sheet left by the label's
            // offset, so the clip window shows only that label.
            this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + 4 - 6 * 6, this.canvas.offsetY + this.canvas.boxHeight / 2 - 9, 20);
            ++this.flawlessFrame;
            if (this.flawlessFrame > 4) {
                this.flawlessFrame = 0;
            }

            if (this.flawlessFrame < 2) {
                this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + width - 10 - 4, this.canvas.offsetY + this.canvas.boxHeight / 2 - 9, 10, 9);
                this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + width - 10 - 4 - 31 * 3, this.canvas.offsetY + this.canvas.boxHeight / 2 - 9, 20);
            }
        }

        // The label is drawn on the left, and levelScore is right-aligned 10 pixels in from the
        // box's right edge.
        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + 4, y, 4 * 9, 9);
        this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + 4 - 0, y, 20);
        this.drawScore(this.levelScore, this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + width - 10, y + 1);
    }

    private void drawGameOverBox() {
        // The box is 63 wide. A nonzero rank makes it 26 tall, moves the title row up above the
        // center line, and adds a second row that prints rank right-aligned.
        int width = 3 * 21;
        int titleWidth = 4 * 9 + 2;
        int height = 17;
        int y = this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 1;
        if (this.rank != 0) {
            height += 9;
            y = this.canvas.offsetY + this.canvas.boxHeight / 2 - 9;
        }

        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width, height);
        this.drawPanel(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width - 1, height - 1);
        if (this.rank != 0) {
            this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - titleWidth) / 2, this.canvas.offsetY + this.canvas.boxHeight / 2 + 1, 3 * 9 + 1, 9);
            this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - titleWidth) / 2 - 76 * 3, this.canvas.offsetY + this.canvas.boxHeight / 2 + 1, 20);
            this.drawScore(this.rank, this.canvas.offsetX + (this.canvas.boxWidth - titleWidth) / 2 + titleWidth - 6, this.canvas.offsetY + this.canvas.boxHeight / 2 + 2);
        }

        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - 55) / 2, y, 55, 9);
        this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - 55) / 2 - 172, y, 20);
    }

    private void drawLevelBox() {
        // 51 by 17 box shown during the level-start countdown, with a label and the level number
        // right-aligned 10 pixels from its edge.
        int width = 17 * 3;
        int height = 17;
        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width, height);
        this.drawPanel(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width - 1, height - 1);
        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + 4, this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 1, 29, 9);
        this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + 4 - 104, this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 1, 20);
        this.drawScore(this.level, this.canvas.offsetX + (this.canvas.boxWidth - width) / 2 + width - 4 - 6, this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 2);
    }

    private void drawPauseBox() {
        // 45 by 17 box with a 37-pixel label centered in it.
        int width = 15 * 3;
        int height = 17;
        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width, height);
        this.drawPanel(this.canvas.offsetX + (this.canvas.boxWidth - width) / 2, this.canvas.offsetY + (this.canvas.boxHeight - height) / 2, width - 1, height - 1);
        this.graphics.setClip(this.canvas.offsetX + (this.canvas.boxWidth - (4 * 9 + 1)) / 2, this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 1, 4 * 9 + 1, 9);
        this.graphics.drawImage(this.messagesImage, this.canvas.offsetX + (this.canvas.boxWidth - (4 * 9 + 1)) / 2 - 134, this.canvas.offsetY + (this.canvas.boxHeight - 9) / 2 + 1, 20);
    }

    private void drawChicken() {
        // animFrame 0 or 1 picks one of two 12 by 16 walk frames that sit side by side in the
        // sheet.
        this.graphics.setClip(this.chickenX, this.chickenY, 12, 16);
        this.graphics.drawImage(this.chickenImage, this.chickenX - this.animFrame * 12, this.chickenY, 20);
    }

    /*
    Renders the full game board each frame in order: background, road, center median,
    lane dividers, splats, cars, and HUD. When the level is complete, shows the level
    complete box instead of the chicken; on game over, the game over box. If the game
    is paused, overlays the pause box.
     */
    private void render() {
        // The whole box is painted black, then grass green over it, then the black road strip
        // between roadLeft and roadRight.
        this.graphics.setColor(0);
        this.graphics.setClip(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.fillRect(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.setClip(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.setColor(31, 186, 5);
        this.graphics.fillRect(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(this.roadLeft, this.canvas.offsetY, this.roadRight - this.roadLeft, this.canvas.boxHeight);

        int y;
        // Median and divider images are tiled down the box every 160, 162 and 165 pixels, each
        // step matching its tile height. The clip height of the last tile is cut to what remains
        // of the box.
        for(y = 0; y <= this.canvas.boxHeight; y += 160) {
            this.graphics.setClip(this.roadLeft, this.canvas.offsetY + y, 18, Math.min(160, this.canvas.boxHeight - y));
            this.graphics.drawImage(this.mediaLeftImage, this.roadLeft, this.canvas.offsetY + y, 20);
            this.graphics.setClip(this.roadRight, this.canvas.offsetY + y, 18, Math.min(160, this.canvas.boxHeight - y));
            this.graphics.drawImage(this.mediaRightImage, this.roadRight, this.canvas.offsetY + y, 20);
        }

        for(y = 0; y <= this.canvas.boxHeight; y += 162) {
            this.graphics.setClip(this.centerX, this.canvas.offsetY + y, 25, Math.min(162, this.canvas.boxHeight - y));
            this.graphics.drawImage(this.mediaCenterImage, this.centerX, this.canvas.offsetY + y, 20);
        }

        for(y = 0; y <= this.canvas.boxHeight; y += 165) {
            this.graphics.setClip(this.leftLineX, this.canvas.offsetY + y, 1, Math.min(165, this.canvas.boxHeight - y));
            this.graphics.drawImage(this.centerLineImage, this.leftLineX, this.canvas.offsetY + y, 20);
            this.graphics.setClip(this.rightLineX, this.canvas.offsetY + y, 1, Math.min(165, this.canvas.boxHeight - y));
            this.graphics.drawImage(this.centerLineImage, this.rightLineX, this.canvas.offsetY + y, 20);
        }

        // The order gives the layering: splats under cars, cars under the HUD, and the chicken or
        // message box on top.
        this.drawSplats();
        this.drawCars();
        this.drawHud();
        if (this.levelComplete) {
            this.drawLevelCompleteBox();
        } else if (this.gameOver) {
            this.drawGameOverBox();
        } else {
            this.drawChicken();
        }
        if (this.paused) {
            this.drawPauseBox();
        } else if (this.stateTimer > 0 && !this.levelDone && !this.gameOver) {
            this.drawLevelBox();
            --this.stateTimer;
            if (this.stateTimer == 0) {
                this.running = true;
            }
        }

        // Traffic is updated after drawing, so a car spawned now first moves and appears on the
        // next frame.
        if (!this.paused && !this.gameOver) {
            this.updateTraffic();
        }

    }

    private void renderIntermission() {
        // Sprites are drawn first and the stage image over them. Then the areas left and right of
        // the 120-pixel panel are blacked out, hiding sprites that start or end outside it.
        this.graphics.setClip(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.setColor(0, 192, 0);
        this.graphics.fillRect(this.panelX, this.panelY, 120, 96);
        if (this.intermissionType == 0) {
            this.animateStretcher();
        } else if (this.intermissionType == 1) {
            this.animateDancing();
        } else if (this.intermissionType == 2) {
            this.animateBigChicks();
        } else if (this.intermissionType == 3) {
            this.animatePecking();
        } else if (this.intermissionType == 4) {
            this.animateJumping();
        } else {
            this.phase = 0;
        }

        this.graphics.setClip(this.panelX, this.panelY, 120, 96);
        this.graphics.drawImage(this.stageImage, this.panelX, this.panelY, 20);
        this.graphics.setClip(this.canvas.offsetX, this.canvas.offsetY, this.canvas.boxWidth, this.canvas.boxHeight);
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(this.canvas.offsetX, this.canvas.offsetY, this.panelX - this.canvas.offsetX, this.canvas.boxHeight);
        this.graphics.fillRect(this.panelX + 120, this.canvas.offsetY, this.canvas.offsetX + this.canvas.boxWidth - (this.panelX + 120), this.canvas.boxHeight);
    }

    private void animateStretcher() {
        // Phase 1 moves the small chick right 4 pixels a frame and the car 6. The car's front
        // starts 60 pixels behind the chick, so it gains 2 a frame and reaches the chick after the
        // 30 frames the chick takes to cross the panel's 120 pixels.
        if (this.phase == 1) {
            this.drawSprite(this.animX, this.animY, 23, 16, this.intSmallChicksImage, 0, this.animFrame * 16);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50, this.animFrame * 24);
            this.animX += this.animStep;
            this.partnerX += this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            if (this.partnerX > this.panelX + 120) {
                this.phase = 2;
                this.animX = this.panelX + 120;
                // When the car leaves the right edge, the 75-pixel stretcher enters from the right
                // at 4 a frame, raised by 5 so its bottom lines up with the 16-high chick row.
                this.animY = this.animY + 16 - 21;
            }
        } else if (this.phase == 2) {
            this.animX -= this.animStep;
            this.animFrame = (this.animFrame + 1) % 2;
            this.drawSprite(this.animX, this.animY, 75, 21, this.intStretcherImage, 0, this.animFrame * 21);
            // Ends once the whole stretcher is past the panel's left edge.
            if (this.animX < this.panelX - 75) {
                this.phase = 0;
            }
        }

    }

    private void animateBigChicks() {
        // Phase 1 matches the stretcher scene.
        if (this.phase == 1) {
            this.drawSprite(this.animX, this.animY, 23, 16, this.intSmallChicksImage, 0, this.animFrame * 16);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50, this.animFrame * 24);
            this.animX += this.animStep;
            this.partnerX += this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            if (this.partnerX > this.panelX + 120) {
                this.phase = 2;
                this.moveSpeed = 4;
                this.animStep = 6;
                // In phase 2 both sprites travel left, the car at 4 pixels a frame and the big
                // chick at 6. The chick starts (6 - 4) x (145 / 4) = 72 pixels beyond the car's
                // right edge, so it gains 2 pixels a frame.
                this.animX = this.partnerX + 50 + (this.animStep - this.moveSpeed) * (145 / this.moveSpeed);
                this.animY = this.animY + 16 - 36;
            }
        } else if (this.phase == 2) {
            // Uses the second column of each sheet while both sprites travel left, and ends once
            // the big chick is fully past the panel's left edge.
            this.drawSprite(this.animX, this.animY, 44, 36, this.intBigChicksImage, 44, this.animFrame * 36);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50 + 50, this.animFrame * 24);
            this.animX -= this.animStep;
            this.partnerX -= this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            if (this.animX < this.panelX - 44) {
                this.phase = 0;
            }
        }

    }

    private void animateDancing() {
        // Taken before animFrame advances, so the car alternates between rows 0 and 24 of its
        // sheet.
        int carFrame = this.animFrame % 2;
        if (this.phase == 1) {
            // animFrame counts 0 to 5, so animFrame / 3 switches the two dancers between sheet
            // columns 0 and 54 every three frames, always opposite each other.
            this.drawSprite(this.animX, this.animY, 54, 34, this.intDancingChicksImage, this.animFrame / 3 * 54, 0);
            this.drawSprite(this.animX + 50, this.animY, 54, 34, this.intDancingChicksImage, (1 - this.animFrame / 3) * 54, 0);
            // The car starts 176 pixels left of the panel at 8 a frame. Each phase begins when its
            // front edge, partnerX + 50, passes a point by one of the dancers. Phases 2 and 4 last
            // until the front gets 32 pixels (4 x 8) further.
            if (this.partnerX + 50 > this.animX + 10 && this.animFrame > 3) {
                this.phase = 2;
            }
        } else if (this.phase == 2) {
            this.drawSprite(this.animX - 10, this.animY, 54, 34, this.intDancingChicksImage, 108, 0);
            this.drawSprite(this.animX + 50, this.animY, 54, 34, this.intDancingChicksImage, (1 - this.animFrame / 3) * 54, 0);
            if (this.partnerX + 50 > this.animX + 10 + 4 * this.moveSpeed) {
                this.phase = 3;
            }
        } else if (this.phase == 3) {
            // From phase 3 the first dancer is replaced by the 28 by 20 sprite at row 34 of the
            // sheet, sitting on the same baseline.
            this.drawSprite(this.animX + 15, this.animY + 34 - 20, 28, 20, this.intDancingChicksImage, 0, 34);
            this.drawSprite(this.animX + 50, this.animY, 54, 34, this.intDancingChicksImage, (1 - this.animFrame / 3) * 54, 0);
            if (this.partnerX + 50 > this.animX + 50 + 10 && this.animFrame < 3) {
                this.phase = 4;
            }
        } else if (this.phase == 4) {
            this.drawSprite(this.animX + 15, this.animY + 34 - 20, 28, 20, this.intDancingChicksImage, 0, 34);
            this.drawSprite(this.animX + 50 - 10, this.animY, 54, 34, this.intDancingChicksImage, 108, 0);
            if (this.partnerX + 50 > this.animX + 50 + 10 + 4 * this.moveSpeed) {
                this.phase = 5;
            }
        } else if (this.phase == 5) {
            this.drawSprite(this.animX + 15, this.animY + 34 - 20, 28, 20, this.intDancingChicksImage, 0, 34);
            this.drawSprite(this.animX + 50 + 10, this.animY + 34 - 20, 28, 20, this.intDancingChicksImage, 0, 34);
        }

        // The scene ends once the car is 48 pixels (8 x 6) past the panel's right edge, whatever
        // phase is current.
        if (this.partnerX > this.panelX + 120 + this.moveSpeed * 6) {
            this.phase = 0;
        }

        this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50, carFrame * 24);
        this.partnerX += this.moveSpeed;
        this.animFrame = (this.animFrame + 1) % 6;
    }

    private void animatePecking() {
        // The car sheet is drawn at panelX + 35 every frame, with its row chosen by spriteColumn.
        this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarDisintegrateImage, 0, this.spriteColumn * 24);
        if (this.phase == 1) {
            // Phase 1 walks two big chicks in from both edges, the right one mirrored at panelX +
            // 120 - 44 - animX. animX starts at -44 and grows by 2, so after 23 frames (animX 2)
            // the left chick passes partnerX + 10.
            this.drawSprite(this.panelX + this.animX, this.animY, 44, 36, this.intBigChicksImage, 0, this.animFrame * 36);
            this.drawSprite(this.panelX + 120 - 44 - this.animX, this.animY, 44, 36, this.intBigChicksImage, 44, this.animFrame * 36);
            this.animX += this.animStep;
            this.animFrame = (this.animFrame + 1) % 2;
            if (this.panelX + this.animX + 44 > this.partnerX + 10) {
                this.phase = 2;
                this.animFrame = 0;
            }
        } else if (this.phase == 2) {
            // Each frame, one side chosen by frame parity randomly picks row 0 or 44 of its
            // pecking column; the other side stays on row 0.
            int leftFlip = 0;
            int rightFlip = 0;
            if (this.animFrame % 2 == 0) {
                if (Math.abs(Chicken.random.nextInt() % 2) == 0) {
                    leftFlip = 1;
                }
            } else {
                if (Math.abs(Chicken.random.nextInt() % 2) == 0) {
                    rightFlip = 1;
                }
            }

            // The 48 by 44 pecking sprites are drawn 8 pixels higher than the walking ones so
            // their bottoms stay level.
            this.drawSprite(this.panelX + this.animX, this.animY - 8, 48, 44, this.intPeckingChicksImage, 48, leftFlip * 44);
            this.drawSprite(this.panelX + 120 - 44 - this.animX, this.animY - 8, 48, 44, this.intPeckingChicksImage, 0, rightFlip * 44);
            ++this.animFrame;
            // spriteColumn advances at frames 10, 20 and 30, and the scene ends at frame 40, so
            // pecking lasts 40 frames.
            if (this.animFrame % 10 == 0) {
                if (this.spriteColumn < 3) {
                    ++this.spriteColumn;
                } else {
                    this.phase = 0;
                }
            }
        }

    }

    private void animateJumping() {
        int flip = 0;
        // flip is rerolled only on even animFrame values, picking row 0 or 16 of the small-chick
        // sheet.
        if (this.animFrame % 2 == 0) {
            if (Math.abs(Chicken.random.nextInt() % 2) == 0) {
                flip = 1;
            }
        }

        // The chick waits near the right of the panel while the car comes from the left. Phase 3
        // waits for the car to leave and reverses it, phase 4 waits for it to come back, and phase
        // 6 lets it leave on the left.
        if (this.phase == 1) {
            this.drawSprite(this.animX, this.animY, 23, 16, this.intSmallChicksImage, 23, flip * 16);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50, this.animFrame * 24);
            this.partnerX += this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            // The hop starts when the car's front is within 35 pixels of the chick.
            if (this.partnerX + 50 + 35 > this.animX) {
                this.phase = 2;
                // The 20-pixel jump sprite is shifted 2 pixels right during the hop and back on
                // landing, centering it on the 23-pixel chick.
                this.animX += 2;
                this.animFrame = 0;
            }
        } else if (this.phase == 2) {
            // Sheet column is clamp((animFrame - 2) / 2, 0, 4): frames 0 to 3 show column 0,
            // frames 4 and 5 column 1, and column 4 from frame 10.
            int frameIndex = Math.min(Math.max((this.animFrame - 2) / 2, 0), 4);
            this.drawSprite(this.animX, this.animY, 20, 20, this.intJumpingChicksImage, frameIndex * 20, 20);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50, this.animFrame % 2 * 24);
            this.partnerX += this.moveSpeed;
            ++this.animFrame;
            // At frames 4, 6, 8 and 10 the chick moves 15 pixels left with rises of 18 and 12,
            // then drops of 12 and 18. This makes a 60-pixel hop that ends at its starting height.
            if (this.animFrame == 4) {
                this.animX -= 15;
                this.animY -= 18;
            } else if (this.animFrame == 6) {
                this.animX -= 15;
                this.animY -= 12;
            } else if (this.animFrame == 8) {
                this.animX -= 15;
                this.animY += 12;
            } else if (this.animFrame == 10) {
                this.animX -= 15;
                this.animY += 18;
            }

            // Each hop lasts fourteen frames.
            if (this.animFrame >= 14) {
                this.phase = 3;
                this.animX -= 2;
                this.animFrame = 0;
            }
        } else if (this.phase == 3) {
            this.drawSprite(this.animX, this.animY, 23, 16, this.intSmallChicksImage, 0, flip * 16);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50, this.animFrame * 24);
            this.partnerX += this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            if (this.partnerX > this.panelX + 120) {
                this.phase = 4;
                this.moveSpeed = -this.moveSpeed;
            }
        } else if (this.phase == 4) {
            this.drawSprite(this.animX, this.animY, 23, 16, this.intSmallChicksImage, 0, flip * 16);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50 + 50, this.animFrame * 24);
            this.partnerX += this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            // Waits until the returning car's left edge is within 35 pixels of the chick's right
            // edge.
            if (this.partnerX - 35 < this.animX + 23) {
                this.phase = 5;
                this.animX += 2;
                this.animFrame = 0;
            }
        } else if (this.phase == 5) {
            int frameIndex = Math.min(Math.max((this.animFrame - 2) / 2, 0), 4);
            this.drawSprite(this.animX, this.animY, 20, 20, this.intJumpingChicksImage, frameIndex * 20, 0);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50 + 50, this.animFrame % 2 * 24);
            this.partnerX += this.moveSpeed;
            ++this.animFrame;
            // The mirror of phase 2, moving 60 pixels right, using row 0 of the jump sheet instead
            // of row 20.
            if (this.animFrame == 4) {
                this.animX += 15;
                this.animY -= 18;
            } else if (this.animFrame == 6) {
                this.animX += 15;
                this.animY -= 12;
            } else if (this.animFrame == 8) {
                this.animX += 15;
                this.animY += 12;
            } else if (this.animFrame == 10) {
                this.animX += 15;
                this.animY += 18;
            }

            if (this.animFrame >= 14) {
                this.phase = 6;
                this.animX -= 2;
                this.animFrame = 0;
            }
        } else if (this.phase == 6) {
            this.drawSprite(this.animX, this.animY, 23, 16, this.intSmallChicksImage, 23, flip * 16);
            this.drawSprite(this.partnerX, this.partnerY, 50, 24, this.intCarsImage, this.spriteColumn * 2 * 50 + 50, this.animFrame * 24);
            this.partnerX += this.moveSpeed;
            this.animFrame = (this.animFrame + 1) % 2;
            // Ends once the car is fully past the panel's left edge.
            if (this.partnerX + 50 < this.panelX) {
                this.phase = 0;
            }
        }

    }

    /*
    Advances the game to the next level. Increments level counter, calculates level difficulty
    (crosses required, time limit, lane speeds, speed-change odds, mower odds, directions),
    resets the chicken, clears the lanes every third level from level 4, and plays the level start sound.
    */
    private void nextLevel() {
        this.intermission = false;
        ++this.level;
        // Targets step up every ten levels: levels 1 to 9 need 5 crossings in 90 time units, and
        // levels 10 to 19 need 10 in 150.
        this.crossesLeft = 5 * (this.level / 10 + 1);
        this.timeLeft = 60 * (this.level / 10 + 1) + 30;
        this.stepCounter = 0;
        this.blinkCounter = 0;
        this.levelScore = 0;
        this.timeUp = false;
        this.chickenX = this.chickenStartX;
        this.animFrame = 0;
        this.moveLeft = false;
        this.moveRight = false;
        this.running = false;
        this.levelDone = false;
        this.levelComplete = false;
        this.flawless = true;
        // Gives 12 frames of level box before running becomes true; render counts them down.
        this.stateTimer = 12;
        this.laneSpeed[0] = 2;
        this.laneSpeed[1] = 2;
        this.laneSpeed[2] = 2;
        this.laneSpeed[3] = 2;
        this.laneSpeedChangeRate[0] = 99999;
        this.laneSpeedChangeRate[1] = 99999;
        this.laneSpeedChangeRate[2] = 99999;
        this.laneSpeedChangeRate[3] = 99999;
        this.mowerSpawnRate = 99999;

        int x;
        int lane;
        // Makes level / 2 random speed-ups of 1, each capped so no lane passes 6. Level 7 makes
        // three picks, which may land on the same lane.
        for(x = 0; x < this.level / 2; ++x) {
            lane = Math.abs(Chicken.random.nextInt() % 4);
            if (Math.abs(this.laneSpeed[lane]) < 6) {
                ++this.laneSpeed[lane];
            }
        }

        // Picked lanes change speed at random, with odds of 1 in max(50, 300 - 20 x level) per
        // frame. Level 5 gives 200, and from level 13 the odds stay at 50. Unpicked lanes keep
        // 99999.
        for(x = 0; x < this.level / 2; ++x) {
            lane = Math.abs(Chicken.random.nextInt() % 4);
            this.laneSpeedChangeRate[lane] = Math.max(50, 300 - this.level * 20);
        }

        // Mower odds start at 1 in 260 on level 4 and reach the floor of 60 at level 24.
        if (this.level >= 4) {
            this.mowerSpawnRate = Math.max(60, 300 - this.level * 10);
        }

        // A negative speed makes a lane flow upward. Up to level 9 lanes 2 and 3 flow up; from
        // level 10 lanes 1 and 3 do, so each pair has one lane each way.
        if (this.level > 9) {
            this.laneSpeed[1] *= -1;
            this.laneSpeed[3] *= -1;
        } else {
            this.laneSpeed[2] *= -1;
            this.laneSpeed[3] *= -1;
        }

        // Spawn odds are 1 in 48 on level 1, narrowing by 2 per level to the floor of 25 from
        // level 13.
        this.spawnRate = Math.max(50 - 2 * this.level, 25);

        // Levels 4, 7, 10 and so on follow an intermission, and they start with an empty road.
        if (this.level > 3 && this.level % 3 == 1) {
            this.resetLanes();
        }

        this.midlet.scheduleEvent("startlevel", 0, 4500L);
        this.messageTimer = 20;
    }

    private void resetLanes() {
        // A carType or splatTimer of -1 marks a free slot for spawnCar and killChicken.
        for(int x = 0; x < 20; ++x) {
            this.carType[x] = -1;
        }

        for(int x = 0; x < 4; ++x) {
            this.laneCarCount[x] = 0;
        }

        for(int x = 0; x < 5; ++x) {
            this.splatTimer[x] = -1;
        }

        this.mowerActive = false;
    }

    /*
    Tests whether two rectangles, given by their edges, overlap or touch.
    Used to check car-chicken and mower-chicken collisions.
    */
    private boolean rectsOverlap(int left, int top, int right, int bottom, int l2, int t2, int r2, int b2) {
        boolean overlaps = false;
        // Edges are inclusive, so boxes that only share an edge count as overlapping: right 10
        // against l2 10 overlaps. Each axis passes if the second box's start or end falls inside
        // the first box, or if it spans the first completely.
        if ((t2 >= top && t2 <= bottom || b2 <= bottom && b2 >= top || b2 > bottom && t2 < top) && (l2 >= left && l2 <= right || r2 >= left && r2 <= right || l2 < left && r2 > right)) {
            overlaps = true;
        }

        return overlaps;
    }

    private void checkChickenHit(int car) {
        boolean hit = true;
        // The car's box is inset by one pixel on each side and tested against three small chicken
        // boxes at fixed offsets from chickenX and chickenY. The third box moves down one pixel on
        // walk frame 1.
        int left = this.carX[car] + 1;
        int right = this.carX[car] + this.carTypeWidth[this.carType[car]] - 1;
        int top = this.carY[car] + 1;
        int bottom = this.carY[car] + this.carTypeHeight[this.carType[car]] - 1;
        if (!this.rectsOverlap(left, top, right, bottom, this.chickenX + 8, this.chickenY, this.chickenX + 11, this.chickenY + 5) && !this.rectsOverlap(left, top, right, bottom, this.chickenX + 2, this.chickenY + 5, this.chickenX + 10, this.chickenY + 12) && !this.rectsOverlap(left, top, right, bottom, this.chickenX + 1, this.chickenY + 3 + this.animFrame, this.chickenX + 4, this.chickenY + 5 + this.animFrame)) {
            hit = false;
        }

        if (hit) {
            // A hit kills the chicken with the lane's speed, which picks the splat row, and costs
            // 25 points without letting the score drop below zero.
            this.killChicken(this.laneSpeed[this.carLane[car]]);
            this.score = Math.max(0L, this.score - 25L);
        }

    }

    private void killChicken(int speed) {
        this.midlet.scheduleEvent("dead", 0, 750L);
        this.messageTimer = 3;
        this.flawless = false;
        ++this.deaths;

        // Takes the first free splat slot and starts it at timer 5. Setting x to 5 ends the loop.
        // With all five slots busy no splat is added, but the death still counts and the chicken
        // still restarts.
        for(int x = 0; x < 5; ++x) {
            if (this.splatTimer[x] == -1) {
                this.splatTimer[x] = 5;
                this.splatX[x] = this.chickenX;
                // A negative speed uses sheet row 0, and any other speed uses row 14.
                if (speed < 0) {
                    this.splatOffset = 0;
                } else {
                    this.splatOffset = 14;
                }

                this.graphics.setClip(this.splatX[x], this.chickenY, 11, 14);
                // Draws an initial frame at column 66 (6 x 11), one past the columns drawSplats
                // steps through.
                this.graphics.drawImage(this.deadImage, this.splatX[x] - 66, this.chickenY - this.splatOffset, 20);
                x = 5;
            }
        }

        this.chickenX = this.chickenStartX;
    }

    private void updateMower() {
        if (!this.paused && !this.gameOver) {
            // Moves one pixel per frame. On about a third of frames a new frame 0 to 2 is rolled,
            // and a jump straight between 0 and 2 is replaced by 1.
            this.mowerY += this.mowerDir;
            if (Math.abs(Chicken.random.nextInt() % 3) == 0) {
                this.mowerFrame = Math.abs(Chicken.random.nextInt() % 3);
                if (Math.abs(this.lastMowerFrame - this.mowerFrame) > 1) {
                    this.mowerFrame = 1;
                }

                this.lastMowerFrame = this.mowerFrame;
            }
        }

        // The mower leaves play going down once it passes the box's bottom, and going up once its
        // 17-pixel height is above the 13-pixel HUD line.
        if (this.mowerDir > 0) {
            if (this.mowerY > this.canvas.offsetY + this.canvas.boxHeight) {
                this.mowerActive = false;
            }
        } else if (this.mowerY + 17 < 13) {
            this.mowerActive = false;
        }

        // The chicken dies if any of its three boxes meets either mower box; the second mower box
        // is tested only after the first misses. The sign of mowerDir picks the splat row.
        if (!this.paused && this.mowerActive && !this.gameOver) {
            boolean hit = true;
            int left = this.mowerX + this.hitOffsetX;
            int right = left + this.hitWidth;
            int top = this.mowerY + this.hitOffsetY;
            int bottom = top + this.hitHeight;
            if (!this.rectsOverlap(left, top, right, bottom, this.chickenX + 8, this.chickenY, this.chickenX + 11, this.chickenY + 5) && !this.rectsOverlap(left, top, right, bottom, this.chickenX + 2, this.chickenY + 5, this.chickenX + 10, this.chickenY + 12) && !this.rectsOverlap(left, top, right, bottom, this.chickenX + 1, this.chickenY + 3 + this.animFrame, this.chickenX + 4, this.chickenY + 5 + this.animFrame)) {
                hit = false;
            }

            if (!hit) {
                hit = true;
                int altLeft = this.mowerX + this.altHitOffsetX;
                int altRight = altLeft + this.altHitWidth;
                int altTop = this.mowerY + this.altHitOffsetY;
                int altBottom = altTop + this.altHitHeight;
                if (!this.rectsOverlap(altLeft, altTop, altRight, altBottom, this.chickenX + 8, this.chickenY, this.chickenX + 11, this.chickenY + 5) && !this.rectsOverlap(altLeft, altTop, altRight, altBottom, this.chickenX + 2, this.chickenY + 5, this.chickenX + 10, this.chickenY + 12) && !this.rectsOverlap(altLeft, altTop, altRight, altBottom, this.chickenX + 1, this.chickenY + 3 + this.animFrame, this.chickenX + 4, this.chickenY + 5 + this.animFrame)) {
                    hit = false;
                }
            }

            if (hit) {
                this.killChicken(this.mowerDir);
            }
        }

    }

    /*
    Updates a single car's position each frame by adding the lane speed to its Y coordinate.
    Removes cars that exit the screen, and checks for collision with the chicken.
    */
    private void moveCar(int car, int carType) {
        int direction = this.laneSpeed[this.carLane[car]];
        this.carY[car] = this.carY[car] + direction;
        // Only the lane's newest car updates laneTravel, so spacing is measured from that car's
        // entry. laneTravel is signed, and updateTraffic compares its absolute value.
        if (this.laneCarSlot[this.carLane[car]] == car) {
            this.laneTravel[this.carLane[car]] = this.laneTravel[this.carLane[car]] + direction;
        }

        // Cars leave once fully outside: downward cars when their top passes the box bottom,
        // upward cars when their bottom is above the HUD line at 13.
        if (direction > 0) {
            if (this.carY[car] > this.canvas.offsetY + this.canvas.boxHeight) {
                --this.laneCarCount[this.carLane[car]];
                this.carType[car] = -1;
            }
        } else if (this.carY[car] + this.carTypeHeight[carType] < 13) {
            --this.laneCarCount[this.carLane[car]];
            this.carType[car] = -1;
        }

        // Collisions count only while running.
        if (this.carType[car] != -1 && this.running) {
            this.checkChickenHit(car);
        }

    }

    private void spawnCar(int lane) {
        int slot = -1;
        // Picks a random variant from 0 to 4 and uses the first free slot of the 20. With no slot
        // free, nothing spawns.
        int type = Math.abs(Chicken.random.nextInt()) % 5;

        for(int x = 0; x < 20 && slot == -1; ++x) {
            if (this.carType[x] == -1) {
                slot = x;
            }
        }

        if (slot > -1) {
            this.carType[slot] = type;
            this.carLane[slot] = lane;
            this.carX[slot] = this.spawnX[lane] - this.carTypeWidth[type] / 2;
            // Upward cars enter just below the box. Downward cars enter with their bottom at the
            // HUD line, hidden under the bar.
            if (this.laneSpeed[lane] < 0) {
                this.carY[slot] = this.canvas.offsetY + this.canvas.boxHeight;
            } else {
                this.carY[slot] = this.canvas.offsetY + 13 - this.carTypeHeight[type];
            }

            ++this.laneCarCount[lane];
            this.laneCarSlot[lane] = slot;
            this.laneTravel[lane] = 0;
            // The lane may spawn again once this car has moved its own height plus 6 pixels, for
            // example 40 for the 34-pixel variant 4. This keeps more than 6 pixels between cars of
            // one lane.
            this.laneSpacing[lane] = this.carTypeHeight[type] + 6;
        }

    }

    private void updateTraffic() {
        for(int x = 0; x < 4; ++x) {
            // A lane whose laneSpeedChangeRate is still 99999 almost never changes speed. Otherwise the
            // speed is nudged by -1, 0 or +1, and the change is kept only if the result stays
            // nonzero and within -5..5. Because of this, a lane never reverses direction here.
            if (Math.abs(Chicken.random.nextInt()) % this.laneSpeedChangeRate[x] == 0) {
                int speed = this.laneSpeed[x];
                speed += Chicken.random.nextInt() % 2;
                if (speed != 0 && speed < 6 && speed > -6) {
                    this.laneSpeed[x] = speed;
                }
            }

            // A lane spawns only when it is empty or once its newest car has covered laneSpacing,
            // and then only with odds of 1 in spawnRate per frame.
            if (Math.abs(this.laneTravel[x]) > this.laneSpacing[x] || this.laneCarCount[x] == 0) {
                if (Math.abs(Chicken.random.nextInt()) % this.spawnRate == 0) {
                    this.spawnCar(x);
                }
            }
        }

        // Before level 4 mowerSpawnRate is 99999, so a mower is rare.
        if (!this.mowerActive) {
            if (Math.abs(Chicken.random.nextInt()) % this.mowerSpawnRate == 0) {
                this.mowerActive = true;
                this.mowerFrame = 0;
                this.lastMowerFrame = 0;
                // The sign of a random int picks the direction with about even odds. The collision
                // boxes are mirrored vertically for the upward sprite row (mowerPhase 17).
                if (Chicken.random.nextInt() < 0) {
                    this.mowerY = this.canvas.offsetY + 13 - 17;
                    this.mowerDir = 1;
                    this.mowerPhase = 0;
                    this.hitOffsetX = 1;
                    this.hitOffsetY = 1;
                    this.hitWidth = 12;
                    this.hitHeight = 4;
                    this.altHitOffsetX = 4;
                    this.altHitOffsetY = 5;
                    this.altHitWidth = 6;
                    this.altHitHeight = 10;
                } else {
                    this.mowerY = this.canvas.offsetY + this.canvas.boxHeight;
                    this.mowerDir = -1;
                    this.mowerPhase = 17;
                    this.hitOffsetX = 1;
                    this.hitOffsetY = 12;
                    this.hitWidth = 12;
                    this.hitHeight = 4;
                    this.altHitOffsetX = 4;
                    this.altHitOffsetY = 2;
                    this.altHitWidth = 6;
                    this.altHitHeight = 10;
                }
            }
        }

    }

    /*
    Handles chicken movement based on keyboard input. Moves chicken left or right with animation.
    Increments the step counter each frame the chicken can move. Detects if the chicken crossed the road,
    awarding points and reducing road crossings remaining, and puts the chicken back at the start.
    */
    private void handleMove() {
        // Left movement stops at chickenStartX, but right movement is unbounded until the crossing
        // test below. Each step is 3 pixels and flips the walk frame.
        if (!this.paused && this.running) {
            ++this.stepCounter;
            if (this.moveLeft && this.chickenX > this.chickenStartX) {
                this.chickenX -= 3;
                this.animFrame = (this.animFrame + 1) % 2;
            }

            if (this.moveRight) {
                this.chickenX += 3;
                this.animFrame = (this.animFrame + 1) % 2;
            }
        }

        // A crossing scores 10 and sends the chicken back to the start. The last crossing ends the
        // level and stops input, and the drain and countdown in updateGame follow.
        if (this.chickenX > this.chickenMaxX) {
            --this.crossesLeft;
            ++this.crossCount;
            this.score += 10L;
            this.chickenX = this.chickenStartX;
            if (this.crossesLeft <= 0) {
                this.levelDone = true;
                this.levelComplete = true;
                this.running = false;
                this.flawlessFrame = 0;
                this.midlet.scheduleEvent("endlevel", -1, -1L);
                this.messageTimer = 0;
            } else {
                this.midlet.scheduleEvent("cross", 0, 1250L);
                this.messageTimer = 6;
            }

        }
    }

    /*
    Converts remaining level time to score after a level is complete, two units per frame.
    Double points are awarded when flawless is still set.
    */
    private void drainTime() {
        int step;
        // Once the drain reaches zero, the next frame finds timeLeft at 0 and makes the single
        // cancelTimer call.
        if (this.timeLeft <= 0 && !this.timeUp) {
            this.midlet.cancelTimer();
            this.timeUp = true;
        }

        if (this.timeLeft > 0) {
            // Drains two units a frame, with a final odd unit taken alone: 45 units take 23
            // frames. On the frame after the clock reaches zero, stateTimer is set to 15 for
            // updateGame's countdown.
            step = 2;
            if (this.timeLeft < 2) {
                step = this.timeLeft;
            }

            this.timeLeft -= step;
            // flawless is cleared on any death, so a level finished without dying pays 10 points
            // per time unit instead of 5. For example, 40 units left gives 400 rather than 200.
            if (this.flawless) {
                this.levelScore += 10 * step;
                this.score += 10 * step;
            } else {
                this.levelScore += 5 * step;
                this.score += 5 * step;
            }
        } else if (this.stateTimer == 0) {
            this.stateTimer = 15;
        }

    }

    private void startIntermission() {
        // Pause is swapped for Skip for the whole scene.
        this.canvas.removeCommand(this.canvas.PAUSE_COMMAND);
        this.canvas.addCommand(this.canvas.SKIP_COMMAND);
        this.intermission = true;
        this.phase = 1;
        // The type cycles 0, 1, 2 without midlet.bonus, and 0 to 4 with it.
        this.intermissionType = (this.intermissionType + 1) % (this.midlet.bonus > 0 ? 5 : 3);
        // Types 0 and 2 share a setup: the small chick starts 12 pixels left of the panel, and the
        // car's front starts 60 pixels behind it. At 6 against 4 pixels per frame, the car closes
        // that gap in 30 frames.
        if (this.intermissionType == 0 || this.intermissionType == 2) {
            this.animX = this.panelX - 12;
            this.animY = this.panelY + 64;
            this.animStep = 4;
            this.animFrame = 0;
            this.spriteColumn = Math.abs(Chicken.random.nextInt()) % 2;
            this.moveSpeed = 6;
            // partnerY and animY line up the bottom edges of sprites of different heights, here 16
            // and 24.
            this.partnerY = this.animY + 16 - 24;
            this.partnerX = this.animX - 50 - (this.moveSpeed - this.animStep) * (120 / this.animStep);
        } else if (this.intermissionType == 1) {
            this.animX = this.panelX + 15;
            this.animY = this.panelY + 64 + 16 - 34;
            this.animFrame = 0;
            this.spriteColumn = Math.abs(Chicken.random.nextInt()) % 2;
            this.moveSpeed = 8;
            this.partnerY = this.animY + 34 - 24;
            // The car starts 176 pixels (22 frames of travel at 8) left of the panel.
            this.partnerX = this.panelX - this.moveSpeed * 22;
        } else if (this.intermissionType == 3) {
            // animX is relative to panelX in the pecking scene, so -44 starts the big chick just
            // off the panel's left edge.
            this.animX = -44;
            this.animY = this.panelY + 64 + 16 - 36;
            this.animStep = 2;
            this.animFrame = 0;
            this.partnerY = this.animY + 36 - 24;
            this.partnerX = this.panelX + 35;
            this.spriteColumn = 0;
        } else if (this.intermissionType == 4) {
            this.animX = this.panelX + 120 - 46;
            this.animY = this.panelY + 64;
            this.animFrame = 0;
            this.spriteColumn = Math.abs(Chicken.random.nextInt()) % 2;
            this.moveSpeed = 6;
            this.partnerY = this.animY + 16 - 24;
            this.partnerX = this.panelX - 50 - this.moveSpeed * 6;
        }

        try {
            // stage.png is loaded for every type, and each type loads only its own sheets.
            // updateIntermission releases them again.
            this.stageImage = Image.createImage("/stage.png");
            if (this.intermissionType == 0) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intSmallChicksImage = Image.createImage("/intsmallchicks.png");
                this.intStretcherImage = Image.createImage("/intstretcher.png");
            } else if (this.intermissionType == 1) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intDancingChicksImage = Image.createImage("/intdancingchicks.png");
            } else if (this.intermissionType == 2) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intSmallChicksImage = Image.createImage("/intsmallchicks.png");
                this.intBigChicksImage = Image.createImage("/intbigchicks.png");
            } else if (this.intermissionType == 3) {
                this.intCarDisintegrateImage = Image.createImage("/intcardisintigrate.png");
                this.intBigChicksImage = Image.createImage("/intbigchicks.png");
                this.intPeckingChicksImage = Image.createImage("/intpeckingchicks.png");
            } else if (this.intermissionType == 4) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intSmallChicksImage = Image.createImage("/intsmallchicks.png");
                this.intJumpingChicksImage = Image.createImage("/intjumpingchicks.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Event names do not follow the type numbers: type 4 uses int4, type 1 int3, type 3 int2,
        // and types 0 and 2 int1.
        if (this.intermissionType == 4) {
            this.midlet.scheduleEvent("int4", -1, -1L);
        } else if (this.intermissionType == 1) {
            this.midlet.scheduleEvent("int3", -1, -1L);
        } else if (this.intermissionType == 3) {
            this.midlet.scheduleEvent("int2", -1, -1L);
        } else {
            this.midlet.scheduleEvent("int1", -1, -1L);
        }

        this.messageTimer = 0;
    }
}

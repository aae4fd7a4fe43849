/*
 * Runs the whole game on one canvas. A worker thread started by start loops once per frame,
 * dispatching on the static state byte. The states cover the startup image, cover, menu, level
 * map, dialogs, level loading, intro camera flight and gameplay. Each frame then requests a
 * repaint and blocks until paint has drawn it. In gameplay the hero is a distance heroPos along a
 * TrackPath plus a height heroY. moveHeroTo resolves collisions against Terrain objects, and the
 * jump, fall and stun helpers drive vertical motion. Key callbacks only set keyMask bits, and a
 * stack of screen ids drives setState and DialogScreen.
 */
package MiroNex;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

/**
 * Implements Runnable so the same object both receives the canvas key and paint callbacks and
 * serves as the body of the game thread. The two sides meet through the paintPending wait and
 * notify handshake and the synchronized processInput.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Bit set of held inputs: 1 up, 2 down, 4 left, 8 right, 16 pause toggle, 32 fire. It is built
     * from MIDP game actions and numeric keys in keyPressed and read by processInput.
     */
    public byte keyMask;
    /**
     * Interface sprite atlas built by loadInterfaceGfx. The HUD, banner and loading bar code index
     * its frames array by fixed frame numbers.
     */
    static TextureSet uiAtlas;
    /**
     * Keeps the game loop alive until stop clears it. When it ends, run asks the midlet to destroy
     * itself.
     */
    private boolean running;
    /**
     * Makes the next loop iteration run initGame instead of a normal frame; start sets it so
     * one-time setup happens on the game thread.
     */
    private boolean reloadPending;
    public static short screenWidth;
    public static short screenHeight;
    static short viewWidth;
    static short viewHeight;
    static short viewCenterX;
    static short viewCenterY;
    /**
     * Set by the game thread before repaint and cleared by paint, which then notifies. The loop
     * waits on it, so frame logic never runs ahead of drawing.
     */
    private boolean paintPending;
    /**
     * While true, paint draws nothing unless the state is 4, so partly initialised screens are
     * never drawn.
     */
    private boolean loading;
    /**
     * Screen selector: 0 menu, 1 level map, 2 gameplay, 3 dialog from the back stack, 4 level
     * loading, 5 cover image, 6 intro camera flight, 7 restart of the loaded level, 8 startup
     * image.
     */
    public static byte state;
    /**
     * Full-screen background image. When loadImage creates it as a mutable image, backGraphics
     * draws into it, and drawFrame uses it to keep the last gameplay or map frame as a still
     * picture behind a dialog.
     */
    private Image backImage;
    private Graphics backGraphics;
    public static int fixedPointScale = 1000;
    private Graphics3D graphics3D;
    private Terrain world;
    private AnimationPlayer heroSprite;
    private int animIndex;
    /**
     * Camera rig: track is the camera path and pose is its current transform. placeHero samples
     * track at the same segment as the hero's path so the camera follows the hero.
     */
    public static CameraRig cameraRig;
    /**
     * In state 6, cameraTime is the distance along the intro camera track and advances by
     * cameraSpeed per second while cameraIntro is true.
     */
    private float cameraSpeed;
    private float cameraTime;
    private boolean cameraIntro;
    /**
     * stateStartTime is restamped every 600 ms after the intro flight ends; idleCount counts those
     * ticks, and after more than 6 the banners slide in.
     */
    private int stateStartTime;
    private int idleCount;
    public static ParticleEmitter effect;
    /**
     * World position of a one-shot pickup particle effect. It is captured at pickup time, so the
     * effect stays where the item was while the hero moves on.
     */
    private float[] effectPos;
    /**
     * Distance of the hero along heroPath. moveHeroTo and the levelType 1 branch of updateHero
     * keep it in the range 0 to just under heroPath.length.
     */
    private float heroPos;
    /**
     * Distance to move this frame. processInput sets it as a per-second speed times the frame's
     * milliseconds, and updateHero zeroes it again at the end of each frame.
     */
    private float heroSpeed;
    /**
     * Probe distance used by stepSideways. processInput refreshes it from runSpeed and the frame
     * time whenever the hero is not moving.
     */
    private float stepLen;
    /**
     * Per-second speed that levelType 0 adjusts on slopes. processInput clamps it to between two
     * thirds and twice runSpeed.
     */
    private float targetSpeed;
    private float heroY;
    /**
     * groundY and groundPos hold the last checkpoint found by updateCheckpoint, and respawnHero
     * puts the hero back there.
     */
    private float groundY;
    private float groundPos;
    /**
     * Set per level in loadLevel, but read only by resetHero, as the hero's starting height.
     */
    private float startHeight;
    private TrackPath heroPath;
    /**
     * Item flags indexed by the high byte of an item or object code and combined with its low
     * byte. Index 4 holds 0 to 3, read as two separate bits by drawHud and triggerMessage; index 2
     * shows one more HUD icon when nonzero.
     */
    private short[] pickups;
    private int lastGcTime;
    /**
     * turnStartTime times the 500 ms turn in updateTurn. lockStart is -1 when smoothAngle is not
     * blending, and lastAngle is the tilt that blending starts from.
     */
    private int turnStartTime;
    private int lockStart;
    private float lastAngle;
    private boolean turning;
    /**
     * stunStart is zero when no stun is running; it also acts as the invulnerability flag checked
     * by damageHero, checkEnemyContact and applyVerticalMotion.
     */
    private int stunDuration;
    private int stunStart;
    /**
     * Hero visibility during a stun; drawFrame draws the hero only while it is true.
     */
    private boolean blink;
    /**
     * Height lost in the latest fall frame and height gained in the latest levelType 1 air frame.
     * canStandOn and canLandOn widen their tolerances by these amounts, so a fast frame is still
     * caught by the surface it crossed.
     */
    private float fallOffset;
    private float jumpDelta;
    /**
     * Float lives, capped at 3 when a life pickup is taken; drawHud shows at most three icons.
     */
    private float lives;
    /**
     * score counts item pickups and bonus counts destroyed enemies. Their sum is stored in scores
     * for the level when its end checkpoint is reached.
     */
    private int score;
    private int bonus;
    /**
     * moveHeroTo sets these together whenever it accepts a position. They are the ceiling and
     * floor heights at that spot and the object stood on. With nothing below, ground is null and
     * floorY is -100.
     */
    private float ceilingY;
    private float floorY;
    private Follower ground;
    /**
     * shotPending lasts from fire until a hit lands or the animation changes; shooting only makes
     * resolveShot play the shot sound once.
     */
    private boolean shotPending;
    private boolean shooting;
    /**
     * Start and end points of the current shot at the hero's mid height. shotRange is also the
     * path distance within which resolveShot can hit an enemy.
     */
    private float[][] shotLine;
    private byte shotDamage;
    private float shotRange;
    public static Mesh sky;
    /**
     * Fixed at class load, so elapsedMs counts from then and fits in an int.
     */
    private static final long startTime = System.currentTimeMillis();
    /**
     * nowMs is sampled once at the top of each frame, so every update in that frame sees the same
     * time. lastFrameMs is the previous frame's value, and nowMs - lastFrameMs is the frame
     * duration that all motion scales by.
     */
    public static int lastFrameMs = 0;
    public static int nowMs = 0;
    /**
     * Speed cap for levelType 1 air motion, where half of it bounds jumpSpeed. It equals about
     * 0.379, the same launch speed jump(0.18) computes from 2 times 0.4 times 0.18.
     */
    private final float jumpLimit;
    private float runSpeed;
    /**
     * Height tolerance for snapping onto a floor. updateHero sets it each frame to the size of
     * that frame's heroSpeed, so faster movement tolerates larger steps.
     */
    public static float stepSize = 0.07f;
    private float jumpSpeed;
    private float fallSpeed;
    /**
     * Jump parameters captured by jump and replayed by updateJump as a closed-form parabola from
     * jumpStart, instead of being integrated frame by frame.
     */
    private int jumpStart;
    private float jumpBaseY;
    private float jumpAccel;
    private float jumpDuration;
    /**
     * Animation tables passed to AnimationPlayer.create. loadLevel fills them for the level's
     * movement type, and each name's index selects its frame range and speed.
     */
    private String[] animNames;
    private int[][] animRanges;
    private float[] animSpeeds;
    private int animFrames;
    private int heroSequenceId;
    /**
     * Movement model chosen by loadLevel. Type 2 walks, turns and shoots. Type 1 (level 6) moves
     * forward every frame and is steered up and down. Type 0 (level 2) keeps moving along the path
     * with slope-dependent speed.
     */
    private byte levelType;
    public static float heroHeight;
    public static float baseSpeed;
    /**
     * 0 on the ground, 3 rising in a jump, 4 falling. No other values are assigned.
     */
    private byte moveState;
    /**
     * 3 faces and moves toward increasing heroPos, 4 toward decreasing heroPos.
     */
    private byte direction;
    private boolean onGround;
    private boolean dead;
    /**
     * Step counter for state 4, which spreads level loading over several frames so a loading
     * screen can be painted between the steps.
     */
    private byte screenPhase;
    public static byte PHASE_START = 0;
    public static byte PHASE_LOAD = 1;
    public static byte PHASE_DONE = 2;
    public static int currentLevel = 0;
    /**
     * Static, so the hero model survives from one level to the next; loadHero reloads it only when
     * the movement type changes.
     */
    public static byte loadedType;
    /**
     * Set by updateCheckpoint on a kind 4 checkpoint. The gameplay frame records the score and
     * opens a dialog, and the dialog frame then advances currentLevel.
     */
    private boolean checkpointHit;
    private int clearColor;
    public int loadProgress;
    public String loadingText;
    public int loadingDots;
    public static int loadingMax = 5;
    /**
     * Stack of screen ids with backStackTop as its count, up to 10 entries. The top entry decides
     * the state through applyTopState.
     */
    private int[] backStack;
    private int backStackTop;
    /**
     * Persisted options and score tables. saveOptions writes them and loadOptions reads them back
     * in the same field order.
     */
    public boolean soundOn;
    public boolean vibraOn;
    public int maxLevel;
    public boolean firstRun;
    public int[] scores;
    public int totalScore;
    public String[] names;
    public int[] scoreValues;
    /**
     * Set on the gameplay frame that creates the offscreen back image, so that dialog 31 opens on
     * the following frame.
     */
    public boolean pendingMessage;
    /**
     * Each tip or message dialog is shown at most once per level. loadLevel rearms the message
     * flags every time, and the tip flags only on level 0 when no level has been cleared yet.
     */
    private boolean firstLevel;
    private boolean showTipBlock;
    private boolean showTipEnemy;
    private boolean showTipPit;
    private boolean showTipGun;
    private boolean showTipRun;
    private boolean showMsgHurt;
    private boolean showMsgSpike;
    private boolean showMsgHit;
    private boolean showMsgLock;
    private boolean paused;
    /**
     * State before the last setState. drawFrame compares it with state to copy the previous screen
     * into backImage on the first dialog frame, then sets it equal to state.
     */
    private byte prevState;
    public SoundPlayer soundFx;
    private int logoStartTime;
    private Light light;
    private Background backdrop;
    /**
     * Banner slide phase: 0 hidden, 2 sliding up, 1 fully shown, 3 sliding down. transitionStart
     * is -1 until updateBanners stamps the start of a slide.
     */
    public byte transition;
    private int transitionStart;
    /**
     * bannerPos holds the left and right banner top-left positions. The y value starts at
     * screenHeight, just below the screen, and updateBanners slides it up by bannerHeight.
     */
    private short[][] bannerPos;
    private Image[] banners;
    private int bannerHeight;
    private boolean bannerFramed;
    public int[] bannerIds;

    /**
     * Sets defaults for a fresh hero and screen. super(false) keeps key events flowing to
     * keyPressed and keyReleased, which all input handling depends on.
     */
    public GameScreen() {
        super(false);
        unnamed.CanvasHook.attach(this);
        this.keyMask = 0;
        this.loading = true;
        this.cameraIntro = true;
        this.idleCount = 0;
        this.effectPos = new float[3];
        this.heroPos = 0.0f;
        this.heroSpeed = 0.0f;
        this.stepLen = baseSpeed;
        this.targetSpeed = baseSpeed;
        this.heroY = 0.0f;
        this.groundY = 0.2f;
        this.groundPos = 0.0f;
        this.startHeight = 0.1f;
        this.pickups = new short[20];
        this.lockStart = -1;
        this.turning = false;
        this.stunDuration = 0;
        this.stunStart = 0;
        this.blink = true;
        this.fallOffset = 0.0f;
        this.jumpDelta = 0.0f;
        this.lives = 3.0f;
        this.ceilingY = Float.MAX_VALUE;
        this.floorY = -100.0f;
        this.shotLine = new float[2][];
        this.shotDamage = 1;
        this.shotRange = 0.27f;
        // Fixed once here. It uses the same formula as jump, so the levelType 1 air speed cap
        // matches a 0.18 jump.
        this.jumpLimit = (float) Math.sqrt(0.14400000870227814);
        this.runSpeed = baseSpeed;
        this.jumpSpeed = 0.0f;
        this.fallSpeed = 0.0f;
        this.levelType = 0;
        this.moveState = 0;
        this.direction = 3;
        this.onGround = true;
        this.dead = false;
        this.screenPhase = 0;
        this.clearColor = 0;
        this.loadProgress = 0;
        this.loadingText = "";
        // Starts at 9 and is replaced by loadOptions, which initGame calls only after PathMap.init
        // has already used this value.
        this.maxLevel = 9;
        this.firstRun = true;
        this.paused = false;
        this.transition = 0;
        this.transitionStart = -1;
        this.bannerIds = new int[2];
        setFullScreenMode(true);
    }

    /**
     * Game loop. On the first pass after start it runs initGame and shows the startup image.
     * After that, each frame samples the time, applies input, runs the current state's update, and
     * then waits for paint before the next frame.
     */
    public final void run() {
        while (this.running) {
            if (this.reloadPending) {
                initGame();
                this.loading = false;
                this.reloadPending = false;
                setState(8);
                // Starts the 10 second garbage collection timer from the end of setup.
                this.lastGcTime = elapsedMs();
            } else {
                nowMs = elapsedMs();
                // After a gap of more than a second, such as the app being hidden, the loop treats
                // the frame as 50 ms long so motion does not jump. For example, a 3000 ms gap
                // becomes a single 50 ms step.
                if (nowMs - lastFrameMs > 1000)
                    lastFrameMs = nowMs - 50;
                // Runs before the state logic, so the heroSpeed it sets is what updateHero
                // consumes in the same frame.
                processInput();

                // The startup image stays up for 2000 ms before the cover appears.
                if (this.state == 8 && nowMs - this.logoStartTime > 2000)
                    setState(5);

                // A checkpoint reached during gameplay is applied on the dialog frame that
                // follows. The level counter advances, the highest reached level is saved, and the
                // level's objects are released. keyMask is cleared so keys held during the dialog
                // do not carry into play.
                if (this.state == 3) {
                    if (this.checkpointHit) {
                        currentLevel++;
                        if (this.maxLevel < currentLevel)
                            this.maxLevel = currentLevel;
                        saveOptions();
                        releaseLevel();
                        this.checkpointHit = false;
                    }
                    updateBanners();
                    DialogScreen.update();
                    this.keyMask = 0;
                }
                if (this.state == 0) {
                    updateBanners();
                    MenuController.tick();
                }
                if (this.state == 1) {
                    updateBanners();
                    // The map is rebuilt when the saved highest level differs from the one it was
                    // built with. This happens after loadOptions replaces the constructor default.
                    if (PathMap.maxIndex != this.maxLevel)
                        PathMap.init(this, this.maxLevel);
                    else
                        PathMap.update();

                    // Shows dialog 41 once, the first time the map opens with no level cleared.
                    if (this.firstRun && this.maxLevel == 0) {
                        this.firstRun = false;
                        pushScreen(41);
                    }
                }
                // Restarts the already loaded level: it drops the background image, resets the
                // hero, reattaches the world and goes straight to gameplay without reloading
                // files.
                if (this.state == 7) {
                    this.backGraphics = null;
                    this.backImage = null;
                    resetHero();
                    this.world.attach(this);
                    setState(2);
                    System.gc();
                }
                // Loading runs over several frames: level files on one frame, the hero model on
                // the next, then idle frames. Each frame ends with a collection and a painted
                // progress screen.
                if (this.state == 4) {
                    if (this.screenPhase == PHASE_START) {
                        this.backGraphics = null;
                        this.backImage = null;
                        this.soundFx.stop();
                        loadLevel(currentLevel);
                        this.screenPhase = PHASE_LOAD;
                    } else if (this.screenPhase == PHASE_LOAD) {
                        loadHero();
                        this.screenPhase = PHASE_DONE;
                    } else if (this.screenPhase >= PHASE_DONE) {
                        // Phases 2 through 9 only advance one per frame, giving eight idle frames
                        // before gameplay starts at phase 10.
                        if (this.screenPhase < 10)
                            this.screenPhase = (byte) (this.screenPhase + 1);
                        else {
                            setState(2);
                            this.screenPhase = PHASE_START;
                        }
                    }
                    System.gc();
                }
                // Intro flight: the camera moves along the room track at cameraSpeed units per
                // second. At the end it clamps 0.1 short of the end, shows only the left banner
                // (id 22 means none) and waits.
                if (this.state == 6) {
                    if (this.cameraIntro)
                        this.cameraTime +=
                                this.cameraSpeed * (nowMs - lastFrameMs) / 1000.0f;

                    if (this.cameraTime > this.cameraRig.track.length) {
                        this.cameraIntro = false;
                        this.cameraTime = this.cameraRig.track.length - 0.1f;
                        setBanners(27, 22);
                    }

                    // drawFrame raises idleCount every 600 ms once the flight ends, so the banners
                    // slide in a few seconds after the camera stops.
                    if (this.idleCount > 6 && this.transition == 0)
                        startFadeIn();

                    updateBanners();
                    float[][] cameraFrame = this.cameraRig.track.getFrameAtDistance(this.cameraTime);
                    this.cameraRig.pose.set(cameraFrame[0], cameraFrame[1]);
                    this.cameraRig.render(this.graphics3D);
                }
                if (this.state == 2) {
                    // End checkpoint reached: the level total of score plus bonus is stored and
                    // the result dialog opens, which switches to state 3 for the next frame.
                    if (this.checkpointHit) {
                        this.scores[currentLevel] = this.score + this.bonus;
                        pushScreen(17);
                        this.soundFx.play(3);
                    } else {
                        // The first gameplay frame creates a mutable screen-sized back image. The
                        // dialog opens a frame later, once backGraphics exists for drawFrame to
                        // render the scene into.
                        if (this.backImage == null) {
                            loadImage(null, true);
                            this.pendingMessage = true;
                            this.soundFx.play(2);
                        } else if (this.pendingMessage) {
                            this.pendingMessage = false;
                            pushScreen(31);
                        }
                        // The world updates around the hero's current distance before updateHero
                        // moves the hero and tests collisions.
                        this.world.update(this.heroPos);
                        updateHero();
                        if (this.firstLevel)
                            checkTips();
                    }
                }
                this.paintPending = true;
                repaint();

                // Blocks until paint clears paintPending and notifies, so game state does not
                // change while a frame is being drawn. Interruptions are ignored and the loop
                // simply continues.
                synchronized (this) {
                    try {
                        while (this.paintPending)
                            wait();
                    } catch (InterruptedException _ex) {
                    } catch (IllegalMonitorStateException _ex) {
                    }
                }
                lastFrameMs = nowMs;
                // Forces a garbage collection at most every 10 seconds of play.
                if (nowMs - this.lastGcTime > 10000) {
                    this.lastGcTime = elapsedMs();
                    System.gc();
                }
            }
        }
        // stop clears running, so after the last frame the midlet is told to destroy itself.
        if (!this.running)
            try {
                MiroNex_2.getInstance().destroyApp(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Registers the interface and font images under archive names, builds their sprite atlases,
     * and then releases the archives. This keeps only the atlases in memory.
     */
    private static void loadInterfaceGfx() {
        DataLoader.openArchive("gfx_interface.obj");
        DataLoader.openArchive("gfx_shrift.obj");
        DataLoader.addEntry(
                "gfx_interface.obj", "interface.png", DataLoader.readResource("/interface.png"));
        DataLoader.addEntry(
                "gfx_shrift.obj", "shrift.png", DataLoader.readResource("/shrift.png"));
        uiAtlas = DataLoader.loadAtlas("gfx_interface.obj", "interface.png");
        DataLoader.fontAtlas =
                DataLoader.loadAtlas("gfx_shrift.obj", "shrift.png");
        DataLoader.releaseArchives();
    }

    /**
     * Only flags the work; initGame runs on the new thread at the top of run. loading stays true
     * so paint draws nothing until setup is done.
     */
    public final void start() {
        this.running = true;
        this.reloadPending = true;
        this.loading = true;
        new Thread(this).start();
    }

    /**
     * One-time setup on the game thread. It captures the screen size, creates a blank screen-sized
     * back image, loads strings and interface graphics, and builds the map and menu. Then it reads
     * saved options, registers 11 sounds in a player sized for 12 and starts sound 0.
     */
    private void initGame() {
        // Screen size is taken once here, and every layout calculation reuses these statics.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        loadImage(null, false);
        viewWidth = screenWidth;
        viewCenterX = (short) (viewWidth >> 1);
        viewHeight = screenHeight;
        viewCenterY = (short) (viewHeight >> 1);
        DataLoader.loadStrings(MiroNex_2.getInstance(), "/ru.str");
        loadInterfaceGfx();
        // Runs before loadOptions, so the map is built with the default maxLevel; the state 1
        // update rebuilds it when the saved value differs.
        PathMap.init(this, this.maxLevel);
        MenuController.init(this, uiAtlas, new int[]{2, 5, 3, 4, 6, 7}, (byte) 2);
        loadOptions();
        this.soundFx = new SoundPlayer();
        this.soundFx.allocate(12);
        this.soundFx.addSound("/02", 0, -1, 0);
        this.soundFx.addSound("/06", 0, 0, 5);
        this.soundFx.addSound("/10", 0, 0, 9);
        this.soundFx.addSound("/11", 0, 0, 10);
        this.soundFx.addSound("/07", 0, 0, 6);
        this.soundFx.addSound("/05", 0, 0, 4);
        this.soundFx.addSound("/09", 0, 0, 8);
        this.soundFx.addSound("/08", 0, 0, 7);
        this.soundFx.addSound("/01", 0, 0, 2);
        this.soundFx.addSound("/04", 0, 0, 3);
        this.soundFx.addSound("/03", 0, -1, 11);
        this.soundFx.play(0);
    }

    /**
     * Drops references to the ground object, effects, sky and terrain, and releases the terrain
     * first, so the next level loads with that memory freed.
     */
    private void releaseLevel() {
        this.ground = null;
        this.effect = null;
        this.sky = null;
        if (this.world != null)
            this.world.release();
        this.world = null;
    }

    /**
     * Prepares level levelId. It picks the movement type, animation tables, backdrop colour and
     * start height, then loads the camera and hero paths from "/levelId.s3p" and the terrain from
     * "/levelId.s3g". Loading level 3, for example, reads "/3.s3p" and "/3.s3g".
     */
    private void loadLevel(int levelId) {
        this.moveState = 0;
        this.idleCount = 0;
        this.stateStartTime = elapsedMs();
        // Tips are shown only when playing level 0 with no level cleared yet.
        this.firstLevel = levelId == 0 && this.maxLevel == levelId;
        if (this.firstLevel) {
            this.showTipBlock = true;
            this.showTipEnemy = true;
            this.showTipGun = true;
            this.showTipPit = true;
            this.showTipRun = true;
        }
        this.showMsgHit = true;
        this.showMsgHurt = true;
        this.showMsgLock = true;
        this.showMsgSpike = true;
        this.sky = null;
        currentLevel = levelId;
        this.cameraRig = new CameraRig();
        String pathFile = "/" + String.valueOf(levelId) + ".s3p";
        String sceneFile = "/" + String.valueOf(levelId) + ".s3g";
        // Only levels 2 and 6 use their own movement types; every other level uses type 2.
        if (levelId == 2)
            this.levelType = 0;
        else if (levelId == 6)
            this.levelType = 1;
        else
            this.levelType = 2;
        // Each name in animNames maps by index to an inclusive frame range and a playback speed.
        // For type 2, for example, "shoot" uses frames 41 to 58, and resolveShot fires during
        // frames 51 to 56 of it.
        if (this.levelType == 2) {
            this.animNames = new String[]{"stay", "stayTired", "move", "jump",
                    "fall", "dmg", "shoot", "killed"};
            this.animRanges = new int[][]{{0, 4}, {5, 12}, {13, 28}, {30, 32},
                    {33, 36}, {37, 40}, {41, 58}, {59, 65}};
            this.animSpeeds = new float[]{0.1f, 0.15f, 0.6f, 0.5f, 0.5f, 0.15f, 1.0f, 0.18f};
            this.animFrames = 65;
            this.heroSequenceId = 13;
            this.heroHeight = 0.18f;
            baseSpeed = 0.3f;
        } else if (this.levelType == 1) {
            this.animNames = new String[]{"moveHoriz", "jump", "fall", "moveUp", "killed"};
            this.animRanges = new int[][]{{0, 24}, {25, 30}, {43, 48}, {31, 42}, {58, 77}};
            this.animSpeeds = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.5f};
            this.animFrames = 78;
            this.heroSequenceId = 14;
            this.heroHeight = 0.09f;
            baseSpeed = 0.3f;
        } else if (this.levelType == 0) {
            this.animNames = new String[]{"move", "jump", "fall", "dmg", "killed", "stay"};
            this.animRanges =
                    new int[][]{{0, 29}, {0, 29}, {0, 2}, {0, 29}, {0, 29}, {0, 29}};
            this.animSpeeds = new float[]{1.0f, 3.0f, 2.0f, 1.0f, 1.0f, 1.0f};
            this.animFrames = 30;
            this.heroSequenceId = 14;
            this.heroHeight = 0.09f;
            baseSpeed = 0.2f;
        }
        // Levels 0 and 9 clear to a fixed colour; the others clear to black.
        if (levelId == 0 || levelId == 9)
            this.clearColor = 8686628;
        else
            this.clearColor = 0;
        // These values become the hero's starting heroY in resetHero. Some levels start below zero
        // and level 8 starts well above it.
        switch (levelId) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 9:
                this.startHeight = 0.01f;
                break;
            case 2:
                this.startHeight = -0.01f;
                break;
            case 3:
                this.startHeight = -1.65f;
                break;
            case 4:
                this.startHeight = -0.117f;
                break;
            case 5:
                this.startHeight = -0.24f;
                break;
            case 8:
                this.startHeight = 1.9f;
                break;
            default:
                this.startHeight = 0.0f;
                break;
        }
        // The previous terrain is dropped and collected before the new scene is parsed, so two
        // levels are never held at once.
        this.world = null;
        this.loadProgress = 0;
        System.gc();
        SceneLoader loader = new SceneLoader();
        // The path file must contain entries named "camera" and "hero". A missing one is reported
        // through the midlet's error display.
        Hashtable paths = loader.loadMesh(pathFile);
        this.cameraRig.track = (TrackPath) paths.get("camera");
        if (this.cameraRig.track == null)
            MiroNex_2.getInstance().showAlert("camera path is null");
        this.heroPath = (TrackPath) paths.get("hero");
        if (this.heroPath == null)
            MiroNex_2.getInstance().showAlert("hero path is null");
        this.world = new Terrain(this);
        this.world.load(sceneFile, this.cameraRig.track, this.heroPath);
    }

    /**
     * Builds or reuses the hero model, resets the hero on the new level and, for type 1, starts a
     * continuous particle effect. Any exception is reported through the midlet's error display.
     */
    private void loadHero() {
        try {
            // The model and lights are rebuilt only when there is no model yet or the movement
            // type changed; otherwise the loaded model is reused.
            if (this.heroSprite == null || loadedType != this.levelType) {
                String heroName = "hero";
                if (this.levelType == 1)
                    heroName = "heroDelta";
                else if (this.levelType == 0)
                    heroName = "heroVagon";

                loadedType = this.levelType;
                this.graphics3D = Graphics3D.getInstance();
                // setupLights also creates the backdrop that setState(2) later recolours for the
                // current level.
                setupLights(this.graphics3D);
                this.heroSprite = AnimationPlayer.create(
                        "/" + heroName + ".m3g", this.heroSequenceId, this.animNames, this.animRanges,
                        this.animSpeeds, this.animFrames, 0);
            }

            resetHero();

            // Type 1 levels keep a long-running particle effect, started again here if none is
            // running.
            if (this.levelType == 1 && (this.effect == null || !this.effect.running)) {
                this.effect = new ParticleEmitter(
                        (byte) 0, 10, 6000000, 1000, 0.01f, 160, 40, 1.0f, true, true);
                this.effect.start();
            }
        } catch (Exception _ex) {
            MiroNex_2.getInstance().showAlert("load hero error");
        }
    }

    /**
     * Loads the intro room scene for state 6. It resets the camera flight to the start of the
     * "camera1" track at 1 unit per second and loads the room terrain.
     */
    private void loadRoom() {
        this.cameraTime = 0.0f;
        this.cameraSpeed = 1.0f;
        this.world = null;
        this.loadProgress = 0;
        System.gc();
        SceneLoader loader = new SceneLoader();
        Hashtable paths = loader.loadMesh("/room.s3p");
        this.cameraRig = new CameraRig();
        this.cameraRig.track = (TrackPath) paths.get("camera1");
        this.graphics3D = Graphics3D.getInstance();
        if (this.cameraRig.track == null)
            MiroNex_2.getInstance().showAlert("camera path is null");
        this.world = new Terrain(this);
        this.world.loadIntro("/room.s3g");
    }

    /**
     * Full reset for a level start. Score, bonus, items and lives return to their starting values,
     * and the hero is placed at distance 0, facing forward, at the level's start height. That spot
     * also becomes the respawn point.
     */
    private void resetHero() {
        this.keyMask = 0;
        this.score = 0;
        this.bonus = 0;
        this.dead = false;
        this.heroY = this.startHeight;
        this.heroPos = 0.0f;
        this.groundY = this.heroY;
        this.groundPos = this.heroPos;
        this.pickups = new short[20];
        this.lives = 3.0f;
        this.runSpeed = baseSpeed;
        this.targetSpeed = this.runSpeed;
        this.direction = 3;
        // Walking and sliding types resolve the start spot with moveHeroTo, which also sets
        // floorY, ceilingY and ground. Type 1 only tests for hazards there.
        if (this.levelType == 2 || this.levelType == 0)
            moveHeroTo(this.heroPos);
        else
            checkSpikes();
    }

    /**
     * Puts the hero back at the last checkpoint without touching score, items or lives. It then
     * starts a 3 second stun so the hero blinks and cannot be hurt right away.
     */
    private void respawnHero() {
        this.keyMask = 0;
        this.heroY = this.groundY;
        this.heroPos = this.groundPos;
        this.runSpeed = baseSpeed;
        this.targetSpeed = this.runSpeed;
        if (this.levelType == 2 || this.levelType == 0)
            moveHeroTo(this.heroPos);
        else
            checkSpikes();

        setStun(3000);
    }

    /**
     * Creates the backdrop cleared to the level colour and a single light at the identity
     * transform, replacing any lights already registered.
     */
    private void setupLights(Graphics3D g3d) {
        this.backdrop = new Background();
        this.backdrop.setColor(this.clearColor);
        this.light = new Light();
        // Mode 129 is Light.DIRECTIONAL in M3G.
        this.light.setMode(129);
        this.light.setIntensity(2.0f);
        g3d.resetLights();
        g3d.addLight(this.light, new Transform());
    }

    /**
     * Called by the platform after repaint. After drawing it clears paintPending and notifies,
     * which releases the game thread waiting in run or showLoading.
     */
    public final void paint(Graphics graphics) {
        if (this.loading && this.state != 4)
            return;
        drawFrame(graphics);
        synchronized (this) {
            try {
                this.paintPending = false;
                notifyAll();
            } catch (IllegalMonitorStateException _ex) {
            }
        }
    }

    /**
     * Draws the current state. Gameplay, and the first dialog frame after gameplay, go through the
     * 3D branch at the end; every other state draws 2D screens.
     */
    private void drawFrame(Graphics graphics) {
        // The 3D branch is skipped except in gameplay or when a dialog has just opened over
        // gameplay.
        if (this.state != 2 && (this.prevState != 2 || this.state != 3)) {
            if (this.state == 5) {
                // The image is centred on the screen centre.
                graphics.drawImage(this.backImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // The cover text is centred horizontally and placed two font-2 line heights above
                // the bottom edge.
                int textWidth = DataLoader.stringWidth(DataLoader.loadText(39), 2);
                DataLoader.drawString(
                        graphics,
                        screenWidth - textWidth >> 1,
                        screenHeight - (DataLoader.lineHeights[2] << 1),
                        DataLoader.loadText(39), 2);
            } else if (this.state == 8) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0,
                        screenWidth, screenHeight);
                graphics.drawImage
                        (this.backImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.state == 0) {
                graphics.drawImage
                        (this.backImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                MenuController.paint(graphics);
                drawBanners(graphics);
            } else if (this.state == 1 || this.prevState == 1 && this.state == 3) {
                Graphics mapGraphics;
                if (this.prevState == 1)
                    mapGraphics = this.backGraphics;
                else
                    mapGraphics = graphics;

                // backImage already holds the map when it is the target, and an image cannot be
                // drawn onto its own Graphics.
                if (mapGraphics != this.backGraphics)
                    mapGraphics.drawImage
                            (this.backImage, screenWidth >> 1,
                                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                PathMap.render(mapGraphics);

                drawBanners(mapGraphics);
                if (this.prevState == 1) {
                    graphics.drawImage
                            (this.backImage, screenWidth >> 1, screenHeight >> 1,
                                    Graphics.HCENTER | Graphics.VCENTER);
                    this.prevState = this.state;
                }
            } else if (this.state == 4 || this.state == 7) {
                graphics.setColor(14934456);
                graphics.fillRect(0, 0,
                        screenWidth, screenHeight);
                // The loading bar is 70% of the screen width, centred horizontally at mid-height.
                // On a 240 pixel screen it is 168 pixels wide and starts at x 36.
                int barWidth = 7 * screenWidth / 10;
                drawLoadingBar(graphics, this.loadProgress, loadingMax, screenWidth - barWidth >> 1, screenHeight >> 1, barWidth);
            } else if (this.state == 6) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Rotation angle for the room drawing, derived from the time since the last frame
                // at 36 degrees per second, wrapped to 0 to 359.
                int deg = (int) (36.0f * (elapsedMs() - lastFrameMs) / 1000.0f) % 360;
                // After the flight ends, the timer restarts every 600 ms and counts ticks for the
                // banner trigger in run.
                if (!this.cameraIntro && elapsedMs() > this.stateStartTime + 600) {
                    this.stateStartTime = elapsedMs();
                    this.idleCount++;
                }
                // Sector passed to the room drawing: 5 on level 0, otherwise the index of the
                // level before the current one.
                int targetSector =
                        currentLevel == 0 ? 5 : currentLevel - 1;
                this.graphics3D.bindTarget(graphics, true, 0);
                this.graphics3D.clear(this.backdrop);
                this.world.draw(this.graphics3D,
                        targetSector, !this.cameraIntro && (this.idleCount > 6 || elapsedMs() < this.stateStartTime + 300), deg);
                this.graphics3D.releaseTarget();
                drawBanners(graphics);
            } else if (this.state == 3) {
                graphics.drawImage(this.backImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                DialogScreen.paint(graphics);

                drawBanners(graphics);
            }
        } else {
            // On the first dialog frame after gameplay, the scene and HUD render into backImage
            // instead of the screen. That image is then blitted once and prevState synced, and the
            // dialog state draws it behind itself.
            Graphics target;
            if (this.prevState == 2)
                target = this.backGraphics;
            else
                target = graphics;

            this.graphics3D.bindTarget(target, true, 0);
            this.graphics3D.clear(this.backdrop);

            // The sky mesh is moved to the camera position before rendering, so it stays fixed
            // relative to the view.
            if (this.sky != null) {
                this.sky.anchor.setTranslation
                        (this.cameraRig.pose.getTranslation());
                this.sky.render(this.graphics3D);
            }
            this.world.renderFrame(this.graphics3D, this.heroPos);
            if (this.blink)
                drawHero();

            // Type 1 draws its particles at the hero's current position at mid-height. Other types
            // draw at effectPos, captured when the item was taken.
            if (this.effect != null && this.effect.running) {
                if (this.levelType == 1) {
                    this.effect.render(this.graphics3D,
                            this.cameraRig, new float[]{
                                    this.heroSprite.transform.getTranslation()[0], this.heroY + heroHeight / 2.0f,
                                    this.heroSprite.transform.getTranslation()[2]});
                } else
                    this.effect.render(this.graphics3D, this.cameraRig, this.effectPos);
            } else if (this.levelType == 1) {
                this.effect = new ParticleEmitter(
                        (byte) 0, 10, 6000000, 1000, 0.01f, 160, 40, 1.0f, true, true);
                this.effect.start();
            }
            this.graphics3D.releaseTarget();
            target.setColor(255);
            drawHud(target);
            if (this.prevState == 2) {
                graphics.drawImage(this.backImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                this.prevState = this.state;
            }
        }
    }

    /**
     * Draws the HUD: one icon in the bottom-left corner, a lives panel top-left with up to three
     * life icons, and item icons at the top right based on pickups.
     */
    private void drawHud(Graphics graphics) {
        DataLoader.drawSprite
                (graphics, uiAtlas, 16, 4, screenHeight - uiAtlas.parts[16].height - 4);
        DataLoader.drawSprite
                (graphics, uiAtlas, 14, 4, 4);
        // Life icons follow the panel at a pitch of icon width plus 4. For example, with a 20
        // pixel panel and 10 pixel icons, the three icons sit at x 24, 38 and 52.
        for (int life = 0; life < this.lives && life < 3; life++) {
            DataLoader.drawSprite
                    (graphics, uiAtlas, 15, 4 + uiAtlas.parts[14].width + life * (uiAtlas.parts[15].width + 4), 8);
        }
        int iconOffset = 0;
        // When the index 2 item is held, its icon takes the top-right slot and pushes the next
        // icon down by its height plus 4.
        if (this.pickups[2] != 0) {
            DataLoader.drawSprite
                    (graphics, uiAtlas, 27, screenWidth - 4 - uiAtlas.parts[27].width, 4);
            iconOffset = 4 + uiAtlas.parts[27].height;
        }
        // pickups[4] values 1 and 3 mean its low bit is set and show icon 26; values 2 and 3 mean
        // its high bit is set and show icon 39 to the left of icon 26.
        if (this.pickups[4] != 0 && this.pickups[4] != 2) {
            DataLoader.drawSprite
                    (graphics, uiAtlas, 26, screenWidth - 4 - uiAtlas.parts[26].width, 4 + iconOffset);
        }
        if (this.pickups[4] == 2 || this.pickups[4] == 3) {
            DataLoader.drawSprite
                    (graphics, uiAtlas, 39, screenWidth - 8 - uiAtlas.parts[26].width - uiAtlas.parts[39].width, 4);
        }
    }

    private void drawHero() {
        this.heroSprite.render(this.graphics3D);
    }

    /**
     * Per-frame hero update on the game thread: it picks an animation from heroSpeed, moves the
     * hero with collision, applies jump or fall, and handles contacts, stun and shots. Then it
     * places the model and camera. Any exception ends the frame's update silently.
     */
    private void updateHero() {

        float startPos;
        try {
            this.animIndex =
                    this.heroSprite.advance();
            if (this.levelType == 2 || this.levelType == 0) {
                // While "killed" plays the hero cannot move. When it finishes, handleDeath either
                // respawns or ends the game, and the hero returns to idle.
                if (this.heroSprite.currentName().equals("killed")) {
                    if (this.animIndex == -1) {
                        handleDeath();
                        setStun(3000);
                        this.heroSprite.play(
                                "stay", AnimationPlayer.MODE_LOOP);
                    } else
                        this.heroSpeed = 0.0f;

                    this.shotPending = false;
                } else if (this.heroSpeed == 0.0f && (!this.heroSprite.currentName().equals("stay") && this.animIndex == -1 || this.heroSprite.currentName().equals("move"))) {
                    this.heroSprite.play(
                            "stay", AnimationPlayer.MODE_LOOP);
                    this.shotPending = false;
                } else if (this.heroSpeed != 0.0f && (!this.heroSprite.currentName().equals("move") && this.animIndex == -1 || this.heroSprite.currentName().equals("stay") || this.heroSprite.currentName().equals("stayTired"))) {
                    this.heroSprite.play(
                            "move", AnimationPlayer.MODE_LOOP);
                    this.shotPending = false;
                } else if (this.heroSprite.currentName().equals("fall") || this.heroSprite.currentName().equals("shoot") || this.heroSprite.currentName().equals("dmg"))
                    this.heroSpeed = 0.0f;
                else if (this.heroSprite.currentName().equals("stay") && this.moveState == 0 && Geometry.randomInt(0, 160) == 19)
                    this.heroSprite.play(
                            "stayTired", AnimationPlayer.MODE_ONCE);

                // The floor-snap tolerance follows this frame's movement size, before any carry
                // from a moving platform is added.
                stepSize = Math.abs(this.heroSpeed);
                this.heroSpeed += getSlopeSpeed();
                int elapsed;
                // After a long frame, the move is split into 100 ms steps: a 250 ms frame gives
                // 250 / 100 + 1 = 3 steps of a third each. Any push from moveHeroTo returns the
                // hero to the distance held at the start, and the rest of the move is dropped.
                if ((elapsed = nowMs - lastFrameMs) > 100 && this.heroSpeed != 0.0f) {
                    startPos = this.heroPos;
                    int steps = elapsed / 100 + 1;
                    if (steps == 0)
                        steps = 1;

                    float stepDelta =
                            this.heroSpeed / steps;
                    float push = 0.0f;
                    for (int step = 0; step < steps; step++) {
                        if ((push = moveHeroTo(this.heroPos + stepDelta)) != 0.0f) {
                            moveHeroTo(startPos);
                            break;
                        }
                    }
                    this.heroSpeed = 0.0f;
                } else {
                    // A normal frame moves once, and moveHeroTo returns the push needed to leave
                    // any wall. Up to three more attempts apply that push, so the hero ends next
                    // to the obstacle instead of inside it.
                    this.heroSpeed =
                            moveHeroTo(this.heroPos + this.heroSpeed);
                    for (int tries = 0;
                         this.heroSpeed != 0.0f && tries < 3;
                         tries++) {
                        this.heroSpeed =
                                moveHeroTo(this.heroPos + this.heroSpeed);
                    }
                }
                // Vertical motion runs after horizontal motion, so floorY and ceilingY are those
                // at the new distance.
                updateAirMotion();
                applyVerticalMotion();
            } else if (this.levelType == 1) {
                // Type 1 freezes until its death animation ends, then respawns or ends the game
                // and resumes the flying animation.
                if (this.heroSprite.currentName().equals("killed")) {
                    if (this.animIndex != -1)
                        return;
                    handleDeath();
                    this.heroSprite.play(
                            "moveHoriz", AnimationPlayer.MODE_LOOP);
                }
                // Type 1 has no walls: it only clamps to the path ends and tests hazards, which
                // also updates the checkpoint.
                this.heroPos += this.heroSpeed;
                if (this.heroPos > this.heroPath.length)
                    this.heroPos = this.heroPath.length - 0.001f;

                if (this.heroPos < 0.0f)
                    this.heroPos = 0.0f;

                checkSpikes();
            }
            // Enemy and item contact is checked at the final position of the frame.
            checkEnemyContact();
            checkPowerups();
            if (this.stunStart != 0)
                updateStun();

            if (this.shotPending)
                resolveShot();

            placeHero(this.heroPos, this.heroY);
            // heroSpeed is consumed here, so processInput must set it again every frame for
            // movement to continue.
            this.heroSpeed = 0.0f;
        } catch (Exception _ex) {
        }
    }

    /**
     * Opens first-level tip dialogs once each. Kind 10 and kind 2 enemies trigger them when their
     * distance minus heroPos is below 0.3, and any kind 1 object at the hero's distance triggers
     * the pit tip.
     */
    private void checkTips() {
        Enemy[] activeEntities = this.world.getActiveEntities();
        for (int i = 0; activeEntities != null && i < activeEntities.length; i++)
            if (activeEntities[i].kind == 10) {
                if (this.showTipBlock)
                    if (activeEntities[i].position -
                            this.heroPos < 0.3f) {
                        pushScreen(33);
                        this.showTipBlock = false;
                    }
            } else if (activeEntities[i].kind == 2) {
                if (this.showTipEnemy)
                    if (activeEntities[i].position -
                            this.heroPos < 0.3f) {
                        pushScreen(32);
                        this.showTipEnemy = false;
                    }
            }

        Follower[] objectsAt = this.world.getObjectsAt(this.heroPos);
        for (int i = 0; objectsAt != null && i < objectsAt.length; i++) {
            if (objectsAt[i].kind == 1)
                if (this.showTipPit) {
                    pushScreen(34);
                    this.showTipPit = false;
                }
        }
    }

    /**
     * When the hero stands exactly on the top of a ground object with motion type 2, that object's
     * speed is added to the hero's movement, carrying the hero along with it. Otherwise it returns
     * 0.
     */
    private float getSlopeSpeed() {
        if (this.ground != null && this.ground.mode == 2 && this.heroY == this.ground.topAt(this.heroPos))
            return this.ground.step;

        return 0.0f;
    }

    /**
     * Applies the shot while the shoot animation is in frames 51 to 56. The sound plays once. Each
     * enemy whose height span contains the shot height and which lies within shotRange in the
     * facing direction is hit. A kill adds 100 for kind 10 or 300 for kinds 2 and 3.
     */
    private void resolveShot() {
        if (!this.shotPending)
            return;
        if (this.shooting &&
                this.animIndex >= 51 && this.animIndex < 57) {
            this.soundFx.play(5);
            this.shooting = false;
        }

        Enemy[] activeEntities = this.world.getActiveEntities();
        for (int i = 0; i < activeEntities.length; i++)
            if (!(this.shotLine[0][1] > activeEntities[i].topAt(activeEntities[i].position)) &&
                    !(this.shotLine[0][1] < activeEntities[i].bottomAt(activeEntities[i].position)) &&
                    (this.direction == 3 && activeEntities[i].position -
                            this.heroPos <= this.shotRange || this.direction == 4 && this.heroPos - activeEntities[i].position <= this.shotRange) &&
                    this.animIndex >= 51 && this.animIndex < 57) {
                activeEntities[i].takeDamage
                        (this.shotDamage, this.direction == 3);
                if (activeEntities[i].dying) {
                    if (activeEntities[i].kind == 10) {
                        this.bonus += 100;
                    } else if (activeEntities[i].kind == 2 ||
                            activeEntities[i].kind == 3) {
                        this.bonus += 300;
                    }
                }
                this.shotPending = false;
            }
    }

    /**
     * Contact damage from enemies at the hero's distance, skipped entirely during a stun. An
     * overlapping live, active enemy hurts the hero and is also hit with shot damage, so running
     * into it can destroy it and score the same bonus as shooting.
     */
    private void checkEnemyContact() {
        if (this.stunStart != 0)
            return;
        Enemy[] entities;
        if ((entities =
                this.world.getEntitiesAt(this.heroPos)) == null)
            return;

        for (int i = 0; i < entities.length; i++) {
            float top = entities[i].topAt(this.heroPos);
            float bottom =
                    entities[i].bottomAt(this.heroPos);
            // Heights overlap when the feet are inside the enemy's span, the head is inside it, or
            // the hero spans it completely. The same three-way test is used for items and hazards.
            if ((this.heroY <= top && this.heroY >= bottom || this.heroY + heroHeight <= top && this.heroY +
                    heroHeight >= bottom || this.heroY + heroHeight > top && this.heroY < bottom) && !entities[i].dying && entities[i].attacking) {
                damageHero(entities[i].damageKind, entities[i].damageAmount);
                entities[i].takeDamage(this.shotDamage, this.direction == 3);
                if (entities[i].dying)
                    if (entities[i].kind == 10)
                        this.bonus += 100;
                    else if (entities[i].kind == 2 || entities[i].kind == 3)
                        this.bonus += 300;
            }
        }
    }

    /**
     * Applies items overlapping the hero's height. Kind 0 sets item flags, kind 1 adds a life, and
     * kinds 2 and 3 add 100 or 300 points with a particle burst at the hero. Taken items are
     * removed through world.collect.
     */
    private void checkPowerups() {
        ModelPart[] entities;
        if ((entities = this.world.getPickupsAt(this.heroPos)) == null)
            return;

        for (int i = 0; i < entities.length; i++) {
            float top = entities[i].topAt(this.heroPos);
            float bottom = entities[i].bottomAt(this.heroPos);
            if (this.heroY <= top && this.heroY >= bottom || this.heroY +
                    heroHeight <= top && this.heroY + heroHeight >= bottom || this.heroY +
                    heroHeight > top && this.heroY < bottom)
                switch (entities[i].kind) {
                    case 0:
                        // Code 0x0401, for example, ORs 1 into pickups[4], so taking codes 0x0401
                        // and 0x0402 leaves pickups[4] at 3.
                        this.pickups[entities[i].mask >> 8] |= entities[i].mask & 0xff;
                        if (entities[i].kind == 0) {
                            if (this.showTipGun &&
                                    this.pickups[4] != 0 && this.pickups[4] != 2) {
                                pushScreen(35);
                                this.showTipGun = false;
                            } else if (this.showTipRun &&
                                    this.pickups[4] != 1 && this.pickups[4] != 3) {
                                pushScreen(40);
                                this.showTipRun = false;
                            }
                            if (this.pickups[4] != 0 && this.pickups[4] != 2)
                                this.soundFx.play(7);
                            else if (this.pickups[4] != 1 && this.pickups[4] != 3)
                                this.soundFx.play(6);
                        }
                        this.world.collect(entities[i]);
                        break;
                    case 1:
                        // At full lives the life item stays in the world and the count is clamped
                        // back to 3.
                        this.lives += 1.0f;
                        if (this.lives > 3.0f) {
                            this.lives = 3.0f;

                        } else {
                            this.world.collect(entities[i]);
                            this.soundFx.play(8);
                        }
                        break;
                    case 2:
                        this.world.collect(entities[i]);
                        this.effect = new ParticleEmitter(
                                (byte) 2, 1, 3, 600, 0.4f, 80, 100, 1.0f, false, false);
                        this.effectPos = new float[]{
                                this.heroSprite.transform.getTranslation()[0], this.heroY + heroHeight / 2.0f,

                                this.heroSprite.transform.getTranslation()[2]};
                        this.effect.start();
                        this.score += 100;
                        this.soundFx.play(9);
                        break;
                    case 3:
                        this.world.collect(entities[i]);
                        this.effect = new ParticleEmitter(
                                (byte) 3, 1, 3, 600, 0.3f, 80, 100, 1.0f, false, false);
                        this.effectPos =
                                new float[]{this.heroSprite.transform.getTranslation()[0], this.heroY +
                                        heroHeight / 2.0f, this.heroSprite.transform.getTranslation()[2]};
                        this.effect.start();
                        this.score += 300;
                        this.soundFx.play(10);
                }
        }
    }

    /**
     * Hazard test at the hero's distance: any object overlapping the hero's height deals damage
     * kind 2, which plays the death animation. It also refreshes the checkpoint, but only when
     * some object is present there.
     */
    private void checkSpikes() {
        Follower[] objectsAt;
        if ((objectsAt = this.world.getObjectsAt(this.heroPos)) == null)
            return;

        updateCheckpoint();
        for (int i = 0; i < objectsAt.length; i++) {
            float top = objectsAt[i].topAt(this.heroPos);
            float bottom = objectsAt[i].bottomAt(this.heroPos);
            if (this.heroY <= top && this.heroY >= bottom || this.heroY +
                    heroHeight <= top && this.heroY + heroHeight >= bottom || this.heroY +
                    heroHeight > top && this.heroY < bottom) {
                damageHero((byte) 2, 1);
                return;
            }
        }
    }

    /**
     * A checkpoint at the hero's distance and height becomes the respawn point. Kind 4 also marks
     * the level as finished.
     */
    private void updateCheckpoint() {
        Track checkpoint;
        if ((checkpoint =
                this.world.pickBillboard(this.heroPos, this.heroY)) != null) {
            if (checkpoint.type == 4)
                this.checkpointHit = true;

            this.groundY = checkpoint.base;
            this.groundPos = checkpoint.keys[0];
        }
    }

    /**
     * Opens the game-over dialog when no lives remain; otherwise the hero respawns at the last
     * checkpoint.
     */
    private void handleDeath() {
        if (this.lives <= 0.0f) {
            pushScreen(16);
            this.soundFx.play(4);
        } else
            respawnHero();
    }

    /**
     * Resolves height for walking and sliding types after the horizontal move. It handles falling
     * out of the level, floor snapping, ceiling bumps, landing, bouncing ground and walking off
     * edges. The first case that applies returns.
     */
    private void applyVerticalMotion() {
        // Below -2 the hero has fallen out. Outside a stun a life is lost first, while during a
        // stun the hero only respawns.
        if (this.heroY < -2.0f) {
            land();
            if (this.stunStart == 0) {
                this.lives -= 1.0f;
                handleDeath();
            } else
                respawnHero();
            return;
        }

        // Standing on a kind 0 object that has not been triggered lets it consume a matching item
        // or show its message.
        if (this.ground != null && this.ground.kind == 0 && !this.ground.running && this.moveState == 0 && this.heroY == this.ground.topAt(this.heroPos))
            triggerMessage(this.ground);

        // Snaps onto a floor that is at most one step above the hero, unless falling. On push-type
        // ground the same applies to a floor up to one step below.
        if (this.moveState != 4 && this.floorY - this.heroY > 0.0f && this.floorY - this.heroY <= stepSize || this.ground != null && this.ground.direction != 0 && this.floorY - this.heroY < 0.0f && this.heroY - this.floorY <= stepSize) {
            this.heroY = this.floorY;
            return;
        }

        // A rising jump that would put the head above the ceiling ends the jump, and the head is
        // placed at the ceiling.
        if (this.moveState == 3 && this.heroY + heroHeight > this.ceilingY) {
            startFall();
            this.heroY = this.ceilingY - heroHeight;
            return;
        }

        // A falling hero that reaches or passes the floor lands on it.
        if (this.moveState == 4 && (this.floorY - this.heroY >= stepSize || this.floorY - this.heroY >= 0.0f)) {
            this.heroY = this.floorY;
            land();
            return;
        }
        // On ground with motion type 1, a hero left hanging past an edge starts to fall. On kind 1
        // ground, first contact marks it activated and triggered. Once its speed turns negative,
        // it lifts the hero by riseSpeed per second and launches a jump of its bounceHeight.
        if (this.moveState == 0 && this.ground != null && this.ground.mode == 1) {
            if (this.ground.kind != 1) {
                if (!stepSideways(this.stepLen))
                    this.heroY = this.floorY;
                else
                    startFall();
            } else if (!stepSideways(this.stepLen) || this.ground.running) {
                if (this.ground.stopped || this.ground.running) {
                    if (this.ground.step < 0.0f) {
                        this.ground.stopped = false;
                        this.heroY +=
                                this.ground.maxSpeed * (nowMs - lastFrameMs) / 1000.0f;
                        jump(this.ground.phase);
                    } else
                        this.heroY = this.floorY;
                } else {
                    this.ground.stopped = true;
                    this.ground.running = true;
                    this.heroY = this.floorY;
                }
            } else if (stepSideways(this.stepLen))
                startFall();

        } else if (stepSideways(this.stepLen))
            startFall();
    }

    /**
     * Moves the hero to pos, clamped to the path, and checks the terrain objects there. It returns
     * 0 when the spot is free, and then records floor, ceiling and ground. Otherwise it returns
     * the smallest push that would clear the hero from a blocking object, leaving those three
     * unchanged.
     */
    private float moveHeroTo(float pos) {
        this.heroPos = pos;
        if (this.heroPos > this.heroPath.length)
            this.heroPos = this.heroPath.length - 0.001f;

        if (this.heroPos < 0.0f)
            this.heroPos = 0.0f;

        // The checkpoint is refreshed on every probe, so even a rejected or undone move can set
        // the respawn point.
        Follower[] followers = this.world.getObjectsAt(this.heroPos);
        updateCheckpoint();
        // Float.MAX_VALUE marks that no push has been found yet; any real push is smaller in
        // magnitude and replaces it.
        float result = Float.MAX_VALUE;
        Follower lower = null;
        Follower upper = null;
        if (followers == null) {
            lower = null;
            upper = null;
            result = 0.0f;
        } else if (canStandOn(followers[0])) {
            lower = followers[0];
            result = 0.0f;
        } else {
            for (int i = 0; i < followers.length; i++)
                if (i == followers.length - 1) {
                    if (canLandOn(followers[i])) {
                        upper = followers[i];
                        result = 0.0f;
                    } else {
                        float adjust;
                        if ((adjust = getPlatformPush(this.heroY, this.heroPos, heroHeight, followers[i])) != 0.0f && Math.abs(result) > Math.abs(adjust)) {
                            triggerMessage(followers[i]);
                            result = adjust;
                        }
                    }
                } else if (followers[i].bottomAt(this.heroPos) - followers[i + 1].topAt(this.heroPos) >= heroHeight && canLandOn(followers[i]) && canStandOn(followers[i + 1])) {
                    lower = followers[i + 1];
                    upper = followers[i];
                    break;
                } else {
                    float adjust;
                    if ((adjust = getPlatformPush(this.heroY, this.heroPos, heroHeight, followers[i])) != 0.0f && Math.abs(result) > Math.abs(adjust)) {
                        triggerMessage(followers[i]);
                        result = adjust;
                    }
                }
        }
        // Nothing blocking and nothing pushing counts as a free spot.
        if (result == Float.MAX_VALUE)
            result = 0.0f;

        // Without a floor object floorY becomes -100, so the hero falls until applyVerticalMotion
        // catches it below -2. Without a ceiling object ceilingY has no limit.
        if (result == 0.0f) {
            float floor;
            if (lower == null)
                floor = -100.0f;
            else
                floor = lower.topAt(this.heroPos);

            float ceiling;
            if (upper == null)
                ceiling = Float.MAX_VALUE;
            else
                ceiling = upper.bottomAt(this.heroPos);

            this.floorY = floor;
            this.ceilingY = ceiling;
            this.ground =
                    lower;
        }
        return result;
    }

    /**
     * Acts only on kind 0 objects. Their code names a pickups index in the high byte and a
     * required value in the low byte. With the item held, the object is marked triggered and the
     * item consumed, with value 3 at index 4 keeping value 2. Without it, one matching hint dialog
     * opens, at most once per level.
     */
    private void triggerMessage(Follower follower) {
        if (follower.kind == 0) {
            int high = follower.mask >> 8;
            int low = follower.mask & 0xff;
            // Needs an exact match: holding pickups[4] equal to 3 does not satisfy an object that
            // asks for 1.
            if (this.pickups[high] == low) {
                if (!follower.running)
                    follower.running = true;
                if (high == 4 && low == 3)
                    this.pickups[high] = 2;
                else
                    this.pickups[high] = 0;
                if (low != 0) {
                    if (high == 2) {
                        this.showMsgSpike = false;
                        return;
                    }
                    if (high == 4) {
                        this.showMsgLock = false;
                        this.showMsgHurt = false;
                        this.showMsgHit = false;
                        return;
                    }
                }
            } else {
                // A blocking object whose model name contains "_l", met without the index 4 low
                // bit, opens dialog 39 once and also suppresses dialog 37.
                if (follower.target.name.indexOf("_l") != -1 && high == 4 && this.showMsgLock && (this.pickups[high] == 0 || this.pickups[high] == 2)) {
                    pushScreen(39);
                    this.showMsgLock = false;
                    this.showMsgHurt = false;
                    return;
                }
                if (this.showMsgHit && high == 4 && this.pickups[high] == 1) {
                    pushScreen(36);
                    this.showMsgHit = false;
                    return;
                }
                if (this.showMsgHurt && high == 4 && (this.pickups[high] == 0 || this.pickups[high] == 2)) {
                    pushScreen(37);
                    this.showMsgHurt = false;
                    return;
                }
                if (this.showMsgSpike && high == 2 && this.pickups[high] == 0) {
                    pushScreen(38);
                    this.showMsgSpike = false;
                }
            }
        }
    }

    /**
     * True when the object's underside is at or above the top of the hero's head. While rising,
     * the test allows for this frame's rise plus 0.01, so the hero can pass under a surface
     * crossed in one frame.
     */
    private boolean canLandOn(Follower follower) {
        if (this.moveState == 3 && follower.bottomAt(this.heroPos) +
                (double) this.jumpDelta + 0.01D > this.heroY + heroHeight)
        {
            return true;
        } else if (this.moveState != 3 && follower.bottomAt(this.heroPos) >= this.heroY + heroHeight)
        {
            return true;
        } else
            return false;
    }

    /**
     * True when the object's top is at or just below the hero's feet, after allowing for this
     * frame's fall and a 0.05 margin. Push-type and motion type 1 objects also allow one step of
     * height, and motion type 1 also allows for their lift or speed.
     */
    private boolean canStandOn(Follower follower) {
        float margin = 0.05f;
        if (follower.mode != 1 && follower.topAt(this.heroPos) -
                this.fallOffset - margin <= this.heroY)
        {
            return true;
        } else if ((follower.direction == 1 || follower.direction == 2) && follower.topAt(this.heroPos) -
                this.fallOffset - stepSize - margin <= this.heroY)
        {
            return true;
        } else if (follower.mode == 1 && follower.delta > 0.0f && follower.topAt(this.heroPos) -
                follower.delta - this.fallOffset - stepSize - margin <= this.heroY)
        {
            return true;
        } else if (follower.mode == 1 && follower.delta <= 0.0f && follower.topAt(this.heroPos) -
                this.fallOffset - stepSize <= this.heroY)
        {
            return true;
        } else if (follower.mode == 1 && follower.topAt(this.heroPos) -
                follower.step - this.fallOffset - stepSize - margin <= this.heroY)
        {
            return true;
        } else
            return false;
    }

    /**
     * Returns the distance that moves the hero out of follower when their heights overlap, or 0
     * when they do not.
     */
    private float getPlatformPush(float low, float pos, float height, Follower follower) {
        float high = follower.topAt(pos);
        float bottom = follower.bottomAt(pos);
        if (low > bottom && low < high || low + height > bottom && low +
                height < high || low + height >= high && low <= bottom && high != bottom) {
            float dLow = follower.getRange()[0] - pos;
            float dHigh = follower.getRange()[1] - pos;

            // Push-type objects undo exactly this frame's move instead of pushing to an edge.
            if (follower.direction != 0)
                return -this.heroSpeed;

            // Other objects push the hero past their nearer edge by 0.001. For example, with span
            // 1.0 to 1.5 and pos 1.1, dLow is -0.1 and dHigh is 0.4, so -0.101 is returned and the
            // hero ends at 0.999.
            return Math.abs(dLow) <= Math.abs(dHigh) ? dLow - 0.001f : dHigh + 0.001f;
        }
        return 0.0f;
    }

    /**
     * Applies damage unless stunned or already dying. Kind 0 knocks the hero back with a hop, kind
     * 1 pushes back 0.1 and plays the hurt animation, and kind 2 plays the death animation, with
     * updateHero finishing the death when it ends.
     */
    private void damageHero(byte kind, int amount) {
        if (this.stunStart != 0 || this.dead)
            return;

        this.lives -= amount;
        // At zero lives, walking and sliding types die and are pushed 0.1 backward. Type 1 instead
        // falls through to the kind-specific branch below.
        if (this.lives <= 0.0f && this.levelType != 1) {
            this.dead = true;
            this.heroSprite.play("killed", AnimationPlayer.MODE_ONCE);
            if (this.direction == 3)
                moveHeroTo(this.heroPos - 0.1f);
            else
                moveHeroTo(this.heroPos + 0.1f);

        } else if (kind == 0) {
            // The knockback hop uses a negative runSpeed of twice baseSpeed, which land restores
            // to baseSpeed.
            setStun(3000);
            if (this.moveState == 4)
                land();
            jump(0.18f);
            this.runSpeed = -2.0f * baseSpeed;
        } else if (kind == 1) {
            setStun(3000);
            if (this.direction == 3)
                moveHeroTo(this.heroPos - 0.1f);
            else
                moveHeroTo(this.heroPos + 0.1f);

            this.heroSprite.play("dmg", AnimationPlayer.MODE_ONCE);
        } else if (kind == 2)
            this.heroSprite.play("killed", AnimationPlayer.MODE_ONCE);
    }

    /**
     * Starts a stun at the current frame time. updateHero keeps calling updateStun while stunStart
     * is nonzero.
     */
    private void setStun(int duration) {
        this.stunDuration = duration;
        this.stunStart = nowMs;
    }

    /**
     * Returns true while the stun lasts and blinks the hero. When it runs out, it clears stunStart
     * and shows the hero again.
     */
    private boolean updateStun() {

        if (nowMs - this.stunStart < this.stunDuration) {
            // The hero is drawn for the later half of each 200 ms period, from 101 to 199 ms.
            this.blink = nowMs % 200 > 100;
            return true;
        }
        this.blink = true;
        this.stunStart = 0;
        return false;
    }

    /**
     * Edge probe for a grounded hero hovering more than 0.05 above floorY. It moves one step
     * forward, tests whether the hero still hovers, and then steps back either way. A true result
     * means the edge has been passed and the caller starts a fall.
     */
    private boolean stepSideways(float amount) {
        if (!(this.moveState == 0 && this.heroY > this.floorY &&
                this.heroY - this.floorY > 0.05f))
            return false;

        if (this.direction == 3)
            moveHeroTo(this.heroPos + amount);
        else
            moveHeroTo(this.heroPos - amount);
        if (this.heroY > this.floorY &&
                this.heroY - this.floorY > 0.05f) {
            if (this.direction == 4)
                moveHeroTo(this.heroPos + amount);
            else
                moveHeroTo(this.heroPos - amount);
            return true;
        } else {
            if (this.direction == 4)
                moveHeroTo(this.heroPos + amount);
            else
                moveHeroTo(this.heroPos - amount);
        }
        return false;
    }

    /**
     * Starts a shot unless one is pending, the hero is turning or the shoot animation is already
     * playing. The line runs from the hero at mid-height to a point shotRange ahead along its
     * facing; resolveShot applies it during the animation.
     */
    private void fire() {
        if (this.shotPending || this.turning ||
                this.heroSprite.currentName().equals("shoot"))
            return;

        this.shotLine[0] = this.heroSprite.transform.getTranslation();
        this.shotLine[0][1] = this.heroY + heroHeight / 2.0f;
        this.shotLine[1] =
                Geometry.project(this.heroSprite.transform.getTranslation(), this.heroSprite.transform.getQuaternion(), this.shotRange);
        this.shotLine[1][1] = this.heroY + heroHeight / 2.0f;
        this.shotPending = true;
        this.heroSprite.play("shoot", AnimationPlayer.MODE_ONCE);
        this.shooting = true;
    }

    /**
     * Starts a jump of the given height with a constant deceleration of 0.4. The launch speed is
     * sqrt(2 * 0.4 * height) and the time to the top is speed / 0.4. For 0.18 that is about 0.379
     * per second and 0.949 s.
     */
    private void jump(float height) {
        this.jumpStart = nowMs;
        this.jumpBaseY = this.heroY;
        this.jumpAccel = -0.4f;
        this.jumpSpeed = (float)
                Math.sqrt(2.0f * -this.jumpAccel * height);
        this.jumpDuration =
                -this.jumpSpeed / this.jumpAccel;
        this.moveState = 3;
        this.heroSprite.play("jump", AnimationPlayer.MODE_ONCE);
    }

    /**
     * Places the hero on the jump parabola using milliseconds since the jump began. The divisor
     * 2000000 turns the squared milliseconds into seconds and halves the result.
     */
    private void updateJump() {
        if (this.moveState == 3) {
            int elapsed = nowMs - this.jumpStart;
            this.heroY =
                    this.jumpBaseY + this.jumpSpeed * elapsed / 1000.0f + this.jumpAccel * elapsed * elapsed / 2000000.0f;
            // Past the apex, the height is clamped to the exact top, height 0.18 for jump(0.18),
            // and the fall begins, so a late frame cannot overshoot the peak.
            if (nowMs - this.jumpStart > this.jumpDuration * 1000.0f) {
                this.heroY =
                        this.jumpBaseY + this.jumpSpeed * this.jumpDuration + this.jumpAccel * this.jumpDuration * this.jumpDuration / 2.0f;

                startFall();
            }
        }
    }

    private void startFall() {
        this.moveState = 4;
    }

    /**
     * Ends any jump or fall. It resets speed and fall state, which also undoes a knockback
     * runSpeed. It shakes the camera except on motion type 1 ground and plays the landing
     * animation unless the hero is dying.
     */
    private void land() {
        this.onGround = true;
        if (this.ground != null && this.ground.mode != 1)
            this.cameraRig.startShake(0.1f);
        this.moveState = 0;
        this.runSpeed = baseSpeed;
        this.fallOffset = 0.0f;
        this.fallSpeed = 0.0f;
        if (!this.heroSprite.currentName().equals("killed"))
            this.heroSprite.play("fall", AnimationPlayer.MODE_ONCE);
    }

    /**
     * Only one of fall or jump advances per frame, chosen by moveState.
     */
    private void updateAirMotion() {
        if (this.moveState == 4) {
            updateFall();
            return;
        }

        if (this.moveState == 3)
            updateJump();
    }

    /**
     * Integrates the fall with acceleration 0.4 over the frame time. From rest with 50 ms frames,
     * the hero drops 0.0005, then 0.0015, while fallSpeed grows by 0.02 per frame.
     */
    private void updateFall() {
        if (this.moveState == 4) {
            float accel = 0.4f;
            float dt =
                    (nowMs - lastFrameMs) / 1000.0f;
            this.fallOffset =
                    this.fallSpeed * dt + accel * dt * dt / 2.0f;
            this.fallSpeed += accel * dt;
            this.heroY -= this.fallOffset;
        }
    }

    /**
     * Type 1 climb while the up key is held: upward acceleration 0.8 with the speed capped at half
     * of jumpLimit, about 0.19. From rest, a 50 ms frame rises 0.001 and the speed becomes 0.04.
     */
    private void updateRisingAir() {
        if (this.heroSprite.currentName().equals("killed"))
            return;
        float accel = 0.8F;
        float dt =
                (nowMs - lastFrameMs) / 1000.0F;

        this.jumpDelta =
                this.jumpSpeed * dt + accel * dt * dt / 2.0F;
        this.heroY += this.jumpDelta;
        this.jumpSpeed += accel * dt;
        if (this.jumpSpeed > this.jumpLimit / 2.0F)
            this.jumpSpeed = (this.jumpLimit / 2.0F);

        // Switches to the rising animation only between animations, when the current one has not
        // just finished.
        if (!this.heroSprite.currentName().equals("jump") && !this.heroSprite.currentName().equals("moveUp") && !this.heroSprite.currentName().equals("killed") && this.animIndex != -1)
            this.heroSprite.play("jump", AnimationPlayer.MODE_ONCE);
        updateAnimState();
    }

    /**
     * Type 1 descent when up is not held, mirroring updateRisingAir with acceleration -0.8 and a
     * downward speed cap of about 0.19.
     */
    private void updateFallingAir() {
        if (this.heroSprite.currentName().equals("killed"))
            return;

        float accel = -0.8f;
        float dt =
                (nowMs - lastFrameMs) / 1000.0f;

        this.jumpDelta =
                this.jumpSpeed * dt + accel * dt * dt / 2.0f;
        this.heroY += this.jumpDelta;
        this.jumpSpeed += accel * dt;
        if (this.jumpSpeed < -this.jumpLimit / 2.0f)
            this.jumpSpeed =
                    -this.jumpLimit / 2.0f;

        if (!this.heroSprite.currentName().equals("fall") && !this.heroSprite.currentName().equals("moveHoriz") && !this.heroSprite.currentName().equals("killed") && this.animIndex != -1)
            this.heroSprite.play("fall", AnimationPlayer.MODE_ONCE);
        updateAnimState();
    }

    /**
     * Chains each one-shot air animation into its looping follow-up once it finishes.
     */
    private void updateAnimState() {
        if (this.heroSprite.currentName().equals("jump") && this.animIndex == -1)
            this.heroSprite.play("moveUp", AnimationPlayer.MODE_LOOP);
        else if (this.heroSprite.currentName().equals("fall") && this.animIndex == -1)
            this.heroSprite.play("moveHoriz", AnimationPlayer.MODE_LOOP);
    }

    /**
     * Animates a 500 ms turn. The hero yaws through 180 degrees and the camera swings from -12 to
     * +12 degrees, mirrored by direction. placeHero resets both transforms from the paths just
     * before, so each frame applies the full angle for time t, not an increment.
     */
    private boolean updateTurn() {
        if (!this.turning)
            return false;

        float t;
        if ((t = (nowMs - this.turnStartTime) / 500.0f) >= 1.0f) {
            this.turning = false;
            return false;
        }
        // At t = 0.25, for example, the camera is at -6 degrees and the hero at 45 degrees.
        float cameraAngle = 24 * t - 12.0f;
        float heroAngle = 180.0f * t;
        float[] heroRotation;
        float[] cameraRotation;
        if (this.direction == 4) {
            heroRotation = Geometry.eulerToQuaternion(0.0f, heroAngle, 0.0f);
            cameraRotation = Geometry.eulerToQuaternion(0.0f, cameraAngle, 0.0f);
        } else {
            heroRotation = Geometry.eulerToQuaternion(
                    0.0f, 180.0f - heroAngle, 0.0f);
            cameraRotation = Geometry.eulerToQuaternion(0.0f, -cameraAngle, 0.0f);
        }
        this.heroSprite.transform.setQuaternion(Geometry.multiplyQuaternion(this.heroSprite.transform.getQuaternion(), heroRotation));
        this.cameraRig.pose.setQuaternion(Geometry.multiplyQuaternion(cameraRotation, this.cameraRig.pose.getQuaternion()));
        return true;
    }

    /**
     * Places the hero model and the camera for the current distance and height, applying the turn
     * or facing and the type 0 tilt, then renders the camera rig. The hero path's segment index
     * and offset are used to sample the camera track too, so both are read at the same segment.
     */
    private void placeHero(float pos, float y) {
        float[] pathPos;
        int bestIndex = (int) (pathPos =
                this.heroPath.locateByDistance(pos))[0];
        float bestDistance = pathPos[1];
        float[][] heroFrame =
                this.heroPath.getFrame(bestIndex, bestDistance);
        this.heroSprite.transform.set(heroFrame[0], heroFrame[1]);
        float[][] cameraFrame =
                this.cameraRig.track.getFrame(bestIndex, bestDistance);
        this.cameraRig.pose.set(cameraFrame[0], cameraFrame[1]);
        // Outside a turn, a backward-facing hero is rotated 180 degrees and the camera rig is told
        // the direction.
        if (!updateTurn()) {
            if (this.direction == 4) {
                float[] flip = Geometry.eulerToQuaternion(0.0f, 180.0f, 0.0f);
                this.heroSprite.transform.setQuaternion(Geometry.multiplyQuaternion(this.heroSprite.transform.getQuaternion(), flip));
            }
            this.cameraRig.faceDirection(this.direction);
        }
        // Type 0 tilts the hero to the ground's slope over 300 ms while grounded. In the air or
        // without ground it blends toward the negated previous tilt over 3000 ms.
        if (this.levelType == 0 && this.moveState == 0 && this.ground != null)
            smoothAngle(this.ground.rate, 300);
        else if (this.levelType == 0 && (this.moveState != 0 || this.moveState == 0 && this.ground == null))
            smoothAngle(-this.lastAngle, 3000);

        this.heroSprite.transform.setTranslationY(y);
        this.cameraRig.updateShake(y);
        this.cameraRig.render(this.graphics3D);
    }

    /**
     * Blends the hero's tilt from lastAngle toward target over duration ms, starting when the
     * target first differs. Going from 0 to 10 over 300 ms gives a tilt of 5 after 150 ms. The
     * tilt sign follows the facing.
     */
    private void smoothAngle(float target, int duration) {
        if (this.lockStart == -1 && this.lastAngle != target)
            this.lockStart = nowMs;
        else if (nowMs - this.lockStart > duration) {
            this.lockStart = -1;
            this.lastAngle = target;
        }
        float angle = this.lastAngle + (target - this.lastAngle) *
                (nowMs - this.lockStart) / duration;

        if (this.direction == 3)
            this.heroSprite.transform.rotateX(angle);
        else
            this.heroSprite.transform.rotateX(-angle);
    }

    /**
     * Milliseconds since class load, kept as an int so frame arithmetic stays in int.
     */
    public static int elapsedMs() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Ignores keys during a banner slide or before setup. Menu, dialog and map screens get the raw
     * key, and the cover and intro screens treat any key as "continue". In gameplay, keys set
     * keyMask bits for processInput.
     */
    protected final void keyPressed(int keyCode) {
        if (this.transition == 3 || this.transition == 2 || this.reloadPending)
            return;

        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException _ex) {
        }
        if (this.state == 0) {
            MenuController.handleKey(keyCode, gameAction);
            return;
        }
        if (this.state == 3) {
            DialogScreen.handleKey(keyCode, gameAction);
            return;
        }

        if (this.state == 1) {
            PathMap.handleKey(keyCode, gameAction);
            return;
        }

        // Any key on the cover opens the menu with dialog 14 on top.
        if (this.state == 5) {
            setState(0);
            pushScreen(14);
            return;
        }

        // During the intro, keys are accepted only once the banners are fully shown, and then open
        // the map.
        if (this.state == 6) {
            if (this.transition == 1)
                setState(1);
            return;
        }

        // Key code -6 opens dialog 11 instead of being mapped to a movement bit.
        if (keyCode == -6) {
            pushScreen(11);
            return;
        }

        switch (gameAction) {
            case UP:
                this.keyMask |= 1;
                break;
            case LEFT:
                this.keyMask |= 4;
                break;
            case RIGHT:
                this.keyMask |= 8;
                break;
            case DOWN:
                this.keyMask |= 2;
                break;
            case FIRE:
                this.keyMask |= 32;
                break;
        }
        // Digit 1 sets up plus left (5), 3 sets up plus right (9), and '#' sets down plus pause
        // (18).
        switch (keyCode) {
            case KEY_POUND:
                this.keyMask |= 18;
                break;
            case KEY_NUM0:
                this.keyMask |= 16;
                break;
            case KEY_NUM1:
                this.keyMask |= 5;
                break;
            case KEY_NUM2:
                this.keyMask |= 1;
                break;
            case KEY_NUM3:
                this.keyMask |= 9;
                break;
            case KEY_NUM4:
                this.keyMask |= 4;
                break;
            case KEY_NUM5:
                this.keyMask |= 32;
                break;
            case KEY_NUM6:
                this.keyMask |= 8;
                break;
            case KEY_NUM7:
                this.keyMask |= 0;
                break;
            case KEY_NUM8:
                this.keyMask |= 2;
                break;
            case KEY_NUM9:
                this.keyMask |= 0;
                break;
        }
    }

    /**
     * Clears the bits set by the matching press. A game-action match returns early so the digit
     * table is not also applied. Movement stops until processInput sets heroSpeed again.
     */
    protected final void keyReleased(int keyCode) {
        if (this.transition == 3 || this.transition == 2)
            return;
        if (this.keyMask == 0)
            return;
        int gameAction = -1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException _ex) {
        }
        boolean handled = false;
        switch (gameAction) {
            case UP:
                this.keyMask &= ~1;
                handled = true;
                break;
            case LEFT:
                this.keyMask &= ~4;
                handled = true;
                break;
            case RIGHT:
                this.keyMask &= ~8;
                handled = true;
                break;
            case DOWN:
                this.keyMask &= ~2;
                handled = true;
                break;
            case FIRE:
                this.keyMask &= ~32;
                handled = true;
                break;
        }
        if (handled)
            return;

        switch (keyCode) {
            case KEY_POUND:
                this.keyMask &= ~18;
                break;
            case KEY_NUM0:
                this.keyMask &= ~16;
                break;
            case KEY_NUM1:
                this.keyMask &= ~5;
                break;
            case KEY_NUM2:
                this.keyMask &= ~1;
                break;
            case KEY_NUM3:
                this.keyMask &= ~9;
                break;
            case KEY_NUM4:
                this.keyMask &= ~4;
                break;
            case KEY_NUM5:
                this.keyMask &= ~32;
                break;
            case KEY_NUM6:
                this.keyMask &= ~8;
                break;
            case KEY_NUM8:
                this.keyMask &= ~2;
                break;

        }
        this.heroSpeed = 0.0f;
    }

    /**
     * Leaving the screen during gameplay opens dialog 11 and drops held keys, so nothing stays
     * pressed while hidden.
     */
    protected final void hideNotify() {
        if (this.state == 2) {
            pushScreen(11);
            this.keyMask = 0;
        }
    }

    /**
     * Turns keyMask into hero motion once per frame in gameplay. It starts jumps, shots and turns,
     * sets heroSpeed from runSpeed and the frame time, and drives the type 0 slope speed and the
     * type 1 air motion. It is synchronized against the key callbacks that write keyMask.
     */
    private synchronized void processInput() {
        if (this.state != 2)
            return;

        if (this.dead) {
            this.keyMask = 0;
            return;
        }

        // Type 1 always moves forward at runSpeed, held keys or not.
        if (this.levelType == 1)
            this.heroSpeed = this.runSpeed * (nowMs - lastFrameMs) / 1000.0f;


        if (this.keyMask != 0) {
            // Type 2 jumps only from the ground, jumping higher (0.27) from lifting ground of
            // motion type 1. Type 1 climbs and returns, so the descent step is skipped. Type 0
            // hops 0.18 from the ground.
            if ((this.keyMask & 1) == 1)
                if (this.levelType == 2) {
                    if (this.moveState == 0)
                        if (this.ground.mode == 1 && this.ground.delta > 0.0f)
                            jump(0.27f);
                        else
                            jump(0.18f);
                } else if (this.levelType == 1) {
                    updateRisingAir();
                    return;
                } else if (this.levelType == 0 && this.moveState == 0)
                    jump(0.18f);


            // Fire shoots in type 2. In type 0 on the ground it reverses direction with a hop and
            // clears onGround, so no speed is applied until land sets it again.
            if ((this.keyMask & 32) == 32)


                if (this.levelType == 2)
                    fire();
                else if (this.levelType == 0 && this.moveState == 0) {
                    this.onGround = false;
                    this.turning = true;
                    if (this.direction == 3)
                        this.direction = 4;
                    else
                        this.direction = 3;


                    this.turnStartTime = nowMs;
                    jump(0.18f);
                }


            // Pressing right while facing left only starts the turn for that frame. The return
            // also skips the stepLen refresh below.
            if ((this.keyMask & 8) == 8 && this.levelType == 2) {
                if (this.direction == 4) {
                    this.turning = true;
                    this.direction = 3;

                    this.turnStartTime = nowMs;
                    return;
                }
                this.heroSpeed = this.runSpeed * (nowMs - lastFrameMs) / 1000.0f;
                return;
            }


            if ((this.keyMask & 4) == 4 && this.levelType == 2) {
                if (this.direction == 3) {
                    this.turning = true;
                    this.direction = 4;

                    this.turnStartTime = nowMs;
                    return;
                }
                this.heroSpeed =
                        -this.runSpeed * (nowMs - lastFrameMs) / 1000.0f;
                return;
            }


            // Bit 16 toggles paused once per frame for as long as it is held.
            if ((this.keyMask & 16) == 16)
                this.paused = !this.paused;

        }

        if (this.levelType == 1)
            updateFallingAir();


        int elapsed = nowMs - lastFrameMs;
        // Type 0 adjusts its per-second speed by slope: it decelerates when facing forward on a
        // negative slope, and accelerates on a positive one. A 30 degree slope changes the speed
        // by 1 - cos(20 degrees), about 0.06 per second. On flat ground the speed decays by 0.05
        // per second back to runSpeed.
        if (this.levelType == 0 && this.onGround) {
            if (this.direction == 3 && this.moveState == 0 && this.ground != null && this.ground.rate < 0.0f || this.direction != 3 && this.moveState == 0 && this.ground != null && this.ground.rate > 0.0f) {
                float change = (float) Math.cos(Math.toRadians(2.0f * this.ground.rate / 3.0f)) - 1.0f;
                this.targetSpeed += change * elapsed / 1000.0f;
            } else if (this.direction == 3 && this.moveState == 0 && this.ground != null && this.ground.rate > 0.0f || this.direction != 3 && this.moveState == 0 && this.ground != null && this.ground.rate < 0.0f) {
                float change = 1.0f -
                        (float) Math.cos(Math.toRadians(2.0f * this.ground.rate / 3.0f));
                this.targetSpeed += change * elapsed / 1000.0f;
            } else if (this.moveState == 0 && this.ground != null && this.ground.rate == 0.0f) {
                if (this.targetSpeed > this.runSpeed)
                    this.targetSpeed += -0.05f * elapsed / 1000.0f;
                else
                    this.targetSpeed =
                            this.runSpeed;
            }

            // With the type 0 runSpeed of 0.2, the speed stays between about 0.133 and 0.4 per
            // second.
            float minSpeed = 2.0f * this.runSpeed / 3.0f;
            float maxSpeed = 2.0f * this.runSpeed;
            if (this.targetSpeed > maxSpeed)
                this.targetSpeed = maxSpeed;
            else if (this.targetSpeed < minSpeed)
                this.targetSpeed = minSpeed;


            // Per-frame distance: for example, 0.2 per second over a 50 ms frame moves 0.01.
            if (this.direction == 3)
                this.heroSpeed = this.targetSpeed * elapsed / 1000.0f;
            else
                this.heroSpeed =
                        -this.targetSpeed * elapsed / 1000.0f;
        }
        // A stationary hero refreshes the edge probe length and drops any slope speed back to
        // runSpeed.
        if (this.heroSpeed == 0.0f) {
            this.stepLen = this.runSpeed * elapsed / 1000.0f;
            this.targetSpeed = this.runSpeed;
        }
    }

    /**
     * Saves options and lets the loop finish its current frame and exit.
     */
    public final void stop() {
        saveOptions();
        this.running = false;
    }

    /**
     * Draws the loading label and a bar built from a left cap, tiled middle segments and a right
     * cap. Fill tiles then cover done / total of the inner width; the last segment and the last
     * fill tile align to their right edges instead of overflowing.
     */
    private void drawLoadingBar(Graphics graphics, int done, int total, int x, int y, int width) {
        int leftCap = uiAtlas.parts[30].width;
        int rightCap = uiAtlas.parts[32].width;
        int segW = uiAtlas.parts[31].width;
        int tailW = uiAtlas.parts[33].width;
        int innerW = width - leftCap - rightCap;
        int segCount = (width - leftCap - rightCap) / segW + 1;
        // The label is centred by the width of "Loading" without dots, so its position stays fixed
        // as the dots change.
        int textW =
                DataLoader.stringWidth("Loading", 2);
        DataLoader.drawString(graphics, screenWidth - textW >> 1, y - 2 *
                DataLoader.lineHeights[2], this.loadingText, 2);
        DataLoader.drawSprite(graphics, uiAtlas, 30, x, y);
        DataLoader.drawSprite(graphics, uiAtlas, 32, x + width - rightCap, y);
        for (int s = 0; s < segCount; s++) {
            int segX;
            if ((segX =
                    x + leftCap + s * segW) + segW > x + width - rightCap)
                DataLoader.drawSprite(graphics, uiAtlas, 31, x + width - rightCap - segW, y);
            else
                DataLoader.drawSprite(graphics, uiAtlas, 31, segX, y);
        }

        // Fill width in pixels. With an inner width of 150, done 2 and total 5, it is 2 * 150 / 5
        // - 1 = 59.
        int fillW = done * innerW / total - 1;
        int tailY = uiAtlas.parts[31].height - uiAtlas.parts[33].height >> 1;
        for (int t = 0; t * tailW < fillW; t++) {
            if (t * tailW + tailW > fillW) {
                if (fillW > tailW)
                    DataLoader.drawSprite(graphics, uiAtlas, 33, x + leftCap + fillW -
                            tailW, y + tailY);
            } else
                DataLoader.drawSprite(graphics, uiAtlas, 33, x + leftCap + t * tailW, y + tailY);
        }
    }

    /**
     * Repaints the loading screen with a progress value that never decreases and cycles one to
     * four dots. Like the game loop, it blocks until paint has drawn the frame.
     */
    public final void showLoading(int progress) {
        this.loadingDots = ++this.loadingDots % 4;
        this.loadingText = "Loading";
        for (int i = 0; i <= this.loadingDots; i++)
            this.loadingText = this.loadingText + ".";

        if (this.loadProgress < progress)
            this.loadProgress = progress;

        this.paintPending = true;
        repaint();
        System.gc();

        synchronized (this) {
            try {
                while (this.paintPending)
                    wait();
            } catch (InterruptedException _ex) {
            } catch (IllegalMonitorStateException _ex) {
            }
        }
    }

    /**
     * Sets the left and right banner string ids and rebuilds their images in framed mode; id 22
     * means no banner on that side.
     */
    final void setBanners(int leftBanner, int rightBanner) {
        this.bannerIds[0] = leftBanner;
        this.bannerIds[1] = rightBanner;
        loadBanners(true);
    }

    public final void startFadeIn() {
        this.transition = 2;
    }

    /**
     * Slides the banners out only when they are fully shown.
     */
    public final void startFadeOut() {
        if (this.transition == 1)
            this.transition = 3;
    }

    /**
     * Builds both banner images and their start positions, just below the screen bottom. Framed
     * banners leave room for the atlas end caps drawn beside them.
     */
    private void loadBanners(boolean framed) {
        this.bannerFramed = framed;
        this.bannerPos =
                new short[2][2];
        this.banners =
                new Image[2];
        for (int i = 0;
             i < 2; i++) {
            if (this.bannerIds[i] == 22)
                this.banners[i] = null;
            else
                this.banners[i] = makeBannerImage(this.bannerIds[i]);


            if (this.banners[i] != null)
                this.bannerHeight = this.banners[i].getHeight();
        }
        if (this.banners[0] != null)
            if (this.bannerFramed) {
                this.bannerPos[0] = new short[]
                        {(short) uiAtlas.parts[20].width, screenHeight};

            } else {
                this.bannerPos[0] = new short[]
                        {0, screenHeight};
            }

        if (this.banners[1] != null)
            if (this.bannerFramed) {
                this.bannerPos[1] = new short[]
                        {(short) (screenWidth - uiAtlas.parts[21].width - this.banners[1].getWidth()), screenHeight};

            } else
                this.bannerPos[1] = new short[]
                        {(short) (screenWidth - this.banners[1].getWidth()), screenHeight};


    }

    /**
     * Advances a banner slide using the time since it started. A slide up finishes at the shown
     * position and becomes phase 1, and a slide down finishes below the screen and becomes phase
     * 0. The result is always false.
     */
    private boolean updateBanners() {
        if (this.transition == 0)
            return false;

        if (this.transitionStart == -1 && (this.transition == 3 || this.transition == 2))
            this.transitionStart = nowMs;

        if (this.transition == 2) {
            short pos;


            // Interpolates over a 300 ms span; once the target height is reached or passed, the
            // position is clamped there.
            if ((pos = (short) DataLoader.interpolate(screenHeight, screenHeight - this.bannerHeight, 300L, nowMs - this.transitionStart, 20L)) <= screenHeight - this.bannerHeight) {
                pos = (short) (screenHeight - this.bannerHeight);
                this.transition = 1;
                this.transitionStart = -1;
            }

            this.bannerPos[0][1] = pos;
            this.bannerPos[1][1] = pos;
        } else if (this.transition == 3) {
            short pos = (short) DataLoader.interpolate(screenHeight - this.bannerHeight, screenHeight, 300L, nowMs - this.transitionStart, 20L);
            this.bannerPos[0][1] = pos;
            this.bannerPos[1][1] = pos;
            if (pos >= screenHeight) {
                this.transition = 0;
                this.transitionStart = -1;
            }
        }
        return false;
    }

    /**
     * Draws each present banner with its top-left corner at its position. Framed banners get atlas
     * frames 20 and 21 drawn just outside their left and right edges.
     */
    private void drawBanners(Graphics graphics) {
        if (this.banners == null)
            return;
        for (int i = 0; i < 2; i++)
            if (this.banners[i] != null)
                if (this.bannerFramed) {
                    DataLoader.drawSprite(graphics, uiAtlas, 20, this.bannerPos[i][0] - uiAtlas.parts[20].width, this.bannerPos[i][1]);

                    graphics.drawImage(this.banners[i], this.bannerPos[i][0], this.bannerPos[i][1], Graphics.TOP | Graphics.LEFT);
                    DataLoader.drawSprite(graphics, uiAtlas, 21, this.bannerPos[i][0] +
                            this.banners[i].getWidth(), this.bannerPos[i][1]);
                } else
                    graphics.drawImage(this.banners[i], this.bannerPos[i][0], this.bannerPos[i][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Renders a banner image for string id: tiles of frame 22 wide enough for the text, end caps
     * when unframed, and the text centred. It returns null for id 22 or a missing or empty string.
     */
    private Image makeBannerImage(int id) {
        if (id == 22)
            return null;

        String text;
        if ((text = DataLoader.loadText(id)) == null
                || text.length() == 0)
            return null;


        int textW = DataLoader.stringWidth(text, 2);
        int tileW = uiAtlas.parts[22].width;
        int leftW = 0;
        int rightW = 0;
        if (!this.bannerFramed) {
            leftW = uiAtlas.parts[21].width;
            rightW = uiAtlas.parts[20].width;
        }

        // One more tile than the text needs: 50 pixels of text over 16 pixel tiles gives 4 tiles,
        // 64 pixels wide before any caps.
        int tiles = textW / tileW + 1;
        int imageW = rightW + leftW + tiles * tileW;
        int imageH = uiAtlas.parts[22].height;
        Image image;
        Graphics graphics;
        (graphics = (image =
                Image.createImage(imageW, imageH)).getGraphics()).setClip(
                0, 0,
                imageW, imageH);
        int tileX = rightW;
        // A tile that would overrun the right cap is pulled back to end exactly at it.
        for (int t = 0; t < tiles && tileX < imageW - leftW; t++) {
            DataLoader.drawSprite(graphics, uiAtlas, 22, tileX, 0);
            if ((tileX += tileW) + tileW > imageW - leftW)
                tileX = imageW - leftW - tileW;
        }
        if (!this.bannerFramed) {
            DataLoader.drawSprite(graphics, uiAtlas, 20, 0, 0);
            DataLoader.drawSprite(graphics, uiAtlas, 21, imageW - leftW, 0);
        }
        DataLoader.drawString(graphics, imageW - textW >> 1, imageH - DataLoader.lineHeights[2] >> 1, text, 2);
        return image;
    }

    /**
     * Pushes a screen id and switches to the state it maps to. The stack is created lazily with
     * room for 10 ids.
     */
    public final void pushScreen(int id) {
        if (this.backStack == null)
            this.backStack = new int[10];
        this.backStack[this.backStackTop++] = id;
        applyTopState();
    }

    /**
     * Removes the top screen id and applies the one below it.
     */
    public final void popState() {
        if (this.backStack == null)
            this.backStack = new int[10];
        this.backStack[--this.backStackTop] = 0;
        applyTopState();
    }

    /**
     * Ids 20, 21 and 22 mean menu, gameplay and map. Any other id is a dialog shown in state 3. If
     * DialogScreen cannot open it, it is popped again, which returns to the screen beneath.
     */
    private void applyTopState() {
        if (this.backStack[this.backStackTop - 1] == 20) {
            if (this.state != 0)
                setState(0);
        } else if (this.backStack[this.backStackTop - 1] == 21) {
            if (this.state != 2)
                setState(2);
        } else if (this.backStack[this.backStackTop - 1] == 22) {
            if (this.state != 1)
                setState(1);
        } else {
            if (this.state != 3)
                setState(3);
            if (this.backStack[this.backStackTop - 1] != 15) {
                if (!DialogScreen.openScreen
                        (this, this.backStack[this.backStackTop - 1], null))
                    popState();
            } else {
                // Dialog 15 receives six strings: three labels, each followed by its value (score,
                // bonus, and their total).
                String[] values = {
                        DataLoader.loadText(68),
                        String.valueOf(this.score), DataLoader.loadText(69),
                        String.valueOf(this.bonus), DataLoader.loadText(70),
                        String.valueOf(this.bonus + this.score)};

                if (!DialogScreen.openScreen
                        (this, this.backStack[this.backStackTop - 1], values))
                    popState();
            }
        }
    }

    /**
     * Switches screens and prepares each one. Menu, map and gameplay release or keep the level as
     * needed, reset the screen stack to their own id, and start banners and music. Other states
     * only record prevState and load their images.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                // Music 0 restarts when entering the menu from anything but the menu or map.
                this.prevState = this.state;
                if (this.prevState != 1 && this.prevState != 0)
                    this.soundFx.play(0);
                releaseLevel();
                this.backStack = new int[10];
                this.backStackTop = 0;
                this.state = 0;
                pushScreen(20);
                setBanners(8, 7);
                startFadeIn();
                // The menu background falls back to the map image when its own image cannot be
                // loaded.
                if (!loadImage("/fon.png", false))
                    loadImage("/map.png", false);
                break;

            case 1:
                releaseLevel();
                this.prevState = this.state;
                // Music 0 restarts when entering the map from the intro flight or from gameplay.
                if (this.prevState == 6 || this.prevState == 2)
                    this.soundFx.play(0);
                releaseLevel();
                this.backStack = new int[10];
                this.backStackTop = 0;
                this.state = 1;
                pushScreen(22);
                setBanners(32, 11);
                startFadeIn();
                loadImage("/map.png", true);
                break;
            case 2:
                this.prevState = this.state;
                this.backStack = new int[10];
                this.backStackTop = 0;
                this.state = 2;
                pushScreen(21);
                // The backdrop must already exist, created by setupLights or state 6. It is
                // recoloured because the intro sets it to black and setupLights runs only when the
                // hero model is reloaded.
                this.backdrop.setColor(this.clearColor);
                break;
            case 3:
                this.prevState = this.state;
                this.state = 3;
                break;
            case 4:
                this.backImage = null;
                this.backGraphics = null;
                this.prevState = this.state;
                this.state =
                        4;
                break;
            case 5:
                this.prevState = this.state;
                this.state = 5;
                // Without a cover image, the game goes straight to the menu with dialog 14.
                if (!loadImage("/cover.png", false)) {
                    setState(0);
                    pushScreen(14);
                }
                break;
            case 6:
                this.prevState = this.state;
                this.cameraTime = 0.0f;
                this.cameraIntro = true;
                this.state =
                        6;
                if (this.backdrop == null)
                    this.backdrop = new Background();
                this.backdrop.setColor(0);
                loadRoom();
                this.soundFx.play(11);
                break;
            case 7:
                this.prevState = this.state;
                this.state =
                        7;
                break;
            case 8:
                this.logoStartTime = elapsedMs();
                this.state =
                        8;
                // Without the startup image, the game skips to the cover.
                if (!loadImage("/logo_shamrock.png", false))
                    setState(5);
                break;
        }
    }

    /**
     * Sets backImage. With the boolean true it is a mutable screen-sized image with backGraphics,
     * onto which path is drawn if given; the result is true only when path was drawn. Otherwise it
     * loads path as the image, or a blank screen-sized image for null. A failed read returns
     * false.
     */
    private boolean loadImage(String path, boolean framed) {
        boolean loaded = false;
        try {
            if (framed) {
                this.backImage = Image.createImage(screenWidth,
                        screenHeight);
                this.backGraphics = this.backImage.getGraphics();
                Image image;
                if (path != null && (image =
                        Image.createImage(path)) != null) {
                    this.backGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

                    loaded = true;
                }
            } else {
                if (path != null) {
                    this.backImage = Image.createImage(path);
                } else
                    this.backImage =
                            Image.createImage(screenWidth, screenHeight);

                loaded = true;
            }
        } catch (IOException _ex) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Reads the options record in the order saveOptions writes it. A read failure deletes the
     * record and calls this method again, which fills the defaults when the record no longer
     * opens. Without a record, the defaults are ten copies of one fixed name string, zeroed tables
     * and maxLevel 0.
     */
    private boolean loadOptions() {
        boolean loaded = false;
        if (DataLoader.openRecordStore("options", 1)) {
            try {
                this.soundOn = DataLoader.readInt() == 1;
                this.vibraOn = DataLoader.readInt() == 1;
                this.maxLevel = DataLoader.readInt();
                this.scores = DataLoader.readIntArray();
                this.names = DataLoader.readStringArray();
                this.scoreValues =
                        DataLoader.readIntArray();
                loaded = true;
            } catch (Exception _ex) {
                DataLoader.deleteRecordStore("options");
                loadOptions();
            }
            DataLoader.closeRecordStore();
        } else {
            this.names = new String[]{"\u043f\u0443\u0441\u0442\u043e",
                    "\u043f\u0443\u0441\u0442\u043e", "\u043f\u0443\u0441\u0442\u043e",
                    "\u043f\u0443\u0441\u0442\u043e", "\u043f\u0443\u0441\u0442\u043e",
                    "\u043f\u0443\u0441\u0442\u043e", "\u043f\u0443\u0441\u0442\u043e",
                    "\u043f\u0443\u0441\u0442\u043e", "\u043f\u0443\u0441\u0442\u043e",
                    "\u043f\u0443\u0441\u0442\u043e"};
            this.scoreValues = new int[10];
            this.scores = new int[10];
            this.maxLevel = 0;
        }
        return loaded;
    }

    /**
     * Writes sound, vibration, highest level and the three tables in the order loadOptions reads
     * them. A write error leaves the previous record unchanged and is not reported.
     */
    public final void saveOptions() {
        DataLoader.beginWrite();
        try {
            DataLoader.writeInt(this.soundOn ? 1 : 0);
            DataLoader.writeInt(this.vibraOn ? 1 : 0);
            DataLoader.writeInt(this.maxLevel);
            DataLoader.writeIntArray(this.scores);
            DataLoader.writeStringArray(this.names);
            DataLoader.writeIntArray(this.scoreValues);
            DataLoader.saveRecordStore
                    ("options", 1);
        } catch (IOException _ex) {
        }
    }

    /**
     * Sums the stored per-level scores into totalScore and compares the total with the last table
     * entry, which is the lowest because addScore keeps the table in descending order. Level
     * scores of 100 and 300 against a lowest entry of 0, for example, give true.
     */
    public final boolean isNewHighScore() {
        this.totalScore = 0;
        for (int i = 0; i < this.scores.length; i++)
            this.totalScore += this.scores[i];

        return this.scoreValues[this.scoreValues.length - 1] < this.totalScore;
    }

    /**
     * Inserts name with score value at the first position whose value it meets or exceeds. Lower
     * entries shift down and the last one is dropped. With values 500, 300, 100 and value 350, the
     * new entry goes to index 1 and 300 moves to index 2.
     */
    public final void addScore(String name, int value) {
        int slot = 0;
        for (int i = 0; i < this.scoreValues.length; i++) {
            if (value >= this.scoreValues[i]) {
                slot = i;
                break;
            }
        }
        for (int j = this.scoreValues.length - 1; j > slot; --j) {
            this.names[j] =
                    this.names[j - 1];
            this.scoreValues[j] = this.scoreValues[j - 1];
        }
        this.names[slot] = name;
        this.scoreValues[slot] = value;
    }
}

/*
 * Drives the game end to end under JUnit with MicroEmulator's headless launcher. boot starts the
 * MIDlet once and keeps its canvas in a static field, and each later test acts on that same
 * running game, so every test begins where the one before it left off and needs the name order the
 * runner enforces. Input goes only through keyPressed and keyReleased on the canvas. The helpers
 * then wait on the canvas's public fields, or read its private frameCount, player, sprites and
 * highScores through reflection. Sprites are changed only while hideNotify has the game suspended,
 * and the last two tests start new MIDlet instances to check that stored scores survive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game as the platform does: the MIDlet booted in MicroEmulator, keys sent to the live
 * canvas, its own thread doing the work. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Negative key codes for the left and right soft keys, the four directions and select, in the
     * form the tests send them to keyPressed and keyReleased.
     */
    static final int LS = -6, RS = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    /**
     * The canvas all tests share; boot sets it, and only test19 and test20 replace it, when they
     * start a new MIDlet.
     */
    static GameCanvas game;
    /**
     * Collects the text of every message the emulator reports; test18 searches it for the address
     * the game opens.
     */
    static final StringBuffer messages = new StringBuffer();

    @BeforeClass
    public static void boot() throws Exception {
        // A fresh home for the file record store, so scores outlive a restart of the MIDlet.
        System.setProperty("user.home", Files.createTempDirectory("elf").toString());
        // Registered before start so that messages from the very first run are captured too.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.append(text);
            }
        });
        start();
        // Read as soon as start returns, which relies on startApp having created the canvas
        // through GameCanvas.getInstance by then.
        game = GameCanvas.instance;
    }

    static void start() {
        // Runs ElfForever headless with a file-backed record store and the system class loader, so
        // GameCanvas.instance read by the tests is the field the game itself sets.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "ElfForever"});
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait allows 15 seconds in total.
        final long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Holds a key down until the game shows the condition, then lets it go and, while the loop
     * runs, waits for the update that showed it and for one play update (even frames) without
     * the key.
     */
    static void key(int code, String what, BooleanSupplier until) throws InterruptedException {
        // The key stays down until the condition holds, since the game sees a key as held rather
        // than as a single event.
        game.keyPressed(code);
        try {
            waitFor(what, until);
        }
        finally {
            // Released in finally, so a timed-out wait does not leave a key held for the later
            // tests that share this game.
            game.keyReleased(code);
        }
        // Skipped once the loop has stopped: the frame count no longer advances then, and waiting
        // on it would time out. Three frames cover the frame already under way and two whole
        // frames after the release, and one of any two consecutive frames is even.
        if (game.running) {
            waitFrames(3);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at fields declared by the owner's own class; setAccessible
        // lets the tests read private state.
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int frames() {
        try {
            // The int field comes back boxed from Field.get. Any reflection failure becomes an
            // AssertionError so that BooleanSupplier lambdas, which cannot throw checked
            // exceptions, can call this.
            return (Integer) get(game, "frameCount");
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void waitFrames(int n) throws InterruptedException {
        // Counts from the current value: at frame 100, waitFrames(3) returns once frameCount
        // reaches 103.
        final int end = frames() + n;
        waitFor(n + " frames", () -> frames() >= end);
    }

    static Sprite player() throws Exception {
        return (Sprite) get(game, "player");
    }

    static ArrayList<Sprite> enemies() throws Exception {
        final ArrayList<Sprite> list = new ArrayList<Sprite>();
        // Returns the live pool slots of type 17, so changes made to the listed sprites act on the
        // game, and the list differs as slots are freed or spawned.
        for (Sprite sprite : (Sprite[]) get(game, "sprites")) {
            if (sprite.type == 17) {
                list.add(sprite);
            }
        }
        return list;
    }

    /**
     * Needed because Runnable cannot throw checked exceptions, and the placing bodies call helpers
     * that do.
     */
    interface Placing {
        void run() throws Exception;
    }

    /**
     * Suspends the game as the platform does, places sprites while no update runs, and resumes
     * with the right soft key. Enemies not placed are parked out of reach in a state that no
     * update moves.
     */
    static void place(Placing placing) throws Exception {
        // hideNotify pauses the game, and the two frames let any update already under way finish
        // before fields are changed. test08 shows the frame count still advances while paused.
        game.hideNotify();
        waitFrames(2);
        for (Sprite enemy : enemies()) {
            // Parked at x 80, y 0 in state 5 with its own life kept.
            put(enemy, 17, 80, 0, 5, enemy.life);
        }
        placing.run();
        // Because key waits three frames after resuming, the placed sprites have had a play update
        // by the time place returns.
        key(RS, "resume", () -> !game.paused);
    }

    /**
     * Velocities and timer are zeroed so motion left by an earlier test does not carry over; dir,
     * width and height are kept.
     */
    static void put(Sprite sprite, int type, int x, int y, int state, int life) {
        sprite.type = type;
        sprite.x = x;
        sprite.y = y;
        sprite.state = state;
        sprite.life = life;
        sprite.velX = 0;
        sprite.velY = 0;
        sprite.timer = 0;
    }

    /**
     * Places the flying player at (x, y) moving velY a step, and one enemy at (0, enemyY) in the
     * open column 0 of level 1; waits for the outcome and returns the points it scored.
     */
    static int meet(int x, int y, int velY, int life, Sprite enemy, int enemyY, int enemyState, int enemyLife, BooleanSupplier outcome) throws Exception {
        final Sprite player = player();
        // Taken before placing, so only this meeting's points are returned: a score of 40 before
        // and 90 after gives 50.
        final int score = game.score;
        place(() -> {
            put(player, 18, x, y, 1, life);
            // Set after put, since put zeroes velY.
            player.velY = velY;
            put(enemy, 17, 0, enemyY, enemyState, enemyLife);
        });
        waitFor("the fight's outcome", outcome);
        // Two more frames let the update that produced the outcome finish before the score is
        // read.
        waitFrames(2);
        return game.score - score;
    }

    /** What one paint of the current screen draws: its strings and its images. */
    static final class Screen extends Graphics {
        final ArrayList<String> strings = new ArrayList<String>();
        final ArrayList<Image> images = new ArrayList<Image>();

        Screen() {
            // paint runs on the test thread inside the constructor, so both lists are complete
            // when new Screen() returns.
            game.paint(this);
        }

        public void drawString(String s, int x, int y, int anchor) {
            this.strings.add(s);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            this.images.add(image);
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setFont(Font font) {
        }
    }

    static void cursorTo(int entry) throws InterruptedException {
        // entry must be one the cursor reaches, 0 to 6 as test03 shows. The loop stops only on a
        // match and relies on RIGHT wrapping from 6 back to 0.
        while (game.menuCursor != entry) {
            final int cursor = game.menuCursor;
            key(RIGHT, "cursor moves", () -> game.menuCursor != cursor);
        }
    }

    static void choose(int entry) throws InterruptedException {
        cursorTo(entry);
        // The entry counts as open once screenState leaves 0, the title.
        key(SELECT, "entry " + entry + " opens", () -> game.screenState != 0);
    }

    /** Starts a new game from the title: level 1, three lives, no score. */
    static void play() throws Exception {
        waitFor("title", () -> game.screenState == 0);
        choose(0);
        waitFor("play", () -> game.screenState == 4);
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
    }

    /**
     * Returns the top-left pixel as ARGB, which is enough for the tests to tell background images
     * apart.
     */
    static int pixel(Image image) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    static int background() throws Exception {
        return pixel((Image) get(game, "backgroundImage"));
    }

    static int[] storedScores() throws Exception {
        // Opened without creating the store; record 1 holds five ints in DataInputStream's
        // big-endian order.
        final RecordStore store = RecordStore.openRecordStore("hunhun", false);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Closing before parsing is fine, since getRecord has already returned the bytes.
        store.closeRecordStore();
        final int[] scores = new int[5];
        for (int i = 0; i < 5; ++i) {
            scores[i] = in.readInt();
        }
        return scores;
    }

    /** Drops every enemy out of the field, which clears the level; waits for the clear screen. */
    static void clearLevel(int level) throws Exception {
        place(() -> {
            // Setting level makes the clear count for that level; test13 shows clearing 4 leads to
            // level 5.
            game.level = level;
            for (Sprite enemy : enemies()) {
                // y 200 is below the field, and state 3 with life -1 is the knocked-off state
                // test10 produces.
                put(enemy, 17, 80, 200, 3, -1);
            }
        });
        final Sprite player = player();
        // Player state 5 is the level-clear screen.
        waitFor("level clear", () -> player.state == 5);
    }

    @Test
    public void test01StartShowsSplashThenSoundPromptWithZeroScores() throws Exception {
        assertNotNull(ElfForever.instance);
        // Checked right after boot, while the splash is still showing.
        assertEquals(-1, game.screenState);
        waitFor("the canvas on screen", () -> game.isShown());
        waitFor("sound prompt", () -> game.screenState == -99);
        // At least 40 frames pass before the sound prompt.
        assertTrue(frames() >= 40);
        assertArrayEquals(new int[5], (int[]) get(game, "highScores"));
        // The store holds five zeros from the very first start, as the in-memory table does.
        assertArrayEquals(new int[5], storedScores());
    }

    @Test
    public void test02LeftSoftTurnsMusicOnThenLogosLeadToTitleMusic() throws Exception {
        // The left soft key at the prompt turns sound on, and the logos play track 3.
        key(LS, "logos", () -> game.screenState == -2);
        assertTrue(game.soundOn);
        assertEquals(3, get(game, "currentTrack"));
        waitFor("title", () -> game.screenState == 0);
        // The title is reached with logoIndex at 33 and track 0, and logoImage has been released.
        assertEquals(33, game.logoIndex);
        assertEquals(0, get(game, "currentTrack"));
        assertNotNull(GameCanvas.bgmPlayer);
        assertNull(game.logoImage);
    }

    @Test
    public void test03TitleMenuWrapsBothWays() throws Exception {
        assertEquals(0, game.menuCursor);
        // LEFT from entry 0 wraps to 6, so the title menu has seven entries.
        key(LEFT, "wrap to the last entry", () -> game.menuCursor == 6);
        key(RIGHT, "wrap to the first entry", () -> game.menuCursor == 0);
        key(RIGHT, "next entry", () -> game.menuCursor == 1);
        key(LEFT, "back", () -> game.menuCursor == 0);
    }

    @Test
    public void test04HelpFlipsTwoPagesAndGoesBack() throws Exception {
        choose(1);
        assertEquals(2, game.screenState);
        assertTrue(new Screen().strings.contains("帮助"));
        // The left soft key flips the help pages through the static showControls; the right soft
        // key goes back and clears it.
        key(LS, "controls page", () -> GameCanvas.showControls);
        assertTrue(new Screen().strings.contains("右软键：菜单"));
        key(LS, "text page", () -> !GameCanvas.showControls);
        key(LS, "controls page", () -> GameCanvas.showControls);
        key(RS, "title", () -> game.screenState == 0);
        assertFalse(GameCanvas.showControls);
    }

    @Test
    public void test05AboutShowsEveryCharacterOfEachLine() throws Exception {
        choose(2);
        assertEquals(3, game.screenState);
        final ArrayList<String> shown = new Screen().strings;
        key(RS, "title", () -> game.screenState == 0);
        // Each line of companyInfo must be drawn as one whole string.
        for (String line : game.companyInfo.split("\n")) {
            assertTrue(line + " in " + shown, shown.contains(line));
        }
        assertTrue(shown.contains("000-00000000"));
    }

    @Test
    public void test06SettingsToggleTheTitleMusic() throws Exception {
        choose(3);
        assertEquals(1, game.screenState);
        // Either the left soft key or select toggles music; off drops bgmPlayer to null, on
        // restarts track 0.
        key(LS, "music off", () -> !game.soundOn);
        assertNull(GameCanvas.bgmPlayer);
        key(SELECT, "music on", () -> game.soundOn);
        assertEquals(0, get(game, "currentTrack"));
        assertNotNull(GameCanvas.bgmPlayer);
        key(RS, "title", () -> game.screenState == 0);
    }

    @Test
    public void test07StartGameLoadsLevelOneAndSpawnsFromItsMap() throws Exception {
        play();
        // A new game starts out of the pause list.
        assertFalse(game.menuListMode);
        final Sprite player = player();
        assertEquals(18, player.type);
        assertEquals(16, player.x);
        // The player spawns at x 16 with life 2, and level 1's map places two enemies.
        assertEquals(2, player.life);
        assertEquals(2, enemies().size());
        final Sprite enemy = enemies().get(0);
        final int x = enemy.x, y = enemy.y;
        // Waits for an enemy to move so the screen painted below is a live play screen.
        waitFor("an enemy on its way", () -> enemy.x != x || enemy.y != y);
        final Screen screen = new Screen();
        int icons = 0;
        for (Image image : screen.images) {
            if (image == get(game, "lifeIcon")) {
                ++icons;
            }
        }
        // One life icon is drawn for each of the three lives.
        assertEquals(3, icons);
        assertTrue(screen.images.contains(get(game, "scoreLabel")));
    }

    @Test
    public void test08SuspendPausesAndStopsMusicUntilRightSoftKey() throws Exception {
        game.hideNotify();
        assertTrue(game.paused);
        assertNull(GameCanvas.bgmPlayer);
        assertTrue(new Screen().strings.contains("游戏暂停"));
        final Sprite enemy = enemies().get(0);
        final int x = enemy.x, y = enemy.y;
        // Ten paused frames leave the enemy exactly where it was.
        waitFrames(10);
        assertEquals(x, enemy.x);
        assertEquals(y, enemy.y);
        key(RS, "resume", () -> !game.paused);
        assertFalse(game.menuListMode);
        assertNotNull(GameCanvas.bgmPlayer);
    }

    @Test
    public void test09PlayerWalksFliesFallsWrapsAndIsStoppedByTiles() throws Exception {
        // An empty placing only parks the enemies out of the way.
        place(() -> {});
        final Sprite player = player();
        key(RIGHT, "walk right", () -> player.x >= 40);
        assertEquals(2, player.dir);
        // Under the platform in row 9 (y 144 to 160), flying up stops at its underside.
        key(UP, "fly up", () -> player.state == 1 && player.y < 162);
        // Held 40 more frames: if the platform did not stop the player, y would fall below 150.
        game.keyPressed(UP);
        waitFrames(40);
        game.keyReleased(UP);
        assertTrue("y " + player.y, player.y > 150);
        waitFor("fall and land", () -> player.state == 0 && player.y > 170);
        // Walking left past the left edge brings the player in from the right.
        key(LEFT, "wrap from the left edge to the right", () -> player.x > 100);
        assertEquals(3, player.dir);
        key(UP, "fly in an open column", () -> player.y < 100);
        waitFor("gravity brings it down", () -> player.state == 0 && player.y > 170);
    }

    @Test
    public void test10FightsScoreAndCostLives() throws Exception {
        final Sprite player = player();
        final Sprite enemy = enemies().get(0);
        // Landing on an enemy pops it, and it falls.
        assertEquals(10, meet(0, 93, 3, 2, enemy, 112, 0, 1, () -> enemy.life == 0));
        // A popped enemy, life 0, is in the falling state 2; the stomp from y 93 moving down 3
        // onto an enemy at 112 scores 10.
        assertEquals(2, enemy.state);
        // A second stomp knocks it off.
        assertEquals(50, meet(0, 93, 3, 2, enemy, 112, 2, 0, () -> enemy.life == -1));
        // The second stomp takes life to -1 and the enemy to state 3, for 50 points.
        assertEquals(3, enemy.state);
        // Touching a grounded enemy knocks it off.
        assertEquals(50, meet(4, 100, 0, 2, enemy, 100, 4, 0, () -> enemy.state == 3));
        // An enemy meeting the player from above costs a life step.
        assertEquals(0, meet(0, 122, -3, 2, enemy, 100, 0, 1, () -> player.life == 1));
        // The hit costs the player a life step and leaves the enemy's life at 1, with no points.
        assertEquals(1, enemy.life);
    }

    @Test
    public void test11SecondHitDropsThePlayerAndTheLevelRestartsWithALifeLess() throws Exception {
        final Sprite player = player();
        final Sprite enemy = enemies().get(0);
        // Starting at life 1, the same hit takes the player to 0, and it falls below y 190 into
        // state 6.
        meet(0, 122, -3, 1, enemy, 100, 0, 1, () -> player.life == 0);
        waitFor("fall screen", () -> player.state == 6);
        assertTrue(player.y > 190);
        assertTrue(new Screen().strings.contains("加油吧..."));
        // Select restarts level 1 with lives down from 3 to 2 and the player back at x 16.
        key(SELECT, "restart", () -> game.screenState == 4 && game.lives == 2);
        assertEquals(1, game.level);
        assertEquals(16, player().x);
        assertEquals(2, player().life);
        assertEquals(2, enemies().size());
    }

    @Test
    public void test12LevelClearAddsTheBonusAndLoadsTheNextMap() throws Exception {
        final int score = game.score;
        clearLevel(1);
        assertTrue(new Screen().strings.contains("恭喜你!"));
        key(SELECT, "level 2", () -> game.screenState == 4 && game.level == 2);
        // Clearing a level adds a bonus of 100.
        assertEquals(score + 100, game.score);
        // Level 2 starts the player at x 144.
        assertEquals(144, player().x);
        assertEquals(2, enemies().size());
    }

    @Test
    public void test13BackgroundChangesEveryFiveLevels() throws Exception {
        // Levels 1 to 4 use b1.png, and level 5 switches to b2.png.
        assertEquals(pixel(Image.createImage("/b1.png")), background());
        clearLevel(4);
        key(SELECT, "level 5", () -> game.screenState == 4 && game.level == 5);
        assertEquals(pixel(Image.createImage("/b2.png")), background());
    }

    @Test
    public void test14LosingTheLastLifeEndsTheGameAndRecordsTheScore() throws Exception {
        final int[] scores = (int[]) get(game, "highScores");
        final Sprite player = player();
        place(() -> {
            // A known table: 350 goes in third and 100 drops off the end.
            System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, scores, 0, 5);
            game.lives = 1;
            game.score = 350;
            // With one life left, the player placed at (80, 150) in state 2 with life 0 falls into
            // the fall screen, and the game ends.
            put(player, 18, 80, 150, 2, 0);
        });
        waitFor("fall screen", () -> player.state == 6);
        key(SELECT, "title", () -> game.screenState == 0);
        assertEquals(0, game.menuCursor);
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
        // The record store holds the same table as memory.
        assertArrayEquals(scores, storedScores());
    }

    @Test
    public void test15NewGameStartsOverAndClearingLevelTwentyEndsIt() throws Exception {
        play();
        assertEquals(pixel(Image.createImage("/b1.png")), background());
        clearLevel(20);
        // Set while the clear screen shows, so the select that ends the game records 1000 first.
        game.score = 1000;
        key(SELECT, "title", () -> game.screenState == 0);
        assertFalse(game.inGame);
        assertArrayEquals(new int[] {1000, 500, 400, 350, 300}, storedScores());
    }

    @Test
    public void test16RankingShowsTheFiveBestScores() throws Exception {
        choose(4);
        // The ranking screen is state 201, and its scores must be drawn from best to worst.
        assertEquals(201, game.screenState);
        final ArrayList<String> shown = new Screen().strings;
        int at = -1;
        for (String score : new String[] {"1000", "500", "400", "350", "300"}) {
            assertTrue(score + " after " + at + " in " + shown, shown.indexOf(score) > at);
            at = shown.indexOf(score);
        }
        key(RS, "title", () -> game.screenState == 0);
    }

    @Test
    public void test17PauseListResumesOpensHelpAndSettingsAndEndsTheGame() throws Exception {
        play();
        // The right soft key during play opens the pause list without leaving the game.
        key(RS, "pause list", () -> game.menuListMode);
        assertTrue(game.inGame);
        key(SELECT, "resume", () -> !game.menuListMode);
        key(RS, "pause list", () -> game.menuListMode);
        // From help, the right soft key returns to play with the pause list shown.
        key(DOWN, "help entry", () -> game.menuSelection == 1);
        key(SELECT, "help", () -> game.screenState == 2);
        key(RS, "pause list", () -> game.screenState == 4 && game.menuListMode);
        key(DOWN, "settings entry", () -> game.menuSelection == 2);
        key(SELECT, "settings", () -> game.screenState == 1);
        key(RS, "pause list", () -> game.screenState == 4);
        key(UP, "help entry", () -> game.menuSelection == 1);
        key(UP, "resume entry", () -> game.menuSelection == 0);
        // UP from entry 0 wraps to entry 3, so the pause list has four entries.
        key(UP, "wrap to main menu entry", () -> game.menuSelection == 3);
        // At the quit prompt the right soft key goes back to the pause list, and the left soft key
        // leaves for the title.
        key(SELECT, "quit prompt", () -> game.screenState == -5);
        key(RS, "pause list", () -> game.screenState == 4);
        key(SELECT, "quit prompt", () -> game.screenState == -5);
        key(LS, "title", () -> game.screenState == 0);
        assertFalse(game.inGame);
    }

    @Test
    public void test18MoreGamesOpensThePortalAndEndsTheMidlet() throws Exception {
        cursorTo(5);
        // Pressed directly rather than through key, since the MIDlet ends while the key is down;
        // it is released only afterwards.
        game.keyPressed(SELECT);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        waitFor("the portal URL", () -> messages.indexOf("http://portal.example/gamecms/go/jpgd") >= 0);
        game.keyReleased(SELECT);
    }

    @Test
    public void test19ExitScreenStopsTheMusicAndEndsTheLoop() throws Exception {
        // The ended MIDlet's loop waits on a screen it no longer has: start a new one.
        GameCanvas.instance = null;
        // Cleared first, so game below reads the canvas set by this new start.
        start();
        game = GameCanvas.instance;
        waitFor("sound prompt", () -> game.screenState == -99);
        // The right soft key at the prompt leaves sound off.
        key(RS, "logos", () -> game.screenState == -2);
        assertFalse(game.soundOn);
        waitFor("title", () -> game.screenState == 0);
        assertNull(GameCanvas.bgmPlayer);
        choose(3);
        key(LS, "music on", () -> game.soundOn);
        key(RS, "title", () -> game.screenState == 0);
        cursorTo(6);
        key(SELECT, "exit prompt", () -> game.screenState == -3);
        key(RS, "title", () -> game.screenState == 0);
        key(SELECT, "exit prompt", () -> game.screenState == -3);
        // The exit screen is state -4, and music keeps playing on it.
        key(LS, "exit screen", () -> game.screenState == -4);
        assertNotNull(GameCanvas.bgmPlayer);
        // Read before the loop ends, so its thread can be polled for isAlive.
        final Thread thread = (Thread) get(game, "gameThread");
        // The right soft key on the exit screen ends the loop thread and stops the music.
        key(RS, "the loop ends", () -> !thread.isAlive());
        assertNull(GameCanvas.bgmPlayer);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void test20ScoresAreReadBackAtTheNextStart() throws Exception {
        GameCanvas.instance = null;
        start();
        game = GameCanvas.instance;
        // The scores test15 stored are read back when the new canvas starts.
        assertArrayEquals(new int[] {1000, 500, 400, 350, 300}, (int[]) get(game, "highScores"));
        // Clears running, the flag key checks before waiting on frames, so this last instance's
        // loop does not go on after the tests.
        game.running = false;
    }
}

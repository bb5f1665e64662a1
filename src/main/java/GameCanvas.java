/*
 * Runs the whole game on one full-screen MIDP canvas. A loop thread started by the constructor
 * repaints and then calls updateState about every 25 ms, and both paint and updateState branch on
 * screenState: splash, sound prompt, logo animation, title menu, settings, help, info, play, level
 * load, confirmations and ranking. The key callbacks only set or clear boolean flags, which the
 * update methods read and usually clear, so one press acts once. During play, updatePlayer and
 * updateSprites move sprites from a shared 50-slot pool over a TileMap, and the isOpen checks
 * decide whether each tile blocks them. Scores pass through addScore into a five-entry table kept
 * in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance, reached through getInstance, holds all game state. Its mostly public fields are
 * read by paint and the update methods on the loop thread, while keyPressed, keyReleased and
 * hideNotify write the input flags from the event thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Physical screen size. The logical play area is menuWidth x menuHeight (176 x 220), and paint
     * centers it by translating (240 - 176) / 2 = 32 and (320 - 220) / 2 = 50. Those equal offsetX
     * and offsetY, so after the translate the physical top-left corner is at (-offsetX, -offsetY).
     */
    public int screenWidth;
    public int screenHeight;
    public int offsetX;
    public int offsetY;
    /**
     * Chooses the page drawHelp shows: false gives the story text, true the key list. The left
     * soft key flips it in updateHelp, and leaving help or the ranking resets it to false, so help
     * reopens on the story page.
     */
    public static boolean showControls;
    /**
     * The five best scores, kept in descending order by addScore and stored as five ints in record
     * 1 of the record store. rankNames labels them in drawRanking.
     */
    private int[] highScores;
    public static GameCanvas instance;
    /**
     * Static, so one player is shared. playMusic stops and deallocates the previous player before
     * it creates the next, and stopMusic sets this back to null.
     */
    public static Player bgmPlayer;
    /**
     * Track number of the music now playing, or -1 for none. playMusic returns early when asked
     * for this track, so a repeated request such as resuming after a pause does not restart it.
     * stopMusic resets it to -1 so the same track can start again.
     */
    private int currentTrack;
    /**
     * Counts loop passes from 0 and is never reset. It times the splash (40 frames) and animates
     * the face frames (frameCount % 3) and the menu arrows (% 8). It also halves the physics rate
     * (% 2) and paces gravity (% 6) and drag (% 12), all from this one global count.
     */
    private int frameCount;
    private Thread gameThread;
    private TileMap map;
    /**
     * Pool of 50 sprites built by startGame. A slot with type 0 is free; loadMapObjects marks the
     * player 18 and enemies 17. Slots are handed out by allocSprite and freed together by
     * clearSprites; they are reused, never removed.
     */
    private Sprite[] sprites;
    /**
     * Points at one of the pool's slots, chosen by loadMapObjects when it meets object 18, so
     * clearSprites resets the player along with everything else.
     */
    private Sprite player;
    private Random random;
    /**
     * Input flags set by keyPressed. Menu code clears a flag when it acts on it, which turns a
     * held key into a single step. updatePlayer reads the direction flags without clearing them,
     * so a held key keeps steering until keyReleased clears it.
     */
    public boolean leftSoftPressed;
    public boolean backPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean selectPressed;
    /**
     * Size of the logical area that all drawing uses after paint's translate. Tile scrolling,
     * sprite wraparound, tile-check clamping and random targets all use these bounds.
     */
    public int menuWidth;
    public int menuHeight;
    /**
     * In state 4, true shows the pause list from drawGame and sends input to it, and false shows
     * and updates the playfield. Back toggles it, and both starting a game from the title menu and
     * resuming from a pause set it false.
     */
    public boolean menuListMode;
    /**
     * Whether music may play; playMusic does nothing while it is false. The sound prompt sets it
     * and the settings screen toggles it.
     */
    public boolean soundOn;
    /**
     * Loop condition of run. It is set false only when back is pressed on the exit screen (state
     * -4), after which run ends the MIDlet.
     */
    public boolean running;
    /**
     * True once back has been pressed during play, meaning a game is open. It switches the title
     * menu to its in-game mapping and sends settings and help back to state 4 instead of 0. Game
     * over, finishing level 20 and the -5 confirmation clear it.
     */
    public boolean inGame;
    public int level;
    /**
     * The screen the loop is on: -1 splash, -99 sound prompt, -2 logo animation, 0 title menu, 1
     * settings, 2 help, 3 info, 4 play, 5 level load, -3 and -5 confirmations, -4 exit screen, 200
     * story scroll, 201 ranking. paint and updateState both branch on it.
     */
    public int screenState;
    /**
     * Title menu position, 0 to 6; left and right wrap it modulo 7. What each value means depends
     * on inGame (see updateMenuSelect), and drawMenuBar maps each value to a slice of menuImage.
     */
    public int menuCursor;
    /**
     * A two-step handshake for state 5. At 0 it asks loadLevel to load, and loadLevel sets it to
     * 100 so the next update enters play. Each path into state 5 resets it to 0 first.
     */
    public int loadTimer;
    /**
     * Remaining lives, 3 at the start of a game, and drawHud draws one icon per life. Losing a
     * life with more than one left spends one and replays the level; losing the last one ends the
     * game.
     */
    public int lives;
    public int extraCounter;
    /**
     * Points from stomps, kicks and level bonuses. drawHud shows its last five digits, and
     * addScore files it into highScores when a game ends.
     */
    public int score;
    private Image titleImage;
    private Image menuImage;
    private Image arrowImage;
    private Image lifeIcon;
    private Image scoreLabel;
    private Image backgroundImage;
    /**
     * Level art filled by loadImageSets when level 1 loads. tileImages has 17 slots with 1 to 16
     * loaded, so a tile of magnitude 1 to 16 maps straight to its image; slot 0 stays null and
     * tile 0 is never drawn.
     */
    private Image[] tileImages;
    private Image[] playerImages;
    private Image[] faceImages;
    private Image[] enemyImages;
    private Image[] digitImages;
    /**
     * Intro art loaded by loadLogos and dropped by releaseLogos when the logo sequence ends.
     * logoImages holds logo0 to logo5, and logo51 and logo52 are the extra frames used by mode 5
     * in drawLogoSequence.
     */
    public Image logoImage;
    public Image askImage;
    public Image lineImage;
    public Image yesImage;
    public Image noImage;
    public Image logo51Image;
    public Image logo52Image;
    public Image bgImage;
    public Image[] logoImages;
    /**
     * Milliseconds each ordinary logoTable row holds. paint sleeps this plus 40, so such a row
     * lasts about 80 ms plus drawing time.
     */
    public int frameDelay;
    /**
     * Row of logoTable now shown. paint advances it once per logo frame and stops at the last row,
     * 33.
     */
    public int logoIndex;
    public static int[] columnX;
    public static int[] offsets;
    public static int[] logo5Frames;
    /**
     * The 34 rows built by the constructor. Elements 0 to 5 of a row hold columns 0, 1 and 2 as
     * (image index, value) pairs, and element 6 holds the row's delay.
     */
    public int[][] logoTable;
    public static Image exitImage;
    /**
     * Labels for the five ranking rows, matched by index to highScores.
     */
    private String[] rankNames;
    public Font smallFont;
    /**
     * Info screen text. wrapText splits it at each '\n', and the trailing '\n' is what emits its
     * last line.
     */
    public String companyInfo;
    public final Font infoFont;
    /**
     * Pause list items. updateGame acts on the index: 0 resumes, 1 opens help, 2 opens settings, 3
     * opens the return-to-menu confirmation (state -5).
     */
    public String[] menuItems;
    /**
     * Highlighted pause item; up and down wrap it over the four items.
     */
    public int menuSelection;
    /**
     * Story scroll. drawStoryScene adds 5 per paint while scrolling is true and stops at
     * menuHeight, and updateStory ignores select until scrolling is false.
     */
    public int scrollOffset;
    private Image scrollImage;
    private Image continueImage;
    private boolean scrolling;
    /**
     * Set by hideNotify. While it is true, paint shows only the pause screen and updateState only
     * watches for back.
     */
    public boolean paused;
    /**
     * Handle shared by openRecord, closeRecord and hasSavedScores; the store is opened and closed
     * around each read or write.
     */
    public RecordStore recordStore;
    
    /**
     * Runs once, through getInstance. It fills defaults, builds logoTable from the static arrays,
     * loads title and intro images, then starts the loop thread. State -1 and frameCount 0 are set
     * before the thread starts, so the splash counts from the first frame. Scores load last, on
     * the calling thread, while the loop is already running.
     */
    public GameCanvas() {
        // These values are fixed rather than read from the canvas size, so the layout throughout
        // assumes a 240 x 320 display.
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.offsetX = 32;
        this.offsetY = 50;
        this.highScores = new int[5];
        // -1 matches no track, so the first playMusic call is never skipped.
        this.currentTrack = -1;
        this.logo51Image = null;
        this.logo52Image = null;
        this.bgImage = null;
        // Must be set before the table below. Its rows copy the int by value, so changing
        // frameDelay later does not change them.
        this.frameDelay = 40;
        this.logoIndex = 0;
        // Logo animation frames: three (image, offset) pairs followed by the frame delay
        final int[][] table = new int[34][];
        // Image index -1 leaves a column empty. 3 and 4 force the left and right column. 5 uses
        // the paired value to choose an image instead of an offset (see drawLogoSequence). These
        // rows read the static offsets and logo5Frames, so the static block must run before the
        // first instance.
        table[0] = new int[] { 2, GameCanvas.offsets[6], 0, GameCanvas.offsets[6], 1, GameCanvas.offsets[6], 500 };
        // Rows 0 to 3 draw images 2, 0 and 1 in the three columns and move all three down through
        // offsets[6], [2], [1] and [0] (2, 5, 14, 16). With y = value + 100 + baseY and baseY = 6,
        // that is y 108, 111, 120 and 122. Row 0 holds for 500 ms.
        table[1] = new int[] { 2, GameCanvas.offsets[2], 0, GameCanvas.offsets[2], 1, GameCanvas.offsets[2], this.frameDelay };
        table[2] = new int[] { 2, GameCanvas.offsets[1], 0, GameCanvas.offsets[1], 1, GameCanvas.offsets[1], this.frameDelay };
        table[3] = new int[] { 2, GameCanvas.offsets[0], 0, GameCanvas.offsets[0], 1, GameCanvas.offsets[0], this.frameDelay, 2 };
        // Row 4 blanks all three columns; with index -1 the paired value is never read.
        table[4] = new int[] { -1, GameCanvas.logo5Frames[0], -1, GameCanvas.logo5Frames[0], -1, GameCanvas.logo5Frames[0], this.frameDelay };
        // Rows 5 to 9 animate only the middle column in mode 5, stepping through logo5Frames[0] to
        // [3] and back to [0]. drawLogoSequence shows logo51, then logoImages[5], then logo52,
        // then nothing, since logo5Frames[3] matches none of its branches.
        table[5] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[0], -1, GameCanvas.logo5Frames[0], this.frameDelay };
        table[6] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[1], -1, GameCanvas.logo5Frames[0], this.frameDelay };
        table[7] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[2], -1, GameCanvas.logo5Frames[0], this.frameDelay };
        table[8] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[3], -1, GameCanvas.logo5Frames[0], this.frameDelay };
        table[9] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[0], -1, GameCanvas.logo5Frames[0], this.frameDelay };
        // From here the right column joins mode 5 one step behind the middle one, and from row 12
        // the left column does too. All three then cycle through the same four frames, out of
        // phase.
        table[10] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[1], 5, GameCanvas.logo5Frames[0], this.frameDelay, 1 };
        table[11] = new int[] { -1, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[2], 5, GameCanvas.logo5Frames[1], this.frameDelay };
        table[12] = new int[] { 5, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[3], 5, GameCanvas.logo5Frames[2], this.frameDelay };
        table[13] = new int[] { 5, GameCanvas.logo5Frames[1], 5, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[3], this.frameDelay };
        table[14] = new int[] { 5, GameCanvas.logo5Frames[2], 5, GameCanvas.logo5Frames[1], 5, GameCanvas.logo5Frames[0], this.frameDelay };
        table[15] = new int[] { 5, GameCanvas.logo5Frames[3], 5, GameCanvas.logo5Frames[2], 5, GameCanvas.logo5Frames[1], this.frameDelay };
        table[16] = new int[] { 5, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[3], 5, GameCanvas.logo5Frames[2], this.frameDelay };
        table[17] = new int[] { 5, GameCanvas.logo5Frames[1], 5, GameCanvas.logo5Frames[0], 5, GameCanvas.logo5Frames[3], this.frameDelay };
        // Rows 18 to 23 return the middle column to image 2 and move it through offsets[0] to [5]
        // (16, 14, 5, 1, -3, -2), while the outer columns keep cycling.
        table[18] = new int[] { 5, GameCanvas.logo5Frames[2], 2, GameCanvas.offsets[0], 5, GameCanvas.logo5Frames[0], this.frameDelay };
        table[19] = new int[] { 5, GameCanvas.logo5Frames[3], 2, GameCanvas.offsets[1], 5, GameCanvas.logo5Frames[1], this.frameDelay };
        table[20] = new int[] { 5, GameCanvas.logo5Frames[0], 2, GameCanvas.offsets[2], 5, GameCanvas.logo5Frames[2], this.frameDelay };
        table[21] = new int[] { 5, GameCanvas.logo5Frames[1], 2, GameCanvas.offsets[3], 5, GameCanvas.logo5Frames[3], this.frameDelay };
        table[22] = new int[] { 5, GameCanvas.logo5Frames[2], 2, GameCanvas.offsets[4], 5, GameCanvas.logo5Frames[0], this.frameDelay };
        table[23] = new int[] { 5, GameCanvas.logo5Frames[3], 2, GameCanvas.offsets[5], 5, GameCanvas.logo5Frames[1], this.frameDelay };
        // Rows 24 to 29 put image 3 in column 0, drawn at columnX[0], and slide it through
        // offsets[0] to [5], while the middle column rests at offsets[6].
        table[24] = new int[] { 3, GameCanvas.offsets[0], 2, GameCanvas.offsets[6], 5, GameCanvas.logo5Frames[2], this.frameDelay };
        table[25] = new int[] { 3, GameCanvas.offsets[1], 2, GameCanvas.offsets[6], 5, GameCanvas.logo5Frames[3], this.frameDelay };
        table[26] = new int[] { 3, GameCanvas.offsets[2], 2, GameCanvas.offsets[6], 5, GameCanvas.logo5Frames[0], this.frameDelay };
        table[27] = new int[] { 3, GameCanvas.offsets[3], 2, GameCanvas.offsets[6], 5, GameCanvas.logo5Frames[1], this.frameDelay };
        table[28] = new int[] { 3, GameCanvas.offsets[4], 2, GameCanvas.offsets[6], 5, GameCanvas.logo5Frames[2], this.frameDelay };
        table[29] = new int[] { 3, GameCanvas.offsets[5], 2, GameCanvas.offsets[6], 5, GameCanvas.logo5Frames[3], this.frameDelay };
        // Rows 30 to 33 put image 4 in column 0, which drawLogoSequence draws at the right
        // column's x, and image 3 in column 2, which it draws at the left column's x. Row 33 holds
        // the final frame for 1000 ms.
        table[30] = new int[] { 4, GameCanvas.offsets[0], 2, GameCanvas.offsets[6], 3, GameCanvas.offsets[6], this.frameDelay };
        table[31] = new int[] { 4, GameCanvas.offsets[1], 2, GameCanvas.offsets[6], 3, GameCanvas.offsets[6], this.frameDelay };
        table[32] = new int[] { 4, GameCanvas.offsets[2], 2, GameCanvas.offsets[6], 3, GameCanvas.offsets[6], this.frameDelay };
        table[33] = new int[] { 4, GameCanvas.offsets[6], 2, GameCanvas.offsets[6], 3, GameCanvas.offsets[6], 1000 };
        this.logoTable = table;
        this.rankNames = new String[] { "No.1", "No.2", "No.3", "No.4", "No.5" };
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.companyInfo = "公司名称： \n示例游戏有限公司  \n客服电话： \n000-00000000\n客服邮箱： \nsupport@mail.example \n";
        this.infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.menuItems = new String[] { "返回游戏", "游戏帮助", "游戏设置", "主菜单" };
        this.menuSelection = 0;
        this.menuWidth = 176;
        this.menuHeight = 220;
        this.menuCursor = 0;
        this.frameCount = 0;
        // The loop starts on the splash, which counts frames until updateSplash moves on to the
        // sound prompt.
        this.screenState = -1;
        this.level = 1;
        this.player = null;
        // Starts true, but each title-menu path into play sets it false first.
        this.menuListMode = true;
        this.running = true;
        this.soundOn = false;
        this.inGame = false;
        // Seeded from the clock, so the enemy targets chosen by randomizeSprite differ between
        // runs.
        this.random = new Random(System.currentTimeMillis());
        // Gives map a level before any game starts; startGame and loadLevel replace it.
        this.map = new TileMap(String.valueOf(this.level) + ".map");
        try {
            // A failed load is only printed, and the image field stays null.
            this.titleImage = Image.createImage("/title.png");
            this.menuImage = Image.createImage("/menu.png");
            this.arrowImage = Image.createImage("/arrow.png");
            Image.createImage("/kuang.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // The intro images must be loaded before the thread starts, because the splash draws
        // logoImage directly.
        this.loadLogos();
        (this.gameThread = new Thread(this)).start();
        // Reads the saved table, creating it with zeros on the first run.
        this.loadScores();
    }
    
    /**
     * Creates the canvas lazily. The method is synchronized so that two callers cannot each build
     * one, and each build would start its own loop thread.
     */
    public static synchronized GameCanvas getInstance() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        return GameCanvas.instance;
    }
    
    /**
     * Each pass paints synchronously (repaint, then serviceRepaints) and then updates, so a change
     * made by an update shows on the next pass. The pass then sleeps whatever is left of 25 ms: a
     * 10 ms pass sleeps 15, and a pass over 25 ms does not sleep. Because serviceRepaints waits
     * for paint, the sleep inside paint during the logo sequence stretches those passes too.
     */
    @Override
    public final void run() {
        while (this.running) {
            final long frameStart = System.currentTimeMillis();
            ++this.frameCount;
            this.repaint();
            this.serviceRepaints();
            this.updateState();
            final long frameEnd = System.currentTimeMillis();
            if (frameEnd - frameStart < 25L) {
                try {
                    Thread.sleep(25L - (frameEnd - frameStart));
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only after running turns false; ends the MIDlet from this thread.
        ElfForever.instance.notifyDestroyed();
    }
    
    /**
     * Loads each intro image only if its field is null, so a repeat call fetches only what is
     * missing. One exception stops the rest and leaves the later fields null; the -99 branch of
     * paint checks its images before drawing them.
     */
    private void loadLogos() {
        try {
            if (this.logoImage == null) {
                this.logoImage = Image.createImage("/logo/gameLogo.png");
            }
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/logo/bg.png");
            }
            if (this.logoImages == null) {
                this.logoImages = new Image[6];
                for (int i = 0; i < 6; ++i) {
                    this.logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
                }
            }
            if (this.logo51Image == null) {
                this.logo51Image = Image.createImage("/logo/logo51.png");
            }
            if (this.logo52Image == null) {
                this.logo52Image = Image.createImage("/logo/logo52.png");
            }
            if (this.askImage == null) {
                this.askImage = Image.createImage("/logo/ask.png");
            }
            if (this.lineImage == null) {
                this.lineImage = Image.createImage("/logo/line.png");
            }
            if (this.yesImage == null) {
                this.yesImage = Image.createImage("/logo/yes.png");
            }
            if (this.noImage == null) {
                this.noImage = Image.createImage("/logo/no.png");
            }
        }
        catch (Exception ex) {
            System.out.println("there is a error when init");
        }
    }
    
    /**
     * Draws three logo columns from logoTable[logoIndex] as (image index, y offset) pairs at
     * columnX, centered in a 176x208 box. On 240x320, baseX = (64 >> 1) - 32 = 0 and baseY = (112
     * >> 1) - 50 = 6 in translated coordinates.
     */
    private void drawLogoSequence(final Graphics graphics) {
        // Resets the clip to the whole screen in translated coordinates, since other drawing can
        // leave it narrowed.
        graphics.setClip(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        if (this.bgImage != null) {
            graphics.drawImage(this.bgImage, (this.screenWidth >> 1) - this.offsetX, (this.screenHeight >> 1) - this.offsetY, 3);
        }
        final int baseX = (this.screenWidth - 176 >> 1) - this.offsetX;
        final int baseY = (this.screenHeight - 208 >> 1) - this.offsetY;
        // Columns are skipped until logoImages has loaded.
        if (this.logoImages != null) {
            for (int i = 0; i < 3; ++i) {
                // Index -1 leaves this column empty.
                if (this.logoTable[this.logoIndex][i * 2] != -1) {
                    int drawX = GameCanvas.columnX[i] + baseX;
                    // Indices 3 and 4 pin x to the left or right column, whichever column i holds
                    // them.
                    if (this.logoTable[this.logoIndex][i * 2] == 3) {
                        drawX = GameCanvas.columnX[0] + baseX;
                    }
                    else if (this.logoTable[this.logoIndex][i * 2] == 4) {
                        drawX = GameCanvas.columnX[2] + baseX;
                    }
                    // Mode 5: the paired value picks a frame by equality with logo5Frames rather
                    // than giving a y offset.
                    if (this.logoTable[this.logoIndex][i * 2] == 5) {
                        // Moves logo51 and logo52 one pixel left in columns 1 and 2; column 0
                        // keeps its x.
                        final int[] nudge = { 0, -1, -1 };
                        if (this.logoTable[this.logoIndex][i * 2 + 1] == GameCanvas.logo5Frames[0]) {
                            // Anchor 17 is top plus horizontal center, so this frame hangs from y
                            // = 73 + baseY, which is 79 on 240 x 320; logo52 hangs from 72 +
                            // baseY.
                            graphics.drawImage(this.logo51Image, drawX + nudge[i], 73 + baseY, 17);
                        }
                        else if (this.logoTable[this.logoIndex][i * 2 + 1] == GameCanvas.logo5Frames[1]) {
                            // Draws logoImages[5], since the index held here is 5, centered at the
                            // fixed y 100 + baseY.
                            graphics.drawImage(this.logoImages[this.logoTable[this.logoIndex][i * 2]], drawX, 100 + baseY, 3);
                        }
                        else if (this.logoTable[this.logoIndex][i * 2 + 1] == GameCanvas.logo5Frames[2]) {
                            graphics.drawImage(this.logo52Image, drawX + nudge[i], 72 + baseY, 17);
                        }
                    }
                    else {
                        // Any other index is drawn centered (anchor 3) at columnX[i] + baseX, y =
                        // value + 100 + baseY. For row 0, column 0 this is image 2 at x 35 + 0 =
                        // 35, y 2 + 100 + 6 = 108.
                        graphics.drawImage(this.logoImages[this.logoTable[this.logoIndex][i * 2]], drawX, this.logoTable[this.logoIndex][i * 2 + 1] + 100 + baseY, 3);
                    }
                }
            }
        }
    }
    
    /**
     * Drops the intro image references once the sequence ends so the memory can be reclaimed.
     * exitImage is static and is kept.
     */
    private void releaseLogos() {
        this.logoImage = null;
        this.noImage = null;
        this.yesImage = null;
        this.lineImage = null;
        this.askImage = null;
        this.bgImage = null;
        this.logoImages = null;
        this.logo51Image = null;
        this.logo52Image = null;
    }
    
    /**
     * After the pause check, paint clears the screen, sets the small font and translates to the
     * centered logical area, then draws the screen for screenState. The clip is reset at the end
     * for every state except -1.
     */
    @Override
    public final void paint(final Graphics graphics) {
        // The pause screen is drawn before the translate, so it uses raw screen coordinates. The
        // label hangs centered from (120, 160), and the back label is right-aligned at (235, 295).
        if (this.paused) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("游戏暂停", this.screenWidth / 2, this.screenHeight / 2, 17);
            graphics.drawString("返回", this.screenWidth - 5, this.screenHeight - 25, 24);
            return;
        }
        graphics.setColor(255, 255, 255);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setFont(this.smallFont);
        // Moves the origin to the centered 176 x 220 area. From here (-offsetX, -offsetY) is the
        // physical top-left, and every screen below draws in these coordinates.
        graphics.translate(this.screenWidth - this.menuWidth >> 1, this.screenHeight - this.menuHeight >> 1);
        if (this.screenState == 0) {
            this.drawTitle(graphics);
            this.drawMenuBar(graphics);
        }
        else if (this.screenState == 1) {
            this.drawSettings(graphics);
        }
        else if (this.screenState == 2) {
            this.drawHelp(graphics);
        }
        else if (this.screenState == 3) {
            this.drawInfo(graphics);
        }
        else if (this.screenState == 4) {
            this.drawGame(graphics);
        }
        else if (this.screenState == -99) {
            // Sound prompt: the logo centered, a question image above a ruled line, and the yes
            // and no images in the bottom corners (anchors 36 and 40, bottom-left and
            // bottom-right). updateSoundPrompt handles its keys.
            if (this.logoImage != null) {
                graphics.setColor(0);
                graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.logoImage, (this.screenWidth >> 1) - this.offsetX, (this.screenHeight >> 1) - this.offsetY, 3);
            }
            if (this.lineImage != null && this.askImage != null && this.yesImage != null && this.noImage != null) {
                // askY = 320 - 50 - 45 = 225 in translated coordinates, which is 45 px above the
                // physical bottom.
                final int askY = this.screenHeight - this.offsetY - 45;
                graphics.drawImage(this.askImage, (this.screenWidth >> 1) - this.offsetX, askY, 17);
                // Tiles lineImage from the physical left edge in steps of its width while x <
                // screenWidth. With a 60 px image that gives x = -32, 28, 88, 148 and 208.
                for (int lineY = askY + (this.askImage.getHeight() + 2), width = this.lineImage.getWidth(), i = -this.offsetX; i < this.screenWidth; i += width) {
                    graphics.drawImage(this.lineImage, i, lineY + 1, 20);
                }
                graphics.drawImage(this.yesImage, 8 - this.offsetX, this.screenHeight - this.offsetY - 3, 36);
                graphics.drawImage(this.noImage, this.screenWidth - 8 - this.offsetX, this.screenHeight - this.offsetY - 3, 40);
            }
        }
        else if (this.screenState == -5) {
            // Return-to-menu confirmation, reached from the pause list; updateState turns select
            // into the title and back into play.
            graphics.setColor(0);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("确定要退出", (this.screenWidth >> 1) - this.offsetX, (this.screenHeight >> 1) - this.offsetY, 17);
            graphics.drawString("是", 2 - this.offsetX, this.screenHeight - this.offsetY - 25, 0);
            graphics.drawString("否", this.screenWidth - this.offsetX - Font.getDefaultFont().stringWidth("否"), this.screenHeight - this.offsetY - 25, 0);
        }
        else if (this.screenState == -4) {
            // exitImage is static, loaded on first use here and then kept across paints.
            if (GameCanvas.exitImage == null) {
                System.out.println("123213213213");
                try {
                    GameCanvas.exitImage = Image.createImage("/logo/exit.png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            graphics.setColor(0);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            graphics.drawImage(GameCanvas.exitImage, (this.screenWidth >> 1) - this.offsetX, (this.screenHeight >> 1) - this.offsetY, 3);
            graphics.setColor(255, 255, 255);
            graphics.drawString("确定", 2 - this.offsetX, this.screenHeight - this.offsetY - 25, 0);
            graphics.drawString("退出", this.screenWidth - this.offsetX - Font.getDefaultFont().stringWidth("退出"), this.screenHeight - this.offsetY - 25, 0);
        }
        else if (this.screenState == -3) {
            // Quit confirmation from the title menu. Select leads to the exit screen (-4) and back
            // returns to the title.
            graphics.setColor(0);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("确定要退出", (this.screenWidth >> 1) - this.offsetX, (this.screenHeight >> 1) - this.offsetY, 17);
            graphics.drawString("是", 2 - this.offsetX, this.screenHeight - this.offsetY - 25, 0);
            graphics.drawString("否", this.screenWidth - this.offsetX - Font.getDefaultFont().stringWidth("否"), this.screenHeight - this.offsetY - 25, 0);
        }
        else if (this.screenState == -2) {
            // One logo frame. The sleep below blocks the loop thread inside serviceRepaints, so
            // each row shows for its delay plus 40 ms: 540 ms for row 0, 80 ms for most rows and
            // 1040 ms for row 33.
            this.drawLogoSequence(graphics);
            try {
                Thread.sleep(this.logoTable[this.logoIndex][6] + 40);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Passing index 33, the last row, ends the sequence. Title music starts if sound was
            // accepted, and the logo images are released.
            if (++this.logoIndex > 33) {
                this.logoIndex = 33;
                if (this.soundOn) {
                    this.playMusic(0, true);
                }
                this.screenState = 0;
                this.releaseLogos();
            }
        }
        else if (this.screenState == -1) {
            this.drawSplash(graphics);
        }
        else if (this.screenState == 5) {
            this.drawLevelStart(graphics);
        }
        else if (this.screenState == 200) {
            this.drawStoryScene(graphics);
        }
        else if (this.screenState == 201) {
            this.drawRanking(graphics);
        }
        // Restores a full-screen clip so the next paint starts unclipped; the splash is left as it
        // is.
        if (this.screenState != -1) {
            graphics.setClip(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        }
    }
    
    /**
     * Title art drawn from the physical top-left; drawMenuBar then overlays the selected entry.
     */
    private void drawTitle(final Graphics graphics) {
        graphics.drawImage(this.titleImage, -this.offsetX, -this.offsetY, 0);
    }
    
    /**
     * Ranking: five rows 30 px apart starting at y 50, each with its name at x 10 and its score at
     * x 91.
     */
    private void drawRanking(final Graphics graphics) {
        graphics.setClip(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("排行榜", this.menuWidth / 2, 20, 17);
        graphics.setColor(248, 228, 0);
        for (int i = 0; i < this.rankNames.length; ++i) {
            // Each name is drawn in white and then again in blue (0x0000FF), one pixel right and
            // down, on top, so the white shows only as an edge.
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.rankNames[i], 10, 50 + i * 30, 0);
            graphics.drawString(Integer.toString(this.highScores[i]), 91, 50 + i * 30 + 1, 0);
            graphics.setColor(255);
            graphics.drawString(this.rankNames[i], 11, 50 + i * 30 + 1, 0);
        }
        graphics.setColor(255, 255, 255);
        // menuWidth - 5 + offsetX = 203 and menuHeight - 20 + offsetY = 250 in translated
        // coordinates, which is (235, 300) on screen: right-aligned 5 px from the right edge.
        graphics.drawString("返回", this.menuWidth - 5 + this.offsetX, this.menuHeight - 20 + this.offsetY, 24);
    }
    
    /**
     * Shows the selected title entry in a 13 px strip at y 240 by clipping to the strip and
     * drawing the tall menuImage with its top at y, so the strip shows image rows 240 - y to 252 -
     * y. Out of a game, cursor c below 3 gives y = 240 - 13c, which is rows 13c onward. Cursor 3
     * shows rows 39 or 52 depending on soundOn, so the settings entry reflects the sound state.
     */
    private void drawMenuBar(final Graphics graphics) {
        graphics.setClip(0, 240, this.menuWidth, 13);
        if (this.inGame) {
            // In a game, cursors 1 to 4 show the same rows as out-of-game cursors 0 to 3. Cursor 0
            // shows rows 78 to 90, an entry the out-of-game mapping never selects.
            switch (this.menuCursor) {
                case 0: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 162, 17);
                    break;
                }
                case 1: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 240, 17);
                    break;
                }
                case 2: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 227, 17);
                    break;
                }
                case 3: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 214, 17);
                    break;
                }
                case 4: {
                    if (this.soundOn) {
                        graphics.drawImage(this.menuImage, this.menuWidth / 2, 201, 17);
                        break;
                    }
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 188, 17);
                    break;
                }
                case 5: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 136, 17);
                    break;
                }
                case 6: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 149, 17);
                    break;
                }
                case 7: {
                    graphics.drawImage(this.menuImage, this.menuWidth / 2, 175, 17);
                    break;
                }
            }
        }
        else if (this.menuCursor < 3) {
            graphics.drawImage(this.menuImage, this.menuWidth / 2, 240 - this.menuCursor * 13, 17);
        }
        else if (this.menuCursor == 3 && this.soundOn) {
            graphics.drawImage(this.menuImage, this.menuWidth / 2, 201, 17);
        }
        else if (this.menuCursor == 3 && !this.soundOn) {
            graphics.drawImage(this.menuImage, this.menuWidth / 2, 188, 17);
        }
        else if (this.menuCursor == 4) {
            graphics.drawImage(this.menuImage, this.menuWidth / 2, 149, 17);
        }
        else if (this.menuCursor == 5) {
            graphics.drawImage(this.menuImage, this.menuWidth / 2, 136, 17);
        }
        else if (this.menuCursor == 6) {
            graphics.drawImage(this.menuImage, this.menuWidth / 2, 175, 17);
        }
        // Two arrows bob by 2 px: frameCount % 8 / 4 is 0 for four frames and 1 for the next four,
        // so the right arrow sits at x 119 or 121 and the left at 50 or 48. Each clip is 8 x 13.
        // The right arrow is drawn 8 px left of its clip, so its clip shows the second 8 px of
        // arrowImage, while the left clip shows the first.
        graphics.setClip(119 + 2 * (this.frameCount % 8 / 4), 240, 8, 13);
        graphics.drawImage(this.arrowImage, 119 + 2 * (this.frameCount % 8 / 4) - 8, 240, 0);
        graphics.setClip(50 - 2 * (this.frameCount % 8 / 4), 240, 8, 13);
        graphics.drawImage(this.arrowImage, 50 - 2 * (this.frameCount % 8 / 4), 240, 0);
        // Leaves the clip set to the logical area.
        graphics.setClip(0, 0, this.menuWidth, this.menuHeight);
    }
    
    /**
     * Settings: a title and a music line ending in the on or off word for soundOn. The left label
     * sits at x 5 - offsetX (5 on screen), and the back label is right-aligned 5 px from the right
     * edge. updateSettings changes the value.
     */
    private void drawSettings(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("游戏设置", this.menuWidth / 2, 20, 17);
        String s = null;
        if (this.soundOn) {
            s = "开";
        }
        else {
            s = "关";
        }
        graphics.drawString("音乐" + "  " + s, this.menuWidth / 2, this.menuHeight / 2, 17);
        graphics.drawString("设置", 5 - this.offsetX, this.menuHeight - 20 + this.offsetY, 0);
        graphics.drawString("返回", this.menuWidth - 5 + this.offsetX, this.menuHeight - 20 + this.offsetY, 24);
    }
    
    private void drawHelp(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 255, 255);
        if (!GameCanvas.showControls) {
            graphics.drawString("帮助", this.menuWidth / 2, 4, 17);
            graphics.drawString("小老鼠吉米来到了一", 4, 24, 0);
            graphics.drawString("个奇怪的空间，这里", 4, 44, 0);
            graphics.drawString("的重力非常大，为了", 4, 64, 0);
            graphics.drawString("能够飞上天找到回家", 4, 84, 0);
            graphics.drawString("的传送门，吉米做了", 4, 104, 0);
            graphics.drawString("很多气球，飞上了天", 4, 124, 0);
            graphics.drawString("空。", 4, 144, 0);
            graphics.drawString("", 4, 116, 0);
            graphics.drawString("", 4, 132, 0);
            graphics.drawString("", 4, 148, 0);
            graphics.drawString("", 4, 164, 0);
            graphics.drawString("", 4, 180, 0);
            graphics.drawString("翻页", 5 - this.offsetX, this.menuHeight - 22 + this.offsetY, 0);
            graphics.drawString("返回", this.menuWidth - 5 + this.offsetX, this.menuHeight - 22 + this.offsetY, 24);
        }
        else {
            graphics.drawString("6或右：向右移动", 4, 24, 0);
            graphics.drawString("4或左：向左移动", 4, 44, 0);
            graphics.drawString("2或上：向上移动", 4, 64, 0);
            graphics.drawString("8或下：向下移动", 4, 84, 0);
            graphics.drawString("", 4, 104, 0);
            graphics.drawString("右软键：菜单", 4, 124, 0);
            graphics.drawString("", 4, 144, 0);
            graphics.drawString("", 4, 132, 0);
            graphics.drawString("", 4, 148, 0);
            graphics.drawString("", 4, 164, 0);
            graphics.drawString("", 4, 180, 0);
            graphics.drawString("翻页", 5 - this.offsetX, this.menuHeight - 22 + this.offsetY, 0);
            graphics.drawString("返回", this.menuWidth - 5 + this.offsetX, this.menuHeight - 22 + this.offsetY, 24);
        }
    }
    
    // Splits text into lines at '\n', '|' or when the width limit is reached
    private static String[] wrapText(final String s, final Font font, final int maxWidth) {
        // Empty input returns null rather than an empty array.
        if (s.length() <= 0) {
            return null;
        }
        final Vector vector = new Vector();
        // charWidth tracks the width of the current line, starting from the width of its first
        // character.
        int charWidth = font.charWidth(s.charAt(0));
        for (int i = 0, lineStart = 0; i < s.length(); ++i) {
            // A break emits the text from lineStart up to, but not including, i. With 12 px glyphs
            // and maxWidth 208 the check first reaches 208 at i = 17, so characters 0 to 16 (204
            // px) form the line and character 17 starts the next.
            if (charWidth >= maxWidth || s.charAt(i) == '\n' || s.charAt(i) == '|') {
                vector.addElement(s.substring(lineStart, i));
                lineStart = i;
                // A separator is skipped, while a width break keeps character i for the next line.
                if (s.charAt(i) == '\n' || s.charAt(i) == '|') {
                    ++lineStart;
                }
                // Preloads the width of the next line's first character; at the end of the string
                // there is nothing left to measure.
                if (lineStart < s.length()) {
                    charWidth = font.charWidth(s.charAt(lineStart));
                }
            }
            charWidth += font.charWidth(s.charAt(i));
        }
        // Only lines closed by a break are in the Vector; text after the last break is not added.
        final String[] lines = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            lines[j] = (String)vector.elementAt(j);
        }
        return lines;
    }
    
    /**
     * Wraps companyInfo at screenWidth - 32 = 208 px, then undoes paint's translate so this screen
     * draws in screen coordinates. Lines are centered at x 120, 22 px apart from y 8, and the back
     * label is right-aligned at (235, 295).
     */
    private void drawInfo(final Graphics graphics) {
        final String[] lines = wrapText(this.companyInfo, this.infoFont, this.screenWidth - 32);
        graphics.translate(-this.offsetX, -this.offsetY);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], this.screenWidth / 2, 8 + i * 22, 17);
        }
        graphics.drawString("返回", this.screenWidth - 5, this.screenHeight - 25, 24);
    }
    
    /**
     * Shows logoImage centered in the logical area for frames 0 to 39, about one second at 25 ms a
     * frame; frame 40 paints black and updateSplash then moves on.
     */
    private void drawSplash(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        if (this.frameCount < 40) {
            graphics.drawImage(this.logoImage, (this.menuWidth - this.logoImage.getWidth()) / 2, (this.menuHeight - this.logoImage.getHeight()) / 2, 0);
        }
    }
    
    /**
     * State 4: the pause list or the playfield, chosen by menuListMode.
     */
    private void drawGame(final Graphics graphics) {
        if (this.menuListMode) {
            graphics.setColor(0);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            // Items are centered and 24 px apart from screen y 80 (80, 104, 128, 152). The
            // selected item is magenta (0xFF00FF) and the others white.
            for (int i = 0; i < this.menuItems.length; ++i) {
                if (this.menuSelection == i) {
                    graphics.setColor(16711935);
                }
                else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(this.menuItems[i], (this.screenWidth >> 1) - this.offsetX, i * 24 + 80 - this.offsetY, 17);
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            // Drawing order is background and tiles, then enemies, then the HUD strip, then the
            // player.
            this.drawMap(graphics);
            this.drawSprites(graphics);
            this.drawHud(graphics);
            this.drawPlayer(graphics);
            graphics.setColor(16777215);
            // Menu label at the bottom right with a black outline; back toggles the pause list in
            // updateGame.
            drawOutlinedString(graphics, "菜单", -this.offsetX + this.screenWidth - 5, -this.offsetY + this.screenHeight - 25, 24, 16777215, 0);
        }
    }
    
    /**
     * Draws s four times in outlineColor, each offset one pixel diagonally, then once in color on
     * top, which leaves a 1 px outline.
     */
    private static void drawOutlinedString(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int color, final int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x - 1, y + 1, anchor);
        graphics.drawString(s, x + 1, y - 1, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }
    
    /**
     * Level banner, red on white, for state 5. loadLevel does its work in updateState during the
     * same state, so the banner stays up while the level loads.
     */
    private void drawLevelStart(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
        graphics.setColor(16711680);
        graphics.drawString("第 " + this.level + " 关", this.menuWidth / 2, this.menuHeight / 2 - 20, 17);
        graphics.drawString("", this.menuWidth / 2, this.menuHeight / 2, 17);
    }
    
    /**
     * Slides scrollImage down into place by drawing it at y = scrollOffset - menuHeight. From 0
     * the offset rises 5 per paint; the 45th paint overshoots to 225, clamps to 220 and ends
     * scrolling. After that the continue image and a prompt bar show until updateStory sees
     * select.
     */
    private void drawStoryScene(final Graphics graphics) {
        if (this.scrolling) {
            if ((this.scrollOffset += 5) > this.menuHeight) {
                this.scrollOffset = this.menuHeight;
                this.scrolling = false;
            }
            graphics.drawImage(this.scrollImage, 0, -this.menuHeight + this.scrollOffset, 0);
        }
        else {
            graphics.drawImage(this.scrollImage, 0, -this.menuHeight + this.scrollOffset, 0);
            graphics.drawImage(this.continueImage, this.menuWidth / 2 - this.continueImage.getWidth() / 2, this.menuHeight / 2, 0);
            graphics.setColor(16777215);
            graphics.fillRect(-this.offsetX, this.menuHeight - 35, this.screenWidth, 20);
            graphics.setColor(16711680);
            graphics.drawString("按 5 键 继 续", this.menuWidth / 2, this.menuHeight - 35 + 3, 17);
        }
    }
    
    /**
     * Draws the background at (-offsetX, -56), 6 px above the physical top, then the visible
     * tiles. mapX and mapY are the map's pixel offset, so -mapX / 16 is the first visible column;
     * for example, mapX = -32 starts at column 2. The loops cover 176 / 16 + 1 = 12 columns and
     * 220 / 16 + 1 = 14 rows and skip cells outside the map.
     */
    private void drawMap(final Graphics graphics) {
        graphics.drawImage(this.backgroundImage, -this.offsetX, -56, 0);
        for (int i = -this.map.mapY / 16; i < -this.map.mapY / 16 + this.menuHeight / 16 + 1; ++i) {
            for (int j = -this.map.mapX / 16; j < -this.map.mapX / 16 + this.menuWidth / 16 + 1; ++j) {
                if (j >= 0 && j < this.map.cols && i >= 0 && i < this.map.rows) {
                    this.drawTile(graphics, j, i);
                }
            }
        }
    }
    
    /**
     * A tile's sign matters only to the isOpen checks, where negative blocks movement. Either sign
     * draws tileImages[|value|] at (16 * col + mapX, 16 * row + mapY), and 0 draws nothing. Any
     * exception is printed and the cell is skipped.
     */
    private void drawTile(final Graphics graphics, final int col, final int row) {
        try {
            if (this.map.tiles[col][row] > 0) {
                graphics.drawImage(this.tileImages[this.map.tiles[col][row]], 16 * col + this.map.mapX, 16 * row + this.map.mapY, 0);
            }
            else if (this.map.tiles[col][row] < 0) {
                graphics.drawImage(this.tileImages[-this.map.tiles[col][row]], 16 * col + this.map.mapX, 16 * row + this.map.mapY, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws the face first, then the body, then the end-of-level overlays. The face depends on
     * life: life 1 uses faceImages 6 to 8 and life 2 uses 3 to 5. While flying (state 1) it cycles
     * with frameCount % 3, and while standing it holds the first frame of its set, placed at (x +
     * 3, y - 7).
     */
    private void drawPlayer(final Graphics graphics) {
        switch (this.player.life) {
            case 1: {
                if (this.player.state == 1) {
                    graphics.drawImage(this.faceImages[6 + this.frameCount % 3], this.player.x + 3, this.player.y - 7, 0);
                    break;
                }
                if (this.player.state == 0) {
                    graphics.drawImage(this.faceImages[6], this.player.x + 3, this.player.y - 7, 0);
                    break;
                }
                break;
            }
            case 2: {
                if (this.player.state == 1) {
                    graphics.drawImage(this.faceImages[3 + this.frameCount % 3], this.player.x + 3, this.player.y - 7, 0);
                    break;
                }
                if (this.player.state == 0) {
                    graphics.drawImage(this.faceImages[3], this.player.x + 3, this.player.y - 7, 0);
                    break;
                }
                break;
            }
        }
        // The body depends on state and dir. Standing: dir 1 or 6 (6 is the spawn dir) uses image
        // 0, right (2) image 2 and left (3) image 1. In states 1, 2 and 5, right uses 4 while
        // rising or level (velY <= 0) and 6 while falling, and left uses 3 and 5.
        switch (this.player.state) {
            case 0: {
                switch (this.player.dir) {
                    case 1: {
                        graphics.drawImage(this.playerImages[0], this.player.x, this.player.y, 0);
                        break;
                    }
                    case 6: {
                        graphics.drawImage(this.playerImages[0], this.player.x, this.player.y, 0);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(this.playerImages[2], this.player.x, this.player.y, 0);
                        // Wrap copy: past the left edge (x < -32) a second copy is drawn at x +
                        // 240, and past screenWidth - width one is drawn at x - 240. For example,
                        // x = -40 also draws at 200.
                        if (this.player.x < -this.offsetX) {
                            graphics.drawImage(this.playerImages[2], this.screenWidth + this.player.x, this.player.y, 0);
                            break;
                        }
                        if (this.player.x > this.screenWidth - this.player.width) {
                            graphics.drawImage(this.playerImages[2], -(this.screenWidth - this.player.x), this.player.y, 0);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        graphics.drawImage(this.playerImages[1], this.player.x, this.player.y, 0);
                        if (this.player.x < -this.offsetX) {
                            graphics.drawImage(this.playerImages[1], this.screenWidth + this.player.x, this.player.y, 0);
                            break;
                        }
                        if (this.player.x > this.screenWidth - this.player.width) {
                            graphics.drawImage(this.playerImages[1], -(this.screenWidth - this.player.x), this.player.y, 0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 5: {
                switch (this.player.dir) {
                    case 2: {
                        if (this.player.velY <= 0) {
                            graphics.drawImage(this.playerImages[4], this.player.x, this.player.y, 0);
                            if (this.player.x < -this.offsetX) {
                                graphics.drawImage(this.playerImages[4], this.screenWidth + this.player.x, this.player.y, 0);
                            }
                            else if (this.player.x > this.screenWidth - this.player.width) {
                                graphics.drawImage(this.playerImages[4], -(this.screenWidth - this.player.x), this.player.y, 0);
                            }
                        }
                        else {
                            graphics.drawImage(this.playerImages[6], this.player.x, this.player.y, 0);
                            if (this.player.x < -this.offsetX) {
                                graphics.drawImage(this.playerImages[6], this.screenWidth + this.player.x, this.player.y, 0);
                            }
                            else if (this.player.x > this.screenWidth - this.player.width) {
                                graphics.drawImage(this.playerImages[6], -(this.screenWidth - this.player.x), this.player.y, 0);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.player.velY <= 0) {
                            graphics.drawImage(this.playerImages[3], this.player.x, this.player.y, 0);
                            if (this.player.x < -this.offsetX) {
                                graphics.drawImage(this.playerImages[3], this.screenWidth + this.player.x, this.player.y, 0);
                            }
                            else if (this.player.x > this.screenWidth - this.player.width) {
                                graphics.drawImage(this.playerImages[3], -(this.screenWidth - this.player.x), this.player.y, 0);
                            }
                        }
                        else {
                            graphics.drawImage(this.playerImages[5], this.player.x, this.player.y, 0);
                            if (this.player.x < -this.offsetX) {
                                graphics.drawImage(this.playerImages[5], this.screenWidth + this.player.x, this.player.y, 0);
                            }
                            else if (this.player.x > this.screenWidth - this.player.width) {
                                graphics.drawImage(this.playerImages[5], -(this.screenWidth - this.player.x), this.player.y, 0);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // These overlays fill the whole screen, which is why drawGame draws the player last.
        if (this.player.state == 6) {
            graphics.setColor(16777215);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            graphics.setColor(16711680);
            graphics.drawString("加油吧...", this.menuWidth / 2, this.menuHeight / 2 - 10 + 3, 17);
            graphics.drawString("按5键继续", this.menuWidth / 2, this.menuHeight / 2 - 10 + 3 + 22, 17);
        }
        else if (this.player.state == 5) {
            graphics.setColor(16777215);
            graphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
            graphics.setColor(16711680);
            graphics.drawString("恭喜你!", this.menuWidth / 2, this.menuHeight / 2 - 10 + 3, 17);
            graphics.drawString("按5键继续", this.menuWidth / 2, this.menuHeight / 2 - 10 + 3 + 22, 17);
        }
    }
    
    /**
     * Draws each enemy (type 17) in the pool, laid out like drawPlayer but with enemyImages. Life
     * 0 shows faceImages[9] at y - 10. Life 1 shows faces 0 to 2, cycling while flying. No face is
     * drawn while the enemy lies down (state 4).
     */
    private void drawSprites(final Graphics graphics) {
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i].type == 17) {
                final Sprite sprite = this.sprites[i];
                if (sprite.state != 4) {
                    switch (sprite.life) {
                        case 0: {
                            graphics.drawImage(this.faceImages[9], sprite.x + 3, sprite.y - 10, 0);
                            break;
                        }
                        case 1: {
                            if (sprite.state == 1) {
                                graphics.drawImage(this.faceImages[0 + this.frameCount % 3], sprite.x + 3, sprite.y - 7, 0);
                                break;
                            }
                            if (sprite.state == 0) {
                                graphics.drawImage(this.faceImages[0], sprite.x + 3, sprite.y - 7, 0);
                                break;
                            }
                            break;
                        }
                    }
                }
                // Body: standing uses image 0, 4 or 3 by dir. States 1 and 2 use 2 or 4 facing
                // right and 1 or 3 facing left, split on velY <= 0. State 3 uses 6 facing right
                // and 5 facing left, whatever velY is.
                switch (sprite.state) {
                    case 0: {
                        switch (sprite.dir) {
                            case 1: {
                                graphics.drawImage(this.enemyImages[0], sprite.x, sprite.y, 0);
                                break;
                            }
                            case 6: {
                                graphics.drawImage(this.enemyImages[0], sprite.x, sprite.y, 0);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.enemyImages[4], sprite.x, sprite.y, 0);
                                if (sprite.x < -this.offsetX) {
                                    graphics.drawImage(this.enemyImages[4], this.screenWidth + sprite.x, sprite.y, 0);
                                    break;
                                }
                                if (sprite.x > this.screenWidth - sprite.width) {
                                    graphics.drawImage(this.enemyImages[4], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                graphics.drawImage(this.enemyImages[3], sprite.x, sprite.y, 0);
                                if (sprite.x < -this.offsetX) {
                                    graphics.drawImage(this.enemyImages[3], this.screenWidth + sprite.x, sprite.y, 0);
                                    break;
                                }
                                if (sprite.x > this.screenWidth - sprite.width) {
                                    graphics.drawImage(this.enemyImages[3], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (sprite.dir) {
                            case 2: {
                                if (sprite.velY <= 0) {
                                    graphics.drawImage(this.enemyImages[2], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[2], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[2], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                else {
                                    graphics.drawImage(this.enemyImages[4], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[4], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[4], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                if (sprite.velY <= 0) {
                                    graphics.drawImage(this.enemyImages[1], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[1], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[1], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                else {
                                    graphics.drawImage(this.enemyImages[3], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[3], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[3], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (sprite.dir) {
                            case 2: {
                                if (sprite.velY <= 0) {
                                    graphics.drawImage(this.enemyImages[2], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[2], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[2], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                else {
                                    graphics.drawImage(this.enemyImages[4], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[4], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[4], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                if (sprite.velY <= 0) {
                                    graphics.drawImage(this.enemyImages[1], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[1], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[1], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                else {
                                    graphics.drawImage(this.enemyImages[3], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[3], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[3], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (sprite.dir) {
                            case 2: {
                                if (sprite.velY <= 0) {
                                    graphics.drawImage(this.enemyImages[6], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[6], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[6], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                else {
                                    graphics.drawImage(this.enemyImages[6], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[6], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[6], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                if (sprite.velY <= 0) {
                                    graphics.drawImage(this.enemyImages[5], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[5], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[5], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                else {
                                    graphics.drawImage(this.enemyImages[5], sprite.x, sprite.y, 0);
                                    if (sprite.x < -this.offsetX) {
                                        graphics.drawImage(this.enemyImages[5], this.screenWidth + sprite.x, sprite.y, 0);
                                    }
                                    else if (sprite.x > this.screenWidth - sprite.width) {
                                        graphics.drawImage(this.enemyImages[5], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (sprite.dir) {
                            case 2: {
                                // Lying down, frame 7 + timer / 20 steps through 7, 8 and 9 as
                                // timer runs 0-19, 20-39 and 40-49; updateSprites resets timer at
                                // 50.
                                graphics.drawImage(this.enemyImages[7 + sprite.timer / 20], sprite.x, sprite.y, 0);
                                if (sprite.x < -this.offsetX) {
                                    graphics.drawImage(this.enemyImages[7 + sprite.timer / 20], this.screenWidth + sprite.x, sprite.y, 0);
                                    break;
                                }
                                if (sprite.x > this.screenWidth - sprite.width) {
                                    graphics.drawImage(this.enemyImages[7], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                graphics.drawImage(this.enemyImages[7 + sprite.timer / 20], sprite.x, sprite.y, 0);
                                if (sprite.x < -this.offsetX) {
                                    graphics.drawImage(this.enemyImages[7 + sprite.timer / 20], this.screenWidth + sprite.x, sprite.y, 0);
                                    break;
                                }
                                if (sprite.x > this.screenWidth - sprite.width) {
                                    graphics.drawImage(this.enemyImages[7 + sprite.timer / 20], -(this.screenWidth - sprite.x), sprite.y, 0);
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * A black strip below the logical area, y 220 to 270 translated (270 to 320 on screen). Life
     * icons sit 20 px apart from x 5, followed by the score label and five digit images 10 px
     * apart from x 123.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(-this.offsetX, this.menuHeight, this.screenWidth, this.offsetY);
        final int iconY = this.menuHeight + 20;
        for (int i = 0; i < this.lives; ++i) {
            graphics.drawImage(this.lifeIcon, 5 + i * 20, iconY, 0);
        }
        graphics.drawImage(this.scoreLabel, this.menuWidth / 2 + 15, iconY, 17);
        // Digits run from ten-thousands down, each taken by division and % 10. 1234 shows 0 1 2 3
        // 4, and 123456 shows only its last five digits, 23456.
        graphics.drawImage(this.digitImages[this.score / 10000 % 10], this.menuWidth / 2 + 35, iconY, 0);
        graphics.drawImage(this.digitImages[this.score / 1000 % 10], this.menuWidth / 2 + 45, iconY, 0);
        graphics.drawImage(this.digitImages[this.score / 100 % 10], this.menuWidth / 2 + 55, iconY, 0);
        graphics.drawImage(this.digitImages[this.score / 10 % 10], this.menuWidth / 2 + 65, iconY, 0);
        graphics.drawImage(this.digitImages[this.score % 10], this.menuWidth / 2 + 75, iconY, 0);
    }
    
    /**
     * Per-frame logic, run after paint. A pause short-circuits everything; otherwise it branches
     * on screenState, mirroring paint.
     */
    private void updateState() {
        if (this.paused) {
            // Back ends the pause and forces the playfield view, so a game paused on the pause
            // list resumes straight into play.
            if (this.backPressed) {
                this.backPressed = false;
                this.paused = false;
                this.menuListMode = false;
                // hideNotify stopped the music; it restarts as track 0 except during the intro
                // screens (-1, -2, -99).
                if (this.screenState != -1 && this.screenState != -2 && this.screenState != -99 && this.soundOn) {
                    this.playMusic(0, true);
                }
            }
            return;
        }
        if (this.screenState == 0) {
            this.updateMenuSelect();
        }
        else if (this.screenState == -5) {
            // Return-to-menu confirmation: select (left soft key or 5) closes the open game by
            // clearing inGame, and back resumes play.
            if (this.leftSoftPressed || this.selectPressed) {
                this.selectPressed = false;
                this.leftSoftPressed = false;
                this.inGame = false;
                this.screenState = 0;
            }
            else if (this.backPressed) {
                this.backPressed = false;
                this.screenState = 4;
            }
        }
        else if (this.screenState == -4) {
            // Exit screen: select asks the platform to open the portal address, and the finally
            // block ends the MIDlet whether or not the request succeeds. Back stops the music and
            // clears running, so run ends the MIDlet after this pass.
            if (this.leftSoftPressed || this.selectPressed) {
                this.selectPressed = false;
                this.leftSoftPressed = false;
                try {
                    ElfForever.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
                }
                catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                finally {
                    ElfForever.instance.notifyDestroyed();
                }
            }
            else if (this.backPressed) {
                this.backPressed = false;
                if (this.soundOn) {
                    this.stopMusic();
                }
                this.running = false;
            }
        }
        else if (this.screenState == -3) {
            // Quit confirmation from the title: select goes to the exit screen and back goes to
            // the title.
            if (this.leftSoftPressed || this.selectPressed) {
                this.selectPressed = false;
                this.leftSoftPressed = false;
                this.screenState = -4;
            }
            else if (this.backPressed) {
                this.backPressed = false;
                this.screenState = 0;
            }
        }
        else if (this.screenState == 1) {
            this.updateSettings();
        }
        else if (this.screenState == 2) {
            this.updateHelp();
        }
        else if (this.screenState == 3) {
            this.updateInfo();
        }
        else if (this.screenState == 4) {
            this.updateGame();
        }
        else if (this.screenState == -99) {
            this.updateSoundPrompt();
        }
        else if (this.screenState == -1) {
            this.updateSplash();
        }
        else if (this.screenState == 5) {
            // loadLevel runs on each frame of state 5 until its loadTimer handshake moves to play.
            this.loadLevel();
        }
        else if (this.screenState == 6) {
            // nothing to update in this state
        }
        else if (this.screenState == 200) {
            this.updateStory();
        }
        else if (this.screenState == 201) {
            this.updateRanking();
        }
    }
    
    /**
     * Resets a new game to level 1 with 3 lives and score 0, builds a fresh pool of 50 sprites and
     * spawns level 1's objects. updateSprites and the drawing code need this pool, which first
     * exists here. Callers then enter state 5, where loadLevel clears the pool and respawns from a
     * new map.
     */
    private void startGame() {
        this.level = 1;
        this.lives = 3;
        this.loadTimer = 0;
        this.extraCounter = 0;
        this.score = 0;
        this.sprites = new Sprite[50];
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new Sprite();
        }
        this.map = new TileMap(String.valueOf(this.level) + ".map");
        this.clearSprites();
        this.loadMapObjects();
    }
    
    /**
     * Title menu input; select (left soft key or 5) acts on menuCursor. In a game: 0 resumes, 1
     * starts over, 2 help, 3 info, 4 settings, 5 ranking, 6 quit confirmation. Otherwise: 0 new
     * game, 1 help, 2 info, 3 settings, 4 ranking, 5 opens the portal address and exits, 6 quit
     * confirmation.
     */
    private void updateMenuSelect() {
        if (this.leftSoftPressed || this.selectPressed) {
            this.leftSoftPressed = false;
            this.selectPressed = false;
            if (this.inGame) {
                this.menuListMode = false;
                switch (this.menuCursor) {
                    case 0: {
                        this.screenState = 4;
                        break;
                    }
                    case 1: {
                        this.startGame();
                        this.screenState = 5;
                        this.menuListMode = false;
                        break;
                    }
                    case 2: {
                        this.screenState = 2;
                        break;
                    }
                    case 3: {
                        this.screenState = 3;
                        break;
                    }
                    case 4: {
                        this.screenState = 1;
                        break;
                    }
                    case 5: {
                        this.screenState = 201;
                        break;
                    }
                    case 6: {
                        this.screenState = -3;
                        break;
                    }
                }
            }
            else {
                switch (this.menuCursor) {
                    case 0: {
                        this.startGame();
                        this.screenState = 5;
                        this.menuListMode = false;
                        break;
                    }
                    case 1: {
                        this.screenState = 2;
                        break;
                    }
                    case 2: {
                        this.screenState = 3;
                        break;
                    }
                    case 3: {
                        this.screenState = 1;
                        break;
                    }
                    case 4: {
                        this.screenState = 201;
                        break;
                    }
                    case 5: {
                        try {
                            ElfForever.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
                        }
                        catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        finally {
                            ElfForever.instance.notifyDestroyed();
                        }
                        break;
                    }
                    case 6: {
                        this.screenState = -3;
                        break;
                    }
                }
            }
        }
        else if (this.leftPressed) {
            this.leftPressed = false;
            if (this.inGame) {
                --this.menuCursor;
                // Wraps over seven entries: 0 minus one gives (-1 + 7) % 7 = 6, and 6 plus one
                // gives 0. Both branches do the same thing.
                this.menuCursor = (this.menuCursor + 7) % 7;
            }
            else {
                --this.menuCursor;
                this.menuCursor = (this.menuCursor + 7) % 7;
            }
        }
        else if (this.rightPressed) {
            this.rightPressed = false;
            ++this.menuCursor;
            this.menuCursor = (this.menuCursor + 7) % 7;
        }
    }
    
    /**
     * Select flips soundOn and then starts track 0 or stops the music to match. Back returns to
     * play if a game is open, otherwise to the title.
     */
    private void updateSettings() {
        if (this.leftSoftPressed || this.selectPressed) {
            this.leftSoftPressed = false;
            this.selectPressed = false;
            this.soundOn = !this.soundOn;
            if (this.soundOn) {
                this.playMusic(0, true);
            }
            else {
                this.stopMusic();
            }
        }
        else if (this.backPressed) {
            this.backPressed = false;
            if (this.inGame) {
                this.screenState = 4;
            }
            else {
                this.screenState = 0;
            }
        }
    }
    
    /**
     * Back resets the help page and returns to play or the title, depending on inGame; the left
     * soft key turns the page.
     */
    private void updateHelp() {
        if (this.backPressed) {
            this.backPressed = false;
            GameCanvas.showControls = false;
            if (this.inGame) {
                this.screenState = 4;
            }
            else {
                this.screenState = 0;
            }
        }
        else if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            GameCanvas.showControls = !GameCanvas.showControls;
        }
    }
    
    /**
     * Back returns to the title; the info screen is reached only from the title menu.
     */
    private void updateInfo() {
        if (this.backPressed) {
            this.backPressed = false;
            this.screenState = 0;
        }
    }
    
    /**
     * Back returns to the title and also resets the help page.
     */
    private void updateRanking() {
        if (this.backPressed) {
            this.backPressed = false;
            GameCanvas.showControls = false;
            this.screenState = 0;
        }
    }
    
    /**
     * The right soft key declines sound. The left soft key accepts it and plays track 3 once (loop
     * false) during the logo. Either way the logo sequence follows, and when it ends, paint
     * switches to the looping title track if sound is on.
     */
    private void updateSoundPrompt() {
        if (this.backPressed) {
            this.backPressed = false;
            this.soundOn = false;
            this.screenState = -2;
        }
        else if (this.leftSoftPressed) {
            this.leftSoftPressed = false;
            this.soundOn = true;
            this.playMusic(3, false);
            this.screenState = -2;
        }
    }
    
    /**
     * At frame 40, after one blank frame, moves to the sound prompt.
     */
    private void updateSplash() {
        if (this.frameCount >= 40) {
            this.screenState = -99;
        }
    }
    
    /**
     * Back toggles the pause list and marks a game as open (inGame), which the title menu uses for
     * its resume mapping.
     */
    private void updateGame() {
        if (this.backPressed) {
            this.backPressed = false;
            this.inGame = true;
            this.menuListMode = !this.menuListMode;
        }
        // Pause list: up and down wrap over the four items (0 up gives 3, 3 down gives 0), and
        // select acts on the item. The leftSoft and back branches only clear their flags.
        if (this.menuListMode) {
            if (this.leftSoftPressed) {
                this.leftSoftPressed = false;
            }
            else if (this.backPressed) {
                this.backPressed = false;
            }
            else if (this.upPressed) {
                this.upPressed = false;
                --this.menuSelection;
                if (this.menuSelection < 0) {
                    this.menuSelection = this.menuItems.length - 1;
                }
            }
            else if (this.downPressed) {
                this.downPressed = false;
                ++this.menuSelection;
                if (this.menuSelection > this.menuItems.length - 1) {
                    this.menuSelection = 0;
                }
            }
            else if (this.selectPressed) {
                this.selectPressed = false;
                switch (this.menuSelection) {
                    case 0: {
                        this.menuListMode = !this.menuListMode;
                        break;
                    }
                    case 1: {
                        this.screenState = 2;
                        break;
                    }
                    case 2: {
                        this.screenState = 1;
                        break;
                    }
                    case 3: {
                        this.screenState = -5;
                        break;
                    }
                }
            }
        }
        else if (this.frameCount % 2 == 0) {
            this.updatePlayer();
            this.updateSprites();
        }
    }
    
    /**
     * One physics step for the player. It moves by the current velocity where tiles allow, reads
     * input by state, applies gravity and drag, then checks for a fall off the bottom. States 5
     * and 6 (level won, life lost) skip the move and only wait for select.
     */
    private void updatePlayer() {
        if (this.player.state != 5 && this.player.state != 6) {
            if (this.player.velX < 0) {
                if (this.isOpenLeft(this.player)) {
                    this.player.x += this.player.velX;
                    // Wraps across the screen: fully past the left edge (x < -14 - 32 = -46) the
                    // player reappears at 176 - 14 + 32 = 194, and past 176 + 32 = 208 it
                    // reappears at -32.
                    if (this.player.x < -this.player.width - this.offsetX) {
                        this.player.x = this.menuWidth - this.player.width + this.offsetX;
                    }
                    else if (this.player.x > this.menuWidth + this.offsetX) {
                        this.player.x = -this.offsetX;
                    }
                }
            }
            else if (this.player.velX > 0 && this.isOpenRight(this.player)) {
                this.player.x += this.player.velX;
                if (this.player.x < -this.player.width - this.offsetX) {
                    this.player.x = this.menuWidth - this.player.width + this.offsetX;
                }
                else if (this.player.x > this.menuWidth + this.offsetX) {
                    this.player.x = -this.offsetX;
                }
            }
            if (this.player.velY < 0) {
                if (this.isOpenAbove(this.player)) {
                    this.player.y += this.player.velY;
                    // Stops at the top of the logical area.
                    if (this.player.y <= 0) {
                        this.player.y = 0;
                    }
                }
            }
            else if (this.player.velY > 0) {
                // In state 2 the player falls whatever the tiles. Otherwise a solid tile below
                // (false from isOpenBelow) lands it in state 0.
                if (this.player.state != 2) {
                    if (!this.isOpenBelow(this.player)) {
                        this.player.state = 0;
                    }
                    else {
                        this.player.state = 1;
                        this.player.y += this.player.velY;
                    }
                }
                else {
                    this.player.y += this.player.velY;
                }
            }
        }
        // Standing: up takes off into state 1 with velY one lower, capped at -3. Otherwise, unless
        // down is held, left or right sets velX to -3 or 3 and faces that way, and no direction
        // key sets velX to 0.
        if (this.player.state == 0) {
            if (this.upPressed) {
                this.player.state = 1;
                --this.player.velY;
                if (this.player.velY <= -3) {
                    this.player.velY = -3;
                }
            }
            else if (!this.downPressed) {
                if (this.leftPressed) {
                    this.player.dir = 3;
                    this.player.velX = -3;
                }
                else if (this.rightPressed) {
                    this.player.dir = 2;
                    this.player.velX = 3;
                }
                else if (!this.rightPressed) {
                    this.player.velX = 0;
                }
                else if (!this.leftPressed) {
                    this.player.velX = 0;
                }
            }
        }
        else if (this.player.state == 1) {
            // Flying: one key acts per step, checked in the order up, down, left, right, and each
            // changes a velocity by 1 within -3 to 3. Up also turns a player still facing the
            // spawn dir (1 or 6) to the left.
            if (this.upPressed) {
                --this.player.velY;
                if (this.player.dir == 1 || this.player.dir == 6) {
                    this.player.dir = 3;
                }
                if (this.player.velY <= -3) {
                    this.player.velY = -3;
                }
            }
            else if (this.downPressed) {
                ++this.player.velY;
                if (this.player.velY >= 3) {
                    this.player.velY = 3;
                }
            }
            else if (this.leftPressed) {
                this.player.dir = 3;
                --this.player.velX;
                if (this.player.velX <= -3) {
                    this.player.velX = -3;
                }
            }
            else if (this.rightPressed) {
                this.player.dir = 2;
                ++this.player.velX;
                if (this.player.velX >= 3) {
                    this.player.velX = 3;
                }
            }
        }
        else if (this.player.state == 2) {
            // Falling after the last hit: no sideways motion and velY 4, although the gravity
            // block below can clamp it to 3 on the same step.
            this.player.velX = 0;
            this.player.velY = 4;
        }
        else if (this.player.state == 5) {
            // Level won: select advances one level with a bonus of 50 times the new level
            // (clearing level 3 adds 200) and reloads through state 5. At level 20 the game ends
            // instead and the score is filed.
            if (this.selectPressed) {
                this.selectPressed = false;
                this.loadTimer = 0;
                if (this.level < 20) {
                    ++this.level;
                    this.score += this.level * 50;
                    this.screenState = 5;
                }
                else {
                    this.screenState = 0;
                    this.inGame = false;
                    this.menuCursor = 0;
                    this.addScore();
                }
            }
        }
        else if (this.player.state == 6 && this.selectPressed) {
            this.selectPressed = false;
            if (this.lives > 1) {
                --this.lives;
                this.loadTimer = 0;
                this.screenState = 5;
            }
            else {
                this.screenState = 0;
                this.inGame = false;
                this.menuCursor = 0;
                this.addScore();
            }
        }
        // Gravity and drag. updatePlayer runs on even frames, so frameCount % 6 == 0 holds on
        // every third call (velY + 1, up to 3) and % 12 == 0 on every sixth (velX moves one step
        // toward 0).
        if (this.frameCount % 6 == 0) {
            ++this.player.velY;
            if (this.player.velY >= 3) {
                this.player.velY = 3;
            }
            if (this.frameCount % 12 == 0) {
                if (this.player.velX > 0) {
                    --this.player.velX;
                }
                else if (this.player.velX < 0) {
                    ++this.player.velX;
                }
            }
        }
        // Below y 190 the player has fallen out of the level and loses a life.
        if (this.player.y > 190) {
            this.player.state = 6;
        }
    }
    
    /**
     * One step for each enemy: move it, steer it toward a random target and resolve contact with
     * the player. It counts live enemies as it goes, and when none are left the level is won
     * (state 5). Nothing runs while the player is in state 5 or 6.
     */
    private void updateSprites() {
        if (this.player.state == 5 || this.player.state == 6) {
            return;
        }
        int aliveCount = 0;
        for (int i = 0; i < this.sprites.length; ++i) {
            final Sprite sprite;
            if ((sprite = this.sprites[i]).type == 17) {
                ++aliveCount;
                // States 0, 1 and 2 move with tile checks and the same wraparound as the player.
                if (sprite.state == 1 || sprite.state == 0 || sprite.state == 2) {
                    if (sprite.velX < 0) {
                        if (this.isOpenLeft(sprite)) {
                            sprite.x += sprite.velX;
                            if (sprite.x < -sprite.width - this.offsetX) {
                                sprite.x = this.menuWidth - sprite.width + this.offsetX;
                            }
                            else if (sprite.x > this.menuWidth + this.offsetX) {
                                sprite.x = -this.offsetX;
                            }
                        }
                    }
                    else if (sprite.velX > 0 && this.isOpenRight(sprite)) {
                        sprite.x += sprite.velX;
                        if (sprite.x < -sprite.width - this.offsetX) {
                            sprite.x = this.menuWidth - sprite.width + this.offsetX;
                        }
                        else if (sprite.x > this.menuWidth + this.offsetX) {
                            sprite.x = -this.offsetX;
                        }
                    }
                    if (sprite.velY < 0) {
                        if (this.isOpenAbove(sprite)) {
                            sprite.y += sprite.velY;
                            if (sprite.y <= 0) {
                                sprite.y = 0;
                            }
                        }
                    }
                    else if (sprite.velY > 0) {
                        // Moving down: with the cell below open, a flying enemy stays in state 1
                        // and a state-2 enemy stays in 2. When the cell below is blocked, a flying
                        // enemy lands (state 0) and a falling one lies down (state 4).
                        if (this.isOpenBelow(sprite)) {
                            if (sprite.state != 2) {
                                sprite.state = 1;
                            }
                            sprite.y += sprite.velY;
                        }
                        else if (sprite.state == 1) {
                            sprite.state = 0;
                        }
                        else if (sprite.state == 2) {
                            sprite.state = 4;
                        }
                    }
                }
                else if (sprite.state == 3) {
                    // State 3 drops without tile checks until it passes y 190 and is freed.
                    sprite.y += sprite.velY;
                }
                // Standing: if the target is higher (smaller y) the enemy takes off with velY one
                // lower, capped at -2, and it walks toward targetX at 2 px.
                if (sprite.state == 0) {
                    if (sprite.y > sprite.targetY) {
                        sprite.state = 1;
                        --sprite.velY;
                        if (sprite.velY <= -2) {
                            sprite.velY = -2;
                        }
                    }
                    if (sprite.x > sprite.targetX) {
                        sprite.dir = 3;
                        sprite.velX = -2;
                    }
                    else if (sprite.x < sprite.targetX) {
                        sprite.dir = 2;
                        sprite.velX = 2;
                    }
                }
                else if (sprite.state == 1) {
                    // Flying: velY and velX move one step per update toward the target, within -2
                    // to 2.
                    if (sprite.y > sprite.targetY) {
                        --sprite.velY;
                        if (sprite.dir == 1 || sprite.dir == 6) {
                            sprite.dir = 3;
                        }
                        if (sprite.velY <= -2) {
                            sprite.velY = -2;
                        }
                    }
                    else if (sprite.y < sprite.targetY) {
                        ++sprite.velY;
                        if (sprite.velY >= 2) {
                            sprite.velY = 2;
                        }
                    }
                    if (sprite.x > sprite.targetX) {
                        sprite.dir = 3;
                        --sprite.velX;
                        if (sprite.velX <= -2) {
                            sprite.velX = -2;
                        }
                    }
                    else if (sprite.x < sprite.targetX) {
                        sprite.dir = 2;
                        ++sprite.velX;
                        if (sprite.velX >= 2) {
                            sprite.velX = 2;
                        }
                    }
                }
                else if (sprite.state == 2) {
                    // Falling after a stomp: velX swings by 1 each step and dir flips at 4 and -4,
                    // so the enemy weaves between -4 and 4 while velY is 3.
                    if (sprite.dir == 2) {
                        --sprite.velX;
                    }
                    else if (sprite.dir == 3) {
                        ++sprite.velX;
                    }
                    if (sprite.velX >= 4) {
                        sprite.dir = 2;
                    }
                    else if (sprite.velX <= -4) {
                        sprite.dir = 3;
                    }
                    sprite.velY = 3;
                }
                else if (sprite.state == 3) {
                    sprite.velY = 5;
                }
                else if (sprite.state == 4 && ++sprite.timer >= 50) {
                    sprite.timer = 0;
                    sprite.life = 1;
                    sprite.state = 0;
                    this.randomizeSprite(sprite);
                }
                // A new target is picked once the enemy is within 5 px of it on either axis, so
                // enemies keep wandering.
                if (Math.abs(sprite.targetX - sprite.x) <= 5 || Math.abs(sprite.targetY - sprite.y) <= 5) {
                    this.randomizeSprite(sprite);
                }
                // There is no contact while the player falls (state 2). On touching an enemy that
                // is not already dropping (state 3), a lying enemy (state 4) is kicked off for 50
                // points, and then collisionSide decides who is hurt.
                if (this.player.state != 2) {
                    if (collides(this.player, sprite) && sprite.state != 3) {
                        if (sprite.state == 4) {
                            sprite.state = 3;
                            this.score += 50;
                        }
                        switch (collisionSide(this.player, sprite)) {
                            // Player hit from above: life 2 drops to 1, and at 0 the player starts
                            // falling (state 2).
                            case 1: {
                                --this.player.life;
                                if (this.player.life == 0) {
                                    this.player.state = 2;
                                    break;
                                }
                                if (this.player.life == -1) {
                                    this.player.state = 3;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // Player on top: the enemy loses a life. Going from 1 to 0 makes
                                // it fall (state 2) for 10 points, and from 0 to -1 drops it
                                // (state 3) for 50.
                                --sprite.life;
                                if (sprite.life == 0) {
                                    sprite.state = 2;
                                    this.score += 10;
                                    break;
                                }
                                if (sprite.life == -1) {
                                    sprite.state = 3;
                                    this.score += 50;
                                    break;
                                }
                                break;
                            }
                        }
                        // Bounce: the player's velocities are reversed and applied once, and the
                        // enemy stops and picks a new target.
                        this.player.velX = -this.player.velX;
                        this.player.x += this.player.velX;
                        this.player.velY = -this.player.velY;
                        this.player.y += this.player.velY;
                        sprite.velX = 0;
                        sprite.velY = 0;
                        this.randomizeSprite(sprite);
                    }
                }
                // Below y 190 the enemy is freed (type 0), so later steps stop counting it.
                if (sprite.y > 190) {
                    sprite.type = 0;
                }
            }
        }
        // No enemy left means the level is won, and the next paint shows the win overlay.
        if (aliveCount == 0) {
            this.player.state = 5;
        }
    }
    
    /**
     * Runs on each frame of state 5. With loadTimer below 100 it loads the level and sets 100, and
     * the next call enters play, so the banner is painted twice around the load.
     */
    private void loadLevel() {
        if (this.loadTimer >= 100) {
            this.screenState = 4;
            return;
        }
        // Level 1 creates the image arrays again and loads all sprite, tile and HUD art; later
        // levels reuse them.
        if (this.level == 1) {
            this.playerImages = new Image[7];
            this.tileImages = new Image[17];
            this.faceImages = new Image[10];
            this.enemyImages = new Image[10];
            this.digitImages = new Image[10];
            this.loadImageSets();
        }
        this.map = new TileMap(String.valueOf(this.level) + ".map");
        try {
            // One background per five levels: level / 5 + 1 gives b1 for levels 1 to 4, b2 for 5
            // to 9 and so on up to b5 for level 20.
            this.backgroundImage = Image.createImage("/b" + (this.level / 5 + 1) + ".png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // The new map has a fresh object layer. Clearing first frees every slot, player included,
        // before respawning.
        this.clearSprites();
        this.loadMapObjects();
        this.loadTimer = 100;
    }
    
    /**
     * After the scroll, select continues: with no lives left it ends the game and files the score,
     * otherwise it returns to play. scrollImage is dropped either way.
     */
    private void updateStory() {
        if (!this.scrolling && this.selectPressed) {
            this.selectPressed = false;
            if (this.lives <= 0) {
                this.inGame = false;
                this.addScore();
                this.screenState = 0;
                this.scrollImage = null;
            }
            else {
                this.screenState = 4;
                this.scrollImage = null;
                this.continueImage = null;
            }
        }
    }
    
    /**
     * Resources by index: tiles d1 to d16 go into slots 1 to 16, player r1 to r7, faces q1 to q10,
     * enemies r12 to r21 and digits n0 to n9. The first failure stops loading and leaves the later
     * slots null.
     */
    private void loadImageSets() {
        try {
            for (int i = 0; i < 16; ++i) {
                this.tileImages[i + 1] = Image.createImage("/d" + (i + 1) + ".png");
            }
            for (int j = 0; j < 7; ++j) {
                this.playerImages[j] = Image.createImage("/r" + (j + 1) + ".png");
            }
            for (int k = 0; k < 10; ++k) {
                this.faceImages[k] = Image.createImage("/q" + (k + 1) + ".png");
            }
            for (int l = 0; l < 10; ++l) {
                this.enemyImages[l] = Image.createImage("/r" + (l + 12) + ".png");
            }
            this.lifeIcon = Image.createImage("/x01.png");
            this.scoreLabel = Image.createImage("/score.png");
            for (int n = 0; n < 10; ++n) {
                this.digitImages[n] = Image.createImage("/n" + n + ".png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Folds a random int into a target inside the area, with x in 0 to 176 and y in 0 to 180. An
     * out-of-range value takes abs and then modulo: -500 becomes 500 % 176 = 148, and a y of 1000
     * becomes 1000 % 180 = 100. Values already in range are kept.
     */
    private void randomizeSprite(final Sprite sprite) {
        sprite.targetX = this.random.nextInt();
        sprite.targetY = this.random.nextInt();
        if (sprite.targetX < 0 || sprite.targetX > this.menuWidth) {
            sprite.targetX = Math.abs(sprite.targetX);
            if (sprite.targetX > this.menuWidth) {
                sprite.targetX %= this.menuWidth;
            }
        }
        if (sprite.targetY < 0 || sprite.targetY > 180) {
            sprite.targetY = Math.abs(sprite.targetY);
            if (sprite.targetY > 180) {
                sprite.targetY %= 180;
            }
        }
    }
    
    // Spawns the player (18) and enemies (17) from the object layer of the map
    private void loadMapObjects() {
        for (int i = 0; i < this.map.rows; ++i) {
            for (int j = 0; j < this.map.cols; ++j) {
                // Each consumed object cell is zeroed, so one TileMap never spawns the same object
                // twice; loadLevel builds a new TileMap before calling this.
                if (this.map.objects[j][i] == 18) {
                    this.map.objects[j][i] = 0;
                    this.player = this.allocSprite();
                    if (this.player != null) {
                        this.player.type = 18;
                        this.player.width = 14;
                        this.player.height = 20;
                        this.player.x = j * 16;
                        // The 20 px tall player is raised 4 px so its bottom lines up with the
                        // bottom of its 16 px cell.
                        this.player.y = i * 16 - 4;
                        this.player.dir = 6;
                        this.player.state = 0;
                        this.player.velX = 0;
                        this.player.velY = 0;
                        this.player.life = 2;
                    }
                }
                else if (this.map.objects[j][i] == 19) {
                    // Objects 19 and 20 are cleared without spawning anything.
                    this.map.objects[j][i] = 0;
                }
                else if (this.map.objects[j][i] == 17) {
                    this.map.objects[j][i] = 0;
                    final Sprite enemy;
                    if ((enemy = this.allocSprite()) != null) {
                        enemy.type = 17;
                        enemy.width = 14;
                        enemy.height = 20;
                        enemy.x = j * 16;
                        // Enemies start at the top of their cell, so their 20 px body reaches 4 px
                        // into the cell below.
                        enemy.y = i * 16;
                        enemy.dir = 6;
                        enemy.state = 0;
                        enemy.velX = 0;
                        enemy.velY = 0;
                        this.randomizeSprite(enemy);
                        enemy.life = 1;
                    }
                }
                else if (this.map.objects[j][i] == 20) {
                    this.map.objects[j][i] = 0;
                }
            }
        }
    }
    
    /**
     * Returns the first free slot (type 0) with position, size, motion, life and timer zeroed, or
     * null when all 50 slots are in use. type stays 0 until the caller sets it, so the caller must
     * set it before the next call or the same slot comes back. targetX and targetY keep their old
     * values.
     */
    private Sprite allocSprite() {
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i].type == 0) {
                final Sprite sprite = this.sprites[i];
                sprite.x = 0;
                sprite.y = 0;
                sprite.width = 0;
                sprite.height = 0;
                sprite.dir = 0;
                sprite.state = 0;
                sprite.life = 0;
                sprite.velX = 0;
                sprite.velY = 0;
                sprite.timer = 0;
                return sprite;
            }
        }
        return null;
    }
    
    /**
     * Frees every slot and zeroes its fields. targetX and targetY are left alone, and
     * randomizeSprite sets them when an enemy spawns.
     */
    private void clearSprites() {
        for (int i = 0; i < this.sprites.length; ++i) {
            final Sprite sprite = this.sprites[i];
            sprite.type = 0;
            sprite.x = 0;
            sprite.y = 0;
            sprite.width = 0;
            sprite.height = 0;
            sprite.dir = 0;
            sprite.state = 0;
            sprite.life = 0;
            sprite.velX = 0;
            sprite.velY = 0;
            sprite.timer = 0;
        }
    }
    
    /**
     * Axis-aligned overlap with strict comparisons, so boxes that only touch do not collide: x 0
     * with width 14 against x 14 gives 14 > 14, which is false.
     */
    private static boolean collides(final Sprite first, final Sprite second) {
        return first.x + first.width > second.x && first.x < second.x + second.width && first.y + first.height > second.y && first.y < second.y + second.height;
    }
    
    // 1: the first sprite is hit from above, 2: the first sprite lands on the second, 0: neither
    private static int collisionSide(final Sprite first, final Sprite second) {
        // Case 1 takes the first sprite as 14 px wide. It needs the first sprite lower than the
        // second (first.y > second.y), with its top less than 9 px below the second's bottom.
        if (first.x + 14 > second.x && first.x < second.x + second.width && first.y > second.y && first.y - 9 < second.y + second.height) {
            return 1;
        }
        // Case 2 takes the second sprite as 14 px wide and needs the first one higher (first.y <
        // second.y) and overlapping. Equal y values fit neither case and give 0, and updateSprites
        // then bounces the player without damage.
        if (first.x + first.width > second.x && first.x < second.x + 14 && first.y + first.height > second.y && first.y < second.y) {
            return 2;
        }
        return 0;
    }
    
    // Tile checks: a negative tile value stops the move, any other lets it through
    private boolean isOpenAbove(final Sprite sprite) {
        // x is clamped to 0 to 176 - width so the probe column stays on the map while a sprite
        // wraps off screen.
        int clampedX = sprite.x;
        if (sprite.x < 0) {
            clampedX = 0;
        }
        if (sprite.x > this.menuWidth - sprite.width) {
            clampedX = this.menuWidth - sprite.width;
        }
        // Probes the next position. row is the cell of the feet after the move and row - 1 the
        // cell above it: y 40, height 20, velY -3 gives 57 / 16 = 3, which tests row 2. col comes
        // from the body's center x.
        int row = (sprite.y + sprite.height + sprite.velY) / 16;
        int col = (clampedX + sprite.width / 2 + sprite.velX) / 16;
        // At the top the probe wraps to the bottom row, and past the last column it wraps to
        // column 0.
        if (row - 1 < 0) {
            row = this.map.rows;
        }
        if (col > this.map.cols - 1) {
            col = 0;
        }
        return this.map.tiles[col][row - 1] >= 0;
    }
    
    private boolean isOpenBelow(final Sprite sprite) {
        int clampedX = sprite.x;
        if (sprite.x < 0) {
            clampedX = 0;
        }
        if (sprite.x > this.menuWidth - sprite.width) {
            clampedX = this.menuWidth - sprite.width;
        }
        // row is the cell of the top after the move and row + 1 the cell below: y 40, velY 3 gives
        // 43 / 16 = 2, which tests row 3, where the feet of a 20 px body sit (bottom at 63).
        int row = (sprite.y + sprite.velY) / 16;
        int col = (clampedX + sprite.width / 2 + sprite.velX) / 16;
        // Past the bottom the probe wraps to row 1, and past the last column to column 0.
        if (row + 1 > this.map.rows - 1) {
            row = 0;
        }
        if (col > this.map.cols - 1) {
            col = 0;
        }
        return this.map.tiles[col][row + 1] >= 0;
    }
    
    private boolean isOpenLeft(final Sprite sprite) {
        int clampedX = sprite.x;
        if (sprite.x < 0) {
            clampedX = 0;
        }
        if (sprite.x > this.menuWidth - sprite.width) {
            clampedX = this.menuWidth - sprite.width;
        }
        // Uses the row of the vertical center. col is the cell of the left edge after the move and
        // col - 1 the cell to its left: x 20, velX -3 gives 17 / 16 = 1, which tests column 0. At
        // column 0 it tests the last column, matching the horizontal wrap.
        final int row = (sprite.y + sprite.height / 2 + sprite.velY) / 16;
        int col;
        if ((col = (clampedX + sprite.velX) / 16) - 1 < 0) {
            col = this.map.cols;
        }
        return this.map.tiles[col - 1][row] >= 0;
    }
    
    private boolean isOpenRight(final Sprite sprite) {
        int clampedX = sprite.x;
        if (sprite.x < 0) {
            clampedX = 0;
        }
        if (sprite.x > this.menuWidth - sprite.width) {
            clampedX = this.menuWidth - sprite.width;
        }
        // Uses the row of the vertical center. col is the cell of the right edge after the move
        // and col + 1 the cell after it: x 100, width 14, velX 3 gives 117 / 16 = 7, which tests
        // column 8. Near the last column it tests column 1.
        final int row = (sprite.y + sprite.height / 2 + sprite.velY) / 16;
        int col;
        if ((col = (clampedX + sprite.width + sprite.velX) / 16) + 1 > this.map.cols - 1) {
            col = 0;
        }
        return this.map.tiles[col + 1][row] >= 0;
    }
    
    /**
     * Flags stay set until update code consumes them or the key is released. The soft keys -6 and
     * -7 return before the switch. The number keys 2, 8, 4, 6 and 5 are paired with the negative
     * navigation codes.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        if (keyCode == -6) {
            this.leftSoftPressed = true;
            return;
        }
        if (keyCode == -7) {
            this.backPressed = true;
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM2: case -1:
                this.upPressed = true;
                break;
            case Canvas.KEY_NUM8: case -2:
                this.downPressed = true;
                break;
            case Canvas.KEY_NUM4: case -3:
                this.leftPressed = true;
                break;
            case Canvas.KEY_NUM6: case -4:
                this.rightPressed = true;
                break;
            case Canvas.KEY_NUM5: case -5:
                this.selectPressed = true;
                break;
            default:
                break;
        }
    }
    
    /**
     * Clears the flag of the released key so a held direction stops steering. The soft keys also
     * reach the switch after their own checks and fall to its default.
     */
    @Override
    public final void keyReleased(final int keyCode) {
        if (keyCode == -6) {
            this.leftSoftPressed = false;
        }
        else if (keyCode == -7) {
            this.backPressed = false;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM2: case -1:
                this.upPressed = false;
                break;
            case Canvas.KEY_NUM8: case -2:
                this.downPressed = false;
                break;
            case Canvas.KEY_NUM4: case -3:
                this.leftPressed = false;
                break;
            case Canvas.KEY_NUM6: case -4:
                this.rightPressed = false;
                break;
            case Canvas.KEY_NUM5: case -5:
                this.selectPressed = false;
                break;
            default:
                break;
        }
    }
    
    /**
     * When the canvas is hidden, the music stops, every input flag is cleared so no key stays
     * stuck down, and the game pauses; only back, in updateState, resumes it.
     */
    @Override
    public final void hideNotify() {
        if (this.soundOn) {
            this.stopMusic();
        }
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.selectPressed = false;
        this.leftSoftPressed = false;
        this.backPressed = false;
        this.paused = true;
    }
    
    /**
     * Nothing resumes on show; the pause screen stays until back is pressed.
     */
    @Override
    public final void showNotify() {
    }
    
    /**
     * Swaps the music to one of four MIDI resources: tracks 0 to 2 map to /1.mid to /3.mid, and
     * track 3 to the logo sound. loop true sets a loop count of -1 (endless) and false plays once.
     * Any exception is swallowed before currentTrack is updated, so a failed track is tried again
     * on the next call.
     */
    private void playMusic(final int track, final boolean loop) {
        if (this.currentTrack != track && this.soundOn) {
            try {
                if (GameCanvas.bgmPlayer != null) {
                    // The old player is stopped and deallocated before the new one is created.
                    GameCanvas.bgmPlayer.stop();
                    GameCanvas.bgmPlayer.deallocate();
                    GameCanvas.bgmPlayer = null;
                }
                InputStream stream = null;
                switch (track) {
                    case 0: {
                        stream = this.getClass().getResourceAsStream("/1.mid");
                        break;
                    }
                    case 1: {
                        stream = this.getClass().getResourceAsStream("/2.mid");
                        break;
                    }
                    case 2: {
                        stream = this.getClass().getResourceAsStream("/3.mid");
                        break;
                    }
                    case 3: {
                        stream = this.getClass().getResourceAsStream("/logo/sound.mid");
                        break;
                    }
                }
                GameCanvas.bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                GameCanvas.bgmPlayer.prefetch();
                GameCanvas.bgmPlayer.setLoopCount(loop ? -1 : 1);
                GameCanvas.bgmPlayer.start();
                this.currentTrack = track;
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Releases the player and resets currentTrack to -1, so the next playMusic starts even the
     * same track again; without a player it does nothing.
     */
    private void stopMusic() {
        try {
            if (GameCanvas.bgmPlayer == null) {
                return;
            }
            GameCanvas.bgmPlayer.stop();
            GameCanvas.bgmPlayer.deallocate();
            GameCanvas.bgmPlayer = null;
            this.currentTrack = -1;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Opens the score store, creating it if missing; an error leaves recordStore as it was.
     */
    private void openRecord() {
        try {
            this.recordStore = RecordStore.openRecordStore("hunhun", true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Errors are ignored, including a null handle.
     */
    private void closeRecord() {
        try {
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Makes sure record 1 exists (the first run saves the five zeros), then reads five ints from
     * it. The store is closed right after the read, before parsing, and any failure leaves the
     * remaining scores as they were.
     */
    private void loadScores() {
        if (!this.hasSavedScores()) {
            this.saveScores();
        }
        this.openRecord();
        try {
            final byte[] record = this.recordStore.getRecord(1);
            this.closeRecord();
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            final DataInputStream dataIn = new DataInputStream(byteIn);
            for (int i = 0; i < this.highScores.length; ++i) {
                this.highScores[i] = dataIn.readInt();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes the five scores as 20 bytes. If the store already has records it replaces record 1;
     * otherwise it adds one, which in a new record store gets id 1.
     */
    private void saveScores() {
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(byteOut);
        // hasSavedScores opens and closes the same store, so it runs before this method opens it:
        // a platform that does not count opens would otherwise refuse the write below.
        final boolean saved = this.hasSavedScores();
        this.openRecord();
        try {
            for (int i = 0; i < this.highScores.length; ++i) {
                dataOut.writeInt(this.highScores[i]);
            }
            if (saved) {
                this.recordStore.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            }
            else {
                this.recordStore.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            }
            byteOut.close();
        }
        catch (Exception ex) {}
        finally {
            this.closeRecord();
        }
    }
    
    /**
     * Opens without creating, so a missing store throws and counts as false; any record at all
     * gives true. recordStore is left pointing at the closed store.
     */
    private boolean hasSavedScores() {
        boolean found = false;
        try {
            this.recordStore = RecordStore.openRecordStore("hunhun", false);
            if (this.recordStore.getNumRecords() > 0) {
                found = true;
            }
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            found = false;
        }
        return found;
    }
    
    /**
     * Files score into the descending table: find the first entry it beats strictly, shift the
     * rest down so the last drops off, and insert. [500, 300, 200, 100, 0] with 250 becomes [500,
     * 300, 250, 200, 100], and a tie goes below the existing entry. 10 means no slot was found;
     * the table is saved either way.
     */
    private void addScore() {
        int insertAt = 10;
        for (int i = 0; i < this.highScores.length; ++i) {
            if (this.score > this.highScores[i]) {
                insertAt = i;
                break;
            }
        }
        if (insertAt < this.highScores.length) {
            for (int j = this.highScores.length - 1; j > insertAt; --j) {
                this.highScores[j] = this.highScores[j - 1];
            }
            this.highScores[insertAt] = this.score;
        }
        this.saveScores();
    }
    
    static {
        // columnX holds the three logo column x positions. offsets and logo5Frames supply the
        // paired values in logoTable and must be set before the constructor runs.
        GameCanvas.showControls = false;
        GameCanvas.columnX = new int[] { 35, 88, 140 };
        GameCanvas.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        GameCanvas.logo5Frames = new int[] { 18, 15, -2, 0 };
        GameCanvas.exitImage = null;
    }
}

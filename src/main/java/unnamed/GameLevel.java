/*
 * Runs one level of a side-scrolling motorbike trial on a tile map. The constructor reads the
 * level's map and tile images, then queues run(), which calls updateFrame and repaint about every
 * 28 ms and re-queues itself through Display.callSerially until running turns false. Key events
 * only record the held key in pendingKey and keyHeld; updateFrame reads them to change the rider's
 * power and pose, moves the bike by fixed-point speeds against ground heights from getSurfaceY and
 * getSurfaceTilt, and detects crashes, falls and the level end. paint draws the map around the
 * rider plus each state's overlay, and also advances the fade and loading sequences, so those
 * transitions move only as the canvas repaints. When running is false, run frees the level data,
 * saves levelIndex through SaveStore and switches to the title, win or lose canvas.
 */
package unnamed;

import com.siemens.mp.game.Light;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also its own Runnable: run() is queued with callSerially, so each frame runs on
 * the display event thread between key events and paints. The fields it changes are shared with
 * keyPressed, keyReleased and paint without any locking.
 */
public class GameLevel extends Canvas implements Runnable {

    /**
     * Game states. updateFrame does physics only while the state value is below STATE_LEVEL_CLEAR
     * (4), that is in STATE_PLAYING, STATE_SETUP and STATE_CRASHED, so pause, fades, loading, game
     * over and tutorial text all freeze the bike.
     */
    private static final byte STATE_PAUSED = 5;
    private static final byte STATE_PLAYING = 1;
    private static final byte STATE_SETUP = 2;
    private static final byte STATE_CRASHED = 3;
    private static final byte STATE_LEVEL_CLEAR = 4;
    private static final byte STATE_FADE_IN = 6;
    private static final byte STATE_LOADING = 7;
    private static final byte STATE_FADE_OUT = 8;
    private static final byte STATE_COMPLETE = 9;
    private static final byte STATE_ABANDONED = 10;
    private static final byte STATE_GAME_OVER = 11;
    private static final byte STATE_TUTORIAL_TEXT = 12;
    private static final byte FINAL_LEVEL_ID = 22;
    private static final byte LAST_LEVEL_ID = 22;
    private static final byte BONUS_LEVEL_ID = 20;
    public static final byte LEAN_STEP_LIMIT = 4;
    public static final byte HAND_OFFSET = 8;
    private byte state;
    /**
     * State restored by the next key press after hideNotify paused the game; resetRun sets it to
     * STATE_FADE_IN together with state.
     */
    private byte stateBeforePause;
    public static final int KEY_SOFT_LEFT = -1;
    public static final int KEY_SOFT_RIGHT = -4;
    private static final int SPRITE_OFFSET_Y = 8;
    /**
     * Fixed-point world position of the rider sprite's origin, with y growing downward. Wheel
     * positions are these values, converted with FixedMath.toInt, plus offsets taken from the
     * Biker's current pose.
     */
    private long riderDistance;
    private long riderHeight;
    private long resetDistance;
    private long resetSpeed;
    /**
     * Fixed-point pixels moved per frame. It is recomputed from rider.power on every grounded
     * frame, decays toward zero after a crash, and the tap combo in keyPressed sets it to 150000.
     */
    private long horizontalSpeed;
    private long jumpTimer;
    /**
     * Fixed-point vertical speed added to riderHeight each frame, negative meaning upward. Ramp
     * edges set it from horizontalSpeed, and each frame the rear wheel is off its ground adds 2 *
     * GRAVITY.
     */
    private long verticalSpeed;
    private long landingGrace;
    /**
     * riderHeight at the last grounded frame; the front-wheel crash test compares the current
     * height against it and needs a drop of more than 8 px.
     */
    private long lastSafeHeight;
    private boolean airborne;
    /**
     * Wait after a crash before the run restarts; the game-over screen stays for three times this,
     * 7500 ms, before the loop stops.
     */
    public static final long RESET_DELAY_MS = 2500;
    public static final byte TILE_SIZE = 12;
    public static final byte TILE_HEIGHT = 12;
    public static final byte TUTORIAL_LEVEL_ID = 3;
    public static final byte GROUND_MARGIN = 6;
    public static final byte WHEELIE_LIMIT = 9;
    public static final byte START_LEVEL = 1;
    public static final long ZERO_TIME = FixedMath.scaleFixed(1, 0, 0);
    /**
     * Gravity step; updateFrame adds it twice to verticalSpeed per airborne frame.
     */
    public static final long GRAVITY = FixedMath.scaleFixed(1, 0, 1600);
    public static final long STEP_SPEED = FixedMath.scaleFixed(1, 0, 20);
    public static final int SPEED_STEPS = 8;
    private int mapWidth;
    private int mapHeight;
    private int levelPixelWidth;
    private int levelPixelHeight;
    private byte viewTilesWide;
    private byte viewTilesHigh;
    /**
     * Level tiles indexed [row][column]. 0 is empty, any other value v is drawn with tileImages[v
     * - 1], and non-zero values up to 44 are ground for getSurfaceY and getSurfaceTilt.
     */
    private byte[][] tileMap;
    private Image[] tileImages;
    private Image handsImage;
    private Image backgroundImage;
    private long messageTimer;
    /**
     * Action of the key last pressed (Canvas.UP, LEFT, RIGHT, DOWN, FIRE or KEY_SOFT_RIGHT). It
     * keeps its value after release; keyHeld tells whether it is still down, and updateFrame acts
     * on it only then.
     */
    private int pendingKey;
    private int lastKey;
    private boolean keyHeld;
    private boolean inputHandled;
    public Game gameContext;
    /**
     * Cleared to end the level; run then tears the level down instead of queuing another frame.
     */
    private boolean running;
    private boolean threadActive;
    private Thread gameThread;
    private int totalRunMs;
    private int frameCount;
    private Biker rider;
    private long lastKeyTime;
    private long previousKeyTime;
    private long lastBalanceTime;
    private int rearSurfaceY;
    private int frontSurfaceY;
    private int rearWheelY;
    private int frontWheelY;
    private int minCrashX;
    /**
     * Maps a tile value to the surface type used by getSurfaceY, getSurfaceTilt and the ramp
     * launch test; loadTileSet fills it for the current tile set.
     */
    private int[] tileTypes;
    /**
     * Running sum of rear and front tilt while the bike is grounded on a slope; each time it
     * reaches +3 or -3 the rider's power is stepped and 3 is taken back.
     */
    private int leanBalance;
    /**
     * Counts frames spent on a 45-degree slope with the front wheel near the ground; it returns to
     * 0 when the needed lean is held or the slope ends.
     */
    private int wheelieFrames;
    /**
     * Progress of the alternating RIGHT/LEFT tap combo handled in keyPressed. Stage 4 gives a
     * speed boost, and while the stage is above 0 paint draws the rider without the one-pixel bob.
     */
    private int keyComboStage;
    private String message;
    private byte levelIndex;
    /**
     * Faults in this level, 0 to 4. It selects the 22-pixel frame of the hands image; a crash
     * while it is already 4 ends the game on levels 4 and up.
     */
    private byte handFrame;
    /**
     * Step counter shared by the fade-in, loading and pre-tutorial delay sequences in paint; each
     * sequence starts from the value the previous one left, which is 0 in each case.
     */
    private int fadeStep;
    /**
     * Map columns that held tile 1 in the top row, in left-to-right order and at most 20; resetRun
     * restarts the rider at the last of them not past the checkpoint.
     */
    private int[] startColumns;
    private byte startColumnCount;
    private byte textPage;
    /**
     * Tutorial text indexed by levelIndex 0 to 3, one page array per level; keyReleased steps
     * through the pages with the right soft key.
     */
    private String[][] tutorialPages = {
        new String[]{
            "Welcome to the tutorial of Trial Challenge.",
            "To quit the game, press the left soft key",
            "Press up or '2' to accelerate and down or '8' to brake.",
            "Lean backward and forward on your bike by pressing left (or 4) and right (or 6).",
            "If you lean back too much you will fall.",
            "You have 5 attempts to complete a level. These are indicated by the hand at the top-left of the screen.",
            "The fingers of the hand indicate the number of faults you made (0,1,2,3,5). 5 fingers means disqualified."
        },
        new String[]{
            "During a jump you can control your bike with left and right.",
            "If you land on the front wheel, you will crash. So try to land on your back wheel."
        },
        new String[]{
            "When you are in front of an obstacle, lean backward (press left) to raise your front wheel",
            "And then accelerate to climb the obstacle."
        },            
        new String[]{
            "To avoid falling down on 45\u00B0 upward slopes, you must lean forward to keep your balance (press right).",
            "To avoid falling down in 45\u00B0 downward slopes, you must lean backward (press left)."
        }

    };
    private String readyMessage = "You are now ready for the World Championship!#n Good Luck!";
    /**
     * riderDistance at the last grounded frame; resetRun turns it into a tile column to choose
     * where the rider restarts.
     */
    private long checkpointDistance;
    private int cameraTileX;
    private byte cameraOffsetX;

    /**
     * Builds the level around the shared Game and its Biker, loads the map for levelId, then
     * queues the first run() call, which keeps re-queuing itself as the game loop.
     */
    public GameLevel(byte levelId) {
        gameContext = Game.getInstance();
        pendingKey = 0;
        keyHeld = false;
        // Only a placeholder: loadLevelMap below ends in resetRun, which leaves the level in
        // STATE_FADE_IN.
        state = STATE_PLAYING;
        rider = gameContext.bike;
        tileImages = null;
        try {
            // A missing or broken hands image is only logged; handsImage then stays null.
            handsImage = Image.createImage(Game.RES_PATH + "hands.png");
        } catch (Exception e) {
            System.out.println("error: " + e.toString());
        }
        backgroundImage = null;
        // Number of whole 12-pixel tiles that fit on screen; paint draws one or two columns more
        // to cover tiles cut by the scroll offset.
        viewTilesWide = (byte)(Game.WIDTH / TILE_SIZE);
        viewTilesHigh = (byte)(Game.HEIGHT / TILE_SIZE);
        levelIndex = levelId;
        loadLevelMap(levelIndex);
        // Switches the phone's backlight on through the platform's Light game API.
        Light.setLightOn();
        running = true;
        repaint();
        // callSerially runs this.run() on the display event thread after pending events; run
        // re-queues itself the same way at the end of every frame.
        Display.getDisplay(gameContext.midlet).callSerially(this);
    }

// Carregando os tiles para dentro da memória.

    private void loadTileSet(int tilesetId) {
        // References to the old tile images are cleared and a collection requested before the new
        // sheet is decoded, which lets the old images' memory be reclaimed first.
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; ++i) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        tileImages = null;
        tileTypes = null;
        System.gc();
        try {
            // The sheet tiles<id>.png is cut into 12x12 images, where index i holds the picture
            // for tile value i + 1. On failure the error is only logged and tileImages stays null.
            tileImages = new TileSheet(Game.RES_PATH+"tiles"+tilesetId+".png", TILE_SIZE, TILE_HEIGHT).getTiles();
        } catch (Exception e) {
            System.out.println("error loading tile set: " + e.toString());
        }

        // Tile set 0 maps every value to itself; set 1 sends several values to surface types 128
        // to 141 and 34, so the same tile numbers get other ground shapes. Any other id leaves
        // tileTypes null.
        switch (tilesetId) {
            case 0: {
                tileTypes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
                break;
            }
            case 1: {
                tileTypes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 128, 129, 130, 131, 132, 34, 34, 34, 34, 34, 34, 34, 140, 141, 42, 43, 44, 45, 46, 47, 48, 49};
                break;
            }
        }
    }

    /**
     * Reads one level from the map resource: a leading byte, a table of 3-byte entries indexed by
     * getMapOffset, and at the level's data its width, height and tile set id followed by width *
     * height tile bytes in row order. Errors are logged only; sizes, tile set and the run reset
     * are applied after the catch either way.
     */
    private void loadLevelMap(byte levelId) {
        byte[] mapData = null;
        int tileSet = 0;
        byte levelOffset = gameContext.getMapOffset(levelId);
        byte[] buf = null;
        try {
            buf = new byte[1];
            InputStream is = buf.getClass().getResourceAsStream(gameContext.getMapPath(levelId));
            // Each empty loop of this form repeats a one-byte read until read reports at least one
            // byte. This first byte is discarded, and the skip loop that follows repeats skip,
            // which may skip fewer bytes than asked, until the levelOffset * 3 bytes of earlier
            // table entries are passed.
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            // Skip header
            for (int i = 0; i < levelOffset * 3; i = (int) (i + is.skip(levelOffset * 3 - i))) {}
            int w0 = 0;
            int w1 = 0;
            int w2 = 0;
            // offset of this level's data
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            // The three bytes form a big-endian 24-bit number, with parseByte turning each byte
            // into an int. Example: bytes 0, 1 and 44 give 0 * 65536 + 1 * 256 + 44 = 300.
            w0 = parseByte(buf) * 256 * 256;
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            w1 = parseByte(buf) * 256;
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            w2 = parseByte(buf);
            // The skip count adds levelOffset to the 24-bit value; with levelOffset 2 and value
            // 300 the stream passes 302 more bytes before the width byte.
            int skipTo = levelOffset + (w0 + w1 + w2);
            // skip to this level's data
            for (int i = 0; i < skipTo; i = (int) (i + is.skip(skipTo - i))) {}
            // map dimensions
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            mapWidth = parseByte(buf);
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            mapHeight = parseByte(buf);
            // tile set
            for (int i = 0; i < 1; i = is.read(buf, 0, 1)) {}
            tileSet = parseByte(buf);
            // map data
            mapData = new byte[mapWidth * mapHeight];
            // read may deliver only part of the data, so calls repeat, each filling in after the
            // last, until the returned counts add up to mapWidth * mapHeight.
            for (int i = 0, n; i < mapWidth * mapHeight; i += n) {
                if ((n = is.read(mapData, i, mapWidth * mapHeight - i)) < 0) {
                    // A negative count means the stream ended before the map was complete; the
                    // EOFException is handled by the catch below.
                    throw new EOFException();
                }
            }
            is.close();
            is = null;
            tileMap = new byte[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    tileMap[y][x] = mapData[y * mapWidth + x];
                    // Tile 16 is stored as 10, so it is drawn and treated as ground exactly like
                    // tile 10.
                    if (tileMap[y][x] == 16) {
                        tileMap[y][x] = 10;
                    } else if (tileMap[y][x] == 42 &&
                            tileMap[y - 1][x] == 0 &&
                            tileSet == 1) {
                        // In tile set 1 a tile 42 with an empty cell above becomes tile 7, which
                        // getSurfaceY treats as flat ground 6 px into the tile.
                        tileMap[y][x] = 7;

                    }
                }
            }
            startColumns = new int[20];
            startColumnCount = 0;
            // Top-row cells holding 1 mark restart columns. They are recorded left to right, at
            // most 20, and cleared so they are neither drawn nor found as ground.
            for (int x = 0; x < mapWidth; ++x) {
                if (tileMap[0][x] == 1 &&
                        startColumnCount < startColumns.length) {
                    startColumns[startColumnCount] = x;
                    ++startColumnCount;
                    tileMap[0][x] = 0;
                }
            }
            mapData = null;
            buf = null;
        } catch (Exception e) {
            System.out.println("Load Map Error " + e.toString());
        }
        // Done after the catch, so a failed load still gets sizes from whatever dimensions were
        // read before the error.
        levelPixelWidth = mapWidth * TILE_SIZE;
        levelPixelHeight = mapHeight * TILE_HEIGHT;
        loadTileSet(tileSet);
        handFrame = 0;
        // The first checkpoint lies 10 px (TILE_SIZE - 2) into the level, which resetRun maps to
        // column 0.
        checkpointDistance = FixedMath.scaleFixed(1, TILE_SIZE - 2, 0);
        resetRun();

    }

    /**
     * Puts the rider back at a restart column with no speed, no faults message and the fade-in
     * state. It runs on every level load, after each crash delay, and when the bike falls 7 tiles
     * below the map.
     */
    public void resetRun() {
        rider.reset();
        // Picks the last start column at or before the checkpoint's column and places the rider 10
        // px into it. Example: start columns 0, 15 and 40 with the checkpoint at 200 px give
        // column 16, so the restart is 15 * 12 + 10 = 190 px. With no start columns the 10 px
        // default stays.
        int tileX = FixedMath.toInt(checkpointDistance) / TILE_SIZE;
        long restartDistance = FixedMath.scaleFixed(1, TILE_SIZE - 2, 0);
        for (int i = 0; i < startColumnCount; i++) {
            if (tileX >= startColumns[i]) {
                restartDistance = FixedMath.scaleFixed(1, startColumns[i] * TILE_SIZE + TILE_SIZE - 2, 0);
            }
        }
        riderDistance = restartDistance;
        resetDistance = FixedMath.scaleFixed(1, 0, 0);
        resetSpeed = FixedMath.scaleFixed(1, 0, 0);
        airborne = false;
        verticalSpeed = 0L;
        jumpTimer = 0L;
        horizontalSpeed = 0L;
        // Sets the height so the rear wheel's bottom rests on the ground found at the sprite's own
        // x rather than under the wheel's center.
        riderHeight =
                FixedMath.scaleFixed(1, getSurfaceY(FixedMath.toInt(riderDistance)) - rider.getRearWheelBottom(), 0);
        lastSafeHeight = riderHeight;
        // 9999 starts the minimum of riderDistance that updateFrame records while airborne.
        minCrashX = 9999;
        landingGrace = 0L;

        // Both fields are set so that a pause during the fade returns to the fade.
        state = STATE_FADE_IN;
        stateBeforePause = STATE_FADE_IN;
        leanBalance = 0;
        wheelieFrames = 0;
        keyComboStage = 0;
        fadeStep = 0;
        message = null;
        System.gc();
    }

    /**
     * Converts the single byte in buf to an int by building a String with the platform's default
     * encoding and taking its first char.
     */
    public int parseByte(byte[] buf) {
        return new String(buf).charAt(0);
    }

    /**
     * Draws the map, the rider, the message box and the overlay for the current state. The
     * fade-in, loading and tutorial-delay branches also change state and fadeStep here, so those
     * sequences advance once per paint.
     */
    public void paint(Graphics g) {
       
        
        // Desenha o mapa
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        byte mapOffsetX = 0;
        byte mapOffsetY = 0;
        // The camera works on the sprite origin shifted 12 px right and down (the shift is added
        // just below); it is taken back before the rider is drawn.
        int riderPx = FixedMath.toInt(riderDistance);
        int riderPy = FixedMath.toInt(riderHeight);
        byte outsideViewX = (byte)(viewTilesWide + 1);
        byte outsideViewY = viewTilesHigh;

        // get tile offsets
        riderPx += TILE_SIZE;
        riderPy += TILE_SIZE;
        int startTileX = 0;
        int startTileY = 0;
        int offsetX = 0;
        // Horizontal camera: near the left edge the view starts at column 0, near the right end it
        // is pinned to the last columns with a fixed 7 px shift, and otherwise it centers on the
        // rider. Example: riderPx 305 with viewTilesWide 8 gives startTileX 25 - 4 = 21,
        // mapOffsetX 5 and one extra column.
        if (riderPx < Game.WIDTH / 2) {
            startTileX = 0;
        } else if (riderPx > levelPixelWidth - Game.WIDTH / 2 - 5) {
            startTileX = mapWidth - viewTilesWide - 1;
            mapOffsetX = 7;
        } else {
            startTileX = riderPx / TILE_SIZE - viewTilesWide / 2;
            mapOffsetX = (byte) (riderPx % TILE_SIZE);
            if (mapOffsetX != 0) {
                ++outsideViewX;
            }
        }
        // cameraTileX and cameraOffsetX follow half of riderPx, so they move at half the scroll
        // speed, and past the right limit they keep their last values. Example: riderPx 300 gives
        // offsetX 150 and cameraOffsetX 150 % 12 = 6.
        offsetX = riderPx / 2;
        if (riderPx < Game.WIDTH / 2) {
            cameraTileX = 0;
            cameraOffsetX = 0;
        } else if (riderPx <= levelPixelWidth - Game.WIDTH / 2) {
            cameraTileX = offsetX / TILE_SIZE - viewTilesWide / 4;
            cameraOffsetX = (byte) (offsetX % TILE_SIZE);
        }
        // Vertical camera, same rule without the right-end shift; when the view reaches the bottom
        // row the sub-tile offset is dropped so the last row sits flush with the screen.
        if (riderPy < Game.HEIGHT / 2) {
            startTileY = 0;
        } else if (riderPy > levelPixelHeight - Game.HEIGHT / 2) {
            startTileY = mapHeight - viewTilesHigh;
        } else {
            startTileY = riderPy / TILE_SIZE - viewTilesHigh / 2;
            mapOffsetY = (byte) (riderPy % TILE_SIZE);
            if (mapOffsetY != 0) {
                ++outsideViewY;
            }
            if (startTileY + viewTilesHigh == mapHeight) {
                mapOffsetY = 0;
            }
        }


        
        // Without a background image the whole screen is filled with a solid blue before the
        // tiles.
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 0);
        }
        
        else {
            g.setColor(44, 64, 212);
            g.fillRect(0, 0, Game.WIDTH, Game.HEIGHT);
        }

        
        // Columns are drawn left to right and each column bottom row first; tile value v uses
        // tileImages[v - 1], and every tile is placed 8 px lower (SPRITE_OFFSET_Y).
        for (int x = 0; x < outsideViewX; ++x) {
            if (startTileX + x < mapWidth) {
                int tileDrawX = -mapOffsetX + x * TILE_SIZE;
                if (tileDrawX < Game.WIDTH) {
                    int tileDrawW;
                    if (tileDrawX + TILE_SIZE < Game.WIDTH) {
                        tileDrawW = TILE_SIZE;
                    } else {
                        tileDrawW = Game.WIDTH - tileDrawX;
                    }
                    int tileDrawH = TILE_HEIGHT;
                    if (tileDrawX < 0) {
                        tileDrawW += tileDrawX;
                        tileDrawX = 0;
                    }
                    for (int y = outsideViewY - 1; y >= 0; --y) {
                        int tileDrawY = startTileY + y;
                        if (startTileY + y < mapHeight &&
                                startTileY + y >= 0) {
                            if (tileMap[startTileY + y][startTileX + x] != 0) {
                                tileDrawY = -mapOffsetY + y * TILE_HEIGHT +
                                        SPRITE_OFFSET_Y;
                                tileDrawH = TILE_HEIGHT;
                                g.drawImage(tileImages[tileMap[startTileY + y][startTileX + x] -
                                         1], -mapOffsetX + x * TILE_SIZE, -mapOffsetY +
                                        y * TILE_HEIGHT + SPRITE_OFFSET_Y, 0);

                            }
                        }
                    }
                }
            }
        }
        
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        // Back from the camera point to the sprite origin, then into screen coordinates by
        // subtracting the view's top-left world pixel; the same 8 px shift as the tiles keeps the
        // rider on them.
        riderPx -= TILE_SIZE;
        riderPy -= TILE_SIZE;
        riderPx = riderPx - (startTileX * TILE_SIZE + mapOffsetX);
        riderPy = riderPy - (startTileY * TILE_HEIGHT + mapOffsetY);
        riderPy += SPRITE_OFFSET_Y;
        // The last draw argument gives a one-pixel bob: riderPy - 1 whenever frameCount / 4 is
        // odd, except while a tap combo is active or after a crash.
        if (!rider.isCrashed()) {
            if (keyComboStage > 0) {
                rider.draw(g, riderPx, riderPy, riderPy);
            } else if (((frameCount / 4) & 1) != 0) {
                rider.draw(g, riderPx, riderPy, riderPy - 1);
            } else {
                rider.draw(g, riderPx, riderPy, riderPy);
            }
        } else {
            rider.draw(g, riderPx, riderPy, riderPy);
        }
        g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        // The box is centered on x = 50 whatever the screen width. Example: the 19-character
        // "Leaned back too far" gives left 45 - 38 = 7 and width 86, so x 7 to 93, and the blue
        // inner box sits one pixel inside it.
        if (message != null) {
            g.setColor(255, 255, 255);
            g.fillRect(45 - (message.length() * 4) / 2, 16, (message.length() * 4) + 10, 13);
            g.setColor(0, 0, 192);
            g.fillRect(46 - (message.length() * 4) / 2, 17, (message.length() * 4) + 8, 11);
            gameContext.drawGlyphs(g, message, Game.WIDTH / 2, 20, Graphics.HCENTER);
        }
        switch (state) {
            case STATE_PLAYING: {
                // The hands image is a vertical strip of 22x22 frames; the clip shows one, and
                // shifting the image up by handFrame * 22 selects frame handFrame.
                g.setClip(0, 0, 22, 22);
                g.drawImage(handsImage,
                        0,
                        0 - handFrame * 22,
                        0);
                g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
                // Levels from 4 up are numbered from 1 (levelIndex 4 shows "Level 1") for 5
                // seconds after the fade-in set messageTimer.
                if (levelIndex >= 4 &&
                        System.currentTimeMillis() - messageTimer < 5000) {
                    String str = "Level " + (levelIndex - 4 + 1);
                    TextRenderer.drawOutlinedText(g, gameContext.plainFont, str, Game.WIDTH - 2,
                            2, Graphics.TOP | Graphics.RIGHT, false);
                }
                break;
            }
            case STATE_LEVEL_CLEAR: {
                g.setColor(255, 255, 255);
                g.setFont(gameContext.plainFont);
                String str;

                if (levelIndex == TUTORIAL_LEVEL_ID) {
                    str = "TUTORIAL CLEAR !";
                } else {
                    str = "LEVEL CLEAR !";
                }
                TextRenderer.drawOutlinedText(g, gameContext.plainFont, str, Game.WIDTH / 2, 15, Graphics.TOP | Graphics.HCENTER, false);
                // "Next" is drawn highlighted while the right soft key is held; its release in
                // keyReleased moves on.
                if (keyHeld && pendingKey == KEY_SOFT_RIGHT) {
                    TextRenderer.drawOutlinedText(g, gameContext.plainFont, "Next", Game.WIDTH - 3, Game.HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT, true);
                } else {
                    TextRenderer.drawOutlinedText(g, gameContext.plainFont, "Next", Game.WIDTH - 3, Game.HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT, false);
                }

                break;

            }
            case STATE_PAUSED: {
                g.setColor(255, 255, 255);
                g.setFont(gameContext.plainFont);
                TextRenderer.drawOutlinedText(g, gameContext.boldFont, "PAUSE", Game.WIDTH / 2, 15, Graphics.TOP | Graphics.HCENTER, false);
                TextRenderer.drawOutlinedText(g, gameContext.plainFont, "Press a key", Game.WIDTH / 2, 30, Graphics.TOP | Graphics.HCENTER, false);
                break;

            }
            // Each paint covers rows fadeStep to 9 of every 10-pixel band in black, so the picture
            // opens from the top of each band. After ten paints fadeStep returns to 0 and the
            // state moves to STATE_FADE_OUT.
            case STATE_FADE_IN: {
                g.setColor(0, 0, 0);
                for (int band = 0; band < Game.HEIGHT / 10 + 1; band++) {
                    for (byte y = (byte) fadeStep; y < 10; y++) {
                        g.drawLine(0, band * 10 + y, Game.WIDTH, band * 10 + y);
                    }
                }
                fadeStep += 1;
                if (fadeStep == 10) {
                    textPage = 0;
                    fadeStep = 0;
                    state = STATE_FADE_OUT;
                } else {
                    // messageTimer starts on the first fade paint, so the level label's 5 seconds
                    // are counted from there.
                    if (fadeStep == 1 && levelIndex >= 4) {
                        messageTimer = System.currentTimeMillis();
                    }
                }
                break;

            }
            // Reverse of the fade-in: rows 0 to fadeStep - 1 of each band turn black, covering the
            // screen after ten paints. "Loading..." appears when fadeStep reaches 14, and at 15
            // the next level loads or the game completes.
            case STATE_LOADING: {
                if (fadeStep < 14) {
                    g.setColor(0, 0, 0);
                }
                for (int band = 0; band < Game.HEIGHT / 10 + 1; band++) {
                    for (byte y = 0; y < fadeStep; y++) {
                        g.drawLine(0, band * 10 + y, Game.WIDTH, band * 10 + y);
                    }
                }
                fadeStep += 1;
                if (fadeStep == 14) {
                    g.setFont(gameContext.plainFont);
                    g.setColor(255, 255, 255);
                    g.drawString("Loading...", Game.WIDTH - 5, Game.HEIGHT - gameContext.plainFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);
                }
                if (fadeStep == 15) {
                    // levelIndex was already advanced by keyReleased; reaching FINAL_LEVEL_ID (22)
                    // stops with STATE_COMPLETE. Otherwise loadLevelMap ends in resetRun, which
                    // switches back to STATE_FADE_IN.
                    if (levelIndex == FINAL_LEVEL_ID) {
                        state = STATE_COMPLETE;
                        running = false;
                    } else {
                        loadLevelMap(levelIndex);
                    }
                }
                break;

            }
            case STATE_FADE_OUT: {
                // Levels 4 and up start playing at once. Earlier levels wait six paints: fadeStep,
                // 0 after the fade-in, grows by 2^29 with int wraparound, and 6 * 2^29 has the
                // same 32-bit pattern as 3 << 30.
                if (levelIndex >= 4) {
                    state = STATE_PLAYING;
                } else {
                    // short delay before the tutorial text appears
                    fadeStep += 1 << 29;
                    if (fadeStep == 3 << 30) {
                        state = STATE_TUTORIAL_TEXT;
                    }
                }
                break;

            }
            case STATE_GAME_OVER: {
                // Shows "Game Over" until 7500 ms (three reset delays) after the crash, then stops
                // the loop so run switches to the lose canvas.
                if (System.currentTimeMillis() - rider.crashTime > (RESET_DELAY_MS * 3)) {
                    running = false;
                }
                TextRenderer.drawOutlinedText(g, gameContext.plainFont, "Game Over", Game.WIDTH / 2, 40, Graphics.TOP | Graphics.HCENTER, false);
                break;

            }
            case STATE_TUTORIAL_TEXT: {
                boolean hilite = false;
                // Text fills the top two thirds of the screen; the soft key label reads "Ok" on
                // the last page of this level and "Next" before it.
                drawWrappedText(g, tutorialPages[levelIndex][textPage], 5, 5, Game.WIDTH - 5, (Game.HEIGHT / 3) * 2);
                if (keyHeld && pendingKey == KEY_SOFT_RIGHT) {
                    hilite = true;
                }
                if (textPage + 1 == tutorialPages[levelIndex].length) {
                    TextRenderer.drawOutlinedText(g, gameContext.plainFont, "Ok", Game.WIDTH - 3, Game.HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT, hilite);
                } else {
                    TextRenderer.drawOutlinedText(g, gameContext.plainFont, "Next", Game.WIDTH - 3, Game.HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT, hilite);
                }
                break;
            }
        }
    }

    /**
     * Returns the world y of the ground under world x: the first tile from the top in that column
     * that is non-zero and at most 44, plus an offset inside it looked up by surface type and
     * pixel column. x past the map's right edge uses the last column.
     */
    private int getSurfaceY(int x) {
        int tileX = x / TILE_SIZE;
        int subX = x % TILE_SIZE;
        while (tileX >= mapWidth) {
            --tileX;
        }
        int yTile = 0;
        while (yTile < mapHeight && (tileMap[yTile][tileX] == 0 || tileMap[yTile][tileX] > 44)) {
            ++yTile;
        }
        // A column with no ground reports a surface 20 tiles below the map, so the bike keeps
        // falling until updateFrame's 7-tile limit resets the run.
        if (yTile == mapHeight) {
            return (mapHeight + 20) * TILE_HEIGHT;
        }
        int offset = 0;
        // height of the surface inside the tile, per tile type and column
        switch (tileTypes[tileMap[yTile][tileX]]) {
            case 1:
            case 5:
            case 6:
            case 7: {
                offset = 6;
                break;
            }
            case 2: {
                // Tables give the offset for each of the 12 pixel columns; a larger offset means
                // lower ground because y grows downward.
                offset = new int[]{6, 5, 6, 6, 7, 6, 6, 5, 5, 5, 6, 6}[subX];
                break;
            }
            case 3: {
                offset = new int[]{6, 5, 4, 4, 5, 5, 6, 5, 4, 4, 5, 6}[subX];
                break;
            }
            case 4: {
                offset = new int[]{6, 9, 10, 10, 10, 9, 8, 5, 4, 4, 4, 5}[subX];
                break;
            }
            case 8: {
                offset = new int[]{6, 5, 4, 4, 3, 3, 3, 3, 4, 4, 5, 6}[subX];
                break;
            }
            case 9: {
                offset = new int[]{7, 8, 9, 9, 10, 10, 10, 10, 9, 9, 8, 7}[subX];
                break;
            }
            case 10: {
                // Formula types work the same way: type 10 at subX 6 gives 12 - 3 = 9, rising half
                // a pixel per pixel to the right, while type 14 rises one pixel per pixel.
                offset = TILE_SIZE - subX / 2;
                break;
            }
            case 11: {
                offset = 6 - subX / 2;
                break;
            }
            case 12: {
                offset = 6 + subX / 2;
                break;
            }
            case 13: {
                offset = subX / 2;
                break;
            }
            case 14: {
                offset = TILE_SIZE - subX;
                break;
            }
            case 15: {
                offset = subX;
                break;
            }
            case 16: {
                offset = new int[]{11, 8, 7, 6, 4, 4, 2, 1, 2, 3, 4, 5}[subX];
                break;
            }
            case 17: {
                offset = (subX < 7) ?
                        6 :
                        12 - subX;
                break;
            }
            case 18: {
                offset = TILE_SIZE - subX;
                break;
            }
            case 19: {
                offset = (subX < 7) ?
                        12 :
                        12 - subX + 9;
                break;
            }
            case 20: {
                offset = (subX < 5) ?
                        subX + 1 :
                        6;
                break;
            }
            case 21: {
                offset = subX + 1;
                break;
            }
            case 22: {
                offset = (subX < 8) ?
                        7 + subX :
                        12;
                break;
            }
            case 23: {
                offset = new int[]{12, 11, 10, 9, 8, 7, 7, 8, 9, 10, 11, 12}[subX];
                break;
            }
            case 24: {
                offset = new int[]{6, 6, 6, 6, 6, 6, 5, 4, 3, 2, 1, 0}[subX];
                break;
            }
            case 25: {
                offset = new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0}[subX];
                break;
            }
            case 26: {
                offset = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}[subX];
                break;
            }
            case 27: {
                offset = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}[subX];
                break;
            }
            case 28: {
                offset = new int[]{11, 11, 11, 11, 10, 10, 10, 10, 9, 9, 9, 9}[subX];
                break;
            }
            case 29: {
                offset = new int[]{8, 8, 8, 8, 7, 7, 7, 7, 6, 6, 6, 6}[subX];
                break;
            }
            case 30: {
                offset = new int[]{5, 5, 4, 4, 4, 3, 3, 2, 2, 1, 1, 0}[subX];
                break;
            }
            case 31: {
                offset = TILE_SIZE - 1 - subX;
                break;
            }
            case 32: {
                offset = new int[]{0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5}[subX];
                break;
            }
            case 33: {
                offset = subX;
                break;
            }
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39: {
                offset = 0;
                break;
            }
            case 40: {
                offset = (subX < 3) ?
                        12 :
                        6;
                break;
            }
            case 41: {
                offset = 0;
                break;
            }
            case 42: {
                offset = new int[]{5, 5, 4, 4, 0, 0, 0, 0, 0, 4, 5, 5}[subX];
                break;
            }
            case 43:
            case 44: {
                offset = 0;
                break;
            }
            case 128: {
                offset = new int[]{10, 9, 9, 9, 8, 8, 7, 7, 7, 7, 7, 7}[subX];
                break;
            }
            case 129: {
                offset = 8;
                break;
            }
            case 130: {
                offset = 4;
                break;
            }
            case 131: {
                offset = new int[]{7, 6, 5, 4, 3, 2, 1, 2, 3, 4, 4, 4}[subX];
                break;
            }
            case 132: {
                offset = 2;
                break;
            }
            case 140: {
                offset = 6;
                break;
            }
            case 141: {
                offset = 2;
                break;
            }
            default: {
                offset = 12;
                break;
            }
        }
        // Example: type 14 in row 5 at subX 3 gives 12 - 3 + 5 * 12 = 69.
        return offset + yTile * TILE_SIZE;
    }

    /**
     * Lifts the bike so the rear wheel's bottom is not below the ground under the rear wheel's
     * center; it never lowers the bike, so a wheel above the ground stays in the air.
     */
    private void snapToSurface() {
        int surfaceDiff;
        int groundY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
        int baseY = FixedMath.toInt(riderHeight) + rider.getRearWheelBottom();
        if (baseY > groundY) {
            surfaceDiff = baseY - groundY;
            riderHeight -= FixedMath.scaleFixed(1, surfaceDiff, 0);
        }
    }

    /**
     * Performs the same lift as snapToSurface.
     */
    private void snapToGround() {
        int surfaceDiff;
        int groundY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
        int baseY = FixedMath.toInt(riderHeight) + rider.getRearWheelBottom();
        if (baseY > groundY) {
            surfaceDiff = baseY - groundY;
            riderHeight -= FixedMath.scaleFixed(1, surfaceDiff, 0);
        }
    }

    /**
     * One physics step: settles and restarts after a crash, turns the held key into power and pose
     * changes, derives speed from power and slopes, moves the bike unless a step blocks it,
     * applies ramps and gravity, refits the pose to the ground and checks front-wheel landings.
     */
    private void updateFrame() {

        // Bounce offsets last one frame; they are cleared first and may be set again at the end of
        // the step.
        rider.frontWheelBounce = 0;
        rider.riderBounce = 0;
        if (state >= STATE_LEVEL_CLEAR) {
            return;
        }
        // The level ends once the sprite is more than one tile past the right edge of the map.
        if (FixedMath.toInt(riderDistance) > levelPixelWidth + TILE_SIZE) {
            gameContext.playSound(SoundPlayer.SOUND_WIN);
            state = STATE_LEVEL_CLEAR;
            fadeStep = 0;
            return;
        }
        if (rider.isCrashed()) {
            rider.power = 0;
            // Crash slide: speed moves 50000 toward zero each frame and is cleared when smaller.
            // Example: 120000 becomes 70000, then 20000, then -30000, which is cleared to 0.
            if (horizontalSpeed > 0L) {
                horizontalSpeed -= 50000L;
            } else {
                horizontalSpeed += 50000L;
            }
            if (Math.abs(horizontalSpeed) < 50000L) {
                horizontalSpeed = 0L;
            }
            // The fallen body settles onto the ground under its center: lifted at once when below
            // it, otherwise dropped 2 px per frame, or 1 px when within 2 px.
            int bodyCenterX = FixedMath.toInt(riderDistance) + Biker.SPRITE_WIDTH / 2;
            int bodyBottomY = FixedMath.toInt(riderHeight) + Biker.SPRITE_HEIGHT;
            int gap = getSurfaceY(bodyCenterX) - bodyBottomY;
            if (gap != 0) {
                if (gap < 0) {
                    riderHeight = FixedMath.scaleFixed(1, getSurfaceY(bodyCenterX) - Biker.SPRITE_HEIGHT, 0);
                } else if (gap > 2) {
                    riderHeight += FixedMath.scaleFixed(1, 2, 0);
                } else {
                    riderHeight += FixedMath.scaleFixed(1, 1, 0);
                }
            }
            // After the 2.5 s delay a fault is added and the run restarts. A crash with four
            // faults ends the game on levels 4 and up; earlier levels set the count to 0, and the
            // next frame finds the same crash time past the delay, adds one and restarts.
            if (System.currentTimeMillis() - rider.crashTime >
                    RESET_DELAY_MS) {
                if (handFrame < 4) {
                    handFrame++;
                    resetRun();
                } else {
                    if (levelIndex < 4) {
                        handFrame = 0;
                    } else {
                        state = STATE_GAME_OVER;
                        gameContext.playSound(SoundPlayer.SOUND_GO);
                    }
                }
            }
            return;
        }
        // The lean is cleared each frame; only a held LEFT or RIGHT below sets it again.
        rider.setPose(rider.pose, Biker.LEAN_NONE);
        if (keyHeld && state == STATE_PLAYING) {
            switch (pendingKey) {
                case Canvas.UP: {
                    if (isRearWheelGrounded()) {
                        rider.charge(true);
                    }
                    break;
                }
                // Leaning back lowers pose one step per repeat delay: 300 - power ms on the ground
                // (power 20 gives 280 ms) and 150 ms in the air. On the ground a step happens only
                // where the rear tilt is below 1, and going below pose 0 crashes the rider.
                case Canvas.LEFT: {
                    lastBalanceTime = System.currentTimeMillis();
                    rider.leanState = Biker.LEAN_BACK;
                    int repeatDelay;
                    if (isRearWheelGrounded()) {
                        repeatDelay = 300 - rider.power;
                    } else {
                        repeatDelay = 150;
                    }
                    if (System.currentTimeMillis() - lastKeyTime > repeatDelay
                            && (!isRearWheelGrounded() || getSurfaceTilt(FixedMath.toInt(
                            riderDistance) + rider.getRearWheelCenterX()) < 1)) {
                        if (rider.pose > 0) {
                            rider.pose--;
                            lastKeyTime = System.currentTimeMillis();
                        } else {
                            message = null;
                            System.gc();
                            message = new String("Leaned back too far");
                            rider.crash((byte)
                                    0,
                                    riderDistance,
                                    riderHeight);
                        }
                    }
                    rider.setPose(rider.pose, rider.leanState);
                    break;
                }
                case Canvas.RIGHT: {
                    lastBalanceTime = System.currentTimeMillis();
                    rider.leanState = Biker.LEAN_FORWARD;
                    int repeatDelay;
                    // From power 4 up the delay is negative (300 - 360), so a step can happen
                    // every frame. The pose rises only while the rear wheel is more than 4 px
                    // above its ground, so forward lean steps happen in the air.
                    repeatDelay = 300 - (rider.power * 90);

                    if (System.currentTimeMillis() - lastKeyTime > repeatDelay && rider.pose < 10 && FixedMath.toInt(riderHeight) + rider.getRearWheelBottom() < getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX()) - 4) {
                        rider.pose++;
                        lastKeyTime = System.currentTimeMillis();
                        lastBalanceTime = System.currentTimeMillis();
                    }
                    rider.setPose(rider.pose, rider.leanState);
                    break;
                }
                case Canvas.DOWN: {
                    if (isRearWheelGrounded()) {
                        rider.decreasePower(true);
                    }
                    break;
                }
                // FIRE only ends the held state, so nothing is applied for it on later frames.
                case Canvas.FIRE: {
                    keyHeld = false;
                    break;
                }
            }
        }
        // Records whether the frame started with the rear wheel on the ground; the front-wheel
        // crash test near the end uses this value.
        boolean rearWheelGrounded = true;
        if (!isRearWheelGrounded()) {
            rearWheelGrounded = false;
        } else {
            // Tilts are -3, -2, 0, 2 or 3 from getSurfaceTilt; a positive rear tilt lets
            // balanceRider try to tip the bike forward.
            int rearTilt = getSurfaceTilt(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
            int frontTilt = getSurfaceTilt(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX());
            if (rearTilt > 0) {
                balanceRider(true);
            }
            // Within 2 px of the ground at the front wheel, two slopes need a lean held. A
            // 45-degree rise under the rear wheel needs RIGHT, and a 45-degree drop under both
            // wheels needs LEFT; otherwise the rider crashes.
            if (Math.abs(FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom() - getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX())) <= 2) {
                // rearTilt -3 comes from types 14, 18 and 31, whose ground climbs one pixel per
                // pixel; the bike also gets a charge and a power step, and crashes unless RIGHT is
                // held.
                if (rearTilt == -3) {
                    ++wheelieFrames;
                    rider.charge(true);
                    if (rider.power + 1 < Biker.MAX_POWER) {
                        ++rider.power;
                    }
                    if (keyHeld && pendingKey == Canvas.RIGHT) {
                        wheelieFrames = 0;
                    } else {
                        message = null;
                        System.gc();
                        message = new String("45\u00B0 Upward Slope");
                        rider.crash((byte)
                                0,
                                riderDistance,
                                riderHeight);
                    }
                } else if (rearTilt == 3 && frontTilt ==
                        3) {
                    ++wheelieFrames;
                    if (keyHeld && pendingKey == Canvas.LEFT) {
                        wheelieFrames = 0;
                    } else {
                        message = null;
                        System.gc();
                        message = new String("45\u00B0 Downward Slope");
                        rider.crash((byte)
                                1,
                                riderDistance,
                                riderHeight);
                    }
                } else {
                    wheelieFrames = 0;
                }
            } else {
                wheelieFrames = 0;
            }
            // Sloped ground feeds leanBalance, which steps power once per 3 units. Example: tilts
            // -2 and -2 make -4, so one decreasePower call, or seven when power is over 50, leaves
            // leanBalance at -1. On ground with a zero sum, negative power gets charge(false), six
            // times at or below -20, and positive power one decreasePower(false).
            int leanDir = rearTilt + frontTilt;
            if (leanDir == 0) {
                if (rider.power != 0) {
                    if (rider.power < 0) {
                        if (rider.power <= -20) {
                            rider.charge(false);
                            rider.charge(false);
                            rider.charge(false);
                            rider.charge(false);
                            rider.charge(false);
                            rider.charge(false);
                        } else {
                            rider.charge(false);
                        }
                    } else {
                        rider.decreasePower(false);
                    }
                }
            } else {
                leanBalance += leanDir;
                if (leanBalance >= 3) {
                    rider.charge(false);
                    leanBalance += -3;
                } else if (leanBalance <= -3) {
                    rider.decreasePower(false);
                    if (rider.power > 50) {
                        rider.decreasePower(false);
                        rider.decreasePower(false);
                        rider.decreasePower(false);
                        rider.decreasePower(false);
                        rider.decreasePower(false);
                        rider.decreasePower(false);
                    }
                    leanBalance += 3;
                }
            }
            // Speed comes straight from power on each grounded frame: normally power * 3000 (power
            // 5 gives 15000). Holding UP from a standstill with pose at most 3 gives power *
            // 40000, and a speed still under 2000 gets 4000 more so the bike can start from zero
            // power.
            if (keyHeld && pendingKey == Canvas.UP && horizontalSpeed == 0L && rider.pose <= 3) {
                horizontalSpeed = rider.power * 40000;
            } else {
                horizontalSpeed = rider.power * 3000;
            }

            if (keyHeld && pendingKey == Canvas.UP && horizontalSpeed < 2000 && rider.pose <= 3) {
                horizontalSpeed += 4000;
            }
            // Grounded frames refresh the data used later: the height for the front-landing test
            // and the checkpoint for resetRun.
            lastSafeHeight = riderHeight;
            checkpointDistance = riderDistance;
        }
        boolean canMove = true;
        // The front wheel's right edge is tested pixel by pixel over the distance this frame would
        // move it.
        int frontEdgeX = FixedMath.toInt(riderDistance) + rider.getFrontWheelRight();
        int nextFrontEdgeX = FixedMath.toInt(riderDistance + horizontalSpeed) + rider.getFrontWheelRight();
        // stop in front of a step that is too high to ride over
        for (int x = frontEdgeX + 1; x <= nextFrontEdgeX; ++x) {
            int groundHeight = getSurfaceY(x);
            // A column blocks when its ground is more than 3 px above the front wheel's bottom and
            // more than 2 px above the column before; the bike is placed one pixel short of it.
            // Example: ground 50 after 55 with the wheel bottom at 60 blocks, since 50 < 57 and 50
            // < 53.
            if (groundHeight < FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom() - 3 && groundHeight < getSurfaceY(x - 1) - 2) {
                riderDistance = FixedMath.scaleFixed(1, x - 1 - rider.getFrontWheelRight(), 0);
                canMove = false;
            }
        }
        // Tile row holding the rear wheel's bottom, clamped to the last row; the ramp test below
        // reads this row rather than the top ground tile of the column.
        int tileY = (FixedMath.toInt(riderHeight) + rider.getRearWheelBottom()) /
                TILE_HEIGHT;
        while (tileY >= mapHeight) {
            --tileY;
        }
        if (canMove) {
            int rearEdgeX = FixedMath.toInt(riderDistance) + rider.getRearWheelRight();
            int nextRearEdgeX = FixedMath.toInt(riderDistance + horizontalSpeed) + rider.getRearWheelRight();
            for (int x = rearEdgeX + 1; x <= nextRearEdgeX; ++x) {
                int groundHeight = getSurfaceY(x);
                // A column that is not a step up lets the rear wheel pass; if it is the launch
                // pixel of a ramp type, verticalSpeed is set upward from horizontalSpeed. Example:
                // horizontalSpeed 30000 on type 10 at x % 12 == 10 gives -30000 / 10 * 2 = -6000.
                if (groundHeight > FixedMath.toInt(riderHeight) +
                        rider.getRearWheelBottom() - 2 ||
                        groundHeight > getSurfaceY(x - 1) - 2) {
                    int tileX = (FixedMath.toInt(
                            riderDistance) + rider.getRearWheelCenterX()) / TILE_SIZE;
                    while (tileX >= mapWidth) {
                        --tileX;
                    }
                    // ramps throw the bike upwards at their edge
                    switch (tileTypes[tileMap[tileY][tileX]]) {
                        case 10:

                        case 11:

                        case 30: {
                            if (x % TILE_SIZE == 10) {
                                verticalSpeed =
                                        -horizontalSpeed / 10L * 2L;
                                landingGrace = 0L;
                            }
                            break;

                        }
                        case 14:

                        case 18:

                        case 31: {
                            if (x % TILE_SIZE == 10) {
                                verticalSpeed = -horizontalSpeed / 10L * 3L;
                                landingGrace = 0L;
                            }
                            break;

                        }
                        case 16: {
                            if (x % TILE_SIZE == 4) {
                                verticalSpeed =
                                        -horizontalSpeed / 10L * 2L;
                                landingGrace = 0L;
                            }
                            break;

                        }
                        case 54:

                        case 55: {
                            if (x % TILE_SIZE == 10) {
                                verticalSpeed =
                                        -horizontalSpeed / 10L * 2L;
                                landingGrace = 0L;
                            }
                            break;

                        }
                        case 56: {
                            if (x % TILE_SIZE == 10) {
                                verticalSpeed =
                                        -horizontalSpeed / 10L * 3L;
                                landingGrace = 0L;
                            }
                            break;

                        }
                        case 57: {
                            if (x % TILE_SIZE == 4) {
                                verticalSpeed =
                                        -horizontalSpeed / 10L * 3L;
                                landingGrace = 0L;
                            }
                            break;

                        }

                    }
                    continue;

                }
                // A step up stops the bike when it is more than 3 px above the front wheel's
                // bottom and more than 2 px over the previous column.
                if (groundHeight < FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom() - 3 && groundHeight < getSurfaceY(x - 1) - 2) {
                    canMove = false;
                }
            }
        }
        // A blocked bike loses both speed and power, so it has to build power again to move.
        if (canMove) {
            riderDistance += horizontalSpeed;
        } else {
            horizontalSpeed = 0;
            rider.power = 0;
        }
        // Vertical motion is applied after the horizontal move, then the rear wheel is lifted out
        // of any ground it entered.
        riderHeight += verticalSpeed;
        snapToSurface();
        boolean rearWheelIsLower = false;
        boolean rearWheelIsHigher = false;
        boolean rearWheelOnSurface = false;
        int bestPose = 0;
        int bestMargin = 999;
        // Surface and wheel heights after the move; they stay in fields because balanceRider and
        // chooseLeanForLanding read and update them.
        rearSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
        frontSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX());
        rearWheelY = FixedMath.toInt(riderHeight) + rider.getRearWheelBottom();
        frontWheelY = FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom();
        if (rearSurfaceY == rearWheelY) {
            rearWheelOnSurface = true;
        }
        if (rearSurfaceY > frontSurfaceY) {
            rearWheelIsLower = true;
        } else if (rearSurfaceY < frontSurfaceY) {
            rearWheelIsHigher = true;
        }
        // t keeps the height so each pose trial below starts from the same place.
        long t = riderHeight;


        // On the exact surface, balanceRider may tip the bike forward. Equal surfaces under both
        // points level it at pose 5. When the rear wheel's surface is lower and the other wheel
        // is more than 2 px into its surface, the pose is searched.
        if (isRearWheelGrounded() || isFrontWheelTouching()) {
            if (rearWheelY <= rearSurfaceY && frontWheelY <= frontSurfaceY && landingGrace != -1) {
                if (rearWheelOnSurface) {
                    balanceRider(rearWheelIsHigher);
                    lastSafeHeight = riderHeight;
                }
            } else if (rearSurfaceY == frontSurfaceY) {
                rider.setPose((byte) 5, rider.leanState);
                snapToGround();
                lastSafeHeight = riderHeight;
            } else if (rearWheelIsLower && frontWheelY > frontSurfaceY + 2) {
                // try each pose and keep the one that fits the ground best
                for (int p = 0; p <= 10; ++p) {
                    // Only poses on one side of the level pose 5 are tried: at most 5 when the
                    // rear surface is lower (larger y), at least 5 when it is higher.
                    if (rearSurfaceY > frontSurfaceY && p > 5) {
                        continue;
                    }
                    if (rearSurfaceY < frontSurfaceY && p < 5) {
                        continue;
                    }
                    riderHeight = t;
                    rider.setPose((byte)
                            p,
                            rider.leanState);
                    snapToSurface();
                    if (rearWheelIsHigher) {
                        rearSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
                        frontSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX());
                    }
                    int frontWheelBottomY = FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom();
                    // Keeps the pose with the smallest front gap that is at least -2, so up to 2
                    // px of overlap is accepted and pose 0 remains if none qualifies. Example:
                    // gaps 3, 0 and -1 choose the pose giving -1.
                    if (frontSurfaceY - frontWheelBottomY >= -2 && frontSurfaceY - frontWheelBottomY < bestMargin) {
                        bestMargin = frontSurfaceY - frontWheelBottomY;
                        bestPose = p;
                    }
                }
                rearSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
                riderHeight = t;
                rider.setPose((byte)
                        bestPose,
                        rider.leanState);
                snapToGround();
            } else {
                balanceRider(rearWheelIsHigher);
            }
        }
        // A rear wheel not exactly on its ground counts as airborne: verticalSpeed gains 2 *
        // GRAVITY, minCrashX records the leftmost x seen, and falling more than 7 tiles below the
        // map restarts the run at once.
        if (FixedMath.toInt(riderHeight) + rider.getRearWheelBottom() != getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX())) {
            if (FixedMath.toInt(riderDistance) <
                    minCrashX) {
                minCrashX = FixedMath.toInt(riderDistance);
            }
            verticalSpeed += 2 * GRAVITY;
            if (FixedMath.toInt(riderHeight) > (mapHeight + 7) * TILE_HEIGHT) {
                resetRun();
                return;
            }
        } else {
            airborne = false;
        }
        // A front-wheel landing needs all of these: the front wheel at or below its
        // surface, the other wheel more than 1 px above its own, the frame started in the air, and
        // a drop of more than 8 px below the last grounded height.
        if (isFrontWheelGrounded() && FixedMath.toInt(riderHeight) + rider.getRearWheelBottom() + 1 < getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX()) &&
                !rearWheelGrounded &&
                FixedMath.toInt(riderHeight) - FixedMath.toInt(
                lastSafeHeight) > 8) {
            message = null;
            System.gc();
            message = new String("Landed on front wheel");
            rider.crash((byte)
                    1,
                    riderDistance,
                    riderHeight);
            state = STATE_CRASHED;
            rider.power = 5;
            return;
        }
        // A front wheel sunk more than 8 px into its ground lifts the bike and lets balanceRider
        // tip it.
        if (getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX()) - (FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom()) < -8) {
            snapToSurface();
            balanceRider(true);
        }
        // Re-read after the pose changes above, for the bounce test that follows.
        frontSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX());
        frontWheelY = FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom();
        // surfaceDiff is the gap under the front wheel. A gap of 1 to 2 px gives a
        // one-pixel bounce, and an overlap of up to 1 px is passed on unchanged. A deeper overlap
        // refits the pose through chooseLeanForLanding.
        int surfaceDiff = frontSurfaceY - frontWheelY;
        if (surfaceDiff > 0) {
            if (surfaceDiff <= 2) {
                if (surfaceDiff > 1) {
                    surfaceDiff = 1;
                }
                if (surfaceDiff <= 1) {
                    rider.frontWheelBounce = surfaceDiff;
                    rider.riderBounce = surfaceDiff;
                } else {
                    rider.riderBounce = 1;
                    rider.frontWheelBounce = surfaceDiff;
                }
            }
        } else if (surfaceDiff >= -1) {
            if (surfaceDiff < -1) {
                surfaceDiff = -1;
            }
            if (surfaceDiff >= -1) {
                rider.frontWheelBounce = surfaceDiff;
            } else {
                rider.riderBounce = surfaceDiff + 1;
                rider.frontWheelBounce = surfaceDiff;
            }
        } else {
            chooseLeanForLanding();
        }
    }

    /**
     * Runs the same pose search as updateFrame, using rearSurfaceY and frontSurfaceY as the last
     * update left them. The height is restored to t before the chosen pose is snapped down.
     */
    private void chooseLeanForLanding() {
        long t;
        int frontWheelBottomY = 0;
        int bestPose = 0;
        int bestMargin = 999;
        t = riderHeight;

        for (int p = 0; p <= 10; ++p) {
            if (rearSurfaceY > frontSurfaceY && p > 5) {
                continue;
            }
            if (rearSurfaceY < frontSurfaceY && p < 5) {
                continue;
            }
            riderHeight = t;
            rider.setPose((byte)
                    p,
                    rider.leanState);
            snapToSurface();
            frontWheelBottomY = FixedMath.toInt(riderHeight) +
                    rider.getFrontWheelBottom();
            // Same choice as the search in updateFrame: the smallest front gap not below -2 wins,
            // and pose 0 stays if every pose sinks the wheel more than 2 px.
            if (frontSurfaceY - frontWheelBottomY >= -2 &&
                    frontSurfaceY - frontWheelBottomY <
                    bestMargin) {
                bestMargin = frontSurfaceY - frontWheelBottomY;
                bestPose = p;
            }
        }
        rearSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
        riderHeight = t;
        rider.setPose((byte)
                bestPose,
                rider.leanState);
        snapToGround();
    }

    /**
     * Runs at most once per 175 ms, and LEFT and RIGHT presses also reset that timer. While the
     * front wheel is above frontSurfaceY and pose is below 10, it tries pose + 1. It keeps
     * that pose only if the wheel still does not sink below the surface; otherwise the old pose
     * returns. The flag makes it re-read both surfaces after the trial. frontSurfaceY must be
     * current on entry.
     */
    private void balanceRider(boolean rearWheelIsHigher) {
        int pose = rider.pose;
        int frontWheelBottomY = FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom();
        if (System.currentTimeMillis() - lastBalanceTime >
                175L) {
            if (rider.pose < 10 && frontSurfaceY - frontWheelBottomY > 0) {
                rider.setPose((byte)
                        (rider.pose + 1),
                        rider.leanState);
                snapToSurface();
                if (rearWheelIsHigher) {
                    rearSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());
                    frontSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX());
                }
                int newFrontWheelBottomY = FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom();
                // A gap of 0 or more means the front wheel stays at or above its surface with pose
                // + 1, so the new pose is kept.
                if (frontSurfaceY - newFrontWheelBottomY >= 0) {
                    ++pose;
                }
                rider.setPose((byte)
                        pose,
                        rider.leanState);
                snapToSurface();
            }
            // The rear surface is refreshed every time the 175 ms timer fires, whether or not a
            // pose was tried.
            rearSurfaceY = getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX());

            lastBalanceTime = System.currentTimeMillis();
        }
    }

    /**
     * True when the rear wheel is at or below its surface (y grows downward).
     */
    public boolean isRearWheelGrounded() {
        if (FixedMath.toInt(riderHeight) + rider.getRearWheelBottom() >= getSurfaceY(FixedMath.toInt(riderDistance) + rider.getRearWheelCenterX())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact pixel contact only; a front wheel sunk into the ground gives false here but true from
     * isFrontWheelGrounded.
     */
    public boolean isFrontWheelTouching() {
        if (FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom() == getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isRearWheelGrounded, but for the front wheel.
     */
    public boolean isFrontWheelGrounded() {
        if (FixedMath.toInt(riderHeight) + rider.getFrontWheelBottom() >= getSurfaceY(FixedMath.toInt(riderDistance) + rider.getFrontWheelCenterX())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slope class of the ground under x, found with the same column search as getSurfaceY; returns
     * -3, -2, 2 or 3 by surface type and 0 for no ground or unlisted types. For example type 14
     * (offset 12 - subX, climbing to the right) gives -3 and type 15 (offset subX, dropping) gives
     * 3.
     */
    public int getSurfaceTilt(int x) {
        int tileX = x / TILE_SIZE;
        int subX = x % TILE_SIZE;
        while (tileX >= mapWidth) {
            --tileX;
        }
        int yTile = 0;
        while (yTile < mapHeight && (tileMap[yTile][tileX] == 0 || tileMap[yTile][tileX] > 44)) {
            ++yTile;
        }
        if (yTile == mapHeight) {
            return 0;
        }
        switch (tileTypes[tileMap[yTile][tileX]]) {
            case 10:

            case 11:

            case 24:

            case 25:

            case 29:

            case 30: {
                return -2;

            }
            case 12:

            case 13:

            case 26:

            case 27:

            case 32:

            case 131: {
                return 2;

            }
            case 14:

            case 18:

            case 31: {
                return -3;

            }
            case 15:

            case 21:

            case 33: {
                return 3;

            }
            // Types 8 and 9 depend on the column: only subX 0 to 4 and 11 get a tilt, and the
            // columns between count as flat.
            case 8: {
                if (subX < 5) {
                    return -2;
                } else if (subX > 10) {
                    return 2;
                }
                break;

            }
            case 9: {
                if (subX < 5) {
                    return 2;
                } else if (subX > 10) {
                    return -2;
                }
                break;

            }

        }
        return 0;
    }

    /**
     * Draws msg in white with the game's glyphs, assuming 4 px per character and 7 px per line. A
     * line is cut at the last space once it runs past (w - 20) / 4 characters, and "#n" cuts it at
     * once; any exception while scanning is swallowed and the remainder is drawn as a last line.
     * Example: w 100 cuts once b is 21 characters past the line start.
     */
    private void drawWrappedText(Graphics g, String msg, int x, int y, int w, int h) {

        int lineCount = 0;
        int lineStart = 0;
        int breakOffset = 0;
        int lineHeight = 7;
        boolean forceBreak = false;
        boolean canAdd = false;
        g.setFont(gameContext.plainFont);
        g.setColor(255, 255, 255);
        try {
            for (int b = 0; b < msg.length(); ++b) {
                char c = msg.charAt(b);
                // "#n" forces a line break
                if (c == '#') {
                    ++b;
                    switch (msg.charAt(b)) {
                        case 'n': {
                            // breakOffset points at the '#', and canAdd makes the next line start
                            // after both '#' and 'n'.
                            breakOffset = b - 1;
                            canAdd = true;
                            forceBreak = true;

                        }
                    }
                } else {
                    if (c == ' ') {
                        breakOffset = b;
                    }
                    if ((b - lineStart) * 4 > w - 20) {
                        forceBreak = true;
                    }
                }
                if (forceBreak) {
                    gameContext.drawGlyphs(g, msg.substring(lineStart, breakOffset), x, y + lineCount * lineHeight, 0);
                    ++lineCount;
                    lineStart = breakOffset + 1;
                    if (canAdd) {
                        ++lineStart;
                    }
                    breakOffset = b + 1;
                    forceBreak = false;
                    canAdd = false;
                }
            }
        } catch (Exception e) {
        }
        // Draws whatever follows the last cut as the final line.
        if (lineStart != msg.length()) {
            gameContext.drawGlyphs(g, msg.substring(lineStart, msg.length()), x, y + lineCount * lineHeight, 0);
        }
    }

    /**
     * Drops the level's map, images and tables and requests a collection before run saves progress
     * and builds the next canvas.
     */
    private void releaseResources() {
        tileMap = null;
        tileImages = null;
        backgroundImage = null;
        tileTypes = null;
        message = null;
        startColumns = null;
        System.gc();
    }

    /**
     * Any key ends a pause. Only one key is tracked: while keyHeld is set further presses are
     * ignored, and the new key's action goes to pendingKey for updateFrame to apply on the
     * following frames.
     */
    public void keyPressed(int keyCode) {
        if (state == STATE_PAUSED) {
            state = stateBeforePause;
        }
        int gameAction = getGameAction(keyCode);
        if (keyHeld) {
            return;
        }
        // lastKey and previousKeyTime keep the previous press for the tap combo; lastKeyTime is
        // also moved by lean steps in updateFrame, so the 500 ms window is measured from whichever
        // came last.
        lastKey = pendingKey;
        inputHandled = false;
        pendingKey = 0;
        previousKeyTime = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        // The left soft key quits the level in any state; run then saves progress and leaves for
        // the title or lose canvas.
        if (keyCode == KEY_SOFT_LEFT) {
            running = false;
            return;
        }
        // The right soft key is recorded before the state check so the "Next" and "Ok" labels can
        // highlight outside play.
        if (keyCode == KEY_SOFT_RIGHT) {
            pendingKey = keyCode;
            keyHeld = true;
        }
        if (state != STATE_PLAYING) {
            return;
        }
        switch (keyCode) {

            case KEY_SOFT_RIGHT: {
                pendingKey = keyCode;
                keyHeld = true;
                break;
            }
            case KEY_SOFT_LEFT: {
                resetRun();
                pendingKey = KEY_SOFT_LEFT;
                break;
            }
            // Number keys 2, 4, 5, 6 and 8 map to UP, LEFT, FIRE, RIGHT and DOWN; other keys go
            // through getGameAction, where GAME_A also accelerates.
            case Canvas.KEY_NUM2: {
                pendingKey = Canvas.UP;
                keyHeld = true;
                break;
            }
            case Canvas.KEY_NUM4: {
                pendingKey = Canvas.LEFT;
                keyHeld = true;
                break;
            }
            case Canvas.KEY_NUM5: {
                pendingKey = Canvas.FIRE;
                keyHeld = true;
                break;
            }
            case Canvas.KEY_NUM6: {
                pendingKey = Canvas.RIGHT;
                keyHeld = true;
                break;
            }
            case Canvas.KEY_NUM8: {
                pendingKey = Canvas.DOWN;
                keyHeld = true;
                break;
            }
            default: {
                switch (gameAction) {
                    case Canvas.UP: {
                        pendingKey = Canvas.UP;
                        keyHeld = true;
                        break;

                    }
                    case Canvas.LEFT: {
                        pendingKey = Canvas.LEFT;
                        keyHeld = true;
                        // quick right/left taps build up a speed boost
                        if (lastKey == Canvas.RIGHT && lastKeyTime - previousKeyTime < 500L) {
                            // The combo advances with RIGHT from 0 to 1, LEFT 1 to 2, RIGHT 2 to 3
                            // and LEFT 3 to 4, each within 500 ms of the last. At stage 4 the bike
                            // gets speed 150000 and leans back one pose; RIGHT then LEFT again
                            // goes 4 to 5 and back to 4, repeating the boost. A slow or
                            // out-of-order tap sets the stage to 0.
                            if (keyComboStage == 3 ||
                                    keyComboStage == 1 ||
                                    keyComboStage == 5) {
                                if (keyComboStage > 4) {
                                    keyComboStage = 4;
                                } else {
                                    keyComboStage++;
                                }
                            }
                            if (keyComboStage == 4) {
                                horizontalSpeed = 150000L;
                                if (rider.pose > 0) {
                                    rider.setPose(
                                            (byte) (rider.pose - 1),
                                            rider.leanState);
                                }
                            }
                        } else {
                            keyComboStage = 0;
                        }
                        break;

                    }
                    case Canvas.RIGHT: {
                        pendingKey = Canvas.RIGHT;
                        keyHeld = true;
                        if (lastKey == Canvas.LEFT && lastKeyTime - previousKeyTime < 500L) {
                            if (keyComboStage == 0 || keyComboStage == 2 || keyComboStage == 4) {
                                keyComboStage++;
                            }
                        } else {
                            keyComboStage = 0;
                        }
                        break;

                    }
                    case Canvas.DOWN: {
                        pendingKey = Canvas.DOWN;
                        keyHeld = true;
                        break;

                    }
                    case Canvas.FIRE: {
                        pendingKey = Canvas.FIRE;
                        keyHeld = true;
                        break;

                    }
                    case Canvas.GAME_A: {
                        pendingKey = Canvas.UP;
                        keyHeld = true;
                        break;

                    }
                }
                break;
            }
        }

    }

    /**
     * Releasing any key ends the hold. Releasing the right soft key turns the page or starts play
     * during tutorial text, and in a cleared level either ends the tutorial (levelIndex 3) or
     * advances levelIndex and enters STATE_LOADING, which paint then runs.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                switch (state) {
                    case STATE_TUTORIAL_TEXT:
                        if (textPage + 1 == tutorialPages[levelIndex].length) {
                            state = STATE_PLAYING;

                        } else {
                            ++textPage;
                        }
                        break;

                    case STATE_LEVEL_CLEAR:
                        if (levelIndex == TUTORIAL_LEVEL_ID) {
                            running = false;
                        } else {
                            ++levelIndex;
                            state = STATE_LOADING;
                        }
                        break;

                }
                break;
            }
        }
    }

    public void showNotify() {
    }

    /**
     * Pauses when the canvas is hidden; the check keeps the earlier saved state if hideNotify
     * comes again while already paused.
     */
    public void hideNotify() {
        if (state != STATE_PAUSED) {
            stateBeforePause = state;
        }
        state = STATE_PAUSED;
    }

    /**
     * One frame per call: updateFrame and a repaint request, a sleep to fill 28 ms, then re-queue.
     * Exceptions from the frame are swallowed so the loop goes on. Once running is false the level
     * is torn down instead and the next canvas is chosen.
     */
    public void run() {
        int frameLength = 28;
        frameCount = 0;
        totalRunMs = 0;
        if (running) {
            long startTime = System.currentTimeMillis();
            try {
                updateFrame();
                repaint();
            } catch (Exception e) {
            }
            int elapsedTime = (int) (System.currentTimeMillis() - startTime);
            ++frameCount;
            totalRunMs += elapsedTime;
            // Frames faster than 28 ms sleep for the rest; slower frames go on at once.
            if (elapsedTime <
                    frameLength && running) {
                try {
                    Thread.sleep(frameLength - elapsedTime);
                } catch (Exception ex) {
                    System.out.println("ex");
                }
            }
            Display.getDisplay(gameContext.midlet).callSerially(this);
        } else {
            threadActive = false;
            gameThread = null;
            releaseResources();
            // Progress is saved with the current levelIndex, which after a cleared level and its
            // loading is already the next level.
            SaveStore saveStore = new SaveStore();
            saveStore.saveProgress(levelIndex);
            saveStore = null;
            System.gc();
            // Levels below 4 return to the title; other levels go to the win canvas after the
            // final level and to the lose canvas otherwise, including a quit with the left soft
            // key.
            if (levelIndex < 4) {
                gameContext.midlet.startCanvas(GameCanvas.TITLE);
            } else {
                if (state == STATE_COMPLETE) {
                    gameContext.midlet.startCanvas(GameCanvas.WIN);
                } else {
                    gameContext.midlet.startCanvas(GameCanvas.LOSE);
                }
            }
        }
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The MIDP canvas and the game thread. As in the other classes all state is static; the one
 * instance exists because MIDP needs a Displayable to show and a Runnable to start. The game
 * thread runs App.initAll, then one frame after another: the frame clock, the queued keys, the
 * current state's update and drawing into the off-screen buffer, the flush, and a sleep through
 * App.sleepAndYield, where App's pause handshake parks the thread.
 *
 * Screen states ({@link #state}):
 * 0 boot (App.initAll), 1 menus (MenuScreen), 2 title picture after the sound question,
 * 3 play, 5 attack (BattleController), 6 turns pass until pendingWait, 7 a level loads, 9 a new
 * game starts, 14 a level change, 15 the high-score entry after a finished game, 16 the wait box
 * of showConfirm's jobs (saving, continuing, leaving), 8 message box over the view, 12 card game
 * (Menu), 13 game over, 18 scripted scene (letterboxed view), 20 container screen over the view,
 * 22 extras. App.pauseApp waits for the thread only in the loading states 0, 7, 9, 14 and 16
 * (mask 0x14281), which pump also uses.
 *
 * Key actions handed to MenuScreen.handleKey and Menu.onKey: 1 up, 2 down, 3 left, 4 right,
 * 5 left soft key (back; the card game labels its quit key on the left), 6 fire or select,
 * 7 right soft key (confirm; the card game's bet label is on the right), 15 clear key, 14 any
 * other key. The key code goes along, so digits 48-57 reach the cheat codes.
 *
 * Play keys (state 3): up and down step a tile forward and back, left and right turn a quarter,
 * '1' and '3' step sideways, fire attacks the unit ahead or uses the tile ahead, the right soft
 * key uses it, '7' / '*' and '9' / '#' choose the previous and next weapon, '0' looks around
 * (left and right then turn only the view) and the left soft key opens the pause menu. A step
 * runs the tile's triggers and the world's turn when the walk ends.
 */
public final class Game extends GameCanvas implements Runnable {

    /** Current screen state, see the class comment. */
    public static int state = 0;

    /** The state before the last setState, where a message box opened by a script returns. */
    private static int previousState;

    /** App.elapsedTime when the current state was entered. */
    private static int stateTime;

    /** Milliseconds one frame takes at least; the loop sleeps off what the frame left over. */
    public static int frameDelay = 40;

    /**
     * Cleared by stopThread; the loop checks it once a frame.
     */
    private static boolean running;

    /** The one wrapper all drawing goes through; its g draws into the off-screen buffer. */
    private static final Canvas gfx = new Canvas();

    /** Set when the off-screen buffer changed; the frame ends with a flush then. */
    public static boolean bufferDirty;

    // Key codes from the event thread, handled by the game thread at the start of a frame.
    private static final int[] keyQueue = new int[16];
    /**
     * A ring of 16 codes; the & 15 indexing depends on keyQueue having length 16.
     */
    private static int keyHead;
    private static int keyCount;

    /** Set by a key during boot: App.initAll then stops waiting on the loading screen. */
    public static boolean bootKeyPressed;

    // Boot stages counted by tickInit (App.initAll calls it 12 times), and the end of the wait
    // that follows them.
    private static int bootStep;
    private static int bootUntil;

    // Loading steps drawn by pump, and when the loading screen was last drawn.
    private static int loadStep;
    private static int lastPump;

    /**
     * The game's drawing area {x, y, w, h}; menus, the HUD and the card game draw relative to its
     * corner.
     */
    public static final int[] screenRect = new int[4];

    /** The physical screen, which the HUD's top and bottom bars span. */
    public static final int[] barRect = new int[4];

    /** The 3D view between the HUD bars; MapRenderer sizes its frame buffer from it. */
    public static final int[] hudRect = new int[4];

    /** The letterboxed part of the view in state 18, relative to hudRect. */
    public static final int[] subRect = new int[4];

    public static int centerX;

    // Text widths in 7-pixel characters: the HUD's top bar, HUD messages, in-game menus and
    // front-end menus. cardTextWidth is the card game's, which Menu.start sets.
    public static int barTextWidth;
    public static int textWidth;
    public static int gameTextWidth;
    public static int menuTextWidth;
    public static int cardTextWidth;

    /** The font: 9x12 cells, 16 to a row (App.loadGraphics loads it). */
    public static Image fontImage;

    /** Icons drawn for the escapes \A..\O in texts: 12x12 frames in one column. */
    public static Image textIcons;

    /** The toast's pointer: 10x6 rows at y 6 and 12. */
    public static Image cursorImage;

    /** Offset of the held weapon, passed to BattleController.drawWeapon; it bobs while walking. */
    public static int weaponSwayX;
    public static int weaponSwayY;

    /** In state 18 the held weapon is drawn this much higher, above the letterbox band. */
    public static int hudOffset;

    // What MapRenderer.render passes on to Rasterizer.setCamera: the near-plane distance in view
    // units (smaller ones overflow the inverse depth), and the tangent of half the horizontal field
    // of view in 8.8, 256 being 90 degrees.
    private static final int PROJECTION = 256;
    private static final int FIELD_OF_VIEW = 256;

    /**
     * App.instance already holds the MIDlet. Full-screen mode is set here so that initLayout reads
     * the whole screen.
     */
    public Game(App midlet) {
        // False keeps key events flowing, so keyPressed is called for each key.
        super(false);
        setFullScreenMode(true);
    }

    /** The extras screen of menu 25 (state 22), a stand-in outside these sources. */
    public final Extras extras = new Extras();

    public final void startThread() {
        running = true;
        new Thread(this).start();
    }

    /** The loop ends after the current frame. */
    public final void stopThread() {
        running = false;
    }

    public final void run() {
        try {
            if (!App.instance.initAll()) {
                App.failWithCode(57);
            }
            // The first screen is the sound question; when the saved language is gone the
            // language menu comes first, and choosing one goes back to menu 20.
            MenuScreen.setMenu(20);
            if (Packet.languageMissing) {
                MenuScreen.navigateTo(19);
            }
            while (running) {
                int start = App.elapsedMillis();
                // The previous frame's start is kept, so moveCamera eases by the time between two
                // frames.
                App.lastTime = App.elapsedTime;
                App.elapsedTime = start;
                handleKeys();
                update();
                draw();
                if (bufferDirty) {
                    bufferDirty = false;
                    flushGraphics();
                }
                // At least 1 ms is slept even when the frame took too long, so the thread always
                // yields. A 25 ms frame sleeps 15 ms.
                App.sleepAndYield(Math.max(frameDelay - (App.elapsedMillis() - start), 1));
            }
        } catch (Throwable e) {
            App.showError(e, 1);
        }
    }

    /**
     * Reads the screen size and lays out every rectangle and text width the other classes read.
     */
    public static final boolean initLayout() {
        Game screen = App.gameScreen;
        gfx.g = screen.getGraphics();
        int w = screen.getWidth();
        int h = screen.getHeight();
        setRect(screenRect, 0, 0, w, h);
        setRect(barRect, 0, 0, w, h);
        // The view fills the space between the 25-pixel bars, at most 256 rows high (the sky
        // texture MapRenderer.render scrolls has 256), and an even number of rows, as
        // MapRenderer.resetState wants.
        int viewHeight = Math.min(h - 50, 256) & ~1;
        setRect(hudRect, 0, 25 + (h - 50 - viewHeight) / 2, w, viewHeight);
        // The scripted-scene letterbox takes an eighth of the view at the top and at the bottom;
        // HudOverlay writes the scene's texts into these bands.
        int band = viewHeight / 8;
        setRect(subRect, 0, band, w, viewHeight - 2 * band);
        hudOffset = band;
        centerX = w / 2;
        // The top bar may start with a 20-pixel icon; in-game menus indent by 16 and front-end
        // menus by 1, and both may lose a column to the scroll bar.
        barTextWidth = (w - 22) / 7 - 1;
        textWidth = (w - 4) / 7;
        gameTextWidth = (w - 16) / 7 - 1;
        menuTextWidth = (w - 2) / 7 - 1;
        return true;
    }

    private static final void setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    /**
     * Between the stages of App.initAll: one step more on the loading screen. After
     * startBootWait it tells whether the loading screen still stays up.
     */
    public static final boolean tickInit() {
        // Capped at 12, so the boot bar never runs past its frame.
        if (bootStep < 12) {
            bootStep++;
        }
        drawLoading();
        App.gameScreen.flushGraphics();
        bufferDirty = false;
        // bootUntil is 0 until startBootWait, so before it this is always false.
        return App.elapsedMillis() < bootUntil;
    }

    /** Starts the short wait on the full loading screen at the end of App.initAll. */
    public static final void startBootWait() {
        bootStep = 12;
        bootUntil = App.elapsedMillis() + 1000;
    }

    /**
     * A step of a long load or save: yields, so that the pause handshake works, and in the
     * loading states redraws the loading screen, at most every 100 ms unless forced.
     */
    public static final void pump(boolean force) {
        App.yieldFrame();
        int now = App.elapsedMillis();
        // Mask 0x14281 has bits 0, 7, 9, 14 and 16 set, one for each loading state.
        if ((1 << state & 0x14281) != 0 && (force || now - lastPump >= 100)) {
            lastPump = now;
            loadStep++;
            drawLoading();
            App.gameScreen.flushGraphics();
            bufferDirty = false;
        }
    }

    /**
     * A bar on black: the boot stages while booting, otherwise a bar that keeps filling as the
     * load goes on. Booting draws no text, because the font may not be loaded yet; later the
     * wait text (loadingText) shows under the bar.
     */
    private static final void drawLoading() {
        Canvas c = gfx;
        c.setClipRect(screenRect);
        c.fillRectBlack(0, 0, screenRect[2], screenRect[3]);
        int w = screenRect[2] * 3 / 4;
        int x = (screenRect[2] - w) / 2;
        int y = screenRect[3] / 2 - 4;
        // After boot the bar runs through 16 steps (0-15) and then starts empty again. With a
        // 180-pixel bar, step 15 fills all 176 inner pixels.
        int fill = state == 0 ? bootStep * (w - 4) / 12 : (loadStep & 15) * (w - 4) / 15;
        c.setColor(0xFFFFFF);
        c.drawRect(x, y, w - 1, 7);
        c.fillRect(x + 2, y + 2, fill, 4);
        // In state 0 no text is drawn, as the font may not be loaded.
        if (state != 0 && loadingText != 0) {
            Packet text = Packet.obtain();
            Packet.appendText(loadingText, text);
            c.drawTextLine(text, centerX, y + 14, 1);
            text.release();
        }
        bufferDirty = true;
    }

    /** Enters a screen state; the whole HUD is drawn again for it. */
    public static final void setState(int newState) {
        // A skipped scene (GameWorld.runCommands) runs until the scene hands back; the scene's
        // camera binding (ScriptInterpreter.bindSlot) ends with it, so units see the player again.
        if (state == 18) {
            GameWorld.running = false;
            GameWorld.mapLoading = false;
        }
        // previousState is taken even when the state does not change.
        previousState = state;
        state = newState;
        stateTime = App.elapsedTime;
        refreshHud();
    }

    /** The off-screen buffer changed: the frame ends with a flush. */
    public static final void refresh() {
        bufferDirty = true;
    }

    /** With all set (GameWorld, when a turn starts or ends) every HUD part is drawn again too. */
    public static final void refresh(boolean all) {
        if (all) {
            refreshHud();
        } else {
            refresh();
        }
    }

    /**
     * Marks every HUD part for drawing. The scene texts (0x10) clear the letterbox bands, so they
     * are drawn in state 18 only.
     */
    public static final void refreshHud() {
        // Bit 0x10 is left out of every state but 18, so the scene texts do not clear the bands
        // over the view.
        HudOverlay.dirtyFlags |= state == 18 ? 0x1F : 0x0F;
        bufferDirty = true;
    }

    /**
     * App.startApp after a pause: the screen is drawn again and a looping tune, which pauseApp
     * stopped, plays on.
     */
    public static final void updateState() {
        refreshHud();
        if (Sound.looping) {
            Sound.playChannel(2);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys during boot are never queued, so none of them reaches the first menu.
        if (state == 0) {
            bootKeyPressed = true;
            return;
        }
        synchronized (keyQueue) {
            // When 16 keys are waiting, further keys are dropped.
            if (keyCount < keyQueue.length) {
                // + binds before &, so this is the slot after the last queued key.
                keyQueue[keyHead + keyCount & 15] = keyCode;
                keyCount++;
            }
        }
    }

    private static final void handleKeys() {
        while (true) {
            int code;
            // The lock covers only the dequeue; onKey runs outside it, so a long handler never
            // holds up the event thread.
            synchronized (keyQueue) {
                if (keyCount == 0) {
                    return;
                }
                code = keyQueue[keyHead];
                keyHead = keyHead + 1 & 15;
                keyCount--;
            }
            onKey(code, actionFor(code));
        }
    }

    /**
     * The action number for a device key code: soft, centre and clear keys by their usual codes,
     * the rest by game action.
     */
    private static final int actionFor(int code) {
        switch (code) {
        case -6:
            return 5;
        case -7:
            return 7;
        case -5:
            return 6;
        case -8:
            return 15;
        }
        int gameAction = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no key; it then
            // counts as any other key (14).
            gameAction = App.gameScreen.getGameAction(code);
        } catch (IllegalArgumentException ignored) {
        }
        switch (gameAction) {
        case GameCanvas.UP:
            return 1;
        case GameCanvas.DOWN:
            return 2;
        case GameCanvas.LEFT:
            return 3;
        case GameCanvas.RIGHT:
            return 4;
        case GameCanvas.FIRE:
            return 6;
        }
        return 14;
    }

    private static final void onKey(int code, int action) {
        switch (state) {
        case 1:
            MenuScreen.handleKey(code, action);
            break;
        case 2:
            // Any key on the title picture opens menu 3.
            MenuScreen.setMenu(3);
            break;
        case 3:
            playKey(code, action);
            break;
        case 8:
            boxKey(action);
            break;
        case 12:
            Menu.onKey(action, code);
            break;
        case 15:
            scoreKey(action);
            break;
        case 18:
            // A key skips the scripted scene: its script runs to its end at once.
            GameWorld.runCommands();
            break;
        case 20:
            containerKey(action);
            break;
        case 22:
            // The extras screen hands back to the menu it was opened from.
            if (!App.gameScreen.extras.keyPressed(action)) {
                MenuScreen.goBack();
            }
            break;
        }
    }

    /** One frame of the current state's logic. */
    private static final void update() {
        int now = App.elapsedTime;
        if (state == 3 && !levelLoaded) {
            // Leaving to play with no level (the high-score table at the title) is the title.
            toTitle();
        }
        switch (state) {
        case 3:
        case 5:
        case 6:
        case 8:
        case 13:
        case 18:
        case 20:
            // Missiles, tweens and waiting scripts go on under every screen that shows the world.
            GameWorld.tickEffects(now);
            GameWorld.updateTweens();
            GameWorld.runScripts(now);
            // The camera eases by the milliseconds since the last frame.
            moveCamera(now - App.lastTime);
            shakeView(now);
            if (worldChanged) {
                findTarget();
            }
            break;
        }
        switch (state) {
        case 1:
            // The title comes back without its picture after a game freed it.
            if (MenuScreen.currentMenu == 3 && MenuScreen.titleImage == null) {
                loadTitle();
                MenuScreen.setMenu(3);
            }
            if (messageText != -1 && now > messageUntil) {
                // The menu is built again so that its full repaint covers the message.
                messageText = -1;
                int cursor = MenuScreen.cursor;
                // The menu's cursor is kept across the rebuild.
                MenuScreen.setMenu(MenuScreen.currentMenu);
                MenuScreen.cursor = cursor;
            }
            break;
        case 3:
            // A world turn runs until no unit moves any more, then control returns to the player.
            if (GameWorld.paused != 0) {
                GameWorld.advanceTurn();
            } else if (boxCount > 0 && !walking) {
                openBox(state);
            }
            if (huntState == 4 && now >= huntTimer) {
                huntState = 1;
            }
            break;
        case 5: {
            // Read before update and endBattle, which end the battle and so change attacker.
            boolean playerAttack = BattleController.attacker == null;
            if (BattleController.update() == 0) {
                BattleController.endBattle();
                // A fatal hit has already switched to state 13.
                if (state == 5) {
                    setState(3);
                    // The player's attack was the player's turn; the world's turn follows. An
                    // enemy attack came from a world turn, which state 3 carries on.
                    if (playerAttack) {
                        worldTurn();
                    }
                }
            }
            break;
        }
        case 6:
            // Turns pass by themselves until the time a script waits for.
            if (GameWorld.paused != 0) {
                GameWorld.advanceTurn();
            } else if (now >= pendingWait) {
                setState(3);
            } else {
                GameWorld.runTurn();
            }
            break;
        case 13:
            // The death shake runs out while the view darkens, then the game-over menu opens.
            fadeLevel = Math.min(255, (now - stateTime) * 255 / 2000);
            MapRenderer.needsRedraw = true;
            if (now - stateTime > 2000) {
                fadeLevel = 0;
                levelLoaded = false;
                MenuScreen.setMenu(24);
            }
            break;
        case 7:
            // The loading screen is up; the level loads now.
            playLevel(MenuScreen.pendingLevel);
            break;
        case 9:
            // A new game: the first level's briefing, then the level with its starting kit, its
            // script variables set back.
            for (int i = 0; i < 64; i++) {
                GameWorld.statRecord[i] = 0;
            }
            levelLoaded = false;
            levelComplete = false;
            startKit = true;
            GameWorld.actionCursor = 0;
            // loadLevel sets state 7, so this state runs one frame only.
            loadLevel(1, false);
            break;
        case 14:
            // A level change asked for by a script or a fade: the pending level, with the
            // background sound stopped when the script asked for other music.
            if (musicDirty) {
                musicDirty = false;
                Sound.stopBackground();
            }
            loadLevel(MenuScreen.pendingLevel, false);
            break;
        case 15:
            startScoreEntry();
            break;
        case 16:
            // The wait box is on the screen; the job runs now.
            runJob();
            break;
        case 18:
            // The scene's camera moves on, and the view is drawn from where it is, as the script
            // that started the scene asked (renderPending); a move's end resumes the script
            // waiting for it.
            GameWorld.currentSlot.schedule(now);
            if (GameWorld.renderPending) {
                requestRedraw();
            }
            break;
        }
    }

    /** Draws the current state into the off-screen buffer. */
    private static final void draw() {
        Canvas c = gfx;
        c.setClipRect(screenRect);
        switch (state) {
        case 1:
            MenuScreen.paintMenu(c);
            bufferDirty = true;
            break;
        case 2:
            c.fillRectBlack(0, 0, screenRect[2], screenRect[3]);
            if (MenuScreen.titleImage != null) {
                c.drawImageAnchored(MenuScreen.titleImage, centerX, screenRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            bufferDirty = true;
            break;
        case 3:
        case 5:
        case 6:
        case 8:
        case 13:
        case 18:
        case 20:
            drawWorld(c);
            break;
        case 12:
            Menu.paint(c);
            drawSoftKeys(c);
            break;
        case 15:
            drawScoreEntry(c);
            break;
        case 22:
            App.gameScreen.extras.paint(c);
            bufferDirty = true;
            break;
        default:
            drawLoading();
            break;
        }
        // Overlays are drawn after their state's base picture, so they lie on top of it.
        switch (state) {
        case 1:
            drawMessage(c);
            break;
        case 8:
            drawBox(c);
            break;
        case 20:
            drawContainer(c);
            break;
        }
    }

    /**
     * The 3D view and the HUD. The view is rendered again only when MapRenderer asks for it or a
     * fade darkens it, but blitted every frame, so that particles move over it; the HUD parts that
     * lie over the view are then drawn again.
     */
    private static final void drawWorld(Canvas c) {
        if (MapRenderer.needsRedraw || MapRenderer.isFading()) {
            // The eyes, moved by the script's view offset (viewX back along the facing, viewY to
            // the right, viewZ up; the facing steps are 64 long); the look offset turns the view.
            int x = (cameraX << 4) - facingX * viewX / 4 - facingY * viewY / 4;
            int y = (cameraY << 4) - facingY * viewX / 4 + facingX * viewY / 4;
            // + binds before <<, so the view offset is scaled along with the camera's height.
            int z = cameraZ + viewZ << 4;
            int yaw = cameraAngle + viewOffsetX;
            int pitch = cameraPitch;
            MapSlot scene = GameWorld.currentSlot;
            if (state == 18 && scene != null) {
                // A scripted scene looks through its camera layer.
                x = scene.posX;
                y = scene.posY;
                z = scene.posZ;
                yaw = scene.facing;
                pitch = scene.angle;
            }
            MapRenderer.render(x, y, z, yaw, pitch, PROJECTION, FIELD_OF_VIEW);
            BattleController.drawWeapon(weaponSwayX, weaponSwayY);
            if (MapRenderer.isFading()) {
                MapRenderer.updateFade();
            }
            if (fadeLevel > 0) {
                MapRenderer.darken(fadeLevel);
            }
        }
        MapRenderer.blit(c);
        Effects.renderAll(c);
        if (floatingDirty) {
            // The status durations were shown; the panel is drawn again until they time out.
            floatingDirty = false;
            HudOverlay.dirtyFlags |= 4;
        }
        // Bit 4, the bottom bar, is left out here; it is drawn again only when something else
        // marks it.
        HudOverlay.dirtyFlags |= state == 18 ? 0x1B : 0x0B;
        if ((HudOverlay.dirtyFlags & 4) != 0) {
            // With the bottom bar the rows between the view and the bars, which nothing else
            // draws, are cleared of what a menu left there.
            int bottom = hudRect[1] + hudRect[3];
            // These are the rows between the top bar and the view, and between the view and the
            // bottom bar.
            c.fillRectBlack(0, 25, screenRect[2], hudRect[1] - 25);
            c.fillRectBlack(0, bottom, screenRect[2], barRect[3] - 25 - bottom);
        }
        HudOverlay.render(c);
        drawDebug(c);
        bufferDirty = true;
    }

    // ---- the player and the view

    /**
     * Where the player is for the game: world units (64 a tile, tile centres at 64n+32, the eyes
     * 36 above the floor), the facing (1024 a turn, 0 along +x, 256 along -y) and the pitch. While
     * a turn runs the short way round, the facing may lie outside 0..1023.
     */
    public static int playerX;
    public static int playerY;
    public static int playerZ;
    public static int playerAngle;
    public static int playerPitch;

    /** What the view shows: it eases from the walk's start to the player's values. */
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;

    /** Where the current walk started; the player's own values when no walk runs. */
    public static int lastX;
    public static int lastY;
    public static int lastZ;

    /** The facing as a tile step of directionTable (64, -64 or 0 each). */
    public static int facingX;
    public static int facingY;

    /**
     * Tile steps (dx, dy) of the eight facings, 45 degrees apart from +x (facing n is angle
     * 128n); two on is a quarter turn to the left.
     */
    public static final byte[] directionTable = {64, 0, 64, -64, 0, -64, -64, -64, -64, 0, -64, 64, 0, 64, 64, 64};

    /** During a walk the eyes climb or drop pathStepSize units a frame, for pathLength frames. */
    public static int pathStep;
    public static int pathLength;
    public static int pathStepSize = 4;

    /** A turn is on the screen; the view faces playerAngle + turnOffset. */
    public static boolean turning;
    public static int turnOffset;

    /** Set while the view eases toward the player. */
    private static boolean walking;

    /** The direction of the player's step, a directionTable index. */
    private static int stepDirection;

    /**
     * The player's own step is under way: the walk's end runs the tile and the world's turn. A
     * script that places the player at once clears it.
     */
    public static boolean inputLocked;

    /** The player's keys wait until this time (GameState.tick sets it after a hazard's hit). */
    public static int timeoutAt;

    /** The script that waits with a wait of -1 for the walk or the turn to end (opcodes 15, 69). */
    public static ScriptInterpreter pendingScript;

    /** Added to the view's facing: set by script opcode 53, or by the player in look mode. */
    public static int viewOffsetX;
    private static boolean lookMode;

    /** The script's view offset (setViewOffset), in world units: back, sideways and up. */
    private static int viewX;
    private static int viewY;
    private static int viewZ;

    /** 0 while the view is at the player's eyes, 1 while a view offset moves it away. */
    public static int viewMode;

    /** A push on the player (Unit.moveToward): the tile step, and how many tiles. */
    public static int moveX;
    public static int moveY;
    public static int moveSteps;

    /** The pushed axis: its coordinate before the push and the push's length. */
    public static int focusCoord;
    public static int focusRange;

    /**
     * The view shakes until shakeUntil; MapRenderer.render moves it shakeStrength units sideways
     * and shakeLift up.
     */
    public static int shakeUntil;
    public static int shakeStrength;
    public static int shakeLift;
    private static int shakePower;

    /** The view's speed in world units per 40 ms (2..64 in the settings; debug action 109). */
    public static int viewSpeed = 8;

    /** Config and debug menu set the view's speed here. */
    public static final void setViewSpeed(int speed) {
        viewSpeed = speed;
    }

    /** The facing's index into directionTable. */
    private static final int facingIndex() {
        // Adding 64 rounds to the nearest eighth, and the mask takes in facings outside 0..1023.
        // Angle 200 gives 2, 1000 gives 0 and -256 gives 6.
        return (playerAngle + 64 & 0x3FF) >> 7;
    }

    /**
     * Takes the facing vector from the player's facing; with snap the view turns there at once.
     */
    public static final void adjustFacing(boolean snap) {
        int d = facingIndex() << 1;
        facingX = directionTable[d];
        facingY = directionTable[d + 1];
        if (snap) {
            // Here the facing is brought back into 0..1023.
            playerAngle &= 0x3FF;
            cameraAngle = playerAngle;
            turning = false;
            turnOffset = 0;
            requestRedraw();
        }
    }

    /**
     * Starts the walk from the last position to the player's: the view goes back to where the
     * walk starts and eases on from there frame by frame. With snap it is at the end at once.
     */
    public static final void rebuildView(boolean snap) {
        // The view jumps back to the last position, so lastX..lastZ must be set before the
        // player's values change.
        cameraX = lastX;
        cameraY = lastY;
        cameraZ = lastZ;
        pathStep = 0;
        walking = true;
        adjustFacing(false);
        requestRedraw();
        if (snap) {
            endWalk();
        }
    }

    /** Eases the view toward the player for the time the frame took; the walk ends there. */
    private static final void moveCamera(int elapsed) {
        // A push waits until the current walk has ended.
        if (moveSteps > 0 && !walking) {
            push();
        }
        if (!walking) {
            // A scene (state 18) may have placed the player without a walk: the view catches up.
            if (state != 18 && (cameraX != playerX || cameraY != playerY || cameraZ != playerZ || cameraAngle != playerAngle)) {
                endWalk();
            }
            return;
        }
        // At speed 8 and 40 ms a frame the view moves 8 units, so a tile takes 8 frames. At least
        // 1 unit keeps it moving on fast frames.
        int speed = Math.max(viewSpeed * elapsed / 40, 1);
        cameraX = approach(cameraX, playerX, speed);
        cameraY = approach(cameraY, playerY, speed);
        // The height moves a fixed step per frame for pathLength frames, whatever the frame time,
        // then snaps to the end.
        if (pathStep < pathLength) {
            pathStep++;
            cameraZ = approach(cameraZ, playerZ, pathStepSize);
        } else {
            cameraZ = playerZ;
        }
        // The facing moves 4 times as fast, so a quarter turn (256) takes as many frames as a
        // tile. The pitch moves twice as fast.
        cameraAngle = approach(cameraAngle, playerAngle, speed * 4);
        cameraPitch = approach(cameraPitch, playerPitch, speed * 2);
        turnOffset = cameraAngle - playerAngle;
        turning = turnOffset != 0;
        // The held weapon bobs once a tile, up to 8 pixels sideways and 4 down.
        int bob = MapRenderer.sineTable[(cameraX + cameraY) * 8 & 0x3FF] >> 13;
        weaponSwayX = bob;
        weaponSwayY = Math.abs(bob) >> 1;
        requestRedraw();
        if (cameraX == playerX && cameraY == playerY && cameraZ == playerZ && !turning && cameraPitch == playerPitch) {
            endWalk();
        }
    }

    private static final int approach(int value, int target, int step) {
        // The step never goes past the target.
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    /**
     * The walk has ended: the view is the player's, the script that waited for it goes on, and a
     * step of the player's own arrives.
     */
    private static final void endWalk() {
        // The view is made the player's before the waiting script runs, so a walk that script
        // starts begins from here.
        walking = false;
        cameraX = lastX = playerX;
        cameraY = lastY = playerY;
        cameraZ = lastZ = playerZ;
        cameraPitch = playerPitch;
        weaponSwayX = 0;
        weaponSwayY = 0;
        adjustFacing(true);
        findTarget();
        ScriptInterpreter script = pendingScript;
        pendingScript = null;
        resumeScript(script);
        // A script that placed the player meanwhile (inputLocked cleared) has cancelled the step.
        if (inputLocked) {
            arrive();
        }
    }

    /** Runs on a script that waits with a wait of -1, which resumeIfReady never resumes. */
    private static final void resumeScript(ScriptInterpreter script) {
        // Only a script that waits with -1 is resumed, and only once: its wait is cleared first.
        if (script != null && script.running && script.waitTime == -1) {
            script.waitTime = 0;
            script.execute();
        }
    }

    /** Moves the player as far as the push Unit.moveToward left, as a walk. */
    private static final void push() {
        walkTo(playerX + moveX * 64 * moveSteps, playerY + moveY * 64 * moveSteps);
        moveSteps = 0;
    }

    /** Moves the player to (x, y), the eyes over the floor there, and starts the walk there. */
    private static final void walkTo(int x, int y) {
        // The walk starts from where the player stands now.
        lastX = playerX;
        lastY = playerY;
        lastZ = playerZ;
        GameState.updatePlayerStatus();
        playerX = x;
        playerY = y;
        // The eyes are 36 units above the floor of the target tile.
        playerZ = MapRenderer.heightAt(x, y) + 36;
        GameState.updateCursor();
        // This rounds up: a climb of 10 at 4 units a frame takes 3 frames.
        pathLength = (Math.abs(playerZ - lastZ) + pathStepSize - 1) / pathStepSize;
        rebuildView(false);
    }

    /**
     * Shakes the view for time ms by strength units and, when vibration is on, vibrates the phone
     * for vibration ms.
     */
    public static final void shake(int time, int strength, int vibration) {
        // A time of 0 leaves a running shake as it is but may still vibrate.
        if (time > 0) {
            shakeUntil = App.elapsedTime + time;
            shakePower = strength;
        }
        if (vibration > 0 && Sound.isVibrationEnabled()) {
            App.display.vibrate(vibration);
        }
    }

    private static final void shakeView(int now) {
        if (now < shakeUntil) {
            // The sideways sway repeats every 256 ms. The lift starts a quarter period later,
            // repeats every ~171 ms and has half the amplitude.
            shakeStrength = shakePower * MapRenderer.sineTable[now * 4 & 0x3FF] >> 16;
            shakeLift = shakePower * MapRenderer.sineTable[now * 6 + 256 & 0x3FF] >> 17;
            requestRedraw();
        } else if (shakeStrength != 0 || shakeLift != 0) {
            shakeStrength = 0;
            shakeLift = 0;
            requestRedraw();
        }
    }

    /** Script opcodes 15 and 52: the view is at the player's eyes again. */
    public static final void resetCamera() {
        viewX = 0;
        viewY = 0;
        viewZ = 0;
        viewMode = 0;
        viewOffsetX = 0;
        lookMode = false;
        requestRedraw();
    }

    /** Script opcode 48: the view moves x units back, y sideways and z up from the eyes. */
    public static final void setViewOffset(int x, int y, int z) {
        viewX = x;
        viewY = y;
        viewZ = z;
        viewMode = (x | y | z) != 0 ? 1 : 0;
        requestRedraw();
    }

    /** Look mode: left and right turn only the view (viewOffsetX), up to a quarter each way. */
    public static final void setLookMode(boolean on) {
        lookMode = on;
        viewOffsetX = 0;
        requestRedraw();
    }

    /** Set by GameWorld when units moved: the target ahead is looked for again. */
    public static boolean worldChanged;

    /** Cleared when a turn starts (GameWorld.runTurn), set when the world's turn has ended. */
    public static boolean turnEnded;

    /** Cleared by GameWorld when a slide ends. */
    public static boolean sliding;

    /** The 3D view must be rendered again. */
    public static final void requestRedraw() {
        MapRenderer.needsRedraw = true;
    }

    // ---- the player's turn

    /** Categories that stop a step, as Unit.moveToward has them for the player. */
    private static final int MOVE_MASK = 13501;

    /** Categories a look ahead finds: all but the player; walls end it. */
    private static final int TARGET_MASK = 0xFFFD;

    /** Categories that using takes or talks to: items (6), people and signs (8), pickups (11). */
    private static final int USE_MASK = 1 << 6 | 1 << 8 | 1 << 11;

    /**
     * Tile-trigger bits of the player's actions: stepping onto a tile and using the tile ahead,
     * each with 0x10 << the facing (the step's direction) in the direction bits 0xFF0. Hits are
     * 4 with encodeWeapon's bits (BattleController).
     */
    private static final int STEP_TRIGGER = 1;
    private static final int USE_TRIGGER = 2;

    /** The first unit ahead, up to eight tiles, becomes the HUD's current target. */
    private static final void findTarget() {
        // Cleared first, so a change during the sweep asks for another look.
        worldChanged = false;
        if (!levelLoaded) {
            return;
        }
        // Facing steps of 64 times 8 reach eight tiles ahead.
        GameWorld.sweepCircle(playerX, playerY, playerX + facingX * 8, playerY + facingY * 8, GameWorld.entityPool[1], TARGET_MASK, 16);
        Unit hit = GameWorld.firstHit;
        // A hit of category 0 ends the look with no target.
        GameState.currentTarget = hit != null && hit.kind.category != 0 ? hit : null;
    }

    private static final void playKey(int code, int action) {
        // The left soft key opens the pause menu; while a script holds a pause, it asks to leave.
        if (action == 5) {
            if (pendingPause) {
                quitRequested = true;
            } else {
                MenuScreen.setMenu(28);
            }
            return;
        }
        // Keys in these conditions are dropped, not kept for later.
        if (walking || inputLocked || dirty || GameWorld.paused != 0 || pendingScript != null || App.elapsedTime < timeoutAt) {
            return;
        }
        // In aim mode the aim digits take precedence; other keys fall through.
        if (aimMode && aimKey(code)) {
            return;
        }
        // Digit codes are matched before game actions. A digit the device maps to an action, and
        // that is not listed here, then acts as that action.
        switch (code) {
        case '0':
            setLookMode(!lookMode);
            return;
        case '1':
            // Two eighths on is a quarter to the left, so '1' steps left, '3' right and a turn of
            // 4 goes back.
            step(2);
            return;
        case '3':
            step(-2);
            return;
        case '7':
        case '*':
            GameState.selectPreviousTab();
            return;
        case '9':
        case '#':
            GameState.selectNextTab();
            return;
        }
        switch (action) {
        case 1:
            step(0);
            break;
        case 2:
            step(4);
            break;
        case 3:
            turn(256);
            break;
        case 4:
            turn(-256);
            break;
        case 6:
            fire();
            break;
        case 7:
            use();
            break;
        }
    }

    /** A quarter turn, or in look mode half of one of the view alone. */
    private static final void turn(int delta) {
        if (lookMode) {
            // Each press turns the view by 128, an eighth, so two presses reach the 256 limit.
            viewOffsetX = Math.max(-256, Math.min(256, viewOffsetX + delta / 2));
            requestRedraw();
            return;
        }
        lastX = playerX;
        lastY = playerY;
        lastZ = playerZ;
        // The start is brought into 0..1023 so the ease runs the short way: 960 turned right gives
        // 704.
        cameraAngle = playerAngle & 0x3FF;
        playerAngle = cameraAngle + delta;
        rebuildView(false);
    }

    /**
     * A step to the next tile, turn eighths from the facing; walking into something uses it
     * instead.
     */
    private static final void step(int turn) {
        if (lookMode) {
            setLookMode(false);
        }
        int d = (facingIndex() + turn & 7) << 1;
        int x = playerX + directionTable[d];
        int y = playerY + directionTable[d + 1];
        // The map is 2048 units, 32 tiles, on each side.
        if (x < 0 || y < 0 || x >= 2048 || y >= 2048) {
            return;
        }
        GameWorld.sweepCircle(playerX, playerY, x, y, GameWorld.entityPool[1], MOVE_MASK, 16);
        if (GameWorld.firstHit != null) {
            // Only a blocked step forward uses what blocks it; sideways and backward steps just
            // fail.
            if (turn == 0) {
                use();
            }
            return;
        }
        walkTo(x, y);
        // The trigger direction bit comes from this: step direction 2 gives 0x40.
        stepDirection = d >> 1;
        // Set after walkTo, so the walk's end knows it is the player's own step.
        inputLocked = true;
    }

    /**
     * The player's step has ended: what lies on the tile is taken, its step triggers run and
     * the world takes its turn.
     */
    private static final void arrive() {
        inputLocked = false;
        Unit item = GameWorld.entityAtMatching(playerX, playerY, 1 << 6 | 1 << 11);
        if (item != null) {
            item.tryAction();
        }
        // Tile coordinates are world units divided by 64.
        GameWorld.runScript(playerX >> 6, playerY >> 6, STEP_TRIGGER | 0x10 << stepDirection, true);
        // A trigger may have left state 3 (a box, a scene, a level change); the world's turn waits
        // for play then.
        if (state == 3) {
            worldTurn();
        }
    }

    /** The player's turn is over: unless one runs already, the world's turn follows. */
    private static final void worldTurn() {
        if (GameWorld.paused == 0) {
            if (GameWorld.dirty) {
                GameWorld.commitTurn(true);
            }
            GameWorld.runTurn();
        }
    }

    /**
     * Attacks the target ahead with the current weapon; what cannot be attacked is used when it
     * lies on the next tile, else the first unit behind it that can be attacked is.
     */
    private static final void fire() {
        Unit target = GameState.currentTarget;
        if (target != null && (USE_MASK & 1 << target.kind.category) != 0
                && GameWorld.entityAtMatching(playerX + facingX, playerY + facingY, USE_MASK) == null) {
            GameWorld.sweepCircle(playerX, playerY, playerX + facingX * 8, playerY + facingY * 8, GameWorld.entityPool[1], TARGET_MASK & ~USE_MASK, 16);
            // Only a unit of category 2 behind the usable one becomes the target.
            if (GameWorld.firstHit != null && GameWorld.firstHit.kind.category == 2) {
                target = GameWorld.firstHit;
            }
        }
        if (target != null && (USE_MASK & 1 << target.kind.category) == 0) {
            int[] at = target.getPosition();
            GameState.tryStartMove(target, at[0], at[1]);
            return;
        }
        use();
    }

    /** Uses the tile ahead: takes or talks to what stands there, and runs its use triggers. */
    private static final void use() {
        int x = playerX + facingX;
        int y = playerY + facingY;
        Unit unit = GameWorld.entityAtMatching(x, y, USE_MASK);
        if (unit != null) {
            unit.tryAction();
            // What was taken or bought is gone from the view.
            requestRedraw();
        }
        GameWorld.runScript(x >> 6, y >> 6, USE_TRIGGER | 0x10 << facingIndex(), true);
    }

    /** The world's turn has ended: the player may act again. */
    public static final void resumePlay() {
        turnEnded = true;
        inputLocked = false;
        findTarget();
        refresh(true);
    }

    /** A script's wait holds the game: turns pass by themselves until pendingWait (state 6). */
    public static final void waitForScript() {
        setState(6);
    }

    /** The time until which a waiting script keeps the game in state 6. */
    public static int pendingWait;

    /**
     * A pause a script holds (opcode 16); the pause key then asks to leave (quitRequested), which
     * opcode 54 acts on.
     */
    public static boolean pendingPause;
    public static boolean quitRequested;

    public static final void applyPause() {
        pendingPause = false;
    }

    public static final void cancelPause() {
        pendingPause = false;
        quitRequested = false;
    }

    public static final void setPaused(boolean paused) {
        pendingPause = paused;
        quitRequested = false;
    }

    /** The HUD's selection changed (target, weapon or box): counted afresh, the top bar redrawn. */
    public static int selection;

    public static final void resetSelection() {
        selection = 0;
        HudOverlay.dirtyFlags |= 2;
    }

    /** Set by BattleController after a hit from aside or behind: when its hint may come. */
    public static int hintDeadline;

    /** Whether the hit-direction hint was shown on this level (GameWorld.resetWorld clears it). */
    public static boolean hintShown;

    /** The extra share of an enemy's hit on harder difficulties (applyDifficulty). */
    public static int comboBonus;

    /** Sets what hangs on GameWorld.configMode, the difficulty: 1, 2 or 4. */
    public static final void applyDifficulty() {
        comboBonus = GameWorld.configMode * 2;
    }

    /**
     * The tile-trigger weapon bits of a hit with this action: 0x1000 for the hand weapons and
     * the kick (0-3), 0x4000 for the blasts (weapon type 1, as a bomb's own blast), else 0x2000.
     */
    public static final int encodeWeapon(long action) {
        if (action <= 3) {
            return 0x1000;
        }
        // Byte 6 of the action's row is the weapon type.
        if (BattleController.unitStats[(int) action * 9 + 6] == 1) {
            return 0x4000;
        }
        return 0x2000;
    }

    // ---- the kick-and-aim and the treasure minigames

    /**
     * Aim mode (the special level that loadMode 3 starts): the kick sends the ball aimDistance
     * tiles ahead and aimSide tiles aside once aimLocked is set; aimCell is the target cell hit.
     */
    public static boolean aimMode;
    public static int aimLocked;
    public static int aimDistance = 3;
    public static int aimSide;
    public static int aimCell;

    /**
     * The aim keys: '2' and '8' the distance (1-5 tiles), '4' and '6' the side (-2..2), '5' locks
     * the aim for the next kick.
     */
    private static final boolean aimKey(int code) {
        switch (code) {
        case '2':
            aimDistance = Math.min(aimDistance + 1, 5);
            break;
        case '8':
            aimDistance = Math.max(aimDistance - 1, 1);
            break;
        case '4':
            aimSide = Math.max(aimSide - 1, -2);
            break;
        case '6':
            aimSide = Math.min(aimSide + 1, 2);
            break;
        case '5':
            aimLocked = 1;
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * The treasure hunt: while treasureHunt is on and huntState is not 0, a landing thrown object
     * digs (digAt); huntState 4 shows the find until huntTimer, then the next dig may start.
     */
    public static boolean treasureHunt;
    public static int huntState;
    public static int huntTimer;
    public static int huntFound;
    public static int huntScore;

    /**
     * What a dig on the tile finds: the treasure a script buried there with the tile flags
     * 0x08-0x20 (opcode 42), worth 10 a step of those three bits; the dig takes it.
     */
    public static final int digAt(int tileX, int tileY) {
        // Outside the 32x32 map nothing is found or cleared.
        if (tileX < 0 || tileX >= 32 || tileY < 0 || tileY >= 32) {
            return 0;
        }
        int cell = tileY * 32 + tileX;
        // Tile flags 0x18 give 3, worth 30.
        int found = (MapRenderer.tileFlags[cell] >> 3 & 7) * 10;
        // The bits are cleared, so the same treasure cannot be dug twice.
        MapRenderer.tileFlags[cell] &= ~0x38;
        return found;
    }

    // ---- levels and saves

    /** The current level, from 1 (0 before the first). */
    public static int currentLevelIndex;

    /** Level numbers below this exist; a level exit to a higher one ends the game. */
    public static int levelCount = 11;

    /** The highest level reached in this game. */
    public static int levelProgress;

    /** The last level is done: the briefing menu 1 goes on to the results (menu 18). */
    public static boolean levelComplete;

    /** A level is loaded and in play. */
    private static boolean levelLoaded;

    /** The next level starts with its starting kit (GameState.startLevel): a new game. */
    private static boolean startKit;

    /** 3 starts the next level at tile 3,15 (GameWorld.placePlayer) in aim mode; else 0. */
    public static int loadMode;

    /** The next level fades in over this many ms; then it is 0. */
    public static int transition;

    /** The text bank of the current map (6 on), -1 with no map loaded. */
    public static short mapId = -1;

    /** The level is being left (script opcode 11): the player's keys wait for the next level. */
    public static boolean dirty;

    /** The background sound stops at the next level change (script opcode 74). */
    public static boolean musicDirty;

    /** Read from the player record: the position the record was saved at. */
    public static int checkpointX;
    public static int checkpointY;

    /** The last save went to the bonus stores (SDB*); continuing reads those. Kept in SDCONFIG. */
    public static boolean bonusSave;

    /** The high scores, best first, and their initials, three letters each; kept in SDCONFIG. */
    public static final short[] highScores = new short[5];
    /**
     * Five names of three letters, rank n at index 3n.
     */
    public static final char[] highScoreNames = {'-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-'};

    /** A demo build: items are off and the pause menu may be the demo's (menu 56). */
    public static boolean demoMode;
    public static boolean demoLocked;

    public static final void leaveDemo() {
        demoMode = false;
        demoLocked = false;
    }

    /**
     * Goes to level n (from 1). With now it loads at once. Otherwise the current level is left
     * (kept in the bonus stores for a return) and the briefing, menu 1, comes first; its fire
     * loads the level.
     */
    public static final void loadLevel(int level, boolean now) {
        if (level < 1) {
            toTitle();
            return;
        }
        MenuScreen.pendingLevel = (short) level;
        if (now) {
            if (MenuScreen.currentMenu == 1) {
                // Fire on the briefing: its level is loaded, play starts.
                startPlay();
            } else {
                setState(7);
            }
            return;
        }
        // The state turns to 7 before the autosave, so pump draws the loading screen meanwhile.
        if (levelLoaded) {
            setState(7);
            GameWorld.autoSave();
            levelLoaded = false;
        }
        currentLevelIndex = level;
        briefing = true;
        setState(7);
    }

    /** The level that state 7 loads opens its briefing (menu 1) over it, not play. */
    private static boolean briefing;

    /**
     * Loads level n: its map, its units and their saved state; places the player; then its
     * briefing, or play at once.
     */
    private static final void playLevel(int level) {
        Sound.stopBackground();
        GameWorld.resetWorld();
        MapRenderer.resetMap();
        // The old map and world are freed before the new map takes memory.
        System.gc();
        try {
            MapRenderer.loadMap(level);
        } catch (IOException e) {
            App.showError(e, 68);
            return;
        }
        currentLevelIndex = level;
        GameWorld.rebuildWorld();
        pump(true);
        GameWorld.loadWorld();
        GameWorld.placePlayer();
        // The camera starts at the player, so no walk runs from the last level's position.
        lastX = cameraX = playerX;
        lastY = cameraY = playerY;
        lastZ = cameraZ = playerZ;
        cameraPitch = playerPitch;
        cameraAngle = playerAngle;
        // The aim game gets the starting kit too.
        if (startKit || loadMode == 3) {
            startKit = false;
            GameState.startLevel(level);
        }
        aimMode = loadMode == 3;
        // The aim game is a treasure hunt: a kicked ball that lands digs its tile.
        treasureHunt = aimMode;
        huntState = 1;
        loadMode = 0;
        GameWorld.loadedSlot = 0;
        GameWorld.gameLoaded = false;
        if (briefing) {
            // The briefing shows the loaded level's progress; fire starts play (loadLevel).
            briefing = false;
            MenuScreen.setMenu(1);
            return;
        }
        startPlay();
    }

    /** Play starts on the loaded level, with the map's start event. */
    private static final void startPlay() {
        levelLoaded = true;
        dirty = false;
        // levelProgress only ever rises.
        levelProgress = Math.max(levelProgress, currentLevelIndex);
        walking = false;
        inputLocked = false;
        pendingScript = null;
        moveSteps = 0;
        applyDifficulty();
        resetCamera();
        adjustFacing(true);
        setState(3);
        if (transition > 0) {
            MapRenderer.startFade(transition, 2);
            transition = 0;
        }
        // Map event 0 is the level's start.
        GameWorld.runScript(0);
        findTarget();
    }

    /**
     * Ends the current level as its exit without a fade would (the cheat code 3366, the one
     * caller, passes fade false): on to the next level, or the results after the last.
     */
    public static final void finishLevel(boolean fade) {
        if (!levelLoaded) {
            return;
        }
        // Level n sets bit n-1.
        GameState.bonusCount |= 1 << currentLevelIndex - 1;
        int next = currentLevelIndex + 1;
        MenuScreen.pendingLevel = (short) next;
        dirty = true;
        // With levelCount 11, finishing level 10 leads to the results.
        if (next < levelCount) {
            loadLevel(next, false);
        } else {
            showConfirm(51, (short) 5, (short) 188);
        }
    }

    /**
     * Leaves the menus back into play (MenuScreen.resetMenuEntry), whose setState draws the whole
     * HUD again, quiet or not.
     */
    public static final void resume(boolean quiet) {
        MenuScreen.setMenu(0);
    }

    /**
     * The job showConfirm runs for quitting: save and go to the title (the aim game is not
     * saved), or at the title continue.
     */
    public static final int quitAction() {
        // When loaded, the aim game's 5 ends the level and goes to the title, while 7 also saves
        // first. At the title, 8 continues.
        return levelLoaded ? aimMode ? 5 : 7 : 8;
    }

    private static int pendingJob;
    private static int jobReturn;

    /** The text the loading screen shows under its bar; 0 for none. */
    public static int loadingText;

    /** How dark the view is drawn, 0-255 (the death fade). */
    public static int fadeLevel;

    /**
     * Shows the wait text (bank, text) over the loading screen and runs the job, a set of bits:
     * 2 saves the game first (player and world records), into the bonus stores (SDB*) with 32;
     * 1 ends the level; 8 continues the saved game; then 16 shows the results of a finished game
     * (menu 1, then 18), 64 ends the application, 128 starts the level again, 256 starts a new
     * game (the difficulty menu) and 4 goes to the title. Without those it returns where it was.
     */
    public static final void showConfirm(int job, short bank, short text) {
        pendingJob = job;
        loadingText = Packet.textId(bank, text);
        // Called from the wait box, the job keeps the state before it to return to.
        if (state != 16) {
            jobReturn = state;
        }
        setState(16);
    }

    private static final void runJob() {
        int job = pendingJob;
        pendingJob = 0;
        // Continuing ends the job; its other bits are not looked at.
        if ((job & 8) != 0) {
            // The player record names the level; its briefing follows (loadLevel).
            loadingText = 0;
            if (!GameWorld.loadSlot(bonusSave ? 2 : 1)) {
                toTitle();
            }
            return;
        }
        if ((job & 2) != 0 && levelLoaded) {
            // Flags 3 plus the job's 32 for the bonus stores.
            GameWorld.saveGame(currentLevelIndex, currentLevelIndex, playerX, playerY, playerAngle, playerPitch, playerX, playerY, 3 | job & 32);
        }
        if ((job & 1) != 0) {
            levelLoaded = false;
            Sound.stopBackground();
        }
        loadingText = 0;
        // Only the first of these bits that is set acts, in this order.
        if ((job & 16) != 0) {
            levelComplete = true;
            MenuScreen.setMenu(1);
        } else if ((job & 64) != 0) {
            App.instance.exitApp();
        } else if ((job & 128) != 0) {
            loadLevel(currentLevelIndex, true);
        } else if ((job & 256) != 0) {
            toTitle();
            MenuScreen.navigateTo(16);
        } else if ((job & 4) != 0) {
            toTitle();
        } else if (state == 16) {
            // A save from the menus (action 12) goes back to play, where its toast shows.
            if ((job & 2) != 0 && jobReturn == 1) {
                resume(false);
            } else {
                setState(jobReturn);
            }
        }
    }

    /** GameWorld.saveGame's start: the loading screen shows at once. */
    public static final void prepareSave() {
        pump(true);
    }

    /** GameWorld.saveGame's end: the screen is drawn whole again. */
    public static final void afterSave() {
        refreshHud();
    }

    /** The title menu, with its picture and its tune. */
    private static final void toTitle() {
        levelLoaded = false;
        Sound.stopBackground();
        if (MenuScreen.titleImage == null) {
            loadTitle();
        }
        MenuScreen.setMenu(3);
        playMusic(6);
    }

    /** The tune last started on Sound's background channel (Unit switches tune 1 to 3). */
    public static int musicState;

    /** Plays sound id as the looping background tune. */
    public static final void playMusic(int id) {
        musicState = id;
        Sound.playSoundFlags(id, 1);
    }

    /** Loads the title picture again, which a game frees (MenuScreen.resetGame). */
    private static final void loadTitle() {
        App.loadImageIndex();
        MenuScreen.titleImage = App.loadImage(11);
        App.releaseResources();
    }

    // ---- the high-score entry (state 15, after the results of a finished game)

    private static int scoreRank = -1;
    private static int scoreLetter;

    /** Ranks the game's score; a place in the table takes the player's initials. */
    private static final void startScoreEntry() {
        // This runs every frame in state 15, so ranking happens once per entry.
        if (scoreRank >= 0) {
            return;
        }
        // The table holds shorts, so scores are capped at 32767.
        int score = Math.min(GameState.calculateScore(), 32767);
        int rank = 0;
        // >= puts a tied score below the one already there.
        while (rank < 5 && highScores[rank] >= score) {
            rank++;
        }
        if (rank == 5) {
            endScoreEntry();
            return;
        }
        // Each place below shifts down one, and the fifth drops out.
        for (int i = 4; i > rank; i--) {
            highScores[i] = highScores[i - 1];
            System.arraycopy(highScoreNames, (i - 1) * 3, highScoreNames, i * 3, 3);
        }
        highScores[rank] = (short) score;
        for (int i = 0; i < 3; i++) {
            highScoreNames[rank * 3 + i] = 'A';
        }
        scoreRank = rank;
        scoreLetter = 0;
    }

    /** Up and down change the letter, left and right choose it, fire on the last one keeps them. */
    private static final void scoreKey(int action) {
        if (scoreRank < 0) {
            return;
        }
        int at = scoreRank * 3 + scoreLetter;
        switch (action) {
        case 1:
            highScoreNames[at] = highScoreNames[at] == 'Z' ? 'A' : (char) (highScoreNames[at] + 1);
            break;
        case 2:
            highScoreNames[at] = highScoreNames[at] == 'A' ? 'Z' : (char) (highScoreNames[at] - 1);
            break;
        case 3:
            scoreLetter = Math.max(scoreLetter - 1, 0);
            break;
        case 4:
        case 6:
            if (scoreLetter < 2) {
                scoreLetter++;
                break;
            }
            endScoreEntry();
            break;
        case 7:
            endScoreEntry();
            break;
        }
    }

    /** The table is saved; the title follows with the high scores (menu 55) open. */
    private static final void endScoreEntry() {
        scoreRank = -1;
        levelComplete = false;
        GameWorld.saveConfig();
        toTitle();
        MenuScreen.navigateTo(55);
    }

    private static final void drawScoreEntry(Canvas c) {
        c.fillRectBlack(0, 0, screenRect[2], screenRect[3]);
        if (scoreRank < 0) {
            return;
        }
        int y = screenRect[3] / 2 - 24;
        Packet text = Packet.obtain();
        Packet.appendEntry(5, 216, text);
        text.appendString(": ");
        text.appendNumber(highScores[scoreRank]);
        c.drawTextLine(text, centerX, y, 1);
        text.setLength(0);
        text.appendChar(highScoreNames[scoreRank * 3]);
        text.appendChar(highScoreNames[scoreRank * 3 + 1]);
        text.appendChar(highScoreNames[scoreRank * 3 + 2]);
        c.drawTextLine(text, centerX, y + 20, 1);
        // The letter being chosen is underlined; the three cells are 7 pixels apart.
        c.setColor(0xFFFFFF);
        // The three letters are centred, so the first cell starts 11 pixels left of the centre.
        int x = centerX - 11 + scoreLetter * 7;
        c.drawLine(x, y + 33, x + 6, y + 33);
        text.setLength(0);
        Packet.appendEntry(5, 133, text);
        c.drawTextLine(text, centerX, y + 44, 1);
        text.release();
        bufferDirty = true;
    }

    // ---- the lock or container screen (state 20)

    /** The record open in state 20: its offset in GameWorld.trapRecords (script opcode 65). */
    public static int targetEntity;
    private static int containerSlot;

    /**
     * The record's three numbers are the items it holds (EntityType group 6 kind 0; 0 is an
     * empty place). Fire takes the chosen one; the right soft key shows its details (menu 69,
     * which returns here); back leaves. Once empty the object shows as opened (triggerTrap).
     */
    private static final void containerKey(int action) {
        int[] records = GameWorld.trapRecords;
        // The record's items follow its first number.
        int at = targetEntity + 1 + containerSlot;
        int item = records[at];
        switch (action) {
        case 1:
            // +2 modulo 3 is one place up, wrapping from the top to the bottom.
            containerSlot = (containerSlot + 2) % 3;
            break;
        case 2:
            containerSlot = (containerSlot + 1) % 3;
            break;
        case 5:
            setState(3);
            break;
        case 6:
            // The item stays in the record when applyEffect does not take it.
            if (item != 0 && GameState.applyEffect(0, item, 1, false)) {
                records[at] = 0;
                Packet.begin();
                Packet.pushTextEntry(2, EntityType.lookup(6, 0, item).nameId);
                HudOverlay.pushTextFull((short) 1, (short) 87, 0);
                if (GameWorld.isTrapEmpty(targetEntity)) {
                    GameWorld.triggerTrap(targetEntity);
                    setState(3);
                }
            }
            break;
        case 7:
            if (item != 0) {
                EntityType type = EntityType.lookup(6, 0, item);
                MenuScreen.detailTitle = Packet.obtain();
                MenuScreen.detailBody = Packet.obtain();
                Packet.appendEntry(2, type.nameId, MenuScreen.detailTitle);
                Packet.appendEntry(2, type.descriptionText, MenuScreen.detailBody);
                MenuScreen.confirmPending = true;
                // Opened alone, so that back leaves it for the locker, not for a menu before.
                MenuScreen.clearStack();
                MenuScreen.setMenu(69);
            }
            break;
        }
    }

    private static final void drawContainer(Canvas c) {
        int[] r = hudRect;
        int w = r[2] - 16;
        // Three rows of 14 pixels and a margin of 8.
        int h = 3 * 14 + 8;
        int x = r[0] + 8;
        int y = r[1] + (r[3] - h) / 2;
        drawPanel(c, x, y, w, h, 0);
        Packet text = Packet.obtain();
        for (int i = 0; i < 3; i++) {
            int item = GameWorld.trapRecords[targetEntity + 1 + i];
            text.setLength(0);
            if (item != 0) {
                Packet.appendEntry(2, EntityType.lookup(6, 0, item).nameId, text);
            } else {
                Packet.appendEntry(5, 1, text);
            }
            c.drawTextLine(text, x + 16, y + 5 + i * 14, 0);
        }
        text.release();
        c.drawPopup(x + 8, y + 5 + containerSlot * 14, 8);
    }

    // ---- message boxes (state 8)

    /** A box is on the screen or a script's reward box is being built (opcode 41 waits). */
    public static boolean dialogActive;

    // The boxes to show, the first on the screen: its text wrapped to the box, the script that
    // goes on when it closes, the icon frame (0 none), the lines shown at once, and whether it
    // asks yes or no (the answer goes to script variable 7).
    private static final Packet[] boxText = new Packet[8];
    private static final ScriptInterpreter[] boxScript = new ScriptInterpreter[8];
    private static final int[] boxIcon = new int[8];
    private static final int[] boxRows = new int[8];
    private static final boolean[] boxAsks = new boolean[8];
    private static int boxCount;
    private static int boxTop;
    private static int boxAnswer;
    private static int boxReturn = 3;

    /** Hint n's text is 1/HINT_TEXTS+n, achievement n's 1/ACHIEVEMENT_TEXTS+n. */
    private static final int HINT_TEXTS = 0x300;
    private static final int ACHIEVEMENT_TEXTS = 0x340;

    private static final boolean queueBox(Packet text, ScriptInterpreter script, int icon, int rows, boolean asks) {
        // At most 8 boxes wait; a full queue refuses the box and leaves the packet with the
        // caller.
        if (boxCount == boxText.length) {
            return false;
        }
        // With an icon the text loses two 7-pixel columns to the 14-pixel icon.
        text.wrap(gameTextWidth - (icon > 0 ? 2 : 0));
        boxText[boxCount] = text;
        boxScript[boxCount] = script;
        boxIcon[boxCount] = icon;
        // Rows of 0 or less mean 4.
        boxRows[boxCount] = rows > 0 ? rows : 4;
        boxAsks[boxCount] = asks;
        boxCount++;
        return true;
    }

    /** Shows the first box now (state 8); closing the last one returns to returnState. */
    private static final void openBox(int returnState) {
        boxReturn = returnState;
        if (state != 8) {
            setState(8);
        }
        dialogActive = true;
        boxTop = 0;
        boxAnswer = 1;
    }

    /**
     * A box a script shows at once; when it opened state 8 itself, the box returns before that.
     * False when no box was free.
     */
    private static final boolean showBox(Packet text, ScriptInterpreter script, int icon, int rows, boolean asks) {
        if (!queueBox(text, script, icon, rows, asks)) {
            text.release();
            return false;
        }
        // Only the first box opens state 8; later ones wait behind it.
        if (boxCount == 1) {
            // When state 8 is already showing, closing returns to the state before it, not to 8.
            openBox(state == 8 ? previousState : state);
        }
        return true;
    }

    /**
     * A script's box (the reward box, a new message): a copy of text, rows lines at once, icon
     * frame icon; with wait the script goes on when it closes.
     */
    public static final void sendPacket(ScriptInterpreter script, Packet text, int rows, int icon, boolean wait) {
        Packet copy = Packet.obtain();
        // The box keeps its own copy, so the caller still owns and releases text.
        copy.appendPacket(text);
        showBox(copy, wait ? script : null, icon, rows, false);
    }

    /**
     * Queues text as a box (level up, objective done) shown when play goes on; true when the box
     * keeps the packet, which is released when the box closes.
     */
    public static final boolean dispatchPacket(Packet text, int icon) {
        // On false the caller keeps the packet and must release it.
        return queueBox(text, null, icon, 4, false);
    }

    /** Script opcode 13: text (bank, id) in a box with icon kind and rows lines at once. */
    public static final void startDialogue(ScriptInterpreter script, short bank, short id, int kind, int rows, boolean wait) {
        Packet text = Packet.obtain();
        Packet.appendEntry(bank, id, text);
        showBox(text, wait ? script : null, kind, rows, false);
    }

    /**
     * Script opcode 13 kind 2: text (bank, id) asks yes or no; the answer (1 or 0) goes to
     * variable 7 of the script in slot, which then goes on.
     */
    public static final boolean startInteraction(short bank, short id, byte slot) {
        Packet text = Packet.obtain();
        Packet.appendEntry(bank, id, text);
        return showBox(text, GameWorld.scripts[slot], 0, 4, true);
    }

    /** A notice box (bank, id) with icon frame style (below 1 for none); none for an empty text. */
    public static final void showNotice(short bank, short id, byte style) {
        Packet text = Packet.obtain();
        Packet.appendEntry(bank, id, text);
        // An empty text is released without showing a box.
        if (text.length == 0 || !queueBox(text, null, style, 4, false)) {
            text.release();
        }
    }

    /** A first-time entity (item, weapon, piece): its title and description in a box. */
    public static final void postEvent(EntityType event) {
        // Ammo slot 0, "no ammo", has no definition (BattleController.describeWeapon).
        if (event == null) {
            return;
        }
        Packet text = Packet.obtain();
        Packet.appendEntry(2, event.nameId, text);
        if (text.length > 0) {
            text.appendChar('|');
            Packet.appendEntry(2, event.descriptionText, text);
            if (queueBox(text, null, 0, 4, false)) {
                return;
            }
        }
        text.release();
    }

    /** Hint n (GameState.markSeen) in a box. */
    public static final void notifyUnlock(short hint) {
        showNotice((short) 1, (short) (HINT_TEXTS + hint), (byte) 0);
    }

    /** Appends achievement n's text (MenuScreen's achievements and item details). */
    public static final void appendAchievement(int achievement, Packet out) {
        Packet.appendEntry(1, ACHIEVEMENT_TEXTS + achievement, out);
    }

    /**
     * Up and down scroll a line, fire and the right soft key turn the page or close the box at
     * its end, back closes it; a question takes yes or no with the arrows.
     */
    private static final void boxKey(int action) {
        if (boxCount == 0) {
            dialogActive = false;
            setState(boxReturn);
            return;
        }
        if (boxAsks[0]) {
            // Any arrow flips between yes and no.
            if (action >= 1 && action <= 4) {
                boxAnswer ^= 1;
            } else if (action == 5) {
                // Back answers no.
                boxAnswer = 0;
                closeBox();
            } else if (action == 6 || action == 7) {
                closeBox();
            }
            return;
        }
        int lines = boxText[0].lineCount();
        int rows = boxRows[0];
        if (action == 1) {
            boxTop = Math.max(boxTop - 1, 0);
        } else if (action == 2) {
            if (boxTop + rows < lines) {
                boxTop++;
            }
        } else if (action == 5 || boxTop + rows >= lines) {
            closeBox();
        } else {
            boxTop += rows;
        }
    }

    private static final void closeBox() {
        Packet text = boxText[0];
        ScriptInterpreter script = boxScript[0];
        if (boxAsks[0]) {
            // The answer is stored before the script resumes, so the script can read it.
            GameWorld.statRecord[7] = (short) boxAnswer;
        }
        boxCount--;
        System.arraycopy(boxText, 1, boxText, 0, boxCount);
        System.arraycopy(boxScript, 1, boxScript, 0, boxCount);
        System.arraycopy(boxIcon, 1, boxIcon, 0, boxCount);
        System.arraycopy(boxRows, 1, boxRows, 0, boxCount);
        System.arraycopy(boxAsks, 1, boxAsks, 0, boxCount);
        // The freed tail slots are cleared so they hold no packets or scripts.
        boxText[boxCount] = null;
        boxScript[boxCount] = null;
        text.release();
        boxTop = 0;
        boxAnswer = 1;
        if (boxCount == 0) {
            dialogActive = false;
            if (state == 8) {
                setState(boxReturn);
            }
        }
        // The script resumes after the state is back, so what it opens lies over the right screen.
        resumeScript(script);
    }

    /** The first box over the bottom of the view, with its page, scroll bar and question. */
    private static final void drawBox(Canvas c) {
        if (boxCount == 0) {
            return;
        }
        Packet text = boxText[0];
        int lines = text.lineCount();
        int shown = Math.min(boxRows[0], lines - boxTop);
        // 12 pixels a line, 8 of margin, and 14 more for the yes/no row.
        int h = shown * 12 + 8 + (boxAsks[0] ? 14 : 0);
        int[] r = hudRect;
        int x = r[0] + 2;
        int w = r[2] - 4;
        int y = r[1] + r[3] - h - 2;
        drawPanel(c, x, y, w, h, 0);
        int tx = x + 4;
        if (boxIcon[0] > 0) {
            c.drawSpriteFrame(boxIcon[0], tx, y + 4, 0);
            tx += 14;
        }
        int start = lineStart(text, boxTop);
        c.drawTextWrapped(text, tx, y + 4, 0, start, lineStart(text, boxTop + shown) - start);
        if (lines > boxRows[0]) {
            drawScrollBar(c, x + w - 1, y + 2, h - 4, boxTop, boxTop + shown, lines, boxRows[0]);
        }
        if (boxAsks[0]) {
            Packet choice = Packet.obtain();
            int cy = y + 4 + shown * 12 + 1;
            Packet.appendEntry(5, 189, choice);
            c.drawTextLine(choice, centerX - 30, cy, 1);
            choice.setLength(0);
            Packet.appendEntry(5, 190, choice);
            c.drawTextLine(choice, centerX + 30, cy, 1);
            choice.release();
            c.drawPopup(boxAnswer == 1 ? centerX - 50 : centerX + 10, cy, 8);
        }
    }

    /** Where line n of a wrapped text starts; the text's end past its last line. */
    private static final int lineStart(Packet text, int line) {
        int i = 0;
        // '|' ends a line of wrapped text.
        while (line > 0 && i < text.length) {
            if (text.charAt(i++) == '|') {
                line--;
            }
        }
        return i;
    }

    /** The HUD's queued texts are dropped (a new weapon's name shows at once). */
    public static final void clearMessages() {
        HudOverlay.stackSize = 0;
        HudOverlay.dirtyFlags |= 2;
    }

    /** After a language change: the displays are drawn again, all of them with the HUD's queue. */
    public static final void reloadTexts(boolean all) {
        if (all) {
            clearMessages();
        }
        refreshHud();
    }

    // ---- the message line, the soft keys and the panels

    /** Where the message line's text starts (MenuScreen sets it with the message). */
    public static int messageY;
    private static int messageText = -1;
    private static int messageUntil;

    /** A message line over the menus for two seconds; (-1, -1) clears it. */
    public static final void setMessage(short bank, short id) {
        // A negative bank clears the line.
        messageText = bank < 0 ? -1 : Packet.textId(bank, id);
        messageUntil = App.elapsedTime + 2000;
        refresh();
    }

    private static final void drawMessage(Canvas c) {
        if (messageText == -1) {
            return;
        }
        int y = screenRect[3] - 44;
        drawPanel(c, centerX - 75, y, 150, 18, 0);
        Packet text = Packet.obtain();
        Packet.appendText(messageText, text);
        c.drawTextLine(text, messageY, y + 3, 0);
        text.release();
        bufferDirty = true;
    }

    // The soft keys' labels as text ids, -1 for none (the card game sets them).
    private static int leftLabel = -1;
    private static int rightLabel = -1;

    public static final void setLeftLabel(short bank, short id) {
        leftLabel = Packet.textId(bank, id);
    }

    public static final void setRightLabel(short bank, short id) {
        rightLabel = Packet.textId(bank, id);
    }

    public static final void clearLabels() {
        leftLabel = -1;
        rightLabel = -1;
    }

    /** The soft-key bar in the bottom 25 rows, which the card table leaves free. */
    private static final void drawSoftKeys(Canvas c) {
        int y = screenRect[3] - 25;
        drawPanel(c, 0, y, screenRect[2], 25, 0);
        Packet text = Packet.obtain();
        if (leftLabel != -1) {
            Packet.appendText(leftLabel, text);
            c.drawTextLine(text, 4, y + 7, 0);
        }
        if (rightLabel != -1) {
            text.setLength(0);
            Packet.appendText(rightLabel, text);
            c.drawTextLine(text, screenRect[2] - 4, y + 7, 8);
        }
        text.release();
    }

    /** The menu cursor's offsets, one every 100 ms. */
    public static final int[] cursorBounce = {0, 1, 2, 1};

    /** The unit the possession view looks out of (MapRenderer.possessionView). */
    public static Unit controlled;

    /**
     * The player figure's pose that MapRenderer draws: while aiming is not 0 the arm points to
     * direction 1 or 2, and facing picks the mirror image (nothing in these sources sets them).
     */
    public static int direction;
    public static int aiming;
    public static int facing;

    /** The view is framed by HudOverlay's frame picture (nothing in these sources turns it on). */
    public static boolean frameVisible;

    /** The scope picture shows at 8 and more (HudOverlay); script placements set it to 0. */
    public static int zoomLevel;

    /** The status durations were drawn: the status panel is drawn again next frame. */
    public static boolean floatingDirty;

    /** A dark panel with a light and a dark edge; style 0 is filled, others are only framed. */
    public static final void drawPanel(Canvas c, int x, int y, int w, int h, int style) {
        if (style == 0) {
            c.fillRectWithColor(x, y, w, h, 0x2A2C1E);
        }
        c.drawFrame(0xFF9A9987, 0xFF1D1E0C, x, y, w, h);
    }

    /**
     * A scroll bar left of the right edge x, h high from y: the thumb covers rows first to last
     * of total; none when all of them fit in visible rows.
     */
    public static final void drawScrollBar(Canvas c, int x, int y, int h, int first, int last, int total, int visible) {
        if (total <= visible) {
            return;
        }
        c.fillRectWithColor(x - 5, y, 4, h, 0x1D1E0C);
        // A 40-pixel bar with rows 2-6 of 10 shown puts the thumb from y+8 to y+24. It is at least
        // 3 pixels high.
        int top = y + h * first / total;
        int bottom = y + h * Math.min(last, total) / total;
        c.fillRectWithColor(x - 5, top, 4, Math.max(bottom - top, 3), 0x9A9987);
    }

    // ---- debug displays

    /** Debug toggles: frames a second, and the player's tile and facing, over the view. */
    public static boolean showFps;
    public static boolean showOverlay;
    private static int fpsFrames;
    private static int fpsTime;
    private static int fps;

    private static final void drawDebug(Canvas c) {
        if (!showFps && !showOverlay) {
            return;
        }
        fpsFrames++;
        // Frames are counted only while a debug display is on, so the first second after turning
        // one on reads low.
        if (App.elapsedTime - fpsTime >= 1000) {
            fps = fpsFrames;
            fpsFrames = 0;
            fpsTime = App.elapsedTime;
        }
        Packet text = Packet.obtain();
        if (showFps) {
            text.appendNumber(fps);
            text.appendChar(' ');
        }
        if (showOverlay) {
            text.appendNumber(playerX >> 6);
            text.appendChar(',');
            text.appendNumber(playerY >> 6);
            text.appendChar(' ');
            text.appendNumber(facingIndex());
        }
        c.drawTextLine(text, hudRect[0] + 2, hudRect[1] + 2, 0);
        text.release();
    }

    /** Card-game state slots that Menu keeps here (Menu.gameState). */
    public static final int[] cardGameState = new int[9];
}

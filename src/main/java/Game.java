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
 * 3 play, 5 attack (BattleController), 6 turns pass until pendingWait, 7, 9, 14, 15 and 16 level
 * loading and set-up, 8 dialogue over the view, 12 card game (Menu), 13 game over, 18 scripted
 * scene (letterboxed view), 20 container screen over the view, 22 extras. App.pauseApp waits for
 * the thread only in the loading states 0, 7, 9, 14 and 16 (mask 0x14281), which pump also uses.
 *
 * Key actions handed to MenuScreen.handleKey and Menu.onKey: 1 up, 2 down, 3 left, 4 right,
 * 5 left soft key (back; the card game labels its quit key on the left), 6 fire or select,
 * 7 right soft key (confirm; the card game's bet label is on the right), 15 clear key, 14 any
 * other key. The key code goes along, so digits 48-57 reach the cheat codes.
 */
public final class Game extends GameCanvas implements Runnable {

    /** Current screen state, see the class comment. */
    public static int state = 0;

    /** App.elapsedTime when the current state was entered. */
    private static int stateTime;

    /** Milliseconds one frame takes at least; the loop sleeps off what the frame left over. */
    public static int frameDelay = 40;

    private static boolean running;

    /** The one wrapper all drawing goes through; its g draws into the off-screen buffer. */
    private static final Canvas gfx = new Canvas();

    /** Set when the off-screen buffer changed; the frame ends with a flush then. */
    public static boolean cameraDirty;

    // Key codes from the event thread, handled by the game thread at the start of a frame.
    private static final int[] keyQueue = new int[16];
    private static int keyHead;
    private static int keyCount;

    /** Set by a key during boot: App.initAll then stops waiting on the loading screen. */
    public static boolean hasSave;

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
    // front-end menus. fallbackIndex is the card game's, which Menu.start sets.
    public static int levelCap;
    public static int textWidth;
    public static int gameTextWidth;
    public static int menuTextWidth;
    public static int fallbackIndex;

    /** The font: 9x12 cells, 16 to a row (App.loadGraphics loads it). */
    public static Image backgroundImage;

    /** Icons drawn for the escapes \A..\O in texts: 12x12 frames in one column. */
    public static Image bannerImage;

    /** The toast's pointer: 10x6 rows at y 6 and 12. */
    public static Image cursorImage;

    /** Offset of the held weapon, passed to BattleController.drawWeapon. */
    public static int weaponSwayX;
    public static int weaponSwayY;

    // What MapRenderer.render passes on to Rasterizer.setCamera: the projection mode and the
    // horizontal field of view, 256 being a quarter turn.
    private static final int PROJECTION = 0;
    private static final int FIELD_OF_VIEW = 256;

    /**
     * App.instance already holds the MIDlet. Full-screen mode is set here so that initLayout reads
     * the whole screen.
     */
    public Game(App midlet) {
        super(false);
        setFullScreenMode(true);
    }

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
            if (Packet.profileMissing) {
                MenuScreen.navigateTo(19);
            }
            while (running) {
                int start = App.elapsedMillis();
                App.lastTime = App.elapsedTime;
                App.elapsedTime = start;
                handleKeys();
                update();
                draw();
                if (cameraDirty) {
                    cameraDirty = false;
                    flushGraphics();
                }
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
        centerX = w / 2;
        // The top bar may start with a 20-pixel icon; in-game menus indent by 16 and front-end
        // menus by 1, and both may lose a column to the scroll bar.
        levelCap = (w - 22) / 7 - 1;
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
     * resetCounters it tells whether the loading screen still stays up.
     */
    public static final boolean tickInit() {
        if (bootStep < 12) {
            bootStep++;
        }
        drawLoading();
        App.gameScreen.flushGraphics();
        cameraDirty = false;
        return App.elapsedMillis() < bootUntil;
    }

    /** Starts the short wait on the full loading screen at the end of App.initAll. */
    public static final void resetCounters() {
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
        if ((1 << state & 0x14281) != 0 && (force || now - lastPump >= 100)) {
            lastPump = now;
            loadStep++;
            drawLoading();
            App.gameScreen.flushGraphics();
            cameraDirty = false;
        }
    }

    /**
     * A bar on black: the boot stages while booting, otherwise a bar that keeps filling as the
     * load goes on. No text, because the font may not be loaded yet.
     */
    private static final void drawLoading() {
        Canvas c = gfx;
        c.setClipRect(screenRect);
        c.fillRectBlack(0, 0, screenRect[2], screenRect[3]);
        int w = screenRect[2] * 3 / 4;
        int x = (screenRect[2] - w) / 2;
        int y = screenRect[3] / 2 - 4;
        int fill = state == 0 ? bootStep * (w - 4) / 12 : (loadStep & 15) * (w - 4) / 15;
        c.setColor(0xFFFFFF);
        c.drawRect(x, y, w - 1, 7);
        c.fillRect(x + 2, y + 2, fill, 4);
        cameraDirty = true;
    }

    /** Enters a screen state; the whole HUD is drawn again for it. */
    public static final void setState(int newState) {
        state = newState;
        stateTime = App.elapsedTime;
        refreshHud();
    }

    /** The off-screen buffer changed: the frame ends with a flush. */
    public static final void refresh() {
        cameraDirty = true;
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
        HudOverlay.dirtyFlags |= state == 18 ? 0x1F : 0x0F;
        cameraDirty = true;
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
        if (state == 0) {
            hasSave = true;
            return;
        }
        synchronized (keyQueue) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyHead + keyCount & 15] = keyCode;
                keyCount++;
            }
        }
    }

    private static final void handleKeys() {
        while (true) {
            int code;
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
            MenuScreen.setMenu(3);
            break;
        case 3:
            // Back opens the pause menu, and back there returns to play.
            if (action == 5) {
                MenuScreen.setMenu(28);
            }
            break;
        case 12:
            Menu.onKey(action, code);
            break;
        }
    }

    /** One frame of the current state's logic. */
    private static final void update() {
        int now = App.elapsedTime;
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
            GameWorld.updateFloatingTexts();
            GameWorld.runScripts(now);
            break;
        }
        switch (state) {
        case 3:
            // A world turn runs until no unit moves any more, then control returns to the player.
            if (GameWorld.paused != 0) {
                GameWorld.advanceTurn();
            }
            break;
        case 5: {
            boolean playerAttack = BattleController.attacker == null;
            if (BattleController.update() == 0) {
                BattleController.endBattle();
                // A fatal hit has already switched to state 13.
                if (state == 5) {
                    setState(3);
                    // The player's attack was the player's turn; the world's turn follows. An
                    // enemy attack came from a world turn, which state 3 carries on.
                    if (playerAttack && GameWorld.paused == 0) {
                        GameWorld.runTurn();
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
            // The death shake runs out, then the game-over menu opens.
            if (now - stateTime > 2000) {
                MenuScreen.setMenu(24);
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
            cameraDirty = true;
            break;
        case 2:
            c.fillRectBlack(0, 0, screenRect[2], screenRect[3]);
            if (MenuScreen.titleImage != null) {
                c.drawImageAlpha(MenuScreen.titleImage, centerX, screenRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            cameraDirty = true;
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
            break;
        case 22:
            break;
        default:
            drawLoading();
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
            MapRenderer.render(cameraX << 4, cameraY << 4, cameraZ << 4, cameraAngle, cameraPitch, PROJECTION, FIELD_OF_VIEW);
            BattleController.drawWeapon(weaponSwayX, weaponSwayY);
            if (MapRenderer.isFading()) {
                MapRenderer.updateFade();
            }
        }
        MapRenderer.blit(c);
        Effects.renderAll(c);
        HudOverlay.dirtyFlags |= state == 18 ? 0x1B : 0x0B;
        HudOverlay.render(c);
        cameraDirty = true;
    }
}

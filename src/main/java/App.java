/*
 * Runs the MIDlet lifecycle and the shared services the rest of the game calls: boot, memory
 * probes, image and resource loading, error alerts, random numbers and the pause handshake. On its
 * first call startApp sets up the display, checks for an earlier session and starts the Game
 * screen's thread; later calls resume it. pauseApp and the thread that calls sleepAndYield meet
 * through lock and waitState. In waitState, 0 means running, 1 means a pause was requested and 2
 * means that thread is parked. Images come from bank files read forward through one open stream,
 * and the loaded tables sit in public static fields that other classes read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet {

	public static App instance;

	private static Runtime runtime;

	private static Class resourceClass;

	public static Display display;

	public static Game gameScreen;

	/**
	 * Lifecycle stage: 0 before the first startApp, 1 once started, 2 when checkPreviousSession
	 * finds an earlier session, and 4 after initAll completes. Only 0 triggers setup, and only 4
	 * makes a resume call Game.updateState.
	 */
	private static int state = 0;

	public static long startTime = 0L;

	public static int spareCounter = 0;

	public static int spareFlag = 0;

	public static int elapsedTime = 0;

	/** The clock at the previous frame, kept beside elapsedTime for frame deltas. */
	public static int lastTime = 0;

	public static int initDuration = 0;

	/**
	 * memoryLeft is free memory before a measured step minus free memory after it, so a positive
	 * value is the bytes the step used. gcReclaimed accumulates the net bytes taken by loaded
	 * images.
	 */
	public static int memoryLeft, gcReclaimed = 0;

	/**
	 * Free memory snapshot taken before images are loaded or unloaded, compared afterward by
	 * releaseResources and reclaimMemory.
	 */
	public static int memoryMark = 0;

	/**
	 * peakUsedMemory is the highest usedMemory reading taken by trackPeak, which runs on each
	 * openResource.
	 */
	public static long usedMemory, peakUsedMemory = 0L;

	/** Collections requested by the memory probes below. */
	public static int gcCount = 0;

	/**
	 * Monitor for the pause handshake; waitState is only changed while holding it.
	 */
	public static final Integer lock = new Integer(0);

	public static int waitState = 0;

	private static boolean errorShown = false;

	  /**
	   * Null between releaseResources and the next loadImageIndex, so loadImage works only inside
	   * that window.
	   */
	  private static int[] imageIndex;

	  /**
	   * currentBank and currentImage describe where currentStream stands: the open bank file and
	   * the last image read from it. A value of -1 forces the next load to open a file.
	   */
	  private static int currentBank;

	  private static int currentImage;

	  private static InputStream currentStream;

	  /**
	   * State of the linear congruential generator, seeded from the low 32 bits of the clock at
	   * class load.
	   */
	  private static int seed = (int) System.currentTimeMillis();

	public static byte[] mapData;
	public static byte[] resistanceData;
	public static byte[] spriteData;
	public static byte[] levelData;
	public static byte[] dialogData;
	public static byte[] enemyData;
	public static byte[] itemData;
	public static byte[] scriptData;
	public static short[] heightData;
	public static int[] weaponMaskData;
	public static short[] widthData;
	public static short[] kindStatData;
	public static byte[] paletteData;
	public static byte[] animData;
	public static int[] sineData;

  public final void startApp()
    throws MIDletStateChangeException
  {
    // Setup runs on the first start only; later calls are resumes after pauseApp.
    if (state == 0) {
      state = 1;
      instance = this;
      resourceClass = getClass();
      runtime = Runtime.getRuntime();
      usedMemory = usedMemory();
      startTime = System.currentTimeMillis();
      display = display.getDisplay(this);

      // Runs before the Game screen exists, so it may set state to 2 before the thread starts.
      checkPreviousSession();

      gameScreen = new Game(this);

      display.setCurrent(gameScreen);

      gameScreen.startThread();
    } else {
      // Wakes a thread parked in sleepAndYield and any pauseApp still blocked in lockAndWait.
      releaseLock();
      if (state == 4)
        Game.updateState();
    }
  }



/**
 * Pause side of the handshake: it moves 0 to 1 so the next sleepAndYield parks. If the other
 * thread is already parked (2), it returns at once. Otherwise, with wait set, it blocks until
 * sleepAndYield reports parking or releaseLock resets the state to 0.
 */
private static final void lockAndWait(boolean wait) {
	synchronized (lock) {
		if (waitState == 0) {
			waitState = 1;
		} else {
			if (waitState == 2) {
				return;
			}
		}
		if (wait)
			try {
				lock.wait();
			} catch (InterruptedException ignored) {}
	}
}

/**
 * Both nonzero states are reset to 0 and all waiters are notified, so the parked thread leaves
 * sleepAndYield and a blocked pauseApp returns.
 */
private static final void releaseLock() {
	synchronized (lock) {
		if (waitState == 2) {
			waitState = 0;
			lock.notifyAll();
		} else {
			if (waitState == 1) {
				waitState = 0;
				lock.notifyAll();
			}
		}
	}
}

public static final void yieldFrame() {
	sleepAndYield(1);
}

/**
 * Game-loop side of the handshake: after the optional sleep, a pending request (1) becomes 2 and
 * wakes pauseApp. This thread then waits on lock until releaseLock clears the state; with
 * waitState 0 it never enters the monitor.
 */
public static final void sleepAndYield(int millis) {
	if (millis > 0) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {}
	}
	if (waitState != 0) {
		synchronized (lock) {
			if (waitState == 1) {
				waitState = 2;
				lock.notifyAll();
			}
			if (waitState == 2)
				try {
					lock.wait();
				} catch (InterruptedException ignored) {}
		}
	}
}

public final void pauseApp()
{
	// Waits for the game thread to park only when the bit for the current Game.state is set in
	// this mask; other screens pause without blocking.
	lockAndWait((1 << Game.state & 0x14281) != 0);

	// Runs only after lockAndWait returns, so when pausing blocks, the background is stopped after
	// the game thread has parked.
	Sound.stopBackground();
}

public final void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
{
	// Clears the handshake first, so a thread parked in sleepAndYield is woken before stopThread
	// and the teardown below.
	releaseLock();

	gameScreen.stopThread();
	Sound.stopBackground();
	GameWorld.resetWorld();
	MapRenderer.resetMap();
	unloadGraphics();
}

/**
 * Runs the setup stages in order and returns false as soon as one of them reports failure, with
 * Game.tickInit called between stages.
 */
public final boolean initAll()
{
	// The first call's result is discarded; the second sets elapsedTime to the milliseconds since
	// startTime.
	elapsedMillis();
	try
	{
		elapsedTime = elapsedMillis();
		memoryLeft = freeMemory();

		if (!Game.initLayout())
			return false;
		Game.tickInit();

		Game.tickInit();
		if (!Packet.init())
			return false;
		HudOverlay.initStack();
		// The font and the HUD images, before any text is drawn.
		loadGraphics();
		Game.tickInit();

		// MapRenderer.resetState and the stages after it read these tables.
		loadData();
		if (!MapRenderer.resetState())
			return false;
		Game.tickInit();

		if (!Rasterizer.setup(MapRenderer.screenWidth, MapRenderer.screenHeight))
			return false;
		Game.tickInit();

		if (!EntityType.init())
			return false;
		Game.tickInit();

		if (!GameState.startSession())
			return false;
		Game.tickInit();

		if (!MenuScreen.loadMenuData())
			return false;
		Game.tickInit();

		if (!Sound.loadSoundIndex())
			return false;
		Game.tickInit();

		if (!GameWorld.initialize())
			return false;
		Game.tickInit();

		Effects.init();
		Game.tickInit();

		if (!BattleController.init())
			return false;
		// Free memory before the stages minus free memory now; for example, 900000 free before and
		// 600000 after leaves memoryLeft at 300000 bytes used by setup.
		memoryLeft -= freeMemory();

		Game.tickInit();

		GameWorld.loadConfig();

		yieldFrame();
		try
		{
			Thread.sleep(1L);
		}
		catch (InterruptedException ignored)
		{
		}
		// Waits for Game.bootKeyPressed, stopping early if tickInit returns false, with a 10 ms
		// sleep and a yieldFrame on each pass.
		for (Game.startBootWait(); (!Game.bootKeyPressed) && (Game.tickInit()); yieldFrame())
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ignored) {
			}
		elapsedMillis();
		// Marks setup complete, so a later startApp resume calls Game.updateState.
		state = 4;
	} catch (Exception e) {
		// showError blocks forever on its first call, so the return true below is reached after an
		// exception only if an error alert was already shown.
		showError(e, 57);
	}
	return true;
}

/**
 * Drops the frame buffer and the packets and requests a collection to make room for the alert. It
 * then builds the message with Packet: the error code, a text entry, and the exception's toString
 * in parentheses. Only the first call shows an alert and then sleeps forever; later calls free
 * memory and return.
 */
public static final void showError(Throwable error, int code) {
	Rasterizer.frameBuffer = null;

	Packet.clear();
	System.gc();

	if (!errorShown) {
		errorShown = true;
		Packet packet = Packet.obtain();
		Packet.begin();
		Packet.pushNumber(code);
		Packet.appendEntry(1, 36, packet);
		packet.pipesToNewlines();
		if (error != null) {
			packet.appendString(" (");
			packet.appendString(error.toString());
			packet.appendString(")");
		}
		Alert alert = new Alert("Error " + code + "!");
		alert.setType(AlertType.ERROR);
		// The alert stays until dismissed.
		alert.setTimeout(Alert.FOREVER);
		// Copies the packet's characters one by one, because the alert needs a String.
		StringBuffer text = new StringBuffer(packet.length);
		for (int i = 0; i < packet.length; i++)
			text.append(packet.charAt(i));
		alert.setString(text.toString());
		display.setCurrent(alert);

		packet.release();
		// the error screen stays until the user quits
		while (true)
			try {
				Thread.sleep(5000L);
			}
			catch (Exception ignored) {
			}
	}
}

public static final void failWithCode(int code) {
	showError(null, code);
}

/**
 * A missing or unreadable SDCONFIG is normal on a first run, and the caller writes a fresh one, so
 * this must not stop the game the way showError does.
 */
public static final void onConfigError() {
}

public final void exitApp() {
	notifyDestroyed();
}

/**
 * Snapshots free memory before any image is loaded, so releaseResources can measure what the
 * images took.
 */
public static final void loadImageIndex() {
	memoryMark = freeMemory();
	try {
		 imageIndex = DataReader.readIndex("/images.idx");
        currentImage = -1;
        currentBank = -1;
        currentStream = null;
	}
	catch (Throwable e) {
		showError(e, 56);
	}
}

/**
 * Drops the index and closes the bank stream. After the collection, gcReclaimed grows by
 * memoryMark minus current free memory; for example, 500000 marked and 420000 free adds 80000
 * bytes held by the loaded images.
 */
public static final void releaseResources()
{
	imageIndex = null;
	try {
		if (currentStream != null)
			currentStream.close();
	} catch (Exception ignored) {
	}
	currentStream = null;

	System.gc();

	gcReclaimed += memoryMark - freeMemory();
}

public static final void markMemory() {
	memoryMark = freeMemory();
}

/**
 * Pairs with markMemory: it subtracts what was freed since the mark, so after unloadGraphics
 * gcReclaimed falls by the bytes the dropped images released.
 */
public static final void reclaimMemory()
{
	gcReclaimed -= freeMemory() - memoryMark;
}

/**
 * Yields before and after the blocking open and records peak memory; trackPeak does not use the
 * name.
 */
public static final InputStream openResource(String name) {
	yieldFrame();
	InputStream stream = resourceClass.getResourceAsStream(name);
	yieldFrame();

	trackPeak(name);

	return stream;
}

/**
 * Reads the bytes of image id from its bank file into DataReader.buffer and decodes them. Within
 * one bank the stream is never reopened, so ids must be requested in increasing offset order.
 */
public static final Image loadImage(int id) {
	Image image = null;
	yieldFrame();
	try {
		int size = imageIndex[(id * 3 + 2)];
		InputStream stream;
		// each index entry holds bank number, offset and size
		if (currentBank != imageIndex[(id * 3)]) {
			currentBank = imageIndex[(id * 3)];
			currentImage = id;
			if (currentStream != null)
				currentStream.close();
			currentStream = (stream = openResource("images" + currentBank + ".bin"));
			yieldFrame();
			DataReader.skipBytes(stream, imageIndex[(id * 3 + 1)], false);
			yieldFrame();
		} else {
			stream = currentStream;
			// skip forward from the end of the previously read image
			DataReader.skipBytes(stream, imageIndex[(id * 3 + 1)] - imageIndex[(currentImage * 3 + 1)] - imageIndex[(currentImage * 3 + 2)], false);
			yieldFrame();
			currentImage = id;
		}
		DataReader.fill(stream, size);
		yieldFrame();
		System.gc();
		yieldFrame();
		freeMemory();

		 image = Image.createImage(DataReader.buffer, 0, size);

		freeMemory();
		size = 0;
		yieldFrame();
	} catch (Throwable e) {
		e.printStackTrace();
		showError(e, 56);
	}
	return image;
}

/**
 * Milliseconds since the startTime recorded in startApp, truncated to int.
 */
public static final int elapsedMillis() {
	return (int)(System.currentTimeMillis() - startTime);
}

/**
 * Each memory probe requests a collection first and counts it in gcCount, so every call is costly.
 */
public static final int usedMemory() {
	System.gc();
	gcCount++;
	return (int)(runtime.totalMemory() - runtime.freeMemory());
}

public static final int totalMemory() {
	System.gc();
	gcCount++;
	return (int)runtime.totalMemory();
}

public static final int freeMemory() {
	System.gc();
	gcCount++;
	return (int)runtime.freeMemory();
}

/** Bytes of the sound files that Sound's players hold. */
public static final int soundMemory() {
	return Sound.heldBytes();
}

public static final void trackPeak(String name) {
	int used;
	if ((used = usedMemory()) > peakUsedMemory)
		peakUsedMemory = used;
}

// binary search for the largest byte array that can still be allocated
public static final int maxAllocatable()
{
	int size = 0;

	int high = freeMemory();
	int low = 0;
	byte[] probe = null;

	// Stops when the bounds differ by one. A successful probe raises low and an OutOfMemoryError
	// lowers high; with 1000 bytes free the first probe is 500. The largest size that succeeded is
	// returned.
	while (high - low > 1) {
		size = (high + low) / 2;
		try {
			probe = new byte[size];
		} catch (OutOfMemoryError ignored) {
		}
		if (probe != null) {
			probe = null;

			System.gc();

			low = size;
		} else {
			high = size;
		}
	}
	return low;
}

/**
 * Calls loadImageIndex itself and ends with releaseResources, so the index and bank stream are
 * freed and gcReclaimed records the images' size. Ids go in ascending order, as loadImage's
 * forward-only reading needs.
 */
public static final void loadGraphics() {
	Game.pump(false);

	loadImageIndex();

	Game.fontImage = loadImage(1);
	HudOverlay.edgeImage = loadImage(2);
	Game.textIcons = loadImage(3);
	HudOverlay.alertIcon = loadImage(4);
	Game.cursorImage = loadImage(6);
	HudOverlay.costImage = loadImage(7);

	HudOverlay.iconSheet = loadImage(9);
	MenuScreen.toggleIcons = loadImage(10);
	MenuScreen.titleImage = loadImage(11);

	Game.pump(false);

	HudOverlay.barImage = loadImage(12);

	Game.pump(false);

	HudOverlay.panelImage = loadImage(13);
	HudOverlay.iconImage = loadImage(14);
	HudOverlay.overlayImage = loadImage(16);
	HudOverlay.frameImage = loadImage(28);
	Effects.sprites[2] = loadImage(29);
	Effects.sprites[1] = loadImage(31);
	Effects.sprites[0] = loadImage(40);

	releaseResources();

	Game.pump(false);
}

/**
 * Clears images between markMemory and reclaimMemory, so gcReclaimed drops by what they freed.
 */
public static final void unloadGraphics() {
	markMemory();

	Game.fontImage = null;

	HudOverlay.edgeImage = null;
	HudOverlay.iconSheet = null;

	HudOverlay.barImage = null;

	HudOverlay.panelImage = null;

	HudOverlay.iconImage = null;
	HudOverlay.frameImage = null;
	HudOverlay.overlayImage = null;

	Effects.sprites[2] = null;

	Effects.sprites[1] = null;

	Effects.sprites[0] = null;

	reclaimMemory();
}

/**
 * Low 8 bits of the next random value, from 0 to 255; for example, 69070 gives 206.
 */
public static final short nextByte() {
	return (short)(nextRandom() & 0xFF);
}

/**
 * seed * 69069 + 1 wraps modulo 2^32 through int overflow, and masking the sign bit keeps the
 * result between 0 and 2^31-1; for example, seed 1 gives 69070.
 */
public static final int nextRandom()
{
	seed = seed * 69069 + 1;

	return seed & 0x7FFFFFFF;
}

// state becomes 2 when class counters are all zero or record stores already exist
private static final void checkPreviousSession()
{
	// initDuration and memoryLeft measure the time and memory this check takes; vibrate(0)
	// switches off any vibration.
	initDuration = elapsedMillis();
	memoryLeft = freeMemory();
	display.vibrate(0);

	System.gc();

	String[] stores;
	if ((0 == DataReader.counter + Game.frameDelay + BattleController.mapSlot + AttackResult.attackCount + Unit.difficulty + EntityType.typeCount + UnitState.stateCount + GameWorld.worldMode + Missile.missileCount + HudOverlay.enabled + Effect.effectCount + Enemies.enemyCount + MenuScreen.gap + Effects.frameSpeed + GameState.stage + MapRenderer.detailLevel + ScriptInterpreter.counter + Sound.soundMode + Menu.startScale + MapSlot.slotCount))
	{
		state = 2;
	}
	System.gc();
	System.gc();

	// listRecordStores returns null when the suite owns no stores, so both null and an empty array
	// leave state alone.
	stores = RecordStore.listRecordStores();
	System.gc();

	if ((stores == null) || (stores.length <= 0)) {
	} else {
		state = 2;
	}
	memoryLeft -= freeMemory();
	initDuration = (elapsedMillis() - initDuration);
}

/**
 * Sizes every table from DataReader's entry counts, then fills each one from the same entry number
 * used for its size, so kindStatData is entry 0 and animData entry 14. The fills run in ascending
 * entry order.
 */
public static final void loadData()
{
	spriteData = new byte[DataReader.entryBytes(1)];
	dialogData = new byte[DataReader.entryBytes(2)];
	levelData = new byte[DataReader.entryBytes(3)];
	resistanceData = new byte[DataReader.entryBytes(5)];
	mapData = new byte[DataReader.entryBytes(6)];
	kindStatData = new short[DataReader.entryShorts(0)];
	weaponMaskData = new int[DataReader.entryInts(4)];
	widthData = new short[DataReader.entryShorts(7)];
	itemData = new byte[DataReader.entryBytes(8)];
	enemyData = new byte[DataReader.entryBytes(12)];
	sineData = new int[DataReader.entryInts(9)];
	scriptData = new byte[DataReader.entryBytes(10)];
	heightData = new short[DataReader.entryShorts(11)];
	paletteData = new byte[DataReader.entryBytes(13)];
	animData = new byte[DataReader.entryBytes(14)];

	try
	{
		DataReader.beginRead();

		DataReader.fill(kindStatData, 0);
		DataReader.fill(spriteData, 1);
		DataReader.fill(dialogData, 2);
		DataReader.fill(levelData, 3);
		DataReader.fill(weaponMaskData, 4);
		DataReader.fill(resistanceData, 5);
		DataReader.fill(mapData, 6);
		DataReader.fill(widthData, 7);
		DataReader.fill(itemData, 8);
		DataReader.fill(sineData, 9);
		DataReader.fill(scriptData, 10);
		DataReader.fill(heightData, 11);
		DataReader.fill(enemyData, 12);
		DataReader.fill(paletteData, 13);
		DataReader.fill(animData, 14);

		DataReader.endRead();
	}
	catch (Exception e) {
		showError(e, 77);
	}
}
}

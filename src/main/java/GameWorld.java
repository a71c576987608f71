/*
 * Holds a tile-based level's world in static fields and preallocated pools of units, AI states,
 * missiles, object tweens and scripts, and initialize must fill those pools before any other call.
 * Units sit in a 32x32 grid of per-tile lists (spatialBuckets), which sweepCircle and entityAt
 * read and which the tween code relinks as objects cross tiles. rebuildWorld builds units from the
 * map's objects. A turn runs through runTurn, processDeferredEntities, endTurn and then commitTurn
 * or advanceTurn, over a ring of active AI units. tickEffects moves missiles and updateTweens
 * moves objects, both by elapsed time. Saving writes config, player and world records, and each
 * reader takes the fields in the order its writer wrote them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameWorld {
  public static int worldMode = 1;

  /**
   * rowOffset0 to rowOffset6 are 0 to 6 times rowStride, set by setRowOffsets. layerTiles stores
   * seven rows of rowStride entries, so rowOffsetK is the start of row K.
   */
  public static int rowOffset0 = 0;

  public static int rowOffset1 = 0;

  public static int rowOffset2 = 0;

  public static int rowOffset3 = 0;

  public static int rowOffset4 = 0;

  public static int rowOffset5 = 0;

  public static int rowOffset6 = 0;

  /**
   * Base position in layerBytes for each of the six byte columns that loadLayers fills. A column's
   * next byte goes at scratchShorts[column] plus the number of bytes already stored for that
   * column.
   */
  public static short[] scratchShorts = new short[6];

  public static int boundPlayerY;

  public static int timedEvent;

  public static int elapsedTicks;

  public static int boundPlayerX;

  public static int pendingRotation;

  /**
   * One entry per layer. loadLayers sets frameCount, id and index, where index is the first
   * layerTiles column that holds the layer's frames.
   */
  public static MapSlot[] layerDefs;

  /**
   * Number of layers loadLayers reads; layerDefs must hold at least this many entries.
   */
  public static int layerCount;

  /**
   * Seven rows of rowStride shorts. A layer's frames take columns index to index + frameCount - 1
   * in every row.
   */
  public static short[] layerTiles;

  /**
   * Byte data of all layers, grouped by column as loadLayers places it.
   */
  public static byte[] layerBytes;

  /**
   * Six shorts per frame, in load order. Non-negative values are already shifted past the bytes
   * that earlier layers stored in the same column.
   */
  public static short[] layerIndices;

  public static int rowStride;

  public static int layerSpare;

  /**
   * Every unit lives here, and rebuildWorld fills the pool in order. Slot 0 is the category 0 unit
   * that occupyCell appends to solid tiles. Slot 1 is the category 1 unit that entityAtMatching
   * returns for the camera tile. Next come one unit per map object that gets one, then 16 reusable
   * units starting at gap.
   */
  public static Unit[] entityPool = new Unit[275];

  /**
   * Pool slots in use; loops over live units stop here. rebuildWorld fails with code 35 when it
   * would go past 275.
   */
  public static int entityPoolUsed;

  /**
   * Heads of the per-tile unit lists, indexed x + y*32 for tile (x, y). Units link through next
   * and prev, and bit 0x100000 of flags marks a linked unit.
   */
  public static Unit[] spatialBuckets = new Unit[1024];

  /**
   * UnitState records for category 2 units, handed out in order by rebuildWorld. actionSlotsUsed
   * counts them, and reaching 80 fails with code 37.
   */
  private static UnitState[] actionSlots = new UnitState[80];

  private static int actionSlotsUsed;

  /**
   * Packed spawn point read by placePlayer: bits 0-4 hold the tile x, bits 5-9 the tile y, and
   * bits 10 and up the heading in eighths of a turn. 0 means use the map's own start.
   */
  public static int actionCursor;

  /**
   * When set, processDeferredEntities does nothing and canCommitTurn returns true.
   */
  public static boolean enabled;

  /**
   * Entry into the ring of AI units that are not active. dequeueEntity appends to this ring and
   * queueEntity takes units off it.
   */
  public static Unit idleHead;

  /**
   * Entry into the ring of active AI units, linked through state.next and state.prev. Loops run
   * do-while from head until they come back to it.
   */
  public static Unit head;

  /**
   * Start of the chain of waiting units, linked through state.nextRally. processDeferredEntities
   * clears it each turn. If it is non-empty once nothing moves, its first unit starts a battle
   * against its attackTarget.
   */
  public static Unit listTail;

  public static int savedSlot;

  public static boolean renderPending;

  public static int gap;

  /**
   * Next slot (0-15) that allocEntity tries among the reusable units. It is saved in the world
   * record, so the allocation order survives a load.
   */
  private static int allocIndex = 0;

  /**
   * Pool index of the unit allocEntity last returned. spawnEntity and spawnBombEntity read it to
   * set the object link and the bomb slot.
   */
  private static int selectedIndex;

  /**
   * runCommands loops until this is cleared; runCommands itself does not clear it.
   */
  public static boolean running = false;

  public static boolean resetFlag;

  public static boolean inputPending;

  public static boolean turnFlag = false;

  /**
   * Message text. A '\0' first character marks it empty, as initialize and resetWorld set it.
   */
  public static char[] msg = new char[7];

  /**
   * Turn mode: 0 means no turn in progress, 1 advances every active unit, 2 advances only visible
   * ones. runTurn sets 1 or 2 and stopTurn sets 0.
   */
  public static int paused;

  /**
   * Makes processDeferredEntities run once per turn; runTurn clears it.
   */
  private static boolean deferredDone;

  /**
   * True while a turn's moves are still playing. endTurn keeps it set only while some active unit
   * has moveFlags bit 1, and runTurn reports code 95 if it is still set.
   */
  public static boolean dirty;

  public static boolean worldReady;

  public static boolean slotLoaded;

  public static boolean gameLoaded;

  /**
   * Two direction masks written by computeFacingFlags: index 0 holds the direction of travel,
   * index 1 the opposite side.
   */
  public static final int[] facingFlags = new int[2];

  /**
   * Missile pool. Bit 1 of flags marks a live missile, and each slot drives the fixed renderer
   * object MapRenderer.effectObjects[slot].
   */
  private static final Missile[] effectPool = new Missile[48];

  /**
   * Live missiles, including those whose start time is still ahead. tickEffects recounts it on
   * each call.
   */
  public static int activeEffects;

  /**
   * Live missiles with flag 2 (still moving), recounted the same way as activeEffects.
   */
  public static int activeMovingEffects;

  /**
   * Number of tweens carrying flag 2. While it is nonzero, commitTurn checks who owns those
   * tweens.
   */
  public static int savedMoves;

  /**
   * Level number read from the player record; loadSlot passes it to Game.loadLevel.
   */
  private static int savedLevel;

  public static byte configMode;

  /**
   * Which player record was loaded. With 1, loadWorld reads SDFWORLD; with any other value it
   * reads the per-level SDBWORLD record.
   */
  public static int loadedSlot;

  public static boolean autoSelect;

  public static boolean extraOption = false;

  public static final int[] slotTimers = new int[8];

  public static short[] appTable = null;

  /**
   * Milliseconds played on this level. writeWorld adds the time since lastClockTime before saving
   * it, and loadWorld restarts the clock.
   */
  public static int playTime;

  public static int lastClockTime;

  /**
   * Points collected on the level; addScore gives the reward when this reaches scoreTarget.
   */
  public static short scoreCount = 0;

  public static short scoreTarget = 0;

  /**
   * Sequence slot that runCommands drives. Together with mapLoading it makes isLevelActive true.
   */
  public static MapSlot currentSlot;

  /**
   * Set to 65536 by runCommands when a sequence ends in Game.state 8 with a level active.
   */
  public static int cutsceneResult;

  /**
   * Jump target for currentSlot, applied on each runCommands pass; -1 means none.
   */
  public static int pendingTarget;

  public static boolean mapLoading;

  /**
   * Unit whose return slide was refused because its old cell held a category 2 unit. The world
   * record saves it by pool slot.
   */
  public static Unit selected;

  /**
   * Object tweens. A slot value of 0 means free; otherwise it holds the object index plus 1.
   */
  private static final Effect[] tweenPool = new Effect[16];

  /**
   * Tweens in use. allocTween raises the count and finishTween lowers it.
   */
  public static int activeTweens;

  /**
   * Script runners. The running field marks a taken slot, and activeScripts counts the taken
   * slots.
   */
  public static final ScriptInterpreter[] scripts = new ScriptInterpreter[20];

  public static int activeScripts;

  /**
   * Set while a sideways slide runs; finishTween clears it when the slide-out completes.
   */
  public static boolean slideActive;

  /**
   * Objects that were slid out and may slide back. runTurn retries each one once isFreeSpace
   * reports its cells clear.
   */
  public static Unit[] trappedEntities = new Unit[6];

  /**
   * savedPlayerX to savedForwardY are a snapshot taken by saveSnapshotCoords. View-attached
   * missiles and placeBomb read these copies, not the live values.
   */
  public static int savedPlayerX;

  public static int savedPlayerY;

  public static int savedTargetX;

  public static int savedTargetY;

  public static int savedAngle;

  public static int savedRightX;

  public static int savedRightY;

  public static int savedForwardX;

  public static int savedForwardY;

  /**
   * Level stats kept in the world record. recordStats writes entries 0-3 and 8, and a nonzero
   * entry 6 makes isFrozen true.
   */
  public static short[] statRecord = new short[64];

  /**
   * Counts onTick calls. The reward fires when the count equals saveInterval, once per level.
   */
  public static byte saveCounter;

  public static byte saveInterval;

  /**
   * -1 when nothing is focused; initialize, resetWorld and runCommands reset it to -1.
   */
  public static int focusIndex;

  /**
   * Four ints per trap: the object index, then three counts. A trap whose counts sum to 0 is
   * empty. The 16 ints hold four traps.
   */
  public static int[] trapRecords = new int[16];

  public static int trapCount = 0;

  /**
   * 32 pairs of (object index, script entry). -1 in the first short marks a free pair.
   */
  private static short[] deathFunctionTable = new short[64];

  /**
   * Category 10 units other than subtypes 8 and 10, counted by rebuildWorld. countRetirements
   * gives its reward when retirementCount reaches this.
   */
  public static int turretCount = 0;

  public static int retirementCount = 0;

  /**
   * Pool index of each placed bomb, or 0 for an empty slot. The bomb unit's timer holds its
   * countdown and the unit it follows.
   */
  public static int[] bombSlots = {0, 0, 0, 0};

  public static final Unit[] trailEntities = new Unit[9];

  /**
   * Results of the last sweepCircle, nearest first, with the matching fractions in sortedCosts.
   * Only the first candidateCount entries are valid.
   */
  public static final Unit[] sortedCandidates = new Unit[32];

  public static int[] sortedCosts = new int[32];

  public static int candidateCount;

  /**
   * rayBounds holds the swept box (minX, minY, maxX, maxY) of the last sweepCircle, and rayBuffer
   * its ray (startX, startY, endX, endY).
   */
  public static int[] rayBounds = new int[4];

  public static int[] rayBuffer = new int[4];

  /**
   * Where the last sweep met a wall, or its end point when it met none. These are written only
   * when hitMask had bit 0.
   */
  public static int hitX;

  public static int hitY;

  public static int hitZ;

  /**
   * Nearest unit hit by the last sweepCircle: entityPool[0] for a wall, null when nothing was hit.
   */
  public static Unit firstHit;

  // Offsets tried in turn when scattering a dropped item onto a neighbouring tile
  private static int[] normDirs = {64, 0, 64, 64, 0, 64, -64, 64, -64, 0, -64, -64, 0, -64, 64, -64};

  /**
   * Scratch list for finishTweens and updateTweens. Each script whose tween ended is stored once,
   * so it runs once.
   */
  private static int uniqueCount = 0;

  private static ScriptInterpreter[] uniqueScripts = new ScriptInterpreter[16];

  /**
   * Creates every pooled object and empties the lists, then returns true. It must run once before
   * any other method, because the others read pool entries directly.
   */
  public static final boolean initialize(){
    appTable = App.widthData;
    configMode = 1;
    focusIndex = -1;
    for(int i = 0; i < entityPool.length; i++){
      entityPool[i] = new Unit();
    }
    for(int i = 0; i < actionSlots.length; i++){
      actionSlots[i] = new UnitState();
    }
    for(int i = 0; i < effectPool.length; i++){
      effectPool[i] = new Missile();
    }
    for(int i = 0; i < tweenPool.length; i++){
      tweenPool[i] = new Effect();
    }
    for(int i = 0; i < scripts.length; i++){
      scripts[i] = new ScriptInterpreter();
    }
    // -1 in the object slot marks a free death-function pair.
    for(int i = 0; i < 64; i++){
      deathFunctionTable[i] = -1;
    }
    head = null;
    listTail = null;
    idleHead = null;
    msg[0] = '\0';
    worldReady = false;
    enabled = false;
    activeEffects = 0;
    activeMovingEffects = 0;
    saveCounter = 0;
    saveInterval = 0;
    resetFlag = false;
    for(int i = 0; i < 20; i++){
      scripts[i].reset();
    }
    return true;
  }

  /**
   * Unlinks the unit from its tile list and clears the linked bit 0x100000. The wall unit
   * entityPool[0] is refused with code 4, because it is appended to many cells and has no single
   * list. A unit that is not linked only has its links and flag cleared.
   */
  public static final void removeFromBucket(Unit unit){
    if(unit == entityPool[0]){
      App.failWithCode(4);
      return;
    }
    // The bucket head has no prev link, so it is detected by comparing against the bucket array
    // itself.
    if(unit == spatialBuckets[unit.tileIndex]){
      spatialBuckets[unit.tileIndex] = unit.next;
    }else if(unit.prev != null){
      unit.prev.next = unit.next;
    }
    // When the unit was the head, prev is null, so next.prev becomes null and next is the new
    // head.
    if(unit.next != null){
      unit.next.prev = unit.prev;
    }
    unit.next = null;
    unit.prev = null;
    unit.flags &= ~0x100000;
  }

  /**
   * Pushes the unit onto the front of bucket (xi, yi), where the index is xi + yi*32; for example,
   * tile (3,2) is bucket 67. xi and yi must be in 0..31, because the index is not bounds-checked.
   * A unit that is already linked is refused with error 26, so callers unlink with removeFromBucket
   * first.
   */
  public static final void addToBucket(Unit unit, int xi, int yi){
    short bi = (short)(xi + (yi << 5));
    if(unit == entityPool[0]){
      App.failWithCode(3);
      return;
    }
    // A linked unit is caught either by a non-null link or by being the only unit in the bucket,
    // which leaves both links null.
    if(unit.next != null || unit.prev != null || unit == spatialBuckets[bi]){
      App.failWithCode(26);
      return;
    }
    unit.next = spatialBuckets[bi];
    if(unit.next != null){
      unit.next.prev = unit;
    }
    unit.prev = null;
    unit.tileIndex = bi;
    spatialBuckets[bi] = unit;
    unit.flags |= 0x100000;
  }

  /**
   * Marks tile (xi, yi) as solid. entityPool[0] is appended to the tail of that cell's bucket, the
   * tile's bit is set in Unit.blocked and bit 1 is set in tileFlags. Because one unit is appended
   * to many cells, its next is reset to null each time and it ends every such list. Its
   * tileIndex keeps only the last cell, and a cell that already holds a category 0 unit is
   * refused with error 27.
   */
  private static final void occupyCell(int xi, int yi){
    Unit tail = null;
    short bi = (short)((yi << 5) + xi);
    Unit chk = spatialBuckets[bi];
    Unit unit = entityPool[0];
    // Walks to the tail. The wall unit must go last, because its next is reset to null and would
    // cut off any units after it.
    while(chk != null){
      if(chk.kind.category == 0){
        App.failWithCode(27);
        return;
      }
      tail = chk;
      chk = chk.next;
    }
    if(tail == null){
      spatialBuckets[bi] = unit;
    }else{
      tail.next = unit;
    }
    unit.next = null;
    unit.prev = null;
    unit.tileIndex = bi;
    Unit.blocked[yi] |= 1 << xi;
    MapRenderer.tileFlags[bi] |= 1;
  }

  /**
   * Hides the map object (0x10000) when the unit has one; the low 16 bits of flags hold the object
   * index plus 1. The unit is also unlinked from its bucket if linked, and the current target is
   * cleared, to be looked for again.
   */
  public static final void removeUnit(Unit unit){
    if((unit.flags & 0xffff) != 0){
      MapRenderer.objectFlags[unit.getIndex()] |= 0x10000;
    }
    if((unit.flags & 0x100000) != 0){
      removeFromBucket(unit);
    }
    GameState.currentTarget = null;
    Game.worldChanged = true;
  }

  /**
   * Same sweep without a height test: the -1 heights turn the z check off.
   */
  public static final void sweepCircle(int startX, int startY, int endX, int endY, Unit e, int hitMask, int rad){
    sweepCircle(startX,startY,-1,
      endX,endY,-1,
      e,hitMask,rad);
  }

  /**
   * Casts a swept circle of radius rad from start to end and collects every unit it touches. Each
   * hit is kept with its distance along the ray as a 14-bit fraction, where 0x4000 is the end
   * point, and the hits are sorted nearest first into sortedCandidates and sortedCosts. firstHit
   * is the nearest hit, or null when there is none. The results live in shared static arrays, so
   * any later call to sweepCircle overwrites them.
   */
  public static final void sweepCircle(int startX, int startY, int startZ, int endX, int endY, int endZ, Unit e, int hitMask, int rad){
    int[] ray = rayBuffer;
    int[] bounds = rayBounds;
    int[] dist = sortedCosts;
    Unit[] entities = sortedCandidates;
    firstHit = null;
    candidateCount = 0;
    ray[0] = startX;
    ray[1] = startY;
    ray[2] = endX;
    ray[3] = endY;
    // Box around start and end, grown by rad and clamped to 0..0x7ff, which is 32 tiles of 64
    // units.
    bounds[0] = Math.max(Math.min(startX - rad, endX - rad), 0);
    bounds[1] = Math.max(Math.min(startY - rad, endY - rad), 0);
    bounds[2] = Math.min(Math.max(startX + rad, endX + rad), 0x7ff);
    bounds[3] = Math.min(Math.max(startY + rad, endY + rad), 0x7ff);
    // Inclusive tile range of the box; for example, bounds 100..300 give tiles 1 to 4.
    int xEnd = (bounds[2] >> 6) + 1;
    for(int xi = bounds[0] >> 6; xi < xEnd; xi++){
      int yEnd = (bounds[3] >> 6) + 1;
      for(int yi = bounds[1] >> 6; yi < yEnd; yi++){
        for(Unit chk = spatialBuckets[xi + 32 * yi]; chk != null; chk = chk.next){
          // Skips the caster, units whose category bit is not in hitMask, and category 0 walls,
          // which traceCollision handles below.
          if(chk != e && (hitMask & (1 << chk.kind.category)) != 0 && chk.kind.category != 0){
            int i = chk.getIndex();
            int ux;
            int uy;
            int uz;
            if(chk.state != null){
              if((chk.state.moveFlags & 1) != 0){
                // Moving units are tested at their destination tile
                ux = 32 + (chk.state.destX << 6);
                uy = 32 + (chk.state.destY << 6);
                uz = MapRenderer.objectData[MapRenderer.objectZ + i];
              }else{
                ux = MapRenderer.objectData[MapRenderer.objectX + i];
                uy = MapRenderer.objectData[MapRenderer.objectY + i];
                uz = MapRenderer.objectData[MapRenderer.objectZ + i];
              }
            }else if(chk.kind.category == 1){
              ux = Game.cameraX;
              uy = Game.cameraY;
              uz = Game.cameraZ;
            }else{
              ux = MapRenderer.objectData[MapRenderer.objectX + i];
              uy = MapRenderer.objectData[MapRenderer.objectY + i];
              uz = MapRenderer.objectData[MapRenderer.objectZ + i];
            }
            // Objects with a mount bit in 0xf000000 are tested as a 64-unit segment centred on
            // them: along x for bits 0x3000000, along y otherwise.
            if(i != -1 && (MapRenderer.objectFlags[i] & 0xf000000) != 0){
              // Wall-mounted objects are tested as a short segment
              int bx = ux;
              int by = uy;
              if((MapRenderer.objectFlags[i] & 0x3000000) != 0){
                ux -= 32;
                bx += 32;
              }else{
                uy -= 32;
                by += 32;
              }
              MapRenderer.edgeSegment[0] = ux;
              MapRenderer.edgeSegment[1] = uy;
              MapRenderer.edgeSegment[2] = bx;
              MapRenderer.edgeSegment[3] = by;
              // segmentHit and pointSegmentHit return the hit fraction along the ray; a value of
              // 0x4000 or more means no hit.
              int rs = MapRenderer.segmentHit(ray, rad * rad, MapRenderer.edgeSegment);
              if(rs < 0x4000){
                dist[candidateCount] = rs;
                entities[candidateCount++] = chk;
              }
            }else{
              // Category 8 units pass 256 instead of 625 as the last argument of pointSegmentHit.
              int d = 625;
              if(chk.kind.category == 8){
                d = 256;
              }
              int rs = MapRenderer.pointSegmentHit(ray, rad * rad, ux, uy, d);
              if(rs < 0x4000){
                // Height test when both heights are given. The ray height at fraction rs must be
                // within 32 + rad of the unit's z; for example, startZ 40, endZ 80 and rs 0x2000
                // give 60.
                if(startZ >= 0 && endZ >= 0){
                  int z = startZ + ((endZ - startZ) * rs >> 14);
                  int dz = z - uz;
                  if(dz > -(32 + rad) && dz < 32 + rad){
                    dist[candidateCount] = rs;
                    entities[candidateCount++] = chk;
                  }
                }else{
                  dist[candidateCount] = rs;
                  entities[candidateCount++] = chk;
                }
              }
            }
          }
        }
      }
    }
    // Walls are traced only when hitMask has bit 0, and a wall hit is recorded as entityPool[0].
    // For example, rs 0x1000 on a ray from x 0 to x 256 gives hitX 64.
    if((hitMask & 1) != 0){
      int rs = MapRenderer.traceCollision(0, ray, rad, bounds, hitMask);
      if(rs < 0x4000){
        dist[candidateCount] = rs;
        entities[candidateCount++] = entityPool[0];
        hitX = startX + (rs * (endX - startX) >> 14);
        hitY = startY + (rs * (endY - startY) >> 14);
        hitZ = startZ + (rs * (endZ - startZ) >> 14);
      }else{
        hitX = endX;
        hitY = endY;
        hitZ = endZ;
      }
    }
    // Bubble sort on fraction, nearest first; equal fractions keep their order.
    if(candidateCount > 0){
      for(int i = 0; i < candidateCount - 1; i++){
        for(int j = 0; j < candidateCount - 1 - i; j++){
          if(dist[j + 1] < dist[j]){
            int d = dist[j];
            dist[j] = dist[j + 1];
            dist[j + 1] = d;
            Unit swap = entities[j];
            entities[j] = entities[j + 1];
            entities[j + 1] = swap;
          }
        }
      }
      firstHit = entities[0];
    }
  }

  /**
   * Builds units for the loaded map. It resets every pool, creates the two fixed units, then one
   * unit for each map object that has a type or bit 0x800000, then 16 reusable units, and finally
   * marks solid tiles. It must run after the map's object tables are loaded and before anything
   * reads entityPool.
   */
  public static final void rebuildWorld(){
    Unit unit;
    dirty = false;
    paused = 0;
    for(int i = 0; i < 6; i++){
      trappedEntities[i] = null;
    }
    selected = null;
    GameState.prepareEvent(17);
    for(int i = 0; i < 4; i++){
      bombSlots[i] = 0;
    }
    for(int i = 0; i < 275; i++){
      entityPool[i].reset();
    }
    for(int i = 0; i < slotTimers.length; i++){
      slotTimers[i] = 0;
    }
    for(int i = 0; i < 32; i++){
      Unit.blocked[i] = 0;
    }
    slideActive = false;
    actionSlotsUsed = 0;
    activeTweens = 0;
    for(int i = 0; i < 16; i++){
      tweenPool[i].slot = 0;
    }
    activeScripts = 0;
    for(int i = 0; i < 20; i++){
      scripts[i].stop();
    }
    // Fixed units come first: slot 0 in category 0 and slot 1 in category 1 with flag 0x20000.
    // Sweeps and entityAtMatching rely on these slots.
    entityPoolUsed = 0;
    unit = entityPool[entityPoolUsed++];
    unit.kind = EntityType.lookup(0,0);
    unit.spriteIndex = (short)(unit.kind.nameId | 0x800);
    unit = entityPool[entityPoolUsed++];
    unit.kind = EntityType.lookup(1,0);
    unit.spriteIndex = (short)(unit.kind.nameId | 0x800);
    unit.flags = 0x20000;
    EntityType defaultSpawn = EntityType.lookup(12,0);
    EntityType defaultBomb = EntityType.lookup(13,0);
    for(int obj = 0; obj < MapRenderer.objectCount; obj++){
      int model = MapRenderer.objectFlags[obj] & 0xff;
      // Bit 0x400000 selects the second model bank, offset by 0x101; for example, low byte 0x0e
      // becomes model 0x10f.
      if((MapRenderer.objectFlags[obj] & 0x400000) != 0){
        model += 0x101;
      }
      // The object's frame count is the gap between consecutive tileIndex entries. Model 0xea is
      // fixed at 4 frames, and 0xb5 uses one frame less than its table gives.
      int frames = MapRenderer.tileIndex[model + 1] - MapRenderer.tileIndex[model];
      if(model == 0xea){
        frames = 4;
      }
      // For these models the frame count is written into bits 8-15 together with 0x80000; a gap of
      // 6 stores 0x0600.
      if(model == 0x96 || model == 0x88 || model == 0xb5 || model == 0xea || model == 0x82 || model == 0xf7){
        if(model == 0xb5){
          frames--;
        }
        MapRenderer.objectFlags[obj] &= ~0xff00;
        MapRenderer.objectFlags[obj] |= frames << 8 | 0x80000;
      }
      // Bit 0x200000 marks an object taken out of play, by markRegionReset or by a loaded save.
      // Such an object gets no unit this time, and the mark is cleared.
      if((MapRenderer.objectFlags[obj] & 0x200000) != 0){
        MapRenderer.objectFlags[obj] &= ~0x200000;
      }else{
        int objX = MapRenderer.objectData[MapRenderer.objectX + obj];
        int objY = MapRenderer.objectData[MapRenderer.objectY + obj];
        if(model == 0xf7){
          Unit.interceptX = objX;
          Unit.interceptY = objY;
        }
        EntityType type = EntityType.forModel(model);
        if(model >= 1 && model < 16){
          MapRenderer.objectFlags[obj] |= 0x200;
        }
        if(model == 0x83 && ((MapRenderer.objectFlags[obj] & 0x2000000) != 0 || (MapRenderer.objectFlags[obj] & 0x1000000) != 0)){
          MapRenderer.objectFlags[obj] &= ~0x20000;
        }
        // Nudge wall-mounted objects that sit exactly on a tile edge into their tile
        if((MapRenderer.objectFlags[obj] & 0xf000000) != 0 && ((objX & 0x3f) == 0 || (objY & 0x3f) == 0)){
          if((MapRenderer.objectFlags[obj] & 0x4000000) != 0){
            objX++;
          }else if((MapRenderer.objectFlags[obj] & 0x2000000) != 0){
            objY++;
          }else if((MapRenderer.objectFlags[obj] & 0x1000000) != 0){
            objY--;
          }else if((MapRenderer.objectFlags[obj] & 0x8000000) != 0){
            objX--;
          }
        }
        if(type != null){
          if(entityPoolUsed == 275){
            App.failWithCode(35);
            return;
          }
          short slot = (short)entityPoolUsed;
          unit = entityPool[entityPoolUsed++];
          // The low 16 bits of flags link the unit to its object as index + 1, so object 0 is
          // stored as 1.
          unit.flags = (obj + 1) & 0xffff;
          unit.kind = type;
          // Model 147 is a trap. It gets a record with all three counts at 0, which isTrapEmpty
          // treats as empty.
          if(model == 147){
            trapRecords[trapCount * 4 + 0] = obj;
            trapRecords[trapCount * 4 + 1] = 0;
            trapRecords[trapCount * 4 + 2] = 0;
            trapRecords[trapCount * 4 + 3] = 0;
            trapCount++;
          }else if(unit.kind.category == 2){
            if(actionSlotsUsed == 80){
              App.failWithCode(37);
              return;
            }
            unit.state = actionSlots[actionSlotsUsed++];
            unit.state.reset();
            MapRenderer.objectFlags[obj] &= 0xf0ffffff;
            if((App.nextByte() & 1) == 0 && (unit.kind.subtype < 11 || unit.kind.subtype > 14)){
              MapRenderer.objectFlags[obj] |= 0x20000;
            }
            unit.flags |= 0x40000;
            dequeueEntity(unit);
          }else if(unit.kind.category == 10 && unit.kind.subtype != 8 && unit.kind.subtype != 10){
            turretCount++;
          }
          unit.initSprite();
          // Link from object to unit, read by tweens, saves and spawns; -1 in this field means the
          // object has no unit.
          MapRenderer.objectData[MapRenderer.entityLink + obj] = slot;
          // Hidden objects (0x10000) get a unit but stay off the grid.
          if((MapRenderer.objectFlags[obj] & 0x10000) == 0){
            addToBucket(unit, objX >> 6, objY >> 6);
          }
          // Models 0x3c-0x3f are hidden after being linked, so their unit stays in its bucket.
          if(model >= 0x3c && model <= 0x3f){
            MapRenderer.objectFlags[obj] |= 0x10000;
          }
        }else if((MapRenderer.objectFlags[obj] & 0x800000) != 0){
          if(entityPoolUsed == 275){
            App.failWithCode(35);
            return;
          }
          short slot = (short)entityPoolUsed;
          unit = entityPool[entityPoolUsed++];
          unit.flags = (obj + 1) & 0xffff;
          if(model != 0xa6 && model != 0xa8 && model != 0xc2){
            unit.kind = defaultSpawn;
          }else{
            unit.kind = defaultBomb;
          }
          unit.spriteIndex = (short)(unit.kind.nameId | 0x800);
          MapRenderer.objectData[MapRenderer.entityLink + obj] = slot;
          if((MapRenderer.objectFlags[obj] & 0x10000) == 0){
            addToBucket(unit, objX >> 6, objY >> 6);
          }
        }
        // Yields to the event loop every 16 objects, at obj 15, 31 and so on.
        if((obj & 15) == 0xf){
          Game.pump(false);
        }
      }
    }
    // gap marks the first of the 16 reusable slots that allocEntity hands out. Everything before
    // gap belongs to map scripts.
    gap = entityPoolUsed;
    // The 16 reusable units are bound to the objects extraStart + i and start hidden and unlinked.
    for(int i = 0; i < 16; i++){
      if(entityPoolUsed == 275){
        App.failWithCode(35);
        return;
      }
      unit = entityPool[entityPoolUsed++];
      unit.flags = (MapRenderer.extraStart + i + 1) & 0xffff;
      MapRenderer.objectFlags[MapRenderer.spareUnitObjects[i]] |= 0x10000;
    }
    // Solid tiles (tileFlags bit 1) get the wall unit; tile 70 is cell (6, 2).
    for(int tile = 0; tile < 1024; tile++){
      if((MapRenderer.tileFlags[tile] & 1) != 0){
        occupyCell(tile % 32, tile / 32);
      }
    }
  }

  /**
   * Each offset is k times rowStride for k from 0 to 6, built from shifts and sums; rowStride 10
   * gives 0, 10, 20, 30, 40, 50, 60.
   */
  public static final void setRowOffsets(){
    rowOffset0 = 0;
    rowOffset1 = rowStride;
    rowOffset2 = rowStride << 1;
    rowOffset3 = rowOffset1 + rowOffset2;
    rowOffset4 = rowOffset2 << 1;
    rowOffset5 = rowOffset3 + rowOffset2;
    rowOffset6 = rowOffset3 << 1;
  }

  /**
   * Reads layerCount layers from input into the layer arrays, which must already be allocated.
   * Each layer has a 3-byte header (a frameCount byte and an id short), seven rows of frameCount
   * shorts, six index shorts per frame, six column byte counts, a marker, and then the column
   * bytes. A read failure is reported with code 103 and stops loading at that layer.
   */
  public static final void loadLayers(InputStream input){
    short[] tiles = layerTiles;
    byte[] bytes = layerBytes;
    short[] indices = layerIndices;
    int outIndex = 0;
    short[] offsetTable = new short[6];
    int indexPos = 0;
    int[] runLengths = new int[6];
    int layer = 0;
    try{
      for(layer = 0; layer < layerCount; layer++){
        DataReader.fill(input, 3);
        layerDefs[layer].frameCount = DataReader.nextByte();
        layerDefs[layer].id = DataReader.nextShort();
        // Seven rows of frameCount shorts, so frameCount 3 reads 42 bytes.
        DataReader.fill(input, layerDefs[layer].frameCount * 7 * 2);
        layerDefs[layer].index = outIndex;
        for(int row = 0; row < 7; row++){
          for(int frame = 0; frame < layerDefs[layer].frameCount; frame++){
            tiles[rowStride * row + outIndex + frame] = DataReader.nextShort();
          }
        }
        // The next layer's frames start right after this layer's columns.
        outIndex += layerDefs[layer].frameCount;
        int size = layerDefs[layer].frameCount * 6 * 2;
        DataReader.fill(input, size);
        for(int n = 0; n < size / 2; n++, indexPos++){
          short index = DataReader.nextShort();
          // Non-negative indices are shifted by the bytes already loaded for their column (n %
          // 6), so each layer's indices point past earlier layers' data. Negative indices are
          // stored unchanged.
          if(index >= 0){
            index += offsetTable[n % 6];
          }
          indices[indexPos] = index;
        }
        int totalOffset = 0;
        DataReader.fill(input, 12);
        for(int column = 0; column < 6; column++){
          runLengths[column] = DataReader.nextShort();
          totalOffset += runLengths[column];
        }
        DataReader.readMarker(input);
        DataReader.fill(input, totalOffset);
        for(int column = 0; column < 6; column++){
          // offsetTable[column] grows with each byte, so it ends as the running total that shifts
          // later layers' indices. For example, 5 bytes stored in column 2 turn a later index 3 in
          // that column into 8.
          for(int i = 0; i < runLengths[column]; i++, offsetTable[column]++){
            bytes[scratchShorts[column] + offsetTable[column]] = DataReader.nextByte();
          }
        }
      }
    }catch(IOException ioe){
      App.showError(new Exception("Error loading Maya Camera " + layer), 103);
    }
  }

  /**
   * Clears the level before another map loads. Live missiles are finished first, so their objects
   * end hidden or in place. Then the rings, buckets, used units, death functions, layer arrays and
   * level counters are reset. entityPoolUsed keeps its value until rebuildWorld sets it.
   */
  public static final void resetWorld(){
    activeEffects = 0;
    savedMoves = 0;
    activeMovingEffects = 0;
    focusIndex = -1;
    mapLoading = false;
    currentSlot = null;
    GameState.currentTarget = null;
    BattleController.target = null;
    BattleController.attacker = null;
    HudOverlay.lastTarget = null;
    for(int i = 0; i < 48; i++){
      if(0 != (effectPool[i].flags & 1)){
        finishEffect(effectPool[i]);
      }
    }
    idleHead = null;
    head = null;
    listTail = null;
    msg[0] = '\0';
    for(int i = 0; i < 1024; i++){
      spatialBuckets[i] = null;
    }
    for(int i = 0; i < entityPoolUsed; i++){
      entityPool[i].reset();
    }
    for(int i = 0; i < 64; i++){
      deathFunctionTable[i] = -1;
    }
    trapCount = 0;
    rowStride = 0;
    layerCount = 0;
    layerTiles = null;
    layerDefs = null;
    layerBytes = null;
    layerIndices = null;
    BattleController.projectileActive = false;
    turretCount = 0;
    retirementCount = 0;
    scoreCount = 0;
    Game.hintShown = false;
    Game.treasureHunt = false;
  }

  /**
   * Removes units in the cell containing (px, py): every unit when checkAll is set, otherwise only
   * category 8. The next link is read before removeUnit because removing may unlink the unit.
   * Returns whether anything was removed.
   */
  public static final boolean removeUnitsAt(int px, int py, boolean checkAll){
    Unit entity = entityAt(px, py);
    boolean removed = false;
    while(entity != null){
      Unit next = entity.next;
      if(checkAll || entity.kind.category == 8){
        removeUnit(entity);
        removed = true;
      }
      entity = next;
    }
    return removed;
  }

  /**
   * Runs at the end of readWorld, on a level entered without a loaded game whose bonus bit is set
   * and unlocked. It places an AI unit back at its object when the unit has a 0x1010000 bit, state
   * flags 0x90 clear, a random byte of at most 100, and a tile free of units matching 15535. It
   * places at most 8 units, and only while count is below half of limit. For example, limit 20 and
   * countResult[0] 15 give count 5, so at most 5 units are placed.
   */
  private static final void tryAutoStart(){
    int level = Game.currentLevelIndex - 1;
    if(!gameLoaded && 0 != (GameState.bonusCount & (1 << level)) && GameState.isUnlocked(level)){
      GameState.countPieces();
      int spawned = 0;
      int limit = GameState.countResult[1];
      int count = limit - GameState.countResult[0];
      for(int i = 0; i < entityPoolUsed; i++){
        Unit entity = entityPool[i];
        if(entity.state != null){
          int ei = entity.getIndex();
          UnitState state = entity.state;
          if(0 != (entity.flags & 0x1010000) && (state.flags & 0x90) == 0 && count < limit / 2 && spawned < 8
              && App.nextByte() <= 100
              && entityAtMatching(MapRenderer.objectData[MapRenderer.objectX + ei], MapRenderer.objectData[MapRenderer.objectY + ei], 15535) == null){
            entity.setPosition(MapRenderer.objectData[MapRenderer.objectX + ei], MapRenderer.objectData[MapRenderer.objectY + ei], 32);
            entity.flags &= ~0x400000;
            count++;
            spawned++;
          }
        }
      }
    }
  }

  /**
   * Returns the head of the unit list for the tile holding (x, y), or null outside the 32x32 grid;
   * follow next for the rest. (130, 70) is tile (2, 1), bucket 34.
   */
  public static final Unit entityAt(int x, int y){
    int xi = x >> 6;
    int yi = y >> 6;
    if(xi < 0 || xi >= 32 || yi < 0 || yi >= 32){
      return null;
    }
    return spatialBuckets[(yi << 5) + xi];
  }

  /**
   * Returns the first unit on the tile whose category bit is set in mask. With bit 2 (category 1)
   * set, a camera on that tile returns entityPool[1] before the list is searched. For example,
   * mask 6 selects categories 1 and 2.
   */
  public static final Unit entityAtMatching(int x, int y, int mask){
    if((mask & 2) != 0){
      if((x >> 6) == (Game.cameraX >> 6) && (y >> 6) == (Game.cameraY >> 6)){
        return entityPool[1];
      }
    }
    Unit entity = entityAt(x, y);
    while(entity != null){
      if((mask & (1 << entity.kind.category)) != 0){
        return entity;
      }
      entity = entity.next;
    }
    return null;
  }

  /**
   * Moves an AI unit from the idle ring to the active ring. Both rings are circular and doubly
   * linked through state.next and .prev; 0x40000 marks the unit on the active ring, and state.next
   * null means it is on neither. The call is skipped while frozen (unless evenIfFrozen is set), for
   * hidden row-16 objects, or when nearOnly is set and the unit is out of range. 0x400000 is set
   * even when the move is skipped by GameState.frozen or because the unit is already active.
   */
  public static final void queueEntity(Unit e, boolean runEvent, boolean nearOnly, boolean z, boolean evenIfFrozen){
    UnitState state = e.state;
    if(isFrozen() && !evenIfFrozen){
      return;
    }
    // Bits 8-15 of the object flags; a high nibble of 0x10 stops the call unless possessionView is
    // on.
    int type = (MapRenderer.objectFlags[e.getIndex()] & 0xff00) >> 8;
    if((type & 0xf0) == 0x10 && !MapRenderer.possessionView){
      return;
    }
    if(nearOnly && e.distanceTo(Game.playerX,Game.playerY) > BattleController.thresholds[3]){
      return;
    }
    e.flags |= 0x400000;
    if(GameState.paused){
      return;
    }
    if((e.flags & 0x40000) != 0){
      return;
    }
    int i = e.getIndex();
    // Clears the frame byte as the unit becomes active.
    MapRenderer.objectFlags[i] = MapRenderer.objectFlags[i] & ~0xff00;
    // Unlink from the idle ring, then append to the active ring
    if(state.next != null){
      // e was the only unit on the idle ring.
      if(e == idleHead && state.next == idleHead){
        idleHead = null;
      }else{
        if(e == idleHead){
          idleHead = state.next;
        }
        state.next.state.prev = state.prev;
        state.prev.state.next = state.next;
      }
    }
    if(head == null){
      state.next = e;
      state.prev = e;
      head = e;
    }else{
      state.prev = head.state.prev;
      state.next = head;
      head.state.prev.state.next = e;
      head.state.prev = e;
    }
    e.flags |= 0x40000;
    // Map event 9 runs for a unit only when its state flag 2 is set, and the flag is then cleared.
    if(runEvent && 0 != (state.flags & 2)){
      runScript(9);
      state.flags &= ~2;
    }
  }

  /**
   * Moves an AI unit from the active ring to the idle ring and clears 0x40000. Units without
   * 0x40000 are left alone, and the ring handling mirrors queueEntity.
   */
  public static final void dequeueEntity(Unit e){
    UnitState state = e.state;
    if((e.flags & 0x40000) == 0){
      return;
    }
    // Unlink from the active ring, then append to the idle ring
    if(state.next != null){
      // e was the only active unit.
      if(e == head && state.next == head){
        head = null;
      }else{
        if(e == head){
          head = state.next;
        }
        state.next.state.prev = state.prev;
        state.prev.state.next = state.next;
      }
    }
    if(idleHead == null){
      state.next = e;
      state.prev = e;
      idleHead = e;
    }else{
      state.prev = idleHead.state.prev;
      state.next = idleHead;
      idleHead.state.prev.state.next = e;
      idleHead.state.prev = e;
    }
    e.flags &= ~0x40000;
  }

  /**
   * Copies the current player and camera pose. View-attached missiles and placeBomb read these
   * copies, so the snapshot must be taken before them.
   */
  public static final void saveSnapshotCoords(){
    savedPlayerX = Game.playerX;
    savedPlayerY = Game.playerY;
    savedTargetX = Game.cameraX;
    savedTargetY = Game.cameraY;
    savedAngle = Game.cameraAngle;
    savedRightX = MapRenderer.sideX;
    savedRightY = MapRenderer.sideY;
    savedForwardX = Game.facingX;
    savedForwardY = Game.facingY;
  }

  /**
   * Runs a turn's deferred moves once (deferredDone) unless enabled is set. The first pass
   * advances each active unit without status bit 2: all of them when paused is 1, only visible
   * ones when it is 2. If any unit starts moving (moveFlags bit 1), retry passes run until a pass
   * starts no new move.
   */
  private static final void processDeferredEntities(){
    if(enabled){
      return;
    }
    if(deferredDone){
      return;
    }
    deferredDone = true;
    listTail = null;
    if(head != null){
      boolean startedMoving = false;
      Unit e = head;
      Unit next;
      do{
        next = e.state.next;
        if(0 == (e.state.statusFlags & 2) && (paused == 1 || (paused == 2 && e.isVisible()))){
          e.advanceTurn(false);
          if((e.state.moveFlags & 1) != 0){
            startedMoving = true;
          }
        }
        e = next;
      }while(next != head && head != null);
      // Keep retrying blocked units until nothing new starts moving
      while(startedMoving){
        startedMoving = false;
        Unit pendingNext;
        // Units on the waiting chain whose target is now unreachable leave the chain and advance
        // again.
        for(Unit pending = listTail; pending != null; pending = pendingNext){
          pendingNext = pending.state.nextRally;
          if(!pending.isTargetReachable()){
            pending.removeFromList();
            pending.advanceTurn(false);
            if((pending.state.moveFlags & 1) != 0){
              startedMoving = true;
            }
          }
        }
        e = head;
        do{
          next = e.state.next;
          // Second retry: units of subtype 2 or 4 in mode 1 with moveFlags bit 2 sweep towards
          // their destination with radius 25. If the first thing in the way is not a category 1
          // unit, the order is dropped and the unit advances again.
          if(0 == (e.state.flags & 0x400) && 0 == (e.state.statusFlags & 2)
              && (paused == 1 || (paused == 2 && e.isVisible()))
              && (e.kind.subtype == 2 || e.kind.subtype == 4) && e.state.mode == 1 && 0 != (e.state.moveFlags & 2)){
            int obj = e.getIndex();
            sweepCircle(MapRenderer.objectData[MapRenderer.objectX + obj], MapRenderer.objectData[MapRenderer.objectY + obj],
              32 + (e.state.destX << 6), 32 + (e.state.destY << 6), e, 15535, 25);
            if(firstHit != null && firstHit.kind.category != 1){
              MapRenderer.objectFlags[obj] &= ~0xff00;
              e.state.clearOrder();
              e.advanceTurn(false);
              if((e.state.moveFlags & 1) != 0){
                startedMoving = true;
              }
            }
          }
          e = next;
        }while(next != head && head != null);
      }
    }
  }

  /**
   * Ends the move phase once no active unit is moving; dirty stays true while any unit has
   * moveFlags bit 1. A redraw is requested only when one of the moving units is heading to a
   * visible cell.
   */
  public static final void endTurn(){
    Unit e;
    boolean moving = false;
    boolean visibleMove = false;
    if(!dirty){
      return;
    }
    if(head != null){
      e = head;
      do{
        if((e.state.moveFlags & 1) != 0){
          moving = true;
          if(!visibleMove && MapRenderer.isCellVisible(e.state.destX,e.state.destY)){
            visibleMove = true;
          }
        }
      }while((e = e.state.next) != head);
    }
    if(moving && visibleMove){
      Game.requestRedraw();
    }
    dirty = moving;
  }

  /**
   * Places player and camera at the centre of a tile, 36 above the ground, facing one of eight
   * headings. The spawn point comes from actionCursor, which is used once and then cleared.
   * Without it, loadMode 3 uses tile (3, 15) facing 6, and any other mode uses the map's statCount
   * tile and mapTheme. For example, actionCursor 6307 unpacks to tile (3, 5), heading 6, angle 768
   * and position (224, 352).
   */
  public static final void placePlayer(){
    int xi;
    int yi;
    int dir;
    if(actionCursor == 0){
      if(Game.loadMode == 3){
        xi = 3;
        yi = 15;
        dir = 6;
      }else{
        xi = MapRenderer.statCount % 32;
        yi = MapRenderer.statCount / 32;
        dir = MapRenderer.mapTheme;
      }
    }else{
      xi = actionCursor & 0x1f;
      yi = (actionCursor >> 5) & 0x1f;
      dir = (actionCursor >> 10) & 0xff;
      actionCursor = 0;
    }
    // Headings are eighths of a 1024-unit turn, so dir 6 gives 768.
    int angle = (dir << 7) & 0x3ff;
    Game.playerX = Game.cameraX = xi * 64 + 32;
    Game.playerY = Game.cameraY = yi * 64 + 32;
    Game.playerZ = Game.cameraZ = MapRenderer.heightAt(Game.playerX,Game.playerY) + 36;
    Game.cameraAngle = angle;
    Game.playerAngle = angle;
    GameState.updateAll();
    Game.requestRedraw();
  }

  /**
   * Sets facingFlags[0] to 2 plus the bit for the direction from the old position to the new one,
   * and facingFlags[1] to 1 plus the bit for the opposite direction. Each pair swaps for the
   * reverse move: moving +x, -y gives 0x20 and 0x200, and moving -x, +y gives 0x200 and 0x20. No
   * movement falls into the -y case.
   */
  public static final void computeFacingFlags(int ox, int oy, int nx, int ny){
    int dx = nx - ox;
    int dy = ny - oy;
    facingFlags[0] = 2;
    facingFlags[1] = 1;
    if(dx > 0){
      if(dy < 0){
        facingFlags[0] |= 0x20;
        facingFlags[1] |= 0x200;
      }else if(dy > 0){
        facingFlags[0] |= 0x800;
        facingFlags[1] |= 0x80;
      }else{
        facingFlags[0] |= 0x10;
        facingFlags[1] |= 0x100;
      }
    }else if(dx < 0){
      if(dy < 0){
        facingFlags[0] |= 0x80;
        facingFlags[1] |= 0x800;
      }else if(dy > 0){
        facingFlags[0] |= 0x200;
        facingFlags[1] |= 0x20;
      }else{
        facingFlags[0] |= 0x100;
        facingFlags[1] |= 0x10;
      }
    }else{
      if(dy > 0){
        facingFlags[0] |= 0x400;
        facingFlags[1] |= 0x40;
      }else{
        facingFlags[0] |= 0x40;
        facingFlags[1] |= 0x400;
      }
    }
  }

  /**
   * Marks a tile rectangle for reset, with x from xi over width tiles and y from yi over height
   * tiles. Every wall gets its saved-state bit, objects inside get 0x200000 so rebuildWorld skips
   * them, and non-solid tiles inside get tile bit 0x80. writeWorld saves all three.
   */
  public static final void markRegionReset(int xi, int yi, int width, int height){
    for(int index = 0; index < MapRenderer.edgeCount; index++){
      // Each edgeFlags entry packs two walls, one nibble each; wall 5 sets 0x80 in entry 2.
      MapRenderer.edgeFlags[index >> 1] |= 8 << ((index & 1) << 2);
    }
    int count = MapRenderer.objectCount;
    for(int index = 0; index < count; index++){
      int ox = MapRenderer.objectData[MapRenderer.objectX + index] >> 6;
      int oy = MapRenderer.objectData[MapRenderer.objectY + index] >> 6;
      if(ox >= xi && ox < xi + width && oy >= yi && oy < yi + height){
        MapRenderer.objectFlags[index] |= 0x200000;
      }
    }
    for(int j = yi; j < yi + height; j++){
      for(int i = xi; i < xi + width; i++){
        byte tile = MapRenderer.tileFlags[j * 32 + i];
        if((tile & 1) == 0){
          MapRenderer.tileFlags[j * 32 + i] = (byte)(tile | 0x80);
        }
      }
    }
  }

  /**
   * Shorthand for a slide that is not sideways and has no script to resume.
   */
  public static final boolean slideObject(int moveKind, Unit e, int finishMode){
    return slideObject(moveKind,e,finishMode,false);
  }

  /**
   * Shorthand for a slide with no script to resume when its tween ends.
   */
  public static final boolean slideObject(int moveKind, Unit e, int finishMode, boolean sideways){
    return slideObject(moveKind,null,e,finishMode,sideways);
  }

  /**
   * Starts a 750 ms slide tween for the object of unit e. moveKind 0 slides out, moveKind 1 slides
   * back in; with sideways set it slides sideways along the mount axis. finishMode 0 finishes at
   * once, and finishMode 2 finishes at once if the midpoint is in view. Returns false when the
   * slide is refused.
   */
  public static final boolean slideObject(int moveKind, ScriptInterpreter script, Unit e, int finishMode, boolean sideways){
    int obj = e.getIndex();
    int objFlags = MapRenderer.objectFlags[obj];
    int model = objFlags & 0xff;
    // A bucket-linked object is in place; an unlinked one has been slid out.
    boolean unlinked = (e.flags & 0x100000) == 0;
    if((objFlags & 0x400000) != 0){
      model += 0x101;
    }
    // Models 271-280 can be trapped. Because the low byte is at most 255, these models need the
    // 0x400000 bank.
    boolean canTrap = model >= 271 && model < 281;
    if(e.kind.subtype == 1){
      return false;
    }
    // Sliding out an object that is already out only records it as trapped.
    if(moveKind == 0 && unlinked && canTrap){
      setTrapped(e,true);
      return false;
    }
    if(moveKind == 1 && !unlinked){
      return false;
    }
    if(unlinked && canTrap){
      // An unlinked unit still keeps its last tileIndex, which is used here to check its old
      // cell. Any category 2 unit other than subtype 15 there blocks the return and is remembered
      // in selected.
      for(Unit other = entityAt(e.tileIndex % 32 << 6, e.tileIndex / 32 << 6); other != null; other = other.next){
        if(other.kind.category == 2 && other.kind.subtype != 15){
          selected = e;
          return false;
        }
      }
      if(selected == e){
        selected = null;
      }
      addToBucket(e, e.tileIndex % 32, e.tileIndex / 32);
    }
    Effect sfx = allocTween(script, obj, true);
    // The object is shown during the slide.
    MapRenderer.objectFlags[obj] = objFlags & ~0x10000;
    if(sideways){
      slideActive = true;
      sfx.flags |= 0x100;
    }else{
      sfx.flags |= 0x40;
      MapRenderer.objectFlags[obj] |= 0x80000000;
    }
    sfx.endX = sfx.startX = MapRenderer.objectData[MapRenderer.objectX + obj];
    sfx.endY = sfx.startY = MapRenderer.objectData[MapRenderer.objectY + obj];
    sfx.endZ = sfx.startZ = MapRenderer.objectData[MapRenderer.objectZ + obj];
    sfx.endScale = sfx.startScale = MapRenderer.objectData[MapRenderer.objectScale + obj];
    // Half a tile, reversed for a slide back in.
    int offset = 32;
    if(moveKind == 1){
      offset = -32;
    }
    // Mount bits 0x3000000 slide along x, or along y when sideways is set; bits 0xc000000 swap the
    // two axes. Units with trait bit 1 keep their position and only change scale.
    if(0 != (objFlags & 0x3000000)){
      if(sideways){
        if(0 != (objFlags & 0x1000000)){
          sfx.endY += offset;
        }else{
          sfx.endY -= offset;
        }
      }else if((e.kind.traits & 1) == 0){
        sfx.endX += offset;
      }
    }else if(0 != (objFlags & 0xc000000)){
      if(sideways){
        if(0 != (objFlags & 0x8000000)){
          sfx.endX += offset;
        }else{
          sfx.endX -= offset;
        }
      }else if((e.kind.traits & 1) == 0){
        sfx.endY += offset;
      }
    }
    sfx.startTime = App.elapsedTime;
    sfx.duration = 750;
    sfx.flags |= 0x30;
    // A slide back in drops flags 0x40 and 0x10 and sets 0x80, so finishTween restores scale 64;
    // it also releases the trap.
    if(moveKind == 1){
      sfx.flags &= ~0x50;
      sfx.flags |= 0x80;
      sfx.endScale = 64;
      if(!sideways && canTrap){
        setTrapped(e,false);
      }
    }else if(moveKind == 0 && !sideways){
      if(canTrap){
        setTrapped(e,true);
      }
      if((e.kind.traits & 1) != 0){
        int dx = sfx.startX - (MapRenderer.cameraX >> 4);
        int dy = sfx.startY - (MapRenderer.cameraY >> 4);
        if(dx <= 0 && dy >= 0){
          sfx.endScale = 0;
        }else{
          sfx.endScale <<= 1;
        }
      }else{
        sfx.endScale = 0;
      }
    }
    // Writes the start state back, so the object begins exactly there; the scale passes through a
    // byte cast.
    MapRenderer.objectData[MapRenderer.objectScale + obj] = (short) ((byte) sfx.startScale);
    MapRenderer.objectData[MapRenderer.objectX + obj] = (short) sfx.startX;
    MapRenderer.objectData[MapRenderer.objectY + obj] = (short) sfx.startY;
    MapRenderer.objectData[MapRenderer.objectZ + obj] = (short) sfx.startZ;
    Sound.playSound(2);
    // A trap object that is sliding out shows frame 1.
    if(canTrap && (sfx.flags & 0x80) == 0 && (e.kind.traits & 1) == 0){
      MapRenderer.objectFlags[obj] = (MapRenderer.objectFlags[obj] & ~0xff00) | 0x100;
    }
    // For finishMode 2 the midpoint of the slide is tested; start (100, 200) and end (132, 200)
    // test (116, 200). In Game.state 6 the slide finishes at once in any mode.
    if(finishMode == 0 || Game.state == 6 || (finishMode == 2 && MapRenderer.isBlockOccluded((sfx.startX + sfx.endX) >> 1,(sfx.startY + sfx.endY) >> 1,true))){
      finishTweens(obj);
    }
    return true;
  }

  /**
   * With trapped true, e is stored in the first empty of the six slots; with false, the slot
   * holding e is cleared. When no slot fits, nothing changes.
   */
  private static final void setTrapped(Unit e, boolean trapped){
    boolean found = false;
    int i = 0;
    for(; i < 6; i++){
      if(trapped && trappedEntities[i] == null || !trapped && trappedEntities[i] == e){
        found = true;
        break;
      }
    }
    if(!found){
      return;
    }
    if(trapped){
      trappedEntities[i] = e;
    }else{
      trappedEntities[i] = null;
    }
  }

  /**
   * True when the unit's last cell and its two neighbours hold no unit of category 1 or 2 (mask
   * 6). The neighbours lie ±64 along x when mount bits 0x3000000 are clear, otherwise along y. The
   * cell comes from tileIndex, which stays set after the unit is unlinked.
   */
  public static final boolean isFreeSpace(Unit e){
    int cornerX = (e.tileIndex % 32 << 6);
    int cornerY = (e.tileIndex / 32 << 6);
    int i = e.getIndex();
    if(null != entityAtMatching(cornerX + 32, cornerY + 32, 6)){
      return false;
    }
    int xd = 0;
    int yd = 0;
    if((MapRenderer.objectFlags[i] & 0x3000000) == 0){
      xd = 64;
    }else{
      yd = 64;
    }
    if(null != entityAtMatching(cornerX + 32 + xd, cornerY + 32 + yd, 6)){
      return false;
    }
    if(null != entityAtMatching(cornerX + 32 - xd, cornerY + 32 - yd, 6)){
      return false;
    }
    return true;
  }

  /**
   * Starts a turn. While effect 2 runs (actionData[2]), a full update (paused 1, every unit's startTurn)
   * only happens on every second turn; the others use paused 2, which only advances visible units.
   */
  public static final void runTurn(){
    turnFlag = false;
    // If the previous turn is still playing when a new one starts, code 95 is reported.
    if(dirty){
      App.failWithCode(95);
    }
    boolean fullUpdate = false;
    // For example, if actionData[20] runs 1, 2, 3, only the turn that brings it to 2 is a full
    // update.
    if(GameState.actionData[2] > 0){
      GameState.actionData[20]++;
      if((GameState.actionData[20] % 2) == 0){
        fullUpdate = true;
      }
    }else{
      fullUpdate = true;
    }
    Game.turnEnded = false;
    GameState.tick();
    decrementBombTimers();
    if(fullUpdate){
      paused = 1;
    }else{
      paused = 2;
    }
    deferredDone = false;
    if(fullUpdate){
      // On a full update, every pool unit ticks its status.
      for(int i = 0; i < entityPoolUsed; i++){
        Unit e = entityPool[i];
        e.tickStatus();
      }
      Game.worldChanged = true;
    }
    // Trapped objects slide back in with finishMode 2 once their cells are clear.
    for(int i = 0; i < 6; i++){
      if(trappedEntities[i] != null){
        Unit e = trappedEntities[i];
        if(isFreeSpace(e)){
          slideObject(1,e,2);
        }
      }
    }
    // Map event 6 runs at the start of every turn.
    runScript(6);
    Game.refresh(true);
  }

  /**
   * Finishes every live missile whose flags share a bit with mask.
   */
  public static final void expireEffects(int mask){
    for(int i = 0; i < 48; i++){
      Missile e = effectPool[i];
      if(0 != (e.flags & 1)){
        if(0 != (e.flags & mask)){
          finishEffect(e);
        }
      }
    }
  }

  /**
   * Takes the first free missile slot and resets it for the given model, with frames in the frame
   * byte. When all 48 slots are live it reports code 34 and returns null. Writing model | frames
   * << 8 as the object flags also clears the hidden bit, so the object shows, and flag 2 in flags
   * counts the missile as moving.
   */
  public static final Missile allocEffect(int model, int frames, int flags){
    int slot = 0;
    while(slot < 48){
      if(0 == (effectPool[slot].flags & 1)){
        break;
      }
      slot++;
    }
    if(slot == 48){
      App.failWithCode(34);
      return null;
    }
    Missile inst = effectPool[slot];
    inst.objectIndex = MapRenderer.effectObjects[slot];
    for(int j = 0; j < 6; j++){
      inst.path[j] = 0;
    }
    inst.velocity[2] = 0;
    inst.velocity[1] = 0;
    inst.velocity[0] = 0;
    inst.duration = 0;
    inst.startTime = App.elapsedTime;
    inst.owner = null;
    // -1 means the missile's object has no unit.
    MapRenderer.objectData[MapRenderer.entityLink + inst.objectIndex] = -1;
    MapRenderer.objectData[MapRenderer.objectShade + inst.objectIndex] = 0;
    MapRenderer.objectData[MapRenderer.objectScale + inst.objectIndex] = 64;
    inst.flags = flags | 0x1;
    MapRenderer.objectFlags[inst.objectIndex] = model | (frames << 8);
    if(0 != (inst.flags & 0x2)){
      activeMovingEffects++;
    }
    activeEffects++;
    Game.requestRedraw();
    return inst;
  }

  /**
   * Creates an animated, moving missile (flags 66, that is 0x40 and 0x2) at (x, y, z). path[0..2]
   * is the start and path[3..5] the end, both set to the spawn point. Unless a case below changes
   * them, the missile stays in place and animates for 200 ms per frame, which is 800 ms for 4
   * frames.
   */
  public static final Missile spawnProjectile(int model, int x, int y, int z){
    Missile inst = allocEffect(model,0,66);
    inst.frameCount = 4;
    MapRenderer.objectData[MapRenderer.objectX + inst.objectIndex] = inst.path[3] = inst.path[0] = (short) x;
    MapRenderer.objectData[MapRenderer.objectY + inst.objectIndex] = inst.path[4] = inst.path[1] = (short) y;
    MapRenderer.objectData[MapRenderer.objectZ + inst.objectIndex] = inst.path[5] = inst.path[2] = (short) z;
    inst.endScale = 64;
    inst.startScale = 64;
    inst.duration = 200 * inst.frameCount;
    switch(model){
    case 192:
      MapRenderer.objectData[MapRenderer.objectShade + inst.objectIndex] = 4;
      break;
    case 208:
    case 227:
    case 230:
      inst.frameCount = 1;
      inst.duration = 400;
      break;
    case 234:
      MapRenderer.objectData[MapRenderer.objectShade + inst.objectIndex] = 3;
      MapRenderer.objectData[MapRenderer.objectScale + inst.objectIndex] = 48;
      // Model 234 sits 32 above the ground and gets 0x20000 on a random bit.
      MapRenderer.objectData[MapRenderer.objectZ + inst.objectIndex] = (short)(MapRenderer.heightAt(x,y) + 32);
      if((App.nextRandom() & 1) != 0){
        MapRenderer.objectFlags[inst.objectIndex] |= 0x20000;
        break;
      }
      MapRenderer.objectFlags[inst.objectIndex] &= ~0x20000;
      break;
    case 242:
      MapRenderer.objectData[MapRenderer.objectShade + inst.objectIndex] = 3;
      break;
    case 245:
    case 246:
      if(model == 246){
        inst.duration = 500;
      }else{
        inst.duration = 200;
      }
      // Models 245 and 246 are attached to the view (0x1000). Their path holds offsets along the
      // saved right and forward axes: -6 to the right and 0 forward, with z made relative to the
      // player.
      inst.flags |= 0x1002;
      inst.frameCount = 1;
      inst.velocity[2] = 0;
      inst.velocity[1] = 0;
      inst.velocity[0] = 0;
      inst.path[3] = -6;
      inst.path[0] = -6;
      inst.path[4] = 0;
      inst.path[1] = 0;
      // path[5] becomes z minus playerZ, and path[2] takes the same value.
      inst.path[2] = inst.path[5] -= Game.playerZ;
      // Held in front of the player, relative to the view axes
      MapRenderer.objectData[MapRenderer.objectX + inst.objectIndex] = (short)(Game.playerX + MapRenderer.sideX + (savedRightX >> 6) * inst.path[0] + (savedForwardX >> 6) * inst.path[1]);
      MapRenderer.objectData[MapRenderer.objectY + inst.objectIndex] = (short)(Game.playerY + MapRenderer.sideY + (savedRightY >> 6) * inst.path[0] + (savedForwardY >> 6) * inst.path[1]);
      MapRenderer.objectData[MapRenderer.objectZ + inst.objectIndex] = (short)(Game.playerZ + inst.path[2]);
      break;
    case 251:
      MapRenderer.objectData[MapRenderer.objectShade + inst.objectIndex] = 3;
      inst.duration = 500;
      // Model 251 grows from scale 64 to 96 over 500 ms, so scaleRate is 64 per second. It moves
      // towards z -16 at (-16 - z) * 2 per second. It is placed at the camera and returns before
      // the relink below.
      inst.flags |= 0x1402;
      inst.startScale = 64;
      inst.endScale = (byte)(inst.startScale + (inst.startScale >> 1));
      inst.scaleRate = 1000 * (inst.endScale - inst.startScale) / inst.duration;
      inst.path[5] = -16;
      inst.velocity[2] = (inst.path[5] - inst.path[2]) * 1000 / inst.duration;
      inst.frameCount = 1;
      MapRenderer.relinkObjectAt(inst.objectIndex, Game.cameraX << 4, Game.cameraY << 4, Game.cameraZ << 4);
      return inst;
    default:
      break;
    }
    MapRenderer.relinkObject(inst.objectIndex);
    return inst;
  }

  /**
   * Ends a missile. Without 0x2000 its object is hidden. With 0x2000 and without 0x8000 the object
   * is placed at its end, using the start height when 0x4000 is set, and stays there. With both
   * 0x8000 and 0x4000 the missile restarts as a 250 ms fall and counts as live again. With 0x800
   * its object is unlinked and a waiting owner is resolved. A finished model 0xfc also digs at its
   * end tile during a treasure hunt.
   */
  public static final void finishEffect(Missile inst){
    if((inst.flags & 0x2000) == 0){
      MapRenderer.objectFlags[inst.objectIndex] |= 0x10000;
    }else if((inst.flags & 0x8000) == 0){
      MapRenderer.objectFlags[inst.objectIndex] &= ~0x100;
      MapRenderer.objectData[MapRenderer.objectX + inst.objectIndex] = inst.path[3];
      MapRenderer.objectData[MapRenderer.objectY + inst.objectIndex] = inst.path[4];
      if((inst.flags & 0x4000) == 0){
        MapRenderer.objectData[MapRenderer.objectZ + inst.objectIndex] = inst.path[5];
      }else{
        MapRenderer.objectData[MapRenderer.objectZ + inst.objectIndex] = inst.path[2];
      }
      MapRenderer.relinkObject(inst.objectIndex);
    }
    inst.flags &= ~1;
    if((inst.flags & 0x8000) != 0){
      if((inst.flags & 0x4000) != 0){
        // Restart as a short fall back to the ground
        inst.flags &= ~0xc000;
        inst.flags |= 0x1;
        MapRenderer.objectFlags[inst.objectIndex] &= ~0x10000;
        inst.path[0] = MapRenderer.objectData[MapRenderer.objectX + inst.objectIndex];
        inst.path[1] = MapRenderer.objectData[MapRenderer.objectY + inst.objectIndex];
        inst.path[2] = MapRenderer.objectData[MapRenderer.objectZ + inst.objectIndex];
        // The fall ends 32 above the ground under the missile.
        inst.path[5] = (short)(MapRenderer.heightAt(MapRenderer.objectData[MapRenderer.objectX + inst.objectIndex], MapRenderer.objectData[MapRenderer.objectY + inst.objectIndex]) + 32);
        inst.startTime = App.elapsedTime;
        inst.duration = 250;
        // The fall steps 31 units back against the travel direction: ±31000 / 250 = ±124 per
        // second, which covers 31 units in 250 ms.
        if(inst.velocity[0] > 0){
          inst.path[3] -= 31;
          inst.velocity[0] = -31000 / inst.duration;
        }else if(inst.velocity[0] < 0){
          inst.path[3] += 31;
          inst.velocity[0] = 31000 / inst.duration;
        }
        if(inst.velocity[1] > 0){
          inst.path[4] -= 31;
          inst.velocity[1] = -31000 / inst.duration;
        }else if(inst.velocity[1] < 0){
          inst.path[4] += 31;
          inst.velocity[1] = 31000 / inst.duration;
        }
        inst.velocity[2] = (inst.path[5] - inst.path[2]) * 1000 / inst.duration;
        activeEffects++;
        return;
      }
    }else if((inst.flags & 0x800) != 0){
      MapRenderer.unlinkObject(inst.objectIndex);
      // The charge that owns the fuse missile goes off when the missile ends.
      if(inst.owner != null && inst.owner.isWaiting()){
        inst.owner.resolveCombat(true,null);
      }
    }
    if((MapRenderer.objectFlags[inst.objectIndex] & 0xff) == 0xfc && Game.treasureHunt && Game.huntState != 0){
      int found = Game.digAt(inst.path[3] >> 6,inst.path[4] >> 6);
      showFind(found);
      Game.huntScore += found;
      Game.huntState = 0;
      runScript(10);
    }
  }

  /**
   * Advancing to time 2^30 makes every time-limited missile end. The loop repeats because a
   * finished missile can restart, as the fall in finishEffect does.
   */
  public final static void advanceUntilIdle(){
    do{
      tickEffects(1073741824);
    }while(activeEffects != 0);
  }

  /**
   * Advances all missiles to time now. activeEffects and activeMovingEffects are rebuilt from
   * scratch on each call. Missiles whose start lies in the future are only counted.
   */
  public static final void tickEffects(int now){
    // With no live missiles there is nothing to advance.
    if(0 == activeEffects){
      return;
    }
    boolean changed = false;
    activeEffects = 0;
    activeMovingEffects = 0;
    for(int i = 0; i < 48; i++){
      Missile e = effectPool[i];
      if(0 != (e.flags & 1)){
        int elapsed = now - e.startTime;
        if(elapsed < 0){
          if(0 != (e.flags & 2)){
            activeMovingEffects++;
          }
          activeEffects++;
        }else if((e.flags & 0x200) == 0 && elapsed >= e.duration){
          // Flag 8 finishes the missile without requesting a redraw.
          if((e.flags & 8) == 0){
            Game.requestRedraw();
          }
          finishEffect(e);
        }else{
          activeEffects++;
          changed = true;
          if(0 != (e.flags & 0x40)){
            // Frames change every 200 ms; elapsed 650 with 4 frames shows frame 3.
            int frameNo = elapsed / 200 % e.frameCount;
            MapRenderer.objectFlags[e.objectIndex] = (MapRenderer.objectFlags[e.objectIndex] & ~0xff00) | (frameNo << 8);
          }
          if(0 != (e.flags & 0x1000)){
            // Attached to the player view
            int oX = MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] >> 6;
            int oY = MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] >> 6;
            // View-attached missiles are placed from the player position along the snapshot axes,
            // savedRight and savedForward shifted right by 6 for each offset step.
            short baseX = (short)(Game.playerX + savedRightX);
            short baseY = (short)(Game.playerY + savedRightY);
            if(0 != (e.flags & 2)){
              if(elapsed > e.duration){
                // Once its time is up, the missile rests at its end offsets and stops counting as
                // moving.
                MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] = (short)(baseX + (savedRightX >> 6) * e.path[3] + (savedForwardX >> 6) * e.path[4]);
                MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] = (short)(baseY + (savedRightY >> 6) * e.path[3] + (savedForwardY >> 6) * e.path[4]);
                MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = (short)(Game.playerZ + e.path[5]);
                e.flags &= ~2;
              }else{
                // Velocities are per second; path 10, velocity 124 and elapsed 500 give 72.
                int px = e.path[0] + e.velocity[0] * elapsed / 1000;
                int py = e.path[1] + e.velocity[1] * elapsed / 1000;
                MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] = (short)(baseX + (savedRightX >> 6) * px + (savedForwardX >> 6) * py);
                MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] = (short)(baseY + (savedRightY >> 6) * px + (savedForwardY >> 6) * py);
                MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = (short)(Game.playerZ + e.path[2] + e.velocity[2] * elapsed / 1000);
              }
              activeMovingEffects++;
            }else{
              MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] = baseX;
              MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] = baseY;
              MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = (short)Game.playerZ;
            }
            // The object is relinked only when the missile crosses into another tile and flag 4 is
            // clear.
            if(0 == (e.flags & 4) && (oX != MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] >> 6 || oY != MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] >> 6)){
              if(0 != (e.flags & 0x1000)){
                MapRenderer.relinkObjectAt(e.objectIndex,Game.cameraX << 4,Game.cameraY << 4,Game.cameraZ << 4);
              }else{
                MapRenderer.relinkObject(e.objectIndex);
              }
            }
          }else if(0 != (e.flags & 2)){
            activeMovingEffects++;
            if(elapsed >= e.duration){
              MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] = e.path[3];
              MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] = e.path[4];
              if((e.flags & 0x4000) == 0){
                MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = e.path[5];
              }else if((e.flags & 0x8000) == 0){
                MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = e.path[2];
              }
              e.flags &= ~2;
            }else{
              MapRenderer.objectData[MapRenderer.objectX + e.objectIndex] = (short)(e.path[0] + e.velocity[0] * elapsed / 1000);
              MapRenderer.objectData[MapRenderer.objectY + e.objectIndex] = (short)(e.path[1] + e.velocity[1] * elapsed / 1000);
              if((e.flags & 0x4000) == 0){
                MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = (short)(e.path[2] + e.velocity[2] * elapsed / 1000);
              }else{
                // Arc along a sine curve
                int sine = MapRenderer.sineTable[(((elapsed << 16) / (e.duration << 8)) << 1) & 0x3ff] >> 8;
                // The table index runs from 0 to 512 over the duration; elapsed 250 of 1000 gives
                // 128.
                MapRenderer.objectData[MapRenderer.objectZ + e.objectIndex] = (short)(e.path[2] + ((sine * ((e.path[5] - e.path[2]) << 8)) >> 16));
              }
              if(0 == (e.flags & 4)){
                MapRenderer.relinkObject(e.objectIndex);
              }
            }
          }
          // Flag 0x400 animates the scale from startScale at scaleRate per second, then sets
          // endScale once the time is up.
          if(0 != (e.flags & 0x400)){
            if(elapsed > e.duration){
              MapRenderer.objectData[MapRenderer.objectScale + e.objectIndex] = (short)e.endScale;
              e.flags &= ~0x400;
            }else{
              MapRenderer.objectData[MapRenderer.objectScale + e.objectIndex] = (short)(byte)(e.startScale + e.scaleRate * elapsed / 1000);
            }
          }
        }
      }
    }
    if(changed){
      MapRenderer.needsRedraw = true;
      Game.requestRedraw();
    }
  }

  /**
   * Writes the world save. The field order must match readWorld exactly. bonusSlot marks the
   * bonus-slot save: it writes zero bomb slots and hides some category 9 units.
   */
  private static final void writeWorld(DataOutputStream output, boolean bonusSlot){
    try{
      short[] data = MapRenderer.objectData;
      int[] objFlags = MapRenderer.objectFlags;
      Game.pump(false);
      output.writeInt(MapRenderer.mapId);
      int now = App.elapsedTime;
      // Play time is brought up to date before it is written.
      playTime += now - lastClockTime;
      lastClockTime = now;
      output.writeInt(playTime);
      output.writeByte(saveCounter);
      MapRenderer.finishFogTransition();
      output.writeInt(Rasterizer.fogColor);
      output.writeInt(Rasterizer.fogStart);
      output.writeInt(Rasterizer.fogRange);
      // Written only when slotCounts.target is 16. readWorld checks the same condition, so it must
      // give the same answer at save and at load.
      if(GameState.slotCounts.target == 16){
        output.writeByte(GameState.lastEvent.modelId);
      }
      for(int i = 0; i < 4; i++){
        if(!bonusSlot){
          output.writeShort(bombSlots[i]);
        }else{
          output.writeShort(0);
        }
      }
      writeEntities(output,bonusSlot);
      Game.pump(false);
      // Wall states, one bit each
      int walls = MapRenderer.edgeCount;
      int b = 0;
      int bit = 0;
      for(int i = 0; i < walls; i++){
        // Bits fill from bit 0. A byte is written each time 8 bits are full, and the last partial
        // byte after the loop, so 10 walls take 2 bytes.
        if(bit == 8){
          output.writeByte(b);
          bit = 0;
          b = 0;
        }
        if((MapRenderer.edgeFlags[i >> 1] & (8 << ((i & 1) << 2))) != 0){
          b |= 1 << bit;
        }
        bit++;
      }
      if(bit != 0){
        output.writeByte(b);
      }
      // Only used pairs are written, after their count. readWorld stores them from pair 0, so gaps
      // in the table close up.
      byte count = 0;
      for(int i = 0; i < 32; i++){
        if(deathFunctionTable[i * 2] != -1){
          count++;
        }
      }
      output.write(count);
      for(int i = 0; i < 32; i++){
        if(deathFunctionTable[i * 2] != -1){
          output.writeShort(deathFunctionTable[i * 2]);
          output.writeShort(deathFunctionTable[i * 2 + 1]);
        }
      }
      // Two bits per object: hidden, reset
      int objCount = MapRenderer.objectCount;
      int obj = 0;
      while(obj < objCount){
        int packed = 0;
        int shift = 0;
        // Four objects per byte: bit 2k is hidden and bit 2k+1 is reset, for k from 0 to 3.
        while(shift < 8){
          boolean hidden = false;
          // The bonus-slot save writes category 9 units as hidden, except subtype 15 and units
          // whose state has flag 0x80.
          if(bonusSlot && data[MapRenderer.entityLink + obj] != -1){
            Unit e = entityPool[data[MapRenderer.entityLink + obj]];
            EntityType type = e.kind;
            if(type.category == 9 && type.subtype != 15 && (e.state.flags & 0x80) == 0){
              hidden = true;
            }
          }
          if(!hidden && 0 != (MapRenderer.objectFlags[obj] & 0x10000)){
            hidden = true;
          }
          if(hidden){
            packed |= 1 << shift;
          }
          shift++;
          if(0 != (objFlags[obj] & 0x200000)){
            packed |= 1 << shift;
          }
          shift++;
          obj++;
        }
        output.writeByte(packed);
      }
      // Bit 0x80 of all 1024 tiles, eight per byte, which makes 128 bytes.
      for(int i = 0; i < 1024; i += 8){
        int packed = 0;
        for(int j = 0; j < 8; j++){
          if(0 != (MapRenderer.tileFlags[i + j] & 0x80)){
            packed |= 1 << j;
          }
        }
        output.writeByte(packed);
      }
      short[] stats = statRecord;
      for(int i = 0; i < 64; i++){
        output.writeShort(stats[i]);
      }
      // Bit 0x80000 of each trigger's second word, packed 32 per int from bit 0. A partial last
      // int is written, and with no triggers one empty int is written; readWorld reads the first
      // int in every case. 40 triggers take 2 ints.
      int triggers = MapRenderer.triggerCount;
      int word = 0;
      int bitPos = 0;
      for(int i = 0; i < triggers; i++){
        bitPos = i % 32;
        word |= ((MapRenderer.triggerTable[i * 2 + 1] & 0x80000) >> 19) << bitPos;
        if(bitPos == 31){
          output.writeInt(word);
          word = 0;
        }
      }
      if(bitPos != 31){
        output.writeInt(word);
      }
      Game.pump(false);
      // Only tweens in use are written, and readWorld fills the first activeTweens slots with
      // them.
      output.writeByte(activeTweens);
      for(int i = 0; i < 16; i++){
        Effect sfx = tweenPool[i];
        if(sfx.slot != 0){
          sfx.write(output);
        }
      }
      // All 20 script slots are written, used or not.
      output.writeByte(activeScripts);
      for(int i = 0; i < 20; i++){
        scripts[i].save(output);
      }
      output.writeInt(allocIndex);
      output.writeInt(GameState.turnCount);
      output.writeByte(GameState.slotCount);
      output.writeByte(GameState.slotEnabled);
      output.writeByte(GameState.slotSelected);
      for(int i = 0; i < 8; i++){
        output.writeShort(GameState.slotIds[i]);
        output.writeShort(GameState.slotData[i]);
      }
      output.writeByte(MapRenderer.paletteSet);
      // The selected unit is saved by its pool slot, or -1 when there is none.
      if(selected == null){
        output.writeShort(-1);
      }else{
        output.writeShort(selected.findSlot());
      }
      output.writeByte(trapCount);
      for(int i = 0; i < trapCount; i++){
        output.writeShort(trapRecords[i * 4 + 0]);
        output.writeShort(trapRecords[i * 4 + 1]);
        output.writeShort(trapRecords[i * 4 + 2]);
        output.writeShort(trapRecords[i * 4 + 3]);
      }
      output.writeShort(scoreCount);
      output.writeShort(retirementCount);
      Game.pump(false);
    }catch(IOException ioe){
      App.showError(ioe, 49);
    }
  }

  /**
   * Loads the world record for the current level if one exists: SDFWORLD when loadedSlot is 1,
   * otherwise SDBWORLD with the level index minus 1. Levels past 10 have no world record.
   */
  public static final void loadWorld(){
    if(Game.currentLevelIndex > 10){
      return;
    }
    // The level's time, saved or 0, counts on from here.
    lastClockTime = App.elapsedTime;
    DataInputStream input;
    try{
      if(loadedSlot == 1){
        input = DataReader.open("SDFWORLD");
      }else{
        input = DataReader.open("SDBWORLD" + (Game.currentLevelIndex - 1));
      }
    }catch(Exception exception){
      // A level entered for the first time starts its time and turns from 0.
      playTime = 0;
      GameState.resetTurn();
      return;
    }
    readWorld(input);
  }

  /**
   * Reads the world record in writeWorld's order. A record for another map is ignored and play
   * time restarts at 0; a nonzero stored id also clears the spawn cursor.
   */
  private static final void readWorld(DataInputStream input){
    try{
      int savedMapId = input.readInt();
      if(savedMapId != MapRenderer.mapId){
        if(savedMapId != 0){
          actionCursor = 0;
        }
        playTime = 0;
        return;
      }
      playTime = input.readInt();
      saveCounter = input.readByte();
      Rasterizer.fogColor = input.readInt();
      Rasterizer.fogStart = input.readInt();
      Rasterizer.fogRange = input.readInt();
      Game.pump(false);
      // The fog colour is applied at once.
      MapRenderer.applyFogColor(Rasterizer.fogColor);
      Game.pump(false);
      if(GameState.slotCounts.target == 16){
        GameState.prepareEvent(input.readByte() & 0xff);
      }
      for(int i = 0; i < 4; i++){
        bombSlots[i] = input.readShort();
      }
      readEntities(input);
      Game.pump(false);
      int walls = MapRenderer.edgeCount;
      byte b = 0;
      // bit starts at 8, so the first wall reads a byte.
      int bit = 8;
      for(int i = 0; i < walls; i++){
        if(bit == 8){
          b = input.readByte();
          bit = 0;
        }
        // Wall bits are only added here, never cleared.
        if((b & (1 << bit)) != 0){
          MapRenderer.edgeFlags[i >> 1] |= 8 << ((i & 1) << 2);
        }
        bit++;
      }
      byte count = input.readByte();
      for(int i = 0; i < count; i++){
        deathFunctionTable[i * 2] = input.readShort();
        deathFunctionTable[i * 2 + 1] = input.readShort();
      }
      Game.pump(false);
      int objCount = MapRenderer.objectCount;
      int i = 0;
      while(i < objCount){
        byte packed = input.readByte();
        int shift = 0;
        // The hidden and reset bits are each set or cleared for every object.
        while(shift < 8){
          if(0 != (packed & (1 << shift))){
            MapRenderer.objectFlags[i] |= 0x10000;
          }else{
            MapRenderer.objectFlags[i] &= ~0x10000;
          }
          shift++;
          if(0 != (packed & (1 << shift))){
            MapRenderer.objectFlags[i] |= 0x200000;
          }else{
            MapRenderer.objectFlags[i] &= ~0x200000;
          }
          shift++;
          i++;
        }
      }
      Game.pump(false);
      for(i = 0; i < 1024; i += 8){
        byte packed = input.readByte();
        for(int j = 0; j < 8; j++){
          if(0 != (packed & (1 << j))){
            MapRenderer.tileFlags[i + j] |= 0x80;
          }
        }
      }
      short[] stats = statRecord;
      for(i = 0; i < 64; i++){
        stats[i] = input.readShort();
      }
      Game.pump(false);
      int triggers = MapRenderer.triggerCount;
      // The first word is read up front, and another after every 32 triggers except after the last
      // one, which matches writeWorld.
      int word = input.readInt();
      for(i = 0; i < triggers; i++){
        int bitPos = i % 32;
        int value = MapRenderer.triggerTable[i * 2 + 1] & ~0x80000;
        MapRenderer.triggerTable[i * 2 + 1] = value | ((word >> bitPos) & 1) << 19;
        if(bitPos == 31 && i < triggers - 1){
          word = input.readInt();
        }
      }
      activeTweens = input.readByte();
      for(i = 0; i < 16; i++){
        Effect sfx = tweenPool[i];
        if(i < activeTweens){
          sfx.read(input);
        }else{
          sfx.slot = 0;
        }
      }
      activeScripts = input.readByte();
      for(i = 0; i < 20; i++){
        ScriptInterpreter state = scripts[i];
        state.load(input);
        // A script slot runs again only when it was saved with waitTime above 0.
        if(state.waitTime > 0){
          state.running = true;
        }else{
          state.running = false;
        }
      }
      // Restored tweens are applied at once, so their objects move to where the tweens stand now.
      updateTweens();
      allocIndex = input.readInt();
      GameState.turnCount = input.readInt();
      GameState.slotCount = input.readByte();
      GameState.slotEnabled = input.readByte();
      GameState.slotSelected = input.readByte();
      for(i = 0; i < 8; i++){
        GameState.slotIds[i] = input.readShort();
        GameState.slotData[i] = input.readShort();
      }
      MapRenderer.paletteSet = input.readByte();
      short sel = input.readShort();
      // -1 leaves selected as it was.
      if(sel != -1){
        selected = entityPool[sel];
      }
      trapCount = input.readByte();
      for(i = 0; i < trapCount; i++){
        trapRecords[i * 4 + 0] = input.readShort();
        trapRecords[i * 4 + 1] = input.readShort();
        trapRecords[i * 4 + 2] = input.readShort();
        trapRecords[i * 4 + 3] = input.readShort();
      }
      scoreCount = input.readShort();
      retirementCount = input.readShort();
      HudOverlay.stackSize = 0;
      HudOverlay.scrollLine = 0;
      // May place AI units back; see tryAutoStart.
      tryAutoStart();
    }catch(IOException ioe){
      App.showError(ioe, 33);
    }
  }

  /**
   * Writes the config record SDCONFIG: version 21, then settings, lifetime stats, five cursor
   * pairs, the bonus flag, extraOption, five high scores and 15 name chars. loadConfig reads the
   * same order, and writeConfig writes the same layout.
   */
  public static final void saveConfig(){
    try{
      // Create OutputStream
      ByteArrayOutputStream baos;
      DataOutputStream output;
      byte[] data;
      baos = new ByteArrayOutputStream();
      output = new DataOutputStream(baos);
      // Write config data to stream
      output.writeInt(21);
      output.writeByte(configMode);
      output.writeBoolean(Sound.isSoundEnabled());
      output.writeBoolean(Sound.isVibrationEnabled());
      output.writeBoolean(GameState.interactive);
      output.writeInt(Packet.languageId);
      output.writeInt(GameState.totalTime);
      output.writeInt(Game.viewSpeed);
      output.writeInt(GameState.totalKills);
      output.writeInt(GameState.totalShots);
      output.writeInt(GameState.totalHits);
      output.writeInt(GameState.totalItems);
      output.writeInt(GameState.totalSecrets);
      for(int i = 0; i < 5; i++){
        output.writeInt(MenuScreen.savedCursors[i*2]);
        output.writeInt(MenuScreen.savedCursors[(i*2)+1]);
      }
      output.writeBoolean(Game.bonusSave);
      output.writeBoolean(extraOption);
      for(int i = 0; i < 5; i++){
        output.writeShort(Game.highScores[i]);
      }
      for(int i = 0; i < 15; i++){
        output.writeChar(Game.highScoreNames[i]);
      }
      // Save File
      data = baos.toByteArray();
      output.close();
      System.gc();
      DataReader.save("SDCONFIG", data);
    }catch(Exception exception){
      App.showError(exception, 43);
    }
  }

  /**
   * Reads SDCONFIG in saveConfig's order. Any failure, including a version other than 21, calls
   * onConfigError and then deleteSaves(false), which writes a default config and empties the save
   * records.
   */
  public static final void loadConfig(){
    try {
      // Open Stream
      DataInputStream input = DataReader.open("SDCONFIG");
      // Read in data
      if(input.readInt() != 21) throw new Exception("Invalid savegame version");
      configMode = input.readByte();
      Sound.setSoundEnabled(input.readBoolean());
      Sound.setVibrationEnabled(input.readBoolean());
      GameState.interactive = input.readBoolean();
      int readProfile = input.readInt();
      // A different stored language is selected. If that leaves languageId at -1, languageMissing
      // is set and language 0 is used.
      if(readProfile != Packet.languageId){
        Packet.selectLanguage(readProfile);
        Packet.languageMissing = Packet.languageId==-1;
        if(Packet.languageMissing){
          Packet.languageId = 0;
        }
      }
      GameState.totalTime = input.readInt();
      int speed = input.readInt();
      // The view speed is clamped to 2..64 before it is applied.
      if(speed < 2){
        speed = 2;
      }else if(speed > 64){
        speed = 64;
      }
      Game.setViewSpeed(speed);
      GameState.totalKills = input.readInt();
      GameState.totalShots = input.readInt();
      GameState.totalHits = input.readInt();
      GameState.totalItems = input.readInt();
      GameState.totalSecrets = input.readInt();
      for(int i = 0; i < 5; i++){
        MenuScreen.savedCursors[i*2] = input.readInt();
        MenuScreen.savedCursors[(i*2)+1] = input.readInt();
      }
      Game.bonusSave = input.readBoolean();
      extraOption = input.readBoolean();
      for(int i = 0; i < 5; i++){
        Game.highScores[i] = input.readShort();
      }
      for(int i = 0; i < 15; i++){
        Game.highScoreNames[i] = input.readChar();
      }
      input.close();
    }catch (Exception exception){
      App.onConfigError();
      deleteSaves(false);
    }
  }

  /**
   * saveFlags bit 1 writes the player record, bit 2 the world record, and bit 32 selects the
   * bonus-slot records (SDB*) over the main ones (SDF*).
   */
  public static final void saveGame(int levelIndex, int level, int x, int y, int angle,
                                    int pitch, int checkpointX, int checkpointY, int saveFlags){
    boolean bonus = (saveFlags & 32) != 0;
    Game.bonusSave = bonus;
    Game.prepareSave();
    Game.pump(false);
    saveConfig();
    // If any store is missing, all save stores are deleted first, and errors from that are
    // ignored.
    if(!hasAllSaves()){
      try{
        deleteAllSaves();
      }catch(Exception exception){}
    }
    try{
      if(0 != (saveFlags & 1)){
        ByteArrayOutputStream baos;
        DataOutputStream output;
        byte[] data;
        Game.pump(false);
        // Create OutputStream
        baos = new ByteArrayOutputStream();
        output = new DataOutputStream(baos);
        // A failed player record stops the whole save, including the world record.
        if(!writeRecordHeader(output,level,x,y,angle,pitch,checkpointX,checkpointY)){
          output.close();
          baos.close();
          return;
        }else{
          // Save File
          data = baos.toByteArray();
          output.close();
          baos.close();
          System.gc();
          if(bonus){
            DataReader.save("SDBPLAYER", data);
          }else{
            DataReader.save("SDFPLAYER", data);
          }
        }
      }
      if(0 != (saveFlags & 2)){
        // Create OutputStream
        Game.pump(false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        writeWorld(output,bonus);
        byte[] worldData = baos.toByteArray();
        output.close();
        baos.close();
        System.gc();
        // Save File
        if(bonus){
          DataReader.save("SDBWORLD" + (levelIndex - 1), worldData);
        }else{
          DataReader.save("SDFWORLD", worldData);
        }
      }
      System.gc();
      Game.afterSave();
    }catch(Exception exception){
      App.showError(exception, 48);
    }
  }

  /**
   * Saves both records to the bonus slot of the current level, using the current position as the
   * checkpoint as well.
   */
  public static final void autoSave(){
    // Continue reads the latest save: this one, until a save from the menu (saveGame).
    Game.bonusSave = true;
    saveConfig();
    try{
      // Player save
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(baos);
      Game.pump(false);
      if(!writeRecordHeader(output,Game.currentLevelIndex,Game.playerX,Game.playerY,Game.playerAngle,Game.playerPitch,Game.playerX,Game.playerY)){
        return;
      }else{
        byte[] data = baos.toByteArray();
        output.close();
        baos.close();
        System.gc();
        DataReader.save("SDBPLAYER", data);
      }
      Game.pump(false);
      // World save
      baos = new ByteArrayOutputStream();
      output = new DataOutputStream(baos);
      writeWorld(output,true);
      byte[] worldData = baos.toByteArray();
      output.close();
      baos.close();
      System.gc();
      Game.pump(false);
      // Save File
      DataReader.save("SDBWORLD" + (Game.currentLevelIndex - 1), worldData);
      Game.pump(false);
    }catch(Exception exception){
      App.showError(exception, 47);
    }
  }

  /**
   * Writes level, x, y, angle and pitch as shorts and the checkpoint as ints, then GameState's
   * part. It returns what GameState.save returns, or false after code 46. readPlayerRecord reads
   * the same order.
   */
  private static final boolean writeRecordHeader(DataOutputStream data, int level, int x, int y,
                                                 int angle, int pitch, int checkpointX, int checkpointY){
    try{
      data.writeShort(level);
      data.writeShort(x);
      data.writeShort(y);
      data.writeShort(angle);
      data.writeShort(pitch);
      data.writeInt(checkpointX);
      data.writeInt(checkpointY);
      return GameState.save(data);
    }catch(IOException ioe){
      App.showError(ioe, 46);
      return false;
    }
  }

  /**
   * Reads a player record into both player and camera, sets both heights to 36 and clears the
   * spawn cursor. It returns what GameState.load returns, or false after code 31.
   */
  private static final boolean readPlayerRecord(DataInputStream input){
    try{
      savedLevel = input.readShort();
      Game.playerX = Game.cameraX = input.readShort();
      Game.playerY = Game.cameraY = input.readShort();
      Game.playerAngle = Game.cameraAngle = input.readShort();
      Game.playerPitch = Game.cameraPitch = input.readShort();
      Game.cameraZ = 36;
      Game.playerZ = 36;
      Game.checkpointX = input.readInt();
      Game.checkpointY = input.readInt();
      actionCursor = 0;
      return GameState.load(input);
    }catch(IOException ioe){
      App.showError(ioe, 31);
      return false;
    }
  }

  /**
   * slot 1 loads the main player record and 2 the bonus one; any other value loads no record.
   * Read failures are reported but the level is still entered.
   */
  public static final boolean loadSlot(int slot){
    try{
      if(slot == 1){
        DataInputStream input = DataReader.open("SDFPLAYER");
        if(!readPlayerRecord(input)){
          return false;
        }
      }else if(slot == 2){
        DataInputStream input = DataReader.open("SDBPLAYER");
        if(!readPlayerRecord(input)){
          return false;
        }
      }
    }catch(Exception exception){
      App.showError(exception, 32);
    }
    loadedSlot = slot;
    // A position of 0 on either axis leaves the cursor clear, so placePlayer uses the map start.
    // For example, (224, 352) at angle 768 packs to 3 | 5 << 5 | 6 << 10 = 6307.
    if(Game.playerX != 0 && Game.playerY != 0){
      // Pack tile x, tile y and heading into the spawn cursor
      int dir = (Game.playerAngle & 0x3ff) >> 7;
      actionCursor = (Game.playerX >> 6) & 0x1f | ((Game.playerY >> 6) & 0x1f) << 5 | dir << 10;
    }
    Game.loadLevel(savedLevel, false);
    slotLoaded = false;
    gameLoaded = true;
    return true;
  }

  /**
   * True only when SDCONFIG exists and starts with version 21.
   */
  private static final boolean hasConfigFile(){
    boolean valid = false;
    if(DataReader.exists("SDCONFIG")){
      try{
        DataInputStream input = DataReader.open("SDCONFIG");
        if(input.readInt() == 21){
          valid = true;
        }
        input.close();
      }catch(Exception exception){
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Deletes SDFWORLD, both player records and the ten per-level records SDBWORLD0 to SDBWORLD9;
   * errors pass to the caller.
   */
  public static final void deleteAllSaves()
    throws Exception{
    DataReader.delete("SDFWORLD");
    DataReader.delete("SDFPLAYER");
    DataReader.delete("SDBPLAYER");
    for(int i = 1; i <= 10; i++){
      DataReader.delete("SDBWORLD" + (i - 1));
    }
  }

  /**
   * Exact name match: compareTo returns 0 only for equal strings.
   */
  private static final boolean containsName(String names[], String name){
    for(int i = 0; i < names.length; i++){
      if(names[i].compareTo(name) == 0){
        return true;
      }
    }
    return false;
  }

  /**
   * True when SDCONFIG is valid and all 13 save stores exist. An error is reported with code 83
   * and gives false.
   */
  public static final boolean hasAllSaves(){
    if(!hasConfigFile()){
      return false;
    }
    try{
      String[] stores;
      if((stores = RecordStore.listRecordStores()) == null){
        return false;
      }
      if(!containsName(stores, "SDFWORLD") || !containsName(stores, "SDFPLAYER")
        || !containsName(stores, "SDBPLAYER")){
        return false;
      }
      for(int i = 1; i <= 10; i++){
        if(!containsName(stores, "SDBWORLD" + (i - 1))){
          return false;
        }
      }
      return true;
    }catch(Exception exception){
      App.showError(exception, 83);
    }
    return false;
  }

  /**
   * A game to continue: besides the stores, the player record that continuing reads (loadSlot 1,
   * or 2 after a bonus save) holds a save. deleteSaves leaves the stores there but empty.
   */
  public static final boolean hasSave(){
    if(!hasAllSaves()){
      return false;
    }
    try{
      DataReader.open(Game.bonusSave ? "SDBPLAYER" : "SDFPLAYER").close();
      return true;
    }catch(Exception exception){
      return false;
    }
  }

  /**
   * Resets the config (keeping settings, scores and name but zeroing stats) and empties every save
   * record. With pumpEvents set it yields to the event loop between steps.
   */
  public static final void deleteSaves(boolean pumpEvents){
    if(pumpEvents){
      Game.pump(false);
    }
    writeConfig();
    if(pumpEvents){
      Game.pump(false);
    }
    DataReader.clear("SDFWORLD");
    if(pumpEvents){
      Game.pump(false);
    }
    DataReader.clear("SDFPLAYER");
    if(pumpEvents){
      Game.pump(false);
    }
    DataReader.clear("SDBPLAYER");
    if(pumpEvents){
      Game.pump(false);
    }
    for(int i = 1; i <= 10; i++){
      DataReader.clear("SDBWORLD" + (i - 1));
      if(pumpEvents){
        Game.pump(false);
      }
    }
  }

  /**
   * Writes a default config in saveConfig's layout. It stores mode 1 and the current sound,
   * vibration, interactive, language and view-speed settings, but zero stats, zero cursors and
   * bonusSave false. extraOption, high scores and names are kept.
   */
  public static final void writeConfig(){
    try{
      ByteArrayOutputStream baos;
      DataOutputStream output;
      byte[] data;
      baos = new ByteArrayOutputStream();
      output = new DataOutputStream(baos);
      output.writeInt(21);
      output.writeByte(1);
      output.writeBoolean(Sound.isSoundEnabled());
      output.writeBoolean(Sound.isVibrationEnabled());
      output.writeBoolean(
        GameState.interactive);
      output.writeInt(Packet.languageId);
      output.writeInt(0);
      output.writeInt(Game.viewSpeed);
      output.writeInt(0);
      output.writeInt(0);
      output.writeInt(0);
      output.writeInt(0);
      output.writeInt(0);
      for(int i = 0; i < 5; i++){
        output.writeInt(0);
        output.writeInt(0);
      }
      output.writeBoolean(false);
      output.writeBoolean(extraOption);
      for(int i = 0; i < 5; i++){
        output.writeShort(Game.highScores[i]);
      }
      for(int i = 0; i < 15; i++){
        output.writeChar(Game.highScoreNames[i]);
      }
      data = baos.toByteArray();
      output.close();
      System.gc();
      DataReader.save("SDCONFIG", data);
    }catch(Exception exception){
      App.showError(exception, 43);
    }
  }

  /**
   * False while any active unit has flag 0x10000000. With no active units, or with enabled set, it
   * returns true.
   */
  public static final boolean canCommitTurn(){
    if(enabled){
      return true;
    }
    Unit e;
    if(head != null){
      e = head;
      do{
        if(0 != (e.flags & 0x10000000)){
          return false;
        }
        e = e.state.next;
      }while(e != head);
    }
    return true;
  }

  /**
   * Tries to close the turn; force commits whatever canCommitTurn says. While savedMoves is
   * nonzero, it returns false if a counted tween belongs to an object without a unit, to a unit
   * outside category 2, or to one whose state has flag 0x1000. During a turn (paused nonzero) the
   * deferred moves run first, and a waiting unit starts a battle instead of the turn committing.
   */
  public static final boolean commitTurn(boolean force){
    if(savedMoves != 0){
      for(int i = 0; i < 16; i++){
        Effect sfx = tweenPool[i];
        if(sfx.slot != 0 && (sfx.flags & 2) != 0){
          int idx = sfx.slot - 1;
          short unitIdx = MapRenderer.objectData[MapRenderer.entityLink + idx];
          if(unitIdx == -1){
            return false;
          }
          Unit owner = entityPool[unitIdx];
          if(owner.kind.category != 2){
            return false;
          }
          if((owner.state.flags & 0x1000) != 0){
            return false;
          }
        }
      }
    }
    boolean commit = force;
    if(paused != 0){
      processDeferredEntities();
      if(!force){
        commit = canCommitTurn();
      }
      // Committing jumps the tween of every active unit to its end.
      if(commit && head != null){
        Unit e = head;
        do{
          finishTweens(e.getIndex());
        }while((e = e.state.next) != head);
        Game.worldChanged = true;
        Game.requestRedraw();
      }
      endTurn();
      // A battle starts only when the waiting chain is non-empty and no unit is still moving; the
      // turn is then not committed.
      if(listTail != null && !dirty){
        BattleController.startBattle(listTail,listTail.state.attackTarget,0,0,false);
        return false;
      }
      return commit;
    }
    // Outside a turn, committing finishes the active units' tweens and clears dirty.
    if(!force){
      commit = canCommitTurn();
    }
    Unit e = head;
    if(commit && e != null){
      Unit next;
      do{
        next = e.state.next;
        finishTweens(e.getIndex());
        e = next;
      }while(next != head);
      dirty = false;
    }
    Game.worldChanged = true;
    Game.requestRedraw();
    return commit;
  }

  /**
   * Redraws and leaves turn mode.
   */
  public static final void stopTurn(){
    Game.refresh(true);
    paused = 0;
  }

  /**
   * Runs the deferred moves. Once nothing is moving, it starts a battle for the first waiting
   * unit, or ends the turn and resumes play unless a level sequence is active.
   */
  public static final void advanceTurn(){
    processDeferredEntities();
    endTurn();
    if(!dirty){
      Game.worldChanged = true;
      if(listTail != null){
        BattleController.startBattle(listTail,listTail.state.attackTarget,0,0,false);
        return;
      }
      stopTurn();
      if(isLevelActive()){
        return;
      }
      Game.resumePlay();
    }
  }

  /**
   * Bit 0 of the model byte means closed: opening clears it and closing sets it. The unit then
   * takes the kind of the same model in the second bank (+0x101); for example, opening model 0x2b
   * gives model 0x2a and kind 0x12b.
   */
  public static final void setOpenState(Unit e, boolean open){
    int i = e.getIndex();
    int type = MapRenderer.objectFlags[i] & 0xff;
    if(open){
      type &= ~1;
    }else{
      type |= 0x1;
    }
    MapRenderer.objectFlags[i] = (MapRenderer.objectFlags[i] & ~0xff) | type;
    type += 0x101;
    // When the sprite's low 10 bits equal the old kind's nameId, the sprite follows the new kind;
    // any other sprite is kept.
    if(e.kind.nameId == (e.spriteIndex & 0x3ff)){
      e.kind = EntityType.forModel(type);
      e.spriteIndex = (short)(e.kind.nameId | 0x800);
    }else{
      e.kind = EntityType.forModel(type);
    }
  }

  /**
   * Loops because scripts resumed by finished tweens can start new tweens.
   */
  public static final void flushTweens(){
    while(activeTweens > 0){
      advanceUntilIdle();
      finishTweens(-1);
    }
  }

  /**
   * Plays a scripted sequence to its end with sound off. Each pass ends all missiles and tweens,
   * applies pendingTarget and moves currentSlot on. The loop ends only when running is cleared,
   * which this method does not do. Afterwards it clears the HUD text, starts a 500 ms fade unless
   * a fade with flags 12 is running, restores sound, and sets cutsceneResult or resumes play
   * depending on Game.state.
   */
  public static final void runCommands(){
    boolean soundWasOn = Sound.isSoundEnabled();
    Sound.setSoundEnabled(false);
    Sound.stopBackground();
    for(running = true; running;){
      advanceUntilIdle();
      finishTweens(-1);
      if(pendingTarget != -1){
        currentSlot.jumpTo(pendingTarget);
      }
      if(running && null == currentSlot.waiter){
        // With no script waiting on it, the camera path is run far into the future, so any
        // move it was making ends at once.
        currentSlot.schedule(App.elapsedTime + 1073741824);
      }
    }
    HudOverlay.tipTextId = -1;
    HudOverlay.messageTextId = -1;
    advanceUntilIdle();
    finishTweens(-1);
    focusIndex = -1;
    Game.loadingText = 0;
    if(!MapRenderer.isFading() || (MapRenderer.getFadeFlags() & 12) == 0){
      MapRenderer.startFade(500,2);
    }
    Game.worldChanged = true;
    Sound.setSoundEnabled(soundWasOn);
    Game.loadingText = 0;
    Game.fadeLevel = 0;
    Game.refresh();
    if(Game.state == 8 && isLevelActive()){
      cutsceneResult = 65536;
    }
    if(Game.state == 3){
      Game.resumePlay();
    }
  }

  /**
   * Returns the first empty bomb slot, or -1 when all four are taken.
   */
  public static final int findFreeBombSlot(){
    for(int i = 0; i < 4; i++){
      if(bombSlots[i] == 0){
        return i;
      }
    }
    return -1;
  }

  /**
   * bombSlots holds the pool index of each placed bomb, with 0 meaning an empty slot. The low byte
   * of timer is a countdown: spawnBombEntity starts it at 3, so the bomb triggers on the fourth
   * call, and only if it is still linked.
   */
  public static final void decrementBombTimers(){
    int[] bombs = bombSlots;
    for(int i = 0; i < 4; i++){
      if(bombs[i] != 0){
        Unit e = entityPool[bombs[i]];
        int countdown = e.timer & 0xff;
        // A countdown of 0 becomes -1: the bomb triggers if it is still linked, and its slot is
        // freed either way.
        if(--countdown < 0){
          if((e.flags & 0x100000) != 0){
            e.tryAttack(1,null);
          }
          bombs[i] = 0;
        }else{
          e.timer = (e.timer & ~0xff) | countdown;
        }
      }
    }
  }

  /**
   * Unless hidden is set, the bomb is offset by one unit in the facing direction and gets the
   * matching wall-mount bit; only exact quarter headings do this. With hidden set it gets 0x110000
   * and sits one unit lower.
   */
  public static final int placeBomb(int x, int y, boolean hidden){
    int slot = findFreeBombSlot();
    if(slot == -1){
      App.showError(new Exception("Too many bombs placed"), 111);
    }
    int flags = 0;
    if(!hidden){
      // Only headings 0, 256, 512 and 768 mount the bomb on a wall; heading 0 moves it one unit
      // towards -x with mount bit 0x8000000.
      switch(savedAngle & 0x3ff){
      case 0: flags = 0x8000000;x--;break;
      case 256: flags = 0x2000000;y++;break;
      case 512: flags = 0x4000000;x++;break;
      case 768: flags = 0x1000000;y--;break;
      default: break;
      }
    }else{
      flags = 0x110000;
    }
    // A wall bomb stands 32 above the ground and a hidden one 31.
    spawnBombEntity((short)x,(short)y,(short)(MapRenderer.heightAt(x,y) + (hidden ? 31 : 32)),flags,slot,0);
    return slot;
  }

  /**
   * Returns the next reusable unit in round-robin order, starting at allocIndex and skipping
   * linked units. If all 16 are linked, the unit at allocIndex is returned anyway. For example,
   * allocIndex 14 with slot 14 linked and slot 15 free returns gap + 15 and sets allocIndex to 0.
   * selectedIndex records the pool index.
   */
  public static final Unit allocEntity(){
    int slot = allocIndex;
    int i = gap + slot;
    if((entityPool[i].flags & 0x100000) != 0){
      for(slot = (slot + 1) % 16, i = gap + slot; slot != allocIndex && (entityPool[i].flags & 0x100000) != 0; slot = (slot + 1) % 16, i = gap + slot){
      }
    }
    allocIndex = (slot + 1) % 16;
    selectedIndex = i;
    return entityPool[i];
  }

  /**
   * Spawns a bomb unit on a reusable slot at the given point, with countdown 3. followed, when
   * nonzero, is the pool index of the unit the bomb rides on, which updateBombTargets uses. The
   * bomb slot stores the new unit's pool index.
   */
  public static final void spawnBombEntity(int startX, int startY, int startZ,
                                           int startFlags, int bombSlot, int followed){
    Unit e = allocEntity();
    e.kind = EntityType.lookup(14,6);
    e.spriteIndex = (short)(e.kind.nameId | 0x800);
    e.timer = followed << 8 | 3;
    if(0 != (e.flags & 0x100000)){
      removeFromBucket(e);
    }
    addToBucket(e, startX >> 6, startY >> 6);
    e.flags |= 0x420000;
    int obj = e.getIndex();
    MapRenderer.objectData[MapRenderer.objectX + obj] = (short)startX;
    MapRenderer.objectData[MapRenderer.objectY + obj] = (short)startY;
    MapRenderer.objectData[MapRenderer.objectZ + obj] = (short)startZ;
    MapRenderer.objectData[MapRenderer.objectScale + obj] = 32;
    MapRenderer.objectData[MapRenderer.objectShade + obj] = 0;
    // The object flags are the caller's mount bits plus the bomb model.
    MapRenderer.objectFlags[obj] = startFlags | e.kind.modelId;
    MapRenderer.relinkObject(obj);
    bombSlots[bombSlot] = selectedIndex;
  }

  /**
   * Spawns a unit of the given type on a reusable slot at (x, y), 32 above the ground, with amount
   * in its timer and objFlags as its object flags. Object flags valued 1 to 15 get 0x200, as in
   * rebuildWorld. With drop set, the object hops to a nearby clear tile.
   */
  public static final Unit spawnEntity(int x, int y, int objFlags, EntityType type, int amount, boolean drop){
    Unit entity = allocEntity();
    entity.kind = type;
    entity.spriteIndex = (short)(entity.kind.nameId | 0x800);
    if(objFlags >= 0x1 && objFlags < 0x10){
      objFlags |= 0x200;
    }
    if((entity.flags & 0x100000) != 0){
      removeFromBucket(entity);
    }
    // Keeps only the object link in the low 16 bits.
    entity.flags &= 0xffff;
    entity.flags |= 0x400000;
    if(entity.kind.category == 10){
      entity.flags |= 0x20000;
    }
    int obj = entity.getIndex();
    int ground = MapRenderer.heightAt(x,y);
    MapRenderer.objectFlags[obj] = objFlags;
    MapRenderer.objectData[MapRenderer.objectX + obj] = (short)x;
    MapRenderer.objectData[MapRenderer.objectY + obj] = (short)y;
    MapRenderer.objectData[MapRenderer.objectZ + obj] = (short)(0x20 + ground);
    MapRenderer.objectData[MapRenderer.entityLink + obj] = (short)selectedIndex;
    MapRenderer.objectData[MapRenderer.objectScale + obj] = 64;
    entity.timer = amount;
    MapRenderer.relinkObject(obj);
    addToBucket(entity, x >> 6, y >> 6);
    if(drop){
      dropItemNear(x, y, ground, entity);
    }
    return entity;
  }

  /**
   * Looks the type up and spawns it; a missing type is reported and null is returned.
   */
  public static final Unit spawnEntityDef(int x, int y, int objFlags, int category, int subtype, int variant,
                                          int amount, boolean drop){
    EntityType type;
    if((type = EntityType.lookup(category, subtype, variant)) != null){
      return spawnEntity(x, y, objFlags, type, amount, drop);
    }
    App.showError(new Exception("Cannot find a def for the spawnDropItem."), -1);
    return null;
  }

  /**
   * Starts an 850 ms hop of e's object (flags 1 and 4, arc 48) towards a clear neighbouring tile.
   * Eight directions are tried, starting from a random one. The first whose sweep (radius 25)
   * meets nothing and whose tile is not solid becomes the end; if none is clear, the object hops
   * in place. Direction 3 uses (-64, 64).
   */
  public static final void dropItemNear(int startX, int startY, int startZ, Unit e){
    Effect sfx;
    if((sfx = allocTween(null, e.getIndex(), (e.kind.category != 6))) != null){
      sfx.startX = startX;
      sfx.startY = startY;
      sfx.startZ = (short)(32 + startZ);
      sfx.endX = startX;
      sfx.endY = startY;
      sfx.endZ = sfx.startZ;
      sfx.arc = 48;
      sfx.flags |= 5;
      sfx.startScale = sfx.endScale = MapRenderer.objectData[MapRenderer.objectScale + e.getIndex()];
      sfx.startTime = App.elapsedTime;
      sfx.duration = 850;
      int dir = App.nextByte() & 7;
      // Try each neighbouring tile in turn until one is clear
      for(int tries = 8; --tries >= 0;){
        int toX = sfx.startX + normDirs[(dir << 1)];
        int toY = sfx.startY + normDirs[(dir << 1) + 1];
        sweepCircle(sfx.startX, sfx.startY, toX, toY, e, 15855, 25);
        if(firstHit == null && (Unit.blocked[toY >> 6] & 1 << (toX >> 6)) == 0){
          sfx.endX = toX;
          sfx.endY = toY;
          sfx.endZ = (short)(MapRenderer.heightAt(sfx.endX,sfx.endY) + 32);
          return;
        }
        dir = (dir + 1) & 7;
      }
    }
  }

  /**
   * Moves one tween's object to its position at the current time. It returns 3 once finished
   * (after finishTween) and 4 before the start. Otherwise it sets bit 2 when the owner changed
   * tile and bit 4 when the tile is on screen. Position interpolates by coeff = elapsed * 256 /
   * duration; start 100 and end 132 at 375 of 750 ms give coeff 128 and position 116.
   */
  public static final int updateTween(Effect sfx){
    int result = 0;
    int obj = sfx.slot - 1;
    int playerTileX = Game.playerX >> 6;
    int playerTileY = Game.playerY >> 6;
    int elapsed = App.elapsedTime - sfx.startTime;
    if(elapsed >= sfx.duration){
      finishTween(sfx);
      // The object stands at its end now (a door slid away): the view shows it there.
      Game.requestRedraw();
      return 3;
    }
    if(elapsed < 0){
      return 4;
    }
    int coeff = 0;
    if(sfx.duration != 0){
      coeff = (elapsed << 16) / (sfx.duration << 8);
    }
    MapRenderer.objectData[MapRenderer.objectX + obj] = (short)(sfx.startX + ((coeff * ((sfx.endX - sfx.startX) << 8)) >> 16));
    MapRenderer.objectData[MapRenderer.objectY + obj] = (short)(sfx.startY + ((coeff * ((sfx.endY - sfx.startY) << 8)) >> 16));
    MapRenderer.objectData[MapRenderer.objectScale + obj] = (short)(byte)(sfx.startScale + ((coeff * ((sfx.endScale - sfx.startScale) << 8)) >> 16));
    MapRenderer.objectData[MapRenderer.objectZ + obj] = (short)(sfx.startZ + ((coeff * ((sfx.endZ - sfx.startZ) << 8)) >> 16));
    if((sfx.flags & 4) != 0){
      // Hop along a sine arc
      int phase = coeff << 1;
      if((sfx.flags & 8) != 0){
        // Flag 8 slows the hop phase to 6/8.
        phase = phase * 6 / 8;
      }
      // The lift is added after the relink, so the object is linked at its path height; the phase
      // runs from 0 to 510 over the tween.
      int lift = MapRenderer.sineTable[phase & 0x3ff] >> 8;
      if((sfx.flags & 32) == 0){
        MapRenderer.relinkObjectAt(obj,MapRenderer.objectData[MapRenderer.objectX + obj] << 4,MapRenderer.objectData[MapRenderer.objectY + obj] << 4,MapRenderer.objectData[MapRenderer.objectZ + obj] << 4);
      }
      MapRenderer.objectData[MapRenderer.objectZ + obj] += (short)((lift * (sfx.arc << 8)) >> 16);
    }else if((sfx.flags & 32) == 0){
      MapRenderer.relinkObject(obj);
    }
    int cx = MapRenderer.objectData[MapRenderer.objectX + obj] >> 6;
    int cy = MapRenderer.objectData[MapRenderer.objectY + obj] >> 6;
    if(-1 != MapRenderer.objectData[MapRenderer.entityLink + obj] && 0 == (MapRenderer.objectFlags[obj] & 0x10000)){
      Unit owner = entityPool[MapRenderer.objectData[MapRenderer.entityLink + obj]];
      int ownerX = owner.tileIndex % 32;
      int ownerY = owner.tileIndex / 32;
      if(owner.kind.category == 3 || owner.state != null){
        // High nibble of the frame byte; rows 32 and 48 animate as walk rows below.
        int row = ((MapRenderer.objectFlags[obj] & 0xff00) >> 8) & 0xf0;
        int moveX = sfx.endX - sfx.startX;
        int moveY = sfx.endY - sfx.startY;
        if(row != 0 && row != 32 && (row != 48 || (sfx.flags & 2048) == 0) || (moveX | moveY) == 0){
          if(row == 16){
            row = 48;
          }else if(owner.kind.category == 2 && owner.kind.subtype == 14 && row == 80){
            // Category 2 subtype 14 in row 80 cycles frames 2-5 by coeff, then shows frame 1 once
            // coeff passes 192.
            int frame = ((coeff / 64) & 3) + 2;
            if(coeff > 192){
              frame = 1;
            }
            MapRenderer.objectFlags[obj] = (MapRenderer.objectFlags[obj] & ~0xff00) | ((frame | row) << 8);
          }
        }else{
          // Walk forwards when moving roughly along the view direction, otherwise sideways
          int dir = angleToDirection(moveX, moveY, true);
          int turn = Math.abs((MapRenderer.viewAngle & 0x3ff) - dir);
          int max = Math.max((sfx.endX - sfx.startX) * (sfx.endX - sfx.startX), (sfx.endY - sfx.startY) * (sfx.endY - sfx.startY));
          // isqrt gives 16 times the root, so the shift by 4 yields the largest axis move. A move
          // above 1 unit within a quarter turn of the view uses row 48, and flag 0x800 keeps that
          // row.
          if((isqrt(max) >> 4) > 1 && turn < 256){
            row = 48;
            sfx.flags |= 0x800;
          }else{
            row = 32;
          }
        }
        if(row == 32 || row == 48){
          // Walk frames cycle 0-3 starting at 1, at animRate per tween.
          int frame = (1 + ((coeff * sfx.animRate) >> 12)) & 3;
          MapRenderer.objectFlags[obj] = (MapRenderer.objectFlags[obj] & ~0xff00) | ((frame | row) << 8);
        }
      }
      // Flag 16 keeps the owner in its old bucket; otherwise the owner moves to the object's new
      // tile.
      if(0 == (sfx.flags & 16) && (cx != ownerX || cy != ownerY)){
        removeFromBucket(owner);
        addToBucket(owner, MapRenderer.objectData[MapRenderer.objectX + obj] >> 6, MapRenderer.objectData[MapRenderer.objectY + obj] >> 6);
        result = 2;
      }
    }
    // The on-screen bit is not set while a full redraw is already pending.
    if(!MapRenderer.needsRedraw && (playerTileX == cx && playerTileY == cy || MapRenderer.isCellVisible(cx,cy))){
      result |= 4;
    }
    return result;
  }

  /**
   * Forces tweens to their end state at once: all of them when obj is -1, otherwise only the
   * tween bound to object obj. Setting startTime and duration to 0 makes updateTween take
   * its finish path. Each distinct script attached to a finished tween (flag 1 clear) runs once
   * afterwards, collected without duplicates in uniqueScripts.
   */
  public static final void finishTweens(int obj){
    if(activeTweens == 0){
      return;
    }
    uniqueCount = 0;
    for(int i = 0; i < 16; i++){
      Effect sfx = tweenPool[i];
      if(sfx.slot != 0 && (obj == -1 || sfx.slot == obj + 1)){
        if(sfx.script != null && (sfx.flags & 1) == 0){
          int j;
          for(j = 0; j < uniqueCount && uniqueScripts[j] != sfx.script; j++){
          }
          if(j == uniqueCount){
            uniqueScripts[uniqueCount++] = sfx.script;
          }
        }
        sfx.startTime = 0;
        sfx.duration = 0;
        updateTween(sfx);
      }
    }
    for(int k = 0; k < uniqueCount; k++){
      uniqueScripts[k].waitTime = 0;
      uniqueScripts[k].execute();
    }
    // Bombs follow their targets' final positions.
    updateBombTargets();
  }

  /**
   * Keeps each linked bomb that follows a unit (timer bits 8-30) on that unit. When the tile
   * differs, the bomb moves to the unit's tile and bucket; then it takes the unit's x and y. Its z
   * is 25 above the target, or level with it for category 9 or category 10 subtype 8, and is left
   * unchanged while the target has any bit of 0x1010000.
   */
  public static final void updateBombTargets(){
    for(int b = 0; b < 4; b++){
      if(bombSlots[b] > 0){
        Unit bomb = entityPool[bombSlots[b]];
        int followed = (bomb.timer & 0x7fffff00) >> 8;
        if((bomb.flags & 0x100000) != 0 && followed != 0){
          int obj = bomb.getIndex();
          Unit target = entityPool[followed];
          int targetObj = target.getIndex();
          int xi = MapRenderer.objectData[MapRenderer.objectX + obj] >> 6;
          int yi = MapRenderer.objectData[MapRenderer.objectY + obj] >> 6;
          if(xi != (MapRenderer.objectData[MapRenderer.objectX + targetObj] >> 6) || yi != (MapRenderer.objectData[MapRenderer.objectY + targetObj] >> 6)){
            MapRenderer.relinkObjectAt(obj,MapRenderer.objectData[MapRenderer.objectX + targetObj] << 4,MapRenderer.objectData[MapRenderer.objectY + targetObj] << 4,MapRenderer.objectData[MapRenderer.objectZ + targetObj] << 4);
            removeFromBucket(bomb);
            addToBucket(bomb, MapRenderer.objectData[MapRenderer.objectX + targetObj] >> 6, MapRenderer.objectData[MapRenderer.objectY + targetObj] >> 6);
          }
          int lift = 25;
          if(target.kind.category == 10 && target.kind.subtype == 8 || target.kind.category == 9){
            lift = 0;
          }
          MapRenderer.objectData[MapRenderer.objectX + obj] = MapRenderer.objectData[MapRenderer.objectX + targetObj];
          MapRenderer.objectData[MapRenderer.objectY + obj] = MapRenderer.objectData[MapRenderer.objectY + targetObj];
          if((target.flags & 0x1010000) == 0){
            MapRenderer.objectData[MapRenderer.objectZ + obj] = (short)(MapRenderer.objectData[MapRenderer.objectZ + targetObj] + lift);
          }
        }
      }
    }
  }

  /**
   * Steps every tween once. A tween that finished in this step (result bit 1) and had a script to
   * resume (flag 1 clear before the step) resumes that script once, if it is still running. A tile
   * change marks the world changed, an on-screen step requests a redraw, and bombs are updated
   * whenever any tween exists.
   */
  public static final void updateTweens(){
    boolean anyTween = false;
    boolean visible = false;
    boolean moved = false;
    uniqueCount = 0;
    if(activeTweens > 0){
      for(int k = 0; k < 16; k++){
        Effect sfx = tweenPool[k];
        if(sfx.slot != 0){
          ScriptInterpreter state = sfx.script;
          // Flags are read before the step, because finishing frees the slot.
          int oldFlags = sfx.flags;
          int result = updateTween(sfx);
          if(0 != (result & 1) && (oldFlags & 1) == 0 && null != state){
            int j;
            for(j = 0; j < uniqueCount && uniqueScripts[j] != state; j++){
            }
            if(j == uniqueCount){
              uniqueScripts[uniqueCount++] = state;
            }
          }
          moved = moved || (result & 2) != 0;
          visible = visible || (result & 4) != 0;
          anyTween = true;
        }
      }
      for(int k = 0; k < uniqueCount; k++){
        if(uniqueScripts[k].running){
          uniqueScripts[k].waitTime = 0;
          uniqueScripts[k].execute();
        }
      }
      if(moved){
        Game.worldChanged = true;
      }
      if(visible){
        Game.requestRedraw();
      }
    }
    if(anyTween){
      updateBombTargets();
    }
  }

  /**
   * Returns the tween slot for object obj, reusing the slot already bound to it if there is one,
   * otherwise the first free slot. A slot value of 0 means free; otherwise it holds the object
   * index plus 1. Flag 2 marks a tween counted in savedMoves, and that count is decremented again
   * when the slot is reused or finished. Flag 1 marks a tween with no script to resume.
   */
  public static final Effect allocTween(ScriptInterpreter state, int obj, boolean countMove){
    Effect free = null;
    Effect sfx = null;
    for(int i = 0; i < 16; i++){
      if(tweenPool[i].slot == obj + 1){
        sfx = tweenPool[i];
        break;
      }
      if(null == free && tweenPool[i].slot == 0){
        free = tweenPool[i];
      }
    }
    if(free != null && sfx == null){
      sfx = free;
      free.flags = 0;
      sfx.slot = obj + 1;
      sfx.script = state;
      activeTweens++;
    }else if(sfx != null){
      // Reusing the slot already bound to this object
      if((sfx.flags & 2) != 0){
        savedMoves--;
      }
      int boundObj = sfx.slot - 1;
      Unit owner = null;
      if(-1 != MapRenderer.objectData[MapRenderer.entityLink + boundObj]){
        owner = entityPool[MapRenderer.objectData[MapRenderer.entityLink + boundObj]];
      }
      if(owner != null && owner.state != null){
        // Reusing a slot resets the owner's frame byte: row 48 becomes 16, while row 32 or a slot
        // with 0x800 becomes 0, with frames cleared.
        int row = ((MapRenderer.objectFlags[boundObj] & 0xff00) >> 8) & 0xf0;
        if(row != 32 && (sfx.flags & 2048) == 0){
          if(row == 48){
            row = 16;
          }
        }else{
          row = 0;
        }
        MapRenderer.objectFlags[boundObj] = (MapRenderer.objectFlags[boundObj] & ~0xff00) | (row << 8);
      }
    }
    if(sfx == null){
      App.failWithCode(36);
    }
    if(state == null){
      sfx.flags |= 1;
    }
    if(countMove){
      sfx.flags |= 2;
      savedMoves++;
    }
    return sfx;
  }

  /**
   * Puts the object at the tween's end and moves its unit to the matching bucket. It then either
   * chains another stage (a continued slide, or the second half of a sideways slide) and returns,
   * or frees the slot. After freeing, it finishes the unit's move and handles landing on a
   * category 8 unit or a treasure dig.
   */
  private static final void finishTween(Effect sfx){
    Unit e = null;
    int obj = sfx.slot - 1;
    MapRenderer.objectData[MapRenderer.objectX + obj] = (short)(sfx.endX);
    MapRenderer.objectData[MapRenderer.objectY + obj] = (short)(sfx.endY);
    // Flag 8 keeps the current height.
    if((sfx.flags & 8) == 0){
      MapRenderer.objectData[MapRenderer.objectZ + obj] = (short)(sfx.endZ);
    }
    MapRenderer.objectData[MapRenderer.objectScale + obj] = (short)(sfx.endScale);
    if((sfx.flags & 32) == 0){
      MapRenderer.relinkObject(obj);
    }
    if(-1 != MapRenderer.objectData[MapRenderer.entityLink + obj]){
      e = entityPool[MapRenderer.objectData[MapRenderer.entityLink + obj]];
    }
    int cx = sfx.endX >> 6;
    int cy = sfx.endY >> 6;
    if(null != e && 0 == (MapRenderer.objectFlags[obj] & 0x10000)){
      if(e.kind.category == 3 || e.kind.category == 2 && e.kind.subtype != 10){
        if(e.state != null){
          e.state.step = 0;
        }
        int row = ((MapRenderer.objectFlags[obj] & 0xff00) >> 8) & 0xf0;
        // Rows 16 and 48 without 0x800 end with frame byte 0x10 (4096 >> 8); other rows clear the
        // frame byte.
        if(row != 16 && row != 48 || (sfx.flags & 2048) != 0){
          MapRenderer.objectFlags[obj] = MapRenderer.objectFlags[obj] & ~0xff00;
        }else{
          MapRenderer.objectFlags[obj] = (MapRenderer.objectFlags[obj] & ~0xff00) | 4096;
        }
      }
      int ownerX = e.tileIndex % 32;
      int ownerY = e.tileIndex / 32;
      if(0 == (sfx.flags & 16) && ((e.flags & 0x100000) == 0 || cx != ownerX || cy != ownerY)){
        removeFromBucket(e);
        addToBucket(e, MapRenderer.objectData[MapRenderer.objectX + obj] >> 6, MapRenderer.objectData[MapRenderer.objectY + obj] >> 6);
      }
    }
    // A slide back in (0x80) restores normal scale and frames and clears 0x80000000.
    if((sfx.flags & 128) != 0){
      MapRenderer.objectData[MapRenderer.objectScale + obj] = 64;
      MapRenderer.objectFlags[obj] = MapRenderer.objectFlags[obj] & ~0xff00;
      Game.worldChanged = true;
      Game.sliding = false;
      MapRenderer.objectFlags[obj] &= 0x7fffffff;
    }else if((sfx.flags & 64) == 0 && (sfx.flags & 512) == 0){
      if((sfx.flags & 1032) == 1032){
        // Continue sliding one more tile in the same direction
        int dx = sfx.startX - sfx.endX;
        int dy = sfx.startY - sfx.endY;
        sfx.endX = sfx.startX = MapRenderer.objectData[MapRenderer.objectX + obj];
        sfx.endY = sfx.startY = MapRenderer.objectData[MapRenderer.objectY + obj];
        sfx.startZ = MapRenderer.objectData[MapRenderer.objectZ + obj];
        sfx.flags &= ~8;
        // The step sign comes from start minus end. Start (96, 96) and end (160, 96) give dx -1,
        // so the new end is ((160 - 64) & ~63) + 32 = 96. An object at a tile centre steps 64;
        // others step 31 and are snapped to a centre.
        if(dx != 0){
          dx /= Math.abs(dx);
        }
        if(dy != 0){
          dy /= Math.abs(dy);
        }
        int dxx;
        int dxy;
        if((sfx.endX & 63) == 32 && (sfx.endY & 63) == 32){
          dxx = dx * 64;
          dxy = dy * 64;
        }else{
          dxx = dx * 31;
          dxy = dy * 31;
        }
        sfx.endX = ((sfx.endX + dxx) & ~0x3f) + 32;
        sfx.endY = ((sfx.endY + dxy) & ~0x3f) + 32;
        sfx.endZ = MapRenderer.heightAt(sfx.endX,sfx.endY) + 32;
        sfx.arc >>= 1;
        // The continued slide starts 100 ms in, so updateTween moves it on the same frame.
        sfx.startTime = App.elapsedTime - 100;
        sfx.duration = 300;
        updateTween(sfx);
        return;
      }
      // Flag 0x100 ends the first half of a sideways slide. The second half (0x200) moves 32 along
      // the mount bit and shrinks to scale 0 over 750 ms, on the same slot.
      if((sfx.flags & 256) != 0){
        sfx.flags &= ~0x100;
        sfx.flags |= 512;
        sfx.startX = sfx.endX;
        sfx.startY = sfx.endY;
        MapRenderer.objectFlags[obj] |= 0x80000000;
        MapRenderer.objectData[MapRenderer.objectScale + obj] = (short)(byte)(sfx.endScale);
        sfx.endScale = 0;
        sfx.startTime = App.elapsedTime;
        switch(MapRenderer.objectFlags[obj] & 0xf000000){
        case 16777216:
          sfx.endX += 32;
          break;
        case 33554432:
          sfx.endX -= 32;
          break;
        case 67108864:
          sfx.endY += 32;
          break;
        case 134217728:
          sfx.endY -= 32;
          break;
        default:
          break;
        }
        sfx.duration = 750;
        Game.sliding = false;
        return;
      }
    }else{
      // A slide-out (0x40) or the second sideways half (0x200) has ended. The unit leaves the grid
      // and its object is hidden, except for category 5 units with trait bit 1.
      Game.worldChanged = true;
      slideActive = false;
      Game.sliding = false;
      removeFromBucket(e);
      if(e.kind.category != 5 || (e.kind.traits & 1) == 0){
        MapRenderer.objectFlags[obj] |= 0x10000;
      }
    }
    if((sfx.flags & 1024) != 0){
      MapRenderer.objectFlags[obj] = MapRenderer.objectFlags[obj] & ~0xff00;
    }
    // The tween is removed from savedMoves once.
    if((sfx.flags & 2) != 0){
      sfx.flags &= ~2;
      savedMoves--;
    }
    sfx.slot = 0;
    activeTweens--;
    if(e != null){
      // The subtype is taken before finishMove is called.
      byte oldType = e.kind.subtype;
      if(e.state != null && (e.state.moveFlags & 1) != 0){
        e.finishMove();
      }
      Unit other;
      // Landing on a category 8 unit (mask 256). A category 2 unit landing on subtype 1 gains
      // status 0x1808 and loses 0x182, except for subtype 6 or subtype 4 with traits. Every other
      // case attacks that unit with mode 5.
      if((e.kind.category == 2 || e.kind.category == 10 && (oldType == 2 || oldType == 8))
          && (other = entityAtMatching(sfx.endX, sfx.endY, 256)) != null){
        if(other.kind.subtype == 1 && e.kind.category == 2){
          boolean found = oldType == 6 || oldType == 4 && e.kind.traits > 0;
          if(!found){
            e.state.statusFlags |= 0x1808;
            e.state.statusFlags &= ~0x182;
          }
        }else{
          e.tryAttack(5,other);
        }
      }
    }
    // A flag 0x400 tween ends with a dig during a treasure hunt; the result shows in huntState 4,
    // and huntTimer is set 2500 ms ahead.
    if((sfx.flags & 1024) != 0 && Game.treasureHunt && Game.huntState != 0){
      int found;
      Game.huntFound = found = Game.digAt(sfx.endX >> 6,sfx.endY >> 6);
      MapRenderer.objectFlags[obj] = MapRenderer.objectFlags[obj] & ~0xff00;
      Game.huntScore += found;
      Game.huntState = 4;
      Game.huntTimer = App.elapsedTime + 2500;
      showFind(found);
    }
  }

  /** Shows what a dig found (1/155 with the amount), or that it found nothing (1/157). */
  private static final void showFind(int found){
    if(found > 0){
      Packet.begin();
      Packet.pushNumber(found);
      HudOverlay.pushTextFull((short)1,(short)155,2);
    }else{
      HudOverlay.pushTextFull((short)1,(short)157,2);
    }
  }

  /**
   * Updates active scripts in battle phases 3 and 18. A script with status 2 while the player is
   * frozen in phase 6 first switches the phase to 3. Scripts that are not waiting (status not 2 or
   * waitTime 0) are freed.
   */
  public static final void runScripts(int now){
    if(activeScripts == 0){
      return;
    }
    for(int i = 0; i < 20; i++){
      ScriptInterpreter state = scripts[i];
      if(state.running){
        if(state.status == 2){
          if(isFrozenPlayer() && Game.state == 6){
            Game.setState(3);
          }
          if(Game.state == 3 || Game.state == 18){
            state.resumeIfReady(now);
          }
        }
        if(state.status != 2 || state.waitTime == 0){
          freeScriptSlot(state);
        }
      }
    }
  }

  /**
   * Takes the first free script slot, resets it and marks it running. When all 20 slots are
   * running it reports code 40 and returns null.
   */
  public static final ScriptInterpreter allocScriptSlot(){
    for(int i = 0; i < 20; i++){
      ScriptInterpreter state = scripts[i];
      if(!state.running){
        state.reset();
        state.running = true;
        activeScripts++;
        return state;
      }
    }
    App.failWithCode(40);
    return null;
  }

  /**
   * Stops a running script slot; a slot that is not running is reported with code 102 and left
   * alone.
   */
  public static final void freeScriptSlot(ScriptInterpreter state){
    if(!state.running){
      App.failWithCode(102);
      return;
    }
    state.stop();
    activeScripts--;
  }

  /**
   * True while mapLoading is set and currentSlot exists.
   */
  public static final boolean isLevelActive(){
    if(!mapLoading || currentSlot == null){
      return false;
    }
    return true;
  }

  /**
   * True when tile (x, y) has a trigger that is not disabled (0x80000) and shares bits with mask
   * in both the 15 and 4080 masks. The 0x7000 bits must either be clear on both sides or overlap.
   */
  public static final boolean hasMatchingTrigger(int x, int y, int mask){
    if(x < 0 || x >= 32 || y < 0 || y >= 32){
      return false;
    }
    int xy = y * 32 + x;
    // Tile bit 64 marks tiles with trigger entries, which findEntry and nextEntry walk. For
    // example, trigger 0x12 with mask 0x13 shares 0x12: that is 2 within 15 and 0x10 within 4080,
    // with no 0x7000 bits, so it matches.
    if((MapRenderer.tileFlags[xy] & 64) != 0){
      for(int i = MapRenderer.findEntry(xy); i != -1; i = MapRenderer.nextEntry()){
        int trigger = MapRenderer.triggerTable[i + 1];
        int shared = trigger & mask;
        if((trigger & 0x80000) == 0 && (shared & 15) != 0 && (shared & 4080) != 0
            && ((trigger & 0x7000) == 0 && (mask & 0x7000) == 0 || (shared & 0x7000) != 0)){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Runs the trigger script at a tile: examineAt in Game.state 8 (with waitTime -1), activateAt
   * otherwise. The slot stays taken only when the result is 2.
   */
  public static final int runScript(int tileX, int tileY, int mask, boolean flag){
    ScriptInterpreter state = allocScriptSlot();
    int result;
    if(Game.state == 8){
      result = state.examineAt(tileX,tileY,mask,flag);
      state.waitTime = -1;
    }else{
      result = state.activateAt(tileX,tileY,mask,flag);
    }
    if(result != 2){
      freeScriptSlot(state);
    }
    return result;
  }

  /**
   * Runs the map event script for event 0-11 when its entry is not 0xffff, and returns execute's
   * result; otherwise it returns 0. The slot is left for runScripts to free once it stops waiting.
   */
  public static final int runScript(int event){
    if(event < 12 && MapRenderer.mapParams[event] != 0xffff){
      ScriptInterpreter state = allocScriptSlot();
      state.setEntry(MapRenderer.mapParams[event]);
      return state.execute();
    }
    return 0;
  }

  /**
   * Reads count entries, each a marker, a key whose low 16 bits are the pool index, and then the
   * unit's state.
   */
  private static final void readEntities(DataInputStream input){
    try{
      short count = input.readShort();
      for(int i = 0; i < count; i++){
        DataReader.readMarker(input);
        int key = input.readInt();
        Unit e = entityPool[key & 0xffff];
        e.readState(input, key);
      }
    }catch(IOException ioe){
      App.showError(ioe, 19);
    }
  }

  /**
   * Writes the count, then each used unit whose buildSaveFlags key is not -1, in pool order;
   * readEntities reads the same layout.
   */
  private static final void writeEntities(DataOutputStream outputStream, boolean bonusSlot){
    try{
      int[] keys = new int[275];
      short count = 0;
      for(int i = 0; i < entityPoolUsed; i++){
        Unit e = entityPool[i];
        int key = e.buildSaveFlags(bonusSlot);
        if(key != -1){
          keys[count++] = key;
        }
      }
      outputStream.writeShort(count);
      for(int i = 0; i < count; i++){
        int key = keys[i];
        Unit e = entityPool[key & 0xffff];
        DataReader.writeMarker(outputStream);
        outputStream.writeInt(key);
        e.writeState(outputStream, key);
      }
    }catch(IOException ioe){
      App.showError(ioe, 44);
    }
  }

  /**
   * True when tile coordinate tileX or tileY lies strictly between the camera tile and a pending
   * unit on the same row or column. Only lines through the camera's row or column are checked.
   */
  public static final boolean isLineCrossing(int tileX, int tileY){
    int px = Game.cameraX >> 6;
    int py = Game.cameraY >> 6;
    if(tileX != px && tileY != py){
      return false;
    }
    // Walks the units on the waiting chain; a unit is checked when it shares tileX's column or
    // tileY's row.
    for(Unit e = listTail; e != null; e = e.state.nextRally){
      int[] pos = e.getPosition();
      int x = pos[0] >> 6;
      int y = pos[1] >> 6;
      if(x == tileX || y == tileY){
        // Strictly between: camera x 2 and unit x 6 catch tileX 3 to 5.
        if(x != px){
          int low = 0;
          int high = 0;
          if(x < px){
            low = x;
            high = px;
          }else if(x > px){
            low = px;
            high = x;
          }
          if(tileX > low && tileX < high){
            return true;
          }
        }
        if(y != py){
          int low = 0;
          int high = 0;
          if(y < py){
            low = y;
            high = py;
          }else if(y > py){
            low = py;
            high = y;
          }
          if(tileY > low && tileY < high){
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True when a running script has flag 65536.
   */
  public static final boolean isFrozenPlayer(){
    if(activeScripts > 0){
      for(int i = 0; i < 20; i++){
        ScriptInterpreter state = scripts[i];
        if(state.running && (state.flags & 65536) != 0){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Stores stats in statRecord; a score over 32767 is reported and cut to a short.
   */
  public static final void recordStats(){
    statRecord[0] = (short)GameState.actionData[33];
    statRecord[1] = (short)GameState.slotCounts.get(0);
    statRecord[2] = (short)(Game.playerX >> 6);
    statRecord[3] = (short)(Game.playerY >> 6);
    if(GameState.score > 32767){
      App.showError(new Exception("Truncated the player's gold."), -1);
    }
    statRecord[8] = (short)GameState.score;
  }

  /**
   * Shows text 126 and counts the tick. The tick that brings saveCounter to saveInterval, on a
   * level whose flagsA bit is clear, plays command 1, gives 10 experience and sets the bit; level
   * 3 uses bit 2. Every other tick gives 5 experience.
   */
  public static final void onTick(){
    HudOverlay.pushText((short)126);
    saveCounter++;
    if(saveCounter != saveInterval || (GameState.flagsA & (1 << (Game.currentLevelIndex - 1))) != 0){
      GameState.addExperience(5);
      return;
    }
    GameState.tryPlayCommand(Game.currentLevelIndex, 1);
    GameState.addExperience(10);
    GameState.flagsA |= (1 << (Game.currentLevelIndex - 1));
  }

  /**
   * Returns the trap's offset in trapRecords (index times 4), not its number, so the third trap
   * gives 8; -1 when the object has no trap.
   */
  public static final int findTrapIndex(int obj){
    for(int i = 0; i < trapCount; i++){
      if(trapRecords[i * 4] == obj){
        return i * 4;
      }
    }
    return -1;
  }

  /**
   * trap is an offset as findTrapIndex returns it. An empty trap shows frame 1, and its unit gets
   * 0x400000 and sprite 1166; a trap with counts is left alone.
   */
  public static final void triggerTrap(int trap){
    if(!isTrapEmpty(trap)){
      return;
    }
    int obj = trapRecords[trap];
    MapRenderer.objectFlags[obj] = MapRenderer.objectFlags[obj] & ~0xff00 | 0x100;
    short unitIndex = MapRenderer.objectData[MapRenderer.entityLink + obj];
    if(unitIndex != -1){
      Unit trapEntity = entityPool[unitIndex];
      trapEntity.flags |= 0x400000;
      trapEntity.spriteIndex = 1166;
    }
  }

  public static final boolean isTrapEmpty(int trap){
    int num = trapRecords[trap + 1] + trapRecords[trap + 2] + trapRecords[trap + 3];
    if(num == 0){
      return true;
    }
    return false;
  }

  /**
   * Stores (object index, functionId) in the first free of the 32 pairs and sets 0x2000000 on e. A
   * full table is reported, and the flag is set in either case.
   */
  public static final void registerDeathFunction(Unit e, int functionId){
    int i;
    for(i = 0; i < 32; i++){
      if(deathFunctionTable[i * 2] == -1){
        deathFunctionTable[i * 2 + 0] = (short)e.getIndex();
        deathFunctionTable[i * 2 + 1] = (short)functionId;
        break;
      }
    }
    if(i == 32){
      App.showError(new Exception("Too many entity death functions set"), -1);
    }
    e.flags |= 0x2000000;
  }

  /**
   * Frees the first pair for e's object, if there is one, and clears 0x2000000.
   */
  public static final void unregisterDeathFunction(Unit e){
    int obj = e.getIndex();
    int i;
    for(i = 0; i < 32 && deathFunctionTable[i * 2] != obj; i++){
    }
    if(i != 32){
      deathFunctionTable[i * 2 + 0] = -1;
      deathFunctionTable[i * 2 + 1] = -1;
    }
    e.flags &= 0xfdffffff;
  }

  /**
   * Runs e's death script in a new slot, passing skipping, then frees the pair; it does nothing
   * when e has no pair. e's flag 0x2000000 is left unchanged.
   */
  public static final void fireDeathFunction(Unit e, boolean skipping){
    int obj = e.getIndex();
    short[] table = deathFunctionTable;
    int i;
    for(i = 0; i < 32 && table[i * 2] != obj; i++){
    }
    if(i != 32){
      ScriptInterpreter state = allocScriptSlot();
      state.skipping = skipping;
      state.setEntry(table[i * 2 + 1]);
      state.execute();
      table[i * 2 + 0] = -1;
      table[i * 2 + 1] = -1;
    }
  }

  /**
   * Adds points at the object's position.
   */
  public static final void addScoreAt(int obj, int points){
    addScore(MapRenderer.objectData[MapRenderer.objectX + obj],MapRenderer.objectData[MapRenderer.objectY + obj],MapRenderer.objectData[MapRenderer.objectZ + obj],points);
  }

  /**
   * The reward (command 0 and 10 experience) fires when a positive gain makes scoreCount equal
   * scoreTarget exactly.
   */
  public static final void addScore(int x, int y, int z, int points){
    scoreCount += points;
    if(points > 0 && scoreCount == scoreTarget){
      GameState.tryPlayCommand(Game.currentLevelIndex, 0);
      GameState.addExperience(10);
    }
  }

  /**
   * Counts one retirement; reaching turretCount exactly plays command 3 and gives 10 experience.
   */
  public static final void countRetirements(int units){
    retirementCount++;
    if(retirementCount == turretCount){
      GameState.tryPlayCommand(Game.currentLevelIndex, 3);
      GameState.addExperience(10);
    }
  }

  /**
   * Frozen while statRecord[6] is nonzero.
   */
  public final static boolean isFrozen(){
    if(statRecord[6] != 0){
      return true;
    }
    return false;
  }

  /**
   * True when the tile centre lies within an eighth of a turn (128 units) of the player's heading,
   * or is under the player. Heading 256 faces -y: the tile above gives direction 256, which the
   * rotation by 256 - 256 leaves at 256, inside 128-384.
   */
  public static final boolean isFacingTile(int xi, int yi){
    int h = 256 - (Game.playerAngle & 0x3ff);
    int dX = (xi << 6) + 32 - Game.playerX;
    int dY = (yi << 6) + 32 - Game.playerY;
    if(dX == 0 && dY == 0){
      return true;
    }
    int dir = (angleToDirection(dX,dY,true) + h) & 0x3ff;
    if(dir >= 128 && dir <= 384){
      return true;
    }
    return false;
  }

  /**
   * Maps a vector to one of eight directions: 0 is +x, 1 +x-y, 2 -y, 3 -x-y, 4 -x, 5 -x+y, 6 +y
   * and 7 +x+y. Components within ±32 count as zero, and inside that dead zone the result is -1.
   * With flag true the result is shifted left by 7 into 1024-unit headings, so -1 becomes -128.
   */
  public static final int angleToDirection(int x, int y, boolean flag){
    int dir = -1;
    int shift = flag ? 7 : 0;
    if(x <= -32){
      dir = 4;
    }else if(x >= 32){
      dir = 0;
    }
    if(y >= 32){
      if(dir == 4){
        dir = 5;
      }else if(dir == 0){
        dir = 7;
      }else{
        dir = 6;
      }
    }else if(y <= -32){
      if(dir == 4){
        dir = 3;
      }else if(dir == 0){
        dir = 1;
      }else{
        dir = 2;
      }
    }
    return (dir << shift);
  }

  /**
   * Scales (dx, dy) to length 256. isqrt gives 16 times the length, so (3, 4) gives m 80 and the
   * result (153, 204).
   */
  public static final void normalizeVector(int dx, int dy, int[] shortDir){
    int m = (int)isqrt(dx * dx + dy * dy);
    shortDir[0] = (dx << 12) / m;
    shortDir[1] = (dy << 12) / m;
  }

  // Fixed-point square root (result scaled by 16) by Newton iteration
  public static final long isqrt(long x){
    if(x == 0L){
      return 0L;
    }
    // Takes the root of x * 256, so x 100 gives 160. Three Newton steps run first from (256 + x) /
    // 2, then up to 12 more until a step changes nothing.
    long scaled = x << 8;
    long i = (256L + scaled / 256L) >> 1;
    i = (i + scaled / i) >> 1;
    i = (i + scaled / i) >> 1;
    i = (i + scaled / i) >> 1;
    for(int n = 0; n < 12; n++){
      long next = (i + scaled / i) >> 1;
      if(next == i){
        break;
      }
      i = next;
    }
    return i;
  }

  /** Cleared by scripts each time they ask for a redraw. */
  public static boolean frozenFlag;

  /** Camera Z saved by ScriptInterpreter.bindSlot; a layer value of -2 takes it. */
  public static int boundPlayerZ;

  /** Camera pitch saved by ScriptInterpreter.bindSlot; a layer angle of -2 takes it. */
  public static int pendingAngle;

  /** While set, scripts skip their dialogues. */
  public static boolean dirtyFlag;

  /** Set by scripts after the view has been rebuilt. */
  public static boolean reflowFlag;

  /** While set, drawing the view marks the walls and objects it shows as seen. */
  public static boolean recordVisibility;

  /** Read after the menu uses an item: nonzero returns to the game rather than ending the turn there. */
  public static int pendingEvent;

  /** Charges set off and not yet exploded (Unit counts them up, and down in resolveCombat). */
  public static int activeChasers;
}

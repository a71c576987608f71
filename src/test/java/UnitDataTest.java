import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shared data of units and the world: entity definitions from pack entry 17, stat blocks and
 * strikes, what the world save keeps of units, tweens and scripts, the tweens' limit, and the
 * camera paths of scenes. The MIDlet starts once (its tables carry the definitions, one unit
 * template, one weapon action and two resistances); each test then works with the game thread
 * parked, unless it needs frames. The limit's error stops the game, so that test starts anew
 * (Host.fresh).
 */
public class UnitDataTest {

    /** Weapon action 3: 40 damage at tiers 0 to 2. Template 3 (subtype 1, variant 0). */
    static final int ACTION = 3;
    static final int TEMPLATE = 3;

    @BeforeClass
    public static void start() throws IOException {
        // Definitions, 9 shorts each: category, subtype, variant, traits, model, texts (4).
        TableData.TABLES[17] = TableData.shorts(
            6, 0, 0, 0, 40, 100, 101, 102, 93,
            6, 0, 2, 0, 41, 110, 111, 112, 93,
            2, 1, 0, 2, 300, 120, 121, 122, 123,
            5, 1, 0, 1, 41, 130, 131, 132, 93,
            6, 1, 16, 0, 17, 93, 93, 93, 93);
        // 100 health (20 x 5), armour 0, defence 64/256, power 0, accuracy 100, agility 0.
        System.arraycopy(new byte[] {20, 0, 64, 0, 100, 0}, 0, TableData.TABLES[12], TEMPLATE * 6, 6);
        System.arraycopy(new byte[] {40, 40, 0, 2}, 0, TableData.TABLES[14], ACTION * 9, 4);
        // Subtype 1, variant 0 takes action 3 in full (nibble 7: 256/256) and action 11 at half.
        TableData.TABLES[5][(1 * 3 + 0) * 9 + ACTION / 2] = 7 << 4;
        TableData.TABLES[5][(1 * 3 + 0) * 9 + 11 / 2] = 3 << 4;
        Host.startToMenu();
    }

    @Test
    public void definitionsComeFromThePack() throws Exception {
        Host.parked(() -> {
            // lookup by category and subtype is variant 0; a missing variant is null.
            EntityType potion = EntityType.lookup(6, 0);
            assertEquals(40, potion.modelId);
            assertEquals(100, potion.nameId);
            assertEquals(101, potion.labelId);
            assertEquals(102, potion.descriptionText);
            assertEquals(110, EntityType.lookup(6, 0, 2).nameId);
            assertNull(EntityType.lookup(6, 0, 1));
            EntityType enemy = EntityType.lookup(2, 1, 0);
            assertEquals(300, enemy.modelId);
            assertEquals(2, enemy.traits);
            assertEquals(123, enemy.altNameId);
            // forModel gives the first definition of a model, null for a model without one.
            assertSame(EntityType.lookup(6, 0, 2), EntityType.forModel(41));
            assertSame(enemy, EntityType.forModel(300));
            assertNull(EntityType.forModel(99));
            // The tab-16 definition is shared: the world load's prepareEvent gives it the look
            // of a model, and 17 the blank look.
            GameState.prepareEvent(41);
            EntityType tab = EntityType.lookup(6, 1, 16);
            assertEquals(41, tab.modelId);
            assertEquals(110, tab.nameId);
            assertEquals(111, tab.labelId);
            assertEquals(112, tab.descriptionText);
            GameState.prepareEvent(17);
            assertSame(tab, EntityType.lookup(6, 1, 16));
            assertEquals(17, tab.modelId);
            assertEquals(93, tab.nameId);
            assertEquals(93, tab.descriptionText);
        });
    }

    @Test
    public void statBlocksKeepHealthAndSave() throws Exception {
        Host.parked(() -> {
            // A unit's block is a copy of its template; health stays within its maximum (a kill
            // is below), the other slots are not bounded.
            AttackResult template = BattleController.units[TEMPLATE];
            AttackResult stats = template.copy();
            assertEquals(100, stats.get(0));
            // Health is capped at the maximum of 100.
            assertEquals(100, stats.add(0, 1000));
            stats.set(2, 300);
            assertEquals(300, stats.get(2));
            stats.set(0, 33);
            stats.target = 4;
            // The template keeps 100 and 0, so copy shares no slots with the unit's block.
            assertEquals(100, template.get(0));
            assertEquals(0, template.get(2));

            // A unit's save holds the health and the action; the rest comes from the template
            // that the level build gave the unit.
            AttackResult loaded = template.copy();
            loaded.read(in(out -> stats.write(out, false)), false);
            assertEquals(33, loaded.get(0));
            assertEquals(4, loaded.target);
            // Slot 2 was set to 300 but comes back as the template's 0, so it is not in the unit's
            // save.
            assertEquals(0, loaded.get(2));
            assertEquals(64, loaded.get(3));

            // The player's blocks are saved whole (GameState.save/load); the effective block is
            // rebuilt from the base one, its health bounded by the new maximum.
            AttackResult base = GameState.resourceCounts;
            AttackResult effective = GameState.slotCounts;
            for (int i = 1; i < 7; i++)
                base.set(i, 10 * i);
            base.set(0, 7);
            base.target = 2;
            effective.set(1, 80);
            effective.set(0, 70);
            effective.set(2, 15);
            effective.target = 9;
            byte[] save = Resources.bytes(out -> GameState.save(out));
            // Every slot is cleared, so the checks below pass only through load.
            for (int i = 6; i >= 0; i--) {
                base.set(i, 0);
                effective.set(i, 0);
            }
            effective.target = base.target = 0;
            GameState.load(new DataInputStream(new ByteArrayInputStream(save)));
            assertEquals(7, base.get(0));
            for (int i = 1; i < 7; i++)
                assertEquals(10 * i, base.get(i));
            assertEquals(2, base.target);
            // The maximum comes back from base (10), health 70 is cut to it, and slot 2 keeps its
            // saved 15.
            assertEquals(10, effective.get(1));
            assertEquals(10, effective.get(0));
            assertEquals(15, effective.get(2));
            assertEquals(9, effective.target);
        });
    }

    /** Strikes action 3 at a fresh unit of template 3, at the given distance. */
    static Unit strike(AttackResult attacker, int defence, int agility, int distance) {
        Unit unit = new Unit();
        unit.kind = EntityType.lookup(2, 1, 0);
        unit.state = new UnitState();
        unit.state.stats = BattleController.units[TEMPLATE].copy();
        unit.state.stats.set(3, defence);
        unit.state.stats.set(6, agility);
        // Cleared so each check sees only the flags of this strike.
        BattleController.actionFlags = 0;
        AttackResult.resolveAgainst(attacker, unit, false, distance, 1);
        return unit;
    }

    @Test
    public void strikesAreCutByArmourAndDefence() throws Exception {
        Host.parked(() -> {
            BattleController.actionId = ACTION;
            // power 50%, accuracy 100, agility 0: a sure hit, never critical.
            AttackResult attacker = new AttackResult(100, 0, 0, 50, 100, 0);
            // 40 raised by half is 60; full resistance; defence 64/256 takes 15.
            Unit unit = strike(attacker, 64, 0, 0);
            assertEquals(1, BattleController.actionFlags);
            assertEquals(45, BattleController.damageDealt);
            // A critical hit (agility 100 on the attacker) adds half: 90, less 22.
            attacker.set(6, 100);
            strike(attacker, 64, 0, 0);
            assertEquals(3, BattleController.actionFlags);
            assertEquals(68, BattleController.damageDealt);
            attacker.set(6, 0);
            // A blow beyond the unit's health leaves it at 0: a kill, worth half its maximum.
            unit.state.stats.set(0, 30);
            unit.state.stats.add(0, -BattleController.damageDealt);
            assertEquals(0, unit.state.stats.get(0));
            // Half of the maximum of 100.
            assertEquals(50, unit.state.stats.rewardValue());
            // Beyond the action's range (tier 3 from 3 tiles away), a miss, a dodge: no damage.
            strike(attacker, 64, 0, 192 * 192);
            assertEquals(0x400, BattleController.actionFlags);
            assertEquals(0, BattleController.damageDealt);
            // Accuracy 0 gives a plain miss with no flags; agility 100 on the target instead gives
            // the dodge flag 0x80.
            attacker.set(5, 0);
            strike(attacker, 64, 0, 0);
            assertEquals(0, BattleController.actionFlags);
            attacker.set(5, 100);
            strike(attacker, 64, 100, 0);
            assertEquals(0x80, BattleController.actionFlags);
            assertEquals(0, BattleController.damageDealt);
            // A full defence does no harm; action 11 (half resistance) still attaches its charge.
            strike(attacker, 256, 0, 0);
            assertEquals(0x100, BattleController.actionFlags);
            assertEquals(0, BattleController.damageDealt);
            // Action 11 gets the same 40-damage row as action 3, so only its half resistance
            // differs.
            System.arraycopy(new byte[] {40, 40, 0, 2}, 0, BattleController.unitStats, 11 * 9, 4);
            BattleController.actionId = 11;
            strike(attacker, 256, 0, 0);
            assertEquals(0x1001, BattleController.actionFlags);
            assertEquals(0, BattleController.damageDealt);
            strike(attacker, 0, 0, 0);
            // 60 halved by the resistance is 30; defence 0 takes nothing.
            assertEquals(30, BattleController.damageDealt);

            // At the player, as BattleController.damageCellExtended cuts a blow: 10% blocked up
            // to the armour (3), the rest less the defence in percent: 50 -> 47 -> 38.
            BattleController.actionId = ACTION;
            AttackResult player = GameState.slotCounts;
            player.set(2, 3);
            player.set(3, 20);
            // Agility 0 rules out a dodge, so the hit is certain.
            player.set(6, 0);
            // 25 in place of 50 raises the 40 by a quarter, to the 50 that the cut starts from.
            attacker.set(4, 25);
            BattleController.actionFlags = 0;
            AttackResult.resolveAgainst(attacker, GameState.getPlayer(), true, 0, -1);
            assertEquals(1, BattleController.actionFlags);
            assertEquals(38, BattleController.damageDealt);
            assertEquals(3, BattleController.bonusDamage);
            // More armour blocks only 10%: 5, then 45 less 9.
            player.set(2, 100);
            AttackResult.resolveAgainst(attacker, GameState.getPlayer(), true, 0, -1);
            assertEquals(36, BattleController.damageDealt);
            assertEquals(5, BattleController.bonusDamage);
        });
    }

    @Test
    public void savedOrdersAndTweensKeepTheTimeToGo() throws Exception {
        Host.parked(() -> {
            // A unit's order, saved as Unit.writeState saves it after its stats, at one clock
            // and loaded at a later one; the unit it attacks is saved as its pool slot.
            int used = GameWorld.entityPoolUsed;
            // Slot 6 must count as used in the pool for attackTarget to be saved as a slot. The
            // old count is restored because the pool is shared by the other tests.
            GameWorld.entityPoolUsed = 10;
            try {
                UnitState state = new UnitState();
                state.stats = BattleController.units[TEMPLATE].copy();
                state.stats.set(0, 12);
                state.mode = 3;
                state.target = 7;
                state.turnCount = 2;
                state.destX = 31;
                state.destY = 5;
                state.moveFlags = 3;
                App.elapsedTime = 1000;
                // 400 ms to go at clock 1000, so loaded at clock 9000 it is due at 9400.
                state.nextActionTime = 1400;
                state.attackTarget = GameWorld.entityPool[6];
                byte[] saved = Resources.bytes(out -> {
                    state.stats.write(out, false);
                    state.write(out);
                });
                App.elapsedTime = 9000;
                UnitState loaded = new UnitState();
                loaded.stats = BattleController.units[TEMPLATE].copy();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
                loaded.stats.read(in, false);
                loaded.read(in);
                assertEquals(12, loaded.stats.get(0));
                assertEquals(3, loaded.mode);
                assertEquals(7, loaded.target);
                assertEquals(2, loaded.turnCount);
                assertEquals(31, loaded.destX);
                assertEquals(5, loaded.destY);
                assertEquals(3, loaded.moveFlags);
                assertEquals(9400, loaded.nextActionTime);
                assertSame(GameWorld.entityPool[6], loaded.attackTarget);
                // An action never due stays so; an attack on the player (no unit) stays one.
                state.nextActionTime = Integer.MAX_VALUE;
                state.attackTarget = null;
                // This reads the order alone; the stats are not written here.
                loaded.read(in(state::write));
                assertEquals(Integer.MAX_VALUE, loaded.nextActionTime);
                assertNull(loaded.attackTarget);
            } finally {
                GameWorld.entityPoolUsed = used;
            }

            // A running tween, with the script it resumes saved as its script slot: 300 ms of
            // it have gone, and still have after the load.
            Effect tween = new Effect();
            tween.slot = 12;
            tween.script = GameWorld.scripts[4];
            tween.flags = 4 | 2048;
            tween.startX = 96;
            tween.startY = 1952;
            tween.startZ = 40;
            tween.endX = 160;
            tween.endY = 2016;
            tween.endZ = -8;
            tween.startScale = 32;
            tween.endScale = 64;
            tween.duration = 800;
            tween.arc = 16;
            tween.init();
            App.elapsedTime = 1000;
            // 300 ms gone at clock 1000, so at clock 9000 the start is 8700.
            tween.startTime = 700;
            byte[] saved = Resources.bytes(tween::write);
            App.elapsedTime = 9000;
            Effect loaded = new Effect();
            loaded.read(new DataInputStream(new ByteArrayInputStream(saved)));
            assertEquals(12, loaded.slot);
            assertSame(GameWorld.scripts[4], loaded.script);
            assertEquals(4 | 2048, loaded.flags);
            assertArrayEquals(new int[] {96, 1952, 40, 160, 2016, -8, 32, 64, 800, 16, 64},
                new int[] {loaded.startX, loaded.startY, loaded.startZ, loaded.endX, loaded.endY,
                    loaded.endZ, loaded.startScale, loaded.endScale, loaded.duration, loaded.arc,
                    loaded.animRate});
            assertEquals(8700, loaded.startTime);
            tween.script = null;
            loaded.read(in(tween::write));
            assertNull(loaded.script);

            // A script waiting in its bottom frame, saved and loaded: it goes on where it waited
            // (opcode 6: variable 20 is 5; 2 ends it).
            MapRenderer.mapScript = new byte[] {6, 20, 0, 5, 2};
            MapRenderer.mapScriptLength = 5;
            ScriptInterpreter script = new ScriptInterpreter();
            script.setEntry(0);
            script.waitTime = 9100;
            ScriptInterpreter resumed = new ScriptInterpreter();
            resumed.load(in(script::save));
            // resumeIfReady at exactly waitTime is already ready.
            assertEquals(1, resumed.resumeIfReady(9100));
            assertEquals(5, GameWorld.statRecord[20]);
        });
    }

    @Test
    public void aTweenBeyondTheSixteenIsError36() throws Throwable {
        Host.fresh(UnitDataTest.class, "tweensFull");
    }

    static void tweensFull() throws Exception {
        // Sixteen objects tween at once; a seventeenth is error 36 (GameWorld.allocTween),
        // whose report holds the thread that asked.
        start();
        Host.parked(() -> {
            for (int i = 0; i < 16; i++)
                GameWorld.allocTween(null, i, false);
        });
        // The seventeenth request comes from a thread of its own; the report holds that thread
        // while the test thread goes on to await the alert.
        new Thread(() -> GameWorld.allocTween(null, 16, false)).start();
        Host.await("the error report", () -> Host.shown() instanceof Alert);
        assertEquals("Error 36!", ((Alert) Host.shown()).getTitle());
    }

    /**
     * A camera path of two keyframes in columns 1 and 2 of a 4-column table: rows x, y, z (whole
     * units), angle, facing, speed, time; -2 keeps the camera's value.
     */
    static MapSlot cameraPath() {
        GameWorld.rowStride = 4;
        // Column c of row r is at r * 4 + c; the keyframes fill columns 1 and 2 of the 7 rows.
        GameWorld.layerTiles = new short[4 * 7];
        short[][] keys = {{10, 20, 30, 5, 1000, 3, 0}, {-2, 40, 30, -2, 24, 7, 1000}};
        for (int k = 0; k < 2; k++)
            for (int row = 0; row < 7; row++)
                GameWorld.layerTiles[row * 4 + 1 + k] = keys[k][row];
        MapSlot path = new MapSlot();
        path.index = 1;
        path.frameCount = 2;
        // The position is in sixteenths of the table's whole units: 10, 20, 30 become 160, 320,
        // 480, and y 40 becomes 640.
        path.posX = 160;
        path.posY = 320;
        path.posZ = 480;
        path.angle = 5;
        path.facing = 1000;
        path.speed = 3;
        return path;
    }

    @Test
    public void cameraMovesAlongItsPath() throws Exception {
        Host.parked(() -> {
            // Opcode 18 with a keyframe beyond the path: the move goes to the last one.
            MapSlot path = cameraPath();
            ScriptInterpreter script = new ScriptInterpreter();
            // -1 marks the script as waiting; the end of the move sets it to 0.
            script.waitTime = -1;
            path.pendingValue = 9;
            path.waiter = script;
            App.elapsedTime = 1000;
            path.resume();
            assertTrue(path.active);
            assertEquals(1, GameWorld.pendingTarget);
            // Halfway: y moves on, the facing turns the short way (1000 to 24 through 0), -2
            // keeps x and the angle.
            path.schedule(1500);
            assertEquals(160, path.posX);
            assertEquals(480, path.posY);
            assertEquals(0, path.facing);
            assertEquals(5, path.angle);
            assertEquals(5, path.speed);
            assertSame(script, path.waiter);
            // Once the time is over the camera is on the keyframe and the script runs on.
            path.schedule(2100);
            assertFalse(path.active);
            assertEquals(-1, GameWorld.pendingTarget);
            assertEquals(640, path.posY);
            assertEquals(24, path.facing);
            assertEquals(7, path.speed);
            assertNull(path.waiter);
            assertEquals(0, script.waitTime);
            // A keyframe of time 0 is reached at once; an ended move does not move any more.
            path.pendingValue = 0;
            path.resume();
            path.schedule(App.elapsedTime);
            assertFalse(path.active);
            assertEquals(320, path.posY);
            assertEquals(1000, path.facing);
            path.posY = 1;
            // 2^30 lies far ahead yet stays clear of int overflow.
            path.schedule(App.elapsedTime + 1073741824);
            assertEquals(1, path.posY);
        });
    }

    @Test
    public void sceneStatePlaysTheMove() throws Exception {
        // A scene (state 18) whose script waits in opcode 18: the frames carry the camera to the
        // keyframe and then resume the script.
        MapSlot[] path = new MapSlot[1];
        ScriptInterpreter script = new ScriptInterpreter();
        // The state is static and shared, so it is restored in finally.
        int before = Game.state;
        Host.parked(() -> {
            path[0] = cameraPath();
            GameWorld.currentSlot = path[0];
            Game.setState(18);
            path[0].pendingValue = 1;
            path[0].waiter = script;
            script.waitTime = -1;
            path[0].resume();
        });
        try {
            Host.await("the camera move to end", () -> !path[0].active);
            assertEquals(640, path[0].posY);
            assertEquals(24, path[0].facing);
            assertEquals(0, script.waitTime);
        } finally {
            Host.parked(() -> {
                Game.setState(before);
                GameWorld.currentSlot = null;
            });
        }
    }

    static DataInputStream in(Resources.Writer writer) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(Resources.bytes(writer)));
    }
}

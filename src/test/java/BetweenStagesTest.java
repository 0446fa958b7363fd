/*
 * Drives a running game through Phone to check what happens between stages: exit tiles, boss
 * kills, the town gate, death and its restart dialog, the music hand-over to the title, and saving
 * and continuing. Each test starts from Phone.newGame and steps in with Phone.enter(chapter,
 * step). Keys are sent as the raw codes that Game.keyPressed handles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class BetweenStagesTest {

    private StageScene stage;

    @Before
    public void setUp() throws Exception {
        Phone.newGame();
    }

    /**
     * Holds a key until the check passes or 30000 ms run out, then releases it.
     */
    private void walkUntil(int key, Phone.Check check) {
        Phone.hold(key);
        Phone.waitFor(check, 30000);
        Phone.release(key);
    }

    /**
     * Gives one freeze item and spends it with '0', so enemies stand still during the walk.
     */
    private void freeze() {
        Assets.itemCounts[1] = 1;
        Phone.press(48);
    }

    /**
     * True once a stage is fully loaded at this chapter and step.
     */
    private Phone.Check at(final int chapter, final int step) {
        return new Phone.Check() {
            public boolean done() {
                return Game.stageLoaded && Game.chapter == chapter && Game.step == step;
            }
        };
    }

    /**
     * Walking right from step 2 of chapter 1 reaches step 3, which is a boss stage.
     */
    @Test
    public void anExitTileLeadsToTheNextStep() throws Exception {
        this.stage = Phone.enter(1, 2);
        freeze();
        walkUntil(54, at(1, 3));
        assertTrue(Phone.stage().bossStage);
    }

    /**
     * With 99 rage potions, the test fills rage with '#' and casts the skill with '3' whenever the
     * hero is idle outside the boss phase, until the boss retreats. The stage must then be clear,
     * and walking right must reach chapter 2's town.
     */
    @Test
    public void killingABossOpensTheWayToTheNextChaptersTown() throws Exception {
        this.stage = Phone.enter(1, 3);
        final StageScene boss = this.stage;
        Assets.potionCounts[1] = 99;
        walkUntil(54, new Phone.Check() {
            public boolean done() {
                return boss.hero.posX > 240;
            }
        });
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                if (boss.hero.state == 0 && !boss.bossPhase) {
                    Phone.press(35);
                    Phone.press(51);
                }
                Phone.sleep(100);
                return boss.retreating;
            }
        }, 30000);
        assertTrue(boss.bossHp <= 0);
        assertTrue(Game.stageClear);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return boss.hero.state == 0;
            }
        }, 5000);
        walkUntil(54, at(2, 0));
    }

    /**
     * Right does not open the gate at x above 300, nor at 752 while the hero is in the air after
     * up (y below 262). After the hero lands at y 272 in state 0 or 1, it opens, the gate plays
     * animation 2 to its end, and step 1 loads.
     */
    @Test
    public void theTownGateOpensOnlyAtTheRightEnd() throws Exception {
        this.stage = Phone.enter(1, 0);
        final Sprite hero = this.stage.hero;
        walkUntil(54, new Phone.Check() {
            public boolean done() {
                return hero.posX > 300;
            }
        });
        Phone.press(54);
        assertFalse(this.stage.bossPhase);
        walkUntil(54, new Phone.Check() {
            public boolean done() {
                return hero.posX == 752;
            }
        });
        // 6 in mid-jump: the hero comes down, and the gate waits for it to stand
        Phone.press(50);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return hero.posY < 262;
            }
        }, 2000);
        Phone.press(54);
        assertFalse(this.stage.bossPhase);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return hero.posY == 272 && hero.state <= 1;
            }
        }, 3000);
        assertFalse(this.stage.bossPhase);
        Phone.press(54);
        assertTrue(this.stage.bossPhase);
        final Sprite gate = ((Sprite[]) Phone.field(this.stage, "actors"))[7];
        // the gate's animation 2 is painted through to its end
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                try {
                    return ((Byte) Phone.field(gate, "animIndex")).byteValue() == 2
                            && ((Integer) Phone.field(gate, "animState")).intValue() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 2000);
        Phone.waitFor(at(1, 1), 10000);
    }

    /**
     * Zero life plus one key press leads to the restart dialog, with the hero in state 7.
     */
    private void die() throws Exception {
        this.stage = Phone.stage();
        StageScene.life = 0;
        Phone.press(50);
        final Game game = (Game) Phone.screen();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return game.dialog.isRunning();
            }
        }, 10000);
        assertEquals(7, this.stage.hero.state);
    }

    /**
     * Yes (-6) restarts in chapter 2's town at full life, with rage refilled to 250 from the 10 it
     * had before death.
     */
    @Test
    public void deathThenYesRestartsInTheChaptersTownWithFullLifeAndRage() throws Exception {
        Phone.enter(2, 1);
        StageScene.rage = 10;
        die();
        Phone.press(-6);
        Phone.waitFor(at(2, 0), 10000);
        assertEquals(Assets.bases[0], StageScene.life);
        assertEquals(250, StageScene.rage);
    }

    /**
     * No (-7) leads to a new title canvas that asks about music, and the stage's player stops. The
     * title's own player starts after -6, and pausing and restarting the MIDlet stops and restarts
     * only that player.
     */
    @Test
    public void deathThenNoReturnsToTheTitleWithOnlyItsOwnMusic() throws Exception {
        MainCanvas old = MainCanvas.instance;
        MainCanvas.musicOn = true;
        Phone.enter(1, 1);
        Player tune = MainCanvas.music;
        assertEquals(Player.STARTED, tune.getState());
        die();
        Phone.press(-7);
        Phone.waitForScreen(MainCanvas.class);
        assertFalse(old == MainCanvas.instance);
        assertTrue(MainCanvas.instance.askingMusic);
        Phone.sleep(500);
        assertNotEquals(Player.STARTED, tune.getState());
        Phone.press(-6);
        assertEquals(Player.STARTED, MainCanvas.music.getState());
        DragonCraft.instance.pauseApp();
        assertNotEquals(Player.STARTED, MainCanvas.music.getState());
        DragonCraft.instance.startApp();
        assertEquals(Player.STARTED, MainCanvas.music.getState());
        assertNotEquals(Player.STARTED, tune.getState());
    }

    /**
     * Entering chapter 2's town saves progress 2 together with the gold and potions. After
     * returning to the title and zeroing both, continuing restores them in that town.
     */
    @Test
    public void reachingATownSavesAndContinueResumesThere() throws Exception {
        StageScene.gold = 1234;
        Assets.potionCounts[0] = 3;
        Phone.enter(2, 0);
        assertEquals(2, StageScene.pendingStage);
        die();
        Phone.press(-7);
        Phone.waitForScreen(MainCanvas.class);
        StageScene.gold = 0;
        Assets.potionCounts[0] = 0;
        Phone.press(-7);
        Phone.press(53);
        Phone.waitForScreen(Game.class);
        Phone.waitFor(at(2, 0), 10000);
        assertEquals(1234, StageScene.gold);
        assertEquals(3, Assets.potionCounts[0]);
    }

    /**
     * On page 2, chapter 3's town saves 8 and chapter 1's town does not lower it. Continue then
     * shows the chapter menu, and confirming loads chapter 3's town on page 2.
     */
    @Test
    public void aSaveOnALaterPageOpensTheChapterMenu() throws Exception {
        MainCanvas.currentPage = 2;
        Phone.enter(3, 0);
        assertEquals(8, StageScene.pendingStage);
        Phone.enter(1, 0);
        assertEquals(8, StageScene.pendingStage);
        die();
        Phone.press(-7);
        Phone.waitForScreen(MainCanvas.class);
        Phone.press(-7);
        Phone.press(53);
        assertTrue(MainCanvas.instance.showingChapterMenu);
        Phone.press(-6);
        Phone.waitForScreen(Game.class);
        Phone.waitFor(at(3, 0), 10000);
        assertEquals(2, MainCanvas.currentPage);
    }
}

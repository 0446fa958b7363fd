/*
 * Plays stages through Phone and checks hero, enemy and stage fields. Before each test, setUp
 * starts a new game and loads chapter 1 step 2, where the hero stands at x 48 and y 272. Tests
 * that need another stage call Phone.enter and replace stage and hero. Digit key codes are the
 * ASCII values 48 to 57, so 54 is key 6, which walks right, and 52 is key 4, which walks left.
 * Many tests first use the freeze item so enemies cannot disturb the hero's moves. Item counts,
 * rage and life are seeded directly through the game's statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class StageTest {

    /**
     * Tests that enter another stage reassign these, so actor, walkTo and waitState act on that
     * stage's hero.
     */
    private StageScene stage;
    private Sprite hero;

    @Before
    public void setUp() throws Exception {
        Phone.newGame();
        this.stage = Phone.enter(1, 2);
        this.hero = this.stage.hero;
    }

    /**
     * Reads the private actors array; the tests use index 1 as an enemy and index 2 as a boss
     * missile.
     */
    private Sprite actor(int index) throws Exception {
        return ((Sprite[]) Phone.field(this.stage, "actors"))[index];
    }

    /**
     * Holds the key until the hero is within 10 px of x, then releases it. The hero can still move
     * between the last check and the release, so only closeness is guaranteed.
     */
    private void walkTo(int key, final int x) {
        Phone.hold(key);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Math.abs(hero.posX - x) < 10;
            }
        }, 10000);
        Phone.release(key);
    }

    // the freeze item: enemies hold still for six seconds
    private void freeze() {
        // With a count of one in slot 1, key 0 uses the freeze item. The assertion right after the
        // press shows the effect starts inside keyPressed itself.
        Assets.itemCounts[1] = 1;
        Phone.press(48);
        assertTrue(this.stage.aiFrozen);
    }

    private void waitState(final int state) {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return hero.state == state;
            }
        }, 5000);
    }

    @Test
    public void newGameReachesADrawnStageWithItsMusic() throws Exception {
        Phone.freshTitle();
        // The left soft key answers yes, so unlike Phone.newGame this start has music playing. The
        // pixel checks compare fixed colours, one of them offset from the hero's start point (48,
        // 272).
        Phone.press(-6);
        Phone.press(53);
        Phone.press(-7);
        Phone.waitForScreen(Game.class);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.stageLoaded;
            }
        }, 5000);
        assertEquals(1, Game.chapter);
        assertEquals(1, Game.step);
        assertEquals(Player.STARTED, MainCanvas.music.getState());
        assertEquals(0x734628, Phone.pixel(100, 290));
        assertEquals(0x3c78ff, Phone.pixel(48 - 5, 272 - 10));
        assertEquals(0xb43c3c, Phone.pixel(30, 6));
    }

    @Test
    public void walkingMovesTheHeroAndTheCameraFollows() throws Exception {
        // Walking from x 48 to about 400 must scroll cameraX past 200, while posY stays on the
        // ground at 272.
        walkTo(54, 400);
        assertTrue(((Integer) Phone.field(this.stage, "cameraX")).intValue() > 200);
        assertEquals(272, this.hero.posY);
    }

    @Test
    public void jumpHangThenDropOrClimb() throws Exception {
        freeze();
        // At x 246, key 2 leads to state 5. Key 8 then returns the hero to state 0 on the ground,
        // and the hero walks away and back to repeat the jump. A second key 2 while in state 5
        // gives state 6, and a smaller posY 200 ms later means the hero has risen.
        walkTo(54, 246);
        Phone.press(50);
        waitState(5);
        Phone.press(56);
        waitState(0);
        assertEquals(272, this.hero.posY);
        walkTo(52, 200);
        walkTo(54, 246);
        Phone.press(50);
        waitState(5);
        int hangY = this.hero.posY;
        Phone.press(50);
        assertEquals(6, this.hero.state);
        Phone.sleep(200);
        assertTrue(this.hero.posY < hangY);
    }

    @Test
    public void anObjectWallStopsTheHeroAndTurnsAJump() throws Exception {
        freeze();
        // Holding left for 400 ms leaves x at 42, so something stops the hero 6 px left of the
        // start. A jump then sets the stage's blocked flag, and a second key 2 gives state 11,
        // then state 3 with mode 1.
        Phone.hold(52);
        Phone.sleep(400);
        Phone.release(52);
        assertEquals(42, this.hero.posX);
        Phone.press(50);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return stage.blocked;
            }
        }, 2000);
        Phone.press(50);
        assertEquals(11, this.hero.state);
        waitState(3);
        assertEquals(1, this.hero.mode);
    }

    @Test
    public void dashAndSpinMoveTheHero() throws Exception {
        freeze();
        // Key 8 gives state 13 and carries the hero more than 40 px past the start; key 7 gives
        // state 12 and another 40 px or more.
        Phone.press(56);
        assertEquals(13, this.hero.state);
        waitState(0);
        assertTrue(this.hero.posX > 48 + 40);
        int x = this.hero.posX;
        Phone.press(55);
        assertEquals(12, this.hero.state);
        waitState(0);
        assertTrue(this.hero.posX > x + 40);
    }

    /**
     * Fights take longer than the moves above, so these waits allow 30 s.
     */
    private void waitFor(Phone.Check check) {
        Phone.waitFor(check, 30000);
    }

    @Test
    public void attacksComboCriticalNumbersAndKnockBack() throws Exception {
        // Fights on chapter 5 step 1. bases[3] is set to 125 before the first hit, which is then
        // expected to be critical.
        this.stage = Phone.enter(5, 1);
        this.hero = this.stage.hero;
        freeze();
        Assets.bases[3] = 125;
        final Sprite enemy = actor(1);
        // Stops 32 px left of the enemy so key 5 (state 2) connects. The enemy must take damage,
        // show a critical, lose hp and enter state 5 or 6; a second press makes comboStep 15.
        walkTo(54, enemy.posX - 32);
        Phone.press(53);
        assertEquals(2, this.hero.state);
        waitFor(new Phone.Check() {
            public boolean done() {
                return enemy.damage > 0;
            }
        });
        assertTrue(enemy.critical);
        assertTrue(enemy.hp < enemy.maxHp);
        assertTrue(enemy.state == 5 || enemy.state == 6);
        Phone.press(53);
        assertEquals(15, ((Byte) Phone.field(this.stage, "comboStep")).byteValue());
        waitFor(new Phone.Check() {
            public boolean done() {
                return enemy.state == 7;
            }
        });
        // Waits for the enemy to reach state 7, after which gold must be at least 44.
        assertTrue(StageScene.gold >= 44);
    }

    @Test
    public void specialAndSkillCostRage() throws Exception {
        // At rage 124, key 1 does not start state 25. The potion in slot 1, used with key # (35),
        // fills rage to 250. Key 1 then starts state 25 and costs 124, from 250 down to 126. At
        // 126, key 3 does not start state 24, but at 250 it does and lowers rage.
        StageScene.rage = 124;
        Phone.press(49);
        assertFalse(this.hero.state == 25);
        Assets.potionCounts[1] = 1;
        Phone.press(35);
        assertEquals(250, StageScene.rage);
        Phone.press(49);
        assertEquals(25, this.hero.state);
        waitState(0);
        assertEquals(126, StageScene.rage);
        Phone.press(51);
        assertFalse(this.hero.state == 24);
        StageScene.rage = 250;
        Phone.press(51);
        assertEquals(24, this.hero.state);
        waitState(0);
        assertTrue(StageScene.rage < 250);
    }

    @Test
    public void enemiesChaseAndHurtTheHero() throws Exception {
        // enemies wander until the hero comes within 112 pixels, and then may back off: the hero keeps close
        final Sprite enemy = actor(1);
        waitFor(new Phone.Check() {
            public boolean done() {
                // The walking happens inside the check itself: each 100 ms poll steps toward the
                // enemy or releases whatever Game.heldKey holds. The wait ends once life falls
                // below bases[0], the full value the pickup test restores.
                if (Math.abs(enemy.posX - hero.posX) > 64) {
                    Phone.hold(enemy.posX > hero.posX ? 54 : 52);
                } else {
                    Phone.release(Game.heldKey);
                }
                Phone.sleep(100);
                return StageScene.life < Assets.bases[0];
            }
        });
        assertTrue(this.hero.damage > 0);
    }

    @Test
    public void pickupsCountOrHealAtOnce() throws Exception {
        freeze();
        // Life starts at 10, and the hero walks to x 218 (8 * 16 + 90) over the pickups. Each
        // potion and item count becomes one, life returns to bases[0] and rage to 250, all without
        // a key press.
        StageScene.life = 10;
        walkTo(54, 8 * 16 + 90);
        assertEquals(1, Assets.potionCounts[0]);
        assertEquals(1, Assets.potionCounts[1]);
        assertEquals(1, Assets.itemCounts[0]);
        assertEquals(1, Assets.itemCounts[2]);
        assertEquals(Assets.bases[0], StageScene.life);
        assertEquals(250, StageScene.rage);
    }

    @Test
    public void potionsAndItemsTakeEffectAndNothingHappensWithNoneHeld() throws Exception {
        // With no items or potions held, key 0 and key * change nothing. One potion in slot 0 then
        // heals half of bases[0] at once: life 10 becomes 10 + bases[0] / 2, and the count drops
        // to 0.
        Phone.press(48);
        Phone.press(42);
        assertFalse(this.stage.stealth);
        assertFalse(this.stage.aiFrozen);
        assertEquals(0, this.stage.effectFrame);
        StageScene.life = 10;
        Assets.potionCounts[0] = 1;
        Phone.press(42);
        assertEquals(10 + Assets.bases[0] / 2, StageScene.life);
        assertEquals(0, Assets.potionCounts[0]);
        Assets.itemCounts[0] = 1;
        Assets.itemCounts[1] = 1;
        Assets.itemCounts[2] = 1;
        // With one item in each of slots 0, 1 and 2, successive key 0 presses use them in slot
        // order. The first sets stealth with effectFrame 37, the second aiFrozen, the third
        // doubleGold.
        Phone.press(48);
        assertTrue(this.stage.stealth);
        assertEquals(37, this.stage.effectFrame);
        Phone.press(48);
        assertTrue(this.stage.aiFrozen);
        Phone.press(48);
        assertTrue(Assets.doubleGold);
    }

    @Test
    public void eachChaptersBossFightsWithItsMissilesAndBar() throws Exception {
        for (int chapter = 1; chapter <= 6; chapter++) {
            // Every chapter uses step 3 except chapter 6, which uses step 4. bossHpMax must equal
            // levelTier(1, chapter) * 1000, and once bossPhase ends the bar's colour is checked.
            // From chapter 2 on, actor 2 must reach state 2.
            this.stage = Phone.enter(chapter, chapter == 6 ? 4 : 3);
            assertTrue(this.stage.bossStage);
            assertEquals(Assets.levelTier(1, chapter) * 1000, this.stage.bossHpMax);
            final StageScene boss = this.stage;
            waitFor(new Phone.Check() {
                public boolean done() {
                    return !boss.bossPhase;
                }
            });
            assertEquals(0xb43c3c, Phone.pixel(71, 31));
            if (chapter > 1) {
                final Sprite missile = actor(2);
                waitFor(new Phone.Check() {
                    public boolean done() {
                        return missile.state == 2;
                    }
                });
            }
            if (chapter == 5) {
                // In chapter 5 the hero walks right until hurt, and must still be on the ground at
                // y 272.
                Phone.hold(54);
                waitFor(new Phone.Check() {
                    public boolean done() {
                        return StageScene.life < Assets.bases[0];
                    }
                });
                Phone.release(54);
                assertEquals(272, boss.hero.posY);
            }
        }
    }

    @Test
    public void lightningInChapterThreeAndSparksInOneAndFour() throws Exception {
        // The setUp stage and chapter 4 have sparkData, while chapters 2 and 3 do not. Chapter 3
        // must get a lightning value in time, and a reflection error counts as not yet.
        assertNotNull(Phone.field(this.stage, "sparkData"));
        assertNull(Phone.field(Phone.enter(2, 1), "sparkData"));
        assertNotNull(Phone.field(Phone.enter(4, 1), "sparkData"));
        final StageScene storm = Phone.enter(3, 1);
        assertNull(Phone.field(storm, "sparkData"));
        waitFor(new Phone.Check() {
            public boolean done() {
                try {
                    return Phone.field(storm, "lightning") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void leftSoftKeyPausesAndResumes() throws Exception {
        // While paused, holding key 6 for 300 ms leaves x at 48. A second left soft key unpauses,
        // and walking works again.
        Phone.press(-6);
        assertTrue(Game.paused);
        Phone.hold(54);
        Phone.sleep(300);
        Phone.release(54);
        assertEquals(48, this.hero.posX);
        Phone.press(-6);
        assertFalse(Game.paused);
        walkTo(54, 100);
    }

    @Test
    public void aStatePastTheLastAnimationFreezesTheSprite() {
        Sprite sprite = new Sprite();
        // copyFrom builds a sprite from the hero. State animCount is one past the last animation
        // index, yet getBounds is still non-null and key 6 leaves posX at 48.
        sprite.copyFrom(this.hero, (byte) 17, (byte) 3);
        sprite.setState(sprite.animCount, -1, 0);
        assertNotNull(sprite.getBounds());
        sprite.onKey(54);
        assertEquals(48, sprite.posX);
    }
}

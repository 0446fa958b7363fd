/*
 * Runs one playable stage of a side-scrolling action game: it reads map and sprite data from
 * resource files, scales actor stats, steps the hero and enemy state machines, resolves attacks
 * and tile collisions, and draws the world, cut-in effects and HUD numbers. Static fields (life,
 * rage, gold, comboCount, the camera and map size) carry player totals and view state, while
 * arrays sized by loadMap hold per-actor timers indexed by actor slot. loadRoleImages allocates
 * roleImages, loadRoleData fills it and builds actorTemplates, and loadMap consumes those
 * templates into actors, so that order is required; loadTitleImages must run before loadMap when
 * the chapter changes, because it is skipped once loadedMap already equals the chapter. enterStage
 * then picks the hero and boss slots that initStage reads. Each frame, updateActors and
 * updateHitboxes advance timers and states, and paint moves the camera, draws, runs moveActor and
 * updateAttack for actors in the active window, and drives enemy AI.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScene {
    /**
     * Hero life shared across stages; enemy hits subtract from it in updateAttack, pickups restore
     * it, and moveActor starts the death state once it drops below 1.
     */
    public static int life;
    /**
     * Rage meter capped at 250: each hero hit outside special or skill adds 3, the special drains
     * 4 per frame up to its rageDrain limit, and the skill drains 5 per frame, unless slotCount is
     * 4.
     */
    public static int rage;
    /**
     * Gold total; each defeated enemy adds goldReward, and updateRewardTier derives
     * Game.rewardTier from it.
     */
    public static int gold;
    /**
     * Highest chain reached so far; comboText is rebuilt only when the live chain comboHits goes
     * past it.
     */
    public static int comboCount;
    public static int reserve;
    public static int pendingStage;
    public static StringBuffer comboText;
    /**
     * Cheapest of the four upgrade costs, used as the divisor step in updateRewardTier; initStage
     * reseeds it from costs[0] before updateMinCost lowers it.
     */
    private int minCost;
    /**
     * Gold paid per defeat: fixed from bossGold on boss stages, re-rolled between lowRange and
     * highRange on each normal kill.
     */
    protected int goldReward;
    /**
     * Lower and upper bounds of the normal-stage reward, one eighth below and above the base; a
     * base of 80 gives 70 to 90.
     */
    private int lowRange;
    private int highRange;
    /**
     * Three floating gold pop-ups; a slot with frame 0 is free and is claimed when an enemy dies.
     */
    private Indicator[] goldIndicators;
    /**
     * While true, paint skips all enemy AI; it is set for boss intro and defeat, by walkToExit,
     * and in updateHitboxes forces actor 1 into pose 2.
     */
    protected boolean bossPhase;
    protected boolean bossStage;
    /**
     * Set once the boss is beaten; it unlocks exit tiles on a boss stage and changes which actors
     * are moved and drawn.
     */
    protected boolean retreating;
    protected int bossHp;
    protected int bossHpMax;
    /**
     * Hero crawl speed captured in enterStage, restored to any actor after knockback raised its
     * crawlSpeed.
     */
    private byte defaultCrawlSpeed;
    private byte bossIndex;
    private byte bossCount;
    /**
     * Chapter the game returns to after chapter 6 ends; enterStage leaves it unchanged while in
     * chapter 6.
     */
    protected int currentLevel = 1;
    private TileMap tileMap;
    /**
     * Counts frames spent in airborne states; on landing more than 15 selects the heavy landing
     * state 57 instead of 8.
     */
    private int airTicks;
    /**
     * Stealth lasts 6000 ms from msgTime; while set, enemies deal no damage and the hero is drawn
     * flickering.
     */
    protected boolean stealth;
    protected long msgTime;
    private long lastEffectTime;
    private StringBuffer msgBuffer;
    /**
     * Slot of the last non-hero actor that overlaps the hero in updateHitboxes; 0 means none, so
     * slot 0 can never be reported.
     */
    protected byte touchedActor;
    /**
     * Start time of the last hero attack; a new attack within 2000 ms continues the combo in
     * startAttack.
     */
    private long lastHitTime;
    /**
     * Hero attack pose in the combo chain, 14 for the first swing up to 23 for the finisher; 0
     * while a special or skill runs.
     */
    private byte comboStep = 14;
    private boolean inSpecial;
    private boolean inSkill;
    private long lastAttackTime;
    private long lastAiTime;
    /**
     * Time of the last landed hero hit; paint clears the on-screen chain 3000 ms after it.
     */
    private long lastHitWindow;
    /**
     * Live hit chain, capped at 99999 in updateAttack and cleared by paint after 3000 ms without a
     * hit.
     */
    private int comboHits;
    /**
     * Per-actor timestamps, all sized to the actor count in loadMap and indexed by actor slot.
     */
    private long[] deathTimes;
    private long[] stunTimes;
    private long[] stunStarts;
    private long[] retreatStarts;
    private long[] skillTimes;
    private long[] aiTimers;
    private long[] aiChoiceTimes;
    private static Random random = new Random();
    /**
     * Glow frame for uncollected pickups, cycling 29 to 31.
     */
    private byte pickupFrame = 29;
    /**
     * Top-left world pixel of the 240 by 320 view; static so clampCamera and shakeScreen can
     * change it.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Visible tile rectangle as {firstCol, endCol, firstRow, endRow}, end exclusive; paint widens
     * it by 3 tiles after drawing the map.
     */
    private int[] viewBounds;
    /**
     * Tiles around the view, widened by 42 more, in which actors are moved, drawn and given AI;
     * updateActors and updateAttack reuse the rectangle from the previous paint.
     */
    private int[] activeBounds;
    /**
     * Tile window around one actor's box with a one-tile margin, rebuilt by each moveActor call.
     */
    private int[] tileBounds;
    /**
     * Per-actor AI choice re-rolled every 500 ms; in the town stage slot 8 is used as a frame
     * counter instead.
     */
    private byte[] actorStates;
    /**
     * True while a boss attack sequence places the summoned actors; during it the hero's hits are
     * ignored on boss stages.
     */
    private boolean bossAttacking;
    private long attackStart;
    protected Sprite hero;
    protected byte heroIndex;
    /**
     * Map size in 16-pixel tiles, read from the map file; every grid below is [row][col] of this
     * size.
     */
    public static byte mapWidth;
    public static byte mapHeight;
    private Animation[] tileObjects;
    private Sprite[] actorTemplates;
    private Sprite[] actors;
    private byte[][] tileData;
    private byte[][] objectIds;
    /**
     * After loadMap each non-zero cell holds actor slot plus one, so callers subtract 1 before
     * indexing actors.
     */
    private byte[][] actorIds;
    private byte[][] terrainData;
    /**
     * Chapter whose tile and title art is loaded; chapter 6 is stored as 1, and equal values skip
     * reloading art.
     */
    private int loadedMap;
    private int spinCounter;
    protected int effectX;
    protected int effectY;
    protected byte effectFrame;
    protected long effectTime;
    protected int riseTicks;
    /**
     * Set when an airborne hero is pushed by a side object; drawHints then shows the option arrow,
     * and applyAction clears it.
     */
    protected boolean blocked;
    private byte turnTicks;
    protected byte dashTicks;
    private byte landTicks;
    protected boolean aiFrozen;
    protected boolean transition;
    protected boolean hideMap;
    private long specialTime;
    private int savedFacing;
    /**
     * Number of 32-pixel columns in the special's ground wave, computed while drawing and reused
     * as the wave's hit width in updateAttack.
     */
    private int burstCount;
    /**
     * Rage drained so far by the current special; draining stops once it passes 121, so one
     * special costs at most 124.
     */
    private int rageDrain;
    /**
     * Special animation phase, advanced each 100 ms by paint; the special ends after phase 21.
     */
    private byte specialPhase;
    /**
     * Skill animation phase, advanced each 100 ms by drawSkillPose; the skill ends after phase 35.
     */
    private byte skillPhase;
    private boolean showBurst;
    private byte burstFrame = 14;
    private boolean showFlash;
    private byte flashFrame = 17;
    private boolean showFlare;
    private boolean showFlare2;
    private byte flareFrame = 0;
    /**
     * Counts calls to shakeScreen in the current shake.
     */
    private int shakeTicks;
    private boolean lightShake;
    private boolean heavyShake;
    /**
     * One array per lightning bolt holding the x offset of each 1-pixel row of the bolt.
     */
    private int[][] lightning;
    private boolean lightningOn;
    private byte lightningFrame;
    /**
     * Ten rows of ten spark values, shifted one row down each frame by drawSparks.
     */
    private int[][] sparkData;

    /**
     * Sets non-hero actor stats from the level tier and rebuilds the shop-derived values; it reads
     * heroIndex, bossStage and bossIndex, which enterStage sets.
     */
    protected final void initStage() {
        int tier = Assets.levelTier(MainCanvas.currentPage, Game.chapter);
        if (this.bossStage) {
            int count = this.actors.length;
            for (int i = 0; i - count < 0; i++) {
                if (i - this.heroIndex != 0) {
                    // Boss-stage actors: tier 3 gives 3000 hp, 30 attack and 30 defense.
                    this.actors[i].hp = this.actors[i].maxHp = tier * 1000;
                    this.actors[i].attack = tier * 10;
                    this.actors[i].defense = tier * 10;
                }
            }
            // Boss bar starts from the boss slot's hp after the loop has set it.
            this.bossHp = this.bossHpMax = this.actors[this.bossIndex].hp;
            this.goldReward = Assets.bossGold(tier);
        } else {
            int count = this.actors.length;
            for (int i = 0; i - count < 0; i++) {
                if (i - this.heroIndex != 0) {
                    // Normal actors: tier 2 gives 400 hp, 20 attack and defense 4 (tier shifted
                    // left by one).
                    this.actors[i].hp = this.actors[i].maxHp = tier * 200;
                    this.actors[i].attack = tier * 10;
                    this.actors[i].defense = tier << 1;
                }
            }
            this.goldReward = Assets.baseGold(tier);
            // Integer eighth of the base; a base below 8 gives no spread at all.
            this.lowRange = this.goldReward - this.goldReward / 8;
            this.highRange = this.goldReward + this.goldReward / 8;
        }
        for (byte i = 0; i - 4 < 0; i++) {
            // Costs are rebuilt for all four upgrades, bases only for the first three; bases[3] is
            // set in resetStats.
            Assets.costs[i] = Assets.levels[i] * 100;
            if (i - 3 != 0) {
                Assets.bases[i] = Assets.basePrices[i] + Assets.levels[i] * Assets.perLevel[i];
            }
        }
        for (byte i = 0; i - 3 < 0; i++) {
            // The first three lines end with one newline and the fourth with two.
            Assets.lineSuffixes[i] = new StringBuffer(String.valueOf(Assets.lineValues[i])).append("\n").toString();
        }
        Assets.lineSuffixes[3] = new StringBuffer(String.valueOf(Assets.lineValues[3])).append("\n\n").toString();
        // Seeds the minimum before updateMinCost, which can only lower it.
        this.minCost = Assets.costs[0];
        Assets.recalculate();
        // In the town step life and rage are refilled to their maximums.
        if (Game.step == 0) {
            life = Assets.bases[0];
            rage = 250;
        }
        this.updateMinCost();
        this.updateRewardTier();
        // In chapter 1 step 1, actors 9 to 11 get zero defense and hp built from the same
        // expression updateAttack uses for hero damage, so their toughness follows the hero's
        // upgrades rather than the tier.
        if (Game.chapter - 1 == 0 && Game.step - 1 == 0) {
            this.actors[9].defense = 0;
            this.actors[9].hp = this.actors[9].maxHp = Assets.damageRoll(Assets.bases[1] + Assets.timeScale * 20 + Assets.bonus + Assets.extras[1], 0) * 150 << 1;
            for (byte i = 10; i - 12 < 0; i++) {
                this.actors[i].defense = 0;
                this.actors[i].hp = this.actors[i].maxHp = Assets.damageRoll(Assets.bases[1] + Assets.timeScale * 20 + Assets.bonus + Assets.extras[1], 0) * 40 << 1;
            }
        }
    }

    /**
     * Puts every upgrade, inventory count and the combo record back to a new-game state.
     */
    protected static void resetStats() {
        for (byte i = 0; i - 4 < 0; i++) {
            Assets.levels[i] = 1;
            Assets.offsets[i] = 0;
        }
        for (byte i = 0; i - 3 < 0; i++) {
            Assets.extras[i] = 0;
        }
        // Index 3 is rebuilt here because initStage skips it.
        Assets.bases[3] = Assets.basePrices[3] + Assets.levels[3] * Assets.perLevel[3];
        Assets.timeScale = 1;
        comboCount = 0;
        gold = 0;
        for (byte i = 0; i - Assets.potionCounts.length < 0; i++) {
            Assets.potionCounts[i] = 0;
        }
        for (byte i = 0; i - Assets.itemCounts.length < 0; i++) {
            Assets.itemCounts[i] = 0;
        }
        for (byte i = 0; i - Assets.slots.length < 0; i++) {
            Assets.slots[i] = 0;
        }
        // A full slot count of 4 is the value that turns off rage drain for specials and skills.
        Assets.slotCount = (byte) Assets.slots.length;
    }

    /**
     * 找出四项花费中的最低金额
     */
    protected final void updateMinCost() {
        // Only lowers minCost, so its result depends on the value initStage seeded.
        for (byte i = 0; i - 4 < 0; i++) {
            this.minCost = Math.min(this.minCost, Assets.costs[i]);
        }
    }

    /**
     * 更新奖励等级并切换奖励时间
     */
    protected final void updateRewardTier() {
        // Costs below 5 would make the step zero and divide by zero, so the tier is left as it
        // was.
        if (this.minCost / 5 == 0) {
            return;
        }

        // With minCost 100 the step is 20 gold: 250 gold gives 12, capped at 5, which selects
        // rewardTime 200; 50 gold gives tier 2 and rewardTime 1000.
        Game.rewardTier = Math.min(gold / (this.minCost / 5), 5);
        if (Game.rewardTier - 5 == 0) {
            Game.rewardTime = 200;
            return;
        }
        Game.rewardTime = 1000;
    }

    /**
     * 三个金钱提示
     */
    public StageScene() {
        this.goldIndicators = null;
        // The three pop-ups are created once and reused by every stage.
        this.goldIndicators = new Indicator[3];
        for (byte i = 0; i - 3 < 0; i++) {
            this.goldIndicators[i] = new Indicator();
        }
    }

    /**
     * 进入关卡
     */
    protected final void enterStage() {
        // Map size in pixels (16 per tile); loadMap must already have filled tileData and the map
        // size.
        this.tileMap = new TileMap(mapWidth << 4, mapHeight << 4, this.tileData);
        this.bossPhase = false;
        this.retreating = false;
        Game.sceneCounter = 0;
        Game.fadeTimer = 0;
        Game.fadeState = 0;
        // Resets per-stage flags so a previous stage's boss defeat or interaction does not carry
        // over.
        this.touchedActor = 0;
        Game.fieldReady = true;
        Game.startTime = System.currentTimeMillis();
        Game.hudY = 106;
        Game.portraitIndex = Assets.portraits[Assets.portraitMap[Game.chapter]];
        // Chapter 6 keeps the earlier chapter in currentLevel so nextStage can return to it.
        if (Game.chapter - 6 != 0) {
            this.currentLevel = Game.chapter;
        }

        Game.groundY = 44;
        byte maxKind = 0;
        // The hero is the actor with the most animations; the strict comparison keeps the earliest
        // slot on ties. Actors with exactly 3 animations are shifted 8 px right.
        for (byte i = 0; i - this.actors.length < 0; i++) {
            if (this.actors[i].animCount - maxKind > 0) {
                maxKind = this.actors[i].animCount;
                this.heroIndex = i;
            }
            if (this.actors[i].animCount - 3 == 0) {
                this.actors[i].posX += 8;
            }
        }

        if (Game.step == 0) {
            // In the town step actors 1 to 6 are lifted 12 px; paint draws their labels 80 px
            // above them.
            for (byte i = 1; i - 7 < 0; i++) {
                this.actors[i].posY -= 12;
            }
        }

        this.hero = this.actors[this.heroIndex];
        this.hero.walkSpeed = 9;
        this.hero.riseSpeed = 6;
        // Falling speed is slower in town (6) than in stages (10).
        if (Game.step == 0) {
            this.hero.fallSpeed = 6;
        } else {
            this.hero.fallSpeed = 10;
        }

        // Captured before any knockback changes the hero's crawl speed.
        this.defaultCrawlSpeed = this.hero.crawlSpeed;
        this.resetComboFrames();
        this.inSkill = false;
        this.inSpecial = false;
        this.stealth = false;
        this.msgBuffer = new StringBuffer(10);
        comboText = new StringBuffer(10);
        comboText.setLength(0);
        // The chain text is rebuilt from the saved record with its fixed suffix.
        comboText.append(new StringBuffer(String.valueOf(comboCount)).append("\u8fde\u65a9").toString());
        // Three-digit potion counts need 8 px more room, so the counter moves left; otherwise it
        // returns to its normal x.
        if (Assets.potionCounts[0] - 99 > 0) {
            Game.lifePotionX = 130;
        } else if (Game.lifePotionX - 138 != 0) {
            Game.lifePotionX = 138;
        }

        if (Assets.potionCounts[1] - 99 > 0) {
            Game.ragePotionX = 185;
        } else if (Game.ragePotionX - 193 != 0) {
            Game.ragePotionX = 193;
        }

        // The hero faces mode 1 except in chapter/step pairs 2-1, 2-3, 3-2, 4-1, 4-3, 6-1 and 6-3,
        // where the facing from the map data stays.
        if ((Game.chapter - 2 != 0 || Game.step - 1 != 0) && (Game.chapter - 2 != 0 || Game.step - 3 != 0)
                && (Game.chapter - 3 != 0 || Game.step - 2 != 0) && (Game.chapter - 4 != 0 || Game.step - 1 != 0)
                && (Game.chapter - 4 != 0 || Game.step - 3 != 0) && (Game.chapter - 6 != 0 || Game.step - 1 != 0)
                && (Game.chapter - 6 != 0 || Game.step - 3 != 0)) {
            this.hero.mode = 1;
        }

        // The boss stage is step 3 of each chapter but step 4 of chapter 6; loadRoleData applies
        // the same test.
        if (Game.chapter - 6 == 0 && Game.step - 4 == 0 || Game.chapter - 6 != 0 && Game.step - 3 == 0) {
            this.bossPhase = true;
            Game.bossActive = true;
            this.bossStage = true;
            this.bossIndex = Assets.bossIndices[Game.chapter];
            // When the hero faces mode 0 the boss is set to mode 1.
            if (this.hero.mode == 0) {
                this.actors[this.bossIndex].mode = 1;
            }

            this.bossCount = Assets.bossCounts[Game.chapter];
            // Chapters 2, 3 and 6 start the boss in pose 1 and the rest in pose 0, the same split
            // updateActors uses for its idle pose.
            if (Game.chapter - 2 != 0 && Game.chapter - 3 != 0 && Game.chapter - 6 != 0) {
                this.actors[this.bossIndex].state = 0;
                this.actors[this.bossIndex].setState((byte) 0, -1, 0);
            } else {
                this.actors[this.bossIndex].state = 1;
                this.actors[this.bossIndex].setState((byte) 1, -1, 0);
            }

            // The hero starts a boss stage in state 1.
            this.hero.state = 1;
        } else {
            Game.bossActive = false;
            this.bossStage = false;
            this.bossCount = 0;
            this.bossHpMax = 0;
            this.bossHp = 0;
        }

        // Spark buffers exist only in chapters 1 and 4, the chapters paint calls drawSparks for.
        if (Game.chapter - 1 != 0 && Game.chapter - 4 != 0) {
            this.sparkData = null;
        } else {
            this.sparkData = new int[10][10];
        }

        if (Game.chapter - 3 != 0) {
            this.lightning = null;
        }

        MainCanvas.game.cursorX = MainCanvas.game.cursorY = 37;
        // Places the camera so the hero sits 96 px from the side it faces, the same target paint
        // follows: hero x 400 gives 304 facing mode 1 and 256 facing mode 0.
        if (this.hero.mode - 1 == 0) {
            cameraX = this.hero.posX - 96;
        } else {
            cameraX = this.hero.posX - 240 + 96;
        }

        // The hero sits 208 px down the 320 px view.
        cameraY = this.hero.posY - 160 - 48;
        clampCamera();
        // These bounds must exist before the first paint or moveActor call.
        this.viewBounds = new int[4];
        this.activeBounds = new int[4];
        this.tileBounds = new int[4];
        if (MainCanvas.musicOn) {
            this.loadStageMusic();
        }
    }

    /**
     * Chooses the town track for step 0, the boss track on boss stages and the stage track
     * otherwise, so bossStage must already be set.
     */
    protected final void loadStageMusic() {
        String path = "/mid/stage-1.mid";
        if (Game.step == 0) {
            path = "/mid/town.mid";
        } else if (this.bossStage) {
            path = "/mid/boss.mid";
        }

        MainCanvas.music = MainCanvas.soundManager.load(path);
    }

    protected final void updateActors() {
        // Stealth expiry is checked before the pause test, so it ends on schedule even while
        // paused.
        if (this.stealth && System.currentTimeMillis() - this.msgTime - 6000L > 0L) {
            this.stealth = false;
            this.msgBuffer.setLength(0);
        }

        if (Game.paused) {
            return;
        }

        // Airborne hero states count frames for the heavy-landing test in moveActor.
        switch (this.hero.state) {
            case 3:
            case 4:
            case 6:
            case 55:
            case 56:
                this.airTicks++;
                break;
            default:
                break;
        }

        switch (this.hero.state) {
            case 3:
                // Rising: actorAction plays action 105 and switches to state 56 after 9 frames;
                // state 6 does the same with action 100 and then state 55.
                this.actorAction((byte) 105, (byte) 56);
                break;
            case 4:
                this.applyAction(this.heroIndex, 101);
                break;
            case 5:
                this.hero.setState((byte) 5, -1, 0);
                break;
            case 6:
                this.actorAction((byte) 100, (byte) 55);
                break;
            case 7:
                // Death runs in three steps: death pose for the first second, pose 2 for the next,
                // then the restart prompt; setting removed makes the prompt open only once.
                if (System.currentTimeMillis() - this.deathTimes[this.heroIndex] - 1000L < 0L) {
                    this.hero.setState((byte) 7, -1, 1);
                    break;
                }
                if (System.currentTimeMillis() - this.deathTimes[this.heroIndex] - 2000L < 0L) {
                    this.hero.setState((byte) 2, -1, 1);
                    break;
                }
                if (!this.hero.removed) {
                    this.hero.removed = true;
                    Game.pendingAnim = 13;
                    MainCanvas.game.askToRestart();
                }
                break;
            case 8:
                // Landing holds pose 8 for 4 frames; heavy landing (state 57) for 7.
                this.playAnimFrames(3);
                break;
            case 9:
            case 10:
                this.hero.setState(this.hero.state, -1, 0);
                // Hit stun lasts 500 ms, then the walk and crawl speeds raised by knockback are
                // restored.
                if (System.currentTimeMillis() - this.stunTimes[this.heroIndex] - 500L > 0L) {
                    this.hero.state = 0;
                    this.hero.walkSpeed = 9;
                    this.hero.crawlSpeed = this.defaultCrawlSpeed;
                }
                break;
            case 11:
                this.hero.setState((byte) 11, -1, 0);
                // After 7 frames the facing flips and the hero continues as a rising jump (state
                // 3) with fresh counters.
                this.turnTicks++;
                if (this.turnTicks - 6 > 0) {
                    if (this.hero.mode == 0) {
                        this.hero.mode = 1;
                    } else {
                        this.hero.mode = 0;
                    }
                    this.hero.state = 3;
                    this.turnTicks = 0;
                    this.blocked = false;
                    this.hero.riseSpeed = 6;
                    this.hero.walkSpeed = 9;
                    this.riseTicks = 0;
                }
                break;
            case 12:
                // The spin moves at walk speed 11 for 11 frames, then returns to idle with normal
                // speeds.
                this.hero.walkSpeed = 11;
                this.spinCounter++;
                if (this.hero.mode == 0) {
                    this.applyAction(this.heroIndex, 106);
                } else {
                    this.applyAction(this.heroIndex, 107);
                }
                if (this.spinCounter - 10 > 0) {
                    this.hero.state = 0;
                    this.hero.riseSpeed = 6;
                    this.hero.walkSpeed = 9;
                    this.spinCounter = 0;
                }
                this.resetComboFrames();
                break;
            case 13:
                this.hero.setState((byte) 13, -1, 0);
                // The dash moves 5 px per frame directly for 11 frames, 55 px in all.
                this.dashTicks++;
                if (this.hero.mode == 0) {
                    this.hero.posX -= 5;
                } else {
                    this.hero.posX += 5;
                }
                if (this.dashTicks - 10 > 0) {
                    this.hero.state = 0;
                    this.hero.riseSpeed = 6;
                    this.hero.walkSpeed = 9;
                    this.dashTicks = 0;
                }
                break;
            case 55:
            case 56:
                // Walk speed falls by 1 per frame while falling from a jump, down to 5.
                this.hero.walkSpeed--;
                this.hero.walkSpeed = (byte) Math.max(this.hero.walkSpeed, 5);
                this.applyAction(this.heroIndex, 104);
                break;
            case 57:
                this.playAnimFrames(6);
                break;
            default:
                break;
        }

        int count = this.actors.length;
        for (int i = 0; i - count < 0; i++) {
            // Idle actors replay their idle pose each frame; only the chapter 2, 3 and 6 boss uses
            // pose 1, matching enterStage.
            if (this.actors[i].state == 0) {
                if (Game.chapter - 2 != 0 && Game.chapter - 3 != 0 && Game.chapter - 6 != 0 || !this.bossStage
                        || i - this.bossIndex != 0) {
                    this.actors[i].setState((byte) 0, -1, 0);
                } else {
                    this.actors[i].setState((byte) 1, -1, 0);
                }
            }
        }

        // Only actors inside activeBounds from the last paint are advanced; before the first paint
        // the bounds are all zero and nothing runs.
        for (int row = this.activeBounds[2], rowEnd = this.activeBounds[3]; row - rowEnd < 0; row++) {
            for (int col = this.activeBounds[0], colEnd = this.activeBounds[1]; col - colEnd < 0; col++) {
                if (this.actorIds[row][col] > 0 && this.actorIds[row][col] - 1 - this.heroIndex != 0) {
                    byte index = (byte) (this.actorIds[row][col] - 1);
                    switch (this.actors[index].state) {
                        case 4:
                            this.applyAction(index, 101);
                            break;
                        // Enemy stagger lasts 250 ms.
                        case 5:
                            this.actors[index].setState((byte) 5, -1, 0);
                            if (System.currentTimeMillis() - this.stunTimes[index] - 250L > 0L) {
                                this.actors[index].state = 0;
                                this.actors[index].crawlSpeed = this.defaultCrawlSpeed;
                            }
                            break;
                        case 6:
                            // An air-launched enemy starts falling (state 51) 350 ms after the
                            // launch.
                            if (System.currentTimeMillis() - this.stunStarts[index] - 350L > 0L) {
                                this.actors[index].state = 51;
                            }
                            break;
                        case 7:
                            // Collected pickups (2 animations) just hold pose 1.
                            if (this.actors[index].animCount - 2 == 0) {
                                this.actors[index].setState((byte) 1, -1, 1);
                                break;
                            }
                            this.actors[index].setState((byte) 7, -1, 0);
                            if (Game.chapter - 2 != 0 && Game.chapter - 3 != 0 && Game.chapter - 6 != 0 || !this.bossStage) {
                                // Ordinary dead enemies vanish 2 s after death.
                                if (System.currentTimeMillis() - this.deathTimes[index] - 2000L > 0L) {
                                    this.actors[index].removed = true;
                                    if (this.bossStage) {
                                        this.bossPhase = false;
                                    }
                                }
                                break;
                            }
                            // The chapter 2, 3 and 6 boss sinks 4 px per frame until its y reaches
                            // 470, then is removed.
                            this.bossPhase = false;
                            if (this.actors[index].posY - 320 - 150 < 0) {
                                this.actors[index].posY += 4;
                                break;
                            }
                            this.actors[index].removed = true;
                            break;
                        case 8:
                            this.actors[index].setState((byte) 8, -1, 0);
                            if (System.currentTimeMillis() - this.skillTimes[index] - 150L > 0L) {
                                this.actors[index].state = 0;
                                this.actors[index].crawlSpeed = this.defaultCrawlSpeed;
                            }
                            break;
                        case 51:
                            // Falling enemies hang in the air while a special is running.
                            if (!this.inSpecial) {
                                this.applyAction(index, 109);
                            }
                            break;
                        case 52:
                            this.applyAction(index, 110);
                            // A boss knocked up with no hp lowers the ground to 300 and stops AI.
                            if (this.bossStage && this.actors[index].hp - 1 < 0) {
                                Game.groundY = 300;
                                this.bossPhase = true;
                            }
                            // Knock-up lasts 80 ms before the falling state 53.
                            if (System.currentTimeMillis() - this.stunStarts[index] - 80L > 0L) {
                                this.actors[index].state = 53;
                            }
                            break;
                        case 53:
                            this.applyAction(index, 111);
                            break;
                        case 54:
                            this.actors[index].setState((byte) 7, -1, 0);
                            // A landed enemy with no hp is defeated here; switching it to state 7
                            // right away makes the gold be paid once.
                            if (this.actors[index].hp - 1 < 0) {
                                if (this.bossStage) {
                                    Game.stageClear = true;
                                    this.retreating = true;
                                    Game.fadeTimer = 100;
                                    Game.groundY = 44;
                                } else {
                                    // For example lowRange 70 and highRange 90 give any reward
                                    // from 70 to 90.
                                    this.goldReward = randomRange(this.lowRange, this.highRange);
                                }
                                if (Assets.doubleGold) {
                                    this.goldReward <<= 1;
                                }
                                gold += this.goldReward;
                                this.updateRewardTier();
                                byte slot = 0;
                                // Claims the first free pop-up; with all three busy the gold is
                                // still paid, with no pop-up.
                                while (slot - 3 < 0) {
                                    if (this.goldIndicators[slot].frame != 0) {
                                        slot++;
                                        continue;
                                    }
                                    this.goldIndicators[slot].originX = this.actors[index].posX;
                                    this.goldIndicators[slot].originY = this.actors[index].posY;
                                    this.goldIndicators[slot].frame = 1;
                                    this.goldIndicators[slot].lastFrameTime = System.currentTimeMillis();
                                    break;
                                }
                                this.actors[index].state = 7;
                                this.deathTimes[index] = System.currentTimeMillis();
                                break;
                            }
                            // A surviving enemy gets up into recovery 1000 ms after landing.
                            if (System.currentTimeMillis() - this.retreatStarts[index] - 1000L > 0L) {
                                this.actors[index].state = 8;
                                this.skillTimes[index] = System.currentTimeMillis();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Boss attack sequence: summoned actors are the slots below bossCount, placed at the boss
        // one at a time; while their delay has passed they are re-placed every frame until the
        // sequence ends.
        if (this.bossStage && this.bossAttacking && !this.inSpecial && !this.inSkill) {
            switch (Game.chapter) {
                case 1:
                    return;
                case 2:
                case 6:
                    // Chapters 2 and 6: one slot every 200 ms, 32 px apart on the boss's facing
                    // side; with bossCount 3 the slots appear at 0, 200 and 400 ms and the
                    // sequence ends after 400 ms.
                    for (byte i = 0; i - this.bossCount < 0; i++) {
                        if (System.currentTimeMillis() - this.attackStart - i * 200 > 0L) {
                            this.actors[this.bossIndex].setState((byte) 3, -1, 0);
                            this.actors[i].state = 2;
                            this.actors[i].setState((byte) 1, 0, 0);
                            this.actors[i].posY = this.actors[this.bossIndex].posY;
                            if (this.actors[this.bossIndex].mode == 0) {
                                this.actors[i].posX = this.actors[this.bossIndex].posX - i * 32;
                            } else {
                                this.actors[i].posX = this.actors[this.bossIndex].posX + i * 32;
                            }
                        }
                    }
                    if (System.currentTimeMillis() - this.attackStart - (this.bossCount - 1) * 200 > 0L) {
                        this.bossAttacking = false;
                        return;
                    }
                    break;
                case 3:
                    // Chapter 3 waits 1000 ms first, spaces slots 48 px apart starting 16 px out,
                    // and gives them the boss's facing.
                    for (byte i = 0; i - this.bossCount < 0; i++) {
                        if (System.currentTimeMillis() - this.attackStart - i * 200 - 1000L > 0L) {
                            this.actors[this.bossIndex].setState((byte) 3, -1, 0);
                            this.actors[i].state = 2;
                            this.actors[i].setState((byte) 1, this.actors[this.bossIndex].mode, 0);
                            this.actors[i].posY = this.actors[this.bossIndex].posY;
                            if (this.actors[this.bossIndex].mode == 0) {
                                this.actors[i].posX = this.actors[this.bossIndex].posX - i * 48 - 16;
                            } else {
                                this.actors[i].posX = this.actors[this.bossIndex].posX + i * 48 + 16;
                            }
                        }
                    }
                    if (System.currentTimeMillis() - this.attackStart - (this.bossCount - 1) * 200 - 1000L > 0L) {
                        this.bossAttacking = false;
                        return;
                    }
                    break;
                case 4:
                    // Chapter 4 places every slot at once 850 ms after the attack starts.
                    if (System.currentTimeMillis() - this.attackStart - 350L - 500L > 0L) {
                        for (byte i = 0; i - this.bossCount < 0; i++) {
                            this.actors[i].state = 2;
                            this.actors[i].setState((byte) 1, 0, 0);
                            this.actors[i].posY = this.actors[this.bossIndex].posY;
                            if (this.actors[this.bossIndex].mode == 0) {
                                this.actors[i].posX = this.actors[this.bossIndex].posX - i * 32;
                            } else {
                                this.actors[i].posX = this.actors[this.bossIndex].posX + i * 32;
                            }
                        }
                        this.bossAttacking = false;
                        return;
                    }
                    break;
                case 5:
                    // Chapter 5 waits 600 ms and places slots 16 px lower at boss x plus 16 minus
                    // 48 per slot, the same side whatever the facing.
                    for (byte i = 0; i - this.bossCount < 0; i++) {
                        if (System.currentTimeMillis() - this.attackStart - i * 200 - 600L > 0L) {
                            this.actors[this.bossIndex].setState((byte) 3, -1, 0);
                            this.actors[i].state = 2;
                            this.actors[i].setState((byte) 1, 0, 0);
                            this.actors[i].posY = this.actors[this.bossIndex].posY + 16;
                            this.actors[i].posX = this.actors[this.bossIndex].posX - i * 48 - 16 + 32;
                        }
                    }
                    if (System.currentTimeMillis() - this.attackStart - (this.bossCount - 1) * 200 - 600L > 0L) {
                        this.bossAttacking = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Town interaction check: marks the actor the hero overlaps for drawHints and sets poses to 1
     * for touched actors and 0 for the rest.
     */
    protected final void updateHitboxes() {
        if (Game.paused) {
            return;
        }

        if (this.bossPhase) {
            this.actors[1].setState((byte) 2, 1, 0);
        }

        // The hero's box is its position plus the sprite's bounds offset; bounds are {x offset, y
        // offset, width, height}.
        int left = this.hero.posX + this.hero.getBounds()[0];
        int top = this.hero.posY + this.hero.getBounds()[1];
        int width = this.hero.getBounds()[2];
        int height = this.hero.getBounds()[3];
        this.touchedActor = 0;
        if (this.hero.state - 4 == 0) {
            this.applyAction(this.heroIndex, 101);
        }

        int count = this.actors.length;
        for (int i = 0; i - count < 0; i++) {
            switch (this.actors[i].state) {
                case 0:
                    this.actors[i].setState((byte) 0, -1, 0);
                    break;
                default:
                    break;
            }

            if (i - this.heroIndex != 0) {
                if (overlaps(left, top, width, height, this.actors[i].posX + this.actors[i].getBounds()[0],
                        this.actors[i].posY + this.actors[i].getBounds()[1], this.actors[i].getBounds()[2],
                        this.actors[i].getBounds()[3])) {
                    this.actors[i].setState((byte) 1, -1, 0);
                    this.touchedActor = (byte) i;
                } else {
                    this.actors[i].setState((byte) 0, -1, 0);
                }
            }
        }
    }

    protected final void openGate() {
        // Actor 7 is switched to pose 2 facing 1.
        this.actors[7].setState((byte) 2, 1, 0);
    }

    protected final void startAttack(byte index, int facing) {
        this.actors[index].state = 2;
        if (index - this.heroIndex == 0) {
            this.hero.riseSpeed = 6;
            this.hero.walkSpeed = 9;
            // A new swing within 2000 ms of the last continues the chain (pose 14 after 14 becomes
            // 15, up to 23); later or after 23 it restarts at 14. Started at 0 ms, a press at 1500
            // ms gives 15, one at 2500 ms gives 14.
            if (this.comboStep - 23 < 0 && System.currentTimeMillis() - this.lastHitTime - 2000L < 0L) {
                this.hero.setState(++this.comboStep, facing, 0);
            } else {
                this.hero.setState((byte) 14, facing, 0);
                this.comboStep = 14;
            }

            this.lastHitTime = System.currentTimeMillis();
            return;
        }
        this.actors[index].setState((byte) 2, facing, 0);
    }

    protected final void startSpecial() {
        // Only flags are set here; paint advances the special phases and its hit checks.
        this.hero.state = 25;
        this.inSpecial = true;
        this.specialPhase = 0;
        this.specialTime = System.currentTimeMillis();
        this.stealth = false;
        // comboStep 0 keeps resetComboFrames and the finisher shake from matching during the
        // special.
        this.comboStep = 0;
        this.bossAttacking = false;
        this.rageDrain = 0;
    }

    protected final void startSkill() {
        // Facing is saved because drawSkillPose restores it when the skill ends.
        this.savedFacing = this.hero.mode;
        this.hero.state = 24;
        this.inSkill = true;
        this.skillPhase = 0;
        this.specialTime = System.currentTimeMillis();
        this.stealth = false;
        this.comboStep = 0;
        this.bossAttacking = false;
    }

    /**
     * 攻击判定
     */
    private void updateAttack(byte index, byte kind) {
        if (Game.paused) {
            return;
        }

        // Builds an attack rectangle by kind, then applies it: hero attacks damage enemies, any
        // other actor's attack damages the hero.
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        // Kind 1 is the special's ground wave during phases 9 to 20: burstCount 4 gives 128 px,
        // extended left when facing mode 0.
        if (kind - 1 == 0 && this.specialPhase - 9 >= 0 && this.specialPhase - 20 <= 0) {
            top = this.hero.posY - 78;
            height = 70;
            width = this.burstCount << 5;
            if (this.hero.mode == 0) {
                left = this.hero.posX - (this.burstCount << 5);
            } else {
                left = this.hero.posX;
            }
        } else if (kind - 2 == 0 && this.specialPhase - 10 >= 0 && this.specialPhase - 17 <= 0) {
            top = this.hero.posY - 90;
            height = 90;
            width = 120;
            if (this.hero.mode == 0) {
                left = this.hero.posX - 80;
            } else {
                left = this.hero.posX - 40;
            }
        } else if (kind - 3 == 0) {
            // Kind 3 covers parts of the view by skill phase (halves, quarters, a center strip, or
            // the whole screen); other phases leave zero size, which overlaps rejects.
            switch (this.skillPhase) {
                case 15:
                case 16:
                case 23:
                case 24:
                    left = cameraX;
                    top = cameraY + 106;
                    width = 239;
                    height = 106;
                    break;
                case 17:
                case 29:
                    left = cameraX;
                    top = cameraY;
                    width = 120;
                    height = 160;
                    break;
                case 18:
                case 30:
                    left = cameraX + 120 - 1;
                    top = cameraY + 160 - 1;
                    width = 120;
                    height = 160;
                    break;
                case 19:
                case 20:
                case 27:
                case 28:
                    left = cameraX + 80;
                    top = cameraY;
                    width = 80;
                    height = 319;
                    break;
                case 21:
                case 25:
                    left = cameraX + 120 - 1;
                    top = cameraY;
                    width = 120;
                    height = 160;
                    break;
                case 22:
                case 26:
                    left = cameraX;
                    top = cameraY + 160 - 1;
                    width = 120;
                    height = 160;
                    break;
                case 31:
                case 32:
                    left = cameraX;
                    top = cameraY;
                    width = 239;
                    height = 319;
                    break;
                default:
                    break;
            }
        } else {
            // The hitbox offset is for facing mode 0; for mode 1 it is mirrored about posX, so
            // offset 10 and width 20 cover +10..+30 facing 0 and -30..-10 facing 1.
            left = this.actors[index].posX + this.actors[index].getHitBox()[0];
            top = this.actors[index].posY + this.actors[index].getHitBox()[1];
            width = this.actors[index].getHitBox()[2];
            height = this.actors[index].getHitBox()[3];
            if (this.actors[index].mode - 1 == 0) {
                left += -(this.actors[index].getHitBox()[0] << 1) - width;
            }
        }

        if (index - this.heroIndex == 0) {
            // Hero hits land nowhere while a boss sequence runs, or within 3000 ms of a boss-stage
            // enemy landing unless a special or skill is running.
            if (this.bossStage && this.bossAttacking
                    || System.currentTimeMillis() - this.lastAiTime - 3000L < 0L && !this.inSpecial && !this.inSkill) {
                return;
            }

            for (int row = this.activeBounds[2], rowEnd = this.activeBounds[3]; row - rowEnd < 0; row++) {
                for (int col = this.activeBounds[0], colEnd = this.activeBounds[1]; col - colEnd < 0; col++) {
                    // Targets are combat actors (9 animations) that are not removed or dead, and
                    // on boss stages not in state 53.
                    if (this.actorIds[row][col] > 0 && this.actorIds[row][col] - 1 - this.heroIndex != 0
                            && this.actors[this.actorIds[row][col] - 1].animCount - 9 == 0
                            && !this.actors[this.actorIds[row][col] - 1].removed
                            && this.actors[this.actorIds[row][col] - 1].state - 7 != 0
                            && (!this.bossStage || this.actors[this.actorIds[row][col] - 1].state - 53 != 0)) {
                        byte target = (byte) (this.actorIds[row][col] - 1);
                        if (overlaps(left, top, width, height,
                                this.actors[target].posX + this.actors[target].getBounds()[0],
                                this.actors[target].posY + this.actors[target].getBounds()[1],
                                this.actors[target].getBounds()[2], this.actors[target].getBounds()[3])) {
                            this.comboHits++;
                            this.comboHits = Math.min(this.comboHits, 99999);
                            if (this.comboHits - comboCount > 0) {
                                comboCount = this.comboHits;
                                comboText.setLength(0);
                                comboText.append(new StringBuffer(String.valueOf(comboCount)).append("\u8fde\u65a9").toString());
                            }

                            this.lastHitWindow = System.currentTimeMillis();
                            // Damage is the roll of the hero's attack sum against the target's
                            // defense, doubled.
                            int damage = Assets.damageRoll(Assets.bases[1] + Assets.timeScale * 20 + Assets.bonus + Assets.extras[1],
                                    this.actors[target].defense) << 1;
                            // The skill always crits; otherwise a crit needs randomRange(1, 130 -
                            // bases[3]) below 20, so with bases[3] 30 values 1 to 19 of 100 crit,
                            // and skipFlag turns crits off.
                            if (this.hero.state - 24 != 0 && (randomRange(1, 130 - Assets.bases[3]) - 20 >= 0 || Game.skipFlag)) {
                                this.actors[target].critical = false;
                            } else {
                                damage <<= 1;
                                this.actors[target].critical = true;
                            }

                            this.actors[target].damageStep = 0;
                            this.actors[target].damage = damage;
                            this.actors[target].damageTime = System.currentTimeMillis();
                            // With skipFlag set, skill phase 31 kills outright.
                            if (Game.skipFlag && this.inSkill && this.skillPhase - 31 == 0) {
                                this.actors[target].hp = 0;
                            } else {
                                this.actors[target].hp -= damage;
                            }

                            // Each hit outside special or skill adds 3 rage, up to 250.
                            if (!this.inSpecial && !this.inSkill) {
                                if (rage - 250 < 0) {
                                    rage += 3;
                                }
                                rage = Math.min(rage, 250);
                            }

                            // On boss stages the bar follows the last target hit, and any hit
                            // cancels the boss sequence.
                            if (this.bossStage) {
                                this.bossHp = this.actors[target].hp;
                                this.bossAttacking = false;
                            }

                            // A hit spark starts at frame 19 or 24 only when the previous one has
                            // finished.
                            if (this.actors[target].hitEffectTick == 0) {
                                this.actors[target].hitEffectTime = System.currentTimeMillis();
                                this.actors[target].hitEffectTick = 1;
                                if (randomRange(0, 1) == 0) {
                                    this.actors[target].hitEffectFrame = 19;
                                } else {
                                    this.actors[target].hitEffectFrame = 24;
                                }
                            }

                            if (this.actors[target].strikeEffectTick == 0) {
                                this.actors[target].strikeEffectTime = System.currentTimeMillis();
                                this.actors[target].strikeEffectTick = 1;
                                // Skill hits pick one of five strike effects; combo steps 15, 17
                                // and 21 use frame 9 for 4 frames; the special and finishers 18
                                // and 23 use frame 13 for 6 frames; other hits pick one of three
                                // 3-frame starts.
                                if (this.hero.state - 24 == 0) {
                                    switch (randomRange(1, 5)) {
                                        case 1:
                                            this.actors[target].strikeEffectFrame = 0;
                                            this.actors[target].strikeEffectLength = 3;
                                            break;
                                        case 2:
                                            this.actors[target].strikeEffectFrame = 3;
                                            this.actors[target].strikeEffectLength = 3;
                                            break;
                                        case 3:
                                            this.actors[target].strikeEffectFrame = 6;
                                            this.actors[target].strikeEffectLength = 3;
                                            break;
                                        case 4:
                                            this.actors[target].strikeEffectFrame = 9;
                                            this.actors[target].strikeEffectLength = 4;
                                            break;
                                        case 5:
                                            this.actors[target].strikeEffectFrame = 13;
                                            this.actors[target].strikeEffectLength = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.hero.state - 2 == 0 && (this.comboStep - 15 == 0 || this.comboStep - 17 == 0
                                        || this.comboStep - 21 == 0)) {
                                    this.actors[target].strikeEffectFrame = 9;
                                    this.actors[target].strikeEffectLength = 4;
                                } else if (this.hero.state - 25 != 0 && (this.hero.state - 2 != 0
                                        || this.comboStep - 18 != 0 && this.comboStep - 23 != 0)) {
                                    this.actors[target].strikeEffectLength = 3;
                                    switch (randomRange(1, 3)) {
                                        case 1:
                                            this.actors[target].strikeEffectFrame = 0;
                                            break;
                                        case 2:
                                            this.actors[target].strikeEffectFrame = 3;
                                            break;
                                        case 3:
                                            this.actors[target].strikeEffectFrame = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    this.actors[target].strikeEffectFrame = 13;
                                    this.actors[target].strikeEffectLength = 6;
                                }
                            }

                            // A live target reacts unless the finisher 23 is past frame 4; a
                            // target with no hp (or hit late by the finisher) is knocked up below
                            // instead.
                            if (this.actors[target].hp - 1 >= 0 && (this.hero.state - 2 != 0 || this.comboStep - 23 != 0
                                    || this.hero.animations[23].frameIndex - 4 <= 0)) {
                                // Launch for combo steps 17, 18 and 21, skill phases 31 to 32, or
                                // a target already airborne, except the boss of chapters 2, 5 and
                                // 6.
                                if ((Game.chapter - 2 != 0 && Game.chapter - 5 != 0 && Game.chapter - 6 != 0 || !this.bossStage)
                                        && (this.hero.state - 2 == 0 && this.comboStep - 17 == 0 || this.comboStep - 18 == 0
                                        || this.comboStep - 21 == 0
                                        || this.hero.state - 24 == 0 && this.skillPhase - 31 >= 0 && this.skillPhase - 32 <= 0
                                        || this.actors[target].state - 6 == 0 || this.actors[target].state - 51 == 0)) {
                                    this.actors[target].state = 6;
                                    this.stunStarts[target] = System.currentTimeMillis();
                                    // Launch action 108 runs only when the target's y is more than
                                    // 4 px past the hero's y plus its box top offset.
                                    if (this.actors[target].posY - this.hero.posY - this.hero.getBounds()[1] - 4 > 0) {
                                        this.applyAction(target, 108);
                                    }
                                } else if (this.actors[target].state - 54 != 0 && this.actors[target].state - 8 != 0
                                        && this.actors[target].state - 52 != 0 && this.actors[target].state - 53 != 0) {
                                    // Otherwise a stagger, unless the target is landing,
                                    // recovering or knocked up; it turns toward the hero and may
                                    // slide with crawl speed 8 through action 102 or 103.
                                    this.actors[target].state = 5;
                                    this.stunTimes[target] = System.currentTimeMillis();
                                    if (Game.chapter - 5 != 0 || Game.step - 3 != 0) {
                                        if (this.hero.posX - this.actors[target].posX > 0) {
                                            this.actors[target].mode = 1;
                                            if (this.actors[target].posX - this.hero.posX + this.hero.getBounds()[0] - 16 > 0) {
                                                this.actors[target].crawlSpeed = 8;
                                                this.applyAction(target, 102);
                                            }
                                        } else {
                                            this.actors[target].mode = 0;
                                            if (this.actors[target].posX - this.hero.posX + this.hero.getBounds()[2] + 16 < 0) {
                                                this.actors[target].crawlSpeed = 8;
                                                this.applyAction(target, 103);
                                            }
                                        }
                                    }
                                }
                            } else if (Game.chapter - 5 == 0 && Game.step - 3 == 0) {
                                if (this.actors[target].hp - 1 < 0) {
                                    this.actors[target].state = 7;
                                    this.bossPhase = true;
                                    Game.stageClear = true;
                                    this.retreating = true;
                                    Game.fadeTimer = 100;
                                }
                            } else {
                                // Knock-up: the target flies with crawl speed 8 and falls 80 ms
                                // later.
                                this.actors[target].crawlSpeed = 8;
                                this.actors[target].state = 52;
                                this.stunStarts[target] = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
            return;
        }

        // Enemy hits need no stealth and 2000 ms since the last hit on the hero, plus overlap;
        // they land while the hero is not stunned, dashing, spinning, dead or in skill or special,
        // except that 3-animation actors also hit a spinning hero.
        if (!this.stealth && System.currentTimeMillis() - this.lastAttackTime - 2000L > 0L
                && (this.actors[index].animCount - 3 == 0 && this.hero.state - 12 == 0
                || this.hero.state - 9 != 0 && this.hero.state - 10 != 0 && this.hero.state - 5 != 0
                && this.hero.state - 13 != 0 && this.hero.state - 12 != 0 && this.hero.state - 7 != 0
                && this.hero.state - 24 != 0 && this.hero.state - 25 != 0)
                && overlaps(left, top, width, height, this.hero.posX + this.hero.getBounds()[0],
                this.hero.posY + this.hero.getBounds()[1], this.hero.getBounds()[2], this.hero.getBounds()[3])) {
            this.resetComboFrames();
            int damage;
            // The roll of the attacker's attack against the hero's defense sum, doubled; life may
            // go negative and moveActor detects death.
            this.hero.damage = damage = Assets.damageRoll(this.actors[index].attack, Assets.bases[2] + Assets.bonusB + Assets.extras[2]) << 1;
            this.hero.damageTime = System.currentTimeMillis();
            life -= damage;
            this.lastAttackTime = System.currentTimeMillis();
            if (this.bossStage) {
                // Boss-stage knockback is much faster (30) than normal (8).
                this.hero.crawlSpeed = 30;
            } else {
                this.hero.crawlSpeed = 8;
            }

            this.stunTimes[this.heroIndex] = System.currentTimeMillis();
            // State 10 when hero and attacker face different ways, 9 when they face the same way.
            if (this.hero.mode - this.actors[index].mode != 0) {
                this.hero.state = 10;
            } else {
                this.hero.state = 9;
            }

            // The knockback action depends on which side the attacker stands.
            if (this.actors[index].posX - this.hero.posX > 0) {
                this.applyAction(this.heroIndex, 112);
            } else {
                this.applyAction(this.heroIndex, 113);
            }

            // If the knockback move left the hero in a jump, rising or turning state, it is
            // switched to falling.
            if (this.hero.state - 3 == 0 || this.hero.state - 56 == 0 || this.hero.state - 4 == 0 || this.hero.state - 6 == 0
                    || this.hero.state - 55 == 0 || this.hero.state - 11 == 0) {
                this.hero.state = 4;
            }
        }
    }

    /**
     * 随机数生成
     */
    public static int randomRange(int min, int max) {
        // Inclusive range, needs max not below min: for 70 and 90 the remainder is -20..20, its
        // absolute value 0..20, giving 70..90.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    /**
     * Touching edges count as overlap; a box with zero or negative width or height never overlaps.
     */
    private static boolean overlaps(int left1, int top1, int width1, int height1, int left2, int top2, int width2, int height2) {
        if (width1 > 0 && height1 > 0 && width2 > 0 && height2 > 0) {
            if (top2 + height2 - top1 >= 0 && top1 + height1 - top2 >= 0 && left2 + width2 - left1 >= 0
                    && left1 + width1 - left2 >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void moveActor(byte index) {
        if (Game.paused) {
            return;
        }

        int left = this.actors[index].posX + this.actors[index].getBounds()[0];
        int top = this.actors[index].posY + this.actors[index].getBounds()[1];
        int width = this.actors[index].getBounds()[2];
        int height = this.actors[index].getBounds()[3];
        // A box at x 100 with width 20 gives columns 5 to 8; the margin of 1 in clampBounds keeps
        // column and row indexes read from these bounds inside the grid.
        this.tileBounds[0] = left / 16 - 1;
        this.tileBounds[1] = (left + width) / 16 + 1;
        this.tileBounds[2] = top / 16 - 1;
        this.tileBounds[3] = (top + height) / 16 + 1;
        clampBounds(this.tileBounds, (byte) 1);
        if (index - this.heroIndex == 0 && Game.step != 0) {
            // In stages, a jumping or rising hero whose leading column holds a negative terrain
            // tile with an empty tile beyond switches to state 5 and snaps beside that tile.
            if (this.hero.state - 6 == 0 || this.hero.state - 55 == 0 || this.hero.state - 3 == 0 || this.hero.state - 56 == 0) {
                for (int row = this.tileBounds[2], rowEnd = this.tileBounds[3]; row - rowEnd < 0; row++) {
                    if (this.hero.mode == 0) {
                        int col = this.tileBounds[0] + 1;
                        int next = Math.min(col + 1, mapWidth - 1);
                        if (this.terrainData[row][col] < 0 && this.terrainData[row][next] == 0) {
                            this.hero.state = 5;
                            this.hero.setState((byte) 5, 0, 0);
                            this.hero.posX = (col << 4) + 16 + width + this.hero.getBounds()[0];
                            this.hero.posY = (row << 4) + height + this.hero.getBounds()[1] + 1;
                            this.airTicks = 0;
                            this.riseTicks = 0;
                            this.blocked = false;
                        }
                    } else {
                        int col = this.tileBounds[1] - 1;
                        int previous = Math.max(col - 1, 0);
                        if (this.terrainData[row][col] < 0 && this.terrainData[row][previous] == 0) {
                            this.hero.state = 5;
                            this.hero.setState((byte) 5, 1, 0);
                            this.hero.posX = (col << 4) - width - this.hero.getBounds()[0] - 1;
                            this.hero.posY = (row << 4) + height + this.hero.getBounds()[1] + 1;
                            this.airTicks = 0;
                            this.riseTicks = 0;
                            this.blocked = false;
                        }
                    }
                }
            } else if (!this.transition && (!this.bossStage || this.retreating)
                    && this.terrainData[this.hero.posY / 16][this.hero.posX / 16] + 100 <= 0
                    && this.terrainData[this.hero.posY / 16][this.hero.posX / 16] + 122 >= 0) {
                this.hero.state = 0;
                this.hero.setState((byte) 0, -1, 0);
                this.nextStage();
                return;
            }
        }

        // Both floor tiles under the box are empty: enemies at a negative-terrain edge turn round
        // and are pushed back, otherwise grounded actors start falling (hero state 4, enemies 51).
        if (this.terrainData[this.tileBounds[3]][this.tileBounds[0] + 1] == 0
                && this.terrainData[this.tileBounds[3]][this.tileBounds[1] - 1] == 0) {
            if (index - this.heroIndex != 0 && this.terrainData[this.tileBounds[3]][this.tileBounds[0]] < 0) {
                this.actors[index].mode = 0;
                this.actors[index].posX = (this.tileBounds[0] + 1 << 4) + width + this.actors[index].getBounds()[0] + 2;
            } else if (index - this.heroIndex != 0 && this.terrainData[this.tileBounds[3]][this.tileBounds[1]] < 0) {
                this.actors[index].mode = 1;
                this.actors[index].posX = (this.tileBounds[1] << 4) - width - this.actors[index].getBounds()[0] - 1;
            } else if (this.actors[index].state - 6 != 0 && this.actors[index].state - 55 != 0
                    && this.actors[index].state - 3 != 0 && this.actors[index].state - 56 != 0
                    && this.actors[index].state - 11 != 0 && this.actors[index].state - 5 != 0
                    && this.actors[index].state - 52 != 0 && this.actors[index].state - 53 != 0) {
                if (index - this.heroIndex == 0) {
                    this.actors[index].state = 4;
                } else {
                    this.actors[index].state = 51;
                }
            }
        } else if (this.actors[index].state - 55 != 0 && this.actors[index].state - 56 != 0
                && this.actors[index].state - 4 != 0 && this.actors[index].state - 51 != 0
                && this.actors[index].state - 53 != 0) {
            // Floor under a non-falling actor: stunned actors are snapped onto it, and a stunned
            // hero with no life starts dying.
            if (this.actors[index].state - 9 == 0 || this.actors[index].state - 10 == 0) {
                this.actors[index].posY = (this.tileBounds[3] << 4) - height - this.actors[index].getBounds()[1] - 1;
                if (index - this.heroIndex == 0 && this.hero.state - 7 != 0 && life - 1 < 0) {
                    this.resetComboFrames();
                    this.hero.state = 7;
                    this.deathTimes[this.heroIndex] = System.currentTimeMillis();
                }
            }
        } else {
            // A falling actor lands on the row below its box.
            this.actors[index].posY = (this.tileBounds[3] << 4) - height - this.actors[index].getBounds()[1] - 1;
            if (index - this.heroIndex == 0) {
                if (!this.transition && (!this.bossStage || this.retreating)
                        && this.terrainData[this.hero.posY / 16][this.hero.posX / 16] + 100 <= 0
                        && this.terrainData[this.hero.posY / 16][this.hero.posX / 16] + 122 >= 0) {
                    this.hero.state = 0;
                    this.hero.setState((byte) 0, -1, 0);
                    this.nextStage();
                    return;
                }

                // Landing with no life starts the death; otherwise more than 15 airborne frames
                // gives the heavy landing.
                if (this.hero.state - 7 != 0 && life - 1 < 0) {
                    this.resetComboFrames();
                    this.hero.state = 7;
                    this.deathTimes[this.heroIndex] = System.currentTimeMillis();
                } else {
                    if (this.airTicks - 15 > 0) {
                        this.hero.state = 57;
                    } else {
                        this.hero.state = 8;
                    }

                    this.airTicks = 0;
                    this.riseTicks = 0;
                    this.spinCounter = 0;
                    this.blocked = false;
                }
            } else {
                // A landing enemy goes to state 54; on boss stages its landing time also starts
                // the 3000 ms window in which hero hits do nothing.
                this.actors[index].state = 54;
                this.retreatStarts[index] = System.currentTimeMillis();
                if (this.bossStage) {
                    this.lastAiTime = System.currentTimeMillis();
                }
            }
        }

        // Wall scan starts two rows below the window top, skipping the margin row and the top row
        // of the box.
        for (int row = this.tileBounds[2] + 2, rowEnd = this.tileBounds[3]; row - rowEnd < 0; row++) {
            for (int col = this.tileBounds[0], colEnd = this.tileBounds[1] + 1; col - colEnd < 0; col++) {
                if (this.terrainData[row][col] != 0) {
                    int tileX = col << 4;
                    if (overlaps(left, top, width, height, tileX, row << 4, 16, 16)) {
                        // An actor in the tile's left half is pushed left of it, otherwise to its
                        // right.
                        if (this.actors[index].posX - tileX - 8 <= 0) {
                            this.actors[index].posX = tileX - width - this.actors[index].getBounds()[0] - 1;
                        } else if (this.actors[index].posX - tileX - 8 >= 0) {
                            this.actors[index].posX = tileX + 16 + width + this.actors[index].getBounds()[0] + 2;
                        }
                    }
                }

                if (this.objectIds[row][col] != 0) {
                    int tileX = col << 4;
                    int tileY = row << 4;
                    byte type = this.tileObjects[this.objectIds[row][col] - 1].getCurrentType();
                    if (overlaps(left, top, width, height, tileX, tileY, 16, 16)) {
                        switch (type) {
                            // Object type 1 is solid: from below it pushes the actor down,
                            // otherwise sideways.
                            case 1:
                                if (this.actors[index].posY - tileY - 16 > 0) {
                                    this.actors[index].posY = tileY + height + 2;
                                    break;
                                }
                                if (this.actors[index].posX - tileX - 8 <= 0) {
                                    this.actors[index].posX = tileX - width - this.actors[index].getBounds()[0] - 1;
                                    break;
                                }
                                if (this.actors[index].posX - tileX - 8 >= 0) {
                                    this.actors[index].posX = tileX + 16 + width + this.actors[index].getBounds()[0] + 2;
                                }
                                break;
                            case 2:
                                // Types 2 and 3 push left or right and turn enemies away; an
                                // airborne hero is marked blocked with normal speeds.
                                this.actors[index].posX = tileX - width - this.actors[index].getBounds()[0] - 1;
                                if (index - this.heroIndex != 0) {
                                    this.actors[index].mode = 0;
                                    break;
                                }
                                if (this.hero.state - 6 != 0 && this.hero.state - 3 != 0 && this.hero.state - 55 != 0
                                        && this.hero.state - 56 != 0) {
                                    break;
                                }
                                this.blocked = true;
                                this.hero.riseSpeed = 6;
                                this.hero.walkSpeed = 9;
                                break;
                            case 3:
                                this.actors[index].posX = tileX + 16 + width + this.actors[index].getBounds()[0] + 2;
                                if (index - this.heroIndex != 0) {
                                    this.actors[index].mode = 1;
                                    break;
                                }
                                if (this.hero.state - 6 != 0 && this.hero.state - 3 != 0 && this.hero.state - 55 != 0
                                        && this.hero.state - 56 != 0) {
                                    break;
                                }
                                this.blocked = true;
                                this.hero.riseSpeed = 6;
                                this.hero.walkSpeed = 9;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // In town the walkable x range is 64 to 752, the same limits drawHints uses for its
        // arrows; elsewhere 16 px from each map edge.
        if (Game.step == 0 && !this.bossPhase) {
            this.actors[index].posX = Math.max(this.actors[index].posX, 64);
            this.actors[index].posX = Math.min(this.actors[index].posX, 752);
        } else {
            this.actors[index].posX = Math.max(this.actors[index].posX, 16);
            this.actors[index].posX = Math.min(this.actors[index].posX, (mapWidth << 4) - 16);
        }

        // Keeps the whole box below the top of the map.
        this.actors[index].posY = Math.max(this.actors[index].posY, this.actors[index].getBounds()[3] + 16);
    }

    /**
     * 将边界限制在地图范围内
     */
    private static void clampBounds(int[] bounds, byte margin) {
        // The margin keeps ends used as indexes valid (1) or allows them as exclusive loop ends
        // (0).
        bounds[0] = Math.max(0, bounds[0]);
        bounds[1] = Math.min(mapWidth - margin, bounds[1]);
        bounds[2] = Math.max(0, bounds[2]);
        bounds[3] = Math.min(mapHeight - margin, bounds[3]);
    }

    protected final void paint(Graphics graphics) {
        int heroX = this.hero.posX;
        int heroY = this.hero.posY;
        int facing = this.hero.mode;
        // The camera eases toward the hero at 12 px per frame and snaps when within 12; facing 1
        // with hero at 400 and camera at 250 moves the camera to 262.
        if (facing - 1 == 0) {
            if (cameraX + 96 - heroX - 12 > 0) {
                cameraX -= 12;
            } else if (cameraX + 96 - heroX + 12 < 0) {
                cameraX += 12;
            } else {
                cameraX = heroX - 96;
            }
        } else if (cameraX + 240 - 96 - heroX - 12 > 0) {
            cameraX -= 12;
        } else if (cameraX + 240 - 96 - heroX + 12 < 0) {
            cameraX += 12;
        } else {
            cameraX = heroX - 240 + 96;
        }

        // Vertical target keeps the hero 208 px down the view.
        if (cameraY + 160 + 48 - heroY - 12 > 0) {
            cameraY -= 12;
        } else if (cameraY + 160 + 48 - heroY + 12 < 0) {
            cameraY += 12;
        } else {
            cameraY = heroY - 160 - 48;
        }

        // The finisher past frame 2 triggers the heavy shake.
        if (this.comboStep - 23 == 0 && this.hero.animations[23].frameIndex - 2 > 0) {
            this.heavyShake = true;
        }

        // Shaking happens before clampCamera so it never shows space outside the map.
        if (this.lightShake) {
            this.shakeScreen(3, 2);
        } else if (this.heavyShake) {
            this.shakeScreen(5, 3);
        }

        clampCamera();
        // The view is 15 columns plus one partial.
        this.viewBounds[0] = cameraX / 16;
        this.viewBounds[1] = (cameraX + 240) / 16 + 1;
        this.viewBounds[2] = cameraY / 16;
        this.viewBounds[3] = (cameraY + 320) / 16 + 1;
        clampBounds(this.viewBounds, (byte) 0);
        if (!this.hideMap) {
            this.tileMap.draw(graphics, cameraX, cameraY);
        }

        // Widened so objects near the edges are still drawn.
        this.viewBounds[0] -= 3;
        this.viewBounds[1] += 3;
        this.viewBounds[2] -= 3;
        this.viewBounds[3] += 3;
        clampBounds(this.viewBounds, (byte) 0);
        for (int row = this.viewBounds[2], rowEnd = this.viewBounds[3]; row - rowEnd < 0; row++) {
            for (int col = this.viewBounds[0], colEnd = this.viewBounds[1]; col - colEnd < 0; col++) {
                if (this.objectIds[row][col] != 0 && !this.hideMap) {
                    this.tileObjects[this.objectIds[row][col] - 1].draw(graphics, (col << 4) - cameraX, (row << 4) - cameraY);
                }
            }
        }

        // 第三章的闪电效果
        if (Game.chapter - 3 == 0 && !this.hideMap) {
            // About one frame in 11 creates 1 to 3 bolts, each a random walk of 60 to 119 rows
            // starting at x 0 to 239 and stepping +1 or -2.
            if (randomRange(0, 10) == 0) {
                int boltCount = Math.abs(random.nextInt()) % 3 + 1;
                this.lightning = new int[boltCount][];
                for (byte i = 0; i - boltCount < 0; i++) {
                    int length = Math.abs(random.nextInt()) % 60 + 60;
                    this.lightning[i] = new int[length];
                    this.lightning[i][0] = Math.abs(random.nextInt()) % 240;
                    for (int j = 1; j - length < 0; j++) {
                        this.lightning[i][j] = this.lightning[i][j - 1] + (random.nextInt() > 0 ? 1 : -2);
                    }
                }
                this.lightningOn = true;
            }

            if (this.lightningOn) {
                this.lightningFrame++;
                // Bolts appear only on the eighth and ninth frames after creation and are cleared
                // after the ninth.
                if (this.lightningFrame - 8 == 0 || this.lightningFrame - 9 == 0) {
                    graphics.setClip(0, 0, 240, 320);
                    short red = 0;
                    short step = 4;
                    for (byte i = 0; i - this.lightning.length < 0; i++) {
                        // Each segment joins two rows, so the last index is skipped; red ramps by
                        // 4 and bounces between 0 and 255 with green and blue at full.
                        for (short j = 0; j - this.lightning[i].length + 1 < 0; j++) {
                            if ((red += step) - 255 > 0) {
                                red = 255;
                                step = (short) -step;
                            } else if (red < 0) {
                                red = 0;
                                step = (short) -step;
                            }
                            graphics.setColor(red, 255, 255);
                            graphics.drawLine(this.lightning[i][j], j + 5, this.lightning[i][j + 1], j + 6);
                        }
                    }
                }

                if (this.lightningFrame - 9 > 0) {
                    this.lightningOn = false;
                    this.lightning = null;
                    this.lightningFrame = 0;
                }
            }
        }

        // In chapter 5 step 3 the boss and actors 9 to 18 are drawn here; the active-window loop
        // skips them with the same test.
        if (Game.chapter - 5 == 0 && Game.step - 3 == 0) {
            this.actors[this.bossIndex].draw(graphics, cameraX, cameraY);
            for (byte i = 9; i - 18 <= 0; i++) {
                this.actors[i].draw(graphics, cameraX, cameraY);
            }
        }

        // Here the hero is drawn before enemies; in town and in states 54, 7 and 24 it is drawn
        // after them further down.
        if (Game.step != 0 && this.hero.state - 54 != 0 && this.hero.state - 7 != 0 && this.hero.state - 24 != 0) {
            if (this.stealth) {
                // Every 300 ms one frame is drawn far outside the view, which makes the hero
                // flicker.
                if (System.currentTimeMillis() - this.lastEffectTime - 300L > 0L) {
                    this.lastEffectTime = System.currentTimeMillis();
                    this.hero.draw(graphics, cameraX - 240 - 100, cameraY - 320 - 100);
                } else {
                    this.hero.draw(graphics, cameraX, cameraY);
                }
            } else if (this.inSpecial) {
                int x = this.hero.posX - cameraX;
                int y = this.hero.posY - cameraY;
                if (Assets.slotCount != 4) {
                    // The special drains 4 rage per frame until rageDrain passes 121, 124 in total
                    // over 31 frames.
                    if (rage > 0 && !Game.paused && this.rageDrain - 125 + 4 <= 0) {
                        rage -= 4;
                        this.rageDrain += 4;
                    }
                    rage = Math.max(rage, 0);
                }

                // dir mirrors every x offset when facing mode 0.
                int dir = 1;
                if (this.hero.mode == 0) {
                    dir = -1;
                }

                switch (this.specialPhase) {
                    case 0:
                        this.showFlare = true;
                        this.lightShake = true;
                        break;
                    case 2:
                    case 6:
                        this.showFlare2 = true;
                        break;
                    case 10:
                        this.heavyShake = true;
                        break;
                    default:
                        break;
                }

                if (this.specialPhase - 10 >= 0 && this.specialPhase - 16 <= 0) {
                    this.showFlash = true;
                }

                if (this.specialPhase == 0) {
                    this.showBurst = true;
                }

                if (this.showBurst) {
                    this.drawBurst(graphics, x, y);
                }

                // Cut-in phases switch the portrait and hide the map.
                switch (this.specialPhase) {
                    case 0:
                    case 9:
                    case 17:
                        Game.portraitIndex = Assets.portraits[7];
                        this.hideMap = true;
                        break;
                    case 1:
                    case 10:
                    case 14:
                    case 18:
                        Game.portraitIndex = Assets.portraits[Assets.portraitMap[Game.chapter]];
                        this.hideMap = false;
                        break;
                    case 2:
                    case 8:
                    case 13:
                        Game.portraitIndex = Assets.portraits[8];
                        this.hideMap = true;
                        break;
                    case 3:
                        Game.portraitIndex = Assets.portraits[9];
                        this.hideMap = true;
                        break;
                    default:
                        break;
                }

                // Body frames from animation 25: phases 0-1 use 6-7, 2-7 alternate 8/9 raised 16
                // px, 8-17 alternate 10/11, and 18-19 use 7 then 6.
                if (this.specialPhase >= 0 && this.specialPhase - 1 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase + 6, x, y);
                } else if (this.specialPhase - 2 >= 0 && this.specialPhase - 7 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase % 2 + 8, x, y - 16);
                } else if (this.specialPhase - 8 >= 0 && this.specialPhase - 17 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase % 2 + 10, x, y);
                } else if (this.specialPhase - 18 >= 0 && this.specialPhase - 19 <= 0) {
                    this.drawPlayerFrame(graphics, 25 - this.specialPhase, x, y);
                }

                if (this.specialPhase >= 0 && this.specialPhase - 7 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase % 2 + 2, x, y);
                } else if (this.specialPhase - 8 >= 0 && this.specialPhase - 21 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase % 2 + 4, x, y);
                    // Wave columns reach the screen edge: at screen x 100, facing 0 gives 4 and
                    // facing 1 gives 5.
                    if (this.hero.mode == 0) {
                        this.burstCount = x / 32 + 1;
                    } else {
                        this.burstCount = (240 - x) / 32 + 1;
                    }

                    for (int i = 0; i - this.burstCount < 0; i++) {
                        if (this.specialPhase - 17 <= 0) {
                            this.drawPlayerFrame(graphics, this.specialPhase % 2 + 25, x + dir * ((i << 5) + 32), y - 24);
                            this.drawPlayerFrame(graphics, (this.specialPhase + i) % 3 + 27, x + dir * ((i << 5) + 32), y - 23);
                        } else if (this.specialPhase - 18 == 0) {
                            this.drawPlayerFrame(graphics, 24, x + dir * ((i << 5) + 32), y - 24 - 6);
                            this.drawPlayerFrame(graphics, 30, x + dir * ((i << 5) + 32), y - 24 - 4);
                        } else if (this.specialPhase - 19 == 0) {
                            this.drawPlayerFrame(graphics, 23, x + dir * ((i << 5) + 40), y - 24 - 10);
                            this.drawPlayerFrame(graphics, 31, x + dir * ((i << 5) + 32), y - 24 - 9);
                        } else if (this.specialPhase - 20 == 0) {
                            this.drawPlayerFrame(graphics, 22, x + dir * ((i << 5) + 48), y - 24 - 14);
                        }
                    }

                    if (this.specialPhase - 20 >= 0 && this.specialPhase - 21 <= 0) {
                        this.drawPlayerFrame(graphics, this.specialPhase % 2 + 20, x + dir * 26, y - 24 - 17);
                    }
                }

                if (this.specialPhase - 2 >= 0 && this.specialPhase - 11 <= 0 && this.specialPhase - 8 != 0
                        && this.specialPhase - 10 != 0) {
                    this.drawPlayerFrame(graphics, 12, x + dir * -14, y - 16);
                }

                if (this.specialPhase - 8 >= 0 && this.specialPhase - 14 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase + 5, x + dir * -14, y);
                }

                if (this.specialPhase - 10 >= 0 && this.specialPhase - 16 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase + 3, x + dir * -14, y);
                }

                if (this.specialPhase - 12 >= 0 && this.specialPhase - 18 <= 0) {
                    this.drawPlayerFrame(graphics, this.specialPhase + 1, x + dir * -14, y);
                }

                if (this.showFlash) {
                    for (int i = 0; i - 4 < 0; i++) {
                        this.drawFlash(graphics, x + dir * (i * 30 - 30), y);
                    }
                }

                if (this.showFlare) {
                    this.drawFlare(graphics, x - dir * 25, y - 60);
                }

                if (this.showFlare2) {
                    this.drawFlare(graphics, x - (dir << 4), y - 80);
                }

                // Phases advance once per 100 ms and not while paused; after phase 21 the special
                // ends, about 2.2 s in all.
                if (System.currentTimeMillis() - this.specialTime - 100L > 0L && !Game.paused) {
                    this.specialPhase++;
                    this.specialTime = System.currentTimeMillis();
                }

                if (this.specialPhase - 21 > 0) {
                    this.inSpecial = false;
                    this.hero.riseSpeed = 6;
                    this.hero.walkSpeed = 9;
                    this.hero.state = 0;
                }
            } else {
                this.hero.draw(graphics, cameraX, cameraY);
            }

            // Frames 37 to 39 of animation 26 play at effectX/effectY, one per 100 ms, then stop
            // at 40.
            if (this.effectFrame - 37 >= 0 && this.effectFrame - 39 <= 0) {
                this.hero.animations[26].frames[this.effectFrame].drawSprite(graphics, this.effectX - cameraX, this.effectY - cameraY, 0);
                if (System.currentTimeMillis() - this.effectTime - 100L > 0L && !Game.paused) {
                    this.effectTime = System.currentTimeMillis();
                    this.effectFrame++;
                }
            }

            // Hero hit checks run after drawing: state 2 uses the hitbox, the special checks both
            // the wave and the near box.
            if (this.hero.state - 2 == 0) {
                this.updateAttack(this.heroIndex, (byte) 0);
            } else if (this.hero.state - 25 == 0) {
                this.updateAttack(this.heroIndex, (byte) 1);
                this.updateAttack(this.heroIndex, (byte) 2);
            }
        }

        int offsetY = 0;
        // Town bob: everything is drawn 1 px higher while the slot-8 counter is below 10.
        if (Game.step == 0) {
            if (this.actorStates[8] - 10 < 0) {
                offsetY = -1;
            } else {
                offsetY = 0;
            }

            this.actors[9].draw(graphics, cameraX, cameraY + 4 + offsetY);
            for (byte i = 10; i - 22 <= 0; i++) {
                this.actors[i].draw(graphics, cameraX, cameraY + 6 + offsetY);
            }

            int count = this.actors.length;
            // From slot 23 on, odd and even slots swap between 30 and 31 px offsets with
            // Game.blink.
            for (int i = 23; i - count < 0; i++) {
                if (Game.blink) {
                    if (i % 2 != 0) {
                        this.actors[i].draw(graphics, cameraX, cameraY + 30 + offsetY);
                        continue;
                    }
                } else if (i % 2 == 0) {
                    this.actors[i].draw(graphics, cameraX, cameraY + 30 + offsetY);
                    continue;
                }
                this.actors[i].draw(graphics, cameraX, cameraY + 31 + offsetY);
            }

            this.actors[7].draw(graphics, cameraX + 2, cameraY + 6 + offsetY);
            this.actorStates[8]++;
            // The counter resets when it passes a value re-rolled from 30 to 100 each frame,
            // rewinding actor 8, which is drawn only for the first 11 frames.
            if (this.actorStates[8] - randomRange(30, 100) > 0) {
                this.actorStates[8] = 0;
                this.actors[8].animations[0].frameIndex = 0;
            }

            if (this.actorStates[8] - 11 < 0) {
                this.actors[8].draw(graphics, cameraX + 2 + 16, cameraY + 6 + offsetY);
            }

            graphics.setClip(0, 0, 240, 320);
            // Labels for actors 1 to 6, 80 px above them; anchor 33 is the library's HCENTER plus
            // BOTTOM.
            for (byte i = 1; i - 7 < 0; i++) {
                MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, Assets.barLabels[i - 1],
                        this.actors[i].posX - cameraX, this.actors[i].posY - cameraY - 80, 33);
            }
        }

        // Active window: widened view plus 42 tiles; updateActors and updateAttack use it next
        // frame.
        this.activeBounds[0] = this.viewBounds[0] - 42;
        this.activeBounds[1] = this.viewBounds[1] + 42;
        this.activeBounds[2] = this.viewBounds[2] - 42;
        this.activeBounds[3] = this.viewBounds[3] + 42;
        clampBounds(this.activeBounds, (byte) 0);
        for (int row = this.activeBounds[2], rowEnd = this.activeBounds[3]; row - rowEnd < 0; row++) {
            for (int col = this.activeBounds[0], colEnd = this.activeBounds[1]; col - colEnd < 0; col++) {
                if (this.actorIds[row][col] != 0 && this.actorIds[row][col] - 1 - this.heroIndex != 0) {
                    byte index = (byte) (this.actorIds[row][col] - 1);
                    // In town only slots 0 to 6 are handled here; the rest were drawn above.
                    if (!this.actors[index].removed && (Game.step != 0 || index - 7 + 1 <= 0)) {
                        // Only combat actors move, except during a chapter 2, 3 or 6 boss retreat
                        // and for the chapter 5 step 3 boss group.
                        if (this.actors[index].animCount - 9 == 0
                                && (Game.chapter - 2 != 0 && Game.chapter - 3 != 0 && Game.chapter - 6 != 0 || !this.bossStage
                                || !this.retreating)
                                && (Game.chapter - 5 != 0 || Game.step - 3 != 0
                                || index - this.bossIndex != 0 && (index - 9 <= 0 || index - 18 > 0))) {
                            this.moveActor(index);
                        }

                        int actorX = this.actors[index].posX;
                        int actorY = this.actors[index].posY;
                        // Drawn only when the actor's anchor lies strictly inside the widened
                        // view, or always on boss stages.
                        if (this.bossStage || actorX - (this.viewBounds[0] << 4) > 0 && actorX - (this.viewBounds[1] << 4) < 0
                                && actorY - (this.viewBounds[2] << 4) > 0 && actorY - (this.viewBounds[3] << 4) < 0) {
                            if (Game.step == 0) {
                                this.actors[index].draw(graphics, cameraX, cameraY + offsetY);
                            } else {
                                // Skips collected pickups, 1-animation actors on a boss stage
                                // before the retreat, and the chapter 5 step 3 group.
                                if ((this.actors[index].animCount - 2 != 0 || this.actors[index].state - 7 != 0)
                                        && (!this.bossStage || this.retreating || this.actors[index].animCount - 1 != 0)
                                        && (Game.chapter - 5 != 0 || Game.step - 3 != 0
                                        || index - this.bossIndex != 0 && (index - 9 <= 0 || index - 18 > 0))) {
                                    this.actors[index].draw(graphics, cameraX, cameraY);
                                }

                                // 拾取物品
                                if (this.actors[index].animCount - 2 == 0 && !this.bossStage) {
                                    StringBuffer label = new StringBuffer(10);
                                    // Item id comes from the frame count of animation 1 minus 1;
                                    // ids fill potions, then items, then 7 (half heal), 8 (full
                                    // life) and 9 (full rage).
                                    int itemId = this.actors[index].animations[1].frameCount - 1;
                                    if (this.actors[index].state - 7 != 0) {
                                        // Collected when the hero stands exactly 16 px above the
                                        // item's y and within 32 px horizontally.
                                        if (this.hero.posY + 16 - actorY == 0 && Math.abs(this.hero.posX - actorX) - 32 < 0) {
                                            this.actors[index].state = 7;
                                            if (itemId - Assets.potionCounts.length < 0) {
                                                Assets.potionCounts[itemId]++;
                                                if (Assets.potionCounts[0] - 99 > 0) {
                                                    Game.lifePotionX = 130;
                                                }
                                                if (Assets.potionCounts[1] - 99 > 0) {
                                                    Game.ragePotionX = 185;
                                                }
                                            } else if (itemId - Assets.potionCounts.length - Assets.itemCounts.length < 0) {
                                                Assets.itemCounts[itemId - Assets.potionCounts.length]++;
                                            } else {
                                                switch (itemId) {
                                                    case 7:
                                                        // Half heal capped at the maximum: max 200 with life
                                                        // 150 gives 250, clamped to 200.
                                                        life = Math.min(Assets.bases[0], life += Assets.bases[0] >> 1);
                                                        break;
                                                    case 8:
                                                        life = Assets.bases[0];
                                                        break;
                                                    case 9:
                                                        rage = 250;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }

                                        // All pickups share one glow frame, advanced by each
                                        // item's own 200 ms timer.
                                        if (this.pickupFrame - 31 > 0) {
                                            this.pickupFrame = 29;
                                        }
                                        this.hero.animations[26].frames[this.pickupFrame].drawSprite(graphics, actorX - cameraX + 1, actorY - cameraY - 21, 2);
                                        if (System.currentTimeMillis() - this.actors[index].animTime - 200L > 0L && !Game.paused) {
                                            this.actors[index].animTime = System.currentTimeMillis();
                                            this.pickupFrame++;
                                        }
                                    } else {
                                        byte frame;
                                        // After pickup the name floats with an offset of
                                        // floatFrame minus 37, switching colour on odd frames each
                                        // 300 ms, and the item is removed once the frame reaches
                                        // 37.
                                        if ((frame = this.actors[index].floatFrame) - 37 < 0) {
                                            this.hero.animations[26].frames[frame].drawSprite(graphics, actorX - cameraX, actorY - cameraY - 4, 0);
                                            label.setLength(0);
                                            if (itemId - Assets.potionCounts.length < 0) {
                                                label.append(Assets.potionNames[itemId]);
                                            } else if (itemId - Assets.potionCounts.length - Assets.itemCounts.length < 0) {
                                                label.append(Assets.itemNames[itemId - Assets.potionCounts.length]);
                                            } else {
                                                switch (itemId) {
                                                    case 7:
                                                        label.append("\u751f\u547d\u5927\u56de\u590d");
                                                        break;
                                                    case 8:
                                                        label.append("\u751f\u547d\u5168\u6ee1");
                                                        break;
                                                    case 9:
                                                        label.append("\u6012\u6c14\u5168\u6ee1");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            graphics.setClip(0, 0, 240, 320);
                                            if (frame % 2 == 0) {
                                                // Anchor 17 is HCENTER plus TOP.
                                                MainCanvas.drawOutlinedText(graphics, 65535, 255, label.toString(), actorX - cameraX,
                                                        actorY - cameraY - 4 + frame - 37, 17);
                                            } else {
                                                MainCanvas.drawOutlinedText(graphics, 255, 65535, label.toString(), actorX - cameraX,
                                                        actorY - cameraY - 4 + frame - 37, 17);
                                            }

                                            if (System.currentTimeMillis() - this.actors[index].animTime - 300L > 0L && !Game.paused) {
                                                this.actors[index].animTime = System.currentTimeMillis();
                                                this.actors[index].floatFrame++;
                                            }
                                        } else {
                                            this.actors[index].removed = true;
                                        }
                                    }
                                }
                            }

                            // 敌人血条
                            if (Game.step != 0 && !this.bossStage && this.actors[index].animCount - 9 == 0
                                    && this.actors[index].state - 7 != 0) {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawImage(MainCanvas.menuImages[14], actorX - (Assets.hpFrameWidth >> 1) - cameraX,
                                        actorY - this.actors[index].getBounds()[3] - cameraY - 24, 0);
                                // Bar width is proportional to hp: width 30 with 100 of 400 hp
                                // gives 7 px.
                                if (this.actors[index].hp > 0) {
                                    graphics.drawRegion(MainCanvas.menuImages[13], 0, 0, Assets.hpBarWidth * this.actors[index].hp / this.actors[index].maxHp,
                                            3, 0, actorX - (Assets.hpBarWidth >> 1) - cameraX,
                                            actorY - this.actors[index].getBounds()[3] - cameraY - 21, 0);
                                }
                            }

                            // Enemy attacks are checked only in state 2, after the enemy is drawn.
                            if (this.actors[index].state - 2 == 0) {
                                this.updateAttack(index, (byte) 0);
                            }

                            graphics.setClip(0, 0, 240, 320);
                            drawDamage(graphics, this.actors[index], actorX - cameraX,
                                    actorY - this.actors[index].getBounds()[3] - 48 - cameraY);

                            Sprite target = this.actors[index];
                            int fxX = actorX - cameraX;
                            int fxY = actorY - (this.actors[index].getBounds()[3] >> 1) - cameraY;
                            // Hit sparks step every 50 ms for 5 frames; strike effects step every
                            // 25 ms for strikeEffectLength frames.
                            if (target.hitEffectTick > 0) {
                                this.hero.animations[26].frames[target.hitEffectFrame].drawSprite(graphics, fxX, fxY, target.mode);
                                if (System.currentTimeMillis() - target.hitEffectTime - 50L > 0L && !Game.paused) {
                                    target.hitEffectTime = System.currentTimeMillis();
                                    target.hitEffectTick++;
                                    target.hitEffectFrame++;
                                }
                                if (target.hitEffectTick - 5 > 0) {
                                    target.hitEffectTick = 0;
                                }
                            }

                            if (target.strikeEffectTick > 0) {
                                this.hero.animations[26].frames[target.strikeEffectFrame].drawSprite(graphics, fxX, fxY, target.mode);
                                if (System.currentTimeMillis() - target.strikeEffectTime - 25L > 0L && !Game.paused) {
                                    target.strikeEffectTime = System.currentTimeMillis();
                                    target.strikeEffectTick++;
                                    target.strikeEffectFrame++;
                                }
                                if (target.strikeEffectTick - target.strikeEffectLength > 0) {
                                    target.strikeEffectTick = 0;
                                }
                            }
                        }

                        // 敌人行为
                        if (!Game.paused && Game.step != 0 && !this.bossPhase && !this.aiFrozen && this.hero.state - 24 != 0
                                && this.hero.state - 25 != 0) {
                            if (this.bossStage && this.actors[index].animCount - 9 == 0) {
                                if (Game.chapter - 5 != 0) {
                                    if (this.actors[index].state - 4 != 0 && this.actors[index].state - 7 != 0
                                            && this.actors[index].state - 2 != 0 && this.actors[index].state - 5 != 0
                                            && this.actors[index].state - 6 != 0 && this.actors[index].state - 51 != 0
                                            && this.actors[index].state - 52 != 0 && this.actors[index].state - 53 != 0
                                            && this.actors[index].state - 54 != 0 && this.actors[index].state - 8 != 0
                                            && !this.bossAttacking && this.hero.state - 7 != 0) {
                                        // A new choice is rolled every 500 ms and acted on in
                                        // between; chapter 1 bosses roll only 4 to 7, so never the
                                        // summon attack.
                                        if (System.currentTimeMillis() - this.aiChoiceTimes[index] - 500L > 0L) {
                                            if (Game.chapter - 1 != 0) {
                                                this.actorStates[index] = (byte) randomRange(0, 7);
                                            } else {
                                                this.actorStates[index] = (byte) randomRange(4, 7);
                                            }
                                            this.aiChoiceTimes[index] = System.currentTimeMillis();
                                        } else {
                                            switch (this.actorStates[index]) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                    // Choices 0 to 2 start a summon sequence within 128
                                                    // px, at most once per second; farther away they
                                                    // walk toward the hero.
                                                    if (Math.abs(this.hero.posX - this.actors[index].posX) - 128 < 0) {
                                                        if (System.currentTimeMillis() - this.aiTimers[index] - 1000L > 0L) {
                                                            this.aiTimers[index] = System.currentTimeMillis();
                                                            this.attackStart = System.currentTimeMillis();
                                                            this.bossAttacking = true;
                                                            this.actors[index].animations[3].frameIndex = 0;
                                                            this.actors[index].state = 2;
                                                            if (this.hero.posX - this.actors[index].posX > 0) {
                                                                this.actors[index].setState((byte) 3, 1, 0);
                                                                break;
                                                            }
                                                            this.actors[index].setState((byte) 3, 0, 0);
                                                        }
                                                        break;
                                                    }
                                                    this.actors[index].state = 1;
                                                    if (this.hero.posX - this.actors[index].posX > 0) {
                                                        this.applyAction(index, -4);
                                                        break;
                                                    }
                                                    this.applyAction(index, -3);
                                                    break;
                                                case 3:
                                                case 4:
                                                    this.actors[index].state = 0;
                                                    break;
                                                default:
                                                    // Choices 5 to 7 on the same row: under 16 px use
                                                    // action 102 or 103, under 64 px swing once per
                                                    // second facing the hero, otherwise approach.
                                                    if (this.hero.state - 10 != 0 && this.hero.state - 9 != 0
                                                            && this.hero.posY - this.actors[index].posY == 0) {
                                                        if (Math.abs(this.hero.posX - this.actors[index].posX) - 16 < 0) {
                                                            this.actors[index].state = 1;
                                                            if (this.hero.posX - this.actors[index].posX > 0) {
                                                                this.applyAction(index, 102);
                                                                break;
                                                            }
                                                            this.applyAction(index, 103);
                                                            break;
                                                        }
                                                        if (Math.abs(this.hero.posX - this.actors[index].posX) - 64 < 0) {
                                                            if (System.currentTimeMillis() - this.aiTimers[index] - 1000L > 0L) {
                                                                this.aiTimers[index] = System.currentTimeMillis();
                                                                this.actors[index].animations[2].frameIndex = 0;
                                                                if (this.hero.posX - this.actors[index].posX > 0) {
                                                                    this.startAttack(index, 1);
                                                                    break;
                                                                }
                                                                this.startAttack(index, 0);
                                                            }
                                                            break;
                                                        }
                                                        this.actors[index].state = 1;
                                                        if (this.hero.posX - this.actors[index].posX > 0) {
                                                            this.applyAction(index, -4);
                                                            break;
                                                        }
                                                        this.applyAction(index, -3);
                                                        break;
                                                    }
                                                    this.actors[index].state = 0;
                                                    break;
                                            }
                                        }
                                    }
                                } else if (this.actors[index].state - 2 != 0 && this.actors[index].state - 5 != 0
                                        && this.actors[index].state - 7 != 0 && !this.bossAttacking && this.hero.state - 7 != 0) {
                                    // The chapter 5 boss rolls 0 or 1: 0 starts a summon facing
                                    // mode 0 once per second, 1 swings when the hero's y is 16
                                    // below its own.
                                    if (System.currentTimeMillis() - this.aiChoiceTimes[index] - 500L > 0L) {
                                        this.actorStates[index] = (byte) randomRange(0, 1);
                                        this.aiChoiceTimes[index] = System.currentTimeMillis();
                                    } else {
                                        switch (this.actorStates[index]) {
                                            case 0:
                                                if (System.currentTimeMillis() - this.aiTimers[index] - 1000L > 0L) {
                                                    this.aiTimers[index] = System.currentTimeMillis();
                                                    this.attackStart = System.currentTimeMillis();
                                                    this.bossAttacking = true;
                                                    this.actors[index].animations[3].frameIndex = 0;
                                                    this.actors[index].state = 3;
                                                    this.actors[index].setState((byte) 3, 0, 0);
                                                }
                                                break;
                                            default:
                                                if (this.hero.state - 10 != 0 && this.hero.state - 9 != 0
                                                        && this.hero.posY - this.actors[index].posY - 16 == 0) {
                                                    if (System.currentTimeMillis() - this.aiTimers[index] - 1000L > 0L) {
                                                        this.aiTimers[index] = System.currentTimeMillis();
                                                        this.actors[index].animations[2].frameIndex = 0;
                                                        this.startAttack(index, 0);
                                                    }
                                                    break;
                                                }
                                                this.actors[index].state = 0;
                                                break;
                                        }
                                    }
                                }
                            } else if (this.actors[index].animCount - 9 == 0 && !Game.skipFlag) {
                                if (this.actors[index].state - 4 != 0 && this.actors[index].state - 7 != 0
                                        && this.actors[index].state - 2 != 0 && this.actors[index].state - 5 != 0
                                        && this.actors[index].state - 6 != 0 && this.actors[index].state - 51 != 0
                                        && this.actors[index].state - 52 != 0 && this.actors[index].state - 53 != 0
                                        && this.actors[index].state - 54 != 0 && this.actors[index].state - 8 != 0
                                        && this.hero.state - 7 != 0) {
                                    if (System.currentTimeMillis() - this.aiChoiceTimes[index] - 500L > 0L) {
                                        // Normal enemies roll 0 to 5: 0 and 1 patrol one way or
                                        // use 102/103 toward a hero within 112 px on the row, 2
                                        // idles, 3 to 5 chase.
                                        this.actorStates[index] = (byte) randomRange(0, 5);
                                        this.aiChoiceTimes[index] = System.currentTimeMillis();
                                    } else {
                                        switch (this.actorStates[index]) {
                                            case 0:
                                                this.actors[index].state = 1;
                                                if (Math.abs(this.hero.posX - this.actors[index].posX) - 112 < 0
                                                        && this.hero.posY - this.actors[index].posY == 0
                                                        && this.hero.posX - this.actors[index].posX > 0) {
                                                    this.applyAction(index, 102);
                                                    break;
                                                }
                                                this.applyAction(index, -3);
                                                break;
                                            case 1:
                                                this.actors[index].state = 1;
                                                if (Math.abs(this.hero.posX - this.actors[index].posX) - 112 < 0
                                                        && this.hero.posY - this.actors[index].posY == 0
                                                        && this.hero.posX - this.actors[index].posX < 0) {
                                                    this.applyAction(index, 103);
                                                    break;
                                                }
                                                this.applyAction(index, -4);
                                                break;
                                            case 2:
                                                this.actors[index].state = 0;
                                                break;
                                            default:
                                                // Chase on the same row: under 32 px use 102/103,
                                                // under 48 px swing once per second, under 112 px
                                                // approach, otherwise idle.
                                                if (this.hero.state - 5 != 0 && this.hero.state - 13 != 0 && this.hero.state - 10 != 0
                                                        && this.hero.state - 9 != 0 && this.hero.posY - this.actors[index].posY == 0) {
                                                    if (Math.abs(this.hero.posX - this.actors[index].posX) - 32 < 0) {
                                                        this.actors[index].state = 1;
                                                        if (this.hero.posX - this.actors[index].posX > 0) {
                                                            this.applyAction(index, 102);
                                                            break;
                                                        }
                                                        this.applyAction(index, 103);
                                                        break;
                                                    }
                                                    if (Math.abs(this.hero.posX - this.actors[index].posX) - 48 < 0) {
                                                        if (System.currentTimeMillis() - this.aiTimers[index] - 1000L > 0L) {
                                                            this.aiTimers[index] = System.currentTimeMillis();
                                                            this.actors[index].animations[2].frameIndex = 0;
                                                            if (this.hero.posX - this.actors[index].posX > 0) {
                                                                this.startAttack(index, 1);
                                                                break;
                                                            }
                                                            this.startAttack(index, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (Math.abs(this.hero.posX - this.actors[index].posX) - 112 < 0) {
                                                        this.actors[index].state = 1;
                                                        if (this.hero.posX - this.actors[index].posX > 0) {
                                                            this.applyAction(index, -4);
                                                            break;
                                                        }
                                                        this.applyAction(index, -3);
                                                        break;
                                                    }
                                                    this.actors[index].state = 0;
                                                    break;
                                                }
                                                this.actors[index].state = 0;
                                                break;
                                        }
                                    }
                                }
                            } else if (this.actors[index].animCount - 3 == 0) {
                                // Three-animation actors swing facing mode 0 every 2000 ms and
                                // stay idle in between.
                                if (this.actors[index].state - 2 != 0) {
                                    if (System.currentTimeMillis() - this.aiTimers[index] - 2000L > 0L) {
                                        this.aiTimers[index] = System.currentTimeMillis();
                                        this.actors[index].animations[2].frameIndex = 0;
                                        this.startAttack(index, 0);
                                    } else {
                                        this.actors[index].state = 0;
                                    }
                                }
                            }
                        }
                    } else if (!this.bossStage && (Game.chapter - 1 != 0 || Game.step - 1 != 0) && Game.step != 0
                            && this.actors[index].animCount - 2 != 0) {
                        // 远离视野后复位
                        if (this.actors[index].startX <= (this.viewBounds[0] << 4) - 120
                                || this.actors[index].startX >= (this.viewBounds[1] << 4) + 120
                                || this.actors[index].startY <= (this.viewBounds[2] << 4) - 120
                                || this.actors[index].startY >= (this.viewBounds[3] << 4) + 120) {
                            this.actors[index].posX = this.actors[index].startX;
                            this.actors[index].posY = this.actors[index].startY;
                            this.actors[index].hp = this.actors[index].maxHp;
                            this.actors[index].removed = false;
                            this.actors[index].state = 0;
                            this.actors[index].crawlSpeed = this.defaultCrawlSpeed;
                        }
                    }
                }
            }
        }

        graphics.setClip(0, 0, 240, 320);
        // Hero damage numbers sit 24 px above its box.
        drawDamage(graphics, this.hero, this.hero.posX - cameraX, this.hero.posY - this.hero.getBounds()[3] - 24 - cameraY);
        if (this.hero.state - 25 == 0 && this.specialPhase >= 0 && this.specialPhase - 7 <= 0) {
            this.hero.animations[25].frames[this.specialPhase % 2 + 32].drawSprite(graphics, 120, this.hero.posY - cameraY + 32, 0);
        }

        // Drawn after the enemies in town and while dying or using the skill, so these states
        // appear on top.
        if (Game.step == 0 || this.hero.state - 54 == 0 || this.hero.state - 7 == 0 || this.hero.state - 24 == 0) {
            if (this.inSkill) {
                this.drawSkillPose(graphics, cameraX, cameraY);
                this.updateAttack(this.heroIndex, (byte) 3);
            } else {
                this.hero.draw(graphics, cameraX, cameraY + offsetY);
            }
        }

        graphics.setClip(0, 0, 240, 320);
        if (Game.chapter - 1 == 0 || Game.chapter - 4 == 0) {
            this.drawSparks(graphics);
        }

        this.drawHints(graphics);
        if (Game.step != 0) {
            if (this.stealth) {
                this.msgBuffer.setLength(0);
                // Remaining stealth seconds: 2500 ms elapsed shows 4; anchor 24 is RIGHT plus TOP.
                this.msgBuffer.append(new StringBuffer("\u6f5c\u884c\uff1a").append(6L - (System.currentTimeMillis() - this.msgTime) / 1000L)
                        .append("\u79d2").toString());
                MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, this.msgBuffer.toString(), 239, Assets.textY + 2, 24);
            }

            if (this.comboHits > 0) {
                // Chain digits end at x 160 (align 1) with the label beside them, cleared 3000 ms
                // after the last hit.
                drawScore(graphics, Game.comboDigits, this.comboHits, 160, Assets.digitWidth, 53, 1);
                graphics.drawImage(Game.comboImage, 182, 53, 0);
                if (System.currentTimeMillis() - this.lastHitWindow - 3000L > 0L) {
                    this.comboHits = 0;
                }
            }

            for (byte i = 0; i - 3 < 0; i++) {
                if (this.goldIndicators[i].frame != 0) {
                    // Every pop-up shows the current goldReward, so all show the latest value.
                    this.goldIndicators[i].draw(graphics, this.goldReward, cameraX, cameraY);
                }
            }
        }
    }

    /**
     * 槽位绘制
     */
    private static void drawSlot(Graphics graphics, Image[] images, int x, int y, int offsetX, int offsetY) {
        // Game.blink picks frame 0 or 1 for both the background and the icon, making the hint
        // pulse.
        int frame;
        if (Game.blink) {
            frame = 0;
        } else {
            frame = 1;
        }

        graphics.drawImage(MainCanvas.choiceImages[frame], x, y, 33);
        graphics.drawImage(images[frame], x + offsetX, y - 3 + offsetY, 33);
    }

    /**
     * 提示箭头绘制
     */
    private void drawHints(Graphics graphics) {
        // Town hints hide while a dialog runs or a move key is held; 52 and 54 are the Canvas
        // codes for keys 4 and 6.
        if (Game.step == 0 && !this.bossPhase && !MainCanvas.game.dialog.isRunning() && Game.heldKey - -3 != 0
                && Game.heldKey - -4 != 0 && Game.heldKey - 52 != 0 && Game.heldKey - 54 != 0) {
            // Arrows appear only while the hero can still walk that way within 64 to 752.
            if (this.hero.posX - 64 > 0) {
                drawSlot(graphics, Game.hintLeft, this.hero.posX - cameraX - 32, this.hero.posY - cameraY - 32, -1, 0);
            }

            if (this.hero.posX - 752 < 0) {
                drawSlot(graphics, Game.hintRight, this.hero.posX - cameraX + 32, this.hero.posY - cameraY - 32, 1, 0);
            }

            if (this.touchedActor != 0) {
                drawSlot(graphics, Game.hintUp, this.hero.posX - cameraX, this.hero.posY - cameraY - 72, 0, -1);
            }
            return;
        }

        if (this.blocked) {
            drawSlot(graphics, MainCanvas.optionImages, this.hero.posX - cameraX, this.hero.posY - cameraY - 72, 0, -1);
            return;
        }

        // State 5 shows two prompts, one above and one below.
        if (this.hero.state - 5 == 0) {
            drawSlot(graphics, MainCanvas.optionImages, this.hero.posX - cameraX, this.hero.posY - cameraY - 42, 0, -1);
            drawSlot(graphics, MainCanvas.panelImages, this.hero.posX - cameraX, this.hero.posY - cameraY - 20, 0, 0);
            return;
        }

        if (Game.chapter - 1 == 0 && Game.step - 1 == 0) {
            // In chapter 1 step 1, columns 20 to 24 of row 39 show a fixed prompt; otherwise the
            // first alert equal to 2 picks the hint.
            if (this.hero.posX / 16 - 20 >= 0 && this.hero.posX / 16 - 24 <= 0 && this.hero.posY / 16 - 39 == 0) {
                drawSlot(graphics, MainCanvas.optionImages, this.hero.posX - cameraX, this.hero.posY - cameraY - 72, 0, -1);
                return;
            }

            if (Assets.alerts[0] - 2 == 0) {
                drawSlot(graphics, Game.hintUp, this.hero.posX - cameraX, this.hero.posY - cameraY - 72, 0, -1);
                return;
            }

            if (Assets.alerts[1] - 2 == 0) {
                drawSlot(graphics, Game.hintDown, this.hero.posX - cameraX, this.hero.posY - cameraY - 72, 0, -1);
                return;
            }

            if (Assets.alerts[2] - 2 == 0) {
                drawSlot(graphics, Game.hintSpecial, this.hero.posX - cameraX, this.hero.posY - cameraY - 72, 0, -1);
            }
        }
    }

    /**
     * Drops references to stage data and shared images after the stage ends.
     */
    protected final void releaseStage() {
        this.hero = null;
        this.tileObjects = null;
        this.actors = null;
        this.actorTemplates = null;
        this.terrainData = null;
        this.actorIds = null;
        this.objectIds = null;
        this.tileData = null;
        Assets.tileImages = null;
        Assets.titleImages = null;
        Assets.roleImages = null;
    }

    protected final void loadMap(int chapter, int step) {
        // The path uses the real chapter, but chapter 6 then shares chapter 1's art and loadedMap
        // value.
        InputStream input = this.getClass()
                .getResourceAsStream(new StringBuffer("/map/").append(chapter).append("-").append(step).append(".map").toString());
        DataInputStream stream = new DataInputStream(input);
        if (chapter - 6 == 0) {
            chapter = 1;
        }

        try {
            // Header: 8 skipped bytes, width, height, two skipped bytes, then name and actor
            // counts.
            stream.readLong();
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            stream.readByte();
            stream.readByte();
            byte nameCount = stream.readByte();
            byte actorCount = stream.readByte();
            this.tileData = null;
            this.objectIds = null;
            this.actorIds = null;
            this.terrainData = null;
            this.tileData = new byte[mapHeight][mapWidth];
            this.objectIds = new byte[mapHeight][mapWidth];
            this.actorIds = new byte[mapHeight][mapWidth];
            this.terrainData = new byte[mapHeight][mapWidth];
            // Old tile art is freed only when the art chapter changes.
            if (this.loadedMap != chapter && Assets.tileImages != null) {
                for (byte i = 0; i - Assets.tileImages.length < 0; i++) {
                    Assets.tileImages[i] = null;
                }
                Assets.tileImages = null;
                System.gc();
            }

            for (byte i = 0; i - nameCount < 0; i++) {
                stream.readUTF();
            }

            byte tileCount = stream.readByte();
            if (this.loadedMap != chapter) {
                // Slices the sheet into 16 px tiles, tileCols per row: with 8 columns tile 10
                // comes from x 32, y 16.
                Image sheet = MainCanvas.instance.loadImageAt(new StringBuffer("cell/map").append(chapter).append("-b.bin").toString(), 0);
                Assets.tileImages = new Image[tileCount];
                for (byte i = 0; i < tileCount; i++) {
                    Assets.tileImages[i] = Image.createImage(sheet, i % Assets.tileCols[Game.chapter] << 4,
                            i / Assets.tileCols[Game.chapter] << 4, 16, 16, 0);
                }

                // Listed tiles (ids from 1) are left empty for chapters 2 and 5.
                switch (Game.chapter) {
                    case 2:
                        for (byte i = 0; i - Assets.blankTilesA.length < 0; i++) {
                            Assets.tileImages[Assets.blankTilesA[i] - 1] = null;
                        }
                        break;
                    case 5:
                        for (byte i = 0; i - Assets.blankTilesB.length < 0; i++) {
                            Assets.tileImages[Assets.blankTilesB[i] - 1] = null;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Seven ints per tile are skipped.
            for (byte i = 0; i - tileCount < 0; i++) {
                for (byte j = 0; j - 7 < 0; j++) {
                    stream.readInt();
                }
            }

            byte actorIndex = 0;
            if (this.actors != null) {
                for (byte i = 0; i - this.actors.length < 0; i++) {
                    this.actors[i] = null;
                }
                this.actors = null;
                System.gc();
            }

            this.actors = new Sprite[actorCount];
            this.actorStates = new byte[actorCount];
            this.aiChoiceTimes = new long[actorCount];
            this.aiTimers = new long[actorCount];
            this.deathTimes = new long[actorCount];
            this.stunTimes = new long[actorCount];
            this.stunStarts = new long[actorCount];
            this.retreatStarts = new long[actorCount];
            this.skillTimes = new long[actorCount];
            // Each cell holds four bytes: terrain, actor template, object and tile image.
            for (byte row = 0; row - mapHeight < 0; row++) {
                for (byte col = 0; col - mapWidth < 0; col++) {
                    this.terrainData[row][col] = stream.readByte();
                    this.actorIds[row][col] = stream.readByte();
                    this.objectIds[row][col] = stream.readByte();
                    this.tileData[row][col] = stream.readByte();
                    // Actors get slots in row-major order and the cell's template id is replaced
                    // by slot plus one; the file's actor count must match the non-empty cells.
                    if (this.actorIds[row][col] > 0) {
                        this.actors[actorIndex] = new Sprite();
                        this.actors[actorIndex].copyFrom(this.actorTemplates[this.actorIds[row][col] - 1], row, col);
                        this.actorIds[row][col] = (byte) (actorIndex + 1);
                        actorIndex++;
                    }
                }
            }

            byte labelCount = stream.readByte();
            for (byte i = 0; i - labelCount < 0; i++) {
                stream.readUTF();
            }

            stream.readByte();
            byte groupCount = stream.readByte();
            for (byte i = 0; i - groupCount < 0; i++) {
                for (byte j = 0; j - 5 < 0; j++) {
                    stream.readUTF();
                }
            }

            // Templates are released, so loadRoleData must run again before another loadMap.
            for (byte i = 0; i - this.actorTemplates.length < 0; i++) {
                this.actorTemplates[i] = null;
            }

            this.actorTemplates = null;
            stream.close();
            input.close();
            System.gc();
            this.loadedMap = chapter;
        } catch (IOException e) {
            // On a read error the stage keeps whatever was loaded before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Reads the name list from role.bin and loads only images whose index is in roleIdsA.
     */
    protected final void loadRoleImages() {
        InputStream input = this.getClass().getResourceAsStream("/role.bin");
        DataInputStream stream = new DataInputStream(input);

        try {
            byte count = stream.readByte();
            if (Assets.roleImages != null) {
                for (byte i = 0; i - Assets.roleImages.length < 0; i++) {
                    Assets.roleImages[i] = null;
                }
                Assets.roleImages = null;
                System.gc();
            }

            // roleImages allocated here is filled by loadRoleData, which must come after.
            Assets.roleImages = new Image[count];
            StringBuffer name = new StringBuffer();
            for (byte i = 0; i - count < 0; i++) {
                name.setLength(0);
                name.append(stream.readUTF());
                for (byte j = 0; j - Assets.roleIdsA.length < 0; j++) {
                    if (i - Assets.roleIdsA[j] == 0) {
                        Assets.roleImages[i] = Image.createImage(new StringBuffer("/role/").append((Object) name).append(".png").toString());
                    }
                }
            }

            stream.close();
            input.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final void loadRoleData() {
        InputStream input = this.getClass().getResourceAsStream("/role.bin");
        DataInputStream stream = new DataInputStream(input);

        try {
            byte count = stream.readByte();
            // Drops roleIdsB images before loading the set for the current stage type.
            for (byte i = 0; i - Assets.roleIdsB.length < 0; i++) {
                Assets.roleImages[Assets.roleIdsB[i]] = null;
            }

            System.gc();
            StringBuffer name = new StringBuffer();
            for (byte i = 0; i - count < 0; i++) {
                name.setLength(0);
                name.append(stream.readUTF());
                int mode;
                // Image set: 0 for town, 1 for chapter 1 step 1, chapter times 2 plus 1 for boss
                // stages and chapter times 2 otherwise, so chapter 3 gives 7 and 6.
                if (Game.step == 0) {
                    mode = 0;
                } else if (Game.chapter - 1 == 0 && Game.step - 1 == 0) {
                    mode = 1;
                } else if (Game.chapter - 6 == 0 && Game.step - 4 == 0 || Game.chapter - 6 != 0 && Game.step - 3 == 0) {
                    mode = (Game.chapter << 1) + 1;
                } else {
                    mode = Game.chapter << 1;
                }

                for (byte j = 0; j - Assets.roleIdsByMode[mode].length < 0; j++) {
                    if (i - Assets.roleIdsByMode[mode][j] == 0) {
                        Assets.roleImages[i] = Image.createImage(new StringBuffer("/role/").append((Object) name).append(".png").toString());
                    }
                }
            }

            // Templates follow the names in the same file; loadMap copies and then releases them.
            int templateCount = stream.readInt();
            this.actorTemplates = new Sprite[templateCount];
            for (int i = 0; i - templateCount < 0; i++) {
                this.actorTemplates[i] = new Sprite();
                this.actorTemplates[i].load(stream);
            }

            stream.close();
            input.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final void loadTitleImages(byte chapter) {
        if (chapter - 6 == 0) {
            chapter = 1;
        }

        // Skipped when art for this chapter is loaded; chapter 6 maps to 1 first.
        if (this.loadedMap == chapter) {
            return;
        }

        InputStream input = this.getClass()
                .getResourceAsStream(new StringBuffer("/title/title-").append(chapter).append(".bin").toString());
        DataInputStream stream = new DataInputStream(input);

        try {
            byte imageCount = stream.readByte();
            byte objectCount = stream.readByte();
            if (Assets.titleImages != null) {
                for (byte i = 0; i - Assets.titleImages.length < 0; i++) {
                    Assets.titleImages[i] = null;
                }
                Assets.titleImages = null;
                System.gc();
            }

            Assets.titleImages = new Image[imageCount];
            for (byte i = 0; i < imageCount; i++) {
                // Images come from the chapter's folder by names read from the file.
                Assets.titleImages[i] = Image.createImage(new StringBuffer("/map").append(chapter).append("-f/").append(stream.readUTF()).toString());
            }

            if (this.tileObjects != null) {
                for (byte i = 0; i - this.tileObjects.length < 0; i++) {
                    this.tileObjects[i] = null;
                }
                this.tileObjects = null;
                System.gc();
            }

            this.tileObjects = new Animation[objectCount];
            for (byte i = 0; i - objectCount < 0; i++) {
                this.tileObjects[i] = new Animation();
                this.tileObjects[i].load(stream);
            }

            // Listed objects (ids from 1) are left empty for this chapter.
            if (Assets.objectHides[chapter] != null) {
                for (byte i = 0; i - Assets.objectHides[chapter].length < 0; i++) {
                    this.tileObjects[Assets.objectHides[chapter][i] - 1] = null;
                }
            }

            stream.close();
            input.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each frame of a rise adds 1 to riseSpeed; after 9 frames the hero goes to nextState with
     * normal speeds.
     */
    private void actorAction(byte action, byte nextState) {
        this.applyAction(this.heroIndex, action);
        this.riseTicks++;
        this.hero.riseSpeed++;
        if (this.riseTicks - 8 > 0) {
            this.hero.state = nextState;
            this.hero.riseSpeed = 6;
            this.hero.walkSpeed = 9;
            this.riseTicks = 0;
        }
    }

    /**
     * Holds pose 8 on frame 1; after limit plus 1 frames the hero returns to idle.
     */
    private void playAnimFrames(int limit) {
        this.hero.setState((byte) 8, -1, 1);
        this.landTicks++;
        if (this.landTicks - limit > 0) {
            this.hero.state = 0;
            this.hero.riseSpeed = 6;
            this.hero.walkSpeed = 9;
            this.landTicks = 0;
        }
    }

    protected final void applyAction(byte index, int action) {
        // Sets the pose for an action code (-4/54 and -3/52 walk facing 1 and 0, 102/103 move with
        // mode 2, others jump, fall or spin) before the sprite moves.
        switch (action) {
            case -4:
            case 54:
                this.actors[index].setState((byte) 1, 1, 0);
                break;
            case -3:
            case 52:
                this.actors[index].setState((byte) 1, 0, 0);
                break;
            case 100:
                this.actors[index].setState((byte) 6, -1, 0);
                break;
            case 101:
            case 104:
                if (index - this.heroIndex == 0) {
                    this.actors[index].setState((byte) 4, -1, 0);
                    break;
                }
                this.actors[index].setState((byte) 6, -1, 0);
                break;
            case 102:
                this.actors[index].setState((byte) 1, 1, 2);
                break;
            case 103:
                this.actors[index].setState((byte) 1, 0, 2);
                break;
            case 105:
                this.actors[index].setState((byte) 3, -1, 0);
                break;
            case 106:
            case 107:
                this.actors[index].setState((byte) 12, -1, 0);
                break;
            case 108:
            case 109:
            case 110:
            case 111:
                this.actors[index].setState((byte) 6, -1, 0);
                break;
            default:
                break;
        }
        this.actors[index].onKey(action);
        // Every hero action clears blocked and resolves collisions, which may start the next
        // stage.
        if (index - this.heroIndex == 0) {
            this.blocked = false;
            this.moveActor(this.heroIndex);
        }
    }

    protected final void walkToExit(byte exitColumn, int nextChapter) {
        // Stops enemy AI while the hero walks out.
        this.bossPhase = true;
        switch (this.hero.state) {
            case 4:
                this.applyAction(this.heroIndex, 101);
                return;
            case 8:
            case 57:
                this.playAnimFrames(5);
                return;
            default:
                // Any fall or landing finishes first; the hero then walks toward exitColumn and
                // fades once there, and from town also switches to nextChapter step 1.
                if (this.hero.posX / 16 - exitColumn < 0) {
                    this.applyAction(this.heroIndex, -4);
                    if (this.hero.posX / 16 - exitColumn >= 0) {
                        this.hero.setState((byte) 0, -1, 0);
                        Game.fadeTimer = 100;
                        if (Game.step == 0) {
                            Game.chapter = nextChapter;
                            Game.step = 1;
                            this.transition = true;
                            MainCanvas.game.changeStage(false);
                            return;
                        }
                    }
                } else if (this.hero.posX / 16 - exitColumn > 0) {
                    this.applyAction(this.heroIndex, -3);
                    if (this.hero.posX / 16 - exitColumn <= 0) {
                        this.hero.setState((byte) 0, -1, 0);
                        Game.fadeTimer = 100;
                    }
                }
                return;
        }
    }

    protected final void exitStage() {
        // Leaves the stage for scene 2 on its own thread with every actor idle.
        int count = this.actors.length;
        for (int i = 0; i - count < 0; i++) {
            this.actors[i].state = 0;
        }
        this.transition = true;
        Game.heldKey = 0;
        Game.stageLoaded = false;
        MainCanvas.game.clearScene();
        if (MainCanvas.scene != null) {
            MainCanvas.scene = null;
        }
        MainCanvas.scene = new Scene(2);
        new Thread(MainCanvas.scene).start();
        DragonCraft.display.setCurrent(MainCanvas.scene);
    }

    private void nextStage() {
        // Steps 1 to 3 then the next chapter's town (step 0): chapter 2 step 3 becomes chapter 3
        // step 0; chapter 6 has four steps and returns to currentLevel.
        Game.step++;
        if (Game.chapter - 6 != 0 && Game.step - 3 > 0) {
            Game.chapter++;
            Game.step = 0;
        }
        if (Game.chapter - 6 == 0 && Game.step - 4 > 0) {
            Game.chapter = this.currentLevel;
            Game.step = 0;
        }
        this.transition = true;
        MainCanvas.game.changeStage(false);
    }

    protected final void restartStage() {
        this.transition = true;
        // Reloads the stage and refills rage.
        MainCanvas.game.changeStage(false);
        rage = 250;
    }

    private void drawPlayerFrame(Graphics graphics, int frame, int x, int y) {
        // Frames of animation 25, mirrored by facing.
        this.hero.animations[25].frames[frame].drawSprite(graphics, x, y, this.hero.mode);
    }

    private void drawSkillPair(Graphics graphics, int first, int second, int transform, int x1, int y1, int x2, int y2) {
        // Both frames are placed relative to the screen center (120, 160).
        this.hero.animations[24].frames[first].drawSprite(graphics, x1 + 120, y1 + 160, transform);
        this.hero.animations[24].frames[second].drawSprite(graphics, x2 + 120, y2 + 160, transform);
    }

    private void drawSkillPose(Graphics graphics, int offsetX, int offsetY) {
        // The skill drains 5 rage per frame for its whole length, unless slotCount is 4.
        if (Assets.slotCount - 4 != 0) {
            if (rage > 0 && !Game.paused) {
                rage -= 5;
            }
            rage = Math.max(rage, 0);
        }

        // Phases 0 and 32 shake heavily, 12 to 31 lightly.
        if (this.skillPhase != 0 && this.skillPhase - 32 != 0) {
            if (this.skillPhase - 12 >= 0 && this.skillPhase - 31 <= 0) {
                this.lightShake = true;
            }
        } else {
            this.heavyShake = true;
        }

        switch (this.skillPhase) {
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 22:
            case 24:
            case 26:
            case 29:
                this.showBurst = true;
                this.showFlash = true;
                break;
            default:
                break;
        }

        switch (this.skillPhase) {
            case 0:
            case 14:
            case 18:
            case 30:
                Game.portraitIndex = Assets.portraits[7];
                this.hideMap = true;
                break;
            case 1:
            case 12:
            case 15:
            case 19:
            case 27:
            case 31:
            case 33:
                Game.portraitIndex = Assets.portraits[Assets.portraitMap[Game.chapter]];
                this.hideMap = false;
                break;
            case 3:
            case 11:
            case 26:
                Game.portraitIndex = Assets.portraits[8];
                this.hideMap = true;
                break;
            case 4:
            case 32:
                Game.portraitIndex = Assets.portraits[9];
                this.hideMap = true;
                break;
            default:
                break;
        }

        // Phases 0 to 3 draw at the hero; 4 to 13 at screen point (120, 192) with an alternating
        // overlay.
        if (this.skillPhase >= 0 && this.skillPhase - 3 <= 0) {
            if (this.skillPhase == 0) {
                this.showBurst = true;
            }
            if (this.showBurst) {
                this.drawBurst(graphics, this.hero.posX - offsetX, this.hero.posY - offsetY);
            }
            this.hero.animations[24].frames[this.skillPhase].drawSprite(graphics, this.hero.posX - offsetX, this.hero.posY - offsetY, this.hero.mode);
        } else {
            if (this.showBurst) {
                this.drawBurst(graphics, 120, 192);
            }
            if (this.skillPhase - 4 >= 0 && this.skillPhase - 13 <= 0) {
                this.hero.animations[24].frames[this.skillPhase].drawSprite(graphics, 120, 192, 0);
                if (this.skillPhase - 8 == 0 || this.skillPhase - 11 == 0) {
                    this.showBurst = true;
                    this.showFlash = true;
                }
                this.hero.animations[24].frames[this.skillPhase % 2 + 26].drawSprite(graphics, 120, 192, 0);
            } else {
                switch (this.skillPhase) {
                    case 14:
                    case 15:
                    case 22:
                    case 23:
                        // Odd phases spread the pair 60 px (and 80 px vertically) further: phase
                        // 14 draws at -32 and +32, phase 15 at -92 and +92.
                        this.drawSkillPair(graphics, 20, 21, 0, -(this.skillPhase % 2) * 60 - 32, 0, this.skillPhase % 2 * 60 + 32, 0);
                        break;
                    case 16:
                    case 17:
                    case 28:
                    case 29:
                        this.drawSkillPair(graphics, 23, 22, 0, -(this.skillPhase % 2) * 60 - 32, -(this.skillPhase % 2) * 80 - 32,
                                this.skillPhase % 2 * 60 + 32, this.skillPhase % 2 * 80 + 32);
                        break;
                    case 18:
                    case 19:
                    case 26:
                    case 27:
                        this.drawSkillPair(graphics, 25, 24, 0, 0, -(this.skillPhase % 2) * 80 - 32, 0, this.skillPhase % 2 * 80 + 32);
                        break;
                    case 20:
                    case 21:
                    case 24:
                    case 25:
                        this.drawSkillPair(graphics, 23, 22, 1, this.skillPhase % 2 * 60 + 32, -(this.skillPhase % 2) * 80 - 32,
                                -(this.skillPhase % 2) * 60 - 32, this.skillPhase % 2 * 80 + 32);
                        break;
                    case 30:
                    case 31:
                        this.drawSkillPair(graphics, 20, 21, 0, -(this.skillPhase % 2) * 60 - 32, 0, this.skillPhase % 2 * 60 + 32, 0);
                        this.drawSkillPair(graphics, 23, 22, 0, -(this.skillPhase % 2) * 60 - 32, -(this.skillPhase % 2) * 80 - 32,
                                this.skillPhase % 2 * 60 + 32, this.skillPhase % 2 * 80 + 32);
                        this.drawSkillPair(graphics, 25, 24, 0, 0, -(this.skillPhase % 2) * 80 - 32, 0, this.skillPhase % 2 * 80 + 32);
                        this.drawSkillPair(graphics, 23, 22, 1, this.skillPhase % 2 * 60 + 32, -(this.skillPhase % 2) * 80 - 32,
                                -(this.skillPhase % 2) * 60 - 32, this.skillPhase % 2 * 80 + 32);
                        break;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        // Phases 32 to 35 play frames 3 down to 0 at the hero.
                        this.hero.animations[24].frames[35 - this.skillPhase].drawSprite(graphics, this.hero.posX - offsetX,
                                this.hero.posY - offsetY, this.hero.mode);
                        break;
                    default:
                        break;
                }
            }
        }

        if (System.currentTimeMillis() - this.specialTime - 100L > 0L && !Game.paused) {
            this.skillPhase++;
            this.specialTime = System.currentTimeMillis();
        }

        // After phase 35 the skill ends and the saved facing returns.
        if (this.skillPhase - 35 > 0) {
            this.inSkill = false;
            this.hero.riseSpeed = 6;
            this.hero.walkSpeed = 9;
            this.hero.mode = this.savedFacing;
            this.hero.state = 0;
        }

        if (this.showFlash) {
            this.drawFlash(graphics, 120, 192);
        }
    }

    private void drawBurst(Graphics graphics, int x, int y) {
        // Frames 14 to 16, one per call, then hidden; drawFlash and drawFlare step the same way.
        this.hero.animations[24].frames[this.burstFrame].drawSprite(graphics, x, y, 2);
        this.burstFrame++;
        if (this.burstFrame - 16 > 0) {
            this.burstFrame = 14;
            this.showBurst = false;
        }
    }

    private void drawFlash(Graphics graphics, int x, int y) {
        this.hero.animations[24].frames[this.flashFrame].drawSprite(graphics, x, y, 2);
        this.flashFrame++;
        if (this.flashFrame - 19 > 0) {
            this.flashFrame = 17;
            this.showFlash = false;
        }
    }

    private void drawFlare(Graphics graphics, int x, int y) {
        this.hero.animations[25].frames[this.flareFrame].drawSprite(graphics, x, y, 0);
        this.flareFrame++;
        if (this.flareFrame - 1 > 0) {
            this.flareFrame = 0;
            this.showFlare = false;
            this.showFlare2 = false;
        }
    }

    private void resetComboFrames() {
        // Rewinds the finisher animations so they start from frame 0 next time.
        if (this.comboStep - 18 == 0 && this.hero.animations[18].frameIndex > 0) {
            this.hero.animations[18].frameIndex = 0;
            return;
        }
        if (this.comboStep - 23 == 0 && this.hero.animations[23].frameIndex - 2 > 0) {
            this.hero.animations[23].frameIndex = 0;
        }
    }

    private void shakeScreen(int times, int amount) {
        // Offsets the camera by -amount then +amount on alternate calls for times calls, then
        // clears both shake flags.
        if (this.shakeTicks - times < 0) {
            if (this.shakeTicks % 2 == 0) {
                cameraX -= amount;
                cameraY -= amount;
            } else {
                cameraX += amount;
                cameraY += amount;
            }
            this.shakeTicks++;
            return;
        }
        this.shakeTicks = 0;
        this.heavyShake = false;
        this.lightShake = false;
    }

    /**
     * 伤害数字绘制
     */
    private static void drawDamage(Graphics graphics, Sprite target, int x, int y) {
        if (target.damage > 0) {
            // The number rises 3 px every 25 ms and is cleared after 7 steps.
            drawScore(graphics, Game.damageDigits, target.damage, x, Assets.damageDigitWidth, y - target.damageStep * 3, 2);
            if (target.critical) {
                graphics.drawImage(Game.critImage, x, y - target.damageStep * 3, 33);
            }
            if (System.currentTimeMillis() - target.damageTime - 25L > 0L && !Game.paused) {
                target.damageTime = System.currentTimeMillis();
                target.damageStep++;
            }
            if (target.damageStep - 6 > 0) {
                target.damageStep = 0;
                target.damage = 0;
                target.critical = false;
            }
        }
    }

    private static void clampCamera() {
        cameraX = Math.max(0, cameraX);
        // Keeps the view inside the map: width 640 with cameraX 500 gives min(640, 740) - 240 =
        // 400.
        cameraX = Math.min(mapWidth << 4, cameraX + 240) - 240;
        cameraY = Math.max(0, cameraY);
        cameraY = Math.min(mapHeight << 4, cameraY + 320) - 320;
    }

    private void drawSparks(Graphics graphics) {
        graphics.setColor(-1);
        for (byte i = 9; i > 0; i--) {
            for (byte j = 0; j - 10 < 0; j++) {
                // Shifts every row down one, dropping the oldest.
                this.sparkData[i][j] = this.sparkData[i - 1][j];
            }
        }
        for (byte i = 0; i - 10 < 0; i++) {
            // New row: base i*20 plus 0..120 minus 10, scaled by 100 with 0..120 noise; 80 becomes
            // 8060, drawn at x 201 and y offset 60.
            this.sparkData[0][i] = i * 20 + randomRange(0, 120) - 10;
            if (this.sparkData[0][i] >= 0) {
                this.sparkData[0][i] = this.sparkData[0][i] * 100 + randomRange(0, 120);
            } else {
                this.sparkData[0][i] = this.sparkData[0][i] * 100 - randomRange(0, 120);
            }
        }
        for (byte i = 0; i - 10 < 0; i++) {
            if (this.sparkData[i][0] / 100 - 300 != 0) {
                for (byte j = 0; j - 10 < 0; j++) {
                    graphics.fillArc(this.sparkData[i][j] / 40, i * 24 + Math.abs(this.sparkData[i][j]) % 100,
                            1 + randomRange(0, 3), 1 + randomRange(0, 3), 0, 360);
                }
            }
        }
    }

    public static void drawScore(Graphics graphics, Image[] digits, int value, int x, int digitWidth, int y, int align) {
        // Clamped to six digits; align 1 ends at x, align 2 centers on x, others start at x.
        if (value - 999999 > 0) {
            value = 999999;
        }
        if (value - 10 < 0) {
            if (align - 2 == 0) {
                x -= digitWidth >> 1;
            }
            graphics.drawImage(digits[value], x, y, 0);
            return;
        }
        if (value - 9 > 0 && value - 100 < 0) {
            if (align - 1 == 0) {
                x -= digitWidth;
            } else if (align - 2 == 0) {
                x -= digitWidth;
            }
            graphics.drawImage(digits[value / 10], x, y, 0);
            graphics.drawImage(digits[value % 10], x + digitWidth, y, 0);
            return;
        }
        if (value - 99 > 0 && value - 1000 < 0) {
            if (align - 1 == 0) {
                x -= digitWidth << 1;
            } else if (align - 2 == 0) {
                // Three digits of width 8 centered move x left by 12.
                x -= digitWidth * 3 >> 1;
            }
            graphics.drawImage(digits[value / 100], x, y, 0);
            graphics.drawImage(digits[value % 100 / 10], x + digitWidth, y, 0);
            graphics.drawImage(digits[value % 10], x + (digitWidth << 1), y, 0);
            return;
        }
        if (value - 999 > 0 && value - 10000 < 0) {
            if (align - 1 == 0) {
                x -= digitWidth * 3;
            } else if (align - 2 == 0) {
                x -= digitWidth << 1;
            }
            graphics.drawImage(digits[value / 1000], x, y, 0);
            graphics.drawImage(digits[value % 1000 / 100], x + digitWidth, y, 0);
            graphics.drawImage(digits[value % 100 / 10], x + (digitWidth << 1), y, 0);
            graphics.drawImage(digits[value % 10], x + digitWidth * 3, y, 0);
            return;
        }
        if (value - 9999 > 0 && value - 100000 < 0) {
            if (align - 1 == 0) {
                x -= digitWidth << 2;
            } else if (align - 2 == 0) {
                x -= digitWidth * 5 >> 1;
            }
            graphics.drawImage(digits[value / 10000], x, y, 0);
            graphics.drawImage(digits[value % 10000 / 1000], x + digitWidth, y, 0);
            graphics.drawImage(digits[value % 1000 / 100], x + (digitWidth << 1), y, 0);
            graphics.drawImage(digits[value % 100 / 10], x + digitWidth * 3, y, 0);
            graphics.drawImage(digits[value % 10], x + (digitWidth << 2), y, 0);
            return;
        }
        if (value - 99999 > 0 && value - 1000000 < 0) {
            if (align - 1 == 0) {
                x -= digitWidth * 5;
            } else if (align - 2 == 0) {
                x -= digitWidth * 6 >> 1;
            }
            graphics.drawImage(digits[value / 100000], x, y, 0);
            graphics.drawImage(digits[value % 100000 / 10000], x + digitWidth, y, 0);
            graphics.drawImage(digits[value % 10000 / 1000], x + (digitWidth << 1), y, 0);
            graphics.drawImage(digits[value % 1000 / 100], x + digitWidth * 3, y, 0);
            graphics.drawImage(digits[value % 100 / 10], x + (digitWidth << 2), y, 0);
            graphics.drawImage(digits[value % 10], x + digitWidth * 5, y, 0);
        }
    }
}

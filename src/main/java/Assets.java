/*
 * Holds the game's shared static state and a few formulas: a font, offsets of images packed in
 * resource files, rectangles cut from a UI sheet, stat and item tables that SaveRecord persists,
 * per-chapter lookup tables and HUD sizes. Other classes read and write these fields directly, so
 * every value here is global and lasts for the whole run. The static methods turn a page and
 * chapter into a tier, a tier into gold, and attack against defence into a damage roll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Assets {

    /**
     * Game.paint compares the Graphics font with this one by reference and sets it only when they
     * differ.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // entries of ui.bin (0..18) and cg.bin (20..25)
    public static int[] imageOffsets = {0, 261, 425, 1105, 1377, 1497, 1577, 1687, 1789, 1897, 1985, 2082, 2164,
            2252, 2340, 2428, 2516, 0, 2604, 0, 0, 481, 867, 1253, 1638, 2023};

    // x, y, width, height on the UI slice sheet
    public static int[][] sliceIndices = {{0, 0, 60, 80}, {60, 0, 80, 6}, {60, 6, 80, 6}, {140, 0, 60, 80},
            {0, 80, 20, 20}, {20, 80, 20, 20}, {40, 80, 20, 20}, {60, 80, 20, 20}, {80, 80, 20, 20},
            {100, 80, 20, 20}, {120, 80, 20, 20}, {140, 80, 20, 20}, {160, 80, 20, 20}, {60, 12, 20, 3},
            {60, 16, 24, 5}, {60, 24, 100, 6}};

    public static int[] scrollOffsets = {0, 40, 80, 120, 160};

    public static int[][] dialogData;
    public static String[] helpData;
    public static int bubbleX;
    public static int bubbleY;
    public static int menuX;
    public static int menuY;
    public static int boxX;
    public static int boxY;
    public static int cursorX;
    public static int cursorY;

    // life, attack, defence, critical
    public static int[] levels = new int[4];
    /**
     * recalculate copies entries 1 and 2 of this array into bonus and bonusB, so those two only
     * follow it after a call.
     */
    public static int[] offsets = new int[4];
    public static int[] costs = new int[4];
    /**
     * Entry 0 is the hero's maximum life: Game's life bar, the life potion and a new game's
     * starting life all use it.
     */
    public static int[] bases = new int[4];
    public static int[] basePrices = {100, 25, 10, 4};
    public static int[] perLevel = {50, 5, 3, 1};
    public static int[] extras = new int[3];
    public static int[] lineValues = new int[4];
    public static String[] lineSuffixes = new String[4];
    public static int timeScale = 1;
    public static int bonus;
    public static int bonusB;

    /**
     * Entry 0 is spent by the '*' key to restore half of maximum life, and entry 1 by the '#' key
     * to fill rage to 250.
     */
    public static int[] potionCounts = new int[2];
    /**
     * The index order matches Game.useItem: stealth, enemy freeze, double gold.
     */
    public static int[] itemCounts = new int[3];
    public static int[] slots = new int[3];
    /**
     * SaveRecord writes and reads this as a single byte.
     */
    public static byte slotCount = 3;
    public static boolean doubleGold;
    public static String[] potionNames = {"\u751f\u547d\u836f\u6c34", "\u6012\u6c14\u836f\u6c34"};
    public static String[] itemNames = {"\u6f5c\u884c\u7b26", "\u51b0\u51bb\u7b26", "\u53cc\u500d\u91d1\u5e01"};
    public static String[] barLabels = {"\u94c1\u5320", "\u836f\u5e08", "\u5546\u4eba", "\u957f\u8001", "\u536b\u5175",
            "\u6751\u6c11"};
    public static int[] alerts = new int[3];

    // by chapter, 0 unused
    public static byte[] portraitMap = {1, 1, 2, 3, 4, 5, 6};
    public static int[] portraits = {4, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    public static byte[] bossIndices = {0, 4, 4, 4, 4, 19, 4};
    public static byte[] bossCounts = {0, 0, 3, 3, 3, 3, 3};
    public static int[] tileCols = {8, 8, 8, 8, 8, 8, 8};
    public static byte[] blankTilesA = {8};
    public static byte[] blankTilesB = {8};
    public static byte[][] objectHides = new byte[6][];

    // role.bin images: kept for the game, by stage mode (town, tutorial, chapter << 1, boss (chapter << 1) + 1)
    public static byte[] roleIdsA = {0, 1};
    public static byte[] roleIdsB = {2, 3, 4, 5, 6};
    public static byte[][] roleIdsByMode = {{6}, {2, 4}, {2, 4}, {3, 5}, {2, 4}, {3, 5}, {2, 4}, {3, 5}, {2, 4}, {3, 5},
            {2, 4}, {3, 5}, {2, 4}, {3, 5}};

    public static Image[] roleImages;
    public static Image[] titleImages;
    public static Image[] tileImages;

    public static int digitWidth = 10;
    public static int damageDigitWidth = 8;
    public static int hpBarWidth = 20;
    public static int hpFrameWidth = 24;
    public static int textY = 70;

    // read by MessageDialog's other dialog types, which this game does not open
    public static int optionHeight;
    public static int[] statBarRect = new int[4];
    public static int[] digitRect = new int[4];
    public static int[] statValues = new int[4];
    public static int[] statMaxValues = new int[4];
    public static int level = 1;
    public static int[] previewRect = new int[4];
    public static int[][] previewOffsets = new int[6][2];
    public static int cursor;
    public static String[] options = new String[0];
    public static int[][] optionOffsets = new int[5][6];
    public static Object pendingData;

    /**
     * Each page holds five chapters, so page 2, chapter 3 gives (2 - 1) * 5 + 3 = 8;
     * Game.loadStage computes progress with the same formula.
     */
    public static int levelTier(int page, int chapter) {
        return (page - 1) * 5 + chapter;
    }

    /**
     * Tier 8 pays 80 here and 800 from bossGold.
     */
    public static int baseGold(int tier) {
        return tier * 10;
    }

    public static int bossGold(int tier) {
        return tier * 100;
    }

    /**
     * Half the defence is taken from attack, and the roll is then drawn from ten percent either
     * side: attack 50 against defence 20 gives 40 and a range of 36 to 44. Below 10 the integer
     * tenth is 0, so there is no spread. A zero or negative result is raised to 1, so every hit
     * does at least 1.
     */
    public static int damageRoll(int attack, int defense) {
        int damage = attack - (defense >> 1);
        damage = StageScene.randomRange(damage - damage / 10, damage + damage / 10);
        return Math.max(1, damage);
    }

    public static void recalculate() {
        bonus = offsets[1];
        bonusB = offsets[2];
    }
}

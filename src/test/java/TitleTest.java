/*
 * Drives the title canvas with key codes. Before each test, setUp reaches a fresh, save-free title
 * with the music question open. toMenu answers the question and can write a save so the menu shows
 * its with-save form. Tests read the private menuSelection by reflection and MainCanvas's statics
 * for music, dialog and page state. As the tests trace it, keys 8 and -2 step the selection
 * forward, and keys 2, 4 and -1 step it back, wrapping through 0 to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class TitleTest {

    private MainCanvas title;

    @Before
    public void setUp() throws Exception {
        Phone.freshTitle();
        this.title = MainCanvas.instance;
    }

    private byte selection() throws Exception {
        // menuSelection is a private byte, so reflection returns it boxed.
        return ((Byte) Phone.field(this.title, "menuSelection")).byteValue();
    }

    // the player answers the music question, then a save of the given progress exists
    private void toMenu(int key, int progress) throws Exception {
        // A progress of 0 writes nothing, leaving the save-free state freshTitle made. Otherwise
        // SaveRecord stores pendingStage, and checkSaveRecord makes the title offer it.
        Phone.press(key);
        if (progress > 0) {
            StageScene.pendingStage = progress;
            new SaveRecord().saveRecord();
            this.title.checkSaveRecord();
        }
    }

    @Test
    public void launchShowsTheMusicQuestionOverTheTitle() {
        assertSame(this.title, Phone.screen());
        assertTrue(this.title.askingMusic);
        assertTrue(MainCanvas.dialogBox.isRunning());
        // The pixel colour is compared at the bottom-left corner with the question shown.
        assertEquals(0x1e285a, Phone.pixel(1, 318));
    }

    @Test
    public void yesStartsTheLoopingTitleMusic() {
        // The left soft key answers yes; noLeavesTheMusicOff shows that the right soft key answers
        // no.
        Phone.press(-6);
        assertTrue(MainCanvas.musicOn);
        assertFalse(this.title.askingMusic);
        assertEquals(Player.STARTED, MainCanvas.music.getState());
    }

    @Test
    public void noLeavesTheMusicOff() {
        Phone.press(-7);
        assertFalse(MainCanvas.musicOn);
        assertFalse(MainCanvas.dialogBox.isRunning());
    }

    @Test
    public void menuCyclesSevenItemsAndSkipsContinueWithoutASave() throws Exception {
        toMenu(-7, 0);
        StringBuffer seen = new StringBuffer();
        // Without a save, stepping forward from 0 gives 3, 4, 5, 6, 0, 3, so items 1 and 2 are
        // never reached. Two back steps from 3 then go to 0 and wrap to 6.
        for (int i = 0; i < 6; i++) {
            Phone.press(i % 2 == 0 ? 56 : -2);
            seen.append(selection());
        }
        assertEquals("345603", seen.toString());
        Phone.press(50);
        Phone.press(-1);
        assertEquals(6, selection());
    }

    @Test
    public void menuShowsContinueAndTheMusicOnItemWithASave() throws Exception {
        // With progress 2 saved and music on, the menu opens on 1. Key 6 moves it to 2, and two
        // presses of key 4 go 2, 1, 0.
        toMenu(-6, 2);
        assertEquals(1, selection());
        Phone.press(54);
        assertEquals(2, selection());
        Phone.press(52);
        Phone.press(52);
        assertEquals(0, selection());
    }

    @Test
    public void aKeyWithNoMeaningChangesNothing() throws Exception {
        toMenu(-7, 0);
        // Key 9 moves nothing, opens no dialog and leaves the title shown.
        Phone.press(57);
        assertEquals(0, selection());
        assertFalse(MainCanvas.dialogBox.isRunning());
        assertSame(this.title, Phone.screen());
    }

    @Test
    public void newGameRunsTheStoryThenEntersTheFirstStage() throws Exception {
        toMenu(-7, 0);
        Phone.press(53);
        // Key 5 on item 0 records the story's start time. Moving that 30 s into the past lets the
        // story end without real waiting, landing on chapter 1 step 1.
        assertNotEquals(0, this.title.storyStartTime);
        this.title.storyStartTime -= 30000;
        Phone.waitForScreen(Game.class);
        assertEquals(1, Game.chapter);
        assertEquals(1, Game.step);
    }

    @Test
    public void rightSoftKeySkipsTheStory() throws Exception {
        toMenu(-7, 0);
        Phone.press(53);
        Phone.press(-7);
        Phone.waitForScreen(Game.class);
        assertEquals(1, Game.step);
    }

    @Test
    public void newGameWithASaveAsksFirstAndNoReturnsToTheMenu() throws Exception {
        toMenu(-7, 3);
        // With progress 3 saved, key 4 moves to item 0 and key 5 asks first. Answering with the
        // right soft key closes the question without starting the story and keeps the title.
        Phone.press(52);
        Phone.press(53);
        assertTrue(this.title.showingIntro);
        Phone.press(-7);
        assertFalse(this.title.showingIntro);
        assertEquals(0, this.title.storyStartTime);
        assertSame(this.title, Phone.screen());
    }

    @Test
    public void continueOnPageOneGoesToTheSavedChaptersTown() throws Exception {
        // Key 5 on the opening item with progress 3 goes to chapter 3 step 0 on page 1.
        toMenu(-7, 3);
        Phone.press(53);
        Phone.waitForScreen(Game.class);
        assertEquals(3, Game.chapter);
        assertEquals(0, Game.step);
        assertEquals(1, MainCanvas.currentPage);
    }

    @Test
    public void continueOnALaterPageOpensTheChapterMenu() throws Exception {
        // With progress 7, key 5 opens the chapter menu at selection 3. One step up and the left
        // soft key then start stage 5, chapter 5, on page 1.
        toMenu(-7, 7);
        Phone.press(53);
        assertTrue(this.title.showingChapterMenu);
        assertEquals(3, MainCanvas.dialogBox.getSelection());
        Phone.press(-1);
        Phone.press(-6);
        Phone.waitForScreen(Game.class);
        assertEquals(1, MainCanvas.currentPage);
        assertEquals(5, Game.stageNumber);
        assertEquals(5, Game.chapter);
    }

    @Test
    public void chapterMenuReturnGoesBackToTheMenu() throws Exception {
        toMenu(-7, 7);
        Phone.press(53);
        Phone.press(-7);
        assertFalse(this.title.showingChapterMenu);
        assertSame(this.title, Phone.screen());
    }

    @Test
    public void musicItemTogglesTheTitleMusic() throws Exception {
        toMenu(-7, 0);
        // One forward step from 0 reaches item 3, where each press of key 5 switches the music and
        // its player on or off.
        Phone.press(-2);
        Phone.press(53);
        assertTrue(MainCanvas.musicOn);
        assertEquals(Player.STARTED, MainCanvas.music.getState());
        Phone.press(53);
        assertFalse(MainCanvas.musicOn);
        assertNotEquals(Player.STARTED, MainCanvas.music.getState());
    }

    @Test
    public void helpScrollsAndClosesWithReturn() throws Exception {
        toMenu(-7, 0);
        // Three back steps go 0, 6, 5, 4 and reach help. Key -2 scrolls the dialog by 5, key -1
        // scrolls back to 0, and the right soft key closes it.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(4, selection());
        Phone.press(53);
        assertTrue(MainCanvas.dialogBox.isRunning());
        assertNotNull(Assets.helpData);
        Phone.press(-2);
        assertEquals(5, ((Integer) Phone.field(MainCanvas.dialogBox, "scroll")).intValue());
        Phone.press(-1);
        assertEquals(0, ((Integer) Phone.field(MainCanvas.dialogBox, "scroll")).intValue());
        Phone.press(-7);
        assertFalse(MainCanvas.dialogBox.isRunning());
    }

    @Test
    public void aboutShowsTheContactNumber() throws Exception {
        toMenu(-7, 0);
        // Two back steps go 0, 6, 5. The dialog keeps its text as a char array, which is rebuilt
        // into a String to check its ending.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(5, selection());
        Phone.press(53);
        String text = new String((char[]) Phone.field(MainCanvas.dialogBox, "text"));
        assertTrue(text.endsWith("010-55500000"));
        Phone.press(-7);
        assertFalse(MainCanvas.dialogBox.isRunning());
    }

    @Test
    public void hostPauseAndResumeStopAndRestartTheMusic() throws Exception {
        // Music must be on for the host's pauseApp to stop the player and its startApp to restart
        // it.
        toMenu(-6, 0);
        DragonCraft.instance.pauseApp();
        assertNotEquals(Player.STARTED, MainCanvas.music.getState());
        DragonCraft.instance.startApp();
        assertEquals(Player.STARTED, MainCanvas.music.getState());
    }
}

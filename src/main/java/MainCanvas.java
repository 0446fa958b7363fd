import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable, EventListener
{

	private boolean running;

	public static MainCanvas instance;

	

	public static Game game;

	



	public static MessageDialog dialogBox;

	

	protected boolean askingMusic;



	private static boolean hasSave;

	

	public static Scene scene;



	

	

	private String chapter1Text;

	

	private String chapter2Text;

	

	private String chapter3Text;

	

	private String chapter4Text;

	

	private String introText;

	

	private String startText;

	

	private String contactText;

	

	public static Image[] menuImages;

	

	private Image bgImage;

	

	private Image buttonImages;

	

	private Image arrowImage;

	

	private Image overlayImage;

	

	public static Image[] dialogImages;

	

	public static Image[] choiceImages;

	

	public static Image[] optionImages;

	

	public static Image[] panelImages;

	

	private Image[] cgImages;

	

	private String[][] storyLines;

	

	protected long storyStartTime = 0;

	

	private byte dialogResult;

	

	private byte menuSelection;

	

	private byte itemAbove;

	

	protected byte itemBelow;

	

	public static SoundManager soundManager = SoundManager.create();

	

	public static boolean musicOn;

	

	public static Player music;

	

	public static int currentPage;

	

	protected boolean showingIntro;

	

	protected boolean showingChapterMenu;

	

	public static int unitSize = 44;

	

	private int frameTick;

	/**
	 * Repaints about every 40 ms. Exceptions are swallowed so one bad frame does not end the loop,
	 * which stops only when enterScene clears running.
	 */
	public final void run()
	{
		while (this.running)
		{
			try
			{
				if (System.currentTimeMillis() - Game.blinkTime - 150 > 0)
				{
					Game.blink = !Game.blink;
					Game.blinkTime = System.currentTimeMillis();
				}

				this.frameTick ++;

				// frameTick cycles 0..7 and moves the menu arrows by up to 7 pixels.
				if (this.frameTick - 8 == 0)
				{
					this.frameTick = 0;
				}

				this.repaint();

				Thread.sleep(40);
			} catch (Exception e){}
		}
	}

	public final void start()
	{

		this.running = true;

		new Thread(this).start();
	}

	/**
	 * Music follows visibility, but only when the player has turned it on.
	 */
	protected final void showNotify()
	{
		if (MainCanvas.musicOn)
		{
			SoundManager.play(MainCanvas.music);
		}
	}

	protected final void hideNotify()
	{
		if (MainCanvas.musicOn)
		{
			SoundManager.stop(MainCanvas.music);
		}
	}

	public final void resume()
	{
		this.showNotify();
	}

	public final void pause()
	{
		this.hideNotify();
	}

	public MainCanvas()
	{
		this.setFullScreenMode(
		true);

		MainCanvas.instance =
		this;

		this.running = true;

		MainCanvas.dialogBox =
		new MessageDialog();

		this.loadCover();

		this.loadUiImages();

		this.loadDialogs();

		MainCanvas.menuImages =
		new Image[Assets.sliceIndices.length];

		Image uiImage =
		this.loadImageAt("ui.bin", Assets.imageOffsets[3]);

		MainCanvas.menuImages[0] = Game.sliceImage(Assets.sliceIndices[0],
				uiImage);

		MainCanvas.menuImages[3] = Game.sliceImage(Assets.sliceIndices[3],
				uiImage);

		this.checkSaveRecord();

		this.repaint();

		// Set before showDialog so the question gets a solid background and keyPressed routes its
		// answer to the music branch.
		this.askingMusic = true;

		this.showDialog(this.introText.toCharArray(), "是", "否", (byte) 0, 0);
	}

	/**
	 * With a save the cursor starts on option 1. Without one it starts on 0, and the item above
	 * wraps to 6, the last option.
	 */
	protected final void checkSaveRecord()
	{
		if (new SaveRecord().hasRecord("dcRms_sms_sms_2"))
		{

			hasSave = true;

			this.menuSelection = 1;

			this.itemAbove = 0;
		}
		else
		{

			hasSave = false;

			this.menuSelection = 0;

			this.itemAbove = 6;
		}
	}

	/**
	 * Stops this canvas's redraw loop and hands over to a Scene with its own thread. dialogBox is
	 * null afterwards; paint checks for that.
	 */
	private void enterScene(int mode)
	{
		this.chapter4Text = null;

		this.startText = null;

		this.introText = null;

		this.chapter3Text = null;

		this.chapter2Text = null;

		this.chapter1Text = null;

		this.contactText = null;

		Assets.helpData = null;

		this.overlayImage = null;

		this.arrowImage = null;

		this.buttonImages = null;

		this.bgImage = null;

		MainCanvas.dialogBox.release();

		MainCanvas.dialogBox = null;

		this.running = false;

		MainCanvas.scene = null;

		MainCanvas.scene = new Scene(mode);

		new Thread(MainCanvas.scene).start();

		DragonCraft.display.setCurrent(MainCanvas.scene);
	}

	protected final void loadHelp()
	{
		try
		{
			InputStream input =
			this.
			getClass().
			getResourceAsStream("/help.bin");

			DataInputStream stream =
			new DataInputStream(input);

			Assets.helpData = Game.readHelpData(stream);

			stream.close();

			input.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected final void loadCover()
	{
		try
		{
			InputStream input =
			this.
			getClass().
			getResourceAsStream("/cover.bin");

			DataInputStream stream =
			new DataInputStream(input);

			this.chapter1Text = stream.readUTF();

			this.chapter2Text = stream.readUTF();

			this.chapter3Text = stream.readUTF();

			this.chapter4Text = stream.readUTF();

			this.introText = stream.readUTF();

			this.startText = stream.readUTF();

			this.contactText = stream.readUTF();

			stream.close();

			input.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected final void loadUiImages()
	{
		this.buttonImages =
		this.loadImageAt("ui.bin", Assets.imageOffsets[0]);

		this.bgImage =
		this.loadImageAt("ui.bin", Assets.imageOffsets[2]);

		this.arrowImage =
		this.loadImageAt("ui.bin", Assets.imageOffsets[4]);

		this.overlayImage =
		this.loadImageAt("ui.bin", Assets.imageOffsets[18]);
	}

	/**
	 * Slices the shared sheet by dialog.bin entries: 0..22 fill dialogImages, and 23..28 fill the
	 * choice, option and panel pairs. The table is dropped at the end, so every read of it must
	 * come first.
	 */
	private void loadDialogs()
	{
		Image sheet =
		this.loadImageAt("ui.bin", Assets.imageOffsets[1]);

		MainCanvas.dialogImages =
		new Image[23];

		try
		{
			InputStream input =
			this.
			getClass().
			getResourceAsStream("/dialog.bin");

			DataInputStream stream =
			new DataInputStream(input);

			Assets.dialogData = Game.readDialogData(stream);

			stream.close();

			input.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		for (byte index = 0; index - MainCanvas.dialogImages.length < 0; index++)
		{
			MainCanvas.dialogImages[index] = Game.sliceImage(
					Assets.dialogData[index],
					sheet);
		}

		Assets.bubbleX = Assets.dialogData[13][2];

		Assets.bubbleY = Assets.dialogData[14][2];

		Assets.menuX = Assets.dialogData[11][2];

		Assets.menuY = Assets.dialogData[11][3];

		Assets.boxX = Assets.dialogData[18][2];

		Assets.boxY = Assets.dialogData[18][3];

		Assets.cursorX = Assets.dialogData[17][2];

		Assets.cursorY = Assets.dialogData[17][3];

		MainCanvas.choiceImages =
		new Image[2];

		MainCanvas.choiceImages[0] = Game.sliceImage(Assets.dialogData[23],
				sheet);

		MainCanvas.choiceImages[1] = Game.sliceImage(Assets.dialogData[24],
				sheet);

		MainCanvas.optionImages =
		new Image[2];

		MainCanvas.optionImages[0] = Game.sliceImage(Assets.dialogData[25],
				sheet);

		MainCanvas.optionImages[1] = Game.sliceImage(Assets.dialogData[26],
				sheet);

		MainCanvas.panelImages =
		new Image[2];

		MainCanvas.panelImages[0] = Game.sliceImage(Assets.dialogData[27],
				sheet);

		MainCanvas.panelImages[1] = Game.sliceImage(Assets.dialogData[28],
				sheet);

		Assets.dialogData = null;
	}

	/**
	 * Slots 0..4 are the story pages (offsets 21..25), and slot 5 is the scrolling backdrop
	 * (offset 20). Setting storyStartTime puts paint and keyPressed into story mode.
	 */
	private void loadStory()
	{
		this.cgImages =
		new Image[6];

		for (byte index = 0; index - 5 < 0; index++)
		{
			this.cgImages[index] = this.loadImageAt("cg.bin",
					Assets.imageOffsets[index + 21]);
		}

		this.cgImages[5] =
		this.loadImageAt("cg.bin", Assets.imageOffsets[20]);

		try
		{
			InputStream input =
			this.
			getClass().
			getResourceAsStream("/story.bin");

			DataInputStream stream =
			new DataInputStream(input);

			this.storyLines =
			Game.readStoryLines(stream);

			stream.close();

			input.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		this.storyStartTime = System.currentTimeMillis();
	}

	

	/**
	 * storyStartTime is cleared first so paint and keyPressed leave story mode.
	 */
	private void endStory()
	{
		this.storyStartTime = 0;

		this.enterScene(1);

		this.cgImages = null;

		this.storyLines = null;
	}

	/**
	 * Anchor 40 is RIGHT|BOTTOM, pinning the hint to the bottom-right corner of the 240x320
	 * screen.
	 */
	protected static void drawSkipHint(Graphics graphics)
	{
		int color;
		if (Game.blink)
		{
			color = 16777073;
		}
		else
		{
			color = 16762368;
		}

		drawOutlinedText(graphics,
				color,
				12600624,
				">> 跳过",
				239,
				319,
				40);
	}

	public final void paint(Graphics graphics)
	{
		if (graphics.getFont() != Assets.font)
		{
			graphics.setFont(Assets.font);
		}

		if (this.storyStartTime != 0)
		{
			graphics.setColor(0);

			graphics.fillRect(0, 0, 240, 320);

			drawSkipHint(graphics);

			// The story runs for 30 seconds, one page every 6 seconds
			if (System.currentTimeMillis() - this.storyStartTime - 30000 < 0)
			{
				if (this.cgImages != null && this.storyLines != null)
				{
					int page;
					// One page per 6 s: at 13 s elapsed the page is 2.
					if (System.currentTimeMillis() - this.storyStartTime - 6000 < 0)
					{
						page = 0;
					}
					else if (System.currentTimeMillis() - this.storyStartTime - 12000 < 0)
					{
						page = 1;
					}
					else if (System.currentTimeMillis() - this.storyStartTime - 18000 < 0)
					{
						page = 2;
					}
					else if (System.currentTimeMillis() - this.storyStartTime - 24000 < 0)
					{
						page = 3;
					}
					else
					{
						page = 4;
					}

					graphics.setClip(0, 8, 240, 160);

					graphics.drawImage(this.cgImages[5],
							-Assets.scrollOffsets[page],
							8,
							0);

					graphics.setClip(0, 0, 240, 312);

					graphics.drawImage(this.cgImages[page],
							0,
							8,
							0);

					for (byte line = 0; line - this.storyLines[page].length < 0; line++)
					{
						drawOutlinedText(graphics,
								16777073,
								12600624,
								this.storyLines[page][line],
								120,
								160 + Assets.font.getHeight() * (line + 2) - 1,
								33);
					}

					return;
				}
			}
			else
			{

				this.endStory();
			}

			return;
		}

		if (this.bgImage != null && this.buttonImages != null && this.arrowImage != null && this.overlayImage != null)
		{
			graphics.drawImage(this.bgImage,
					0,
					0,
					0);

			if (this.askingMusic || this.showingChapterMenu || this.showingIntro)
			{
				graphics.drawImage(this.overlayImage,
						6,
						43,
						0);

			}
			else
			{
				// Rows are 17 px for the selection and 12 px, from x 85, for the neighbours, so
				// option 2 uses rows 34..50.
				drawClippedImage(graphics,
						this.buttonImages,
						11,
						67,
						85,
						17,
						0,
						this.menuSelection * 17);

				drawClippedImage(graphics,
						this.buttonImages,
						21,
						47,
						65,
						12,
						85,
						this.itemAbove * 12);

				drawClippedImage(graphics,
						this.buttonImages,
						21,
						92,
						65,
						12,
						85,
						this.itemBelow * 12);

				drawClippedImage(graphics,
						this.arrowImage,
						16,
						26 - this.frameTick,
						76,
						16,
						0,
						0);

				drawClippedImage(graphics,
						this.arrowImage,
						16,
						105 + this.frameTick,
						78,
						16,
						0,
						16);
			}
		}

		if (MainCanvas.dialogBox != null)
		{
			if (MainCanvas.dialogBox.isRunning())
			{
				MainCanvas.dialogBox.paint(graphics);
			}
		}
	}

	/**
	 * Draws the width x height window at (srcX, srcY) of image at (x, y), then restores the
	 * previous clip.
	 */
	private static void drawClippedImage(Graphics graphics,
			Image image,
			int x,
			int y,
			int width,
			int height,
			int srcX,
			int srcY)
	{
		int clipX =
		graphics.getClipX();

		int clipY =
		graphics.getClipY();

		int clipWidth =
		graphics.getClipWidth();

		int clipHeight =
		graphics.getClipHeight();

		graphics.setClip(x, y, width, height);

		graphics.drawImage(image,
				x - srcX,
				y - srcY,
				0);

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawOutlinedText(Graphics graphics,
			int color,
			int outlineColor,
			String text,
			int x,
			int y,
			int anchor)
	{
		// The main colour is drawn last so it covers the four 1-pixel offset copies. The graphics
		// colour stays at color.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x-1,y, anchor);
		graphics.drawString(text, x,y-1, anchor);
		graphics.drawString(text, x+1,y, anchor);
		graphics.drawString(text, x,y+1, anchor);
		graphics.setColor(color);


		graphics.drawString(text,
				x,
				y,
				anchor);
	}

	/**
	 * Only the music question and the start prompt get a solid background; help and contact set it
	 * after this call.
	 */
	private void showDialog(char[] text,
			String leftLabel,
			String rightLabel,
			byte type,
			int option)
	{
		if (MainCanvas.dialogBox.isRunning())
		{
			MainCanvas.dialogBox.solidBackground = false;

			MainCanvas.dialogBox.release();
		}

		MainCanvas.dialogBox.open(text,
				leftLabel,
				rightLabel,
				type,
				option,
				this);

		if (this.askingMusic || this.showingIntro)
		{
			MainCanvas.dialogBox.solidBackground = true;
		}
		else
		{
			MainCanvas.dialogBox.solidBackground = false;
		}
	}

	public final void onEvent(byte result)
	{
		this.dialogResult = result;
	}

	protected final Image loadImageAt(String file, int offset)
	{
		byte[] bytes;
		try
		{
			InputStream stream;
			(stream = this.
			getClass().
			getResourceAsStream(
			(new StringBuffer("/")).append(file).toString())).skip(offset);

			// Each entry starts with a big-endian length followed by the image data
			int length =
			((stream.read() & 255) << 24 |
					(stream.read() & 255) << 16) | (stream.read() & 255) << 8 | stream.read() & 255;

			// Bytes 00 00 01 2C give 300. readFully then needs all of them, and any failure
			// returns null.
			bytes = new byte[length];

			new DataInputStream(stream).readFully(bytes);

			stream.close();
		} catch (Exception e)
		{
			e.printStackTrace();

			System.out.println(e.getMessage());

			return null;
		}

		return Image.createImage(bytes,
				0,
				bytes.length);
	}

	/**
	 * Up one option, wrapping 0 to 6. Without a save, 1 is skipped; with music on, 3 becomes 2.
	 * Example with no save and music on: 4 -> 2, 2 -> 0.
	 */
	private static byte prevOption(byte option){
		byte result;
		if (option > 0)
		{
			result = (byte) (option - 1);

			if (!hasSave && result - 1 == 0)
			{
				result = 0;
			}
			else if (result - 3 == 0 && MainCanvas.musicOn)
			{
				result = 2;
			}
			else if (result - 2 == 0)
			{
				if (!hasSave)
				{
					result = 0;
				}
				else
				{
					result = 1;
				}
			}
		}
		else
		{
			result = 6;
		}
		return result;
	}

	/**
	 * Down one option, wrapping 6 to 0. Without a save, 0 goes to 2, or to 3 when music is off; 2
	 * always goes to 4.
	 */
	private static byte nextOption(byte option){
		byte result;
		if (option - 6 < 0)
		{
			result = (byte) (option + 1);

			if (!hasSave && result - 1 == 0)
			{
				if (MainCanvas.musicOn)
				{
					result = 2;
				}
				else
				{
					result = 3;
				}
			}
			else if (result - 3 == 0)
			{
				result = 4;
			}
		}
		else
		{
			result = 0;
		}
		return result;
	}


	public final void keyPressed(int keyCode)
	{
		// In story mode only key -7 acts, and it skips the story.
		if (this.storyStartTime != 0)
		{
			if (keyCode - -7 == 0)
			{
				this.endStory();
			}

			return;
		}

		// While a dialog is open the key goes to it and its result is handled here
		if (MainCanvas.dialogBox.isRunning())
		{
			// Cleared before handleKey so a stale result is not acted on; onEvent sets it during
			// the call.
			this.dialogResult =
			0;

			MainCanvas.dialogBox.handleKey(keyCode);

			if (this.askingMusic)
			{
				if (this.dialogResult - 100 == 0)
				{

					MainCanvas.music =
					MainCanvas.soundManager.
					load("/mid/title.mid");

					SoundManager.play(MainCanvas.music);

					MainCanvas.musicOn =
					true;

					this.itemBelow =
					2;

					this.askingMusic =
					false;
				}
				else
				{
					// Any result other than 100 or 101 returns without a repaint.
					if (this.dialogResult - 101 != 0)
					{
						return;
					}

					SoundManager.stop(MainCanvas.music);

					MainCanvas.musicOn =
					false;

					this.itemBelow =
					3;

					this.askingMusic =
					false;
				}
			}
			else if (this.showingIntro)
			{
				if (this.dialogResult - 100 == 0)
				{
					this.showingIntro =
					false;

					this.loadStory();
				}
				else
				{
					if (this.dialogResult - 101 != 0)
					{
						return;
					}

					this.showingIntro =
					false;
				}
			}
			else if (this.showingChapterMenu)
			{
				if (this.dialogResult - 100 == 0)
				{
					this.showingChapterMenu = false;

					currentPage = MainCanvas.dialogBox.getSelection() - 1;

					// Earlier pages open at stage 5; the page holding pendingStage opens at
					// pendingStage % 5, with 0 meaning 5. Example: pendingStage 12 gives stage 5
					// on page 2 and stage 2 on page 3.
					if (StageScene.pendingStage > MainCanvas.currentPage * 5)
					{

						Game.stageNumber = 5;
					}
					else
					{
						Game.stageNumber =
						StageScene.pendingStage % 5;
					}

					if (Game.stageNumber == 0)
					{
						Game.stageNumber =
						5;
					}

					this.enterScene(0);
				}
				else if (this.dialogResult - 101 == 0)
				{
					this.showingChapterMenu =
					false;
				}
			}

			this.repaint();

			return;
		}

		switch (keyCode)
		{
			case -4:
			case -2:
			case 54:
			case 56:

				this.menuSelection = nextOption(this.menuSelection);

				this.itemAbove = nextOption(this.itemAbove);

				this.itemBelow = nextOption(this.itemBelow);

				// nextOption assumes the music slot reads 2; with music off these lines turn it
				// into 3.
				if (!MainCanvas.musicOn)
				{
					if (this.menuSelection - 1 == 0)
					{
						this.itemBelow =
						3;
					}
					else if (this.menuSelection - 2 == 0)
					{
						this.menuSelection =
						3;
					}
					else if (this.menuSelection - 4 == 0)
					{
						this.itemAbove =
						3;
					}
				}

				this.repaint();

				return;

			case -3:
			case -1:
			case 50:
			case 52:

				this.menuSelection = prevOption(this.menuSelection);

				this.itemAbove = prevOption(this.itemAbove);

				this.itemBelow = prevOption(this.itemBelow);

				this.repaint();

				return;
		}

		// 53 is Canvas.KEY_NUM5.
		if (keyCode - 53 == 0 || keyCode - -5 == 0 || keyCode - -6 == 0)
		{
			SaveRecord save;

			switch (this.menuSelection)
			{
				case 0:

					// With a save, a new game first asks for confirmation.
					if (new SaveRecord().hasRecord("dcRms_sms_sms_2"))
					{
						this.showingIntro =
						true;

						this.showDialog(this.startText.toCharArray(), "是", "否", (byte) 0, 0);
					}
					else
					{

						this.loadStory();
					}

					return;

				case 1:

					if ((save =
							new SaveRecord()).hasRecord("dcRms_sms_sms_2"))
					{
						save.readRecord();
					}

					// Integer division: stage 7 gives page 2, and stages 0..5 give page 1.
					if ((MainCanvas.currentPage = (StageScene.pendingStage - 1) / 5 + 1) - 1 < 0)
					{

						MainCanvas.currentPage =
						1;
					}

					if (MainCanvas.currentPage - 1 == 0)
					{

						// Page 1 starts directly: stage 5 stays 5 and stage 0 becomes 1.
						Game.stageNumber =
						StageScene.pendingStage % 5;

						if (Game.stageNumber == 0)
						{
							if (StageScene.pendingStage == 5)
							{
								Game.stageNumber =
								5;
							}

							if (StageScene.pendingStage == 0)
							{
								Game.stageNumber =
								1;
							}
						}

						this.enterScene(0);

						return;
					}

					this.showingChapterMenu =
					true;

					switch (MainCanvas.currentPage)
					{
						case 2:

							char[] firstChapter =
							this.chapter1Text.toCharArray();

							this.showDialog(firstChapter, "进入", "返回", (byte) 3, 2);

							break;
						case 3:

							char[] firstTwoChapters = (new StringBuffer(String.valueOf(this.chapter1Text))).
							append(this.chapter2Text).
							toString().toCharArray();

							this.showDialog(firstTwoChapters, "进入", "返回", (byte) 3, 3);

							break;
						case 4:

							char[] firstThreeChapters = (new StringBuffer(String.valueOf(this.chapter1Text))).
							append(this.chapter2Text).
							append(this.chapter3Text).
							toString().toCharArray();

							this.showDialog(firstThreeChapters, "进入", "返回", (byte) 3, 4);

							break;
						case 5:

							char[] allChapters = (new StringBuffer(String.valueOf(this.chapter1Text))).
							append(this.chapter2Text).
							append(this.chapter3Text).
							append(this.chapter4Text).
							toString().toCharArray();

							this.showDialog(allChapters, "进入", "返回", (byte) 3, 5);
					}

					// The cursor starts on the current page's chapter; the accept branch reverses
					// this with selection - 1.
					MainCanvas.dialogBox.setSelection((byte)

							(MainCanvas.currentPage + 1));

					return;

				case 2:
				case 3:

					// The assignment toggles musicOn, and the new value picks the branch.
					if (MainCanvas.musicOn =
							!MainCanvas.musicOn)
					{
						this.menuSelection =
						2;

						if (hasSave)
						{
							this.itemAbove =
							1;
						}
						else
						{
							this.itemAbove =
							0;
						}

						this.itemBelow =
						4;

						MainCanvas.music =
						MainCanvas.soundManager.
						load("/mid/title.mid");

						SoundManager.play(MainCanvas.music);
					}
					else
					{
						this.menuSelection =
						3;

						if (hasSave)
						{
							this.itemAbove =
							1;
						}
						else
						{
							this.itemAbove =
							0;
						}

						this.itemBelow =
						4;

						SoundManager.stop(MainCanvas.music);
					}

					this.repaint();

					return;

				case 4:

					// helpData is read afresh on each visit; enterScene clears it.
					this.loadHelp();

					char[] helpChars = (new StringBuffer(String.valueOf(Assets.helpData[0]))).
					append(Assets.helpData[1]).
					append(Assets.helpData[2]).
					append(Assets.helpData[4]).
					toString().toCharArray();

					this.showDialog(helpChars, "", "返回", (byte) 2, 0);

					// Set after showDialog, which leaves it false for this state.
					MainCanvas.dialogBox.solidBackground =
					true;

					return;

				case 5:

					char[] contactChars = (new StringBuffer(String.valueOf(this.contactText))).
					append("010-55500000").
					toString().toCharArray();

					this.showDialog(contactChars, "", "返回", (byte) 2, 0);

					MainCanvas.dialogBox.solidBackground =
					true;

					return;

				case 6:

					DragonCraft.instance.exit();
			}
		}
	}
}

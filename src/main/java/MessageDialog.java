/*
 * Shows a modal text box on a 240 by 320 screen. open wraps a character array into lines, sizes
 * and centers the box, and starts a thread that animates a hint and keeps the selection valid.
 * paint draws the frame, portraits, text, menu rows and extras, chosen by the dialog type and
 * Game.state. handleKey scrolls, moves the selection, or closes the box and reports a byte event
 * to the EventListener. The active flag ties them together: open sets it before starting the
 * thread, and handleKey or release clear it, which ends the thread and makes paint and handleKey
 * do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that open can hand itself to a new thread whose run loop lasts exactly as long as
 * active is true.
 */
public final class MessageDialog implements Runnable {
   /**
    * Extra pixels added to each line height: 0 for types 0, 2 and 4 (except types 0 and 2 in state
    * 21), 3 otherwise.
    */
   private byte linePadding;
   private int lineHeight;
   /**
    * Vertical shift of the option panel, set only when open runs in state 20 or 21; in other
    * states the previous value is kept.
    */
   private int optionOffset;
   private int width;
   private int height;
   /**
    * Number of text lines that fit in the full-height box, at least 1.
    */
   private int visibleLines;
   /**
    * Index of the first wrapped line drawn; the scroll keys keep it between 0 and lines.length -
    * visibleLines.
    */
   private int scroll;
   /**
    * One past the last drawn line; paint recomputes it every frame.
    */
   private int lastLine;
   /**
    * Vertical shift from the top position 10, nonzero only when the box is shrunk to fit short
    * text.
    */
   private int offsetY;
   private char[][] softKeys;
   private int softKeyCount;
   /**
    * Highlighted line index; in type 3 it cycles through 2..maxSelection and also picks preview
    * and option images at selection - 2.
    */
   private byte selection = 1;
   /**
    * Last selectable line, one more than the lastOption passed to open.
    */
   private int maxSelection;
   protected byte type;
   protected boolean solidBackground;
   protected boolean dimmed;
   private char[] text;
   private int[][] lines;
   /**
    * Eight rows of one colour value, blitted with alpha processing to shade the box eight pixels
    * at a time.
    */
   private int[] shadeRow;
   /**
    * Hint animation offset stepped by run: 0, 2, 4, 6, 8 and back to 0.
    */
   private byte animFrame;
   private EventListener listener;
   /**
    * Volatile because run polls it on its own thread while key and paint calls change it.
    */
   private volatile boolean active = false;

   protected final void setSelection(byte selection) {
      this.selection = selection;
   }

   protected final byte getSelection() {
      return this.selection;
   }

   /**
    * Must run before paint or handleKey, since it builds lines and sets active. Each call starts a
    * new animation thread. selection, solidBackground and dimmed carry over from earlier use
    * unless changed below.
    */
   protected final void open(char[] text, String leftKey, String rightKey, byte type, int lastOption, EventListener listener) {
      if (type - 4 != 0 && type - 2 != 0 && type != 0 || (type == 0 || type - 2 == 0) && Game.state - 21 == 0) {
         this.linePadding = 3;
      } else {
         this.linePadding = 0;
      }

      // Font height is capped at 19 before padding is added; for example, a 16-pixel font with
      // padding 3 gives 19.
      this.lineHeight = Math.min(Assets.font.getHeight(), 19) + this.linePadding;
      if (Game.state - 21 == 0) {
         // Centers the option panel within four line heights in state 21 or three in state 20; for
         // example, lineHeight 19 and optionHeight 40 in state 21 give ((76 - 40) >> 1) + 5 = 23.
         this.optionOffset = ((this.lineHeight << 2) - Assets.optionHeight >> 1) + 5;
      } else if (Game.state - 20 == 0) {
         this.optionOffset = ((this.lineHeight * 3) - Assets.optionHeight >> 1) + 3;
      }

      this.maxSelection = lastOption + 1;
      this.type = type;
      this.text = text;
      this.softKeys = new char[2][];
      this.softKeys[0] = leftKey.toCharArray();
      this.softKeys[1] = rightKey.toCharArray();
      // softKeys was just assigned a two-element array, so softKeyCount becomes 2 and handleKey
      // takes its key-by-key path.
      if (this.softKeys != null) {
         this.softKeyCount = this.softKeys.length;
      } else {
         this.softKeyCount = 0;
      }

      // Box size is fixed; with lineHeight 19, visibleLines is (300 - 4) / 19 - 1 = 14, and text
      // wraps at 231 - 14 = 217 pixels.
      this.width = 231;
      this.height = 300;
      this.visibleLines = Math.max(1, (this.height - 4) / this.lineHeight - 1);
      int wrapWidth = this.width - 4 - 10;
      this.scroll = 0;
      int pos = 0;

      int end;
      int lineCount;
      // The first pass only counts lines so the array can be sized exactly. The second pass
      // repeats the same calls and stores offsets, so both passes agree. Empty text gives zero
      // lines.
      for(lineCount = 0; pos - text.length < 0; ++lineCount) {
         pos = nextLineBreak(text, pos, text.length - pos, wrapWidth);
      }

      // each entry holds the start offset and length of one wrapped line
      this.lines = new int[lineCount][2];
      int index = 0;

      for(pos = 0; pos - text.length < 0; pos = end) {
         end = nextLineBreak(text, pos, text.length - pos, wrapWidth);
         this.lines[index][0] = pos;
         this.lines[index][1] = end - pos;
         ++index;
      }

      this.offsetY = 0;
      // Preliminary value; paint overwrites it with min(scroll + visibleLines, lines.length).
      this.lastLine = this.lines.length - this.visibleLines + 1;
      if (this.lines.length - this.visibleLines < 0) {
         // shrink the dialog to its content and center it vertically
         int fitted = this.lines.length * this.lineHeight;
         if (this.softKeyCount > 0) {
            // Reserve one more row for the soft key labels, then 6 pixels for the border.
            fitted += this.lineHeight;
         }

         fitted += 6;
         // For example, 3 lines of height 19 with soft keys give 57 + 19 + 6 = 82, so offsetY =
         // (300 - 82) >> 1 = 109 and the box stays in the middle.
         this.offsetY = this.height - fitted >> 1;
         this.height = fitted;
      }

      // The shade buffer is rebuilt only when missing or sized for a different width, so repeated
      // opens reuse it.
      if (this.shadeRow == null || this.shadeRow.length - (this.width << 3) != 0) {
         this.shadeRow = new int[this.width << 3];

         for(int k = 0; k - this.shadeRow.length < 0; ++k) {
            this.shadeRow[k] = -871541602;
         }
      }

      // active must be true before the thread starts, or run would read false and exit at once.
      this.active = true;
      this.listener = listener;
      (new Thread(this)).start();
      if (Game.state - 15 != 0 && Game.state - 17 != 0 && Game.state - 12 != 0 && Game.state - 19 != 0 && Game.state - 10 != 0 && Game.state - 11 != 0 && Game.state - 20 != 0 && Game.state - 22 != 0) {
         this.selection = 2;
      }

   }

   // returns the offset at which the next wrapped line begins
   private static int nextLineBreak(char[] chars, int start, int length, int maxWidth) {
      // Scans at most length characters plus one extra position, summing widths capped at 18,
      // until the width reaches maxWidth or a newline appears. Breaks fall between any two
      // characters, not only at spaces.
      int pos = start;
      int lineWidth = 0;
      int breakPos = -1;

      char ch;
      // pos is incremented after the width of the character just read is added, so when the width
      // limit stops the loop, pos is one past the character that overflowed.
      for(; pos - start - length <= 0 && lineWidth - maxWidth < 0; ++pos, lineWidth += Math.min(Assets.font.charWidth(ch), 18)) {
         // Position start + length is one past the slice; a space is measured there, so reaching
         // the end adds one more width before the loop stops.
         if (pos - start - length == 0) {
            ch = ' ';
         } else {
            ch = chars[pos];
         }

         if (ch == '\n') {
            // A newline ends the line at once, and pos stays on it.
            breakPos = pos;
            break;
         }

         if (pos - start - length + 1 == 0) {
            // Marks the end of the slice once its last character is read; this makes breakPos -
            // start equal length, which the first two return tests reject.
            breakPos = pos + 1;
         }
      }

      // After a newline, skip it and also one following space when at least two characters remain
      // after it; otherwise skip only the newline. For example, "AB\nC" from 0 finds the newline
      // at 2 and returns 3, so the line holds "AB\n".
      if (breakPos - start > 0 && breakPos - start - length + 2 < 0 && chars[breakPos + 1] == ' ') {
         return breakPos + 2;
      } else if (breakPos - start > 0 && breakPos - start - length < 0) {
         return breakPos + 1;
      } else if (pos - start - 1 > 0) {
         return pos - 1;
      } else if (pos - start == 0) {
         return pos + 1;
      } else {
         return pos;
      }
   }

   /**
    * Draws nothing unless active, so it does not read lines or text after release clears them.
    * Layers go from portraits, background and borders, through text rows, soft keys, scroll bar
    * and type-specific panels, to the dimming overlay last.
    */
   protected final void paint(Graphics g) {
      if (this.active) {
         // Type 4 shows a portrait above the box and a framed icon. The choice depends on
         // Game.state, and in other states on the game's dialog (an instance of this class), turn
         // parity, chapter, step and speaker.
         if (this.type - 4 == 0) {
            int highlight = 0;
            Image figure = null;
            Image icon = null;
            switch (Game.state) {
               case 10:
               case 12:
               case 14:
               case 15:
               case 17:
               case 19:
                  // Anchor 33 is Graphics.HCENTER | BOTTOM, so portraits stand on the box top at
                  // 10 + offsetY.
                  g.drawImage(MainCanvas.menuImages[0], 80, 10 + this.offsetY, 33);
                  g.drawImage(MainCanvas.menuImages[3], 160, 10 + this.offsetY + 5, 33);
                  break;
               case 18:
                  break;
               case 20:
                  figure = MainCanvas.menuImages[4];
                  icon = Game.icons[4];
                  break;
               default:
                  if (MainCanvas.game.dialog.active) {
                     // turn % 2 - 1 != 0 holds for non-negative even turns; chapter 6 uses image
                     // 8, other chapters use chapter + 6, and chapter 1 keeps the plain icon
                     // frame.
                     if (Game.turn % 2 - 1 != 0) {
                        if (Game.chapter - 6 == 0) {
                           figure = MainCanvas.menuImages[8];
                           icon = Game.icons[8];
                        } else {
                           figure = MainCanvas.menuImages[Game.chapter + 6];
                           icon = Game.icons[Game.chapter + 6];
                        }

                        if (Game.chapter - 1 == 0) {
                           break;
                        }
                     } else {
                        figure = MainCanvas.menuImages[0];
                        icon = Game.icons[0];
                     }
                  } else if (Game.step == 0) {
                     if (Game.turn % 2 == 0) {
                        figure = MainCanvas.menuImages[Game.speaker];
                        icon = Game.icons[Game.speaker];
                        // Only speakers 1, 2 and 5 get the active frame.
                        if (Game.speaker - 5 != 0 && Game.speaker - 2 != 0 && Game.speaker - 1 != 0) {
                           break;
                        }

                        highlight = 1;
                        break;
                     }

                     figure = MainCanvas.menuImages[0];
                     icon = Game.icons[0];
                  } else {
                     // With a nonzero step, only chapter 1, step 1 shows anyone; other cases draw
                     // neither image.
                     if (Game.chapter - 1 != 0 || Game.step - 1 != 0) {
                        break;
                     }

                     if (Game.turn % 2 == 0) {
                        figure = MainCanvas.menuImages[1];
                        icon = Game.icons[1];
                     } else {
                        figure = MainCanvas.menuImages[0];
                        icon = Game.icons[0];
                     }
                  }

                  highlight = 1;
                  break;
            }

            int iconY = 0;
            if (figure != null) {
               g.drawImage(figure, 120, 10 + this.offsetY, 33);
               // The icon is centered half the portrait's height above the box top; for example, a
               // 60-pixel portrait with offsetY 0 puts it at 10 - 30 = -20.
               iconY = 10 + this.offsetY - (figure.getHeight() >> 1);
            }

            if (icon != null) {
               // Both frames and the icon use anchor 3 (HCENTER | VCENTER); highlight 1 picks the
               // active frame.
               if (highlight == 0) {
                  g.drawImage(Game.iconFrame, 59, iconY, 3);
               } else {
                  g.drawImage(Game.iconFrameActive, 59, iconY, 3);
               }

               g.drawImage(icon, 60, iconY, 3);
            }
         } else if (this.type == 0 && (Game.state - 10 == 0 || Game.state - 12 == 0 || Game.state - 13 == 0 || Game.state - 16 == 0 || Game.state - 15 == 0 || Game.state - 17 == 0 || MainCanvas.instance.askingMusic || MainCanvas.instance.showingIntro)) {
            g.drawImage(MainCanvas.menuImages[0], 80, 10 + this.offsetY, 33);
            g.drawImage(MainCanvas.menuImages[3], 160, 4 + this.offsetY + 5, 33);
         } else if (this.type - 3 == 0 && Game.state - 18 == 0) {
            g.drawImage(MainCanvas.menuImages[3], 120, 10 + this.offsetY, 33);
         }

         // Shaded background, except for type 4, solid boxes, and type 0 in states 13 and 16,
         // which get an opaque fill with corner images.
         if (this.type - 4 != 0 && !this.solidBackground && (this.type != 0 || Game.state - 13 != 0 && Game.state - 16 != 0)) {
            if (!this.dimmed) {
               // Strips of eight rows from the shade buffer; the last strip is cut to what
               // remains, so height 82 ends with a 2-row strip at offset 80.
               for(int y = 10 + this.offsetY; y - 10 - this.offsetY - this.height < 0; y += 8) {
                  g.drawRGB(this.shadeRow, 0, this.width, 4, y, this.width, Math.min(8, 10 + this.offsetY + this.height - y), true);
               }
            } else {
               // setColor ignores the high byte, so this fill uses the colour without its alpha.
               g.setColor(-871541602);
               g.fillRect(5, 10 + this.offsetY, this.width - 1, this.height);
            }
         } else {
            g.setColor(999280);
            g.fillRect(4, 10 + this.offsetY, this.width, this.height);
            g.drawImage(MainCanvas.dialogImages[9], 6, 10 + this.offsetY + 2, 0);
            g.drawImage(MainCanvas.dialogImages[10], 4 + this.width - 1, 10 + this.offsetY + this.height - 1, 40);
         }

         // Three nested outlines: a light one on the box edge and darker ones one pixel inside and
         // one pixel outside.
         g.setColor(16378010);
         g.drawRect(4, 10 + this.offsetY, this.width, this.height);
         g.setColor(4064512);
         g.drawRect(5, 10 + this.offsetY + 1, this.width - 2, this.height - 2);
         g.drawRect(3, 10 + this.offsetY - 1, this.width + 2, this.height + 2);
         g.drawImage(MainCanvas.dialogImages[3], 2, 10 + this.offsetY + this.height - 7, 0);
         g.drawImage(MainCanvas.dialogImages[4], 4 + this.width + 3, 10 + this.offsetY + this.height - 7, 24);
         g.drawImage(MainCanvas.dialogImages[5], (this.width >> 1) + 4, 10 + this.offsetY + this.height - 1, 33);
         // Type 4 hint: the blink flag switches between two choice images, and a second image bobs
         // by animFrame, which run advances.
         if (this.type - 4 == 0) {
            int hint;
            if (Game.blink) {
               hint = 0;
            } else {
               hint = 1;
            }

            g.drawImage(MainCanvas.choiceImages[hint], 120, 12 + this.height + this.offsetY - 2 - this.lineHeight + 24 - 8, 17);
            g.drawImage(MainCanvas.dialogImages[12], 120, 12 + this.height + this.offsetY - 2 - this.lineHeight + this.animFrame - 8, 17);
         }

         // Top ornaments are drawn for type 4 and for types 0 and 2 outside state 21.
         if (this.type - 4 == 0 || (this.type - 2 == 0 || this.type == 0) && Game.state - 21 != 0) {
            g.drawImage(MainCanvas.dialogImages[7], 1, 10 + this.offsetY - 11, 0);
            g.drawImage(MainCanvas.dialogImages[8], 239, 10 + this.offsetY - 3, 24);
            g.drawImage(MainCanvas.dialogImages[6], (this.width >> 1) + 4, 10 + this.offsetY - 3, 17);
         }

         // Text starts 4 pixels below the box top and moves down one lineHeight per visible line,
         // blank ones included.
         int y = 12 + this.offsetY + 2;
         this.lastLine = Math.min(this.scroll + this.visibleLines, this.lines.length);

         for(int line = this.scroll; line - this.lastLine < 0; ++line) {
            int start = this.lines[line][0];
            int length;
            // A line that is only a newline is left blank; otherwise a trailing newline is cut off
            // before drawing.
            if ((length = this.lines[line][1]) - 1 != 0 || this.text[start] != '\n') {
               if (this.text[start + length - 1] == '\n') {
                  --length;
               }

               if (this.type - 3 != 0 && (this.type != 0 && this.type - 2 != 0 || Game.state - 21 != 0)) {
                  drawOutlinedChars(g, this.text, 16777073, 12600624, start, length, 6 + (this.width >> 1), y - 1, 17);
               } else {
                  if (line == 0) {
                     if (!this.solidBackground) {
                        g.drawImage(MainCanvas.dialogImages[0], 1, 10 + this.offsetY - 8, 0);
                     }

                     drawOutlinedChars(g, this.text, 16777073, 12600624, start, length, 6 + (this.width >> 1), y - 1, 17);
                  } else if (line - this.selection == 0) {
                     g.drawImage(MainCanvas.dialogImages[1], (this.width >> 1) + 5, y - 5, 17);
                  } else if (line - 1 > 0 && line - this.maxSelection - 1 < 0) {
                     g.drawImage(MainCanvas.dialogImages[2], (this.width >> 1) + 5, y - 5, 17);
                  } else if (this.type - 3 == 0 && Game.state - 15 == 0 && line - 7 == 0) {
                     g.setColor(1181696);
                     g.drawRect(this.width / 6 + 4, y - this.linePadding + 1, this.width / 3 << 1, this.lineHeight);
                     g.setColor(999280);
                     g.fillRect(this.width / 6 + 5, y - this.linePadding + 1, (this.width / 3 << 1) - 1, this.lineHeight);
                     if (Game.blink) {
                        MainCanvas.drawOutlinedText(g, 16777073, 12600624, "\u6309\u4f4f5\u952e\u4e0d\u677e\u53ef\u8fde\u7eed\u52a0\u70b9", 120, y + this.lineHeight, 17);
                     }
                  } else {
                     g.setColor(1181696);
                     g.drawRect(7, y - this.linePadding + 1, this.width - 6, this.lineHeight);
                     g.setColor(999280);
                     g.fillRect(8, y - this.linePadding + 1, this.width - 7, this.lineHeight);
                  }

                  int divisor;
                  // Stat rows 2..5 in that dialog put their label at a third of the width, leaving
                  // room for the numbers and bar; other rows are centered.
                  if (this.type - 3 == 0 && Game.state - 15 == 0 && line - 2 >= 0 && line - 5 <= 0) {
                     divisor = 3;
                  } else {
                     divisor = 2;
                  }

                  if (line - this.selection == 0 && Game.blink) {
                     drawOutlinedChars(g, this.text, 16777073, 12600624, start, length, 6 + this.width / divisor, y, 17);
                  } else if (line != 0) {
                     drawOutlinedChars(g, this.text, 16762368, 12600624, start, length, 6 + this.width / divisor, y, 17);
                  }

                  if (this.type - 3 == 0 && Game.state - 15 == 0 && line - 2 >= 0 && line - 5 <= 0) {
                     // stat row: current / maximum value and a filled bar
                     int barX = 240 + Assets.statBarRect[2] >> 1;
                     int gap = Assets.digitRect[2] - 1;
                     g.drawImage(Game.statSlash, barX + (gap >> 1), y + 1, 17);
                     StageScene.drawScore(g, Game.statDigits, Assets.statValues[line - 2], barX - gap, gap, y, 1);
                     StageScene.drawScore(g, Game.statDigits, Assets.statMaxValues[line - 2], barX + gap, gap, y, 0);
                     g.drawImage(Game.statBarFrame, 121, y + 10, 0);
                     // The fill image is clipped to value / maximum of the bar width, for example
                     // 80 * 30 / 60 = 40 pixels; the clip is then reset to the whole 240 by 320
                     // screen.
                     g.setClip(120, y + 9, Assets.statBarRect[2] * Assets.statValues[line - 2] / Assets.statMaxValues[line - 2], Assets.statBarRect[3]);
                     g.drawImage(Game.statBarFill, 120, y + 9, 0);
                     g.setClip(0, 0, 240, 320);
                  }
               }
            }

            y += this.lineHeight;
         }

         // Soft key labels sit in the last row, left and right aligned (anchor 24 is RIGHT | TOP),
         // and are hidden while dimmed.
         if (this.softKeyCount > 0 && !this.dimmed) {
            int keyY = 12 + this.height + this.offsetY - 2 - this.lineHeight;
            MainCanvas.drawOutlinedText(g, 16777073, 12600624, String.valueOf(this.softKeys[0]), 8, keyY + 2, 0);
            MainCanvas.drawOutlinedText(g, 16777073, 12600624, String.valueOf(this.softKeys[1]), this.width + 4 - 2, keyY + 2, 24);
         }

         // Scroll thumb, drawn only when text overflows; for example, height 300 and 20 lines give
         // thumb = 300 / 20 / 2 * 3 - 1 = 20, a 100-pixel bar at y 12 + scroll * 20.
         if (this.visibleLines - this.lines.length < 0) {
            int thumb = this.height / this.lines.length / 2 * 3 - 1;
            int barX = 4 + this.width - 5 - 2;
            g.setColor(16762368);
            g.fillRect(barX, 12 + this.scroll * thumb, 5, thumb * 5);
         }

         switch (this.type) {
            case 0:
            case 2:
               if (Game.state - 21 == 0) {
                  // The option panel and the label for Assets.level sit four line heights below
                  // the box top, shifted by optionOffset.
                  g.drawImage(Game.optionPanel, 120, 10 + this.offsetY + 4 * this.lineHeight + this.optionOffset, 17);
                  g.drawImage(Game.levelLabels[Assets.level - 1], 120, 10 + this.offsetY + 4 * this.lineHeight + 3 + this.optionOffset, 17);
               }
               break;
            case 3:
               switch (Game.state) {
                  case 17:
                  case 23:
                     // Type 3 in states 17 and 23 frames a preview above the soft key row. State
                     // 17 shows preview selection - 2 with image selection + 5, and state 23 shows
                     // preview 5 with image 8.
                     int previewX = 240 - Assets.previewRect[2] >> 1;
                     int previewY = 10 + this.offsetY + this.height - 2 - this.lineHeight;
                     g.setColor(16378010);
                     g.drawRect(previewX - 2, previewY - Assets.previewRect[3] - 2, Assets.previewRect[2] + 3, Assets.previewRect[3] + 3);
                     g.setColor(4064512);
                     g.drawRect(previewX - 1, previewY - Assets.previewRect[3] - 1, Assets.previewRect[2] + 1, Assets.previewRect[3] + 1);
                     g.drawRect(previewX - 3, previewY - Assets.previewRect[3] - 3, Assets.previewRect[2] + 5, Assets.previewRect[3] + 5);
                     if (Game.state - 17 == 0) {
                        g.drawImage(Game.previewImages[this.selection - 2], 120, previewY, 33);
                        g.drawImage(MainCanvas.menuImages[this.selection + 5], (240 - Assets.previewRect[2] >> 1) + Assets.previewOffsets[this.selection - 2][0] + 2, previewY - Assets.previewRect[3] + Assets.previewOffsets[this.selection - 2][1], 0);
                        break;
                     }

                     g.drawImage(Game.previewImages[5], 120, previewY, 33);
                     g.drawImage(MainCanvas.menuImages[8], (240 - Assets.previewRect[2] >> 1) + Assets.previewOffsets[5][0] + 2, previewY - Assets.previewRect[3] + Assets.previewOffsets[5][1], 0);
                     break;
                  case 20:
                     // State 20: blinking arrows flank row cursor + 2 while cursor is inside
                     // options, and the panel below the options shows the label for selection - 2.
                     if (Assets.cursor - Assets.options.length < 0) {
                        int shift;
                        if (Game.blink) {
                           shift = 1;
                        } else {
                           shift = 0;
                        }

                        g.drawImage(Game.arrowLeft, shift + 8, 10 + this.offsetY + (Assets.cursor + 2) * this.lineHeight + 2, 0);
                        g.drawImage(Game.arrowRight, 6 + this.width - 5 - shift, 10 + this.offsetY + (Assets.cursor + 2) * this.lineHeight + 2, 24);
                     }

                     g.drawImage(Game.optionPanel, 120, 10 + this.offsetY + (Assets.options.length + 2) * this.lineHeight + this.optionOffset, 17);
                     g.drawImage(Game.optionLabels[this.selection - 2], 120 + Assets.optionOffsets[this.selection - 2][4], 10 + this.offsetY + (Assets.options.length + 2) * this.lineHeight + Assets.optionOffsets[this.selection - 2][5] + this.optionOffset, 17);
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }

         // Drawn last so it covers the content, from 28 pixels below the box top down to one pixel
         // above the bottom edge.
         if (this.dimmed) {
            for(int shadeY = 10 + this.offsetY + 28; shadeY - 10 - this.offsetY - this.height - 1 < 0; shadeY += 8) {
               g.drawRGB(this.shadeRow, 0, this.width, 6, shadeY, this.width - 3, Math.min(8, 10 + this.offsetY + this.height - shadeY - 1), true);
            }
         }
      }

   }

   /**
    * Draws one pixel of outline as four copies offset left, up, right and down in colour 12600624,
    * then the main copy in color on top, all with anchor 17 (HCENTER | TOP).
    */
   private static void drawOutlinedChars(Graphics g, char[] chars, int color, int outlineColor, int offset, int length, int x, int y, int anchor) {
      g.setColor(12600624);
      g.drawChars(chars, offset, length, x - 1, y, 17);
      g.drawChars(chars, offset, length, x, y - 1, 17);
      g.drawChars(chars, offset, length, x + 1, y, 17);
      g.drawChars(chars, offset, length, x, y + 1, 17);
      g.setColor(color);
      g.drawChars(chars, offset, length, x, y, 17);
   }

   /**
    * Ignored unless active. Events 100 and 101 close the dialog with two outcomes, 103 closes it
    * in state 15, and type 3 may report selection itself. The move keys call the listener without
    * a check in the listed states, so those states need one.
    */
   protected final void handleKey(int key) {
      if (this.active) {
         // With no soft keys, any key closes the dialog with event 101.
         if (this.softKeyCount - 1 < 0) {
            this.active = false;
            if (this.listener != null) {
               this.listener.onEvent((byte)101);
            }
         } else {
            switch (key) {
               case -7:
                  // -7 drops Assets.pendingData for type 2 in state 10 and type 3 in state 18. It
                  // then closes types 0, 2 and 3 with 101 and type 4 with 100; type 1 stays open.
                  // The scene refresh runs in every case.
                  if ((this.type == 2 && Game.state == 10 || this.type == 3 && Game.state == 18) && Assets.pendingData != null) {
                     Assets.pendingData = null;
                  }

                  if (this.listener != null) {
                     if (this.type != 0 && this.type - 2 != 0 && this.type - 3 != 0) {
                        if (this.type - 4 == 0) {
                           this.active = false;
                           this.listener.onEvent((byte)100);
                        }
                     } else {
                        this.active = false;
                        this.listener.onEvent((byte)101);
                     }
                  }

                  refreshScene();
                  break;
               case -6:
                  // In state 15, dialogs other than type 4 ignore this key while
                  // StageScene.reserve is 0.
                  if (Game.state - 15 == 0 && this.type - 4 != 0 && StageScene.reserve == 0) {
                     return;
                  }

                  if (this.listener != null) {
                     // Only the branches that send an event deactivate the dialog, so outside
                     // state 15 a type 2 dialog stays open on -6.
                     if (Game.state - 15 == 0) {
                        this.active = false;
                        if (this.type - 4 == 0) {
                           this.listener.onEvent((byte)100);
                        } else {
                           this.listener.onEvent((byte)103);
                        }
                     } else if (this.type - 3 == 0 && (Game.state - 12 == 0 || Game.state - 11 == 0 || Game.state - 19 == 0 || Game.state - 20 == 0 || Game.state - 22 == 0 || MainCanvas.instance.showingChapterMenu)) {
                        this.active = false;
                        this.listener.onEvent((byte)100);
                     } else if (this.type == 0 || this.type - 1 == 0 || this.type - 4 == 0) {
                        this.active = false;
                        this.listener.onEvent((byte)100);
                     } else if (this.type - 3 == 0) {
                        this.active = false;
                        this.listener.onEvent(this.selection);
                     }
                  }

                  refreshScene();
                  return;
               case -5:
               case 53:
                  if (Game.state - 15 == 0 && this.type - 4 != 0 && StageScene.reserve == 0) {
                     return;
                  }

                  if (this.type == 2 && Game.state == 10 && Assets.pendingData != null) {
                     Assets.pendingData = null;
                  }

                  // -5 and 53 (Canvas.KEY_NUM5) deactivate first, even without a listener, and
                  // type 2 then sends 101 where -6 sends nothing.
                  this.active = false;
                  if (this.listener != null) {
                     if (Game.state - 15 == 0) {
                        if (this.type - 4 == 0) {
                           this.listener.onEvent((byte)100);
                        } else {
                           this.listener.onEvent((byte)103);
                        }
                     } else if (this.type - 3 == 0 && (Game.state - 12 == 0 || Game.state - 11 == 0 || Game.state - 19 == 0 || Game.state - 20 == 0 || Game.state - 22 == 0 || MainCanvas.instance.showingChapterMenu)) {
                        this.listener.onEvent((byte)100);
                     } else if (this.type != 0 && this.type - 1 != 0 && this.type - 4 != 0) {
                        if (this.type - 2 == 0) {
                           this.listener.onEvent((byte)101);
                        } else if (this.type - 3 == 0) {
                           this.listener.onEvent(this.selection);
                        }
                     } else {
                        this.listener.onEvent((byte)100);
                     }
                  }

                  refreshScene();
                  return;
               case -4:
               case -2:
               case 54:
               case 56:
                  // Type 3 moves the highlight down through 2..maxSelection and wraps to 2, so
                  // with maxSelection 5 it goes 4, 5, 2. Other types scroll five lines, clamped so
                  // the last page stays full.
                  if (this.type - 3 == 0) {
                     ++this.selection;
                     if (this.selection - this.maxSelection > 0) {
                        this.selection = 2;
                     }
                  } else if (this.lines.length - this.visibleLines > 0) {
                     this.scroll += 5;
                     if (this.scroll - this.lines.length + this.visibleLines > 0) {
                        this.scroll = this.lines.length - this.visibleLines;
                     }
                  }

                  // These states track the highlight live, so each move reports the new selection.
                  if (Game.state - 15 == 0 || Game.state - 12 == 0 || Game.state - 19 == 0 || Game.state - 11 == 0 || Game.state - 20 == 0 || Game.state - 22 == 0) {
                     this.listener.onEvent(this.selection);
                  }
                  break;
               case -3:
               case -1:
               case 50:
               case 52:
                  // Moving up wraps from 2 to maxSelection; scrolling up stops at 0.
                  if (this.type - 3 == 0) {
                     --this.selection;
                     if (this.selection - 2 < 0) {
                        this.selection = (byte)this.maxSelection;
                     }
                  } else {
                     this.scroll -= 5;
                     if (this.scroll < 0) {
                        this.scroll = 0;
                     }
                  }

                  if (Game.state - 15 == 0 || Game.state - 12 == 0 || Game.state - 19 == 0 || Game.state - 11 == 0 || Game.state - 20 == 0 || Game.state - 22 == 0) {
                     this.listener.onEvent(this.selection);
                  }
                  break;
               default:
                  return;
            }

         }
      }
   }

   /**
    * Asks the running game screen, if there is one, to refresh after one of the confirm or cancel
    * keys.
    */
   private static void refreshScene() {
      if (MainCanvas.game != null) {
         MainCanvas.game.refresh();
      }

   }

   protected final boolean isRunning() {
      return this.active;
   }

   /**
    * Runs on its own thread, sleeping 1 ms per pass, and ends once active is false.
    */
   public final void run() {
      long lastTick = 0L;

      while(this.active) {
         try {
            Thread.sleep(1L);
         } catch (InterruptedException ignored) {
         }

         // advance the hint animation every 50 ms
         if (System.currentTimeMillis() - lastTick - 50L > 0L) {
            // animFrame wraps at 10, so the hint image in paint moves through offsets 0 to 8.
            lastTick = System.currentTimeMillis();
            this.animFrame += 2;
            if (this.animFrame - 10 >= 0) {
               this.animFrame = 0;
            }
         }

         if (this.type - 3 == 0 && Game.state - 23 == 0 && this.selection - 1 == 0) {
            this.selection = 2;
         }
      }

   }

   /**
    * active is cleared first, so paint and handleKey stop before the dropped text, labels,
    * listener and lines are needed.
    */
   protected final void release() {
      this.active = false;
      this.text = null;
      this.softKeys = null;
      this.listener = null;
      this.lines = null;
      // Garbage collection is requested except for type 3 in state 15.
      if (this.type - 3 != 0 || Game.state - 15 != 0) {
         System.gc();
      }

   }
}

/*
 * Runs a set of menu screens from shared static state, picked by screenMode: 1 is a framed list
 * whose items can cycle through options, 2 is a two-column score table, 3 is a word-wrapped text
 * page with a scrollbar, and 4 is an on-screen keyboard for typing a name. handleInput reads the
 * key and pointer flags in GameLib once per call and clears them, replaying taps as queued key
 * presses. It then raises actionFired, optionChanged or submitted for the caller to read. paint
 * draws whichever mode is current from the same fields. initialize lays out the keyboard and
 * loadScores reads one record-store record holding the score table, sound and vibration flags and
 * level progress; saveScores writes it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member the menu code uses is static; an instance only serves as a CommandListener, and its
 * callback does nothing.
 */
public final class MenuUi implements CommandListener {
	/**
	 * typedText is the keyboard buffer and enteredText receives a copy of it when an entry is
	 * submitted. wrappedLines holds the text page produced by wrapText, and a null backgroundPath
	 * means screens are drawn without a background image.
	 */
	public static String enteredText,
			aboutLabel,
			leftSoftLabel,
			rightSoftLabel,
			quitLabel,
			helpLabel,
			downLabel,
			okLabel,
			titleText,
			alphabet,
			typedText,
			backgroundPath = null,
			wrappedLines[];

	/**
	 * In modes 1 and 2, contentLines are header lines drawn around the top of the panel; in mode 3
	 * only contentLines[0] is used, as the page title. itemOptions[i], when not null, is the list
	 * of choices for item i, and optionIndexes[i] is the one shown.
	 */
	public static String contentLines[], itemLabels[],
			scoreNames[],
			itemOptions[][];

	/**
	 * scrollOffset is the first visible list row in modes 1 and 2 and the first visible wrapped
	 * line in mode 3. visibleItemCount is recomputed from the panel or text area on every
	 * handleInput call.
	 */
	public static int selectedIndex, scrollOffset,
			lineHeight,
			visibleItemCount,
			scoreValues[],
			optionIndexes[],
			screenMode,
			panelTop = 15,
			marginX = 10;

	/**
	 * cursorRow and cursorColumn place the keyboard cursor in the grid, and cursorIndex =
	 * cursorRow * keyColumns + cursorColumn indexes the alphabet. The two values just past the
	 * last letter stand for the OK and delete keys.
	 */
	public static int lineCount, lineSpacing,
			textTopY,
			textBottomY,
			lastVisibleLine,
			cursorIndex,
			enteredTextX,
			enteredTextY,
			maxTextLength,
			cursorRow, cursorColumn,
			lastRowColumns,
			alphabetRows,
			keyCellHeight,
			keyCellWidth,
			keyboardHeight,
			keyboardWidth,
			cursorColor,
			entryY, entryX,
			keyColumns;

	/**
	 * panelFillColor is the panel frame colour and borderColor fills the panel inside it.
	 * panelColor and panelColorAlt are passed to Screen.fillRect when the background image is
	 * prepared.
	 */
	public static int panelFillColor = 16765075,
			borderColor = 0,
			panelColorAlt = -1625292800,
			textColor = 8355711,
			panelColor = -1625292800,
			panelHeight = 130,
			listOffset = 10,
			borderWidth = 1;

	/**
	 * lastActionTime spaces out accepted pointer taps, by 200 ms in keyboard mode and 300 ms
	 * elsewhere. cursorBlinkTime marks the last toggle of the text caret.
	 */
	public static long lastActionTime, cursorBlinkTime;

	public static Image arrowUpImage,
			arrowDownImage,
			selectImage,
			backgroundImage = null;

	/**
	 * actionFired and optionChanged are cleared at the start of every non-keyboard handleInput
	 * call, so each stays true only until the next call. submitted stays true until openTextEntry
	 * clears it.
	 */
	public static boolean repaintNeeded = false,
			actionFired,
			optionChanged,
			cursorBlinkOn,
			submitPending,
			submitted;

	public static Sprite sceneCache = null;

	public static boolean scrollLocked;

	public static String pendingText;

	public MenuUi() {
	}

	/**
	 * Loads the soft-key labels and arrow images, resets list state and reads the saved record. It
	 * then computes the keyboard grid from the ALPHABET property, which must be present because
	 * its length is taken without a null check.
	 */
	public static void initialize() {
		quitLabel = GameLib.getProperty("QUIT");
		downLabel = GameLib.getProperty("DOWN");
		helpLabel = GameLib.getProperty("HELP");
		aboutLabel = GameLib.getProperty("ABOUT");
		okLabel = GameLib.getProperty("OK");
		selectedIndex = 0;
		scrollOffset = 0;
		lineHeight = 24;
		visibleItemCount = 6;
		screenMode = 1;
		// Only three option slots exist, so options are possible only for the first three items;
		// every check tests item < itemOptions.length, so later items fall back to plain labels.
		itemOptions = new String[0x03][];
		optionIndexes = new int[0x03];

		// A failed image load is ignored and leaves later images null; a null selectImage makes
		// paint draw a striped highlight instead.
		try {
			arrowUpImage = GameLib.loadImage("/arrowUp");
			arrowDownImage = GameLib.loadImage("/arrowDown");
			selectImage = GameLib.loadImage("/select");
		} catch (Exception exception) {
		}
		// Besides the score table, this restores the sound and vibration flags and the highest
		// level and sub level reached.
		loadScores();
		keyColumns = 0x00;
		enteredTextY = 0x00;
		enteredTextX = 0x00;
		keyCellHeight = 0x00;
		keyCellWidth = 0x00;
		entryY = 0x00;
		entryX = 0x00;
		cursorColor = 0xff0000;
		lastRowColumns = 0x00;
		cursorRow = 0x00;
		cursorColumn = 0x00;
		cursorIndex = 0x00;
		keyboardHeight = 0x00;
		keyboardWidth = 0x00;
		alphabet = null;
		typedText = "";
		submitPending = false;
		cursorBlinkOn = false;
		// Entered text is limited to nine characters; handleInput refuses letters beyond that.
		maxTextLength = 0x09;
		alphabet = GameLib.getProperty("ALPHABET");
		// Each key cell is as wide as the OK label plus 2 px, so the OK key fits in one cell, and
		// as tall as the font plus 5 px.
		keyCellWidth = GameLib.font.getTextWidth(okLabel) + 0x02;
		keyCellHeight = GameLib.font.getFontHeight() + 0x05;
		keyColumns = 0x06;
		submitPending = false;
		cursorBlinkOn = false;
		typedText = "";
		// For a 26-letter alphabet in 6 columns: 26 / 6 gives 4 full rows, 26 % 6 leaves 2
		// letters, so there are 5 rows. The last row then holds 2 letters plus the OK and delete
		// keys, 4 columns in all.
		alphabetRows = alphabet.length() / keyColumns;
		lastRowColumns = alphabet.length() % keyColumns;
		if (lastRowColumns != 0) {
			alphabetRows++;
		}
		// the last row also holds the OK and delete keys
		lastRowColumns += 0x02;
		keyboardWidth = keyCellWidth * keyColumns;
		keyboardHeight = keyCellHeight * alphabetRows;
		// Shift binds looser than minus, so this is (width - keyboardWidth) / 2, which
		// centres the keyboard horizontally.
		entryX = Screen.width - keyboardWidth >> 0x01;
		// The keyboard starts 35 px from the top, below the title that paint centres at y 15.
		entryY = 0x23;
		// The text field is centred on the width of nine W characters. As with entryX, the
		// subtraction happens before the shift.
		enteredTextX = Screen.width - (GameLib.font.getTextWidth("W") * maxTextLength) >> 0x01;
		// The typed text sits one key cell plus 2 px below the keyboard; paint recomputes this
		// each frame and may move both up.
		enteredTextY = entryY + keyboardHeight + 0x02 + keyCellHeight;
	}

	/**
	 * Keyboard layout is set up by initialize. This empties the typed text, clears the last
	 * submission, switches modes and forces a full repaint.
	 */
	public static final void openTextEntry() {
		repaintNeeded = false;
		typedText = "";
		submitted = false;
		// Mode 4 sends paint and handleInput to the keyboard code; the cursor position and
		// enteredText from the previous entry are left as they were.
		screenMode = 0x04;
	}

	/**
	 * saveScores must run before the score arrays are cleared, because it returns without writing
	 * when either array is null.
	 */
	public static void dispose() {
		saveScores();
		if (wrappedLines != null) {
			for (int index = 0x00; index < wrappedLines.length; index++) {
				wrappedLines[index] = null;
			}
			wrappedLines = null;
		}
		itemLabels = null;
		scoreValues = null;
		scoreNames = null;
		itemOptions = null;
		optionIndexes = null;
		quitLabel = null;
		downLabel = null;
		helpLabel = null;
		aboutLabel = null;
		okLabel = null;
		leftSoftLabel = null;
		rightSoftLabel = null;
		arrowUpImage = null;
		arrowDownImage = null;
		selectImage = null;
		sceneCache = null;
		backgroundPath = null;
		itemLabels = null;
		GameLib.collectGarbage();
	}

	/**
	 * Builds a mutable copy of the background image so it can be drawn on. It paints black under
	 * the image, then fills a rectangle with Screen.fillRect: the whole image area in mode 3, the
	 * list panel otherwise. If the image cannot be loaded, both backgroundPath and backgroundImage
	 * are cleared and the caller gets nothing to draw.
	 */
	private static void loadBackgroundImage() {
		// The panel spans the screen minus marginX on each side; with a 176 px screen and the
		// default 10 this is 156.
		int panelWidth = Screen.width - (marginX << 0x01);
		GameLib.collectGarbage();
		Image image;
		try {
			image = GameLib.loadImage(backgroundPath);
		} catch (IOException ioException) {
			backgroundPath = null;
			backgroundImage = null;
			return;
		}
		// Image.createImage(width, height) yields a mutable image, which is needed because
		// getGraphics only works on mutable images.
		backgroundImage = Image.createImage(image.getWidth(), image.getHeight());
		Graphics graphics = backgroundImage.getGraphics();
		graphics.setColor(0x00);
		graphics.fillRect(0x00, 0x00, image.getWidth(), image.getHeight());
		// 0x14 is Graphics.TOP | Graphics.LEFT, so the image sits at the top-left corner.
		graphics.drawImage(image, 0x00, 0x00, 0x14);
		GameLib.collectGarbage();
		int overflow = 0x00;
		// When the image is taller than the screen, the panel rectangle moves down by the
		// difference; for example, a 220 px image on a 208 px screen puts it at panelTop + 12 =
		// 27.
		if (Screen.height < backgroundImage.getHeight()) {
			overflow = backgroundImage.getHeight() - Screen.height;
		}
		// In mode 3 the fill covers the full width and the image height; otherwise it covers only
		// the panel rectangle.
		int fillX = screenMode == 0x03 ? 0x00 : marginX;
		int fillY = screenMode == 0x03 ? 0x00 : panelTop + overflow;
		int fillWidth = screenMode == 0x03 ? Screen.width : panelWidth;
		int fillHeight = screenMode == 0x03 ? backgroundImage.getHeight() : panelHeight;
		int fillColor = screenMode == 0x03 ? panelColorAlt : panelColor;
		Screen.fillRect(graphics, fillX, fillY, fillWidth, fillHeight, fillColor);
		GameLib.collectGarbage();
	}

	/**
	 * Does nothing while repaintNeeded is true. Otherwise it resets the clip to the full screen,
	 * clears it to black and draws the background image, building it on first use.
	 */
	private static void drawBackground() {
        if (!repaintNeeded) {
            Screen.graphics.setColor(0x00);
            Screen.graphics.setClip(0x00, 0x00, Screen.width, Screen.height);
            Screen.graphics.fillRect(0x00, 0x00, Screen.width, Screen.height);
            if (backgroundPath != null) {
                if (backgroundImage == null) {
                    loadBackgroundImage();
                }
                Screen.graphics.drawImage(backgroundImage, 0x00, 0x00, 0x14);
            }
		}
	}

    /**
     * Draws the current mode, then the soft-key labels at the bottom corners. Any exception ends
     * the frame silently, so whatever was drawn before it stays on screen.
     */
    public static void paint() {
        try {
            if (screenMode == 0x03) {
                paintTextPage();
            } else if (screenMode == 0x04) {
                drawBackground();
                // If the typed line would not fit below the keyboard, the keyboard moves to the
                // top. For example, with 19 px cells, 5 rows and a 128 px screen, 35 + 95 + 2 + 19
                // + 19 = 170 > 128, so the keyboard goes to y 0 and the text to y 97. entryY is
                // updated as well, so handleInput tests taps against the same position.
                int keyboardTop = entryY;
                enteredTextY = keyboardTop + keyboardHeight + 0x02 + keyCellHeight;
                if (enteredTextY + keyCellHeight > Screen.height) {
                    keyboardTop = entryY = 0;
                    enteredTextY = 0 + keyboardHeight + 0x02;
                }
                Graphics graphics = Screen.graphics;
                if (alphabet != null) {
                    int fontHeight = GameLib.font.getFontHeight();
                    if (titleText != null) {
                        // 0x11 is TOP | HCENTER, centring the title on the screen at y 15.
                        GameLib.font.renderText(graphics, titleText, Screen.width >> 0x01, 0x0f, 0x11);
                    }
                    int charIndex = 0;
                    int length = alphabet.length();
                    int keyY = keyboardTop;
                    int keyX = entryX;
                    while (charIndex < length) {
                        // Letters are drawn one per cell and centred in it by half the spare width
                        // and height; the row wraps after keyColumns letters.
                        for (int column = 0; column < keyColumns && charIndex < length; column++, charIndex++) {
                            String key = alphabet.substring(charIndex, charIndex + 1);
                            int keyWidth = GameLib.font.getTextWidth(key);
                            GameLib.font.renderText(graphics, key, keyX + (keyCellWidth - keyWidth >> 0x01), keyY + (keyCellHeight - fontHeight >> 0x01), 0x00);
                            keyX += keyCellWidth;
                        }
                        // The position moves to a new row only while letters remain, so keyX and
                        // keyY end at the cell after the last letter. With 26 letters in 6
                        // columns, OK lands in column 2 and delete in column 3 of the last row.
                        if (charIndex < length) {
                            keyX = entryX;
                            keyY += keyCellHeight;
                        }
                    }
                    String okText = okLabel;
                    int okWidth = GameLib.font.getTextWidth(okText);
                    GameLib.font.renderText(graphics, okText, keyX + (keyCellWidth - okWidth >> 0x01), keyY + (keyCellHeight - fontHeight >> 0x01), 0x00);
                    int deleteX = keyX + keyCellWidth;
                    String deleteText = "<-";
                    int deleteWidth = GameLib.font.getTextWidth(deleteText);
                    GameLib.font.renderText(graphics, deleteText, deleteX + (keyCellWidth - deleteWidth >> 0x01), keyY + (keyCellHeight - fontHeight >> 0x01), 0x00);
                }
                // A red box marks the cursor cell, and the key under it is drawn again through
                // drawText.
                Screen.graphics.setColor(cursorColor);
                Screen.graphics.drawRect(entryX + cursorColumn * keyCellWidth, keyboardTop + cursorRow * keyCellHeight, keyCellWidth, keyCellHeight);
                String cursorKey;
                // cursorIndex equal to the alphabet length means OK, and one more means delete.
                // With 26 letters, row 4 column 2 gives 4 * 6 + 2 = 26, which is OK.
                if (cursorIndex == alphabet.length()) {
                    cursorKey = okLabel;
                } else if (cursorIndex == alphabet.length() + 1) {
                    cursorKey = "<-";
                } else {
                    cursorKey = alphabet.substring(cursorIndex, cursorIndex + 1);
                }
                int cursorKeyWidth = GameLib.font.getTextWidth(cursorKey);
                int fontHeight = GameLib.font.getFontHeight();
                GameLib.font.drawText(cursorKey, entryX + cursorColumn * keyCellWidth + (keyCellWidth - cursorKeyWidth >> 0x01), keyboardTop + cursorRow * keyCellHeight + (keyCellHeight - fontHeight >> 0x01), 0x00);
                if (typedText != null) {
                    GameLib.font.drawText(typedText, enteredTextX, enteredTextY, 0x00);
                    // The caret toggles at most once every 500 ms and only when paint runs, so it
                    // blinks only while frames keep being drawn.
                    if (System.currentTimeMillis() - cursorBlinkTime > 500) {
                        cursorBlinkOn = !cursorBlinkOn;
                        cursorBlinkTime = System.currentTimeMillis();
                    }
                    if (cursorBlinkOn) {
                        int textWidth = GameLib.font.getTextWidth(typedText);
                        int textHeight = GameLib.font.getFontHeight();
                        // The caret is an 8 px line at the bottom of the text line, 1 px after the
                        // last typed character.
                        Screen.graphics.drawLine(enteredTextX + textWidth + 0x01, enteredTextY + textHeight, enteredTextX + textWidth + 0x01 + 0x08, enteredTextY + textHeight);
                    }
                }
            } else {
                // Modes 1 and 2 share this panel. With the defaults, the first row is at 15 + 1 +
                // 10 = 26.
                int listTop = panelTop + borderWidth + listOffset;
                int panelWidth = Screen.width - (marginX << 0x01);
                // Without a background image, the screen gets stripes every 2 px, a black outline
                // one pixel outside the panel and a panelFillColor panel. An inner borderColor
                // rectangle inset by borderWidth then leaves panelFillColor showing only as a 1 px
                // frame.
                if (backgroundPath == null) {
                    Screen.graphics.setColor(0x00);
                    Screen.graphics.fillRect(0x00, 0x00, Screen.width, Screen.height);
                    Screen.graphics.setColor(7427384);
                    for (int lineY = 0x00; lineY < Screen.height; lineY += 0x02) {
                        Screen.graphics.drawLine(0x00, lineY, Screen.width, lineY);
                    }
                    Screen.graphics.setColor(0x00);
                    Screen.graphics.fillRect(marginX - 0x01, panelTop - 0x01, panelWidth + 0x02, panelHeight + 0x02);
                    Screen.graphics.setColor(panelFillColor);
                    Screen.graphics.fillRect(marginX, panelTop, panelWidth, panelHeight);
                    Screen.graphics.setColor(borderColor);
                    Screen.graphics.fillRect(marginX + borderWidth, panelTop + borderWidth, panelWidth - (borderWidth << 0x01), panelHeight - (borderWidth << 0x01));
                } else {
                    drawBackground();
                }
                if (contentLines != null) {
                    int headerSpacing = GameLib.font.getFontHeight() + 0x03;
                    int centerX = Screen.width >> 0x01;
                    // The first header line sits one font height above the panel and later lines
                    // step downward by font height plus 3.
                    int headerY = panelTop - GameLib.font.getFontHeight();
                    for (int line = 0x00; line < contentLines.length; line++) {
                        GameLib.font.drawText(contentLines[line], centerX, headerY + line * headerSpacing, 0x11);
                    }
                }
                if (itemLabels != null) {
                    int item = scrollOffset;
                    int itemY = listTop;
                    // At most visibleItemCount rows are drawn, starting at scrollOffset and
                    // stopping at the end of itemLabels.
                    while (item < scrollOffset + visibleItemCount && item < itemLabels.length) {
                        if (screenMode == 0x01) {
                            String label;
                            // An item with options shows its current choice in angle brackets; the
                            // label "Music" with choices {"On", "Off"} and index 1 becomes "Music
                            // <Off>", and a null label gives just "<Off>".
                            if (item < itemOptions.length && itemOptions[item] != null) {
                                if (itemLabels[item] != null) {
                                    label = itemLabels[item] + " <" + itemOptions[item][optionIndexes[item]] + ">";
                                } else {
                                    label = "<" + itemOptions[item][optionIndexes[item]] + ">";
                                }
                            } else {
                                label = itemLabels[item];
                            }
                            if (item == selectedIndex) {
                                // Without a select image, the highlight is a slanted band of lines
                                // every 2 px whose ends shift left by one pixel for each pixel
                                // down.
                                if (selectImage == null) {
                                    Screen.graphics.setColor(panelFillColor);
                                    for (int offset = 0x00; offset <= GameLib.font.getFontHeight(); offset += 0x02) {
                                        Screen.graphics.drawLine(marginX + 0x01 + GameLib.font.getFontHeight() - offset, itemY + offset, marginX + 0x01 + panelWidth - 0x04 - offset, itemY + offset);
                                    }
                                } else {
                                    Screen.graphics.drawImage(selectImage, marginX + (panelWidth >> 0x01), itemY + 0x01 + (GameLib.font.getFontHeight() - selectImage.getHeight() >> 0x01), 0x11);
                                }
                            }
                            GameLib.font.drawText(label, Screen.width >> 0x01, itemY, 0x11);
                            // The up arrow shows only when rows are hidden above. Its anchor 0x21
                            // is BOTTOM | HCENTER, so it sits just above the first row.
                            if (scrollOffset != 0x00) {
                                Screen.graphics.drawImage(arrowUpImage, (panelWidth >> 0x01) + marginX, listTop - 0x03, 0x21);
                            }
                            // The down arrow shows only when rows remain below, hanging from 3 px
                            // above the panel bottom with anchor TOP | HCENTER.
                            if (scrollOffset + visibleItemCount < itemLabels.length) {
                                Screen.graphics.drawImage(arrowDownImage, (panelWidth >> 0x01) + marginX, panelTop + panelHeight - 0x03, 0x11);
                            }
                        }
                        // Score rows draw the name left-anchored (0x14) and the score
                        // right-anchored (0x18), so scoreValues needs an entry for every listed
                        // label.
                        if (screenMode == 0x02) {
                            int nameX = marginX + 0x0a;
                            int scoreX = Screen.width - marginX - 0x0a;
                            GameLib.font.drawText(itemLabels[item], nameX, itemY, 0x14);
                            GameLib.font.drawText(String.valueOf(scoreValues[item]), scoreX, itemY, 0x18);
                        }
                        item++;
                        itemY += lineHeight;
                    }
                }
            }
            if (leftSoftLabel != null) {
                // 0x24 is BOTTOM | LEFT and 0x28 is BOTTOM | RIGHT, putting the labels in the
                // bottom corners.
                GameLib.font.drawText(leftSoftLabel, 0x01, Screen.height - 0x01, 0x24);
            }
            if (rightSoftLabel == null) {
                return;
            }
            GameLib.font.drawText(rightSoftLabel, Screen.width - 0x02, Screen.height - 0x01, 0x28);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Sets the soft-key labels for the mode, then handles keyboard mode separately. Outside
     * keyboard mode it turns taps into queued key events and acts on at most one key per call,
     * checking up, down, left, right and then fire and the soft keys. Every flag it acts on is
     * cleared, so a press takes effect once.
     */
    public static void handleInput() {
        switch (screenMode) {
            case 0x02:
                leftSoftLabel = quitLabel;
                rightSoftLabel = null;
                break;
            case 0x03:
                leftSoftLabel = quitLabel;
                rightSoftLabel = downLabel;
                break;
            case 0x04:
                leftSoftLabel = okLabel;
                rightSoftLabel = "<-";
                break;
            default:
                leftSoftLabel = null;
                rightSoftLabel = null;
                break;
        }
        if (screenMode == 0x04) {
            // Keyboard input is processed only on a frame with a key press or pointer press.
            if (GameLib.anyKeyPressed || GameLib.pointerPressed) {
                if (GameLib.keyLeft) {
                    // The last row is shorter, so left and right wrap within lastRowColumns there.
                    // With 4 columns, left from column 0 goes to column 3, the delete key.
                    if (cursorRow == alphabetRows - 0x01) {
                        if (--cursorColumn < 0x00) {
                            cursorColumn = lastRowColumns - 0x01;
                        }
                    } else if (--cursorColumn < 0x00) {
                        cursorColumn = keyColumns - 0x01;
                    }
                }
                if (GameLib.keyRight) {
                    if (cursorRow == alphabetRows - 0x01) {
                        if (++cursorColumn >= lastRowColumns) {
                            cursorColumn = 0x00;
                        }
                    } else if (++cursorColumn >= keyColumns) {
                        cursorColumn = 0x00;
                    }
                }
                // Wrapping up from row 0 lands on the short last row, so the column is clamped to
                // its last key.
                if (GameLib.keyUp && --cursorRow < 0x00) {
                    cursorRow = alphabetRows - 0x01;
                    if (cursorColumn >= lastRowColumns) {
                        cursorColumn = lastRowColumns - 0x01;
                    }
                }
                if (GameLib.keyDown) {
                    if (++cursorRow >= alphabetRows) {
                        cursorRow = 0x00;
                    }
                    // Moving down onto the last row also clamps the column, so the cursor never
                    // rests on an empty cell.
                    if (cursorRow == alphabetRows - 0x01 && cursorColumn >= lastRowColumns) {
                        cursorColumn = lastRowColumns - 0x01;
                    }
                }
                // A tap is accepted only 200 ms after the previous accepted one.
                if (GameLib.pointerPressed && System.currentTimeMillis() - lastActionTime > 0xc8L) {
                    if (GameLib.pointerX >= entryX && GameLib.pointerX < entryX + keyboardWidth && GameLib.pointerY >= entryY
                                    && GameLib.pointerY < entryY + keyboardHeight) {
                        // The tapped cell comes from the offset inside the keyboard; x = entryX +
                        // 45 with 20 px cells gives column 2.
                        int column = (GameLib.pointerX - entryX) / keyCellWidth;
                        int row = (GameLib.pointerY - entryY) / keyCellHeight;
                        // A tap on the empty cells after the OK and delete keys ends the call at
                        // once.
                        if (row == alphabetRows - 0x01 && column >= lastRowColumns) {
                            return;
                        }
                        cursorColumn = column;
                        cursorRow = row;
                        // The tap moves the cursor and forces keyFire, so the tapped key is typed
                        // within the same call.
                        cursorIndex = cursorRow * keyColumns + cursorColumn;
                        GameLib.keyFire = true;
                        lastActionTime = System.currentTimeMillis();
                    }
                    // Taps in the bottom strip, one font height plus 1 px tall, over a soft label
                    // are replayed as a press and release of that soft key.
                    if (GameLib.pointerY >= Screen.height - GameLib.font.getFontHeight() - 0x01) {
                        if (GameLib.pointerPressed && leftSoftLabel != null && GameLib.pointerX <= GameLib.font.getTextWidth(leftSoftLabel)) {
                            GameLib.queueKeyEvent(GameLib.leftSoftKey1, true);
                            GameLib.queueKeyEvent(GameLib.leftSoftKey1, false);
                            GameLib.pointerPressed = false;
                        }
                        if (GameLib.pointerPressed && rightSoftLabel != null
                                        && GameLib.pointerX >= Screen.width - GameLib.font.getTextWidth(rightSoftLabel) - 0x01) {
                            GameLib.queueKeyEvent(GameLib.rightSoftKey1, true);
                            GameLib.queueKeyEvent(GameLib.rightSoftKey1, false);
                            GameLib.pointerPressed = false;
                        }
                    }
                    // The tap is consumed whether or not it hit anything.
                    GameLib.pointerPressed = false;
                }
                if (GameLib.keyFire) {
                    // cursorIndex is recomputed only below, so arrow moves in this same call do
                    // not change which key fires. A letter is added only while the text is under
                    // maxTextLength; OK and delete act only on non-empty text.
                    if (cursorIndex < alphabet.length() && typedText.length() < maxTextLength) {
                        typedText = typedText + alphabet.substring(cursorIndex, cursorIndex + 1);
                    } else if (cursorIndex == alphabet.length() && typedText.length() > 0x00) {
                        submitPending = true;
                    } else if (cursorIndex == alphabet.length() + 0x01 && typedText.length() > 0x00) {
                        typedText = typedText.substring(0x00, typedText.length() - 0x01);
                    }
                }
                // The left soft key submits and the right soft key deletes the last character,
                // both only when text exists.
                if (GameLib.leftSoftKeyHeld && typedText.length() > 0x00) {
                    submitPending = true;
                }
                if (GameLib.rightSoftKeyHeld && typedText.length() > 0x00) {
                    typedText = typedText.substring(0x00, typedText.length() - 0x01);
                }
                cursorIndex = cursorRow * keyColumns + cursorColumn;
                GameLib.keyDown = false;
                GameLib.keyFire = false;
                GameLib.keyUp = false;
                GameLib.keyRight = false;
                GameLib.keyLeft = false;
                GameLib.leftSoftKeyHeld = false;
                GameLib.rightSoftKeyHeld = false;
            }
            // Submitting copies the typed text into enteredText and raises submitted; typedText
            // itself is kept.
            if (submitPending) {
                enteredText = typedText;
                submitted = true;
                submitPending = false;
            }
            return;
        }
        if (screenMode != 0x03) {
            // With the defaults, (130 - 2 - 10) / 24 = 4 rows fit in the panel.
            visibleItemCount = (panelHeight - (borderWidth << 0x01) - listOffset) / lineHeight;
        } else {
            visibleItemCount = (textBottomY - textTopY) / lineSpacing;
        }
        optionChanged = false;
        actionFired = false;
        // Outside keyboard mode taps are accepted at most once every 300 ms.
        if (GameLib.pointerPressed && System.currentTimeMillis() - lastActionTime > 0x12cL) {
            if (screenMode == 0x01) {
                int panelWidth = Screen.width - (marginX << 0x01);
                if (scrollOffset != 0x00) {
                    int arrowX = (panelWidth >> 0x01) + marginX;
                    // The up arrow's hit box is the image width centred on the panel and the image
                    // height ending at panelTop + 6.
                    int arrowY = panelTop + 0x06;
                    int halfWidth = arrowUpImage.getWidth() >> 0x01;
                    int height = arrowUpImage.getHeight();
                    if (GameLib.pointerX >= arrowX - halfWidth && GameLib.pointerX < arrowX + halfWidth && GameLib.pointerY >= arrowY - height
                                    && GameLib.pointerY < arrowY) {
                        // Arrow taps are replayed as presses of 2 and 8, row taps as presses of 5.
                        GameLib.queueKeyEvent(Canvas.KEY_NUM2, true);
                        GameLib.queueKeyEvent(Canvas.KEY_NUM2, false);
                        GameLib.pointerPressed = false;
                    }
                }
                if (scrollOffset + visibleItemCount < itemLabels.length) {
                    int arrowX = (panelWidth >> 0x01) + marginX;
                    // The down arrow's hit box is the same width, starting at 6 px above the panel
                    // bottom and extending one image height down.
                    int arrowY = panelTop + panelHeight - 0x06;
                    int halfWidth = arrowDownImage.getWidth() >> 0x01;
                    int height = arrowDownImage.getHeight();
                    if (GameLib.pointerX >= arrowX - halfWidth && GameLib.pointerX < arrowX + halfWidth && GameLib.pointerY >= arrowY
                                    && GameLib.pointerY < arrowY + height) {
                        GameLib.queueKeyEvent(Canvas.KEY_NUM8, true);
                        GameLib.queueKeyEvent(Canvas.KEY_NUM8, false);
                        GameLib.pointerPressed = false;
                    }
                }
            }
            if (screenMode == 0x01) {
                int listTop = panelTop + borderWidth + listOffset;
                // The tapped row counts from listTop; y = 80 with listTop 26 and 24 px rows gives
                // 54 / 24 = 2, so selectedIndex becomes scrollOffset + 2 before a press of 5 is
                // replayed.
                int row = (GameLib.pointerY - listTop) / lineHeight;
                if (GameLib.pointerPressed && row >= 0x00 && row < visibleItemCount && row + scrollOffset < itemLabels.length) {
                    selectedIndex = row + scrollOffset;
                    GameLib.queueKeyEvent(Canvas.KEY_NUM5, true);
                    GameLib.queueKeyEvent(Canvas.KEY_NUM5, false);
                    GameLib.pointerPressed = false;
                    repaintNeeded = false;
                }
            }
            if (GameLib.pointerY >= Screen.height - GameLib.font.getFontHeight() - 0x01) {
                if (GameLib.pointerPressed && leftSoftLabel != null && GameLib.pointerX <= GameLib.font.getTextWidth(leftSoftLabel)) {
                    GameLib.queueKeyEvent(GameLib.leftSoftKey1, true);
                    GameLib.queueKeyEvent(GameLib.leftSoftKey1, false);
                    GameLib.pointerPressed = false;
                }
                if (GameLib.pointerPressed && rightSoftLabel != null
                                && GameLib.pointerX >= Screen.width - GameLib.font.getTextWidth(rightSoftLabel) - 0x01) {
                    GameLib.queueKeyEvent(GameLib.rightSoftKey1, true);
                    GameLib.queueKeyEvent(GameLib.rightSoftKey1, false);
                    GameLib.pointerPressed = false;
                }
            }
            // Any tap not turned into a key event is dropped here.
            GameLib.pointerPressed = false;
        }
        if (GameLib.keyUp) {
            GameLib.keyUp = false;
            // In the list, up moves the selection and scrolls to keep it visible. From the first
            // item it wraps to the last, which for 10 items and 4 visible rows gives selection 9
            // and scroll 6.
            if (screenMode == 0x01) {
                repaintNeeded = false;
                if (selectedIndex > 0x00) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset = selectedIndex;
                    }
                } else {
                    selectedIndex = itemLabels.length - 0x01;
                    scrollOffset = selectedIndex - visibleItemCount + 0x01;
                    if (scrollOffset < 0x00) {
                        scrollOffset = 0x00;
                    }
                }
            } else if (scrollOffset > 0x00) {
                scrollOffset--;
                repaintNeeded = false;
            }
            return;
        }
        if (GameLib.keyDown) {
            GameLib.keyDown = false;
            if (screenMode == 0x01) {
                repaintNeeded = false;
                // Down scrolls only when the selection passes the last visible row, and wraps from
                // the last item back to the top.
                if (selectedIndex < itemLabels.length - 0x01) {
                    selectedIndex++;
                    if (scrollOffset + visibleItemCount - 0x01 < selectedIndex) {
                        scrollOffset++;
                    }
                } else {
                    selectedIndex = 0x00;
                    scrollOffset = 0x00;
                }
            } else if (screenMode == 0x03 && scrollOffset + visibleItemCount < lineCount) {
                scrollOffset++;
                repaintNeeded = false;
            }
            return;
        }
        if (GameLib.keyLeft) {
            GameLib.keyLeft = false;
            // Left cycles the selected item's option backwards and wraps; with three choices,
            // index 0 becomes 2. Items without options just request a repaint.
            if (selectedIndex < itemOptions.length && itemOptions[selectedIndex] != null) {
                optionIndexes[selectedIndex]--;
                if (optionIndexes[selectedIndex] < 0x00) {
                    optionIndexes[selectedIndex] = itemOptions[selectedIndex].length - 0x01;
                }
                GameLib.clearKeys();
                optionChanged = true;
                GameLib.keyLeft = false;
                GameLib.keyRight = false;
                GameLib.rightSoftKeyHeld = false;
                GameLib.leftSoftKeyHeld = false;
                GameLib.keyFire = false;
            }
            repaintNeeded = false;
            return;
        }
        if (GameLib.keyRight) {
            GameLib.keyRight = false;
            // Right cycles the option forwards and wraps from the last choice to 0.
            if (selectedIndex < itemOptions.length && itemOptions[selectedIndex] != null) {
                optionIndexes[selectedIndex]++;
                if (optionIndexes[selectedIndex] >= itemOptions[selectedIndex].length) {
                    optionIndexes[selectedIndex] = 0x00;
                }
                GameLib.clearKeys();
                optionChanged = true;
                GameLib.keyLeft = false;
                GameLib.keyRight = false;
                GameLib.rightSoftKeyHeld = false;
                GameLib.leftSoftKeyHeld = false;
                GameLib.keyFire = false;
            }
            repaintNeeded = false;
            return;
        }
        // With neither fire nor the right soft key, only the left soft key does anything, by
        // raising actionFired; otherwise the call ends.
        if (!GameLib.rightSoftKeyHeld && !GameLib.keyFire) {
            if (GameLib.leftSoftKeyHeld) {
                GameLib.leftSoftKeyHeld = false;
                GameLib.clearKeys();
                actionFired = true;
                repaintNeeded = false;
            }
            return;
        }
        GameLib.keyFire = false;
        GameLib.rightSoftKeyHeld = false;
        switch (screenMode) {
            // Fire or the right soft key in the list advances the item's option when it has one.
            // Both optionChanged and actionFired come out true, since the break falls through to
            // the shared tail below.
            case 0x01:
                GameLib.clearKeys();
                optionChanged = true;
                GameLib.keyLeft = false;
                GameLib.keyRight = false;
                GameLib.rightSoftKeyHeld = false;
                GameLib.leftSoftKeyHeld = false;
                GameLib.keyFire = false;
                if (selectedIndex < itemOptions.length && itemOptions[selectedIndex] != null) {
                    optionIndexes[selectedIndex]++;
                    if (optionIndexes[selectedIndex] >= itemOptions[selectedIndex].length) {
                        optionIndexes[selectedIndex] = 0x00;
                    }
                }
                break;
            // In the score table, fire only raises actionFired through the shared tail.
            case 0x02:
                break;
            case 0x03:
                GameLib.clearKeys();
                GameLib.keyLeft = false;
                GameLib.keyRight = false;
                GameLib.rightSoftKeyHeld = false;
                GameLib.leftSoftKeyHeld = false;
                GameLib.keyFire = false;
                // page down: continue from the last line drawn
                if (scrollOffset + visibleItemCount < lineCount) {
                    scrollOffset = lastVisibleLine;
                    // The jump is clamped so the final page stays full; with 30 lines and 8
                    // visible, a jump to 28 becomes 30 - 8 = 22.
                    if (scrollOffset + visibleItemCount > lineCount) {
                        scrollOffset = lineCount - visibleItemCount;
                    }
                }
                repaintNeeded = false;
                return;
            default:
                repaintNeeded = false;
                return;
        }
        // Shared tail for modes 1 and 2: clears every key flag and reports the action.
        GameLib.clearKeys();
        GameLib.keyLeft = false;
        GameLib.keyRight = false;
        GameLib.rightSoftKeyHeld = false;
        GameLib.leftSoftKeyHeld = false;
        GameLib.keyFire = false;
        actionFired = true;
        repaintNeeded = false;
    }

    /**
     * Opens or creates the store and reads record 1 in the layout saveScores writes. An empty
     * store gets eight placeholder entries named by the EMPTY property with score 0, sound and
     * vibration off and levels at 0; nothing is written until saveScores runs. Errors are printed,
     * and fields assigned before the failure keep their values.
     */
    private static void loadScores() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("chainsaw", true);
            if (recordStore.getNumRecords() == 0x00) {
                String[] names = new String[0x08];
                String emptyName = GameLib.getProperty("EMPTY") + " ";
                int[] scores = new int[0x08];
                for (int index = 0x00; index < 0x08; ++index) {
                    names[index] = emptyName;
                    scores[index] = 0x00;
                }
                scoreNames = names;
                scoreValues = scores;
                SoundManager.soundOn = false;
                SoundManager.vibraOn = false;
                GameMain.maxLevel = 0;
                GameMain.maxSubLevel = 0;
            } else {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(0x01)));
                // The entry count is a single byte, matching the write(length) in saveScores,
                // which keeps only the low 8 bits.
                int count = dataInputStream.read();
                scoreNames = new String[count];
                scoreValues = new int[count];
                for (int index = 0x00; index < count; index++) {
                    scoreNames[index] = dataInputStream.readUTF();
                    scoreValues[index] = dataInputStream.readInt();
                }
                SoundManager.soundOn = dataInputStream.readBoolean();
                SoundManager.vibraOn = dataInputStream.readBoolean();
                GameMain.maxLevel = dataInputStream.readInt();
                GameMain.maxSubLevel = dataInputStream.readInt();
                dataInputStream.close();
            }
            recordStore.closeRecordStore();
            GameLib.collectGarbage();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("Load:" + exception);
        }
    }

    /**
     * Serialises the score table, sound and vibration flags and level progress into one byte
     * array. It replaces record 1 when the store has records and adds it otherwise. Errors are
     * printed and the write is abandoned.
     */
    public static void saveScores() {
        if (scoreValues == null || scoreNames == null) {
            return;
        }

        try {
            RecordStore recordStore = RecordStore.openRecordStore("chainsaw", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // record layout: count, name/score pairs, sound, vibration, max level, max sub level
            dataOutputStream.write(scoreNames.length);
            // The loop runs over scoreNames, so scoreValues must be at least as long.
            for (int index = 0x00; index < scoreNames.length; index++) {
                dataOutputStream.writeUTF(scoreNames[index]);
                dataOutputStream.writeInt(scoreValues[index]);
            }
            dataOutputStream.writeBoolean(SoundManager.soundOn);
            dataOutputStream.writeBoolean(SoundManager.vibraOn);
            dataOutputStream.writeInt(GameMain.maxLevel);
            dataOutputStream.writeInt(GameMain.maxSubLevel);

            byte[] data = byteArrayOutputStream.toByteArray();

            // In a new record store the first added record gets ID 1, the ID that loadScores
            // reads.
            if (recordStore.getNumRecords() != 0x00) {
                recordStore.setRecord(0x01, data, 0x00, data.length);
            } else {
                recordStore.addRecord(data, 0x00, data.length);
            }

            recordStore.closeRecordStore();
            dataOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("Save:" + exception);
        }
    }

    /**
     * Reads consecutive UTF strings from a resource, joining them with newlines, then puts the
     * prefix in front and wraps the result for the text page.
     */
    public static void loadText(String resourcePath, String prefix) {
        StringBuffer stringBuffer = new StringBuffer();
        DataInputStream dataInputStream = new DataInputStream(GameLib.openResource(resourcePath));

        try {
            String line;
            // reads until the stream ends with an exception
            while ((line = dataInputStream.readUTF()) != null) {
                stringBuffer.append(line);
                stringBuffer.append('\n');
            }
        } catch (Exception exception) {
        }
        try {
            dataInputStream.close();
        } catch (Exception exception) {
        }

        // Lines are drawn from x 10, so the width minus 20 leaves a 10 px margin on each side.
        wrapText(Screen.width - 0x14, prefix + stringBuffer.toString());
    }

    /**
     * Greedy word wrap into at most 250 lines. lineEnd is the index of the space or newline where
     * the last line broke; that character is dropped and the next line starts after it. Words are
     * added while the line still fits, and the line ends early at a newline or the end of the
     * text. It also sets the text page geometry.
     */
    public static void wrapText(int maxWidth, String text) {
        wrappedLines = null;
        GameLib.collectGarbage();
        wrappedLines = new String[250];
        textBottomY = Screen.height - GameLib.font.getFontHeight();
        textTopY = GameLib.font.getFontHeight() + 0x0c;
        lineSpacing = GameLib.font.getFontHeight() + 0x03;
        // With a 12 px font on a 208 px screen: bottom 196, top 24, spacing 15, so (196 - 24) / 15
        // = 11 lines fit.
        visibleItemCount = (textBottomY - textTopY) / lineSpacing;
        int lineEnd = -0x01;
        int lines = 0x00;
        do {
            int lineStart = lineEnd + 0x01;
            int wordEnd;
            int newlineIndex;
            // Tracing "to be\nor" with room for both words: the first pass extends lineEnd to 2
            // and the second to 5, where the newline stops the line "to be". The next line "or"
            // then ends at the text length.
            do {
                int spaceIndex = text.indexOf(" ", lineEnd + 0x01);
                wordEnd = spaceIndex != -1 ? spaceIndex : text.length();
                int breakIndex = text.indexOf("\n", lineEnd + 0x01);
                newlineIndex = breakIndex != -1 ? breakIndex : text.length();
                if (newlineIndex < wordEnd) {
                    wordEnd = newlineIndex;
                }
                if (GameLib.font.getTextWidth(text.substring(lineStart, wordEnd)) > maxWidth) {
                    // a single word wider than the line is kept whole
                    if (lineEnd < lineStart) {
                        lineEnd = wordEnd;
                    }
                    break;
                }
                lineEnd = wordEnd;
            } while (wordEnd != newlineIndex && lineEnd != text.length());
            if (wrappedLines != null) {
                wrappedLines[lines] = text.substring(lineStart, lineEnd);
            }
            ++lines;
        } while (lineEnd < text.length() && lines < wrappedLines.length);
        lineCount = lines;
    }

    /**
     * Draws the title, a separator 4 px above the text and the lines from scrollOffset that fit
     * above textBottomY. It records the last line drawn in lastVisibleLine for paging, then adds a
     * scrollbar when not all lines fit.
     */
    private static void paintTextPage() {
        drawBackground();
        Screen.graphics.setColor(panelFillColor);
        Screen.graphics.drawLine(0x02, textTopY - 0x04, Screen.width - 0x04, textTopY - 0x04);
        GameLib.font.drawText(contentLines[0x00], Screen.width >> 0x01, 0x02, 0x11);
        int lineY = textTopY;
        for (int line = scrollOffset; line - scrollOffset < visibleItemCount && line < lineCount && lineY < textBottomY; line++) {
            lastVisibleLine = line;
            if (wrappedLines[line] != null) {
                GameLib.font.drawText(wrappedLines[line], 0x0a, lineY, 0x14);
            }
            lineY += lineSpacing;
        }
        if (lineCount > visibleItemCount) {
            int trackHeight = textBottomY - textTopY;
            // The thumb height is proportional; a 172 px track with 11 of 44 lines visible gives
            // 172 * 11 / 44 = 43 px.
            int thumbHeight = trackHeight * visibleItemCount / lineCount;
            Screen.graphics.setColor(13421772);
            Screen.graphics.fillRect(Screen.width - 0x05, textTopY, 0x05, trackHeight);
            // The thumb moves over the track minus its own height; at the last offset, 44 - 11 =
            // 33, it reaches (172 - 43) * 33 / 33 = 129, the bottom.
            int thumbY = (trackHeight - thumbHeight) * scrollOffset / (lineCount - visibleItemCount);
            Screen.graphics.setColor(16742263);
            Screen.graphics.fillRect(Screen.width - 0x04, thumbY + textTopY, 0x03, thumbHeight);
            Screen.graphics.setColor(11158596);
            Screen.graphics.drawRect(Screen.width - 0x05, thumbY + textTopY, 0x04, thumbHeight - 0x01);
        } else {
            // When everything fits, the right soft label becomes empty because there is nothing to
            // page.
            rightSoftLabel = "";
        }
        Screen.graphics.setColor(textColor);
    }

	/**
	 * Commands are ignored; all input arrives through the GameLib flags read by handleInput.
	 */
	public final void commandAction(final Command cmd, final Displayable disp) {}

}

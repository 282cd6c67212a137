/*
 * Implements multi-tap text entry on a MIDP canvas: digit keys cycle through per-mode character
 * sets, and the character being cycled sits in the text at the cursor until it is committed. A
 * background thread ticks every 500 ms under the canvas lock. Each tick it commits a pending
 * character after 1.5 s, blinks the caret and counts up the held-key timers that drive repeat,
 * long-press and clear-all. paint lays the text out into width-limited lines, derives the caret's
 * line and column, scrolls so that line is visible, then draws text, caret, scroll thumb and a
 * mode/length box. The symbol picker is opened with the current symbol set, and its result comes
 * back through handle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runnable supplies the ticking thread body; Handler receives the symbol picker's command
 * callback.
 */
public final class MultiTapTextCanvas extends Canvas implements Handler, Runnable {
	private Thread worker; // 线程
	private int pendingKey; // -100000000 while no key is being cycled
	/**
	 * Index into the pending key's character array, wrapped by modulo in getKeyChar; -1 when
	 * nothing is pending.
	 */
	private int pressIndex;
	/**
	 * Time of the last change to the pending character; a same-key press within 1500 ms of it
	 * cycles rather than commits.
	 */
	private long lastKeyTime;
	/**
	 * Each hold timer is 0 while idle, set to 1 on press, counted up once per run tick and cleared
	 * by any press or release.
	 */
	private int deleteTimer = 0;
	private int commitTimer = 0;
	private int leftTimer = 0;
	private int rightTimer = 0;
	private int upTimer = 0;
	private int downTimer = 0;
	/**
	 * Time of a right press that committed the last character at the end of text; within 1.5 s a
	 * further right press at the end repeats that character.
	 */
	private long lastFireTime = 0;
	/**
	 * Index into text; while a key is pending it points at the pending character, and committing
	 * moves it one past.
	 */
	private int cursor;
	private boolean cursorVisible;
	/**
	 * Last time the caret was drawn or toggled; run toggles visibility 500 ms after it.
	 */
	private long blinkTime;
	/**
	 * Asks paint to recompute the caret position from cursor; set by every cursor move.
	 */
	private boolean layoutDirty = true;
	/**
	 * Caret line, column (within the line's visible text) and pixel x, all derived by updateCaret.
	 */
	private int cursorLine;
	private int cursorColumn;
	private int caretX;
	private StringBuffer text = new StringBuffer();
	/**
	 * LineBuffer entries from the last layout; a line's length counts a '\r' that ended it, while
	 * its text holds only visible characters.
	 */
	private Vector lines = new Vector();
	/**
	 * Asks paint to rebuild lines from text; set by every text edit.
	 */
	private boolean needsRelayout = true;
	private boolean needsScroll = true;
	/**
	 * Index of the first line drawn.
	 */
	private int scrollTop = 0;
	private boolean running = true;
	private char[][] keyChars = new char[12][]; // 12 keys, digit or symbol
	private char[] symbols = null; // characters offered by the symbol picker
	private int originX;
	private int originY;
	private int canvasWidth;
	private int canvasHeight;
	private int inputMode = 0; // 0 = abc, 1 = ABC, 2 = 123, 3 = Phone
	/**
	 * Layout 1 routes star to keyChars[10] and 0 to the symbol picker in letter modes; other
	 * layouts use keyChars[0] and open the picker with star.
	 */
	private int keypadLayout = 1; // 1 = standard
	/**
	 * Negative means unlimited; insertString truncates to this length.
	 */
	private int maxLength = -1;
	private MidletMain midlet;
	/**
	 * Scrollbar strip width, thumb size and track margins, in pixels.
	 */
	private int scrollBarWidth = 5;
	private int thumbHeight = 10;
	private int thumbWidth = 3;
	private int scrollMarginTop = 2;
	private int scrollMarginBottom = 2;
	private int scrollThumbInset = 1;

	/**
	 * Sets a 1024-character limit, starts in abc mode and starts the ticking thread, so the canvas
	 * is live as soon as it is built.
	 */
	public MultiTapTextCanvas(MidletMain parent, int keypadMode) {
		midlet = parent;
		maxLength = 1024;
		resetState();
		setInputMode(0);
		running = true;
		worker = new Thread(this);
		worker.start();
	}


	/**
	 * Stops the thread under the lock; it leaves its loop after the current sleep and then clears
	 * worker.
	 */
	public static void shutdown(MultiTapTextCanvas handle) {
		if (handle != null) {
			synchronized (handle) {
				handle.running = false;
				handle.resetState();
			}
		}
	}


	/**
	 * Calls setupCommands on the symbol picker instance, only when one exists.
	 */
	public static void releaseShared() {
		if (SymbolPicker.instance != null) {
			SymbolPicker.instance.setupCommands();
		}
	}


	/**
	 * Replaces rather than appends: resetState empties the text first, then the content goes in
	 * with the cursor at its end.
	 */
	public final void appendText(String content) {
		resetState();
		text.append(content);
		int length = content.length();
		this.cursor = length;
		this.clampCursor();
		this.layoutDirty = true;
		this.repaint();
	}


	public final String getText() {
		return text.toString();
	}


	public final int getCursor() {
		return cursor;
	}


	/**
	 * The mode is taken modulo 4. Letter keys end with their digit, so pressing 2 five times in
	 * abc mode gives a, b, c, 2, then a again. Slots 0, 10 and 11 and the picker's symbol set
	 * change with keypadLayout.
	 */
	private void setInputMode(int mode) {
		inputMode = mode % 4;
		if (inputMode == 0) {
			this.keyChars[2] = new char[]{'a', 'b', 'c', '2'};
			this.keyChars[3] = new char[]{'d', 'e', 'f', '3'};
			this.keyChars[4] = new char[]{'g', 'h', 'i', '4'};
			this.keyChars[5] = new char[]{'j', 'k', 'l', '5'};
			this.keyChars[6] = new char[]{'m', 'n', 'o', '6'};
			this.keyChars[7] = new char[]{'p', 'q', 'r', 's', '7'};
			this.keyChars[8] = new char[]{'t', 'u', 'v', '8'};
			this.keyChars[9] = new char[]{'w', 'x', 'y', 'z', '9'};
			// Layouts other than 1 put space, 0 and return on the 0 key, with punctuation in the
			// picker.
			if (this.keypadLayout != 1) {
				this.keyChars[1] = new char[]{'.', ',', '?', '!', '1'};
				this.keyChars[10] = null;
				this.keyChars[0] = new char[]{' ', '0', '\r'};
				this.keyChars[11] = null;
				this.symbols = new char[]{'.', ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '\u00a3', '\u007f', '$', '\u00a5', '\u00a4', '[', ']', '{', '}', '\\', '~', '^', '\u00a1', '\u00bf', '\u00a7', '#', '|', '\u0081', '\r'};
				return;
			}

			// Layout 1: punctuation on 1, space and return on the star slot 10, and slot 0 left
			// null because 0 opens the picker in letter modes.
			this.keyChars[1] = new char[]{'.', '?', '!', ',', '@', '\'', '1'};
			this.keyChars[10] = new char[]{' ', '\r'};
			this.keyChars[0] = null;
			this.keyChars[11] = null;
			this.symbols = new char[]{'0', '.', '?', '!', ',', '@', '\'', '-', '_', ':', ';', '(', ')', '&', '"', '~', '1', '0', '\u00bf', '\u00a1', '\u00a3', '$', '\u00a5', '\u00a4', '\u007f', '+', 'x', '*', '/', '\\', '[', ']', '=', '>', '<', '#', '\u00a7', '\r'};
		} else if (inputMode == 1) {
			this.keyChars[2] = new char[]{'A', 'B', 'C', '2'};
			this.keyChars[3] = new char[]{'D', 'E', 'F', '3'};
			this.keyChars[4] = new char[]{'G', 'H', 'I', '4'};
			this.keyChars[5] = new char[]{'J', 'K', 'L', '5'};
			this.keyChars[6] = new char[]{'M', 'N', 'O', '6'};
			this.keyChars[7] = new char[]{'P', 'Q', 'R', 'S', '7'};
			this.keyChars[8] = new char[]{'T', 'U', 'V', '8'};
			this.keyChars[9] = new char[]{'W', 'X', 'Y', 'Z', '9'};
			if (this.keypadLayout != 1) {
				this.keyChars[1] = new char[]{'.', ',', '?', '!', '1'};
				this.keyChars[10] = null;
				this.keyChars[0] = new char[]{' ', '0', '\r'};
				this.keyChars[11] = null;
				this.symbols = new char[]{'.', ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '\u00a3', '\u007f', '$', '\u00a5', '\u00a4', '[', ']', '{', '}', '\\', '~', '^', '\u00a1', '\u00bf', '\u00a7', '#', '|', '\u0081', '\r'};
				return;
			}

			this.keyChars[1] = new char[]{'.', '?', '!', ',', '@', '\'', '1'};
			this.keyChars[10] = new char[]{' ', '\r'};
			this.keyChars[0] = null;
			this.keyChars[11] = null;
			this.symbols = new char[]{'0', '.', '?', '!', ',', '@', '\'', '-', '_', ':', ';', '(', ')', '&', '"', '~', '1', '0', '\u00bf', '\u00a1', '\u00a3', '$', '\u00a5', '\u00a4', '\u007f', '+', 'x', '*', '/', '\\', '[', ']', '=', '>', '<', '#', '\u00a7', '\r'};
		} else if (inputMode == 2) {
			// Numeric mode: one character per key, so repeated presses of the same key keep
			// replacing the character with itself.
			this.keyChars[1] = new char[]{'1'};
			this.keyChars[2] = new char[]{'2'};
			this.keyChars[3] = new char[]{'3'};
			this.keyChars[4] = new char[]{'4'};
			this.keyChars[5] = new char[]{'5'};
			this.keyChars[6] = new char[]{'6'};
			this.keyChars[7] = new char[]{'7'};
			this.keyChars[8] = new char[]{'8'};
			this.keyChars[9] = new char[]{'9'};
			if (this.keypadLayout != 1) {
				this.keyChars[10] = null;
				this.keyChars[0] = new char[]{'0', ' '};
				this.keyChars[11] = null;
				this.symbols = new char[]{' ', '-', '+'};
				return;
			}

			// In layout 1 the star slot cycles space, minus and plus, and no picker set is kept.
			this.keyChars[10] = new char[]{' ', '-', '+'};
			this.keyChars[0] = new char[]{'0'};
			this.keyChars[11] = null;
			this.symbols = null;
		} else if (inputMode == 3) {
			this.keyChars[1] = new char[]{'1'};
			this.keyChars[2] = new char[]{'2'};
			this.keyChars[3] = new char[]{'3'};
			this.keyChars[4] = new char[]{'4'};
			this.keyChars[5] = new char[]{'5'};
			this.keyChars[6] = new char[]{'6'};
			this.keyChars[7] = new char[]{'7'};
			this.keyChars[8] = new char[]{'8'};
			this.keyChars[9] = new char[]{'9'};
			// Phone mode puts dial characters on star in layout 1, or in the picker otherwise.
			if (this.keypadLayout == 1) {
				this.keyChars[10] = new char[]{' ', '*', '+', 'p', 'w', '\r'};
				this.keyChars[0] = new char[]{'0'};
				this.keyChars[11] = null;
				this.symbols = null;
			} else {
				this.keyChars[10] = null;
				this.keyChars[0] = new char[]{'0'};
				this.keyChars[11] = null;
				this.symbols = new char[]{' ', '*', '+', 'p', 'w', '\r'};
			}
		}
	}

	/**
	 * Commits any pending character first, so the picked symbol is inserted after it rather than
	 * over it.
	 */
	private void showSymbolPicker() {
		if (pendingKey != -100000000) {
			pendingKey = -100000000;
			pressIndex = -1;
			moveCursorBy(1);
		}
		SymbolPicker.show(this, symbols);
	}

	/**
	 * Every 500 ms the loop handles commit timeouts, blinking and held keys under the canvas lock.
	 * It sleeps outside the lock so that key events can run in between.
	 */
	public final void run() {
		while (running) {
			synchronized (this) {
				boolean needsRepaint = false;
				if (pendingKey != -100000000) {
					// A pending character with no change for 1.5 s is committed by moving the
					// cursor past it.
					if (lastKeyTime + 1500L <= System.currentTimeMillis()) {
						pendingKey = -100000000;
						moveCursorBy(1);
						needsRepaint = true;
					}
				} else if (blinkTime + 500L < System.currentTimeMillis()) {
					cursorVisible = !cursorVisible;
					needsRepaint = true;
				}
				if (deleteTimer > 0) {
					++deleteTimer;
					// Holding delete for about 5 ticks clears the whole text. appendText("")
					// resets all state, and the loop goes on.
					if (deleteTimer >= 6 && text.length() > 0) {
						deleteTimer = 0;
						appendText("");
					}
				}
				if (commitTimer > 0) {
					++commitTimer;
					// A digit key held for about 3 ticks, while still pending, toggles between the
					// letter modes and numeric mode. It then rewrites the pending character as the
					// first character of that key in the new mode, so holding 2 in abc mode yields
					// '2' and leaves the mode at 123.
					if (commitTimer >= 4 && pendingKey != -100000000) {
						if (inputMode == 0 || inputMode == 1) {
							setInputMode(2);
						} else {
							setInputMode(0);
						}
						// The key code minus '0' gives the slot; the star key, stored as 58, gives
						// slot 10.
						int digit = pendingKey - 48;
						pressIndex = 0;
						String value = getKeyChar(digit, pressIndex);
						if (value != null) {
							clampCursor();
							text.setCharAt(cursor, value.charAt(0));
							cursor++;
							clampCursor();
							cursorVisible = true;
							needsRelayout = true;
						}
						pendingKey = -100000000;
						commitTimer = 0;
						needsRepaint = true;
					}
				}
				if (leftTimer > 0) {
					++leftTimer;
					// Arrow repeat: the timer reaches 5 on the fourth tick after the press, about
					// 2 s, and then moves one step on each following tick until release.
					if (leftTimer > 4) {
						pendingKey = -100000000;
						moveCursorBy(-1);
						needsRepaint = true;
					}
				}
				if (rightTimer > 0) {
					++rightTimer;
					if (rightTimer > 4) {
						pendingKey = -100000000;
						moveCursorBy(1);
						needsRepaint = true;
					}
				}
				if (upTimer > 0) {
					++upTimer;
					if (upTimer > 4) {
						pendingKey = -100000000;
						moveCursorVertical(-1);
						needsRepaint = true;
					}
				}
				if (downTimer > 0) {
					++downTimer;
					if (downTimer > 4) {
						pendingKey = -100000000;
						moveCursorVertical(1);
						needsRepaint = true;
					}
				}
				if (needsRepaint) {
					repaint();
				}
			}
			try {
				// Interruptions are ignored; the running flag is the only way out.
				Thread.sleep(500L);
			} catch (Exception ignore) {
			}
		}
		worker = null;
	}


	/**
	 * Origin and size are refreshed on each paint, so layout follows the current canvas size. The
	 * caller's clip is saved first and restored at the end.
	 */
	public final void paint(Graphics g) {
		originX = 0;
		this.originY = 0;
		this.canvasHeight = this.getHeight();
		this.canvasWidth = this.getWidth();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		Font font = g.getFont();
		int lineHeight = font.getHeight();
		int baseY = 0;
		int bottom = 0 + this.canvasHeight;
		int textWidth = this.canvasWidth - this.scrollBarWidth;
		int visibleLines = this.canvasHeight / lineHeight;
		int textLen = this.text.length();
		// Wrapping: a '\r' closes the line and is counted in its length only. Otherwise a
		// character that would push the line past the text width (canvas width minus the
		// scrollbar) starts a new line.
		if (this.needsRelayout) {
			LineBuffer currentLine = new LineBuffer();
			this.lines.removeAllElements();
			this.lines.addElement(currentLine);
			this.cursorLine = 0;
			this.cursorColumn = 0;
			this.caretX = 0;
			for (int i = 0; i < textLen; i++) {
				char ch = this.text.charAt(i);
				if (ch == '\r') {
					currentLine.length++;
					currentLine = new LineBuffer();
					this.lines.addElement(currentLine);
				} else {
					int widthWithChar = font.stringWidth(currentLine.text.toString() + ch);
					if (widthWithChar > textWidth) {
						currentLine = new LineBuffer();
						this.lines.addElement(currentLine);
					}
					currentLine.length++;
					currentLine.text.append(ch);
				}
			}
			this.layoutDirty = true;
			this.needsRelayout = false;
		}
		// The flag is set just before the test, so the caret is recomputed and the scroll
		// rechecked on every paint.
		this.layoutDirty = true;
		if (this.layoutDirty) {
			this.updateCaret(font);
			this.needsScroll = true;
			this.layoutDirty = false;
		}
		int lastLineIndex = this.lines.size() - 1;
		// Scrolls one line at a time until cursorLine is inside the window. It first moves
		// forward, and past the last line it reverses. Example: 10 lines, 4 visible, scrollTop 3,
		// cursorLine 1: it climbs to 10, then descends to 1, so the caret line ends up at the top.
		if (this.needsScroll) {
			boolean scrollDown = true;
			while (true) {
				if (this.cursorLine < this.scrollTop || this.cursorLine >= this.scrollTop + visibleLines) {
					if (scrollDown) {
						this.scrollTop++;
						if (this.scrollTop > lastLineIndex) {
							scrollDown = false;
						}
						continue;
					}
					this.scrollTop--;
					if (this.scrollTop < 0) {
						scrollDown = true;
						continue;
					}
				} else {
					break;
				}
			}
			this.needsScroll = false;
		}
		boolean showReturnArrow = false;
		// A pending '\r' from a key set is shown as a highlighted return icon rather than as a
		// line break.
		if (textLen > 0 && this.pendingKey != -100000000 && this.text.charAt(this.cursor) == '\r') {
			showReturnArrow = true;
		}
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		// Horizontal rules are drawn at each line's baseline across the full height.
		for (int y = baseY; y <= bottom; y += lineHeight) {
			g.setColor(100, 100, 255);
			g.drawLine(0, y + 0 + lineHeight, 0 + this.canvasWidth, y + 0 + lineHeight);
		}
		g.setColor(0, 0, 0);
		g.fillRect(this.canvasWidth - this.scrollBarWidth, 0, this.scrollBarWidth, this.canvasHeight);
		int currentIndex = this.cursorLine;
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		if (lastLineIndex > 0) {
			// The track excludes thumb height and margins. Example: height 100 gives a track of
			// 86, and cursorLine 5 of lastLineIndex 10 puts the thumb top at 2 + 43 = 45.
			int trackHeight = this.canvasHeight - this.thumbHeight - this.scrollMarginTop - this.scrollMarginBottom;
			int thumbTop = 0 + this.scrollMarginTop + trackHeight * currentIndex / lastLineIndex;
			g.setColor(0, 0, 255);
			g.fillRect(this.canvasWidth - this.scrollBarWidth + this.scrollThumbInset, thumbTop, this.thumbWidth, this.thumbHeight);
		}
		int y = baseY;
		int lineIndex = this.scrollTop;
		int totalLines = this.lines.size();
		while (lineIndex < totalLines && y <= bottom) {
			LineBuffer line = (LineBuffer) this.lines.elementAt(lineIndex);
			if (line == null) {
				lineIndex++;
				y += lineHeight;
			} else {
				if (lineIndex == this.cursorLine) {
					if (showReturnArrow) {
						this.cursorVisible = true;
						this.blinkTime = System.currentTimeMillis();
						g.setColor(36, 93, 219);
						g.fillRect(this.caretX, y, 10, lineHeight);
						g.setColor(0, 0, 0);
						g.drawString(line.text.toString(), 0, y + lineHeight, Graphics.BASELINE | Graphics.LEFT);
						SymbolPicker.drawReturnIcon(g, this.caretX, y + lineHeight / 2 - 5, 10, 10);
						lineIndex++;
						y += lineHeight;
						continue;
					}
					// A pending character gets a highlight of its own width behind it; the code
					// then drops to the common drawString below, so the text is drawn over the
					// highlight.
					if (this.pendingKey != -100000000 && line.text.length() > 0 && this.cursorColumn < line.text.length()) {
						this.cursorVisible = true;
						this.blinkTime = System.currentTimeMillis();
						int symbolWidth = font.charWidth(line.text.charAt(this.cursorColumn));
						g.setColor(36, 93, 219);
						g.fillRect(this.caretX, y, symbolWidth, lineHeight);
					} else {
						g.setColor(0, 0, 0);
						g.drawString(line.text.toString(), 0, y + lineHeight, Graphics.BASELINE | Graphics.LEFT);
						if (this.cursorVisible) {
							this.blinkTime = System.currentTimeMillis();
							// A red caret marks the 1.5 s window in which another right press at
							// the end repeats the last character.
							if (this.lastFireTime > 0L && this.lastFireTime + 1500L >= System.currentTimeMillis() && this.cursor == textLen && textLen > 0) {
								g.setColor(255, 0, 0);
							} else {
								g.setColor(36, 93, 219);
							}
							g.fillRect(this.caretX, y, 2, lineHeight);
						}
						lineIndex++;
						y += lineHeight;
						continue;
					}
				}
				g.setColor(0, 0, 0);
				g.drawString(line.text.toString(), 0, y + lineHeight, Graphics.BASELINE | Graphics.LEFT);
				lineIndex++;
				y += lineHeight;
			}
		}
		String modeLabel = "";
		if (this.inputMode == 0) {
			modeLabel = "abc";
		} else if (this.inputMode == 1) {
			modeLabel = "ABC";
		} else if (this.inputMode == 2) {
			modeLabel = "123";
		} else if (this.inputMode == 3) {
			modeLabel = "Phone";
		}
		String infoText = modeLabel + " [" + this.text.length() + "]";
		int infoWidth = font.stringWidth(infoText) + 6;
		int infoHeight = lineHeight + 2;
		int infoX = textWidth - infoWidth;
		int infoY = 0;
		// The info box sits at the bottom unless the caret is on the bottom visible row. Example:
		// scrollTop 2, 5 visible, cursorLine 6 gives 7 == 7, so the box moves to the top to keep
		// the caret clear.
		if (this.scrollTop + visibleLines != this.cursorLine + 1) {
			infoY = bottom - infoHeight;
		}
		g.setColor(255, 255, 255);
		g.fillRect(infoX, infoY, infoWidth, infoHeight);
		g.setColor(0, 0, 255);
		g.drawRect(infoX, infoY, infoWidth, infoHeight);
		g.drawString(infoText, infoX + infoWidth / 2, infoY + (infoHeight / 2 - lineHeight / 2), Graphics.TOP | Graphics.HCENTER);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Empties text and layout and drops any pending key. Layout and caret are rebuilt on the next
	 * paint.
	 */
	private void resetState() {
		pendingKey = -100000000;
		pressIndex = -1;
		lastKeyTime = System.currentTimeMillis();
		clearTimers();
		cursor = 0;
		cursorLine = 0;
		cursorColumn = 0;
		caretX = 0;
		blinkTime = 0L;
		cursorVisible = true;
		layoutDirty = true;
		text.delete(0, text.length());
		lines.removeAllElements();
		needsRelayout = true;
	}

	private void clearTimers() {
		deleteTimer = 0;
		commitTimer = 0;
		leftTimer = 0;
		rightTimer = 0;
		upTimer = 0;
		downTimer = 0;
	}

	/**
	 * Commits any pending character, then inserts at the cursor and advances it by the number of
	 * characters actually added.
	 */
	public final void insertText(String segment) {
		if (pendingKey != -100000000) {
			pendingKey = -100000000;
			pressIndex = -1;
			moveCursorBy(1);
		}
		if (segment != null) {
			clampCursor();
			int before = text.length();
			insertString(cursor, segment);
			// a full text takes only part of the segment, or none
			cursor += text.length() - before;
			clampCursor();
			needsRelayout = true;
			repaint();
		}
	}

	/**
	 * Returns false only when the text is already full. Example: length 1020 with limit 1024 and
	 * value "abcdef" inserts just "abcd" and still returns true.
	 */
	private boolean insertString(int index, String value) {
		int length = text.length();
		boolean ok = true;
		if (maxLength < 0) {
			text.insert(index, value);
		} else if (length + value.length() < maxLength) {
			text.insert(index, value);
		} else if (length < maxLength) {
			String part = value.substring(0, maxLength - length);
			text.insert(index, part);
		} else {
			ok = false;
		}
		return ok;
	}

	/**
	 * Three cases. No key pending: insert the first character at the cursor and leave the cursor
	 * on it. Same key within 1.5 s: overwrite it with the next character in the cycle. A different
	 * key: step past the old character, which commits it, then insert the new one there.
	 */
	private void typeDigit(int keyCode) {
		boolean changed = false;
		int digit = keyCode - 48;
		if (pendingKey == -100000000) {
			pendingKey = keyCode;
			pressIndex = 0;
			String value = getKeyChar(digit, pressIndex);
			if (value != null) {
				clampCursor();
				if (!insertString(cursor, value)) {
					// the text is full, so nothing is pending
					pendingKey = -100000000;
				}
				clampCursor();
				changed = true;
			}
		} else if (pendingKey == keyCode && lastKeyTime + 1500L >= System.currentTimeMillis()) {
			pendingKey = keyCode;
			pressIndex++;
			String next = getKeyChar(digit, pressIndex);
			if (next != null) {
				clampCursor();
				text.setCharAt(cursor, next.charAt(0));
				changed = true;
			}
		} else {
			pendingKey = keyCode;
			pressIndex = 0;
			String fresh = getKeyChar(digit, pressIndex);
			if (fresh != null) {
				clampCursor();
				cursor++;
				if (!insertString(cursor, fresh)) {
					pendingKey = -100000000;
				}
				clampCursor();
				changed = true;
			}
		}
		if (changed) {
			lastKeyTime = System.currentTimeMillis();
			needsRelayout = true;
			repaint();
		}
	}

	/**
	 * Cycles abc, ABC and 123 only; Phone mode is never left this way.
	 */
	private void cycleInputMode() {
		if (inputMode != 3) {
			inputMode++;
			inputMode %= 3;
			setInputMode(inputMode);
		}
	}

	private void moveCursorVertical(int direction) {
		int lastLine = lines.size() - 1;
		int position = cursor;
		int positionLine = cursorLine;
		int positionColumn = cursorColumn;
		int targetLine = cursorLine + direction;
		int targetColumn = cursorColumn;
		int result;
		if (targetLine > lastLine || lastLine == 0) {
			LineBuffer first = (LineBuffer) lines.elementAt(0);
			if (targetColumn > first.text.length()) {
				targetColumn = first.text.length();
			}
			result = targetColumn;
		} else if (targetLine < 0) {
			LineBuffer last = (LineBuffer) lines.elementAt(lastLine);
			if (targetColumn > last.text.length()) {
				targetColumn = last.text.length();
			}
			// The last line starts at text length minus its own length, which includes no '\r'.
			result = text.length() - last.length + targetColumn;
		} else {
			LineBuffer current = (LineBuffer) lines.elementAt(positionLine);
			LineBuffer target = (LineBuffer) lines.elementAt(targetLine);
			// The current line's start comes from cursor minus column, and its end, which includes
			// any '\r', is the next line's start. Moving up subtracts the target line's full
			// length from the current line's start.
			int startPosition = position - positionColumn;
			int endPosition = startPosition + current.length;
			if (targetColumn > target.text.length()) {
				targetColumn = target.text.length();
			}
			if (targetLine > positionLine) {
				result = endPosition + targetColumn;
			} else {
				result = startPosition - target.length + targetColumn;
			}
		}
		cursor = result;
		layoutDirty = true;
	}

	private void moveCursorBy(int delta) {
		cursor += delta;
		layoutDirty = true;
	}

	/**
	 * Walks the line lengths to find the line holding cursor. A cursor on a '\r' is clamped to the
	 * end of that line's visible text, and a cursor at the text end maps to the end of the last
	 * line.
	 */
	private void updateCaret(Font font) {
		clampCursor();
		int offset = 0;
		cursorLine = 0;
		cursorColumn = 0;
		caretX = 0;
		if (cursor == text.length()) {
			cursorLine = lines.size() - 1;
			LineBuffer last = (LineBuffer) lines.elementAt(cursorLine);
			cursorColumn = last.text.length();
			caretX = font.stringWidth(last.text.toString().substring(0, cursorColumn));
			return;
		}
		int count = lines.size();
		for (int i = 0; i < count; i++) {
			LineBuffer line = (LineBuffer) lines.elementAt(i);
			if (offset + line.length > cursor) {
				cursorLine = i;
				cursorColumn = cursor - offset;
				if (cursorColumn > line.text.length()) {
					cursorColumn = line.text.length();
				}
				caretX = font.stringWidth(line.text.toString().substring(0, cursorColumn));
				return;
			}
			offset += line.length;
		}
	}

	/**
	 * Out-of-range values wrap instead of stopping: -1 becomes the text length and length + 1
	 * becomes 0, so left at the start jumps to the end.
	 */
	private void clampCursor() {
		int length = text.length();
		if (cursor < 0) {
			cursor = length;
		} else if (cursor > length) {
			cursor = 0;
		}
	}

	/**
	 * Returns null when the slot is null or out of range; the exception is caught and logged, so
	 * key handling goes on.
	 */
	private String getKeyChar(int keyCode, int pressIndex) {
		String result = null;
		try {
			int charsLength = keyChars[keyCode].length;
			int index = pressIndex % charsLength;
			result = String.valueOf(keyChars[keyCode][index]);
		} catch (Exception ex) {
			String errorMsg = "GetKeyString Error," + ex.getMessage();
			System.out.println(errorMsg);
		}
		return result;
	}

	protected final void keyPressed(int keyCode) {
		midlet.backlightOn();
		synchronized (this) {
			clearTimers();
			// Digit, pound and star keys go to multi-tap entry; any other key is treated as a game
			// action.
			if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) && keyCode != -1) {
				if (keypadLayout == 1) {
					int mapped = keyCode;
					// 35 is '#', which switches mode; in letter modes 48 ('0') opens the picker
					// instead of typing.
					if (mapped == 35) {
						this.cycleInputMode();
					} else if (mapped == 48 && (this.inputMode == 1 || this.inputMode == 0)) {
						this.showSymbolPicker();
					} else {
						if (mapped == 42) {
							// Star (42) is remapped to 58 so that typeDigit's subtraction of '0'
							// reaches keyChars[10].
							mapped = 58;
						}
						this.typeDigit(mapped);
					}
				} else {
					int mapped = keyCode;
					if (mapped >= 48 && mapped <= 57 && mapped != -100000000) {
						this.typeDigit(mapped);
					} else if (mapped == 35) {
						this.cycleInputMode();
					} else if (mapped == 42) {
						this.showSymbolPicker();
					}
				}
				// Only digit keys start the long-press timer.
				if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
					commitTimer = 1;
				}
			} else {
				int action = getGameAction(keyCode);
				if (action == Canvas.LEFT) {
					pendingKey = -100000000;
					moveCursorBy(-1);
					leftTimer = 1;
				} else if (action == Canvas.RIGHT) {
					int length = text.length();
					// When the pending character is the last one, this press commits it and opens
					// the repeat window; a later press at the end within 1.5 s appends a copy of
					// the last character. Example: "ab" with b pending, right gives "ab"; right
					// again within 1.5 s gives "abb".
					if (pendingKey != -100000000) {
						if (cursor + 1 == length) {
							lastFireTime = System.currentTimeMillis();
						} else {
							lastFireTime = 0L;
						}
					} else if (lastFireTime > 0L && lastFireTime + 1500L >= System.currentTimeMillis() && cursor == length && length > 0) {
						String last = text.toString().substring(length - 1);
						insertString(cursor, last);
						lastFireTime = System.currentTimeMillis();
						cursorVisible = true;
						needsRelayout = true;
					} else {
						lastFireTime = 0L;
					}
					pendingKey = -100000000;
					moveCursorBy(1);
					rightTimer = 1;
				} else if (action == Canvas.UP) {
					// While a character is pending, up uppercases it and down lowercases it, and
					// each restarts the 1.5 s commit window; otherwise they move between lines.
					if (pendingKey != -100000000) {
						if (text.length() > 0) {
							char current = text.charAt(cursor);
							text.setCharAt(cursor, Character.toUpperCase(current));
							lastKeyTime = System.currentTimeMillis();
							needsRelayout = true;
						} else {
							pendingKey = -100000000;
						}
					} else {
						pendingKey = -100000000;
						moveCursorVertical(-1);
						upTimer = 1;
					}
				} else if (action == 6) {
					if (pendingKey != -100000000) {
						if (text.length() > 0) {
							char current = text.charAt(cursor);
							text.setCharAt(cursor, Character.toLowerCase(current));
							lastKeyTime = System.currentTimeMillis();
							needsRelayout = true;
						} else {
							pendingKey = -100000000;
						}
					} else {
						pendingKey = -100000000;
						moveCursorVertical(1);
						downTimer = 1;
					}
				} else if (action == 8) {
					if (text.length() > 0) {
						if (pendingKey != -100000000) {
							cursor++;
						}
						cursor--;
						deleteTimer = 1;
						if (cursor < 0) {
							// nothing precedes the cursor
							cursor = 0;
						} else {
							text.deleteCharAt(cursor);
						}
						needsRelayout = true;
					}
					pendingKey = -100000000;
				}
			}
			cursorVisible = true;
			repaint();
		}
	}

	protected final void keyReleased(int keyCode) {
		midlet.backlightOn();
		// under the lock, so a run tick cannot count a timer up again after it is cleared
		synchronized (this) {
			clearTimers();
		}
	}

	/**
	 * Pointer input only turns the backlight on.
	 */
	protected final void pointerPressed(int x, int y) {
		midlet.backlightOn();
	}

	protected final void pointerReleased(int x, int y) {
		midlet.backlightOn();
	}

	/**
	 * Display visibility is reported to the midlet.
	 */
	protected final void showNotify() {
		midlet.onCanvasShown(this);
	}

	protected final void hideNotify() {
		midlet.onCanvasHidden(this);
	}

	/**
	 * Handles only the picker frame's Exit command: the chosen character is inserted only for
	 * "After Select", then this canvas is shown again and the picker disposed. The result is
	 * always 0.
	 */
	public final int handle(String frameName, String commandLabel, String actionLabel) {
		int action = 0;
		if (frameName.equals("FrameSymbol")) {
			if (commandLabel.equals("Exit")) {
				if (actionLabel.equals("After Select")) {
					insertText(String.valueOf(SymbolPicker.instance.getSelectedChar()));
				}
				midlet.setCanvas(this);
				SymbolPicker.dispose();
			}
		}
		return action;
	}

}

/*
 * Provides multi-tap text entry on a canvas. Digit keys cycle through keyTable at the cursor, and
 * the character stays composing until a 700 ms commit timer, a cursor move or another key accepts
 * it and advances the cursor. refreshState, called after each edit, keeps input and cursor within
 * maxLength. It also swaps the exit command for the delete command whenever the cursor is past the
 * start. A blink timer toggles cursorVisible to flash the caret. showNotify and refreshState take
 * commands[1], the second command added, as the exit command.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextInputCanvas extends ScrollableTextCanvas
{
	/**
	 * The first addCommand call fills slot 0, and every later call overwrites slot 1.
	 */
	protected Command[] commands;
	protected boolean upperCase;
	/**
	 * Cleared on each show; until '*' sets it, the first character is upper case and the rest
	 * lower case.
	 */
	protected boolean caseOverride;
	// Multi-tap characters for keys 0-9 and '#'
	protected static char[][] keyTable = { { '0' }, { '.', ',', '@', '1', '?', '!', '*', '#' }, { 'А', 'Б', 'В', 'Г', '2' },
			{ 'Д', 'Е', 'Ж', 'З', '3' }, { 'И', 'Й', 'К', 'Л', '4' }, { 'М', 'Н', 'О', 'П', '5' },
			{ 'Р', 'С', 'Т', 'У', '6' }, { 'Ф', 'Х', 'Ц', 'Ч', '7' }, { 'Ш', 'Щ', 'Ы', 'Ь', '8' },
			{ 'Э', 'Ю', 'Я', '9' }, { ' ' } };
	protected String input;
	protected int cursor;
	protected int maxLength;
	protected int inputMode;
	/**
	 * True while the character at cursor is tentative, before the cursor has moved past it.
	 */
	protected boolean composing;
	/**
	 * paint draws the caret bar when this is false.
	 */
	protected boolean cursorVisible;
	protected Timer commitTimer;
	protected Timer blinkTimer;
	protected Command deleteCommand;
	protected Command exitCommand;

	TextInputCanvas(String title, String text, int maxLength, int inputMode)
	{
		super(title);
		deleteCommand = new Command("Удал.", Command.SCREEN, 1);
		this.maxLength = maxLength;
		this.inputMode = inputMode;
		setInput(text);
		// Safe after setInput, because setInput never touches commands.
		commands = new Command[2];
	}

	public void addCommand(final Command cmd)
	{
		if(commands[0] == null)
			commands[0] = cmd;
		else
			commands[1] = cmd;
		super.addCommand(cmd);
	}

	public void paint(final Graphics g)
	{
		int y = 0;
		g.drawImage(SolitaireGame.images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(SolitaireGame.images[3], Application.cardHeight, Application.inputImageY, Graphics.TOP | Graphics.LEFT);
		g.setFont(ScrollableTextCanvas.titleFont);
		g.setColor(0);
		g.drawString(title, Application.screenWidth / 2, Application.titleY, Graphics.TOP | Graphics.HCENTER);
		y += Application.panelWidth;
		g.setFont(itemFont);
		lineHeight = itemFont.getHeight();
		if(lines != null)
		{
			for(int i = 0; i < lines.length; ++i)
				g.drawString(lines[i], ScrollableTextCanvas.screenWidth / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			y += lines.length * lineHeight;
		}
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0x0000ff);
		// Centres input horizontally by translating the origin.
		int x = (ScrollableTextCanvas.screenWidth - g.getFont().stringWidth(input)) / 2;
		g.translate(x, 0);
		g.drawString(input, 0, y, Graphics.TOP | Graphics.LEFT);
		// The composing character is shown inverted: a blue box with the character in white.
		if(composing && cursor < input.length())
		{
			g.fillRect(g.getFont().stringWidth(input.substring(0, cursor)), y, g.getFont().charWidth(input.charAt(cursor)) - 1,
					g.getFont().getHeight());
			g.setColor(0xffffff);
			g.drawChar(input.charAt(cursor), g.getFont().stringWidth(input.substring(0, cursor)), y, Graphics.TOP | Graphics.LEFT);
		}
		else if(!cursorVisible)
		{
			int w = 0;
			if(input != null)
				w = g.getFont().stringWidth(input.substring(0, cursor));
			g.fillRect(w - 1, y, 1, g.getFont().getHeight() - 1);
		}
		g.translate(-(ScrollableTextCanvas.screenWidth - g.getFont().stringWidth(input)) / 2, 0);
	}

	public void handleKey(final int key)
	{
		// key < 0 restricts this to navigation codes, so a digit key that also maps to UP still
		// types.
		if(getGameAction(key) == UP && key < 0)
		{
			// On a composing character, UP upper-cases it; otherwise it moves the cursor to the
			// start.
			if(cursor < input.length() && composing)
				input = input.substring(0, cursor) + Character.toUpperCase(input.charAt(cursor)) + input.substring(cursor + 1);
			else
				cursor = 0;
			refreshState();
		}
		if(getGameAction(key) == DOWN && key < 0)
		{
			if(cursor < input.length() && composing)
				input = input.substring(0, cursor) + Character.toLowerCase(input.charAt(cursor)) + input.substring(cursor + 1);
			else
				cursor = input.length();
			refreshState();
		}
		if(getGameAction(key) == LEFT && cursor > 0 && key < 0)
		{
			commitComposing();
			--cursor;
			refreshState();
		}
		if(getGameAction(key) == RIGHT && cursor < input.length() && key < 0)
		{
			commitComposing();
			++cursor;
			refreshState();
		}
		if(key == KEY_STAR)
		{
			caseOverride = true;
			upperCase = !upperCase;
		}
		// Key code -8 deletes the character before the cursor.
		if(key == -8)
			backspace();
		// Typing stops once the cursor reaches maxLength.
		if((key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND) && cursor < maxLength)
		{
			if(inputMode == TextField.NUMERIC)
			{
				if(key != KEY_POUND)
				{
					// Numeric mode inserts the digit directly without composing, and '#' is
					// ignored.
					input = input.substring(0, cursor) + (key - KEY_NUM0) + input.substring(cursor);
					++cursor;
				}
			}
			else
			{
				// '#' uses the last row of keyTable.
				final int ndx = (key != KEY_POUND) ? (key - KEY_NUM0) : 10;
				char newSym = '\0';
				if(composing)
				{
					final char sym = input.charAt(cursor);
					int i;
					// Finds the composing character in this key's row, ignoring case, and moves to
					// the next entry, wrapping after the last. A character from another key is
					// committed, and the new one starts at the row's first entry.
					for(i = 0; i < keyTable[ndx].length && Character.toLowerCase(keyTable[ndx][i]) != Character.toLowerCase(sym); ++i)
					{
					}
					if(i < keyTable[ndx].length)
						i = (i + 1) % keyTable[ndx].length;
					else
					{
						commitComposing();
						i = 0;
					}
					newSym = keyTable[ndx][i];
				}
				else
				{
					commitComposing();
					newSym = keyTable[ndx][0];
				}
				if(caseOverride)
					if(upperCase)
						newSym = Character.toUpperCase(newSym);
					else
						newSym = Character.toLowerCase(newSym);
				else if(cursor == 0)
					newSym = Character.toUpperCase(newSym);
				else
					newSym = Character.toLowerCase(newSym);
				// Replaces the tentative character, or inserts when nothing is composing.
				if(composing)
					input = input.substring(0, cursor) + newSym + input.substring(cursor + 1);
				else
					input = input.substring(0, cursor) + newSym + input.substring(cursor);
				startCommitTimer();
			}
			refreshState();
		}
	}

	protected void startBlink()
	{
		if(blinkTimer != null)
			blinkTimer.cancel();
		blinkTimer = new Timer();
		final TimerTask task = new TimerTask()
		{
			public void run()
			{
				cursorVisible = !cursorVisible;
				repaint();
			}
		};
		// The caret shows at once, toggles after one second and then every 500 ms.
		cursorVisible = false;
		blinkTimer.scheduleAtFixedRate(task, 1000L, 500L);
	}

	// Accepts the character being composed after a short pause
	protected void startCommitTimer()
	{
		if(commitTimer != null)
			commitTimer.cancel();
		commitTimer = new Timer();
		final TimerTask task = new TimerTask()
		{
			public void run()
			{
				// Runs on the timer thread and accepts the character by moving the cursor past it.
				if(composing)
				{
					composing = false;
					++cursor;
					refreshState();
				}
			}
		};
		composing = true;
		commitTimer.schedule(task, 700L);
	}

	protected void commitComposing()
	{
		// Cancels the timer first so the cursor cannot advance twice; the blink restart shows the
		// caret again.
		if(commitTimer != null)
			commitTimer.cancel();
		if(composing)
		{
			composing = false;
			++cursor;
		}
		startBlink();
	}

	protected void refreshState()
	{
		// input is clamped first, and then cursor is clamped against both input length and
		// maxLength.
		if(input.length() > maxLength)
			input = input.substring(0, maxLength);
		if(cursor > input.length())
			cursor = input.length();
		if(cursor > maxLength)
			cursor = maxLength;
		// Cached on first use, because later addCommand calls overwrite slot 1 with the delete
		// command.
		if(exitCommand == null)
			exitCommand = commands[1];
		if(cursor > 0)
		{
			removeCommand(exitCommand);
			addCommand(deleteCommand);
		}
		else
		{
			removeCommand(deleteCommand);
			addCommand(exitCommand);
		}
		repaint();
	}

	public void hideNotify()
	{
		super.hideNotify();
		if(blinkTimer != null)
			blinkTimer.cancel();
	}

	public void showNotify()
	{
		// Case returns to automatic rules each time the canvas appears.
		caseOverride = false;
		if(exitCommand == null)
			exitCommand = commands[1];
		if(cursor > 0)
		{
			removeCommand(exitCommand);
			addCommand(deleteCommand);
		}
		else
		{
			removeCommand(deleteCommand);
			addCommand(exitCommand);
		}
		startBlink();
	}

	public void backspace()
	{
		if(cursor > 0)
		{
			// Commits first, so a composing character is the one removed: composing at index 2
			// moves cursor to 3, and index 2 is then deleted.
			commitComposing();
			input = input.substring(0, cursor - 1) + input.substring(cursor);
			--cursor;
			refreshState();
		}
	}

	public void keyPressed(final int key)
	{
		handleKey(key);
	}

	public String getText()
	{
		return input;
	}

	public void setInput(final String text)
	{
		// Case defaults to upper, and the cursor starts at the end, capped at maxLength.
		upperCase = true;
		input = text;
		if(input == null)
			input = "";
		cursor = input.length();
		if(cursor > maxLength)
			cursor = maxLength;
	}
}

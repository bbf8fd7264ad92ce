/*
 * Displays wrapped text under a title and scrolls it by line. setText splits the text into
 * screen-width lines with wrapLines. paint recomputes lineHeight and the window size from the font
 * and the screen, and clamps scrollOffset each time. Holding UP or DOWN repeats through a Timer
 * whose task replays lastKey into handleKey; pressing a key, releasing one or hiding the canvas
 * cancels it. startAutoScroll reuses that task for a slow downward step, and FIRE is sent to the
 * shared static listener as the back command.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableTextCanvas extends Canvas
{
	protected final Font itemFont;
	/**
	 * Static fields are shared by all instances, and each constructor overwrites them.
	 */
	protected static Font titleFont;
	protected static int screenWidth;
	protected int visibleHeight;
	private final int screenHeight;
	protected int lineHeight;
	/**
	 * Index of the first line shown.
	 */
	protected int scrollOffset;
	protected String[] lines;
	/**
	 * At most one repeat timer runs at a time; null means none.
	 */
	protected Timer scrollTimer;
	protected int lastKey;
	public String text;
	public String title;
	public static CommandListener listener;
	/**
	 * Cleared by a key release or by hiding. While it is set and the timed result form is shown,
	 * paint stops after the scroll marks.
	 */
	boolean paused;

	ScrollableTextCanvas(final String title)
	{
		scrollOffset = 0;
		itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		screenHeight = Application.screenHeight;
		if(Application.largeTitles)
		{
			ScrollableTextCanvas.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			this.title = title;
		}
		else
		{
			ScrollableTextCanvas.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			this.title = title.toUpperCase();
		}
		ScrollableTextCanvas.screenWidth = Application.screenWidth;
	}

	public void resetScroll()
	{
		scrollOffset = 0;
	}

	private TimerTask createScrollTask()
	{
		return new TimerTask()
		{
			public void run()
			{
				// Runs on the timer thread, so scrollOffset also changes outside the UI thread.
				handleKey(lastKey);
			}
		};
	}

	public void paint(final Graphics g)
	{
		g.drawImage(SolitaireGame.images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
		final int top = Application.buttonHeight;
		visibleHeight = screenHeight - top;
		g.setColor(0);
		g.setFont(itemFont);
		// E.g. visibleHeight 170 and font height 16: 10 lines fit with 10 pixels left over, so
		// each line gains 1 pixel and lineHeight becomes 17.
		lineHeight = itemFont.getHeight();
		// Spread the leftover height evenly over the visible lines
		lineHeight += (visibleHeight - visibleHeight / lineHeight * lineHeight) / (visibleHeight / lineHeight);
		final Image uparrow = SolitaireGame.images[11];
		if(scrollOffset > 0)
		{
			g.setClip(ScrollableTextCanvas.screenWidth / 2, 1, uparrow.getWidth() / 2, visibleHeight);
			g.drawImage(uparrow, ScrollableTextCanvas.screenWidth / 2, 1, Graphics.TOP | Graphics.LEFT);
		}
		// Scroll marks work as in the high-score table: the left image half means lines lie above,
		// the right half means lines remain below.
		if(lines != null && scrollOffset < lines.length - visibleHeight / lineHeight)
		{
			g.setClip(ScrollableTextCanvas.screenWidth / 2 - uparrow.getWidth() / 2, 1, uparrow.getWidth() / 2, visibleHeight);
			g.drawImage(uparrow, ScrollableTextCanvas.screenWidth / 2, 1, Graphics.TOP | Graphics.RIGHT);
		}
		g.setClip(0, 0, ScrollableTextCanvas.screenWidth, visibleHeight);
		if(paused && Application.timedResultForm.isShown())
			return;
		if(lines == null)
			return;
		final int lineCount = visibleHeight / lineHeight;
		// Keeps the last window full; the next check then handles text shorter than the window.
		if(scrollOffset > lines.length - lineCount)
			scrollOffset = lines.length - lineCount;
		if(scrollOffset < 0)
			scrollOffset = 0;
		int textLinesTop = 11;
		if(lineCount < lines.length)
		{
			final int indShift = scrollOffset * SolitaireGame.images[3].getWidth() / lines.length;
			final int indScaledWidth = (scrollOffset + lineCount) * SolitaireGame.images[3].getWidth() / lines.length - indShift;
			g.setClip(textLinesTop + indShift, 0, indScaledWidth, screenHeight);
		}
		g.setClip(0, 0, ScrollableTextCanvas.screenWidth, screenHeight);
		g.setFont(ScrollableTextCanvas.titleFont);
		g.drawString(title, Application.screenWidth / 2, Application.titleY, Graphics.TOP | Graphics.HCENTER);
		g.setFont(itemFont);
		for(int i = 0; i < lineCount; ++i)
			if(scrollOffset + i < lines.length)
				g.drawString(lines[scrollOffset + i], Application.screenWidth / 2, top + lineHeight * i + (lineHeight - itemFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public void keyPressed(final int keyCode)
	{
		if(scrollTimer != null)
		{
			// Cancels any repeat before handling the new key, so two timers never run together.
			scrollTimer.cancel();
			scrollTimer = null;
		}
		handleKey(keyCode);
	}

	protected String[] wrapLines(final String text)
	{
		// Each pass takes the text up to the next newline. When that is too wide, the pass walks
		// word by word to the last space that fits, or splits a single overlong word character by
		// character. The array grows by one slot per line through copying.
		String[] lines = null;
		int pos = 0;
		while(pos < text.length())
		{
			int lineEnd = text.indexOf('\n', pos);
			if(lineEnd < 0)
				lineEnd = text.length() - 1;
			if(itemFont.stringWidth(text.substring(pos, lineEnd + 1)) > ScrollableTextCanvas.screenWidth)
			{
				int prevPos = pos;
				int wordEnd = pos;
				// prevPos keeps the end of the last word that still fit.
				while(itemFont.stringWidth(text.substring(pos, (prevPos = wordEnd) + 1)) <= ScrollableTextCanvas.screenWidth)
				{
					wordEnd = text.indexOf(' ', prevPos + 1);
					if(wordEnd < 0)
						break;
				}
				if(wordEnd < 0)
					lineEnd = text.lastIndexOf(' ');
				else
					lineEnd = text.lastIndexOf(' ', prevPos - 1);
				// No usable space before the overflow, so the line breaks inside the word at the
				// widest prefix that fits.
				if(lineEnd <= pos)
				{
					lineEnd = pos + 1;
					while(itemFont.stringWidth(text.substring(pos, lineEnd + 2)) < ScrollableTextCanvas.screenWidth)
						++lineEnd;
				}
			}
			if(lines == null)
			{
				lines = new String[1];
			}
			else
			{
				final String[] oldLines = lines;
				lines = new String[oldLines.length + 1];
				for(int i = 0; i < oldLines.length; ++i)
					lines[i] = oldLines[i];
			}
			// A breaking newline or space is dropped from the line, and pos skips past it.
			if(text.charAt(lineEnd) == '\n' || text.charAt(lineEnd) == ' ')
				lines[lines.length - 1] = text.substring(pos, lineEnd);
			else
				lines[lines.length - 1] = text.substring(pos, lineEnd + 1);
			pos = lineEnd + 1;
		}
		return lines;
	}

	protected void handleKey(final int keyCode)
	{
		// With no text there is nothing to scroll, so the key is ignored.
		if(lines == null)
			return;
		final int action = getGameAction(keyCode);
		// Stored so the repeat task can replay this key.
		lastKey = keyCode;
		if(action == Canvas.FIRE)
			ScrollableTextCanvas.listener.commandAction(Application.backCommand, this);
		if(action == Canvas.UP)
		{
			if(scrollOffset != 0)
				--scrollOffset;
			startScrollTimer();
			repaint();
		}
		if(action == Canvas.DOWN)
		{
			// Stops once the last line reaches the bottom of the window.
			if(scrollOffset < lines.length - visibleHeight / lineHeight)
				++scrollOffset;
			startScrollTimer();
			repaint();
		}
	}

	public void startAutoScroll()
	{
		if(scrollTimer != null)
			return;
		if(lines == null)
			return;
		// Steps down every 2.4 seconds, with the first step after 2.4 seconds.
		lastKey = getKeyCode(Canvas.DOWN);
		scrollTimer = new Timer();
		scrollTimer.scheduleAtFixedRate(createScrollTask(), 2400L, 2400L);
	}

	protected void startScrollTimer()
	{
		if(scrollTimer != null)
			return;
		scrollTimer = new Timer();
		// While a key is held, the first repeat comes after 600 ms and the rest every 300 ms.
		scrollTimer.scheduleAtFixedRate(createScrollTask(), 600L, 300L);
	}

	public void setText(final String text)
	{
		this.text = text;
		if(text != null)
			lines = wrapLines(text);
		else
			lines = null;
		scrollOffset = 0;
	}

	protected void keyReleased(final int keyCode)
	{
		if(paused)
		{
			paused = false;
			repaint();
		}
		if(scrollTimer != null)
		{
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	public void hideNotify()
	{
		paused = false;
		if(scrollTimer != null)
		{
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}
}

/*
 * Shows a scrollable high-score table fetched over HTTP. loadScores builds the request address
 * from the application's Leaderboard-URL property, puts the screen into its loading state and
 * starts a background thread. That thread's run method downloads the reply in chunks, repainting
 * the progress bar between reads, and then hands the bytes to parseResponse. parseResponse refills
 * the parallel names and scores vectors, picks the highlighted row and swaps Cancel for Done; on
 * malformed data it sets state 9999 instead. paint draws the table when state is 0, the stored
 * exception when it is 9999, and the progress bar for any other positive state.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LeaderboardCanvas extends Canvas implements Runnable
{
	static final String[] loadingMessages;
	static final String[] errorMessages;
	static final Font smallFont;
	static final Font largeFont;
	private Application app;
	/**
	 * Parallel to scores: element i of each vector belongs to the same row, and parseResponse
	 * clears and refills both together.
	 */
	public Vector names;
	public Vector scores;
	private int topIndex;
	private int visibleRows;
	/**
	 * Zero-based row of the player's own place, or -1 for none; paint draws that row in red.
	 */
	public int highlightIndex;
	public String footer;
	/**
	 * 0 shows the table, 1 fetches it, 2 submits a new score, and 9999 marks a failure.
	 */
	public int state;
	/**
	 * Counts the chunks read, which sets the bar length; a negative value stops the read loop in
	 * run.
	 */
	private int progress;
	String url;
	/**
	 * Static so paint can show the failure that run caught on the network thread.
	 */
	static Exception lastError;

	static
	{
		loadingMessages = new String[] { "Идет соединение..." };
		errorMessages = new String[] { "Ошибка", "соединения!" };
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public LeaderboardCanvas(final Application app, final String footer)
	{
		state = 0;
		this.app = app;
		this.footer = footer;
		names = new Vector(20);
		scores = new Vector(20);
		// Rows that fit below the button area, with each row one pixel shorter than the large
		// font, less one row. E.g. height 208, buttons 30, font 16: 178 / 15 = 11, so 10 rows.
		visibleRows = (Application.screenHeight - Application.buttonHeight) / (LeaderboardCanvas.largeFont.getHeight() - 1) - 1;
	}

	public void loadScores(final boolean newScores)
	{
		state = 1;
		// Clears the previous place so no stale row is highlighted while loading.
		highlightIndex = -1;
		// Removing before adding keeps each command attached once; Cancel replaces Done until a
		// reply arrives.
		removeCommand(Application.refreshCommand);
		removeCommand(Application.doneCommand);
		addCommand(Application.refreshCommand);
		addCommand(Application.cancelCommand);
		progress = 0;
		// Only mode 1 requests table 1; every other mode requests table 0.
		final int mode = (app.selectedMode == 1) ? 1 : 0;
		url = app.getAppProperty("Leaderboard-URL") + "?data=" + mode;
		if(newScores)
		{
			// Raises state to 2 for a submission; paint treats it like state 1.
			++state;
			url = url + "&name=" + LeaderboardCanvas.encode(app.endGameForm.getText()) + "&number=" + SolitaireGame.score;
		}
		else
			url += "&name=GetTable&number=0";
		// run reads url, so url must be set before the thread starts; the network wait stays off
		// the UI thread.
		new Thread(this).start();
	}

	// Percent-encodes the UTF-8 bytes of a value for the request address
	private static String encode(final String value)
	{
		final StringBuffer sb = new StringBuffer();
		try
		{
			final byte[] bytes = value.getBytes("UTF-8");
			for(int i = 0; i < bytes.length; ++i)
			{
				// Masks the signed byte to 0..255, so 0xD0 gives 208 rather than -48.
				final int b = bytes[i] & 0xff;
				// Only ASCII letters and digits pass unchanged. Any other byte gets two lowercase
				// hex digits, because OR-ing 0x100 forces three digits and the first is dropped:
				// 0x0A becomes "10a" and then "0a".
				if(b >= '0' && b <= '9' || b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z')
					sb.append((char) b);
				else
					sb.append('%').append(Integer.toHexString(0x100 | b).substring(1));
			}
		}
		catch(Exception e) {}
		// If getBytes throws, the result is whatever was appended before the failure.
		return sb.toString();
	}

	public void resetProgress()
	{
		// A negative value ends the read loop in run, and its progress > 0 test then skips
		// parseResponse, so the lists stay as they were.
		progress = -10;
	}

	public void keyPressed(final int key)
	{
		int gameAction = 0;
		// getGameAction throws for a code that is not a valid key, so gameAction stays 0 and only
		// the pound check applies.
		try
		{
			gameAction = getGameAction(key);
		}
		catch(Exception ex) {}
		if(key == Canvas.KEY_POUND && Application.soundOn)
			Application.toggleSound();
		switch(gameAction)
		{
			case Canvas.UP:
			{
				if(topIndex > 0)
				{
					// Scrolling up happens only when the list is longer than the window.
					if(names.size() > visibleRows)
					{
						--topIndex;
						repaint();
					}
					break;
				}
				break;
			}
			case Canvas.DOWN:
			{
				// The last row stops at the bottom: 25 names with 10 visible rows allow topIndex
				// up to 15.
				if(topIndex < names.size() - visibleRows)
				{
					++topIndex;
					repaint();
					break;
				}
				break;
			}
			case Canvas.FIRE:
			{
				// FIRE acts as the Done command.
				app.commandAction(Application.doneCommand, this);
				break;
			}
		}
	}

	public void paint(final Graphics g)
	{
		g.drawImage(SolitaireGame.images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(LeaderboardCanvas.smallFont);
		g.setColor(0);
		g.drawString("Мир-ые рекорды", Application.screenWidth / 2, Application.titleY, Graphics.HCENTER | Graphics.TOP);
		g.setFont(LeaderboardCanvas.largeFont);
		// One image serves as both scroll marks: the left half is shown right of centre when rows
		// lie above, and the right half is shown left of centre when rows remain below.
		final Image uparrow = SolitaireGame.images[11];
		if(topIndex > 0)
			if(names.size() > visibleRows)
			{
				g.setClip(Application.screenWidth / 2, 1, uparrow.getWidth() / 2, Application.screenHeight);
				g.drawImage(uparrow, Application.screenWidth / 2, 1, Graphics.TOP | Graphics.LEFT);
			}
		if(topIndex < names.size() - visibleRows)
		{
			g.setClip(Application.screenWidth / 2 - uparrow.getWidth() / 2, 1, uparrow.getWidth() / 2, Application.screenHeight);
			g.drawImage(uparrow, Application.screenWidth / 2, 1, Graphics.TOP | Graphics.RIGHT);
		}
		// Restores the full clip before the status, table and footer are drawn.
		g.setClip(0, 0, Application.screenWidth, Application.screenHeight);
		if(state > 0)
		{
			if(state == 9999)
				Application.drawBox(g, new String[] { "Exc", "" + LeaderboardCanvas.lastError }, Application.screenWidth / 2, Application.screenHeight / 2 + 15);
			else
			{
				final int rectWidth = SolitaireGame.images[4].getWidth() / 2;
				// Each bar segment is half the image wide. E.g. screen 176 with a 16-pixel image
				// gives 8-pixel segments and 166 / 8 - 2 = 18 segments; past that count the bar
				// restarts from zero.
				final int rectCount = (Application.screenWidth - 10) / rectWidth - 2;
				if(progress > rectCount)
					progress = 0;
				for(int i = 0; i < progress; ++i)
					g.drawImage(SolitaireGame.images[4], i * rectWidth, Application.buttonHeight + 10, Graphics.TOP | Graphics.LEFT);
				Application.drawBox(g, LeaderboardCanvas.loadingMessages, Application.screenWidth / 2, Application.screenHeight / 2 + 15);
			}
		}
		else
		{
			int top = Application.buttonHeight;
			// Stops at the window size or at the end of the list, whichever comes first.
			for(int i = 0; i < visibleRows && topIndex + i < names.size(); ++i)
			{
				final int ndx = topIndex + i;
				if(ndx == highlightIndex)
					g.setColor(0xa01010);
				else
					g.setColor(0);
				final String score = scores.elementAt(ndx).toString();
				g.drawString(score, Application.screenWidth - 1, top, Graphics.RIGHT | Graphics.TOP);
				// Ranks are one-based, so the first row reads "1.".
				final String nameStr = (ndx + 1) + "." + names.elementAt(ndx);
				g.drawString(nameStr, 1, top, Graphics.LEFT | Graphics.TOP);
				top += LeaderboardCanvas.largeFont.getHeight() - 1;
			}
		}
		// The footer and corner images are drawn in every state.
		g.setColor(0x555555);
		g.setFont(LeaderboardCanvas.smallFont);
		g.drawImage(SolitaireGame.images[7], 0, Application.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(SolitaireGame.images[7], Application.screenWidth, Application.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(footer, Application.screenWidth / 2, Application.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private void parseResponse(final byte[] buff)
	{
		// Resets state first so that a successful parse shows the table.
		state = 0;
		final String data = new String(buff);
		scores.removeAllElements();
		names.removeAllElements();
		try
		{
			// First line holds the player's place, then "score name" lines
			int pos = data.indexOf('\r');
			// The place is one-based in the reply. A reply with no '\r' makes substring throw, and
			// the catch handles it.
			highlightIndex = Integer.parseInt(data.substring(0, pos)) - 1;
			// Loops while pos is a '\r' that is not the final character; ++pos steps past it to
			// the next score.
			while(pos < data.length() - 1 && pos > 0)
			{
				++pos;
				final int endPos = data.indexOf(' ', pos);
				final int score = Integer.parseInt(data.substring(pos, endPos));
				scores.addElement(new Integer(score));
				final int nameStart = endPos + 1;
				pos = data.indexOf('\r', nameStart);
				final String name = data.substring(nameStart, pos);
				names.addElement(name);
			}
		}
		catch(Exception e)
		{
			// Any malformed line lands here. The return skips the command swap, so Cancel stays
			// attached.
			state = 9999;
			repaint();
			return;
		}
		topIndex = 0;
		if(highlightIndex >= 0)
			topIndex = highlightIndex - visibleRows / 2;
		if(topIndex < 0)
			topIndex = 0;
		removeCommand(Application.refreshCommand);
		removeCommand(Application.cancelCommand);
		addCommand(Application.refreshCommand);
		addCommand(Application.doneCommand);
		repaint();
		app.lastList = null;
	}

	public void run()
	{
		HttpConnection con = null;
		InputStream in = null;
		try
		{
			con = (HttpConnection) Connector.open(url);
			in = con.openInputStream();
			// getLength returns -1 when the server sends no length; only a positive length is
			// read, and anything else throws into the catch.
			final int length = (int) con.getLength();
			byte[] buff = null;
			if(length > 0)
			{
				buff = new byte[length];
				int offset = 0;
				// total starts non-zero so the loop runs once. Each read asks for at most 16
				// bytes, trimmed so the buffer is never overrun. When offset reaches length, inc
				// becomes 0, read returns 0 and the loop ends; -1 at end of stream ends it too.
				int total = 16;
				int inc = 16;
				// Read in small chunks so the progress bar advances
				while(total > 0 && progress >= 0)
				{
					// serviceRepaints forces the bar to redraw before the next blocking read.
					repaint();
					serviceRepaints();
					if(offset + inc > length)
						inc = length - offset;
					total = in.read(buff, offset, inc);
					offset += total;
					++progress;
				}
				// Parsing is skipped when resetProgress cancelled the download.
				if(progress > 0)
					parseResponse(buff);
			}
			else
				throw new Exception(LeaderboardCanvas.errorMessages[0]);
		}
		catch(Exception e)
		{
			state = 9999;
			repaint();
			LeaderboardCanvas.lastError = e;
		}
		finally
		{
			// The stream and the connection are closed in every outcome; close failures are
			// ignored.
			try
			{
				if(in != null)
					in.close();
				if(con != null)
					con.close();
			}
			catch(Exception e2) {}
		}
	}
}

/*
 * Draws a titled vertical menu over a background image and moves a red highlight through its items
 * with the keypad. The selection wraps at both ends. Confirming calls the owner's commandAction
 * with the select command and this canvas, so the owner can read selectedIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuCanvas extends Canvas
{
	public String title;
	public String[] items;
	public int selectedIndex;
	private final Application owner;
	
	public MenuCanvas(Application owner, String title, String[] items)
	{
		this.owner = owner;
		this.selectedIndex = 0;
		this.items = items;
		this.title = title.toUpperCase();
	}
	
	protected void keyPressed(final int key)
	{
		// FIRE or 5 confirms before any movement, so the owner sees the index that was highlighted
		// when the key was pressed.
		if(getGameAction(key) == Canvas.FIRE || key == Canvas.KEY_NUM5)
			owner.commandAction(Application.selectCommand, this);
		if(getGameAction(key) == Canvas.UP || key == Canvas.KEY_NUM2 || getGameAction(key) == Canvas.LEFT || key == Canvas.KEY_NUM4)
			selectedIndex = (selectedIndex + items.length - 1) % items.length;
		if(getGameAction(key) == Canvas.DOWN || key == Canvas.KEY_NUM8 || getGameAction(key) == Canvas.RIGHT || key == Canvas.KEY_NUM6)
			selectedIndex = (selectedIndex + 1) % items.length;
		if(key == '#')
			Application.toggleSound();
		repaint();
	}
	
	public void paint(final Graphics g)
	{
		g.drawImage(SolitaireGame.images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0);
		g.drawString(title, Application.screenWidth / 2, Application.menuTitleY - 2, Graphics.HCENTER | Graphics.TOP);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		int top = Application.buttonHeight;
		// Splits the height left under the buttons into one more gap than there are items, less a
		// pixel. E.g. 208 high, top 30, font 16, 4 items: (208 - 30 - 64) / 5 - 1 = 21.
		int space = (Application.screenHeight - top - g.getFont().getHeight() * items.length) / (items.length + 1) - 1;
		top += space;
		final int step = space + g.getFont().getHeight();
		for(int i = items.length - 1; i >= 0; --i)
		{
			if(i == selectedIndex)
				g.setColor(0xff0000);
			else
				g.setColor(0);
			g.drawString(items[i], Application.screenWidth / 2, top + (step + 1) * i, Graphics.HCENTER | Graphics.TOP);
		}
	}
}

/*
 * Holds a high-score table of names and scores in descending order, draws it with one highlighted
 * row, and places a new score by moving lower rows down. insertScore saves the settings, swaps the
 * commands to a yes or no pair and shows a question box; reset restores the browsing commands.
 * readScores and writeScores use the same row order, an int then a UTF string per row.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScoresCanvas extends Canvas {
  private String[] names;
  private int[] scores;
  private boolean showDialog;
  private String footer;
  private Application app;
  public int selectedRow;
  private static int rowSpacing = 13;
  static final String saveDialogLines[] = {
    "Хотите отправить",
    "свой результат",
    "в общую таблицу",
    "рекордов?"
  };

  public ScoresCanvas(Application app, String footer) {
    this.app = app;
    this.footer = footer;
    // A value of -1 means no row is highlighted.
    selectedRow = -1;
    // The defaults descend, which findInsertIndex relies on; both arrays hold ten entries, so
    // rowCount must not exceed ten.
    scores = new int[]{
      100000,
      90000,
      80000,
      70000,
      60000,
      50000,
      40000,
      30000,
      20000,
      10000
    };
    names = new String[]{
      "Ольга",
      "Игорь",
      "Нина",
      "Пётр",
      "Борис",
      "Вера",
      "Лев",
      "Глеб",
      "Зоя",
      "Макс"
    };
  }

  public void keyPressed(int keyCode) {
    // Pound only acts while sound is on, so it can mute sound here but not turn it back on.
    if(keyCode == KEY_POUND && Application.soundOn) {
      Application.toggleSound();
    }

    // FIRE is handled as if the select command had been chosen.
    if(getGameAction(keyCode) == FIRE) {
      app.commandAction(Application.selectCommand, this);
    }
  }

  public void reset() {
    selectedRow = -1;
    removeCommand(Application.yesCommand);
    removeCommand(Application.noCommand);
    addCommand(Application.cancelCommand);
    addCommand(Application.selectCommand);
    showDialog = false;
  }

  public void paint(Graphics g) {
    g.drawImage(SolitaireGame.images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.setColor(0);
    g.drawString("РЕКОРДЫ", Application.screenWidth / 2, Application.titleY, Graphics.TOP | Graphics.HCENTER);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    // Rows start below buttonWidth, and each row moves down one pixel less than the font height.
    int y = Application.buttonWidth;
    for(int i = 0; i < Application.rowCount; i++) {
      g.setColor(selectedRow == i ? 0xff0000 : 0);
      g.drawString(Integer.toString(scores[i]), Application.screenWidth - 1, y + 10, Graphics.TOP | Graphics.RIGHT);
      g.drawString(names[i], 1, y + 10, Graphics.TOP | Graphics.LEFT);
      y += g.getFont().getHeight() - 1;
    }

    g.setColor(0x555555);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.drawString(footer, Application.screenWidth / 2, Application.footerY - 2, Graphics.BOTTOM | Graphics.HCENTER);
    if(showDialog) {
      Application.drawBox(g, saveDialogLines, Application.screenWidth / 2, Application.footerY / 2);
    }
  }

  /**
   * Returns the first row with a strictly lower score, so a tie goes below the existing entry;
   * 85000 against the defaults passes 100000 and 90000 and gets index 2. A score not above any row
   * gives -1.
   */
  public int findInsertIndex(int score) {
    for(int i = 0; i < Application.rowCount; i++) {
      if(score > scores[i]) {
        return i;
      }
    }

    return -1;
  }

  public int insertScore(String name, int score) {
    reset();
    int index = findInsertIndex(score);
    selectedRow = index;
    if(index == -1) {
      return index;
    }

    // Copies from the bottom up so each row is moved before it is overwritten, and the last row
    // drops off; for index 2, rows 9 down to 3 take the values of rows 8 down to 2.
    for(int i = Application.rowCount - 1; i > index; i--) {
      scores[i] = scores[i - 1];
      names[i] = names[i - 1];
    }

    scores[index] = score;
    selectedRow = index;
    // Newlines become spaces so the name draws on one line.
    names[index] = name.replace('\n', ' ').trim();
    Application.saveSettings();
    removeCommand(Application.cancelCommand);
    removeCommand(Application.selectCommand);
    addCommand(Application.noCommand);
    addCommand(Application.yesCommand);
    showDialog = true;
    return index;
  }

  public void readScores(DataInputStream in) throws Exception {
    for(int i = 0; i < Application.rowCount; i++) {
      // An exception here leaves the earlier rows already replaced.
      scores[i] = in.readInt();
      names[i] = in.readUTF();
    }

  }

  public void writeScores(DataOutputStream out) throws Exception {
    for(int i = 0; i < Application.rowCount; i++) {
      out.writeInt(scores[i]);
      out.writeUTF(names[i]);
    }

  }
}

/*
 * Forwards painting and key presses to a SolitaireGame it creates, and pauses or resumes that game
 * as the canvas is hidden or shown; show() makes it current and starts the game thread once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
  private Application app;
  public SolitaireGame game;
  private boolean firstShow;
  public boolean paused;

  public GameCanvas(Application app) {
    firstShow = true;
    this.app = app;
    game = new SolitaireGame(app, this);
  }

  public void paint(Graphics g) {
    game.paint(g);
  }

  public void keyPressed(int keyCode) {
    game.keyPressed(keyCode);
  }

  protected void hideNotify() {
    // The paused flag makes sure pause and resume are each called only once per hide or show.
    if(!paused) {
      game.pause();
    }

    paused = true;
  }

  protected void showNotify() {
    if(paused) {
      game.resume();
    }

    paused = false;
  }

  public void show() {
    Application.display.setCurrent(this);
    // the game loop thread is started only on the first show
    if(firstShow) {
      firstShow = false;
      (new Thread(game)).start();
    }
  }
}

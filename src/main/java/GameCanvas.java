import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
  private Application app;
  public SolitaireGame renderer;
  private boolean firstShow;
  public boolean paused;

  public GameCanvas(Application app) {
    firstShow = true;
    this.app = app;
    renderer = new SolitaireGame(app, this);
  }

  public void paint(Graphics g) {
    renderer.paint(g);
  }

  public void keyPressed(int keyCode) {
    renderer.keyPressed(keyCode);
  }

  protected void hideNotify() {
    if(!paused) {
      renderer.pause();
    }

    paused = true;
  }

  protected void showNotify() {
    if(paused) {
      renderer.resume();
    }

    paused = false;
  }

  public void show() {
    Application.display.setCurrent(this);
    // the game loop thread is started only on the first show
    if(firstShow) {
      firstShow = false;
      (new Thread(renderer)).start();
    }
  }
}

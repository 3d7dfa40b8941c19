/*
 * Canvas that hosts the game: it forwards key presses to TwentyOneGame, paints the game's last
 * finished frame, and starts the game loop thread the first time startGame is called. showNotify
 * and hideNotify pair up through paused, so the game clock is frozen once while the canvas is
 * hidden and resumed once when it is shown again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {
    public boolean paused;
    public Application application;
    public TwentyOneGame game;
    public int width;
    public int height;
    public boolean threadPending;

    public GameScreen(Application application) {
        this.threadPending = true;
        this.application = application;
        this.width = getWidth();
        // The play area height is fixed at 64 pixels; the game's drawing coordinates are laid out
        // within it.
        this.height = 64;
        this.game = new TwentyOneGame(application);
        this.paused = true;
    }

    public final void stopGame() {
        game.stopped = true;
        application.signal.set(true);
    }

    public final void hideNotify() {
        application.signal.set(false);
        if (!paused) {
            paused = true;
            game.pauseTimer();
        }
    }

    public final void keyPressed(int key) {
        game.handleKey(key);
    }

    public final void paint(Graphics g) {
        game.drawTo(g);
    }

    public final void setActive(boolean b) {
        application.active = b;
        repaint();
    }

    public final void showNotify() {
        if (paused) {
            paused = false;
            game.resumeFromPause();
        }
        application.signal.set(true);
    }

    public final void startGame() {
        application.active = true;
        application.display.setCurrent(this);
        // Clearing threadPending keeps later calls from starting a second game loop on the same
        // game.
        if (threadPending) {
            threadPending = false;
            new Thread(game).start();
        }
        repaint();
    }
}

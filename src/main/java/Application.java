import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameLoader builds its screens on a thread of its own, and commandAction moves
 * between them.
 */
public final class Application extends MIDlet implements CommandListener {
    public static String helpText = "Keys 1 to 4 place the top card of the deck on columns 1 to 4. "
            + "Each card placed scores 50.\n"
            + "A column worth 21 clears and scores 100 times its column number. Aces count 1 or 11, "
            + "a wild card makes 21, and five cards at or under 21 count as 21.\n"
            + "A column over 21 is bust and takes no more cards.\n"
            + "The clock gives 60 seconds from the first card. The game ends when time runs out, "
            + "when all four columns are bust, or when the deck is empty; then each card left on "
            + "the columns scores 200.\n"
            + "HELP shows this text and PAUSE goes to the menu; New Game goes on with a paused game.";
    public static String aboutText = "21\nA card game for MIDP 2.0 phones.\nDemo version.";

    public Display display;
    public Form loadingForm;
    public Form demoEndForm;
    public Form helpForm;
    public Form aboutForm;
    public Form fullVersionForm;
    public IntroCanvas introCanvas;
    public List menuList;
    public GameScreen gameScreen;
    public Image enabledIcon;
    public Image disabledIcon;

    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public Command exitCommand = new Command("Exit", Command.EXIT, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);
    public Command selectCommand = new Command("Select", Command.OK, 1);
    // The game's HELP and PAUSE soft keys; the game screen calls commandAction with them.
    public Command leftCommand = new Command("Help", Command.HELP, 1);
    public Command rightCommand = new Command("Pause", Command.STOP, 1);

    // runSignal lets loading go on; signal lets the game loop go on.
    public Signal runSignal = new Signal(this);
    public Signal signal = new Signal(this);
    public boolean loaded;
    public boolean active;
    public GameLoader loader;

    public void startApp() {
        // The first start gets the display and starts loading.
        if (display == null) {
            display = Display.getDisplay(this);
            loader = new GameLoader(this, this);
            new Thread(loader).start();
        }
        runSignal.set(true);
    }

    public void pauseApp() {
        runSignal.set(false);
    }

    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.stopGame();
        }
    }

    /**
     * Each image loaded raises the loading gauge by one step.
     */
    public void onImagesLoaded() throws Exception {
        loader.advance();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            loader.cancelled = true;
        } else if (c == exitCommand && loaded) {
            display.setCurrent(demoEndForm);
        } else if (c == exitCommand || (c == backCommand && d == demoEndForm)) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == backCommand && d == helpForm) {
            display.setCurrent(gameScreen);
        } else if (c == backCommand || c == rightCommand) {
            display.setCurrent(menuList);
        } else if (c == leftCommand) {
            display.setCurrent(helpForm);
        } else if (d == menuList) {
            // List.SELECT_COMMAND or selectCommand: New Game, four full-version items, About, Exit
            int index = menuList.getSelectedIndex();
            if (index == 0) {
                // A game that ended or never began is dealt afresh; a paused one goes on.
                if (!active) {
                    gameScreen.game.resetGame();
                }
                gameScreen.startGame();
            } else if (index <= 4) {
                display.setCurrent(fullVersionForm);
            } else if (index == 5) {
                display.setCurrent(aboutForm);
            } else {
                commandAction(exitCommand, d);
            }
        }
    }
}

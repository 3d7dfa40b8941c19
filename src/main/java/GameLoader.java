import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameLoader implements Runnable {
  public GameLoader(Application parent, Application commandListener) {
    //store our parent
    game = parent;

    //init members
    cancelled = false;
    progress = 0;
    title = "Snood\u00AE 21";

    //we need to know who to notify of events
    this.listener = commandListener;

    //create the loading game form
    game.loadingForm = new Form(title);
    game.loadingForm.append("Demo Version. Loading");
    game.loadingForm.setCommandListener(listener);
    game.loadingForm.addCommand(game.cancelCommand);
    game.loadingForm.addCommand(game.exitCommand);
    // Each advance() call raises this gauge by one.
    progressGauge = new Gauge(null, false, 46, 0);
    game.loadingForm.append(progressGauge);
    // The loading form is shown before run() starts building screens.
    game.display.setCurrent(game.loadingForm);
  }

  /**
   * Any exception ends loading silently, including the one advance() throws on cancel. In that
   * case the menu is never shown.
   */
  public final void run() {
    try {
      //create intro canvas
      game.introCanvas = new IntroCanvas(game);
      advance();
      
      //create end of demo form
      game.demoEndForm = new Form(title);
      game.demoEndForm.append("End of Demo.\nFor full version of Snood 21 please visit www.games.example on your phone for game downloads.");
      game.demoEndForm.addCommand(game.backCommand);
      game.demoEndForm.setCommandListener(listener);
      advance();
      
      //create help form
      game.helpForm = new Form("Help");
      game.helpForm.append(Application.helpText);
      game.helpForm.addCommand(game.backCommand);
      game.helpForm.setCommandListener(listener);
      advance();
      
      //create the enabled and disabled menu images
      while (game.enabledIcon == null) {
        try {
          game.enabledIcon = Image.createImage("/enable.png");
        } catch (IOException e) { }
      }
      // List items take an immutable image, so the blank 9x9 mutable image is copied into an
      // immutable one.
      Image disabledImage = Image.createImage(9, 9);
      game.disabledIcon = Image.createImage(disabledImage);
      advance();

      //create main menu list
      game.menuList = new List("Menu", List.IMPLICIT);
      game.menuList.append("New Game", game.enabledIcon);
      game.menuList.append("Load Game", game.disabledIcon);
      game.menuList.append("High Scores", game.disabledIcon);
      game.menuList.append("Meet the Snoods", game.disabledIcon);
      game.menuList.append("Credits", game.disabledIcon);
      game.menuList.append("About", game.enabledIcon);
      game.menuList.append("Exit", game.enabledIcon);
      game.menuList.addCommand(game.selectCommand);
      game.menuList.addCommand(game.exitCommand);
      game.menuList.setCommandListener(listener);
      advance();
      
      //create about form
      game.aboutForm = new Form("About");
      game.aboutForm.append(Application.aboutText);
      game.aboutForm.addCommand(game.backCommand);
      game.aboutForm.setCommandListener(listener);
      advance();

      //create the full-version-only form
      game.fullVersionForm = new Form(title);
      game.fullVersionForm.append("Available in the Full Version.\nVisit www.games.example");
      game.fullVersionForm.addCommand(game.backCommand);
      game.fullVersionForm.setCommandListener(listener);
      advance();

      //create the gameplay screen
      game.gameScreen = new GameScreen(listener);
      advance();

      //load the rest of the way, then
      //leave the game in a paused state
      while (game.gameScreen.game.loadImages()) { };
      game.gameScreen.game.pauseTimer();
      advance();
      
      //we are done, we can update now
      game.loaded = true;
      game.display.setCurrent(game.introCanvas);      

      //show the intro for 2 seconds, then the menu
      long start = System.currentTimeMillis();
      Thread.yield();
      while (start + 2000 > System.currentTimeMillis()) { };      
      game.display.setCurrent(game.menuList);
    } catch (Exception e) { }
  }
  
  /**
   * Blocks while runSignal is cleared, so loading pauses between steps. Cancellation is checked
   * only here, so it takes effect at the next step boundary.
   */
  public final void advance() throws Exception {
    //block until the run signal is set
    game.runSignal.await(0);
    
    if (cancelled) {
      throw new Exception();
    }
    
    Thread.yield();

    //update our status
    progress++;
    progressGauge.setValue(progress);
    
    Thread.yield();
  }

  public final Application game;
  public Gauge progressGauge;
  public Application listener;
  public boolean cancelled;
  public int progress;
  public String title;
}

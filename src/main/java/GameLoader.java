import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameLoader implements Runnable {
  public GameLoader(Application parent, Application commandListener) {
    //store our parent
    application = parent;

    //init members
    cancelled = false;
    progress = 0;
    title = "Snood\u00AE 21";

    //we need to know who to notify of events
    this.listener = commandListener;

    //create the loading game form
    application.loadingForm = new Form(title);
    application.loadingForm.append("Demo Version. Loading");
    application.loadingForm.setCommandListener(listener);
    application.loadingForm.addCommand(application.cancelCommand);
    application.loadingForm.addCommand(application.exitCommand);
    // Each advance() call raises this gauge by one.
    progressGauge = new Gauge(null, false, 46, 0);
    application.loadingForm.append(progressGauge);
    // The loading form is shown before run() starts building screens.
    application.display.setCurrent(application.loadingForm);
  }

  /**
   * Any exception ends loading silently, including the one advance() throws on cancel. In that
   * case the menu is never shown.
   */
  public final void run() {
    try {
      //create intro canvas
      application.introCanvas = new IntroCanvas(application);
      advance();
      
      //create end of demo form
      application.demoEndForm = new Form(title);
      application.demoEndForm.append("End of Demo.\nFor full version of Snood 21 please visit www.games.example on your phone for game downloads.");
      application.demoEndForm.addCommand(application.backCommand);
      application.demoEndForm.setCommandListener(listener);
      advance();
      
      //create help form
      application.helpForm = new Form("Help");
      application.helpForm.append(Application.helpText);
      application.helpForm.addCommand(application.backCommand);
      application.helpForm.setCommandListener(listener);
      advance();
      
      //create the enabled and disabled menu images
      while (application.enabledIcon == null) {
        try {
          application.enabledIcon = Image.createImage("/enable.png");
        } catch (IOException e) { }
      }
      // List items take an immutable image, so the blank 9x9 mutable image is copied into an
      // immutable one.
      Image disabledImage = Image.createImage(9, 9);
      application.disabledIcon = Image.createImage(disabledImage);
      advance();

      //create main menu list
      application.menuList = new List("Menu", List.IMPLICIT);
      application.menuList.append("New Game", application.enabledIcon);
      application.menuList.append("Load Game", application.disabledIcon);
      application.menuList.append("High Scores", application.disabledIcon);
      application.menuList.append("Meet the Snoods", application.disabledIcon);
      application.menuList.append("Credits", application.disabledIcon);
      application.menuList.append("About", application.enabledIcon);
      application.menuList.append("Exit", application.enabledIcon);
      application.menuList.addCommand(application.selectCommand);
      application.menuList.addCommand(application.exitCommand);
      application.menuList.setCommandListener(listener);
      advance();
      
      //create about form
      application.aboutForm = new Form("About");
      application.aboutForm.append(Application.aboutText);
      application.aboutForm.addCommand(application.backCommand);
      application.aboutForm.setCommandListener(listener);
      advance();

      //create the full-version-only form
      application.fullVersionForm = new Form(title);
      application.fullVersionForm.append("Available in the Full Version.\nVisit www.games.example");
      application.fullVersionForm.addCommand(application.backCommand);
      application.fullVersionForm.setCommandListener(listener);
      advance();

      //create the gameplay screen
      application.gameScreen = new GameScreen(listener);
      advance();

      //load the rest of the way, then
      //leave the game in a paused state
      while (application.gameScreen.game.loadImages()) { };
      application.gameScreen.game.pauseTimer();
      advance();
      
      //we are done, we can update now
      application.loaded = true;
      application.display.setCurrent(application.introCanvas);      

      //show the intro for 2 seconds, then the menu
      long start = System.currentTimeMillis();
      Thread.yield();
      while (start + 2000 > System.currentTimeMillis()) { };      
      application.display.setCurrent(application.menuList);
    } catch (Exception e) { }
  }
  
  /**
   * Blocks while runSignal is cleared, so loading pauses between steps. Cancellation is checked
   * only here, so it takes effect at the next step boundary.
   */
  public final void advance() throws Exception {
    //block until the run signal is set
    application.runSignal.await(0);
    
    if (cancelled) {
      throw new Exception();
    }
    
    Thread.yield();

    //update our status
    progress++;
    progressGauge.setValue(progress);
    
    Thread.yield();
  }

  public final Application application;
  public Gauge progressGauge;
  public Application listener;
  public boolean cancelled;
  public int progress;
  public String title;
}

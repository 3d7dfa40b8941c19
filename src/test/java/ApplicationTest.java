/*
 * Tests start the real MIDlet in a headless MicroEmulator and then drive it as a user would. They
 * call commandAction with its own commands and select menu items by index. Because loading runs on
 * the loader's thread, every check on the display goes through waitFor, which polls rather than
 * sleeping a fixed time. The app field holds the instance under test so that the After method can
 * destroy it whichever way the test started it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Loading, the menu and the forms, through the MIDlet as MicroEmulator starts it.
 */
public class ApplicationTest {
    public Application app;

    /**
     * Starts the MIDlet in the headless MicroEmulator, as the start command does in a window.
     */
    public static Application start() {
        System.setProperty("java.awt.headless", "true");
        // Launches the Application class by name through the system class loader; MIDletBridge
        // then reports the instance the emulator created.
        Headless.main(new String[] {"--appclassloader", "system", "Application"});
        return (Application) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls every 5 ms and fails with "timed out" once 8000 ms have passed; a condition that is
     * already true returns at once.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    public static void waitForMenu(Application app) throws InterruptedException {
        // The null check matters: before the loader builds menuList, getCurrent() can also be
        // null, and null == null would pass too early.
        waitFor(() -> app.menuList != null && app.display.getCurrent() == app.menuList);
    }

    public static Application startToMenu() throws InterruptedException {
        Application app = start();
        waitForMenu(app);
        return app;
    }

    public static void select(Application app, int index) {
        // Selecting first and then sending SELECT_COMMAND matches how commandAction reads
        // getSelectedIndex() for the menu.
        app.menuList.setSelectedIndex(index, true);
        app.commandAction(List.SELECT_COMMAND, app.menuList);
    }

    /**
     * Pauses the MIDlet right after its start, while it is still loading.
     */
    public int startPaused() throws InterruptedException {
        app = start();
        app.pauseApp();
        // Read straight after pauseApp, so it records the gauge value at the moment runSignal went
        // false.
        int progress = app.loader.progress;
        // Loading ended before the pause could catch it; nothing here to test.
        assumeTrue(progress < 45);
        // Gives the loader time to reach its wait while paused.
        Thread.sleep(500);
        return progress;
    }

    @After
    public void stop() {
        app.destroyApp(true);
    }

    @Test
    public void loadingPausesResumesAndEndsInTheMenu() throws Exception {
        int progress = startPaused();
        assertSame(app.loadingForm, app.display.getCurrent());
        // One extra step is allowed, since a step already under way when the pause landed may
        // still finish.
        assertTrue(app.loader.progress <= progress + 1);
        assertFalse(app.loaded);

        // Sets runSignal true again, so the same loader thread carries on from where it stopped.
        app.startApp();
        waitFor(() -> app.display.getCurrent() == app.introCanvas);
        assertTrue(app.loaded);
        // 46 is the gauge's final value once loading completes.
        assertEquals(46, app.loader.progressGauge.getValue());
        waitForMenu(app);
        // Seven items: New Game, the four full-version items, About and Exit.
        assertEquals(7, app.menuList.size());
    }

    @Test
    public void cancelEndsLoadingWithoutTheMenu() throws Exception {
        startPaused();
        // Only sets loader.cancelled; resuming then lets the loader see the flag, so loaded stays
        // false and the loading form remains.
        app.commandAction(app.cancelCommand, app.loadingForm);
        app.startApp();
        Thread.sleep(2500);
        assertFalse(app.loaded);
        assertSame(app.loadingForm, app.display.getCurrent());
    }

    @Test
    public void exitWhileLoadingQuits() throws Exception {
        startPaused();
        // With loaded still false, Exit takes the branch that destroys the MIDlet instead of
        // showing the end-of-demo form.
        app.commandAction(app.exitCommand, app.loadingForm);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newGameDealsAfresh() throws Exception {
        app = startToMenu();
        // Painted before the first deal, the screen is blanked.
        app.gameScreen.paint(Image.createImage(app.gameScreen.width, app.gameScreen.height).getGraphics());
        select(app, 0);
        waitFor(() -> app.display.getCurrent() == app.gameScreen);
        assertEquals(32, app.gameScreen.game.cardsRemaining);
        assertEquals(0, app.gameScreen.game.score);
        // active was false, so index 0 reset the game before starting it, giving a full 32-card
        // deck and a score of 0.
        assertTrue(app.active);
    }

    @Test
    public void fullVersionItemsAndAboutShowTheirFormsAndBackReturns() throws Exception {
        app = startToMenu();
        for (int index = 1; index <= 5; index++) {
            select(app, index);
            waitFor(() -> app.display.getCurrent() != app.menuList);
            // Indices 1 to 4 share fullVersionForm and index 5 shows aboutForm; Back from either
            // one returns to the menu.
            assertSame(index == 5 ? app.aboutForm : app.fullVersionForm, app.display.getCurrent());
            app.commandAction(app.backCommand, app.display.getCurrent());
            waitForMenu(app);
        }
    }

    @Test
    public void exitShowsTheEndOfDemoAndItsBackQuits() throws Exception {
        app = startToMenu();
        // Index 6 calls commandAction with exitCommand; since loading is done, this shows
        // demoEndForm and the MIDlet stays current.
        select(app, 6);
        waitFor(() -> app.display.getCurrent() == app.demoEndForm);
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        app.commandAction(app.backCommand, app.demoEndForm);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}

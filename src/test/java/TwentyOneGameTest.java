/*
 * Each test reaches the menu, picks New Game and holds the game loop through app.signal, so it can
 * write fields of TwentyOneGame directly. The play method puts a chosen card on top of the deck,
 * releases the loop, presses a number key and holds the loop again after that tick. Checks then
 * read columns, score, state and the clock. A test waits on state values in turn to follow the
 * loop through a clear, a bust or the end of a game, and then back to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Games played through the started MIDlet, its game loop and the GameScreen keys. A card is rank
 * + 13 * suit; 104 + suit is a wild.
 */
public class TwentyOneGameTest {
    /**
     * Worked from rank + 13 * suit: ACE is rank 0 suit 1, FIVE is rank 4 suit 1, KING is rank 12
     * suit 1, QUEEN is rank 11 suit 2, and WILD is 104 + 1.
     */
    public static final int ACE = 13, FIVE = 13 + 4, KING = 13 + 12, QUEEN = 26 + 11, WILD = 105;

    public Application app;
    public TwentyOneGame game;

    @Before
    public void newGame() throws Exception {
        app = ApplicationTest.startToMenu();
        ApplicationTest.select(app, 0);
        game = app.gameScreen.game;
        ApplicationTest.waitFor(() -> app.display.getCurrent() == app.gameScreen);
    }

    @After
    public void stop() {
        app.destroyApp(true);
    }

    /**
     * Stops the game loop at its next wait, so the state can be set up.
     */
    public void hold() throws InterruptedException {
        // The 300 ms sleep gives the loop time to reach the wait, so fields written after hold()
        // are not raced by a tick.
        app.signal.set(false);
        Thread.sleep(300);
    }

    /**
     * Lets the loop go on, plays card on column (0 to 3) with its number key and holds the loop
     * again once that tick is done.
     */
    public void play(int column, int card) throws InterruptedException {
        int remaining = game.cardsRemaining;
        // The top card sits at deck[cardsRemaining - 1], so overwriting that slot picks the card
        // the key will place.
        game.deck[remaining - 1] = card;
        app.signal.set(true);
        // Column 0 maps to KEY_NUM1 and column 3 to KEY_NUM4.
        app.gameScreen.keyPressed(Canvas.KEY_NUM1 + column);
        // The deck shrinking by one shows that the tick consumed the key.
        ApplicationTest.waitFor(() -> game.cardsRemaining == remaining - 1);
        hold();
    }

    @Test
    public void columnKeysPlaceTheTopCard() throws Exception {
        hold();
        for (int column = 0; column < 4; column++) {
            // Single cards valued 5 to 8 never reach 21, so the score only grows by 50 each time:
            // 50, 100, 150, 200.
            play(column, FIVE + column);
            assertEquals(FIVE + column, game.columns[column][0]);
            assertEquals(50 * (column + 1), game.score);
        }
        assertEquals(28, game.cardsRemaining);
    }

    @Test
    public void aTwentyOneClearsAndScoresItsColumnNumberTimes100() throws Exception {
        // Column 0 totals 2+3+4+5+6 = 20 across five cards; column 1 is 10+11; column 2 is
        // 10+10+1.
        int[][] hands = {
            {13 + 1, 13 + 2, 13 + 3, FIVE, 13 + 5}, // five cards at or under 21
            {KING, ACE}, // the ace counts 11
            {KING, QUEEN, ACE}, // the ace counts 1
            {FIVE, WILD},
        };
        for (int column = 0; column < 4; column++) {
            int[] hand = hands[column];
            hold();
            // Resetting the score isolates this column, so the result is 50 for placing plus 100
            // times the column number; for column 4 that is 50 + 400 = 450.
            game.score = 0;
            for (int i = 0; i < hand.length - 1; i++) {
                game.columns[column][i] = hand[i];
            }
            play(column, hand[hand.length - 1]);
            // The loop is held right after the clearing card, so state is checked before the
            // released loop empties the column to -1 slots.
            assertEquals(20, game.state);
            app.signal.set(true);
            ApplicationTest.waitFor(() -> game.state == 0);
            assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, game.columns[column]);
            assertEquals(50 + 100 * (column + 1), game.score);
        }
    }

    @Test
    public void allFourBustEndsWithNoMoreMovesThenANewDeal() throws Exception {
        hold();
        for (int column = 0; column < 4; column++) {
            // King plus queen makes 20 in every column, so one more FIVE takes each column to 25.
            game.columns[column][0] = KING;
            game.columns[column][1] = QUEEN;
        }
        play(0, FIVE);
        // A bust column flashes and its cards lose their suits.
        assertTrue(game.columnTimers[0] > 0);
        // Bust strips the suit: KING is 25, and 25 % 13 = 12.
        assertEquals(12, game.columns[0][0]);
        for (int column = 1; column < 4; column++) {
            play(column, FIVE);
        }
        assertEquals(51, game.state);
        app.signal.set(true);
        ApplicationTest.waitFor(() -> game.state == 100);
        ApplicationTest.waitForMenu(app);
        // A finished game leaves active false, so the next New Game below deals a fresh deck.
        assertFalse(app.active);

        ApplicationTest.select(app, 0);
        ApplicationTest.waitFor(() -> app.display.getCurrent() == app.gameScreen);
        assertEquals(32, game.cardsRemaining);
        assertEquals(0, game.score);
        assertEquals(0, game.state);
    }

    @Test
    public void theClockRunningOutEndsWithOutOfTime() throws Exception {
        hold();
        play(0, FIVE);
        // Moves the start back one ms past the limit, so the next tick finds the time used up.
        game.startTime = System.currentTimeMillis() - game.timeLimitMs - 1;
        app.signal.set(true);
        ApplicationTest.waitFor(() -> game.state == 61);
        ApplicationTest.waitFor(() -> game.state == 101);
        ApplicationTest.waitForMenu(app);
    }

    @Test
    public void anEmptyDeckScores200ForEachCardLeft() throws Exception {
        hold();
        // With one card left, the play below empties the deck; the fresh startTime keeps the clock
        // from ending the game first.
        game.cardsRemaining = 1;
        game.startTime = System.currentTimeMillis();
        game.columns[0][0] = KING;
        game.columns[2][0] = FIVE;
        game.columns[2][1] = FIVE;
        play(0, FIVE);
        assertEquals(71, game.state);
        app.signal.set(true);
        ApplicationTest.waitFor(() -> game.state == 95);
        ApplicationTest.waitForMenu(app);
        // Four cards remain after the play, K+5 in column 1 and 5+5 in column 3, both under 21: 50
        // + 4 × 200 = 850.
        assertEquals(50 + 4 * 200, game.score);
        for (int column = 0; column < 4; column++) {
            assertEquals(-1, game.columns[column][0]);
        }
    }

    @Test
    public void aDealHas26RegularCardsAnd6WildsNoneInTheLastSix() throws Exception {
        hold();
        for (int deal = 0; deal < 50; deal++) {
            game.resetGame();
            int[] ranks = new int[13];
            int wilds = 0;
            for (int i = 0; i < 32; i++) {
                int card = game.deck[i];
                assertTrue(card >= 13);
                if (card >= 104) {
                    // Indices 26 to 31 are the top of the deck and are dealt first, so wilds may
                    // sit only at indices 0 to 25, with values 104 to 111.
                    assertTrue(card < 112 && i < 26);
                    wilds++;
                } else {
                    ranks[card % 13]++;
                }
            }
            assertEquals(6, wilds);
            for (int rank = 0; rank < 13; rank++) {
                // Two of each of the 13 ranks gives the 26 regular cards, plus 6 wilds, for 32.
                assertEquals(2, ranks[rank]);
            }
        }
    }

    @Test
    public void helpAndBackResumeWithTheClockShifted() throws Exception {
        hold();
        play(0, FIVE);
        long startTime = game.startTime;
        // Key code -7 opens help; the game screen pauses and shows helpForm.
        app.gameScreen.keyPressed(-7);
        ApplicationTest.waitFor(() -> app.gameScreen.paused);
        assertSame(app.helpForm, app.display.getCurrent());
        Thread.sleep(1000);
        app.commandAction(app.backCommand, app.helpForm);
        ApplicationTest.waitFor(() -> !app.gameScreen.paused);
        assertSame(app.gameScreen, app.display.getCurrent());
        // Back from help moves startTime forward by the time spent away, here at least the 1000 ms
        // sleep, so that time is not charged to the clock.
        assertTrue(game.startTime - startTime >= 1000);
        long secondsLeft = game.secondsLeft;
        ApplicationTest.waitFor(() -> game.secondsLeft < secondsLeft);
    }

    @Test
    public void pauseThenNewGameGoesOnWithTheSameGame() throws Exception {
        hold();
        play(2, FIVE);
        // Key code -6 goes to the menu while active stays true, so New Game resumes the same deal:
        // 31 cards, FIVE still in column 3 and a score of 50.
        app.gameScreen.keyPressed(-6);
        ApplicationTest.waitForMenu(app);
        ApplicationTest.select(app, 0);
        ApplicationTest.waitFor(() -> app.display.getCurrent() == app.gameScreen);
        assertEquals(31, game.cardsRemaining);
        assertEquals(FIVE, game.columns[2][0]);
        assertEquals(50, game.score);
    }
}

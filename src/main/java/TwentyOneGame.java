/*
 * Runs a timed card game in which cards from a shuffled deck are placed, one per key press, onto
 * four columns scored like blackjack, and reaching 21 clears a column for a bonus. run() is the
 * game loop on its own thread: it consumes the column picked by handleKey, steps a numeric state
 * machine through animate(), updates the countdown and help bar, and calls render() when something
 * is dirty. render() draws into frameImage and copies it to backImage, which drawTo() paints onto
 * the canvas. dealCards() sets view and creates the off-screen images on its first call, so it has
 * to run before anything is rendered.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TwentyOneGame implements Runnable {

    public Application application;
    public GameScreen view;
    public Random random;

    public static int colorBackground = 0x00FFFFFF;
    public static int colorForeground = 0x000000;

    // images loaded from /0.png to /36.png
    public Image[] cardImages;

    /**
     * Pause after each loop pass; reset to 10 at the start of every pass, then raised or zeroed by
     * animate, the timeout and child mode.
     */
    public int sleepMs;
    public boolean stopped;

    public int score;
    /**
     * Game phase: 0 waits for a card, 20 down to 1 plays the 21 animation, 51, 61 and 71 pause
     * before the end messages 100, 101 and 95, 81 to 91 move leftover cards off the columns, and
     * 99 or above returns to the menu.
     */
    public int state;
    /**
     * Card codes: rank 0 to 12 plus 13 times a suit 1 to 7 for regular cards, or 13 * numSuits
     * plus 1 to 7 for wild cards; the next card is at index cardsRemaining - 1.
     */
    public int[] deck;
    /**
     * Four columns of five slots where -1 is empty; filled slots always form a prefix, with slot 0
     * drawn highest.
     */
    public int[][] columns;
    /**
     * Per-column flash countdown, set to 8 when a column busts; run() decrements it each pass and
     * drawing alternates images by (timer / 2) % 2.
     */
    public int[] columnTimers;
    public int cardsRemaining;
    public int deckSize;
    /**
     * 13 * numSuits (104) is the lowest wild-card code; regular suits run 1 to numSuits - 1.
     */
    public static int numSuits = 8;
    /**
     * Written by handleKey from the key callback and consumed (reset to -1) by playCard on the
     * game thread.
     */
    public int selectedColumn;
    /**
     * frameImage is drawn into by render; backImage keeps the last finished frame that drawTo
     * copies, so a paint shows a complete frame rather than one in progress.
     */
    public Image frameImage;
    public Graphics frameGraphics;
    public Image backImage;
    public Graphics backGraphics;
    /**
     * Set when the first card is placed and shifted forward by resumeFromPause; time left is
     * startTime + timeLimitMs minus now.
     */
    public long startTime;

    /**
     * redrawAll clears and redraws every region; scoreDirty, timerDirty and deckDirty limit a
     * partial render to those areas, and dirty asks run() to render at all. render clears all
     * five.
     */
    public boolean redrawAll;
    public boolean scoreDirty;
    public boolean timerDirty;
    public boolean deckDirty;
    /**
     * Column that took the last card or is being animated; render sets it to -1 after drawing
     * while state is 0, so the normal-play repaint of that column lasts one frame.
     */
    public int activeColumn;
    public boolean dirty;

    public long secondsLeft;
    /**
     * childMode shows the help message after a deal until a key is pressed or childTimer runs out.
     */
    public boolean childMode;
    public int childTimer;
    /**
     * Flipped each second while the next card is wild, so the WILD! banner blinks.
     */
    public boolean wildToggle;
    /**
     * Counts cards removed during the leftover sequence and picks which row of the indicator
     * drawHud highlights.
     */
    public int completedSets;

    /**
     * Time of the last column key; the help bar stays hidden for 8 seconds after it.
     */
    public long lastKeyTime;
    /**
     * How far the help bar is raised from the bottom: 0 or less hides it, 10 shows it fully.
     */
    public int helpBarHeight;
    public long timeLimitMs;
    /**
     * Zero when not paused, otherwise the time the pause began.
     */
    public long pauseStart;

    /**
     * Only allocates storage; deck contents, columns and drawing surfaces come from dealCards,
     * which relies on deck holding 32 entries.
     */
    public TwentyOneGame(Application application) {
        this.deckSize = 32;
        this.timeLimitMs = 60000;
        this.random = new Random();
        this.application = application;
        cardImages = new Image[37];
        deck = new int[deckSize];
        columnTimers = new int[4];
        columns = new int[4][5];
    }

    /**
     * Scores a column like blackjack: ranks 1 to 8 count 2 to 9, ranks 9 to 12 count 10, aces
     * count 1 with 10 added per ace while it fits, and any wild card or five cards not over 21
     * make 21. Ace and 9 sum to 10 and one boost fits, giving 20; ace, ace and 9 sum to 11, and
     * (21 - 11) / 10 is 1, giving 21.
     */
    private int columnValue(int index) {
        int total = 0;
        int aces = 0;
        int count;
        // The loop stops at the first empty slot, so count ends as the number of cards.
        for (count = 0; count < 5 && columns[index][count] >= 0; count++) {
            if (columns[index][count] >= 13 * numSuits) {
                return 21;
            }
            if (columns[index][count] % 13 < 9) {
                total += (columns[index][count] % 13) + 1;
            } else {
                total += 10;
            }
            if (columns[index][count] % 13 == 0) {
                aces++;
            }
        }
        // Checked before the ace boost, so five low cards score exactly 21 rather than being
        // boosted past it.
        if (total <= 21 && count == 5) {
            total = 21;
        }
        // (21 - total) / 10 is how many 10-point boosts still fit, which caps the aces counted
        // high.
        if (total < 21) {
            return total + 10 * Math.min(aces, (21 - total) / 10);
        }
        return total;
    }

    /**
     * Draws the top strip: the score at the right, the countdown bar at the left, and the next
     * card and cards-left count in the left margin. Each part is drawn only when redrawAll or its
     * dirty flag is set, and on a partial update its area is cleared first.
     */
    private void drawHud() {
        if (!redrawAll && scoreDirty) {
            frameGraphics.setColor(colorBackground);
            frameGraphics.fillRect(view.width / 2 + 1, 0, 1 + view.width / 2, 10);
        }

        frameGraphics.setColor(colorForeground);
        if (redrawAll || scoreDirty) {
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // A score of 0 shows the word score in place of a number.
            if (score > 0) {
                frameGraphics.drawString(Integer.toString(score), view.width - 2, 0, Graphics.TOP | Graphics.RIGHT);
            } else {
                frameGraphics.drawString("score", view.width - 2, 0, Graphics.TOP | Graphics.RIGHT);
            }
        }

        if (redrawAll || deckDirty || timerDirty) {
            int i;
            // With the deck empty the timer and next-card area are replaced by four images 16
            // pixels apart, image 27 in row completedSets % 4 and image 26 elsewhere; the area is
            // wiped only while completedSets is 0 on a partial update.
            if (cardsRemaining <= 0) {
                if (!redrawAll && completedSets == 0) {
                    frameGraphics.setColor(colorBackground);
                    frameGraphics.fillRect(0, 0, 18, view.height);
                    frameGraphics.fillRect(0, 0, 1 + view.width / 2, 10);
                }
                for (i = 0; i < 4; i++) {
                    frameGraphics.drawImage(cardImages[(completedSets % 4 == i) ? 27 : 26], 0, i * 16, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            String timeStr;
            if (redrawAll) {
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                frameGraphics.drawString("to", 0, 50, Graphics.TOP | Graphics.LEFT);
                frameGraphics.drawString("go", 0, 57, Graphics.TOP | Graphics.LEFT);
            }
            if (deckDirty || redrawAll) {
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawCard(deck[cardsRemaining - 1], 0, 11, true, false, false);
            }

            if (!redrawAll && timerDirty) {
                frameGraphics.setColor(colorBackground);
                frameGraphics.fillRect(0, 0, view.width / 2, 10);
                frameGraphics.setColor(colorForeground);
            }
            if (redrawAll || timerDirty) {
                frameGraphics.drawRect(0, 0, view.width / 2, 9);
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // Minutes plus zero-padded seconds, so 65 seconds reads 1:05.
                timeStr = Long.toString(secondsLeft / 60) + ":";
                if (secondsLeft % 60 < 10) {
                    timeStr = timeStr + "0";
                }
                timeStr = timeStr + Long.toString(secondsLeft % 60);
                frameGraphics.drawString(timeStr, (view.width / 2 - frameGraphics.getFont().stringWidth(timeStr)) / 2, 1, Graphics.TOP | Graphics.LEFT);
                // The fill grows with elapsed seconds: width 128, a 60-second limit and 45 seconds
                // left give 63 * 15 / 60 = 15 pixels.
                int timerFill = (int) ((view.width / 2 - 1) * ((timeLimitMs / 1000) - secondsLeft) / (timeLimitMs / 1000));
                if (!(secondsLeft == 21 || secondsLeft == 19)) {
                    frameGraphics.fillRect(1, 1, timerFill, 8);
                    frameGraphics.setColor(colorBackground);
                    // Redraws the text in the background color clipped to the filled part so the
                    // digits stay readable over the bar, then restores a full-screen clip.
                    frameGraphics.setClip(1, 0, timerFill - 1, 10);
                    frameGraphics.drawString(timeStr, (view.width / 2 - frameGraphics.getFont().stringWidth(timeStr)) / 2, 1, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setClip(0, 0, view.width, view.height);
                    frameGraphics.setColor(colorForeground);
                }
            }
            // A wild next card shows a WILD! banner over the score area, inverted or not by
            // wildToggle.
            if ((deckDirty || redrawAll) && deck[cardsRemaining - 1] >= 13 * numSuits) {
                if (!wildToggle) {
                    frameGraphics.setColor(colorBackground);
                }
                frameGraphics.fillRect(view.width / 2 + 2, 0, 1 + view.width / 2, 10);
                if (wildToggle) {
                    frameGraphics.setColor(colorBackground);
                } else {
                    frameGraphics.setColor(colorForeground);
                }
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
                frameGraphics.drawString("WILD!", (view.width * 3) / 4, 1, Graphics.TOP | Graphics.HCENTER);
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            // The cards-left count at y 40 is cleared and redrawn on every HUD update that reaches
            // this point.
            frameGraphics.setColor(colorBackground);
            frameGraphics.fillRect(0, 40, 19, 10);
            frameGraphics.setColor(colorForeground);
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            frameGraphics.drawString(Integer.toString(cardsRemaining), 0, 40, Graphics.TOP | Graphics.LEFT);
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
    }

    /**
     * Draws an 18 by 28 card at (x, y). A wild code draws two images from the pair at (code - 13 *
     * numSuits) * 2 and the image at 16 plus that offset; otherwise the rank is text (A, 2 to 10,
     * J, Q, K) or, with useImageRank, the image at suit * 2. alternate picks the second image of a
     * pair, and showSuit adds the image at 16 + suit.
     */
    private void drawCard(int cardValue, int x, int y, boolean showSuit, boolean useImageRank, boolean alternate) {
        frameGraphics.setColor(colorBackground);
        frameGraphics.fillRect(x + 1, y + 1, 16, 26);
        frameGraphics.setColor(colorForeground);
        frameGraphics.drawRect(x, y, 17, 27);
        String rank;
        if (cardValue >= 13 * numSuits) {
            frameGraphics.drawImage(cardImages[((cardValue - 13 * numSuits) * 2) + (alternate ? 1 : 0)], x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
            frameGraphics.drawImage(cardImages[((cardValue - 13 * numSuits) * 2) + (alternate ? 1 : 0)], x + 8, y + 2, Graphics.TOP | Graphics.LEFT);
            frameGraphics.drawImage(cardImages[16 + (cardValue - (13 * numSuits))], x + 2, y + 12, Graphics.TOP | Graphics.LEFT);
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            return;
        }
        if (useImageRank) {
            frameGraphics.drawImage(cardImages[((cardValue / 13) * 2) + (alternate ? 1 : 0)], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            if ((cardValue % 13) == 0) {
                rank = "A";
            } else if ((cardValue % 13) < 10) {
                rank = Integer.toString(1 + cardValue % 13);
            } else if ((cardValue % 13) == 10) {
                rank = "J";
            } else if ((cardValue % 13) == 11) {
                rank = "Q";
            } else {
                rank = "K";
            }
            frameGraphics.drawString(rank, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (showSuit) {
            frameGraphics.drawImage(cardImages[16 + (cardValue / 13)], x + 2, y + 12, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws column index at x = (index + 1) * 19 with its value label at y 10 and cards from y 20
     * at 10-pixel steps, so each card covers all but the top 10 pixels of the one before. It is
     * skipped unless redrawAll is set, it is the active column, or its flash timer runs. Three
     * branches cover the 21 animation, normal play, and the leftover slide of states 80 to 90.
     */
    private void drawColumn(int index) {
        String str;
        if (redrawAll || activeColumn == index || columnTimers[index] != 0) {
            if (redrawAll) {
                frameGraphics.setColor(colorForeground);
                frameGraphics.fillRect((index + 1) * 19, 20, 18, 44);
            }
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // During the 21 animation the active column is painted solid, its multiplier label
            // blinks while state is 10 or less, and the cards slide down (10 - state) * 5 pixels,
            // e.g. 25 pixels at state 5.
            if (state <= 20 && state > 0 && activeColumn == index) {
                if (!redrawAll) {
                    frameGraphics.setColor(colorForeground);
                    frameGraphics.fillRect((index + 1) * 19, 20, 18, 44);
                    frameGraphics.setColor(colorBackground);
                    frameGraphics.fillRect((index + 1) * 19, 10, 18, 9);
                }
                if (state <= 10 && (state / 3) % 2 == 0) {
                    frameGraphics.setColor(colorBackground);
                    frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    // The x1 to x4 label matches the (index + 1) * 100 bonus that animate awards
                    // for clearing this column.
                    str = "x" + (index + 1);
                    frameGraphics.drawString(str, 9 + ((index + 1) * 19) - (frameGraphics.getFont().stringWidth(str) / 2), 30, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }
                frameGraphics.setColor(colorForeground);
                for (int slot = 0; slot < 5 && columns[index][slot] >= 0; slot++) {
                    if (state <= 10) {
                        // slot == 4 is tested first, so slot + 1 never reads past slot 4.
                        drawCard(columns[index][slot], 19 + (index * 19), (20 + (slot * 10) + ((10 - state) * 5)), slot == 4 || columns[index][slot + 1] < 0, true, false);
                    } else {
                        // From state 20 to 11 the cards stay in place and swap images every 3
                        // steps.
                        drawCard(columns[index][slot], 19 + (index * 19), 20 + (slot * 10), slot == 4 || columns[index][slot + 1] < 0, true, (state / 3) % 2 == 0);
                    }
                }
                // The 21 label is drawn inverted on alternate 2-step phases.
                if ((state / 2) % 2 == 1) {
                    frameGraphics.fillRect((index + 1) * 19, 10, 18, 9);
                    frameGraphics.setColor(colorBackground);
                }
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                str = "21";
                frameGraphics.drawString(str, 9 + ((index + 1) * 19) - (frameGraphics.getFont().stringWidth(str) / 2), 10, Graphics.TOP | Graphics.LEFT);
                frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                frameGraphics.setColor(colorForeground);
            } else if (state < 80 || state > 90) {
                if (!redrawAll) {
                    frameGraphics.setColor(colorBackground);
                    frameGraphics.fillRect(19 + (index * 19), 10, 19, 9);
                    frameGraphics.setColor(colorForeground);
                    // An empty column shows its multiplier label on a solid block.
                    if (columns[index][0] < 0) {
                        frameGraphics.fillRect(19 + (index * 19), 20, 18, 44);
                    }
                }
                if (columns[index][0] < 0) {
                    frameGraphics.setColor(colorBackground);
                    frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    str = "x" + (index + 1);
                    frameGraphics.drawString(str, 9 + ((index + 1) * 19) - (frameGraphics.getFont().stringWidth(str) / 2), 30, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    frameGraphics.setColor(colorForeground);
                }
                for (int slot = 0; slot < 5 && columns[index][slot] >= 0; slot++) {
                    // In normal play only the top card is repainted, since the others are
                    // unchanged; a full redraw or a running flash repaints them all.
                    if (redrawAll || slot == 4 || columns[index][slot + 1] < 0 || columnTimers[index] > 0) {
                        // Bust columns, and every column once state is above 20, use the image
                        // rank form instead of rank text.
                        drawCard(columns[index][slot], 19 + (index * 19), 20 + (slot * 10), slot == 4 || columns[index][slot + 1] < 0, columnValue(index) > 21 || state > 20, (columnTimers[index] / 2) % 2 == 1);
                    }
                }
                // The value label is hidden for states 91 to 95 and 99.
                if ((state < 80 || state > 95) && state != 99) {
                    String sumStr;
                    // A value over 21 shows image 24, or image 25 on an inverted block on
                    // alternate flash phases.
                    if (columnValue(index) <= 21) {
                        sumStr = Integer.toString(columnValue(index));
                        frameGraphics.drawString(sumStr, 9 + ((index + 1) * 19) - (frameGraphics.getFont().stringWidth(sumStr) / 2), 11, Graphics.TOP | Graphics.LEFT);
                    } else if ((columnTimers[index] / 2) % 2 == 1) {
                        frameGraphics.fillRect((index + 1) * 19, 10, 19, 9);
                        frameGraphics.drawImage(cardImages[25], 9 + ((index + 1) * 19), 10, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        frameGraphics.drawImage(cardImages[24], 9 + ((index + 1) * 19), 10, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } else {
                // States 80 to 90: the area from the card above the top card down is painted
                // solid, then cards are drawn, with the active column's top card sliding.
                if (!redrawAll) {
                    frameGraphics.setColor(colorForeground);
                    int slot;
                    // Finds the last filled slot, stopping at 0.
                    for (slot = 4; slot > 0 && columns[index][slot] < 0; slot--) {
                    }
                    if (slot - 1 >= 0) {
                        frameGraphics.fillRect(19 + (index * 19), 20 + ((slot - 1) * 10), 18, 44 - ((slot - 1) * 10));
                    } else {
                        frameGraphics.fillRect(19 + (index * 19), 20, 18, 44);
                    }
                }
                if (columns[index][0] < 0 || (activeColumn == index && columns[index][1] < 0)) {
                    frameGraphics.setColor(colorBackground);
                    frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    str = "x" + (index + 1);
                    frameGraphics.drawString(str, 9 + ((index + 1) * 19) - (frameGraphics.getFont().stringWidth(str) / 2), 30, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    frameGraphics.setColor(colorForeground);
                }
                for (int slot = 0; slot < 5 && columns[index][slot] >= 0; slot++) {
                    // Cards below the top, and every card in other columns, stay in place; the
                    // card just above the sliding one is drawn with its suit, as it becomes the
                    // new top.
                    if (slot != 4 && columns[index][slot + 1] >= 0 || activeColumn != index) {
                        // slot == 3 is tested before slot + 2, which keeps the read inside
                        // the five slots.
                        if (redrawAll || slot == 4 || columns[index][slot + 1] < 0 || columnTimers[index] > 0 || (activeColumn == index && (slot == 3 || columns[index][slot + 2] < 0))) {
                            drawCard(columns[index][slot], (index + 1) * 19, 20 + (slot * 10), slot == 4 || columns[index][slot + 1] < 0 || (activeColumn == index && (slot == 3 || columns[index][slot + 2] < 0)), true, activeColumn == index);
                        }
                    } else {
                        // The sliding card sits at 20 + (state - 80 + slot) * 10; once that
                        // reaches y 64 this draw sets state to 89, so animate's next step makes it
                        // 90 and removes the card. A card in slot 2 gets there at state 83.
                        drawCard(columns[index][slot], (index + 1) * 19, 20 + ((state - 80 + slot) * 10), true, true, activeColumn == index);
                        if (20 + ((state - 80 + slot) * 10) >= 64) {
                            state = 89;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows HELP and PAUSE labels in 40-pixel boxes at the bottom corners, raised helpBarHeight
     * pixels from the bottom.
     */
    private void drawHelpBar() {
        if (helpBarHeight > 0) {
            frameGraphics.setColor(colorBackground);
            frameGraphics.fillRect(0, view.height - helpBarHeight, 40, 10);
            frameGraphics.fillRect(view.width - 40, view.height - helpBarHeight, 40, 10);
            frameGraphics.setColor(colorForeground);
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            frameGraphics.drawString("HELP", 0, (view.height - helpBarHeight) + 1, Graphics.TOP | Graphics.LEFT);
            frameGraphics.drawString("PAUSE", view.width, (view.height - helpBarHeight) + 1,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Splits message at each newline, trims each line and draws the lines centered in a bordered
     * box sized to the widest line in the large system font. The first pass only counts lines to
     * size the array, so A, newline, BC gives two lines.
     */
    private void drawMessage(String message) {
        int lineCount = 1;
        int searchFrom = 0;
        while (message.indexOf('\n', searchFrom) >= 0) {
            searchFrom = message.indexOf('\n', searchFrom) + 1;
            lineCount++;
        }
        String[] lines = new String[lineCount];
        int i = 0;
        int lineStart = 0;
        while (message.indexOf('\n', lineStart) >= 0) {
            lines[i] = message.substring(lineStart, message.indexOf('\n', lineStart)).trim();
            lineStart = message.indexOf('\n', lineStart) + 1;
            i++;
        }
        lines[i] = message.substring(lineStart).trim();
        i++;
        frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        int maxWidth = 0;
        for (int line = 0; line < i; line++) {
            if (maxWidth < frameGraphics.getFont().stringWidth(lines[line])) {
                maxWidth = frameGraphics.getFont().stringWidth(lines[line]);
            }
        }
        int height = frameGraphics.getFont().getHeight();
        frameGraphics.setColor(colorForeground);
        frameGraphics.drawRect(((view.width - maxWidth) / 2) - 3, ((view.height - (height * i)) / 2) - 3, maxWidth + 5, (height * i) + 5);
        frameGraphics.setColor(colorBackground);
        frameGraphics.fillRect(((view.width - maxWidth) / 2) - 2, ((view.height - (height * i)) / 2) - 2, maxWidth + 4, (height * i) + 4);
        frameGraphics.setColor(colorForeground);
        for (int line = 0; line < i; line++) {
            frameGraphics.drawString(lines[line], (view.width - frameGraphics.getFont().stringWidth(lines[line])) / 2, (((view.height - (height * i)) / 2) + (line * height)) + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the child-level help while childMode is on, otherwise a game-over message; states
     * below 100 other than 95 draw nothing.
     */
    private void drawStatusMessage() {
        if (!childMode && state < 100 && state != 95) {
            return;
        }
        if (childMode) {
            drawMessage("CHILD level\nPress <1>, <2>,\n <3> or <4> to\n place a card on\n the corresponding\ncolumn.");
        } else if (state == 100) {
            drawMessage("NO MORE MOVES");
        } else if (state == 101) {
            drawMessage("OUT OF TIME");
        } else {
            drawMessage("OUT of SNOODS!");
        }
    }

    /**
     * Builds one frame: a full clear when redrawAll is set, then HUD, columns, help bar and
     * message in that order so the message box ends on top; then clears the dirty flags and copies
     * the frame to backImage.
     */
    private void render() {
        if (redrawAll) {
            frameGraphics.setColor(colorBackground);
            frameGraphics.fillRect(0, 0, view.width, view.height);
        }
        frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawHud();
        frameGraphics.setColor(colorForeground);
        for (int i = 0; i < 4; i++) {
            drawColumn(i);
        }
        drawHelpBar();
        drawStatusMessage();
        if (state == 0) {
            activeColumn = -1;
        }
        redrawAll = false;
        deckDirty = false;
        scoreDirty = false;
        timerDirty = false;
        dirty = false;
        backGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Deactivates the game view and shows the application's menu list.
     */
    private void goToMenu() {
        view.setActive(false);
        application.display.setCurrent(application.menuList);
    }

    /**
     * Starts a new game from a score of 0.
     */
    public void resetGame() {
        score = 0;
        dealCards();
    }

    /**
     * Builds a 32-card deck of ranks 0 to 12 twice (26 cards), each with a random suit 1 to
     * numSuits - 1, plus 6 wild cards with random offsets 1 to numSuits - 1, shuffled by 200
     * random swaps; then resets columns, timers, state and countdown and renders the deal.
     */
    private void dealCards() {
        deckSize = 32;
        for (int i = 0; i < deckSize; i++) {
            if (i < 26) {
                // regular cards with a random non-wild suit
                deck[i] = (i % 13) + (13 * ((Math.abs(random.nextInt()) % (numSuits - 1)) + 1));
            } else {
                deck[i] = (13 * numSuits) + ((Math.abs(random.nextInt()) % (numSuits - 1)) + 1);
            }
        }
        for (int i = 0; i < 200; i++) {
            int first = Math.abs(random.nextInt()) % deckSize;
            int second = Math.abs(random.nextInt()) % deckSize;
            int swap = deck[first];
            deck[first] = deck[second];
            deck[second] = swap;
        }
        // Cards are drawn from the end, so a wild card among the last six is swapped with a random
        // non-wild card from the first 26 places, and the first six draws are never wild. The
        // retry ends because those 26 places hold at most 6 wild cards.
        for (int i = deckSize - 6; i < deckSize; i++) {
            if (deck[i] >= 13 * numSuits) {
                int j = Math.abs(random.nextInt()) % (deckSize - 6);
                while (deck[j] >= 13 * numSuits) {
                    j = Math.abs(random.nextInt()) % (deckSize - 6);
                }
                int swap = deck[i];
                deck[i] = deck[j];
                deck[j] = swap;
            }
        }
        cardsRemaining = deckSize;
        for (int i = 0; i < 4; i++) {
            columnTimers[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                columns[i][j] = -1;
            }
        }
        state = 0;
        pauseStart = 0;
        secondsLeft = timeLimitMs / 1000;
        selectedColumn = -1;
        // The child help stays up for 40 passes at 100 ms unless a key dismisses it.
        childMode = true;
        childTimer = 40;
        wildToggle = true;
        completedSets = 0;
        redrawAll = true;
        // First call only: takes the view, creates both off-screen images at its size, and starts
        // helpBarHeight at the canvas height.
        if (view == null) {
            view = application.gameScreen;
            frameImage = Image.createImage(view.width, view.height);
            frameGraphics = frameImage.getGraphics();
            backImage = Image.createImage(view.width, view.height);
            backGraphics = backImage.getGraphics();
            helpBarHeight = view.getHeight();
        }
        render();
        // render cleared redrawAll and dirty, so they are set again to make the game loop draw the
        // deal on its next pass.
        redrawAll = true;
        dirty = true;
    }

    /**
     * Tries to load each still-empty slot from /index.png, leaving it null when the resource
     * cannot be read, and calls onImagesLoaded for each image that did load. Returns true if any
     * slot was empty at this call, so a call that finds all 37 loaded returns false.
     */
    public boolean loadImages() throws Exception {
        boolean missing = false;
        for (int index = 0; index < 37; index++) {
            if (cardImages[index] == null) {
                missing = true;
                try {
                    cardImages[index] = Image.createImage("/" + index + ".png");
                } catch (IOException e) {
                }
                if (cardImages[index] != null) {
                    application.onImagesLoaded();
                }
            }
        }
        return missing;
    }

    /**
     * Paints the last finished frame, or a blank screen before the first deal creates backImage.
     */
    public void drawTo(Graphics g) {
        if (backImage != null) {
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(colorBackground);
            g.fillRect(0, 0, application.gameScreen.width, application.gameScreen.height);
        }
    }

    /**
     * resumeFromPause moves startTime forward by the time since this mark.
     */
    public void pauseTimer() {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Called from the canvas key callback: soft-key codes -21 or -7 and -20 or -6 run the left and
     * right commands, keys 1 to 4 pick a column for playCard to take on the next loop pass, and a
     * column key restarts the help bar's 8-second hide.
     */
    public void handleKey(int keyCode) {
        // Cleared first, so any other key cancels a pick not yet consumed.
        selectedColumn = -1;
        if (keyCode == -21 || keyCode == -7) {
            application.commandAction(application.leftCommand, view);
        }
        if (keyCode == -20 || keyCode == -6) {
            application.commandAction(application.rightCommand, view);
        }
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                selectedColumn = 0;
                break;
            case Canvas.KEY_NUM2:
                selectedColumn = 1;
                break;
            case Canvas.KEY_NUM3:
                selectedColumn = 2;
                break;
            case Canvas.KEY_NUM4:
                selectedColumn = 3;
                break;
            default:
                break;
        }
        if (selectedColumn >= 0) {
            lastKeyTime = System.currentTimeMillis();
        }
        // Any key code above -14 dismisses the child help; a column key still gets its card
        // played, while other keys request a full redraw.
        if (childMode && keyCode > -14) {
            childMode = false;
            if (selectedColumn < 0) {
                dirty = true;
                redrawAll = true;
            }
        }
    }

    /**
     * Each pass either steps an animation (state above 0) or plays a pending pick (state 0), then
     * updates flash timers, countdown, timeout, help bar and child mode, renders if anything is
     * dirty, and sleeps sleepMs. stopped is checked after each signal wait so stopGame ends the
     * loop.
     */
    public void run() {
        stopped = false;
        while (!stopped) {
            sleepMs = 10;
            if (state > 0) {
                animate();
            } else {
                playCard();
            }
            // A pick made outside state 0 is dropped, not kept for later.
            if (state != 0) {
                selectedColumn = -1;
            }
            for (int i = 0; i < 4; i++) {
                if (columnTimers[i] > 0) {
                    dirty = true;
                    // Once state reaches 50 any running flash is cut to its last step.
                    if (state < 50 || columnTimers[i] == 1) {
                        columnTimers[i]--;
                    } else {
                        columnTimers[i] = 1;
                    }
                }
            }
            // The countdown runs only after the first card and while state is below 50, updating
            // when the whole-second value changes: 59.5 seconds left reads 59.
            if (state < 50 && cardsRemaining < deckSize
                    && ((startTime + timeLimitMs) - System.currentTimeMillis()) / 1000 != secondsLeft
                    && secondsLeft > 0) {
                secondsLeft = ((startTime + timeLimitMs) - System.currentTimeMillis()) / 1000;
                dirty = true;
                timerDirty = true;
                if (cardsRemaining > 0 && deck[cardsRemaining - 1] >= 13 * numSuits) {
                    deckDirty = true;
                    wildToggle = !wildToggle;
                }
                if (secondsLeft < 0) {
                    secondsLeft = 0;
                }
            }
            // Time ran out while waiting for a card: suits are stripped (value % 13 gives suit 0)
            // and state 61 leads to OUT OF TIME.
            if (state == 0 && cardsRemaining < deckSize
                    && startTime + timeLimitMs < System.currentTimeMillis()) {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 5; j++) {
                        if (columns[i][j] >= 0) {
                            columns[i][j] %= 13;
                        }
                    }
                }
                state = 61;
                sleepMs = 400;
            }
            // The help bar drops 3 pixels per pass for 8 seconds after a column key, then rises 1
            // pixel per pass back to 10.
            if (System.currentTimeMillis() < lastKeyTime + 8000) {
                if (helpBarHeight > 0) {
                    helpBarHeight -= 3;
                    dirty = true;
                    redrawAll = true;
                }
            } else if (helpBarHeight < 10) {
                helpBarHeight++;
                dirty = true;
            }
            // While the child help shows, passes run every 100 ms and the help closes itself after
            // about 40 passes.
            if (childMode) {
                sleepMs = 100;
                if (childTimer > 0) {
                    childTimer--;
                } else {
                    childMode = false;
                    dirty = true;
                    redrawAll = true;
                }
            }
            application.signal.await(0);
            if (stopped) {
                break;
            }
            if (dirty) {
                render();
                view.repaint();
            }
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                }
            }
            application.signal.await(0);
            if (stopped) {
                break;
            }
        }
    }

    /**
     * Moves the top deck card onto the picked column. Nothing happens without a pick, on a column
     * at 21 or over, or once time is up, though the first card is always allowed and starts the
     * clock. The column cannot be full here, since five cards count as 21 or exceed it and both
     * return early.
     */
    public void playCard() {
        int col = selectedColumn;
        selectedColumn = -1;
        if (col < 0 || columnValue(col) >= 21) {
            return;
        }
        if (cardsRemaining == deckSize
                || startTime + timeLimitMs > System.currentTimeMillis()) {
            activeColumn = col;
            int n = 0;
            while (columns[col][n] >= 0) {
                n++;
            }
            columns[col][n] = deck[cardsRemaining - 1];
            if (cardsRemaining == deckSize) {
                redrawAll = true;
                startTime = System.currentTimeMillis();
            }
            cardsRemaining--;
            // Each placed card scores 50.
            score += 50;
            scoreDirty = true;
            deckDirty = true;
            // Reaching 21 repaints earlier cards in the new card's suit, a wild card's offset
            // serving as the suit: 3 of suit 2 (29) under a suit-5 card becomes 3 + 65 = 68. State
            // 20 then starts the animation.
            if (columnValue(col) == 21) {
                for (int i = 0; i < n; i++) {
                    if (columns[col][n] >= 13 * numSuits) {
                        columns[col][i] = (columns[col][i] % 13) + (13 * (columns[col][n] - (13 * numSuits)));
                    } else {
                        columns[col][i] = (columns[col][i] % 13) + (13 * (columns[col][n] / 13));
                    }
                }
                state = 20;
            } else if (cardsRemaining == 0) {
                state = 71;
            } else if (columnValue(col) > 21) {
                int slot = 0;
                while (slot < 5 && columns[col][slot] >= 0) {
                    columns[col][slot] %= 13;
                    slot++;
                }
                int i = 0;
                while (i < 4 && columnValue(i) > 21) {
                    i++;
                }
                if (i >= 4) {
                    state = 51;
                } else {
                    columnTimers[col] = 8;
                }
            }
            dirty = true;
        }
    }

    /**
     * Steps the state machine once; dirty is set and sleepMs zeroed by default, so most steps
     * redraw and move on at once.
     */
    public void animate() {
        dirty = true;
        sleepMs = 0;
        if (state <= 20) {
            state--;
            // States 19 to 10 run every 40 ms and redraw only on every third step.
            if (state >= 10) {
                sleepMs = 40;
                dirty = state % 3 == 2;
            }
            // At 0 each column worth 21 is emptied and scores its number times 100, e.g. 300 for
            // the third column.
            if (state == 0) {
                for (int i = 0; i < 4; i++) {
                    if (columnValue(i) == 21) {
                        for (int j = 0; j < 5; j++) {
                            columns[i][j] = -1;
                        }
                        score += (i + 1) * 100;
                    }
                }
                scoreDirty = true;
                if (cardsRemaining == 0) {
                    state = 71;
                }
            }
        } else if (state == 51) {
            sleepMs = 2000;
            state = 100;
            redrawAll = true;
        } else if (state == 61) {
            sleepMs = 2000;
            state = 101;
            redrawAll = true;
        } else if (state == 71) {
            sleepMs = 2000;
            state = 95;
            redrawAll = true;
        } else if (state >= 80 && state <= 90) {
            if (state == 81) {
                score += 200;
                scoreDirty = true;
            }
            state++;
            if (state == 90 || state == 91) {
                if (state == 90) {
                    int n = 4;
                    while (columns[activeColumn][n] < 0) {
                        n--;
                    }
                    columns[activeColumn][n] = -1;
                    completedSets++;
                }
                deckDirty = true;
                int i = 0;
                while (i < 4 && columns[i][0] < 0) {
                    i++;
                }
                if (i < 4) {
                    activeColumn = i;
                    state = 81;
                } else {
                    if (state == 90) {
                        // Takes back the count for the final card.
                        completedSets--;
                    }
                    sleepMs = 500;
                    state = 99;
                }
            }
        } else if (state == 95) {
            redrawAll = true;
            activeColumn = -1;
            state = 90;
        } else if (state >= 99) {
            goToMenu();
        }
    }

    /**
     * Moves startTime forward by the paused span so the countdown leaves out time spent hidden,
     * and raises the help bar fully.
     */
    public void resumeFromPause() {
        if (pauseStart != 0) {
            startTime += System.currentTimeMillis() - pauseStart;
            pauseStart = 0;
        }
        helpBarHeight = 10;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a round, on the game of the running MIDlet. Its canvas is never shown here, so its
 * loop never runs: keys go to handleKey and time to updateState, as the loop would hand them on.
 */
public class GameRulesTest {
    // cards: suit = card / 13, rank = card % 13 in the order A K Q J 10 9 8 7 6 5 4 3 2
    static final int ACE = 0, KING = 1, QUEEN = 2, JACK = 3, FIVE = 9, TWO = 12;

    SolitaireGame game;
    int[][] layout;
    int[] cards;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    @Before
    public void newRound() throws Exception {
        // These statics outlive each test, so every round starts from the same settings: no
        // tutorial, hints on, no clock.
        Application.helpOn = false;
        Application.hintsOn = true;
        SolitaireGame.timerEnabled = false;
        game = Application.instance.gameCanvas.game;
        game.newGame();
        // These are the game's own arrays, so the writes below change the live board.
        layout = Phone.get(game, "layout");
        cards = Phone.get(game, "cards");
    }

    /** An empty board with these bottom-row cards, and this deck card face up. */
    void board(int deck, int... bottom) throws Exception {
        for (int[] row : layout) {
            // -1 marks an empty cell.
            java.util.Arrays.fill(row, -1);
        }
        for (int x = 0; x < bottom.length; x++) {
            // Row 3 is the bottom row; keys 1 to 9 pick its columns 0 to 8, and key 0 picks column
            // 9.
            layout[3][x] = bottom[x];
        }
        // The face-up deck card sits at index pileFaceUp of cards.
        cards[pile()] = deck;
    }

    int pile() throws Exception {
        return Phone.get(game, "pileFaceUp");
    }

    <T> T field(String name) throws Exception {
        return Phone.get(game, name);
    }

    void key(int key) {
        game.handleKey(key);
    }

    void update() throws Exception {
        Phone.call(game, "updateState");
    }

    @Test
    public void aDealPutsTwentyEightCardsInThePeaksAndLeavesAMove() throws Exception {
        for (int deal = 0; deal < 30; deal++) {
            Phone.call(game, "deal");
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i <= pile(); i++) {
                seen.add(cards[i]);
            }
            int inPeaks = 0;
            boolean move = false;
            for (int y = 0; y < layout.length; y++) {
                for (int x = 0; x < layout[y].length; x++) {
                    if (layout[y][x] >= 0) {
                        inPeaks++;
                        seen.add(layout[y][x]);
                        // A card fits when its rank is one away, wrapping round: for an ace deck
                        // card (0), a king (1) or a two (12) fits.
                        move |= y == 3 && (layout[3][x] % 13 == (cards[pile()] + 1) % 13
                                || layout[3][x] % 13 == (cards[pile()] + 12) % 13);
                    }
                }
            }
            // 28 cards in the peaks plus deck indices 0 to 23 make 52, and all of them must
            // differ.
            assertEquals(28, inPeaks);
            assertEquals(23, pile());
            assertEquals(52, seen.size());
            assertTrue(move);
        }
    }

    @Test
    public void aTakeNeedsAFreeCardOneRankAwayAndScoresTheStreak() throws Exception {
        board(ACE, KING + 13, QUEEN, FIVE, JACK, ACE + 26);
        layout[2][0] = ACE + 39; // covered by the bottom cards under it
        int pile = pile();
        cards[pile - 1] = TWO + 39;

        key('3'); // a five on an ace: nothing changes but the blink
        key('9'); // an empty column
        assertEquals(0, SolitaireGame.score);
        assertEquals(FIVE, layout[3][2]);
        assertTrue(this.<Long>field("blinkStart") > 0);

        key('1'); // a king on an ace: they meet
        // Each take in a streak pays 250 more than the one before: 250, then 500, then 750.
        assertEquals(250, SolitaireGame.score);
        assertEquals(-1, layout[3][0]);
        assertEquals(KING + 13, cards[pile]);
        key('1'); // the ace left in column 1 would fit the king, but the queen covers it
        assertEquals(ACE + 39, layout[2][0]);
        assertEquals(250, SolitaireGame.score);
        key('2'); // a queen on the king: the streak doubles the take
        assertEquals(750, SolitaireGame.score);
        key('4'); // the jack on the queen
        assertEquals(1500, SolitaireGame.score);

        key(Canvas.KEY_STAR); // the next deck card, a two, ends the streak
        assertEquals(pile - 1, pile());
        key('5'); // an ace on a two
        // The streak restarts at 250 after the new deck card.
        assertEquals(1750, SolitaireGame.score);
    }

    @Test
    public void thePeaksGiveTheirBonusAndThreeWinWithTheCardBonusAndABonusRound() throws Exception {
        // Round 2, so that a win sets roundLimit to 3 and adds a bonus round.
        Phone.set(game, "round", 2);
        board(QUEEN);
        layout[0][0] = KING;
        layout[0][3] = ACE + 13;
        layout[0][6] = TWO + 26;
        // Each peak top pays its streak take plus a peak bonus of 10000, 15000, then 20000, and
        // the third top wins.
        key('1');
        assertEquals(250 + 10000, SolitaireGame.score);
        assertFalse(this.<Boolean>field("victory"));
        key('4');
        assertEquals(10250 + 500 + 15000, SolitaireGame.score);
        key('7');
        assertEquals(25750 + 750 + 20000, SolitaireGame.score);
        assertTrue(this.<Boolean>field("victory"));
        assertEquals(3, (int) this.<Integer>field("roundLimit"));

        int left = pile() + 1;
        int score = SolitaireGame.score;
        // Set 6500 ms back, far enough for updateState to start paying for the deck cards left.
        Phone.set(game, "finishedAt", System.currentTimeMillis() - 6500);
        while (pile() >= 0) {
            // Zeroed before each update so that every update pays the next card, 1000 each, until
            // the deck is empty.
            Phone.set(game, "bonusUntil", 0L);
            update();
        }
        assertEquals(score + 1000 * left, SolitaireGame.score);
        Phone.set(game, "bonusUntil", 0L);
        update(); // the next round: the bonus round
        assertEquals(3, (int) this.<Integer>field("round"));
        assertEquals("Бонусный раунд!", field("bonusRoundBanner"));
        assertEquals(0L, (long) this.<Long>field("finishedAt"));
    }

    @Test
    public void aRoundEndsWhenNothingFitsOrTheDeckIsOutAndTheLastShowsTheResult() throws Exception {
        board(FIVE, KING, ACE);
        // Only cards[0] is left, a five, and neither the king nor the ace is one rank from it.
        Phone.set(game, "pileFaceUp", 0);
        cards[0] = FIVE;
        update(); // nothing fits the last deck card
        assertTrue(this.<Long>field("finishedAt") > 0);
        // Once the round is over, the pause command is gone.
        assertFalse(Phone.hasCommand(Application.instance.gameCanvas, Application.pauseCommand));
        key('5'); // any key after "Соответствий больше нет"
        assertEquals(-1, pile());
        assertEquals("Раунд окончен", field("banner"));
        // 3500 ms back is enough for a lost round to move on; the won round above used 6500.
        Phone.set(game, "finishedAt", System.currentTimeMillis() - 3500);
        update();
        assertEquals(2, (int) this.<Integer>field("round"));
        assertEquals(0L, (long) this.<Long>field("finishedAt"));

        board(QUEEN, KING);
        Phone.set(game, "pileFaceUp", 0);
        cards[0] = QUEEN;
        update(); // the king still fits
        assertEquals(0L, (long) this.<Long>field("finishedAt"));
        key(Canvas.KEY_STAR); // the deck is out
        assertEquals(-1, pile());
        assertTrue(this.<Long>field("finishedAt") > 0);
        assertEquals("Раунд окончен", field("banner"));

        // A score of 0 ends the last round on the game-over screen rather than on the name entry.
        SolitaireGame.score = 0;
        Phone.set(game, "finishedAt", System.currentTimeMillis() - 3500);
        update(); // that was the last round
        Phone.waitFor(() -> Phone.current() == Application.instance.gameOverScreen, 2000);
    }

    @Test
    public void aTimedRoundEndsAtItsTimeAndAWonOnePaysTheSecondsLeft() throws Exception {
        SolitaireGame.timerEnabled = true;
        Phone.set(game, "timerActive", true);
        // 100 s into a 180 s round, so it is not over yet.
        Phone.set(game, "entryStart", System.currentTimeMillis() - 100000);
        update();
        assertEquals(0L, (long) this.<Long>field("finishedAt"));
        // 180.5 s is over, and timeSince is held at the 180 s limit.
        Phone.set(game, "entryStart", System.currentTimeMillis() - 180500);
        update();
        assertEquals(180000L, (long) this.<Long>field("timeSince"));
        assertTrue(this.<Long>field("finishedAt") > 0);
        key('5'); // "Время вышло": a key goes on to the next round
        assertEquals(2, (int) this.<Integer>field("round"));

        Application.showScreen(Application.instance.gameCanvas); // the time bonus counts on the shown game
        Phone.waitFor(() -> Phone.current() == Application.instance.gameCanvas, 2000);
        // Ten seconds are left on a won round: the ten updates pay 100 for each second, 1000 in
        // all.
        Phone.set(game, "timeSince", 170000L);
        Phone.set(game, "victory", true);
        Phone.set(game, "finishedAt", System.currentTimeMillis() - 6500);
        int score = SolitaireGame.score;
        for (int second = 0; second < 10; second++) {
            update();
        }
        assertEquals(180000L, (long) this.<Long>field("timeSince"));
        assertEquals(score + 10 * 100, SolitaireGame.score);
    }
}

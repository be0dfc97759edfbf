/*
 * Checks rules of play one at a time, on the phone that Phone starts with its own canvas: config
 * values, string loading and language fallback, key edges, the score table, the code check, text
 * wrapping and grid size. Every test uses the same static input and player, so each one sets the
 * state it checks before calling the code.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.input;
import static unnamed.Phone.player;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules around play: settings, strings, keys, the score table and the menus' layout.
 */
public class ControllerRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Runs once for the class, so every test shares the same StringTable, input and player.
        Phone.startWithOwnCanvas();
    }

    @Test
    public void theConfigReadsWholeValuesUpToTheLastLineAndDerivesTheHalves() {
        assertEquals("field", Config.fieldFile);
        assertEquals(0.04f, Config.ballSpeed, 0f);
        assertEquals(45f, Config.cameraAngleMaxY, 0f);
        // Each half must be exactly half the value read, so a biteWidth of 10 gives a
        // biteHalfWidth of 5.
        assertEquals(Config.biteWidth / 2, Config.biteHalfWidth, 0f);
        assertEquals(Config.fieldDepth / 2, Config.fieldHalfDepth, 0f);
    }

    @Test
    public void aStringFileWithTheWrongCountReplacesNothing() throws Exception {
        String first = StringTable.strings[0];
        try {
            StringTable.load("/lang/bad.lng");
            fail("68 strings were taken");
        } catch (IOException e) {
            // assertSame, not assertEquals: a rejected file must leave the same String object in
            // slot 0, not just an equal copy.
            assertSame(first, StringTable.strings[0]);
        }
    }

    @Test
    public void unknownLanguagesFallBackToEnglish() {
        try {
            // Each case starts from language 1, so the English result can only come from the
            // fallback and not from an earlier language.
            player.setLanguage(1);
            assertEquals("Настройки", StringTable.strings[2]);
            player.setLanguage(7);
            assertEquals("Options", StringTable.strings[2]);
            player.setLanguage(1);
            System.setProperty("microedition.locale", "de-DE");
            player.setLanguage(100);
            assertEquals("Options", StringTable.strings[2]);
            player.setLanguage(1);
            System.clearProperty("microedition.locale");
            player.setLanguage(100);
            assertEquals("Options", StringTable.strings[2]);
        } finally {
            // Later tests expect English strings, so the locale goes back to "en" even when an
            // assertion fails.
            System.setProperty("microedition.locale", "en");
        }
    }

    @Test
    public void aTapShorterThanAFrameIsSeenOnceAndOnlyTheLastKeyIsHeld() {
        // A press and release inside one frame: the first update reports FIRE (code 4) as just
        // pressed, and the next update reports it as just released.
        input.keyPressed(Phone.FIRE);
        input.keyReleased(Phone.FIRE);
        input.update(0);
        assertTrue(input.isJustPressed(4));
        input.update(0);
        assertFalse(input.isJustPressed(4));
        assertTrue(input.isJustReleased(4));
        input.keyPressed(Phone.FIRE);
        input.update(0);
        // LEFT (code 32) is pressed while FIRE is still down. The next update reports LEFT as just
        // pressed and FIRE as released and no longer held, so only the newest key counts as held.
        input.keyPressed(Phone.LEFT);
        input.update(0);
        assertTrue(input.isJustPressed(32));
        assertTrue(input.isJustReleased(4));
        assertFalse(input.isHeld(4));
        input.keyReleased(Phone.LEFT);
        input.update(0);
        assertTrue(input.isJustReleased(32));
    }

    @Test
    public void aNewScoreTakesTheSlotAfterItsTiesAndPushesTheRestDown() throws Exception {
        // Slots 0..8 hold 9000 down to 1000, named n0..n8.
        for (int i = 0; i < 9; i++) {
            player.highScores[i] = (9 - i) * 1000;
            player.highScoreNames[i] = "n" + i;
        }
        player.score = 500;
        player.checkHighScore();
        // 500 is below every slot, so the score gets no rank.
        assertEquals(-1, player.newScoreRank);
        player.score = 8000;
        player.checkHighScore();
        // 8000 ties slot 1 and goes after it, into slot 2.
        assertEquals(2, player.newScoreRank);
        player.state = GameController.STATE_MENU;
        NameInputForm form = new NameInputForm(player);
        // submitName takes the name from the form stored in the private nameForm field.
        Phone.set(player, "nameForm", form);
        form.setName("Bob");
        player.submitName();
        // Slots from 2 down move one place, so 1000 ("n8") drops out and "n7" moves from slot 7 to
        // slot 8.
        assertArrayEquals(new int[] { 9000, 8000, 8000, 7000, 6000, 5000, 4000, 3000, 2000 }, player.highScores);
        assertEquals("Bob", player.highScoreNames[2]);
        assertEquals("n7", player.highScoreNames[8]);
    }

    @Test
    public void aMissingOrWrongCodeIsRefused() {
        assertFalse(PinChecker.matches(null, "1234"));
        // An empty code is refused even when the expected code is also empty.
        assertFalse(PinChecker.matches("", ""));
    }

    @Test
    public void textWrapsAtLineBreaksAndBetweenWords() {
        Font font = IndexTable.textFont;
        // The width fits "one two" exactly, so "three" starts a new line. The two '\n' together
        // give an empty line between "three" and "four".
        assertArrayEquals(new String[] { "one two", "three", "", "four" },
                TextWrapper.wrap("one two three\n\nfour", font, font.stringWidth("one two")));
        // At width 1 the long word still stays whole on its own line, and "k" follows on the next
        // line.
        assertArrayEquals(new String[] { "abcdefghij", "k" }, TextWrapper.wrap("abcdefghij k", font, 1));
    }

    @Test
    public void aGridIsAsWideAsItsWidestCellsAndAsTallAsItsTallestPlusTheGaps() {
        MenuItem tall = new IconItem(Image.createImage(10, 20));
        MenuItem wide = new IconItem(Image.createImage(30, 5));
        MenuItem small = new IconItem(Image.createImage(5, 5));
        GridLayout grid = new GridLayout(new MenuItem[][] { { tall, wide }, { small } }, 2, 3);
        // Column widths are the widest cell in each column, max(10, 5) and 30, plus the horizontal
        // gap of 2. Row heights are 20 and 5 plus the vertical gap of 3.
        assertEquals(10 + 30 + 2, grid.getWidth());
        assertEquals(20 + 5 + 3, grid.getHeight());
    }
}

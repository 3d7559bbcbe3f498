/*
 * Checks what Language loads from lang.txt and how its key flags follow presses, releases and
 * clearKeys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void langTxtFillsEveryReadIdAndEachSection()
	{
		Language lang = new Language(240, 320);
		// Section 0 runs from id 0 to id 133, and every one of those ids must be loaded.
		assertEquals(0, lang.sectionStarts[0]);
		for (int id = 0;  id <= 133;  id++)
			assertNotNull("id " + id, lang.strings[id]);
		assertEquals(133, lang.sectionEnds[0]);
		for (int section : new int[] {1, 2, 3, 146, 147, 148})
			assertTrue("section " + section, lang.sectionEnds[section] > lang.sectionStarts[section]);
		// Help needs more than 8 lines, or HelpAboutTest would have nothing to scroll.
		assertTrue(lang.sectionEnds[147] - lang.sectionStarts[147] + 1 > 8); //help scrolls
		assertEquals(lang.sectionEnds[3] + 1, lang.sectionStarts[146]);
	}

	@Test
	public void keysSetTheirFlagsUntilReleasedOrCleared()
	{
		Language lang = new Language(240, 320);
		// Both soft keys, -5 and -6, act like * here, and -7 and -8 act like #.
		for (int key : new int[] {-5, -6, '*'})
		{
			lang.keyPressed(key);
			assertTrue(lang.starHeld);
			lang.keyReleased(key);
			assertFalse(lang.starHeld);
		}
		for (int key : new int[] {-7, -8, '#'})
		{
			lang.keyPressed(key);
			assertTrue(lang.hashHeld);
			lang.keyReleased(key);
			assertFalse(lang.hashHeld);
		}
		lang.keyPressed(-1);
		lang.keyPressed(-4);
		lang.keyPressed('0');
		lang.keyPressed('5');
		assertTrue(lang.upHeld && lang.rightHeld && lang.digitHeld[0] && lang.digitHeld[5]);
		// 0 and 5 set only their digit flags, even though BattleGame accepts either starHeld or
		// digit 5 as select.
		assertFalse(lang.starHeld);
		lang.clearKeys();
		assertFalse(lang.upHeld || lang.rightHeld || lang.digitHeld[0] || lang.digitHeld[5]);
	}
}

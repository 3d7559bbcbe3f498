/*
 * Checks that starting a level writes the save, Continue reads it back, New Game asks before
 * overwriting, and the record store round-trips negative ints and non-ASCII strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest
{
	/**
	 * The exit prompt, then 0, returns to the title.
	 */
	static void leave()
	{
		Phone.tap(Phone.HASH);
		Phone.tap(Phone.ZERO);
		Phone.waitTitle();
	}

	@Test
	public void theLevelStartSavesContinueResumesAndNewGameAsksFirst()
	{
		Phone.toTitle();
		Phone.play();
		SaveData save = new SaveData();
		// enterLevel writes 1971 to slot 1, then the level, potions and items to slots 2 to 4.
		assertEquals(1971, save.getInt(1));
		assertEquals(1, save.getInt(2));
		assertEquals(3, save.getInt(3));
		assertEquals(3, save.getInt(4));

		// as the start of level 2 would have written it
		save.setInt(2, 2);
		save.setInt(3, 1);
		save.setInt(4, 5);
		save.saveInfo2();
		leave();
		Phone.play();
		assertEquals(2, BattleGame.level);
		assertEquals(1, BattleGame.potions);
		assertEquals(5, BattleGame.items);

		leave();
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.FIRE);
		assertEquals(6, Phone.state()); //the overwrite question
		// # leaves the question on entry 1. Two selects then start the new game, which resets to
		// level 1 with 3 potions and saves over level 2.
		Phone.tap(Phone.HASH);
		assertEquals(1, Phone.state());
		Phone.tap(Phone.FIRE);
		Phone.play();
		assertEquals(1, BattleGame.level);
		assertEquals(3, BattleGame.potions);
		assertEquals(1, new SaveData().getInt(2));
	}

	@Test
	public void negativeIntsAndStringsComeBackFromTheRecordStore()
	{
		Phone.boot();
		SaveData save = new SaveData();
		save.setInt(20, -1234567);
		save.setString(3, "存档 save");
		save.saveInfo2();
		SaveData again = new SaveData();
		assertEquals(-1234567, again.getInt(20));
		assertEquals("存档 save", again.getString(3));
		// A slot that was never set reads back as an empty string.
		assertTrue(again.getString(4).length() == 0);
	}
}

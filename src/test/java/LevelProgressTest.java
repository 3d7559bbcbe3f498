/*
 * Plays through all three levels by marking most enemies beaten and winning one real battle each
 * time, then checks the next level's reset and save and, after level 3, the credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelProgressTest
{
	/** Beats every enemy of the level but the first, then wins the battle against the first. */
	static void clearLevel(BattleGame play, int level)
	{
		// enterLevel clears the beaten flags before it saves, so waiting for the save keeps the
		// flags set next from being wiped.
		Phone.waitFor("level " + level + " saved", () -> new SaveData().getInt(2) == level);
		// Objects 1 to 10 of the 11, leaving object 0, the one a walk to the right from the start
		// runs into.
		for (int i = 1;  i < 11;  i++)
			play.beaten[i] = true;
		Phone.hold(Phone.RIGHT, "the battle", () -> play.battleStarted);
		assertEquals(-2, Phone.phase(play.battle));
		Phone.skipStory(play);
		while (play.getResult() == 0)
			Phone.command(play, Phone.FIRE, Phone.FIRE);
		assertEquals(1, play.getResult());
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void clearingEachLevelOpensTheNextAndTheLastShowsTheCredits()
	{
		Phone.toTitle();
		BattleGame play = Phone.play();
		clearLevel(play, 1);
		assertEquals(2, BattleGame.level);
		Phone.waitFor("level 2 saved", () -> new SaveData().getInt(2) == 2);
		assertFalse(play.beaten[1]);
		// Back on start column 2 with 16-pixel tiles.
		assertEquals(32, play.heroX);
		assertEquals(BattleGame.potions, new SaveData().getInt(3));

		clearLevel(play, 2);
		clearLevel(play, 3);
		assertTrue(play.finished);
		Phone.waitFor("the credits", () -> Phone.state() == 11);
		Phone.tap(Phone.FIRE);
		Phone.waitTitle();
	}
}

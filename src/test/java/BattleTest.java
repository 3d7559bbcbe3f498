import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest
{
	@Test
	public void walkingOntoAnEnemyRunsItsBattleFromTheStoryToTheWin()
	{
		Phone.toTitle();
		BattleGame play = Phone.play();
		// battle 1 (three weak enemies) stands three tiles below the start
		Phone.hold(Phone.DOWN, "the battle", () -> play.battleStarted);
		// Phase -2 is the story, which is shown only for the level's first battle.
		assertEquals(-2, Phone.phase(play.battle));
		Phone.skipStory(play);

		Phone.command(play, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE); //item: the potion
		assertEquals(2, play.battle.potions);
		while (play.getResult() == 0)
			Phone.command(play, Phone.FIRE, Phone.FIRE); //attack the chosen enemy
		assertEquals(1, play.getResult());

		Phone.tap(Phone.FIRE);
		assertFalse(play.battleStarted);
		// The enemy three tiles below the start is object 1.
		assertTrue(play.beaten[1]);
		// The potion used in battle is copied back to the party.
		assertEquals(2, BattleGame.potions);
	}
}

/*
 * Leaves only the third hero standing with 1 HP and trades turns in a battle that forbids escape
 * until the result is lost, and select then brings back the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void allHeroesDownEndTheGameOnTheTitle()
	{
		Phone.toTitle();
		BattleGame play = Phone.play();
		// Written before the walk, because startBattle reads these static HP to choose who fights.
		BattleGame.hitPoints[0] = BattleGame.hitPoints[1] = 0;
		BattleGame.hitPoints[2] = 1;
		Phone.hold(Phone.RIGHT, "the battle", () -> play.battleStarted);
		Phone.skipStory(play);
		// battle 0 forbids escape: each try hands the turn to the enemy
		while (play.getResult() == 0)
			Phone.command(play, Phone.LEFT, Phone.FIRE, Phone.FIRE);
		assertEquals(2, play.getResult());

		Phone.tap(Phone.FIRE);
		Phone.waitTitle();
		assertFalse(play.isActive());
	}
}

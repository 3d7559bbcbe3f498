/*
 * Drives the exit prompt through real key events. # turns it on and off, walking stops while it is
 * up, and pausing the MIDlet during a battle raises it so that 0 returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitPromptTest
{
	@Test
	public void hashPromptsZeroLeavesAndAPausedBattlePrompts()
	{
		Phone.toTitle();
		BattleGame play = Phone.play();
		Phone.tap(Phone.HASH);
		assertTrue(play.exitRequested);
		int x = play.heroX;
		// Held for 300 ms, which spans several 50 ms steps, yet the hero must not move.
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.sleep(300);
		Phone.display().keyReleased(Phone.RIGHT);
		assertEquals(x, play.heroX);
		Phone.tap(Phone.HASH);
		assertFalse(play.exitRequested);

		Phone.hold(Phone.RIGHT, "the battle", () -> play.battleStarted);
		Phone.midlet().pauseApp();
		Phone.waitFor("the prompt", () -> play.exitRequested);
		Phone.tap(Phone.ZERO);
		Phone.waitTitle();
		assertFalse(play.isActive());
	}
}

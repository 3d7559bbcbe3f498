/*
 * Walks the title entries with LEFT and RIGHT, first with no save and then after a game has been
 * left, when the New Game entry 1 joins the cycle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest
{
	static void expect(int key, int state)
	{
		Phone.tap(key);
		assertEquals(state, Phone.state());
	}

	@Test
	public void leftAndRightCycleTheEntriesAndNewGameOnlyShowsOverASave()
	{
		Phone.toTitle();
		expect(Phone.RIGHT, 3);
		expect(Phone.RIGHT, 4);
		expect(Phone.RIGHT, 5);
		// With no save, the entries run 0, 3, 4, 5 and wrap in both directions.
		expect(Phone.RIGHT, 0);
		expect(Phone.LEFT, 5);
		expect(Phone.RIGHT, 0);

		// a game started and left through the exit prompt leaves a save behind
		Phone.play();
		Phone.tap(Phone.HASH);
		Phone.tap(Phone.ZERO);
		Phone.waitTitle();
		assertTrue((Boolean) Phone.get(Phone.screen, "unlocked"));
		// With a save, entry 1 sits between 0 and 3.
		expect(Phone.RIGHT, 1);
		expect(Phone.RIGHT, 3);
		expect(Phone.LEFT, 1);
		expect(Phone.LEFT, 0);
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void helpAndAboutScrollBetweenTheirEndsAndSelectReturns()
	{
		Phone.toTitle();
		Language lang = (Language) Phone.get(Phone.screen, "menu");
		int[][] entries = {{3, 8, 147}, {4, 9, 148}}; //title state, page state, lang.txt section
		for (int[] e : entries)
		{
			while (Phone.state() != e[0])
				Phone.tap(Phone.RIGHT);
			Phone.tap(Phone.FIRE);
			assertEquals(e[1], Phone.state());

			int last = lang.sectionEnds[e[2]] - lang.sectionStarts[e[2]] + 1 - 8;
			for (int i = 0;  i < last + 2;  i++)
				Phone.tap(Phone.DOWN);
			assertEquals(last, Phone.get(Phone.screen, "scrollOffset"));
			for (int i = 0;  i < last + 2;  i++)
				Phone.tap(Phone.UP);
			assertEquals(0, Phone.get(Phone.screen, "scrollOffset"));

			Phone.tap(Phone.FIRE);
			assertEquals(e[0], Phone.state());
		}
	}
}

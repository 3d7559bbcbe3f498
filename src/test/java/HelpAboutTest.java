/*
 * Checks that the help and about pages scroll between their ends and go back on select, and that a
 * sprite's aligned draws centre only on the axis their anchor names.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void helpAndAboutScrollBetweenTheirEndsAndSelectReturns()
	{
		Phone.toTitle();
		Language lang = (Language) Phone.get(Phone.screen, "language");
		// Each row gives the title entry, the page state it opens and the lang.txt section it
		// shows.
		int[][] entries = {{3, 8, 147}, {4, 9, 148}}; //title state, page state, lang.txt section
		for (int[] e : entries)
		{
			while (Phone.state() != e[0])
				Phone.tap(Phone.RIGHT);
			Phone.tap(Phone.FIRE);
			assertEquals(e[1], Phone.state());

			// The last offset is the section's line count less 8. Two extra presses each way check
			// that scrolling stops at both ends.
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

	@Test
	public void spritesCentreOnTheAxisTheirAnchorNames()
	{
		Phone.boot();
		Image frame = Image.createImage(240, 320), whole = Image.createImage(240, 320);
		int[] rgb = new int[2];
		IntroCanvas.arrowSprite.drawFrameAligned(frame.getGraphics(), 0, 0, 0, Graphics.VCENTER);
		IntroCanvas.arrowSprite.drawAligned(whole.getGraphics(), 0, 0, Graphics.HCENTER);
		// rgb[0] comes from the frame draw, and rgb[1] from the whole-image draw through the
		// offset argument 1.
		frame.getRGB(rgb, 0, 1, 2, 159, 1, 1); //frame 6x6 at 0, 157
		whole.getRGB(rgb, 1, 1, 119, 2, 1, 1); //image 24x6 at 108, 0
		assertEquals(0xffffff00, rgb[0]);
		assertEquals(0xffffff00, rgb[1]);
	}
}

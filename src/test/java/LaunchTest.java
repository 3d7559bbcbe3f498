/*
 * Waits through the two logos into the story, expects progress 95 and the text scrolling, then
 * skips with select to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LaunchTest
{
	@Test
	public void logosLoadingAndTheSkippedStoryLeadToTheTitle()
	{
		Phone.boot();
		IntroCanvas s = Phone.screen;
		Phone.waitFor("the second logo", () -> (Integer) Phone.get(s, "introPhase") == 1);
		Phone.waitFor("the story", () -> (Boolean) Phone.get(s, "storyActive"));
		assertEquals(95, Phone.get(s, "progress"));
		int y = IntroCanvas.textY;
		// Either the text moves up or the line index advances.
		Phone.waitFor("the story to scroll", () -> IntroCanvas.textY < y || IntroCanvas.lineIndex > 0);

		Phone.tap(Phone.FIRE);
		Phone.waitTitle();
		assertFalse((Boolean) Phone.get(s, "storyActive"));
	}
}

/*
 * Moves one LEFT from the first title entry to the last one, state 5, then waits for select to end
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitOnTheTitleQuitsTheMIDlet()
	{
		Phone.toTitle();
		Phone.tap(Phone.LEFT);
		assertEquals(5, Phone.state());
		Phone.display().keyPressed(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.game);
	}
}

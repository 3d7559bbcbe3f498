/*
 * Pauses the MIDlet, puts another screen up, resumes, and expects the title canvas back with its
 * menu still taking keys.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void theTitleComesBackAfterAPause() throws Exception
	{
		Phone.toTitle();
		Display display = Display.getDisplay(Phone.game);
		Phone.midlet().pauseApp();
		display.setCurrent(new Form("another screen"));
		Phone.waitFor("the other screen", () -> display.getCurrent() != Phone.screen);
		Phone.midlet().startApp();

		Phone.waitFor("the title", () -> display.getCurrent() == Phone.screen);
		Phone.tap(Phone.RIGHT);
		assertEquals(3, Phone.state());
	}
}

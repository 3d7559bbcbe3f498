/*
 * Drives the application lifecycle: the first start shows a new IntroCanvas, pausing stores the
 * current screen and stops it when it is an IntroCanvas, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{

    private boolean started = false;
    private Displayable savedDisplayable;

    protected void startApp()
	{
		// Later starts are resumes after pauseApp, so only a saved IntroCanvas is shown again.
		if (started)
		{
			if (savedDisplayable!=null && savedDisplayable instanceof IntroCanvas)
				Display.getDisplay(this).setCurrent(savedDisplayable);	
		}
		
		else
		{
			started = true;
			Display.getDisplay(this).setCurrent(new IntroCanvas(this));
		}
    }


    protected void pauseApp()
    {
		savedDisplayable = Display.getDisplay(this).getCurrent();
		if (savedDisplayable!=null  &&  savedDisplayable instanceof IntroCanvas)
			((IntroCanvas)savedDisplayable).stopAll();
	}


    protected void destroyApp(boolean unconditional)
    {
	}


    public void quit()
    {
		destroyApp(false);
		notifyDestroyed();
    }
}

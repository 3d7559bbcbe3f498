import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet Game on MicroEmulator's headless 240x320 device, with the memory record store,
 * and presses its keys the way the device does. Each test class runs in a JVM of its own.
 */
class Phone
{
	/**
	 * Device key codes: negative for the arrows and select, characters for # and 0.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, HASH = '#', ZERO = '0';

	static Game game;
	static IntroCanvas screen;

	/** Boots the MIDlet once for the test class. */
	static void boot()
	{
		// The MIDlet boots once per JVM, and every later call reuses it.
		if (game != null)
			return;
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Game"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor("the first screen", () -> Display.getDisplay(game).getCurrent() != null);
		screen = (IntroCanvas) Display.getDisplay(game).getCurrent();
	}

	/** Boots, waits for the story and skips it with select: the title menu is up. */
	static void toTitle()
	{
		boot();
		waitFor("story", () -> (Boolean) get(screen, "storyActive"));
		tap(FIRE);
		waitTitle();
	}

	static void waitTitle()
	{
		// The title is up with its menu on entry 0.
		waitFor("title", () -> (Boolean) get(screen, "menuActive") && state() == 0);
	}

	/** Select on the title's first entry (Start or Continue): the play screen once it is loaded. */
	static BattleGame play()
	{
		tap(FIRE);
		waitFor("play screen", () -> get(screen, "playScreen") != null);
		return (BattleGame) get(screen, "playScreen");
	}

	static MIDletAccess midlet()
	{
		return MIDletBridge.getMIDletAccess(game);
	}

	static DisplayAccess display()
	{
		return midlet().getDisplayAccess();
	}

	/** Holds a key long enough for one step of the screen's 50 ms loop to see it. */
	static void tap(int key)
	{
		display().keyPressed(key);
		// 150 ms spans at least two 50 ms steps. The pause after the release makes the next tap
		// count as a new press.
		sleep(150);
		display().keyReleased(key);
		sleep(150);
	}

	/** Holds a key until the check holds. */
	static void hold(int key, String what, Check check)
	{
		display().keyPressed(key);
		waitFor(what, check);
		display().keyReleased(key);
	}

	static int state()
	{
		return (Integer) get(screen, "state");
	}

	static int phase(BattleCanvas battle)
	{
		return (Integer) get(battle, "phase");
	}

	static int menuState(BattleCanvas battle)
	{
		return (Integer) get(battle, "menuState");
	}

	/** Pages through the level's story to the command bar. */
	static void skipStory(BattleGame play)
	{
		// Phase -2 is a story page, and each select turns one page.
		while (phase(play.battle) == -2)
			tap(FIRE);
	}

	/** Waits for the command bar, then presses the keys of one command; not once the battle is over. */
	static void command(BattleGame play, int... keys)
	{
		// Also stops waiting once the battle is won, lost or left, since the bar never returns
		// then.
		waitFor("command bar", () -> play.getResult() != 0 || !play.battleStarted
			|| phase(play.battle) == -1 && menuState(play.battle) == 0);
		if (play.getResult() != 0 || !play.battleStarted)
			return;
		for (int key : keys)
			tap(key);
	}

	static Object get(Object o, String name)
	{
		try
		{
			// Reads only fields declared by the object's own class, not inherited ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check)
	{
		// Each wait gives up after 60 s, naming what it waited for.
		long end = System.currentTimeMillis() + 60000;
		try
		{
			while (!check.holds())
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				sleep(20);
			}
		}
		catch (AssertionError e)
		{
			// Timeouts pass through unchanged, while exceptions thrown by a check are wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}

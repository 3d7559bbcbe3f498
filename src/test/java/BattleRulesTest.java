/*
 * Checks the battle rules on new BattleCanvas objects driven directly, apart from the play
 * screen's own battle. fight builds one with chosen hero stats, press feeds it one key per update,
 * and settle runs updates until the command bar returns, noting on the way whether the enemy's
 * phase 3 was seen. A shared Language carries the keys and a shared off-screen Graphics takes the
 * paint made before each update. Results are read from the battle's fields, the private ones
 * through Phone.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles run on their own BattleCanvas beside a game standing on its map, with keys of their own
 * and one paint before each update, as the play screen does.
 */
public class BattleRulesTest
{
	/**
	 * The play screen reached from the title, used here only as the owner handed to each new
	 * BattleCanvas.
	 */
	static BattleGame play;
	static Language keys;
	static Graphics g;
	/**
	 * Set by settle when any update during the run left the battle in phase 3, which the tests
	 * read as the enemy having acted.
	 */
	static boolean enemyActed;

	@BeforeClass
	public static void startGame()
	{
		Phone.toTitle();
		play = Phone.play();
		// A Language of its own, so the presses made here set flags only in this object and not in
		// the running play screen's.
		keys = new Language(240, 320);
		g = Image.createImage(240, 320).getGraphics();
	}

	/** Enemy type against the heroes with these HP (0 stays out), each with max HP and power 50. */
	static BattleCanvas fight(int type, int hp0, int hp1, int hp2, int attack, int defense, int power)
	{
		// The fourth argument is 0, as BattleGame passes once the level's story has been shown;
		// each battle gets one potion, one item and level index 0.
		BattleCanvas b = new BattleCanvas(play);
		b.startBattle(keys, type, 0, 1,
			hp0 > 0, attack, defense, hp0, 50, power, 50,
			hp1 > 0, attack, defense, hp1, 50, power, 50,
			hp2 > 0, attack, defense, hp2, 50, power, 50,
			1, 1, true, true, 0);
		return b;
	}

	static boolean step(BattleCanvas b)
	{
		b.paint(g);
		// The tests read true as the battle having ended.
		return b.update();
	}

	/** One update a key; true when the battle ended. */
	static boolean press(BattleCanvas b, int... codes)
	{
		for (int code : codes)
		{
			// No keyReleased follows, so each key is seen by exactly the one update made after it.
			keys.keyPressed(code);
			// Stopping at the first true drops any codes still left once the battle has ended.
			if (step(b))
				return true;
		}
		return false;
	}

	/** Runs until the command bar is back; true when the battle ended first. */
	static boolean settle(BattleCanvas b)
	{
		// Cleared on each call so that enemyActed covers only this command's run.
		enemyActed = false;
		while (true)
		{
			if (step(b))
				return true;
			// Checked after every update, so a phase 3 is caught however many updates it lasts.
			enemyActed |= Phone.phase(b) == 3;
			// Phase -1 with menu state 0 is the same command-bar test that Phone.command waits
			// for.
			if (Phone.phase(b) == -1 && Phone.menuState(b) == 0)
				return false;
		}
	}

	static int enemyHealth(BattleCanvas b)
	{
		return ((int[]) Phone.get(b, "slotHealth"))[0];
	}

	static int active(BattleCanvas b)
	{
		return (Integer) Phone.get(b, "activeSlot");
	}

	@Test
	public void blowsLoseTheArmourAndALoneEnemyActsAfterTheFirstHeroOnly()
	{
		// Attack 15 against armour 10 gives a blow of 5, so 20 becomes 15.
		BattleCanvas b = fight(10, 50, 50, 50, 15, 50, 0); //20 HP, armour 10
		press(b, Phone.FIRE, Phone.FIRE);
		settle(b);
		assertEquals(20 - 5, enemyHealth(b));
		assertTrue(enemyActed);
		// After the first hero and the enemy's reply, the turn lies with the hero in slot 1.
		assertEquals(1, active(b));

		press(b, Phone.FIRE, Phone.FIRE);
		settle(b);
		// The second hero's blow of 5 takes 15 to 10, and no phase 3 comes between him and the
		// third hero.
		assertEquals(10, enemyHealth(b));
		assertFalse(enemyActed);
		assertEquals(2, active(b));

		// attack under the armour: 0 or 1
		b = fight(10, 50, 50, 50, 5, 50, 0);
		press(b, Phone.FIRE, Phone.FIRE);
		settle(b);
		// Attack 5 is under armour 10, so the enemy loses at most 1 of its 20.
		assertTrue(enemyHealth(b) >= 19);
	}

	@Test
	public void skillsCostPowerAddItToTheBlowAndTheFirstSkillHeals()
	{
		// The first hero starts at 30 of 50 HP with 12 power.
		BattleCanvas b = fight(10, 30, 50, 50, 15, 50, 12);
		press(b, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE); //first hero, first skill, on himself
		settle(b);
		// 12 power down to 7 makes the first skill's cost 5, so the heal is 15 + 5 = 20, which
		// takes 30 to 50, less an enemy blow of 0 or 1.
		assertEquals(7, b.power[0]);
		assertTrue(b.hitPoints[0] >= 49); //healed by attack + cost, the enemy's blow 0 or 1

		press(b, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE); //second hero, second skill
		settle(b);
		// Power 12 down to 2 makes this skill's cost 10. It is added to attack 15 and armour 10 is
		// taken off, so the blow is 15 and the enemy has 5 left.
		assertEquals(2, b.power[1]);
		assertEquals(20 - (15 + 10 - 10), enemyHealth(b));

		b = fight(10, 50, 50, 50, 15, 50, 4);
		press(b, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		// With 4 power, under the cost of 5, the menu stops in state 110 and no power is spent.
		assertEquals(110, Phone.menuState(b)); //not enough power
		assertEquals(4, b.power[0]);
	}

	@Test
	public void theThirdHerosSecondSkillRunsThroughToTheEnemysHit()
	{
		// Only the third hero stands, so his values are read from index 0, since the battle packs
		// the heroes that take part from index 0. The skill takes 10 of his 20 power and the blow
		// of 15 lands before the enemy's turn.
		BattleCanvas b = fight(10, 0, 0, 50, 15, 50, 20);
		press(b, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		settle(b);
		assertEquals(10, b.power[0]);
		assertEquals(20 - 15, enemyHealth(b));
	}

	@Test
	public void eachHeroKeepsHisOwnSpriteWhenAnEarlierOneIsDown()
	{
		// With the first hero down, slot 0 must show the second hero's image and slot 1 the
		// third's.
		BattleCanvas b = fight(10, 0, 50, 50, 15, 50, 0);
		Image screen = Image.createImage(240, 320);
		b.paint(screen.getGraphics());
		int[] x = (int[]) Phone.get(b, "protagonistX"), y = (int[]) Phone.get(b, "protagonistY");
		// Sampled 5 pixels above each hero's drawn position.
		assertEquals(0xff28c8c8, pixel(screen, x[0], y[0] - 5)); //protagonist2.png
		assertEquals(0xffa050dc, pixel(screen, x[1], y[1] - 5)); //protagonist3.png
	}

	@Test
	public void anAnimationOfImagesDrawsItsFramesOnce() throws Exception
	{
		int[][] rects = {{0, 0, 10, 10}};
		Image[] images = Animation.sliceImages(Image.createImage("/effect.png"), rects, 0, 1, 0);
		// The two frames differ only in the last entry, 1 and then -1. Both are drawn from origin
		// 20, 30.
		Animation a = new Animation(images, rects, new int[][][] {{{0, 0, 0, 1}}, {{0, 0, 0, -1}}},
			new int[][][] {{{0}, {1}}}, 20, 30);
		Image screen = Image.createImage(240, 320);
		a.draw(screen.getGraphics());
		a.nextFrame();
		a.draw(screen.getGraphics()); //mirrored, left of the origin
		// The first draw covers x 20 to 29 and the mirrored second covers 10 to 19, so 25 and 15
		// check one draw each.
		assertEquals(0xffffc850, pixel(screen, 25, 35));
		assertEquals(0xffffc850, pixel(screen, 15, 35));
		a.nextFrame();
		// With two frames, the second nextFrame runs past the end and hides the animation rather
		// than looping.
		assertFalse(a.visible);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		// getRGB gives ARGB ints, so the expected colours carry an ff alpha.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void potionsRestoreHpAndItemsPowerWhileAnyAreLeft()
	{
		BattleCanvas b = fight(10, 40, 0, 0, 15, 50, 10);
		press(b, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		settle(b);
		assertEquals(0, b.potions);
		// 40 + 20 is capped at the maximum of 50, less an enemy blow of 0 or 1.
		assertTrue(b.hitPoints[0] >= 49); //20 restored, up to the maximum

		press(b, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		// State 120 is the refusal when no potions are left. FIRE then leaves it, so that DOWN can
		// move to the item.
		assertEquals(120, Phone.menuState(b)); //none left
		press(b, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		settle(b);
		assertEquals(0, b.items);
		// The item adds 20 to the 10 power, staying under the maximum of 50.
		assertEquals(30, b.power[0]);
	}

	@Test
	public void escapeFailsWhereTheBattleForbidsItAndOtherwiseEndsIt()
	{
		// Against type 0, every escape try shows state 131 and passes the turn without ending the
		// battle.
		BattleCanvas b = fight(0, 50, 0, 0, 1, 50, 0);
		for (int i = 0;  i < 5;  i++)
		{
			press(b, Phone.LEFT, Phone.FIRE, Phone.FIRE);
			assertEquals(131, Phone.menuState(b));
			press(b, Phone.FIRE);
			assertFalse(settle(b));
		}

		b = fight(1, 50, 0, 0, 1, 50, 0);
		boolean escaped = false;
		// Type 1 allows escape, but a try can fail and cost a whole enemy turn, so up to 50 tries
		// are made until state 130 appears and FIRE ends the battle.
		for (int i = 0;  i < 50 && !escaped;  i++)
		{
			press(b, Phone.LEFT, Phone.FIRE, Phone.FIRE);
			escaped = Phone.menuState(b) == 130 && press(b, Phone.FIRE);
			if (!escaped)
			{
				press(b, Phone.FIRE);
				settle(b);
			}
		}
		assertTrue(escaped);
		// finished marks an escape, which BattleGame answers by stepping the hero back off the
		// enemy.
		assertTrue(b.finished);
	}

	@Test
	public void theBattleEndsWhenEitherSideIsDown()
	{
		// Attack 99 ends it with the first blow: no HP are lost, and finished stays false because
		// that flag is kept for escapes.
		BattleCanvas b = fight(0, 50, 0, 0, 99, 50, 0);
		press(b, Phone.FIRE, Phone.FIRE);
		assertTrue(settle(b));
		assertEquals(50, b.hitPoints[0]);
		assertFalse(b.finished);

		// Defense 0 and a single HP let the enemy's first blow fell the only hero.
		b = fight(10, 1, 0, 0, 1, 0, 0); //the enemy's blows of 9 to 11
		press(b, Phone.FIRE, Phone.FIRE);
		assertTrue(settle(b));
		assertTrue(b.hitPoints[0] <= 0);
		assertTrue(enemyHealth(b) > 0);
	}
}

/*
 * Tests UnitRoster on its own with a Language: spawning by tier, damage with and without items, a
 * serialize round trip, cursor stepping, the detail lines it draws, and the spread of types and
 * move delays at the lowest tier.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class UnitRosterTest
{
	@Test
	public void spawnsDamagesSavesMovesAndDrawsItsUnits()
	{
		Language lang = new Language(240, 320);
		UnitRoster roster = new UnitRoster(lang);
		// spawnUnit fills the slot under the cursor, so slots 3 and then 10 are the ones filled.
		roster.setCursor(3);
		roster.spawnUnit(4); //tier 4: always a level 3 healer with the seventh item
		assertEquals(2, roster.unitType[3]);
		assertEquals(3, roster.level[3]);
		assertEquals(4, roster.healing[3]);
		assertEquals(2, roster.power[3]);
		assertEquals(6, roster.armor[3]);
		roster.setCursor(10);
		roster.setUnitType(1);
		assertEquals(75, roster.computeDamage(false)); //level bonus 50, times 1.5
		// Passing true drops the 1.5 factor, leaving the bare level bonus of 50.
		assertEquals(50, roster.computeDamage(true));
		for (int item = 2;  item <= 5;  item++) //a tier 3 attacker's items: attack 15, power -2
			roster.equipped[10][item] = true;
		// With items 2 to 5 equipped, the sum becomes 50 + 64000 * 20 - 6 * 10 before the 3 / 2.
		assertEquals((50 + 64000 * 20 - 6 * 10) * 3 / 2, roster.computeDamage(false));
		roster.setUnitType(1);

		UnitRoster copy = new UnitRoster(lang);
		copy.deserialize(roster.serialize());
		// Serializing the copy must give the same string, so every serialized field survives the
		// round trip.
		assertEquals(roster.serialize(), copy.serialize());
		// 18 * 13 characters, whatever the roster holds.
		assertEquals(18 * 13, roster.serialize().length());

		roster.nextUnit();
		// nextUnit from 10 reaches 3 and previousUnit goes back to 10, skipping the empty slots.
		assertEquals(3, roster.cursor);
		roster.previousUnit();
		assertEquals(10, roster.cursor);

		final List<String> drawn = new ArrayList<String>();
		// Records each drawString in order and ignores setClip and setColor, so only the text
		// lines are checked.
		roster.drawDetails(new Graphics()
		{
			public void drawString(String s, int x, int y, int anchor)
			{
				drawn.add(s);
			}

			public void setClip(int x, int y, int w, int h)
			{
			}

			public void setColor(int rgb)
			{
			}
		}, 120, 40);
		assertEquals(lang.strings[39], drawn.get(0));
		assertEquals(lang.strings[46], drawn.get(1));
		// The two numbered lines end in the value 2.
		assertEquals(lang.strings[62] + 2, drawn.get(2));
		assertEquals(lang.strings[64] + 2, drawn.get(3));
	}

	@Test
	public void theLowestTierSpawnsNoFightersAndAmbushesWaitUpToSevenSteps()
	{
		UnitRoster roster = new UnitRoster(new Language(240, 320));
		// 200 spawns, so each random outcome turns up.
		for (int i = 0;  i < 200;  i++)
		{
			roster.spawnUnit(0);
			int type = roster.unitType[0];
			assertTrue("type " + type, type == 0 || type == 5 || type == 6);
			if (type == 6)
				assertTrue(roster.moveDelay[0] >= 1 && roster.moveDelay[0] <= 7);
			else
				assertEquals(0, roster.moveDelay[0]);
		}
	}
}

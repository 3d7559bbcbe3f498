/*
 * Keeps a roster of 18 unit slots in parallel arrays indexed by slot, with cursor choosing the
 * slot that most methods read or write. Units are created at random per tier by spawnUnit or fixed
 * by setUnitType, copied between rosters with copyFrom, stored as text with serialize and
 * deserialize, and rated by computeDamage from their equipped items. Navigation methods move
 * cursor to occupied or empty slots, and drawDetails shows the slot at cursor using the shared
 * Language strings.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class UnitRoster
{
	public boolean equipped[][];
	
	//added to attacking, by level
	int attackBonus[] = {1, 2, 3, 4}; //by level
	
	//per item: attack/healing, power, armor
	int equipmentStats[][] = {{-1,0,0}, {-1,1,0}, {1,0,4},
	{6, -2, 0}, {3,1,0}, {5,-1,-4},
	{0,2,6}
	};
	
	public int attacking[], healing[], armor[], power[];
	
	//by tier: chance of each unit type
	private int spawnWeights[][] =
	{
		{15, 0, 0, 0, 0, 40, 45},
		{7,2,20,5,4,26,36 },
		{5,5,20, 15, 5, 20, 30 },
		{8, 20, 16, 16, 20, 10, 10  },
		{0,0,100,0,0,0,0}
	};
	
	public int moveDelay[];
	
	/**
	 * Grows with the summed stat; computeDamage uses its value as an index, so sums must stay
	 * between -15 and 15, or -7 and 7 for the doubled power index.
	 */
	private static int statValues[] =
		{//0,1,2,3,4,5,6 ,7 ,8 ,9 ,10
				0,3,6,12,24,50,100,200,400,800,1600,  4000, 8000, 16000, 32000, 64000};
	
	public int level[];
	private static int levelBonus[] = {0, 50, 200, 800};
	
	//percentages,  [tier][level]
	private int rollThresholds[][] =
	{
		{100, 0, 0, 0},
		{100, 7, 0, 0},
		{100, 10, 10, 5},
		{100, 20, 15, 15},
		{0, 0, 0, 100}
	};
	
	//percentages, [tier][item]
	int abilityChances[][] =
	{
		{50, 3, 0, 0, 0, 0, 0},
		{23, 8, 0, 2, 2, 0, 0},
		{0, 10, 4, 6, 7, 5, 0},
		{0, 7, 9, 20, 20, 20, 0},
		{0, 0, 0, 0, 0, 0, 100}
	};
	
	
	//added to healing, by level
	int healingBonus[] = {1,2,3,4};
	
	// 0 - empty slot
	public int unitType[];
        
	/**
	 * These fields are static, so every roster shares one Random and the Language given to the
	 * most recently constructed roster.
	 */
	static Language language = null;
	static Random random = null;

	public int cursor;

	public UnitRoster(Language lang)
	{
		cursor = 0;
		unitType = new int[18];
		moveDelay = new int[18];
		
		healing = new int[18];
		attacking = new int[18];
		power = new int[18];
		armor = new int[18];
	  
		level = new int[18];
		equipped = new boolean[18][7];

		if (random == null)
			random = new Random();
		
		language = lang;

		// Each slot is cleared through resetUnit, which acts on cursor, so cursor is left at 17
		// afterwards.
		for (int i = 0;  i < 18;  i++)
		{
			cursor = i;
			resetUnit();
		}
	}


	boolean rollChance(int column, int row)
	{  //out of 100
		// Passes when the table value beats a roll of 0 to 99, so 50 passes half the time, 100
		// always and 0 never; column is the item and row the tier.
		return abilityChances[row][column] > randomPercent();
	}


	public void resetUnit()
	{
		unitType[cursor] = 0;
		moveDelay[cursor] = 0;
		
		healing[cursor] = 0;
		attacking[cursor] = 0;
	  
		power[cursor] = 0;
		armor[cursor] = 0;
	  
		level[cursor] = 0;
		for (int j = 0;  j < 7;  j++)
			equipped[cursor][j] = false;
	}
	
	
	public void copyFrom(UnitRoster from, int fromCursor)
	{
		unitType[cursor] = from.unitType[fromCursor];
		healing[cursor] = from.healing[fromCursor];
		attacking[cursor] = from.attacking[fromCursor];
		power[cursor] = from.power[fromCursor];
		armor[cursor] = from.armor[fromCursor];
		level[cursor] = from.level[fromCursor];
		moveDelay[cursor] = from.moveDelay[fromCursor];
		
		for (int j = 0;  j < 7;  j++)
			equipped[cursor][j] = from.equipped[fromCursor][j];
	}
  
  
 	private int randomPercent()
	{
		// The remainder of a signed int lies in -99 to 99, so the absolute value gives 0 to 99.
		return Math.abs(random.nextInt()  %  100);
	}
  
  
  /**
   * Each slot is 13 characters: six letters offset from 'A' or 'J' and seven T or F flags. The 'J'
   * offset lets stats down to -9 be stored as letters.
   */
  String serialize()
  {
	  // Example: an empty slot with zero stats and no items writes AAJJJJFFFFFFF.
	  String s = "";
	  
	  for (int i = 0;  i < 18;  i++)
	  {
		  //type, level, attacking, healing, armor, power, items
		  s += (char)('A' + unitType[i]);
		  s += (char)('A' + level[i]);
		  s += (char)('J' + attacking[i]);
		  s += (char)('J' + healing[i]);
		  s += (char)('J' + armor[i]);
		  s += (char)('J' + power[i]);
		  
		  for (int j = 0;  j < equipped[i].length;  j++)
		  {
			  if (equipped[i][j])
				  s += "T";
			  else
				  s += "F";
		  }
	  }

		return s;
	  }

		public int computeDamage(boolean kicking)
		{
			if (unitType[cursor] == 0)
				return 0;
			
			if (unitType[cursor] == 5)
				return 1;

			int strengthSum = 0;

			// Damage is rebuilt from the equipped items and the level, not from the stored
			// attacking, power and armor fields. Example: type 1 at level 0 with only item 4
			// ({3,1,0}) gives 0 + 12*20 + 6*30 = 420, and 630 when not kicking.
			int damage = levelBonus[level[cursor]];

			int heal = 0, attack = 0;
			int powerSum = 0, armorSum = 0;

			//aggregate stats
			for (int j = 0;  j < equipped[cursor].length;  j++)
			{
				if (equipped[cursor][j])
				{
					strengthSum += equipmentStats[j][0];
					powerSum += equipmentStats[j][1];
					armorSum += equipmentStats[j][2];
				}
			}

			if (unitType[cursor] == 2)
				heal = strengthSum;

			if (unitType[cursor] == 1 ||
				unitType[cursor] == 3 ||
				unitType[cursor] == 4)
				attack = strengthSum;

			if (attack > 0)
				damage += statValues[attack] * 20;
			else
				damage -= statValues[-attack] * 8;

			if (heal > 0)
				damage += statValues[heal] * 20;
			else
				damage -= statValues[-heal] * 8;

			if (powerSum > 0)
				damage += statValues[powerSum * 2] * 30;
			else
				damage -= statValues[-powerSum] * 10;

			if (armorSum > 0)
				damage += statValues[armorSum] * 8;
			else
				damage -= statValues[-armorSum] * 2;

			// Totals of zero or less become 2; a non-kicking hit is then raised to 5 and scaled by
			// 3/2 with an integer shift, so its least value is 7.
			if (damage <= 0)
				damage = 2;

			if (damage < 5 && !kicking)
				damage = 5;

			if (!kicking)
				damage = damage * 3  >>  1;

			if (unitType[cursor] == 3 && !kicking)
				//type 3 does 50% extra damage
				damage = damage * 3  >>  1;

			return damage;
		}
 
 
 public void spawnUnit(int tier)
 {
	 //spawn a random unit
	 resetUnit();
	 int percent = randomPercent();
	 
	 int k = 0;

	 // The type is picked by cumulative weights: for tier 0, rolls 0-14 give type 0, 15-54 give
	 // type 5 and 55-99 give type 6.
	 for (int i = 0;  i < spawnWeights[0].length;  i++)
	 {
		 k += spawnWeights[tier][i];
		 
		 if (percent < k)
		 {
			unitType[cursor]  =  i;
			i = spawnWeights[0].length;
		 }
	 }
	 
	 // Type 6 only gets a move delay: for tier 0 the remainder by 7 gives 1 to 7, and for tier 1
	 // the remainder by 28 gives 1 to 28.
	 if (unitType[cursor] == 6)
	 {
		//starts at 1
		moveDelay[cursor] = 1 + Math.abs(random.nextInt()  %  ((tier+1)* 7 * (tier+1)));
		return;
	  }
	 
	if (unitType[cursor] == 0 ||
	unitType[cursor] == 5)
	return;
  
	level[cursor] = 0;
	
	// Each higher level is rolled separately and a later success overrides an earlier one, so
	// level 3 wins whenever its roll passes; tier 4 always gets level 3.
	for (int i = 1;  i < rollThresholds[0].length;  i++)
	{
		percent = randomPercent();
		
		if (percent < rollThresholds[tier][i])
			level[cursor] = i;
	}
	
	for (int j = 0;  j < 7;  j++)
		equipped[cursor][j] = rollChance(j, tier);
	
	int strengthSum = 0;
	
	for (int j = 0;  j < equipped[cursor].length;  j++)
	{
		if (equipped[cursor][j])
		{
			strengthSum += equipmentStats[j][0];
			power[cursor] += equipmentStats[j][1];
			armor[cursor] += equipmentStats[j][2];
		 }
	}

	// Healers (type 2) and attackers (types 1, 3, 4) get the item sum plus their level bonus,
	// while power and armor keep the raw item sums.
	if (unitType[cursor] == 2)
	{
		healing[cursor] = strengthSum + healingBonus[level[cursor]];
		attacking[cursor] = 0;
	}
	
	if (unitType[cursor] == 1 ||
	unitType[cursor] == 3 ||
	unitType[cursor] == 4)
	{
		attacking[cursor] = strengthSum + attackBonus[level[cursor]];
		healing[cursor] = 0;
	}
}


	public void setUnitType(int type)
	{
		resetUnit();
		unitType[cursor] = type;
		for (int i = 0;  i < 7;  i++)
			equipped[cursor][i] = false;
	  
		// Unlike spawned units, a set unit starts at level 1 with armor 2, healing 2 and no items.
		level[cursor] = 1;
		
		//armor, healing, attacking
		armor[cursor] = 2;
		healing[cursor] = 2;
		attacking[cursor] = 0;
	}

	
  	public void nextUnit()
	{
		// Steps at most 18 times with wraparound, so when every slot is empty cursor comes back to
		// where it began.
		for (int i = 0;  i < 18;  i++)
		{
			cursor += 1;
			cursor = cursor % 18;
			if (unitType[cursor] != 0)
				return;
		  }
	}
  
  
  	public void previousUnit()
	{
		for (int i = 0;  i < 18;  i++)
		{
			cursor -= 1;
			if (cursor < 0)
				cursor = 17;
			if (unitType[cursor] != 0)
				return;
		  }
	}
  
  
  	public void drawDetails(Graphics g, int x, int y)
	{
		g.setClip(0,0,240,320);
		g.setColor(0xffff00);
		if (language == null)
			return;

		// Text rows are taken by offset: 38 plus the type, then 45 plus the level, then labels 62
		// to 65, each followed by its stat value.
		g.drawString(language.strings[38 + unitType[cursor]], x, y, Graphics.HCENTER | Graphics.TOP);
		y += language.lineSpacing;
		
		if (unitType[cursor] == 1 ||
			unitType[cursor] == 2 ||
			unitType[cursor] == 3 ||
			unitType[cursor] == 4)
		{
			g.drawString(language.strings[45 + level[cursor]], x, y, Graphics.HCENTER | Graphics.TOP);
			y += language.lineSpacing;
			
			if (armor[cursor] != 0)
			{
				g.drawString(language.strings[62] + armor[cursor],  x, y, Graphics.HCENTER | Graphics.TOP);
				y += language.lineSpacing;
			}
			
			if (power[cursor] != 0)
			{
				g.drawString(language.strings[63] + power[cursor],  x, y, Graphics.HCENTER | Graphics.TOP);
				y += language.lineSpacing;
			}
			
			if (healing[cursor] != 0)
			{
				g.drawString(language.strings[64] + healing[cursor],  x, y, Graphics.HCENTER | Graphics.TOP);
				y += language.lineSpacing;
			}

			int label = 65;
			
			// Type 2 shows attacking under label 64, the same label used for healing.
			if (unitType[cursor] == 2)
				label = 64;
				
			if (attacking[cursor] != 0)
			{
				g.drawString(language.strings[label] + attacking[cursor],  x, y, Graphics.HCENTER | Graphics.TOP);
				y += language.lineSpacing;
			}
			
		}
	}
	
	/**
	 * Reads the format written by serialize; the string must hold at least 18 times 13 characters.
	 */
	void deserialize(String s)
	{
		int pos = 0;
		
		for (int i = 0;  i < 18;  i++)
		{
			//type, level, attacking, healing, armor, power, items
			unitType[i] = s.charAt(pos++) - 'A';
			level[i] = s.charAt(pos++) - 'A';
			attacking[i] = s.charAt(pos++) - 'J';
			healing[i] = s.charAt(pos++) - 'J';
			armor[i] = s.charAt(pos++) - 'J';
			power[i] = s.charAt(pos++) - 'J';
		  
			for (int j = 0;  j < 7;  j++)
			{
				if (s.charAt(pos++) == 'T')
					equipped[i][j] = true;
				else
					equipped[i][j] = false;
			}
		}
	}
  

  	public boolean findEmptySlot()
	{
		// Leaves cursor on the first empty slot and returns true; when no slot is empty, cursor is
		// 0 and it returns false.
		cursor = 0;
	
		for (int i = 0;  i < 18;  i++)
		{
			if (unitType[i] == 0)
			{
				cursor = i;
				return true;
			}
		}
	
		return false;
	}
  
  
  	public boolean findOccupiedSlot()
	{
		cursor = 0;
		for (int i = 0;  i < 18;  i++)
		{
			if (unitType[i] != 0)
			{
				cursor = i;
			return true;
			  }
		  }
		  
		return false;
  }
  
  
	public void setCursor(int x)
	{
		cursor = x;
	}
}

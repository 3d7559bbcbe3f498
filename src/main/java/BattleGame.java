import javax.microedition.lcdui.Graphics;

/**
 * The play screen: the hero walks the level map, and walking onto an enemy runs its battle in a
 * BattleCanvas. The party's state is static so that reset() can put a new game in place before
 * the screen is built.
 */
public class BattleGame implements Runnable
{
	// text ids of this screen's own lines in lang.txt
	private static final int wonText = 131, lostText = 132, exitText = 133;

	// the map tile the hero starts each level on, and the pixels he walks a step
	private static final int startCol = 2, startRow = 2, walkStep = 4;

	// per level (row) and hero (column)
	private static final int attackTable[][] = {{11, 14, 12}, {22, 27, 24}, {40, 48, 44}};
	private static final int defenseTable[][] = {{3, 5, 2}, {10, 13, 9}, {30, 36, 28}};
	private static final int maxHpTable[][] = {{40, 50, 35}, {60, 75, 55}, {85, 95, 80}};
	private static final int maxPowerTable[][] = {{20, 15, 30}, {30, 25, 40}, {45, 40, 60}};

	/**
	 * Levels run 1 to 3. Every table above is read at level - 1, so any other value falls outside
	 * them.
	 */
	static int level;
	static int potions, items;
	/**
	 * A hero at 0 HP or less is down. He is left out of battles and skipped when their results
	 * come back.
	 */
	static int hitPoints[] = new int[3];
	static int power[] = new int[3];

	public Sprite enemySprites[];
	public Sprite cursorSprite;
	public Sprite slotSprite;

	public boolean finished;
	public boolean battleStarted;
	public boolean exitRequested;

	private boolean active = true;
	private int result; //0 while fighting, 1 won, 2 lost

	private int width, height;
	private Language language;
	private IntroCanvas canvas;
	private TileScroller scene;
	BattleCanvas battle;

	int heroX, heroY; //in map pixels
	private int stepX, stepY; //the last step walked
	/**
	 * One flag per map object, indexed the way scene.objects is read in threes, so a level may
	 * hold at most 180 objects.
	 */
	boolean beaten[] = new boolean[180];
	private int target; //the map object being fought
	private boolean storyShown;


	public static void reset()
	{
		level = 1;
		potions = 3;
		items = 3;
		for (int n = 0;  n < 3;  n++)
		{
			hitPoints[n] = maxHpTable[0][n];
			power[n] = maxPowerTable[0][n];
		}
	}


	public BattleGame(int width, int height, Language language, IntroCanvas canvas, TileScroller scene, boolean load)
	{
		this.width = width;
		this.height = height;
		this.language = language;
		this.canvas = canvas;
		this.scene = scene;

		enemySprites = new Sprite[15];
		for (int i = 0;  i < 15;  i++)
			enemySprites[i] = new Sprite("/enemy" + (i + 1) + ".png", 3, 2, true, true);
		cursorSprite = new Sprite("/cursor.png", 2, 1, true, true);
		slotSprite = new Sprite("/slot.png", 11, 1, true, true);
		canvas.setLoadingProgress(40);

		battle = new BattleCanvas(this);
		canvas.setLoadingProgress(80);

		if (load)
		{
			SaveData save = new SaveData();
			// These are the slots enterLevel writes. HP and power are not saved, because
			// enterLevel refills them anyway.
			level = save.getInt(2);
			potions = save.getInt(3);
			items = save.getInt(4);
		}
		enterLevel(level);
		canvas.setLoadingProgress(100);

		new Thread(this).start();
	}


	/**
	 * Puts the hero on the start tile of level l with the party at full strength, and saves.
	 */
	void enterLevel(int l)
	{
		level = l;
		scene.loadLevel(l);
		scene.loadTileset(l);
		// With 16-pixel tiles the hero starts at 32, 32.
		heroX = startCol * scene.tileSize;
		heroY = startRow * scene.tileSize;
		// The view must restart at the corner too, because walk measures the hero against it.
		scene.setPosition(0, 0);

		for (int n = 0;  n < 3;  n++)
		{
			hitPoints[n] = maxHpTable[l - 1][n];
			power[n] = maxPowerTable[l - 1][n];
		}
		// Object indices belong to the new level's map, so wins from the old level must not carry
		// over.
		for (int i = 0;  i < beaten.length;  i++)
			beaten[i] = false;
		storyShown = false;

		SaveData save = new SaveData();
		// Slot 1 always gets 1971. The other slots mirror the party, so Continue restarts this
		// level with what was carried into it.
		save.setInt(1, 1971);
		save.setInt(2, l);
		save.setInt(3, potions);
		save.setInt(4, items);
		save.saveInfo2();
	}


	public boolean isActive()
	{
		return active;
	}


	public int getResult()
	{
		return result;
	}


	public void run()
	{
		// One step every 50 ms, so a key must be held at least that long for a step to see it.
		while (active && !finished)
		{
			step();
			canvas.pause(50L);
		}
	}


	void step()
	{
		// Read before battle.update, which clears every key; in battle # is also the back key.
		if (language.hashHeld)
			exitRequested = !exitRequested;

		// A battle takes the keys first, and its own exit prompt is handled inside stepBattle.
		if (battleStarted)
			stepBattle();
		else if (exitRequested)
		{
			// Only 0 confirms the prompt. Pressing # again toggles it off.
			if (language.digitHeld[0])
				active = false;
		}
		else
			walk();

		// These three keys act once per press: they are cleared after each step even while held,
		// unlike the arrows, which keep walking.
		language.starHeld = language.digitHeld[5] = language.hashHeld = false;
	}


	private void walk()
	{
		// The step is kept afterwards so an escape can walk the hero back by the same amount.
		stepX = stepY = 0;
		if (language.leftHeld || language.digitHeld[4])
			stepX = -Math.min(walkStep, heroX);
		if (language.rightHeld || language.digitHeld[6])
			stepX = Math.min(walkStep, (scene.mapWidth - 1) * scene.tileSize - heroX);
		if (language.upHeld || language.digitHeld[2])
			stepY = -Math.min(walkStep, heroY);
		if (language.downHeld || language.digitHeld[8])
			stepY = Math.min(walkStep, (scene.mapHeight - 1) * scene.tileSize - heroY);
		heroX += stepX;
		heroY += stepY;

		// The view follows once the hero passes the middle of the screen; the scroller stops it
		// at the map's edges.
		int viewX = scene.startCol * scene.tileSize + scene.pixelOffsetX;
		int viewY = scene.startRow * scene.tileSize + scene.pixelOffsetY;
		// The view scrolls only in the direction walked, and only once the hero is past half the
		// screen from the view's edge: 120 px on a 240-wide screen.
		if (stepX > 0 && heroX - viewX > width / 2)
			scene.scrollRight(stepX);
		if (stepX < 0 && heroX - viewX < width / 2)
			scene.scrollLeft(-stepX);
		if (stepY > 0 && heroY - viewY > height / 2)
			scene.scrollDown(stepY);
		if (stepY < 0 && heroY - viewY < height / 2)
			scene.scrollUp(-stepY);

		// Half a tile is added so the hero counts as on the tile under his centre. For example, x
		// 40 with 16-pixel tiles gives (40 + 8) / 16 = 3.
		int col = (heroX + scene.tileSize / 2) / scene.tileSize;
		int row = (heroY + scene.tileSize / 2) / scene.tileSize;
		// Each object is three ints: column, row, type. The first unbeaten one on the hero's tile
		// starts a battle, so at most one battle starts per step.
		for (int i = 0;  i < scene.objectCount;  i++)
		{
			if (!beaten[i] && scene.objects[i * 3] == col && scene.objects[i * 3 + 1] == row)
			{
				startBattle(i);
				return;
			}
		}
	}


	private void startBattle(int object)
	{
		int type = scene.objects[object * 3 + 2];
		int l = level - 1;
		target = object;
		battleStarted = true;
		result = 0;
		// Only the level's first battle gets the story; 0 skips it. Types 0 to 32 map onto 15
		// enemies: type 10 gives 150 / 33 + 1 = 5.
		battle.startBattle(language, type, storyShown ? 0 : level, type * 15 / 33 + 1,
			hitPoints[0] > 0, attackTable[l][0], defenseTable[l][0], hitPoints[0], maxHpTable[l][0], power[0], maxPowerTable[l][0],
			hitPoints[1] > 0, attackTable[l][1], defenseTable[l][1], hitPoints[1], maxHpTable[l][1], power[1], maxPowerTable[l][1],
			hitPoints[2] > 0, attackTable[l][2], defenseTable[l][2], hitPoints[2], maxHpTable[l][2], power[2], maxPowerTable[l][2],
			potions, items, level > 1, level > 1, l);
		storyShown = true;
	}


	private void stepBattle()
	{
		if (result == 0)
		{
			// update returns true once the battle is over. Until then the copy-back below must not
			// run.
			if (!battle.update())
				return;

			// The battle packs the heroes that took part from index 0.
			int k = 0;
			// This check must use the HP from before the battle, as startBattle did, or the packed
			// indices stop lining up. For example, with hero 0 down, battle index 0 is hero 1.
			for (int n = 0;  n < 3;  n++)
			{
				if (hitPoints[n] > 0)
				{
					hitPoints[n] = battle.hitPoints[k];
					power[n] = battle.power[k];
					k++;
				}
			}
			potions = battle.potions;
			items = battle.items;

			if (battle.finished)
			{
				//escaped: back one step off the enemy
				battleStarted = false;
				// Undoes the last step so the next walk does not land straight back on the enemy.
				heroX -= stepX;
				heroY -= stepY;
			}
			else if (exitRequested)
				active = false;
			else if (hitPoints[0] <= 0 && hitPoints[1] <= 0 && hitPoints[2] <= 0)
				result = 2;
			else
				result = 1;
		}
		else if (exitRequested)
		{
			if (language.digitHeld[0])
				active = false;
		}
		else if (language.starHeld || language.digitHeld[5])
		{
			// After a loss, the confirm key ends the screen instead of returning to the map.
			if (result == 2)
			{
				active = false;
				return;
			}
			beaten[target] = true;
			battleStarted = false;
			result = 0;

			// Any enemy still standing keeps the level going. enterLevel clears beaten for the
			// next level.
			for (int i = 0;  i < scene.objectCount;  i++)
			{
				if (!beaten[i])
					return;
			}
			if (level == 3)
				finished = true;
			else
				enterLevel(level + 1);
		}
	}


	public void paintOverlay(Graphics g)
	{
		if (battleStarted)
		{
			battle.paint(g);
			if (result != 0)
				language.drawTextByIdDefault(g, result == 1 ? wonText : lostText, width / 2, height / 3, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			int viewX = scene.startCol * scene.tileSize + scene.pixelOffsetX;
			int viewY = scene.startRow * scene.tileSize + scene.pixelOffsetY;
			scene.render(g, 0, 0);

			for (int i = 0;  i < scene.objectCount;  i++)
			{
				if (!beaten[i])
					drawOnTile(g, enemySprites[scene.objects[i * 3 + 2] * 15 / 33],
						scene.objects[i * 3] * scene.tileSize - viewX, scene.objects[i * 3 + 1] * scene.tileSize - viewY);
			}
			// On the map, the hero is drawn with the battle's first protagonist sprite.
			drawOnTile(g, battle.protagonistSprites[0], heroX - viewX, heroY - viewY);
		}

		if (exitRequested)
			language.drawTextByIdDefault(g, exitText, width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
	}


	/**
	 * Draws frame 0 standing on the tile whose top left corner is at x, y on the screen.
	 */
	private void drawOnTile(Graphics g, Sprite sprite, int x, int y)
	{
		// The frame is centred across the tile and stands on its bottom edge. A 20-pixel frame on
		// a 16-pixel tile starts 2 px left of the tile.
		sprite.drawFrame(g, x + (scene.tileSize - sprite.frameWidth) / 2, y + scene.tileSize - sprite.frameHeight, 0);
	}
}

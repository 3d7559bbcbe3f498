/*
 * Runs a turn-based battle screen between up to three packed party members and up to three copies
 * of one enemy type, drawn on a 240 by 320 canvas. startBattle must run first: it fills the
 * per-battle state from tables indexed by enemyIndex and from the caller's character stats. After
 * that, update is called each tick and moves a state machine driven by phase and menuState, plus
 * one animation state per party member (slotStates) and per enemy (slotPhase). paint draws that
 * state and advances frameCounter, which update reads to pace animations. The volatile painting
 * flag makes update wait until a paint has finished before it touches shared state.
 */
import javax.microedition.lcdui.Graphics;

public class BattleCanvas {

	private BattleGame game;
	private Language language;

	/**
	 * Indexed by slotType, not by packed slot, so each character type keeps its own sprite sheet
	 * wherever it sits in the party.
	 */
	public Sprite[] protagonistSprites;
	public Sprite arrowSprite;
	public Sprite[] numberSprites;
	public Sprite[] floorSprites;
	public Sprite menuBarSprite;
	public Sprite commandLockSprite;
	public Sprite commandSelectSprite;
	public Sprite barRedSprite;
	public Sprite numberWhiteSprite;
	public Animation effect;

	/**
	 * Incremented once per paint. paint reads bit 2 of it for the two-frame idle loop, and update
	 * steps animations only when it is odd, so both run at the paint rate.
	 */
	private int frameCounter;
	/**
	 * Set by startEffect and cleared after one update tick, so a freshly started effect keeps
	 * frame 0 for at least one tick before nextFrame is called.
	 */
	private boolean effectBusy;
	/**
	 * Chooses numberSprites[0] or [1] for the floating number; only the power-restore path in
	 * phase 7 sets 1.
	 */
	private int numberColor;
	/**
	 * Index into floorSprites, so it must be 0, 1 or 2.
	 */
	private int levelIndex;

	/**
	 * Horizontal offset shared by the floor row and every actor's home position.
	 */
	private final int initialOffset = -6;
	/**
	 * Top of the floor row and the base of every actor's y position.
	 */
	private final int baseY = 100;

	private int originX;
	private int originY;
	/**
	 * These four arrays are indexed by (count - 1), so one table serves both sides. For three
	 * enemies, slot x = -6 + 64 - 10*slot gives 58, 48, 38 and y = 100 + 9 + 40*slot gives 109,
	 * 149, 189. Party x is 240 minus the same value (182, 192, 202).
	 */
	private int[] xBases;
	private int[] xSteps;
	private int[] yBases;
	private int[] ySteps;

	/**
	 * Party positions, indexed by packed slot; they change while a member walks out, shakes or
	 * walks back.
	 */
	private int[] protagonistX;
	private int[] protagonistY;
	// 98 marks a defeated or empty slot
	private int[] slotStates;

	/**
	 * Number of party members packed into indices 0..activeCount-1; every party loop stops here.
	 */
	private int activeCount;
	/**
	 * Rest x for each party member. Walking back stops and clamps here, and the shake starts from
	 * the current x.
	 */
	private final int[] homeX;
	/**
	 * Home x minus 10. A member attacking or using a party skill walks left until it reaches this;
	 * at moveSpeed 2 that takes five ticks.
	 */
	private final int[] minX;

	/**
	 * Only element 0 is read. It is the last wind-up step before a party member's action lands.
	 */
	private int[] waitFrames;
	/**
	 * Wind-up counter; paint shows sprite frame 3 + protagonistFrame while a member is in state 2.
	 * Phase 4 parks it at -2 to stop counting.
	 */
	private int protagonistFrame;

	/**
	 * Party HP by packed slot. A value of 0 or less counts as down in every alive check, and
	 * inactive slots are zeroed in startBattle so those checks skip them.
	 */
	public int[] hitPoints;
	public int[] power;
	/**
	 * Cost of the chosen skill, or 0 for a plain attack. It is subtracted from power when the move
	 * lands and is also added to the attack value.
	 */
	public int powerCost;
	private int[] attackBase;
	private int[] defenseBase;
	private int[] slotRoles;
	private int[] maxHitPoints;
	private int[] maxPower;
	/**
	 * Character type (0, 1 or 2) for each packed slot; it picks the sprite and the info-bar
	 * portrait frame 8 + type.
	 */
	private int[] slotType;
	private int[] skillCount;
	/**
	 * Picks the skill pair: cursor + 2 * skillSet indexes skillCost, skillEffect and the skill
	 * name strings.
	 */
	private int[] skillSet;
	private int[] skillCost;
	private int[] skillEffect;
	/**
	 * Effect sequence id passed to startEffect when a party attack lands; 0 for a plain attack.
	 */
	private int pendingEffect;

	/**
	 * Pixels moved per tick when walking out or back.
	 */
	private int moveSpeed = 2;

	/**
	 * Enemy positions by enemy slot; x changes while the enemy steps forward, shakes or returns.
	 */
	private int[] slotX;
	private int[] slotY;
	private final int[] slotHomeX;
	/**
	 * Home x plus 10; an attacking enemy walks right until it reaches this.
	 */
	private int[] slotLimitX;
	/**
	 * Enemy animation state: 1 step forward, 2 charge, 3 return, 4 effect playing on it, 5 shake,
	 * 6 number rising, 98 defeated, 0 idle.
	 */
	private int[] slotPhase;
	/**
	 * Enemy count for this battle, from slotCounts[enemyIndex]; enemy loops and wrap-arounds use
	 * it as the bound.
	 */
	private int slotTotal;
	/**
	 * Enemy HP; slots at or beyond slotTotal stay 0, so the "all three defeated" check in update
	 * only looks at real enemies.
	 */
	private int[] slotHealth;
	private int[] slotArmor;
	private int[] chargeFrames;

	/**
	 * Charge counter for an attacking enemy; paint shows frame 3 + chargeCounter during slotPhase
	 * 2.
	 */
	private int chargeCounter;
	/**
	 * Row index into every per-enemy table: actFlags, slotCounts, hpTable, armorTable, damageTable
	 * and effectTable.
	 */
	private int enemyIndex;
	private int stageIndex;
	/**
	 * Copied from actFlags. When false, the fourth command always ends in menuState 131; when true
	 * it is a clock-based even chance between 130 and 131.
	 */
	public boolean canAct;
	/**
	 * Set only when menuState 130 is confirmed, just before update returns true.
	 */
	public boolean finished;

	/**
	 * These per-enemy tables share one index, enemyIndex. damageTable and effectTable have three
	 * columns; the enemy's move picks one with effectIndex.
	 */
	private boolean[] actFlags;
	private int[] slotCounts;
	private int[] hpTable;
	private int[] armorTable;
	private int[][] damageTable;
	private int[][] effectTable;
	/**
	 * Index into game.enemySprites, taken from the absolute value of the sprite number minus one.
	 */
	private int enemySprite;

	private boolean effectVisible;
	private boolean numberVisible;

	/**
	 * Value shown by the floating number and then applied to HP or power when the number finishes
	 * rising.
	 */
	private int resultValue;
	private boolean resultPositive;
	private int numberX;
	private int numberY;
	/**
	 * Counts the ticks a floating number rises, one pixel a tick; the number is applied after 15.
	 */
	private int animTimer;

	/**
	 * Top-level state; see the switch in update for the meaning of each value.
	 */
	private int phase;
	/**
	 * Enemy targeted by a party attack or skill.
	 */
	private int selectedSlot;
	/**
	 * Party member whose turn it is in the command menu.
	 */
	private int activeSlot;
	/**
	 * Party member chosen as the target of an enemy attack.
	 */
	private int targetSlot;
	/**
	 * Enemy taking the current enemy turn.
	 */
	private int actingSlot;
	/**
	 * Counts the shake steps down from 4 to 0, then resets to 4 for the next hit.
	 */
	private int stepIndex;
	/**
	 * x captured at the first shake step; each later step is an offset from it, so the shake ends
	 * exactly where it began.
	 */
	private int stepBase;

	/**
	 * Set for the whole of paint; update busy-waits on it, so a paint and an update never
	 * interleave.
	 */
	private volatile boolean painting;

	public int potions;
	public int items;
	/**
	 * True while menuState 111 is choosing a party member for the party-targeted skill; paint then
	 * draws the arrow over targetIndex.
	 */
	private boolean targetMenuOpen;
	private int targetIndex;
	/**
	 * Sum of all enemy HP, worked out in startBattle.
	 */
	public int totalHp;
	/**
	 * Command menu state. 0..3 are the top-level commands; adding 10 opens the submenu for that
	 * command; 110, 111, 112, 120, 121, 130 and 131 are follow-up states handled in update.
	 */
	private int menuState;
	private int menuCursor;
	/**
	 * Column 0..2 into damageTable and effectTable, picked by the clock for each enemy attack.
	 */
	private int effectIndex;

	public int[][] frameRects;
	public int[][][] attackEffects;
	public int[][][] frameRanges;
	/**
	 * Number of text lines already paged past in the intro; it grows by 2 with each confirm.
	 */
	private int scrollOffset;
	/**
	 * Makes the first enemy turn start at enemy 0 instead of advancing past it.
	 */
	private boolean firstRound;

	public BattleCanvas(BattleGame parent) {
		// The layout tables below are indexed by count - 1, where count is the number of enemies
		// or party members.
		xBases = new int[] { 54, 56, 64 };
		xSteps = new int[] { 0, 6, 10 };
		yBases = new int[] { 49, 30, 9 };
		ySteps = new int[] { 0, 44, 40 };
		waitFrames = new int[] { 2, 2, 2 };
		// skillCost and skillEffect are indexed by cursor + 2 * skillSet, which gives two skills
		// for each of the three command sets.
		skillCost = new int[] { 5, 10, 5, 10, 5, 10 };
		skillEffect = new int[] { 2, 3, 4, 5, 6, 13 };
		// Only element 0 is read; it is the last charge step before an enemy's attack lands.
		chargeFrames = new int[] { 2, 2, 2 };
		actFlags = new boolean[] { false, true, true, true, false, true,
				true, true, true, true, false, false, true, false, true,
				true, true, false, false, true, true, true, true, false,
				true, true, true, true, true, true, true, true, true };
		slotCounts = new int[] { 1, 3, 2, 2, 1, 1, 2, 1, 3, 2, 1, 1, 2, 1,
				3, 3, 3, 1, 2, 3, 3, 3, 1, 1, 2, 3, 2, 3, 3, 3, 1, 1, 1 };
		hpTable = new int[] { 4, 2, 3, 3, 4, 10, 5, 10, 4, 5, 20, 15, 20,
				20, 10, 14, 15, 30, 25, 20, 20, 25, 25, 35, 30, 20, 40,
				30, 30, 50, 40, 40, 90 };
		armorTable = new int[] { 1, 0, 0, 1, 1, 5, 1, 5, 1, 2, 10, 8, 5, 10,
				5, 5, 5, 15, 10, 8, 7, 5, 15, 20, 10, 10, 10, 10, 20, 10,
				25, 25, 30 };
		damageTable = new int[][] { { 1, 2, 3 }, { 0, 1, 2 }, { 1, 2, 3 },
				{ 1, 2, 3 }, { 2, 3, 4 }, { 4, 5, 6 }, { 3, 4, 5 },
				{ 4, 5, 6 }, { 2, 3, 4 }, { 4, 5, 6 }, { 9, 10, 11 },
				{ 10, 11, 12 }, { 9, 10, 11 }, { 14, 15, 16 },
				{ 11, 12, 13 }, { 7, 8, 9 }, { 6, 11, 11 },
				{ 20, 25, 25 }, { 16, 17, 18 }, { 15, 16, 17 },
				{ 13, 14, 15 }, { 10, 15, 15 }, { 19, 25, 25 },
				{ 35, 45, 45 }, { 19, 20, 21 }, { 24, 25, 26 },
				{ 30, 35, 35 }, { 14, 15, 16 }, { 30, 35, 35 },
				{ 19, 21, 22 }, { 39, 40, 41 }, { 40, 50, 50 },
				{ 60, 70, 75 } };
		effectTable = new int[][] { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 },
				{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 },
				{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 },
				{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 },
				{ 1, 1, 1 }, { 1, 10, 10 }, { 1, 3, 3 }, { 1, 1, 1 },
				{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 9, 9 }, { 1, 9, 9 },
				{ 1, 11, 11 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 10, 10 },
				{ 1, 1, 1 }, { 1, 9, 9 }, { 1, 1, 1 }, { 1, 1, 1 },
				{ 1, 12, 12 }, { 1, 7, 8 } };
		// The shake sequence starts at step 4.
		stepIndex = 4;
		// The three tables below go to Animation unchanged, and that class interprets their
		// layout.
		frameRects = new int[][] { { 0, 0, 49, 34 }, { 49, 0, 29, 31 },
				{ 78, 0, 18, 14 }, { 78, 14, 19, 16 }, { 98, 0, 5, 16 },
				{ 103, 0, 7, 14 }, { 0, 35, 22, 19 }, { 24, 34, 33, 28 },
				{ 60, 35, 21, 23 }, { 82, 31, 29, 13 }, { 111, 0, 52, 35 },
				{ 111, 35, 32, 28 }, { 143, 36, 27, 37 },
				{ 163, 0, 40, 32 }, { 203, 0, 44, 37 }, { 248, 0, 52, 31 },
				{ 170, 35, 37, 37 }, { 207, 39, 29, 32 },
				{ 237, 36, 33, 36 }, { 270, 36, 29, 47 }, { 287, 89, 13, 17 },
				{ 257, 85, 23, 26 }, { 234, 75, 21, 36 },
				{ 193, 73, 34, 39 }, { 168, 74, 24, 31 }, { 147, 73, 20, 19 },
				{ 112, 74, 34, 25 }, { 80, 58, 19, 48 }, { 55, 59, 24, 36 },
				{ 39, 62, 15, 33 }, { 0, 62, 39, 37 }, { 0, 100, 11, 19 },
				{ 11, 99, 20, 22 }, { 31, 99, 10, 20 }, { 41, 99, 34, 29 },
				{ 75, 106, 14, 10 }, { 90, 107, 17, 15 },
				{ 0, 121, 13, 11 }, { 75, 130, 14, 10 }, { 77, 117, 4, 5 },
				{ 83, 117, 5, 4 }, { 77, 123, 7, 3 }, { 84, 122, 6, 8 },
				{ 112, 100, 39, 30 }, { 153, 107, 29, 37 },
				{ 185, 112, 61, 74 }, { 246, 111, 46, 62 },
				{ 246, 174, 54, 54 }, { 162, 166, 20, 20 },
				{ 156, 202, 63, 21 }, { 104, 202, 52, 20 },
				{ 60, 203, 44, 21 }, { 92, 130, 32, 27 },
				{ 124, 145, 36, 25 }, { 92, 158, 30, 31 },
				{ 122, 171, 32, 23 }, { 54, 140, 38, 43 },
				{ 0, 133, 53, 47 }, { 0, 180, 50, 48 }, { 82, 45, 10, 9 },
				{ 93, 44, 13, 13 }, { 49, 0, 29, 15 } };

		attackEffects = new int[][][] {
				{ { 34, 16, -160, -1 }, { 34, -119, -1, 1 } },
				{ { 34, -19, -160, 1 }, { 34, -18, -135, 1 },
						{ 34, -18, -109, 1 }, { 34, -18, -83, 1 },
						{ 34, -18, -57, 1 }, { 34, -18, -31, 1 } },
				{ { 35, -14, -10, 1 }, { 35, 14, -10, -1 } },
				{ { 36, -17, -15, 1 }, { 36, 17, -15, -1 } },
				{ { 37, -14, -11, 1 }, { 37, 12, -11, -1 },
						{ 11, -15, -39, 1 }, { 11, 14, -67, -1 },
						{ 11, -15, -95, 1 }, { 11, 14, -123, -1 },
						{ 11, -15, -151, 1 }, { 11, 14, -179, -1 } },
				{ { 37, 14, -11, -1 }, { 37, -12, -11, 1 },
						{ 11, 15, -39, -1 }, { 11, -14, -67, 1 },
						{ 11, 15, -95, -1 }, { 11, -14, -123, 1 },
						{ 11, 15, -151, -1 }, { 11, -14, -179, 1 } },
				{ { 58, -25, -37, 1 } }, { { 47, -27, -38, 1 } },
				{ { 21, -11, -29, 1 } }, { { 48, -10, -26, 1 } },
				{ { 13, -20, -31, 1 } }, { { 14, -22, -37, 1 } },
				{ { 13, -20, -32, 1 }, { 15, -26, -49, 1 } },
				{ { 5, -7, -30, 1 }, { 5, 7, -30, -1 }, { 14, -22, -37, 1 },
						{ 15, 26, -57, -1 } },
				{ { 33, -9, -36, 1 }, { 33, 11, -36, -1 },
						{ 13, -20, -31, 1 }, { 15, -26, -48, 1 },
						{ 15, 26, -64, -1 } },
				{ { 10, -26, -163, 1 }, { 10, 22, -131, -1 },
						{ 10, -26, -99, 1 }, { 10, 21, -67, -1 },
						{ 10, -26, -35, 1 } },
				{ { 10, 26, -163, -1 }, { 10, -22, -131, 1 },
						{ 10, 26, -99, -1 }, { 10, -21, -67, 1 },
						{ 10, 26, -35, -1 } },
				{ { 59, -10, -9, 1 }, { 59, 10, -9, -1 } },
				{ { 59, -10, -9, 1 }, { 59, 10, -9, -1 },
						{ 60, -13, -13, 1 }, { 60, 13, -13, -1 } },
				{ { 29, -15, -33, 1 }, { 29, 15, -33, -1 } },
				{ { 30, -18, -148, 1 }, { 30, -18, -111, 1 },
						{ 30, -18, -74, 1 }, { 30, -18, -37, 1 },
						{ 30, -18, -185, 1 } },
				{ { 30, 18, -148, -1 }, { 30, 18, -111, -1 },
						{ 30, 18, -74, -1 }, { 30, 18, -37, -1 },
						{ 30, 18, -185, -1 } },
				{ { 46, -25, -62, 1 } }, { { 45, -30, -74, 1 } },
				{ { 45, 36, -74, -1 } }, { { 22, -11, -36, 1 } },
				{ { 2, -15, -14, 1 }, { 2, 15, -14, -1 } },
				{ { 3, -19, -16, 1 }, { 3, 19, -16, -1 } },
				{ { 0, -25, -34, 1 } },
				{ { 1, -29, -32, 1 }, { 61, -29, -47, 1 },
						{ 61, -29, -62, 1 }, { 61, -29, -77, 1 },
						{ 61, -29, -92, 1 }, { 61, -29, -107, 1 },
						{ 61, -29, -122, 1 }, { 61, -29, -137, 1 },
						{ 61, -29, -152, 1 }, { 61, -29, -167, 1 },
						{ 1, 29, -32, -1 }, { 61, 29, -47, -1 },
						{ 61, 29, -62, -1 }, { 61, 29, -77, -1 },
						{ 61, 29, -92, -1 }, { 61, 29, -107, -1 },
						{ 61, 29, -122, -1 }, { 61, 29, -137, -1 },
						{ 61, 29, -152, -1 }, { 61, 29, -167, -1 } },
				{ { 17, -14, -41, 1 } }, { { 18, -16, -43, 1 } },
				{ { 19, -14, -48, 1 } },
				{ { 26, -21, -25, 1 }, { 26, -21, -50, 1 },
						{ 26, -21, -75, 1 }, { 26, -21, -100, 1 },
						{ 26, -21, -125, 1 }, { 26, -21, -150, 1 },
						{ 26, -21, -175, 1 }, { 12, -36, -69, 1 },
						{ 16, -9, -37, 1 }, { 16, -9, -83, 1 },
						{ 12, -36, -114, 1 }, { 16, -9, -135, 1 },
						{ 12, -36, -166, 1 } },
				{ { 26, 18, -25, -1 }, { 26, 18, -50, -1 },
						{ 26, 18, -75, -1 }, { 26, 18, -100, -1 },
						{ 26, 18, -125, -1 }, { 26, 18, -150, -1 },
						{ 26, 18, -175, -1 }, { 12, 33, -69, -1 },
						{ 16, 6, -37, -1 }, { 16, 6, -83, -1 },
						{ 12, 33, -114, -1 }, { 16, 6, -135, -1 },
						{ 12, 33, -166, -1 } },
				{ { 2, -15, -14, 1 }, { 2, 15, -14, -1 } },
				{ { 3, -19, -16, 1 }, { 3, 19, -16, -1 } },
				{ { 1, -29, -31, 1 }, { 61, -29, -46, 1 },
						{ 61, -29, -61, 1 }, { 61, -29, -76, 1 },
						{ 61, -29, -91, 1 }, { 61, -29, -106, 1 },
						{ 61, -29, -121, 1 }, { 61, -29, -136, 1 },
						{ 61, -29, -151, 1 }, { 61, -29, -166, 1 },
						{ 1, 29, -31, -1 }, { 61, 29, -46, -1 },
						{ 61, 29, -61, -1 }, { 61, 29, -76, -1 },
						{ 61, 29, -91, -1 }, { 61, 29, -106, -1 },
						{ 61, 29, -121, -1 }, { 61, 29, -136, -1 },
						{ 61, 29, -151, -1 }, { 61, 29, -166, -1 } },
				{ { 7, -37, -28, 1 }, { 7, 9, -29, 1 }, { 7, -13, -18, 1 },
						{ 6, -11, -39, 1 }, { 6, 12, -45, 1 },
						{ 6, -35, -47, 1 } },
				{ { 9, -13, -3, 1 }, { 9, -37, -8, 1 }, { 9, 10, -9, 1 },
						{ 8, -34, -31, 1 }, { 8, -11, -26, 1 },
						{ 8, 13, -31, 1 } },
				{ { 52, -16, -31, 1 } }, { { 54, -15, -32, 1 } },
				{ { 53, -18, -29, 1 } }, { { 55, -14, -27, 1 } },
				{ { 38, -8, -25, 1 }, { 13, -20, -32, 1 },
						{ 41, -21, -24, 1 }, { 40, 19, -25, 1 },
						{ 41, -10, -9, 1 } },
				{ { 42, 15, -22, 1 }, { 38, -2, -31, 1 },
						{ 14, -22, -37, 1 }, { 39, -13, -36, 1 },
						{ 41, -18, -17, 1 }, { 40, 24, -31, 1 } },
				{ { 38, -10, -24, 1 }, { 13, -20, -31, 1 },
						{ 15, -26, -48, 1 }, { 42, -26, -32, 1 },
						{ 39, 17, -30, 1 }, { 41, -22, -23, 1 },
						{ 40, 10, -41, 1 }, { 39, 15, -10, 1 } },
				{ { 38, -4, -23, 1 }, { 42, 13, -28, 1 },
						{ 14, -21, -37, 1 }, { 15, 27, -57, -1 },
						{ 42, -8, -47, 1 }, { 41, -20, -17, 1 },
						{ 39, -1, -41, 1 }, { 40, 25, -38, 1 },
						{ 39, -25, -53, 1 } },
				{ { 28, -11, -112, 1 }, { 27, -2, -160, 1 } },
				{ { 28, 12, -84, -1 }, { 27, 3, -131, -1 },
						{ 27, 5, -178, -1 }, { 27, 6, -226, -1 } },
				{ { 28, -11, -36, 1 }, { 27, -2, -83, 1 },
						{ 27, -4, -130, 1 }, { 27, -5, -178, 1 } },
				{ { 32, -19, -22, 1 }, { 32, 19, -22, -1 } },
				{ { 31, -11, -19, 1 }, { 31, 11, -19, -1 },
						{ 4, -5, -35, 1 }, { 4, -5, -51, 1 },
						{ 4, -5, -67, 1 }, { 4, -5, -83, 1 },
						{ 4, -5, -99, 1 }, { 4, -5, -115, 1 },
						{ 4, -5, -131, 1 }, { 4, -5, -147, 1 },
						{ 4, -5, -163, 1 }, { 4, 5, -35, -1 },
						{ 4, 5, -51, -1 }, { 4, 5, -67, -1 },
						{ 4, 5, -83, -1 }, { 4, 5, -99, -1 },
						{ 4, 5, -115, -1 }, { 4, 5, -131, -1 },
						{ 4, 5, -147, -1 }, { 4, 5, -163, -1 } },
				{ { 25, -10, -24, 1 } }, { { 24, -12, -31, 1 } },
				{ { 23, -17, -36, 1 } }, { { 57, -25, -44, 1 } },
				{ { 44, -14, -37, 1 } }, { { 51, -8, -21, 1 } },
				{ { 50, -23, -20, 1 } }, { { 49, -39, -20, 1 } },
				{ { 51, 8, -21, -1 } }, { { 50, 24, -20, -1 } },
				{ { 49, 40, -20, -1 } } };

		frameRanges = new int[][][] { { { 58, 1 }, { 59, 1 }, { 60, 1 } },
				{ { 61, 1 }, { 62, 1 }, { 63, 1 } },
				{ { 6, 1 }, { 6, 1 }, { 7, 1 }, { 8, 1 }, { 9, 1 } },
				{ { 10, 1 }, { 11, 1 }, { 12, 1 }, { 13, 1 }, { 14, 1 },
						{ 15, 1 }, { 16, 1 }, { 15, 1 }, { 16, 1 } },
				{ { 22, 1 }, { 23, 1 }, { 24, 1 }, { 22, 1 }, { 25, 1 },
						{ 25, 1 } },
				{ { 26, 1 }, { 27, 1 }, { 26, 1 }, { 27, 1 }, { 28, 1 },
						{ 29, 1 }, { 29, 1 }, { 29, 1 } },
				{ { 17, 1 }, { 18, 1 }, { 17, 1 }, { 18, 1 }, { 17, 1 },
						{ 18, 1 }, { 19, 1 }, { 20, 1 }, { 21, 1 },
						{ 20, 1 }, { 21, 1 }, { 20, 1 }, { 21, 1 } },
				{ { 30, 1 }, { 31, 1 }, { 32, 1 }, { 33, 1 }, { 34, 1 },
						{ 33, 1 }, { 34, 1 }, { 33, 1 }, { 34, 1 } },
				{ { 35, 1 }, { 36, 1 }, { 35, 1 }, { 36, 1 }, { 37, 1 },
						{ 38, 1 }, { 39, 1 } },
				{ { 40, 1 }, { 41, 1 }, { 42, 1 }, { 43, 1 } },
				{ { 44, 1 }, { 44, 1 }, { 45, 1 }, { 45, 1 }, { 46, 1 },
						{ 46, 1 }, { 47, 1 }, { 47, 1 } },
				{ { 48, 1 }, { 49, 1 }, { 50, 1 }, { 51, 1 }, { 51, 1 },
						{ 52, 1 } },
				{ { 53, 1 }, { 54, 1 }, { 55, 1 }, { 54, 1 }, { 56, 1 },
						{ 56, 1 }, { 57, 1 } },
				{ { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 2, 1 },
						{ 3, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 },
						{ 4, 1 }, { 5, 1 } } };

		game = parent;
		protagonistSprites = new Sprite[3];
		floorSprites = new Sprite[3];
		numberSprites = new Sprite[2];

		// One shared effect instance is reused for every attack, skill and item; startEffect moves
		// it and picks its sequence.
		effect = new Animation(
				"/effect.png",
				frameRects, attackEffects, frameRanges, 100, 150);

		int floorIndex;
		// Floor images are numbered from 1 in their paths, so index 0 loads floor1.
		for (floorIndex = 0; floorIndex < 3; floorIndex++) {
			floorSprites[floorIndex] = new Sprite(
					"/floor"
							+ (floorIndex + 1) + ".png", 3, 1, true, true);
		}

		for (floorIndex = 0; floorIndex < 3; floorIndex++) {
			protagonistSprites[floorIndex] = new Sprite(
					"/protagonist"
							+ (floorIndex + 1) + ".png", 3, 2, true, true);
		}

		// The two number sheets below are chosen by numberColor. Twelve frames are loaded; paint
		// uses 0..9 for digits and 10 or 11 for the sign.
		arrowSprite = new Sprite("/arrowDown.png", 1, 1,
				true, true);
		numberSprites[0] = new Sprite("/number_gules_l.png",
				12, 1, true, true);
		numberSprites[1] = new Sprite("/number_blue_l.png",
				12, 1, true, true);
		menuBarSprite = new Sprite("/info_menu_bar.png", 1, 1,
				true, true);
		commandLockSprite = new Sprite("/info_command_lock.png",
				4, 1, true, true);
		commandSelectSprite = new Sprite(
				"/info_command_select.png", 4, 1, true, true);
		barRedSprite = new Sprite("/bar_red.png", 1, 2, true, true);
		numberWhiteSprite = new Sprite("/number_white_s.png",
				11, 1, true, true);

		// Every per-slot array is allocated for three entries, the most either side can have;
		// startBattle decides how many are used.
		protagonistX = new int[3];
		protagonistY = new int[3];
		homeX = new int[3];
		minX = new int[3];
		slotStates = new int[3];
		hitPoints = new int[3];
		power = new int[3];
		attackBase = new int[3];
		defenseBase = new int[3];
		maxHitPoints = new int[3];
		maxPower = new int[3];
		slotType = new int[3];
		slotRoles = new int[3];
		skillCount = new int[3];
		skillSet = new int[3];
		slotX = new int[3];
		slotY = new int[3];
		slotHomeX = new int[3];
		slotLimitX = new int[3];
		slotPhase = new int[3];
		slotHealth = new int[3];
		slotArmor = new int[3];
	}

	/**
	 * Resets all battle state. Only the active characters are stored, packed from index 0, so a
	 * stored index is not the character type; slotType and skillSet keep the type.
	 */
	public void startBattle(Language language, int enemyIndex, int stageIndex,
			int enemySpriteNumber, boolean slot0Active, int atk0, int def0,
			int hp0, int maxHp0, int pw0, int maxPw0, boolean slot1Active,
			int atk1, int def1, int hp1, int maxHp1, int pw1, int maxPw1,
			boolean slot2Active, int atk2, int def2, int hp2, int maxHp2,
			int pw2, int maxPw2, int potions, int items,
			boolean secondSkill0, boolean secondSkill1, int levelIndex) {
		// Battle-wide state is cleared first, so a fresh battle never sees leftover menu, effect
		// or number state.
		this.language = language;
		this.firstRound = true;
		this.finished = false;
		this.effectVisible = false;
		this.numberVisible = false;
		this.targetMenuOpen = false;
		this.phase = -1;
		this.menuState = 0;
		this.menuCursor = 0;

		this.enemyIndex = enemyIndex;
		this.stageIndex = stageIndex;
		// A positive stageIndex opens with the intro text pages (phase -2) before the command
		// menu.
		if (this.stageIndex > 0) {
			this.phase = -2;
		}

		this.slotTotal = this.slotCounts[this.enemyIndex];
		// The sign of enemySpriteNumber is ignored, and 1 selects enemy sprite 0.
		this.enemySprite = Math.abs(enemySpriteNumber) - 1;
		this.potions = potions;
		this.items = items;
		this.totalHp = 0;
		this.levelIndex = levelIndex;
		this.scrollOffset = 0;
		this.canAct = this.actFlags[this.enemyIndex];

		// All three enemy slots are zeroed before the used ones are filled, so slots past
		// slotTotal read as defeated.
		int slot;
		for (slot = 0; slot < 3; slot++) {
			this.slotPhase[slot] = 0;
			this.slotHealth[slot] = 0;
			this.slotArmor[slot] = 0;
		}

		// Each enemy gets the same HP and armor from its row. Worked example for two enemies: x =
		// -6 + 56 - 6*slot gives 50 and 44, and y = 100 + 30 + 44*slot gives 130 and 174.
		for (slot = 0; slot < this.slotTotal; slot++) {
			this.slotHealth[slot] = this.hpTable[this.enemyIndex];
			this.slotArmor[slot] = this.armorTable[this.enemyIndex];
			this.totalHp += this.hpTable[this.enemyIndex];
			this.slotX[slot] = this.initialOffset + (this.xBases[this.slotTotal - 1] - this.xSteps[this.slotTotal - 1] * slot);
			this.slotY[slot] = this.baseY + this.yBases[this.slotTotal - 1] + this.ySteps[this.slotTotal - 1] * slot;
			this.slotHomeX[slot] = this.slotX[slot];
			this.slotLimitX[slot] = this.slotX[slot] + 10;
		}

		// All party slots start defeated (98, HP 0); the blocks below overwrite only the ones in
		// use.
		for (slot = 0; slot < 3; slot++) {
			this.slotStates[slot] = 98;
			this.hitPoints[slot] = 0;
			this.attackBase[slot] = 0;
			this.defenseBase[slot] = 0;
		}

		this.activeCount = 0;

		// Packing: if only the second and third characters are active, the second is stored at
		// index 0 with slotType 1 and the third at index 1 with slotType 2.
		if (slot0Active) {
			this.attackBase[this.activeCount] = atk0;
			this.defenseBase[this.activeCount] = def0;
			this.hitPoints[this.activeCount] = hp0;
			this.maxHitPoints[this.activeCount] = maxHp0;
			this.power[this.activeCount] = pw0;
			this.maxPower[this.activeCount] = maxPw0;
			this.slotType[this.activeCount] = 0;
			this.slotStates[this.activeCount] = 0;
			this.slotRoles[this.activeCount] = 0;
			this.skillCount[this.activeCount] = 1;
			if (secondSkill0) {
				this.skillCount[this.activeCount] = 2;
			}
			this.skillSet[this.activeCount] = 0;
			this.activeCount += 1;
		}

		if (slot1Active) {
			this.attackBase[this.activeCount] = atk1;
			this.defenseBase[this.activeCount] = def1;
			this.hitPoints[this.activeCount] = hp1;
			this.maxHitPoints[this.activeCount] = maxHp1;
			this.power[this.activeCount] = pw1;
			this.maxPower[this.activeCount] = maxPw1;
			this.slotType[this.activeCount] = 1;
			this.slotStates[this.activeCount] = 0;
			this.slotRoles[this.activeCount] = 1;
			this.skillCount[this.activeCount] = 1;
			if (secondSkill1) {
				this.skillCount[this.activeCount] = 2;
			}
			this.skillSet[this.activeCount] = 1;
			this.activeCount += 1;
		}

		if (slot2Active) {
			this.attackBase[this.activeCount] = atk2;
			this.defenseBase[this.activeCount] = def2;
			this.hitPoints[this.activeCount] = hp2;
			this.maxHitPoints[this.activeCount] = maxHp2;
			this.power[this.activeCount] = pw2;
			this.maxPower[this.activeCount] = maxPw2;
			this.slotType[this.activeCount] = 2;
			this.slotStates[this.activeCount] = 0;
			this.slotRoles[this.activeCount] = 2;
			// The third character always has two skills, while the first two get a second skill
			// only when their secondSkill flag is set.
			this.skillCount[this.activeCount] = 2;
			this.skillSet[this.activeCount] = 2;
			this.activeCount += 1;
		}

		// Party positions mirror the enemy layout across the screen: with three members, x = 240 -
		// (58, 48, 38) gives 182, 192, 202.
		for (slot = 0; slot < this.activeCount; slot++) {
			this.protagonistX[slot] = 240
					- (this.initialOffset + (this.xBases[this.activeCount - 1] - this.xSteps[this.activeCount - 1] * slot));
			this.protagonistY[slot] = this.baseY + this.yBases[this.activeCount - 1]
					+ this.ySteps[this.activeCount - 1] * slot;
			this.homeX[slot] = this.protagonistX[slot];
			// An attacking member steps 10 pixels toward the enemies, which stand on the left.
			this.minX[slot] = this.protagonistX[slot] - 10;
		}

		this.activeSlot = 0;
		this.selectedSlot = 0;
		this.actingSlot = 0;
		this.targetSlot = 0;
		this.targetIndex = 0;
		// Clears any key state still set before the battle starts.
		language.clearKeys();
	}

	public void paint(Graphics g) {
		int slot;
		this.painting = true;
		// Clears the whole screen to black, then draws the floor, enemies, party, effect, menu
		// cursor, floating number and bottom bar in that order, so later items cover earlier ones.
		g.setColor(0);
		g.setClip(0, 0,
				240, 320);
		g.fillRect(0, 0,
				240, 320);
		drawFloorRow(g, this.initialOffset, this.baseY, this.levelIndex);

		// Enemies are anchored at the bottom centre: x is shifted left by half the frame width and
		// y up by the full frame height.
		for (slot = 0; slot < this.slotTotal; slot++) {
			if (this.slotHealth[slot] > 0) {
				// Idle, stepping, returning, effect and number states all use the two-frame idle
				// loop, (frameCounter >> 2) & 1, which switches every four paints.
				if (this.slotPhase[slot] == 0 || this.slotPhase[slot] == 1
						|| this.slotPhase[slot] == 3
						|| this.slotPhase[slot] == 4
						|| this.slotPhase[slot] == 6) {
					this.game.enemySprites[this.enemySprite].drawFrame(g,
							this.originX + this.slotX[slot]
									- (this.game.enemySprites[this.enemySprite].frameWidth >> 1),
							this.originY + this.slotY[slot]
									- this.game.enemySprites[this.enemySprite].frameHeight,
							this.frameCounter >> 2 & 1);
				} else if (this.slotPhase[slot] == 2) {
					if (this.enemySprite == 14) {
						this.game.enemySprites[this.enemySprite]
								.drawFrame(
										g,
										this.originX + this.slotX[slot]
												- (this.game.enemySprites[this.enemySprite].frameWidth >> 1),
										this.originY + this.slotY[slot]
												- this.game.enemySprites[this.enemySprite].frameHeight,
										0);
					} else {
						this.game.enemySprites[this.enemySprite]
								.drawFrame(
										g,
										this.originX + this.slotX[slot]
												- (this.game.enemySprites[this.enemySprite].frameWidth >> 1),
										this.originY + this.slotY[slot]
												- this.game.enemySprites[this.enemySprite].frameHeight,
										3 + this.chargeCounter);
					}
				} else if (this.slotPhase[slot] == 5) {
					if (this.enemySprite == 14) {
						this.game.enemySprites[this.enemySprite]
								.drawFrame(
										g,
										this.originX + this.slotX[slot]
												- (this.game.enemySprites[this.enemySprite].frameWidth >> 1),
										this.originY + this.slotY[slot]
												- this.game.enemySprites[this.enemySprite].frameHeight,
										0);
					} else {
						this.game.enemySprites[this.enemySprite]
								.drawFrame(
										g,
										this.originX + this.slotX[slot]
												- (this.game.enemySprites[this.enemySprite].frameWidth >> 1),
										this.originY + this.slotY[slot]
												- this.game.enemySprites[this.enemySprite].frameHeight,
										2);
					}
				}
			}
		}

		for (slot = 0; slot < this.activeCount; slot++) {
			// A downed member is skipped by the HP check, whatever its state.
			if (this.hitPoints[slot] > 0) {
				if (this.slotStates[slot] == 0 || this.slotStates[slot] == 1
						|| this.slotStates[slot] == 3
						|| this.slotStates[slot] == 4
						|| this.slotStates[slot] == 6) {
					this.protagonistSprites[this.slotType[slot]]
							.drawFrame(
									g,
									this.originX + this.protagonistX[slot]
											- (this.protagonistSprites[this.slotType[slot]].frameWidth >> 1),
									this.originY + this.protagonistY[slot]
											- this.protagonistSprites[this.slotType[slot]].frameHeight,
									this.frameCounter >> 2 & 1);
				} else if (this.slotStates[slot] == 2) {
					this.protagonistSprites[this.slotType[slot]]
							.drawFrame(
									g,
									this.originX + this.protagonistX[slot]
											- (this.protagonistSprites[this.slotType[slot]].frameWidth >> 1),
									this.originY + this.protagonistY[slot]
											- this.protagonistSprites[this.slotType[slot]].frameHeight,
									3 + this.protagonistFrame);
				} else if (this.slotStates[slot] == 5) {
					this.protagonistSprites[this.slotType[slot]]
							.drawFrame(
									g,
									this.originX + this.protagonistX[slot]
											- (this.protagonistSprites[this.slotType[slot]].frameWidth >> 1),
									this.originY + this.protagonistY[slot]
											- this.protagonistSprites[this.slotType[slot]].frameHeight,
									2);
				}
			}
		}

		if (this.effectVisible) {
			g.setClip(0, 0,
					240, 320);
			this.effect.draw(g);
		}

		// Command-menu overlays. In the top-level states the cursor bobs by 0 or 5 pixels,
		// switching every two paints, and uses frame 0. Once a submenu or target choice is open it
		// stays still and uses frame 1.
		if (this.phase == -1) {
			if (!this.targetMenuOpen) {
				if (this.menuState <= 3) {
					this.game.cursorSprite.drawFrame(g,
							this.protagonistX[this.activeSlot] - 30 - (this.frameCounter >> 1) % 2 * 5,
							this.protagonistY[this.activeSlot] - 20 - this.game.cursorSprite.frameHeight, 0);
				} else if (this.menuState >= 10 && this.menuState <= 12
						|| this.menuState == 111 || this.menuState == 112) {
					this.game.cursorSprite.drawFrame(g,
							this.protagonistX[this.activeSlot] - 30,
							this.protagonistY[this.activeSlot] - 20 - this.game.cursorSprite.frameHeight, 1);
				}

				// The bobbing arrow marks the enemy being chosen, for a plain attack (10) or an
				// enemy-targeted skill (112).
				if (this.menuState == 10 || this.menuState == 112) {
					this.arrowSprite.drawAt(g, this.slotX[this.selectedSlot] - (this.arrowSprite.frameWidth >> 1),
							this.slotY[this.selectedSlot] - 18 - this.arrowSprite.frameHeight - (this.frameCounter >> 1) % 2 * 5);
				}
			} else {
				this.arrowSprite.drawAt(g, this.protagonistX[this.targetIndex],
						this.protagonistY[this.targetIndex] - 18 - this.arrowSprite.frameHeight - (this.frameCounter >> 1) % 2 * 5);
				this.game.cursorSprite.drawFrame(g,
						this.protagonistX[this.activeSlot] - 30,
						this.protagonistY[this.activeSlot] - 20 - this.game.cursorSprite.frameHeight, 1);
			}
		}

		// Draws a sign frame just left of numberX (10 when resultPositive, 11 otherwise), then the
		// digits. Worked example: 23 draws the sign, then 2 at numberX and 3 one frame width to
		// the right. Values of 100 or more draw nothing.
		if (this.numberVisible) {
			int digit;
			if (this.resultValue < 10) {
				digit = this.resultValue % 10;
				if (this.resultPositive) {
					this.numberSprites[this.numberColor]
							.drawFrame(
									g,
									this.numberX
											- this.numberSprites[this.numberColor].frameWidth,
									this.numberY
											- this.numberSprites[this.numberColor].frameHeight,
									10);
				} else {
					this.numberSprites[this.numberColor]
							.drawFrame(
									g,
									this.numberX
											- this.numberSprites[this.numberColor].frameWidth,
									this.numberY
											- this.numberSprites[this.numberColor].frameHeight,
									11);
				}
				this.numberSprites[this.numberColor].drawFrame(g, this.numberX,
						this.numberY
								- this.numberSprites[this.numberColor].frameHeight,
						digit);
			} else if (this.resultValue < 100) {
				int tens = this.resultValue / 10;
				digit = this.resultValue % 10;
				if (this.resultPositive) {
					this.numberSprites[this.numberColor]
							.drawFrame(
									g,
									this.numberX
											- this.numberSprites[this.numberColor].frameWidth,
									this.numberY
											- this.numberSprites[this.numberColor].frameHeight,
									10);
				} else {
					this.numberSprites[this.numberColor]
							.drawFrame(
									g,
									this.numberX
											- this.numberSprites[this.numberColor].frameWidth,
									this.numberY
											- this.numberSprites[this.numberColor].frameHeight,
									11);
				}
				this.numberSprites[this.numberColor].drawFrame(g, this.numberX,
						this.numberY
								- this.numberSprites[this.numberColor].frameHeight,
						tens);
				this.numberSprites[this.numberColor]
						.drawFrame(
								g,
								this.numberX
										+ this.numberSprites[this.numberColor].frameWidth,
								this.numberY
										- this.numberSprites[this.numberColor].frameHeight,
								digit);
			}
		}

		if (this.phase == -2) {
			drawStoryPage(g, this.stageIndex);
		} else {
			// The bottom bar takes the lowest 59 pixels (from y 261); the command icons sit at y
			// 266, 50 pixels apart from x 34, and the status row sits at y 293.
			boolean drawSlotInfo = true;
			int startX = 15;
			int slotSpacing = 70;
			int barHeight = 59;
			int rowY = barHeight - 32;
			this.menuBarSprite.drawAt(g, 0, 320
					- this.menuBarSprite.frameHeight);

			for (int i = 0; i <= this.commandLockSprite.frameCount - 1; i++) {
				this.commandLockSprite
						.drawFrame(g, 34 + i * 50, 320 - barHeight + 5, i);
			}

			if (this.phase == -1) {
				// menuState % 10 maps both a top-level command (0..3) and its open submenu
				// (10..13) to the same highlighted icon; states of 100 and above highlight
				// nothing.
				if (this.menuState < 100) {
					int commandIndex = this.menuState % 10;
					if (commandIndex <= 3) {
						this.commandSelectSprite.drawFrame(g, 34 + commandIndex
								* 50, 320 - barHeight + 5, commandIndex);
					}
				}

				// Submenus and message states hide the party status row, except the two
				// target-choice states 111 and 112, which need it.
				if (this.menuState > 10) {
					drawSlotInfo = false;
				}

				if (this.menuState == 111 || this.menuState == 112) {
					drawSlotInfo = true;
				}

				// Skill list. The highlight moves 26 pixels per row to follow menuCursor.
				if (this.menuState == 11) {
					drawPanel(g, 0, 320 - barHeight, 240, barHeight, 0x492B0C,
							0xF6AD02);
					fillRect(g, 5, 320 - barHeight + 5 + 26 * this.menuCursor,
							144, 26, 0xF6AD02);

					// Skill names come from strings 121 + j + 2 * skillSet, the same index used
					// for skillCost.
					for (int j = 0; j <= this.skillCount[this.activeSlot] - 1; j++) {
						this.language
								.drawText(
										g,
										this.language.strings[121
												+ j
												+ 2
												* this.skillSet[this.activeSlot]]
												+ "  -"
												+ this.skillCost[j + 2
														* this.skillSet[this.activeSlot]],
										10, 320 - barHeight + 5 + 26 * j, Graphics.TOP | Graphics.LEFT,
										0xFFFFFF);
					}
				}

				// Item list with the two counts; row 0 is the potion that restores HP in phase 5,
				// row 1 the item that restores power in phase 7.
				if (this.menuState == 12) {
					drawPanel(g, 0, 320 - barHeight, 240, barHeight, 0x492B0C,
							0xF6AD02);
					fillRect(g, 5, 320 - barHeight + 5 + 26 * this.menuCursor,
							120, 26, 0xF6AD02);
					this.language
							.drawText(g, this.language.strings[43]
									+ "  *" + this.potions, 10, 320 - barHeight + 5, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
					this.language
							.drawText(g, this.language.strings[36]
									+ "  *" + this.items, 10, 320 - barHeight + 5 + 26, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
				}

				// Shown after a skill was chosen whose cost is more than the member's current
				// power.
				if (this.menuState == 110) {
					drawPanel(g, 0, 320 - barHeight, 240, barHeight, 0x492B0C,
							0xF6AD02);
					this.language.drawTextByIdDefault(g, 120, 10, 320 - barHeight + 5, Graphics.TOP | Graphics.LEFT);
				}

				// Shown when the chosen potion (120) or item (121) count is zero.
				if (this.menuState == 120 || this.menuState == 121) {
					drawPanel(g, 0, 320 - barHeight, 240, barHeight, 0x492B0C,
							0xF6AD02);
					this.language.drawTextByIdDefault(g, 35, 10, 320 - barHeight + 5, Graphics.TOP | Graphics.LEFT);
				}

				if (this.menuState == 130 || this.menuState == 131) {
					drawPanel(g, 0, 320 - barHeight, 240, barHeight, 0x492B0C,
							0xF6AD02);
					// 130 shows string 129 and 131 shows string 130.
					this.language.drawTextByIdDefault(g,129 + this.menuState % 2, 10, 320 - barHeight + 5, Graphics.TOP | Graphics.LEFT);
				}
			}

			if (drawSlotInfo) {
				for (int j = 0; j <= this.activeCount - 1; j++) {
					// Worked example: HP 47 of 50 draws frames 4, 7, 10, 5, 0 at 5-pixel steps;
					// the power row below uses the same layout.
					if (this.slotStates[j] != 98) {
						this.game.slotSprite.drawFrame(g, startX + j
								* slotSpacing, 320 - rowY,
								8 + this.slotType[j]);
						this.barRedSprite.drawFrame(g, startX + j * slotSpacing
								+ 20, 320 - rowY, 0);
						this.barRedSprite.drawFrame(g, startX + j * slotSpacing
								+ 20, 320 - rowY + 10, 1);

						int hpTens = this.hitPoints[j] / 10;
						int hpOnes = this.hitPoints[j] % 10;
						int maxHpTens = this.maxHitPoints[j] / 10;
						int maxHpOnes = this.maxHitPoints[j] % 10;

						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8, 320 - rowY, hpTens);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 5, 320 - rowY, hpOnes);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 10, 320 - rowY, 10);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 15, 320 - rowY, maxHpTens);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 20, 320 - rowY, maxHpOnes);

						int powerTens = this.power[j] / 10;
						int powerOnes = this.power[j] % 10;
						int maxPowerTens = this.maxPower[j] / 10;
						int maxPowerOnes = this.maxPower[j] % 10;

						this.numberWhiteSprite
								.drawFrame(
										g,
										startX + j * slotSpacing + 20 + 8,
										320 - rowY + 10, powerTens);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 5, 320 - rowY + 10, powerOnes);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 10, 320 - rowY + 10, 10);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 15, 320 - rowY + 10, maxPowerTens);
						this.numberWhiteSprite.drawFrame(g, startX + j * slotSpacing
								+ 20 + 8 + 20, 320 - rowY + 10, maxPowerOnes);
					}
				}
			}
		}

		// update tests the parity of this counter, so animations advance only when paints happen.
		this.frameCounter++;
		this.painting = false;
	}

	private void drawFloorRow(Graphics g, int x, int y, int type) {
		// Nine tiles in a row: a left end (frame 0), seven middle tiles (frame 1) and a right end
		// (frame 2), each one frame width apart.
		this.floorSprites[type].drawFrame(g, x, y, 0);
		this.floorSprites[type].drawFrame(
				g,
				x + this.floorSprites[type].frameWidth,
				y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 2, y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 3, y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 4, y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 5, y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 6, y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 7, y, 1);
		this.floorSprites[type].drawFrame(g,
				x + this.floorSprites[type].frameWidth * 8, y, 2);
	}

	/**
	 * Resets the clip first, because effect drawing may have changed it.
	 */
	private void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(0, 0,
				240, 320);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	private void drawPanel(Graphics g, int x, int y, int w, int h,
			int fillColor, int outlineColor) {
		g.setClip(0, 0,
				240, 320);
		g.setColor(outlineColor);
		g.fillRect(x, y, w, h);
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	private void drawInfoBar(Graphics g, int start, int end) {
		// Draws text lines start through end inclusive, one line spacing apart, on a panel the
		// size of the bottom bar.
		int lines = end - start;
		drawPanel(
				g,
				0,
				261,
				240,
				59, 0x492B0C, 0xF6AD02);

		for (int i = 0; i <= lines; i++) {
			this.language.drawTextByIdDefault(g, start + i,
					240 - this.language.fontSize * 6 >> 1,
					261 + i * this.language.lineSpacing + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawStoryPage(Graphics g, int stageIndex) {
		// Shows a two-line page of this stage's text section, starting scrollOffset lines in and
		// clamped to the section's last line.
		int start = this.language.sectionStarts[stageIndex] + this.scrollOffset;
		int end = start + 2 - 1;
		if (end > this.language.sectionEnds[stageIndex]) {
			end = this.language.sectionEnds[stageIndex];
		}
		drawInfoBar(g, start, end);
	}

	public boolean update() {
		// Waits for an in-progress paint to finish before changing any state paint reads.
		while (this.painting) {
		}

		// Number keys 2, 8, 4, 6 and 5 act as up, down, left, right and confirm; hash has no digit
		// twin and acts as back.
		boolean up = this.language.upHeld | this.language.digitHeld[2];
		boolean down = this.language.downHeld | this.language.digitHeld[8];
		boolean left = this.language.leftHeld | this.language.digitHeld[4];
		boolean right = this.language.rightHeld | this.language.digitHeld[6];
		boolean star = this.language.starHeld | this.language.digitHeld[5];
		boolean hash = this.language.hashHeld;

		// -2 intro text, -1 command menu, 1..5 and 7 action steps, 6 battle over
		switch (this.phase) {
		case -2:
			// Both confirm and back turn the page; once scrollOffset passes the section length the
			// command menu opens.
			if (star || hash) {
				this.scrollOffset += 2;
				if (this.scrollOffset > this.language.sectionEnds[this.stageIndex]
						- this.language.sectionStarts[this.stageIndex]) {
					this.phase = -1;
				}
			}
			break;
		case -1:
			switch (this.menuState) {
			case 0:
			case 1:
			case 2:
			case 3:
				// The four top-level commands wrap left and right; confirm opens the matching
				// submenu by adding 10.
				if (left) {
					this.menuState--;
					if (this.menuState < 0) {
						this.menuState = 3;
					}
				} else if (right) {
					this.menuState++;
					if (this.menuState > 3) {
						this.menuState = 0;
					}
				} else if (star) {
					this.menuState += 10;
					this.menuCursor = 0;
				}
				break;
			case 10:
			case 112:
				// Moving up or down wraps around the enemy slots and then skips defeated ones in
				// the same direction.
				if (up) {
					this.selectedSlot--;
					if (this.selectedSlot < 0) {
						this.selectedSlot = this.slotTotal - 1;
					}
					this.selectedSlot = findNextLiveSlot(
							this.selectedSlot, this.slotTotal - 1, true);
				} else if (down) {
					this.selectedSlot++;
					if (this.selectedSlot >= this.slotTotal) {
						this.selectedSlot = 0;
					}
					this.selectedSlot = findNextLiveSlot(
							this.selectedSlot, this.slotTotal - 1, false);
				} else if (star) {
					// A plain attack clears powerCost and pendingEffect, so it costs no power,
					// adds nothing to attack and plays effect 0. For 112 both values were already
					// set in the skill list.
					if (this.menuState == 10) {
						this.powerCost = 0;
						this.pendingEffect = this.powerCost;
					}
					this.phase = 2;
					this.slotStates[this.activeSlot] = 1;
				} else if (hash) {
					if (this.menuState == 112) {
						this.menuState = 11;
					} else {
						this.menuState = 0;
					}
				}
				break;
			case 11:
				if (up) {
					this.menuCursor--;
					if (this.menuCursor < 0) {
						this.menuCursor = 0;
					}
				} else if (down) {
					this.menuCursor++;
					// The cursor clamps to the member's skill count, one or two rows.
					if (this.menuCursor > this.skillCount[this.activeSlot] - 1) {
						this.menuCursor = this.skillCount[this.activeSlot] - 1;
					}
				} else if (star) {
					// powerCost holds the skill's power cost. It is subtracted when the move lands
					// and is also added to attack in calcDamage.
					this.powerCost = this.skillCost[this.menuCursor + 2
							* this.skillSet[this.activeSlot]];
					// A skill costing more than current power only opens the message state 110;
					// nothing is spent.
					if (this.powerCost > this.power[this.activeSlot]) {
						this.menuState = 110;
					} else if (this.menuCursor == 0
							&& this.skillSet[this.activeSlot] == 0) {
						this.menuState = 111;
						this.targetMenuOpen = true;
						this.targetIndex = 0;
						this.targetIndex = findNextAliveHp(
								this.targetIndex, this.activeCount);
					} else {
						this.pendingEffect = this.skillEffect[this.menuCursor + 2
								* this.skillSet[this.activeSlot]];
						this.menuState = 112;
						this.slotStates[this.activeSlot] = 1;
					}
				} else if (hash) {
					this.menuState = 1;
				}
				break;
			case 12:
				if (up) {
					this.menuCursor--;
					if (this.menuCursor < 0) {
						this.menuCursor = 0;
					}
				} else if (down) {
					this.menuCursor++;
					if (this.menuCursor > 1) {
						this.menuCursor = 1;
					}
				} else if (star) {
					if (this.menuCursor == 0) {
						// Confirming with a count of zero only opens a message; otherwise one is
						// used and the effect plays on the active member.
						if (this.potions <= 0) {
							this.menuState = 120;
						} else {
							this.potions--;
							this.phase = 5;
							this.slotStates[this.activeSlot] = 3;
							startEffect(
									this.protagonistX[this.activeSlot],
									this.protagonistY[this.activeSlot], 2);
						}
					} else if (this.menuCursor == 1) {
						if (this.items <= 0) {
							this.menuState = 121;
						} else {
							this.items--;
							this.phase = 7;
							this.slotStates[this.activeSlot] = 3;
							startEffect(
									this.protagonistX[this.activeSlot],
									this.protagonistY[this.activeSlot], 2);
						}
					}
				} else if (hash) {
					this.menuState = 2;
				}
				break;
			case 13:
				if (this.canAct) {
					// With canAct true, the last digit of the clock picks 130 or 131 with even
					// odds.
					if (System.currentTimeMillis() % 10L >= 5L) {
						this.menuState = 130;
					} else {
						this.menuState = 131;
					}
				} else {
					this.menuState = 131;
				}
				break;
			case 110:
				if (star || hash) {
					this.menuState = 11;
				}
				break;
			case 111:
				// Same wrap-and-skip as the enemy choice, but over living party members.
				if (up) {
					this.targetIndex--;
					if (this.targetIndex < 0) {
						this.targetIndex = this.activeCount - 1;
					}
					this.targetIndex = findNextAliveCursor(
							this.targetIndex, this.activeCount - 1, true);
				} else if (down) {
					this.targetIndex++;
					if (this.targetIndex >= this.activeCount) {
						this.targetIndex = 0;
					}
					this.targetIndex = findNextAliveCursor(
							this.targetIndex, this.activeCount - 1, false);
				} else if (star) {
					this.phase = 4;
					this.slotStates[this.activeSlot] = 1;
				} else if (hash) {
					this.menuState = 11;
					this.targetMenuOpen = false;
				}
				break;
			case 120:
			case 121:
				if (star || hash) {
					this.menuState = 12;
				}
				break;
			case 130:
				// Confirming 130 ends the battle at once. This return skips the key clearing at
				// the end of update.
				if (star || hash) {
					this.finished = true;
					return true;
				}
				break;
			case 131:
				// Confirming 131 passes the turn: both sides return to idle and the same hand-off
				// rule as after an action decides who moves next.
				if (star || hash) {
					this.slotStates[this.activeSlot] = 0;
					this.slotPhase[this.selectedSlot] = 0;
					int aliveHp = countAliveHp(3);
					int aliveSlots = countAliveSlots(3);
					// Hand-off rule: another party turn follows only if the party outnumbers the
					// living enemies and more members are alive at indices 0..activeSlot than
					// there are enemies. Worked example with three members against one enemy:
					// member 0 acts, then the enemy (1 > 1 fails), then member 1 (2 > 1) and
					// member 2 (3 > 1), then member 0 again. With equal numbers, the sides simply
					// alternate.
					if (aliveHp > aliveSlots
							&& countAliveHp(this.activeSlot + 1) > aliveSlots
							&& countAliveHp(this.activeSlot + 1) <= aliveHp) {
						this.phase = -1;
						this.menuState = 0;
						advanceActiveSlot();
					} else {
						this.phase = 1;
						advanceRound();
					}
				}
				break;
			}
			break;
		case 1:
			// Starts an enemy turn: the acting enemy begins stepping forward and a target comes
			// from the clock modulo activeCount, moved on to the next living member if needed.
			this.phase = 3;
			this.slotPhase[this.actingSlot] = 1;
			this.targetSlot = (int) (System.currentTimeMillis() % this.activeCount);
			this.targetSlot = findNextAliveStat(
					this.targetSlot, this.activeCount);
			break;
		case 2:
			// Party attack, part one: walk left to minX, wind up until protagonistFrame passes
			// waitFrames[0], then spend powerCost, start the chosen effect on the enemy and walk
			// home. The target's states below run in the same tick.
			switch (this.slotStates[this.activeSlot]) {
			case 1:
				this.protagonistX[this.activeSlot] -= this.moveSpeed;
				if (this.protagonistX[this.activeSlot] <= this.minX[this.activeSlot]) {
					this.slotStates[this.activeSlot] = 2;
					this.protagonistFrame = 0;
				}
				break;
			case 2:
				// Wind-up steps only on odd frameCounter values, so the 0 to 3 count takes several
				// paints.
				if (this.frameCounter % 2 == 1) {
					this.protagonistFrame++;
					if (this.protagonistFrame > this.waitFrames[0]) {
						this.slotStates[this.activeSlot] = 3;
						this.slotPhase[this.selectedSlot] = 4;
						this.power[this.activeSlot] -= this.powerCost;
						startEffect(this.slotX[this.selectedSlot],
								this.slotY[this.selectedSlot],
								this.pendingEffect);
					}
				}
				break;
			case 3:
				this.protagonistX[this.activeSlot] += this.moveSpeed;
				if (this.protagonistX[this.activeSlot] >= this.homeX[this.activeSlot]) {
					this.protagonistX[this.activeSlot] = this.homeX[this.activeSlot];
					this.slotStates[this.activeSlot] = 0;
				}
				break;
			}

			// Party attack, part two, on the target enemy: play the effect until Animation clears
			// visible, shake, then float the damage number for 15 ticks and subtract it.
			switch (this.slotPhase[this.selectedSlot]) {
			case 4:
				// Skips the tick in which startEffect ran, so frame 0 is shown before nextFrame.
				if (!this.effectBusy) {
					if (this.frameCounter % 2 == 1) {
						this.effect.nextFrame();
					}
					if (!this.effect.visible) {
						this.effectVisible = false;
						this.slotPhase[this.selectedSlot] = 5;
					}
				}
				this.effectBusy = false;
				break;
			case 5:
				// shake the hit enemy before showing the damage
				switch (this.stepIndex) {
				case 0:
					this.slotX[this.selectedSlot] = this.stepBase;
					break;
				case 1:
					this.slotX[this.selectedSlot] = this.stepBase - 1;
					break;
				case 2:
					this.slotX[this.selectedSlot] = this.stepBase + 2;
					break;
				case 3:
					this.slotX[this.selectedSlot] = this.stepBase - 3;
					break;
				case 4:
					this.stepBase = this.slotX[this.selectedSlot];
					this.slotX[this.selectedSlot] = this.stepBase + 4;
					break;
				case 5:
					this.slotX[this.selectedSlot] = this.stepBase - 5;
					break;
				case 6:
					this.stepBase = this.slotX[this.selectedSlot];
					this.slotX[this.selectedSlot] = this.stepBase + 6;
					break;
				}
				this.stepIndex--;
				if (this.stepIndex < 0) {
					this.stepIndex = 4;
					this.slotPhase[this.selectedSlot] = 6;
					// Damage is attack plus powerCost minus the enemy's armor. Worked example:
					// attack 12 with a cost-5 skill against armor 10 gives 7.
					setNumberDisplay(
							this.slotX[this.selectedSlot],
							this.slotY[this.selectedSlot],
							calcDamage(
									this.attackBase[this.activeSlot]
											+ this.powerCost,
									this.slotArmor[this.selectedSlot]),
							false, false);
					this.numberColor = 0;
					this.numberVisible = true;
				}
				break;
			case 6:
				this.animTimer++;
				this.numberY--;
				if (this.animTimer == 15) {
					this.animTimer = 0;
					this.numberVisible = false;
					this.slotHealth[this.selectedSlot] = adjustStatValue(
							this.slotHealth[this.selectedSlot],
							this.resultValue, false);
					// Slots past slotTotal were zeroed in startBattle, so this also holds when
					// fewer than three enemies were present.
					if (this.slotHealth[0] <= 0 && this.slotHealth[1] <= 0
							&& this.slotHealth[2] <= 0) {
						this.phase = 6;
					} else {
						this.slotStates[this.activeSlot] = 0;
						this.slotPhase[this.selectedSlot] = 0;
						// A defeated enemy is marked 98 and the enemy choice moves to the first
						// one still alive, so the next attack never targets a dead slot.
						if (this.slotHealth[this.selectedSlot] <= 0) {
							this.slotPhase[this.selectedSlot] = 98;
							this.selectedSlot = 0;
							this.selectedSlot = findNextLiveSlot(
									this.selectedSlot,
									this.slotTotal - 1, false);
						}
						int aliveHp = countAliveHp(3);
						int aliveSlots = countAliveSlots(3);
						if (aliveHp > aliveSlots
								&& countAliveHp(this.activeSlot + 1) > aliveSlots
								&& countAliveHp(this.activeSlot + 1) <= aliveHp) {
							this.phase = -1;
							this.menuState = 0;
							advanceActiveSlot();
						} else {
							this.phase = 1;
							advanceRound();
						}
					}
				}
				break;
			}

			break;
		case 3:
			// Enemy attack: step right to slotLimitX, charge until chargeCounter passes
			// chargeFrames[0], then start an effect on the target and walk home. The target's
			// states below run alongside.
			switch (this.slotPhase[this.actingSlot]) {
			case 1:
				this.slotX[this.actingSlot] += this.moveSpeed;
				if (this.slotX[this.actingSlot] >= this.slotLimitX[this.actingSlot]) {
					this.slotPhase[this.actingSlot] = 2;
					this.chargeCounter = 0;
				}
				break;
			case 2:
				if (this.frameCounter % 2 == 1) {
					this.chargeCounter++;
					if (this.chargeCounter > this.chargeFrames[0]) {
						this.slotPhase[this.actingSlot] = 3;
						this.slotStates[this.targetSlot] = 4;
						// The clock picks column 0, 1 or 2, which sets both the effect played and
						// the damage used. Worked example: enemyIndex 16 with column 1 plays
						// effect 10 and deals 11 before defense.
						this.effectIndex = (int) (System.currentTimeMillis() % 3L);
						startEffect(
								this.protagonistX[this.targetSlot],
								this.protagonistY[this.targetSlot],
								this.effectTable[this.enemyIndex][this.effectIndex]);
					}
				}
				break;
			case 3:
				this.slotX[this.actingSlot] -= this.moveSpeed;
				if (this.slotX[this.actingSlot] <= this.slotHomeX[this.actingSlot]) {
					this.slotX[this.actingSlot] = this.slotHomeX[this.actingSlot];
					this.slotPhase[this.actingSlot] = 0;
				}
				break;
			}

			switch (this.slotStates[this.targetSlot]) {
			case 4:
				if (!this.effectBusy) {
					if (this.frameCounter % 2 == 1) {
						this.effect.nextFrame();
					}
					if (!this.effect.visible) {
						this.effectVisible = false;
						this.slotStates[this.targetSlot] = 5;
					}
				}
				this.effectBusy = false;
				break;
			case 5:
				// Same shake sequence as for enemies, applied to the target member's x.
				switch (this.stepIndex) {
				case 0:
					this.protagonistX[this.targetSlot] = this.stepBase;
					break;
				case 1:
					this.protagonistX[this.targetSlot] = this.stepBase - 1;
					break;
				case 2:
					this.protagonistX[this.targetSlot] = this.stepBase + 2;
					break;
				case 3:
					this.protagonistX[this.targetSlot] = this.stepBase - 3;
					break;
				case 4:
					this.stepBase = this.protagonistX[this.targetSlot];
					this.protagonistX[this.targetSlot] = this.stepBase + 4;
					break;
				case 5:
					this.protagonistX[this.targetSlot] = this.stepBase - 5;
					break;
				case 6:
					this.stepBase = this.protagonistX[this.targetSlot];
					this.protagonistX[this.targetSlot] = this.stepBase + 6;
					break;
				}
				this.stepIndex--;
				if (this.stepIndex < 0) {
					this.stepIndex = 4;
					this.slotStates[this.targetSlot] = 6;
					setNumberDisplay(
							this.protagonistX[this.targetSlot],
							this.protagonistY[this.targetSlot],
							calcDamage(
									this.damageTable[this.enemyIndex][this.effectIndex],
									this.defenseBase[this.targetSlot]),
							false, true);
					this.numberColor = 0;
					this.numberVisible = true;
				}
				break;
			case 6:
				this.animTimer++;
				this.numberY--;
				if (this.animTimer == 15) {
					this.animTimer = 0;
					this.numberVisible = false;
					this.hitPoints[this.targetSlot] = adjustStatValue(
							this.hitPoints[this.targetSlot],
							this.resultValue, false);
					// Inactive party slots were zeroed in startBattle, so this also holds for a
					// party of fewer than three.
					if (this.hitPoints[0] <= 0 && this.hitPoints[1] <= 0
							&& this.hitPoints[2] <= 0) {
						this.phase = 6;
					} else {
						this.slotStates[this.targetSlot] = 0;
						this.slotPhase[this.actingSlot] = 0;
						if (this.hitPoints[this.targetSlot] <= 0) {
							// A downed member becomes 98, which hides its status row and keeps it
							// out of every alive search.
							this.slotStates[this.targetSlot] = 98;
						}
						int aliveHp = countAliveHp(3);
						int aliveSlots = countAliveSlots(3);
						// Enemy-side hand-off rule. With three enemies against one member, enemy 0
						// sees 1 >= 1 and 1 < 3 and passes to enemy 1, which passes to enemy 2; at
						// enemy 2 the count 3 is not below 3, so the party moves. Otherwise the
						// party moves next.
						if (aliveSlots > aliveHp
								&& countAliveSlots(this.actingSlot + 1) >= aliveHp
								&& countAliveSlots(this.actingSlot + 1) < aliveSlots) {
							this.phase = 1;
							advanceRound();
						} else {
							this.phase = -1;
							this.menuState = 0;
							advanceActiveSlot();
						}
					}
				}
				break;
			}

			break;
		case 4:
			// Party-targeted skill: walk out, then play effect 2 on the chosen member while the
			// wind-up runs. When the effect ends, spend power, show the amount restored, and walk
			// home while the number rises.
			switch (this.slotStates[this.activeSlot]) {
			case 1:
				this.protagonistX[this.activeSlot] -= this.moveSpeed;
				if (this.protagonistX[this.activeSlot] <= this.minX[this.activeSlot]) {
					this.slotStates[this.activeSlot] = 2;
					startEffect(this.protagonistX[this.targetIndex],
							this.protagonistY[this.targetIndex], 2);
					this.protagonistFrame = 0;
				}
				break;
			case 2:
				// Once the wind-up is past its last step, -2 stops the counter, so the effect can
				// take longer than the wind-up.
				if (this.protagonistFrame != -2) {
					if (this.frameCounter % 2 == 1) {
						this.protagonistFrame++;
						if (this.protagonistFrame > this.waitFrames[0]) {
							this.protagonistFrame = -2;
						}
					}
				}

				if (!this.effectBusy) {
					if (this.frameCounter % 2 == 1) {
						this.effect.nextFrame();
					}
					if (!this.effect.visible) {
						this.effectVisible = false;
						this.slotStates[this.activeSlot] = 3;
						this.power[this.activeSlot] -= this.powerCost;
						// Amount restored is attack plus powerCost, capped at what is missing.
						// Worked example: HP 30 of 50 with attack 8 and cost 5 gives min(13, 20) =
						// 13.
						setNumberDisplay(
								this.protagonistX[this.targetIndex],
								this.protagonistY[this.targetIndex],
								calcRecovery(
										this.hitPoints[this.targetIndex],
										this.maxHitPoints[this.targetIndex],
										this.attackBase[this.activeSlot]
												+ this.powerCost),
								true, false);
						this.numberColor = 0;
						this.numberVisible = true;
					}
				}
				this.effectBusy = false;
				break;
			case 3:
				this.protagonistX[this.activeSlot] += this.moveSpeed;
				if (this.protagonistX[this.activeSlot] >= this.homeX[this.activeSlot]) {
					// The walk home and the rising number share these ticks; the turn ends after
					// 15 ticks even if the walk has not reached home.
					this.protagonistX[this.activeSlot] = this.homeX[this.activeSlot];
				}
				this.animTimer++;
				this.numberY--;
				if (this.animTimer >= 15) {
					this.slotStates[this.activeSlot] = 0;
					this.animTimer = 0;
					this.numberVisible = false;
					this.hitPoints[this.targetIndex] = adjustStatValue(
							this.hitPoints[this.targetIndex],
							this.resultValue, true);
					this.targetMenuOpen = false;
					int aliveHp = countAliveHp(3);
					int aliveSlots = countAliveSlots(3);
					if (aliveHp > aliveSlots
							&& countAliveHp(this.activeSlot + 1) > aliveSlots
							&& countAliveHp(this.activeSlot + 1) <= aliveHp) {
						this.phase = -1;
						this.menuState = 0;
						advanceActiveSlot();
					} else {
						this.phase = 1;
						advanceRound();
					}
				}
				break;
			}

			break;
		case 5:
			// Potion: the effect plays on the user, then up to 20 HP is restored, capped at the
			// maximum.
			switch (this.slotStates[this.activeSlot]) {
			case 3:
				if (!this.effectBusy) {
					if (this.frameCounter % 2 == 1) {
						this.effect.nextFrame();
					}
					if (!this.effect.visible) {
						this.effectVisible = false;
						this.slotStates[this.activeSlot] = 4;
						setNumberDisplay(
								this.protagonistX[this.activeSlot],
								this.protagonistY[this.activeSlot],
								calcRecovery(
										this.hitPoints[this.activeSlot],
										this.maxHitPoints[this.activeSlot],
										20), true, false);
						this.numberColor = 0;
						this.numberVisible = true;
					}
				}
				this.effectBusy = false;
				break;
			case 4:
				this.animTimer++;
				this.numberY--;
				if (this.animTimer >= 15) {
					this.animTimer = 0;
					this.numberVisible = false;
					this.hitPoints[this.activeSlot] = adjustStatValue(
							this.hitPoints[this.activeSlot],
							this.resultValue, true);
					this.slotStates[this.activeSlot] = 0;
					int aliveHp = countAliveHp(3);
					int aliveSlots = countAliveSlots(3);
					if (aliveHp > aliveSlots
							&& countAliveHp(this.activeSlot + 1) > aliveSlots
							&& countAliveHp(this.activeSlot + 1) <= aliveHp) {
						this.phase = -1;
						this.menuState = 0;
						advanceActiveSlot();
					} else {
						this.phase = 1;
						advanceRound();
					}
				}
				break;
			}
			break;
		case 6:
			// Battle over: keeps returning true without clearing keys until the caller stops
			// calling.
			return true;
		case 7:
			// Power item: same flow as the potion, but it restores up to 20 power and shows the
			// number with numberSprites[1].
			switch (this.slotStates[this.activeSlot]) {
			case 3:
				if (!this.effectBusy) {
					if (this.frameCounter % 2 == 1) {
						this.effect.nextFrame();
					}
					if (!this.effect.visible) {
						this.effectVisible = false;
						this.slotStates[this.activeSlot] = 4;
						setNumberDisplay(
								this.protagonistX[this.activeSlot],
								this.protagonistY[this.activeSlot],
								calcRecovery(
										this.power[this.activeSlot],
										this.maxPower[this.activeSlot],
										20), true, false);
						this.numberColor = 1;
						this.numberVisible = true;
					}
				}
				this.effectBusy = false;
				break;
			case 4:
				this.animTimer++;
				this.numberY--;
				if (this.animTimer >= 15) {
					this.animTimer = 0;
					this.numberVisible = false;
					this.power[this.activeSlot] = adjustPowerValue(
							this.power[this.activeSlot],
							this.resultValue, true);
					this.slotStates[this.activeSlot] = 0;
					int aliveHp = countAliveHp(3);
					int aliveSlots = countAliveSlots(3);
					if (aliveHp > aliveSlots
							&& countAliveHp(this.activeSlot + 1) > aliveSlots
							&& countAliveHp(this.activeSlot + 1) <= aliveHp) {
						this.phase = -1;
						this.menuState = 0;
						advanceActiveSlot();
					} else {
						this.phase = 1;
						advanceRound();
					}
				}
				break;
			}
			break;
		}

		// Unless an exit is requested while 0 is held, every held flag is cleared so a key press
		// acts on only one update. With exit requested and 0 held, only 0 is cleared and update
		// returns true.
		if (!this.game.exitRequested || !this.language.digitHeld[0]) {
			this.language.digitHeld[8] = this.language.downHeld = this.language.digitHeld[2] = this.language.upHeld = this.language.digitHeld[6] = this.language.rightHeld = this.language.digitHeld[4] = this.language.leftHeld = this.language.digitHeld[5] = this.language.starHeld = this.language.hashHeld = false;
			return false;
		}
		this.language.digitHeld[0] = false;
		return true;
	}

	/**
	 * Counts living party members among indices 0..slotCount-1. The hand-off rules pass activeSlot
	 * + 1 to count those at or before the active one.
	 */
	private int countAliveHp(int slotCount) {
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			if (this.hitPoints[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Same count over enemy HP for indices 0..slotCount-1.
	 */
	private int countAliveSlots(int slotCount) {
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			if (this.slotHealth[i] > 0) {
				count++;
			}
		}
		return count;
	}

	private int calcDamage(int base, int armor) {
		int result = base - armor;
		// When armor meets or beats the attack, damage is 0 or 1 from the clock's low bit, so a
		// hit can still chip.
		if (result <= 0) {
			result = (int) (System.currentTimeMillis() & 1L);
		}
		return result;
	}

	private int calcRecovery(int current, int max, int amount) {
		return capRecovery(current, max, amount);
	}

	// amount restored, limited to what is missing from the maximum
	private int capRecovery(int current, int max, int amount) {
		// Worked example: HP 45 of 50 with an amount of 20 restores 5.
		int result = max - current;
		if (amount < result) {
			result = amount;
		}
		return result;
	}

	private int adjustStatValue(int current, int delta, boolean add) {
		return addOrSubtract(current, delta, add);
	}

	private int adjustPowerValue(int current, int delta, boolean add) {
		return addOrSubtract(current, delta, add);
	}

	private void setNumberDisplay(int x, int y, int value, boolean positive,
			boolean enemyTurn) {
		// The number rises from this point; the update states that show it lower numberY by one
		// each tick.
		this.numberX = x;
		this.numberY = y;
		this.resultValue = value;
		this.resultPositive = positive;
	}

	private int addOrSubtract(int value, int delta, boolean add) {
		int result;
		if (add) {
			result = value + delta;
		} else {
			result = value - delta;
		}
		return result;
	}

	private void advanceActiveSlot() {
		// Moves to the next packed member, wrapping to 0, then skips downed members. At least one
		// member must be alive or the search never ends.
		this.activeSlot++;
		if (this.activeSlot >= this.activeCount) {
			this.activeSlot = 0;
		}
		this.activeSlot = findNextAliveHp(this.activeSlot, this.activeCount);
	}

	private void advanceRound() {
		// actingSlot starts at 0, so the first enemy turn uses it as-is instead of advancing to 1.
		if (this.firstRound) {
			this.actingSlot = 0;
			this.firstRound = false;
		} else {
			this.actingSlot++;
		}
		if (this.actingSlot >= this.slotTotal) {
			this.actingSlot = 0;
		}
		this.actingSlot = findNextActiveSlot(this.actingSlot, this.slotTotal);
	}

	/**
	 * Searches forward with wrap-around for an enemy with HP above 0. It recurses once per dead
	 * slot it skips, so at least one enemy must be alive.
	 */
	private int findNextActiveSlot(int current, int total) {
		if (this.slotHealth[current] <= 0) {
			current++;
			if (current >= total) {
				current = 0;
			}
			current = findNextActiveSlot(current, total);
		}
		return current;
	}

	/**
	 * Searches forward with wrap-around over party HP; phase 1 uses it to move a clock-picked
	 * target off a downed member.
	 */
	private int findNextAliveStat(int current, int total) {
		if (this.hitPoints[current] <= 0) {
			current++;
			if (current >= total) {
				current = 0;
			}
			current = findNextAliveStat(current, total);
		}
		return current;
	}

	/**
	 * Same forward search over party HP, used for the active member and the first heal target.
	 */
	private int findNextAliveHp(int current, int total) {
		if (this.hitPoints[current] <= 0) {
			current++;
			if (current >= total) {
				current = 0;
			}
			current = findNextAliveHp(current, total);
		}
		return current;
	}

	/**
	 * forward true steps to lower indices, matching the up key, and wraps from 0 to max; false
	 * steps upward and wraps to 0. It recurses until it finds a living member.
	 */
	private int findNextAliveCursor(int current, int max, boolean forward) {
		if (this.hitPoints[current] <= 0) {
			if (forward) {
				current--;
				if (current < 0) {
					current = max;
				}
			} else {
				current++;
				if (current > max) {
					current = 0;
				}
			}
			current = findNextAliveCursor(current, max, forward);
		}
		return current;
	}

	/**
	 * Same search over enemy HP. Worked example with three enemies and enemy 1 down: pressing up
	 * from 2 gives 1, which is skipped, so the choice lands on 0.
	 */
	private int findNextLiveSlot(int current, int max, boolean forward) {
		if (this.slotHealth[current] <= 0) {
			if (forward) {
				current--;
				if (current < 0) {
					current = max;
				}
			} else {
				current++;
				if (current > max) {
					current = 0;
				}
			}
			current = findNextLiveSlot(current, max, forward);
		}
		return current;
	}

	private void startEffect(int x, int y, int id) {
		// Restarts the shared effect at frame 0 at the given point with sequence id. effectBusy
		// holds the first frame for one tick, and effectVisible lets paint draw the effect.
		this.effect.visible = true;
		this.effect.setOriginX(x);
		this.effect.setOriginY(y);
		this.effect.setSequence(id);
		this.effect.frameIndex = 0;
		this.effectBusy = true;
		this.effectVisible = true;
	}
}

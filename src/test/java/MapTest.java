/*
 * Checks level 1 loading, the hero walking with the view following him up to the map edges, and
 * what TileScroller reads from a map file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest
{
	@Test
	public void newGameLoadsLevelOneAndTheHeroWalksWithTheViewUpToTheMapEdges()
	{
		Phone.toTitle();
		BattleGame play = Phone.play();
		assertEquals(100, Phone.get(Phone.screen, "loadingProgress"));
		TileScroller scene = (TileScroller) Phone.get(Phone.screen, "scene");
		assertEquals(1, scene.currentLevel);

		// row 0 holds no enemy: up to it, then along it to the right edge
		Phone.hold(Phone.UP, "the top edge", () -> play.heroY == 0);
		Phone.hold(Phone.RIGHT, "the view to scroll", () -> scene.startCol > 0);
		// 29 * 16 is the last of 30 columns, because walk caps heroX at (mapWidth - 1) * tileSize.
		Phone.hold(Phone.RIGHT, "the right edge", () -> play.heroX == 29 * 16);
		// The extra wait shows that holding further against the edge moves neither the hero nor
		// the view.
		Phone.sleep(200);
		assertEquals(29 * 16, play.heroX);
		assertEquals(30 - 16, scene.startCol);
		assertEquals(15, scene.pixelOffsetX);
		assertEquals(0, scene.startRow);

		Phone.hold(Phone.DOWN, "the bottom edge", () -> play.heroY == 39 * 16);
		assertEquals(40 - 21, scene.startRow);
		assertEquals(15, scene.pixelOffsetY);
		assertTrue(!play.battleStarted);
	}

	@Test
	public void theMapFileGivesItsSizeTilesAndObjects()
	{
		Phone.boot();
		// Tiles are 16 pixels on the 240x320 screen.
		TileScroller scene = new TileScroller(240, 320, 16, Phone.screen);
		scene.loadLevel(2);
		assertEquals(30, scene.mapWidth);
		assertEquals(40, scene.mapHeight);
		assertEquals(1, scene.tileMap[0][0]);
		assertEquals(1, scene.tileMap[29][39]);
		assertEquals(0, scene.tileMap[1][1]);
		assertEquals(11, scene.objectCount);
		// Each object is three ints, column, row and type. The 11 types here run from 11 to 21 in
		// order.
		for (int i = 0;  i < 11;  i++)
			assertEquals(11 + i, scene.objects[i * 3 + 2]);
		// Object 0 sits at column 5 on row 2, the hero's start row, three columns right of start
		// column 2.
		assertEquals(5, scene.objects[0]);
		assertEquals(2, scene.objects[1]);

		// scrolling up or left from the map's top left corner stays there
		scene.loadTileset(2);
		scene.setPosition(0, 0);
		scene.scrollUp(5);
		scene.scrollLeft(5);
		assertEquals(0, scene.startRow);
		assertEquals(0, scene.pixelOffsetY);
		assertEquals(0, scene.startCol);
		assertEquals(0, scene.pixelOffsetX);
	}
}

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller
{
    private Graphics bufferGraphics;

    private Image buffer,
    tileImages[] = new Image[ 4 ];

    private InputStream mapStream;

    public int worldWidth, worldHeight;

    private int paddedWidth, paddedHeight,
    bufferTilesX, bufferTilesY;

    public int tileSize;

    public short[][] tileMap;
  
    public int targetCol,
		targetRow;
	
    public short[] objects = new short[540]; //x,y, type

	public int startCol, startRow, tilesPerRow, tileRowCount,
    currentLevel, readPosition, mapWidth, mapHeight;

	private int currentTileset, bytesRead;

    private byte[] readBuffer = new byte[1024];
	private static final int BUFFER_SIZE = 1024;

	public int objectCount;
  
	
    int viewHeight, viewWidth, //size of the shown window
	pixelOffsetX, //"X" offset on masked window in pixels
	pixelOffsetY; //"Y" offset on masked window in pixels

	
    public TileScroller( int width, int height, int tileSize, IntroCanvas canvas )
    {
		viewWidth = width;
		viewHeight = height;
		tilesPerRow = 1;
		tileRowCount = 1;
		
		this.tileSize = tileSize;
	
		// Rounds the view up to whole tiles and adds one spare tile so a partly scrolled edge is
		// still covered. With width 240 and tileSize 16: (239/16)+2 = 16 tiles, 256 pixels.
		paddedWidth = (width-1)/tileSize + 2;
		paddedWidth *= tileSize;
	
		paddedHeight = (height-1)/tileSize + 2;
		paddedHeight *= tileSize;
	
		bufferTilesX = paddedWidth / tileSize;
		bufferTilesY = paddedHeight / tileSize;
		
		worldWidth = paddedWidth;
		worldHeight = paddedHeight;
		
		try
		{
			//create an off-screen buffer onto which we paint the
			//tiles, used to double-buffer display for performance
			buffer = Image.createImage( paddedWidth, paddedHeight );
		}
		catch ( Exception e )
		{
			System.out.println("Scroller Constructor Exception: "+e);
		}
	
		bufferGraphics = buffer.getGraphics( );

		tileMap = new short[100][100];
    }
  
	
    void loadTileset( int tileset )
    {
		// Skips reloading when the wanted tileset is already current.
		if (currentTileset == tileset)
			return;
		currentTileset = tileset;
		
		if (tileImages[currentTileset] != null)
			return;
			
		//first clear existing tilesets so there is enough memory for the new one
		for (int i = 0;  i < tileImages.length;  i++)
		{
			tileImages[i] = null;
			System.gc();
		}

		try
		{
			tileImages[currentTileset] =
			Image.createImage( "/tileset" + currentTileset + ".png" );
		}
		catch(Exception e)
		{
			System.out.println("LoadTiles Exception: "+e);
		}

		// Tile counts per row and column of the tileset image; drawTile turns a tile number into a
		// position with them.
		tilesPerRow = (tileImages[ currentTileset ].getWidth()) / tileSize;
		tileRowCount = (tileImages[ currentTileset ].getHeight()) / tileSize;
    }
     

	void loadLevel( int level )
	{
		// A repeated level number keeps the current map and objects without reading the file
		// again.
		if ( currentLevel == level )
			//this level is already loaded so exit
			return;

		currentLevel = level;
		
		mapStream = getClass().getResourceAsStream("/level/" + currentLevel + ".map");
		
		if (mapStream == null)
		{
			System.out.println("Could not find map /level/" + currentLevel + ".map    !!!!!!" );
		}
		
		resetReadPosition( );
		// The header holds width and height as two bytes each; only the first byte of each is
		// used, so maps are at most 255 tiles per side and must also fit the 100x100 tileMap.
		mapWidth = readByte();
		readByte();
		mapHeight = readByte();
		readByte();
		int j;
	
		short count;
		
		byte bb1, bb2;
		
		for (j = 0;  j < mapHeight;  j++)
		{
			for (int k = 0;  k < mapWidth;  k++)
			{
				//get the next tile in the map
				bb1 = readByte();
				// Each tile is one byte read as 0 to 255; tileMap is indexed [column][row].
				tileMap[k][j] = combineBytes(bb1, (byte)0);
			  }
		  }

		//object count, high byte first
		bb2 = readByte();
		bb1 = readByte();
		
				// The count is stored high byte first, so the second byte read is the low one.
				count = combineBytes(bb1, bb2);
		
		objectCount = 0;
		
		// Each object is three bytes: x, y and type. The objects array holds 540 entries, so at
		// most 180 objects fit.
		for (j = 0;  j < count;  j++)
		{
			bb1 = readByte();
			objects[objectCount++] = combineBytes(bb1, (byte)0);
			
			bb1 = readByte();
			objects[objectCount++] = combineBytes(bb1, (byte)0);

			bb1 = readByte();
			int type = combineBytes(bb1, (byte)0);
			
			if (type < 0)
				type = 256 + type;
			
			objects[objectCount++] = (short)type;
		}
		
		// objectCount counted array entries; dividing by three gives objects, e.g. 60 entries give
		// 20 objects.
		objectCount /= 3; //we counted each entry, but each object takes three

		try
		{
			mapStream.close();
		}
		catch ( Exception e )
		{
			//close errors are ignored
		}
	}


    void resetReadPosition( )
    {
		//call this before starting reading the next stream
		readPosition = -1;
    }
  
  
    /**
     * Reads through a 1024-byte buffer, refilling when it is empty or has not been filled yet
     * since resetReadPosition.
     */
    byte readByte( )
    {
		if ( readPosition == -1  ||
		readPosition == bytesRead )
			fillReadBuffer( );
	
		return readBuffer[ readPosition++ ];
	}
  
  
	private void fillReadBuffer( )
	{
		try
		{
			bytesRead = mapStream.read( readBuffer, 0, BUFFER_SIZE );
		}
		catch ( Exception e )
		{
			//read errors are ignored
		}
	
		readPosition = 0;
	}

	  
    /**
     * Builds an unsigned value from b1 as the low byte and b2 as the high byte. For b1 = -1 and b2
     * = 1: 255 + 256 = 511.
     */
    short combineBytes( byte b1, byte b2 )
    {
		int s1 = 0, s2 = 0;
		
		if (b1 < 0)
			s1 = 256 + b1;
		else
			s1 = b1;
		
		s2 = (b2 << 8);
	
		return (short)(s1 + s2);
    }


    public void render( Graphics g, int x, int y )
    {
		//clip the graphics object to the shown window
		g.setClip(x, y, viewWidth, viewHeight);
		
		//first we need to determine the "X" offset in the offscreen buffer
		//that we will start drawing from
		int drawOffsetX = x + ( -( startCol % bufferTilesX ) * tileSize -
		pixelOffsetX );
		
		//next we need to determine the "Y" offset in the offscreen buffer
		int drawOffsetY = y + ( -( startRow % bufferTilesY ) * tileSize -
		pixelOffsetY );
		
		//the buffer wraps around, so it is drawn four times in a 2x2
		//pattern to cover the shown window
		g.drawImage( buffer, drawOffsetX, drawOffsetY, 0 );

		// The buffer is a ring of tiles, so the same image placed four times in a 2x2 grid covers
		// any view position.
		drawOffsetX = drawOffsetX + paddedWidth;

		g.drawImage( buffer, drawOffsetX, drawOffsetY, 0 );
		
		drawOffsetY = drawOffsetY + paddedHeight;

		g.drawImage( buffer, drawOffsetX, drawOffsetY, 0 );

		//going backwards along x-axis
		drawOffsetX  = drawOffsetX - paddedWidth;
		
		g.drawImage( buffer, drawOffsetX, drawOffsetY, 0 );
    }
  
  
    /**
     * Redraws the whole buffer for a jump to a new position; the scroll methods instead draw only
     * the row or column that comes into view.
     */
    void setPosition(int x, int y)
    {
		//re-draw the entire scene on the off-screen buffer
	
		//define the amount that the reference point is offset by from
		//our grid of drawn tiles
		pixelOffsetX = x  %  tileSize; //remainder (between 0 and tileSize-1)
		pixelOffsetY = y  %  tileSize;
	
		//determine which cell (tile) the reference point resides in
		startCol = x/tileSize;
		startRow = y/tileSize;//top left corner of map to begin drawing from
		targetCol = x/tileSize;
		targetRow = y/tileSize; //store current target
	
		//we use mod (%) to enable drawing at any point in the buffer
		int bufferCol = targetCol % bufferTilesX;
		int bufferRow = targetRow % bufferTilesY;
	
		//redraw background
		for (int i = 0;  i < bufferTilesY;  i++)
		{
			for (int j = 0;  j < bufferTilesX;  j++)
			{
				// startCol plus bufferTilesX must stay inside tileMap, so positions near the right
				// or bottom map edge are limited by the map size.
				drawTile( bufferCol, bufferRow, tileMap[j + startCol][i + startRow] );
				bufferCol += 1;
				bufferCol = bufferCol % bufferTilesX;
			}
	  
			bufferRow += 1; //y
			bufferRow = bufferRow % bufferTilesY;
		}
	}
  

    private void drawTile(int col, int row, int tileNum)
    {
		//col,row are the offsets into the offscreen buffer
		col = (col*tileSize);
		row = (row*tileSize);
		bufferGraphics.setClip( col, row, tileSize, tileSize);

		//shift the tileset image so the wanted tile lands in the clip
		row = (row - (( tileNum / tilesPerRow) * tileSize));
		col = (col - (( tileNum % tilesPerRow) * tileSize));
		bufferGraphics.drawImage(tileImages[currentTileset], col, row, 0);
    }

    //move the camera on the up axis
    public void scrollUp(int pixels)
    {
		//update the "Y" pixel offset that we are drawing from
		pixelOffsetY -= pixels;
	
		//if the new pixel offset is less than 0,we need to draw the tiles
		//to the image buffer
		while ( pixelOffsetY < 0)
		{
			//bring the pixel offset back into the positive range
			pixelOffsetY += tileSize;

			// Above row 0 no tiles exist, so the view stops at the top edge.
			if (startRow > 0)
			{
				//calculate the correct col and row in the buffer to start
				//drawing from
				int bufferCol = startCol % bufferTilesX;
				// The new top row goes into the buffer row just before the current start, wrapping
				// in the ring.
				int bufferRow = (startRow - 1) % bufferTilesY;

				for (int i = 0; i < bufferTilesX; i++)
				{
					drawTile( bufferCol, bufferRow, tileMap[ i + startCol ]
					  [ startRow - 1 ] );
					
					//wrap around the buffer
					bufferCol += 1;
					bufferCol = bufferCol % bufferTilesX;
				  }
				
				//move the master draw point up by one tile
				startRow -= 1;
			  }
		
			  else
			  {
				//we are at the top of the map and cannot move any higher
				//set the offset to be zero (the top of the tile)
				pixelOffsetY = 0;
			  }
	  }
}


public void scrollDown(int pixels)
    {
		//increment the y offset into the on-screen window
		pixelOffsetY += pixels;
		
		//if the y offset reaches a full tile, we need to draw the next row
		while ( pixelOffsetY >= tileSize )
		{
			//re-calculate a new pixel offset back into the tile range
			pixelOffsetY -= tileSize;

			// Stops when the last buffered row reaches the map bottom; the row below the buffer is
			// drawn into the slot the top row leaves free.
			if (startRow < (mapHeight - bufferTilesY))
			{
		//calculate the column and row in the offscreen buffer to draw on
			int bufferCol = (startCol % bufferTilesX);
			int bufferRow = (startRow) % bufferTilesY;
					  
			  for (int i = 0; i < bufferTilesX; i++)
			  {
				drawTile( bufferCol, bufferRow,
				tileMap[ i + startCol][ startRow + bufferTilesY ] );

				bufferCol += 1;

				//wrap around the buffer
				bufferCol = bufferCol % bufferTilesX;
		          }
		
		          startRow += 1;
		          }
		  else
		  {
			  // Keeps the view at the last pixel of the tile at the bottom edge.
			  pixelOffsetY = tileSize-1; //bottom of map
		          }
		  }
    }
	  
	  
    public void scrollLeft(int pixels)
    {
		//move around the x axis and draw the special vertical tiles
		pixelOffsetX -= pixels;
		
		while ( pixelOffsetX < 0)
		{
			//bring the pixel offset back into the positive range
			pixelOffsetX += tileSize;

			if (startCol > 0)
			{
				  
				int bufferRow = (startRow % bufferTilesY);
				int bufferCol = (startCol - 1) % bufferTilesX;
				
				for (int i=0; i<bufferTilesY; i++)
				{
					drawTile( bufferCol, bufferRow,
					tileMap[ startCol - 1 ][ startRow + i ] );
			  
					bufferRow += 1;//startRow, vertical
					bufferRow = bufferRow % bufferTilesY;
				  }
			  
			  //decrement the master draw point along the x-axis
				  startCol -= 1;
			  }
		  
			  else
			  {
			  //we are at the left of the map and cannot move any left
			  //set the offset to be zero (the left of the tile)
				  pixelOffsetX = 0;
			  }
		  }
    }

    public void scrollRight(int pixels)
    {
		//move around the x axis and draw the special vertical tiles
		//increment the offset into the on-screen window
		pixelOffsetX += pixels;

			while ( pixelOffsetX >= tileSize)
			{
			//re-calculate a new pixel offset back into the tile range
				pixelOffsetX -= tileSize;
		// The column past the right of the buffer is drawn into the slot of the column scrolling
		// off the left.
		if (startCol < (mapWidth - bufferTilesX))
			{
				//we need to draw the next "column" of tiles off the right of the
			//display
				int bufferRow = (startRow % bufferTilesY);
				int bufferCol = (startCol % bufferTilesX);

			for (int i = 0; i < bufferTilesY; i++)
				{
					drawTile( bufferCol, bufferRow,
					tileMap[ startCol + bufferTilesX ][ startRow + i ] );

					//startRow, vertical
					bufferRow += 1;
					bufferRow = bufferRow % bufferTilesY;
				  }
			  
			  //increment the master draw point along the x-axis
						startCol += 1;
			  }
	  else
			  {
			  //we are at the right of the map and cannot move any further
			  //to the right. set the offset to be just before the start of
									  //another tile
									  pixelOffsetX = tileSize-1;
									  }
							  }
	}
  }

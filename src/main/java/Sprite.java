import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//***************************************************************************
public class Sprite
{	//a Class for handling sprite stripes
	/**
	 * Alignment is worked out against these fixed screen sizes, not the Graphics clip.
	 */
	public int screenHeight=320;
	public int screenWidth=240;
	private String path;

	private int columns=1;
	private int rows=1;
	public int frameCount;

	public int imageWidth=0;
	public int imageHeight=0;

	public int frameWidth=1;
	public int frameHeight=1;


	public Image image;
	public boolean loaded;

	//-----------------------------------------------------------------------
	public Sprite(String image,int columns,int rows,boolean load,boolean unload)
	{	//:constructor

		this.path=image;
		this.columns=columns;
		this.rows=rows;
		// A sheet is split into columns*rows equal frames, numbered across each row first.
		frameCount=this.columns*this.rows;
		this.image=null;
		loaded=false;
		if(load)
			load();
		// Passing both load and unload loads once, then frees the image; later draws reload it on
		// demand.
		if(unload)
			unload();
	}

	//-----------------------------------------------------------------------
	public void unload()
	{
		image=null;
		loaded=false;
		// The image is dropped and a collection requested so its memory can be reclaimed before
		// the next load.
		System.gc();	//(garbage collection)
	}

	//-----------------------------------------------------------------------
	public void drawAligned(Graphics g, int x, int y, int anchor)
	{	//draw whole image w/ border anchor option (such as bottom center);

		if (!loaded) load();

		if (loaded)
		{
			int w = imageWidth;
			int h = imageHeight;
			int xOffset = 0;
			int yOffset = 0;

			// Offsets are measured from the whole screen, so x and y become nudges added to the
			// anchored spot.
			if ((anchor & Graphics.BOTTOM) != 0)
				yOffset = screenHeight - h;

			if ((anchor & Graphics.RIGHT) != 0)
				xOffset = screenWidth - w;

			//bit 1 centres horizontally, bit 2 vertically
			if ((anchor & Graphics.HCENTER) != 0)
				xOffset = (screenWidth - w)/2;

			if ((anchor & Graphics.VCENTER) != 0)
				yOffset = (screenHeight - h)/2;

			drawAt(g,x + xOffset,y + yOffset);
		}
	}

	//-----------------------------------------------------------------------
	public void drawAt(Graphics g, int x, int y)
	{	//draw whole image at this position

		if (!loaded)
			load();

		if (loaded)
		{

			// The clip is left in place after drawing, so later draws by the caller are still
			// clipped to this image.
			g.setClip (x, y, imageWidth, imageHeight);
			g.drawImage(image, x, y ,0);
		}
	}

	//-----------------------------------------------------------------------
	public void drawFrame(Graphics g, int x, int y, int index)
	{	//draw one frame of the strip at this position

		if (!loaded)
			load();
		if (loaded)
		{
			g.setClip (x, y, frameWidth, frameHeight);
			// For a negative index the column is made positive, but the row from index/columns
			// stays negative.
			int column=index%columns;

			if(column<0)
				column=-column;

			// The whole sheet is moved so the chosen frame lands at x,y, and the clip set above
			// hides every other frame.
			x=x-column*frameWidth;
			y=y-(index/columns)*frameHeight;
			g.drawImage(image,x,y,0);
		}
	}

	//-----------------------------------------------------------------------
	public void drawFrameAligned(Graphics g, int x, int y, int index, int anchor)
	{	//draw self w/ border anchor option (such as bottom center);

		if (!loaded)
			load();

		if (loaded)
		{
			int w = frameWidth;
			int h = frameHeight;
			int xOffset = 0;
			int yOffset = 0;

			if ((anchor & Graphics.BOTTOM) != 0)
				yOffset = screenHeight - h;

			if ((anchor & Graphics.RIGHT) != 0)
				xOffset = screenWidth - w;

			//bit 1 centres horizontally, bit 2 vertically
			if ((anchor & Graphics.HCENTER) != 0)
				xOffset = (screenWidth - w)/2;

			if ((anchor & Graphics.VCENTER) != 0)
				yOffset = (screenHeight - h)/2;

			drawFrame(g,x + xOffset,y + yOffset, index);
		}
	}

	//-----------------------------------------------------------------------
	public void drawClipped(Graphics g, int x, int y, int anchor)
	{	//w/ anchor option (such as bottom center), clipped to the whole screen

		if (!loaded)
			load();

		if (loaded)
		{
			////////////draw background image w/anchor and clipping
			g.setClip (0, 0, screenWidth, screenHeight);
			g.drawImage(image, x, y ,anchor);
		}
	}

	//-----------------------------------------------------------------------
	public boolean load()
	{	//load class image

		try {
			image = Image.createImage(path);

			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			// Integer division drops remainder pixels when the sheet size is not a multiple of
			// columns or rows.
			frameWidth=imageWidth/columns;
			frameHeight=imageHeight/rows;
			loaded = true;
		}catch (Exception e) {
			// A failed load leaves loaded false, so each draw tries to load again.
			System.out.println("ERROR: chargement d'Image: "+path);
			loaded = false;
		}

		return loaded;
	}
}

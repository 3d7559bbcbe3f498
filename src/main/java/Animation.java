import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//********************************************************************************
public class Animation
{
	//-----------------------------------------------------------------------------
	//	variables
    //-----------------------------------------------------------------------------
	
	public static final byte	MODE_REGION	= 0x0000;
	public static final byte	MODE_CLIP	= 0x0001;		//use clipping instead of regions
	private byte	mode;								//MODE OF ANIMATION (CLIP OR REGION)
    /**
     * Instance constants with no use in the shown class besides their values.
     */
    public final byte		minFlag		= 0x0000;          //0 = start of animation
    public final byte		maxFlag		= 0x0001;           //1 = end of animation
    private byte			sourceKind;					//1 = image ----- 0 = spritesheet
    public final byte		stepFlag	= 0x0001;         //1 = 1 frame interval
    public final byte		baseFlag	= 0x0000;         //0 = increase one by one
    private Image[]			frameImages;				//all frames in use for the animation
    private int[][]			regions;				//array of rectangles [x/y/width/height]
    private int[][][]		frameParts;				//per part set: pieces of [region/x/y/direction]
    private int[][][]		frameTable;				//[sequence][index][frame]
    public byte				frameIndex;				//current frame index in frameTable
    private	int				currentSequence;		//current sequence in table
    private int				originX;
	private int				originY;
    private	Image			sheet;					//spritesheet
	private String			sheetPath;				//path to sheet
	public	boolean			loaded;
	
	public boolean			visible = true;
	
	//-----------------------------------------------------------------------------
	//	Constructor #1	: 	source animation from a spritesheet
    //-----------------------------------------------------------------------------

	public Animation(	String	filePath,
						int[][]	frameRects,
						int[][][]	parts,
						int[][][]	frames,
						int		x,
						int		y)
	{
		//default values
		sourceKind	= 0;

		sheetPath	= filePath;
		// The sheet is loaded before the tables are set; a failed load leaves sheet null and
		// loaded false, but the object is still built.
		loadSheet();
		originX		= x;
		originY		= y;
		regions	= frameRects;
		frameParts	= parts;
		frameTable	= frames;
	}

	//-----------------------------------------------------------------------------
	//	Constructor #2	: 	source animation from array of images
	//-----------------------------------------------------------------------------
	public Animation(	Image[]	images,
						int[][]	frameRects,
						int[][][]	parts,
						int[][][]	frames,
						int		x,
						int		y)
	{
		//default values
		visible = true;
		sourceKind	= 1;

		frameImages	= images;
		originX		= x;
		originY		= y;
		regions	= frameRects;
		frameParts	= parts;
		frameTable	= frames;
	}

	public int getOriginX() { return originX; }
	public void setOriginX(int value) { originX = value; }
	public void setOriginY(int value) { originY = value; }
	public int getOriginY() { return originY; }
	
	public int getSequence() { return currentSequence; }
	public void setSequence(int value) { currentSequence = value; }
	
	/**
	 * Each table entry stores the part-set id in slot 0; the cast to byte limits ids to 127.
	 */
	public byte getFrame() { return (byte)frameTable[currentSequence][frameIndex][0]; }
	public void setFrameIndex(int value) { frameIndex = (byte)value; }
	public void nextFrame()
	{
		frameIndex++;
		// Passing the last index wraps to 0 and hides the animation, so a sequence plays once
		// unless visible is set again.
		if (frameIndex > frameTable[currentSequence].length-1)
		{
			frameIndex = 0;
			visible = false;
		}
	}
	
	public void draw( Graphics g)
	{
		drawFrameSet(g, 
						sheet, 
						regions, 
						frameParts, 
						frameTable, 
						currentSequence, 
						frameIndex, 
						originX, 
						originY);
	}
	
	public void setSourceKind(byte sourceKind)
	{	this.sourceKind = sourceKind; }
	
	public void setMode(byte value)
	{ this.mode = value;} //0 = use regions | 1 use clipping

	public void setFrames(Image[] values) { frameImages = values; }
	
	/**
	 * One frame is a part set, and the table entry chooses which set to draw.
	 */
	public void drawFrameSet(Graphics g,
								Image image, 
								int[][] frameRects,
								int[][][] parts,
								int[][][] frameTable,
								int seqID,
								byte indexID,
								int originX,
								int originY)
	{
		drawPartSet(g,
						image,
						frameRects,
						parts,
						frameTable[seqID][indexID][0],
						originX,
						originY);
	}
	
	public void drawPartSet(Graphics g,
						Image image, 
						int[][] frameRects, 
						int[][][] parts, 
						int partsID,
						int originX,
						int originY)
	{
		//draw all parts of the frame
		for (int partI = 0; partI < parts[partsID].length; partI++) 
		{
			drawPiece(	g,
						image, 
						originX, 
						originY,
						frameRects,
						parts[partsID][partI]);
		}
	}
					
	public void drawPiece(Graphics g, 
					Image image, 
					int originX,
					int originY,
					int[][] frameRects, 
					int[] piece)
	{	
		int clipWidth, clipHeight;	//clip settings
		// Clip size is saved so it can be restored after MODE_CLIP narrows it; the restore assumes
		// the clip started at 0,0.
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
				
		int regionX, regionY, regionW, regionH; //region settings 
		regionX = frameRects[piece[0]][0]; 
		regionY = frameRects[piece[0]][1];
		regionW = frameRects[piece[0]][2];
		regionH = frameRects[piece[0]][3];
		
		int xtransform = 0;	//no transform
		int drawX, drawY;
		// piece[3] gives facing: 1 draws as is, -1 mirrors, and any other value draws nothing.
		if (piece[3] == 1) //draw right
		{
			drawX = originX + piece[1];
			drawY = originY + piece[2];
			
			switch (this.mode)
			{
				case Animation.MODE_REGION:
					// sourceKind 1 takes pre-cut images indexed by the region id, and 0 cuts the
					// region from the sheet.
					if (sourceKind == 1)
					{
						int fW = frameImages[piece[0]].getWidth();
						int fH = frameImages[piece[0]].getHeight();
						g.drawRegion(frameImages[piece[0]], 
									0,
									0,
									fW,
									fH,
									xtransform, 
									drawX, 
									drawY, 
									0);
						}
					else if(sourceKind == 0)
					{
						g.drawRegion(	image, 
									regionX, //offset from sprite sheet
									regionY,
									regionW,
									regionH,
									xtransform, 
									drawX, 
									drawY, 
									0);
					}

					break;
				
				case Animation.MODE_CLIP:
						// Clip mode draws the whole sheet shifted so the region sits at
						// drawX,drawY, and the clip shows only that rectangle.
						g.setClip(drawX, drawY, regionW, regionH);  //cx, cy, cwidth, cheight
						g.drawImage(	image, 
										drawX - regionX, //offset from sprite sheet
										drawY - regionY, //offset from sprite sheet
										0);
										
						break;
						
			}
		}
		else if (piece[3] == -1) //draw left
		{			
			xtransform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		
			// Mirrored pieces are moved left by their width, so piece[1] marks their right edge;
			// 40 wide at offset 10 starts at -30.
			drawX = originX + piece[1] - regionW;
			drawY = originY + piece[2];
			
			// Mirrored pieces have no MODE_CLIP branch, so in clip mode they are not drawn.
			switch (this.mode)
			{
				case Animation.MODE_REGION:
					if (sourceKind == 1)
					{
						int fW = frameImages[piece[0]].getWidth();
						int fH = frameImages[piece[0]].getHeight();
					
						g.drawRegion(frameImages[piece[0]], 
									0,
									0,
									fW,
									fH,
									xtransform, 
									drawX, 
									drawY, 
									0);
					}
					else if(sourceKind == 0)
					{
						g.drawRegion(image, //Image source image
									 regionX, //sx int x coordinate of the upper-left corner of the region to draw 
									 regionY,  //sy int y coordinate of the upper-left corner of the region to draw
									 regionW,  // width int width of the region to draw
									 regionH,  // height int height of the region to draw
									 xtransform, //transform int transform to be applied
									 drawX, // x_dest int x coordinate of the anchor point in the destination drawing area
									 drawY, // y_dest int y coordinate of the anchor point in the destination drawing area
									 0
									);
					}
					break;
					
			}
		}
		//reset clipping:
		g.setClip(0, 0, clipWidth, clipHeight);
	}	
	
	public static Image[] sliceImages(	Image image, 
										int[][] frameRects, 
										int offset, 
										int num,
										int mode)
	{
		Image[] frames = new Image[num];
		
		int index;
		if (mode == 0) //draw right
		{
			
			// Output slot i-offset gets rect i, so offset 3 and num 2 cut rects 3 and 4 into
			// frames 0 and 1.
			for (int i = offset; i < offset + num; i++)
			{
				index = i - offset;
				frames[index] = Image.createImage(	image, 
												frameRects[i][0],
												frameRects[i][1],
												frameRects[i][2],
												frameRects[i][3],
												0);	//no transform
			}
		}
		else 
		{			
			// Any mode other than 0 cuts mirrored copies, so they can be drawn later without a
			// transform.
			for (int i = offset; i < offset + num; i++)
			{
				index = i - offset;
				frames[index] = Image.createImage(	image, 
												frameRects[i][0],
												frameRects[i][1],
												frameRects[i][2],
												frameRects[i][3],
												javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
			}
		}
		return frames;
	}
	
	public Image loadImage(String imagePath)	//load Image
	{
		Image image = null;
		
		try
		{
			image = Image.createImage(imagePath);
		}
		catch (IOException e)
		{
			// A failed load returns null, so callers must check before drawing.
			System.out.println("nopic " + imagePath);
		}
		
		return image;
	}
	
	public boolean loadSheet()	//load Spritesheet
	{
		try {
			sheet = Image.createImage(sheetPath);
			loaded = true;
		}catch (Exception e) {
			System.out.println("ERROR: chargement d'Image: "+ sheetPath);
			loaded = false;
		}
		return loaded;
	}	
}

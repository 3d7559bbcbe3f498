/*
 * Loads the text lines of /level/lang.txt into an indexed string table with section bounds, tracks
 * which keys are held from press and release events, and draws strings in a chosen color. The
 * constructor loads the text once; callers then index strings directly, often through drawTextById
 * and its variants.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Language
{
	private int screenWidth, screenHeight;


	/**
	 * Each direction or key has a pair of codes that are checked together, so either code of a
	 * pair sets the same flag.
	 */
	private int keyCodes[] = {
		-1, 1, //up
		-2, 6, //down
		-3, 2, //left
		-4, 5, //right
		-5, -6, //star
		-7, -8}; //hash
		
		public boolean digitHeld[];
		public boolean upHeld, downHeld, leftHeld, rightHeld,
		starHeld, hashHeld;
		
		
		public String strings[];
		public int fontSize;
		public int lineSpacing;
		
		public int sectionStarts[];
		public int sectionEnds[];
		private int sectionCount;
		
		InputStream streams[] = null;
	
			
	public Language(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		
		fontSize = 24;
		lineSpacing = 26;
		
		digitHeld = new boolean[10];
		strings = new String[900];
		sectionStarts = new int[150];
		sectionEnds = new int[150];
		
		loadLanguage();
		System.gc();
	}
	
	
	public void keyPressed(int key)
	{
		if (key == keyCodes[0] || key == keyCodes[1]) //up
			upHeld = true;
		if (key == keyCodes[2] || key == keyCodes[3]) //down
			downHeld = true;
		if (key == keyCodes[4] || key == keyCodes[5]) //left
			leftHeld = true;
		if (key == keyCodes[6] || key == keyCodes[7]) //right
			rightHeld = true;
		// Besides their two listed codes, star and hash also match the character codes of '*' and
		// '#'.
		if (key == keyCodes[8] || key == keyCodes[9]  ||  key=='*') //star
			starHeld = true;
		if (key == keyCodes[10] || key == keyCodes[11]  ||  key=='#') //hash
			hashHeld = true;

		// Character codes '0' to '9' map to digitHeld indices 0 to 9; for example '7' sets
		// digitHeld[7].
		if (key >= '0' && key <= '9')
		{
			digitHeld[key-'0'] = true;
		}
	}
	
	
	public void keyReleased(int key)
	{
		if (key == keyCodes[0] || key == keyCodes[1]) //up  
			upHeld = false;
		if (key == keyCodes[2] || key == keyCodes[3]) //down
			downHeld = false;
		if (key == keyCodes[4] || key == keyCodes[5]) //left
			leftHeld = false;
		if (key == keyCodes[6] || key == keyCodes[7]) //right
			rightHeld = false;
		if (key == keyCodes[8] || key == keyCodes[9]  ||  key=='*') //star
			starHeld = false;
		if (key == keyCodes[10] || key == keyCodes[11]  ||  key=='#') //hash
			hashHeld = false;
		
		if (key >= '0' && key <= '9')
		{
			digitHeld[key-'0'] = false;
		}
	}
	
	
	public void clearKeys()
	{
		for (int i=0; i<10; i++)
		{
			digitHeld[i] = false;
		}
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		starHeld = false;
		hashHeld = false;
	}
	
	
	public void drawTextByIdDefault(Graphics g, int textNumber, int x, int y, int alignment)
	{drawText(g, strings[textNumber], x, y, alignment, 0xffff00);}
	
	public void drawTextById(Graphics g, int textNumber, int x, int y, int alignment, int rgb)
	{drawText(g, strings[textNumber], x, y, alignment, rgb);}
	
	public void drawTextByIdColored(Graphics g, int textNumber, int x, int y, int alignment, int rgb)
	{drawText(g, strings[textNumber], x, y, alignment, rgb);}
	
	public void drawText(Graphics g,  String s,  int x, int y,  int alignment,  int rgb)
	{
		g.setColor(rgb);
		// Resets the clip to the whole screen so that a clip left by earlier drawing cannot hide
		// the text.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(s, x, y, alignment);
	}
	
	
	boolean loadLanguage()
	{
		try
		{
			InputStream is = getClass().getResourceAsStream("/level/lang.txt");
			int i = 0, p = 0, mode = 0;//mode 0 while reading lines, 1 once the '*' end marker is hit
			String s;
			
			// A single read fills at most 17000 bytes of this buffer; text beyond that is not
			// read.
			byte[] buffer = new byte[17000];
			String text = null;
			
			
			try
			{
				if (is != null)
				{
					DataInputStream dis = new DataInputStream(is);
					dis.read(buffer);
					dis.close();
					text = new String(buffer, "UTF-8");
				}
				
				else
					System.err.println("Missing language file!");
					
				//cut up the input file into lines
				while (mode == 0)
				{
					// Reads from p up to the next newline or the end of the text; lines after the
					// first keep their leading newline, which trim removes.
					int end = text.indexOf("\n", p+1);
					s = text.substring(p, end < 0 ? text.length() : end).trim();
					// A line starting with '*' ends the table, and lines after it are never read.
					if (s.startsWith("*"))
						mode = 1;
					else
					{
						// A '#' line starts a section at the next string index and closes the
						// previous section; the i-- keeps the header from taking a slot. Example:
						// lines a, #x, b store a at 0, set sectionStarts[0] to 1, and store b at
						// 1.
						if (s.startsWith("#"))
						{
							sectionStarts[sectionCount] = i;
							if (sectionCount != 0)
								sectionEnds[sectionCount-1] = i-1;
							sectionCount++;
							i--;
						}
						else
							strings[i] = s;
					}
					
					p = text.indexOf("\n", p+1);
					i++;
				}
				
				return true;
			}
			catch(IOException ioe)
			{
				System.out.println("ERROR: chargement lang.txt");
				return false;
			}
		}
		
		catch (Exception e)
		{
			System.out.println("ERROR: loadTrad1 inputstream");
		}
		
		return false;
	}
}

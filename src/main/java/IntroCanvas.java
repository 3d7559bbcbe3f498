/*
 * Runs the whole front end on its own worker thread: two logo fades, a staged loading bar, a story
 * screen that reveals a backdrop and scrolls wrapped text, then a menu state machine that starts a
 * BattleGame and returns to the menu when it ends. run() moves through these stages by setting
 * flags (introActive, storyActive, menuActive, playActive, gameRunning) and calling
 * repaint/serviceRepaints. paint() checks the same flags in a fixed priority order to choose what
 * to draw. The volatile painting flag is true while a frame is drawn, so the worker can spin until
 * paint returns before dropping story data or moving on. Key events go to Language, whose held-key
 * flags the menu loop reads and then clears on each pass.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can hand this object to a new Thread that executes run().
 */
public class IntroCanvas extends Canvas implements Runnable
{

    /**
     * Stays true until both logo phases in run() finish; paint() checks it right after
     * storyActive.
     */
    boolean introActive = true;
    boolean pendingRedraw;
    boolean background = true, visible = true;
    boolean idle;
    boolean cancelled;
    
    public Game game;
    private Language language;

    /**
     * Starts at columnWidth, so each fade bar begins a full 24 px wide; run() counts it down to 0
     * for each logo phase.
     */
    int fadeStep = columnWidth;
    int extraCount;
    /**
     * 0 shows the first logo and 1 the second; any value above 1 ends the intro loop in run().
     */
    int introPhase;
    /**
     * Used to centre the logos and as the height of each fade bar.
     */
    int logoWidth = 240, canvasHeight = 320;
    int charIndex;
    int byteCount;
    /**
     * Horizontal distance of the two menu arrows from the centre. It grows by one on every menu
     * paint, and once it passes 75 it drops back to 65, so after the first pass it cycles between
     * 65 and 75.
     */
    int bobOffset = 45;
    int spareCount = 6;
    
    private Sprite logoOne;
    private Sprite logoTwo;
    private Sprite introImage;
        
    /**
     * Shared arrow strip with 4 frames: frames 0 and 1 flank the menu label, frames 2 and 3 mark
     * scrolling up and down in lists, and frame 1 is also drawn on the story screen.
     */
    public static Sprite arrowSprite;
    
    /**
     * Set by setProgress and cleared by the next paint after it draws the bar, so each call draws
     * the bar once.
     */
    private boolean showProgress;
    /**
     * Until this is true, paint() stops after the optional progress bar, because language and
     * scene do not exist yet.
     */
    private boolean loaded;
    /**
     * True draws a 4 px bar with no background fill; false draws an 8 px bar over a filled
     * background.
     */
    private boolean compactBar = true;
    /**
     * Loading percentage, 0 to 100; paint() turns it into a width on an 80 px bar.
     */
    private int progress;
    /**
     * Volatile because the worker thread reads it in spin loops while the UI thread sets and
     * clears it in paint().
     */
    private volatile boolean painting;
    
    private boolean gameRunning;
    private boolean menuActive;
    private boolean playActive;
    
    /**
     * Menu state: 0 to 5 are carousel items drawn with the intro image, 6 is the new-game prompt,
     * 8 help, 9 about, 10 a pass that re-reads the save data, and 11 credits.
     */
    private int state;
    
    /**
     * While true, paint() shows a loading screen instead of the menu; run() sets it before
     * building a BattleGame and clears it afterwards.
     */
    private boolean loadingPlay;
    
    /**
     * Set when save slot 1 holds 1971. It changes the label of item 0, adds item 1 to the
     * left/right ring, and is passed as the last BattleGame constructor argument.
     */
    private boolean unlocked = false;
    
    /**
     * Pixel distance the credits have moved up; paintCredits advances it once per paint, and run()
     * resets it before entering state 11.
     */
    private int creditsOffset;
    /**
     * Index of the first list row shown, counted from the start of the help or about section.
     */
    private int scrollOffset;
    
    public static final int screenWidth = 240, screenHeight = 320;
    /**
     * Ten columns of 24 px cover the 240 px screen width in paintFade.
     */
    public static final int columnWidth = 24;
    /**
     * Vertical distance between credit rows.
     */
    public static final int rowHeight = 26;
    public static int tick;
    public static boolean ready = false;
    
    // ============ 故事模式变量 ============
    public boolean extraFlag;
    /**
     * Loaded once in the constructor and left null if loading fails, in which case startStory
     * skips the image reveal.
     */
    public Image backdrop;      // 背景图片
    /**
     * Sine lookup for whole degrees 0 to 359, scaled so 1024 stands for 1.0.
     */
    private short[] sinTable;
    /**
     * Story text wrapped to viewWidth by wrapText; set to null once the story ends.
     */
    private String[] textLines;   // 文字行数组
    /**
     * When true, updateStory runs textPos backwards as a fade-out instead of revealing and
     * scrolling.
     */
    public boolean scrollDone;  // 故事完成标志
    private boolean storyActive;
    
    private int loadingProgress;
    
    
    // ============ 文字显示变量 ============
    public static int mode;      // 显示模式
    /**
     * Step counter for the reveal (0 up to 16 or 40) and later for the fade-out (back down to 0).
     */
    public static int textPos;   // 文字位置
    /**
     * During fade-out, 2 slides the backdrop out and delays the text fade; 1 closes black stripes
     * over the picture.
     */
    private static int variant;  // 变体
    /**
     * Y position of the top visible line; it starts one line above the bottom and moves up one
     * pixel per frame.
     */
    public static int textY;     // Y坐标
    public static int lineIndex; // 行索引
    /**
     * Number of lines that fit below the backdrop, so paintStory knows how many rows to try.
     */
    private static int visibleLines;      // 每屏行数
    /**
     * Text is never drawn fully above this Y; lines close to it are dimmed.
     */
    public static int backdropHeight;  // 背景图高度
    
  
    
    private static int viewWidth = 240, viewHeight = 320;
    
    /**
     * Built once in run() and passed to every BattleGame.
     */
    private TileScroller scene;
    private BattleGame playScreen;
 
    
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Height of one story line: the font's baseline plus an 8 px gap.
     */
    public static final int lineHeight = font.getBaselinePosition() + 8;
    
    /**
     * ready is cleared first, and the thread is started last so run() sees the sprites, sine
     * table, backdrop and game reference already set.
     */
    public IntroCanvas(Game game) {
        ready = false;
    	logoOne = new Sprite("/logo01.png", 1, 1, true, false);
        logoTwo = new Sprite("/logo02.png", 1, 1, true, false);
        introImage = new Sprite("/introscreen.png", 1, 1, true, false);
        arrowSprite = new Sprite("/arrow.png", 4, 1, true, false);
    	// Must finish before any paint can reach drawSlideImage, which indexes sinTable.
    	buildSinTable();
    	  try {
    	        this.backdrop = Image.createImage("/backdrop_anterior.png");
    	    } catch (Exception e) {
    	        System.out.println("ERROR: chargement d'Image: backdrop_anterior.png");
    	    }
          
        setFullScreenMode(true);
        this.game = game;
        new Thread(this).start();
    }
    
    /**
     * Builds the table with an integer rotation recurrence: sum plays the cosine part and last the
     * sine part scaled by 57, which is close to 180/pi, so each index advances about one degree.
     * Trace: index 0 gives 0, then last becomes 58368/57 = 1024; index 1 gives 1024/57 = 17, close
     * to 1024*sin(1°).
     */
    public void buildSinTable() {
        this.sinTable = new short[360];
        int scale = 57;
        int sum = 1024 * scale;
        int last = 0;

        int i;
        int value;
        
        for(i = 0; i < 360; ++i) {
            value = last / scale;
            this.sinTable[i] = (short)value;
            sum -= value;
            last += sum / scale;
        }

        // Indices 180 and 270 are set to exactly 0 and -1024, whatever the recurrence produced
        // there.
        this.sinTable[180] = 0;
        this.sinTable[270] = -1024;
    }
    
    /**
     * Draws the backdrop according to the reveal or fade stage, then the text lines from lineIndex
     * down from textY.
     */
    private void paintStory(Graphics g) {
        // 清屏（深灰色背景）
        g.setColor(0x222222);
        g.fillRect(0, 0, viewWidth, viewHeight);
        
        // 绘制背景图（如果有）- 使用分段显示效果
        if (backdrop != null) {
            // The reveal is finished and the fade has not begun, so the picture is drawn plainly.
            if (!scrollDone && ((mode == 2 && textPos >= 40) || (mode != 2 && textPos >= 16))) {
                // 背景图已完全显示
                g.drawImage(backdrop, 0, 0, 0);
            } else if ((variant == 2 && scrollDone) || (mode == 2 && !scrollDone)) {
                // 使用滑入效果显示背景
                drawSlideImage(g, textPos, 40, 0, backdrop, 0, 0, 2);
            } else {
                // 直接绘制背景
                g.drawImage(backdrop, 0, 0, 0);
                
                // 根据状态绘制条纹效果
                if (scrollDone) {
                    // Fade-out for variant 1: as textPos falls from 16, the black stripes widen
                    // over the picture.
                    if (variant == 1) {
                        if (textPos <= 16) {
                            drawStripes(g, 0, 16 - textPos, 16, 0, 0, 0, viewWidth, viewHeight);
                        }
                    }
                } else {
                    // Mode 0 reveals through white stripes across the full screen; mode 1 uses
                    // black stripes only over the backdrop's height.
                    if (mode == 0) {
                        if (textPos <= 16) {
                            drawStripes(g, 0xFFFFFF, textPos, 16, 1, 0, 0, viewWidth, viewHeight);
                        }
                    } else if (mode == 1) {
                        if (textPos <= 16) {
                            drawStripes(g, 0, textPos, 16, 1, 0, 0, viewWidth, backdrop.getHeight());
                        }
                    }
                }
            }
        }
        
        // 逐行绘制文字
        g.setClip(0, 0, viewWidth, viewHeight);
        // For the variant-2 fade the text lags the slide by 24 steps. At textPos 40 maxTextPos is
        // 16 (full colour), and by textPos 24 it is 0 (black), so the text is gone while the
        // picture is still sliding out.
        int maxTextPos = textPos;
        if (scrollDone && variant == 2) {
            maxTextPos -= 24;
            if (maxTextPos < 0) maxTextPos = 0;
        }
        
        // 显示当前屏幕的所有行
        int y = textY;
        // Both limits apply: at most visibleLines rows, and never past the last wrapped line.
        for (int i = lineIndex; i < lineIndex + visibleLines && i < textLines.length; i++) {
            // Lines reaching into the bottom strip, one lineHeight tall, are not drawn.
            if (y >= viewHeight - lineHeight) break;
            
            int height = lineHeight;
            
            // 根据当前背景图高度裁剪
            if (y < backdropHeight + lineHeight) {
                height = y - backdropHeight;
            } else if (y + lineHeight > viewHeight - lineHeight) {
                height = viewHeight - lineHeight - y;
            }
            
            // 计算渐变色（如果启用渐变）
            int color;
            // Each channel of 0xDFDFDF is scaled by height/lineHeight and masked so the division
            // does not spill into the next channel. At half height red becomes 0xDF0000/2 =
            // 0x6F8000, masked to 0x6F0000.
            if (height < lineHeight) {
                // 有裁剪时的渐变效果
                color = (0xDF0000 * height / lineHeight) & 0xFF0000 |
                        (0x00DF00 * height / lineHeight) & 0x00FF00 |
                        (0x0000DF * height / lineHeight);
            } else {
                // 正常显示时的颜色
                color = 0xDFDFDF;
            }
            
            // 应用故事完成后的渐变效果
            if (scrollDone) {
                // The colour is blended from black by maxTextPos out of 16, so the text darkens as
                // the fade counts down.
                color = blendColor(0, color, maxTextPos, 16);
            }
            
           
            
            // 绘制文本
            g.setColor(color);
            g.drawString(textLines[i], viewWidth >> 1, y + 3, 
                        Graphics.HCENTER | Graphics.TOP);
            
            y += lineHeight;
        }
        
        
    }
    
    /**
     * Draws the image one row at a time through a 1 px clip, or one column at a time when
     * direction is not 0. The visible width grows from 0 to the full width, centred, and each row
     * is shifted by a sine wave that shrinks as iteration reaches maxIteration. Example: width
     * 240, iteration 20 of 40 gives a 120 px wide window, an amplitude of 240*20/160 = 30 px and a
     * starting angle of 180°. At iteration == maxIteration the image is whole and unshifted.
     * maxIteration and the image height must not be zero.
     */
    private void drawSlideImage(Graphics g, int iteration, int maxIteration,
                               int direction, Image image, int x, int y,
                               int slideDir) {
        int width = image.getWidth();
        int height = image.getHeight();
        
        int halfWidth = width / 2;
        int max = height;
        
        int currentWidth = width * iteration / maxIteration;
        int slideAmount = width * (maxIteration - iteration) / (4 * maxIteration);
        
        int angle = 360 * iteration / maxIteration;
        // slideDir sets how many full sine cycles fit down the image height.
        int increment = 360 * slideDir / max;
        
        for(int i = 0; i < max; ++i) {
            // The angle is kept within 0..359 so it is a valid index into sinTable.
            int normalized = angle % 360;
            int offset = this.sinTable[normalized];
            // Multiplication binds tighter than >>, so the product is divided by 1024 to undo the
            // table scale.
            offset = slideAmount * offset >> 10;
            if (direction == 0) {
            	// The clip from the last row stays set after this method returns; paintStory
            	// resets it before drawing text.
            	g.setClip(x + halfWidth - (currentWidth >> 1) + offset, y + i, currentWidth, 1);
            	g.drawImage(image, x + offset, y, 0);
            } else {
            	g.setClip(x + i, y + halfWidth - currentWidth / 2 + offset, 1, currentWidth);
            	g.drawImage(image, x, y  + offset, 0);
            }

            angle = normalized + increment;
        }

    }
    
    /**
     * Divides the area into eight vertical stripes. Each stripe lags pos by its index, so stripe 7
     * fills 7 steps after stripe 0. threshold is total - 7, so total must be more than 7. With
     * total 16, threshold 9, pos 5 and width 240: stripeWidth is 31, stripe 0 covers 31*5/9 = 17
     * px and stripe 5 covers 0 px.
     */
    public void drawStripes(Graphics g, int color, int pos, int total,
                           int reverse, int x, int y, int width, int height) {
        // Adding one pixel lets eight stripes cover the whole width after the shift rounds down:
        // 240 gives 31, and 8*31 = 248.
        int stripeWidth = (width >> 3) + 1;
        int threshold = total - 7;
        
        for (int i = 0; i < 8; i++) {
            int stripePos = pos - i;
            if (stripePos < 0) stripePos = 0;
            
            int stripeLen;
            if (stripePos >= threshold) {
                stripeLen = stripeWidth;
            } else {
                stripeLen = stripeWidth * stripePos / threshold;
            }
            
            int x1, w;
            // reverse 1 fills the part of each stripe not yet covered, starting after stripeLen,
            // so the fill shrinks as pos grows.
            if (reverse == 1) {
                x1 = i * stripeWidth + stripeLen;
                w = stripeWidth - stripeLen;
            } else {
                x1 = i * stripeWidth;
                w = stripeLen;
            }
            
            // 设置Alpha颜色
            int alpha = 255 * w / stripeWidth;
            int c = alpha << 24 | color;
            setDrawColor(g, c);
            
            // 填充条纹区域
            g.fillRect(x + x1, y, w, height);
        }
    }

    /**
     * Interpolates each channel from color1 at position 0 to color2 at position range, returning
     * the exact colours at both ends. Example: 0 to 0xDFDFDF at 8 of 16 gives 0x6F0000 | 0x6F00 |
     * 0x6F = 0x6F6F6F. The masks keep each scaled channel inside its own byte.
     */
    public static int blendColor(int color1, int color2, int position, int range) {
        if (position == 0) {
            return color1;
        } else if (position == range) {
            return color2;
        } else {
            int r1 = color1 & 0xFF0000;
            int g1 = color1 & 0xFF00;
            int b1 = color1 & 0xFF;
            r1 = r1 + (((color2 & 0xFF0000) - r1) * position / range & 0xFF0000);
            g1 = g1 + (((color2 & 0xFF00) - g1) * position / range & 0xFF00);
            b1 = b1 + ((color2 & 0xFF) - b1) * position / range;
            return r1 | g1 | b1;
        }
    }

    public static void setDrawColor(Graphics g, int color) {
        g.setColor(color);
    }
    
    /**
     * Draws ten white bars, one per 24 px column, each fadeStep wide. Direction 0 anchors them at
     * each column's left edge and direction 1 at its right edge, so as fadeStep falls to 0 the
     * logo shows through growing gaps. Any other direction draws nothing.
     */
    private void paintFade(Graphics graphics, int direction)
    {
        switch(direction)
        {
            case 0:
                for(int i = 0; i < 10; i++)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(i * columnWidth, 0, fadeStep, canvasHeight);
                }

                return;

            case 1:
                for(int i = 0; i < 10; i++)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect((columnWidth - fadeStep) + i * columnWidth, 0, fadeStep, canvasHeight);
                }

                return;
        }
    }
    private void paintIntro(Graphics g) {
        
        clearScreen(g, 0xFFFFFF);
        
        
        switch(introPhase)
        {
            case 0:
            	logoOne.drawClipped(g, logoWidth >> 1, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            paintFade(g, 0);
                return;

            case 1:
                if(logoOne != null)
                {
                    // Drops the first logo once phase 1 is reached, so it is no longer held.
                    logoOne = null;
                }
                logoTwo.drawClipped(g, logoWidth >> 1, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                paintFade(g, 1);
                return;
        }
    }
    
    /**
     * progressWidth should not exceed barWidth. The compact style skips the background fill, the
     * marker line is drawn only once some progress exists, and the border sits one pixel outside
     * the bar. Example: progress 45 on an 80 px bar fills 36 px.
     */
    private void paintProgressBar(Graphics g, int barX, int barY,
            int barWidth, int barHeight, int progressWidth,
            int r, int gr, int b) {
		// 加载进度条
		g.setClip(0, 0, screenWidth, screenHeight);

		// 绘制进度条背景
		g.setColor(237, 213, 154);
		if (!compactBar)
			g.fillRect(barX, barY, barWidth, barHeight);

		// 绘制进度（彩色）
		g.setColor(r, gr, b);
		g.fillRect(barX, barY, progressWidth, barHeight);

		g.setColor(0, 0, 0);
		// 绘制进度指示线
		if (progressWidth != 0) {
			g.drawLine(barX + progressWidth, barY, barX + progressWidth, barY
					+ barHeight);
		}
		// 绘制边框
		g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
	
}
    
    private void paintNewGamePrompt(Graphics graphics, int width, int height)
    {
        clearScreen(graphics, 0x330000);
        // Text ids are looked up and drawn by Language; ids 12 and 20 sit in the bottom-left and
        // bottom-right corners.
        language.drawTextByIdDefault(graphics, 22, 120, 134, Graphics.HCENTER | Graphics.TOP);
        language.drawTextByIdDefault(graphics, 12, 1, 319, Graphics.LEFT | Graphics.BOTTOM);
        language.drawTextByIdDefault(graphics, 20, 239, 319, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void paintHelp(Graphics graphics, int width, int height)
    {
        clearScreen(graphics, 0x330000);
        language.drawTextByIdColored(graphics, 6, 120, 10, Graphics.HCENTER | Graphics.TOP, 0xff0000);
        language.drawTextByIdDefault(graphics, 12, 1, 319, Graphics.LEFT | Graphics.BOTTOM);
        // Help text comes from Language section 147.
        paintScrollList(graphics, 147);
    }

    private void paintAbout(Graphics graphics, int width, int height)
    {
        clearScreen(graphics, 0x330000);
        language.drawTextByIdColored(graphics, 7, 120, 10, Graphics.HCENTER | Graphics.TOP, 0xff0000);
        language.drawTextByIdDefault(graphics, 12, 1, 319, Graphics.LEFT | Graphics.BOTTOM);
        // About text comes from Language section 148.
        paintScrollList(graphics, 148);
    }
    /**
     * Shows up to eight rows of a section, starting scrollOffset rows after its start, with both
     * ends inclusive. Example: a section spanning ids 100 to 110 with offset 3 starts at 103;
     * 103+7 = 110 reaches the end, so the range is clamped to 110 and the down arrow is hidden.
     */
    private void paintScrollList(Graphics graphics, int listIndex)
    {
        boolean hasScrollUp = true;
        boolean hasScrollDown = true;
        if(scrollOffset == 0)
        {
            hasScrollUp = false;
        }
        int itemStartIndex = language.sectionStarts[listIndex] + scrollOffset;
        int itemEndIndex = (itemStartIndex + 8) - 1;
        if(itemEndIndex >= language.sectionEnds[listIndex])
        {
            itemEndIndex = language.sectionEnds[listIndex];
            hasScrollDown = false;
        }
        paintRows(graphics, itemStartIndex, itemEndIndex);
        paintScrollArrows(graphics, hasScrollUp, hasScrollDown);
    }

    private void paintRows(Graphics graphics, int startRow, int endRow)
    {
        int rowCount = endRow - startRow;
        // The loop uses <= because endRow is inclusive; row i is drawn at y = 60 + i*lineSpacing.
        for(int i = 0; i <= rowCount; i++)
        {
            language.drawTextByIdDefault(graphics, startRow + i, 120, 40 + (i * language.lineSpacing) + 20, Graphics.HCENTER | Graphics.TOP);
        }

    }

    private void paintScrollArrows(Graphics graphics, boolean hasUp, boolean hasDown)
    {
        if(hasUp)
        {
        	arrowSprite.drawFrameAligned(graphics, 0, -11, 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if(hasDown)
        {
        	arrowSprite.drawFrameAligned(graphics, 0, -4, 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    /**
     * Rows start at the bottom of the screen and rise one pixel per paint. The limit is the full
     * travel, rows*rowHeight plus the screen height, so with 10 rows the credits run 10*26+320 =
     * 580 paints before text id 23 replaces them.
     */
    private void paintCredits(Graphics graphics, int width, int height)
    {
        clearScreen(graphics, 0x330000);
        int drawY = screenHeight;
        int rowOffset = 0;
        int rowCount = (language.sectionEnds[146] - language.sectionStarts[146] + 1) * rowHeight + screenHeight;
        if(creditsOffset <= rowCount)
        {
            for(int i = language.sectionStarts[146]; i <= language.sectionEnds[146]; i++)
            {
                language.drawTextByIdDefault(graphics, i, 120, (drawY - creditsOffset) + rowOffset, Graphics.HCENTER | Graphics.TOP);
                rowOffset += rowHeight;
            }

            creditsOffset++;
        } else
        {
            language.drawTextByIdDefault(graphics, 23, 120, 134, Graphics.HCENTER | Graphics.TOP);
        }
        language.drawTextByIdDefault(graphics, 12, 1, 319, Graphics.LEFT | Graphics.BOTTOM);
    }
    private void paintState(Graphics graphics)
    {
        switch(state)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            	introImage.drawClipped(graphics, 0, 0, 0);
                // Once unlocked, item 0 shows text id 9; otherwise each item shows id state+3.
                if(unlocked && state == 0)
                {
                    language.drawTextByIdDefault(graphics, 9, 120, 286, Graphics.HCENTER | Graphics.TOP);
                } else
                {
                    language.drawTextByIdDefault(graphics, state + 3, 120, 286, Graphics.HCENTER | Graphics.TOP);
                }
                // The arrows move apart one pixel per paint and wrap back to 65 past 75, giving a
                // repeating bob.
                bobOffset++;
                if(bobOffset > 75)
                {
                    bobOffset = 65;
                }
                arrowSprite.drawFrame(graphics, 120 - bobOffset, 296, 0);
                arrowSprite.drawFrame(graphics, (120 + bobOffset) - 6, 296, 1);
                return;

            case 6:
                paintNewGamePrompt(graphics, 0, 5);
                return;

            case 8:
                paintHelp(graphics, 0, 5);
                return;

            case 9:
                paintAbout(graphics, 0, 5);
                return;

            // State 10 draws nothing, because run() leaves it on its next pass.
            case 10:
                return;

            case 11:
                paintCredits(graphics, 0, 5);
                return;

            case 7:
            default:
                return;
        }
    }

    private void clearScreen(Graphics graphics, int color)
    {
        // The clip is reset first, so a clip left by an earlier routine cannot limit the fill.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected void keyPressed(int key)
    {
    	// Keys pressed before run() creates the Language object are ignored.
    	if(language != null)
        {
            language.keyPressed(key);
        }
    }

    protected void keyReleased(int key)
    {
    	if(language != null)
        {
            language.keyReleased(key);
        }
    }

    protected void showNotify()
    {
    	
    }

    protected void hideNotify()
    {
    	// Hiding the canvas clears held keys and may send a pound key to a running battle through
    	// stopAll.
    	stopAll();
    }

    public void stopAll()
    {
    	if(language != null)
        {
            language.clearKeys();
        }
    	if(playScreen != null)
        {
            BattleGame battle = playScreen;
            // Only a battle that has started and whose result is not 1 gets the pound press; it
            // goes through keyPressed, so Language records it like a real key.
            if(battle.battleStarted && battle.getResult() != 1)
            {
            	keyPressed(KEY_POUND);
            }
        }
    }

    /**
     * Paint priority is story, then intro, then a one-time progress bar, then nothing until
     * loaded, then the menu (or its loading screen), then the battle overlay. painting is cleared
     * on every return path so the worker's spin loops end.
     */
    protected void paint(Graphics graphics)
    {
    	painting = true;
    	graphics.setFont(font);
    	if(storyActive)
        {
    		paintStory(graphics);
    		// 绘制箭头
    		arrowSprite.drawFrameAligned(graphics, 1, -2, 1, Graphics.BOTTOM);
    		arrowSprite.drawFrameAligned(graphics, arrowSprite.frameWidth, -2, 1, Graphics.BOTTOM);
            painting = false;
            return;
        }
    	
        if(introActive)
        {
            paintIntro(graphics);
            painting = false;
            return;
        }
        if(showProgress)
        {
            int barWidth = 80;
            int barX = (screenWidth - barWidth) >> 1;
            if(compactBar)
            {
                // The bar is drawn over whatever the screen already shows, because this branch
                // does not clear the screen.
                paintProgressBar(graphics, barX, screenHeight - 5, barWidth, 4, (barWidth * progress) / 100, 173, 26, 10);
            } else
            {
                paintProgressBar(graphics, barX, screenHeight - 10, barWidth, 8, (barWidth * progress) / 100, 173, 26, 10);
            }
            showProgress = false;
        }
        if(!loaded)
        {
            painting = false;
            return;
        }
        if(menuActive)
        {
            if(loadingPlay)
            {
                clearScreen(graphics, 0x330000);
                language.drawTextByIdDefault(graphics, 14, 120, 160, Graphics.HCENTER | Graphics.TOP);
                int barWidth = 80;
                paintProgressBar(graphics, (screenWidth - barWidth) >> 1, screenHeight - 10, barWidth, 8, (barWidth * loadingProgress) / 100, 173, 26, 10);
                painting = false;
                return;
            }
            paintState(graphics);
        }
        // The battle overlay is drawn on top of any menu drawing in the same frame.
        if(playActive && playScreen != null)
        {
        	playScreen.paintOverlay(graphics);
        }
        painting = false;
    }

    /**
     * Called once per story frame by run(). While revealing it counts textPos up; then it scrolls
     * text. After the last line it counts textPos down as a fade, and when the fade ends it hands
     * control to the menu loop.
     */
    private void updateStory() {
        if (scrollDone) {
            // 逐渐淡出
            textPos--;
            if (textPos < 0) {
                textPos = 0;
                
                storyActive = false;
                while(painting) ;
                // 清理资源
                this.backdrop = null;
                this.textLines = null;
                
                language.clearKeys();
                gameRunning = true;
                menuActive = true;
                return; // 确保不再执行其他逻辑
            }
        } else {
            // 显示阶段
            
            // 先显示背景图
            if ((mode == 2 && textPos < 40) || (mode != 2 && textPos < 16)) {
                // The reveal runs to 40 steps for mode 2 and 16 otherwise before any scrolling
                // begins.
                textPos++;
            } else {
                // 图显示完毕，开始滚动文字
                textY--; // 文字向上滚动
                
                // 检查是否滚动到新的一行
                if (textY < backdropHeight) {
                    // When the top line moves above the backdrop edge it is dropped: lineIndex
                    // advances and textY moves one line down. The next line therefore stays where
                    // it was drawn, at backdropHeight-1+lineHeight, moved by one pixel, so the
                    // scroll continues without a jump.
                    textY = backdropHeight + lineHeight; // 移到下一行
                    lineIndex++;
                }
            }
            
            // 检查是否滚动完成
            if (lineIndex >= textLines.length) {
                scrollDone = true;
                
                // 有背景图时从完全显示的状态开始淡出
                if (backdrop != null || lineIndex < textLines.length) {
                    // The fade starts from the point where the reveal ended: 40 for the slide, 16
                    // for stripes.
                    if (variant == 2) {
                        textPos = 40; // 滑动结束位置
                    } else {
                        textPos = 16;  // 条纹表现消失后的位置
                    }
                } else {
                    // With no backdrop textPos starts at 0, so the next frame drops it below 0 and
                    // the story ends at once.
                    textPos = 0;
                }
                
                
            }
        }
    }
    
    private void startStory(int m, int v) {
        mode = m;
        variant = v;
        

        
        // With a picture, the reveal starts at step 0 and text fills only the area below it.
        // Without one, textPos starts at 16, so a non-2 mode begins scrolling at once and text may
        // use the whole height.
        if (backdrop != null) {
            backdropHeight = backdrop.getHeight();
            textPos = 0;
            visibleLines = (viewHeight - backdrop.getHeight()) / lineHeight;
        } else {
            backdropHeight = 0;
            textPos = 16;
            visibleLines = viewHeight / lineHeight;
        }
	     textLines = wrapText("\u4ece\u524d\u7684\u53e4\u65e5\u672c\uff0c\u88ab\u4e2d\u56fd\u79f0\u4e3a\u4e1c\u5937\uff0c\u4f20\u8bf41800\u5e74\u524d\uff08\u4e5f\u5c31\u662f\u4e09\u56fd\u5e74\u95f4\uff09\uff0c\u6709\u4e00\u6761\u516b\u5c90\u5927\u86c7\uff0c\u4e00\u4e2a\u8eab\u5b50\u516b\u4e2a\u5934\uff0c\u6bcf\u5e74\u8981\u5403\u4e00\u4e2a\u5973\u5b69\uff0c\u65e5\u672c\u4eba\u6c11\u96be\u4ee5\u62b5\u6297\uff0c\u73b0\u5728\u8fd9\u91cc\u53ea\u5269\u4e0b\u4e00\u4e2a\u5973\u5b69\u4e86\uff0c\u540d\u5524\u5947\u7a3b\u7530\u59ec\uff0c\u5374\u4e0d\u5f97\u4e0d\u9001\u53bb\u5f53\u727a\u7272\u54c1\u3002\u4e1c\u5937\u4eba\u4e3a\u4e86\u4e0d\u4f7f\u516b\u5c90\u5927\u86c7\u518d\u5c60\u6740\u751f\u7075\uff0c\u88ab\u8feb\u5411\u5f53\u65f6\u7684\u4e09\u56fd\u4e1c\u5434\u6c42\u52a9\uff0c\u5e76\u4ee5\u80fd\u547c\u98ce\u5524\u96e8\u7684\u5929\u4e1a\u4e91\u4e4b\u5251\u4f5c\u4e3a\u83b7\u80dc\u5956\u52b1\uff0c\u5f53\u65f6\u6b63\u5f53\u4e1c\u5434\u4e0e\u8700\u56fd\u8054\u5408\u6297\u66f9\u4e4b\u5b63\uff0c\u4e07\u4e8b\u5177\u5907\uff0c\u53ea\u6b20\u4e1c\u98ce\uff0c\u82e5\u5f97\u6b64\u5251\uff0c\u5927\u8ba1\u53ef\u6210\u3002\u4e8e\u662f\u4e4e\u8bf8\u845b\u4eae\u81ea\u544a\u594b\u52c7\u8e0f\u4e0a\u4e86\u4e1c\u6e21\u7684\u9053\u8def\u2026\u2026",
	         viewWidth, font);
        // The first line starts one line above the bottom, clear of the strip that paintStory
        // leaves empty.
        textY = viewHeight - lineHeight;
        lineIndex = 0;
        scrollDone = false;
       
    }
    
    /**
     * Greedy line wrapping: each line is extended break by break, using findBreak, until it would
     * be wider than maxWidth, then cut back to the previous break. A '\n' forces a break and is
     * skipped, and lines are trimmed. For CJK text every character is a break, so a line grows one
     * character at a time. The text must not be empty, because findBreak reads the character at
     * the start position.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        int end;
        do {
            end = lineStart;
            // The next newline is found once per line and caps every break tried on that line.
            int newline = text.indexOf('\n', end);
            
            do {
                int prevEnd = end;
                String prevLine = line;

                end = findBreak(text, end);
                if((newline > -1) && (newline < end)) {
                    end = newline;
                }
                line = text.substring(lineStart, end).trim();
                if(font.stringWidth(line) > maxWidth) {
                    // The very first piece is already too wide, so the longest prefix narrower
                    // than maxWidth is used. If no prefix fits, the whole piece stays on the line.
                    if(prevEnd == lineStart) {
                        // 单个词过宽时逐字截断
                        for(int cut = line.length() - 1; cut > 0; cut--) {
                            String part = line.substring(0, cut);
                            if(font.stringWidth(part) < maxWidth) {
                                end = prevEnd + cut;
                                line = part;
                                break;
                            }
                        }

                        break;
                    }
                    // Backs off to the last break that still fit and closes the line there.
                    end = prevEnd;
                    line = prevLine;
                    break;
                }
                if(end == newline) {
                    // Moves past the newline so the next line does not start with it.
                    end++;
                    break;
                }
            } while(end < length);
            lines.addElement(line);
            lineStart = end;
        } while(end < length);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        
        return result;
    }
        
        // 查找断行点
        private static int findBreak(String text, int start) {
            // 如果是CJK字符，每个字都可以断行
            if (isWideChar(text.charAt(start))) return start + 1;
            
            // 其他字符在空格处断行
            int nextSpace;
            
            // 跳过位于文本开头的空格
            while ((nextSpace = text.indexOf(' ', start)) == 0) {
                // indexOf returns 0 only when start is 0 and the text begins with a space, so at
                // most that single leading space is skipped.
                start++;
            }
            
            // 如果没有找到空格，使用字符串结尾
            int endPos = nextSpace == -1 ? text.length() : nextSpace + 1;
            
            // 检查词中是否有CJK字符
            for (int i = start + 1; i < endPos; i++) {
                if (isWideChar(text.charAt(i))) return i;
            }
            
            return endPos;
        }

        private static boolean isWideChar(int c) {
            // CJK统一汉字等宽字符范围
            return (c >= 0x2E80 && c < 0xAC00) ||  // CJK标点、日文假名等
                   (c >= 0xF900 && c < 0xFB00) ||  // CJK兼容字
                   (c >= 0xFF00 && c < 0xFFE0);    // 全角符号
        }


    /**
     * Runs every stage in order on the worker thread and calls game.quit() once the menu's quit
     * item is chosen.
     */
    public void run()
    {
    	
        do
        {
            if(introPhase > 1)
            {
                break;
            }
            fadeStep = columnWidth;
            // Each logo fades in 24 steps of 50 ms, about 1.2 s; the first logo is then held for
            // another 1.5 s.
            while(fadeStep > 0)
            {
                fadeStep--;
                repaint();
                serviceRepaints();
                pause(50L);
            }
            if(introPhase == 0)
            {
                pause(1500L);
            }
            introPhase++;
        } while(true);
        introActive = false;
        logoTwo = null;
        // Loading is shown in fixed steps between the real work: Language, the save-data check and
        // the TileScroller.
        setProgress(0);
        pause(200L);
        setProgress(15);
        // From here on keyPressed/keyReleased reach Language, and its held flags drive the story
        // skip and the menu.
        language = new Language(screenWidth, screenHeight);
        setProgress(30);
        pause(200L);
        setProgress(45);
        SaveData savedata = new SaveData();
        if(savedata.getInt(1) == 1971)
        {
            unlocked = true;
        }
        setProgress(60);
        
        pause(200L);
        setProgress(75);
        scene = new TileScroller(screenWidth, screenHeight, 16, this);
        setProgress(85);
        // loaded is set before the story starts so paint() gets past its loaded check.
        loaded = true;
  
        startStory(2, 2);
        
        setProgress(95);
        compactBar = false;
        
     
        
        storyActive = true;
          
        while (storyActive) {
            long startTime = System.currentTimeMillis();

            updateStory();
            
            // Holding the star key skips the story with the same cleanup updateStory does at the
            // end of the fade.
            if (language.starHeld) {
                storyActive = false;
                while(painting) ;
                // 清理资源
       
                this.backdrop = null;
                this.textLines = null;
                
                language.clearKeys();
                gameRunning = true;
                menuActive = true;
            }           
            
            // 控制帧率
            int sleepTime = 65 - (int)(System.currentTimeMillis() - startTime);
            if (sleepTime < 10) sleepTime = 10;
            if (sleepTime > 0) pause(sleepTime);
            
            // 触发重绘
            repaint();
            serviceRepaints();
        }
        while(gameRunning)
        {
            while(menuActive)
            {
                // The digit keys 2, 8, 4, 6 and 5 work as up, down, left, right and select
                // alongside the direction keys and star.
                boolean up = language.upHeld || language.digitHeld[2];
                boolean down = language.downHeld || language.digitHeld[8];
                boolean left = language.leftHeld || language.digitHeld[4];
                boolean right = language.rightHeld || language.digitHeld[6];
                boolean select = language.starHeld || language.digitHeld[5];
                boolean back = language.hashHeld;
                
                
                switch(state)
                {
                    // Left and right move around the ring 0, 1 (only when unlocked), 3, 4, 5,
                    // which wraps at both ends; select on an item opens its screen.
                    case 0:
                        if(left)
                        {
                            state = 5;
                            break;
                        }
                        if(right)
                        {
                            if(unlocked)
                            {
                                state = 1;
                            } else
                            {
                                state = 3;
                            }
                            break;
                        }
                        if(select)
                        {
                            BattleGame.reset();
                            // loadingPlay stays true while the BattleGame constructor runs, so
                            // paints during that time show the loading screen.
                            loadingPlay = true;
                            setLoadingProgress(0);
                            if(unlocked)
                            {
                                playScreen = new BattleGame(screenWidth, screenHeight, language, this, scene, true);
                            } else
                            {
                                playScreen = new BattleGame(screenWidth, screenHeight, language, this, scene, false);
                            }
                            menuActive = false;
                            playActive = true;
                            
                            loadingPlay = false;
                        }
                        break;

                    case 1:
                        if(left)
                        {
                            state = 0;
                            break;
                        }
                        if(right)
                        {
                            state = 3;
                            break;
                        }
                        if(select)
                        {
                            state = 6;
                        }
                        break;

                    case 3:
                        if(left)
                        {
                            if(unlocked)
                            {
                                state = 1;
                            } else
                            {
                                state = 0;
                            }
                            break;
                        }
                        if(right)
                        {
                            state = 4;
                            break;
                        }
                        if(select)
                        {
                            state = 8;
                        }
                        break;

                    case 4:
                        if(left)
                        {
                            state = 3;
                            break;
                        }
                        if(right)
                        {
                            state = 5;
                            break;
                        }
                        if(select)
                        {
                            state = 9;
                        }
                        break;

                    case 5:
                        if(left)
                        {
                            state = 4;
                            break;
                        }
                        if(right)
                        {
                            state = 0;
                            break;
                        }
                        if(select)
                        {
                            // Choosing this item ends both loops, which leads to game.quit().
                            gameRunning = false;
                            menuActive = false;
                        }
                        break;

                    case 6:
                        if(select)
                        {
                            BattleGame.reset();
                            loadingPlay = true;
                            setLoadingProgress(0);
                            playScreen = new BattleGame(screenWidth, screenHeight, language, this, scene, false);
                            menuActive = false;
                            playActive = true;
                            
                            loadingPlay = false;
                        } else
                        if(back)
                        {
                            state = 1;
                        }
                        break;

                    case 8:
                        if(up)
                        {
                            scrollOffset--;
                            if(scrollOffset < 0)
                            {
                                scrollOffset = 0;
                            }
                            break;
                        }
                        if(down)
                        {
                            scrollOffset++;
                            // Stops the window's last row from passing the section end. For a
                            // section whose end minus start is 9, the largest offset is 2, because
                            // 2+7 = 9.
                            if((scrollOffset + 8) - 1 > language.sectionEnds[147] - language.sectionStarts[147])
                            {
                                scrollOffset--;
                            }
                            break;
                        }
                        if(select)
                        {
                            state = 3;
                            scrollOffset = 0;
                        }
                        break;

                    case 9:
                        if(up)
                        {
                            scrollOffset--;
                            if(scrollOffset < 0)
                            {
                                scrollOffset = 0;
                            }
                            break;
                        }
                        if(down)
                        {
                            scrollOffset++;
                            if((scrollOffset + 8) - 1 > language.sectionEnds[148] - language.sectionStarts[148])
                            {
                                scrollOffset--;
                            }
                            break;
                        }
                        if(select)
                        {
                            state = 4;
                            scrollOffset = 0;
                        }
                        break;

                    case 10:
                        // Reached after a battle ends without finishing; the save data is read
                        // again in case it now holds the unlock value.
                        if(!unlocked)
                        {
                            SaveData savedata1 = new SaveData();
                            if(savedata1.getInt(1) == 1971)
                            {
                                unlocked = true;
                            }
                            savedata1 = null;
                        }
                        state = 0;
                        break;

                    case 11:
                        if(select)
                        {
                            state = 0;
                        }
                        break;
                }
                // Held flags are cleared after every pass, so one press moves the menu by one step
                // however long the key is held.
                language.digitHeld[2] = language.digitHeld[8] = language.upHeld = language.downHeld = false;
                language.digitHeld[4] = language.digitHeld[6] = language.leftHeld = language.rightHeld = false;
                language.digitHeld[5] = language.starHeld = language.hashHeld = false;
                
                repaint();
                serviceRepaints();
                while(painting) ;
                pause(50L);
            }
            while(playActive)
            {
                if(playScreen != null)
                {
                    // A battle that is no longer active returns to the menu through state 10; a
                    // finished one goes to the credits with the scroll reset.
                    if(playScreen.isActive() == false)
                    {
                        playActive = false;
                        playScreen = null;
                        // The battle reference is dropped and a collection is requested before the
                        // menu resumes.
                        System.gc();
                        pause(100L);
                        menuActive = true;
                        state = 10;
                    } else
                    if(playScreen.finished)
                    {
                        playActive = false;
                        playScreen = null;
                        System.gc();
                        pause(100L);
                        menuActive = true;
                        creditsOffset = 0;
                        
                        state = 11;
                    }
                }
                repaint();
                serviceRepaints();
                while(painting) ;
                pause(50L);
            }
        }
        game.quit();
    }

    /**
     * Marks the bar to be drawn on the next paint and pauses 50 ms so that paint can happen.
     */
    public void setProgress(int i)
    {
        showProgress = true;
        progress = i;
        repaint();
        pause(50L);
    }

    /**
     * Does not set showProgress; the value is drawn only by the loading screen paint() shows while
     * loadingPlay is true.
     */
    public void setLoadingProgress(int i) {
        loadingProgress = i;
        repaint();
        pause(50L);
    }

    /**
     * Yields and then sleeps; an interrupt prints the stack trace and returns early without
     * passing on the interruption.
     */
    public void pause(long l) {
        try {
            Thread.yield();
            Thread.sleep(l);
        }
        catch (InterruptedException exception) {
            exception.printStackTrace();
        }



    }
}

/*
 * Draws the game into an off-screen buffer image and copies it to the screen in paint, shifted by
 * shakeX/shakeY while a shake effect runs. A repeating timer calls tick, and tick, key events and
 * commands are passed on by screenState to chicken.screenManager (state 1) or chicken.gameScreen
 * (state 2), with state 0 ignored. Text is drawn from bitmap font sheets that are loaded lazily
 * per slot, by clipping one glyph cell at a time. The drawing helpers only write into
 * bufferGraphics, so nothing reaches the screen until a repaint.
 */
package chicken;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements CommandListener
{
  public static final int STATE_DIALOG = 1;
  public static final int STATE_GAME = 2;
  
  public final Command SELECT_COMMAND = new Command("Select", Command.OK, 1);
  public final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);
  public final Command BACK_COMMAND = new Command("Back", Command.BACK, 1);
  public final Command MENU_COMMAND = new Command("Menu", Command.OK, 1);
  public final Command PAUSE_COMMAND = new Command("Pause", Command.EXIT, 1);
  public final Command RESUME_COMMAND = new Command("Resume", Command.EXIT, 1);
  public final Command SKIP_COMMAND = new Command("Skip", Command.EXIT, 1);
  public final Command CHANGE_COMMAND = new Command("Change", Command.OK, 1);
  public final Command OK_COMMAND = new Command("OK", Command.OK, 1);
  public final Command CANCEL_COMMAND = new Command("Cancel", Command.EXIT, 1);
  public final Command SHARE_COMMAND = new Command("Share", Command.OK, 1);
  public Command command;
  

  /**
   * Read only once, when the constructor schedules frameTimer, so changing it afterwards does not
   * alter the period of the running timer.
   */
  public int tickInterval = 250;
  private static final int FONT_SLOTS = 5;
  // glyph order in the font images, CHARS_PER_ROW glyphs per row
  private static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!@#$%&*()<>;-\u00a9+=?/\\'\"[]_~";
  
  /**
   * Glyph k of CHARSET sits at row k / 13 and column k % 13 of a font sheet; for example '0'
   * (index 52) is at row 4, column 0.
   */
  private static final int CHARS_PER_ROW = 13;
  /**
   * Cell size per font slot in pixels, filled in by the constructor; every line's layout uses the
   * sizes of fontIndex, even lines drawn with the highlight sheet.
   */
  public int[] charWidths = new int[FONT_SLOTS];
  public int[] charHeights = new int[FONT_SLOTS];
  public Image[] fontImages = new Image[FONT_SLOTS];
  public int fontIndex = 0;
  private int highlightFontIndex = 0;
  public int lineSpacingExtra = 0;
  
  public Image bufferImage;
  public Graphics bufferGraphics;
  
  private Chicken chicken;
  
  /**
   * Captured once at construction; the buffer image and the centring offsets are sized from these
   * values.
   */
  public int canvasWidth = getWidth();
  public int canvasHeight = getHeight();
  /**
   * Pixel offset at which paint draws the buffer; it is nonzero only while a shake is running.
   */
  public int shakeX = 0;
  public int shakeY = 0;
  
  public static final int STATE_IDLE = 0;
  public static final int STATE_MENU = 1;
  public static final int STATE_RESULT = 2;
  
  public static final int MARGIN = 8;
  
  public Timer frameTimer;
  Timer shakeTimer;
  public int screenState = STATE_IDLE;
  private Command firstCommand = null;
  private Command secondCommand = null;
  
  private int spareCounter;
  
  private Font font;
  public boolean active = true;
  /**
   * While true, the frame timer skips tick so that game updates pause during a shake.
   */
  public boolean shaking = false;
  int stepX;
  int stepY;
  
  /**
   * Inclusive range of line numbers, counted from the start of the text including scrolled-off
   * lines, drawn with the highlight sheet and colour; -1..-1 matches no line because counts start
   * at 0.
   */
  private int highlightStart = -1;
  private int highlightEnd = -1;
  
  private int textColor = 0;
  private int highlightColor = 0;
  
  /**
   * Set by drawBorder and never cleared; once set, paint clips a shake to the centred game area.
   */
  private boolean clipEnabled = false;
  public int offsetX;
  public int offsetY;
  public int boxWidth;
  public int boxHeight;
  
  public GameCanvas(Chicken chicken) {
    this.chicken = chicken;
    
    // Centres the game area when the canvas is larger; for example, a 240-wide canvas with a
    // SCREEN_WIDTH of 176 gives offsetX 32, and a smaller canvas gives 0.
    offsetX = Math.max(0, (canvasWidth - Chicken.SCREEN_WIDTH) / 2);
    offsetY = Math.max(0, (canvasHeight - Chicken.SCREEN_HEIGHT) / 2);
    boxWidth = Math.min(canvasWidth, Chicken.SCREEN_WIDTH);
    boxHeight = Math.min(canvasHeight, Chicken.SCREEN_HEIGHT);
    // Slots 0 to 2 use 7x10 cells and slots 3 and 4 use 7x6 cells; these must match the layout of
    // the font sheets.
    charWidths[0] = 7;
    charHeights[0] = 10;
    charWidths[1] = 7;
    charHeights[1] = 10;
    charWidths[2] = 7;
    charHeights[2] = 10;
    charWidths[3] = 7;
    charHeights[3] = 6;
    charWidths[4] = 7;
    charHeights[4] = 6;
    bufferImage = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = bufferImage.getGraphics();
    setCommandListener(this);
    
    frameTimer = new Timer();
    // Runs on the Timer thread, first after 1 ms and then with a fixed delay of tickInterval ms,
    // so ticks run concurrently with key and paint callbacks.
    frameTimer.schedule(new TimerTask() {
      public void run() {
        if ((frameTimer != null) && (!shaking)) {
          tick();
        }
      }
      
    }, 1L, tickInterval);
  }
  
  /**
   * Commands reach this method because the constructor registers the canvas as its own listener.
   */
  public void commandAction(Command c, Displayable d) {
    // Input and ticks are routed by screenState: 1 goes to screenManager, 2 goes to gameScreen,
    // and 0 is ignored.
    switch (screenState) {
    case STATE_MENU: 
      if (chicken.screenManager != null) {
        chicken.screenManager.commandAction(c, d);
      }
      break;
    case STATE_GAME: 
      if (chicken.gameScreen != null) {
        chicken.gameScreen.commandAction(c, d);
      }
      break;
    case STATE_IDLE: 
      break;
    }
  }
  

  /**
   * Passes on the raw key code together with its game action, so receivers can handle either.
   */
  public void keyPressed(int keyCode)
  {
    switch (screenState) {
    case STATE_MENU: 
      if (chicken.screenManager != null) {
        chicken.screenManager.keyPressed(keyCode, getGameAction(keyCode));
      }
      break;
    case STATE_GAME: 
      if (chicken.gameScreen != null) {
        chicken.gameScreen.keyPressed(keyCode, getGameAction(keyCode));
      }
      break;
    case STATE_IDLE: 
    default: 
      break; }
  }
  
  /**
   * Only the game screen receives key releases; menus react to presses alone.
   */
  public void keyReleased(int keyCode)
  {
    switch (screenState) {
    case STATE_GAME: 
      if (chicken.gameScreen != null) {
        chicken.gameScreen.keyReleased(keyCode, getGameAction(keyCode));
      }
      break;
    case STATE_IDLE: 
    case STATE_MENU: 
    default: 
      break; }
  }
  
  /**
   * chicken.updateTimer runs on every tick whatever the state, even idle, before the active screen
   * gets its own tick.
   */
  public void tick()
  {
    chicken.updateTimer();
    
    if ((screenState == STATE_MENU) && (chicken.screenManager != null)) {
      chicken.screenManager.tick();
    }
    else if ((screenState == STATE_GAME) && (chicken.gameScreen != null)) {
      chicken.gameScreen.tick();
    }
  }
  

  protected void paint(Graphics g)
  {
    // During a shake with a border drawn, the clip keeps the moving image inside the game area;
    // for shakeX -20 the clip starts at offsetX and is SCREEN_WIDTH - 20 wide. Anchor 20 is TOP |
    // LEFT.
    if ((clipEnabled) && (shakeX + shakeY != 0)) {
      int x = Math.max(offsetX, offsetX + shakeX);
      int y = Math.max(offsetY, offsetY + shakeY);
      g.setClip(x, y, Chicken.SCREEN_WIDTH - Math.abs(shakeX), Chicken.SCREEN_HEIGHT - Math.abs(shakeY));
      g.drawImage(bufferImage, shakeX, shakeY, 20);
    }
    else
    {
      // Without a border, the clip runs from the shake offset to the canvas edge.
      g.setClip(shakeX, shakeY, canvasWidth - shakeX, canvasHeight - shakeY);
      g.drawImage(bufferImage, shakeX, shakeY, 20); }
  }
  
  /**
   * Places the image a full screen away and slides it back in ten steps of 50 ms; for example,
   * canvasWidth 240 and xdir 1 give stepX 24 and shakeX -240, and xdir -1 gives stepX -24 and
   * shakeX 240. Because the start is stepX * 10, it lands exactly on 0 even when the width is not
   * a multiple of 10.
   */
  public void startShake(int xdir, int ydir)
  {
    shaking = true;
    stepX = (stepY = 0);
    
    if (xdir != 0) {
      stepX = (canvasWidth / 10);
    }
    
    if (ydir != 0) {
      stepY = (canvasHeight / 10);
    }
    
    shakeX = (stepX * 10);
    shakeY = (stepY * 10);
    
    if (xdir > 0) {
      shakeX = (-shakeX);
    } else
      stepX = (-stepX);
    if (ydir > 0) {
      shakeY = (-shakeY);
    } else
      stepY = (-stepY);
    shakeTimer = new Timer();
    shakeTimer.schedule(new TimerTask() {
      public void run() {
        shakeX += stepX;
        shakeY += stepY;
        
        // The timer stops once the offsets add up to zero; in the single-axis case this is the
        // tenth step.
        if (shakeX + shakeY == 0) {
          shakeTimer.cancel();
          shakeTimer = null;
          repaint();
          serviceRepaints();
          // Cleared only after the final repaint, so frame ticks resume with the image back in
          // place.
          shaking = false;
        }
        else {
          repaint();
          serviceRepaints();
        }
      }
    }, 1L, 50L);
  }
  


  /**
   * Does nothing when the canvas is no larger than the game area in either dimension; otherwise it
   * wipes the whole buffer to black, so it must run before any content is drawn.
   */
  public void drawBorder()
  {
    if ((canvasWidth <= Chicken.SCREEN_WIDTH) && (canvasHeight <= Chicken.SCREEN_HEIGHT)) {
      return;
    }
    clipEnabled = true;
    int x = offsetX - 2;
    int y = offsetY - 2;
    bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    bufferGraphics.setColor(0, 0, 0);
    bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
    bufferGraphics.setColor(52224);
    bufferGraphics.drawRect(x, y, boxWidth + 3, boxHeight + 3);
    bufferGraphics.drawRect(x - 2, y - 2, boxWidth + 7, boxHeight + 7);
  }
  
  /**
   * Loads /font<index>.png; any failure is swallowed and the slot stays null.
   */
  private void loadFont(int index)
  {
    try {
      fontImages[index] = Image.createImage("/font" + index + ".png");
    }
    catch (Exception e) {}
  }
  
  /**
   * Dropped sheets are reloaded on demand by the next drawWrappedText; nothing is released once
   * chicken.finished is set.
   */
  public void releaseFonts() {
    if (!chicken.finished) {
      for (int i = 0; i < FONT_SLOTS; i++) {
        fontImages[i] = null;
      }
    }
  }
  
  /**
   * An out-of-range value leaves that slot choice unchanged.
   */
  public void selectFonts(int norm, int high) {
    if ((norm >= 0) && (norm < FONT_SLOTS)) {
      fontIndex = norm;
    }
    if ((high >= 0) && (high < FONT_SLOTS)) {
      highlightFontIndex = high;
    }
  }
  
  public void setHighlightRange(int start, int end) {
    highlightStart = start;
    highlightEnd = end;
  }
  
  public void setHighlightColors(int text, int highlight) {
    textColor = text;
    highlightColor = highlight;
  }
  
  /**
   * Draws five shaded bands 12 px tall in total, then one centred line of text in slot 2.
   * Afterwards fontIndex stays 2, the highlight range is cleared and the extra line spacing is 0.
   */
  public void drawTitleBar(int x, int y, int width, int height, String text) {
    bufferGraphics.setClip(x, y, width, height);
    bufferGraphics.setColor(144, 136, 136);
    bufferGraphics.fillRect(x, y, width, 5);
    bufferGraphics.setColor(128, 120, 120);
    bufferGraphics.fillRect(x, y + 5, width, 2);
    bufferGraphics.setColor(112, 104, 112);
    bufferGraphics.fillRect(x, y + 7, width, 2);
    bufferGraphics.setColor(88, 80, 96);
    bufferGraphics.fillRect(x, y + 9, width, 2);
    bufferGraphics.setColor(72, 64, 80);
    bufferGraphics.fillRect(x, y + 11, width, 1);
    selectFonts(2, highlightFontIndex);
    lineSpacingExtra = 0;
    setHighlightRange(-1, -1);
    drawWrappedText(text, x + 2, y + 1, width - 4, charHeights[2], 0, 1);
  }
  
  /**
   * Fills black and draws three nested outlines; with columnBar set, a two-pixel divider is drawn
   * 8 px in from the right edge.
   */
  public void drawPanel(int x, int y, int width, int height, boolean columnBar)
  {
    bufferGraphics.setClip(x, y, width, height);
    bufferGraphics.setStrokeStyle(Graphics.SOLID);
    bufferGraphics.setColor(0, 0, 0);
    bufferGraphics.fillRect(x, y, width, height);
    bufferGraphics.setColor(112, 104, 112);
    bufferGraphics.drawRect(x, y, width - 1, height - 1);
    bufferGraphics.setColor(144, 136, 136);
    bufferGraphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    bufferGraphics.setColor(56, 48, 72);
    bufferGraphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    
    if (columnBar) {
      bufferGraphics.setColor(144, 136, 136);
      bufferGraphics.drawLine(x + width - 8, y + 2, x + width - 8, y + height - 2);
      bufferGraphics.setColor(56, 48, 72);
      bufferGraphics.drawLine(x + width - 8 - 1, y + 2, x + width - 8 - 1, y + height - 3);
    }
  }
  

  /**
   * The 5 px track sits 2 px right of the area and is height + 2 tall. Example: total 20, visible
   * 5 and height 40 give h 42 and barHeight 10, and first 15 puts barY at o + 31.
   */
  public void drawScrollBar(int total, int visible, int first, int x, int y, int width, int height)
  {
    int offset = x + width + 2; int o = y - 1;
    int w = 5; int h = height + 2;
    bufferGraphics.setClip(offset, o, w, h);
    bufferGraphics.setColor(40, 32, 64);
    bufferGraphics.fillRect(offset, o, w, h);
    bufferGraphics.setColor(56, 48, 72);
    bufferGraphics.drawRect(offset, o + 1, w - 1, h - 2);
    
    // A thumb is drawn only when the content overflows, which also keeps total - visible above
    // zero for the division.
    if (total > visible)
    {
      int barHeight = Math.max(h * visible / total, 5);
      int barY = o + (height - barHeight + 1) * first / (total - visible);
      bufferGraphics.setColor(173, 173, 173);
      bufferGraphics.fillRect(offset, barY, w, barHeight);
      bufferGraphics.setColor(255, 255, 255);
      bufferGraphics.drawLine(offset, barY, offset + w, barY);
      bufferGraphics.drawLine(offset, barY, offset, barY + barHeight);
      bufferGraphics.setColor(0, 0, 0);
      bufferGraphics.drawLine(offset + w - 1, barY, offset + w - 1, barY + barHeight);
      bufferGraphics.drawLine(offset + 1, barY + barHeight, offset + 8, barY + barHeight);
    }
  }
  

  /**
   * Skips the first `first` wrapped lines, draws at most as many lines as fit in height, and
   * returns true if text still remains after that. Missing font sheets are loaded first.
   */
  public boolean drawWrappedText(String text, int x, int y, int width, int height, int first, int alignment)
  {
    boolean more = false;
    int done = 0;
    

    int y2 = y;
    int index = fontIndex;
    

    if (fontImages[fontIndex] == null) {
      loadFont(fontIndex);
    }
    if (fontImages[highlightFontIndex] == null) {
      loadFont(highlightFontIndex);
    }
    
    // The drawing height is clipped so that no lines are laid out below the canvas.
    if (y + height > canvasHeight)
    {
      height = canvasHeight - y;
    }
    
    // Example: width 100 with 7 px cells allows 14 characters per line.
    int max = width / charWidths[fontIndex];
    int maxLines = height / (charHeights[fontIndex] + lineSpacingExtra);
    int length = text.length();
    

    int count = 0;int number = 0;int part = 0;int endPos = 0;String current;
    while ((length > 0) && (count < maxLines + first))
    {
      int lead = 0;
      boolean underline = false;
      
      index = ((count >= highlightStart) && (count <= highlightEnd) ? highlightFontIndex : fontIndex);
      

      // a leading '`' underlines the line
      if (text.charAt(0) == '`') {
        underline = true;
        text = text.substring(1);
        length--;
      }
      
      // '|' forces a line break
      number = text.indexOf('|');
      

      // With no '|' within reach, the break is chosen in this order: the whole rest if it fits; at
      // max if that character is a space; at the last space before max, with lead 1; otherwise a
      // hard cut at max.
      if ((number == -1) || (number > max)) {
        if (length <= max)
        {
          endPos = length;
        }
        else if (text.charAt(max) == ' ')
        {
          endPos = max;
        }
        else
        {
          number = text.substring(0, max).lastIndexOf(' ');
          if (number != -1) {
            lead = 1;
            endPos = number;
          } else {
            endPos = max;
          }
        }
      } else {
        // The '|' is kept in this line's slice and then turned into a space, which the trim
        // removes.
        endPos = number + 1;
      }
      


      current = text.substring(0, endPos);
      current = current.replace('|', ' ');
      

      text = text.substring(endPos);
      // Trimming drops the space at the break, so the next line starts on a word.
      text = text.trim();
      length = text.length();
      
      current = current.trim();
      part = current.length();
      

      // Subtracting first lets skipped lines take no vertical space.
      y2 = y + (count - first) * (charHeights[fontIndex] + lineSpacingExtra);
      if (alignment == 0) {
        endPos = x;
      } else if (alignment == 1) {
        // Alignment 0 is left, 1 is centred and anything else is right; for example, width 100
        // with 10 characters of 7 px starts 15 px in.
        endPos = x + (width - part * charWidths[fontIndex]) / 2;
      } else {
        endPos = x + width - part * charWidths[fontIndex];
      }
      
      if (count >= first) {
        if (underline)
        {

          if ((count >= highlightStart) && (count <= highlightEnd)) {
            bufferGraphics.setColor(highlightColor);
          } else {
            bufferGraphics.setColor(textColor);
          }
          bufferGraphics.setClip(endPos, y2 + charHeights[fontIndex] - 1, charWidths[fontIndex] * part, 1);
          bufferGraphics.drawLine(endPos, y2 + charHeights[fontIndex] - 1, endPos + charWidths[fontIndex] * part, y2 + charHeights[fontIndex] - 1);
        }
        

        // Each glyph is drawn by clipping to one cell and offsetting the whole sheet; for example,
        // 'N' (index 13, row 1, column 0) draws the sheet at (endPos, y2 - 10) with 10 px cells.
        // Characters not in CHARSET, such as spaces, leave an empty cell.
        for (int i = 0; i < part; i++) {
          int k = CHARSET.indexOf(current.charAt(i));
          if (k != -1) {
            number = k / CHARS_PER_ROW;
            k -= number * CHARS_PER_ROW;
            number *= charHeights[fontIndex];
            k *= charWidths[fontIndex];
            bufferGraphics.setClip(endPos, y2, charWidths[fontIndex], charHeights[fontIndex]);
            bufferGraphics.drawImage(fontImages[index], endPos - k, y2 - number, 20);
          }
          endPos += charWidths[fontIndex];
          done++;
        }
      } else
        done += part;
      count++;
      done += lead;
    }
    if (length > 0) {
      more = true;
    } else
      more = false;
    return more;
  }
  
  /**
   * Uses the same break rules as drawWrappedText, without drawing or highlighting, and returns the
   * number of lines the whole text needs.
   */
  public int countLines(String text, int x, int y, int width, int height) {
    if (y + height > canvasHeight)
    {
      height = canvasHeight - y;
    }
    
    int max = width / charWidths[fontIndex];
    int done = 0;
    int length = text.length();
    

    int endPos = 0;
    while (length > 0) {
      if (text.charAt(0) == '`') {
        text = text.substring(1);
        length--;
      }
      int splitPos = -1;
      
      splitPos = text.indexOf('|');
      

      if ((splitPos == -1) || (splitPos > max)) {
        if (length <= max)
        {
          endPos = length;
        }
        else if (text.charAt(max) == ' ')
        {
          endPos = max;
        }
        else
        {
          splitPos = text.substring(0, max).lastIndexOf(' ');
          if (splitPos != -1) {
            endPos = splitPos;
          } else {
            endPos = max;
          }
        }
      } else {
        endPos = splitPos + 1;
      }
      
      text = text.substring(endPos);
      text = text.trim();
      length = text.length();
      
      done++;
    }
    
    return done;
  }
  
  /**
   * Builds text, then pad characters, then data, to a total of length characters; for example,
   * "Time", "2:05" and length 12 give "Time" followed by four pads and "2:05". When it overflows,
   * data is cut to fit and ends in "~", so text must stay shorter than length or substring throws.
   */
  public String padText(String text, String data, int length, char pad) {
    StringBuffer nLine = new StringBuffer(length + 1);
    int extra = length - (text.length() + data.length());
    data.trim();
    nLine.append(text);
    for (int j = 0; j < extra; j++) {
      nLine.append(pad);
    }
    if (extra < 0) {
      nLine.append(new StringBuffer().append(data.substring(0, length - text.length() - 1)).append("~").toString());
    } else {
      nLine.append(data);
    }
    return nLine.toString();
  }
  
  /**
   * Turns seconds into m:ss before padding; 125 becomes "2:05" and 600 becomes "10:00".
   */
  public String formatTime(String cap, long time, int indent, char pad)
  {
    long mins = time / 60L;
    long secs = time - mins * 60L;
    String stime = "";
    if (secs < 10L) {
      stime = new StringBuffer().append(mins).append(":0").append(secs).toString();
    } else {
      stime = new StringBuffer().append(mins).append(":").append(secs).toString();
    }
    return padText(cap, stime, indent, pad);
  }
}

/*
 * Draws the menu chrome for a GameCanvas: a tiled border frame around the whole screen, a smaller
 * centred box, the two soft-key labels and a scrolling tiled background. loadMenuImages must run
 * before setSmallMenuSize, which reads the corner image height. drawMenuFrame must run before
 * drawMenuText, which reads the label row that drawMenuFrame sets. Corner images are strips of
 * four equal cells stacked vertically, one per corner, and each edge tile holds two halves. Each
 * piece is drawn by clipping to one cell and shifting the image so that cell lands inside the
 * clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRenderer
{
  public GameCanvas canvas;
  private Image corner, tileRight, background;
  public Image tileLeft, tileTop, tileBottom, smallCorner;
  Image title;
  /**
   * Top row of the soft-key labels, set by drawMenuFrame and read by drawMenuText; it stays 0
   * until a frame has been drawn.
   */
  private int textY;
  /**
   * Frame origin and outer size from the last drawMenuFrame; the origin goes negative when
   * rounded-up tile counts make the frame larger than the screen.
   */
  private int frameX, frameY, frameInnerWidth, frameInnerHeight;
  public int smallMenuWidth, smallMenuHeight, smallMenuX, smallMenuY;
  public int smallLeftInset, smallRightInset;
  private int smallTopInset, smallBottomInset;
  public int titleY, spaceForMenu;
  /**
   * drawBackground reads scrollX and scrollY as fixed-point positions; initBackground resets all
   * of these.
   */
  int bgOffsetX, bgOffsetY, startOffsetX, startOffsetY, scrollX, scrollY, scrollSpeed;
  public int viewWidth, viewHeight, viewX, viewY;
  
  public MenuRenderer(GameCanvas canvas)
  {
    this.canvas = canvas;
  }
  
  public final void loadMenuImages(boolean loadTitle)
  {
    corner = canvas.loadImage("MENUCORNER");
    tileLeft = canvas.loadImage("MENUTILESL");
    tileTop = canvas.loadImage("MENUTILEST");
    tileRight = canvas.loadImage("MENUTILESR");
    tileBottom = canvas.loadImage("MENUTILESB");
    if (loadTitle)
    {
      title = canvas.loadImage("TITLE");
      // Places the title just above one text line at the bottom of the screen; screens under 150
      // pixels high get it 4 pixels lower.
      titleY = canvas.screenHeight - canvas.lineHeight - title.getHeight() + 3;
      if (canvas.screenHeight < 150) titleY = canvas.screenHeight - canvas.lineHeight - title.getHeight() + 7;
      // Both corner terms equal a sixteenth of the corner height, so a 64-pixel corner and a
      // 40-pixel title on a 208-pixel screen leave 208 - (4 + 4 + 40) = 160.
      spaceForMenu = canvas.screenHeight - (corner.getHeight() / 4 / 4 + corner.getHeight() / 16 + title.getHeight());
    }
  }
  
  public final void setSmallMenuSize(int width, int height)
  {
    // The small corner image is reloaded on every call.
    smallCorner = canvas.loadImage("MENUSMALLCORNER");
    smallMenuWidth = width;
    smallMenuHeight = height;
    // Insets are chosen by the corner image width; any width other than 88, 60 or 43 keeps the
    // insets from the previous call, or 0 on the first.
    if (smallCorner.getWidth() == 88)
    {
      smallLeftInset = 9;
      smallRightInset = 9;
      smallTopInset = 9;
      smallBottomInset = 9;      
    }
    if (smallCorner.getWidth() == 60)
    {
      smallLeftInset = 4;
      smallRightInset = 4;
      smallTopInset = 6;
      smallBottomInset = 6;      
    }    
    if (smallCorner.getWidth() == 43)
    {
      smallLeftInset = 4;
      smallRightInset = 4;
      smallTopInset = 6;
      smallBottomInset = 6;      
    }
    // Centres the box horizontally, e.g. a 120-wide box on a 176-wide screen gets x = 28.
    smallMenuX = (canvas.screenWidth - smallMenuWidth) / 2;
    smallMenuY = corner.getHeight() / 16;
  }
  
  public final void drawMenuText(Graphics g)
  {
    int leftX = 0;
    int rightX = 0;
    // Without side tiles both labels start at x = 0; with them, the left label is inset two thirds
    // of the left tile width and the right label ends the same distance from the right edge.
    if (this.tileLeft != null && this.tileRight != null)
    {
      leftX = (tileLeft.getWidth() << 1) / 3;
      // With a 12-pixel tile, a 176-pixel screen and a 30-pixel label, rightX = 176 - 8 - 30 =
      // 138.
      rightX = canvas.screenWidth - (tileRight.getWidth() << 1) / 3 - canvas.measureText(canvas.rightLabel, 0, true);
    }
    if (canvas.leftLabel != "") canvas.drawText(g, canvas.leftLabel, leftX, textY, 0, 0, 0, 0);
    if (canvas.rightLabel != "") canvas.drawText(g, canvas.rightLabel, rightX, textY, 0, 0, 0, 0);
  }  
  
  public final void drawMenuFrame(Graphics g)
  {
    // numX and numY count the edge tiles between the corners; vertical tiles step by half the left
    // tile height because each tile image holds two halves.
    int numX = (canvas.screenWidth - (corner.getWidth() << 1)) / tileTop.getWidth();
    int numY = (canvas.screenHeight - ((corner.getHeight() / 4) << 1)) / (tileLeft.getHeight() / 2);
    int spareX = canvas.screenWidth - (corner.getWidth() << 1);
    int spareY = canvas.screenHeight - ((corner.getHeight() / 4) << 1);
    // Rounds the counts up so the tiles cover the gap: a 180-wide screen with 24-pixel corners and
    // 16-pixel tiles leaves 132, giving 8 then 9 tiles, a 192-wide frame and frameX = -6, which
    // splits the overhang evenly.
    if (numX* tileTop.getWidth() < spareX) numX++;
    if (numY * tileLeft.getHeight() / 2 < spareY) numY++;
    frameInnerWidth = (this.corner.getWidth() << 1) + numX * tileTop.getWidth();
    frameInnerHeight = ((this.corner.getHeight() / 4) << 1) + numY * tileLeft.getHeight() / 2;
    frameX = (canvas.screenWidth - frameInnerWidth) / 2;
    frameY = (canvas.screenHeight - frameInnerHeight) / 2;
    // Offsets of the lower and right corner cells from the frame origin, equal to the inner size
    // minus one corner cell.
    int bottomY = corner.getHeight() / 4 + numY * tileLeft.getHeight() / 2;
    int rightX = corner.getWidth() + numX * tileTop.getWidth();

    // Label row sits half a line, one big-font height and 3 more pixels above the bottom, e.g. 208
    // - 8 - 16 - 3 = 181 for a 16-pixel line and font.
    textY = canvas.screenHeight - canvas.lineHeight / 2 - canvas.bigFontHeight;
    textY -= 3;
    // Resets any clip left by earlier drawing so the margin fills reach the whole screen.
    g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight); 
    g.setColor(canvas.frameColor);
    // Paints the margins outside the frame in frameColor.
    g.fillRect(0, 0, frameX, canvas.screenHeight);
    g.fillRect(0, 0, canvas.screenWidth, frameY);
    g.fillRect(frameX + frameInnerWidth, 0, frameX, canvas.screenHeight);
    g.fillRect(0, frameY + frameInnerHeight, canvas.screenWidth, frameY);
    
    // Each top and bottom tile is clipped to half its height; the first numX / 2 tiles show the
    // upper half and the rest lift the image to show the lower half, so with 9 tiles, 4 use the
    // upper half and 5 the lower.
    for (int k = 0; k < numX; k++)
    {
      g.setClip(frameX + corner.getWidth() + k * tileTop.getWidth(), frameY, tileTop.getWidth(), tileTop.getHeight() / 2);
      if (k < numX / 2)
      {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image drawn here.
        g.drawImage(tileTop, frameX + corner.getWidth() + k * tileTop.getWidth(), frameY, 20);
      }
      else
      {
        g.drawImage(tileTop, frameX + corner.getWidth() + k * tileTop.getWidth(), frameY - tileTop.getHeight() / 2, 20);
      }

      g.setClip(frameX + corner.getWidth() + k * tileBottom.getWidth(), frameY + frameInnerHeight - tileBottom.getHeight() / 2, tileBottom.getWidth(), tileBottom.getHeight() / 2);
      if (k < numX / 2)
      {
        g.drawImage(tileBottom, frameX + corner.getWidth() + k * tileBottom.getWidth(), frameY + frameInnerHeight - tileBottom.getHeight() / 2, 20);
      }
      else
      {
        g.drawImage(tileBottom, frameX + corner.getWidth() + k * tileBottom.getWidth(), frameY + frameInnerHeight - tileBottom.getHeight() / 2 - tileBottom.getHeight() / 2, 20);
      }
    }
    // Side tiles split the same way along the height.
    for (int k = 0; k < numY; k++)
    {
      g.setClip(frameX, frameY + corner.getHeight() / 4 + k * tileLeft.getHeight() / 2, tileLeft.getWidth(), tileLeft.getHeight() / 2);
      if (k < numY / 2)
      {
        g.drawImage(tileLeft, frameX, frameY + corner.getHeight() / 4 + k * tileLeft.getHeight() / 2, 20);
      }
      else
      {
        g.drawImage(tileLeft, frameX, frameY + corner.getHeight() / 4 + k * tileLeft.getHeight() / 2 - tileLeft.getHeight() / 2, 20);
      }
      
      g.setClip(frameX + frameInnerWidth - tileRight.getWidth(), frameY + corner.getHeight() / 4 + k * tileRight.getHeight() / 2, tileRight.getWidth(), tileRight.getHeight() / 2);
      if (k < numY / 2)
      {
        g.drawImage(tileRight, frameX + frameInnerWidth - tileRight.getWidth(), frameY + corner.getHeight() / 4 + k * tileRight.getHeight() / 2, 20);
      }
      else
      {
        g.drawImage(tileRight, frameX + frameInnerWidth - tileRight.getWidth(), frameY + corner.getHeight() / 4 + k * tileRight.getHeight() / 2 - tileRight.getHeight() / 2, 20);
      }
    }
    
    // Corners use cell 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right, each picked by
    // lifting the image that many cell heights; the clip is left on the last corner cell.
    g.setClip(frameX, frameY, corner.getWidth(), corner.getHeight() / 4);
    g.drawImage(corner, frameX, frameY, 20);

    g.setClip(frameX + rightX, frameY, corner.getWidth(), corner.getHeight() / 4);
    g.drawImage(corner, frameX + rightX, frameY - corner.getHeight() / 4, 20);

    g.setClip(frameX, frameY + bottomY, corner.getWidth(), corner.getHeight() / 4);
    g.drawImage(corner, frameX, frameY + bottomY - (corner.getHeight() / 4) * 2, 20);

    g.setClip(frameX + rightX, frameY + bottomY, corner.getWidth(), corner.getHeight() / 4);
    g.drawImage(corner, frameX + rightX, frameY + bottomY - (corner.getHeight() / 4) * 3, 20);
  }
  
  public final void drawSmallMenu(Graphics g)
  {
    // Offsets of the lower and right corner cells from the box origin; the box is drawn as clipped
    // top band, middle and bottom band, with the corner cells laid over them last.
    int bottomOffset = smallMenuHeight - smallCorner.getHeight() / 4;
    int rightOffset = smallMenuWidth - smallCorner.getWidth();
    int tx = this.smallMenuX;
    int ty = this.smallMenuY;
    int tw = this.smallMenuWidth;
    int th = this.smallMenuHeight;
    
    g.setColor(canvas.boxColor);
    // Top band fill starts smallTopInset pixels down and spans only between the corners, with four
    // 1-pixel edge lines in boxEdgeColor1 to 4 on rows inset to inset + 3.
    g.setClip(tx, ty, tw, smallCorner.getHeight() / 4);
    g.fillRect(tx + smallCorner.getWidth(), ty + this.smallTopInset, tw - 2 * smallCorner.getWidth(), (smallCorner.getHeight() / 4) - this.smallTopInset);
    g.setColor(canvas.boxEdgeColor1);
    g.fillRect(tx + smallCorner.getWidth(), ty + this.smallTopInset, tw - 2 * smallCorner.getWidth(), 1);
    g.setColor(canvas.boxEdgeColor2);
    g.fillRect(tx + smallCorner.getWidth(), ty + 1 + this.smallTopInset, tw - 2 * smallCorner.getWidth(), 1);
    g.setColor(canvas.boxEdgeColor3);
    g.fillRect(tx + smallCorner.getWidth(), ty + 2 + this.smallTopInset, tw - 2 * smallCorner.getWidth(), 1);
    g.setColor(canvas.boxEdgeColor4);
    g.fillRect(tx + smallCorner.getWidth(), ty + 3 + this.smallTopInset, tw - 2 * smallCorner.getWidth(), 1);
    
    g.setColor(canvas.boxColor);
    // Middle section between the side insets, excluding the corner rows; with insets of 4, the
    // left edge lines fall at x + 4 to x + 7 and the right ones at x + tw - 5 down to x + tw - 8.
    g.setClip(tx + this.smallLeftInset, ty + smallCorner.getHeight() / 4, tw - this.smallLeftInset - this.smallRightInset, th - 2 * smallCorner.getHeight() / 4);
    g.fillRect(tx + this.smallLeftInset, ty + smallCorner.getHeight() / 4, tw - this.smallLeftInset - this.smallRightInset, th - 2 * smallCorner.getHeight() / 4);
    
    g.setColor(canvas.boxEdgeColor1);
    g.fillRect(tx + this.smallLeftInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.fillRect(tx + tw - 1 - this.smallRightInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.setColor(canvas.boxEdgeColor2);
    g.fillRect(tx + 1 + this.smallLeftInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.fillRect(tx + tw - 2 - this.smallRightInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.setColor(canvas.boxEdgeColor3);
    g.fillRect(tx + 2 + this.smallLeftInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.fillRect(tx + tw - 3 - this.smallRightInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.setColor(canvas.boxEdgeColor4);
    g.fillRect(tx + 3 + this.smallLeftInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    g.fillRect(tx + tw - 4 - this.smallRightInset, ty + smallCorner.getHeight() / 4, 1, th - 2 * smallCorner.getHeight() / 4);
    
    g.setColor(canvas.boxColor);
    // Bottom band mirrors the top, its edge lines running upward from smallBottomInset pixels
    // above the box bottom.
    g.setClip(tx, ty + th - smallCorner.getHeight() / 4, tw, smallCorner.getHeight() / 4);
    g.fillRect(tx + smallCorner.getWidth(), ty + th - smallCorner.getHeight() / 4, tw - 2 * smallCorner.getWidth(), (smallCorner.getHeight() / 4) - this.smallBottomInset);
    g.setColor(canvas.boxEdgeColor1);
    g.fillRect(tx + smallCorner.getWidth(), ty + th - 1 - this.smallBottomInset, tw - 2 * smallCorner.getWidth(), 1);
    g.setColor(canvas.boxEdgeColor2);
    g.fillRect(tx + smallCorner.getWidth(), ty + th - 2 - this.smallBottomInset, tw - 2 * smallCorner.getWidth(), 1);
    g.setColor(canvas.boxEdgeColor3);
    g.fillRect(tx + smallCorner.getWidth(), ty + th - 3 - this.smallBottomInset, tw - 2 * smallCorner.getWidth(), 1);
    g.setColor(canvas.boxEdgeColor4);
    g.fillRect(tx + smallCorner.getWidth(), ty + th - 4 - this.smallBottomInset, tw - 2 * smallCorner.getWidth(), 1);
    
    // Same four-cell corner selection as the large frame; the clip is left on the last corner
    // cell.
    g.setClip(tx, ty, smallCorner.getWidth(), smallCorner.getHeight() / 4);
    g.drawImage(smallCorner, tx, ty, 20);

    g.setClip(tx + rightOffset, ty, smallCorner.getWidth(), smallCorner.getHeight() / 4);
    g.drawImage(smallCorner, tx + rightOffset, ty - (smallCorner.getHeight() / 4), 20);

    g.setClip(tx, ty + bottomOffset, smallCorner.getWidth(), smallCorner.getHeight() / 4);
    g.drawImage(smallCorner, tx, ty + bottomOffset - (smallCorner.getHeight() / 4) * 2, 20);

    g.setClip(tx + rightOffset, ty + bottomOffset, smallCorner.getWidth(), smallCorner.getHeight() / 4);
    g.drawImage(smallCorner, tx + rightOffset, ty + bottomOffset - (smallCorner.getHeight() / 4) * 3, 20);
  }
  
  public final void initBackground()
  {
    scrollX = 0;
    scrollY = 0;
    scrollSpeed = 20;
    startOffsetX = canvas.random(64) - 32;
    startOffsetY = canvas.random(64) - 32;
    bgOffsetX = 0;
    bgOffsetY = 0;
    background = canvas.loadImage("BACKGROUND");
    // The view starts as the whole screen.
    viewWidth = canvas.screenWidth;
    viewHeight = canvas.screenHeight;
    viewX = 0;
    viewY = 0;
  }
  
  public final void drawBackground(Graphics g)
  {
    // scroll positions are kept in fixed point with 11 fractional bits
    int dy = scrollY >> 11;
    int dx = scrollX >> 11;

    // Without a background image, a solid fill is drawn instead.
    if (background != null)
    {
      // Removes whole image heights, keeping the sign of dy because Java division truncates toward
      // zero; a positive result is moved down one more height below, so dy ends in (-h, 0].
      if (Math.abs(dy) / background.getHeight() > 0)
      {
        dy -= dy / background.getHeight() * background.getHeight();
      }      
      if (Math.abs(dx) / background.getWidth() > 0)
      {
        // dx keeps its remainder minus one more width, e.g. for width 32, 70 becomes -26 and -70
        // becomes -38, while a small value such as 10 is shifted by the check below to -22.
        dx = dx - (dx / background.getWidth()) * background.getWidth() - background.getWidth();
      }
      if (dx > 0)     dx -= background.getWidth();
      if (dy > 0)     dy -= background.getHeight();
      // Drawing is clipped to the view's rows.
      g. setClip(0, viewY, viewWidth, viewHeight);
      // Tiles run from the wrapped offset to two images past the screen so negative offsets still
      // cover it; 32-pixel tiles on a 208-high screen give rows i = 0 to 8.
      for (int i = 0; (i - 2) * background.getHeight() < canvas.screenHeight; i++)
      {
        for (int j = 0; (j - 2) * background.getWidth() < canvas.screenWidth; j++)
        {
          g.drawImage(background, j * background.getWidth() + dx, i * background.getHeight() + dy - 1, 20);
        }
      }
    }
    else
    {
      // The backColor fill is also limited by the view clip.
      g. setClip(0, viewY, viewWidth, viewHeight);
      g.setColor(canvas.backColor);
      g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
    }
  }
}

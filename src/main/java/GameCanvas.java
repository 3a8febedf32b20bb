/*
 * Runs a brick-breaking game as a screen state machine on a MIDP canvas. setState drops the
 * previous screen's images, loads what the new state needs and lays out its menu or wrapped text.
 * update advances the current state once per tick from the key flags, and paint draws it; a few
 * screens also read keys or advance timers inside paint. Fonts, strings, colours and sounds are
 * loaded one step every few ticks during LOADING_SCREEN, so the text helpers only work after that.
 * Progress, score, lives, sound mode and player name sit in saveSlots, with persistState called
 * after they change, while tickCount, textLines, selectedOption and paused are shared by all
 * states and reset by setState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each state constant below selects one branch in setState, update and paint.
 */
public final class GameCanvas extends BaseCanvas
{

	//----INTRO
	private static final int LOADING_SCREEN = 1;

	/**
	 * init enters this state, and the intro then runs LOGO_SCREEN, TITLE_SCREEN, LOADING_SCREEN,
	 * SOUND_QUESTION and MAIN_MENU in that order.
	 */
	private static final int LOGO_SCREEN = 3;
	private static final int TITLE_SCREEN = 4;

	//----GAME
	private static final int SOUND_QUESTION = 6;
	/**
	 * Holding state entered when transitionPending is set: setState parks the real target in
	 * pendingState, and update switches to it once more than four ticks have passed, so the
	 * target's images are loaded only then.
	 */
	private static final int WAIT_SCREEN = 7;
	private static final int MAIN_MENU = 8;
	private static final int NEW_GAME_QUESTION = 9;
	private static final int OPTIONS_MENU = 10;
	private static final int MAIN_GAME = 13;
	private static final int INSTRUCTIONS = 14;
	private static final int CREDITS = 15;
	/**
	 * Lets the player browse the unlocked levels with left and right, showing each level's image
	 * and string 200 + currentLevel.
	 */
	private static final int LEVEL_INFO_MENU = 16;
	/**
	 * Never painted: setState always moves on at once to LEVEL_SCREEN, or to GAME_COMPLETE_SCREEN
	 * after the last level.
	 */
	private static final int NEXT_LEVEL = 17;
	/**
	 * Also passes straight through: setState clears the saved progress and then enters MAIN_MENU.
	 */
	private static final int RESTART_SCREEN = 18;
	/**
	 * LEVEL_COMPLETE and GAME_OVER are assigned by endRound without calling setState, so the game
	 * images stay loaded and paint keeps drawing the board under them.
	 */
	private static final int LEVEL_COMPLETE = 19;
	private static final int GAME_OVER = 20;
	private static final int LEVEL_SCREEN = 21;
	private static final int GAME_COMPLETE_SCREEN = 22;
	/**
	 * This state's only timer runs inside paint, which counts ticks there and leaves for
	 * MAIN_MENU.
	 */
	private static final int ENDING_SCREEN = 25;

	//---- music tracks
	private static final int MENU_MUSIC = 0;
	private static final int LOSE_MUSIC = 1;
	private static final int WIN_MUSIC = 2;
	private static final int GAME_MUSIC = 3;

	//----
	public boolean soundEnabled;
	/**
	 * 1 means music plays (playMusic only starts a track in this mode), 2 means only the select
	 * effect plays; the value is stored in saveSlots[3].
	 */
	public int soundMode;
	/**
	 * Index of the playing track, or -1 when none is playing.
	 */
	private int activeTrack;
	private Sprite[] musicTracks;
	private SoundClip selectSound;
	public SoundClip platformSound;
	public SoundClip bonusSound;
	public SoundClip brickSound;
	public int lineHeight;
	/**
	 * Target state kept while WAIT_SCREEN is shown.
	 */
	private int pendingState;
	/**
	 * Set just before a setState call to route that call through WAIT_SCREEN; setState clears it
	 * again.
	 */
	private boolean transitionPending;
	//----
	private Image smallFont1,smallFont2;
	/**
	 * Glyph widths indexed by the low byte of a character; characters missing from the glyph table
	 * keep width 0.
	 */
	private byte[]  smallFontWidths;
	private byte    smallFontSpace,smallFontHeight;
	/**
	 * Vertical offset of each glyph inside the font strip image, a multiple of the font height.
	 */
	private short[] smallFontOffsets;
	private Image bigFont1,bigFont2;
	private byte[]  bigFontWidths;
	private short[] bigFontOffsets;
	private byte    bigFontSpace;
	/**
	 * Height of a menu row; also used for the MAIN_MENU box size and the options layout.
	 */
	public byte     bigFontHeight;
	//----
	private int menuX, menuY, menuWidth, menuHeight;
	/**
	 * Number of menu rows shown at once, computed by layoutMenu from the box height.
	 */
	private int maxVisibleItems;
	/**
	 * Absolute index of the highlighted item in menuItems, not relative to the visible page.
	 */
	private int menuSelectionAbs;
	/**
	 * Index of the first menu item shown; the visible rows are itemPageOffset to itemPageOffset +
	 * maxVisibleItems - 1.
	 */
	private int itemPageOffset;
	/**
	 * Screen y of the first visible row, chosen so the rows are centred in the menu box.
	 */
	private int itemsTop;
	private int itemSpacing;
	private int textOffset;
	private int selectedMode;
	private int textMode;
	private int borderWidth;
	private int itemAlignment;
	private int itemHeight;
	/**
	 * Full untruncated width of each item; paint and update compare it with menuWidth to decide
	 * between an ellipsis and horizontal scrolling.
	 */
	private int[] menuItemWidths;
	/**
	 * Left x of each item after centring, measured on the possibly truncated label.
	 */
	private int[] itemX;
	private int[] itemY;
	private String[] menuItems;
	/**
	 * Counts ticks before the selected long item starts or reverses its scroll.
	 */
	private int scrollTimer;
	private int wideCharWidth;
	/**
	 * Pixels per tick of the selected item's scroll; its sign flips at each end of the travel.
	 */
	private int menuSpeed;
	/**
	 * Current horizontal scroll of the selected long item, zero or negative.
	 */
	private int scrollOffsetX;
	private int menuSpeedBase = 2;
	private int scrollTimerParamMax = 12;
	/**
	 * Number of menu rows already revealed after the first; paint stops at the first row whose
	 * index is above it.
	 */
	private int revealedItems;
	private int revealTimer;
	private int revealDelay = 2;

	private String[]   strings;
	/**
	 * Per-string metadata packed as (third byte << 8) | first byte; wrapStringById uses the high
	 * part as extra spacing and the low part as text mode.
	 */
	private int[]      stringMeta;
	private DataReader stringReader;
	public  Image background;
	private Image titleImage;
	private Image flashImage;
	//---- colors
	public int backColor;
	private int bgColor;
	private int lineColor;
	private int accentColor;
	//----
	public  int hudColor,boxColor,boxEdgeColor1,boxEdgeColor2,boxEdgeColor3,boxEdgeColor4,frameColor;
	/**
	 * Reused per state: the highlighted row in OPTIONS_MENU, and the first visible line of
	 * scrolling text in GAME_COMPLETE_SCREEN, INSTRUCTIONS and CREDITS.
	 */
	private int selectedOption;
	/**
	 * Incremented once per update (and also per paint in ENDING_SCREEN), reset to 0 by setState;
	 * most timed transitions compare against it.
	 */
	private int tickCount;
	/**
	 * Next step of the loading sequence, 0 to 12.
	 */
	private int loadStep;
	private int bottomBarHeight;
	//----BOTTOM LABELS
	public String leftLabel,rightLabel;
	//----
	private boolean menuVisible;
	/**
	 * Five-character player name, saved character by character in saveSlots[9] to saveSlots[13].
	 */
	private StringBuffer highScoreName;

	private String[] textLines;
	/**
	 * Number of levels completed, saved in saveSlots[5]; a new round starts at level
	 * unlockedLevels + 1.
	 */
	private int unlockedLevels;
	/**
	 * Zero-based level index used to pick level images and the level text string.
	 */
	private int currentLevel;
	/**
	 * Pause flag for MAIN_GAME, LEVEL_COMPLETE and GAME_OVER; while set, soft keys mean quit to
	 * menu or resume.
	 */
	private boolean paused;
	private int titleX,titleY,titleOffsetY;
	private GameBoard gameBoard;
	/**
	 * Picks the next "B" image for each new round; it wraps to 0 when the image for the current
	 * index does not load.
	 */
	private int backgroundIndex;
	/**
	 * Set when a round starts so the first game paint draws the menu background once.
	 */
	private boolean menuDirty;
	public MenuRenderer menuPanel;
	/**
	 * Maps each MAIN_MENU row to an action code handled in update: 0 new game, 1 start the next
	 * level, 2 level browser, 4 sound toggle, 5 instructions, 6 credits, 7 exit.
	 */
	private int[] menuActions;
	/**
	 * Four positions for the flash image on the logo screen, refreshed every fourth tick.
	 */
	private int[] flashX,flashY;

	public final void init()
	{
		// Must start at -1: with the default 0, the first stopMusic would index musicTracks, which
		// stays null until load step 5.
		activeTrack = -1;
		backgroundIndex = 0;
		// Both helpers must exist before the first update, which moves menuPanel's background on
		// every tick.
		gameBoard = new GameBoard(this);
		menuPanel = new MenuRenderer(this);
		setState(LOGO_SCREEN);
	}

	private void setLabels(int left,int right,int mode)
	{
		// Mode -1 turns each id into its string, with id -1 giving an empty label, e.g.
		// setLabels(-1,6,-1) leaves the left label empty and sets the right to string 6; any other
		// mode clears both labels.
		if(mode == -1)
		{
			if(left == -1)
				leftLabel = "";
			else
				leftLabel = getString(left);
			if(right == -1)
			{
				rightLabel = "";
				return;
			}
			rightLabel = getString(right);
			return;
		}
		leftLabel = "";
		rightLabel = "";
	}

	private void loadFonts()
	{
		// Loads the small font, then the big font the same way: an image strip plus a data file of
		// space width, glyph height and (character, width) pairs.
		smallFont1 = loadImage("FS1");
		smallFont2 = loadImagePair("FS1","FS2");
		DataReader reader = openData("FS");
		smallFontSpace =  reader.readByte();
		smallFontHeight = reader.readByte();
		smallFontWidths   = new byte[256];
		// Text lines are spaced four pixels more than the small glyph height.
		lineHeight = smallFontHeight + 4;
		smallFontOffsets  = new short[256];
		for(int i = 0;i < 256;i++)
			smallFontWidths[i] = 0;
		int id = 0;
		int offset = 0;
		byte p;
		// the glyph table ends with a 0xff byte
		while(id != -1 && (p = reader.readByte()) != -1)
		{
			// Each pair names a character and its width; glyphs are stacked in file order, so with
			// height 10 the first glyph sits at offset 0, the second at 10 and so on.
			id = p & 0xff;
			smallFontWidths[id] = reader.readByte();
			smallFontOffsets[id] = (short)offset;
			offset += smallFontHeight;
		}
		// Space takes its width from the header, and offset 8000 moves the strip far above the
		// one-row clip in drawText, so for any shorter strip nothing is drawn.
		smallFontWidths[32] = smallFontSpace;
		smallFontOffsets[32] = 8000;

		bigFont1 = loadImage("FB1");
		bigFont2 = loadImagePair("FB1","FB2");
		DataReader bigReader = openData("FB");
		bigFontSpace =  bigReader.readByte();
		bigFontHeight = bigReader.readByte();
		bigFontWidths   = new byte[256];
		bigFontOffsets  = new short[256];
		for(int i = 0;i < 256;i++)
			bigFontWidths[i] = 0;
		int bigId = 0;
		int bigOffset = 0;
		byte q;
		while(bigId != -1 && (q = bigReader.readByte()) != -1)
		{
			bigId = q & 0xff;
			bigFontWidths[bigId] = bigReader.readByte();
			bigFontOffsets[bigId] = (short)bigOffset;
			bigOffset += bigFontHeight;
		}
		bigFontWidths[32] = bigFontSpace;
		bigFontOffsets[32] = 8000;
	}

	/**
	 * Lays out a vertical menu in the box (x, y, w, h): it resets the reveal and scroll state,
	 * works out how many rows fit, centres the rows vertically and computes each item's width and
	 * centred x.
	 */
	private void layoutMenu(int x, int y, int w, int h, String[] items, int initialSelection, int scrollReset, int alignmentArg, int modeArg, int unused1, int unused2, int unused3) {
		// -- set menu bounds and defaults --
		menuX         = x;
		menuY         = y;
		menuWidth     = w;
		menuHeight    = h;
		textOffset    = 0;
		textMode      = 0;
		// The selected row is drawn in mode 4, which drawText maps to the second big-font image;
		// the other rows use mode 0 and the first image.
		selectedMode  = 4;
		borderWidth   = 1;
		// -- store menu item labels --
		menuItems     = items;
		itemAlignment = 1;
		// -- clear various arrays --
		itemX                     = null;
		itemY                     = null;
		menuItemWidths            = null;
		// -- compute row height / spacing --
		itemHeight  = bigFontHeight;
		// Rows are one pixel further apart than the glyph height.
		itemSpacing = itemHeight + borderWidth;

		revealedItems      = 0;
		revealTimer        = revealDelay;
		// Width of "W", used as extra travel when the selected long item scrolls and as the margin
		// it is truncated to.
		wideCharWidth      = measureText("W", textOffset, textMode <= 4);
		menuSpeed          = menuSpeedBase;
		scrollOffsetX      = 0;
		scrollTimer        = 0;
		menuSelectionAbs   = 0;
		maxVisibleItems    = 0;
		itemPageOffset     = 0;
		// -- initialize arrays --
		itemX                     = new int[menuItems.length];
		itemY                     = new int[menuItems.length];
		menuItemWidths            = new int[menuItems.length];
		// -- compute number of visible items per page --
		maxVisibleItems = menuHeight - (itemHeight << 1);
		maxVisibleItems /= itemSpacing;
		maxVisibleItems = maxVisibleItems >= menuItems.length ? menuItems.length : maxVisibleItems;
		// When only one item would not fit, all are shown: with 8 items and 7 rows,
		// maxVisibleItems becomes 8.
		if (maxVisibleItems + 1 == menuItems.length)
			maxVisibleItems = menuItems.length;

		// -- adjust vertical offset to center menu --
		itemsTop = menuY + ((menuHeight - maxVisibleItems * itemSpacing + borderWidth) >> 1);

		for (int i = 0; i < menuItems.length; i++)
		{
			String label = menuItems[i];

			int ellipsisWidth = measureText("...", textOffset, textMode <= 4);
			menuItemWidths[i] = measureText(label, textOffset, textMode <= 4);

			// -- truncate if too wide --
			if (menuItemWidths[i] >= menuWidth)
			{
				label = truncateText(label, 0, textOffset, textMode, menuWidth - ellipsisWidth) + "...";
			}
			System.out.println("menuItemStrLen[i] " + menuItemWidths[i] + "   -  " +  menuWidth +  " - "  +(menuWidth - ellipsisWidth) + "  : " + label);

			// -- apply alignment --
			if (itemAlignment == 1)
			{
				// Centred using the shortened label, so an item with an ellipsis still starts
				// inside the box.
				itemX[i] = menuX + ((menuWidth - measureText(label, textOffset, true)) >> 1);
			}
			else if (itemAlignment == 2)
			{
				itemX[i] = menuX + menuWidth - measureText(label, textOffset, true);
			}
			else
			{
				itemX[i] = menuX;
			}
			itemY[i] = 5;
		}
		// -- adjust selection if out of bounds --
		if (menuSelectionAbs >= menuItems.length)
		{
			menuSelectionAbs = 0;
		}
		// -- adjust page offset if selection is beyond visible range --
		if (menuSelectionAbs >= maxVisibleItems)
		{
			itemPageOffset = menuSelectionAbs;
			if (itemPageOffset + maxVisibleItems >= menuItems.length)
			{
				itemPageOffset = menuItems.length - maxVisibleItems;
			}
		}
	}

	/**
	 * Cuts the text to the given width.
	 * @param text - text
	 * @param startX - horizontal position of the first character; characters left of 0 are skipped
	 * @param offset - extra spacing per character
	 * @param textMode - text mode
	 * @param availableWidth - maximum allowed text width
	 * @return the visible part of the text
	 */
	private String truncateText(String text, int startX, int offset, int textMode, int availableWidth)
	{
		int currentX = startX;
		int remainingWidth = availableWidth;
		byte[] charSizes;

		// Modes up to 4 use the big font widths, higher modes the small font.
		charSizes = textMode <= 4 ? bigFontWidths : smallFontWidths;

		int textLength = text.length();
		if (textLength <= 0)
		{
			return "";
		}

		String result = "";

		for (int i = 0; i < textLength; i++)
		{
			char c = text.charAt(i);
			// Each character advances by its glyph width plus the extra per-character spacing.
			int charSize = charSizes[c & 0xFF] + offset;

			// Characters that start left of 0 are skipped without using width, which lets a
			// negative startX scroll text; with widths of 5 and startX -7 the first two characters
			// are dropped and the third starts at 3.
			if (currentX >= 0)
			{
				// Stops at the first character that does not fit: with widths of 5 and 12 pixels
				// available, "abc" gives "ab" since 12 - 5 - 5 - 5 is negative.
				if ((remainingWidth -= charSize) < 0) {
					return result;
				}
				result = result + c;
			}

			currentX += charSize;
		}

		return result;
	}

	/**
	 * Reads the string table: a count byte, then for each string a mode byte, an id byte, a
	 * spacing byte and the character bytes up to a 0.
	 */
	private void loadStrings(boolean unused)
	{
		strings = new String[256];
		stringMeta = new int[256];

		stringReader = openData("T_EN");
		// Ids are single bytes, so the 256-entry arrays hold every id; ids absent from the file
		// stay null.
		int count = stringReader.readByte() & 0xff;
		for(int n = 0;n < count;n++)
		{
			int m = stringReader.readByte() & 0xff;
			int id = stringReader.readByte() & 0xff;
			// The first and third bytes form the metadata, e.g. mode 16 and spacing 1 give (1 <<
			// 8) | 16 = 272.
			stringMeta[id] = (stringReader.readByte() & 0xff) << 8 | m;

			// characters are stored inverted and terminated by 0
			String buf = "";
			int e;
			do
			{
				// Bytes are read straight from the reader's data array and position, so the table
				// is decoded without per-byte reader calls.
				if((e = stringReader.data[stringReader.pos++] & 0xff) != 0)
				{
					e = (char)(255 - (e & 0xff));
					buf += (char)e;
				}
			}while(e != 0);
			strings[id] = buf;
			// In string 203 every "<VER>" token is replaced with appVersion; other '<' characters
			// are copied unchanged.
			if(id == 203)
			{
				String str = strings[id];
				String withVersion = "";
				for(int i = 0;i < str.length();i++)
				{
					char ch = str.charAt(i);
					if(ch == '<')
					{
						if(str.charAt(i + 1) == 'V' &&
							str.charAt(i + 2) == 'E' &&
							str.charAt(i + 3) == 'R' &&
							str.charAt(i + 4) == '>')
						{
							withVersion += appVersion;
							i += 4;
						}
						else
						{
							withVersion += ch;
						}
					}
					else
					{
						withVersion += ch;
					}
				}
				strings[id] = withVersion;
			}
		}
	}

	/**
	 * Returns null for an id that was not in the string table.
	 */
	public final String getString(int id) {
		return strings[id];
	}

	/**
	 * Draws one line of bitmap text: each glyph is the font strip drawn at y minus that glyph's
	 * offset, clipped to a single row of the font height.
	 */
	public final void drawText(Graphics g, String text, int left, int top, int separatorWidth, int textMode, int alignment, int maxWidth)
	{
		Image font = smallFont1;
		byte fontHeight = smallFontHeight;
		byte[] width = smallFontWidths;
		short[] offsets = smallFontOffsets;
		int y = top;
		int length = text.length();
		if(length <= 0)
			return;
		// Modes above 4 use the small font, with modes 12 and 20 switching to its second image;
		// modes 0 to 4 use the big font, with only mode 0 using the first big image.
		if(textMode > 4)
		{
			if(textMode == 12 || textMode == 20)
			{
				font = smallFont2;
			}
		}
		else
		{
			fontHeight = bigFontHeight;
			width = bigFontWidths;
			offsets = bigFontOffsets;
			if(textMode == 0)
			{
				font = bigFont1;
			}
			else
			{
				font = bigFont2;
			}
		}
		// positions are kept in 20.12 fixed point
		int spacing =  separatorWidth << 12;
		// Callers pass maxWidth as the free space, so alignment 1 adds half of it (centred), 2
		// adds all of it (right aligned) and 3 spreads it over the gaps between characters.
		if(alignment == 1)
		{
			left += maxWidth >> 1;
		}
		else if(alignment == 2)
		{
			left += maxWidth;
		}
		else if(alignment == 3 && length > 1)
		{
			// Justification adds maxWidth / (length - 1) per gap, e.g. 10 free pixels over 6
			// characters gives 2 pixels per gap; a negative result is treated as 0.
			if((spacing += (maxWidth << 12) / (length - 1)) < 0)
			{
				spacing = 0;
			}
		}
		int x = left << 12;

		// Clips to the text row across the whole screen width, replacing any clip the caller had
		// set.
		g.setClip(0,top,this.screenWidth,fontHeight);
		for(int i = 0;i < length;i++)
		{
			int c = text.charAt(i) & 0xff;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the strip's top-left corner is placed
			// at the given point.
			g.drawImage(font,x >> 12,y - offsets[c],20);
			// Advancing in 20.12 fixed point keeps fractional justified spacing, e.g. 10 free
			// pixels over 3 gaps adds 3.33 pixels each without losing the remainder.
			x += (width[c] << 12) + spacing;
		}
	}

	/**
	 * Word-wraps a string-table entry to maxWidth and returns the lines, taking the mode (when -1
	 * is passed) and the extra spacing from stringMeta.
	 */
	private String[] wrapStringById(int id,int maxWidth,int mode)
	{
		// The low metadata byte with its two low bits cleared is the mode; modes below 8 measure
		// with the big font.
		int data = stringMeta[id];
		if(mode == -1)
		{
			mode = data & 0xfc;
		}
		int separatorWidth = data >> 8;
		byte[] width = smallFontWidths;
		String str = strings[id];
		if(mode < 8)
		{
			width = bigFontWidths;
		}
		String temp = "";
		// Expands "<VER>" tokens before measuring, so the wrapped width includes the version text.
		for(int i = 0;i < str.length();i++)
		{
			char c = str.charAt(i);
			if(c == '<')
			{
				if(str.charAt(i + 1) == 'V' &&
					str.charAt(i + 2) == 'E' &&
					str.charAt(i + 3) == 'R' &&
					str.charAt(i + 4) == '>')
				{
					temp += appVersion;
					i += 4;
				}
				else
				{
					temp += c;
				}
			}
			else
			{
				temp += c;
			}
		}
		str = temp;
		int length = str.length();
		// first pass: count lines
		int pos = 0;
		boolean flag = false;
		int lastWordWidth = 0;
		int wordBreak = -1;
		int count = 0;
		// First pass only counts lines so the result array can be sized; it runs the same break
		// rules as the second pass and must stay in step with it.
		for(int i = 0;i < length;i++)
		{
			char c = str.charAt(i);
			int charWidth = width[c & 0xff];
			if(c == ' ')
			{
				// At a space, if the width reached so far exceeds maxWidth, the line ends at the
				// previous space and scanning resumes after it; otherwise this space becomes the
				// break candidate. A line without any earlier space is never split.
				if(wordBreak != -1)
				{
					if(pos > maxWidth)
					{
						flag = true;
						i = wordBreak;
						pos = lastWordWidth;
						wordBreak = -1;
					}
					else
					{
						wordBreak = i;
						lastWordWidth = pos;
					}
				}
				else
				{
					wordBreak = i;
					lastWordWidth = pos;
				}
			}
			else if(i == length - 1)
			{
				// On the last character the line breaks at the previous space if that character
				// would no longer fit.
				if(wordBreak != -1 && pos + charWidth > maxWidth)
				{
					flag = true;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
				}
			}
			else if(c == '\\' && i < length - 1 && str.charAt(i + 1) == 'N')
			{
				// A backslash followed by N forces a break; both characters are consumed and none
				// of them appears in the output.
				if(pos > maxWidth && wordBreak != -1)
				{
					flag = true;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
				}
				else
				{
					flag = true;
					i++;
					wordBreak = -1;
				}
			}
			int next;
			if(!flag && i != length - 1)
			{
				next = pos + charWidth;
			}
			else
			{
				// Every line end resets the running width to 0 before the per-character spacing is
				// added again.
				count++;
				next = 0;
				flag = false;
			}
			pos = next + separatorWidth;
		}

		// Worked example with all widths 5, spacing 0 and maxWidth 20: "ab cd ef" backs up at the
		// second space (width 25) and at the last "f" (25), giving the lines "ab", "cd" and "ef".
		String[] result = new String[count];

		// second pass: build lines
		pos = 0;
		int lineStart = 0;
		int first = 0;
		wordBreak = -1;
		lastWordWidth = 0;
		count = 0;
		String line = "";
		flag = false;
		for(int i = 0;i < length;i++)
		{
			char c = str.charAt(i);
			int charWidth = width[c & 0xff];
			if(c == ' ')
			{
				if(wordBreak != -1)
				{
					if(pos > maxWidth)
					{
						flag = true;
						// The line collected so far ran past the break space, so it is cut back to
						// the text before that space; first marks where the next line starts in
						// the string.
						int end = wordBreak - 1;
						first = wordBreak + 1;
						i = wordBreak;
						pos = lastWordWidth;
						wordBreak = -1;
						line = line.substring(0, end - lineStart + 1);
					}
					else
					{
						wordBreak = i;
						lastWordWidth = pos;
					}
				}
				else
				{
					wordBreak = i;
					lastWordWidth = pos;
				}
			}
			else if(i == length - 1)
			{
				if(wordBreak != -1 && pos + charWidth > maxWidth)
				{
					flag = true;
					int end = wordBreak - 1;
					first = wordBreak + 1;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
					line = line.substring(0, end - lineStart + 1);
				}
			}
			else if(c == '\\' && i < length - 1 && str.charAt(i + 1) == 'N')
			{
				if(pos > maxWidth && wordBreak != -1)
				{
					flag = true;
					int end = wordBreak - 1;
					first = wordBreak + 1;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
					line = line.substring(0, end - lineStart + 1);
				}
				else
				{
					flag = true;
					// After a forced break the next line starts two characters on, past the
					// backslash and the N.
					first = i + 2;
					i++;
					wordBreak = -1;
				}
			}
			int next;
			if(!flag && i != length - 1)
			{
				line += c;
				next = pos + charWidth;
			}
			else
			{
				if(!flag)
				{
					line += c;
				}
				// A line that ends normally keeps its last character; a line ended by a break does
				// not, because the character at i was not consumed.
				result[count] = line;
				count++;
				next = 0;
				flag = false;
				lineStart = first;
				line = "";
			}
			pos = next + separatorWidth;
		}
		return result;
	}

	/**
	 * Same two-pass word wrap as wrapStringById but for any given string, with the caller passing
	 * the mode and the extra spacing; a negative spacing narrows the measured width.
	 */
	private String[] wrapLines(String str,int maxWidth,int mode,int unused,int separatorWidth)
	{
		byte[] width = smallFontWidths;
		if(mode < 8)
		{
			width = bigFontWidths;
		}
		String temp = "";
		for(int i = 0;i < str.length();i++)
		{
			char c = str.charAt(i);
			if(c == '<')
			{
				if(str.charAt(i + 1) == 'V' &&
					str.charAt(i + 2) == 'E' &&
					str.charAt(i + 3) == 'R' &&
					str.charAt(i + 4) == '>')
				{
					temp += appVersion;
					i += 4;
				}
				else
				{
					temp += c;
				}
			}
			else
			{
				temp += c;
			}
		}
		str = temp;
		int length = str.length();
		// first pass: count lines
		int pos = 0;
		boolean flag = false;
		int lastWordWidth = 0;
		int wordBreak = -1;
		int count = 0;
		for(int i = 0;i < length;i++)
		{
			char c = str.charAt(i);
			int charWidth = width[c & 0xff];
			if(c == ' ')
			{
				if(wordBreak != -1)
				{
					if(pos > maxWidth)
					{
						flag = true;
						i = wordBreak;
						pos = lastWordWidth;
						wordBreak = -1;
					}
					else
					{
						wordBreak = i;
						lastWordWidth = pos;
					}
				}
				else
				{
					wordBreak = i;
					lastWordWidth = pos;
				}
			}
			else if(i == length - 1)
			{
				if(wordBreak != -1 && pos + charWidth > maxWidth)
				{
					flag = true;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
				}
			}
			else if(c == '\\' && i < length - 1 && str.charAt(i + 1) == 'N')
			{
				if(pos > maxWidth && wordBreak != -1)
				{
					flag = true;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
				}
				else
				{
					flag = true;
					i++;
					wordBreak = -1;
				}
			}
			int next;
			if(!flag && i != length - 1)
			{
				next = pos + charWidth;
			}
			else
			{
				count++;
				next = 0;
				flag = false;
			}
			pos = next + separatorWidth;
		}

		String[] result = new String[count];

		// second pass: build lines
		pos = 0;
		int lineStart = 0;
		int first = 0;
		wordBreak = -1;
		lastWordWidth = 0;
		count = 0;
		String line = "";
		flag = false;
		for(int i = 0;i < length;i++)
		{
			char c = str.charAt(i);
			int charWidth = width[c & 0xff];
			if(c == ' ')
			{
				if(wordBreak != -1)
				{
					if(pos > maxWidth)
					{
						flag = true;
						int end = wordBreak - 1;
						first = wordBreak + 1;
						i = wordBreak;
						pos = lastWordWidth;
						wordBreak = -1;
						line = line.substring(0, end - lineStart + 1);
					}
					else
					{
						wordBreak = i;
						lastWordWidth = pos;
					}
				}
				else
				{
					wordBreak = i;
					lastWordWidth = pos;
				}
			}
			else if(i == length - 1)
			{
				if(wordBreak != -1 && pos + charWidth > maxWidth)
				{
					flag = true;
					int end = wordBreak - 1;
					first = wordBreak + 1;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
					line = line.substring(0, end - lineStart + 1);
				}
			}
			else if(c == '\\' && i < length - 1 && str.charAt(i + 1) == 'N')
			{
				if(pos > maxWidth && wordBreak != -1)
				{
					flag = true;
					int end = wordBreak - 1;
					first = wordBreak + 1;
					i = wordBreak;
					pos = lastWordWidth;
					wordBreak = -1;
					line = line.substring(0, end - lineStart + 1);
				}
				else
				{
					flag = true;
					first = i + 2;
					i++;
					wordBreak = -1;
				}
			}
			int next;
			if(!flag && i != length - 1)
			{
				line += c;
				next = pos + charWidth;
			}
			else
			{
				if(!flag)
				{
					line += c;
				}
				result[count] = line;
				count++;
				next = 0;
				flag = false;
				lineStart = first;
				line = "";
			}
			pos = next + separatorWidth;
		}
		return result;
	}

	/**
	 * Sums glyph widths plus spacing between characters, e.g. "AB" with widths 6 and 7 and spacing
	 * 1 gives 14; an empty string gives -spacing.
	 */
	public final int measureText(String text, int spacing, boolean bigFont) {
		int result = (text.length() - 1) * spacing;
		if (bigFont)
		{
			for (int i = 0; i < text.length(); i++)
				result += bigFontWidths[text.charAt(i) & 0xFF];
		} else
		{
			for (int i = 0; i < text.length(); i++)
				result += smallFontWidths[text.charAt(i) & 0xFF];
		}
		return result;
	}
	//----------------------------------------

	//----------------------------------------
	private void setState(int newState)
	{
		// Repaint is blocked while the old screen is torn down and the new one loads.
		needsRepaint = false;
		this.state = newState;

		// Dropping the per-screen images before loading lets the garbage collector reclaim them
		// first.
		background = null;
		titleImage = null;
		flashImage = null;
		textLines = null;
		resetKeys();
		// Collects garbage twice around a 100 ms pause so the images just dropped can be reclaimed
		// before the new state loads its own.
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException e)
		{
		}
		runtime.gc();
		menuVisible = true;
		tickCount = 0;
		loadStep = 0;
		selectedOption = 0;
		paused = false;

		// A pending transition enters WAIT_SCREEN instead and returns before any loading; update
		// calls setState again with the real target a few ticks later, when the flag is already
		// clear.
		if(transitionPending)
		{
			transitionPending = false;
			pendingState = newState;
			state = WAIT_SCREEN;

			setLabels(-1,-1,11);

			needsRepaint = true;
			return;
		}
		if(state == ENDING_SCREEN)
		{
			// Wraps string 38 to the screen width less 10 pixels for the ending text.
			textLines = wrapLines(getString(38),screenWidth - 10,0,0,0);
			tickCount = 0;
		}
		else if (state == MAIN_GAME)
		{
			playMusic(GAME_MUSIC);
			// A normal round plays level unlockedLevels + 1; once saveSlots[8] is 1 a level is
			// picked with random(unlockedLevels) + 1 instead.
			int level = unlockedLevels+1;
			if(saveSlots[8] == 1)
			{
				level = random(unlockedLevels) + 1;
				background = loadImage("G0" + level);
			}
			else
			{
				background = loadImage("G0" + level);
			}
			currentLevel = level - 1;
			// The "B" images are tried in turn, one per round; when the next one fails to load,
			// the index wraps back to 0.
			Image back = loadImage("B" + backgroundIndex);
			Image plate = loadImage("P");
			if(back == null)
			{
				backgroundIndex = 0;
				back = loadImage("B" + backgroundIndex);
			}
			else
			{
				backgroundIndex++;
			}
			menuPanel.initBackground();
			// Starting the first level resets the saved score to 0 and the lives to 3.
			if(unlockedLevels + 1 == 1)
			{
				saveSlots[6] = 0;
				saveSlots[7] = 3;
			}
			// build the playing field
			int boardWidth = this.screenWidth - menuPanel.tileLeft.getWidth();
			// The board fills the screen minus the left tile width and a quarter of the top tile
			// height.
			int boardHeight = this.screenHeight - menuPanel.tileTop.getHeight() / 4;
			int lives = saveSlots[7];
			int score = saveSlots[6];
			int boardLevel = unlockedLevels + 1;
			Image platformNormal = loadImage("PN");
			Image platformSmall = loadImage("PS");
			Image platformMedium = loadImage("PM");
			Image platformBig = loadImage("PB");
			Image ball = loadImage("BALL");
			loadImage("E");
			gameBoard.initBoard(boardWidth,boardHeight,lives,score,boardLevel,platformNormal,platformSmall,platformMedium,platformBig,
				ball,back,plate,loadImage("BONUS"),loadImage("ML2"));
			menuDirty = true;
			menuPanel.loadMenuImages(false);
			// String 27 is the pause text; the pause box is sized from its first wrapped line plus
			// the small menu insets and 20 pixels.
			textLines = wrapStringById(27,this.screenWidth - 8,16);
			int width = measureText(textLines[0], 0, true) + menuPanel.smallLeftInset + menuPanel.smallRightInset + 20;
			System.out.println("1width " + width);
			// The pause box is at least three quarters of the screen wide, e.g. 132 pixels on a
			// 176-pixel screen.
			if(width < this.screenWidth * 3 / 4)
				width = this.screenWidth * 3 / 4;
			System.out.println("2width " + width);
			menuPanel.setSmallMenuSize(width,(menuPanel.smallCorner.getHeight() / 4 << 1) + lineHeight * textLines.length);
			// Centres the pause box vertically above the bottom bar.
			int nHeight = (this.screenHeight - smallFontHeight - bottomBarHeight) >> 1;
			menuPanel.smallMenuY = nHeight - menuPanel.smallCorner.getHeight() / 4;
			setLabels(28,6,-1);
		}
		else if(state == LOADING_SCREEN)
		{
			menuPanel.initBackground();
			menuVisible = false;
			background = loadImage("TITLESCREEN");
			titleImage = loadImage("TITLE");
			if(titleImage != null)
			{
				titleOffsetY = this.screenHeight - titleImage.getHeight() - 10;
			}
		}
		else if(state == LOGO_SCREEN)
		{
			menuVisible = false;
			background = loadImage("MZ_LOGO");
			titleImage = loadImage("MZ_TEXT");
			flashImage = loadImage("FLASH");
			if(flashImage != null)
			{
				flashX = new int[4];
				flashY = new int[4];
			}
		}
		else if(state == TITLE_SCREEN)
		{
			menuVisible = false;
			background = loadImage("TITLESCREEN");
			titleImage = loadImage("TITLE");
			if(titleImage != null)
			{
				titleOffsetY = this.screenHeight - titleImage.getHeight() - 10;
			}
		}
		else if(state == SOUND_QUESTION)
		{
			// A sound mode of 0 in the save means none has been stored yet, so music mode 1 is
			// chosen and saved.
			if(saveSlots[3] == 0)
			{
				soundMode = 1;
				saveSlots[3] = soundMode;
			}
			else
			{
				soundMode = saveSlots[3];
			}
			textLines = wrapStringById(0,this.screenWidth - 40,0);
			menuVisible = false;
			setLabels(1,2,-1);
			menuPanel.loadMenuImages(false);
			menuPanel.setSmallMenuSize(this.screenWidth - 20,this.screenHeight / 2);
			menuPanel.smallMenuY = this.screenHeight / 4;
		}
		else if(state == MAIN_MENU)
		{
			setLabels(4,-1,-1);
			menuPanel.viewWidth = this.screenWidth;
			menuPanel.viewHeight = this.screenHeight;
			menuPanel.viewX = 0;
			menuPanel.viewY = 0;
			menuPanel.loadMenuImages(true);
			System.out.println("menu.spaceForMenu " + menuPanel.spaceForMenu);

			// The level browser row (string 31, action 2) is only added when levels have been
			// completed, giving 7 rows instead of 6.
			int savedLevels = saveSlots[5];
			int c;
			if(savedLevels > 0)
				c = 7;
			else
				c = 6;
			int tablePos = 0;
			menuActions = new int[c];
			String[] items = new String[c];
			items[0] = getString(23);
			menuActions[tablePos] = 0;
			tablePos++;
			items[1] = getString(24);
			menuActions[tablePos] = 1;
			tablePos++;
			if(savedLevels > 0)
			{
				items[2] = getString(31);
				menuActions[tablePos] = 2;
				tablePos++;
			}
			items[tablePos] = getString(120);
			menuActions[tablePos] = 6;
			tablePos++;
			String soundMsg = getString(15) + " ";
			int soundFlag;
			if(!soundEnabled)
			{
				soundFlag = 18;
			}
			else
			{
				if(soundMode == 1)
				{
					soundFlag = 16;
				}
				else
				{
					soundFlag = 17;
				}
			}
			items[tablePos] = soundMsg + getString(soundFlag);

			menuActions[tablePos] = 4;
			tablePos++;
			items[tablePos] = getString(22);
			menuActions[tablePos] = 5;
			tablePos++;
			items[tablePos] = getString(5);
			menuActions[tablePos] = 7;
			tablePos++;
			System.out.println("tablePos " +tablePos);
			// Box height is one big-font row plus one pixel per item and 40 pixels, e.g. 12-pixel
			// glyphs and 7 items give 131.
			menuPanel.spaceForMenu =(bigFontHeight + 1) * items.length + 40;
			if(this.screenHeight > 150)
				menuPanel.setSmallMenuSize((screenWidth / 5) * 4,menuPanel.spaceForMenu - 10);
			else
				menuPanel.setSmallMenuSize((screenWidth / 5) * 4,menuPanel.spaceForMenu);

			if(this.screenHeight <= 117)
			{
				menuPanel.setSmallMenuSize((screenWidth / 5) * 4,menuPanel.spaceForMenu + 12);
				menuPanel.smallMenuY -= 7;
			}
			if(screenWidth == 208)
			{
				menuPanel.setSmallMenuSize(((screenWidth / 5) * 4) + 15,menuPanel.spaceForMenu -10);
			}
			menuPanel.smallMenuY = (menuPanel.titleY - menuPanel.spaceForMenu) / 2;
			// The menu area is inset 12 pixels on each side of the small menu box.
			layoutMenu (menuPanel.smallMenuX + 12, menuPanel.smallMenuY, menuPanel.smallMenuWidth - 24,menuPanel.smallMenuHeight,items, 1, 0,0,4,1,0,0);
			playMusic(MENU_MUSIC);
		}
		else if(state == NEW_GAME_QUESTION)
		{
			setLabels(1,2,-1);
			menuPanel.loadMenuImages(false);
			textLines = wrapLines(getString(140),screenWidth - (menuPanel.tileLeft.getWidth() << 1),0,0,1);
		}
		else if(state == OPTIONS_MENU)
		{
			background = loadImage("ML2");
			setLabels(3,6,-1);
			menuPanel.loadMenuImages(false);
		}
		else if (state == LEVEL_INFO_MENU)
		{
			if (unlockedLevels != 0)
			{
				background = loadImage("G0" + (currentLevel + 1));
				titleImage = loadImage("AR");
				textLines = wrapStringById(200 + currentLevel, this.screenWidth, 0);
			}
			setLabels(28, 6, -1);
			menuPanel.loadMenuImages(false);
		}
		else if (state == LEVEL_SCREEN)
		{
			background = loadImage("G0" + (currentLevel + 1));
			menuPanel.loadMenuImages(false);
		}
		else if (state == NEXT_LEVEL)
		{
			// With saveSlots[8] at 0 the finished level unlocks the next; after the game has been
			// completed once, levels are random and nothing new is unlocked.
			if (saveSlots[8] == 0)
			{
				unlockedLevels++;
				currentLevel = unlockedLevels - 1;

				// Probes the image of the following level; if it loads, another level exists, so
				// progress is saved and LEVEL_SCREEN follows.
				background = loadImage("G0" + (currentLevel + 2));
				if(background != null)
				{
					// another level follows
					saveSlots[5] = unlockedLevels;
					persistState();
					setState(LEVEL_SCREEN);
				}
				else
				{
					// last level reached
					background = loadImage("G0" + (currentLevel + 1));
					// If even the current level's image is missing, the unlock is taken back.
					if (background == null)
					{
						unlockedLevels--;
						currentLevel = unlockedLevels - 1;
					}
					saveSlots[5] = unlockedLevels;
					// The nested setState loads the level image and resets the screen; the state
					// is then overwritten directly, so GAME_COMPLETE_SCREEN reuses that image as
					// its background.
					setState(LEVEL_SCREEN);
					if (saveSlots[8] == 0)
					{
						state = GAME_COMPLETE_SCREEN;
						titleImage = loadImage("ML2");
						textLines = wrapStringById(150,this.screenWidth - 10,16);
						if(titleImage !=null)
						{
							titleX = (this.screenWidth - titleImage.getWidth()) >> 1;
							titleY = (this.screenHeight - titleImage.getHeight()) >> 1;
						}
						else
						{
							titleX = (this.screenWidth - 40) >> 1;
							titleY = (this.screenHeight - 40) >> 1;
						}
						// Marks the game as completed, which switches later rounds to random
						// levels.
						saveSlots[8] = 1;
					}
					persistState();
				}
			}
			else
			{
				setState(LEVEL_SCREEN);
			}
		}
		else if(state == RESTART_SCREEN)
		{
			// Resets progress to level 1 and saves it before returning to the menu.
			unlockedLevels = 0;
			saveSlots[5] = unlockedLevels;
			persistState();
			setState(MAIN_MENU);
		}
		else if(state == INSTRUCTIONS)
		{
			setLabels(-1,6,-1);
			// Screens 120 pixels wide or less wrap with spacing -1, so each character is measured
			// one pixel narrower and more text fits per line.
			if(this.screenWidth > 120)
			{
				textLines = wrapLines(getString(25),screenWidth -  (menuPanel.tileLeft.getWidth() << 1), 20,0,0);
			}
			else
			{
				textLines = wrapLines(getString(25),screenWidth -  (menuPanel.tileLeft.getWidth() << 1), 20,0,-1);
			}
			menuPanel.loadMenuImages(false);
		}
		else if(state == CREDITS)
		{
			setLabels(-1,6,-1);
			if(this.screenWidth > 120)
			{
				textLines = wrapLines(getString(130),screenWidth -  (menuPanel.tileLeft.getWidth() << 1), 20,0,0);
			}
			else
			{
				textLines = wrapLines(getString(130),screenWidth -  (menuPanel.tileLeft.getWidth() << 1), 20,0,-1);
			}
			menuPanel.loadMenuImages(false);
		}
		needsRepaint = true;
		resetKeys();
	}
	//----------------------------------------
	private void stopMusic()
	{
		// Stops the playing track and marks none as active.
		if(activeTrack!=-1)
		{
			musicTracks[activeTrack].stop();
			activeTrack = -1;
		}
	}
	//----------------------------------------
	private void playMusic(int id)
	{
		// Asking for the track that is already playing does nothing, so re-entering the menu does
		// not restart its music.
		if(id == activeTrack &&
			id != -1)
			return;
		stopMusic();
		// stopMusic has just set activeTrack to -1, so a track only starts in music mode 1 with
		// sound enabled.
		if(activeTrack == -1 && soundMode == 1 && id != -1)
		{
			if(!soundEnabled)
				return;
			if(id != 0 && id != 3)
			{
				musicTracks[id].play(1);
			}
			else
			{
				musicTracks[id].play(-1);
			}
			activeTrack = id;
		}
	}

	//----------------------------------------
	private void endRound(boolean victory)
	{
		// Resets the tick counter used by LEVEL_COMPLETE and GAME_OVER to time their move to the
		// next screen.
		tickCount = 0;
		if(victory)
		{
			// A win saves the current score and lives for the next round; a loss resets them to 0
			// and 3.
			saveSlots[6] = gameBoard.score;
			saveSlots[7] = gameBoard.lives;
			persistState();
			// Set directly instead of through setState, so the board images stay and paint draws
			// the final frame under the result.
			this.state = LEVEL_COMPLETE;
			playMusic(WIN_MUSIC);
		}
		else
		{
			saveSlots[6] = 0;
			saveSlots[7] = 3;
			persistState();
			this.state = GAME_OVER;
			playMusic(LOSE_MUSIC);
		}
	}

	/**
	 * Public entry for pausing from outside the tick loop; it has an effect only during play.
	 */
	public final void pauseGame()
	{
		resetKeys();
		if(state == MAIN_GAME)
		{
			paused = true;
			setLabels(1,2,-1);
		}
	}

	//----------------------------------------
	public final void update()
	{
		// Every state's timers count from this increment; setState sets it back to 0.
		tickCount++;

		// Moves the menu background: scrollSpeed counts down the ticks left in the current drift,
		// and on reaching 0 a new duration and new random accelerations are picked.
		if(state != 23 && state != LEVEL_SCREEN)
		{
			// drift of the menu background
			MenuRenderer menuState = menuPanel;
			if(menuState.scrollSpeed == 0)
			{
				menuState.scrollSpeed = menuState.canvas.random(30);
				menuState.startOffsetX = menuState.canvas.random(24) - 12;
				menuState.startOffsetY = menuState.canvas.random(24) - 12;
			}
			menuState.bgOffsetX += menuState.startOffsetX;
			menuState.bgOffsetY += menuState.startOffsetY;
			menuState.scrollX += menuState.bgOffsetX;
			menuState.scrollY +=  menuState.bgOffsetY;
			// Each acceleration reverses once its accumulated offset passes 1280 in either
			// direction, which keeps the drift bounded.
			if(Math.abs(menuState.bgOffsetX) > 1280)
			{
				menuState.startOffsetX = -menuState.startOffsetX;
			}
			if(Math.abs(menuState.bgOffsetY) > 1280)
			{
				menuState.startOffsetY = -menuState.startOffsetY;
			}
			menuState.scrollSpeed--;
		}
		if(state ==  MAIN_GAME)
		{
			if(!paused)
			{
				// Right soft key pauses the game and shows the quit and resume labels.
				if(rightSoftKey)
				{
					resetKeys();
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					paused = true;
					setLabels(1,2,-1);
					return;
				}
				// While the left soft key is held the tick does nothing, and paint draws only the
				// background.
				if(leftSoftKey)
				{
					return;
				}
				// Copies the canvas key flags to the board once per tick, so the board sees one
				// consistent input state.
				gameBoard.leftPressed = leftKey;
				gameBoard.rightPressed = rightKey;
				gameBoard.upPressed = upKey;
				gameBoard.okPressed = okKey;
				gameBoard.upAltPressed = keyUpAlt;
				gameBoard.leftAltPressed = keyLeftAlt;
				gameBoard.rightAltPressed = keyRightAlt;
				gameBoard.startPressed = keyStart;
				gameBoard.keepInput = true;
				gameBoard.frameCounter++;
				// The board clock advances one unit every 20 ticks.
				if(gameBoard.frameCounter >= 20)
				{
					gameBoard.frameCounter = 0;
					gameBoard.elapsedTime += 1L;
				}
				switch(gameBoard.currentState)
				{
				case 0://running
					// Grows the revealed part of the board by 3 pixels per tick; paint fills white
					// below revealY.
					gameBoard.revealY += 3;
					if(gameBoard.revealY > gameBoard.boardHeight)
						gameBoard.revealY = gameBoard.boardHeight;
					if(gameBoard.introOffset > 0)
						gameBoard.introOffset--;
					// Play only starts once introOffset has counted down to 0.
					if(gameBoard.introOffset == 0)
					{
						if(gameBoard.elapsedTime > gameBoard.stateTimestamp)
						{
							gameBoard.stateTimestamp = gameBoard.elapsedTime;
							// The speed bonus loses one unit per board time unit; with a start of
							// 8 it ends after the ninth unit, about 180 ticks.
							if(gameBoard.speedBonus > 0)
							{
								gameBoard.speedBonusTime--;
								if(gameBoard.speedBonusTime < 0)
								{
									gameBoard.speedBonus = 0;
								}
							}
						}
						if(gameBoard.leftPressed || gameBoard.leftAltPressed)
							gameBoard.platformX -= gameBoard.platformSpeed + gameBoard.speedBonus;
						else if(gameBoard.rightPressed || gameBoard.rightAltPressed)
							gameBoard.platformX += gameBoard.platformSpeed + gameBoard.speedBonus;

						// Hitting an edge clears the canvas key flags, so the platform stops there
						// until the key is pressed again.
						if(gameBoard.platformX < 0)
						{
							gameBoard.platformX = 0;
							gameBoard.canvas.leftKey = false;
							gameBoard.canvas.keyLeftAlt = false;
						}
						else if(gameBoard.platformX > gameBoard.fieldWidth - gameBoard.platformWidth)
						{
							gameBoard.platformX = gameBoard.fieldWidth - gameBoard.platformWidth;
							gameBoard.canvas.rightKey = false;
							gameBoard.canvas.keyRightAlt = false;
						}
						if(gameBoard.bonusActive)
						{
							// A bonus falls 2 pixels per tick and is dropped once it passes the
							// bottom of the field.
							gameBoard.bonusY += 2;
							if(gameBoard.bonusY > gameBoard.fieldHeight)
							{
								gameBoard.bonusActive = false;
							}
							// catch the falling bonus with the platform
							if(gameBoard.bonusActive)
							{
								int left = gameBoard.bonusX;
								// The bonus is caught when its bottom edge, taken as bonusY +
								// bonusWidth, lies within the platform's height and it overlaps
								// the platform horizontally.
								int bottom = gameBoard.bonusY + gameBoard.bonusWidth;
								if(bottom > gameBoard.platformY &&
										bottom <= gameBoard.platformY + gameBoard.platformHeight &&
										left + gameBoard.bonusWidth > gameBoard.platformX &&
										left < gameBoard.platformX + gameBoard.platformWidth)
								{
									switch(gameBoard.bonusType)
									{
									// Type 0 shrinks the platform one step: big to medium, medium
									// to normal, normal to small; a small platform stays small.
									case 0:
										switch(gameBoard.platformSize)
										{
										case 0:
											gameBoard.platformImage = gameBoard.platformSmall;
											gameBoard.platformSize = 1;
											break;
										case 2:
											gameBoard.platformImage = gameBoard.platformNormal;
											gameBoard.platformSize = 0;
											break;
										case 3:
											gameBoard.platformImage = gameBoard.platformMedium;
											gameBoard.platformSize = 2;
											break;
										default:
											break;
										}
										gameBoard.recomputeLayout();
										break;
									// Type 1 grows it one step: small to normal, normal to medium,
									// medium to big; an already big platform gives 10 points
									// instead.
									case 1:
										switch(gameBoard.platformSize)
										{
										case 0:
											gameBoard.platformImage = gameBoard.platformMedium;
											gameBoard.platformSize = 2;
											break;
										case 1:
											gameBoard.platformImage = gameBoard.platformNormal;
											gameBoard.platformSize = 0;
											break;
										case 2:
											gameBoard.platformImage = gameBoard.platformBig;
											gameBoard.platformSize = 3;
											break;
										case 3:
											gameBoard.score += 10;
											break;
										default:
											break;
										}
										gameBoard.recomputeLayout();
										break;
									case 2:
										//Catch
										gameBoard.catchActive = true;
										break;
									// Type 3 adds 2 pixels per tick to platform speed for 8 board
									// time units.
									case 3:
										gameBoard.speedBonus = 2;
										gameBoard.speedBonusTime = 8;
										break;
									case 4://LIFE
										gameBoard.lives++;
										if(gameBoard.lives > 5)
										{
											// lives are capped; score instead
											gameBoard.lives = 5;
											gameBoard.score += 10;
										}
										break;
									default:
										break;
									}
									// Any catch removes the bonus, starts its 35-tick flash and
									// plays effect 0.
									gameBoard.bonusActive = false;
									gameBoard.bonusFlashTime = 35;
									gameBoard.playEffect(0);
								}
							}
						}
						if(gameBoard.ballReady)
						{
							// the ball sits on the platform until launched
							gameBoard.ballX = (gameBoard.platformX + ((gameBoard.platformWidth - gameBoard.ballWidth) >> 1)) << 3;
							gameBoard.ballY = (gameBoard.platformY - gameBoard.ballHeight) << 3;
							gameBoard.ballVelocityX = 0;
							if (!gameBoard.upPressed && !gameBoard.okPressed && !gameBoard.startPressed && !gameBoard.upAltPressed)
							{
								break;
							}
							// Launching only clears ballReady: the ball still touches the
							// platform, so the next tick's platform test sets its launch velocity.
							gameBoard.ballReady = false;
							break;
						}
						// Ball position and velocity are in eighths of a pixel, so a velocity of
						// -32 moves the ball 4 pixels up per tick.
						gameBoard.ballX += gameBoard.ballVelocityX;
						gameBoard.ballY += gameBoard.ballVelocityY;

						// Side walls reflect horizontal velocity and clamp the ball inside; the
						// top wall only reflects.
						if(gameBoard.ballX <= 0)
						{
							gameBoard.ballVelocityX = -gameBoard.ballVelocityX;
							gameBoard.ballX = 0;
						}
						if((gameBoard.ballX >> 3) >= gameBoard.fieldWidth - gameBoard.ballWidth)
						{
							gameBoard.ballVelocityX = -gameBoard.ballVelocityX;
							gameBoard.ballX = (gameBoard.fieldWidth - gameBoard.ballWidth) << 3;
						}
						if(gameBoard.ballY <= 0)
						{
							gameBoard.ballVelocityY = -gameBoard.ballVelocityY;
						}
						// Once the ball's bottom is more than 4 pixels past the platform top it
						// can no longer bounce; the tick ends here and a life is only lost after
						// it passes lossLine.
						if(((gameBoard.ballY >> 3) + gameBoard.ballHeight) > gameBoard.platformY + 4)
						{
							if((gameBoard.ballY >> 3) > gameBoard.lossLine)
							{
								System.out.println("LIFE LOST");
								// With lives left, the ball returns to the platform, the platform
								// goes back to normal size, and the speed and hit count are reset.
								gameBoard.lives--;
								if(gameBoard.lives <= 0)
								{
									gameBoard.setState(3);
									break;
								}
								gameBoard.ballReady = true;
								gameBoard.ballX = (gameBoard.platformX + ((gameBoard.platformWidth - gameBoard.ballWidth) >> 1)) << 3;
								gameBoard.ballY = (gameBoard.platformY - gameBoard.ballHeight) << 3;
								gameBoard.platformImage = gameBoard.platformNormal;
								gameBoard.recomputeLayout();
								gameBoard.platformSize = 0;
								gameBoard.bricksHit = 0;
								gameBoard.ballVelocityY = 0;
								gameBoard.ballVelocityX = 0;
								gameBoard.speedBonus = 0;
							}
							break;
						}
						// The platform bounce sends the ball up at 32 plus bricksHit eighths per
						// tick, so the ball speeds up as bricks are hit.
						if(((gameBoard.ballY >> 3) + gameBoard.ballHeight) >= gameBoard.platformY &&
								((gameBoard.ballX >> 3) + gameBoard.ballWidth) >= gameBoard.platformX &&
								(gameBoard.ballX >> 3) < gameBoard.platformX + gameBoard.platformWidth)
						{
							// bounce angle depends on where the ball hits the platform
							int d = (gameBoard.ballX >> 3) - gameBoard.platformX;
							System.out.println("platformRangeLeft " + gameBoard.platformRangeLeft + " d " + d + " platformRangeRight " + gameBoard.platformRangeRight);
							// Horizontal velocity grows with the distance from the platform
							// centre: a 30-pixel platform and a 6-pixel ball resting centred give
							// d = 12, so vx = -(15 - 12) = -3.
							if(d >= gameBoard.platformWidth / 2)
							{
								System.out.println("3");
								int offset = d - gameBoard.platformWidth / 2;
								gameBoard.ballVelocityX = offset;
								System.out.println("d " + offset  + "  vectorX " + gameBoard.ballVelocityX + " platformWidth/2 " + gameBoard.platformWidth / 2);
								gameBoard.ballVelocityY = -32 - gameBoard.bricksHit;
							}
							else
							{
								System.out.println("4");
								gameBoard.ballVelocityX = -((gameBoard.platformWidth / 2) - d);
								gameBoard.ballVelocityY = -32 - gameBoard.bricksHit;
							}

							// A catch bonus holds the ball on the platform for one bounce instead
							// of returning it.
							if (gameBoard.catchActive)
							{
								System.out.println("5");
								gameBoard.ballReady = true;
								gameBoard.catchActive = false;
								gameBoard.ballX = (gameBoard.platformX + ((gameBoard.platformWidth - gameBoard.ballWidth) >> 1)) << 3;
								gameBoard.ballY = (gameBoard.platformY - gameBoard.ballHeight) << 3;
							}
							else
							{
								gameBoard.playEffect(1);
							}
							// Starts the platform flash at the strip's second frame; paint
							// advances it.
							gameBoard.platformFlash = gameBoard.platformHeight;
							break;
						}
						// Probes the top and bottom centre and then the left and right middle of
						// the ball; the first hit flips the matching velocity and ends the tick.
						int checkBallX = (gameBoard.ballX >> 3) + (gameBoard.ballWidth >> 1);
						if (gameBoard.hitBrick(checkBallX, gameBoard.ballY >> 3))
						{
							gameBoard.ballVelocityY = -gameBoard.ballVelocityY;
							break;
						}
						if (gameBoard.hitBrick(checkBallX, (gameBoard.ballY >> 3) + gameBoard.ballHeight))
						{
							gameBoard.ballVelocityY = -gameBoard.ballVelocityY;
							break;
						}
						int checkLeftX = gameBoard.ballX >> 3;
						int checkBallY = (gameBoard.ballY >> 3) + (gameBoard.ballHeight >> 1);
						if (gameBoard.hitBrick(checkLeftX, checkBallY))
						{
							gameBoard.ballVelocityX = -gameBoard.ballVelocityX;
							break;
						}
						if (gameBoard.hitBrick((gameBoard.ballX >> 3) + gameBoard.ballWidth, checkBallY))
						{
							gameBoard.ballVelocityX = -gameBoard.ballVelocityX;
							break;
						}
						// An empty board switches the board to its win state.
						if (gameBoard.boardEmpty)
						{
							gameBoard.setState(2);
						}
					}
					break;
				case 2://Win
					// Board state 2 refills the board with the level's pattern and returns it to
					// play.
					gameBoard.applyPattern(gameBoard.level);
					gameBoard.setState(0);
					break;
				default:
					break;
				}
				if(!gameBoard.keepInput)
				{
					resetKeys();
				}
				// After the switch any board state other than 0 ends the round: 2 as a win,
				// anything else as a loss.
				int result = gameBoard.currentState;
				if(result != 0)
				{
					if(result == 2)
					{
						endRound(true);
						return;
					}
					endRound(false);
					return;
				}
			}
			else
			{
				// While paused the left soft key quits to the menu and the right soft key resumes.
				if(leftSoftKey)
				{
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					setState(MAIN_MENU);
					return;
				}
				if(rightSoftKey)
				{
					resetKeys();
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					paused = false;
					setLabels(28,6,-1);
					return;
				}
			}
		}
		else if (state == LEVEL_COMPLETE)
		{
			// After more than five ticks the result screen moves on to NEXT_LEVEL through
			// WAIT_SCREEN.
			if(!paused)
			{
				if(rightSoftKey)
				{
					resetKeys();
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					paused = true;
					setLabels(1,2,-1);
					return;
				}
				if(tickCount > 5)
				{
					transitionPending = true;
					setState(NEXT_LEVEL);
					return;
				}
			}
			else
			{
				// Undoing the tick increment freezes the countdown while paused.
				tickCount--;
				if(leftSoftKey)
				{
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					setState(MAIN_MENU);
					return;
				}
				if(rightSoftKey)
				{
					resetKeys();
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					paused = false;
					setLabels(28,6,-1);
					return;
				}
			}
		}
		else if (state == GAME_OVER)
		{
			// Paused handling matches LEVEL_COMPLETE, with the tick counter frozen the same way.
			if(paused)
			{
				tickCount--;
				if(leftSoftKey)
				{
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					setState(MAIN_MENU);
					return;
				}
				if(rightSoftKey)
				{
					resetKeys();
					if(soundMode == 2 && soundEnabled)
					{
						selectSound.play();
					}
					paused = false;
					setLabels(28,6,-1);
					return;
				}
				return;
			}
			if(rightSoftKey)
			{
				resetKeys();
				if(soundMode == 2 && soundEnabled)
				{
					selectSound.play();
				}
				paused = true;
				setLabels(1,2,-1);
				return;
			}
			// After more than five unpaused ticks, game over returns to the menu through
			// WAIT_SCREEN.
			if(tickCount <= 5)
				return;
			transitionPending = true;
			setState(MAIN_MENU);
		}
		else if(state == LOADING_SCREEN)
		{
			// A step runs each time more than loadTime ticks pass, i.e. every third tick, with a
			// longer pause before step 11; steps 10 and 11 load nothing.
			int loadTime = 2;
			if(loadStep == 11)
			{
				loadTime = 60;
			}
			if( tickCount > loadTime)
			{
				tickCount = 0;
				if (loadStep == 0)
				{
					highScoreName = new StringBuffer("A");
					highScoreName.setLength(5);
					// A 0 in saveSlots[0] means no save exists yet, so two default high score
					// tables, a default name and level-1 progress are written.
					if(saveSlots[0] == 0)
					{
						saveSlots[0] = 1;
						for (int i = 0; i < 2; i++)
						{
							addHighScore(10000,"ACE  ", i);
							addHighScore(9000,"BOLT ", i);
							addHighScore(8000,"COMET", i);
							addHighScore(7000,"DASH ", i);
							addHighScore(6000,"EMBER", i);
							addHighScore(5000,"FLARE", i);
							addHighScore(4000,"GLOW ", i);
							addHighScore(3000,"HALO ", i);
						}

						// The default name is "A" padded with four spaces, stored as one character
						// code per slot.
						for (int k = 1; k < 5; k++)
						{
							highScoreName.setCharAt(k, ' ');
						}
						for (int j = 0; j < 5; j++)
						{
							char d = highScoreName.charAt(j);
							saveSlots[j + 9] = d;
						}

						unlockedLevels = 0;
						saveSlots[5] = unlockedLevels;
						saveSlots[8] = 0;
						persistState();
					}
					else
					{
						// An existing save restores the completed level count and the stored name.
						unlockedLevels = saveSlots[5];
						for (int k = 0; k < 5; k++)
						{
							highScoreName.setCharAt(k,(char) saveSlots[k + 9]);
						}
					}
				}
				if (loadStep == 1)
				{
					loadFonts();
				}
				if (loadStep == 2)
				{
					loadStrings(true);
				}
				if (loadStep == 3)
				{
					// Colours are read as fixed-position ints, so the three unnamed reads must
					// stay to keep the rest in place.
					DataReader reader = openData("C");
					backColor = reader.readInt();
					bgColor = reader.readInt();
					reader.readInt();
					lineColor = reader.readInt();
					accentColor = reader.readInt();
					reader.readInt();
					hudColor = reader.readInt();
					boxColor = reader.readInt();
					boxEdgeColor1 = reader.readInt();
					boxEdgeColor2 = reader.readInt();
					boxEdgeColor3 = reader.readInt();
					boxEdgeColor4 = reader.readInt();
					frameColor = reader.readInt();
					reader.readInt();

					setLabels(-1,-1,-1);
					bottomBarHeight = 16;
				}
				if(loadStep == 4)
				{
					loadImage("ICONS");
				}
				if(loadStep == 5)
				{
					// The array indexes must match the music constants used by playMusic.
					musicTracks = new Sprite[4];
					musicTracks[MENU_MUSIC] = loadSprite("MMENU");
					musicTracks[LOSE_MUSIC] = loadSprite("MLOSE");
					musicTracks[WIN_MUSIC] = loadSprite("MWIN");
					musicTracks[GAME_MUSIC] = loadSprite("MINGAME");
				}
				if(loadStep == 6)
				{
					platformSound = loadSound("WPLAT",0);
				}
				if(loadStep == 7)
				{
					bonusSound = loadSound("WBONUS",0);
				}
				if(loadStep == 8)
				{
					selectSound = loadSound("WSEL",0);
				}
				if(loadStep == 9)
				{
					brickSound = loadSound("WBRICK",0);
				}
				// The last step leaves loading; setState resets loadStep, so the increment below
				// has no lasting effect.
				if (loadStep == 12)
				{
					setState(SOUND_QUESTION);
				}
				loadStep++;
			}
		}
		else if(this.state == LOGO_SCREEN)
		{
			// Every fourth tick the four flashes move: even ones right of centre, odd ones left of
			// it, all within the logo's height.
			if(flashImage != null && (tickCount & 3) == 1)
			{
				int h = ((this.screenHeight - background.getHeight() - (this.screenHeight >> 3)) >> 1) + 10;
				int spread = (background.getWidth() >> 1) - 15;
				for(int i = 0;i < 4;i ++)
				{
					if(i % 2 == 0)
					{
						flashX[i] = (screenWidth >> 1) + random(spread - flashImage.getWidth());
					}
					else
					{
						flashX[i] = (screenWidth >> 1) - random(spread);
					}
					flashY[i] = h + random(background.getHeight() - 20 - flashImage.getHeight());
				}
			}
			// The logo lasts 90 ticks unless OK is pressed.
			if(tickCount <= 90 && !okKey)
				return;
			setState(TITLE_SCREEN);
		}
		else if(this.state == TITLE_SCREEN)
		{
			if(tickCount <= 90 && !okKey)
				return;
			setState(LOADING_SCREEN);
		}
		else if (this.state == SOUND_QUESTION)
		{
			// Any of the three keys answers; only the right soft key turns sound off.
			if(!leftSoftKey && !okKey && !rightSoftKey)
				return;
			if(rightSoftKey)
			{
				soundEnabled = false;
			}
			else
			{
				soundEnabled = true;
			}
			transitionPending = true;
			setState(MAIN_MENU);
		}
		else if (this.state == WAIT_SCREEN)
		{
			// Stays more than four ticks so the wait bar is visible before the target state loads.
			if (tickCount > 4)
			{
				setState(pendingState);
			}
		}
		else if (this.state == LEVEL_INFO_MENU)
		{
			if (unlockedLevels > 1)
			{
				// Right and left step through the unlocked levels, wrapping between 0 and
				// unlockedLevels - 1, and re-enter the state to load that level's image and text.
				if (rightKey)
				{
					if ((soundMode == 2) && soundEnabled)
					{
						selectSound.play();
					}
					currentLevel++;
					if (currentLevel >= unlockedLevels)
					{
						currentLevel = 0;
					}
					transitionPending = true;
					setState(LEVEL_INFO_MENU);
					return;
				}
				if (leftKey)
				{
					if ((soundMode == 2) && soundEnabled)
					{
						selectSound.play();
					}
					currentLevel--;
					if (currentLevel < 0)
					{
						currentLevel = unlockedLevels - 1;
					}
					transitionPending = true;
					setState(LEVEL_INFO_MENU);
					return;
				}
			}
			if (rightSoftKey)
			{
				if ((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				transitionPending = true;
				setState(MAIN_MENU);
			}
		}
		else if (this.state == LEVEL_SCREEN)
		{
			if(okKey||keyStart)
			{
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				transitionPending = true;
				setState(MAIN_GAME);
			}
		}
		else if(this.state == GAME_COMPLETE_SCREEN)
		{
			// The title image jumps to a random position every 21 ticks.
			if(tickCount > 20)
			{
				tickCount= 0;
				if(titleImage!= null)
				{
					titleX = random(this.screenWidth - titleImage.getWidth());
					titleY = random(this.screenHeight - titleImage.getHeight());
				}
				else
				{
					titleX = (this.screenWidth - 40)>> 1;
					titleY = (this.screenHeight - 40)>> 1;
				}
			}
			if(okKey||keyStart)
			{
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				transitionPending = true;
				setState(MAIN_MENU);
			}
		}
		else if (this.state == MAIN_MENU)
		{
			// Clearing the key flag makes each press move one row; the page scrolls up when the
			// selection leaves its top.
			if(upKey || keyUpAlt)
			{
				upKey = false;
				keyUpAlt = false;
				menuSelectionAbs--;
				scrollTimer = 0;
				scrollOffsetX = 0;
				menuSpeed = menuSpeedBase;

				if (menuSelectionAbs < itemPageOffset)
					itemPageOffset--;

				if(menuSelectionAbs < 0)
				{
					menuSelectionAbs = 0;
					itemPageOffset = 0;
				}
				if(menuSelectionAbs < itemPageOffset)
				{
					menuSelectionAbs = itemPageOffset;
				}
			}
			else if(downKey || keyDownAlt)
			{
				downKey = false;
				keyDownAlt = false;
				// Moving below the last visible row scrolls the page, e.g. with 5 visible rows,
				// selection 4 and offset 0, down gives selection 5 and offset 1.
				menuSelectionAbs++;
				scrollTimer = 0;
				scrollOffsetX = 0;
				menuSpeed = menuSpeedBase;

				if(menuSelectionAbs - itemPageOffset >= maxVisibleItems)
				{
					itemPageOffset++;
				}
				if (menuSelectionAbs >= menuItems.length)
				{
					menuSelectionAbs = menuItems.length - 1;
					itemPageOffset = menuItems.length - maxVisibleItems;
				}
				if (menuSelectionAbs >= itemPageOffset + maxVisibleItems)
				{
					menuSelectionAbs = (itemPageOffset + maxVisibleItems) - 1;
				}
			}
			// items appear one by one, then a too long selected item scrolls back and forth
			if(revealedItems < maxVisibleItems)
			{
				// Rows appear one at a time: with revealDelay 2 the timer checks 2, 1, 0 and -1,
				// so one more row shows every fourth tick.
				if(revealTimer-- < 0)
				{
					revealedItems++;
					revealTimer = revealDelay;
				}
			}
			else if(menuItemWidths[menuSelectionAbs] > menuWidth && scrollTimer++ > scrollTimerParamMax)
			{
				// Once all rows are shown, a selected item wider than the box waits 13 ticks, then
				// scrolls left by menuSpeed each tick until it has travelled its overflow plus a
				// "W" width, and then returns the same way.
				scrollOffsetX -= menuSpeed;
				if((menuSpeed > 0 && scrollOffsetX < -(menuItemWidths[menuSelectionAbs] - menuWidth + wideCharWidth))
						|| (menuSpeed < 0 && scrollOffsetX > 0))
				{
					menuSpeed = -menuSpeed;
					scrollTimer = 0;
				}
			}
			// Row 1 gets no select label while nothing is saved, because its action does nothing
			// then.
			if(menuSelectionAbs == 1)
			{
				if(saveSlots[5] == 0)
				{
					leftLabel = "";
				}
				else
				{
					leftLabel = getString(4);
				}
			}
			else
			{
				leftLabel = getString(4);
			}
			if(!okKey && !keyStart && !leftSoftKey)
				return;
			okKey = false;
			leftSoftKey = false;
			keyStart = false;
			// OK, start and the left soft key all pick the highlighted row's action.
			if(menuActions[menuSelectionAbs] == 0)
			{
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				// Without saved progress a new game starts directly; otherwise the player is asked
				// before progress is cleared.
				if (unlockedLevels == 0)
				{
					unlockedLevels = 0;
					saveSlots[5] = unlockedLevels;
					saveSlots[8] = 0;
					persistState();
					transitionPending = true;
					setState(MAIN_GAME);
					return;
				}
				setLabels(1,2,-1);
				setState(NEW_GAME_QUESTION);
			}
			else if(menuActions[menuSelectionAbs] == 1)
			{
				// Action 1 starts the next unlocked level and only works when progress is saved.
				if(saveSlots[5] > 0)
				{
					if((soundMode == 2) && soundEnabled)
					{
						selectSound.play();
					}
					transitionPending = true;
					setState(MAIN_GAME);
				}
			}
			else if(menuActions[menuSelectionAbs] == 2)
			{
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				currentLevel = 0;
				setState(LEVEL_INFO_MENU);
			}
			else if(menuActions[menuSelectionAbs] == 4)
			{
				// Each press cycles sound: off, then music, then effects only, then off again.
				if(!soundEnabled)
				{
					soundEnabled = true;
					soundMode = 1;
					playMusic(MENU_MUSIC);
				}
				else
				{
					if(soundMode == 1)
					{
						stopMusic();
						soundMode = 2;
					}
					else
					{
						soundEnabled = false;
						soundMode = 1;
						playMusic(MENU_MUSIC);
					}
				}
				String tempString = getString(15) + " ";
				int soundFlagIndex;
				if(!soundEnabled)
				{
					soundFlagIndex = 18;
				}
				else
				{
					if(soundMode == 1)
					{
						soundFlagIndex = 16;
					}
					else
					{
						soundFlagIndex = 17;
					}
				}
				tempString = tempString + getString(soundFlagIndex);
				// refresh the sound menu item
				int i = menuSelectionAbs;
				// Rebuilds the sound row in place with the new state's text, width and centred x,
				// without a new layout.
				if (i <= menuItems.length)
				{
					menuItems[i] = tempString;
					int ellipsisWidth = measureText("...", textOffset, textMode <= 4);
					menuItemWidths[i] = measureText(tempString, textOffset, textMode < 8);
					if (menuItemWidths[i] >= menuWidth)
					{
						tempString = truncateText(tempString, 0, textOffset, textMode, menuWidth - ellipsisWidth) + "...";
					}
					if (itemAlignment == 1)
					{
						itemX[i] = menuX + ((menuWidth - measureText(tempString, textOffset, textMode < 8)) >> 1);
					}
					else if(itemAlignment == 2)
					{
						itemX[i] = menuX + menuWidth - measureText(tempString, textOffset, textMode < 8);
					}
					else
					{
						itemX[i] = menuX;
					}
				}
				// The sound mode is saved at once.
				saveSlots[3] = soundMode;
				persistState();
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
			}
			else if(menuActions[menuSelectionAbs] == 6)
			{
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				transitionPending = true;
				setState(CREDITS);
			}
			else if(menuActions[menuSelectionAbs] == 5)
			{
				if((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				transitionPending = true;
				setState(INSTRUCTIONS);
			}
			else if(menuActions[menuSelectionAbs] == 7)
			{
				// Stops music and saves before asking the canvas to exit.
				stopMusic();
				persistState();
				exitRequested = true;
			}
		}
		else if (this.state == NEW_GAME_QUESTION)
		{
			if(leftSoftKey)
			{
				// Left soft confirms: progress, score and lives are reset before the first level
				// starts.
				unlockedLevels = 0;
				saveSlots[5] = unlockedLevels;
				saveSlots[8] = 0;
				saveSlots[6] = 0;
				saveSlots[7] = 3;
				persistState();
				transitionPending = true;
				setState(MAIN_GAME);
				return;
			}
			if(rightSoftKey)
			{
				resetKeys();
				setLabels(4, -1, -1);
				setState(MAIN_MENU);
			}
		}
		else if (state == OPTIONS_MENU)
		{
			// Up and down move between two rows, playing the select effect only when the selection
			// can move.
			if(upKey)
			{
				if((soundMode == 2) && soundEnabled && selectedOption != 0)
				{
					selectSound.play();
				}
				upKey = false;
				selectedOption--;
				if(selectedOption < 0)
				{
					selectedOption = 0;
				}
			}
			if(downKey)
			{
				if((soundMode == 2) && soundEnabled && selectedOption != 1)
				{
					selectSound.play();
				}
				downKey = false;
				selectedOption++;
				if(selectedOption >= 2)
				{
					selectedOption = 1;
				}
			}
			// Row 1 cannot stay selected, so OK always acts on the sound row.
			if(selectedOption == 1)
			{
				selectedOption = 0;
			}
			if(okKey || leftSoftKey || keyStart)
			{
				okKey = false;
				leftSoftKey = false;
				keyStart = false;
				if(selectedOption == 0)
				{
					if(!soundEnabled)
					{
						soundEnabled = true;
						soundMode = 1;
						playMusic(MENU_MUSIC);
					}
					else
					{
						if(soundMode == 1)
						{
							stopMusic();
							soundMode = 2;
						}
						else
						{
							soundEnabled = false;
							soundMode = 1;
							playMusic(MENU_MUSIC);
						}
					}
					if((soundMode == 2) && soundEnabled)
					{
						selectSound.play();
					}
				}
			}
			if(!rightSoftKey)
				return;
			resetKeys();
			if((soundMode == 2) && soundEnabled)
			{
				selectSound.play();
			}
			persistState();
			transitionPending = true;
			setState(MAIN_MENU);
		}
		else if (state == INSTRUCTIONS || state == CREDITS)
		{
			// Both text screens return to the menu with the right soft key.
			if (rightSoftKey)
			{
				if ((soundMode == 2) && soundEnabled)
				{
					selectSound.play();
				}
				transitionPending = true;
				setState(MAIN_MENU);
			}
		}
	}

	//----------------------------------------
	public final void paint(Graphics g)
	{
		// Each state's branch draws its own frame; every branch starts from a full-screen clip.
		g.setClip(0, 0, screenWidth, screenHeight);
		if(state == ENDING_SCREEN)
		{
			// This state advances its own timer here and leaves after 90 frames or on OK.
			tickCount++;

			g.setColor(bgColor);
			g.fillRect(0, screenHeight / 2 - lineHeight - 2, screenWidth, (textLines.length + 1) * lineHeight);

			for(int i = 0;i < textLines.length;i++)
			{
				int x = (screenWidth - measureText(textLines[i], 0, false)) >> 1;
				int y = (screenHeight / 2) + (i * lineHeight) - lineHeight;
				drawText(g,textLines[i],x,y,0,20,0,0);
			}
			if(tickCount > 90 || okKey)
			{
				setState(MAIN_MENU);
			}
		}
		else if(state == MAIN_GAME || state == LEVEL_COMPLETE || state == GAME_OVER)
		{
			// The menu background is drawn once at the start of a round and then left to the board
			// drawing.
			if(menuDirty)
			{
				menuPanel.drawBackground(g);
				menuDirty = false;
			}
			// While the left soft key is held only the background is drawn, matching the update
			// that skips play then.
			if(leftSoftKey && !paused)
			{
				g.setClip(0,0,this.screenWidth,this.screenHeight);
				g.drawImage(background, 0, 0, 20);
				return;
			}
			//draw field
			g.setClip(0,0,this.screenWidth,gameBoard.boardHeight + gameBoard.boardOffsetY);
			// Without a level image the field is cleared to backColor.
			if(background!= null)
			{
				g.drawImage(background, 0, 0, 20);
			}
			else
			{
				g.setColor(backColor);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			}

			// With no bricks left, the menu view is moved off screen and only the background,
			// platform, HUD and message are drawn.
			if(gameBoard.remainingBricks == 0)
			{
				gameBoard.canvas.menuPanel.viewHeight = 0;
				gameBoard.canvas.menuPanel.viewY = gameBoard.canvas.screenHeight;
				g.setClip(0,0,gameBoard.canvas.screenWidth,gameBoard.canvas.screenHeight);
				g.drawImage(gameBoard.canvas.background,0,0,gameBoard.anchor);
				g.setClip(gameBoard.platformX + gameBoard.boardLeft,gameBoard.platformY + gameBoard.boardOffsetY + gameBoard.introOffset,gameBoard.platformWidth,gameBoard.platformHeight);
				g.drawImage(gameBoard.platformImage,gameBoard.platformX + gameBoard.boardLeft,gameBoard.platformY - gameBoard.platformFlash + gameBoard.boardOffsetY + gameBoard.introOffset,gameBoard.anchor);
				gameBoard.drawHud(g);
				gameBoard.drawMessage(g);
			}
			else
			{
				// Fills white below revealY, so the board is uncovered from the top as update
				// grows revealY.
				g.setColor(0xffffff);
				g.setClip(0,gameBoard.boardOffsetY,gameBoard.canvas.screenWidth,gameBoard.canvas.screenHeight);
				g.fillRect(0,gameBoard.revealY + gameBoard.boardOffsetY,gameBoard.canvas.screenWidth,gameBoard.boardHeight - gameBoard.revealY);
				g.setClip(gameBoard.boardLeft,gameBoard.boardHeight + gameBoard.boardOffsetY,gameBoard.fieldWidth,gameBoard.fieldHeight - gameBoard.boardHeight);
				g.drawImage(gameBoard.canvas.background,0,0,gameBoard.anchor);
				switch(gameBoard.currentState)
				{
				case 0:
				case 1:
				case 2:
				case 3:
					if(gameBoard.remainingBricks > 0)
					{
						gameBoard.canvas.menuPanel.drawBackground(g);
					}
					// The platform image is a vertical strip: drawing it platformFlash pixels
					// higher inside a clip one frame tall shows the current flash frame.
					g.setClip(gameBoard.platformX + gameBoard.boardLeft,gameBoard.platformY + gameBoard.boardOffsetY + gameBoard.introOffset,gameBoard.platformWidth,gameBoard.platformHeight);
					g.drawImage(gameBoard.platformImage,gameBoard.platformX + gameBoard.boardLeft,gameBoard.platformY - gameBoard.platformFlash + gameBoard.boardOffsetY + gameBoard.introOffset,gameBoard.anchor);
					// The flash moves one frame per paint and stops at platformFlashEnd.
					if(gameBoard.platformFlash > 0 && gameBoard.platformFlash < gameBoard.platformFlashEnd)
					{
						gameBoard.platformFlash += gameBoard.platformHeight;
						if(gameBoard.platformFlash == gameBoard.platformFlashEnd)
						{
							gameBoard.platformFlash = 0;
						}
					}

					// debris of destroyed bricks
					for(int i = 0;i < gameBoard.brickCount;i++)
					{
						// Destroyed bricks count down from 0 to -17: four squares fly out along
						// debrisDirs by one step per frame and shrink from 18 pixels by one each
						// frame, at half size on fields 130 pixels wide or less.
						if(gameBoard.brickState[i] <= 0 && gameBoard.brickState[i] > -18)
						{
							g.setColor(0xffffff);
							g.setClip(0,0,gameBoard.canvas.screenWidth,gameBoard.canvas.screenHeight);
							if(gameBoard.fieldWidth > 130)
							{
								for(int d = 0;d < 4;d++)
								{
									g.fillRect(gameBoard.brickX[i] + gameBoard.boardLeft - gameBoard.debrisDirs[i][d][0] * gameBoard.brickState[i],gameBoard.brickY[i] + gameBoard.boardOffsetY - gameBoard.debrisDirs[i][d][1] * gameBoard.brickState[i],18 + gameBoard.brickState[i],18 + gameBoard.brickState[i]);
								}
							}
							else
							{
								for(int d = 0;d < 4;d++)
								{
									g.fillRect(gameBoard.brickX[i] + gameBoard.boardLeft - gameBoard.debrisDirs[i][d][0] * gameBoard.brickState[i],gameBoard.brickY[i] + gameBoard.boardOffsetY - gameBoard.debrisDirs[i][d][1] * gameBoard.brickState[i],(18 + gameBoard.brickState[i])>>1,(18 + gameBoard.brickState[i])>>1);
								}
							}
							gameBoard.brickState[i]--;
						}
					}
					// Bricks still present are drawn from frame (state - 1) of the brick strip;
					// limiting the loop by introOffset makes the bricks appear one per tick while
					// the intro counts down.
					for(int i = 0;i < gameBoard.brickCount - gameBoard.introOffset;i++)
					{
						if(gameBoard.brickState[i] > 0)
						{
							g.setClip(gameBoard.brickX[i] + gameBoard.boardLeft + gameBoard.shakeX,gameBoard.brickY[i] + gameBoard.boardOffsetY + gameBoard.shakeY,gameBoard.brickWidth,gameBoard.brickHeight);
							g.drawImage(gameBoard.brickImage,gameBoard.brickX[i] + gameBoard.boardLeft + gameBoard.shakeX,gameBoard.brickY[i] - ((gameBoard.brickState[i] - 1) * gameBoard.brickHeight) + gameBoard.boardOffsetY + gameBoard.shakeY,gameBoard.anchor);
						}
					}
					if(gameBoard.bonusActive)
					{
						// The bonus image is a strip too, with bonusFrameY picking its frame.
						g.setClip(gameBoard.bonusX + gameBoard.boardLeft,gameBoard.bonusY + gameBoard.boardOffsetY,gameBoard.bonusWidth, gameBoard.bonusHeight);
						g.drawImage(gameBoard.bonusImage,gameBoard.bonusX + gameBoard.boardLeft,gameBoard.bonusY - gameBoard.bonusFrameY + gameBoard.boardOffsetY,gameBoard.anchor);
					}

					// A shake offset lasts a single frame.
					if (gameBoard.shakeActive)
					{
						gameBoard.shakeX = 0;
						gameBoard.shakeY = 0;
						gameBoard.shakeActive = false;
					}

					// ball trail
					for(int i = 7;i > 0;i--)
					{
						// The trail keeps the last eight ball positions in screen pixels, shifted
						// by one slot every paint.
						gameBoard.ballTrail[i][0] = gameBoard.ballTrail[i - 1][0];
						gameBoard.ballTrail[i][1] = gameBoard.ballTrail[i - 1][1];
					}
					gameBoard.ballTrail[0][0] = (gameBoard.ballX >> 3) + gameBoard.boardLeft;
					gameBoard.ballTrail[0][1] = (gameBoard.ballY >> 3) + gameBoard.boardOffsetY;

					g.setClip(0,0,gameBoard.canvas.screenWidth,gameBoard.canvas.screenHeight);
					g.setColor(0xffffff);

					if(gameBoard.introOffset == 0)
					{
						// Every other stored position is drawn as a shrinking white disc: with a
						// 10-pixel ball, slots 0, 2, 4 and 6 give diameters 8, 6, 4 and 2.
						for(int i = 0;i < 8;i+=2)
						{
							g.fillArc(gameBoard.ballTrail[i][0] + ((gameBoard.ballWidth * i / 8) >> 1) + 1,gameBoard.ballTrail[i][1] + ((gameBoard.ballHeight * i / 8) >> 1) + 1, gameBoard.ballWidth - 2 - ((gameBoard.ballWidth - 2) * i / 8), gameBoard.ballHeight - 2 - ((gameBoard.ballHeight - 2) * i / 8),0,360);
						}
					}

					g.setClip((gameBoard.ballX >> 3) + gameBoard.boardLeft,(gameBoard.ballY >> 3) + gameBoard.boardOffsetY + gameBoard.introOffset,gameBoard.ballWidth,gameBoard.ballHeight);
					g.drawImage(gameBoard.ballImage,(gameBoard.ballX >> 3) + gameBoard.boardLeft,(gameBoard.ballY >> 3) + gameBoard.boardOffsetY + gameBoard.introOffset,gameBoard.anchor);
					gameBoard.drawHud(g);
					gameBoard.drawMessage(g);
					break;
				default:
					break;
				}
			}

			// The pause overlay draws the small menu box and the centred string 27 over the frozen
			// board.
			if(paused)
			{
				menuPanel.drawSmallMenu(g);
				menuPanel.drawMenuFrame(g);
				int y = (this.screenHeight - this.smallFontHeight - bottomBarHeight) >> 1;
				menuPanel.smallMenuY = y - menuPanel.smallCorner.getHeight() / 4;
				drawText(g,getString(27),(screenWidth - measureText(getString(27), 0, true)) >> 1,y,0,0,0,0);
			}
		}
		else if(state == LOADING_SCREEN)
		{
			if(background != null)
			{
				g.drawImage(background, 0, 0, 20);
				g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, screenHeight - titleImage.getHeight() - 10, 20);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			// loading progress bar
			g.setColor(15918551);
			// The bar fills one twelfth of its width per load step and is capped at full width.
			int progress = loadStep + 1;
			if(progress > 12)
			{
				progress = 12;
			}
			g.fillRect(2, screenHeight - 8, (screenWidth - 4) * progress / 12, 6);
			g.setColor(11184810);
			g.drawRect(1, screenHeight - 9, screenWidth - 3, 7);
		}
		else if(state == LOGO_SCREEN)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The logo drops in over the first 30 ticks.
			int drop = 30 - tickCount;
			if(drop < 0)
			{
				drop = 0;
			}
			int height = background.getHeight();
			// The logo's final top leaves an eighth of the screen below it; at drop 30 y is
			// -height, just above the screen, and at drop 0 it is top.
			int top = (screenHeight - height - (screenHeight >> 3)) >> 1;
			if(drop == 0 && titleImage != null)
			{
				g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, top + height + 10, 20);
			}
			// the logo slides in from above
			int y = top - (top + height) * drop / 30;
			if(background != null)
			{
				g.drawImage(background, (screenWidth - background.getWidth()) >> 1, y, 20);
			}
			if(flashImage == null)
				return;
			// The flashes show only during the last few ticks of the drop and after it.
			if(drop < 4)
			{
				for(int i = 0;i < 4;i++)
				{
					g.drawImage(flashImage, flashX[i], flashY[i], 20);
				}
			}
		}
		else if(state == TITLE_SCREEN)
		{
			g.drawImage(background, 0, 0, 20);
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, titleOffsetY, 20);
		}
		else if(state == SOUND_QUESTION)
		{
			g.setColor(accentColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(titleImage != null)
			{
				g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, (screenHeight - titleImage.getHeight()) >> 1, 20);
			}
			// Lines are the small font height plus 4 apart; the block starts near the middle, no
			// higher than y = 5, and is then raised until its end clears the bottom bar.
			int step = this.smallFontHeight;
			step += 4;
			int total = textLines.length * step;
			int y = ((screenHeight - step) >> 1) - this.smallFontHeight;
			if(y < 5)
			{
				y = 5;
			}
			int overflow = y + total + 5 - (screenHeight - this.smallFontHeight - 6);
			if(overflow > 0)
			{
				y -= overflow;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			menuPanel.drawBackground(g);
			menuPanel.drawSmallMenu(g);
			for(int i = 0;i < textLines.length;i++)
			{
				String s = textLines[i];
				// Passing the free width with alignment 1 centres each line.
				drawText(g, s, 0, y, 0, 0, 1, screenWidth - measureText(s, 0, true));
				y += step;
			}
			menuPanel.drawMenuText(g);
		}
		else if(state == MAIN_MENU)
		{
			menuPanel.drawBackground(g);
			menuPanel.drawSmallMenu(g);
			menuPanel.drawMenuFrame(g);
			g.setClip(0, 0, menuPanel.canvas.screenWidth, menuPanel.canvas.screenHeight);
			g.drawImage(menuPanel.title, (menuPanel.canvas.screenWidth - menuPanel.title.getWidth()) / 2, menuPanel.titleY, 20);
			drawMenu:
			{
				// Draws the visible page; a row whose index is above revealedItems stops the loop,
				// so rows appear in order.
				for(int i = 0;i < maxVisibleItems;i++)
				{
					int index = itemPageOffset + i;
					int y = itemsTop + i * itemSpacing;
					String s = menuItems[index];
					// items not revealed yet stop the drawing
					if(i > revealedItems)
					{
						break drawMenu;
					}
					int shift = 0;
					// The selected long item is drawn from its scroll position; other long items
					// get an ellipsis.
					if(menuItemWidths[index] > menuWidth)
					{
						if(index == menuSelectionAbs)
						{
							// offset of the first character that is still visible
							int pos = scrollOffsetX;
							// Finds the x of the first character still inside the box, since
							// truncateText drops characters that start left of 0.
							for(int k = 0;k < s.length();k++)
							{
								int charWidth = (textMode <= 4 ? bigFontWidths : smallFontWidths)[s.charAt(k) & 0xff] + textOffset;
								if(pos >= 0)
								{
									shift = pos;
									break;
								}
								pos += charWidth;
							}
							s = truncateText(menuItems[index], scrollOffsetX, textOffset, textMode, menuWidth - wideCharWidth);
						}
						else
						{
							s = truncateText(s, 0, textOffset, textMode, menuWidth - measureText("...", textOffset, textMode <= 4)) + "...";
						}
					}
					if(index == menuSelectionAbs)
					{
						drawText(g, s, itemX[index] + shift, y, textOffset, selectedMode, 0, 0);
					}
					else
					{
						drawText(g, s, itemX[index], y, textOffset, textMode, 0, 0);
					}
				}
				// Scroll marks blink, shown 4 ticks out of every 8, above and below the rows when
				// items are hidden in that direction.
				if(itemPageOffset > 0 && (tickCount & 7) > 3)
				{
					drawText(g, "{", menuX + ((menuWidth - measureText("{", textOffset, textMode <= 4)) >> 1), itemsTop - itemHeight, 0, textMode, 0, 0);
				}
				if(itemPageOffset + maxVisibleItems < menuItems.length && (tickCount & 7) > 3)
				{
					drawText(g, "}", menuX + ((menuWidth - measureText("{", textOffset, textMode <= 4)) >> 1), itemsTop + maxVisibleItems * itemSpacing - borderWidth, 0, textMode, 0, 0);
				}
			}
		}
		else if(state == NEW_GAME_QUESTION)
		{
			g.setColor(accentColor);
			int step = this.smallFontHeight;
			step += 4;
			int total = textLines.length * step;
			int y = ((screenHeight - step) >> 1) - this.smallFontHeight;
			if(y < 5)
			{
				y = 5;
			}
			int overflow = y + total + 5 - (screenHeight - this.smallFontHeight - 6);
			if(overflow > 0)
			{
				y -= overflow;
			}
			menuPanel.drawBackground(g);
			menuPanel.drawSmallMenu(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			for(int i = 0;i < textLines.length;i++)
			{
				String s = textLines[i];
				drawText(g, s, 0, y, 1, 0, 1, screenWidth - measureText(s, 1, true));
				y += step;
			}
		}
		else if(state == OPTIONS_MENU)
		{
			g.setColor(accentColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(flashImage != null)
			{
				g.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, 20);
			}
			// Row positions scale with screen height, with top at least 20 and step at least the
			// big font height plus 2.
			int top = 60 * screenHeight / 320;
			if(top < 20)
			{
				top = 20;
			}
			int bottom = screenHeight - 40;
			int step = (bigFontHeight + 4) * screenHeight / 208;
			if(step < bigFontHeight + 2)
			{
				step = bigFontHeight + 2;
			}
			g.setClip(0, 30, screenWidth, screenHeight);
			g.setColor(lineColor);
			int y = top + step;
			int item = 0;
			int rows = (bottom - y) / step;
			int last = selectedOption + (rows >> 1);
			if(last >= 2)
			{
				last = 1;
			}
			for(int pos = y + last * step;pos >= bottom;pos -= step)
			{
				item++;
			}
			if(item > selectedOption)
			{
				item = selectedOption;
			}
			if(item != 0)
			{
				drawText(g, "{", 0, y - step, 0, 4, 1, screenWidth - measureText("{", 0, true));
			}
			// the second option row is skipped
			for(;item < 2 && (item != 1 || ++item < 2);item++)
			{
				int nameId = 15;
				int valueId = -1;
				if(item == 0)
				{
					if(!soundEnabled)
					{
						valueId = 18;
					}
					else if(soundMode == 1)
					{
						valueId = 16;
					}
					else
					{
						valueId = 17;
					}
				}
				if(item == 1)
				{
					nameId = 19;
					valueId = 26;
				}
				String name = getString(nameId);
				String value = "";
				if(valueId != -1)
				{
					value = getString(valueId);
				}
				String text = name;
				if(value != "")
				{
					text = text + " " + value;
				}
				int split = 0;
				int spacing = 1;
				boolean big = true;
				// Tries big font with spacing 1, then spacing 0, then small font; if small text
				// still does not fit and there is a value, the value moves to its own line.
				if(measureText(text, 1, true) > screenWidth - 4)
				{
					spacing = 0;
					if(measureText(text, 0, true) > screenWidth - 4)
					{
						spacing = 1;
						big = false;
						if(measureText(text, 1, false) > screenWidth - 4 && value != "")
						{
							split = 1;
							text = name;
						}
					}
				}
				int mode = 0;
				// The selected row uses mode 4, the second big image, or mode 20, the second small
				// image, once 16 is added for the small font.
				if(item == selectedOption)
				{
					mode = 4;
				}
				if(big)
				{
					drawText(g, text, 0, y, spacing, mode, 1, screenWidth - measureText(text, spacing, big));
				}
				else
				{
					mode += 16;
					drawText(g, text, 0, y, spacing, mode, 1, screenWidth - measureText(text, spacing, big));
				}
				if(split == 1)
				{
					y += step;
					if(big)
					{
						drawText(g, value, 0, y, spacing, mode, 1, screenWidth - measureText(value, spacing, big));
					}
					else
					{
						mode += 16;
						drawText(g, value, 0, y, spacing, mode, 1, screenWidth - measureText(value, spacing, big));
					}
				}
				if((y += step) >= bottom)
				{
					break;
				}
			}
			if(++item < 2)
			{
				drawText(g, "}", 0, y, 0, 4, 1, screenWidth - measureText("}", 0, true));
			}
		}
		else if(state == WAIT_SCREEN)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(bgColor);
			// Only the bottom bar with string 11 is drawn, over whatever the previous screen left.
			g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
			g.setColor(lineColor);
			g.fillRect(0, screenHeight - bottomBarHeight - 1, screenWidth, 1);
			drawText(g, getString(11), (screenWidth - measureText(getString(11), 0, false)) >> 1, screenHeight - bottomBarHeight + 1, 0, 16, 0, 0);
		}
		else if(state == LEVEL_INFO_MENU)
		{
			g.drawImage(background,0,0,20);
			if(leftSoftKey)
				return;
			if (unlockedLevels > 1)
			{
				// arrows on both sides
				int width = titleImage.getWidth() >> 1;
				// The arrow image holds two halves: the left half is clipped in at the left edge,
				// and the image is shifted by half its width so its right half shows at the right
				// edge.
				int height = titleImage.getHeight();
				int y = (screenHeight - height) >> 1;
				g.setClip(2 + ((menuPanel.tileLeft.getWidth() * 3) / 4), y, width, height);
				g.drawImage(titleImage, 2 + ((menuPanel.tileLeft.getWidth() * 3) / 4), y, 20);
				int x = screenWidth - 2 - width;
				g.setClip(x - ((menuPanel.tileLeft.getWidth() * 3) / 4), y, width, height);
				g.drawImage(titleImage, x - width - ((menuPanel.tileLeft.getWidth() * 3) / 4), y, 20);
			}
			menuPanel.drawSmallMenu(g);
		}
		else if(state == LEVEL_SCREEN)
		{
			g.drawImage(background,0,0,20);
			// The level prompt sits 25 pixels above the bottom on taller screens, 17 on short
			// ones.
			if(screenHeight > 150)
			{
				drawText(g,getString(10),(screenWidth - measureText(getString(10), 1, false))/2,screenHeight - 25,1,16,0,0);
			}
			else
			{
				drawText(g,getString(10),(screenWidth - measureText(getString(10), 1, false))/2,screenHeight - 17,1,16,0,0);
			}
			menuPanel.drawSmallMenu(g);
		}
		else if(state == GAME_COMPLETE_SCREEN)
		{
			if(background != null)
			{
				g.drawImage(background,0,0,20);
			}
			else
			{
				g.setColor(backColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			g.setColor(accentColor);
			if(titleImage != null)
			{
				// The title box is filled with the accent colour and outlined in white.
				g.fillRect(titleX, titleY, titleImage.getWidth(), titleImage.getHeight());
				g.drawImage(titleImage, titleX, titleY, 20);
				g.setColor(16777215);
				g.drawRect(titleX, titleY, titleImage.getWidth(), titleImage.getHeight());
			}
			int lineY = this.smallFontHeight + 2;
			int lineStep = this.smallFontHeight + 3;
			int length = textLines.length;
			int textHeight = length * lineStep - 3;
			int areaHeight = this.screenHeight - (lineY << 1);
			int line;
			// Text taller than the area scrolls: selectedOption is the first line and stays within
			// textLines.length - size, e.g. 20 lines with 13 visible allow 0 to 7.
			if(textHeight > areaHeight)
			{
				if(upKey)
				{
					selectedOption--;
					if(selectedOption < 0)
					{
						selectedOption = 0;
					}
				}
				int size = areaHeight / lineStep;
				if(downKey)
				{
					selectedOption++;
					if(selectedOption >= textLines.length - size)
					{
						selectedOption = textLines.length - size;
					}
				}
				length = size + selectedOption;
				line = selectedOption;
			}
			else
			{
				line = 0;
				lineY = (this.screenHeight - textHeight) >> 1;
			}
			if(selectedOption > 0)
			{
				drawText(g,"{",0,lineY - this.smallFontHeight - 1,0,16,1,screenWidth -  measureText("{", 0, false));
			}
			for(;line < length;line++)
			{
				drawText(g,textLines[line],0,lineY,1,16,1,screenWidth - measureText(textLines[line], 1, false));
				lineY+=lineStep;
			}
			if(line != textLines.length)
			{
				drawText(g,"}",0,lineY,0,16,1,screenWidth -  measureText("}", 0, false));
			}
		}
		else if(state == INSTRUCTIONS || state == CREDITS)
		{
			g.setColor(accentColor);
			menuPanel.drawBackground(g);
			menuPanel.drawSmallMenu(g);
			int lineY = this.smallFontHeight + 2;
			int lineStep = this.smallFontHeight + 3;
			int length = textLines.length;
			int textHeight = length * lineStep - 3;
			// The area keeps three line gaps clear; the listed screen heights take away extra
			// space.
			int areaHeight = this.screenHeight - lineY - (lineY << 1);
			if(this.screenHeight == 302 || this.screenHeight==299)
				areaHeight-= lineY / 2;
			if(this.screenHeight == 297 || this.screenHeight == 262)
				areaHeight-=lineY;
			if(this.screenHeight == 204)
				areaHeight-=lineY;
			int line;
			if(textHeight > areaHeight)
			{
				if(upKey)
				{
					selectedOption--;
					if(selectedOption < 0)
					{
						selectedOption = 0;
					}
				}

				int size = areaHeight / lineStep;
				if(downKey)
				{
					selectedOption++;
					if(selectedOption >= textLines.length - size)
					{
						selectedOption = textLines.length - size;
					}
				}
				length = size + selectedOption;
				line = selectedOption;
			}
			else
			{
				line = 0;
				lineY = (this.screenHeight - textHeight) >> 1;
			}
			// Credits start one line lower than the instructions.
			if(state == CREDITS)
				lineY += lineStep;
			if(selectedOption > 0)
			{
				drawText(g,"{",0,lineY - this.smallFontHeight - 1,0,16,1,screenWidth -  measureText("{", 0, true));
			}
			for(;line < length;line++)
			{
				int sep = 0;
				// A line wider than the screen is drawn with one pixel less per character.
				if(measureText(textLines[line], 0, false) > this.screenWidth)
				{
					sep = -1;
				}
				int x = (screenWidth - measureText(textLines[line], sep, false)) / 2;
				drawText(g,textLines[line],x,lineY,sep,16,0,0);
				lineY+=lineStep;
			}

			if(line != textLines.length)
			{
				drawText(g,"}",0,lineY,0,16,1,screenWidth -  measureText("}", 0, true));
			}
		}
		// Runs after every state's branch, so its drawing stays on top.
		if(menuVisible)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			menuPanel.drawMenuText(g);
		}
	}
}

/*
 * Holds the state of a brick-breaking board and draws its text and HUD. initBoard must run first:
 * it stores the images, derives sizes from them, builds the brick grid through applyPattern, gives
 * each brick random velocities and then calls setState(0) to place the paddle and ball. After
 * that, hitBrick tests one point against the live bricks, removes the brick it finds, and may
 * start a bonus drop. drawMessage and drawHud render text through GameCanvas helpers, and
 * drawMessage counts down the message timers that setState and other callers set. hitBrick also
 * writes wobble into game.menuPanel, so the two objects share that value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard
{
	Image ballImage;
	Image sheetImage;
	private Image panelImage;
	Image paddleImage;
	private Image bgImage;
	
	Image brickImage;
	
	Image brickImageB;
	Image brickImageC;
	Image brickImageD;
	
	Image currentBrickImage;

	int startX;
	int startY;
	
	int boardWidth;
	int platformHeight;
	int pauseTimer;
	int fallLimit;
	int levelSpeed;
	int paddleMargin;
	int paddleRightEdge;

	private int paddleSegment;
	int bonusKind;
	boolean ballReady;
	boolean dirty;
	
	int bonusTimer;
	private int panelX;
	int boardTop;
	
	/**
	 * Ball coordinates are fixed point with three fractional bits, so a value of 672 is pixel 84.
	 */
	int ballPixelX;
	int ballPixelY;

	int ballWidth;
	int ballHeight;
	private int randomState;
	int screenWidth;
	int screenHeight;
	
	int brickWidth;
	int brickHeight;
	int ballVelocityX;
	int ballVelocityY;
	private int rowSpacing;
	int wobble;
	
	private int rowSpacingSmall;
	private int bonusCounter;
	int bonusType;
	int bonusVelocity;
	int bonusX;
	int bonusY;
	
	int bonusSpriteWidth;
	int paddleSpriteWidth;
	
	int speedLevelCap;
	boolean bonusActive;
	int messageTimer;
	private int messageFrames;
	
	private boolean levelCleared;

	
	boolean boardEmpty;
	
	/**
	 * A value above 0 is a live brick of kind 1 to 3, 0 is a brick that was just hit, and -15 is a
	 * slot left empty by the pattern.
	 */
	int[] brickState;
	
	/**
	 * Indexed by brick, then one of four diagonal directions, then x or y.
	 */
	int[][][] brickVelocities;
	
	public int boardLeft;
	int[] brickX;
	int[] brickY;
	public int boardOffsetY;
	int[][] sparks;
	int brickCount;

	public int score;
	int level;
	int lives;
	long elapsedTime;
	int frameCounter;
	long stateTimestamp;
	int currentState;
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;
	public boolean flagD;
	public boolean flagE;
	public boolean flagF;
	public boolean flagG;
	public boolean flagH;
	public boolean flagI;
	boolean hitFlag;
	int sparkDx;
	int sparkDy;
	int bricksHit;
	int comboCount;
	
	int previousBrickCount;
	int remainingBricks;
	private int activeBrickCount;
	GameCanvas game;
	/** anchor used when drawing the panel image (Graphics.TOP | Graphics.LEFT) */
	int panelAlpha;

    /**
     * Only the owning canvas is stored here; the images and arrays stay null until initBoard.
     */
    public GameBoard(GameCanvas testN)
	{
		game = testN;
		panelAlpha = 0x14;
	}

	public final void initBoard(int screenWidth,
			int screenHeight,
			int lives,
			int score,
			int level,
			Image brickImage ,Image brickImageB ,Image brickImageC,Image brickImageD,
			Image ballImage ,Image sheetImage,Image panelImage, Image paddleImage ,Image bgImage)
	{
		this.brickImage = brickImage;
		this.brickImageB = brickImageB;
		this.brickImageC = brickImageC;
		this.brickImageD = brickImageD;
		
		currentBrickImage = this.brickImage ;
		
		this.ballImage = ballImage;
		this.sheetImage = sheetImage;
		
		this.panelImage = panelImage;
		
		this.paddleImage = paddleImage;
		this.bgImage = bgImage;
		brickWidth = this.sheetImage.getWidth();
		// Brick height is a third of the sheet's height, so a 45-pixel sheet gives 15-pixel
		// bricks.
		brickHeight = this.sheetImage.getHeight() / 3;
		platformHeight = this.brickImage.getHeight() / 5;
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Centres the board on the canvas: a 240-pixel canvas with screenWidth 176 gives boardLeft
		// 32.
		boardLeft =(game.screenWidth - this.screenWidth) / 2;
		boardOffsetY=(game.screenHeight - this.screenHeight) / 2;
		
		panelX = ((this.screenWidth - this.panelImage.getWidth()) >> 1) + boardLeft;
		
		// boardTop is where the panel starts at the canvas bottom; for panels 176 pixels wide or
		// narrower it is raised by a share of tileBottom's height.
		boardTop = game.screenHeight - this.panelImage.getHeight() ;
		System.out.println("imgPanel "+this.panelImage.getWidth());
		
			if(this.panelImage.getWidth()==176){
				boardTop-=game.menuPanel.tileBottom.getHeight()/3;
			}
			if(this.panelImage.getWidth() <176){
				boardTop-=(game.menuPanel.tileBottom.getHeight()<<1)/3;
			}
		
		ballWidth = this.ballImage.getWidth();
		ballHeight = this.ballImage.getHeight();
		
		bonusSpriteWidth = this.paddleImage.getWidth();
		paddleSpriteWidth = this.paddleImage.getWidth();
		
		messageTimer = 0;
		bonusActive = false;
		messageFrames = 0;
		// brickCount has not been recomputed yet, so this keeps the count from any earlier board,
		// or 0 on the first call.
		previousBrickCount = brickCount;
		bricksHit = 0;
		// Stored one lower because applyPattern increments level, which brings it back to the
		// value passed in; level 1 therefore passes pattern id 0, which matches no case and leaves
		// a full grid.
		this.level = level-1;
        this.lives = lives;
        this.score = score;
        
		 if(this.bgImage!=null){
	        this.bgImage.getWidth();
	        this.bgImage.getHeight();
	     }
		// columns minus one, times the rows that fit in 30% of the screen height
		brickCount = ((screenWidth / brickWidth) - 1) * ((screenHeight-(screenHeight*70/100)) / brickHeight);
		brickX = new int[brickCount];
		brickY = new int[brickCount];
		
		brickState = new int[brickCount];	
		
		applyPattern(this.level);
		
		// This counts the live bricks, because applyPattern has already marked empty slots -15.
		// rowSpacing divides by this count, so a pattern must leave at least one brick.
		int activeCount = 0;
		for(int i = 0; i < brickCount; i++)
			if(brickState[i] > 0)
				activeCount++;
	
		
		// The signs are fixed per direction: 0 is right-up, 1 is left-up, 2 is left-down and 3 is
		// right-down. Each magnitude is 2 plus game.random(3).
		brickVelocities = new int[brickCount][4][2];
		for(int i = 0; i < brickCount; i++)
		{	
			
			brickVelocities[i][0][0] = 2 + game.random(3);
			brickVelocities[i][0][1] = -(2 + game.random(3));
			brickVelocities[i][1][0] = -(2 + game.random(3));
			brickVelocities[i][1][1] = -(2 + game.random(3));
			brickVelocities[i][2][0] = -(2 + game.random(3));
			brickVelocities[i][2][1] = 2 + game.random(3);
			brickVelocities[i][3][0] = 2 + game.random(3);
			brickVelocities[i][3][1] = 2 + game.random(3);
		}
		
		rowSpacing = boardTop / activeCount;
    	if(boardTop%activeCount>3)
    		rowSpacing++; 	
		// Sixty percent of the spacing, so 10 gives 6; bonusCounter counts brick kills down from
		// this before a bonus may drop.
		rowSpacingSmall = (rowSpacing * 60) / 100;
		bonusCounter = rowSpacingSmall;
				
		sparks = new int[8][2];
		// Must come last, because recomputeLayout inside it reads currentBrickImage and the sizes
		// set above.
		setState(0);
	}
	
	  /** BRICK */
	void applyPattern(int id)
	{
		level++;
		
		// Ids above 8 wrap into 1 to 8, so 9 gives 2 and 16 gives 1.
		if(id > 8)
			id = id % 8 + 1;
		
		bricksHit = 0;
		
		// Uses the same formula as brickCount, so i / cols and i % cols give each slot's row and
		// column.
		int cols = (screenWidth / brickWidth) - 1;
	    int rows = (screenHeight-(screenHeight*70/100)) / brickHeight;
				
		// Centres the grid: a width of 176 with 16-pixel bricks gives 10 columns and left = (176 -
		// 160) / 2 = 8.
		int left = (screenWidth - (cols * brickWidth)) >> 1;
		int top = brickHeight;
		bonusActive = false;
		int i;
		for(i = 0; i < brickCount; i++)
			brickState[i] = 0;
		for(i = 0; i < brickCount; i++)
		{
			brickY[i] = (i / cols) * brickHeight + top;
			brickX[i] = (i % cols) * brickWidth + left;
			brickState[i] = 1;
		}
		
		
		{
			int row, col;
		
			switch(id)
			{
			// Nested rectangles: the outer ring stays kind 1, the next ring becomes 2, the one
			// inside that 3, and the core 1 again.
			case 8: // '\b'
					for(i = 0; i < brickCount; i++)
					{
					row = i / cols;
					col = i % cols;
					if(col > 0 && col < cols - 1 && row > 0 && row < rows - 1)
						brickState[i] = 2;
					if(col > 1 && col < cols - 2 && row > 1 && row < rows - 2)
						brickState[i] = 3;
					if(col > 2 && col < cols - 3 && row > 2 && row < rows - 3)
						brickState[i] = 1;
			}

			break;

		case 7: // '\007'
			for(i = 0; i < brickCount; i++)
			{
				row = i / cols;
				col = i % cols;
				if(col > 0 && col < cols - 1 && row > 1 && row < rows - 2)
					brickState[i] = 1;
				if(col > 1 && col < cols - 2 && row > 2 && row < rows - 3)
					brickState[i] = 3;
				if(col > 3 && col < cols - 4 && row > 3 && row < rows - 4)
					brickState[i] = 2;
			}

			break;

		// Like case 7 but with no lower bound, so the bands run to the bottom row.
		case 6: // '\006'
			for(i = 0; i < brickCount; i++)
			{
				row = i / cols;
				col = i % cols;
				if(col > 0 && col < cols - 1 && row > 1)
					brickState[i] = 1;
				if(col > 1 && col < cols - 2 && row > 2)
					brickState[i] = 3;
				if(col > 2 && col < cols - 3 && row > 3)
					brickState[i] = 2;
				if(col > 3 && col < cols - 4 && row > 4)
					brickState[i] = 1;
			}

			break;

		// Clears every even slot and shifts the whole grid half a brick left; live bricks cycle
		// kind 1, 2, 3 by row.
		case 5: // '\005'
			for(i = 0; i < brickCount; i++)
			{
				row = i / cols;
				col = i % cols;
				if(i%2==0)
					brickState[i] = 0;
				brickX[i] -= (brickWidth>>1);
				if(brickState[i] > 0)
					brickState[i] = 1 + (row % 3);
			}

			break;

		case 4: // '\004'
			for(i = 0; i < brickCount; i++)
			{
				row = i / cols;
				col = 0;
				if(i%3==0)
					brickState[i] = 0;
				if(brickState[i] > 0)
					brickState[i] = 1 + (row % 3);
			}

			break;

		// Clears slots whose column is below their row and shifts each row left by half a brick
		// per row, so the rows step sideways.
		case 3: // '\003'
			for(i = 0; i < brickCount; i++)
			{	
				row = i / cols;
				col = i % cols;
				if(col<row)
					brickState[i] = 0;
				
				brickX[i] -= ((row)*brickWidth)>>1;
				if(brickState[i] > 0)
					brickState[i] = 1 + (row % 3);
				
			}

			break;

		// Sets diagonal bands by comparing column with row; slots with col - 4 >= row keep their
		// initial kind 1.
		case 2: // '\002'
			for(i = 0; i < brickCount; i++)
			{
				row = i / cols;
				col = i % cols;
				if(i % cols + 4 < row)
					brickState[i] = 1; 
				else
				if(i % cols + 2 < row)
					brickState[i] = 2;
				else
				if(i % cols - 2 < row)
					brickState[i] = 3;
				else
				if(i % cols - 4 < row)
					brickState[i] = 1;
			}

			break;

		case 1: // '\001'
			for(i = 0; i < brickCount; i++)
			{
				row = i / cols;
				col = 0;
				// Clears the rows below the middle, so with 6 rows, rows 4 and 5 are emptied.
				if(row > (rows>>1)){
					brickState[i] = 0;
				}
				if(brickState[i] > 0)
					brickState[i] = 1 + (row % 3);
			}
               		 
			break;

			}
			// empty slots are marked with -15, the rest are counted as active
			activeBrickCount = 0;
			for(i = 0; i < brickCount; i++)
		    {
				if(brickState[i] == 0)
					brickState[i] = -15;
				else
		    		activeBrickCount++;
		    }
	        remainingBricks = activeBrickCount;
	    }
	}  

	      
	/** RANDOM */
	private int nextRandom(int limit)
	{
		if(limit == 0)
			return 0;
		// Linear congruential step masked to 15 bits, so the state is never negative and the
		// result lies in 0 to limit - 1.
		randomState *= 0x3039;
		randomState += 0x41c64e6d;
		randomState &= 0x7fff;
		return randomState % limit;
	}
	


	  /** GAME MANAGE*/
	public final void setState(int state)
	{

		// Every state change resets the timestamp; states 1, 4, 5 and 6 do nothing else.
		stateTimestamp = 0L;
		switch(state)
		{
		case 1: // '\001'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		default:
			break;

		case 2: // '\002'
			boardEmpty = true;
			// drawMessage shows string 30 for the next 35 calls.
			messageFrames = 35;
			wobble = 0;
			break;

		case 3: // '\003'
			levelCleared = true;
			break;

		case 0: // '\0'
			bonusVelocity = 0;
			
			levelCleared = false;
			boardEmpty = false;
			
			elapsedTime = 0L;
			
			wobble = 0;
			
			comboCount = 0;
			
			// Seeds nextRandom from the clock, truncated to an int.
			randomState = (int)System.currentTimeMillis();
			frameCounter = 0;
			stateTimestamp = 0L;
			// Runs before startX is set, so boardWidth is current; the startX shift made inside it
			// is then overwritten.
			recomputeLayout();
			startX =  (screenWidth - boardWidth) >> 1;
			// The paddle top sits one and a half platform heights above the panel.
			startY =  (boardTop) - (platformHeight+(platformHeight>>1))  ;
			
			System.out.println("platformHeight "+platformHeight);
			levelSpeed = 5 ;
			ballReady = true;
			System.out.println("gameLifes "+lives);
			// With no lives left, the ball keeps its old position and velocity.
			if(lives>0)
			{
				// Centres the ball on the paddle just above it: startX 68, boardWidth 40 and
				// ballWidth 8 give (68 + 16) << 3 = 672.
				ballPixelX = (startX + ((boardWidth - ballWidth) >> 1)) << 3;
				ballPixelY = (startY - ballHeight) << 3;
				// Launches straight up, faster by one unit per brick hit since applyPattern last
				// reset bricksHit.
				ballVelocityY = -32 - bricksHit;
				ballVelocityX = 0;
			}
			pauseTimer = 0;
			fallLimit = platformHeight * 5;
			bonusKind = 0;
			bonusTimer = 0;
			speedLevelCap = 8;
			break;
		}
		
		currentState = state;
		
	}
	  
	  
	void drawMessage(Graphics g)
	{
		int id = -1;
		// Priority goes to the level-cleared text, then the state-2 message, then the bonus
		// message, whose string id is 33 plus bonusType (0 to 4). Timers drop by one per call, so
		// call this once per frame.
		if(levelCleared)
			id = 29;
		else
		if(messageFrames > 0)
		{
			id = 30;
			messageFrames--;
		} else
		if(messageTimer > 0)
		{
			id = 33 + bonusType;
			messageTimer--;
		}
		if(id != -1) {
			String s =game.getString(id);
			int dx = (screenWidth - game.measureText(s, 1,false)) >> 1;
	        int y = 35 ;
	        game.drawText(g, s,dx+boardLeft, y+ boardTop, 1,Graphics.TOP ,0,0);
			
		}
	}

	void drawHud(Graphics g)
	{
		 g.setClip( 0, boardTop, game.screenWidth,game.screenHeight);
			
		 g.setColor(game.paddleSpeed);
		 g.fillRect(0, boardTop, game.screenWidth, game.screenHeight);
		// When the panel is narrower than the screen, the side strips are filled and framed.
		if(panelX>0){			
			g.setClip( 0, 0, screenWidth,screenHeight);
			
			g.setColor(game.paddleSpeed);
			g.fillRect(0, boardTop, panelX, panelImage.getHeight());
			
			g.fillRect(screenWidth - panelX, boardTop, panelX, panelImage.getHeight());
			
			g.setColor(0);
			g.drawRect(0, boardTop, screenWidth-1, panelImage.getHeight()-1);
		}
		 g.setClip( panelX, boardTop,panelImage.getWidth(), panelImage.getHeight());
		 
		 // Drawn with a clip set to the panel so nothing spills outside it.
		 g.drawImage(panelImage,panelX, boardTop,panelAlpha);
		 	
		 
				int ypanel = 0, xpanel = 0,panel0= 0,panel1= 0;
				
				
				// Text offsets are chosen per panel width; any other width leaves them 0 and the
				// text lands at the panel's corner.
				if(panelImage.getWidth()==352)
				{
					ypanel=0x10;
					xpanel=120;
					
					panel0=0x43;
					panel1=0x48;
					
				}else
				if(panelImage.getWidth()==176)
				{
					ypanel=0x10;
					xpanel=48;
					
					panel0=0x35;
					panel1=0x35;
					
				}else
				if(panelImage.getWidth()==128)
				{
					ypanel=0x0C;
					xpanel=35;
					
					panel0=0x28;
					panel1=0x26;
					
				}else
				if(panelImage.getWidth()==120)
				{
				
					ypanel=0x11;
					xpanel=36;
					
					panel0=38;
					panel1=34;
					
				}
				
				int yPanel0 = boardTop + ypanel;
				int xPanelInicial = (panelX +xpanel); 
				
				// score
				String s = Integer.toString(score);
				int dx = xPanelInicial-((game.measureText(s, 1,false) ) >> 1) - 3;
				game.drawText(g, s,dx , yPanel0, 1,Graphics.TOP,0,0);
				
				// level
				int xLevel = xPanelInicial + panel0;
		        // Shows "-" instead of the level when game.saveSlots[8] is non-zero.
		        s = game.saveSlots[8]==0?level+"":"-";
		        dx = xLevel-((game.measureText(s, 1,false) ) >> 1);
		        game.drawText(g, s,dx , yPanel0, 1,Graphics.TOP,0,0);
		        
		        // lives
		        int xLives = xLevel + panel1;
				s = lives + "";
				dx = xLives-((game.measureText(s, 1,false) ) >> 1);
				game.drawText(g, s,dx, yPanel0, 1, Graphics.TOP,0,0);
		          }  

	boolean hitBrick(int startX, int startY)
	{
		// Stays true only if the scan finds no live brick; a hit returns before the scan ends, so
		// the value then reflects only the bricks checked so far.
		boardEmpty = true;
		for(int index = 0; index < brickCount; index++)
			if(brickState[index] > 0 )
			{
				boardEmpty = false;
				// Bounds are inclusive, so a point on a brick's edge counts as a hit. At most one
				// brick is removed per call.
				if(startX >= brickX[index] && startX <= brickX[index] + brickWidth && startY >= brickY[index] && startY <= brickY[index] + brickHeight)
				{
					brickState[index] = 0;
					
					hitFlag = true;
					sparkDx = nextRandom(7) - 3;
					sparkDy = nextRandom(7) - 3;
					bricksHit++;	
					if(brickState[index] <= 0)
					{	
						
						// Uses the count before the decrement below: boardTop 200, 40 active and
						// 30 remaining give 200 - 150 = 50.
						wobble = boardTop - (boardTop * remainingBricks) / activeBrickCount;
						score++;
						
						// The post-decrement runs on every kill, so starting from 6 the eighth
						// kill sees -1 and can drop a bonus if no message is showing.
						if(bonusCounter-- < 0 && messageTimer <= 0)
						{
							int hitX = brickX[index];
							int hitY = brickY[index];
							int dropX = hitX;
							if(!bonusActive)
							{
								int remaining = 0;
								for(int i = 0; i < brickCount; i++)
									if(brickState[i] > 0)
										remaining++;
								// The brick just hit is already 0, so at least two other bricks
								// must remain.
								if(remaining >= 2)
								{
									for(int k = 0; k < brickCount; k++)
										if(brickState[k] > 0 )
											bonusX = dropX + (brickWidth - bonusSpriteWidth >> 1);
					
									bonusY = hitY;
									bonusType = nextRandom(5);
									// A type 0 roll while bonusKind is 1 is rerolled to 1 to 4; a
									// type 1 roll while bonusKind is 3 is rerolled to 2 to 4.
									if(bonusType != 0 || bonusKind != 1)
									{
										if(bonusType == 1 && bonusKind == 3)
											bonusType = 2 + nextRandom(3);
									}else
										bonusType = 1 + nextRandom(4);
																		
									bonusVelocity = bonusType * paddleSpriteWidth;
									bonusCounter = rowSpacingSmall;
									bonusActive = true;
								}
							}
						}
						
						game.menuPanel.viewY = wobble;
						game.menuPanel.viewHeight = game.screenHeight-wobble;
					}
					
					playEffect(2);
					remainingBricks--;
					return true;
				}
			}

		return false;
	}

	 	
	void recomputeLayout()
	{
		if(currentBrickImage == null)
			currentBrickImage = this.brickImage;	
		int oldWidth = boardWidth;
		boardWidth = currentBrickImage.getWidth();
		// The margin is half of 90% of the width: width 40 gives (40 - 4) >> 1 = 18, a right edge
		// of 22 and a segment of 6.
		paddleMargin = (boardWidth - ((boardWidth*10)/100)) >> 1;
		paddleRightEdge = boardWidth - paddleMargin;
		paddleSegment = paddleMargin / 3;
		// The shift binds weaker than the minus, so startX moves by half the change; 40 to 60
		// moves it 10 left and keeps the paddle centred.
		startX -= boardWidth - oldWidth >> 1;
	}
	  
	public final void playEffect(int s)
	{

		// Sound plays only in mode 2 with sound enabled; 0 is the bonus, 1 the platform and 2 a
		// brick, and other values play nothing.
		if(game.soundMode==2 && game.soundEnabled){
			if(s==0)				
				game.bonusSprite.play();
			if(s==1)				
				game.platformSprite.play();
			if(s==2)				
				game.brickSprite.play();
		}
	}
	
	
}

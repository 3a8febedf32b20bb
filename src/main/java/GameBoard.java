/*
 * Holds the state of a brick-breaking board and draws its text and HUD. initBoard must run first:
 * it stores the images, derives sizes from them, builds the brick grid through applyPattern, gives
 * each brick random velocities and then calls setState(0) to place the paddle and ball. After
 * that, hitBrick tests one point against the live bricks, removes the brick it finds, and may
 * start a bonus drop. drawMessage and drawHud render text through GameCanvas helpers, and
 * drawMessage counts down the message timers that setState and other callers set. hitBrick also
 * writes revealY into canvas.menuPanel, so the two objects share that value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard
{
	Image ballImage;
	Image brickImage;
	private Image panelImage;
	Image bonusImage;
	private Image bgImage;
	
	Image platformNormal;
	
	Image platformSmall;
	Image platformMedium;
	Image platformBig;
	
	Image platformImage;

	int platformX;
	int platformY;
	
	int platformWidth;
	int platformHeight;
	int platformFlash;
	int platformFlashEnd;
	int platformSpeed;
	int platformRangeLeft;
	int platformRangeRight;

	private int platformSegment;
	int platformSize;
	boolean ballReady;
	boolean catchActive;
	
	int speedBonusTime;
	private int panelX;
	int boardHeight;
	
	/**
	 * Ball coordinates are fixed point with three fractional bits, so a value of 672 is pixel 84.
	 */
	int ballX;
	int ballY;

	int ballWidth;
	int ballHeight;
	private int randomState;
	int fieldWidth;
	int fieldHeight;
	
	int brickWidth;
	int brickHeight;
	int ballVelocityX;
	int ballVelocityY;
	private int revealStep;
	int revealY;
	
	private int bonusInterval;
	private int bonusCounter;
	int bonusType;
	int bonusFrameY;
	int bonusX;
	int bonusY;
	
	int bonusWidth;
	int bonusHeight;
	
	int lossLine;
	boolean bonusActive;
	int bonusFlashTime;
	private int messageFrames;
	
	private boolean gameOver;

	
	boolean boardEmpty;
	
	/**
	 * A value above 0 is a live brick of kind 1 to 3, 0 is a brick that was just hit, and -15 is a
	 * slot left empty by the pattern.
	 */
	int[] brickState;
	
	/**
	 * Indexed by brick, then one of four diagonal directions, then x or y.
	 */
	int[][][] debrisDirs;
	
	public int boardLeft;
	int[] brickX;
	int[] brickY;
	public int boardOffsetY;
	int[][] ballTrail;
	int brickCount;

	public int score;
	int level;
	int lives;
	long elapsedTime;
	int frameCounter;
	long stateTimestamp;
	int currentState;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean upPressed;
	public boolean okPressed;
	public boolean upAltPressed;
	public boolean leftAltPressed;
	public boolean rightAltPressed;
	public boolean startPressed;
	public boolean keepInput;
	boolean shakeActive;
	int shakeX;
	int shakeY;
	int bricksHit;
	int speedBonus;
	
	int introOffset;
	int remainingBricks;
	private int activeBrickCount;
	GameCanvas canvas;
	/** the anchor of every image the board draws */
	int anchor;

    /**
     * Only the owning canvas is stored here; the images and arrays stay null until initBoard.
     */
    public GameBoard(GameCanvas canvas)
	{
		this.canvas = canvas;
		anchor = Graphics.TOP | Graphics.LEFT;
	}

	public final void initBoard(int fieldWidth,
			int fieldHeight,
			int lives,
			int score,
			int level,
			Image platformNormal ,Image platformSmall ,Image platformMedium,Image platformBig,
			Image ballImage ,Image brickImage,Image panelImage, Image bonusImage ,Image bgImage)
	{
		this.platformNormal = platformNormal;
		this.platformSmall = platformSmall;
		this.platformMedium = platformMedium;
		this.platformBig = platformBig;
		
		platformImage = this.platformNormal ;
		
		this.ballImage = ballImage;
		this.brickImage = brickImage;
		
		this.panelImage = panelImage;
		
		this.bonusImage = bonusImage;
		this.bgImage = bgImage;
		brickWidth = this.brickImage.getWidth();
		// Brick height is a third of the sheet's height, so a 45-pixel sheet gives 15-pixel
		// bricks.
		brickHeight = this.brickImage.getHeight() / 3;
		platformHeight = this.platformNormal.getHeight() / 5;
		
		this.fieldWidth = fieldWidth;
		this.fieldHeight = fieldHeight;
		// Centres the board on the canvas: a 240-pixel canvas with fieldWidth 176 gives boardLeft
		// 32.
		boardLeft =(canvas.screenWidth - this.fieldWidth) / 2;
		boardOffsetY=(canvas.screenHeight - this.fieldHeight) / 2;
		
		panelX = ((this.fieldWidth - this.panelImage.getWidth()) >> 1) + boardLeft;
		
		// boardHeight is where the panel starts at the canvas bottom; for panels 176 pixels wide or
		// narrower it is raised by a share of tileBottom's height.
		boardHeight = canvas.screenHeight - this.panelImage.getHeight() ;
		System.out.println("imgPanel "+this.panelImage.getWidth());
		
			if(this.panelImage.getWidth()==176){
				boardHeight-=canvas.menuPanel.tileBottom.getHeight()/3;
			}
			if(this.panelImage.getWidth() <176){
				boardHeight-=(canvas.menuPanel.tileBottom.getHeight()<<1)/3;
			}
		
		ballWidth = this.ballImage.getWidth();
		ballHeight = this.ballImage.getHeight();
		
		bonusWidth = this.bonusImage.getWidth();
		bonusHeight = this.bonusImage.getWidth();
		
		bonusFlashTime = 0;
		bonusActive = false;
		messageFrames = 0;
		// brickCount has not been recomputed yet, so this keeps the count from any earlier board,
		// or 0 on the first call.
		introOffset = brickCount;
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
		brickCount = ((fieldWidth / brickWidth) - 1) * ((fieldHeight-(fieldHeight*70/100)) / brickHeight);
		brickX = new int[brickCount];
		brickY = new int[brickCount];
		
		brickState = new int[brickCount];	
		
		applyPattern(this.level);
		
		// This counts the live bricks, because applyPattern has already marked empty slots -15.
		// revealStep divides by this count, so a pattern must leave at least one brick.
		int activeCount = 0;
		for(int i = 0; i < brickCount; i++)
			if(brickState[i] > 0)
				activeCount++;
	
		
		// The signs are fixed per direction: 0 is right-up, 1 is left-up, 2 is left-down and 3 is
		// right-down. Each magnitude is 2 plus canvas.random(3).
		debrisDirs = new int[brickCount][4][2];
		for(int i = 0; i < brickCount; i++)
		{	
			
			debrisDirs[i][0][0] = 2 + canvas.random(3);
			debrisDirs[i][0][1] = -(2 + canvas.random(3));
			debrisDirs[i][1][0] = -(2 + canvas.random(3));
			debrisDirs[i][1][1] = -(2 + canvas.random(3));
			debrisDirs[i][2][0] = -(2 + canvas.random(3));
			debrisDirs[i][2][1] = 2 + canvas.random(3);
			debrisDirs[i][3][0] = 2 + canvas.random(3);
			debrisDirs[i][3][1] = 2 + canvas.random(3);
		}
		
		revealStep = boardHeight / activeCount;
    	if(boardHeight%activeCount>3)
    		revealStep++; 	
		// Sixty percent of the reveal step, so 10 gives 6; bonusCounter counts brick kills down from
		// this before a bonus may drop.
		bonusInterval = (revealStep * 60) / 100;
		bonusCounter = bonusInterval;
				
		ballTrail = new int[8][2];
		// Must come last, because recomputeLayout inside it reads platformImage and the sizes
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
		int cols = (fieldWidth / brickWidth) - 1;
	    int rows = (fieldHeight-(fieldHeight*70/100)) / brickHeight;
				
		// Centres the grid: a width of 176 with 16-pixel bricks gives 10 columns and left = (176 -
		// 160) / 2 = 8.
		int left = (fieldWidth - (cols * brickWidth)) >> 1;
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
			case 8:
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

		case 7:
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
		case 6:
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
		case 5:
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

		case 4:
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
		case 3:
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
		case 2:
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

		case 1:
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
		case 1:
		case 4:
		case 5:
		case 6:
		default:
			break;

		case 2:
			boardEmpty = true;
			// drawMessage shows string 30 for the next 35 calls.
			messageFrames = 35;
			revealY = 0;
			break;

		case 3:
			gameOver = true;
			break;

		case 0:
			bonusFrameY = 0;
			
			gameOver = false;
			boardEmpty = false;
			
			elapsedTime = 0L;
			
			revealY = 0;
			
			speedBonus = 0;
			
			// Seeds nextRandom from the clock, truncated to an int.
			randomState = (int)System.currentTimeMillis();
			frameCounter = 0;
			stateTimestamp = 0L;
			// Runs before platformX is set, so platformWidth is current; the platformX shift made inside it
			// is then overwritten.
			recomputeLayout();
			platformX =  (fieldWidth - platformWidth) >> 1;
			// The paddle top sits one and a half platform heights above the panel.
			platformY =  (boardHeight) - (platformHeight+(platformHeight>>1))  ;
			
			System.out.println("platformHeight "+platformHeight);
			platformSpeed = 5 ;
			ballReady = true;
			System.out.println("gameLifes "+lives);
			// With no lives left, the ball keeps its old position and velocity.
			if(lives>0)
			{
				// Centres the ball on the paddle just above it: platformX 68, platformWidth 40 and
				// ballWidth 8 give (68 + 16) << 3 = 672.
				ballX = (platformX + ((platformWidth - ballWidth) >> 1)) << 3;
				ballY = (platformY - ballHeight) << 3;
				// Launches straight up, faster by one unit per brick hit since applyPattern last
				// reset bricksHit.
				ballVelocityY = -32 - bricksHit;
				ballVelocityX = 0;
			}
			platformFlash = 0;
			platformFlashEnd = platformHeight * 5;
			platformSize = 0;
			speedBonusTime = 0;
			lossLine = 8;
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
		if(gameOver)
			id = 29;
		else
		if(messageFrames > 0)
		{
			id = 30;
			messageFrames--;
		} else
		if(bonusFlashTime > 0)
		{
			id = 33 + bonusType;
			bonusFlashTime--;
		}
		if(id != -1) {
			String s =canvas.getString(id);
			int dx = (fieldWidth - canvas.measureText(s, 1,false)) >> 1;
	        int y = 35 ;
	        canvas.drawText(g, s,dx+boardLeft, y+ boardHeight, 1,16,0,0);
			
		}
	}

	void drawHud(Graphics g)
	{
		 g.setClip( 0, boardHeight, canvas.screenWidth,canvas.screenHeight);
			
		 g.setColor(canvas.hudColor);
		 g.fillRect(0, boardHeight, canvas.screenWidth, canvas.screenHeight);
		// When the panel is narrower than the screen, the side strips are filled and framed.
		if(panelX>0){			
			g.setClip( 0, 0, fieldWidth,fieldHeight);
			
			g.setColor(canvas.hudColor);
			g.fillRect(0, boardHeight, panelX, panelImage.getHeight());
			
			g.fillRect(fieldWidth - panelX, boardHeight, panelX, panelImage.getHeight());
			
			g.setColor(0);
			g.drawRect(0, boardHeight, fieldWidth-1, panelImage.getHeight()-1);
		}
		 g.setClip( panelX, boardHeight,panelImage.getWidth(), panelImage.getHeight());
		 
		 // Drawn with a clip set to the panel so nothing spills outside it.
		 g.drawImage(panelImage,panelX, boardHeight,anchor);
		 	
		 
				int textOffsetY = 0, scoreOffsetX = 0,levelOffsetX= 0,livesOffsetX= 0;
				
				
				// Text offsets are chosen per panel width; any other width leaves them 0 and the
				// text lands at the panel's corner.
				if(panelImage.getWidth()==352)
				{
					textOffsetY=0x10;
					scoreOffsetX=120;
					
					levelOffsetX=0x43;
					livesOffsetX=0x48;
					
				}else
				if(panelImage.getWidth()==176)
				{
					textOffsetY=0x10;
					scoreOffsetX=48;
					
					levelOffsetX=0x35;
					livesOffsetX=0x35;
					
				}else
				if(panelImage.getWidth()==128)
				{
					textOffsetY=0x0C;
					scoreOffsetX=35;
					
					levelOffsetX=0x28;
					livesOffsetX=0x26;
					
				}else
				if(panelImage.getWidth()==120)
				{
				
					textOffsetY=0x11;
					scoreOffsetX=36;
					
					levelOffsetX=38;
					livesOffsetX=34;
					
				}
				
				int textY = boardHeight + textOffsetY;
				int xScore = (panelX +scoreOffsetX); 
				
				// score
				String s = Integer.toString(score);
				int dx = xScore-((canvas.measureText(s, 1,false) ) >> 1) - 3;
				canvas.drawText(g, s,dx , textY, 1,16,0,0);
				
				// level
				int xLevel = xScore + levelOffsetX;
		        // Shows "-" instead of the level when canvas.saveSlots[8] is non-zero.
		        s = canvas.saveSlots[8]==0?level+"":"-";
		        dx = xLevel-((canvas.measureText(s, 1,false) ) >> 1);
		        canvas.drawText(g, s,dx , textY, 1,16,0,0);
		        
		        // lives
		        int xLives = xLevel + livesOffsetX;
				s = lives + "";
				dx = xLives-((canvas.measureText(s, 1,false) ) >> 1);
				canvas.drawText(g, s,dx, textY, 1, 16,0,0);
		          }  

	boolean hitBrick(int x, int y)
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
				if(x >= brickX[index] && x <= brickX[index] + brickWidth && y >= brickY[index] && y <= brickY[index] + brickHeight)
				{
					brickState[index] = 0;
					
					shakeActive = true;
					shakeX = nextRandom(7) - 3;
					shakeY = nextRandom(7) - 3;
					bricksHit++;	
					if(brickState[index] <= 0)
					{	
						
						// Uses the count before the decrement below: boardHeight 200, 40 active and
						// 30 remaining give 200 - 150 = 50.
						revealY = boardHeight - (boardHeight * remainingBricks) / activeBrickCount;
						score++;
						
						// The post-decrement runs on every kill, so starting from 6 the eighth
						// kill sees -1 and can drop a bonus if no message is showing.
						if(bonusCounter-- < 0 && bonusFlashTime <= 0)
						{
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
											bonusX = brickX[index] + (brickWidth - bonusWidth >> 1);
					
									bonusY = brickY[index];
									bonusType = nextRandom(5);
									// A type 0 roll while platformSize is 1 is rerolled to 1 to 4; a
									// type 1 roll while platformSize is 3 is rerolled to 2 to 4.
									if(bonusType != 0 || platformSize != 1)
									{
										if(bonusType == 1 && platformSize == 3)
											bonusType = 2 + nextRandom(3);
									}else
										bonusType = 1 + nextRandom(4);
																		
									bonusFrameY = bonusType * bonusHeight;
									bonusCounter = bonusInterval;
									bonusActive = true;
								}
							}
						}
						
						canvas.menuPanel.viewY = revealY;
						canvas.menuPanel.viewHeight = canvas.screenHeight-revealY;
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
		if(platformImage == null)
			platformImage = this.platformNormal;	
		int oldWidth = platformWidth;
		platformWidth = platformImage.getWidth();
		// The margin is half of 90% of the width: width 40 gives (40 - 4) >> 1 = 18, a right edge
		// of 22 and a segment of 6.
		platformRangeLeft = (platformWidth - ((platformWidth*10)/100)) >> 1;
		platformRangeRight = platformWidth - platformRangeLeft;
		platformSegment = platformRangeLeft / 3;
		// The shift binds weaker than the minus, so platformX moves by half the change; 40 to 60
		// moves it 10 left and keeps the paddle centred.
		platformX -= platformWidth - oldWidth >> 1;
	}
	  
	public final void playEffect(int s)
	{

		// Sound plays only in mode 2 with sound enabled; 0 is the bonus, 1 the platform and 2 a
		// brick, and other values play nothing.
		if(canvas.soundMode==2 && canvas.soundEnabled){
			if(s==0)				
				canvas.bonusSound.play();
			if(s==1)				
				canvas.platformSound.play();
			if(s==2)				
				canvas.brickSound.play();
		}
	}
	
	
}

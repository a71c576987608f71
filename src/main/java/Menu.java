import javax.microedition.lcdui.Image;

public final class Menu {

/**
 * The largest number of chips shown in each stack
 */
private static final int CHIP_STACK_SIZE = 10;

private static final int RANK_ACE = 0;

// Indices into the game state array --------------------------------------------------------------------------------

private static final int GAME_STAT_STATE =          0;
private static final int GAME_STAT_LAST_STATE =     1;
private static final int GAME_STAT_EFFECT_TIME =    2;
private static final int GAME_STAT_BET =            3;
private static final int GAME_STAT_RESULT =         4;
private static final int GAME_STAT_SUBSTATE =       5;
private static final int GAME_STAT_CURSOR =         6;
private static final int GAME_STAT_DEALER_CURSOR =  7;
private static final int GAME_STAT_TURN_DELAY =     8;

public static int   startScale  = 1;
public static int[] gameState   = Game.cardGameState;

/**
 * Sheet with the table buttons, chips and cards
 */
public static Image cardSheet = null;

/**
 * Stores the image used as the game table
 */
public static Image tableImage = null;

private static int firstPileCount = 0;

private static int secondPileCount = 0;
/**
 * Piles hold slot offsets into cardSlots (slot index * CARD_FIELD_SIZE), not slot indices, so
 * readers add a field constant directly; -1 marks an empty entry.
 */
private static final short[] firstPile = new short[12];
private static final short[] secondPile = new short[12];
/**
 * Up to 24 card slots of CARD_FIELD_SIZE ints each, laid out as in the CARD_FIELD constants.
 */
private static int[] cardSlots = new int[8 * 24];
private static int cardCount = 0;
private static long usedDeckMask = 0;
private static int animatingCount = 0;

private static int backgroundColor = 0xFF006C2A;
private static ScriptInterpreter listener = null;
private static boolean autoPlay;

private static int chipTotal = 0;

private static int chipPot = 0;

private static int leftStack = 0;

private static int rightStack = 0;
private static int initialStack = 0;

private static int chipScale = 0;
private static int stackPercent = 0;

private static int gridTop = 0;
private static int gridLeft = 0;
private static int gridCols = 8;
private static int gridRows = 3;

// Frames of a spinning card back
private static final int CARD_FLAG_SPIN_1         = 1 << 1;
private static final int CARD_FLAG_SPIN_2         = 1 << 2;
private static final int CARD_FLAG_SPIN_3         = 1 << 3;

private static final int CARD_FLAG_FACE_UP        = 1 << 4;
private static final int CARD_FLAG_MOVE_NOW       = 1 << 5;
private static final int CARD_FLAG_MOVE_DELAYED   = 1 << 6;
private static final int CARD_FLAGS_MOVING        = CARD_FLAG_MOVE_NOW | CARD_FLAG_MOVE_DELAYED;
private static final int CARD_FLAG_INVALID        = 1 << 7;
private static final int CARD_FLAG_SELECT_LEFT    = 1 << 8;
private static final int CARD_FLAG_SELECT_RIGHT   = 1 << 9;

private static final int CARD_FLAG_ADDED          = 1 << 10;

private static final int CARD_FIELD_NUMBER           = 0;
private static final int CARD_FIELD_START_X          = 1;
private static final int CARD_FIELD_START_Y          = 2;
private static final int CARD_FIELD_X                = 3;
private static final int CARD_FIELD_Y                = 4;
private static final int CARD_FIELD_FLAGS            = 5;
private static final int CARD_FIELD_START_TIME       = 6;
private static final int CARD_FIELD_TURN_TIME        = 7;

private static final int CARD_FIELD_SIZE = 8;

private static int dealRowX = 0;

private static int buttonY = 0;
private static int bottomY = 0;

private static final int TABLE_WIDTH = 176;

private static int tableX = 0;
private static int tableWidth = 0;

private static final int TABLE_VERTICAL_MARGIN = 5;
private static int leftX = 0;
private static int leftSlotX = 0;
private static int rightX = 0;
private static int rightSlotX = 0;
private static int stackBaseY = 0;
private static int leftPromptY = 0;
private static int rightPromptY = 0;
private static int gridColumns = 0;
private static int gridStride = 0;
private static int flipCount = 0;
private static int lastTime = 0;
private static int particleCount = 0;
private static int movingChipCount = 0;
private static int chipAnimCount = 0;

/**
 * Frames of the flash animation
 */
private static Image uiImage;

private static boolean timeoutFlag = false;

/**
 * 24 particles of 5 shorts: x, y, x and y velocity in 8.8 pixels per frame, and a live flag.
 */
private static short[] particles = new short[5 * 24];

/**
 * Entries of 7 ints: style, start x, start y, end x, end y, start time, duration in ms. Left stack
 * chips come first, then right stack chips, each from the bottom up.
 */
private static int[] chipAnims = new int[7 * 20];

/**
 * Order matters here. Stacks and chipScale are set before chipTotal turns into 8.8, and
 * initialStack must be set before updateChipBar divides by it.
 */
public static final void start( int mode, ScriptInterpreter listener, boolean autoPlay )
{
	animatingCount = 0;
	
	Menu.listener = listener;

	// Load the images used by the table
	App.loadImageIndex();
	uiImage = App.loadImage( 5 );
	cardSheet = App.loadImage( 38 );
	tableImage = App.loadImage( 39 );
	App.releaseResources();

	Game.setState( 12 );
	// Centres the 176 pixel table. On a screen narrower than that, tableX goes negative.
	tableX = ( ( Game.screenRect[ 2 ] / 2 ) - 88 );
	tableWidth = Math.min( TABLE_WIDTH, Game.screenRect[ 2 ] );
	leftX = tableX + 1;
	leftSlotX = ( tableX + 27 + 3 );
	rightX = tableX + tableWidth - 17 - 11;
	rightSlotX = ( tableX + tableWidth - 30 - 17 );
	stackBaseY = Game.screenRect[ 3 ] - 10;
	Game.cardTextWidth = ( tableWidth - 10 ) / 7;
	
	// Determine where things are located that vary depending on the size of the screen
	bottomY = ( Game.screenRect[3] - 26 );
	// Snaps to a multiple of 48. A view height of 208 gives bottomY 96, buttonY 48 and gridTop 9.
	bottomY = ( ( ( bottomY - 48 ) / 48 ) * 48 );
	buttonY = ( bottomY - 48 );
	gridTop = ( ( buttonY + 48 ) / 2 ) - 39;

	particleCount = 0;
	clearParticles();
	chipAnimCount = 0;
	
	movingChipCount = 0;
	Game.clearLabels();
	
	// Determine the initial number of chips
	if ( !autoPlay )
	{
		chipTotal = 100;
	}
	else
	{
		// Auto-play bets the player's totals
		chipTotal = (
			GameState.score +
			GameState.itemCounts[ 26 ] +
			GameState.itemCounts[ 25 ] +
			GameState.itemCounts[ 27 ]
		);
	}
	
	if ( chipTotal > CHIP_STACK_SIZE )
	{
		// Each drawn chip stands for chipScale / 256 real chips. 250 chips give chipScale 6400,
		// which is 25 chips per drawn chip, with 10 drawn in each stack.
		chipScale = ( ( chipTotal << 8 ) / CHIP_STACK_SIZE );
		leftStack = rightStack = CHIP_STACK_SIZE;
	}
	else 
	{
		rightStack = chipTotal;
		leftStack = rightStack;
		chipScale = 256;
	}
	
	rebuildStacks( leftStack, rightStack );
	
	// Store the chip total in 8.8 fixed point so no precision is lost when it is split over the chip stacks
	chipTotal = (chipTotal << 8);
	Menu.autoPlay = autoPlay;
	initialStack = (leftStack);
	chipPot = (chipTotal);	
	// The grid is 17 pixels per column plus 1 between columns. 8 columns are 143 wide, which
	// leaves 16 pixels each side on a 176 screen.
	gridLeft = ( ( Game.screenRect[2] - ( gridCols * ( 16 + 1 ) + ( gridCols - 1 ) ) ) / 2 );
	
	// Use fewer columns if the grid doesn't fit on the screen
	if ( gridLeft <= 0 )
	{
		// gridCols is not reset by start, so it stays 7 on later games.
		gridCols = 7;
		gridLeft = ( ( Game.screenRect[2] - ( gridCols * ( 16 + 1 ) + ( gridCols - 1 ) ) ) / 2 );
	}
	
	dealRowX = ( ( Game.screenRect[2] - 107 ) / 2 );
	leftPromptY = ( gridTop + 78 + 4 );
	rightPromptY = ( gridTop + 25 + 1 + 25 + 5 );
	
	gameState[ GAME_STAT_BET ] = 1;
	updateChipBar();
	cardCount = 0;
	resetPiles();
	setState( 0 );
}

private static final void resetPiles()
{
	for ( int i = 0; i < firstPile.length; ++i )
	{
		firstPile[i] = -1;
	}
	for (int i = 0; i < secondPile.length; ++i)
	{
		secondPile[i] = -1;
	}
	
	firstPileCount = 0;
	secondPileCount = 0;
}

/**
 * Result 2, from quitting or running out of chips, earns 5 experience instead of 10. Experience is
 * only given when a listener exists.
 */
public static final void endRound(int result)
{
	int experience;
	
	GameWorld.statRecord[ 7 ] = (short)result;
	
	if ( result == 2 )
	{
		experience = 5;
	}
	else 
	{
		experience = 10;
	}
	
	// In auto-play, move the player's totals one point at a time until they match the final chip count
	if ( autoPlay )
	{
		int finalAmount = (
			GameState.score +
			GameState.itemCounts[ 26 ] +
			GameState.itemCounts[ 25 ] +
			GameState.itemCounts[ 27 ]
		);

		// -1 unless the rounded chip total is above the stat total, in which case it is 1.
		int finalMultiplier = -1;
		
		// Round the fixed point chip total
		if ( ( chipTotal & 0x80 ) != 0 )
		{
			chipTotal += (1 << 8);
		}
		
		// Rounds half up. 0x1280 becomes 0x13, while 0x127F becomes 0x12.
		chipTotal >>= 8;
		if ( chipTotal > finalAmount )
		{
			finalMultiplier = 1;
		}

		boolean complete = false;
		
		// Steps the stat total one point at a time toward the final chip count, in the direction
		// set by finalMultiplier. The loop stops early once neither a random stat nor the score
		// can move.
		while ( finalAmount != chipTotal && !complete )
		{
			// Attempt to change a random statistic by +/- 1
			if ( !adjustChips( finalMultiplier, App.nextRandom() % 4 ) )
			{
				// Fall back to the score, and stop once that can't change either
				if ( !adjustChips( finalMultiplier, 0 ) )
				{
					complete = true;
				}
			}
			
			finalAmount += finalMultiplier;
		}
	}

	// Release the images
	App.markMemory();
	cardSheet = null;
	tableImage = null;
	uiImage = null;
	
	// The images are cleared between markMemory and reclaimMemory so their memory can be taken
	// back.
	App.reclaimMemory();

	if ( listener != null )
	{
		Game.setState( 3 );

		// Signal the listener and release it
		listener.execute();
		// Cleared after execute so a later endRound cannot signal it twice.
		listener = null;
		GameState.addExperience( experience );
	}
	else 
	{
		MenuScreen.setMenu( 24 );
	}
}

/**
 * Adds adjustment to stat 0 to 3 only if the result stays above zero; returns whether it did.
 * Other stat numbers change nothing and return false.
 */
private static final boolean adjustChips( int adjustment, int stat )
{
	boolean adjusted = false;
	
	switch ( stat )
	{
	
	case 0:
		
		if ( GameState.score + adjustment > 0 )
		{
			GameState.score += adjustment;
			adjusted = true;
		}
		break;
		
	case 1:
		
		if ( GameState.itemCounts[ 26 ] + adjustment > 0 )
		{
			GameState.itemCounts[ 26 ] += adjustment;
			adjusted = true;
		}
		break;
		
	case 2:
		
		if ( GameState.itemCounts[ 25 ] + adjustment > 0 )
		{
			GameState.itemCounts[ 25 ] += adjustment;
			adjusted = true;
		}
		break;
		
	case 3:
		
		if ( GameState.itemCounts[ 27 ] + adjustment > 0 )
		{
			GameState.itemCounts[ 27 ] += adjustment;
			adjusted = true;
		}		
		break;
	}
	
	return adjusted;
}

private static final void advanceState()
{
	setState( gameState[ GAME_STAT_STATE ] + 1 );
}

private static final void retreatState()
{
	setState( gameState[ GAME_STAT_STATE ] - 1 );
}

/**
 * Every state change restarts at substate 0 and saves the old state, which state 11 returns to.
 */
private static final void setState( int state )
{	
	final int oldState =  gameState[ GAME_STAT_STATE ];
	
	gameState[ GAME_STAT_SUBSTATE ] = 0;
	gameState[ GAME_STAT_LAST_STATE ] = oldState;
	gameState[ GAME_STAT_STATE ] = state;
	
	// The left option is hidden while auto-play is still waiting for a decided round
	boolean showLeftOption = (
		( !autoPlay || ( GameState.countdown & 1 ) != 0 )
	);
	
	if ( state == 0 )
	{
		if ( showLeftOption )
		{
			Game.setLeftLabel((short)1, (short)26);
		}
		Game.setRightLabel((short)1, (short)42);
	}
}

public static final void paint( Canvas canvas )
{
	paintFrame( canvas );
		
}

/**
 * Needs cardCount above zero, because of the modulo. It searches down from a random slot, then up,
 * for a card that is not added, invalid or face up.
 */
private static final void pickDealerCard()
{
	// First try to pick a random card starting from the card chosen and working your way down
	int origCard = App.nextRandom() % cardCount;
	int cardToPick = origCard;

	// Find a card that is face down, not empty and not yet picked
	while ( cardToPick >= 0 )
	{
		// If the card can't be picked, go on to the next card
		if ( ( cardSlots[ ( cardToPick * CARD_FIELD_SIZE ) + CARD_FIELD_FLAGS ] & ( CARD_FLAG_ADDED | CARD_FLAG_INVALID | CARD_FLAG_FACE_UP ) ) != 0 )
		{
			--cardToPick;
		}
		// The card can be picked, so we'll use this card
		else
		{
			gameState[ GAME_STAT_DEALER_CURSOR ] = cardToPick;
			return;
		}
	}

	cardToPick = origCard + 1;
	
	// Try looking further up
	while ( cardToPick < cardCount )
	{
		// If the card can't be picked, go on to the next card
		if ( ( cardSlots[ ( cardToPick * CARD_FIELD_SIZE ) + CARD_FIELD_FLAGS ] & ( CARD_FLAG_ADDED | CARD_FLAG_INVALID | CARD_FLAG_FACE_UP ) ) != 0 )
		{
			++cardToPick;
		}
		// The card can be picked, so we'll use this card
		else
		{
			gameState[ GAME_STAT_DEALER_CURSOR ] = cardToPick;
			return;
		}
	}
	
	// If we got here, there were no cards left to pick
	App.showError( new Exception("Cannot find a card for the dealer in dealerPickCard"), 115 );
	
}

/**
 * Moves the player cursor one cell toward the dealer cursor and returns true only when they
 * already match. It closes the remainder (position within a column) first, then the quotient
 * (column).
 */
private static final boolean advanceCursor()
{
	boolean atDestination = false;
	
	// Cursor positions are represented 2-dimensionally
	int cursorX = ( gameState[ GAME_STAT_CURSOR ] % gridStride );
	int cursorY = ( gameState[ GAME_STAT_CURSOR ] / gridStride );

	int dealerX = ( gameState[ GAME_STAT_DEALER_CURSOR ] % gridStride );
	int dealerY = ( gameState[ GAME_STAT_DEALER_CURSOR ] / gridStride );
	
	if ( cursorX < dealerX )
	{
		++gameState[ GAME_STAT_CURSOR ];
	}
	else if ( cursorX > dealerX )
	{
		--gameState[ GAME_STAT_CURSOR ];
	}
	else if ( cursorY < dealerY )
	{
		gameState[ GAME_STAT_CURSOR ] += gridStride;
	}
	else if ( cursorY > dealerY )
	{
		gameState[ GAME_STAT_CURSOR ] -= gridStride;
	}
	else 
	{
		atDestination = true;
	}	
	
	return atDestination;
}

public static final void onKey( int action, int keyCode )
{
	// States 4 and 8, and 9 after the player's card, are the dealer's picks: no key selects in them
	if ( ( action == 6 || action == 15 ) && ( gameState[ GAME_STAT_STATE ] == 4 || gameState[ GAME_STAT_STATE ] == 8 || ( gameState[ GAME_STAT_STATE ] == 9 && firstPileCount == 1 ) ) )
	{
		return;
	}
	handleAction( action, keyCode );
}

private static final void dealTableau()
{
	usedDeckMask = 0;
	cardCount = 0;

	// Deal out the grid of cards
	for ( int i = 0; i < gridCols; ++i )
	{
		for ( int j = 0; j < gridRows; ++j )
		{
			// Pick a random card
			int card = App.nextRandom() % 52;
			
			// Find another card if the one we picked has already been used
			while ( ( ( 1L << card ) & usedDeckMask ) != 0 )
			{
				// Card numbers drawn here are 0 to 51. Probing forward, wrapping at 52, finds a
				// number not yet in the mask.
				card = ( card + 1 ) % 52;
			}
			
			// Mark displayed card as being used
			usedDeckMask |= ( 1L << card );

			// Initialize the card
			addCard(
				card,
				tableX + tableWidth,
				Game.screenRect[ 3 ],
				gridLeft + ( 16 + 2 ) * i,
				gridTop + 26 * j,
				CARD_FLAG_MOVE_DELAYED,
				( 1 << 8 ) ); 
		}
	}
	
	// Slots run column by column, so this is the middle row of the centre column. With 8 columns
	// and 3 rows that is slot 13.
	gameState[ GAME_STAT_CURSOR ] = 1 + ( ( gridCols / 2 ) * gridRows );
	gridColumns = gridCols;
	gridStride = gridRows;
	
}

private static final void dealTieRow()
{
	usedDeckMask = 0;
	cardCount = 0;
	int dealRowY = ( gridTop + 25 + 1 );	
	
	// Deal out a row of six cards
	for ( int i = 0; i < 6; ++i )
	{
		// Pick a random card
		int card = App.nextRandom() % 52;
		
		// Find another card if the one we picked has already been used
		while ( ( ( 1L << card ) & usedDeckMask ) != 0 )
		{
			card = ( card + 1 ) % 52;
		}
		
		// Mark displayed card as being used
		usedDeckMask |= ( 1L << card );

		// Initialize the card
		addCard(
			card,
			tableX + tableWidth,
			Game.screenRect[ 3 ],
			dealRowX + ( 16 + 2 ) * i,
			dealRowY,
			CARD_FLAG_MOVE_DELAYED,
			( 1 << 8 ) );
	}
	
	gameState[ GAME_STAT_CURSOR ] = 3;
	gridColumns = 6;
	gridStride = 1;
	
}

/**
 * cardIndex is a slot offset, not a slot index. The old number is released from the mask before a
 * new one is drawn.
 */
private static final void placeCard(int cardIndex, int flags, int speed)
{
	// Swap the card in this slot for another unused card and send it in again
	int[] cards = cardSlots;
	usedDeckMask &= ~( 1L << cards[ cardIndex + CARD_FIELD_NUMBER ] );
	int cardNumber = ( App.nextRandom() % 52 );
	
	while ( ( ( 1L << cardNumber ) & usedDeckMask ) != 0 )
	{
		cardNumber = ( cardNumber + 1 ) % 52;
	}

	cards[ cardIndex + CARD_FIELD_NUMBER ] = cardNumber;
	cards[ cardIndex + CARD_FIELD_FLAGS ] = flags;

	// Start the movement now, or when the card is first drawn
	if ( ( flags & CARD_FLAG_MOVE_NOW ) != 0 )
	{
		cards[ cardIndex + CARD_FIELD_START_TIME ] =App.elapsedMillis();
		++animatingCount;
	}
	else if ( ( flags & CARD_FLAG_MOVE_DELAYED ) != 0 )
	{
		cards[ cardIndex + CARD_FIELD_START_TIME ] = -1;
		++animatingCount;
	}	
}

/**
 * Appends at slot cardCount without bounds checks; cardSlots holds 24 slots.
 */
private static final void addCard(int card, int startX, int startY, int posX, int posY, int flags, int maxSpeed)
{
	int index = ( cardCount * CARD_FIELD_SIZE );
	
	cardSlots[index + CARD_FIELD_NUMBER] = card;
	cardSlots[index + CARD_FIELD_START_X] = startX;
	cardSlots[index + CARD_FIELD_START_Y] = startY;
	cardSlots[index + CARD_FIELD_X] = posX;
	cardSlots[index + CARD_FIELD_Y] = posY;
	cardSlots[index + CARD_FIELD_FLAGS] = flags;
	
	// Determine the duration of the movement so the speed stays constant with the distance
	int width = Math.abs( posX - startX );
	int height =  Math.abs( posY - startY );
	
	if ( width > height )
	{
		// Duration in ms is distance * 128 / maxSpeed along the longer axis. With maxSpeed 256, a
		// 100 pixel move takes (100 << 15) / 256 >> 8 = 50 ms.
		cardSlots[index + CARD_FIELD_TURN_TIME] = ( ( width << 15 ) / maxSpeed ) >> 8;
	}
	else 
	{
		cardSlots[index + CARD_FIELD_TURN_TIME] = ( ( height << 15 ) / maxSpeed ) >> 8;
	}
	
	if ( ( flags & CARD_FLAG_MOVE_NOW ) != 0 )
	{
		cardSlots[index + CARD_FIELD_START_TIME] =App.elapsedMillis();
		++animatingCount;
	}
	else if ( ( flags & CARD_FLAG_MOVE_DELAYED ) != 0 )
	{
		cardSlots[index + CARD_FIELD_START_TIME] = -1;
		++animatingCount;
	}
	cardCount++;
	
}

private static final void paintTable(Canvas canvas)
{
	Packet text = Packet.obtain();
	
	Packet.appendEntry( 1, 150, text );
	canvas.drawTextLine( text, Game.centerX, TABLE_VERTICAL_MARGIN, 1 );
	
	text.release();
	canvas.drawImageRegionAt( cardSheet, 0, 0, 27, 27, leftX, bottomY );
	canvas.drawImageRegionAt( cardSheet, 27, 0, 27, 27, rightX, bottomY );
	final int state = gameState[GAME_STAT_STATE];
	
	// The buttons are only highlighted while no card is moving. States 0, 3 and 7 light the left
	// button, and 4 and 8 the right one.
	if ( animatingCount == 0 )
	{
		if ( state == 9 )
		{
			// Highlight the pile that is being picked for
			if ( firstPileCount == 0 )
			{
				canvas.drawImageRegionAt( cardSheet, 54, 0, 27, 27, leftX, bottomY );
			}
			else 
			{
				canvas.drawImageRegionAt( cardSheet, 54, 0, 27, 27, rightX, bottomY );
			}
		}
		// Highlight the side that acts in the current state
		else if ( ( 1 << state & ( (1 << 0) | (1 << 3) | (1 << 7) ) ) != 0 )
		{
			canvas.drawImageRegionAt( cardSheet, 54, 0, 27, 27, leftX, bottomY );
		}
		else if ( ( 1 << state & ( (1 << 4) | (1 << 8) ) ) != 0 )
		{
			canvas.drawImageRegionAt( cardSheet, 54, 0, 27, 27, rightX, bottomY );
		}
	}
	
	paintChipAnims( canvas );
	if ( gameState[ GAME_STAT_STATE ] == 0 )
	{
		final int count = gameState[ GAME_STAT_BET ];
		// Chips sit every 3 pixels, so the marker follows the chip at the bet's height. It shows
		// the top-chip image when the bet is the whole stack.
		int stackY = stackBaseY - ( ( gameState[ GAME_STAT_BET ] - 1 ) * 3 ) + 4;

		// Draw the marker beside the left stack
		canvas.drawImageRegionAt(Game.fontImage, 9 * 15, 72, 9, 12, leftSlotX + 17 + 1, stackY - 2);

		if (count == leftStack)
		{
			canvas.drawImageRegionAt(cardSheet, 98, 0, 17, 10, leftSlotX, stackY - 4);
		}
		else 
		{
			canvas.drawImageRegionAt(cardSheet, 81, 16, 17, 6, leftSlotX, stackY);
		}
		
		// Draw the mirrored marker beside the right stack
		canvas.drawImageRegionFlip(Game.fontImage, 9 * 15, 72, 9, 12, rightSlotX - 10, stackY - 2, 0, 2);

		if (count == rightStack)
		{
			canvas.drawImageRegionAt(cardSheet, 98, 0, 17, 10, rightSlotX, stackY - 4);
		}
		else 
		{
			canvas.drawImageRegionAt(cardSheet, 81, 16, 17, 6, rightSlotX, stackY);
		}
	}	
	
}

/**
 * Recounts movingChipCount every frame. A duration of 0 marks a chip at rest, and a finished chip
 * is set to 0 so it stays at its end point.
 */
private static final void paintChipAnims(Canvas canvas)
{
	int now = 0;

	// Draw all the chip animations
	now = App.elapsedMillis();
	
	// Start looking for animations 
	movingChipCount = 0;
	
	for ( int i = 0; i < chipAnimCount; ++i )
	{
		// Get at the offset for this animation
		final int animOffset = i * 7;
		
		// See if this animation is timed
		if ( chipAnims[animOffset + 6] > 0 )
		{
			// If this animation is complete, draw a stationary chip at its destination
			if ( ( now - chipAnims[animOffset + 5] ) >= chipAnims[animOffset + 6] )
			{
				// Mark the animation as finished
				chipAnims[animOffset + 6] = 0;
				
				// Paint a static chip at the animation's final destination
				canvas.drawImageRegionAt(
					cardSheet,
					17 * 4 + 13,
					0,
					17,
					10,
					chipAnims[animOffset + 3],
					chipAnims[animOffset + 4]);
			}
			// The animation still has frames left to go
			else 
			{
				// Calculate the animation's progress in fixed point
				final int frameProgress = ((now - chipAnims[animOffset + 5]) << 16) / (chipAnims[animOffset + 6] << 8);
			
				// Calculate the change for this chip animation
				int frameX = (
					chipAnims[animOffset + 1] +
					(( frameProgress * ( ( chipAnims[animOffset + 3] - chipAnims[animOffset + 1] ) << 8 ) ) >> 16));
				
				// Same 8.8 interpolation as the cards: progress is elapsed * 256 / duration.
				int frameY = (
					chipAnims[animOffset + 2] +
					(( frameProgress * ( ( chipAnims[animOffset + 4] - chipAnims[animOffset + 2] ) << 8 ) ) >> 16));
				
				canvas.drawImageRegionAt(cardSheet, 17 * 4 + 13, 0,	17, 10, frameX, frameY);
				
				// Increment the number of chips moving on screen at this time
				++movingChipCount;
			}
		}
		// No animation so just draw the chip
		else 
		{
			// Paint a static chip at the animation's final destination
			canvas.drawImageRegionAt( cardSheet, 17 * 4 + 13, 0, 17, 10, chipAnims[animOffset + 3], chipAnims[animOffset + 4]);
		}
	}
}

private static final void paintCards( Canvas canvas )
{
	int[] coords;
	
	// Draw the cards in the tableau
	int x, y;
	int delayedCount;
	
	delayedCount = 0;
	
	for ( int i = 0; i < cardCount; ++i )
	{
		final int cardOffset = ( i * CARD_FIELD_SIZE );
		final int cardFlags = cardSlots[cardOffset + CARD_FIELD_FLAGS];
		
		// Empty slots are filled with the table colour
		if ( ( cardFlags & CARD_FLAG_INVALID ) != 0 )
		{
			// Clearing the top two bits of each channel darkens the background. 0xFF006C2A becomes
			// 0xFF002C2A.
			canvas.fillRectWithColor( cardSlots[cardOffset + CARD_FIELD_X], cardSlots[cardOffset + CARD_FIELD_Y], 17, 25, backgroundColor & ~0x00C0C0C0 );
		}
		else
		{
			// We're animating the card so we have to determine where we are in the animation and draw the card there
			// rather than the requested draw position.
			if ( ( cardFlags & CARD_FLAGS_MOVING ) != 0 )
			{
				// Stop drawing moving cards once three waiting cards have been started this frame
				if ( delayedCount == 3 )
				{
					// Once three delayed cards have been drawn this frame, the remaining moving
					// cards are skipped. Their start time stays -1, so the deal comes in three
					// cards at a time.
					continue;
				}
				coords = getCardPos( i );
				x = coords[0]; y = coords[1];
				
				if ( ( cardFlags & CARD_FLAG_MOVE_DELAYED ) != 0 )
				{
					delayedCount++;
				}
			}
			// This card is a normal card so draw it at its coords
			else 
			{
				x = cardSlots[cardOffset + CARD_FIELD_X]; y = cardSlots[cardOffset + CARD_FIELD_Y];
			}
			
			paintCard( canvas, x, y, cardSlots[ cardOffset + CARD_FIELD_NUMBER], cardFlags );
		}
	}
}

/**
 * Card numbers encode suit as number % 4 and rank as number / 4, with rank 0 as ace.
 */
private static final void paintCard(Canvas canvas, int x, int y, int number, int style)
{
	// Determine the number and suit of this card
	int suit = ( number % 4 );
	int value = ( number / 4 );
	
	// Face-up cards show their value and suit
	if ( ( style & CARD_FLAG_FACE_UP ) != 0 )
	{
		canvas.drawImageRegionAt( cardSheet, 0, 27, 17, 25, x, y );
		
		// Draw the number portion of the card
		int glyph = ( 0), secondGlyph = ( 0 );

		// Ranks 1 to 8 map to glyphs 17 to 24.
		if ( value > 0 && value < 9 )
		{
			// Draw the digit of a number card
			glyph = ( 49 + value - 33 );
		}
		else
		{
			switch (value)
			{
			case 0: // Ace
				glyph = (32);
				break;
			case 9: // Ten
				glyph = (16);
				secondGlyph = (15);
				break;
			case 10: // Jack
				glyph = (41);
				break;
			case 11: // Queen
				glyph = (48);
				break;
			case 12: // King
				glyph = (42);
				break;
			default:
				App.showError( new Exception( "Invalid Card Number" ), 113 );
				break;
			}
		}
		
		// Values with two glyphs are drawn side by side, single glyphs are centred
		if (secondGlyph != 0)
		{
			// Each glyph byte gives the column in its low nibble (9 pixels) and the row in its
			// high nibble (12 pixels).
			canvas.drawImageRegionAt(Game.fontImage, (( glyph & 0x0F ) * 9), (( glyph & 0xF0 ) >> 4) * 12, 9, 12, x - 1, y + 2);
			canvas.drawImageRegionAt(Game.fontImage, (( secondGlyph & 0x0F ) * 9), (( secondGlyph & 0xF0 ) >> 4) * 12, 9, 12, x + 6, y + 2);
		}		
		else 
		{
			canvas.drawImageRegionAt(
				Game.fontImage,
				(( glyph & 0x0F ) * 9),
				(( glyph & 0xF0 ) >> 4) * 12,
				9,
				12,
				x + 3,
				y + 2);
		}
		
		// Draw the suit portion of the card
		final int suitGlyph = ( ( 7 << 4 ) + ( 0 + suit ) );
		canvas.drawImageRegionAt(Game.fontImage,(( suitGlyph & 0x0F ) * 9),(( suitGlyph & 0xF0 ) >> 4) * 12, 9, 12, x + 4, y + 12 );
		
	}
	// Draw the card back, turned by the spin frame flags
	else 
	{
		int offset = 0;
		
		if ( ( style & CARD_FLAG_SPIN_1 ) != 0 )
		{
			offset  = 5;
			x -= (4);
			y += (4);
		}
		else if ( ( style & CARD_FLAG_SPIN_2 ) != 0 )
		{
			offset =  3;
		}
		else if ( ( style & CARD_FLAG_SPIN_3 ) != 0 )
		{
			offset = 6;
			x -= (4);
			y += (4);			
		}
		
		canvas.drawImageRegionFlip( cardSheet, 17 * 1 , 27, 17, 25, x, y, 0, offset );
	}
	
	// If the card is selected then draw it that way 
	if ( ( style & CARD_FLAG_SELECT_LEFT ) != 0 )
	{
		canvas.drawImageRegionAt( cardSheet, 17 * 3, 27, 17, 25, x, y );
	}
	else if ( ( style & CARD_FLAG_SELECT_RIGHT ) != 0 )
	{
		canvas.drawImageRegionAt( cardSheet, 17 * 4, 27, 17, 25, x, y );
	}
	
	// Mark cards that were already picked
	if ( ( style & CARD_FLAG_ADDED ) != 0 )
	{
		canvas.drawImageRegionAt( cardSheet, 17 * 5, 27, 17, 25, x, y );
	}
	
	
}

private static final void clearParticles()
{
	for ( int i = 0; i < 5 * 24; ++i )
	{
		particles[i] = 0;
	}
}

/**
 * State handlers run from paint, so states 1 and 2 advance on drawn frames rather than on keys.
 */
private static final void paintFrame( Canvas canvas )
{
	canvas.clipRect( 0, 0, Game.screenRect[2], Game.screenRect[3] );
	paintBackground( canvas );
	paintTable( canvas );
	paintParticles( canvas );
	
	switch ( gameState[GAME_STAT_STATE] )
	{
	case 0:
		paintBetPrompt( canvas );
		break;

	case 1:
		handleBetChips();
		break;

	case 2:
		handleDealCards();
		break;

	case 3:
		paintPlayerPick( canvas );
		break;

	case 4:
		paintDealerPick( canvas, gameState[GAME_STAT_SUBSTATE] );
		break;

	case 10:
	case 5:
		handleRoundResult( canvas, gameState[GAME_STAT_SUBSTATE] );
		break;

	case 6:
		paintTie( canvas, gameState[GAME_STAT_SUBSTATE] );
		break;

	case 7:
		paintPlayerSetAside( canvas );
		break;

	case 8:
		paintDealerSetAside( canvas, gameState[GAME_STAT_SUBSTATE] );
		break;

	case 9:
		paintDraw( canvas, gameState[GAME_STAT_SUBSTATE] );
		break;

	case 11:
		paintFinalResult( canvas );
		break;

	default:
		break;
	}
	
	Game.bufferDirty = true;
	
	canvas.resetClipArea();
}

private static final void paintBetPrompt( Canvas canvas )
{
	Packet buffer = Packet.obtain();
	
	// If we're flat broke, exit from the game
	if ( chipTotal == 0 )
	{
		// chipTotal is 8.8, so it is 0 only when no fraction remains either.
		gameState[GAME_STAT_RESULT] = 154;
		setState( 11 );
		buffer.release();
		return;
	}
	
	buffer.setLength( 0 );
	Packet.begin();
	Packet.pushNumber( stackPercent );
	
	Packet.appendEntry( 1, 187, buffer );
	buffer.wrap( Game.cardTextWidth );
	canvas.drawTextLine( buffer, Game.centerX, ( buttonY + 48 ) / 2, 3 );
	buffer.release();
}

private static final void handleBetChips()
{
	// Throw the bet chips from both stacks into the pot
	if ( gameState[GAME_STAT_SUBSTATE] == 0 )
	{
		int x1 = ( leftSlotX + 17 + 9 + 6 );
		int x2 = ( rightSlotX - 32 );
		
		int baseX = x1;
		int width = ( x2 - x1 );
		int stackY = ( stackBaseY - 30 ); 
		int betCount = gameState[GAME_STAT_BET];
		int chipsLeft = ( leftStack - 1 );
		
		int startTime = App.elapsedMillis();
		
		// Send the top chips of the left stack to random spots in the pot
        for ( int i = 0; i < betCount; ++i )
        {
            // Chip entry leftStack - 1 is the top of the left stack, so the bet is taken from the
            // top down. The start point stays at the chip's stack position.
            int offset = 7 * chipsLeft;
            
            int rand = App.nextByte();
    		chipAnims[offset + 3] = ( baseX + ( rand % width ) );
    		chipAnims[offset + 4] = ( stackY + ( rand % 30 ) );
            chipAnims[offset + 5] = startTime;
            chipAnims[offset + 6] = 200;
            chipsLeft--;
            movingChipCount++;
        }
		
        // Then the top chips of the right stack
        chipsLeft = ( leftStack + rightStack - 1 );
        // Right stack entries follow the left ones, so its top is entry leftStack + rightStack -
        // 1.
        for ( int i = 0; i < betCount; ++i )
        {
            int offset = 7 * chipsLeft;
            
            int rand = App.nextByte();
    		chipAnims[offset + 3] = ( baseX + ( rand % width ) );
    		chipAnims[offset + 4] = ( stackY + ( rand % 30 ) );
            chipAnims[offset + 5] = startTime;
            chipAnims[offset + 6] = 200;
            chipsLeft--;
            movingChipCount++;
        }
		
		// movingChipCount is raised here, after this frame's chip paint. This keeps the state from
		// advancing before the thrown chips have been drawn moving. The next paint recounts it.
		++gameState[GAME_STAT_SUBSTATE];
	}
	
	if ( movingChipCount == 0 )
	{
		advanceState();		
	}

}

private static final void handleDealCards()
{
	// A full 24-slot tableau stays on the table and only the picked slots get new cards. After a
	// tie, only the 6-card row is left, so a new tableau is dealt.
	if ( cardCount != 0 && cardCount >= 12 * 2 )
	{
		// Replace the picked cards with new ones
		for ( int i = 0; i < firstPileCount; ++i )
		{
			placeCard( firstPile[i], CARD_FLAG_MOVE_DELAYED, 256 );
		}
		
		for ( int i = 0; i < secondPileCount; ++i )
		{
			placeCard( secondPile[i], CARD_FLAG_MOVE_DELAYED, 256 );
		}
		
		gameState[GAME_STAT_CURSOR] = 1 + ( gridCols / 2 ) * gridRows;
	}
	// Otherwise deal a new grid of cards
	else 
	{
		dealTableau();
	}	 
	
	resetPiles();
	setState( 3 );
}

private static final void paintPlayerPick(Canvas canvas)
{
	// Prompt for the card of the left pile
	Packet text = Packet.obtain();
	
	paintCards( canvas );
	
	// Once all the cards have been placed show the prompt and the cursor
	if ( animatingCount == 0 )
	{
		text.setLength( 0 );
		Packet.appendEntry( 1, 182, text  );
		text.wrapLines( Game.cardTextWidth, 2, '\n' );
		canvas.drawTextLine( text, Game.centerX, leftPromptY, 1 );
		paintCursor( canvas );
	}
	
	text.release();
}

private static final void paintDraw( Canvas canvas, int substate )
{
	Packet text = Packet.obtain();
	
	paintCards( canvas );
	
	// Prompt for the first card once the cards have been placed
	if ( firstPileCount == 0 && animatingCount == 0 )
	{
		text.setLength( 0 );
		Packet.appendEntry( 1, 183, text );
		text.wrapLines( Game.cardTextWidth, 3, '\n' );
		canvas.drawTextLine( text, Game.centerX, rightPromptY, 1 );
		paintCursor( canvas );
	}
	// The dealer picks the second card
	else if ( firstPileCount == 1 )
	{
		// The dealer only picks once the player's left card is in.
		gameState[GAME_STAT_SUBSTATE] = stepDealing( substate );
		text.setLength( 0 );
		Packet.appendEntry( 1, 188, text );
		text.wrapLines( Game.cardTextWidth, 2, '\n' );
		canvas.drawTextLine( text, Game.centerX, rightPromptY, 1 );
		paintCursor( canvas );
	}
	
	text.release();
}

private static final void paintDealerPick( Canvas canvas, int substate )
{
	paintCards( canvas );
	Packet text = Packet.obtain();
	gameState[GAME_STAT_SUBSTATE] = stepDealing( substate );
	text.setLength( 0 );
	Packet.appendEntry( 1, 188, text );
	text.wrapLines( Game.cardTextWidth, 2, '\n' );
	canvas.drawTextLine( text, Game.centerX, leftPromptY, 1 );
	paintCursor( canvas );
	
	text.release();
}

private static final void paintDealerSetAside( Canvas canvas, int substate )
{
	// The dealer picks a card
	paintCards( canvas );
	Packet text = Packet.obtain();
	
	gameState[GAME_STAT_SUBSTATE] = stepDealing( substate );
	text.setLength( 0 );
	Packet.appendEntry( 1, 188, text );
	text.wrapLines( Game.cardTextWidth, 2, '\n' );
	canvas.drawTextLine( text, Game.centerX, rightPromptY, 1 );
	paintCursor( canvas );
	
	text.release();
	
}

/**
 * Substates: 0 shows the tie until a key, 1 starts the particles, 2 flashes the picked cards and
 * waits, 3 deals a row of six, and 4 waits for them before state 7.
 */
private static final void paintTie( Canvas canvas, int substate )
{
	paintCards( canvas );
	if ( substate == 0 )
	{
		Packet buffer = Packet.obtain();
		Packet.appendEntry( 1, gameState[GAME_STAT_RESULT], buffer );
		buffer.pipesToNewlines();
		canvas.drawTextLine( buffer, Game.centerX, leftPromptY, 1 );
		buffer.release();
	}
	// Send the remaining face-down cards flying
	else if (substate == 1)
	{
		startSparkles();
		++gameState[GAME_STAT_SUBSTATE];
		substate++;
	}

	if (substate == 2)
	{
		if (!timeoutFlag)
		{
			// Draw the flash over both picked cards
			final int frameTime = ((App.elapsedMillis() - gameState[GAME_STAT_EFFECT_TIME]));
			// Four 64 pixel frames of 200 ms each, ending after 800 ms.
			final int frame = ((frameTime / 200) & 3);
			
			if (frameTime > 800)
			{
				timeoutFlag = true;
			}
			else
			{
				// Get the image
				final Image flashImage = uiImage;

				canvas.drawImageRegionAt(
					flashImage,
					(frame * 64),
					0,
					64,
					64,
					cardSlots[firstPile[0] + CARD_FIELD_X] - 37,
					cardSlots[firstPile[0] + CARD_FIELD_Y] - 34);
				canvas.drawImageRegionAt(
					flashImage,
					(frame * 64),
					0,
					64,
					64,
					cardSlots[secondPile[0] + CARD_FIELD_X] - 37,
					cardSlots[secondPile[0] + CARD_FIELD_Y] - 34);
			}
		}
		
		// Move onto the next step when the flash, the cards and the particles have finished
		if (timeoutFlag && animatingCount == 0 && particleCount == 0)
		{
			++gameState[GAME_STAT_SUBSTATE];
		}
	}
	else if (substate == 3)
	{
		// Deal a new row of cards
		flipCount = 0;
		resetPiles();
		dealTieRow();
		++gameState[GAME_STAT_SUBSTATE];
	}
	else if (substate == 4)
	{
		// Wait for the new cards to arrive
		if (animatingCount == 0)
		{
			setState(7);
		}
	}
	if (substate == 0)
	{
		// Runs every frame while the tie message is up.
		Game.clearLabels();
	}	
}

private static final void paintPlayerSetAside( Canvas canvas )
{
	paintCards( canvas );
	// Once all the cards have been placed show the prompt and the cursor
	if ( animatingCount == 0 )
	{
		Packet text = Packet.obtain();
		
		text.setLength( 0 );
		if ( flipCount == 0 )
		{
			Packet.appendEntry( 1, 184, text );
		}
		else 
		{
			Packet.appendEntry( 1, 185, text );
		}
		
		text.wrapLines( Game.cardTextWidth, 3, '\n' );
		canvas.drawTextLine( text, Game.centerX, rightPromptY, 1 );
		paintCursor( canvas );
		text.release();
	}	
}

private static final void handleRoundResult( Canvas canvas, int substate )
{
	paintCards( canvas );
	if ( substate == 0 )
	{
		gameState[ GAME_STAT_SUBSTATE ] = 1;
		
		// Compare the ranks of the last card in each pile
		int leftCard = ( cardSlots[ ( firstPile[firstPileCount - 1] + CARD_FIELD_NUMBER ) ] / 4 );
		int rightCard = ( cardSlots[ ( secondPile[secondPileCount - 1] + CARD_FIELD_NUMBER ) ] / 4 );
		substate = 1;
		
		if ( leftCard == rightCard )
		{
			gameState[GAME_STAT_RESULT] = 151;
		
			// There was a tie, it will be replayed
			substate = 3;
		}
		else if ( leftCard != RANK_ACE && 
				( rightCard == RANK_ACE || leftCard <= rightCard ) )
		{
			// Ties were handled above. An ace outranks every card, and otherwise the higher rank
			// wins, so here the left side loses the bet.
			gameState[GAME_STAT_RESULT] = 148;
		}
		else 
		{
			// The left side wins the bet. Substate 2 puts the flash at the right button.
			gameState[GAME_STAT_RESULT] = 149;
			substate = 2;
		}
		timeoutFlag = false;
		
		if ( substate == 1 || substate == 2 )
		{
			int difference = gameState[ GAME_STAT_BET ];
			
			if ( substate == 1 )
			{
				difference = -difference;
			}
			
			if ( autoPlay )
			{
				// Flag that a round has been decided
				GameState.countdown |= 1;
			}
			// Stacks change by the bet in drawn chips, and the totals change by bet * chipScale,
			// which keeps them in 8.8 fixed point.
			chipTotal += (difference * chipScale);
			leftStack += (difference);

			chipPot += (-difference * chipScale);
			rightStack += (-difference);

            // The pot never drops below zero.
            chipPot = ( chipPot < 0 ) ? 0 : chipPot;

            // Keep the bet within both stacks
            int currMinStack = Math.min( leftStack, rightStack );
            // A bet can never exceed the smaller stack, so the next deal always has enough chips
            // on both sides.
            if ( gameState[ GAME_STAT_BET ] > currMinStack )
			{
				gameState[ GAME_STAT_BET ] = currMinStack;
				updateChipBar();
			}
            
            rebuildStacks( leftStack, rightStack );
            
            gameState[ GAME_STAT_EFFECT_TIME ] = App.elapsedMillis();
			gameState[GAME_STAT_SUBSTATE] = substate;
			backgroundColor = 0xFF006C2A;
		}
		// On a tie go to the replay step
		else
		{
			setState( 6 );
			return;
		}
	}
	
	if ( substate != 3 )
	{
		Packet buffer = Packet.obtain();
		
		buffer.setLength( 0 );
		Packet.appendEntry( 1, gameState[GAME_STAT_RESULT], buffer  );
		buffer.appendChar('|');
		Packet.appendEntry( 1, 100, buffer  );
		buffer.pipesToNewlines();
		
		int messageLine = leftPromptY;
		
		// Use the lower line when the single row of cards is on the table
		if ( cardCount == 6 )
		{
			// A card count of 6 means only the dealt row of state 7 is on the table.
			messageLine = rightPromptY;
		}
		
		canvas.drawTextLine( buffer, Game.centerX, messageLine, 1 );
		buffer.release();
		paintCursor( canvas );
	
		if (timeoutFlag)
		{
			return;
		}
		
		// Draw the flash over the side that won the chips
		final int frameTime = ((App.elapsedMillis() - gameState[GAME_STAT_EFFECT_TIME]));
		final int frame = ((frameTime / 200) & 3);
		
		if (frameTime > 800)
		{
			timeoutFlag = true;
		}
		else
		{
			// Get the image
			final Image flashImage = uiImage;
			int x;
			
			if (gameState[GAME_STAT_SUBSTATE] == 1)
			{
				x = ( leftX + 13 - 32 );
			}
			else
			{
				x = ( rightX + 13 - 32 );
			}

			canvas.drawImageRegionAt(
				flashImage,
				(frame * 64),
				0,
				64,
				64,
				x,
				bottomY + 13 - 32);
		}
	}	
	
}

private static final void paintFinalResult(Canvas canvas)
{
	Packet buffer = Packet.obtain();
	
	buffer.setLength( 0 );
	Packet.appendEntry( 1, gameState[GAME_STAT_RESULT], buffer  );
	Packet.appendEntry( 1, 50, buffer  );
	Packet.appendEntry( 1, 100, buffer  );
	buffer.wrapLines( Game.cardTextWidth, 10, '\n' );

	canvas.drawTextLine( buffer, Game.centerX, ( buttonY + 48 ) / 2, 3 );
	buffer.release();
}

/**
 * The cursor slot is gameState cursor * CARD_FIELD_SIZE. It is hidden in state 6.
 */
private static final void paintCursor( Canvas canvas )
{
	// The cursor isn't shown while the round is being replayed
	if (gameState[ GAME_STAT_STATE ] != 6)
	{
		final int cardIndex = ( gameState[GAME_STAT_CURSOR] * CARD_FIELD_SIZE  );
		canvas.drawImageRegionAt(cardSheet, (17 * 2), 27, 17, 25, cardSlots[ cardIndex + CARD_FIELD_X ], cardSlots[ cardIndex + CARD_FIELD_Y ]);
	}
}

/**
 * Dealer turn over substates. 0 picks the card, 1 steps the cursor one cell every 250 ms once the
 * turn delay has passed, and 2 selects. The return value becomes the new substate.
 */
private static final int stepDealing(int substate)
{
	// The dealer picks a card, walks the cursor to it and selects it
	int nextSubstate = substate;
	
	// Pick the dealer's card and kick things off
	if ( substate == 0 )
	{
		pickDealerCard();
		++nextSubstate;
		gameState[ GAME_STAT_EFFECT_TIME ] = App.elapsedMillis() + 250;
	}
	// Move the cursor one step at a time
	else if ( substate == 1 )
	{
		if ( ( gameState[ GAME_STAT_EFFECT_TIME ] <= App.elapsedMillis() ) )
		{
			gameState[ GAME_STAT_EFFECT_TIME ] = ( App.elapsedMillis() + 250 );
			if ( gameState[ GAME_STAT_TURN_DELAY ] <= App.elapsedMillis() )
			{
				// The cursor has reached the dealer's card
				if ( advanceCursor() )
				{
					++nextSubstate;
				}
			}
		}
	}
	// Select the card under the cursor
	else if ( substate == 2 )
	{
		// Returns 0 so the next dealer turn starts with a fresh pick. Action 6 selects the card
		// under the cursor exactly as a player key would.
		nextSubstate = 0;

		handleAction( 6, -5  );
	}	
	return nextSubstate;
}

/**
 * Runs both key presses and the dealer's simulated selection. Every input is ignored until the
 * turn delay set after a pick has passed.
 */
private static final void handleAction( int action, int keyCode )
{
	final int state = gameState[GAME_STAT_STATE];
	final int elapsedTime = App.elapsedMillis();
	
	// If we're waiting on the dealer, don't respond to inputs
	if ( gameState[ GAME_STAT_TURN_DELAY ] > elapsedTime )
	{
		return;
	}
	
	// Quitting is allowed unless auto-play is still waiting for a decided round
	boolean canQuit = !autoPlay || ( GameState.countdown & 1 ) != 0;
	
	// Results 152, 153 and 154 end the game as endRound 1, 0 and 2. Any other result returns to
	// the state saved by setState.
	if ( state == 11 &&
			( action == 6 || action == 15 ))
	{
		// Leave the game with the result shown, or go back to the previous state
		if ( gameState[ GAME_STAT_RESULT ] == 152 )
		{
			endRound( 1 );
		}
		else if (gameState[ GAME_STAT_RESULT ] == 153)
		{
			endRound( 0 );
		}
		else if (gameState[ GAME_STAT_RESULT ] == 154)
		{
			endRound( 2 );
		}
		else 
		{
			setState( gameState[GAME_STAT_LAST_STATE] );
		}
	}
	else if ( ( state == 5 || state == 10 ) && ( action == 6 || action == 15 ) )
	{
		// End the game once either side has run out of chips
		if ( leftStack == 0 )
		{
			gameState[GAME_STAT_RESULT] = 153;
			setState( 11 );
			return;
		}
		if ( rightStack == 0 )
		{
			gameState[ GAME_STAT_RESULT ] = 152;
			setState( 11 );
			return;
		}
		setState( 0 );
	}
	else if ( state == 6 && ( action == 7 || action == 6 || action == 15 ) )
	{
		// Start the replay
		if (gameState[GAME_STAT_SUBSTATE] == 0)
		{
			++gameState[GAME_STAT_SUBSTATE];
			gameState[GAME_STAT_EFFECT_TIME] = elapsedTime;
			backgroundColor = 0xFF660000;
		}
		else if (gameState[GAME_STAT_SUBSTATE] == (1 << 2))
		{
			// Skip the card animations
			for (int i = 0; i < (12 * 2); ++i)
			{
				// Clears the moving flags on all 24 slots, whatever cardCount is, so
				// animatingCount can be zeroed to match.
				cardSlots[i * CARD_FIELD_SIZE + CARD_FIELD_FLAGS] &= ~CARD_FLAGS_MOVING;
			}
			
			animatingCount = 0;
		}
	}
	else if (animatingCount != 0 && state == 3)
	{
		// Skip the card animations
		for (int i = 0; i < (12 * 2); ++i)
		{
			cardSlots[i * CARD_FIELD_SIZE + CARD_FIELD_FLAGS] &= ~CARD_FLAGS_MOVING;
		}
		
		animatingCount = 0;
	}
	else if ( ( action == 5 || action == 15 ) && canQuit && state == 0 )
	{
		// Action 15 quits here when quitting is allowed. Otherwise it falls through and places the
		// bet.
		endRound( 2 );
	}
	else if ( action == 6 || action == 15 )
	{
		// The card under the cursor
		final short cardIndex = (short)( gameState[GAME_STAT_CURSOR] * CARD_FIELD_SIZE );
		
		if ( state == 0 )
		{
			setState( 1 );
			Game.clearLabels();
		}
		else if ( ( state == 3 || state == 4 ) && animatingCount == 0 )
		{
			// If this card is already in a pile, don't handle it
			if ( ( cardSlots[ cardIndex + CARD_FIELD_FLAGS ] & ( CARD_FLAG_SELECT_LEFT | CARD_FLAG_SELECT_RIGHT ) ) != 0 )
			{
				return;
			}
			else if ( state == 3 )
			{
				// Player's pick goes to the left pile. The 750 ms delay holds input and the
				// dealer's cursor steps before state 4.
				firstPile[firstPileCount++] = cardIndex;
				cardSlots[cardIndex + CARD_FIELD_FLAGS] |= ( CARD_FLAG_FACE_UP | CARD_FLAG_SELECT_LEFT );
				advanceState();
				gameState[ GAME_STAT_TURN_DELAY ] = elapsedTime + 750;
			}
			else 
			{
				secondPile[secondPileCount++] = cardIndex;
				cardSlots[cardIndex + CARD_FIELD_FLAGS] |= ( CARD_FLAG_FACE_UP | CARD_FLAG_SELECT_RIGHT );
				advanceState();
			}
		}
		else if ( ( state == 7 || state == 8 ) && animatingCount == 0 )
		{
			// If this card was already picked, don't handle it
			if ( ( cardSlots[ cardIndex + CARD_FIELD_FLAGS ] & CARD_FLAG_ADDED ) != 0 )
			{
				return;
			}
			else if ( state == 7 )
			{
				flipCount++;				
				cardSlots[cardIndex + CARD_FIELD_FLAGS] |= CARD_FLAG_ADDED;
				advanceState();
				gameState[ GAME_STAT_TURN_DELAY ] = elapsedTime + 750;
			}
			else 
			{
				flipCount++;
				cardSlots[cardIndex + CARD_FIELD_FLAGS] |= CARD_FLAG_ADDED;
				
				// States 7 and 8 alternate until four cards have been marked, two per side, then
				// move on to state 9.
				if ( flipCount < 4 )
				{
					retreatState();
				}
				else 
				{
					advanceState();
				}
			}
		}
		else if ( state == 9 )
		{
			// If this card was already picked, don't handle it
			if ( ( cardSlots[ cardIndex + CARD_FIELD_FLAGS ] & CARD_FLAG_ADDED ) != 0 )
			{
				return;
			}
			else 
			{
				if ( firstPileCount == 0 )
				{
					// In state 9 the first pick of the round fills the left pile and the second
					// fills the right pile, then the round is decided.
					firstPile[ ( firstPileCount++ ) ] = cardIndex;
					cardSlots[cardIndex + CARD_FIELD_FLAGS] |= ( CARD_FLAG_FACE_UP | CARD_FLAG_SELECT_LEFT );
					gameState[ GAME_STAT_TURN_DELAY ] = elapsedTime + 750;
				}
				else 
				{
					secondPile[ ( secondPileCount++ ) ] = cardIndex;
					cardSlots[cardIndex + CARD_FIELD_FLAGS] |= ( CARD_FLAG_FACE_UP | CARD_FLAG_SELECT_RIGHT );
					advanceState();
				}
			}
		}
		
	}
	else if ( action == 1 )
	{
		if ( state == 0 )
		{
			int betSize = gameState[ GAME_STAT_BET ] + 1;
			
			// Increase the bet amount
			if ( betSize <= leftStack && betSize <= rightStack )
			{
				gameState[ GAME_STAT_BET ]++;
				updateChipBar();
			}
		}
		else if ( state == 3 || state == 7 || state == 9 )
		{
			if ( gameState[GAME_STAT_CURSOR] - 1 >= 0 )
			{
				--gameState[GAME_STAT_CURSOR];
			}
		}
	}
	else if ( action == 2 )
	{
		if ( state == 0 )
		{
			int betSize = gameState[ GAME_STAT_BET ] - 1;
			
			// Decrease the bet amount
			if ( betSize >= 1 )
			{
				gameState[ GAME_STAT_BET ]--;
				updateChipBar();
			}
		}
		else if ( state == 3 || state == 7 || state == 9 )
		{
			if ( ( gameState[GAME_STAT_CURSOR] + 1 ) < cardCount )
			{
				++gameState[GAME_STAT_CURSOR];
			}
		}
	}
	else if ( action == 4 && ( state == 3 || state == 7 || state == 9 ) )
	{
		// Move the cursor down the slots
		int column;
		
		// Slots are stored column by column with gridStride slots per column, so the quotient is
		// the column. With the single dealer row the stride is 1 and these keys step one card.
		column = ( (gameState[GAME_STAT_CURSOR] / gridStride) );
		if ( ( column + 1 ) < gridColumns )
		{
			gameState[GAME_STAT_CURSOR] += gridStride;
		}
	}
	else if ( ( action == 3 ) && ( state == 3 || state == 7 || state == 9 ) )
	{
		// Move the cursor up the slots
		int column;
		column = ( (gameState[GAME_STAT_CURSOR] / gridStride) );
		if ( ( column - 1 ) >= 0 )
		{
			gameState[GAME_STAT_CURSOR] -= gridStride;
		}
	}
	else if ( ( action == 7 ) && ( state == 0 ) )
	{
		// Place the bet
		setState( 1 );
		Game.clearLabels();
	}
	
}

private static final void updateChipBar()
{
	// Bet as a rounded percentage of the starting stack. Bet 3 of 10 gives 19660 * 100, and bit 15
	// is set, so it rounds to 30.
	stackPercent = (( gameState[ GAME_STAT_BET ] << 16 ) / initialStack );
	stackPercent *= 100;
	if ( ( stackPercent & 0x8000 ) != 0 )
	{
		stackPercent += ( 1 << 16 );
	}
	stackPercent >>= 16;
}

/**
 * Every face-down, valid card becomes a particle flung away from the nearer picked card. Setting
 * cardCount to 0 removes the whole table, but the slot data stays readable for the flash.
 */
private static final void startSparkles()
{
	final int[] slots = cardSlots;
	
	clearParticles();
	
	// Times for particles are kept in ms << 8.
	int time = ( ( App.elapsedMillis() + 5 ) << 8 );
	
	int lfx = cardSlots[ firstPile[0] + CARD_FIELD_X ];
	int lfy = cardSlots[ firstPile[0] + CARD_FIELD_Y ];
	int rfx = cardSlots[ secondPile[0] + CARD_FIELD_X ];
	int rfy = cardSlots[ secondPile[0] + CARD_FIELD_Y ];
	
	final int[] direction = new int[2];
	
	// Turn every face-down card into a particle
	for ( int i = 0; i < cardCount; ++i )
	{
		int index = ( i * CARD_FIELD_SIZE );
	
		// Skip empty and face-up cards
		if ( ( slots[ index + CARD_FIELD_FLAGS ] & ( CARD_FLAG_INVALID | CARD_FLAG_FACE_UP ) ) != 0 )
		{
			// Do nothing
		}
		else
		{
			int particleOffset = ( particleCount * 5 );
			int x1, y1;
			
			++particleCount;
			
			// The particle starts at the card's position
			particles[ particleOffset + 0 ] = (short)( slots[ index + CARD_FIELD_X ] );
			particles[ particleOffset + 1 ] = (short)( slots[ index + CARD_FIELD_Y ] );
			x1 = slots[ index + CARD_FIELD_X ];
			y1 = slots[ index + CARD_FIELD_Y ];
			
			// Push the card away from the nearer of the two picked cards
			if ( ( ( ( lfx - x1 ) * ( lfx - x1 ) + ( lfy - y1 ) * ( lfy - y1 ) ) <= ( ( rfx - x1 ) * ( rfx - x1 ) + ( rfy - y1 ) * ( rfy - y1 ) ) ) )
			{
				GameWorld.normalizeVector( slots[ index + CARD_FIELD_X ] - lfx, slots[ index + CARD_FIELD_Y ] - lfy, direction );
			}
			else 
			{
				GameWorld.normalizeVector( slots[ index + CARD_FIELD_X ] - rfx, slots[ index + CARD_FIELD_Y ] - rfy, direction );
			}
			
			// Velocity is the normalized vector times 8. It is added unscaled each frame, so
			// horizontal speed depends on the frame rate.
			particles[ particleOffset + 2 ] = (short) ( ( direction[ 0 ] * 2048 ) >> 8 );
			particles[ particleOffset + 3 ] = (short) ( ( direction[ 1 ] * 2048 ) >> 8 );
			particles[ particleOffset + 4 ] = 1;
			
		}
	}
	
	lastTime = time;
	cardCount = 0;
}

private static final void paintParticles( Canvas canvas )
{
	int time = 0;
	
	// If there are no particles, there is nothing to do
	if ( particleCount == 0 )
	{
		return;
	}
	
	time = ( ( App.elapsedMillis() ) << 8 );
	
	// Determine how much time has elapsed since the last call
	long msDiff = 0;
	
	// The elapsed time becomes seconds in 8.8: 40 ms gives 10240 / 1000 = 10.
	msDiff = time - lastTime;		

	msDiff /= 1000;		
	lastTime = time;
	
	int now = (time >> 8 );
	
	// Recounted as live particles each frame; state 6 waits for zero.
	particleCount = 0;
	// Animate the particles
	for ( int i = 0; i < 24; ++i )
	{
		int particleOffset = ( i * 5 );
		
		// Only animate this particle if it hasn't left the screen
		if ( particles[ particleOffset + 4 ] > 0 )
		{
			if ( updateParticle( particleOffset, (int)( msDiff ) ) )
			{
				// Pick the spin frame from the time, reversed for particles moving right
				int progress = now / 100;
				progress %= 4;
				int frame = progress;
				
				// Frames 0 to 3 become the flags 1, SPIN_1, SPIN_2 and SPIN_3. Bit 0 matches no
				// spin flag, so it draws the plain back. Particles moving right spin the other
				// way.
				if ( particles[ particleOffset + 2 ] > 0 )
				{
					frame = ( frame + 2 ) & 3;
				}
				
				paintCard( canvas, particles[particleOffset + 0], particles[particleOffset + 1], 0, ( 1 << frame ) );
				
				++particleCount;
			}
		}
	}
}

private static final boolean updateParticle(int baseIndex, int msDiff)
{
	// Move the particle's position and factor in gravity
	int velocityY = ( particles[ baseIndex + 3 ] + ( 10 * msDiff ) );
	// Gravity adds 10 per 8.8 second to the vertical velocity. A particle is retired when its
	// 17x25 card box leaves the table width or the layout height.
	int newX = ( ( particles[ baseIndex + 2 ] >> 8 ) + particles[ baseIndex + 0 ] );
	int newY = ( ( velocityY >> 8 ) + particles[ baseIndex + 1 ] );
	
	// If the particle left the screen, don't animate it
	if ( ( newX + 17 ) <= 0 || newX >= ( tableWidth + tableX ) )
	{
		particles[ baseIndex + 4 ] = 0;
		return false;
	}
	if ( ( newY + 25 ) <= 0 || newY >= ( Game.screenRect[ 1 ] + Game.screenRect[ 3 ] ) )
	{
		particles[ baseIndex + 4 ] = 0;
		return false;			
	}		
	
	// Update the particle's position and velocity
	particles[ baseIndex + 3 ] = (short) ( velocityY );
	particles[ baseIndex + 0 ] = (short)( newX );
	particles[ baseIndex + 1 ] = (short)( newY );
	
	// The particle moved another increment
	return true;
}

/**
 * Returns where card slot cardIndex should be drawn this frame. Its first call on a card whose
 * start time is -1 starts the move and returns the start point. The call that sees the move
 * finished clears the moving flags and takes one off animatingCount, so every card given a moving
 * flag must pass through here once.
 */
private static final int[] getCardPos(int cardIndex)
{
	// Determine where the current element lies on the current path
	final int[] slots = cardSlots;
	final int offset = ( cardIndex * CARD_FIELD_SIZE );
	int[] result = new int[2];
	
	// Extract the coordinates of the card
	int startX = slots[offset + CARD_FIELD_START_X], startY = slots[offset + CARD_FIELD_START_Y];
	int finalX = slots[offset + CARD_FIELD_X], finalY = slots[offset + CARD_FIELD_Y];

	// See if the card's movement hasn't been started yet	
	if ( slots[offset + CARD_FIELD_START_TIME] == -1 )
	{
		// Mark the start time for animation
		slots[offset + CARD_FIELD_START_TIME] =App.elapsedMillis();
		
		// Return the start position
		result[0] = startX;
		result[1] = startY;
	}
	else 
	{
		// See if the animation has finished, if so just mark the card as stationary and placed.
		long timeElapsed = (App.elapsedMillis() - slots[offset + CARD_FIELD_START_TIME]);
		
		// A turn time of 0 finishes at once, so the division below never sees a zero divisor.
		// Otherwise progress is elapsed * 256 / turnTime: 25 ms of 50 gives 128, which moves a 100
		// pixel path 50 pixels.
		if ( timeElapsed >= slots[offset + CARD_FIELD_TURN_TIME] )
		{
			// Place the card at its destination point
			result[0] = finalX;
			result[1] = finalY;

			// Remove the moving flags from the card
			cardSlots[ offset + CARD_FIELD_FLAGS ] &= ~CARD_FLAGS_MOVING;
			
			// Decrement the number of animations that are running concurrently
			--animatingCount;
		}
		else 
		{
			// Determine the progress along the path
			int progress = ( ( ( (int)( timeElapsed ) ) << 16 ) / ( slots[offset + CARD_FIELD_TURN_TIME] << 8 ) );
			
			// Put the card at the correct position on the linear path
			result[0] = ( startX + ( ( progress * ( ( finalX - startX ) << 8 ) ) >> 16 ) );
			result[1] = ( startY + ( ( progress * ( ( finalY - startY ) << 8 ) ) >> 16 ) );
		}
		
	}		
	return result;
}

private static final void addChipAnim(int startX, int startY, int finalX, int finalY, int startTime, int turnTime, int style)
{
	int index = ( chipAnimCount * 7 );
	
	chipAnims[index + 0] = style;
	chipAnims[index + 1] = startX;
	chipAnims[index + 2] = startY;
	chipAnims[index + 3] = finalX;
	chipAnims[index + 4] = finalY;
	chipAnims[index + 5] =  startTime;
	chipAnims[index + 6] = turnTime;
	chipAnimCount++;
}

/**
 * Rebuilds every chip entry at rest, which drops any pot chips. Chips sit 3 pixels apart upward
 * from stackBaseY.
 */
private static final void rebuildStacks( int leftStack, int rightStack )
{
	int y = 0;
	
	chipAnimCount = 0;
	y = stackBaseY;
	
	for ( int i = 0; i < leftStack; ++i )
	{
		addChipAnim( leftSlotX, y, leftSlotX, y, 0, 0, 1 );
		y -= 3;
	}
	
	y = stackBaseY;
	for ( int i = 0; i < rightStack; ++i )
	{
		addChipAnim( rightSlotX, y, rightSlotX, y, 0, 0, 2 );
		y -= 3;
	}
}

public static final void paintBackground(Canvas canvas)
{
	// Draw the area with this image
	canvas.drawImageTiled(tableImage, 0, 0, Game.screenRect[2], Game.screenRect[3] - 26);	
}
}

/*
 * Draws the board screen of a MIDP game and plays its animations from a queue of int-array
 * commands. Game logic calls enqueue, which turns a request into an entry holding screen
 * coordinates and frame counters. paint runs once per frame: it advances only the head entry
 * through runQueue, then draws the board, the hand panel, the head entry's animation and the
 * overlay panels on top. Entries run strictly in order; each takes one start frame, where [1] goes
 * from 0 to 1, and usually more frames until a counter ends, after which dequeue shifts the queue
 * and some types call back into GameState. While game.detailMode is set, a separate detail view
 * with its own horizontal and vertical slide state replaces all of this.
 */
package base;

import javax.microedition.lcdui.Graphics;

public class BoardView {
	// Animation command types
	public static final int ACT_SET_POSITION = 0;
	/**
	 * Moves the board cursor to a node in steps, where ACT_SET_POSITION jumps; ACT_SHOW_LABEL and
	 * ACT_POINT_ROW also put entries of this type into the queue.
	 */
	public static final int ACT_STEP_MOVE = 1;
	public static final int ACT_DELAY = 2;
	public static final int ACT_PLACE_EFFECT = 3;
	public static final int ACT_SHOW_PANEL = 4;
	public static final int ACT_TAKE_TRUCK = 5;
	public static final int ACT_CLEAR_TRUCK = 6;
	public static final int ACT_DRAW_TILE = 7;
	public static final int ACT_TILE_TO_TRUCK = 8;
	public static final int ACT_TILE_TO_NODE = 9;
	public static final int ACT_COIN_TO_PURSE = 10;
	public static final int ACT_EXPAND = 11;
	public static final int ACT_FADE_OUT = 12;
	public static final int ACT_FADE_IN = 13;
	public static final int ACT_MOVE_CURSOR = 14;
	public static final int ACT_SET_CURSOR = 15;
	public static final int ACT_SET_CURSOR_FRAME = 16;
	public static final int ACT_SHOW_NODES = 17;
	public static final int ACT_SHOW_DRAW_MARK = 18;
	/**
	 * ACT_TURN_END, ACT_NEW_ROUND, ACT_PLACE_TILE, ACT_PLACED and ACT_PLACE_PICK are passed on to
	 * GameState.handleCommand in a new array on their start frame and then dequeued.
	 */
	public static final int ACT_TURN_END = 19;
	public static final int ACT_NEW_ROUND = 20;
	public static final int ACT_PLACE_TILE = 21;
	public static final int ACT_PLACED = 22;
	public static final int ACT_SHOW_LABEL = 23;
	public static final int ACT_BONUS_COINS = 24;
	public static final int ACT_OPEN_MENU = 25;
	public static final int ACT_MOVE_MENU_CURSOR = 26;
	public static final int ACT_CLOSE_MENU = 27;
	public static final int ACT_HIDE_PANELS = 28;
	public static final int ACT_DISCARD = 29;
	public static final int ACT_SHOW_TITLE = 30;
	public static final int ACT_BARN_LIST = 31;
	public static final int ACT_BONUS = 32;
	/**
	 * Never stays in the queue under this code: enqueue rewrites it as ACT_STEP_MOVE toward a node
	 * from rowNodes.
	 */
	public static final int ACT_PLACE_PICK = 33;
	public static final int ACT_SHOW_NOTE = 34;
	public static final int ACT_EXCHANGE = 35;
	public static final int ACT_TAKE_FROM_BARN = 36;
	public static final int ACT_BUY = 37;
	public static final int ACT_PAY = 38;
	public static final int ACT_MESSAGE = 39;
	public static final int ACT_NODE_TEXT = 40;
	public static final int ACT_POINT_ROW = 41;
	public static final int ACT_HINT_IN = 42;
	public static final int ACT_HINT_OUT = 43;
	public static final int ACT_BUY_LIST = 44;
	public static final int ACT_YOUNG = 45;
	
	
	
	// =========================================
	
	public static int[][] nodePositions; // node positions
	/**
	 * Indexed by hand slot; each pair is added to origin to give the hand cursor's screen
	 * position, in selectSlot and for ACT_MOVE_CURSOR and ACT_SET_CURSOR.
	 */
	public static int[][] slotPositions; // hand cursor offsets
	/**
	 * Board coordinates, used by ACT_SHOW_LABEL both for the cursor move and for the text, and by
	 * ACT_BONUS_COINS as the coin's starting point.
	 */
	public static int[][] labelPositions; // label positions
	/**
	 * Added to menuOrigin; drawMenuPanel reads rows 0 to 5 and enqueue reads the row chosen for
	 * ACT_MOVE_MENU_CURSOR.
	 */
	public static int[][] menuOffsets; // menu entry offsets
	/**
	 * Node indices that ACT_POINT_ROW moves the board cursor to, after its index shift in enqueue.
	 */
	public static int[] rowNodes = {
			0, 
			7,
			10,
			20,
			25,
	};
	/**
	 * Offsets from infoPos for the five info panel entries; startInfo and selectInfo turn them
	 * into cursor positions, and drawInfoPanel uses only the y part to place each entry's text.
	 */
	public static int[][] buttonOffsets; 
	/**
	 * GameScreen.texts indices of the five info panel labels, in entry order.
	 */
	public static int[] buttonTexts = {
			63,
			64,
			2,
			65,
			66,
	};
	
	/**
	 * Units, trucks, flags, deck and screen are all read through this reference, and finished
	 * commands report back to it.
	 */
	private GameState game;
	// =========================================

	private static final int[] cosineTable = {
		100, 100, 99, 99, 99, 99, 99, 99, 99, 98, 98, 98, 97, 97, 97, 96,
		96, 95, 95, 94, 93, 93, 92, 92, 91, 90, 89, 89, 88, 87, 86, 85, 
		84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 73, 71, 70, 69, 68, 
		66, 65, 64, 62, 61, 60, 58, 57, 55, 54, 53, 51, 50, 48, 46, 45, 
		43, 42, 40, 39, 37, 35, 34, 32, 30, 29, 27, 25, 24, 22, 20, 19, 
		17, 15, 13, 12, 10, 8, 7, 5, 3, 1, 0, -1, -3, -5, -6, -8, -10, 
		-12, -13, -15, -17, -18, -20, -22, -24, -25, -27, -29, -30, -32, 
		-34, -35, -37, -38, -40, -42, -43, -45, -46, -48, -49, -51, -52, 
		-54, -55, -57, -58, -60, -61, -62, -64, -65, -66, -68, -69, -70, 
		-71, -73, -74, -75, -76, -77, -78, -79, -80, -81, -82, -83, -84, 
		-85, -86, -87, -88, -89, -89, -90, -91, -91, -92, -93, -93, -94, 
		-95, -95, -96, -96, -96, -97, -97, -98, -98, -98, -99, -99, -99, 
		-99, -99, -99, -99, -100
		};
	
	// =========================================

	private int[] origin = new int[2]; // hand panel origin
	/**
	 * Each is origin plus a base stage value plus a per-index pitch; drawHandCards places card j
	 * of row r at (columnX[j], rowY[r]).
	 */
	private int[] columnX, rowY; // hand card columns and rows
	/**
	 * Where the drawn card, the draw mark and the ACT_DRAW_TILE frames appear; ACT_TILE_TO_TRUCK
	 * interpolates between a hand cell and a point offset from here.
	 */
	private int[] handPos; // pending card position
	public int[][] commandQueue;   	// queued commands: [i][0] = type, [i][1] = started flag
	/**
	 * Count of live entries at the front of commandQueue; entry 0 is the only one advanced or
	 * drawn, and slots at or past queueSize are dead even if they still hold arrays.
	 */
	private int queueSize;
	/**
	 * Board coordinates; runQueue points the camera at this every frame, so moving the cursor also
	 * scrolls the view.
	 */
	private int[] cursorPos = {0, 0}; // board cursor position
	private int glowFrame = 0; // board glow animation frame
	private int[] cursorScreenPos = new int[2]; // hand cursor screen position
	public int selectedIndex; // selected hand slot
	public int cursorFrame; // hand cursor sprite frame
	public boolean handVisible;
	/**
	 * Hand row shown as a lifted stack after ACT_TAKE_TRUCK ends, or -1 for none; ACT_CLEAR_TRUCK
	 * sets it back to -1.
	 */
	private int takenTruck;
	/**
	 * Card shown in the draw slot at handPos, or -1; set at the end of ACT_DRAW_TILE and cleared
	 * when ACT_TILE_TO_TRUCK starts.
	 */
	private int drawnTile;
	/**
	 * Shows the draw mark over the draw slot; ACT_SHOW_DRAW_MARK sets it from flags[1], and
	 * ACT_DRAW_TILE and ACT_TILE_TO_TRUCK both clear it.
	 */
	private boolean canDraw;
	private boolean showBoard; // board visible
	private boolean showHints; // highlight board nodes
	/**
	 * Frame counters fed back through drawRows by drawHighlight: anim1 for a selected ordinary
	 * node, anim2 and anim0 for node 25 unselected and selected.
	 */
	private int anim1, anim2, anim0; // highlight animation frames
	private boolean highlighted; // board cursor reached its target
	private int selectedSlot; // node under the board cursor
	public int lastSelection;
	/**
	 * Screen size minus stage values 60 and 61, halved, so a panel of that size sits centred.
	 */
	public int[] menuOrigin = new int[2];
	public boolean showMenuPanel; // selection panel visible
	/**
	 * Current drawn position of the menu cursor: ACT_OPEN_MENU sets it, ACT_MOVE_MENU_CURSOR steps
	 * it toward the entry's [2] and [3], and drawMenuPanel draws the cursor there.
	 */
	public int[] cursorTarget = new int[2];
	/**
	 * Set when ACT_MOVE_MENU_CURSOR is enqueued, not when its move ends, so it already names the
	 * new entry while the cursor still travels.
	 */
	public int menuSelect; // current menu selection
	private boolean showTitle;
	private boolean showBarnList;
	private boolean showBuyList;
	/**
	 * Item shown at the bottom-right corner through drawGlyph, or -1; set at the end of ACT_BONUS,
	 * ACT_TAKE_FROM_BARN and ACT_BUY, cleared by ACT_PLACE_PICK.
	 */
	public int pickedTile;
	/**
	 * Shared by drawGlyph and drawFirstSprite, so when both draw in one frame it advances twice.
	 */
	public int anim3; // animation frame
	private boolean showNote;
	/**
	 * Its low bit alternates the hint highlight between two positions one pixel apart.
	 */
	private int blinkTick; // blinking counter
	public int textLines; // wrapped line count (-1 when unmeasured)
	/**
	 * Centred top-left corner of the info panel, computed like menuOrigin from stage values 73 and
	 * 74.
	 */
	public int[] infoPos = new int[2]; // info panel layout
	/**
	 * Drawn position of the info cursor; drawInfoPanel steps it toward infoTarget on each paint.
	 */
	public int[] infoCursor = new int[2];
	public int infoIndex; // info selection
	private int[] infoTarget = new int[2];
	public static int[][] unitSlots; 			// item positions in panel
	private int unitAnimA; // panel animation frame
	private int pulseCounter; // arrow animation index
	/**
	 * 1 or -1 while the detail view slides horizontally toward slideUnit, 0 when at rest.
	 */
	private int slideDir; // panel slide direction
	/**
	 * Nonzero from tryMoveUnit until slideTargetY reaches slideFinalY in drawUnitDetail.
	 */
	private int slideActive; // vertical panel transition
	/**
	 * Step argument to clampStep for both slides; a horizontal slide raises it from 10 toward 50
	 * each frame.
	 */
	private int slideTimer; // transition step
	private int slideX; // panel x
	private int slideTargetY; // panel y
	/**
	 * computeUnitY treats 1 as the bottom-aligned case for lists taller than the content area; any
	 * other value centres them.
	 */
	private int slideSide; // scroll side
	private int slideTargetX; // slide target x
	private int slideFinalY; // final panel y
	private int slideUnit; // target unit index
	
	
	// =========================================

	private BoardView() {
		drawnTile = -1;
		commandQueue = new int[50][];
		handVisible = true;
		canDraw = true;
		selectedIndex = 1;
		cursorFrame = 1;
		takenTruck = -1;
		showBoard = true;
		showHints = false;
		anim1 = 0;
		selectedSlot = -1;
		lastSelection = -1;
		showMenuPanel = false;
		menuSelect = 0;
		infoIndex = 0;
		showTitle = false;
		showBarnList = false;
		pickedTile = -1;
		showNote = false;
		
		origin[0] = GameScreen.screenWidth - GameScreen.stageValue(13);
		origin[1] = GameScreen.screenHeight - GameScreen.stageValue(14);
		
		handPos = new int[2];
		handPos[0] = origin[0] + GameScreen.stageValue(25);
		handPos[1] = origin[1] + GameScreen.stageValue(26);
		
		
		columnX = new int[3];
		rowY = new int[3];
		for (int i = 0; i < 3; i++) {
			columnX[i] = origin[0] + GameScreen.stageValue(17) + GameScreen.stageValue(19) * i;
			rowY[i] = origin[1] + GameScreen.stageValue(18) + GameScreen.stageValue(20) * i;
		}
		
		menuOrigin[0] = (GameScreen.screenWidth - GameScreen.stageValue(60)) >> 1;
		menuOrigin[1] = (GameScreen.screenHeight - GameScreen.stageValue(61)) >> 1;
		
		
		infoPos[0] = (GameScreen.screenWidth - GameScreen.stageValue(73)) >> 1;
		infoPos[1] = (GameScreen.screenHeight - GameScreen.stageValue(74)) >> 1;
	}
	
	// =========================================
	
	public BoardView(GameState game) {
		// resetState does not read game, but initCamera does, so game has to be set before that
		// call.
		resetState();
		this.game = game;
		selectSlot(1);
		
		initCamera(true);
	}

	private void resetState() {
		// reset temporal information
		drawnTile = -1;
		if (commandQueue == null) {
			commandQueue = new int[50][];
		}
		// Old entries stay in commandQueue but become unreachable once queueSize is 0.
		queueSize = 0;
		handVisible = true;
		canDraw = true;
		selectedIndex = 1;
		cursorFrame = 1;
		takenTruck = -1;
		showBoard = true;
		showHints = false;
		anim1 = 0;
		selectedSlot = -1;
		lastSelection = -1;
		showMenuPanel = false;
		menuSelect = 0;
		showTitle = false;
		showBarnList = false;
		showBuyList = false;
		pickedTile = -1;
		showNote = false;
		
		// The hand origin is measured back from the bottom-right corner of the screen; every hand
		// position below derives from it.
		origin[0] = GameScreen.screenWidth - GameScreen.stageValue(13);
		origin[1] = GameScreen.screenHeight - GameScreen.stageValue(14);
		
		if (handPos == null) {
			handPos = new int[2];
		}
		handPos[0] = origin[0] + GameScreen.stageValue(25);
		handPos[1] = origin[1] + GameScreen.stageValue(26);
		
		if (columnX == null) {
			columnX = new int[3];
		}
		if (rowY == null) {
			rowY = new int[3];
		}
		for (int i = 0; i < 3; i++) {
			columnX[i] = origin[0] + GameScreen.stageValue(17) + GameScreen.stageValue(19) * i;
			rowY[i] = origin[1] + GameScreen.stageValue(18) + GameScreen.stageValue(20) * i;
		}
		
		// Halving screen size minus the panel's stage values centres the menu panel; the info
		// panel below is centred the same way.
		menuOrigin[0] = (GameScreen.screenWidth - GameScreen.stageValue(60)) >> 1;
		menuOrigin[1] = (GameScreen.screenHeight - GameScreen.stageValue(61)) >> 1;
		
		
		infoPos[0] = (GameScreen.screenWidth - GameScreen.stageValue(73)) >> 1;
		infoPos[1] = (GameScreen.screenHeight - GameScreen.stageValue(74)) >> 1;
	}

	
	
	// ====================================================
	// Scene Initialization and UI control
	// ==================================
	
	public void restartView(boolean sync) {
		// With sync, selectSlot(1) also recomputes the hand cursor's screen position; without it
		// only selectedIndex is reset and the camera starts at game.startNode.
		resetState();

		if (sync) {
			selectSlot(1);
		}
		initCamera(sync);
	}
	
	/* initialize the camera
	 * 
	 * parameter
	 * sync : take the start position from the current unit
	 */
	public void initCamera(boolean sync) {
		// sync starts the camera at the current unit's last placed node, otherwise at startNode.
		// The third viewport argument is 0 for this single camera update and 10 afterwards.
		if (sync) {
			cursorPos[0] = nodePositions[game.units[game.currentUnit].lastSlot][0];
			cursorPos[1] = nodePositions[game.units[game.currentUnit].lastSlot][1];
		} else {
			cursorPos[0] = nodePositions[game.startNode][0];
			cursorPos[1] = nodePositions[game.startNode][1];
		}
		// go to starting position

		game.screen.scene.setViewport(100, 100, 0, 0);
		game.screen.scene.updateTarget(cursorPos[0], cursorPos[1], 0);
		game.screen.scene.updateCamera();
		game.screen.scene.setViewport(100, 100, 10, 0);
	}

	/* select item and update screen position
	 * 
	 * parameter
	 * selectedIndex : selected hand slot
	 */
	public void selectSlot(int selectedIndex) {
		// Moves the hand cursor in one jump. ACT_MOVE_CURSOR moves it in steps instead.
		this.selectedIndex = selectedIndex;
		// The index must be within slotPositions; cursorFrame is left as it is.
		cursorScreenPos[0] = slotPositions[this.selectedIndex][0] + origin[0];
		cursorScreenPos[1] = slotPositions[this.selectedIndex][1] + origin[1];
	}

	public void startInfo() {
		// game.infoOpen makes paint stop advancing the queue and draw the info panel instead of
		// the menu; cursor and target both start on entry 0, so isInfoMoving stays false until
		// selectInfo changes the target.
		game.infoOpen = true;
		infoIndex = 0;
		infoCursor[0] = infoPos[0] + buttonOffsets[infoIndex][0];
		infoCursor[1] = infoPos[1] + buttonOffsets[infoIndex][1];
		infoTarget[0] = infoCursor[0];
		infoTarget[1] = infoCursor[1];
	}
	
	public void selectInfo(int menuIndex) {
		// Only the target moves here; drawInfoPanel steps infoCursor toward it on each paint and
		// hides the entry highlight until they meet.
		this.infoIndex = menuIndex;
		infoTarget[0] = infoPos[0] + buttonOffsets[infoIndex][0];
		infoTarget[1] = infoPos[1] + buttonOffsets[infoIndex][1];
		
	}

	public boolean isInfoMoving() {
		// The same test drawInfoPanel uses to decide whether to draw the highlight and keep
		// stepping.
		if (infoCursor[0] == infoTarget[0] && infoCursor[1] == infoTarget[1])
			return false;
		return true;
	}
	// ==================================
	// animation part
	// ==================================

	private void runQueue() {
		// Runs from paint only while the info panel is closed and the queue is not empty, so the
		// camera stops following the cursor when either does not hold.
		game.screen.scene.updateTarget(cursorPos[0], cursorPos[1], 0);

		int i = 0;
		boolean b;
		do {
			// The loop condition reduces to b && i++ <= 20: updateCamera keeps being called while
			// it returns true, at most 22 times per frame, since the check fails once i is 21.
			b = game.screen.scene.updateCamera();
		} while ((!b || i++ <= 20) && b);
		// let the camera settle, at most about 20 extra steps

		if (queueSize == 0)
			return;
		// return when no command to handle


		if (commandQueue[0][1] == 0) {
			// first step of the head command

			commandQueue[0][1] = 1;
			// Types that finish at once call dequeue in this branch, so the next entry starts on
			// the following paint; timed types only set their start-up state here, and types with
			// no branch here, such as ACT_DELAY or ACT_SHOW_PANEL, spend this frame doing nothing.
			if (commandQueue[0][0] == ACT_TAKE_TRUCK) {
				// The hand panel is hidden while the lifted row animates; paint draws that row
				// itself until the entry ends.
				handVisible = false;
			} else if (commandQueue[0][0] == ACT_CLEAR_TRUCK) {
				takenTruck = -1;
				dequeue();
			} else if (commandQueue[0][0] == ACT_BONUS) {
				// The barn list closes as soon as the bonus icon starts its flight.
				showBarnList = false;
			} else if (commandQueue[0][0] == ACT_EXPAND) {
				// Coins are taken on the start frame, before the animation plays: 3 for ACT_EXPAND,
				// 1 for ACT_TAKE_FROM_BARN, 2 for ACT_DISCARD and [5] for ACT_PAY.
				game.units[game.currentUnit].coins -= 3;
				game.playSound((byte) 4);
			} else if (commandQueue[0][0] == ACT_SHOW_TITLE) {
				showTitle = true;
			} else if (commandQueue[0][0] == ACT_SHOW_NOTE) {
				showNote = true;
			}else if (commandQueue[0][0] == ACT_BARN_LIST) {
				// [2] equal to 1 shows the list and any other value hides it; the menu panel
				// closes either way.
				showBarnList = (commandQueue[0][2] == 1);
				showMenuPanel = false;
				dequeue();
			} else if (commandQueue[0][0] == ACT_BUY_LIST) {
				showBuyList = (commandQueue[0][2] == 1);
				dequeue();
			} else if (commandQueue[0][0] == ACT_TAKE_FROM_BARN) {
				game.units[game.currentUnit].coins--;
				game.playSound((byte) 4);
			} else if (commandQueue[0][0] == ACT_BUY) {
				// buyTile runs once, on the start frame, with the value passed at enqueue in [5];
				// the later frames only animate and then set pickedTile.
				game.buyTile(commandQueue[0][5]);
				game.playSound((byte) 4);
			} else if (commandQueue[0][0] == ACT_DISCARD) {
				game.units[game.currentUnit].coins -= 2;
				game.playSound((byte) 4);
			} else if (commandQueue[0][0] == ACT_PAY) {
				game.units[game.currentUnit].coins -= commandQueue[0][5];
				game.playSound((byte) 4);
			} else if (commandQueue[0][0] == ACT_OPEN_MENU) {
				handVisible = false;
				showMenuPanel = true;
				menuSelect = 0;
				// Opening the menu resets its selection to entry 0, and the cursor jumps there
				// without animating.
				cursorTarget[0] = menuOrigin[0] + menuOffsets[menuSelect][0];
				cursorTarget[1] = menuOrigin[1] + menuOffsets[menuSelect][1];
				dequeue();
			} else if (commandQueue[0][0] == ACT_CLOSE_MENU) {
				handVisible = true;
				showMenuPanel = false;
				dequeue();
			} else if (commandQueue[0][0] == ACT_HIDE_PANELS) {
				handVisible = false;
				showMenuPanel = false;
				dequeue();
			} else if (commandQueue[0][0] == ACT_SHOW_DRAW_MARK) {
				canDraw = (game.flags[1] == 1);
				// canDraw follows flags[1].
				dequeue();
			} else if (commandQueue[0][0] == ACT_TURN_END) {
				// The game receives a new array, not the queue entry, with [2] as its argument.
				game.handleCommand(new int[]{ACT_TURN_END, commandQueue[0][2]});
				dequeue();
			} else if (commandQueue[0][0] == ACT_NEW_ROUND) {
				game.handleCommand(new int[]{ACT_NEW_ROUND});
				dequeue();
			} else if (commandQueue[0][0] == ACT_PLACE_PICK) {
				game.handleCommand(new int[]{ACT_PLACE_PICK, commandQueue[0][2]});
				// The picked item display is cleared in the same frame the game is told of the
				// placement.
				pickedTile = -1;
				dequeue();
			} else if (commandQueue[0][0] == ACT_PLACE_TILE) {
				game.handleCommand(new int[]{ACT_PLACE_TILE, commandQueue[0][2], commandQueue[0][3]});
				dequeue();
			} else if (commandQueue[0][0] == ACT_PLACED) {
				game.handleCommand(new int[]{ACT_PLACED, commandQueue[0][2]});
				dequeue();
			} else if (commandQueue[0][0] == ACT_TILE_TO_TRUCK) {
				// The drawn card leaves the draw slot as soon as its flight starts; from then on
				// paint draws it moving.
				drawnTile = -1;
				canDraw = false;
			} else if (commandQueue[0][0] == ACT_FADE_IN) {
				showBoard = true;
			} else if (commandQueue[0][0] == ACT_SHOW_NODES) {
				// Any nonzero [2] turns node highlights on; 0 turns them off.
				showHints = (commandQueue[0][2] != 0);
				dequeue();
			} else if (commandQueue[0][0] == ACT_MOVE_CURSOR) {
				// Frame 0 is shown while the hand cursor travels; a later ACT_SET_CURSOR_FRAME can
				// pick another.
				cursorFrame = 0;
			} else if (commandQueue[0][0] == ACT_SET_CURSOR_FRAME) {
				cursorFrame = commandQueue[0][2];
				dequeue();
			} else if (commandQueue[0][0] == ACT_SET_POSITION) {
				// Jumps the board cursor to the node and marks it reached at once, unlike
				// ACT_STEP_MOVE; [4] is the node index.
				selectedSlot = commandQueue[0][4];
				cursorPos[0] = commandQueue[0][2];
				cursorPos[1] = commandQueue[0][3];
				highlighted = true;
				dequeue();
			} else if (commandQueue[0][0] == ACT_SET_CURSOR) {
				// Unlike ACT_MOVE_CURSOR, the hand cursor jumps here in one frame.
				cursorScreenPos[0] = commandQueue[0][2];
				cursorScreenPos[1] = commandQueue[0][3];
				dequeue();
			}
		} else if (commandQueue[0][1] == 1) {
			// On later frames each timed type counts its own fields and calls dequeue at the end;
			// completion effects run only at that point.
			if (commandQueue[0][0] == ACT_STEP_MOVE) {
				// selectedSlot is set on every frame and highlighted stays false until the cursor
				// reaches [2],[3], so the selected node starts animating only once the cursor
				// arrives.
				selectedSlot = commandQueue[0][4];

				// The two axes step on their own through clampStep with 10 as the step argument,
				// so one may arrive before the other.
				cursorPos[0] = game.screen.scene.clampStep(cursorPos[0], commandQueue[0][2],10);
				cursorPos[1] = game.screen.scene.clampStep(cursorPos[1], commandQueue[0][3],10);
				
				if (commandQueue[0][2] == cursorPos[0] && commandQueue[0][3] == cursorPos[1]){
					highlighted = true;
					dequeue();
				} else {
					highlighted = false;
				}
			} else if (commandQueue[0][0] == ACT_DELAY) {
				// The test is for exactly 0 after the decrement, so [2] must start at 1 or more; a
				// delay of 3 takes the start frame plus 3 counting frames.
				commandQueue[0][2]--;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_BONUS) {
				// [5] counts up to [4], which is 10, and paint passes both to interpolate to place
				// the icon along its path.
				commandQueue[0][5]++;
				if (commandQueue[0][5] == commandQueue[0][4]) {
					pickedTile = commandQueue[0][3];
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_EXCHANGE) {
				// prepareMove runs on the first counting frame only, with [4] and [5] from the
				// caller's array; the moves are applied after the last frame, when [2] reaches
				// [3].
				if (commandQueue[0][2] == 0) {
					game.units[game.currentUnit].prepareMove(commandQueue[0][4], commandQueue[0][5]);
					game.playSound((byte) 2);
				}
				commandQueue[0][2]++;
				if (commandQueue[0][2] == commandQueue[0][3]) {
					// dequeue comes first, so the finished entry is already gone and queueSize
					// already lower when the unit and game callbacks run.
					dequeue();
					game.units[game.currentUnit].applyMoves();
					game.onMovesApplied();
				}
			} else if (commandQueue[0][0] == ACT_YOUNG) {
				// Runs for [3], 20 counting frames; drawStep reads [3] and [2] for its
				// interpolation.
				commandQueue[0][2]++;
				if (commandQueue[0][2] == commandQueue[0][3]) {
					dequeue();
					game.onYoungPlaced();
				}
			} else if (commandQueue[0][0] == ACT_SHOW_TITLE) {
				// showTitle stays set, and paint draws the title panel, until [2] counts down to
				// 0.
				commandQueue[0][2]--;
				if (commandQueue[0][2] == 0) {
					showTitle = false;
					dequeue();
				}
				
			} else if (commandQueue[0][0] == ACT_SHOW_NOTE) {
				// paint draws the note only while [2] is below 20, so a start value of 40 keeps it
				// hidden for 21 frames and then shows it for 19.
				commandQueue[0][2]--;
				if (commandQueue[0][2] == 0) {
					showNote = false;
					dequeue();
				}
				
			} else if (commandQueue[0][0] == ACT_SHOW_LABEL) {
				// The label text shows for 10 counting frames after the ACT_STEP_MOVE queued just
				// before it has brought the cursor over.
				commandQueue[0][3]++;
				if (commandQueue[0][3] == 10) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_MOVE_CURSOR) {
				// Arrival is tested before stepping, so one more frame passes at the target before
				// the entry leaves the queue.
				if (cursorScreenPos[0] == commandQueue[0][2] && cursorScreenPos[1] == commandQueue[0][3]) {
					dequeue();
				} else {
					cursorScreenPos[0] = game.screen.scene.clampStep(cursorScreenPos[0], commandQueue[0][2],10);
					cursorScreenPos[1] = game.screen.scene.clampStep(cursorScreenPos[1], commandQueue[0][3],10);
				}
			} else if (commandQueue[0][0] == ACT_MOVE_MENU_CURSOR) {
				if (cursorTarget[0] == commandQueue[0][2] && cursorTarget[1] == commandQueue[0][3]) {
					dequeue();
				} else {
					cursorTarget[0] = game.screen.scene.clampStep(cursorTarget[0], commandQueue[0][2],10);
					cursorTarget[1] = game.screen.scene.clampStep(cursorTarget[1], commandQueue[0][3],10);
				}
			} else if (commandQueue[0][0] == ACT_SHOW_PANEL) {
				// This runs on the second frame, since the type has no start-frame branch; [2]
				// equal to 1 shows the hand panel.
				handVisible = commandQueue[0][2] == 1;
				dequeue();
			} else if (commandQueue[0][0] == ACT_TAKE_TRUCK) {
				// [6] counts up to the duration in [3] that enqueue chose from the row: 10 frames
				// for row 0, 5 for row 1, 1 for row 2.
				commandQueue[0][6]++;
				if (commandQueue[0][6] == commandQueue[0][3]) {
					// The row then stays shown as a stack at row 2's height until ACT_CLEAR_TRUCK
					// clears takenTruck.
					takenTruck = commandQueue[0][2];
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_DRAW_TILE) {
				// [3] counts up as the frame index of sprite group 19 that paint draws at handPos.
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					canDraw = false;
					// After 4 frames of group 19, the card stays in the play slot as drawnTile.
					drawnTile = commandQueue[0][4];
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_TILE_TO_TRUCK) {
				// [4] counts down from (row + 1) * 3 + 3 as set by enqueue, so row 0 takes 6
				// frames, row 1 takes 9 and row 2 takes 12; the sound plays when [4] reaches 2,
				// two frames before the end.
				commandQueue[0][4]--;
				commandQueue[0][5]++;
				if (commandQueue[0][4] == 2) {
					game.playSound((byte) 1);
				}
				if (commandQueue[0][4] == 0) {
					dequeue();
					game.onCardUsed();
				}
			} else if (commandQueue[0][0] == ACT_PLACE_EFFECT) {
				// Seven frames; [5] is the frame of sprite group 22 that paint draws at the node.
				commandQueue[0][4]--;
				commandQueue[0][5]++;
				if (commandQueue[0][4] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_TILE_TO_NODE) {
				// [5] counts down from 10 while [6] counts up; on the first counting frame the
				// sound depends on the target node in [8]: sound 5 for node 25, sound 2 for any
				// other.
				commandQueue[0][5]--;
				commandQueue[0][6]++;
				if (commandQueue[0][6] == 1) {
					if (commandQueue[0][8] == 25) {
	
						game.playSound((byte) 5);
						
					} else {
						game.playSound((byte) 2);
					} 
				}
				if (commandQueue[0][5] == 0) {
					dequeue();
				}
				
				
			} else if (commandQueue[0][0] == ACT_COIN_TO_PURSE || commandQueue[0][0] == ACT_BONUS_COINS) {
				// Both types run 10 frames, [5] counting up against [6] for the flight in paint;
				// [7] holds the coin sprite frame that paint feeds back through drawRows.
				commandQueue[0][4]--; 
				commandQueue[0][5]++;
				if (commandQueue[0][4] == 0) {
					// ACT_BONUS_COINS entries are also reported to the game as
					// ACT_COIN_TO_PURSE, carrying their own [9].
					game.handleCommand(new int[]{ACT_COIN_TO_PURSE, commandQueue[0][9]});
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_EXPAND) {
				// 21 counting frames; paint sees [3] as 0 on the start frame and 1 to 20
				// afterwards, and switches from sprite group 23 to the board overlay at 9.
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
					// extended is set only after the entry is gone, so the expansion overlay in
					// paint, which needs this entry at the head and extended still false, ends in
					// the same paint call that first draws the extended board.
					game.units[game.currentUnit].extended = true;
				}
			} else if (commandQueue[0][0] == ACT_TAKE_FROM_BARN) {
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					// At the end the item type in [5] shows as pickedTile and is removed from the
					// unit; the coin was taken on the start frame.
					pickedTile = commandQueue[0][5];
					game.units[game.currentUnit].removeItemType(commandQueue[0][5]);
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_BUY) {
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					pickedTile = commandQueue[0][5];
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_DISCARD) {
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
					// The unit's item is removed only after the 9-frame animation; its 2 coins
					// were taken on the start frame.
					game.units[game.currentUnit].removeItem();
				}
			} else if (commandQueue[0][0] == ACT_FADE_OUT) {
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
					// showBoard turns false only after the last frame, so the fully closed curtain
					// is followed by paint's plain black fill.
					showBoard = false;
				}
			} else if (commandQueue[0][0] == ACT_FADE_IN) {
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_PAY) {
				commandQueue[0][2]--;
				// The amount in [5] was taken from the coins on the start frame; these 9 frames
				// only animate sprite group 30.
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_MESSAGE) {
				// Lasts as many counting frames as the caller gave; paint draws the message box on
				// every frame this entry is at the head.
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_NODE_TEXT) {
				// 9 frames; paint draws the text only when [3] is even, so it blinks.
				commandQueue[0][2]--;
				commandQueue[0][3]++;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_HINT_IN) {
				// [2] counts down from 10; paint passes it to drawHintPanel as the slide offset.
				commandQueue[0][2]--;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} else if (commandQueue[0][0] == ACT_HINT_OUT) {
				commandQueue[0][2]--;
				if (commandQueue[0][2] == 0) {
					dequeue();
				}
			} 
			
		}
	}

	/* true when no command is queued
	 * 
	 */
	public boolean isQueueEmpty() {
		// True once every queued animation has finished and its callbacks have run.
		return queueSize == 0;
	}
	// ===============================

	// ===============================
	// Graphics part
	// ===============================
	
	/* draw group card motion
	 * 
	 * parameter
	 * g : graphics object
	 * command : command data
	 * mapx, mapy : camera position
	 */
	public void drawChain(Graphics g, int[] command, int mapx, int mapy) {
		// Nothing is drawn on the start frame, while the counter [2] is still 0 and prepareMove
		// has not run yet.
		if (command[2] == 0)
			return;
		// Fields from index 6 on come in triples of card, node index and node index, so an entry
		// of length 12 draws two cards.
		int size = ((command.length - 6) / 3);
		int[] position;
		for (int i = 0; i < size; i++) {
			// interpolate gets the second node's position, then the first node's, then the head
			// entry's [3] and [2]; paint passes the head entry as command, so those counters are
			// the command's own.
			position = nodePositions[command[6 + i * 3 + 1]];
			position = game.screen.scene.interpolate(nodePositions[command[6 + i * 3 + 2]][0], nodePositions[command[6 + i * 3 + 2]][1], position[0], position[1], commandQueue[0][3], commandQueue[0][2]);
			drawCard(g, command[6 + i * 3], position[0] - mapx, position[1] - mapy);
		}
	}
	/* draw item motion
	 * 
	 * parameter
	 * g : graphics object
	 * command : command data
	 * mapx, mapy : camera position
	 */	
	public void drawStep(Graphics g, int[] command, int mapx, int mapy) {
		// Same pattern as drawChain for a single card: card [6] moves between nodes [4] and [5] by
		// the head's [3] and [2].
		int[] position = nodePositions[command[4]];
		position = game.screen.scene.interpolate(nodePositions[command[5]][0], nodePositions[command[5]][1], position[0], position[1], commandQueue[0][3], commandQueue[0][2]);
		drawCard(g, command[6], position[0] - mapx, position[1] - mapy);
	}
	/* draw coins and item groups of a unit
	 * 
	 * parameter
	 * g : graphics object
	 * which : unit index
	 */
	public void drawUnitPanel(Graphics g, int which) {
		// Each row group's [0] picks a frame of sprite group 37.
		int iconOffset = 37;
		int top  = GameScreen.stageValue(32);
		int left = GameScreen.stageValue(10);
		
		// The coin icon and count show only when the unit has coins.
		if (game.units[which].coins > 0) {
			game.screen.scene.drawRows(g, 18, 0, left, top + GameScreen.stageValue(11));
			
			// Text in this class is always drawn after resetting the clip to the full screen.
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.fonts[2].drawText(g, Integer.toString(game.units[which].coins), left + GameScreen.stageValue(34), top + GameScreen.stageValue(9), Graphics.BOTTOM);
		}


	    int[][] items = game.units[which].getRowGroups();
		if (items != null) {
		    // Groups go from right to left: the first sits at screenWidth minus stage values 31
		    // and 33, and each next one stage value 33 further left.
		    int x = GameScreen.screenWidth - GameScreen.stageValue(31) - GameScreen.stageValue(33); 
			for (int i = 0; i < items.length; i++) {
				game.screen.scene.drawRows(g, iconOffset, items[i][0], x, top); 
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				// When [1] equals [2] the group shows "*" in place of its count.
				if (items[i][1] == items[i][2]) {
					GameScreen.fonts[2].drawText(g, "*", x + GameScreen.stageValue(34),  top + GameScreen.stageValue(9), Graphics.BOTTOM);
				} else {
					GameScreen.fonts[2].drawText(g, Integer.toString(items[i][1]), x + GameScreen.stageValue(34),  top + GameScreen.stageValue(9), Graphics.BOTTOM);
				}
				
				x -= GameScreen.stageValue(33);
			}
		}
		
	}
	/* draw hint panel
	 * 
	 * parameter
	 * g : graphics object
	 * sofs : slide offset (0 = fully shown)
	 * bx, by : camera position 
	 */

	
	private void drawHintPanel(Graphics g, int sofs, int bx, int by) {
		// Negative offsets come from ACT_HINT_OUT: x = -w - sofs * (w / 10) with w =
		// stageValue(37), so for w = 100 an offset of -10 gives x = 0 and -1 gives -90, moving the
		// panel out to the left.
		if (sofs < 0) {
			int x = (-GameScreen.stageValue(37) - ((sofs) * (GameScreen.stageValue(37) / 10)));
			game.screen.scene.drawRows(g, 25, 0, x, GameScreen.screenHeight - GameScreen.stageValue(38));
			
		} else if (sofs > 0) {
			// Positive offsets come from ACT_HINT_IN: x = -sofs * (w / 10), so for w = 100 an
			// offset of 10 gives -100 and 1 gives -10; only offset 0 draws the highlight and text.
			int x = -(sofs) * (GameScreen.stageValue(37) / 10);
			game.screen.scene.drawRows(g, 25, 0, x, GameScreen.screenHeight - GameScreen.stageValue(38));
			
		} else {
			game.screen.scene.drawRows(g, 25, 0, 0, GameScreen.screenHeight - GameScreen.stageValue(38));
			
			// A negative hintSlots[v] means this hint highlights no item.
			int v = game.hintIndex();
			if (game.hintSlots[v] >= 0) {
				int px, py;
				// Hint 5 points at node 17 on the board, so it uses board coordinates plus the
				// camera offset; every other hint points at a hand slot.
				if (v == 5) {
					px = nodePositions[17][0] + GameScreen.stageValue(104) + bx;
					py = nodePositions[17][1] + GameScreen.stageValue(105) + by;
				} else {
					px = slotPositions[game.hintSlots[v]][0] + origin[0];
					py = slotPositions[game.hintSlots[v]][1] + origin[1];
				}
				if ((blinkTick & 1) == 0) {
					game.screen.scene.drawRows(g, 39, 0, px, py);
					// highlight item
				} else {
					game.screen.scene.drawRows(g, 39, 0, px + 1, py - 1);
				}
				blinkTick++;
			}
			
			
			// Hint v shows GameScreen.texts[v + 48]; its wrap width depends on the layout mode.
			String label = GameScreen.texts[v + 48];
			int textWidth = GameScreen.stageValue(43) - 10;
			int textX = 10;
			
			if (GameScreen.layoutMode == 2) {
				textWidth = GameScreen.stageValue(43) - 1;
			} else if (GameScreen.layoutMode == 4) {
				textWidth = GameScreen.stageValue(43) - 35;
			} else if (GameScreen.layoutMode == 5) {
				textWidth = GameScreen.stageValue(43) - 5;
			} else if (GameScreen.layoutMode == 6) {
				textWidth = GameScreen.stageValue(43) - 75;
			} else if (GameScreen.layoutMode == 8) {
				textWidth = GameScreen.stageValue(43) - 43;
			}
				
			// The line count is measured once and kept in textLines. The measuring call places
			// the text at (screenWidth, screenHeight) with anchor 0, outside the screen. The
			// cached count is shared with ACT_MESSAGE, whose enqueue resets it to -1.
			if (textLines < 0) {
				textLines = game.screen.scene.drawWrappedText(g, label, 3, GameScreen.screenWidth, GameScreen.screenHeight, 0, textWidth, GameScreen.stageValue(42));
			}
			
			// limit the number of lines
			if (GameScreen.layoutMode == 2) {
				// The cap is written into textLines, so the cached count stays capped on later
				// frames.
				if (textLines > 11)
					textLines = 11;
				textX = 11;
			} else {
				if (textLines > 10)
					textLines = 10;
			}
			
			// Frame textX - textLines of group 38: with textX 10, 10 lines use frame 0 and 3 lines
			// frame 7; layout mode 2 uses 11.
			game.screen.scene.drawRows(g, 38, textX - textLines, GameScreen.screenWidth - GameScreen.stageValue(39), GameScreen.screenHeight - GameScreen.stageValue(40));
			// y stacks textLines line heights (stage value 41) and textLines - 1 gaps (stage value
			// 42) up from the bottom edge, less stage value 44.
			int y = GameScreen.screenHeight - textLines * GameScreen.stageValue(41) - GameScreen.stageValue(44) - (textLines - 1) * GameScreen.stageValue(42);
			
			
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			game.screen.scene.drawWrappedText(g, label, 3, GameScreen.screenWidth - GameScreen.stageValue(43), y, 0, textWidth, GameScreen.stageValue(42));
		}
	}
	/* draw item list for a unit
	 * 
	 * parameter
	 * g : graphics object
	 * which : unit index
	 * left, top : panel position
	 */
	private void drawUnitCards(Graphics g, int which, int left, int top) {
		// collectUnitCounts merges variants, so each icon appears once with its summed count.
		int[][] items = collectUnitCounts(which);
		if (items == null)
			return;
		int count = items.length;
		int item = 0;
		int y = top + GameScreen.stageValue(82) + GameScreen.stageValue(100);
		int rem = count;
		int columns = GameScreen.stageValue(101);
		// At most three rows of columns = stageValue(101) items each; items past that are not
		// drawn.
		for (int row = 0; row < 3; row++) {
			int x;
			// Each row is centred on left: a full row uses the column count, the last partial row
			// what remains. With 7 items in 3 columns the rows hold 3, 3 and 1 while rem goes 7,
			// 4, 1.
			if (rem >= columns) {
				x = left - (GameScreen.stageValue(56) * columns) / 2;
			} else {
				x = left - (GameScreen.stageValue(56) * rem) / 2;
			}
			for (int col = 0; col < columns; col++) {
				if (item >= count)
					return;
				drawSmallIcon(g, items[item][0], x, y);
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				GameScreen.fonts[2].drawText(g, Integer.toString(items[item][1]), x + GameScreen.stageValue(58), y + GameScreen.stageValue(59), Graphics.RIGHT);
				x += GameScreen.stageValue(56);
				item++;
			}
			if (rem >= columns) {
				rem -= columns;
			}
			y += GameScreen.stageValue(57);
		}
	}
	/* draw unit panel with its slots
	 * 
	 * parameter
	 * g : graphics object
	 * which : unit index
	 * left, top : panel position
	 */
	private void drawUnitRow(Graphics g, int which, int left, int top) {
		
		SaveState zoo = game.units[which];
		// The panel is centred on left using stage value 81 as its width.
		int x = left - (GameScreen.stageValue(81)) / 2;
		int y = top;
	
		// Frame 1 of group 44 is used for an extended unit.
		if (!zoo.extended) {
			game.screen.scene.drawRows(g, 44, 0, x, y);
		} else {
			game.screen.scene.drawRows(g, 44, 1, x, y);
		}

		// Slots are numbered across all five rows in order, so a row's base offset is the total
		// length of the rows before it: if rows 0 and 1 had 7 and 3 slots, slots[1][2] would use
		// offset 9. Empty slots (-1) are skipped but still counted.
		int count = 0;
		for (int r = 0; r < 5; r++) {
			int len = zoo.slots[r].length;
			for (int col = 0; col < len; col++) {
				if (zoo.slots[r][col] == -1)
					continue;
				
				int offset = count + col;
				drawSprite(g, zoo.slots[r][col], x + unitSlots[offset][0], y + unitSlots[offset][1]);
			}
			count += zoo.slots[r].length;
		}

	}
	
	private int contentHeight() {
		// Height of the detail list area: the screen height less stage values 80 and 8.
		return GameScreen.screenHeight - GameScreen.stageValue(80) - GameScreen.stageValue(8);
	}
	private int measureUnit(int which) {
		int lim = 0;
		int count = 0;
		int[][] items = collectUnitCounts(which);
		if (items != null)
			count = items.length;
		if (count != 0) {
			// Rows are count / stageValue(101) rounded up, so 7 items in 3 columns need 3 rows;
			// stage value 82 is always added, so a unit with no items still measures that much.
			int h = count / GameScreen.stageValue(101);
			int mod = count - h * GameScreen.stageValue(101);
			if (mod > 0)
				h++;
			lim = h * GameScreen.stageValue(57) + GameScreen.stageValue(100);
		}
		lim += GameScreen.stageValue(82);
		return lim;
	}
	
	private int computeUnitY(int unit, int side) {
		int width = contentHeight();
		int center = width / 2 + GameScreen.stageValue(80);
		
		int x = center;
		
		int measured = measureUnit(unit);
		
		
		// A list taller than the area with side 1 is shifted up by its overflow plus stage value
		// 102, showing its lower part; otherwise it is centred and kept below the top. With area
		// 200, top 20 and height 100 the centre is 120 and the result 70; height 300 with side 0
		// gives -30, raised to 20.
		if (measured > width && side == 1) {
			x = GameScreen.stageValue(80) - (measured - width) - GameScreen.stageValue(102);
		} else {
			x -= measured / 2;
			if (x < GameScreen.stageValue(80))
				x = GameScreen.stageValue(80);
		}
		return x;
	}
	private void drawUnitDetail(Graphics g, int which) {
		int width = GameScreen.screenWidth;
		int height = GameScreen.screenHeight;
		
		// The current unit draws at (slideX, slideTargetY); during a horizontal slide the incoming
		// unit draws one screen width away on the side it comes from and moves in with slideX.
		drawUnitRow(g, which, slideX, slideTargetY);
		drawUnitCards(g, which, slideX, slideTargetY);
		if (slideDir != 0) {
			int next = computeUnitY(slideUnit, slideSide);
			
			drawUnitRow(g, slideUnit, slideX - width * slideDir, next);
			drawUnitCards(g, slideUnit, slideX - width * slideDir, next);

		}

		// Frame which + 3 of group 0 heads the detail view, where paint uses frame currentUnit for
		// the board view.
		game.screen.scene.drawRows(g, 0, which + 3, 0, 0);
		int adjust = 0;
		if (GameScreen.screenHeight == 348) {
			adjust = 28;
		}
		game.screen.scene.drawRows(g, 1, 0, 0, height - GameScreen.stageValue(6) - adjust);
		
		g.setClip(0, 0, width, height);
		
		// The second value of computeRating is shown, raised to 0 if negative.
		int score = game.units[which].computeRating()[1];
		if (score < 0)
			score = 0;
		GameScreen.fonts[0].drawText(g, Integer.toString(score), GameScreen.stageValue(103), GameScreen.stageValue(79), Graphics.RIGHT);
		
		if (game.units[which].coins > 0) {
			game.screen.scene.drawRows(g, 0, 6, 0, 0);

			g.setClip(0, 0, width, height);
			GameScreen.fonts[0].drawText(g, Integer.toString(game.units[which].coins), GameScreen.stageValue(78), GameScreen.stageValue(79), 0);
		}



		// The panel animation and scroll arrow appear only while no horizontal slide runs; the
		// arrow's frame adds 4 when slideSide is 0, and pulseCounter cycles from 0 to 3.
		if (slideDir == 0) {
			unitAnimA = game.screen.scene.drawRows(g, 43, unitAnimA, 0, GameScreen.stageValue(77));
			
			// scroll arrow when the list does not fit
			int c = measureUnit(which);
			int w = contentHeight();
			if (c > w) {
				game.screen.scene.drawRows(g, 46, pulseCounter + ((slideSide ^ 1)<< 2), (width - GameScreen.stageValue(98)) >> 1, height - GameScreen.stageValue(99));
				pulseCounter = (pulseCounter + 1) & 3;
			}
		}
				
		if (slideDir != 0) {
			// slideX steps by slideTimer before the timer grows toward 50 in steps of 10, so the
			// slide speeds up: 10, 20, 30, 40, then 50 per frame.
			slideX = game.screen.scene.clampStep(slideX, slideTargetX, slideTimer);
			slideTimer = game.screen.scene.clampStep(slideTimer, 50, 10);
			// On arrival the view recentres and commits game.detailUnit, so the next frame draws
			// the new unit alone at the centre.
			if (slideX == slideTargetX) {
				slideDir = 0;
				slideX = (width) >> 1;
				slideTargetX = slideX;
				game.detailUnit = slideUnit;
				slideTargetY = computeUnitY(slideUnit, slideSide);   
			}
		}
		
		// On arrival the vertical scroll commits game.detailSide and resets the y values to the
		// resting place for the new side.
		if (slideActive != 0) {
			slideTargetY = game.screen.scene.clampStep(slideTargetY, slideFinalY, slideTimer);
			if (slideTargetY == slideFinalY) {
				slideActive = 0;
				slideTargetY = computeUnitY(which, slideSide);
				slideFinalY = slideTargetY;
				game.detailSide = slideSide;
				slideTargetY = computeUnitY(slideUnit, slideSide);
			}
		}
	}
	
	public boolean tryMoveUnit(int unit, int side) {
		// Refuses, returning false, while either slide still runs. A difference of -1 or 2 slides
		// one way and 1 or -2 the other, so with units 0 to 2, stepping from 2 to 0 moves like
		// stepping from 0 to 1; any other difference, including 0, starts no horizontal slide.
		int diff = unit - game.detailUnit;
		if (slideDir == 0 && slideActive == 0) {
			slideUnit = unit;
			if (diff == -1 || diff == 2) {
				slideDir = 1;
			} else if (diff == 1 || diff == -2) {
				slideDir = -1;
			} else {
				slideDir = 0;
			}
			
			if (slideDir != 0) {
				slideTargetX += GameScreen.screenWidth * slideDir;
				slideTimer = 10;
			}
			int c = measureUnit(unit);
			int w = contentHeight();
			// Vertical scrolling applies only to lists taller than the content area: slideActive
			// becomes slideSide - side, nonzero only when the side changes, and slideSide takes
			// the new side at once.
			if (c > w) {
				slideActive = -(side - slideSide);
				slideSide = side;
				if (slideActive != 0) {
					slideFinalY = computeUnitY(unit, side);
					
					slideTimer = 10;
				}
			}
			// True also when nothing changed; it only means the request was not refused.
			return true;
		}
		return false;
	}
	
	public void setupSlide(int unit) {
		// Puts the detail view at rest on unit: centred, side 0, no slide running, so
		// drawUnitDetail starts still.
		slideUnit = unit;
		slideSide = 0;
		slideDir = 0;
		slideActive = 0;
		slideX = GameScreen.screenWidth / 2;
		slideTargetX = slideX;
		slideTargetY = computeUnitY(unit, 0); 
		slideFinalY = slideTargetY;
	}
	/* draw board selection panel
	 * 
	 * parameter
	 * g : graphics object
	 */
	private void drawMenuPanel(Graphics g) {
		game.screen.scene.drawRows(g, 16, 0, menuOrigin[0], menuOrigin[1]);
		// The highlight for menuSelect shows only while the queue is empty, so it is hidden while
		// ACT_MOVE_MENU_CURSOR runs.
		if (queueSize == 0) {
			game.screen.scene.drawRows(g, 16, menuSelect + 1, menuOrigin[0], menuOrigin[1]);
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// Needs menuOffsets rows 0..5 and texts 12..17.
		for (int i = 0; i < 6; i++) {
			GameScreen.fonts[1].drawText(g, GameScreen.texts[i + 12], menuOrigin[0] + GameScreen.stageValue(63), menuOrigin[1] + menuOffsets[i][1] + GameScreen.stageValue(96), Graphics.LEFT);
		}
		GameScreen.fonts[1].drawText(g, GameScreen.texts[11], GameScreen.screenWidth >> 1, menuOrigin[1] + GameScreen.stageValue(62), Graphics.HCENTER);
		
		// game.flags holds per-entry states here; the cursor frame is flags[menuSelect] when idle
		// and 0 while any command is queued.
		int frame = game.flags[menuSelect];
		if (queueSize != 0)
			frame = 0;
		game.screen.scene.drawRows(g, 15, frame, cursorTarget[0] + 4, cursorTarget[1] + GameScreen.stageValue(97));
		
		// Entries 0 to 4 whose flag is 0 get overlay frame 7 + i; entry 5 has no such overlay.
		for (int i = 0; i < 5; i++) {
			if (game.flags[i] == 0) {
				game.screen.scene.drawRows(g, 16, 7 + i, menuOrigin[0], menuOrigin[1]);
			}
		}
	}
	/* draw info panel
	 * 
	 * parameter
	 * g : graphics object
	 */
	private void drawInfoPanel(Graphics g) {
		game.screen.scene.drawRows(g, 41, 0, infoPos[0], infoPos[1]);
		boolean moving = !(infoCursor[0] == infoTarget[0] && infoCursor[1] == infoTarget[1]);
	
		if (!moving) {
			game.screen.scene.drawRows(g, 41, infoIndex + 1, infoPos[0], infoPos[1]);
		}
		
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		for (int i = 0; i < 5; i++) {
			GameScreen.fonts[1].drawText(g, GameScreen.texts[buttonTexts[i]], infoPos[0] + GameScreen.stageValue(76), infoPos[1] + buttonOffsets[i][1] + GameScreen.stageValue(75), Graphics.LEFT);
		}
		
		int frame = moving ? 0 : 1;
		
	
		game.screen.scene.drawRows(g, 15, frame, infoCursor[0] + 4, infoCursor[1]);
		
		// The cursor moves only here, so it advances once per painted frame while the info panel
		// is open.
		if (moving) {
			infoCursor[0] = game.screen.scene.clampStep(infoCursor[0], infoTarget[0], 10);
			infoCursor[1] = game.screen.scene.clampStep(infoCursor[1], infoTarget[1], 10);
		}
	}

	/* draw the board, the hand and the queued animations;
	 * the head command is advanced here as well
	 * 
	 * parameter
	 * g : graphics object
	 * mapx, mapy : camera position
	 */
	public void paint(Graphics g, int mapx, int mapy) {
		// Detail mode replaces the whole board view, and the queue is not advanced while it is on.
		if (game.detailMode) {
			drawUnitDetail(g, game.detailUnit);
			return;
		}
		
		// The head command is advanced before anything is drawn, so each frame shows the state
		// after its step; while the info panel is open the queued commands wait.
		if (game.infoOpen == false && queueSize != 0)
			runQueue();


		if (showBoard) {
			// draw board
			game.screen.scene.drawGroup(g, 0, mapx, mapy);

			// The unexpanded board draws group 3; during ACT_EXPAND, from counter 9 on, it
			// overlays frames 1 to 6 in a loop: counter 9 gives frame 1, 14 gives 6 and 15 gives 1
			// again.
			if (!game.units[game.currentUnit].extended) {
				game.screen.scene.drawRows(g, 3, 0, mapx + GameScreen.stageValue(0), mapy + GameScreen.stageValue(1));
				if (queueSize != 0 && commandQueue[0][0] == ACT_EXPAND) {
					if (commandQueue[0][3] >= 9) {
						game.screen.scene.drawRows(g, 3, (commandQueue[0][3] - 9) % 6 + 1, mapx + GameScreen.stageValue(0), mapy + GameScreen.stageValue(1));
					}
				}
			}
			
			// drawRows returns the next frame, which is kept in glowFrame; the same feedback
			// drives every looping animation in this class.
			glowFrame = game.screen.scene.drawRows(g, 2, glowFrame, mapx + GameScreen.stageValue(4), mapy + GameScreen.stageValue(5));
			
			
			
			// node highlights
			if (showHints && !game.units[game.currentUnit].cpu && game.flags.length == 26) {
				// Highlights show only for non-CPU units and only when flags has 26 entries, one
				// per node, read here as node states rather than menu states; a node animates as
				// selected only once the board cursor has arrived on it.
				for (int i = 0; i < 26; i++) {
					if (game.flags[i] == 1) {
						drawHighlight(g, i, mapx, mapy, highlighted && i == selectedSlot);
					}
				}
			}

			int count = 0;
			// Same flattened slot offsets as drawUnitRow, here indexing nodePositions for each
			// placed tile of the current unit.
			for (int r = 0; r < 5; r++) {
				int len = game.units[game.currentUnit].slots[r].length;
				for (int col = 0; col < len; col++) {
					if (game.units[game.currentUnit].slots[r][col] == -1)
						continue;
					int offset = count + col;
					drawMarker(g, game.units[game.currentUnit].slots[r][col], offset, mapx, mapy); 
				}
				count += game.units[game.currentUnit].slots[r].length;
			}
			
			// The board cursor shows under the same conditions as hints, at cursorPos plus the
			// camera offset and stage values 28 and 29.
			if (showHints && !game.units[game.currentUnit].cpu)
				game.screen.scene.drawRows(g, 14, 0, cursorPos[0] + mapx + GameScreen.stageValue(28), cursorPos[1] + mapy + GameScreen.stageValue(29));
			
			// Draws the current unit's item counts in up to three columns of five.
			drawUnitGrid(g, -1);
		} else {
			// With showBoard false, after ACT_FADE_OUT, the whole screen is filled black instead.
			g.setColor(0);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
		
		
		
		if (queueSize != 0) {
			if (commandQueue[0][0] == ACT_FADE_OUT) {
				// ACT_FADE_OUT closes the opening from full screen to nothing over 10 frames, and
				// then showBoard turns false, so the board is filled black. ACT_FADE_IN turns the
				// board back on at its start and opens the opening.
				drawCurtain(g, 10 - commandQueue[0][3]);
			} else if (commandQueue[0][0] == ACT_FADE_IN) {
				drawCurtain(g, commandQueue[0][3]);
			}
		}
		

		if (handVisible) {
			// draw hand
			game.screen.scene.drawRows(g, 5, 0, origin[0], origin[1]);
			for (int i = 0; i < 3; i++) {
				// Each truck row draws frame i + 1 when available, otherwise i + 4.
				if (game.trucks[i].available) {
					game.screen.scene.drawRows(g, 5, i + 1, origin[0], origin[1]);
				} else {
					game.screen.scene.drawRows(g, 5, i + 4, origin[0], origin[1]);
				}
			}

			
			if (game.flags[0] == 1) {
				game.screen.scene.drawRows(g, 5, 7, origin[0], origin[1]);
			}
			
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// The deck count uses the font chosen by stage value 12.
			GameScreen.fonts[GameScreen.stageValue(12)].drawText(g, Integer.toString(game.deck.count), origin[0] + GameScreen.stageValue(15), origin[1] + GameScreen.stageValue(16), Graphics.HCENTER);

			for (int c = 0; c < 3; c++) {
				drawHandCards(g, c, 0);
			}

			// decodeIcon gives base frame and overlay; an overlay of -1 draws nothing extra.
			if (drawnTile != -1) {
				int[] icon = decodeIcon(drawnTile);

				game.screen.scene.drawRows(g, 9, icon[0], handPos[0], handPos[1]);
				if (icon[1] != -1)
					game.screen.scene.drawRows(g, 9, icon[1] + 13, handPos[0], handPos[1]);
			}
			
			if (canDraw) {
				game.screen.scene.drawRows(g, 8, 1, handPos[0], handPos[1]);
			}
			
			// The hand cursor is hidden while the unit is a CPU player, while a hint is showing,
			// and during ACT_HINT_OUT.
			if (game.units[game.currentUnit].cpu || game.hintIndex() >= 0 || (queueSize > 0 && commandQueue[0][0] == ACT_HINT_OUT)) {

			} else {
				game.screen.scene.drawRows(g, 15, cursorFrame, cursorScreenPos[0], cursorScreenPos[1]);
				// hand cursor
			}
				
		}
		

		if (takenTruck != -1) {
			game.screen.scene.drawRows(g, 20, 0, columnX[0] - GameScreen.stageValue(22), rowY[2] - GameScreen.stageValue(23));
			// stageValue(20) is the row pitch, so this offset moves row takenTruck down to row 2:
			// row 0 shifts two pitches and row 2 does not shift.
			drawCardStack(g, takenTruck, GameScreen.stageValue(20) * (2 - takenTruck));
		}


		if (game.infoOpen == false && queueSize != 0) {
			int[] position;
			
			// ===========================
			// update animation
			// ===========================
			if (commandQueue[0][0] == ACT_TAKE_TRUCK) {
				// [6] runs up to [3] while the panel moves between y [4] and [5]; subtracting [4]
				// turns the panel's y into an offset from the row's own y, since drawHandCards
				// adds rowY of the row.
				position = game.screen.scene.interpolate(0, commandQueue[0][5], 0, commandQueue[0][4], commandQueue[0][3], commandQueue[0][6]);
				game.screen.scene.drawRows(g, 20, 0, columnX[0] - GameScreen.stageValue(22), position[1]);
				drawHandCards(g, commandQueue[0][2], position[1] - commandQueue[0][4]);
			} else if (commandQueue[0][0] == ACT_DRAW_TILE) {
				game.screen.scene.drawRows(g, 19, commandQueue[0][3], handPos[0], handPos[1]);
			} else if (commandQueue[0][0] == ACT_TILE_TO_TRUCK) {
				// Card [6] moves between the hand cell at column x [3] and row y [2] and a point
				// offset by stage value 27 from handPos, at [5] out of [7] frames.
				position = game.screen.scene.interpolate(commandQueue[0][3], commandQueue[0][2], handPos[0] + GameScreen.stageValue(27), handPos[1] + GameScreen.stageValue(27), commandQueue[0][7], commandQueue[0][5]);
				drawSprite(g, commandQueue[0][6], position[0], position[1]);
			} else if (commandQueue[0][0] == ACT_PLACE_EFFECT) {
				game.screen.scene.drawRows(g, 22, commandQueue[0][5], mapx + commandQueue[0][2], mapy + commandQueue[0][3]);
			} else if (commandQueue[0][0] == ACT_SHOW_LABEL) {
				
				drawLabel(g, commandQueue[0][2], mapx, mapy);
				
			} else if (commandQueue[0][0] == ACT_MESSAGE) {
				// Lines are measured once per message, since enqueue resets textLines to -1; the
				// measuring draw is aimed at the bottom-right corner with anchor 0.
				if (this.textLines < 0) { 
					textLines = game.screen.scene.drawWrappedText(g, GameScreen.texts[commandQueue[0][5]], 1, GameScreen.screenWidth, GameScreen.screenHeight, 0, GameScreen.stageValue(50) - 10, GameScreen.stageValue(53));
				}
				
				// Centres textLines lines and their gaps vertically. The frame index is lines - 1
				// with lines capped at 3, so frames 0..2 are used.
				int y = (GameScreen.screenHeight - textLines * GameScreen.stageValue(52) - (textLines - 1) * GameScreen.stageValue(53)) >> 1;
				final int minLines = 3;
				int lines = textLines;
				if (lines > minLines)
					lines = minLines;
				
				game.screen.scene.drawRows(g, 40, lines - 1, (GameScreen.screenWidth - GameScreen.stageValue(50)) >> 1, (GameScreen.screenHeight - GameScreen.stageValue(51)) >> 1);
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				
				game.screen.scene.drawWrappedText(g, GameScreen.texts[commandQueue[0][5]], 1, GameScreen.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER, GameScreen.stageValue(50) - 10, GameScreen.stageValue(53));
			} else if (commandQueue[0][0] == ACT_NODE_TEXT) {
				if (commandQueue[0][3] % 2 == 0) {
					drawTextAt(g, commandQueue[0][5], commandQueue[0][6] + GameScreen.stageValue(35) + mapx, commandQueue[0][7] + GameScreen.stageValue(36) + mapy);
				}
			} else if (commandQueue[0][0] == ACT_EXCHANGE) {
				// These board animations use the scene's camX and camY here instead of mapx and
				// mapy.
				drawChain(g, commandQueue[0], game.screen.scene.camX, game.screen.scene.camY);
			} else if (commandQueue[0][0] == ACT_YOUNG) {
				drawStep(g, commandQueue[0], game.screen.scene.camX, game.screen.scene.camY);
			} else if (commandQueue[0][0] == ACT_TILE_TO_NODE) {
				// Interpolates between node [8] in screen terms, with stage value 7 added to its
				// y, and column x [4] at row 2's y, at [6] out of [7] frames.
				position = game.screen.scene.interpolate(nodePositions[commandQueue[0][8]][0] - game.screen.scene.camX, nodePositions[commandQueue[0][8]][1] - game.screen.scene.camY + GameScreen.stageValue(7), commandQueue[0][4], rowY[2], commandQueue[0][7], commandQueue[0][6]);
				drawSprite(g, commandQueue[0][3], position[0], position[1]);
			}
		}
		

		// unit panel
		game.screen.scene.drawRows(g, 0, game.currentUnit, 0, 0);
		int adjust = 0;
		if (GameScreen.screenHeight == 348) {
			adjust = 28;
		}
		
		// The bottom bar uses frame 1 while game.barHighlighted is set.
		if (game.barHighlighted){
			game.screen.scene.drawRows(g, 1, 1, 0, GameScreen.screenHeight - GameScreen.stageValue(6) - adjust);
		} else {
			game.screen.scene.drawRows(g, 1, 0, 0, GameScreen.screenHeight - GameScreen.stageValue(6) - adjust);
		}


		
	
		drawUnitPanel(g, game.currentUnit);
		
		// ===========================
		// frame draw
		// ===========================
		if (showTitle) {
			// Title and note share the same centred frame; the title text is texts[23], or
			// texts[62] when game.lastRoundTitle is set.
			int y = (GameScreen.screenHeight - GameScreen.stageValue(70)) >> 1;
			game.screen.scene.drawRows(g, 32, 0, (GameScreen.screenWidth - GameScreen.stageValue(69)) >> 1, y);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			String str = GameScreen.texts[23];
			if (game.lastRoundTitle)
				str = GameScreen.texts[62];
			GameScreen.fonts[GameScreen.stageValue(72)].drawText(g, str, (GameScreen.screenWidth) >> 1, y + GameScreen.stageValue(71), Graphics.HCENTER);
		} else if (showNote && commandQueue[0][2] < 20) {
			// showNote is set only while ACT_SHOW_NOTE is at the head, so the [2] tested above is
			// that entry's countdown.
			int y = (GameScreen.screenHeight - GameScreen.stageValue(70)) >> 1;
			game.screen.scene.drawRows(g, 32, 0, (GameScreen.screenWidth - GameScreen.stageValue(69)) >> 1, y);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.fonts[GameScreen.stageValue(72)].drawText(g, GameScreen.texts[33], (GameScreen.screenWidth) >> 1, y + GameScreen.stageValue(71), Graphics.HCENTER);
		}
	

		// The barn list is drawn instead of the buy list when both are flagged.
		if (showBarnList) {
			drawBarnList(g);
		} else if (showBuyList) {
			drawBuyList(g);
		}
			
		
		// effect
		if (pickedTile != -1) {
			
			// pickedTile shows stage value 30 in from the bottom-right corner, where ACT_BONUS
			// ends its flight.
			drawGlyph(g, pickedTile, GameScreen.screenWidth - GameScreen.stageValue(30), GameScreen.screenHeight - GameScreen.stageValue(30));
			
		}



		if (queueSize != 0) {
			int[] position2;
			int anim;
			if (commandQueue[0][0] == ACT_COIN_TO_PURSE) {
			
				// Coins move between (10, 10) and the hand column at height screenHeight - 50 over
				// [6] frames; [7] keeps the sprite frame returned by drawRows.
				position2 = game.screen.scene.interpolate(10, 10, commandQueue[0][3], commandQueue[0][8], commandQueue[0][6], commandQueue[0][5]);
				commandQueue[0][7] = game.screen.scene.drawRows(g, 21, commandQueue[0][7], position2[0], position2[1]);
			} else if (commandQueue[0][0] == ACT_BONUS_COINS) {
				// Bonus coins start from a label in board coordinates, so the camera offset is
				// added; a bonus of 2 uses sprite group 27 in place of 21.
				position2 = game.screen.scene.interpolate(10, 10, commandQueue[0][3] + mapx, commandQueue[0][8] + mapy, commandQueue[0][6], commandQueue[0][5]);
				anim = 21;
				if (commandQueue[0][9] == 2)
					anim = 27;
				commandQueue[0][7] = game.screen.scene.drawRows(g, anim, commandQueue[0][7], position2[0], position2[1]);
			} else if (commandQueue[0][0] == ACT_BONUS) {
				position2 = game.screen.scene.interpolate(commandQueue[0][8], commandQueue[0][9], commandQueue[0][6], commandQueue[0][7], commandQueue[0][4], commandQueue[0][5]);
				drawSmallIcon(g, commandQueue[0][3], position2[0], position2[1]);
			} else if (commandQueue[0][0] == ACT_EXPAND) {
				// The first 9 counter values play sprite group 23 at the top-left; from 9 on, the
				// board overlay drawn earlier takes over.
				if (commandQueue[0][3] < 9) {
					game.screen.scene.drawRows(g, 23, commandQueue[0][3], 10, 10);
				}
			} else if (commandQueue[0][0] == ACT_TAKE_FROM_BARN) {
				game.screen.scene.drawRows(g, 30, commandQueue[0][3], 10, 10);
				
			} else if (commandQueue[0][0] == ACT_BUY) {
				game.screen.scene.drawRows(g, 30, commandQueue[0][3], 10, 10);
			} else if (commandQueue[0][0] == ACT_DISCARD) {
				game.screen.scene.drawRows(g, 30, commandQueue[0][3], 10, 10);
			} else if (commandQueue[0][0] == ACT_PAY) {	
				game.screen.scene.drawRows(g, 30, commandQueue[0][3], 10, 10);
			} else if (commandQueue[0][0] == ACT_HINT_OUT) {
				// ACT_HINT_OUT counts [2] down from 10, so -[2] slides the hint panel out to the
				// left. ACT_HINT_IN passes [2] as is and slides the panel in.
				drawHintPanel(g, -commandQueue[0][2], mapx, mapy);
			}
		}

		// The hint panel is drawn only while a hint is active: sliding in during ACT_HINT_IN,
		// fully shown when the queue is empty, and not at all while other commands run.
		if (game.hintIndex() >= 0) {
			if (queueSize != 0) {
				if (commandQueue[0][0] == ACT_HINT_IN)
					drawHintPanel(g, commandQueue[0][2], mapx, mapy);
			} else {
				drawHintPanel(g, 0, mapx, mapy);
			}
		}

		
		// The info panel is drawn in place of the menu panel, and both come last, over everything
		// else.
		if (game.infoOpen) {
			drawInfoPanel(g);
		} else if (showMenuPanel) {
			drawMenuPanel(g);
		}
	}


	private void drawBarnList(Graphics g) {
		int width = GameScreen.stageValue(64);
		int x = (GameScreen.screenWidth - width) >> 1;
		int y = (GameScreen.screenHeight - GameScreen.stageValue(65)) >> 1;
		game.screen.scene.drawRows(g, 31, 0, x, y);
		// main frame

		int[] ids = game.barnTiles;
		int len = ids.length;
		// Shows five icons centred on listIndex (listIndex - 2 to + 2) and skips positions outside
		// the list.
		for (int i = 0; i < 5; i++) {
			int index = game.listIndex - 2 + i;
			if (index < 0 || index >= len)
				continue;

			drawSmallIcon(g, ids[index], x + GameScreen.stageValue(68) * i + GameScreen.stageValue(66), y + GameScreen.stageValue(67));
		}
		// Frames 1 to 3 of group 31 are drawn over the icons.
		game.screen.scene.drawRows(g, 31, 1, x, y);
		game.screen.scene.drawRows(g, 31, 2, x, y);
		game.screen.scene.drawRows(g, 31, 3, x, y);
	}
	
	private void drawBuyList(Graphics g) {
		int width = GameScreen.stageValue(64);
		int x = (GameScreen.screenWidth - width) >> 1;
		int y = (GameScreen.screenHeight - GameScreen.stageValue(65)) >> 1;
		game.screen.scene.drawRows(g, 31, 0, x, y);
		// main frame

		int[][] buyOffers = game.buyOffers;
		int len = buyOffers.length;
		
		// Same five-icon window as drawBarnList, using each offer's [0] as the item.
		for (int i = 0; i < 5; i++) {
			int index = game.listIndex - 2 + i;
			if (index < 0 || index >= len)
				continue;

			drawSmallIcon(g, buyOffers[index][0], x + GameScreen.stageValue(68) * i + GameScreen.stageValue(66), y + GameScreen.stageValue(67));
		}
		game.screen.scene.drawRows(g, 31, 1, x, y);
		game.screen.scene.drawRows(g, 31, 2, x, y);
		game.screen.scene.drawRows(g, 31, 3, x, y);
	}
	
	
	
	
	
	
	/* draw text 22 at a label position
	 * 
	 * parameter
	 * index : label position index
	 * ox, oy : x, y offset
	 */
	private void drawLabel(Graphics g, int index, int ox, int oy) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// Text 22 is centred on the label position shifted by the camera offset.
		GameScreen.fonts[0].drawText(g, GameScreen.texts[22], labelPositions[index][0] + ox, labelPositions[index][1] + oy, Graphics.HCENTER | Graphics.VCENTER);
	}
	/* draw a text
	 * 
	 * parameter
	 * text : text index
	 * ox, oy : x, y position
	 */
	private void drawTextAt(Graphics g, int text, int ox, int oy) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.fonts[0].drawText(g, GameScreen.texts[text], ox, oy, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	
	
	
	/* sum item counts per icon for a unit
	 * 
	 * parameter
	 * which : unit index
	 * returns null when there are no items
	 */
	private int[][] collectUnitCounts(int which) {
		// Totals are built in a scratch array sized for the case of no duplicates, then only the
		// used rows are copied out.
		int size = game.units[which].itemCount;
		if (size == 0)
			return null;
		
		int[][] items = game.units[which].items;

		
		int[][] temp = new int[size][2];
		
		int count = 0;
		for (int i = 0; i < size; i++) {
			int id = items[i][0];
			
			
			// Ids of 60 and above lose 60, so a variant and its base id share one total: items (3,
			// 2), (63, 1), (5, 4) give (3, 3), (5, 4).
			if (id >= 60) {
				id = id - 60;
			}
	
			// found stays true only when no earlier total has this id, and then a new row is
			// appended.
			boolean found = true;
			for (int s = 0; s < count; s++) {
				if (temp[s][0] == id) {
					temp[s][1] += items[i][1];
					found = false;
					break;
				}
			}
			if (found) { // add new element
				temp[count][0] = id;
				temp[count][1] = items[i][1];
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		
		int[][] newItems = new int[count][2];
		for (int i = 0; i < count; i++) {
			newItems[i][0] = temp[i][0];
			newItems[i][1] = temp[i][1];
		}
		return newItems;
	}
	
	
	private void drawUnitGrid(Graphics g, int sofs) {
		int[][] items = collectUnitCounts(game.currentUnit);
		if (items == null)
			return;
		int count = items.length;
		int item = 0;
		// Columns fill bottom-up, five items each, starting stage value 55 above the bottom edge;
		// three columns hold at most 15 items and the rest are not drawn.
		int x = GameScreen.stageValue(54);
		for (int col = 0; col < 3; col++) {
			int y = GameScreen.screenHeight - GameScreen.stageValue(55);
			for (int row = 0; row < 5; row++) {
				if (item >= count)
					return;
					
				drawSmallIcon(g, items[item][0], x, y);
				
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			
				GameScreen.fonts[2].drawText(g, Integer.toString(items[item][1]), x + GameScreen.stageValue(58), y + GameScreen.stageValue(59), Graphics.RIGHT);
					
				item++;
				y -= GameScreen.stageValue(57);
			}
			x += GameScreen.stageValue(56);
		}
	}
	

	private void drawMarker(Graphics g, int tile, int index, int ox, int oy) {
		int[] icon = decodeIcon(tile);
		// Variant tiles 60 to 79 use frames shifted by 15: tile 63 decodes to (3, -1, 1) and draws
		// frame 18; tile 25 decodes to (5, 1, 0) and draws frame 5 plus overlay frame 14.
		game.screen.scene.drawRows(g, 11, icon[0] + icon[2] * 15, nodePositions[index][0] + ox, nodePositions[index][1] + oy);
		if (icon[1] != -1)
			game.screen.scene.drawRows(g, 11, icon[1] + 13, nodePositions[index][0] + ox, nodePositions[index][1] + oy);

	}
	private void drawCard(Graphics g, int card, int x, int y) {
		int[] icon = decodeIcon(card);
		// Unlike drawMarker, the variant part is ignored here, so tiles 3 and 63 draw alike.
		game.screen.scene.drawRows(g, 11, icon[0], x, y);
		if (icon[1] != -1)
			game.screen.scene.drawRows(g, 11, icon[1] + 13, x, y);
	}
	
	private void drawSprite(Graphics g, int card, int x, int y) {
		int[] icon = decodeIcon(card);
		game.screen.scene.drawRows(g, 7, icon[0], x, y);
		if (icon[1] != -1) {
			game.screen.scene.drawRows(g, 7, icon[1] + 13, x, y);
		}
		// single icon 
		
	}
	
	private void drawFirstSprite(Graphics g, int card, int x, int y) {
		int[] icon = decodeIcon(card);
		// An animated backing from group 35, or group 36 for card 8, is drawn first, then the card
		// from group 34.
		anim3 = game.screen.scene.drawRows(g, 35 + ((card == 8) ? 1 : 0), anim3, x, y);
		
		game.screen.scene.drawRows(g, 34, icon[0], x, y);
		if (icon[1] != -1) {
			game.screen.scene.drawRows(g, 34, icon[1] + 13, x, y);
		}
	}
	private void drawSmallIcon(Graphics g, int card, int x, int y) {
		int[] icon = decodeIcon(card);
		game.screen.scene.drawRows(g, 26, icon[0], x, y);
		if (icon[1] != -1) {
			game.screen.scene.drawRows(g, 26, icon[1] + 13, x, y);
		}
	}
	private void drawGlyph(Graphics g, int card, int x, int y) {
		int[] icon = decodeIcon(card);
		anim3 = game.screen.scene.drawRows(g, 33, anim3, x, y);
		// Layout mode 2 shifts the card one pixel right and down over its backing.
		if (GameScreen.layoutMode == 2) {
			game.screen.scene.drawRows(g, 34, icon[0], x + 1, y + 1);
			if (icon[1] != -1) {
				game.screen.scene.drawRows(g, 34, icon[1] + 13, x + 1, y + 1);
			}
		} else {
			game.screen.scene.drawRows(g, 34, icon[0], x, y);
			if (icon[1] != -1) {
				game.screen.scene.drawRows(g, 34, icon[1] + 13, x, y);
			}
		}
	}
	
	private void drawHandCards(Graphics g, int which, int offset) {
		// getAllowed(0) is read for three columns; an entry of -1 leaves that column empty.
		int[] items = game.trucks[which].getAllowed(0);
		for (int j = 0; j < 3; j++) {
			if (items[j] != -1) {
				drawSprite(g, items[j], columnX[j], rowY[which] + offset);
			}
		}
	}
	private void drawCardStack(Graphics g, int which, int offset) {
		int[] items = game.trucks[which].getAllowed(0);
		boolean flag = false;
		for (int r = 0; r < 3; r++) {
			if (items[r] != -1) {
				// Only the first non-empty card of the row gets the animated backing.
				if (!flag) {
					// first card
					drawFirstSprite(g, items[r], columnX[r], rowY[which] + offset);
					flag = true;
				} else {
					drawSprite(g, items[r], columnX[r], rowY[which] + offset);
				}
			}
		}
	}
	
	private void drawHighlight(Graphics g, int i, int x, int y, boolean selected) {
		// Node 25 uses its own sprites at an extra offset from stage values 2 and 3; other nodes
		// animate group 24 only when selected and show its frame 0 otherwise.
		if (i == 25) {
			if (selected) {
				anim0 = game.screen.scene.drawRows(g, 29, anim0, nodePositions[i][0] + x + GameScreen.stageValue(2), nodePositions[i][1] + y + GameScreen.stageValue(3));
			} else {
				anim2 = game.screen.scene.drawRows(g, 28, anim2, nodePositions[i][0] + x + GameScreen.stageValue(2), nodePositions[i][1] + y + GameScreen.stageValue(3));
			}
			
		} else {
			if (selected) {
				anim1 = game.screen.scene.drawRows(g, 24, anim1, nodePositions[i][0] + x, nodePositions[i][1] + y);
			} else {
				game.screen.scene.drawRows(g, 24, 0, nodePositions[i][0] + x, nodePositions[i][1] + y);
			}
			
		}
	}

	
	private void drawCurtain(Graphics g, int frame) {
		// black border around a centered opening of frame/10 screen size
		int w = GameScreen.screenWidth * frame / 10;
		// Frame 0 covers the whole screen and 10 leaves it open. For 240 x 320 at frame 5 the
		// opening is 120 x 160 at (60, 80), and four rectangles fill above, below, left and right
		// of it.
		int h = GameScreen.screenHeight * frame / 10;
		int x = (GameScreen.screenWidth - w) >> 1;
		int y = (GameScreen.screenHeight - h) >> 1;
		

		
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// reset clipping

		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, y);
		g.fillRect(0, y + h, GameScreen.screenWidth, y);
		
		g.fillRect(0, y, x, h);
		g.fillRect(x + w, y, x, h);
	}
	
	//
	// ====================================
	// algorithm part
	// ====================================
	//
	private int angleIndex(int value) {
		// The table runs from 100 down to -100 without rising; this returns the first i below 179
		// with table[i] >= value >= table[i + 1], or 0 if none. An exact match returns the index
		// before it: 50 gives 59, since table[60] is 50.
		for (int i = 0; i < 179; i++) {
			if (cosineTable[i] >= value && cosineTable[i + 1] <= value) {
				return i;
			}
		}
		return 0;
	}

	/* recover angle value
	 * 
	 * parameter
	 * x1, y1 : x, y point 1
	 * x2, y2 : x, y point 2
	 */
	private int angleOf(int x1, int y1, int x2, int y2) {
		// get [0, 360] angle
		int ty = 0;
		int tx = -100;
		
		x2 -= x1;
		y2 -= y1;


		// Scaled cosine against the fixed vector (-100, 0): the expression reduces to -100 * dx /
		// length, so a point to the left gives 100 and one to the right -100. The points must
		// differ, since a zero vector makes the divisor 0.
		int cosValue = angleIndex((tx * x2 + ty * y2) * 100 / (integerSqrt(tx * tx + ty * ty) * integerSqrt(x2 * x2 + y2 * y2)));
		// tx * y2 + ty * x2 is -100 * dy, so a point below, with dy > 0, maps to 360 minus the
		// index. Left gives 0, up 89, right 178 and down 360 - 89 = 271.
		if (tx * y2 + ty * x2 < 0)
			cosValue = 360 - cosValue;
		return cosValue;
	}
	/* find the nearest point in a direction
	 * 
	 * parameter
	 * from : current point index
	 * dir : direction (0..3)
	 * points : point coordinates
	 * path : allowed directions
	 */

	public int findNeighbor(int from, int dir, int[][] points, int[] path) {
		int count = 0;
		// Room for 30 candidates; null entries in points are skipped.
		int[][] candidates = new int[30][3];
		int x = from;
		int bestDist = 10000;
		int bestPoint = 0;

		// from comes back unchanged for a direction outside 0 to 3, when path[dir] is not 1, or
		// when no point lies in that direction.
		if (dir < 0 || dir > 3)
			return from;
		for (int j = 0; j < points.length; j++) {
			if (points[j] == null)
				continue;

			boolean found = false;
			int dx = points[from][0] - points[j][0];
			int dy = points[from][1] - points[j][1];
			int ang = 0;
			// With screen y growing downward and the angles from angleOf, dir 0 takes (135, 225]
			// around 178 to the right, dir 1 takes below 45 or from 315 around 0 to the left, dir
			// 2 takes [45, 135] around 89 upward, and dir 3 takes (225, 315) around 271 downward.
			if (dir >= 0 && dir <= 3 && path[dir] == 1) {
				if (from != j)
					ang = angleOf(points[from][0], points[from][1], points[j][0], points[j][1]);
				if (dir == 0 && ang > (135) && ang <= (225))
					found = true;
				if (dir == 1 && ((ang < (45) && ang >= 0) || ang >= (315)))
					found = true;
				if (dir == 2 && (ang >= (45) && ang <= (135)))
					found = true;
				if (dir == 3 && ang > (225) && ang < (315))
					found = true;

			}
			if (j != x && found) {
				candidates[count][0] = j;
				candidates[count][1] = integerSqrt(dx * dx + dy * dy);
				candidates[count][2] = ang;
				count++;
			}
		}
		if (count == 0)
			return x;
			

		// The nearest point by integer distance wins; on equal distance the earlier index stays,
		// since the test is strictly less than.
		for (int i = 0; i < count; i++) {
			// find nearest point
			if (candidates[i][1] < bestDist) {
				bestDist = candidates[i][1];
				bestPoint = candidates[i][0];
			}
		}
		x = bestPoint;

		return x;
	}

	private int integerSqrt(int value) {
		int bound = value;
		int n = value;

		if (value <= 0)
			return 0;

		for (;;) {
			// Newton steps on n until they stop shrinking, giving the floor of the root; for 10, n
			// takes 5, 3, 3 and 3 is returned.
			n = (value / n + n) >> 1;
			if (bound <= n)
				return bound;
			bound = n;
		}
	}

	/**
	 * Each entry is a new int[10] with [0] the type and [1] the started flag at 0. Types without a
	 * branch here leave [2..9] at 0. The queue has 50 slots, and ACT_SHOW_LABEL uses two of them.
	 */
	public void enqueue(int[] data) {
		

		int[] entry = new int[10];
		entry[0] = data[0];
		entry[1] = 0;
		
		// Board moves turn the node index into board coordinates now and keep the index in [4] for
		// selectedSlot.
		if (data[0] == ACT_STEP_MOVE || data[0] == ACT_SET_POSITION) {
			// board node target
			entry[2] = nodePositions[data[1]][0];
			entry[3] = nodePositions[data[1]][1];
			entry[4] = data[1];
		} else if (data[0] == ACT_MOVE_CURSOR || data[0] == ACT_SET_CURSOR) {
			// hand slot target
			selectedIndex = data[1];
			// selectedIndex changes at enqueue time, before the cursor has moved.
			entry[2] = slotPositions[selectedIndex][0] + origin[0];
			entry[3] = slotPositions[selectedIndex][1] + origin[1];
		} else if (data[0] == ACT_MOVE_MENU_CURSOR) {
			// menu cursor target
			menuSelect = data[1];
			entry[2] = menuOrigin[0] + menuOffsets[menuSelect][0];
			entry[3] = menuOrigin[1] + menuOffsets[menuSelect][1];
		} else if (data[0] == ACT_SET_CURSOR_FRAME ||
				data[0] == ACT_SHOW_DRAW_MARK ||
				data[0] == ACT_SHOW_PANEL ||
				data[0] == ACT_SHOW_NODES ||
				data[0] == ACT_DELAY ||
				data[0] == ACT_TURN_END ||
				data[0] == ACT_NEW_ROUND ||
				data[0] == ACT_PLACED ||
				data[0] == ACT_OPEN_MENU ||
				data[0] == ACT_CLOSE_MENU ||
				data[0] == ACT_HIDE_PANELS ||
				data[0] == ACT_SHOW_TITLE ||
				data[0] == ACT_BARN_LIST ||
				data[0] == ACT_BUY_LIST ||
				data[0] == ACT_PLACE_PICK ||
				data[0] == ACT_SHOW_NOTE) {

			// These types keep their single argument in [2]; ACT_DELAY reads it as a frame count,
			// the show and hide types as a flag.
			entry[2] = data[1];
			
		} else if (data[0] == ACT_SHOW_LABEL) {
			// move the board cursor to the label first
			int[] step = new int[5];
			step[0] = ACT_STEP_MOVE;
			step[1] = 0;
			step[2] = labelPositions[data[1]][0];
			step[3] = labelPositions[data[1]][1];
			step[4] = data[1];
			// The cursor move is queued directly ahead of the label entry appended below, so the
			// two run back to back.
			commandQueue[queueSize] = step;
			queueSize++;
			entry[2] = data[1];
			entry[3] = 0;
			game.playSound((byte) 6);
		} else if (data[0] == ACT_TAKE_TRUCK) {
			// entry[2] is the hand row. The move takes 10 frames from row 0, 5 from row 1 and 1 from
			// row 2. [4] is that row's panel y and [5] is row 2's, and paint animates between
			// them.
			entry[2] = data[1];
			entry[3] = 1; // duration
			if (entry[2] == 0)
				entry[3] = 10;
			if (entry[2] == 1)
				entry[3] = 5;
			entry[4] = rowY[entry[2]] - GameScreen.stageValue(23);
			entry[5] = rowY[2] - GameScreen.stageValue(23);
			entry[6] = 0; // state count
		} else if (data[0] == ACT_DRAW_TILE) {
			entry[2] = 4;
			entry[3] = 0; // state count
			entry[4] = data[1];
		} else if (data[0] == ACT_EXCHANGE) {
			// The caller's array is queued as it is, with its own length; runQueue needs its [1]
			// at 0 to start it, [2] at 0 for prepareMove to run, and [3] as the frame count.
			entry = data;
		} else if (data[0] == ACT_YOUNG) {
			entry[2] = 0; // state count
			entry[3] = 20; // maximum value
			entry[4] = data[1];
			entry[5] = data[2];
			entry[6] = data[3];
		} else if (data[0] == ACT_TILE_TO_TRUCK) {
			entry[2] = rowY[data[2]];
			entry[3] = columnX[data[3]];
			// Duration grows with the row: row 0 gives 6 frames, row 1 gives 9, row 2 gives 12;
			// [7] keeps the total for interpolation while [4] counts down.
			entry[4] = (data[2] + 1) * 3 + 3;
			entry[5] = 0; // state count
			entry[6] = data[1];
			entry[7] = entry[4];
			entry[8] = data[2];
			entry[9] = data[3];
		} else if (data[0] == ACT_BONUS) {
			entry[3] = data[1];
			
			// Over 10 frames the icon flies from screen centre to the corner stageValue(30) in
			// from the bottom-right, where drawGlyph then shows it as pickedTile.
			entry[4] = 10;
			entry[5] = 0; // state count
			entry[6] = GameScreen.screenWidth >> 1;
			entry[7] = GameScreen.screenHeight >> 1;
			entry[8] = GameScreen.screenWidth - GameScreen.stageValue(30);
			entry[9] = GameScreen.screenHeight - GameScreen.stageValue(30);
		} else if (data[0] == ACT_PLACE_EFFECT) {
			entry[2] = nodePositions[data[1]][0];
			entry[3] = nodePositions[data[1]][1];
			entry[4] = 7;
			entry[5] = 0; // state count
		} else if (data[0] == ACT_TILE_TO_NODE) {
			// data[1] is the card, data[2] the hand column it starts from and data[3] the target
			// node.
			entry[3] = data[1];
			entry[4] = columnX[data[2]];
			entry[5] = 10;
			entry[6] = 0; // state count
			entry[7] = 10;
			entry[8] = data[3];
		} else if (data[0] == ACT_COIN_TO_PURSE) {
			entry[3] = columnX[data[1]];
			
			entry[4] = 10;
			entry[5] = 0; // state count
			entry[6] = 10;
			entry[7] = 0;
			
			// Coins start from the given hand column at screenHeight - 50 and are reported at the
			// end with an amount of 1 in [9].
			entry[8] = GameScreen.screenHeight - 50;
			

			entry[9] = 1;
			game.playSound((byte) 4);

		} else if (data[0] == ACT_PLACE_TILE) {
			entry[2] = data[1];
			entry[3] = data[2];
		} else if (data[0] == ACT_BONUS_COINS) {
			entry[0] = ACT_BONUS_COINS;
			entry[3] = labelPositions[data[1]][0];
			
			entry[4] = 10;
			entry[5] = 0; // state count
			entry[6] = 10;
			entry[7] = 0;
			
			
			entry[8] = labelPositions[data[1]][1];
			
			// The bonus comes from GameState.rowBonusCoins for the label index and is passed on in
			// ACT_COIN_TO_PURSE when the flight ends.
			entry[9] = GameState.rowBonusCoins[data[1]];
			game.playSound((byte) 4);
		} else if (data[0] == ACT_EXPAND) {
			entry[2] = 21; // duration
			entry[3] = 0; // state count
			entry[4] = 21; // maximum value
		} else if (data[0] == ACT_TAKE_FROM_BARN) {
			// Taking from the barn, buying, discarding and paying all run 9 frames of sprite group
			// 30 at (10, 10); [5] carries the item or amount where one is given.
			entry[2] = 9;
			entry[3] = 0; 
			entry[4] = 9;
			entry[5] = data[1];
		} else if (data[0] == ACT_BUY) {
			entry[2] = 9;
			entry[3] = 0; 
			entry[4] = 9;
			entry[5] = data[1];
		} else if (data[0] == ACT_DISCARD) {
			entry[2] = 9;
			entry[3] = 0; // state count
			entry[4] = 9; // maximum value
		} else if (data[0] == ACT_FADE_OUT) {
			entry[2] = 10;
			entry[3] = 0; // state count
			entry[4] = 10; // maximum value
		} else if (data[0] == ACT_FADE_IN) {
			entry[2] = 10;
			entry[3] = 0; // state count
			entry[4] = 10; // maximum value
		} else if (data[0] == ACT_PAY) {
			entry[2] = 9;
			entry[3] = 0; // state count
			entry[4] = 9; // maximum value
			entry[5] = data[1];
		} else if (data[0] == ACT_MESSAGE) {
			entry[2] = data[2];
			entry[3] = 0; // state count
			entry[4] = data[2]; // maximum value
			entry[5] = data[1]; // text index
			
			// Clearing the cached line count makes paint measure this message on its first drawn
			// frame.
			textLines = -1;
		} else if (data[0] == ACT_NODE_TEXT) {
			entry[2] = 9;
			entry[3] = 0; // state count
			entry[4] = 9; // maximum value
			entry[5] = data[1]; // text index
			entry[6] = nodePositions[data[2]][0];
			entry[7] = nodePositions[data[2]][1];
		} else if (data[0] == ACT_POINT_ROW) {
			// Index 3 is dropped and 4 and up shift down by one. Inputs 0, 1, 2, 4, 5 therefore
			// reach nodes 0, 7, 10, 20, 25 through rowNodes; for example 5 becomes 4, which is
			// node 25. The shift is written back into the caller's array.
			if (data[1] == 3) {
				return;
			}
			else if (data[1] >= 4)
				data[1] -= 1;
			
			
			entry[0] = ACT_STEP_MOVE;
			entry[2] = nodePositions[rowNodes[data[1]]][0];
			entry[3] = nodePositions[rowNodes[data[1]]][1];
			entry[4] = rowNodes[data[1]];	
		} else if (data[0] == ACT_HINT_IN) {
			// Both hint slides count down from 10 frames.
			entry[2] = 10; 
		} else if (data[0] == ACT_HINT_OUT) {
			entry[2] = 10;
		}

		// Every type ends up here except ACT_POINT_ROW with index 3, which returned above.
		commandQueue[queueSize] = entry;
		queueSize++;
		
		
	}

	/* drop the head of the queue
	 * 
	 */
	private void dequeue() {
		if (queueSize == 0)
			return;
		// The rest shift down one slot, so the new head is always at index 0 with the started flag
		// it got at enqueue, 0.
		for (int i = 0; i < queueSize - 1; i++) {
			commandQueue[i] = commandQueue[i + 1];
		}
		queueSize--;
	}

	/* split an item id into icon, overlay and variant
	 * 
	 * parameter
	 * tile : item id
	 */
	private int[] decodeIcon(int tile) {
		int pri = -1;
		int sec = -1;
		int ex = 0;
		// Returns {base, overlay, variant}: 60 to 79 is the variant of base tile - 60 with no
		// overlay; 20 to 39 gets overlay 1 and 40 to 59 overlay 0 over base tile - 20 or tile -
		// 40; anything else is its own base with no overlay. Tile 45 gives (5, 0, 0).
		if (tile >= 60 && tile < 80) {
			ex = 1;
			pri = tile - 60;
		} else if (tile >= 20 && tile < 40) {
			pri = tile - 20;
			sec = 1;
		} else if (tile >= 40 && tile < 60) {
			pri = tile - 40;
			sec = 0;
		} else {
			pri = tile;
		}
		return new int[] {pri, sec, ex};
	}

	

}

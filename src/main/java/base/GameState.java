package base;

import base.ui.UiScene;

import javax.microedition.lcdui.Graphics;

/**
 * The game: three zoos (SaveState), three trucks (MoveCursor) and the tile bag. Human players act
 * through actionFor, CPU players through StrategyPlanner; every move is queued on BoardView, which
 * animates it and calls back here when a step has landed.
 */
public class GameState {
    // What the current player is asked for.
    private static final int PHASE_HAND = 0;
    private static final int PHASE_DRAWN = 1;
    private static final int PHASE_PLACE = 2;
    private static final int PHASE_MENU = 3;
    private static final int PHASE_BARN = 4;
    private static final int PHASE_BUY = 5;
    private static final int PHASE_SWAP = 6;
    private static final int PHASE_BUSY = 7;
    // Coins paid by the bonus label of rows 0, 1, 2 and 4 when the row fills up.
    public static int[] rowBonusCoins = {1, 1, 2, 2};
    private static final int[] labelOfRow = {0, 1, 2, -1, 3};
    public static int activeGroup;
    public static int lastPick = -1;

    public GameScreen screen;
    public BoardView board;
    public SaveState[] units = new SaveState[3];
    public MoveCursor[] trucks = new MoveCursor[3];
    public TileBag deck;
    public int currentUnit = 0;
    public int startNode = 17;
    public int[] flags = new int[5];
    public boolean infoOpen;
    public boolean detailMode;
    public int detailUnit;
    public int detailSide;
    public boolean barHighlighted;
    public boolean lastRoundTitle;
    public int[] barnTiles;
    public int listIndex;
    public int[][] buyOffers;
    // Hand slot each hint points at; hint 5 is anchored to node 17 instead.
    public int[] hintSlots = {1, 2, -1, 0, -1, 0};
    // Set when the game is abandoned: it is then neither stored nor counted.
    public boolean finished;
    public SaveState scratchZoo = new SaveState("", false);
    public MoveCursor scratchTruck = new MoveCursor();
    public boolean bagEmpty;
    public int[] strengths = new int[3];
    private StrategyPlanner planner;
    private int[] truckOf = {-1, -1, -1};
    private boolean lastRound;
    private boolean over;
    private int phase = PHASE_BUSY;
    private int drawn = -1;
    private int handSlot = 1;
    private int node;
    private int target;
    private int putTruck;
    private int putPlace;
    private int tradeOwner = -1;
    private int[] swapRows;
    private int swapFirst = -1;
    private int[] young;
    private boolean bred;
    private int hint = -1;
    private byte[] checkpoint;
    private byte[] events = {-56, -56};
    private long played;
    private long timeBase = System.currentTimeMillis();
    private boolean suspended;

    public GameState(GameScreen screen, Object unused, int layoutMode, String[] names, boolean customPlayers) {
        this.screen = screen;
        for (int i = 0; i < 3; i++) {
            // Player 0 is human and the others CPU, unless the custom game screen chose (1 = CPU).
            units[i] = new SaveState(names[i], customPlayers ? GameScreen.playerTypes[i] == 1 : i > 0);
            trucks[i] = new MoveCursor();
        }
        deck = new TileBag();
        // Player 0's strength is the planner's default profile 2; the others' grow in finishRound.
        strengths[0] = 4;
        strengths[1] = GameScreen.stars[0];
        strengths[2] = GameScreen.stars[1];
        board = new BoardView(this);
        planner = new StrategyPlanner(this);
        startRound(0);
    }

    public GameState(GameScreen screen, Object unused, int layoutMode, byte[] saved) {
        this.screen = screen;
        DataStream ds = new DataStream(saved);
        for (int i = 0; i < 3; i++) {
            units[i] = new SaveState(ds.readBytes());
            trucks[i] = new MoveCursor();
            for (int k = 0; k < 3; k++) {
                trucks[i].places[k] = ds.readByte();
            }
            trucks[i].available = ds.readBoolean();
            truckOf[i] = ds.readByte();
            strengths[i] = ds.readByte();
        }
        deck = new TileBag();
        deck.count = ds.readByte();
        for (int k = 0; k < deck.count; k++) {
            deck.tiles[k] = ds.readByte();
        }
        currentUnit = ds.readByte();
        lastRound = ds.readBoolean();
        lastRoundTitle = lastRound;
        bagEmpty = ds.readBoolean();
        board = new BoardView(this);
        planner = new StrategyPlanner(this, ds.readBytes());
        beginTurn(currentUnit);
    }

    // The state at the start of a turn, when nothing is under way; the turn replays from here.
    private byte[] serialize() {
        DataStream ds = new DataStream(1024);
        for (int i = 0; i < 3; i++) {
            ds.writeBytes(units[i].serialize());
            for (int k = 0; k < 3; k++) {
                ds.writeByte((byte) trucks[i].places[k]);
            }
            ds.writeBoolean(trucks[i].available);
            ds.writeByte((byte) truckOf[i]);
            ds.writeByte((byte) strengths[i]);
        }
        ds.writeByte((byte) deck.count);
        for (int k = 0; k < deck.count; k++) {
            ds.writeByte((byte) deck.tiles[k]);
        }
        ds.writeByte((byte) currentUnit);
        ds.writeBoolean(lastRound);
        ds.writeBoolean(bagEmpty);
        ds.writeBytes(planner.serialize());
        return ds.toByteArray();
    }

    // ===== flow =====

    // The trucks come back empty; with too few tiles left to fill them all, this is the last round.
    private void startRound(int first) {
        for (int i = 0; i < 3; i++) {
            trucks[i].clear();
            trucks[i].available = true;
            truckOf[i] = -1;
            units[i].finished = false;
        }
        lastRound = deck.count <= 9;
        lastRoundTitle = lastRound;
        beginTurn(first);
        board.enqueue(new int[]{BoardView.ACT_SHOW_TITLE, 30});
    }

    private void beginTurn(int p) {
        currentUnit = p;
        phase = PHASE_HAND;
        drawn = -1;
        tradeOwner = -1;
        flags = getCandidates(1, p);
        board.initCamera(true);
        board.enqueue(new int[]{BoardView.ACT_FADE_IN, 0});
        board.enqueue(new int[]{BoardView.ACT_SHOW_NODES, 0});
        board.enqueue(new int[]{BoardView.ACT_SHOW_PANEL, 1});
        jumpTo(1);
        board.enqueue(new int[]{BoardView.ACT_SHOW_DRAW_MARK, 0});
        if (units[p].cpu) {
            board.enqueue(new int[]{BoardView.ACT_DELAY, 8});
            planner.activate();
        }
        checkpoint = serialize();
    }

    private void endTurn() {
        phase = PHASE_BUSY;
        board.enqueue(new int[]{BoardView.ACT_CLEAR_TRUCK, 0});
        board.enqueue(new int[]{BoardView.ACT_DELAY, 6});
        board.enqueue(new int[]{BoardView.ACT_FADE_OUT, 0});
        board.enqueue(new int[]{BoardView.ACT_TURN_END, 0});
    }

    // The next tile of the taken truck: a coin flies to the purse, anything else waits for a place.
    private void nextPlacement() {
        MoveCursor truck = trucks[truckOf[currentUnit]];
        int tile = truck.getAllowed(3)[0];
        if (tile == -1) {
            endTurn();
        } else if (tile == 12) {
            phase = PHASE_BUSY;
            board.enqueue(new int[]{BoardView.ACT_COIN_TO_PURSE, placeOf(truck)});
            board.enqueue(new int[]{BoardView.ACT_PLACE_TILE, -1, 12});
        } else {
            startPlacing(getCandidates(2, currentUnit));
        }
    }

    private void startPlacing(int[] nodeFlags) {
        phase = PHASE_PLACE;
        flags = nodeFlags;
        int[] moves = flaggedSlots(flags);
        node = moves == null ? 25 : moves[0];
        board.enqueue(new int[]{BoardView.ACT_SHOW_NODES, 1});
        board.enqueue(new int[]{BoardView.ACT_SET_POSITION, node});
    }

    private int placeOf(MoveCursor truck) {
        for (int i = 0; i < 3; i++) {
            if (truck.places[i] != -1) {
                return i;
            }
        }
        return 0;
    }

    // A tile lands on a node: a male and a female in one row give a young, a full row its bonus.
    private void place(int slot, int tile) {
        SaveState unit = units[currentUnit];
        if (slot == 25) {
            unit.addItem(tile);
        } else {
            unit.setSlot(slot, tile);
            unit.lastSlot = slot;
            int row = unit.rowOf(slot);
            if (unit.hasBothGroups(row)) {
                int free = unit.firstFreeIndex(row);
                young = new int[]{unit.extractTileGroup(row), free == -1 ? 25 : free, slot};
                bred = !unit.cpu;
                board.enqueue(new int[]{BoardView.ACT_PLACE_EFFECT, slot});
                board.enqueue(new int[]{BoardView.ACT_YOUNG, slot, young[1], young[0]});
                return;
            }
        }
        placed(slot);
    }

    private void placed(int slot) {
        SaveState unit = units[currentUnit];
        if (slot != 25 && labelOfRow[unit.rowOf(slot)] >= 0 && unit.isRowFull(unit.rowOf(slot))) {
            int label = labelOfRow[unit.rowOf(slot)];
            board.enqueue(new int[]{BoardView.ACT_SHOW_NODES, 0});
            board.enqueue(new int[]{BoardView.ACT_SHOW_LABEL, label});
            board.enqueue(new int[]{BoardView.ACT_BONUS_COINS, label});
        }
        board.enqueue(new int[]{BoardView.ACT_PLACED, 0});
    }

    public void handleCommand(int[] command) {
        SaveState unit = units[currentUnit];
        if (command[0] == BoardView.ACT_COIN_TO_PURSE) {
            unit.coins += command[1];
        } else if (command[0] == BoardView.ACT_PLACE_TILE) {
            trucks[truckOf[currentUnit]].next();
            if (command[2] == 12) {
                board.enqueue(new int[]{BoardView.ACT_PLACED, 0});
            } else {
                place(command[1], command[2]);
            }
        } else if (command[0] == BoardView.ACT_PLACE_PICK) {
            place(command[1], lastPick);
        } else if (command[0] == BoardView.ACT_PLACED) {
            // A placement is complete: the truck's next tile, or the end of the turn.
            if (tileToPlace() != -1) {
                nextPlacement();
            } else {
                endTurn();
            }
        } else if (command[0] == BoardView.ACT_TURN_END) {
            boolean roundOver = units[0].finished && units[1].finished && units[2].finished;
            if (roundOver && lastRound) {
                over = true;
            } else if (roundOver) {
                // The player who took the last truck opens the next round.
                board.enqueue(new int[]{BoardView.ACT_NEW_ROUND, 0});
            } else {
                int p = currentUnit;
                do {
                    p = (p + 1) % 3;
                } while (units[p].finished);
                beginTurn(p);
            }
        } else if (command[0] == BoardView.ACT_NEW_ROUND) {
            startRound(currentUnit);
        }
    }

    public void onYoungPlaced() {
        if (young[1] == 25) {
            units[currentUnit].addItem(young[0]);
        } else {
            units[currentUnit].setSlotValue(young[1], young[0]);
        }
        // The parent's row pays its bonus once full, wherever the young went.
        placed(young[2]);
    }

    public void onCardUsed() {
        trucks[putTruck].places[putPlace] = drawn;
        drawn = -1;
        endTurn();
    }

    public void onMovesApplied() {
        endTurn();
    }

    // Buying from another barn: 2 coins, one of them to the owner, whose barn gives up the tile.
    public void buyTile(int tile) {
        int owner = tradeOwner;
        if (owner == -1) {
            int[][] moves = getBuyOffers();
            for (int i = moves.length - 1; i >= 0; i--) {
                if (moves[i][0] == tile) {
                    owner = moves[i][1];
                }
            }
        }
        units[currentUnit].coins -= 2;
        units[owner].coins++;
        units[owner].removeItemType(tile);
    }

    public void playSound(byte sound) {
        events[0] = sound;
    }

    public byte[] pollEvents() {
        byte[] result = {events[0], events[1]};
        events[0] = -56;
        events[1] = -56;
        return result;
    }

    // ===== what a player may do =====

    public SaveState zooAt(int i) {
        return i == 3 ? scratchZoo : units[i];
    }

    public MoveCursor truckToPlace(int i) {
        return i == 3 ? scratchTruck : trucks[truckOf[i]];
    }

    public MoveCursor truckAt(int t) {
        return trucks[t];
    }

    /**
     * Kind 1: the five hand slots (money, bag, trucks) player p may use now. Kind 2: the 26 nodes
     * where p's current tile may go, the barn (25) always among them.
     */
    public int[] getCandidates(int kind, int p) {
        if (kind == 2) {
            return nodeFlags(zooAt(p), truckToPlace(p).getAllowed(3)[0], true);
        }
        int[] result = new int[5];
        boolean room = false;
        for (int t = 0; t < 3; t++) {
            boolean free = trucks[t].getAllowed(2)[0] >= 0;
            if (trucks[t].available && (drawn != -1 ? free : trucks[t].getAllowed(3)[0] != -1 || bagEmpty)) {
                result[t + 2] = 1;
            }
            room |= trucks[t].available && free;
        }
        if (drawn == -1) {
            int[] money = getMoneyFlags();
            result[0] = money[0] | money[1] | money[2] | money[3] | money[4];
            result[1] = !bagEmpty && room ? 1 : 0;
        }
        return result;
    }

    private int[] nodeFlags(SaveState zoo, int tile, boolean barn) {
        int[] result = new int[26];
        if (tile == -1 || tile == 12) {
            return result;
        }
        for (int row = 0; row < 5; row++) {
            if (row < 4 || zoo.extended) {
                int[] allowed = zoo.getAllowed(row, tile);
                for (int col = 0; col < allowed.length; col++) {
                    result[zoo.indexOfSlot(row, col)] = allowed[col];
                }
            }
        }
        result[25] = barn ? 1 : 0;
        return result;
    }

    // Flagged board slots 0..24, or null.
    public int[] flaggedSlots(int[] nodeFlags) {
        return indicesOf(nodeFlags, 0, 25);
    }

    // Flagged trucks, or null.
    public int[] flaggedTrucks(int[] handFlags) {
        return indicesOf(handFlags, 2, 5);
    }

    private int[] indicesOf(int[] values, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            count += values[i];
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        count = 0;
        for (int i = from; i < to; i++) {
            if (values[i] == 1) {
                result[count++] = i - from;
            }
        }
        return result;
    }

    /**
     * The five money actions for the current player: expand (3 coins), take from the barn (1),
     * exchange (1), buy from another barn (2) and discard from the barn (2).
     */
    public int[] getMoneyFlags() {
        SaveState unit = units[currentUnit];
        int[] result = new int[5];
        result[0] = unit.coins >= 3 && !unit.extended ? 1 : 0;
        result[1] = unit.coins >= 1 && unit.getRemovableIds() != null ? 1 : 0;
        result[2] = unit.coins >= 1 && unit.getExchangeRows() != null ? 1 : 0;
        result[3] = unit.coins >= 2 && getBuyOffers().length > 0 ? 1 : 0;
        result[4] = unit.coins >= 2 && unit.itemCount > 0 ? 1 : 0;
        return result;
    }

    // {tile, owner} for every tile in another barn that fits the current player's zoo.
    public int[][] getBuyOffers() {
        int[][] buffer = new int[60][];
        int count = 0;
        for (int o = 0; o < 3; o++) {
            for (int i = 0; o != currentUnit && i < units[o].itemCount; i++) {
                if (flaggedSlots(nodeFlags(units[currentUnit], units[o].items[i][0], false)) != null) {
                    buffer[count++] = new int[]{units[o].items[i][0], o};
                }
            }
        }
        int[][] result = new int[count][];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    // The current player's next truck tile to place, or -1.
    public int tileToPlace() {
        return truckOf[currentUnit] >= 0 ? trucks[truckOf[currentUnit]].getAllowed(3)[0] : -1;
    }

    // The drawn tile still to be put on a truck, or -1.
    public int drawnTile() {
        return drawn;
    }

    public void jumpTo(int slot) {
        handSlot = slot;
        board.enqueue(new int[]{BoardView.ACT_MOVE_CURSOR, slot});
        board.enqueue(new int[]{BoardView.ACT_SET_CURSOR_FRAME, 1});
    }

    public void selectTarget(int slot) {
        target = slot;
    }

    /**
     * 1 draws a tile, 2 puts it on the truck under the hand cursor, 3 takes that truck, 4 places
     * the current tile at the selected target, 7 expands the zoo and 9 discards from the barn.
     */
    public void setMode(int mode) {
        int truck = handSlot - 2;
        if (mode == 1) {
            drawn = deck.draw();
            bagEmpty = deck.count == 0;
            playSound((byte) 3);
            board.enqueue(new int[]{BoardView.ACT_DRAW_TILE, drawn});
            if (bagEmpty) {
                board.enqueue(new int[]{BoardView.ACT_SHOW_NOTE, 40});
            }
            phase = PHASE_DRAWN;
            flags = getCandidates(1, currentUnit);
            jumpTo(flaggedTrucks(flags)[0] + 2);
        } else if (mode == 2) {
            putTruck = truck;
            putPlace = trucks[truck].getAllowed(2)[0];
            phase = PHASE_BUSY;
            board.enqueue(new int[]{BoardView.ACT_TILE_TO_TRUCK, drawn, truck, putPlace});
        } else if (mode == 3) {
            truckOf[currentUnit] = truck;
            trucks[truck].available = false;
            units[currentUnit].finished = true;
            board.enqueue(new int[]{BoardView.ACT_TAKE_TRUCK, truck});
            nextPlacement();
        } else if (mode == 4) {
            phase = PHASE_BUSY;
            board.enqueue(new int[]{BoardView.ACT_SHOW_NODES, 0});
            int tile = tileToPlace();
            if (tile != -1) {
                board.enqueue(new int[]{BoardView.ACT_TILE_TO_NODE, tile, placeOf(trucks[truckOf[currentUnit]]), target});
                board.enqueue(new int[]{BoardView.ACT_PLACE_TILE, target, tile});
            } else {
                board.enqueue(new int[]{BoardView.ACT_PLACE_EFFECT, target});
                board.enqueue(new int[]{BoardView.ACT_PLACE_PICK, target});
            }
        } else if (mode == 7) {
            board.enqueue(new int[]{BoardView.ACT_EXPAND, 0});
            endTurn();
        } else if (mode == 9) {
            board.enqueue(new int[]{BoardView.ACT_DISCARD, 0});
            endTurn();
        }
    }

    // Exchanges the contents of two rows (5 = the barn's activeGroup).
    public void exchangeRows(int rowA, int rowB) {
        SaveState unit = units[currentUnit];
        int[][] a = unit.slotsOf(rowA);
        int[][] b = unit.slotsOf(rowB);
        int[] toB = unit.getSlotIds(rowB, a.length);
        int[] toA = unit.getSlotIds(rowA, b.length);
        int[] data = new int[6 + 3 * (toB.length + toA.length)];
        data[0] = BoardView.ACT_EXCHANGE;
        data[3] = 20;
        data[4] = rowA;
        data[5] = rowB;
        int pos = 6;
        for (int i = 0; i < toB.length; i++, pos += 3) {
            data[pos] = a[i][0];
            data[pos + 1] = a[i][1];
            data[pos + 2] = toB[i];
        }
        for (int i = 0; i < toA.length; i++, pos += 3) {
            data[pos] = b[i][0];
            data[pos + 1] = b[i][1];
            data[pos + 2] = toA[i];
        }
        phase = PHASE_BUSY;
        board.enqueue(data);
    }

    // ===== the frame =====

    /**
     * Runs one frame for the key action (0 right, 1 left, 2 up, 3 down, 4 fire, 6 right soft, -1
     * none). Returns 1 to save and leave, 2 when the game is over, 3 to abandon, 4 for the rules.
     */
    public int actionFor(int key) {
        boolean idle = board.isQueueEmpty();
        SaveState unit = units[currentUnit];
        barHighlighted = idle && !unit.cpu && phase != PHASE_BUSY;
        if (over && idle) {
            return 2;
        }
        if (detailMode) {
            if (key == 0 || key == 1) {
                board.tryMoveUnit((detailUnit + (key == 0 ? 1 : 2)) % 3, detailSide);
            } else if (key == 2 || key == 3) {
                board.tryMoveUnit(detailUnit, key - 2);
            } else if (key == 4 || key == 6) {
                detailMode = false;
            }
            return 0;
        }
        if (infoOpen) {
            if (key == 6) {
                infoOpen = false;
            } else if (board.isInfoMoving()) {
                return 0;
            } else if (key == 2 || key == 3) {
                board.selectInfo((board.infoIndex + (key == 2 ? 4 : 1)) % 5);
            } else if (key == 4) {
                infoOpen = false;
                if (board.infoIndex == 1) {
                    detailMode = true;
                    detailUnit = currentUnit;
                    detailSide = 0;
                    board.setupSlide(currentUnit);
                } else if (board.infoIndex == 2) {
                    return 4;
                } else if (board.infoIndex == 3) {
                    return 1;
                } else if (board.infoIndex == 4) {
                    finished = true;
                    return 3;
                }
            }
            return 0;
        }
        if (key == 6) {
            board.startInfo();
            return 0;
        }
        if (!idle) {
            return 0;
        }
        if (unit.cpu) {
            planner.playTurn(currentUnit);
            return 0;
        }
        if (hint >= 0) {
            if (key == 4) {
                GameScreen.hintsSeen[hint] = 1;
                hint = -1;
                board.enqueue(new int[]{BoardView.ACT_HINT_OUT, 0});
            }
            return 0;
        }
        if (showHint()) {
            return 0;
        }
        if (phase == PHASE_HAND || phase == PHASE_DRAWN) {
            moveHand(key);
        } else if (phase == PHASE_PLACE) {
            movePlace(key);
        } else if (phase == PHASE_MENU) {
            moveMenu(key);
        } else if (phase == PHASE_BARN || phase == PHASE_BUY) {
            moveList(key);
        } else if (phase == PHASE_SWAP) {
            moveSwap(key);
        }
        return 0;
    }

    // Slides in the first unseen hint that fits the moment.
    private boolean showHint() {
        int v = -1;
        if (bred) {
            bred = false;
            v = 4;
        } else if (phase == PHASE_PLACE) {
            v = tileToPlace() >= 8 && tileToPlace() <= 11 ? 5 : 2;
        } else if (phase == PHASE_HAND) {
            for (int i = 0; i < 4 && v == -1; i++) {
                if (i != 2 && GameScreen.hintsSeen[i] == 0 && flags[hintSlots[i]] == 1) {
                    v = i;
                }
            }
        }
        if (v == -1 || GameScreen.hintsSeen[v] != 0) {
            return false;
        }
        hint = v;
        // A new text: the panel measures its lines again.
        board.textLines = -1;
        board.enqueue(new int[]{BoardView.ACT_HINT_IN, 0});
        return true;
    }

    private void moveHand(int key) {
        if (key >= 0 && key <= 3) {
            int[][] points = new int[5][];
            for (int i = 0; i < 5; i++) {
                if (phase == PHASE_HAND || flags[i] == 1) {
                    points[i] = BoardView.slotPositions[i];
                }
            }
            int slot = board.findNeighbor(handSlot, key, points, new int[]{1, 1, 1, 1});
            if (slot != handSlot) {
                jumpTo(slot);
            }
        } else if (key == 4 && flags[handSlot] == 1) {
            if (phase == PHASE_DRAWN) {
                setMode(2);
            } else if (handSlot == 0) {
                phase = PHASE_MENU;
                int[] money = getMoneyFlags();
                flags = new int[]{money[0], money[1], money[2], money[3], money[4], 1};
                board.enqueue(new int[]{BoardView.ACT_OPEN_MENU, 0});
            } else {
                setMode(handSlot == 1 ? 1 : 3);
            }
        }
    }

    private void movePlace(int key) {
        if (key >= 0 && key <= 3) {
            int[][] points = new int[26][];
            for (int i = 0; i < 26; i++) {
                if (flags[i] == 1) {
                    points[i] = BoardView.nodePositions[i];
                }
            }
            int next = board.findNeighbor(node, key, points, new int[]{1, 1, 1, 1});
            if (next != node) {
                node = next;
                board.enqueue(new int[]{BoardView.ACT_STEP_MOVE, node});
            }
        } else if (key == 4) {
            selectTarget(node);
            setMode(4);
        }
    }

    private void moveMenu(int key) {
        int entry = board.menuSelect;
        if (key == 2 || key == 3) {
            board.enqueue(new int[]{BoardView.ACT_MOVE_MENU_CURSOR, (entry + (key == 2 ? 5 : 1)) % 6});
        } else if (key == 4 && entry == 5) {
            board.enqueue(new int[]{BoardView.ACT_CLOSE_MENU, 0});
            beginChoice();
        } else if (key == 4 && flags[entry] == 1) {
            SaveState unit = units[currentUnit];
            board.enqueue(new int[]{BoardView.ACT_HIDE_PANELS, 0});
            listIndex = 0;
            if (entry == 0) {
                setMode(7);
            } else if (entry == 1) {
                phase = PHASE_BARN;
                barnTiles = unit.getRemovableIds();
                board.enqueue(new int[]{BoardView.ACT_BARN_LIST, 1});
            } else if (entry == 2) {
                phase = PHASE_SWAP;
                swapRows = unit.getExchangeRows();
                swapFirst = -1;
                board.enqueue(new int[]{BoardView.ACT_SHOW_NODES, 1});
                board.enqueue(new int[]{BoardView.ACT_POINT_ROW, swapRows[0]});
            } else if (entry == 3) {
                phase = PHASE_BUY;
                buyOffers = getBuyOffers();
                board.enqueue(new int[]{BoardView.ACT_BUY_LIST, 1});
            } else {
                setMode(9);
            }
        }
    }

    // Back to the hand slots, as at the start of the turn.
    private void beginChoice() {
        phase = PHASE_HAND;
        flags = getCandidates(1, currentUnit);
        board.enqueue(new int[]{BoardView.ACT_SHOW_PANEL, 1});
        jumpTo(handSlot);
    }

    // Left and right go through the barn's tiles (or those of the other barns); fire takes one.
    private void moveList(int key) {
        int length = phase == PHASE_BARN ? barnTiles.length : buyOffers.length;
        if (key == 0 && listIndex < length - 1) {
            listIndex++;
        } else if (key == 1 && listIndex > 0) {
            listIndex--;
        } else if (key == 4) {
            if (phase == PHASE_BARN) {
                lastPick = barnTiles[listIndex];
                board.enqueue(new int[]{BoardView.ACT_BARN_LIST, 0});
                board.enqueue(new int[]{BoardView.ACT_TAKE_FROM_BARN, lastPick});
            } else {
                lastPick = buyOffers[listIndex][0];
                tradeOwner = buyOffers[listIndex][1];
                board.enqueue(new int[]{BoardView.ACT_BUY_LIST, 0});
                board.enqueue(new int[]{BoardView.ACT_BUY, lastPick});
            }
            startPlacing(nodeFlags(units[currentUnit], lastPick, false));
        }
    }

    /**
     * Moves the board cursor over the exchangeable rows; the first fire marks a row, the second
     * exchanges it with the row under the cursor for 1 coin, if their animals fit each other's
     * places (otherwise the turn goes back to the hand slots).
     */
    private void moveSwap(int key) {
        SaveState unit = units[currentUnit];
        int row = swapRows[listIndex];
        if (key >= 0 && key <= 3) {
            listIndex = (listIndex + (key == 0 || key == 3 ? 1 : swapRows.length - 1)) % swapRows.length;
            board.enqueue(new int[]{BoardView.ACT_POINT_ROW, swapRows[listIndex]});
        } else if (key == 4 && swapFirst == -1) {
            swapFirst = row;
        } else if (key == 4 && row != swapFirst) {
            // The barn gives the animals of its first group that differs from the row's.
            int[][] groups = unit.groupCounts(unit.firstGroupOf(swapFirst == 5 ? row : swapFirst));
            activeGroup = groups == null ? -1 : groups[0][0];
            if (unit.countItems(swapFirst) <= length(unit, row) && unit.countItems(row) <= length(unit, swapFirst)) {
                board.enqueue(new int[]{BoardView.ACT_PAY, 1});
                exchangeRows(swapFirst, row);
            } else {
                beginChoice();
            }
        } else if (key == 4) {
            beginChoice();
        }
    }

    private int length(SaveState unit, int row) {
        return row == 5 ? 99 : unit.slots[row].length;
    }

    public void draw(Graphics g, int x, int y) {
        board.paint(g, x, y);
    }

    public int hintIndex() {
        return hint;
    }

    // Keys act once per press (GameScreen clears them every frame), so a release needs nothing.
    public void releaseKey() {
    }

    public void suspend() {
        if (!suspended) {
            played += System.currentTimeMillis() - timeBase;
            suspended = true;
        }
        screen.setSavedState(finished ? null : checkpoint);
    }

    public void resume() {
        timeBase = System.currentTimeMillis();
        suspended = false;
        infoOpen = false;
        board.initCamera(true);
    }

    // Milliseconds played since the last call.
    public long takeTime() {
        long now = System.currentTimeMillis();
        long time = played + (suspended ? 0 : now - timeBase);
        played = 0;
        timeBase = now;
        return time;
    }

    // Per player: [2i] coins, [2i + 1] score.
    public int[] getStats() {
        int[] stats = new int[6];
        for (int i = 0; i < 3; i++) {
            stats[i * 2] = units[i].coins;
            stats[i * 2 + 1] = units[i].computeRating()[1];
        }
        return stats;
    }

    // The winner: best score, coins breaking ties; 0 when player 0 won.
    public int getResult() {
        int[] stats = getStats();
        int[] keys = new int[3];
        for (int i = 0; i < 3; i++) {
            keys[i] = stats[i * 2 + 1] * 256 + stats[i * 2];
        }
        return UiScene.sortIndices(keys)[0];
    }
}

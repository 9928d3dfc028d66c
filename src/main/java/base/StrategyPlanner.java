package base;

public class StrategyPlanner {
    private GameState state;
    private int profileIndex;
    private int player;
    private SaveState scratchZoo;
    private MoveCursor scratchTruck;
    private boolean countEmptyPlaces = true;
    private boolean active = false;
    /**
     * One row per profile, chosen in playTurn. A 1 in column 0 makes tryTakeTruck refuse
     * to take a truck while drawing is possible. Columns 1 to 5 enable the expand, take from the
     * barn, exchange, buy and discard actions, and columns 7 to 10 are the resource ceilings for
     * actions 1 to 4. Column 11 enables group extraction after a placement, column 12 weighs each
     * distinct item group in evaluate, and column 13 is the penalty per empty place of the scratch
     * truck.
     */
    private byte[][] profileTable = {{1, 1, -1, -1, -1, -1, 0, 0, 0, 0, 30, -1, 2, 0}, {1, 1, -1, -1, -1, 1, 0, 0, 0, 0, 30, -1, 2, 0}, {1, 1, 1, -1, -1, 1, 0, 50, 30, 0, 30, -1, 2, 0}, {-1, 1, 1, -1, -1, 1, 0, 50, 60, 40, 25, -1, 2, 10}, {-1, 1, 1, -1, 1, 1, 0, 50, 60, 40, 25, 1, 4, 8}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 40, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}};

    public StrategyPlanner(GameState gameState) {
        state = gameState;
        profileIndex = 2;
        scratchZoo = state.scratchZoo;
        scratchTruck = state.scratchTruck;
        active = true;
    }

    public StrategyPlanner(GameState gameState, byte[] data) {
        state = gameState;
        DataStream ds = new DataStream(data);
        profileIndex = ds.readByte();
        active = ds.readBoolean();
        scratchZoo = state.scratchZoo;
        scratchTruck = state.scratchTruck;
    }

    public byte[] serialize() {
        DataStream ds = new DataStream(64);
        ds.writeByte((byte) profileIndex);
        ds.writeBoolean(active);
        return ds.toByteArray();
    }

    public void deactivate() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    // Returns 25 when no target slot can be chosen.
    private int chooseTarget(int[] candidates, int p) {
        // Only the first candidate row that holds a slot of the zoo's group counts. Its first
        // free index is returned, or 25 if it has none, and later candidates are not tried. With
        // no group match, a random candidate is returned.
        if (candidates == null) return 25;
        SaveState zoo = state.zooAt(p);
        int group = zoo.groupOf(state.truckToPlace(p).getAllowed(3)[0]);

        for (int i = 0; i < candidates.length; i++) {
            int r0 = zoo.rowOf(candidates[i]);
            for (int j = 0; j < zoo.slots[r0].length; j++) {
                if (zoo.groupOf(zoo.slots[r0][j]) == group) {
                    int free = zoo.firstFreeIndex(r0);
                    if (free >= 0) return free;
                    return 25;
                }
            }
        }

        return candidates[GameScreen.randomInt(candidates.length)];
    }

    public int[] evaluate(SaveState zoo) {
        int[] result = new int[2];
        result[0] = zoo.coins;
        int[] flags = new int[5];
        if (zoo.slots[3][1] != -1 || zoo.slots[3][2] != -1) flags[0] = 1;
        if (zoo.slots[3][0] != -1) flags[1] = 1;
        if (zoo.slots[3][3] != -1) flags[2] = 1;
        if (zoo.slots[3][4] != -1) flags[4] = 1;

        for (int i = 0; i < zoo.slots.length; i++) {
            if (i == 3) continue;
            int rowCapacity = zoo.slots[i].length;
            int count = zoo.countItems(i);

            if (rowCapacity == count) {
                result[1] += SaveState.rowBonuses[i][1];
            } else if (rowCapacity - 1 == count) {
                result[1] += SaveState.rowBonuses[i][0];
            } else if (count > 0 && flags[i] == 1) {
                result[1] += count;
            }
        }

        int[] groups = new int[4];
        // Row 3 values are expected in 8 to 11, mapping to groups 0 to 3. Each distinct group adds
        // 2.
        for (int i = 0; i < zoo.slots[3].length; i++) {
            if (zoo.slots[3][i] != -1) {
                groups[zoo.slots[3][i] - 8] = 1;
            }
        }

        int groupCount = 0;
        for (int i = 0; i < 4; i++) {
            if (groups[i] != 0) groupCount++;
        }

        result[1] += groupCount * 2;

        // After values of 20 and above pass through groupOf, every item must fall in 0 to 11.
        int[] itemGroups = new int[12];
        for (int i = 0; i < zoo.itemCount; i++) {
            int item = zoo.items[i][0];
            if (item >= 20) {
                item = zoo.groupOf(item);
            }
            itemGroups[item] = 1;
        }

        int distinct = 0;
        for (int i = 0; i < itemGroups.length; i++) {
            if (itemGroups[i] != 0) distinct++;
        }

        // Three distinct item groups under profile 4, whose weight is 4, subtract 12.
        result[1] -= distinct * profileTable[profileIndex][12];
        return result;
    }

    private int[] simulateSequence() {
        // This reads the three places of scratchTruck and writes placements and coins into
        // scratchZoo, so callers must set up scratchZoo and scratchTruck before every call.
        int penalty = 0;

        for (int i = 0; i < 3; i++) {
            int tile = scratchTruck.valueAt(i);
            if (tile == -1) {
                // Empty places cost the column-13 penalty only while countEmptyPlaces is set and
                // the bag is not empty. tryBuy clears countEmptyPlaces to skip this.
                if (countEmptyPlaces && !state.bagEmpty) {
                    penalty += profileTable[profileIndex][13];
                }
                continue;
            }
            // Value 12 adds a coin instead of being placed.
            if (tile == 12) {
                scratchZoo.coins++;
            } else {
                int[] nodeFlags = state.getCandidates(2, 3);
                int[] slots = state.flaggedSlots(nodeFlags);
                int slot = chooseTarget(slots, 3);
                if (slot != 25) {
                    scratchZoo.setSlotValue(slot, tile);
                    if (profileTable[profileIndex][11] == 1) {
                        int rowIdx = scratchZoo.rowOf(slot);
                        if (scratchZoo.hasBothGroups(rowIdx)) {
                            int freeIdx = scratchZoo.firstFreeIndex(rowIdx);
                            int matched = scratchZoo.extractTileGroup(rowIdx);
                            if (freeIdx != -1) {
                                scratchZoo.setSlotValue(freeIdx, matched);
                            } else {
                                scratchZoo.addItem(matched);
                            }
                        }
                    }
                } else {
                    scratchZoo.addItem(tile);
                }
            }
            scratchTruck.next();
        }
        int[] rating = evaluate(scratchZoo);
        rating[1] -= penalty;
        return rating;
    }

    public static int indexOfBest(int[][] ratings) {
        int bestIdx = 0;
        // 0xffff0000 is -65536, so index 0 is returned when no score exceeds it.
        int bestScore = 0xffff0000;

        for (int i = 0; i < ratings.length; i++) {
            // Element 1 dominates and coins only break ties: {3, 10} scores 10*256+3 = 2563 and
            // beats {200, 9} at 2504. Equal scores keep the earlier index.
            int score = ratings[i][1] * 256 + ratings[i][0];
            if (score > bestScore) {
                bestScore = score;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    private boolean tryTakeTruck() {
        int[] handFlags = state.getCandidates(1, player);
        int[] trucks = state.flaggedTrucks(handFlags);
        if (trucks == null) return false;
        boolean couldDraw = false;
        int trucksWithRoom = 0;

        for (int i = 0; i < 3; i++) {
            if (state.trucks[i].available && state.trucks[i].getAllowed(2)[0] >= 0) {
                trucksWithRoom++;
            }
        }

        // While a truck has room and the bag has tiles, profiles with a 1 in column 0 decline.
        // Others always evaluate, even when there is only one destination.
        if (trucksWithRoom > 0 && state.deck.count > 0) {
            if (profileTable[profileIndex][0] == 1) return false;
            couldDraw = true;
        }

        boolean needEval = trucks.length != 1 || couldDraw;
        if (!needEval) {
            state.jumpTo(trucks[0] + 2);
        } else {
            int[][] ratings = new int[trucks.length][2];

            for (int i = 0; i < trucks.length; i++) {
                // Trucks that are no longer available keep the rating {0, 0}. simulateSequence
                // changes scratchZoo and scratchTruck, so the copy and the truck move are redone
                // for each candidate.
                if (state.trucks[trucks[i]].available) {
                    state.zooAt(player).copyTo(scratchZoo);
                    state.truckAt(trucks[i]).moveTo(scratchTruck);
                    int[] r = simulateSequence();
                    ratings[i][0] = r[0];
                    ratings[i][1] = r[1];
                    ratings[i][1] += scratchZoo.totalFilled();
                }
            }

            int bestIdx = indexOfBest(ratings);

            // While drawing is possible, taking a truck is dropped when the current zoo already
            // rates strictly higher than the best trial.
            if (couldDraw) {
                int[] currentRating = state.zooAt(player).computeRating();
                currentRating[1] += state.zooAt(player).totalFilled();
                if (currentRating[1] > ratings[bestIdx][1]) return false;
            }

            int target = trucks[bestIdx] + 2;
            state.jumpTo(target);
        }

        state.setMode(3);
        return true;
    }

    private boolean tryExpand() {
        SaveState zoo = state.zooAt(player);
        for (int i = 0; i < 3; i++) {
            if (zoo.countItems(i) == 0) return false;
        }

        state.setMode(7);
        return true;
    }


    private boolean tryTakeFromBarn() {
        SaveState zoo = state.zooAt(player);
        for (int i = 0; i < zoo.slots.length; i++) {
            if (i == 3) continue;
            if (zoo.countItems(i) == 0) return false;
        }

        int[] barnTiles = state.zooAt(player).getRemovableIds();
        if (barnTiles == null) return false;

        int pick = barnTiles[GameScreen.randomInt(barnTiles.length)];
        zoo.copyTo(scratchZoo);
        scratchTruck.clear();
        scratchTruck.startAt(pick);
        int[] nodeFlags = state.getCandidates(2, 3);
        int[] slots = state.flaggedSlots(nodeFlags);
        int slot = chooseTarget(slots, 3);

        // This is checked before queueing, so a failed attempt queues nothing on the board.
        if (slot == 25) return false;

        state.board.enqueue(new int[]{BoardView.ACT_SHOW_PANEL, 0});
        state.board.enqueue(new int[]{BoardView.ACT_TAKE_FROM_BARN, pick});
        state.board.enqueue(new int[]{BoardView.ACT_STEP_MOVE, slot});
        state.board.enqueue(new int[]{BoardView.ACT_NODE_TEXT, 35, slot});

        GameState.lastPick = pick;
        state.selectTarget(slot);
        state.setMode(4);
        return true;
    }

    private boolean tryExchange() {
        SaveState zoo = state.zooAt(player);
        int[] rows = zoo.getExchangeRows();
        if (rows == null || rows.length < 2) return false;

        int count = rows.length;
        boolean hasBarn = false;
        for (int i = 0; i < count; i++) {
            // Row 5 is never paired, so two exchangeable rows that include it leave no pair.
            if (rows[i] == 5) {
                hasBarn = true;
                break;
            }
        }

        if (hasBarn && count == 2) return false;
        int[][] slots = zoo.slots;

        for (int i = 0; i < count; i++) {
            int ri = rows[i];
            if (ri == 5) continue;
            int countI = zoo.countItems(ri);

            for (int j = 0; j < count; j++) {
                int rj = rows[j];
                if (rj == ri || rj == 5) continue;
                int countJ = zoo.countItems(rj);
                // A swap needs rows of different lengths where one row's item count exactly fills
                // the other row's length and that row is not full. Only the first such pair is
                // swapped. ri goes first whenever its count equals rj's length.
                if (countI <= slots[rj].length && countJ <= slots[ri].length) {
                    if (slots[ri].length == slots[rj].length) continue;

                    if (countI == slots[rj].length && !zoo.isRowFull(rj) || countJ == slots[ri].length && !zoo.isRowFull(ri)) {
                        state.board.enqueue(new int[]{BoardView.ACT_PAY, 1});
                        if (countI == slots[rj].length) {
                            state.exchangeRows(ri, rj);
                        } else {
                            state.exchangeRows(rj, ri);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean tryBuy() {
        SaveState zoo = state.zooAt(player);
        for (int i = 0; i < zoo.slots.length; i++) {
            if (i == 3) continue;
            if (zoo.countItems(i) == 0) return false;
        }

        int[][] offers = state.getBuyOffers();
        int[][] ratings = new int[offers.length][2];
        int[] currentRating = zoo.computeRating();

        for (int i = 0; i < offers.length; i++) {
            int tile = offers[i][0];
            zoo.copyTo(scratchZoo);
            scratchTruck.clear();
            scratchTruck.startAt(tile);
            countEmptyPlaces = false;
            int[] r = simulateSequence();
            countEmptyPlaces = true;
            ratings[i][0] = r[0];
            ratings[i][1] = r[1] + scratchZoo.totalFilled();
        }

        int best = indexOfBest(ratings);
        // The move is skipped only when the current rating is strictly higher than the best trial,
        // so ties go ahead.
        if (currentRating[1] > ratings[best][1]) return false;

        // The chosen tile is replayed from a fresh setup because the trials left scratchZoo and
        // scratchTruck as the last trial ended.
        int tile = offers[best][0];
        zoo.copyTo(scratchZoo);
        scratchTruck.clear();
        scratchTruck.startAt(tile);
        int[] nodeFlags = state.getCandidates(2, 3);
        int[] slots = state.flaggedSlots(nodeFlags);
        int target = chooseTarget(slots, 3);
        if (target == 25) return false;

        state.board.enqueue(new int[]{BoardView.ACT_SHOW_PANEL, 0});
        state.board.enqueue(new int[]{BoardView.ACT_BUY, tile});
        state.board.enqueue(new int[]{BoardView.ACT_STEP_MOVE, target});
        state.board.enqueue(new int[]{BoardView.ACT_NODE_TEXT, 34, target});

        GameState.lastPick = tile;
        state.selectTarget(target);
        state.setMode(4);
        return true;
    }


    private boolean tryDiscard() {
        if (state.zooAt(player).itemCount < 2) return false;
        state.setMode(9);
        return true;
    }


    private boolean tryMoneyAction() {
        int[] flags = state.getMoneyFlags();
        // Expanding is tried first, without chance. The remaining actions are picked at random
        // among those enabled whose resource amount is under the profile ceiling. Profile 3, for
        // example, allows only taking from the barn below 50 and discarding below 25.
        if (flags[0] == 1 && profileTable[profileIndex][1] == 1) {
            if (tryExpand()) return true;
        }

        int[] available = new int[4];
        int nAvailable = 0;

        if (flags[1] == 1 && profileTable[profileIndex][2] == 1 && state.deck.count < profileTable[profileIndex][7]) {
            available[nAvailable++] = 1;
        }
        if (flags[2] == 1 && profileTable[profileIndex][3] == 1 && state.deck.count < profileTable[profileIndex][8]) {
            available[nAvailable++] = 2;
        }
        if (flags[3] == 1 && profileTable[profileIndex][4] == 1 && state.deck.count < profileTable[profileIndex][9]) {
            available[nAvailable++] = 3;
        }
        if (flags[4] == 1 && profileTable[profileIndex][5] == 1 && state.deck.count < profileTable[profileIndex][10]) {
            available[nAvailable++] = 4;
        }

        // Only one randomly picked action is tried. If it fails, no other is attempted.
        if (nAvailable > 0) {
            int action = available[GameScreen.randomInt(nAvailable)];
            switch (action) {
                case 1:
                    return tryTakeFromBarn();
                case 2:
                    return tryExchange();
                case 3:
                    return tryBuy();
                case 4:
                    return tryDiscard();
            }
        }
        return false;
    }


    private void putDrawnTile() {
        int[] handFlags = state.getCandidates(1, player);
        int[] trucks = state.flaggedTrucks(handFlags);
        int count = 0;
        int[] withRoom = new int[trucks.length];

        for (int i = 0; i < trucks.length; i++) {
            if (state.trucks[trucks[i]].getAllowed(2)[0] >= 0) {
                withRoom[count++] = trucks[i];
            }
        }

        int chosen = withRoom[GameScreen.randomInt(count)] + 2;

        state.jumpTo(chosen);
        state.setMode(2);
    }


    private void chooseNextStep() {
        // A hint is acted on even while the planner is inactive, but every later step needs
        // active.
        if (state.tileToPlace() != -1) {
            int[] nodeFlags = state.getCandidates(2, player);
            int target = chooseTarget(state.flaggedSlots(nodeFlags), player);
            state.selectTarget(target);
            state.board.enqueue(new int[]{BoardView.ACT_STEP_MOVE, target});
            state.setMode(4);
            return;
        }

        if (!active) return;
        if (state.drawnTile() != -1) {
            putDrawnTile();
            // Committing a planned move clears active, so at most one such move happens per
            // activation. The mode-1 fallback leaves it set.
            active = false;
            return;
        }

        int[] flags = state.getCandidates(1, player);
        if (flags[0] == 1 && tryMoneyAction()) {
            active = false;
            return;
        }


        if (tryTakeTruck()) {
            active = false;
            return;
        }


        if (flags[1] == 1 && state.deck.count > 0) {
            state.setMode(1);
            return;
        }
    }


    public void playTurn(int i) {
        // Nothing happens while the board still has moves queued.
        if (!state.board.isQueueEmpty()) return;
        player = i;
        // Strength 7 gives profile 3, and strengths of 20 and above clamp to 9.
        profileIndex = state.strengths[i] >> 1;
        if (profileIndex > 9) profileIndex = 9;
        chooseNextStep();
    }
}

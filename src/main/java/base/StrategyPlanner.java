package base;

public class StrategyPlanner {
    private GameState state;
    private int profileIndex;
    private int pileIndex;
    private SaveState tableau;
    private MoveCursor cursor;
    private boolean stockAllowed = true;
    private boolean active = false;
    /**
     * One row per profile, chosen in processPile. A 1 in column 0 makes tryBestMove refuse
     * stock-backed moves. Columns 1 to 5 enable the pile, direct, swap, unlock and deal actions,
     * and columns 7 to 10 are the resource ceilings for actions 1 to 4. Column 11 enables group
     * extraction after a placement, column 12 weighs each distinct item group in evaluate, and
     * column 13 is the penalty per empty cursor position.
     */
    private byte[][] profileTable = {{1, 1, -1, -1, -1, -1, 0, 0, 0, 0, 30, -1, 2, 0}, {1, 1, -1, -1, -1, 1, 0, 0, 0, 0, 30, -1, 2, 0}, {1, 1, 1, -1, -1, 1, 0, 50, 30, 0, 30, -1, 2, 0}, {-1, 1, 1, -1, -1, 1, 0, 50, 60, 40, 25, -1, 2, 10}, {-1, 1, 1, -1, 1, 1, 0, 50, 60, 40, 25, 1, 4, 8}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 40, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}, {-1, 1, 1, 1, 1, 1, 0, 50, 60, 35, 25, 1, 4, 6}};

    public StrategyPlanner(GameState gameState) {
        state = gameState;
        profileIndex = 2;
        tableau = state.tableau;
        cursor = state.cursor;
        active = true;
    }

    public StrategyPlanner(GameState gameState, byte[] data) {
        state = gameState;
        DataStream ds = new DataStream(data);
        profileIndex = ds.readByte();
        active = ds.readBoolean();
        tableau = state.tableau;
        cursor = state.cursor;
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
    private int chooseTarget(int[] candidates, int rowFrom) {
        // Only the first candidate row that holds a slot of the pile's group counts. Its first
        // free index is returned, or 25 if it has none, and later candidates are not tried. With
        // no group match, a random candidate is returned.
        if (candidates == null) return 25;
        SaveState pile = state.pileAt(rowFrom);
        int group = pile.groupOf(state.pileEntry(rowFrom).getAllowed(3)[0]);

        for (int i = 0; i < candidates.length; i++) {
            int r0 = pile.rowOf(candidates[i]);
            for (int j = 0; j < pile.slots[r0].length; j++) {
                if (pile.groupOf(pile.slots[r0][j]) == group) {
                    int free = pile.firstFreeIndex(r0);
                    if (free >= 0) return free;
                    return 25;
                }
            }
        }

        return candidates[GameScreen.randomInt(candidates.length)];
    }

    public int[] evaluate(SaveState pile) {
        int[] result = new int[2];
        result[0] = pile.coins;
        int[] flags = new int[5];
        if (pile.slots[3][1] != -1 || pile.slots[3][2] != -1) flags[0] = 1;
        if (pile.slots[3][0] != -1) flags[1] = 1;
        if (pile.slots[3][3] != -1) flags[2] = 1;
        if (pile.slots[3][4] != -1) flags[4] = 1;

        for (int i = 0; i < pile.slots.length; i++) {
            if (i == 3) continue;
            int rowCapacity = pile.slots[i].length;
            int count = pile.countItems(i);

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
        for (int i = 0; i < pile.slots[3].length; i++) {
            if (pile.slots[3][i] != -1) {
                groups[pile.slots[3][i] - 8] = 1;
            }
        }

        int groupCount = 0;
        for (int i = 0; i < 4; i++) {
            if (groups[i] != 0) groupCount++;
        }

        result[1] += groupCount * 2;

        // After values of 20 and above pass through groupOf, every item must fall in 0 to 11.
        int[] itemGroups = new int[12];
        for (int i = 0; i < pile.itemCount; i++) {
            int item = pile.items[i][0];
            if (item >= 20) {
                item = pile.groupOf(item);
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
        // This reads three cursor positions and writes placements and coins into tableau, so
        // callers must set up tableau and cursor before every call.
        int penalty = 0;

        for (int i = 0; i < 3; i++) {
            int tile = cursor.valueAt(i);
            if (tile == -1) {
                // Empty positions cost the column-13 penalty only while stock is allowed and the
                // state is unlocked. tryUnlockMove clears stockAllowed to skip this.
                if (stockAllowed && !state.locked) {
                    penalty += profileTable[profileIndex][13];
                }
                continue;
            }
            // Value 12 adds a coin instead of being placed.
            if (tile == 12) {
                tableau.coins++;
            } else {
                int[] srcRows = state.getCandidates(2, 3);
                int[] dups = state.buildMoves(srcRows);
                int slot = chooseTarget(dups, 3);
                if (slot != 25) {
                    tableau.setSlotValue(slot, tile);
                    if (profileTable[profileIndex][11] == 1) {
                        int rowIdx = tableau.rowOf(slot);
                        if (tableau.hasBothGroups(rowIdx)) {
                            int freeIdx = tableau.firstFreeIndex(rowIdx);
                            int matched = tableau.extractTileGroup(rowIdx);
                            if (freeIdx != -1) {
                                tableau.setSlotValue(freeIdx, matched);
                            } else {
                                tableau.addItem(matched);
                            }
                        }
                    }
                } else {
                    tableau.addItem(tile);
                }
            }
            cursor.next();
        }
        int[] rating = evaluate(tableau);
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

    private boolean tryBestMove() {
        int[] classIds = state.getCandidates(1, pileIndex);
        int[] destPiles = state.filterPiles(classIds);
        if (destPiles == null) return false;
        boolean useStock = false;
        int nstock = 0;

        for (int i = 0; i < 3; i++) {
            if (state.hands[i].extended && state.hands[i].getAllowed(2)[0] >= 0) {
                nstock++;
            }
        }

        // With stock in play, profiles with a 1 in column 0 decline. Others always evaluate, even
        // when there is only one destination.
        if (nstock > 0 && state.deck.count > 0) {
            if (profileTable[profileIndex][0] == 1) return false;
            useStock = true;
        }

        boolean needEval = destPiles.length != 1 || useStock;
        if (!needEval) {
            int fd = destPiles[0];
            state.jumpTo(fd + 2);
        } else {
            int[][] ratings = new int[destPiles.length][2];

            for (int i = 0; i < destPiles.length; i++) {
                // Piles that are not extended keep the rating {0, 0}. simulateSequence changes
                // tableau and the cursor, so the copy and the cursor move are redone for each
                // candidate.
                if (state.hands[destPiles[i]].extended) {
                    state.pileAt(pileIndex).copyTo(tableau);
                    state.cursorAt(destPiles[i]).moveTo(cursor);
                    int[] r = simulateSequence();
                    ratings[i][0] = r[0];
                    ratings[i][1] = r[1];
                    ratings[i][1] += tableau.totalFilled();
                }
            }

            int bestIdx = indexOfBest(ratings);
            int bestRating = ratings[bestIdx][1];

            // A stock-backed move is dropped when the current pile already rates strictly higher
            // than the best trial.
            if (useStock) {
                int[] currentRating = state.pileAt(pileIndex).computeRating();
                currentRating[1] += state.pileAt(pileIndex).totalFilled();
                if (currentRating[1] > ratings[bestIdx][1]) return false;
            }

            int target = destPiles[bestIdx] + 2;
            state.jumpTo(target);
        }

        state.setMode(3);
        return true;
    }

    private boolean tryPileMove() {
        SaveState pile = state.pileAt(pileIndex);
        for (int i = 0; i < 3; i++) {
            if (pile.countItems(i) == 0) return false;
        }

        state.setMode(7);
        return true;
    }


    private boolean tryDirectMove() {
        SaveState pile = state.pileAt(pileIndex);
        for (int i = 0; i < pile.slots.length; i++) {
            if (i == 3) continue;
            if (pile.countItems(i) == 0) return false;
        }

        int[] removable = state.pileAt(pileIndex).getRemovableIds();
        if (removable == null) return false;

        int pick = removable[GameScreen.randomInt(removable.length)];
        pile.copyTo(tableau);
        cursor.clear();
        cursor.startAt(pick);
        int[] rowRange = state.getCandidates(2, 3);
        int[] destSlots = state.buildMoves(rowRange);
        int slot = chooseTarget(destSlots, 3);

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

    private boolean trySwapPiles() {
        SaveState pile = state.pileAt(pileIndex);
        int[] eligible = pile.getMeldOptions();
        if (eligible == null || eligible.length < 2) return false;

        int count = eligible.length;
        boolean hasStock = false;
        for (int i = 0; i < count; i++) {
            // Row 5 is never paired, so two eligible rows that include it leave no pair.
            if (eligible[i] == 5) {
                hasStock = true;
                break;
            }
        }

        if (hasStock && count == 2) return false;
        int[][] slots = pile.slots;

        for (int i = 0; i < count; i++) {
            int ri = eligible[i];
            if (ri == 5) continue;
            int nitems = pile.countItems(ri);

            for (int j = 0; j < count; j++) {
                int rj = eligible[j];
                if (rj == ri || rj == 5) continue;
                int njtems = pile.countItems(rj);
                // A swap needs rows of different lengths where one row's item count exactly fills
                // the other row's length and that row is not full. Only the first such pair is
                // swapped. ri goes first whenever its count equals rj's length.
                if (nitems <= slots[rj].length && njtems <= slots[ri].length) {
                    if (slots[ri].length == slots[rj].length) continue;

                    if (nitems == slots[rj].length && !pile.isRowFull(rj) || njtems == slots[ri].length && !pile.isRowFull(ri)) {
                        state.board.enqueue(new int[]{BoardView.ACT_PAY, 1});
                        if (nitems == slots[rj].length) {
                            state.swapPiles(ri, rj);
                        } else {
                            state.swapPiles(rj, ri);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean tryUnlockMove() {
        SaveState pile = state.pileAt(pileIndex);
        for (int i = 0; i < pile.slots.length; i++) {
            if (i == 3) continue;
            if (pile.countItems(i) == 0) return false;
        }

        int[][] unlockAlts = state.getUnlockMoves();
        int[][] ratings = new int[unlockAlts.length][2];
        int[] currentRating = pile.computeRating();

        for (int i = 0; i < unlockAlts.length; i++) {
            int tile = unlockAlts[i][0];
            pile.copyTo(tableau);
            cursor.clear();
            cursor.startAt(tile);
            stockAllowed = false;
            int[] r = simulateSequence();
            stockAllowed = true;
            ratings[i][0] = r[0];
            ratings[i][1] = r[1] + tableau.totalFilled();
        }

        int best = indexOfBest(ratings);
        // The move is skipped only when the current rating is strictly higher than the best trial,
        // so ties go ahead.
        if (currentRating[1] > ratings[best][1]) return false;

        // The chosen tile is replayed from a fresh setup because the trials left tableau and
        // cursor as the last trial ended.
        int tile = unlockAlts[best][0];
        pile.copyTo(tableau);
        cursor.clear();
        cursor.startAt(tile);
        int[] sources = state.getCandidates(2, 3);
        int[] dest = state.buildMoves(sources);
        int target = chooseTarget(dest, 3);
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


    private boolean tryDealStock() {
        if (state.pileAt(pileIndex).itemCount < 2) return false;
        state.setMode(9);
        return true;
    }


    private boolean tryBestAction() {
        int[] flags = state.getMeldFlags();
        // The pile move is tried first, without chance. The remaining actions are picked at random
        // among those enabled whose resource amount is under the profile ceiling. Profile 3, for
        // example, allows only the direct move below 50 and the deal below 25.
        if (flags[0] == 1 && profileTable[profileIndex][1] == 1) {
            if (tryPileMove()) return true;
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
                    return tryDirectMove();
                case 2:
                    return trySwapPiles();
                case 3:
                    return tryUnlockMove();
                case 4:
                    return tryDealStock();
            }
        }
        return false;
    }


    private void followPileChain() {
        int[] refs = state.getCandidates(1, pileIndex);
        int[] piles = state.filterPiles(refs);
        int count = 0;
        int[] scratch = new int[piles.length];

        for (int i = 0; i < piles.length; i++) {
            if (state.hands[piles[i]].getAllowed(2)[0] >= 0) {
                scratch[count++] = piles[i];
            }
        }

        int chosen = scratch[GameScreen.randomInt(count)] + 2;

        state.jumpTo(chosen);
        state.setMode(2);
    }


    private void chooseNextStep() {
        // A hint is acted on even while the planner is inactive, but every later step needs
        // active.
        if (state.findHint() != -1) {
            int[] sources = state.getCandidates(2, pileIndex);
            int target = chooseTarget(state.buildMoves(sources), pileIndex);
            state.selectTarget(target);
            state.board.enqueue(new int[]{BoardView.ACT_STEP_MOVE, target});
            state.setMode(4);
            return;
        }

        if (!active) return;
        if (state.findDropTarget() != -1) {
            followPileChain();
            // Committing a planned move clears active, so at most one such move happens per
            // activation. The mode-1 fallback leaves it set.
            active = false;
            return;
        }

        int[] flags = state.getCandidates(1, pileIndex);
        if (flags[0] == 1 && tryBestAction()) {
            active = false;
            return;
        }


        if (tryBestMove()) {
            active = false;
            return;
        }


        if (flags[1] == 1 && state.deck.count > 0) {
            state.setMode(1);
            return;
        }
    }


    public void processPile(int i) {
        // Nothing happens while the board still has moves queued.
        if (!state.board.isQueueEmpty()) return;
        pileIndex = i;
        // Rating 7 gives profile 3, and ratings of 20 and above clamp to 9.
        profileIndex = state.ratings[i] >> 1;
        if (profileIndex > 9) profileIndex = 9;
        chooseNextStep();
    }
}

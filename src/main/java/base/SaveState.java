/*
 * Holds one player's board and reserve, and the rules for placing, moving and scoring tiles. The
 * board is five rows of 4, 5, 6, 5 and 5 slots. A slot is addressed either as slots[row][col],
 * where -1 means empty, or as a board index through slotLocations. The reserve is a list of {id,
 * count} entries in items, with itemCount of them in use. Placement and exchange checks compare
 * tile groups from groupOf rather than raw ids. A row swap takes two calls in order: prepareMove
 * plans the moves into moveBuffer and empties both rows, then applyMoves places the planned tiles.
 */
package base;

public class SaveState {
   public String profileName;
   public boolean cpu;
   public int score = 0;
   public int coins;
   /**
    * Jagged board whose rows have 4, 5, 6, 5 and 5 columns; -1 marks an empty slot and any other
    * value is a tile id.
    */
   public int[][] slots;
   /**
    * Reserve entries {tile id, count}, up to 30 distinct ids.
    */
   public int[][] items;
   /**
    * Number of leading entries of items in use; the item methods ignore entries at or beyond it.
    */
   public int itemCount;
   public boolean extended;
   public int lastSlot;
   public boolean finished;
   // Maps a slot index to its {row, column}; slot index 25 stands for the reserve (row 5).
   private static final int[][] slotLocations = new int[][]{
           {0, 0}, {0, 1}, {0, 2}, {0, 3},
           {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4},
           {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5},
           {3, 0}, {3, 1}, {3, 2}, {3, 3}, {3, 4},
           {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}};
   // Pending moves: {tile, destination row}.
   private int[][] moveBuffer;

   static {
      // Per row {bonus when one slot short of full, bonus when full}, read by computeRating;
      // computeRating never scores row 3 this way, hence {0, 0}.
      rowBonuses = new int[][]{{4, 5}, {5, 8}, {6, 10}, {0, 0}, {5, 9}};
      defaultLevels = new int[]{1, 2, 0, 0, 1};
   }

   public static final int[][] rowBonuses;
   private static final int[] defaultLevels;
   public boolean active;

   public SaveState(String profileName, boolean cpu) {
      this.slots = new int[5][];
      this.items = new int[30][2];
      this.profileName = profileName;
      this.cpu = cpu;
      this.slots[0] = new int[4];
      this.slots[1] = new int[5];
      this.slots[2] = new int[6];
      this.slots[3] = new int[5];
      this.slots[4] = new int[5];

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = new int[2];
      }

      // reset supplies the coins, the empty slots and the other per-round values; score starts at
      // 0 from its initializer.
      this.reset();
   }

   /**
    * Does not touch profileName, cpu or score. Old item data is zeroed, not just cut off by
    * itemCount.
    */
   public void reset() {
      this.coins = 2;

      for(int row = 0; row < this.slots.length; ++row) {
         for(int col = 0; col < this.slots[row].length; ++col) {
            this.slots[row][col] = -1;
         }
      }

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i][0] = 0;
         this.items[i][1] = 0;
      }

      this.itemCount = 0;
      this.extended = false;
      this.lastSlot = 17;
      this.finished = false;
      this.active = true;
   }


   /**
    * Builds the same row shapes as the other constructor, because deserialize writes into existing
    * arrays and takes the row lengths from them.
    */
   public SaveState(byte[] data) {
      this.slots = new int[5][];
      this.items = new int[30][2];
      this.slots[0] = new int[4];
      this.slots[1] = new int[5];
      this.slots[2] = new int[6];
      this.slots[3] = new int[5];
      this.slots[4] = new int[5];
      this.deserialize(data);
   }


   /**
    * Byte layout: name, cpu, coins, 25 slot bytes row by row, itemCount, all 30 item pairs
    * (unused ones too), extended, lastSlot, finished, active. score is not stored. Each int is cut to
    * one byte.
    */
   public byte[] serialize() {
      DataStream out = new DataStream(1024);
      out.writeString(this.profileName);
      out.writeBoolean(this.cpu);
      out.writeByte((byte)this.coins);

      int row;
      int col;
      for(row = 0; row < this.slots.length; ++row) {
         for(col = 0; col < this.slots[row].length; ++col) {
            out.writeByte((byte)this.slots[row][col]);
         }
      }

      out.writeByte((byte)this.itemCount);

      for(row = 0; row < this.items.length; ++row) {
         for(col = 0; col < 2; ++col) {
            out.writeByte((byte)this.items[row][col]);
         }
      }

      out.writeBoolean(this.extended);
      out.writeByte((byte)this.lastSlot);
      out.writeBoolean(this.finished);
      out.writeBoolean(this.active);
      return out.toByteArray();
   }


   /**
    * Must read in exactly the order serialize writes. Slots and items are read signed, so -1
    * survives. coins, itemCount and lastSlot are read unsigned (0..255).
    */
   public void deserialize(byte[] data) {
      DataStream in = new DataStream(data);
      this.profileName = in.readString();
      this.cpu = in.readBoolean();
      this.coins = in.readUnsignedByte();

      int row;
      int col;
      for(row = 0; row < this.slots.length; ++row) {
         for(col = 0; col < this.slots[row].length; ++col) {
            this.slots[row][col] = in.readByte();
         }
      }

      this.itemCount = in.readUnsignedByte();

      for(row = 0; row < this.items.length; ++row) {
         for(col = 0; col < 2; ++col) {
            this.items[row][col] = in.readByte();
         }
      }

      this.extended = in.readBoolean();
      this.lastSlot = in.readUnsignedByte();
      this.finished = in.readBoolean();
      this.active = in.readBoolean();
   }

   /**
    * Copies values element by element into target's existing arrays, so target needs the same row
    * shapes. All 30 item entries are copied, not only the used ones. score and moveBuffer are not
    * copied.
    */
   public void copyTo(SaveState target) {
      target.profileName = this.profileName;
      target.cpu = this.cpu;
      target.coins = this.coins;

      int row;
      int col;
      for(row = 0; row < this.slots.length; ++row) {
         for(col = 0; col < this.slots[row].length; ++col) {
            target.slots[row][col] = this.slots[row][col];
         }
      }

      for(row = 0; row < this.items.length; ++row) {
         target.items[row][0] = this.items[row][0];
         target.items[row][1] = this.items[row][1];
      }

      target.itemCount = this.itemCount;
      target.extended = this.extended;
      target.lastSlot = this.lastSlot;
      target.finished = this.finished;
      target.active = this.active;
   }

   /**
    * Returns one flag per column of row, 1 where tile may go now. Tile 12 fits nowhere, tiles 8 to
    * 11 fit only row 3, and other tiles fit only the other rows. An empty row accepts the tile in
    * every column. Otherwise the tile needs the group of the last occupied column's tile, and then
    * every empty column is flagged. Example: row 1 holding {3, -1, -1, -1, -1} and tile 23 give
    * group 3 on both sides, so columns 1 to 4 are flagged.
    */
   public int[] getAllowed(int row, int tile) {
      int[] allowed = new int[this.slots[row].length];
      if (tile == 12) {
         return allowed;
      } else if (row == 3) {
         if (tile < 8 || tile > 11) {
            return allowed;
         }
      } else if (tile >= 8 && tile <= 11) {
         return allowed;
      }

      int filled = 0;
      int lastTile = 0;

      int i;
      for(i = 0; i < this.slots[row].length; ++i) {
         if (this.slots[row][i] != -1) {
            lastTile = this.slots[row][i];
            ++filled;
         }
      }

      if (filled == 0) {
         for(i = 0; i < allowed.length; ++i) {
            allowed[i] = 1;
         }

         return allowed;
      }

      if (groupOf(lastTile) == groupOf(tile)) {
         for(i = 0; i < allowed.length; ++i) {
            if (this.slots[row][i] == -1) {
               allowed[i] = 1;
            }
         }
      }

      return allowed;
   }

   /**
    * Takes only board indices 0..24; unlike setSlot it has no case for the reserve index 25, which
    * lies past the end of slotLocations.
    */
   public void setSlotValue(int slot, int value) {
      int[] location = slotLocations[slot];
      this.slots[location[0]][location[1]] = value;
   }

   /**
    * Tiles 8 to 11 share group 8. Any other id has 60, then 40, then 20 taken off when it is large
    * enough, so 65 gives 5, 47 gives 7, 23 gives 3 and 52 gives 12. Ids below 20, and negative
    * ids, come back unchanged.
    */
   public int groupOf(int tile) {
      int group = tile;
      if (tile >= 8 && tile <= 11) {
         group = 8;
      } else {
         if (group >= 60) {
            group -= 60;
         }

         if (group >= 40) {
            group -= 40;
         }

         if (group >= 20) {
            group -= 20;
         }
      }

      return group;
   }

   /**
    * Takes one unit from the entry with the smallest count, the first one on a tie. An entry with
    * count 1 is dropped: the later entries shift down over it, or, if it is the only entry,
    * itemCount just falls and the stale pair stays in the array.
    */
   public void removeItem() {
      int minIndex = 0;

      int i;
      for(i = 1; i < this.itemCount; ++i) {
         if (this.items[i][1] < this.items[minIndex][1]) {
            minIndex = i;
         }
      }

      if (this.items[minIndex][1] > 1) {
         --this.items[minIndex][1];
      } else if (this.itemCount <= 1) {
         --this.itemCount;
      } else {
         i = 0;

         for(int j = 0; j < this.itemCount; ++j) {
            if (j != minIndex) {
               this.items[i][0] = this.items[j][0];
               this.items[i][1] = this.items[j][1];
               ++i;
            }
         }

         --this.itemCount;
      }
   }

   /**
    * Takes one unit of id from its first matching entry, and drops the entry by shifting the later
    * ones down when its count was 1. An id not in the reserve reaches the return after the loop
    * and changes nothing.
    */
   public void removeItemType(int id) {
      int found = -1;

      search: {
         for(int i = 0; i < this.itemCount; ++i) {
            if (id == this.items[i][0]) {
               if (this.items[i][1] > 1) {
                  --this.items[i][1];
                  return;
               }

               found = i;
               break search;
            }
         }

         return;
      }

      if (found != -1) {
         if (found < this.itemCount - 1) {
            for(int i = found; i < this.itemCount - 1; ++i) {
               this.items[i][0] = this.items[i + 1][0];
               this.items[i][1] = this.items[i + 1][1];
            }
         }

         --this.itemCount;
      }
   }

   /**
    * Bumps the count of the existing entry for id, or else appends a new entry with count 1, so an
    * id added only through here appears once. Appending needs itemCount below 30, the length of
    * items.
    */
   public void addItem(int id) {
      for(int i = 0; i < this.itemCount; ++i) {
         if (this.items[i][0] == id) {
            ++this.items[i][1];
            return;
         }
      }

      this.items[this.itemCount][0] = id;
      this.items[this.itemCount][1] = 1;
      ++this.itemCount;
   }

   /**
    * Row 5 is the reserve's row number in the methods that take a row.
    */
   public int rowOf(int slot) {
      return slot == 25 ? 5 : slotLocations[slot][0];
   }

   /**
    * The reserve has no single tile, so its index reads as empty.
    */
   public int getSlot(int slot) {
      if (slot == 25) {
         return -1;
      } else {
         int[] location = slotLocations[slot];
         return this.slots[location[0]][location[1]];
      }
   }

   /**
    * Writes to the reserve index are ignored.
    */
   public void setSlot(int slot, int value) {
      if (slot != 25) {
         int[] location = slotLocations[slot];
         this.slots[location[0]][location[1]] = value;
      }

   }

   /**
    * True when the row holds at least one tile in 20..39 and at least one in 40..59; other ids
    * don't count.
    */
   public boolean hasBothGroups(int row) {
      boolean hasLow = false;
      boolean hasHigh = false;

      for(int i = 0; i < this.slots[row].length; ++i) {
         if (this.slots[row][i] != -1) {
            if (this.slots[row][i] >= 20 && this.slots[row][i] < 40) {
               hasLow = true;
            }

            if (this.slots[row][i] >= 40 && this.slots[row][i] < 60) {
               hasHigh = true;
            }
         }
      }

      return hasLow && hasHigh;
   }

   public boolean isRowFull(int row) {
      for(int i = 0; i < this.slots[row].length; ++i) {
         if (this.slots[row][i] == -1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Changes at most two tiles in place, keeping their groups: the first tile in 20..39 loses 20
    * and the first in 40..59 loses 40. The result is the reduced low tile plus 60, that is the
    * original plus 40, or -1 if the row has no low tile. Example: row {23, 47} becomes {3, 7} and
    * returns 63, which groupOf maps back to 3.
    */
   public int extractTileGroup(int row) {
      boolean lowFound = false;
      boolean highFound = false;
      int result = -1;

      for(int i = 0; i < this.slots[row].length; ++i) {
         if (this.slots[row][i] != -1) {
            if (!lowFound && this.slots[row][i] >= 20 && this.slots[row][i] < 40) {
               this.slots[row][i] -= 20;
               result = this.slots[row][i] + 60;
               lowFound = true;
            }

            if (!highFound && this.slots[row][i] >= 40 && this.slots[row][i] < 60) {
               this.slots[row][i] -= 40;
               highFound = true;
            }
         }
      }

      return result;
   }

   /**
    * Reverse lookup of slotLocations by linear search; -1 for a position that is not on the board.
    */
   public int indexOfSlot(int row, int col) {
      for(int i = 0; i < slotLocations.length; ++i) {
         if (slotLocations[i][0] == row && slotLocations[i][1] == col) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Gives the board index, not the column, of the leftmost empty slot; -1 when the row is full.
    */
   public int firstFreeIndex(int row) {
      for(int col = 0; col < this.slots[row].length; ++col) {
         if (this.slots[row][col] == -1) {
            return this.indexOfSlot(row, col);
         }
      }

      return -1;
   }

   /**
    * Lays the flags from getAllowed for each row out at the board-index offsets 0, 4, 9, 15 and 20
    * that slotLocations uses, then reports whether any flag is set. Row 4 counts only once
    * extended is true, and index 25 is never set.
    */
   private boolean isRemovable(int tile) {
      int[] allowed = new int[26];
      int[] rowAllowed = this.getAllowed(0, tile);

      for(int i = 0; i < rowAllowed.length; ++i) {
         allowed[i] = rowAllowed[i];
      }

      rowAllowed = this.getAllowed(1, tile);

      for(int i = 0; i < rowAllowed.length; ++i) {
         allowed[i + 4] = rowAllowed[i];
      }

      rowAllowed = this.getAllowed(2, tile);

      for(int i = 0; i < rowAllowed.length; ++i) {
         allowed[i + 9] = rowAllowed[i];
      }

      rowAllowed = this.getAllowed(3, tile);

      for(int i = 0; i < rowAllowed.length; ++i) {
         allowed[i + 15] = rowAllowed[i];
      }

      if (this.extended) {
         rowAllowed = this.getAllowed(4, tile);

         for(int i = 0; i < rowAllowed.length; ++i) {
            allowed[i + 20] = rowAllowed[i];
         }
      }

      for(int i = 0; i < allowed.length; ++i) {
         if (allowed[i] == 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * For row 5 this counts reserve units, not entries, of the group in GameState.activeGroup, so
    * the result depends on that value at the time of the call.
    */
   public int countItems(int row) {
      int count = 0;
      if (row == 5) {
         return this.countGroup(GameState.activeGroup);
      } else {
         for(int i = 0; i < this.slots[row].length; ++i) {
            if (this.slots[row][i] != -1) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Lists each reserve id, in reserve order, that can go somewhere on the board now. Ids 8 to 11
    * are left out, and tile 12 never passes getAllowed. Returns null, not an empty array, when no
    * id qualifies.
    */
   public int[] getRemovableIds() {
      int[] buffer = new int[30];
      int count = 0;

      for(int i = 0; i < this.itemCount; ++i) {
         int id = this.items[i][0];
         if ((id <= 7 || id >= 12) && this.isRemovable(id)) {
            buffer[count++] = id;
         }
      }

      if (count == 0) {
         return null;
      } else {
         int[] result = new int[count];

         for(int i = 0; i < count; ++i) {
            result[i] = buffer[i];
         }

         return result;
      }
   }

   /**
    * Puts the first tile found in row 3 at the front when row 3 has a tile and still has an empty
    * slot, then appends getRemovableIds. Returns null when both parts are empty. An empty row 3
    * leaves firstTile at -1, which the firstTile > 0 test leaves out.
    */
   public int[] getPlayableIds() {
      int[] removable = this.getRemovableIds();
      int firstTile = -1;
      boolean hasFree = false;

      for(int i = 0; i < this.slots[3].length; ++i) {
         if (this.slots[3][i] != -1) {
            firstTile = this.slots[3][i];
            break;
         }
      }

      if (firstTile > 0) {
         for(int i = 0; i < this.slots[3].length; ++i) {
            if (this.slots[3][i] == -1) {
               hasFree = true;
               break;
            }
         }
      }

      int removableCount = 0;
      int total = 0;
      if (hasFree) {
         total = total + 1;
      }

      if (removable != null) {
         removableCount = removable.length;
      }

      total += removableCount;
      if (total == 0) {
         return null;
      } else {
         int pos = 0;
         int[] result = new int[total];
         if (hasFree) {
            result[0] = firstTile;
            ++pos;
         }

         for(int i = 0; i < removableCount; ++i) {
            result[pos++] = removable[i];
         }

         return result;
      }
   }

   /**
    * Returns {coins, score}. Each occupied row-3 column flags one other row for the partial-fill
    * bonus.
    */
   public int[] computeRating() {
      int[] rating = new int[2];
      rating[0] = this.coins;
      int[] rowBonus = new int[5];
      // Column 1 or 2 of row 3 flags row 0, column 0 flags row 1, column 3 flags row 2 and column
      // 4 flags row 4.
      if (this.slots[3][1] != -1 || this.slots[3][2] != -1) {
         rowBonus[0] = 1;
      }

      if (this.slots[3][0] != -1) {
         rowBonus[1] = 1;
      }

      if (this.slots[3][3] != -1) {
         rowBonus[2] = 1;
      }

      if (this.slots[3][4] != -1) {
         rowBonus[4] = 1;
      }

      // Each row other than 3 adds rowBonuses[row][1] when full, rowBonuses[row][0] when one slot
      // short, and otherwise its tile count only if it is flagged. Example: row 2 with 5 of 6
      // tiles adds 6, and row 1 with 2 tiles and slots[3][0] occupied adds 2. Row 4 is scored
      // whether or not extended is set.
      for(int row = 0; row < this.slots.length; ++row) {
         if (row != 3) {
            int rowCount = this.slots[row].length;
            int filled = this.countItems(row);
            if (rowCount == filled) {
               rating[1] += rowBonuses[row][1];
            } else if (rowCount - 1 == filled) {
               rating[1] += rowBonuses[row][0];
            } else if (filled > 0 && rowBonus[row] == 1) {
               rating[1] += filled;
            }
         }
      }

      // Each distinct row-3 tile value adds 2. The index tile - 8 expects values 8 to 11, so row 3
      // holding 8, 9 and 9 adds 4.
      int[] flags = new int[4];

      for(int i = 0; i < this.slots[3].length; ++i) {
         if (this.slots[3][i] != -1) {
            flags[this.slots[3][i] - 8] = 1;
         }
      }

      int distinct = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         if (flags[i] != 0) {
            ++distinct;
         }
      }

      rating[1] += distinct * 2;
      // Each distinct reserve group costs 2, and ids of 20 and up go through groupOf first.
      // Example: entries 3, 23 and 5 give groups 3 and 5 and take off 4.
      flags = new int[12];

      for(i = 0; i < this.itemCount; ++i) {
         int id = this.items[i][0];
         if (id >= 20) {
            id = this.groupOf(id);
         }

         flags[id] = 1;
      }

      distinct = 0;

      for(i = 0; i < flags.length; ++i) {
         if (flags[i] != 0) {
            ++distinct;
         }
      }

      rating[1] -= distinct * 2;
      return rating;
   }

   /**
    * Counts occupied board slots only; the reserve (row 5) is not included.
    */
   public int totalFilled() {
      int total = 0;

      for(int row = 0; row < 5; ++row) {
         total += this.countItems(row);
      }

      return total;
   }

   /**
    * Sums counts rather than entries, so an entry {23, 2} adds 2 to group 3.
    */
   public int countGroup(int group) {
      int count = 0;

      for(int i = 0; i < this.itemCount; ++i) {
         if (this.groupOf(this.items[i][0]) == group) {
            count += this.items[i][1];
         }
      }

      return count;
   }

   /**
    * With -1 as the excluded group no group is left out, since groupOf maps no id of 0 or more to
    * -1.
    */
   public int[][] getAllGroups() {
      return this.groupCounts(-1);
   }

   /**
    * Merges reserve entries by group and sums their counts, in order of first appearance, skipping
    * groups 8 to 11 and excluded. Example: {3, 2}, {5, 1}, {23, 1} give {{3, 3}, {5, 1}}. Returns
    * null when nothing remains.
    */
   public int[][] groupCounts(int excluded) {
      int[][] buffer = new int[30][2];
      int count = 0;

      for(int i = 0; i < this.itemCount; ++i) {
         int group = this.groupOf(this.items[i][0]);
         if (group != excluded && (group <= 7 || group >= 12)) {
            boolean isNew = true;

            for(int j = 0; j < count; ++j) {
               if (buffer[j][0] == group) {
                  buffer[j][1] += this.items[i][1];
                  isNew = false;
                  break;
               }
            }

            if (isNew) {
               buffer[count][0] = group;
               buffer[count][1] = this.items[i][1];
               ++count;
            }
         }
      }

      if (count == 0) {
         return null;
      } else {
         int[][] result = new int[count][2];

         for(int i = 0; i < count; ++i) {
            result[i][0] = buffer[i][0];
            result[i][1] = buffer[i][1];
         }

         return result;
      }
   }

   /**
    * Finds the rows that can take part in a swap. Candidates are rows 0, 1 and 2, plus row 4 once
    * extended is set, that hold tiles, except row 2 when it is full. The reserve (5) joins when it
    * holds any group outside 8..11. Row 3 never qualifies.
    */
   public int[] getExchangeRows() {
      int[] candidates = new int[5];
      int count = 0;
      int groupCount = 0;
      int[][] groups = this.getAllGroups();
      if (groups != null) {
         groupCount = groups.length;
      }

      for(int row = 0; row < 6; ++row) {
         if (row == 5) {
            if (groupCount != 0) {
               candidates[count++] = row;
            }
         } else if ((row != 4 || this.extended) && row != 3 && this.countItems(row) != 0 && (row != 2 || !this.isRowFull(row))) {
            candidates[count++] = row;
         }
      }

      if (count == 0) {
         return null;
      } else {
         int[] moves = new int[count];

         int i;
         for(i = 0; i < count; ++i) {
            moves[i] = -1;
         }

         int moveCount = 0;

         // A candidate is kept when another candidate is the reserve, when it is the reserve
         // itself and another candidate exists, or when another candidate has a different first
         // group and a length greater than this row's tile count. Example: row 0 with two group-3
         // tiles and row 1 with one group-5 tile are both kept, since 2 < 5 and 1 < 4.
         for(i = 0; i < count; ++i) {
            int choice = -1;

            for(int j = 0; j < count; ++j) {
               if (j != i) {
                  if (candidates[i] == 5) {
                     choice = 5;
                     break;
                  }

                  if (candidates[j] == 5) {
                     choice = candidates[i];
                     break;
                  }

                  if (this.firstGroupOf(candidates[i]) != this.firstGroupOf(candidates[j]) && this.countItems(candidates[i]) < this.slots[candidates[j]].length) {
                     choice = candidates[i];
                     break;
                  }
               }
            }

            if (choice >= 0) {
               moves[moveCount++] = choice;
            }
         }

         // Fewer than two kept rows leave no pair to swap.
         if (moveCount < 2) {
            return null;
         } else {
            // Two options, one of them the reserve, where the reserve's only group equals the
            // other row's group, count as no option.
            if (moveCount == 2 && (moves[0] == 5 || moves[1] == 5) && groupCount == 1 && this.firstGroupOf(moves[0] == 5 ? moves[1] : moves[0]) == groups[0][0]) {
               moveCount = 0;
            }

            if (moveCount == 0) {
               return null;
            } else {
               int[] result = new int[moveCount];
               System.arraycopy(moves, 0, result, 0, moveCount);
               return result;
            }
         }
      }
   }

   /**
    * Looks only at the leftmost tile in the row and returns its group, or -1 when the row is
    * empty.
    */
   public int firstGroupOf(int row) {
      for(int i = 0; i < this.slots[row].length; ++i) {
         if (this.slots[row][i] != -1) {
            return this.groupOf(this.slots[row][i]);
         }
      }

      return -1;
   }

   /**
    * For each of rows 0, 1, 2 and 4 that holds tiles, returns {group of the first tile, occupied
    * count, row length} in row order, or null when all are empty. rows has room for exactly these
    * four.
    */
   public int[][] getRowGroups() {
      int[][] result = null;
      int[] rows = new int[4];
      int count = 0;

      int i;
      for(i = 0; i < 5; ++i) {
         if (i != 3 && this.countItems(i) > 0) {
            rows[count++] = i;
         }
      }

      if (count > 0) {
         result = new int[count][3];
      }

      for(i = 0; i < count; ++i) {
         for(int col = 0; col < this.slots[rows[i]].length; ++col) {
            if (this.slots[rows[i]][col] != -1) {
               result[i][0] = this.groupOf(this.slots[rows[i]][col]);
               result[i][1] = this.countItems(rows[i]);
               result[i][2] = this.slots[rows[i]].length;
               break;
            }
         }
      }

      return result;
   }

   /**
    * A board row takes the tile in its leftmost empty column, so it must have one: a full row
    * gives col -1 and the array write throws. The reserve takes the tile through addItem.
    */
   public void placeTile(int row, int tile) {
      int col = this.firstEmptySlot(row);
      if (row == 5) {
         this.addItem(tile);
      } else {
         this.slots[row][col] = tile;
      }

   }

   /**
    * Returns a column for board rows, but the reserve's slot index 25 for row 5.
    */
   public int firstEmptySlot(int row) {
      if (row == 5) {
         return 25;
      } else {
         for(int col = 0; col < this.slots[row].length; ++col) {
            if (this.slots[row][col] == -1) {
               return col;
            }
         }

         return -1;
      }
   }

   /**
    * Returns {tile, slot index} for each tile in the row. Active-group reserve entries expand to
    * one pair per unit with index 25, so {23, 2} gives two pairs. The array is sized by
    * countItems, which counts the same units.
    */
   public int[][] slotsOf(int row) {
      int[][] result = new int[this.countItems(row)][2];
      int count = 0;
      if (row == 5) {
         int group = GameState.activeGroup;

         for(int i = 0; i < this.itemCount; ++i) {
            if (this.groupOf(this.items[i][0]) == group) {
               int amount = this.items[i][1];

               for(int j = 0; j < amount; ++j) {
                  result[count][0] = this.items[i][0];
                  result[count][1] = 25;
                  ++count;
               }
            }
         }
      } else {
         for(int col = 0; col < this.slots[row].length; ++col) {
            if (this.slots[row][col] != -1) {
               result[count][0] = this.slots[row][col];
               result[count][1] = this.indexOfSlot(row, col);
               ++count;
            }
         }
      }

      return result;
   }

   /**
    * Appends {tile, toRow} moves to moveBuffer starting at pos and returns the next free pos,
    * leaving the source unchanged. A board row gives every tile it holds. The reserve gives at
    * most toRow's length in active-group units, taken entry by entry from a copy of the counts.
    */
   public int fillPlan(int pos, int fromRow, int toRow) {
      if (fromRow == 5) {
         int length = this.slots[toRow].length;
         int group = GameState.activeGroup;
         int remaining = this.countGroup(group);
         if (remaining > length) {
            remaining = length;
         }

         int[][] copy = new int[this.itemCount][2];

         for(int i = 0; i < this.itemCount; ++i) {
            for(int j = 0; j < 2; ++j) {
               copy[i][j] = this.items[i][j];
            }
         }

         // Example: entries {3, 2} and {23, 3}, active group 3 and a 4-slot target. The first
         // entry yields 3, 3 and leaves 2 to place; the second yields 23, 23, leaves 0 and ends
         // the loop.
         for(int i = 0; i < this.itemCount; ++i) {
            if (this.groupOf(copy[i][0]) == group) {
               int moved = 0;

               for(int j = 0; j < remaining; ++j) {
                  this.moveBuffer[pos][0] = copy[i][0];
                  this.moveBuffer[pos][1] = toRow;
                  ++pos;
                  ++moved;
                  --copy[i][1];
                  if (copy[i][1] <= 0) {
                     break;
                  }
               }

               remaining -= moved;
            }

            if (remaining <= 0) {
               break;
            }
         }

         return pos;
      } else {
         for(int col = 0; col < this.slots[fromRow].length; ++col) {
            if (this.slots[fromRow][col] != -1) {
               this.moveBuffer[pos][0] = this.slots[fromRow][col];
               this.moveBuffer[pos][1] = toRow;
               ++pos;
            }
         }

         return pos;
      }
   }

   /**
    * For a board row, empties columns 0 to amount - 1 whatever they hold. For the reserve, removes
    * up to amount units of the active group, draining entries in order and marking emptied ones
    * with id -1 until the compaction below.
    */
   public void clearSlots(int row, int amount) {
      if (row == 5) {
         int group = GameState.activeGroup;
         int remaining = this.countGroup(group);
         if (remaining > amount) {
            remaining = amount;
         }

         for(int i = 0; i < this.itemCount; ++i) {
            if (this.groupOf(this.items[i][0]) == group) {
               // An entry larger than what is left absorbs the rest, so nothing more is removed.
               if (this.items[i][1] > remaining) {
                  this.items[i][1] -= remaining;
                  if (this.items[i][1] == 0) {
                     this.items[i][0] = -1;
                  }
                  break;
               }

               remaining -= this.items[i][1];
               this.items[i][0] = -1;
            }

            if (remaining == 0) {
               break;
            }
         }

         // Compact the remaining reserve entries.
         int kept = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            if (this.items[i][0] != -1) {
               this.items[kept][0] = this.items[i][0];
               this.items[kept][1] = this.items[i][1];
               ++kept;
            }
         }

         this.itemCount = kept;
      } else {
         for(int col = 0; col < amount; ++col) {
            this.slots[row][col] = -1;
         }
      }

   }

   // Swaps the contents of two rows: plans both moves, then empties both rows.
   public void prepareMove(int fromRow, int toRow) {
      // Sized for both rows' contents, with the reserve counted in active-group units up to the
      // length of the other row, as fillPlan takes them.
      this.moveBuffer = new int[Math.min(this.countItems(fromRow), this.slots[fromRow == 5 ? toRow : fromRow].length)
            + Math.min(this.countItems(toRow), this.slots[toRow == 5 ? fromRow : toRow].length)][2];
      // Both plans are built before either row is cleared, because fillPlan reads the current
      // tiles. The reserve side is cleared by the other row's length, the same cap fillPlan used.
      // The tiles land only when applyMoves runs next.
      this.fillPlan(this.fillPlan(0, fromRow, toRow), toRow, fromRow);
      if (fromRow == 5) {
         this.clearSlots(fromRow, this.slots[toRow].length);
      } else {
         this.clearSlots(fromRow, this.slots[fromRow].length);
      }

      if (toRow == 5) {
         this.clearSlots(toRow, this.slots[fromRow].length);
      } else {
         this.clearSlots(toRow, this.slots[toRow].length);
      }

   }

   /**
    * Replays the plan of the latest prepareMove in order. Tiles fill the emptied rows from column
    * 0 on, and reserve units return through addItem. It needs a prepareMove first, as moveBuffer
    * starts out null.
    */
   public void applyMoves() {
      for(int i = 0; i < this.moveBuffer.length; ++i) {
         this.placeTile(this.moveBuffer[i][1], this.moveBuffer[i][0]);
      }

   }

   /**
    * For the reserve, gives count copies of index 25. For board rows, gives the indices of the
    * first count columns, capped at the row length, whether or not those columns are filled.
    */
   public int[] getSlotIds(int row, int count) {
      int[] result = null;
      if (row == 5) {
         result = new int[count];

         for(int i = 0; i < count; ++i) {
            result[i] = 25;
         }

         return result;
      } else {
         if (count > this.slots[row].length) {
            count = this.slots[row].length;
         }

         result = new int[count];

         for(int i = 0; i < count; ++i) {
            result[i] = this.indexOfSlot(row, i);
         }

         return result;
      }
   }
}

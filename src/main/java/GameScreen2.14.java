/**
 * Applies item pickups and consumable use to the player and inventory state inherited from
 * BaseCanvas, and computes item value and progress totals. applyItemEffect routes an item id by
 * range into count counters, the sorted activeFlags/pendingFlags lists, the slot table, or the
 * player's attack, defense, health, energy, experience and money. The lists stay ordered by
 * getTableField keys through updateByteList and updateSlotList. updateSlotList reports the slot row
 * it used through vars[12] and vars[78], so applyItemEffect must call it before reading either.
 * useConsumable then spends counters, clamps the player's stats and drops empty entries from
 * pendingFlags.
 */
public final class GameScreen2 extends GameConfig
{
    public PlayerState player;
    /**
     * Camera offset pair read by updateHudPosition, index 0 horizontal and index 1 vertical.
     */
    private int[] cameraPos = new int[2];
    /**
     * Rectangle from computeBounds. Index 0 plus half of index 2 gives the horizontal centre, and
     * index 1 plus 10 gives the popup's vertical anchor.
     */
    private int[] bounds2 = new int[4];
    private int[] dialogueFlags = new int[21];

    /**
     * Worked example: level 5, a rarity that maps to bonus 2, and class 1 (rate 50) give (5 + 2) *
     * 50 / 2 = 175.
     */
    public final int calculateValue(final int unit, final int level) {

        final int rarity = GameScreen.rarityColor(unit);

        // Three specific values returned by rarityColor map to bonuses 1 to 3, and every other
        // value maps to 0.
        int rare = 0;
        switch (rarity) {
            default: {
                rare = 0;
                break;
            }
            case 4044011: {
                rare = 2;
                break;
            }
            case 6674541: {
                rare = 1;
                break;
            }
            case 11689977: {
                rare = 3;
                break;
            }
        }

        final int cls2 = this.rewardTable[unit][0];

        // Any class outside 0 to 2 keeps the rate at 0, so the value comes out as 0 whatever the
        // level.
        int PPS = 0;
        switch (cls2) {
            case 2: {
                PPS = 40;
                break;
            }
            case 1: {
                PPS = 50;
                break;
            }
            case 0: {
                PPS = 60;
                break;
            }
        }

        return (level + rare) * PPS / 2;
    }

    /**
     * A column-0 value of 0 marks the row as free, which is what updateSlotList looks for when it
     * adds an entry. Columns 3 to 8 are set to -1 and column 2 to 1.
     */
    private void resetSlot(final int n) {
        this.partyData[n][0] = 0;
        this.partyData[n][1] = 0;
        this.partyData[n][2] = 1;
        this.partyData[n][3] = -1;
        this.partyData[n][4] = -1;
        this.partyData[n][5] = -1;
        this.partyData[n][6] = -1;
        this.partyData[n][7] = -1;
        this.partyData[n][8] = -1;
        this.expPoints[n] = 0;
    }

    /**
     * Returns a new index array into array2 rather than changing the given one. Mode 0 removes the
     * entry at slot n2 and frees that row. Mode 1 adds the type n2 in a newly claimed row, ordered
     * by getTableField kind 3 of each row's column 1.
     */
    private byte[] updateSlotList(final byte[] array, final byte[][] array2, final int n, final int n2) {
        byte[] array3 = null;
        if (n == 0)                    //remove
        {
            array3 = new byte[array.length - 1];
            final int position = this.indexOfByte((byte) n2, array);
            // j defaults to the last position, or stops at the first listed row that is already
            // free. Entries after the removed position are shifted down only up to j.
            int j = array.length - 1;
            for (int i = 0; i < array.length; ++i) {
                if (array2[array[i]][0] == 0) {
                    j = i;
                    break;
                }
            }
            for (int k = 0; k < position; ++k) {
                array3[k] = array[k];
            }
            for (int l = position; l < j; ++l) {
                array3[l] = array[l + 1];
            }
            this.resetSlot(n2);
        } else if (n == 1)                                            //add
        {
            // When the list is full, nothing changes and vars[78] = -1 tells the caller no row was
            // claimed.
            if (array.length >= maxListSize) {
                vars[78] = -1;
                return array;
            }

            // Claims the first row whose column 0 is 0. If every row is in use, vars[12] keeps its
            // previous value.
            for (int i1 = 0; i1 < array2.length; ++i1)            //get free slot
            {
                if (array2[i1][0] == 0) {
                    vars[12] = (short) i1;
                    break;
                }
            }

            array3 = new byte[array.length + 1];
            // The insertion point defaults to the end. It becomes 0 when the new key is smaller
            // than a listed key, or lands between two used neighbours whose keys bracket it.
            int n3 = array.length;
            final int length = array.length;
            for (int n4 = 0; n4 < array.length; ++n4) {
                if (this.getTableField(n2, 3) < this.getTableField(array2[array[n4]][1], 3)) {
                    n3 = 0;
                    break;
                }
                if (array2[array[n4]][0] == 1 && n4 != array.length - 1 && this.getTableField(n2, 3) >= this.getTableField(array2[array[n4]][1], 3) && this.getTableField(n2, 3) < this.getTableField(array2[array[n4 + 1]][1], 3)) {
                    n3 = n4 + 1;
                    break;
                }
            }
            for (int n5 = 0; n5 < n3; ++n5) {
                array3[n5] = array[n5];
            }
            for (int n6 = length; n6 > n3; --n6) {
                array3[n6] = array[n6 - 1];
            }
            // The claimed row is reset, marked used, and tagged with type n2. vars[78] echoes the
            // row so callers can tell success from the full case.
            array3[n3] = (byte) vars[12];
            this.resetSlot(vars[12]);
            array2[vars[12]][0] = 1;
            array2[vars[12]][1] = (byte) n2;
            vars[78] = vars[12];
        }
        return array3;
    }

    /**
     * Byte counterpart of updateIntList, with the same rules: a missing id on remove or a
     * duplicate on add returns the original array unchanged.
     */
    private byte[] updateByteList(final byte[] array, final int n, final int n2, final int n3) {
        byte[] array2 = null;
        int length = array.length;
        final int length2 = array.length;
        if (n2 == 0)                    //remove
        {
            array2 = new byte[array.length - 1];
            for (int i = 0; i < array.length; ++i) {
                if (array[i] == n) {
                    length = i;
                    break;
                }
            }
            if (length == array.length) {
                return array;
            }
            for (int j = 0; j < length; ++j) {
                array2[j] = array[j];
            }
            for (int k = length; k < array2.length; ++k) {
                array2[k] = array[k + 1];
            }
        } else    //add, kept sorted by getTableField
        {
            array2 = new byte[array.length + 1];
            for (int l = 0; l < array.length; ++l) {
                if (n == array[l]) {
                    return array;
                }
                if (this.getTableField(n, n3) < this.getTableField(array[l], n3)) {
                    length = l;
                    break;
                }
                if (l == array.length - 1 && this.getTableField(n, n3) > this.getTableField(array[l], n3)) {
                    length = l + 1;
                    break;
                }
                if (this.getTableField(n, n3) > this.getTableField(array[l], n3) && this.getTableField(n, n3) < this.getTableField(array[l + 1], n3)) {
                    length = l + 1;
                    break;
                }
            }
            for (int n4 = 0; n4 < length; ++n4) {
                array2[n4] = array[n4];
            }
            for (int n5 = length2; n5 > length; --n5) {
                array2[n5] = array[n5 - 1];
            }
            array2[length] = (byte) n;
        }
        return array2;
    }

    /**
     * Returns a new array with id n removed (n2 == 0) or inserted (otherwise) in ascending order
     * of getTableField(id, n3). An empty array on add gets n at position 0, because the search
     * loop never runs and the copy loops do nothing.
     */
    private int[] updateIntList(final int[] array, final int n, final int n2, final int n3) {
        int[] array2 = null;
        int length = array.length;
        final int length2 = array.length;
        if (n2 == 0)                    //remove
        {
            array2 = new int[array.length - 1];
            for (int i = 0; i < array.length; ++i) {
                if (array[i] == n) {
                    length = i;
                    break;
                }
            }
            // The id was not found, so the array comes back as given. The preallocated shorter
            // array is discarded.
            if (length == array.length) {
                return array;
            }
            for (int j = 0; j < length; ++j) {
                array2[j] = array[j];
            }
            for (int k = length; k < array2.length; ++k) {
                array2[k] = array[k + 1];
            }
        } else    //add, kept sorted by getTableField
        {
            array2 = new int[array.length + 1];
            // The scan stops at the first element whose key is larger (insert before it), at the
            // last element when the new key is larger (append), or between two neighbours that
            // bracket the new key.
            for (int l = 0; l < array.length; ++l) {
                if (n == array[l]) {
                    return array;
                }
                if (this.getTableField(n, n3) < this.getTableField(array[l], n3)) {
                    length = l;
                    break;
                }
                if (l == array.length - 1 && this.getTableField(n, n3) > this.getTableField(array[l], n3)) {
                    length = l + 1;
                    break;
                }
                if (this.getTableField(n, n3) > this.getTableField(array[l], n3) && this.getTableField(n, n3) < this.getTableField(array[l + 1], n3)) {
                    length = l + 1;
                    break;
                }
            }
            for (int n4 = 0; n4 < length; ++n4) {
                array2[n4] = array[n4];
            }
            for (int n5 = length2; n5 > length; --n5) {
                array2[n5] = array[n5 - 1];
            }
            array2[length] = n;
        }
        return array2;
    }

    /**
     * n is the item id and n2 the amount added. n3 is never read.
     */
    private void applyItemEffect(final int n, int n2, final int n3) {
        if (n >= 0 && n <= 2)
        {
            this.slotKinds = this.updateByteList(this.slotKinds, n, 1, 0);
            this.itemCounts[n] += n2;
        }
        // Ids 8 and 12 to 17 go into both sorted lists and are capped at 999 when counts[2] is 1,
        // otherwise at 10. For example, 8 held plus 5 picked up becomes 10.
        if ((n >= 12 && n <= 17) || n == 8)
        {
            this.slotKinds = this.updateByteList(this.slotKinds, n, 1, 0);
            this.stockList = this.updateByteList(this.stockList, n, 1, 0);
            this.joinBuffers();
            this.itemCounts[n] += n2;
            if (this.itemCounts[n] > ((this.itemCounts[2] == 1) ? 999 : 10)) {
                this.itemCounts[n] = ((this.itemCounts[2] == 1) ? 999 : 10);
            }
        }
        if (n >= 18 && n <= 27)
        {
            // The counters for 18 to 27 are rebuilt from scratch by tallying each listed slot's
            // type, so they always match the slot list.
            this.roleData = this.updateSlotList(this.roleData, this.partyData, 1, n - 18);
            for (int i = 18; i <= 27; ++i) {
                this.itemCounts[i] = 0;
            }
            for (int j = 0; j < this.roleData.length; ++j) {
                final int[] counts = this.itemCounts;
                final int n4 = 18 + this.partyData[this.roleData[j]][1];
                ++counts[n4];
            }
            // Reads the row that updateSlotList just recorded in vars[12] and marks that type as
            // seen in levelCounts.
            if (this.enabledBytes[this.partyData[vars[12]][1]] == 0) {
                this.enabledBytes[this.partyData[vars[12]][1]] = 1;
            }
            // Event 111 fires once totalYield reaches 80, for example eight levelCounts entries of
            // 1.
            if (this.totalYield() >= 80) {
                this.markEventTriggered(111);
            }
            this.joinBuffers();
        }
        if (n == 4)
        {
            this.player.hitBox[0] += 10;
        } else if (n == 5)
        {
            this.player.offset[0] += 5;
        } else if (n == 6)
        {
            final int[] health = this.player.speedLimits;
            final int n5 = 1;
            health[n5] += 20;
        } else if (n == 7)
        {
            this.player.size[1] += 10;
        } else if (n == 3)
        {
            // Experience is granted in chunks of at most 9999. For example, 25000 is given as
            // 9999, 9999 and 7002.
            for (int k = this.experienceForLevel(this.player.timeRange[0]); k > 0; k -= 9999) {
                if (k <= 9999) {
                    this.gainExperience(this.player, k);
                } else {
                    this.gainExperience(this.player, 9999);
                }
            }
        } else if (n >= 9 && n <= 11) {
            // Ids 9, 10 and 11 give 1, 10 and 100 coins. The amount is kept in money[1] for the
            // floating number and added to money[0].
            final int[] array = {1, 10, 100};
            this.player.cornerOffsets[1] = array[n - 9];
            if (this.player.cornerOffsets[1] > 9999) {
                this.player.cornerOffsets[1] = 9999;
            }
            final int[] money = this.player.cornerOffsets;
            final int n7 = 0;
            money[n7] += this.player.cornerOffsets[1];
            this.bounds2 = this.getBounds((Actor) this.player);
            this.drawStatus(this.player, 0, this.player.cornerOffsets[1], this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] + 10);
        }
        // Every id from 4 to 17 also shows a popup centred horizontally over the player, 10 below
        // the top of its bounds.
        if (n >= 4 && n <= 17) {
            this.bounds2 = this.getBounds((Actor) this.player);
            this.drawIcon(this.player, n, this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] + 10);
        }
    }

    // Sort key of an entry: its position in the ordering table of the given kind, or -1.
    private int getTableField(final int n, final int n2) {
        int indexOf = -1;
        if (n2 == 0)
        {
            indexOf = this.indexOfInt(n, new int[]{0, 1, 2, 28, 3, 4, 5, 6, 7, 8, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27});
        } else if (n2 == 1) {
            // Kind 1 looks up column 3 of itemTable for entry n, so the key equals that value when
            // it is between 0 and 60.
            indexOf = this.indexOfInt(this.eventTable[n][3], new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60});
        } else if (n2 == 3) {
            indexOf = this.indexOfInt(n, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        }
        return indexOf;
    }

    /**
     * Each levelCounts entry counts 10 toward the total.
     */
    public final int totalYield() {
        int n = 0;
        for (int i = 0; i < this.enabledBytes.length; ++i) {
            n += this.enabledBytes[i];
        }
        return n * 10;
    }

    /**
     * Mean of column 0 scaled by 100 with integer division. For example, column values 1, 1, 1, 0
     * give 300 / 4 = 75. An empty table throws ArithmeticException.
     */
    public final int averagePercent() {
        int n = 0;
        for (int i = 0; i < this.flagRows.length; ++i) {
            n += this.flagRows[i][0];
        }
        return n * 100 / this.flagRows.length;
    }

    /**
     * Plain sum of yields with no scaling.
     */
    public final int sumCounts() {
        int n = 0;
        for (int i = 0; i < this.stateBytes.length; ++i) {
            n += this.stateBytes[i];
        }
        return n;
    }

    /**
     * Same calculation as averagePercent, but over progressTable column 0, with the same
     * divide-by-zero case on an empty table.
     */
    public final int percentComplete() {
        int n = 0;
        for (int i = 0; i < this.shopItems.length; ++i) {
            n += this.shopItems[i][0];
        }
        return n * 100 / this.shopItems.length;
    }

    /**
     * Does nothing unless at least one of item n is held. Ids outside 12 to 17 only go through the
     * clamping and the empty check below.
     */
    private void useConsumable(final int n) {
        if (this.itemCounts[n] > 0) {
            switch (n) {
                case 12: {
                    final int[] health = this.player.speedLimits;
                    final int n2 = 0;
                    health[n2] += 100;
                    final int[] counts = this.itemCounts;
                    final int n3 = n;
                    --counts[n3];
                    break;
                }
                case 13: {
                    final int[] health2 = this.player.speedLimits;
                    final int n4 = 0;
                    health2[n4] += 300;
                    final int[] counts2 = this.itemCounts;
                    final int n5 = n;
                    --counts2[n5];
                    break;
                }
                case 14: {
                    final int[] health3 = this.player.speedLimits;
                    final int n6 = 0;
                    health3[n6] += 600;
                    final int[] counts3 = this.itemCounts;
                    final int n7 = n;
                    --counts3[n7];
                    break;
                }
                case 15: {
                    final int[] energy = this.player.size;
                    final int n8 = 0;
                    energy[n8] += 200;
                    final int[] counts4 = this.itemCounts;
                    final int n9 = n;
                    --counts4[n9];
                    break;
                }
                case 16: {
                    // Id 16 refills energy to its maximum and sets vars[6] to 375. Id 17 only uses
                    // up the item.
                    this.player.size[0] = this.player.size[1];
                    vars[6] = 375;
                    final int[] counts5 = this.itemCounts;
                    final int n11 = n;
                    --counts5[n11];
                    break;
                }
                case 17: {
                    final int[] counts6 = this.itemCounts;
                    final int n12 = n;
                    --counts6[n12];
                    break;
                }
            }
            // Health and energy are capped at their maxima in index 1, so overhealing is lost.
            if (this.player.speedLimits[0] > this.player.speedLimits[1]) {
                this.player.speedLimits[0] = this.player.speedLimits[1];
            }
            if (this.player.size[0] > this.player.size[1]) {
                this.player.size[0] = this.player.size[1];
            }
            // Once the last item of a kind is used, its id leaves pendingFlags. It stays in
            // activeFlags.
            if (this.itemCounts[n] == 0) {
                this.stockList = this.updateByteList(this.stockList, n, 0, 0);
            }
        }
    }

    /**
     * The results are narrowed to short, so sums outside the short range wrap around.
     */
    private void updateHudPosition() {
        vars[13] = (short) (this.cameraPos[0] + vars[19]);
        vars[14] = (short) (this.cameraPos[1] + vars[20] + 240);
    }

}

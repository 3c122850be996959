/*
 * Holds the methods that the other pieces call and that no piece held: the title menu's confirm
 * dispatch, the screen flash (counters[0] ticks left, [1] kind, [2] length, [5] end code), the
 * return to the title music, and the small monster helpers of the update pieces.
 */
public final class GameScreen2 extends GameConfig {

    /**
     * Runs the title entry under the cursor on confirm. The codes are the role-33 label frames:
     * 1 new game, 2 continue, 3 settings, 4 help, 5 about, 6 quit, 7 QQ score, 8 more games. Over a
     * save, a new game first shows the box of menuPhase 1: -6 blanks the save record (marker -1,
     * which loading takes for no save) and goes on as a new game, -7 closes the box.
     */
    private void handleTitleMenu(byte[] entries) {
        if (menuPhase == 1) {
            if (getStatus(-7) == 1) {
                resetStatuses();
                menuPhase = 0;
            }
            if (getStatus(-6) != 1) return;
            byte[] blank = new byte[8001];
            blank[0] = -1;
            Encoder store = new Encoder(rmsName);
            store.set(1, blank, 0, blank.length);
            store.close();
            vars[34] = -1;
            menuPhase = 0;
        }
        if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
            resetStatuses();
            byte entry = entries[choices[currentSlot][animFrames[currentSlot]][0]];
            switch (entry) {
                case 1:
                    if (vars[34] > 0) {
                        menuPhase = 1;
                        break;
                    }
                    // The prologue, scene 44, is loaded by state 37.
                    vars[16] = 44;
                    counters2[2] = 0;
                    pushInt(actionCodes2, 37);
                    break;
                case 2:
                    counters2[2] = 0;
                    pushInt(actionCodes2, 32);
                    break;
                case 4:
                    // Help opens on page 0 of 2, then goes on as settings and about do.
                    vars[66] = 0;
                    vars[67] = 2;
                    initFormation();
                case 3:
                case 5:
                    stopMusic();
                    pushInt(actionCodes2, 4);
                    pushByte(modes, entry);
                    break;
                case 6:
                    renderer.requestStop();
                    break;
                case 7:
                    // cursorItem 0: leaving the score pages returns to this menu.
                    resultData[0] = 41;
                    resultData[2] = 0;
                    cursorItem = 0;
                    stopMusic();
                    pushInt(actionCodes2, 4);
                    pushByte(modes, 33);
                    break;
                case 8:
                    stopMusic();
                    pushInt(actionCodes2, 4);
                    pushByte(modes, 35);
                    break;
            }
        }
    }

    /**
     * Starts a flash of the given kind for ticks ticks; endCode is left in counters[5] for the
     * caller that waits for the flash to end.
     */
    private void startFlash(int kind, int ticks, int endCode) {
        counters[0] = ticks;
        counters[1] = kind;
        counters[2] = ticks;
        counters[5] = endCode;
    }

    // Counts the flash down; true on the tick it ends.
    private boolean updateFlash() {
        return counters[0] > 0 && --counters[0] == 0;
    }

    private void stopFlash() {
        counters[0] = 0;
    }

    /**
     * Covers the screen in white while a flash runs: kind 2 (the teleport, followed by the white
     * screen of state 35) fades in, the other kinds fade out.
     */
    private void drawFlash() {
        if (counters[0] > 0) {
            int alpha = 255 * counters[0] / counters[2];
            GameScreen.drawFrameAlpha(counters[1] == 2 ? 255 - alpha : alpha, 0xFFFFFF, 0, 0, 320, 240, null);
        }
    }

    // Back on the title from the more-games page: its music plays again, as from the other pages.
    private void restoreScreen() {
        playMusic(cursorPositions[0][0], -1);
    }

    /**
     * 1 when the hero's body box meets the box q placed on the unit ({x, y} offsets from its
     * position, width, height), else 0.
     */
    private int detectTarget(GameObject hero, GameObject unit, int[] q, int dir) {
        int[] box = getBounds(hero);
        return collide(unit.posX + q[0], unit.posY + q[1], q[2], q[3], box[0], box[1], box[2], box[3], dir) < 3000 ? 1 : 0;
    }

    // First update of a monster or drop: its frame data is set for the action it holds.
    private void initObject(GameObject obj) {
        obj.initFlag = 1;
        handleKey(obj, obj.frameOffsets[0], -1);
    }

    // Puts a unit back at x, y; dirty makes its next action start from the first frame.
    private void placeActor(Monster unit, int role, int x, int y) {
        unit.frameIndex = role;
        GameObject.setPosition(unit, x, y);
        unit.dirty = true;
    }

    private void setActorVelocity(Actor actor, int vx, int vy) {
        actor.dirs[0] = vx;
        actor.dirs[1] = vy;
    }

    // A boss's health reached 0: its state 4 (updateMonster) winds it down and gives the rewards.
    private void onMonsterKilled(PlayerState hero, GameObject boss, int type) {
        pushInt(boss.history, 4);
    }

    // 0 to bound - 1, from this screen's own random source.
    private int randomOffset(int bound) {
        return Math.abs(random.nextInt() % bound);
    }
}

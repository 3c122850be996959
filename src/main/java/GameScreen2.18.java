/*
 * Runs a group of menu and purchase screens on the base canvas: it steps a charge counter toward
 * its target and, when the target is reached, grants gold, levels or a map item. Counter values
 * are read from one record store by loadChargeProgress; saveChargeResult writes them back after
 * each advanceCharge, together with a fixed-layout snapshot of the hero and the world.
 * handleDialogKeys is a small state machine that collects a digit string and sends it with the
 * best score, which computeScore weights and saveScore stores. handleLinkMenu cycles among three
 * configured links and opens the one chosen.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen2
  extends GameConfig
{
  private GameScreen renderer;
  private Image[] iconImages = new Image[10];
  public byte[][][] choices = new byte[5][5][3];
  public PlayerState player;
  private GameObject[] effectList = new GameObject[0];
  private int[] cameraPos = new int[2];
  private int currentAction = 0;
  /**
   * Slot 1 holds the menu state to return to; the exits pass it back through
   * setMenuState(menuState, menuState[1]).
   */
  int[] actionCodes2 = {40, 33};
  /**
   * Slot 0 is the current page and slot 1 the page to restore; the score is sent only when slot 0
   * is 33 or 34, and restoreScreen runs on exit when it is 1.
   */
  public byte[] modes = new byte[2];
  private int[][] cursorPositions = new int[2][3];
  /**
   * Slot 0 is the weighted total, slot 1 the best total so far, slot 2 the latest total, and slots
   * 31 to 33 its three parts; all 34 ints are stored by saveScore.
   */
  private int[] actionCodes = new int[34];
  /**
   * Digit string built in dialog state 45, capped at 13 characters.
   */
  private String phoneNumber;
  private boolean callSucceeded;
  private boolean active;
  /**
   * Slot 0 is the current dialog state (the keyAct switch cases), slot 1 the state it came from,
   * and slot 2 a mode value set to 0, 1 or 2.
   */
  private int[] resultData;
  /**
   * Always kept in 0..2 by handleLinkMenu, with wrap-around in both directions.
   */
  public int level;
  
  /**
   * Each charge row holds a repeat flag [0], a step [1], a target [2] and the current count [3];
   * the step must not be zero because it is a divisor. For example, with step 1 and target 3, the
   * first call leaves count 1 and remainingSteps 2 (screenState 4), and the third call reaches 3,
   * grants the reward and sets screenState 2.
   */
  private void advanceCharge()
  {
    chargeProgress[chargeIndex][3] += chargeProgress[chargeIndex][1];
    // Computed before the repeat reset, so a finished charge reports 0 or less here even when its
    // count goes back to 0.
    stepValue = ((chargeProgress[chargeIndex][2] - chargeProgress[chargeIndex][3]) / chargeProgress[chargeIndex][1]);
    if (chargeProgress[chargeIndex][3] >= chargeProgress[chargeIndex][2])
    {
      if (chargeProgress[chargeIndex][0] == 1) {
        chargeProgress[chargeIndex][3] = 0;
      }
      // Captured before any experience is added, so the level ranges below stay fixed while the
      // hero levels up during the loops.
      int startLevel = player.timeRange[0];
      switch (chargeIndex)
      {
      case 0: 
        player.cornerOffsets[0] += 5000;
        break;
      case 1: 
        if (Device.getVariant() == 0) {
          player.cornerOffsets[0] += 10000;
        } else {
          player.cornerOffsets[0] += 30000;
        }
        break;
      case 2: 
        player.cornerOffsets[0] += 100000;
        break;
      case 3: 
        player.speedLimits[0] = player.speedLimits[1];
        player.size[0] = player.size[1];
        for (int i = startLevel; i < startLevel + 3; i++) {
          // Each level's experience is fed in pieces of at most 9999; a need of 25000 is given as
          // 9999, 9999 and 7002.
          for (int exp = experienceForLevel(i); exp > 0; exp -= 9999) {
            if (exp <= 9999) {
              gainExperience(player, exp);
            } else {
              gainExperience(player, 9999);
            }
          }
        }
        player.flags[1] = false;
        setScriptPosition(player, 0, 0);
        player.dirty = true;
        break;
      case 4: 
        player.speedLimits[0] = player.speedLimits[1];
        player.size[0] = player.size[1];
        for (int j = startLevel; j < startLevel + 10; j++) {
          for (int exp = experienceForLevel(j); exp > 0; exp -= 9999) {
            if (exp <= 9999) {
              gainExperience(player, exp);
            } else {
              gainExperience(player, 9999);
            }
          }
        }
        player.flags[1] = false;
        setScriptPosition(player, 0, 0);
        player.dirty = true;
        stunTimer[0] = 3750;
        setActorFrame(player, 19, vars[90] == 1 ? 81 : 80, 0, 0, player.facing, 26, 1, 1, -1, 1, 0);
        player.counters[0] = 2;
        break;
      case 5: 
      case 6: 
        // Only the first map object whose id equals entryIndex is used: it is marked taken, its
        // item is added, and its data fills the party row selected by gameVars[78].
        if (mapObjects[currentMap].length > 0) {
          for (int i = 0; i < mapObjects[currentMap].length; i++) {
            if (subStage == mapObjects[currentMap][i][0][0])
            {
              mapObjects[currentMap][i][1][3] = 1;
              applyItemEffect(mapObjects[currentMap][i][1][2], 1, 0);
              if (mapObjects[currentMap][i][1][2] == 21) {
                markEventTriggered(99);
              } else if (mapObjects[currentMap][i][1][2] == 23) {
                markEventTriggered(101);
              } else if (mapObjects[currentMap][i][1][2] == 25) {
                markEventTriggered(109);
              }
              partyData[vars[78]][2] = 4;
              partyData[vars[78]][3] = 1;
              partyData[vars[78]][4] = mapObjects[currentMap][i][1][7];
              partyData[vars[78]][5] = 1;
              partyData[vars[78]][6] = mapObjects[currentMap][i][1][8];
              partyData[vars[78]][7] = 1;
              partyData[vars[78]][8] = mapObjects[currentMap][i][1][9];
              expPoints[vars[78]] = 0;
              // Scaled by the class stat as a percentage; an object value of 150 with a class stat
              // of 40 gives 60.
              weaponPower[vars[78]] = 
                mapObjects[currentMap][i][1][6] * baseStats[partyData[vars[78]][1]][0] / 100;
              effectList[0] = null;
              changeLevel(vars[78]);
              break;
            }
          }
        }
        break;
      default: 
        break;
      }
      // Both outcomes persist the updated counter, so progress survives even when the target has
      // not been reached.
      saveChargeResult();
      screenState = 2;
    }
    else
    {
      saveChargeResult();
      screenState = 4;
    }
  }
  
  /**
   * The snapshot store holds 2000 four-byte ints after the marker byte, so a record of any other
   * length than 8001 bytes is replaced by a zeroed one before it is read. Only the slots for the
   * current chargeIndex are overwritten, and every other slot keeps its stored value.
   */
  private void saveChargeResult()
  {
    int[] r = new int[2000];
    int size = 1 + (r.length << 2);
    byte[] cache = new byte[size];
    byte[] b = new byte[4];
    Encoder t = new Encoder(rmsName);
    // the save record starts with one marker byte
    if (t.size() == 0)
    {
      cache[0] = -1;
      t.add(cache, 0, cache.length);
    }
    else if ((cache = t.get(1)).length != size)
    {
      cache = new byte[size];
      cache[0] = -1;
      t.set(1, cache, 0, cache.length);
    }
    int pos = 1;
    for (int i = 0; i < r.length; i++)
    {
      for (int j = 0; j < b.length; j++) {
        b[j] = cache[(pos++)];
      }
      r[i] = ((int)GameUtils.bytesToLong(b));
    }
    switch (chargeIndex)
    {
    case 0: 
    case 1: 
    case 2: 
      // Gold charges change only slot 505.
      r[505] = player.cornerOffsets[0];
      break;
    case 3: 
    case 4: 
      // Level charges store level, experience, cap, maximum hp and mp, and skill points in slots
      // 496 to 504.
      r[496] = player.timeRange[0];
      r[497] = player.hitBox[0];
      r[498] = player.offset[0];
      r[502] = player.speedLimits[1];
      r[503] = player.size[1];
      r[504] = player.location[0];
      break;
    case 5: 
    case 6: 
      {
        // Map-item charges save position in 499 to 501, then party, items, slots, map objects,
        // flags and switches at their fixed offsets; these offsets must not overlap as array sizes
        // change.
        r[499] = player.currentAction;
        r[500] = player.direction;
        r[501] = player.nextState;
        int i = 292;
        for (int j = 0; j < expPoints.length; j++) {
          r[(i++)] = expPoints[j];
        }
        i = 322;
        for (int j = 0; j < weaponPower.length; j++) {
          r[(i++)] = weaponPower[j];
        }
        copyBytesToInts(r, 382, spawnBytesLen, roleData);
        packTableBytes(r, 22, partyData);
        packTileFlags(r, 1714, mapObjects);
        i = 1638;
        for (int k = 0; k < flagRows.length; k++) {
          for (int j = 0; j < flagRows[k].length; j++) {
            r[(i++)] = flagRows[k][j];
          }
        }
        i = 1704;
        for (int j = 0; j < enabledBytes.length; j++) {
          r[(i++)] = enabledBytes[j];
        }
        break;
      }
    default: 
      break;
    }
    int i = 1;
    for (int j = 0; j < r.length; j++)
    {
      byte[] temp = GameUtils.toBytes(r[j], 4);
      for (int k = 0; k < temp.length; k++) {
        cache[(i++)] = temp[k];
      }
    }
    // The whole record is rewritten as record 1 after re-encoding every int.
    t.set(1, cache, 0, cache.length);
    t.close();
    
    // The second store holds only each row's current count followed by chargeExtra, four bytes
    // each.
    r = new int[chargeProgress.length + 1];
    cache = new byte[r.length << 2];
    
    int c = 0;
    for (int j = 0; j < chargeProgress.length; j++) {
      r[(c++)] = chargeProgress[j][3];
    }
    r[c] = chargeExtra;
    i = 0;
    for (int j = 0; j < r.length; j++)
    {
      b = GameUtils.toBytes(r[j], 4);
      for (int k = 0; k < b.length; k++) {
        cache[(i++)] = b[k];
      }
    }
    if ((t = new Encoder(smsKey)).size() == 0) {
      t.add(cache, 0, cache.length);
    } else {
      t.set(1, cache, 0, cache.length);
    }
    t.close();
  }
  
  /**
   * Reads the charge counts back in the order saveChargeResult writes them. A missing or wrongly
   * sized record is first replaced by one holding zero counts and chargeExtraDefault, so the
   * decode loop always has a record of the right length to read.
   */
  private void loadChargeProgress()
  {
    int[] values = new int[chargeProgress.length + 1];
    int size = values.length << 2;
    byte[] b = new byte[size];
    byte[] t = new byte[4];
    Encoder q = new Encoder(smsKey);
    if (q.size() == 0)
    {
      values[chargeProgress.length] = chargeExtraDefault;
      int i = 0;
      for (int j = 0; j < values.length; j++)
      {
        t = GameUtils.toBytes(values[j], 4);
        for (int k = 0; k < t.length; k++) {
          b[(i++)] = t[k];
        }
      }
      q.add(b, 0, b.length);
    }
    else if ((b = q.get(1)).length != size)
    {
      b = new byte[size];
      values[chargeProgress.length] = chargeExtraDefault;
      int i = 0;
      for (int j = 0; j < values.length; j++)
      {
        t = GameUtils.toBytes(values[j], 4);
        for (int k = 0; k < t.length; k++) {
          b[(i++)] = t[k];
        }
      }
      q.set(1, b, 0, b.length);
    }
    int i = 0;
    for (int j = 0; j < values.length; j++)
    {
      for (int k = 0; k < t.length; k++) {
        t[k] = b[(i++)];
      }
      values[j] = ((int)GameUtils.bytesToLong(t));
    }
    i = 0;
    for (int j = 0; j < chargeProgress.length; j++) {
      chargeProgress[j][3] = values[(i++)];
    }
    chargeExtra = values[i];
    q.close();
  }
  
  /**
   * Builds objects for the first entry of s whose id equals i, but only once charge 0 has reached
   * its target. An entry whose [1][4] is 5 is also skipped once any of three fixed map objects is
   * marked taken. Rows after the header map to array slots one lower, and rows whose [3] is not 0
   * leave their slot null. When nothing is created, the result is an empty array rather than null.
   */
  private GameObject[] createChargeObjects(int i, byte[][][] s)
  {
    boolean middle = true;
    GameObject[] objs = null;
    if (s.length > 0) {
      for (int j = 0; j < s.length; j++) {
        if ((middle) && 
          (s[j][0][0] == i) && 
          (chargeProgress[0][3] >= chargeProgress[0][2]) && ((s[j][1][4] != 5) || ((mapObjects[1][0][1][3] != 1) && (mapObjects[16][0][1][3] != 1) && (mapObjects[18][0][1][3] != 1))))
        {
          objs = new GameObject[s[j].length - 1];
          int q = 1;
          for (int k = 0; q < s[j].length; k++)
          {
            if (s[j][q][3] == 0)
            {
              // Cleared once a single object is made, which stops later entries of s from
              // replacing this array.
              middle = false;
              objs[k] = new GameObject();
              objs[k].path = new int[1][12];
              
              objs[k].spriteId = s[j][q][2];
              
              objs[k].frameIndex = 28;
              
              handleKey((Actor)objs[k], (int)s[j][q][5], 0);
              
              GameObject.setPosition(objs[k], s[j][q][0] * tileWidth, s[j][q][1] * tileHeight);
              objs[k].delay = 1;
              objs[k].setTile(tileMap, 0, 4, 0);
              // Type 65 starts with action 79; every other type starts with 58.
              if (s[j][q][5] == 65) {
                setActorFrame(objs[k], 0, 79, 0, 0, 1, 26, 0, 1, -1, 1, 0);
              } else {
                setActorFrame(objs[k], 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
              }
            }
            q++;
          }
        }
      }
    }
    if (middle) {
      objs = new GameObject[0];
    }
    return objs;
  }
  
  /**
   * keyAct selects the dialog state. State 40 moves to 41, 41 starts digit entry in 45 or exits,
   * 45 sends and moves to 46, and 46 moves to 43, which can open a link. Each forward move records
   * the old state in dialogState[1].
   */
  private void handleDialogKeys(int keyCode, byte keyState, int keyAct)
  {
    boolean p = false;
    switch (keyAct)
    {
    case 40: 
      if (getStatus(-7) == 1)
      {
        resultData[2] = 1;
        resultData[1] = resultData[0];
        resultData[0] = 41;
      }
      break;
    case 41: 
      if ((getStatus(-6) == 1) || (getStatus(-5) == 1) || (getStatus(103) == 1))
      {
        phoneNumber = "";
        resultData[1] = resultData[0];
        resultData[0] = 45;
      }
      if (getStatus(-7) == 1) {
        p = true;
      }
      break;
    case 43: 
      if ((getStatus(-6) == 1) || (getStatus(-5) == 1) || (getStatus(103) == 1))
      {
        renderer.openUrl("http://games.example");
        resetStatuses();
      }
      if (getStatus(-7) == 1) {
        p = true;
      }
      break;
    case 44: 
      if (getStatus(-7) == 1) {
        p = true;
      }
      break;
    case 45: 
      if (active)
      {
        // letter keys act as digit keys
        switch (keyCode)
        {
        case 109: 
          phoneNumber = (phoneNumber + "0");
          currentAction = 0;
          break;
        case 121: 
          phoneNumber = (phoneNumber + "3");
          currentAction = 0;
          break;
        case 98: 
          phoneNumber = (phoneNumber + "8");
          currentAction = 0;
          break;
        case 114: 
          phoneNumber = (phoneNumber + "1");
          currentAction = 0;
          break;
        case 116: 
          phoneNumber = (phoneNumber + "2");
          currentAction = 0;
          break;
        case 118: 
          phoneNumber = (phoneNumber + "7");
          currentAction = 0;
          break;
        case 102: 
          phoneNumber = (phoneNumber + "4");
          currentAction = 0;
          break;
        case 103: 
          phoneNumber = (phoneNumber + "5");
          currentAction = 0;
          break;
        case 104: 
          phoneNumber = (phoneNumber + "6");
          currentAction = 0;
          break;
        case 110: 
          phoneNumber = (phoneNumber + "9");
          currentAction = 0;
          break;
        case 117: 
          // Both branches drop the last character or leave the string empty, so deleting from an
          // empty string does nothing.
          if (phoneNumber.length() > 1) {
            phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
          } else {
            phoneNumber = phoneNumber.substring(0, 0);
          }
          currentAction = 0;
          break;
        default: 
          break;
        }
        if (phoneNumber.length() > 13) {
          phoneNumber = phoneNumber.substring(0, 13);
        }
        if (getStatus(-6) == 1)
        {
          if (phoneNumber.length() == 0) {
            phoneNumber = "0";
          }
          // Sending happens only on pages 33 and 34; on other pages the -6 key just resets
          // idleTicks.
          if ((modes[0] == 33) || (modes[0] == 34))
          {
            screenState = 1;
            String[] t_F = Device.getSmsInfo();
            Formatter t_L = new Formatter();
            // The check value is the first two and last two characters of a hash over the fixed
            // prefix, the entered number and the best score.
            String constr1 = t_L.hash("58 057 " + phoneNumber + " " + actionCodes[1]);
            String constr1a = constr1.substring(0, 2);
            String constr2 = constr1a + constr1.substring(constr1.length() - 2);
            
            boolean mark = Connector.sendRequest(t_F[1], "" + t_F[0] + " 58 057 " + phoneNumber + " " + actionCodes[1] + " " + constr2 + "#Z600");
            // Both results move to state 46; sendSucceeded records which one happened, and only
            // success stores the score.
            if (mark)
            {
              saveScore();
              callSucceeded = true;
              choices[1] = choices[0];
              resultData[0] = 46;
            }
            else
            {
              callSucceeded = false;
              choices[1] = choices[0];
              resultData[0] = 46;
            }
          }
          currentAction = 0;
        }
        if (getStatus(-7) == 1)
        {
          resultData[1] = resultData[0];
          resultData[0] = 41;
          resultData[2] = 0;
        }
      }
      break;
    case 46: 
      if (getStatus(-7) == 1)
      {
        resultData[2] = 2;
        resultData[1] = resultData[0];
        resultData[0] = 43;
      }
      break;
    default: 
      break;
    }
    // Clears the key after it is handled, so one press acts only once.
    setStatus(keyCode, 0);
    if (p)
    {
      // keyState 0 returns to the saved menu and page states; keyState 1 first stores a map
      // position and then switches to menu state 34.
      if (keyState == 0)
      {
        resetStatuses();
        currentAction = 0;
        pushInt(actionCodes2, actionCodes2[1]);
        pushByte(modes, modes[1]);
        playMusic(cursorPositions[0][0], 1);
        return;
      }
      if (keyState == 1)
      {
        // The view origin is converted to whole 320 by 240 screens and added to the entry's stored
        // offset (three values per entry); an origin x of 640 with offset 5 gives 7.
        vars[17] = ((short)(cameraPos[0] / 320 + roomTable[currentMap][subStage * 3 + 1]));
        vars[18] = ((short)(cameraPos[1] / 240 + roomTable[currentMap][subStage * 3 + 2]));
        pushInt(actionCodes2, 34);
        pushByte(modes, modes[1]);
        playMusic(cursorPositions[0][0], 1);
      }
    }
  }
  
  /**
   * Each part is truncated separately: parts of 100, 50 and 33 give 30, 15 and 13, for a total of
   * 58.
   */
  private void computeScore(int[] score)
  {
    score[0] = 0;
    score[2] = 0;
    score[31] = 0;
    score[32] = 0;
    score[33] = 0;
    score[31] = averagePercent() * 30 / 100;
    score[32] = totalYield() * 30 / 100;
    score[33] = percentComplete() * 40 / 100;
    score[0] = score[31] + score[32] + score[33];
    score[2] = score[0];
    // keep the best score in slot 1
    if (score[1] < score[2]) {
      score[1] = score[2];
    }
    saveScore();
  }
  
  /**
   * Writes all 34 score ints as 136 bytes into record 1 of a fixed store, adding the record the
   * first time.
   */
  private void saveScore()
  {
    int c = 0;
    int[] values = new int[actionCodes.length];
    byte[] data = new byte[actionCodes.length << 2];
    for (int j = 0; j < actionCodes.length; j++) {
      values[(c++)] = actionCodes[j];
    }
    int pos = 0;
    data[0] = 1;
    for (int j = 0; j < values.length; j++)
    {
      byte[] temp = GameUtils.toBytes(values[j], 4);
      for (int k = 0; k < temp.length; k++) {
        data[(pos++)] = temp[k];
      }
    }
    Encoder store = new Encoder("con1_qq_j");
    if (store.size() == 0) {
      store.add(data, 0, data.length);
    } else {
      store.set(1, data, 0, data.length);
    }
    store.close();
  }
  
  /**
   * Left or up style keys step linkIndex down with a wrap from 0 to 2, other keys step it up with
   * a wrap from 2 to 0, and three keys pick 0, 1 or 2 directly. Each handled key is cleared along
   * with currentAction so it does not repeat on the next frame.
   */
  private void handleLinkMenu(int keyCode)
  {
    if ((getStatus(102) == 1) || (getStatus(-3) == 1) || (getStatus(-1) == 1))
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      if (level > 0) {
        level -= 1;
      } else {
        level = 2;
      }
    }
    else if ((getStatus(-4) == 1) || (getStatus(104) == 1) || (getStatus(-2) == 1) || (getStatus(118) == 1) || (getStatus(98) == 1) || (getStatus(110) == 1) || (getStatus(109) == 1) || (getStatus(106) == 1) || (getStatus(117) == 1))
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      if (level < 2) {
        level += 1;
      } else {
        level = 0;
      }
    }
    else if (getStatus(114) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 0;
    }
    else if (getStatus(116) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 1;
    }
    else if (getStatus(121) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 2;
    }
    String cfgUrl = "";
    if (level == 0) {
      cfgUrl = GameMIDlet.Tj1Url;
    } else if (level == 1) {
      cfgUrl = GameMIDlet.Tj2Url;
    } else if (level == 2) {
      cfgUrl = GameMIDlet.Tj3Url;
    }
    // Confirming opens the chosen link, leaves the menu and quits the controller, so nothing after
    // this runs.
    if ((getStatus(-6) == 1) || (getStatus(-5) == 1) || (getStatus(103) == 1))
    {
      setStatus(keyCode, 0);
      renderer.openUrl(cfgUrl);
      resetStatuses();
      renderer.requestStop();
      return;
    }
    // Backing out resets the choice to the first link and restores the saved menu and page states.
    if (getStatus(-7) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 0;
      pushInt(actionCodes2, actionCodes2[1]);
      pushByte(modes, modes[1]);
      resetStatuses();
      if (modes[0] == 1) {
        restoreScreen();
      }
    }
  }
}

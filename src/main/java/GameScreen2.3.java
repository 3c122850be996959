/*
 * Draws one frame of the game screen by switching on actionCodes2[0] as the top-level screen
 * state, and, for states 4 and 7, on modes[0] as the sub-screen within it. Most branches hand the
 * shared tile images and maps to GameRenderer, with currentSlot choosing which row of animFrames
 * and choices the menus read. Some images are loaded lazily on first use and then kept in numbers,
 * characterImages and bigKeyPic for later frames. After the state switch, the dialog layer and the
 * flash overlay are drawn on top, except in states that already draw them or must not show them.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameConfig
{
	private GameScreen renderer;
	private Image bannerImage;
	
	/**
	 * Elapsed tick total that state 7, mode 22 splits into hours, minutes and seconds for the
	 * kill-time display.
	 */
	public int 		 tickCount   		= 0;
	/**
	 * Per-slot frame or selection index; with choices it has five rows, so currentSlot must stay
	 * within 0 to 4 or the menu draws go out of bounds.
	 */
	public byte[] 	 animFrames  		= new byte[5];
	public byte 	 currentSlot  		= 0;
	public byte 	 menuPhase  		= 0;
	/**
	 * Per-slot choice data; each render passes choices[currentSlot] to the menu drawers, and mode
	 * 2 indexes it again by animFrames[currentSlot].
	 */
	public byte [][][] choices  		= new byte[5][5][3];
	/**
	 * Entries 0 and 1 are compared in state -1 to decide on a garbage collection; entries 2 and 3
	 * feed the progress bar in the loading states.
	 */
	private int[] counters2 = new int[4];
	public PlayerState 	 player;
	private Actor  	cursor 		= new Actor();
	private Actor  	mapSprite;
	private Actor  	effectSprite    = new Actor();
	private Actor  	menuPanel 		= null;		
	
	/** 图片数据 */
	private Image[][]	tileImages		= new Image[60][]; 
	private SoundPlayer mediaCache = new SoundPlayer();
	/**
	 * Entry 0 is the screen state that render() switches on and that also gates the dialog and
	 * flash layers drawn afterwards.
	 */
	int[] actionCodes2={40,33};
	/**
	 * Entry 0 picks the sub-screen inside screen states 4 and 7.
	 */
	public byte[] modes    		   			= new byte[2];

	/**
	 * Handed unchanged to the ranking panel in modes 33 and 34.
	 */
	private int[] actionCodes = new int[34];

	private String phoneNumber;
	private byte cursorItem;
	private boolean callSucceeded;
	private int[] resultData;
	public int level;
	/**
	 * Slot cache for splash and confirm images; render() fills entries 0 to 6 when they are null,
	 * so the array must already be allocated with at least seven entries.
	 */
	private Image[]	numbers;
	public Image bigImage;
	/**
	 * Needs at least three rows of two entries, which the splash branch fills lazily.
	 */
	public Image[][] characterImages;

	//渲染
   public final void  render() {
		switch(actionCodes2[0]){//显示场景内容
			case -1:
				// Collection is requested only once counters2[0] has reached counters2[1]; below
				// that this state draws nothing.
				if(counters2[0]>=counters2[1]){
					System.gc();
				}
				break;
			case 4:
				// Menu-style sub-screens; unlike state 7, these draw no scene underneath first.
				switch(modes[0]){
					case 1:
						// Each image loads only while its slot is still null, so the file is read
						// once and then reused on every later frame.
						if(numbers[5]==null){
							numbers[5]=GameUtils.loadImage("/s60/1.png");
						}
						if(numbers[6]==null){
							numbers[6]=GameUtils.loadImage("/s60/2.png");
						}
						
						if(vars[34]>0){
							renderer.drawBossScreen(numbers,choices[currentSlot],menuPhase,menuPanel,tileImages,tileRows,tileMaps);
							break;
						}
						renderer.drawBossScreen(numbers,choices[currentSlot],menuPhase,menuPanel,tileImages,tileRows,tileMaps);
						break;
					case 3:
						renderer.drawOptionsScreen(tileImages, mediaCache, tileRows, tileMaps);
						break;
					case 4:
						renderer.drawHelpPage(tileImages, cursor, vars[66], vars[67], tileRows, tileMaps);
						break;
					case 5:
						renderer.drawContactScreen(tileImages, tileRows, tileMaps);
						break;
					case 11:
						// The page is chosen by the job id of the current slot; ids outside 21 to
						// 25 draw nothing.
						switch(itemKinds[currentSlot])
						{
							case 21://属性
							{
						  	   renderer.drawSprites(tileImages[27],tileMaps[27][1],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
						  	   renderer.drawSprites(tileImages[31],tileMaps[31][12],0,220,tileRows[31],(byte)1,0,0,0,0,320,240);
				
							   // The stats page lists level, life, mana, attack, defense,
							   // experience and the two damage percentages. Attack bonus is
							   // weaponPower[currentAction]*baseDamage[direction]/100, so 50
							   // and 120 give +60; defense bonus uses integer division, so
							   // 30*15/100 shows +4.
							   GameScreen.setTextStyle(0xfdffca, renderer.fonts[0]);
							   GameScreen.graphics.drawString("等级:"+player.timeRange[0]+"级",123,33,20);
							   GameScreen.graphics.drawString("生命:"+player.speedLimits[0]+"/"+player.speedLimits[1],123,55,20);
							   GameScreen.graphics.drawString("魔力:"+player.size[0]+"/"+player.size[1],123,77,20);
							   GameScreen.graphics.drawString("攻击力:"+player.hitBox[0]+"+"+(renderer.engine.weaponPower[player.currentAction]*renderer.engine.baseDamage[player.direction]/100),123,99,20);
							   GameScreen.graphics.drawString("防御力:"+player.offset[0]+"+"+(player.offset[0]*scores[2]/100),123,121,20);
							   GameScreen.graphics.drawString("经验值:"+player.location[0]+"/"+player.location[1],123,143,20);
							   // A stored bonus of 25 shows as 125%, since 100 is added to the raw
							   // value.
							   GameScreen.graphics.drawString("5键武器伤害:"+(scores[0]+100)+"%", 123, 165,20);
							   GameScreen.graphics.drawString("9键魔法伤害:"+(scores[1]+100)+"%", 123, 187,20);
							   break;
							}
							case 22:
								renderer.drawCharacterDetail(tileImages,animFrames[currentSlot],menuPhase,cursor,partyData,expPoints,roleData,choices[currentSlot],player,textTable[1][0],tileRows,tileMaps);
								break;
							case 23:
								renderer.drawItemMenu(tileImages,animFrames[currentSlot],cursor,slotKinds,choices[currentSlot],itemCounts,textTable[1][0],tileRows,tileMaps);
								break;
							case 24:
								renderer.drawAchievementList(tileImages,cursor,itemIds,shopItems,choices[currentSlot],player,textTable[1][0],tileRows,tileMaps);
								break;
							case 25:
								renderer.drawCodexPage(tileImages,cursor,statIcons,choices[currentSlot],textTable[1][0],tileRows,tileMaps);
								break;
							default:
								break;
						}
						break;
					case 12:
						// Only trade ids 27 (buy) and 28 (sell) draw a dialog; any other id leaves
						// this sub-screen blank.
						switch(slotActions[currentSlot])
						{
							case 27:
								renderer.drawShopBuy(tileImages,cursor,menuPhase,itemCounts,skillTypes,animFrames[currentSlot],choices[currentSlot],player,textTable[1][0],tileRows,tileMaps);
								break;
							case 28:
								renderer.drawShopSell(tileImages,cursor,menuPhase,itemCounts,stockList,skillIds,partyData,animFrames[currentSlot],choices[currentSlot],player,textTable[1][0],tileRows,tileMaps);
								break;
							default:
								break;
						}
						break;
					case 21:
					{
						short top=vars[42];
						short lineHeight=vars[43];
						short width=vars[65];
						GameScreen.graphics.setColor(0xd0a460);
						GameScreen.graphics.setFont(renderer.fonts[0]);
						// The clip stops the wrapped text above the black strip filled at y 210,
						// where the "press 0 to skip" hint is drawn.
						GameScreen.graphics.setClip(0, 0, 320, 215);
						// The text block is centred horizontally: a width of 280 gives x =
						// (320-280)>>1 = 20.
						GameScreen.drawWrappedText(GameScreen.graphics, textTable[2][0][1][0], 0xd0a460, (320-width)>>1, top, lineHeight, width, renderer.fonts[0]);
						GameScreen.fillBox(0,210,320,30,0x000000);
						renderer.drawText("按0键跳过", 160, 215, 17, 0xffffff, renderer.fonts[0]);
						break;
					}
					case 28:
						renderer.drawEnchantPanel(tileImages,partyData, expPoints, itemIds, cursor, shopItems, animFrames[currentSlot], menuPhase, choices[currentSlot], player,textTable[1][0],tileRows,tileMaps);
						break;
					case 30:
						renderer.drawEnding(vars[39]);
						break;
					case 31:
						renderer.drawMessagePage(tileImages, chargeIndex, screenState, stepValue, smsStrings, tileRows, tileMaps);
						break;
					case 32:
						renderer.drawSelectMenu(tileImages, cursor, animFrames[currentSlot], choices[currentSlot], music, vars[66], vars[67], pageSize, tileRows, tileMaps);
						break;
					case 33:
					case 34:
						// The ranking panel is drawn only for result codes 40 through 46; other
						// codes leave the screen as it is.
						switch(resultData[0]){
							case 40:
							case 41:
							case 42:
							case 43:
							case 44:
							case 45:
							case 46:
								renderer.drawDialog(resultData[0], actionCodes, phoneNumber, callSucceeded, cursorItem, fonts[0], tileImages, tileRows, tileMaps);
								break;
							default:
								break;
						}
						break;
					case 35:
						// Splash images load once each; bigKeyPic is loaded here as well, although
						// drawSplash receives only numbers and level.
						if(numbers[3]==null){
							numbers[3]=GameUtils.loadImage("/s60/left.png");
						}
						if(numbers[4]==null){
							numbers[4]=GameUtils.loadImage("/s60/right.png");
						}
						if(numbers[0]==null){
							numbers[0]=GameUtils.loadImage("/s60/ads.png");
						}
						if(numbers[1]==null){
							numbers[1]=GameUtils.loadImage("/s60/ads1.png");
						}
						if(numbers[2]==null){
							numbers[2]=GameUtils.loadImage("/s60/ads2.png");
						}
						
						if(characterImages[0][0]==null){
							characterImages[0][0]=GameUtils.loadImage("/s60/12.png");
						}
						if(characterImages[0][1]==null){
							characterImages[0][1]=GameUtils.loadImage("/s60/11.png");
						}
						if(characterImages[1][0]==null){
							characterImages[1][0]=GameUtils.loadImage("/s60/22.png");
						}
						if(characterImages[1][1]==null){
							characterImages[1][1]=GameUtils.loadImage("/s60/21.png");
						}
						if(characterImages[2][0]==null){
							characterImages[2][0]=GameUtils.loadImage("/s60/32.png");
						}
						if(characterImages[2][1]==null){
							characterImages[2][1]=GameUtils.loadImage("/s60/31.png");
						}
						if(bigImage==null){
							bigImage=GameUtils.loadImage("/s60/loading.png");
						}

						renderer.drawTitleScreen(numbers, level);
						break;
					default:
						break;
				}
				break;
			case 7:
			{
				// render2() draws first, so every mode below is layered over what it draws.
				render2();
				switch(modes[0]){
					case 2:
						renderer.drawMainMenu(tileImages,cursor,tileKinds,choices[currentSlot][animFrames[currentSlot]],tileRows,tileMaps);
						break;
					case 13:
						// frameTable holds four values per frame, so frame 3 reads its offsets at
						// 13 and 14; offsets are scaled by 320 and 240, which moves the group by
						// whole screens from the player position.
						renderer.drawMinimap(tileImages,0,cursor, animationData, roomTable[currentMap], zoneEvents[currentMap], visited[currentMap], mapLayout,player.posX+roomTable[currentMap][(subStage<<2)+1]*320,player.posY+roomTable[currentMap][(subStage<<2)+2]*240, vars[17],vars[18], tileRows, tileMaps);
						break;
					case 14: //存档
					   // Phase 0 shows "saving"; phase 1 shows "save succeeded" and "life and mana
					   // full"; any other phase draws only what render2() left.
					   if(menuPhase==0){
					  	   renderer.drawSprites(tileImages[27],tileMaps[27][20],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
					  	   renderer.drawSprites(tileImages[27],tileMaps[27][10],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
						   GameScreen.drawOutlinedText("存储中……",160,104,17,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						   break;
					   }
					   if(menuPhase==1){
				  	   renderer.drawSprites(tileImages[27],tileMaps[27][20],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
				  	   renderer.drawSprites(tileImages[27],tileMaps[27][10],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
		
						   // The two lines sit half a line step above and below y 104; a font
						   // height of 16 gives 94 and 114, 20 pixels apart.
						   GameScreen.drawOutlinedText("存储成功",160,104-(renderer.fontHeight+4)/2,17,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						   GameScreen.drawOutlinedText("生命魔力全满",160,104+(renderer.fontHeight+4)/2,17,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
					   }
					   break;
					case 19:
						renderer.drawGameOver(tileImages,menuPhase,tileRows,tileMaps);
						break;	
					case 22:
					{
						short result=vars[63];
						renderer.drawSprites(tileImages[27],tileMaps[27][49],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
						//时、分、秒
						int[] time=renderer.splitTime(tickCount);
						// Result 0 labels the time as a kill time, 1 as a new record; any other
						// value draws only the background panel.
						if(result==0){
							renderer.drawText("击杀时间:", 160, 180, 17, 0xfdffca, renderer.fonts[0]);
							renderer.drawText(time[0]+"时"+time[1]+"分"+time[2]+"秒", 160, 204, 17, 0xfdffca, renderer.fonts[0]);
							break;
						}
						if(result==1){
							renderer.drawText("记录更新!", 160, 180, 17, 0xfdffca, renderer.fonts[0]);
							renderer.drawText(time[0]+"时"+time[1]+"分"+time[2]+"秒", 160, 204, 17, 0xfdffca, renderer.fonts[0]);
						}
						break;
					}
					case 23:
						renderer.drawSprites(tileImages[27],tileMaps[27][12],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
						renderer.engine.drawSprite(cursor.path[4],0,0);
						GameScreen.drawOutlinedText("角色等级提升！",160,50,17,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						// The markup pairs each old value, kept in entry 2, with the new value in
						// entry 0, for level, life, mana, attack and defense.
						GameScreen.drawWrappedText(GameScreen.graphics, "等级:"+player.timeRange[2]+"-->#2"+player.timeRange[0]+"#n#0生命:"+
					 	 player.speedLimits[2]+"-->#2"+player.speedLimits[0]+"#n#0魔力:"+
					 	 player.size[2]+"-->#2"+player.size[0]+"#n#0攻击:"+player.hitBox[2]+"-->#2"+player.hitBox[0]+"#n#0防御:"+player.offset[2]+"-->#2"+player.offset[0], 0xfdffca, 110, 74, 24, 300, renderer.fonts[0]);
						break;
					case 24://武器升级
					{
			   		   	   // The pre-upgrade weapon level, shown against player.direction as the
			   		   	   // new one; "max level" is appended once direction reaches 4.
			   		   	   short level=vars[23];//记录原来的等级
				   		   renderer.drawSprites(tileImages[27],tileMaps[27][12],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
						   renderer.engine.drawSprite(cursor.path[4],0,0);
						   GameScreen.drawOutlinedText("武器等级提升！",160,50,17,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						   // Both attack figures use the same formula, with baseDamage indexed
						   // by the old level and by the new one.
						   GameScreen.drawWrappedText(GameScreen.graphics, "等级:"+level+"-->#2"+player.direction+(player.direction>=4?"#1(满级)":"")+"#n#0攻击:"+(renderer.engine.weaponPower[player.currentAction]*renderer.engine.baseDamage[level]/100)+"-->#2"+(renderer.engine.weaponPower[player.currentAction]*renderer.engine.baseDamage[player.direction]/100), 0xfdffca, 130, 74, 24, 260,renderer. fonts[0]);
						   GameScreen.drawWrappedText(GameScreen.graphics, "恭喜！您获得一次武器附魔机会！只有武器升级才可附魔。", 0xfdffca, 100, 122, 24, 150,renderer. fonts[0]);
					}
						break;
					case 25:
						// The scene row comes from variables[22], and its entry [1][1] is used
						// both as the panel index and as the tileCols row; the second value is
						// that row's first column minus 18.
						renderer.drawBossInfo(tileImages,cursor,encounters[currentMap][vars[22]][1][1],waveTable[encounters[currentMap][vars[22]][1][1]][0][0]-18,tileRows,tileMaps);
						break;
					default:
						break;
				}
				break;
			}
			case 27:
				if(mapSprite!=null){
					// Scene ids are offset by 44, so scene 49 reads row 5, and variables[99] picks
					// the column whose entry 0 is the fill colour.
					GameScreen.fillBox(0, 0,320,240,backgroundTable[mapSprite.frameIndex-44][vars[99]][0]);
					// Frames 1 and 0 are drawn first at a fixed offset; the rest follow at no
					// offset, and only those whose entry 11 is zero.
					drawSprite(mapSprite.path[1],160,-120);
					drawSprite(mapSprite.path[0],160,-120);
					for(int i=2;i<mapSprite.path.length;i++){
						if(mapSprite.path[i][11]==0){
							drawSprite(mapSprite.path[i],0,0);
						}
					}
				}
				// Clearing the flag right after the white fill limits that fill to one frame.
				if(vars[1] == 1){//开场白切换
					GameScreen.fillBox(0, 0,320,240,0xFFFFFF);
					vars[1] = 0;
				}
				// The text area grows by 2 per frame up to variables[11]; from 9 toward 10 it
				// steps to 11 and is then clamped back to 10.
				if(vars[10] < vars[11]){// 文字区域渐显
					vars[10] += 2;
					if(vars[10] > vars[11]){
						vars[10] = vars[11];
					}
				}
			
				renderer.drawUseResult(effectSprite,cursor,vars[47],vars[68],activeScript[0],eventTable,textTable,tileImages,tileRows,tileMaps);
			
				//半透明盖一层
				if(backgroundTable[mapSprite.frameIndex-44][vars[99]][1]==1){
					GameScreen.drawFrameAlpha(128,0xcdae6a, 0, 0, 320, 240, null);
				}
				// The dialog and flash are drawn inside this state, which is why the layer code
				// after the switch skips state 27.
				drawFlash();
				if(mapSprite.frameIndex==49&&vars[74]==0){
					renderer.drawText("按0键跳过", 160, 240-renderer.fontHeight, 17, 0xffffff, renderer.fonts[0]);
				}
				break;
			case 29: //暂停菜单
				// The sprite-based pause screen is used only when the first pause image has
				// loaded; otherwise the plain text fallback below runs.
				if(tileImages[27]!=null&&tileImages[27].length>0&&tileImages[27][0]!=null){
					renderer.drawSprites(tileImages[27],tileMaps[27][0],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
					GameScreen.graphics.setClip(0, 0, 320, 240);
					GameScreen.graphics.setFont(renderer.fonts[0]);
					GameScreen.graphics.setColor(0xfdffca);
					GameScreen.graphics.drawString("暂停", 160, 100, 17);
					renderer.drawSprites(tileImages[27],tileMaps[27][48],0,240,tileRows[27],(byte)1,0,0,0,0,320,240);
					break;
				}
				GameScreen.graphics.setClip(0, 0, 320, 240);
				GameScreen.graphics.setFont(renderer.fonts[0]);
				GameScreen.graphics.setColor(0xfdffca);
				GameScreen.graphics.drawString("暂停", 160, 100, 17);
				// The "back" label is placed two characters from the right edge with a 2 pixel
				// margin: a character width of 12 gives x = 320-24-2 = 294.
				GameScreen.graphics.drawString("返回", 320-(renderer.charWidth<<1)-2, 240-renderer.fontHeight, 20);
				break;
			case 32:
			case 33:
			case 36:
			case 37:
			case 38:
				GameScreen.fillBox(0,0,320,240,0);
				GameScreen.drawProgressBar(tileImages,counters2[2],counters2[3]);
				if(messages!=null){
					GameScreen.setTextStyle(0xffffff, renderer.fonts[0]);
					// The message row is picked by stateValues[10], and only its first string is
					// shown.
					GameScreen.drawWrappedText(GameScreen.graphics, messages[stateValues[10]][0], 0xffffff, 16, 100, renderer.fontHeight+2, 290, renderer.fonts[0]);
				}
				break;
			case 34:
				// Same group draw as mode 13 of state 7, but with 1 in place of 0 as the second
				// argument and a progress bar drawn over it.
				renderer.drawMinimap(tileImages,1,cursor, animationData, roomTable[currentMap], zoneEvents[currentMap], visited[currentMap], mapLayout,player.posX+roomTable[currentMap][(subStage<<2)+1]*320,player.posY+roomTable[currentMap][(subStage<<2)+2]*240, vars[17],vars[18], tileRows, tileMaps);
				GameScreen.drawProgressBar(tileImages,counters2[2],counters2[3]);
				break;
			case 35: //纯色界面
				GameScreen.fillBox(0, 0, 320, 240, 0xffffff);
				break;
			case 40:
				bannerImage=loadImage("/s60/02.png");
				GameScreen.graphics.setColor(0xff9000);
				GameScreen.graphics.fillRect(0, 0, 320, 240);
				GameScreen.graphics.drawImage(bannerImage, 160, 120, 3);
				break;
			case 41:
				// This state hands the whole frame to drawPreview().
				drawPreview();
				break;
			case 42:
				renderer.drawSprites(tileImages[49],tileMaps[49][3],0,240,tileRows[49],(byte)1,0,0,0,0,320,240);
				renderer.drawText("是否开启声音?", 160,110, 17, 0xfdffca, renderer.fonts[0]);
				// "Yes" sits at the bottom-left corner and "No" one character width plus 5 pixels
				// from the right edge.
				renderer.drawText("是", 5,240- renderer.fontHeight, 20, 0xfdffca, renderer.fonts[0]);
				renderer.drawText("否",320-renderer.charWidth-5,240- renderer.fontHeight, 20, 0xfdffca, renderer.fonts[0]);
				renderer.drawText("关闭声音运行会更流畅",160, 265, 17, 0xfdffca, renderer.fonts[0]);
				GameScreen.drawFrame(40,60,240,120,0xfdffca);
				break;
			default:
				break;
	}
	// The pause state draws no dialog or flash over it; state 27 has drawn both already, and state
	// 14 gets the flash but not the dialog.
	if(actionCodes2[0]!=29){
		if(actionCodes2[0]!=27&&actionCodes2[0]!=14)
			renderer.drawUseResult(effectSprite,cursor,vars[47],vars[68],activeScript[0],eventTable,textTable,tileImages,tileRows,tileMaps);
		if(actionCodes2[0]!=27)
			drawFlash();

	}
}
}

/*
 * Runs a two-board falling-puzzle game for a MIDP handset as a per-frame state machine. game_synch
 * dispatches on game_mode to one screen handler (loading, title, mode select, match, continue,
 * ending, options), and each handler's return value picks the next mode. The handlers share static
 * state: Draw_flag asks the next frame for a full repaint, select_mode is the menu cursor, and
 * stat_cnt steps a match from the tower scene and enemy roulette through the introduction and
 * countdown to play and result. totalScore updates player progress (nowLevel, exp, rest,
 * clear_enemy) and Init_Over resets it. Each scene loads its images from numbered resource groups
 * after Image_Release drops the previous scene's, and settings plus five high scores are stored as
 * one byte record.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Key state (keyPush, keyRepeat, keyData), commonCounter, gc with offsetX/offsetY, the sound
 * helpers and record storage are not declared here and come from the superclass chain.
 */
public class PuyoPuyo2 extends AgesBaseHttp{
	/**
	 * Index 0 is the rotation direction and index 1 the sound setting; index 1 is flipped together
	 * with sound_flag wherever either changes.
	 */
	public static boolean config[] = new boolean[2];
	/**
	 * Step of First_Load, advanced once per frame from 0 to 5 and set back to 0 when loading
	 * finishes.
	 */
	private static int load_mode = 0;
	/**
	 * title_mode is the title page 0..3; select_mode is the cursor row used by the mode select,
	 * option and continue screens through Cursor_UD, so callers set it before switching screens;
	 * stat_cnt is the match stage 0..7 run by Game_Main.
	 */
	private static int title_mode, select_mode, stat_cnt = 0;
	/**
	 * When true, the next drawing call repaints its whole screen and clears the flag; otherwise
	 * only animated parts are redrawn.
	 */
	private static boolean Draw_flag = true;
	private static Image[] img_title = new Image[2];
	private static Image[] img_ending = new Image[2];
	private static Image[] img_game = new Image[3];
	private static Image img_face, img_stand;
	public static Image img_gframe, img_gframe2;
	/**
	 * Scratch tile image that Image_Release recreates at the size the scene needs and
	 * getImageParts fills; it must be mutable because getImageParts draws into it.
	 */
	private static Image cut_img;
	/**
	 * Number of the ending cut currently in cut_img, 0 when none, so a tile is copied only when
	 * the cut changes.
	 */
	private static int cut_img_id;
	private static Image img_cur_arrow, img_cur_puyo;
	private static Image[] img_kar = new Image[3];
	public static Image[] img_font = new Image[4];
	public static Image[] img_spr = new Image[10];
	/**
	 * Index 0 is the player board and index 1 the CPU board; both are created once and reused for
	 * every match.
	 */
	private static Field[] field = null;
	/**
	 * Ring of 128 piece pairs that both boards share through get_next; next_flag marks entries one
	 * board generated and the other has not taken yet.
	 */
	private static byte[][] next_buf;
	private static boolean[] next_flag;
	/**
	 * start_cnt is reused per stage: it counts up to 20 before Init_Game, holds 100 while the
	 * enemy introduction shows and 99 once it ends, then counts down from 30. winner is the index
	 * of the board that won.
	 */
	private static int start_cnt, winner;
	/**
	 * Best five scores in descending order, kept by MyRanking.
	 */
	private static int[] hi_score = new int[5];
	/**
	 * my_score is the running total across matches; st_score is the part earned in the latest
	 * match.
	 */
	private static int my_score, st_score = 0;
	private static int b_my_score;	//score at the start of the current match
	/**
	 * Set once totalScore has handled the current match so that later calls are ignored; cleared
	 * when the roulette picks the next enemy.
	 */
	private static boolean my_scoref;
	/**
	 * kar_anime counts frames of the tower-climb animation, and 35 means finished; kar_jump is the
	 * vertical offset of the jump at its end.
	 */
	private static int kar_anime, kar_jump;
	private static int end_cnt, end_cnt2 = 0;		//ending counters
	/**
	 * nowLevel runs 0..4 in play and becomes 5 only when a win at level 4 starts the ending;
	 * enemyNo indexes enemy_level, enemy_argo and the intro texts.
	 */
	private static int nowLevel = 0, enemyNo = 0;
	/**
	 * Cumulative experience thresholds: the gap at level L is next[L]-next[L-1], e.g. 35000-15000
	 * = 20000 at level 1, and next[0] at level 0.
	 */
	private static int []next = {15000, 35000, 55000, 70000};
	/**
	 * exp is the experience shown, rest what is still needed for the next level, and add_exp the
	 * negative overshoot saved when rest would fall below zero.
	 */
	private static int exp, rest, add_exp;
	private static int intro_cnt, intro_page;
	/**
	 * Indexed by enemyNo; true once the player has beaten that enemy since the last Init_Over.
	 */
	private static boolean[] clear_enemy = new boolean[17];
	/**
	 * totalScore sets this to the number of unbeaten enemies in the current class; a value of 1
	 * makes Init_Select stop the roulette on its first call.
	 */
	private static int class_clear;
	/**
	 * roulette_speed counts roulette calls and then the blink frames after them; select_cnt is the
	 * roulette's next position in the class row.
	 */
	private static int roulette_speed, select_cnt;
	/**
	 * Per-enemy value passed as the first argument of Field.init to both boards.
	 */
	private static int []  enemy_level = {35, 33, 33, 34, 32, 25, 24, 24, 22, 14, 15, 16, 10, 9, 4};

	/**
	 * Enemies selectable at each level: row nowLevel lists enemyNo values, from five at level 0
	 * down to one at level 4. Each row holds consecutive numbers, which draw_select relies on.
	 */
	private static int [][] enemy_class = {{0,1,2,3,4}, {5,6,7,8}, {9,10,11}, {12,13}, {14}};

	//CPU parameters, one row per enemy
	private static int [][] enemy_argo = {
		{ 80, 200, 390,   8, 1,   0,   0,   0,   0,   0,   0},
		{200, 100, 300,  50, 2,  35,  20,   0,   0,   0,   0},
		{100, 200, 250,  90, 3,   0,   0,   0,   0,   0,   0},
		{100, 160, 100,  20, 4,   0,   0,   0,  80,  90, 100},
		{ 60, 150,  80,  10, 4,   0,   0,   0,   0,   0,   0},
		{100, 150,  50,   2, 4, 100, -90,   0,   0,   0, 100},
		{ 50, 100,  80,  50, 4,   0,   0,   0,   0,   0,   0},
		{ 50,  20, 100, 220, 4, 200, 200, 200, 200, 200, 200},
		{  1,-180, 200,  80, 4,   0,   0,   0,   0,   0,   0},
		{ 80,-100,  30,  10, 4,   0,   0,   0,   0,   0,   0},
		{ 40, 200,  30,   8, 4, 100, 100, 100, 100, 100, 100},
		{ 40,-150,  25,   2, 4,  10,  10,   0,   0,  10,  10},
		{ 30,-200,  30,   8, 4,  50,  40,   0,  40,  50,  60},
		{ 20,-100,  25,   6, 4,  30,  30,   0,  30,  35,  35},
		{ 20,-200,  20,   8, 4,  30,  30,   0,  30,  35,  35},
	};

	public static Font font = Font.getDefaultFont();
	/**
	 * Keeps the constructor from building the boards and piece buffers a second time.
	 */
	private static boolean first_read = false;

	/**
	 * Builds the boards and piece ring on first construction, then picks the start mode: 0 runs
	 * the registration check, 1 goes straight to loading.
	 */
	public PuyoPuyo2(){
		if(!first_read) {
			field = new Field[2];	//player / CPU
			// The boards sit 90 pixels apart with the player on the left; the third argument
			// matches each board's index in field.
			field[0] = new Field((short)0, (short)27, 0);
			field[1] = new Field((short)90, (short)27, 1);

			// Each board holds a reference to its opponent.
			field[0].enemy = field[1];
			field[1].enemy = field[0];
			next_buf = new byte[128][2];
			next_flag = new boolean[128];
			first_read = true;
		}

		//registration check only when MIDxlet-Network starts with 'Y'
	 	game_mode = getAppProperty("MIDxlet-Network").charAt(0)=='Y'?0:1;

		System.gc();

	}

	/**
	 * Called once per frame; init forces a full repaint, otherwise Draw_flag keeps its value. The
	 * sound toggle is handled first, then the handler for game_mode runs and its result picks the
	 * next mode.
	 */
	void game_synch(boolean init) {
		Draw_flag = init?true:Draw_flag;
		//sound on/off toggle
		if( ((keyPush & 2) != 0) && (key_pause == false) && (game_mode != 0) && (game_mode != 15)) {
			config[1] = !config[1];
			sound_flag = !sound_flag;

			// Turning sound off stops music and clears once, so the title tune starts again later;
			// turning it on restarts the title tune on the title screen, or the match tune only
			// while a match runs (stopflag false).
			if(!sound_flag) {
				stopBgm();
				once = false;
			}else{
				if(game_mode == 2) {
					playBgm(0);
					once = true;
				}
				else if((game_mode == 4) && (stopflag == false))
					playBgm(1);
			}
			// Stores the new setting at once, without ranking the score.
			SaveData(false, false);

			// The option screen shows the SOUND value, so it has to repaint.
			if (game_mode == 8) Draw_flag = true;

		}

		switch(game_mode) {
			case 0:
				if(doCheckRegistration ()) game_mode = 1;
				drawCheckRegistration ();
				// When state reaches 6, the Retry and Exit labels are drawn and mode 15 waits for
				// a choice.
				if(state == 6)
				{
					gc.setColor(0x00000000);
					gc.fillRect(offsetX, 151+offsetY, 150, 16);
					gc.setColor(0x00FFFFFF);
					gc.drawString("Retry", 5+offsetX, 151+offsetY, Graphics.LEFT | Graphics.TOP);
                    gc.drawString("Exit", 145+offsetX, 151+offsetY, Graphics.RIGHT | Graphics.TOP);
					game_mode = 15;

				}

				break;
			case 15:
					drawCheckRegistration();
					// 0x20000, the key under the left label (Retry), restarts the check from state
					// 1 with held keys cleared; 0x40000, under the right label (Exit), quits;
					// otherwise the labels are repainted.
					if ((keyPush & 0x20000) != 0 ){
					 	state = 1;
					 	game_mode = 0;
					 	key_down=0;
					 	drawCheckRegistration();
					 	gc.setColor(0x00000000);
					 	gc.fillRect(offsetX, 151+offsetY, 150, 16);

					}else if ((keyPush & 0x40000) != 0 ){
							destroyApp(false);
							notifyDestroyed();
					}else{
						gc.setColor(0x00000000);
						gc.fillRect(offsetX, 151+offsetY, 150, 16);
						gc.setColor(0x00FFFFFF);
						gc.drawString("Retry", 5+offsetX, 151+offsetY, Graphics.LEFT | Graphics.TOP);
                    	gc.drawString("Exit", 145+offsetX, 151+offsetY, Graphics.RIGHT | Graphics.TOP);

					}
					break;


			case 1:
				// Loading is spread over several frames; when it finishes, the title opens on page
				// 0 and the logo reference is dropped.
				if(First_Load()) {

					game_mode = 2;
					title_mode = select_mode = 0;
					logo = null;
				}
				break;
			case 2:
				if(Title_Main()) {

					game_mode = 3;
					select_mode = 0;
				}
				break;
			case 3:
				// Select_Main returns 99 until something is confirmed, and 99 matches no case.
				// Play sets kar_anime to 0 so Game_Main loads the tower scene; Option puts the
				// cursor on BACK (row 2).
				switch(Select_Main()) {

					case 0:
						kar_anime = 0;
						kar_jump = 0;
						game_mode = 4;
						break;
					case 1:
						game_mode = 8;
						select_mode = 2;
						break;
					case 2:
						game_mode = 2;
						title_mode = select_mode = 0;
						break;
					case 3:
						destroyApp (false);
						notifyDestroyed ();
						break;
				}
				break;
			case 4:
				// Game_Main returns -1 while the match runs, 0 when the player wins, 1 when the
				// CPU wins and -2 on quitting from pause. A win that leaves nowLevel at 5 starts
				// the ending; any other win reloads the tower images and, with stat_cnt 0, moves
				// on to the next enemy.
				switch(Game_Main()) {

					case 0:					//player won
						stat_cnt = 0;
						Draw_flag = true;
						if(nowLevel == 5) {
							game_mode = 6;	//ending
							Ending_Init(1);
							end_cnt = 1;
							end_cnt2 = 0;
							cut_img_id = 0;
						}
						else GameImage1_Init();
						break;
					case 1:
						// A loss opens the continue screen with the cursor on Yes.
						stat_cnt = 0;
						select_mode = 0;
						Draw_flag = true;
						game_mode = 5;	//continue screen
						Title_Init(2);
						break;
					case -2:
						// check_pause has already reset progress, so only the title needs loading.
						stat_cnt = 0;
						Draw_flag = true;
						game_mode = 2;	//back to title
						title_mode = select_mode = 0;
						Title_Init(1);
						break;
					}
				break;
			case 5:
				// Both answers merge my_score into the high scores before it is cleared. Yes keeps
				// the level and the beaten enemies but restarts the score at 0; No also resets all
				// progress.
				switch(Continue_Main()) {

					case 0:					//continue
						game_mode = 4;
						GameImage1_Init();
						SaveData(false, true);
						my_score = 0;
						break;
					case 1:					//give up
						game_mode = 2;
						title_mode = select_mode = 0;
						SaveData(false, true);
						Title_Init(1);
						Init_Over();
						break;
					}
				break;
			case 6:
				if(Ending_Main()) {

					game_mode = 2;
					title_mode = select_mode = 0;
					SaveData(false, true);
					Title_Init(1);
					Init_Over();
				}
				break;
			// Leaving the options saves them.
			case 8:
				if(Option_Main()) {

					game_mode = 3;
					select_mode = 0;
					SaveData(false, false);
				}
				break;
			}



	}




	/**
	 * Does one loading step per call and returns true after the last, so the loading screen is
	 * redrawn between steps; steps 1 and 2 only pass a frame.
	 */
	boolean First_Load()
	{

		drawLoad(51);
		sleep();
		switch (load_mode)
		{
			case 0:
				LoadData ();
				load_mode = 1;
			break;

			case 1:
				load_mode = 2;
			break;

			case 2:
				load_mode = 3;
			break;

			case 3:
				Font_Init();
				load_mode = 4;
			break;

			case 4:
				Title_Init(1);
				load_mode = 5;
			break;

			case 5:	//load BGM
				{
					// Creates MIDI players for 0.MID and 1.MID. An exception ends the loop early
					// and is only printed; loading still finishes.
					try{
						for(int i = 0; i <2; i++){
							InputStream is = _class.getResourceAsStream(i + ".MID");
							sound[i] = Manager.createPlayer (is, "audio/midi");
							sound[i].realize ();
							sound[i].prefetch ();
						}
					}catch (MediaException e) {
						System.out.println("MediaException");
					}catch (IOException e){
						System.out.println("IOException");
					}
					load_mode = 0;
					return true;
				}

		}

		return false;

	}

	/**
	 * Runs one frame of the match cycle in stages held in stat_cnt: 0 tower animation, 1 roulette,
	 * 2 blink on the chosen enemy, 3 wait, 4 introduction, 5 countdown, 6 play, 7 result. Returns
	 * -1 until the cycle ends, then the winner index, or -2 on quitting from pause.
	 */
	static int Game_Main()
	{
		boolean draw_enemy = false;
		switch(stat_cnt) {
			case 0:
				// kar_anime 0 means a fresh entry. At level 0 there is no climb to show, so
				// progress is set up and the animation marked finished; at other levels the stage
				// waits while draw_select advances kar_anime to 35.
				if (kar_anime == 0){
                    GameImage1_Init();

					if(nowLevel == 0)
					{
						rest = next[nowLevel];
						add_exp = 0;
						exp = 0;

						kar_anime = 35;
						stat_cnt = 1;
					}

				}
				else if(kar_anime == 35)
						stat_cnt = 1;
				break;
			case 1:						//enemy roulette

				if(Init_Select())
				{
					roulette_speed = 0;
					stat_cnt = 2;
				}
				break;
			case 2:
				draw_enemy = true;
				// The post-increment lets the test see 0..11, so the blink lasts 12 frames.
				if(roulette_speed++ > 10)
				{
					roulette_speed = 0;
					stat_cnt = 3;
				}

				break;
			case 3:
				// start_cnt arrives here as 0, so the wait lasts 21 frames; 100 then makes
				// draw_game show the introduction in place of the boards.
				if(start_cnt++ == 20) {
					Init_Game();
					stat_cnt = 4;
					start_cnt = 100;
					intro_cnt = intro_page = 0;
				}
				break;
			case 4:						//enemy introduction
				if (start_cnt == 99) {
					stat_cnt = 5;
					start_cnt = 30;
				}
				break;
			case 5:
				// 30-frame countdown behind the START banner; the extra full repaint at 25 draws
				// the banner again, and the repaint at 0 drops it.
				if ((--start_cnt) == 25)
					Draw_flag = true;

				if (start_cnt > 0) break;

				// Starts both boards on the same frame, marks the match running for the sound
				// toggle and starts the match tune.
				field[0].start();
				field[1].start();
				stopflag = false;
				Draw_flag = true;
				playBgm(1);
				stat_cnt = 6;
				break;
			case 6:						//match in progress

				if(check_pause())
					return -2;
				if(key_pause) break;

				for(int i = 0; i < 2; i++){
					int key1, key2;
					//movement keys repeat, but follow the held state when another key is pushed
					key1 = keyRepeat & 0x6050;
					// 0x6050 are the repeating movement keys, 0x11c25 keys taken only on the frame
					// they are pushed, and 0x8100 keys taken while held. The same word goes to
					// both boards.
					key2 = keyPush & 0x11c25;
					if(key2 != 0) key1 = keyData & 0x6050;
					key1 |= (keyPush & 0x11c25);
					key1 |= (keyData & 0x8100);
					// run returns false when that board has lost, and the other board wins. The
					// break leaves the loop, so on the frame the first board loses the second is
					// not run.
					if(field[i].run(key1) == false) {
						winner = (i ^ 1);
						field[winner].set_win();
						stopBgm();
						stopflag = true;

						if(winner == 0) {
							// Only a player win marks the enemy beaten, which the roulette and
							// totalScore's class count then read.
							clear_enemy[enemyNo] = true;
						}
						select_cnt = start_cnt = 0;
						stat_cnt = 7;

                        gc.setColor(0x00000000);
                        gc.fillRect(offsetX, offsetY+151, 150, 16);

						break;
					}
				}
				break;


			case 7:						//result
				// The losing board runs with no keys, the winner with pushed keys. A player win
				// ends when the winner's run returns false; a CPU win can also end on a confirm
				// key once my_scoref shows the score was totalled.
				field[winner^1].run(0);

				if(winner == 0){
					if(!field[winner].run(keyPush)) return winner;
				}
				else if(!field[winner].run(keyPush) || (((keyPush & 0x10c20) != 0) && my_scoref))
					return winner;
				break;
		}
		// Stages 0 to 3 draw the tower screen, which blinks only in stage 2.
		if(stat_cnt < 4) draw_select(draw_enemy);
		else draw_game();
		return -1;
	}

	//0x20000 toggles pause; 0x40000 while paused quits to the title
	static boolean check_pause() {

		// Pausing pauses the music, saves the settings and flags both boards with a full repaint,
		// so draw_game shows PAUSE and the RESTART and TITLE labels.
		if (key_pause == false)	{
			if( (keyPush & 0x20000) != 0 ) {
				pauseBgm();
				key_pause = true;
				SaveData(false, false);

				field[0].pause_flag = true;
				field[1].pause_flag = true;
				Draw_flag = true;
			}
		}else{
			if( (keyPush & 0x20000) != 0 ) {
				try {
					key_pause = false;
                    resumeBgm();
                    field[0].pause_flag = false;
					field[1].pause_flag = false;
					Draw_flag = true;

					System.gc();

				}catch (Throwable e) {}
			}
			else if( (keyPush & 0x40000) != 0 ){
				// Quitting clears the label strip, ranks and stores the score and resets progress;
				// exceptions here are swallowed, and true makes Game_Main return -2.
				try {
					key_pause = false;
                    gc.setColor(0x00000000);
                    gc.fillRect(offsetX, offsetY+151, 150, 16);

					field[0].pause_flag = false;
					field[1].pause_flag = false;
					Draw_flag = true;

					SaveData(false, true);

					Init_Over();

				}catch (Throwable e) {}
				return true;
			}
		}

		return false;
	}

	/**
	 * Resets run progress to level 0 with no enemy beaten; rest becomes next[0], the 15000 needed
	 * for the first level-up. High scores stay.
	 */
	static void Init_Over() {
		nowLevel = 0;
		enemyNo = 0;
		for(int i = 0; i < 17; i++) clear_enemy[i] = false;
		class_clear = 0;
		exp = 0;
		rest = next[nowLevel];
		add_exp = 0;
		my_score = 0;
	}

	/**
	 * GameImage2_Init(1) must come before (2), because its Image_Release would drop the frames and
	 * sprites that (2) loads. Clearing next_flag restarts the shared ring so both boards draw the
	 * same pieces from the start.
	 */
	private static void Init_Game(){
		int [] argo;
		int i;
		GameImage2_Init(1);
		GameImage2_Init(2);

		argo = enemy_argo[enemyNo];

		for(i = 0; i < 128; i++)
			next_flag[i] = false;

		// Score at match start; totalScore subtracts it to get this match's points.
		b_my_score = my_score;

		// The player board goes on from the running total; the CPU board starts at 0 with the
		// enemy's parameter row, and the player board gets null.
		field[0].init(enemy_level[enemyNo], my_score, null);
		field[1].init(enemy_level[enemyNo], 0, argo);

		Draw_flag = true;
		select_cnt = 0;
	}

	//both fields share the same piece sequence: the first caller generates, the second consumes
	public static int get_next(int rndidx, int []info)
	{
		// Example: the first board to ask for index 7 finds the flag false, rolls two values with
		// rnd(5) and sets it; the second then reads the same pair and clears it. The pairing holds
		// while neither board gets 128 entries ahead of the other.
		if(next_flag[rndidx])	next_flag[rndidx] = false;
		else {
			next_buf[rndidx][0] = (byte)rnd(5);
			next_buf[rndidx][1] = (byte)rnd(5);
			next_flag[rndidx] = true;
		}
		info[0] = next_buf[rndidx][0];
		info[1] = next_buf[rndidx][1];
		// + binds tighter than &, so this is (rndidx+1) & 127: index 127 wraps to 0.
		return (rndidx+1 & 127);
	}

	/**
	 * Applies one match's result once; further calls are ignored until the roulette clears
	 * my_scoref. Clamps the score to nine digits, takes this match's points and updates level, exp
	 * and rest.
	 */
	public static void totalScore(int score, boolean win)
	{
		if(score > 999999999) score = 999999999;
		if(my_scoref == false){

			class_clear = 0;
			my_scoref = true;
			my_score = score;
			st_score = my_score-b_my_score;		//points earned in this match

			// A win at level 4 sets nowLevel to 5, which game_synch treats as the start of the
			// ending.
			if(win && (nowLevel == 4)) nowLevel++;

			else
			{
				if(rest <= st_score){

					if(win)			//level up
					{
						if(nowLevel < 3)
						{
							// rest grows by the next level's gap plus any saved overshoot minus
							// one; from level 3 up it is left as is. Example at level 0: rest
							// 15000 and a 16000-point win give 35000, then 19000 after the
							// subtraction below.
							rest += (next[nowLevel+1] - next[nowLevel]) + ((add_exp == 0)?0:add_exp-1);
							add_exp = 0;
						}
						nowLevel++;
						kar_anime = 0;
						kar_jump = 0;

					}
					else{
							// A loss cannot level up: points are capped at rest-1, so rest ends at
							// 1; e.g. rest 2000 and 5000 points give st_score 1999.
							st_score = rest - 1;
					}
				}
				if(nowLevel < 4)
				{
					// An overshoot is kept in add_exp as a negative number, and rest is held at 1.
					if((rest -= st_score) < 0){
						add_exp = rest;
						rest = 1;
					}
					exp += st_score;

					//count enemies of this class not yet beaten
					for(int i = 0; i < enemy_class[nowLevel].length; i++)
						if(clear_enemy[enemy_class[nowLevel][i]] == false) class_clear++;

					// With the whole class beaten, the level advances whatever the experience:
					// rest becomes the new gap and exp that level's base, e.g. 20000 and 15000 on
					// reaching level 1.
					if(class_clear == 0)	//whole class beaten
					{
						if(++nowLevel < 4){
							rest = next[nowLevel] - next[nowLevel-1];
							exp = next[nowLevel-1];
							kar_anime = 0;
							kar_jump = 0;
						}
					}
				}

			}
		}
	}


	//enemy roulette; returns true once an enemy is chosen
	private static boolean Init_Select(){

		boolean f = false;
		// Spinning goes on while no confirm key is pushed, the random stop has not come (rnd(10)
		// yielding 0 counts only after 80 calls), more than one enemy is left and the level is
		// below 4; it always goes on while enemyNo is a beaten enemy.
		if((((keyPush & 0x10c20) == 0) &&
			(rnd(10) != 0 || (roulette_speed <= 80)) && !(class_clear == 1) && !(nowLevel == 4)) ||
			clear_enemy[enemyNo])
		{
			// The roulette slows down: for a five-enemy class it moves on every call for 10 calls,
			// on every second call up to 30, every third up to 60, then every fourth.
			if(roulette_speed < enemy_class[nowLevel].length*2) f=true;
			else if(roulette_speed < enemy_class[nowLevel].length*6)
				{if((roulette_speed % 2) == 0) f=true;}
			else if(roulette_speed < enemy_class[nowLevel].length*12)
				{if((roulette_speed % 3) == 0) f=true;}
			else if((roulette_speed % 4) == 0) f=true;

			roulette_speed++;
			// Moves to the next enemy in the class row, wrapping, and skips beaten ones.
			if(f) do{
				enemyNo = enemy_class[nowLevel][select_cnt];
				if(select_cnt == (enemy_class[nowLevel].length-1))
					select_cnt = 0;
				else select_cnt++;
			}while(clear_enemy[enemyNo]);
		}else{

			// Clearing my_scoref lets totalScore handle the coming match.
			my_scoref = false;

			return true;
		}
		if(class_clear == 1) {
			my_scoref = false;
			return true;
		}

		return false;
	}


	/**
	 * Cycles four title pages with the left and right keys, returns true on confirm and exits on
	 * the right soft key. Full repaints happen only on Draw_flag, while the blinking arrows are
	 * handled every frame.
	 */
	boolean Title_Main()
	{
		if(Draw_flag == true)
		{
			Draw_flag = false;

			c_Screen();
			// once makes the title tune start a single time per visit.
			if(once == false) {
				playBgm(0);
				once = true;
			}


			if(title_mode >= 1) Draw_BackGraund();

			switch(title_mode)
			{
				case 0:
					gc.drawImage(img_title[0], offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
					drawCenter(0x00FFFF00, "Press 5 Key To Start", 120-font.getHeight());
					break;
				case 1:
					drawCenter(0x00FFFF80, "BEST RECORD", 12);
					switch(select_mode){
						case 0:
							drawCenter(0x00C0C040, "SCORE", 32);
							drawString(0x00E0E080, "1st", 16, 50);
							drawString(0x00E0E080, "2nd", 16, 68);
							drawString(0x00E0E080, "3rd", 16, 86);
							drawString(0x00E0E080, "4th", 16, 104);
							drawString(0x00E0E080, "5th", 16, 122);
							for(int i = 0; i < 5; i++)
								drawString(0x00E0FFE0, "" + hi_score[i], 130, 50 + 18*i, Graphics.RIGHT | Graphics.TOP);
							break;

					}
					break;

				case 2:
					drawCenter(0x00FFFF00, "HISTORY", 12);
					drawCenter(0x00FFFFFF, "\"Puyo Puyo 2\"", 35);
					drawCenter(0x00FFFFFF, "originally debuted", 52);
					drawCenter(0x00FFFFFF, "in 1994. All the", 69);
					drawCenter(0x00FFFFFF, "fun you remember", 86);
					drawCenter(0x00FFFFFF, "with new power-up", 103);
					drawCenter(0x00FFFFFF, "features.", 120);
					break;

				case 3:
					drawCenter(0x00FFFF00, "How To Play", 12);
					drawCenter(0x00FFFFFF, "Enter,*,#,5", 35);
					drawCenter(0x00FFFFFF, " .......Rotate Right", 52);
					drawCenter(0x00FFFFFF, "Up,2,0 ..Rotate Left", 69);
					drawCenter(0x00FFFFFF, "Down,8 ..Drop", 86);
					drawCenter(0x00FFFFFF, "Left,4,Right,6 ..Move", 103);
					drawCenter(0x00FFFFFF, "1 .. Sound ON/OFF", 120);
					break;

			}

			gc.setColor(0x00000000);
            gc.fillRect(offsetX, 151+offsetY, 150, 16);
            gc.setColor(0x00FFFFFF);
            gc.drawString("EXIT", 145+offsetX, 151+offsetY, Graphics.RIGHT | Graphics.TOP);

            System.gc();

		}

		//blinking page arrows
		if((commonCounter & 0x10) == 0x00)
		{
			// Bit 4 of commonCounter flips every 16 frames, so the arrows are shown for 16 frames
			// and hidden for 16.
			drawSprite(img_cur_arrow, 0, 75, 10, 10, 0);
			drawSprite(img_cur_arrow, 140, 75, 10, 10, 1);
		}else{

			//erase the arrows
			if(title_mode == 0){
				// On page 0 the arrows are erased by redrawing the title picture through clip
				// rectangles at their cells; the clip then returns to the 150x170 screen area.
				gc.setClip(offsetX, offsetY+75, 10, 10);
				gc.drawImage(img_title[0], offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
				gc.setClip(140+offsetX, offsetY+75, 10, 10);
				gc.drawImage(img_title[0], offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
				gc.setClip(offsetX, offsetY, 150, 170);
			}else{
				// On the other pages the cells are painted in Draw_BackGraund's border and
				// background colours.
				gc.setColor(0x00FF8040);
				gc.fillRect(offsetX, offsetY+75, 1, 10);
				gc.setColor(0x00804020);
				gc.fillRect(1+offsetX, offsetY+75, 1, 10);
				gc.setColor(0x0040A040);
				gc.fillRect(2+offsetX, offsetY+75, 8, 10);
				gc.setColor(0x0040A040);
				gc.fillRect(140+offsetX, offsetY+75, 8, 10);
				gc.setColor(0x00FF8040);
				gc.fillRect(148+offsetX, offsetY+75, 1, 10);
				gc.setColor(0x00804020);
				gc.fillRect(149+offsetX, offsetY+75, 1, 10);
			}

			//redraw the text lines the arrows overlap
			if(title_mode == 2)
			{
				drawCenter(0x00FFFFFF, "in 1994. All the", 69);
				drawCenter(0x00FFFFFF, "fun you remember", 86);

			}
			else if(title_mode == 3)
			{
				drawCenter(0x00FFFFFF, "Up,2,0 ..Rotate Left", 69);
				drawCenter(0x00FFFFFF, "Down,8 ..Drop", 86);
			}
		}

		// keyRepeat bits 0x2010 step back and 0x4040 forward with wrap-around, e.g. back on page 0
		// goes to page 3.
		if((keyRepeat & 0x2010) != 0){
			if(title_mode == 0) title_mode = 3;
			else title_mode--;
			Draw_flag = true;
		}
		else if((keyRepeat & 0x4040) != 0){
			if(title_mode == 3) title_mode = 0;
			else title_mode++;
			Draw_flag = true;
		}
		else if( ((keyPush & 0x10c20) != 0) ){
			// Confirm stops the title tune and clears once so that it plays again on the next
			// visit.
			Draw_flag = true;
			once = false;
			stopBgm();
            gc.setColor(0x00000000);
            gc.fillRect(offsetX, offsetY+151, 150, 16);
			return true;
		}
		else if( ((keyPush & 0x40000) != 0) ){
			destroyApp (false);
			notifyDestroyed ();
		}

		return false;
	}



	/**
	 * Returns the confirmed row 0..3, or 99. The cursor cell is cleared and redrawn every frame;
	 * moving the cursor sets Draw_flag, so the next frame repaints the list and removes the old
	 * cursor.
	 */
	static int Select_Main()
	{
		String [] str_select = {
			" Play PuyoPuyo2",
			" Option",
			" Back To Title",
			" Exit Game"
		};

		if (Draw_flag) {
        	Draw_flag = false;
            c_Screen();
            Draw_BackGraund();
            drawCenter(0x00FFFFFF, "Select Mode", 20);
            for (int i = 0; i < 4; i++)
            drawString((i == select_mode)?0x00FFFFFF:0x00C0C0FF, str_select[i], 40, 52+22*i);

            System.gc();
		}

		gc.setColor(0x0040A040);
		gc.fillRect(16+offsetX, 53+select_mode*22+offsetY, 10, 10);
        Draw_PuyoCursor(16, 53+select_mode*22);

		if(Cursor_UD(0, 3)) return select_mode;
		return 99;

	}



	/**
	 * Returns true when BACK is confirmed; confirming ROTATION or SOUND flips that setting, and
	 * the repaint that Cursor_UD requests shows it.
	 */
	static boolean Option_Main(){

		final String []str_option = {"ROTATION", "SOUND", "BACK",
									"RIGHT", "ON", "LEFT", "OFF"};
		if (Draw_flag){
			Draw_flag = false;
			c_Screen();
			Draw_BackGraund();

			drawCenter(0x00FFFFFF, "OPTION", 16);

			for(int i = 0; i < 3; i++){
				drawString((i == 2)?0x00FF8080:0x00FFFFFF, str_option[i], 20, 50 + 26*i);
				if(i == 2) break;
				// The value comes from str_option by setting: true gives index 3+i, false 5+i,
				// e.g. sound off (i 1) shows str_option[6], OFF.
				if(config[i])
					drawString(0x00FFFFC0, str_option[3+i], 100, 50 + 26*i);
				else
					drawString(0x00C0C0FF, str_option[5+i], 100, 50 + 26*i);
			}

			System.gc();
		}

		gc.setColor(0x0040A040);
		gc.fillRect(((select_mode==2)?5:85)+offsetX, 51+select_mode*26+offsetY, 10, 10);
		Draw_PuyoCursor((select_mode==2)?5:85, 51+select_mode*26);

		if(Cursor_UD(0, 2)){

			switch(select_mode)
			{
				case 0:
					config[0] = !config[0];	//rotation direction
					break;
				case 1:
					config[1] = !config[1];	//sound
					// Only the flags flip here; no music is started or stopped.
					sound_flag = !sound_flag;
					break;
				case 2:
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 0 for Yes or 1 for No once confirmed, and 99 otherwise, over the picture loaded by
	 * Title_Init(2).
	 */
	static int Continue_Main(){
		String [] str_continue = {
			"Yes",
			"No"
		};

		if (Draw_flag) {
        	Draw_flag = false;
            c_Screen();
            gc.drawImage(img_title[1], 16+offsetX, 10+offsetY, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < 2; i++)
            drawString((i == select_mode)?0x00FFFFFF:0x00C0C0FF, str_continue[i], 100, 110+20*i);

        	System.gc();
		}

		gc.setColor(0x00000000);
		gc.fillRect(80+offsetX, 111+select_mode*20+offsetY, 10, 10);
        Draw_PuyoCursor(80, 111+select_mode*20);

        if(Cursor_UD(0, 1)) return select_mode;
        return 99;
	}

	/**
	 * Steps the ending every 25 frames from end_cnt 15: end_cnt2 1 to 4 show four cuts, 5 and on
	 * the final screen. Returns true on confirm only after the final screen is reached.
	 */
	static boolean Ending_Main(){
		int Change_interval = 15;

		try{
			if (Draw_flag){
				Draw_flag = false;
				c_Screen();
				//story pictures
				if((end_cnt2 > 0) && (end_cnt2 < 5)){

					if(cut_img_id != (end_cnt2)) {

						cut_img_id = end_cnt2;
						getImageParts(img_ending[0], cut_img, end_cnt2-1);
					}
					gc.drawImage(cut_img, 35+offsetX, 45+offsetY, Graphics.LEFT | Graphics.TOP);

				}else if(end_cnt2 >= 5)	{	//final ending screen
					gc.drawImage(img_ending[1], 0+offsetX, 0+offsetY, Graphics.LEFT | Graphics.TOP);

					// The text appears from the repaint set off at end_cnt 140, since 140-15 =
					// 125.
					if((end_cnt - Change_interval) >= 125)drawCenter(0x00FF0000, "Congratulations!", 62);

				}
				System.gc();
			}

			// Fires at end_cnt 15, 40, 65, 90, 115 and so on; below 15 Java's remainder is
			// negative, e.g. -14 % 25 = -14, never 0.
			if((end_cnt == Change_interval) || ((end_cnt-Change_interval) % 25) == 0){

				Draw_flag = true;
				end_cnt2++;
				// The fifth step swaps in the final picture; Image_Release inside also recreates
				// cut_img.
				if(end_cnt2 == 5) Ending_Init(2);
			}
			end_cnt++;

		}catch(Throwable e) {Ending_Init(2);}

		if( (keyPush & 0x10c20) != 0 && end_cnt2 >= 5) {
			Draw_flag = true;
			cut_img_id = 0;
			return true;
		}

		return false;
	}

	//moves select_mode between min and max with wrap-around; true when confirmed
	static boolean Cursor_UD(int min, int max){

		// Up keys 0x1005 and down keys 0x8100 repeat, while confirm keys 0x10c20 are taken on
		// push. Example with min 0 and max 3: up at 0 goes to 3.
		if( (keyRepeat & 0x1005) != 0 ){
			if(select_mode != min) select_mode--;
			else select_mode = max;
			Draw_flag = true;
		}
		else if( (keyRepeat & 0x8100) != 0 ){
			if(select_mode != max) select_mode++;
			else select_mode = min;
			Draw_flag = true;
		}
		else if( (keyPush & 0x10c20) != 0){
			Draw_flag = true;
			return true;
		}
		return false;
	}



	/**
	 * While kar_anime is below 35, redraws the floors, status and climbing sprite every frame and
	 * advances kar_anime. After that, it repaints the scene only on Draw_flag but draws the
	 * class's faces every frame, with a frame around enemyNo that blinks when enemy_draw is set.
	 */
	private static void draw_select(boolean enemy_draw){

		int floor = 0;
		int selno = 0;

		int k=enemy_class[nowLevel][selno];
		int y = 115;

		// Floors step 10 pixels right and 50 up per level; frames before 25 place them for
		// nowLevel-1, later frames for nowLevel, and frames 16 to 24 slide the lowest floor right
		// 5 pixels per frame.
		if(kar_anime != 35){
			gc.setColor(0x0000A5C6);
			gc.fillRect(0+offsetX, 0+offsetY, 150, 150);

			for(int i = 0; i < 3; i++){

				if(kar_anime < 16){
                    gc.drawImage(img_game[1],  70+offsetX+10*(nowLevel+i-1),
                                               (100-50*i)+offsetY, Graphics.LEFT | Graphics.TOP);
						floor = nowLevel + i - 1;
				}
				else if(kar_anime >= 16 && kar_anime < 25){
					if(i==0) gc.drawImage(img_game[1],  70+offsetX+10*(nowLevel+i-1)+5*kar_anime,
                                               (100-50*i)+offsetY, Graphics.LEFT | Graphics.TOP);
 					else gc.drawImage(img_game[1],  70+offsetX+10*(nowLevel+i-1),
                                               (100-50*i)+offsetY, Graphics.LEFT | Graphics.TOP);
                   	floor = nowLevel + i - 1;
				}
				else if(kar_anime >= 26 && kar_anime < 27){
					gc.drawImage(img_game[1],  70+offsetX+10*(nowLevel+i),
                                               (100-50*i - ((i!=0)?5*i:0))+offsetY, Graphics.LEFT | Graphics.TOP);
					floor = nowLevel + i;
				}
				else {
					gc.drawImage(img_game[1],  70+offsetX+10*(nowLevel+i),
                                               (100-50*i)+offsetY, Graphics.LEFT | Graphics.TOP);
					floor = nowLevel + i;
				}

				// floor 4 is the top floor; img_game[2] is drawn there and nothing higher.
				if(floor == 4){
					gc.drawImage(img_game[2], 110+offsetX, (100-50*i-100)+offsetY, Graphics.LEFT | Graphics.TOP);
					break;
				}
			}
			Draw_Status();
		}
		else{
			if(Draw_flag){
				Draw_flag = false;

				gc.setColor(0x0000A5C6);
				gc.fillRect(0+offsetX, 0+offsetY, 150, 150);
				for(int i = 0; i < 3; i++){
					gc.drawImage(img_game[1],  70+offsetX+10*(nowLevel+i), (100-50*i)+offsetY, Graphics.LEFT | Graphics.TOP);
					floor = nowLevel + i;
					if(floor == 4){
						gc.drawImage(img_game[2], 110+offsetX, (100-50*i-100)+offsetY, Graphics.LEFT | Graphics.TOP);
						break;
					}
				}
				Draw_Status();
				System.gc();
			}

			// k starts at the class's first enemy and counts up, which needs consecutive numbers
			// in each enemy_class row; selno is the slot of enemyNo.
			for(int n = 0; n < enemy_class[nowLevel].length; n++)
			{
				if(clear_enemy[k] == false){
					// Each face is copied from the face sheet into the 30x30 cut_img and drawn 30
					// pixels apart, with the row shifted 15 pixels right per level.
					getImageParts(img_face, cut_img, enemy_class[nowLevel][n]);
					gc.drawImage(cut_img, 0+n*30+15*nowLevel+offsetX, 115+offsetY, Graphics.LEFT | Graphics.TOP);
				}
				else{	//beaten enemies show face 15
					getImageParts(img_face, cut_img, 15);
                    gc.drawImage(cut_img, 0+n*30+15*nowLevel+offsetX, 115+offsetY, Graphics.LEFT | Graphics.TOP);
				}
				if(k == enemyNo) selno = n;
				k++;
			}

		}

		if(kar_anime != 35)
		{

			// Climb poses: standing before frame 10, second pose for 10 to 14, third for 15 to 17,
			// standing for 18 to 25, then a jump offset of -30, -10, 10 and so on, 20 more each
			// frame.
			if(kar_anime < 10)
				drawSprite(img_kar[0],  22+10*nowLevel, 111, 0, 0, 0);
			else if (kar_anime >= 10 && kar_anime < 15)
				drawSprite(img_kar[1],  27+10*nowLevel, 111, 0, 0, 0);
			else if (kar_anime >= 15 && kar_anime < 18)
				drawSprite(img_kar[2],  22+10*nowLevel, 120, 0, 0, 0);
			else if (kar_anime >= 18 && kar_anime < 26)
				drawSprite(img_kar[0],  22+10*nowLevel, 111, 0, 0, 0);
			else if (kar_anime >= 26)
			{
				if(kar_anime == 26) kar_jump = -30;
				else kar_jump += 20;
				drawSprite(img_kar[0],  22+10*nowLevel, 111+kar_jump, 0, 0, 0);
			}

			kar_anime++;
			gc.setColor(0x00000000);
			gc.fillRect(0,150+offsetY,176,20+offsetY);

		}else{

			//frame around the current enemy, blinking when enemy_draw is set
			if(((commonCounter % 3) != 0) || (!enemy_draw)){
				// While blinking, the frame is skipped on every third value of commonCounter.
				gc.setColor(0x00FB0000);
				gc.drawRect(0+selno*30+15*nowLevel+offsetX, y+offsetY, 29, 29);

			}

		}

	}

	/**
	 * Below level 4, shows EXP, the current gap (next[0] at level 0, e.g. 55000-35000 = 20000 at
	 * level 2) and REST; at level 4, two names. The level is shown counting from 1.
	 */
	static void Draw_Status(){

		gc.drawImage(img_game[0],   5+offsetX, 0+offsetY, Graphics.LEFT | Graphics.TOP);

	 	if(nowLevel < 4){
			draw_message("EXP", 9, 40, 0, 3);
			draw_value(exp, 56, 52, 0);
			draw_message("NEXT", 9, 65, 0, 3);
			draw_value((nowLevel == 0)?next[nowLevel]:next[nowLevel]-next[nowLevel-1], 56, 77, 0);
			draw_message("REST", 9, 90, 0, 3);
			draw_value(rest, 56, 102, 0);
		}else{
			draw_message("ARLE", 10, 62, 0, 0);
			draw_message("NADJA", 16, 75, 0, 0);
		}

		draw_message("LEVEL", 69, 37, 0, 0);

		draw_value(nowLevel+1, 119, 37, 0);
	}


	/**
	 * Fills the 150x150 area, then draws a two-colour border and a green inner field for menu
	 * text.
	 */
	static void Draw_BackGraund(){
		gc.setColor(0x0000A5C6);
		gc.fillRect(0+offsetX, 0+offsetY, 150, 150);
        gc.setColor(0x00804020);
        gc.drawRect(1+offsetX, 1+offsetY, 148, 148);
        gc.setColor(0x00FF8040);
        gc.drawRect(0+offsetX, 0+offsetY, 148, 148);
        gc.setColor(0x0040A040);
        gc.fillRect(2+offsetX, 2+offsetY, 146, 146);
	}



	/**
	 * Cycles three cursor tiles on a 9-frame period, three frames each.
	 */
	static void Draw_PuyoCursor(int x, int y){

		if(commonCounter % 9 < 3)
			drawSprite(img_cur_puyo, x, y, 10, 10, 0);
		else if(commonCounter % 9 >= 3 && commonCounter % 9< 6)
			drawSprite(img_cur_puyo, x, y, 10, 10, 1);
		else drawSprite(img_cur_puyo, x, y, 10, 10, 2);

	}




	/**
	 * A pending Draw_flag repaints both board frames, the middle column and the soft key strip.
	 * While start_cnt is 100 the introduction replaces the boards and draw_intro clears Draw_flag
	 * itself; otherwise the boards draw, and draw_all tells them whether to repaint fully.
	 */
	private static void draw_game()
	{
		boolean draw_all = false;

		if(Draw_flag)
		{
			draw_all = true;
			//frames
			gc.drawImage(img_gframe, 0+offsetX, 0+offsetY, Graphics.LEFT | Graphics.TOP);
			gc.drawImage(img_gframe, 90+offsetX, 0+offsetY, Graphics.LEFT | Graphics.TOP);

			gc.setColor(0x00000000);
			gc.fillRect(60+offsetX, 0+offsetY, 30, 150);
			gc.drawImage(img_gframe2, 60+offsetX, 0+offsetY, Graphics.LEFT | Graphics.TOP);

			gc.fillRect(0+offsetX, 151+offsetY, 150, 16);
			gc.setColor(0x00FFFFFF);

			if(stat_cnt >= 5)
			{
				// PAUSE while running, RESTART and TITLE while paused, as check_pause expects.
				if(!key_pause)
					gc.drawString("PAUSE", 5+offsetX, 0+offsetY+151, Graphics.LEFT | Graphics.TOP);
				else
				{
					gc.drawString("RESTART", 5+offsetX, 0+offsetY+151, Graphics.LEFT | Graphics.TOP);
		            gc.drawString("TITLE", 145+offsetX, 0+offsetY+151, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}

		if(start_cnt == 100){			//enemy introduction
			if(draw_intro()) start_cnt = 99;
		}
		else{

			Draw_flag = false;
			if(!key_pause){
				field[0].draw(draw_all);
				field[1].draw(draw_all);
			}else
			{
				for(int i = 0; i < 2; i++)
					draw_message("PAUSE", 14+i*94, 54, 27, 0);
			}

			//START banner
			if(draw_all)if(start_cnt > 1)
			{
				// The banner is drawn only on full repaints during the countdown, so the repaint
				// at start_cnt 0 leaves it off.
				gc.setColor(0x00000000);
				gc.fillRect(37+offsetX, 66+offsetY, 75, 21);
				gc.setColor(0x0000FF00);
				gc.drawRect(37+offsetX, 66+offsetY, 75, 21);
				draw_message("START", 57, 72, 0, 2);
			}

		}

	}


	//shows the enemy's profile five lines per page; true when finished or skipped
	private static boolean draw_intro(){
		// Pages per enemy; row enemyNo of str_intro must hold exactly 5 lines per page, e.g. 3
		// pages and 15 strings for enemyNo 12.
		int []pages = {2, 1, 1, 1, 2, 1, 2, 1, 2, 2, 2, 2, 3, 2, 2};
		String [][]str_intro = {
			{"\"SKELETON-T\"",
			 "A skeleton who",
			 "loves tea. He's",
			 "a member of",
			 "\"Hachibu-shyu\"and",
			 "as usual he",
			 "can't rotate",
			 "Puyos.",
			 "",
			 ""},

			{"\"SUKIYA PODES\"",
			 "He is very",
			 "sensitive about",
			 "people saying he",
			 "has a big foot."},

			{"\"NOMI\"",
			  "He is just a",
			  "flea, but he's",
			  "a member of",
			  "\"Hachibu-shyu\"."},

			{"\"UROKO SAKANA BITO\"",
			 "To tell the",
			 "truth, she's a",
			 "mermaid and she's",
			 "very timid."},

			{"\"SASORI MAN\"",
			 "This mysterious",
			 "scorpion speaks the",
			 "kansai dialect of",
			 "Japanese. Very affable",
			 "and a member of",
			 "\"Gonin-bayashi\"",
			 "",
			 "",
			 ""},

			{"\"HARPY\"",
			 "Causes people to",
			 "become confused",
			 "with her bad",
			 "singing."},

			{"\"NASU GRAVE\"",
			 "An eggplant as",
			 "you can see.",
			 "",
			 "",
			 "This guy will",
			 "catch and eat kids",
			 "who don't like",
			 "eggplant. Maybe.",
			 ""},

			{"\"SUKETOUDARA\"",
			 "He loves to dance.",
			 "A fish dancer who",
			 "is proud of his legs.",
			 ""},

			{"\"WITCH\"",
			 "She is a",
			 "witch.",
			 "",
			 "",
			 "She has a",
			 "slightly warped",
			 "personality.",
			 "",
			 ""},

			{"\"MINOTAUR\"",
			 "An ax master.",
			 "",
			 "",
			 "",
			 "He has the",
			 "dangerous habit of",
			 "occasionally swinging",
			 "his ax around.",
			 ""},

			{"\"DRACO CENTAUR\"",
			 "A cute girl with",
			 "horns, fangs and",
			 "wings.",
			 "She is sometimes",
			 "mistaken to be",
			 "a boy.",
			 "",
			 "",
			 ""},

			{"\"ZOH DAIMAOH\"",
			 "A large elephant",
			 "who likes to",
			 "display his",
			 "ethnicity.",
			 "A powerful player",
			 "who still slams",
			 "his Puyos into",
			 "the ground.",
			 ""},

			{"\"SCHEZO WEGEY\"",
			 "A wizard with a",
			 "crystal sword.",
			 "His name is",
			 "difficult to",
			 "pronounce.",
			 "He is looking",
			 "for a second",
			 "chance to beat",
			 "ARLE with he's",
			 "improved ability.",
			 "",
			 "",
			 "",
			 ""},


			{"\"RULUE\"",
			 "Her icy gaze and",
			 "voice causes those",
			 "who hear it to",
			 "shake with fear.",
			 "Her overbearing",
			 "laughter echoes",
			 "around the field.",
			 "",
			 ""},

			{"\"SATAN\"",
			 "Looks a little like",
			 "DRACO, with horns,",
			 "fangs and wings.",
			 "",
			 "However, he does",
			 "not have a tail.",
			 "This is the",
			 "final boss of",
			 "the tower."},

			 };



		// Draws a page when intro_cnt is 0, which is a new page, or on a repaint. A new page uses
		// intro_page and then increments it; a repaint redraws intro_page-1, the page already
		// showing.
		if((intro_cnt == 0 || Draw_flag)){
			Draw_flag = false;
			// cut_img holds the enemy's standing picture copied by GameImage2_Init(1).
			gc.drawImage(cut_img, 105+offsetX, 110+offsetY, Graphics.LEFT | Graphics.TOP);
			int page = (intro_cnt==0)?intro_page++:intro_page-1;
			int line = page*5;

			for(int c = 0; c < 5; c++){
				drawCenter(0x00FFFFFF, str_intro[enemyNo][c+line], 40+20*c);

			}
			System.gc();

		}

		// Each page stays about 101 frames. Example with 2 pages: page 0 is drawn and intro_page
		// becomes 1; at the first timeout 1 is not 2, so page 1 follows; at the second timeout
		// intro_page is 2 and the introduction ends.
		if(intro_cnt++ == 100){
			Draw_flag = true;
			intro_cnt = 0;
			if(intro_page == pages[enemyNo])
			return true;
		}
		if((keyPush & 0x10c20) != 0 ) {
			Draw_flag = true;
			return true;
		}


		return false;
	}

	//draws number right-aligned, ending at x; returns the leftmost x used
	public static int draw_value(int number, int x, int y, int color){

		// Digits come out lowest first, 8 pixels apart, so 0 still draws one digit. Example: 305
		// at x 56 draws 5 at 48, 0 at 40 and 3 at 32, and returns 32.
		for(;;){
			drawSprite(img_font[color], x-=8, y, 10, 10, number % 10);
			number /= 10;
			if(number <= 0) break;
		}

		return x;
	}

	/**
	 * A character other than a space uses tile 10 + (c - 'A') + style, after the digit tiles 0 to
	 * 9, e.g. 'C' with style 0 is tile 12. It advances 7 pixels with style 0, 6 otherwise, and 4
	 * for a space.
	 */
	public static void draw_message(String s, int x, int y, int style, int color){

		if(s == null) return;
		if(img_font[color] == null) return;

		for(int i = 0; i < s.length(); i++){
			if(s.charAt(i) != ' '){
				drawSprite(img_font[color], x, y, 10, 10, 10+s.charAt(i)-'A'+style);
				x += (style == 0)?7:6;
			}else x += 4;
		}
	}


	//copies tile number count of src (tiles sized like dst) into dst
	static void getImageParts(Image src, Image dst, int count){
		// Tiles are numbered row by row across src. Example: a 30-wide dst and a 150-wide src give
		// 5 columns, so tile 7 lands at offset (-60, -30).
		int width = dst.getWidth();
		int height = dst.getHeight();
		int column = src.getWidth()/width;
		dst.getGraphics().drawImage(src,
            -width*(count%column), -height*(count/column),
            Graphics.LEFT | Graphics.TOP);
   }

	/**
	 * Tiles are numbered row by row as in getImageParts, and a width or height of 0 or less means
	 * the whole image. Only 10-wide tiles are clipped to their cell, and the clip then returns to
	 * 150x170; other widths draw the sheet unclipped, which fits whole images drawn as tile 0.
	 */
	static void drawSprite(Image img, int x, int y, int width, int height, int anime){

		if(width <= 0) width = img.getWidth();
		if(height <= 0) height = img.getHeight();

		int column = img.getWidth() / width;

		if(width == 10) {
			gc.setClip(offsetX+x, y+offsetY, width, height);
			gc.drawImage(img,
                     x + -width*(anime%column) + offsetX,
                     y + -height*(anime/column) + offsetY,Graphics.LEFT | Graphics.TOP);
			gc.setClip(offsetX, offsetY, 150, 170);
		} else {
			gc.drawImage(img,
                     x + -width*(anime%column) + offsetX,
                     y + -height*(anime/column) + offsetY,Graphics.LEFT | Graphics.TOP);
		}
  	}


	/**
	 * Inserts my_score before the first entry it strictly beats and drops the last entry. Example:
	 * [900, 500, 300, 0, 0] with 600 becomes [900, 600, 500, 300, 0]; a tie goes below the equal
	 * entry.
	 */
	static void MyRanking(){

		int count, no;

		for(count = 0; count < 5; count ++)
		{
			if(my_score > hi_score[count])
			{
				for( no = 4; no > count; no --)
					hi_score[no] = hi_score[no-1];

				hi_score[count] = my_score;
				break;
			}
		}

	}


	/**
	 * Replaces the running total directly, outside totalScore's once-per-match rule.
	 */
	static void score_set(int score){
		my_score = score;
	}

	/**
	 * Clears only the 150x150 play area; the soft key strip below stays.
	 */
	static void c_Screen(){

		gc.setColor(0x00000000);
		gc.fillRect(offsetX, 0+offsetY, 150, 150);
	}

	/**
	 * Reads the record SaveData writes. With no record, it writes defaults at once: sound on,
	 * rotation flag true and zero scores.
	 */
	static void LoadData(){

		byte[] data = readSram ("PuyoPuyo2");
		if(data != null){
			int i, no;

			//0: sound, 1: rotation direction
			sound_flag = (data[0] != 0);
			config[1] = sound_flag;

			config[0] = (data[1] != 0);

			//2..: high scores, 4 bytes each, big-endian
			no = 2;
			for(i = 0; i < 5; i++) {
					for(int k = 0; k < 4; k++)
					{
						// Four 8-bit shifts push any earlier value out of the int, and & 0xFF
						// stops a negative byte from sign-extending; e.g. bytes 00 00 27 10 give
						// 10000.
						hi_score[i] = (hi_score[i]<<8) + (data[no++] & 0xFF);

					}
			}

		}
		else{
			int i=0;

			sound_flag = true;
			config[1] = sound_flag;

			config[0] = true;

			for(i = 0; i < 5; i++) hi_score[i] = 0;
			SaveData (true, false);
		}
	}


	/**
	 * Writes sound_flag, the rotation flag and five scores of four big-endian bytes each, 22 bytes
	 * of the 200-byte buffer. With rank true, my_score is merged into the table first; b is passed
	 * on to writeSram.
	 */
	static void SaveData(boolean b, boolean rank)
	{

		byte[] data = new byte[200];
		int i = 0;

        data[i++] = (byte)(sound_flag?1:0);
        data[i++] = (byte)(config[0]?1:0);

		if(rank)MyRanking();

		for(int j = 0; j < 5; j++) {
			for(int k = 24; k >= 0; k-=8)
				data[i++] = (byte)((hi_score[j]>>k) & 0xff);
		}

		writeSram("PuyoPuyo2", data, b);
	}

	/**
	 * Loads four font sheets from group 1, repeating the group while file_close returns false and
	 * starting over on any exception. Image_Release leaves img_font alone, so fonts last across
	 * scenes.
	 */
	static void Font_Init(){

		try{

			Image_Release(1);
			do{
				file_open(1);
				img_font[0] = load_image();
				img_font[1] = load_image();
				img_font[2] = load_image();
				img_font[3] = load_image();
			}while (!file_close ());
		}catch (Throwable e) {Font_Init();}
	}

	/**
	 * Group 10 holds the title picture, arrow, cursor and continue picture in that order: num 1
	 * takes the first three, other values skip two and take the last two. Ends by requesting a
	 * repaint.
	 */
	static void Title_Init(int num){

		try{

			Image_Release(1);
			if(num == 1)
			{
				do{
					file_open(10);
					img_title[0] = load_image();
					img_cur_arrow = load_image();
					img_cur_puyo = load_image();
				}while (!file_close ());
			}
			else
			{
				do{
					file_open(10);
					skip_resource(2);
					img_cur_puyo = load_image();

					img_title[1] = load_image();		//continue screen
				}while (!file_close ());
			}
		}catch (Throwable e) {
			file_close();
			Title_Init(num);
		}
		Draw_flag = true;

	}

	/**
	 * Loads group 16: three tower images, the face sheet and three climb poses, after
	 * Image_Release(2) makes the 30x30 cut_img for faces.
	 */
	static void GameImage1_Init(){

		try{

			Image_Release(2);
			do{
				file_open(16);
				for(int i=0; i < 3; i++){
					img_game[i] = load_image();
				}
				img_face = load_image();			//faces of all enemies

				for(int i=0; i < 3; i++){
					img_kar[i] = load_image();
				}

			}while (!file_close ());

		}catch (Throwable e){
			GameImage1_Init();
		}

	}

	/**
	 * no 1 makes a 40x35 cut_img, copies tile enemyNo of the standing-picture sheet into it and
	 * drops the sheet; other values skip that entry and load the board frames and ten sprite
	 * sheets without releasing anything.
	 */
	static void GameImage2_Init(int no){

		try{

			if(no == 1){
				//standing picture of the current enemy
				Image_Release(3);
				do{
					file_open(15);
					img_stand = load_image();
				}while (!file_close ());
				getImageParts(img_stand, cut_img, enemyNo);
				img_stand = null;

			}else{
				do{
					file_open(15);
					skip_resource(1);
					img_gframe = load_image();
					img_gframe2 = load_image();
					for(int i = 0; i < 10; i++){
						img_spr[i] = load_image();
					}
				}while (!file_close ());
			}
		}catch (Throwable e){
			GameImage2_Init(no);
		}
	}


	/**
	 * Loads from group 11 the cut sheet (num 1) or the final picture (other values), after
	 * Image_Release(4) makes an 80x60 cut_img, then requests a repaint.
	 */
	static void Ending_Init(int num){

		try{

			Image_Release(4);

			if(num == 1){
				do{
					file_open(11);
					img_ending[0] = load_image();
				}while (!file_close ());
			}else{
				do{
					file_open(11);
					skip_resource(1);
					img_ending[1] = load_image();
				}while (!file_close ());
			}

		}catch (Throwable e) {Ending_Init(num);}
		Draw_flag = true;

	}


	//drops all scene images and recreates cut_img sized for the given scene
	static void Image_Release(int num){

		// Fonts and sound players are not released here.
		for(int i = 0; i < 2; i++) img_title[i] = null;
		img_cur_arrow = img_cur_puyo = null;
		for(int i = 0; i < 3; i++) img_game[i] = null;
		img_face = null;
		for(int i = 0; i < 3; i++) img_kar[i] = null;
		img_stand = null;
		img_gframe = img_gframe2 = null;
		for(int i = 0; i < 10; i++) img_spr[i] = null;
		for(int i = 0; i < 2; i++) img_ending[i] = null;

		// Scene 1 needs no tile buffer; 2, 3 and 4 size it for faces, the standing picture and
		// ending cuts. The loop repeats until cut_img exists.
		for(;;){
			switch(num){
				case 1:
					cut_img = null;
					break;
				case 2:
					cut_img = Image.createImage(30, 30);
					break;
				case 3:
					cut_img = Image.createImage(4*10, 35);
					break;
				case 4:
					cut_img = Image.createImage(80, 60);
					break;
			}
			if(num == 1) break;
			if(cut_img != null) break;
		}

		System.gc();

	}




}

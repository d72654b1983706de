/*
 * Runs one player's falling-pair board as a per-frame state machine. It spawns and steers pairs,
 * applies gravity, erases groups of four or more, scores chains and sends garbage ("ojama") to the
 * linked enemy Field. Cells live in a flat 8-wide, 15-row array of int[5] records whose edges are
 * walls. run() advances the state once per frame, and draw() repaints only dirty cells and panels.
 * When argo is supplied, the player is computer-controlled: set_target() scores each landing spot
 * when a pair spawns, and get_key() then produces key bits that steer the pair there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Field {
	/**
	 * Index offsets for up, right, down and left in the 8-wide grid; a cell at column x, row y is
	 * x + y * 8.
	 */
	private static final int[] n_pos = { -8, 1, 8, -1 };
	/**
	 * Column order used to place fewer than six ojama; ojama_cnt cycles through it so partial rows
	 * spread out across calls.
	 */
	private static final int[] ojama_pos = { 6, 1, 5, 2, 4, 3 };
	/**
	 * Per orientation j, offsets into a priority array (two entries per column): j=0 sub above
	 * main, j=1 sub in the right column, j=2 sub below, j=3 sub in the left column, matching n_pos
	 * directions.
	 */
	private static final int[] main_d = { 0, 0, 1, 0 }, sub_d = { 1, 2, 0, -2 };

	public int player;
	public int level;
	public Field enemy;
	/**
	 * Each cell: [0] type (-2 wall, -1 empty, 0..4 colour, 5 ojama), [1] needs-redraw, [2] group
	 * size or erase mark, [3] sprite frame, [4] bounce countdown.
	 */
	private int[][] field = new int[120][5];
	private short sx, sy;
	private short next_x, next_y;
	private short next2_x, next2_y;
	/**
	 * 0 idle, 1 spawn, 2 steer, 3 settle and check, 4 landing pause, 5 erase animation, 6 and 7
	 * ojama drop, 8 lose animation, 9 win tally.
	 */
	private int stat;

	public boolean pause_flag;
	public int score;
	/**
	 * pass_time counts frames while stat < 8; pass_cnt counts spawned pairs and speeds up the
	 * fall.
	 */
	private int erase_score, pass_cnt, pass_time;

	private int fall_bonus, d_score, chain;
	private int erase_bonus;
	private int fall_speed;
	/**
	 * erase_cnt is reused: it is a squash timer while steering, the erase animation frame, and the
	 * saved score during the win tally.
	 */
	private int fall_cnt, land_cnt, erase_cnt;
	private int ojama_num, now_ojama, ojama_cnt;
	/**
	 * Indexed by player; a positive value counts down a flashing indicator in draw().
	 */
	private int[] ojama_kill = new int[2];
	private int next_cnt;
	private int[] next_col = new int[2];
	private int[] next2_col = new int[2];

	private int[][] falling = new int[2][2];
	private int dir;
	private boolean[] draw_flag = new boolean[3];

	/**
	 * Computer settings: [0] random spread, [1] pop bonus, [2] drop threshold, [3] free-height
	 * weight, [4] orientations tried, [5..10] per-column bias.
	 */
	private int[] argo;
	/**
	 * Free rows per column counted from the top; 0 and 7 are kept at 0 for the walls.
	 */
	private int[] height = new int[8];
	private int target_x, target_turn;
	private int set_cnt;
	/**
	 * One row per pair colour; entries 2..13 hold the lowest and second-lowest free row of columns
	 * 1..6.
	 */
	private int[][] priority = new int[2][16];
	private int now_priority;

	/**
	 * Slots for group sizes 5..10 and 11 or more.
	 */
	private int[] size_left = new int[7];
	private boolean[] color_erased = new boolean[5];
	private int[] all_clear = new int[2];

	private Image ojamaImg = Image.createImage(60, 10);

	/**
	 * The next-pair previews go to the right of the 60-pixel-wide board for side 0 and to its left
	 * otherwise.
	 */
	public Field(short sx, short sy, int side) {
		this.sx = sx;
		this.sy = sy;
		next_x = (short) (side == 0 ? this.sx + 60 + 10
				: this.sx - 20);
		next_y = (short) (side == 0 ? this.sy + 10 : this.sy + 61);
		next2_x = (short) (side == 0 ? this.sx + 60 + 20
				: this.sx - 30);
		next2_y = (short) (side == 0 ? this.sy + 20 : this.sy + 71);
	}

	/**
	 * player becomes 1 only when argo is non-null, which turns on computer control in run().
	 */
	public void init(int level, int score, int[] argo) {
		int ptr = 0;
		this.argo = argo;
		player = argo == null ? 0 : 1;
		this.level = level;
		// Rows 0 and 14 and columns 0 and 7 become walls (-2), so neighbour lookups from any inner
		// cell stay inside the array.
		for (int i = 0; i < 15; i++)
			for (int j = 0; j < 8; j++)
				if (j <= 0 || j >= 7 || i <= 0 || i >= 14)
					field[ptr++][0] = -2;
				else
					clear_puyo(field[ptr++]);
		this.score = score;
		erase_score = 0;
		// get_next returns the updated sequence counter, which is threaded through every call so
		// both boards draw pairs from the same counter.
		next_cnt = PuyoPuyo2.get_next(0, next_col);
		next_cnt = PuyoPuyo2.get_next(next_cnt, next2_col);
		ojama_num = now_ojama = ojama_cnt = 0;
		pass_cnt = 1;
		pass_time = 0;
		stat = 0;
		pause_flag = false;
		all_clear[0] = all_clear[1] = 0;
	}

	private void set_puyo(int type, int[] piece) {
		piece[0] = type;
		piece[1] = 1;
		piece[2] = 0;
		piece[3] = piece[4] = 0;
	}

	private void clear_puyo(int[] piece) {
		piece[0] = -1;
		piece[1] = 1;
		piece[2] = piece[3] = piece[4] = 0;
	}

	private void add_score(int num) {
		score += num;
		if (score > 999999999)
			score = 999999999;
		draw_flag[0] = true;
	}

	public void start() {
		stat = 6;
	}

	public void add_ojama(int num) {
		if (num > 0) {
			ojama_num += num;
			draw_flag[1] = true;
		}
	}

	/**
	 * Advances one frame and returns false only once this board has finished its lose or win
	 * animation. A human's key bits are passed in; a computer player's are replaced by get_key().
	 */
	public boolean run(int key) {
		if (stat < 8)
			pass_time++;
		if (player == 1)
			key = get_key();

		int stat0;
		// Re-runs the switch whenever a case changes stat without returning, so several
		// transitions can happen within one frame.
		do {
			stat0 = stat;
			switch (stat) {
			case 0:
				break;
			case 1:
				// Cell 19 is column 3, row 2, where the main piece spawns; if it is occupied the
				// game is lost.
				if (field[19][0] != -1) {
					stat = 8;
					land_cnt = 0;
					return false;
				}
				init_puyo();
				stat = 2;
				// fall through to control the new pair at once
			case 2:
				control(key);
				if (land_cnt > 0)
					break;
				stat = 3;
				chain = 0;
			case 3:
				// fall() returns true while anything still moves or bounces, so the board waits a
				// frame before checking for erasures.
				if (fall())
					return true;
				if (check_erase()) {
					stat = 5;
					erase_cnt = 0;
					chain++;
					break;
				}
				stat = 4;
				land_cnt = 5;
			case 4:
				if (--land_cnt <= 0) {
					add_score(d_score);

					// Elapsed time picks a divisor that turns points into garbage. Example:
					// pass_time 3000 gives 90, step 2, ratio 16, then 50, then 20, so 400 points
					// send 20 ojama.
					int step = pass_time * 30 / 1000 / 32;
					int ratio;
					switch (step) {
					case 0:
						ratio = 32;
						break;
					case 1:
						ratio = 24;
						break;
					case 2:
						ratio = 16;
						break;
					case 3:
						ratio = 12;
						break;
					case 4:
						ratio = 8;
						break;
					case 5:
						ratio = 6;
						break;
					case 6:
						ratio = 4;
						break;
					case 7:
						ratio = 3;
						break;
					default:
						ratio = 2;
						break;
					}
					ratio = 100 * ratio / 32;
					ratio = 40 * ratio / 100;
					// Points first cancel this board's own pending ojama; only the remainder is
					// sent to the enemy.
					if (ojama_num == 0)
						enemy.add_ojama((d_score + fall_bonus) / ratio);
					else {
						if ((d_score + fall_bonus) / ratio > 0)
							ojama_kill[player] = 14;
						if (ojama_num - (d_score + fall_bonus) / ratio < 0) {
							enemy.add_ojama((d_score + fall_bonus) / ratio
									- ojama_num);
							ojama_num = 0;
						} else
							ojama_num -= (d_score + fall_bonus) / ratio;
					}
					stat = 6;
				}
				break;
			case 5:
				if (erase())
					return true;
				stat = 3;
				break;
			case 6:
				// At most 30 ojama (five rows) fall per turn; the rest stay pending.
				now_ojama = ojama_num < 30 ? ojama_num : 30;
				ojama_num -= now_ojama;
				draw_flag[1] = true;

				erase_score = 0;
				draw_flag[0] = true;
				stat = 7;
			case 7:
				draw_ojama_field();
				if (fall_ojama())
					return true;
				stat = 1;
				break;
			case 8:
				// Row 14 (the floor) is opened at frame 12, and each column then sinks one row per
				// frame.
				if (++land_cnt <= 40) {
					if (land_cnt == 12) {
						for (int i = 1; i < 7; i++)
							clear_puyo(field[112 + i]);
					}
					for (int i = 1; i < 7; i++) {
						// A column starts sinking after frame max(12+i, 18-i): column 3 at 16,
						// column 4 at 17, column 1 at 18, and column 6 last at 19.
						if (land_cnt > 12 + i
								&& land_cnt > 18 - i) {
							int ptr = 112 + i;
							for (int j = 14; j > 1; j--) {
								set_puyo(field[ptr - 8][0], field[ptr]);
								ptr -= 8;
							}
							field[8 + i][0] = -1;
						}
					}
					break;
				}
				return false;
			case 9:
				land_cnt++;
				if (land_cnt == 40) {
					erase_score = 0;

					// The time bonus falls off in four linear pieces. Example: 30 s gives 29500 -
					// 15000 = 14500, and from 140 s on it is 0.
					pass_time = pass_time * 30 / 1000;
					if (pass_time <= 40)
						d_score = 29500 - 500 * pass_time;
					else if (pass_time <= 60)
						d_score = 21500 - 300 * pass_time;
					else if (pass_time <= 90)
						d_score = 9500 - 100 * pass_time;
					else if (pass_time <= 140)
						d_score = 1400 - 10 * pass_time;
					else
						d_score = 0;

					// The current score is stored in erase_cnt and the bonus in erase_bonus, so
					// the tally below can transfer the bonus gradually.
					erase_cnt = score;
					erase_bonus = d_score;
					int ptr = 17;
					for (int i = 2; i < 14; i++) {
						for (int j = 1; j < 7; j++)
							clear_puyo(field[ptr++]);
						ptr += 2;
					}

					break;
				}
				if (land_cnt > 40) {
					if (land_cnt <= 206) {
						if ((key & 0x10c21) != 0)
							land_cnt = 206;

						// ratio runs 1..64. Past 32 the bonus moves into score linearly; at ratio
						// 48 half is added and d_score shows the other half.
						int ratio = land_cnt < 104 ? land_cnt - 40 : 64;
						if (player == 0 && ratio > 32) {
							score = erase_cnt + erase_bonus
									* (ratio - 32) / 32;
							d_score = erase_bonus * (64 - ratio) / 32;
							add_score(0);
						}
						break;
					}
					return false;
				}
				break;
			}
		} while (stat != stat0);

		return true;
	}

	/**
	 * Sets the main piece at 19 and the sub piece at 11 (directly above), then moves the preview
	 * pairs forward.
	 */
	private void init_puyo() {
		for (int i = 0; i < 2; i++) {
			falling[i][0] = next_col[i];
			falling[i][1] = 19 - i * 8;
		}
		dir = 0;

		next_col[0] = next2_col[0];
		next_col[1] = next2_col[1];
		next_cnt = PuyoPuyo2.get_next(next_cnt, next2_col);
		draw_flag[2] = true;

		// Frames per row step. Example: level 0, pass_cnt 1 gives 264 / 68 = 3; as pass_cnt grows
		// it tends to (level+8)/4, which is 2 for level 0.
		int speed = pass_cnt * (level + 8) + (level * 2 + 16)
				* (16 + level);
		fall_speed = speed / (pass_cnt * 4 + (16 + level) * 4);
		pass_cnt++;
		fall_cnt = fall_speed;

		// Frames of lock delay once the pair rests; control() counts it down.
		land_cnt = 32;

		erase_cnt = 8;
		fall_bonus = d_score = 0;
		if (player == 1)
			set_target();
	}

	/**
	 * Lifts the pair out of the field, applies moves, rotation and gravity using only empty (-1)
	 * cells, then writes the pair back; a blocked move resets target_x so the computer stops
	 * pushing.
	 */
	private void control(int key) {
		int p1_ptr = falling[0][1], p2_ptr = falling[1][1];
		clear_puyo(field[p1_ptr]);
		clear_puyo(field[p2_ptr]);

		// 0x2010: move left, 0x4040: move right
		if ((key & 0x2010) != 0)
			if (field[p1_ptr - 1][0] == -1 && field[p2_ptr - 1][0] == -1) {
				p1_ptr--;
				p2_ptr--;
			} else if ((key & 0x1005) != 0
					&& field[p1_ptr + 8][0] != -1
					&& field[p1_ptr - 1][0] != -1
					&& field[p2_ptr - 1][0] == -1
					&& field[p1_ptr - 2][0] == -1
					&& field[p2_ptr - 2][0] == -1) {
				// Moving together with a rotate key lets a pair resting on something hop over a
				// single blocking cell next to the main piece if both cells two columns away are
				// free.
				p1_ptr -= 2;
				p2_ptr -= 2;
			} else
				target_x = falling[0][1] % 8;
		else if ((key & 0x4040) != 0)
			if (field[p1_ptr + 1][0] == -1 && field[p2_ptr + 1][0] == -1) {
				p1_ptr++;
				p2_ptr++;
			} else if ((key & 0x10c20) != 0
					&& field[p1_ptr + 8][0] != -1
					&& field[p1_ptr + 1][0] != -1
					&& field[p2_ptr + 1][0] == -1
					&& field[p1_ptr + 2][0] == -1
					&& field[p2_ptr + 2][0] == -1) {
				p1_ptr += 2;
				p2_ptr += 2;
			} else
				target_x = falling[0][1] % 8;

		// 0x10c20 and 0x1005 rotate in opposite directions
		int turn = 0;
		// A computer player always turns with 1, and get_key() relies on this.
		if ((key & (0x10c20 | 0x1005)) != 0)
			if ((key & 0x10c20) != 0)
				turn = PuyoPuyo2.config[0] || player == 1 ? 1 : 3;
			else
				turn = PuyoPuyo2.config[0] || player == 1 ? 3 : 1;
		if (turn != 0) {
			// If the new sub cell is occupied, the main piece steps away to make room; if that
			// side is blocked too, the pair turns a second time (a flip), and the sub takes the
			// main piece's old cell.
			dir = (dir + turn) & 3;
			p2_ptr = p1_ptr + n_pos[dir];
			if (field[p2_ptr][0] != -1) {
				if (field[p1_ptr - n_pos[dir]][0] != -1) {
					dir = (dir + turn) & 3;
					target_turn = (target_turn + turn) & 3;
				}
				p2_ptr = p1_ptr;
				p1_ptr -= n_pos[dir];
			}
		}

		// Fast drop forces a fall this frame and earns 2 points. When resting, drop cuts the lock
		// delay to 16.
		if (field[p1_ptr + 8][0] == -1 && field[p2_ptr + 8][0] == -1) {
			// 0x8100: drop faster
			if ((key & 0x8100) != 0) {
				if (fall_cnt > 1)
					fall_cnt = 1;
				fall_bonus += 2;
				add_score(2);
			}

			erase_cnt = 8;
			if (--fall_cnt == 0) {
				p1_ptr += 8;
				p2_ptr += 8;
				fall_cnt = fall_speed;
			}
		} else {
			if (erase_cnt > 0)
				erase_cnt--;
			if ((key & 0x8100) != 0 && land_cnt > 16)
				land_cnt = 16;
			land_cnt--;
		}

		falling[0][1] = p1_ptr;
		falling[1][1] = p2_ptr;

		set_puyo(falling[0][0], field[p1_ptr]);
		set_puyo(falling[1][0], field[p2_ptr]);
		// While resting, erase_cnt 7 and 6 show frame 18 and 3 and 2 show frame 17, squashing each
		// resting cell and any cell stacked on it.
		if ((erase_cnt & 2) != 0) {
			int frame = (erase_cnt >> 1) == 3 ? 18 : 17;
			if (field[p1_ptr + 8][0] != -1) {
				field[p1_ptr][3] = frame;
				if (p2_ptr == p1_ptr - 8)
					field[p2_ptr][3] = frame;
			}
			if (field[p2_ptr + 8][0] != -1) {
				field[p2_ptr][3] = frame;
				if (p1_ptr == p2_ptr - 8)
					field[p1_ptr][3] = frame;
			}
		}
	}

	/**
	 * Scans rows from the bottom up, so each call moves every unsupported piece down exactly one
	 * row.
	 */
	private boolean fall() {
		boolean moved = false;
		for (int i = 13; i > 0; i--) {
			int ptr = 1 + i * 8;
			for (int j = 1; j < 7; j++, ptr++) {
				int type = field[ptr][0];
				if (type < 0)
					continue;
				// A piece that will be supported after this step gets an 8-frame bounce.
				if (field[ptr + 8][0] == -1) {
					set_puyo(type, field[ptr + 8]);
					clear_puyo(field[ptr]);
					if (field[ptr + 16][0] != -1)
						field[ptr + 8][4] = 8;
					moved = true;
					continue;
				}

				// On odd bounce values a colour piece shows frame 18 (value 7), 17 (value 3) or 0.
				int bounce = field[ptr][4];
				if (bounce > 0) {
					bounce--;
					field[ptr][4] = bounce;
					if (field[ptr][0] < 5 && (bounce & 1) == 1) {
						field[ptr][3] = (bounce & 2) == 0 ? 0
								: bounce == 7 ? 18 : 17;
						field[ptr][1] = 1;
					}
					moved = true;
				}
			}
		}
		return moved;
	}

	/**
	 * Recomputes group sizes, marks groups of four or more, adds the all-clear bonus, and returns
	 * true if anything will be erased; d_score accumulates erase_score times erase_bonus.
	 */
	private boolean check_erase() {
		boolean pos_flag = false;
		int ptr = 9;
		for (int i = 1; i < 14; i++) {
			for (int j = 1; j < 7; j++)
				field[ptr++][2] = 0;
			ptr += 2;
		}

		ptr = 9;
		for (int i = 1; i < 14; i++) {
			for (int j = 1; j < 7; j++) {
				int type = field[ptr][0];
				if (type >= 0 && type < 5) {
					int pos = 0;
					for (int k = 0; k < 4; k++)
						if (field[ptr - n_pos[k]][0] == type)
							pos |= 1 << k;
					// [3] becomes a bitmask of same-coloured neighbours and selects the joined
					// sprite; only changed cells are redrawn.
					if (pos != field[ptr][3]) {
						field[ptr][3] = pos;
						field[ptr][1] = 1;
					}
					check_neighbor(ptr, field[ptr][2]);
				}
				ptr++;
			}
			ptr += 2;
		}

		for (int i = 0; i < 7; i++)
			size_left[i] = 0;
		for (int i = 0; i < 5; i++)
			color_erased[i] = false;
		all_clear[player] = 0;
		erase_score = erase_bonus = 0;

		ptr = 17;
		for (int i = 2; i < 14; i++) {
			for (int j = 1; j < 7; j++) {
				int[] cell = field[ptr];
				int num = cell[2];
				// 256 marks ojama next to a cleared group: erase() clears it, but it earns no
				// points here.
				if (num >= 4 && num < 256) {
					pos_flag = true;
					erase_score = erase_score + 10;
					if (num >= 5) {
						// A size-5 group adds 2, size 10 adds 7, and 11 or more adds 10. A bonus
						// is added only when size_left for that size is zero; then num is stored
						// so the following cells of that size are passed over.
						int slot = num < 11 ? num - 5 : 6;
						if (size_left[slot] > 0) {
							size_left[slot]--;
						} else {
							erase_bonus += slot < 6 ? slot + 2 : 10;
							size_left[slot] += num;
						}
					}

					color_erased[cell[0]] = true;
					for (int k = 0; k < 4; k++) {
						cell = field[ptr + n_pos[k]];
						if (cell[0] == 5)
							cell[2] = 256;
					}
				}
				// Any occupied cell seen leaves all_clear at 2. If none is seen the board is empty:
				// 600 is added below, and draw() shows it while all_clear is 1.
				if (all_clear[player] == 0 && field[ptr][0] != -1)
					all_clear[player] = 2;
				ptr++;
			}
			ptr += 2;
		}
		if (all_clear[player] == 0) {
			all_clear[player] = 1;
			d_score += 600;
		} else if (all_clear[player] == 2)
			all_clear[player] = 0;

		if (!pos_flag)
			return false;

		// chain is 0 for the first group cleared after a landing; later links add 1 << (chain +
		// 2), e.g. 8 for chain 1, and 999 from chain 9.
		if (chain > 0)
			erase_bonus += chain >= 9 ? 999 : 1 << chain + 2;

		// mlt is 2^colours: two colours add 3, three add 6, four add 12, five add 24.
		int mlt = 1;
		for (int i = 0; i < 5; i++)
			if (color_erased[i])
				mlt <<= 1;
		if (mlt > 2)
			erase_bonus += (mlt >> 2) * 3;
		else if (erase_bonus == 0)
			erase_bonus = 1;

		draw_flag[0] = true;
		// Example: four same-colour pieces with no chain give 40 * 1 = 40.
		d_score += erase_score * erase_bonus;
		return true;
	}

	/**
	 * Each call adds 1 to every cell in the connected group whose count has not yet risen this
	 * round. Scanning a group of N members starts N rounds, so every member ends at N; for a pair,
	 * both cells are 1 after the first scan and 2 after the second.
	 */
	private void check_neighbor(int ptr, int cnt) {
		field[ptr][2]++;
		int type = field[ptr][0];
		for (int i = 0; i < 4; i++) {
			int npos = ptr + n_pos[i];
			if (field[npos][0] == type && field[npos][2] <= cnt)
				check_neighbor(npos, cnt);
		}
	}

	/**
	 * Marked cells are redrawn each frame up to 11 and cleared at 18; draw() makes them flash by
	 * parity.
	 */
	private boolean erase() {
		erase_cnt++;
		int ptr = 17;

		for (int i = 2; i < 14; i++) {
			for (int j = 1; j < 7; j++) {
				if (field[ptr][2] >= 4)
					if (erase_cnt == 18)
						clear_puyo(field[ptr]);
					else if (erase_cnt <= 11)
						field[ptr][1] = 1;
				ptr++;
			}
			ptr += 2;
		}
		return erase_cnt < 18;
	}

	/**
	 * Six or more pending fill row 1 completely; fewer are placed one per column in ojama_pos
	 * order. Case 7 repeats this until nothing moves.
	 */
	private boolean fall_ojama() {
		if (now_ojama >= 6) {
			for (int i = 9; i < 15; i++)
				field[i][0] = 5;
			now_ojama -= 6;
		} else {
			for (int i = 0; i < now_ojama; i++) {
				field[ojama_pos[ojama_cnt] + 8][0] = 5;
				ojama_cnt = (ojama_cnt + 1) % 6;
			}
			now_ojama = 0;
		}
		return fall();
	}

	public void set_win() {
		stat = 9;
		land_cnt = 0;
	}

	/**
	 * Counts empty cells downward from row 1 to the first non-empty cell, giving 13 for an empty
	 * column.
	 */
	private void set_height() {
		for (int i = 1; i < 7; i++) {
			int h = 1, ptr = i + 8;
			for (; h < 14 && field[ptr][0] == -1; h++, ptr += 8)
				;
			height[i] = h - 1;
		}
		height[7] = height[0] = 0;
	}

	/**
	 * Tries argo[4] orientations in each column and keeps the best sum of both pieces' priorities;
	 * with >=, a later tie wins.
	 */
	private void set_target() {
		set_height();
		set_priority(falling[0][0], priority[0]);
		set_priority(falling[1][0], priority[1]);

		now_priority = 0;
		for (int i = 1; i < 7; i++)
			for (int j = 0; j < argo[4]; j++) {
				// Indices outside 2..13 would put the sub piece in a wall column, so those
				// orientations are skipped.
				int p2 = (i << 1) + sub_d[j];
				if (p2 < 2 || p2 >= 14)
					continue;
				int sum = priority[0][(i << 1) + main_d[j]]
						+ priority[1][p2];
				if (sum >= now_priority) {
					target_x = i;
					target_turn = j;
					now_priority = sum;
				}
			}
		set_cnt = 0;
	}

	private void set_priority(int type, int[] dist) {
		int ptr = 2;
		for (int i = 1; i < 7; i++)
			for (int j = 0; j < 2; j++) {
				// p is the landing row: height[i] is the lowest free row, and j = 1 is the row
				// above it.
				int p = height[i] - j, priority;
				if (p <= 0)
					priority = -10000;
				else {
					// Deeper free space and shallower neighbouring columns raise the score.
					priority = argo[4 + i] + AgesBase.rnd(argo[0]) + height[i]
							* argo[3] - ((height[i - 1] + height[i + 1]) << 1);

					boolean combo_flag = false;
					for (int k = 0; k < 3; k++) {
						int x = i + (k == 0 ? 0 : k == 1 ? 1 : -1);
						int y = p + (k == 0 ? 1 : 0);

						int p2 = x + y * 8;
						int[] f = field[p2];
						if (f[0] != type)
							continue;

						// A same-coloured neighbour whose group already has 3 will pop on landing;
						// nearby columns with deep free space add more, and column 3 is weighted
						// four times as heavily.
						if (f[2] == 3) {
							combo_flag = true;
							priority += argo[1];

							for (int l = x - 2; l < x + 3; l++) {
								if (l <= 0 || l >= 7)
									continue;
								if (height[l] < y)
									priority += (y - height[l]) << 5;

								int h2 = height[l] - ojama_num / 6;
								if (h2 < 8)
									priority += (8 - h2)
											* (l == 3 ? 96 : 24);
							}
						} else
							priority += k == 0 ? 144 : 96;
					}
					// With no pop, same-coloured cells up to three rows above and below add 8 per
					// group member, while different colours below or beside subtract.
					if (!combo_flag) {
						for (int k = p + 1; k < p + 4; k++) {
							if (k >= 14)
								continue;
							int p2 = i - 1 + k * 8;
							for (int l = i - 1; l < i + 2; l++) {
								if (l > 0 && l < 7 && field[p2][0] == type)
									priority += field[p2][2] << 3;
								p2++;
							}
						}
						for (int k = p - 1; k > p - 4; k--) {
							if (k <= 1)
								continue;
							int p2 = i - 1 + k * 8;
							for (int l = i - 1; l < i + 2; l++) {
								if (l > 0 && l < 7 && field[p2][0] == type)
									priority += field[p2][2] << 3;
								p2++;
							}
						}

						int p2 = i + p * 8;
						int n_type = field[p2 + 8][0];
						if (n_type >= 0 && n_type < 5 && n_type != type) {
							priority -= 32;
							if ((dif_puyo(n_type, p2 - 1 + 8) || dif_puyo(
									n_type, p2 - 1))
									&& (dif_puyo(n_type, p2 + 1 + 8) || dif_puyo(
											n_type, p2 + 1)))
								priority -= field[p2 + 8][2] << 6;
						}
						if ((n_type = field[p2 - 1][0]) >= 0 && n_type < 5
								&& n_type != type && dif_puyo(n_type, p2 - 9))
							priority -= field[p2 - 9][2] << 5;
						if ((n_type = field[p2 + 1][0]) >= 0 && n_type < 5
								&& n_type != type && dif_puyo(n_type, p2 - 7))
							priority -= field[p2 - 7][2] << 5;

						// Keeps column 3, where pairs spawn and where game over is checked, from
						// filling up.
						if (i == 3 && height[i] < 4)
							priority = -10000;
					}
				}

				dist[ptr++] = priority;
			}
		// The pair starts in column 3, so a column with fewer than two free rows rules out itself
		// and every column beyond it.
		for (int i = 1; i < 3; i++)
			if (height[i] < 2)
				for (int j = 2; j <= i << 1; j += 2)
					dist[j] = dist[j + 1] = -10000;
		for (int i = 4; i < 7; i++)
			if (height[i] < 2)
				for (int j = i << 1; j < 14; j += 2)
					dist[j] = dist[j + 1] = -10000;
	}

	/**
	 * Walls (-2) count as different too.
	 */
	private boolean dif_puyo(int type, int ptr) {
		return field[ptr][0] != -1 && field[ptr][0] != type;
	}

	/**
	 * Steers toward target_x, then uses up target_turn: 1 or 2 remaining turns press one rotate
	 * key per frame, and 3 presses the opposite key once. When nothing else is needed, a growing
	 * random roll decides when to hold drop.
	 */
	private int get_key() {
		int key = 0;
		int x = falling[0][1] % 8;
		if (x < target_x)
			key |= 0x4040;
		else if (x > target_x)
			key |= 0x2010;
		if (target_turn > 0)
			if (target_turn < 3) {
				target_turn--;
				key |= 0x10c20;
			} else {
				target_turn = 0;
				key |= 0x1005;
			}
		if (key == 0) {
			if (set_cnt < 0)
				return 0x8100;
			else if (AgesBase.rnd(++set_cnt) + (now_priority >> 4) >= argo[2]
					+ (level << 1))
				set_cnt = -1;
		}

		return key;
	}

	/**
	 * flag forces a full repaint; otherwise only cells with [1] set and the flagged panels are
	 * drawn.
	 */
	public void draw(boolean flag) {
		if (all_clear[player] == 1)
			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[0], sx + 5, sy + 38, 0, 0, 0);
		else if (all_clear[player] == 2) {
			flag = true;
			all_clear[player] = 0;
		}
		// When the indicator countdown reaches 0, one full repaint is forced; setting it to -1
		// stops this from repeating.
		if (ojama_kill[player] == 0) {
			flag = true;
			ojama_kill[player]--;
		}

		if (flag) {
			int ptr = 17;
			for (int i = 13; i > 0; i--) {
				for (int j = 6; j > 0; j--)
					field[ptr++][1] = 1;
				ptr += 2;
			}

			for (int i = 0; i < 3; i++)
				draw_flag[i] = true;
		}

		// Draws 12 rows from row 2 down, or 13 during the lose animation so the opened floor row
		// is shown too.
		int ptr = 17, y_max = stat == 8 && land_cnt >= 12 ? 13
				: 12;
		short row_y = (short) (sy - 2);
		for (int i = y_max; i > 0; i--) {
			short x = sx;
			for (int j = 6; j > 0; j--) {
				int frame = 0;
				int[] f = field[ptr++];
				if (f[1] != 0) {
					int type = f[0];
					if (type == -1 || pause_flag)
						type = 0;
					else if (type < 5) {
						frame = f[3];
						type += 3;
						// Cells marked for erase flash (hidden on even frames) and show frame 16
						// from frame 11.
						if (f[2] >= 4)
							if (erase_cnt >= 11)
								frame = 16;
							else if ((erase_cnt & 1) == 0)
								type = 0;
					} else {
						if (f[2] < 4 || ((erase_cnt & 1) != 0)) {
							frame = 1;
							type = 1;
						} else
							type = 0;
					}
					PuyoPuyo2.gc.setColor(0);
					PuyoPuyo2.gc.fillRect(x + AgesBase.offsetX, row_y
							+ AgesBase.offsetY, 10, 10);
					if (type != 0)
						PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[type], x, row_y,
								10, 10, frame);
					f[1] = 0;
				}
				if (i == 10 && all_clear[player] == 1
						&& f[0] != -1)
					all_clear[player] = 2;

				x = (short) (x + 10);
			}
			ptr += 2;
			row_y = (short) (row_y + 10);
		}
		if (ojama_kill[player] > 0) {
			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[8
					+ (ojama_kill[player] % 2 == 0 ? 0 : 1)], sx + 3, sy - 3,
					0, 0, 0);
			ojama_kill[player]--;
		}

		switch (stat) {
		case 8:
			if (land_cnt >= 40
					&& enemy.player == 1) {
				PuyoPuyo2.draw_message("GAME", sx + 15, sy + 40, 0,
						0);
				PuyoPuyo2.draw_message("OVER", sx + 20, sy + 54, 0, 0);
				PuyoPuyo2.totalScore(score + d_score, false);
			}
			break;
		case 9:
			if (player == 0 && land_cnt > 40) {
				PuyoPuyo2.gc.setColor(0);
				PuyoPuyo2.gc.fillRect(sx + AgesBase.offsetX, sy
						+ AgesBase.offsetY, 60,
						118);
				PuyoPuyo2.draw_message("YOU WIN", sx + 7, sy + 20, 0,
						0);
				PuyoPuyo2.draw_message("PLAY TIME", sx + 3, sy + 41,
						27, 0);
				PuyoPuyo2.draw_value(pass_time, sx + 40, sy + 52, 0);
				PuyoPuyo2.draw_message("SEC", sx + 40, sy + 55,
						27, 0);
				PuyoPuyo2.draw_message("BONUS", sx + 12, sy + 70,
						27, 0);
				PuyoPuyo2.draw_value(d_score, sx + 40, sy + 81, 0);
				PuyoPuyo2.draw_message("PTS", sx + 40, sy + 84,
						27, 0);
				PuyoPuyo2.totalScore(score + d_score, true);
			}
			break;
		}
		if (draw_flag[2]) {
			PuyoPuyo2.gc.setColor(0);
			if (player == 0)
				PuyoPuyo2.gc
						.fillRect(60 + AgesBase.offsetX,
								AgesBase.offsetY, 30,
								75);
			else
				PuyoPuyo2.gc
						.fillRect(60 + AgesBase.offsetX,
								75 + AgesBase.offsetY,
								30, 75);
			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[3 + next_col[1]], next_x,
					next_y, 10, 10, 0);
			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[3 + next_col[0]], next_x,
					next_y + 10, 10,
					10, 0);
			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[3 + next2_col[1]], next2_x,
					next2_y, 10, 10, 0);
			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[3 + next2_col[0]], next2_x,
					next2_y + 10, 10,
					10, 0);

			PuyoPuyo2.gc.drawImage(PuyoPuyo2.img_gframe2,
					60 + AgesBase.offsetX,
					AgesBase.offsetY, Graphics.TOP | Graphics.LEFT);
			PuyoPuyo2.draw_message("NEXT", 61,
					75, 0, Graphics.VCENTER);
			draw_flag[2] = false;

			if (player == 0)
				PuyoPuyo2.score_set(score);
		}

		if (draw_flag[0]) {
			short x = sx, y = (short) (sy - 24);

			PuyoPuyo2.gc.setColor(0);
			PuyoPuyo2.gc
					.fillRect(x + 5 + AgesBase.offsetX, y + AgesBase.offsetY, 50, 10);
			x += 59;

			// During an erasure the panel shows erase_score and erase_bonus instead of the score;
			// case 6 resets erase_score to go back to the score.
			if (erase_score == 0)
				PuyoPuyo2.draw_value(score, x - 4, y,
						player == 0 ? 0 : 1);
			else {
				if (erase_bonus > 1) {
					x = (short) (PuyoPuyo2.draw_value(erase_bonus, x
							- 4, y, player == 0 ? 0 : 1) - 6);

					PuyoPuyo2.drawSprite(PuyoPuyo2.img_font[player == 0 ? 0 : 1],
							x - 4, y - 2, 10,
							10, 36);
					x -= 2;
				}
				PuyoPuyo2.draw_value(erase_score, x - 4, y,
						player == 0 ? 0 : 1);
			}
			draw_flag[0] = false;
		}

		// Pending ojama are shown greedily with 400, 300, 200, 30, 6 and 1 icons; e.g. 37 shows a
		// 30, a 6 and a 1.
		int ojama_n = 0, op_n = ojama_num;
		short x = sx, y = (short) (sy - 12);
		draw_ojama_field();
		while (op_n > 0 && x < sx + 60 - 10) {
			int type, frame, step;
			if (op_n >= 400) {
				type = 2;
				frame = 3;
				step = 9;
				op_n -= 400;
			} else if (op_n >= 300) {
				type = 2;
				frame = 2;
				step = 9;
				op_n -= 300;
			} else if (op_n >= 200) {
				type = 2;
				frame = 1;
				step = 9;
				op_n -= 200;
			} else if (op_n >= 30) {
				type = 2;
				frame = 0;
				step = 9;
				op_n -= 30;
			} else if (op_n >= 6) {
				type = 1;
				frame = 1;
				step = 9;
				op_n -= 6;
			} else {
				type = 1;
				frame = 0;
				step = 7;
				op_n--;
			}

			PuyoPuyo2.drawSprite(PuyoPuyo2.img_spr[type], x, y, 10,
					10, frame);
			x = (short) (x + step);
		}
		draw_flag[1] = false;
	}

	/**
	 * Copies a 60x10 strip of the frame image, taken 15 pixels down, to the top of this board.
	 */
	public void draw_ojama_field() {
		ojamaImg.getGraphics().drawImage(PuyoPuyo2.img_gframe, 0, -15,
				Graphics.TOP | Graphics.LEFT);
		PuyoPuyo2.gc.drawImage(ojamaImg, sx + AgesBase.offsetX, 15
				+ AgesBase.offsetY, Graphics.TOP | Graphics.LEFT);
	}
}

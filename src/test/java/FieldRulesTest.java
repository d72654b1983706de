import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FieldRulesTest {

	@BeforeClass
	public static void host() throws Exception {
		Host.startStopped();
		PuyoPuyo2.GameImage2_Init(2);
		PuyoPuyo2.config[0] = true;
	}

	private static int at(int row, int column) {
		return row * 8 + column;
	}

	private static Field fresh() throws Exception {
		Field side = new Field((short) 0, (short) 27, 0);
		side.init(10, 0, null);
		side.enemy = new Field((short) 90, (short) 27, 0);
		side.enemy.init(10, 0, null);
		return side;
	}

	private static int[][] cells(Field side) throws Exception {
		return (int[][]) Host.get(side, "field");
	}

	private static void put(Field side, int type, int... at) throws Exception {
		for (int i : at)
			cells(side)[i][0] = type;
	}

	/** The points that check_erase scores for the board after the given chain. */
	private static int scored(Field side, int chain) throws Exception {
		Host.set(side, "chain", chain);
		Host.set(side, "d_score", 0);
		assertTrue((Boolean) Host.call(side, "check_erase"));
		return Host.num(side, "d_score");
	}

	private static int ojamaAfterLanding(Field side, int points, int passTime) throws Exception {
		Host.set(side, "d_score", points);
		Host.set(side, "pass_time", passTime);
		Host.set(side, "stat", 4);
		Host.set(side, "land_cnt", 1);
		side.run(0);
		return Host.num(side.enemy, "ojama_num");
	}

	@Test
	public void groupsOfFourOrMoreAreCountedAndErased() throws Exception {
		Field side = fresh();
		put(side, 0, at(13, 1), at(13, 2), at(12, 1), at(12, 2));
		put(side, 1, at(13, 3), at(13, 4), at(13, 5));
		assertTrue((Boolean) Host.call(side, "check_erase"));
		assertEquals(4, cells(side)[at(12, 2)][2]);
		assertEquals(3, cells(side)[at(13, 5)][2]);
		for (int i = 0; i < 18; i++)
			Host.call(side, "erase");
		assertEquals(-1, cells(side)[at(12, 2)][0]);
		assertEquals(1, cells(side)[at(13, 3)][0]);

		Field three = fresh();
		put(three, 1, at(13, 3), at(13, 4), at(13, 5));
		assertFalse((Boolean) Host.call(three, "check_erase"));
	}

	@Test
	public void chainGroupSizeAndColourBonuses() throws Exception {
		Field side = fresh();
		put(side, 0, at(13, 1), at(13, 2), at(12, 1), at(12, 2));
		assertEquals("four alone", 40, scored(side, 0));
		assertEquals("second link", 40 * 8, scored(side, 1));
		assertEquals("ninth link and on", 40 * 999, scored(side, 9));

		put(side, 0, at(13, 3));
		assertEquals("a group of five", 50 * 2, scored(side, 0));

		put(side, 0, at(13, 4), at(13, 5), at(13, 6), at(12, 3), at(12, 4), at(12, 5));
		assertEquals("a group of eleven or more", 110 * 10, scored(side, 0));

		Field two = fresh();
		put(two, 0, at(13, 1), at(13, 2), at(12, 1), at(12, 2));
		put(two, 3, at(13, 4), at(13, 5), at(12, 4), at(12, 5));
		assertEquals("two colours", 80 * 3, scored(two, 0));

		Field column = fresh();
		put(column, 0, at(10, 3), at(11, 3), at(12, 3), at(13, 3));
		assertEquals("a column of four with its left side empty", 40, scored(column, 0));
		for (int i = 0; i < 18; i++)
			Host.call(column, "erase");
		assertFalse((Boolean) Host.call(column, "check_erase"));
		assertEquals("all clear once the board is empty", 40 + 600, Host.num(column, "d_score"));
	}

	@Test
	public void ojamaSentByTimeRatioAfterCancellingPending() throws Exception {
		assertEquals("ratio 40 in the first 32 s", 10, ojamaAfterLanding(fresh(), 400, 0));
		assertEquals("ratio 20 from 64 s", 20, ojamaAfterLanding(fresh(), 400, 2200));
		assertEquals("ratio 2 from 256 s", 200, ojamaAfterLanding(fresh(), 400, 9000));

		Field pending = fresh();
		Host.set(pending, "ojama_num", 15);
		assertEquals(0, ojamaAfterLanding(pending, 400, 0));
		int dropped = 0;
		for (int[] cell : cells(pending))
			if (cell[0] == 5)
				dropped++;
		assertEquals("15 pending less 10 cancelled", 5, dropped);

		Field surplus = fresh();
		Host.set(surplus, "ojama_num", 4);
		assertEquals(6, ojamaAfterLanding(surplus, 400, 0));

		Field many = fresh();
		Host.set(many, "ojama_num", 40);
		Host.set(many, "stat", 6);
		many.run(0);
		assertEquals("at most 30 a turn", 10, Host.num(many, "ojama_num"));
	}

	@Test
	public void blockedSpawnCellEndsTheSide() throws Exception {
		Field side = fresh();
		put(side, 5, 19);
		Host.set(side, "stat", 1);
		assertFalse(side.run(0));
		assertEquals(8, Host.num(side, "stat"));
	}

	@Test
	public void timeBonusTable() throws Exception {
		int[][] table = {{10, 24500}, {30, 14500}, {40, 9500}, {60, 3500}, {90, 500}, {140, 0}, {200, 0}};
		for (int[] row : table) {
			Field side = fresh();
			Host.set(side, "pass_time", (row[0] * 100 + 2) / 3);
			Host.set(side, "stat", 9);
			Host.set(side, "land_cnt", 39);
			side.run(0);
			assertEquals(row[0] + " s", row[1], Host.num(side, "d_score"));
		}
	}

	/** Turns a pair right once, from pivot and partner cells. */
	private static int[][] turned(Field side, int pivot, int partner) throws Exception {
		int[][] falling = (int[][]) Host.get(side, "falling");
		falling[0][1] = pivot;
		falling[1][1] = partner;
		Host.call(side, "control", 0x20);
		return falling;
	}

	@Test
	public void blockedRotationKicksOffTheWallOrSwaps() throws Exception {
		Field side = fresh();
		int[][] falling = turned(side, at(6, 6), at(5, 6));
		assertEquals(1, Host.num(side, "dir"));
		assertEquals(at(6, 5), falling[0][1]);
		assertEquals(at(6, 6), falling[1][1]);

		Field narrow = fresh();
		put(narrow, 5, at(6, 2), at(6, 4));
		falling = turned(narrow, at(6, 3), at(5, 3));
		assertEquals(2, Host.num(narrow, "dir"));
		assertEquals(at(5, 3), falling[0][1]);
		assertEquals(at(6, 3), falling[1][1]);
	}
}

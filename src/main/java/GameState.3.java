import java.util.Random;

public final class GameState extends com.a.a.b.b implements Runnable {

	int cursorRow;
	int cursorOffset;
	int activeCount;
	boolean finished;
	int actionKind;
	int dialogType;
	int roll;
	static Building[] fortresses;
	Hero[] carriedItems;
	Region[] buildings;
	int mode;
	static int mapTargetX;
	static int mapTargetY;
	static int heroX;
	static int heroY;
	Region[][] cellGrid;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int year = 8;
	static int month = 3;
	static int day = 12;
	static int stageIndex;
	int[] heroIds;
	int[] monsterIds;
	int[][][] officerValues;
	int[][] cityItemValues;
	int[][] cityItemValues2;
	static int slot;
	static int cellRow;
	int[][] itemLevels;
	static int currentRow;
	MidiPlayer menu;
	com.a.a.b.i[] loadingImages;
	Random random;
	StorageChecker saveManager;
	com.a.a.b.i frameImage;
	com.a.a.b.i lingImage;
	int[] cityIds;
	int[][] cityDataValues;
	Player2 player;
	com.a.a.b.i busyImage;

	private void saveState() {
		int n;
		int item;
		int k;
		int j;
		int i;
		// Copy object ids into plain arrays; 100 marks an empty slot
		for (item = 0; item < 8; ++item) {
			if (this.carriedItems[item] != null) {
				this.heroIds[item] = this.carriedItems[item].index;
			} else {
				this.heroIds[item] = 100;
			}
			if (this.buildings[item] != null) {
				this.monsterIds[item] = this.buildings[item].id;
			} else {
				this.monsterIds[item] = 100;
			}
		}

		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 4; ++j) {
				for (k = 0; k < 12; ++k) {
					if (this.cellGrid[i][j].buildings[k] != null) {
						this.officerValues[i][j][k] = this.cellGrid[i][j].buildings[k].type;
					} else {
						this.officerValues[i][j][k] = 100;
					}
				}
			}
		}

		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 20; ++j) {
				if (this.cellGrid[i][0].heroes[j] != null) {
					this.cityItemValues[i][j] = this.cellGrid[i][0].heroes[j].index;
				} else {
					this.cityItemValues[i][j] = 100;
				}
			}
		}

		// k flattens rows 0..2 × columns 1..3 into nine entries. Only the first 6 heroes of those
		// cells are kept, while column 0 keeps 20.
		k = 0;
		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 3; ++j) {
				for (n = 0; n < 6; ++n) {
					if (this.cellGrid[i][j + 1].heroes[n] != null) {
						this.cityItemValues2[k][n] = this.cellGrid[i][j + 1].heroes[n].index;
					} else {
						this.cityItemValues2[k][n] = 100;
					}
				}

				++k;
			}
		}

		for (i = 0; i < 20; ++i) {
			if (fortresses[i] != null) {
				// The type is stored one higher than it is held.
				this.itemLevels[i][0] = fortresses[i].type + 1;
				this.itemLevels[i][1] = fortresses[i].owner;
				this.itemLevels[i][2] = fortresses[i].level;
			} else {
				this.itemLevels[i][0] = 100;
				this.itemLevels[i][1] = 100;
				this.itemLevels[i][2] = 100;
			}
		}
		for (i = 0; i < 4; ++i) {
			// With a null player these ids keep whatever the previous save left in them.
			if (this.player != null) {
				if (this.player.companions[i] != null) {
					this.cityIds[i] = this.player.companions[i].index;
				} else {
					this.cityIds[i] = 100;
				}
			}
		}
		for (i = 0; i < 23; ++i) {
			if (this.player != null) {
				if (this.player.markers[i] != null) {
					this.cityDataValues[i][0] = this.player.markers[i].kind;
					this.cityDataValues[i][1] = this.player.markers[i].value;
				} else {
					this.cityDataValues[i][0] = 100;
					this.cityDataValues[i][1] = 100;
				}
			}
		}
		this.saveManager = new StorageChecker(this);
		StorageChecker saver = this.saveManager;
		saver.buffer = new byte[750];

		try {
			// This is cleared before the flag byte is built, so the value 4 is never set in byte
			// 560 on this path.
			saver.game.gameStarted = false;
			byte[] data = saver.buffer;
			k = saver.game.gameStarted ? 4 : 0;
			n = saver.game.bagReady ? 2 : 0;
			i = k + n;
			i += saver.game.extendedSave ? 1 : 0;
			// Flag byte: 4 for gameStarted, 2 for bagReady, 1 for extendedSave. With bagReady and
			// extendedSave set it holds 3.
			data[560] = (byte) (i & 255);

			saver.buffer[0] = (byte) (stageIndex & 255);
			saver.buffer[1] = (byte) (year & 255);
			saver.buffer[2] = (byte) (month & 255);
			saver.buffer[3] = (byte) (day & 255);
			saver.buffer[709] = (byte) (saver.game.stageSelection & 255);

			// Each city value is split into high, middle and low bytes kept in three separate blocks
			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 4; ++n) {
					if (saver.game.cellGrid[k][n] != null) {
						for (j = 0; j < 7; ++j) {
							if (j == 0) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].budget >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].budget >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].budget & 255);
							} else if (j == 1) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].baseIncome >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].baseIncome >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].baseIncome & 255);
							} else if (j == 2) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].funds >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].funds >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].funds & 255);
								// The masks undo sign extension of the signed bytes, so this
								// prints the funds value reassembled from its three parts.
								System.out.println((saver.buffer[4 + k * 28 + n * 7 + j] << 16 & 16711680) + (saver.buffer[88 + k * 28 + n * 7 + j] << 8 & '\uff00') + (saver.buffer[172 + k * 28 + n * 7 + j] & 255));
							} else if (j == 3) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].spare >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].spare >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].spare & 255);
							} else if (j == 4) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].capacity >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].capacity >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].capacity & 255);
							} else if (j == 5) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].limit >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].limit >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].limit & 255);
							} else if (j == 6) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].heroCount >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].heroCount >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].heroCount & 255);
							}
						}
					}
				}
			}

			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 4; ++n) {
					// Board cells fill 256..267, directly after the low-byte block.
					saver.buffer[256 + k * 4 + n] = (byte) (saver.game.boardCells[k][n] & 255);
				}
			}
			saver.buffer[268] = (byte) (saver.game.encounterCount & 255);
			saver.buffer[269] = (byte) (cellRow & 255);
			// Monster ids go to 270..277 and hero ids go to 280..287.
			for (k = 0; k < 8; ++k) {
				saver.buffer[270 + k] = (byte) (saver.game.monsterIds[k] & 255);
				saver.buffer[280 + k] = (byte) (saver.game.heroIds[k] & 255);
			}
			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 4; ++n) {
					for (i = 0; i < 12; ++i) {
						// 290 + k*48 + n*12 + i covers 290..433.
						saver.buffer[290 + k * 48 + n * 12 + i] = (byte) (saver.game.officerValues[k][n][i] & 255);
					}
				}
			}

			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 20; ++n) {
					// 435 + k*20 + n covers 435..494.
					saver.buffer[435 + k * 20 + n] = (byte) (saver.game.cityItemValues[k][n] & 255);
				}
			}

			for (k = 0; k < 9; ++k) {
				for (n = 0; n < 6; ++n) {
					// 500 + k*6 + n covers 500..553, for the nine entries flattened above.
					saver.buffer[500 + k * 6 + n] = (byte) (saver.game.cityItemValues2[k][n] & 255);
				}
			}

			saver.buffer[561] = (byte) (currentRow & 255);
			saver.buffer[562] = (byte) (slot & 255);
			// Sixteen-bit coordinates are split, with high bytes at 563..568 and low bytes at
			// 680..685. A reader must join each pair from these two separate ranges.
			saver.buffer[563] = (byte) (mapTargetX >> 8 & 255);
			saver.buffer[680] = (byte) (mapTargetX & 255);
			saver.buffer[564] = (byte) (mapTargetY >> 8 & 255);
			saver.buffer[681] = (byte) (mapTargetY & 255);
			saver.buffer[565] = (byte) (heroX >> 8 & 255);
			saver.buffer[682] = (byte) (heroX & 255);
			saver.buffer[566] = (byte) (heroY >> 8 & 255);
			saver.buffer[683] = (byte) (heroY & 255);
			saver.buffer[567] = (byte) (saver.game.map.mapWidth >> 8 & 255);
			saver.buffer[684] = (byte) (saver.game.map.mapWidth & 255);
			saver.buffer[568] = (byte) (saver.game.map.mapHeight >> 8 & 255);
			saver.buffer[685] = (byte) (saver.game.map.mapHeight & 255);
			// The block from 570 to 729 is written only when extendedSave is set. Otherwise those
			// bytes stay zero in the fresh 750-byte buffer.
			if (saver.game.extendedSave) {
				for (k = 0; k < 20; ++k) {
					saver.buffer[570 + k] = (byte) (saver.game.itemLevels[k][0] & 255);
					saver.buffer[590 + k] = (byte) (saver.game.itemLevels[k][1] & 255);
					saver.buffer[710 + k] = (byte) (saver.game.itemLevels[k][2] & 255);
				}
				// The gold, food, supplies and savings totals keep their high byte in 611..618 and
				// their middle and low bytes as pairs in 686..699.
				saver.buffer[611] = (byte) (saver.game.player.gold >> 16 & 255);
				saver.buffer[686] = (byte) (saver.game.player.gold >> 8 & 255);
				saver.buffer[687] = (byte) (saver.game.player.gold & 255);
				saver.buffer[612] = (byte) (saver.game.player.food >> 16 & 255);
				saver.buffer[688] = (byte) (saver.game.player.food >> 8 & 255);
				saver.buffer[689] = (byte) (saver.game.player.food & 255);
				saver.buffer[613] = (byte) (saver.game.player.supplies >> 16 & 255);
				saver.buffer[690] = (byte) (saver.game.player.supplies >> 8 & 255);
				saver.buffer[691] = (byte) (saver.game.player.supplies & 255);
				saver.buffer[614] = (byte) (saver.game.player.savings >> 16 & 255);
				saver.buffer[692] = (byte) (saver.game.player.savings >> 8 & 255);
				saver.buffer[693] = (byte) (saver.game.player.savings & 255);
				saver.buffer[615] = (byte) (saver.game.enemyCommander.gold >> 16 & 255);
				saver.buffer[694] = (byte) (saver.game.enemyCommander.gold >> 8 & 255);
				saver.buffer[695] = (byte) (saver.game.enemyCommander.gold & 255);
				saver.buffer[616] = (byte) (saver.game.enemyCommander.food >> 16 & 255);
				saver.buffer[696] = (byte) (saver.game.enemyCommander.food >> 8 & 255);
				saver.buffer[697] = (byte) (saver.game.enemyCommander.food & 255);
				saver.buffer[617] = (byte) (saver.game.enemyCommander.supplies >> 16 & 255);
				saver.buffer[698] = (byte) (saver.game.enemyCommander.supplies >> 8 & 255);
				saver.buffer[699] = (byte) (saver.game.enemyCommander.supplies & 255);
				saver.buffer[618] = (byte) (saver.game.enemyCommander.savings & 255);
				saver.buffer[619] = (byte) (saver.game.player.x >> 8 & 255);
				saver.buffer[700] = (byte) (saver.game.player.x & 255);
				saver.buffer[620] = (byte) (saver.game.player.y >> 8 & 255);
				saver.buffer[701] = (byte) (saver.game.player.y & 255);
				saver.buffer[621] = (byte) (saver.game.player.facing & 255);
				saver.buffer[622] = (byte) (saver.game.enemyCommander.x >> 8 & 255);
				saver.buffer[702] = (byte) (saver.game.enemyCommander.x & 255);
				saver.buffer[623] = (byte) (saver.game.enemyCommander.y >> 8 & 255);
				saver.buffer[703] = (byte) (saver.game.enemyCommander.y & 255);
				saver.buffer[624] = (byte) (saver.game.enemyCommander.facing & 255);
				for (k = 0; k < 4; ++k) {
					saver.buffer[625 + k] = (byte) (saver.game.cityIds[k] & 255);
				}
				for (k = 0; k < 23; ++k) {
					saver.buffer[630 + k] = (byte) (saver.game.cityDataValues[k][0] & 255);
					saver.buffer[655 + k] = (byte) (saver.game.cityDataValues[k][1] & 255);
				}
			}
			// Both branches write the same buffer, and only this branch runs the extra call first.
			if (saver.canPersist()) {
				try {
					com.a.a.d.f.Y("temp");
				} catch (com.a.a.d.g ex) {
					// A failure here is only printed, and the record is still opened and written
					// below.
					System.err.println(ex.getMessage());
				}

				saver.storage = com.a.a.d.f.b("temp", true);
				saver.storage.e(saver.buffer, 0, saver.buffer.length);
				saver.close();
			} else {
				saver.storage = com.a.a.d.f.b("temp", true);
				saver.storage.e(saver.buffer, 0, saver.buffer.length);
				saver.close();
			}

			saver.buffer = null;
		} catch (NullPointerException | com.a.a.d.g e) {
			System.out.println("cun");
		}
		this.saveManager = null;

	}

	private void paintTitle(com.a.a.b.h g) {
		g.setColor(0);
		g.c(0, 0, screenWidth, screenHeight);
		g.a(this.loadingImages[0], screenWidth / 2, screenHeight / 2 - 39, 17);
		// This is 1..4, because abs(nextInt() % 4) is 0..3. loadingImages needs at least five
		// entries, and a new one is picked on every paint.
		this.roll = Math.abs(this.random.nextInt() % 4) + 1;
		g.a(this.loadingImages[this.roll], screenWidth / 2, screenHeight / 2 - 7, 17);
	}

	private void paintCityMenu(com.a.a.b.h g, int x, int y) {
		// The header names city stats only in mode 0 with actionKind -10 and dialogType 1, and
		// hero stats otherwise.
		drawTiledBorder(g, 40, 70, 12, 12, this.frameImage, 2, 2);
		g.setColor(0);
		if (this.mode == 0 && this.actionKind == -10 && this.dialogType == 1) {
			g.a("城池", 46, 75, 0);
			g.a("资金", 94, 75, 0);
			g.a("粮食", 130, 75, 0);
			g.a("士兵", 166, 75, 0);
		} else {
			g.a("武将", 46, 75, 0);
			g.a("武力", 94, 75, 0);
			g.a("智力", 130, 75, 0);
			g.a("魅力", 166, 75, 0);
		}

		// Highlight bar behind the selected row, shaded dark to light and back
		g.c(82, 58, 25);
		// The bar is 20 one-pixel lines starting at cursorRow*22+100. Rows are 22 pixels apart, so
		// 2 pixels stay unshaded. For example, cursorRow 2 shades y 144..163.
		g.c(44, this.cursorRow * 22 + 100, 160, 1);
		g.c(115, 74, 25);
		g.c(44, this.cursorRow * 22 + 100 + 1, 160, 1);
		g.c(140, 90, 25);
		g.c(44, this.cursorRow * 22 + 100 + 2, 160, 1);
		g.c(165, 115, 25);
		g.c(44, this.cursorRow * 22 + 100 + 3, 160, 1);
		g.c(189, 132, 16);
		g.c(44, this.cursorRow * 22 + 100 + 4, 160, 1);
		g.c(189, 132, 16);
		g.c(44, this.cursorRow * 22 + 100 + 5, 160, 1);
		g.c(222, 148, 16);
		g.c(44, this.cursorRow * 22 + 100 + 6, 160, 1);
		g.c(222, 148, 16);
		g.c(44, this.cursorRow * 22 + 100 + 7, 160, 1);
		g.c(247, 165, 16);

		// Lines +8..+11 all take the brightest colour set just above.
		for (int k = 1; k < 5; ++k) {
			g.c(44, this.cursorRow * 22 + 100 + 7 + k, 160, 1);
		}

		g.c(222, 148, 16);
		g.c(44, this.cursorRow * 22 + 100 + 12, 160, 1);
		g.c(222, 148, 16);
		g.c(44, this.cursorRow * 22 + 100 + 13, 160, 1);
		g.c(189, 132, 16);
		g.c(44, this.cursorRow * 22 + 100 + 14, 160, 1);
		g.c(189, 132, 16);
		g.c(44, this.cursorRow * 22 + 100 + 15, 160, 1);
		g.c(165, 115, 25);
		g.c(44, this.cursorRow * 22 + 100 + 16, 160, 1);
		g.c(140, 90, 25);
		g.c(44, this.cursorRow * 22 + 100 + 17, 160, 1);
		g.c(115, 74, 25);
		g.c(44, this.cursorRow * 22 + 100 + 18, 160, 1);
		g.c(82, 58, 25);
		g.c(44, this.cursorRow * 22 + 100 + 19, 160, 1);

		for (int row = 0; row < 6; ++row) {
			if (this.mode != 0 || this.mode == 0 && this.dialogType == 0 || this.finished) {
				// Entries are read at cursorOffset+row, so cursorOffset+5 must stay inside heroes.
				if (this.cellGrid[0][cellRow].heroes[this.cursorOffset + row] == null) {
					// Move later entries up so the list has no gaps
					for (int k = 0; k < this.cellGrid[0][cellRow].heroes.length - 1; ++k) {
						if (this.cellGrid[0][cellRow].heroes[k] == null && this.cellGrid[0][cellRow].heroes[k + 1] != null) {
							this.cellGrid[0][cellRow].heroes[k] = this.cellGrid[0][cellRow].heroes[k + 1];
							this.cellGrid[0][cellRow].heroes[k + 1] = null;
						}
					}
				} else {
					// Flagged heroes are drawn in black with busyImage, and others are drawn in
					// white.
					if (!this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].flag) {
						g.c(255, 255, 255);
					} else {
						g.c(0, 0, 0);
					}

					g.a(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].name, 46, row * 22 + 100, 0);
					g.a(String.valueOf(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].strength), 106, row * 22 + 100, 0);
					g.a(String.valueOf(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].wisdom), 138, row * 22 + 100, 0);
					g.a(String.valueOf(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].leadership), 172, row * 22 + 100, 0);
					if (this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].alive) {
						g.a(this.lingImage, screenWidth / 2, row * 22 + 100, 17);
					}

					if (this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].flag) {
						g.a(this.busyImage, screenWidth / 2, row * 22 + 100, 17);
					}
				}
			} else if (this.actionKind == -65) {
				g.c(255, 255, 255);
				if (this.carriedItems[row] != null) {
					g.a(this.carriedItems[row].name, 46, row * 22 + 100, 0);
					g.a(String.valueOf(this.carriedItems[row].strength), 106, row * 22 + 100, 0);
					g.a(String.valueOf(this.carriedItems[row].wisdom), 138, row * 22 + 100, 0);
					g.a(String.valueOf(this.carriedItems[row].leadership), 172, row * 22 + 100, 0);
				} else if (this.carriedItems[row + 1] != null) {
					this.carriedItems[row] = this.carriedItems[row + 1];
					this.carriedItems[row + 1] = null;
				}
			} else {
				g.c(255, 255, 255);
				if (this.buildings[row] != null) {
					g.a(this.buildings[row].name, 46, row * 22 + 100, 0);
					g.a(String.valueOf(this.buildings[row].funds), 106, row * 22 + 100, 0);
					g.a(String.valueOf(this.buildings[row].baseIncome), 138, row * 22 + 100, 0);
					g.a(String.valueOf(this.buildings[row].spare), 172, row * 22 + 100, 0);
				} else if (this.buildings[row + 1] != null) {
					this.buildings[row] = this.buildings[row + 1];
					this.buildings[row + 1] = null;
				}
			}
		}

		// The slide is drawn in this dialog state, or whenever activeCount is positive.
		if (this.mode == 0 && this.actionKind == -65 && this.dialogType == 1 && !this.finished) {
			drawHudSlide(g, 2, 0);
		} else if (this.activeCount > 0) {
			drawHudSlide(g, 2, 0);
		}

	}

	private void close() {
		menu.close();
	}

}

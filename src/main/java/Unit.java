/*
 * Manages a fixed pool of 150 game actors. Each one is spawned into ActorGrid, simulated once per
 * tick, drawn, and then removed and recycled onto a singly linked free list. Per-type geometry
 * (box offsets and sizes in 15-bit fixed point), health-bar boxes and state-to-animation tables
 * are static, so loadTypeData(0) must run before the other load steps and before initAll. update
 * moves a unit, resolves blocking against the grid's row lists, runs attack scans by mode, and
 * recomputes the draw depth key. Every state change goes through setState, which does exit work
 * for the old state and entry work for the new one; state 9 removes and recycles the unit.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
   /**
    * Every unit ever used, indexed by its slot; built once by initAll, so a recycled unit is the
    * same object reused.
    */
   public static Unit[] pool;
   /**
    * Head of the free list chained through nextFree; null when all 150 units are live, and spawn
    * then returns null.
    */
   private static Unit freeHead;
   /**
    * The four box tables are indexed [box slot][type] in 15-bit fixed point (pixels << 15). Slot 0
    * is the body, slot 1 the hit box, and slots 2 to 6 hold the attack vectors numbered by
    * loadVectors.
    */
   public static int[][] offsetX;
   public static int[][] offsetY;
   public static int[][] sizeX;
   public static int[][] sizeY;
   /**
    * Health-bar rectangle per type in plain pixels, read from a kind 5 frame; drawHealthBar and
    * the countdown bar in draw place themselves with it.
    */
   private static int[] boxX;
   public static int[] boxY;
   private static int[] boxWidth;
   private static int[] boxHeight;
   /**
    * Indexed by type - 8, so only types 8 to 15 have entries; pixel y from a kind 10 frame that
    * update adds to yPos for the bottom-edge test.
    */
   private static int[] frontOffsets;
   /**
    * Cleared by linkPool; nothing in this class sets it.
    */
   public static boolean dirty;
   /**
    * How many leading entries of Geometry.healthThresholds getHpLevel tests; draw uses the last of
    * them for the damaged frame of type 0.
    */
   private static int thresholdCount = 2;
   private static Palette[] sprites;
   /**
    * Countdown bar drawn over a unit while countdown is non-negative, its animation time driven by
    * 1500 - countdown.
    */
   private static Palette barSprite;
   /**
    * Tick handed to the sprite each frame; update copies Palette.globalTick and, for moving units,
    * scales it by current over base speed.
    */
   private int animTick;
   /**
    * Milliseconds since the current animation started; setState zeroes it on most entries and
    * update adds dt.
    */
   private int animTime;
   /**
    * Animation index taken from stateTable for the current state; -1 means nothing is drawn or
    * animated.
    */
   private int animFrame;
   /**
    * Rows are states 0 to 17 and columns are types 0 to 38; each entry is the animation index for
    * that pair, and -1 means no animation.
    */
   private static byte[][] stateTable;
   /**
    * Per-type level for types 8 to 15 (index type - 8), fixed by initAll from the current level
    * number and used by spawn.
    */
   private static int[] slimeLevels;
   /**
    * Per-type level for types 0 to 7, fixed by initAll and applied by spawn to units in modes 2
    * and 4.
    */
   public static int[] defenderLevels;
   /**
    * Link in the free list. It is meaningful only while pooled is true, and spawn nulls it when
    * the unit is taken out.
    */
   private Unit nextFree;
   /**
    * True while the unit sits on the free list; recycle checks it so that a unit is never pushed
    * twice.
    */
   private boolean pooled;
   /**
    * These four links are kept by ActorGrid. Update walks nextInRow and nextInCell to find
    * neighbours in each layer.
    */
   public Unit nextInCell;
   public Unit nextInRow;
   public Unit prevInRow;
   public Unit prevInCell;
   /**
    * Draw-order key rebuilt at the end of each active update, from the bottom row, the altitude
    * and the x pixel.
    */
   public int depthKey;
   /**
    * Spawn mode. Modes 0 and 1 walk, block and show health bars, and mode 1 scans all lanes. Mode
    * 2 is placed on a tile. Modes 3, 4 and 6 are projectiles from fireProjectile, and mode 5 is
    * the one-pass area hit from spawnChild.
    */
   public int mode;
   public int type;
   public int slot;
   /**
    * Position in 15-bit fixed point; xPos / 1048576 gives the column and yPos / 786432 the row, so
    * a cell is 32 by 24 pixels.
    */
   public int xPos;
   public int yPos;
   /**
    * y before this tick's move; tryAttack uses it to catch a fast mover that passed through a
    * target in one step.
    */
   public int prevYPos;
   /**
    * Height above yPos in fixed point: draw subtracts it from yPos, and states 10 to 13 animate it
    * through accel and velocity.
    */
   public int altitude;
   /**
    * Vertical acceleration and velocity for altitude; they are applied only while either one is
    * non-zero.
    */
   private int accel;
   private int velocity;
   /**
    * Sidestep in progress: 0 none, 1 moving left toward baseX, 2 right, and 3 or 4 compared
    * against yPos instead. It is cleared when the turn ends.
    */
   private int turnCount;
   /**
    * heading drives movement through Trig.sin; homeHeading is the direction it returns to once a
    * sidestep ends or chasing stops.
    */
   public int heading;
   public int homeHeading;
   private boolean moving;
   public boolean wasOnScreen;
   public boolean active;
   /**
    * Seven switches. flags[0] makes the unit block others (isSolid), and flags[1] arms melee and
    * projectile hits. flags[2] onward enable attack slots one by one, so slot pMode is gated by
    * flags[pMode + 2].
    */
   public boolean[] flags;
   /**
    * Scratch list filled by tryRetarget with the slot types whose boxes reach the target.
    */
   private int[] reachableSlots;
   private boolean visible;
   private int state;
   public Unit targetUnit;
   /**
    * Stat block. stats[0] is maximum health and stats[2] base speed. stats[4] is damage or value,
    * stats[5 + 5i] the child type fired by slot type i and stats[6 + 5i] its height. stats[7] and
    * stats[8] override the width and height of the slot 1 box.
    */
   public int[] stats;
   /**
    * Live counters seeded from stats[0..3] by applyModifiers: timers[0] is current health,
    * timers[1] the hit cooldown and timers[2] current speed. timers[3 + i] is the reload timer of
    * slot type i.
    */
   public int[] timers;
   public int level;
   public boolean turnedBack;
   private boolean retreating;
   /**
    * Anchor coordinate whose meaning depends on use: the x or y target of a sidestep, the start y
    * for the slot kind 3 arming test, and the top of a shooter's drawn line.
    */
   public int baseX;
   /**
    * actionCodes[0] selects behaviour. 2 attacks while something blocks below, 3 holds state 4
    * only while targets stay in reach, and 4 fires when a slot's reload timer expires.
    */
   public byte[] actionCodes;
   private boolean chasing;
   /**
    * Shots left per slot type for slots of kind 1; it is refilled from Geometry.ammoOf.
    */
   public int[] ammo;
   /**
    * Milliseconds left on the countdown bar; -1 after spawn means no bar, and update decrements it
    * only while non-negative and active.
    */
   public int countdown;
   /**
    * Set to 750 by spawn and decremented while positive; a type 15 unit only ensnares blockers
    * whose value has gone below zero.
    */
   private int lifeTicks;

   /**
    * Copies one sprite's frame rectangles into the box tables for unitType. Frames of kind 2, 6
    * and 7 are attack vectors and are renumbered to consecutive box slots from 2 upward, with
    * their slot type (0, 1 or 2) recorded in Geometry. For example, kinds 0, 1, 2, 6 fill slots 0
    * and 1, then kind 2 becomes slot 2 of type 0 and kind 6 becomes slot 3 of type 1, and
    * slotTotal becomes 2.
    */
   private static void loadVectors(Palette sprite, int unitType) {
      Frame[] frames = sprite.getFrames();
      int slotCounter = 0;

      // Frames are handled in sprite order, so the vector order in the sprite decides which box
      // slot each vector gets.
      for(int i = 0; i < frames.length; ++i) {
         int kind = frames[i].kind;
         // Kind 4 frames are skipped; kind 5 and kind 10 frames only feed the health-bar box and
         // the front offset.
         if (kind != 4) {
            if (kind == 5) {
               boxX[unitType] = frames[i].x;
               boxY[unitType] = frames[i].y;
               boxWidth[unitType] = frames[i].width;
               boxHeight[unitType] = frames[i].height;
            } else if (kind == 10) {
               // Indexed by unitType - 8, so a kind 10 frame is expected only on types 8 to 15.
               frontOffsets[unitType - 8] = frames[i].y;
            } else {
               // Any kind other than 4, 5 and 10 is stored at its own index, so plain box kinds
               // must be below 7 to fit the tables.
               boolean hasVector = false;
               if (kind == 2 || kind >= 6 && kind <= 7) {
                  int ySlotType;
                  hasVector = true;
                  if (kind == 2) {
                     ySlotType = 0;
                     kind = 2 + slotCounter++;
                  } else {
                     ySlotType = kind - 6 + 1;
                     kind = 2 + slotCounter++;
                  }

                  // Only the first vector of each slot type, found while firstSlot still holds -1,
                  // records its box slot, offset and a new type total; later vectors of the same
                  // type only raise slotTypeCounts.
                  Geometry.slotTypes[unitType][kind - 2] = (byte)ySlotType;
                  Geometry.slotTypeCounts[unitType][ySlotType]++;
                  if (Geometry.firstSlot[unitType][ySlotType] == -1) {
                     Geometry.firstSlot[unitType][ySlotType] = (byte)(kind - 2);
                     Geometry.slotOffsets[unitType][ySlotType] = (byte)Geometry.slotOffset(unitType, 5 + ySlotType * 5);
                     Geometry.typeTotals[unitType]++;
                  }
               }

               // Sizes and y offsets are shifted into 15-bit fixed point here; boxX and the others
               // above stay in pixels.
               sizeX[kind][unitType] = frames[i].width << 15;
               sizeY[kind][unitType] = frames[i].height << 15;
               offsetY[kind][unitType] = frames[i].y << 15;
               boolean isSlime = false;
               if (unitType >= 8 && unitType <= 15) {
                  isSlime = true;
               }

               // Types 8 to 15 and type 3 keep the frame's own x. The rest are centred in a
               // 32-pixel cell: (1048576 - size) >> 1, because subtraction binds before the shift.
               // A 20-pixel box (655360) gets offset 196608, which is 6 pixels.
               if (isSlime || unitType == 3) {
                  offsetX[kind][unitType] = frames[i].x << 15;
               } else {
                  offsetX[kind][unitType] = 1048576 - sizeX[kind][unitType] >> 1;
               }

               // For types 8 to 15 an attack vector keeps its width but gets zero height, so the
               // box has no vertical extent.
               if (hasVector && isSlime) {
                  sizeY[kind][unitType] = 0;
               }
            }
         }
      }

      // Number of attack vectors found; setState uses it to know how many slot flags to touch.
      Geometry.slotTotal[unitType] = (byte)slotCounter;
      // Type 2 has a single box, so its slot 0 geometry is copied into slots 1 to 6.
      if (unitType == 2) {
         for(int s = 1; s < 7; ++s) {
            sizeX[s][unitType] = sizeX[0][unitType];
            sizeY[s][unitType] = sizeY[0][unitType];
            offsetX[s][unitType] = offsetX[0][unitType];
            offsetY[s][unitType] = offsetY[0][unitType];
         }
      }
   }

   /**
    * Runs one loading step; the argument is a step number, not the type it fills. Step 1 loads
    * type 8, step 12 loads type 0, and step 36 fills several numeric boxes. Step 0 allocates every
    * table and must come first, since the other steps write into those tables. Each step sets up
    * the sprite for its type, the type's stateTable column and its box geometry.
    */
   public static void loadTypeData(int unitType) {
      if (unitType == 0) {
         // Every state starts with no animation (-1); the later steps fill in only the states
         // their type uses.
         stateTable = new byte[18][39];

         for(int i = 0; i < 18; ++i) {
            for(int j = 0; j < 39; ++j) {
               stateTable[i][j] = -1;
            }
         }

         // boxX and the other box arrays hold 20 types, while the box tables hold 39 types in 7
         // slots each.
         boxX = new int[20];
         boxY = new int[20];
         boxWidth = new int[20];
         boxHeight = new int[20];
         offsetX = new int[7][39];
         offsetY = new int[7][39];
         sizeX = new int[7][39];
         sizeY = new int[7][39];
         frontOffsets = new int[8];
         // Geometry's own slot tables are reset here, before any loadVectors call adds to them.
         Geometry.initialize();
         sprites = new Palette[39];
         barSprite = new Palette(Assets.loadFrames(655362, false), true);
         slimeLevels = new int[8];
         defenderLevels = new int[8];
      } else if (unitType == 1) {
         sprites[8] = new Palette(Assets.loadFrames(new int[]{524305, 524306, 524307, 524303, 524304}, false), true);
         // States 7 and 8 map to the same animation here and in most later steps, so both death
         // states play alike.
         stateTable[0][8] = 0;
         stateTable[3][8] = 1;
         stateTable[4][8] = 2;
         stateTable[7][8] = 3;
         stateTable[8][8] = 3;
         stateTable[6][8] = 4;
         sprites[8].setAnimation(0, -1, false);
         loadVectors(sprites[8], 8);
      } else if (unitType == 2) {
         sprites[9] = new Palette(Assets.loadFrames(new int[]{524311, 524312, 524313, 524303, 524310}, false), true);
         stateTable[0][9] = 0;
         stateTable[3][9] = 1;
         stateTable[4][9] = 2;
         stateTable[7][9] = 3;
         stateTable[8][9] = 3;
         stateTable[6][9] = 4;
         sprites[9].setAnimation(0, -1, false);
         loadVectors(sprites[9], 9);
      } else if (unitType == 3) {
         sprites[10] = new Palette(Assets.loadFrames(new int[]{458809, 458811, 458812, 458810, 524303, 458808}, false), true);
         stateTable[0][10] = 0;
         stateTable[3][10] = 1;
         stateTable[4][10] = 2;
         stateTable[5][10] = 3;
         stateTable[7][10] = 4;
         stateTable[8][10] = 4;
         stateTable[6][10] = 5;
         sprites[10].setAnimation(0, 0, false);
         loadVectors(sprites[10], 10);
      } else if (unitType == 4) {
         sprites[11] = new Palette(Assets.loadFrames(new int[]{524318, 524321, 524319, 524322, 524320, 524317}, false), true);
         stateTable[0][11] = 0;
         stateTable[3][11] = 4;
         stateTable[4][11] = 1;
         stateTable[7][11] = 5;
         stateTable[8][11] = 5;
         stateTable[6][11] = 1;
         sprites[11].setAnimation(2, 0, false);
         loadVectors(sprites[11], 11);
      } else if (unitType == 5) {
         sprites[12] = new Palette(Assets.loadFrames(new int[]{458815, 458818, 458819, 524303, 458814, 458816, 458817}, false), true);
         stateTable[0][12] = 0;
         stateTable[3][12] = 1;
         stateTable[4][12] = 2;
         stateTable[7][12] = 3;
         stateTable[8][12] = 3;
         stateTable[6][12] = 4;
         stateTable[1][12] = 5;
         stateTable[2][12] = 6;
         sprites[12].setAnimation(0, -1, false);
         loadVectors(sprites[12], 12);
      } else if (unitType == 6) {
         sprites[13] = new Palette(
            Assets.loadFrames(
               new int[]{
                  524298, 524299, 524300, 524301, 524303, 524293, 524294, 524297, 524296, 524295, -1
               },
               false
            ),
            true
         );
         stateTable[0][13] = 0;
         stateTable[5][13] = 1;
         stateTable[3][13] = 2;
         stateTable[4][13] = 3;
         stateTable[7][13] = 4;
         stateTable[8][13] = 4;
         stateTable[6][13] = 5;
         stateTable[10][13] = 6;
         stateTable[11][13] = 7;
         stateTable[12][13] = 8;
         stateTable[13][13] = 9;
         sprites[13].setAnimation(0, -1, false);
         loadVectors(sprites[13], 13);
      } else if (unitType == 7) {
         sprites[14] = new Palette(Assets.loadFrames(new int[]{458820, 458824, -1}, false), true);
         stateTable[0][14] = 0;
         stateTable[4][14] = 0;
         stateTable[3][14] = 1;
         stateTable[7][14] = 2;
         stateTable[8][14] = 2;
         sprites[14].setAnimation(0, 0, false);
         loadVectors(sprites[14], 14);
      } else if (unitType == 8) {
         sprites[15] = new Palette(Assets.loadFrames(new int[]{524291, 524291, 524290, 458827}, false), true);
         stateTable[0][15] = 0;
         stateTable[3][15] = 2;
         stateTable[4][15] = 1;
         stateTable[7][15] = 3;
         stateTable[8][15] = 3;
         stateTable[6][15] = 0;
         sprites[15].setAnimation(0, 0, false);
         loadVectors(sprites[15], 15);
      } else if (unitType == 12) {
         // Type 0 is read by hand instead of by loadVectors, so it gets no attack slots; kinds 4
         // and 5 are skipped.
         sprites[0] = new Palette(Assets.loadFrames(new int[]{589869, 589868}, false), false);
         sprites[0].setAnimation(1, 0, false);
         stateTable[0][0] = 1;
         stateTable[7][0] = 0;
         stateTable[8][0] = 0;

         for(Frame f2 : sprites[0].getFrames()) {
            int kind = f2.kind;
            if (kind != 4 && kind != 5) {
               sizeX[kind][0] = f2.width << 15;
               sizeY[kind][0] = f2.height << 15;
               offsetX[kind][0] = 1048576 - sizeX[kind][0] >> 1;
               offsetY[kind][0] = f2.y << 15;
            }
         }

         // Slot 2 of type 0 keeps the body's width with a fixed height of 235929 and is recentred
         // on the body.
         sizeX[2][0] = sizeX[0][0];
         sizeY[2][0] = 235929;
         offsetX[2][0] = offsetX[0][0] + (sizeX[0][0] - sizeX[2][0] >> 1);
         offsetY[2][0] = offsetY[0][0];
      } else if (unitType == 13) {
         sprites[5] = new Palette(Assets.loadFrames(new int[]{589843, 589845, -1}, false), false);
         stateTable[0][5] = 0;
         stateTable[3][5] = 1;
         stateTable[7][5] = 2;
         stateTable[8][5] = 2;
         sprites[5].setAnimation(1, 0, false);
         loadVectors(sprites[5], 5);
      } else if (unitType == 14) {
         sprites[1] = new Palette(Assets.loadFrames(new int[]{589848, 589851, 589850}, false), false);
         stateTable[0][1] = 0;
         stateTable[3][1] = 1;
         stateTable[7][1] = 2;
         stateTable[8][1] = 2;
         sprites[1].setAnimation(1, 0, false);
         loadVectors(sprites[1], 1);
      } else if (unitType == 15) {
         // Type 2 uses animation 5 in every state except 7, which gets animation 0.
         for(int s = 0; s < 18; ++s) {
            stateTable[s][2] = 5;
         }

         sprites[2] = new Palette(Assets.loadFrames(new int[]{589853, 589854, 589855, 589856, 589857, 589852}, false), false);
         sprites[2].setAnimation(5, 0, false);
         stateTable[7][2] = 0;
         sprites[2].setAnimation(5, 0, false);
         loadVectors(sprites[2], 2);
      } else if (unitType == 16) {
         sprites[3] = new Palette(Assets.loadFrames(new int[]{589863, 589867, 589866}, false), false);
         stateTable[0][3] = 0;
         stateTable[3][3] = 1;
         stateTable[7][3] = 2;
         stateTable[8][3] = 2;
         sprites[3].setAnimation(1, 0, false);
         loadVectors(sprites[3], 3);
      } else if (unitType == 19) {
         sprites[4] = new Palette(Assets.loadFrames(new int[]{589858, 589862, 589861}, false), false);
         stateTable[0][4] = 0;
         stateTable[3][4] = 1;
         stateTable[7][4] = 2;
         stateTable[8][4] = 2;
         sprites[4].setAnimation(0, 0, false);
         loadVectors(sprites[4], 4);
      } else if (unitType == 21) {
         sprites[7] = new Palette(Assets.loadFrames(new int[]{589840, 589842, 589841}, false), false);
         stateTable[0][7] = 0;
         stateTable[3][7] = 1;
         stateTable[7][7] = 2;
         stateTable[8][7] = 2;
         sprites[7].setAnimation(0, 0, false);
         loadVectors(sprites[7], 7);
      } else if (unitType == 22) {
         // Type 22 has one frame size for all 7 slots, centred in the cell, and shows animation 0
         // only in state 7 and 1 otherwise.
         sprites[22] = new Palette(Assets.loadFrames(new int[]{589846, 589847}, false), false);
         sprites[22].setAnimation(1, 0, false);
         Frame af = sprites[22].getFrame(0);
         if (af != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][22] = af.width << 15;
               sizeY[s][22] = af.height << 15;
               offsetX[s][22] = 1048576 - sizeX[s][22] >> 1;
               offsetY[s][22] = af.y << 15;
            }
         }

         // The same "0 in state 7, 1 otherwise" column is used by several single-box types loaded
         // below.
         for(int s = 0; s < 18; ++s) {
            stateTable[s][22] = s == 7 ? (byte)0 : (byte)1;
         }
      } else if (unitType == 23) {
         sprites[21] = new Palette(Assets.loadFrames(new int[]{589864, 589865}, false), false);
         sprites[21].setAnimation(1, 0, false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][21] = s == 7 ? (byte)0 : (byte)1;
         }

         Frame ax = sprites[21].getFrame(0);
         if (ax != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][21] = ax.width << 15;
               sizeY[s][21] = ax.height << 15;
               // Unlike type 22, type 21 keeps an x offset of 0, and draw adds its offsets by
               // hand.
               offsetX[s][21] = 0;
               offsetY[s][21] = ax.y << 15;
            }
         }
      } else if (unitType == 25) {
         sprites[25] = new Palette(Assets.loadFrames(new int[]{589859, 589860}, false), false);
         sprites[25].setAnimation(1, 0, false);
         Frame ah = sprites[25].getFrame(0);

         for(int s = 0; s < 7; ++s) {
            if (s == 0) {
               sizeX[s][25] = ah.width << 15;
               sizeY[s][25] = 0;
               // Slot 0 of type 25 is placed by half the slot 2 width of type 4, so step 19 has to
               // run before this step for that offset to be set.
               offsetX[s][25] = -(sizeX[2][4] >> 1);
            } else {
               sizeX[s][25] = sizeX[0][25];
               sizeY[s][25] = 0;
               offsetX[s][25] = 0;
            }

            offsetY[s][25] = 0;
         }

         for(int s = 0; s < 18; ++s) {
            stateTable[s][25] = 0;
         }
      } else if (unitType == 26) {
         sprites[23] = new Palette(Assets.loadFrames(new int[]{524315, 458807}, false), false);
         sprites[23].setAnimation(1, 0, false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][23] = s == 7 ? (byte)0 : (byte)1;
         }

         // These single-box types take their geometry from frame 2 of their sprite, and nothing is
         // set when getFrame returns null.
         Frame az2 = sprites[23].getFrame(2);
         if (az2 != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][23] = az2.width << 15;
               sizeY[s][23] = az2.height << 15;
               offsetX[s][23] = az2.x << 15;
               offsetY[s][23] = az2.y << 15;
            }
         }
      } else if (unitType == 28) {
         sprites[24] = new Palette(Assets.loadFrames(new int[]{524315, 524316}, false), false);
         sprites[24].setAnimation(1, 0, false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][24] = s == 7 ? (byte)0 : (byte)1;
         }

         Frame az = sprites[24].getFrame(2);
         if (az != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][24] = az.width << 15;
               sizeY[s][24] = az.height << 15;
               offsetX[s][24] = az.x << 15;
               offsetY[s][24] = az.y << 15;
            }
         }
      } else if (unitType == 30) {
         sprites[26] = new Palette(Assets.loadFrames(new int[]{524315, 524292}, false), false);
         sprites[26].setAnimation(1, 0, false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][26] = s == 7 ? (byte)0 : (byte)1;
         }

         Frame ay = sprites[26].getFrame(2);
         if (ay != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][26] = ay.width << 15;
               sizeY[s][26] = ay.height << 15;
               offsetX[s][26] = ay.x << 15;
               offsetY[s][26] = ay.y << 15;
            }
         }
      } else if (unitType == 31) {
         sprites[27] = new Palette(Assets.loadFrames(new int[]{-1, -1}, false), false);
         sprites[27].setAnimation(1, 0, false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][27] = s == 7 ? (byte)0 : (byte)1;
         }

         Frame ax2 = sprites[27].getFrame(2);
         if (ax2 != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][27] = ax2.width << 15;
               sizeY[s][27] = ax2.height << 15;
               offsetX[s][27] = ax2.x << 15;
               offsetY[s][27] = ax2.y << 15;
            }
         }
      } else if (unitType == 33) {
         sprites[28] = new Palette(Assets.loadFrames(new int[]{524315, 458826}, false), false);
         sprites[28].setAnimation(1, 0, false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][28] = s == 7 ? (byte)0 : (byte)1;
         }

         Frame az3 = sprites[28].getFrame(2);
         if (az3 != null) {
            for(int s = 0; s < 7; ++s) {
               sizeX[s][28] = az3.width << 15;
               sizeY[s][28] = az3.height << 15;
               offsetX[s][28] = az3.x << 15;
               offsetY[s][28] = az3.y << 15;
            }
         }
      } else if (unitType == 34) {
         // Type 34 is the web spawned by type 15 in update; it has an animation only in state 7.
         sprites[34] = new Palette(Assets.loadFrames(458794, false), false);

         for(int s = 0; s < 18; ++s) {
            stateTable[s][34] = (byte)(s == 7 ? 0 : -1);
         }
      } else if (unitType == 36) {
         // Type 31 gets height only in slot 0. Type 20 gets a fixed square box, centred on half a
         // row (393216 is 12 pixels).
         sprites[31] = new Palette(Assets.loadFrames(589849, false), false);
         Frame ao = sprites[31].getFrame(0);

         for(int s = 0; s < 7; ++s) {
            sizeX[s][31] = ao.width << 15;
            offsetX[s][31] = 1048576 - sizeX[s][31] >> 1;
            if (s == 0) {
               sizeY[s][31] = ao.height << 15;
            } else {
               sizeY[s][31] = 0;
            }

            offsetY[s][31] = 0;
         }

         for(int s = 0; s < 7; ++s) {
            sizeX[s][20] = 209715;
            sizeY[s][20] = sizeX[s][20];
            offsetX[s][20] = 0;
            offsetY[s][20] = 393216 - sizeY[s][20] / 2;
         }

         // Types 32, 33 and 34 get only slot 1 sizes here. spawn copies slot 1 width and height
         // into stats[7] and stats[8], so these numbers decide their hit boxes.
         sizeX[1][32] = 786432;
         sizeY[1][32] = 786432;
         offsetX[1][32] = 786432 - sizeX[1][32] >> 1;
         offsetY[1][32] = 0;
         sizeX[1][33] = 786432;
         sizeY[1][33] = 2359296;
         offsetX[1][33] = 0;
         offsetY[1][33] = 0;
         sizeX[1][34] = 1048576;
         // Type 38 is as wide as TileMap.rowStride cells and one row high.
         sizeX[0][38] = TileMap.rowStride * 1048576;
         sizeY[0][38] = 786432;
      }
   }

   /**
    * Drops every table and releases every sprite, so loadTypeData(0) has to run again before any
    * unit is spawned or drawn. barSprite must still be loaded when this is called.
    */
   public static void releaseTables() {
      stateTable = null;
      barSprite.release();
      barSprite = null;

      for(int i = 0; i < 39; ++i) {
         if (sprites[i] != null) {
            sprites[i].release();
         }
      }

      sprites = null;
      offsetX = null;
      offsetY = null;
      sizeX = null;
      sizeY = null;
      boxX = null;
      boxY = null;
      boxWidth = null;
      boxHeight = null;
      frontOffsets = null;
      Geometry.release();
      slimeLevels = null;
      defenderLevels = null;
   }

   /**
    * Builds the 150 units, works out per-type levels from TileMap.currentLevel, and links all
    * units into the free list. It reads slimeLevels and defenderLevels, so it must follow
    * loadTypeData(0).
    */
   public static void initAll() {
      pool = new Unit[150];

      for(int i = 0; i < 150; ++i) {
         pool[i] = new Unit(i);
      }

      // For an ascending table the level is the number of entries at or below currentLevel. With
      // {3, 7, 12}: level 7 stops at index 1, matches and gives 2; level 5 gives 1; level 20 gives
      // 3.
      for(int t = 0; t < 8; ++t) {
         int tableLen = Geometry.unlockLevels[t].length;

         int count;
         for(count = 0; count < tableLen && Geometry.unlockLevels[t][count] < TileMap.currentLevel; ++count) {
         }

         if (count < tableLen && Geometry.unlockLevels[t][count] == TileMap.currentLevel) {
            slimeLevels[t] = count + 1;
         } else {
            slimeLevels[t] = count;
         }
      }

      // Same count as above, over Geometry.spawnTableAlt, for the placed types 0 to 7.
      for(int t = 0; t < 8; ++t) {
         int tableLen = Geometry.spawnTableAlt[t].length;

         int q;
         for(q = 0; q < tableLen && Geometry.spawnTableAlt[t][q] < TileMap.currentLevel; ++q) {
         }

         if (q < tableLen && Geometry.spawnTableAlt[t][q] == TileMap.currentLevel) {
            defenderLevels[t] = q + 1;
         } else {
            defenderLevels[t] = q;
         }
      }

      // Every new unit is already reset by its constructor; linkPool chains them and sets
      // freeHead.
      linkPool();
   }

   /**
    * Drops the pool and free list; spawn returns null afterwards until initAll runs again.
    */
   public static void releasePool() {
      pool = null;
      freeHead = null;
   }

   /**
    * Chains pool[0] through pool[149] in slot order and resets each unit to pooled. It only
    * touches the free list, not ActorGrid's links.
    */
   public static void linkPool() {
      for(int i = 0; i < 150; ++i) {
         if (i == 149) {
            pool[i].nextFree = null;
         } else {
            pool[i].nextFree = pool[i + 1];
         }

         pool[i].resetState();
      }

      freeHead = pool[0];
      dirty = false;
   }

   /**
    * Takes the free-list head, sets up stats, level, state and position for the given type and
    * mode, and inserts it into ActorGrid. It returns null when no unit is free, so every caller
    * must check the result.
    */
   public static Unit spawn(int unitType, int mode, int x, int y) {
      Unit u = null;
      // Units pop from the head, so the most recently recycled unit is reused first.
      if (freeHead != null) {
         u = freeHead;
         freeHead = u.nextFree;
         u.nextFree = null;
         u.pooled = false;
         u.active = true;
         u.lifeTicks = 750;
         // resetState zeroes level for every unit on the free list, so this reset runs on each
         // spawn. All stats are cleared and the hit box is seeded from the type's slot 1 size.
         if (u.level == 0) {
            for(int i = 0; i < 9; ++i) {
               u.stats[i] = 0;
               if (i < 4) {
                  u.timers[i] = 0;
               } else if (i == 7) {
                  u.stats[i] = sizeX[1][unitType];
               } else if (i == 8) {
                  u.stats[i] = sizeY[1][unitType];
               }
            }
         }

         u.type = unitType;
         u.mode = mode;
         // Modifiers apply only to types up to 30. Placed units (mode 2) and types 8 to 15 with a
         // level above 0 first take the level 0 values as a base, then their own level's
         // percentages.
         if (unitType <= 30) {
            if (mode == 2) {
               u.applyModifiers(Geometry.levelModifiers(unitType, 0));
               u.level = u.type < 8 ? defenderLevels[u.type] : 0;
            } else if (u.type >= 8 && u.type <= 15) {
               u.level = slimeLevels[u.type - 8];
               if (u.level > 0) {
                  u.applyModifiers(Geometry.levelModifiers(unitType, 0));
               }
            }

            // Runs for every type up to 30. At level 0 it sets the base stats directly, with
            // health copied into timers[0].
            u.applyModifiers(Geometry.levelModifiers(unitType, u.level));
         }

         // Mode 4 gets a level after the modifiers ran, so the level does not change its stats.
         if (mode == 4) {
            u.level = u.type < 8 ? defenderLevels[u.type] : 0;
         }

         // A negative hit cooldown means no cooldown is running.
         u.timers[1] = -1;
         u.chasing = false;
         u.turnCount = 0;
         u.velocity = 0;
         u.accel = 0;
         // Positioning is left to Geometry.place with the pixel coordinates passed in.
         Geometry.place(u, x, y);
         u.targetUnit = null;
         // Projectile and area modes start one pixel (32768) above the ground. Walking and placed
         // units instead fire their fixed child units at once.
         if (u.mode != 0 && u.mode != 1 && u.mode != 2) {
            u.altitude = 32768;
         } else {
            // For each slot type whose child type is a fixed unit, the child is fired now and kept
            // in targetUnit; any child already held is removed and recycled first, so at most one
            // stays linked.
            for(int i = Geometry.typeTotals[u.type] - 1; i > -1; --i) {
               if (Geometry.isFixedUnit(u.stats[5 + i * 5])) {
                  if (u.targetUnit != null) {
                     ActorGrid.remove(u.targetUnit);
                     recycle(u.targetUnit);
                     u.targetUnit = null;
                  }

                  u.targetUnit = u.fireProjectile(Geometry.firstSlot[u.type][i]);
                  u.setState(0);
                  u.timers[3] = 1000;
               }
            }
         }

         // Fixed types start hidden; fireProjectile and tryAttack make them visible later.
         u.visible = !Geometry.isFixedUnit(u.type);
         u.depthKey = -1;
         u.countdown = -1;
         // Insertion comes last, once position and depthKey are set, so the grid sees the final
         // values.
         ActorGrid.insert(u);
      }

      return u;
   }

   /**
    * Returns a unit to the free list. It ignores null and units already pooled. Every caller in
    * this class removes the unit from ActorGrid first, because this method does not.
    */
   public static void recycle(Unit u) {
      if (u != null) {
         if (u.pooled) {
            return;
         }

         // resetState zeroes level, which makes the next spawn reinitialise stats.
         u.resetState();
         u.nextFree = freeHead;
         freeHead = u;
      }
   }

   /**
    * Returns {start, length} of one box of unit u along x (axisMode 0) or y (any other value). Box
    * slot 1 and the attack slots 2 to 5 take their size from stats rather than the static tables.
    */
   private static int[] boxOf(int axisMode, Unit u, int actionCode) {
      int[] r = new int[2];
      if (axisMode == 0) {
         int boxX = u.xAt(actionCode);
         int boxW = sizeX[actionCode][u.type];
         // The slot 1 width comes from stats[7] and is centred within the type's slot 1 width: a
         // 20-pixel slot with stats[7] at 10 pixels starts 5 pixels further right.
         if (actionCode == 1) {
            boxW = u.stats[7];
            boxX += sizeX[1][u.type] - boxW >> 1;
         }

         r[0] = boxX;
         r[1] = boxW;
      } else {
         int boxY = u.yAt(actionCode);
         int boxH = sizeY[actionCode][u.type];
         // Attack slots take their height from the slot type's stats entry. For a stationary unit
         // (stats[2] <= 0) the box is bottom-aligned in the slot.
         if (actionCode >= 2 && actionCode <= 5) {
            int slot = Geometry.slotTypes[u.type][actionCode - 2];
            boxH = u.stats[6 + slot * 5];
            if (u.stats[2] <= 0) {
               boxY += sizeY[actionCode][u.type] - boxH;
            }
         } else if (actionCode == 1) {
            // The slot 1 height comes from stats[8], centred when the unit is stationary and not a
            // fixed type.
            boxH = u.stats[8];
            if (!Geometry.isFixedUnit(u.type) && u.stats[2] <= 0) {
               boxY += sizeY[1][u.type] - boxH >> 1;
            }
         }

         r[0] = boxY;
         r[1] = boxH;
      }

      return r;
   }

   // Horizontal overlap only.
   private static boolean overlapsAt(int axisMode, Unit a, Unit b, int actionCode) {
      // Only the x extents of box slot actionCode are compared; edges that touch count as overlap.
      int[] ra = boxOf(0, a, actionCode);
      int[] rb = boxOf(0, b, actionCode);
      int boxAX = ra[0];
      int boxAW = ra[1];
      int boxBX = rb[0];
      int boxBW = rb[1];
      return boxBX + boxBW >= boxAX && boxBX <= boxAX + boxAW;
   }

   /**
    * Edges are inclusive, so rectangles that only touch report an overlap.
    */
   public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      return by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw;
   }

   /**
    * Compares the two units' slot 0 boxes through collidesAt.
    */
   public static boolean collides(Unit a, Unit b, int actionCode) {
      return collidesAt(a, 0, b, 0);
   }

   /**
    * Full rectangle test between box slotA of a and box slotB of b, built from boxOf on both axes.
    */
   private static boolean collidesAt(Unit a, int slotA, Unit b, int slotB) {
      int[] ra = boxOf(0, a, slotA);
      int[] ria = boxOf(1, a, slotA);
      int[] rb = boxOf(0, b, slotB);
      int[] rib = boxOf(1, b, slotB);
      return rectsOverlap(ra[0], ria[0], ra[1], ria[1], rb[0], rib[0], rb[1], rib[1]);
   }

   /**
    * Sets barSprite's animation time directly to the value passed in.
    */
   public static void advanceEffects(int animTime) {
      barSprite.setAnimTime(animTime);
   }

   /**
    * Arrays are sized once here and reused for the unit's whole life; resetState marks the new
    * unit pooled.
    */
   private Unit(int slot) {
      this.slot = slot;
      this.flags = new boolean[7];
      this.stats = new int[9];
      this.timers = new int[4];
      this.actionCodes = new byte[2];
      this.ammo = new int[1];
      this.reachableSlots = new int[1];
      this.resetState();
   }

   /**
    * Only level, active and pooled are reset. Other fields keep their old values until spawn
    * overwrites them.
    */
   private void resetState() {
      this.level = 0;
      this.active = false;
      this.pooled = true;
   }

   /**
    * The only place state changes. It first runs exit work for the old state, then recomputes
    * chasing and heading, then runs entry work that sets animFrame from stateTable[state][type]
    * along with motion and flags. Entering 9 removes and recycles the unit, so the caller must not
    * use it afterwards.
    */
   public final void setState(int newState) {
      // A unit already dead (isActive false) ignores a second kill, so death events and recycling
      // of its child run once.
      if (newState == 7 && !this.isActive()) {
         return;
      }

      // slotTotal is the number of attack vectors; flags[2] up to flags[1 + slotTotal] are the
      // per-slot switches.
      int slotFlags = Geometry.slotTotal[this.type];
      switch(this.state) {
         // Leaving the attack state refills every ammo slot type, for types below 20, so the next
         // volley starts full.
         case 3:
            if (newState != 3 && this.type < 20) {
               for(int i = Geometry.typeTotals[this.type] - 1; i > -1; --i) {
                  byte first;
                  if ((first = Geometry.firstSlot[this.type][i]) > -1 && Geometry.slotKind(this.type, first) == 1) {
                     this.ammo[i] = Geometry.ammoOf(this.type, i);
                  }
               }
            }
            break;
         // Leaving the wind-up state re-enables the slot flags that entering state 5 turned off.
         case 5:
            for(int i = 0; i < slotFlags; ++i) {
               this.flags[i + 2] = true;
            }
            break;
         // Leaving the landing state ends vertical motion, restores full speed and re-enables
         // every flag.
         case 13:
            this.accel = 0;
            this.velocity = 0;
            this.timers[2] = this.stats[2];
            this.turnedBack = true;

            for(int i = 0; i < 7; ++i) {
               this.flags[i] = true;
            }
            break;
         default:
            break;
      }

      int previous = this.state;
      this.state = newState;
      // Chaser types chase only in states 0 and 3; any unit not chasing drops its sidestep and
      // faces home again.
      if (Geometry.isChaser(this.type)) {
         this.chasing = this.state == 0 || this.state == 3;
      }

      if (!this.chasing && this.heading != this.homeHeading) {
         this.heading = this.homeHeading;
         this.turnCount = 0;
      }

      // Units with actionCode 2 have their slots enabled only while in the attack state.
      if (this.actionCodes[0] == 2) {
         for(int i = 0; i < slotFlags; ++i) {
            this.flags[i + 2] = this.state == 3;
         }
      }

      switch(this.state) {
         // The idle animation becomes a turn animation from stateTable rows 1 or 2 while a mobile
         // unit is mid-sidestep left or right.
         case 0: {
            int animState = this.state;
            if (!Geometry.isStationary(this.type) && this.heading != this.homeHeading) {
               if (this.turnCount == 1) {
                  animState = 1;
               } else if (this.turnCount == 2) {
                  animState = 2;
               }
            }

            this.animFrame = stateTable[animState][this.type];
            // A unit with zero base speed never moves while idle.
            this.moving = this.stats[2] != 0;
            break;
         }
         case 3:
            // Re-entering state 3 from state 3 keeps the running animation rather than restarting
            // it.
            if (previous != this.state) {
               this.animTime = 0;
            }

            if (stateTable[this.state][this.type] != -1) {
               this.animFrame = stateTable[this.state][this.type];
            }
            break;
         case 4:
            this.animTime = 0;
            this.animFrame = stateTable[this.state][this.type];
            break;
         case 5:
            this.moving = false;
            this.animFrame = stateTable[this.state][this.type];

            for(int i = 0; i < slotFlags; ++i) {
               this.flags[i + 2] = false;
            }

            this.animTime = 0;
            break;
         case 6:
            if (stateTable[this.state][this.type] > -1) {
               this.moving = false;
               this.animFrame = stateTable[this.state][this.type];
               this.animTime = 0;
            }
            break;
         // Both death states stop motion, clear every flag so no further hits happen, and restart
         // the animation. For type 2 the animation index is its level.
         case 7:
         case 8:
            this.animFrame = stateTable[this.state][this.type];
            this.moving = false;

            for(int i = 0; i < 7; ++i) {
               this.flags[i] = false;
            }

            this.animTime = 0;
            if (this.type == 2) {
               this.animFrame = this.level;
            } else if (this.type != 7 && Geometry.ownsTarget(this.type) && this.targetUnit != null) {
               ActorGrid.remove(this.targetUnit);
               recycle(this.targetUnit);
            }

            // Walking units report a death event (code 1) to GameMap.
            if (this.mode == 0 || this.mode == 1) {
               GameMap.handleEvent(1, this);
            }
            break;
         // Final removal: walkers report events, a placed unit frees its tile if it still owns it,
         // and the unit goes back to the pool.
         case 9:
            this.animTime = 0;
            this.animFrame = stateTable[this.state][this.type];
            if (this.mode == 0 || this.mode == 1) {
               GameMap.handleEvent(2, this);
               WaveDirector.handleEvent(0);
            }

            if (this.mode == 2) {
               int cell = GameMap.pixelsToIndex(this.xPos, this.yPos);
               if (TileMap.occupancy[cell] == this.slot) {
                  TileMap.setOccupant(-1, cell);
               }
            }

            ActorGrid.remove(this);
            recycle(this);
            break;
         // Starts a drop. Altitude begins screenHeight / 24 rows up, with negative velocity and
         // acceleration that update integrates each tick.
         case 10:
            this.animTime = 0;
            this.animFrame = stateTable[this.state][this.type];
            this.timers[2] = 0;
            // Integer division comes first: a 320-pixel screen gives 13 rows, which is 13 ×
            // 786432.
            this.altitude = GameController.screenHeight / 24 * 786432;
            this.accel = -3145728;
            this.velocity = -6291456;
            this.moving = true;

            for(int i = 0; i < 7; ++i) {
               this.flags[i] = false;
            }
            break;
         // Stops climbing and holds altitude until the animation ends, after which update moves on
         // to state 12.
         case 11:
            this.animFrame = stateTable[this.state][this.type];
            this.animTime = 0;
            this.velocity = 0;
            break;
         // Falls under a small constant pull: velocity loses 157286 × 50 / 1000 = 7864 per tick
         // until altitude reaches 0 and state 13 begins.
         case 12:
            this.animFrame = stateTable[this.state][this.type];
            this.animTime = 0;
            this.accel = -157286;
            this.velocity = 0;
            break;
         case 13:
            this.animFrame = stateTable[this.state][this.type];
            this.animTime = 0;
            break;
         // States 14 and 16 freeze the unit and show the state 4 animation; state 14 still counts
         // as active.
         case 14:
         case 16:
            this.moving = false;
            this.animTime = 0;
            this.animFrame = stateTable[4][this.type];
            break;
         default:
            break;
      }
   }

   public final boolean isSolid() {
      return this.flags[0];
   }

   /**
    * mods holds pairs of {stat index, value}. A stat that is zero, or any stat while level is 0,
    * is set outright. Otherwise the value is a percentage bonus: 100 with 50 becomes 150. Stats 0
    * to 3 are mirrored into the live timers.
    */
   private void applyModifiers(int[] mods) {
      for(int i = mods.length, j = 0; j < i; j += 2) {
         int s = mods[j];
         if (stats[s] == 0 || this.level == 0) {
            stats[s] = mods[j + 1];
         } else {
            stats[s] += stats[s] * mods[j + 1] / 100;
         }

         if (s < 4) {
            this.timers[s] = stats[s];
         }
      }
   }

   /**
    * One tick for one unit: timers, animation, state ends, movement and blocking, edge and exit
    * events, attack scans by mode, sidestep steering, and the depth key. rowY is the lane being
    * updated; mode 1 widens the scan to every lane.
    */
   public final void update(int dt, int rowY) {
      // Counts down once, from 750, and may end at or below zero; type 15 checks it below.
      if (this.lifeTicks > 0) {
         this.lifeTicks -= dt;
      }

      if (this.isActive() && this.countdown >= 0) {
         this.countdown -= dt;
      }

      // Most scans cover only startRowY through rowY, which is the caller's lane unless mode 1
      // widens it.
      int startRowY = rowY;
      if (this.mode == 1) {
         startRowY = 0;
         rowY = ActorGrid.laneCount - 1;
      }

      // With flags[2] on, each slot type's reload timer runs. Units with actionCode 4 fire when it
      // expires (type 2 spawns its child instead), and fixed types become armed.
      if (this.flags[2]) {
         for(int i = Geometry.typeTotals[this.type] - 1; i > -1; --i) {
            if (this.timers[3 + i] > 0) {
               this.timers[3 + i] -= dt;
               if (this.timers[3 + i] <= 0) {
                  if (this.actionCodes[0] == 4) {
                     if (this.isSpecialType()) {
                        this.spawnChild();
                     } else {
                        this.fireProjectile(Geometry.firstSlot[this.type][i]);
                     }
                  }

                  if (Geometry.isFixedUnit(this.type)) {
                     this.flags[1] = true;
                  }
               }
            }
         }
      }

      this.animTick = Palette.globalTick;
      // Hit-cooldown processing runs while timers[1] >= 0. For shooter types it also runs once the
      // target has left state 3 or their animation has finished.
      boolean cd = this.isActive();
      if (cd) {
         cd = this.timers[1] >= 0;
         if (Geometry.isShooter(this.type) && !cd) {
            cd = this.targetUnit.state != 3 || sprites[this.type].getLength() <= this.animTime;
         }
      }

      if (cd) {
         this.timers[1] -= dt;
         // Shooters count ticks in timers[3] while their animation plays. When the count equals
         // the hit count in stats[3] they finish only if the cooldown has run out; finishing kills
         // the shooter and returns a live target to state 0.
         if (Geometry.isShooter(this.type)) {
            boolean done = true;
            if (sprites[this.type].getLength() > this.animTime) {
               this.timers[3]++;
               if (this.timers[3] == this.stats[3]) {
                  done = this.timers[1] <= 0;
               }
            }

            if (done) {
               this.setState(7);
               if (this.targetUnit.isActive()) {
                  this.targetUnit.setState(0);
               }
            }
         }
      }

      // Type 0 animates only while dying; other types animate whenever they have an animation.
      if (this.animFrame > -1 && this.type != 0 || this.type == 0 && (this.state == 7 || this.state == 8)) {
         this.animTime += dt;
         sprites[this.type].setAnimation(this.animFrame, -1, false);
         sprites[this.type].setTick(this.animTick);
         sprites[this.type].setAnimTime(this.animTime);
      }

      if (this.active) {
         // Units with actionCode 3 leave state 4 unless some unit marked them turnedBack since
         // their last update; the flag is cleared again near the end of this method.
         if (this.state == 4 && this.actionCodes[0] == 3 && !this.turnedBack) {
            this.setState(0);
         }

         // Transitions on animation end: 11 goes to 12, 13 to 0, and death states to removal (9).
         if ((this.state == 11 || this.state == 13) && sprites[this.type].getLength() <= this.animTime) {
            if (this.state == 13) {
               this.setState(0);
            } else {
               this.setState(12);
            }
         } else if (this.state == 7 || this.state == 8 || this.state == 17) {
            // A death state with no animation goes straight to removal.
            if (this.animFrame == -1 || sprites[this.type].getLength() <= this.animTime) {
               this.setState(9);
            }
         } else if (this.state == 3
            && sprites[this.type].getLength() <= this.animTime
            && this.type != 4
            && this.type != 16) {
            // After an attack animation the unit returns to 4 or 0, except types 4 and 16 and
            // units whose child type is fixed.
            if (!Geometry.isFixedUnit(this.stats[5])) {
               this.setState(this.actionCodes[0] == 3 ? 4 : 0);
            }
         } else if (this.state == 6 && this.timers[1] <= 0) {
            // The hit reaction ends once the cooldown has run out and the animation is done.
            if (this.animFrame == -1 || sprites[this.type].getLength() <= this.animTime) {
               this.setState(0);
            }
         } else if (this.state == 5) {
            // The wind-up ends by firing slot 0, which moves the unit into the attack state.
            if (this.animFrame == -1 || sprites[this.type].getLength() <= this.animTime) {
               this.fireProjectile(0);
            }
         }

         // Movement and collision. yp and xp keep the pre-move position so blocked axes can be
         // restored.
         boolean retreated = false;
         this.retreating = false;
         if (this.isActive() || this.moving) {
            int yp = this.yPos;
            int xp = this.xPos;
            if (this.moving) {
               int speed = this.timers[2];
               // During states 0 to 2 the sprite tick is scaled through MathUtil.scaleBy by
               // current speed timers[2] against base speed stats[2].
               if (this.stats[2] > 0 && this.state >= 0 && this.state <= 2) {
                  this.animTick = MathUtil.scaleBy(speed, this.stats[2], Palette.globalTick);
               }

               // Heading + 16384 is used as the x component and heading alone as y. Speed × sine
               // is divided by 1000 before dt is applied.
               this.xPos += speed * Trig.sin(this.heading + 16384) / 1000 * dt;
               this.prevYPos = this.yPos;
               this.yPos += speed * Trig.sin(this.heading) / 1000 * dt;
               // Altitude uses a fixed 50 ms step, not dt. From the drop start, velocity goes
               // -6291456 to -6448742 and altitude falls by 322437 on the first tick.
               if (this.accel != 0 || this.velocity != 0) {
                  this.velocity += this.accel * 50 / 1000;
                  int fall = this.velocity * 50 / 1000;
                  this.altitude += fall;
                  int scrollLimit = 786432;
                  // A drop ends one row (786432) above the ground in state 11. Otherwise altitude
                  // is clamped at 0, and a falling unit in state 12 lands in state 13.
                  if (this.state == 10 && this.altitude < scrollLimit) {
                     this.setState(11);
                     this.altitude = scrollLimit;
                  } else if (this.altitude < 0) {
                     this.altitude = 0;
                     if (this.state == 12) {
                        this.setState(13);
                     }
                  }
               }
            }

            if (this.isActive()) {
               // Slot kind 3 types become armed once they have moved more than their hit-box
               // height away from baseX.
               if (!this.flags[1] && Geometry.slotKind(this.type, 0) == 3) {
                  this.flags[1] = Math.abs(this.baseX - this.yPos) > sizeY[1][this.type];
               }

               // Only solid walking units (modes 0 and 1) are pushed back by other solid units.
               if (this.flags[0]) {
                  switch(this.mode) {
                     case 0:
                     case 1: {
                        // followGap is this unit's body bottom. The scan stops at the first unit
                        // whose top is below it, so each row list is expected in ascending y
                        // order.
                        int followGap = this.yAt(0) + sizeY[0][this.type];
                        Unit below = null;

                        for(int row = startRowY; row <= rowY; ++row) {
                           // The first overlapping unit in layer 2 is remembered as below and
                           // decides actionCode 2 behaviour further down.
                           for(Unit p = ActorGrid.rowHeads[2][row]; p != null && followGap >= p.yAt(0); p = p.nextInRow) {
                              if (p.flags[0] && collidesAt(this, 0, p, 0)) {
                                 if (below == null) {
                                    below = p;
                                 }

                                 // Touching a type 2 unit makes it release its child and die at
                                 // once.
                                 if (p.isSpecialType()) {
                                    p.spawnChild();
                                 } else if (this.type == 15) {
                                    // Type 15 ensnares an active unit whose lifeTicks has gone
                                    // below zero. The unit dies and a one-cell web (32 by 24
                                    // pixels) of type 34 is left at its tile.
                                    if (p.isActive() && p.lifeTicks < 0) {
                                       p.setState(7);
                                       int col = p.xPos / 1048576;
                                       int rowIndex = p.yPos / 786432;
                                       Unit web = spawn(34, 5, GameMap.columnToX(col), GameMap.rowToY(rowIndex) + 12);
                                       if (web != null) {
                                          web.stats[7] = 1048576;
                                          web.stats[8] = 786432;
                                          web.stats[4] = 0;
                                       }
                                    }

                                    if (this.type == 15) {
                                       this.xPos = xp;
                                       this.setState(4);
                                    }
                                 } else {
                                    // Mode 1 first tries undoing only the x move. If that frees
                                    // it, the unit keeps its y progress and the unit is no longer
                                    // counted as below.
                                    if (this.mode == 1) {
                                       int oldX = this.xPos;
                                       if (overlapsAt(0, this, p, 0)) {
                                          this.xPos = xp;
                                       }

                                       if (!collidesAt(this, 0, p, 0)) {
                                          if (below == p) {
                                             below = null;
                                          }
                                          continue;
                                       }

                                       this.xPos = oldX;
                                    }

                                    // Snaps this body's bottom onto p's body top: this.yPos +
                                    // offsetY0 + sizeY0 equals p.yPos + p's offsetY0.
                                    this.yPos = p.yPos
                                       + offsetY[0][p.type]
                                       - sizeY[0][this.type]
                                       - offsetY[0][this.type];
                                    // The gap is recomputed after each snap so the scan stops
                                    // relative to the new position.
                                    followGap = this.yAt(0) + sizeY[0][this.type];
                                 }
                              }
                           }
                        }

                        if (this.actionCodes[0] == 2) {
                           // Units with actionCode 2 attack (state 3) while blocked below and go
                           // back to idle when the way clears.
                           if (below == null && this.state == 3) {
                              this.setState(0);
                           } else if (this.state == 0 && below != null) {
                              // A chaser not yet turning lines up with the blocker's column: it
                              // heads left when right of it, otherwise right, with baseX as the
                              // target x.
                              this.setState(3);
                              if (Geometry.isChaser(this.type) && this.turnCount == 0) {
                                 this.baseX = GameMap.columnToX(below.xPos / 1048576) << 15;
                                 if (this.xPos > this.baseX) {
                                    this.heading = Geometry.headingLeft;
                                    this.turnCount = 1;
                                 } else {
                                    this.heading = Geometry.headingRight;
                                    this.turnCount = 2;
                                 }
                              }
                           } else if (this.state == 3 && below != null && !below.isActive()) {
                              // If the blocker died during the attack, the unit stops in state 4.
                              this.setState(4);
                           } else if (this.type == 12 && (this.state == 4 || this.state == 3) && below != null) {
                              // Type 12 steers toward the column under its right edge. In state 3
                              // it settles once within 1 pixel of it; from state 4 it picks a
                              // neighbouring column and starts attacking.
                              int col = (this.xPos + sizeX[0][this.type]) / 1048576;
                              if (this.state == 3) {
                                 if (this.chasing) {
                                    int px = GameMap.columnToX(col) << 15;
                                    if (Math.abs(px - this.xPos) < 32768) {
                                       this.heading = this.homeHeading;
                                       this.chasing = false;
                                       this.turnCount = 0;
                                       this.xPos = this.baseX;
                                    } else {
                                       this.chooseLane(
                                          px < this.xPos,
                                          px > this.xPos,
                                          null,
                                          null,
                                          px,
                                          px
                                       );
                                       this.chasing = true;
                                    }
                                 }
                              } else {
                                 this.chooseLane(
                                    col > TileMap.offsetX,
                                    col < TileMap.lastX,
                                    null,
                                    null,
                                    GameMap.columnToX(col - 1) << 15,
                                    GameMap.columnToX(col + 1) << 15
                                 );
                                 this.setState(3);
                                 this.chasing = true;
                              }
                           }
                        }

                        // Second pass over the units after this one in its own row list, which
                        // separates units in the same lane.
                        Unit p = this.nextInRow;

                        while(p != null) {
                           Unit next = p.nextInRow;
                           if (p.flags[0] && collidesAt(this, 0, p, 0)) {
                              // Type 15 yields only its x move.
                              if (this.type == 15) {
                                 this.xPos = xp;
                              } else if (p.type == 15) {
                                 // Against a type 15 blocker, the y step is undone and the unit
                                 // stops, but only if its body at the old y did not already
                                 // overlap.
                                 if (!rectsOverlap(
                                    this.xAt(0),
                                    yp + offsetY[0][this.type],
                                    sizeX[0][this.type],
                                    sizeY[0][this.type],
                                    p.xAt(0),
                                    p.yAt(0),
                                    sizeX[0][p.type],
                                    sizeY[0][p.type]
                                 )) {
                                    this.yPos = yp;
                                    this.setState(4);
                                 }
                              } else {
                                 // Same resolution as the first pass: undo x on horizontal
                                 // overlap, snap onto p if still colliding, and stop if y did not
                                 // change.
                                 if (overlapsAt(0, this, p, 0)) {
                                    this.xPos = xp;
                                 }

                                 if (collidesAt(this, 0, p, 0)) {
                                    this.yPos = p.yPos
                                       + offsetY[0][p.type]
                                       - sizeY[0][this.type]
                                       - offsetY[0][this.type];
                                 }

                                 if (this.state != 4
                                    && this.state != 3
                                    && this.yPos == yp) {
                                    this.setState(4);
                                 }
                              }
                           }

                           p = next;
                        }

                        // Mode 0 only checks layer 1's first row and cancels the y move on
                        // contact. Mode 1 resolves against layer 0 in every lane it scans.
                        if (this.mode == 0) {
                           for(p = ActorGrid.rowHeads[1][0]; p != null; p = p.nextInRow) {
                              if (p.flags[0] && collidesAt(this, 0, p, 0)) {
                                 this.yPos = yp;
                              }
                           }
                        } else {
                           for(int row = startRowY; row <= rowY; ++row) {
                              for(p = ActorGrid.rowHeads[0][row]; p != null; p = p.nextInRow) {
                                 if (p.flags[0] && collidesAt(this, 0, p, 0)) {
                                    // A type 15 unit stops only if the overlap came from its x
                                    // move; its old x with the current y must be clear.
                                    if (this.type == 15) {
                                       if (!rectsOverlap(
                                          xp + offsetX[0][this.type],
                                          this.yAt(0),
                                          sizeX[0][this.type],
                                          sizeY[0][this.type],
                                          p.xAt(0),
                                          p.yAt(0),
                                          sizeX[0][p.type],
                                          sizeY[0][p.type]
                                       )) {
                                          this.xPos = xp;
                                          this.setState(4);
                                       }
                                    } else {
                                       int bx = this.xPos;
                                       if (overlapsAt(0, this, p, 0)) {
                                          this.xPos = xp;
                                       }

                                       if (collidesAt(this, 0, p, 0)) {
                                          this.xPos = bx;
                                          this.yPos = p.yPos
                                             + offsetY[0][p.type]
                                             - sizeY[0][this.type]
                                             - offsetY[0][this.type];
                                          // A chaser snapped onto a layer 0 blocker below
                                          // layerTopY sidesteps to a neighbouring column, if one
                                          // exists within TileMap.offsetX and lastX.
                                          if (Geometry.isChaser(this.type)
                                             && this.turnCount == 0
                                             && this.yPos > GameMap.layerTopY) {
                                             int col = this.xPos / 1048576;
                                             this.chooseLane(
                                                col > TileMap.offsetX,
                                                col < TileMap.lastX,
                                                null,
                                                null,
                                                GameMap.columnToX(col - 1) << 15,
                                                GameMap.columnToX(col + 1) << 15
                                             );
                                             this.chasing = true;
                                          }
                                       }

                                       // The unit stops when neither coordinate changed this tick;
                                       // type 12 may stay stuck in the attack state.
                                       boolean stop = this.state != 4 && this.yPos == yp && this.xPos == xp;
                                       if (stop && this.type == 12) {
                                          stop = this.state != 3;
                                       }

                                       if (stop) {
                                          this.setState(4);
                                       }
                                    }
                                 }
                              }
                           }
                        }

                        // A mobile unit that made no y progress goes from idle to stopped, and one
                        // that moved again while stopped resumes. retreating marks that tick for
                        // draw.
                        if (!Geometry.isStationary(this.type)) {
                           if (this.yPos == yp) {
                              if (this.state == 0) {
                                 this.setState(4);
                              }
                           } else if (this.state == 4) {
                              this.retreating = true;
                              this.setState(0);
                           }
                        }
                        break;
                     }
                     default:
                        break;
                  }
               }

               // The body's front, at frontOffsets pixels below yPos, reaching layerBottomY raises
               // event 0 and WaveDirector event 1 and skips the screen checks.
               int curY = this.yPos;
               boolean proceed = true;
               if ((this.mode == 0 || this.mode == 1)
                  && curY + (frontOffsets[this.type - 8] << 15) >= GameMap.layerBottomY) {
                  GameMap.handleEvent(0, this);
                  WaveDirector.handleEvent(1);
                  retreated = false;
                  proceed = false;
               }

               if (proceed) {
                  if (GameMap.isVisible(curY, sizeY[0][this.type])) {
                     // Goal types remember being seen, so later leaving the visible band can
                     // remove them.
                     if (!this.wasOnScreen && Geometry.isGoal(this.type)) {
                        this.wasOnScreen = true;
                     }

                     // Type 15 is removed with death events once its body's right edge is at or
                     // left of the first map column.
                     if (this.type == 15) {
                        int bound = this.xAt(0) + sizeX[0][this.type];
                        if (bound <= GameMap.columnToX(TileMap.offsetX)) {
                           GameMap.handleEvent(1, this);
                           GameMap.handleEvent(2, this);
                           ActorGrid.remove(this);
                           recycle(this);
                        }
                     } else if (this.mode == 0 || this.mode == 1) {
                        // t is the body bottom. Event 5 fires while it lies within one row below
                        // zoneTop, which is spriteSpan pixels above layerTopY; type 13 is
                        // excluded. Event 3 fires from exitY down.
                        int t = this.yAt(0) + sizeY[0][this.type];
                        int zoneTop = GameMap.layerTopY - (GameMap.spriteSpan << 15);
                        if (this.type != 13
                           && t <= zoneTop + 786432
                           && t >= zoneTop) {
                           GameMap.handleEvent(5, this);
                        }

                        if (t >= GameMap.exitY) {
                           GameMap.handleEvent(3, this);
                        }
                     }
                  } else if (this.wasOnScreen) {
                     // A non-walker that was on screen and has left the visible band is removed
                     // here. Walkers stay.
                     retreated = true;
                     if (this.mode == 0 || this.mode == 1) {
                        retreated = false;
                     }

                     if (retreated) {
                        ActorGrid.remove(this);
                        recycle(this);
                     }
                  }
               }
            } else {
               // An inactive unit that is still moving skips the attack scans below.
               retreated = true;
            }
         }

         // Units with actionCode 3 keep their state only while attack slot 2 still overlaps some
         // meleeable unit's hit box in layer 2; otherwise they go idle.
         if (this.actionCodes[0] == 3 && this.isActive()) {
            int bottom = this.yAt(2) + this.stats[6];
            boolean found = false;

            for(int row = startRowY; !found && row <= rowY; ++row) {
               for(Unit p = ActorGrid.rowHeads[2][row]; p != null && !found && bottom >= p.yAt(1); p = p.nextInRow) {
                  if (p.canMelee() && collidesAt(this, 2, p, 1)) {
                     found = true;
                  }
               }
            }

            if (!found) {
               this.setState(0);
            }
         }

         // Attack scans by mode. Walking and placed units let nearby units fire at them.
         // Projectile modes test for hits themselves and stop after their own hit consumes them.
         if (!retreated) {
            int current = this.yAt(1);
            boolean candidate = true;
            switch(this.mode) {
               case 0:
               case 1:
                  // Each layer 2 cell entry whose attack slot 2 reaches down to this unit's
                  // hit-box top gets a chance to fire at this unit.
                  if (this.canMelee()) {
                     for(int row = startRowY; row <= rowY; ++row) {
                        for(Unit p = ActorGrid.cellHeads[2][row];
                           p != null && p.yAt(2) + sizeY[2][p.type] >= current;
                           p = p.nextInCell
                        ) {
                           this.tryRetarget(p);
                        }
                     }
                  }
                  break;
               case 2:
                  // Placed units invite layer 0 cells in their lane and layer 1's first cell list.
                  if (this.canMelee()) {
                     for(Unit p = ActorGrid.cellHeads[0][startRowY]; p != null; p = p.nextInCell) {
                        this.tryRetarget(p);
                     }

                     for(Unit p = ActorGrid.cellHeads[1][0]; p != null; p = p.nextInCell) {
                        this.tryRetarget(p);
                     }
                  }
                  break;
               case 3: {
                  // Projectiles hit only once armed (flags[1]). The scan stops at the first unit
                  // whose hit box starts below this one's reach, or when a hit consumes this unit.
                  boolean inside = this.updateVisibility();
                  if (this.flags[1]) {
                     int reach = current + this.stats[8];
                     Unit p = ActorGrid.rowHeads[2][startRowY];

                     while(candidate && p != null && reach >= p.yAt(1)) {
                        Unit z = p.nextInRow;
                        candidate = this.tryAttack(inside, p);
                        p = z;
                     }
                  }
                  break;
               }
               case 4: {
                  boolean inside = this.updateVisibility();
                  if (this.flags[1]) {
                     // Same as mode 3 but over the layer 0 cell list in this lane and layer 1's
                     // first cell list.
                     Unit p = ActorGrid.cellHeads[0][startRowY];

                     while(candidate && p != null) {
                        Unit z = p.nextInCell;
                        candidate = this.tryAttack(inside, p);
                        p = z;
                     }

                     p = ActorGrid.cellHeads[1][0];

                     while(candidate && p != null) {
                        Unit z = p.nextInCell;
                        candidate = this.tryAttack(inside, p);
                        p = z;
                     }
                  }
                  break;
               }
               case 5:
                  // Area hits apply to every enemy in layer 0 across all lanes and to every unit
                  // in layer 1's first row. applyHit returns false for mode 5, so nothing stops
                  // the pass early.
                  if (this.isActive()) {
                     for(int lane = 0; lane < ActorGrid.laneCount; ++lane) {
                        Unit p = ActorGrid.rowHeads[0][lane];

                        while(candidate && p != null) {
                           Unit z = p.nextInRow;
                           if (p.isActive()
                              && Geometry.isEnemyOf(this, p)
                              && collidesAt(this, 1, p, 0)) {
                              p.applyHit(this);
                              candidate = !this.applyHit(p);
                           }

                           p = z;
                        }
                     }

                     Unit p = ActorGrid.rowHeads[1][0];

                     while(candidate && p != null) {
                        Unit z = p.nextInRow;
                        if (p.isActive() && collidesAt(this, 1, p, 1)) {
                           p.applyHit(this);
                           candidate = !this.applyHit(p);
                        }

                        p = z;
                     }

                     // Retreater types last a single pass.
                     if (Geometry.isRetreater(this.type)) {
                        this.setState(7);
                     }
                  }
                  break;
               case 6:
                  if (this.isActive()) {
                     // Like mode 3 but across all lanes of layer 2, with no arming check.
                     boolean inside = this.updateVisibility();

                     for(int lane = 0; lane < ActorGrid.laneCount; ++lane) {
                        Unit p = ActorGrid.rowHeads[2][lane];

                        while(candidate && p != null) {
                           Unit z = p.nextInRow;
                           candidate = this.tryAttack(inside, p);
                           p = z;
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
         }

         if (this.actionCodes[0] == 3) {
            this.turnedBack = false;
         }

         if (this.active) {
            // Steering. A unit mid-sidestep finishes when it reaches baseX. Otherwise a mobile
            // unit that is not attacking looks ahead for a foe and may pick a side column.
            if (this.chasing) {
               boolean committed = true;
               // Type 12 in the attack state commits only once more than 1 pixel away from baseX.
               if (this.type == 12 && this.state == 3) {
                  committed = Math.abs(this.xPos - this.baseX) > 32768;
               }

               // turnCount 1 and 2 end when x passes baseX, and 3 and 4 when y does. The unit
               // snaps to baseX, faces home, and re-enters its state to refresh the animation.
               if (this.heading != this.homeHeading && committed) {
                  if (this.xPos <= this.baseX && this.turnCount == 1
                     || this.xPos >= this.baseX && this.turnCount == 2
                     || this.yPos <= this.baseX && this.turnCount == 3
                     || this.yPos >= this.baseX && this.turnCount == 4) {
                     if (this.turnCount != 1 && this.turnCount != 2) {
                        if (this.turnCount == 3 || this.turnCount == 4) {
                           this.yPos = this.baseX;
                        }
                     } else {
                        this.xPos = this.baseX;
                     }

                     this.heading = this.homeHeading;
                     this.turnCount = 0;
                     this.setState(this.state);
                  }
               } else if (this.state != 3 && !Geometry.isStationary(this.type)) {
                  // Looks for an active, targetable layer 2 unit in this column within two rows
                  // (1572864) below the body, scanning from the column's list head.
                  int col = this.xPos / 1048576;
                  int rowEnd = this.yAt(0) + sizeY[0][this.type] + 786432;
                  Unit foe = null;
                  int fy = this.yAt(0);

                  for(Unit funit = ActorGrid.rowHeads[2][col];
                     foe == null && funit != null && rowEnd >= funit.yAt(0);
                     funit = funit.nextInRow
                  ) {
                     if (funit.isActive()
                        && Geometry.isTargetable(funit.type)
                        && rectsOverlap(
                           this.xAt(0),
                           fy,
                           sizeX[0][this.type],
                           sizeY[0][this.type] + 1572864,
                           funit.xAt(0),
                           funit.yAt(0),
                           sizeX[0][funit.type],
                           sizeY[0][funit.type]
                        )) {
                        foe = funit;
                     }
                  }

                  // A side column stays open unless its first matching unit's stats[4] is at least
                  // the foe's, so the unit moves only toward a weaker blocker or an empty side.
                  if (foe != null) {
                     boolean laneLeft = col > TileMap.offsetX;
                     boolean laneRight = col < TileMap.lastX;
                     Unit leftUnit = null;
                     Unit rightUnit = null;
                     int targetY = foe.yAt(0);
                     int targetLeftX = 0;
                     int targetRightX = 0;
                     if (laneLeft) {
                        targetLeftX = GameMap.columnToX(col - 1) << 15;

                        for(Unit fu = ActorGrid.rowHeads[2][col - 1];
                           leftUnit == null && fu != null && rowEnd >= fu.yAt(0);
                           fu = fu.nextInRow
                        ) {
                           if (fu.isActive()
                              && Geometry.isTargetable(fu.type)
                              && rectsOverlap(
                                 targetLeftX,
                                 fy,
                                 sizeX[0][this.type],
                                 targetY - fy + sizeY[0][this.type],
                                 fu.xAt(0),
                                 fu.yAt(0),
                                 sizeX[0][fu.type],
                                 sizeY[0][fu.type]
                              )) {
                              leftUnit = fu;
                           }
                        }

                        if (leftUnit != null && foe.stats[4] <= leftUnit.stats[4]) {
                           laneLeft = false;
                        }
                     }

                     if (laneRight) {
                        targetRightX = GameMap.columnToX(col + 1) << 15;

                        for(Unit fu = ActorGrid.rowHeads[2][col + 1];
                           rightUnit == null && fu != null && rowEnd >= fu.yAt(0);
                           fu = fu.nextInRow
                        ) {
                           if (fu.isActive()
                              && Geometry.isTargetable(fu.type)
                              && rectsOverlap(
                                 targetRightX,
                                 fy,
                                 sizeX[0][this.type],
                                 targetY - fy + sizeY[0][this.type],
                                 fu.xAt(0),
                                 fu.yAt(0),
                                 sizeX[0][fu.type],
                                 sizeY[0][fu.type]
                              )) {
                              rightUnit = fu;
                           }
                        }

                        if (rightUnit != null && foe.stats[4] <= rightUnit.stats[4]) {
                           laneRight = false;
                        }
                     }

                     this.chooseLane(laneLeft, laneRight, leftUnit, rightUnit, targetLeftX, targetRightX);
                     this.setState(this.state);
                  }
               }
            }

            // Depth key used for draw ordering.
            int bottom = this.yAt(0) + sizeY[0][this.type];
            // newDepth is the bottom's row, and ry the pixel within that row. Altitude in pixels ×
            // rowCount is added before the << 15, because + binds tighter than shifts.
            int newDepth = bottom / 786432;
            int ry = (bottom >> 15) % 24;
            // Row 3 at pixel 12 with altitude 0 gives 98304 + 16384 = 114688, which is 3.5 rows.
            long dKey = (newDepth + (this.altitude >> 15) * TileMap.rowCount << 15) + (ry << 15) / 24;
            // Scaling by rowStride × 32 turns rows into row-major pixel order: with rowStride 10,
            // 114688 × 320 >> 15 = 1120. Adding an x of 40 pixels gives 1160.
            this.depthKey = (int)(dKey * (TileMap.rowStride << 5) >> 15);
            this.depthKey += this.xPos >> 15;
            // ActorGrid re-sorts the unit using the new depthKey and position.
            ActorGrid.relocate(this);
         }
      }
   }

   /**
    * Starts a sidestep toward lx (left) or rx (right) with baseX as the target; nothing changes
    * when neither side is allowed.
    */
   private void chooseLane(boolean lp, boolean rp, Unit lu, Unit ru, int lx, int rx) {
      // With both sides allowed, a coin flip decides when neither side has a blocker, and the side
      // without a blocker wins when only one has one. When both have blockers, lp stays true.
      if (lp && rp) {
         if (lu == null && ru == null) {
            lp = MathUtil.nextInt(100) < 50;
         } else if (lu == null) {
            lp = true;
         } else if (ru == null) {
            lp = false;
         } else if (lu.stats[4] < ru.stats[4]) {
            lp = true;
         }

         rp = !lp;
      }

      if (lp) {
         this.baseX = lx;
         this.heading = Geometry.headingLeft;
         this.turnCount = 1;
      } else if (rp) {
         this.baseX = rx;
         this.heading = Geometry.headingRight;
         this.turnCount = 2;
      }
   }

   /**
    * Checks whether this projectile hits p and applies damage both ways. It returns false when
    * this unit's own applyHit reports it consumed, which ends the caller's scan. fixed says
    * whether this is a fixed type, which may become visible on a hit.
    */
   private boolean tryAttack(boolean fixed, Unit p) {
      boolean r = true;
      boolean inside = false;
      if (p.canMelee() && Geometry.isEnemyOf(this, p)) {
         boolean ok = true;
         // A type 25 unit skips a p whose hit-box top is below its own target's.
         if (this.type == 25) {
            int[] rp = boxOf(1, p, 1);
            int[] rt = boxOf(1, this.targetUnit, 1);
            if (this.type == 29 && rt[0] > rp[0] || this.type == 25 && rt[0] < rp[0]) {
               ok = false;
            }
         }

         if (ok) {
            // A direct overlap of hit boxes is a hit; a fixed type that was hidden appears and
            // restarts its animation.
            if (collidesAt(this, 1, p, 1)) {
               if (fixed && !this.visible) {
                  this.visible = true;
                  this.animTime = 0;
               }

               inside = true;
            } else if (this.moving && overlapsAt(0, this, p, 1)) {
               // A moving unit that overlaps horizontally also hits if the step from prevYPos to
               // yPos carried its hit box across p's edge. Downward, it passed p's bottom edge;
               // otherwise, its bottom crossed p's top.
               if (this.heading == Geometry.headingDown) {
                  int myBase = this.offsetPos(this.prevYPos, 1) + sizeY[1][this.type];
                  int targetBase = p.yAt(1) + sizeY[1][p.type];
                  inside = this.yAt(1) >= targetBase && myBase <= targetBase;
               } else {
                  int myBase = this.yAt(1) + sizeY[1][this.type];
                  int targetBase = p.yAt(1);
                  int prevMyBase = this.offsetPos(this.prevYPos, 1) + sizeY[1][this.type];
                  inside = myBase <= targetBase && prevMyBase >= targetBase;
               }

               if (inside) {
                  // On a swept hit, the unit is pulled back by half of this tick's y step.
                  this.yPos -= this.yPos - this.prevYPos >> 1;
               }
            }
         }

         // p is hit first, then this unit takes p's reaction; the return value says whether this
         // one survives.
         if (inside) {
            p.applyHit(this);
            r = !this.applyHit(p);
         }
      }

      return r;
   }

   /**
    * A visible, armed fixed unit hides once its animation has run out. A mobile target it held is
    * released to idle. Returns whether the type is fixed.
    */
   private boolean updateVisibility() {
      boolean fixed;
      if (fixed = Geometry.isFixedUnit(this.type)) {
         if (this.visible && this.flags[1]) {
            if (this.animFrame > -1) {
               // The unit stays visible while the animation length is still at least animTime.
               this.visible = sprites[this.type].getLength() >= this.animTime;
               if (!this.visible
                  && this.targetUnit != null
                  && this.targetUnit.isActive()
                  && !Geometry.isStationary(this.targetUnit.type)) {
                  this.targetUnit.setState(0);
               }
            } else {
               this.visible = false;
            }
         }
      }

      return fixed;
   }

   /**
    * Gives unit p the chance to fire at this unit. p fires from one randomly chosen slot type that
    * has a box overlapping this unit's hit box, on each of that type's slots that is ready.
    */
   private void tryRetarget(Unit p) {
      // Being targeted keeps a p with actionCode 3 in state 4 through its next update.
      if (p.actionCodes[0] == 3) {
         p.turnedBack = true;
      }

      // p must not be reacting to a hit. A walking p must also have its attack slot 2 at or below
      // layerTopY.
      boolean conditionsMet = p.state != 6;
      if (conditionsMet && (p.mode == 0 || p.mode == 1)) {
         int[] rp = boxOf(1, p, 2);
         conditionsMet = rp[0] >= GameMap.layerTopY;
      }

      if (p.stats[4] > 0 && Geometry.canBlock(p.type, this.type) && conditionsMet) {
         int slotsInRange = 0;

         // A slot type is reachable if any of its consecutive box slots, from firstSlot + 2
         // onward, collides with this unit's hit box.
         for(int i = Geometry.typeTotals[p.type] - 1; i > -1; --i) {
            boolean inSlotRange = false;

            for(int sLen = Geometry.slotTypeCounts[p.type][i] - 1;
               sLen >= 0 && !inSlotRange;
               --sLen
            ) {
               inSlotRange = collidesAt(this, 1, p, sLen + 2 + Geometry.firstSlot[p.type][i]);
            }

            if (inSlotRange) {
               this.reachableSlots[slotsInRange++] = i;
            }
         }

         if (slotsInRange > 0) {
            int slot = MathUtil.nextInt(slotsInRange);
            slot = this.reachableSlots[slot];

            for(int sLen = Geometry.slotTypeCounts[p.type][slot] - 1; sLen >= 0; --sLen) {
               int pMode = sLen + Geometry.firstSlot[p.type][slot];
               int sIdx = Geometry.slotTypes[p.type][pMode];
               boolean ready = true;
               // Slots with ammo and a reload time fire in turn: only the slot whose offset equals
               // ammo modulo the slot count fires. With 3 slots and 5 shots left, offset 2 fires.
               if (Geometry.slotKind(p.type, pMode) == 1 && Geometry.reloadTime(p.type) > 0) {
                  ready = p.ammo[sIdx] % Geometry.slotTypeCounts[p.type][sIdx] == pMode - Geometry.firstSlot[p.type][sIdx];
               }

               // A slot also needs its reload timer run out and its slot flag on.
               if (ready && p.timers[sIdx + 3] <= 0 && p.flags[pMode + 2]) {
                  p.fireProjectile(sLen + Geometry.firstSlot[p.type][slot]);
               }
            }
         }
      }
   }

   /**
    * States 0 to 6 and 14 are alive; 7 and up, apart from 14, are dying or gone.
    */
   public final boolean isActive() {
      return this.state < 7 || this.state == 14;
   }

   public final int xAt(int slot) {
      return this.xPos + offsetX[slot][this.type];
   }

   public final int yAt(int slot) {
      return this.offsetPos(this.yPos, slot);
   }

   /**
    * For stationary types outside the wide range, the hit box is bottom-aligned to the custom
    * height: a 20-pixel slot with stats[8] at 12 pixels starts 8 pixels lower.
    */
   private int offsetPos(int y, int slot) {
      int pos = y + offsetY[slot][this.type];
      if (slot == 1 && this.stats[2] <= 0 && (this.type < Geometry.minWideType || this.type > Geometry.maxWideType)) {
         pos += sizeY[slot][this.type] - this.stats[8];
      }

      return pos;
   }

   /**
    * A unit can be struck only when its type allows it, it is armed, and its body bottom has
    * reached layerTopY.
    */
   private boolean canMelee() {
      return Geometry.canMelee(this.type) && this.flags[1] && this.yAt(0) + sizeY[0][this.type] >= GameMap.layerTopY;
   }

   private boolean isSpecialType() {
      return this.type == 2;
   }

   /**
    * Releases the child type held in stats[5] at the centre of this unit's custom hit box, in
    * pixels, as a mode 5 area unit, then dies. The child inherits the custom size and damage.
    */
   private void spawnChild() {
      int cx = sizeY[1][this.type] - this.stats[8] >> 1;
      int py = this.yPos + cx + offsetY[1][this.type] >> 15;
      // A custom height differing from the child's own slot 1 height shifts the spawn by half the
      // difference: 16 pixels against 12 moves it 2 pixels down (>> 16 is pixels over two).
      if (this.stats[8] != sizeY[1][this.stats[5]]) {
         py += this.stats[8] - sizeY[1][this.stats[5]] >> 16;
      }

      cx = sizeX[1][this.type] - this.stats[7] >> 1;
      cx += offsetX[1][this.type];
      int px = this.xPos + cx >> 15;
      if (this.stats[7] != sizeX[1][this.stats[5]]) {
         px += this.stats[7] - sizeX[1][this.stats[5]] >> 16;
      }

      Unit u = spawn(this.stats[5], 5, px, py);
      if (u != null) {
         u.stats[7] = this.stats[7];
         u.stats[8] = this.stats[8];
         u.stats[4] = this.stats[4];
      }
      // A type 2 at level 2 or 3 also drops a type 33 box 24 pixels higher, with width and height
      // swapped.
      if (this.type == 2 && this.level >= 2 && this.level < 4) {
         u = spawn(33, 5, px, py - 24);
         if (u != null) {
            u.stats[7] = this.stats[8];
            u.stats[8] = this.stats[7];
            u.stats[4] = this.stats[4];
         }
      }

      // Dying here relies on setState's guard, so a unit already dead is not killed twice.
      this.setState(7);
   }

   /**
    * Fires attack slot attackCode (0-based among the attack vectors) and returns the spawned
    * child, the reused fixed child, or null. Units with actionCode 3 first pass through wind-up
    * state 5, whose end in update calls back in with slot 0.
    */
   private Unit fireProjectile(int attackCode) {
      // At a score of 9999 a type 7 unit does nothing.
      if (this.type == 7 && BoardScreen.score == 9999) {
         return null;
      } else {
         int slotIndex = Geometry.slotTypes[this.type][attackCode];
         // Outside state 5, a unit with actionCode 3 winds up first. For an ammo slot this happens
         // only when its ammo is full, so follow-up shots skip the wind-up.
         boolean invalid = this.actionCodes[0] == 3 && this.state != 5;
         if (invalid && Geometry.slotKind(this.type, attackCode) == 1) {
            invalid = this.ammo[slotIndex] == Geometry.ammoOf(this.type, slotIndex);
         }

         if (invalid) {
            this.setState(5);
            return null;
         } else {
            this.setState(3);
            // Each slot type uses its own attack animation, counted on from the state 3 entry.
            this.animFrame += slotIndex;
            int actionCode = this.stats[5 + slotIndex * 5];
            // A fixed child is not spawned again; the one already held is shown and returned.
            boolean fixed = Geometry.isFixedUnit(actionCode);
            if (fixed && this.targetUnit != null) {
               this.targetUnit.visible = true;
               return this.targetUnit;
            } else {
               int timerIndex = 3 + slotIndex;
               // An ammo slot uses the short reload between shots, then refills and waits the full
               // cooldown from stats once its last shot is spent.
               if (Geometry.slotKind(this.type, attackCode) == 1) {
                  this.ammo[slotIndex]--;
                  if (this.ammo[slotIndex] > 0) {
                     this.timers[timerIndex] = Geometry.reloadTime(this.type);
                  } else {
                     this.ammo[slotIndex] = Geometry.ammoOf(this.type, slotIndex);
                     this.timers[timerIndex] = this.stats[timerIndex];
                  }
               } else {
                  this.timers[timerIndex] = this.stats[timerIndex];
               }

               // Type 7 spawns nothing. It shows a label at its screen position (its centre) and
               // adds stats[4] to the score.
               if (this.type == 7) {
                  int sx = Viewport.scrollX << 15;
                  int sy = Viewport.scrollY << 15;
                  int px = GameMap.originX + (this.xPos + (sizeX[0][this.type] >> 1) - sx >> 15);
                  int py = 0 + (this.yPos - sy >> 15);
                  BoardScreen.addMessage(px, py, Geometry.getLabelText());
                  BoardScreen.addScore(this.stats[4]);
                  BoardScreen.spinning = true;
                  return null;
               } else {
                  // The attack vector's box slot is the slot index + 2. The child is placed so
                  // that its body offset lines up with the vector's offset.
                  attackCode += 2;
                  int px = this.xPos + offsetX[attackCode][this.type] - offsetX[0][actionCode];
                  int py = this.yPos + offsetY[attackCode][this.type] - offsetY[0][actionCode];
                  // Most non-fixed children start one child body height above the vector; types 24
                  // and 28 do not.
                  if (!fixed && actionCode != 24 && actionCode != 28) {
                     py -= sizeY[0][this.stats[5]];
                  }

                  // A placed shooter launches from the bottom of its vector instead.
                  if (this.mode == 2) {
                     py += sizeY[attackCode][this.type];
                  }

                  if (this.type == 0 || this.type == 31) {
                     py = this.yPos;
                  }

                  // Types 15 and 12 fire mode 6 children, placed units fire mode 4, and all others
                  // mode 3.
                  int newMode = 3;
                  if (this.type == 15 || this.type == 12) {
                     newMode = 6;
                  } else if (this.mode == 2) {
                     newMode = 4;
                  }

                  int base = slotIndex * 5;
                  Unit u = spawn(this.stats[base + 5], newMode, px >> 15, py >> 15);
                  if (u == null) {
                     return null;
                  }
                  u.stats[4] = this.stats[base + 4];
                  // Type 20 children have no animation, and their height comes from the slot's
                  // stats.
                  if (u.type == 20) {
                     u.animFrame = -1;
                     u.stats[8] = this.stats[base + 6];
                  } else if (this.type == 1 || this.type == 4) {
                     // Children of types 1 and 4 take the vector's width and the slot's height.
                     // Child type 37 also writes that height into the shared slot 1 table, which
                     // affects every type 37 unit.
                     u.animFrame = 0;
                     u.stats[8] = this.stats[base + 6];
                     u.stats[7] = sizeX[attackCode][this.type];
                     if (actionCode == 37) {
                        sizeY[1][u.type] = u.stats[8];
                     }
                  }

                  // The child links back to its shooter; type 4 also keeps the child in
                  // targetUnit.
                  u.targetUnit = this;
                  if (this.type == 4) {
                     this.targetUnit = u;
                  }

                  return u;
               }
            }
         }
      }
   }

   /**
    * Applies attacker p's effect to this unit and returns true when this unit is killed or
    * consumed. Walking and placed units take damage. Projectile modes react by latching on or
    * dying. Mode 5 returns false.
    */
   private boolean applyHit(Unit p) {
      boolean r = false;
      switch(this.mode) {
         case 0:
         case 1:
         case 2: {
            int damage = 0;
            // A shooter deals damage only when its own cooldown has run out and its animation has
            // run for at least 300 ms. It also puts this unit into a 500 ms hit reaction.
            if (Geometry.isShooter(p.type)) {
               if (p.timers[1] <= 0) {
                  this.timers[1] = 500;
                  damage = p.animTime >= 300 ? p.stats[4] + p.stats[4] * Geometry.damageBonus(p.type, this.type) / 100 : 0;
                  this.setState(6);
               }
            } else {
               // Damage is stats[4] plus a percentage bonus: 20 with a 50% bonus deals 30.
               damage = p.stats[4] + p.stats[4] * Geometry.damageBonus(p.type, this.type) / 100;
            }

            // Damage never exceeds remaining health, so health stops at exactly 0.
            if (damage > this.timers[0]) {
               damage = this.timers[0];
            }

            this.timers[0] -= damage;
            if (this.timers[0] <= 0) {
               this.setState(8);
               r = true;
            } else if (p.targetUnit != null && p.targetUnit.type == 0) {
               // An attacker whose back-link is a type 0 unit also makes a surviving victim
               // flinch.
               this.setState(6);
            }
            break;
         }
         case 3:
         case 4:
         case 6:
            if (!Geometry.isRetreater(this.type)) {
               // A shooter projectile latches onto p at the middle of p's hit box and stops
               // moving. After 300 ms it counts hits in stats[3], which update compares with its
               // tick counter; when its cooldown has run out the counters reset and its slots are
               // disabled.
               if (Geometry.isShooter(this.type)) {
                  r = true;
                  this.yPos = p.yAt(1) + (p.stats[8] >> 1);
                  this.prevYPos = this.yPos;
                  this.moving = false;
                  this.visible = true;
                  if (this.animTime >= 300) {
                     if (this.timers[1] <= 0) {
                        this.timers[1] = 500;
                        this.timers[3] = 0;
                        this.stats[3] = 0;
                        this.flags[2] = false;
                     }

                     this.stats[3]++;
                  }
               } else if (!Geometry.isFixedUnit(this.type) && this.type != 37) {
                  // Other projectiles die on impact, apart from fixed types and type 37.
                  this.setState(7);
                  r = true;
               }
            }
            break;
         default:
            break;
      }

      return r;
   }

   /**
    * Draws the unit at its screen position: fixed-point x and y - altitude, minus the viewport
    * scroll. Shooters draw a stretched body, type 0 picks a damage frame, and drop states draw an
    * extra animation at ground level.
    */
   public final void draw(Graphics g) {
      // Type 38 paints map layer 0 before its sprite, so the layer shows under it.
      if (this.type == 38) {
         GameMap.paintLayer(g, 0, false);
      }

      int drawY = this.yPos - this.altitude;
      if (this.visible && this.animFrame > -1) {
         int sy = Viewport.scrollY << 15;
         int cx = GameMap.originX;
         int cy = 0;
         if (Geometry.isShooter(this.type)) {
            if (this.isActive()) {
               int bx = cx + (this.xPos + offsetX[0][this.type] >> 15);
               // Shooters are drawn from baseX down to yPos: animation 1 stretched over ay pixels,
               // with its x moved right by half the hit width plus 1 pixel. While stopped,
               // animation 0 is drawn at the far end.
               int by = 0 + (this.baseX + offsetY[0][this.type] - sy >> 15);
               int ay = this.baseX - this.yPos >> 15;
               sprites[this.type].setAnimation(1, -1, false);
               sprites[this.type].setAnimTime(this.animTime);
               bx += (this.stats[7] >> 16) + 1;
               Renderer.drawSprite(g, sprites[this.type], bx, by, sprites[this.type].width(), ay, sprites[this.type].height(), true, false);
               if (!this.moving) {
                  by -= ay;
                  sprites[this.type].setAnimation(0, -1, false);
                  sprites[this.type].setAnimTime(this.animTime);
                  sprites[this.type].draw(g, bx, by);
               }
            }
         } else if (this.type == 0) {
            // Type 0 shows frame 1 once health is at or below the last tested threshold percent of
            // maximum: at 50% of 200, from 100 down.
            cx += this.xPos >> 15;
            cy = 0 + (drawY - sy >> 15);
            if (this.state != 7 && this.state != 8) {
               sprites[this.type].setAnimation(this.animFrame, 0, false);
               sprites[this.type].setFrame(0);
               if (this.timers[0] <= this.stats[0] * Geometry.healthThresholds[thresholdCount - 1] / 100) {
                  sprites[this.type].setFrame(1);
               }

               sprites[this.type].draw(g, cx, cy);
            } else {
               sprites[this.type].setAnimation(this.animFrame, -1, false);
               sprites[this.type].setAnimTime(this.animTime);
               sprites[this.type].draw(g, cx, cy);
            }
         } else {
            cx += this.xPos >> 15;
            cy = 0 + (drawY - sy >> 15);
            // Types 21, 22, 27 and 31 add parts of their box geometry by hand, because their table
            // offsets alone do not place the sprite.
            if (this.type == 21 || this.type == 22) {
               cx += offsetX[1][this.type] >> 15;
            }

            if (this.type == 22 || this.type == 27) {
               cx += sizeX[1][this.type] >> 16;
            }

            // Type 31 is drawn with the height of its hit box (stats[8]).
            if (this.type == 31) {
               cx += offsetX[0][this.type] >> 15;
               int ay = this.stats[8] >> 15;
               sprites[this.type].setAnimation(this.animFrame, -1, false);
               sprites[this.type].setAnimTime(this.animTime);
               Renderer.drawSprite(g, sprites[this.type], cx, cy, sprites[this.type].width(), ay, sizeY[0][this.type] >> 15, false, this.type == 37);
            } else {
               // Types 11 and 15 in the attack state draw animation 1 under the main one, or
               // animation 0 on the tick they resumed from a stop.
               if ((this.type == 11 || this.type == 15) && this.state == 3) {
                  byte currentAnim = 1;
                  if (this.retreating) {
                     currentAnim = 0;
                  }

                  sprites[this.type].setAnimation(currentAnim, -1, false);
                  sprites[this.type].setTick(this.animTick);
                  sprites[this.type].setAnimTime(this.animTime);
                  sprites[this.type].draw(g, cx, cy);
               } else if (this.state >= 10 && this.state <= 13) {
                  // During drop states, animation 10 is drawn at ground level (cy + altitude)
                  // while the main sprite is drawn raised.
                  sprites[this.type].setAnimation(10, -1, false);
                  sprites[this.type].setTick(this.animTick);
                  sprites[this.type].setAnimTime(this.animTime);
                  sprites[this.type].draw(g, cx, cy + (this.altitude >> 15));
               }

               if (this.type != 0) {
                  sprites[this.type].setAnimation(this.animFrame, -1, false);
                  sprites[this.type].setTick(this.animTick);
                  sprites[this.type].setAnimTime(this.animTime);
               }

               if (this.type == 21) {
                  cx += sizeX[0][this.type] >> 16;
               }

               sprites[this.type].draw(g, cx, cy);
               // Type 11 draws animation index + 2 over animations 0 and 1 as a second layer.
               if (this.type == 11 && this.animFrame < 2) {
                  sprites[this.type].setAnimation(this.animFrame + 2, -1, false);
                  sprites[this.type].setTick(this.animTick);
                  sprites[this.type].setAnimTime(this.animTime);
                  sprites[this.type].draw(g, cx, cy);
               }
            }
         }

         // While active with a countdown running, the bar is drawn above the health-bar box,
         // centred on it horizontally.
         if (this.isActive() && this.countdown >= 0) {
            barSprite.setAnimation(0, -1, false);
            barSprite.setAnimTime(1500 - this.countdown);
            barSprite.draw(g, cx + boxX[this.type] + (boxWidth[this.type] >> 1), cy + boxY[this.type] - barSprite.height());
         }
      }
   }

   /**
    * Draws a white box with a red fill proportional to health, for live walking units only.
    */
   public final void drawHealthBar(Graphics g) {
      if ((this.mode == 0 || this.mode == 1) && this.isActive()) {
         int drawY = this.yPos - this.altitude;
         int sx = Viewport.scrollX << 15;
         int sy = Viewport.scrollY << 15;
         int rw = GameMap.originX + (this.xPos - sx >> 15);
         int ry = 0 + (drawY - sy >> 15);
         g.setColor(16777215);
         g.fillRect(rw + boxX[this.type], ry + boxY[this.type], boxWidth[this.type], boxHeight[this.type]);
         g.setColor(16711680);
         // The fill width is health × (box width - 2) / max health inside a 1-pixel border: 30 of
         // 60 health in a 22-pixel box fills 10 pixels.
         int rw2 = this.timers[0] * (boxWidth[this.type] - 2) / this.stats[0];
         int rh2 = boxHeight[this.type] - 2;
         int rx2 = rw + 1 + boxX[this.type];
         int ry2 = ry + 1 + boxY[this.type];
         // A box 2 pixels high or less has no room for a border, so the fill takes the whole box.
         if (rh2 <= 0) {
            rh2 = boxHeight[this.type];
            rw2 = this.timers[0] * boxWidth[this.type] / this.stats[0];
            rx2 = rw + boxX[this.type];
            ry2 = ry + boxY[this.type];
         }

         g.fillRect(rx2, ry2, rw2, rh2);
      }
   }

   /**
    * Draws the slot type 0 reload time as whole seconds rounded up, below the hit box, only when
    * it is 1 to 3. 2500 ms shows 3, while 3000 ms would be 4 and is hidden.
    */
   public final void drawCountdown(Graphics g) {
      int seconds;
      if (this.isActive() && this.visible && this.animFrame > -1 && (seconds = this.timers[3] / 1000 + 1) > 0 && seconds < 4) {
         int drawY = this.yPos - this.altitude;
         int sx = Viewport.scrollX << 15;
         int sy = Viewport.scrollY << 15;
         int rw = GameMap.originX + (this.xPos - sx >> 15);
         int ry = 0 + (drawY - sy >> 15);
         rw += offsetX[1][this.type] >> 15;
         ry += offsetY[1][this.type] + sizeY[1][this.type] >> 15;
         Hud.drawNumber(g, Hud.digits, seconds, 1, rw, ry, false);
      }
   }

   /**
    * Returns how many health thresholds the unit's health has reached, minus 1, and 0 when
    * inactive. With thresholds 75 and 40 and maximum health 100: health 80 gives -1, 50 gives 0,
    * and 30 gives 1.
    */
   public final int getHpLevel() {
      int n = 0;
      if (this.isActive()) {
         for(n = 0; n < thresholdCount && this.timers[0] <= this.stats[0] * Geometry.healthThresholds[n] / 100; ++n) {
         }

         --n;
      }

      return n;
   }
}

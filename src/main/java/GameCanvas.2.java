/*
 * Turns track data into a flat list of drawing commands, formats the texts shown on screen, keeps
 * a record table and tracks key input as bit flags. buildRoad walks the track outward from the
 * current block and writes road-row and sprite commands downward through midlet.commandBuffer,
 * while paintAll draws activeBuffer after paintFrame. Key events set and clear bits in the shared
 * static bonus word, and a group of three released keys can set extra bits. expandPlaceholders
 * hands each %number to resolveText, which reads saveData and the charBuf record table and formats
 * times with formatTime. insertRecord writes into that same table, so both rely on its layout of
 * eight values per entry.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * GameCanvas Class
 *
 * Description: builds the road drawing commands, resolves the texts,
 *              handles the keys and paints the screen.
 */

public class GameCanvas extends Canvas
{

// === VARIABLES ===

//screen width, height
public int screenWidth;
/**
 * Bottom reference for the road: buildRoad starts its first row at height - 1 when viewMode is 0.
 */
public int height;

//set once any key has been pressed
public boolean done = false;
/**
 * Shown after "t:" in the debug overlay.
 */
public long endMillis;

//text offsets
public static int[] levelOffsets;
/**
 * Offsets into midlet.textData of length-prefixed texts, indexed by the icon value at position 6
 * of a record entry.
 */
public static int[] lasticonOffsets;

//road data
public static int[] stripColors;
/**
 * Groups of four ints: block number, sprite number into spriteSizes, sideways offset scaled by the
 * row, and a value buildRoad skips; the list is read in order and wraps to its start.
 */
public static int[] sceneryList;

//game state
public static int[] saveData;
//record table, three entries of eight values per track
public static int[] charBuf;
/**
 * One replay per track below 12; insertRecord stores currentReplay itself here, so both names
 * share one array.
 */
public static short[][] bestReplays;
public static short[] currentReplay;
/**
 * Written into element 0 of currentReplay when a record is inserted.
 */
public int replayLength;

public static Font font;

/**
 * When 1, the -6 soft key sets the fire bit 0x40 instead of 0x20.
 */
public static int difficulty;
public static int bottomOffset;

//drawing command buffer
public int commandStart;
/**
 * Highest index buildRoad writes to; commands fill downward from here toward commandStart.
 */
public int commandPos;
/**
 * Index of a command whose fields 1, 2, 4 and 7 buildRoad patches on the player's row; fields 10
 * and 11 are read as the sprite's width and height.
 */
public int playerCommand;
/**
 * Screen y of the current road row, moving up from the bottom as rows are added.
 */
public int drawY;
/**
 * Position in sceneryList at which buildRoad starts matching entries.
 */
public int sceneryIndex;
public int cameraX;
/**
 * Four ints per sprite: width, height, and a third value copied into the command that must be
 * above zero for a roadside sprite to be drawn.
 */
public int[] spriteSizes;

//input bits
public static int bonus;
public int playerOffset;
public int playerRow;
public static int saveStateIndex;
/**
 * Command buffer drawn by paintAll.
 */
public static int[] activeBuffer;
public int lastFrame;
public int flags;
public int roadColor;

//debug
public boolean debugOverlay;
/**
 * While buildRoad runs this holds its start time; afterwards, the build time in milliseconds,
 * shown after "c:" in the overlay.
 */
public long deadline;

//perspective tables
public static int[] curveTable;
public static int[] perspectiveTable;
public static int[] rowScales;
public static int[] curveScales;
public static int[] rowSteps;
public static int[] rowDepths;
public static int[] projectionTable;
public static String[] textLabels;
public static int[] defaultValues;
public static int[] limitValues;
public static char[] charTable;
public static int[] letterOffsets;
public static short[] spriteData;
public static int viewMode;
public static String statusText;

//key buffer - for detecting 3 key combos
public int keyIndex; //key buffer index
/**
 * The keys released since the last star key or completed group, up to three, compared as a
 * sequence once full.
 */
public int[] colorRgb;

/**
 * Set while paintAll runs, so a paint arriving meanwhile is skipped instead of nesting.
 */
public boolean dirty;
public static int[] nameOffsets;
public static Random random;
/**
 * Set by insertRecord only when a track below 12 gets a new first place; never cleared here.
 */
public static boolean newRecord;
/**
 * Set when a time makes the top three of any track; never cleared here.
 */
public static boolean enteredTable;

// === FUNCTIONS ===

public final int insertRecord(int track, int time)
{
	// Finds the first of the track's three places whose stored time (value 7 of the entry) is
	// greater than time, moves it and the places below down, writes the new entry there and
	// returns the place 0 to 2, or -1 if no stored time is greater than time. Equal times rank
	// below the stored one. Example: stored 900, 1000, 1100 with time 950 returns 1 and leaves
	// 900, 950, 1000.
	int newTime = time;
	//three entries of eight values per track
	int offset = track * 8 * 3;
	// Slot saveData[61] picks the name and icon: slot 0 reads saveData[46..51] and saveData[3],
	// slot 1 reads saveData[52..57] and saveData[4].
	int nameOffset = 46 + 6 * saveData[61];
	int iconOffset = 3 + saveData[61];

	// When saveData[5] is 0 the name comes from saveData[36..41] and the icon from saveData[67]
	// instead.
	if(saveData[5] == 0)
	{
		nameOffset = 36;
		iconOffset = 67;
	}

	for(int place = 0; place < 3; place++)
	{
		if(newTime < charBuf[offset + 7])
		{
			int result = place;
			enteredTable = true;

			// A first place on track 12 sets bit 0x80 in saveData[58].
			if(track == 12 && place == 0)
			{
				saveData[58] |= 0x80;
			}

			//move the slower entries down one place
			for(int entry = offset + ((3 - place) * 8 - 8); entry > offset; entry -= 8)
			{
				// Copies the entry above over this one, working from the last slot upward so
				// nothing is overwritten before it is copied; offset has moved 8 per place, so the
				// start is always the third slot. Example: place 0 copies slot 1 to 2, then 0 to
				// 1; place 2 copies nothing and the last entry is replaced.
				for(int k = 0; k < 8; k++)
				{
					charBuf[entry + k] = charBuf[entry - (8 - k)];
				}
			}

			// Each letter is the first char of a length-prefixed text at letterOffsets[17 + letter
			// index]; readString turns an empty text into a space, so charAt(0) always has a char.
			charBuf[offset + 0] = readString(letterOffsets[17 + saveData[nameOffset + 0]]).charAt(0);
			charBuf[offset + 1] = readString(letterOffsets[17 + saveData[nameOffset + 1]]).charAt(0);
			charBuf[offset + 2] = readString(letterOffsets[17 + saveData[nameOffset + 2]]).charAt(0);
			charBuf[offset + 3] = readString(letterOffsets[17 + saveData[nameOffset + 3]]).charAt(0);
			charBuf[offset + 4] = readString(letterOffsets[17 + saveData[nameOffset + 4]]).charAt(0);
			charBuf[offset + 5] = readString(letterOffsets[17 + saveData[nameOffset + 5]]).charAt(0);
			charBuf[offset + 6] = saveData[iconOffset];
			charBuf[offset + 7] = newTime;

			if(track < 12)
			{
				// Tracks 12 and above keep no replay.
				currentReplay[0] = (short) replayLength;

				if(place == 0)
				{
					newRecord = true;
					// Stores the array itself, not a copy, so bestReplays[track] and currentReplay
					// are the same object afterwards.
					bestReplays[track] = currentReplay;
				}
			}

			return result;
		}

		offset += 8;
	}

	return -1;
}

public final void buildRoad(int track, byte[] curves, int curveIndex, int curveStep, byte[] segments, int segmentIndex, int segmentStep, int rowInBlock, int block)
{
	// Walks the track one position at a time from block * 64 + rowInBlock, adding curve steps, and
	// emits a road row each time position reaches nextRow; every 64 positions it adds scenery and
	// roadside sprites and advances the curve and segment records. commandPos and sceneryIndex are
	// only read, so every call starts from the same stored state.
	int centerX = 0;

	if(midlet.enableDebug)
	{
		deadline = System.currentTimeMillis();
	}

	//local copies of the command buffer state
	int pos = commandPos;
	int scenery = sceneryIndex;
	int[] buffer = midlet.commandBuffer;
	int[] curveTable = GameCanvas.curveTable;

	// position counts track steps, 64 per block; nextRow is the step at which the next screen row
	// is due, kept in 8.8 fixed point so rowSteps can add fractions.
	int position = (block << 6) + rowInBlock;
	int nextRow = position << 8;
	int slope = 0;
	int spare = 0;
	int curve = 0;
	// scale starts at 256 and curveScale at 65536 for the nearest row; both are replaced from the
	// row tables as depth grows, and the loop stops once scale is 16 or less.
	int scale = 256;
	int curveScale = 65536;
	int depth = 0;

	if(viewMode == 0)
	{
		drawY = height - 1;
	}
	else
	{
		drawY = 200 + GameCanvas.bottomOffset;
	}

	int slopeRemainder = 0;
	// Curve records are three bytes: length in blocks, slope change per step, next record index.
	// Segment records are nine bytes: strip colour set at 0, length at 1, a 16-bit curve speed at
	// 3 and 4 with a signed high byte, left and right sprite at 5 and 6, next record at 8.
	byte slopeDelta = curves[curveIndex + 1];
	byte segmentLength = segments[segmentIndex + 1];
	byte curveLength = curves[curveIndex + 0];
	int curveSpeed = unsignedByte(segments[segmentIndex + 3]) | segments[segmentIndex + 3 + 1] << 8;
	int curveAccumulator = 0;
	int shift = 0;

	do
	{
		// The integer part of curveAccumulator picks the curveTable entry; a negative index reads
		// the table mirrored and subtracts, so bends both ways share one table.
		int curveStepIndex = curveAccumulator >> 8;

		// Stops before curveTable would be indexed past 255 in either direction.
		if(curveStepIndex >= 256 || curveStepIndex <= -256)
		{
			break;
		}

		if(curveStepIndex >= 0)
		{
			curve += curveTable[curveStepIndex];
		}
		else
		{
			curve -= curveTable[-curveStepIndex];
		}

		//reached the next screen row
		if(position >= nextRow >> 8)
		{
			int rowHeight;

			// slope gains slopeDelta each step, and the part below 1024 is carried in
			// slopeRemainder so no height is lost between rows. Example: remainder 300 and slope
			// 2000 make 2300, giving 2 with 252 carried and a 3-pixel row. The first row is 1
			// pixel; a negative total gives height 0.
			if(depth > 0)
			{
				int total = slopeRemainder + slope;
				rowHeight = total >> 10;
				slopeRemainder = total - (rowHeight << 10);
			}
			else
			{
				rowHeight = 0;
			}

			if(rowHeight < 0)
			{
				rowHeight = 0;
			}
			else
			{
				rowHeight++;
			}

			drawY -= rowHeight;

			// At most 55 road rows are emitted, with depth 1 to 55.
			if(++depth >= 56)
			{
				break;
			}

			// screenWidth << 7 is the screen centre in 8.8 fixed point (176 wide gives 22528,
			// which is 88 << 8), shifted by the camera and the bend, both scaled down with depth.
			int roadX = (screenWidth << 7) + (cameraX * scale >> 8) + (curve * curveScale >> 8) + shift;

			//road row command
			buffer[pos--] = roadColor;
			// Sixteen strip colours per colour set, stepping every two positions, so the bands
			// move with the track rather than the screen.
			buffer[pos--] = stripColors[(segments[segmentIndex + 0] << 4) + (position >> 1 & 0xf)];
			buffer[pos--] = rowHeight;
			buffer[pos--] = 0;
			buffer[pos--] = 0;
			buffer[pos--] = 1;
			buffer[pos--] = depth;
			buffer[pos--] = drawY;
			buffer[pos--] = roadX;
			buffer[pos--] = 655648;

			centerX = roadX >> 8;
			// The tables are indexed by the new depth, so the next row is further along and
			// narrower.
			nextRow += rowSteps[depth];
			scale = rowScales[depth];
			curveScale = curveScales[depth];
		}

		//place the player sprite on its row
		if(spriteData != null && playerRow == position)
		{
			// When the walk reaches the player's position, the player command is placed on this
			// row: depth from rowDepths, bottom edge on drawY, and x centred on the road, shifted
			// by playerOffset scaled by the row.
			buffer[playerCommand + 7] = rowDepths[depth];
			buffer[playerCommand + 4] = 1;
			buffer[playerCommand + 2] = drawY - buffer[playerCommand + 11];
			buffer[playerCommand + 1] = centerX - (buffer[playerCommand + 10] >> 1) - (playerOffset * scale >> 12);
		}

		curveAccumulator += curveSpeed;
		slope += slopeDelta;
		position++;

		//every 64 positions: scenery, roadside sprites and the next curve and segment
		if((position & 0x3f) == 0)
		{
			// Emits each scenery entry, in list order, whose block equals the block just entered;
			// matching stops at the first entry whose block differs.
			while(sceneryList[scenery] == position >> 6)
			{
				scenery++;
				int sprite = sceneryList[scenery++] << 2;

				// Fourteen ints per sprite command, written downward like the road rows.
				buffer[pos--] = spriteSizes[sprite + 2];
				buffer[pos--] = 8;
				buffer[pos--] = spriteSizes[sprite + 1];
				buffer[pos--] = spriteSizes[sprite + 0];
				buffer[pos--] = 0;
				buffer[pos--] = 0;
				buffer[pos--] = rowDepths[depth];
				buffer[pos--] = 0;
				buffer[pos--] = 0;
				buffer[pos--] = 1;
				buffer[pos--] = 0;
				buffer[pos--] = drawY - spriteSizes[sprite + 1];
				// The entry's third value is the sideways offset, scaled so it narrows with
				// distance.
				buffer[pos--] = centerX - (spriteSizes[sprite + 0] >> 1) - (sceneryList[scenery++] * scale >> 8);
				buffer[pos--] = 917761;

				// Skips the entry's fourth value.
				scenery++;

				// The end of the list wraps to its start and ends the scenery for this block.
				if(scenery >= sceneryList.length)
				{
					scenery = 0;
					break;
				}
			}

			//left roadside sprite
			byte leftSprite = segments[segmentIndex + 5];

			// Sprite numbers are one-based; 0 or a negative byte means none.
			if(leftSprite > 0)
			{
				int sprite = (leftSprite - 1) << 2;

				if(spriteSizes[sprite + 2] > 0)
				{
					buffer[pos--] = spriteSizes[sprite + 2];
					buffer[pos--] = 8;
					buffer[pos--] = spriteSizes[sprite + 1];
					buffer[pos--] = spriteSizes[sprite + 0];
					buffer[pos--] = 0;
					buffer[pos--] = 0;
					buffer[pos--] = rowDepths[depth];
					buffer[pos--] = 0;
					buffer[pos--] = 0;
					buffer[pos--] = 1;
					buffer[pos--] = 0;
					buffer[pos--] = drawY - spriteSizes[sprite + 1];
					// Roadside sprites sit 172 units left of the road centre, scaled by the row;
					// the right side mirrors this.
					buffer[pos--] = centerX - (spriteSizes[sprite + 0] >> 1) - (172 * scale >> 8);
					buffer[pos--] = 917761;
				}
			}

			//right roadside sprite
			byte rightSprite = segments[segmentIndex + 6];

			if(rightSprite > 0)
			{
				int sprite = (rightSprite - 1) << 2;

				if(spriteSizes[sprite + 2] > 0)
				{
					buffer[pos--] = spriteSizes[sprite + 2];
					buffer[pos--] = 8;
					buffer[pos--] = spriteSizes[sprite + 1];
					buffer[pos--] = spriteSizes[sprite + 0];
					buffer[pos--] = 0;
					buffer[pos--] = 0;
					buffer[pos--] = rowDepths[depth];
					buffer[pos--] = 0;
					buffer[pos--] = 0;
					buffer[pos--] = 1;
					buffer[pos--] = 0;
					buffer[pos--] = drawY - spriteSizes[sprite + 1];
					buffer[pos--] = centerX - (spriteSizes[sprite + 0] >> 1) + (172 * scale >> 8);
					buffer[pos--] = 917761;
				}
			}

			byte rightCopy = segments[segmentIndex + 6];

			// After curveLength blocks the next curve record is loaded at its index times three.
			if(++curveStep >= curveLength)
			{
				curveIndex = curves[curveIndex + 2] * 3;
				curveStep = 0;
				curveLength = curves[curveIndex + 0];
				slopeDelta = curves[curveIndex + 1];
			}

			if(++segmentStep >= segmentLength)
			{
				// The next segment record is at its index times nine; its length and curve speed
				// apply from the next block.
				segmentIndex = segments[segmentIndex + 8] * 9;
				segmentStep = 0;
				segmentLength = segments[segmentIndex + 1];
				curveSpeed = unsignedByte(segments[segmentIndex + 3]) | segments[segmentIndex + 3 + 1] << 8;
			}
		}
	}
	while(scale > 16);

	// While pos is still above commandStart, a command is written there whose field 7 is the count
	// of slots from commandStart to pos inclusive, the part this walk left unfilled.
	if(pos > commandStart)
	{
		buffer[commandStart] = 327936;
		buffer[commandStart + 5] = 0;
		buffer[commandStart + 7] = pos - commandStart + 1;
	}

	if(midlet.enableDebug)
	{
		deadline = System.currentTimeMillis() - deadline;
	}
}

public void keyReleased(int keyCode)
{
  	// Star restarts the sequence; any other key is stored in colorRgb, and after the third,
  	// keyIndex wraps to 0 and the group is compared. Example: releasing 9, 4, 6 after star sets
  	// bonus bit 0x80; 3, 9, 7 sets bit 0x10 of saveData[58]; 2, 5, 5 sets bits 2, 4 and 8 there.
  	if(keyCode == Canvas.KEY_STAR)
	{
		keyIndex = 0;
	}
	else
  	if(keyIndex >= 0)
	{
    	colorRgb[keyIndex] = keyCode;
 		keyIndex++;

		if(keyIndex >= 3)
		{
			keyIndex = 0;
		}

		// Checked only when a group of three completes, so a sequence counts only right after star
		// or after a previous group of three.
		if(keyIndex == 0)
		{
		    if(colorRgb[0] == Canvas.KEY_NUM9 && colorRgb[1] == Canvas.KEY_NUM4 && colorRgb[2] == Canvas.KEY_NUM6)
	      	{
				bonus |= 0x80;
			}
	    	else if(colorRgb[0] == Canvas.KEY_NUM3 && colorRgb[1] == Canvas.KEY_NUM9 && colorRgb[2] == Canvas.KEY_NUM7)
	    	{
				saveData[58] |= 0x10;
			}
			else if(colorRgb[0] == Canvas.KEY_NUM2 && colorRgb[1] == Canvas.KEY_NUM5 && colorRgb[2] == Canvas.KEY_NUM5)
			{
				saveData[58] |= 2 | 4 | 8;
			}
		}
	}

  	// Releasing a key clears the bit keyPressed set for it; the -6 soft key clears only 0x40,
  	// never 0x20.
  	switch(keyCode)
	{
  		case Canvas.KEY_NUM2:
			bonus &= ~4;
			break;

  		case Canvas.KEY_NUM4:
			bonus &= ~1;
			break;

  		case Canvas.KEY_NUM6:
			bonus &= ~2;
			break;

  		case Canvas.KEY_NUM8:
			bonus &= ~8;
			break;

  		case Canvas.KEY_NUM5:
			bonus &= ~0x40;
			break;

  		case -6:
			bonus &= ~0x40;
			break;

  		// Pressing star turns the overlay on when it was off and releasing it turns it off, so the
  		// overlay shows only while star is held.
  		case KEY_STAR:
			debugOverlay = false;
			break;

  		default:
  			//if dealing with joypad
  			switch(getGameAction(keyCode))
			{  				
			// Other codes are mapped through the device's game actions and clear the same bits.
			case Canvas.UP:
				bonus &= ~4;
				break;

			case Canvas.LEFT:
				bonus &= ~1;
				break;

			case Canvas.RIGHT:
				bonus &= ~2;
				break;

			case Canvas.DOWN:
				bonus &= ~8;
				break;

			case Canvas.FIRE:
			case Canvas.GAME_A:
				bonus &= ~0x40;
				break;
  			}
	}
}

public void keyPressed(int keyCode)
{
	//keys are pressed!!!
	done = true;
    
    // Each direction sets its bit and clears the opposite one, so a press never leaves left with
    // right, or up with down. Example: holding 4 and then pressing 6 leaves bit 2 set and bit 1
    // clear.
    switch(keyCode)
    {
        case 42:
            {
                //debug status information overlay
                if(midlet.enableDebug)
                {
                    debugOverlay = !debugOverlay;
                }
                break;
            }
        case 49:
			// Key 1 writes fixed values into saveData when enableMagicS is on.
			if(midlet.enableMagicS)
			{
				saveData[8] = 0x01;
				saveData[7] = 0x03;
				saveData[9] = 0x02;
				saveData[30] = 0x00;
			}
            break;
		case -6:
			// The -6 soft key sets fire when difficulty is 1 and bit 0x20 otherwise.
			if(difficulty == 1)
				bonus |= 0x40;
			else
				bonus |= 0x20;

			break;
        case 53:
            bonus |= 0x40;
            break;
        case 50:
            bonus &= ~8;
            bonus |= 4;
            break;
        case 52:
            bonus &= ~2;
            bonus |= 1;
            break;
        case 54:
            bonus &= ~1;
            bonus |= 2;
            break;
        case 56:
            bonus &= ~4;
            bonus |= 8;
            break;
        default:
            // Codes not handled above go through game actions, so a joypad sets the same bits.
            switch(getGameAction(keyCode))
            {
            case Canvas.UP:
                bonus &= ~8;
				bonus |= 4;
				break;

            case Canvas.DOWN:
                bonus &= ~4;
				bonus |= 8;
				break;

            case Canvas.LEFT:
                bonus &= ~2;
				bonus |= 1;
				break;

            case Canvas.RIGHT:
                bonus &= ~1;
				bonus |= 2;
				break;

            case Canvas.FIRE:
            case Canvas.GAME_A:
                bonus |= 0x40;
				break;
            }
            break;
      }
}



public void paint(Graphics g)
{
	// dirty is set around paintAll, so a paint reached again before paintAll returns does nothing.
	if (!dirty)
	{
		dirty = true;
		paintAll(g);
		dirty = false;
	}
}

public final synchronized void paintAll(Graphics g)
{
	// Start time of the frame; the overlay's "f:" value covers paintFrame and drawCommands.
	long currentMillis = System.currentTimeMillis();

	paintFrame(g);

	g.setFont(font);

	drawCommands(g, activeBuffer);

	if(midlet.enableDebug)
	{
		long debugFrame = System.currentTimeMillis() - currentMillis;
               
        if(debugOverlay)
        {
            //drawn twice so there is a black border on the text
            g.setColor(0);
            g.drawString("t:" + endMillis + " f: " + debugFrame + ", c: " + deadline, (screenWidth >> 1) + 1, 35 + 1, Graphics.TOP|Graphics.HCENTER);
            g.drawString(Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory(), (screenWidth >> 1) + 1, 50 + 1, Graphics.TOP|Graphics.HCENTER);               
                    
            g.setColor(0xffffff);
            g.drawString("t:" + endMillis + " f: " + debugFrame + ", c: " + deadline, (screenWidth >> 1), 35, Graphics.TOP|Graphics.HCENTER);
            g.drawString(Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory(), (screenWidth >> 1), 50, Graphics.TOP|Graphics.HCENTER);
        }
	}
}


//drawing functions

public static String resolveText(int textIndex)
{
	//resolves a placeholder number into its text
	int offset = saveStateIndex;

	// offset starts at saveStateIndex, the first of three record entries; the 257, 260 and 264
	// groups fall through adding 8 per step, so 259 reads the third entry's name. Numbers not
	// listed fall to default.
	String returnData;

	//302 picks the name of the current entry
	if(textIndex == 302)
	{
		// Example: with saveData[61] at 1 this becomes 301, the name in saveData[52..57].
		textIndex = 300 + saveData[61];
	}
		
	switch(textIndex)
	{
	case 2:
	case 7:
		{
			// Texts in midlet.textData start with their length; nameOffsets maps the stored value
			// to that start.
			returnData = new String(midlet.textData, nameOffsets[saveData[textIndex]] + 1/*strip out length*/, midlet.textData[nameOffsets[saveData[textIndex]]]);
			break;
		}
	case 6:
	case 18:
	case 19:
	case 20:
	case 21:
	case 22:
	case 23:
	case 24:
	case 25:
	case 26:
	case 27:
	case 28:
	case 29:
	case 62:
	case 63:
		{
			// These saveData values are times in ticks of 1/20 s.
			returnData = formatTime(saveData[textIndex]);
			break;
		}
	case 17:
		{
			// Shows 60 minus the stored value.
			returnData = Integer.toString(60 - saveData[textIndex]);
			break;
		}
	case 30:
	case 31:
	case 32:
	case 33:
	case 34:
	case 35:
		{
			returnData = Integer.toString(saveData[textIndex]);
			break;
		}
    case 256:
 		{
			switch(saveData[5])
			{
				case 0:
					// formatTime gives "-" for 0, so no time is shown when saveData[5] is 0;
					// otherwise the first entry's time is shown.
					returnData = formatTime(0);
					break;

				default:
					returnData = formatTime(charBuf[saveStateIndex + 7]);
			}
 
			return returnData;
		}
	//record table entries, eight values apart
	case 259:
		offset += 8;
	case 258:
		offset += 8;
	case 257:
		{
			//name letters
			returnData = "";
			returnData += (char) charBuf[offset];
			returnData += (char) charBuf[offset + 1];
			returnData += (char) charBuf[offset + 2];
			returnData += (char) charBuf[offset + 3];
			returnData += (char) charBuf[offset + 4];
			returnData += (char) charBuf[offset + 5];
			break;
		}
	case 262:
		offset += 8;
	case 261:
		offset += 8;
    case 260:
 		{
			//time
			returnData = formatTime(charBuf[offset + 7]);
 			break;
		}
	case 266:
		offset += 8;
	case 265:
		offset += 8;
	case 264:
        {
			// The icon value at position 6 of the entry picks a text through lasticonOffsets.
			returnData = new String(midlet.textData, lasticonOffsets[charBuf[offset + 6]] + 1/*strip out length*/, midlet.textData[lasticonOffsets[charBuf[offset + 6]]]);
			break;
		}
	case 300: //letters of the entered name
		{
			returnData = "";

			// Reads the slot-0 name at saveData[46..51], or saveData[36..41] when saveData[5] is
			// 0, matching insertRecord.
			int first = 46;

			if(saveData[5] == 0)
			{
				first = 36;
			}

			returnData += readString(letterOffsets[17 + saveData[first + 0]]);
			returnData += readString(letterOffsets[17 + saveData[first + 1]]);
			returnData += readString(letterOffsets[17 + saveData[first + 2]]);
			returnData += readString(letterOffsets[17 + saveData[first + 3]]);
			returnData += readString(letterOffsets[17 + saveData[first + 4]]);
			returnData += readString(letterOffsets[17 + saveData[first + 5]]);

			break;
		}
	case 301:
		{
			returnData = "";
			returnData += readString(letterOffsets[17 + saveData[52]]);
			returnData += readString(letterOffsets[17 + saveData[53]]);
			returnData += readString(letterOffsets[17 + saveData[54]]);
			returnData += readString(letterOffsets[17 + saveData[55]]);
			returnData += readString(letterOffsets[17 + saveData[56]]);
			returnData += readString(letterOffsets[17 + saveData[57]]);
			break;
		}
	case 400:
		{
			// saveData[64] picks the label: negative gives statusText, 0 the entered name, and a
			// positive value a text from levelOffsets.
			if(saveData[64] < 0)
			{
				returnData = statusText;//status text
			}
			else if(saveData[64] == 0)
			{
				returnData = resolveText(300);
			}
			else
			{
				returnData = new String(midlet.textData, levelOffsets[saveData[64]] + 1, midlet.textData[levelOffsets[saveData[64]]]);
			}

	       	break;
		}

	default:
		{
			// Shows the stored value counted from one.
			returnData = Integer.toString(saveData[textIndex] + 1);
		}
	}

	return returnData;
}

//text formatting
public static String readString(int textIndex)
{
	//read string using pointer rules, the first char holds the length
	String msgStringData = new String(midlet.textData, textIndex + 1/*strip out length*/, midlet.textData[textIndex]);

	// An empty text becomes a single space, so callers can always take charAt(0).
	if(msgStringData.length() < 1)
		msgStringData = " ";

	return msgStringData;
}

public static String formatTime(int timeLeft)
{
	// Ticks are 1/20 s, so each leftover tick is 5 hundredths. Example: 2590 gives 2 minutes, 190
	// left, 9 seconds and 10 ticks, printed as 02:09.50. Zero, negative values and 999999 or more
	// print as "-".
	String returnData;
	returnData = "";					

	//in all cases, divide by 20 to get seconds
	//and by 1200 to get minutes
	//display format is mm:ss.hh
	if(timeLeft < 999999 && timeLeft > 0)
	{
		//formatted minutes
		int minutes = (timeLeft / 1200);
				
		//get seconds from remainder
		int seconds = (timeLeft - minutes * 1200) / 20;
		int decSeconds = ((timeLeft - minutes * 1200) - seconds * 20);

		//printing
		String zero = "";

		if(minutes < 10)
		{
			zero += "0"; //pre-pad with 0 if less than 10
		}

		zero += minutes;
		zero += ":";
					
		if(seconds < 10)
		{
			zero += "0";
		}

		zero += seconds;
		zero += ".";
	
		// decSeconds is 0 to 19, so the hundredths run 0 to 95 in steps of 5 and need one padding
		// zero below 10.
		if((decSeconds * 5) < 10)
		{
			zero += "0";
		}

		zero += (decSeconds * 5);
					
		returnData = zero;
	}
	else
	{
		returnData = "-";
	}

	return returnData;
}

public static String expandPlaceholders(String returnData)
{
	//replaces every %number with its resolved text
	int pos;
			
	// Starting at -1 works because String.indexOf treats a negative start as 0.
	pos = -1;
			
	while((pos = (returnData.indexOf("%", pos))) >= 0)
	{
		if(pos >= 0)
		{
			String resolvedString;
					
			pos++; //string traverse
			int startPos = pos;
					
			//traverse the numbers
			while(pos < returnData.length())
			{
				char posChar = returnData.charAt(pos);

				if(posChar >= '0' && posChar <= '9')
				{
					pos++;
				}
				else
				{
					break;
				}
					
			}

			// A % with no digits after it gives an empty number, which Integer.parseInt rejects
			// with NumberFormatException.
			int endPos = pos;
					
			//now do the replacement with a recursive call no less
			resolvedString = resolveText(Integer.parseInt(returnData.substring(startPos, endPos)));

			pos = startPos - 1; //set pos back to the %
					
			// Scanning resumes past the inserted text, so a % inside a resolved text is left as it
			// is. Example: "Time %260" becomes "Time " plus the first entry's time.
			returnData = returnData.substring(0, pos) + resolvedString + returnData.substring(endPos);
					
			//re-position the start point for the next scan
			pos = pos + resolvedString.length();
		}
	}

	return returnData;
}

public final void drawIfEnabled(int cacheIndex, int volume, int pan)
{
	// Passes the arguments to requestPlay only when saveData[44] is 0.
	if(saveData[44] == 0)
	{
		requestPlay(cacheIndex, volume, pan);
	}
}

//angles are 16 units per degree, results are scaled by 1024
public final int fastSin(int angle)
{
	// Brings the angle into -2880..2880, half a turn either side, by whole turns of 5760 units.
	while(angle > 360 * 8)
	{
		angle -= (360 * 16);
	}

	while(angle < -360 * 8)
	{
		angle += (360 * 16);
	}

	// Beyond 45 degrees (720 units) the angle is folded: 45 to 135 uses cos(angle - 90), beyond
	// 135 uses sin(180 - angle), so the series sees only -45 to 45 degrees. Example:
	// fastSin(1440), 90 degrees, returns fastCos(0) = 1024.
	if(angle > 180 * 12)
		return fastSin((360 * 8) - angle);
	else if(angle > 180 * 4)
		return fastCos(angle - (360 * 4)); 
	else if(angle < -180 * 12)
		return -fastSin(angle + (360 * 8));
	else if(angle < -180 * 4)
		return -fastCos(angle + (360 * 4));
	
	//to radians * 1024, then the Taylor series
	angle = (angle * 143) >> 7;

	// 143/128 is about pi/2880 * 1024, making angle radians times 1024; 720 units gives 804. Each
	// term divides out the extra 1024s so the result stays scaled by 1024: term3 is x^3/6, term5
	// x^5/120, term7 x^7/5040.
	int term3 = ((((angle * angle) >> 11) * angle) / 3) >> 10;
	int term5 = ((((term3 * angle) >> 12) * angle) / 5) >> 10;
	int term7 = ((((((term5 * angle) / 6) >> 10) * angle) / 7) >> 10);

	return angle - term3 + term5 - term7;
}

public final int fastCos(int angle)
{
	while(angle > 360 * 8)
	{
		angle -= (360 * 16);
	}

	while(angle < -360 * 8)
	{
		angle += (360 * 16);
	}

	// Folds as fastSin does: 45 to 135 degrees uses sin(90 - angle), beyond 135 uses -cos(180 -
	// angle). Example: fastCos(1440) returns fastSin(0) = 0.
	if(angle > 180 * 12)
		return -fastCos((360 * 8) - angle);
	else if(angle > 180 * 4)
		return fastSin((360 * 4) - angle);
	else if(angle < -180 * 12)
		return -fastCos(angle + (360 * 8));
	else if(angle < -180 * 4)
		return fastSin((360 * 4) + angle);
	
	//to radians * 1024, then the Taylor series
	angle = (angle * 143) >> 7;

	// term2 is x^2/2, term4 x^4/24 and term6 x^6/720, each scaled by 1024, subtracted from and
	// added to 1024 for cos 0.
	int term2 = (angle * angle) >> 11;
	int term4 = ((((term2 * angle) / 3) >> 10) * angle) >> 12;
	int term6 = ((((((term4 * angle) / 5) >> 10) * angle) / 6) >> 10);

	return 1024 - term2 + term4 - term6;
}

public static int randomUpTo(int range)
{
	// Masking to 24 bits keeps the value non-negative, and modulo range + 1 gives 0 to range;
	// range must be at least 0, since -1 divides by zero.
	int randomValue = (random.nextInt() & 0xffffff) % (range + 1);

	if(randomValue > range)
		randomValue = range;

	return randomValue;
}

}

/*
 * Builds and replays a display list kept in a flat int array, decodes packed images into that
 * list, wraps text into it, and talks to a remote score service over HTTP. Slot 0 of every list
 * holds the next free index. allocate, appendArray, loadImage, wrapText and addText append records
 * whose length in slots is the record id shifted right by 16, and drawCommands walks those records
 * from slot 1 until it meets a zero or an unknown id. loadImage pushes one x/y offset pair into
 * midlet.offsets for each image it adds, and drawCommands reads the pair for image i at 2i and
 * 2i+1. The network methods share one request header from openRequest and one response-header skip
 * in readResponse, and all of them need initialize to have stored the owning midlet first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every int array handled here as downlet or commands uses the same record layout. The record id
 * sits at the record's first slot, followed by x, y, anchor, flags, a reference to an offset pair,
 * one spare slot, and then the fields that belong to that id. Bit 1 of flags marks a record as
 * visible, and drawCommands skips drawing records without it.
 */
public class GameCanvas extends Canvas {
    /**
     * Right edge for horizontal tiling: drawCommands repeats a tiled image until its x reaches
     * this value.
     */
    public int screenWidth;

    /**
     * Used by loadImage as a 0xRRGGBB colour that later scaled frames fade towards. The local
     * variable of the same name in setUserProperty hides it and never writes it.
     */
    public static int fadeColor = 0;

    /**
     * Used by wrapText to measure character widths when it decides where lines break.
     */
    public static Font font;
    /**
     * Vertical step between the lines that wrapText emits, and the margin it keeps free at the
     * bottom of the box.
     */
    public static int lineHeight;

    public static int bankSize;

    public int bufferOffset2;
    public int bufferIndex;
    public int downNodeIndex;

    public static int pixelBuffer[];

    public static char charTable[];

    /**
     * Cleared by drawCommands when it reaches the end of a list or gets a null list.
     */
    public static boolean drawActive;
    public static int maxFrames;
    public static String dataName;
    public static String bundleName;
    public static int baseOffset;

    public static int lastCommand;
    public static String keyText;

    public static int blockCount;
    public static int highScores[];
    public static int bonusTable[];

    /**
     * Owning midlet; its application properties supply every network setting, so it must be set by
     * initialize before any request is made.
     */
    public static midlet app;
    /**
     * Language property read in initialize; openRequest writes it into the header of every
     * request.
     */
    public static String debugTag;

  
    /**
     * Replays one display list. stream starts at 1 because slot 0 is the fill counter. Each pass
     * reads the seven header slots, then the fields for that id, so stream lands on the next
     * record. For example, an 11-slot text record uses 7 header slots plus 4 text fields. Any bad
     * index throws, and the catch below ends the pass without a message.
     */
    public static void drawCommands(Graphics g,int[] commands)
    {
      if(commands==null)
	      {
          drawActive = false;
          return;
      	}
        try
        {
            int stream = 1;
            GameCanvas downlet = midlet.game;
            boolean complete = false;
            do 
            {
                if(complete)
                {
                    drawActive = false;
                    break;
                }

                int commandID, flags;
                // A zero id is what resetBuffer leaves after the last record, so the walk stops at
                // the list's end.
                commandID = commands[stream++];
                // a zero command ends the list
                if(commandID == 0)
                {
                    drawActive = false;
                    break;
                }

                int x = commands[stream++];
                int y = commands[stream++];
                int anchor = commands[stream++];
                flags = commands[stream++];

                // index of an optional x/y offset pair, stored minus one
                int preCount = commands[stream++] + 1;

                if(preCount>1)
                {
                	x += commands[preCount++];
                	y += commands[preCount]; 
                }
                // Skips the spare header slot, so field reads start at record slot 7.
                stream++;

                switch(commandID)
                    {
                    case 327936:
                        // Slot 7 of this record holds its total length. Subtracting the 7 header
                        // slots already read moves stream to the next record, so a stored length
                        // of 12 skips 5 more slots.
                        int skipPoints = commands[stream]-7;
                        stream+=skipPoints;
                        break;

                    case 328000:
                        break;

                    case 655618:
                        int mode = commands[stream++];
                        int cX =commands[stream++];
                        int cY = commands[stream++];
                        // An all-zero colour with zero width draws nothing.
                        if(mode + cX > 0)
                        {
                            if((flags & 1) != 0)
                                {
                                g.setColor(mode);
                                g.fillRect(x, y, cX, cY);
                                }
                        }
                        
                        break;

                    case 655619:
                        int color = commands[stream++];
                        int nextX = commands[stream++];
                        int nextY = commands[stream++];
                        
                        if((flags & 1) != 0)
                        {
                            g.setColor(color);
                            g.drawLine(x, y, x+nextX, y+nextY);
                            
                        }
                        break;
                        
                        
                    case 655648: 
                        // Draws the same image tc times, one pixel lower each time, counting down.
                        // x is 8.8 fixed point, so x >> 8 is whole pixels, and anchor 17 is
                        // TOP|HCENTER in MIDP Graphics. loadImage fills tc with the bitmap height
                        // and gifAryIndex with the first image index.
                        int distance = y;
                        int txOffset = anchor;
                        int tc = commands[stream++];
                        int NoGifAry= commands[stream++];
                        int gifAryIndex =commands[stream++];
                        if((flags & 1) != 0)
                        {
                            for(int counter = tc; counter > 0; counter--)
                            {
                                downlet.drawImage(g,(txOffset + NoGifAry * 56) + gifAryIndex, x >>8, distance + counter, 17);
                            }  
                        }
                        break;

                    case 721156:
                    	
                        int clr = commands[stream++];
                        int putElement = commands[stream++];
                        int sizeOfElements = commands[stream++];
                        int txFlags = commands[stream++];
                        if((flags & 1) != 0)
                        {
                            g.setColor(clr);
                            // Bit 0x80 picks a whole String from midlet.strings. Otherwise the
                            // record points at a run of midlet.chars given by start and length.
                            // The low six bits are the MIDP anchor, which is why 0x40 can serve as
                            // the underline flag.
                            if((txFlags & 0x80) == 0)
                            {
                                g.drawChars(midlet.chars, putElement, sizeOfElements, x, y, txFlags & 0x3f);
                                if((txFlags & 0x40) != 0)
                                {
                                    // The underline sits one pixel below the text baseline.
                                    anchor = y + g.getFont().getBaselinePosition() + 1;
                                    int textWidth = g.getFont().charsWidth(midlet.chars, putElement, sizeOfElements);
                                    // An empty run would give a zero-width line, so the width of
                                    // 'x' stands in.
                                    if(textWidth <= 0)
                                    {
                                        textWidth = g.getFont().charWidth('x');
                                    }
                                    // The underline follows the anchor. Bit 1 (HCENTER) centres it
                                    // on x, bit 8 (RIGHT) ends it at x, and anything else starts
                                    // it at x.
                                    if((txFlags & 1) != 0)
                                    {
                                        g.drawLine(x - (textWidth >> 1), anchor, x + (textWidth >> 1), anchor);
                                    } else
                                    if((txFlags & 8) != 0)
                                    {
                                        g.drawLine(x - textWidth, anchor, x, anchor);
                                    } else
                                    {
                                        g.drawLine(x, anchor, x + textWidth, anchor);
                                    }
                                }
                            } else
                            {
                                g.drawString(midlet.strings[putElement], x, y, txFlags & 0x3f);
                            }
                        }
                        break;

                    case 917761:
                        // Slot 7 is the frame number, and slot 13, which loadImage fills with the
                        // first image index, is added to it. The sum is doubled to index
                        // midlet.offsets pairs and halved again for the image index. With frame 2
                        // and base 10, image 12 uses offsets[24] and offsets[25]. Anchor 20 is
                        // TOP|LEFT.
                        int arraySrc = commands[stream++];
                        stream++;
                        int shiftval = commands[stream++];
                        stream++;
                        stream++;
                        stream++;
                        int framesToOffsetIndex = commands[stream++];
                        arraySrc += framesToOffsetIndex;
                        arraySrc <<= 1;
                        // x and y are fixed point with shiftval fractional bits. With shiftval 8,
                        // x 2560 gives pixel 10.
                        int shiftedX = x >> shiftval;
                        int shiftedY = y >> shiftval;
                        if((flags & 1) != 0)
                        {
                          downlet.drawImage(g,(arraySrc >> 1), shiftedX + midlet.offsets[arraySrc], shiftedY + midlet.offsets[(arraySrc + 1)], 20);
                        }

                        break;
                    case 917762:
                        int arraySource = commands[stream++];
                        stream++;
                        int shiftValue = commands[stream++];
                        // repeatDelta is the horizontal step between tiled copies.
                        int repeatDelta = commands[stream++];
                        stream++;
                        stream++;
                        int useOff = commands[stream++];
                        arraySource += useOff;
                        arraySource <<= 1;
                        int yAxis = x >> shiftValue;
                        int drawY = y >> shiftValue;
                        if((flags & 1) != 0)
                		{
                        	// tiles the image horizontally across the screen
                        	if((flags & 32) != 0)
                        	{
                        		// Starts at minus the absolute value of the shifted x, so the
                        		// first copy begins at or left of the screen edge and the copies
                        		// cover it from there rightwards.
                        		int xLeft = -yAxis;
                        		if(xLeft > 0)
                        			xLeft=0-xLeft;
                            do
                            {
                                downlet.drawImage(g,(arraySource >> 1), xLeft + midlet.offsets[arraySource], drawY + midlet.offsets[(arraySource + 1)], 20);
                                xLeft += repeatDelta;
                            } while(xLeft < downlet.screenWidth);
                            		}
                        	else
                        	{
                                downlet.drawImage(g,(arraySource >> 1), yAxis + midlet.offsets[arraySource], drawY + midlet.offsets[(arraySource + 1)], 20);
                        	}
                		}
                        break;
                    default:
                        complete = true;
                    }
            } while(true);
        }
        catch(Exception exception)
        {
        }
    }
    
    
    /**
     * Empties a list from index start onward and makes start the next free slot, so records below
     * start stay and can be redrawn. With clearOffsets it also drops all image offsets and tells
     * the game to drop every stored image. Both must be cleared together, because drawCommands
     * pairs image i with offsets 2i and 2i+1.
     */
    public static void resetBuffer(int[] buffer, int start, boolean clearOffsets)
    {
        if(clearOffsets)
        {
            for(int i = 0; i < midlet.offsets.length; i++)
				midlet.offsets[i] = 0;
			midlet.offsetCount = 0;
            midlet.game.truncateImages(0);
        }
        // Slot 0 is the fill counter, so clearing can never begin below 1.
        if(start < 1)
            start = 1;
        for(int j = start; j < buffer.length; j++)
            buffer[j] = 0;

        buffer[0] = start;
    }


    /**
     * Reads one packed bitmap from the data stream, decodes its frames into images, and appends
     * one draw record for imageType. It returns the index of that record, or -1 when dataOffset is
     * negative or decoding throws. Each image gets a key from both offsets plus its position, so
     * (3,1) gives 96^1=97, and the third image gets 97 | 2<<21.
     */
    public static int loadImage(int[] downlet, int dataOffset, int paletteOffset, int imageType)
    {
        
        GameCanvas game = midlet.game;
        int imgKey= ((dataOffset & 0xFFFF) << 5) ^ (paletteOffset & 0xFFFF);
        
      int imageCount = 0;
      int bitmapData=-1;
      
      
      if(dataOffset<0)
     	  {
     	  return -1;
     	  }
      
      
       // The record starts at the list's current free slot. downlet[0] is only moved forward after
       // every frame has been read.
       bitmapData = downlet[0];
      byte[] palette = null;
      // A separate palette, if given, is read first. It holds a count byte plus one, times three
      // bytes, as red, green and blue.
      if(paletteOffset >= 0)
      {
          seekTo(paletteOffset);
          palette = readByteArray((readByte() + 1) * 3);
      }
      
      seekTo(dataOffset);
      
      try
      {
    int imgCur = bitmapData;
          // Header: 16-bit flags, 16-bit width and height, bit type, embedded palette size minus
          // one, frame count, scaled copy count, and one ignored byte.
          int flags = readByte() << 8 | readByte();
          int bmpWidth = readByte() << 8 | readByte();
          int bmpHeight = readByte() << 8 | readByte();

          int bittype = readByte();
          int rgbSize = readByte() + 1;
          int drw = readByte();
          int gifCount = readByte();
          readByte();

          // Captures the image index before this bitmap adds any images, so duplicate frames can
          // refer to earlier frames of the same bitmap.
          int nodeBase = midlet.nodeCount;

          switch(imageType)
          {
          default:
              break;
          case 655648:
              downlet[bitmapData++] = 655648;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              // The height becomes the repeat count that drawCommands uses for this record, and
              // nodeCount becomes its first image index.
              downlet[bitmapData++] = bmpHeight;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = midlet.nodeCount;
              break;

          case 917761:
              downlet[bitmapData++] = 917761;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              downlet[bitmapData++] = 0;
              // Slots 10 to 12 keep the size and frame count, and slot 13 keeps the first image
              // index that drawCommands adds to the frame number in slot 7.
              downlet[bitmapData++] = bmpWidth;
              downlet[bitmapData++] = bmpHeight;
              downlet[bitmapData++] = drw;
              downlet[bitmapData++] = midlet.nodeCount;
              break;
          }

          // The embedded palette is always consumed so the stream sits at the frame data, even
          // when a separate palette replaces it.
          if(rgbSize > 0)
          {
              if(palette == null)
			palette = readByteArray(rgbSize * 3);
              else
                  readByteArray(rgbSize * 3);
          }
         
          for(int imgIndex = 0; imgIndex < drw; imgIndex++)
          {
              // Per frame: position, width and height as amounts taken off the bitmap size, the
              // index of the frame it copies, its flags, and a 16-bit length of run-length-coded
              // pixels.
              int x = readByte();
              int y = readByte();
              int width = bmpWidth - readByte();
              int height = bmpHeight - readByte();
              
              int sourceFrame = readByte();
              int frameFlags = readByte();
              int dataSize = readByte() << 8 | readByte();
              byte frameData[] = new byte[width * height];

  					GameCanvas.decodeRle(frameData, readByteArray(dataSize),bittype);

              int fadeLevel = 0;
              
              // Scaling samples frameData with bmpWidth as the row stride.
              if(gifCount > 1)
              {
                  // builds gifCount copies of the frame, each scaled down and faded further
                  byte fadedPalette[] = new byte[palette.length];
                  System.arraycopy(palette, 0, fadedPalette, 0, palette.length);
                  byte scaled[] = new byte[bmpWidth*bmpHeight];
                  // Widths and source positions are 8.8 fixed point, while curY is whole rows. For
                  // bmpWidth 32 and curX 16<<8, stepX = (32<<16)/4096 = 512, so each output pixel
                  // skips two source pixels.
                  int wxh=(bmpWidth*bmpHeight)<<8;
                  int curX = bmpWidth<<8;
                  int curY = bmpHeight;
                  for(int imgGifCount = 0; imgGifCount < gifCount; imgGifCount++)
                  {
                      int stepX = (bmpWidth  <<16)/curX;
                      int optX = (bmpHeight<<8)/curY;
                      int rowFraction = 0;
                      int rowStart = 0;
                      int buffCount = 0;
                      int nextRow = bmpWidth<<8;
                    	do{
                    	// Starts half a step in and rounds, so samples are taken near the centre
                    	// of each source span.
                    	int sample=rowStart + (127+(stepX>>1));
                    	 for(int col = 0; col < curX>>8; col++)
                             {
      		scaled[buffCount++] = frameData[sample>>8];
                         sample+=stepX;
                             }

                    	 int rowAcc = rowFraction + optX;
                    	 // Whole rows in the accumulator beyond the first are added as extra
                    	 // source rows, and the fraction carries over. optX 256 moves down one
                    	 // row, while optX 512 makes rowAcc 512 and skips one extra row.
                    	 int rowPos = nextRow + bmpWidth * ((rowAcc - 256) & ~0xff);
                    	 rowFraction = rowAcc & 0xff;
                    	 rowStart = rowPos;
                    	 nextRow = rowPos + (bmpWidth << 8);

                    	} while(rowStart < wxh);

                    	  // Flag 0x200 centres the smaller copy horizontally, and otherwise it is
                    	  // pushed flush right. 0x400 does the same vertically. Each copy adds
                    	  // exactly one offset pair, matching the one image it adds.
                    	  if((flags & 0x200) != 0)
                          {
                              midlet.offsets[midlet.offsetCount++]=(bmpWidth-(curX>>8))>>1;
                          } else
                          {
                              midlet.offsets[midlet.offsetCount++]=bmpWidth-(curX>>8);
                          }

                          if((flags & 0x400) != 0)
                          {
                              midlet.offsets[midlet.offsetCount++]=(bmpHeight-curY)>>1;
                          } else
                          {
                              midlet.offsets[midlet.offsetCount++]=(bmpHeight-curY);
                          }

                      // buffCount is the number of bytes actually sampled, passed as the pixel
                      // count. The key carries the image number in bits 21 and up.
                      game.addImageFromBytes(curX>>8, curY, 8, scaled, buffCount, fadedPalette, flags, imgKey | imageCount << 21);
                      imageCount++;
                      
                      // Flag 0x80 shrinks the width and 0x100 the height for each later copy. With
                      // bmpWidth 32 and gifCount 4, curX drops by 8<<8, one quarter of the full
                      // width.
                      if((flags & 0x80) != 0)
                      {
                          curX -= (bmpWidth << 8)/gifCount;
                      }
                      if((flags & 0x100) != 0)
                      {
                          curY -= 1+(bmpHeight )/gifCount;
                      }
                      
                      if(curX<1)
                    	  curX=1;
                      if(curY<1)
                    	  curY=1;
                      
                      // Clears the lowest fractional bit of the 8.8 width.
                      curX &= ~1;
                      
                      // blends the palette towards the fade colour
                      if(imgGifCount>(gifCount>>2))
                      {
                      int n = 0;
                      do
                      {
                          fadedPalette[n] = (byte)((((fadeColor >> 16) & 0xff) * fadeLevel + (palette[n] & 0xff) * (256 - fadeLevel)) >> 8);
                          n++;
                          fadedPalette[n] = (byte)((((fadeColor >> 8) & 0xff) * fadeLevel + (palette[n] & 0xff) * (256 - fadeLevel)) >> 8);
                          n++;
                          fadedPalette[n] = (byte)(((fadeColor & 0xff) * fadeLevel + (palette[n] & 0xff) * (256 - fadeLevel)) >> 8);
                          n++;
                      } while(n < palette.length);
                      fadeLevel+=(140/(gifCount-(gifCount>>2)));
                      
                      }
                      
                  }

              } else
              {
                  // Frames without scaled copies use their own x/y as the offset pair.
                  midlet.offsets[midlet.offsetCount++]=x;
                  midlet.offsets[midlet.offsetCount++]=y;

                  // A frame whose copy index is not itself reuses an earlier frame's image with
                  // its own flags instead of storing new pixels.
                  if(sourceFrame != imgIndex)
                      game.duplicateImage(nodeBase + sourceFrame, frameFlags, imgKey);
                  else
                      game.addImageFromBytes(width, height, 8, frameData, frameData.length, palette, flags, imgKey | imageCount << 21);
                 
                  imageCount++;
              }
          }

          downlet[0] = bitmapData;
          return imgCur;
      }
      catch(Exception exception)
      {
    	  exception.printStackTrace();
      }
      return -1;
    }

    /**
     * Copies a whole record from source into downlet at its free slot, using the length in the
     * record id's upper bits. It advances the counter and returns where the copy starts.
     */
    public static int appendArray(int downlet[], int source[], int offset)
    {
        int count = downlet[0];
        System.arraycopy(source, offset, downlet, count, source[offset] >> 16);
        downlet[0] += source[offset] >> 16;
        return count;
    }

    /**
     * Breaks the length-prefixed text at midlet.chars[textIndex] into lines no wider than width-4.
     * It starts startOffset characters in and appends one text record per line, each lineHeight
     * lower. It returns where to resume, as a startOffset, or 0 when everything fit. Lines
     * stop once nextY reaches height-lineHeight, so height 60 and lineHeight 15 allow three lines.
     */
    public static int wrapText(int downlet[], int x, int y, int width, int height, int posRef, int textIndex, int startOffset, int color, int textFlags, int drawFlags)
    {
        char charBuffer[] = midlet.chars;
        int nextY = 0;
        int lineWidth = 0;
        int spaceIndex = 0;
        // The char at textIndex is the text's length, and the characters follow it.
        char c = midlet.chars[textIndex];
        int lineStart = textIndex + 1 + startOffset;
        for(int i = lineStart; i <= textIndex + c; i++)
        {
            lineWidth += font.charWidth(charBuffer[i]);
            // A '|' forces a break, as do the last character and a line that has grown too wide.
            if(charBuffer[i] != '|' && i != textIndex + c && lineWidth < width - 4)
            {
                if(charBuffer[i] == ' ')
                {
                    spaceIndex = i;
                }
            } else
            {
                int skip, lineEnd;
                // break at the last space when the line got too wide, and measure the part after
                // it again on the next line
                if(charBuffer[i] != '|' && spaceIndex > 0 && lineWidth >= width - 4)
                {
                    if(charBuffer[i] == ' ')
                    {
                        spaceIndex = i;
                    }
                    skip = 0;
                    lineEnd = spaceIndex;
                    lineWidth = 0;
                    i = spaceIndex;
                } else
                {
                    if(i == textIndex + c)
                    {
                        skip = 0;
                        lineEnd = i;
                    } else
                    {
                        // A '|' is not drawn: the line ends before it and the next line starts
                        // after it. A line broken inside a word goes on with the character that
                        // overflowed.
                        skip = charBuffer[i] == '|' ? 1 : 0;
                        lineEnd = i - 1;
                    }
                    lineWidth = lineEnd == i - 1 && skip == 0 ? font.charWidth(charBuffer[i]) : 0;
                }
                if(lineEnd - lineStart + 1 >= 1)
                {
                    int strDraw = allocate(downlet, 721156);
                    // Fills the text record: x, y for this line, visibility flags in slot 4, the
                    // offset-pair reference in slot 5, colour in slot 7, and the start and length
                    // of the run in slots 8 and 9.
                    downlet[strDraw + 1] = x;
                    downlet[strDraw + 2] = y + nextY;
                    downlet[strDraw + 5] = posRef;
                    downlet[strDraw + 8] = lineStart;
                    downlet[strDraw + 9] = lineEnd - lineStart + 1;
		            downlet[strDraw + 7] = color;
                    downlet[strDraw + 10] = textFlags;
                    downlet[strDraw + 4] = drawFlags;
                    nextY += lineHeight;
                    if(nextY >= height - lineHeight ){
                    	 lineStart = lineEnd + 1 + skip;
                    	break;
                    }

                } else
                if(nextY > 0){

                    int remain = lineEnd + skip - textIndex;
                    if(remain >= c)
                        remain = 0;
                    return remain;
                }
                lineStart = lineEnd + 1 + skip;
                spaceIndex = 0;
            }	
        }

        int remain = lineStart - textIndex - 1;
      
        if(remain >= c)
            remain = 0;
        return remain;
    }

    /**
     * Adds one text record. Without flag 0x80, id points at a length-prefixed string in
     * midlet.chars. With 0x80, id indexes midlet.strings. The parameter anchor fills the x slot, x
     * fills the offset-pair slot, used fills the colour slot, and col fills the flags slot. It
     * returns the record's start index.
     */
    public static int addText(int[] downlet, int anchor, int y, int x, int id, int used, int mode, int col)
    {
    	char charBuffer[]=midlet.chars;
        if((mode & 0x80) == 0)
        {
            int j = 1;
            char targetStr = charBuffer[id];
            // Finds the first '%'. Only one before the last character sends the text through
            // expandPlaceholders, so a '%' in the last position is drawn as it is.
            for(; j <= targetStr && charBuffer[j + id] != '%'; j++){

            }
            // text with placeholders is expanded and stored as a string
            if(j < targetStr)
            {
                String texttowrite = new String(charBuffer,1 + id,(int)targetStr);
                
               texttowrite =expandPlaceholders(texttowrite);

               return (addTextString(downlet, anchor, y, x, texttowrite, used, mode, col));
            }
        }
        int drawID = allocate(downlet, 721156);
        downlet[drawID + 1] = anchor;
        downlet[drawID + 2] = y;
        downlet[drawID + 5] = x;
        if((mode & 0x80) == 0)
        {
            // The run starts after the length char.
            downlet[drawID + 8] = id+1;
            downlet[drawID + 9] = charBuffer[id];
        } else
        {
            downlet[drawID + 8] = id;
        }
        downlet[drawID + 7] = used;
        
        
        downlet[drawID + 10] = mode;
        downlet[drawID + 4] = col;
        
        return drawID;
    }


    /**
     * Stores s at the next midlet.strings slot and adds a record with 0x80 set, so drawCommands
     * draws that String instead of a char run.
     */
    public static int addTextString(int downlet[], int x, int y, int width, String s, int used, int mode, int col)
    {
       final int locIndex = midlet.stringCount++;
        midlet.strings[locIndex] = s;
        return (addText(downlet, x, y, width, locIndex, used, mode | 0x80, col));
    }
    
   

    /**
     * Reserves a record of id >> 16 slots at the list's free index. It writes the id, zeroes the
     * rest, advances slot 0 and returns the record's start. For 721156 that is 11 slots.
     */
    public static int allocate(int downlet[], int id)
    {
        int count = downlet[0];
        int next = count;
        downlet[next++] = id;
        for(int i = 0; i < (id >> 16) - 1; i++)
            downlet[next++] = 0;

        downlet[0] = next;
        return count;
    }

    
    /**
     * Both setters are static synchronized, so they lock on the class and never interleave.
     */
    public static synchronized void setSessionKey(String key)
    {
        dataName = key;
        lastCommand = 1;
        maxFrames = 2;
    }

    public static synchronized void setSessionInfo(int offset, String data1, String data, String bundle)
    {
        GameCanvas.keyText = data1;
        GameCanvas.baseOffset = offset;
        GameCanvas.dataName = data;
        GameCanvas.bundleName = bundle;
        lastCommand = 1;
        maxFrames = 1;
    }

    /**
     * Sends an addHighScore request with the score, level and name, with null strings sent as
     * empty. It returns the server's result code and appends its message to msg. Any failure
     * returns -1, including a non-200 reply, where readResponse gives null and the read throws.
     */
    public static int submitHighScore(int score, String level,String name, StringBuffer msg)
    {
        HttpConnection connection = null;
        DataInputStream inStream = null;
        DataOutputStream outStream = null;

        int error = -1;
        
        try 
        {           
            connection = openConnection();
            outStream = openRequest(connection, 1);
            outStream.writeUTF("addHighScore");
            outStream.writeInt(score);
            outStream.writeUTF((level == null) ? "" : level);
            outStream.writeUTF((name == null) ? "" : name);
            
            inStream = readResponse(connection);
            error = inStream.readInt();                
            if (msg != null) {
                msg.append(inStream.readUTF());
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (IOException e) {
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                }
                catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (IOException e) {
                }
            }
        }
        return error;
    }
    
    /**
     * Asks for scores around rank and score and returns the response stream, positioned after a
     * non-negative status. A negative status, an error or a non-200 reply gives null. The stream
     * is left open on success, so the caller must close it.
     */
    public static DataInputStream fetchHighScore(int rank, int score, String name)
    {
        HttpConnection connection = null;
        DataInputStream response = null;
        DataOutputStream request = null;
        
        try 
        {                    
            connection = openConnection();
            request = openRequest(connection, 1);
            
            request.writeUTF("getHighScore");
            request.writeInt(rank);
            request.writeInt(score);
            request.writeUTF((name == null) ? "" : name);
            
            response = readResponse(connection);
            if (response.readInt() < 0)
            {
                response.close();
                response = null;
            }
        }
        catch (Exception ex) 
        {
            response = null;
        }
        
        finally 
        {
            if (request != null)
            {
                try { request.close(); } catch (IOException ioEx) { }
                request = null;
            }
            
            if (connection != null)
            {
                try { connection.close(); } catch (IOException ioEx) { }
                connection = null;
            }
        }
        
        return response;
    }
    
    public static int setUserProperty(String key, String value)
    {
        HttpConnection connection = null;
        DataOutputStream outStream = null;
        DataInputStream inStream = null;
        // Failure leaves the result 0.
        int errorCode = 0;
        
        try
        {      
            connection = openConnection();
            outStream = openRequest(connection, 1);
            outStream.writeUTF("SetUserProp");
            outStream.writeUTF(key);
            outStream.writeUTF(value);
            
            inStream = readResponse(connection);
            errorCode = inStream.readInt();
        }
        catch (Exception ex) 
        {
        }
        
        finally
        {
            if (outStream != null)
            {
                try { outStream.close(); } catch (IOException ioEx) { }
                outStream = null;
            }
            
            if (inStream != null)
            {
                try { inStream.close(); } catch (IOException ioEx) { }
                inStream = null;
            }
            
            if (connection != null) 
            {
                try { connection.close(); } catch (IOException ioEx) { }
                connection = null;
            }
        }
        
        return errorCode;
    }
    
    /**
     * Reads the game id from the UNITYGAMEID property, or -1 if it is missing or not a number.
     */
    public static int getGameId()
    {
        int gameID = -1;
        
        try
        {
            String appProperty = app.getAppProperty("UNITYGAMEID");
            if (appProperty != null) gameID = Integer.parseInt(appProperty.trim());
        }
        catch (Exception e) {gameID = -1;}
        
        return gameID;
    }
    
    /**
     * Returns null unless the status is 200, and a status that cannot be read counts as 0. On
     * success it reads past the reply's leading int, string and int, so callers start at their own
     * fields.
     */
    public static DataInputStream readResponse(HttpConnection connection) throws IOException
    {
        int responseCode = 0;
        DataInputStream inStream = null;
        try{responseCode = connection.getResponseCode();}catch(IOException ioEx) {responseCode = 0;}
        
        if (responseCode == 200)
        {
            inStream = connection.openDataInputStream();
            inStream.readInt();                    
            inStream.readUTF();                
            inStream.readInt();                            
        }
        
        return inStream;
    }
    
    /**
     * Starts a POST and writes the header that every request shares: a fixed int, the user id, the
     * device id, the game id, the language tag and the opcode. The user id is read from the
     * property named by UNITYUSERTAG, or from UNITYUSERID when that is absent. A missing property
     * makes trim or parseInt throw, which the callers catch.
     */
    public static DataOutputStream openRequest(HttpConnection connection, int opcode) throws IOException
    {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("content-type", "*/*");
        connection.setRequestProperty("accept", "*/*");
        
        DataOutputStream outStream = new DataOutputStream(connection.openOutputStream());
        String userIdTag = "UNITYUSERID";
        
        if (app.getAppProperty("UNITYUSERTAG") != null) userIdTag = app.getAppProperty("UNITYUSERTAG").trim();
        
        outStream.writeInt(60005);
        
            outStream.writeUTF(app.getAppProperty(userIdTag).trim());
        
        outStream.writeInt(Integer.parseInt(app.getAppProperty("UNITYDEVICEID").trim()));
        outStream.writeInt(getGameId());
        
            outStream.writeUTF(debugTag);
        
        outStream.writeInt(opcode);
            
        return outStream;
    }
    
    public static HttpConnection openConnection() throws IOException
    {
        HttpConnection connection = null;
        
        // The server address comes from the UNITYENTRYPOINT property.
        connection = (HttpConnection)Connector.open(app.getAppProperty("UNITYENTRYPOINT").trim());
        
        return connection;
    }
    
    /**
     * Stores the owner that every network method reads properties from. It returns false, and
     * starts nothing, when UNITYDEPLOYED is absent. Otherwise it resets the frame and block
     * counters and starts a thread running the owner.
     */
    public static boolean initialize(midlet owner)
    {
        app = owner;
        
        if (app.getAppProperty("UNITYDEPLOYED") == null) return false;
       
            debugTag = app.getAppProperty("UNITYLANGUAGE").trim();
        
        maxFrames = 0;
        blockCount = -1;
        
        midlet.midLetThread = new Thread(app);
        midlet.midLetThread.start();
        
        return true;
    }
}

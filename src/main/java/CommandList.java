/*
 * Builds and paints a display list kept in an int array, and decodes the packed image data that
 * the list's sprites come from. list[0] is the write cursor, and records follow from index 1; each
 * record opens with a header whose upper 16 bits give its length in ints. reset sets the cursor
 * and zeroes the tail, so it must run before allocRecord, addRecord, wrapText, appendBlock or
 * loadImageFrames append at the cursor. paintCommands walks the records until it reads a zero
 * header. Image records name slots that loadImageFrames filled through the canvas, with two
 * offsets per slot in midlet.tileData.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CommandList
{
  /**
   * Read position in bits for readBits; decodeRle restarts it at 0, so only one stream can be
   * decoded at a time.
   */
  public static int bitPosition;
  
  
  
  // The upper 16 bits of the header hold the record length in ints.
  public static int allocRecord(int[] list, int headerLength)
  {
    // Writes the header at the cursor, zero-fills the rest of the record and moves the cursor past
    // it. For 0xB0104 that is 11 ints: the header plus 10 zeros. The record's first index is
    // returned.
    int startIndex = list[0];
    int index = startIndex;
    
    list[index++] = headerLength;
    
    for(int i = 0; i < (headerLength >> 16) - 1; i++)
    {
      list[index++] = 0;
    }
    
    list[0] = index;
    return startIndex;
  }
  
  
  
  /**
   * Flag 0x80 tells addRecord and paintCommands that the text index is a stringTable slot rather
   * than a charBuffer position.
   */
  public static int addTextRecord(int[] list, int x, int y, int width, String text, int textColor, int textFlags, int color)
  {
    int index = midlet.stringIndex++;
    midlet.stringTable[index] = text;
    return addRecord(list, x, y, width, index, textColor, textFlags | 0x80, color);
  }
  
  /**
   * Builds an 11-int record with header 0xB0104 (721156, the text case of paintCommands). The
   * color argument lands in the flags word, whose bit 0 makes the record visible. The width
   * argument lands in the word read as the parent record's index, so 0 keeps x and y absolute.
   */
  public static int addRecord(int[] list, int x, int y, int width, int textIndex, int textColor, int textFlags, int color)
  {
    int index = 0;
    if((textFlags & 0x80) == 0)
    {
      int length = midlet.charBuffer[textIndex];
      int i;
      // A '%' marks placeholders that are expanded before the text is stored
      for(i = 1; i <= length && midlet.charBuffer[textIndex + i] != '%'; i++) {}
      if(i < length)
      {
        // charBuffer text is length-prefixed. The expanded copy goes through addTextRecord with
        // 0x80 set, so it is not scanned for '%' again.
        return addTextRecord(list, x, y, width, midlet.expandPlaceholders(new String(midlet.charBuffer, textIndex + 1, length)), textColor, textFlags, color);
      }
    }
    index = allocRecord(list, 0xB0104);
    list[index+=1] = x;
    list[++index] = y;
    index += 3;
    list[index] = width;
    ++index;
    if((textFlags & 0x80) == 0)
    {
      // For charBuffer text the record keeps the index of the first character and the length; for
      // table text it keeps only the table slot, and the length word stays 0.
      list[index + 2] = textIndex + 1;
      list[index + 3] = midlet.charBuffer[textIndex];
    }
    else
    {
      list[index + 2] = textIndex;
    }
    list[index + 1] = textColor;
    list[index + 4] = textFlags;
    list[index - 2] = color;
    return index - 6;
  }
  
  
  
  /**
   * Lays out charBuffer text as one text record per line, starting lineStart characters into the
   * text. Spaces and '@' are break points, and '|' forces a break and is not drawn. A line closes
   * once its measured width reaches maxWidth - 4. The return value is the offset to pass back as
   * lineStart to continue the text, or 0 once the whole text has been laid out.
   */
  public static int wrapText(int[] list, int x, int y, int maxWidth, int maxHeight, int width, int textIndex, int lineStart, int textColor, int textFlags, int color)
  {
    int index = 0;
    int yOffset = 0;
    int lineWidth = 0;
    int lastSpace = 0;
    char[] buffer = midlet.charBuffer;
    int textLength = midlet.charBuffer[textIndex];
    // From here lineStart is an absolute charBuffer index; the return converts it back to an
    // offset from the first character.
    lineStart = textIndex + 1 + lineStart;
    
    for(int i = lineStart; i <= textIndex + textLength; i++)
    {
      lineWidth += GameState.font.charWidth(buffer[i]);
      if(buffer[i] != ' ' && buffer[i] != '@')
      {
        // A line ends at '|', at the end of the text or when it gets too wide
        if(buffer[i] != '|' && i != textIndex + textLength && lineWidth < maxWidth - 4)
        {
          continue;
        }
        boolean skipBreak;
        int lineEnd;
        // If a break point came earlier on a line that got too wide, the line ends there and the
        // part after it is measured again on the next line.
        if(buffer[i] != '|' && lastSpace > 0 && lineWidth >= maxWidth - 4)
        {
          skipBreak = false;
          // lineEnd is inclusive, so the space stays at the end of this line, and setting i to it
          // makes the loop resume just after it.
          lineEnd = lastSpace;
          lineWidth = 0;
          i = lastSpace;
        }
        else
        {
          if(i == textIndex + textLength)
          {
            skipBreak = false;
            lineEnd = i;
          }
          else
          {
            // skipBreak makes the next line start after the '|' rather than on it.
            if(buffer[i] == '|')
            {
              skipBreak = true;
            }
            else
            {
              skipBreak = false;
            }
            lineEnd = i - 1;
          }
          // A line broken inside a word starts the next line with the character that overflowed.
          lineWidth = lineEnd == i - 1 && !skipBreak ? GameState.font.charWidth(buffer[i]) : 0;
        }
        // Two '|' in a row give an empty line, which adds no record. Once a line has been placed,
        // an empty line ends the layout early at the text after it.
        if(lineEnd - lineStart + 1 >= 1)
        {
          // Uses the same layout as addRecord, with the absolute start and the length in the text
          // words; each line sits one GameState.lineHeight lower.
          index = allocRecord(list, 0xB0104);
          index++;
          list[index] = x;
          list[++index] = y + yOffset;
          index += 3;
          list[index] = width;
          index += 3;
          list[index] = lineStart;
          list[++index] = lineEnd - lineStart + 1;
          list[index + 1] = textFlags;
          list[index - 2] = textColor;
          list[index - 5] = color;
          yOffset += GameState.lineHeight;
          // Stops one line short of maxHeight. With maxHeight 60 and lineHeight 15, the third line
          // brings yOffset to 45 and ends the layout.
          if(yOffset >= maxHeight - GameState.lineHeight)
          {
            lineStart = lineEnd + 1 + (skipBreak ? 1 : 0);
            break;
          }
        }
        else if(yOffset > 0)
        {
          return lineEnd + (skipBreak ? 1 : 0) - textIndex < textLength ? lineEnd + (skipBreak ? 1 : 0) - textIndex : 0;
        }
        lineStart = lineEnd + 1 + (skipBreak ? 1 : 0);
        lastSpace = 0;
      }
      else
      {
        lastSpace = i;
      }
    }
    return lineStart - textIndex - 1 < textLength ? lineStart - textIndex - 1 : 0;
  }
  
  
  /**
   * Copies one whole record from src to the cursor, taking its length from its header, and returns
   * where the copy starts.
   */
  public static int appendBlock(int[] list, int[] src, int srcOffset)
  {
    int newStart = list[0];
    System.arraycopy(src, srcOffset, list, newStart, src[srcOffset] >> 16);
    list[0] += src[srcOffset] >> 16;
    return newStart;
  }
  
  /**
   * Loads a tiled image resource into consecutive image slots, optionally appends a record that
   * draws it, and returns the record's start (the unchanged cursor when none is written). Returns
   * -1 for a negative id or any exception; images made before an exception stay in the table.
   */
  public static int loadImageFrames(int[] list, int imageId, int paletteId, int header)
  {
    BaseGameCanvas canvas = midlet.game;
    byte[] palette = null;
    int key = (imageId & 0xFFFF) << 5 ^ paletteId & 0xFFFF;
    int imageIndex = 0;
    
    if(imageId < 0)
    {
      return -1;
    }
    
    int pos = -1;
    int baseIndex = list[0];
    
    // An external palette chunk starts with the colour count minus one, followed by three bytes
    // per colour. It replaces the image's own palette.
    if(paletteId >= 0)
    {
      ResourceReader.seekChunk(paletteId);
      palette = ResourceReader.readChunkBytes((ResourceReader.readUnsignedByte() + 1) * 3);
    }
    
    ResourceReader.seekChunk(imageId);
    
    try
    {
      pos = baseIndex;
      // The image header holds 16-bit big-endian flags, tile width and tile height, then bits per
      // pixel, colour count minus one, tile count, blend steps and one skipped byte.
      int imageFlags = ResourceReader.readUnsignedByte() << 8 | ResourceReader.readUnsignedByte();
      int tileWidth = ResourceReader.readUnsignedByte() << 8 | ResourceReader.readUnsignedByte();
      int tileHeight = ResourceReader.readUnsignedByte() << 8 | ResourceReader.readUnsignedByte();
      int bitDepth = ResourceReader.readUnsignedByte();
      int paletteSize = ResourceReader.readUnsignedByte() + 1;
      int numTiles = ResourceReader.readUnsignedByte();
      int blendStep = ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      
      int slotIndex = midlet.slotIndex;
      
      // header chooses which record header to write, if any. Any other value writes no record, and
      // the cursor stays at baseIndex.
      switch(header)
      {
        // Word 7 (the frame, 0 here) and word 13 (the first slot) are added by paintCommands to
        // pick the image. Word 9, the coordinate shift, starts at 0.
        case 917761:
          list[pos++] = 917761;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = tileWidth;
          list[pos++] = tileHeight;
          list[pos++] = numTiles;
          list[pos++] = midlet.slotIndex;
          break;
        // Here tileHeight sits in the word that paintCommands reads as the number of copies to
        // draw.
        case 655648:
          list[pos++] = 655648;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = 0;
          list[pos++] = tileHeight;
          list[pos++] = 0;
          list[pos++] = midlet.slotIndex;
          break;
        default:
          break;
      }
      
      if(paletteSize > 0)
      {
        // The embedded palette is read either way, to keep the stream position right.
        if(palette == null)
        {
          palette = ResourceReader.readChunkBytes(paletteSize * 3);
        }
        else
        {
          ResourceReader.readChunkBytes(paletteSize * 3);
        }
      }
      
      for(int i = 0; i < numTiles; i++)
      {
        int offsetX = ResourceReader.readUnsignedByte();
        int offsetY = ResourceReader.readUnsignedByte();
        int frameWidth = tileWidth - ResourceReader.readUnsignedByte();
        int height = tileHeight - ResourceReader.readUnsignedByte();
        int sourceFrame = ResourceReader.readUnsignedByte();
        int frameFlags = ResourceReader.readUnsignedByte();
        int dataLength = ResourceReader.readUnsignedByte() << 8 | ResourceReader.readUnsignedByte();
        
        byte[] pixels = new byte[frameWidth * height];
        byte[] data = ResourceReader.readChunkBytes(dataLength);
        decodeRle(pixels, data, bitDepth);
        
        int fade = 0;
        
        if(blendStep > 1)
        {
          // Each step shrinks the frame and fades its palette towards the fade colour
          byte[] framePalette = new byte[palette.length];
          System.arraycopy(palette, 0, framePalette, 0, palette.length);
          
          byte[] scaled = new byte[tileWidth * tileHeight];
          
          int threshold = tileHeight * tileWidth << 8;
          int scaledWidth = tileWidth << 8;
          int scaledHeight = tileHeight;
          
          for(int j = 0; j < blendStep; j++)
          {
            // Sampling uses 8 fraction bits: stepX and stepY are source pixels per output pixel
            // times 256, and offsetXCounter is a source index times 256. Example: tileHeight 32
            // scaled to 16 gives stepY 512, so each output row skips one source row.
            int stepX = (tileWidth << 16) / scaledWidth;
            int stepY = (tileHeight << 8) / scaledHeight;
            int offsetYCounter = 0;
            int offsetXCounter = 0;
            int rowOffset = 0;
            int nextRow = tileWidth << 8;
            
            do
            {
              int pixelOffset = offsetXCounter + (127 + (stepX >> 1));
              
              for(int px = 0; px < scaledWidth >> 8; px++)
              {
                scaled[rowOffset++] = pixels[pixelOffset >> 8];
                pixelOffset += stepX;
              }
              
              int fracY = offsetYCounter + stepY;
              int rowStart = nextRow + tileWidth * (fracY - 256 & ~0xFF);
              offsetYCounter = fracY & 0xFF;
              offsetXCounter = rowStart;
              nextRow = rowStart + (tileWidth << 8);
            }
            while(offsetXCounter < threshold);
            
            // Flag 0x200 centres the shrunken frame horizontally and 0x400 centres it vertically;
            // without them the frame is aligned to the tile's right or bottom edge.
            if((imageFlags & 0x200) != 0)
            {
              midlet.tileData[midlet.tileIndex++] = tileWidth - (scaledWidth >> 8) >> 1;
            }
            else
            {
              midlet.tileData[midlet.tileIndex++] = tileWidth - (scaledWidth >> 8);
            }
            
            if((imageFlags & 0x400) != 0)
            {
              midlet.tileData[midlet.tileIndex++] = tileHeight - scaledHeight >> 1;
            }
            else
            {
              midlet.tileData[midlet.tileIndex++] = tileHeight - scaledHeight;
            }
            
            canvas.createImage(scaledWidth >> 8, scaledHeight, 8, scaled, rowOffset, framePalette, imageFlags, key | imageIndex << 21);
            imageIndex++;
            
            // Flag 0x80 narrows each next frame by a blendStep-th of the tile, and 0x100 shortens
            // it by one row more than that. Example: a 32×32 tile with 8 steps gives widths 32,
            // 28, … 4 and heights 32, 27, 22, 17, 12, 7, 2, then 1 after the clamp.
            if((imageFlags & 0x80) != 0)
            {
              scaledWidth -= (tileWidth << 8) / blendStep;
            }
            
            if((imageFlags & 0x100) != 0)
            {
              scaledHeight -= 1 + tileHeight / blendStep;
            }
            
            if(scaledWidth < 1)
            {
              scaledWidth = 1;
            }
            
            if(scaledHeight < 1)
            {
              scaledHeight = 1;
            }
            
            // Fading starts after the first quarter of the steps. It mixes each palette entry with
            // GameState.fadeColor by fade/256, and the result applies to the next image. With 8
            // steps fade grows by 140 / 6 = 23, so the images of steps 5, 6 and 7 use fades 23, 46
            // and 69.
            if(j > blendStep >> 2)
            {
              int paletteOffset = 0;
              do
              {
                framePalette[paletteOffset] = (byte)((GameState.fadeColor >> 16 & 0xFF) * fade + (palette[paletteOffset] & 0xFF) * (256 - fade) >> 8);
                paletteOffset++;
                framePalette[paletteOffset] = (byte)((GameState.fadeColor >> 8 & 0xFF) * fade + (palette[paletteOffset] & 0xFF) * (256 - fade) >> 8);
                paletteOffset++;
                framePalette[paletteOffset] = (byte)((GameState.fadeColor & 0xFF) * fade + (palette[paletteOffset] & 0xFF) * (256 - fade) >> 8);
                paletteOffset++;
              }
              while(paletteOffset < palette.length);
              
              fade += 140 / (blendStep - (blendStep >> 2));
            }
          }
        }
        else
        {
          midlet.tileData[midlet.tileIndex++] = offsetX;
          midlet.tileData[midlet.tileIndex++] = offsetY;
          
          // A tile whose source frame names another tile of this resource shares that tile's image
          // instead of using its own pixels.
          if(sourceFrame != i)
          {
            canvas.duplicateImage(slotIndex + sourceFrame, frameFlags, key);
          }
          else
          {
            canvas.createImage(frameWidth, height, 8, pixels, pixels.length, palette, imageFlags, key | imageIndex << 21);
          }
          
          imageIndex++;
        }
      }
      
      list[0] = pos;
      return baseIndex;
    }
    catch(Exception e)
    {
      return -1;
    }
  }
  
  /**
   * Sets the cursor to size (at least 1, because index 0 holds the cursor) and zeroes everything
   * after it, so the first free word reads as the zero header that ends paintCommands. With
   * clearTiles it also drops every image and its tileData offsets.
   */
  public static void reset(int[] list, int size, boolean clearTiles)
  {
    if(clearTiles)
    {
      for(int i = 0; i < midlet.tileData.length; i++)
      {
        midlet.tileData[i] = 0;
      }
      
      midlet.tileIndex = 0;
      midlet.game.truncateImages(0);
    }
    
    if(size < 1)
    {
      size = 1;
    }
    
    for(int i = size; i < list.length; i++)
    {
      list[i] = 0;
    }
    list[0] = size;
  }
  
  
  /**
   * Every record opens with seven words: header, x, y, an image base, flags (bit 0 draws it), a
   * parent index and one skipped word. Drawing stops at a zero header, an unknown type or any
   * exception. The cursor moves by what each case reads, not by the header's length, so each case
   * must match its record layout.
   */
  public static void paintCommands(Graphics g, int[] list)
  {
    if(list == null)
    {
      return;
    }
    try
    {
      BaseGameCanvas canvas = midlet.game;
      int index = 1;
      
      while(true)
      {
        int type = list[index++];
        
        if(type == 0)
        {
          return;
        }
        
        int x = list[index++];
        int y = list[index++];
        int imageBase = list[index++];
        int flags = list[index++];
        int parent = list[index++] + 1;
        
        // Positions are relative to the parent record, if there is one
        if(parent > 1)
        {
          // The parent value is a record's start index, and that record's words 1 and 2 are added
          // here; only one level is applied.
          x += list[parent++];
          y += list[parent++];
        }
        
        index++;
        
        switch(type)
        {
          
          
          // Text record: color, start, length and text flags. The low six flag bits are the
          // Graphics anchor; 0x40 adds an underline, and 0x80 marks string-table text.
          case 721156:
            int value = list[index++];
            int start = list[index++];
            int len = list[index++];
            int textFlags = list[index++];
            
            if((flags & 1) != 0)
            {
              g.setColor(value);
              BaseGameCanvas screen = BaseGameCanvas.instance;
              if((textFlags & 0x80) == 0)
              {
                String substr = new String(midlet.charBuffer, start, len);
                screen.drawText(g, substr, x, y, textFlags & 0x3F);
                if((textFlags & 0x40) != 0)
                {
                  Font font = g.getFont();
                  int underlineY = y + (screen.fontBaseline(font) + 1);
                  int textWidth = screen.textWidth(substr, font);
                  if(textWidth <= 0)
                  {
                    textWidth = screen.textWidth("x", font);
                  }
                  
                  // The underline follows the anchor: 0x1 (HCENTER) centres it on x, and 0x8
                  // (RIGHT) makes it end at x.
                  if((textFlags & 0x1) != 0)
                  {
                    g.drawLine(x - (textWidth >> 1), underlineY, x + (textWidth >> 1), underlineY);
                  }
                  else if((textFlags & 0x8) != 0)
                  {
                    g.drawLine(x - textWidth, underlineY, x, underlineY);
                  }
                  else
                  {
                    g.drawLine(x, underlineY, x + textWidth, underlineY);
                  }
                }
              }
              else
              {
                screen.drawText(g, midlet.stringTable[start], x, y, textFlags & 0x3F);
              }
            }
            break;
        
          
          case 655619:
            value = list[index++];
            int dx = list[index++];
            start = list[index++];
            if((flags & 0x1) != 0)
            {
              g.setColor(value);
              g.drawLine(x, y, x + dx, y + start);
            }
            break;
        
          
          // A filled rectangle of color, width and height; it is skipped when color plus width is
          // not positive.
          case 655618:
            value = list[index++];
            len = list[index++];
            textFlags = list[index++];
            
            if(value + len > 0 && (flags & 1) != 0)
            {
              g.setColor(value);
              g.fillRect(x, y, len, textFlags);
            }
            break;
          
          // Draws one image start times, from y + start up to y + 1, with x in 8.8 fixed point.
          // The image slot is the image base plus word 8 times 40 plus word 9.
          case 655648:
            value = imageBase;
            start = list[index++];
            len = list[index++] * 40 + list[index++];
            len += value;
            
            if((flags & 1) != 0)
            {
              while(start > 0)
              {
                canvas.drawImage(g, len, x >> 8, y + start, Graphics.TOP | Graphics.HCENTER);
                start--;
              }
            }
            break;
          
          // Word 7 (the frame) plus word 13 (the first slot) picks the image, and doubling that
          // sum picks its tileData offset pair; x and y are shifted right by word 9.
          case 917761:
            value = list[index++];
            index++;
            start = list[index++];
            index++;
            index++;
            len = list[index++];
            value = value + list[index++] << 1;

            x >>= start;
            y >>= start;
            
            if((flags & 0x1) != 0)
            {
              canvas.drawImage(g, value >> 1, x + midlet.tileData[value], y + midlet.tileData[value + 1], Graphics.TOP | Graphics.LEFT);
            }
            break;
          
          case 917762:
            value = list[index++];
            index++;
            start = list[index++];
            len = list[index++];
            index++;
            index++;
            value = value + list[index++] << 1;
            x >>= start;
            y >>= start;
            
            if((flags & 0x1) != 0)
            {
              // Flag 0x20 repeats the image every len pixels from -|x| up to the screen width.
              // With x 10, len 64 and width 176, copies land at -10, 54 and 118.
              if((flags & 0x20) != 0)
              {
                // Repeat the image horizontally across the screen
                int tileX = -x;
                if(tileX > 0)
                {
                  tileX = 0 - tileX;
                }
                
                do
                {
                  canvas.drawImage(g, value >> 1, tileX + midlet.tileData[value], y + midlet.tileData[value + 1], Graphics.TOP | Graphics.LEFT);
                  tileX += len;
                }while(tileX < canvas.screenWidth);
              }
              else
              {
                canvas.drawImage(g, value >> 1, x + midlet.tileData[value], y + midlet.tileData[value + 1], Graphics.TOP | Graphics.LEFT);
              }
            }
            break;
          
          case 328000:
            break;
          case 327936:
            index += list[index++] - 7;
            break;
          default:
            return;
        }
      }
    }
    catch(Exception e)
    {
      return;
    }
  }
  
  // Each run starts with a mode bit: 0 for literal values, 1 for one repeated value.
  public static void decodeRle(byte[] buffer, byte[] stream, int bitsPerValue)
  {
    // Runs fill buffer from index 0, and runs for more pixels than it holds throw, which
    // loadImageFrames reports as -1. Decoding ends when the bytes run out or a run count of 0 is
    // read.
    int pos = 0;
    bitPosition = 0;

    while(bitPosition >> 3 < stream.length)
    {
      int mode = readBits(stream, 1);
      int count = readVarInt(stream);
      
      if(count <= 0)
      {
        return;
      }

      int shift;
      switch(mode)
      {
        case 0:
          for(shift = 0; shift < count; shift++)
          {
            buffer[pos++] = (byte)readBits(stream, bitsPerValue);
          }
          break;
        case 1:
          shift = readBits(stream, bitsPerValue);
          for(int j = 0; j < count; j++)
          {
            buffer[pos++] = (byte)shift;
          }
      }
    }
  }
  
  /**
   * Reads count bits least significant first from each byte. Example: byte 0xB4 at bitPosition 2
   * with count 3 gives bits 1, 0, 1, which is 5. When fewer than count bits remain it returns 0
   * without moving, which ends readVarInt and decodeRle at the stream's end.
   */
  public static int readBits(byte[] data, int count)
  {
    int val = 0;
    int bits = 0;

    if((data.length << 3) - bitPosition < count)
    {
      return 0;
    }
    
    for(int i = 0; i < count; i++)
    {
      int bitOffset = bitPosition & 0x7;
      
      if(i == 0 || bitOffset == 0)
      {
        val = data[bitPosition >> 3] & 0xFF;
      }
      
      bits |= (val & 1 << bitOffset) >> bitOffset << i;
      bitPosition++;
    }
    
    return bits;
  }
  
  // Reads 4-bit groups, each followed by a continuation bit.
  public static int readVarInt(byte[] data)
  {
    // The groups are little-endian: 0x3 with continuation 1, then 0x2 with continuation 0, gives
    // 0x23, which is 35.
    int result = 0;
    int shift = 0;
    
    do
    {
      result |= readBits(data, 4) << shift;
      shift += 4;
    }
    while(readBits(data, 1) == 1);
    
    return result;
  }
}

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

final class World extends Canvas implements GameConstants, Runnable
{
	public static LabelItem[] sprites;
    
	public static int frame;
	
	private static int bytesRead2 = 0;
	private static int fillColor;
	private static int[] fillBuffer;	
	
	// Header byte: element type in the high nibble, array format in the low 3 bits,
	// bit 3 selects a two-byte length field. Returns null on a read error.
	private static Object readValue( InputStream inputStream )
  {
    Object arr = null;

    try
    {
      int firstByte = readByte( inputStream );

      // For example, header 0x12 gives type 1, format 2 and a one-byte length. Header 0x1A is the
      // same with a two-byte length.
      int type                = firstByte >> 4;
      int format              = firstByte & 7;
      boolean twoByteLenField = ( firstByte & 8 ) != 0;
      int arrayLength         = twoByteLenField ? readUnsignedShort( inputStream ) : readByte( inputStream );
      switch( format )
      {
        case 0:
        {
          byte[] bytes = new byte[ arrayLength ];
          for( int i = 0; i < arrayLength; i++ )
            bytes[ i ] = (byte)readByte( inputStream );
          arr = bytes;
          break;
        }

        case 1:
        {
          short[] shorts = new short[ arrayLength ];
		 // Type 0 sign-extends each byte. Other types read 16 bits, so values above 32767 wrap
		 // negative.
		 if( type == 0 )
		 {
			 for( int i = 0; i < arrayLength; i++ )
		         shorts[ i ] = (byte)readByte( inputStream );
		 }
		 else
		{
  	  	        for( int i = 0; i < arrayLength; i++ )
         	         shorts[ i ] = (short)readUnsignedShort( inputStream );
		}
          arr = shorts;
          break;
        }

        case 2:
        {
          int[] ints = new int[ arrayLength ];
		// Type 0 and 1 values are sign-extended. Other types read four bytes little-endian, so 78
		// 56 34 12 gives 0x12345678.
		if( type == 0 )
		{
			for( int i = 0; i < arrayLength; i++ )
	                	ints[ i ] = (byte)readByte( inputStream );
	        }
		else if( type == 1 )
		{
			 for( int i = 0; i < arrayLength; i++ )
	                	ints[ i ] = (short)readUnsignedShort( inputStream );			
		}
		else
		{
			for( int i = 0; i < arrayLength; i++ )
      		      ints[ i ] =
		          (readByte( inputStream ) & 0xff) |
			  ((readByte( inputStream ) & 0xff) << 8) |
			  ((readByte( inputStream ) & 0xff) << 16) |
			  ((readByte( inputStream ) & 0xff) << 24);
		}
		
          arr = ints;
          break;
        }

        default:
        {
          Object[] nested;
          // Formats 3 to 7 build an array of arrays. The low two bits pick byte, short or int.
          // Type 2 gives one level of nesting and any other type gives two. Each child is read
          // recursively with its own header.
          switch( format & 3 )
          {
			case 0:
				  nested = ( type == 2 ) ? (Object[])new byte[ arrayLength ][] : (Object[])new byte[ arrayLength ][][];
				  break;

			case 1:
				  nested = ( type == 2 ) ? (Object[])new short[ arrayLength ][] : (Object[])new short[ arrayLength ][][];
				  break;

			default:
				  nested = ( type == 2 ) ? (Object[])new int[ arrayLength ][] : (Object[])new int[ arrayLength ][][];
				  break;
          }
          
		  for( int i = 0; i < arrayLength; i++ )
            nested[ i ] = readValue( inputStream );
          arr = nested;
          break;
        }

      }
    }
    catch( Exception e ) {}
    return arr;
  }

  /**
   * Only bytes actually read are counted, and end of stream gives -1.
   */
  private static int readByte( InputStream inputStream ) throws IOException
  {
    int result = inputStream.read();
    if( result >= 0 )
		bytesRead2++;
    return result;
  }

  /**
   * The value is little-endian, in the range 0 to 65535.
   */
  private static int readUnsignedShort( InputStream inputStream ) throws IOException
  {
    return readByte( inputStream ) & 0xff
           | (readByte( inputStream ) & 0xff) << 8;
  }
  		
	public final void addCommand( Command command )
	{
		super.addCommand( command );
	}

    	protected final void pointerReleased( int x, int y )
	{
	}

  	protected final void pointerPressed( int x, int y )
	{
	}

  	protected final void pointerDragged( int x, int y )
	{
	}  	

	/**
	 * The tile is rebuilt only when the color changes or was never allocated. This must run before
	 * fillClippedRect.
	 */
	public static void setFillColor( int color )
	{
		if( color != fillColor || fillBuffer == null )
		{
			fillColor = color;

			if( fillBuffer == null )
			       fillBuffer = new int[ 16 * 16 ];

			for( int i = 16 * 16; i > 0; )
			        fillBuffer[ --i ] = color;
		}
  	}
	
    public static void fillClippedRect( Graphics g, int x, int y, int width, int height )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int x0 = x > clipX ? x : clipX;
        int y0 = y > clipY ? y : clipY;
        int width0  = ((x + width) < (clipX + clipW) ? (x + width) : (clipX + clipW)) - x0;
        int height0 = ((y + height) < (clipY + clipH) ? (y + height) : (clipY + clipH)) - y0;
        
        // An empty intersection with the clip draws nothing and leaves the clip unchanged.
        if( (width0 > 0) && (height0 > 0) )
        {
            setClipRect(g, x0, y0, width0, height0 );
		
        	// Below 256 pixels the whole area fits in the tile buffer, with width0 as the scan
        	// length.
        	if( ((width0 * height0) < (16 * 16)) )
        	{
            		drawRgbTransformed( g, fillBuffer, 0, width0, x0, y0, width0, height0, true, true, 0, -1, true );
        	}
        	else
        	{
            		// Larger areas are drawn as 16x16 tiles, and the narrowed clip trims tiles
            		// that overrun the edge.
            		int maxX = x0 + width0;
            		int maxY = y0 + height0;
            		for( int j = x0; j < maxX; j += 16 )
                		for( int k = y0; k < maxY; k += 16 )
                    		drawRgbTransformed( g, fillBuffer, 0, 16, j, k, 16, 16, true, true, 0, -1, true );
        	}

	        setClipRect( g, clipX, clipY, clipW, clipH );
	}
    }
    
    /**
     * Only the low 24 bits of each color are used. Flag 4 runs right to left, 8 left to right, 16
     * bottom to top and 32 top to bottom, each starting at rgba. Other flags draw nothing.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int rgba, int rgba2, int flag)
    {
	    int r = (rgba >> 16) & 0xFF;
	    int g2 = (rgba >> 8) & 0xFF;
	    int b = rgba & 0xFF;
	    int rr = (rgba2 >> 16) & 0xFF;
	    int gg = (rgba2 >> 8) & 0xFF;
	    int bb = rgba2 & 0xFF;
	    int difR = rr - r;
	    int difG = gg - g2;
	    int difB = bb - b;
	    int xr = (x + width) - 1;
	    int yb = (y + height) - 1;
	    // Channels are kept in 16.16 fixed point. For example, red from 0 to 255 over 256 columns
	    // gives a step of 0x10000, one unit per column.
	    int cR = r << 16;
	    int cG = g2 << 16;
	    int cB = b << 16;
	    if( flag == 4 )
	    {
		    // The span must be at least 2 pixels, because the step divides by xr - x.
		    int stepR = (difR << 16) / (xr - x);
		    int stepG = (difG << 16) / (xr - x);
		    int stepB = (difB << 16) / (xr - x);
		    for( int i = xr; i >= x; i-- )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, i, y, i, yb);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
	    else if( flag == 8 )
	    {
		    int stepR = (difR << 16) / (xr - x);
		    int stepG = (difG << 16) / (xr - x);
		    int stepB = (difB << 16) / (xr - x);
		    for( int i = x; i <= xr; i++ )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, i, y, i, yb);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
	    else if( flag == 16 )
	    {
		    // The height must be at least 2 pixels here, for the same reason.
		    int stepR = (difR << 16) / (yb - y);
		    int stepG = (difG << 16) / (yb - y);
		    int stepB = (difB << 16) / (yb - y);
		    for( int i = yb; i >= y; i-- )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, x, i, xr, i);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
	    else if( flag == 32 )
	    {
		    int stepR = (difR << 16) / (yb - y);
		    int stepG = (difG << 16) / (yb - y);
		    int stepB = (difB << 16) / (yb - y);
		    for( int i = y; i <= yb; i++ )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, x, i, xr, i);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
    }
}

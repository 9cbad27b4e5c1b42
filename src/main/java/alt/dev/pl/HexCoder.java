/*
 * Converts byte arrays to and from strings of hexadecimal digits, two per byte with the high half
 * first. It writes uppercase and reads either case through a lookup table built once when the
 * class loads.
 */
package alt.dev.pl;

import java.util.Arrays;

public final class HexCoder {

  private static final char EncodingMap[];
  private static final byte DecodingMap[];

  static {
    EncodingMap = new char[] {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    // Covers ASCII only; -1 marks characters that are not hex digits.
    DecodingMap = new byte[ 128 ];
    Arrays.fill( DecodingMap, (byte) -1 );

    for ( byte n = 0; n < EncodingMap.length; n++ )
      DecodingMap[ EncodingMap[ n ] ] = n;

    for ( char c = 'a'; c <= 'f'; c++ )
      DecodingMap[ c ] = DecodingMap[ Character.toUpperCase( c ) ];
  }

  private HexCoder() {}

  public static String encode( byte bytes[] ) {
    if ( bytes == null )
      throw new IllegalArgumentException( "HexCoder.decode: null bytes." );

    int          length  = bytes.length;
    StringBuffer buffer  = new StringBuffer( length * 2 );

    for ( int n = 0; n < length; n++ ) {
      byte value = bytes[ n ];

      // Shifting a negative byte sign-extends, so the mask keeps just the high four bits: byte -1
      // gives 15 twice and encodes as FF.
      buffer.append( EncodingMap[ (value >> 4) & 0xF ] );
      buffer.append( EncodingMap[ value        & 0xF ] );
    }

    return buffer.toString();
  }

  public static byte[] decode( String string ) {
    if ( string == null )
      throw new IllegalArgumentException( "HexCoder.decode: null string." );

    int length = string.length();

    // Each byte needs two digits, so an odd length cannot be decoded; an empty string yields an
    // empty array.
    if ( length % 2 != 0 )
      throw new IllegalArgumentException( "HexCoder.decode: odd number of characters." );

    byte  bytes[]    = new byte[ length / 2 ];
    char  characters[] = string.toCharArray();
    int n = 0, o = 0, value;

    while ( n < bytes.length ) {
      // '7f' decodes as 7*16 + 15 = 127; values above 127 wrap in the byte cast, so 'FF' becomes
      // -1.
      value = digit( characters[ o++ ] ) * 16;

      value += digit( characters[ o++ ] );

      bytes[ n++ ] = (byte) value;
    }

    return bytes;
  }

  private static int digit( char character ) {
    if ( character < DecodingMap.length && DecodingMap[ character ] >= 0 )
      return DecodingMap[ character ];
    else
      throw new IllegalArgumentException( "HexCoder.decode: invalid character '" + character + "'." );
  }
}

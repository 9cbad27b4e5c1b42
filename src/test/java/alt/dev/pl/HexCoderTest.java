/*
 * Checks that HexCoder writes upper-case hex and reads either case back to the same bytes. It must
 * also reject input of odd length or with characters outside the hex digits.
 */
package alt.dev.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexCoderTest {

  @Test
  public void encodesAndDecodes() {
    byte[] bytes = { 0, 0x7F, (byte) 0x80, (byte) 0xFF, 0x1A };

    assertEquals( "007F80FF1A", HexCoder.encode( bytes ) );
    assertArrayEquals( bytes, HexCoder.decode( "007F80FF1A" ) );
    assertArrayEquals( bytes, HexCoder.decode( "007f80ff1a" ) );
  }

  @Test( expected = IllegalArgumentException.class )
  public void refusesAnOddNumberOfCharacters() {
    HexCoder.decode( "ABC" );
  }

  @Test
  public void refusesCharactersThatAreNotHexDigits() {
    // Each string must throw. The empty catch accepts the expected exception, and fail reports any
    // string that decoded.
    String[] strings = { "0G", "\u00C90" };

    for ( int i = 0; i < strings.length; i++ ) {
      try {
        HexCoder.decode( strings[ i ] );
        fail( strings[ i ] + " was decoded" );
      }
      catch ( IllegalArgumentException e ) {
      }
    }
  }
}

package alt.dev.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexCoderTest {

  @Test
  public void encodesAndDecodes() {
    // The bytes cover zero, the signed boundary 0x7F/0x80 and 0xFF. Each byte encodes as two
    // uppercase hex digits.
    byte[] bytes = { 0, 0x7F, (byte) 0x80, (byte) 0xFF, 0x1A };

    assertEquals( "007F80FF1A", HexCoder.encode( bytes ) );
    assertArrayEquals( bytes, HexCoder.decode( "007F80FF1A" ) );
  }

  @Test( expected = IllegalArgumentException.class )
  public void refusesAnOddNumberOfCharacters() {
    // Decoding needs an even number of characters, two per byte.
    HexCoder.decode( "ABC" );
  }
}

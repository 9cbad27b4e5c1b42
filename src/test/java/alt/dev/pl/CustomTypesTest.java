/*
 * Checks that a custom writer and reader pair can carry a value type through property-list text.
 * The writer subclass turns a Point into a string that starts with its own name, and the reader
 * subclass, registered under that same name, rebuilds the Point. Both are registered through
 * static methods before any text is written or read. A second test checks which reader names
 * registration refuses.
 */
package alt.dev.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CustomTypesTest {

  static final class Point {
    final int x;
    final int y;

    Point( int x, int y ) {
      this.x = x;
      this.y = y;
    }

    /**
     * Value equality is needed because the reader builds new instances, and assertEquals on the
     * lists compares elements with equals; for example, Point(1, 2) hashes to 1 * 31 + 2 = 33.
     */
    public boolean equals( Object object ) {
      return object instanceof Point && ( (Point) object ).x == x && ( (Point) object ).y == y;
    }

    public int hashCode() {
      return x * 31 + y;
    }
  }

  static final class PointWriter extends PLObjectOutputWriter {
    protected Class type() {
      return Point.class;
    }

    protected Object write( Object object, PLObjectOutput output ) {
      Point point = (Point) object;
      // The text starts with the same name the reader is registered under, so Point(1, 2) becomes
      // "x-point:1,2".
      return "x-point:" + point.x + "," + point.y;
    }
  }

  static final class PointReader extends PLObjectInputReader {
    private final String _name;

    PointReader( String name ) {
      _name = name;
    }

    protected Class type() {
      return Point.class;
    }

    protected String name() {
      return _name;
    }

    protected Object read( Object object, PLObjectInput input ) {
      // The round trip only holds if this is handed the part after the name and colon, such as
      // "1,2", because parseInt would throw on "x-point:1".
      String[] parts = ( (String) object ).split( "," );
      return new Point( Integer.parseInt( parts[ 0 ] ), Integer.parseInt( parts[ 1 ] ) );
    }
  }

  @Test
  public void registeredWriterAndReaderRoundTripACustomType() {
    PLObjectOutputWriter.registerWriter( new PointWriter() );
    PLObjectInputReader.registerReader( new PointReader( "x-point" ) );
    List points = Arrays.asList( new Point( 1, 2 ), new Point( -3, 4 ) );

    String text = PLObjectOutput.toString( points );

    // The custom value appears in the text as an ordinary quoted string.
    assertTrue( text, text.contains( "\"x-point:1,2\"" ) );
    assertEquals( points, PLObjectInput.valueOf( text ) );
  }

  @Test
  public void readerWithoutCustomPrefixOrWithATakenNameIsRefused() {
    try {
      PLObjectInputReader.registerReader( new PointReader( "point" ) );
      fail( "a name without the x- prefix was accepted" );
    }
    catch ( IllegalArgumentException e ) {
    }

    // A name with the prefix is accepted the first time, so only the repeat below may throw.
    PLObjectInputReader.registerReader( new PointReader( "x-twice" ) );
    try {
      PLObjectInputReader.registerReader( new PointReader( "x-twice" ) );
      fail( "the same name was accepted twice" );
    }
    catch ( IllegalArgumentException e ) {
    }
  }
}

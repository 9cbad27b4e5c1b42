/*
 * Checks how PLReader parses property-list text. It reads what PLWriter produced from a string and
 * from a UTF-8 file, skips slash-delimited comments, and decodes string escapes and hex data. It
 * also passes values through a delegate and returns null when a string, list, dictionary, data
 * block or comment is never closed.
 */
package alt.dev.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PLReaderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Expects the keys in the order text, list, data, empty, so the reader must keep key order. The
   * text value carries quotes and a backslash to check escaping in both directions.
   */
  private static void assertSample( Object value ) {
    Map map = (Map) value;
    assertEquals( Arrays.asList( "text", "list", "data", "empty" ), Arrays.asList( map.keySet().toArray() ) );
    assertEquals( "say \"hi\" \\ bye", map.get( "text" ) );
    assertEquals( Arrays.asList( "a", "b" ), map.get( "list" ) );
    assertArrayEquals( new byte[] { 1, (byte) 0xAB }, (byte[]) map.get( "data" ) );
    assertEquals( new HashMap(), map.get( "empty" ) );
  }

  @Test
  public void readsWhatPLWriterWroteFromAStringAndAFile() throws Exception {
    String text = PLWriter.toString( PLWriterTest.sample() );
    assertSample( PLReader.valueOf( text ) );

    File file = folder.newFile( "sample.plist" );
    FileOutputStream stream = new FileOutputStream( file );
    stream.write( text.getBytes( "UTF-8" ) );
    stream.close();
    // The file holds the same text as UTF-8 bytes and is read back through its URI.
    assertSample( PLReader.valueOf( file.toURI() ) );
  }

  @Test
  public void skipsCommentsAndReadsEscapesAndHexData() {
    // Hex digits may be lower case and separated by spaces. Comments may sit before a value and
    // before a closing parenthesis.
    List list = (List) PLReader.valueOf(
      "/ a comment / ( \"a\\nb\\tc\\\"d\\\\\", \"\\u00E9\\u00e9\", < 0a ff 10 > / before the end / )" );

    assertEquals( "a\nb\tc\"d\\", list.get( 0 ) );
    assertEquals( "\u00e9\u00e9", list.get( 1 ) );
    assertArrayEquals( new byte[] { 0x0A, (byte) 0xFF, 0x10 }, (byte[]) list.get( 2 ) );
    assertEquals( 3, list.size() );

    // Only the first top-level value is read. The trailing list is ignored, leaving the dictionary
    // with one entry.
    Map map = (Map) PLReader.valueOf( "{ \"k\" = ( \"v\" / last / ); / before the end / } ( \"after\" )" );
    assertEquals( Arrays.asList( "v" ), map.get( "k" ) );
    assertEquals( 1, map.size() );
  }

  @Test
  public void delegateReplacesEachValueRead() throws Exception {
    PLReader reader = new PLReader( new ByteArrayInputStream( "( \"a\", \"b\" )".getBytes( "UTF-8" ) ) );
    // The delegate's return value replaces each value read. Here strings are upper-cased and
    // anything else passed in is kept as it is.
    reader.setDelegate( new PLReader.Delegate() {
      public Object valueForObject( PLReader r, Object object ) {
        return object instanceof String ? ( (String) object ).toUpperCase() : object;
      }
    } );

    assertEquals( Arrays.asList( "A", "B" ), reader.readObject() );
  }

  @Test
  public void missingEndMarkerGivesNull() {
    // Each input stops before its closing quote, parenthesis, brace, angle bracket or slash, and
    // each must give null rather than an exception.
    assertNull( PLReader.valueOf( "\"open" ) );
    assertNull( PLReader.valueOf( "( \"a\", \"b\"" ) );
    assertNull( PLReader.valueOf( "{ \"k\" = \"v\";" ) );
    assertNull( PLReader.valueOf( "<0AFF" ) );
    assertNull( PLReader.valueOf( "/ never closed" ) );
  }
}

/*
 * Compares the writer's exact text for a fixed map against an expected string, for both the string
 * helper and the UTF-8 stream, and checks how a delegate replaces values.
 */
package alt.dev.pl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PLWriterTest {

  static Map sample() {
    Map map = new LinkedHashMap();
    map.put( "text", "say \"hi\" \\ bye" );
    map.put( "list", Arrays.asList( "a", "b" ) );
    map.put( "data", new byte[] { 1, (byte) 0xAB } );
    map.put( "empty", new HashMap() );
    return map;
  }

  /**
   * The layout is tab indentation, quoted keys with " = " and ";", lists in parentheses with
   * commas only between items, bytes as uppercase hex in angle brackets (1 and 0xAB give 01AB),
   * and "{}" for an empty map.
   */
  static final String SampleText =
    "{\n" +
    "\t\"text\" = \"say \\\"hi\\\" \\\\ bye\";\n" +
    "\t\"list\" = \n" +
    "\t(\n" +
    "\t\t\"a\",\n" +
    "\t\t\"b\"\n" +
    "\t);\n" +
    "\t\"data\" = <01AB>;\n" +
    "\t\"empty\" = {};\n" +
    "}";

  @Test
  public void writesStringsListsDataAndMapsToAStringAndAStream() throws Exception {
    assertEquals( SampleText, PLWriter.toString( sample() ) );

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    new PLWriter( stream ).writeObject( sample() );
    assertEquals( SampleText, stream.toString( "UTF-8" ) );
  }

  @Test
  public void delegateReplacesEachValueAndNullBecomesAnEmptyString() throws Exception {
    Map map = new LinkedHashMap();
    map.put( "n", new Integer( 5 ) );
    map.put( "secret", "hidden" );

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    PLWriter writer = new PLWriter( stream );
    writer.setDelegate( new PLWriter.Delegate() {
      public Object valueForObject( PLWriter w, Object object ) {
        if ( object instanceof Integer )
          return "int:" + object;
        // Returning null for "hidden" makes the writer emit an empty string, as the expected text
        // below shows.
        return "hidden".equals( object ) ? null : object;
      }
    } );
    writer.writeObject( map );

    assertEquals( "{\n\t\"n\" = \"int:5\";\n\t\"secret\" = \"\";\n}", stream.toString( "UTF-8" ) );
  }

  @Test( expected = IllegalArgumentException.class )
  public void refusesToWriteNull() throws Exception {
    // Null passed directly to writeObject is refused, unlike null returned by a delegate.
    new PLWriter( new ByteArrayOutputStream() ).writeObject( null );
  }
}

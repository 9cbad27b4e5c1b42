/*
 * Checks the stream pair both through its static string helpers and through one stream that
 * carries several objects, including null, which must come back in the order written.
 */
package alt.dev.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class PLObjectStreamTest {

  @Test
  public void serializedObjectsAndNullReadBackInOrder() throws Exception {
    Date date = new Date( 1234567890123L );
    assertEquals( date, PLObjectInputStream.valueOf( PLObjectOutputStream.toString( date ) ) );
    // Null is written and read back as null here rather than being refused.
    assertNull( PLObjectInputStream.valueOf( PLObjectOutputStream.toString( null ) ) );

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PLObjectOutputStream output = new PLObjectOutputStream( bytes );
    output.writeObject( "first" );
    output.writeObject( new ArrayList( Arrays.asList( new Integer( 1 ), new Integer( 2 ) ) ) );
    output.writeObject( null );
    // The stream is closed before its bytes are taken, so the reader below sees everything that
    // was written.
    output.close();

    PLObjectInputStream input = new PLObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
    assertEquals( "first", input.readObject() );
    // An ArrayList read back equals the Arrays.asList result because List equality compares only
    // the elements in order.
    assertEquals( Arrays.asList( new Integer( 1 ), new Integer( 2 ) ), input.readObject() );
    assertNull( input.readObject() );
    input.close();
  }
}

/*
 * Reads objects in two stages: PLObjectInput parses a map from the wrapped stream, and the byte
 * array under its "value" key is deserialized with a standard ObjectInputStream. valueOf applies
 * this to a UTF-8 string and turns every failure into null.
 */
package alt.dev.pl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PLObjectInputStream extends ObjectInputStream {

  private static final Logger Log = Logger.getLogger( PLObjectInputStream.class.getName() );

  private InputStream _inputStream = null;
  private PLObjectInput _objectInput = null;

  /**
   * The implicit super() is ObjectInputStream's protected no-argument constructor, which makes
   * readObject delegate to readObjectOverride; a null stream throws IllegalArgumentException.
   */
  public PLObjectInputStream( InputStream inputStream ) throws IOException {
    setInputStream( inputStream );
  }

  // Converts a string to an object, returns null on failure and logs an
  // informational message.

  public static Object valueOf( String string ) {
    try {
      byte   bytes[]     = string.getBytes( "UTF-8" );
      ByteArrayInputStream inputStream = new ByteArrayInputStream( bytes );

      return new PLObjectInputStream( inputStream ).readObject();
    }

    catch( Exception e ) {
      // The stack trace is logged only at FINER, while the info message includes the input string.
      Log.log( Level.FINER, e.getMessage(), e );
      Log.info( "Failed to convert '" + string + "'." );

      return null;
    }
  }

  private InputStream inputStream() {
    return _inputStream;
  }

  private void setInputStream( InputStream inputStream ) {
    if ( inputStream != null )
      _inputStream = inputStream;
    else
      throw new IllegalArgumentException( "PLObjectInputStream.setInputStream: null value" );
  }

  private PLObjectInput objectInput() {
    // Created on the first read and reused, so successive reads share one PLObjectInput over the
    // stream.
    if ( _objectInput == null )
      _objectInput = new PLObjectInput( inputStream() );

    return _objectInput;
  }

  public void close() throws IOException {
    inputStream().close();
  }

  protected Object readObjectOverride() throws IOException, ClassNotFoundException {
    // A parsed result that is not a Map, or a "value" that is not a byte array, throws
    // ClassCastException.
    byte bytes[] = (byte[]) ( (Map) objectInput().readObject() ).get( "value" );

    // A missing or empty byte array yields null instead of an exception.
    if ( bytes != null && bytes.length > 0 ) {
      ByteArrayInputStream inputStream = new ByteArrayInputStream( bytes );
      return new ObjectInputStream( inputStream ).readObject();
    }

    else
      return null;
  }
}
